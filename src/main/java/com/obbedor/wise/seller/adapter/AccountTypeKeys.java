/*
 * Holds the keys of income and expense project rows and draws each row in a single step through
 * MoneyListRows, with no check for header rows.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.Map;

/**
 * Keys of the income and expense project rows (cp_incomeandpay_project).
 */
public class AccountTypeKeys extends ArrayAdapter {

	/**
	 * ID and TYPE_ID both read "ProjectId", and NAME and TYPE_NAME both read "ProjectName", so
	 * either constant of a pair reads the same field.
	 */
	public static final String ID = "ProjectId";
	public static final String IS_EDIT = "IsEdit";
	public static final String NAME = "ProjectName";
	public static final String ORDER_NO = "OrderNo";
	public static final String REMARK = "Remark";
	public static final String SYS_FLAG = "IsSys";
	public static final String TYPE = "ProjectType";
	public static final String TYPE_ID = "ProjectId";
	public static final String TYPE_NAME = "ProjectName";

	public AccountTypeKeys(Context context, List objects) {
		super(context, 0, objects);
	}

	/** 收支项目: the project's name, and its remark. */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Passes "" as the value text, so only the name and the remark come from the row.
		Map row = (Map) getItem(position);
		return MoneyListRows.bind(MoneyListRows.row(getContext(), convertView, parent), MoneyListRows.get(row, NAME), "",
				MoneyListRows.get(row, REMARK));
	}
}
