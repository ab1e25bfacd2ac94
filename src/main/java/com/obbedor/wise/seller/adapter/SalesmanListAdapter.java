/*
 * Shows each salesman row by its user name alone and leaves the second and third texts of the
 * BaseRowAdapter row empty; USER_ID is not drawn.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The rows of the salesman pick list.
 */
public class SalesmanListAdapter extends BaseRowAdapter {

	public static final String USER_ID = "UserId";
	public static final String USER_NAME = "UserName";

	public SalesmanListAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	@Override
	public String[] rowTexts(Map row) {
		return new String[] { value(row, USER_NAME), "", "" };
	}
}
