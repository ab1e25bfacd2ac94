/*
 * Binds the daily income and spending records through MoneyListRows, where each Map is a
 * business-date head or a record. A record's title is its project name and its amount is
 * CapitalAmt. The note joins the bill number and account, with 已作废 added unless WriteBack is "0".
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.Map;

/**
 * 日常收支: one row per income or spending record (project, account, amount), grouped by the
 * business date; a voided record (WRITE_BACK other than "0") is marked.
 */
public class RunningAccountAdapter extends ArrayAdapter {

	public static final String BRANCH_NAME = "BranchName";
	public static final String BILL_NO = "BillNo";
	public static final String BUSI_DATE = "BusiDate";
	public static final String PROJECT_NAME = "ProjectName";
	public static final String ACCOUNT_NAME = "AccountName";
	public static final String AMOUNT = "CapitalAmt";
	public static final String BILL_ID = "Id";
	public static final String WRITE_BACK = "WriteBack";
	public static final String REMARK = "Remark";
	public static final String OPERATOR_NAME = "OperatorName";
	public static final String CREATE_USER_NAME = "CreateUserName";
	public static final String WRITE_BACK_AMT = "WriteBackAmt";

	public RunningAccountAdapter(Context context, List objects) {
		// Resource id 0 is passed because every row is built by MoneyListRows, not ArrayAdapter's
		// layout-based view.
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = MoneyListRows.row(getContext(), convertView, parent);
		Map row = (Map) getItem(position);
		// Head rows show only their BusiDate and return before any record field is read.
		if (MoneyListRows.isHeader(row))
			return MoneyListRows.header(view, MoneyListRows.get(row, BUSI_DATE));
		// BillNo A and AccountName B give "A  B", and a voided record becomes "A  B  已作废".
		String info = MoneyListRows.get(row, BILL_NO) + "  " + MoneyListRows.get(row, ACCOUNT_NAME);
		// Only the exact "0" counts as not voided. Any other string, including an empty one, adds
		// the label.
		if (!"0".equals(MoneyListRows.get(row, WRITE_BACK)))
			info += "  已作废";
		return MoneyListRows.bind(view, MoneyListRows.get(row, PROJECT_NAME), MoneyListRows.get(row, AMOUNT), info);
	}
}
