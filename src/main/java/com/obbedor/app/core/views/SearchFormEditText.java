/*
 * A labeled text field for search forms whose clear button shows only while the field holds text.
 * The attribute constructor inflates the layout, sets the label, hint and divider from AttrReader,
 * and attaches three nested listeners. The clear button empties the field, and a touch or any text
 * change re-runs setBtnClear to decide whether the button is visible.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

/**
 * 自定义表单式输入框
 */
public class SearchFormEditText extends RelativeLayout {
	TextView labelView = null;
	EditText valueEdit = null;
	private Context context;
	ImageButton clearButton = null;
	private AttributeSet attributeSet;

	/**
	 * This constructor inflates no layout, so valueEdit, labelView and clearButton stay null.
	 */
	public SearchFormEditText(Context context) {
		super(context);
		this.context = context;
	}

	public SearchFormEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		attributeSet = attrs;
		LayoutInflater.from(context).inflate(R.layout.search_edittext,
				this, true);

		labelView = (TextView) findViewById(R.id.txtLabel);
		valueEdit = (EditText) findViewById(R.id.txtValue);
		// 自定义属性
		context.obtainStyledAttributes(attrs, R.styleable.Form).recycle();
		
		clearButton = (ImageButton)findViewById(R.id.btnClear);
		clearButton.setOnClickListener(new ClearClickListener(this));
		
		LinearLayout line = (LinearLayout) findViewById(R.id.line);
		boolean isInflater = AttrReader.getBoolean(attrs, "showline", true);
		if (isInflater) {
			line.setVisibility(View.VISIBLE);
		} else {
			line.setVisibility(View.GONE);
		}
		String label = AttrReader.getString(attrs, "label");
		// setLabel also sets a hint of "填写" plus the label, so the XML hint set just after
		// replaces it when non-empty.
		setLabel(label);
		String hint = AttrReader.getString(attrs, "hint");
		if(StringUtils.isNotEmpty(hint)){
			valueEdit.setHint(hint);
		}
		
		valueEdit.setOnTouchListener(new ValueTouchListener(this));
		valueEdit.addTextChangedListener(new ValueTextWatcher(this));
	}

	/**
	 * Shows the clear button for non-empty text and removes it from the layout (GONE) otherwise.
	 */
	final void setBtnClear(String txt){
		if(StringUtils.isNotEmpty(txt)){
			clearButton.setVisibility(View.VISIBLE);
		}else{
			clearButton.setVisibility(View.GONE);
		}
	}
	public String getText() {
		return this.valueEdit.getText().toString();
	}
	/**
	 * An empty label hides the whole label block, and the derived hint is set only when the field
	 * is enabled.
	 */
	public void setLabel(String txt) {
		if(StringUtils.isNotEmpty(txt)){
			this.labelView.setText(txt);
			if(valueEdit.isEnabled())
				this.valueEdit.setHint("填写"+txt);
		}else{
			findViewById(R.id.llLabel).setVisibility(View.GONE);
		}
	}

	/**
	 * The text watcher fires on this as well, so the clear button follows programmatic text too.
	 */
	public void setText(String txt) {
		this.valueEdit.setText(txt);
	}

	public void setTxtValueHint(String txt) {
		valueEdit.setHint(txt);
	}

	static class ClearClickListener implements OnClickListener {
		SearchFormEditText view;

		ClearClickListener(SearchFormEditText view) {
			this.view = view;
		}

		@Override
		public void onClick(View v) {
			// Emptying the text fires afterTextChanged, which then hides this button.
			view.valueEdit.setText("");
		}
	}

	/**
	 * Touching the field shows the clear button when there is text to clear.
	 */
	static class ValueTouchListener implements OnTouchListener {
		SearchFormEditText view;

		ValueTouchListener(SearchFormEditText view) {
			this.view = view;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				view.setBtnClear(view.getText());
			// Returning false leaves the touch for the EditText itself, so focus and cursor
			// handling still work.
			return false;
		}
	}

	static class ValueTextWatcher implements TextWatcher {
		SearchFormEditText view;

		ValueTextWatcher(SearchFormEditText view) {
			this.view = view;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit, typed or set in code.
			view.setBtnClear(s.toString());
		}
	}
}
