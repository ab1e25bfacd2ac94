/*
 * Wraps an inflated text box, a clear button and a top line into one remark field. The clear
 * button shows only while the box holds text and canEdit is true. The text watcher re-checks this
 * after every change, and setCanEdit and setText re-check it too, so the button follows both the
 * text and the edit flag.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

public class FormRemarkEditText extends RelativeLayout {
	EditText editText = null;
	ImageButton btnClear;
	
	private boolean canEdit = true;
	private LinearLayout firstLine = null;
	
	private Context context;
	private AttributeSet attrs;
	 
	public FormRemarkEditText(Context context) {
		this(context, null);
		this.context = context;
	}
	
	public FormRemarkEditText(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		this.context = context;
		this.attrs = attributeset;
		LayoutInflater.from(context).inflate(R.layout.form_remark_edittext, this, true);
		editText = (EditText)findViewById(R.id.txtValue);
		firstLine = (LinearLayout) findViewById(R.id.line);
		context.obtainStyledAttributes(attributeset, com.obbedor.wise.seller.R.styleable.Form).recycle();
		
		btnClear = (ImageButton)findViewById(R.id.btnClear);
		
		// Clearing the text fires the watcher below, which then hides this button.
		btnClear.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				editText.setText("");
			}
			
		});
		
		editText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable text) {
				// Runs after user edits and programmatic setText alike, so the button state needs
				// no other trigger.
				setBtnClear(text.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence text, int start,
					int count, int after) {}
			@Override
			public void onTextChanged(CharSequence text, int start,
					int before, int count) {}
		});
	}
	
	/**
	 * GONE rather than INVISIBLE, so the hidden button takes no space; with canEdit false the
	 * button stays hidden even for text such as "abc".
	 */
	final void setBtnClear(String text) {
		if(StringUtils.isNotEmpty(text) && canEdit) {
			btnClear.setVisibility(View.VISIBLE);
		}
		else {
			btnClear.setVisibility(View.GONE);
		}
	}
	
	public void hideFirstLine() {
		firstLine.setVisibility(View.GONE);
	}
	
	
	public String getText() {
		return editText.getText().toString();
	}
	
	public void setCanEdit(boolean canEdit)
	{
		// The flag is stored before setBtnClear runs, since that method reads it.
		this.canEdit = canEdit;
		editText.setEnabled(canEdit);
		if(canEdit) {
			setBtnClear(editText.getText().toString());
		}
		else {
			setBtnClear(editText.getText().toString());
		}
	}
	
	public void setFirstLineBackgrountt(int backgroundResid)
	{
		// The value goes to setBackgroundColor, so it is applied as a color int.
		firstLine.setBackgroundColor(backgroundResid);
	}
	
	public void setMaxLength(int x)
	{
		// Replaces any filters already on the box with one length limit of x characters.
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(x)});
	}
	public void setMinLines(int x)
	{
		editText.setMinLines(x);
	}
	
	public void setText(String text) {
		// A null text or the literal string "null" is shown as an empty box.
		if(text==null || "null".equals(text.toString()))
		{
			text = "";
		}
		editText.setText(text);
		if(canEdit) {
			setBtnClear(text);
		}
		else {
			setBtnClear(text);
		}
	}
	
	public void setTextHint(String text)
	{
		editText.setHint(text);
	}
}
