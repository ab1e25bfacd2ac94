package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Base of the lists of bills waiting to go in or out: the keys every such row holds.
 */
public abstract class BaseIOListAdapter extends ArrayAdapter {

	public static final String PARAM_IO_ID = "IOId";
	public static final String PARAM_BUSI_TYPE = "BusiType";
	public static final String PARAM_IO_STATE = "IOState";

	public BaseIOListAdapter(Context context, List dataList) {
		super(context, 0, dataList);
	}
}
