/*
 * Holds the key strings of purchase return rows and draws the return list. getView inflates a
 * fresh purchased_list_item per row. Rows with ServerResponse.KEY_IS_HEADER show only their
 * ReturnDate as a heading. Other rows show number, supplier, date, formatted ReturnAmt and a mark
 * when WriteBack is "1".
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
 * Keys of the purchase return list and print data; also the purchase return list's adapter (number,
 * supplier, date, amount and a void mark of each return; each day's returns are headed by their date).
 */
public class PurchasedReturnFields extends ArrayAdapter {

	/**
	 * Several constants share one key string: BILL_ID, LIST_ID and RETURN_ID read "ReturnId";
	 * REAL_AMT and RECEIVED_AMT read "RealPayAmt"; RECEIVABLE_AMT and SHOULD_AMT read
	 * "ShouldPayAmt"; SUPPLIER and SUPPLIER_NAME read "SupplierName".
	 */
	public static final String BILL_DATE = "ReturnDate";
	public static final String BILL_ID = "ReturnId";
	public static final String BILL_NO = "ReturnNo";
	public static final String BILL_STATE = "ReturnDate";
	public static final String BUSINESS = "BusiType";
	public static final String BUSI_DATE = "ReturnDate";
	public static final String CREATE_USER_ID = "CreateUserId";
	public static final String LIST_ID = "ReturnId";
	public static final String OPERATION = "OperUserName";
	public static final String OTHER_FEE = "OtherFee";
	public static final String REAL_AMT = "RealPayAmt";
	public static final String RECEIVABLE_AMT = "ShouldPayAmt";
	public static final String RECEIVED_AMT = "RealPayAmt";
	public static final String RETURN_ID = "ReturnId";
	public static final String RETURN_REASON = "ReturnRemark";
	public static final String SHOULD_AMT = "ShouldPayAmt";
	/**
	 * The list's mark is driven by this field: exactly "1" shows it, anything else hides it.
	 */
	public static final String STATUS = "WriteBack";
	public static final String SUPPLIER = "SupplierName";
	public static final String SUPPLIER_NAME = "SupplierName";
	public static final String TOTAL_AMT = "ReturnAmt";
	public static final String WAREHOUSE = "WarehouseName";

	public PurchasedReturnFields(Context context, List dataList) {
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No view reuse, so a header row, which fills only supplier_name, starts from a clean
		// layout.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.purchased_list_item, parent, false);
		Map row = (Map) getItem(position);
		// Computed before the header check but used only for ordinary rows.
		boolean voided = "1".equals(PermissionUtil.getMapValue(row, STATUS));
		// The key's presence alone makes a header; its date text goes in the supplier_name view.
		if (row.containsKey(ServerResponse.KEY_IS_HEADER)) {
			((TextView) view.findViewById(R.id.supplier_name)).setText(PermissionUtil.getMapValue(row, BILL_DATE));
			return view;
		}
		((TextView) view.findViewById(R.id.bill_no)).setText(PermissionUtil.getMapValue(row, BILL_NO));
		((TextView) view.findViewById(R.id.supplier_name)).setText(PermissionUtil.getMapValue(row, SUPPLIER_NAME));
		((TextView) view.findViewById(R.id.bill_date)).setText(PermissionUtil.getMapValue(row, BILL_DATE));
		((TextView) view.findViewById(R.id.bill_amt)).setText(StringUtils.formatMoney(PermissionUtil.getMapValue(row, TOTAL_AMT)));
		view.findViewById(R.id.bill_state).setVisibility(voided ? View.VISIBLE : View.GONE);
		return view;
	}
}
