/*
 * Binds the product Map rows of the purchase-order picker to purchased_select_item. Each row shows
 * the product name, and the product code and ProductForm joined by one space. It also shows a
 * stock line of CurStoreCount followed by ProductUnitName, and a purchase price line from
 * BuyPrice.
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
 * The product rows of the purchase-order product picker: name, code, spec, unit, stock and
 * purchase price of each product.
 */
public class MerchandiseSelectAdapter extends ArrayAdapter {

	public static final String AVG_PRICE = "AvgPrice";
	public static final String BAR_CODE = "BarCode";
	public static final String BRAND_NAME = "BrandName";
	public static final String BUY_PRICE = "BuyPrice";
	public static final String CLASS_NAME = "ClassName";
	public static final String CUR_STORE_COUNT = "CurStoreCount";
	public static final String IS_DECIMAL = "IsDecimal";
	public static final String IS_ENABLED = "IsStop";
	/**
	 * LAST_BUY_PRICE reads the NearPrice field; the price line of the row uses BuyPrice.
	 */
	public static final String LAST_BUY_PRICE = "NearPrice";
	public static final String LOWEST_PRICE = "LowestPrice";
	public static final String PRICE_LIST = "PriceList";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String PRODUCT_FORM = "ProductForm";
	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_IMAGE = "ProductImg";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_REMARK = "ProductRemark";
	/**
	 * PRODUCT_SPEC and PRODUCT_FORM are the same ProductForm key; getView reads it through
	 * PRODUCT_FORM.
	 */
	public static final String PRODUCT_SPEC = "ProductForm";
	public static final String PRODUCT_STATE = "ProductState";
	public static final String PRODUCT_UNIT = "ProductUnit";
	public static final String PRODUCT_UNIT_NAME = "ProductUnitName";
	public static final String SALE_PRICE = "SalePrice";
	public static final String SN_MANAGE = "SNManage";
	public static final String STORE_UNIT = "StoreUnit";
	public static final String UNIT_LIST = "UnitList";

	/** The supplier the order is for (shown in no row; kept for the caller). */
	private String contactName;

	public MerchandiseSelectAdapter(Context context, List dataList, String contactName) {
		// Resource id 0, since getView inflates purchased_select_item itself.
		super(context, 0, dataList);
		this.contactName = contactName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Reuses the recycled view if given, else inflates one unattached for the list to attach.
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.purchased_select_item, parent, false);
		// The code line joins code and spec with one space, so code A01 and form 500ml give "A01
		// 500ml", and an empty form leaves a trailing space. The stock line gives, for example,
		// 库存：8瓶 for CurStoreCount 8 and ProductUnitName 瓶.
		Map row = (Map) getItem(position);
		((TextView) view.findViewById(R.id.product_name)).setText(PermissionUtil.getMapValue(row, PRODUCT_NAME));
		((TextView) view.findViewById(R.id.product_code)).setText(PermissionUtil.getMapValue(row, PRODUCT_CODE)
				+ " " + PermissionUtil.getMapValue(row, PRODUCT_FORM));
		((TextView) view.findViewById(R.id.product_stock)).setText("库存：" + PermissionUtil.getMapValue(row, CUR_STORE_COUNT)
				+ PermissionUtil.getMapValue(row, PRODUCT_UNIT_NAME));
		((TextView) view.findViewById(R.id.product_price)).setText("进价：" + PermissionUtil.getMapValue(row, BUY_PRICE));
		return view;
	}
}
