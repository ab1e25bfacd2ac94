package com.obbedor.wise.seller.adapter;

import android.view.View;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

/**
 * The bill lists group their rows by date: a header row (ServerResponse.KEY_IS_HEADER) shows the
 * date alone in the bill_list_item row, a bill row shows every field.
 */
public class BillListRows {

	private static final int[] ROW_FIELDS = { R.id.bill_state, R.id.bill_client, R.id.bill_amount, R.id.bill_warehouse, R.id.bill_date };

	public static void showHeader(View view, String date) {
		((TextView) view.findViewById(R.id.bill_no)).setText(date);
		for (int id : ROW_FIELDS)
			view.findViewById(id).setVisibility(View.GONE);
	}

	public static void showRow(View view) {
		for (int id : ROW_FIELDS)
			view.findViewById(id).setVisibility(View.VISIBLE);
	}
}
