package com.obbedor.wise.seller.adapter;

/**
 * Keys of product rows in the transfer picker and the stock-taking product screen.
 */
public class ProductFieldKeys {

	public static final String BAR_CODE = "BarCode";
	public static final String BATCH_MANAGE = "BatchManage";
	public static final String BUY_PRICE = "BuyPrice";
	public static final String CUR_STORE_COUNT = "CurStoreCount";
	public static final String IMAGE_URL = "ProductImg";
	public static final String IS_DECIMAL = "IsDecimal";
	public static final String LOW_SALE_PRICE = "LowSalePrice";
	public static final String PRODUCE_DATE = "ProduceDate";
	public static final String PRODUCT_BRAND = "ProductBrand";
	public static final String PRODUCT_CLASS = "ClassName";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String PRODUCT_FORM = "ProductForm";
	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_IMAGE = "ProductImg";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_PINYIN = "ProductPinyin";
	public static final String PRODUCT_PROPERTY = "PropertyText";
	public static final String PRODUCT_REMARK = "ProductRemark";
	public static final String PRODUCT_STATE = "ProductState";
	public static final String PRODUCT_UNIT = "ProductUnit";
	public static final String PRODUCT_UNIT_NAME = "ProductUnitName";
	public static final String PROPERTY = "PropertyText";
	public static final String REMAIN_VALIDITY = "RemainValidity";
	public static final String SALE_PRICE = "SalePrice";
	public static final String SERIAL_NUM = "SNCount";
	public static final String SHELF_LIFE = "ShelfLife";
	public static final String SN_MANAGE = "SNManage";
	public static final String WAREHOUSE_ID = "WarehouseId";
	public static final String WAREHOUSE_NAME = "WarehouseName";
}
