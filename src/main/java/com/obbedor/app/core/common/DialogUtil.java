package com.obbedor.app.core.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Dialogs whose buttons take View.OnClickListener handlers.
 */
public class DialogUtil {

	/**
	 * A dialog with message msg, an optional title, an ok button (named okName, "确定" when null) and,
	 * when cancelName is not null, a cancel button. A button click calls its listener with the
	 * button's view and closes the dialog. closeAfterClick also lets the back key and a touch
	 * outside close it; when false the user must press a button.
	 */
	public static Dialog createDialog(Activity activity, String msg, String title, String okName, String cancelName,
			final View.OnClickListener okListener, final View.OnClickListener cancelListener, boolean closeAfterClick) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (StringUtils.isNotEmpty(title))
			builder.setTitle(title);
		if (StringUtils.isNotEmpty(msg))
			builder.setMessage(ToastUtil.toDialogText(msg));
		builder.setPositiveButton(StringUtils.isEmpty(okName) ? "确定" : okName, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (okListener != null)
					okListener.onClick(((AlertDialog) dialog).getButton(which));
			}
		});
		if (cancelName != null) {
			builder.setNegativeButton(cancelName, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (cancelListener != null)
						cancelListener.onClick(((AlertDialog) dialog).getButton(which));
				}
			});
		}
		AlertDialog dialog = builder.create();
		dialog.setCancelable(closeAfterClick);
		dialog.setCanceledOnTouchOutside(closeAfterClick);
		return dialog;
	}
}
