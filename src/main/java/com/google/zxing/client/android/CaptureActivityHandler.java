package com.google.zxing.client.android;

import com.google.zxing.BarcodeFormat;
import com.obbedor.wise.seller.camera.activity.CaptureActivity;
import com.obbedor.wise.seller.camera.utils.CaptureHandler;

import java.util.Collection;

/**
 * The scan loop started again on the screen's camera after a code was looked up: the project's own
 * (CaptureHandler), which reads every format (decodeFormats and characterSet null), asks for the next
 * frame.
 */
public class CaptureActivityHandler extends CaptureHandler {

	public CaptureActivityHandler(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats, String characterSet) {
		super(activity, activity.getCameraManager(), 768);
	}
}
