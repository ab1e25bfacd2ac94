/*
 * Draws the sale order picker's rows and keeps the picker's static selection in step with what is
 * typed. Each getView inflates a new row, fills it and prefills price and count from any chosen
 * line found by chosen. It then adds one watcher to both the price and count fields. Each edit
 * adds, updates or removes the product in MerchandiseSaleOrderSelectList and shows or hides the
 * check icon to match.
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
import com.obbedor.wise.seller.activity.goods.sale.order.MerchandiseSaleOrderSelectList;

import java.util.List;
import java.util.Map;

/**
 * The sale order product picker's rows (a Map row each): name, code and spec, stock, and the
 * price and count typed in; a count above 0 chooses the product (the picker's static
 * selectedProducts), 0 drops it.
 */
public class ProductSelectAdapter extends ArrayAdapter {
	/** The row's unit name, changed when another unit is picked. */
	public static final String UNIT_NAME_KEY = "ProductUnitName";


	public ProductSelectAdapter(Context context, List dataList, String contactName) {
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view on every call matters here: watchers are added below and never removed, so
		// reusing convertView would stack watchers from earlier rows on the same fields.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.merchandise_sale_select_item, parent, false);
		final Map row = (Map) getItem(position);
		// Captured for the watcher, which passes the row's position to addSelectedProduct.
		final int index = position;
		final String productId = PermissionUtil.getMapValue(row, "ProductId");
		((TextView) view.findViewById(R.id.product_name)).setText(PermissionUtil.getMapValue(row, "ProductName"));
		((TextView) view.findViewById(R.id.more_info)).setText(PermissionUtil.getMapValue(row, "ProductCode") + " "
				+ PermissionUtil.getMapValue(row, "ProductForm"));
		((TextView) view.findViewById(R.id.stock)).setText("库存：" + StringUtils.formatNumber(StringUtils.toDouble(PermissionUtil.getMapValue(row, "CurStoreCount")))
				+ PermissionUtil.getMapValue(row, UNIT_NAME_KEY));
		final EditText price = (EditText) view.findViewById(R.id.price);
		final EditText amount = (EditText) view.findViewById(R.id.amount);
		final View check = view.findViewById(R.id.check_icon);
		Map chosen = chosen(productId);
		// A chosen line's SalePrice wins; otherwise the list price is formatted from
		// ProductSalePrice when the picker is in retail mode, or from PFPrice when it is not.
		price.setText(chosen != null ? PermissionUtil.getMapValue(chosen, "SalePrice") : StringUtils.formatAmount(PermissionUtil.getMapValue(row, MerchandiseSaleOrderSelectList.isRetailSale ? "ProductSalePrice" : "PFPrice")));
		amount.setText(chosen != null ? PermissionUtil.getMapValue(chosen, "SaleCount") : "");
		// INVISIBLE rather than GONE keeps the icon's space, so rows do not shift when a product
		// is chosen.
		check.setVisibility(chosen != null ? View.VISIBLE : View.INVISIBLE);
		// The same watcher serves both fields, so a price edit on a chosen product is also written
		// back through updateSelectedProduct.
		TextWatcher watcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// The count is always read from the amount field, whichever field changed; with
				// the count empty, a price edit leads to removeSelectedProduct.
				String count = amount.getText().toString();
				if (StringUtils.toDouble(count) <= 0)
					MerchandiseSaleOrderSelectList.removeSelectedProduct(productId);
				else if (chosen(productId) == null)
					MerchandiseSaleOrderSelectList.addSelectedProduct(index, count, price.getText().toString(), row);
				else
					MerchandiseSaleOrderSelectList.updateSelectedProduct(productId, price.getText().toString(), count, 1, false, "");
				// The check icon is set again from the selection list after the change, not from
				// the typed value.
				check.setVisibility(chosen(productId) != null ? View.VISIBLE : View.INVISIBLE);
			}
		};
		amount.addTextChangedListener(watcher);
		price.addTextChangedListener(watcher);
		return view;
	}

	/** The chosen line of that product, or null. */
	private static Map chosen(String productId) {
		List chosen = MerchandiseSaleOrderSelectList.selectedProducts;
		if (chosen == null)
			return null;
		for (Object item : chosen)
			if (productId.equals(PermissionUtil.getMapValue(item, "ProductId")))
				return (Map) item;
		return null;
	}
}
