/*
 * Binds each Map row of the stock query results to the inventory_query_item layout. Each row shows
 * the product name and code, a stock line that joins the count with the unit name, and an amount
 * line.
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
 * The rows of the stock query: product, code, stock count and amount.
 */
public class InventoryQueryAdapter extends ArrayAdapter {

	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String BAR_CODE = "BarCode";
	public static final String IS_STOPPED = "IsStop";
	public static final String LOWER_LIMIT = "LowerLimit";
	public static final String UPPER_LIMIT = "UpperLimit";
	public static final String PRODUCT_FORM = "ProductForm";
	public static final String PRODUCT_IMAGE = "ProductImg";
	public static final String PRODUCT_UNIT = "UnitName";
	public static final String PROPERTY_LIST = "PropertyList";
	public static final String SN_MANAGE = "SNManage";
	public static final String STOCK_AMOUNT = "StockAmt";
	public static final String STOCK_COUNT = "StockCount";
	public static final String WAREHOUSE_NAME = "WarehouseName";

	public InventoryQueryAdapter(Context context, List dataList) {
		// Resource id 0: getView inflates the row layout itself rather than using ArrayAdapter's
		// default view.
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row view is reused when given; a new one is inflated unattached, as the list
		// attaches it.
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.inventory_query_item, parent, false);
		// The stock text below concatenates count and unit with no separator, so StockCount 12 and
		// UnitName 箱 show as 库存：12箱, and the amount line is StockAmt after 金额：.
		Map row = (Map) getItem(position);
		((TextView) view.findViewById(R.id.query_product_name)).setText(PermissionUtil.getMapValue(row, PRODUCT_NAME));
		((TextView) view.findViewById(R.id.query_product_code)).setText(PermissionUtil.getMapValue(row, PRODUCT_CODE));
		((TextView) view.findViewById(R.id.query_stock_count)).setText("库存：" + PermissionUtil.getMapValue(row, STOCK_COUNT) + PermissionUtil.getMapValue(row, PRODUCT_UNIT));
		((TextView) view.findViewById(R.id.query_stock_amount)).setText("金额：" + PermissionUtil.getMapValue(row, STOCK_AMOUNT));
		return view;
	}
}
