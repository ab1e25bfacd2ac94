/*
 * Turns each supplier's beginning payable row into three texts for BaseRowAdapter: the supplier
 * name, its code joined with the contact, and the beginning amount through formatMoney. Keys such
 * as PaidAmt, RemainAmt and CreateDate are not drawn here.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * The rows of the suppliers with their beginning payables.
 */
public class SupplierPayableAdapter extends BaseRowAdapter {

	public static final String INIT_ID = "InitId";
	public static final String SUPPLIER_ID = "SupplierId";
	public static final String SUPPLIER_NAME = "SupplierName";
	public static final String SUPPLIER_CODE = "SupplierCode";
	public static final String LINKMAN = "LinkMan";
	public static final String INIT_AMOUNT = "InitAmt";
	public static final String PAID_AMOUNT = "PaidAmt";
	public static final String REMAIN_AMOUNT = "RemainAmt";
	public static final String CREATE_TIME = "CreateDate";
	public static final String REMARK = "Remark";

	public SupplierPayableAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	@Override
	public String[] rowTexts(Map row) {
		// Unlike the supplier list, an empty amount is not suppressed here; it is passed straight
		// to formatMoney.
		return new String[] { value(row, SUPPLIER_NAME), join(value(row, SUPPLIER_CODE), value(row, LINKMAN)), StringUtils.formatMoney(value(row, INIT_AMOUNT)) };
	}
}
