/*
 * Adapter over a JSONArray of handler objects for the sale list's filter, using the same
 * operater_list_item layout and OperaterFields keys as OperaterAdapter. The count and the items
 * come straight from the array, the item id is its position, and the check mark is always hidden.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

import org.json.JSONArray;

/**
 * The rows of the sale list's employee / shop guide filter: one JSON row each (UserName,
 * BranchName), the first one being the "all" choice.
 */
public class OperatorListAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Held by reference and read on every call, so changes to this array show once the list is
	 * refreshed.
	 */
	private final JSONArray rows;

	public OperatorListAdapter(Context context, JSONArray rows) {
		this.context = context;
		this.rows = rows;
	}

	@Override
	public int getCount() {
		return rows.length();
	}

	@Override
	public Object getItem(int position) {
		// optJSONObject returns null when the entry at that position is not a JSON object.
		return rows.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.operater_list_item, parent, false);
		((TextView) view.findViewById(R.id.operater_name)).setText(rows.optJSONObject(position).optString(OperaterFields.OPERATER_NAME));
		((TextView) view.findViewById(R.id.operater_branch)).setText(rows.optJSONObject(position).optString(OperaterFields.BRANCH_NAME));
		((TextView) view.findViewById(R.id.operater_phone)).setText(rows.optJSONObject(position).optString(OperaterFields.TELEPHONE));
		view.findViewById(R.id.operater_check).setVisibility(View.GONE);
		return view;
	}
}
