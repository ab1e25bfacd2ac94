package com.obbedor.wise.seller.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The rows of the paid-service order list: product name, order number and time, amount and the
 * pay state. The keys are the fields of the order server's orderList rows.
 */
public class OrderListAdapter extends BaseRowAdapter {

	public static final String KEY_NAME = "name";
	public static final String KEY_TIME = "createTime";
	public static final String KEY_ORDER_NO = "order_No";
	public static final String KEY_CONTACT = "ContactCode";
	public static final String KEY_AMOUNT = "proSum";
	public static final String KEY_COUNT = "userNum";
	public static final String KEY_PAY_STATUS = "payStatus";

	public OrderListAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	@Override
	public String[] rowTexts(Map row) {
		return new String[] { value(row, KEY_NAME), join(value(row, KEY_ORDER_NO), value(row, KEY_TIME)),
				join(value(row, KEY_AMOUNT), value(row, KEY_PAY_STATUS)) };
	}
}
