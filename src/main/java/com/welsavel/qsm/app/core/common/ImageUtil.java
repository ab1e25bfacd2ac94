package com.welsavel.qsm.app.core.common;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Picture helpers of the share screens: stickers laid over a picture, pictures saved to the
 * gallery's QSM album.
 */
public class ImageUtil {

	/** The gallery album the share pictures are saved to (the share screen's tip names it). */
	public static final String ALBUM = "QSM";

	public static final int DIRECTION_TOP_LEFT = 1;
	public static final int DIRECTION_TOP_RIGHT = 2;
	public static final int DIRECTION_BOTTOM_LEFT = 3;
	public static final int DIRECTION_BOTTOM_RIGHT = 4;

	/**
	 * A transparent width x height layer holding watermark, scaled to fit a third of the layer's
	 * width, in the corner that direction names (DIRECTION_*; any other value: the centre).
	 */
	public static Bitmap putWatermarkToCoverage(int width, int height, Bitmap watermark, int direction) {
		width = Math.max(1, width);
		height = Math.max(1, height);
		Bitmap layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		float scale = Math.min(1f, width / 3f / watermark.getWidth());
		int w = Math.max(1, Math.round(watermark.getWidth() * scale));
		int h = Math.max(1, Math.round(watermark.getHeight() * scale));
		int left = direction == DIRECTION_TOP_LEFT || direction == DIRECTION_BOTTOM_LEFT ? 0
				: direction == DIRECTION_TOP_RIGHT || direction == DIRECTION_BOTTOM_RIGHT ? width - w : (width - w) / 2;
		int top = direction == DIRECTION_TOP_LEFT || direction == DIRECTION_TOP_RIGHT ? 0
				: direction == DIRECTION_BOTTOM_LEFT || direction == DIRECTION_BOTTOM_RIGHT ? height - h : (height - h) / 2;
		new Canvas(layer).drawBitmap(watermark, null, new Rect(left, top, left + w, top + h), null);
		return layer;
	}

	/** The drawable resId drawn into a bitmap of its own size. */
	public static Bitmap getBitmap(Context context, int resId) {
		Drawable drawable = context.getResources().getDrawable(resId);
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Saves bitmap as a JPEG in the gallery's QSM album (where the moments picker finds it), each
	 * under a new name; answers its uri, or null when it could not be written.
	 */
	public static Uri saveImageToWXGallery(Context context, Bitmap bitmap) {
		String name = "qsm_" + System.currentTimeMillis() + "_" + System.nanoTime() % 1000 + ".jpg";
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + ALBUM);
				Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					return null;
				OutputStream out = context.getContentResolver().openOutputStream(uri);
				if (out == null)
					return null;
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				return uri;
			}
			File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM);
			album.mkdirs();
			File file = new File(album, name);
			OutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			MediaScannerConnection.scanFile(context, new String[] { file.getPath() }, new String[] { "image/jpeg" }, null);
			return Uri.fromFile(file);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
