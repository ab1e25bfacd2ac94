/*
 * Shows only the warehouse name in each pick-list row; the second and third texts handed to the
 * row adapter are empty strings.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The rows of the warehouse pick list.
 */
public class WarehouseListAdapter extends BaseRowAdapter {

	public static final String WAREHOUSE_ID = "WarehouseId";
	public static final String WAREHOUSE_NAME = "WarehouseName";

	public WarehouseListAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	@Override
	public String[] rowTexts(Map row) {
		return new String[] { value(row, WAREHOUSE_NAME), "", "" };
	}
}
