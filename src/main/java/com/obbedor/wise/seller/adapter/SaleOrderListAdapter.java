/*
 * Lists sale orders in bill_list_item, one Map per item, grouped under SaleDate heads found by the
 * presence of ServerResponse.KEY_IS_HEADER. A bill row shows its number, client and formatted
 * amount. The warehouse slot carries the audit state and the state slot carries the order status.
 * Voided outranks every status.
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
 * The sale order list's rows (a Map row each, grouped by order date): number, client, amount,
 * order state and audit state.
 */
public class SaleOrderListAdapter extends ArrayAdapter {
	public static final String SALE_NO = "SaleNo";
	public static final String SALE_ID = "SaleId";
	public static final String SALE_DATE = "SaleDate";
	/** The key the rows are grouped by (one date header each). */
	public static final String DATA_LIST = "SaleDate";
	public static final String CUSTOMER_NAME = "ClientName";
	public static final String AMOUNT = "SaleAmt";
	/** 0 未执行, 1 部分执行, 2 已执行, 3 已关闭 */
	public static final String STATUS = "BillStatus";
	/** 0 未审核, 1 已审核 */
	public static final String FLAG = "AuditState";
	public static final String OPERATOR = "SaleUserName";
	public static final String REMARK = "Remark";
	public static final String CREATE_DATE = "CreateDate";
	public static final String SALE_TIME = "SendDate";
	public static final String UNIT = "ProductCount";
	public static final String WRITE_BACK = "WriteBack";
	public static final String WAREHOUSE = "WarehouseName";
	public static final String BRANCH_NAME = "BranchName";
	public static final String SELECTED = "IsSelected";

	public SaleOrderListAdapter(Context context, List dataList) {
		// Resource id 0 is passed because getView inflates bill_list_item itself.
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A new view is inflated only when none is offered for recycling, and recycled views may
		// come from heads.
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.bill_list_item, parent, false);
		Map row = (Map) getItem(position);
		// A row counts as a head when the key is present, whatever its value.
		if (row.containsKey(ServerResponse.KEY_IS_HEADER)) {
			BillListRows.showHeader(view, PermissionUtil.getMapValue(row, SALE_DATE));
			return view;
		}
		// The warehouse text view is reused here for the audit state. FLAG "1" gives 已审核, and any
		// other value, including empty, gives 未审核.
		BillListRows.showRow(view);
		((TextView) view.findViewById(R.id.bill_no)).setText(PermissionUtil.getMapValue(row, SALE_NO));
		((TextView) view.findViewById(R.id.bill_client)).setText(PermissionUtil.getMapValue(row, CUSTOMER_NAME));
		((TextView) view.findViewById(R.id.bill_amount)).setText(StringUtils.formatAmount(PermissionUtil.getMapValue(row, AMOUNT)));
		((TextView) view.findViewById(R.id.bill_warehouse)).setText(
				"1".equals(PermissionUtil.getMapValue(row, FLAG)) ? "已审核" : "未审核");
		((TextView) view.findViewById(R.id.bill_date)).setText(PermissionUtil.getMapValue(row, SALE_DATE));
		// WriteBack "1" overrides every status. Otherwise BillStatus "3", "2" and "1" are tested
		// in that order, and anything else, including "0" or an empty value, falls to 未执行. For
		// example, BillStatus "3" with WriteBack "0" shows 已关闭.
		String state;
		if ("1".equals(PermissionUtil.getMapValue(row, WRITE_BACK)))
			state = "已作废";
		else if ("3".equals(PermissionUtil.getMapValue(row, STATUS)))
			state = "已关闭";
		else if ("2".equals(PermissionUtil.getMapValue(row, STATUS)))
			state = "已执行";
		else if ("1".equals(PermissionUtil.getMapValue(row, STATUS)))
			state = "部分执行";
		else
			state = "未执行";
		((TextView) view.findViewById(R.id.bill_state)).setText(state);
		return view;
	}
}
