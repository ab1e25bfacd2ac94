/*
 * Holds only the Map keys of return lines and no behaviour.
 */
package com.obbedor.wise.seller.adapter;

/**
 * Keys of the return lines built by the return screens.
 */
public class ReturnItemKeys {

	/**
	 * AFTER_TAX_AMOUNT and TOTAL_AMT both name AfterTaxAmt. COUNT, RETURN_COUNT and SELECTED_COUNT
	 * all name ReturnCount. So each of these groups reads and writes one entry, while AMOUNT is
	 * the separate ReturnAmt.
	 */
	public static final String AFTER_TAX_AMOUNT = "AfterTaxAmt";
	public static final String AMOUNT = "ReturnAmt";
	public static final String AVAILABLE_COUNT = "NeedReturnCount";
	public static final String BUY_COUNT = "BuyCount";
	public static final String COUNT = "ReturnCount";
	public static final String IS_DECIMAL = "IsDecimal";
	public static final String PRICE = "ReturnPrice";
	public static final String RATIO_TEXT = "UnitRatio";
	public static final String REMARK = "ReturnRemark";
	public static final String RETURN_COUNT = "ReturnCount";
	public static final String SELECTED_COUNT = "ReturnCount";
	public static final String TAX_AMOUNT = "TaxAmt";
	public static final String TAX_RATE = "TaxRate";
	public static final String TOTAL_AMT = "AfterTaxAmt";
}
