/*
 * Binds the receivables/payables contact list, one Map per contact, through MoneyListRows. The
 * title is the contact's Name and the amount is CurAmt. The note joins the code, link man and
 * telephone, and adds an overdue label when AccountPeriodState is "1". No row is checked for a
 * head, so every item is bound as a contact row.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.Map;

/**
 * 收款/付款: one row per client (receivables) or supplier (payables) with what is owed now; the
 * keys are those ReceivePayListActivity.buildRecordArray writes.
 */
public class ReceivePayAdapter extends ArrayAdapter {

	public static final String TYPE = "Type";
	public static final String TOTAL_AMT = "TotalAmt";
	public static final String CONTACT_ID = "Id";
	public static final String CODE = "Code";
	public static final String CUR_AMT = "CurAmt";
	public static final String TEL = "Tel";
	public static final String RECEIVABLES = "Receivables";
	public static final String LINK_MAN = "LinkMan";
	public static final String RELATE_NAME = "RelateName";
	public static final String RELATE_ID = "RelateId";
	public static final String TYPE_NAME = "TypeName";
	public static final String NAME = "Name";
	public static final String BRANCH_NAME = "BranchName";
	public static final String ACCOUNT_PERIOD_STATE = "AccountPeriodState";

	public ReceivePayAdapter(Context context, List objects) {
		// Resource id 0 is passed because getView never calls ArrayAdapter's layout-based view,
		// building each row through MoneyListRows instead.
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = MoneyListRows.row(getContext(), convertView, parent);
		Map row = (Map) getItem(position);
		// Code A, LinkMan B and Tel C give "A  B C". Two spaces separate the code from the contact
		// details.
		String info = MoneyListRows.get(row, CODE) + "  " + MoneyListRows.get(row, LINK_MAN) + " " + MoneyListRows.get(row, TEL);
		// Only the exact string "1" appends 已超期. Any other value, including an empty one, leaves
		// the note as built above.
		if ("1".equals(MoneyListRows.get(row, ACCOUNT_PERIOD_STATE)))
			info += "  已超期";
		return MoneyListRows.bind(view, MoneyListRows.get(row, NAME), MoneyListRows.get(row, CUR_AMT), info);
	}
}
