/*
 * A labelled form field configured from layout attributes: label, hint, required marker, divider,
 * input kind, key filter, length limit, enabled state and initial text. The constructor applies
 * these in an order where later steps override earlier ones. Typed text is cut to the length limit
 * by FormTextWatcher, and touching an enabled field focuses it. Focus, click and focus-change
 * calls on this view are passed on to the inner EditText.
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

import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.input.IntegerKeyListener;
import com.obbedor.wise.seller.R;

public class CodeFormEditText extends RelativeLayout {
	private Context context = null;
	TextView labelView = null;
	EditText inputView = null;
	ImageView mustInputView = null;
	ImageButton clearButton;
	public CodeFormEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.form_edittext, this, true);
		labelView = (TextView)findViewById(R.id.txtLabel);
		inputView = (EditText)findViewById(R.id.txtValue);
		mustInputView = (ImageView)findViewById(R.id.mustInput);
		context.obtainStyledAttributes(attrs, R.styleable.Form).recycle();
		clearButton = (ImageButton)findViewById(R.id.btnClear);
		// The clear button is hidden here, and nothing in this class shows it again.
		clearButton.setVisibility(GONE);
		boolean mustinput = AttrReader.getBoolean(attrs, "mustinput", false);
		if(!mustinput){
			mustInputView.setVisibility(View.GONE);
		}
		else{
			mustInputView.setVisibility(View.VISIBLE);
		}
		LinearLayout line=(LinearLayout)findViewById(R.id.line);
		boolean showLine = AttrReader.getBoolean(attrs, "showline", true);
		if(showLine){
			line.setVisibility(VISIBLE);
		}else{
			line.setVisibility(GONE);
		}
		// setLabel also sets a hint built from the label, so a hint attribute read below replaces
		// it.
		setLabel(AttrReader.getString(attrs, "label"));
		
		String inputType = AttrReader.getString(attrs, "inputtype");
		// inputtype 1 means numbers, 2 phone and 3 email; any other value keeps the layout's input
		// type.
		if("1".equals(inputType))
		{
			//数字
			inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		else if("2".equals(inputType))
		{
			//电话
			inputView.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		else if("3".equals(inputType))
		{
			//Email
			inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		String hint = AttrReader.getString(attrs, "hint");
		if(StringUtils.isNotEmpty(hint)){
			inputView.setHint(hint);
		}
		
		//数字加小数点键盘
		boolean isNumericKeypad = AttrReader.getBoolean(attrs, "isNumericKeypad", false);
		// DigitsKeyListener(false, true) accepts digits and a decimal point but no sign. Setting a
		// key listener also sets the field's input type, so it overrides inputtype above. If both
		// keypad flags are set, the integer one wins because it is set last.
		if(isNumericKeypad){
			DigitsKeyListener dkListener = new DigitsKeyListener(false,true);
			inputView.setKeyListener(dkListener);
		}
		
		//整数键盘
		boolean isIntegerKeypad = AttrReader.getBoolean(attrs, "isIntegerKeypad", false);
		if(isIntegerKeypad){
			IntegerKeyListener dkListener = new IntegerKeyListener();
			inputView.setKeyListener(dkListener);
		}
		// The limit defaults to 200 characters when the attribute is absent.
		int maxLength = AttrReader.getInt(attrs, "maxLength", 200);
		inputView.setOnTouchListener(new TouchListener(this));
		inputView.addTextChangedListener(new FormTextWatcher(this, maxLength, context));
		// The enabled state is applied before the text, so setText sees a disabled field and can
		// show the empty hint.
		boolean isEnabled =AttrReader.getBoolean(attrs, "enabled", true);
		setEnabled(isEnabled);
		setText(AttrReader.getString(attrs, "text"));
	}
	
	/**
	 * True when the length is at most the limit, so 200 characters with a limit of 200 still
	 * passes.
	 */
	public boolean lengthWithin(String str, int length)
	{
		if(str.length() <= length)
			return true;
		else
			return false;
	}
	
	@Override
	public void clearFocus()
	{
		inputView.clearFocus();
	}
	
	public String getHint()
	{
		// String.valueOf turns a missing hint into the text "null".
		return String.valueOf(inputView.getHint());
	}
	
	public String getLabel()
	{
		return String.valueOf(labelView.getText());
	}
	
	public String getText()
	{
		return inputView.getText().toString();
	}
	
	@Override
	public boolean isFocused()
	{
		return inputView.isFocused();
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		inputView.setEnabled(enabled);
		// Only disabling changes the hint, the input type and the marker. Enabling again
		// re-enables the field but leaves those as they were set.
		if(!enabled)
		{
			if(inputView.getText().toString().equals(""))
			{
				inputView.setHint("无");
			}
			else{
				inputView.setHint("");
			}
			//设置小键盘为不可用
			inputView.setInputType(InputType.TYPE_NULL);
			mustInputView.setVisibility(View.GONE);
		}
	}
	
	public void setLabel(String label)
	{
		if(StringUtils.isNotEmpty(label))
		{
			labelView.setText(label);
			// A disabled field keeps its own hint instead of the label-based one.
			if(inputView.isEnabled())
			{
				inputView.setHint("填写" + label);
			}
		}
		else
		{
			// With no label, the whole label block is hidden.
			findViewById(R.id.llLabel).setVisibility(View.GONE);
		}
	}

	@Override
	public void setOnClickListener(OnClickListener li)
	{
		inputView.setOnClickListener(li);
	}
	
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener li)
	{
		inputView.setOnFocusChangeListener(li);
	}

	public void setText(String text){
		// Both null and the literal text "null" are shown as empty.
		if(text==null||"null".equals(text.toString())){
			text="";
		}
		if(!inputView.isEnabled()&&text.equals(""))
			inputView.setHint("无");
		inputView.setText(text);
	}

	/**
	 * Touching an enabled field gives it the focus.
	 */
	static class TouchListener implements OnTouchListener {
		CodeFormEditText view;

		TouchListener(CodeFormEditText view) {
			this.view = view;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && view.inputView.isEnabled())
				view.inputView.requestFocus();
			return false;
		}
	}

	/**
	 * Cuts typed text to maxLength and says so.
	 */
	static class FormTextWatcher implements TextWatcher {
		CodeFormEditText view;
		int maxLength;
		Context context;

		FormTextWatcher(CodeFormEditText view, int maxLength, Context context) {
			this.view = view;
			this.maxLength = maxLength;
			this.context = context;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// s.delete changes the text again, so this method runs once more with the cut text,
			// which is within the limit and stops there. For example, a limit of 10 and a
			// 12-character paste keeps the first 10 characters.
			if (!view.lengthWithin(s.toString(), maxLength)) {
				ToastUtil.showToast(context, "最多只能输入" + maxLength + "个字符", Toast.LENGTH_SHORT);
				s.delete(maxLength, s.length());
			}
		}
	}
}
