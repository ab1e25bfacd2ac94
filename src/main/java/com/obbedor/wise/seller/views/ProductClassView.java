/*
 * A product-class row with a name, a selection icon, an arrow and top and bottom divider lines.
 * bind sets the name, the set*Visible methods toggle the arrow and lines, and setIsSelected swaps
 * the selection image. Click and long-click listeners go to the name and the row container. The
 * selection icon and its container are handed out so callers can attach their own handlers.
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

public class ProductClassView extends LinearLayout {

	Context context;
	private TextView nameView;
	/**
	 * These null initializers are replaced in the constructor, which looks up each child once
	 * after inflating the layout.
	 */
	private ImageView selectIcon = null;
	private LinearLayout arrowLayout = null;
	private LinearLayout lineLayout = null;
	private LinearLayout topLineLayout = null;
	private LinearLayout selectIconLayout = null;

	private String title;
	private String code;

	public ProductClassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.product_class_view, this, true);
		nameView = (TextView) findViewById(R.id.txtName);
		selectIcon = (ImageView) findViewById(R.id.select_icon);
		arrowLayout = (LinearLayout) findViewById(R.id.arrow_ll);
		lineLayout = (LinearLayout) findViewById(R.id.line);
		topLineLayout = (LinearLayout) findViewById(R.id.top_line);
		selectIconLayout = (LinearLayout) findViewById(R.id.select_icon_ll);
	}

	public void bind(String name, String classCode) {
		this.title = name;
		this.code = classCode;
		nameView.setText(title);
	}

	public ImageView getSelectImage(){
		return selectIcon;
	}

	public LinearLayout getSelectLL(){
		return selectIconLayout;
	}

	public void setArrowVisible(boolean isVis) {
		if (isVis)
			arrowLayout.setVisibility(VISIBLE);
		else
			arrowLayout.setVisibility(GONE);
	}

	/**
	 * Only swaps the image; this view keeps no selection state of its own.
	 */
	public void setIsSelected(boolean isSel) {
		if (isSel)
			selectIcon.setImageResource(R.drawable.checked_s);
		else
			selectIcon.setImageResource(R.drawable.checked_n);
	}

	public void setLineVisible(boolean isVis) {
		if (isVis)
			lineLayout.setVisibility(VISIBLE);
		else
			lineLayout.setVisibility(GONE);
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		nameView.setOnClickListener(listener);
		findViewById(R.id.llRoot).setOnClickListener(listener);
	}

	@Override
	public void setOnLongClickListener(View.OnLongClickListener listener) {
		// Long clicks follow the same routing as clicks.
		nameView.setOnLongClickListener(listener);
		findViewById(R.id.llRoot).setOnLongClickListener(listener);
	}

	public void setTopLineVisible(boolean isVis) {
		if (isVis)
			topLineLayout.setVisibility(VISIBLE);
		else
			topLineLayout.setVisibility(GONE);
	}
}
