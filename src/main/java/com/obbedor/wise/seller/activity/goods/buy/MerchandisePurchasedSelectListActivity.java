/*
 * A product picker for purchase and sale-return screens: it lists one warehouse's products through
 * BorrowInService, lets the user tick rows and type counts and prices, and keeps the picks as maps
 * in the static selectedItems list. The caller's class name, passed as the "class" extra, chooses
 * the map shape (Buy* or Return* keys), the price column and which tax switch applies. updateItem,
 * removeItem and findItem locate a pick by its ProductId. Server answers arrive in handle, and
 * results from the scanner, class, package and price-type pickers arrive in onActivityResult;
 * serial numbers are taken up in onRestart. On confirm, submitSelection checks counts, hands each
 * pick to the caller through its static methods and clears selectedItems, which onDestroy also
 * clears.
 */
package com.obbedor.wise.seller.activity.goods.buy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.MerchandisePackageSelectListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddActivity;
import com.obbedor.wise.seller.adapter.PurchasedProductFieldKeys;
import com.obbedor.wise.seller.adapter.CommonFieldKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchandisePurchasedSelectListActivity extends BaseListActivity {

	private String logTag = "MerchandisePurchasedSelectListActivity";
	/**
	 * Created in initViews; the queries in onCreate and requestData use it, so initViews must run
	 * before them.
	 */
	BorrowInService productService = null;
	/**
	 * Permission code checked in initViews before the add-product button is shown.
	 */
	private String functionCode = "140101";

	public EditText searchKeyText;

	ActionConstants commonBusiness = null;

	/**
	 * Fully qualified class name of the opening screen, from the "class" extra; compared with
	 * SaleReturnAddActivity, PurchasedAddActivity and PurchasedDetailActivity to choose map keys,
	 * prices and taxes.
	 */
	public static String callerClassName = "";
	/**
	 * Search filter sent by requestData; it is static, so onCreate resets it to empty before a
	 * bar-code extra can fill it.
	 */
	public static String searchKeyword = "";

	/**
	 * Static so that the adapter rows and onRestart can relabel it with the number of picks.
	 */
	public static Button saveButton = null;

	/**
	 * The picks: one HashMap per product, built by buildPurchaseItem or buildReturnItem or taken
	 * from the package picker. Null means no picks yet; writers create the list lazily, and
	 * submitSelection and onDestroy set it back to null.
	 */
	public static List selectedItems = null;

	/**
	 * ProductId whose pick onRestart takes back on a sale return; emptied once used.
	 */
	public static String pendingCheckId = "";

	/**
	 * Index of the pick most recently appended by addItem; attachSnList writes the serial numbers
	 * there.
	 */
	private static int lastItemIndex = 0;

	/**
	 * Row view last tapped; onRestart reads its count, price and tick views.
	 */
	public static View currentItemView = null;

	/**
	 * Set from the BranchId extra when present; it is static, so without the extra it keeps the
	 * value from an earlier screen.
	 */
	public static String branchId = "";

	public String unusedText = "";

	/**
	 * Product-state filter from the product_state extra, empty when the extra is absent, sent with
	 * each page request.
	 */
	public String productState = "";

	/**
	 * Warehouse from the caller; it filters the product query and the count, and it is passed on
	 * to the package picker.
	 */
	public String warehouseId = "";
	public String warehouseName = "";
	public String branchName = "";
	
	/**
	 * Position in dataList of the last tapped row; onRestart and the price-type result read that
	 * row.
	 */
	public static int selectedPosition;

	public static String selectedValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Resets the search text and builds the views, then asks for the state and the product
		// count. handle receives both answers, and the count decides whether the list loads at
		// once.
		super.onCreate(savedInstanceState);

		searchKeyword = "";

		initViews();

		try {
			productService.queryState();
			productService.queryProductCount(warehouseId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 0 or 1 from the SaleType extra; for sale returns it picks the price column and PriceType (1
	 * or 2). It is static, so without the extra it keeps the last value.
	 */
	public static int saleType = 0;
	
	String classId = "";
	
	/**
	 * updateItem writes this into a pick's PriceType only when isEditPriceType is true. initViews
	 * sets 3 for purchases and 1 or 2 for sale returns, and the price-type picker (request 101)
	 * replaces it.
	 */
	public static String priceType = "1";
	
	/**
	 * Row whose price the price-type picker changes; it must be set before request 101 returns and
	 * is cleared after use.
	 */
	public static View pendingItemView = null;

	private void initViews() {
		// Reads the caller's extras and sets up the title bar, the search box and the buttons. The
		// "class" extra must be present, because callerClassName is dereferenced without a null
		// check.
		pageSize = AppConstants.PAGE_SIZE;
		productService = new BorrowInService(this);
		commonBusiness = new ActionConstants(this);
		TitleBarView titleBar = (TitleBarView) this.findViewById(R.id.titleBar);
		titleBar.setTitle("选择商品");
		if(getIntent().hasExtra("BranchId"))
			branchId = getIntent().getStringExtra("BranchId");
		callerClassName = getIntent().getStringExtra("class");

		warehouseId = getIntent().getStringExtra("WarehouseId");

		warehouseName = getIntent().getStringExtra("WarehouseName");
		
		branchName = getIntent().getStringExtra("BranchName");
		
		if(getIntent().hasExtra("SaleType"))
			saleType = getIntent().getIntExtra("SaleType", 0);
		
		// Purchases get the add-product button when the user has add permission, plus price type
		// 3. For sale returns the price type follows saleType, so SaleType 1 gives "2".
		if (!callerClassName
				.equals(SaleReturnAddActivity.class.getName())) {
			if (PermissionUtil.hasPermission(this.functionCode, PermissionUtil.PERMISSION_ADD)){
				titleBar.setRightButton(R.drawable.title_add_btn,
					new AddProductListener(this),
					"新增商品");
			}
			priceType = "3";
		}else{
			if(saleType == 0)
				priceType = "1";
			else
				priceType = "2";
		}

		titleBar.setSecondRightButton(R.drawable.classes, new SearchClickListener(this),"商品搜索");

		// The package button appears for sale returns only, and not when the version type is 2.
		if (callerClassName
				.equals(SaleReturnAddActivity.class.getName()) &&
				2 !=  PermissionUtil.getVersionType()) {
			titleBar.setRightThirdButton(R.drawable.title_product_package_btn, new PackageClickListener(this),"选择商品套餐");
		}
		titleBar.setBtnLeftOnClickListener(new BackClickListener(this));

		String product_state = getIntent().getStringExtra("product_state");
		productState = product_state == null ? "" : product_state;

		searchKeyText = (EditText) findViewById(R.id.search_key);
		
		String barcode = getIntent().getStringExtra("barCode");
		
		if(PermissionUtil.getVersionType() == 2){
			searchKeyText.setHint("商品名称、编号、条形码、规格、备注");
		}

		// A bar code passed in becomes the first search text and filter, so the first page is
		// already filtered.
		if(StringUtils.isNotEmpty(barcode)){
			searchKeyText.setText(barcode);
			searchKeyword = barcode;
			this.findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
		}

		searchKeyText.addTextChangedListener(new SearchTextWatcher(this));

		searchKeyText.setOnEditorActionListener(new SearchEditorActionListener(this));
		
		// saveButton is static; the rows and onRestart set its count label.
		saveButton = (Button) findViewById(R.id.btnSave);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setOnClickListener(new SaveClickListener(this));
		
		findViewById(R.id.btn_clear_search).setOnClickListener(new ClearSearchClickListener(this)); //清除搜索条件
		findViewById(R.id.btn_bar).setOnClickListener(new BarcodeClickListener(this));
	}

	/** 当前商品金额 **/
	public static String totalAmount = "";

	/** 核对明细数据 **/
	public static String validateInput(String curStoreCount,
			int purchaseType, String price, String num, int option, View itemView, int position,Map item) {
		// Builds a FieldValidator rule list for the edited field. Option 0 checks the price;
		// option 1 checks the count and, for products whose IS_DECIMAL is "0", adds an integer
		// rule with its own tip. Returns the validator's message when it reports invalid and the
		// string "true" otherwise. Any exception also ends in "true", for example a row without
		// IS_DECIMAL when option is 1.
		try {
			int type = option;
			JSONArray fieldValidator = new JSONArray();
			if (type == 0) {
				fieldValidator
						.put(new JSONObject()
								.put(FieldValidator.FIELD_NAME, "单价")
								.put(FieldValidator.REQUIRED, true)
								.put(FieldValidator.VALUE, price)
								.put(FieldValidator.FIELD_TYPE, 4));
			}
			if (type == 1) {
				fieldValidator.put(new JSONObject()
						.put(FieldValidator.FIELD_NAME, "数量")
						.put(FieldValidator.REQUIRED, true)
						.put(FieldValidator.VALUE, num)
						.put(FieldValidator.FIELD_TYPE, 16));

				if("0".equals(item.get(PurchasedProductFieldKeys.IS_DECIMAL).toString())){
					fieldValidator.put(new JSONObject()
							.put(FieldValidator.FIELD_NAME, "数量")
							.put(FieldValidator.REQUIRED, true)
							.put(FieldValidator.VALUE, num)
							.put(FieldValidator.FIELD_TYPE, 6)
							.put(FieldValidator.ERROR_TIP, "该商品数量必须输入整数"));
				}
			}
			JSONObject checkResult = FieldValidator.validate(fieldValidator);
			if (!checkResult.getBoolean(FieldValidator.IS_VALID))
				return checkResult.getString(FieldValidator.MESSAGE);
		} catch (Exception ex) {
		}
		return "true";
	}

	/** 构造采购商品Map **/
	public static Map buildPurchaseItem(String curStoreCount,
			String isSNProduct, String taxRate, String taxAmount,
			String afterTaxAmount, String productCode, String productUnit,
			String productName, String productId, String buyAmount,
			String buyPrice, String buyCount, String productUnitName, String isDecimal) {
		// Keys here are the ones updateItem, validateSelectedItems and the adapter read back
		// (ProductId, BuyCount, BuyPrice, SNManage, ProductName). UnitRatio is fixed at "1" and
		// PriceType starts at "1"; updateItem may replace PriceType later.
		Map item = new HashMap();
			item.put("SNManage", isSNProduct);
			item.put("TaxRate", taxRate);
			item.put("TaxAmt", taxAmount);
			item.put("AfterTaxAmt", afterTaxAmount);
			item.put("ProductCode", productCode);
			item.put("ProductUnitName", productUnitName);
			item.put("ProductUnit", productUnit);
			item.put("ProductName", productName);
			item.put("ProductId", productId);
			item.put("BuyAmt", buyAmount);
			item.put("BuyPrice", buyPrice);
			item.put("UnitRatio", "1");
			item.put("BuyCount", buyCount);
			item.put("IsDecimal", isDecimal);
			item.put("CurStoreCount", curStoreCount);
			item.put("PriceType", "1");
		return item;
	}

	/** 构造销售退货商品Map **/
	public static Map buildReturnItem(String refPrice,
			String isSNProduct, String taxRate, String taxAmount,
			String afterTaxAmount, String productCode, String productUnit,
			String productName, String productId, String returnAmount,
			String returnPrice, String returnCount, String productUnitName, String isDecimal, String curStoreCount) {
		// Same shape as the purchase map but with Return* keys, the reference price, an empty
		// SaleId and ReturnRemark, and the session user as CreateUserId.
		Map item = new HashMap();
			item.put("RefPrice", refPrice);
			item.put("SNManage", isSNProduct);
			item.put("TaxRate", taxRate);
			item.put("TaxAmt", taxAmount);
			item.put("AfterTaxAmt", afterTaxAmount);
			item.put("ProductCode", productCode);
			item.put("ProductUnitName", productUnitName);
			item.put("ProductUnit", productUnit);
			item.put("ProductName", productName);
			item.put("ProductId", productId);
			item.put("ReturnAmt", returnAmount);
			item.put("ReturnPrice", returnPrice);
			item.put("ReturnCount", returnCount);
			item.put("IsDecimal", isDecimal);
			item.put("CurStoreCount", curStoreCount);
			item.put("UnitRatio", "1");
			item.put("SaleId", "");
			item.put("CreateUserId", AppSession.getInstance().getUserId());
			item.put("ReturnRemark", "");

		
			if(saleType == 0)
				item.put("PriceType", "1");
			else
				item.put("PriceType", "2");
		return item;
	}

	/** 添加所选商品 **/
	public static void addItem(int type, String count, String price, Map product) {
		// Each key read here must be in the row, because toString() on a missing value throws a
		// NullPointerException.
		String isSNProduct = product.get(PurchasedProductFieldKeys.SN_MANAGE).toString();// 是否使用SN
		String productCode = product.get(PurchasedProductFieldKeys.PRODUCT_CODE).toString();// 商品code
		String productUnit = product.get(PurchasedProductFieldKeys.PRODUCT_UNIT).toString();// 商品单位
		String productName = product.get(PurchasedProductFieldKeys.PRODUCT_NAME).toString();// 商品名称
		String productId = product.get(PurchasedProductFieldKeys.PRODUCT_ID).toString();// 商品id
		String productUnitName = product.get(PurchasedProductFieldKeys.PRODUCT_UNIT_NAME).toString();// 商品单位名称
		String isDecimal = product.get(PurchasedProductFieldKeys.IS_DECIMAL).toString();// 是否支持小数
		
		String curStoreCount = product.get(PurchasedProductFieldKeys.CUR_STORE_COUNT).toString();// 当前库存数量
			 
		String refPrice = "";

		String taxAmount = "0";
		String afterTaxAmount;
		String taxRate = "0";

		// Line amount = count × price; count "2" and price "10.5" give 21.0, which is kept
		// formatted in the static totalAmount.
		double total = StringUtils.toDouble(count)
				* StringUtils.toDouble(price);

		totalAmount = StringUtils.formatAmount(String.valueOf(total));

		// Sale returns use the sale tax switch and rate, purchases the purchase ones. With rate 13
		// and total 21.0: tax = 21.0 × 13 / 100 = 2.73, and after-tax = 21.0 + 13 × 21.0 / 100 =
		// 23.73. Tax is computed from the formatted totalAmount and after-tax from the raw total.
		// With the switch off, the rate and the tax stay "0" and after-tax equals the line amount.
		if (SaleReturnAddActivity.class.getName().equals(callerClassName)) {
			if(isOpenSaleTaxRate == 1){

				taxRate = defaultSaleTaxRate;

				// 计算税额
				double taxAmtFormat = StringUtils.toDouble(totalAmount) * StringUtils.toDouble(taxRate) / 100;

				taxAmount = StringUtils.formatAmount("" + taxAmtFormat);

				// 计算含税总额
				afterTaxAmount = StringUtils.formatAmount("" + (total + StringUtils.toDouble(taxRate)
						* total / 100));
			} else {
				afterTaxAmount = totalAmount;
			}

			// Reference price: the default price for saleType 0, the alternate price otherwise.
			if(saleType == 0)
				refPrice = PermissionUtil.getValue(product,CommonFieldKeys.DEFAULT_PRICE);
			else
				refPrice = PermissionUtil.getValue(product,CommonFieldKeys.ALTERNATE_PRICE);
		} else {

			if (isOpenPurchaseTaxRate == 1) {
				
				taxRate = defaultPurchaseTaxRate;

				// 计算税额
				double taxAmtFormat = StringUtils.toDouble(totalAmount) * StringUtils.toDouble(taxRate) / 100;

				taxAmount = StringUtils.formatAmount("" + (taxAmtFormat));

				// 计算含税总额
				afterTaxAmount =  StringUtils.formatAmount("" +(total + StringUtils.toDouble(taxRate) * total / 100));
			} else {
				afterTaxAmount = totalAmount;
				taxAmount = "0";
			}
		}
		

		if (MerchandisePurchasedSelectListActivity.selectedItems == null)
			MerchandisePurchasedSelectListActivity.selectedItems = new ArrayList();

		// PurchasedAddActivity and PurchasedDetailActivity get the purchase shape and
		// SaleReturnAddActivity gets the return shape; for any other caller nothing is appended.
		if (PurchasedAddActivity.class.getName().equals(callerClassName) ||
				PurchasedDetailActivity.class.getName().equals(callerClassName)) {
			Map item = buildPurchaseItem(curStoreCount, isSNProduct, taxRate,
					taxAmount, afterTaxAmount, productCode, productUnit,
					productName, productId, totalAmount, price,
					count, productUnitName, isDecimal);
			MerchandisePurchasedSelectListActivity.selectedItems.add(item);

		} else if (SaleReturnAddActivity.class.getName().equals(
				callerClassName)) {

			Map item = buildReturnItem(refPrice, isSNProduct, taxRate,
					taxAmount, afterTaxAmount, productCode, productUnit,
					productName, productId, totalAmount, price,
					count, productUnitName, isDecimal, curStoreCount);
			MerchandisePurchasedSelectListActivity.selectedItems.add(item);
		}

		// Index of the map just appended, used by attachSnList; after the third add it is 2. If
		// nothing was appended it points at the previous last pick, or is -1 on an empty list.
		lastItemIndex = MerchandisePurchasedSelectListActivity.selectedItems
				.size() - 1;

	}

	/** 更新商品列表 **/
	public static void updateItem(String productId, String count, String price,
			int option, boolean isEditPriceType) {
		// Changes the first pick with this ProductId, then stops; with no match nothing happens.
		// Option 0 stores the price and option 1 the count, under Return* keys for sale returns
		// and Buy* keys otherwise. Any other option stores neither value but still recomputes the
		// amounts.
		if (MerchandisePurchasedSelectListActivity.selectedItems == null)
			return;
		for (int j = 0; j < MerchandisePurchasedSelectListActivity.selectedItems
				.size(); j++) {
			if (((Map) MerchandisePurchasedSelectListActivity.selectedItems
					.get(j)).get("ProductId").toString().equals(productId)) {
				if (option == 0) { // 改变价格
					if (SaleReturnAddActivity.class.getName().equals(
							callerClassName)) {
						((Map) MerchandisePurchasedSelectListActivity.selectedItems
								.get(j)).put("ReturnPrice", price);
					} else {
						((Map) MerchandisePurchasedSelectListActivity.selectedItems
								.get(j)).put("BuyPrice", price);
					}
				} else if (option == 1) { // 改变数量
					if (SaleReturnAddActivity.class.getName().equals(
							callerClassName)) { // 销售退货设置退货数量
						((Map) MerchandisePurchasedSelectListActivity.selectedItems
								.get(j)).put("ReturnCount", count);
					} else {
						((Map) MerchandisePurchasedSelectListActivity.selectedItems
								.get(j)).put("BuyCount", count);
					}
				}

				// Line amount from the passed price and count, stored unformatted by
				// String.valueOf; "3" × "2.5" gives "7.5".
				double total = StringUtils.toDouble(price)
						* StringUtils.toDouble(count);
				MerchandisePurchasedSelectListActivity.totalAmount = String
						.valueOf(total);
				if (SaleReturnAddActivity.class.getName().equals(
						callerClassName)) {
					((Map) MerchandisePurchasedSelectListActivity.selectedItems.get(j))
							.put("ReturnAmt",
									MerchandisePurchasedSelectListActivity.totalAmount);
				} else {
					((Map) MerchandisePurchasedSelectListActivity.selectedItems.get(j))
							.put("BuyAmt",
									MerchandisePurchasedSelectListActivity.totalAmount);
				}

				String taxRate = "";
				String taxAmount = "";
				String afterTaxAmount = "";

				// Same tax rule as addItem. With the switch off, TaxRate and TaxAmt become empty
				// strings here, not "0" as in addItem.
				if (SaleReturnAddActivity.class.getName().equals(
						callerClassName)) {
					if(isOpenSaleTaxRate == 1){
						
						taxRate = MerchandisePurchasedSelectListActivity.defaultSaleTaxRate;

						// 计算税额
						double taxAmtFormat = StringUtils.toDouble(MerchandisePurchasedSelectListActivity.totalAmount)
								* StringUtils.toDouble(taxRate) / 100;

						taxAmount = StringUtils.formatAmount("" + (taxAmtFormat));

						// 计算含税总额
						afterTaxAmount = StringUtils.formatAmount("" +(total + StringUtils.toDouble(taxRate)
								* total / 100));
					} else {
						afterTaxAmount = MerchandisePurchasedSelectListActivity.totalAmount;
					}
				} else {
					if (isOpenPurchaseTaxRate == 1) {
						taxRate = defaultPurchaseTaxRate;

						// 计算税额
						double taxAmtFormat = StringUtils.toDouble(totalAmount)
								* StringUtils.toDouble(taxRate) / 100;

						taxAmount = StringUtils.formatAmount("" +(taxAmtFormat));

						// 计算含税总额
						afterTaxAmount = StringUtils.formatAmount("" +(total + StringUtils.toDouble(taxRate)
								* total / 100));
					} else {
						afterTaxAmount = MerchandisePurchasedSelectListActivity.totalAmount;
					}
				}

				((Map) MerchandisePurchasedSelectListActivity.selectedItems.get(j)).put(
						"TaxRate", taxRate);

				((Map) MerchandisePurchasedSelectListActivity.selectedItems.get(j)).put(
						"TaxAmt", taxAmount);
				((Map) MerchandisePurchasedSelectListActivity.selectedItems.get(j)).put(
						"AfterTaxAmt", afterTaxAmount);
				
				// Only the price-type result (request 101) passes true, so typing into a row never
				// changes PriceType.
				if (isEditPriceType)
					((Map) MerchandisePurchasedSelectListActivity.selectedItems.get(j)).put(
							"PriceType", MerchandisePurchasedSelectListActivity.priceType);

				break;
			}
		}
	}

	/** 删除 **/
	public static void removeItem(String productId) {
		// Removes the first pick whose ProductId matches; the break right after the removal ends
		// the loop before the shifted list is walked.
		if (MerchandisePurchasedSelectListActivity.selectedItems == null)
			return;
		for (int j = 0; j < MerchandisePurchasedSelectListActivity.selectedItems
				.size(); j++) {
					Map item = (Map)MerchandisePurchasedSelectListActivity.selectedItems
							.get(j);
				if (item.get("ProductId").toString().equals(productId)) {
					MerchandisePurchasedSelectListActivity.selectedItems
							.remove(item);
					break;
				}
		}

	}

	/** 查找已选商品 **/
	public static Map findItem(String productId) {
		// Returns the first pick with this ProductId, or null when there is no match or no list.
		// equals is called on the stored value, so every pick must carry ProductId.
		if (MerchandisePurchasedSelectListActivity.selectedItems != null) {
			for (int j = 0; j < MerchandisePurchasedSelectListActivity.selectedItems
					.size(); j++) {
				if (((Map) MerchandisePurchasedSelectListActivity.selectedItems
						.get(j)).get("ProductId").equals(productId)) {
					return (Map) MerchandisePurchasedSelectListActivity.selectedItems
							.get(j);
				}
			}
		}
		return null;
	}

	private void attachSnList() {
		// Copies the serial-number objects from snJSONArrayPerMerchandise into a new array and
		// stores it as SNList on the pick at lastItemIndex, which is the one addItem appended
		// last. The source is then set to null so the next row starts empty; it is cleared even
		// after a JSON error.
		JSONArray jsonArray = new JSONArray();
		if (MerchandisePurchasedSelectListActivity.snJSONArrayPerMerchandise != null) {
			try {
				for (int i = 0; i < MerchandisePurchasedSelectListActivity.snJSONArrayPerMerchandise
						.length(); i++)
					jsonArray
							.put(MerchandisePurchasedSelectListActivity.snJSONArrayPerMerchandise
									.getJSONObject(i));
				// have to setSNList
				((Map) MerchandisePurchasedSelectListActivity.selectedItems
						.get(lastItemIndex)).put("SNList", jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			MerchandisePurchasedSelectListActivity.snJSONArrayPerMerchandise = null;// 使之为空，下次再使用
		}
	}
	
	final void openSettings() {
		Intent intent = new Intent();
		intent.setAction(IntentActions.SETTINGS);
		startActivity(intent);
	}

	/**
	 * onRestart acts only while this is true, then clears it.
	 */
	public static boolean needsRefresh = false; 
	
	final void submitSelection() {
		// With picks present, it checks the counts and shows the message on failure. Otherwise
		// each pick goes to PurchasedAddActivity.addPurchase or
		// SaleReturnAddActivity.addProductToListView, with the target list created first if it is
		// null. The picks are then dropped and the screen closes.
		if (null != MerchandisePurchasedSelectListActivity.selectedItems
				&& MerchandisePurchasedSelectListActivity.selectedItems.size() > 0) {

			String checkResult = validateSelectedItems();

			if(!checkResult.equals("true")){
				alert(checkResult);
			}else{
				if (PurchasedAddActivity.class.getName().equals(callerClassName)) {
					if(PurchasedAddActivity.purchaseList == null)
						PurchasedAddActivity.purchaseList = new ArrayList();
					for(int i = 0; i < MerchandisePurchasedSelectListActivity.selectedItems.size(); i++){
						PurchasedAddActivity.addPurchase(((Map) MerchandisePurchasedSelectListActivity.selectedItems
								.get(i)));
					}

				} else if (SaleReturnAddActivity.class.getName().equals(
						callerClassName)) {

					if(SaleReturnAddActivity.saleReturnList == null)
						SaleReturnAddActivity.saleReturnList = new ArrayList();

					for(int i = 0; i < MerchandisePurchasedSelectListActivity.selectedItems.size(); i++)
						SaleReturnAddActivity.addProductToListView(((Map) MerchandisePurchasedSelectListActivity.selectedItems
								.get(i)));
				}
				MerchandisePurchasedSelectListActivity.selectedItems = null;
				MerchandisePurchasedSelectListActivity.this.finish();
			}
		} else {
			ToastUtil.show(MerchandisePurchasedSelectListActivity.this, "请选择商品", Toast.LENGTH_LONG);
		}
	}

	public void applyState(ServerResponse response) throws JSONException {
		// Copies the server's state value into the inherited state field.
		state = response.getData()
				.getInt(ServerResponse.STATE_KEY);
	}
	
	@Override
	public void showEmptyState(boolean isShow) {
		// Swaps the pulled list and the no-data view; either way the too-many-products tip is
		// hidden if the layout has it.
		if(isShow){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
		
		if(this.findViewById(R.id.large_tip) != null)
			this.findViewById(R.id.large_tip).setVisibility(View.GONE);
	}

	@Override
	public int getLayoutId() {
		return R.layout.merchandise_list;
	}

	@Override
	public void requestData() {
		
		// Asks for page pageNo with the trimmed search text, the class, the product state, the
		// warehouse, and the session account and user. handle gets the answer under
		// ACT_QUERY_PRODUCTS; super.requestData runs after the query is sent.
		try {
			String AccountNo = AppSession.getInstance().getAccountNo();
			String UserCode = AppSession.getInstance().getUserCode();
			productService.queryProducts(
					searchKeyword.trim(),
					classId,
					productState,
					AccountNo,
					UserCode,pageNo,AppConstants.PAGE_SIZE,warehouseId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}
	
	
	@Override
	public ArrayAdapter createAdapter() {
		// Inside this class, PurchasedProductFieldKeys names the nested subclass, which hides the
		// imported adapter, so the list gets the picking rows. The ContactName extra may be null.
		String contactName =  getIntent().getStringExtra("ContactName");
		 return new PurchasedProductFieldKeys(this, dataList, isOpenSn,contactName);
	}
	
	@Override
	public void prepareViews() {
		// These keys include every row field that addItem and onRestart read with toString()
		// (SN_MANAGE, PRODUCT_CODE, PRODUCT_UNIT, PRODUCT_NAME, PRODUCT_ID, PRODUCT_UNIT_NAME,
		// IS_DECIMAL, CUR_STORE_COUNT) and the three prices the rows show.
		fieldNames.add(PurchasedProductFieldKeys.PRODUCT_ID);
		fieldNames.add(PurchasedProductFieldKeys.PRODUCT_CODE);
		fieldNames.add(PurchasedProductFieldKeys.PRODUCT_NAME);
		fieldNames.add(PurchasedProductFieldKeys.PRODUCT_UNIT);
		fieldNames.add(PurchasedProductFieldKeys.PRODUCT_UNIT_NAME);
		fieldNames.add(PurchasedProductFieldKeys.CUR_STORE_COUNT);
		fieldNames.add(PurchasedProductFieldKeys.BAR_CODE);
		fieldNames.add(PurchasedProductFieldKeys.PRODUCT_FORM);
		fieldNames.add(PurchasedProductFieldKeys.CLASS_NAME);
		fieldNames.add(PurchasedProductFieldKeys.PRODUCT_REMARK);
		fieldNames.add(PurchasedProductFieldKeys.BUY_PRICE);
		
		fieldNames.add(PurchasedProductFieldKeys.SALE_PRICE);
		fieldNames.add(CommonFieldKeys.PF_PRICE);
		fieldNames.add(PurchasedProductFieldKeys.REF_PRICE);
		fieldNames.add(PurchasedProductFieldKeys.LAST_PRICE);
		
		fieldNames.add(PurchasedProductFieldKeys.STORE_AMOUNT);
		fieldNames.add(PurchasedProductFieldKeys.PRODUCT_IMAGE);
		fieldNames.add(PurchasedProductFieldKeys.IS_PACKAGE);
		fieldNames.add(PurchasedProductFieldKeys.PACKAGE_ID);
		
		fieldNames.add(PurchasedProductFieldKeys.TAX_RATE);
		fieldNames.add(PurchasedProductFieldKeys.TAX_AMOUNT);
		fieldNames.add(PurchasedProductFieldKeys.BRANCH_ID);
		fieldNames.add(PurchasedProductFieldKeys.WAREHOUSE_ID);
		
		fieldNames.add(PurchasedProductFieldKeys.IS_DECIMAL);
		fieldNames.add(PurchasedProductFieldKeys.IS_STOP);
		fieldNames.add(PurchasedProductFieldKeys.SN_MANAGE);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void handle(Object result, MessageType messageType) {
		// A failed answer clears isSearching and shows the server message. On success the action
		// decides the next step: a product page is loaded and unlocks the search, a removal
		// reloads, a state update stores state 1 in the session, a state query goes to applyState,
		// and the product count chooses between reloading and showing the tip.
		try {
			if(result instanceof ServerResponse){
				ServerResponse response = (ServerResponse)result;
				if(response.getData().getBoolean(ServerResponse.IS_SUCCESS)){
					if(BorrowInService.ACT_QUERY_PRODUCTS.equals(response.getAction())){
						onDataLoaded(response,"");
						this.isSearching = false;
					}else if("ACT_RemoveMerchandise".equals(response.getAction())){
						sendMessageToActivity(response.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
						reload();
					}else if(ActionConstants.ACT_UPDATE_STATE.equals(response.getAction())){
						sendMessageToActivity(response.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
						state = 1;
						AppSession.getInstance().setState(state);
					} else if (BorrowInService.ACT_QUERY_STATE.equals(response.getAction())) {
						applyState(response);
					}else if("ACT_Bill_QueryProductCount".equals(response.getAction())){
						int isOpenAdvanceSearchCount = response.getData().getInt("Data");
						// Too many products to list at once: the tip is shown, the search box is
						// focused, and 600 ms later the keyboard opens, with no list loaded. The
						// anonymous task cancels its timer after running so the timer thread ends.
						if(isOpenAdvanceSearchCount > AppConstants.MAX_PRODUCT_COUNT){
							this.findViewById(R.id.large_tip).setVisibility(View.VISIBLE);
							searchKeyText.requestFocus();
							final Timer timer = new Timer();
							timer.schedule(new ShowTipTask(this) {
								@Override
								public void run() {
									super.run();
									timer.cancel();
								}
							}, 600);
						}else{
							reload();
						}
					}
				}else{
					this.isSearching = false;
					sendMessageToActivity(response.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String validateSelectedItems() {
		
		// Returns "true" when there are no picks or every count is above 0. Otherwise it returns a
		// message for the first pick whose count is 0 or less, such as "0" or "-1". For a product
		// with SNManage "1", whose count onRestart takes from its serial numbers, the message asks
		// for serial numbers.
		if (null != MerchandisePurchasedSelectListActivity.selectedItems && MerchandisePurchasedSelectListActivity.selectedItems.size() != 0) {

			for (int j = 0; j < MerchandisePurchasedSelectListActivity.selectedItems.size(); j++) {
				String prouctName = ((Map) MerchandisePurchasedSelectListActivity.selectedItems.get(j)).get("ProductName").toString();
				String isSN = ((Map) MerchandisePurchasedSelectListActivity.selectedItems.get(j)).get("SNManage").toString();
				String count = "0";

				if (SaleReturnAddActivity.class.getName().equals(callerClassName)) {
					count = ((Map) MerchandisePurchasedSelectListActivity.selectedItems.get(j)).get("ReturnCount").toString();
				} else {
					count = ((Map) MerchandisePurchasedSelectListActivity.selectedItems.get(j)).get("BuyCount").toString();
				}

				if (StringUtils.toDouble(count) <= 0) {
					return "1".equals(isSN) ? "请添加 " + prouctName + " 商品序列号" : prouctName + " 商品数量必须大于0";
				}
			}
		}
		return "true";
	}
	
	@Override
	  public void onActivityResult(int requestCode, int resultCode, Intent intent){
		
			// Request 1000 is the package picker. On result 1 its static picks are appended to
			// this screen's picks as they are, with no ProductId check, and the label shows the
			// new total. Every other request needs a non-null intent.
			if(requestCode == 1000){
				if(resultCode == 1){ //选择商品套餐
					if(MerchandisePackageSelectListActivity.selectedItems != null){
						if (MerchandisePurchasedSelectListActivity.selectedItems == null)
							MerchandisePurchasedSelectListActivity.selectedItems = new ArrayList();
						
						LogUtil.debug("MerchandisePackageSelectListActivity.selectedItems", 
								MerchandisePackageSelectListActivity.selectedItems + "FFFFFFFFFFFFFf");
						for(int i = 0;i<MerchandisePackageSelectListActivity.selectedItems.size();i++)
							MerchandisePurchasedSelectListActivity.selectedItems.add(MerchandisePackageSelectListActivity.selectedItems.get(i));
								
						int totalCount = selectedItems != null ? selectedItems.size() : 0;
						
						saveButton.setText("确认选择(" + totalCount + "种)");
					}
				}
			} else {
				if(intent!=null){
					// Scanner (request 0): the scanned text becomes the search filter and the list
					// reloads.
					if(requestCode == 0){
						if(resultCode == Activity.RESULT_OK){
							String contents = intent.getStringExtra("SCAN_RESULT");
							
							searchKeyText.setText(contents);
							searchKeyword = searchKeyText.getText().toString();
							reload();
						}
					}else if(requestCode == 1 ){//选择分类
						// Any result with an intent sets the class filter; if ClassId is missing,
						// classId becomes null.
						classId = intent.getStringExtra("ClassId");
						reload();
					}else if(requestCode == 101 && resultCode==3 && pendingItemView != null){
						priceType = intent.getStringExtra("SeletcedId");
						String newPrice = intent.getStringExtra("Price");
						EditText numberView = (EditText) pendingItemView.findViewById(R.id.amount);
						EditText priceView = (EditText) pendingItemView.findViewById(R.id.price);
						
						priceView.setText(newPrice);
						
						Map item = dataList.get(selectedPosition);
						String productId = item.get(PurchasedProductFieldKeys.PRODUCT_ID).toString();
						updateItem(productId,
								numberView.getText().toString(),
								priceView.getText().toString(), 0, true);
						pendingItemView = null; //一定要置空
					}else if(requestCode == 12 && resultCode == 12){
				       // Request 12 with result 12 runs the serial-number handling of onRestart
				       // directly.
				       this.onRestart();
				    }
				}
			}
	}
	
	@Override
	public void onRestart(){
		// Acts only while needsRefresh is set. When serial numbers are waiting and rows are
		// loaded, an SN-managed product at selectedPosition gets its count set to the number of
		// serial numbers, so 3 entries give "3". The serial-number list is then attached to the
		// last appended pick.
		if(needsRefresh){
			if(snJSONArrayPerMerchandise != null && snJSONArrayPerMerchandise.length() != 0 
					&& dataList.size() !=0 ){
				EditText numberView = (EditText) currentItemView.findViewById(R.id.amount);
				EditText priceView = (EditText) currentItemView.findViewById(R.id.price);
				
				if(StringUtils.toInt(""+ dataList.get(selectedPosition).get(PurchasedProductFieldKeys.SN_MANAGE)) != 0 ){
					numberView.setText(snJSONArrayPerMerchandise.length() + "");
					Map dataItem = dataList.get(selectedPosition);
					String productId = dataItem.get(PurchasedProductFieldKeys.PRODUCT_ID).toString();
					updateItem(productId,
							numberView.getText().toString(),
							priceView.getText().toString(), 1, false);
					attachSnList();
				}
			}
			else if(callerClassName.equals(SaleReturnAddActivity.class.getName()) && dataList.size() !=0 && StringUtils.isNotEmpty(pendingCheckId)){
					if ( currentItemView != null){
							ImageView checkIcon = (ImageView) currentItemView.findViewById(R.id.check_icon);
							LinearLayout moreInfo = (LinearLayout) currentItemView.findViewById(R.id.more_info);
							moreInfo.setVisibility(View.GONE);
							checkIcon.setImageResource(R.drawable.class_uncheck);
							removeItem(pendingCheckId);
							int count = MerchandisePurchasedSelectListActivity.selectedItems == null ? 0 
									: MerchandisePurchasedSelectListActivity.selectedItems.size();
							MerchandisePurchasedSelectListActivity.saveButton.setText("确认选择(" + count + "种)");
							pendingCheckId = "";
					}
			}
	        
			// Cleared so that later restarts do nothing until it is set again.
			needsRefresh = false;
		}
		super.onRestart();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// The back key drops serial numbers gathered for a row so they cannot be attached
			// later.
			MerchandisePurchasedSelectListActivity.snJSONArrayPerMerchandise = null; //将之前存的清空掉
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// Both pick lists are static and would outlive this screen, so both are cleared.
		MerchandisePurchasedSelectListActivity.selectedItems = null;
		MerchandisePackageSelectListActivity.selectedItems = null;
		super.onDestroy();
	}

	/** 新增商品: opens the new-product screen; the list shows the product when this screen comes back. */
	static class AddProductListener implements View.OnClickListener {
		MerchandisePurchasedSelectListActivity activity;

		AddProductListener(MerchandisePurchasedSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			BaseListActivity.needReload = true;
			activity.startActivity(new Intent(IntentActions.MERCHANDISE_DETAIL));
		}
	}

	/** 商品搜索 (classes): picks a product class to list (answer: request 1). */
	static class SearchClickListener implements View.OnClickListener {
		MerchandisePurchasedSelectListActivity activity;

		SearchClickListener(MerchandisePurchasedSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.STOCKTAKE_CLASS_SELECT);
			intent.putExtra("ClassId", activity.classId);
			activity.startActivityForResult(intent, 1);
		}
	}

	/** 选择商品套餐 (sale returns): picks product packages (answer: request 1000). */
	static class PackageClickListener implements View.OnClickListener {
		MerchandisePurchasedSelectListActivity activity;

		PackageClickListener(MerchandisePurchasedSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, MerchandisePackageSelectListActivity.class);
			intent.putExtra("WarehouseId", activity.warehouseId);
			activity.startActivityForResult(intent, 1000);
		}
	}

	/** The title bar's back button: leaves without handing anything over. */
	static class BackClickListener implements View.OnClickListener {
		MerchandisePurchasedSelectListActivity activity;

		BackClickListener(MerchandisePurchasedSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Same clearing as the back key in onKeyDown.
			snJSONArrayPerMerchandise = null;
			activity.finish();
		}
	}

	/** Typing in the search box: the search and clear buttons show while there is text. */
	static class SearchTextWatcher implements android.text.TextWatcher {
		MerchandisePurchasedSelectListActivity activity;

		SearchTextWatcher(MerchandisePurchasedSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(android.text.Editable s) {
			// Both buttons share one visibility: gone for empty text, visible otherwise.
			int shown = s.length() == 0 ? View.GONE : View.VISIBLE;
			activity.findViewById(R.id.btn_search).setVisibility(shown);
			activity.findViewById(R.id.btn_clear_search).setVisibility(shown);
		}
	}

	/** The keyboard's search key: lists the products matching the typed text. */
	static class SearchEditorActionListener implements android.widget.TextView.OnEditorActionListener {
		MerchandisePurchasedSelectListActivity activity;

		SearchEditorActionListener(MerchandisePurchasedSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
			// isSearching blocks a second search until handle gets the answer and resets it; the
			// key event is consumed in both branches.
			if (activity.isSearching)
				return true;
			activity.isSearching = true;
			searchKeyword = activity.searchKeyText.getText().toString();
			activity.reload();
			return true;
		}
	}

	/** 确认选择: hands the picked products to the screen that opened this one. */
	static class SaveClickListener implements View.OnClickListener {
		MerchandisePurchasedSelectListActivity activity;

		SaveClickListener(MerchandisePurchasedSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// An empty pick list only shows a toast; submitSelection checks this again.
			if (selectedItems == null || selectedItems.size() == 0) {
				ToastUtil.show(activity, "请选择商品", Toast.LENGTH_LONG);
				return;
			}
			activity.submitSelection();
		}
	}

	/** The search box's clear button: lists all products again. */
	static class ClearSearchClickListener implements View.OnClickListener {
		MerchandisePurchasedSelectListActivity activity;

		ClearSearchClickListener(MerchandisePurchasedSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Clearing the text also hides both buttons through the text watcher.
			activity.searchKeyText.setText("");
			searchKeyword = "";
			activity.reload();
		}
	}

	/** The scan button: scans a bar code into the search (answer: request 0). */
	static class BarcodeClickListener implements View.OnClickListener {
		MerchandisePurchasedSelectListActivity activity;

		BarcodeClickListener(MerchandisePurchasedSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The scanned text comes back to onActivityResult in the SCAN_RESULT extra.
			Intent intent = new Intent(IntentActions.SCAN);
			intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
			activity.startActivityForResult(intent, 0);
		}
	}

	/** After the too-many-products tip: opens the keyboard on the search box so the user narrows the search. */
	static class ShowTipTask extends java.util.TimerTask {
		MerchandisePurchasedSelectListActivity activity;

		ShowTipTask(MerchandisePurchasedSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// A TimerTask runs on the timer thread, so the keyboard call is posted to the UI
			// thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) activity
							.getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(activity.searchKeyText, 0);
				}
			});
		}
	}

	/**
	 * The picker's rows (the adapter of com.obbedor.wise.seller.adapter) with the picking: a tap on a row
	 * picks it (count 1 at its purchase price) or puts it back; the count and price of a picked row can be
	 * typed in. The picks are this screen's selectedItems.
	 */
	static class PurchasedProductFieldKeys extends com.obbedor.wise.seller.adapter.PurchasedProductFieldKeys {

		PurchasedProductFieldKeys(MerchandisePurchasedSelectListActivity activity, List dataList, boolean isOpenSn, String contactName) {
			super(activity, dataList, isOpenSn, contactName);
		}

		@Override
		public View getView(final int position, View convertView, android.view.ViewGroup parent) {
			// super builds or recycles the row; this override adds the tick state, the stored pick
			// values and the listeners.
			final View view = super.getView(position, convertView, parent);
			final Map row = (Map) getItem(position);
			final String productId = PermissionUtil.getMapValue(row, PRODUCT_ID);
			final ImageView check = (ImageView) view.findViewById(R.id.check_icon);
			final View more = view.findViewById(R.id.more_info);
			final EditText amount = (EditText) view.findViewById(R.id.amount);
			final EditText price = (EditText) view.findViewById(R.id.price);
			// A recycled view still carries the watchers of the row it showed before, kept in its
			// tags. They are removed first so that typing cannot update another product's pick and
			// the setText calls below do not fire updateItem.
			Object oldAmountWatcher = amount.getTag(R.id.amount);
			if (oldAmountWatcher instanceof android.text.TextWatcher)
				amount.removeTextChangedListener((android.text.TextWatcher) oldAmountWatcher);
			Object oldPriceWatcher = price.getTag(R.id.price);
			if (oldPriceWatcher instanceof android.text.TextWatcher)
				price.removeTextChangedListener((android.text.TextWatcher) oldPriceWatcher);
			boolean saleReturn = SaleReturnAddActivity.class.getName().equals(callerClassName);
			// Shown price: BUY_PRICE for purchases; for sale returns, SALE_PRICE when saleType is
			// 0 and PF_PRICE otherwise.
			final String priceKey = !saleReturn ? BUY_PRICE : saleType == 0 ? SALE_PRICE : CommonFieldKeys.PF_PRICE;
			((android.widget.TextView) view.findViewById(R.id.product_price)).setText(StringUtils.formatMoney(PermissionUtil.getMapValue(row, priceKey)));
			// A picked row shows its stored count and price, so typed values survive scrolling.
			Map picked = findItem(productId);
			if (picked != null) {
				check.setImageResource(R.drawable.class_check);
				more.setVisibility(View.VISIBLE);
				amount.setText(PermissionUtil.getMapValue(picked, saleReturn ? "ReturnCount" : "BuyCount"));
				price.setText(PermissionUtil.getMapValue(picked, saleReturn ? "ReturnPrice" : "BuyPrice"));
			}
			view.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedPosition = position;
					currentItemView = view;
					// amount.setText fires the count watcher while the price field still has its
					// old text. price.setText comes last, and its watcher recomputes the pick from
					// both new values, so this order leaves the pick consistent.
					if (findItem(productId) == null) {
						String buyPrice = StringUtils.formatAmount(PermissionUtil.getMapValue(row, priceKey));
						addItem(0, "1", buyPrice, row);
						check.setImageResource(R.drawable.class_check);
						more.setVisibility(View.VISIBLE);
						amount.setText("1");
						price.setText(buyPrice);
					} else {
						removeItem(productId);
						check.setImageResource(R.drawable.class_uncheck);
						more.setVisibility(View.GONE);
					}
					// The label shows the number of picks, so three picks give (3种).
					saveButton.setText("确认选择(" + (selectedItems == null ? 0 : selectedItems.size()) + "种)");
				}
			});
			// Count edits pass option 1 and price edits pass option 0; both send the current text
			// of both fields.
			PickedTextWatcher amountWatcher = new PickedTextWatcher(productId, amount, price, 1);
			PickedTextWatcher priceWatcher = new PickedTextWatcher(productId, amount, price, 0);
			amount.addTextChangedListener(amountWatcher);
			price.addTextChangedListener(priceWatcher);
			// Stored so that the next getView on this recycled view can remove them.
			amount.setTag(R.id.amount, amountWatcher);
			price.setTag(R.id.price, priceWatcher);
			return view;
		}
	}

	/** A typed count (option 1) or price (option 0) of a picked row goes into its pick. */
	static class PickedTextWatcher implements android.text.TextWatcher {
		String productId;
		EditText amount;
		EditText price;
		int option;

		PickedTextWatcher(String productId, EditText amount, EditText price, int option) {
			this.productId = productId;
			this.amount = amount;
			this.price = price;
			this.option = option;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(android.text.Editable s) {
			// Edits on an unpicked row are ignored; passing false for isEditPriceType keeps
			// PriceType unchanged.
			if (findItem(productId) != null)
				updateItem(productId, amount.getText().toString(), price.getText().toString(), option, false);
		}
	}
}
