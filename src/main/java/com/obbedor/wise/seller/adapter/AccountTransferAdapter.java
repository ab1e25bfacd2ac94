/*
 * Draws each transfer row through MoneyListRows. A header row gets only the transfer date. Any
 * other row gets the out and in account names as its title, the amount as its value, and an info
 * line made of the transfer number and the creator. It keeps no state beyond the ArrayAdapter's
 * items.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.Map;

/**
 * 账户转账列表: one row per transfer (out account -> in account, amount), grouped by the transfer
 * date; a voided transfer (VOID_STATE other than "0") is marked.
 */
public class AccountTransferAdapter extends ArrayAdapter {

	public static final String TRAN_ID = "TranId";
	public static final String TRAN_NO = "TranNo";
	public static final String OUT_ACCOUNT = "OutAccountName";
	public static final String TRAN_DATE = "TranDate";
	public static final String IN_ACCOUNT = "InAccountName";
	public static final String AMOUNT = "TranAmt";
	public static final String OUT_ACCOUNT_ID = "OutAccountId";
	public static final String IN_ACCOUNT_ID = "InAccountId";
	public static final String REMARK = "Remark";
	public static final String CREATE_USER = "CreateUserName";
	public static final String CREATE_DATE = "CreateDate";
	/**
	 * getView treats a row as not voided only when this value is exactly the string "0". Any other
	 * value, including an empty one, gets the void mark.
	 */
	public static final String VOID_STATE = "WriteBack";
	public static final String BRANCH_ID = "BranchId";
	public static final String BRANCH_NAME = "BranchName";
	public static final String SOB_ID = "SOBId";
	public static final String FEE = "FeeAmt";

	public AccountTransferAdapter(Context context, List objects) {
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = MoneyListRows.row(getContext(), convertView, parent);
		Map row = (Map) getItem(position);
		if (MoneyListRows.isHeader(row))
			return MoneyListRows.header(view, MoneyListRows.get(row, TRAN_DATE));
		String info = MoneyListRows.get(row, TRAN_NO) + "  " + MoneyListRows.get(row, CREATE_USER);
		// For example, a row whose WriteBack is "1" gets the info "number  creator  已作废", while
		// "0" leaves it as "number  creator".
		if (!"0".equals(MoneyListRows.get(row, VOID_STATE)))
			info += "  已作废";
		return MoneyListRows.bind(view, MoneyListRows.get(row, OUT_ACCOUNT) + " → " + MoneyListRows.get(row, IN_ACCOUNT),
				MoneyListRows.get(row, AMOUNT), info);
	}
}
