/*
 * Turns each product row of the stock state list into four texts for ReportRowAdapter: the name, a
 * stock line with count, unit and code, the formatted stock amount, and a note of in and out
 * counts. The constructor flag fixes, for the whole adapter, whether the awaiting counts are added
 * to the note.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 库存状况列表：each product's name and code, its stock amount, its count now and its in/out counts in the
 * period. The keys are the columns of queryStockStateData's ProductList.
 */
public class StockStateListAdapter extends ReportRowAdapter {
	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_IMG = "ProductImg";
	public static final String PRODUCT_PROPERTY = "PropertyText";
	public static final String BAR_CODE = "BarCode";
	public static final String UNIT_NAME = "UnitName";
	public static final String IS_DECIMAL = "IsDecimal";
	public static final String STOCK_COUNT = "StockCount";
	public static final String PRODUCT_COST = "CostPrice";
	public static final String PRODUCT_AMT = "StockAmt";
	public static final String INIT_STOCK_COUNT = "InitStockCount";
	public static final String INPUT_STOCK_COUNT = "InStockCount";
	public static final String OUTPUT_STOCK_COUNT = "OutStockCount";
	public static final String W_IN_STOCK_COUNT = "WaitInCount";
	public static final String W_OUT_STOCK_COUNT = "WaitOutCount";
	public static final String AVAILABLE_STOCK = "AvailableStock";

	/** Whether the awaiting in/out counts show too. */
	private boolean showAwaiting;

	public StockStateListAdapter(Context context, List rows, boolean showAwaiting) {
		super(context, rows);
		this.showAwaiting = showAwaiting;
	}

	@Override
	String[] texts(Map row) {
		// The note always starts with the in and out counts. With showAwaiting set, the awaiting
		// in and out counts follow after two spaces, so one line carries four figures.
		String note = "入库：" + StringUtils.formatCount(value(row, INPUT_STOCK_COUNT)) + "  出库："
				+ StringUtils.formatCount(value(row, OUTPUT_STOCK_COUNT));
		if (showAwaiting)
			note += "  待入：" + StringUtils.formatCount(value(row, W_IN_STOCK_COUNT)) + "  待出："
					+ StringUtils.formatCount(value(row, W_OUT_STOCK_COUNT));
		// The unit follows the formatted stock count directly, and two spaces separate it from the
		// product code. The amount is formatted with formatAmount, while the counts use
		// formatCount.
		return new String[] { value(row, PRODUCT_NAME),
				"库存：" + StringUtils.formatCount(value(row, STOCK_COUNT)) + value(row, UNIT_NAME) + "  " + value(row, PRODUCT_CODE),
				StringUtils.formatAmount(value(row, PRODUCT_AMT)), note };
	}
}
