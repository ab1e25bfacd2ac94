package com.obbedor.wise.seller.adapter;

/**
 * Keys of the sale list rows and sale detail.
 */
public class BillKeys2 {

	public static final String BILL_ID = "WriteBack";
	public static final String BILL_TYPE = "BillType";
	public static final String BRANCH_NAME = "BranchName";
	public static final String CLIENT_ID = "ClientId";
	public static final String CLIENT_NAME = "ClientName";
	public static final String CLIENT_TYPE = "ClientType";
	public static final String CREATE_USER = "CreateUserName";
	public static final String IO_STATE = "IOState";
	public static final String KEY_WRITE_BACK = "WriteBack";
	public static final String ORDER_STATUS = "OrderStatus";
	public static final String PAY_AMT = "PayAmt";
	public static final String PAY_NO = "TradeNo";
	public static final String PRODUCT_NAMES = "ProductNames";
	public static final String RECEIVE_AMT = "ReceAmt";
	public static final String REMARK = "Remark";
	public static final String RETURN_STATE = "ReturnState";
	public static final String SALE_AMT = "SaleAmt";
	public static final String SALE_DATE = "SaleDate";
	public static final String SALE_ID = "SaleId";
	public static final String SALE_NO = "SaleNo";
	public static final String SALE_STATE = "SaleState";
	public static final String SALE_USER = "SaleUserName";
	public static final String TRADE_NO = "TradeNo";
	public static final String TRADE_TIME = "TradeTime";
	public static final String WAREHOUSE_NAME = "WarehouseName";
	public static final String WRITE_BACK = "WriteBack";
	public static final String WRITE_BACK_AMT = "WriteBack";
	public static final String WriteBack = "WriteBack";
}
