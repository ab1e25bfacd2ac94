package com.obbedor.wise.seller.adapter;

/**
 * Keys of the sale return list, detail and print data.
 */
public class ReturnFields {

	public static final String BASE_UNIT_COUNT = "ReturnCount";
	public static final String BILL_DATE = "ReturnDate";
	public static final String BILL_ID = "ReturnId";
	public static final String BILL_NO = "ReturnNo";
	public static final String CLIENT_NAME = "ClientName";
	public static final String CREATE_DATE = "CreateDate";
	public static final String CREATE_USER = "CreateUserName";
	public static final String EXTRA_KEY = "WriteBack";
	public static final String IO_STATE = "IOState";
	public static final String LIST_KEY = "ReturnDate";
	public static final String OTHER_FEE = "OtherFee";
	public static final String REAL_AMT = "RealPayAmt";
	public static final String REMARK = "Remark";
	public static final String RETURN_AMOUNT = "ReturnAmt";
	public static final String RETURN_COUNT = "ReturnCount";
	public static final String RETURN_DATE = "ReturnDate";
	public static final String RETURN_ID = "ReturnId";
	public static final String RETURN_NO = "ReturnNo";
	public static final String ReturnNo = "ReturnNo";
	public static final String SHOULD_AMT = "ShouldPayAmt";
	public static final String WAREHOUSE_NAME = "WarehouseName";
	public static final String WRITE_BACK_STATE = "WriteBack";
}
