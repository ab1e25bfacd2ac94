/*
 * Android screen for entering a purchase order as a new order, as a copy of an existing order, or
 * as an edit of one. onCreate requests the purchase tax setting and the account-set state, and
 * every server answer comes back through handle, which dispatches on the answer's action name. A
 * state answer with no pending save calls loadInitialData, which looks up the views, builds the
 * title bar and loads either the order or the default bill data. Product rows live in the static
 * productList, which is filled by scans, by a loaded order or through addOrMergeProduct;
 * updateProductView recomputes the totals from it and redraws the rows. A save runs in this order:
 * a listener sets submitFlag and isSaveRequested, validateBuyOrder checks the form and queries the
 * state again, handleSobState sends saveBuyOrder, and the success answer stores the new id and
 * calls finishAfterAdd.
 */
package com.obbedor.wise.seller.activity.goods.buy.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.BuyOrderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedOrderAdd extends BaseActivity implements View.OnClickListener{
	private String logTag = "PurchasedAddActivity" ;
	private String permissionCode =  "120102";
	/**
	 * Used to read an order by id and to send the final save; requester sends every other query,
	 * and both services report back through handle.
	 */
	private BuyOrderService submitter = null;
	private BorrowInService requester = null;
	String tempText = "";
	/**
	 * Only the save listeners set this, and nothing resets it, so every later account-set state
	 * answer goes to the save branch of handleSobState instead of reloading the form.
	 */
	boolean isSaveRequested = false;//是否已请求保存进货单
	FormEditText shouldPayAmtEdit= null;
	FormEditText otherAmtEdit = null;
	FormEditText buyAmtEdit = null;
	/**
	 * Sum of amount plus tax over all rows, written by updateTotals and read by updatePayAmt as
	 * the base of the payable amount.
	 */
	String taxTotal= "";
	/**
	 * Together with afterTaxAmtStr, holds the values computed for the last product that
	 * addProductFromJson added or merged.
	 */
	private String taxAmtStr = "";
	boolean isEnabled = true;
	private String afterTaxAmtStr = ""; 
	private String totalBuyAmt = "";
	/**
	 * The last successful product-by-code answer, stored before handleScannedProduct processes it.
	 */
	JSONObject pendingData = null;
	/**
	 * Stays empty until a buyer is picked or loaded from an order; while it is empty, the buyer
	 * picker preselects the session user.
	 */
	private String buyUserId = "";
	private DropDownView buyUserDropDown = null;//进货员
	private FormEditText billNoEdit = null;
	FormCanEditSpinner supplierSpinner = null;

	private boolean isBaseInfoShown = false;
	private TitleBarView titleBar = null;
	/**
	 * Static, so it outlives this activity and is shared with any caller of addOrMergeProduct;
	 * each row is a Map keyed by field name. It is cleared on load, on confirmed exit and after a
	 * successful save.
	 */
	public static List productList = new ArrayList();//商品列表
	String buyId = "";//编辑与复制进货单的进货单ID
	AutoCompleteTextView supplierInput = null;
	private boolean isRefreshOnRestart = true;//返回本页时是否刷新商品列表
	private boolean isSubmitting = false;//是否正在提交信息
	/**
	 * Parallel lists: the title at each index belongs to the listener at the same index, and both
	 * are handed together to the title bar's more menu.
	 */
	List moreMenuTitles = new LinkedList();
	List moreMenuActions = new LinkedList();
	private boolean isEditMode = false;//是否为编辑进货单
	/**
	 * Passed as the last argument of saveBuyOrder; the save-and-audit listener sets it to 1 and
	 * the other save listeners set it to 0.
	 */
	int submitFlag = 0;
	/**
	 * Static rate applied to products being added; it is reset to defaultPurchaseTaxRate before
	 * each add and compared by findProductIndex, so rows carrying another rate never merge.
	 */
	public static String currentTaxRate = "";
	/**
	 * Set by both save-and-new listeners; handlePrintSetting then starts a fresh instance of this
	 * screen instead of only finishing.
	 */
	boolean isFromList = false;
	
	/**
	 * Set when the add-order answer succeeds; together with isSubmitting it keeps handleSobState
	 * from sending a second save.
	 */
	private boolean isSaved = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchased_order_save);
		supplierSpinner = (FormCanEditSpinner)findViewById(R.id.supplierId);
		// User type 2 skips the session timeout check and hides the supplier line; for every other
		// type, the timeout dialog appears when the session has expired.
		if(2 != PermissionUtil.getUserType()){
			if(AppSession.getInstance().isTimeout()){
				showTimeoutDialog();
			}
		}else{
			supplierSpinner.setLineVisible(false);
		}
		
		// An instance started by handlePrintSetting after a save-and-new carries PrintLastBusi and
		// LastBuyId, so it first offers to print the order saved just before.
		if(getIntent().hasExtra("PrintLastBusi")){
			String lastBuyId = getIntent().getStringExtra("LastBuyId");
			confirm("立即打印该单据吗？", "确定", "取消", 
					new PrintLastBusiListener(this,lastBuyId),null);
		}
		
		// The spinner's text view, kept so its focus can be switched off and back on while a
		// supplier is set from a picker or from the default.
		supplierInput = ((FormCanEditSpinner)findViewById(R.id.supplierId)).getValueView();
		
		if(!PermissionUtil.hasPermission(permissionCode,PermissionUtil.PERMISSION_ADD)){//没有该权限时，供应商设置为不可编辑
			supplierSpinner.setCanEdit(false);
		}
		
		submitter = new BuyOrderService(this);
		requester = new BorrowInService(this);
		
		// Only the tax setting and the account-set state are requested here; views, title bar and
		// order data are set up later in loadInitialData, once the state answer reaches
		// handleSobState with no save pending.
		requestInitialData();
		querySOBState();
	}
	
	/**
	 * 初始化各视图元素
	 */
	private void initViews(){
		// These fields stay null until loadInitialData calls this method, so updateProductView,
		// updateTotals and updatePayAmt depend on the state answer having arrived.
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		otherAmtEdit = ((FormEditText)findViewById(R.id.otherAmt));
		buyUserDropDown = (DropDownView)findViewById(R.id.buyUser);
		billNoEdit = ((FormEditText)findViewById(R.id.BillNo));
		shouldPayAmtEdit = (FormEditText)findViewById(R.id.purchased_should_payamt);
		otherAmtEdit = ((FormEditText)findViewById(R.id.otherAmt));
		buyAmtEdit = ((FormEditText)findViewById(R.id.buyAmt));
	}
	
	
	/**
	 * 初始化标题栏
	 */
	private void initTitleBar(){
		// Edit mode takes precedence; otherwise an empty buyId means a new order and a set buyId
		// means a copy of an existing order.
		if(isEditMode){
			titleBar.setTitle("编辑进货订单");
		}else{
			if(StringUtils.isEmpty(buyId)){
				titleBar.setTitle("新增进货订单");
			}else{
				titleBar.setTitle("复制新增进货订单");
			}
		}
		// The save button starts disabled, and so does the more menu; updateProductView enables
		// both only once the product list is non-empty.
		titleBar.setRightFirstButton(R.drawable.title_finish_btn, new SaveClickListener(this),"保存");
		titleBar.setBtnRightFirst(false);
		titleBar.setBtnLeftOnClickListener(new BackClickListener(this));
		
		moreMenuTitles.add("保存并审核");
		moreMenuActions.add(new SaveAndAuditListener(this));
		
		// With a buyId, edit mode offers only save-and-audit in the more menu, while a copy also
		// offers save-and-new; a new order gets both, with its own save-and-new listener.
		if(StringUtils.isNotEmpty(buyId)){
			if(!isEditMode){
				moreMenuTitles.add("保存并新增");
				moreMenuActions.add(new SaveAndNewListener(this));
			}
			titleBar.setRightThirdMenu(R.drawable.title_more_btn, moreMenuActions,moreMenuTitles,"更多");
			titleBar.setBtnRightThird(false);
		}else{
			moreMenuTitles.add("保存并新增");
			moreMenuActions.add(new SaveAndNewOnlyListener(this));
			titleBar.setRightThirdMenu(R.drawable.title_more_btn, moreMenuActions,moreMenuTitles,"更多");
			titleBar.setBtnRightThird(false);
		}
		
		buyUserDropDown.setOnClickListener(this);
		((LinearLayout)findViewById(R.id.add_product)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.ll_code_btn)).setOnClickListener(this);
		findViewById(R.id.show_base_data).setOnClickListener(this);
		
		otherAmtEdit.addTextWatcher(new OtherAmtChangeListener(this));
		
		// The buyer defaults to the logged-in user; buyUserId stays empty, and the buyer picker
		// treats an empty id as that same user.
		String userName = AppSession.getInstance().getUserName();
		buyUserDropDown.setSelectedValue(AppSession.getInstance().getUserId(), userName);
	}

	/**
	 * 加载初始化数据
	 */
	private void loadInitialData(){
		Intent intent = getIntent();
		// The static list may still hold rows from an earlier instance, so it is emptied before
		// any order is loaded.
		productList.clear();
		buyId = intent.getStringExtra("BuyId");
		isEditMode = intent.getBooleanExtra("IsEditOrder", false);
		
		initViews();
		initTitleBar();
		
		LogUtil.debug(logTag, "Buy:" + buyId);
		
		// With a BuyId, the order is fetched and then filled in by handleBuyOrderDetail; a copy
		// also gets a fresh bill number and supplier list, while edit mode requests neither here.
		// Without a BuyId, a new order gets the default bill info and the branch's default
		// supplier, which applyDefaultSupplier applies.
		if(StringUtils.isNotEmpty(buyId)){
			try{
				submitter.queryBuyOrderById(buyId,"");
				
				if(!isEditMode){
					loadDefaultBillInfo();
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			loadDefaultBillInfo();
			try{
				requester.queryDefaultSupplier(AppSession.getInstance().getBranchId());
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 刷新商品列表视图
	 */
	private void refreshProductList(){
		LinearLayout listView = (LinearLayout)findViewById(R.id.listView);
		// Rows are rebuilt from scratch on each call, so each row's listeners capture the index
		// the row has at this moment.
		listView.removeAllViews();
		for (int i = 0,size = productList.size(); i < size; i++) {
			View rowView = getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
			Map product = (Map) productList.get(i);
			
			// The first row hides its top divider, so the list does not begin with a line.
			if(i==0) rowView.findViewById(R.id.top_line).setVisibility(View.GONE);
			else rowView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			
			TextView productName = (TextView)rowView.findViewById(R.id.productName);//商品名称
			productName.setText(String.valueOf(product.get(ProductKeys.PRODUCT_NAME)));
			String productId = product.get(ProductKeys.PRODUCT_ID).toString();
			TextView totalAmt = (TextView)rowView.findViewById(R.id.totalAmt);//小计金额
			totalAmt.setText(StringUtils.formatAmount(product.get(BorrowKeys.BUY_AMT).toString()));
			
			TextView price = (TextView)rowView.findViewById(R.id.price);
			price.setText(StringUtils.formatPrice(product.get(BorrowKeys.BUY_PRICE).toString()));
			
			TextView count = (TextView)rowView.findViewById(R.id.count);
			String countStr = product.get(BorrowKeys.BUY_COUNT).toString();
			
			if(product.get(BorrowKeys.IS_DECIMAL).equals("1")){//是否允许小数
				countStr = StringUtils.formatCount(StringUtils.toDouble(countStr));
			}
			
			count.setText(countStr + StringUtils.formatUnit((String)product.get(ProductKeys.PRODUCT_UNIT_NAME)));
			
			// A tap opens the row for editing; a long press asks whether to remove the row at this
			// index.
			rowView.findViewById(R.id.item_main).setOnClickListener(new ProductItemClickListener(this, productId, product, i));
			rowView.findViewById(R.id.item_main).setOnLongClickListener(new ProductItemLongClickListener(this, i));
			
			listView.addView(rowView);
		}
	}
	
	/**
	 * 确认退出
	 */
	final void confirmExit(){
		// With no products there is nothing to lose, so the screen closes without asking;
		// otherwise the user must confirm.
		if(productList.size() <= 0){
			finish();
			productList.clear();
		}else
			confirm("您的数据未保存，确定离开?", 
							"确定", "取消", new ExitConfirmListener(this), new ExitCancelListener(this));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key always goes through confirmExit and is consumed, so the platform does not
		// finish the activity on its own.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
        	return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onRestart() {
		LogUtil.info(logTag, "onRestart");
		// On return from another screen, the rows and totals are redrawn so changes made to the
		// static productList meanwhile appear; a return from the buyer picker skips one redraw and
		// then turns redrawing back on for the next return.
		if(isRefreshOnRestart){
			updateProductView();
		}else
			isRefreshOnRestart = true;
		super.onRestart();
	}
	
	/** 检查供应商是否已经输入或选择 */
	private boolean checkSupplierSelected(){
		// Only checks that the spinner's text is non-empty; adding products, by list or by scan,
		// is allowed only after this check passes.
		if(StringUtils.isNotEmpty(supplierSpinner.getText()))
			return true;
		else{
			Toast.makeText(baseAct, "请先输入/选择供应商信息", Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
	public void loadDefaultBillInfo(){
		try {
		((DropDownView)findViewById(R.id.buyDate)).setText(DateUtil.getCurrentDateTime());
		((DropDownView)findViewById(R.id.buyDate)).setShowHMS(true);
		// Sets the purchase date to the current date and time with seconds shown, then requests a
		// bill number (except in edit mode) and the supplier list.
		String submitType = "24";
		String contactId = AppSession.getInstance().getContactId();
		String sobId = AppSession.getInstance().getSobId();
		if(!isEditMode){//编辑进货单不请求单号
			// The answer is shown by showBillNo, and the supplier list answer is handled by
			// loadSupplierList, both reached through handle.
			requester.queryBillNo(submitType,contactId,sobId);
		}
		requester.querySupplierList();
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 开始设置单据基础信息
	 * */
	public void showBillNo(ServerResponse response) throws JSONException{
		// Writes the number to both the summary text and the bill number field; validateBuyOrder
		// and the save read the field.
		JSONObject jo = response.getResult().getJSONObject(ServerResponse.KEY_DATA);
		String billNo = jo.getString(BorrowKeys.BILL_NO);
		((TextView)findViewById(R.id.billNo_txt)).setText(billNo);
		((FormEditText)findViewById(R.id.BillNo)).setText(billNo);
	}

	public void handleScannedProduct(JSONObject data) {
		try{
		// When HasData is true, the product joins the list with a count of 1 and the screen is
		// redrawn; otherwise a toast reports that nothing was found.
		JSONObject jo = data.getJSONObject(ServerResponse.KEY_DATA);
		if(jo.getBoolean("HasData")){
			addProductFromJson(jo,1,false);
			updateProductView();
		}else{
			ToastUtil.show(this, "未扫描到商品", Toast.LENGTH_LONG);
		}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * 将服务器端返回的Json构造为页面底部列表所需的Map，并添加到商品列表(productList)中
	 */
	public void addProductFromJson(JSONObject jo, double amount, boolean removeSN) {
		try{
		String productId = jo.getString("ProductId");
		String buyPrice = jo.getString("BuyPrice");
		String unitId = jo.getString("UnitId");
		if("0".equals(PermissionUtil.getValue(jo,"IsMain"))){
			unitId = jo.getString("curUnitId");
		}
		
		// Rows match on product id, unit, price and the current static tax rate; at this point
		// buyPrice is still the server's raw value, before the zero-price rule below is applied.
		int index = findProductIndex(productId, unitId, buyPrice);
		if(index != -1){//productList中已经存在该商品:数量叠加，金额字段更新
			Map currentProduct = (Map) productList.get(index);
			
			// Merge example: a stored count of "2", amount 1, price 12.5 and rate 13 give count 3,
			// BuyAmt 37.5, TaxAmt 4.875 and AfterTaxAmt 42.375, each passed through formatDecimal.
			// The row's TaxRate entry itself is not rewritten.
			double tempCount = StringUtils.toDouble((String)currentProduct.get("BuyCount")); 
			tempCount = StringUtils.add(tempCount, amount);
			currentProduct.put("BuyCount", StringUtils.formatCount(tempCount));
			
			double tempAmt = StringUtils.multiply(tempCount, StringUtils.toDouble(buyPrice));
			currentTaxRate = defaultPurchaseTaxRate;
			//更新税率和税额
			double taxAmt = StringUtils.multiply(tempAmt, StringUtils.divide(StringUtils.toDouble(currentTaxRate), 100.0));
			taxAmtStr = StringUtils.formatDecimal(taxAmt + "");
			currentProduct.put("TaxAmt", taxAmtStr);
			
			afterTaxAmtStr = StringUtils.formatDecimal((taxAmt + tempAmt) + "");
			currentProduct.put("AfterTaxAmt", afterTaxAmtStr);
			currentProduct.put("BuyAmt", StringUtils.formatDecimal(tempAmt + ""));//更新金额
			
			// Serial numbers merge only into a row that is SN-managed and already has an SNList;
			// the incoming array's entries are appended to that row's array in place.
			if(currentProduct.get("SNManage").equals("1")&&
					currentProduct.containsKey("SNList")){
				JSONArray snList = jo.getJSONArray("SNList");
				
				JSONArray snListHad = (JSONArray)currentProduct.get("SNList");
				for(int i = 0; i < snList.length(); i++){
					snListHad.put(snList.get(i));
				}
			}
		}else{//productList中不存在该商品
			Map product = new HashMap();
			// A missing field throws JSONException, which is caught at the end of the method, and
			// the product is then not added.
			int sNManage = jo.getInt("SNManage");
			String productCode = jo.getString("ProductCode");
			String productName = jo.getString("ProductName");
			String unitName;
			String unitRatio;
			
			// When IsMain is "0", the unit name, ratio and id come from the cur* fields of the
			// answer instead of the plain ones.
			if("0".equals(PermissionUtil.getValue(jo,"IsMain"))){
				unitName = jo.getString("curUnitName");
				unitRatio = jo.getString("curUnitRatio");
				unitId = jo.getString("curUnitId");
			}else{
				unitName = jo.getString("UnitName");
				unitRatio = jo.getString("UnitRatio");
			}
			
			// With no price, or without permission to view buy prices, the row is priced at zero,
			// so its amount and tax are zero as well.
			if(StringUtils.isEmpty(buyPrice)||!PermissionUtil.isAllowed(PermissionUtil.VIEW_BUY_PRICE)){
				buyPrice = "0.00";
			}
			
			String isDecimal = jo.getString("IsDecimal");
			String contactId = AppSession.getInstance().getContactId();
			String sOBId = AppSession.getInstance().getSobId();
			String curStoreCount = jo.getString("CurStoreCount");
			// New row example: price 12.50, amount 2 and rate 13 give BuyAmt 25, TaxAmt 3.25 and
			// AfterTaxAmt 28.25.
			double buyAmt =  StringUtils.toDouble(buyPrice) * amount;
			
			currentTaxRate = defaultPurchaseTaxRate;
			double taxAmt = StringUtils.toDouble(currentTaxRate)*buyAmt/100;
			
			taxAmtStr = StringUtils.formatDecimal(taxAmt+"");
			
			double afterTaxAmtDouble = StringUtils.add(taxAmt, buyAmt);
			
			afterTaxAmtStr = StringUtils.formatDecimal(afterTaxAmtDouble+"");
			
			product.put("SNManage", sNManage+"");
			product.put("TaxRate", currentTaxRate);
			product.put("TaxAmt", taxAmtStr);
			product.put("AfterTaxAmt", afterTaxAmtStr);
			product.put("ProductCode", productCode);
			product.put("ProductUnitName", unitName);
			product.put("ProductUnit", unitId);
			product.put("UnitRatio", unitRatio);
			product.put("ProductName", productName);
			product.put("ProductId", productId);
			product.put("BuyAmt", StringUtils.formatDecimal(buyAmt+""));//小计金额
			product.put("BuyPrice", StringUtils.formatDecimal(buyPrice+""));
			product.put("BuyCount", StringUtils.formatCount(amount));
			product.put("ContactId", contactId);
			product.put("IsDecimal", isDecimal);
			product.put("CurStoreCount", curStoreCount);
			product.put("SOBId", sOBId);
			productList.add(product);
		}
		
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 将商品Map添加到商品列表中，已存在相同商品时叠加数量并更新金额
	 */
	public static void addOrMergeProduct(Map product){
		// Follows the same merge rule as addProductFromJson, but for a ready Map. An empty price
		// counts as "0.00" only for matching and for the merged amount; an unmatched map is
		// appended as given.
		if(productList == null){
			productList = new ArrayList();
		}
		String buyPrice = (String)product.get("BuyPrice");
		double buyCount = StringUtils.toDouble((String)product.get("BuyCount"));
		if(StringUtils.isEmpty(buyPrice)){
			buyPrice = "0.00";
		}
		int index = findProductIndex((String)product.get("ProductId"), (String)product.get("ProductUnit"), buyPrice);
		if(index != -1){
			Map currentProduct = (Map)productList.get(index);
			double tempCount = StringUtils.add(StringUtils.toDouble((String)currentProduct.get("BuyCount")), buyCount);
			currentProduct.put("BuyCount", StringUtils.formatCount(tempCount));
			double tempAmt = StringUtils.multiply(tempCount, StringUtils.toDouble(buyPrice));
			// The merged totals use the incoming price, which equals the stored price after
			// formatting, together with the default tax rate.
			currentTaxRate = defaultPurchaseTaxRate;
			double taxAmt = StringUtils.multiply(tempAmt, StringUtils.divide(StringUtils.toDouble(currentTaxRate), 100.0));
			currentProduct.put("TaxAmt", StringUtils.formatDecimal(taxAmt + ""));
			currentProduct.put("AfterTaxAmt", StringUtils.formatDecimal((taxAmt + tempAmt) + ""));
			currentProduct.put("BuyAmt", StringUtils.formatDecimal(tempAmt + ""));
			// The incoming map must carry an SNList JSONArray whenever the matched row is
			// SN-managed and already has a list.
			if(currentProduct.get("SNManage").equals("1") && currentProduct.containsKey("SNList")){
				JSONArray snList = (JSONArray)product.get("SNList");
				JSONArray snListHad = (JSONArray)currentProduct.get("SNList");
				for(int i = 0; i < snList.length(); i++){
					try {
						snListHad.put(snList.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			productList.add(product);
		}
	}
	
	/**
	 * Linear scan that returns the first row with equal product id and unit whose BuyPrice and
	 * TaxRate, each passed through formatDecimal, equal the given price and the static
	 * currentTaxRate; it returns -1 when no row matches. Every row needs BuyPrice and TaxRate
	 * entries, because toString is called on both.
	 */
	private static int findProductIndex(String productId, String unitId,String buyPrice) {
		for (int i = 0; i < productList.size(); i++) {
			Map p = (Map)productList.get(i);
			if(productId.equals(p.get("ProductId"))
				&& unitId.equals(p.get("ProductUnit"))
				&& StringUtils.formatDecimal(buyPrice).equals(StringUtils.formatDecimal((p.get("BuyPrice").toString())))
				&& StringUtils.formatDecimal(currentTaxRate).equals(StringUtils.formatDecimal((p.get("TaxRate").toString())))){
				return i;
			}
		}
		return -1;
	}

	public void finishAfterAdd(){
		// Result code 1 is reported to the caller after a successful add; the static list is
		// emptied so the next instance starts blank, and then a query is sent whose answer comes
		// back through handle.
		setResult(1);
		productList.clear();
		try {
			requester.queryBuyUserList("10");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载供应商列表
	 * @param response
	 * @throws JSONException 
	 */
	public void loadSupplierList(ServerResponse response) throws JSONException{
		// Builds one [id, name] pair per supplier, in server order, as the spinner's choices; an
		// empty answer gives an empty choice list.
		JSONArray ja = response.getResult().getJSONArray(ServerResponse.KEY_DATA);
		
		String[][] contacts = new String[ja.length()][2];
		for(int i=0;i<ja.length();i++){
			String[] c = new String[2];
			JSONObject jo =  ja.getJSONObject(i);
			c[0] = jo.getString(BorrowKeys.SUPPLIER_ID);
			c[1] = jo.getString(BorrowKeys.SUPPLIER_NAME);
			contacts[i] = c;
		}
		((FormCanEditSpinner)findViewById(R.id.supplierId)).setDataArray(contacts);
	}
	
	/**
	 * 恢复供应商可编辑状态，未填写供应商时设置默认供应商
	 */
	private void applyDefaultSupplier(JSONObject data){
		// The supplier field is re-enabled on every answer, even one without defaults; the first
		// entry of DefaulstSupplierList is applied only while the field is still empty, so a
		// supplier already typed or picked is kept.
		try {
			supplierSpinner.setClickable(true);
			supplierInput.setFocusable(true);
			supplierInput.setFocusableInTouchMode(true);
			supplierSpinner.setBtnEnabled(true);
			if(StringUtils.isEmpty(supplierSpinner.getText()) && data.has("DefaulstSupplierList")){
				JSONArray suppliers = data.getJSONArray("DefaulstSupplierList");
				if(suppliers.length() > 0){
					supplierSpinner.setSelectedItem(suppliers.getJSONObject(0).getString("SupplierId"),
							suppliers.getJSONObject(0).getString("SupplierName"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 校验进货单数据
	 * */
	public void validateBuyOrder(){
		try{
			String buyDate = ((DropDownView)findViewById(R.id.buyDate)).getText();
			FormCanEditSpinner fcSpinner = (FormCanEditSpinner)findViewById(R.id.supplierId);
			String supplierId = fcSpinner.getText();
			String billNo = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();
			// Each rule is a JSON object holding a name, a required flag, a value and an optional
			// type or maximum length. The supplier text is checked twice, once without a type and
			// once with type 3, and the other charges are optional but limited to 10 characters.
			JSONArray ja = new JSONArray();
			JSONObject jo = new JSONObject();
			jo.put(FieldValidator.KEY_NAME, "进货编号").put(FieldValidator.KEY_REQUIRED, true).put(FieldValidator.KEY_VALUE, billNo).put(FieldValidator.KEY_TYPE, 4);
				ja.put(jo);
			jo = new JSONObject();
			jo.put(FieldValidator.KEY_NAME, "供应商").put(FieldValidator.KEY_REQUIRED, true).put(FieldValidator.KEY_VALUE, supplierSpinner.getText());
				ja.put(jo);
			jo = new JSONObject();
			jo.put(FieldValidator.KEY_NAME, "进货日期").put(FieldValidator.KEY_REQUIRED, true).put(FieldValidator.KEY_VALUE, buyDate).put(FieldValidator.KEY_TYPE, 2);
				ja.put(jo);
			jo = new JSONObject();
			jo.put(FieldValidator.KEY_NAME, "供应商").put(FieldValidator.KEY_REQUIRED, true).put(FieldValidator.KEY_VALUE, supplierId).put(FieldValidator.KEY_TYPE, 3);
				ja.put(jo);
			jo = new JSONObject();
			jo.put(FieldValidator.KEY_NAME, "其他费用").put(FieldValidator.KEY_REQUIRED, false).put(FieldValidator.KEY_VALUE, otherAmtEdit.getText()).put(FieldValidator.KEY_MAX_LENGTH, 10);
				ja.put(jo);
				
			// Passing the rules saves nothing yet: the account-set state is queried, and its
			// answer reaches handleSobState, which submits because isSaveRequested is set. Any
			// exception is only printed.
			jo = FieldValidator.validate(ja);
			if(!jo.getBoolean(FieldValidator.KEY_VALID)){
				alert(jo.getString(FieldValidator.KEY_MESSAGE));
			}else{
				querySOBState();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 处理期初状态
	 * */
	public void handleSobState(ServerResponse response) throws JSONException{
		// The state is stored in the inherited field: 0 asks the user to open the account set, 2
		// blocks the screen and closes it on OK, and any other value continues.
		state = response.getResult().getInt(ServerResponse.KEY_DATA);
		switch (state) {
		case 0:
			showOpenOsDialog("当前账套为期初状态，请先进行开账操作！");
			break;
		
		case 2:
			alert("当前账套为封账状态，不能使用该功能",new CloseDialogListener(this));
			break;
		default:
			// The same answer serves two purposes: after a save request it sends the order;
			// otherwise it is the load that follows onCreate, and it fills the form.
			if(isSaveRequested){
				String buyDate = ((DropDownView)findViewById(R.id.buyDate)).getText();
				
				String buyUserId1 =  buyUserDropDown.getSelectValue();
				String SupplierId =  ((FormCanEditSpinner)findViewById(R.id.supplierId)).getText();

				String otherAmt =  ((FormEditText)findViewById(R.id.otherAmt)).getText();
				String buyRemark =  ((FormRemarkEditText)findViewById(R.id.buyRemark)).getText().toString();
				String billNo = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();
				// The payable amount comes from updatePayAmt, and the tax amount field read just
				// below comes from updateTotals.
				String shouldPayAmt = shouldPayAmtEdit.getText();
				String handerId = AppSession.getInstance().getUserId();					
				String contactId = AppSession.getInstance().getContactId();
				String sobId = AppSession.getInstance().getSobId();
				String rateAmt = ((FormEditText)findViewById(R.id.rateAmt)).getText();
				String buyAmt = buyAmtEdit.getText().toString();
				// A save is sent only when none is in flight and none has succeeded; a repeated
				// tap shows the same-submit tip instead. Only a failed answer in handle clears
				// isSubmitting again.
				if(!isSubmitting && !isSaved){
					isSubmitting = true;
					// Edit mode sends the existing buyId; a new or copied order sends an empty id.
					submitter.saveBuyOrder((isEditMode?buyId:""),shouldPayAmt, otherAmt, billNo, buyDate, SupplierId, 
							buyUserId1, handerId, buyAmt, buyRemark, contactId,sobId,productList
							,isOpenPurchaseTaxRate,rateAmt,submitFlag);
				}else{
					ToastUtil.show(this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
				}
			}else{
				loadInitialData();
			}
		
		}
	}
	
	/**
	 * 根据打印设置决定保存后是否立即打印
	 */
	private void handlePrintSetting(ServerResponse response) throws JSONException{
		JSONObject setting = response.getResult().getJSONObject(ServerResponse.KEY_DATA);
		// Without HasData, the setting counts as "0"; printing is offered only for NowPrint "1"
		// together with print permission on buyOrderMenuId.
		String nowPrint = setting.getBoolean("HasData") ? setting.getJSONObject("SettingData").getString("NowPrint") : "0";
		if("1".equals(nowPrint) && PermissionUtil.hasPermission(buyOrderMenuId, PermissionUtil.PERMISSION_PRINT)){
			// After a save-and-new, a fresh instance is started carrying PrintLastBusi and the
			// saved buyId, its onCreate asks about printing, and this instance finishes.
			if(isFromList){
				Intent intent = new Intent();
				intent.setAction("com.obbedor.wise.seller.action.PurchasedOrderAdd");
				intent.putExtra("PrintLastBusi", true);
				intent.putExtra("LastBuyId", buyId);
				startActivity(intent);
				finish();
			}else{
				confirm("立即打印该单据吗？", "确定", "取消",
						new PrintConfirmListener(this), new PrintCancelListener(this));
			}
		}else{
			// Without printing, a save-and-new still starts a blank instance, and this screen
			// finishes in either case.
			if(isFromList){
				Intent intent = new Intent();
				intent.setAction("com.obbedor.wise.seller.action.PurchasedOrderAdd");
				startActivity(intent);
			}
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// A result without an Intent is ignored for every request code.
		if(data == null) return;
		// Code 10 is the barcode scan started from onClick; only RESULT_OK with a non-empty
		// SCAN_RESULT queries the product, and the answer comes back as ACT_QUERY_PRODUCT_BY_CODE.
		if(10 == requestCode){
			if(resultCode == RESULT_OK){
				String productCode = data.getStringExtra("SCAN_RESULT");
				if(StringUtils.isNotEmpty(productCode)){
					try{
						requester.queryProductByCode(productCode, "", "1", "", "1","1" );
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}else if(11 == requestCode){
			// Code 11 returns a picked supplier in RelateId and RelateName, with no check of
			// resultCode; focus on the text input is switched off while the spinner is set and
			// switched back on afterwards.
			if(data.hasExtra("RelateId")){
				supplierInput.setFocusable(false);
				supplierInput.setFocusableInTouchMode(false);
				String relatedId = data.getStringExtra("RelateId");
				String relatedName = data.getStringExtra("RelateName");
				((FormCanEditSpinner)findViewById(R.id.supplierId)).setSelectedItem(relatedId,relatedName);
				supplierInput.setFocusableInTouchMode(true);
				supplierInput.setFocusable(true);
			}
		}else if(3 == requestCode){
			// Code 3 is the buyer picker started from onClick; its Id and Name become the selected
			// buyer, with no check of resultCode.
			buyUserId = data.getStringExtra("Id");
			String ownerName = data.getStringExtra("Name");
			buyUserDropDown.setSelectedValue(buyUserId, ownerName);
		}
	}
	
	@Override
	public void handle(Object message, MessageType messageType) {
		try{
			// Only ServerResponse messages are handled; any other message is ignored.
			if(message instanceof ServerResponse){
			ServerResponse response = (ServerResponse)message;
			if(response.getResult().getBoolean(ServerResponse.KEY_SUCCESS)){
				// On success, the state answer and the supplier list answer are tested by separate
				// if statements, and the remaining actions by one else-if chain that begins with
				// the bill number.
				if (BorrowInService.ACT_QUERY_SOB_STATE.equals(response.getAction())){
					handleSobState(response);
				}
				
				if (BorrowInService.ACT_QUERY_SUPPLIER_LIST.equals(response.getAction())){
					loadSupplierList(response);//加载供应商
				}
				
				if(BorrowInService.ACT_QUERY_BILL_NO.equals(response.getAction())){
					showBillNo(response);
				}
				else if (ActionConstants.ACT_OPEN_SOB.equals(response.getAction())){
					sendMessageToActivity(response.getResult().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
				
					// After the account set is opened, the state is set to 1 both here and in the
					// session, so later checks treat it as open.
					state = 1;
					AppSession.getInstance().setSobState(state);
				}
				else if("ACT_BuyOrder_AddBuyOrder".equals(response.getAction())){
					// isSaved blocks further submits from handleSobState; the returned Data is the
					// saved order's id, kept in buyId for printing.
					isSaved = true;
					JSONObject dataObj = response.getResult();
					String responePrompt = dataObj.getString(ServerResponse.KEY_MESSAGE);
					Toast.makeText(this, responePrompt, Toast.LENGTH_LONG).show();
					buyId = dataObj.getString("Data");

						finishAfterAdd();
					
				}
				else if(BorrowInService.ACT_QUERY_PRODUCT_BY_CODE.equals(response.getAction())){
					pendingData = response.getResult();
					handleScannedProduct(pendingData);
				}else if("ACT_BuyOrder_QueryBuyOrderById".equals(response.getAction())){
					handleBuyOrderDetail(response);
				}else if(BorrowInService.ACT_QUERY_DEFAULT_SUPPLIER.equals(response.getAction())){//获取默认供应商
					applyDefaultSupplier(response.getResult().getJSONObject("Data"));
					 
				}else if("ACT_getSettingByUserIdAndType".equals(response.getAction())){
					handlePrintSetting(response);
				}else if("ACT_Config_TaxRate_Buy".equals(response.getAction())){
					JSONObject jsonObject = response.getResult();
					String Data = "Data";
					
					// ConfigValue 1 turns purchase tax on and uses its TaxRate as both the default
					// and the current rate; any other value sets the default to "0" and leaves
					// currentTaxRate unchanged.
					isOpenPurchaseTaxRate = jsonObject.getJSONObject(Data).getInt("ConfigValue");
					if(isOpenPurchaseTaxRate == 1){
						defaultPurchaseTaxRate = jsonObject.getJSONObject(Data).getString("TaxRate");
						currentTaxRate = defaultPurchaseTaxRate;
					}else
						defaultPurchaseTaxRate = "0";
				}
				
			}else{
				// A failed save or print-setting answer clears isSubmitting so the save can be
				// tried again; every failure message is shown as a dialog.
				if("SaleAndStorageBusiness.saveBuyBill".equals(response.getAction()) 
						|| "ACT_BuyOrder_AddBuyOrder".equals(response.getAction())
						|| "ACT_getSettingByUserIdAndType".equals(response.getAction())){
					isSubmitting = false;
				}
				sendMessageToActivity(response.getResult().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
			}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 处理进货单详情
	 * @param response
	 * @throws JSONException 
	 */
	public void handleBuyOrderDetail(ServerResponse response) throws JSONException{
		JSONObject dataObj = response.getResult().getJSONObject(ServerResponse.KEY_DATA);
		JSONArray products = dataObj.getJSONArray(BorrowKeys.PRODUCT_LIST);
		String isOpenPurchaseTaxRateTemp = "";
		if(dataObj.has("IsOpenTaxRate")){
			isOpenPurchaseTaxRateTemp = dataObj.getString("IsOpenTaxRate");
		}
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			// Disabled products are skipped and flagged, so updateProductView can tell the user
			// they were filtered out.
			if(product.getInt("ProductState") == 0){//商品被停用
				hasDisabledProduct = true;
				continue;
			}
			Map map = new HashMap();
			// Each field of the product JSON is copied into the row map as a string, so loaded
			// rows carry the server's field names.
			Iterator itr = product.keys();
	        while (itr.hasNext()) {
	          String key = (String) itr.next();
	          map.put(key, StringUtils.objectToString(product.get(key)));
	        }
	        // Reconciles the order's stored tax setting with the current one: stored on but now
	        // off clears the tax and sets the after-tax amount to the plain amount; stored off but
	        // now on computes the tax at currentTaxRate, so BuyAmt 200 at rate 13 gives TaxAmt
	        // 26.0 and AfterTaxAmt 226.0, stored unformatted. When the two settings agree, the
	        // stored values are kept.
	        if("1".equals(isOpenPurchaseTaxRateTemp) && isOpenPurchaseTaxRate == 0){
	        	map.put(BorrowKeys.TAX_RATE, "0");
	        	map.put(BorrowKeys.TAX_AMT, "0");
	        	map.put(BorrowKeys.AFTER_TAX_AMT, map.get(BorrowKeys.BUY_AMT).toString());
	        }else if("0".equals(isOpenPurchaseTaxRateTemp) && isOpenPurchaseTaxRate == 1){
	        	//反向手动计算税率、税额、价款
	        	Double salsTaxRateDouble = StringUtils.toDouble(currentTaxRate);
	        	Double salsAmt =  StringUtils.toDouble(map.get(BorrowKeys.BUY_AMT).toString());
	        	map.put(BorrowKeys.TAX_RATE, currentTaxRate);
				map.put(BorrowKeys.TAX_AMT, (salsAmt * salsTaxRateDouble/100)+"");
				
				double price = StringUtils.add(salsAmt*salsTaxRateDouble/100, salsAmt);
				map.put(BorrowKeys.AFTER_TAX_AMT, price+"");
	        }
	        
	        productList.add(map);
		}
		
		supplierSpinner.setText(dataObj.getString(BorrowKeys.CONTACT_NAME));
		
		// Only edit mode shows the order's own bill number; a copy keeps the new number that
		// loadDefaultBillInfo requested.
		if(isEditMode){
			String billNo = dataObj.getString(BorrowKeys.BUY_NO);
			((TextView)findViewById(R.id.billNo_txt)).setText(billNo);
			((FormEditText)findViewById(R.id.BillNo)).setText(billNo);
		}
		
		((DropDownView)findViewById(R.id.buyDate)).setText(dataObj.getString(BorrowKeys.BUY_DATE));
		((DropDownView)findViewById(R.id.buyDate)).setShowHMS(true);// 显示时分秒
		((FormEditText)findViewById(R.id.otherAmt)).setText(dataObj.getString(BorrowKeys.OTHER_AMT));
		// A deleted buyer is not restored, so the field keeps the logged-in user set in
		// initTitleBar.
		if("0".equals(dataObj.getString("BuyUserIsDel"))){//进货员是否被删除
			buyUserId = dataObj.getString(BorrowKeys.BUY_USER_ID);
			buyUserDropDown.setSelectedValue(buyUserId,dataObj.getString(BorrowKeys.BUY_USER_NAME));
		}
		((FormRemarkEditText)findViewById(R.id.buyRemark)).setText(dataObj.getString(BorrowKeys.BUY_REMARK));
		
		updateProductView();
	}
	
	/**
	 * 更新商品列表视图
	 */
	public void updateProductView(){
		// Both branches recompute the totals; only a non-empty list shows the rows and enables the
		// save buttons.
		if(productList.size() > 0){
			findViewById(R.id.listView).setVisibility(View.VISIBLE);
			findViewById(R.id.info).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			updateTotals();
			refreshProductList();
			((TextView)findViewById(R.id.txt_product_tip)).setText("共选择了"+productList.size()+"商品");
			// The base info is collapsed behind show_base_data only the first time products
			// appear; later redraws leave it as the user set it.
			if(!isBaseInfoShown){
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.base_info).setVisibility(View.GONE);
				isBaseInfoShown = true;
			}
			
			findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
			
			titleBar.setBtnRightFirst(true);
			titleBar.setBtnRightThird(true);
			
		}else{
			findViewById(R.id.listView).setVisibility(View.GONE);
			findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
			updateTotals();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			((TextView)findViewById(R.id.txt_product_tip)).setText("请选择商品");
			findViewById(R.id.has_product_line).setVisibility(View.GONE);
			titleBar.setBtnRightFirst(false);
			titleBar.setBtnRightThird(false);
		}
		// Once any disabled product has been skipped, this toast appears on every call, because
		// hasDisabledProduct is never cleared.
		if(StringUtils.isNotEmpty(buyId) && hasDisabledProduct){
			ToastUtil.show(this, "已为您过滤原单据中停用的商品。", Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * 更新小计信息
	 */
	public void updateTotals(){
		// Example: rows with BuyAmt 100 at rate 13 and BuyAmt 50 at rate 0 give 150 without tax,
		// 163 with tax and a tax field of 13; adding other charges of 10 makes the payable amount
		// 173.
		Double buyAmtDouble = 0.0;
		Double buyAmtDouble_without_tax = 0.0;
		for(int i=0;i<productList.size();i++){
			Map product = (Map)productList.get(i);
			String buyAmtStr = String.valueOf(product.get(BorrowKeys.BUY_AMT));
			
			// This local shadows the static currentTaxRate, so each row's own TaxRate is used
			// here.
			String currentTaxRate = String.valueOf(product.get(BorrowKeys.TAX_RATE));//产品的税率
			
			buyAmtDouble_without_tax = StringUtils.add(buyAmtDouble_without_tax.doubleValue(), StringUtils
					.add(StringUtils.toDouble(buyAmtStr), StringUtils.toDouble(buyAmtStr)*StringUtils.toDouble(currentTaxRate)/100));
			
			buyAmtDouble = buyAmtDouble + StringUtils.toDouble(buyAmtStr);
		}
		taxTotal =  StringUtils.formatDecimal(buyAmtDouble_without_tax + "");//价税合计
		totalBuyAmt =  StringUtils.formatDecimal(buyAmtDouble + "");
		// The buy amount field shows the sum without tax, while taxTotal keeps the with-tax sum
		// for updatePayAmt.
		buyAmtEdit.setText(totalBuyAmt);
		
		// The tax field is shown only while purchase tax is on, and it holds the with-tax sum
		// minus the sum without tax.
		if(1 == isOpenPurchaseTaxRate){
			findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.rateAmt)).setText(
					StringUtils.formatDecimal((buyAmtDouble_without_tax-buyAmtDouble)+""));
		}else
			findViewById(R.id.rateAmt).setVisibility(View.GONE);
		
		updatePayAmt();
	}
	
	public void  updatePayAmt(){
		// Payable amount is taxTotal plus other charges, written to the field the save reads and
		// to txt_shouldPayAmt; it runs after updateTotals and on each edit of the other charges,
		// so it uses the last computed taxTotal.
		String payableAmt = StringUtils.formatDecimal(StringUtils.add(StringUtils.toDouble(taxTotal),
								StringUtils.toDouble(otherAmtEdit.getText()))+"");//应付金额
		shouldPayAmtEdit.setText(payableAmt);
		
		((FormEditText)findViewById(R.id.txt_shouldPayAmt)).setText(payableAmt);
	}
	
	public void requestInitialData(){
		try {
			// The ACT_Config_TaxRate_Buy answer sets isOpenPurchaseTaxRate and the default rate
			// used for new rows.
			requester.queryTaxRateConfig();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.show_base_data:
			// Expanding shows the bill number field and the supplier line; the toggle hides
			// itself, and updateProductView shows it again only the first time products appear.
			findViewById(R.id.show_base_data).setVisibility(View.GONE);
			billNoEdit.setEditMode(false,false);
			supplierSpinner.setLineVisible(true);
			billNoEdit.setVisibility(View.VISIBLE);
			findViewById(R.id.base_info).setVisibility(View.VISIBLE);
			
			break;
		case R.id.add_product:
			if(checkSupplierSelected()){
				
				// New rows use the default rate, so currentTaxRate is reset and passed along; the
				// selection screen is started without a request code, so on return the list is
				// redrawn by onRestart rather than by onActivityResult.
				currentTaxRate = defaultPurchaseTaxRate;
				
				Intent intent = new Intent();
				intent.setAction("com.obbedor.wise.seller.action.MerchandisePurchasedOrderSelectList");
				intent.putExtra("product_state", "1");//选择启用的商品
				intent.putExtra("class", PurchasedOrderAdd.class.getName());
				intent.putExtra("taxRateStr", currentTaxRate);
				intent.putExtra("ContactName", supplierSpinner.getText());
				baseAct.startActivity(intent);
			}
			break;
		case R.id.ll_code_btn:
			if(checkSupplierSelected()){
				// The scan comes back to onActivityResult as request code 10.
				Intent intent2 = new Intent(IntentActions.BAR_CODE_SCAN);
				intent2.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
				startActivityForResult(intent2, 10);
			}
			break;
		case R.id.buyUser:
			Intent intent = new Intent();
			// Preselects the chosen buyer, or the session user when none has been picked.
			String id = StringUtils.isEmpty(buyUserId) ? AppSession.getInstance().getUserId():buyUserId;
			intent.putExtra("SelectedId", id);
			intent.putExtra("ActionType", "3");
			intent.putExtra("SelectType", "1");
			intent.putExtra("ClassType", IntentActions.USER_CLASS_TYPE);
			intent.setAction(IntentActions.SELECT_USER);
			intent.putExtra("VerifyWarehousePerm",buyUserDropDown.getVerifyWarehousePerm());
			startActivityForResult(intent, 3);
			isRefreshOnRestart = false;//选择进货员后返回，不进行刷新操作
			
			break;
		case R.id.more_btn:
			Button more_btn = (Button)findViewById(R.id.more_btn);
			more_btn.setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.more_infor)).setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Set by handleBuyOrderDetail when it skips a disabled product, and never reset.
	 */
	private boolean hasDisabledProduct = false;
	
	

	/** "立即打印该单据吗？" OK on the screen reopened after a save: prints the order saved last. */
	static class PrintLastBusiListener implements android.content.DialogInterface.OnClickListener {
		PurchasedOrderAdd activity;
		String lastBuyId;

		PrintLastBusiListener(PurchasedOrderAdd activity, String lastBuyId) {
			this.activity = activity;
			this.lastBuyId = lastBuyId;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
			// Type "8" and the saved order's id go to the print preview, and this screen stays
			// open behind it.
			Intent intent = new Intent(IntentActions.PRINT_PREVIEW);
			intent.putExtra("Type", "8");
			intent.putExtra("BusiId", lastBuyId);
			intent.putExtra("classType", PurchasedOrderAdd.class.getName());
			activity.startActivity(intent);
		}
	}

	/** The title bar's 保存: checks the form; the account-set state answer saves the order. */
	static class SaveClickListener implements View.OnClickListener {
		PurchasedOrderAdd activity;

		SaveClickListener(PurchasedOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// submitFlag 0 is a plain save; isSaveRequested makes the coming state answer submit
			// instead of reloading the form.
			activity.submitFlag = 0;
			activity.isSaveRequested = true;
			activity.validateBuyOrder();
		}
	}

	/** The title bar's back button: leaves through the unsaved-data check. */
	static class BackClickListener implements View.OnClickListener {
		PurchasedOrderAdd activity;

		BackClickListener(PurchasedOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.confirmExit();
		}
	}

	/** 保存并审核: saves the order as audited. */
	static class SaveAndAuditListener implements View.OnClickListener {
		PurchasedOrderAdd activity;

		SaveAndAuditListener(PurchasedOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// submitFlag 1 selects save and audit; every other step matches a plain save.
			activity.submitFlag = 1;
			activity.isSaveRequested = true;
			activity.validateBuyOrder();
		}
	}

	/** 保存并新增 of a copied order: saves it, then the screen reopens blank. */
	static class SaveAndNewListener implements View.OnClickListener {
		PurchasedOrderAdd activity;

		SaveAndNewListener(PurchasedOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.submitFlag = 0;
			// isFromList makes handlePrintSetting start a blank instance once the save is done.
			activity.isFromList = true;
			activity.isSaveRequested = true;
			activity.validateBuyOrder();
		}
	}

	/** 保存并新增: saves the order, then the screen reopens blank. */
	static class SaveAndNewOnlyListener implements View.OnClickListener {
		PurchasedOrderAdd activity;

		SaveAndNewOnlyListener(PurchasedOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.submitFlag = 0;
			// Takes the same steps as SaveAndNewListener; only the menu that installs it differs.
			activity.isFromList = true;
			activity.isSaveRequested = true;
			activity.validateBuyOrder();
		}
	}

	/** Other charges changed: the payable amount follows. */
	static class OtherAmtChangeListener implements android.text.TextWatcher {
		PurchasedOrderAdd activity;

		OtherAmtChangeListener(PurchasedOrderAdd activity) {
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
			// The null check skips the recomputation while shouldPayAmtEdit has not been set yet.
			if (activity.shouldPayAmtEdit != null)
				activity.updatePayAmt();
		}
	}

	/** A product row: opens it for editing (count, unit, price, or removal). */
	static class ProductItemClickListener implements View.OnClickListener {
		PurchasedOrderAdd activity;
		String productId;
		Map product;
		int position;

		ProductItemClickListener(PurchasedOrderAdd activity, String productId, Map product, int position) {
			this.activity = activity;
			this.productId = productId;
			this.product = product;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Position is the row's index in productList when the rows were last drawn; the other
			// extras are the row's stored values, plus the supplier name as ContactName.
			Intent intent = new Intent("com.obbedor.wise.seller.action.PurchasedProductOrderEdit");
			intent.putExtra("ProductId", productId);
			intent.putExtra("BuyCount", PermissionUtil.getMapValue(product, "BuyCount"));
			intent.putExtra("BuyPrice", PermissionUtil.getMapValue(product, "BuyPrice"));
			intent.putExtra("TaxRate", PermissionUtil.getMapValue(product, "TaxRate"));
			intent.putExtra("TaxAmt", PermissionUtil.getMapValue(product, "TaxAmt"));
			intent.putExtra("Position", position);
			intent.putExtra("ActionType", IntentActions.ACTION_EDIT);
			intent.putExtra("UnitId", PermissionUtil.getMapValue(product, "ProductUnit"));
			intent.putExtra("UnitName", PermissionUtil.getMapValue(product, ProductKeys.UNIT_NAME));
			intent.putExtra("IsDecimal", PermissionUtil.getMapValue(product, "IsDecimal"));
			intent.putExtra("PriceType", PermissionUtil.getMapValue(product, "PriceType"));
			intent.putExtra("ContactName", activity.supplierSpinner.getText());
			activity.startActivity(intent);
		}
	}

	/** A long press on a product row asks to remove it. */
	static class ProductItemLongClickListener implements View.OnLongClickListener {
		PurchasedOrderAdd activity;
		int position;

		ProductItemLongClickListener(PurchasedOrderAdd activity, int position) {
			this.activity = activity;
			this.position = position;
		}

		@Override
		public boolean onLongClick(View v) {
			activity.confirm("确定删除该商品吗？", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog, int which) {
					dialog.dismiss();
					// The index was captured when the row was drawn, so it is checked against the
					// current size first; the redraw that follows gives the remaining rows fresh
					// indices.
					if (position < productList.size())
						productList.remove(position);
					activity.updateProductView();
				}
			});
			return true;
		}
	}

	/** "确定" of the unsaved-data question: clears the products and leaves. */
	static class ExitConfirmListener implements android.content.DialogInterface.OnClickListener {
		PurchasedOrderAdd activity;

		ExitConfirmListener(PurchasedOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
			// The static list outlives the activity, so it is emptied before the screen finishes.
			productList.clear();
			activity.finish();
		}
	}

	/** "取消" of the unsaved-data question: stays on the form. */
	static class ExitCancelListener implements android.content.DialogInterface.OnClickListener {
		PurchasedOrderAdd activity;

		ExitCancelListener(PurchasedOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Only the dialog closes; the list and the form stay as they were.
			dialog.dismiss();

		}
	}

	/** OK of the sealed-account-set alert: the screen cannot be used, so it closes. */
	static class CloseDialogListener implements android.content.DialogInterface.OnClickListener {
		PurchasedOrderAdd activity;

		CloseDialogListener(PurchasedOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
			activity.finish();
		}
	}

	/** "确定" of "立即打印该单据吗？": prints the saved order and leaves. */
	static class PrintConfirmListener implements android.content.DialogInterface.OnClickListener {
		PurchasedOrderAdd activity;

		PrintConfirmListener(PurchasedOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
			Intent intent = new Intent(IntentActions.PRINT_PREVIEW);
			intent.putExtra("Type", "8");
			// buyId holds the id that the save answer returned in handle.
			intent.putExtra("BusiId", activity.buyId);
			intent.putExtra("classType", PurchasedOrderAdd.class.getName());
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/** "取消" of the print question: leaves without printing. */
	static class PrintCancelListener implements android.content.DialogInterface.OnClickListener {
		PurchasedOrderAdd activity;

		PrintCancelListener(PurchasedOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
			// Leaves without printing; the order is already saved.
			activity.finish();
		}
	}
}
