/*
 * Lists the warehouses in a JSON array using the shared base_row_item layout. The warehouse name
 * is the row name, the branch name is its info and the product count is its value, each read with
 * optString. Items are the array's JSON objects, and positions double as item ids.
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
 * The warehouses that hold a product, with its count in each (where its serial numbers are
 * entered), straight from the list's array.
 */
public class SnWarehouseAdapter extends BaseAdapter {

	public static final String WAREHOUSE_ID = "WarehouseId";
	public static final String WAREHOUSE_NAME = "WarehouseName";
	public static final String BRANCH_NAME = "BranchName";
	public static final String PRODUCT_COUNT = "ProductCount";

	private Context context;
	private JSONArray warehouses;

	public SnWarehouseAdapter(Context context, JSONArray warehouses) {
		this.context = context;
		this.warehouses = warehouses;
	}

	@Override
	public int getCount() {
		// A null array is treated as an empty list.
		return warehouses == null ? 0 : warehouses.length();
	}

	@Override
	public Object getItem(int position) {
		return warehouses.optJSONObject(position);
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
		// optString gives an empty string for a missing key, so a warehouse without a count shows
		// a blank value.
		JSONObject row = warehouses.optJSONObject(position);
		((TextView) view.findViewById(R.id.row_name)).setText(row.optString(WAREHOUSE_NAME));
		((TextView) view.findViewById(R.id.row_info)).setText(row.optString(BRANCH_NAME));
		((TextView) view.findViewById(R.id.row_value)).setText(row.optString(PRODUCT_COUNT));
		return view;
	}
}
