/*
 * Key names of product package rows, plus the row adapter of the package picker. Each row shows
 * the package name, its code and a stopped-product notice, with a price field and a count field. A
 * package already in MerchandisePackageSelectListActivity.packageList shows that line's price and
 * count and a check mark. Editing either field removes the package's line and, when the count
 * parses above 0, adds a new one through addPackageItem, then updates the check. chosen finds a
 * package's line by its PTId.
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
import com.obbedor.wise.seller.activity.goods.sale.MerchandisePackageSelectListActivity;

import java.util.List;
import java.util.Map;

import java.util.ArrayList;
import java.util.List;

/**
 * Keys of product package rows.
 */
public class PackageKeys extends ArrayAdapter {

	public static final String CREATE_DATE = "CreateDate";
	public static final String HAS_STOPPED_PRODUCT = "HasStoppedProduct";
	public static final String IS_STOPPED = "IsStop";
	public static final String LOW_SALE_PRICE = "LowSalePrice";
	public static final String PACKAGE_CODE = "PTCode";
	public static final String PACKAGE_COUNT = "PackageCount";
	public static final String PACKAGE_DETAIL = "PackageDetail";
	public static final String PACKAGE_ID = "PTId";
	public static final String PACKAGE_NAME = "PTName";
	public static final String PACKAGE_PRODUCT_LIST = "PackageDetail";
	public static final String PACKAGE_REMARK = "PTRemark";
	public static final String PACKAGE_STATE = "PTState";
	public static final String PACKAGE_UNIT = "PTUnit";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String PRODUCT_COUNT = "ProductCount";
	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_IMG = "ProductImg";
	public static final String PRODUCT_LIST = "ProductList";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_UNIT = "ProductUnit";
	public static final String PT_AMT = "PTAmt";
	public static final String PT_CODE = "PTCode";
	public static final String PT_COUNT = "PTCount";
	public static final String PT_ID = "PTId";
	public static final String PT_NAME = "PTName";
	public static final String PT_PRICE = "PTPrice";
	public static final String PT_REMARK = "PTRemark";
	public static final String PT_STATE = "PTState";
	public static final String REF_PRICE = "RefPrice";
	public static final String SALE_COUNT = "SaleCount";
	public static final String SALE_PRICE = "SalePrice";
	/** Keys of the packages selected in the package list. */
	public static List<String> selectedKeys = new ArrayList<String>();

	/** The package picker's rows (a Map row each): name, code and price of each package, and the count typed in; a count above 0 puts the package into the picker's packageList (addPackageItem, with its stock check), 0 takes it out. */
	public PackageKeys(Context context, List dataList) {
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A new view is inflated on each call, even when convertView is given, so no row carries
		// the text watchers that were added to an earlier row's fields.
		view = LayoutInflater.from(getContext()).inflate(R.layout.merchandise_sale_select_item, parent, false);
		final Map row = (Map) getItem(position);
		// Final so the watcher can match this row's line in packageList by PTId; PACKAGE_ID and
		// PT_ID are the same key.
		final String packageId = PermissionUtil.getMapValue(row, PACKAGE_ID);
		((TextView) view.findViewById(R.id.product_name)).setText(PermissionUtil.getMapValue(row, PT_NAME));
		((TextView) view.findViewById(R.id.more_info)).setText(PermissionUtil.getMapValue(row, PT_CODE));
		((TextView) view.findViewById(R.id.stock)).setText("1".equals(PermissionUtil.getMapValue(row, HAS_STOPPED_PRODUCT)) ? "含停用商品" : "");
		final android.widget.EditText price = (android.widget.EditText) view.findViewById(R.id.price);
		final android.widget.EditText amount = (android.widget.EditText) view.findViewById(R.id.amount);
		final View check = view.findViewById(R.id.check_icon);
		// A chosen line wins over the row: its SalePrice and SaleCount are shown as typed.
		// Otherwise the row's SalePrice is formatted by StringUtils.formatAmount and the count is
		// left empty.
		Map chosen = chosen(packageId);
		price.setText(chosen != null ? PermissionUtil.getMapValue(chosen, "SalePrice") : StringUtils.formatAmount(PermissionUtil.getMapValue(row, SALE_PRICE)));
		amount.setText(chosen != null ? PermissionUtil.getMapValue(chosen, "SaleCount") : "");
		// INVISIBLE rather than GONE keeps the icon's space, so the row does not shift when the
		// check appears.
		check.setVisibility(chosen != null ? View.VISIBLE : View.INVISIBLE);
		// One watcher serves both fields, so a change to either the price or the count rebuilds
		// this package's line from the current text of both.
		android.text.TextWatcher watcher = new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(android.text.Editable s) {
				// The old line is removed before any new one is added, so the package's earlier
				// line does not stay beside the new one.
				Map old = chosen(packageId);
				if (old != null)
					MerchandisePackageSelectListActivity.packageList.remove(old);
				String count = amount.getText().toString();
				if (StringUtils.toDouble(count) > 0)
					MerchandisePackageSelectListActivity.addPackageItem(1, count, price.getText().toString(), row);
				// The check is recomputed from packageList, so it shows only when a line with this
				// PTId is present after the edit.
				check.setVisibility(chosen(packageId) != null ? View.VISIBLE : View.INVISIBLE);
			}
		};
		amount.addTextChangedListener(watcher);
		price.addTextChangedListener(watcher);
		return view;
	}

	/** The chosen line of that package, or null. */
	private static Map chosen(String packageId) {
		List chosen = MerchandisePackageSelectListActivity.packageList;
		// A null packageList is treated as no package chosen.
		if (chosen == null)
			return null;
		// Linear scan: the first entry with a matching PTId is returned, so any later duplicate is
		// never seen.
		for (Object item : chosen)
			if (packageId.equals(PermissionUtil.getMapValue(item, "PTId")))
				return (Map) item;
		return null;
	}
}
