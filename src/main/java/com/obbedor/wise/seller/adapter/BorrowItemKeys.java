/*
 * Holds the map keys of lending bills, their lines, returns and sales, and as an ArrayAdapter it
 * also fills the borrow_list_item row for each Map in the list it is given. Each row shows the
 * bill number, date and contact, all read with PermissionUtil.getMapValue, and a state text worked
 * out from WriteBack and BorrowFieldKeys.LEND_STATE. The key constants are plain strings, and
 * several names share one value.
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
 * Keys of the borrow-out detail, its lines, returns and sales, as BorrowOutLDBusiness returns them.
 */
public class BorrowItemKeys extends ArrayAdapter {

	/**
	 * Many names here share one key string: DETAIL_LIST and PRODUCT_LIST both read "LendDetail",
	 * and MERCHANDISE_LIST and RETURNED_ITEMS both read "ReturnDetail". Each constant holds its
	 * own literal, so changing one leaves its aliases on the old key.
	 */
	public static final String AMOUNT = "SaleAmt";
	public static final String BATCH_NO = "BatchNo";
	public static final String BILL_ID = "ReturnId";
	public static final String BILL_NO = "ReturnNo";
	public static final String BORROW_COUNT = "LendCount";
	public static final String BORROW_NO = "LendNo";
	public static final String BUSI_DATE = "LendDate";
	public static final String BUSI_TYPE = "LendType";
	public static final String CLIENT_NAME = "CSName";
	public static final String COUNT = "NReturnCount";
	public static final String CREATE_TIME = "CreateDate";
	public static final String CREATE_USER = "CreateUserName";
	public static final String CUR_STORE_COUNT = "CurStoreCount";
	/**
	 * DETAIL_ID and ID are both "Id", so a bill map and a line map are read with the same key.
	 */
	public static final String DETAIL_ID = "Id";
	public static final String DETAIL_LIST = "LendDetail";
	public static final String ID = "Id";
	public static final String IS_DECIMAL = "IsDecimal";
	public static final String LEND_ORDER_NO = "LendNo";
	public static final String LOW_SALE_PRICE = "LowSalePrice";
	public static final String MERCHANDISE_LIST = "ReturnDetail";
	public static final String OPER_USER = "LendUserName";
	public static final String OPER_USER_NAME = "LendUserName";
	public static final String ORDER_ID = "LendId";
	public static final String OUT_AMOUNT = "LendAmt";
	public static final String OUT_PRICE = "LendPrice";
	public static final String PRICE = "SalePrice";
	public static final String PRODUCT_BRAND = "ProductBrand";
	public static final String PRODUCT_CODE = "ProductCode";
	/**
	 * PRODUCT_COUNT, RETURNED_QUANTITY and RETURN_COUNT all read "ReturnCount". COUNT reads a
	 * different column, "NReturnCount".
	 */
	public static final String PRODUCT_COUNT = "ReturnCount";
	public static final String PRODUCT_FORM = "ProductForm";
	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_LIST = "LendDetail";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_PRICE = "ReturnPrice";
	public static final String PRODUCT_REMARK = "ReturnRemark";
	public static final String PRODUCT_SPEC = "ProductForm";
	public static final String PRODUCT_TYPE = "IsDecimal";
	public static final String PRODUCT_UNIT = "UnitName";
	public static final String PRODUCT_UNIT_ID = "ProductUnit";
	public static final String PRODUCT_UNIT_NAME = "UnitName";
	public static final String PURCHASE_PRICE = "LendPrice";
	public static final String QUANTITY = "SaleCount";
	public static final String REMARK = "LendRemark";
	public static final String RETURNED_ITEMS = "ReturnDetail";
	public static final String RETURNED_QUANTITY = "ReturnCount";
	public static final String RETURN_BUSI_DATE = "ReturnDate";
	public static final String RETURN_COUNT = "ReturnCount";
	/**
	 * getView reads this same "WriteBack" key with a literal string, not through this constant.
	 */
	public static final String RETURN_FLAG = "WriteBack";
	public static final String RETURN_NO = "ReturnNo";
	public static final String SN_MANAGE = "SNManage";
	public static final String SUPPLIER_NAME = "CSName";
	public static final String TOTAL_MONEY = "ReturnAmt";
	public static final String TURN_BILL_ID = "SaleId";
	public static final String TURN_BILL_NO = "SaleNo";
	public static final String TURN_BUSI_DATE = "SaleDate";
	public static final String TURN_ITEMS = "SaleDetail";
	public static final String UNIT = "UnitName";
	public static final String UNIT_NAME = "UnitName";
	public static final String WAREHOUSE_ID = "WarehouseId";

	/** The lending bills: number, date, contact and state (not returned, partly returned, done, voided). */

	public BorrowItemKeys(Context context, List dataList) {
		// The resource id is 0 because getView inflates its own layout, so ArrayAdapter's default
		// view building is not used.
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and a new one is inflated only when the list passes none.
		// Every text is set again below, so no stale values carry over.
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.borrow_list_item, parent, false);
		// Each item in the list must be a Map; any other type fails this cast.
		Map row = (Map) getItem(position);
		((TextView) view.findViewById(R.id.borrow_no)).setText(PermissionUtil.getMapValue(row, BORROW_NO));
		((TextView) view.findViewById(R.id.borrow_date)).setText(PermissionUtil.getMapValue(row, BUSI_DATE));
		((TextView) view.findViewById(R.id.borrow_contact)).setText(PermissionUtil.getMapValue(row, CLIENT_NAME));
		((TextView) view.findViewById(R.id.borrow_state)).setText("1".equals(PermissionUtil.getMapValue(row, "WriteBack")) ? "已作废" : "2".equals(PermissionUtil.getMapValue(row, BorrowFieldKeys.LEND_STATE)) ? "已完成" : "1".equals(PermissionUtil.getMapValue(row, BorrowFieldKeys.LEND_STATE)) ? "部分归还" : "未归还");
		// The state text is checked in order: WriteBack "1" gives 已作废 before the lend state is
		// looked at. Otherwise LEND_STATE "2" gives 已完成, "1" gives 部分归还, and anything else gives
		// 未归还. For example, WriteBack "0" with LEND_STATE "1" shows 部分归还.
		return view;
	}
}
