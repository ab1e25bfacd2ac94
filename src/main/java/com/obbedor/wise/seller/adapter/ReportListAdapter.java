/*
 * Supplies the purchase report's four row texts (title, second line, amount, note) to
 * ReportRowAdapter, which lays them out and hides any empty one. The reportType fixed at
 * construction picks the layout. "0" gives supplier rows, and every other value gives product
 * rows. Amounts go through StringUtils.formatAmount and counts through formatCount.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 进货报表列表：reportType "1" 按商品（名称、编号规格、金额、进货与退货数量），"0" 按供应商（名称、金额、
 * 进货数量与退货金额）. The keys are the columns of queryBuyReportListData's rows.
 */
public class ReportListAdapter extends ReportRowAdapter {
	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_SPEC = "ProductForm";
	public static final String PRODUCT_IMG = "ProductImg";
	public static final String PRODUCT_PROPERTY = "PropertyText";
	public static final String IS_DECIMAL = "IsDecimal";
	public static final String UNIT_ID = "UnitId";
	public static final String UNIT_NAME = "UnitName";
	public static final String BUY_COUNT = "BuyCount";
	public static final String BUY_AMT = "BuyAmt";
	public static final String BUY_AVERAGE = "BuyAverage";
	public static final String RETURN_COUNT = "ReturnCount";
	public static final String RETURN_AMT = "ReturnAmt";
	public static final String TAX_AMT = "TaxAmt";
	public static final String TOTAL_AMT = "TotalAmt";
	public static final String SUPPLIER_ID = "SupplierId";
	public static final String SUPPLIER_NAME = "SupplierName";
	public static final String TOTAL_BUY_COUNT = "TotalBuyCount";

	/**
	 * Set once in the constructor and read on every texts call, so a different report type needs a
	 * new adapter.
	 */
	private String reportType;

	public ReportListAdapter(Context context, List rows, String reportType) {
		super(context, rows);
		this.reportType = reportType;
	}

	@Override
	String[] texts(Map row) {
		// Only the exact string "0" selects supplier rows. A null or any other value, not only
		// "1", falls through to product rows. A supplier row has an empty second line, which
		// ReportRowAdapter turns to GONE.
		if ("0".equals(reportType))
			return new String[] { value(row, SUPPLIER_NAME), "",
					StringUtils.formatAmount(value(row, BUY_AMT)),
					"进货数量：" + StringUtils.formatCount(value(row, TOTAL_BUY_COUNT)) + "  退货金额："
							+ StringUtils.formatAmount(value(row, RETURN_AMT)) };
		// Code and spec are joined by one space and trimmed, so a product with only one of them
		// shows no stray space. With neither, the line is empty and hidden. The unit name follows
		// each formatted count with no space between them.
		return new String[] { value(row, PRODUCT_NAME), (value(row, PRODUCT_CODE) + " " + value(row, PRODUCT_SPEC)).trim(),
				StringUtils.formatAmount(value(row, BUY_AMT)),
				"进货：" + StringUtils.formatCount(value(row, BUY_COUNT)) + value(row, UNIT_NAME) + "  退货："
						+ StringUtils.formatCount(value(row, RETURN_COUNT)) + value(row, UNIT_NAME) };
	}
}
