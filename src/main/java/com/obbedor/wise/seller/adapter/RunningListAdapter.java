/*
 * Binds a product's stock running list into running_list_item, one Map per item.
 * BillListRows.header gets the row, its BusiDate text and the ids of all five text views. When it
 * returns true the item is a day head and the view is returned unchanged afterwards. Otherwise
 * each field is filled with the move time, bill number, warehouse, in and out counts, and the
 * stock left after the move.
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
 * The stock running list of a product: each bill that moved it, in or out, and the stock after it.
 */
public class RunningListAdapter extends ArrayAdapter {

	/**
	 * TIME reads CreateDate, which differs from MOVE_TIME (BusiTime), the value a row actually
	 * shows in running_date.
	 */
	public static final String TIME = "CreateDate";
	public static final String DATE = "BusiDate";
	/** The move's date with its time, shown on its row (DATE is its day, the header). */
	public static final String MOVE_TIME = "BusiTime";
	public static final String BILL_ID = "BillId";
	public static final String BILL_NO = "BillNo";
	public static final String BILL_TYPE = "BillType";
	public static final String BRANCH_NAME = "BranchName";
	public static final String BUSI_ID = "BusiId";
	public static final String BUSI_USER_ID = "BusiUserId";
	public static final String BUSI_USER_NAME = "BusiUserName";
	public static final String IN_COUNT = "InCount";
	public static final String IO_TYPE = "IOType";
	public static final String IS_WRITE_BACK = "IsWriteBack";
	public static final String OUT_COUNT = "OutCount";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String STOCK_COUNT = "StockCount";
	public static final String UNIT_NAME = "UnitName";
	public static final String WAREHOUSE_NAME = "WarehouseName";

	public RunningListAdapter(Context context, List dataList) {
		// Resource id 0 is passed because getView inflates running_list_item itself.
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.running_list_item, parent, false);
		// Counts are shown as stored, without StringUtils formatting. For example, InCount 3,
		// OutCount 0, StockCount 10 and UnitName 个 give "入：3  出：0" and "结存：10个".
		Map row = (Map) getItem(position);
		// When this returns false, each of the five listed text views is set below. So no text
		// from a view recycled from a head stays on a bill row.
		if (BillListRows.header(view, row, PermissionUtil.getMapValue(row, DATE), R.id.running_date, R.id.running_bill_no,
				R.id.running_warehouse, R.id.running_in_out, R.id.running_stock))
			return view;
		((TextView) view.findViewById(R.id.running_date)).setText(PermissionUtil.getMapValue(row, MOVE_TIME));
		((TextView) view.findViewById(R.id.running_bill_no)).setText(PermissionUtil.getMapValue(row, BILL_NO));
		((TextView) view.findViewById(R.id.running_warehouse)).setText(PermissionUtil.getMapValue(row, WAREHOUSE_NAME));
		((TextView) view.findViewById(R.id.running_in_out)).setText("入：" + PermissionUtil.getMapValue(row, IN_COUNT) + "  出：" + PermissionUtil.getMapValue(row, OUT_COUNT));
		((TextView) view.findViewById(R.id.running_stock)).setText("结存：" + PermissionUtil.getMapValue(row, STOCK_COUNT) + PermissionUtil.getMapValue(row, UNIT_NAME));
		return view;
	}
}
