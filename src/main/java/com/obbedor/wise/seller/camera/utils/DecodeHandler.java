package com.obbedor.wise.seller.camera.utils;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * On the decode thread: reads a code from one preview frame. The frame comes landscape (NV21) and
 * the screen is portrait, so its luminance is turned a quarter right before the scan area (the crop
 * rectangle, in the turned frame's pixels) is read.
 */
public class DecodeHandler extends Handler {

	private final CaptureHandler captureHandler;
	private final MultiFormatReader reader = new MultiFormatReader();

	DecodeHandler(Looper looper, CaptureHandler captureHandler) {
		super(looper);
		this.captureHandler = captureHandler;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == CaptureHandler.QUIT) {
			Looper.myLooper().quit();
			return;
		}
		if (message.what == CaptureHandler.DECODE) {
			Result result = decode((byte[]) message.obj, message.arg1, message.arg2, captureHandler.cropRect());
			if (result != null)
				captureHandler.obtainMessage(CaptureHandler.DECODE_SUCCEEDED, result).sendToTarget();
			else
				captureHandler.obtainMessage(CaptureHandler.DECODE_FAILED).sendToTarget();
		}
	}

	/** The code in the frame's scan area, or null when it holds none. */
	Result decode(byte[] data, int width, int height, Rect crop) {
		if (data == null || data.length < width * height)
			return null;
		byte[] turned = new byte[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				turned[x * height + height - y - 1] = data[y * width + x];
		int turnedWidth = height, turnedHeight = width;
		Rect area = new Rect(0, 0, turnedWidth, turnedHeight);
		if (crop != null && !crop.isEmpty() && area.contains(crop))
			area = crop;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(turned, turnedWidth, turnedHeight, area.left,
				area.top, area.width(), area.height(), false);
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}
}
