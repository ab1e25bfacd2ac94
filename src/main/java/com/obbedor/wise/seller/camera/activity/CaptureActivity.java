package com.obbedor.wise.seller.camera.activity;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.camera.manager.CameraManager;
import com.obbedor.wise.seller.camera.utils.BeepManager;
import com.obbedor.wise.seller.camera.utils.CaptureHandler;
import com.obbedor.wise.seller.camera.utils.InactivityTimer;
import com.obbedor.wise.seller.service.BorrowInService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans barcodes from the camera preview within the crop area.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

    private static final String TAG = CaptureActivity.class.getSimpleName();

    protected CameraManager cameraManager;
    protected CaptureHandler handler;

    private SurfaceView previewView = null;
    private RelativeLayout containerLayout;
    private RelativeLayout cropLayout;
    private ImageView scanLine;

    /**
     * 扫描区域
     */
    private Rect cropRect = null;
    private boolean hasSurface = false;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    protected Button btn_light;
    protected boolean isOpen = false;
    /** The formats and character set the reader looks for; null: every format, the reader's own default. */
    protected Collection<BarcodeFormat> decodeFormats = null;
    protected String characterSet = null;
    /** Looks the scanned codes up (the product of a bar code, a serial number). */
    protected BorrowInService saleAndStorageBusiness;
    /** Set when the code just read is not looked up here and goes back to the caller. */
    private boolean handBack;
    /** The code of the running queryScanProductResult. */
    private String scannedCode = "";

    public Handler getHandler() {
        return handler;
    }

    private void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage("相机打开出错，请稍后重试");
        builder.setPositiveButton("确定", new FinishClickListener(this));
        builder.setOnCancelListener(new FinishCancelListener(this));
        builder.show();
    }

    public void packResult(Result rawResult, Bundle bundle) {
        inactivityTimer.onActivity();
        beepManager.playBeep();
        // The width and height are in camera coordinates, so cropRect must already have been
        // calculated by initCamera.
        bundle.putInt("width", cropRect.width());
        bundle.putInt("height", cropRect.height());
        bundle.putString("result", rawResult.getText());
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            // The camera driver cannot open without a surface to preview on.
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // A duplicate surface callback must not reopen the camera.
        if (cameraManager.isOpen()) {
            Log.w(TAG,
                    "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            // onResume clears the handler, so it is created at most once per resume.
            if (handler == null) {
                handler = new CaptureHandler(this, cameraManager,
                        768);
            }
            // This needs the camera resolution, so it runs only after openDriver has succeeded.
            calculateCropRect();
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            showCameraError();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            showCameraError();
        }

    }

    // 按容器尺寸比例把裁剪区域换算到相机分辨率坐标（相机分辨率宽高互换使用）
    private void calculateCropRect() {
        // x and y are swapped because the preview is portrait while the camera resolution is
        // landscape.
        int cameraWidth = cameraManager.getCameraResolution().y;
        int cameraHeight = cameraManager.getCameraResolution().x;

        int[] location = new int[2];
        cropLayout.getLocationInWindow(location);

        int cropLeft = location[0];
        // The window location includes the status bar, so its height is subtracted from the top.
        int cropTop = location[1] - getStatusBarHeight();

        int cropWidth = cropLayout.getWidth();
        int cropHeight = cropLayout.getHeight();

        int containerWidth = containerLayout.getWidth();
        int containerHeight = containerLayout.getHeight();

        // Multiplying before dividing keeps integer precision. For example, with camera 1920x1080,
        // container 720x1280 and crop at (120,200) sized 480x480, the result is Rect(180, 300,
        // 900, 1020).
        int x = cropLeft * cameraWidth / containerWidth;
        int y = cropTop * cameraHeight / containerHeight;

        int width = cropWidth * cameraWidth / containerWidth;
        int height = cropHeight * cameraHeight / containerHeight;

        cropRect = new Rect(x, y, width + x, height + y);
    }

    /**
     * The internal dimen id is read by reflection. Any failure returns 0, which leaves the crop
     * top unshifted.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            statusBarHeight = getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        //保持Activity处于唤醒状态
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.pay_capture);

        previewView = (SurfaceView) findViewById(R.id.capture_preview);
        containerLayout = (RelativeLayout) findViewById(R.id.capture_container);
        cropLayout = (RelativeLayout) findViewById(R.id.capture_crop_view);
        scanLine = (ImageView) findViewById(R.id.capture_scan_line);
        btn_light = (Button) findViewById(R.id.btn_light);
        btn_light.setOnClickListener(new LightClickListener(this));
        saleAndStorageBusiness = new BorrowInService(this);

        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);

        // The scan line sweeps from 11% to 89% of the parent height, taking 4.5 s each way and
        // reversing forever.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.11f,
                Animation.RELATIVE_TO_PARENT, 0.89f);
        animation.setDuration(4500);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.REVERSE);
        scanLine.startAnimation(animation);


    }

    @Override
    public void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (handler != null) {
            // The decode handler is stopped before the camera driver is closed.
            handler.quitSynchronously();
            handler = null;
        }
        inactivityTimer.onPause();
        beepManager.close();
        cameraManager.closeDriver();
        // Without a surface, the callback is removed so surfaceCreated cannot open the camera
        // while paused. onResume adds it again.
        if (!hasSurface) {
            SurfaceHolder surfaceHolder = previewView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh CameraManager is made on every resume; before the first resume the field is
        // null.
        cameraManager = new CameraManager(getApplication());
        isOpen = false;

        handler = null;

        SurfaceHolder surfaceHolder = previewView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
        }

        inactivityTimer.onResume();
    }

    public Rect getCropRect() {
        return cropRect;
    }

    /** A screen with a layout of its own (code_capture) holds the same camera views: they are looked up again. */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        previewView = (SurfaceView) findViewById(R.id.capture_preview);
        containerLayout = (RelativeLayout) findViewById(R.id.capture_container);
        cropLayout = (RelativeLayout) findViewById(R.id.capture_crop_view);
        scanLine = (ImageView) findViewById(R.id.capture_scan_line);
    }

    /**
     * A code was read: the screen looks it up (queryProductByCode) and goes on scanning, or answers
     * true when the code goes back to the caller as it is.
     */
    public boolean lookUp(String code) {
        handBack = false;
        isSearching = true;
        try {
            queryProductByCode(code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (handBack)
            isSearching = false;
        return handBack;
    }

    /**
     * Looks a scanned bar code or product code up. In a continuous scan of a bill (IsBusiContinuousScan)
     * the product goes back to the bill; else the code is taken as a serial number.
     */
    public void queryProductByCode(String searchKey) throws JSONException {
        if (getIntent().getBooleanExtra("IsBusiContinuousScan", false))
            queryScanProductResult(searchKey);
        else
            queryProductBySN(searchKey);
    }

    /** Looks a scanned serial number up; the serial number scanners do. Here the code goes back as it is. */
    public void queryProductBySN(String serialNo) throws JSONException {
        handBack = true;
    }

    /**
     * The product of a scanned code, with its prices and its stock in the bill's warehouse; its answer
     * (handle) hands it back to the bill.
     */
    public void queryScanProductResult(String code) {
        scannedCode = code;
        try {
            saleAndStorageBusiness.queryScanProductResult(code, getIntent().getStringExtra("WarehouseId"),
                    getIntent().getIntExtra("BillType", -1), getIntent().getIntExtra("SaleType", -1),
                    getIntent().getStringExtra("ContactName"), getIntent().getStringExtra("BranchId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The product of queryScanProductResult goes back to the bill (result 20: ProInfo, BarCode), which
     * shows it to confirm and may open the scan again; a code that is no product's leaves the scan going.
     */
    @Override
    public void handle(Object obj, MessageType messageType) {
        try {
            if (obj instanceof ServerResponse
                    && BorrowInService.ACT_SCAN_PRODUCT_RESULT.equals(((ServerResponse) obj).getAction())) {
                isSearching = false;
                JSONObject json = ((ServerResponse) obj).getJson();
                if (!json.getBoolean(ServerResponse.IS_SUCCESS)) {
                    alert(json.getString(ServerResponse.MESSAGE));
                    handler = new CaptureHandler(this, cameraManager, 768);
                } else if (json.getJSONObject(ServerResponse.DATA).getBoolean("HasData")) {
                    setResult(20, new android.content.Intent().putExtra("ProInfo", json.getJSONObject(ServerResponse.DATA).toString())
                            .putExtra("BarCode", scannedCode));
                    finish();
                } else {
                    ToastUtil.show(this, "未扫描到匹配的商品", Toast.LENGTH_LONG);
                    handler = new CaptureHandler(this, cameraManager, 768);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.handle(obj, messageType);
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Log.e(TAG,
                    "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // The hasSurface guard makes repeated surfaceCreated calls open the camera only once.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After this, the next resume waits for surfaceCreated instead of opening the camera
        // directly.
        hasSurface = false;
    }

    /** The camera error dialog's 确定: the scan screen closes. */
    static class FinishClickListener implements android.content.DialogInterface.OnClickListener {
        private final CaptureActivity activity;

        FinishClickListener(CaptureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            activity.finish();
        }
    }

    /** The camera error dialog cancelled: the scan screen closes too. */
    static class FinishCancelListener implements android.content.DialogInterface.OnCancelListener {
        private final CaptureActivity activity;

        FinishCancelListener(CaptureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(android.content.DialogInterface dialog) {
            activity.finish();
        }
    }

    /** The light button: switches the torch on and off. */
    static class LightClickListener implements android.view.View.OnClickListener {
        private final CaptureActivity activity;

        LightClickListener(CaptureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.view.View v) {
            if (activity.cameraManager == null)
                return;
            activity.isOpen = !activity.isOpen;
            activity.cameraManager.setTorch(activity.isOpen);
        }
    }
}
