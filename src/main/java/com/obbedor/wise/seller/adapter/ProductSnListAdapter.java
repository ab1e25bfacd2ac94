/*
 * Draws a product's serial number rows with their number and remark, and shows the warehouse only
 * for numbers that are in stock; row views are reused.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * The serial numbers of a product, with their state and warehouse.
 */
public class ProductSnListAdapter extends ArrayAdapter {

	public static final String PARAM_SERIAL_NO = "SerialNo";
	public static final String PARAM_SERIAL_STATE = "SerialState";
	public static final String PARAM_WAREHOUSE_NAME = "WarehouseName";
	public static final String PARAM_REMARK = "Remark";

	public ProductSnListAdapter(Context context, List dataList) {
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.product_sn_item, parent, false);
		// The warehouse view shows WarehouseName only when SerialState is exactly "0"; any other
		// state, or none, shows 不在库 instead. Every text is set on each call, so reused views carry
		// nothing over.
		Map row = (Map) getItem(position);
		((TextView) view.findViewById(R.id.sn_no)).setText(PermissionUtil.getMapValue(row, PARAM_SERIAL_NO));
		((TextView) view.findViewById(R.id.sn_warehouse)).setText("0".equals(PermissionUtil.getMapValue(row, PARAM_SERIAL_STATE)) ? PermissionUtil.getMapValue(row, PARAM_WAREHOUSE_NAME) : "不在库");
		((TextView) view.findViewById(R.id.sn_remark)).setText(PermissionUtil.getMapValue(row, PARAM_REMARK));
		return view;
	}
}
