/*
 * Draws each stock count product row into taking_list_item. The row shows name and code, then the
 * labelled book and counted counts with their unit, then the overage and shortage on one line.
 * Every value is shown as the row holds it, with no count formatting.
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
 * The product rows of a stock count (book count, counted count, over and short) on each of its tabs.
 */
public class TakingListAdapter extends ArrayAdapter {

	public static final String TAK_ID = "TakId";
	/**
	 * BILL_NO holds the key ProductName and DATE holds the key ProductCode; getView fills the
	 * product name and code texts from them.
	 */
	public static final String BILL_NO = "ProductName";
	public static final String DATE = "ProductCode";
	public static final String PRODUCT_IMAGE = "ProductImg";
	public static final String PRODUCT_IMAGE_URL = "ProductImgUrl";
	public static final String BOOK_COUNT = "TakSaveCount";
	public static final String REAL_COUNT = "TakRealCount";
	public static final String OVERAGE_COUNT = "OverageCount";
	public static final String SHORTAGE_COUNT = "ShortageCount";
	public static final String LOCATION = "WarehouseName";
	public static final String UNIT = "UnitName";
	public static final String BOOK_COUNT_COLOR = "SaveCountColor";
	public static final String REAL_COUNT_COLOR = "RealCountColor";
	public static final String SHOW_MULTI_ICON = "ShowMultiIcon";
	public static final String OPEN_UNIT_CONVERSION = "OpenUnitConversion";
	public static final String SN_COUNT = "SnCount";
	public static final String FIT_SN_COUNT = "FitSnCount";

	/** 1: counted rows, 3: rows with a difference. */
	private int tab;

	public TakingListAdapter(Context context, List dataList, int tab) {
		// Resource id 0 because getView inflates taking_list_item itself.
		super(context, 0, dataList);
		this.tab = tab;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.taking_list_item, parent, false);
		// All five texts are reset on each bind, so a recycled row carries nothing over. The unit
		// name follows each count with no space, giving 账面：10 directly followed by the unit.
		Map row = (Map) getItem(position);
		((TextView) view.findViewById(R.id.taking_product_name)).setText(PermissionUtil.getMapValue(row, BILL_NO));
		((TextView) view.findViewById(R.id.taking_product_code)).setText(PermissionUtil.getMapValue(row, DATE));
		((TextView) view.findViewById(R.id.taking_book_count)).setText("账面：" + PermissionUtil.getMapValue(row, BOOK_COUNT) + PermissionUtil.getMapValue(row, UNIT));
		((TextView) view.findViewById(R.id.taking_real_count)).setText("实盘：" + PermissionUtil.getMapValue(row, REAL_COUNT) + PermissionUtil.getMapValue(row, UNIT));
		((TextView) view.findViewById(R.id.taking_diff)).setText("盘盈：" + PermissionUtil.getMapValue(row, OVERAGE_COUNT) + "  盘亏：" + PermissionUtil.getMapValue(row, SHORTAGE_COUNT));
		return view;
	}
}
