/*
 * Names the keys of lend, return and purchase-conversion rows, and draws the borrow list in
 * borrow_list_item, reusing convertView when one is given. Many constants alias one key, so
 * constants with different names can read the same field. getView fills the lend number, lend
 * date, contact (CSName) and a state text.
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
 * Keys of the borrow (cp_lend) lists and details, as BorrowInLDBusiness and BorrowOutLDBusiness return them.
 */
public class BorrowFieldKeys extends ArrayAdapter {

	/**
	 * ADJ_REMARK, LEND_REMARK and REMARK all read "LendRemark".
	 */
	public static final String ADJ_REMARK = "LendRemark";
	public static final String AMOUNT = "BuyAmt";
	/**
	 * BEGIN_DATE and LEND_BUSI_DATE read "LendTime", while BUSI_DATE and LEND_DATE read
	 * "LendDate".
	 */
	public static final String BEGIN_DATE = "LendTime";
	/**
	 * BORROW_COUNT, BUY_COUNT, PRODUCT_COUNT and SALE_COUNT all read "NReturnCount".
	 */
	public static final String BORROW_COUNT = "NReturnCount";
	public static final String BORROW_ID = "BorrowId";
	public static final String BORROW_NO = "LendNo";
	public static final String BUSI_DATE = "LendDate";
	public static final String BUY_COUNT = "NReturnCount";
	public static final String BUY_PRICE = "LendPrice";
	/**
	 * CAN_DELETE and IS_EXPANDABLE both read "CanWriteBack".
	 */
	public static final String CAN_DELETE = "CanWriteBack";
	public static final String CLIENT_NAME = "CSName";
	public static final String CLOSING_DATE = "EndDate";
	public static final String CREATE_TIME = "CreateDate";
	public static final String CREATE_USER = "CreateUserName";
	public static final String CUR_STORE_COUNT = "CurStoreCount";
	/**
	 * DETAIL_ID, ID and PRODUCT_KEY read "Id". DETAIL_LIST and PRODUCT_LIST read "LendDetail", and
	 * MERCHANDISE_LIST and RETURN_LIST read "ReturnDetail".
	 */
	public static final String DETAIL_ID = "Id";
	public static final String DETAIL_LIST = "LendDetail";
	public static final String END_DATE = "EndDate";
	public static final String ID = "Id";
	public static final String IS_DECIMAL = "IsDecimal";
	public static final String IS_EXPANDABLE = "CanWriteBack";
	public static final String LEND_BUSI_DATE = "LendTime";
	public static final String LEND_COUNT = "LendCount";
	public static final String LEND_DATE = "LendDate";
	public static final String LEND_ID = "LendId";
	public static final String LEND_NO = "LendNo";
	public static final String LEND_REMARK = "LendRemark";
	/**
	 * LEND_STATE and TOTAL_VALUE both read "LendState". getView reads it as "1" for partly
	 * returned and "2" for done.
	 */
	public static final String LEND_STATE = "LendState";
	public static final String MERCHANDISE_LIST = "ReturnDetail";
	/**
	 * OPERATOR and OPER_USER_NAME read "LendUserName", while OPER_USER reads "ReturnUser".
	 */
	public static final String OPERATOR = "LendUserName";
	public static final String OPER_USER = "ReturnUser";
	public static final String OPER_USER_NAME = "LendUserName";
	public static final String PRODUCT_BRAND = "ProductBrand";
	public static final String PRODUCT_CLASS = "ClassName";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String PRODUCT_COUNT = "NReturnCount";
	public static final String PRODUCT_EXTRA_ATTR = "LendCount";
	public static final String PRODUCT_EXTRA_FLAG = "LowSalePrice";
	public static final String PRODUCT_EXTRA_INFO = "LendAmt";
	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_KEY = "Id";
	public static final String PRODUCT_LIST = "LendDetail";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_SPEC = "ProductForm";
	public static final String PRODUCT_UNIT = "ProductUnit";
	public static final String PRODUCT_UNIT_ID = "ProductUnit";
	public static final String PRODUCT_UNIT_NAME = "UnitName";
	public static final String REMARK = "LendRemark";
	public static final String RETURN_AMOUNT = "ReturnAmt";
	public static final String RETURN_COUNT = "ReturnCount";
	public static final String RETURN_DATE = "ReturnDate";
	public static final String RETURN_ID = "ReturnId";
	public static final String RETURN_LIST = "ReturnDetail";
	public static final String RETURN_NO = "ReturnNo";
	/**
	 * RETURN_STATE and STATUS read "WriteBack", the same key that getView writes as a literal for
	 * its void check.
	 */
	public static final String RETURN_STATE = "WriteBack";
	public static final String SALE_COUNT = "NReturnCount";
	public static final String SALE_PRICE = "LendPrice";
	public static final String SN_COUNT = "SnCount";
	public static final String SN_LIST = "SNList";
	public static final String SN_MANAGE = "SNManage";
	public static final String SN_TYPE = "SNManage";
	public static final String SOURCE_BILL_ID = "LendId";
	/**
	 * SOURCE_ID and SUPPLIER_ID read "CSId", and CLIENT_NAME and SUPPLIER_NAME read "CSName".
	 */
	public static final String SOURCE_ID = "CSId";
	public static final String STATUS = "WriteBack";
	public static final String SUPPLIER_ID = "CSId";
	public static final String SUPPLIER_NAME = "CSName";
	public static final String TOTAL_VALUE = "LendState";
	/**
	 * TURN_COUNT and UNRETURNED_COUNT both read "BuyCount", and the other TURN_* keys read the
	 * matching Buy* fields.
	 */
	public static final String TURN_COUNT = "BuyCount";
	public static final String TURN_DATE = "BuyDate";
	public static final String TURN_ID = "BuyId";
	public static final String TURN_LIST = "BuyDetail";
	public static final String TURN_NO = "BuyNo";
	public static final String TURN_PRICE = "BuyPrice";
	public static final String UNIT = "UnitName";
	public static final String UNRETURNED_COUNT = "BuyCount";
	public static final String WAREHOUSE_ID = "WarehouseId";
	public static final String WAREHOUSE_NAME = "WarehouseName";

	/** The borrowing bills: number, date, contact and state (not returned, partly returned, done, voided). */

	public BorrowFieldKeys(Context context, List dataList) {
		super(context, 0, dataList);
	}

	/**
	 * The state text is checked in order. A WriteBack of "1" gives 已作废 whatever LendState holds.
	 * Otherwise LendState "2" gives 已完成, "1" gives 部分归还, and any other value, including an empty
	 * one, gives 未归还. For example, WriteBack "0" with LendState "1" shows 部分归还, and WriteBack "1"
	 * with LendState "2" shows 已作废.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused view has all four of its text views set again, so no text from a previous row
		// remains.
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.borrow_list_item, parent, false);
		Map row = (Map) getItem(position);
		((TextView) view.findViewById(R.id.borrow_no)).setText(PermissionUtil.getMapValue(row, LEND_NO));
		((TextView) view.findViewById(R.id.borrow_date)).setText(PermissionUtil.getMapValue(row, LEND_DATE));
		((TextView) view.findViewById(R.id.borrow_contact)).setText(PermissionUtil.getMapValue(row, SUPPLIER_NAME));
		((TextView) view.findViewById(R.id.borrow_state)).setText("1".equals(PermissionUtil.getMapValue(row, "WriteBack")) ? "已作废" : "2".equals(PermissionUtil.getMapValue(row, LEND_STATE)) ? "已完成" : "1".equals(PermissionUtil.getMapValue(row, LEND_STATE)) ? "部分归还" : "未归还");
		return view;
	}
}
