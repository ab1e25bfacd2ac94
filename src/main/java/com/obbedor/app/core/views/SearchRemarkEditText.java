/*
 * A search-style text box with a clear button. The constructor inflates the layout, a text watcher
 * shows the clear button only while the box holds text, and the clear button empties the box
 * through setText. Only the two-argument constructor inflates the views and wires these listeners,
 * so getText and setText need an instance built by it.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

public class SearchRemarkEditText extends RelativeLayout {
	private Context context;
	private AttributeSet attrs;
	EditText editText = null;
	ImageButton clearButton;
	
	public SearchRemarkEditText(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		this.attrs = attrs;
		
		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.search_remark_edittext, this, true);
		
		editText = (EditText) findViewById(R.id.txtValue);
		context.obtainStyledAttributes(attrs, R.styleable.Form).recycle();
		
		clearButton = (ImageButton) findViewById(R.id.btnClear);
		
		//清空点击事件
		clearButton.setOnClickListener(new SearchRemarkClearListener(this));

		//输入框text值改变处理
        TextWatcher textWatcher = new SearchRemarkTextWatcher(this);
		editText.addTextChangedListener(textWatcher);
		
	}
	/**
	 * 设置清空按钮
	 */
	final void setBtnClear(String s){
		// Empty text hides the button with GONE, so it takes no space in the row. Any other text
		// shows it.
		if(StringUtils.isNotEmpty(s))
			clearButton.setVisibility(View.VISIBLE);
		else
			clearButton.setVisibility(View.GONE);
	}
	
	/**
	 * Neither inflates the layout nor finds the child views. editText and clearButton stay null,
	 * so getText or setText would throw on an instance built here.
	 */
	public SearchRemarkEditText(Context context) {
		super(context);
		this.context = context;
	}
	
	public String getText(){
		return editText.getText().toString();
	}
	
	public void setText(String str){
		// Maps null and the literal string "null" to an empty box, so a missing value never shows
		// as that word. setBtnClear below then hides the button.
		if(str == null || "null".equals(str.toString()))
			str = "";
		
		editText.setText(str);
		
		setBtnClear(str);
        
	}

	static class SearchRemarkClearListener implements OnClickListener {
		SearchRemarkEditText view;

		SearchRemarkClearListener(SearchRemarkEditText view) {
			this.view = view;
		}

		@Override
		public void onClick(View v) {
			// Going through setText rather than clearing the EditText directly also hides the
			// clear button, since the empty string reaches setBtnClear.
			view.setText("");
		}
	}

	static class SearchRemarkTextWatcher implements TextWatcher {
		SearchRemarkEditText view;

		SearchRemarkTextWatcher(SearchRemarkEditText view) {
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
			// Runs after every change, whether typed or set in code, which keeps the clear button
			// in step with the box's current text.
			view.setBtnClear(s.toString());
		}
	}
}
