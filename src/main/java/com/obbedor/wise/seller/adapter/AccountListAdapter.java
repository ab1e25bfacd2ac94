/*
 * Supplies the rows of a bank-account list to BaseRowAdapter, which draws each one as name,
 * details and value, and asks headerText for the group header rows. The constants name fields in
 * each row's map.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * The rows of the bank accounts with their beginning balances.
 */
public class AccountListAdapter extends BaseRowAdapter {

	public static final String ACCOUNT_ID = "AccountId";
	public static final String ACCOUNT_NAME = "AccountName";
	public static final String ACCOUNT_CODE = "AccountSimpleName";
	public static final String BANK_NAME = "BankName";
	public static final String BANK_ACCOUNT_NO = "AccountNo";
	public static final String CREATE_TIME = "CreateDate";
	public static final String REMARK = "Remark";
	public static final String INIT_AMOUNT = "InitAmt";
	public static final String INIT_AMOUNT_TOTAL = "InitAmtTotal";
	public static final String INIT_DEBT_TOTAL = "InitDebtTotal";
	public static final String INIT_BALANCE = "InitBalance";
	public static final String USER_NAME = "CreateUserName";
	public static final String TOTAL_AMOUNT = "TotalAmt";

	public AccountListAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	/**
	 * The details text is the account number alone, and the beginning amount is passed through
	 * StringUtils.formatMoney before it is shown.
	 */
	@Override
	public String[] rowTexts(Map row) {
		return new String[] { value(row, ACCOUNT_NAME), value(row, BANK_ACCOUNT_NO), StringUtils.formatMoney(value(row, INIT_AMOUNT)) };
	}

	/**
	 * The header does no summing itself: it shows the TotalAmt value that is already in the header
	 * row's map.
	 */
	@Override
	public String headerText(Map row) {
		return "期初余额合计：" + StringUtils.formatMoney(value(row, TOTAL_AMOUNT));
	}
}
