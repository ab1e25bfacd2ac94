/*
 * Shows each store row by its BranchName alone, with the other two texts of the BaseRowAdapter row
 * left empty; the BranchId under STORE_ID is not drawn.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The rows of the store pick list.
 */
public class StoreListAdapter extends BaseRowAdapter {

	public static final String STORE_ID = "BranchId";
	public static final String STORE_NAME = "BranchName";

	public StoreListAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	@Override
	public String[] rowTexts(Map row) {
		return new String[] { value(row, STORE_NAME), "", "" };
	}
}
