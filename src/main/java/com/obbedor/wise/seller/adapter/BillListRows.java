package com.obbedor.wise.seller.adapter;

import android.view.View;
import android.widget.TextView;

import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.wise.seller.R;

import java.util.Map;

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

	/**
	 * A row of a list whose rows show the views ids: a header row (ServerResponse.KEY_IS_HEADER) shows text in the
	 * first of them and hides the others, any other row shows them all. Answers whether the row is a header.
	 */
	public static boolean header(View view, Map row, String text, int... ids) {
		boolean header = Boolean.TRUE.equals(row.get(ServerResponse.KEY_IS_HEADER));
		for (int i = 1; i < ids.length; i++)
			view.findViewById(ids[i]).setVisibility(header ? View.GONE : View.VISIBLE);
		if (header)
			((TextView) view.findViewById(ids[0])).setText(text);
		return header;
	}
}
