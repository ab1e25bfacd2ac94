package com.obbedor.app.core.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

/**
 * A group of warehouse stock rows under a header (the branch, and its total).
 */
public class WarehouseStockView extends LinearLayout {

	public WarehouseStockView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.warehouse_stock_view, this, true);
	}

	/**
	 * The container the rows go into.
	 */
	public LinearLayout getWareouseStockView() {
		return (LinearLayout) findViewById(R.id.warehouse_stock_list);
	}

	/**
	 * The header's title and up to two values on its right; an empty value is left out.
	 */
	public void setHeader(String title, String value1, String value2) {
		((TextView) findViewById(R.id.header_title)).setText(title);
		showValue((TextView) findViewById(R.id.header_value1), value1);
		showValue((TextView) findViewById(R.id.header_value2), value2);
	}

	private static void showValue(TextView view, String value) {
		view.setText(value);
		view.setVisibility(StringUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
	}
}
