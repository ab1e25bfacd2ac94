/*
 * Lists sales in bill_list_item, one Map per item. An item holding the
 * ServerResponse.KEY_IS_HEADER key is a head showing its SaleDate. Any other item goes through
 * BillListRows.showRow and gets its number, client, formatted SaleAmt, warehouse, date and one
 * state label. Voided outranks the return states, and the label is cleared when none applies.
 * Several constants are aliases for the same Map key.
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
 * Keys of the sale list rows and sale detail.
 */
public class SaleBillKeys extends ArrayAdapter {

	public static final String BILL_ID = "WriteBack";
	public static final String BILL_TYPE = "BillType";
	public static final String BRANCH_NAME = "BranchName";
	public static final String CLIENT_ID = "ClientId";
	public static final String CLIENT_NAME = "ClientName";
	public static final String CLIENT_TYPE = "ClientType";
	public static final String CREATE_USER = "CreateUserName";
	public static final String IO_STATE = "IOState";
	/**
	 * KEY_WRITE_BACK, WRITE_BACK, WRITE_BACK_AMT and WriteBack all name WriteBack. PAY_NO and
	 * TRADE_NO both name TradeNo. A value stored under one of a group is read by the others.
	 */
	public static final String KEY_WRITE_BACK = "WriteBack";
	public static final String ORDER_STATUS = "OrderStatus";
	public static final String PAY_AMT = "PayAmt";
	public static final String PAY_NO = "TradeNo";
	public static final String PRODUCT_NAMES = "ProductNames";
	public static final String RECEIVE_AMT = "ReceAmt";
	public static final String REMARK = "Remark";
	public static final String RETURN_STATE = "ReturnState";
	public static final String SALE_AMT = "SaleAmt";
	public static final String SALE_DATE = "SaleDate";
	public static final String SALE_ID = "SaleId";
	public static final String SALE_NO = "SaleNo";
	public static final String SALE_STATE = "SaleState";
	public static final String SALE_USER = "SaleUserName";
	public static final String TRADE_NO = "TradeNo";
	public static final String TRADE_TIME = "TradeTime";
	public static final String WAREHOUSE_NAME = "WarehouseName";
	public static final String WRITE_BACK = "WriteBack";
	public static final String WRITE_BACK_AMT = "WriteBack";
	public static final String WriteBack = "WriteBack";

	/** The sale list's rows (a Map row each): number, client, amount, warehouse, date, state. */
	public SaleBillKeys(Context context, List dataList) {
		// Resource id 0 is passed because getView inflates bill_list_item itself.
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A new view is inflated only when none is offered for recycling. A recycled one may have
		// last been a head.
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.bill_list_item, parent, false);
		Map row = (Map) getItem(position);
		// Head detection tests only that the key is present, not its value.
		if (row.containsKey(com.obbedor.app.core.model.ServerResponse.KEY_IS_HEADER)) {
			BillListRows.showHeader(view, PermissionUtil.getMapValue(row, SALE_DATE));
			return view;
		}
		// showRow is called before the bill fields are set, on every non-head row.
		BillListRows.showRow(view);
		((TextView) view.findViewById(R.id.bill_no)).setText(PermissionUtil.getMapValue(row, SALE_NO));
		((TextView) view.findViewById(R.id.bill_client)).setText(PermissionUtil.getMapValue(row, CLIENT_NAME));
		((TextView) view.findViewById(R.id.bill_amount)).setText(StringUtils.formatAmount(PermissionUtil.getMapValue(row, SALE_AMT)));
		((TextView) view.findViewById(R.id.bill_warehouse)).setText(PermissionUtil.getMapValue(row, WAREHOUSE_NAME));
		((TextView) view.findViewById(R.id.bill_date)).setText(PermissionUtil.getMapValue(row, SALE_DATE));
		// State is chosen by precedence. WriteBack "1" gives 已作废 whatever the return state. Next,
		// ReturnState "2" gives 已退货 and "1" gives 部分退货. Anything else leaves the label empty,
		// which also clears a recycled view. For example, WriteBack "1" with ReturnState "2" shows
		// only 已作废.
		String state = "";
		if ("1".equals(PermissionUtil.getMapValue(row, WRITE_BACK)))
			state = "已作废";
		else if ("2".equals(PermissionUtil.getMapValue(row, RETURN_STATE)))
			state = "已退货";
		else if ("1".equals(PermissionUtil.getMapValue(row, RETURN_STATE)))
			state = "部分退货";
		((TextView) view.findViewById(R.id.bill_state)).setText(state);
		return view;
	}
}
