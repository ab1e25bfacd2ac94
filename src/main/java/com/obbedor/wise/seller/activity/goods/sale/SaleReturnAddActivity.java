/*
 * Builds and submits a sales-return bill on an Android screen, keeping its lines as maps in the
 * static saleReturnList so that product picker and line edit screens can add to or change them.
 * onCreate starts the tax-rate and IO config queries, and every server reply arrives in handle,
 * which dispatches by action. The IO config reply starts the account-set state check, whose reply
 * in onStateLoaded either wires the views or submits the bill. Lines come from a linked sale
 * (onSaleLoaded), a scanned product (onProductFound) or addProductToListView, and refreshView
 * redraws the rows and recomputes the totals after each change.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.codec.Codec;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.SaleBillKeys;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.CommonFieldKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.adapter.ReturnItemKeys;
import com.obbedor.wise.seller.adapter.WarehouseAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Button taps go through the single onClick switch below. onActivityResult routes picker replies
 * by request code: 1 warehouse, 3 handler, 7 account, 10 client, 2 serial numbers, 101 product
 * scan, 102 sale scan, and SALE_ACTION for the sale picker.
 */
public class SaleReturnAddActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Request code for the sale picker, checked in onActivityResult together with result code 1.
	 */
	public static int SALE_ACTION = 100;

	/**
	 * Id of the linked sale, or null or empty when lines are entered freely. While it is empty,
	 * the save path takes the client from the client field instead of the clientId copied by
	 * onSaleLoaded.
	 */
	public static String saleId = null;

	/**
	 * One map per return line. It is static, so it outlives the activity; that is why initViews,
	 * confirmExit, the print dialog and resetAfterSave clear it.
	 */
	public static List saleReturnList = new ArrayList();
	/** The same lines under the name the product edit screens use. */
	public static List selectedProducts = saleReturnList;

	/**
	 * Tax rate used to match and price lines. It is set from defaultSaleTaxRate by the tax config
	 * reply, by each merge or new line, and before the product picker opens, which receives it as
	 * an extra.
	 */
	public static String taxRateStr = "";

	/**
	 * True while lines follow a linked sale (sale scan or sale picker) and false once products are
	 * added by scan or picker. onClick sets it together with isProductFlow, and a picked or
	 * scanned sale is only loaded while it is true.
	 */
	public static boolean isBillScaned = true;

	/** The same flag for the serial picker: the lines follow a sale's lines, whose serials it lists. */
	public static boolean isProductFlow = true;

	private String TAG = "SaleReturnAddActivity";

	/**
	 * Prefix of the preferences key holding the last retail or wholesale choice. The full key
	 * appends savekey, so each user and account set keeps its own value.
	 */
	private String SALE_TYPE_SAVE_KEY = "salereturntypesavekey";

	/**
	 * User id plus account set id, passed through Codec.encrypt in initViews. If encryption
	 * throws, it stays the plain concatenation.
	 */
	private String savekey = "";

	/**
	 * Sends every server request made here; the replies come back through handle.
	 */
	BorrowInService service = null;
	
	/**
	 * Menu id checked for edit permission in onCreate. Without that permission the client field
	 * cannot be edited.
	 */
	private String menuId = "120101";

	JSONObject returnObj = null;

	private TitleBarView titleBarView = null;

	/**
	 * Set by the save button, so that onStateLoaded treats the next state reply as part of a save
	 * rather than as the start-up check.
	 */
	boolean exceedLimit = false;

	/**
	 * Client sent with the bill: the linked sale's client from onSaleLoaded, a contact picked
	 * through request 10, or the typed client text when no sale is linked.
	 */
	public String clientId = "";

	/**
	 * Holds the view R.id.otherAmt, the other-fees field. Its text watcher in initViews rebuilds
	 * the amount-due fields.
	 */
	FormEditText shouldReturnAmt = null;

	/**
	 * Formatted sum of line amounts plus tax, written by calculateTotals. The other-fees watcher
	 * reads it while sale tax is on.
	 */
	String afterTaxTotalAmt = "";

	/**
	 * Formatted after-tax amount of the last new line built by addProductFromJson.
	 */
	private String afterTaxAmt = "";

	/**
	 * Formatted tax of the last new line built by addProductFromJson.
	 */
	private String taxAmt = "";
	
	/**
	 * Serial-number flag of the last row drawn or line built; refreshProductList and
	 * addProductFromJson overwrite it.
	 */
	private int snManage = 0;
	
	/**
	 * Row views built by the last refreshProductList, in list order.
	 */
	List viewList = null;

	/**
	 * Formatted pre-tax sum of line amounts from calculateTotals. The other-fees watcher reads it
	 * while sale tax is off.
	 */
	private String totalAmt = "";

	String warehouseName = "";

	ActionConstants commonBusiness = null;
	
	/**
	 * Last product barcode returned by scan request 101.
	 */
	private String scanString = "";
	
	/**
	 * Full reply of the last product scan. It is kept so that, when the serial picker returns
	 * (request 2), its Data object can carry the chosen serials into addProduct.
	 */
	JSONObject sn_result = null;

	/**
	 * '1' shows the compact header block base_three and '0' shows the detailed blocks. type_img
	 * toggles it and refreshView reads it.
	 */
	private String showBaseData = "1";

	private ImageView typeImg = null;

	private DropDownView warehouseIdSpinner = null;

	private String accountId = "";

	private DropDownView accountDropDown = null;

	private String saleUserId = "";

	private DropDownView saleUserDropDown = null;

	private FormEditText billNo = null;

	private FormEditText saleBillNo = null;
	
	FormCanEditSpinner clientName_spin = null;

	String branchName = "";
	
	String branchId = "";

	/**
	 * Sale barcode from scan request 102. It is also passed to the sale picker as SaleBarCode.
	 */
	private String barCode = "";
	
	/**
	 * 0 is retail (零售) and 1 is wholesale (批发). It decides between SalePrice and PFPrice for
	 * scanned products, follows a linked sale, and is restored from and saved to preferences.
	 */
	int saleType = 0;

	/**
	 * Product of the last scan, kept until the serial picker replies.
	 */
	String productId = "";

	/**
	 * Date of the linked sale. saveSaleReturn rejects a return date that sorts before it.
	 */
	String saleDatePre = "";

	AutoCompleteTextView clientName_txt = null;
	
	/**
	 * Read by onRestart: when false, one redraw is skipped and the flag turns back to true. Picker
	 * launches and onActivityResult clear it; accepted scans and sale picks set it again.
	 */
	private boolean needRefresh = true;
	
	/**
	 * Id returned by the last successful save.
	 */
	String savedBillId = "";
	
	/**
	 * Whether the chosen handler is an employee (suffix （员工）) or a shop guide (suffix （导购员）). It
	 * is passed to the handler picker.
	 */
	private boolean isEmployee = true;

	// 防止重复提交
	private boolean isSubmitting = false;

	/**
	 * Receiving warehouse. Product adds require it (see checkWarehouseAndClient), and the client
	 * field stays unfocusable until it is set.
	 */
	String warehouseId = "";

	/**
	 * Finds the line a new product merges into: same product id, same unit id, same formatted
	 * price, and a stored tax rate that formats equal to the current taxRateStr. Returns the first
	 * matching index, or -1. Example: adding product P in unit U at 10 merges into a P/U line
	 * stored at 10.00 with the current rate; adding it at 12 starts a new line.
	 */
	private static int getProductPosition(String productId,String unitId,String price){
        for (int i = 0; i < saleReturnList.size(); i++) {
            Map dataMap = (Map) saleReturnList.get(i);

            // Prices and rates are compared as formatted amounts, so "10" and "10.00" count as
            // equal.
            if (productId.equals(dataMap.get("ProductId")) &&
            		unitId.equals(dataMap.get("ProductUnit")) &&
            		StringUtils.formatAmount(price).equals(
            				StringUtils.formatAmount(dataMap.get("ReturnPrice").toString())) &&
            		StringUtils.formatAmount(taxRateStr).equals(
            				StringUtils.formatAmount(dataMap.get("TaxRate").toString()))) {
                return i;
            }
        }
        return -1;
    }

	/**
	 * Returns the key's value as a string. An absent key, or a read that throws, gives an empty
	 * string, so callers can parse without null checks.
	 */
	private String getStringValue(JSONObject json,String key){
		String value ="";
		if(json.has(key))
			try {
				value = json.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return value;
	}

	/**
	 * Static entry through which other screens add one line map. A line matching product, unit,
	 * price and current tax rate absorbs the count and has its amounts recomputed; otherwise the
	 * caller's map itself is appended and becomes the stored line.
	 */
	public static void addProductToListView(Map product){

		if(saleReturnList == null)
			saleReturnList = new ArrayList();

		String price = (String)product.get("ReturnPrice");
		double needReurnCount = StringUtils.toDouble((String)product.get("ReturnCount"));

		// A missing price counts as 0.00, both for matching and for the amounts.
		if(StringUtils.isEmpty(price))
			price = "0.00";
		// ProductId and ProductUnit are cast to String, so the caller's map must hold them as
		// strings.
		int pos = getProductPosition((String)product.get("ProductId"),
				(String)product.get("ProductUnit"),
				price);

		if (pos != -1) {
			//如果之前存在则只修改其中数据
			Map aleardySaved = (Map) saleReturnList.get(pos);

			//同个商品仍需要重新计算各项金额
			double count = StringUtils.add(StringUtils.toDouble(String.valueOf(aleardySaved.get("ReturnCount")))
					.doubleValue(), needReurnCount);
			
			// Example: stored count 2 plus an added 3 gives 5. At price 10.00 and rate 13, the
			// line becomes amount 50.00, tax 6.50 and after-tax 56.50.
			aleardySaved.put("ReturnCount",StringUtils.formatCount(Double.valueOf(count)));

			double returnAmt = StringUtils.multiply(count,StringUtils.toDouble(price).doubleValue());
			// The merged line is priced at the default sale tax rate, which is also written back
			// into taxRateStr for later matches.
			taxRateStr = defaultSaleTaxRate;
			double taxAmt = StringUtils.multiply(returnAmt,StringUtils.divide(
					StringUtils.toDouble(taxRateStr).doubleValue(),100.0));

			aleardySaved.put("TaxAmt",StringUtils.formatAmount("" + taxAmt));
			aleardySaved.put("AfterTaxAmt",StringUtils.formatAmount("" + (taxAmt + returnAmt)));
			aleardySaved.put("ReturnAmt",StringUtils.formatAmount("" + returnAmt));
			
			// Serials merge only when the stored line is serial-managed and already has a list:
			// the new product's serials are appended to the stored JSONArray in place. The stored
			// line must carry SNManage, since equals is called on it.
			if(aleardySaved.get("SNManage").equals("1")&&aleardySaved.containsKey("SNList")){
				JSONArray snList = (JSONArray)product.get("SNList");
				JSONArray snList_pre = (JSONArray)aleardySaved.get("SNList");
				for(int i2=0;i2<snList.length();i2++){
					try {
						snList_pre.put(snList.get(i2));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			// No match, so the map is stored by reference; later edits to it by the caller show up
			// in the list.
			saleReturnList.add(product);
		}
	}

	/**
	 * Adds or merges one scanned product through addProductFromJson, then redraws. num becomes the
	 * count: 1 for a plain scan, or the number of serials after the serial picker.
	 */
	private void addProduct(JSONObject jsonObj,int num,String productId){
		
		addProductFromJson(jsonObj,num);
		
		refreshView();
	}

	/**
	 * Applies the default-data reply. The branch is filled from the session only when none is set,
	 * the first default warehouse is taken only when none is chosen yet, and the first default
	 * client and account are preselected.
	 */
	private void onDefaultDataLoaded(JSONObject data) {
		try {
			if (StringUtils.isEmpty(branchId)) {
				branchId = AppSession.getInstance().getBranchId();
				branchName = AppSession.getInstance().getBranchName();
				clientName_spin.setBranchId(branchId);
				clientName_spin.setIsSelectContact(true);
				clientName_spin.setBranchId(branchId);
				clientName_spin.setIsSelectContact(true);
			}
			// A warehouse already chosen, for example from a linked sale, is kept.
			if (data.has("DefaulstWarehouseList")) {
				JSONArray warehouseList = data.getJSONArray("DefaulstWarehouseList");
				if (warehouseList.length() > 0 && StringUtils.isEmpty(warehouseId)) {
					warehouseId = warehouseList.getJSONObject(0).getString("WarehouseId");
					warehouseName = warehouseList.getJSONObject(0).getString("WarehouseName");
					warehouseIdSpinner.setSelectedValue(warehouseId,
							PermissionUtil.joinBranchWarehouseName(branchName, warehouseName));
					clientName_spin.setWarehouseId(warehouseId);
				}
			}
			// The client field is only focusable once a warehouse is chosen. Without one, the
			// field is cleared and locked, which matches the tip set in onCreate.
			if (StringUtils.isNotEmpty(warehouseId)) {
				clientName_spin.setClickable(true);
				clientName_txt.setFocusable(true);
				clientName_txt.setFocusableInTouchMode(true);
				if (data.has("DefaulstClientList")) {
					JSONArray clientList = data.getJSONArray("DefaulstClientList");
					if (clientList.length() > 0) {
						clientName_spin.setText(clientList.getJSONObject(0).getString("ClientName"));
					} else {
						clientName_spin.setSelectedItem("", "");
					}
				} else {
					clientName_spin.setSelectedItem("", "");
				}
			} else {
				clientName_spin.setSelectedItem("", "");
				clientName_txt.setFocusable(false);
				clientName_txt.setFocusableInTouchMode(false);
			}
			// Only the first default account is used; an empty list leaves the account unchanged.
			if (data.has("DefaulstAccountList")) {
				JSONArray accountList = data.getJSONArray("DefaulstAccountList");
				if (accountList.length() > 0) {
					accountId = accountList.getJSONObject(0).getString("AccountId");
					accountDropDown.setSelectedValue(accountId,
							accountList.getJSONObject(0).getString("AccountName"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the print-setting reply and finishes the activity on every path. NowPrint stays '0'
	 * when HasData is false. The dialog asking to print now appears only when NowPrint is '1' and
	 * the user has print permission on the sale return menu; its confirm button also clears the
	 * shared lines.
	 */
	private void handlePrintSetting(ServerResponse serverResponse) throws JSONException {
		//取打印配置
		JSONObject obj = serverResponse.getJson().getJSONObject(ServerResponse.DATA);
		boolean hasData = obj.getBoolean("HasData");
		String nowPrint = "0";
		// A missing HasData or SettingData key throws JSONException, which handle's catch absorbs,
		// so the screen then stays open.
		if(hasData){
			JSONObject settingObj = obj.getJSONObject("SettingData");
			nowPrint = settingObj.getString("NowPrint");
		}
		
		if("1".equals(nowPrint) && PermissionUtil.hasPermission(saleReturnMenuId, PermissionUtil.PERM_PRINT)){
			confirm(
					"立即打印该单据吗？", "确定",
					"取消", new OnConfirmButtonListener() {
						@Override
						public void onClick() {
							SaleReturnAddActivity.saleReturnList.clear();
							finish();
						}
					}, new OnCancelButtonListener() {
						@Override
						public void onClick() {
							finish();
						}
					});
		}else{
			finish();
		}
	}

	/**
	 * Requests the IO config. handle's IO config branch sets IsOpenIO and calls querySOBState,
	 * whose state reply is what runs initViews at start-up.
	 */
	private void loadInitData() {
		try {
			service.queryIOConfig();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wires the form once the state check allows it. It sets the title bar with save hidden until
	 * lines exist, attaches the click handlers, starts the date, handler, bill-number and config
	 * requests, and restores the last sale type from preferences.
	 */
	private void initViews() {
		// Clears lines and the linked sale left in the static fields by an earlier instance.
		saleReturnList.clear();
		saleId = null;

		shouldReturnAmt = (FormEditText) findViewById(R.id.otherAmt);
		titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		titleBarView.setTitle("新增销售退货");
		titleBarView.setBtnLeftOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				confirmExit();
			}

		});
		
		// The save button sets exceedLimit before validating, so the state reply that follows
		// submits the bill instead of re-initializing.
		titleBarView.setRightFirstButton(R.drawable.title_finish_btn,
				new Button.OnClickListener() {

					public void onClick(View v) {
						exceedLimit = true;
						saveSaleReturn();
					}
				}, "保存");
		// Stays hidden until refreshView finds at least one line.
		titleBarView.setBtnRightFirst(false);

		shouldReturnAmt.addTextWatcher(new FormEditText.onFilerTextWatcher() {

			@Override
			public void filerText(String newText) {
				double otherAmt = StringUtils.toDouble(newText);
				// The amount due is other fees plus the total, taken after tax when sale tax is on.
				// Example: other 5.00 with totalAmt 100.00 shows 105.00 in all three fields.
				double realReceAmt = otherAmt + StringUtils.toDouble(isOpenSaleTaxRate==1 ? afterTaxTotalAmt : totalAmt);
				((FormEditText) findViewById(R.id.shouldReturnAmt))
						.setText(StringUtils.formatAmount(realReceAmt + ""));
				((FormEditText) findViewById(R.id.shouldReturnAmt_txt))
						.setText(StringUtils.formatAmount(realReceAmt + ""));
				((FormEditText) findViewById(R.id.realReceAmt))
						.setText(StringUtils.formatAmount(realReceAmt + ""));
			}
		});
		
		// isOpenSn, which gates the serial count check and the serial picker, is set from the
		// ACT_Config_Sn branch of handle.
		queryIsOpenSn();
		
		((LinearLayout)findViewById(R.id.relation_sale)).setOnClickListener(this);
		
		((ImageButton) findViewById(R.id.code_btn)).setOnClickListener(this);
		
		((LinearLayout)findViewById(R.id.add_product)).setOnClickListener(this);
		
		((ImageButton) findViewById(R.id.add_product_code_btn)).setOnClickListener(this);

		initDefaultDate();

		typeImg = (ImageView) findViewById(R.id.type_img);
		typeImg.setOnClickListener(this);
		warehouseIdSpinner = (DropDownView) findViewById(R.id.warehouse_spinner);
		warehouseIdSpinner.setOnClickListener(this);

		accountDropDown = (DropDownView) findViewById(R.id.account);
		accountDropDown.setOnClickListener(this);

		// The text view inside the client spinner, unfocusable until a warehouse is set. Tapping
		// it opens the contact picker as request 10 unless contactIsEdit() is true.
		clientName_txt = clientName_spin.getValueView();
		clientName_txt.setFocusable(false);
		clientName_txt.setFocusableInTouchMode(false);
		clientName_txt.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View arg0) {
				if (!clientName_spin.contactIsEdit()) {
					Intent intent = new Intent(IntentActions.ACTION_SELECT_CONTACT);
					startActivityForResult(intent, 10);
				}
			}
		});

		billNo = (FormEditText) findViewById(R.id.BillNo);
		saleBillNo = (FormEditText) findViewById(R.id.saleNo);
		saleUserDropDown = (DropDownView) findViewById(R.id.saleUser);
		saleUserDropDown.setOnClickListener(this);

		findViewById(R.id.show_base_data).setOnClickListener(this);
		findViewById(R.id.sale_type_img).setOnClickListener(this);
		
		// The key is per user and per account set, so different logins do not share the saved sale
		// type.
		savekey = AppSession.getInstance().getUserId()+AppSession.getInstance().getSobId();
		try {
			savekey = Codec.encrypt(savekey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SharedPreferences sharedSession = this.getSharedPreferences(AppConstants.SHARED_PREFS_NAME,
			    Context.MODE_PRIVATE);
		// Restores only when a value was saved before; otherwise saleType and its icon keep their
		// current state.
		if(sharedSession.contains(SALE_TYPE_SAVE_KEY+savekey)){
			saleType = sharedSession.getInt(SALE_TYPE_SAVE_KEY+savekey, 0);

			ImageView sale_type = (ImageView) findViewById(R.id.sale_type_img);
			if(saleType == 0)
				sale_type.setImageResource(R.drawable.icon_sale_type_sale);
			else
				sale_type.setImageResource(R.drawable.icon_sale_type_pf);
			((TextView) findViewById(R.id.sale_type_str)).setText(saleType == 0 ? "零售" : "批发");
		}
	}

	/**
	 * Stores the current sale type under the per-user key. It runs after each successful save, so
	 * the next bill starts with the same type.
	 */
	private void saveSaleType(){
		SharedPreferences sharedSession = this.getSharedPreferences(AppConstants.SHARED_PREFS_NAME,
			    Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedSession.edit();
		editor.putInt(SALE_TYPE_SAVE_KEY+savekey,saleType);
		// commit writes synchronously, so the value is stored before resetAfterSave runs.
		editor.commit();
	}

	/**
	 * Checks that every serial-managed line carries exactly as many serials as its return count.
	 * An empty list passes. Example: count 3 with two serials fails, and count 3 with three
	 * serials passes.
	 */
	private boolean checkSnCounts(){
		
		if(saleReturnList == null||saleReturnList.size() == 0)
			return true;

		for(int i=0;i<saleReturnList.size();i++){
			Map product = (Map)saleReturnList.get(i);
			String sn_manage = product.get(ProductKeys.SN_MANAGE).toString();
			double count = StringUtils.toDouble(product.get(ReturnItemKeys.RETURN_COUNT).toString());

			// The check applies only when serials are on, IO is off (IsOpenIO is 0), and SNManage
			// is neither '0' nor empty.
			if(isOpenSn
					&&IsOpenIO==0&&!"0".equals(sn_manage)&&
					!StringUtils.isEmpty(sn_manage)){
				// A serial-managed line with no SNList fails whatever its count.
				if(!product.containsKey("SNList"))
					return false;
				
				// SNList may be stored either as a JSONArray or as JSON text; converting it to a
				// string and parsing it again handles both. An unparsable value counts as zero
				// serials.
				String sn = product.get("SNList").toString();
				JSONArray snList = null;
				try {
					snList = new JSONArray(sn);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int snCount = 0;
				
				if(snList!= null)
					snCount = snList.length();
				
				// An int serial count is compared with a double count, so 3 serials equal a count
				// of 3.0, while a count of 2.5 never matches.
				if(snCount != count)
					return false;
			}
		}

		return true;
	}

	/**
	 * Rebuilds all rows from saleReturnList and sums the counts into total_product_count. Tapping
	 * a row opens the line editor with its values and index; a long press confirms and then
	 * removes that index.
	 */
	private void refreshProductList() {
		final LinearLayout proList = (LinearLayout) findViewById(R.id.listView);
		proList.removeAllViews();

		// viewList is replaced on each rebuild, so it only holds the rows of the latest redraw.
		viewList = new ArrayList();

		int size = saleReturnList.size();

		double countAll = 0;

		for (int i = 0; i < size; i++) {

			final View v = getLayoutInflater().inflate(
					R.layout.bill_product_list_item, null);

			viewList.add(v);

			Map dataMap = (Map) saleReturnList.get(i);

			// The first row has no top divider; every later row shows one.
			if (i == 0) {
				v.findViewById(R.id.top_line).setVisibility(View.GONE);
			} else {
				v.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			
			//表示有存在需要序列号管理的商品
			if(dataMap.containsKey(CommonFieldKeys.SN_MANAGE))
				snManage = StringUtils.toInt(PermissionUtil.getMapString(dataMap, CommonFieldKeys.SN_MANAGE));
			
			((TextView) v.findViewById(R.id.productName))
			.setText(PermissionUtil.getMapString(dataMap, ProductKeys.PRODUCT_NAME));
			
			final String productCode = PermissionUtil.getMapString(dataMap, ProductKeys.PRODUCT_CODE);

			TextView totalAmtTxt = (TextView) v.findViewById(R.id.totalAmt);

			((TextView) v.findViewById(R.id.price))
					.setText(StringUtils.formatPrice(PermissionUtil.getMapString(dataMap,
							ReturnItemKeys.PRICE)));

			String unitName = PermissionUtil.getMapString(dataMap, ProductKeys.PRODUCT_UNIT_NAME);
			
			// Lines copied from a sale may carry UnitName instead of the product unit name key.
			if(StringUtils.isEmpty(unitName)&&dataMap.containsKey("UnitName"))
				unitName = dataMap.get("UnitName").toString();
			
			String productCount = StringUtils.formatNumber(PermissionUtil.getMapString(dataMap,
					ReturnItemKeys.RETURN_COUNT));
			
			// Decimal products are reformatted as counts so that fractional quantities show as
			// counts.
			if(PermissionUtil.getMapString(dataMap,
					ReturnItemKeys.IS_DECIMAL).equals("1")){
				productCount = StringUtils
						.formatCount(StringUtils.toDouble(productCount));
			}
			((TextView) v.findViewById(R.id.count))
					.setText(productCount + unitName);
			// The total is summed from the displayed count, parsed back from the formatted text,
			// so any rounding there carries into it.
			countAll += StringUtils.toDouble(productCount);
			if(isBillScaned) {
				((TextView) v.findViewById(R.id.count))
						.setText(productCount + unitName);
			}
			LinearLayout item_main = (LinearLayout) v
					.findViewById(R.id.item_main);
			totalAmtTxt.setText(StringUtils.formatDisplayAmount(PermissionUtil.getMapString(dataMap,
					ReturnItemKeys.AMOUNT)));

			// A non-empty PTId marks the line as part of a package and shows the package badge.
			final String ptId = PermissionUtil.getMapString(dataMap, "PTId");
			if(StringUtils.isNotEmpty(ptId)){
				v.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			}else{
				v.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}
			
			// Captured per row, so each listener edits or removes its own index. Indexes stay
			// valid only until the list changes, which is why a removal redraws everything.
			final Map finalDataMap = dataMap;
			final int finalI = i;
			item_main.setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// The line is edited in place on the return line screen, which writes it back at Position.
							Intent intent = new Intent("com.obbedor.wise.seller.action.saleReturnProductEditActivity");
							intent.putExtra("ActionType", IntentActions.EDIT);
							intent.putExtra("Position", finalI);
							// Only keys with a non-null value are passed on; absent fields reach
							// the edit screen as missing extras.
							for (String key : new String[] { "ProductId", "ReturnCount", "ReturnPrice", "TaxRate", "TaxAmt", "IsDecimal", "NeedReturnCount", "RefPrice", "PriceType" })
								if (finalDataMap.get(key) != null)
									intent.putExtra(key, finalDataMap.get(key).toString());
							// The sale detail id of a line copied from a sale is read from
							// BusiDetailId.
							intent.putExtra("SaleDetailId", PermissionUtil.getMapString(finalDataMap, "BusiDetailId"));
							intent.putExtra("UnitId", PermissionUtil.getMapString(finalDataMap, ProductKeys.PRODUCT_UNIT));
							intent.putExtra("UnitName", PermissionUtil.getMapString(finalDataMap, ProductKeys.PRODUCT_UNIT_NAME));
							if (finalDataMap.get("SNList") != null)
								intent.putExtra("SNList", finalDataMap.get("SNList").toString());
							// The editor receives isBillScaned as IsHasSN, which tells it whether
							// the lines follow a sale.
							intent.putExtra("IsHasSN", isBillScaned);
							intent.putExtra("SaleType", saleType);
							intent.putExtra("WarehouseId",warehouseId);
							intent.putExtra("WarehouseName",warehouseName);
							intent.putExtra("BranchName", branchName);
							startActivity(intent);
						}

					});

			item_main.setOnLongClickListener(
					new View.OnLongClickListener() {

						public boolean onLongClick(View view) {
							confirm("是否删除该商品?",
									new OnConfirmButtonListener() {

										@Override
										public void onClick() {

											// Removes by index; refreshView then rebuilds all
											// rows, so the remaining listeners get fresh indexes.
											saleReturnList.remove(finalI);

											proList.removeView(v);

											refreshView();

										}
									});
							return true;
						}
					});

			proList.addView(v);
		}

		// Example: rows of 2 and 1.5 show a total count of 3.5.
		String pronum = StringUtils.formatCount(Double.valueOf(countAll));

		((FormEditText) findViewById(R.id.total_product_count))
				.setText(pronum);

	}

	/**
	 * Asks before leaving only when lines exist. Either way the shared list is cleared on leaving,
	 * so the next screen starts empty; cancelling keeps everything.
	 */
	final void confirmExit() {
		if (saleReturnList.size() > 0) {
			confirm("您的数据未保存，确定离开?", "确定",
					"取消", new OnConfirmButtonListener() {
						@Override
						public void onClick() {

							SaleReturnAddActivity.this.finish();

							saleReturnList.clear();

						}
					}, new OnCancelButtonListener() {
						@Override
						public void onClick() {

						}
					});
		} else {

			this.finish();

			saleReturnList.clear();
		}
	}

	/**
	 * Gate for adding products. It returns false with a toast when the warehouse or the client
	 * text is empty, and the warehouse message takes priority.
	 */
	private boolean checkWarehouseAndClient(){

		boolean overflow = true;
		// The client is checked by its displayed text, so a typed name passes as well as a picked
		// contact.
		if (!StringUtils.isNotEmpty(warehouseId)||!StringUtils.isNotEmpty(clientName_spin.getText())) {
			if(StringUtils.isEmpty(warehouseId)){
				Toast.makeText(baseAct, "请先选择入库仓库", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(baseAct, "请先输入/选择客户信息",
						Toast.LENGTH_LONG).show();
			}

			overflow = false;
		}

		return overflow;
		
	}

	/**
	 * Starts the tax-rate config query. isOpenSaleTaxRate, set by the ACT_Config_TaxRate_Sale
	 * branch of handle, decides whether the totals include tax.
	 */
	public void loadDefaultData() {
		try {
			service.queryTaxRateConfig();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces all lines with the linked sale's returnable lines and fills the header from that
	 * sale. With no line left it only shows a toast. Otherwise the warehouse, a locked client, the
	 * branch, the account, the handler and the sale date are copied.
	 */
	public void onSaleLoaded(ServerResponse serverResponse) {
		try {
			JSONObject rpData = serverResponse.getJson().getJSONObject(
					ServerResponse.DATA);

			JSONArray products = rpData.getJSONArray(ProductKeys.PRODUCT_LIST);

			// The bill's discount is a percentage. Example: 90 gives a factor of 0.9, so a sale
			// price of 20.00 becomes a return price of 18.00.
			double shipPost = StringUtils.toDouble(getStringValue(rpData,ProductKeys.DISCOUNT))/100.0;
			
			String defaultReturnPrice = "";
			
			// Cleared before refilling, so choosing another sale replaces the lines instead of
			// adding to them.
			saleReturnList.clear();
			
			// The return takes the linked sale's retail or wholesale type.
			if(rpData.has(ProductKeys.SALE_TYPE))
				saleType = rpData.getInt(ProductKeys.SALE_TYPE);

			for (int i = 0; i < products.length(); i++) {
				JSONObject productDetailObj = products
						.getJSONObject(i);

				double count = StringUtils.toDouble(productDetailObj.get(
						BorrowKeys.REMAIN_COUNT).toString());
				
				if (count > 0) {// 仅在剩余数量大于0时，方可添加

					// Every detail field is copied as a string through getString, so numbers and
					// nested arrays become text. SNList is then replaced by the real JSONArray
					// below.
					Map item = new HashMap();
					Iterator<String> it = productDetailObj.keys();
					while (it.hasNext()) {
						// 获得key
						String key = it.next();
						String value = productDetailObj.getString(key);
						item.put(key, value);
					}

					// The return price is derived from the sale price times the discount factor
					// and stored as the line's price.
					defaultReturnPrice = getStringValue(productDetailObj, ProductKeys.SALE_PRICE);
					
					defaultReturnPrice = StringUtils.objToString(defaultReturnPrice);
					
					defaultReturnPrice = StringUtils.toDouble(defaultReturnPrice) * shipPost +"";
					
					defaultReturnPrice = StringUtils.formatAmount(defaultReturnPrice);

					item.put(ReturnItemKeys.PRICE, defaultReturnPrice);
					
					boolean isSnManage = false;
					
					if(productDetailObj.has("SNList")){
						JSONArray sn_list = productDetailObj.getJSONArray("SNList");
						if(sn_list != null && sn_list.length() != 0)
							isSnManage = true;
						
						item.put("SNList", sn_list);
					}
					
					item.put("IsHasSN", isSnManage);

					// CAN_RETURN_COUNT, when present, replaces the remaining count as the count to
					// return.
					if(productDetailObj.has(ProductKeys.CAN_RETURN_COUNT))
						count = StringUtils.toDouble(getStringValue(productDetailObj,
								ProductKeys.CAN_RETURN_COUNT).toString());
					LogUtil.debug("NeedReturnCount",count+"aaa");
					item.put(ReturnItemKeys.RETURN_COUNT, count);

					// Example: price 18.00 and count 2 give 36.0; at rate 13 the tax is 4.68 and
					// the after-tax amount 40.68. These amounts are stored as unformatted doubles.
					double needReurnAmt = StringUtils.toDouble(item.get(ReturnItemKeys.PRICE).toString())
							* count;

					item.put(ReturnItemKeys.AMOUNT, needReurnAmt);
					double rateDou = StringUtils.toDouble(StringUtils.formatRate(
							getStringValue(productDetailObj,ProductKeys.TAX_RATE).toString()));

					item.put(ReturnItemKeys.TAX_RATE,rateDou);

					item.put(ReturnItemKeys.REMARK, StringUtils.objToString(getStringValue(productDetailObj,ProductKeys.REMARK)));
					item.put(ReturnItemKeys.AFTER_TAX_AMOUNT, needReurnAmt*rateDou/100.0+needReurnAmt);
					item.put(ReturnItemKeys.TAX_AMOUNT,needReurnAmt*rateDou/100.0);
					// Drops the line when CAN_RETURN_COUNT brought the count to 0 or below.
					if (count > 0)
						saleReturnList.add(item);
				}
			}
			
			// Every detail was filtered out, so the header stays as it was and only the toast
			// appears.
			if(saleReturnList.size() <= 0){
				ToastUtil.show(baseContext, "对不起,当前选择的销售单已无商品可以进行退货操作,请重新选择!",Toast.LENGTH_LONG);
			}else{
				((FormEditText) findViewById(R.id.otherAmt)).setText(StringUtils.formatAmount(getStringValue(rpData,ProductKeys.OTHER_AMT)));
				((FormEditText) findViewById(R.id.saleNo)).setText(getStringValue(rpData, ProductKeys.SALE_NO));

				warehouseId = getStringValue(rpData, ProductKeys.WAREHOUSE_ID);
				warehouseIdSpinner
						.setSelectedValue(warehouseId, PermissionUtil.joinBranchWarehouseName(
								getStringValue(rpData, "BranchName"),
								getStringValue(rpData, ProductKeys.WAREHOUSE_NAME)));
				clientId = getStringValue(rpData, ProductKeys.CLIENT_ID);
				try {
					// When the sale's real received amount is below its amount due, a toast warns
					// that the sale carries a debt.
					double realAmt = StringUtils.toDouble(getStringValue(rpData, ProductKeys.SHOULD_RECEIVE_AMT));
					double retrunAmt = StringUtils.toDouble(getStringValue(rpData, ProductKeys.REAL_RECEIVE_AMT));

					if(retrunAmt < realAmt)
						ToastUtil.show(this, "当前关联销售单有欠款，请注意实退金额。", Toast.LENGTH_LONG);

				} catch (Exception e) {
					e.printStackTrace();
				}

				clientName_spin.setSelectedItem(clientId, getStringValue(rpData, ProductKeys.CLIENT_NAME));
				// The client is locked, so it cannot differ from the linked sale.
				clientName_spin.setEditMode(false,false);

				branchId = getStringValue(rpData, WarehouseAdapter.BRANCH_ID);
				clientName_spin.setBranchId(branchId);
				clientName_spin.setIsSelectContact(true);

				String clientType = getStringValue(rpData, SaleBillKeys.CLIENT_TYPE);
				// The account is copied only for client types other than '1' and '2'.
				if(!"1".equals(clientType)&&!"2".equals(clientType)){
					accountId = getStringValue(rpData, ProductKeys.ACCOUNT_ID);
					accountDropDown.setSelectedValue(accountId, getStringValue(rpData, ProductKeys.ACCOUNT_NAME));
				}

				String saleUserDel = getStringValue(rpData,"SaleUserDel");

				// refreshView runs before the handler is set because it may put the session user
				// into the handler field when the branch matches. The block below then overwrites
				// or clears that value.
				refreshView();
				//已删除或不在权限内则更改经手人为空
				if("0".equals(saleUserDel)){
					// The handler is cleared for user type 1 when the sale handler's branch
					// differs from the sale's branch. Otherwise it is copied with its employee or
					// guide suffix.
					if(1==PermissionUtil.getUserType()
							&&(1!=PermissionUtil.getUserType()
							||!PermissionUtil.getJsonString(rpData,"SaleUserBranchId").equals(branchId))){
						saleUserDropDown.setText("");
					}else{
						saleUserId = getStringValue(rpData, ProductKeys.SALE_USER_ID);
						String saleUserName = getStringValue(rpData, ProductKeys.SALE_USER_NAME);

						// The suffix is added only for user types other than 2. An empty or '0'
						// SaleUserType counts as an employee.
						if(2!=PermissionUtil.getUserType()){
							String saleUserType = getStringValue(rpData, "SaleUserType");
							if(StringUtils.isEmpty(saleUserType)
									||"0".equals(saleUserType)){
								saleUserName = saleUserName+"（员工）";
								isEmployee = true;
							}else if("1".equals(saleUserType)){
								saleUserName = saleUserName+"（导购员）";
								isEmployee  = false;
							}
						}
						saleUserDropDown.setSelectedValue(saleUserId, saleUserName);
					}
				}else{
					saleUserDropDown.setText("");
				}
				// Kept for saveSaleReturn's check that the return date is not earlier.
				saleDatePre = getStringValue(rpData, ProductKeys.SALE_DATE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles a product-scan reply. With HasData, a serial-managed product (serials on, IO off)
	 * first opens the serial picker for this warehouse as request 2; any other product is added
	 * with count 1.
	 */
	public void onProductFound(JSONObject sn_result) {

		try {
			boolean hasData = sn_result.getJSONObject(ServerResponse.DATA).getBoolean("HasData");

			if(hasData){
				sn_result = sn_result.getJSONObject(ServerResponse.DATA);

				// The parameter now holds the Data object, while the field sn_result keeps the
				// full reply for the request-2 result.
				int snManage = sn_result.getInt("SNManage");
				productId = sn_result.getString("ProductId");

				// Position -1 tells the serial picker that the product is not yet a line.
				if(isOpenSn && snManage != 0&&IsOpenIO==0){//启用序列号
					Intent intent = new Intent();
					intent.putExtra("ProductId", productId);
					intent.putExtra("WarehouseId", warehouseId);
					intent.setAction(IntentActions.ACTION_SELECT_SN);
					intent.putExtra("ClassType","addSaleReturnProductEdit");
					intent.putExtra("Position",-1);
					intent.putExtra("ProductId", productId);
					intent.putExtra("WarehouseName", warehouseName);
					intent.putExtra("BranchName", branchName);
					startActivityForResult(intent, 2);
				}else{
					// A plain product gets count 1, so each scan adds one unit or raises a
					// matching line by one.
					addProduct(sn_result,1,productId);
				}
			}else{
				ToastUtil.show(this, "未扫描到商品", Toast.LENGTH_LONG);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds count units of a scanned product. The price is SalePrice for retail or PFPrice for
	 * wholesale, the unit comes from the IsMain flag, and getProductPosition picks the line to
	 * merge into. A JSONException from a missing key is caught, and in the new-line case nothing
	 * is added.
	 */
	public void addProductFromJson(JSONObject jsonObj,double count) {
		LogUtil.info("jsonObjectjsonObject", jsonObj.toString());
		if (saleReturnList == null){
			saleReturnList = new ArrayList();
		}

		try {
			String price = "";
			if(saleType == 0)
				price = jsonObj.getString("SalePrice");
			else
				price = jsonObj.getString("PFPrice");

			if(StringUtils.isEmpty(price))
				price = "0.00";

			String productId = jsonObj.getString("ProductId");

			// When IsMain is '0' the scanned unit is curUnitId; otherwise it is the main UnitId.
			// The same rule picks the unit of a new line below.
			int pos = getProductPosition(productId,
					"0".equals(PermissionUtil.getJsonString(jsonObj, "IsMain")) ? jsonObj.getString("curUnitId") : jsonObj.getString("UnitId"),
					price);

			// A matching line absorbs the count and gets its amounts recomputed at the default
			// sale tax rate.
			if (pos != -1) {
				//如果之前存在则只修改其中数据
				Map aleardySaved = (Map) saleReturnList.get(pos);

				//同个商品仍需要重新计算各项金额
				double useCount = StringUtils.add(StringUtils.toDouble(String.valueOf(aleardySaved.get("ReturnCount")))
						.doubleValue(),count);
				// Example: a stored count of 1 plus a scanned 1 gives 2.
				aleardySaved.put("ReturnCount",StringUtils.formatCount(Double.valueOf(useCount)));

				double returnAmt = StringUtils.multiply(useCount,StringUtils.toDouble(price).doubleValue());
				taxRateStr = defaultSaleTaxRate;
				double taxAmt = StringUtils.multiply(returnAmt,StringUtils.divide(
						StringUtils.toDouble(taxRateStr).doubleValue(),100.0));

				aleardySaved.put("TaxAmt",StringUtils.formatAmount("" + taxAmt));
				aleardySaved.put("AfterTaxAmt",StringUtils.formatAmount("" + (taxAmt + returnAmt)));
				aleardySaved.put("ReturnAmt",StringUtils.formatAmount("" + returnAmt));
				
				// Serials are appended only when the stored line is serial-managed and already has
				// a list; the scanned product must then carry SNList, or the JSONException ends
				// the merge.
				if(aleardySaved.get("SNManage").equals("1")&&aleardySaved.containsKey("SNList")){
						JSONArray sn_list = jsonObj.getJSONArray("SNList");
						JSONArray snList_old = (JSONArray)aleardySaved.get("SNList");
						for(int i=0;i<sn_list.length();i++){
							snList_old.put(sn_list.get(i));
						}
				}
			}else{
				Map pDataMap = new HashMap();

				// The class field snManage is overwritten with this product's flag.
				snManage = jsonObj.getInt("SNManage");
				String ProductCode = jsonObj.getString("ProductCode");
				String unitId = jsonObj.getString("UnitId");
				String ProductName = jsonObj.getString("ProductName");

				if(StringUtils.isEmpty(price))
					price = "0.00";

				String UnitName = "";
				String UnitRatio = "";
				// A non-main unit takes its name, ratio and id from the cur* fields.
				if("0".equals(PermissionUtil.getJsonString(jsonObj, "IsMain"))){
					UnitName = jsonObj.getString("curUnitName");
					UnitRatio = jsonObj.getString("curUnitRatio");
					unitId = jsonObj.getString("curUnitId");
				}else{
					UnitName = jsonObj.getString("UnitName");
					UnitRatio = jsonObj.getString("UnitRatio");
				}

				String isDecimal = jsonObj.getString("IsDecimal");

				String contactId = AppSession.getInstance().getContactId();
				String sobId = AppSession.getInstance().getSobId();

	            // Example: price 10.00, count 1 and rate 13 give ReturnAmt 10.00, TaxAmt 1.30 and
	            // AfterTaxAmt 11.30.
	            double returnAmt = StringUtils.toDouble(price) * count;
				taxRateStr = defaultSaleTaxRate;
				double taxAmtValue = StringUtils.toDouble(taxRateStr) * returnAmt / 100.0;
	            taxAmt = StringUtils.formatAmount(taxAmtValue+""); //税金
            	afterTaxAmt = StringUtils.formatAmount((taxAmtValue + returnAmt) + "");

				pDataMap.put(CommonFieldKeys.SN_MANAGE, "" + snManage);
				pDataMap.put("UnitRatio",UnitRatio);
				pDataMap.put("TaxRate",taxRateStr);
				pDataMap.put("TaxAmt",taxAmt);
				pDataMap.put("AfterTaxAmt",afterTaxAmt);
				pDataMap.put("ProductCode", ProductCode);
				pDataMap.put("ProductUnitName", UnitName);
				pDataMap.put("ProductUnit", unitId);
				pDataMap.put("ProductName", ProductName);
				pDataMap.put("ProductId", productId);
				pDataMap.put("ReturnAmt", StringUtils.formatAmount("" + returnAmt));
				pDataMap.put("ReturnPrice", StringUtils.formatAmount("" + price));
				pDataMap.put("ReturnCount", StringUtils.formatCount(Double.valueOf(count)));
				pDataMap.put("ContactId", contactId);
				pDataMap.put("IsDecimal",isDecimal);
				pDataMap.put("SOBId", sobId);
				pDataMap.put("CreateUserId", AppSession.getInstance().getUserId());
				pDataMap.put("ReturnRemark", "");
				// A line added by scan is not tied to a sale, so SaleId stays empty.
				pDataMap.put("SaleId","");
				pDataMap.put("CurStoreCount", "");
				
				if(jsonObj.has("SNList")){
					JSONArray snList = jsonObj.getJSONArray("SNList");
					pDataMap.put("SNList",snList);
				}

				saleReturnList.add(pDataMap);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the sale picker as SALE_ACTION. A reply with result code 1 carries SaleId, which is
	 * loaded through querySaleBill while isBillScaned holds.
	 */
	public void openSaleSelect() {
		Intent intent = new Intent();
		intent.putExtra("classType", "returnedSale_selectBuy");
		intent.putExtra("SaleBarCode", barCode);
		intent.setAction(IntentActions.ACTION_SELECT_SALE);
		startActivityForResult(intent, SALE_ACTION);
	}

	/**
	 * Shows the server-issued bill number in both the editable field and the details text.
	 */
	public void onBillNoLoaded(ServerResponse serverResponse) throws JSONException {
		String returnBillNo = serverResponse.getJson().getJSONObject(
				ServerResponse.DATA).getString(ServerResponse.BILL_NO);

		billNo.setText(returnBillNo);

		//详细信息中显示单据编号
		((TextView)findViewById(R.id.billNo_txt)).setText(returnBillNo);

	}

	/**
	 * Sets the return date to now with the time shown. It then requests the handlers, a new bill
	 * number, and the sale config of the session branch.
	 */
	public void initDefaultDate() {

		try {
			((DropDownView) findViewById(R.id.returnDate)).setText(DateUtil
					.getCurrentDateTime());
			((DropDownView) findViewById(R.id.returnDate)).setShowHMS(true);
			String contactId = AppSession.getInstance().getContactId();
			String sobId = AppSession.getInstance().getSobId();
			// This local branchId hides the field and only scopes the handler query: type-1 users
			// outside head office get their own branch, everyone else an empty id.
			String branchId = "";
			if(1==PermissionUtil.getUserType()
					&&!AppSession.getInstance().isHeadOffice())
				branchId = AppSession.getInstance().getBranchId();

			service.loadSaleUsers(branchId);

			service.loadBillNo(ActionConstants.GOODS_TYPE, contactId, sobId);

			service.loadSaleConfig(AppSession.getInstance().getBranchId());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on every state-check reply. With exceedLimit set by the save button it gathers the form
	 * and submits; otherwise it is the start-up check that either initializes the views or closes
	 * the screen for state 2 or 3. isSubmitting blocks a second submit; the save reply in
	 * handle clears it again.
	 */
	public void onStateLoaded(ServerResponse serverResponse) throws JSONException{
		// state keeps the reply's value for later checks; 2 means the account set is sealed and 3
		// locked, as the messages below say.
		state = serverResponse.getJson().getInt(ServerResponse.DATA);
		if (exceedLimit) {
			// The bill is submitted only when canChangeStore(this, true) allows it.
			if (canChangeStore(this,true)) {
				String billNo = this.billNo.getText();
				String saleDate = ((DropDownView) findViewById(R.id.returnDate)).getText();
				String shouldRealAmt = ((FormEditText) findViewById(R.id.shouldReturnAmt)).getText();
				String realReceAmt = ((FormEditText) findViewById(R.id.realReceAmt)).getText();
				String shareId = ((FormRemarkEditText) findViewById(R.id.returnRemark)).getText().toString();
				String saleUser = ((DropDownView) findViewById(R.id.saleUser)).getSelectValue();
				String accountId = ((DropDownView) findViewById(R.id.account)).getSelectValue();
				String otherAmt = ((FormEditText) findViewById(R.id.otherAmt)).getText();
				// Form values are read now, at submit time, so any edits made after validation are
				// what get sent.
				if(!isBillScaned || StringUtils.isEmpty(saleId))
					clientId = clientName_spin.getText();
				String sobId = AppSession.getInstance().getSobId();
				String totalAmt = ((FormEditText) findViewById(R.id.saleAmt)).getText();

				// With sale tax off, the tax total is sent as "0" whatever rateAmt shows.
				String taxTotalAmt = "0";
				if(isOpenSaleTaxRate==1){
					taxTotalAmt = ((FormEditText) findViewById(R.id.rateAmt)).getText();
				}

				if(!isSubmitting)
				{
					isSubmitting = true;
					
					service.submitSaleReturn(taxTotalAmt, isOpenSaleTaxRate + "", saleType + "", Integer.toString(IsOpenIO), branchId, otherAmt, warehouseId, accountId, billNo, saleId, saleDate, clientId, saleUser, sobId, totalAmt, shouldRealAmt, realReceAmt, shareId, saleReturnList);
				}
				else
					ToastUtil.show(this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);

			}
		} else {
			// State 0 initializes only when canChangeStore() is false; state 1 and any value other
			// than 0, 2 and 3 initialize unconditionally.
			if (state == 0) {
				if(!canChangeStore()){
					initViews();
				}
			} else if (state == 2) {
				alert("当前账套为封账状态，不能使用该功能", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						SaleReturnAddActivity.this.finish();
					}});
			} else if (3 == state) {
				// 锁定
				if(PermissionUtil.canUnlock()){
					confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。", "去解锁",
							"取消", new OnConfirmButtonListener() {
								@Override
								public void onClick() {
									Intent intent = new Intent(
											IntentActions.ACTION_UNLOCK);
									startActivity(intent);
									SaleReturnAddActivity.this.finish();
								}
							}, new OnCancelButtonListener(){

								@Override
								public void onClick() {
									SaleReturnAddActivity.this.finish();

								}
				                
			                });
				}else{
					alert("当前账套为锁定状态，不能进行该操作", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(android.content.DialogInterface dialog, int which) {
							SaleReturnAddActivity.this.finish();
						}});
				}
			} else {
				initViews();
			}
		}
	}

	/**
	 * Clears the lines and the linked sale, tells list screens to reload, and calls requestNewBill
	 * with "2".
	 */
	public void resetAfterSave() {
		// 清空页面数据，重新获取单据编号
		saleReturnList.clear();
		saleId = "";

		// Static flag, so whichever list screen resumes next reloads its data.
		BaseListActivity.needReload = true;

		try {
			service.requestNewBill("2");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the client reply into [id, name] pairs for the client spinner; an empty array gives an
	 * empty list.
	 */
	public void onClientListLoaded(ServerResponse serverResponse) throws JSONException{
		// 取出客户数据放入下拉列表中
		JSONArray getArray = serverResponse.getJson().getJSONArray(
				ServerResponse.DATA);
		String[][] data = new String[getArray.length()][2];

		for (int i = 0; i < getArray.length(); i++) {
			String[] childData = new String[2];
			JSONObject agentObj = getArray.getJSONObject(i);

			childData[0] = agentObj.getString(ProductKeys.CLIENT_ID);
			childData[1] = agentObj.getString(ProductKeys.CLIENT_NAME);

			data[i] = childData;
		}

		clientName_spin.setDataArray(data);
	}
	
	/**
	 * Validates before saving: the client, then the field rules, the serial counts, and the return
	 * date against the sale date. If the real return exceeds the amount due, the user must
	 * confirm. Passing every check starts querySOBState, whose state reply submits in
	 * onStateLoaded. Any exception is only printed.
	 */
	public void saveSaleReturn() {
		try {
			//保存前校验
			String billNo = this.billNo.getText();
			String saleDate = ((DropDownView) findViewById(R.id.returnDate)).getText();
			String saleUser = saleUserDropDown.getSelectValue();
			String realReceive = ((FormEditText) findViewById(R.id.realReceAmt)).getText();

			// Without a linked sale, the typed client text is what gets checked and sent.
			if(!isBillScaned || StringUtils.isEmpty(saleId))
				clientId = clientName_spin.getText();

			if (StringUtils.isEmpty(clientId)) {
				alert("请输入/选择客户");
				return;
			}

			String accountId = accountDropDown.getSelectValue();

			// The required fields are bill number, date, account, handler and real amount; other
			// fees are optional. Both amount fields carry a length limit of 10.
			JSONArray rules = new JSONArray();
			rules.put(new JSONObject().put(FieldValidator.LABEL, "销售退货编号")
					.put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, billNo)
					.put(FieldValidator.TYPE, 4));
			rules.put(new JSONObject().put(FieldValidator.LABEL, "其他费用")
					.put(FieldValidator.REQUIRED, false).put(FieldValidator.VALUE, shouldReturnAmt.getText())
					.put(FieldValidator.LENGTH, 10));
			rules.put(new JSONObject().put(FieldValidator.LABEL, "退货日期")
					.put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, saleDate)
					.put(FieldValidator.TYPE, 2));
			rules.put(new JSONObject().put(FieldValidator.LABEL, "结算账户")
					.put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, accountId)
					.put(FieldValidator.TYPE, 2));
			rules.put(new JSONObject().put(FieldValidator.LABEL, "经手人")
					.put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, saleUser)
					.put(FieldValidator.TYPE, 2));
			rules.put(new JSONObject().put(FieldValidator.LABEL, "实退金额")
					.put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, realReceive)
					.put(FieldValidator.LENGTH, 10));

			JSONObject jsonObject = FieldValidator.validate(rules);
			if(!jsonObject.getBoolean(FieldValidator.VALID)){
				alert(jsonObject.getString(FieldValidator.MESSAGE));
			}else{
				// Serial counts are checked only after the field rules pass, so field messages
				// come first.
				if(!checkSnCounts()){
					alert("商品开启序列号，则商品数量和序列号数量需一致");
					return;
				}
				LogUtil.debug("saleDate",saleDatePre+"ppp");
				LogUtil.debug("returnDate",saleDate+"ppp");
				// The dates are compared as strings, so both must use the same sortable format.
				// compareTo at 1 or more means the sale date sorts after the return date.
				if(StringUtils.isNotEmpty(saleDatePre)&&saleDatePre.compareTo(saleDate)>=1){
					alert("关联销售单退货，退货日期不能小于销售日期");
					return;
				}

				double totalAmount = StringUtils.toDouble(((FormEditText) findViewById(R.id.shouldReturnAmt)).getText().toString());
				// Equal amounts save without asking; only a strictly larger real return needs
				// confirmation.
				if(StringUtils.toDouble(realReceive) > totalAmount){
					confirm("实退金额已大于总计金额,确认保存?",
							new OnConfirmButtonListener() {
								@Override
								public void onClick() {
									querySOBState();
								}
							});
				}else{
					querySOBState();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * With lines present, shows the list, summary and save button and redraws rows and totals;
	 * otherwise hides them and prompts to choose products. With lines present and the chosen
	 * branch equal to the session branch, each redraw resets the handler to the session user.
	 */
	public void refreshView() {
		if (saleReturnList.size() > 0) {
			// The header layout follows showBaseData. Any other value leaves the blocks as they
			// are.
			if ("1".equals(showBaseData)) {
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.base_three).setVisibility(View.VISIBLE);
				findViewById(R.id.base_one).setVisibility(View.GONE);
				findViewById(R.id.base_five).setVisibility(View.GONE);
				findViewById(R.id.base_four).setVisibility(View.GONE);
			} else if ("0".equals(showBaseData)) {
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.base_five).setVisibility(View.VISIBLE);
				findViewById(R.id.base_one).setVisibility(View.GONE);
				findViewById(R.id.base_three).setVisibility(View.GONE);
				findViewById(R.id.base_four).setVisibility(View.GONE);
			}

			findViewById(R.id.listView).setVisibility(View.VISIBLE);
			findViewById(R.id.info).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.VISIBLE);

			refreshProductList();
			
			((TextView)findViewById(R.id.txt_product_tip)).setText("共选择了"+
					saleReturnList.size()+"商品");

			calculateTotals();

			findViewById(R.id.has_product_top_line).setVisibility(View.VISIBLE);
			findViewById(R.id.has_product_bottom_line).setVisibility(View.VISIBLE);

			titleBarView.setBtnRightFirst(true);

			// Because this runs on each redraw, a handler picked by hand is replaced whenever the
			// lines change in the session branch.
			if (branchId.equals(AppSession.getInstance().getBranchId())) {
				String saleUser = AppSession.getInstance().getUserName();
				if (2 != PermissionUtil.getUserType())
					saleUser = saleUser + "（员工）";
				saleUserDropDown.setSelectedValue(AppSession.getInstance()
						.getUserId(), saleUser);
			}

		} else {
			findViewById(R.id.listView).setVisibility(View.GONE);
			findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
			((TextView)findViewById(R.id.txt_product_tip)).setText("请选择商品");

			findViewById(R.id.has_product_top_line).setVisibility(View.GONE);
			findViewById(R.id.has_product_bottom_line).setVisibility(View.GONE);

			titleBarView.setBtnRightFirst(false);
		}
		// Keeps the soft keyboard hidden after each redraw.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public void calculateTotals() {
		double salePriceAll = 0;
		double taxSalePriceAll = 0;

		for (int i = 0; i < saleReturnList.size(); i++) {
			Map dataMap = (Map) saleReturnList.get(i);
			double price = StringUtils.toDouble(String.valueOf(dataMap.get(ReturnItemKeys.AMOUNT)));
			// count holds each line's tax rate percent, read from the TAX_RATE key.
			double count = StringUtils.toDouble(String.valueOf(dataMap.get(ReturnItemKeys.TAX_RATE)));

			salePriceAll += price;
			taxSalePriceAll += (price + count * price/100.0);
		}

		String otherAmt = ((FormEditText) findViewById(R.id.otherAmt)).getText()
				.toString();

		// Both totals are kept in fields for the other-fees watcher, which picks one by the tax
		// setting.
		afterTaxTotalAmt = StringUtils.formatAmount(taxSalePriceAll+"");
		totalAmt = StringUtils.formatAmount(salePriceAll+"");//总金额

		// With tax on, the amount due is the after-tax sum plus fees, and rateAmt shows the tax
		// difference. With tax off, it is the pre-tax sum plus fees and rateAmt is hidden.
		if(isOpenSaleTaxRate==1){
			String realReturnAmt = StringUtils.formatAmount(taxSalePriceAll + StringUtils.toDouble(otherAmt) + "");
			((FormEditText) findViewById(R.id.shouldReturnAmt)).setText(realReturnAmt);//含税总金额
			((FormEditText) findViewById(R.id.shouldReturnAmt_txt)).setText(realReturnAmt);//含税总金额
			((FormEditText) findViewById(R.id.realReceAmt)).setText(realReturnAmt);//实退金额
			((FormEditText) findViewById(R.id.saleAmt)).setText(totalAmt);//总金额

			findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.rateAmt)).setText("" + StringUtils.formatAmount((taxSalePriceAll - salePriceAll) + ""));//总税额
		}else{
			((FormEditText) findViewById(R.id.saleAmt)).setText(StringUtils.formatAmount(salePriceAll+""));//总金额
			String realReturnAmt = StringUtils.formatAmount(salePriceAll + StringUtils.toDouble(otherAmt) + "");
			((FormEditText) findViewById(R.id.shouldReturnAmt)).setText(realReturnAmt);
			((FormEditText) findViewById(R.id.shouldReturnAmt_txt)).setText(realReturnAmt);
			((FormEditText) findViewById(R.id.realReceAmt)).setText(realReturnAmt);//实退金额

			findViewById(R.id.rateAmt).setVisibility(View.GONE);
		}
	}

	/**
	 * Routes server replies by action. The first two checks and the rest form separate if-chains,
	 * so a reply is tested against both. A failure shows the server message as a dialog; a
	 * JSONException is only printed.
	 */
	@Override
	public void handle(Object result, MessageType messageType) {
		try {
			if (result instanceof ServerResponse) {
				ServerResponse serverResponse = (ServerResponse) result;

				if (serverResponse.getJson().getBoolean(ServerResponse.SUCCESS)) {
					// This branch is the start of both flows: the start-up check and the second
					// step of a save.
					if (BorrowInService.ACTION_CHECK_STATE.equals(serverResponse
							.getAction())) {
						onStateLoaded(serverResponse);
					}else if(BorrowInService.ACTION_SALE_BILL_BY_SCAN
							.equals(serverResponse.getAction())){
						JSONObject rpData = serverResponse.getJson();
						LogUtil.debug("rpData",rpData.toString());
						// Data holds the scanned sale's id; an empty id only shows a toast.
						String scannedSaleId = rpData.getString("Data");
						LogUtil.debug("saleId",scannedSaleId+"saleId");
						if(StringUtils.isEmpty(scannedSaleId)){
							ToastUtil.show(this,"未扫描到销售单",Toast.LENGTH_LONG);
						}else{
							// A scanned sale is loaded only while the lines follow a sale.
							if (scannedSaleId!=null&&isBillScaned) {
								saleId = scannedSaleId;
								service.querySaleBill(scannedSaleId,"1","");	
							}
						}
					}

					// Client list replies fill the client spinner.
					if (BorrowInService.ACTION_SALE_UNIT_LIST.equals(serverResponse
							.getAction())) {
						onClientListLoaded(serverResponse);
					}else if("ACT_Config_TaxRate_Sale"
							.equals(serverResponse
							.getAction())){
						JSONObject jsonObject = serverResponse.getJson();
						// A ConfigValue of 1 turns sale tax on and takes its default rate; any
						// other value clears the default rate.
						isOpenSaleTaxRate = jsonObject.getJSONObject("Data").getInt("ConfigValue");

						if(isOpenSaleTaxRate==1){
							defaultSaleTaxRate = jsonObject.getJSONObject("Data").getString("TaxRate");
							taxRateStr = defaultSaleTaxRate;
						}else{
							defaultSaleTaxRate = "";
						}
					} else if (BorrowInService.ACTION_BILL_NO.equals(serverResponse.getAction())) {
						onBillNoLoaded(serverResponse);
					} else if (BorrowInService.ACTION_SALE_SELECTED.equals(serverResponse.getAction())) {

						((TextView)findViewById(R.id.select_sale_text)).
								setText("重新选择销售单");

						onSaleLoaded(serverResponse);

					} else if (ActionConstants.ACTION_SET_STATE.equals(serverResponse
							.getAction())) {
						ToastUtil.show(baseAct, serverResponse.getJson().getString(
								ServerResponse.MESSAGE),Toast.LENGTH_LONG);
						// A successful set-state reply marks the account set as state 1 for this
						// session too.
						state = 1;
						AppSession.getInstance().setState(state);
					} else if ("ACT_SaleReturn_SaveSaleReturn"
							.equals(serverResponse.getAction())) {
						JSONObject resultObj = serverResponse.getJson();

						Toast.makeText(this, resultObj.getString(ServerResponse.MESSAGE),
								Toast.LENGTH_LONG).show();
						
						// A successful save releases the submit guard, keeps the sale type and
						// resets for the next bill.
						savedBillId = resultObj.getString("Data");
						isSubmitting = false;
						
						saveSaleType();

						resetAfterSave();
						
					} else if("ACT_Config_Sn"
							.equals(serverResponse.getAction())){
						JSONObject obj = serverResponse.getJson();
						int isOpen = obj.getJSONObject("Data").getInt("ConfigValue");
						
						// Values other than 0 and 1 leave isOpenSn unchanged.
						if(isOpen == 0)
							isOpenSn = false;
						else if(isOpen == 1)
							isOpenSn = true;
						
					} else if (BorrowInService.ACTION_SN_DETAIL
							.equals(serverResponse.getAction())) {
						// The full reply is kept because the serial picker's result later needs
						// its Data object.
						sn_result = serverResponse.getJson();
						onProductFound(sn_result);
					} else if (BorrowInService.ACTION_DEFAULT_DATA.equals(serverResponse
							.getAction())) {
						JSONObject jsonObj = serverResponse.getJson();
						onDefaultDataLoaded(jsonObj.getJSONObject("Data"));
					} else if(BorrowInService.ACTION_IO_CONFIG
							.equals(serverResponse.getAction())){
						JSONObject jsonObject = serverResponse.getJson();
						JSONArray jsonArray = jsonObject.getJSONArray("Data");
						// Only the IsOpenIO entry is read; if it is missing, IsOpenIO keeps its
						// previous value.
						if (jsonArray.length() > 0) {
							for (int i = 0, len = jsonArray.length(); i < len; i++) {
								JSONObject jo = jsonArray.getJSONObject(i);
								if (jo.getString("ConfigCode").equals(
										"IsOpenIO"))
									IsOpenIO = jo.getInt("ConfigValue");
							}
						}
						// The state check runs whether or not IsOpenIO was found, which continues
						// start-up into onStateLoaded.
						querySOBState();
					} else if ("ACT_getSettingByUserIdAndType"
								.equals(serverResponse.getAction())) {
						handlePrintSetting(serverResponse);

					}
				} else {
					// Failed saves or failed print-setting queries also release the
					// duplicate-submit guard.
					if("ACT_SaleReturn_SaveSaleReturn"
							.equals(serverResponse.getAction()) || "ACT_getSettingByUserIdAndType"
							.equals(serverResponse.getAction())){
						isSubmitting = false;
					}

					sendMessageToActivity(serverResponse.getJson().getString(
							ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Routes picker and scanner replies by request code. Every branch needs a non-null Intent, but
	 * only requests 102, 101, SALE_ACTION, 10 and 2 also check the result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared first, so a cancelled or plain picker return skips the next redraw in onRestart.
		needRefresh = false;
		if (data != null) {
			// A scanned sale barcode is searched on the server; the reply's sale id arrives in
			// handle.
			if (requestCode == 102) {
				if (resultCode == RESULT_OK) {
					needRefresh = true;

					barCode = data.getStringExtra("SCAN_RESULT");

					if(StringUtils.isNotEmpty(barCode)){
						try {
							service.querySaleBillBySearch(barCode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (requestCode == 101) {
				if (resultCode == RESULT_OK) {
					needRefresh = true;

					scanString = data.getStringExtra("SCAN_RESULT");
					
					if(StringUtils.isNotEmpty(scanString)){
						try {
							service.scanProduct(scanString, warehouseId, "1",
									"", "1","1");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (requestCode == SALE_ACTION) {
				// Result code 1 marks a sale that was actually chosen, and it is only loaded while
				// the lines follow a sale.
				if (resultCode == 1 && isBillScaned) {

					needRefresh = true;

					saleId = data.getStringExtra("SaleId");
					try {
						if(StringUtils.isNotEmpty(saleId))
							service.querySaleBill(saleId, "1","");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else if (1 == requestCode) {
				// A picked warehouse updates the field and unlocks the client field; the branch
				// data and sale config follow it.
				warehouseId = data.getStringExtra("Id");
				warehouseName = data.getStringExtra("Name");
				branchName = data.getStringExtra("BranchName");
				warehouseIdSpinner
						.setTextValue(PermissionUtil.joinBranchWarehouseName(branchName, warehouseName), true);
				clientName_txt.setFocusable(true);
				clientName_txt.setFocusableInTouchMode(true);

				// On a branch change, the handler is cleared for another branch or set to the
				// session user for the own branch.
				if(!branchId.equals(data.getStringExtra("BranchId"))){
					branchId = data.getStringExtra("BranchId");
					if(!branchId.equals(AppSession.getInstance().getBranchId())){
						saleUserDropDown.setSelectedValue("", "");
					}else{
						String saleUserName = AppSession.getInstance().getUserName();
						if(2!=PermissionUtil.getUserType()){
							saleUserDropDown.setSelectedValue(
									AppSession.getInstance()
											.getUserId(), saleUserName
											+ "（员工）");
						}else{
							saleUserDropDown.setSelectedValue(
									AppSession.getInstance()
											.getUserId(), saleUserName);
						}
					}
					// Head-office type-1 users reload the handlers: an empty branch id for their
					// own branch, or the picked branch.
					if(AppSession.getInstance().isHeadOffice()&& 1==PermissionUtil.getUserType()){
						try {
							if(branchId.equals(AppSession.getInstance().getBranchId())){
								service.loadSaleUsers("");
							}else{
								service.loadSaleUsers(branchId);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				clientName_spin.setBranchId(branchId);
				clientName_spin.setWarehouseId(warehouseId);
				clientName_spin.setIsSelectContact(true);

				//重新取值
				try {
					// The sale config is reloaded for the newly picked branch.
					service.loadSaleConfig(branchId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (10 == requestCode) {

				// Result code 5 with RelateId marks a contact that was actually picked; it sets
				// clientId and the shown name.
				if (resultCode == 5 && data.hasExtra("RelateId")) {
					clientId = data.getStringExtra("RelateId");
					clientName_txt.setFocusableInTouchMode(false);
					clientName_txt.setFocusable(false);
					clientName_spin.setSelectedItem(clientId,
							data.getStringExtra("RelateName"));
					clientName_txt.setFocusable(true);
					clientName_txt.setFocusableInTouchMode(true);
				}
			} else if (7 == requestCode) {
				accountId = data.getStringExtra("Id");
				accountDropDown.setSelectedValue(accountId,
						data.getStringExtra("Name"));
			}else if (3 == requestCode) {
				saleUserId = data.getStringExtra("Id");
				isEmployee  = data.getBooleanExtra("IsEmployee", true);
				String name = data.getStringExtra("Name");
				// User type 2 gets no suffix; other users get the employee or guide suffix from
				// IsEmployee, which defaults to true.
				if(2!=PermissionUtil.getUserType())
					if(isEmployee)
						name = name + "（员工）";
					else
						name = name + "（导购员）";
				saleUserDropDown.setSelectedValue(saleUserId,name);
			}else if(requestCode==2 && resultCode == 2){
				if(data!=null && data.hasExtra("SNList")){
					String sn = data.getStringExtra("SNList");
					JSONArray sn_list = null;
					try {
						sn_list = new JSONArray(sn);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// The chosen serials ride on the scanned product's Data object, and the count
					// equals their number, so 3 serials add 3 units. An empty or unparsable list
					// adds nothing.
					if(sn_list != null&&sn_list.length() != 0){
						try {
							JSONObject aleardyList = sn_result.getJSONObject(ServerResponse.DATA);
							aleardyList.put("SNList",sn_list);
							addProduct(aleardyList,sn_list.length(),productId);	
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}
	}

	/**
	 * Handles the form's buttons. Each scan, sale or product button sets isBillScaned and
	 * isProductFlow right after starting the next screen: true for sale-linked flows, false for
	 * product adds.
	 */
	@Override
		public void onClick(View arg0) {
			Intent intent = null;
			switch (arg0.getId()) {
			case R.id.code_btn:
				intent = new Intent(IntentActions.ACTION_SCAN);
				intent.putExtra("ScanHint",
						"将销售单号放入框内，即可自动扫描");
				startActivityForResult(intent, 102);
				isBillScaned = isProductFlow = true;
				break;
			case R.id.add_product_code_btn:
				if(!checkWarehouseAndClient())
					return;
				
				intent = new Intent(IntentActions.ACTION_SCAN);
				startActivityForResult(intent, 101);
				isBillScaned = isProductFlow = false;
				break;
			case R.id.relation_sale:
				openSaleSelect();
				isBillScaned = isProductFlow = true;
				break;
			case R.id.add_product:
				if(!checkWarehouseAndClient())
					return;

				// With sale tax on, the picker receives the default rate, so its lines match the
				// lines priced here.
				if(isOpenSaleTaxRate==1){
					taxRateStr = defaultSaleTaxRate;
				}

				intent = new Intent();
				intent.setAction(IntentActions.ACTION_SELECT_PRODUCT);
				intent.putExtra("product_state", "1");
				intent.putExtra("class",SaleReturnAddActivity.class.getName());
				intent.putExtra("WarehouseId", warehouseId);
				intent.putExtra("WarehouseName", warehouseName);
				intent.putExtra("BranchId", branchId);
				intent.putExtra("BranchName", branchName);
				intent.putExtra("taxRateStr", taxRateStr);
				intent.putExtra("SaleType",saleType);
				intent.putExtra("ContactName",clientName_spin.getText());
				// This launch returns no result; onRestart redraws from saleReturnList on return
				// while needRefresh is set.
				startActivity(intent);
				isBillScaned = isProductFlow = false;
				break;
			case R.id.more_btn:
				LinearLayout morelayout = (LinearLayout) findViewById(R.id.more_infor);
				Button more = (Button) findViewById(R.id.more_btn);

				morelayout.setVisibility(View.VISIBLE);
				more.setVisibility(View.GONE);

				break;
			case R.id.warehouse_spinner:
				intent = new Intent();
				intent.putExtra("SelectedId", warehouseId);
				intent.putExtra("ActionType","1");
				intent.putExtra("ClassType",IntentActions.CLASS_TYPE_WAREHOUSE);
				intent.setAction(IntentActions.ACTION_SELECT_BASE_DATA);
				startActivityForResult(intent, 1);
				// Cleared so the redraw in onRestart is skipped after this picker returns.
				needRefresh = false;

				break;
			// Toggles between the compact and detailed header. Switching to detailed also reloads
			// the session branch's sale config.
			case R.id.type_img:
				if ("0".equals(showBaseData)) {
					showBaseData = "1";

					typeImg.setImageResource(R.drawable.able);

					findViewById(R.id.base_three).setVisibility(View.VISIBLE);
					findViewById(R.id.base_four).setVisibility(View.GONE);
					findViewById(R.id.base_five).setVisibility(View.GONE);

				} else if ("1".equals(showBaseData)) {
					showBaseData = "0";

					typeImg.setImageResource(R.drawable.unable);

					findViewById(R.id.base_three).setVisibility(View.GONE);
					findViewById(R.id.base_four).setVisibility(View.VISIBLE);
					findViewById(R.id.base_five).setVisibility(View.VISIBLE);

					try {
						service.loadSaleConfig(AppSession.getInstance().getBranchId());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				break;
			case R.id.saleUser:
				intent = new Intent();
				// The picker preselects the current handler, or the session user when none is
				// chosen.
				intent.putExtra("SelectedId", StringUtils.isEmpty(saleUserId)?
						AppSession.getInstance().getUserId():saleUserId);
				intent.putExtra("ActionType","3");
				intent.putExtra("SelectType","1");
				intent.putExtra("BranchId", branchId);
				intent.putExtra("IsEmployee",isEmployee);
				intent.putExtra("WarehouseId", warehouseId);
				intent.putExtra("ClassType",IntentActions.CLASS_TYPE_SALE_RETURN);
				// User type 2 picks handlers from base data; other users use the sale-user picker.
				if(2==PermissionUtil.getUserType())
					intent.setAction(IntentActions.ACTION_SELECT_BASE_DATA);
				else
					intent.setAction(IntentActions.ACTION_SELECT_SALE_USER);

				intent.putExtra("VerifyWarehousePerm", saleUserDropDown.getVerifyWarehousePerm());
				startActivityForResult(intent, 3);
				needRefresh = false;

				break;
			case R.id.account:
				intent = new Intent();
				intent.putExtra("SelectedId", accountId);
				intent.putExtra("ActionType","2");
				intent.putExtra("BranchId", branchId);
				intent.putExtra("SelectType","1");
				intent.putExtra("ClassType",IntentActions.CLASS_TYPE_SALE_RETURN);
				intent.putExtra("ShowPayAccount", false);
				intent.setAction(IntentActions.ACTION_SELECT_BASE_DATA);

				startActivityForResult(intent, 7);
				needRefresh = false;

				break;
			// Switches the header to a read-only details view: the bill number is locked, the
			// warehouse is disabled with its click removed, and the sale type is shown as text.
			// The sale number appears only for a linked sale.
			case R.id.show_base_data:
				billNo.setEditMode(false,false);
				if(StringUtils.isNotEmpty(saleId)){
					saleBillNo.setVisibility(View.VISIBLE);
					saleBillNo.setEditMode(false,false);
				}

				billNo.setVisibility(View.VISIBLE);

				findViewById(R.id.show_base_data).setVisibility(View.GONE);
				findViewById(R.id.base_four).setVisibility(View.VISIBLE);

				findViewById(R.id.base_data_title).setVisibility(View.GONE);

				// With the click listener removed, the warehouse can no longer be changed from
				// this screen.
				warehouseIdSpinner.setDisable(false);
				warehouseIdSpinner.setOnClickListener(null);

				findViewById(R.id.sale_type_img).setVisibility(View.GONE);
				TextView saleTypeTxt = (TextView)findViewById(R.id.sale_type_str);
				saleTypeTxt.setVisibility(View.VISIBLE);
				TextView saleTypeTxt_base = (TextView)findViewById(R.id.sale_type);
				saleTypeTxt.setTextColor(getResources().getColor(R.color.detail_content));
				saleTypeTxt_base.setTextColor(getResources().getColor(R.color.detail_label));
				if(saleType == 0)
					saleTypeTxt.setText("零售");
				else
					saleTypeTxt.setText("批发");
				
				findViewById(R.id.BillNo).requestFocus();

				findViewById(R.id.sale_top_line).setVisibility(View.GONE);
				findViewById(R.id.sale_content_line).setVisibility(View.VISIBLE);
				break;
			// Toggles between retail and wholesale; the choice is saved to preferences only after
			// a successful save.
			case R.id.sale_type_img:
				ImageView sale_type = (ImageView) findViewById(R.id.sale_type_img);
				if(saleType == 0){
					saleType = 1;
					sale_type.setImageResource(R.drawable.icon_sale_type_pf);
				}else{
					saleType = 0;
					sale_type.setImageResource(R.drawable.icon_sale_type_sale);
				}
				((TextView) findViewById(R.id.sale_type_str)).setText(saleType == 0 ? "零售" : "批发");
				break;
			default:
				break;
			}
		}

		/**
		 * Sets the layout and the client field, then applies the permission rules. Finally it
		 * creates the service and starts the tax and IO config queries; the views are wired later,
		 * when the state reply arrives.
		 */
		@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sale_return_save);

		clientName_spin = (FormCanEditSpinner) findViewById(R.id.clientId);
		clientName_spin.setShowTip(true);
		clientName_spin.setTip("请先选择入库仓库");
		clientName_spin.setBtnEnabled(true);

		// User type 2 skips the timeout check and hides the warehouse field.
		boolean isShopOwner = 2==PermissionUtil.getUserType();
		if(!isShopOwner){
			if(AppSession.getInstance().isTimeout()){
				showTimeoutDialog();
			}
		}else{
			findViewById(R.id.warehouse_spinner).setVisibility(View.GONE);
			clientName_spin.setLineVisible(false);
		}

		if(!PermissionUtil.hasPermission(menuId,PermissionUtil.PERM_EDIT))
			clientName_spin.setCanEdit(false);

		service = new BorrowInService(this);
		commonBusiness = new ActionConstants(this);
		// The tax config is requested before the IO config, though their replies may arrive in
		// either order.
		loadDefaultData();
		loadInitData();
	}

	/**
	 * Back goes through confirmExit and is always consumed; other keys keep their default
	 * handling.
	 */
	@Override 
    public boolean onKeyDown(int keyCode,KeyEvent keyEvent)
    {
		boolean returnValue = false;
		
    	if(keyCode == KeyEvent.KEYCODE_BACK)
	    {
		    confirmExit();
		    returnValue = true;
	    }
    	else
    	{
    	    returnValue = super.onKeyDown(keyCode, keyEvent);
    	}
    	
    	return returnValue;
    }

	/**
	 * Redraws on return unless needRefresh was cleared, in which case the flag is only restored.
	 */
	@Override
	protected void onRestart() {
		if (needRefresh)
			refreshView();
		else
			needRefresh = true;
		super.onRestart();
	}

	/** A confirm dialog's OK as a plain onClick() (the dialog closes itself). */
	abstract static class OnConfirmButtonListener implements android.content.DialogInterface.OnClickListener {
		public abstract void onClick();

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			onClick();
		}
	}

	/** A confirm dialog's cancel as a plain onClick(). */
	abstract static class OnCancelButtonListener implements android.content.DialogInterface.OnClickListener {
		public abstract void onClick();

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			onClick();
		}
	}
}
