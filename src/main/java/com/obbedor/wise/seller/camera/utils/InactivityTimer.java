package com.obbedor.wise.seller.camera.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Closes the scan screen after five minutes without a scan, so the camera is not left running. */
public class InactivityTimer {

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finisher;

	public InactivityTimer(final Activity activity) {
		this.activity = activity;
		this.finisher = new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		};
		onActivity();
	}

	/** A scan or a new start: the five minutes begin again. */
	public synchronized void onActivity() {
		handler.removeCallbacks(finisher);
		handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
	}

	public synchronized void onPause() {
		handler.removeCallbacks(finisher);
	}

	public synchronized void onResume() {
		onActivity();
	}

	public void shutdown() {
		handler.removeCallbacks(finisher);
	}
}
