package com.obbedor.wise.seller.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.camera.activity.CaptureActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The scan screen on the shadow camera: a frame without a code reads nothing, one with a bar code answers it. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/** A camera frame (NV21, landscape) that shows the portrait picture with the code in its middle. */
	static byte[] frame(int width, int height, String code) throws Exception {
		byte[] data = new byte[width * height * 3 / 2];
		Arrays.fill(data, (byte) 255);
		if (code == null)
			return data;
		// the portrait picture is height wide and width high; the camera sees it turned a quarter
		int pw = height, ph = width;
		BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 300, 100);
		int left = (pw - bars.getWidth()) / 2, top = (ph - bars.getHeight()) / 2;
		for (int r = 0; r < bars.getHeight(); r++)
			for (int c = 0; c < bars.getWidth(); c++)
				if (bars.get(c, r)) {
					int row = top + r, col = left + c;
					int x = row, y = height - 1 - col;
					data[y * width + x] = 0;
				}
		return data;
	}

	@Test
	public void aFrameWithABarCodeIsReadAndOneWithoutFindsNothing() throws Exception {
		final CaptureActivity scan = (CaptureActivity) Screens.start(new Intent(IntentActions.SCAN));
		scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.capture_preview)).getHolder());
		final Camera camera = ReflectionHelpers.getField(scan.getCameraManager(), "camera");
		Point size = scan.getCameraManager().getCameraResolution();

		shadowOf(camera).invokePreviewCallback(frame(size.x, size.y, null));
		Thread.sleep(500);
		Screens.waitFor(() -> true);
		assertFalse(scan.isFinishing());

		final byte[] withCode = frame(size.x, size.y, "6901234567892");
		Screens.waitFor(() -> {
			// the next frame goes to the decoder once it has asked for one
			shadowOf(camera).invokePreviewCallback(withCode);
			Thread.sleep(50);
			return scan.isFinishing();
		});
		assertEquals("6901234567892", shadowOf(scan).getResultIntent().getStringExtra("SCAN_RESULT"));
	}
}
