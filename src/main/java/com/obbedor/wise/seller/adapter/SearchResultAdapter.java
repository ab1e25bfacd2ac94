/*
 * Draws mixed search hits in one list. For each row it decides from the id key the map holds
 * whether the row is a bill, a product, a client or a supplier, then fills the same three texts of
 * search_result_item. Every branch sets name, info and value, so a recycled row never keeps an
 * earlier row's texts. The info line is built with join, which drops empty parts.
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
 * The rows of the overall search: bills (type, number, date, amount, contact), products (name,
 * code, spec, stock), clients and suppliers (name, code, contact, phone). A row is drawn by what
 * it holds, so the scan results can mix products and bills.
 */
public class SearchResultAdapter extends ArrayAdapter {

	public static final String BUSI_TYPE = "BusiType";
	public static final String BUSI_ID = "BusiId";
	public static final String BUSI_NO = "BusiNo";
	public static final String BUSI_DATE = "BusiDate";
	public static final String BUSI_AMOUNT = "BusiAmt";
	public static final String CONTACT_NAME = "CSName";
	public static final String WAREHOUSE_NAME = "WarehouseName";
	public static final String BRANCH_NAME = "BranchName";
	public static final String CREATE_USER = "CreateUserName";
	public static final String BUSI_STATE = "BusiState";
	public static final String REMARK = "Remark";
	public static final String PAY_AMOUNT = "PayAmt";
	public static final String BUSI_TYPE_NAME = "BusiTypeName";
	public static final String PAY_STATE = "PayState";
	public static final String RECEIVE_STATE = "ReceiveState";
	public static final String WRITE_BACK = "WriteBack";

	public SearchResultAdapter(Context context, List dataList) {
		// Resource id 0 is passed because getView inflates its own layout and never uses a default
		// one.
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.search_result_item, parent, false);
		Map row = (Map) getItem(position);
		String name;
		String info;
		String value;
		// The checks run in this order, so a row holding BusiId is drawn as a bill even if it also
		// holds a product or customer id. A row that matches none of the three ids is drawn as a
		// supplier.
		if (row.containsKey(BUSI_ID)) {
			name = value(row, BUSI_TYPE_NAME) + "  " + value(row, BUSI_NO);
			info = join(StringUtils.formatDate(value(row, BUSI_DATE)), value(row, CONTACT_NAME), value(row, WAREHOUSE_NAME));
			// The yuan sign is prefixed to the formatted amount; for clients and suppliers the
			// value text stays empty.
			value = "￥" + StringUtils.formatAmount(value(row, BUSI_AMOUNT));
		} else if (row.containsKey(BillFieldKeys.PRODUCT_ID)) {
			name = value(row, BillFieldKeys.PRODUCT_NAME);
			info = join(value(row, BillFieldKeys.PRODUCT_NO), value(row, BillFieldKeys.PRODUCT_SPEC), value(row, BillFieldKeys.PRODUCT_PROPERTY));
			// The stock count is shown as the row holds it, with no count formatting, and the unit
			// follows it with no space.
			value = "库存 " + value(row, BillFieldKeys.STOCK_COUNT) + value(row, BillFieldKeys.PRODUCT_UNIT);
		} else if (row.containsKey(CustomerListAdapter.CUSTOMER_ID)) {
			name = value(row, CustomerListAdapter.CUSTOMER_NAME);
			info = join(value(row, CustomerListAdapter.CUSTOMER_NO), value(row, CustomerListAdapter.CONTACT), value(row, CustomerListAdapter.TELEPHONE));
			value = "";
		} else {
			name = value(row, SupplierListAdapter.SUPPLIER_NAME);
			info = join(value(row, SupplierListAdapter.SUPPLIER_NO), value(row, SupplierListAdapter.CONTACT), value(row, SupplierListAdapter.TELEPHONE));
			value = "";
		}
		((TextView) view.findViewById(R.id.search_item_name)).setText(name);
		((TextView) view.findViewById(R.id.search_item_info)).setText(info);
		((TextView) view.findViewById(R.id.search_item_value)).setText(value);
		return view;
	}

	private static String value(Map row, String key) {
		return PermissionUtil.getMapValue(row, key);
	}

	/**
	 * Joins the non-empty parts with two spaces between them and skips null and empty ones, so no
	 * doubled separators appear. For example, ("A", "", null, "B") gives "A  B", and input where
	 * every part is empty gives "".
	 */
	private static String join(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part == null || part.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append("  ");
			sb.append(part);
		}
		return sb.toString();
	}
}
