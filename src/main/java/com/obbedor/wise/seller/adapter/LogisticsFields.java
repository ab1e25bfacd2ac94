/*
 * Holds the key names of logistics data and binds the rows of the finished outgoing-bill list to
 * io_done_item. Each row is first passed to BillListRows.header with its CreateDate, and a header
 * returns at once. A data row shows the IONo number, the CreateTime, the contact name, the
 * warehouse and a state label. IOState "1" shows 已作废; any other value shows 已出库.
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
 * Keys of logistics data and of the stock-out list rows.
 */
public class LogisticsFields extends ArrayAdapter {

	public static final String LOGISTICS_ACCOUNT = "WL_AccountName";
	public static final String LOGISTICS_COMPANY = "WL_Company";
	public static final String LOGISTICS_FEE = "WL_Fee";
	public static final String LOGISTICS_NO = "WL_No";
	public static final String PARAM_BRANCH_NAME = "BranchName";
	public static final String PARAM_BUSI_DATE = "BusiDate";
	public static final String PARAM_BUSI_NO = "BusiNo";
	public static final String PARAM_BUSI_TYPE = "BusiType";
	public static final String PARAM_CLIENT_NAME = "ContactName";
	public static final String PARAM_CREATE_DATE = "CreateDate";
	/** The record's time, shown on its row (PARAM_CREATE_DATE is its day, the header). */
	public static final String PARAM_CREATE_TIME = "CreateTime";
	public static final String PARAM_CREATE_USER = "CreateUserName";
	public static final String PARAM_IO_ID = "IOId";
	/**
	 * PARAM_IO_NO, not PARAM_BUSI_NO, is the number shown on each data row.
	 */
	public static final String PARAM_IO_NO = "IONo";
	public static final String PARAM_IO_STATE = "IOState";
	public static final String PARAM_OPERATOR_NAME = "OperatorName";
	public static final String PARAM_PRODUCT_COUNT = "ProductCount";
	public static final String PARAM_WAREHOUSE_NAME = "WarehouseName";

	/** The done out bills: number, date, contact, warehouse, and whether it was voided. */

	public LogisticsFields(Context context, List dataList) {
		// Resource id 0: getView inflates io_done_item itself.
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// The recycled view is reused when the list passes one; otherwise a new one is inflated
		// unattached.
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.io_done_item, parent, false);
		Map row = (Map) getItem(position);
		// The header check uses CreateDate, while data rows put CreateTime in the same date field,
		// so the day heads the group and the time sits on each row.
		if (BillListRows.header(view, row, PermissionUtil.getMapValue(row, PARAM_CREATE_DATE), R.id.io_done_date, R.id.io_done_no,
				R.id.io_done_contact, R.id.io_done_warehouse, R.id.io_done_state))
			return view;
		((TextView) view.findViewById(R.id.io_done_no)).setText(PermissionUtil.getMapValue(row, PARAM_IO_NO));
		((TextView) view.findViewById(R.id.io_done_date)).setText(PermissionUtil.getMapValue(row, PARAM_CREATE_TIME));
		((TextView) view.findViewById(R.id.io_done_contact)).setText(PermissionUtil.getMapValue(row, PARAM_CLIENT_NAME));
		((TextView) view.findViewById(R.id.io_done_warehouse)).setText(PermissionUtil.getMapValue(row, PARAM_WAREHOUSE_NAME));
		((TextView) view.findViewById(R.id.io_done_state)).setText("1".equals(PermissionUtil.getMapValue(row, PARAM_IO_STATE)) ? "已作废" : "已出库");
		return view;
	}
}
