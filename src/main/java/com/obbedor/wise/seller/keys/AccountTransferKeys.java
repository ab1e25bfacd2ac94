/*
 * Names the map keys read from one account transfer: the out and in accounts with their dates, the
 * amount moved, a fee amount with its type, and the remark.
 */
package com.obbedor.wise.seller.keys;

/**
 * Keys of an account transfer detail.
 */
public class AccountTransferKeys {

	public static final String FEE_AMT = "FeeAmt";
	public static final String FEE_TYPE = "FeeType";
	public static final String IN_ACCOUNT_NAME = "InAccountName";
	public static final String IN_DATE = "InDate";
	public static final String OUT_ACCOUNT_NAME = "OutAccountName";
	public static final String OUT_DATE = "OutDate";
	public static final String REMARK = "Remark";
	public static final String TRAN_AMT = "TranAmt";
}
