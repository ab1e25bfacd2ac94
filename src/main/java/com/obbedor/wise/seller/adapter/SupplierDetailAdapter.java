package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 供应商进货流水：one supplier's bills, each under a head with its date, kind and number; the row shows the
 * amount and who handled it. The keys are the columns of queryProductBuyDetailReport's BillList; the screen
 * groups the rows by PRODUCT_COUNT, which is the bill's id (one head per bill).
 */
public class SupplierDetailAdapter extends ReportRowAdapter {
	public static final String BUY_DATE = BuyDetailAdapter.dateKey;
	public static final String BILL_NO = BuyDetailAdapter.buyNoKey;
	public static final String BILL_STATE = BuyDetailAdapter.typeKey;
	public static final String AUDIT_STATE = BuyDetailAdapter.writeBackKey;
	public static final String PRODUCT_COUNT = BuyDetailAdapter.idKey;
	public static final String AMOUNT = BuyDetailAdapter.amountKey;
	public static final String HANDLER_NAME = "OperatorName";

	public SupplierDetailAdapter(Context context, List rows) {
		super(context, rows);
	}

	@Override
	String header(Map row) {
		return value(row, BUY_DATE) + "  " + ("1".equals(value(row, BILL_STATE)) ? "进货单 " : "进货退货单 ") + value(row, BILL_NO)
				+ ("1".equals(value(row, AUDIT_STATE)) ? "（已红冲）" : "");
	}

	@Override
	String[] texts(Map row) {
		return new String[] { "经手人：" + value(row, HANDLER_NAME), "", StringUtils.formatAmount(value(row, AMOUNT)) };
	}
}
