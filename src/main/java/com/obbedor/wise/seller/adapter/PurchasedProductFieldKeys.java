/*
 * Holds the key strings of product rows in the purchase picker, and draws each row's name, code
 * with spec, stock with unit and formatted purchase price. A new view is inflated per row. The
 * serial number flag and supplier name are kept in protected fields for subclasses and callers in
 * the same package; getView does not read them.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * Keys of product rows in the purchase product picker; also that picker's adapter, which shows each
 * product's name, code and spec, stock and purchase price (the picker adds the selection to the rows).
 */
public class PurchasedProductFieldKeys extends ArrayAdapter {

	public static final String BAR_CODE = "BarCode";
	public static final String BRANCH_ID = "BranchId";
	public static final String BUY_PRICE = "BuyPrice";
	public static final String CLASS_NAME = "ClassName";
	/**
	 * Same key as IS_DECIMAL; both read "IsDecimal".
	 */
	public static final String COUNT_PRECISION = "IsDecimal";
	public static final String CUR_STORE_COUNT = "CurStoreCount";
	public static final String IS_DECIMAL = "IsDecimal";
	public static final String IS_PACKAGE = "IsPackage";
	public static final String IS_STOP = "IsStop";
	public static final String LAST_PRICE = "NearPrice";
	public static final String PACKAGE_ID = "PTId";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String PRODUCT_FORM = "ProductForm";
	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_IMAGE = "ProductImg";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_REMARK = "ProductRemark";
	public static final String PRODUCT_UNIT = "ProductUnit";
	public static final String PRODUCT_UNIT_NAME = "ProductUnitName";
	public static final String REF_PRICE = "RefPrice";
	public static final String SALE_PRICE = "SalePrice";
	public static final String SN_MANAGE = "SNManage";
	public static final String STORE_AMOUNT = "StockAmt";
	public static final String TAX_AMOUNT = "TaxAmt";
	public static final String TAX_RATE = "TaxRate";
	public static final String WAREHOUSE_ID = "WarehouseId";

	/** Whether serial numbers are managed (the picker asks for them on such products). */
	protected boolean isOpenSn;

	/** The supplier the purchase is from. */
	protected String contactName;

	/**
	 * Stores the serial number flag and supplier name; the list itself goes to ArrayAdapter with
	 * no layout id, since getView inflates its own.
	 */
	public PurchasedProductFieldKeys(Context context, List dataList, boolean isOpenSn, String contactName) {
		super(context, 0, dataList);
		this.isOpenSn = isOpenSn;
		this.contactName = contactName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.purchased_select_item, parent, false);
		Map row = (Map) getItem(position);
		// The unit is appended straight after the count with no space, so a count of 12 and a unit
		// of 箱 gives "库存：12箱".
		String unit = PermissionUtil.getMapValue(row, PRODUCT_UNIT_NAME);
		((TextView) view.findViewById(R.id.product_name)).setText(PermissionUtil.getMapValue(row, PRODUCT_NAME));
		((TextView) view.findViewById(R.id.product_code)).setText(PermissionUtil.getMapValue(row, PRODUCT_CODE)
				+ " " + PermissionUtil.getMapValue(row, PRODUCT_FORM));
		((TextView) view.findViewById(R.id.product_stock)).setText("库存：" + PermissionUtil.getMapValue(row, CUR_STORE_COUNT) + unit);
		((TextView) view.findViewById(R.id.product_price)).setText(StringUtils.formatMoney(PermissionUtil.getMapValue(row, BUY_PRICE)));
		return view;
	}
}
