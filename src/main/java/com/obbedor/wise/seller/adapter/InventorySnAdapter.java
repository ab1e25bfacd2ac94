/*
 * Lists the serial numbers of one product in a stock count, binding each Map row's SerialNo and a
 * state label to inventory_sn_item. A SerialState of exactly "1" shows 在库; any other value,
 * including an empty one, shows 不在库.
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
 * The serial numbers of one product of a stock count, with their state.
 */
public class InventorySnAdapter extends ArrayAdapter {

	public static final String SN_CODE = "SerialNo";
	public static final String SN_STATUS = "SerialState";

	public InventorySnAdapter(Context context, List dataList) {
		// Resource id 0, since getView inflates its own layout.
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.inventory_sn_item, parent, false);
		Map row = (Map) getItem(position);
		((TextView) view.findViewById(R.id.sn_code)).setText(PermissionUtil.getMapValue(row, SN_CODE));
		((TextView) view.findViewById(R.id.sn_status)).setText("1".equals(PermissionUtil.getMapValue(row, SN_STATUS)) ? "在库" : "不在库");
		return view;
	}
}
