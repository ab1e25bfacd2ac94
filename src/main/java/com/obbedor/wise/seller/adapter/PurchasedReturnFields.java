package com.obbedor.wise.seller.adapter;

/**
 * Keys of the purchase return list and print data.
 */
public class PurchasedReturnFields {

	public static final String BILL_DATE = "ReturnDate";
	public static final String BILL_ID = "ReturnId";
	public static final String BILL_NO = "ReturnNo";
	public static final String BILL_STATE = "WriteBack";
	public static final String BUSINESS = "BusiType";
	public static final String BUSI_DATE = "ReturnDate";
	public static final String CREATE_USER_ID = "CreateUserId";
	public static final String LIST_ID = "ReturnId";
	public static final String OPERATION = "OperUserName";
	public static final String OTHER_FEE = "OtherFee";
	public static final String REAL_AMT = "RealPayAmt";
	public static final String RECEIVABLE_AMT = "ShouldPayAmt";
	public static final String RECEIVED_AMT = "RealPayAmt";
	public static final String RETURN_ID = "ReturnId";
	public static final String RETURN_REASON = "ReturnRemark";
	public static final String SHOULD_AMT = "ShouldPayAmt";
	public static final String STATUS = "WriteBack";
	public static final String SUPPLIER = "SupplierName";
	public static final String SUPPLIER_NAME = "SupplierName";
	public static final String TOTAL_AMT = "ReturnAmt";
	public static final String WAREHOUSE = "WarehouseName";
}
