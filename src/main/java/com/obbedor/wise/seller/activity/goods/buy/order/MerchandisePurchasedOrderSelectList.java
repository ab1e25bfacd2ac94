/*
 * Lets the user pick products from a paged, searchable list and hands the picks back to the
 * purchase-order or sale-return screen that opened it, which is named by the "class" extra kept in
 * callerClass. On create it asks the server for the state and the product count, and handle loads
 * the list only when that count is at most AppConstants.LARGE_DATA_COUNT; otherwise it briefly
 * shows a tip and waits for a search. Each pick is a map in the static selectedItems list, keyed
 * Buy* or Return* according to callerClass. Its amount is count times price, and its tax fields
 * come from the tax switches and rates. Row taps, typed counts and prices, the price chooser and
 * returned serial numbers all go through addSelectedItem, updateSelectedItem and
 * removeSelectedItem, and selectFinish checks every count before copying the picks into the
 * caller's static list. This state is static and outlives the activity, so onCreate resets
 * barCode, and selectFinish and onDestroy drop selectedItems.
 */
package com.obbedor.wise.seller.activity.goods.buy.order;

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
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.MerchandiseSelectAdapter;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedDetailActivity;
import com.obbedor.wise.seller.activity.goods.sale.MerchandisePackageSelectListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddActivity;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most picking state is static so that the nested row adapter and listeners, and the static pick
 * methods, can reach it without an activity reference.
 */
public class MerchandisePurchasedOrderSelectList extends BaseListActivity{


	private String logTag = "MerchandisePurchasedSelectListActivity";
	/**
	 * Created only when the product count is too large to show the tip; onDestroy cancels it so
	 * the hide task does not run after the screen is gone.
	 */
	private Timer hideTipTimer = null;
	/**
	 * Built in initIntentData, so it exists only after init(); requestData and the queries in
	 * onCreate depend on that order.
	 */
	BorrowInService purchaseService = null;
	private TitleBarView titleBar;
	/**
	 * Function code checked together with PermissionUtil.PERMISSION_ADD to decide whether the
	 * add-product button is shown.
	 */
	private String functionCode = "140101";
	public EditText searchEdit;
	/**
	 * Static so the row adapter can rewrite its caption with the current number of picks.
	 */
	public static Button saveButton = null;

	/**
	 * createReturnItem turns 0 into PriceType "1" and any other value into "2".
	 */
	public static int priceType = 0;
	/**
	 * Set from the price chooser's "SeletcedId" result and written as the pick's PriceType when
	 * updateSelectedItem is called with refresh_flag true.
	 */
	public static String selectedPriceId = "1";
	/**
	 * Row view waiting for the price chooser (request 101); it is cleared once the chosen price is
	 * written into it.
	 */
	public static View pendingPriceView = null;

	/**
	 * onRestart does its row refresh only while this is true, and always sets it back to false.
	 */
	public static boolean needRefresh = false;
	/**
	 * Null until the first pick and set back to null by selectFinish and onDestroy, so every
	 * reader checks for null first.
	 */
	public static List selectedItems = null;
	/**
	 * Product id to un-pick when the screen restarts in sale-return mode; it is reset to "" after
	 * use.
	 */
	public static String pendingRemoveId = "";

	/**
	 * Row view and dataList index of the last tapped row, read by onRestart and by the price
	 * result to find the fields to update.
	 */
	public static View currentItemView = null;
	public static int selectedPosition;

	/**
	 * Index of the pick added last; attachSnList stores the serial-number list on this pick.
	 */
	private static int lastIndex = 0;
	/**
	 * Count times price from the latest add or update, formatted in addSelectedItem but not in
	 * updateSelectedItem.
	 */
	public static String lastAmount;

	/**
	 * Fully qualified class name of the opener. It is compared with PurchasedOrderAdd,
	 * PurchasedDetailActivity and SaleReturnAddActivity to choose key sets and where picks go.
	 */
	public static String callerClass = "";
	ActionConstants commonBusiness = null;
	public String lastKeyword = "";
	/***商品状态***/
	public String productState = "";
	/***仓库Id***/
	public String warehouseId = "";
	/***仓库名称***/
	public String warehouseName = "";
	/***分仓名称***/
	public String branchName = "";
	/**
	 * Product class filter sent with every query; it is replaced by the class picker's result
	 * (request 1).
	 */
	String classId = "";
	/**
	 * Static search text, trimmed and sent as the query's first argument. onCreate clears it
	 * because a previous instance may have left a value.
	 */
	public static String barCode = "";

	@Override
	public int getLayoutId() {
		return R.layout.purchased_order_merchandise_select_list;
	}

	/**
	 * Asks for page pageNo of AppConstants.PAGE_SIZE products matching the search text, class,
	 * state and warehouse, then lets the base class continue. The reply arrives in handle as
	 * ACT_QUERY_MERCHANDISE.
	 */
	@Override
	public void requestData() {
    	try {
    		String current_user_id = AppSession.getInstance().getCurrentUserId();
			String current_user_name = AppSession.getInstance().getCurrentUserName();
    		purchaseService.queryMerchandise(barCode.trim(), classId, productState, current_user_id, current_user_name, pageNo, AppConstants.PAGE_SIZE, warehouseId);
		} catch (JSONException e) {
			// A JSON failure while building the request is only printed, and super.requestData
			// still runs.
			e.printStackTrace();
		}

		super.requestData();
	}

	/**
	 * Needs searchEdit from initViews, because a bar code passed in the intent is written into the
	 * search box.
	 */
	private void initIntentData(){
		purchaseService = new BorrowInService(this);
		commonBusiness = new ActionConstants(this);
		

		Intent intent = getIntent();

		callerClass = intent.getStringExtra("class");
		warehouseId = intent.getStringExtra("WarehouseId");
		warehouseName = intent.getStringExtra("WarehouseName");
		branchName = intent.getStringExtra("BranchName");

		// A missing product_state extra becomes "" so the query never gets null for it.
		productState = intent.getStringExtra("product_state");

		if (productState == null) { 
			productState = "";
		}  

		// A non-empty "barCode" extra becomes the first search and shows the search button; an
		// empty or missing one leaves barCode as onCreate set it.
		String intentKeyWord = intent.getStringExtra("barCode");
		if(StringUtils.isNotEmpty(intentKeyWord)){
			barCode = intentKeyWord;
			searchEdit.setText(barCode);
			findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
		}
	}

	private void initViews(){
		// Keeps the base list's page size equal to the size sent in requestData.
		pageSize = AppConstants.PAGE_SIZE;
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		searchEdit = (EditText)findViewById(R.id.search_key);
		saveButton = (Button)findViewById(R.id.btnSave); 
        saveButton.setVisibility(View.VISIBLE); 
	}

	private void initListeners(){
		titleBar.setTitle("选择商品");
		
		titleBar.setRightSecondButton(R.drawable.classes, new ClassSelectClickListener(this), "商品搜索");

		titleBar.setBtnLeftOnClickListener(new LeftButtonClickListener(this));
        // The add-product button appears only for users with add permission on functionCode.
        if(PermissionUtil.hasPermission(functionCode, PermissionUtil.PERMISSION_ADD)){
        	titleBar.setRightFirstButton(R.drawable.title_add_btn, new AddMerchandiseClickListener(this), "新增商品");
        }
        
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));
        searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));     
        saveButton.setOnClickListener(new SaveClickListener(this));
        findViewById(R.id.btn_clear_search).setOnClickListener(new ClearSearchClickListener(this));
        findViewById(R.id.btn_bar).setOnClickListener(new BarcodeClickListener(this));
	}  
	
	/**
	 * initViews must come first: initIntentData writes into searchEdit and initListeners attaches
	 * to the views.
	 */
	private void init(){
		// views must exist before the intent data is applied to the search field
		initViews();
		initIntentData();
		initListeners();
	}

 
	/**
	 * Builds one FieldValidator rule per checked field and returns "true" or the validator's first
	 * error message. Type 0 checks the unit price (单价) only, type 1 checks the quantity (数量), and
	 * type 2 checks both. For type 1 or 2, a product whose IS_DECIMAL is "0" gets an extra
	 * quantity rule with a message saying the count must be a whole number. Any exception while
	 * building or reading, such as a missing IS_DECIMAL entry, is caught and "true" is returned.
	 */
	public static String validateInput(String current_cnt,int select_pos, String selected_price, String selected_amount,int caller_type, View item_view,int real_prod_cnt, Map item_map){
		String result = "true";

		try {
			JSONArray ja = new JSONArray();
			if(caller_type == 0){
				ja.put(new JSONObject().put(FieldValidator.NAME, "单价")
				.put(FieldValidator.REQUIRED, true)
				.put(FieldValidator.VALUE, selected_price)
				.put(FieldValidator.TYPE, 4)

				);
			}else if(caller_type == 1){
				ja.put(new JSONObject().put(FieldValidator.NAME, "数量")
				.put(FieldValidator.REQUIRED, true)
				.put(FieldValidator.VALUE, selected_amount)
				.put(FieldValidator.TYPE, 16)

				);

				if("0".equals(item_map.get(MerchandiseSelectAdapter.IS_DECIMAL).toString())){
					ja.put(new JSONObject().put(FieldValidator.NAME, "数量")
							.put(FieldValidator.REQUIRED, true)
							.put(FieldValidator.VALUE, selected_amount)
							.put(FieldValidator.TYPE, 6)
							.put(FieldValidator.MESSAGE, "该商品数量必须输入整数")
							);
				}
			}else if(2 == caller_type){
				ja.put(new JSONObject().put(FieldValidator.NAME, "单价")
						.put(FieldValidator.REQUIRED, true)
						.put(FieldValidator.VALUE, selected_price)
						.put(FieldValidator.TYPE, 4) 
						);

				ja.put(new JSONObject().put(FieldValidator.NAME, "数量")
						.put(FieldValidator.REQUIRED, true)
						.put(FieldValidator.VALUE, selected_amount)
						.put(FieldValidator.TYPE, 16)

						);

				if("0".equals(item_map.get(MerchandiseSelectAdapter.IS_DECIMAL).toString())){
					ja.put(new JSONObject().put(FieldValidator.NAME, "数量")
							.put(FieldValidator.REQUIRED, true)
							.put(FieldValidator.VALUE, selected_amount)
							.put(FieldValidator.TYPE, 6)
							.put(FieldValidator.MESSAGE, "该商品数量必须输入整数"));
				}
			}

			// The validator's reply carries a boolean under RESULT and, when it is false, the text
			// under ERROR_MESSAGE.
			JSONObject jo = FieldValidator.validate(ja);
			
			if (!jo.getBoolean(FieldValidator.RESULT))
				result = jo.getString(FieldValidator.ERROR_MESSAGE); 
			else
				result = "true";
		} catch (Exception e) {
		}

		return result;
	}

	
	/**
	 * Builds a purchase pick with Buy* keys. UnitRatio and PriceType are always "1", and BuyAmt
	 * receives the amount computed by the caller.
	 */
	public static Map createPurchaseItem(String current_cnt,
			String sNManage, String taxRate, String taxAmt,
			String afterTaxAmt, String productCode, String productUnit,
			String productName, String productId, String buyAmt,
			String buyPrice, String buyCount, String productUnitName,
			String IsDecimal){
		Map real_prod_pobj = new HashMap();
		real_prod_pobj.put("SNManage", sNManage);
		real_prod_pobj.put("TaxRate", taxRate);
		real_prod_pobj.put("TaxAmt", taxAmt);
		real_prod_pobj.put("AfterTaxAmt", afterTaxAmt); 
		real_prod_pobj.put("ProductCode", productCode);
		real_prod_pobj.put("ProductUnitName", productUnitName);
		real_prod_pobj.put("ProductUnit", productUnit);
		real_prod_pobj.put("ProductName", productName);

		real_prod_pobj.put("ProductId", productId);
		real_prod_pobj.put("BuyAmt", buyAmt);
		real_prod_pobj.put("BuyPrice", buyPrice);

		real_prod_pobj.put("UnitRatio", "1");
		real_prod_pobj.put("BuyCount", buyCount);
		real_prod_pobj.put("IsDecimal", IsDecimal);
		real_prod_pobj.put("CurStoreCount",  current_cnt);
		real_prod_pobj.put("PriceType", "1");

		return real_prod_pobj;
	}
	/**
	 * Adds a pick for one list row at the given count and price. Every row key it reads must be
	 * present, since each value is converted with toString. The amount is count times price. When
	 * the matching tax switch is 1, the tax is amount times rate / 100 and the after-tax amount is
	 * amount plus that. Example: count 2, price 10.5 and rate 13 give an amount of 21, a tax of
	 * 2.73 and an after-tax amount of 23.73, each passed through formatAmount. With the switch
	 * off, the tax rate and tax stay "0" and the after-tax amount equals the amount.
	 */
	public static void addSelectedItem(int caller_type, String selected_amount, String selected_price,Map item_map){
		String sNManage = item_map.get(MerchandiseSelectAdapter.SN_MANAGE).toString();
		String productCode = item_map.get(MerchandiseSelectAdapter.PRODUCT_CODE).toString();
		String productUnit = item_map.get(MerchandiseSelectAdapter.PRODUCT_UNIT).toString();
		String productName = item_map.get(MerchandiseSelectAdapter.PRODUCT_NAME).toString();
		String productId = item_map.get(MerchandiseSelectAdapter.PRODUCT_ID).toString();
		
		String productUnitName = item_map.get(MerchandiseSelectAdapter.PRODUCT_UNIT_NAME).toString();
		String IsDecimal = item_map.get(MerchandiseSelectAdapter.IS_DECIMAL).toString();
		String current_cnt = item_map.get(MerchandiseSelectAdapter.CUR_STORE_COUNT).toString();
		String taxRate = "0";
		String taxAmt = "0";
		String afterTaxAmt = "";
		
		double sel_amo = StringUtils.toDouble(selected_amount);
		double sel_cnt = StringUtils.toDouble(selected_price);
		double da = sel_amo * sel_cnt; 
		lastAmount = StringUtils.formatAmount(String.valueOf(da));

		// Sale returns use the sale tax switch and rate; every other caller uses the purchase
		// ones.
		if(SaleReturnAddActivity.class.getName().equals(callerClass)){
			//若开启了税率功能，则计算各种金额
			if(isOpenSaleTaxRate == 1){  
				taxRate = defaultSaleTaxRate;
				taxAmt = StringUtils.formatAmount(""+StringUtils.toDouble(lastAmount) * StringUtils.toDouble(taxRate) / 100);
				afterTaxAmt = StringUtils.formatAmount(""+(da + StringUtils.toDouble(taxRate) * da /100));
			}else{
				//若未开启，则不计算价格，保留原金额
				afterTaxAmt = lastAmount;
			}
		}else{
			if(isOpenPurchaseTaxRate == 1){ 
				taxRate = defaultPurchaseTaxRate;
				taxAmt = StringUtils.formatAmount(""+StringUtils.toDouble(lastAmount) * StringUtils.toDouble(taxRate) / 100);
				afterTaxAmt = StringUtils.formatAmount(""+(da + StringUtils.toDouble(taxRate) * da /100));
			}else{
				afterTaxAmt = lastAmount;
			}
		}
		
		if(selectedItems == null)
			selectedItems = new ArrayList();
		 
		// Purchase-order and purchase-detail callers get a Buy* pick, and sale returns get a
		// Return* pick; any other callerClass adds nothing.
		if(PurchasedOrderAdd.class.getName().equals(callerClass)||
				PurchasedDetailActivity.class.getName().equals(callerClass)){ 			
			Map real_prod_pobj = createPurchaseItem(current_cnt,sNManage,taxRate,taxAmt,afterTaxAmt,productCode,productUnit,productName,
					productId,lastAmount,selected_price,selected_amount,productUnitName,IsDecimal);
			selectedItems.add(real_prod_pobj);
		}
		else if(SaleReturnAddActivity.class.getName().equals(callerClass)){ 	
			Map real_prod_pobj = createReturnItem(sNManage,taxRate,taxAmt,afterTaxAmt,productCode,productUnit,productName,
					productId,lastAmount,selected_price,selected_amount,productUnitName,IsDecimal,current_cnt);
			selectedItems.add(real_prod_pobj);
		}
		
		// Set even when nothing was added, so with an empty list it becomes -1.
		lastIndex = selectedItems.size()-1;
	}



	/**
	 * Rewrites the first pick whose ProductId equals productId; if there is none, or no list,
	 * nothing changes. Type 0 stores the price and type 1 stores the count, each under the Return*
	 * or Buy* key for the caller. Any type then recomputes the amount and tax from both arguments,
	 * so callers pass both fields' current text. Example: "3" and "2.5" store an amount of "7.5",
	 * unformatted from String.valueOf. With tax off, TaxRate and TaxAmt become "" rather than the
	 * "0" set by addSelectedItem.
	 */
	public static void updateSelectedItem(String productId, String selected_amount, String selected_price, int caller_type, boolean refresh_flag){
		 if(selectedItems == null)
			 return;
		for(int i=0;i<selectedItems.size();i++){
			if(((Map)selectedItems.get(i)).get("ProductId").toString().equals(productId)){
				if(caller_type == 0){
					if(SaleReturnAddActivity.class.getName().equals(callerClass)){
						((Map)selectedItems.get(i)).put("ReturnPrice", selected_price);
					}
					else{
						((Map)selectedItems.get(i)).put("BuyPrice", selected_price);
					}
				}
				else if(caller_type == 1){
					if(SaleReturnAddActivity.class.getName().equals(callerClass)){
						((Map)selectedItems.get(i)).put("ReturnCount", selected_amount);
					}else{
						((Map)selectedItems.get(i)).put("BuyCount", selected_amount);
					}
				}
				double sel_amo = StringUtils.toDouble(selected_amount);
				double sel_cnt = StringUtils.toDouble(selected_price);
				double da = sel_amo * sel_cnt; 
				lastAmount = String.valueOf(da);
				if(SaleReturnAddActivity.class.getName().equals(callerClass)){
					((Map)selectedItems.get(i)).put("ReturnAmt", lastAmount);
				}else{
					((Map)selectedItems.get(i)).put("BuyAmt", lastAmount);
				}

				String taxRate = "";
				String taxAmt = "";
				String afterTaxAmt = "";
				
				//若开启了税率功能，则计算各种金额
				if(SaleReturnAddActivity.class.getName().equals(callerClass)){
					if(isOpenSaleTaxRate == 1){ 
						taxRate = defaultSaleTaxRate;
						taxAmt = StringUtils.formatAmount(""+StringUtils.toDouble(lastAmount) * StringUtils.toDouble(taxRate) / 100);
						afterTaxAmt = StringUtils.formatAmount(""+(da + StringUtils.toDouble(taxRate) * da /100));
					}else{
						//若未开启，则不计算价格，保留原金额
						afterTaxAmt = lastAmount;
					}
				}else{
					if(isOpenPurchaseTaxRate == 1){ 
						taxRate = defaultPurchaseTaxRate;
						taxAmt = StringUtils.formatAmount(""+StringUtils.toDouble(lastAmount) * StringUtils.toDouble(taxRate) / 100);
						afterTaxAmt = StringUtils.formatAmount(""+(da + StringUtils.toDouble(taxRate) * da /100));
					}
					else{
						//若未开启，则不计算价格，保留原金额
						afterTaxAmt = lastAmount;
					}
				}
				((Map)selectedItems.get(i)).put("TaxRate", taxRate);
				((Map)selectedItems.get(i)).put("TaxAmt", taxAmt);
				((Map)selectedItems.get(i)).put("AfterTaxAmt", afterTaxAmt);
				// Only the price-chooser path passes true, which copies the chosen price id into
				// PriceType.
				if(refresh_flag)
					((Map)selectedItems.get(i)).put("PriceType", selectedPriceId);
				break;
			}
		}
	}

	/**
	 * Drops the first pick with this ProductId; an unknown id or a null list leaves everything
	 * unchanged.
	 */
	public static void removeSelectedItem(String productId){
		 if(selectedItems == null)
			 return;
		for(int i=0;i<selectedItems.size();i++){
			Map item = (Map)selectedItems.get(i);
			if(item.get("ProductId").toString().equals(productId)){
				selectedItems.remove(item);
				break;
			}
		}
	}
	
	/**
	 * Builds a sale-return pick with Return* keys. SaleId and ReturnRemark are empty, the creator
	 * is the session user, and PriceType follows priceType.
	 */
	public static Map createReturnItem(String sNManage,String taxRate,String taxAmt,
			String afterTaxAmt,String productCode,String productUnit,
			String productName,String productId,String returnAmt,String returnPrice,
			String returnCount,String productUnitName,String IsDecimal,String current_cnt){
		Map real_prod_pobj = new HashMap();
		real_prod_pobj.put("SNManage", sNManage);
		real_prod_pobj.put("TaxRate", taxRate);
		real_prod_pobj.put("TaxAmt", taxAmt);
		real_prod_pobj.put("AfterTaxAmt", afterTaxAmt); 
		real_prod_pobj.put("ProductCode", productCode);
		real_prod_pobj.put("ProductUnitName", productUnitName);
		real_prod_pobj.put("ProductUnit", productUnit);
		real_prod_pobj.put("ProductName", productName);

		real_prod_pobj.put("ProductId", productId);
		real_prod_pobj.put("ReturnAmt", returnAmt);
		real_prod_pobj.put("ReturnPrice", returnPrice);
		real_prod_pobj.put("ReturnCount", returnCount);
		real_prod_pobj.put("IsDecimal", IsDecimal);
		real_prod_pobj.put("CurStoreCount",  current_cnt);
		real_prod_pobj.put("UnitRatio", "1");
		real_prod_pobj.put("SaleId", "");
		real_prod_pobj.put("CreateUserId", AppSession.getInstance().getUserId());
		real_prod_pobj.put("ReturnRemark", "");

		if(priceType == 0){
			real_prod_pobj.put("PriceType", "1");
		}else{
			real_prod_pobj.put("PriceType", "2");
		}
		return real_prod_pobj;
	}

	/**
	 * Returns the first pick whose ProductId equals productId, or null. addSelectedItem always
	 * stores ProductId as a String, so plain equals matches.
	 */
	public static Map getSelectedItem(String productId){
		if(selectedItems != null){
			for(int i=0;i<selectedItems.size();i++){
				if(((Map)selectedItems.get(i)).get("ProductId").equals(productId)){
					return (Map)selectedItems.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Stores the server's state value from the response data.
	 */
	public void parseState(ServerResponse response) throws JSONException {
  		JSONObject jsonObject = response.getData();

		state = jsonObject.getInt(ServerResponse.KEY_STATE);
	}

	/**
	 * Swaps the list and the empty view, and hides the too-many-products tip in both cases if the
	 * layout has it.
	 */
	@Override
	public void showEmptyState(boolean show_flag) { 
		if(show_flag){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE); 
		}else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE); 
		} 
		if(findViewById(R.id.large_tip) != null)
			findViewById(R.id.large_tip).setVisibility(View.GONE);
	}

	/**
	 * The simple name here resolves to the nested MerchandiseSelectAdapter below, which shadows
	 * the import. The key constants used throughout are inherited through it from the imported
	 * adapter.
	 */
	@Override
	public ArrayAdapter createAdapter() { 
		String contactName = getIntent().getStringExtra("ContactName");
		return new MerchandiseSelectAdapter(this, 
				dataList, contactName);
	}

	/**
	 * 覆盖方法
	 */
	@Override
	public void prepareViews() {
		// These keys are the row fields this screen reads later, for example IS_DECIMAL in
		// validateInput and SN_MANAGE in onRestart and checkSelectedItems.
		fieldNames.add(MerchandiseSelectAdapter.PRODUCT_ID);
		fieldNames.add(MerchandiseSelectAdapter.PRODUCT_CODE);
		fieldNames.add(MerchandiseSelectAdapter.PRODUCT_NAME);
		fieldNames.add(MerchandiseSelectAdapter.PRODUCT_UNIT);
		fieldNames.add(MerchandiseSelectAdapter.PRODUCT_UNIT_NAME);
		fieldNames.add(MerchandiseSelectAdapter.CUR_STORE_COUNT);
		fieldNames.add(MerchandiseSelectAdapter.BAR_CODE);
		fieldNames.add(MerchandiseSelectAdapter.PRODUCT_FORM);
		fieldNames.add(MerchandiseSelectAdapter.CLASS_NAME);
		fieldNames.add(MerchandiseSelectAdapter.SALE_PRICE);
		fieldNames.add(MerchandiseSelectAdapter.BUY_PRICE);
		fieldNames.add(MerchandiseSelectAdapter.LOWEST_PRICE);
		fieldNames.add(MerchandiseSelectAdapter.PRODUCT_REMARK);
		fieldNames.add(MerchandiseSelectAdapter.PRODUCT_IMAGE); 
		fieldNames.add(MerchandiseSelectAdapter.PRODUCT_SPEC);
		fieldNames.add(MerchandiseSelectAdapter.BRAND_NAME);
		fieldNames.add(MerchandiseSelectAdapter.STORE_UNIT);
		fieldNames.add(MerchandiseSelectAdapter.AVG_PRICE);
		fieldNames.add(MerchandiseSelectAdapter.LAST_BUY_PRICE);
		fieldNames.add(MerchandiseSelectAdapter.IS_ENABLED);
		fieldNames.add(MerchandiseSelectAdapter.UNIT_LIST);
		fieldNames.add(MerchandiseSelectAdapter.PRICE_LIST);
		fieldNames.add(MerchandiseSelectAdapter.IS_DECIMAL);
		fieldNames.add(MerchandiseSelectAdapter.PRODUCT_STATE);
		fieldNames.add(MerchandiseSelectAdapter.SN_MANAGE);
	}

	/**
	 * Handles server replies by action. Merchandise pages go to the list, removal and state
	 * updates show the server message, the state query is stored, and the product count decides
	 * whether to load at all. Any failure reply clears isSearching so a new search can start, and
	 * shows the message. Non-ServerResponse actions are ignored.
	 */
	@Override
	public void handle(Object action, MessageType messageType) {
		JSONObject jsonObject = null;
		try{ 
			if(action instanceof ServerResponse){
				ServerResponse response = (ServerResponse)action;
				jsonObject = response.getData();
				if(jsonObject.getBoolean(ServerResponse.KEY_SUCCESS)){ 
					if(BorrowInService.ACT_QUERY_MERCHANDISE.equals(response.getAction())) {
						onDataLoaded(response, ""); 
						// Cleared only once the page has been handed to the list, which lets
						// SearchEditorActionListener start the next search.
						isSearching = false;
					} 
					else if("ACT_RemoveMerchandise".equals(response.getAction())){
						sendMessageToActivity(
								jsonObject.getString(ServerResponse.KEY_MESSAGE),
								MessageType.SHOW_DIALOG); 
						reload();
						 
					}else if(ActionConstants.ACT_UPDATE_STATE.equals(response.getAction())){
						sendMessageToActivity(
								jsonObject.getString(ServerResponse.KEY_MESSAGE),
								MessageType.SHOW_DIALOG);

						// A successful state update stores state 1 both here and in the session.
						state = 1;
						AppSession.getInstance().setState(state); 
					}else if(BorrowInService.ACT_QUERY_STATE.equals(response.getAction())){
						parseState(response);
					}else if("ACT_Bill_QueryProductCount".equals(response.getAction())){
						// Above AppConstants.LARGE_DATA_COUNT products the list is not loaded
						// here; the tip shows, the search box gets focus, and HideTipTask hides
						// the tip after 600 ms. At or below that count the first page is loaded.
						if(jsonObject.getInt("Data") > AppConstants.LARGE_DATA_COUNT){
							findViewById(R.id.large_tip).setVisibility(View.VISIBLE);
							searchEdit.requestFocus(); 
							hideTipTimer = new Timer();
							hideTipTimer.schedule(new HideTipTask(MerchandisePurchasedOrderSelectList.this), 600);
						}else{
							reload();
						}
					}
					
				}else{
					isSearching = false;
					sendMessageToActivity(
							jsonObject.getString(ServerResponse.KEY_MESSAGE),
							MessageType.SHOW_DIALOG);


				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		} 
	}

	final void startTargetActivity() {
		Intent intent = new Intent();
		intent.setAction(IntentActions.ACTION_TARGET);
		startActivity(intent);
	}

	/**
	 * With at least one pick, each count must pass checkSelectedItems, or the first error is shown
	 * and the screen stays open. Purchase orders receive every pick through
	 * PurchasedOrderAdd.addOrMergeProduct; sale returns get them appended to saleReturnList.
	 * Either target list is created first if it is null.
	 */
	final void selectFinish() { 
		if(selectedItems != null && selectedItems.size()>0){ 
			String check_result = checkSelectedItems();
			if(check_result.equals("true") == false){
				alert(check_result);
				return ;
			}
			if(PurchasedOrderAdd.class.getName().equals(callerClass)){ 				
				if(PurchasedOrderAdd.productList == null )
					PurchasedOrderAdd.productList = new ArrayList();
				for(int i=0;i<selectedItems.size();i++){  
					PurchasedOrderAdd.addOrMergeProduct((Map)selectedItems.get(i));
				}
			}
			else if(SaleReturnAddActivity.class.getName().equals(callerClass)){
				if(SaleReturnAddActivity.saleReturnList == null)
					SaleReturnAddActivity.saleReturnList = new ArrayList();
				for(int i=0;i<selectedItems.size();i++){  
					Map item_data = (Map) selectedItems.get(i);
					SaleReturnAddActivity.saleReturnList.add(item_data);
				}
			}
			
			// Dropping the picks before finishing means the next opening starts with none.
			selectedItems = null;
			finish();
		}else{ 
			// No picks: a toast asks the user to choose products (请选择商品).
			ToastUtil.show(MerchandisePurchasedOrderSelectList.this, "请选择商品", Toast.LENGTH_LONG); 
		}
	}

    /**
     * Returns "true" or a message for the first pick whose count is 0 or less, reading ReturnCount
     * for sale returns and BuyCount otherwise. Example: a count of "0" with SNManage "1" asks for
     * that product's serial numbers to be added; with any other SNManage value it says the count
     * must be greater than 0.
     */
    public String checkSelectedItems(){
		if (selectedItems == null || selectedItems.size() == 0)
			return "true"; 
		for (int i = 0; i < selectedItems.size(); i++) {   
			String prod_name = ((Map) selectedItems.get(i)).get("ProductName").toString();
			String sn_manage = ((Map) selectedItems.get(i)).get("SNManage").toString();
			double prod_cnt = 0;
			if(SaleReturnAddActivity.class.getName().equals(callerClass)){
				prod_cnt  = StringUtils.toDouble(((Map) selectedItems.get(i)).get("ReturnCount").toString());

			}else{
				prod_cnt  = StringUtils.toDouble(((Map) selectedItems.get(i)).get("BuyCount").toString());

			}
			if (prod_cnt <= 0) {
				if("1".equals(sn_manage)){
					return "请添加 "+prod_name+" 商品序列号";
				}
				return prod_name + " 商品数量必须大于0";
			}
		}

		return "true";
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without data is ignored whatever the request, including request 12.
		if(data == null) return;
		// Request 0 is the barcode scan. The scanned text replaces the
		// search and reloads.
		if(requestCode == 0){ 
			if(resultCode == RESULT_OK){ 
				String isbn = data.getStringExtra("SCAN_RESULT"); //扫码时之前输入的内容将会被清除
				searchEdit.setText(isbn);
				barCode = searchEdit.getText().toString();
				reload();

			}
		}else if(requestCode == 1){
			// The class picker's answer is applied without checking resultCode.
			classId = data.getStringExtra("ClassId");
			reload();
		}else if(requestCode == 101 && resultCode  == 3){ 

			// The price chooser's answer is used only while a row is waiting for it. It sets that
			// row's price and then updates the tapped row's pick with refresh_flag true, so
			// PriceType takes the chosen id.
			if(pendingPriceView != null){
				selectedPriceId = data.getStringExtra("SeletcedId");
				String sSelectedPrice = data.getStringExtra("Price");

				EditText etAmount = (EditText) pendingPriceView
						.findViewById(R.id.amount);
				EditText etPrice = (EditText) pendingPriceView
						.findViewById(R.id.price); 
				etPrice.setText(sSelectedPrice);

				updateSelectedItem(dataList.get(selectedPosition).get(MerchandiseSelectAdapter.PRODUCT_ID).toString(),
						etAmount.getText().toString(), 
						etPrice.getText().toString(),
						0,
						true);

				pendingPriceView = null;
			}

		} 
		else if(requestCode == 12 && resultCode  == 12){
			// Runs the restart refresh directly for this request and result pair.
			onRestart();
		} 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// barCode is static, so a value left by an earlier instance must be cleared before init
		// may set it from the intent.
		barCode = "";
		init();
		try {
			// These replies drive handle: the state is stored, and the product count decides
			// whether the list is loaded.
			purchaseService.queryState();
			purchaseService.queryProductCount(warehouseId);
		} catch (JSONException e) { 
			e.printStackTrace();
		}
	}

 
	@Override
	public void onDestroy() {
		// The static picks here and in MerchandisePackageSelectListActivity would otherwise carry
		// over into the next opening.
		selectedItems = null;
		MerchandisePackageSelectListActivity.selectedItems = null;
		if(hideTipTimer != null)
			hideTipTimer.cancel();
		super.onDestroy();
	}

 

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back drops any serial numbers not yet attached, so a later restart cannot put them on a
		// pick.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			snJSONArrayPerMerchandise = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Copies the pending serial numbers into a new array, stores it as SNList on the pick at
	 * lastIndex, and clears the pending array. It expects selectedItems to hold a pick at
	 * lastIndex.
	 */
	private void attachSnList(){
		JSONArray newJSONArray = new JSONArray();
		if(snJSONArrayPerMerchandise != null){
			try {
				for(int i=0;i<snJSONArrayPerMerchandise.length();i++){
					newJSONArray.put(snJSONArrayPerMerchandise.getJSONObject(i));
				}
				((Map) selectedItems.get(lastIndex)).put("SNList", newJSONArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    snJSONArrayPerMerchandise = null;
		}
	}
	
	@Override
	public void onRestart() {
		
		// The refresh runs only once per needRefresh. Returned serial numbers take precedence over
		// a pending sale-return removal.
		if(needRefresh){
			//根据返回的序列号更新当前行的数量
			if(snJSONArrayPerMerchandise != null && snJSONArrayPerMerchandise.length() != 0 && dataList.size() != 0){
				EditText etAmount = (EditText) currentItemView.findViewById(R.id.amount);
				EditText etPrice = (EditText) currentItemView.findViewById(R.id.price);
				int iSnManage = StringUtils.toInt(""+dataList.get(selectedPosition).get(MerchandiseSelectAdapter.SN_MANAGE));
				// Only serial-managed rows take the serial count. Example: three serial numbers
				// set the count to "3", update the pick as a count change without touching
				// PriceType, and attach the list.
				if(iSnManage != 0){
					etAmount.setText(""+snJSONArrayPerMerchandise.length());
					updateSelectedItem(dataList.get(selectedPosition).get(MerchandiseSelectAdapter.PRODUCT_ID).toString(),
							etAmount.getText().toString(), 
							etPrice.getText().toString(),
							1,false);
					attachSnList();
				}
			}
			//销售退货模块返回
			else if((callerClass.equals(SaleReturnAddActivity.class.getName())) && 
					(dataList.size() != 0) && StringUtils.isNotEmpty(pendingRemoveId) && currentItemView != null){
				// Resets the row's look and removes its pick before refreshing the count on the
				// save button.
				ImageView ivCheckIcon = (ImageView) currentItemView.findViewById(R.id.check_icon);
				LinearLayout llMoreInfo = (LinearLayout) currentItemView.findViewById(R.id.more_info);
				llMoreInfo.setVisibility(View.GONE);
				ivCheckIcon.setImageResource(R.drawable.class_uncheck);

				removeSelectedItem(pendingRemoveId);

				int iSelectedCount = selectedItems == null ? 0 : selectedItems.size();
				saveButton.setText("确认选择(" + iSelectedCount + "种)");
				pendingRemoveId = "";

			}
			needRefresh = false;
		}
		
		super.onRestart();
	}

	/** 商品搜索 (classes): picks a product class to list (answer: request 1). */
	static class ClassSelectClickListener implements View.OnClickListener {
		MerchandisePurchasedOrderSelectList activity;

		ClassSelectClickListener(MerchandisePurchasedOrderSelectList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The class picker's answer returns as request 1, which replaces classId and reloads.
			Intent intent = new Intent(IntentActions.STOCKTAKE_CLASS_SELECT);
			intent.putExtra("ClassId", activity.classId);
			activity.startActivityForResult(intent, 1);
		}
	}

	/** The title bar's back button: leaves without handing anything over. */
	static class LeftButtonClickListener implements View.OnClickListener {
		MerchandisePurchasedOrderSelectList activity;

		LeftButtonClickListener(MerchandisePurchasedOrderSelectList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}

	/** 新增商品: opens the new-product screen; the list shows the product when this screen comes back. */
	static class AddMerchandiseClickListener implements View.OnClickListener {
		MerchandisePurchasedOrderSelectList activity;

		AddMerchandiseClickListener(MerchandisePurchasedOrderSelectList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Makes the base list reload when this screen shows again.
			BaseListActivity.needReload = true;
			activity.startActivity(new Intent(IntentActions.MERCHANDISE_DETAIL));
		}
	}

	/** 确认选择: hands the picked products to the screen that opened this one. */
	static class SaveClickListener implements View.OnClickListener {
		MerchandisePurchasedOrderSelectList activity;

		SaveClickListener(MerchandisePurchasedOrderSelectList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.selectFinish();
		}
	}

	/** The search box's clear button: lists all products again. */
	static class ClearSearchClickListener implements View.OnClickListener {
		MerchandisePurchasedOrderSelectList activity;

		ClearSearchClickListener(MerchandisePurchasedOrderSelectList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.searchEdit.setText("");
			// Clearing the static text too makes the reload query without a search filter.
			barCode = "";
			activity.reload();
		}
	}

	/** The scan button: scans a bar code into the search (answer: request 0). */
	static class BarcodeClickListener implements View.OnClickListener {
		MerchandisePurchasedOrderSelectList activity;

		BarcodeClickListener(MerchandisePurchasedOrderSelectList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.SCAN);
			intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
			activity.startActivityForResult(intent, 0);
		}
	}

	/** Typing in the search box: the search and clear buttons show while there is text. */
	static class SearchTextWatcher implements android.text.TextWatcher {
		MerchandisePurchasedOrderSelectList activity;

		SearchTextWatcher(MerchandisePurchasedOrderSelectList activity) {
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
			// Empty text hides both buttons, and any text shows both.
			int shown = s.length() == 0 ? View.GONE : View.VISIBLE;
			activity.findViewById(R.id.btn_search).setVisibility(shown);
			activity.findViewById(R.id.btn_clear_search).setVisibility(shown);
		}
	}

	/** The keyboard's search key: lists the products matching the typed text. */
	static class SearchEditorActionListener implements android.widget.TextView.OnEditorActionListener {
		MerchandisePurchasedOrderSelectList activity;

		SearchEditorActionListener(MerchandisePurchasedOrderSelectList activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
			// Swallows the key while a search is running; handle clears isSearching when the page
			// or a failure arrives. Every action id is consumed.
			if (activity.isSearching)
				return true;
			activity.isSearching = true;
			barCode = activity.searchEdit.getText().toString();
			activity.reload();
			return true;
		}
	}

	/** Hides the too-many-products tip again. */
	static class HideTipTask extends java.util.TimerTask {
		MerchandisePurchasedOrderSelectList activity;

		HideTipTask(MerchandisePurchasedOrderSelectList activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The timer runs on its own thread, so the view change is posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.findViewById(R.id.large_tip).setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * The picker's rows (the adapter of com.obbedor.wise.seller.adapter) with the picking: a tap on a row
	 * picks it (count 1 at its purchase price) or puts it back; the count and price of a picked row can be
	 * typed in. The picks are this screen's selectedItems.
	 */
	static class MerchandiseSelectAdapter extends com.obbedor.wise.seller.adapter.MerchandiseSelectAdapter {

		MerchandiseSelectAdapter(MerchandisePurchasedOrderSelectList activity, List dataList, String contactName) {
			super(activity, dataList, contactName);
		}

		@Override
		public View getView(final int position, View convertView, android.view.ViewGroup parent) {
			// The recycled convertView is not handed to the base adapter.
			final View view = super.getView(position, null, parent);
			final Map row = (Map) getItem(position);
			final String productId = PermissionUtil.getMapValue(row, PRODUCT_ID);
			final ImageView check = (ImageView) view.findViewById(R.id.check_icon);
			final View more = view.findViewById(R.id.more_info);
			final EditText amount = (EditText) view.findViewById(R.id.amount);
			final EditText price = (EditText) view.findViewById(R.id.price);
			// A row that is already picked is redrawn as picked with the pick's count and price.
			Map picked = getSelectedItem(productId);
			if (picked != null) {
				check.setImageResource(R.drawable.class_check);
				more.setVisibility(View.VISIBLE);
				amount.setText(PermissionUtil.getMapValue(picked, "BuyCount"));
				price.setText(PermissionUtil.getMapValue(picked, "BuyPrice"));
			}
			view.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Remembered for onRestart and for the price chooser's result.
					selectedPosition = position;
					currentItemView = view;
					if (getSelectedItem(productId) == null) {
						String buyPrice = StringUtils.formatAmount(PermissionUtil.getMapValue(row, BUY_PRICE));
						// A new pick starts at count 1 and the row's buy price, formatted. The row
						// watchers are already attached, so the setText calls below run
						// updateSelectedItem on it again with the same values.
						addSelectedItem(2, "1", buyPrice, row);
						check.setImageResource(R.drawable.class_check);
						more.setVisibility(View.VISIBLE);
						amount.setText("1");
						price.setText(buyPrice);
					} else {
						removeSelectedItem(productId);
						check.setImageResource(R.drawable.class_uncheck);
						more.setVisibility(View.GONE);
					}
					// Caption reads 确认选择(n种), confirm selection with n products.
					saveButton.setText("确认选择(" + (selectedItems == null ? 0 : selectedItems.size()) + "种)");
				}
			});
			// Both watchers pass both fields, because updateSelectedItem recomputes the amount
			// from the count and the price.
			amount.addTextChangedListener(new PickedTextWatcher(productId, amount, price, 1));
			price.addTextChangedListener(new PickedTextWatcher(productId, amount, price, 0));
			return view;
		}
	}

	/** A typed count (1) or price (0) of a picked row goes into its pick. */
	static class PickedTextWatcher implements android.text.TextWatcher {
		String productId;
		EditText amount;
		EditText price;
		int callerType;

		PickedTextWatcher(String productId, EditText amount, EditText price, int callerType) {
			this.productId = productId;
			this.amount = amount;
			this.price = price;
			this.callerType = callerType;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(android.text.Editable s) {
			// Edits on a row that is not picked change nothing; validateInput is not applied here.
			if (getSelectedItem(productId) != null)
				updateSelectedItem(productId, amount.getText().toString(), price.getText().toString(), callerType, false);
		}
	}
}
