/*
 * Drives a stock-count screen that builds a new count or edits a draft: the user picks a
 * warehouse, scans bar codes, enters each product's counted amount and saves the list as a draft
 * or as a finished count. Scanner results return through onActivityResult, a product lookup is
 * sent, and handle routes every server reply by its action name to the matching step. A product
 * under serial-number control opens a separate screen; any other opens ProductDialog, whose OK
 * calls addOrUpdateItem to fill the static scannedItems list and redraw it through refreshView.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BillFieldKeys;
import com.obbedor.wise.seller.adapter.IntentKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 盘点
 */
public class InventoryCountsNewActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Public static flag read in onRestart: when it is true and no product lookup result is
     * waiting, the list is redrawn and the flag is reset to false.
     */
    public static boolean resumeRefresh = false;

	/**
	 * Sends the warehouse, draft, product-scan, lock and save requests; their replies are matched
	 * by action name in handle.
	 */
	com.obbedor.wise.seller.service.BorrowInService service = null;
	/**
	 * Used only to request the next bill number, whose reply arrives as ACTION_BILL_NO.
	 */
	com.obbedor.app.core.common.ActionConstants commonBusiness = null;

	private DropDownView warehouseView = null;
	private DropDownView takingDetailView = null;

	private LinearLayout scanLayout = null;
	private LinearLayout productListLayout = null;
	private LinearLayout continueScanLayout = null;

	/**
	 * Filled by onBillNoResult for a new count or by onDraftDetail for a draft; it is sent with
	 * the save and passed to the detail screen.
	 */
	private String billNo = "";

	/**
	 * Empty until the default warehouse, a draft or the picker supplies one; the first scan button
	 * refuses to open the scanner while it is empty, and it goes with every scan and lookup.
	 */
	String warehouseId = "";
	String warehouseName = "";

	/**
	 * Starts empty; loadDefaultWarehouse and onDraftDetail fill it, and picking a warehouse of
	 * another branch replaces it and resets the operator.
	 */
	private String branchId = "";
	String branchName = "";
	ProductDialog productDialog = null;

	/**
	 * "1" when the last looked-up product allows fractional amounts. Each lookup overwrites it,
	 * and addOrUpdateItem computes differences with doubles for "1" and with ints for any other
	 * value.
	 */
	String decimalFlag = "0";
	TitleBarView titleBar = null;

	private String busiDate = "";
	private String remark = "";
	private String operatorName = "";
	String operatorId = "";
	String billId = "";
	/**
	 * Status sent with the save: the draft menu sets "1", the save button sets "2", and
	 * updateCountStatus turns any value other than "1" into "3" or "2" depending on whether some
	 * row has a difference.
	 */
	String countStatus = "2";
	
	/**
	 * Blocks a second save while one is in flight; set just before saveInventory and cleared by a
	 * failed reply or by the successful save reply in handle.
	 */
	private boolean submitting = false;

	/**
	 * Rows of the count, each a Map keyed by names such as TakRealCount, TakSaveCount, Overage and
	 * Shortage. Being static, it outlives this activity instance; handle sets it to null after a
	 * successful save, and addOrUpdateItem and onDraftDetail create it again when it is null.
	 */
	public static List scannedItems = new ArrayList();
	/**
	 * Public static flag read in onRestart together with resumeRefresh: when both are true, the
	 * scanner is reopened once and this flag is reset.
	 */
	public static boolean needScanAgain = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inventorycount_add);
		// initViews must run after setContentView because it looks up every view by id.
		initViews();
	}
	
	private void initViews(){
		// Account type 2 skips the session timeout check and hides the warehouse selector; every
		// other type shows the timeout dialog when the session has expired.
		int accountType = PermissionUtil.getAccountType();
		if(2 != accountType){
			if(AppSession.getInstance().isTimeout()){
				showTimeoutDialog();
			}
		} else {
			findViewById(R.id.warehouse).setVisibility(View.GONE);
		}

		// Both helpers are built before any request below, since every request here goes through
		// one of them.
		service = new BorrowInService(InventoryCountsNewActivity.this);
		commonBusiness = new ActionConstants(this);

		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		// The save button starts hidden; refreshView shows it once the list has at least one row.
		titleBar.setRightFirstButton(R.drawable.title_finish_btn,new SaveClickListener(this), "保存");
		titleBar.setBtnRightFirst(false);
		titleBar.setBtnLeftOnClickListener(new BackClickListener(InventoryCountsNewActivity.this));

		warehouseView = (DropDownView) findViewById(R.id.warehouse);
		takingDetailView = (DropDownView) findViewById(R.id.taking_detail_info);
		takingDetailView.setHint("");

		scanLayout = (LinearLayout) findViewById(R.id.scan_inventory);
		productListLayout = (LinearLayout) findViewById(R.id.product_list);
		continueScanLayout = (LinearLayout) findViewById(R.id.continue_scan_inventory);

		warehouseView.setOnClickListener(this);
		takingDetailView.setOnClickListener(this);
		scanLayout.setOnClickListener(this);
		continueScanLayout.setOnClickListener(this);
		
		// The default warehouse is requested in both new and edit mode; loadDefaultWarehouse only
		// applies it while warehouseId is still empty, so a draft's warehouse that arrived first
		// stays selected.
		try {
			String branchid = AppSession.getInstance().getBranchId();
			service.queryDefaultWarehouse(branchid);//获取默认仓库
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		// A BILL_ID extra opens an existing draft; without it the screen starts a new count.
		if(getIntent().hasExtra(IntentKeys.BILL_ID)){
			billId = getIntent().getStringExtra(IntentKeys.BILL_ID);
		}

		if(StringUtils.isEmpty(billId)){
			titleBar.setTitle("新增盘点");
			// New count: fetch the branch's warehouses, reserve a bill number, and default the
			// operator to the logged-in one.
			try {
				String branchId = AppSession.getInstance()
						.getCurrentBranchId();
				service.queryBranchWarehouse(branchId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			queryBillInfo();

			operatorId = AppSession.getInstance().getCurrentOperatorId();
			operatorName = AppSession.getInstance().getCurrentOperatorName();
		}else{
			titleBar.setTitle("编辑盘点");
			try {
				// Edit mode: the draft reply fills the header fields and the rows in
				// onDraftDetail.
				service.queryInventoryDraft(billId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// The more-menu is built in both modes but hidden right after; refreshView shows it
		// together with the save button when rows exist.
		setupTitleMenu();
		// isOpenSn, set from the ACT_Config_Sn reply in handle, decides whether a scanned product
		// with a non-zero SNManage goes to the serial-number screen or to the count dialog.
		queryIsOpenSn();
        
        titleBar.setBtnRightThird(false);
	}
	
	/**
	 * Applies the default-warehouse reply: the branch falls back to the session's current branch,
	 * and the first entry of the list becomes the selected warehouse. An empty list, a missing key
	 * or an already chosen warehouse leaves the selection unchanged.
	 */
	private void loadDefaultWarehouse(JSONObject obj){
		try {
			if(StringUtils.isEmpty(branchId)){
				branchId = AppSession.getInstance().getCurrentBranchId();
				branchName = AppSession.getInstance().getCurrentBranchName();
			}
			
			if(obj.has("DefaulstWarehouseList")){
				JSONArray defaultWHArray = obj.getJSONArray("DefaulstWarehouseList");
				if(defaultWHArray.length()>0){
					if(StringUtils.isEmpty(warehouseId)){
						warehouseId = defaultWHArray.getJSONObject(0).getString("WarehouseId");
						warehouseName = defaultWHArray.getJSONObject(0).getString("WarehouseName");
						// The label joins the session's current branch name and the warehouse name
						// through formatWarehouseName.
						String txt = PermissionUtil.formatWarehouseName(AppSession.getInstance().getCurrentBranchName(), warehouseName);
						warehouseView.setSelectedValue(warehouseId, txt);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests a bill number for bill type "7" with the current branch code and branch id; the
	 * answer comes back as ACTION_BILL_NO and lands in billNo.
	 */
	private void queryBillInfo(){
		try {
			String branchCode = AppSession.getInstance().getCurrentBranchCode();
			String branchId = AppSession.getInstance().getBranchId();
			commonBusiness.queryBillInfo("7", branchCode,branchId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The menu pairs each listener with the name at the same index, so both lists must be kept in
	 * the same order; its single entry saves a draft.
	 */
	private void setupTitleMenu() {
		final List onClickListeners = new LinkedList(); 
		onClickListeners.add(new SaveDraftListener(InventoryCountsNewActivity.this));
		
		List menuNames = new LinkedList();
		menuNames.add("保存为草稿");
	
		titleBar.setRightThirdMenu(R.drawable.title_more_btn, onClickListeners, 
				menuNames, "更多");
	}
	
	/**
	 * 将实盘数量计入列表：已有该商品则更新盘盈盘亏，否则新增一行
	 */
	final void addOrUpdateItem(String realCount, JSONObject product) {
		// shortage and shortageCount hold a new row's shortfall in decimal and integer mode; they
		// stay zero when the counted amount is not below book stock.
		double shortage = 0.0;
		int shortageCount = 0;
		String productId = PermissionUtil.getString(product, BillFieldKeys.PRODUCT_ID);
		boolean found = false;
		// Rows are matched on product id; the first match gets its counted amount replaced and
		// Overage and Shortage recomputed against its stored TakSaveCount, so the book stock from
		// the first scan of that product stays in use.
		if (scannedItems != null && scannedItems.size() != 0) {
			for (int i = 0; i < scannedItems.size(); i++) {
				Map item = (Map) scannedItems.get(i);
				if (productId.equals(item.get(BillFieldKeys.PRODUCT_ID).toString())) {
					String saveCountStr = PermissionUtil.getString(item, "TakSaveCount");
					// Decimal example: book 5.5 and counted 4 give Shortage 1.5 and Overage 0;
					// counted 7 gives Overage 1.5 and Shortage 0; equal amounts give 0 for both.
					if (decimalFlag.equals("1")) {
						double real = StringUtils.parseDouble(realCount);
						double save = StringUtils.parseDouble(saveCountStr);
						double over;
						double lack;
						if (real > save) {
							over = real - save;
							lack = 0.0;
						} else if (real < save) {
							lack = save - real;
							over = 0.0;
						} else {
							lack = 0.0;
							over = 0.0;
						}
						item.put("Overage", StringUtils.format(Double.valueOf(over)));
						item.put("Shortage", StringUtils.format(Double.valueOf(lack)));
						item.put("TakRealCount", realCount);
					} else {
						// Integer example: book 10 and counted 7 give Shortage 3 and Overage 0;
						// counted 12 gives Overage 2 and Shortage 0.
						int real = StringUtils.parseInt(realCount);
						int save = StringUtils.parseInt(saveCountStr);
						int lack;
						int over;
						if (real > save) {
							lack = 0;
							over = real - save;
						} else if (real < save) {
							lack = save - real;
							over = 0;
						} else {
							lack = 0;
							over = 0;
						}
						item.put("Overage", StringUtils.format(over));
						item.put("Shortage", StringUtils.format(lack));
						item.put("TakRealCount", realCount);
					}
					found = true;
					break;
				}
			}
		}
		// No row for this product yet: a new row is built from the lookup JSON, setting the keys
		// that renderProductList, updateCountStatus and the row click read.
		if (!found) {
			if (scannedItems == null) {
				scannedItems = new ArrayList();
			}
			Map map = new HashMap();
			map.put(BillFieldKeys.PRODUCT_ID, PermissionUtil.getString(product, BillFieldKeys.PRODUCT_ID));
			// The unit comes from PRODUCT_UNIT when the lookup has it, otherwise from UnitId.
			String unit = product.has(BillFieldKeys.PRODUCT_UNIT)
					? PermissionUtil.getString(product, BillFieldKeys.PRODUCT_UNIT)
					: PermissionUtil.getString(product, "UnitId");
			map.put(BillFieldKeys.PRODUCT_UNIT, unit);
			map.put("TakRealCount", realCount);
			// Book stock is read from SAVE_COUNT and kept as TakSaveCount, the value later updates
			// of this row compare against.
			String saveCountStr = PermissionUtil.getString(product, BillFieldKeys.SAVE_COUNT);
			map.put("TakSaveCount", saveCountStr);
			if (decimalFlag.equals("1")) {
				double real = StringUtils.parseDouble(realCount);
				double save = StringUtils.parseDouble(saveCountStr);
				double over;
				if (real > save) {
					over = real - save;
				} else if (real < save) {
					over = 0.0;
					shortage = save - real;
				} else {
					over = 0.0;
				}
				map.put("Overage", StringUtils.format(Double.valueOf(over)));
				map.put("Shortage", StringUtils.format(Double.valueOf(shortage)));
			} else {
				int real = StringUtils.parseInt(realCount);
				int save = StringUtils.parseInt(saveCountStr);
				int over;
				if (real > save) {
					over = real - save;
				} else if (real < save) {
					over = 0;
					shortageCount = save - real;
				} else {
					over = 0;
				}
				map.put("Overage", StringUtils.format(over));
				map.put("Shortage", StringUtils.format(shortageCount));
			}
			map.put(BillFieldKeys.PRODUCT_NAME, PermissionUtil.getString(product, BillFieldKeys.PRODUCT_NAME));
			map.put("UnitName", PermissionUtil.getString(product, "UnitName"));
			map.put(BillFieldKeys.BARCODE, PermissionUtil.getString(product, BillFieldKeys.BARCODE));
			map.put(BillFieldKeys.PRODUCT_MODEL, PermissionUtil.getString(product, BillFieldKeys.PRODUCT_MODEL));
			map.put(BillFieldKeys.PRODUCT_SPEC, PermissionUtil.getString(product, BillFieldKeys.PRODUCT_SPEC));
			map.put(BillFieldKeys.UNIT_PRICE, PermissionUtil.getString(product, BillFieldKeys.UNIT_PRICE));
			map.put(BillFieldKeys.PRODUCT_TYPE_NAME, PermissionUtil.getString(product, BillFieldKeys.PRODUCT_TYPE_NAME));
			// IsDecimal is kept per row so renderProductList formats book stock the same way the
			// differences were computed.
			map.put("IsDecimal", decimalFlag);
			map.put("IsMain", PermissionUtil.getString(product, "IsMain"));
			map.put("curBarCode", PermissionUtil.getString(product, "curBarCode"));
			map.put("curUnitName", PermissionUtil.getString(product, "curUnitName"));
			map.put("curUnitRatio", PermissionUtil.getString(product, "curUnitRatio"));
			// Rows built here carry a unit ratio of "1", the same value onDraftDetail puts on
			// draft rows.
			map.put("UnitRatio", "1");
			map.put("curUnitId", PermissionUtil.getString(product, "curUnitId"));
			scannedItems.add(map);
		}
		// Redrawing on every add or update also switches the screen from the empty layout to the
		// list layout when the first row appears.
		refreshView();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Request code 1: the warehouse picker gets the current selection and its result is read
		// as Id, Name, BranchId and BranchName.
		case R.id.warehouse:
			Intent it = new Intent();
			it.putExtra("SelectedId", warehouseId);
			it.putExtra("ActionType", "1"); 
			it.setAction(IntentActions.SELECT_WAREHOUSE);
			startActivityForResult(it, 1);
			break;
		// Request code 3: the detail screen receives every header field, and operator, date and
		// remark are read back from its result.
		case R.id.taking_detail_info:
			Intent it2 = new Intent();
			it2.setAction(IntentActions.INVENTORY_INFO_DETAIL);
			it2.putExtra("BusiDate", busiDate);
			it2.putExtra("BusiNo", billNo);
			it2.putExtra("WarehouseName", warehouseName);
			it2.putExtra("WarehouseId", warehouseId);
			it2.putExtra("BranchName", branchName);
			it2.putExtra("OperatorId", operatorId);
			it2.putExtra("OperatorName", operatorName);
			it2.putExtra("Remark", remark);
			it2.putExtra("BranchId", branchId);
			startActivityForResult(it2, 3);
			break;
		// Request code 2: the scanner only opens once a warehouse is set; ProductNum is the row
		// count, or -1 when the list is null.
		case R.id.scan_inventory:
			if(StringUtils.isNotEmpty(warehouseId)){
				Intent it1 = new Intent(IntentActions.INVENTORY_SCAN);
				it1.putExtra("ProductNum", scannedItems != null ? scannedItems.size() : -1);
				it1.putExtra("IsAddInventory", true);
				it1.putExtra("WarehouseId", warehouseId);
				startActivityForResult(it1, 2);
			} else {
				ToastUtil.show(InventoryCountsNewActivity.this, "请先选择仓库",Toast.LENGTH_LONG);
			}
			break;
		// The continue button opens the scanner without the warehouse check; refreshView only
		// shows it while rows exist.
		case R.id.continue_scan_inventory:
			Intent it3 = new Intent(IntentActions.INVENTORY_SCAN);
			it3.putExtra("WarehouseId", warehouseId);
			it3.putExtra("ProductNum", scannedItems != null ? scannedItems.size() : -1);
			it3.putExtra("IsAddInventory", true);
			startActivityForResult(it3, 2);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the presence of data is checked, not resultCode; a result without data changes
		// nothing.
		if (data != null) {
			if (1 == requestCode) {
				warehouseId = data.getStringExtra("Id");
				branchName = data.getStringExtra("BranchName");
				warehouseName = data.getStringExtra("Name");
				String txt = PermissionUtil
						.formatWarehouseName(branchName, warehouseName);
				warehouseView.setTextValue(txt, true);
				
				// A warehouse from another branch switches branchId; the operator falls back to
				// the logged-in one when that branch is the session's current branch and is
				// cleared otherwise, so picking a warehouse of branch B while logged in to branch
				// A empties operatorId and operatorName.
				if(!branchId.equals(data.getStringExtra("BranchId"))){
					branchId = data.getStringExtra("BranchId");
					if(branchId.equals(AppSession.getInstance().getCurrentBranchId())){
						operatorId = AppSession.getInstance().getCurrentOperatorId();
						operatorName = AppSession.getInstance().getCurrentOperatorName();
					}else{
						operatorId = "";
						operatorName = "";
					}
				}
			} else if (2 == requestCode) {
						// A non-empty bar code is looked up in the chosen warehouse; the reply
						// reaches handleProductResult through the ACTION_QUERY_PRODUCT branch of
						// handle.
						String barcode = data.getStringExtra("SCAN_RESULT");
						if (StringUtils.isNotEmpty(barcode)) {
							try {
								service.scanProduct(barcode, warehouseId, "1", "1");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
			}else if (3 == requestCode) {
				// Only operator, date and remark come back from the detail screen; branch and
				// warehouse stay as they were.
				operatorId = data.getStringExtra("OperatorId");
				operatorName = data.getStringExtra("OperatorName");
				busiDate = data.getStringExtra("BusiDate");
				remark = data.getStringExtra("Remark");
			}
		}
	}
	
	@Override
	public void handle(Object response, MessageType messageType) {
		try {
			// Only ServerResponse objects are handled; any failed reply, whatever its action,
			// releases the save guard and shows the server message as a dialog.
			if (response instanceof ServerResponse) { 
				if (!((ServerResponse) response).getResponse().getBoolean(
						ServerResponse.SUCCESS)) {
					submitting = false;
					sendMessageToActivity(((ServerResponse) response)
							.getResponse().getString(ServerResponse.MESSAGE),
							MessageType.SHOW_DIALOG);
				} else if ("ACT_StoreReserve_SaveReserve"
						.equals(((ServerResponse) response).getAction())) {
					// Successful save: a toast shows the message, the list screen is flagged to
					// reload, the screen finishes, and the static list is dropped so the next
					// count starts empty.
					JSONObject json = ((ServerResponse) response).getResponse();
					Toast.makeText(InventoryCountsNewActivity.this,
							json.getString(ServerResponse.MESSAGE),
							Toast.LENGTH_LONG).show();
					BaseListActivity.needReload = true;
                    finish();
                    scannedItems = null;
					submitting = false;
				} else if (BorrowInService.ACTION_CHECK_SN.equals(((ServerResponse) response)
						.getAction())) {

					// Serial-number check reply: SnExist of 0 goes straight to the save; otherwise
					// the duplicated numbers are shown and nothing is saved.
					JSONObject jsonData = ((ServerResponse) response)
							.getResponse()
							.getJSONObject(ServerResponse.DATA);

					if (jsonData.getInt("SnExist") == 0) {
						submitInventory();
					} else {
						String SnExistList = jsonData
								.getString("SnExistListMessage");
						alert(SnExistList + "序列号已存在,请删除");
					}
				} else if (BorrowInService.ACTION_QUERY_PRODUCT.equals(
						((ServerResponse) response).getAction())) {
					handleProductResult(((ServerResponse) response).getResponse());
				}  else if ("ACT_StoreReserve_queryInventoryDraftDetail"
						.equals(((ServerResponse) response).getAction())) {
					// Draft reply: rows and header load first, then a non-empty message is shown
					// as a dialog.
					onDraftDetail((ServerResponse) response);
					if (StringUtils.isNotEmpty(((ServerResponse) response).getResponse().getString(ServerResponse.MESSAGE))) {
						sendMessageToActivity(((ServerResponse) response).getResponse().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
					}
				} else if (ActionConstants.ACTION_BILL_NO.equals(((ServerResponse) response).getAction())) {
					onBillNoResult((ServerResponse) response);
				} else if (BorrowInService.ACTION_DEFAULT_WAREHOUSE.equals(((ServerResponse)response).getAction())) {
					JSONObject json = ((ServerResponse)response).getResponse().getJSONObject("Data");
					loadDefaultWarehouse(json);
				} else if ("ACT_Config_Sn".equals(((ServerResponse)response).getAction())) {
					JSONObject json = ((ServerResponse)response).getResponse().getJSONObject("Data");
					// ConfigValue 0 turns serial numbers off and 1 turns them on; any other value
					// leaves isOpenSn unchanged.
					int ConfigValue = json.getInt("ConfigValue");
					if (ConfigValue == 0) {
						isOpenSn = false;
					} else if (ConfigValue == 1) {
						isOpenSn = true;
					}
				}  else if (BorrowInService.ACTION_ACCOUNT_STATE.equals(((ServerResponse) response)
						.getAction())) {
					onAccountState((ServerResponse)response);
				} else if (BorrowInService.ACTION_ACCOUNT_LOCK.equals(((ServerResponse) response)
						.getAction())) {
					onAccountLockState((ServerResponse)response);
				}
			}
		} catch (JSONException e) {
			// A missing key in any reply is only printed; the rest of that reply's handling is
			// skipped.
			e.printStackTrace();
		}
	}
	
	private void handleProductResult(JSONObject response) {
		try {
			// HasData false means the bar code matched nothing: a toast is shown and the scanner
			// reopens with request code 2 so the user can scan again.
			if (response.getJSONObject(ServerResponse.DATA).getBoolean("HasData")) {
				JSONObject obj = response.getJSONObject(ServerResponse.DATA);
				String productId = PermissionUtil.getString(obj,"ProductId");

				int snManage = obj.getInt("SNManage");
				// With serial numbers on and SNManage non-zero, the product opens the
				// serial-number screen as a new product at Position -1, its book stock given as
				// both the counted and the book amount; every other product goes to the count
				// dialog.
				if (isOpenSn && (snManage != 0)) {
					Intent i = new Intent();
					i.putExtra(BillFieldKeys.BARCODE,
							PermissionUtil.getString(obj,
									BillFieldKeys.BARCODE));
					i.putExtra(BillFieldKeys.PRODUCT_NAME, PermissionUtil
							.getString(obj, BillFieldKeys.PRODUCT_NAME));

					i.putExtra(BillFieldKeys.PRODUCT_MODEL, PermissionUtil
							.getString(obj, BillFieldKeys.PRODUCT_MODEL));
					i.putExtra(BillFieldKeys.PRODUCT_SPEC, PermissionUtil
							.getString(obj, BillFieldKeys.PRODUCT_SPEC));

					i.putExtra("TakRealCount", PermissionUtil.getString(obj,
							BillFieldKeys.SAVE_COUNT));
					i.putExtra("TakSaveCount", PermissionUtil.getString(obj,
							BillFieldKeys.SAVE_COUNT));

					i.putExtra("UnitName", PermissionUtil.getString(obj,
							"UnitName"));
					i.putExtra("ProductUnit", PermissionUtil.getString(obj,
							"UnitId"));

					i.putExtra(BillFieldKeys.BARCODE, PermissionUtil.getString(
							obj, BillFieldKeys.BARCODE));
					i.putExtra("Position", -1);
					// decimalFlag is updated on this path too, so the flag follows the product
					// last looked up.
					decimalFlag = PermissionUtil.getString(obj, "IsDecimal");
					i.putExtra("IsDecimal", decimalFlag);
					i.putExtra("IsNewProduct", true);
					i.putExtra("SNManage", String.valueOf(snManage));
					i.putExtra("ProductId", productId);
					i.putExtra("WarehouseId", warehouseId);
					i.putExtra("WarehouseName", warehouseName);
					i.putExtra("BranchName", branchName);
					// SNList is passed as JSON text, and only when the lookup contains it.
					if (obj.has("SNList"))
						i.putExtra("SNList", obj.get("SNList").toString());
					i.putExtra(BillFieldKeys.UNIT_PRICE, PermissionUtil.getString(obj,BillFieldKeys.UNIT_PRICE));
					i.putExtra(BillFieldKeys.PRODUCT_TYPE_NAME, PermissionUtil.getString(obj,BillFieldKeys.PRODUCT_TYPE_NAME));
					i.setAction(IntentActions.INVENTORY_SN_PRODUCT);
					startActivity(i);
				} else {
					showProductDialog(response);
				}
			} else {
				ToastUtil.show(InventoryCountsNewActivity.this, "未扫描到商品", Toast.LENGTH_LONG);
				Intent intent = new Intent(IntentActions.INVENTORY_SCAN);
				intent.putExtra("ProductNum", scannedItems != null ? scannedItems.size() : -1);
				intent.putExtra("IsAddInventory", true);
				intent.putExtra("WarehouseId", warehouseId);
				startActivityForResult(intent, 2);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog is built once and reused; each lookup refills its fields and rebinds its buttons
	 * before it is shown.
	 */
	private void showProductDialog(JSONObject response) {
		if (productDialog == null) {
			productDialog = ProductDialog.create(InventoryCountsNewActivity.this);
			productDialog.init();
		}
		
		fillProductDialog(response);
		productDialog.show();
	}
	
	private void fillProductDialog(JSONObject response){
		try {
			JSONObject data = response.getJSONObject(ServerResponse.DATA);

			String productName = PermissionUtil.getString(data, BillFieldKeys.PRODUCT_NAME);
			String productModel = PermissionUtil.getString(data,BillFieldKeys.PRODUCT_MODEL);
			String productSpec = PermissionUtil.getString(PermissionUtil.getString(data,BillFieldKeys.PRODUCT_SPEC));
			String SaveCount = PermissionUtil.getString(data,BillFieldKeys.SAVE_COUNT);
			String unitname = PermissionUtil.getString(data,"UnitName");
			// The stock label is book stock followed by the unit name, so "12" and "件" give "12件".
			String warehousePrice = SaveCount + unitname;

			
			String barcode = "";
			
			// IsMain "0" marks a scan of an auxiliary unit: its own bar code is shown, the ratio
			// rows appear and the label gains (基本单位); curUnitName 箱, curUnitRatio 12 and unit 件
			// give 1箱=12件. An IsMain other than "0" or "1" leaves the bar code empty and the ratio
			// rows as they were.
			String IsMain = PermissionUtil.getString(data,"IsMain");
			if("0".equals(IsMain)){
				//辅助 ：
				barcode = PermissionUtil.getString(data,"curBarCode");
				String curUnitName = PermissionUtil.getString(data,
						"curUnitName");
				String curUnitRatio = PermissionUtil.getString(data,
						"curUnitRatio");
				
				productDialog.findViewById(R.id.ratio_info).setVisibility(View.VISIBLE);
				productDialog.findViewById(R.id.tips_ahout_count).setVisibility(View.VISIBLE);
				warehousePrice += "(基本单位)";
				((TextView)productDialog.findViewById(R.id.vice_unit_name)).setText(curUnitName);
				((TextView)productDialog.findViewById(R.id.Unit_ratio)).setText("1"+curUnitName+"="+curUnitRatio+unitname);
				
			}else if("1".equals(IsMain)){
				barcode = PermissionUtil.getString(data,BillFieldKeys.BARCODE);
				productDialog.findViewById(R.id.ratio_info).setVisibility(View.GONE);
				productDialog.findViewById(R.id.tips_ahout_count).setVisibility(View.GONE);
			}
			((TextView)productDialog.findViewById(R.id.barcode_text)).setText(barcode);
			
			decimalFlag = PermissionUtil.getString(data, "IsDecimal");
			// The counted amount starts at the book stock, so pressing OK without editing records
			// no difference.
			String realCount = PermissionUtil.getString(data,BillFieldKeys.SAVE_COUNT);

			productDialog.setProductInfo(productName, productModel, productSpec,
					warehousePrice, SaveCount, realCount, decimalFlag);

			// The lookup data is bound into both confirm listeners, so OK records the product this
			// dialog was filled with.
			final JSONObject j = data;
			productDialog.getFirstButton().setOnClickListener(
					new MinusClickListener(
							InventoryCountsNewActivity.this));
			productDialog.getSecondButton().setOnClickListener(
					new PlusClickListener(
							InventoryCountsNewActivity.this));
			productDialog.getThirdButton().setOnClickListener(
					new ConfirmClickListener(
							InventoryCountsNewActivity.this, j));
			productDialog.getFourthButton().setOnClickListener(
					new ConfirmScanClickListener(
							InventoryCountsNewActivity.this, data));
			((LinearLayout) productDialog.findViewById(R.id.close_btn))
					.setOnClickListener(new CloseDialogListener(
							InventoryCountsNewActivity.this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 清空列表
	 */
	void clearList() {
		// Empties the shared list and starts the INVENTORY_COUNTS_NEW action, so a new screen
		// opens with no rows; this instance is not finished here.
		scannedItems.clear();
		Intent intent = new Intent();
		intent.setAction(IntentActions.INVENTORY_COUNTS_NEW);
		startActivity(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so rows are not dropped silently; confirmExit decides whether to ask
		// first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A null list (as after a save) or an empty one leaves at once; a list with rows asks first,
	 * and only the dialog's OK clears it and finishes.
	 */
	private void confirmExit(boolean submit) {
		if (scannedItems == null) {
			finish();
		} else if (scannedItems.size() > 0) {
			confirm("您的数据未保存，确定离开?", "确定", "取消",
					new ConfirmExitListener(InventoryCountsNewActivity.this, submit),
					new CancelExitListener(InventoryCountsNewActivity.this));
		} else {
			finish();
			scannedItems.clear();
		}
	}

	@Override
	protected void onRestart() {
		// A product lookup left in QueryInventoryProductActivity.lastResult takes priority over
		// the flags: it is handled only when it has data, and cleared after the check unless
		// reading it throws.
		if(QueryInventoryProductActivity.lastResult != null)
		{
            try {
                JSONObject obj = QueryInventoryProductActivity.lastResult.getJSONObject(ServerResponse.DATA);
                if (obj.getBoolean("HasData")) {
                	handleProductResult(QueryInventoryProductActivity.lastResult);
                }
                QueryInventoryProductActivity.lastResult = null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(resumeRefresh){
            // needScanAgain only counts while resumeRefresh is true; it reopens the scanner once,
            // and the list is redrawn either way.
            if(needScanAgain)
            {
                needScanAgain = false;
                Intent it2 = new Intent(IntentActions.INVENTORY_SCAN);
                it2.putExtra("WarehouseId", warehouseId);
                it2.putExtra("ProductNum", scannedItems == null ? -1 : scannedItems.size());
                it2.putExtra("IsAddInventory", true);
                this.startActivityForResult(it2, 2);
            }
            resumeRefresh = false;
            refreshView();
        }
		super.onRestart();
	}
	
	/**
	 * Two layouts: with rows, the warehouse picker and first scan button hide while the header
	 * detail, the list, the continue button and the save and more buttons show; with none, the
	 * reverse, plus the usage guide. Both keep the soft keyboard hidden, and the list must not be
	 * null here.
	 */
	void refreshView() {
		if (scannedItems.size() > 0) {
			warehouseView.setVisibility(View.GONE);
			takingDetailView.setVisibility(View.VISIBLE);
			productListLayout.setVisibility(View.VISIBLE);
			scanLayout.setVisibility(View.GONE);
			continueScanLayout.setVisibility(View.VISIBLE);

			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			renderProductList();
			findViewById(R.id.use_guide).setVisibility(View.GONE); // 隐藏使用帮助。

			titleBar.setBtnRightFirst(true);
			titleBar.setBtnRightThird(true);
			
		} else {
			warehouseView.setVisibility(View.VISIBLE);
			takingDetailView.setVisibility(View.GONE);
			productListLayout.setVisibility(View.GONE);
			scanLayout.setVisibility(View.VISIBLE);
			continueScanLayout.setVisibility(View.GONE);
			findViewById(R.id.use_guide).setVisibility(View.VISIBLE);

			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			titleBar.setBtnRightFirst(false);
			titleBar.setBtnRightThird(false);
			
		}
	}

	/**
	 * Every call rebuilds all row views from scratch, so the positions handed to the row listeners
	 * always match the current list indices.
	 */
	private void renderProductList() {
		// 清空产品列表
		LinearLayout ll = (LinearLayout) findViewById(R.id.listView);
		ll.removeAllViews();
		int len = scannedItems.size();

		for (int i = 0; i < len; i++) {
			View itemView = this.getLayoutInflater().inflate(
					R.layout.inventory_product_list_item, null);
			final Map map = (Map) scannedItems.get(i);
			// The first row gets no top divider.
			if (i == 0) {
				itemView.findViewById(R.id.top_line).setVisibility(View.GONE);
			} else {
				itemView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			
			((TextView) itemView.findViewById(R.id.productName))
					.setText(PermissionUtil.getString(map, BillFieldKeys.PRODUCT_NAME));

			TextView saveCount = (TextView) itemView.findViewById(R.id.count_in_db);
			String saveCountStr = PermissionUtil.getString(map,"TakSaveCount");
			// Book stock is reformatted as a number only for decimal rows; integer rows show the
			// stored text.
			if ("1".equals(PermissionUtil.getString(map,"IsDecimal"))) {
				saveCountStr = StringUtils.format(StringUtils.parseDouble(saveCountStr));
			}
			saveCount.setText(saveCountStr);

			((TextView) itemView.findViewById(R.id.real_count))
					.setText(PermissionUtil.getString(map,"TakRealCount"));

			String overageCountStr = PermissionUtil.getString(map, "Overage");
			TextView overageCount = (TextView) itemView
					.findViewById(R.id.overage_count);
			overageCount.setText(overageCountStr);
			// A zero overage hides its whole row part and a non-zero one turns green; shortage
			// below works the same way in orange.
			if (StringUtils.parseDouble(overageCountStr).doubleValue() != 0) {
				overageCount.setTextColor(this.getResources().getColor(
						R.color.green));
			} else {
				itemView.findViewById(R.id.overage_count_ll).setVisibility(
						View.GONE);
			}

			String shortageCountStr = PermissionUtil.getString(map, "Shortage");
			TextView shortageCount = (TextView) itemView
					.findViewById(R.id.shortage_count);
			shortageCount.setText(shortageCountStr);
			if (StringUtils.parseDouble(shortageCountStr).doubleValue() != 0) {
				shortageCount.setTextColor(this.getResources().getColor(
						R.color.orange));
			} else {
				itemView.findViewById(R.id.shortage_count_ll).setVisibility(
						View.GONE);
			}

			final int position = i;
			itemView.findViewById(R.id.item_main).setOnClickListener(
					new ProductClickListener(InventoryCountsNewActivity.this, map, i));
			itemView.findViewById(R.id.item_main).setOnLongClickListener(
					new ProductLongClickListener(
							InventoryCountsNewActivity.this, position));
			ll.addView(itemView);
		}
	}
	
	/**
	 * An empty list is refused with an alert. Otherwise the status is recomputed, an empty
	 * business date becomes today, and the save is sent unless one is in flight, in which case a
	 * repeat-submit toast appears.
	 */
	public void submitInventory()
	{
		if(scannedItems == null || scannedItems.size() == 0){
			alert("当前盘点单没有选择任何的商品");
			return;
		}
		
        updateCountStatus();

		try {
			if(StringUtils.isEmpty(busiDate))
				busiDate = DateUtil.getCurrentDate();
			
			if(!submitting){
				submitting = true;
				// handle releases submitting on a failed reply or on the
				// ACT_StoreReserve_SaveReserve reply.
				service.saveInventory(billId, billNo, busiDate, countStatus, operatorId, remark, warehouseId, scannedItems, branchId);
			}else {
				ToastUtil.show(InventoryCountsNewActivity.this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * A draft ("1") is kept as is. Otherwise the status starts at "3" and becomes "2" if any row
     * has a non-zero Overage or Shortage: two rows at 0 and 0 give "3", one row with Shortage 2
     * gives "2", and an empty list keeps "3".
     */
    private void updateCountStatus() {
		
    	if(!countStatus.equals("1")){
    		countStatus = "3";
    		if(scannedItems != null && scannedItems.size() !=0){
    			for(int i = 0;i < scannedItems.size();i++){
    				Map m = ((Map)scannedItems.get(i));
    				double overage = StringUtils.parseDouble(PermissionUtil.getString(m, "Overage"));
    				double shortage = StringUtils.parseDouble(PermissionUtil.getString(m, "Shortage"));
    				if(overage != 0 || shortage != 0){//有盘盈或盘亏
    					countStatus = "2";
    				}
    			}
    		}
    	}
	}

	/**
	 * Loads a draft: header fields come from Data, and each entry of InvDetailList is copied key
	 * by key into a HashMap, the row shape addOrUpdateItem builds, then appended to the list.
	 */
	public void onDraftDetail(ServerResponse response) throws JSONException {
		if (scannedItems == null) {
			scannedItems = new ArrayList();
		}

		JSONObject data = response.getResponse().getJSONObject(ServerResponse.DATA);
		JSONArray list = data.getJSONArray("InvDetailList");
		
		billNo = PermissionUtil.getString(data, IntentKeys.BILL_NO);
		warehouseName = PermissionUtil.getString(data, IntentKeys.WAREHOUSE_NAME);
		warehouseId = PermissionUtil.getString(data, "WarehouseId");
		branchId = PermissionUtil.getString(data, "BranchId");
		branchName = PermissionUtil.getString(data, "BranchName");
		busiDate = PermissionUtil.getString(data, IntentKeys.BUSI_DATE);
		operatorId = PermissionUtil.getString(data, "OperatorId");
		operatorName = PermissionUtil.getString(data, "OperatorName");
		remark = PermissionUtil.getString(data, "BillRemark");
		
		for (int i = 0; i < list.length(); i++) {

			JSONObject curDetail = list.getJSONObject(i);
			//转换为Map
            Map map = new HashMap();
            Iterator it =  curDetail.keys();//获取所有键名称
            
            //循环赋值
            while(it.hasNext()) {
                String key = (String) it.next();//获取键名称
                map.put(key, curDetail.get(key));
            }
            
            map.put("UnitRatio", "1");
			scannedItems.add(map);
		}
		
		// The warehouse label here is the plain warehouse name, not the branch-prefixed text set
		// by the picker or the default.
		warehouseView.setSelectedValue(warehouseId, warehouseName);
		refreshView();
	}
	
	/**
	 * Only a successful reply changes state, to 1 or 3 depending on isLock().
	 */
	public void onAccountLockState(ServerResponse response)throws JSONException {
		if (response.getResponse().getBoolean(ServerResponse.SUCCESS)) {
			if(isLock()){
				state = 1;//未锁定
			}else{
				state = 3;//已锁定
			}
		}
	}
	
	/**
	 * Data holds an integer: 0 asks to open the account set, 2 alerts and closes the screen on OK,
	 * 1 asks to lock it, and any other value shows nothing.
	 */
	public void onAccountState(ServerResponse response) throws JSONException {
		state = response.getResponse().getInt(ServerResponse.DATA);
		
		if(state == 0){
			showOpenOsDialog("当前账套为期初状态，请先进行开账操作！");
		}else if(state == 2){
			alert("当前账套为封账状态，不能使用该功能",new CloseAfterAlertListener(InventoryCountsNewActivity.this));
		}else{
			if(1 == state){
				confirm("当前账套未锁定，请先锁定账套。现在锁定？", "去锁定","取消", new GoLockListener(InventoryCountsNewActivity.this),new CancelLockListener(InventoryCountsNewActivity.this));
			}
		}
	}
	
	/**
	 * 处理“请开启账套”提示弹窗
	 * @param msg 提示内容
	 */
	@Override
	public void showOpenOsDialog(String msg) {
		confirm(msg,"开账", "取消", new OpenAccountListener(InventoryCountsNewActivity.this), new CancelOpenListener(InventoryCountsNewActivity.this));
	}
	
	/**
	 * Keeps the reserved number for the save and for the detail screen.
	 */
	public void onBillNoResult(ServerResponse response) throws JSONException {

		JSONObject data = response.getResponse().getJSONObject("Data");
		billNo = data.getString("BillNo");
	}

	/**
	 * The count dialog of a scanned product: its name, model, spec, book stock and bar code, and
	 * the counted amount with minus and plus buttons, OK, and OK then scan the next product.
	 */
	static class ProductDialog extends android.app.Dialog {

		ProductDialog(android.content.Context context) {
			super(context);
		}

		static ProductDialog create(android.content.Context context) {
			return new ProductDialog(context);
		}

		void init() {
			// The title is removed before the content is set, as Android needs window features
			// requested before setContentView.
			requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
			setContentView(R.layout.inventory_count_dialog);
		}

		void setProductInfo(String name, String model, String spec, String stock, String saveCount,
				String realCount, String decimalFlag) {
			((TextView) findViewById(R.id.dialog_product_name)).setText(name);
			((TextView) findViewById(R.id.dialog_product_model)).setText("型号：" + model + "  规格：" + spec);
			((TextView) findViewById(R.id.dialog_stock)).setText("账面库存：" + stock);
			android.widget.EditText count = (android.widget.EditText) findViewById(R.id.dialog_count);
			// An empty counted amount falls back to book stock.
			count.setText(StringUtils.isEmpty(realCount) ? saveCount : realCount);
			// Decimal products add the decimal flag to the number keyboard; others accept digits
			// only.
			count.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
					| ("1".equals(decimalFlag) ? android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
		}

		/** The counted amount typed in the dialog. */
		String getCount() {
			return ((android.widget.EditText) findViewById(R.id.dialog_count)).getText().toString().trim();
		}

		void addToCount(double step) {
			// Steps the typed amount and clamps at zero: "2" with -1 gives 1, and "0" with -1
			// stays 0.
			double value = StringUtils.parseDouble(getCount()) + step;
			((android.widget.EditText) findViewById(R.id.dialog_count)).setText(StringUtils.formatNumber(value < 0 ? 0 : value));
		}

		/**
		 * Buttons are exposed by position: first minus, second plus, third OK, fourth OK-and-scan;
		 * fillProductDialog binds its listeners in this order.
		 */
		android.widget.Button getFirstButton() {
			return (android.widget.Button) findViewById(R.id.dialog_minus);
		}

		android.widget.Button getSecondButton() {
			return (android.widget.Button) findViewById(R.id.dialog_plus);
		}

		android.widget.Button getThirdButton() {
			return (android.widget.Button) findViewById(R.id.dialog_ok);
		}

		android.widget.Button getFourthButton() {
			return (android.widget.Button) findViewById(R.id.dialog_ok_next);
		}
	}

	/** "保存" of the title bar: finishes the count and saves it. */
	static class SaveClickListener implements View.OnClickListener {
		private final InventoryCountsNewActivity activity;

		SaveClickListener(InventoryCountsNewActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// "2" is only a start: updateCountStatus inside submitInventory turns it into "3" when
			// no row has a difference.
			activity.countStatus = "2";
			activity.submitInventory();
		}
	}

	/** "保存为草稿" of the title bar menu: saves the count as a draft. */
	static class SaveDraftListener implements View.OnClickListener {
		private final InventoryCountsNewActivity activity;

		SaveDraftListener(InventoryCountsNewActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Draft status "1" passes through updateCountStatus unchanged.
			activity.countStatus = "1";
			activity.submitInventory();
		}
	}

	/** The back button: asks before leaving unsaved rows. */
	static class BackClickListener implements View.OnClickListener {
		private final InventoryCountsNewActivity activity;

		BackClickListener(InventoryCountsNewActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.confirmExit(false);
		}
	}

	/** The minus button of the count dialog. */
	static class MinusClickListener implements View.OnClickListener {
		private final InventoryCountsNewActivity activity;

		MinusClickListener(InventoryCountsNewActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Minus and plus step the amount by one whole unit, decimal products included.
			activity.productDialog.addToCount(-1);
		}
	}

	/** The plus button of the count dialog. */
	static class PlusClickListener implements View.OnClickListener {
		private final InventoryCountsNewActivity activity;

		PlusClickListener(InventoryCountsNewActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.productDialog.addToCount(1);
		}
	}

	/** OK of the count dialog: puts the counted amount of the product on the list. */
	static class ConfirmClickListener implements View.OnClickListener {
		final InventoryCountsNewActivity activity;
		final JSONObject product;

		ConfirmClickListener(InventoryCountsNewActivity activity, JSONObject product) {
			this.activity = activity;
			this.product = product;
		}

		public void onClick(View v) {
			String count = activity.productDialog.getCount();
			// An empty amount keeps the dialog open with a toast; any other text closes it and
			// records the amount.
			if (StringUtils.isEmpty(count)) {
				ToastUtil.show(activity, "请输入实盘数量", Toast.LENGTH_SHORT);
				return;
			}
			activity.productDialog.dismiss();
			activity.addOrUpdateItem(count, product);
		}
	}

	/** "确定并继续扫描" of the count dialog: puts the amount on the list and scans the next product. */
	static class ConfirmScanClickListener extends ConfirmClickListener {

		ConfirmScanClickListener(InventoryCountsNewActivity activity, JSONObject product) {
			super(activity, product);
		}

		public void onClick(View v) {
			super.onClick(v);
			// The dialog can still be showing only after an empty amount, so the scanner opens
			// only once an amount was recorded.
			if (activity.productDialog.isShowing())
				return;
			Intent intent = new Intent(IntentActions.INVENTORY_SCAN);
			intent.putExtra("WarehouseId", activity.warehouseId);
			// ProductNum already reflects the row just added or updated.
			intent.putExtra("ProductNum", scannedItems == null ? -1 : scannedItems.size());
			intent.putExtra("IsAddInventory", true);
			activity.startActivityForResult(intent, 2);
		}
	}

	/** The close mark of the count dialog. */
	static class CloseDialogListener implements View.OnClickListener {
		private final InventoryCountsNewActivity activity;

		CloseDialogListener(InventoryCountsNewActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.productDialog.dismiss();
		}
	}

	/** OK of "数据未保存，确定离开?": drops the rows and leaves. */
	static class ConfirmExitListener implements DialogInterface.OnClickListener {
		private final InventoryCountsNewActivity activity;
		private final boolean submit;

		ConfirmExitListener(InventoryCountsNewActivity activity, boolean submit) {
			this.activity = activity;
			this.submit = submit;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// The static list is cleared before leaving so the next count screen starts empty.
			scannedItems.clear();
			activity.finish();
		}
	}

	/** Cancel of a question: stays on the screen. */
	static class CancelExitListener implements DialogInterface.OnClickListener {
		CancelExitListener(InventoryCountsNewActivity activity) {
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** A row of the list: opens the product's count to change it. */
	static class ProductClickListener implements View.OnClickListener {
		private final InventoryCountsNewActivity activity;
		private final Map item;
		private final int position;

		ProductClickListener(InventoryCountsNewActivity activity, Map item, int position) {
			this.activity = activity;
			this.item = item;
			this.position = position;
		}

		public void onClick(View v) {
			// Editing opens the serial-number screen as an existing product, IsNewProduct false,
			// with its list position.
			Intent intent = new Intent(IntentActions.INVENTORY_SN_PRODUCT);
			intent.putExtra("Position", position);
			intent.putExtra("IsNewProduct", false);
			intent.putExtra("ProductId", PermissionUtil.getString(item, BillFieldKeys.PRODUCT_ID));
			intent.putExtra(BillFieldKeys.PRODUCT_NAME, PermissionUtil.getString(item, BillFieldKeys.PRODUCT_NAME));
			intent.putExtra("TakRealCount", PermissionUtil.getString(item, "TakRealCount"));
			intent.putExtra("TakSaveCount", PermissionUtil.getString(item, "TakSaveCount"));
			intent.putExtra("UnitName", PermissionUtil.getString(item, "UnitName"));
			intent.putExtra("SNManage", PermissionUtil.getString(item, "SNManage"));
			intent.putExtra("IsDecimal", PermissionUtil.getString(item, "IsDecimal"));
			intent.putExtra("WarehouseId", activity.warehouseId);
			intent.putExtra("WarehouseName", activity.warehouseName);
			intent.putExtra("BranchName", activity.branchName);
			activity.startActivity(intent);
		}
	}

	/** A long press on a row: asks whether to take the product off the count. */
	static class ProductLongClickListener implements View.OnLongClickListener {
		private final InventoryCountsNewActivity activity;
		private final int position;

		ProductLongClickListener(InventoryCountsNewActivity activity, int position) {
			this.activity = activity;
			this.position = position;
		}

		public boolean onLongClick(View v) {
			activity.confirm("确定删除该商品?", "确定", "取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Removes by the index captured when the row was drawn; the redraw right after
					// renumbers the remaining rows.
					scannedItems.remove(position);
					activity.refreshView();
				}
			}, new CancelExitListener(activity));
			return true;
		}
	}

	/** OK of the closed-account alert: the screen cannot be used. */
	static class CloseAfterAlertListener implements DialogInterface.OnClickListener {
		private final InventoryCountsNewActivity activity;

		CloseAfterAlertListener(InventoryCountsNewActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			activity.finish();
		}
	}

	/** "去锁定": locks the account set, as a count needs. */
	static class GoLockListener implements DialogInterface.OnClickListener {
		private final InventoryCountsNewActivity activity;

		GoLockListener(InventoryCountsNewActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			try {
				// Asks the server to lock the current account set with the session's set id.
				activity.service.changeSobState(AppSession.getInstance().getSobId(), true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** Cancel of the lock question or of the open-account question: leaves the screen. */
	static class CancelLockListener extends CloseAfterAlertListener {
		/**
		 * Inherits dismissing and finishing, so declining the lock leaves the screen.
		 */
		CancelLockListener(InventoryCountsNewActivity activity) {
			super(activity);
		}
	}

	/** "开账": opens the opening (期初) menu where the account set is opened. */
	static class OpenAccountListener implements DialogInterface.OnClickListener {
		private final InventoryCountsNewActivity activity;

		OpenAccountListener(InventoryCountsNewActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Opens the opening-balance menu and finishes this screen.
			activity.startActivity(new Intent(IntentActions.INIT_MENU));
			activity.finish();
		}
	}

	/**
	 * Cancel of the open-account question: like CancelLockListener, it dismisses and finishes
	 * through CloseAfterAlertListener.
	 */
	static class CancelOpenListener extends CloseAfterAlertListener {
		CancelOpenListener(InventoryCountsNewActivity activity) {
			super(activity);
		}
	}
}
