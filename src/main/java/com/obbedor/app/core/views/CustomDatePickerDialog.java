package com.obbedor.app.core.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.obbedor.wise.seller.R;

/**
 * Date dialog of the form rows: a date picker, and a time picker once setTime was called. "确定"
 * hands the listener the date as "yyyy-MM-dd", or "yyyy-MM-dd HH:mm:ss" with the time.
 */
public class CustomDatePickerDialog extends Dialog {

	public interface OnBackListener {
		void onBackListener(String day);
	}

	private DatePicker datePicker;
	private TimePicker timePicker;
	private boolean showTime = false;
	private int second = 0;
	private OnBackListener listener;

	/**
	 * @param month 0-based, as Calendar.MONTH
	 */
	public CustomDatePickerDialog(Context context, int year, int month, int day) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_date_picker_dialog);
		datePicker = (DatePicker) findViewById(R.id.date_picker);
		datePicker.init(year, month, day, null);
		timePicker = (TimePicker) findViewById(R.id.time_picker);
		timePicker.setIs24HourView(true);
		timePicker.setVisibility(View.GONE);
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null)
					listener.onBackListener(getDateText());
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Shows the time picker set to this time; the seconds are kept as given.
	 */
	public void setTime(int hour, int minute, int second) {
		showTime = true;
		this.second = second;
		timePicker.setHour(hour);
		timePicker.setMinute(minute);
		timePicker.setVisibility(View.VISIBLE);
	}

	public void setOnBackListener(OnBackListener listener) {
		this.listener = listener;
	}

	public void setOnDateSelectedListener(OnBackListener listener) {
		this.listener = listener;
	}

	String getDateText() {
		String text = datePicker.getYear() + "-" + twoDigits(datePicker.getMonth() + 1) + "-"
				+ twoDigits(datePicker.getDayOfMonth());
		if (showTime)
			text += " " + twoDigits(timePicker.getHour()) + ":" + twoDigits(timePicker.getMinute()) + ":" + twoDigits(second);
		return text;
	}

	private static String twoDigits(int n) {
		return n < 10 ? "0" + n : "" + n;
	}
}
