/*
 * Binds handler Map rows to operater_list_item and marks the row whose UserId equals the id given
 * at construction. The mark shows only when the row's id is non-empty and equal, so an empty id
 * never matches, even when selectedId is empty too.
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
 * The rows of the handler picker (a Map row each, keys in OperaterFields): name, branch and phone,
 * with a check mark on the handler picked before.
 */
public class OperaterAdapter extends ArrayAdapter {
	/**
	 * The id of the handler picked before; a null here matches no row, because equals is called on
	 * the row's id.
	 */
	private final String selectedId;

	public OperaterAdapter(Context context, List dataList, String selectedId) {
		super(context, 0, dataList);
		this.selectedId = selectedId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.operater_list_item, parent, false);
		Map row = (Map) getItem(position);
		String id = PermissionUtil.getMapValue(row, OperaterFields.OPERATER_ID);
		((TextView) view.findViewById(R.id.operater_name)).setText(PermissionUtil.getMapValue(row, OperaterFields.OPERATER_NAME));
		((TextView) view.findViewById(R.id.operater_branch)).setText(PermissionUtil.getMapValue(row, OperaterFields.BRANCH_NAME));
		((TextView) view.findViewById(R.id.operater_phone)).setText(PermissionUtil.getMapValue(row, OperaterFields.TELEPHONE));
		// GONE rather than INVISIBLE, so an unmarked row gives up the check icon's space.
		view.findViewById(R.id.operater_check).setVisibility(id.length() > 0 && id.equals(selectedId) ? View.VISIBLE : View.GONE);
		return view;
	}
}
