/*
 * Lets the user pick products, each with a count, unit and price, for a retail or wholesale sale
 * order. On create the screen asks BorrowInService for the state and the product count, and the
 * count decides whether the paged product list loads at once or after a short tip. Every server
 * response comes back through handle, which dispatches on the action name. Picks are HashMaps in
 * the static selectedProducts list, kept by the static add, update, find and remove methods, which
 * also compute each line's amount and tax from the static sale settings. Unit and price pickers
 * return through onActivityResult and update the row at selectedPosition, the view in
 * currentItemView and the matching pick. Save checks the counts, hands every pick to SaleOrderAdd
 * and finishes with result 1.
 */
package com.obbedor.wise.seller.activity.goods.sale.order;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ProductSelectAdapter;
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
 * 添加销售单时选择商品界面
 */
public class MerchandiseSaleOrderSelectList extends BaseListActivity implements
		View.OnClickListener {
	/**
	 * Created in initQueryData and set to null in onDestroy; every server query here goes through
	 * it, and its answers arrive in handle.
	 */
	public static BorrowInService dataService = null;
	public static String searchKey = "";
	/**
	 * Raw list of HashMaps, one per picked product, keyed by ProductId, SalePrice, SaleCount,
	 * SaleAmt and the tax fields. It is static so the static helpers can reach it, and it is set
	 * to null on save, on back and on destroy.
	 */
	public static List selectedProducts = null;
	//是否零售销售单
	public static boolean isRetailSale = true;
	//标识是否检测输入的销售价格是否小于最低价格，默认为不检测
	private static int checkSalePrice = 0;
	/**
	 * The row view whose price and amount boxes the unit and price results write into.
	 * applySelectedPrice clears it, and a price result is ignored while it is null.
	 */
	public static View currentItemView = null;
	/**
	 * Set to "1" for retail and "2" for wholesale in initQueryData, or to "3" when a near price is
	 * supplied. updateSelectedProduct copies it into PriceType only when asked to.
	 */
	public static String priceType = "1";
	public static Button saveButton = null;
	/**
	 * Request codes for the barcode scan, the class filter and the price picker; the unit picker's
	 * result arrives under 111 instead.
	 */
	private final int scanRequestCode = 0, classRequestCode = 2, 
			addPriceRequestCode = 101;
	EditText searchEdit;
	/**
	 * Holds the amount last computed by addSelectedProduct or updateSelectedProduct, just before
	 * it is stored as SaleAmt.
	 */
	private static String saleAmount;
	String classId = "";//分类条件
	TitleBarView titleBar = null;
	/**
	 * Always "1" here; it is passed as the last query argument in requestData.
	 */
	private String queryType = "1";
	//记录已经加载过的单位列表的商品信息，商品ID
	public static Map unitListLoaded = new HashMap();
	//机构Id
	public static String branchId = "";
	/**
	 * Index into dataList of the row that unit and price results apply to; it is read together
	 * with currentItemView.
	 */
	public static int selectedPosition;
	private SharedPreferences.Editor prefsEditor = null;
	/**
	 * menuTitles and menuItems are parallel lists: the title at index i labels the listener at
	 * index i in the title bar's overflow menu.
	 */
	private List menuTitles = new LinkedList();
	private List menuItems = new LinkedList();
	/**
	 * Kept so that a new count response, or onDestroy, can cancel a pending tip task before it
	 * reloads.
	 */
	private Timer largeTipTimer = null;
	private void initViews() {

		// Read here rather than in initQueryData because the title set below depends on it, and
		// priceType is derived from it later.
		isRetailSale = getIntent().getBooleanExtra("IsSaleType", true);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		searchEdit = (EditText) findViewById(R.id.search_key);
		saveButton = (Button) findViewById(R.id.btnSave);
		
		titleBar.setTitle("选择商品");
		// At permission level 2 the hint names more searchable fields; otherwise the layout's own
		// hint stays.
		if(2 == PermissionUtil.getPermissionLevel()){
			searchEdit.setHint("商品名称、编号、条形码、规格、备注");
		} 
		
		saveButton.setVisibility(View.VISIBLE);
		// The add button is placed only when the user has add rights on "140101".
		if(PermissionUtil.hasPermission("140101", PermissionUtil.ACTION_ADD)){//有新增权限
			titleBar.setRightButton(R.drawable.title_add_btn,
					new AddProductClickListener(this),"新增商品");
		} 
		
		// This title replaces the one set above, so the final title always shows retail or
		// wholesale.
		if(isRetailSale){
			titleBar.setTitle("选择商品(零售)");
		} else {
			titleBar.setTitle("选择商品(批发)");
		}
		menuTitles.add("按分类筛选");
		menuItems.add(new ClassFilterListener(this));
		titleBar.setRightThirdMenu(R.drawable.title_more_btn,menuItems,menuTitles,"更多");
		titleBar.backLayout.setOnClickListener(new BackClickListener(this));
		
		saveButton.setOnClickListener(this);
		findViewById(R.id.btn_clear_search).setOnClickListener(this);
		findViewById(R.id.btn_bar).setOnClickListener(this);
	
		searchEdit.addTextChangedListener(new SearchTextWatcher(this));
		searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
		
	}

	private void initQueryData() {
		
		pageSize = AppConstants.PAGE_SIZE;
		dataService = new BorrowInService(this);
		
		// A value of 1 turns on the minimum-price checks in validateSaleInput and
		// addSelectedProduct; any other value, including the default 0, skips them.
		checkSalePrice = getIntent().getIntExtra("IsCheckSalePrice", 0);
		branchId = getIntent().getStringExtra("BranchId");
		
		if(isRetailSale)
			priceType = "1";
		else
			priceType = "2";
		
	}
	
	/**
	 * Fires the launch action as an implicit Intent.
	 */
	final void launchAction(){
		Intent intent = new Intent();
		intent.setAction(IntentActions.LAUNCH_ACTION);
		startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// searchKey is static and outlives the activity, so it is reset before anything can query
		// with a key from an earlier visit.
		searchKey = "";
		super.onCreate(savedInstanceState);
		initViews();
		// initViews must run first because it reads isRetailSale, and initQueryData derives priceType
		// from it. initQueryData creates dataService before queryState uses it.
		initQueryData();
		
		try {
			// queryState answers with ACT_QUERY_STATE. queryProductCount("") answers with the
			// count that handleProductCountResponse uses to choose between loading now and loading
			// after the tip.
			dataService.queryState();
			dataService.queryProductCount("");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The first load is left to the product count response.
		needReload = false;
	}

	@Override
	public void onRestart() {
		super.onRestart();


	}

	@Override
	public void onDestroy() {
		// Static state outlives the activity, so the picks, the views and the service are dropped
		// here. The tip task is cancelled so it cannot reload a finished screen.
		selectedProducts = null;
		if(largeTipTimer != null)
			largeTipTimer.cancel();
		currentItemView = null;
		saveButton = null;
		dataService = null;
		super.onDestroy();
	}

	/**
	 * 处理扫码、分类筛选、选择单位和选择价格的返回结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that carry no data Intent are ignored, a cancelled scan among them.
		if(data != null){
			// Scan: the code becomes the search text, and the list reloads filtered by it.
			if (requestCode == scanRequestCode
					&& resultCode == RESULT_OK) {
				String code = data.getStringExtra("SCAN_RESULT");
				searchEdit.setText(code);
				searchKey = searchEdit.getText()
						.toString();
				reload();
			}
			else if (requestCode == classRequestCode) {
				// Class filter: any result with data replaces classId, whatever its result code.
				classId = data.getStringExtra("ClassId");
				reload();
			}else if (111 == requestCode) {
				
				// Unit pick for the row at selectedPosition: the row takes the new unit, the
				// decimal flag and the minimum price.
				String unitId = data.getStringExtra("UnitId");
				String unitName = data.getStringExtra("UnitName");
				String isDecimal = data.getStringExtra("IsDecimal");
				String lowerPrice = data.getStringExtra("LowerPrice");
				
				dataList.get(selectedPosition).put(
						ProductSelectAdapter.UNIT_NAME_KEY, unitName);
				dataList.get(selectedPosition).put("ProductUnit", unitId);
				dataList.get(selectedPosition).put("IsDecimal", isDecimal);
				dataList.get(selectedPosition).put("LowSalePrice", lowerPrice);
				
				// The price comes from the first case that applies. A NearPrice extra sets type
				// "3". A retail sale with sale-price rights takes SalePrice and keeps "1". A
				// wholesale sale with wholesale-price rights takes PFPrice and "2". Otherwise the
				// price stays "" and the type "1". The reference price is chosen by sale kind
				// alone, without the rights checks.
				String price = "";
				String refPrice = "";
				String newPriceType = "1";
				
				//当选择的单位存在该价格选项，则不需要判断单位1的权限
				if(data.hasExtra("NearPrice")){
					price = data.getStringExtra("NearPrice");
					newPriceType = "3";
				}else if(isRetailSale){
					if(PermissionUtil.hasFieldPermission(PermissionUtil.SALE_PRICE))
						price = data.getStringExtra("SalePrice");
					
				} else {
					if(PermissionUtil.hasFieldPermission(PermissionUtil.PF_PRICE)){
						price = data.getStringExtra("PFPrice");
						newPriceType = "2";
					}
				}
				
				if(isRetailSale)
					refPrice = data.getStringExtra("SalePrice");
				else
					refPrice = data.getStringExtra("PFPrice");
				
				priceType = newPriceType;
				
				// Only the first pick with the row's ProductId gets the new unit, unit name and
				// reference price.
				int size = selectedProducts.size();
				for (int i = 0; i < size; i++) {
					if (((Map) selectedProducts.get(i)).get(
							"ProductId").toString().equals(
							(dataList.get(
									selectedPosition))
									.get("ProductId").toString())) {
						((Map) selectedProducts.get(i)).put("ProductUnit",
								unitId);
						((Map) selectedProducts.get(i)).put(
								"ProductUnitName", unitName);
						((Map) selectedProducts.get(i)).put(
								"RefPrice", refPrice);
						break;
					}
				}

				((EditText) currentItemView
						.findViewById(R.id.price))
						.setText(StringUtils.formatMoney(price));
				
				//选择了单位之后更新价格
				updateSelectedProduct(dataList.get(selectedPosition).get("ProductId").toString(),
						StringUtils.formatMoney(price), null, 0,true,refPrice);
				
				// The update above passes no count, so the pick's amount was recomputed with its
				// stored SaleCount; this redraws the row with its new unit.
				adapter.notifyDataSetChanged();
				
			}else if(requestCode == addPriceRequestCode && resultCode == 3 && currentItemView != null){
				// Result code 3 marks a chosen price. currentItemView must still be set, because
				// applySelectedPrice writes into it.
				applySelectedPrice(data);
			}
		} 
		
	}

	/**
	 * 应用在选择价格界面选择的价格
	 * @param data
     */
	private void applySelectedPrice(Intent data) {
		// The price picker returns its price type under the key "SeletcedId"; it becomes priceType
		// and is written to the pick by the update below.
		priceType = data.getStringExtra("SeletcedId");
		String salePrice = data.getStringExtra("Price");
		String refPrice = data.getStringExtra("RefPrice");
		EditText productCountEt = (EditText) currentItemView
				.findViewById(R.id.amount);
		EditText productPriceEt = (EditText) currentItemView
				.findViewById(R.id.price);
		productPriceEt.setText(salePrice);
		// Type 0 stores only SalePrice, but the count box's text is passed so the amount matches
		// what is shown. For example, price 8 with count 3 gives 24 before formatMoney.
		updateSelectedProduct(dataList.get(selectedPosition).get("ProductId").toString(),
				productPriceEt.getText().toString(),
				productCountEt.getText().toString(), 0,true,refPrice);
		// Cleared so that a later price result without a newly chosen row is dropped by the guard
		// in onActivityResult.
		currentItemView = null;
	}

	public void readStateFromResponse(ServerResponse response) throws JSONException
 {
		state = response.getData().getInt(ServerResponse.STATE_KEY);
	}

	@Override
	public void showEmptyState(boolean isEmpty) {
		if (isEmpty) {
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		} else {
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}

		// The many-products tip is hidden whenever the list shows its state, if the layout
		// contains it.
		if(findViewById(R.id.large_tip) != null)
			findViewById(R.id.large_tip).setVisibility(View.GONE);
	}

	@Override
	public int getLayoutId() {

		return R.layout.merchandise_list;
	}

	@Override
	public void requestData() {
		try {
			String contactId = AppSession.getInstance()
					.getContactId();
			String sobId = AppSession.getInstance().getSobId();
			// Asks for one page using the trimmed search key, the class filter, the session's
			// contact and account set, pageNo and the page size; the base requestData runs after
			// the query is sent.
			dataService.queryProducts(searchKey.trim(), classId, "0", contactId,
					sobId, pageNo, AppConstants.PAGE_SIZE, "",queryType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		String contactName = getIntent().getStringExtra("ContactName");
		// The contact name from the starting Intent is handed to the adapter.
		return new ProductSelectAdapter(this, dataList, contactName);
	}

	@Override
	public void prepareViews() {
		// Lists the fields each product row carries; this class reads several of them back from
		// the rows, such as ProductId, IsDecimal and LowSalePrice.
		fieldNames.add("ProductId");
		fieldNames.add("ProductCode");
		fieldNames.add("ProductName");
		fieldNames.add("ProductUnit");
		fieldNames.add("ProductUnitName");
		fieldNames.add("CurStoreCount");
		fieldNames.add("ProductCostPrice");
		fieldNames.add("ProductSalePrice");
		fieldNames.add("ProductForm");
		fieldNames.add("StrPropertyValue");
		fieldNames.add("AvgCostPriceStr");
		fieldNames.add("InitStockAmt");
		fieldNames.add("InitStockCount");
		fieldNames.add("IsDecimal");
		fieldNames.add("LowSalePrice");
		fieldNames.add("LowStockCount");
		fieldNames.add("PropertyList");
		fieldNames.add("ProductImg");
		fieldNames.add("PFPrice");
		fieldNames.add("BarCode");
		fieldNames.add("ProductRemark");
		fieldNames.add("SNManage");
	}

	@Override
	public void handle(Object msgObj, MessageType msgType) {
		try {
			// Only ServerResponse messages are handled. A failed response shows its message in a
			// dialog, and a JSON error is only printed.
			if (msgObj instanceof ServerResponse) {
				ServerResponse serverResponse = (ServerResponse) msgObj;
				String action = serverResponse.getAction();
				JSONObject dataObj = null;

				if (serverResponse.getData()
						.getBoolean(ServerResponse.SUCCESS_KEY)) {// 服务器响应是否成功
					
					//查询商品成功
					if (BorrowInService.ACT_QUERY_PRODUCT.equals(action)) {
						// After a page loads, focus moves to the request_focus view and away from
						// the search box.
						onDataLoaded(serverResponse, "");
						isSearching = false;
						
						findViewById(R.id.request_focus).requestFocus();
						
					}
					else if (ActionConstants.ACT_STATE_NOTICE.equals(action)) {

						sendMessageToActivity(
								serverResponse.getData().getString(
										ServerResponse.MESSAGE_KEY),
								MessageType.SHOW_DIALOG);

						// A state notice shows its message and sets the state to 1, both here and
						// in the session.
						state = 1;
						AppSession.getInstance().setState(state);
						
					} else if (BorrowInService.ACT_QUERY_STATE.equals(action)) {
						// 读取状态
						readStateFromResponse(serverResponse);
					} else if("ACT_Bill_QueryProductCount".equals(action)){
						handleProductCountResponse(serverResponse);
					} else if("ACT_queryProductNearPriceAndUnitByClient".equals(action)){
						// Answer about one product's units and near price: Position locates its
						// list row, and ProductId identifies its pick.
						dataObj = serverResponse.getData()
								.getJSONObject("Data");

						int position = dataObj.getInt("Position");
						String productId = dataObj.getString("ProductId");

						View currentItemView = adapter.getView(position, null,
								null);

						String unitPrice = "";
						JSONArray unitArray = dataObj.getJSONArray("UnitList");

						// Only the last pick is checked, and it is written only if its ProductId
						// matches. For example, with picks [A, B], an answer for A leaves both
						// unchanged.
						int selectIndex = selectedProducts == null ? -1 : selectedProducts.size() - 1;

						String defaultUnitId = "";
						//判断是否需要更新默认单位
						if(dataObj.has("Unit")){
							defaultUnitId = dataObj.getString("Unit");

							if(dataObj.has("Price")){
								unitPrice = dataObj.getString("Price");
								priceType = "3";
							}

							//更新商品显示价格和选择的商品
							if(currentItemView != null){

								if(StringUtils.isNotEmpty(unitPrice)){

									//更新商品显示价格
									((EditText) currentItemView.findViewById(R.id.price)).setText(StringUtils.formatMoney(unitPrice));

									//更新选择商品的单价
									updateSelectedProduct(productId,StringUtils.formatMoney(unitPrice),
											null, 0,true,  isRetailSale ? dataObj.getString("SalePrice") : dataObj.getString("PFPrice"));

								}else{
									//凡是存在多单位的商品，选择了默认单位则默认都会更新价格
									updateSelectedProduct(productId,StringUtils.formatMoney(isRetailSale ? dataObj.getString("SalePrice") : dataObj.getString("PFPrice")),
											null, 0,false,  isRetailSale ? dataObj.getString("SalePrice") : dataObj.getString("PFPrice"));
								}
							}
						}else{
							//记录单位列表
							if (selectIndex >= 0 && ((Map) selectedProducts.get(selectIndex)).get("ProductId")
									.toString().equals(productId)) {
								((Map) selectedProducts.get(selectIndex)).put("UnitList",
										unitArray.toString());
							}
						}

						// The default unit is applied, and unitListLoaded marked, only for
						// products with more than one unit.
						if(unitArray.length() > 1){

							if(StringUtils.isNotEmpty(defaultUnitId)){
								//获取默认单位的售价，并更新已经选择的商品，如果单位不存在，维持原商品
								int len = unitArray.length();
								for(int i = 0;i < len;i++){
									// If the default unit is not in the list, the row and the pick
									// keep their current unit.
									if(defaultUnitId.equals(unitArray.getJSONObject(i).getString("UnitId"))){
										dataList.get(position).put("ProductUnit", defaultUnitId);

										dataList.get(position).put(ProductSelectAdapter.UNIT_NAME_KEY,
												unitArray.getJSONObject(i).getString("UnitName"));

										//更新默认单位的最低销售价
										dataList.get(position).put("LowSalePrice",
												unitArray.getJSONObject(i).getString("LowerPrice"));

										//记录当前单位
										if (selectIndex >= 0 && ((Map) selectedProducts.get(selectIndex)).get("ProductId")
												.toString().equals(productId)) {
											((Map) selectedProducts.get(selectIndex)).put("UnitList",
													unitArray.toString());

											((Map) selectedProducts.get(selectIndex)).put("ProductUnit", defaultUnitId);

											((Map) selectedProducts.get(selectIndex)).put("ProductUnitName",
													unitArray.getJSONObject(i).getString("UnitName"));

											((Map) selectedProducts.get(selectIndex)).put("RefPrice",
													isRetailSale ? unitArray.getJSONObject(i).getString("SalePrice") : unitArray.getJSONObject(i).getString("PFPrice"));

										}
										break;
									}
								}

							}

							// Marked even when no listed unit matched the default.
							unitListLoaded.put(productId, true);

						}


						adapter.notifyDataSetChanged();

					}
				} else {
					sendMessageToActivity(serverResponse.getData().getString(
							ServerResponse.MESSAGE_KEY), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handleProductCountResponse(ServerResponse serverResponse){
		try {
			// Data holds the product count. Above MAX_PRODUCT_COUNT the tip shows and the search
			// box takes focus, and after 600 ms ShowLargeTipTask hides the tip and loads; at or
			// below the limit the list loads at once.
			int productCount = serverResponse.getData().getInt("Data");
			if(productCount > AppConstants.MAX_PRODUCT_COUNT){
				findViewById(R.id.large_tip).setVisibility(View.VISIBLE);
				searchEdit.requestFocus();

				// An earlier pending tip task is cancelled, so only one can be waiting.
				if(largeTipTimer != null)
					largeTipTimer.cancel();
				largeTipTimer = new Timer();
				largeTipTimer.schedule(new ShowLargeTipTask(this),600);
			}else{
				reload();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 校验已选商品的数量
	 *
	 * @return true：校验通过 ，  其它：错误提示信息
	 */
	public String validateSelectedItems() {
		// Returns the message for the first pick whose SaleCount is 0 or less; for example, counts
		// 2 and 0 stop at the second. No picks, or a null list, pass with "true".
		if (selectedProducts != null && selectedProducts.size() != 0) {
			Map unitTemp = null;
			String productName = "";
			for(int i=0;i<selectedProducts.size();i++){
				unitTemp = (Map)selectedProducts.get(i);
				productName = unitTemp.get("ProductName").toString();
				if(StringUtils.toDouble(unitTemp.get("SaleCount").toString())<=0){
					return productName+"商品数量必须大于0";
				}
			}
		}

		return "true";
	}
	
	/**
	 * 检查输入的商品数量,和商品单价是否合法
	 * @param position
	 * @param price
	 * @param countStr
	 * @param type  0:表示验证单价 1:数量
	 * @param view
	 * @param productMap
	 * @return true：合法，其它：错误提示信息
	 */
	public static String validateSaleInput(
			String productName,int position, String price,String countStr,int type,
			View view,Map productMap) {
		try{
			// Builds one FieldValidator rule per check. Type 0 checks the unit price. Type 1
			// checks the count and, when IsDecimal is "0", also that it is a whole number. Any
			// other type builds no rules.
			JSONArray jsonArr = new JSONArray();
			if (type == 0) {
				
					
				jsonArr.put(new JSONObject()
						.put(FieldValidator.NameTag, "单价")
						.put(FieldValidator.NeedTag, true)
						.put(FieldValidator.ValueTag, price)
						.put(FieldValidator.TypeTag, 4));
				}
			if (type == 1) {
				jsonArr.put(new JSONObject()
						.put(FieldValidator.NameTag, "数量")
						.put(FieldValidator.NeedTag, true)
						.put(FieldValidator.ValueTag, countStr)
						.put(FieldValidator.TypeTag, 16));

				// 整数验证
				if ("0".equals(productMap.get("IsDecimal").toString()))
					jsonArr.put(new JSONObject()
							.put(FieldValidator.NameTag, "数量")
							.put(FieldValidator.NeedTag, true)
							.put(FieldValidator.ValueTag, countStr)
							.put(FieldValidator.TypeTag, 6)
							.put(FieldValidator.ToastPromptNameTag, "该商品数量必须输入整数"));
				
			}
				

			JSONObject validateResult = FieldValidator.validate(jsonArr);

			// On failure the validator's error text is returned; the minimum-price check runs only
			// for a valid price when checkSalePrice is 1.
			if (!validateResult.getBoolean(FieldValidator.RightTag)) {
				return validateResult.getString(FieldValidator.ErrTag);
			}else{
				if(type == 0 && checkSalePrice == 1){
					//验证单价是否小于最低价格
					String validSalePrice = validateSalePrice(position,price,productMap);
					if(!validSalePrice.equals("true")){
						return validSalePrice;
					}else{
						return "true";
					}
				}else{
					return "true";
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return "true";
	}
	
	/**
	 * 单价验证
	 * @param position
	 * @param salePrice
	 * @param map
	 */
	private static String validateSalePrice(int position,String salePrice,Map map){

		// With LowSalePrice 10, a price of 9.5 fails and 10 passes. A LowSalePrice of 0 sets no
		// minimum, so only a negative price fails.
		double sp = StringUtils.toDouble(salePrice);
		double lp = StringUtils.toDouble(map.get("LowSalePrice").toString());
		
		if(sp < 0){
				return "单价不能小于0！";
			}
		
		if(lp > 0 && sp < lp){
					return "当前售价低于最低销售价";
		}
				
		return "true";
	}
	
	/**
	 * 把选择的商品数量，信息保存到静态对象中
	 *
	 * @param position
	 * @param cr
	 * @param price
	 * @param paramMap
	 */
    public static void addSelectedProduct(int position, String cr,
                                          String price, Map paramMap) {

		String contactId = AppSession.getInstance()
				.getContactId();
		String sobId = AppSession.getInstance().getSobId();
		String curStoreCount,lowSalePrice;
		String productCode = PermissionUtil.getValue(paramMap, "ProductCode");
		String isSnManage = PermissionUtil.getValue(paramMap, "SNManage");
		String productUnit = PermissionUtil.getValue(paramMap, "ProductUnit");
		String productName = PermissionUtil.getValue(paramMap, "ProductName");
		String productId = PermissionUtil.getValue(paramMap, "ProductId");
		String productUnitName = PermissionUtil.getValue(paramMap, "ProductUnitName");
		String tempCr = PermissionUtil.getValue(paramMap, "CurStoreCount");
		String LowSalePrice = PermissionUtil.getValue(paramMap, "LowSalePrice");
		String isDecimal = PermissionUtil.getValue(paramMap, "IsDecimal");

        String productTaxRate = "";
        String productTaxAmt = "";
        String productAfterTaxAmt = "";

		lowSalePrice = LowSalePrice;
		curStoreCount = tempCr;
		
		// The amount is count times price: count 3 at 12.5 gives 37.5, stored as SaleAmt without
		// formatMoney.
		double lp = StringUtils.toDouble(lowSalePrice);
		double sp = StringUtils.toDouble(price);
		double sCount = StringUtils.toDouble(cr);
		double sa = StringUtils.mul(sCount,sp);

		saleAmount = ""+sa;

        // TaxRate is always taken from defaultSaleTaxRate, while TaxAmt and AfterTaxAmt are
        // computed only when isOpenSaleTaxRate is 1 and stay "" otherwise. With rate 13, the 37.5
        // above gives 4.875 tax and 42.375 after tax, each passed through formatMoney.
        productTaxRate = defaultSaleTaxRate;
        if (isOpenSaleTaxRate == 1) {
            productTaxAmt = StringUtils.formatMoney("" + StringUtils.mul(sa,
                    StringUtils.div(StringUtils.toDouble(productTaxRate).doubleValue(), 100.0)));
            productAfterTaxAmt = StringUtils.formatMoney("" + StringUtils.add(sa,
                    StringUtils.mul(sa, StringUtils.div(StringUtils.toDouble(productTaxRate).doubleValue(), 100.0))));

        }

		String refPrice = "";

		// RefPrice is the row's retail or wholesale list price, chosen by sale kind.
		if(isRetailSale)
			refPrice = PermissionUtil.getValue(paramMap, "ProductSalePrice");
		else
			refPrice = PermissionUtil.getValue(paramMap, "PFPrice");

		if(selectedProducts == null)
			selectedProducts = new ArrayList();

		Map productMap = new HashMap();
		productMap.put("SNManage", isSnManage);
		productMap.put("RefPrice", refPrice);
        productMap.put("TaxRate", productTaxRate);
        productMap.put("TaxAmt", productTaxAmt);
        productMap.put("AfterTaxAmt", productAfterTaxAmt);
		productMap.put("ProductCode", productCode);
		productMap.put("ProductUnitName", productUnitName);
		productMap.put("ProductUnit", productUnit);
		productMap.put("ProductName", productName);
		productMap.put("ProductId", productId);
		productMap.put("SaleAmt", saleAmount);
		productMap.put("SalePrice", price);
		productMap.put("SaleCount", cr);
		productMap.put("IsDecimal", isDecimal);
		productMap.put("ContactId", contactId);
		productMap.put("SOBId", sobId);
		productMap.put("UnitRatio", "1");
		productMap.put("CurStoreCount", curStoreCount);
		productMap.put("LowSalePrice", lowSalePrice);
		// PriceType here follows the sale kind, not the static priceType.
		if(isRetailSale)
			productMap.put("PriceType", "1");
		else
			productMap.put("PriceType", "2");
		
		// Appended without checking for a pick with the same ProductId; the find, update and
		// remove methods act only on the first match.
		selectedProducts.add(productMap);


		//提示最低销售价格
		if(checkSalePrice == 1 && sp < lp){
			ToastUtil.show(BaseActivity.baseAct, "当前售价低于最低销售价", Toast.LENGTH_LONG);
		}

	}
    
    /**
     * Returns the first pick whose ProductId equals the given id, or null when nothing is picked
     * or nothing matches.
     */
    public static Map findSelectedProduct(String productId){
    	if(selectedProducts == null)
    		return null;
    	for(int i=0;i<selectedProducts.size();i++){
    		if(((Map)selectedProducts.get(i)).get("ProductId").equals(productId))
    			return (Map)selectedProducts.get(i);
    	}
    	return null;
    }
	
	/**
	 * 更新选择的商品的单价和数量和金额和价格编码
	 * @param productId
	 * @param price
	 * @param sc
	 * @param type
	 * @param isUpdatePriceType
     * @param refPrice
     */
    public static void updateSelectedProduct(String productId,String price,String sc,int type,boolean isUpdatePriceType,String refPrice){
    	// Nothing changes while nothing is picked, or when no pick has the id.
    	if(selectedProducts == null)
    		return;
    	
    	double sAmount;
    	for(int i=0;i<selectedProducts.size();i++){
    		if(productId.equals(((Map)selectedProducts.get(i)).get("ProductId").toString())){
            	// Type 0 stores the price and type 1 the count; any other type stores neither but
            	// still recomputes the amount and tax.
            	if(type == 0){
            		((Map)selectedProducts.get(i)).put("SalePrice", price);
            	}else if(type == 1){
            		((Map)selectedProducts.get(i)).put("SaleCount", sc);
            	}
            	
            	// An empty count falls back to the stored one, and the passed price is used even
            	// for type 1. For example, type 1 with count "4" and price "2.5" gives 10 before
            	// formatMoney.
            	sc = StringUtils.isEmpty(sc) ? ((Map)selectedProducts.get(i)).get("SaleCount").toString() : sc;
            	sAmount = StringUtils.mul(StringUtils.toDouble(sc), StringUtils.toDouble(price));
            	saleAmount = StringUtils.formatMoney(""+sAmount);

            	((Map)selectedProducts.get(i)).put("SaleAmt", saleAmount);

                String productTaxRate = "";
                String productTaxAmt = "";
                String productAfterTaxAmt = "";
                // With the tax switch on, a rate of 10 on an amount of 10 gives TaxAmt 1 and
                // AfterTaxAmt 11. With it off, TaxRate and TaxAmt are cleared and AfterTaxAmt
                // equals SaleAmt.
                if (isOpenSaleTaxRate == 1) {
                    productTaxRate = defaultSaleTaxRate;
                    productTaxAmt = StringUtils.formatMoney(""+StringUtils.mul(StringUtils.toDouble(saleAmount), ((StringUtils.div(StringUtils.toDouble(productTaxRate), 100.0)))));
                    productAfterTaxAmt        = StringUtils.formatMoney("" + (sAmount + StringUtils.toDouble(productTaxRate) * sAmount / 100.0));
                } else {
                    productAfterTaxAmt = saleAmount;
                }

                ((Map)selectedProducts.get(i)).put("TaxRate",productTaxRate);
                ((Map)selectedProducts.get(i)).put("TaxAmt",productTaxAmt);
                ((Map)selectedProducts.get(i)).put("AfterTaxAmt",productAfterTaxAmt);

				// PriceType takes the current static priceType, so callers set priceType before
				// asking for this update.
				if(isUpdatePriceType){

					((Map)selectedProducts.get(i)).put("PriceType",priceType);
					((Map)selectedProducts.get(i)).put("RefPrice",refPrice);

				}
				
				return;
			}
		}

	}

	/**
	 * 移除选择的商品
	 * @param productId
	 */
	public static void removeSelectedProduct(String productId) {
    	if(selectedProducts == null)
    		return;
    	
		Map map = null;
    	for(int i=0;i<selectedProducts.size();i++){
    		
    		map = (Map)selectedProducts.get(i);
    		if(map.get("ProductId").toString().equals(productId)){
    			// Only the first pick with the id is removed.
    			selectedProducts.remove(map);
    			break;
    		}
    	}
		
	}
	
	 @Override
	 public void onClick(View v) {
	        switch (v.getId()) {
	        case R.id.btnSave:
	            saveSelectedProducts();
	            break;
	            
	        case R.id.btn_bar:
	        	// The scanner's result comes back under scanRequestCode and becomes the search
	        	// key.
	        	Intent _intent = new Intent(IntentActions.SCAN_BARCODE);
	    		startActivityForResult(_intent, scanRequestCode);
	    		break;  
	            
	        case R.id.btn_clear_search:
	            searchEdit.setText("");
	            searchKey = "";
	            reload();
	            break;

	        default:
	            break;
	        	
	        }

	    }
	 
	 private void saveSelectedProducts(){
		 if (selectedProducts != null && selectedProducts.size() > 0) {
			 
    		 String s = validateSelectedItems();
    		 if(!s.equals("true")){
    			 alert(s);
    		 }else{
    			// Each pick is handed to SaleOrderAdd.addSelectedProduct; then the local list is
    			// dropped and the screen finishes with result 1.
    			if(SaleOrderAdd.selectedProducts == null){
    				SaleOrderAdd.selectedProducts = new ArrayList();
    			}

    			for(int i=0;i<selectedProducts.size();i++){
    				SaleOrderAdd.addSelectedProduct((Map)selectedProducts.get(i));
    			}
    			
    			selectedProducts = null;

    			setResult(1);
    			finish();
    		 }
		 } else {
			 ToastUtil.show(MerchandiseSaleOrderSelectList.this, "请选择商品",Toast.LENGTH_LONG);
		 }

	 }
	 
	 /**
	  * Alerts through BaseActivity.baseAct, so it needs no instance of this class.
	  */
	 public static void alertLowSalePrice(){
		 BaseActivity.baseAct.alert("当前商品单价低于最低销售价");
	 }

	/** "新增商品": opens a new product. */
	static class AddProductClickListener implements View.OnClickListener {
		private final MerchandiseSaleOrderSelectList activity;

		AddProductClickListener(MerchandiseSaleOrderSelectList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Opens the product detail screen by an implicit Intent.
			activity.startActivity(new Intent(IntentActions.MERCHANDISE_DETAIL));
		}
	}

	/** "按分类筛选": picks a product class (request 2) to list. */
	static class ClassFilterListener implements View.OnClickListener {
		private final MerchandiseSaleOrderSelectList activity;

		ClassFilterListener(MerchandiseSaleOrderSelectList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.CLASS_SELECT);
			// The current classId goes along, and the choice returns under classRequestCode to
			// onActivityResult.
			intent.putExtra("ClassId", activity.classId);
			activity.startActivityForResult(intent, activity.classRequestCode);
		}
	}

	/** The back button: leaves without adding products. */
	static class BackClickListener implements View.OnClickListener {
		private final MerchandiseSaleOrderSelectList activity;

		BackClickListener(MerchandiseSaleOrderSelectList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Dropping the picks first means the next visit starts with none.
			selectedProducts = null;
			activity.finish();
		}
	}

	/** An emptied search box lists every product again. */
	static class SearchTextWatcher implements android.text.TextWatcher {
		private final MerchandiseSaleOrderSelectList activity;

		SearchTextWatcher(MerchandiseSaleOrderSelectList activity) {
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
			// Reloads only when the box became empty while a search key was set; clearing a box
			// whose key is already empty does nothing.
			if (s.length() == 0 && searchKey.length() > 0) {
				searchKey = "";
				activity.reload();
			}
		}
	}

	/** The keyboard's search key: lists the products matching the text. */
	static class SearchEditorActionListener implements android.widget.TextView.OnEditorActionListener {
		private final MerchandiseSaleOrderSelectList activity;

		SearchEditorActionListener(MerchandiseSaleOrderSelectList activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(android.widget.TextView v, int actionId, android.view.KeyEvent event) {
			// Any editor action, not only search, takes the box text as the key; returning true
			// consumes the action.
			searchKey = activity.searchEdit.getText().toString();
			activity.reload();
			return true;
		}
	}

	/** After the "many products" tip: hides it and lists the products. */
	static class ShowLargeTipTask extends java.util.TimerTask {
		private final MerchandiseSaleOrderSelectList activity;

		ShowLargeTipTask(MerchandiseSaleOrderSelectList activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Timer tasks run on the timer's own thread, so the view change and reload are posted
			// to the UI thread, and a finishing activity is skipped.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activity.isFinishing())
						return;
					activity.findViewById(R.id.large_tip).setVisibility(View.GONE);
					activity.reload();
				}
			});
		}
	}
}
