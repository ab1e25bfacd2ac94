package com.obbedor.wise.seller.adapter;

/**
 * Keys of the income and expense project rows (cp_incomeandpay_project).
 */
public class AccountTypeKeys {

	public static final String ID = "ProjectId";
	public static final String IS_EDIT = "IsEdit";
	public static final String NAME = "ProjectName";
	public static final String ORDER_NO = "OrderNo";
	public static final String REMARK = "Remark";
	public static final String SYS_FLAG = "IsSys";
	public static final String TYPE = "ProjectType";
	public static final String TYPE_ID = "ProjectId";
	public static final String TYPE_NAME = "ProjectName";
}
