/*
 * Feeds a pick list straight from a JSON array of unit objects, one row per element, without
 * turning them into maps. Each row shows the unit name and marks with 小数 the units whose IsDecimal
 * is "1"; the info line of the shared row layout is hidden.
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
import org.json.JSONObject;

/**
 * The rows of the unit pick list, straight from the answer's array: the unit's name, and whether
 * its counts take decimals.
 */
public class UnitListAdapter extends BaseAdapter {

	private Context context;
	private JSONArray units;

	public UnitListAdapter(Context context, JSONArray units) {
		this.context = context;
		this.units = units;
	}

	@Override
	public int getCount() {
		// A null array counts as empty, so the list never asks getItem or getView for a position
		// and their direct use of units is not reached.
		return units == null ? 0 : units.length();
	}

	@Override
	public Object getItem(int position) {
		return units.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.base_row_item, parent, false);
		JSONObject unit = units.optJSONObject(position);
		((TextView) view.findViewById(R.id.row_name)).setText(unit.optString(UnitKeys.UNIT_NAME));
		view.findViewById(R.id.row_info).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.row_value)).setText("1".equals(unit.optString(UnitKeys.IS_DECIMAL)) ? "小数" : "");
		return view;
	}
}
