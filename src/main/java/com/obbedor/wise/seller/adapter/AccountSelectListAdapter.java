/*
 * Gives BaseRowAdapter the rows of an account pick list: each account's name on the left and its
 * current balance (CurAmt), formatted as money, on the right.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * The rows of the account pick list, with each account's balance.
 */
public class AccountSelectListAdapter extends BaseRowAdapter {

	public static final String ACCOUNT_ID = "AccountId";
	public static final String ACCOUNT_NAME = "AccountName";
	public static final String ACCOUNT_TYPE = "AccountType";
	public static final String ACCOUNT_BALANCE = "CurAmt";

	public AccountSelectListAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	/**
	 * The empty details text makes BaseRowAdapter.getView hide the row_info line.
	 */
	@Override
	public String[] rowTexts(Map row) {
		return new String[] { value(row, ACCOUNT_NAME), "", StringUtils.formatMoney(value(row, ACCOUNT_BALANCE)) };
	}
}
