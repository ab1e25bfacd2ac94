package com.obbedor.app.core.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.obbedor.wise.seller.R;

/**
 * The first-use guide laid over a screen. The screen closes it through all_ll, which covers it.
 */
public class GuideDialog extends Dialog {

	private GuideDialog(Activity activity) {
		super(activity, R.style.dialog);
	}

	/**
	 * @param x,y the guide's offset from the top left, in dp
	 */
	public static GuideDialog create(Activity activity, int x, int y) {
		GuideDialog dialog = new GuideDialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.guide_dialog);
		dialog.setCanceledOnTouchOutside(true);
		place(dialog.getWindow(), activity, x, y);
		return dialog;
	}

	static void place(Window window, Activity activity, int x, int y) {
		float density = activity.getResources().getDisplayMetrics().density;
		window.setGravity(Gravity.TOP | Gravity.LEFT);
		WindowManager.LayoutParams params = window.getAttributes();
		params.x = (int) (x * density);
		params.y = (int) (y * density);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
	}
}
