package com.obbedor.wise.seller.adapter;

/**
 * Keys of the write-off rows printed with a receipt/payment or clearance (lower-case receive/pay data).
 */
public class WriteOffItemKeys {

	public static final String BILL_NO = "billno";
	public static final String BUSI_TYPE_STR = "busitypestr";
	public static final String LEFT_AMT = "leftamt";
	public static final String NOW_WO_AMT = "nowoamt";
	public static final String TOTAL_WO_AMT = "thiswoamt";
	public static final String WO_AMT = "woamt";
}
