package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 客户销售流水：the lines one client bought or returned, grouped under their day; each shows the bill and its
 * number, the product, the count and price. The keys are those of SaleProductDetailAdapter (the same report
 * answers both screens).
 */
public class SaleClientDetailAdapter extends ReportRowAdapter {
	public static final String LIST_FIELD = SaleProductDetailAdapter.LIST_FIELD;
	public static final String SALE_ID_FIELD = SaleProductDetailAdapter.SALE_ID_FIELD;
	public static final String SALE_NO_FIELD = SaleProductDetailAdapter.SALE_NO_FIELD;
	public static final String BILL_TYPE_FIELD = SaleProductDetailAdapter.BILL_TYPE_FIELD;
	public static final String WRITE_BACK_FIELD = SaleProductDetailAdapter.WRITE_BACK_FIELD;
	public static final String QUANTITY_FIELD = SaleProductDetailAdapter.QUANTITY_FIELD;
	public static final String PRICE_FIELD = SaleProductDetailAdapter.PRICE_FIELD;
	public static final String REMARK_FIELD = SaleProductDetailAdapter.REMARK_FIELD;
	/** The other side of a client's line: the product's name. */
	public static final String CLIENT_NAME_FIELD = "ProductName";

	public SaleClientDetailAdapter(Context context, List rows) {
		super(context, rows);
	}

	@Override
	String header(Map row) {
		return value(row, LIST_FIELD);
	}

	@Override
	String[] texts(Map row) {
		double amt = StringUtils.parseNumber(value(row, QUANTITY_FIELD)) * StringUtils.parseNumber(value(row, PRICE_FIELD));
		return new String[] { value(row, CLIENT_NAME_FIELD),
				("0".equals(value(row, BILL_TYPE_FIELD)) ? "销售单 " : "销售退货单 ") + value(row, SALE_NO_FIELD),
				StringUtils.formatAmount(amt),
				"数量：" + StringUtils.formatCount(value(row, QUANTITY_FIELD)) + "  单价：" + StringUtils.formatPrice(value(row, PRICE_FIELD)) };
	}
}
