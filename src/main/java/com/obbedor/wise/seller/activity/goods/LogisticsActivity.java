/*
 * A form screen for entering or viewing a shipment's logistics company, tracking number, fee and
 * settlement account, which are passed in as intent extras and handed back to the caller. onCreate
 * builds the view, and initView wires the title bar and the account drop-down before calling
 * initData to fill the fields. In detail mode every field is read-only; otherwise, if no account
 * id arrived, initData asks BorrowInService for the user's default account. That reply comes back
 * through handle into applyDefaultAccount, while a choice made in the account picker arrives
 * through onActivityResult. save validates the fee, requires an account for a non-zero fee, and
 * returns the values with result code 20.
 */
package com.obbedor.wise.seller.activity.goods;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogisticsActivity extends BaseActivity {
	private String logTag = "LogisticsActivity";
	private TitleBarView titleBar = null;
	
	/**
	 * Sends the default-account query; its reply is delivered asynchronously to handle, not
	 * returned from the call.
	 */
	BorrowInService accountFetcher = null;
	
	/**
	 * Id of the chosen settlement account; empty means none. It is filled from the extras, the
	 * default-account reply, the picker result, and finally from the drop-down in save.
	 */
	String accountId = "";
	
	private DropDownView accountDropDown = null;
	private FormEditText companyEdit = null;
	private FormEditText logisticsNoEdit = null;
	private FormEditText feeEdit = null;
	
	/**
	 * When true, the screen only displays the values: there is no save button, and fields and
	 * drop-down are locked.
	 */
	boolean showDetail = false;
	
	String company = "";
	String logisticsNo = "";
	String fee = "";
	String accountName = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logistics);
		this.initView();
	}
	
	private void initView(){
		accountFetcher = new BorrowInService(LogisticsActivity.this);
		
		// Only the presence of the extra matters; its value is never read.
		if(getIntent().hasExtra("IsShowDetail")){
			showDetail = true;
		}
			
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("物流信息");
		
		// The save button exists only in edit mode, so save can never run on a detail screen.
		if(!showDetail){
			titleBar.setRightFirstButton(R.drawable.title_finish_btn, new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					save();
				}
			}, "保存");
		}
		
		accountDropDown = (DropDownView)findViewById(R.id.wl_account);
		
		accountDropDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(IntentActions.ACCOUNT_SELECT_ACTION);
				intent.putExtra("ClassType", IntentActions.ACCOUNT_CLASS);
				intent.putExtra("SelectedId", accountDropDown.getSelectValue());
				// Request code 2 is what onActivityResult matches on; the current selection is
				// passed so the picker can mark it.
				startActivityForResult(intent,2);
			}
		});		
		
		// Must run after accountDropDown is looked up, since initData writes to it in both modes.
		initData();
	}
	
	/**
	 * Uses only the first entry of the list; a missing key or an empty list leaves the current
	 * selection untouched.
	 */
	private void applyDefaultAccount(JSONObject data){
		try {
			if(data.has("DefaulstAccountList")){
				JSONArray dataList = data.getJSONArray("DefaulstAccountList");
				if(dataList.length() > 0){
					accountId = dataList.getJSONObject(0).getString("AccountId");
					accountDropDown.setSelectedValue(accountId, dataList.getJSONObject(0).getString("AccountName"));			
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void initData(){
		companyEdit = (FormEditText)findViewById(R.id.wl_company);
		logisticsNoEdit = (FormEditText)findViewById(R.id.wl_no);
		feeEdit = (FormEditText)findViewById(R.id.wl_fee);
				
		company = getIntent().getStringExtra(ProductKeys.LOGISTICS_COMPANY);
		logisticsNo = getIntent().getStringExtra(ProductKeys.LOGISTICS_NO);
		fee = getIntent().getStringExtra(ProductKeys.LOGISTICS_FEE);
		accountName = getIntent().getStringExtra(ProductKeys.LOGISTICS_ACCOUNT_NAME);
		// Without the extra, accountId stays "", so the empty check below starts the
		// default-account query.
		if(getIntent().hasExtra(ProductKeys.LOGISTICS_ACCOUNT_ID)){
			accountId = getIntent().getStringExtra(ProductKeys.LOGISTICS_ACCOUNT_ID);
		}
		if(showDetail){
			companyEdit.setText(StringUtils.toDisplayString(company));
			logisticsNoEdit.setText(StringUtils.toDisplayString(logisticsNo));
			feeEdit.setText(fee);
			accountDropDown.setText(StringUtils.toDisplayString(accountName));
			
			// Locks the drop-down in three ways so it neither edits, shows its arrow, nor opens
			// the picker on click.
			accountDropDown.setEditableState(false, false);
			accountDropDown.setArrawVisible(false);
			accountDropDown.setClickable(false);
			companyEdit.setEditMode(false, false);
			logisticsNoEdit.setEditMode(false, false);	
			feeEdit.setEditMode(false, false);
			
			// Hides the tips view in detail mode.
			findViewById(R.id.wl_tips).setVisibility(View.GONE);
		}else{
			companyEdit.setText(company);
			logisticsNoEdit.setText(logisticsNo);
			feeEdit.setText(fee);
			// Only when no account was passed in; otherwise the passed id and name are shown
			// directly.
			if(StringUtils.isEmpty(accountId)){
				try {
					accountFetcher.queryDefaultAccount(AppSession.getInstance().getUserId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				accountDropDown.setSelectedValue(accountId, accountName);
			}
		}
	}
	
	/**
	 * The fee is validated as a type 4, non-required field. An invalid fee shows the validator's
	 * message and keeps the screen open, but a JSONException here is only printed and saving
	 * continues.
	 */
	final void save(){
		company = companyEdit.getText();
		logisticsNo = logisticsNoEdit.getText();
		fee = feeEdit.getText();
		accountId = accountDropDown.getSelectValue();
		accountName = accountDropDown.getText();
		
		JSONArray fmListJson=new JSONArray();
		try {
			JSONObject jso1 = new JSONObject();
			
			jso1.put(FieldValidator.FIELD_NAME, "运费");
			jso1.put(FieldValidator.IS_REQUIRED, false);
			jso1.put(FieldValidator.FIELD_VALUE, fee);
			jso1.put(FieldValidator.FIELD_TYPE, 4);
    
			fmListJson.put(jso1);
			
			JSONObject validate = FieldValidator.validate(fmListJson);
			if(!validate.getBoolean(FieldValidator.IS_VALID)){
				alert(validate.getString(FieldValidator.ERROR_MESSAGE));
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//需要选择账户
		if (StringUtils.isNotEmpty(fee) &&
				StringUtils.toDouble(fee) != 0 &&				
				StringUtils.isEmpty(accountId)) {
			Toast.makeText(baseAct, "请选择结算账户", Toast.LENGTH_LONG).show();
		}else{
			Intent i = new Intent();
			i.putExtra("WL_Company", company);
			i.putExtra("WL_No", logisticsNo);
			i.putExtra("WL_Fee", fee);
			i.putExtra("WL_AccountId", accountId);
			i.putExtra("WL_AccountName", accountName);
			// The caller reads result code 20 and the WL_ extras.
			setResult(20, i);
			
			finish();
		}
	}
	
	@Override
	public void handle(Object data, MessageType msgType) {
		try{
			if (data instanceof ServerResponse) {
				ServerResponse serverResponse = (ServerResponse) data;
				if (serverResponse.getData().getBoolean(ServerResponse.IS_SUCCESS)) {
					if (BorrowInService.ACTION_QUERY_DEFAULT_ACCOUNT.equals(serverResponse.getAction())) {
						applyDefaultAccount(serverResponse.getData().getJSONObject("Data"));
					}

				} else {
					sendMessageToActivity(
									serverResponse.getData().getString(
											ServerResponse.MESSAGE),
									MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The result code is not checked: any non-null intent returned for request code 2 replaces
		// the account.
		if (intent != null && 2 == requestCode) {
			accountId = intent.getStringExtra("Id");
			accountName = intent.getStringExtra("Name");
			accountDropDown.setSelectedValue(accountId, accountName);
		}
	}

}
