package com.obbedor.wise.seller.adapter;

/**
 * Keys of product rows in the sale and transfer pickers and of rows handed on from borrow details.
 */
public class CommonFieldKeys {

	public static final String ALTERNATE_PRICE = "NearPrice";
	public static final String BAR_CODE = "BarCode";
	public static final String BUSI_DETAIL_ID = "BusiDetailId";
	public static final String BUY_PRICE = "BuyPrice";
	public static final String CLASS_NAME = "ClassName";
	public static final String COST_METHOD = "CostMethod";
	public static final String CUR_STORE_COUNT = "CurStoreCount";
	public static final String DEFAULT_PRICE = "RefPrice";
	public static final String INQUIRY_PRICE = "NearPrice";
	public static final String IS_DECIMAL = "IsDecimal";
	public static final String IS_OPEN_SN = "SNManage";
	public static final String LAST_BUY_PRICE = "NearPrice";
	public static final String LAST_SALE_PRICE = "NearPrice";
	public static final String LOW_PRICE = "LowSalePrice";
	public static final String LOW_SALE_PRICE = "LowSalePrice";
	public static final String PF_PRICE = "PFPrice";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_NO = "ProductCode";
	public static final String REMARK = "Remark";
	public static final String SALE_PRECISION = "IsDecimal";
	public static final String SALE_PRICE = "SalePrice";
	public static final String SELECTED_UNIT_NAME = "ProductUnitName";
	public static final String SERIAL_FLAG = "SNManage";
	public static final String SHELF_LIFE = "ShelfLife";
	public static final String SHOP_LEVEL = "ShopLevel";
	public static final String SHOP_TYPE = "ShopType";
	public static final String SN_MANAGE = "SNManage";
	public static final String SN_MANAGE_TYPE = "SNManage";
	public static final String SPEC = "ProductForm";
	public static final String STOCK_INFO = "StockInfo";
	public static final String STORE_COUNT = "CurStoreCount";
	public static final String THUMBNAIL = "ProductImg";
	public static final String UNIT_ID = "ProductUnit";
	public static final String UNIT_NAME = "ProductUnitName";
	public static final String UNIT_RATIO = "UnitRatio";
	public static final String WARN_COUNT = "LowStockCount";
}
