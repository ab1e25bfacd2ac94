package com.obbedor.wise.seller.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keys of product package rows.
 */
public class PackageKeys {

	public static final String CREATE_DATE = "CreateDate";
	public static final String HAS_STOPPED_PRODUCT = "HasStoppedProduct";
	public static final String IS_STOPPED = "IsStop";
	public static final String LOW_SALE_PRICE = "LowSalePrice";
	public static final String PACKAGE_CODE = "PTCode";
	public static final String PACKAGE_COUNT = "PackageCount";
	public static final String PACKAGE_DETAIL = "PackageDetail";
	public static final String PACKAGE_ID = "PTId";
	public static final String PACKAGE_NAME = "PTName";
	public static final String PACKAGE_PRODUCT_LIST = "PackageDetail";
	public static final String PACKAGE_REMARK = "PTRemark";
	public static final String PACKAGE_STATE = "PTState";
	public static final String PACKAGE_UNIT = "PTUnit";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String PRODUCT_COUNT = "ProductCount";
	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_IMG = "ProductImg";
	public static final String PRODUCT_LIST = "ProductList";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_UNIT = "ProductUnit";
	public static final String PT_AMT = "PTAmt";
	public static final String PT_CODE = "PTCode";
	public static final String PT_COUNT = "PTCount";
	public static final String PT_ID = "PTId";
	public static final String PT_NAME = "PTName";
	public static final String PT_PRICE = "PTPrice";
	public static final String PT_REMARK = "PTRemark";
	public static final String PT_STATE = "PTState";
	public static final String REF_PRICE = "RefPrice";
	public static final String SALE_COUNT = "SaleCount";
	public static final String SALE_PRICE = "SalePrice";
	/** Keys of the packages selected in the package list. */
	public static List<String> selectedKeys = new ArrayList<String>();
}
