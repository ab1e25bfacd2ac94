/*
 * Shows one serial number per list row, taking each row as a map from the list handed in: the
 * serial number text and an in-stock state label. Rows come from the inventory serial-number item
 * layout, reused when the list passes an old view back.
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
 * The serial numbers moved by one product line of a transfer.
 */
public class TransferSNListAdapter extends ArrayAdapter {

	public static final String PARAM_ID = "SerialId";
	public static final String PARAM_SERIAL_NO = "SerialNo";
	public static final String PARAM_STATUS = "SerialState";

	public TransferSNListAdapter(Context context, List dataList) {
		// Resource 0 is passed because getView inflates its own layout and never uses the
		// adapter's default one.
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.inventory_sn_item, parent, false);
		// Each item must be a Map; a state of "0" shows 在库 (in stock), and any other value, an
		// empty one included, shows 不在库.
		Map row = (Map) getItem(position);
		((TextView) view.findViewById(R.id.sn_code)).setText(PermissionUtil.getMapValue(row, PARAM_SERIAL_NO));
		((TextView) view.findViewById(R.id.sn_status)).setText("0".equals(PermissionUtil.getMapValue(row, PARAM_STATUS)) ? "在库" : "不在库");
		return view;
	}
}
