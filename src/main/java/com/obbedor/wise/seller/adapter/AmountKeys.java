/*
 * Names the keys of account rows and, as a BaseRowAdapter, draws the account list. Each row shows
 * the account name, a details line joined from bank, account number and branch, and either a stop
 * mark or the current balance. Header rows show the branch name.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * Keys of the bank/cash account rows (cp_account).
 */
public class AmountKeys extends BaseRowAdapter {

	/**
	 * Some constants share one key: ACCOUNT_NO and ACCOUNT_NUMBER, INIT_AMOUNT and INIT_AMT, and
	 * ACCOUNT_TYPE and PAY_TYPE. AMOUNT, BRANCH_ID and FILTER_KEY all read "BranchId".
	 */
	public static final String ACCOUNT_ID = "AccountId";
	public static final String ACCOUNT_NAME = "AccountName";
	public static final String ACCOUNT_NO = "AccountNo";
	public static final String ACCOUNT_NUMBER = "AccountNo";
	public static final String ACCOUNT_STATE = "AccountState";
	public static final String ACCOUNT_TYPE = "AccountType";
	public static final String AMOUNT = "BranchId";
	public static final String BANK_NAME = "BankName";
	public static final String BRANCH_ID = "BranchId";
	public static final String BRANCH_NAME = "BranchName";
	public static final String CREATE_DATE = "CreateDate";
	public static final String CURRENT_AMT = "CurAmt";
	public static final String FILTER_KEY = "BranchId";
	public static final String INIT_AMOUNT = "InitAmt";
	public static final String INIT_AMT = "InitAmt";
	public static final String IS_DEFAULT = "IsDefault";
	public static final String IS_STOP = "IsStop";
	public static final String IS_SYS = "IsSys";
	public static final String PAY_TYPE = "AccountType";
	public static final String REMARK = "Remark";
	public static final String SHORT_NAME = "AccountSimpleName";
	public static final String TOTAL_AMT = "TotalAmt";

	/** Also the adapter of the bank account list: the account, its number and bank, and its balance. */
	public AmountKeys(Context context, List dataList) {
		super(context, dataList);
	}

	/**
	 * join drops empty parts, so a row with no bank name, account number "6222" and branch "Main"
	 * gets the details "6222  Main". An IsStop of "1" shows 停用 in place of the balance.
	 */
	@Override
	public String[] rowTexts(Map row) {
		return new String[] { value(row, ACCOUNT_NAME), join(value(row, BANK_NAME), value(row, ACCOUNT_NO), value(row, BRANCH_NAME)),
				"1".equals(value(row, IS_STOP)) ? "停用" : StringUtils.formatMoney(value(row, CURRENT_AMT)) };
	}

	@Override
	public String headerText(Map row) {
		return value(row, BRANCH_NAME);
	}
}
