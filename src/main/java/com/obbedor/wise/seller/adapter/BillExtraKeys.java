package com.obbedor.wise.seller.adapter;

/**
 * Keys of the stock log rows (库存流水).
 */
public class BillExtraKeys {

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
}
