package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * Base of the report lists' adapters: each row (a Map of the report's keys) shows a title, a
 * second line, an amount and a note in report_list_item; a group head (a row marked IsHeader by
 * BaseListActivity.onDataLoaded) shows one line in report_list_header.
 */
public abstract class ReportRowAdapter extends ArrayAdapter {

	public ReportRowAdapter(Context context, List rows) {
		super(context, 0, rows);
	}

	/** The texts of a row: title, second line, amount, note. */
	abstract String[] texts(Map row);

	/** The text of a group head; the subclasses that group their rows say it. */
	String header(Map row) {
		return "";
	}

	static String value(Map row, String key) {
		return PermissionUtil.getMapValue(row, key);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? 1 : 0;
	}

	boolean isHeader(int position) {
		return Boolean.TRUE.equals(((Map) getItem(position)).get(ServerResponse.KEY_IS_HEADER));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map row = (Map) getItem(position);
		if (isHeader(position)) {
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.report_list_header, parent, false);
			((TextView) convertView.findViewById(R.id.header_text)).setText(header(row));
			return convertView;
		}
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.report_list_item, parent, false);
		String[] texts = texts(row);
		int[] ids = { R.id.item_title, R.id.item_sub, R.id.item_amt, R.id.item_note };
		for (int i = 0; i < ids.length; i++) {
			TextView tv = (TextView) convertView.findViewById(ids[i]);
			tv.setText(i < texts.length ? texts[i] : "");
			tv.setVisibility(i < texts.length && texts[i].length() > 0 ? View.VISIBLE : View.GONE);
		}
		return convertView;
	}
}
