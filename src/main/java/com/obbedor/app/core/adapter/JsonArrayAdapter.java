/*
 * Keeps the client JSONArray and a list of the rows shown now. match builds that list from every
 * row, both in the constructor and on each filter query. The row views and the completion text
 * read ClientName from those rows, so picking a row puts its name, not its JSON, into the text
 * field.
 */
package com.obbedor.app.core.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 可输入下拉框的客户选项
 * The dropdown of an AutoCompleteTextView over client rows ({"ClientId", "ClientName"}). It shows
 * and fills in ClientName; typing narrows the list to the names that contain what was typed.
 */
public class JsonArrayAdapter extends BaseAdapter implements Filterable {
	public static final String KEY_NAME = "ClientName";

	private final JSONArray items;
	private final Activity activity;
	private List<JSONObject> shown;

	public JsonArrayAdapter(JSONArray items, Context context, Activity activity) {
		// A null array becomes an empty one, so match and getCount work on zero rows instead of
		// failing.
		this.items = items == null ? new JSONArray() : items;
		this.activity = activity;
		this.shown = match("");
	}

	/**
	 * Entries that are not JSON objects are skipped. A row without ClientName counts as "", so it
	 * shows only for empty input. For example, names "Li Ming" and "Wang Li" with text "Li" keep
	 * both rows.
	 */
	private List<JSONObject> match(String text) {
		List<JSONObject> matched = new ArrayList<JSONObject>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item != null && (text.length() == 0 || item.optString(KEY_NAME, "").contains(text)))
				matched.add(item);
		}
		return matched;
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public Object getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null)
			view = (TextView) activity.getLayoutInflater().inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		view.setText(shown.get(position).optString(KEY_NAME, ""));
		return view;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Null or blank input is trimmed to "", which matches every object row.
				List<JSONObject> matched = match(constraint == null ? "" : constraint.toString().trim());
				FilterResults results = new FilterResults();
				results.values = matched;
				results.count = matched.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				shown = (List<JSONObject>) results.values;
				// Zero matches invalidate the data set instead of only reporting a change.
				if (results.count > 0)
					notifyDataSetChanged();
				else
					notifyDataSetInvalidated();
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				return ((JSONObject) resultValue).optString(KEY_NAME, "");
			}
		};
	}
}
