/*
 * Draws the serial number query's results, showing each number's serial number, product name,
 * warehouse and state name, with reused row views. The keys listed here name the other fields that
 * result rows carry, which this adapter does not show.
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
 * The serial numbers found by the serial number query: number, product, warehouse, state.
 */
public class QuerySnAdapter extends ArrayAdapter {

	public static final String PARAM_SERIAL_ID = "SerialId";
	public static final String PARAM_SERIAL_NO = "SerialNo";
	public static final String PARAM_PRODUCT_ID = "ProductId";
	public static final String PARAM_PRODUCT_NAME = "ProductName";
	public static final String PARAM_PRODUCT_CODE = "ProductCode";
	public static final String PARAM_PRODUCT_SPEC = "ProductSpec";
	public static final String PARAM_PRODUCT_UNIT = "UnitName";
	public static final String PARAM_WAREHOUSE_NAME = "WarehouseName";
	public static final String PARAM_BRANCH_NAME = "BranchName";
	public static final String PARAM_IN_DATE = "InDate";
	public static final String PARAM_OUT_DATE = "OutDate";
	public static final String PARAM_REMARK = "Remark";
	public static final String PARAM_SERIAL_STATE = "SerialState";
	/**
	 * The readable state text shown in the list; PARAM_SERIAL_STATE holds the state code, which
	 * getView does not read.
	 */
	public static final String PARAM_SERIAL_STATE_NAME = "SerialStateName";
	public static final String PARAM_STATE_REMARK = "StateRemark";

	public QuerySnAdapter(Context context, List dataList) {
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// All four texts are set on every call, so a reused view never shows an earlier result.
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.query_sn_item, parent, false);
		Map row = (Map) getItem(position);
		((TextView) view.findViewById(R.id.qsn_serial_no)).setText(PermissionUtil.getMapValue(row, PARAM_SERIAL_NO));
		((TextView) view.findViewById(R.id.qsn_product_name)).setText(PermissionUtil.getMapValue(row, PARAM_PRODUCT_NAME));
		((TextView) view.findViewById(R.id.qsn_warehouse)).setText(PermissionUtil.getMapValue(row, PARAM_WAREHOUSE_NAME));
		((TextView) view.findViewById(R.id.qsn_state)).setText(PermissionUtil.getMapValue(row, PARAM_SERIAL_STATE_NAME));
		return view;
	}
}
