/*
 * Holds the column keys of transfers and draws each transfer row of the list into
 * transfer_list_item. BillListRows.header handles each row first, given its TranDate and four text
 * view ids. When it returns true, the row is left as header set it; otherwise the number, date,
 * from and to warehouses and voided mark are filled from the map.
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
 * Keys of transfers (CP_Transfer), their lines and list rows.
 */
public class TransferJsonKeys extends ArrayAdapter {

	/**
	 * Several constants share one key string. AMOUNT, TRANSFER_COUNT and TRAN_COUNT all read
	 * TranCount, and OPERATOR, OPERATOR_NAME and OPER_USER all read TranUserName, so any of them
	 * reads the same column.
	 */
	public static final String AMOUNT = "TranCount";
	public static final String BILL_NO = "BillNo";
	public static final String BUSI_DATE = "TranDate";
	public static final String CREATE_DATE = "CreateDate";
	public static final String CREATE_USER = "CreateUserName";
	/**
	 * DATA_KEY and TRAN_DATE hold the same TranDate as BUSI_DATE, and DETAIL_LIST and PRODUCT_LIST
	 * both name TranDetail.
	 */
	public static final String DATA_KEY = "TranDate";
	public static final String DETAIL_LIST = "TranDetail";
	public static final String IN_BRANCH = "InBranchName";
	public static final String IN_BRANCH_ID = "InBranchId";
	public static final String IN_BRANCH_NAME = "InBranchName";
	/**
	 * The warehouse id and name keys spell WareHouse with a capital H, unlike the state keys
	 * InWarehouseIsDel and OutWarehouseIsDel. A map lookup must match each spelling exactly.
	 */
	public static final String IN_WAREHOUSE_ID = "InWareHouseId";
	public static final String IN_WAREHOUSE_NAME = "InWareHouseName";
	public static final String IN_WAREHOUSE_STATE = "InWarehouseIsDel";
	public static final String NUMBER_FORMAT_FLAG = "IsDecimal";
	public static final String OPERATOR = "TranUserName";
	public static final String OPERATOR_ID = "TranUser";
	public static final String OPERATOR_NAME = "TranUserName";
	public static final String OPER_USER = "TranUserName";
	public static final String ORDER_NO = "TranNo";
	public static final String OUT_BRANCH = "OutBranchName";
	public static final String OUT_BRANCH_ID = "OutBranchId";
	public static final String OUT_BRANCH_NAME = "OutBranchName";
	public static final String OUT_WAREHOUSE_ID = "OutWareHouseId";
	public static final String OUT_WAREHOUSE_NAME = "OutWareHouseName";
	public static final String OUT_WAREHOUSE_STATE = "OutWarehouseIsDel";
	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_LIST = "TranDetail";
	public static final String REMARK = "Remark";
	public static final String SOURCE_BRANCH = "OutBranchName";
	public static final String STATUS = "WriteBack";
	public static final String TARGET_BRANCH = "InBranchName";
	public static final String TRANSFER_COUNT = "TranCount";
	public static final String TRANSFER_ID = "TranId";
	public static final String TRANSFER_NO = "TranNo";
	public static final String TRANSFER_STATE = "WriteBack";
	public static final String TRAN_COUNT = "TranCount";
	public static final String TRAN_DATE = "TranDate";
	public static final String UNIT_NAME = "UnitName";

	/** The transfers: number, date, from and to warehouse, and whether it was voided. */

	public TransferJsonKeys(Context context, List dataList) {
		// Resource id 0 because getView inflates its own layout.
		super(context, 0, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.transfer_list_item, parent, false);
		Map row = (Map) getItem(position);
		// The date given to header is TranDate, the same value the plain fill writes to
		// transfer_date. In the plain fill, only a WriteBack of exactly "1" shows 已作废; any other
		// value sets the state text to empty, so a recycled row never keeps an old mark.
		if (BillListRows.header(view, row, PermissionUtil.getMapValue(row, TRAN_DATE), R.id.transfer_date, R.id.transfer_no,
				R.id.transfer_from, R.id.transfer_state))
			return view;
		((TextView) view.findViewById(R.id.transfer_no)).setText(PermissionUtil.getMapValue(row, TRANSFER_NO));
		((TextView) view.findViewById(R.id.transfer_date)).setText(PermissionUtil.getMapValue(row, TRAN_DATE));
		((TextView) view.findViewById(R.id.transfer_from)).setText("从 " + PermissionUtil.getMapValue(row, OUT_WAREHOUSE_NAME) + " 到 " + PermissionUtil.getMapValue(row, IN_WAREHOUSE_NAME));
		((TextView) view.findViewById(R.id.transfer_state)).setText("1".equals(PermissionUtil.getMapValue(row, TRANSFER_STATE)) ? "已作废" : "");
		return view;
	}
}
