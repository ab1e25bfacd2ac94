/*
 * Adapter for the funds-flow list that also holds the key names of its Map rows. Row views come
 * from MoneyListRows. Header rows, marked with ServerResponse.KEY_IS_HEADER, show only the
 * business date. Data rows show a title, a signed amount and a detail line. The tab passed at
 * construction decides which of account name and business name is the title and which goes into
 * the detail line.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.Map;

/**
 * Keys of the funds-flow rows and detail (V_CP_AccountAmtDetail).
 */
public class ListKeys extends ArrayAdapter {

	public static final String ACCOUNT_ID = "AccountId";
	public static final String ACCOUNT_NAME = "AccountName";
	public static final String ACCOUNT_TYPE = "AccountType";
	public static final String AMOUNT = "BusiMoney";
	public static final String BALANCE = "Balance";
	public static final String BRANCH_ID = "BranchId";
	public static final String BRANCH_NAME = "BranchName";
	public static final String BUSI_DATE = "BusiDate";
	public static final String BUSI_ID = "BusiId";
	public static final String BUSI_NAME = "BusiName";
	public static final String BUSI_NO = "BusiNo";
	public static final String BUSI_NUM = "BusiNo";
	public static final String BUSI_TYPE = "BusiType";
	public static final String BUSI_TYPE_NAME = "BusiName";
	public static final String CANCEL_STATE = "WriteBack";
	public static final String CONTACT_ID = "CSId";
	public static final String CONTACT_NAME = "CSName";
	public static final String CREATE_DATE = "CreateDate";
	public static final String CREATE_USER_ID = "CreateUserId";
	public static final String CREATE_USER_NAME = "CreateUserName";
	public static final String DATA_ACCESS = "CanOperate";
	public static final String IN_AMT = "InAmt";
	public static final String IN_OUT_FLAG = "ProjectType";
	public static final String IN_OUT_TYPE = "ProjectType";
	public static final String OPERATOR = "OperatorId";
	public static final String OPERATOR_NAME = "OperatorName";
	public static final String OUT_AMT = "OutAmt";
	public static final String PAY_TYPE = "AccountType";
	public static final String PROJECT_ID = "ProjectId";
	public static final String PROJECT_NAME = "ProjectName";
	public static final String REMARK = "Remark";
	public static final String RUNNING_DATE = "BusiDate";
	public static final String RUNNING_ID = "BusiDate";
	public static final String RUNNING_TYPE = "BusiType";
	public static final String SERIAL_NO = "BusiNo";
	public static final String STATE = "WriteBack";
	public static final String STORE_ID = "BranchId";
	public static final String WRITE_BACK = "WriteBack";

	/**
	 * Which list tab built this adapter: 1 puts the account name in the title and the business
	 * name in the detail line; any other value swaps them.
	 */
	private int tab;

	public ListKeys(Context context, List objects, int tab) {
		super(context, 0, objects);
		this.tab = tab;
	}

	/**
	 * 资金流水: grouped by the business date; tab 0 the money's business (type, account, in or out),
	 * tab 1 and 2 the same rows by account and by type.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// MoneyListRows.row reuses convertView when given, else inflates money_list_item.
		View view = MoneyListRows.row(getContext(), convertView, parent);
		Map row = (Map) getItem(position);
		// A header shows only the RUNNING_DATE value, which is the BusiDate key.
		if (MoneyListRows.isHeader(row))
			return MoneyListRows.header(view, MoneyListRows.get(row, RUNNING_DATE));
		// When InAmt is non-empty and not the string "0", it is used with a leading +; otherwise
		// OutAmt is used with a leading -. The two replaces fold a doubled sign, so InAmt "-50"
		// gives "+-50" then "-50", and OutAmt "-30" gives "--30" then "+30". An InAmt of "0.00" is
		// not equal to "0", so it shows as +0.00.
		String in = MoneyListRows.get(row, IN_AMT), out = MoneyListRows.get(row, OUT_AMT);
		// a void's row holds the amount negated: one sign, the money's way
		String amount = ((in.length() > 0 && !"0".equals(in)) ? "+" + in : "-" + out).replace("+-", "-").replace("--", "+");
		// For example, tab 1 with AccountName 现金, BusiName 收款 and BusiNo X1 gives the title 现金 and
		// the info "X1  收款"; other tabs give the title 收款 and the info "X1  现金".
		String title = tab == 1 ? MoneyListRows.get(row, ACCOUNT_NAME) : MoneyListRows.get(row, BUSI_NAME);
		String info = MoneyListRows.get(row, BUSI_NO) + "  "
				+ (tab == 1 ? MoneyListRows.get(row, BUSI_NAME) : MoneyListRows.get(row, ACCOUNT_NAME));
		return MoneyListRows.bind(view, title, amount, info);
	}
}
