/*
 * Turns each map row of the sale report into the texts ReportRowAdapter draws, choosing the
 * product or the client layout by the tab type given at construction. Row values come through
 * value(row, key), and amounts and counts go through StringUtils' formatters, so this class only
 * picks keys and builds the labels.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 销售报表列表：tabType "0" 按商品，"1" 按客户；each row shows the name, the sale amount, the count and the
 * gross profit. The keys are the columns of queryProductSaleListReport's rows.
 */
public class SaleReportAdapter extends ReportRowAdapter {
	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_SPEC = "ProductForm";
	public static final String PRODUCT_IMG = "ProductImg";
	public static final String PRODUCT_PROPERTY = "PropertyText";
	public static final String BARCODE = "BarCode";
	public static final String WAREHOUSE_NAME = "WarehouseName";
	public static final String BRANCH_NAME = "BranchName";
	public static final String IS_DECIMAL = "IsDecimal";
	public static final String UNIT_NAME = "UnitName";
	public static final String SALE_COUNT = "SaleCount";
	public static final String SALE_AMT = "SaleAmt";
	public static final String SALE_AVERAGE = "SaleAverage";
	public static final String SALE_PROFIT = "SaleProfit";
	public static final String SALE_PROFIT_RATE = "SaleProfitRate";
	public static final String RETURN_COUNT = "ReturnCount";
	public static final String RETURN_AMT = "ReturnAmt";
	public static final String TAX_AMT = "TaxAmt";
	public static final String CLIENT_ID = "ClientId";
	public static final String CLIENT_NAME = "ClientName";
	/** 客户购买的商品总数 */
	public static final String CLIENT_SALE_COUNT = "ClientSaleCount";

	/**
	 * No setter is shown, so the tab type is fixed for the adapter's life, and texts reads it
	 * again for every row.
	 */
	private String tabType;

	public SaleReportAdapter(Context context, List rows, String tabType) {
		super(context, rows);
		this.tabType = tabType;
	}

	@Override
	String[] texts(Map row) {
		// Built once before the branch because both layouts end their last text with the same
		// gross profit label.
		String profit = "毛利：" + StringUtils.formatAmount(value(row, SALE_PROFIT));
		// Any value other than the exact string "1" falls through to the product layout, null and
		// "0" included; putting the constant first keeps a null tab type from throwing.
		if ("1".equals(tabType))
			return new String[] { value(row, CLIENT_NAME), "", StringUtils.formatAmount(value(row, SALE_AMT)),
					"数量：" + StringUtils.formatCount(value(row, CLIENT_SALE_COUNT)) + "  " + profit };
		// The code and spec are joined by one space and then trimmed, so a row with an empty code
		// shows just its spec and no leading blank. The unit name follows the formatted count with
		// no space between them.
		return new String[] { value(row, PRODUCT_NAME), (value(row, PRODUCT_CODE) + " " + value(row, PRODUCT_SPEC)).trim(),
				StringUtils.formatAmount(value(row, SALE_AMT)),
				"数量：" + StringUtils.formatCount(value(row, SALE_COUNT)) + value(row, UNIT_NAME) + "  " + profit };
	}
}
