/*
 * A read-only row showing a label, a value and a divider line. Both texts are set together in one
 * call, and the divider can be hidden. Clicks are attached to the inner main container rather than
 * to this view.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

public class CommonItemView extends RelativeLayout{
	
	TextView labelView = null;
	TextView valueView = null;
	private LinearLayout lineLayout = null;
	
	public CommonItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.common_item_view,  this, true);
		labelView = (TextView)findViewById(R.id.txtLabel);
		valueView = (TextView)findViewById(R.id.runtxtValue);
		lineLayout = (LinearLayout)findViewById(R.id.line);
	}

	public void setLabelAndValue(String label,String value)
	{
		labelView.setText(label);
		valueView.setText(value);
	}
	
	/**
	 * The listener goes on the inner container, not on this view, so this view's own
	 * setOnClickListener sets a different target.
	 */
	public void setMainOnclickListener(OnClickListener onclickListener){
		findViewById(R.id.ll_main).setOnClickListener(onclickListener);
	}
	
	public void setShowLine(boolean showLine)
	{
		if(showLine)
			lineLayout.setVisibility(View.VISIBLE);
		else
			lineLayout.setVisibility(View.GONE);
	}
	
}
