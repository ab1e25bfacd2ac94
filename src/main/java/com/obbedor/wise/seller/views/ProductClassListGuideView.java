/*
 * One step of a product-class breadcrumb: create inflates the view, then bind sets its name and
 * styles its arrow by the class level.
 */
package com.obbedor.wise.seller.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

public class ProductClassListGuideView extends LinearLayout{
	
	Context context;
	private TextView nameView;
	private ImageView arrowView;
	private String name;
	private String code;
	
	
	public static ProductClassListGuideView create(Context c , String name,String classCode, int classLevel){
		// Null attributes, so the view gets only the layout's own styling.
		ProductClassListGuideView pcv = new ProductClassListGuideView(c, null);
		pcv.bind(name,classCode,classLevel);
		return pcv;
	}
	
	public ProductClassListGuideView(Context context, AttributeSet attrs){
		super(context,attrs);
		this.context = context;
		
		LayoutInflater.from(context).inflate(R.layout.product_class_list_guide_view, this, true);
		nameView = (TextView)findViewById(R.id.txtName);
		arrowView = (ImageView)findViewById(R.id.imgArrow);
	}
	
	public void bind(String name,String classCode,int classLevel){
		this.name = name;
		this.code = classCode;
		nameView.setText(name);
		// Level 0 hides the arrow, and level 2 swaps in the end arrow and recolors the name. Any
		// other level keeps the layout's defaults. Nothing is undone on a later bind, so a reused
		// view keeps an arrow hidden or recolored by an earlier call.
		if(classLevel == 0){
			arrowView.setVisibility(View.GONE);
		}else if(classLevel == 2){
			arrowView.setImageResource(R.drawable.product_class_guide_arrow_end);
			nameView.setTextColor(context.getResources().getColor(R.color.text_color_six));
		}
	}

	/**
	 * Same result as create, under another name.
	 */
	public static ProductClassListGuideView createGuideView(Context c, String name, String classCode, int classLevel) {
		return create(c, name, classCode, classLevel);
	}
}
