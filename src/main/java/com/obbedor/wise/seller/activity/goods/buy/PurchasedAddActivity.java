/*
 * Runs the screen for entering a new purchase bill. The user picks a warehouse, a supplier, a
 * settlement account and a buyer, adds products through a picker or by barcode scan, and saves.
 * Product rows are string-keyed maps in the static purchaseList, which outlives this activity and
 * is shared with the screens this one starts; refreshProductView rebuilds the totals and rows from
 * it whenever the screen comes back. Requests go out through BorrowInService, and handle
 * dispatches each answer by its action name. The business-config answer asks for the account-set
 * state, and that answer either builds the form through initViews or, once 保存 has set pendingSave,
 * sends the save. A successful save clears the list and asks for the print setting, which ends in
 * a print preview or in closing the screen.
 */
package com.obbedor.wise.seller.activity.goods.buy;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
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
import com.obbedor.app.core.views.ContinueScanDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.service.AccountSelectRequest;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.SaleOrderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 新增进货
 */
public class PurchasedAddActivity extends BaseActivity implements View.OnClickListener {
	private String logTag = "PurchasedAddActivity";
	/**
	 * Checked against PERM_EDIT in onCreate; without that permission the supplier field is made
	 * read-only.
	 */
	private String menuCode = "120102";
	
	/**
	 * Sends the queries and the save request; handle matches their answers against the
	 * BorrowInService action names.
	 */
	BorrowInService bizRequest = null;
	AccountSelectRequest bizHelper = null;
	ActionConstants commonBusiness = null;
	
	/**
	 * Rows keyed ProductId, ProductUnit, BuyPrice, BuyCount, TaxRate, TaxAmt, AfterTaxAmt, BuyAmt,
	 * SNManage and others, with values mostly held as strings. The list is static, so it survives
	 * this activity. It is cleared in initViews, in openProductPicker, on exit and after a
	 * successful save so that rows never carry over into the next bill.
	 */
	public static List purchaseList = new ArrayList();
	// the same list under the name SNAddActivity reads
	public static List productList = purchaseList;
	
	String branchName = "";
	/**
	 * Set by the 保存 button so that onSaveStateLoaded submits the bill instead of building the
	 * form.
	 */
	boolean pendingSave = false;
	
	/**
	 * Holds the payable amount; updateShouldPayAmt writes it, and onSaveStateLoaded sends its text
	 * as shouldPayAmt.
	 */
	FormEditText shouldPayField = null;
	FormEditText otherAmtField = null;
	/**
	 * Overwritten with the payable amount on every recalculation, so it starts equal to the
	 * payable amount.
	 */
	FormEditText realPayField = null;
	FormEditText buyAmtField = null;
	
	//当前进货税率
	public static String currentTaxRate = "";
	/**
	 * Sum over rows of BuyAmt × (1 + TaxRate/100), formatted; updateShouldPayAmt adds other fees
	 * to it.
	 */
	String taxIncludedTotal = "";
	/**
	 * Tax of the row that mergeProduct last created or merged, kept as a formatted string.
	 */
	private String taxAmtStr = "";
	boolean defaultsPending = true;
	private String afterTaxAmtStr = "";
	
	/**
	 * Pre-tax total of all rows computed by calculateTotals; it is sent as the bill amount in
	 * saveBuyBill.
	 */
	private String buyAmtStr = "";
	
	JSONObject warehouseJson = null;
	
	/**
	 * Empty means no warehouse has been chosen yet. In that state the supplier input cannot take
	 * focus, and checkWarehouseAndSupplier blocks adding products.
	 */
	String warehouseId = "";
	private DropDownView warehouseView = null;
	
	private String accountId = "";
	private DropDownView accountView = null;
	
	private String buyUserId = "";
	private DropDownView buyUserView = null;
	
	private FormEditText billNoField = null;
	FormCanEditSpinner supplierSpinner = null;
	
	/**
	 * Makes refreshProductView collapse the base-info block only the first time rows appear, so a
	 * block the user opened again stays open.
	 */
	private boolean baseInfoShown = false;
	
	private TitleBarView titleBar = null;
	
	String branchDisplay = "";
	/**
	 * Taken from the intent extra. If it is empty the bill is new; with fromOrder it names the
	 * order being converted; otherwise it names the bill being copied. After a save, handle
	 * replaces it with the saved bill's id for the print preview.
	 */
	String buyId = "";
	
	private String branchId = "";
	String warehouseName = "";
	
	AutoCompleteTextView supplierInput = null;
	/**
	 * Cleared before opening the account or buyer selection, so onRestart skips one list rebuild
	 * on return and then sets it back.
	 */
	private boolean refreshOnRestart = true;
	/**
	 * Blocks a second saveBuyBill while one is pending. Only a failed save or a failed
	 * print-setting answer resets it in handle.
	 */
	private boolean isSubmitting = false;
	
	/**
	 * Set from the IsFromOrder extra. On that path order lines are loaded from the BuyDetail extra
	 * and the product tip and base-info handling are skipped.
	 */
	boolean fromOrder = false;
	private JSONObject orderDetail = new JSONObject();
	/**
	 * The order's BuyId when converting an order, otherwise empty. It is the first argument of
	 * saveBuyBill.
	 */
	private String editBuyId = "";
	/**
	 * Created on the first scan and reused for later scans; onActivityResult rebinds its buttons
	 * each time.
	 */
	ContinueScanDialog scanDialog = null;
	/**
	 * Product JSON from the latest scan, waiting for the dialog's count and price.
	 * addScannedProduct clears it after merging, and the serial-number answer stores SNList on it.
	 */
	JSONObject pendingScanProduct = null;
	/**
	 * Set by loadBuyDetail so that order lines are loaded only once, even though applyDefaults
	 * runs again after every warehouse change.
	 */
	private boolean detailLoaded = false;
	/**
	 * Set when a source line with ProductState 0 is skipped; it triggers the filter toast in
	 * refreshProductView.
	 */
	private boolean hasDisabledProducts = false;
	/**
	 * 默认结算账户只在首次加载默认值时设置
	 */
	private boolean accountDefaultPending = true;
	
	/**
	 * 按 ProductId、ProductUnit、BuyPrice 与当前税率匹配 purchaseList 中已添加的商品。
	 *
	 * @param productId    商品 ID
	 * @param unit         商品单位
	 * @param buyPriceStr  买入单价
	 * @return             匹配项在 purchaseList 中的下标；-1 表示无匹配，应新增记录
	 */
	private static int findPurchaseIndex(String productId, String unit, String buyPriceStr) {
		for (int i = 0; i < purchaseList.size(); i++) {
			Map product = (Map) purchaseList.get(i);
			// Price and tax rate are compared after formatAmount, so "5" and "5.00" match. The
			// same product and unit at a different price or rate becomes a separate row.
			if (productId.equals(product.get("ProductId"))
					&& unit.equals(product.get("ProductUnit"))
					&& StringUtils.formatAmount(buyPriceStr).equals(StringUtils.formatAmount(product.get("BuyPrice").toString()))
					&& StringUtils.formatAmount(PurchasedAddActivity.currentTaxRate).equals(StringUtils.formatAmount(product.get("TaxRate").toString()))) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Adds a row built elsewhere. If the row matches an existing one by product, unit, price and
	 * current tax rate, the counts are added and the amounts recomputed; otherwise the map is
	 * appended unchanged.
	 */
	public static void addPurchase(Map map) {
		if (purchaseList == null)
			purchaseList = new ArrayList();
		String buyPrice = (String) map.get("BuyPrice");
		double productCount = StringUtils.toDouble((String) map.get("BuyCount"));
		// An empty price is treated as 0.00 for both the match and the amounts.
		if (StringUtils.isEmpty(buyPrice))
			buyPrice = "0.00";
		int pos = findPurchaseIndex((String) map.get("ProductId"), (String) map.get("ProductUnit"), buyPrice);
		if (pos != -1) {
			Map item = (Map) purchaseList.get(pos);
			double reserveCount = StringUtils.toDouble((String) item.get("BuyCount"));
			// Example: an existing count of 2 plus an incoming 3 gives BuyCount 5.
			reserveCount = StringUtils.add(reserveCount, productCount);
			item.put("BuyCount", StringUtils.formatCount(reserveCount));
			// From here reserveCount holds the amount, count × price. For example, 5 × 10.00 =
			// 50.00, and at rate 13 TaxAmt becomes 6.50 and AfterTaxAmt 56.50.
			reserveCount = StringUtils.multiply(reserveCount, StringUtils.toDouble(buyPrice));
			// The merged row's amounts use the default purchase rate, which also becomes
			// currentTaxRate; the row's TaxRate key is left unchanged.
			currentTaxRate = defaultPurchaseTaxRate;
			double taxAmt = StringUtils.multiply(reserveCount,
					StringUtils.divide(StringUtils.toDouble(currentTaxRate), 100));
			item.put("TaxAmt", StringUtils.formatAmount(taxAmt + ""));
			item.put("AfterTaxAmt", StringUtils.formatAmount(taxAmt + reserveCount + ""));
			item.put("BuyAmt", StringUtils.formatAmount(reserveCount + ""));

			// Serial numbers from the incoming map are appended to the existing row's array, but
			// only when the row is serial-managed and already holds a list.
			if (item.get("SNManage").equals("1") && item.containsKey("SNList")) {
				JSONArray sNArr = (JSONArray) map.get("SNList");
				JSONArray sNItemArr = (JSONArray) item.get("SNList");
				for (int i = 0; i < sNArr.length(); i++) {
					try {
						sNItemArr.put(sNArr.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			purchaseList.add(map);
		}
	}

	/**
	 * Fills selections that are still empty from the defaults answer. The branch comes from the
	 * session, the warehouse and supplier from the first default entry, and the account from the
	 * first default entry only the first time. For an order conversion, the order lines are then
	 * loaded once.
	 */
	private void applyDefaults(JSONObject jsonData) {
		try {
			if (StringUtils.isEmpty(branchId)) {
				branchId = AppSession.getInstance().getBranchId();
				branchDisplay = AppSession.getInstance().getBranchName();
			}
			
			if (jsonData.has("DefaulstWarehouseList")) {
				JSONArray warehouseList = jsonData.getJSONArray("DefaulstWarehouseList");
				if (warehouseList.length() > 0) {
					// Only an empty warehouse is filled, so a warehouse the user has chosen
					// survives the defaults query that the choice itself triggers.
					if (StringUtils.isEmpty(warehouseId)) {
						warehouseId = warehouseList.getJSONObject(0).getString(
								"WarehouseId");
						warehouseName = warehouseList.getJSONObject(0).getString(
								"WarehouseName");
						
						warehouseView.setSelectedValue(warehouseId, PermissionUtil
								.getWarehouseDisplayName(branchDisplay, warehouseName));
						
						//设置供应商控件的仓库
						supplierSpinner.setWarehouseId(warehouseId);

						//从转订单过来，重新获取本人可用仓库权限
						if(fromOrder){
							// For an order conversion, the preset buyer's permission on the
							// default warehouse is checked; onWarehousePermLoaded clears the buyer
							// if the answer is false.
							buyUserId = buyUserView.getSelectValue();
							if(StringUtils.isNotEmpty(buyUserId)){
								SaleOrderService orderService = new SaleOrderService(PurchasedAddActivity.this);
								try {
									orderService.queryUserWarehousePerm(buyUserId, warehouseId);
								}catch (JSONException e){
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			
			// The supplier becomes selectable only once a warehouse is set, and the default
			// supplier never replaces one that has already been entered.
			if (StringUtils.isNotEmpty(warehouseId)) {
				supplierSpinner.setClickable(true);
				supplierInput.setFocusable(true);
				supplierInput.setFocusableInTouchMode(true);
				
				if (StringUtils.isEmpty(supplierSpinner.getText())) {
					if (jsonData.has("DefaulstSupplierList")) {
						JSONArray supplierList = jsonData
								.getJSONArray("DefaulstSupplierList");
						if (supplierList.length() > 0) {
							supplierSpinner.setSelectedItem(supplierList
									.getJSONObject(0).getString("SupplierId"),
									supplierList.getJSONObject(0).getString(
											"SupplierName"));
						}
					}
				}
			} else {
				
				// With no warehouse, any supplier is cleared and the input cannot take focus.
				supplierSpinner.setSelectedItem("", "");
				supplierInput.setFocusable(false);
				supplierInput.setFocusableInTouchMode(false);
			}
			
			if (jsonData.has("DefaulstAccountList") && accountDefaultPending) {
				JSONArray accountList = jsonData.getJSONArray("DefaulstAccountList");
				if (accountList.length() > 0) {
					
					accountId = accountList.getJSONObject(0).getString("AccountId");
					accountView.setSelectedValue(accountId, accountList
							.getJSONObject(0).getString("AccountName"));
					
				}
			}

			// Cleared even when no account list came back, so later defaults answers, such as the
			// one after a warehouse change, never replace the account.
			accountDefaultPending = false;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The order detail comes from the BuyDetail extra. If parsing fails, orderDetail keeps its
		// earlier value and loadBuyDetail stops at its first missing key.
		if(fromOrder && !detailLoaded){
			try {
				orderDetail = new JSONObject(getIntent().getStringExtra("BuyDetail"));
			}catch (JSONException e){
				e.printStackTrace();
			}
			loadBuyDetail();
		}
	}

	/**
	 * Adds a scanned product. It merges with an existing row using the same rules as addPurchase;
	 * otherwise it builds a new row from the product JSON and the dialog's count and price.
	 */
	private void mergeProduct(JSONObject jsonProduct, double productCount, String buyPrice) {
		if (purchaseList == null)
			purchaseList = new ArrayList();

		try {
			if (StringUtils.isEmpty(buyPrice))
				buyPrice = "0.00";

			// The lookup keys on the unit a new row stores: curUnitId when IsMain is "0", else
			// the product's UnitId.
			int pos = findPurchaseIndex(jsonProduct.getString("ProductId"), "0".equals(PermissionUtil.optString(jsonProduct, "IsMain"))
					? jsonProduct.getString("curUnitId") : jsonProduct.getString("UnitId"), buyPrice);
			// Existing row: the counts are added and the amount, tax and after-tax values are
			// recomputed at the default rate, as in addPurchase.
			if (pos != -1) {
				Map currentItem = (Map) purchaseList.get(pos);
				double reserveCount = StringUtils.toDouble((String) currentItem.get("BuyCount"));
				reserveCount = StringUtils.add(reserveCount, productCount);
				currentItem.put("BuyCount", StringUtils.formatCount(reserveCount));
				reserveCount = StringUtils.multiply(reserveCount, StringUtils.toDouble(buyPrice));
				currentTaxRate = defaultPurchaseTaxRate;

				double taxAmt = StringUtils.multiply(reserveCount,
						StringUtils.divide(StringUtils.toDouble(currentTaxRate), 100));
				taxAmtStr = StringUtils.formatAmount(taxAmt + "");
				currentItem.put("TaxAmt", taxAmtStr);

				afterTaxAmtStr = StringUtils.formatAmount(taxAmt + reserveCount + "");
				currentItem.put("AfterTaxAmt", afterTaxAmtStr);

				currentItem.put("BuyAmt", StringUtils.formatAmount(reserveCount + ""));

				// Serial numbers entered for this scan are appended to the existing row's list.
				if (currentItem.get("SNManage").equals("1") && currentItem.containsKey("SNList")) {
					JSONArray sNArr = jsonProduct.getJSONArray("SNList");
					JSONArray sNItemArr = (JSONArray) currentItem.get("SNList");
					for (int i = 0; i < sNArr.length(); i++) {
						sNItemArr.put(sNArr.get(i));
					}
				}
			} else {
				// New row. Every field is read before anything is added, so a missing key such as
				// LowerPrice throws and the row is dropped.
				Map product = new HashMap();
				double buyAmt = StringUtils.multiply(productCount, StringUtils.toDouble(buyPrice));

				int snManage = jsonProduct.getInt("SNManage");
				String productCode = jsonProduct.getString("ProductCode");
				String unitId = jsonProduct.getString("UnitId");
				String productName = jsonProduct.getString("ProductName");
				String productId = jsonProduct.getString("ProductId");

				//最低售价
				String lowerPrice = jsonProduct.getString("LowerPrice");
				String productForm = jsonProduct.getString("ProductForm");

				String barCode = "";
				String unitName = "";
				String unitRatio = "";

				// When IsMain is "0", the barcode, unit name, ratio and unit id come from the cur*
				// fields of the scanned unit; otherwise they come from the product's own fields.
				if ("0".equals(PermissionUtil.optString(jsonProduct, "IsMain"))) {
					barCode = jsonProduct.getString("curBarCode");
					unitName = jsonProduct.getString("curUnitName");
					unitRatio = jsonProduct.getString("curUnitRatio");
					unitId = jsonProduct.getString("curUnitId");
				} else {
					barCode = jsonProduct.getString("BarCode");
					unitName = jsonProduct.getString("UnitName");
					unitRatio = jsonProduct.getString("UnitRatio");
				}

				String isDecimal = jsonProduct.getString("IsDecimal");
				String contactId = AppSession.getInstance().getContactId();
				String SOBId = AppSession.getInstance().getSobId();
				String curStoreCount = jsonProduct.getString("CurStoreCount");

				//获取默认的税率
				currentTaxRate = defaultPurchaseTaxRate;

				// Example: a count of 4 at 2.50 gives buyAmt 10.00; at rate 6 the tax is 0.60 and
				// the after-tax amount 10.60.
				double taxAmt = StringUtils.multiply(buyAmt, StringUtils.divide(StringUtils.toDouble(currentTaxRate), 100));
				taxAmtStr = StringUtils.formatAmount(taxAmt + "");
				afterTaxAmtStr = StringUtils.formatAmount((taxAmt + buyAmt) + "");

				product.put("SNManage", snManage + "");
				product.put("TaxRate", currentTaxRate);
				product.put("TaxAmt", taxAmtStr);
				product.put("AfterTaxAmt", afterTaxAmtStr);
				product.put("ProductCode", productCode);
				product.put("ProductUnit", unitId);
				product.put("BarCode", barCode);
				product.put("ProductName", productName);
				product.put("ProductForm", productForm);
				product.put("ProductUnitName", unitName);
				product.put("UnitRatio", unitRatio);
				product.put("ProductId", productId);
				product.put("BuyAmt", StringUtils.formatAmount("" + buyAmt));
				product.put("BuyPrice", StringUtils.formatAmount(buyPrice));
				product.put("BuyCount", StringUtils.formatCount(productCount));
				product.put("ContactId", contactId);
				product.put("IsDecimal", isDecimal);
				product.put("CurStoreCount", curStoreCount);
				//最低售价
				product.put("LowSalePrice", lowerPrice);
				product.put("SOBId", SOBId);

				// Serial numbers entered through the scan dialog's 序列号 button travel with the row.
				if (jsonProduct.has("SNList"))
					product.put("SNList", jsonProduct.getJSONArray("SNList"));

				// 参考进货价
				product.put("RefPrice", PermissionUtil.optString(jsonProduct, "BuyPrice"));

				// The row reaches the screen only when addScannedProduct calls refreshProductView.
				purchaseList.add(product);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Leaves immediately when there are no rows; otherwise it asks before throwing the rows away.
	 */
	private void confirmExit(boolean force) {
		if (purchaseList.size() <= 0) {
			// finish only schedules the close, so the clear on the next line still runs.
			finish();
			purchaseList.clear();
		} else
			confirm("您的数据未保存，确定离开?", "确定", "取消",
					new ExitConfirmListener(this, force), new ExitCancelListener(
							this));
	}
	
	//根据打印设置与打印权限决定是否立即打印
	private void onPrintSettingLoaded(ServerResponse sr) throws JSONException {
		// Without HasData, NowPrint stays "0" and the screen simply closes.
		JSONObject data = sr.getJson().getJSONObject(ServerResponse.DATA);
		boolean hasData = data.getBoolean("HasData");
		String nowPrint = "0";
		if (hasData) {
			data = data.getJSONObject("SettingData");
			nowPrint = data.getString("NowPrint");
		}
		
		// Printing is offered only when the setting asks for immediate printing and the user holds
		// print permission on buyMenuId; either dialog button then ends the screen.
		if ("1".equals(nowPrint) && PermissionUtil.hasPermission(buyMenuId, PermissionUtil.PERM_PRINT)) {
			confirm("立即打印该单据吗？", "确定", "取消",
					new PrintConfirmListener(this),
					new PrintCancelListener(this));
		}else{
			finish();
		}
	}
	
	//业务员无该仓库权限时清空业务员
	private void onWarehousePermLoaded(ServerResponse sr) throws JSONException {
		// Data is a boolean; false means the chosen buyer is cleared and has to be picked again.
		JSONObject jsonData = sr.getJson();
		boolean flag = jsonData.getBoolean("Data");
		
		if (!flag) {
			buyUserId = "";
			buyUserView.setSelectedValue("", "");
		}
	}

	private void loadBaseData() {
		try {
			bizRequest.queryBaseData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	
	/**
	 * Builds the form after the account-set check. It clears leftover rows, sets the title for
	 * new, copy or order conversion, wires the pickers, and then asks for defaults or for the bill
	 * being copied.
	 */
	private void initViews() {
		//先清空进货商品列表
		purchaseList.clear();
		otherAmtField = (FormEditText) findViewById(R.id.otherAmt);
		
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		buyId = getIntent().getStringExtra("BuyId");
		if(fromOrder){
			titleBar.setTitle("新增订单转进货");
		}else if (StringUtils.isEmpty(buyId))
			titleBar.setTitle("新增进货");
		else
			titleBar.setTitle("复制新增进货");
		
		titleBar.setRightFirstButton(R.drawable.title_finish_btn,
				new SaveClickListener(this), "保存");
		
		// The save button stays hidden until refreshProductView finds at least one row.
		titleBar.setBtnRightFirst(false);
		
		warehouseView = (DropDownView) findViewById(R.id.warehouse);
		warehouseView.setOnClickListener(this);
		
		accountView = (DropDownView) findViewById(R.id.account);
		accountView.setOnClickListener(this);
		
		buyUserView = (DropDownView) findViewById(R.id.buyUser);
		buyUserView.setOnClickListener(this);
		
		queryIsOpenSn();
		
		titleBar.setBtnLeftOnClickListener(new BackClickListener(this));
	 
		((LinearLayout) findViewById(R.id.add_product)).setOnClickListener(this);
		
		buyAmtField = (FormEditText) findViewById(R.id.buyAmt);
		
		// The watcher is attached before shouldPayField and realPayField are looked up below; that
		// is why OtherAmtChangeListener checks them for null.
		otherAmtField.addTextWatcher(new OtherAmtChangeListener(this));
		supplierInput.setOnClickListener(new SupplierClickListener(this));

		((LinearLayout)findViewById(R.id.ll_code_btn)).setOnClickListener(this);

		initDateAndSuppliers();
		
		String userName = AppSession.getInstance().getUserName();
		// The buyer defaults to the logged-in user; loadBuyDetail or onBillDetailLoaded replace it
		// when the source buyer has not been deleted.
		buyUserView.setSelectedValue(AppSession.getInstance().getUserId(), userName);
		
		findViewById(R.id.show_base_data).setOnClickListener(this);
		
		billNoField = (FormEditText) findViewById(R.id.BillNo);
		
		shouldPayField = (FormEditText) findViewById(R.id.purchased_shouldPayAmt);
		realPayField = (FormEditText) findViewById(R.id.realPayAmt);
		otherAmtField = (FormEditText) findViewById(R.id.otherAmt);

		// Both new bills and order conversions start from the defaults answer, and applyDefaults
		// then loads the order lines; a copy loads the source bill instead.
		if(StringUtils.isNotEmpty(buyId)){
			if(fromOrder) {
				try {
					bizRequest.queryDefaults(AppSession.getInstance().getBranchId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else {
				// 复制
				try {
					bizRequest.queryBuyDetail(buyId, "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			// 新增
			try {
				bizRequest.queryDefaults(AppSession.getInstance().getBranchId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		//让焦点停在空白控件上
		findViewById(R.id.et_empty).requestFocus();
	}

	/**
	 * Turns the order in orderDetail into purchase rows. Disabled products are skipped, the tax
	 * fields are adjusted to the current tax setting, and the count becomes the quantity not yet
	 * received. It then fills the header fields and locks the supplier.
	 */
	private void loadBuyDetail() {
		try {
			JSONArray purchases;
			detailLoaded = true;
			editBuyId = orderDetail.getString("BuyId");
			// An order conversion buys only the order's lines, so adding products is hidden.
			findViewById(R.id.add_product_top_line).setVisibility(View.GONE);
			findViewById(R.id.add_product).setVisibility(View.GONE);

			findViewById(R.id.BillNo).setVisibility(View.VISIBLE);
			purchases = orderDetail.getJSONArray("BuyDetails");


			String isOpenTaxRate = "";

			if(orderDetail.has("IsOpenTaxRate")){
				isOpenTaxRate = orderDetail.getString("IsOpenTaxRate");
			}

			// 加入进货商品列表
			for (int i = 0; i < purchases.length(); i++) {
				JSONObject purchase = purchases.getJSONObject(i);
				// A ProductState of 0 marks a disabled product; it is left out and the toast in
				// refreshProductView reports it.
				if (purchase.getInt("ProductState") == 0){
					hasDisabledProducts = true;
					continue;
				}
				
				Map product = new HashMap();
				Iterator keyItr = purchase.keys();
				
				double noReturnCount = 0;
				
				while (keyItr.hasNext()) {
					String key = (String) keyItr.next();
					// The line id is kept as OrderDetailId as well as under its own key.
					if(key.toLowerCase().equals("id")){
						product.put("OrderDetailId", purchase.get(key));
					}
					
					if(key.toLowerCase().equals("noreturncount")){
						noReturnCount = StringUtils.toDouble(purchase.getString("NoReturnCount"));
					}
					product.put(key, StringUtils.formatValue(purchase.get(key)));

				}

				// If the order carried tax but purchase tax is off, the row is stored tax-free,
				// with AfterTaxAmt equal to BuyAmt.
				if("1".equals(isOpenTaxRate) && isOpenPurchaseTaxRate==0){
					product.put(BorrowKeys.TAX_RATE, "0");
					product.put(BorrowKeys.TAX_AMT, "0");
					product.put(BorrowKeys.AFTER_TAX_AMT, product.get(BorrowKeys.BUY_AMT).toString());
				}else if("0".equals(isOpenTaxRate) && isOpenPurchaseTaxRate==1){
					Double taxRate = StringUtils.toDouble(PurchasedAddActivity.currentTaxRate);
					Double buyAmt = StringUtils.toDouble(product.get(BorrowKeys.BUY_AMT).toString());
					product.put(BorrowKeys.TAX_RATE, PurchasedAddActivity.currentTaxRate);
					product.put(BorrowKeys.TAX_AMT, ""+buyAmt*taxRate/100);
					product.put(BorrowKeys.AFTER_TAX_AMT,
							StringUtils.add(buyAmt*taxRate/100, buyAmt)+"");
				}

				// BuyCount is replaced by NoReturnCount, the quantity still to receive; lines with
				// nothing left are not added.
				product.put(BorrowKeys.BUY_COUNT, StringUtils.formatCount(noReturnCount));
				
				if(noReturnCount > 0)
					purchaseList.add(product);
			}
			
			supplierSpinner.setText(orderDetail.getString(BorrowKeys.SUPPLIER_NAME));
			
			((DropDownView) findViewById(R.id.buyDate))
			.setText(DateUtil.getNowDateTime());
			
			((FormEditText) findViewById(R.id.otherAmt)
					).setText
			(orderDetail.getString(BorrowKeys.OTHER_AMT));
			
			if ("0".equals(orderDetail.getString("BuyUserIsDel"))) {
				buyUserId = orderDetail.getString(BorrowKeys.BUY_USER_ID);
				buyUserView.setSelectedValue(buyUserId,
						orderDetail.getString(BorrowKeys.BUY_USER_NAME));
			}

			((FormRemarkEditText) findViewById(R.id.buyRemark))
					.setText(orderDetail.getString(BorrowKeys.BUY_REMARK));
			
			refreshProductView();
			
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(realPayField.getWindowToken(), 0);

			// The supplier is fixed by the order.
			supplierSpinner.setEditMode(false, false);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	final void openProductPicker() {
		//先清空商品列表
		purchaseList.clear();
		Intent intent = new Intent();
		intent.setAction(IntentActions.BUY_LIST);
		startActivity(intent);
	}
	/**
	 * 添加扫描结果商品 - 弹窗选择数量单价后返回调用
	 */
	final void addScannedProduct() {
		// Runs only after validateScanItem has passed. It merges the pending scan with the
		// dialog's price and count, redraws, and clears the pending product so the next scan
		// starts fresh.
		if (pendingScanProduct != null) {
			String price = scanDialog.getPrice();
			String countStr = scanDialog.getCount();
			double productCount = StringUtils.toDouble(countStr);
			mergeProduct(pendingScanProduct, productCount, price);
			refreshProductView();
			pendingScanProduct = null;
		}
	}

	/**
	 * 弹窗输入验证
	 */
	final boolean validateScanItem() {
		// Checks that the dialog's price, count and total are present and numeric through
		// FieldValidator and alerts the first failure. It also rejects a count of zero or less,
		// and a fractional count when IsDecimal is "0". On a JSONException the method still
		// returns true.
		try {
			String price = scanDialog.getPrice();
			String countStr = scanDialog.getCount();
			JSONArray priceItem = new JSONArray();
			priceItem.put(new JSONObject().put(FieldValidator.NAME, "单价").put(
					FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, price).put(
							FieldValidator.NUMBER_TYPE, 4));
			priceItem.put(new JSONObject().put(FieldValidator.NAME, "数量").put(
					FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, countStr).put(
							FieldValidator.NUMBER_TYPE, 16));
			priceItem.put(new JSONObject().put(FieldValidator.NAME, "总价").put(
					FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, scanDialog.getTotal()).put(
							FieldValidator.NUMBER_TYPE, 4));
			JSONObject priceValidate = FieldValidator.validate(priceItem);
			if (!priceValidate.getBoolean(FieldValidator.VALID)) {
				alert(priceValidate.getString(FieldValidator.MESSAGE));
				return false;
			}
			if (StringUtils.toDouble(countStr) <= 0) {
				alert("数量必须大于0。");
				return false;
			}
			
			String IsDecimal = PermissionUtil.optString(pendingScanProduct, "IsDecimal");
			String UnitName  = PermissionUtil.optString(pendingScanProduct, "UnitName");
			
			if("0".equals(IsDecimal)){
				if(!DateUtil.isInteger(scanDialog.getCount())){
					alert("单位为 "+UnitName+" 时，商品数量不能为小数。");
					return false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Rebuilds every row view from purchaseList. The click listeners capture each row's index at
	 * render time, so the list must be rendered again after any removal.
	 */
	private void renderProductList() {
		LinearLayout listView = (LinearLayout) findViewById(R.id.listView);
		listView.removeAllViews();
		int www = purchaseList.size();
		for (int i = 0; i < www; i++) {
			View itemVew = getLayoutInflater().inflate(
					R.layout.bill_product_list_item, null);
			Map product = (Map) purchaseList.get(i);

			// The first row has no divider above it.
			if(i==0){
				itemVew.findViewById(R.id.top_line).setVisibility(View.GONE);
			}else{
				itemVew.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}

			((TextView) itemVew.findViewById(R.id.productName)).setText(String
					.valueOf(product.get(ProductKeys.PRODUCT_NAME)));

			final String productId = product.get(ProductKeys.PRODUCT_ID).toString();
			
			((TextView) itemVew.findViewById(R.id.totalAmt)).setText(
					StringUtils.formatTotal(product.get(BorrowKeys.BUY_AMT).toString()));
			
			((TextView) itemVew.findViewById(R.id.price)).setText(
					StringUtils.formatPrice(product.get(BorrowKeys.BUY_PRICE).toString()));
			
			String count = product.get(BorrowKeys.BUY_COUNT).toString();

			// Counts of decimal-capable units are reformatted through formatCount; other counts
			// are shown as stored.
			if (product.get(BorrowKeys.IS_DECIMAL).equals("1")) {
				count = StringUtils.formatCount(StringUtils.toDouble(count));
			}
			
			((TextView) itemVew.findViewById(R.id.count)).setText(count
					+ StringUtils.formatUnit((String) product.get(ProductKeys.PRODUCT_UNIT_NAME)));
			
			itemVew.findViewById(R.id.item_main).setOnClickListener(new ProductItemClickListener(this,productId,product,i));
			itemVew.findViewById(R.id.item_main).setOnLongClickListener(new ProductItemLongClickListener(this,i));
			listView.addView(itemVew);
		}
	}

	/**
	 * Reports the first missing item: a warehouse, then a supplier.
	 */
	final boolean checkWarehouseAndSupplier() {
		if (!StringUtils.isNotEmpty(warehouseId)
				|| !StringUtils.isNotEmpty(supplierSpinner.getText())) {
			if (StringUtils.isEmpty(warehouseId))
				Toast.makeText(baseAct, "请先选择入库仓库", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(baseAct, "请先输入/选择供应商信息", Toast.LENGTH_LONG)
						.show();

			return false;
		}
		return true;
	}

	/**
	 * Sets the bill date to now with seconds shown, then asks for a new bill number and for the
	 * supplier list.
	 */
	public void initDateAndSuppliers() {

		try {
			((DropDownView) findViewById(R.id.buyDate))
			.setText(DateUtil.getNowDateTime());

			((DropDownView) findViewById(R.id.buyDate)).setShowHMS(true);
			
			String userId = AppSession.getInstance().getContactId();
			String SOBId = AppSession.getInstance().getSobId();
			bizRequest.queryBillNo(ActionConstants.BUY_BILL,userId,SOBId);
			
			bizRequest.querySupplierList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The number is shown both in the read-only text and in the editable BillNo field that
	 * submitBill validates.
	 */
	public void onBillNoLoaded(ServerResponse sr) throws JSONException {
		JSONObject o = sr.getJson();
		o = o.getJSONObject(ServerResponse.DATA);
		String billNo = o.getString(BorrowKeys.BILL_NO);
		((TextView) findViewById(R.id.billNo_txt)).setText(billNo);
		((FormEditText) findViewById(R.id.BillNo)).setText(billNo);
	}

	/**
	 * Clears the rows and sets BaseListActivity.needReload, then asks for the print setting of
	 * type "3", the same Type the print preview receives.
	 */
	public void onSaveSuccess() {
		purchaseList.clear();
		BaseListActivity.needReload=true;
		try {
			bizRequest.queryPrintSetting("3");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onSupplierListLoaded(ServerResponse sr) throws JSONException {
		JSONArray result = sr.getJson().getJSONArray(ServerResponse.DATA);
		// Each supplier becomes an {id, name} pair for the spinner.
		String[][] suppliers = new String[result.length()][2];
		for (int i = 0; i < result.length(); i++) {
			suppliers[i] = new String[] {
					result.getJSONObject(i).getString(BorrowKeys.SUPPLIER_ID),
					result.getJSONObject(i).getString(BorrowKeys.SUPPLIER_NAME) };
		}
		
		FormCanEditSpinner spinner = (FormCanEditSpinner) findViewById(R.id.supplierId);
		spinner.setDataArray(suppliers);
	}

	/**
	 * Validates the header fields. When serial numbers are enabled and IsOpenIO is 0, it then
	 * requires each serial-managed row to hold exactly as many serials as its count. It then asks
	 * for the account-set state, after a confirmation if the payment exceeds the total. The save
	 * itself happens in onSaveStateLoaded.
	 */
	public void submitBill() {
		try {
			String buyDate = ((DropDownView) findViewById(R.id.buyDate))
					.getText();
			
			String supplierId = ((FormCanEditSpinner) findViewById(R.id.supplierId))
					.getText();
			
			String realPayAmt = realPayField.getText().toString();
			String billNo = ((FormEditText) findViewById(R.id.BillNo))
					.getText().toString();

			String accountId = accountView.getSelectValue();
			
			JSONArray items = new JSONArray();
			items.put(new JSONObject().put(FieldValidator.NAME, "进货编号")
					.put(FieldValidator.REQUIRED, true)
					.put(FieldValidator.VALUE, billNo)
					.put(FieldValidator.CHECK_TYPE, 4));
			items.put(new JSONObject().put(FieldValidator.NAME, "供应商")
					.put(FieldValidator.REQUIRED, true)
					.put(FieldValidator.VALUE, supplierSpinner.getText()));
			items.put(new JSONObject().put(FieldValidator.NAME, "入库仓库").put(
							FieldValidator.REQUIRED, true).put(FieldValidator.VALUE,
							warehouseId).put(FieldValidator.CHECK_TYPE,
							2));
			items.put(new JSONObject().put(FieldValidator.NAME, "进货日期").put(
					FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, buyDate).put(
					FieldValidator.CHECK_TYPE, 2));
			items.put(new JSONObject().put(FieldValidator.NAME, "供应商").put(
					FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, supplierId).put(
					FieldValidator.CHECK_TYPE, 3));
			items.put(new JSONObject().put(FieldValidator.NAME, "实付金额").put(
					FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, realPayAmt).put(
					FieldValidator.NUMBER_TYPE, 4));
			items.put(new JSONObject().put(FieldValidator.NAME, "结算账户").put(
					FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, accountId).put(
					FieldValidator.CHECK_TYPE, 2));
			items.put(new JSONObject().put(FieldValidator.NAME, "其他费用").put(
					FieldValidator.REQUIRED, false).put(FieldValidator.VALUE, otherAmtField
					.getText()).put(FieldValidator.NUMBER_TYPE, 10));

			JSONObject validateResult = FieldValidator
					.validate(items);
			// The validator's VALID and MESSAGE keys carry the result; only the first message is
			// shown.
			if (!validateResult.getBoolean(FieldValidator.VALID)) {
				alert(validateResult.getString(FieldValidator.MESSAGE));
			} else {
				if(isOpenSn && IsOpenIO==0){
					int www = purchaseList.size();
					for(int i=0;i<www;i++){
						if(StringUtils.toInt(((Map)purchaseList.get(i)).get(BorrowKeys.SN_MANAGE).toString())!=0){
							String productName = ((Map)purchaseList.get(i)).get(BorrowKeys.PRODUCT_NAME).toString();
							String nowCount = ((Map)purchaseList.get(i)).get(BorrowKeys.BUY_COUNT).toString();
							JSONArray SNList = null;
							if(((Map)purchaseList.get(i)).containsKey("SNList")){
								SNList = new JSONArray(((Map)purchaseList.get(i)).get("SNList").toString());
							}
							
							boolean flag = true;
							
							// A serial-managed row without a list passes only with a count of 0; a
							// row with a list needs length equal to the integer count. Example:
							// count 3 with 2 serials shows the toast and stops the save.
							if(SNList == null && StringUtils.toInt(nowCount)!=0){
								flag = false;
							}else if(SNList!=null && StringUtils.toInt(nowCount)!=SNList.length()){
								flag = false;
							}
							
							if(!flag){
								ToastUtil.show(PurchasedAddActivity.this, "商品["+productName+"]进货数量与序列号数量不一致，请维护序列号！", Toast.LENGTH_LONG);
								return;
							}
						}
					}
					
				}
				
				String txt_shouldPayAmt = ((FormEditText) findViewById(R.id.txt_shouldPayAmt)).getText().toString();
				double shouldPayAmt = StringUtils.toDouble(txt_shouldPayAmt);
				//实付金额大于总计金额提醒
				if(StringUtils.toDouble(realPayAmt) > shouldPayAmt){
					confirm("实付金额已大于总计金额,确认保存?",new OverAmountConfirmListener(this));
				}else{
					querySOBState();
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the account-set state, then either sends the save (when pendingSave is set) or
	 * decides whether the form may be built at all.
	 */
	public void onSaveStateLoaded(ServerResponse sr) throws JSONException {
		state = sr.getJson().getInt(ServerResponse.DATA);

		if (pendingSave) {
			// canChangeStore(this, true) returning false stops the save here.
			if (!canChangeStore(this, true)) {
				return;
			}
			
			String buyDate = ((DropDownView) findViewById(R.id.buyDate))
					.getText();
			
			String BuyUserId = buyUserView.getSelectValue();
			
			String supplierId = ((FormCanEditSpinner) findViewById(R.id.supplierId))
					.getText();
			
			String accountId = accountView.getSelectValue();
			
			String realPayAmt = realPayField.getText().toString();
			
			String otherAmt = ((FormEditText) findViewById(R.id.otherAmt))
					.getText();
			
			String buyRemark = ((FormRemarkEditText) findViewById(R.id.buyRemark))
					.getText().toString();
			
			String billNo = ((FormEditText) findViewById(R.id.BillNo))
					.getText().toString();

			// The payable, other fees, remark and tax total are read from the fields; buyAmtStr is
			// the pre-tax total from calculateTotals.
			String shouldPayAmt = shouldPayField.getText();
			
			String OperatorId = AppSession.getInstance().getUserId();

			String contactId = AppSession.getInstance().getContactId();
			
			String SOBId = AppSession.getInstance().getSobId();
			
			String rateAmt = ((FormEditText)findViewById(R.id.rateAmt)).getText();
			LogUtil.info("isSubmitinghhhhhhhhhhhhhh", "isSubmiting=====" + isSubmitting);
			
			// isSubmitting stays true after the save goes out, so a second tap only shows the
			// duplicate-submit message.
			if(!isSubmitting){

				isSubmitting = true;

				bizRequest.saveBuyBill(editBuyId, warehouseId, accountId, shouldPayAmt,
						otherAmt, billNo, buyDate, supplierId, BuyUserId,
						OperatorId, buyAmtStr, realPayAmt, buyRemark,contactId,SOBId, 
						purchaseList,"",""+IsOpenIO,isOpenPurchaseTaxRate,rateAmt);
			
				snJSONArrayPerMerchandise = null;
			}else{
				ToastUtil.show(PurchasedAddActivity.this,
						getResources().getString(R.string.same_submit_tip),Toast.LENGTH_LONG);
			}
		} else {
			// State 0 builds the form only when canChangeStore() is false. State 2 alerts and
			// closes, and state 3 offers an unlock or alerts and closes. Every other state builds
			// the form.
			if (state == 0) {
				 if (!canChangeStore()) {
					 initViews();
			   }
			}else if(state == 2){
				alert("当前账套为封账状态，不能使用该功能",new SealedAlertListener(this));
			}else if(3 == state){

				if(PermissionUtil.canUnlock()){
					confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。", "去解锁",
							"取消", new UnlockListener(this), new CancelUnlockListener(this));
				}else{
					alert("当前账套为锁定状态，不能进行该操作",new LockedAlertListener(this));
				}
			} else {
				initViews();
			}
		} 

	}

	public void loadNewBill() {
		try {
			bizRequest.queryNewBill();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills a copy from the source bill. Disabled products are dropped, and the tax fields are
	 * adjusted as in loadBuyDetail. Warehouse, supplier, date, account, buyer, remark and amounts
	 * come from the source, but serial numbers are not copied.
	 */
	public void onBillDetailLoaded(ServerResponse sr) throws JSONException {
		JSONObject jsonDetailData = sr.getJson().getJSONObject(ServerResponse.DATA);
		
		JSONArray purchases = jsonDetailData.getJSONArray(BorrowKeys.BUY_DETAILS);

		String isOpenTaxRate = "";
		if(jsonDetailData.has("IsOpenTaxRate")){
			isOpenTaxRate = jsonDetailData.getString("IsOpenTaxRate");
		}

		// 加入进货商品列表
		for (int i = 0; i < purchases.length(); i++) {
			JSONObject purchase = purchases
					.getJSONObject(i);
			if (purchase.getInt("ProductState") == 0){ 
				hasDisabledProducts = true;
				continue;
			}
			Map product = new HashMap();
			Iterator keyItr = purchase.keys();
			while (keyItr.hasNext()) {
				String key = (String) keyItr.next();
				// Serial numbers are not carried over, so serial-managed copied rows must have
				// their serials entered again.
				if(key.equals("SNList"))
					continue;
				product.put(key, StringUtils.formatValue(purchase.get(key)));
			}

			if("1".equals(isOpenTaxRate) && isOpenPurchaseTaxRate==0){
				product.put(BorrowKeys.TAX_RATE, "0");
				product.put(BorrowKeys.TAX_AMT, "0");
				product.put(BorrowKeys.AFTER_TAX_AMT, product.get(BorrowKeys.BUY_AMT).toString());
			}else if("0".equals(isOpenTaxRate) && isOpenPurchaseTaxRate==1){
				Double taxRate = StringUtils.toDouble(PurchasedAddActivity.currentTaxRate);
				Double buyAmt = StringUtils.toDouble(product.get(BorrowKeys.BUY_AMT).toString());
				product.put(BorrowKeys.TAX_RATE, PurchasedAddActivity.currentTaxRate);
				product.put(BorrowKeys.TAX_AMT, ""+buyAmt*taxRate/100);
				product.put(BorrowKeys.AFTER_TAX_AMT,
						StringUtils.add(buyAmt*taxRate/100, buyAmt)+"");
			}

			// Counts are kept as stored; initViews has already cleared the list before requesting
			// this detail.
			purchaseList.add(product);
		}
		
		warehouseId = jsonDetailData.getString(BorrowKeys.WAREHOUSE_ID);
		
		warehouseName = jsonDetailData.getString(BorrowKeys.WAREHOUSE_NAME);
		
		branchId = jsonDetailData.getString(BorrowKeys.BRANCH_ID);
		branchDisplay = jsonDetailData.getString(BorrowKeys.BRANCH_NAME);
		
		warehouseView.setSelectedValue(warehouseId,
				PermissionUtil.getWarehouseDisplayName(branchDisplay, warehouseName));
		
		//设置供应商控件的仓库
		supplierSpinner.setWarehouseId(warehouseId);
		
		supplierSpinner.setText(jsonDetailData.getString(BorrowKeys.SUPPLIER_NAME));
		
		((DropDownView) findViewById(R.id.buyDate))
		.setText(jsonDetailData.getString(BorrowKeys.BUY_DATE));
		
		((FormEditText) findViewById(R.id.otherAmt)).setText
		(jsonDetailData.getString(BorrowKeys.OTHER_AMT));
		
		accountId = jsonDetailData.getString(BorrowKeys.ACCOUNT_ID);
		accountView.setSelectedValue(accountId,
				jsonDetailData.getString(BorrowKeys.ACCOUNT_NAME));

		if ("0".equals(jsonDetailData.getString("BuyUserIsDel"))) {
			buyUserId = jsonDetailData.getString(BorrowKeys.BUY_USER_ID);
			buyUserView.setSelectedValue(buyUserId,
					jsonDetailData.getString(BorrowKeys.BUY_USER_NAME));
		}
		
		((FormRemarkEditText) findViewById(R.id.buyRemark))
				.setText(jsonDetailData.getString(BorrowKeys.BUY_REMARK));
		
		((FormEditText) findViewById(R.id.realPayAmt))
		.setText(jsonDetailData.getString(BorrowKeys.REAL_PAY_AMT));
		
		// Recomputing the totals rewrites the payment field with the new payable amount, replacing
		// the value set just above.
		refreshProductView();
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(realPayField.getWindowToken(), 0);
	}

	/**
	 * Shows or hides the list, totals and save button according to whether purchaseList has rows,
	 * and recomputes all amounts either way.
	 */
	public void refreshProductView() {
		if (purchaseList.size() > 0) {
			findViewById(R.id.listView).setVisibility(View.VISIBLE);
			findViewById(R.id.info).setVisibility(View.VISIBLE);
      		findViewById(R.id.llBtn).setVisibility(View.VISIBLE);

			// 订单转进货时不更新已选商品提示和基本信息显示
			if(!fromOrder) {
				((TextView) findViewById(R.id.txt_product_tip))
						.setText("共选择了" + purchaseList.size() + "商品");
				if (!baseInfoShown) {
					findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
					findViewById(R.id.base_info).setVisibility(View.GONE);
					baseInfoShown = true;
				}
			}
			
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			calculateTotals();
			renderProductList();

			findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
			
			titleBar.setBtnRightFirst(true);  
		} else {
			findViewById(R.id.listView).setVisibility(View.GONE);
			findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
			
			calculateTotals();
			
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			((TextView) findViewById(R.id.txt_product_tip)).setText("请选择商品");
			
			findViewById(R.id.has_product_line).setVisibility(View.GONE);
			
			titleBar.setBtnRightFirst(false);
		}
		// hasDisabledProducts is never cleared, so this toast appears on every refresh of a copied
		// or converted bill that skipped lines.
		if(StringUtils.isNotEmpty(buyId) && hasDisabledProducts){
			ToastUtil.show(PurchasedAddActivity.this, "已为您过滤原单据中停用的商品。",Toast.LENGTH_LONG);
		}
		if (purchaseList != null) {
			LogUtil.debug("listlist", purchaseList.toString());
		}
	}

	/**
	 * Totals the rows. The tax-included amount is recomputed from each row's BuyAmt and TaxRate
	 * rather than read from its TaxAmt. Example: rows of 50.00 at 13 and 20.00 at 0 give a pre-tax
	 * total of 70.00, a tax-included total of 76.50 and a tax of 6.50.
	 */
	public void calculateTotals() {
		Double productsTotal = 0.0;
		Double TaxIncludedTotal = 0.0;
		for (int i = 0; i < purchaseList.size(); i++) {
			Map product = (Map) purchaseList.get(i);


			String productTotal = String.valueOf(product.get(BorrowKeys.BUY_AMT));

			String taxrateStr = String.valueOf(product.get(BorrowKeys.TAX_RATE));

			double includedAmt = StringUtils.add(StringUtils.toDouble(productTotal),
					StringUtils.toDouble(productTotal) * StringUtils.toDouble(taxrateStr) / 100);
			TaxIncludedTotal = StringUtils.add(TaxIncludedTotal, includedAmt);

			productsTotal = StringUtils.toDouble(productTotal) + productsTotal;
		}

		taxIncludedTotal = StringUtils.formatAmount(TaxIncludedTotal + "");
		
		buyAmtStr = StringUtils.formatAmount(productsTotal + "");
		
		buyAmtField.setText(buyAmtStr);

		//开启进货税率时显示税额
		if (1 == isOpenPurchaseTaxRate) {
			findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.rateAmt)).setText(StringUtils.formatAmount(TaxIncludedTotal - productsTotal + ""));
		}else{
			findViewById(R.id.rateAmt).setVisibility(View.GONE);
		}
		
		updateShouldPayAmt();
	}
	
	/**
	 * Example: a tax-included total of 76.50 plus 5 in other fees gives 81.50. This value
	 * overwrites both the payable and the payment fields, so a manual payment is reset whenever
	 * the totals or other fees change.
	 */
	public void updateShouldPayAmt(){
		
		//应付金额 = 含税合计 + 其他费用
		String shouldPayString = StringUtils.formatAmount(StringUtils.add(StringUtils.toDouble(taxIncludedTotal), StringUtils.toDouble(otherAmtField.getText()))+"");

		shouldPayField.setText(shouldPayString);
		realPayField.setText(shouldPayString);
		
		((FormEditText) findViewById(R.id.txt_shouldPayAmt)).setText(shouldPayString);
		
	}
	


	/**
	 * Receives server answers. On success it routes by action name. The first two checks are
	 * separate ifs, and the rest form one else-if chain. On failure it shows the server message,
	 * and for the save or print-setting actions it lets the user submit again.
	 */
	@Override
	public void handle(Object type, MessageType messageType) {
		try {
			if (type instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) type;
				if (response.getJson().getBoolean(ServerResponse.SUCCESS)) {

					if (BorrowInService.ACT_SOB_STATE.equals(response.getActionName())) {
						onSaveStateLoaded(response);
					}

					if (BorrowInService.ACT_SUPPLIER_LIST.equals(response.getActionName())) {
						onSupplierListLoaded(response);
					}

					if (BorrowInService.ACT_BILL_NO.equals(response.getActionName())) {
						onBillNoLoaded(response);
					} else if (ActionConstants.LOCK_SOB.equals(response
							.getActionName())) {

						sendMessageToActivity(response.getJson().getString(ServerResponse.MESSAGE),
								MessageType.SHOW_DIALOG);

						// After a successful lock, the state 1 is recorded both here and in the
						// session.
						state = 1;
						AppSession.getInstance().setSobState(state);
					} else if ("SaleAndStorageBusiness.saveBuyBill"
							.equals(response.getActionName())) {
						JSONObject obj = response.getJson();
						Toast.makeText(this, obj.getString(ServerResponse.MESSAGE),
								Toast.LENGTH_LONG).show();

						// 记录保存后的单据id
						buyId = obj.getString("Data");
						onSaveSuccess();
					} else if ("ACT_Config_TaxRate_Buy".equals(response.getActionName())) {
						JSONObject obj = response.getJson();
						// With purchase tax on, the configured rate becomes both the default and
						// the current rate. With it off, the default is "0" and currentTaxRate
						// keeps its value.
						isOpenPurchaseTaxRate = obj.getJSONObject("Data").getInt("ConfigValue");

						if(isOpenPurchaseTaxRate == 1) {
							PurchasedAddActivity.defaultPurchaseTaxRate = obj.getJSONObject("Data").getString("TaxRate");
							PurchasedAddActivity.currentTaxRate = PurchasedAddActivity.defaultPurchaseTaxRate;
						}else{
							PurchasedAddActivity.defaultPurchaseTaxRate = "0";
						}

					}else if ("ACT_Config_Sn".equals(response.getActionName())) {
						JSONObject obj = response.getJson().getJSONObject("Data");
						int ConfigValue = obj.getInt("ConfigValue");
						// Any value other than 0 or 1 leaves isOpenSn unchanged.
						if(ConfigValue == 0){//关闭
							isOpenSn = false;
						}else if(ConfigValue == 1){//开启
							isOpenSn = true;
						}
					}else if (BorrowInService.ACT_BUY_DETAIL.equals(response.getActionName())) {

						onBillDetailLoaded(response);
					}else if (BorrowInService.ACT_DEFAULTS.equals(response.getActionName())) {
						applyDefaults(response.getJson().getJSONObject("Data"));
					}else if (BorrowInService.ACT_BUSINESS_CONFIG.equals(response.getActionName())) {
						JSONArray arr = response.getJson().getJSONArray("Data");
						if(arr.length()>0){
							for(int i=0;i<arr.length();i++){
								JSONObject item = arr.getJSONObject(i);
								if(item.getString("ConfigCode").equals("IsOpenIO")){
									IsOpenIO = item.getInt("ConfigValue");
								}
							}
						}
						// The account-set check waits for this config so that IsOpenIO is known
						// before the form or the save depends on it.
						querySOBState();
					}else if("ACT_getSettingByUserIdAndType".equals(response.getActionName())){
						onPrintSettingLoaded(response);
						
					}else if("ACT_SaleOder_isUserHasWarehousePerm".equals(response.getActionName())){
						onWarehousePermLoaded(response);
					}
				} else {
					
					// Only these two failures release isSubmitting; other failures just show their
					// message.
					if ("SaleAndStorageBusiness.saveBuyBill".equals(response.getActionName())
							|| "ACT_getSettingByUserIdAndType".equals(response.getActionName())) {
						isSubmitting = false;
					}
					
					sendMessageToActivity(response.getJson().getString(ServerResponse.MESSAGE),
							MessageType.SHOW_DIALOG);
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Routes each returned screen by its request code: 150 closes this screen, 10 is a scan, 1 a
	 * warehouse, 11 a supplier, 2 an account, 3 a buyer and 21 serial numbers. Apart from 150, a
	 * result without data is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 150 && resultCode == 1){
			finish();
		}else if (data == null) {
			return;
		} else if (requestCode == 10 && resultCode == 20) {
			String BarCode = data.getStringExtra("BarCode");

			String strProInfo = data.getStringExtra("ProInfo");
			if(StringUtils.isNotEmpty(strProInfo)) {
				// One dialog in mode 0 is reused across scans; a scan without ProInfo opens
				// nothing.
				if (null == scanDialog) {
					scanDialog = ContinueScanDialog.newInstance(PurchasedAddActivity.this);
					scanDialog.setMode(0);
				}
				try {
					pendingScanProduct = new JSONObject(strProInfo);
					scanDialog.setProduct(pendingScanProduct,BarCode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				((Button) scanDialog.findViewById(R.id.btn_continue_scan)).setOnClickListener(new ContinueScanListener(this));
				((Button) scanDialog.findViewById(R.id.btn_done))
						.setOnClickListener(new DoneScanListener(this));
				((Button) scanDialog.findViewById(R.id.sn_btn)).setOnClickListener(new SnButtonListener(this));

				scanDialog.show();
			}
		} else if (1 == requestCode) {
			// The previous warehouse is kept so a change can be detected for the permission check
			// below.
			String warehouseId_pre = warehouseId;
			warehouseId = data.getStringExtra("Id");
			branchDisplay = data.getStringExtra("BranchName");
			warehouseName = data.getStringExtra("Name");
			warehouseView.setTextValue(
					PermissionUtil.getWarehouseDisplayName(branchDisplay, warehouseName),true);

			supplierInput.setFocusable(true);
			supplierInput.setFocusableInTouchMode(true);
			
			branchId = data.getStringExtra("BranchId");
			
			//设置供应商控件的仓库
			supplierSpinner.setWarehouseId(warehouseId);
			try {
				// Defaults are asked for again for the new branch. applyDefaults keeps this
				// warehouse because it is no longer empty.
				bizRequest.queryDefaults(branchId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			buyUserId = buyUserView.getSelectValue();
			
			//订单转进货时仓库有变化，重新校验业务员的仓库权限
			if(fromOrder && !warehouseId_pre.equals(warehouseId) && StringUtils.isNotEmpty(buyUserId)){
				SaleOrderService orderService = new SaleOrderService(this);
				try {
					orderService.queryUserWarehousePerm(buyUserId, warehouseId);
				}catch (JSONException e){
					e.printStackTrace();
				}
			}
			
		}else if (11 == requestCode) {
			// A result without RelateId leaves the supplier unchanged.
			if(data.hasExtra("RelateId")){
				supplierInput.setFocusable(false);
				supplierInput.setFocusableInTouchMode(false);
				
				((FormCanEditSpinner) findViewById(R.id.supplierId)).setSelectedItem
				(data.getStringExtra("RelateId"),data.getStringExtra("RelateName"));
				
				supplierInput.setFocusableInTouchMode(true);
				supplierInput.setFocusable(true);
			}
		}else if (2 == requestCode) {
			accountId = data.getStringExtra("Id");
			accountView.setSelectedValue(accountId,
					data.getStringExtra("Name"));
			
		}else if (3 == requestCode) {
			buyUserId = data.getStringExtra("Id");
			buyUserView.setSelectedValue(buyUserId,
					data.getStringExtra("Name"));
			
		}else if (requestCode == 21 && resultCode == 1 && data != null && data.hasExtra("SNList")) {//保存序列号
			int SNCount  = 0;
			JSONArray SNList = null;
			
			String SNListJsonStr = data.getStringExtra("SNList");
			
			if(StringUtils.isNotEmpty(SNListJsonStr)){
				try {
					SNList = new JSONArray(SNListJsonStr);
					pendingScanProduct.put("SNList", SNList);
				}catch (JSONException e){
					e.printStackTrace();
				}
			}
			
			if(SNList!=null && SNList.length()!=0){
				SNCount = SNList.length();
			}else{
				return;
			}
			
			scanDialog.setSnCount(SNCount+"");
		}
	}

	/**
	 * Opens the pickers for warehouse, account and buyer, the product picker and the scanner, and
	 * expands the hidden form sections.
	 */
	@Override
	public void onClick(View v) {
		Intent intentSearch = null;

		switch (v.getId()) {
			case R.id.warehouse: {
				intentSearch = new Intent();
				intentSearch.putExtra("SelectedId", warehouseId);
				intentSearch.putExtra("ActionType", "1");
				intentSearch.putExtra("ClassType", IntentActions.CLASS_TYPE);
				intentSearch
						.setAction(IntentActions.SELECT);
				// Request 1; onActivityResult takes Id, Name, BranchName and BranchId from the
				// answer.
				startActivityForResult(intentSearch, 1);
			}break;

			case R.id.more_btn:{
				Button more_Btn = (Button) findViewById(R.id.more_btn);
				((LinearLayout) findViewById(R.id.more_infor))
						.setVisibility(View.VISIBLE);
				more_Btn.setVisibility(View.GONE);
			}break;

			// Reveals the collapsed base info. The warehouse view is disabled and its listener
			// removed, so the warehouse cannot be picked again from this point.
			case R.id.show_base_data:{
				findViewById(R.id.show_base_data).setVisibility(View.GONE);

				warehouseView.setDisable(false);
				warehouseView.setOnClickListener(null);
				
				billNoField.setEditMode(false, false);
				supplierSpinner.setLineVisible(true);
				billNoField.setVisibility(View.VISIBLE);
				findViewById(R.id.base_info).setVisibility(View.VISIBLE);
			}break;

			case R.id.account:{
				intentSearch = new Intent();
				intentSearch.putExtra("SelectedId", accountId);
				intentSearch.putExtra("ActionType", "2");
				intentSearch.putExtra("BranchId", AppSession.getInstance().getBranchId());
				intentSearch.putExtra("ClassType", IntentActions.CLASS_TYPE);
				intentSearch
						.setAction(IntentActions.SELECT);
				intentSearch.putExtra("ShowPayAccount", false);
				intentSearch.putExtra("SelectType", "1");
				
				// Request 2 and only branch-level accounts; refreshOnRestart stays false so the
				// rows are not rebuilt on return.
				startActivityForResult(intentSearch, 2);
				refreshOnRestart = false;
				
			}break;

			case R.id.buyUser: {
				intentSearch = new Intent();
				intentSearch
						.putExtra(
								"SelectedId",
								StringUtils.isEmpty(buyUserId) ? AppSession
										.getInstance().getUserId() : buyUserId);
				intentSearch.putExtra("ActionType", "3");
				intentSearch.putExtra("SelectType", "1");
				intentSearch.putExtra("ClassType", IntentActions.CLASS_TYPE);
				intentSearch
						.setAction(IntentActions.SELECT);
				// The warehouse is passed so the picker can check the buyer's warehouse permission
				// when asked to.
				intentSearch.putExtra("VerifyWarehousePerm",buyUserView.getVerifyWarehousePerm());
				intentSearch.putExtra("WarehouseId",warehouseId);
				startActivityForResult(intentSearch, 3);
				refreshOnRestart = false;

			}break;

			case R.id.add_product:{
				// Serial numbers are reset and the tax rate goes back to the default before the
				// picker opens, and the picker receives that rate.
				if(checkWarehouseAndSupplier()) {
					//清空序列号
					snJSONArrayPerMerchandise = null;
					//初始化商品进货税率
					currentTaxRate = defaultPurchaseTaxRate;
					Intent inten = new Intent();
					inten.setAction(IntentActions.PRODUCT_SELECT);
					inten.putExtra("product_state", "1");
					inten.putExtra("class", PurchasedAddActivity.class.getName());
					inten.putExtra("WarehouseId", warehouseId);
					inten.putExtra("WarehouseName", warehouseName);
					inten.putExtra("BranchName", branchDisplay);
					inten.putExtra("taxRateStr", currentTaxRate);

					inten.putExtra("ContactName",supplierSpinner.getText());
					baseAct.startActivity(inten);
				}
			}break;

			case R.id.ll_code_btn:{
				// Request 10 with continuous scanning. Each scan comes back to onActivityResult,
				// and 继续扫描 starts the next one.
				if(checkWarehouseAndSupplier()) {
					//清空序列号
					snJSONArrayPerMerchandise = null;

					Intent intent = new Intent(IntentActions.SCAN);
					intent.putExtra("ScanHint","请扫描商品 条形码/商品编号");
					//开启连续扫描
					intent.putExtra("IsBusiContinuousScan",true);
					intent.putExtra("WarehouseId", warehouseId);
					startActivityForResult(intent, 10);

				}
			}break;

			default:
				break;
		}

	}

	/**
	 * Sets up the supplier field and the services before anything is loaded. The form is built
	 * later, when the answers to the two requests at the end arrive.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchased_save);
		
		supplierSpinner = (FormCanEditSpinner) findViewById(R.id.supplierId);
		supplierSpinner.setShowTip(true);
		supplierSpinner.setTip("请先选择入库仓库");
		supplierSpinner.setBtnEnabled(true);
		supplierSpinner.setIsSelectContact(true);

		fromOrder = getIntent().getBooleanExtra("IsFromOrder",false);

		int obj = PermissionUtil.getWarehouseMode();
		// Warehouse mode 2 hides the warehouse picker. The timeout dialog is checked only in the
		// other modes.
		if(2 == obj){
			findViewById(R.id.warehouse).setVisibility(View.GONE);
			supplierSpinner.setLineVisible(false);
		}else if(AppSession.getInstance().isTimeout()){
			showTimeoutDialog();
		}

		// initViews attaches a listener to this input, so it must be fetched before any answer can
		// build the form.
		supplierInput = supplierSpinner.getValueView();
		
		if(!PermissionUtil.hasPermission(menuCode,
				 PermissionUtil.PERM_EDIT)){
			supplierSpinner.setCanEdit(false);
		}
		
		 bizRequest = new BorrowInService(this);
		 bizHelper = new AccountSelectRequest(this);
		 commonBusiness = new ActionConstants(this);
		 
		snJSONArrayPerMerchandise = null;

		loadNewBill();
		loadBaseData();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the unsaved-data question rather than closing straight away.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit(false);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Coming back from the picker or an edit screen, the shared list may have changed, so the rows
	 * are redrawn. After the account or buyer picker this is skipped once.
	 */
	@Override
	protected void onRestart() {
		LogUtil.debug(logTag, "onRestart");

		if(refreshOnRestart){
			((LinearLayout) findViewById(R.id.listView)).removeAllViews();
			refreshProductView();
		}else{
			refreshOnRestart = true;
		}
		
		
		super.onRestart();
	}


	/** "确定" of the unsaved-data question: clears the products and leaves. */
	static class ExitConfirmListener implements android.content.DialogInterface.OnClickListener {
		PurchasedAddActivity activity;
		boolean force;

		ExitConfirmListener(PurchasedAddActivity activity, boolean force) {
			this.activity = activity;
			this.force = force;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
			// The static list is cleared so the next purchase screen starts empty.
			purchaseList.clear();
			activity.finish();
		}
	}

	/** "取消" of the unsaved-data question: stays on the form. */
	static class ExitCancelListener implements android.content.DialogInterface.OnClickListener {
		PurchasedAddActivity activity;

		ExitCancelListener(PurchasedAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** "确定" of "立即打印该单据吗？": opens the print preview of the saved purchase and leaves. */
	static class PrintConfirmListener implements android.content.DialogInterface.OnClickListener {
		PurchasedAddActivity activity;

		PrintConfirmListener(PurchasedAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
			Intent intent = new Intent(IntentActions.PRINT_PREVIEW);
			intent.putExtra("Type", "3");
			intent.putExtra("BusiId", activity.buyId);
			intent.putExtra("classType", PurchasedAddActivity.class.getName());
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/** "取消" of the print question: leaves without printing. */
	static class PrintCancelListener implements android.content.DialogInterface.OnClickListener {
		PurchasedAddActivity activity;

		PrintCancelListener(PurchasedAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
			activity.finish();
		}
	}

	/** The title bar's 保存: validates the form; the account-set state answer then saves. */
	static class SaveClickListener implements View.OnClickListener {
		PurchasedAddActivity activity;

		SaveClickListener(PurchasedAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// pendingSave must be set before submitBill; otherwise the account-set answer would
			// rebuild the form instead of saving.
			activity.pendingSave = true;
			activity.submitBill();
		}
	}

	/** The title bar's back button: leaves through the unsaved-data check. */
	static class BackClickListener implements View.OnClickListener {
		PurchasedAddActivity activity;

		BackClickListener(PurchasedAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.confirmExit(false);
		}
	}

	/** Other fees changed: the payable amount follows. */
	static class OtherAmtChangeListener implements android.text.TextWatcher {
		PurchasedAddActivity activity;

		OtherAmtChangeListener(PurchasedAddActivity activity) {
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
			// Changes that arrive before initViews has looked up both fields are ignored.
			if (activity.shouldPayField != null && activity.realPayField != null)
				activity.updateShouldPayAmt();
		}
	}

	/** A tap on the supplier input before a warehouse is chosen asks for the warehouse first. */
	static class SupplierClickListener implements View.OnClickListener {
		PurchasedAddActivity activity;

		SupplierClickListener(PurchasedAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (StringUtils.isEmpty(activity.warehouseId))
				Toast.makeText(activity, "请先选择入库仓库", Toast.LENGTH_LONG).show();
		}
	}

	/** A product row: opens it for editing (count, unit, price, or removal). */
	static class ProductItemClickListener implements View.OnClickListener {
		PurchasedAddActivity activity;
		String productId;
		Map product;
		int position;

		ProductItemClickListener(PurchasedAddActivity activity, String productId, Map product, int position) {
			this.activity = activity;
			this.productId = productId;
			this.product = product;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.PURCHASED_PRODUCT_EDIT);
			intent.putExtra("ProductId", productId);
			intent.putExtra("BuyCount", PermissionUtil.getMapValue(product, "BuyCount"));
			intent.putExtra("BuyPrice", PermissionUtil.getMapValue(product, "BuyPrice"));
			intent.putExtra("TaxRate", PermissionUtil.getMapValue(product, "TaxRate"));
			intent.putExtra("TaxAmt", PermissionUtil.getMapValue(product, "TaxAmt"));
			// Position is the row's index in purchaseList as of the last render.
			intent.putExtra("Position", position);
			intent.putExtra("ActionType", IntentActions.ACTION_EDIT);
			intent.putExtra("UnitId", PermissionUtil.getMapValue(product, "ProductUnit"));
			intent.putExtra("UnitName", PermissionUtil.getMapValue(product, ProductKeys.PRODUCT_UNIT_NAME));
			intent.putExtra("UnitRatio", PermissionUtil.getMapValue(product, "UnitRatio"));
			intent.putExtra("IsDecimal", PermissionUtil.getMapValue(product, "IsDecimal"));
			intent.putExtra("SNList", PermissionUtil.getMapValue(product, "SNList"));
			intent.putExtra("WarehouseId", activity.warehouseId);
			intent.putExtra("WarehouseName", activity.warehouseName);
			intent.putExtra("BranchName", activity.branchDisplay);
			intent.putExtra("ContactName", activity.supplierSpinner.getText());
			intent.putExtra("IsFromOrder", activity.fromOrder);
			activity.startActivity(intent);
		}
	}

	/** A long press on a product row asks to remove it. */
	static class ProductItemLongClickListener implements View.OnLongClickListener {
		PurchasedAddActivity activity;
		int position;

		ProductItemLongClickListener(PurchasedAddActivity activity, int position) {
			this.activity = activity;
			this.position = position;
		}

		@Override
		public boolean onLongClick(View v) {
			activity.confirm("确定删除该商品吗？", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog, int which) {
					dialog.dismiss();
					// The index is checked because the list may have shrunk since the row was
					// drawn; the redraw then renumbers the rows.
					if (position < purchaseList.size())
						purchaseList.remove(position);
					activity.refreshProductView();
				}
			});
			return true;
		}
	}

	/** "实付金额已大于总计金额,确认保存?" OK: goes on to the account-set check that saves. */
	static class OverAmountConfirmListener implements android.content.DialogInterface.OnClickListener {
		PurchasedAddActivity activity;

		OverAmountConfirmListener(PurchasedAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
			// The same account-set check as the normal path; pendingSave is already set.
			activity.querySOBState();
		}
	}

	/** OK of the sealed-account-set alert: the screen cannot be used, so it closes. */
	static class SealedAlertListener implements android.content.DialogInterface.OnClickListener {
		PurchasedAddActivity activity;

		SealedAlertListener(PurchasedAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
			activity.finish();
		}
	}

	/** "去解锁": opens the stock counts that lock the account set and closes this screen. */
	static class UnlockListener implements android.content.DialogInterface.OnClickListener {
		PurchasedAddActivity activity;

		UnlockListener(PurchasedAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
			activity.startActivity(new Intent(IntentActions.ACTION_UNLOCK));
			activity.finish();
		}
	}

	/** "取消" of the unlock question: the screen cannot be used, so it closes. */
	static class CancelUnlockListener implements android.content.DialogInterface.OnClickListener {
		PurchasedAddActivity activity;

		CancelUnlockListener(PurchasedAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
			activity.finish();
		}
	}

	/** OK of the locked-account-set alert: closes the screen. */
	static class LockedAlertListener implements android.content.DialogInterface.OnClickListener {
		PurchasedAddActivity activity;

		LockedAlertListener(PurchasedAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
			activity.finish();
		}
	}

	/** 继续扫描 of the scan dialog: adds the scanned product and scans the next one. */
	static class ContinueScanListener implements View.OnClickListener {
		PurchasedAddActivity activity;

		ContinueScanListener(PurchasedAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Invalid input shows an alert and keeps the dialog open.
			if (!activity.validateScanItem())
				return;
			activity.addScannedProduct();
			activity.scanDialog.dismiss();
			Intent intent = new Intent(IntentActions.SCAN);
			intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
			intent.putExtra("IsBusiContinuousScan", true);
			intent.putExtra("WarehouseId", activity.warehouseId);
			// Request 10 again, so scanning continues until 完成 is pressed.
			activity.startActivityForResult(intent, 10);
		}
	}

	/** 完成 of the scan dialog: adds the scanned product and closes the dialog. */
	static class DoneScanListener implements View.OnClickListener {
		PurchasedAddActivity activity;

		DoneScanListener(PurchasedAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (!activity.validateScanItem())
				return;
			activity.addScannedProduct();
			activity.scanDialog.dismiss();
		}
	}

	/** 序列号 of the scan dialog: enters the serial numbers of the scanned product (answer: request 21). */
	static class SnButtonListener implements View.OnClickListener {
		PurchasedAddActivity activity;

		SnButtonListener(PurchasedAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Without a pending scan there is no product to attach serials to.
			if (activity.pendingScanProduct == null)
				return;
			Intent intent = new Intent(IntentActions.ACTION_SN_LIST);
			intent.putExtra("ProductId", PermissionUtil.optString(activity.pendingScanProduct, "ProductId"));
			intent.putExtra("SNList", PermissionUtil.optString(activity.pendingScanProduct, "SNList"));
			intent.putExtra("ContactName", activity.supplierSpinner.getText());
			intent.putExtra("WarehouseId", activity.warehouseId);
			intent.putExtra("WarehouseName", activity.warehouseName);
			intent.putExtra("BranchName", activity.branchDisplay);
			activity.startActivityForResult(intent, 21);
		}
	}
}
