package com.obbedor.wise.seller.adapter;

/**
 * Keys of the bank/cash account rows (cp_account).
 */
public class AmountKeys {

	public static final String ACCOUNT_ID = "AccountId";
	public static final String ACCOUNT_NAME = "AccountName";
	public static final String ACCOUNT_NO = "AccountNo";
	public static final String ACCOUNT_NUMBER = "AccountNo";
	public static final String ACCOUNT_STATE = "AccountState";
	public static final String ACCOUNT_TYPE = "AccountType";
	public static final String AMOUNT = "BranchId";
	public static final String BANK_NAME = "BankName";
	public static final String BRANCH_ID = "BranchId";
	public static final String BRANCH_NAME = "BranchName";
	public static final String CREATE_DATE = "CreateDate";
	public static final String CURRENT_AMT = "CurAmt";
	public static final String FILTER_KEY = "BranchId";
	public static final String INIT_AMOUNT = "InitAmt";
	public static final String INIT_AMT = "InitAmt";
	public static final String IS_DEFAULT = "IsDefault";
	public static final String IS_STOP = "IsStop";
	public static final String IS_SYS = "IsSys";
	public static final String PAY_TYPE = "AccountType";
	public static final String REMARK = "Remark";
	public static final String SHORT_NAME = "AccountSimpleName";
	public static final String TOTAL_AMT = "TotalAmt";
}
