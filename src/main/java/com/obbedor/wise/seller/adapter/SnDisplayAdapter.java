/*
 * Shows the serial numbers in a JSON array, one inflated inventory_sn_item per entry. Each row
 * shows its SerialNo and then, depending on the flag given at construction, either a stock state
 * label or the entry's remark.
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
 * The serial numbers of a bill line (or, for a stock count, of a counted product with their
 * state).
 */
public class SnDisplayAdapter extends BaseAdapter {

	private Context context;
	private JSONArray dataArray;
	private boolean isInventory;

	public SnDisplayAdapter(Context context, JSONArray dataArray, boolean isInventory) {
		this.context = context;
		this.dataArray = dataArray;
		this.isInventory = isInventory;
	}

	@Override
	public int getCount() {
		// The array must not be null, because its length is read directly.
		return dataArray.length();
	}

	@Override
	public Object getItem(int position) {
		return dataArray.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.inventory_sn_item, parent, false);
		JSONObject row = dataArray.optJSONObject(position);
		((TextView) view.findViewById(R.id.sn_code)).setText(row.optString("SerialNo"));
		// In the stock count case, only a SerialState of exactly "0" reads as 在库; any other value
		// reads as 不在库, an empty one included.
		if (isInventory)
			((TextView) view.findViewById(R.id.sn_status)).setText("0".equals(row.optString("SerialState")) ? "在库" : "不在库");
		else
			((TextView) view.findViewById(R.id.sn_status)).setText(row.optString("Remark"));
		return view;
	}
}
