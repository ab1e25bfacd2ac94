/*
 * Builds a new outbound stock bill, either from a bill object passed in the intent or by copying
 * an existing bill fetched by its id, and saves it to the server. Requests go out through the
 * three service objects, and every reply comes back through handle(), which dispatches on the
 * action name to fill the form, show the bill number, set the default account or continue the
 * save. Saving is a chain: submitIO validates the form and asks for the account-set state,
 * onSaveResult sends the bill, onSaveSuccess asks for the print setting, and onNowPrintSetting
 * offers printing or closes. The rows live in the public static productList, which outlives the
 * activity, so it is cleared when the form is set up, after a save and on leaving.
 */
package com.obbedor.wise.seller.activity.goods.io.out;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.IOBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the handler picker and the base-info toggle; every other view uses one of the
 * static nested listeners below, each holding this activity.
 */
public class IOOutAddActivity extends BaseActivity implements
		View.OnClickListener {

	private String logTag = "IOInAddActivity";

	/**
	 * Created in onCreate before initViews sends the first requests through them; their replies
	 * arrive in handle().
	 */
	BorrowInService billPresenter = null;
	ActionConstants commonBusiness = null;
	IOBusiness submitPresenter = null;
	
	/**
	 * Set by submitIO just before the account-set state query, so onSaveResult treats that reply
	 * as a step of saving rather than an ordinary state check.
	 */
	boolean isSubmitting = false;
	/**
	 * submitIO refuses to save while this is empty. It is filled by the default-user rule in
	 * initViews, by loadIODetail, or by the picker result with request code 3.
	 */
	private String handlerId = "";
	private DropDownView handlerDropDown = null;
	
	private TitleBarView titleBar = null;
	/**
	 * One map of field name to value per product row. Because it is static it survives this
	 * activity instance, which is why initViews clears it first.
	 */
	public static List<Map<String,Object>> productList = new ArrayList<Map<String,Object>>();

	/**
	 * The bill to copy, taken from the "IOId" extra. After a successful save it is replaced by the
	 * new bill's id from the reply, which the print preview receives as BillKey.
	 */
	String ioId = "";
	/** The out bill being made, for the serial number picker of its rows. */
	public static String ID = "";
	
	private DropDownView accountDropDown = null;//账户

	private FormEditText companyEdit = null;//物流公司
	
	private FormEditText ioNoEdit = null;//物流单号
	private FormEditText feeEdit = null;//运费
	
	/**
	 * The submitted logistics values, copied from the form by submitIO and sent by onSaveResult.
	 * accountId is also set by the default-account reply and by the picker with request code 2.
	 */
	String accountName = "";
	String accountId = "";
	String companyName = "";
	String ioNo = "";
	String fee = "";
	
	String relateId = "";
	
	boolean isSnEnabled = false;
	/**
	 * Delivery contact details from the bill object. The delivery row is shown only when the
	 * phone, mobile or address is non-empty, and its listener passes these values on.
	 */
	String sendName = "";
	String sendPhone = "";
	String sendAddress = "";
	String sendMobile = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.io_out_save);

		// Client type 2 skips the session timeout check. Other clients see the timeout dialog when
		// the session has expired, but setup continues either way.
		if(PermissionUtil.getClientType() != 2 && AppSession.getInstance().isTimeout())
		{
			showTimeoutDialog();
		}

		billPresenter = new BorrowInService(this);
		commonBusiness = new ActionConstants(this);
		submitPresenter = new IOBusiness(this);
		
		initViews();
	}
	
	/**
	 * The bill being built: the "IOObj" extra for a new bill, or the Data of the detail reply when
	 * copying. In the copy case it is null until that reply arrives.
	 */
	JSONObject ioObject = null;
	
	/**
	 * 加载默认账户
	 * */
	private void loadDefaultAccount(JSONObject data)
	{
		try {
			if(data.has("DefaulstAccountList"))
			{
				JSONArray defaultAccountList = data.getJSONArray("DefaulstAccountList");
				if(defaultAccountList.length() > 0)
				{
					accountId = defaultAccountList.getJSONObject(0).getString("AccountId");
					accountDropDown.setSelectedValue(accountId, defaultAccountList.getJSONObject(0).getString("AccountName"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The bill's branch, set only from the bill object. The handler picker is limited to it, and
	 * the handler defaults to the session user only when it matches the session branch.
	 */
	String branchId = "";
	/**
	 * Resets the static rows, sets up the title bar and views, then loads the form one of two
	 * ways. With an "IOId" extra it requests that bill's detail and fills the form in
	 * loadIODetail; otherwise it parses the "IOObj" extra at once and asks for its branch's
	 * default account. onSaveResult reruns this method for some states, and the clear at the start
	 * makes a rerun start from empty rows instead of appending.
	 */
	private void initViews() {
		productList.clear();
		
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		ioId = getIntent().getStringExtra("IOId");
		// The static ID is empty when the bill is not a copy.
		ID = ioId;
		if(StringUtils.isEmpty(ioId))
		{
			titleBar.setTitle("新增出库");
		}else
		{
			titleBar.setTitle("复制新增出库");
		}
		 
		titleBar.setRightFirstButton(R.drawable.title_finish_btn, 
				new SaveClickListener(this),"保存");

		handlerDropDown = (DropDownView) findViewById(R.id.ioUser);
		handlerDropDown.setOnClickListener(this);

		queryIsOpenSn();
		
		titleBar.setBtnLeftOnClickListener(new BackClickListener(this));
		
		accountDropDown = (DropDownView) findViewById(R.id.wl_account);
		companyEdit = (FormEditText) findViewById(R.id.wl_company);
		ioNoEdit = (FormEditText) findViewById(R.id.wl_no);
		feeEdit = (FormEditText) findViewById(R.id.wl_fee);
		
		// Also requests the new bill number.
		initDate();
		
		findViewById(R.id.show_base_data).setOnClickListener(this);
		
		if(StringUtils.isNotEmpty(ioId))
		{
			try {
				// The copy path fills the form only when the detail reply reaches loadIODetail.
				submitPresenter.queryIODetail("1", ioId);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		else
		{
			try {
				ioObject = new JSONObject(getIntent().getStringExtra("IOObj"));
				// loadIOObject needs ioObject set first, and the default account query needs the
				// branchId that loadIOObject reads.
				loadIOObject();
				billPresenter.queryDefaultAccount(branchId);
				
				// The handler defaults to the logged-in user only when the bill belongs to that
				// user's branch. Otherwise it stays empty and must be picked before saving.
				if(branchId.equals(AppSession.getInstance().getBranchId())) {
					String userName = AppSession.getInstance().getUserName();
					handlerId = AppSession.getInstance().getUserId();
					handlerDropDown.setSelectedValue(handlerId, userName);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		accountDropDown.setOnClickListener(new AccountClickListener(this));
		
		findViewById(R.id.send_goods_ll).setOnClickListener(new SendInfoClickListener(this));
	}

	/**
	 * 立即打印设置单据
	 * */
	private void onNowPrintSetting(ServerResponse sr) throws JSONException {
		JSONObject data = sr.getJson().getJSONObject(ServerResponse.DATA);
		boolean hasData = data.getBoolean("HasData");
		String isNowPrint = "0";
		if(hasData)
			isNowPrint = data.getJSONObject("SettingData").getString("NowPrint");

		if("1".equals(isNowPrint) && PermissionUtil.hasPermission(outMenuId, PermissionUtil.PERMISSION_PRINT))
		{
			confirm("立即打印该单据吗？", "确定", "取消", new PrintConfirmListener(this), new PrintCancelListener(this));
		}else
		{
			finish();
		}
	}
	
	/**
	 * Fills the header from the bill object and copies every key of each product into a row map,
	 * keeping values as JSON holds them, SNList included. A missing key throws, and the catch then
	 * skips everything after it, including the row rendering.
	 */
	private void loadIOObject()
	{
		try {
			relateId = ioObject.getString(IOKeys.RELATE_ID);
			isSnEnabled = ioObject.getBoolean(IOKeys.IS_OPEN_SN);
			branchId = ioObject.getString(IOKeys.BRANCH_ID);
			((FormEditText) findViewById(R.id.RelateNo)).setText(ioObject.getString(IOKeys.RELATE_NO));
			((FormEditCanRunText) findViewById(R.id.warehouse)).setText(PermissionUtil.formatWarehouseName(ioObject.getString(IOKeys.WAREHOUSE_NAME),ioObject.getString(IOKeys.WAREHOUSE_CODE)));
			if(StringUtils.isNotEmpty(ioObject.getString(IOKeys.CONTACT_NAME)))
			{
				((FormEditText) findViewById(R.id.supplierId)).setText(ioObject.getString(IOKeys.CONTACT_NAME));
				
				// CONTACT_TYPE "1" labels the contact as a customer and "2" as a supplier; any
				// other value keeps the layout's label.
				if("1".equals(ioObject.getString(IOKeys.CONTACT_TYPE)))
					((FormEditText) findViewById(R.id.supplierId)).setLabel("客户");
				else if("2".equals(ioObject.getString(IOKeys.CONTACT_TYPE)))
					((FormEditText) findViewById(R.id.supplierId)).setLabel("供应商");
			}else
			{
				((FormEditText) findViewById(R.id.supplierId)).setVisibility(View.GONE);
			}
			
			sendName = ioObject.getString(IOKeys.SEND_NAME);
			sendPhone = ioObject.getString(IOKeys.SEND_PHONE);
			sendAddress = ioObject.getString(IOKeys.SEND_ADDRESS);
			sendMobile = ioObject.getString(IOKeys.SEND_MOBILE);
			
			if(StringUtils.isNotEmpty(sendPhone) || StringUtils.isNotEmpty(sendMobile) || StringUtils.isNotEmpty(sendAddress)) {
				findViewById(R.id.send_goods_ll).setVisibility(View.VISIBLE);
			}else {
				findViewById(R.id.send_goods_ll).setVisibility(View.GONE);
			}
			
			JSONArray productArray = ioObject.getJSONArray(IOKeys.PRODUCT_LIST);
			for(int i = 0;i < productArray.length();i++)
			{
				JSONObject product = productArray.getJSONObject(i);
				Map<String,Object> map = new HashMap<String,Object>();
				Iterator<String> it = product.keys();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, product.get(key));
				}   
				
				productList.add(map);
			}
			refreshProductList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds every row view from productList, so callers change the list and then call this.
	 * Each row's listeners capture the row's index at render time, so after a removal the rows
	 * must be rebuilt to keep the indexes right.
	 */
	final void refreshProductList()
	{
		LinearLayout listView = (LinearLayout) findViewById(R.id.listView);
		listView.removeAllViews();
		int count = productList.size();
		View view;
		for(int i=0;i<count;i++)
		{
			view = getLayoutInflater().inflate(R.layout.io_out_add_product_list_item, null);
			
			Map<String,Object> item = productList.get(i);

			// The first row hides its top divider.
			if(i==0)
				view.findViewById(R.id.top_line).setVisibility(View.GONE);
			else
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			
			((TextView)view.findViewById(R.id.productName)).setText(item.get(IOKeys.PRODUCT_NAME).toString());
			String productSpec = item.get(IOKeys.PRODUCT_SPEC).toString();
			String productCount = item.get(IOKeys.PRODUCT_COUNT).toString();
			// IS_DECIMAL is compared with the string "1"; only such rows get their count
			// reformatted as a decimal.
			if(item.get(IOKeys.IS_DECIMAL).equals("1")){
				productCount = StringUtils.formatDecimal(StringUtils.toDecimal(productCount));
			}

			((TextView)view.findViewById(R.id.count)).setText(productCount + StringUtils.formatUnit(item.get(IOKeys.UNIT_NAME).toString()));
			// A non-empty PTId marks a package row: it shows the package badge, and a click opens
			// the package editor.
			String ptId = PermissionUtil.getMapValue(item, "PTId");
			if(StringUtils.isNotEmpty(ptId)) {
				view.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			}else {
				view.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}
			
			view.findViewById(R.id.item_main).setOnClickListener( new ItemClickListener(this, ptId, productSpec, item ,i) );

			view.findViewById(R.id.item_main).setOnLongClickListener( new ItemLongClickListener(this, i));
			listView.addView(view);
		}
	}

	/**
	 * Leaves at once when there are no rows. Otherwise it asks first, and the list is cleared only
	 * if the user confirms.
	 */
	final void confirmExit()
	{
		if(productList.size() <= 0)
		{
			finish();
			productList.clear();
		}
		else
			confirm("您的数据未保存，确定离开?", "确定", "取消", 
					new ConfirmExitListener(this), new CancelExitListener(this));
	}
	
	/**
	 * Sets the bill date to now, with hours, minutes and seconds. It then requests a new out-bill
	 * number for the session's period, which arrives in showBillNo.
	 */
	public void initDate() { //初始化时间
		try {
			DropDownView ioDateDropDown = (DropDownView) findViewById(R.id.ioDate);
			String ioDate = DateUtil.getNowDateTime();
			ioDateDropDown.setText(ioDate);
			ioDateDropDown.setShowHMS(true);

			String startTime = AppSession.getInstance().getStartTime();
			String endTime = AppSession.getInstance().getEndTime();
			billPresenter.getBillNo(ActionConstants.IO_OUT_BILL_TYPE, startTime, endTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the server's bill number both to the header text and to the BillNo field, which
	 * onSaveResult reads when saving.
	 */
	public void showBillNo(ServerResponse sr) throws JSONException {
		JSONObject json = sr.getJson();
		JSONObject billData = json.getJSONObject(ServerResponse.DATA);
		String groupBillCode = billData.getString(BorrowKeys.BILL_NO);
		((TextView) findViewById(R.id.billNo_txt)).setText(groupBillCode);
		FormEditText billNoFormEditText = (FormEditText) findViewById(R.id.BillNo);
		billNoFormEditText.setText(groupBillCode);
	}
	
	/**
	 * Set when a save is sent and cleared only by a failed save reply in handle(). After a
	 * successful save the screen either closes or asks about printing.
	 */
	private boolean isBillSaved = false;

	//单据保存成功，例如新增出库成功后
	public void onSaveSuccess()
	{
		productList.clear(); 
		IONotOutDetailActivity.needRefresh = true;
		BaseTabListActivity.needReload = true;

		//查询是否立即打印
		try {
			billPresenter.querySetting("6");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the account-set state reply. During a save it checks canChangeStore and sends the
	 * bill; the state checks below run only when no save has started. State 0 reruns initViews
	 * when canChangeStore() is false, 2 (closed) alerts and closes, 3 (locked) offers unlocking to
	 * users who may unlock and otherwise alerts and closes, and any other value reruns initViews.
	 */
	public void onSaveResult(ServerResponse sr) throws JSONException {
		JSONObject json = sr.getJson();
		state = json.getInt(ServerResponse.DATA);
		if(isSubmitting)//保存并提交
		{
			if(canChangeStore(this, true))
			{
				String ioDate = ((DropDownView) findViewById(R.id.ioDate)).getText();
				// Prefers IO_BILL_ID when it is present and non-empty, else IO_ID. For example, a
				// bill object with an empty IO_BILL_ID and IO_ID "A" is saved against "A".
				String ioBillId = ioObject.has(IOKeys.IO_BILL_ID) && 
						StringUtils.isNotEmpty(ioObject.getString(IOKeys.IO_BILL_ID)) ? 
								ioObject.getString(IOKeys.IO_BILL_ID) : ioObject.getString(IOKeys.IO_ID);
				String ioRemark = ((FormRemarkEditText)findViewById(R.id.ioRemark)).getText().toString();
				String ioBillNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();
				// The user and branch sent come from the session, not from the bill's branchId.
				String ioUserId = AppSession.getInstance().getUserId();
				String ioBranchId = AppSession.getInstance().getBranchId();
				String warehouseId= ioObject.getString(IOKeys.WAREHOUSE_ID);
				// The flag is set before the request goes out, so a second tap while the save is
				// pending shows the duplicate-submit tip instead of saving twice. handle() clears
				// it again when the save fails, so the user can retry.
				if(!isBillSaved)//防重复提交
				{
					isBillSaved = true;
					submitPresenter.saveIOOut(ioBillId, ioBillNo,	warehouseId,
						handlerId, ioDate, ioUserId, ioBranchId, ioRemark, companyName, 
						ioNo, fee, accountId, productList);
					snJSONArrayPerMerchandise = null;
				}else
				{
					ToastUtil.show(this, getResources().getString(R.string.same_submit_tip),Toast.LENGTH_LONG);
				}
			}
		} else if (state == 0) {
			if(!canChangeStore())
				initViews();
		} else if(state == 2) {
			alert("当前账套为封账状态，不能使用该功能",new CloseAfterAlertListener(this) );
		} else if(3 == state){
			if(PermissionUtil.hasUnlockPermission())
			{
				confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。", "去解锁","取消",new UnlockConfirmListener(this),new UnlockCancelListener(this));
			}else {
				alert("当前账套为锁定状态，不能进行该操作",new LockedAlertListener(this) );
			}
		} else {
			initViews();
		}
	}

	/**
	 * Reads the logistics fields, checks them and the rows, and only then starts the save by
	 * querying the account-set state. Any failed check shows a message and returns without sending
	 * anything.
	 */
	public void submitIO() {
		try{
			companyName = companyEdit.getText();
			ioNo = ioNoEdit.getText();
			fee = feeEdit.getText();
			
			accountId = accountDropDown.getSelectValue();
			accountName = accountDropDown.getText();
			
			JSONArray fieldsJSON = new JSONArray();
			JSONObject fieldObj;
			try {
				fieldObj = new JSONObject();
				// Freight is optional, but when it is filled it must pass validator type 4.
				fieldObj.put(FieldValidator.NAME,"运费")
						.put(FieldValidator.REQUIRED, false)
						.put(FieldValidator.VALUE, fee)
						.put(FieldValidator.TYPE, 4);
				fieldsJSON.put(fieldObj);
				
				JSONObject validated = FieldValidator.validate(fieldsJSON);
				if(!validated.getBoolean(FieldValidator.IS_VALID))
				{
					alert(validated.getString(FieldValidator.MESSAGE));
					return ;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			
			// A non-zero freight needs a settlement account: freight "12" with no account is
			// refused, while an empty or "0" freight needs none.
			if(StringUtils.isNotEmpty(fee) && StringUtils.toDecimal(fee).doubleValue() != 0 && StringUtils.isEmpty(accountId))
			{
				Toast.makeText(baseAct, "请选择结算账户", Toast.LENGTH_LONG).show();
				return ;
			}else if(StringUtils.isEmpty(handlerId))
			{
				Toast.makeText(baseAct, "请选择经手人", Toast.LENGTH_LONG).show();
				return ;
			}

			// The inherited isOpenSn flag decides which row check runs.
			if(!isOpenSn)
			{
				int productListSize = IOOutAddActivity.productList.size();
				for(int k = 0; k < productListSize; k ++){
					String productName = productList.get(k).get(IOKeys.PRODUCT_NAME).toString();
					String outCount = productList.get(k).get(IOKeys.PRODUCT_COUNT).toString();
					// Rows with IS_DECIMAL "0" must have whole counts: "3" passes and "2.5" is
					// refused. Empty counts are not checked here.
					if(productList.get(k).containsKey(IOKeys.IS_DECIMAL) && 
							"0".equals(productList.get(k).get(IOKeys.IS_DECIMAL).toString())) {
						if(StringUtils.isNotEmpty(outCount) && !DateUtil.isInteger(outCount)) {
							ToastUtil.show(baseContext, "商品["+productName+"]的出库数量必须输入整数。", Toast.LENGTH_LONG);
							return ;
						}
					}
				}
			}else
			{
				int size = productList.size();
				for(int j = 0; j < size; j++){
					int serialState = StringUtils.toInt(productList.get(j).get(IOKeys.SN_MANAGE).toString());
					// Rows with SN_MANAGE 0 take no serial numbers and are skipped.
					if(serialState == 0){
						continue;
					}
					String productName = productList.get(j).get(IOKeys.PRODUCT_NAME).toString();
					String productCount = productList.get(j).get(IOKeys.PRODUCT_COUNT).toString();
					JSONArray snList = null;
					if(productList.get(j).containsKey("SNList")){
						snList = new JSONArray(productList.get(j).get("SNList").toString());
					}
					boolean flag = false;
					// With no SNList, only a count of 0 passes. With an SNList the count must
					// equal its length, so a count of 3 with three serials passes and a count of 3
					// with two fails.
					if(snList == null && StringUtils.toInt(productCount) != 0){
					}else if(snList == null || StringUtils.toInt(productCount) == snList.length())
					{
						flag = true;
					}
					
					if(!flag)
					{
						ToastUtil.show(this, "商品["+productName+"]出库数量与序列号数量不一致，请维护序列号！", Toast.LENGTH_LONG);
						return ;
					}
				}
			}

			//先查询是否封账
			isSubmitting = true;
			// The state reply reaches onSaveResult, which sends the bill because isSubmitting is
			// now set.
			querySOBState();
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Fills the form from the detail reply of the bill being copied and keeps that bill as
	 * ioObject for the save. Each row drops its SNList, so serial numbers are not carried into the
	 * copy, and every other value goes through StringUtils.formatValue. Unlike loadIOObject, this
	 * path sets no branchId, delivery details or default account.
	 */
	public void loadIODetail(ServerResponse sr) throws JSONException {
		ioObject = sr.getJson().getJSONObject(ServerResponse.DATA);

		JSONArray productArray = ioObject.getJSONArray(IOKeys.PRODUCT_LIST);
		for(int i = 0;i < productArray.length();i++)
		{
			JSONObject product = productArray.getJSONObject(i);
			Map<String,Object> map = new HashMap<String,Object>();
			Iterator<String> it = product.keys();
			while(it.hasNext()){
				String key = it.next();
				if(key.equals("SNList")){
					continue;
				}
				map.put(key, StringUtils.formatValue(product.get(key)));
			}  
			productList.add(map);
		}
		
		handlerId = ioObject.getString(IOKeys.HANDLER_ID);
		handlerDropDown.setSelectedValue(handlerId, ioObject.getString(IOKeys.HANDLER_NAME));
		
		((FormEditText) findViewById(R.id.RelateNo)).setText(ioObject.getString(IOKeys.RELATE_NO));
		String warehouseId = ioObject.getString(IOKeys.WAREHOUSE_CODE);
		((FormEditCanRunText) findViewById(R.id.warehouse)).setText(PermissionUtil.formatWarehouseName(ioObject.getString(IOKeys.WAREHOUSE_NAME),warehouseId));
		// The contact is hidden when absent or empty, and this path sets no customer or supplier
		// label.
		if(ioObject.has(IOKeys.CONTACT_NAME) &&
				StringUtils.isNotEmpty(ioObject.getString(IOKeys.CONTACT_NAME)))
			((FormEditText) findViewById(R.id.supplierId)).setText(ioObject.getString(IOKeys.CONTACT_NAME));
		else
			findViewById(R.id.supplierId).setVisibility(View.GONE);
		((FormRemarkEditText)findViewById(R.id.ioRemark)).setText(ioObject.getString(IOKeys.REMARK));
		refreshProductList();
	}

	@Override
	public void handle(Object rspObj, MessageType msgRspType) {
		try{
			if(rspObj instanceof ServerResponse)
			{
				ServerResponse sr = (ServerResponse) rspObj;
				JSONObject json = sr.getJson();
				boolean success = json.getBoolean(ServerResponse.SUCCESS);
				if(success)
				{
					if (BorrowInService.ACT_QUERY_SOB_STATE.equals(sr.getAction())) {
						onSaveResult(sr);
					}else if (BorrowInService.ACT_GET_BILL_NO.equals(sr.getAction())) {
						showBillNo(sr);
					}else if (BorrowInService.ACT_GET_DEFAULT_ACCOUNT.equals(sr.getAction())) {
						JSONObject data = json.getJSONObject("Data");
						loadDefaultAccount(data);
					}
					else if(ActionConstants.ACT_UNLOCK_SOB.equals(sr.getAction()))
					{
						ToastUtil.show(this, json.getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
						// A successful unlock marks the account set as usable, both here and in
						// the session.
						state = 1;
						AppSession.getInstance().setSobState(state);
					}else if(IOBusiness.ACT_SAVE_IO_OUT.equals(sr.getAction())){
						Toast.makeText(this, json.getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG).show();
						
						// The server returns the new bill's id in Data; keeping it in ioId lets
						// the print preview open the saved bill.
						ioId = json.getString("Data");
						onSaveSuccess();
					}else if(IOBusiness.ACT_QUERY_IO_DETAIL.equals(sr.getAction())){
						loadIODetail(sr);
					}else if("ACT_getSettingByUserIdAndType".equals(sr.getAction())){
						onNowPrintSetting(sr);
					}
				}else
				{
					// Failing the save re-enables saving, so the bill can be submitted again
					// after the error dialog.
					if (IOBusiness.ACT_SAVE_IO_OUT.equals(sr.getAction())) {
						isBillSaved = false;
					}
					sendMessageToActivity(json.getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(data != null ) { 
			if(3 == requestCode)
			{
				handlerId = data.getStringExtra("Id");

				String handlerName = data.getStringExtra("Name");
				handlerDropDown.setSelectedValue(handlerId, handlerName);
			}else if(2 == requestCode)//结算账户
			{
				accountId = data.getStringExtra("Id");
				accountName = data.getStringExtra("Name");
				
				accountDropDown.setSelectedValue(accountId, accountName);
			}
		}
	}

	@Override
	public void onClick(View arg0) {
		switch(arg0.getId())
		{

		case R.id.show_base_data:
			// Reveals the base information section and hides its own toggle for the rest of the
			// screen's life.
			findViewById(R.id.show_base_data).setVisibility(View.GONE);
			findViewById(R.id.base_info).setVisibility(View.VISIBLE);
			break;
		case R.id.ioUser:
			Intent intent = new Intent();
			// Preselects the current handler, or the session user when none is chosen yet.
			intent.putExtra("SelectedId",StringUtils.isEmpty(handlerId)?AppSession.getInstance().getUserId():handlerId);
			intent.putExtra("ActionType","3");
			try {
				intent.putExtra("WarehouseId", ioObject.getString(IOKeys.WAREHOUSE_ID));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			intent.putExtra("SelectType", "1");
			intent.putExtra("BranchId",branchId);
			intent.putExtra("ClassType", IntentActions.HANDLER_CLASS_TYPE);
			intent.setAction(IntentActions.ACTION_SELECT_USER);
			intent.putExtra("VerifyWarehousePerm", handlerDropDown.getVerifyWarehousePerm());
			startActivityForResult(intent, 3);
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // The back key asks before leaving, like the title bar's back button, and consumes the
	    // event.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	confirmExit();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onRestart() {
		// Rebuilds the rows on return from another screen, so any change made to the static list
		// while away is shown.
		refreshProductList();
		super.onRestart();
	}

	/** "保存": checks the rows and saves the out bill. */
	static class SaveClickListener implements View.OnClickListener {
		final IOOutAddActivity a;

		SaveClickListener(IOOutAddActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.submitIO();
		}
	}

	/** The back button: asks before leaving unsaved rows. */
	static class BackClickListener implements View.OnClickListener {
		final IOOutAddActivity a;

		BackClickListener(IOOutAddActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.confirmExit();
		}
	}

	/** The settlement account of the freight: picks an account. */
	static class AccountClickListener implements View.OnClickListener {
		final IOOutAddActivity a;

		AccountClickListener(IOOutAddActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.ACTION_SELECT);
			intent.putExtra("ClassType", IntentActions.classTypeAccount);
			intent.putExtra("SelectedId", a.accountId);
			a.startActivityForResult(intent, 2);
		}
	}

	/** "发货信息": shows who the goods go to. */
	static class SendInfoClickListener implements View.OnClickListener {
		final IOOutAddActivity a;

		SendInfoClickListener(IOOutAddActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.SEND_GOODS_INFO);
			intent.putExtra(IOKeys.LINK_MAN, a.sendName);
			intent.putExtra(IOKeys.LINK_TEL, StringUtils.isNotEmpty(a.sendMobile) ? a.sendMobile : a.sendPhone);
			intent.putExtra(IOKeys.RECEIVE_ADDRESS, a.sendAddress);
			a.startActivity(intent);
		}
	}

	/** OK of "立即打印该单据吗？": opens the print preview of the saved bill. */
	static class PrintConfirmListener implements DialogInterface.OnClickListener {
		final IOOutAddActivity a;

		PrintConfirmListener(IOOutAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			Intent intent = new Intent(IntentActions.PRINT_PREVIEW);
			intent.putExtra("Status", "IOOut");
			intent.putExtra("BillKey", a.ioId);
			a.startActivity(intent);
			a.finish();
		}
	}

	/** Cancel of the print question: the bill is saved, the screen closes. */
	static class PrintCancelListener implements DialogInterface.OnClickListener {
		final IOOutAddActivity a;

		PrintCancelListener(IOOutAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			a.finish();
		}
	}

	/** A row of the bill: opens its count (a package row opens the package's counts). */
	static class ItemClickListener implements View.OnClickListener {
		final IOOutAddActivity a;
		final String ptId;
		final String productSpec;
		final Map<String, Object> item;
		final int position;

		ItemClickListener(IOOutAddActivity a, String ptId, String productSpec, Map<String, Object> item, int position) {
			this.a = a;
			this.ptId = ptId;
			this.productSpec = productSpec;
			this.item = item;
			this.position = position;
		}

		public void onClick(View v) {
			Intent intent = new Intent(StringUtils.isNotEmpty(ptId) ? IntentActions.OUT_PRODUCT_PACKAGE_EDIT : IntentActions.IO_OUT_PRODUCT_EDIT);
			for (Map.Entry<String, Object> e : item.entrySet())
				intent.putExtra(e.getKey(), e.getValue() == null ? "" : e.getValue().toString());
			intent.putExtra("Position", position);
			intent.putExtra(IOKeys.PRODUCT_SPEC, productSpec);
			a.startActivity(intent);
		}
	}

	/** A long press on a row: asks whether to take the product off the bill. */
	static class ItemLongClickListener implements View.OnLongClickListener {
		final IOOutAddActivity a;
		final int position;

		ItemLongClickListener(IOOutAddActivity a, int position) {
			this.a = a;
			this.position = position;
		}

		public boolean onLongClick(View v) {
			a.confirm("确定删除该商品?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// position is the index captured when the rows were last rendered;
					// refreshProductList then rebuilds them, so the later rows get their new
					// indexes.
					productList.remove(position);
					a.refreshProductList();
				}
			});
			return true;
		}
	}

	/** OK of "数据未保存，确定离开?": drops the rows and leaves. */
	static class ConfirmExitListener implements DialogInterface.OnClickListener {
		final IOOutAddActivity a;

		ConfirmExitListener(IOOutAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			productList.clear();
			a.finish();
		}
	}

	/** Cancel of a question: stays on the screen. */
	static class CancelExitListener implements DialogInterface.OnClickListener {
		final IOOutAddActivity a;

		CancelExitListener(IOOutAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** OK of the closed-account alert: the screen cannot be used. */
	static class CloseAfterAlertListener implements DialogInterface.OnClickListener {
		final IOOutAddActivity a;

		CloseAfterAlertListener(IOOutAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			a.finish();
		}
	}

	/** "去解锁": opens the stock count list, where the account set is unlocked. */
	static class UnlockConfirmListener implements DialogInterface.OnClickListener {
		final IOOutAddActivity a;

		UnlockConfirmListener(IOOutAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			a.startActivity(new Intent(IntentActions.ACTION_UNLOCK));
			a.finish();
		}
	}

	/**
	 * Cancel of the unlock question closes the screen, as the closed-account alert does.
	 */
	static class UnlockCancelListener extends CloseAfterAlertListener {

		UnlockCancelListener(IOOutAddActivity a) {
			super(a);
		}
	}

	/**
	 * OK of the locked alert likewise closes the screen.
	 */
	static class LockedAlertListener extends CloseAfterAlertListener {

		LockedAlertListener(IOOutAddActivity a) {
			super(a);
		}
	}
}
