/*
 * Names the lower-case keys of clearance rows and draws the clearance list through MoneyListRows.
 * Header rows show the creation date. Other rows show the business name as title, the sale amount
 * as value, and the bill code with the contact as info.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.Map;

/**
 * Keys of the clearance (核销单) list and detail (lower-case receive/pay data).
 */
public class BillFields extends ArrayAdapter {

	/**
	 * Several constants share a key: BILL_LIST_ONE/FIRST_LIST, BILL_LIST_TWO/SECOND_LIST,
	 * BILL_NO/WO_NO, BUSI_DATE/WO_DATE and BUSI_TYPE/WO_TYPE. OPERATOR, OPERATOR_NAME and
	 * OPER_USER all read "businessusername".
	 */
	public static final String BILL_LIST_ONE = "billlistone";
	public static final String BILL_LIST_TWO = "billlisttwo";
	public static final String BILL_NO = "businesscode";
	public static final String BILL_TYPE = "billtype";
	public static final String BRANCH_ID = "branchid";
	public static final String BRANCH_NAME = "branchname";
	public static final String BUSI_DATE = "businessdatestring";
	public static final String BUSI_TYPE = "businessname";
	public static final String CLIENT_NAME = "clientname";
	public static final String CONTACT_NAME = "relatename";
	public static final String CREATE_DATE = "createdatestring";
	public static final String CREATE_USER = "createusername";
	public static final String CREATE_USER_ID = "createuserid";
	public static final String DETAIL = "detail";
	public static final String FIRST_LIST = "billlistone";
	public static final String OPERATOR = "businessusername";
	public static final String OPERATOR_NAME = "businessusername";
	public static final String OPERATOR_USER_ID = "businessuserid";
	public static final String OPER_USER = "businessusername";
	public static final String REMARK = "detailremark";
	public static final String SECOND_LIST = "billlisttwo";
	public static final String SUPPLIER_NAME = "suppliername";
	public static final String WO_AMOUNT = "saleamt";
	public static final String WO_DATE = "businessdatestring";
	public static final String WO_ID = "businessid";
	public static final String WO_NO = "businesscode";
	/**
	 * getView treats only the exact string "0" here as not voided.
	 */
	public static final String WO_STATE = "writeback";
	public static final String WO_TYPE = "businessname";

	public BillFields(Context context, List objects) {
		super(context, 0, objects);
	}

	/** 核销单: grouped by the date made; type, contact, amount, and a mark on a voided one. */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = MoneyListRows.row(getContext(), convertView, parent);
		Map row = (Map) getItem(position);
		// Header rows show CREATE_DATE ("createdatestring"), not the business date in BUSI_DATE.
		if (MoneyListRows.isHeader(row))
			return MoneyListRows.header(view, MoneyListRows.get(row, CREATE_DATE));
		String info = MoneyListRows.get(row, WO_NO) + "  " + MoneyListRows.get(row, CONTACT_NAME);
		// Any writeback value other than "0", including an empty one, appends 已作废. With "0" the
		// info stays "code  contact".
		if (!"0".equals(MoneyListRows.get(row, WO_STATE)))
			info += "  已作废";
		return MoneyListRows.bind(view, MoneyListRows.get(row, WO_TYPE), MoneyListRows.get(row, WO_AMOUNT), info);
	}
}
