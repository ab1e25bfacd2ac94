package com.obbedor.app.core.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

/**
 * A price to choose from: its name ("零售价", "批发价" ...) and amount, with a mark on the price in
 * use.
 */
public class PriceItemView extends LinearLayout {

	public PriceItemView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.price_item_view, this, true);
	}

	public void setLabel(String label) {
		((TextView) findViewById(R.id.price_label)).setText(label);
	}

	public void setText(String price) {
		((TextView) findViewById(R.id.price_value)).setText(price);
	}

	public void setPriceSelected(boolean selected) {
		findViewById(R.id.price_selected).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
	}
}
