package com.obbedor.wise.seller.adapter;

/**
 * Keys of transfers (CP_Transfer), their lines and list rows.
 */
public class TransferJsonKeys {

	public static final String AMOUNT = "TranCount";
	public static final String BILL_NO = "BillNo";
	public static final String BUSI_DATE = "TranDate";
	public static final String CREATE_DATE = "CreateDate";
	public static final String CREATE_USER = "CreateUserName";
	public static final String DATA_KEY = "TranDate";
	public static final String DETAIL_LIST = "TranDetail";
	public static final String IN_BRANCH = "InBranchName";
	public static final String IN_BRANCH_ID = "InBranchId";
	public static final String IN_BRANCH_NAME = "InBranchName";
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
}
