/*
 * Lists users for picking: each Map row shows its UserName as the first of three texts, and the
 * other two are empty.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The rows of the user (creator) pick list.
 */
public class CreatorListAdapter extends BaseRowAdapter {

	public static final String ITEM_ID = "UserId";
	public static final String ITEM_NAME = "UserName";

	public CreatorListAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	@Override
	public String[] rowTexts(Map row) {
		return new String[] { value(row, ITEM_NAME), "", "" };
	}
}
