package com.obbedor.wise.seller.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The rows of the contact pick list: clients or suppliers, by the mode the list was opened in.
 */
public class ClientListAdapter extends BaseRowAdapter {

	public static final String CLIENT_ID = "ClientId";
	public static final String CLIENT_NAME = "ClientName";
	public static final String SUPPLIER_ID = "SupplierId";
	public static final String SUPPLIER_NAME = "SupplierName";

	private boolean isClientMode;

	public ClientListAdapter(Context context, List dataList, boolean isClientMode) {
		super(context, dataList);
		this.isClientMode = isClientMode;
	}

	@Override
	public String[] rowTexts(Map row) {
		return new String[] { value(row, isClientMode ? CLIENT_NAME : SUPPLIER_NAME), "", "" };
	}
}
