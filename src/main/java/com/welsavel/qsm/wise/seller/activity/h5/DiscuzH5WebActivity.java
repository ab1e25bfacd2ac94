/*
 * Hosts a shared page view inside a screen with a title bar, and connects the page to native
 * features. init attaches the reused view and starts a 200 ms timer. Once the view reports that
 * its page has loaded, the timer task installs a chrome client, which shows page alerts natively
 * and sends file inputs to a camera/album dialog. Chooser callbacks are kept in fields and
 * answered once, from onActivityResult, takePhoto or the dialog's cancel listener. The static
 * nowPageUrl drives back navigation and the share and copy-link results, which arrive through
 * onActivityResult with request code 0.
 */
package com.welsavel.qsm.wise.seller.activity.h5;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AndroidUtil;
import com.welsavel.qsm.app.core.common.FileUtils;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.welsavel.qsm.wise.seller.activity.common.DialogShowContextPad;
import com.welsavel.qsm.wise.seller.activity.common.ShareTypeSelectActivity;
import com.welsavel.qsm.wise.seller.h5.YYDiscuzWebView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The title's left button and the back key leave in different ways: back() always clears the
 * shared view and finishes, while goBack may instead step back in the page history.
 */
public class DiscuzH5WebActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Instance returned by YYDiscuzWebView.getInstance. It may still be attached to an earlier
     * layout, so init detaches it before adding it here.
     */
    YYDiscuzWebView webView = null;
    private LinearLayout ll_main;
    private TitleBarView titleBar;
    String userId;
    String accessToken;
    public static boolean isFirstVisit = false;
    /**
     * Static, so it outlives this screen; init resets it to syqUrl. When it is empty, share and
     * copy link show the loading toast instead of acting.
     */
    public static String nowPageUrl = "";
    /**
     * goBack treats an exact match with this URL as the top page and leaves the screen.
     */
    public static String syqUrl = "https://circle.example/";
    /** "0": a page's file input offers the camera and the album; any other value opens the camera. */
    public static String onlyPhoto = "0";

    //region 请求码
    public final static int SCAN_REQUEST_CODE = 1;
    /**
     * Request codes: 1 is scan, 2 the picker, 3 the camera and 5 a contact. The share picker uses
     * 0, and every permission request uses 200, which onRequestPermissionsResult checks.
     */
    public final static int UPLOAD_REQUEST_CODE = 2;
    //endregion

    //region 图片选择相关
    public final static int PHOTO_REQUEST_CODE = 3;
    /**
     * 上传图片自定义类
     */
    DialogShowContextPad mDialogShowContextPad;
    /**
     * 相片多选控件
     */
    ValueCallback<Uri[]> mUploadMessages;
    /**
     * 相片浏览控件
     */
    private ValueCallback<Uri> mUploadMessage;
    //endregion

    //region 通讯录选择
    public final static int SELECT_CONTACT_REQUEST_CODE = 5;
    //endregion

    private DialogShowContextPad mMultiSelectDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discuz_h5_web);
        this.init();
    }

    private void init() {
        nowPageUrl = syqUrl;
        this.titleBar = findViewById(R.id.titleBar);
        this.ll_main = findViewById(R.id.ll_main);

        this.titleBar.setTitle("生意圈");
        this.titleBar.setBtnLeftOnClickListener(view -> back());
        this.titleBar.setBtnRightFirst(R.drawable.title_share_btn, view -> this.showShareType(), "分享");

        userId = this.getIntent().getStringExtra("UserId");
        accessToken = this.getIntent().getStringExtra("AccessToken");
        // getInstance gets the user id and token from the intent. The timer task calls it again
        // with the same values to poll the load state.
        this.webView = YYDiscuzWebView.getInstance(baseContext, userId, accessToken);
        // With weight 1, the view takes the space left in ll_main along that layout's orientation.
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webParams.weight = 1;
        this.webView.setLayoutParams(webParams);
        // A view that already has a parent cannot be added to another one (addView throws
        // IllegalStateException), so the old parent is emptied first.
        final ViewGroup parent = (ViewGroup) this.webView.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        this.ll_main.addView(this.webView);
        // Polls from the first tick, every 200 ms. Alerts and file inputs are not hooked until a
        // tick finds the page loaded.
        timer.schedule(task, 0, 200);
    }

    /**
     * Exit from the title bar: it clears and finishes whatever nowPageUrl holds.
     */
    private void back() {
        YYDiscuzWebView.clear();
        this.finish();
    }

    /**
     * The result comes back to onActivityResult with request code 0, where resultCode selects
     * share or copy link.
     */
    private void showShareType() {
        Intent it = new Intent();
        it.setClass(baseContext, ShareTypeSelectActivity.class);
        this.startActivityForResult(it, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Stops the polling if the page never finished loading. Cancelling a Timer that is already
        // cancelled has no effect.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Dialog for page file inputs when onlyPhoto is "0". The listeners follow the order of the
     * items: index 0 is the camera, index 1 the album. Cancel answers the pending chooser with
     * null, so the page's input is not left waiting.
     */
    private void initPhotoDialog() {
        List<String> items = new ArrayList<>();
        items.add("拍照");
        items.add("从手机相册获取");

        View.OnClickListener[] listeners;
        listeners = new View.OnClickListener[]{
                view -> takePhoto(),
                view -> updateFile()};
        this.mDialogShowContextPad = new DialogShowContextPad(this,
                "请选择上传方式", items, listeners);

        mDialogShowContextPad.setCancelClickListener(view -> answerNoFile());
    }

    /**
     * Single-entry variant offering only the picker. It writes the same field, so the builder that
     * ran last decides what onShowFileChooser shows.
     */
    private void initFileDialog() {
        List<String> items = new ArrayList<>();
        items.add("从手机选择");

        View.OnClickListener[] listeners;
        listeners = new View.OnClickListener[]{
                view -> updateFile()};
        this.mDialogShowContextPad = new DialogShowContextPad(this,
                "请选择上传方式", items, listeners);

        mDialogShowContextPad.setCancelClickListener(view -> answerNoFile());
    }

    /** Answers a pending chooser with nothing (null) and drops the callbacks. */
    private void answerNoFile() {
        if (mUploadMessage != null)
            mUploadMessage.onReceiveValue(null);
        this.mUploadMessage = null;
        if (mUploadMessages != null)
            mUploadMessages.onReceiveValue(null);
        this.mUploadMessages = null;
    }

    //region 拍照和从相册取图片
    final void takePhoto() {
        // On API 23 and above, both the camera and the storage permission must be held before the
        // camera starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                // No camera is started here. After granting, the user has to trigger the action
                // again: from the chooser dialog, which stays open, or else from the page, whose
                // file input is answered with nothing so that it can ask again.
                if (!mDialogShowContextPad.isShowing()) {
                    answerNoFile();
                }
                return;
            }
        }

        //拍照结果写入外部存储的临时文件
        Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo is written to temp.jpg at the root of external storage. The PHOTO_REQUEST_CODE
        // branch rebuilds the same path to answer, so the two must change together. Each capture
        // overwrites the one before.
        Uri uri = this.getUriForFile(new File(Environment
                .getExternalStorageDirectory(), "/temp.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app read and write the output URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        this.startActivityForResult(intent, PHOTO_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handles every permission request here, since all of them use 200. Both results must be
        // granted; an empty array counts as refused. Only a toast follows, and no pending action
        // is resumed.
        if (requestCode == 200) {
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                //同意权限申请
                AndroidUtil.showToast("权限已开启");
            } else { // 权限拒绝
                AndroidUtil.showToast("权限被禁用");
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Album path, a pick over external images with multiple selection allowed; the result arrives
     * under UPLOAD_REQUEST_CODE. When permissions are missing it returns without answering, and
     * the chooser stays pending.
     */
    private void updateFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, UPLOAD_REQUEST_CODE);
    }
    //endregion

    //region onKeyDown
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here; goBack decides between leaving and stepping back
        // in the page history.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            this.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    //endregion

    private void goBack() {
        LogUtil.d("demoapp", "点击了物理返回键：AccessToken=");
        // Leaves when the URL contains "version" or "categoryId", or equals syqUrl, unless it
        // contains "operating=draft". For example, "...?categoryId=7" exits, while
        // "...?categoryId=7&operating=draft" stays. finish does not return from this method, so
        // the history step below runs in both cases.
        if ((nowPageUrl.indexOf("version") > -1
                || nowPageUrl.indexOf("categoryId") > -1 || nowPageUrl.equals(syqUrl))
                && !nowPageUrl.contains("operating=draft")) {
            //返回原生
            YYDiscuzWebView.clear();
            this.finish();
        }
        //页面返回
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // evaluateJavascript exists from API 19. Older versions run the script as a
            // javascript: URL and then reload.
            this.webView.evaluateJavascript("javascript:window.history.go(-1);", null);
        } else {
            this.webView.loadUrl("javascript:(function(){window.history.go(-1);})()");
            this.webView.reload();
        }
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    //region 多选图片

    /**
     * 多选图片上传
     *
     * @param canUploadNum 可上传的图片数量
     */
    public void takePhoto(int canUploadNum) {
        // Multi-select dialog. Both entries pass isCrop true; the first opens the camera (isPick
        // false), the second the album.
        List<String> items = new ArrayList<>();
        items.add("拍照");
        items.add("从手机相册获取");

        View.OnClickListener[] listeners;
        listeners = new View.OnClickListener[]{
                view -> takePhoto(true, false, canUploadNum),
                view -> takePhoto(true, true, canUploadNum)};

        // Kept in a field so that takePhoto(boolean, boolean, int) can dismiss it after launching.
        this.mMultiSelectDialog = new DialogShowContextPad(this,
                "请选择上传方式", items, listeners);
        mMultiSelectDialog.show();
    }

    /**
     * 多选图片上传
     *
     * @param isCrop       是否裁剪
     * @param isPick       是否从相册选择
     * @param canUploadNum 可上传的图片数量
     */
    public void takePhoto(boolean isCrop, boolean isPick, int canUploadNum) {
        // Reached only from the multi-select dialogs, since it dismisses mMultiSelectDialog at the
        // end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                return;
            }
        }
        // Started with startActivity and no request code, so its result never comes through
        // onActivityResult here. The three extras carry the choice.
        Intent intent = new Intent(this, SelectImageActivity.class);
        intent.putExtra("isPick", isPick);
        intent.putExtra("isCrop", isCrop);
        intent.putExtra("canUploadNum", canUploadNum);
        this.startActivity(intent);
        // Dismissed only after a launch. When permissions are missing it returns above, and the
        // dialog stays open for another try.
        this.mMultiSelectDialog.dismiss();
    }

    /**
     * 多选图片上传
     *
     * @param canUploadNum 可上传的图片数量
     * @param isCrop       是否裁剪
     * @param value        未使用
     */
    public void takePhoto(int canUploadNum, boolean isCrop, String value) {
        // Unlike takePhoto(int), this checks permissions before showing the dialog and passes the
        // caller's isCrop through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                return;
            }
        }
        List<String> items = new ArrayList<>();
        items.add("拍照");
        items.add("从手机相册获取");

        View.OnClickListener[] listeners;
        listeners = new View.OnClickListener[]{
                view -> takePhoto(isCrop, false, canUploadNum),
                view -> takePhoto(isCrop, true, canUploadNum)};

        this.mMultiSelectDialog = new DialogShowContextPad(this,
                "请选择上传方式", items, listeners);
        mMultiSelectDialog.show();
    }

    //endregion

    /**
     * 轮询网页加载状态，加载完成后设置 WebChromeClient
     */
    Timer timer = new Timer();
    /**
     * Runs on the timer thread each tick and moves the work to the UI thread, where views must be
     * touched. It cancels the timer once the shared instance reports pageIsLoadFinish.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(() -> {
                YYDiscuzWebView localWebView = YYDiscuzWebView.getInstance(baseContext, userId, accessToken);
                if (localWebView.pageIsLoadFinish) {
                    timer.cancel();
                    //region 页面加载事件处理
                    webView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                            //以原生弹框显示网页的 alert
                            alert(message);
                            return true;
                        }

                        @Override
                        public boolean onShowFileChooser(WebView webView, com.tencent.smtt.sdk.ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                            // This callback must be answered exactly once. onActivityResult, takePhoto
                            // or the dialog's cancel listener does it and then nulls the field.
                            mUploadMessages = (ValueCallback<Uri[]>) filePathCallback;
                            // For "0" it shows the dialog from initPhotoDialog, which is built
                            // later in this same UI-thread task and so exists before any chooser
                            // event. Any other value goes straight to the camera.
                            if ("0".equals(DiscuzH5WebActivity.onlyPhoto)) {
                                mDialogShowContextPad.show();
                            } else {
                                takePhoto();
                            }
                            // Returning true tells the view that the callback will be answered.
                            return true;
                        }
                    });
                    // Web contents debugging is turned on only when LogUtil.isReal() is false and
                    // the API level is 19 or above.
                    if (!LogUtil.isReal()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            YYDiscuzWebView.setWebContentsDebuggingEnabled(true);
                        }
                    }
                    initForH5WebView();
                    //endregion
                }
            });
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts RESULT_OK or 222. String.valueOf turns a missing extra into the text "null", so
        // the page function always receives a string.
        if (SCAN_REQUEST_CODE == requestCode && (RESULT_OK == resultCode || 222 == resultCode)) {
            //扫描结果回调
            String scanResult = data.getStringExtra("SCAN_RESULT");
            //将扫描出的信息显示出来
            this.webView.loadUrl(String.format("javascript:%s(%s)", this.webView.getJsFunctionName(), toJsStringLiteral(String.valueOf(scanResult))));
        } else if (UPLOAD_REQUEST_CODE == requestCode) { //选择图片回调
            if (mUploadMessage != null) {
                // Null data or a result that is not OK sends a null answer.
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                if (result != null) {
                    // The picked URI is resolved to a file path through FileUtils.getPath and
                    // wrapped again by getUriForFile.
                    Uri uri = this.getUriForFile(new File(FileUtils.getPath(this, result)));
                    LogUtil.d("Url", FileUtils.getPath(this, result));
                    mUploadMessage.onReceiveValue(uri);
                } else {
                    mUploadMessage.onReceiveValue(null);
                }
            }
            if (mUploadMessages != null) {
                // A multi-select pick returns its items in ClipData. A single pick returns
                // getData.
                ClipData clipData = data == null ? null : data.getClipData();

                Uri[] results = null;
                if (clipData != null) {
                    // For example, picking three images gives ClipData with three items, which
                    // become a three-element array.
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                }

                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                // The single URI, converted through getUriForFile, is used only when there is no
                // ClipData: a picker that fills both names the same picture in each. Clip URIs are
                // passed on unchanged.
                if (result != null && results == null) {
                    results = new Uri[]{this.getUriForFile(new File(FileUtils.getPath(this, result)))};
                }
                if (results == null) {
                    mUploadMessages.onReceiveValue(null);
                } else {
                    mUploadMessages.onReceiveValue(results);
                }
            }
            // Both fields are cleared once answered, so later results find null and answer
            // nothing.
            mUploadMessage = null;
            mUploadMessages = null;
            if (this.mDialogShowContextPad != null) {
                this.mDialogShowContextPad.normalDismiss();
            }
        } else if (PHOTO_REQUEST_CODE == requestCode) { //拍照回调
            // Same file the capture intent wrote to. It is delivered as a single URI or as a
            // one-element array. A cancelled capture answers null.
            final File file = new File(Environment
                    .getExternalStorageDirectory() + "/temp.jpg");
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(RESULT_OK == resultCode ? this.getUriForFile(file) : null);
            }
            if (mUploadMessages != null) {
                // Wrapped in a one-element array for the multi-select callback. A result that is
                // not OK answers null.
                mUploadMessages.onReceiveValue(RESULT_OK == resultCode ? new Uri[]{this.getUriForFile(file)} : null);
            }
            mUploadMessage = null;
            mUploadMessages = null;
            if (this.mDialogShowContextPad != null) {
                this.mDialogShowContextPad.normalDismiss();
            }
        } else if (SELECT_CONTACT_REQUEST_CODE == requestCode) { //通讯录读取回调
            // A cancelled contact pick returns without calling the page.
            if (data == null) {
                return;
            }
            try {
                Uri uri = data.getData();
                JsonObject jsonObject = AndroidUtil.getContact(this, uri);
                // An empty object, "{}", means no contact was read, and nothing is sent to the
                // page.
                if (!"{}".equals(jsonObject.toString())) {
                    this.webView.loadUrl(String.format("javascript:%s(%s)", this.webView.getJsFunctionName(), toJsStringLiteral(jsonObject.toString())));
                }
            } catch (Exception ex) {
                // Any exception while reading the contact is reported to the page through
                // handlerNoPermError.
                this.webView.loadUrl("javascript:handlerNoPermError()");
            }

        } else if (requestCode == 0) {
            // Share opens H5WebActivity with routerPara holding the URL-encoded link. For example,
            // "a/b?c=d" becomes "a%2Fb%3Fc%3Dd". URLEncoder also encodes quotes, so the link
            // cannot break the JSON quoting.
            if (ShareTypeSelectActivity.SHARE == resultCode) {
                //分享
                if (StringUtils.isStringEmpty(nowPageUrl)) {
                    AndroidUtil.showToast("页面加载中，请稍后...");
                } else {
                    Intent it = new Intent(this, H5WebActivity.class);
                    it.putExtra("routerName", "other_syq_share");
                    it.putExtra("IndexPath", H5Path.Syq_Share_Index);
                    try {
                        it.putExtra("routerPara", "{\"link\": \"" + URLEncoder.encode(nowPageUrl, "UTF-8") + "\"}");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    this.startActivity(it);
                }
            } else if (ShareTypeSelectActivity.COPY_LINK == resultCode) {
                //复制链接
                if (StringUtils.isStringEmpty(nowPageUrl)) {
                    AndroidUtil.showToast("页面加载中，请稍后...");
                } else {
                    ClipboardManager cm = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copied as a raw URI clip labelled "Url".
                    ClipData clipData = ClipData.newRawUri("Url", Uri.parse(nowPageUrl));
                    cm.setPrimaryClip(clipData);
                    AndroidUtil.showToast("链接已复制");
                }
            }
        }
    }

    private static String toJsStringLiteral(String value) {
        return new Gson().toJson(value).replace("%", "\\u0025");
    }

    public void hideTitle() {
        // GONE, unlike INVISIBLE, also removes the bar from the layout.
        this.titleBar.setVisibility(View.GONE);
    }

    public void showTitle() {
        this.titleBar.setVisibility(View.VISIBLE);
    }

    /** Once the page has loaded: the file inputs' chooser. */
    private void initForH5WebView() {
        // Runs once, from the timer task, after the chrome client is set.
        initPhotoDialog();
    }

}
