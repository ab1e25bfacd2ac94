package com.welsavel.qsm.app.core.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads pictures from a web address (http/https), a file uri or a file path.
 */
public class AsyncImageLoader {

	/**
	 * Shows placeholder (when not null) in view, loads url off the UI thread and shows the picture
	 * in view on activity's UI thread. An empty url or a picture that cannot be loaded leaves the
	 * placeholder.
	 */
	public static void loadImageByPicasso(final ImageView view, final String url, Drawable placeholder, final Activity activity) {
		if (placeholder != null)
			view.setImageDrawable(placeholder);
		if (url == null || url.length() == 0)
			return;
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				if (bitmap != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							view.setImageBitmap(bitmap);
						}
					});
				}
			}
		}).start();
	}

	/** The picture at url, or null. Call it off the UI thread for a web address. */
	public static Bitmap getBitmap(String url) {
		if (url == null || url.length() == 0)
			return null;
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(15000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					return null;
				}
				InputStream in = conn.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
					conn.disconnect();
				}
			}
			return BitmapFactory.decodeFile(url.startsWith("file://") ? url.substring("file://".length()) : url);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The picture at url scaled to width pixels wide (its height in proportion), or null. */
	public static Bitmap getBitmap(String url, int width) {
		Bitmap bitmap = getBitmap(url);
		if (bitmap == null || width <= 0 || bitmap.getWidth() == width)
			return bitmap;
		int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
