/*
 * Builds one quick-menu row from XML attributes: a title, an optional content line, an icon chosen
 * by a numeric type, an optional add button and a count badge. The attribute-set constructor reads
 * label, content, type, has_add, list_action and add_action and wires two click listeners, which
 * start activities by intent action through the hosting Activity. The public setters afterwards
 * change the content line, the add button, the unread dot and the count badge.
 */
package com.obbedor.wise.seller.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.AttrReader;
import com.obbedor.wise.seller.R;

public class SecondMenuItemView extends RelativeLayout {
	private Context context;
	private TextView dataNumView;
	Activity activity ;
	int type ;
	
	/**
	 * Only the attribute-set constructor inflates the layout and sets context, activity, type and
	 * dataNumView, which the setters and listeners rely on.
	 */
	public SecondMenuItemView(Context context) {
		super(context);
	}

	public SecondMenuItemView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
		// The context must be an Activity; any other Context makes this cast throw
		// ClassCastException.
		activity = (Activity)this.context;
		LayoutInflater.from(context).inflate(
				R.layout.second_quick_menu_item, this, true);

		// The styled attributes are obtained and recycled at once; every value below is read from
		// the raw AttributeSet through AttrReader.
		int[] attributes = R.styleable.Form;
		context.obtainStyledAttributes(attributeSet,
				attributes).recycle();
		String label = AttrReader.getString(attributeSet, "label");
		TextView formLabel = (TextView) findViewById(R.id.quick_menu_title);
		formLabel.setText(label);
		
		String content = AttrReader.getString(attributeSet,"content");
		TextView contentLabel = (TextView)findViewById(R.id.quick_menu_content);
		// The content line is hidden when the attribute is missing or empty and shown with its
		// text otherwise.
		if("".equals(content) || "" == content || content == null){
			contentLabel.setVisibility(View.GONE);
		}else{
			contentLabel.setText(content);
		}
		// type defaults to 0; it chooses the icon here and is compared with 302 by both click
		// listeners.
		type = AttrReader.getInt(attributeSet, "type", 0);
		ImageView menuImage = (ImageView)findViewById(R.id.quick_menu_icon);
		menuImage.setImageResource(ToastUtil.getIconRes(type));
		
		// has_add defaults to true, so the add button shows unless the XML sets it to false.
		boolean has_add = AttrReader.getBoolean(attributeSet, "has_add",true);
		String listAction = AttrReader.getString(attributeSet, "list_action");
		String addAction = AttrReader.getString(attributeSet,"add_action");
		
		if(!has_add){
			findViewById(R.id.quick_menu_add).setVisibility(View.GONE);
		}else{
			findViewById(R.id.quick_menu_add).setVisibility(View.VISIBLE);
			// The add button gets a listener only when add_action is set; otherwise it can be
			// visible but has no listener attached here.
			if(StringUtils.isNotEmpty(addAction)){
				findViewById(R.id.quick_menu_add_btn).setOnClickListener(new AddClickListener(this, addAction));
			}
		}
			
		if(StringUtils.isNotEmpty(listAction)){
			findViewById(R.id.menu_list_btn).setOnClickListener(new ListClickListener(this,listAction));
		}
		
		dataNumView = (TextView)findViewById(R.id.data_num);
	}
	
	/**
	 * Only hides the add button; passing true leaves its current visibility unchanged.
	 */
	public void setCanAdd(boolean canAdd){
		if(!canAdd)
			findViewById(R.id.quick_menu_add).setVisibility(View.GONE);
	}
	
	public void setContent(String content){
		if(StringUtils.isEmpty(content)){
			findViewById(R.id.quick_menu_content).setVisibility(View.GONE);
		}else{
			((TextView)findViewById(R.id.quick_menu_content)).setText(content);
			findViewById(R.id.quick_menu_content).setVisibility(View.VISIBLE);
		}
	}
	
	public void setNoRead(boolean noReadOrNot){
		if(noReadOrNot){
			findViewById(R.id.im_no_read_red_dot).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.im_no_read_red_dot).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Example: 150 shows "99+" on the wider more_num_bg, 7 shows "7" on one_num_bg, and 0 or any
	 * negative count hides the badge.
	 */
	public void setNoReadCount(int countNum){
		if(countNum>0){
			dataNumView.setVisibility(View.VISIBLE);
			if(countNum>99){
				dataNumView.setText("99+");
                dataNumView.setBackgroundResource(R.drawable.more_num_bg);
			}else{
				dataNumView.setBackgroundResource(R.drawable.one_num_bg);
				dataNumView.setText(""+countNum);
			}
		}else{
			dataNumView.setVisibility(View.GONE);
		}
	}

	/**
	 * The "+" of the row opens the add screen of its menu (add_action).
	 */
	static class AddClickListener implements View.OnClickListener {
		/**
		 * Holds the row rather than copies of its fields, so the click reads view.type and
		 * view.activity as they are when it happens.
		 */
		SecondMenuItemView view;
		String action;

		AddClickListener(SecondMenuItemView view, String action) {
			this.view = view;
			this.action = action;
		}

		@Override
		public void onClick(View v) {
			// the supplier row (type 302) shares the client row's form, which opens as a supplier's by is_custom
			view.activity.startActivity(new Intent(action).putExtra("is_custom", view.type != 302));
		}
	}

	/**
	 * The row opens the list screen of its menu (list_action).
	 */
	static class ListClickListener implements View.OnClickListener {
		SecondMenuItemView view;
		String action;

		ListClickListener(SecondMenuItemView view, String action) {
			this.view = view;
			this.action = action;
		}

		@Override
		public void onClick(View v) {
			// the supplier row (type 302) shares the client row's list, which opens on its supplier tab by operateParam
			Intent intent = new Intent(action);
			if (view.type == 302)
				intent.putExtra("operateParam", "Supplier");
			view.activity.startActivity(intent);
		}
	}
}
