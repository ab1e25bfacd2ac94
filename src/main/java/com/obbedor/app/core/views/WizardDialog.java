package com.obbedor.app.core.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import com.obbedor.wise.seller.R;

/**
 * The new-feature wizard of a report: a picture (newwizardzoom) and "完成" (complete_btn), whose
 * listeners the screen sets.
 */
public class WizardDialog extends Dialog {

	private WizardDialog(Activity activity) {
		super(activity, R.style.dialog);
	}

	/**
	 * @param x,y the wizard's offset from the top left, in dp
	 */
	public static WizardDialog create(Activity activity, int x, int y) {
		WizardDialog dialog = new WizardDialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.wizard_dialog);
		dialog.setCanceledOnTouchOutside(false);
		GuideDialog.place(dialog.getWindow(), activity, x, y);
		return dialog;
	}
}
