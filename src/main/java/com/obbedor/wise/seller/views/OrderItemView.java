package com.obbedor.wise.seller.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

/**
 * One product of a service order: its name, kind and price, and, when asked, its service period.
 */
public class OrderItemView extends LinearLayout {

	public OrderItemView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	/**
	 * Fills the row and returns it.
	 *
	 * @param showPeriod true shows "服务期限：start 至 end"
	 */
	public View createView(String name, String type, String startDate, String endDate, String price, boolean showPeriod) {
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(R.layout.order_item_view, this, true);
		((TextView) findViewById(R.id.order_item_name)).setText(name);
		((TextView) findViewById(R.id.order_item_type)).setText(type);
		((TextView) findViewById(R.id.order_item_price)).setText("￥" + StringUtils.formatMoney(price));
		TextView periodView = (TextView) findViewById(R.id.order_item_period);
		if (showPeriod) {
			periodView.setText("服务期限：" + startDate + " 至 " + endDate);
			periodView.setVisibility(View.VISIBLE);
		} else {
			periodView.setVisibility(View.GONE);
		}
		return this;
	}
}
