package com.obbedor.wise.seller.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet of buttons that rises from the bottom of the screen ("从相册选取", "拍照", "删除", "取消"
 * ...). Each button is added with its text, background, listener and text colour; a tapped button
 * closes the sheet and then runs its listener.
 */
public class OperationSheet {

	public interface OnSheetItemClickListener {
		void onItemClick();
	}

	private final Activity activity;
	private final Dialog dialog;
	private final List<Object[]> items = new ArrayList<Object[]>();
	private View contentView = null;

	public OperationSheet(Activity activity) {
		this.activity = activity;
		dialog = new Dialog(activity, R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * @param backgroundRes the button's background
	 * @param textColorRes the colour of its text
	 */
	public void addItem(String text, int backgroundRes, OnSheetItemClickListener listener, int textColorRes) {
		items.add(new Object[]{text, backgroundRes, listener, textColorRes});
	}

	public void addButton(String text, int backgroundRes, OnSheetItemClickListener listener, int textColorRes) {
		addItem(text, backgroundRes, listener, textColorRes);
	}

	/**
	 * Lays the buttons out as the sheet's content and returns it.
	 */
	public View create() {
		contentView = LayoutInflater.from(activity).inflate(R.layout.operation_sheet, null);
		LinearLayout container = (LinearLayout) contentView.findViewById(R.id.sheet_items);
		for (Object[] item : items) {
			final OnSheetItemClickListener listener = (OnSheetItemClickListener) item[2];
			Button button = (Button) LayoutInflater.from(activity).inflate(R.layout.operation_sheet_item, container, false);
			button.setText((String) item[0]);
			button.setBackgroundResource((Integer) item[1]);
			button.setTextColor(activity.getResources().getColor((Integer) item[3]));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (listener != null)
						listener.onItemClick();
				}
			});
			container.addView(button);
		}
		dialog.setContentView(contentView);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
		return contentView;
	}

	public View createView() {
		return create();
	}

	public View build() {
		return create();
	}

	public void show() {
		if (contentView == null)
			create();
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
