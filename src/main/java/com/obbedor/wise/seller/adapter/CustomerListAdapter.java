/*
 * Turns each client Map into three row texts for BaseRowAdapter: the name, the code, contact and
 * phone joined together, and what the client owes. It also holds the client keys the client
 * screens read.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * The rows of the client lists: name, code, contact and phone, and what the client owes.
 */
public class CustomerListAdapter extends BaseRowAdapter {

	/**
	 * The PARAM_ names and the short names often share a string, but not always. BRANCH is
	 * "BranchId" while PARAM_BRANCH is "BranchName", and TELEPHONE is "ComTel" while TEL is "Tel".
	 */
	public static final String PARAM_ID = "Id";
	public static final String PARAM_CS_ID = "CSId";
	public static final String PARAM_NAME = "Name";
	public static final String PARAM_CODE = "Code";
	public static final String PARAM_LINKMAN = "LinkMan";
	public static final String PARAM_ADDRESS = "Address";
	public static final String PARAM_CLASS_NAME = "ClassName";
	public static final String PARAM_TEL = "Tel";
	public static final String PARAM_REMARK = "Remark";
	public static final String PARAM_BRANCH = "BranchName";
	public static final String PARAM_BALANCE = "Balance";
	public static final String PARAM_SHARE_STATE = "IsShared";
	public static final String PARAM_INIT_STATE = "InitState";
	public static final String PARAM_INIT_NAME = "InitName";
	public static final String ID = "Id";
	public static final String NAME = "Name";
	public static final String CODE = "Code";
	public static final String LINK = "LinkMan";
	public static final String CONTACT = "LinkMan";
	public static final String TEL = "Tel";
	public static final String TELEPHONE = "ComTel";
	public static final String ADDRESS = "Address";
	public static final String CLASS_NAME = "ClassName";
	public static final String REMARK = "Remark";
	public static final String BRANCH = "BranchId";
	public static final String BRANCH_NAME = "BranchName";
	public static final String MONEY = "Balance";
	public static final String SHARE_STATE = "IsShared";
	public static final String LEVEL = "Level";
	public static final String RECENT_FLAG = "RecentFlag";
	public static final String CLIENT_ID = "ClientId";
	public static final String CLIENT_NAME = "ClientName";
	/**
	 * CUSTOMER_ID and CLIENT_ID both read "ClientId", while ID reads "Id", so these keys point at
	 * different columns.
	 */
	public static final String CUSTOMER_ID = "ClientId";
	public static final String CUSTOMER_NAME = "ClientName";
	public static final String CUSTOMER_NO = "ClientCode";
	public static final String CUSTOMER_TYPE = "ClassName";
	public static final String RELATION_ID = "RelateId";
	/**
	 * RECEIVABLE, MONEY and PARAM_BALANCE all read "Balance", which the third row text shows.
	 */
	public static final String RECEIVABLE = "Balance";

	public CustomerListAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	@Override
	public String[] rowTexts(Map row) {
		// The third text is empty when Balance is empty. Otherwise it is "应收 " followed by
		// formatMoney of the balance, so a row with Balance "150" shows 应收 and the formatted 150.
		return new String[] { value(row, PARAM_NAME), join(value(row, PARAM_CODE), value(row, PARAM_LINKMAN), value(row, PARAM_TEL)),
				value(row, PARAM_BALANCE).length() == 0 ? "" : "应收 " + StringUtils.formatMoney(value(row, PARAM_BALANCE)) };
	}
}
