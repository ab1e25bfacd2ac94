package com.obbedor.wise.seller.adapter;

/**
 * Keys of the client list rows (ClientLDBusiness answers).
 */
public class CustomerListAdapter {

	public static final String CLIENT_ID = "ClientId";
	public static final String CLIENT_NAME = "ClientName";
}
