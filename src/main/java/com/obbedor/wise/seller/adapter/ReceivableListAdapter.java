/*
 * Gives BaseRowAdapter the three texts of a client row with its beginning receivable.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * The rows of the clients with their beginning receivables.
 */
public class ReceivableListAdapter extends BaseRowAdapter {

	public static final String INIT_ID = "InitId";
	public static final String CLIENT_ID = "ClientId";
	public static final String CLIENT_NAME = "ClientName";
	public static final String CLIENT_CODE = "ClientCode";
	public static final String LINKMAN = "LinkMan";
	public static final String INIT_AMOUNT = "InitAmt";
	public static final String RECEIVED_AMOUNT = "ReceivedAmt";
	public static final String REMAIN_AMOUNT = "RemainAmt";
	public static final String CREATE_TIME = "CreateDate";

	public ReceivableListAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	/**
	 * Name, then code and contact person combined by the base class's join, then the beginning
	 * amount formatted as money.
	 */
	@Override
	public String[] rowTexts(Map row) {
		return new String[] { value(row, CLIENT_NAME), join(value(row, CLIENT_CODE), value(row, LINKMAN)), StringUtils.formatMoney(value(row, INIT_AMOUNT)) };
	}
}
