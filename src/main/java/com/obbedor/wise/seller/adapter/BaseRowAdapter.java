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
 * Base of the plain base-data lists: each row shows a name, a line of details and a value on the
 * right, read from the row's map by the subclass's keys.
 */
public abstract class BaseRowAdapter extends ArrayAdapter {

	public BaseRowAdapter(Context context, List objects) {
		super(context, 0, objects);
	}

	/** The row's texts: name, details, value. */
	public abstract String[] rowTexts(Map row);

	/** The text of a group's header row (rows marked IsHeader by BaseListActivity.onDataLoaded). */
	public String headerText(Map row) {
		return "";
	}

	/** The non-empty parts joined by two spaces. */
	public static String join(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part == null || part.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append("  ");
			sb.append(part);
		}
		return sb.toString();
	}

	/** The value of key in the row, "" when absent. */
	public static String value(Map row, String key) {
		return PermissionUtil.getMapValue(row, key);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.base_row_item, parent, false);
		Map row = (Map) getItem(position);
		String[] texts = Boolean.TRUE.equals(row.get(ServerResponse.KEY_IS_HEADER))
				? new String[] { headerText(row), "", "" } : rowTexts(row);
		((TextView) view.findViewById(R.id.row_name)).setText(texts[0]);
		((TextView) view.findViewById(R.id.row_info)).setText(texts[1]);
		((TextView) view.findViewById(R.id.row_value)).setText(texts[2]);
		view.findViewById(R.id.row_info).setVisibility(texts[1].length() == 0 ? View.GONE : View.VISIBLE);
		return view;
	}
}
