/*
 * Names the purchase order keys and draws each order in purchased_list_item, with the COLUMN_n
 * constants mapping to supplier, date, amount and the other fields. Header rows are found with
 * containsKey on ServerResponse.KEY_IS_HEADER, so the key's presence marks a header whatever its
 * value, unlike the Boolean.TRUE check in BaseRowAdapter.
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
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * Keys of the purchase order list rows; also the purchase order list's adapter (number, supplier,
 * date, amount, audit state and a void mark of each order).
 */
public class BillKeys extends ArrayAdapter {

	public static final String BILL_NO = "BuyNo";
	public static final String BUY_ID = "BuyId";
	public static final String CLIENT_ID = "ClientId";
	public static final String CLIENT_NAME = "ClientName";
	/**
	 * COLUMN_2 and LIST_KEY both read "BuyDate".
	 */
	public static final String COLUMN_1 = "SupplierName";
	public static final String COLUMN_10 = "AuditState";
	public static final String COLUMN_11 = "ProductNames";
	public static final String COLUMN_12 = "CreateDate";
	public static final String COLUMN_13 = "CreateUserId";
	public static final String COLUMN_2 = "BuyDate";
	public static final String COLUMN_3 = "BuyAmt";
	public static final String COLUMN_4 = "WarehouseName";
	public static final String COLUMN_5 = "BranchName";
	public static final String COLUMN_6 = "CreateUserName";
	public static final String COLUMN_7 = "BuyUserName";
	public static final String COLUMN_8 = "Remark";
	public static final String COLUMN_9 = "OrderStatus";
	public static final String IO_STATE = "IOState";
	public static final String LAST_UPDATE_TIME = "LastUpdateTime";
	public static final String LIST_KEY = "BuyDate";
	public static final String SALE_NO = "SaleNo";

	public BillKeys(Context context, List dataList) {
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated on every call and convertView is not used, so no text from an
		// earlier row can remain in the view.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.purchased_list_item, parent, false);
		Map row = (Map) getItem(position);
		// A header row puts the buy date into the supplier_name view and returns at once, so the
		// other views keep whatever text the layout gives them.
		if (row.containsKey(ServerResponse.KEY_IS_HEADER)) {
			((TextView) view.findViewById(R.id.supplier_name)).setText(PermissionUtil.getMapValue(row, COLUMN_2));
			return view;
		}
		((TextView) view.findViewById(R.id.bill_no)).setText(PermissionUtil.getMapValue(row, BILL_NO)
				+ ("1".equals(PermissionUtil.getMapValue(row, COLUMN_10)) ? " 已审核" : " 未审核"));
		((TextView) view.findViewById(R.id.supplier_name)).setText(PermissionUtil.getMapValue(row, COLUMN_1));
		((TextView) view.findViewById(R.id.bill_date)).setText(PermissionUtil.getMapValue(row, COLUMN_2));
		((TextView) view.findViewById(R.id.bill_amt)).setText(StringUtils.formatMoney(PermissionUtil.getMapValue(row, COLUMN_3)));
		// bill_no gets " 已审核" only when AuditState is "1", and " 未审核" otherwise. For example,
		// order "CG001" with AuditState "0" shows "CG001 未审核". bill_state shows only when the
		// value under SaleBillKeys.WRITE_BACK is "1".
		view.findViewById(R.id.bill_state).setVisibility(
				"1".equals(PermissionUtil.getMapValue(row, SaleBillKeys.WRITE_BACK)) ? View.VISIBLE : View.GONE);
		return view;
	}
}
