package com.obbedor.app.core.common;

import android.util.Log;

/**
 * Writes to the Android log. Every method takes a tag and a message; a message that is not text is
 * written with String.valueOf, so null is written as "null".
 */
public class LogUtil {
	private static final String DEFAULT_TAG = "App";

	/** True for a release build (the application is not debuggable); false before any screen started. */
	public static boolean isReal() {
		android.content.Context context = com.obbedor.app.core.activity.BaseActivity.baseContext;
		return context != null
				&& (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0;
	}

	public static void debug(String tag, Object msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, Object msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void logDebug(String tag, Object msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void debugList(String tag, Object msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void i(String tag, Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void logInfo(String tag, Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void logInfo(Object msg) {
		Log.i(DEFAULT_TAG, String.valueOf(msg));
	}

	public static void log(String tag, Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void log(Object msg) {
		Log.i(DEFAULT_TAG, String.valueOf(msg));
	}

	public static void logTagged(String tag, Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void record(String tag, Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void put(String tag, Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void print(String tag, Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void error(String tag, Object msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, Object msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void logError(String tag, Object msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
