/*
 * A row showing a VIP summary: a dot image, a name, and an amount passed through
 * StringUtils.formatAmount.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

public class VipInfoItem extends RelativeLayout{
	
	private Context context = null;

	public VipInfoItem(Context context,AttributeSet attrs) {
		// Does not inflate the layout, so setItemInfo would find no views. Only the one-argument
		// constructor builds the row.
		super(context,attrs);
		this.context = context;		
	}

	public VipInfoItem(Context context) {
		super(context);
		this.context = context;
		
        LayoutInflater myInflater = LayoutInflater.from(context);   
        myInflater.inflate(R.layout.vip_info_item, this, true);
	}
	
	public void setItemInfo(int bgId, String itemName, String amtSum){
		ImageView imgView = (ImageView) this.findViewById(R.id.dot);
		imgView.setImageResource(bgId);
		
		TextView textView = (TextView) this.findViewById(R.id.vip_name);
		textView.setText(itemName);
		
		textView = (TextView) this.findViewById(R.id.vip_sale_amt);
		// The amount arrives as a string and is shown only in the form formatAmount returns.
		textView.setText(StringUtils.formatAmount(amtSum));
	}
	
}
