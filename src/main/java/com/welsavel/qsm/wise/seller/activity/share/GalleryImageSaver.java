/*
 * Saves a list of bitmaps to the gallery on a background thread, optionally adding two fixed
 * images around them. It then shows a confirm dialog whose positive button starts the
 * com.tencent.mm launcher activity. Callers set the message, call showSavingProgress, then call
 * saveImagesAsync. The result dialog is posted back through the handler.
 */
package com.welsavel.qsm.wise.seller.activity.share;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.obbedor.app.core.activity.BaseActivity;
import com.welsavel.qsm.app.core.common.ImageUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.wise.seller.R;

import java.util.List;

class GalleryImageSaver {
    private BaseActivity activity;
    private List<Bitmap> bitmaps;
    private boolean withFrames; // 是否在首尾附加分享图片
    /**
     * The handler is created without a Looper argument, so it binds to the thread that constructs
     * this object. Construct it on the main thread so that showSavedDialog runs there.
     */
    private Handler handler = new Handler();
    private String confirmMessage;

    GalleryImageSaver(BaseActivity activity, List<Bitmap> bitmaps, boolean withFrames) {
        this.activity = activity;
        this.bitmaps = bitmaps;
        this.withFrames = withFrames;
    }

    public void setConfirmMessage(String confirmMessage) {
        this.confirmMessage = confirmMessage;
    }

    void showSavingProgress() {
        BaseActivity.baseAct.sendMessageToActivity("正在保存图片至相册", MessageType.SHOW_PROGRESS_BAR);
    }

    void saveImagesAsync() {
        new Thread(this::saveImages).start();
    }

    private void saveImages() {
        // share_img_end is saved before the list and share_img_start after it. With withFrames
        // set, the gallery receives end, then the bitmaps in list order, then start.
        if (withFrames) {
            ImageUtil.saveImageToWXGallery(activity, ImageUtil.getBitmap(activity, R.drawable.share_img_end));
        }

        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap bitmap = bitmaps.get(i);
            ImageUtil.saveImageToWXGallery(activity, bitmap);
        }
        if (withFrames) {
            ImageUtil.saveImageToWXGallery(activity, ImageUtil.getBitmap(activity, R.drawable.share_img_start));
        }

        // Runs one second after the last save, on the handler's thread. It closes the progress bar
        // opened by showSavingProgress before showing the dialog.
        handler.postDelayed(this::showSavedDialog, 1000);

    }

    private void showSavedDialog() {
        BaseActivity.baseAct.sendMessageToActivity("正在保存图片至相册", MessageType.CLOSE_PROGRESS_BAR);
        // confirmMessage must be set before this point, or the dialog receives null. The second
        // button has no listener.
        activity.confirm(confirmMessage, "去分享", "知道了", this::onConfirmClicked, null);
    }

    private void onConfirmClicked(DialogInterface dialog, int which) {
        openWeChat();
    }

    private void openWeChat() {
        Intent intent = new Intent();
        ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");

        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cmp);
        activity.startActivity(intent);
    }
}
