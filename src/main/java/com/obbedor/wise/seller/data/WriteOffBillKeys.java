package com.obbedor.wise.seller.data;

/**
 * Keys of the sample write-off rows of the print model.
 */
public class WriteOffBillKeys {

	public static final String BILL_NO = "billno";
	public static final String BUSI_TYPE_STR = "busitypestr";
	public static final String THIS_WO_AMT = "nowoamt";
	public static final String WO_AMT = "woamt";
}
