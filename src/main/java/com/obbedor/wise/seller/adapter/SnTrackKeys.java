/*
 * Holds the column keys of serial number track rows and draws each row of the track list into
 * sn_track_item. BillListRows.header handles each row first. When it returns true, the row is left
 * as header set it; otherwise the five texts are filled from the row's map.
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
 * Keys of the serial number track rows.
 */
public class SnTrackKeys extends ArrayAdapter {

	public static final String BUSI_DATE = "BusiDate";
	public static final String BUSI_ID = "BusiId";
	public static final String BUSI_NO = "BusiNo";
	public static final String BUSI_TYPE = "BusiType";
	public static final String BUSI_TYPE_NAME = "BusiName";
	public static final String CONTACT_NAME = "CSName";
	public static final String CREATE_DATE = "CreateDate";
	public static final String IS_CAN_VIEW = "CanOperate";
	public static final String OPERATOR_NAME = "OperatorName";
	public static final String PRODUCT_FORM = "ProductForm";
	public static final String PRODUCT_IMG = "ProductImg";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_PROPERTY = "PropertyText";
	public static final String REMARK = "SerialRemark";
	public static final String SN_STATE = "SerialState";
	public static final String TRACK_ID = "SerialId";
	public static final String UNIT_NAME = "UnitName";
	public static final String WAREHOUSE_NAME = "WarehouseName";

	/** The bills a serial number went through: type, number, date, contact, warehouse. */

	public SnTrackKeys(Context context, List dataList) {
		// Resource id 0 because getView inflates sn_track_item itself.
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.sn_track_item, parent, false);
		Map row = (Map) getItem(position);
		// The row's date and the five text view ids are handed to header. The early return skips
		// the plain fill below whenever header returns true, so those rows keep whatever header
		// put in the view.
		if (BillListRows.header(view, row, PermissionUtil.getMapValue(row, BUSI_DATE), R.id.track_busi_date, R.id.track_busi_name,
				R.id.track_busi_no, R.id.track_contact, R.id.track_warehouse))
			return view;
		((TextView) view.findViewById(R.id.track_busi_name)).setText(PermissionUtil.getMapValue(row, BUSI_TYPE_NAME));
		((TextView) view.findViewById(R.id.track_busi_no)).setText(PermissionUtil.getMapValue(row, BUSI_NO));
		((TextView) view.findViewById(R.id.track_busi_date)).setText(PermissionUtil.getMapValue(row, BUSI_DATE));
		((TextView) view.findViewById(R.id.track_contact)).setText(PermissionUtil.getMapValue(row, CONTACT_NAME));
		((TextView) view.findViewById(R.id.track_warehouse)).setText(PermissionUtil.getMapValue(row, WAREHOUSE_NAME));
		return view;
	}
}
