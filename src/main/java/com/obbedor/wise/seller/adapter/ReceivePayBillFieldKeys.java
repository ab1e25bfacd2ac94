/*
 * Renders the open bills offered for a receipt or payment write-off, grouped under heads that show
 * their listkey text. A bill row shows its billno, or its businesscode when billno is empty, with
 * the woamt amount. The note holds the business type and display info. A selected bill's note is
 * prefixed with 本次核销 and its nowoamt. Many constants map onto a small set of lower-case keys, so
 * several names reach the same Map entry.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.Map;

/**
 * Keys of the bills picked for receipt/payment write-off and clearance (lower-case receive/pay data).
 */
public class ReceivePayBillFieldKeys extends ArrayAdapter {

	/**
	 * ALTERNATE_BILL_NO, BUSINESS_NO and BUSI_BILL_NO all name businesscode. AMOUNT, BILL_AMT,
	 * NO_WRITE_OFF_AMT, ORIGINAL_AMT, ORIGINAL_DEBT_AMT and UNCLEARED_AMOUNT all name woamt. A
	 * value written under any one of a group is read by all of them.
	 */
	public static final String ALTERNATE_BILL_NO = "businesscode";
	public static final String AMOUNT = "woamt";
	public static final String BILL_AMT = "woamt";
	public static final String BILL_ID = "billid";
	public static final String BILL_NO = "billno";
	public static final String BILL_SIDE = "billside";
	public static final String BILL_SUMMARY = "summary";
	public static final String BILL_TYPE = "billtype";
	public static final String BILL_VERSION = "billversion";
	public static final String BRANCH_ID = "branchid";
	public static final String BUSINESS_NO = "businesscode";
	public static final String BUSI_BILL_NO = "businesscode";
	public static final String BUSI_TYPE = "busitypestr";
	/**
	 * CLEARANCE_AMOUNT, CURRENT_AMOUNT, THIS_WRITE_OFF_AMT, WO_AMT and WRITE_OFF_AMT all name
	 * nowoamt, an entry separate from woamt. PREVIOUS_AMOUNT has its own key, lastnowoamt.
	 * LIST_KEY and SELECTED_LIST_KEY both name listkey.
	 */
	public static final String CLEARANCE_AMOUNT = "nowoamt";
	public static final String CREATE_USER_ID = "createuserid";
	public static final String CURRENT_AMOUNT = "nowoamt";
	public static final String DISPLAY_INFO = "displayinfo";
	public static final String IS_SELECTED = "isselected";
	public static final String LIST_KEY = "listkey";
	public static final String NO_WRITE_OFF_AMT = "woamt";
	public static final String OPERATOR_USER_ID = "businessuserid";
	public static final String ORIGINAL_AMT = "woamt";
	public static final String ORIGINAL_DEBT_AMT = "woamt";
	public static final String PREVIOUS_AMOUNT = "lastnowoamt";
	public static final String SELECTED_LIST_KEY = "listkey";
	public static final String SORT_INDEX = "sortindex";
	public static final String THIS_WRITE_OFF_AMT = "nowoamt";
	public static final String UNCLEARED_AMOUNT = "woamt";
	public static final String WO_AMT = "nowoamt";
	public static final String WRITE_OFF_AMT = "nowoamt";

	private String billType;

	public ReceivePayBillFieldKeys(Context context, List objects, String billType) {
		super(context, 0, objects);
		this.billType = billType;
	}

	/** The open bills to write off, grouped by LIST_KEY; a picked bill shows what this write-off takes. */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = MoneyListRows.row(getContext(), convertView, parent);
		Map row = (Map) getItem(position);
		if (MoneyListRows.isHeader(row))
			return MoneyListRows.header(view, MoneyListRows.get(row, LIST_KEY));
		String info = MoneyListRows.get(row, BUSI_TYPE) + "  " + MoneyListRows.get(row, DISPLAY_INFO);
		// Boolean.parseBoolean is true only for "true" in any letter case. So "1", "yes" or an
		// empty isselected leaves the row unselected, with no 本次核销 prefix.
		if (Boolean.parseBoolean(MoneyListRows.get(row, IS_SELECTED)))
			info = "✔ 本次核销 " + MoneyListRows.get(row, CURRENT_AMOUNT) + "  " + info;
		// When billno is empty the title falls back to businesscode, so a bill without its own
		// number still shows an identifier.
		String no = MoneyListRows.get(row, BILL_NO);
		return MoneyListRows.bind(view, no.length() > 0 ? no : MoneyListRows.get(row, BUSINESS_NO),
				MoneyListRows.get(row, AMOUNT), info);
	}
}
