package com.obbedor.app.core.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Helpers the older screens call; each hands on to the class that holds the behaviour.
 */
public class CommonUtil {

	public static void showToast(Context context, String msg, int duration) {
		ToastUtil.showToast(context, msg, duration);
	}

	/** The login mode's role: see PermissionUtil.getRole. */
	public static int getRole() {
		return PermissionUtil.getRole();
	}

	/** The menu id that guards report type code (401 ... 408): see ToastUtil.getPermissionCode. */
	public static String getMenuPermission(int code) {
		return ToastUtil.getPermissionCode(code);
	}

	public static Dialog createConfirmDialog(Activity activity, String msg, String title, String okName, String cancelName,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, boolean closeAfterClick) {
		return ToastUtil.createDialog(activity, msg, title, okName, cancelName, okListener, cancelListener, closeAfterClick);
	}
}
