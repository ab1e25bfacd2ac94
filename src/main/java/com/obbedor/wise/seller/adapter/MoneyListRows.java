package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.wise.seller.R;

import java.util.Map;

/**
 * The row of the money lists (receipts and payments, income and spending, running account,
 * transfers, write-offs): a group header row (a copy of the first row of its group, marked
 * ServerResponse.KEY_IS_HEADER) shows only the group's value; a data row shows a title, an amount
 * and a line of details.
 */
class MoneyListRows {

	static View row(Context context, View convertView, ViewGroup parent) {
		return convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.money_list_item, parent, false);
	}

	static boolean isHeader(Map row) {
		return row.containsKey(ServerResponse.KEY_IS_HEADER);
	}

	/** Shows the header row of the group that row begins. */
	static View header(View view, String text) {
		view.findViewById(R.id.item_body).setVisibility(View.GONE);
		view.findViewById(R.id.item_header).setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.item_header)).setText(text);
		return view;
	}

	static View bind(View view, String title, String amount, String info) {
		view.findViewById(R.id.item_header).setVisibility(View.GONE);
		view.findViewById(R.id.item_body).setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.item_title)).setText(title);
		((TextView) view.findViewById(R.id.item_amount)).setText(amount);
		((TextView) view.findViewById(R.id.item_info)).setText(info);
		return view;
	}

	static String get(Map row, String key) {
		return PermissionUtil.getMapValue(row, key);
	}
}
