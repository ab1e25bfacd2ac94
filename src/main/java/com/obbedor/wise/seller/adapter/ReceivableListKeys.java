/*
 * Renders the overdue bill list, where each item is a Map that is either a group head or a bill
 * row. A head shows only its BillTypeName. A bill row shows its BillNo as title, the ArrearsAmt
 * still owed as amount, and a note made of the bill date and the overdue days. MoneyListRows does
 * all view creation and binding, and the string constants are the Map keys the rows carry.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.Map;

/**
 * Keys of the overdue bill rows.
 */
public class ReceivableListKeys extends ArrayAdapter {

	public static final String ArrearsAmt = "ArrearsAmt";
	public static final String BillAmt = "BillAmt";
	public static final String BillDate = "BillDate";
	public static final String BillId = "BillId";
	public static final String BillNo = "BillNo";
	public static final String BillType = "BillType";
	public static final String BillTypeName = "BillTypeName";
	public static final String BranchId = "BranchId";
	public static final String CreateUserId = "CreateUserId";
	public static final String OverdueDays = "OverdueDays";
	public static final String ReceivedAmt = "ReceivedAmt";
	public static final String WriteBack = "WriteBack";

	public ReceivableListKeys(Context context, List objects) {
		// Resource id 0 is passed because getView builds every row through MoneyListRows, so
		// ArrayAdapter's own layout-based view is never used.
		super(context, 0, objects);
	}

	/** 超期欠款: grouped by the bill type; the bill, what it still owes and how many days it is overdue. */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = MoneyListRows.row(getContext(), convertView, parent);
		Map row = (Map) getItem(position);
		// A head row is detected before any bill field is read and returns at once with its group
		// text.
		if (MoneyListRows.isHeader(row))
			return MoneyListRows.header(view, MoneyListRows.get(row, BillTypeName));
		// The note joins the BillDate text with the overdue days. For example, BillDate X with
		// OverdueDays 12 gives "X  超期12天".
		return MoneyListRows.bind(view, MoneyListRows.get(row, BillNo), MoneyListRows.get(row, ArrearsAmt),
				MoneyListRows.get(row, BillDate) + "  超期" + MoneyListRows.get(row, OverdueDays) + "天");
	}
}
