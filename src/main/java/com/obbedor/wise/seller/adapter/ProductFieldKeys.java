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
 * Keys of product rows in the transfer picker and the stock-taking product screen.
 */
public class ProductFieldKeys extends ArrayAdapter {

	public static final String BAR_CODE = "BarCode";
	public static final String BATCH_MANAGE = "BatchManage";
	public static final String BUY_PRICE = "BuyPrice";
	public static final String CUR_STORE_COUNT = "CurStoreCount";
	public static final String IMAGE_URL = "ProductImg";
	public static final String IS_DECIMAL = "IsDecimal";
	public static final String LOW_SALE_PRICE = "LowSalePrice";
	public static final String PRODUCE_DATE = "ProduceDate";
	public static final String PRODUCT_BRAND = "ProductBrand";
	public static final String PRODUCT_CLASS = "ClassName";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String PRODUCT_FORM = "ProductForm";
	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_IMAGE = "ProductImg";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_PINYIN = "ProductPinyin";
	public static final String PRODUCT_PROPERTY = "PropertyText";
	public static final String PRODUCT_REMARK = "ProductRemark";
	public static final String PRODUCT_STATE = "ProductState";
	public static final String PRODUCT_UNIT = "ProductUnit";
	public static final String PRODUCT_UNIT_NAME = "ProductUnitName";
	public static final String PROPERTY = "PropertyText";
	public static final String REMAIN_VALIDITY = "RemainValidity";
	public static final String SALE_PRICE = "SalePrice";
	public static final String SERIAL_NUM = "SNCount";
	public static final String SHELF_LIFE = "ShelfLife";
	public static final String SN_MANAGE = "SNManage";
	public static final String WAREHOUSE_ID = "WarehouseId";
	public static final String WAREHOUSE_NAME = "WarehouseName";

	/** The products to pick for a bill, with their stock in the bill's warehouse. */
	private boolean isOpenSn;
	private String warehouseId;

	public ProductFieldKeys(Context context, List dataList, boolean isOpenSn, String warehouseId) {
		super(context, 0, dataList);
		this.isOpenSn = isOpenSn;
		this.warehouseId = warehouseId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.product_pick_item, parent, false);
		Map row = (Map) getItem(position);
		((TextView) view.findViewById(R.id.pick_product_name)).setText(PermissionUtil.getMapValue(row, PRODUCT_NAME));
		((TextView) view.findViewById(R.id.pick_product_code)).setText(PermissionUtil.getMapValue(row, PRODUCT_CODE));
		((TextView) view.findViewById(R.id.pick_stock)).setText("库存：" + PermissionUtil.getMapValue(row, CUR_STORE_COUNT) + PermissionUtil.getMapValue(row, PRODUCT_UNIT_NAME));
		return view;
	}
}
