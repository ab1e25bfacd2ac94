/*
 * Holds the map keys of stock in/out bills, their lines and the IO screens' extras. As an
 * ArrayAdapter it also fills the io_done_item row for each Map of done bills. Each row goes first
 * to BillListRows.header with the record's CreateDate day. When that returns true the view is
 * returned as it left it. Otherwise the row gets its number, time, contact, warehouse and a voided
 * or stocked-in state. Many constant names are aliases with the same string.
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
 * Keys of stock in/out (CP_Warehouse_IO) data and the extras of the IO screens.
 */
public class IOKeys extends ArrayAdapter {

	/**
	 * Each constant holds its own literal even where names alias one another, so changing one
	 * value leaves its aliases on the old key. For example, BILL_ID, IO_ID, IO_BILL_ID, IOId and
	 * RECORD_ID are all separate "IOId" strings.
	 */
	public static final String ATTRIBUTE = "PropertyText";
	/**
	 * Amount, BUSI_COUNT, COUNT and IO_COUNT all read "IOCount".
	 */
	public static final String Amount = "IOCount";
	public static final String BAR_CODE = "BarCode";
	public static final String BATCH_NUMBER = "BatchNo";
	public static final String BILL_DATE = "BusiDate";
	public static final String BILL_ID = "IOId";
	public static final String BILL_NO = "IONo";
	public static final String BILL_TYPE = "BillType";
	public static final String BIZ_ID = "RelateId";
	public static final String BIZ_NAME = "RelateName";
	public static final String BRANCH_ID = "BranchId";
	public static final String BRANCH_NAME = "BranchName";
	public static final String BUSI_COUNT = "IOCount";
	public static final String BUSI_DATE = "BusiDate";
	public static final String BUSI_NO = "BusiNo";
	public static final String BUSI_TYPE = "BusiType";
	public static final String BillId = "BillId";
	public static final String BillNo = "BillNo";
	public static final String BranchId = "BranchId";
	public static final String CLIENT_NAME = "ContactName";
	public static final String CLIENT_TYPE = "ContactType";
	/**
	 * The COLUMN_ names carry list column keys. COLUMN_2, COLUMN_4, COLUMN_5 and COLUMN_6 feed
	 * getView. COLUMN_7 is the same "IOState" that getView reads through IO_STATE.
	 */
	public static final String COLUMN_10 = "ProductCount";
	public static final String COLUMN_13 = "BranchName";
	public static final String COLUMN_2 = "IONo";
	public static final String COLUMN_3 = "BusiType";
	public static final String COLUMN_4 = "CreateDate";
	/** A record's time, shown on its row (COLUMN_4 is its day, the header). */
	public static final String COLUMN_4_TIME = "CreateTime";
	public static final String COLUMN_5 = "ContactName";
	public static final String COLUMN_6 = "WarehouseName";
	public static final String COLUMN_7 = "IOState";
	public static final String COLUMN_9 = "OperatorName";
	public static final String CONTACT_NAME = "ContactName";
	public static final String CONTACT_TYPE = "ContactType";
	public static final String COST_PRICE = "CostPrice";
	public static final String COUNT = "IOCount";
	public static final String COUNT_FORMAT_FLAG = "IsDecimal";
	public static final String CREATE_DATE = "CreateDate";
	/**
	 * CREATE_TIME reads "CreateDate", the day key, not the "CreateTime" key of COLUMN_4_TIME.
	 */
	public static final String CREATE_TIME = "CreateDate";
	public static final String CREATE_USER = "CreateUserName";
	public static final String CREATE_USER_ID = "CreateUserId";
	public static final String CREATE_USER_NAME = "CreateUserName";
	public static final String DETAIL_ID = "Id";
	public static final String DETAIL_LIST = "DetailList";
	public static final String DETAIL_REMARK = "Remark";
	/**
	 * DONE_IO_COUNT and IN_COUNT both read "AlreadyIOCount". NOT_IN_COUNT, NOT_IO_COUNT,
	 * UN_IO_COUNT and UN_OUT_COUNT all read "IONCount".
	 */
	public static final String DONE_IO_COUNT = "AlreadyIOCount";
	public static final String EXTRA_INFO = "ProInfo";
	public static final String FORMAT_COUNT = "IsDecimal";
	public static final String GOODS_ID = "ProductId";
	public static final String GoodsId = "ProductId";
	public static final String GoodsName = "ProductName";
	public static final String HANDLER_ID = "OperatorId";
	public static final String HANDLER_NAME = "OperatorName";
	public static final String ID = "Id";
	public static final String IMAGE_URL = "ProductImg";
	public static final String IN_COUNT = "AlreadyIOCount";
	public static final String IN_DETAIL_LIST = "IODetailList";
	public static final String IN_WAREHOUSE_ID = "InWarehouseId";
	public static final String IN_WAREHOUSE_NAME = "InWarehouseName";
	public static final String IOId = "IOId";
	public static final String IO_BILL_ID = "IOId";
	public static final String IO_COUNT = "IOCount";
	public static final String IO_DATE = "IODate";
	public static final String IO_DETAIL_ID = "IODetailId";
	public static final String IO_DETAIL_LIST = "IODetailList";
	public static final String IO_ID = "IOId";
	public static final String IO_NO = "IONo";
	public static final String IO_STATE = "IOState";
	public static final String IO_TYPE = "IOType";
	public static final String IO_USER = "IOUserName";
	public static final String IO_USER_ID = "IOUserId";
	public static final String IO_USER_NAME = "IOUserName";
	public static final String IS_BUY_RETURN = "IsBuyReturn";
	public static final String IS_DECIMAL = "IsDecimal";
	/**
	 * IS_OPEN_SN reads "IsOpenSn", a different key from the "SNManage" of IS_SN, IsSN, SN_MANAGE
	 * and SN_TYPE.
	 */
	public static final String IS_OPEN_SN = "IsOpenSn";
	public static final String IS_SELECTABLE = "IsSelectable";
	public static final String IS_SN = "SNManage";
	public static final String Id = "Id";
	public static final String IsBuyReturn = "IsBuyReturn";
	public static final String IsSN = "SNManage";
	public static final String Items = "Items";
	public static final String LINK_MAN = "LinkMan";
	public static final String LINK_TEL = "LinkTel";
	public static final String NOT_IN_COUNT = "IONCount";
	public static final String NOT_IO_COUNT = "IONCount";
	public static final String Num = "Num";
	public static final String OPERATOR_ID = "OperatorId";
	public static final String OPERATOR_NAME = "OperatorName";
	public static final String OPER_USER = "OperUserName";
	public static final String OUT_RANGE = "OutRange";
	public static final String PRODUCT_ATTRIBUTE = "PropertyText";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String PRODUCT_COUNT = "ProductCount";
	public static final String PRODUCT_FORM = "ProductForm";
	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_LIST = "ProductList";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_NO = "ProductCode";
	public static final String PRODUCT_SPEC = "ProductForm";
	public static final String PRODUCT_TYPE = "ProductType";
	public static final String READ_ONLY = "ReadOnly";
	public static final String RECEIVE_ADDRESS = "ReceAddress";
	public static final String RECORD_ID = "IOId";
	public static final String REF_BILL_TYPE = "RefBillType";
	public static final String RELATED_NO = "RelatedNo";
	public static final String RELATE_ID = "RelateId";
	public static final String RELATE_NO = "RelatedNo";
	public static final String REMARK = "Remark";
	public static final String RelateNo = "RelatedNo";
	public static final String Remark = "Remark";
	/**
	 * SEND_ADDRESS reads "ReceAddress", like RECEIVE_ADDRESS. SEND_CONTACT and SEND_NAME share
	 * "LinkMan" with LINK_MAN, and SEND_MOBILE and SEND_PHONE share "LinkTel" with LINK_TEL.
	 */
	public static final String SEND_ADDRESS = "ReceAddress";
	public static final String SEND_CONTACT = "LinkMan";
	public static final String SEND_MOBILE = "LinkTel";
	public static final String SEND_NAME = "LinkMan";
	public static final String SEND_PHONE = "LinkTel";
	public static final String SEND_TIME = "SendTime";
	public static final String SKU_ID = "SkuId";
	public static final String SN_MANAGE = "SNManage";
	public static final String SN_TYPE = "SNManage";
	public static final String STOCK_KEY = "StockKey";
	public static final String STOCK_PRICE = "CostPrice";
	public static final String SUPPLIER_ID = "SupplierId";
	/**
	 * SupplierId reads "ContactName" and SupplierType reads "ContactType", while SUPPLIER_ID reads
	 * "SupplierId". Go by the value, not the name.
	 */
	public static final String SupplierId = "ContactName";
	public static final String SupplierType = "ContactType";
	public static final String TYPE = "Type";
	public static final String UNIT = "UnitName";
	public static final String UNIT_ID = "UnitId";
	public static final String UNIT_NAME = "UnitName";
	public static final String UN_IO_COUNT = "IONCount";
	public static final String UN_OUT_COUNT = "IONCount";
	public static final String Unit = "UnitName";
	/**
	 * UserId and UserName read the operator keys, the same as HANDLER_ID, OPERATOR_ID,
	 * HANDLER_NAME and OPERATOR_NAME.
	 */
	public static final String UserId = "OperatorId";
	public static final String UserName = "OperatorName";
	/**
	 * WAREHOUSE_CODE and WarehouseCode both read "WarehouseId", the same as WAREHOUSE_ID.
	 */
	public static final String WAREHOUSE_CODE = "WarehouseId";
	public static final String WAREHOUSE_ID = "WarehouseId";
	public static final String WAREHOUSE_NAME = "WarehouseName";
	public static final String WarehouseCode = "WarehouseId";
	public static final String WarehouseId = "WarehouseId";
	public static final String WarehouseName = "WarehouseName";

	/** The done in bills: number, date, contact, warehouse, and whether it was voided. */

	public IOKeys(Context context, List dataList) {
		// The resource id is 0 because getView inflates io_done_item itself.
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and a new one is inflated only when none is passed.
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.io_done_item, parent, false);
		Map row = (Map) getItem(position);
		// BillListRows.header gets the row, its CreateDate day and the five text ids. When it
		// returns true, none of the record fields below are set.
		if (BillListRows.header(view, row, PermissionUtil.getMapValue(row, COLUMN_4), R.id.io_done_date, R.id.io_done_no,
				R.id.io_done_contact, R.id.io_done_warehouse, R.id.io_done_state))
			return view;
		((TextView) view.findViewById(R.id.io_done_no)).setText(PermissionUtil.getMapValue(row, COLUMN_2));
		((TextView) view.findViewById(R.id.io_done_date)).setText(PermissionUtil.getMapValue(row, COLUMN_4_TIME));
		((TextView) view.findViewById(R.id.io_done_contact)).setText(PermissionUtil.getMapValue(row, COLUMN_5));
		((TextView) view.findViewById(R.id.io_done_warehouse)).setText(PermissionUtil.getMapValue(row, COLUMN_6));
		((TextView) view.findViewById(R.id.io_done_state)).setText("1".equals(PermissionUtil.getMapValue(row, IO_STATE)) ? "已作废" : "已入库");
		// The state is 已作废 only when IOState is "1". Any other value, including an empty one,
		// shows 已入库.
		return view;
	}
}
