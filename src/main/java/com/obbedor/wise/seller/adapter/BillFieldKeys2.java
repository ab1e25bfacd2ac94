package com.obbedor.wise.seller.adapter;

/**
 * Keys of product rows in the purchase product picker.
 */
public class BillFieldKeys2 {

	public static final String BAR_CODE = "BarCode";
	public static final String BRANCH_ID = "BranchId";
	public static final String BUY_PRICE = "BuyPrice";
	public static final String CLASS_NAME = "ClassName";
	public static final String COUNT_PRECISION = "IsDecimal";
	public static final String CUR_STORE_COUNT = "CurStoreCount";
	public static final String IS_DECIMAL = "IsDecimal";
	public static final String IS_PACKAGE = "IsPackage";
	public static final String IS_STOP = "IsStop";
	public static final String LAST_PRICE = "NearPrice";
	public static final String PACKAGE_ID = "PTId";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String PRODUCT_FORM = "ProductForm";
	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_IMAGE = "ProductImg";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_REMARK = "ProductRemark";
	public static final String PRODUCT_UNIT = "ProductUnit";
	public static final String PRODUCT_UNIT_NAME = "ProductUnitName";
	public static final String REF_PRICE = "RefPrice";
	public static final String SALE_PRICE = "SalePrice";
	public static final String SN_MANAGE = "SNManage";
	public static final String STORE_AMOUNT = "StockAmt";
	public static final String TAX_AMOUNT = "TaxAmt";
	public static final String TAX_RATE = "TaxRate";
	public static final String WAREHOUSE_ID = "WarehouseId";
}
