/*
 * Inflates a non-cancelable progress dialog in init and saves every picture on a new thread. It
 * then, on the activity's UI thread, shows either the caller's tip or a count of what was saved,
 * and only then enables the button that dismisses it. setTip should be called before init, since
 * the tip is read when saving ends; showing the dialog is left to the caller.
 */
package com.welsavel.qsm.wise.seller.product.share;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obbedor.wise.seller.R;
import com.welsavel.qsm.app.core.common.ImageUtil;

import java.util.List;

/**
 * Saves the share pictures to the gallery's album (with withFrames, the app's closing picture
 * first and its opening picture last, so they frame the others in the album's newest-first order),
 * showing the progress and then the tip; its button closes it.
 */
public class AlbumSaveDialog extends Dialog {
	private final Activity activity;
	private final List<Bitmap> bitmaps;
	private final boolean withFrames;
	private String tip;
	private TextView tipView;
	private TextView okView;

	public AlbumSaveDialog(Activity activity, List<Bitmap> bitmaps, boolean withFrames) {
		super(activity);
		this.activity = activity;
		// The list is read on the saving thread, so it must not change until the result text
		// shows.
		this.bitmaps = bitmaps;
		this.withFrames = withFrames;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	/** Makes the dialog's view and starts saving. */
	public void init() {
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_album_save, null);
		setContentView(view);
		setCancelable(false);
		tipView = (TextView) view.findViewById(R.id.tv_tip);
		okView = (TextView) view.findViewById(R.id.btn_ok);
		tipView.setText("正在保存图片至相册...");
		// The button stays disabled, and the back key cannot close the dialog, until save has
		// posted its result.
		okView.setEnabled(false);
		okView.setOnClickListener(new OkClickListener(this));
		new Thread(new SaveTask(this)).start();
	}

	private void save() {
		int saved = 0;
		if (withFrames && ImageUtil.saveImageToWXGallery(activity, ImageUtil.getBitmap(activity, R.drawable.share_img_end)) != null)
			saved++;
		for (Bitmap bitmap : bitmaps)
			if (ImageUtil.saveImageToWXGallery(activity, bitmap) != null)
				saved++;
		if (withFrames && ImageUtil.saveImageToWXGallery(activity, ImageUtil.getBitmap(activity, R.drawable.share_img_start)) != null)
			saved++;
		// The two frames count only when withFrames is set: with four pictures and frames, total
		// is 6, and if one write fails the text reads 只保存了5/6张图片….
		final int total = bitmaps.size() + (withFrames ? 2 : 0);
		final int count = saved;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				tipView.setText(count == total ? tip : "只保存了" + count + "/" + total + "张图片，请检查存储权限后重试");
				okView.setEnabled(true);
			}
		});
	}

	static class SaveTask implements Runnable {
		private final AlbumSaveDialog dialog;

		SaveTask(AlbumSaveDialog dialog) {
			this.dialog = dialog;
		}

		public void run() {
			dialog.save();
		}
	}

	static class OkClickListener implements View.OnClickListener {
		private final AlbumSaveDialog dialog;

		OkClickListener(AlbumSaveDialog dialog) {
			this.dialog = dialog;
		}

		public void onClick(View v) {
			dialog.dismiss();
		}
	}
}
