/*
 * Lists sale returns in bill_list_item, one Map per item. An item holding the
 * ServerResponse.KEY_IS_HEADER key, whatever its value, is a head and shows its ReturnDate through
 * BillListRows.showHeader. Every other item goes through BillListRows.showRow and gets its return
 * number, client, formatted amount, warehouse, date and a voided label. Heads and bill rows share
 * one layout, so a recycled view may have last shown either kind.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * Keys of the sale return list, detail and print data.
 */
public class ReturnFields extends ArrayAdapter {

	/**
	 * Several constants name the same key. BILL_DATE, LIST_KEY and RETURN_DATE are ReturnDate.
	 * BILL_ID and RETURN_ID are ReturnId. BILL_NO, RETURN_NO and ReturnNo are ReturnNo.
	 * BASE_UNIT_COUNT and RETURN_COUNT are ReturnCount. EXTRA_KEY and WRITE_BACK_STATE are
	 * WriteBack.
	 */
	public static final String BASE_UNIT_COUNT = "ReturnCount";
	public static final String BILL_DATE = "ReturnDate";
	public static final String BILL_ID = "ReturnId";
	public static final String BILL_NO = "ReturnNo";
	public static final String CLIENT_NAME = "ClientName";
	public static final String CREATE_DATE = "CreateDate";
	public static final String CREATE_USER = "CreateUserName";
	public static final String EXTRA_KEY = "WriteBack";
	public static final String IO_STATE = "IOState";
	public static final String LIST_KEY = "ReturnDate";
	public static final String OTHER_FEE = "OtherFee";
	public static final String REAL_AMT = "RealPayAmt";
	public static final String REMARK = "Remark";
	public static final String RETURN_AMOUNT = "ReturnAmt";
	public static final String RETURN_COUNT = "ReturnCount";
	public static final String RETURN_DATE = "ReturnDate";
	public static final String RETURN_ID = "ReturnId";
	public static final String RETURN_NO = "ReturnNo";
	public static final String ReturnNo = "ReturnNo";
	public static final String SHOULD_AMT = "ShouldPayAmt";
	public static final String WAREHOUSE_NAME = "WarehouseName";
	public static final String WRITE_BACK_STATE = "WriteBack";

	/** The sale return list's rows (a Map row each): number, client, amount, warehouse, date, voided. */
	public ReturnFields(Context context, List dataList) {
		// Resource id 0 is passed because getView inflates bill_list_item itself instead of using
		// ArrayAdapter's own view.
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A new view is inflated only when the list offers none to recycle.
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.bill_list_item, parent, false);
		Map row = (Map) getItem(position);
		// containsKey tests only that the key is present, so a head flag stored with value false
		// still makes the row a head.
		if (row.containsKey(com.obbedor.app.core.model.ServerResponse.KEY_IS_HEADER)) {
			BillListRows.showHeader(view, PermissionUtil.getMapValue(row, RETURN_DATE));
			return view;
		}
		// showRow runs before the fields are set on every bill row. The state label is set to ""
		// when WriteBack is not "1", so a recycled view never keeps another row's 已作废.
		BillListRows.showRow(view);
		((TextView) view.findViewById(R.id.bill_no)).setText(PermissionUtil.getMapValue(row, RETURN_NO));
		((TextView) view.findViewById(R.id.bill_client)).setText(PermissionUtil.getMapValue(row, CLIENT_NAME));
		((TextView) view.findViewById(R.id.bill_amount)).setText(StringUtils.formatAmount(PermissionUtil.getMapValue(row, RETURN_AMOUNT)));
		((TextView) view.findViewById(R.id.bill_warehouse)).setText(PermissionUtil.getMapValue(row, WAREHOUSE_NAME));
		((TextView) view.findViewById(R.id.bill_date)).setText(PermissionUtil.getMapValue(row, RETURN_DATE));
		((TextView) view.findViewById(R.id.bill_state)).setText("1".equals(PermissionUtil.getMapValue(row, WRITE_BACK_STATE)) ? "已作废" : "");
		return view;
	}
}
