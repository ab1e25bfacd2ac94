/*
 * Builds two texts per pick-list row from warehouse, account or handler maps. The first text joins
 * the warehouse, account and handler names, so one adapter serves all three kinds. The second
 * joins the branch name and address, and the third text is empty.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The rows of the pick list with a head: warehouses with their store and address, accounts, handlers.
 */
public class CommonSelectAdapter extends BaseRowAdapter {

	public static final String BRANCH_ID = "BranchId";
	public static final String BRANCH_NAME = "BranchName";
	public static final String WAREHOUSE_ID = "WarehouseId";
	public static final String WAREHOUSE_NAME = "WarehouseName";
	public static final String WAREHOUSE_ADDRESS = "Address";
	public static final String HANDLER_ID = "UserId";
	public static final String HANDLER_NAME = "UserName";
	public static final String ACCOUNT_ID = "AccountId";
	public static final String ACCOUNT_NAME = "AccountName";

	public CommonSelectAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	@Override
	public String[] rowTexts(Map row) {
		return new String[] { join(value(row, WAREHOUSE_NAME), value(row, ACCOUNT_NAME), value(row, HANDLER_NAME)), join(value(row, BRANCH_NAME), value(row, WAREHOUSE_ADDRESS)), "" };
	}
}
