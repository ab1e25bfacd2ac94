package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters whose rows the user picks (serial numbers, package templates). The
 * picks are shared statics, so a list screen clears them when it reloads; each subclass draws its
 * own rows.
 */
public abstract class BaseSerialAdapter extends ArrayAdapter {

	/** The rows picked in the list now on screen. */
	public static List selectedItems = new ArrayList();

	/** The serial numbers held as picked from an earlier list. */
	public static List selectedList = new ArrayList();

	public BaseSerialAdapter(Context context, List objects) {
		super(context, 0, objects);
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
}
