package com.obbedor.wise.seller.adapter;

/**
 * Keys of the overdue bill rows.
 */
public class ReceivableListKeys {

	public static final String ArrearsAmt = "ArrearsAmt";
	public static final String BillAmt = "BillAmt";
	public static final String BillDate = "BillDate";
	public static final String BillId = "BillId";
	public static final String BillNo = "BillNo";
	public static final String BillType = "BillType";
	public static final String BillTypeName = "BillTypeName";
	public static final String BranchId = "BranchId";
	public static final String CreateUserId = "CreateUserId";
	public static final String OverdueDays = "OverdueDays";
	public static final String ReceivedAmt = "ReceivedAmt";
	public static final String WriteBack = "WriteBack";
}
