package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * The rows of the package template lists: name, code, number of products and price of each
 * template, and a mark on a template that holds a stopped product (such a template cannot be
 * used).
 */
public class PackageListAdapter extends BaseSerialAdapter {

	/** "1" when the template holds a stopped product. */
	public static final String HAS_STOPPED_PRODUCT = PackageKeys.HAS_STOPPED_PRODUCT;

	public PackageListAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.package_list_item, parent, false);

		Map row = (Map) getItem(position);
		((TextView) view.findViewById(R.id.package_name)).setText(PermissionUtil.getMapValue(row, PackageKeys.PT_NAME));
		((TextView) view.findViewById(R.id.package_code)).setText(PermissionUtil.getMapValue(row, PackageKeys.PT_CODE));
		((TextView) view.findViewById(R.id.package_product_count)).setText(
				"商品数：" + PermissionUtil.getMapValue(row, PackageKeys.PRODUCT_COUNT));
		((TextView) view.findViewById(R.id.package_price)).setText(
				StringUtils.formatMoney(PermissionUtil.getMapValue(row, PackageKeys.PT_PRICE)));

		if ("1".equals(PermissionUtil.getMapValue(row, HAS_STOPPED_PRODUCT)))
			view.findViewById(R.id.package_stopped).setVisibility(View.VISIBLE);
		else
			view.findViewById(R.id.package_stopped).setVisibility(View.GONE);
		return view;
	}
}
