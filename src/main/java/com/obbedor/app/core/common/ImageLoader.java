package com.obbedor.app.core.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads pictures (product images, banners, logos) from an http(s) URL or a local file path. A
 * picture already in memory is returned at once; otherwise null is returned, the picture is read
 * on a background thread, kept in memory and in the app's cache folder, and handed to the
 * listener on the main thread.
 */
public class ImageLoader {

	/**
	 * Receives a picture that finished loading; drawable is null when it could not be loaded. An
	 * implementing screen overrides one of the three methods: onImageLoaded hands on to
	 * handleImage, handleImage to setLogoImage, and setLogoImage shows the picture.
	 */
	public interface ImageLoadListener {

		default void onImageLoaded(ImageView imageView, Drawable drawable, String imageUrl) {
			handleImage(imageView, drawable, imageUrl);
		}

		default void handleImage(ImageView imageView, Drawable drawable, String imageUrl) {
			setLogoImage(imageView, drawable, imageUrl);
		}

		default void setLogoImage(ImageView imageView, Drawable drawable, String imageUrl) {
			if (imageView != null && drawable != null)
				imageView.setImageDrawable(drawable);
		}
	}

	/** Largest edge, in pixels, of a picture decoded when the full size is not asked for. */
	private static final int SAMPLED_EDGE = 480;

	private static final Map<String, SoftReference<Drawable>> cache = new HashMap<String, SoftReference<Drawable>>();

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		this.context = context;
	}

	/**
	 * The picture at url for imageView. fullSize keeps the picture's own size; otherwise it is
	 * decoded at most SAMPLED_EDGE pixels wide or high. Returns the picture when it is already in
	 * memory, else null and the listener gets it later.
	 */
	public Drawable loadDrawable(final ImageView imageView, final String url, final ImageLoadListener listener,
			final boolean fullSize) {
		if (StringUtils.isEmpty(url))
			return null;
		final String key = url + (fullSize ? "#full" : "");
		synchronized (cache) {
			SoftReference<Drawable> ref = cache.get(key);
			if (ref != null && ref.get() != null)
				return ref.get();
		}
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = decode(readBytes(url), fullSize);
				} catch (IOException e) {
					LogUtil.error("ImageLoader", "cannot load " + url + ": " + e.getMessage());
				}
				final Drawable drawable = bitmap == null ? null
						: new BitmapDrawable(context.getResources(), bitmap);
				if (drawable != null) {
					synchronized (cache) {
						cache.put(key, new SoftReference<Drawable>(drawable));
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.onImageLoaded(imageView, drawable, url);
					}
				});
			}
		}.start();
		return null;
	}

	public Drawable loadImage(ImageView imageView, String url, ImageLoadListener listener, boolean fullSize) {
		return loadDrawable(imageView, url, listener, fullSize);
	}

	public Drawable load(ImageView imageView, String url, ImageLoadListener listener, boolean fullSize) {
		return loadDrawable(imageView, url, listener, fullSize);
	}

	public Drawable display(ImageView imageView, String url, ImageLoadListener listener, boolean fullSize) {
		return loadDrawable(imageView, url, listener, fullSize);
	}

	/** The drawable drawn into a new bitmap of its own size (1 x 1 when it has none). */
	public Bitmap drawableToBitmap(Drawable drawable) {
		return ToastUtil.drawableToBitmap(drawable);
	}

	/**
	 * The picture's bytes: from the cache folder when it was fetched before, else from the local
	 * file or the URL (then also written to the cache folder).
	 */
	private byte[] readBytes(String url) throws IOException {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return readFile(new File(url));
		}
		File cached = new File(context.getCacheDir(), "img_" + Integer.toHexString(url.hashCode()));
		if (cached.exists())
			return readFile(cached);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		InputStream in = null;
		try {
			in = conn.getInputStream();
			byte[] bytes = readStream(in);
			FileOutputStream out = new FileOutputStream(cached);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			return bytes;
		} finally {
			FileUtil.close(in);
			conn.disconnect();
		}
	}

	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return readStream(in);
		} finally {
			in.close();
		}
	}

	private static byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static Bitmap decode(byte[] bytes, boolean fullSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (!fullSize) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			int sample = 1;
			while ((options.outWidth + sample - 1) / sample > SAMPLED_EDGE || (options.outHeight + sample - 1) / sample > SAMPLED_EDGE) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}
}
