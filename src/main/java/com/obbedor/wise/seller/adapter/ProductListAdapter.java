/*
 * Gives BaseRowAdapter the three texts of a product row with its beginning stock, read from the
 * keys listed here.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The rows of the products with their beginning stock.
 */
public class ProductListAdapter extends BaseRowAdapter {

	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_CODE = "ProductCode";
	/**
	 * Same key as PRODUCT_CODE; both read "ProductCode".
	 */
	public static final String PRODUCT_NO = "ProductCode";
	public static final String PRODUCT_SPEC = "ProductForm";
	public static final String PRODUCT_PROPERTY = "PropertyText";
	public static final String PRODUCT_IMAGE = "ProductImg";
	public static final String BARCODE = "BarCode";
	public static final String UNIT_NAME = "UnitName";
	public static final String STOCK_COUNT = "InitCount";
	public static final String INIT_PRICE = "InitPrice";
	public static final String INIT_AMOUNT = "InitAmt";

	public ProductListAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	/**
	 * Returns the name, then code, spec and property combined by the base class's join, then the
	 * beginning count joined with the unit name.
	 */
	@Override
	public String[] rowTexts(Map row) {
		return new String[] { value(row, PRODUCT_NAME), join(value(row, PRODUCT_CODE), value(row, PRODUCT_SPEC), value(row, PRODUCT_PROPERTY)),
				join(value(row, STOCK_COUNT), value(row, UNIT_NAME)) };
	}
}
