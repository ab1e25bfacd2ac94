/*
 * One row of the time chooser, made of a label, a check image shown while the row is chosen, and a
 * divider line. The label text and the divider's visibility are taken from layout attributes when
 * the row is built.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

public class ChooseTimeItem extends RelativeLayout{
	private Context context = null;
	private AttributeSet attrs = null;
	OnClickListener clickListener = null;
	
	TextView labelView = null;
	ImageView stateImage = null;
	private static boolean sStarted = false;
	public ChooseTimeItem(Context context) {
		super(context);
		this.context = context;
		 initView();
	}

	public ChooseTimeItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	    this.context = context;
	    this.attrs = attrs;
	    
		initView();
	}
	private void initView()
	{
		// The layout is inflated into this view, so the lookups below find this row's own label,
		// image and line.
		LayoutInflater.from(context).inflate(R.layout.choose_time_item, this, true);
		
		labelView = (TextView)findViewById(R.id.txtLabel);
		stateImage = (ImageView)findViewById(R.id.choose_state_img);
		
		String Label = AttrReader.getString(attrs, "label");
		LinearLayout line=(LinearLayout)findViewById(R.id.line);
		// The divider shows unless the showline attribute turns it off.
		boolean showLine = AttrReader.getBoolean(attrs, "showline", true);
		if(showLine){
			line.setVisibility(VISIBLE);
		}else{
			line.setVisibility(GONE);
		}
		setDate(Label);
	}
	
	public void setChoose(boolean isChoose)
	{
		// GONE frees the image's space while the row is not chosen.
		if(isChoose) stateImage.setVisibility(View.VISIBLE);
		else stateImage.setVisibility(View.GONE);
	}
	
	public void setDate(String date){
		labelView.setText(date);
	}
	@Override
	public void setOnClickListener(OnClickListener li){
		super.setOnClickListener(li);
	}
}
