/*
 * Binds the product Map rows of the stock-count product picker to merchandise_inventory_item:
 * product name, product code and a stock line. The stock line puts StockCount and UnitName
 * together after 库存：, so 5 and 件 show as 库存：5件.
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
 * The products to pick for a stock count, with their stock.
 */
public class MerchandiseInventoryAdapter extends ArrayAdapter {

	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String BAR_CODE = "BarCode";
	public static final String PRODUCT_NAME = "ProductName";
	/**
	 * AvailableCount is a separate key from StockCount, which is the count the row shows.
	 */
	public static final String AVAILABLE_COUNT = "AvailableCount";
	public static final String IMAGE_URL = "ProductImg";
	public static final String IS_DECIMAL = "IsDecimal";
	public static final String IS_SN = "SNManage";
	/**
	 * UnitName is the text shown after the stock count; PRODUCT_UNIT holds the separate UnitId
	 * key.
	 */
	public static final String MAIN_UNIT_NAME = "UnitName";
	public static final String PRODUCT_BRAND = "ProductBrand";
	public static final String PRODUCT_CLASS = "ClassName";
	public static final String PRODUCT_FORM = "ProductForm";
	public static final String PRODUCT_UNIT = "UnitId";
	public static final String REMARK = "Remark";
	public static final String SALE_PRICE = "SalePrice";
	public static final String STOCK_COUNT = "StockCount";
	public static final String UNIT_RATIO = "UnitRatio";

	public MerchandiseInventoryAdapter(Context context, List dataList) {
		// Resource id 0: getView inflates its own layout instead of ArrayAdapter's default row.
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// The recycled view is reused when given; a new one is inflated without attaching it, as
		// the list attaches it.
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.merchandise_inventory_item, parent, false);
		Map row = (Map) getItem(position);
		((TextView) view.findViewById(R.id.mi_product_name)).setText(PermissionUtil.getMapValue(row, PRODUCT_NAME));
		((TextView) view.findViewById(R.id.mi_product_code)).setText(PermissionUtil.getMapValue(row, PRODUCT_CODE));
		((TextView) view.findViewById(R.id.mi_stock_count)).setText("库存：" + PermissionUtil.getMapValue(row, STOCK_COUNT) + PermissionUtil.getMapValue(row, MAIN_UNIT_NAME));
		return view;
	}
}
