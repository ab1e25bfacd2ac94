package com.obbedor.app.core.views;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import com.obbedor.wise.seller.R;

import java.util.Calendar;

/**
 * The date choice of a report, rising from the bottom: a day (reportType 0), a month (1) or a year
 * (2). The picked date goes straight into the calendar it was given; "确定" (date_popup_ok) and
 * "取消" (date_popup_cancel) are handed to the screen's listener.
 */
public class DatePopupWindow extends PopupWindow {

	public DatePopupWindow(Activity activity, View.OnClickListener listener, int reportType, final Calendar calendar) {
		super(LayoutInflater.from(activity).inflate(R.layout.date_popup_window, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		setBackgroundDrawable(new ColorDrawable(0));
		View view = getContentView();
		DatePicker picker = (DatePicker) view.findViewById(R.id.date_popup_picker);
		picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						calendar.set(year, monthOfYear, dayOfMonth);
					}
				});
		if (reportType >= 1)
			hideField(picker, "day");
		if (reportType >= 2)
			hideField(picker, "month");
		view.findViewById(R.id.date_popup_ok).setOnClickListener(listener);
		view.findViewById(R.id.date_popup_cancel).setOnClickListener(listener);
	}

	/**
	 * Hides the picker's day or month wheel (spinner mode).
	 */
	private static void hideField(DatePicker picker, String name) {
		int id = Resources.getSystem().getIdentifier(name, "id", "android");
		View field = id == 0 ? null : picker.findViewById(id);
		if (field != null)
			field.setVisibility(View.GONE);
	}
}
