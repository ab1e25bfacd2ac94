/*
 * Binds the bills behind one contact's debt, where each Map is either a business-date head or a
 * bill row. The title of a bill row is BusinessName. Its amount is Receivables, or Payment when
 * Receivables is empty or zero. Its note is the business code, marked 已作废 when WriteBack is not
 * "0". MoneyListRows makes and fills the views.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.Map;

/**
 * The bills behind a contact's debt (added debts, receipts or payments, discounts), grouped by
 * the business date; keys as ReceivePayAddedListActivity.convertList writes them.
 */
public class ReceivePayAddedAdapter extends ArrayAdapter {

	public static final String BUSINESS_CODE = "BusinessCode";
	public static final String BUSINESS_DATE = "BusinessDate";
	public static final String BUSINESS_ID = "BusinessId";
	public static final String BUSINESS_NAME = "BusinessName";
	public static final String BUSINESS_TYPE = "BusinessType";
	public static final String FAV_AMOUNT = "FavAmt";
	public static final String PAYMENT = "Payment";
	public static final String RECEIVABLES = "Receivables";
	public static final String WRITE_BACK = "WriteBack";
	public static final String EXTRA_FIELD = "ExtraField";
	public static final String BUSINESS_USER_ID = "BusinessUserId";
	public static final String BRANCH_ID = "BranchId";

	public ReceivePayAddedAdapter(Context context, List objects) {
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = MoneyListRows.row(getContext(), convertView, parent);
		Map row = (Map) getItem(position);
		// Head rows carry only their BusinessDate and return before any amount is looked up.
		if (MoneyListRows.isHeader(row))
			return MoneyListRows.header(view, MoneyListRows.get(row, BUSINESS_DATE));
		// Receivables is preferred, and Payment is used only when Receivables is empty or exactly
		// "0". So a row with Receivables "0" and Payment "50" shows 50. A value such as "0.00" is
		// not equal to "0", so it is shown as is.
		String amount = MoneyListRows.get(row, RECEIVABLES);
		if (amount.length() == 0 || "0".equals(amount))
			amount = MoneyListRows.get(row, PAYMENT);
		String info = MoneyListRows.get(row, BUSINESS_CODE);
		// Any WriteBack other than the exact "0", including an empty one, appends the voided
		// label.
		if (!"0".equals(MoneyListRows.get(row, WRITE_BACK)))
			info += "  已作废";
		return MoneyListRows.bind(view, MoneyListRows.get(row, BUSINESS_NAME), amount, info);
	}
}
