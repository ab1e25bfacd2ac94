package com.obbedor.wise.seller.camera.manager;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The back camera of the scan screens: opens it on the preview surface, runs the preview, hands
 * single preview frames to the decoder and switches the torch.
 */
@SuppressWarnings("deprecation")
public class CameraManager {

	private final Context context;
	private Camera camera;
	private Point cameraResolution;
	private boolean previewing;

	public CameraManager(Context context) {
		this.context = context;
	}

	public synchronized boolean isOpen() {
		return camera != null;
	}

	/** Opens the camera and shows its preview on the holder's surface. */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		Camera theCamera = camera;
		if (theCamera == null) {
			theCamera = Camera.open();
			if (theCamera == null)
				throw new IOException("Camera.open() failed");
			camera = theCamera;
		}
		theCamera.setPreviewDisplay(holder);
		Camera.Size size = theCamera.getParameters().getPreviewSize();
		cameraResolution = new Point(size.width, size.height);
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/** The camera's preview size (landscape: x is the long side). */
	public Point getCameraResolution() {
		return cameraResolution;
	}

	/**
	 * Hands the next preview frame to the handler as message what, with the frame's width and height
	 * as arg1/arg2 and its bytes (NV21) as obj.
	 */
	public synchronized void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					Point resolution = cameraResolution;
					if (handler != null && resolution != null)
						handler.obtainMessage(what, resolution.x, resolution.y, data).sendToTarget();
				}
			});
		}
	}

	/** Switches the torch on or off. */
	public synchronized void setTorch(boolean on) {
		if (camera == null)
			return;
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
	}

	public void openLight() {
		setTorch(true);
	}

	public void closeLight() {
		setTorch(false);
	}
}
