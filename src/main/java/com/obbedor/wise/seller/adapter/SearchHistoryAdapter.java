/*
 * Lists earlier search words from a JSON array, one inflated search_history_item per entry, each
 * showing its HisKey text. The adapter keeps the array reference it was given, and each item is
 * that entry's JSON object.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.wise.seller.R;

import org.json.JSONArray;

/**
 * The words searched before (T_History rows, newest first); an item is the row's JSON object.
 */
public class SearchHistoryAdapter extends BaseAdapter {
	private final Context context;
	private final JSONArray history;

	public SearchHistoryAdapter(Context context, JSONArray history) {
		this.context = context;
		this.history = history;
	}

	@Override
	public int getCount() {
		// A null array counts as an empty list, so the adapter can be built before any history is
		// loaded.
		return history == null ? 0 : history.length();
	}

	@Override
	public Object getItem(int position) {
		return history.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and only its one text is reset.
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.search_history_item, parent, false);
		((TextView) view.findViewById(R.id.history_key)).setText(PermissionUtil.getJsonString(history.optJSONObject(position), "HisKey"));
		return view;
	}
}
