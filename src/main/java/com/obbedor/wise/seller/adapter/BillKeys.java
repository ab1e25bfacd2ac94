package com.obbedor.wise.seller.adapter;

/**
 * Keys of the purchase order list rows.
 */
public class BillKeys {

	public static final String BILL_NO = "BuyNo";
	public static final String BUY_ID = "BuyId";
	public static final String CLIENT_ID = "ClientId";
	public static final String CLIENT_NAME = "ClientName";
	public static final String COLUMN_1 = "SupplierName";
	public static final String COLUMN_10 = "AuditState";
	public static final String COLUMN_11 = "ProductNames";
	public static final String COLUMN_12 = "CreateDate";
	public static final String COLUMN_13 = "CreateUserId";
	public static final String COLUMN_2 = "BuyDate";
	public static final String COLUMN_3 = "BuyAmt";
	public static final String COLUMN_4 = "WarehouseName";
	public static final String COLUMN_5 = "BranchName";
	public static final String COLUMN_6 = "CreateUserName";
	public static final String COLUMN_7 = "BuyUserName";
	public static final String COLUMN_8 = "Remark";
	public static final String COLUMN_9 = "OrderStatus";
	public static final String IO_STATE = "IOState";
	public static final String LAST_UPDATE_TIME = "LastUpdateTime";
	public static final String LIST_KEY = "BuyDate";
	public static final String SALE_NO = "SaleNo";
}
