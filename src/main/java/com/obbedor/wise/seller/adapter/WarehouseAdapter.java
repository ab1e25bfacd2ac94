/*
 * Turns warehouse rows into three texts for the shared row adapter and gives each row its store
 * name as header text. The third text puts a stopped warehouse before the default mark, so a
 * stopped default warehouse shows only 停用.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The rows of the warehouse list: name, code, contact; grouped by store when the list has stores.
 */
public class WarehouseAdapter extends BaseRowAdapter {

	public static final String WAREHOUSE_ID = "WarehouseId";
	public static final String WAREHOUSE_CODE = "WarehouseCode";
	public static final String WAREHOUSE_NAME = "WarehouseName";
	/**
	 * The store (branch) name; headerText returns it for each row.
	 */
	public static final String LIST_FIELD_4 = "BranchName";
	public static final String LINKMAN = "LinkMan";
	public static final String TEL = "Tel";
	public static final String REMARK = "Remark";
	public static final String EMAIL = "Email";
	public static final String ZIPCODE = "ZipCode";
	public static final String ADDRESS = "Address";
	public static final String LIST_FIELD_11 = "CreateDate";
	public static final String LIST_FIELD_12 = "CreateUserName";
	public static final String STATE = "WarehouseState";
	public static final String IS_DEFAULT = "IsDefault";
	public static final String IS_SYS = "IsSys";
	public static final String LIST_FIELD_16 = "ProductCount";
	/**
	 * Holds the same key as BRANCH_ID.
	 */
	public static final String STORE_FIELD = "BranchId";
	public static final String LIST_FIELD_18 = "BranchCode";
	public static final String BRANCH_ID = "BranchId";

	public WarehouseAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	@Override
	public String[] rowTexts(Map row) {
		// Code, link man and phone are joined into the second text; WarehouseState "1" gives 停用
		// (stopped), else IsDefault "1" gives 默认 (default), else an empty text.
		return new String[] { value(row, WAREHOUSE_NAME), join(value(row, WAREHOUSE_CODE), value(row, LINKMAN), value(row, TEL)),
				"1".equals(value(row, STATE)) ? "停用" : ("1".equals(value(row, IS_DEFAULT)) ? "默认" : "") };
	}

	@Override
	public String headerText(Map row) {
		return value(row, LIST_FIELD_4);
	}
}
