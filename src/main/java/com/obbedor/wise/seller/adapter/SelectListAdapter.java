package com.obbedor.wise.seller.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The rows of the common pick list: stores, units, property texts, named codes or projects, by the name the row holds.
 */
public class SelectListAdapter extends BaseRowAdapter {


	public SelectListAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	@Override
	public String[] rowTexts(Map row) {
		return new String[] { first(row), "", "" };
	}

	private static String first(Map row) {
		String[] keys = { "BranchName", UnitKeys.UNIT_NAME, "PropertyText", "ProjectName", "Name" };
		for (String key : keys) {
			if (value(row, key).length() > 0)
				return value(row, key);
		}
		return "";
	}
}
