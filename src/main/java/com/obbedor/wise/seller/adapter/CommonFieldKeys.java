/*
 * Holds the product keys of the pickers and fills each merchandise_sale_select_item row: name,
 * code with spec, stock with unit, and editable price and count fields. Typing a count adds,
 * updates or removes the product in the static MerchandiseSaleSelectListActivity.selectedItems.
 * The row's check mark follows that list. Both fields start from the chosen line when the product
 * is already chosen. Otherwise the price comes from the product row, by the caller class and
 * isSaleType.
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
import com.obbedor.wise.seller.activity.goods.sale.MerchandiseSaleSelectListActivity;

import java.util.List;
import java.util.Map;

/**
 * Keys of product rows in the sale and transfer pickers and of rows handed on from borrow details.
 */
public class CommonFieldKeys extends ArrayAdapter {

	/**
	 * ALTERNATE_PRICE, INQUIRY_PRICE, LAST_BUY_PRICE and LAST_SALE_PRICE all read "NearPrice".
	 */
	public static final String ALTERNATE_PRICE = "NearPrice";
	public static final String BAR_CODE = "BarCode";
	public static final String BUSI_DETAIL_ID = "BusiDetailId";
	public static final String BUY_PRICE = "BuyPrice";
	public static final String CLASS_NAME = "ClassName";
	public static final String COST_METHOD = "CostMethod";
	public static final String CUR_STORE_COUNT = "CurStoreCount";
	public static final String DEFAULT_PRICE = "RefPrice";
	public static final String INQUIRY_PRICE = "NearPrice";
	public static final String IS_DECIMAL = "IsDecimal";
	public static final String IS_OPEN_SN = "SNManage";
	public static final String LAST_BUY_PRICE = "NearPrice";
	public static final String LAST_SALE_PRICE = "NearPrice";
	public static final String LOW_PRICE = "LowSalePrice";
	public static final String LOW_SALE_PRICE = "LowSalePrice";
	public static final String PF_PRICE = "PFPrice";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_NO = "ProductCode";
	public static final String REMARK = "Remark";
	/**
	 * SALE_PRECISION and IS_DECIMAL are both "IsDecimal". IS_OPEN_SN, SERIAL_FLAG, SN_MANAGE and
	 * SN_MANAGE_TYPE are all "SNManage".
	 */
	public static final String SALE_PRECISION = "IsDecimal";
	public static final String SALE_PRICE = "SalePrice";
	public static final String SELECTED_UNIT_NAME = "ProductUnitName";
	public static final String SERIAL_FLAG = "SNManage";
	public static final String SHELF_LIFE = "ShelfLife";
	public static final String SHOP_LEVEL = "ShopLevel";
	public static final String SHOP_TYPE = "ShopType";
	public static final String SN_MANAGE = "SNManage";
	public static final String SN_MANAGE_TYPE = "SNManage";
	public static final String SPEC = "ProductForm";
	public static final String STOCK_INFO = "StockInfo";
	public static final String STORE_COUNT = "CurStoreCount";
	public static final String THUMBNAIL = "ProductImg";
	public static final String UNIT_ID = "ProductUnit";
	/**
	 * The unit name key here is "ProductUnitName", not the "UnitName" that the borrow and IO keys
	 * use.
	 */
	public static final String UNIT_NAME = "ProductUnitName";
	public static final String UNIT_RATIO = "UnitRatio";
	public static final String WARN_COUNT = "LowStockCount";

	/** The sale product picker's rows (a Map row each): name, code and spec, stock, and the price and count typed in; a count above 0 chooses the product (MerchandiseSaleSelectListActivity.selectedItems), 0 drops it. */
	public CommonFieldKeys(Context context, List dataList, boolean isOpenSn, String warehouseId, String contactName) {
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Each call inflates a new row, so the watchers added below are only ever on views made in
		// this call.
		view = LayoutInflater.from(getContext()).inflate(R.layout.merchandise_sale_select_item, parent, false);
		final Map row = (Map) getItem(position);
		final int index = position;
		// The product id, position and row are captured as finals so the watcher can still reach
		// them after getView returns.
		final String productId = PermissionUtil.getMapValue(row, PRODUCT_ID);
		((TextView) view.findViewById(R.id.product_name)).setText(PermissionUtil.getMapValue(row, PRODUCT_NAME));
		((TextView) view.findViewById(R.id.more_info)).setText(PermissionUtil.getMapValue(row, PRODUCT_CODE) + " " + PermissionUtil.getMapValue(row, SPEC));
		((TextView) view.findViewById(R.id.stock)).setText("库存：" + StringUtils.formatNumber(StringUtils.toDouble(PermissionUtil.getMapValue(row, STORE_COUNT)))
				+ PermissionUtil.getMapValue(row, UNIT_NAME));
		final android.widget.EditText price = (android.widget.EditText) view.findViewById(R.id.price);
		final android.widget.EditText amount = (android.widget.EditText) view.findViewById(R.id.amount);
		final View check = view.findViewById(R.id.check_icon);
		Map chosen = chosen(productId);
		// buyReturn is true only when the picker was opened by PurchasedReturnAddActivity, as
		// recorded in callerClassName. It switches both the keys read from a chosen line and the
		// product's default price.
		boolean buyReturn = com.obbedor.wise.seller.activity.goods.buy.PurchasedReturnAddActivity.class.getName().equals(MerchandiseSaleSelectListActivity.callerClassName);
		// When the product is not chosen, the price is BuyPrice for a buy return, SalePrice when
		// isSaleType is set, and otherwise PFPrice, passed through formatAmount.
		price.setText(chosen != null ? PermissionUtil.getMapValue(chosen, buyReturn ? "ReturnPrice" : "SalePrice") : StringUtils.formatAmount(PermissionUtil.getMapValue(row, buyReturn ? BUY_PRICE : MerchandiseSaleSelectListActivity.isSaleType ? SALE_PRICE : PF_PRICE)));
		amount.setText(chosen != null ? PermissionUtil.getMapValue(chosen, buyReturn ? "ReturnCount" : "SaleCount") : "");
		check.setVisibility(chosen != null ? View.VISIBLE : View.INVISIBLE);
		// One watcher serves both fields. A price edit runs the same logic as a count edit, so a
		// chosen line picks up the new price with the current count.
		android.text.TextWatcher watcher = new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(android.text.Editable s) {
				String count = amount.getText().toString();
				// A count of 0 or less drops the product. For example, changing "3" to "0" removes
				// it from selectedItems.
				if (StringUtils.toDouble(count) <= 0) {
					MerchandiseSaleSelectListActivity.removeSelectedItem(productId);
				} else if (chosen(productId) == null) {
					// The first positive count adds a line built from the position, count, typed
					// price, UnitRatio and the whole product row.
					MerchandiseSaleSelectListActivity.addSelectedItem(index, count, price.getText().toString(),
							PermissionUtil.getMapValue(row, UNIT_RATIO), row);
				} else {
					// The product is already chosen, so its line is updated with the current price
					// and count.
					MerchandiseSaleSelectListActivity.updateSelectedItem(productId, price.getText().toString(), count, "", 1, false, "");
					MerchandiseSaleSelectListActivity.updateSelectedItem(productId, price.getText().toString(), count, "", 0, false, "");
				}
				// The check mark is recomputed from selectedItems after the change, so it shows
				// whether the product is now chosen.
				check.setVisibility(chosen(productId) != null ? View.VISIBLE : View.INVISIBLE);
			}
		};
		// The listeners are attached after the fields are filled, so setting the starting text
		// above does not fire the watcher.
		amount.addTextChangedListener(watcher);
		price.addTextChangedListener(watcher);
		return view;
	}

	/** The chosen line of that product, or null. */
	private static Map chosen(String productId) {
		// This reads the shared static list, so every row sees the same selection. A null list
		// means nothing is chosen.
		List chosen = MerchandiseSaleSelectListActivity.selectedItems;
		if (chosen == null)
			return null;
		// A linear scan that returns the first line whose ProductId equals the id.
		for (Object item : chosen)
			if (productId.equals(PermissionUtil.getMapValue(item, PRODUCT_ID)))
				return (Map) item;
		return null;
	}
}
