package com.obbedor.wise.seller.adapter;

/**
 * Keys of the purchase list rows and a few list-screen extras.
 */
public class PayKeys {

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
	public static final String KEY_WRITE_BACK_AMT = "WriteBack";
	public static final String KEY_WRITE_BACK_STATE = "WriteBack";
	public static final String OUT_STATE = "IOState";
	public static final String PAY_REMARK = "PayRemark";
	public static final String RETURN_STATE = "ReturnState";
}
