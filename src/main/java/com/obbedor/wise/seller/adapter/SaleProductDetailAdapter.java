package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 商品销售流水：one product's sale lines grouped under their day; each shows the bill (销售单 BillType 0,
 * 销售退货单 1) and its number, the client, the amount, count, price and profit. The keys are the columns of
 * queryProductSaleDetailReport's BillList.
 */
public class SaleProductDetailAdapter extends ReportRowAdapter {
	/** The day the rows are grouped by. */
	public static final String LIST_FIELD = "BillDate";
	public static final String SALE_ID_FIELD = "BillId";
	public static final String SALE_NO_FIELD = "BillNo";
	public static final String BILL_TYPE_FIELD = "BillType";
	public static final String WRITE_BACK_FIELD = "WriteBack";
	/** The other side of a product's line: the client's name. */
	public static final String PRODUCT_CODE_FIELD = "ClientName";
	public static final String UNIT_FIELD = "UnitName";
	public static final String QUANTITY_FIELD = "Count";
	public static final String PRICE_FIELD = "Price";
	public static final String AMOUNT_FIELD = "Amt";
	public static final String PROFIT_FIELD = "Profit";
	public static final String REMARK_FIELD = "Remark";
	public static final String CREATOR_FIELD = "CreateUserId";
	public static final String OPERATOR_FIELD = "OperatorId";

	private boolean oneBranch;

	public SaleProductDetailAdapter(Context context, List rows, boolean oneBranch) {
		super(context, rows);
		this.oneBranch = oneBranch;
	}

	@Override
	String header(Map row) {
		return value(row, LIST_FIELD);
	}

	@Override
	String[] texts(Map row) {
		String note = "数量：" + StringUtils.formatCount(value(row, QUANTITY_FIELD)) + value(row, UNIT_FIELD) + "  单价："
				+ StringUtils.formatPrice(value(row, PRICE_FIELD));
		if (value(row, PROFIT_FIELD).length() > 0)
			note += "  毛利：" + StringUtils.formatAmount(value(row, PROFIT_FIELD));
		return new String[] { ("0".equals(value(row, BILL_TYPE_FIELD)) ? "销售单 " : "销售退货单 ") + value(row, SALE_NO_FIELD),
				value(row, PRODUCT_CODE_FIELD), StringUtils.formatAmount(value(row, AMOUNT_FIELD)), note };
	}
}
