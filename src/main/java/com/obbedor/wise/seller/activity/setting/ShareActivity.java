/*
 * Lets the user edit a preset message and share it to Sina Weibo or QQ Zone, depending on the
 * "WEIBOTYPE" intent extra. onCreate calls initViews, whose title-bar button checks the text and
 * calls shareToSinaWeibo or shareToQZone. Each of these initializes ShareSDK, fills that
 * platform's share parameters and registers a listener. Each listener callback puts a result text
 * under the "msg" key of a Message and posts it to the shared handler field, which closes the
 * progress bar and shows that text in an alert. initViews must run before any share, because it
 * creates that handler; onDestroy stops the SDK.
 */
package com.obbedor.wise.seller.activity.setting;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * 功能：分享
 * 详细：APP分享相关调用
 */
public class ShareActivity extends BaseActivity {

    EditText shareContent;
    /**
     * Set by prepareWeiboImage before each Weibo share and passed as the shared image; it is null
     * after a failed preparation.
     */
    private String imagePath = ""; // 图片的物理路径

    private void initViews () {
        TitleBarView title = (TitleBarView) findViewById(R.id.titleBar);

        shareContent=(EditText) findViewById(R.id.share_content);
        // Store type 1 selects the multi-store tip text; any other value selects the default tip.
        if(1 == PermissionUtil.getStoreType()) {
            shareContent.setText(getResources().getString(R.string.manystore_weibo_tip));
        }else{
            shareContent.setText(getResources().getString(R.string.weibo_tip));
        }

        // Created before the share button can be pressed, because every platform callback posts to
        // this handler.
        handler = new ShareMessageHandler();

        // The button listener captures this value. If the extra is missing or is neither "sina"
        // nor "qzone", the default title stays and the button does nothing for non-empty text.
        String strWeiboType = getIntent().getStringExtra("WEIBOTYPE");

        if("sina".equals(strWeiboType))
            title.setTitle("新浪微博分享");
        else if("qzone".equals(strWeiboType))
            title.setTitle("QQ空间分享");

        title.setRightFirstButton(R.drawable.search_finish,new OnClickListener(){
			@Override
			public void onClick(View v) {
                String strContent = shareContent.getText().toString();

                // Only a zero-length text shows the toast; text made only of spaces passes and is
                // shared.
                if(strContent.isEmpty())
					com.obbedor.app.core.common.ToastUtil.showToast(ShareActivity.this, "微博的内容不能为空！", Toast.LENGTH_SHORT);
                else if("sina".equals(strWeiboType))
                    shareToSinaWeibo(strContent);
                else if("qzone".equals(strWeiboType))
                    shareToQZone(strContent);
			}
        },"分享");
    }

    final void shareToSinaWeibo(String strContent) {
        // The SDK is initialized on every share call, not once in onCreate.
        ShareSDK.initSDK(this);
        // Must run before imagePath is read below; if preparation fails, sp.imagePath is set to
        // null.
        prepareWeiboImage();

        SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();

        // The link is appended right after the user's text with no separator between them.
        sp.text = strContent + "http://m.shop-app.example";  //分享文本
        sp.imagePath =imagePath;  //分享图片

        Platform sinaWeibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
        // Callbacks set arg1 to 1 for error, 2 for complete and 3 for cancel, but handleMessage
        // reads only the "msg" bundle entry.
        sinaWeibo.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform platform, int action, Throwable t) {
                t.printStackTrace();
                String expName = t.getClass().getSimpleName();
                Message msg = new Message();
                msg.arg1 = 1;
                msg.arg2 = action;

                Bundle data = new Bundle();
                data.putString("msg", "分享失败！");
                msg.setData(data);
                // Only these two exception class names change the text. For example,
                // WechatClientNotExistException with action 2 builds "微信好友" plus the not-installed
                // suffix, followed by "分享失败". The put goes into the bundle already attached by
                // setData and replaces the default text.
                if ("WechatClientNotExistException".equals(expName)
                        || "WechatTimelineNotSupportedException".equals(expName)) {
                    if(action == 2)
                        msg.obj = "微信好友";
                    else
                        msg.obj = "微信朋友圈";
                    if("WechatClientNotExistException".equals(expName))
                        msg.obj = msg.obj+"未安装或客户端版本过低";
                    data.putString("msg", msg.obj + "分享失败");
                }
                handler.sendMessage(msg);
                sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);

                // Clears the platform's stored account after a failure, so the next attempt starts
                // without it.
                platform.removeAccount();
            }

            @Override
            public void onComplete(Platform platform, int action,
                                   HashMap<String, Object> res) {
                Message msg = new Message();
                msg.arg1 = 2;
                msg.arg2 = 1;
                msg.obj = "分享";
                // getData() creates the bundle on a fresh Message, so this put lands in the
                // message's own bundle.
                msg.getData().putString("msg", "分享成功");
                handler.sendMessage(msg);

                sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
            }

            @Override
            public void onCancel(Platform platform, int action) {
                Message msg = new Message();
                msg.arg1 = 3;
                msg.arg2 = action;
                msg.obj = "分享已取消";
                msg.getData().putString("msg", "分享已取消");
                handler.sendMessage(msg);

                sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
            }
        });// 设置分享事件回调

        // 执行图文分享
        sinaWeibo.share(sp);
    }

    // 把内置的微博图片保存为本地文件供分享使用，失败时路径置空
    private void prepareWeiboImage() {
        try
        {
            // External storage is used only when it is mounted and its directory exists; otherwise
            // the image goes to the app's internal files directory.
            if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.getExternalStorageDirectory().exists())
            {
                imagePath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/weibo_image_new.jpg";
            }
            else
            {
                imagePath = getApplication().getFilesDir().getAbsolutePath()+"/weibo_image_new.jpg";
            }

            File file = new File(imagePath);
            // An existing file at the chosen path is reused unchanged, so the drawable is encoded
            // only when the file is absent.
            if(!file.exists())
            {
                file.createNewFile();
                Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.weibo_image);

                FileOutputStream fos = new FileOutputStream(file);
                // Encodes the built-in drawable as JPEG at quality 100.
                pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            }
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            // Any Throwable, from creating, decoding or writing, leaves imagePath null instead of
            // a path.
            imagePath = null;
        }
    }

    // 分享到QQ空间
    final void shareToQZone(String strContent) {
        ShareSDK.initSDK(this);

        QZone.ShareParams sp = new QZone.ShareParams();
        // Uses the same store-type check as the tip text to choose the chain-store title.
        if(1 == PermissionUtil.getStoreType()) {
            sp.title = "智慧商贸进销存连锁版";
        }else {
            sp.title = "智慧商贸进销存";
        }
        sp.titleUrl = "http://m.shop-app.example"; // 标题的超链接
        sp.text = strContent;
        // QQ Zone gets a remote image URL, so the local file from prepareWeiboImage is not needed
        // here.
        sp.imageUrl = "http://shop-app.example/TempImages/seller_weibo_image.jpg";  // 图标的url
        sp.comment = "";
        sp.site = "智慧商贸进销存";
        sp.siteUrl = "http://m.shop-app.example";
        Platform qzone = ShareSDK.getPlatform (this, QZone.NAME);
        qzone.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform plat, int action, Throwable arg2) {
                // Unlike the Weibo listener, this one ignores the exception and always reports the
                // same failure text.
                Message msg = new Message();
                msg.arg1 = 1;
                msg.arg2 = action;
                msg.getData().putString("msg", "分享失败");
                handler.sendMessage(msg);

                sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);

                plat.removeAccount();

            }

            @Override
            public void onComplete(Platform plat, int action, HashMap<String, Object> result) {
                Message msg = new Message();
                msg.arg1 = 2;
                msg.arg2 = 1;
                msg.obj = "分享";
                msg.getData().putString("msg", "分享成功");
                handler.sendMessage(msg);

                sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
            }

            @Override
            public void onCancel(Platform plat, int action) {
                Message msg = new Message();
                msg.arg1 = 3;
                msg.arg2 = action;
                msg.obj = "分享已取消";
                msg.getData().putString("msg", "分享已取消");
                handler.sendMessage(msg);

                sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
            }
        });

        // 执行图文分享
        qzone.share(sp);
    }

    /**
     * Shared by both platforms' listeners; it stays null until initViews runs.
     */
    ShareMessageHandler handler;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates it, here
     * the thread running onCreate.
     */
    class ShareMessageHandler extends Handler
    {

        public ShareMessageHandler() {
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            String strMsg = msg.getData().getString("msg");

            // Closes the progress bar again on the handler's thread, in addition to the close in
            // each callback.
            ShareActivity.this.sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
            // The alert's OK button only dismisses the dialog.
            ShareActivity.this.alert(strMsg, "确定", setDialogListener());
        }

        private DialogInterface.OnClickListener setDialogListener() {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share);
        initViews();
    }

    @Override
    public void onDestroy(){
        try{
            // Any exception from stopping the SDK is swallowed so that super.onDestroy still runs.
            ShareSDK.stopSDK(this);
        }catch (Exception e){
            // 停止 SDK 失败时忽略
        }
        super.onDestroy();
    }

    @Override
    public void onRestart(){
        super.onRestart();

        // Closes any progress bar left open when the activity comes back to the foreground.
        this.sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
    }

}
