/*
 * Lists serial numbers, each with a check box, and keeps the picked ones as SerialId values in
 * BaseSerialAdapter's selectedItems. The constructor seeds that collection from an earlier pick, a
 * tap on a row toggles that row's id in it, and getSelectedList hands the same collection back.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * The serial numbers to pick for a bill line; a tap on a row picks it or drops it.
 */
public class SerialNumberAdapter extends BaseSerialAdapter {

	public static final String KEY_SERIAL_ID = "SerialId";
	public static final String KEY_SERIAL_NO = "SerialNo";
	public static final String KEY_SN_STATE = "SerialState";
	public static final String KEY_REMARK = "Remark";

	public SerialNumberAdapter(Context context, List dataList, List selectedList) {
		super(context, dataList);
		if (selectedList != null) {
			// The collection is cleared first so that only the given ids count as picked. When the
			// list is null, the selection is left as the base class set it.
			selectedItems.clear();
			selectedItems.addAll(selectedList);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.serial_number_item, parent, false);
		Map row = (Map) getItem(position);
		((TextView) view.findViewById(R.id.serial_no)).setText(PermissionUtil.getMapValue(row, KEY_SERIAL_NO));
		((TextView) view.findViewById(R.id.serial_remark)).setText(PermissionUtil.getMapValue(row, KEY_REMARK));
		final String serialId = PermissionUtil.getMapValue(row, KEY_SERIAL_ID);
		final android.widget.CheckBox check = (android.widget.CheckBox) view.findViewById(R.id.serial_check);
		// Set on every bind, because a recycled view would otherwise show the check state of the
		// row it last held.
		check.setChecked(selectedItems.contains(serialId));
		// The listener is replaced on each bind, so the captured serialId and check box always
		// belong to the row now shown.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selectedItems.contains(serialId))
					selectedItems.remove(serialId);
				else
					selectedItems.add(serialId);
				check.setChecked(selectedItems.contains(serialId));
			}
		});
		return view;
	}

	/** The ids (SerialId) of the serial numbers picked. */
	public List getSelectedList() {
		// Returns the adapter's own collection, not a copy, so later taps still change what the
		// caller holds.
		return selectedItems;
	}
}
