package com.obbedor.wise.seller.adapter;

/**
 * Keys of logistics data and of the stock-out list rows.
 */
public class LogisticsFields {

	public static final String LOGISTICS_ACCOUNT = "WL_AccountName";
	public static final String LOGISTICS_COMPANY = "WL_Company";
	public static final String LOGISTICS_FEE = "WL_Fee";
	public static final String LOGISTICS_NO = "WL_No";
	public static final String PARAM_BRANCH_NAME = "BranchName";
	public static final String PARAM_BUSI_DATE = "BusiDate";
	public static final String PARAM_BUSI_NO = "BusiNo";
	public static final String PARAM_BUSI_TYPE = "BusiType";
	public static final String PARAM_CLIENT_NAME = "ContactName";
	public static final String PARAM_CREATE_DATE = "CreateDate";
	public static final String PARAM_CREATE_USER = "CreateUserName";
	public static final String PARAM_IO_ID = "IOId";
	public static final String PARAM_IO_STATE = "IOState";
	public static final String PARAM_OPERATOR_NAME = "OperatorName";
	public static final String PARAM_PRODUCT_COUNT = "ProductCount";
	public static final String PARAM_WAREHOUSE_NAME = "WarehouseName";
}
