/*
 * Binds rows of the bills waiting to be received to io_wait_item. Each row is first offered to
 * BillListRows.header with its CreateDate, and a header row returns straight away. A data row
 * shows the business number, business date, contact, warehouse and a receive state.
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
 * The bills waiting to come in (purchases, sale returns, borrowing...): number, type, contact, state.
 */
public class IoInAdapter extends ArrayAdapter {

	public static final String COLUMN_1 = "IOId";
	public static final String COLUMN_2 = "BusiNo";
	public static final String COLUMN_3 = "BusiType";
	public static final String COLUMN_4 = "BusiDate";
	public static final String COLUMN_5 = "ContactName";
	public static final String COLUMN_6 = "WarehouseName";
	/**
	 * IOState "1" shows 部分入库 in the state field; every other value shows 待入库.
	 */
	public static final String COLUMN_7 = "IOState";
	/**
	 * CreateDate is the value passed to BillListRows.header, while the data row itself shows
	 * BusiDate (COLUMN_4) in the date field.
	 */
	public static final String COLUMN_8 = "CreateDate";
	public static final String COLUMN_9 = "OperatorName";
	public static final String COLUMN_10 = "ProductCount";
	public static final String COLUMN_11 = "CreateUserName";
	public static final String COLUMN_12 = "IsRead";
	public static final String COLUMN_13 = "BranchName";

	public IoInAdapter(Context context, List dataList) {
		// Resource id 0: getView inflates io_wait_item itself.
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.io_wait_item, parent, false);
		Map row = (Map) getItem(position);
		// Header test first: when it returns true none of the data fields below are written, so
		// they are filled only for data rows.
		if (BillListRows.header(view, row, PermissionUtil.getMapValue(row, COLUMN_8), R.id.io_busi_date, R.id.io_busi_no,
				R.id.io_contact, R.id.io_warehouse, R.id.io_state))
			return view;
		((TextView) view.findViewById(R.id.io_busi_no)).setText(PermissionUtil.getMapValue(row, COLUMN_2));
		((TextView) view.findViewById(R.id.io_busi_date)).setText(PermissionUtil.getMapValue(row, COLUMN_4));
		((TextView) view.findViewById(R.id.io_contact)).setText(PermissionUtil.getMapValue(row, COLUMN_5));
		((TextView) view.findViewById(R.id.io_warehouse)).setText(PermissionUtil.getMapValue(row, COLUMN_6));
		((TextView) view.findViewById(R.id.io_state)).setText("1".equals(PermissionUtil.getMapValue(row, COLUMN_7)) ? "部分入库" : "待入库");
		return view;
	}
}
