/*
 * Shows a date as text and, when tapped, opens a date dialog seeded from that text or from today;
 * the chosen day is written back as zero-padded year-month-day. After the dialog shows,
 * showDatePicker finds its DatePicker and applies a minimum date. That minimum comes first from
 * the next balance date, when the setMinDate attribute is on, and then from setMinOrMaxDate.
 * Finally it enables picker fields by the flag from setFlag. Label, hint, text, line, enabled
 * state and mandatory marker come from layout attributes read in the constructor.
 */
package com.obbedor.app.core.views;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.localdb.CommonLDBusiness;

import java.util.Calendar;
import java.util.Locale;

@SuppressLint("NewApi")
public class FromDataPicker extends RelativeLayout {
	TextView labelView = null;

	TextView valueView;
	TextView mustInputView = null;

	private DatePickerDialog datePickerDialog = null;

	private Boolean minDateEnabled = false;
	private long minDate = -1;

	public FromDataPicker(Context context) {
		this(context, null);
	}

	public FromDataPicker(Context context, AttributeSet attributes) {
		super(context, attributes);
		android.view.LayoutInflater.from(context).inflate(R.layout.form_date_picker, this, true);
		labelView = (TextView) findViewById(R.id.txtLabel);
		mustInputView = (TextView) findViewById(R.id.mustInput);
		if(valueView == null)
		{
			valueView = (TextView) findViewById(R.id.txtValue);
		}
		valueView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		LinearLayout firstLine = (LinearLayout) findViewById(R.id.line);
		Boolean showline = AttrReader.getBoolean(attributes, "showline",
				true);
		if (showline) {
			firstLine.setVisibility(View.VISIBLE);
		} else {
			firstLine.setVisibility(View.GONE);
		}
		context.obtainStyledAttributes(attributes,
				com.obbedor.wise.seller.R.styleable.Form).recycle();

		// Defaults to true when the attribute is absent.
		Boolean enabled = AttrReader.getBoolean(attributes, "enabled", true);
		valueView.setEnabled(enabled);
		
		// Off unless the layout sets it; only then does the next balance date limit the dialog.
		minDateEnabled = AttrReader.getBoolean(attributes, "setMinDate", false);
		
		Boolean mustinput = AttrReader.getBoolean(attributes, "mustinput", false);
		if (mustinput) {
			mustInputView.setVisibility(View.VISIBLE);
		} else {
			mustInputView.setVisibility(View.INVISIBLE);
		}

		String label = AttrReader.getString(attributes, "label");
		if (StringUtils.isNotEmpty(label)) {
			labelView.setText(label);
			// Hint built from the label; a hint attribute read below replaces it.
			valueView.setHint("请输入" + label);
		} else {
			// Without a label the whole label container is removed from layout.
			findViewById(R.id.llLabel).setVisibility(View.GONE);
		}

		String text = AttrReader.getString(attributes, "text");
		if (StringUtils.isNotEmpty(text)) {
			// Goes through setText so a literal "null" becomes empty.
			setText(text);
		}

		String hint = AttrReader.getString(attributes, "hint");
		if (StringUtils.isNotEmpty(hint)) {
			valueView.setHint(hint);
		}

	}
	
	/**
	 * Depth-first search in child order; returns the first DatePicker found, or null for a null
	 * group or when none exists.
	 */
	private DatePicker findDatePicker(ViewGroup group) { 
        if (group != null) { 
            for (int i = 0, j = group.getChildCount(); i < j; i++) { 
                View child = group.getChildAt(i); 
                if (child instanceof DatePicker) { 
                    return (DatePicker)child; 
                } else if (child instanceof ViewGroup) { 
                    DatePicker result = findDatePicker((ViewGroup)child); 
                    if (result != null) 
                        return result; 
                } 
            } 
        } 
        return null; 
    }
	
	/**
	 * Treats the first child of the picker's first child as a group whose first three children are
	 * the fields, enabling each by position; the caller picks positions to match the device date
	 * order.
	 */
	private void setFieldsEnabled(DatePicker datePicker, boolean isEnable0, boolean isEnable1, boolean isEnable2)
	{
		final ViewGroup pickerRoot = (ViewGroup) datePicker.getChildAt(0);  
		final ViewGroup fieldGroup = (ViewGroup) pickerRoot.getChildAt(0);  
        final View n1 = fieldGroup.getChildAt(0);  
        final View n2 = fieldGroup.getChildAt(1);  
        final View n3 = fieldGroup.getChildAt(2);  
        n1.setEnabled(isEnable0);
        n2.setEnabled(isEnable1);
        n3.setEnabled(isEnable2);
	}
	
	public void showDatePicker() {
		String dateString = valueView.getText().toString();

		Calendar c = Calendar.getInstance();
		// The dialog takes zero-based months, hence the minus one below; text with only a year
		// part opens month 0, day 1 of that year, and a non-numeric part makes parseInt throw.
		if (dateString == null || "".equals(dateString.toString())) {
			datePickerDialog = new DatePickerDialog(this.getContext(),
					this.dateSetListener, c.get(Calendar.YEAR), c
							.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		} else {
			String[] date = dateString.toString().split("-");
			datePickerDialog = new DatePickerDialog(this.getContext(),
					this.dateSetListener, Integer.parseInt(date[0]),
					(date.length >= 2) ? Integer.parseInt(date[1]) - 1 : 0,
					(date.length >= 3) ? Integer.parseInt(date[2]) : 1);
		}
		datePickerDialog.show();
		// Keeps the soft keyboard hidden while the dialog is open.
		datePickerDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Any exception in this block is ignored, so the dialog stays open without a minimum date.
		try {
			DatePicker datePicker = findDatePicker((ViewGroup)datePickerDialog.getWindow().getDecorView());
			
			// DatePicker.setMinDate needs API level 11.
			if (ToastUtil.getSdkVersion() >= 11) {
				Long minBookedDate = new CommonLDBusiness().getNextBalanceDateMillis();
				// Zero from getNextBalanceDateMillis is treated as no limit.
				if (minDateEnabled && 0 != minBookedDate) {
					datePicker.setMinDate(minBookedDate);
				}
				// Applied after the balance date, so an explicit minimum replaces it.
				if (minDate != -1) {
					datePicker.setMinDate(minDate);
				}
			}
		} catch (Exception e) {
		}
		
		setChildDisplay(flag);
	}
	
	String flag;
	public void setFlag(String flag)
	{
		this.flag = flag;
	}
	
	public void setMinOrMaxDate(String date) {
		if (StringUtils.isNotEmpty(date)) {
			// Stored as epoch milliseconds; an empty or null argument keeps the previous minimum.
			minDate = DateUtil.addDays(DateUtil.parseDate(date), 0).getTime();
		}
		
	}
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker datePicker, int year,
				int month, int dayOfMonth) {
			// month arrives zero-based; month and day are both padded to two digits, so month 2
			// and day 7 give "-03-07".
			String endMon = (month + 1) >= 10 ? (month + 1) + "" : "0"
					+ (month + 1);
			String endDate = dayOfMonth >= 10 ? dayOfMonth + "" : "0"
					+ dayOfMonth;
			valueView.setText(year + "-" + endMon + "-" + endDate);
			
			
		}
	};
	
	public String getText()
	{
		return valueView.getText().toString();
	}
	
	public void setChildDisplay(String flag)
	{
		DatePicker datePicker = findDatePicker((ViewGroup)datePickerDialog.getWindow().getDecorView());
		// Lower-cased so format comparisons ignore case.
		String dataStr = ToastUtil.getDateFormat(BaseActivity.baseContext).toLowerCase(Locale.US);
		if(datePicker != null)
		{
			// With the year last in the device format only the third field is enabled, otherwise
			// only the first.
			if("year".equals(flag)) // 只显示年的
			{
				if("mm-dd-yyyy".equals(dataStr) || "dd-mm-yyyy".equals(dataStr)) {
					setFieldsEnabled(datePicker, false, false, true);
				}
				else {
					setFieldsEnabled(datePicker, true, false, false);
				}
			}
			else if("month".equals(flag)) // 只显示年和月的
			{
				// Enables two positions and disables the third: 0 and 2 for month-first, 1 and 2
				// for day-first, 0 and 1 otherwise.
				if("mm-dd-yyyy".equals(dataStr)) // "mm-dd-yyyy"
				{
					setFieldsEnabled(datePicker, true, false, true);					
				}
				else if("dd-mm-yyyy".equals(dataStr)) // "dd-mm-yyyy"
				{
					setFieldsEnabled(datePicker, false, true, true);	
				}
				else
				{
					setFieldsEnabled(datePicker, true, true, false);	
				}
			}
			else
			{
				// Any other flag, including null, enables all three fields.
				setFieldsEnabled(datePicker, true, true, true);
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// super.setEnabled is not called, so only the value view changes; disabling clears the
		// hint and hides the marker, and enabling again brings back neither.
		valueView.setEnabled(enabled);
		if (!enabled) {
			valueView.setHint("");
			mustInputView.setVisibility(View.GONE);
		}
	}

	public void setText(String text) {
		if (text == null || "null".equals(text.toString())) {
			text = "";
		}
		valueView.setText(text);
	}

}
