// Stand-in for com.mob.tools (the sharing SDK's helpers): hands a message to a callback on the
// main thread.
package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler {

	/** Calls callback.handleMessage(msg) on the main thread after delayMillis. */
	public static boolean sendMessageDelayed(final Message msg, long delayMillis, final Handler.Callback callback) {
		return new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				callback.handleMessage(msg);
			}
		}, delayMillis);
	}
}
