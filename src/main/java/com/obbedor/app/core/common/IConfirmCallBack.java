package com.obbedor.app.core.common;

import android.content.DialogInterface;

/**
 * A confirm-button listener that only needs to know the user agreed: a click on the button calls
 * onCall.
 */
public interface IConfirmCallBack extends DialogInterface.OnClickListener {

	void onCall();

	@Override
	default void onClick(DialogInterface dialog, int which) {
		onCall();
	}
}
