/*
 * Shows a form for creating a new receipt/payment account or for viewing, editing and deleting an
 * existing one, and sends each change through the account request object. onCreate runs initData,
 * which checks view permission, binds views and asks for the default-account answer. An
 * "account_id" extra puts the screen in read-only detail mode with an edit button; without it the
 * form opens editable with a save button and the session's branch. Every server answer comes back
 * through handle, which routes it by action. The flow is: detail to showAccountDetail, state to
 * onStateResult (which asks for the detail when an id is set), save and delete to finish, and
 * default query to set the default flag. The fields here hold the form's state between these
 * steps.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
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
import com.obbedor.wise.seller.adapter.AmountKeys;
import com.obbedor.wise.seller.adapter.BranchListAdapter;
import com.obbedor.wise.seller.service.AccountSelectRequest;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankAccountSaveActivity extends BaseActivity implements View.OnClickListener{

	private String tag = "ReceivePayablesModifyActivity";
	
	/**
	 * Part of the carried-in total that is not this account's opening balance. It is set in
	 * showAccountDetail and added back to the edited balance after a save.
	 */
	private double otherAmt;
	// 帐户
	BorrowInService accountRequest = null;
	AccountSelectRequest accountController = null;
	private Context context = null;
	
	String accountId ="";
	
	TitleBarView titleBarView = null;
	
	/**
	 * 0 means the account is enabled and 1 means it is stopped. It comes from IS_STOP in the
	 * detail answer and flips on a tap of the state image.
	 */
	private int accountState = 0;
	/**
	 * 1 marks the default account. It comes from the default query (new accounts only), from the
	 * detail answer, or from a tap of the default image.
	 */
	private int defaultFlag = 0;
	private ImageView stateImage = null;
	
	private ImageView defaultImage = null;
	LinearLayout deleteButton = null;
	/**
	 * Set only when the intent carries "account_id". It blocks store re-selection and the
	 * default-query answer.
	 */
	boolean isExistingAccount = false;
	
	DropDownView storesDropDown = null;
	private String storeId = "";
	String storeName = "";
	
	private FormRemarkEditText remarkEdit = null;
	private FormEditText accountNameEdit = null;
	private FormEditText accountShortNameEdit = null;
	private FormEditText initAmtEdit = null;
	private FormEditText accountNumberEdit = null;
	private TextView isDefaultLabel = null;
	private TextView isDefaultText = null;
	private TextView isStateLabel = null;
	private TextView isStateText = null;

	private String remark = "";
	private String accountName = "";
	private String accountNumber = "";
	
	/**
	 * Permission code checked for VIEW, EDIT, DELETE and EDIT_INIT_AMOUNT throughout this screen.
	 */
	private String permissionCode = "140201";
	/**
	 * Guards against sending a second save before the first answer arrives. handle clears it on a
	 * save success and on any failed answer.
	 */
	private boolean isSaving = false;
	/**
	 * Only showAccountDetail changes this from 0. Type 0 is the one whose short name, store,
	 * toggles and opening balance can be edited.
	 */
	int accountType=0;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the branch picker started from onClick. Only result code 1 carries a
		// selection back, with its "SelectedId" and "Name" extras.
		if(requestCode == 0 && resultCode == 1){
			storeId = data.getStringExtra("SelectedId");
			storeName = data.getStringExtra("Name");
			storesDropDown.setSelectedText(storeName, true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initData(){
		// Without view permission the screen shows a message and closes before any view is bound
		// or request sent.
		if(!PermissionUtil.hasPermission(permissionCode,PermissionUtil.VIEW))
		{
			ToastUtil.show(this,getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			finish();
			return;
		}

		
		accountRequest = new BorrowInService(this);
		accountController = new AccountSelectRequest(this);
		
		bindViews();
		
		storesDropDown.setOnClickListener(this);
		// Version type 1 forces the store picker visible. For a new account it can still be hidden
		// below when the session is neither head office nor multi-branch.
		if(1 == PermissionUtil.getVersionType()){
			storesDropDown.setVisibility(View.VISIBLE);
		}
		stateImage.setOnClickListener(this);
		defaultImage.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		
		// Only a new account takes defaultFlag from this answer; an existing one takes it from the detail answer.
		accountController.queryDefaultAccount();
		
		if(getIntent().hasExtra("account_id")){
			isExistingAccount = true;
			accountId = getIntent().getStringExtra("account_id");
			// The delete row starts hidden even for an existing account. It appears only after the
			// edit button is pressed.
			deleteButton.setVisibility(View.GONE);
			titleBarView.setTitle("账户详细");
			
			boolean canOperate = true;
			if(getIntent().hasExtra("CanOperate")){
				canOperate = getIntent().getBooleanExtra("CanOperate", true);
			}
			
			// The edit button needs both EDIT permission and a "CanOperate" extra that is absent
			// or true.
			if(PermissionUtil.hasPermission(permissionCode,PermissionUtil.EDIT) && canOperate){
				titleBarView.addRightButton(R.drawable.title_edit_btn, new EditClickListener(this), "编辑");
			}
		}else{
			deleteButton.setVisibility(View.GONE);
			titleBarView.setTitle("新增账户");
			
			// A new account defaults to the session's own branch. saveAccount rejects an empty
			// storeId.
			storeId = AppSession.getInstance().getBranchId();
			storeName = AppSession.getInstance().getBranchName();
			storesDropDown.setValue(storeId,storeName);
			if(!AppSession.getInstance().isHeadOffice() && !AppSession.getInstance().isMultiBranch())
				storesDropDown.setVisibility(View.GONE);
			
			setEditable(true);
			titleBarView.addRightButton(R.drawable.title_finish_btn, new SaveClickListener(this), "保存");
		}
		
		if(!PermissionUtil.hasPermission(permissionCode,PermissionUtil.DELETE)){
			deleteButton.setVisibility(View.GONE);
		}
		querySOBState();

		// Runs before any detail answer, so accountType is still 0 here and only the permission or
		// title test decides.
		refreshInitAmtVisibility();
	}

	/**
	 * 控制期初余额输入编辑框是否需要显示：
	 * 拥有账户期初余额编辑权限或处于【账户详细】界面，且账户类型为0时显示，否则隐藏
	 */
	final void refreshInitAmtVisibility(){
		// The title check matches the "账户详细" title set in initData for an existing account.
		if( (PermissionUtil.hasPermission(permissionCode,PermissionUtil.EDIT_INIT_AMOUNT) || titleBarView.getTxtTitle().getText().equals("账户详细")) &&
			accountType == 0){
			initAmtEdit.setVisibility(View.VISIBLE);
		}else{
			initAmtEdit.setVisibility(View.GONE);
		}
	}
	
	 /**如果为空，给文本框设为空*/
    final void clearEmptyFields(){
    	if(StringUtils.isEmpty(remark))
    		remarkEdit.setText("");
    	if(StringUtils.isEmpty(accountName))
    		accountNameEdit.setText("");
    	if(StringUtils.isEmpty(accountNumber))
    		accountNumberEdit.setText("");
    }
	
	private void bindViews(){
		deleteButton = (LinearLayout) findViewById(R.id.delete_bank_account);
		stateImage = (ImageView) findViewById(R.id.state_image);
		defaultImage = (ImageView) findViewById(R.id.default_img);
		storesDropDown = (DropDownView) findViewById(R.id.stores);
		
		remarkEdit = (FormRemarkEditText) findViewById(R.id.remark);
		accountNameEdit = (FormEditText) findViewById(R.id.accountName);
		accountShortNameEdit = (FormEditText) findViewById(R.id.accountShortName);
		initAmtEdit = (FormEditText) findViewById(R.id.initAmt);
		accountNumberEdit = (FormEditText) findViewById(R.id.accountNumber);
		isDefaultLabel = (TextView)findViewById(R.id.is_default_label);
		isDefaultText = (TextView)findViewById(R.id.is_default_text);
		isStateLabel = (TextView)findViewById(R.id.is_state_label);
		isStateText = (TextView)findViewById(R.id.is_state_text);
		titleBarView = (TitleBarView) findViewById(R.id.titleBar);
	}
	/**
	 * The checks run in a fixed order and each one returns early with an alert. They are the
	 * validator for name and optional balance, then stopped-while-default, then missing store,
	 * then the two system short names for type 0 accounts. Locals shadow the remark/name/number
	 * fields, so those fields are not updated here.
	 */
	final void saveAccount(){
		try{
			String accountName = accountNameEdit.getText();
			String accountNumber = accountNumberEdit.getText();
			String initAmt = initAmtEdit.getText();
			String remark = remarkEdit.getText().toString();
			String shortName = accountShortNameEdit.getText();
		
			JSONArray arr = new JSONArray();
			
			JSONObject obj1 = new JSONObject().put(FieldValidator.LABEL, "账户名称").put(FieldValidator.REQUIRED, true)
					.put(FieldValidator.VALUE, accountName);
			
			arr.put(obj1);

			// An empty opening balance skips validation entirely and is sent as an empty string.
			if(StringUtils.isNotEmpty(initAmt)){
				JSONObject obj5 = new JSONObject().put(FieldValidator.LABEL, "期初余额").put(FieldValidator.REQUIRED, false).put(FieldValidator.VALUE, initAmt)
						.put(FieldValidator.TYPE, 10);
				arr.put(obj5);

			}

			
			JSONObject result = FieldValidator.validate(arr);
			if(!result.getBoolean(FieldValidator.IS_VALID))
			{
				alert(result.getString(FieldValidator.MESSAGE));
				return;
			}
			
			// Example: state 1 (stopped) with defaultFlag 1 is refused. The state toggle clears
			// the default, but the default toggle can set it back afterwards.
			if( 1 == accountState && 1 == defaultFlag)
			{
				alert("默认账户不能设为停用。");
				return ;
			}			
			if(StringUtils.isEmpty(storeId))
			{
				alert("请选择所属门店");
				return ;
			}
			
			if(shortName.trim().equals("支付宝支付") && accountType==0){
				alert("支付宝支付账户为系统字段，不允许新增/编辑");
				return;
				
			}
			if(shortName.trim().equals("微信支付") && accountType==0){
				alert("微信支付账户为系统字段，不允许新增/编辑");
				return;

			}
			String isMainSOB = AppSession.getInstance().getIsMainSob();
			String isMainHQ = AppSession.getInstance().getIsMainHq();
			
			String remoteOption = AppSession.getInstance().getRemoteOption();
			// Only the first tap sends the request. Later taps do nothing until handle clears the
			// flag.
			if(!isSaving){
				isSaving = true;
				accountController.saveAccount(storeId, defaultFlag, accountId, accountNumber, isMainSOB, isMainHQ,
						accountName, shortName.trim(), initAmt, accountState, remark,remoteOption,state);
			}
			
		}catch(JSONException e){
			e.printStackTrace();
		}	
	}
	
	/**
	 * A JSONException while building the request is only printed, so no detail arrives and the
	 * form stays empty.
	 */
	public void requestAccountDetail(){
		try {
			accountController.queryAccountDetail( accountId);
		} catch (JSONException e) {
			e.printStackTrace();			
		}
	}
	/**
	 * Each getString call throws JSONException when its key is missing, which ends handle's
	 * processing of the answer. INIT_AMOUNT is the one key checked with has first, so it falls
	 * back to "".
	 */
	public void showAccountDetail(ServerResponse response) throws JSONException{
		JSONObject obj = response.getJson().getJSONObject(ServerResponse.DATA);

		remark = obj.getString(AmountKeys.REMARK);
		remarkEdit.setText(remark);
		
		accountName = obj.getString(AmountKeys.ACCOUNT_NAME);
		accountType =StringUtils.toInt(obj.getString(AmountKeys.ACCOUNT_TYPE)) ;
		accountNameEdit.setText(StringUtils.nullToEmpty(accountName));
		
		accountShortNameEdit.setText(obj.getString(AmountKeys.SHORT_NAME));
		String balanceAmt="";
		if(obj.has(AmountKeys.INIT_AMOUNT)){
			balanceAmt = obj.getString(AmountKeys.INIT_AMOUNT);
		}
		// Example: extra "TotalAmt" of "500" and a balance of "200" give otherAmt 300. A missing
		// extra counts as "0".
		otherAmt = StringUtils.toDouble(getIntent().hasExtra("TotalAmt")?getIntent().getStringExtra("TotalAmt"):"0")-StringUtils.toDouble(balanceAmt);
		initAmtEdit.setText(balanceAmt);

		accountNumber = obj.getString(AmountKeys.ACCOUNT_NUMBER);
		accountNumberEdit.setText(StringUtils.nullToEmpty(accountNumber));
		
		storeId = obj.getString(BranchListAdapter.BRANCH_ID);
		storeName = obj.getString(BranchListAdapter.BRANCH_NAME);
		
		defaultFlag = StringUtils.toInt(obj.getString(AmountKeys.IS_DEFAULT));
		accountState = StringUtils.toInt(obj.getString(AmountKeys.IS_STOP));
		
		((TextView)findViewById(R.id.is_state_label)).setText("状态");

		if(1 == defaultFlag){
			defaultImage.setImageResource(R.drawable.able);
			isDefaultText.setText("启用");
		}else{
			defaultImage.setImageResource(R.drawable.unable);
			isDefaultText.setText("停用");
		}
			
		
		// Under version type 2 the state shows as enabled only if accountState is 0 and
		// payEndState is also not 3.
		if(PermissionUtil.getVersionType() == 2){
			if(accountState == 0 && 3 != payEndState){
				stateImage.setImageResource(R.drawable.able);
				isStateText.setText("启用");
			}else{
				stateImage.setImageResource(R.drawable.unable);
				isStateText.setText("停用");
			}
		}else{
			if(accountState == 0){
				stateImage.setImageResource(R.drawable.able);
				isStateText.setText("启用");
			}else{
				stateImage.setImageResource(R.drawable.unable);
				isStateText.setText("停用");
			}
		}
		
		// Read-only mode is set before the visibility steps below, so those later steps override
		// the opening-balance visibility that setEditable(false) chose.
		if(isExistingAccount){
			storesDropDown.setSelectedText(storeName,false);
			setEditable(false);
		}

		FormEditText  totalAmt = (FormEditText) findViewById(R.id.total_Amt);
		totalAmt.setVisibility(View.VISIBLE);
		totalAmt.setText( getIntent().hasExtra("TotalAmt")?getIntent().getStringExtra("TotalAmt"):"");
		//期初余额为0时不显示
		if(StringUtils.parseAmount(balanceAmt).doubleValue() != 0.0){
			initAmtEdit.setVisibility(View.VISIBLE);
		}else{
			initAmtEdit.setVisibility(View.GONE);
		}

		initAmtEdit.setEditable(false, false);


		//如果不是自定义账户，直接隐藏掉期初余额
		if(accountType !=0){
			initAmtEdit.setVisibility(View.GONE);
		}

	}
	/**
	 * For accountType 0, edit mode opens the store, short name, balance and both toggles. For
	 * other types only name, number and remark open, the balance is hidden, and the toggles keep
	 * their read-only look. Read-only mode locks every field and shows the balance and total.
	 */
	public void setEditable(boolean isEdit){
		FormEditText  totalAmt = (FormEditText) findViewById(R.id.total_Amt);

		if(isEdit){

			if(accountType==0){
				storesDropDown.setEditable(true,false);
				accountShortNameEdit.setEditable(true,true);
				initAmtEdit.setEditable(true, false);

				defaultImage.setVisibility(View.VISIBLE);
				isDefaultText.setVisibility(View.GONE);
				stateImage.setVisibility(View.VISIBLE);
				isStateText.setVisibility(View.GONE);
				defaultImage.setClickable(true);
				stateImage.setClickable(true);

				initAmtEdit.setVisibility(View.VISIBLE);
				initAmtEdit.setEditable(true, false);
				// While editing, the total is hidden because it would no longer match the balance
				// being changed.
				totalAmt.setVisibility(View.GONE);
			}else{
				initAmtEdit.setVisibility(View.GONE);
			}

			accountNameEdit.setEditable(true, false);
			accountNumberEdit.setEditable(true,false);
			remarkEdit.setCanEdit(true);

		}else{

			storesDropDown.setEditable(false,false);
			remarkEdit.setCanEdit(false);
			
			accountNameEdit.setEditable(false, false);
			accountShortNameEdit.setEditable(false,true);
			initAmtEdit.setEditable(false, false);
			accountNumberEdit.setEditable(false,false);
			
			defaultImage.setVisibility(View.GONE);
			isDefaultText.setVisibility(View.VISIBLE);
			stateImage.setVisibility(View.GONE);
			isStateText.setVisibility(View.VISIBLE);
			defaultImage.setClickable(false);
			stateImage.setClickable(false);

			initAmtEdit.setVisibility(View.VISIBLE);

			totalAmt.setVisibility(View.VISIBLE);
		}
	}
	
	public void onStateResult(ServerResponse response)throws JSONException {
		// The number stored here is passed unchanged as the last argument of saveAccount.
		state = response.getJson().getInt(ServerResponse.DATA);
		// A new account has an empty id, so only an existing one moves on to ask for its detail.
		if(StringUtils.isNotEmpty(accountId))
		{
			requestAccountDetail();
		}

	}
	
	@Override
	public void handle(Object obj, MessageType type) {
		try {
			if(obj instanceof ServerResponse){
				ServerResponse response = (ServerResponse)obj;
				// Any unsuccessful answer, whatever its action, clears isSaving and shows the
				// server message in a dialog.
				if(response.getJson().getBoolean(ServerResponse.SUCCESS))
				{
					if(AccountSelectRequest.ACTION_DETAIL.equals(response.getAction()))
					{
						showAccountDetail(response);
					}
					else if(AccountSelectRequest.ACTION_SAVE.equals(response.getAction()))
					{
						isSaving = false;
						ToastUtil.show(this, response.getJson().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
						
						// After saving an existing account the screen reopens itself with the same
						// id. The new total is otherAmt plus the edited balance: for example, 300
						// + 250 gives "550.0".
						if(StringUtils.isNotEmpty(accountId))
						{	
							Intent intent = new Intent();
							intent.putExtra("account_id", accountId);
							intent.putExtra("TotalAmt", Double.toString(otherAmt + StringUtils.toDouble(initAmtEdit.getText())));
							intent.setAction(IntentActions.BANK_ACCOUNT_SAVE);
							startActivity(intent);
						}
						
						// The static flag is set before finish so that the list screen can reload
						// on return.
						BaseListActivity.needReload = true;
						finish();
					}
					else if(AccountSelectRequest.ACTION_DELETE.equals(response.getAction()))
					{
						ToastUtil.show(baseAct, response.getJson().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
						BaseListActivity.needReload = true;
						finish();
					}
					else if(BorrowInService.ACTION_SOB_STATE.equals(response.getAction()))
					{
						onStateResult(response);
					}
					else if(AccountSelectRequest.ACTION_QUERY_DEFAULT.equals(response.getAction()) && !isExistingAccount){
						//查询结果为0时自动设为默认账户
						int defaultF = response.getJson().getInt(ServerResponse.DATA);
						if(defaultF==0){
							defaultFlag=1;
							defaultImage.setImageResource(R.drawable.able);

						}else{
							defaultFlag=0;
							defaultImage.setImageResource(R.drawable.unable);
						}


					}
				}
				else{
					isSaving = false;
					sendMessageToActivity(response.getJson().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.default_img:
			if(1 == defaultFlag){
				defaultImage.setImageResource(R.drawable.unable);
				defaultFlag = 0;
			}else{
				defaultImage.setImageResource(R.drawable.able);
				defaultFlag = 1;
			}
			break;
		case R.id.stores:
			// Store selection is only offered for a new account. The result comes back to
			// onActivityResult under request code 0.
			if(!isExistingAccount){
				Intent intent = new Intent();
				intent.putExtra("SelectedId", storeId);
				intent.putExtra("Name", storeName);
				intent.putExtra("ClassType", IntentActions.BANK_ACCOUNT_SAVE);
				intent.setAction(IntentActions.SELECT_BRANCH);
				startActivityForResult(intent, 0);
			}
			break;
		case R.id.state_image:
			// Stopping an account also clears its default flag. saveAccount separately rejects
			// stopped plus default.
			if(accountState == 0){
				stateImage.setImageResource(R.drawable.unable);
				accountState = 1;
				defaultImage.setImageResource(R.drawable.unable);
				defaultFlag = 0;
			}else{
				stateImage.setImageResource(R.drawable.able);
				accountState = 0;
			}
			break;
			
		case R.id.delete_bank_account:
			
			DeleteConfirmListener listener = new DeleteConfirmListener(this);
			// The delete request is only sent from the dialog listener once the user confirms.
			confirm("确定要删除当前的收付款账户吗？", listener);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_account_save);
		context = this;
		initData();
	}
	
	

	/**
	 * The title bar's edit button on an account's detail: opens the fields for editing, shows the
	 * delete row, and turns the button into save.
	 */
	static class EditClickListener implements View.OnClickListener {
		BankAccountSaveActivity activity;

		EditClickListener(BankAccountSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Edit mode relies on accountType already being set by showAccountDetail to decide
			// which fields open.
			activity.setEditable(true);
			// Delete stays hidden while editing unless the user also has DELETE permission.
			if (PermissionUtil.hasPermission(activity.permissionCode, PermissionUtil.DELETE))
				activity.deleteButton.setVisibility(View.VISIBLE);
			activity.titleBarView.setTitle("编辑账户");
			activity.titleBarView.addRightButton(R.drawable.title_finish_btn, new SaveClickListener(activity), "保存");
		}
	}

	/**
	 * The title bar's save button.
	 */
	static class SaveClickListener implements View.OnClickListener {
		BankAccountSaveActivity activity;

		SaveClickListener(BankAccountSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.saveAccount();
		}
	}

	/**
	 * Deletes this account once the user confirms.
	 */
	static class DeleteConfirmListener implements DialogInterface.OnClickListener {
		BankAccountSaveActivity activity;

		DeleteConfirmListener(BankAccountSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// The answer arrives in handle as ACTION_DELETE, which shows the message, flags
				// the list for reload and closes the screen.
				activity.accountController.removeAccount(activity.accountId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
