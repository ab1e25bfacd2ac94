/*
 * Android screen where the user picks products, with counts and prices, for a sales bill or a
 * purchase return; the "class" extra names the calling screen and decides which keys each chosen
 * item uses. Products are fetched from the server page by page through productListPresenter, and
 * every reply comes back through handle. Chosen products live as maps in the static selectedItems
 * list: addSelectedItem creates them, updateSelectedItem rewrites price, count, amount and tax,
 * and the serial, price, unit and package pickers feed their results into them through
 * onActivityResult. On confirm, validateSelectedItems checks every item, the items are handed to
 * the calling screen's product list, and the shared static state is cleared.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedReturnAddActivity;
import com.obbedor.wise.seller.adapter.CommonFieldKeys;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list machinery used below (dataList, adapter, pageNo, reload, onDataLoaded) is inherited
 * from BaseListActivity.
 */
public class MerchandiseSaleSelectListActivity extends BaseListActivity{
	/**
	 * Created only when the server reports more products than LARGE_DATA_COUNT; onDestroy cancels
	 * it so its task cannot run after the screen is gone.
	 */
	private Timer largeTipTimer = null;
	/**
	 * Index into dataList of the row that opened the serial, price or unit picker;
	 * onActivityResult uses it to find that row's product.
	 */
	public static int selectedPosition;
	public static String lastSelectedName;
	/**
	 * Count times unit price of the item last added or updated. addSelectedItem stores it
	 * unformatted, updateSelectedItem passes it through formatDecimal, and both derive the tax
	 * amount from it.
	 */
	public static String lastSaleAmount;
	
	/**
	 * Read from the "OweState" extra: 1 lets a sale go beyond stock with only a warning, and any
	 * other value rejects it; purchase returns skip this check.
	 */
	static int oweState = 0; 
	private String logTag = MerchandiseSaleSelectListActivity.class.getSimpleName();
	/**
	 * Created in initView with this activity as its listener, so its server replies arrive in
	 * handle.
	 */
	public static BorrowInService productListPresenter = null;
	private String permissionCode = "140101";
	
	ActionConstants commonBusiness = null;
	
	public String billNo = "";
	public String productState = "";
	
	AppRecommendService stockService = null;
	
	public View footerView = null;
	/**
	 * Compared with the class names of PurchasedReturnAddActivity and SaleAddActivity to choose
	 * return keys (ReturnPrice, ReturnCount, ReturnAmt) or sale keys (SalePrice, SaleCount,
	 * SaleAmt).
	 */
	public static String callerClassName = "";//调用此页面请求的页面
	public static String searchKey = "";
	public static String branchId = "";
	/**
	 * Static list of item maps, so it outlives this instance until cleared; null means nothing is
	 * chosen. It is set back to null on confirm, on the back button and in onDestroy.
	 */
	public static List selectedItems = null;
	/**
	 * Its label carries the number of chosen products, as "确认选择(n种)".
	 */
	public static Button saveButton = null;	
	String warehouseId= "";
	String classId = "";
	TitleBarView titleBar = null;
	
	/**
	 * Sent with every product query. loadShowZeroSetting sets it to the opposite of the stored
	 * preference, so a stored "0" sends "1".
	 */
	public String showZeroStock = "1";
	/**
	 * menuTitles and menuActions are parallel: the title at index i belongs to the action at index
	 * i. The order is package (optional), class filter, stock filter, and loadShowZeroSetting
	 * relies on the stock filter being last.
	 */
	List menuTitles = new LinkedList();
	List menuActions = new LinkedList();
	
	/**
	 * Product whose serial numbers are being picked; applySnList and getCurrentSnList match
	 * against it, and it is emptied after a serial picker returns with nothing chosen.
	 */
	public static String currentSnProductId = "";
	
	/**
	 * Read from the "IsSaleType" extra, default true. True means retail (priceType "1", SALE_PRICE
	 * references); false means wholesale ("2", PF_PRICE).
	 */
	public static boolean isSaleType = true;
	public EditText searchEdit ;
	/**
	 * Read from the "IsCheckSalePrice" extra; 1 turns on the lowest-price check in
	 * validateSaleInput and the low-price toast in addSelectedItem.
	 */
	private static int checkSalePrice = 0;
	
	/**
	 * snItemView and priceItemView are the row views whose amount and price boxes receive the
	 * picker results; each is set back to null once its result is applied.
	 */
	public static View snItemView = null;
	public static View priceItemView = null;
	/**
	 * "1" for retail, "2" for wholesale, and "3" for purchase returns or when a near price is
	 * applied. It is copied into an item's PriceType only when updateSelectedItem gets isNearPrice
	 * true.
	 */
	public static String priceType = "1";
	/**
	 * Maps a productId to true once a unit reply listing more than one unit has been processed for
	 * it.
	 */
	public static Map unitListLoaded = new HashMap<String,Object>();
	
	/**
	 * 校验单价不小于0且不低于最低销售价
	 */
	private static String validateUnitPrice(int index,String unitPrice,Map curSaleItem){
		double curUnitPrice = StringUtils.toDouble(unitPrice);
		double curLowPrice = StringUtils.toDouble(curSaleItem.get(CommonFieldKeys.LOW_PRICE).toString());
	
		// The sign check runs first, so a price of -1 gets this message even when a lowest price
		// is set; LOW_PRICE must exist in the map because toString is called on it.
		if(curUnitPrice < 0){
			return "单价不能小于0！";
		}
		
		// The lowest price is skipped for purchase returns and when it is 0 or less. Example: with
		// a lowest price of 10 and a price of 9.5 this message is returned; with a price of 10 the
		// result is "true".
		if(!callerClassName.equals(PurchasedReturnAddActivity.class.getName()) && curLowPrice > 0 && curUnitPrice < curLowPrice){
			return "当前售价低于最低销售价";
		}
		
		// The literal "true" is the success value; every validator here returns it or the message
		// to show.
		return "true";
	}
	
	/**
	 * 校验序列号数量与商品数量一致
	 */
	public static String validateSerialCount(String count,int productCount){
		// Example: count "3" with 2 serial numbers returns the message; callers treat anything
		// other than "true" as the error text.
		if(StringUtils.toInt(count) != productCount){
			return "商品序列号必填，序列号数量与商品数量保持一致";
		}
		
		return "true";
	}
	
	/**
	 * 校验录入的单价或数量
	 */
    public static String validateSaleInput(String saveInputMsg,int index,String unitPrice,String unitCount, int iUnitCountOrPrice,View itemView,int sn,Map curSaleItem,int productCount,int curPFPriceType){
    	// iUnitCountOrPrice picks the field: 0 validates the price and 1 validates the count. The
    	// rules are built as JSON for FieldValidator, and any exception is only printed, so the
    	// method then falls through to "true".
    	try {
			JSONArray rules = new JSONArray();
			
			//根据不同条件进行不同验证
			if(iUnitCountOrPrice == 0){
				rules.put(new JSONObject().put(FieldValidator.FIELD_NAME, "单价").put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, unitPrice)
						.put(FieldValidator.VALIDATE_TYPE, 4));
			}
			if(iUnitCountOrPrice == 1){
				rules.put(new JSONObject().put(FieldValidator.FIELD_NAME, "数量").put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, unitCount)
						.put(FieldValidator.VALIDATE_TYPE, 16));
				
				// When IS_DECIMAL is "0", a second rule on the same count is added, carrying the
				// integer-only message; the map must hold IS_DECIMAL.
				if("0".equals(curSaleItem.get(CommonFieldKeys.IS_DECIMAL).toString())){		
					rules.put(new JSONObject().put(FieldValidator.FIELD_NAME, "数量").put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, unitCount)
							.put(FieldValidator.VALIDATE_TYPE, 6).put(FieldValidator.ERROR_MESSAGE,"该商品数量必须输入整数"));
				}
			}			
			JSONObject validateResult = FieldValidator.validate(rules);
			// A failed rule returns FieldValidator's MESSAGE straight away, before any price or
			// stock check.
			if(!validateResult.getBoolean(FieldValidator.IS_VALID)){
				return validateResult.getString(FieldValidator.MESSAGE);
			}else{
				String result = "";
				// The lowest price is compared only for a price input, and only when
				// checkSalePrice is 1.
				if(iUnitCountOrPrice == 0 && checkSalePrice == 1){
					result = MerchandiseSaleSelectListActivity.validateUnitPrice(index,unitPrice,curSaleItem);
					if(!result.equals("true")){		
						return result;
					}
				}
				
				if(iUnitCountOrPrice == 1){					
					String CurStoreCount = StringUtils.toStr(curSaleItem.get(CommonFieldKeys.STORE_COUNT));
					// Stock is compared after multiplying the count by curPFPriceType. Example:
					// count 3 with curPFPriceType 12 gives 36, which is above a STORE_COUNT of 30.
					Double unitCountMainUnit = StringUtils.toDouble(unitCount) * curPFPriceType;
					if(CurStoreCount != null && unitCountMainUnit > StringUtils.toDouble(CurStoreCount)){
						if(!PurchasedReturnAddActivity.class.getName().equals(callerClassName)){//采购单允许负库存
							if(1 != oweState){//不允许负库存销售
								return "库存不足，无法继续销售";
							}else{
								// When negative stock is allowed, the user gets a toast, except in
								// account mode 2, and the input is still accepted.
								if(PermissionUtil.getAccountMode() != 2)
									ToastUtil.show(BaseActivity.baseAct, "库存不足，继续销售将会导致负库存", Toast.LENGTH_LONG);
							}
						}
					}
					return "true";
				}	
				
				//检查序列号是否不符合
				if(isOpenSn && iUnitCountOrPrice == 1){
					if(sn != 0 && IsOpenIO == 0){
						result = MerchandiseSaleSelectListActivity.validateSerialCount(unitCount,productCount);
						if(!result.equals("true")){
							return result;
						}
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return "true";
	}
    
    /**
     * Builds a purchase-return item. The amount goes under ReturnAmt and the price under
     * ReturnPrice, CreateUserId comes from the session, ReturnRemark and BuyId are empty, and
     * PriceType is always "1".
     */
    public static Map buildReturnItem(String SNManage,String TaxRate,String TaxAmt,String AfterTaxAmt,String ProductCode,String UnitId,String ProductName,String ProductId,String RetruenAmt,String unitPrice,String returnCount,String ContactId,String SOBId,String ProductUnitName,String IsDecimal,String CurStoreCount,String UnitRatio){
		Map item = new HashMap();
		item.put("SNManage", SNManage);
		item.put("TaxRate", TaxRate);
		item.put("TaxAmt", TaxAmt);
		item.put("AfterTaxAmt", AfterTaxAmt);
		item.put("ProductCode", ProductCode);
		item.put("ProductUnitName", ProductUnitName);
		item.put("ProductUnit", UnitId);
		item.put("ProductName", ProductName);
		item.put("ProductId", ProductId);
		item.put("ReturnAmt", RetruenAmt);
		item.put("ReturnPrice", unitPrice);
		item.put("ReturnCount", returnCount);
		item.put("ContactId", ContactId);
		item.put("IsDecimal", IsDecimal);
		item.put("UnitRatio", UnitRatio);			
		item.put("SOBId", SOBId);
		item.put("CreateUserId", AppSession.getInstance().getUserId());
		item.put("ReturnRemark", "");
		item.put("BuyId", "");
		item.put("CurStoreCount", CurStoreCount);
		item.put("PriceType", "1");
		return item;
	}
	
	// 构造销售项信息 
	public static Map buildSaleItem(String RefPrice,String SNManage,String TaxRate,String TaxAmt,String AfterTaxAmt,String ProductCode,String UnitId,String ProductName,String ProductId,String SaleAmt,String SalePrice,String SaleCount,String ContactId,String SOBId,String ProductUnitName,String IsDecimal,String CurStoreCount,String low_price,String UnitRatio){
		// Fills the keys that updateSelectedItem, validateSelectedItems and the calling sale
		// screen read, such as ProductId, SaleCount, SNManage and UnitRatio.
		Map item = new HashMap();
		item.put("SNManage", SNManage);
		item.put("RefPrice", RefPrice);
		item.put("TaxRate", TaxRate);
		item.put("TaxAmt", TaxAmt);
		item.put("AfterTaxAmt", AfterTaxAmt);
		item.put("ProductCode", ProductCode);
		item.put("ProductUnitName", ProductUnitName);
		item.put("ProductUnit", UnitId);
		item.put("ProductName", ProductName);
		item.put("ProductId", ProductId);
		item.put("SaleAmt", SaleAmt);
		item.put("SalePrice", SalePrice);
		item.put("SaleCount", SaleCount);
		item.put("IsDecimal", IsDecimal);
		item.put("ContactId", ContactId);
		item.put("SOBId", SOBId);
		LogUtil.debug("111", "当前商品换算比例" + UnitRatio);
		item.put("UnitRatio", UnitRatio);
		item.put("CurStoreCount", CurStoreCount);
		item.put("LowSalePrice", low_price);//最低销售价
		// PriceType follows the retail or wholesale mode at the moment the item is built.
		if(isSaleType){
			item.put("PriceType", "1");
		}else{
			item.put("PriceType", "2");
		}
		return item;
	}
	
	/**
	 * Builds an item from the product row map curSaleItem plus the entered count and price, then
	 * appends it to selectedItems, creating the list if it is null. Nothing stops a product from
	 * being added twice; updateSelectedItem and removeSelectedItem then act only on the first
	 * entry.
	 */
	public static void addSelectedItem(int index,String count,String unitPrice, String UnitRatio,Map curSaleItem){
		String currentContactId = AppSession.getInstance().getContactId();
		String currentSOBId = AppSession.getInstance().getSOBId();
		
		String refPrice = "";
		
		//商品数据取出
		String currentProductCode = PermissionUtil.getMapValue(curSaleItem, CommonFieldKeys.PRODUCT_CODE);//商品编号
		String currentSnManage = PermissionUtil.getMapValue(curSaleItem, CommonFieldKeys.SN_MANAGE);
		String currentProductUnit = PermissionUtil.getMapValue(curSaleItem, CommonFieldKeys.UNIT_ID);
		String currentProductName = PermissionUtil.getMapValue(curSaleItem, CommonFieldKeys.PRODUCT_NAME);//商品名称 
		String currentProductId = PermissionUtil.getMapValue(curSaleItem, CommonFieldKeys.PRODUCT_ID);//商品主键
		String currentProductUnitName = PermissionUtil.getMapValue(curSaleItem, CommonFieldKeys.UNIT_NAME);//商品计量单位
		String CurStoreCount = PermissionUtil.getMapValue(curSaleItem, CommonFieldKeys.STORE_COUNT);//当前库存数
		String low_price = PermissionUtil.getMapValue(curSaleItem, CommonFieldKeys.LOW_PRICE);//最低销售单价
		String IsDecimal = PermissionUtil.getMapValue(curSaleItem, CommonFieldKeys.IS_DECIMAL);//是否允许小数
		
		String TaxRate = "";
		String TaxAmt = "";
		String AfterTaxAmt = "";
		double low_price_double = StringUtils.toDouble(low_price);
		double ProductUnitPriceDouble = StringUtils.toDouble(unitPrice);
		// Example: count "2" at price "50" gives 100. With TaxRate "13" and the tax flag at 1,
		// TaxAmt is 13 and AfterTaxAmt is 113, both through formatDecimal. With the flag off,
		// TaxRate is still filled in but both amounts stay empty.
		double totalAmt = StringUtils.toDouble(count) * ProductUnitPriceDouble;
		lastSaleAmount = totalAmt + ""; //计算一个销售总额
		if(PurchasedReturnAddActivity.class.getName().equals(callerClassName)){
			TaxRate = defaultPurchaseTaxRate;
			if(isOpenPurchaseTaxRate == 1){
				TaxAmt = StringUtils.formatDecimal((StringUtils.toDouble(lastSaleAmount) * StringUtils.toDouble(TaxRate))/100 + "");
				AfterTaxAmt = StringUtils.formatDecimal(totalAmt + StringUtils.toDouble(TaxRate)*totalAmt/100 + "");
			}
		}else{
			TaxRate = defaultSaleTaxRate;
			if(isOpenSaleTaxRate == 1){
				TaxAmt = StringUtils.formatDecimal((StringUtils.toDouble(lastSaleAmount) * StringUtils.toDouble(TaxRate))/100 + "");
				AfterTaxAmt = StringUtils.formatDecimal(totalAmt + StringUtils.toDouble(TaxRate)*totalAmt/100 + "");
			}
			
			// Only sale callers get a reference price: SALE_PRICE for retail and PF_PRICE for
			// wholesale. Returns leave it empty, and buildReturnItem takes none.
			if(isSaleType){
				refPrice = PermissionUtil.getMapValue(curSaleItem, CommonFieldKeys.SALE_PRICE);//参考零售价
			}else{
				refPrice = PermissionUtil.getMapValue(curSaleItem, CommonFieldKeys.PF_PRICE);//参考批发价
			}
		}
		
		 if(MerchandiseSaleSelectListActivity.selectedItems == null){
			 MerchandiseSaleSelectListActivity.selectedItems = new ArrayList();
         }
		
		Map item;
		// Only these two callers get an item; for any other callerClassName the values computed
		// above are dropped.
		if(PurchasedReturnAddActivity.class.getName().equals(callerClassName)){//采购退货
			item = MerchandiseSaleSelectListActivity.buildReturnItem(currentSnManage, TaxRate, TaxAmt, AfterTaxAmt,currentProductCode,currentProductUnit, currentProductName,currentProductId,lastSaleAmount,unitPrice,count,currentContactId,currentSOBId,currentProductUnitName,IsDecimal,CurStoreCount,UnitRatio);
			MerchandiseSaleSelectListActivity.selectedItems.add(item);
		}else if(SaleAddActivity.class.getName().equals(callerClassName)){//销售开单
			item = MerchandiseSaleSelectListActivity.buildSaleItem(refPrice, currentSnManage, TaxRate, TaxAmt, AfterTaxAmt,currentProductCode,currentProductUnit, currentProductName,currentProductId,lastSaleAmount,unitPrice,count,currentContactId,currentSOBId,currentProductUnitName,IsDecimal,CurStoreCount,low_price,UnitRatio);
			MerchandiseSaleSelectListActivity.selectedItems.add(item);
			
			// The low-price warning comes after the item is already added and does not block it.
			if(checkSalePrice == 1 && ProductUnitPriceDouble < low_price_double){
				ToastUtil.show(BaseActivity.baseAct, "当前售价低于最低销售价", Toast.LENGTH_LONG);
			}
		}
	}
	
	/**
	 * Finds the first item whose "ProductId" matches. A price input (0) writes the price and a
	 * count input (1) writes the count; then amount and tax are recomputed. A non-empty refPrice
	 * argument is stored under UnitRatio, which is how the unit picker passes its ratio in. With
	 * isNearPrice true, the static priceType and the title are stored as PriceType and RefPrice.
	 */
	public static void updateSelectedItem(String currentProductId1,String unitPrice,String unitCount, String refPrice,int iUnitCountOrPrice,boolean isNearPrice,String title){
		if(MerchandiseSaleSelectListActivity.selectedItems != null){
			for (int i = 0; i < MerchandiseSaleSelectListActivity.selectedItems.size(); i++) {
	            Map mapValue = (Map) MerchandiseSaleSelectListActivity.selectedItems.get(i);
	            String currentProductId = mapValue.get("ProductId").toString();//商品主键
				if(currentProductId.equals(currentProductId1)){
					if(iUnitCountOrPrice == 0){
						if(PurchasedReturnAddActivity.class.getName().equals(callerClassName)){
							((Map) MerchandiseSaleSelectListActivity.selectedItems.get(i)).put("ReturnPrice", unitPrice);
						}else{
							((Map) MerchandiseSaleSelectListActivity.selectedItems.get(i)).put("SalePrice", unitPrice);
						}
					}else if(iUnitCountOrPrice == 1){
						if(PurchasedReturnAddActivity.class.getName().equals(callerClassName)){
							((Map) MerchandiseSaleSelectListActivity.selectedItems.get(i)).put("ReturnCount", unitCount);
						}else{
							((Map) MerchandiseSaleSelectListActivity.selectedItems.get(i)).put("SaleCount", unitCount);
						}
					}
					// The count comes from unitCount, or from the stored SaleCount when unitCount
					// is empty. Example: unitCount empty, stored SaleCount "5" and price "12" give
					// an amount of 60.
					double curSaleCount =  0+StringUtils.toDouble(StringUtils.isEmpty(unitCount) ? ((Map) MerchandiseSaleSelectListActivity.selectedItems.get(i)).get("SaleCount").toString() : unitCount);
					double curUnitPriceDouble = StringUtils.toDouble(unitPrice);	
					double totalAmt = curSaleCount * curUnitPriceDouble;			
					lastSaleAmount = StringUtils.formatDecimal(totalAmt + "");
					
					if(PurchasedReturnAddActivity.class.getName().equals(callerClassName)){
						((Map) MerchandiseSaleSelectListActivity.selectedItems.get(i)).put("ReturnAmt", lastSaleAmount);
					}else{
						((Map) MerchandiseSaleSelectListActivity.selectedItems.get(i)).put("SaleAmt", lastSaleAmount);
					}
					
					String TaxRate = "";
					String TaxAmt = "";
					// Unlike addSelectedItem, TaxRate and TaxAmt stay empty here when the tax flag
					// is off, and AfterTaxAmt falls back to the untaxed amount.
					String AfterTaxAmt = lastSaleAmount;
					if(PurchasedReturnAddActivity.class.getName().equals(callerClassName)){
						if(isOpenPurchaseTaxRate == 1){
							TaxRate = defaultPurchaseTaxRate;
							TaxAmt = StringUtils.formatDecimal((StringUtils.toDouble(lastSaleAmount) * StringUtils.toDouble(TaxRate))/100 + "");
							AfterTaxAmt = StringUtils.formatDecimal(totalAmt + StringUtils.toDouble(TaxRate)*totalAmt/100 + "");
						}
					}else{
						if(isOpenSaleTaxRate == 1){
							TaxRate = defaultSaleTaxRate;
							TaxAmt = StringUtils.formatDecimal((StringUtils.toDouble(lastSaleAmount) * StringUtils.toDouble(TaxRate))/100 + "");
							AfterTaxAmt = StringUtils.formatDecimal(totalAmt + StringUtils.toDouble(TaxRate)*totalAmt/100 + "");
						}
					}
					
					((Map) MerchandiseSaleSelectListActivity.selectedItems.get(i)).put("TaxRate", TaxRate);
					((Map) MerchandiseSaleSelectListActivity.selectedItems.get(i)).put("TaxAmt", TaxAmt);
					
					if(StringUtils.isNotEmpty(refPrice)){
						mapValue.put("UnitRatio", refPrice);
					}
					
					((Map) MerchandiseSaleSelectListActivity.selectedItems.get(i)).put("AfterTaxAmt", AfterTaxAmt);
					
					if(isNearPrice){
						mapValue.put("PriceType", MerchandiseSaleSelectListActivity.priceType);
						mapValue.put("RefPrice", title);
					}
					
					// Only the first matching item is changed.
					break;
				}
			}	
		}
	}
	
	/**
	 * Merges the serial objects into SaleAddActivity.allSnMap under the product id. An existing
	 * list is appended to, so serials from an earlier selection stay. An empty array changes
	 * nothing, and entries that fail to read as JSON objects are skipped.
	 */
	private void saveSnList(String ProductId,JSONArray array){
		if(SaleAddActivity.allSnMap == null){
			 SaleAddActivity.allSnMap = new HashMap();
		 }
		
		if(array.length() != 0){
			if(SaleAddActivity.allSnMap.containsKey(ProductId)){
				List array2 = (List) SaleAddActivity.allSnMap.get(ProductId);
				for (int j = 0; j < array.length(); j++) {
					try {
						array2.add(array.getJSONObject(j));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				SaleAddActivity.allSnMap.put(ProductId, array2);
			}else{
				List l = new ArrayList();
				for (int j = 0; j < array.length(); j++) {
					try {
						l.add(array.getJSONObject(j));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				SaleAddActivity.allSnMap.put(ProductId, l);
			}
		}
	}
	
	/**
	 * Stores the array as SNList on each item whose PRODUCT_ID equals currentSnProductId,
	 * replacing any earlier list.
	 */
	private void applySnList(JSONArray array){
		if(selectedItems != null){
			for (int i = 0; i < selectedItems.size(); i++) {
				Map mapValue = (Map) selectedItems.get(i);
				String ProductId = mapValue.get(CommonFieldKeys.PRODUCT_ID).toString();//商品主键
				if(currentSnProductId.equals(ProductId)){
					((Map)selectedItems.get(i)).put("SNList", array);
				}
			}
		}
	}
	
	/**
	 * Removes the first match and stops, so the loop never continues over indices shifted by the
	 * removal.
	 */
	public static void removeSelectedItem(String currentProductId1){
		if(MerchandiseSaleSelectListActivity.selectedItems != null){
			for (int i = 0; i < MerchandiseSaleSelectListActivity.selectedItems.size(); i++) {
	            Map mapValue = (Map) MerchandiseSaleSelectListActivity.selectedItems.get(i);
	            String currentProductId = mapValue.get("ProductId").toString();//商品主键
				if(currentProductId.equals(currentProductId1)){
					MerchandiseSaleSelectListActivity.selectedItems.remove(mapValue);
					break;
				}
			}	
		}
	}

	
	 /**
	  * Returns true when the product is not chosen or has no SNList, and false only when it has
	  * one; onActivityResult uses true to undo a selection the serial picker left empty.
	  */
	 public static boolean isSnPending(String currentProductId1){
			boolean flag = true;
			
			if(MerchandiseSaleSelectListActivity.selectedItems != null){
				for (int i = 0; i < MerchandiseSaleSelectListActivity.selectedItems.size(); i++) {
		            Map mapValue = (Map) MerchandiseSaleSelectListActivity.selectedItems.get(i);
		            String currentProductId = mapValue.get("ProductId").toString();//商品主键
					if(currentProductId.equals(currentProductId1)){
						if(mapValue.containsKey("SNList")){
							flag = false;						
						}
						break;
					}
				}	
			}
			
			return flag;
		}
	
	 /**
	  * Returns the first item whose ProductId equals the argument, or null when there is none or
	  * the list is null; each item must hold ProductId, because equals is called on it.
	  */
	 public static Map findSelectedItem(String currentProductId1) {
			
			if(MerchandiseSaleSelectListActivity.selectedItems != null){
				for (int i = 0; i < MerchandiseSaleSelectListActivity.selectedItems.size(); i++) {
					if(((Map) MerchandiseSaleSelectListActivity.selectedItems.get(i)).get("ProductId").equals(currentProductId1)){
						return (Map) MerchandiseSaleSelectListActivity.selectedItems.get(i);
					}
				}
			}
			return null;
	}
	 
	 /**
	  * The loop does not stop at a match, so the last matching item with an SNList wins; the
	  * result is null when there is none.
	  */
	 public static  JSONArray  getCurrentSnList(){
		 JSONArray currentSnList = null;
		 
		 if(MerchandiseSaleSelectListActivity.selectedItems == null)
			 return currentSnList;
		 
		 for (int i = 0; i < MerchandiseSaleSelectListActivity.selectedItems.size(); i++) {
	            Map mapValue = (Map) MerchandiseSaleSelectListActivity.selectedItems.get(i);
	            String currentProductId = mapValue.get(CommonFieldKeys.PRODUCT_ID).toString();//商品主键

				if(currentSnProductId.equals(currentProductId)){
					if(mapValue.containsKey("SNList")){
						currentSnList = (JSONArray) mapValue.get("SNList");
					}
				}				
			}
		 
		return currentSnList;
	 }
	 
	 /**
	  * Shows the alert through the static BaseActivity.baseAct, not through this instance.
	  */
	 public static void showLowPriceAlert(){
		    LogUtil.debug("showAlert", "showAlert");
		    BaseActivity.baseAct.alert("当前商品单价低于最低销售价");
	 }
	 
		/**
		 * Reads the extras, creates the three services, then builds the title bar, menu, search
		 * box and buttons. loadShowZeroSetting comes last because it edits menuTitles and
		 * titleBar, which must already exist.
		 */
		private void initView(){
			pageSize = AppConstants.PAGE_SIZE;
			isSaleType = getIntent().getBooleanExtra("IsSaleType", true);
			
			productListPresenter = new BorrowInService(this);//设置为当前MerchandiseSaleSelectListActivity为监听者
			commonBusiness = new ActionConstants(this);
			stockService = new AppRecommendService(this);
			
			oweState = this.getIntent().getIntExtra("OweState", 0);
			checkSalePrice = this.getIntent().getIntExtra("IsCheckSalePrice", 0);
			
			titleBar = (TitleBarView) findViewById(R.id.titleBar);
			titleBar.setTitle("选择商品");
	
			// The caller must supply "class": equals is called on this value just below.
			callerClassName = this.getIntent().getStringExtra("class");
			String productStateTemp = this.getIntent().getStringExtra("product_state");
			productState = productStateTemp==null?"":productStateTemp;
			
			// 添加新增商品按钮
			if(!callerClassName.equals(PurchasedReturnAddActivity.class.getName())){//采购退货不能新增商品
				// The add button needs PermissionUtil's add right for permissionCode.
				if(PermissionUtil.hasPermission(permissionCode, PermissionUtil.OPERATE_ADD)){
					titleBar.setRightFirstButton(R.drawable.title_add_btn,new AddProductClickListener(this),"新增商品");
				}
				
				if(isSaleType){
					titleBar.setTitle("选择商品(零售)");
					this.priceType = "1";
				}else{
					titleBar.setTitle("选择商品(批发)");
					this.priceType = "2";
				}
				
			}else{
				// Purchase returns keep the plain title and use priceType "3".
				priceType = "3";
			}
			
			// The package entry exists only for non-return callers outside account mode 2. When it
			// is present, the stock filter title sits at index 2 instead of 1.
			if(!callerClassName.equals(PurchasedReturnAddActivity.class.getName()) && 2 != PermissionUtil.getAccountMode()){
				menuActions.add(new PackageClickListener(this));
				menuTitles.add("商品套餐");
			}
			
			menuActions.add(new ClassSearchClickListener(this));
			menuTitles.add("按分类筛选");
			
			menuActions.add(new ZeroStockFilterClickListener(this));
			menuTitles.add("过滤无库存商品");
			// Set here, then set again in loadShowZeroSetting after the stock filter title is
			// replaced.
			titleBar.setRightThirdMenu(R.drawable.title_more_btn, menuActions, menuTitles, "更多");
			
			titleBar.backLayout.setOnClickListener(new BackClickListener(this));
			
	        // 设置搜索框
			searchEdit = (EditText) findViewById(R.id.search_key);
	        if(2 == PermissionUtil.getAccountMode()){
	        	searchEdit.setHint("商品名称、编号、条形码、规格、备注");
	        }
			
	       // A "barCode" extra fills the search box and searchKey, so the first query already
	       // filters by it.
	       String barCode = this.getIntent().getStringExtra("barCode");
	       if(StringUtils.isNotEmpty(barCode)){
	    	   searchEdit.setText(barCode);
	    	   searchKey = barCode;
	       }
	       
	        searchEdit.addTextChangedListener(new SearchTextWatcher(this));
	        searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
	        
			saveButton = (Button) findViewById(R.id.btnSave);
			saveButton.setVisibility(View.VISIBLE);
			saveButton.setOnClickListener(new SubmitClickListener(this));
			
			// 搜索取消按钮
			findViewById(R.id.btn_clear_search).setOnClickListener(new ClearClickListener(this));
			
			findViewById(R.id.btn_bar).setOnClickListener(new ScanClickListener(this));
			
			loadShowZeroSetting();
		}
		
		
		private SharedPreferences prefInfo;
		SharedPreferences.Editor preData;
		
		/**
		 * Example: a stored "0" (the default) gives showZeroStock "1" and the title "过滤无库存商品"; any
		 * other stored value gives "0" and "已过滤无库存商品". The old title is removed at index 2 or 1
		 * and the new one appended, so it stays last and in line with its action.
		 */
		private void loadShowZeroSetting(){
			prefInfo = getSharedPreferences(AppConstants.PREFS_NAME, 
					0);
			preData = prefInfo.edit();
			// The key is suffix plus the class simple name plus "ShowZero";
			// ZeroStockFilterClickListener must build the same key.
			showZeroStock = prefInfo.getString(suffix+MerchandiseSaleSelectListActivity.class.getSimpleName()+ "ShowZero", "0");
			if("0".equals(showZeroStock)){
				showZeroStock = "1";
				if(!callerClassName.equals(PurchasedReturnAddActivity.class.getName()) && 2 != PermissionUtil.getAccountMode()){
					menuTitles.remove(2);
					menuTitles.add("过滤无库存商品");
				}else{
					menuTitles.remove(1);
					menuTitles.add("过滤无库存商品");
				}
			}else{
				showZeroStock = "0";
				
				if(!callerClassName.equals(PurchasedReturnAddActivity.class.getName()) && 2 != PermissionUtil.getAccountMode()){
					menuTitles.remove(2);
					menuTitles.add("已过滤无库存商品");
				}else{
					menuTitles.remove(1);
					menuTitles.add("已过滤无库存商品");
				}
			}
			titleBar.setRightThirdMenu(R.drawable.title_more_btn, menuActions, menuTitles, "更多");
		}
		 
		 //进入条码扫描
		 final void openBarCodeScan(){
    			Intent intent = new Intent();
    	        intent.setAction(IntentActions.BAR_CODE_SCAN);
    	        MerchandiseSaleSelectListActivity.this.startActivity(intent);
		 }
			
			//确认选择
			final void submitSelection(){
				// With nothing chosen, a toast is shown and the screen stays open.
				if(MerchandiseSaleSelectListActivity.selectedItems == null || MerchandiseSaleSelectListActivity.selectedItems.size() <= 0){
					ToastUtil.show(this, "请选择商品", Toast.LENGTH_LONG);			
					return;
				}
				
				//验证单价和数量是否正确
				String result = this.validateSelectedItems();
				if(result.equals("true")){//直接关闭我
					// For a sale, each item's serial numbers go into SaleAddActivity.allSnMap
					// before the item is handed to addProductMap; a return hands each item to
					// PurchasedReturnAddActivity.addProduct. Any other caller gets nothing, but
					// the selection is still cleared below.
					if(SaleAddActivity.class.getName().equals(callerClassName)){
						if(SaleAddActivity.productList == null){
			            	SaleAddActivity.productList = new ArrayList();
			            }
						
						for (int i = 0; i < MerchandiseSaleSelectListActivity.selectedItems.size(); i++) {
				            Map mapValue = (Map) MerchandiseSaleSelectListActivity.selectedItems.get(i);

				            if(mapValue.containsKey("SNList")){
								saveSnList(mapValue.get("ProductId").toString(), (JSONArray) mapValue.get("SNList"));
							}
				            
				            SaleAddActivity.addProductMap(mapValue);						
						}	
					}else if(PurchasedReturnAddActivity.class.getName().equals(callerClassName)){
						if(PurchasedReturnAddActivity.productList == null){
							PurchasedReturnAddActivity.productList = new ArrayList();
			            }
						for (int i = 0; i < MerchandiseSaleSelectListActivity.selectedItems.size(); i++) {
				            Map mapValue = (Map) MerchandiseSaleSelectListActivity.selectedItems.get(i);
				            PurchasedReturnAddActivity.addProduct(mapValue);
						}	
					}
			
					// The selection is cleared before finishing, and result code 1 tells the
					// caller that items were added.
					MerchandiseSaleSelectListActivity.selectedItems = null;
					
					setResult(1);
					finish();
					
				}else{
					// The first failing message is shown and the selection is kept, so it can be
					// corrected.
					this.alert(result);
				}
			}
	        
			/**
			 * Reads Data.BillNo into billNo; a missing key throws JSONException, which handle
			 * catches.
			 */
			public void handleBillNo(ServerResponse serverResponse)  throws JSONException{
		    	JSONObject json = serverResponse.getData();
		    	JSONObject dataJSON = json.getJSONObject("Data");

		    	billNo = dataJSON.getString("BillNo");
		    }
	        
	        @Override
	        public void showEmptyState(boolean isDataListEmpty) {
	        	// Shows the list or the empty view. The large-data tip is hidden as soon as any
	        	// list result arrives.
	        	if (isDataListEmpty) {
	    			pullDownView.setVisibility(View.GONE);// 如果没有数据要显示
	    			noDataView.setVisibility(View.VISIBLE);

	    		} else {
	    			pullDownView.setVisibility(View.VISIBLE);// 如果有数据要显示
	    			noDataView.setVisibility(View.GONE);
	    		}
	        	
	        	if(findViewById(R.id.large_tip) != null)
	        		findViewById(R.id.large_tip).setVisibility(View.GONE);
	        }
	        
	        /**
	         * Stores the server's STATE integer in the inherited state field.
	         */
	        public void handleState(ServerResponse serverResponse)  throws JSONException{
		        JSONObject json = serverResponse.getData();
		      
		        state = json.getInt(ServerResponse.STATE);
			}
	       
	        @Override
	        public int getLayoutId() {
	            return R.layout.merchandise_list;
	        }

			@Override
			public void requestData() {
				// The query uses the trimmed searchKey, the class filter, productState, the
				// session's contact and SOB, the current page, warehouseId and showZeroStock. A
				// JSONException is only printed, and super.requestData still runs.
				try{
					String contactId = AppSession.getInstance().getContactId();
					String sobId = AppSession.getInstance().getSOBId();
					productListPresenter.queryProducts(searchKey.trim(), classId,productState,contactId,sobId, 
							pageNo, AppConstants.PAGE_SIZE, warehouseId,showZeroStock);
				}catch(JSONException e){
					e.printStackTrace();
				}
				super.requestData();
			}

			@Override
			public ArrayAdapter createAdapter() {
				// The adapter gets the "ContactName" extra together with dataList, isOpenSn and
				// warehouseId.
				String contactName = this.getIntent().getStringExtra("ContactName");
				return new CommonFieldKeys(this, dataList,isOpenSn,warehouseId,contactName);
			}

			@Override
			public void prepareViews() {
				 // The registered keys include those that validateSaleInput and addSelectedItem
				 // read from a row: STORE_COUNT, LOW_PRICE, IS_DECIMAL, SALE_PRICE, PF_PRICE and
				 // SN_MANAGE.
				 fieldNames.add(CommonFieldKeys.SHOP_TYPE);
				 fieldNames.add(CommonFieldKeys.SHOP_LEVEL);
				 fieldNames.add(CommonFieldKeys.THUMBNAIL);
				 fieldNames.add(CommonFieldKeys.PRODUCT_ID);//商品ID
				 fieldNames.add(CommonFieldKeys.PRODUCT_CODE);//商品编号
		         fieldNames.add(CommonFieldKeys.PRODUCT_NAME);//商品名称
		         fieldNames.add(CommonFieldKeys.UNIT_ID);//计量单位ID
		         fieldNames.add(CommonFieldKeys.UNIT_NAME);//计量单位名称
		         fieldNames.add(CommonFieldKeys.STORE_COUNT);//库存量
		         fieldNames.add(CommonFieldKeys.BUY_PRICE);
		         fieldNames.add(CommonFieldKeys.SALE_PRICE);//零售价
		         fieldNames.add(CommonFieldKeys.WARN_COUNT);
		         fieldNames.add(CommonFieldKeys.SN_MANAGE);
		         fieldNames.add(CommonFieldKeys.LAST_BUY_PRICE);
		         fieldNames.add(CommonFieldKeys.SPEC);
		         fieldNames.add(CommonFieldKeys.BAR_CODE);
		         fieldNames.add(CommonFieldKeys.PRODUCT_NO);
		         fieldNames.add(CommonFieldKeys.INQUIRY_PRICE);
		         fieldNames.add(CommonFieldKeys.REMARK);
		         fieldNames.add(CommonFieldKeys.IS_DECIMAL);
		         fieldNames.add(CommonFieldKeys.LOW_PRICE);//最低销售价
		         fieldNames.add(CommonFieldKeys.SERIAL_FLAG);
		         fieldNames.add(CommonFieldKeys.COST_METHOD);
		         fieldNames.add(CommonFieldKeys.SHELF_LIFE);
		         fieldNames.add(CommonFieldKeys.LAST_SALE_PRICE);
		         fieldNames.add(CommonFieldKeys.PF_PRICE);//参考批发价
		         fieldNames.add(CommonFieldKeys.CLASS_NAME);
		         fieldNames.add(CommonFieldKeys.STOCK_INFO);
			}
			
			//处理服务端返回结果
			@Override
			public void handle(Object caller, MessageType messageType) {
				// Only ServerResponse callers are handled. A reply whose IS_SUCCESS is false shows
				// its MESSAGE in a dialog, and a JSONException from any branch is printed and
				// dropped.
				try {
					if (caller instanceof ServerResponse) {
						ServerResponse serverResponse = (ServerResponse) caller;
						
						JSONObject json = serverResponse.getData();
						if(json.getBoolean(ServerResponse.IS_SUCCESS)){
			                if (BorrowInService.ACT_QUERY_MERCHANDISE.equals(serverResponse
								.getAction())) {
								// A product page is loaded, the searching flag is cleared, and
								// focus moves to the request_focus view.
								onDataLoaded(serverResponse, "");
								isSearching = false;
								MerchandiseSaleSelectListActivity.this.findViewById(R.id.request_focus).requestFocus();
							}else if (ActionConstants.ACT_BILL_NO
									.equals(serverResponse.getAction())) {
								handleBillNo(serverResponse);
							}else if ("ACT_RemoveMerchandise".equals(serverResponse.getAction())) {
								sendMessageToActivity(json.getString(ServerResponse.MESSAGE), 
										MessageType.SHOW_DIALOG);
								reload();
							}else if(ActionConstants.ACT_UPDATE_STATE.equals(serverResponse.getAction())) {
								sendMessageToActivity(json.getString(ServerResponse.MESSAGE), 
										MessageType.SHOW_DIALOG);
								// After a successful state update, the state is set to 1 both here
								// and in the session.
								state = 1;
								AppSession.getInstance().setState(state);
							}else if(BorrowInService.ACT_GET_STATE.equals(serverResponse.getAction())) {
								handleState(serverResponse);
							}else if("ACT_Bill_QueryProductCount".equals(serverResponse.getAction())){
								// Above LARGE_DATA_COUNT, the tip is shown, the search box takes
								// focus, and LargeTipTask hides the tip and reloads after 600 ms;
								// otherwise the list reloads at once. Either way, the first page
								// loads only after this count reply.
								if(json.getInt("Data") > AppConstants.LARGE_DATA_COUNT){
									this.findViewById(R.id.large_tip).setVisibility(View.VISIBLE);
									searchEdit.requestFocus();
									
									largeTipTimer = new Timer();
									largeTipTimer.schedule(new LargeTipTask(MerchandiseSaleSelectListActivity.this), 600);  
								}else{
									reload();
								}
							}else if("ACT_queryProductNearPriceAndUnitByClient".equals(serverResponse.getAction())){
								JSONObject dataJson = json.getJSONObject("Data");
								// Position is the row in dataList. listIndex is the last chosen
								// item, so only the most recently added entry receives unit data,
								// and only if its ProductId matches; selectedItems must be
								// non-empty here.
								int position = dataJson.getInt("Position");
								String productId = dataJson.getString("ProductId");
								View view = adapter.getView(position, null, null);	
								String unit = "";
								String nearPrice = "";
								JSONArray unitArray = dataJson.getJSONArray("UnitList");
								int listIndex = MerchandiseSaleSelectListActivity.selectedItems.size() - 1;
								// With a Unit and a Price, the near price is written into the
								// row's price box and into the item with isNearPrice true, and
								// RefPrice becomes SalePrice or PFPrice. Without a Price, the
								// item's price becomes SalePrice for retail or PFPrice for
								// wholesale, with isNearPrice false.
								if(dataJson.has("Unit")){
									unit = dataJson.getString("Unit");
									
									if(dataJson.has("Price")){
										nearPrice = dataJson.getString("Price");
										priceType = "3";
									}
								
									if(view != null){
										if(StringUtils.isNotEmpty(nearPrice)){
											 ((EditText)view.findViewById(R.id.price)).setText(StringUtils.formatDecimal(nearPrice));
											 MerchandiseSaleSelectListActivity.updateSelectedItem(productId,StringUtils.formatDecimal(nearPrice),null,"",0,true,isSaleType ? dataJson.getString("SalePrice") : dataJson.getString("PFPrice"));
										}else{
											if(isSaleType){
												MerchandiseSaleSelectListActivity.updateSelectedItem(productId, StringUtils.formatDecimal(dataJson.getString("SalePrice")),null,"",0,false,isSaleType ? dataJson.getString("SalePrice") : dataJson.getString("PFPrice"));
											}else{
												MerchandiseSaleSelectListActivity.updateSelectedItem(productId, StringUtils.formatDecimal(dataJson.getString("PFPrice")),null,"",0,false,isSaleType ? dataJson.getString("SalePrice") : dataJson.getString("PFPrice"));
										    }
										}
									}
								
								}else{
									// Without a Unit, only the unit list string is stored on the
									// last item, if that item matches the product.
									if(((Map) MerchandiseSaleSelectListActivity.selectedItems.get(listIndex)).get("ProductId").toString().equals(productId)){
										((Map) MerchandiseSaleSelectListActivity.selectedItems.get(listIndex)).put("UnitList", unitArray.toString());
									}
								}
								
								//多个单位
								if(unitArray.length() > 1 ){
									//取出对应的单位信息
									if(StringUtils.isNotEmpty(unit)){										
										int length = unitArray.length();
										for(int i = 0; i < length; i++){
											JSONObject curUnit = unitArray.getJSONObject(i);
											if(unit.equals(curUnit.getString("UnitId"))){//找到对应的单位信息											
												dataList.get(position).put(CommonFieldKeys.UNIT_ID, unit);
												dataList.get(position).put(CommonFieldKeys.SELECTED_UNIT_NAME, curUnit.getString("UnitName"));
												dataList.get(position).put(CommonFieldKeys.LOW_PRICE, unitArray.getJSONObject(i).getString("LowerPrice"));
												dataList.get(position).put(CommonFieldKeys.UNIT_RATIO, unitArray.getJSONObject(i).getString("UnitRatio"));
												
												if(((Map) MerchandiseSaleSelectListActivity.selectedItems.get(listIndex)).get("ProductId").toString().equals(productId)){
													 ((Map) MerchandiseSaleSelectListActivity.selectedItems.get(listIndex)).put("UnitList", unitArray.toString());
													 ((Map) MerchandiseSaleSelectListActivity.selectedItems.get(listIndex)).put("ProductUnit", unit);
													 ((Map) MerchandiseSaleSelectListActivity.selectedItems.get(listIndex)).put("ProductUnitName", unitArray.getJSONObject(i).getString("UnitName"));
													 ((Map) MerchandiseSaleSelectListActivity.selectedItems.get(listIndex)).put("UnitRatio", unitArray.getJSONObject(i).getString("UnitRatio"));//换算比例
													 ((Map) MerchandiseSaleSelectListActivity.selectedItems.get(listIndex)).put("RefPrice", isSaleType ? unitArray.getJSONObject(i).getString("SalePrice") : unitArray.getJSONObject(i).getString("PFPrice"));
												}
												break;
											}
										}
									}

									MerchandiseSaleSelectListActivity.unitListLoaded.put(productId, true);
								}
								
								// Redraws the rows so the new unit and price appear.
								adapter.notifyDataSetChanged();								
					    	}
						
						}else{
							sendMessageToActivity(json.getString(ServerResponse.MESSAGE), 
								MessageType.SHOW_DIALOG);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			//校验已选商品的数量、库存和序列号
			public  String validateSelectedItems(){
				// Checks the items in order and returns the first failure, prefixed by the product
				// name. Example: an item named "Pen" with count "0" returns "Pen商品数量必须大于0".
				String result = "true";
				if (MerchandiseSaleSelectListActivity.selectedItems == null || MerchandiseSaleSelectListActivity.selectedItems.size() == 0)
					return result;
				
				String countStr = "";//商品数量
				for (int i = 0; i < MerchandiseSaleSelectListActivity.selectedItems.size(); i++) {
		            Map mapValue = (Map) MerchandiseSaleSelectListActivity.selectedItems.get(i);
		            String productName = mapValue.get("ProductName").toString();
		            
		            String snManage = mapValue.get("SNManage").toString();
		            if(PurchasedReturnAddActivity.class.getName().equals(callerClassName)){
						countStr = mapValue.get("ReturnCount").toString();
					}else{
						countStr = mapValue.get("SaleCount").toString();
					}
		            
		            if(StringUtils.toDouble(countStr) <= 0){							
						return productName + "商品数量必须大于0";					
					}
		           
		            // Items carrying PTId come from the package picker (see onActivityResult) and
		            // skip the stock check.
		            String isProductStore = PermissionUtil.getMapValue(mapValue, "PTId");
					if(StringUtils.isEmpty(isProductStore)){
						// Unlike validateSaleInput, the count is compared with STORE_COUNT without
						// any unit multiplier.
						String CurStoreCount = StringUtils.toStr(mapValue.get(CommonFieldKeys.STORE_COUNT));
						Double unitCountMainUnit = StringUtils.toDouble(countStr);
						if(CurStoreCount != null && unitCountMainUnit > StringUtils.toDouble(CurStoreCount)){
							if(!PurchasedReturnAddActivity.class.getName().equals(callerClassName)){//采购单允许负库存
								if(1 != oweState){//不允许负库存销售
									return productName + "库存不足，无法继续销售";
								}
							}
							return "true";
						}
					}
					
					// The serial check runs only with isOpenSn, an SNManage other than "0",
					// IsOpenIO at 0 and an SNList present. A null list counts as 0 serials, and a
					// message containing ":" is cut to the text before the first colon.
					if(isOpenSn && !snManage.equals("0")){
						if(IsOpenIO == 0 && mapValue.containsKey("SNList")){
							JSONArray array = (JSONArray) mapValue.get("SNList");							
							result = MerchandiseSaleSelectListActivity.validateSerialCount(countStr,array == null?0:array.length());
							if(!result.equals("true")){
								if(result.contains(":")){
									return productName + result.split(":")[0];
								}else{
									return productName + result;
								}
							}
						}						
					}
				}
				
				return result;
			} 
			
			@Override
			public void onDestroy() {	
				
				// The static selections and searchKey are cleared so the next opening starts
				// empty; the timer is cancelled so LargeTipTask cannot reload a destroyed screen.
				MerchandiseSaleSelectListActivity.selectedItems = null;
				MerchandiseSaleSelectListActivity.searchKey = "";
				MerchandisePackageSelectListActivity.selectedItems = null;
				if(largeTipTimer != null)
					largeTipTimer.cancel();
				super.onDestroy();
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				// Request 1000 with result 1 is the package picker. Other requests are handled
				// only when data came back; a request 1 without data means the serial picker was
				// left with nothing chosen.
				if(requestCode == 1000 && resultCode == 1){
					//用套餐选择结果替换已选的套餐商品
					if(MerchandisePackageSelectListActivity.selectedItems != null){
						if(selectedItems == null){
							selectedItems = new ArrayList();
						}else{
							for (int i = 0; i < selectedItems.size(); i++) {
					            Map mapValue = (Map) selectedItems.get(i);
					            if(mapValue.containsKey("PTId")){
					            	// Package items are removed and i is moved back so the next
					            	// item is not skipped. Example: for [A, P1, P2], P1 at index 1
					            	// is removed, i returns to 0, and the next pass checks P2, now
					            	// at index 1.
					            	selectedItems.remove(i);
					            	i--;
					            }
							}	
						}
						
						for (int i = 0; i < MerchandisePackageSelectListActivity.selectedItems.size(); i++) {
							
							// The new package selection is appended after the items that are not
							// packages, and the button count is refreshed.
							selectedItems.add(MerchandisePackageSelectListActivity.selectedItems.get(i));
				        }
						
						LogUtil.debug("selectedDataList", "selectedDataList==" + selectedItems);
						int selectedCount = selectedItems == null ? 0 : selectedItems.size();
						saveButton.setText("确认选择("+selectedCount+"种)");
					}
				}else if(data != null){
					// Request 0 is the barcode scan. The scanned text
					// becomes the search key and the list reloads.
					if(requestCode == 0){
				        if (resultCode == RESULT_OK) {
				            String contents = data.getStringExtra("SCAN_RESULT");
				            searchEdit.setText(contents);
				            searchKey = searchEdit.getText().toString();
				            
				            reload();
				        } 
					}else if(requestCode == 1){
						LogUtil.debug("intent", data + "intent");
						if(data != null && data.hasExtra("SNList")){
							String strSnList = data.getStringExtra("SNList");
							
							JSONArray data2 = null;
							try {
								data2 = new JSONArray(strSnList);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							// Nothing is applied when the JSON fails to parse, the list is empty
							// or no serial row is pending.
							if(data2 != null && this.dataList.size() != 0 && snItemView != null){
								EditText amount = (EditText)snItemView.findViewById(R.id.amount);
								EditText price = (EditText)snItemView.findViewById(R.id.price);
								amount.setText((data2.length())+"");
								applySnList(data2);
								MerchandiseSaleSelectListActivity.updateSelectedItem(dataList.get(selectedPosition).get("ProductId").toString(), price.getText().toString(), amount.getText().toString(),"",1,false,"");
								snItemView = null;
							}
						}
					}else if(requestCode == 2){
						classId = data.getStringExtra("ClassId");
						reload();
					}else if(requestCode == 101 && resultCode == 3 && priceItemView != null){//选择价格
						MerchandiseSaleSelectListActivity.priceType = data.getStringExtra("SeletcedId");
						String price = data.getStringExtra("Price");
						String refPrice = data.getStringExtra("RefPrice");

						EditText amount = (EditText)priceItemView.findViewById(R.id.amount);
						EditText priceText = (EditText)priceItemView.findViewById(R.id.price);
						priceText.setText(price);
						
						MerchandiseSaleSelectListActivity.updateSelectedItem(dataList.get(selectedPosition).get("ProductId").toString(), priceText.getText().toString(), amount.getText().toString(),"",0,true,refPrice);
						priceItemView = null;
					}else if(111 == requestCode){//选择单位
						String UnitId = data.getStringExtra("UnitId");
						String UnitName = data.getStringExtra("UnitName");
						String IsDecimal = data.getStringExtra("IsDecimal");
						String LowerPrice = data.getStringExtra("LowerPrice");
						
						String IsMainUnit = data.getStringExtra("IsMainUnit");
						String UnitRatio = "1";
						// The main unit always has ratio "1"; any other unit takes the "UnitRatio"
						// extra.
						if(!"1".equals(IsMainUnit)){
							UnitRatio = data.getStringExtra("UnitRatio");
						}		
						
						// The row map is updated so the adapter shows the chosen unit, its decimal
						// rule and its lowest price.
						dataList.get(selectedPosition).put(CommonFieldKeys.SELECTED_UNIT_NAME, UnitName);
						dataList.get(selectedPosition).put(CommonFieldKeys.UNIT_ID, UnitId);
						dataList.get(selectedPosition).put(CommonFieldKeys.IS_DECIMAL, IsDecimal);
						dataList.get(selectedPosition).put(CommonFieldKeys.LOW_PRICE, LowerPrice);
						dataList.get(selectedPosition).put(CommonFieldKeys.UNIT_RATIO, UnitRatio);
						
						String currentUnitPrice = "";	
						String priceType = "1";
						// A "NearPrice" extra wins and uses priceType "3". Otherwise retail uses
						// SalePrice, and wholesale uses PFPrice with "2", each only if the user
						// may view that field; without the permission the price is empty and
						// priceType stays "1".
						if(data.hasExtra("NearPrice")){
							currentUnitPrice = data.getStringExtra("NearPrice");	
							priceType = "3";
						}else if(isSaleType){
							if(PermissionUtil.canViewField(PermissionUtil.SALE_PRICE_FIELD)){
								currentUnitPrice = data.getStringExtra("SalePrice");
							}								
						}else{
							if(PermissionUtil.canViewField(PermissionUtil.PF_PRICE_FIELD)){
								currentUnitPrice = data.getStringExtra("PFPrice");
								priceType = "2";
							}								
						}
						
						// The reference price is taken whether or not the user may view the price.
						String refPrice = "";
						if(isSaleType){
							refPrice = data.getStringExtra("SalePrice");
						}else{
							refPrice = data.getStringExtra("PFPrice");
						}
						
						MerchandiseSaleSelectListActivity.priceType = priceType;
						// The matching item gets the new unit, unit name and RefPrice, and the
						// amount box is focused and refilled with its SaleCount. This reads
						// priceItemView, so the row that opened the unit picker must have set it.
						int size = MerchandiseSaleSelectListActivity.selectedItems.size();
						for(int i = 0; i < size; i++){
							Map mapValue = (Map) MerchandiseSaleSelectListActivity.selectedItems.get(i);
							if(mapValue.get("ProductId").toString().equals(dataList.get(selectedPosition).get(CommonFieldKeys.PRODUCT_ID).toString())){
								((Map) MerchandiseSaleSelectListActivity.selectedItems.get(i)).put("ProductUnit", UnitId);
								((Map) MerchandiseSaleSelectListActivity.selectedItems.get(i)).put("ProductUnitName", UnitName);
								((Map) MerchandiseSaleSelectListActivity.selectedItems.get(i)).put("RefPrice", refPrice);

								EditText amount = (EditText)priceItemView.findViewById(R.id.amount);
								String SaleCount = mapValue.get("SaleCount").toString();
								amount.requestFocus();
								amount.setText(SaleCount);
							    break;
							}
						}
						
						EditText price = (EditText)priceItemView.findViewById(R.id.price);
						price.setText(StringUtils.formatDecimal(currentUnitPrice));
						
						// UnitRatio is passed as the refPrice argument, so updateSelectedItem
						// stores it under UnitRatio; isNearPrice true also stores priceType and
						// RefPrice.
						MerchandiseSaleSelectListActivity.updateSelectedItem(dataList.get(selectedPosition).get(CommonFieldKeys.PRODUCT_ID).toString(), StringUtils.formatDecimal(currentUnitPrice),null,UnitRatio,0,true,refPrice);
						
						adapter.notifyDataSetChanged();
					}
				}else{
					//从序列号页面返回且未选择序列号时，取消该商品的勾选
					if(requestCode == 1 && this.dataList.size() != 0  && StringUtils.isNotEmpty(currentSnProductId)){
						// Only a product still lacking an SNList is undone: its check icon is
						// reset, its details are hidden, and it is removed from selectedItems.
						if(isSnPending(currentSnProductId)){
							ImageView checkIcon = (ImageView)snItemView.findViewById(R.id.check_icon);
							LinearLayout moreInfo = (LinearLayout)snItemView.findViewById(R.id.more_info);
							moreInfo.setVisibility(View.GONE);
							checkIcon.setImageResource(R.drawable.class_uncheck);
							MerchandiseSaleSelectListActivity.removeSelectedItem(currentSnProductId);
							
							int selectedCount = MerchandiseSaleSelectListActivity.selectedItems == null ? 0 : MerchandiseSaleSelectListActivity.selectedItems.size();
							saveButton.setText("确认选择("+selectedCount+"种)");
							currentSnProductId = "";//用完之后马上要置空
						}
					}
				}
					
			}
			
			
			
			@Override
			public void onCreate(Bundle savedInstanceState) {
				// WarehouseId and BranchId are read first; createAdapter and queryProductCount
				// both use warehouseId.
				warehouseId = this.getIntent().getStringExtra("WarehouseId");
				if(this.getIntent().hasExtra("BranchId")){
					branchId = getIntent().getStringExtra("BranchId");
				}
				super.onCreate(savedInstanceState);
				// initView must run before the two queries because it creates
				// productListPresenter; the count reply then triggers the first list load in
				// handle.
				MerchandiseSaleSelectListActivity.searchKey = "";
				initView();

				try {
					productListPresenter.queryState();
					productListPresenter.queryProductCount(warehouseId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				needReload = false;
			}
			
			@Override   
		    public boolean onKeyDown(int keyCode, KeyEvent event) {   // 捕获返回键
		        // The back key clears perSelectedSerialIds; the selection itself is cleared in
		        // onDestroy.
		        if(keyCode == KeyEvent.KEYCODE_BACK){
		        	perSelectedSerialIds = null;
		        }
				return super.onKeyDown(keyCode, event);
		    }
		   
			@Override
			public void onRestart() {
				super.onRestart();
			}

	/** "新增商品": opens a new product. */
	static class AddProductClickListener implements View.OnClickListener {
		private final MerchandiseSaleSelectListActivity activity;

		AddProductClickListener(MerchandiseSaleSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.startActivity(new Intent(IntentActions.MERCHANDISE_DETAIL));
		}
	}

	/** "商品套餐": picks product packages (request 1000), starting from the packages already chosen. */
	static class PackageClickListener implements View.OnClickListener {
		private final MerchandiseSaleSelectListActivity activity;

		PackageClickListener(MerchandiseSaleSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent("com.obbedor.wise.seller.action.MerchandisePackageSelectListActivity");
			intent.putExtra("WarehouseId", activity.warehouseId);
			// The package picker gets the same stock rule and the retail ("1") or wholesale ("2")
			// type, so its prices match this screen.
			intent.putExtra("OweState", activity.getIntent().getIntExtra("OweState", 0));
			intent.putExtra("Type", activity.isSaleType ? "1" : "2");
			activity.startActivityForResult(intent, 1000);
		}
	}

	/** "按分类筛选": picks a product class (request 2) to list. */
	static class ClassSearchClickListener implements View.OnClickListener {
		private final MerchandiseSaleSelectListActivity activity;

		ClassSearchClickListener(MerchandiseSaleSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.CLASS_SELECT);
			intent.putExtra("ClassId", activity.classId);
			activity.startActivityForResult(intent, 2);
		}
	}

	/** "过滤无库存商品": shows or hides products without stock (kept for the next time) and lists again. */
	static class ZeroStockFilterClickListener implements View.OnClickListener {
		private final MerchandiseSaleSelectListActivity activity;

		ZeroStockFilterClickListener(MerchandiseSaleSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Must match the key read in loadShowZeroSetting.
			String key = suffix + MerchandiseSaleSelectListActivity.class.getSimpleName() + "ShowZero";
			String stored = activity.prefInfo.getString(key, "0");
			// The stored value is flipped and committed before loadShowZeroSetting reads it back.
			// Example: a stored "0" becomes "1", so showZeroStock becomes "0" and the title
			// becomes "已过滤无库存商品".
			activity.preData.putString(key, "0".equals(stored) ? "1" : "0").commit();
			activity.loadShowZeroSetting();
			activity.reload();
		}
	}

	/** The back button: leaves without adding anything. */
	static class BackClickListener implements View.OnClickListener {
		private final MerchandiseSaleSelectListActivity activity;

		BackClickListener(MerchandiseSaleSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The static selection is dropped before leaving, so nothing chosen here reaches the
			// bill.
			selectedItems = null;
			activity.finish();
		}
	}

	/** An emptied search box lists every product again. */
	static class SearchTextWatcher implements android.text.TextWatcher {
		private final MerchandiseSaleSelectListActivity activity;

		SearchTextWatcher(MerchandiseSaleSelectListActivity activity) {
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
			// The list reloads only when the box becomes empty while a search was active, not on
			// every keystroke.
			if (s.length() == 0 && searchKey.length() > 0) {
				searchKey = "";
				activity.reload();
			}
		}
	}

	/** The keyboard's search key: lists the products matching the text. */
	static class SearchEditorActionListener implements android.widget.TextView.OnEditorActionListener {
		private final MerchandiseSaleSelectListActivity activity;

		SearchEditorActionListener(MerchandiseSaleSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
			// Returning true consumes the keyboard action.
			searchKey = activity.searchEdit.getText().toString();
			activity.reload();
			return true;
		}
	}

	/** "确认选择": hands the chosen products to the bill. */
	static class SubmitClickListener implements View.OnClickListener {
		private final MerchandiseSaleSelectListActivity activity;

		SubmitClickListener(MerchandiseSaleSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.submitSelection();
		}
	}

	/** The search box's clear button. */
	static class ClearClickListener implements View.OnClickListener {
		private final MerchandiseSaleSelectListActivity activity;

		ClearClickListener(MerchandiseSaleSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Emptying the box fires SearchTextWatcher, which reloads the list if a search was
			// active.
			activity.searchEdit.setText("");
		}
	}

	/** The bar code button: scans a product. */
	static class ScanClickListener implements View.OnClickListener {
		private final MerchandiseSaleSelectListActivity activity;

		ScanClickListener(MerchandiseSaleSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.openBarCodeScan();
		}
	}

	/** After the "many products" tip: hides it and lists the products. */
	static class LargeTipTask extends java.util.TimerTask {
		private final MerchandiseSaleSelectListActivity activity;

		LargeTipTask(MerchandiseSaleSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Timer tasks run off the UI thread, so the view change and the reload are posted to
			// it.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Does nothing once the activity is finishing.
					if (activity.isFinishing())
						return;
					activity.findViewById(R.id.large_tip).setVisibility(View.GONE);
					activity.reload();
				}
			});
		}
	}
}
