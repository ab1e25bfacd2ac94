package com.obbedor.wise.seller.adapter;

/**
 * Keys of sale data.
 */
public class SaleKeys {

	public static final String SALE_NO = "SaleNo";
}
