/*
 * A product-class row with a name, a has-children icon and a selection icon. Callers fill it with
 * setClassInfo, setHasChild and setChecked. Taps on the selection icon reach callers through
 * setOnAction; taps on the rest of the row go to the listener set by setOnClickListener.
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

public class ProductClassSelectView extends LinearLayout{
	
	Context context;
	private TextView nameView;
	private ImageView hasChildIcon;
	private ImageView selectIcon;
	
	public ProductClassSelectView(Context context, AttributeSet attrs){
		super(context,attrs);
		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.product_class_select_view, this, true);
		nameView = (TextView)findViewById(R.id.txtName);
		selectIcon = (ImageView)findViewById(R.id.select_icon);
		hasChildIcon = (ImageView)findViewById(R.id.has_child_icon);
	}

	public void setHasChildIconVis(boolean isVis) {
		hasChildIcon.setVisibility(isVis ? VISIBLE : GONE);
	}
	
	public void setIconOnClickListener(View.OnClickListener listener) {
		selectIcon.setOnClickListener(listener);
	}
	
	public void setIconSelect(boolean isSelected) {
		if(isSelected)
			selectIcon.setImageResource(R.drawable.class_check);
		else
			selectIcon.setImageResource(R.drawable.class_uncheck);
	}
	
	/**
	 * Routes the listener to the name and the llRoot container rather than to this view itself.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener){

		nameView.setOnClickListener(listener);
		findViewById(R.id.llRoot).setOnClickListener(listener);
	}

	/**
	 * Told when the selection icon is tapped, with the state it asks for.
	 */
	public interface OnAction {
		void OnClick(boolean checked);
	}

	/**
	 * Mirrors the shown icon; only setChecked changes it.
	 */
	private boolean checked = false;

	/**
	 * The class's name; its id is kept as the row's tag.
	 */
	public void setClassInfo(String className, String classId) {
		nameView.setText(className);
		setTag(classId);
	}

	public void setHasChild(boolean hasChild) {
		setHasChildIconVis(hasChild);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		setIconSelect(checked);
	}

	/**
	 * A tap on the selection icon asks the action for the opposite of the shown state.
	 */
	public void setOnAction(final OnAction action) {
		setIconOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap does not change the state itself. The action gets the asked-for value,
				// for example false when the row shows checked, and the icon stays as it is until
				// setChecked is called. Calling setOnAction again replaces the earlier action.
				action.OnClick(!checked);
			}
		});
	}
}
