package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * Keys of the stock log rows (库存流水), and the adapter of the stock running list: each row under a head
 * with its date, bill kind (OperateType) and number; the row shows the warehouse (and branch when all are
 * listed), the count in or out and the stock after it.
 */
public class BillExtraKeys extends ReportRowAdapter {

	public static final String BILL_DATE = "BillDate";
	public static final String BRANCH_NAME = "BranchName";
	public static final String ID = "Id";
	public static final String IN_COUNT = "InCount";
	public static final String IO_RECORD_ID = "iorecordid";
	public static final String OPERATE_FLAG = "OperateFlag";
	public static final String OPERATE_TYPE = "OperateType";
	public static final String OPERATOR_ID = "OperatorId";
	public static final String OUT_COUNT = "OutCount";
	public static final String OWNER_ID = "OwnerId";
	public static final String REF_BILL_TYPE = "RefBillType";
	public static final String RELATED_BILL_INFO_ID = "RelatedBillInfoId";
	public static final String RELATED_ID = "RelatedId";
	public static final String RELATED_NO = "RelatedNo";
	public static final String REMARK = "Remark";
	public static final String SOB_ID = "SOBId";
	public static final String STOCK_COUNT = "StockCount";
	public static final String WAREHOUSE_NAME = "WarehouseName";
	public static final String WRITE_BACK = "WriteBack";

	private boolean showBranch;

	public BillExtraKeys(Context context, List rows, boolean showBranch) {
		super(context, rows);
		this.showBranch = showBranch;
	}

	@Override
	String header(Map row) {
		return value(row, BILL_DATE) + "  " + value(row, OPERATE_TYPE) + " " + value(row, RELATED_NO);
	}

	@Override
	String[] texts(Map row) {
		String place = showBranch ? value(row, BRANCH_NAME) + " " + value(row, WAREHOUSE_NAME) : value(row, WAREHOUSE_NAME);
		String in = StringUtils.formatCount(value(row, IN_COUNT));
		String out = StringUtils.formatCount(value(row, OUT_COUNT));
		return new String[] { place.trim(), "入库：" + in + "  出库：" + out, "结存：" + StringUtils.formatCount(value(row, STOCK_COUNT)),
				value(row, REMARK) };
	}
}
