/*
 * Binds each Map row of the stock count list to the inventory_counts_item layout, reusing the
 * recycled view when the list passes one. Every row is first handed to BillListRows.header with
 * its TakingDate. When that call returns true, the view goes back without the data fields.
 * Otherwise the row's bill number, date, warehouse and product are written, together with a state
 * label worked out from two flags.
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
 * The rows of the stock count list: bill number, date, products, state.
 */
public class InventoryCountsAdapter extends ArrayAdapter {

	public static final String KEY_ID = "TakBillId";
	public static final String KEY_BILL_NO = "TakBillNo";
	public static final String KEY_DEFAULT_SORT = "TakingDate";
	public static final String KEY_PRODUCT = "ProductName";
	public static final String KEY_QUANTITY = "ProductCount";
	/**
	 * Despite its name, KEY_AMOUNT holds the warehouse-name key; getView writes it into the
	 * warehouse field.
	 */
	public static final String KEY_AMOUNT = "WarehouseName";
	public static final String KEY_REMARK = "BillRemark";
	public static final String KEY_STATUS = "TakingStatus";
	public static final String KEY_WRITE_BACK = "IsWriteBack";

	public InventoryCountsAdapter(Context context, List dataList) {
		// Resource id 0 is passed because getView inflates its own layout instead of ArrayAdapter
		// building the row.
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.inventory_counts_item, parent, false);
		Map row = (Map) getItem(position);
		// The header check comes first, so the fields below are written only for data rows. In the
		// state label, IsWriteBack "1" wins and shows 已作废 even when TakingStatus is "1". Otherwise
		// TakingStatus "1" shows 草稿, and any other value, empty included, shows 已完成.
		if (BillListRows.header(view, row, PermissionUtil.getMapValue(row, KEY_DEFAULT_SORT), R.id.counts_date, R.id.counts_bill_no,
				R.id.counts_warehouse, R.id.counts_product, R.id.counts_status))
			return view;
		((TextView) view.findViewById(R.id.counts_bill_no)).setText(PermissionUtil.getMapValue(row, KEY_BILL_NO));
		((TextView) view.findViewById(R.id.counts_date)).setText(PermissionUtil.getMapValue(row, KEY_DEFAULT_SORT));
		((TextView) view.findViewById(R.id.counts_warehouse)).setText(PermissionUtil.getMapValue(row, KEY_AMOUNT));
		((TextView) view.findViewById(R.id.counts_product)).setText(PermissionUtil.getMapValue(row, KEY_PRODUCT));
		((TextView) view.findViewById(R.id.counts_status)).setText("1".equals(PermissionUtil.getMapValue(row, KEY_WRITE_BACK)) ? "已作废" : "1".equals(PermissionUtil.getMapValue(row, KEY_STATUS)) ? "草稿" : "已完成");
		return view;
	}
}
