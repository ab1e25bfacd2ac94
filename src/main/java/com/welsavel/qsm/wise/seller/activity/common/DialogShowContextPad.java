/*
 * Builds a full-width dialog anchored to the bottom from a layout. It adds one inflated row per
 * item, each wired to the listener at the same index, and routes both the cancel button and the
 * back key to one optional cancel listener. Both paths go through cancelled. The button then
 * closes the dialog with normalDismiss, a plain dismiss that does not raise the cancel event
 * again, while the back key closes it through Dialog's own cancel.
 */
package com.welsavel.qsm.wise.seller.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

import java.util.List;

/**
 * A bottom sheet of choices under a title: each item runs its listener (the dialog stays until the
 * caller dismisses it); the cancel button, or backing out, runs the cancel listener and closes it.
 */
public class DialogShowContextPad extends Dialog {
	private View.OnClickListener cancelClickListener;

	/**
	 * listeners must hold at least items.size() entries, since entry i is read for item i; a null
	 * entry leaves that row without a click action.
	 */
	public DialogShowContextPad(Activity activity, String title, List<String> items, View.OnClickListener[] listeners) {
		super(activity);
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_show_context_pad, null);
		setContentView(view);
		// Window gravity and layout are set after setContentView so the sheet sits at the bottom,
		// as wide as the screen and only as tall as its rows.
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((TextView) view.findViewById(R.id.tv_title)).setText(title);
		LinearLayout itemsView = (LinearLayout) view.findViewById(R.id.ll_items);
		for (int i = 0; i < items.size(); i++) {
			TextView item = (TextView) LayoutInflater.from(activity).inflate(R.layout.item_context_pad, itemsView, false);
			item.setText(items.get(i));
			item.setOnClickListener(listeners[i]);
			itemsView.addView(item);
		}
		view.findViewById(R.id.btn_cancel).setOnClickListener(new CancelClickListener(this));
		setOnCancelListener(new BackCancelListener(this));
	}

	public void setCancelClickListener(View.OnClickListener cancelClickListener) {
		this.cancelClickListener = cancelClickListener;
	}

	/** Closes the dialog without running the cancel listener (a choice was answered). */
	public void normalDismiss() {
		super.dismiss();
	}

	private void cancelled(View view) {
		if (cancelClickListener != null)
			cancelClickListener.onClick(view);
	}

	static class CancelClickListener implements View.OnClickListener {
		private final DialogShowContextPad dialog;

		CancelClickListener(DialogShowContextPad dialog) {
			this.dialog = dialog;
		}

		public void onClick(View v) {
			dialog.cancelled(v);
			dialog.normalDismiss();
		}
	}

	static class BackCancelListener implements DialogInterface.OnCancelListener {
		private final DialogShowContextPad dialog;

		BackCancelListener(DialogShowContextPad dialog) {
			this.dialog = dialog;
		}

		public void onCancel(DialogInterface d) {
			dialog.cancelled(null);
		}
	}
}
