/*
 * Runs a screen that either records a new transfer between two accounts or shows an existing one,
 * where it can be voided. initView reads the TranId extra to choose the mode. In new mode it adds
 * a save button and asks for default accounts. In both modes it asks for the account-book state.
 * All server replies come back through handle, which dispatches on the action name. In detail
 * mode, handleStoreState starts the detail load and showDetail then fills and locks the form.
 * Account and handler pickers return through onActivityResult. feeType, the two branch ids and
 * submitting are fields shared by the listeners, the pickers and the reply handlers.
 */
package com.obbedor.wise.seller.activity.bank;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.AccountTransferBusiness;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.keys.AccountTransferKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountTransferSaveActivity extends BaseActivity
        implements View.OnClickListener{
	private String tag = "AccountTransferSaveActivity";
	BorrowInService transferService = null;
	AccountTransferBusiness transferController = null;
	private Context context = null;
	String tranId = "";
	private TitleBarView titleBar = null;
	/**
	 * Permission code checked with PermissionUtil.deletePermission in showDetail to decide whether
	 * the void button appears.
	 */
	private String permissionCode = "110204";
	/**
	 * Who pays the fee, sent as-is to requestSave: "1" means the out account (the default),
	 * anything else the in account; FeeTypeClickListener toggles it and showDetail overwrites it
	 * from the server.
	 */
	String feeType = "1";
	ImageView feeTypeImage = null;
	/**
	 * Branches of the chosen out and in accounts; the handler picker opens only when both are
	 * non-empty, and is restricted to one branch when they match.
	 */
	private String outBranchId = "";
	private String inBranchId = "";
	/**
	 * Set just before requestSave and cleared in handle on save success or on any failed reply, so
	 * repeated taps while a save is pending send nothing.
	 */
	private boolean submitting = false;

	/**
	 * Takes the first entry of DefaulstAccountList and puts that same account on both sides, so
	 * the user must change one before submitTransfer's same-account check passes; an empty or
	 * absent list leaves both fields untouched.
	 */
	private void fillDefaultAccount(JSONObject data){
		try {
			if(data.has("DefaulstAccountList")){
				JSONArray DefaulstAccountList = data.getJSONArray("DefaulstAccountList");
				if(DefaulstAccountList.length() > 0){
					String AccountId = DefaulstAccountList.getJSONObject(0).getString("AccountId");
					String AccountName = DefaulstAccountList.getJSONObject(0).getString("AccountName");
					((DropDownView)findViewById(R.id.out_account)).setSelectedValue(AccountId, AccountName);
					((DropDownView)findViewById(R.id.in_account)).setSelectedValue(AccountId, AccountName);
					// Prefills the handler only after a default account exists, and
					// fillDefaultTranUser never replaces a handler already chosen.
					if(StringUtils.isNotEmpty(AccountId))
						fillDefaultTranUser();
				}
			}
		}catch(JSONException ex){
			// A malformed payload is only logged, so the form keeps whatever it already showed.
			ex.printStackTrace();
		}
	}

	private void initView(){
		// Both branches start as the session branch, so the handler picker works before any
		// account is picked.
		outBranchId = AppSession.getInstance().getBranchId();
		inBranchId = AppSession.getInstance().getBranchId();
		feeTypeImage = (ImageView)findViewById(R.id.feeType);
		transferService = new BorrowInService(this);
		transferController = new AccountTransferBusiness(this);
		titleBar = (TitleBarView)findViewById(R.id.titleBar);

		tranId = this.getIntent().getStringExtra("TranId");

		// A non-empty TranId means detail mode: no save button is added and no default accounts
		// are requested.
		if(StringUtils.isNotEmpty(tranId)){
			titleBar.setTitle("转账详细");
		}else{
			titleBar.setTitle("新增转账");
			titleBar.addRightButton(R.drawable.title_finish_btn,new SaveClickListener(this),"保存");
			try {
				// Default accounts arrive later through handle, which passes the Data of the
				// detailRequest reply to fillDefaultAccount.
				transferService.loadDefaultAccounts(AppSession.getInstance().getBranchId());
			}catch(JSONException ex){
				ex.printStackTrace();
			}
		}

		findViewById(R.id.in_account).setOnClickListener(this);
		findViewById(R.id.out_account).setOnClickListener(this);
		findViewById(R.id.tranUser).setOnClickListener(this);

		// handleStoreState handles the state reply and is also what calls loadDetail in detail
		// mode, so the detail request waits for this reply.
		this.querySOBState();

		((DropDownView)findViewById(R.id.outDate)).setText(DateUtil.getCurrentDate());
		((DropDownView)findViewById(R.id.inDate)).setText(DateUtil.getCurrentDate());

		feeTypeImage.setOnClickListener(feeTypeClickListener);

	}

	/**
	 * Checks run in order: field rules, then distinct accounts, then date order; any failure shows
	 * an alert and returns before anything is sent.
	 */
	final void submitTransfer(){
		try {
			String outAccountId = ((DropDownView)findViewById(R.id.out_account)).getSelectValue(); 
			String inAccountId = ((DropDownView)findViewById(R.id.in_account)).getSelectValue(); 
			String tranAmt = ((FormEditText)findViewById(R.id.tranAmt)).getText();
			String feeAmt = ((FormEditText)findViewById(R.id.feeAmt)).getText();
			String tranUserId = ((DropDownView)findViewById(R.id.tranUser)).getSelectValue();
			JSONArray validateArr = new JSONArray();
			validateArr.put(new JSONObject()
			.put(FieldValidator.PARAM_NAME, "转出账户")
			.put(FieldValidator.PARAM_REQUIRED, true)
			.put(FieldValidator.PARAM_VALUE, outAccountId)
			.put(FieldValidator.PARAM_CHECK_TYPE, 2));
			
			validateArr.put(new JSONObject()
			.put(FieldValidator.PARAM_NAME, "转入账户")
			.put(FieldValidator.PARAM_REQUIRED, true)
			.put(FieldValidator.PARAM_VALUE, inAccountId)
			.put(FieldValidator.PARAM_CHECK_TYPE, 2));
			
			validateArr.put(new JSONObject()
			.put(FieldValidator.PARAM_NAME, "金额")
			.put(FieldValidator.PARAM_REQUIRED, true)
			.put(FieldValidator.PARAM_VALUE, tranAmt)
			.put(FieldValidator.PARAM_NUMBER_TYPE, 10));
			
			// The fee is the only optional field, so an empty fee passes validation and is sent as
			// an empty string.
			validateArr.put(new JSONObject()
			.put(FieldValidator.PARAM_NAME, "手续费")
			.put(FieldValidator.PARAM_REQUIRED, false)
			.put(FieldValidator.PARAM_VALUE, feeAmt)
			.put(FieldValidator.PARAM_NUMBER_TYPE, 4));
			
			validateArr.put(new JSONObject()
			.put(FieldValidator.PARAM_NAME, "经手人")
			.put(FieldValidator.PARAM_REQUIRED, true)
			.put(FieldValidator.PARAM_VALUE, tranUserId)
			.put(FieldValidator.PARAM_CHECK_TYPE, 2));

			// FieldValidator reports its verdict in RESULT_IS_VALID and the text to show in
			// RESULT_MESSAGE.
			JSONObject validateObj = FieldValidator.validate(validateArr);
			if(!validateObj.getBoolean(FieldValidator.RESULT_IS_VALID))
			{
				alert(validateObj.getString(FieldValidator.RESULT_MESSAGE));
				return;
			}
			// Compares the selected account ids; for example, leaving both defaults from
			// fillDefaultAccount makes them equal and stops here.
			if(outAccountId.equals(inAccountId)){
				alert("转出账户和转入账户不能为同一账户！");
				return;
			}

			String comments = ((FormRemarkEditText)findViewById(R.id.remark)).getText();

			String outDate = ((DropDownView)findViewById(R.id.outDate)).getText();
			String inDate = ((DropDownView)findViewById(R.id.inDate)).getText();

			if(StringUtils.isNotEmpty(outDate) && StringUtils.isNotEmpty(inDate)){
				// The dates are compared as strings, so this follows calendar order only when both
				// use one fixed-width, year-first format. A same-day transfer gives 0 and passes;
				// only an out date sorting after the in date is rejected.
				if(outDate.compareTo(inDate) >= 1){
					alert("转出时间不能大于到账时间");
					return;
				}
			}

			String operatorCode = AppSession.getInstance().getOperatorCode();
			String operatorName = AppSession.getInstance().getOperatorName();
			String operatorId = AppSession.getInstance().getUserId();

			String branchId = AppSession.getInstance().getBranchId();

			// guard against submitting the same transfer twice
			if(!submitting){
				submitting = true;
				transferController.requestSave(branchId,
						outAccountId, inAccountId, tranAmt,
						operatorCode, operatorName, feeType, feeAmt,
						comments, outDate, inDate, tranUserId,
						operatorId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 填充默认的经手人
	 */
	private void fillDefaultTranUser(){
		// Defaults the handler to the logged-in user, but only while no handler is selected, so a
		// choice made in the picker survives later account changes.
		String userName = AppSession.getInstance().getUserName();
		DropDownView dropDownView = (DropDownView)findViewById(R.id.tranUser);
		String SelectedValue = dropDownView.getSelectValue();
		if(StringUtils.isEmpty(SelectedValue)){
			dropDownView.setSelectedValue(AppSession.getInstance().getUserId(), userName);
		}
	}

	public void loadDetail(){
		try {
			// The reply arrives in handle as ACT_QUERY_DETAIL and is passed to showDetail.
			transferController.requestDetail(tranId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void showDetail(ServerResponse response)
	throws JSONException{
		// The transfer record sits under the DATA key of the reply payload.
		JSONObject loanBack = response.getData().getJSONObject(ServerResponse.DATA);

		String outBranchName = PermissionUtil.getString(loanBack,"OutBranchName");
		String OutAccountName = PermissionUtil.getString(loanBack,AccountTransferKeys.OUT_ACCOUNT_NAME);
		((DropDownView)findViewById(R.id.out_account)).setTextValue(PermissionUtil.joinName(outBranchName, OutAccountName), false);
		((DropDownView)findViewById(R.id.out_account)).setEditableState(false, false);
		((DropDownView)findViewById(R.id.out_account)).setClickable(false);

		String InBranchName = PermissionUtil.getString(loanBack,"InBranchName");
		String InAccountName = PermissionUtil.getString(loanBack,AccountTransferKeys.IN_ACCOUNT_NAME);
		((DropDownView)findViewById(R.id.in_account)).setTextValue(PermissionUtil.joinName(InBranchName, InAccountName), false);
		((DropDownView)findViewById(R.id.in_account)).setEditableState(false, false);
		((DropDownView)findViewById(R.id.in_account)).setClickable(false);

		((FormEditText)findViewById(R.id.tranAmt)).setText(StringUtils.formatMoney(loanBack.getString(AccountTransferKeys.TRAN_AMT)));
		((FormEditText)findViewById(R.id.tranAmt)).setEditMode(false, false);

		((FormRemarkEditText)findViewById(R.id.remark)).setText(StringUtils.formatRemark(loanBack.getString(AccountTransferKeys.REMARK)));
		((FormRemarkEditText)findViewById(R.id.remark)).setCanEdit(false);

		DropDownView outDateDV = (DropDownView)findViewById(R.id.outDate);
		outDateDV.setTextValue(loanBack.getString(AccountTransferKeys.OUT_DATE), false);
		outDateDV.setEditableState(false, false);
		outDateDV.setClickable(false);
		outDateDV.setEnabled(false);

		((DropDownView)findViewById(R.id.inDate)).setTextValue(loanBack.getString(AccountTransferKeys.IN_DATE), false);
		((DropDownView)findViewById(R.id.inDate)).setEditableState(false, false);
		((DropDownView)findViewById(R.id.inDate)).setClickable(false);

		((DropDownView)findViewById(R.id.tranUser)).setTextValue(loanBack.getString("TranUserName"), false);
		((DropDownView)findViewById(R.id.tranUser)).setEditableState(false, false);
		((DropDownView)findViewById(R.id.tranUser)).setClickable(false);

		((FormEditText)findViewById(R.id.feeAmt)).setText(StringUtils.formatMoney(loanBack.getString(AccountTransferKeys.FEE_AMT)));
		((FormEditText)findViewById(R.id.feeAmt)).setEditMode(false, false);

		// The stored fee payer replaces the local default; any value other than "1" is shown as
		// the in account paying.
		feeType = loanBack.getString(AccountTransferKeys.FEE_TYPE);
		TextView feeTypeStr = (TextView)findViewById(R.id.feeType_str);
		TextView feeTypeLabel = (TextView)findViewById(R.id.feeType_label);
		feeTypeLabel.setTextColor(getResources().getColor(R.color.detail_label));

		if("1".equals(feeType)){
			feeTypeImage.setImageResource(R.drawable.out_pay);
			feeTypeStr.setText("转出账户支付");
		}
		else{
			feeTypeImage.setImageResource(R.drawable.in_pay);
			feeTypeStr.setText("转入账户支付");
		}

		// Hides the toggle icon and shows a fixed text instead, so the fee payer of a saved
		// transfer cannot be switched.
		feeTypeImage.setVisibility(View.GONE);
		feeTypeStr.setVisibility(View.VISIBLE);

		String status = PermissionUtil.getString(loanBack, ProductKeys.status);

		boolean canDelete = true;

		// CanOperate defaults to true when the caller did not pass it.
		if(getIntent().hasExtra("CanOperate")){
			canDelete = getIntent().getBooleanExtra("CanOperate", true);
		}

		// The void button needs all three: status "0", CanOperate not false, and the delete
		// permission for permissionCode; otherwise it stays hidden.
		if("0".equals(status) && canDelete && PermissionUtil.hasPermission(permissionCode, PermissionUtil.deletePermission)){
			findViewById(R.id.delete_trans).setVisibility(View.VISIBLE);
			findViewById(R.id.delete_trans).setOnClickListener(this);
		}else{
			findViewById(R.id.delete_trans).setVisibility(View.GONE);
		}

		View createInfo = findViewById(R.id.create_info);
		createInfo.setVisibility(View.VISIBLE);

		String createUserName = PermissionUtil.getString(loanBack, "CreateUserName");
		String createDate = PermissionUtil.getString(loanBack, "CreateDate");

		FormEditText createUserTv = (FormEditText)findViewById(R.id.createUser);
		FormEditText createDateTv = (FormEditText)findViewById(R.id.createDate);

		createUserTv.setText(createUserName);

		// The creator and creation date appear only in detail mode, formatted and read-only.
		createDateTv.setText(StringUtils.formatDate(createDate));

		createUserTv.setEditMode(false, false);
		createDateTv.setEditMode(false, false);
	}

	public void closePage(){
		finish();
	}

	public void handleStoreState(ServerResponse response)
	throws JSONException
	{
		// Stores the book state in the inherited state field before acting on it.
		state = response.getData().getInt(ServerResponse.DATA);

		// A transfer is shown whatever the state. For a new one, 0 calls canChangeStore, 2 alerts
		// and closes the page on dismissal, and other values do nothing.
		if(StringUtils.isNotEmpty(tranId)){
			this.loadDetail();
		}else{
			if(state == 0) this.canChangeStore();
			else if (state == 2) {
				alert("当前账套为封账状态，不能使用该功能", new closePageListener(this));
			}
		}
	}

	@Override
	public void handle(Object data, MessageType mt) {
		try{
			// Only ServerResponse objects are handled; other data is ignored.
			if(data instanceof ServerResponse){
				ServerResponse response = (ServerResponse) data;
				// Success is dispatched on the action name. Any failure, whatever the action,
				// clears submitting and shows the server's message in a dialog.
				if(response.getData().getBoolean(ServerResponse.IS_SUCCESS)){
					if(AccountTransferBusiness.ACT_QUERY_DETAIL.equals(response.getActionName())){
						showDetail(response);
					}else if(AccountTransferBusiness.ACT_SAVE.equals(response.getActionName())){
						String msg = response.getData().getString(ServerResponse.MESSAGE);
						Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
						// Static flag that tells list screens to reload after this one changes
						// data.
						BaseListActivity.needReload = true;
						submitting = false;
						closePage();
					}else if(AccountTransferBusiness.ACT_DELETE.equals(response.getActionName())){
						ToastUtil.show(this,response.getData().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
						BaseListActivity.needReload = true;
						// After a void the page stays open; only the void button is hidden, so it
						// cannot be pressed twice.
						findViewById(R.id.delete_trans).setVisibility(View.GONE);
					}else if(BorrowInService.detailRequest.equals(response.getActionName())){
						fillDefaultAccount(response.getData().getJSONObject("Data"));
					}else if(BorrowInService.storeStateRequest.equals(response.getActionName())){
						handleStoreState(response);
					}
				}else{
					submitting = false;
					sendMessageToActivity(response.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked, so any returned non-null data is applied. Request codes
		// match onClick: 23 for the out account, 22 for the in account, 3 for the handler.
		if(data != null)
		{
			if(22 == requestCode)
			{
				// The branch is stored before the account, so the handler picker sees the new
				// branch. For example, an in account from another branch leaves both ids non-empty
				// but different, so the picker is no longer limited to one branch.
				inBranchId = data.getStringExtra("BranchId");
				if(StringUtils.isNotEmpty(inBranchId) && StringUtils.isNotEmpty(outBranchId)){
					fillDefaultTranUser();
				}
				((DropDownView)findViewById(R.id.in_account)).setSelectedValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}else if(23 == requestCode)
			{
				outBranchId = data.getStringExtra("BranchId");
				if(StringUtils.isNotEmpty(inBranchId) && StringUtils.isNotEmpty(outBranchId)){
					fillDefaultTranUser();
				}
				((DropDownView)findViewById(R.id.out_account)).setSelectedValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}else if(3 == requestCode)
			{
				((DropDownView)findViewById(R.id.tranUser)).setSelectedValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}
		}
	}

	@Override
	public void onClick(View v) {

		// Each tap builds a fresh intent, and the request code carries which field the result
		// belongs to.
		Intent intent = new Intent();

		switch (v.getId()) {
		case R.id.out_account:
			// Passes the current selection so the picker can mark it.
			intent.putExtra("SelectedId", ((DropDownView)findViewById(R.id.out_account)).getSelectValue());
			intent.putExtra("SelectType", "1");
			intent.putExtra("ActionType", "2");
			intent.putExtra("ClassType", IntentActions.classTypeAccount);
			intent.putExtra("ShowPayAccount", false);
			intent.setAction(IntentActions.selectAction);
			startActivityForResult(intent, 23);
			break;
		case R.id.in_account:
			intent.putExtra("SelectedId", ((DropDownView)findViewById(R.id.in_account)).getSelectValue());
			intent.putExtra("SelectType", "1");
			intent.putExtra("ActionType", "2");
			intent.putExtra("ClassType", IntentActions.classTypeAccount);
			intent.putExtra("ShowPayAccount", false);
			intent.setAction(IntentActions.selectAction);
			startActivityForResult(intent, 22);
			break;
		case R.id.tranUser:
			// The handler list depends on the account branches, so it opens only once both are
			// known.
			if(!StringUtils.isEmpty(inBranchId) && !StringUtils.isEmpty(outBranchId)){
				intent.putExtra("SelectedId", ((DropDownView)findViewById(R.id.tranUser)).getSelectValue());
				intent.putExtra("ActionType", "3");
				intent.putExtra("SelectType", "1");
				intent.putExtra("ClassType", IntentActions.classTypeAccount);

				// With branches enabled and both accounts in one branch, the handler list is
				// limited to that branch.
				if(AppSession.getInstance().isBranchEnabled() && inBranchId.equals(outBranchId)){
					intent.putExtra("SelectBranchId", inBranchId);
				}

				intent.setAction(IntentActions.selectAction);
				startActivityForResult(intent, 3);
			}else{
				ToastUtil.show(this, "请先选择转出账户和转入账户", Toast.LENGTH_LONG);
			}
			break;
		case R.id.delete_trans:
			// On confirmation, deleteConfirmListener sends the void request for tranId.
			confirm("确定要作废这条单据么？", new deleteConfirmListener(this));
			break;
		}
	}

	/**
	 * Created with the activity instance, so it already exists when onCreate reaches initView and
	 * attaches it.
	 */
	private android.view.View.OnClickListener feeTypeClickListener = new FeeTypeClickListener(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.account_tran_save);
		// Stored before initView, since handle uses context for the save toast.
		context = this;
		this.initView();
	}
	
	

	/** 保存 */
	static class SaveClickListener implements View.OnClickListener {
		/**
		 * Holds the owning activity so the button can call submitTransfer.
		 */
		private final AccountTransferSaveActivity activity;

		SaveClickListener(AccountTransferSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Every tap runs the full validation again; the submitting flag is what stops
			// duplicate saves.
			activity.submitTransfer();
		}
	}

	/** Closes the page after the closed-book alert. */
	static class closePageListener implements android.content.DialogInterface.OnClickListener {
		private final AccountTransferSaveActivity activity;

		closePageListener(AccountTransferSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Ends the screen once the closed-book alert is dismissed, so no transfer can be
			// entered in that state.
			activity.closePage();
		}
	}

	/** Voids the transfer shown. */
	static class deleteConfirmListener implements android.content.DialogInterface.OnClickListener {
		private final AccountTransferSaveActivity activity;

		deleteConfirmListener(AccountTransferSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			try {
				// Uses the activity's own controller and tranId; the reply comes back to handle as
				// ACT_DELETE, and a JSON error is only logged.
				activity.transferController.requestDelete(activity.tranId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** Switches who pays the fee: "1" the out account, "2" the in account. */
	static class FeeTypeClickListener implements View.OnClickListener {
		private final AccountTransferSaveActivity activity;

		FeeTypeClickListener(AccountTransferSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Any value other than "1" flips to "1", so a server value from showDetail also
			// toggles predictably.
			activity.feeType = "1".equals(activity.feeType) ? "2" : "1";
			// The icon follows the new value: out_pay for "1", in_pay otherwise.
			activity.feeTypeImage.setImageResource("1".equals(activity.feeType) ? R.drawable.out_pay : R.drawable.in_pay);
		}
	}
}
