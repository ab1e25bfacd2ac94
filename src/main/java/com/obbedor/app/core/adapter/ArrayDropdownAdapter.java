/*
 * Holds a fixed array of texts and a list of the ones shown now. Each filter query rebuilds that
 * list from the whole array, and the row views read it by position. The list starts as a copy of
 * every item, so the dropdown lists everything before anything is typed.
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

/**
 * 可输入下拉框的文字选项
 * The dropdown of an AutoCompleteTextView over a fixed list of texts. Typing narrows the list to
 * the texts that contain what was typed.
 */
public class ArrayDropdownAdapter extends BaseAdapter implements Filterable {
	private final String[] items;
	private final Activity activity;
	/**
	 * publishResults replaces this list whole; getCount, getItem and getView all read it.
	 */
	private List<String> shown;

	public ArrayDropdownAdapter(String[] items, Context context, Activity activity) {
		this.items = items;
		this.activity = activity;
		this.shown = new ArrayList<String>();
		for (int i = 0; i < items.length; i++) {
			shown.add(items[i]);
		}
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
		// A recycled row is reused, and a single-line dropdown row is inflated only when none is
		// passed in.
		TextView view = (TextView) convertView;
		if (view == null)
			view = (TextView) activity.getLayoutInflater().inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		view.setText(shown.get(position));
		return view;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<String> matched = new ArrayList<String>();
				// Null or blank input becomes "", which matches every item; spaces at either end
				// are dropped, so " ap" filters like "ap".
				String text = constraint == null ? "" : constraint.toString().trim();
				for (int i = 0; i < items.length; i++) {
					// The substring match is case-sensitive and runs over the full array, not the
					// shown list, so deleting typed characters widens the list again. For example
					// {"apple","grape","kiwi"} with "ap" gives ["apple","grape"].
					if (text.length() == 0 || items[i].contains(text))
						matched.add(items[i]);
				}
				FilterResults results = new FilterResults();
				results.values = matched;
				results.count = matched.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				shown = (List<String>) results.values;
				// Zero matches invalidate the data set instead of only reporting a change.
				if (results.count > 0)
					notifyDataSetChanged();
				else
					notifyDataSetInvalidated();
			}
		};
	}
}
