/*
 * Holds the key strings of product rows, and draws product picker rows with name, code and stock
 * followed by the unit name. Views are reused through convertView. When the adapter's context is
 * the transfer picker activity, bindTransferAmount also ties each row's amount field to that
 * activity's static selection list and to its static save button. The selection state lives in the
 * activity, not in this adapter, so it outlasts row recycling.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.transfer.MerchandiseTransferSelectListActivity;

import java.util.HashMap;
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
		// A reused view keeps whatever the previous row put in it, so every field below is set on
		// each call, and the amount field's old watcher is removed in bindTransferAmount.
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.product_pick_item, parent, false);
		Map row = (Map) getItem(position);
		((TextView) view.findViewById(R.id.pick_product_name)).setText(PermissionUtil.getMapValue(row, PRODUCT_NAME));
		((TextView) view.findViewById(R.id.pick_product_code)).setText(PermissionUtil.getMapValue(row, PRODUCT_CODE));
		((TextView) view.findViewById(R.id.pick_stock)).setText("库存：" + PermissionUtil.getMapValue(row, CUR_STORE_COUNT) + PermissionUtil.getMapValue(row, PRODUCT_UNIT_NAME));
		// Only the transfer picker gets an amount field; in other contexts the pick_amount view
		// stays as the layout declares it.
		if (getContext() instanceof MerchandiseTransferSelectListActivity)
			bindTransferAmount(view, position, row);
		return view;
	}

	/**
	 * The transfer picker's rows take the amount to move: above 0 the product is chosen (the picker's static
	 * selectedProducts) or its amount changed, 0 or nothing drops it; the picker's button counts the chosen ones.
	 */
	private void bindTransferAmount(View view, final int position, Map row) {
		final EditText amount = (EditText) view.findViewById(R.id.pick_amount);
		amount.setVisibility(View.VISIBLE);
		// Snapshot of the nine fields the chosen line needs, copied as strings through
		// getMapValue; it is captured by the watcher and handed to addSelectedProduct when the
		// amount first goes above 0.
		final Map info = new HashMap();
		for (String key : new String[] { SN_MANAGE, PRODUCT_CODE, PRODUCT_UNIT, PRODUCT_UNIT_NAME, PRODUCT_NAME, PRODUCT_ID,
				CUR_STORE_COUNT, LOW_SALE_PRICE, IS_DECIMAL })
			info.put(key, PermissionUtil.getMapValue(row, key));
		final String productId = PermissionUtil.getMapValue(row, PRODUCT_ID);
		// An existing selection for this product prefills the field with its TranCount, so
		// scrolling a row away and back keeps the typed amount.
		Map chosen = MerchandiseTransferSelectListActivity.findSelectedProduct(productId);
		// The watcher from the last bind is kept as a view tag; it must come off before setText,
		// or on a recycled view it would fire for the earlier row's product and change that
		// product's selection.
		TextWatcher old = (TextWatcher) amount.getTag(R.id.pick_amount);
		if (old != null)
			amount.removeTextChangedListener(old);
		// Text is set before the new watcher is added, so filling in the saved amount does not
		// itself add, update or remove a selection.
		amount.setText(chosen == null ? "" : PermissionUtil.getMapValue(chosen, "TranCount"));
		TextWatcher watcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				String count = s.toString().trim();
				// An empty field, 0 or a negative amount removes the product; otherwise a product
				// not yet chosen is added, and one already chosen gets its TranCount changed. For
				// example, typing "2" adds it, changing to "5" updates it, and clearing the field
				// drops it.
				if (StringUtils.toDouble(count) <= 0)
					MerchandiseTransferSelectListActivity.removeSelectedProduct(productId);
				else if (MerchandiseTransferSelectListActivity.findSelectedProduct(productId) == null)
					MerchandiseTransferSelectListActivity.addSelectedProduct(position, count, info);
				else
					MerchandiseTransferSelectListActivity.updateTranCount(productId, count);
				// The button text counts the chosen products, not their amounts: three products
				// chosen gives "确认选择(3种)", and a null list counts as 0.
				List chosen = MerchandiseTransferSelectListActivity.selectedProducts;
				if (MerchandiseTransferSelectListActivity.saveButton != null)
					MerchandiseTransferSelectListActivity.saveButton.setText("确认选择(" + (chosen == null ? 0 : chosen.size()) + "种)");
			}
		};
		amount.addTextChangedListener(watcher);
		// Kept under the same id so the next bind of this view can find and remove it.
		amount.setTag(R.id.pick_amount, watcher);
	}
}
