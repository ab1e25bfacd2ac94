/*
 * Names the keys of product rows and, as a BaseRowAdapter, draws a product list row. Each row
 * shows the product name, a details line, and a value that combines the sale price with the stock.
 * Several constants share one key, so code that uses any of them reads the same field.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * Keys of product rows in the product, search and stock-taking screens.
 */
public class BillFieldKeys extends BaseRowAdapter {

	/**
	 * These pairs read one key each: BARCODE/BAR_CODE, CLASS_NAME/PRODUCT_CLASS,
	 * IMAGE_URL/PRODUCT_IMAGE, PRODUCT_CODE/PRODUCT_NO and PRODUCT_FORM/PRODUCT_SPEC.
	 * CUR_STORE_COUNT, STOCK_COUNT and STORE_COUNT all read "CurStoreCount".
	 */
	public static final String AUX_UNIT_NAME = "ViceUnitName1";
	public static final String BARCODE = "BarCode";
	public static final String BAR_CODE = "BarCode";
	public static final String BUY_PRICE = "BuyPrice";
	public static final String CLASS_NAME = "ClassName";
	public static final String CUR_STORE_COUNT = "CurStoreCount";
	public static final String IMAGE_URL = "ProductImg";
	public static final String IS_CATEGORY = "IsCategory";
	public static final String IS_MULTI_UNIT = "IsMultiUnit";
	public static final String IS_SN = "SNManage";
	public static final String IS_STOP = "IsStop";
	public static final String LOWER_LIMIT = "LowerLimit";
	public static final String MAIN_UNIT = "MainUnitId";
	public static final String MAIN_UNIT_NAME = "MainUnitName";
	public static final String MEMBER_PRICE = "MemberPrice";
	public static final String PRODUCT_CLASS = "ClassName";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String PRODUCT_FORM = "ProductForm";
	public static final String PRODUCT_ID = "ProductId";
	public static final String PRODUCT_IMAGE = "ProductImg";
	public static final String PRODUCT_MODEL = "ProductModel";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_NO = "ProductCode";
	public static final String PRODUCT_PROPERTY = "PropertyText";
	public static final String PRODUCT_SPEC = "ProductForm";
	public static final String PRODUCT_TYPE_NAME = "ProductTypeName";
	public static final String PRODUCT_UNIT = "ProductUnit";
	public static final String REFERENCE_COST = "ReferenceCost";
	/**
	 * REMARK reads "ProductRemark", not the plain "Remark" key used by the other row kinds.
	 */
	public static final String REMARK = "ProductRemark";
	public static final String SALE_PRICE = "SalePrice";
	public static final String SAVE_COUNT = "TakSaveCount";
	public static final String STOCK_AMOUNT = "StockAmt";
	public static final String STOCK_COUNT = "CurStoreCount";
	public static final String STORE_COUNT = "CurStoreCount";
	public static final String TAX_RATE = "TaxRate";
	public static final String TOP_VALUE = "TopValue";
	public static final String UNIT_ID = "UnitId";
	public static final String UNIT_PRICE = "UnitPrice";
	public static final String UNIT_RATIO = "UnitRatio";
	public static final String UPPER_LIMIT = "UpperLimit";
	public static final String WHOLESALE_PRICE = "PFPrice";

	/** Also the adapter of the product list: the product, its code, form and property, and its sale price and stock. */
	public BillFieldKeys(Context context, List dataList) {
		super(context, dataList);
	}

	/**
	 * The details are the non-empty code, form, property text and barcode, joined by two spaces.
	 * The value joins the money-formatted sale price with the stock count, which is shown
	 * unformatted. For example, stock "30" gives "<price>  30", while an empty stock leaves the
	 * price alone because join skips empty parts.
	 */
	@Override
	public String[] rowTexts(Map row) {
		return new String[] { value(row, PRODUCT_NAME), join(value(row, PRODUCT_CODE), value(row, PRODUCT_FORM), value(row, PRODUCT_PROPERTY), value(row, BAR_CODE)),
				join(StringUtils.formatMoney(value(row, SALE_PRICE)), value(row, STOCK_COUNT)) };
	}
}
