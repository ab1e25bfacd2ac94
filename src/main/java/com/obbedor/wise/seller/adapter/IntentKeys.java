/*
 * String keys for the extras passed between the stock-taking screens; ADJUST_ID, BILL_ID and ID
 * all hold one key, so any of them reads the same extra.
 */
package com.obbedor.wise.seller.adapter;

/**
 * Intent extras of the stock-taking screens.
 */
public class IntentKeys {

	public static final String ADJUST_ID = "TakBillId";
	public static final String BILL_ID = "TakBillId";
	public static final String BILL_NO = "TakBillNo";
	public static final String BUSI_DATE = "TakingDate";
	public static final String ID = "TakBillId";
	public static final String ImageList = "ImageList";
	public static final String WAREHOUSE_NAME = "WarehouseName";
}
