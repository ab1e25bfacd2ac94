package com.obbedor.wise.seller.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The warehouses that hold a product, with its count in each (picking where a serial number is).
 */
public class SnWarehouseAdapter extends BaseRowAdapter {

	public static final String WAREHOUSE_ID = "WarehouseId";
	public static final String WAREHOUSE_NAME = "WarehouseName";
	public static final String BRANCH_NAME = "BranchName";
	public static final String PRODUCT_COUNT = "ProductCount";

	public SnWarehouseAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	@Override
	public String[] rowTexts(Map row) {
		return new String[] { value(row, WAREHOUSE_NAME), value(row, BRANCH_NAME), value(row, PRODUCT_COUNT) };
	}
}
