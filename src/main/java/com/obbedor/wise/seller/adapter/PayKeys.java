/*
 * Holds the key strings that purchase rows use for their fields, and also draws the purchase list
 * from those rows. getView builds a fresh purchased_list_item for each row and takes one of two
 * paths. A row carrying ServerResponse.KEY_IS_HEADER becomes a date heading. Any other row shows
 * its number, supplier, date, formatted amount and a state mark.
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
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * Keys of the purchase list rows and a few list-screen extras; also the purchase list's adapter
 * (number, supplier, date, amount and a void mark of each purchase).
 */
public class PayKeys extends ArrayAdapter {

	public static final String CREATE_USER_ID = "CreateUserId";
	public static final String FromFlag = "FromFlag";
	public static final String KEY_BILL_NO = "BuyNo";
	public static final String KEY_BUY_DATE = "BuyDate";
	public static final String KEY_BUY_ID = "BuyId";
	public static final String KEY_COUNT = "BuyCount";
	public static final String KEY_CREATE_USER = "CreateUserName";
	public static final String KEY_EXTRA_FIELD = "Ext1";
	public static final String KEY_GOODS_LIST = "BuyDetail";
	public static final String KEY_GOODS_NAME = "ProductNames";
	public static final String KEY_IN_STOCK = "IOState";
	public static final String KEY_IS_TEMP = "IsTemp";
	public static final String KEY_OPERATOR = "BuyUserName";
	public static final String KEY_RETURN_STATE = "ReturnState";
	public static final String KEY_SORT_FIELD = "BuyDate";
	public static final String KEY_SUPPLIER = "SupplierName";
	public static final String KEY_TOTAL_AMT = "BuyAmt";
	public static final String KEY_WAREHOUSE_NAME = "WarehouseName";
	/**
	 * Same string as KEY_WRITE_BACK_STATE, so both constants read the one "WriteBack" field;
	 * likewise KEY_BUY_DATE and KEY_SORT_FIELD, KEY_IN_STOCK and OUT_STATE, and KEY_RETURN_STATE
	 * and RETURN_STATE each share a key.
	 */
	public static final String KEY_WRITE_BACK_AMT = "WriteBack";
	public static final String KEY_WRITE_BACK_STATE = "WriteBack";
	public static final String OUT_STATE = "IOState";
	public static final String PAY_REMARK = "PayRemark";
	public static final String RETURN_STATE = "ReturnState";

	public PayKeys(Context context, List dataList) {
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a new view is inflated on every call, so a header row, which
		// sets only supplier_name, never keeps the number, amount or mark of a row drawn earlier
		// in the same view.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.purchased_list_item, parent, false);
		Map row = (Map) getItem(position);
		// A row is a header when the key is present at all, whatever its value; the heading text
		// is the row's BuyDate, placed in the supplier_name view.
		if (row.containsKey(ServerResponse.KEY_IS_HEADER)) {
			((TextView) view.findViewById(R.id.supplier_name)).setText(PermissionUtil.getMapValue(row, KEY_BUY_DATE));
			return view;
		}
		((TextView) view.findViewById(R.id.bill_no)).setText(PermissionUtil.getMapValue(row, KEY_BILL_NO));
		((TextView) view.findViewById(R.id.supplier_name)).setText(PermissionUtil.getMapValue(row, KEY_SUPPLIER));
		((TextView) view.findViewById(R.id.bill_date)).setText(PermissionUtil.getMapValue(row, KEY_BUY_DATE));
		((TextView) view.findViewById(R.id.bill_amt)).setText(StringUtils.formatMoney(PermissionUtil.getMapValue(row, KEY_TOTAL_AMT)));
		// The mark shows only when WriteBack is exactly "1"; any other value, or none, hides it
		// with GONE so it takes no space.
		view.findViewById(R.id.bill_state).setVisibility(
				"1".equals(PermissionUtil.getMapValue(row, KEY_WRITE_BACK_STATE)) ? View.VISIBLE : View.GONE);
		return view;
	}
}
