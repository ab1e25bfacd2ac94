package com.obbedor.app.core.common;

import android.content.Context;

/**
 * Android helpers.
 */
public class AndroidUtil {

	/**
	 * Shows msg in a toast; duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
	 */
	public static void showToast(Context context, String msg, int duration) {
		ToastUtil.showToast(context, msg, duration);
	}
}
