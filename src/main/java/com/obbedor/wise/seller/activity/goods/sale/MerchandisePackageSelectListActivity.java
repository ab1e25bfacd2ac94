/*
 * Lets the user choose merchandise packages for a sale or a return line, list them from a paged,
 * searchable server query and check stock before a sale package is accepted. The chosen packages
 * are kept as one map per package in the static packageList; initComponents starts it from
 * initialList, addPackageItem appends to it, updateItem edits it and "保存" publishes it through
 * selectedItems with result 1. onCreate reads the OweState, Type and WarehouseId intent extras
 * into static and instance fields that the static helpers rely on. checkStock adds the quantities
 * already on SaleAddActivity.productList to the quantity a package needs before comparing them
 * with each product's stock.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.PackageKeys;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchandisePackageSelectListActivity extends BaseListActivity {
	public static String currentProductId = "";
	/**
	 * Text sent to queryPackages; it is static and outlives the screen, so onCreate and onDestroy
	 * reset it to "".
	 */
	public static String searchKeyword = "";
	/**
	 * Chosen package rows, one map per addPackageItem call; null until the first add when
	 * initialList was null.
	 */
	public static List packageList = null;
	/**
	 * Row whose price and amount edit texts validateSelection checks; when null that check is
	 * skipped.
	 */
	public static View editView = null;
	/**
	 * List that packageList is set to, as the same object, in initComponents.
	 */
	public static List initialList = null;
	/** The packages chosen here (result 1), read by the product picker that opened this screen. */
	public static List selectedItems = null;
	public EditText searchEdit;
	private String moduleCode = "140101";
	BorrowInService inService = null;
	public static int selectedCount;
	ActionConstants commonBusiness = null;
	/**
	 * From the WarehouseId extra; sent with every package query in requestData.
	 */
	private String warehouseId = "";
	/**
	 * "1" selects sale fields (SalePrice, SaleCount, SaleAmt) and the stock check; any other value
	 * uses the Return fields. Set from the Type extra, so it is null when that extra is absent.
	 */
	public static String saleType = "1";
	/**
	 * Last computed amount, overwritten by each addPackageItem and updateItem call.
	 */
	public static String saleAmount;
	AppRecommendService recommendService = null;
	public View containerView = null;
	/**
	 * From the OweState extra (0 when absent); only 1 lets a stock shortage pass without a
	 * message.
	 */
	private static int oweState ;

	/**
	 * Returns the sentinel string "true" when the price is not negative, else the error text;
	 * callers compare the result with "true".
	 */
	private static String validatePrice(int opType, String value, Map itemData) {
		if (0 > StringUtils.toDouble(value)) {
			return "单价不能小于0！";
		}
		
		return "true";
	}

	/**
	 * Checks a price (field 0, value newValue) or a count (field 1, value curVal) and returns
	 * "true" or the first error text. Each validator rule is a JSON object of name, required flag,
	 * value and type; counts also carry their own message. Any exception is printed and "true" is
	 * returned.
	 */
	public static String validateInput(String productId, int opType, String newValue, String curVal, int field, View listItem,Map packageItem) {
		try {
			JSONArray arr = new JSONArray();
			if (field == 0) {
				arr.put(new JSONObject().put(FieldValidator.NAME, "单价")
						.put(FieldValidator.REQUIRED, true)
						.put(FieldValidator.VALUE, newValue)
						.put(FieldValidator.TYPE, 4));
			}

			if (field == 1) {
				arr.put(new JSONObject().put(FieldValidator.NAME, "数量")
						.put(FieldValidator.REQUIRED, true)
						.put(FieldValidator.VALUE, curVal)
						.put(FieldValidator.TYPE, 6)
						.put(FieldValidator.MESSAGE, "该商品套餐数量必须输入整数"));
			}

			JSONObject validateResult = FieldValidator.validate(arr);

			// Format errors come first, so the price and stock checks below only run on values
			// that passed the validator.
			if (!validateResult.getBoolean(FieldValidator.IS_VALID))
				return validateResult.getString(FieldValidator.ERROR_MSG);
			
			if (field == 0) {
				String ret = validatePrice(opType, newValue, packageItem);
				if (!ret.equals("true")) {
					return ret;
				}
			}
			
			// The stock check runs only for sales; returns never reach it.
			if (field == 1 && "1".equals(saleType)) {
				// 检查商品库存
				JSONArray detailList = (JSONArray) packageItem.get(PackageKeys.PACKAGE_DETAIL);
				String packageId = packageItem.get("PTId").toString();
				// showAlert is true, so on a shortage checkStock also shows its dialog when
				// oweState is not 1, and this method returns the shortage text as well.
				boolean result = checkStock(curVal,detailList,packageId,true);
				if(result){
					if (1 != oweState) {
						return "库存不足，无法继续销售";
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "true";
	}

	/**
	 * Splits a main-unit count into the given unit plus a remainder. E.g. ratio 12, count "30": 30
	 * / 12 = 2, remainder 30 - 24 = 6, giving "2" + unitName + "6" + mainName. With no remainder
	 * the quotient is returned with unitName appended.
	 */
	public static String formatAmount(String unitRatio, String unitName,
			String mainName, String curCount) {

		int ratio = StringUtils.toInt(unitRatio);
		int curCountInt = StringUtils.toInt(curCount);
		double count = StringUtils.toDouble(curCount);
		// A zero ratio falls back to 1, which keeps the integer division below from throwing.
		if (ratio == 0)
			ratio = 1;
		curCountInt = curCountInt / ratio;
		// The remainder is taken from the double count, so a fractional part stays in it: with
		// ratio 12 and a count of 30, 30 - 12 * 2 = 6.
		double curCountResult = count - (ratio * curCountInt);
		if (0 < curCountResult) {
			curCount = curCountInt + unitName + StringUtils.formatNumber(curCountResult) + mainName;
		} else {
			curCount = curCountInt + unitName;
		}

		return curCount;
	}

	/**
	 * Maps sale-line values to the keys the sale form reads. The parameter named mainUnitId is
	 * stored as ProductName and UnitName as ProductUnit.
	 */
	public static Map buildSaleItem(String refPrice,String skuFlag, String taxRate,
			String taxAmount, String caculatedValue, String srNo,
			String UnitName, String mainUnitId, String ProductId,
			String saleAmount, String price, String count, String ContractID,
			String SOBId, String productUnitName, String isDecimal,
			String currentStore, String lowSalePrice,JSONArray packageDetail ) {

		Map data = new HashMap();
		data.put("SNManage", skuFlag);
		data.put("RefPrice", refPrice);
		data.put("TaxRate", taxRate);
		data.put("TaxAmt", taxAmount);
		data.put("AfterTaxAmt", caculatedValue);
		data.put("ProductCode", srNo);
		data.put("ProductUnitName", productUnitName);
		data.put("ProductUnit", UnitName);
		data.put("ProductName", mainUnitId);
		data.put("ProductId", ProductId);
		// The id is also stored as PTId; checkStock treats a row with a non-empty PTId as a
		// package and reads its PackageDetail.
		data.put("PTId", ProductId);
		data.put("SaleAmt", saleAmount);
		data.put("SalePrice", price);
		data.put("SaleCount", count);
		data.put("IsDecimal", isDecimal);
		data.put("ContactId", ContractID);
		data.put("SOBId", SOBId);
		data.put("CurStoreCount", currentStore);
		data.put("LowSalePrice", lowSalePrice);
		data.put("PackageDetail", packageDetail);
		return data;
	}

	/**
	 * Same layout as buildSaleItem but with Return keys. It also stores an empty SaleId and
	 * ReturnRemark, PriceType "0" and the session user as CreateUserId.
	 */
	public static Map buildReturnItem(String refPrice,String skuFlag, String taxRate,
			String taxAmount, String caculatedValue, String srNo,
			String UnitName, String mainUnitId, String ProductId,
			String saleAmount, String price, String count,
			String productUnitName, String isDecimal, String currentStore,JSONArray packageDetail) {

		Map data = new HashMap();
		data.put("RefPrice", refPrice);
		data.put("SNManage", skuFlag);
		data.put("TaxRate", taxRate);
		data.put("TaxAmt", taxAmount);
		data.put("AfterTaxAmt", caculatedValue);
		data.put("ProductCode", srNo);
		data.put("ProductUnitName", productUnitName);
		data.put("ProductUnit", UnitName);
		data.put("ProductName", mainUnitId);
		data.put("ProductId", ProductId);
		data.put("PTId", ProductId);
		data.put("ReturnAmt", saleAmount);
		data.put("ReturnPrice", price);
		data.put("ReturnCount", count);
		data.put("IsDecimal", isDecimal);
		data.put("CurStoreCount", currentStore);
		data.put("SaleId", "");
		data.put("CreateUserId", AppSession.getInstance().getUserId());
		data.put("ReturnRemark", "");
		data.put("PriceType", "0");
		data.put("PackageDetail", packageDetail);
		return data;
	}

	/**
	 * Rewrites the price (type 0) or count (type 1) of the first row whose ProductId equals id,
	 * then recomputes its amount and tax. The amount is always amount * newValue, so callers must
	 * pass both the current price and the current count whatever the type. Nothing happens when
	 * packageList is null or no row matches.
	 */
	public static void updateItem(String id, String newValue, String amount,
			int type) {
		if (packageList != null) {
			Map returnItem = null;
			for (int j = 0; j < packageList.size(); j++){
				returnItem = (Map) packageList.get(j);
				if (returnItem.get("ProductId").toString().equals(id)) {
					// A price change is stored only for saleType "1" or "2"; for any other value
					// only the totals below change.
					if (type == 0) {
						if("1".equals(saleType))
							returnItem.put("SalePrice", newValue);
						else if("2".equals(saleType))
							returnItem.put("ReturnPrice", newValue);
					}
					if (type == 1) {
						if("1".equals(saleType))
							returnItem.put("SaleCount", amount);
						else
							returnItem.put("ReturnCount", amount);
					}
					// Example: count 2, price 50 gives 100, formatted by formatDecimal and also
					// kept in the static saleAmount.
					double currentCount = StringUtils.toDouble(amount);
					double currentPrice = StringUtils.toDouble(newValue);
					saleAmount = currentCount * currentPrice + "";
					saleAmount = StringUtils.formatDecimal(saleAmount);
					if("1".equals(saleType))
						returnItem.put("SaleAmt", saleAmount);
					else
						returnItem.put("ReturnAmt", saleAmount);

					String taxAmt = "",afterTaxAmt="",taxRate= "";
					// With tax on and a rate of 13, the amount 100 gives a tax of 13 and an
					// after-tax value of 100 + 13 * 100 / 100 = 113. With tax off the rate and tax
					// are stored empty and the after-tax value equals the amount.
					if(isOpenSaleTaxRate==1){
						taxRate = MerchandisePackageSelectListActivity.defaultSaleTaxRate;
						taxAmt = StringUtils.formatDecimal(StringUtils.toDouble(saleAmount) * StringUtils.toDouble(taxRate) / 100+"");
						afterTaxAmt = StringUtils.formatDecimal((currentCount * currentPrice +
								StringUtils.toDouble(taxRate) * (currentCount * currentPrice)/100.0) + "");
					}else{
						afterTaxAmt = saleAmount;
					}
					returnItem.put("TaxRate", taxRate);
					returnItem.put("TaxAmt", taxAmt);
					returnItem.put("AfterTaxAmt", afterTaxAmt);
					// Only the first matching row is updated.
					break;
				}
			}
		}
	}

	/**
	 * Copies the state number from a query-state response into the inherited state field.
	 */
	public void handleStateResponse(ServerResponse response)
			throws JSONException {
		state = response.getJson().getInt(ServerResponse.STATE_KEY);
	}

	/**
	 * 显示或隐藏空数据界面.
	 * 
	 * @param isEmpty
	 *            是否没有数据
	 */
	@Override
	public void showEmptyState(boolean isEmpty) {
		// The first result decides the layout: no packages at all hides the search bar and save
		// button and shows the package-specific image and tips. A later empty result, such as a
		// search with no match, keeps both visible.
		if (isEmpty) {
			if(firstLoad){
				noDataView.setImageResource(R.drawable.no_package_data_img);
				titleBar.setBtnRightFirst(false);

				findViewById(R.id.ll_search).setVisibility(View.GONE);
				findViewById(R.id.no_data_tips).setVisibility(View.VISIBLE);
			}else{
				titleBar.setBtnRightFirst(true);
				noDataView.setImageResource(R.drawable.no_data_img);

				findViewById(R.id.ll_search).setVisibility(View.VISIBLE);
				findViewById(R.id.no_data_tips).setVisibility(View.GONE);
				
			}
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		} else {
			titleBar.setBtnRightFirst(true);
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			findViewById(R.id.ll_search).setVisibility(View.VISIBLE);
		}
		// Cleared after the first call whether or not data arrived, so only the first load can
		// show the no-package layout.
		if (firstLoad)
			firstLoad = false;
	}

	private boolean firstLoad = true;

	TitleBarView titleBar = null;

	/** The UnitRatio of the unit with this id in a product's unit list; "" when it is not listed. */
	static String unitRatioOf(JSONArray units, String unitId) throws JSONException {
		if (units != null) {
			for (int u = 0; u < units.length(); u++) {
				JSONObject unitObj = units.getJSONObject(u);
				if (PermissionUtil.getString(unitObj, "UnitId").equals(unitId))
					return PermissionUtil.getString(unitObj, "UnitRatio");
			}
		}
		return "";
	}

	/**
	 * Returns true when any product in the package detail pd lacks stock for saleCount packages.
	 * For each product it adds two quantities in main units: what rows already on
	 * SaleAddActivity.productList use, and what this package needs. Example: 2 units of ratio 12
	 * per package, 3 packages, is 72; with 10 plain units already on the sale, 82 is required, so
	 * a stock of 80 is short. Short products are listed in a message that is shown only when
	 * showAlert is true and oweState is not 1. packageId is not read.
	 */
	private static boolean checkStock(String saleCount,JSONArray pd,String packageId,boolean showAlert){
		boolean result = false;
		if (pd != null){
			StringBuffer errorProductMsg = new StringBuffer();
			for (int i = 0; i < pd.length(); i++) {
				try {
					JSONObject curProduct = pd.getJSONObject(i);
					String curProductId = PermissionUtil.getString(curProduct, "ProductId");
					String curProductUnit = PermissionUtil.getString(curProduct, "ProductUnit");
					String curProductName = PermissionUtil.getString(curProduct, "ProductName");
					String UnitName = PermissionUtil.getString(curProduct, "UnitName");
					String saleCountOfPackage = PermissionUtil.getString(curProduct, "PTCount");
					String currentStore = PermissionUtil.getString(curProduct, "CurStoreCount");

					// getJSONArray throws when UnitList is absent; the catch below then skips the
					// stock check for this product and moves to the next.
					JSONArray curProductUnitList = curProduct.getJSONArray("UnitList");
					String mainUnitName = "";
					String curPackageUnitRatio = "";
					if(curProductUnitList != null){
						for(int j = 0; j < curProductUnitList.length(); j++){
							JSONObject curUnit = curProductUnitList.getJSONObject(j);
							String isMain = PermissionUtil.getString(curUnit, "IsMainUnit");
							String unitId = PermissionUtil.getString(curUnit, "UnitId");
							// Also writes MainUnitName into the detail object, so pd is changed by
							// the check.
							if(isMain.equals("1")){
								mainUnitName = PermissionUtil.getString(curUnit, "UnitName");
								curProduct.put("MainUnitName", mainUnitName);
							}
							if(unitId.equals(curProductUnit))
								curPackageUnitRatio = PermissionUtil.getString(curUnit, "UnitRatio");
						}
					}

					// Main-unit quantity of this product already used by the sale form's rows.
					double totalSaleCount = 0;
					//商品套餐已售数量
					if(SaleAddActivity.productList != null){
						for(int n=0;n<SaleAddActivity.productList.size();n++){
							Map product = SaleAddActivity.productList.get(n);
							String PTId = PermissionUtil.getValue(product, "PTId");
							String saleCt = PermissionUtil.getValue(product, "SaleCount");
							// A plain product row counts SaleCount * UnitRatio, with an empty
							// ratio taken as 1.
							if(StringUtils.isEmpty(PTId)){ //普通商品
								String pId = PermissionUtil.getValue(product, "ProductId");
                                if(pId.equals(curProductId)){
                                    String unitRatio = PermissionUtil.getValue(product, "UnitRatio");
                                    double count = StringUtils.toDouble(saleCt);
									if(StringUtils.isEmpty(unitRatio))
										unitRatio = "1";
                                    count = StringUtils.multiply(count,StringUtils.toDouble(unitRatio));
                                    totalSaleCount = StringUtils.add(count,totalSaleCount);
								} 
							}else{
								// A package row counts PTCount * unit ratio * package SaleCount
								// for the first detail entry of this product only, because of the
								// break below.
								JSONArray packageDetail = (JSONArray) product.get(PackageKeys.PACKAGE_DETAIL);
 
								if(packageDetail != null){
									for(int s = 0 ;s < packageDetail.length();s++){
										JSONObject curSaleProduct = packageDetail.getJSONObject(s);
										String saleId = PermissionUtil.getString(curSaleProduct, "ProductId");
										if(saleId.equals(curProductId)){
											String soldRatio = unitRatioOf(curSaleProduct.optJSONArray("UnitList"), PermissionUtil.getString(curSaleProduct, "ProductUnit"));
											double count = StringUtils.multiply(StringUtils.toDouble(PermissionUtil.getString(curSaleProduct, "PTCount")),
													StringUtils.toDouble(StringUtils.isEmpty(soldRatio) ? "1" : soldRatio));
											count = StringUtils.multiply(count,StringUtils.toDouble(saleCt));
											totalSaleCount = StringUtils.add(count,totalSaleCount);
											break;
										}
									}
								}
							}
						}
					}
					
					// 未填换算率时按1计算
					double totalCurrentSaleCount = StringUtils.multiply(
							StringUtils.multiply(StringUtils.toDouble(saleCountOfPackage),
									StringUtils.toDouble(StringUtils.isEmpty(curPackageUnitRatio) ? "1" : curPackageUnitRatio)),
							StringUtils.toDouble(saleCount));
					// Entries of the same product in another unit are added to the need as PTCount
					// * ratio * saleCount. Entries with the same unit are not added here, since
					// each is checked in its own pass of the outer loop.
					for (int k = 0; k < pd.length(); k++) {
						JSONObject kProductData = pd.getJSONObject(k);
						String cProductId = PermissionUtil.getString(kProductData,"ProductId");
						String kProductUnit = PermissionUtil.getString(kProductData,"ProductUnit");
						if(cProductId.equals(curProductId)&&!kProductUnit.equals(curProductUnit)){
						    String cPackageCount = PermissionUtil.getString(kProductData,"PTCount");
						    String cPackageRatio = "";
						    if(curProductUnitList != null){
						        for(int m = 0; m < curProductUnitList.length(); m++){
                                     JSONObject unitObj = curProductUnitList.getJSONObject(m);    
							         String unitId = PermissionUtil.getString(unitObj,"UnitId");
								     if(unitId.equals(kProductUnit))
								         cPackageRatio = PermissionUtil.getString(unitObj,"UnitRatio");
							    }
						    }
						    double packageCount = StringUtils.toDouble(cPackageCount);
							if(StringUtils.isEmpty(cPackageRatio))
								cPackageRatio = "1";
						    packageCount = StringUtils.multiply(packageCount,StringUtils.toDouble(cPackageRatio));
						 	packageCount = StringUtils.multiply(packageCount,StringUtils.toDouble(saleCount));
						    totalCurrentSaleCount += packageCount;
						}
					}
					
					double currentStoreCount = StringUtils.toDouble(currentStore);
					
					double requireStore = totalCurrentSaleCount + totalSaleCount;
					// The product is short when stock is below what the sale already uses plus
					// what this package needs; its name and stock, split into units by
					// formatAmount, go into the message.
					if(currentStoreCount < requireStore){
						errorProductMsg.append("\n");
						errorProductMsg.append(curProductName + "\n");
						errorProductMsg.append(StringUtils.colorText("库存数量：","库存数量：",-7829368));
						errorProductMsg.append(StringUtils.styledText(formatAmount(curPackageUnitRatio,UnitName,mainUnitName,currentStore),formatAmount(curPackageUnitRatio,UnitName,mainUnitName,currentStore)) + "\n");
						result = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (result && showAlert){
				LogUtil.debug("owe_state", "owe_state=="+oweState);
				// When oweState is 1 no dialog is shown even though true is still returned.
				if(1 != oweState){
					String message = "该商品套餐中以下商品库存不足，无法选择套餐。";
					ToastUtil.showConfirmDialog(baseAct, errorProductMsg.toString(), message,"知道了", null,
							new CloseDialogListener(), null, true).show();
				}
			}
		}
		
		return result;
	}

	/**
	 * Appends one row for packageData at the given count and price, and returns false only for a
	 * sale whose stock check fails while oweState is not 1. The check runs without its dialog, and
	 * flag is not read. No check is made for a row already holding the same package, so each call
	 * adds a new row.
	 */
	public static boolean addPackageItem(int flag, String saleCount,String price, Map packageData) {
	 	boolean resultFlg = false;
		boolean success = false;
		// 检查商品套餐和库存信息
	    JSONArray packageDetail = (JSONArray) packageData.get(PackageKeys.PACKAGE_DETAIL);	    
	    
	    if("1".equals(saleType))
            success = checkStock(saleCount,packageDetail,packageData.get("PTId").toString(),false);
		
		// This reduces to success && oweState != 1. For returns success stays false, so the row is
		// always added.
		if (success&&(!success||oweState!=1))
			resultFlg = false;
		else {
			String contactId = AppSession.getInstance().getContactId();
			String SOBId = AppSession.getInstance().getSobId();

			String productUnit = PermissionUtil.getValue(packageData,PackageKeys.PACKAGE_UNIT);
			String productName = PermissionUtil.getValue(packageData,PackageKeys.PACKAGE_NAME);
			String productId = PermissionUtil.getValue(packageData,PackageKeys.PACKAGE_ID);

			String taxAmount = "",caculatedValue="",taxRate="";
			double count = StringUtils.toDouble(saleCount);
			double currPrice = StringUtils.toDouble(price);
			saleAmount = count * currPrice + "";
			saleAmount = StringUtils.formatDecimal(saleAmount);
			// The default rate is stored even when tax is off; the tax amount and after-tax value
			// then stay empty.
			taxRate = MerchandisePackageSelectListActivity.defaultSaleTaxRate;
			if(isOpenSaleTaxRate==1){
				taxAmount = StringUtils.formatDecimal(StringUtils.toDouble(saleAmount) * StringUtils.toDouble(taxRate) / 100+"");
				caculatedValue = StringUtils.formatDecimal((StringUtils.toDouble(saleAmount) +
						StringUtils.toDouble(taxRate) * StringUtils.toDouble(saleAmount)/100.0) + "");
			}

			String refPrice = PermissionUtil.getValue(packageData,PackageKeys.REF_PRICE);
			if (packageList == null) {
				packageList = new ArrayList();
			} 
			if("1".equals(saleType)){
				// Fixed values fill the fields a package lacks: flag "0", empty code, unit name
				// "个", IsDecimal "0", stock "0" and an empty low price.
				Map data = buildSaleItem(refPrice,"0", taxRate,
					taxAmount, caculatedValue, "", productUnit, productName,
					productId, saleAmount, price, saleCount, contactId, SOBId,
					"个", "0", "0", "", (JSONArray) packageData.get(PackageKeys.PACKAGE_DETAIL));
				packageList.add(data);
			}else{
				Map data = buildReturnItem(refPrice,"0", taxRate,
					taxAmount, caculatedValue, "", productUnit, productName,
					productId, saleAmount, price, saleCount, "个", "0", "0",
					(JSONArray) packageData.get(PackageKeys.PACKAGE_DETAIL));
				packageList.add(data);
			}
			
			resultFlg = true;
		}
		
		return resultFlg;
	}

	/**
	 * Creates the services before onCreate's reload, because requestData calls inService.
	 */
	private void initComponents() {
		inService = new BorrowInService(this);
		commonBusiness = new ActionConstants(this);
		recommendService = new AppRecommendService(this);

		oweState = getIntent().getIntExtra("OweState",0);
		// getStringExtra gives null when Type is missing, and the "1".equals checks then take the
		// return path.
		saleType = getIntent().getStringExtra("Type");
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		
		titleBar.setTitle("选择套餐");
		titleBar.btnLeft.setOnClickListener(new BackClickListener(this));
		titleBar.setRightFirstButton(R.drawable.title_finish_btn,
				new SaveClickListener(this), "保存");

		// 监听搜索框输入
		searchEdit = (EditText) findViewById(R.id.search_key);
		searchEdit.addTextChangedListener(new EditChangeListener(this));
		searchEdit
				.setOnEditorActionListener(new MerchandiseListEditKeyListener(
						this));

		findViewById(R.id.btn_clear_search).setOnClickListener(
				new ClearInputListener(this));

		// packageList and initialList become the same list object, so rows added here also show up
		// in initialList.
		packageList = initialList;
	}

	@Override
	public int getLayoutId() {
		return R.layout.merchandise_package_list;
	}

	@Override
	public void requestData() {
		try {
			// Sends the trimmed keyword, the warehouse, the page number and the page size. A JSON
			// error is printed and the base request still runs.
			inService.queryPackages(
							searchKeyword.trim(),warehouseId,"1",pageNo,AppConstants.PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		return new PackageKeys(this, dataList);
	}

	/**
	 * Among these keys are PACKAGE_DETAIL, PACKAGE_UNIT, PACKAGE_NAME, PACKAGE_ID and REF_PRICE,
	 * which addPackageItem reads from a package map.
	 */
	@Override
	public void prepareViews() {
	 
		fieldNames.add(PackageKeys.PACKAGE_CODE);
		fieldNames.add(PackageKeys.PACKAGE_NAME);
		fieldNames.add(PackageKeys.PACKAGE_ID);
		fieldNames.add(PackageKeys.PACKAGE_UNIT);
		fieldNames.add(PackageKeys.PACKAGE_DETAIL);
		fieldNames.add(PackageKeys.SALE_PRICE);
		fieldNames.add(PackageKeys.PACKAGE_COUNT);
		fieldNames.add(PackageKeys.PACKAGE_REMARK);
		fieldNames.add(PackageKeys.PACKAGE_STATE);
		fieldNames.add(PackageKeys.CREATE_DATE);
		fieldNames.add(PackageKeys.PRODUCT_COUNT);
		fieldNames.add(PackageKeys.REF_PRICE);
		fieldNames.add(PackageKeys.LOW_SALE_PRICE);

	}

	/**
	 * Sends a successful response to its action: package list, remove, reset state or query state.
	 * A failed response has its server message shown as a dialog, and JSON errors are printed.
	 */
	@Override
	public void handle(Object uiObject, MessageType messageType) {
		try {
			if (uiObject instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) uiObject;
				if (response.getJson().getBoolean(ServerResponse.SUCCESS_KEY)) {
					if (BorrowInService.ACT_QUERY_PACKAGE_LIST.equals(response
							.getAction())) {
						onDataLoaded(response, "");
						
						// Clears the searching flag and moves focus to the request_focus view once
						// a page arrives.
						isSearching = false;
						findViewById(R.id.request_focus).requestFocus();
					} else if ("ACT_RemoveMerchandise".equals(response
							.getAction())) {
						sendMessageToActivity(
								response.getJson().getString(
										ServerResponse.MESSAGE_KEY),
								MessageType.SHOW_DIALOG);
						reload();
					} else if (ActionConstants.ACT_RESET_STATE
							.equals(response.getAction())) {
						sendMessageToActivity(
								response.getJson().getString(
										ServerResponse.MESSAGE_KEY),
								MessageType.SHOW_DIALOG);

						// A reset sets state to 1 here and in the session.
						state = 1;
						AppSession.getInstance().setState(state);
					} else if (BorrowInService.ACT_QUERY_STATE
							.equals(response.getAction())) {
						handleStateResponse(response);
					}
				} else {
					sendMessageToActivity(
							response.getJson().getString(
									ServerResponse.MESSAGE_KEY),
							MessageType.SHOW_DIALOG);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "true" when the selection may be saved, "" after a toast about the edited row's
	 * price or amount, or the message for the first package whose count is not above 0. A null or
	 * empty packageList returns "true", so saving with nothing chosen still succeeds.
	 */
	public String validateSelection() {
		String result = "true";
		if (packageList != null && packageList.size() != 0) {
			// Only editView's fields are checked against the validator; the other rows are checked
			// just for a positive count.
			if(editView!=null){
				EditText priceTxt = (EditText) editView.findViewById(R.id.price);
				EditText amountTxt = (EditText) editView.findViewById(R.id.amount);
				
				JSONObject validateResult = null;
				try {
					JSONArray arr = new JSONArray();
					arr.put(new JSONObject().put(FieldValidator.NAME, "单价")
							.put(FieldValidator.REQUIRED, true)
							.put(FieldValidator.VALUE, priceTxt.getText().toString())
							.put(FieldValidator.TYPE, 4));

					arr.put(new JSONObject().put(FieldValidator.NAME, "数量")
							.put(FieldValidator.REQUIRED, true)
							.put(FieldValidator.VALUE, amountTxt.getText().toString())
							.put(FieldValidator.TYPE, 6)
							.put(FieldValidator.MESSAGE, "商品套餐数量必须输入整数"));

					validateResult = FieldValidator.validate(arr);
					if (!validateResult.getBoolean(FieldValidator.IS_VALID)) {
						ToastUtil.showToast(this, validateResult.getString(FieldValidator.ERROR_MSG), Toast.LENGTH_LONG);
						return "";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			for(int i = 0; i < packageList.size(); i++){
				Map data = (Map)packageList.get(i);
				
				String proName = data.get("ProductName").toString();
				
				// For saleType "1" it reads SaleCount, otherwise ReturnCount; a row missing that
				// key throws NullPointerException.
				String amount = "1".equals(saleType)?data.get("SaleCount").toString():data.get("ReturnCount").toString();
				if(StringUtils.toDouble(amount)<=0){
					result = proName+"商品套餐数量必须大于0";
					return result;
				}
			}
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before reload sends the first query, which passes warehouseId.
		warehouseId = getIntent().getStringExtra("WarehouseId");
		super.onCreate(savedInstanceState);
		// The keyword is static and may still hold a previous screen's search, so it is cleared
		// before the first query.
		searchKeyword = "";
		initComponents();
		reload();
		needReload = false;
	}

	@Override
	public void onDestroy() {
		// Clears the static state for the next screen. selectedItems still holds the same list
		// when it was saved, because only this field is set to null.
		packageList = null;
		searchKeyword = "";
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The hardware back key clears perSelectedSerialIds and leaves selectedItems as it is.
			perSelectedSerialIds = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/** "知道了" on the stock shortage of a package: closes the message. */
	static class CloseDialogListener implements android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** The back button: leaves without choosing packages. */
	static class BackClickListener implements View.OnClickListener {
		private final MerchandisePackageSelectListActivity activity;

		BackClickListener(MerchandisePackageSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			selectedItems = null;
			activity.finish();
		}
	}

	/** "保存": checks the packages chosen and hands them to the product picker (result 1). */
	static class SaveClickListener implements View.OnClickListener {
		private final MerchandisePackageSelectListActivity activity;

		SaveClickListener(MerchandisePackageSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// "" means validateSelection already showed a toast, so nothing more is shown.
			String result = activity.validateSelection();
			if ("true".equals(result)) {
				selectedItems = packageList;
				activity.setResult(1);
				activity.finish();
			} else if (result.length() > 0) {
				activity.alert(result);
			}
		}
	}

	/** An emptied search box lists every package again. */
	static class EditChangeListener implements android.text.TextWatcher {
		private final MerchandisePackageSelectListActivity activity;

		EditChangeListener(MerchandisePackageSelectListActivity activity) {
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
			// Reloads only when the box is emptied after a search was run, so clearing text that
			// was never searched sends no request.
			if (s.length() == 0 && searchKeyword.length() > 0) {
				searchKeyword = "";
				activity.reload();
			}
		}
	}

	/** The keyboard's search key: lists the packages matching the text. */
	static class MerchandiseListEditKeyListener implements android.widget.TextView.OnEditorActionListener {
		private final MerchandisePackageSelectListActivity activity;

		MerchandiseListEditKeyListener(MerchandisePackageSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(android.widget.TextView v, int actionId, android.view.KeyEvent event) {
			// Any editor action runs the search with the box's text and consumes the event by
			// returning true.
			searchKeyword = activity.searchEdit.getText().toString();
			activity.reload();
			return true;
		}
	}

	/** The search box's clear button. */
	static class ClearInputListener implements View.OnClickListener {
		private final MerchandisePackageSelectListActivity activity;

		ClearInputListener(MerchandisePackageSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Setting "" triggers EditChangeListener, which reloads the full list when a search
			// keyword was active.
			activity.searchEdit.setText("");
		}
	}
}
