package com.obbedor.wise.seller.camera.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.Result;
import com.obbedor.wise.seller.camera.activity.CaptureActivity;
import com.obbedor.wise.seller.camera.manager.CameraManager;

/**
 * Runs the scan: starts the preview, sends each preview frame to a decode thread, hands a read code
 * to the screen (packResult, then back to the caller) and asks for the next frame when a frame held none.
 */
public class CaptureHandler extends Handler {

	static final int DECODE = 1;
	static final int DECODE_SUCCEEDED = 2;
	static final int DECODE_FAILED = 3;
	static final int QUIT = 4;

	private final CaptureActivity activity;
	private final CameraManager cameraManager;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private boolean running;

	/** decodeMode: the largest side of the frame region handed to the reader (in pixels). */
	public CaptureHandler(CaptureActivity activity, CameraManager cameraManager, int decodeMode) {
		super(Looper.getMainLooper());
		this.activity = activity;
		this.cameraManager = cameraManager;
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new DecodeHandler(decodeThread.getLooper(), this);
		running = true;
		cameraManager.startPreview();
		cameraManager.requestPreviewFrame(decodeHandler, DECODE);
	}

	Rect cropRect() {
		return activity.getCropRect();
	}

	@Override
	public void handleMessage(Message message) {
		if (!running)
			return;
		if (message.what == DECODE_SUCCEEDED) {
			running = false;
			Result result = (Result) message.obj;
			Bundle bundle = new Bundle();
			activity.packResult(result, bundle);
			// a screen that answers by itself (packResult finishing it, or looking the code up while it
			// goes on scanning) is left as it is; else the caller gets the code as SCAN_RESULT
			if (!activity.isFinishing() && activity.lookUp(result.getText())) {
				activity.setResult(Activity.RESULT_OK, new Intent().putExtras(bundle).putExtra("SCAN_RESULT", result.getText()));
				activity.finish();
			}
		} else if (message.what == DECODE_FAILED) {
			cameraManager.requestPreviewFrame(decodeHandler, DECODE);
		}
	}

	/** Stops the preview and the decode thread; no result comes after this. */
	public void quitSynchronously() {
		running = false;
		cameraManager.stopPreview();
		decodeHandler.obtainMessage(QUIT).sendToTarget();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}
}
