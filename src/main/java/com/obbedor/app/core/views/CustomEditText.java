/*
 * A labelled form field that switches between an editable EditText and a read-only text view
 * showing the same value, money-formatted when isMoney is set. The constructor reads its setup
 * from layout attributes. On each change EditTextWatcher keeps the read-only copy, the length
 * limit, the clear button and the blank-error icon in step, and setText writes both views
 * directly. The clear button appears when a non-empty field is touched or typed into with focus,
 * and is hidden by setBtnClear or after clearing.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.input.IntegerKeyListener;
import com.obbedor.wise.seller.R;

public class CustomEditText extends RelativeLayout {
	Context context = null;
	private AttributeSet attrs = null;
	TextView labelView = null;
	EditText editView = null;
	ImageView errorImage = null;
	ImageView mustInputImage = null;
	ImageButton clearButton;
	TextView valueView = null;
	private boolean isMoney = false;
	/**
	 * Builds the view without inflating the layout, so the child view fields stay null and attrs
	 * stays null.
	 */
	public CustomEditText(Context context) {
		super(context);
		this.context = context;
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.attrs = attrs;
		LayoutInflater.from(context).inflate(R.layout.custom_edittext, this,
				true);
		labelView = (TextView) findViewById(R.id.txtLabel);
		editView = (EditText) findViewById(R.id.txtValue);
		mustInputImage = (ImageView) findViewById(R.id.mustInput);
		errorImage = (ImageView) findViewById(R.id.error_input);
		valueView = (TextView) findViewById(R.id.runtxtValue);
		context.obtainStyledAttributes(attrs, R.styleable.Form).recycle();

		clearButton = (ImageButton) findViewById(R.id.btnClear);
		//点击清空所有文本
		clearButton.setOnClickListener(new ClearClickListener(this));
		
		// isMoney is read before setText below, so the initial read-only text is formatted the
		// right way.
		isMoney = AttrReader.getBoolean(attrs, "isMoney", false);
		
		LinearLayout line = (LinearLayout) findViewById(R.id.line);
		boolean showLine = AttrReader.getBoolean(attrs, "showline", true);
		if (showLine) {
			line.setVisibility(VISIBLE);
		} else {
			line.setVisibility(GONE);
		}
		
		// The password input type set here can be replaced by the inputtype attribute read after
		// it.
		boolean isPwd = AttrReader.getBoolean(attrs, "isPassword", false);
		if(isPwd)
		{
			editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		setLabel(AttrReader.getString(attrs, "label"));

		String inputType = AttrReader.getString(attrs, "inputtype");
		// inputtype values: 1 numbers, 2 phone, 3 email, 4 the phone class with the signed flag, 5
		// signed decimal numbers. Other values keep the layout's type.
		if ("1".equals(inputType)) {
			// 数字
			editView.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if ("2".equals(inputType)) {
			// 电话
			editView.setInputType(InputType.TYPE_CLASS_PHONE);
		} else if ("3".equals(inputType)) {
			// Email
			editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else if ("4".equals(inputType)) {
			editView.setInputType(InputType.TYPE_CLASS_PHONE
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
		} else if("5".equals(inputType)) {
			editView.setInputType(InputType.TYPE_CLASS_NUMBER |
					InputType.TYPE_NUMBER_FLAG_SIGNED |
					InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}

		String hint = AttrReader.getString(attrs, "hint");
		if (StringUtils.isNotEmpty(hint)) {
			editView.setHint(hint);
		}

		// 数字加小数点键盘
		boolean isNumericKeypad = AttrReader.getBoolean(attrs, "isNumericKeypad", false);
		// A key listener also sets the input type, so it overrides inputtype above. If both flags
		// are set, the integer listener wins because it is set last.
		if (isNumericKeypad) {
			DigitsKeyListener dkListener = new DigitsKeyListener(false, true);
			editView.setKeyListener(dkListener);
		}
		
		// 整数键盘
		boolean isIntegerKeypad = AttrReader.getBoolean(attrs, "isIntegerKeypad", false);
		if (isIntegerKeypad) {
			IntegerKeyListener dkListener = new IntegerKeyListener();
			editView.setKeyListener(dkListener);
		}
		int maxLength = AttrReader.getInt(attrs, "maxLength", 200);
		editView.setOnTouchListener(new EditTouchListener(this));
		// allowBlank defaults to true. When it is false, the watcher shows the error icon for
		// empty or whitespace-only text.
		Boolean allowBlank = AttrReader.getBoolean(attrs, "allowBlank", true);
		editView.addTextChangedListener(new EditTextWatcher(this, maxLength,
				                        context, allowBlank));
		boolean isEnabled = AttrReader.getBoolean(attrs, "enabled", true);
		// The enabled state is applied before setText, so setBtnClear sees the final state.
		setEnabled(isEnabled);
		setText(AttrReader.getString(attrs, "text"));
		// valuecolor 2 recolours the read-only value; any other value keeps the layout colour.
		int valuecolor = AttrReader.getInt(attrs, "valuecolor", 1);
	    if(valuecolor==2)
	    {
	    	valueView.setTextColor(getResources().getColor(R.color.text_color_six));
	    }
	    
		// isEdit false starts the field in read-only mode.
		boolean isEdit = AttrReader.getBoolean(attrs, "isEdit", true);
		if(!isEdit)
		{
			setState(false);
		}
	}

	/**
	 * This method only hides the button, for empty text or a disabled field. Showing it is left to
	 * the touch listener and the watcher.
	 */
	final void setBtnClear(String text){
		
		if(!StringUtils.isNotEmpty(text) || !editView.isEnabled())
		{
			clearButton.setVisibility(View.GONE);
		}
	}
	
	public void addTextWatcher(TextWatcher watcher){
		editView.addTextChangedListener(watcher);
	}
	
	public boolean lengthWithin(String str, int length) {
		if (str.length() <= length)
			return true;
		else
			return false;
	}

	@Override
	public void clearFocus() {
		LogUtil.log("clearFocus", "clearFocus");
		editView.clearFocus();
	}

	public String getHint() {
		return String.valueOf(editView.getHint());
	}

	public String getLabel() {
		return String.valueOf(labelView.getText());
	}

	/**
	 * Returns the live Editable, so changing it changes the field and runs the watchers.
	 */
	public Editable getText() {
		return editView.getText();
	}
	
	public String getTextStr() {
		return editView.getText().toString();
	}

	public EditText getTextValueView() {
		return editView;
	}

	@Override
	public boolean isFocused() {
		return editView.isFocused();
	}

	/**
	 * INVISIBLE keeps the icon's space, so the row does not shift when the error clears.
	 */
	public void setErrorImgVisiable(boolean isVisiable) {
		if (isVisiable) {
			errorImage.setVisibility(VISIBLE);
		} else {
			errorImage.setVisibility(View.INVISIBLE);
		}
	}

	public void setFocusChangeListener(OnFocusChangeListener li) {
		editView.setOnFocusChangeListener(li);
	}

	public void setHint(String str) {
		editView.setHint(str);
	}

	public void setLabel(String label) {
		int valuecolor=1;
		try
		{
			// Any exception while reading labelcolor is swallowed and the default of 1 is kept.
			valuecolor = AttrReader.getInt(attrs,"labelcolor",1);
		}catch (Exception e){}
		
		if(valuecolor==2) {
			labelView.setTextColor(getResources().getColor(R.color.white));
		}
		
		if (StringUtils.isNotEmpty(label)) {
			labelView.setText(label);
		} else {
			findViewById(R.id.llLabel).setVisibility(View.GONE);
		}
	}

	public void setLabelColor(int color)
	{
		labelView.setTextColor(color);
	}
	
	@Override
	public void setOnClickListener(OnClickListener li) {
		editView.setOnClickListener(li);
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener li) {
		editView.setOnFocusChangeListener(li);
	}

	public void setRunTextColor(int mycolor)
	{
		valueView.setTextColor(mycolor);
	}
	
	/**
	 * Edit mode shows the EditText with the form label colour. Read-only mode shows the value text
	 * with the detail label colour.
	 */
	public void setState(boolean isEdit) {
		if (isEdit) {
			labelView.setTextColor(getResources()
					.getColor(R.color.form_label));
			editView.setVisibility(View.VISIBLE);
			valueView.setVisibility(View.GONE);
		} else {
			labelView.setTextColor(getResources()
					.getColor(R.color.detail_label));
			editView.setVisibility(View.GONE);
			valueView.setVisibility(View.VISIBLE);
		}
	}
	
	public void setText(String text) {
		if (text == null || "null".equals(text.toString())) {
			text = "";
		}
		// Setting the EditText also runs the watchers. The read-only copy and the clear button are
		// then set here as well, so both match the new text whatever the watcher did.
		editView.setText(text);
		if (isMoney)
			valueView.setText(StringUtils.formatMoney(text));
		else
			valueView.setText(StringUtils.toDisplayText(text));
		
		setBtnClear(text);
	}

	static class ClearClickListener implements OnClickListener {
		CustomEditText view;

		ClearClickListener(CustomEditText view) {
			this.view = view;
		}

		@Override
		public void onClick(View v) {
			view.setText("");
			view.clearButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Touching the field shows the clear button when there is text to clear.
	 */
	static class EditTouchListener implements OnTouchListener {
		CustomEditText view;

		EditTouchListener(CustomEditText view) {
			this.view = view;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && view.editView.isEnabled()
					&& StringUtils.isNotEmpty(view.getTextStr()))
				view.clearButton.setVisibility(View.VISIBLE);
			return false;
		}
	}

	/**
	 * Cuts typed text to maxLength, mirrors it in the read-only view, keeps the clear button in
	 * step and, when blank is not allowed, marks an empty field with the error icon.
	 */
	static class EditTextWatcher implements TextWatcher {
		CustomEditText view;
		int maxLength;
		Context context;
		boolean allowBlank;

		EditTextWatcher(CustomEditText view, int maxLength, Context context, boolean allowBlank) {
			this.view = view;
			this.maxLength = maxLength;
			this.context = context;
			this.allowBlank = allowBlank;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			// The limit is enforced only while the field has focus, so text set by code into an
			// unfocused field is not cut. The delete runs this method again with the cut text, and
			// that second run updates the read-only copy, so returning here skips nothing. For
			// example, a limit of 10 with 12 typed characters keeps the first 10.
			if (view.editView.hasFocus() && !view.lengthWithin(text, maxLength)) {
				ToastUtil.showToast(context, "最多只能输入" + maxLength + "个字符", Toast.LENGTH_SHORT);
				s.delete(maxLength, s.length());
				return;
			}
			view.valueView.setText(view.isMoney ? StringUtils.formatMoney(text) : StringUtils.toDisplayText(text));
			// The button is shown only when there is text, the field is enabled and it has focus.
			// In every other case setBtnClear may hide it but never shows it.
			if (StringUtils.isNotEmpty(text) && view.editView.isEnabled() && view.editView.hasFocus())
				view.clearButton.setVisibility(View.VISIBLE);
			else
				view.setBtnClear(text);
			// Whitespace-only text counts as blank, so "  " shows the error icon.
			if (!allowBlank)
				view.setErrorImgVisiable(StringUtils.isEmpty(text.trim()));
		}
	}
}
