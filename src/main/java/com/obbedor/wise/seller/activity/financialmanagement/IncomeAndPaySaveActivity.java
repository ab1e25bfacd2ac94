/*
 * Creates a new income or expense record, or shows an existing one read-only when an Id extra is
 * passed. In create mode it asks the server for a bill number and a default account. The user then
 * picks the account, operator and project on other screens, whose results come back in
 * onActivityResult, and saveBill submits the record. Server replies arrive in handle, which
 * dispatches on the response action to fill the form, show the detail or close the page. The
 * fields accountId, branchId, operatorId and projectId carry the current selections between these
 * steps.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.AccountSelectRequest;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.ProjectService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomeAndPaySaveActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Request codes passed to startActivityForResult in onClick and matched in onActivityResult,
	 * so the three values must stay distinct.
	 */
	public static int REQUEST_BANK_ACCOUNT = 100;
	public static int REQUEST_OPERATOR = 101;
	public static int REQUEST_PROJECT = 102;

	TitleBarView titleBar;
	/**
	 * Permission code checked both for viewing a record and for voiding it.
	 */
	private String permissionCode = "110101";
	ProjectService financeService = null;
	BorrowInService settingService = null;

	/**
	 * Direction of the record, true for income and false for expense. It is read from the is_in
	 * extra, flipped by the type icon, and sent to the server as "1" or "2" on save.
	 */
	boolean isIncome = true;
    private ImageView incomeTypeImg;
	private DropDownView operatorUser = null; //经手人
	private DropDownView projectName= null; //项目
	private DropDownView bankAccount = null; //账户
	
	AccountSelectRequest helper = null;
	
	/**
	 * Id of an existing record; a non-empty value switches the page into read-only detail mode.
	 */
	String billId = "";
	private String accountId = "";
	private String accountName = "";
	private String projectLabel = "";
	private String projectId = "";
 	private String operatorId = "";
 	
 	/**
 	 * Branch of the selected account, filled from the default account or from the chosen account.
 	 * It is sent with the save and passed as BranchId to the operator list.
 	 */
 	String branchId = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.runningaccount_save);

		initView();
	}
	
	private void initView(){
		// Shows the session-timeout dialog unless the login type is 2; building the page continues
		// either way.
		if(PermissionUtil.getLoginType()!=2 
				&& AppSession.getInstance().isTimeout())
			showTimeoutDialog();
		// The services must exist before any of the queries below are sent.
		financeService = new ProjectService(this);
		helper = new AccountSelectRequest(this);
		settingService = new BorrowInService(this);
		
		titleBar = (TitleBarView) findViewById(R.id.titleBar);

		operatorUser= (DropDownView)findViewById(R.id.operate_user);
		bankAccount= (DropDownView)findViewById(R.id.bank_account);
		projectName= (DropDownView)findViewById(R.id.projectName);
		
		if(this.getIntent().hasExtra("is_in")){
			isIncome = this.getIntent().getBooleanExtra("is_in", true);
		}
		
		if(this.getIntent().hasExtra("Id")){
			billId = this.getIntent().getStringExtra("Id");
		}
		
		
		
		
		// Detail mode needs view permission, otherwise the page closes at once. The record arrives
		// later in handle and is drawn by showBillDetail.
		if(StringUtils.isNotEmpty(billId)){
			if(!PermissionUtil.hasPermission
					(permissionCode,PermissionUtil.PERM_VIEW)){
				ToastUtil.show(IncomeAndPaySaveActivity.this, getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
				finish();				
				return;
			}
			
			if(isIncome){
				titleBar.setTitle("收入详细");
			}else{
				titleBar.setTitle("支出详细");
			}
			try {
				financeService.queryIncomeAndPayDetail(billId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			
			// Create mode: the bill number and the default account are requested here, and both
			// answers arrive asynchronously in handle.
			loadBillNo();
			
            // incomeTypeImg is only looked up in create mode, so refreshTypeViews and the type
            // toggle in onClick can only be used there.
            incomeTypeImg=(ImageView)findViewById(R.id.income_pay_type_img);
            incomeTypeImg.setOnClickListener(this);
			
			refreshTypeViews();
			
			// Shows a dialog when the book state is 0 or 2; in state 2 the dialog's button closes
			// the page.
			canChangeStore();

			titleBar.setRightFirstButton(
					R.drawable.title_finish_btn,
					new SaveClickListener(IncomeAndPaySaveActivity.this), "保存");
			try {
				// The default account is looked up for the session branch, and loadDefaultAccount
				// fills the account, branch and operator from the reply.
				settingService.queryDefaultAccount(AppSession.getInstance().getBranchId());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			bankAccount.setOnClickListener(this);
			operatorUser.setOnClickListener(this);
			projectName.setOnClickListener(this);
			findViewById(R.id.income_pay_type_img).setOnClickListener(this);
			
			
		}
	}
	
	/**
	 * Resets the form for the current direction: business date to today, project cleared, and the
	 * title, account label, icon and amount label switched between income and expense. It runs on
	 * the first build and each time the type icon is tapped.
	 */
	private void refreshTypeViews(){
		((DropDownView)findViewById(R.id.busiDate)).setText(DateUtil.getCurrentDate());
		// The project list is filtered by direction, so a project picked for the other direction
		// must not survive a switch.
		projectId = "";
		projectLabel = "";
	    projectName.setTextValue("", true);
		FormEditText amtext = (FormEditText)findViewById(R.id.amt);
		if(isIncome){
			titleBar.setTitle("新增收入");
			bankAccount.setOnlyLabel("收入账户");
			incomeTypeImg.setImageResource(R.drawable.in_project_icon);
			incomeTypeImg.setVisibility(View.VISIBLE);
			amtext.setLabel("收入金额");
		}else{
			titleBar.setTitle("新增支出");
			bankAccount.setOnlyLabel("支出账户");
			incomeTypeImg.setImageResource(R.drawable.out_project_icon);
			incomeTypeImg.setVisibility(View.VISIBLE);
			amtext.setLabel("支出金额");
		}
	}
	/**
	 * Requests a new bill number for this user and global branch; showBillNo writes the answer
	 * into the capitalNo field.
	 */
	private void loadBillNo(){
		try {
			String branchId = AppSession.getInstance().getGlobalBranchId();
			String userId = AppSession.getInstance().getLoginUserId();
			financeService.getBillNo("11", branchId, userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void finishPage(){
		finish();
	}

	/**
	 * Reads Data.BillNo from the reply; a missing key throws JSONException, which handle catches
	 * and logs.
	 */
	public void showBillNo(ServerResponse response) throws JSONException{
		JSONObject dataObj = response.getJson().getJSONObject("Data");
		String BillNo = dataObj.getString("BillNo");
		((FormEditText)findViewById(R.id.capitalNo)).setText(BillNo);
	}
	
	@Override
	public boolean canChangeStore(){
		if(state == 0){
			showOpenOsDialog("当前账套为期初状态，请先进行开账操作！");
			return false;
		}else if(state == 2){
			alert("当前账套为封账状态，不能使用该功能",
					new CloseDialogListener(this));
			return false;
		}
		
		return true;
	}

    /**
     * Blocks a second save while one is pending: it is set before the request and cleared in
     * handle on a success or failure reply.
     */
    private boolean submitting = false;
	/**
	 * Validates the required fields and, if they pass and no save is pending, sends the record
	 * with the current selections.
	 */
	public void saveBill(){
		try {
			String billNo = ((FormEditText)findViewById(R.id.capitalNo)).getText();
			String amt = ((FormEditText)findViewById(R.id.amt)).getText();
			String remark = ((FormRemarkEditText)findViewById(R.id.remark)).getText().toString();
			String busiDate = ((DropDownView)findViewById(R.id.busiDate)).getText();

			String titleName = this.projectName.getText();

			String operatorUserId = operatorUser.getSelectValue();
			String fromAccountId = bankAccount.getSelectValue();

		    // Validation rules: project, account and operator must be present, and the amount is
		    // required with at most 10 characters. On failure the validator's message is shown and
		    // nothing is sent.
		    JSONArray tmpArray = new JSONArray();
		    tmpArray.put(new JSONObject().put(FieldValidator.NAME,"账目类型").put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, titleName).put(FieldValidator.TYPE, 2));
		    // The account rule's name follows the direction, so the message names the field the
		    // user actually sees.
		    if(isIncome)
		    	tmpArray.put(new JSONObject().put(FieldValidator.NAME,"收入账户").put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, fromAccountId).put(FieldValidator.TYPE, 2));
		    else
		    	tmpArray.put(new JSONObject().put(FieldValidator.NAME,"支出账户").put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, fromAccountId).put(FieldValidator.TYPE, 2));
		    
		    tmpArray.put(new JSONObject().put(FieldValidator.NAME,"经手人").put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, operatorUserId).put(FieldValidator.TYPE, 2));
		    tmpArray.put(new JSONObject().put(FieldValidator.NAME,"金额").put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, amt).put(FieldValidator.MAX_LENGTH, 10));
		    
		    JSONObject vResult = FieldValidator.validate(tmpArray);
		    if (!vResult.getBoolean(FieldValidator.IS_VALID)) {
		    	alert(vResult.getString(FieldValidator.MESSAGE));
		    	return;
		    } 
			
			// Three ids come from the session: global branch, login user and user id.
			// operatorUserId is the picked operator and may differ from the session user.
			String gLobalBranchId = AppSession.getInstance().getGlobalBranchId();
			String userId = AppSession.getInstance().getLoginUserId();
			String operationUserId = AppSession.getInstance().getUserId();
			// A tap while submitting is true is ignored without any message.
			if(!submitting){
				submitting = true;
				financeService.saveIncomeAndPay(branchId, billNo, amt, remark, busiDate, gLobalBranchId,
						userId, projectId, operationUserId, isIncome?"1":"2",operatorUserId,fromAccountId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fills the read-only detail view from the reply's Data object: ProjectType 1 gives income
	 * labels, and any other value gives expense labels. The inputs are then locked and the project
	 * drop-down is swapped for a plain text field. The create-mode amount row is hidden and a
	 * read-only amount field is shown instead.
	 */
	public void showBillDetail(ServerResponse response) throws JSONException{
		JSONObject dataObj = response.getJson().getJSONObject(ServerResponse.KEY_DATA);
		// getInt and getString throw JSONException on a missing key, while CapitalNo, CreateDate
		// and CreateUserName are read through PermissionUtil.getJsonString instead.
		int projectType = dataObj.getInt("ProjectType");
		String project = dataObj.getString("ProjectName");
		accountName = dataObj.getString("AccountName");
		String operatorUserName = dataObj.getString("OperatorUserName");
		String busiDate = dataObj.getString("BusiDate");
		String capitalRemark = dataObj.getString("CapitalRemark");
		String capitalAmt = dataObj.getString("CapitalAmt");

		// The WriteBack extra gates the void button below, where it is compared with "0".
		String jjrId = getIntent().getStringExtra("WriteBack");

		String capitalNo = PermissionUtil.getJsonString(dataObj, "CapitalNo");
		String createDate = PermissionUtil.getJsonString(dataObj, "CreateDate");
		String createUserName = PermissionUtil.getJsonString(dataObj, "CreateUserName");

		
		TextView typeSet = (TextView)this.findViewById(R.id.income_pay_type_str);
		DropDownView busiDates = (DropDownView)this.findViewById(R.id.busiDate);
		FormRemarkEditText remarks = (FormRemarkEditText)this.findViewById(R.id.remark);
		FormEditText amts = (FormEditText)this.findViewById(R.id.income_pay_amt);
		FormEditText billNo = (FormEditText)this.findViewById(R.id.capitalNo);
		TextView type = (TextView)this.findViewById(R.id.income_pay_type);
		FormEditText projectTitle = (FormEditText)this.findViewById(R.id.projectName_detail);
		FormEditText operate = (FormEditText)this.findViewById(R.id.createUser);
		FormEditText createdate = (FormEditText)this.findViewById(R.id.createDate);

		if(projectType == 1){
			typeSet.setText("收入");
			amts.setLabel("收入金额");
			bankAccount.setOnlyLabel("收入账户");
		}else{
			typeSet.setText("支出");
			amts.setLabel("支出金额");
			bankAccount.setOnlyLabel("支出账户");
		}
		
		projectTitle.setText(project);
		bankAccount.setTextValue(accountName, false);
		operatorUser.setTextValue(operatorUserName, false);

		busiDates.setTextValue(busiDate, false);
		remarks.setText(capitalRemark);
		amts.setText(StringUtils.formatMoney(capitalAmt));
		billNo.setText(capitalNo);
		operate.setText(createUserName);
		createdate.setText(StringUtils.formatDate(createDate));

		
		findViewById(R.id.create_info).setVisibility(View.VISIBLE);
		typeSet.setVisibility(View.VISIBLE);
		
        projectName.setEditable(false,false);
        projectName.setClickable(false);
		bankAccount.setEditable(false, false);
		bankAccount.setClickable(false);
		findViewById(R.id.income_pay_type_img).setVisibility(View.GONE);
		operatorUser.setEditable(false,false);
		busiDates.setEditable(false,false);
		busiDates.setClickable(false);
		remarks.setCanEdit(false);
		
		// Stays true when the CanOperate extra is absent.
		boolean canDelete = true;
		if(getIntent().hasExtra("CanOperate")){
			canDelete = getIntent().getBooleanExtra("CanOperate", true);
		}
		
		findViewById(R.id.amt_ll).setVisibility(View.GONE);
		amts.setVisibility(View.VISIBLE);
		amts.setEditable(false, false);
		amts.setClickable(false);
		/** 以下部分为单据详情，即单据列表的详情中需要特殊处理 */
		type.setTextColor(getResources().getColor(R.color.detail_label));
		operate.setEditable(false, false);
		createdate.setEditable(false, false);
		// The void button appears only when WriteBack is "0", CanOperate is not false and view
		// permission is held; the delete permission itself is checked again on tap in onClick.
		if(jjrId.equals("0") && canDelete 
				&& PermissionUtil.hasPermission
				(permissionCode,PermissionUtil.PERM_VIEW)){
			findViewById(R.id.delete).setVisibility(View.VISIBLE);
			findViewById(R.id.delete).setOnClickListener(this);
		}
		billNo.setVisibility(View.VISIBLE);
		projectName.setVisibility(View.GONE);
		projectTitle.setVisibility(View.VISIBLE);
	}

	@Override
	public void handle(Object returnObj, MessageType msgType) {
		try {
			if (returnObj instanceof ServerResponse) {
				ServerResponse ServerResponse = (ServerResponse) returnObj;
				if (ServerResponse.getJson().getBoolean(ServerResponse.KEY_SUCCESS)) {
					if (ProjectService.ACT_SAVE_INCOME_PAY.equals(ServerResponse.getAction())) {
						//保存支出/收入单
						ToastUtil.show(this, ServerResponse.getJson().getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG);
						// Tells the list screen to reload before this page closes.
						BaseTabListActivity.needReload = true;
						submitting = false;
						finishPage();
					}else if (ProjectService.ACT_INCOME_PAY_DETAIL.equals(ServerResponse.getAction())) {
						//加载单据详情
						showBillDetail(ServerResponse);
					}else if (ProjectService.ACT_GET_BILL_NO.equals(ServerResponse.getAction())) {
						//获取单号
						showBillNo(ServerResponse);
					}else if (BorrowInService.ACT_QUERY_DEFAULT_ACCOUNT.equals(ServerResponse.getAction())) {
						//加载默认账户
						loadDefaultAccount(ServerResponse.getJson().getJSONObject("Data"));
					}else if (ProjectService.ACT_CANCEL_INCOME_PAY.equals(ServerResponse.getAction())){
						ToastUtil.show(baseAct,ServerResponse.getJson().getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG);
						BaseTabListActivity.needReload = true;
						finishPage();
					}
				} else {
				    submitting = false;
					sendMessageToActivity(ServerResponse.getJson().getString(ServerResponse.KEY_MESSAGE),MessageType.SHOW_DIALOG);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Takes the first entry of DefaulstAccountList as the selected account and its branch, and
	 * makes the logged-in user the operator. An absent or empty list leaves the fields unchanged.
	 */
	private void loadDefaultAccount(JSONObject dataObj){
		try {
				if(dataObj.has("DefaulstAccountList")){
					JSONArray listArray = dataObj.getJSONArray("DefaulstAccountList");
					if(listArray.length()>0){
						accountId = listArray.getJSONObject(0).getString("AccountId");
						accountName = listArray.getJSONObject(0).getString("AccountName");
						branchId = listArray.getJSONObject(0).getString("BranchId");
						
						bankAccount.setSelectValue(accountId, accountName);
						
						// userId holds the session user name, which is used as the label;
						// operatorId holds the user id.
						String userId = AppSession.getInstance().getUserName();
						operatorId = AppSession.getInstance().getUserId();
						operatorUser.setSelectValue(operatorId,userId);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete:
			if(PermissionUtil.hasPermission
					(permissionCode,PermissionUtil.PERM_DELETE))
			confirm("确定要作废这条单据么？",new DeleteConfirmListener(this));
			break;
		case R.id.operate_user:
				// The operator list is filtered by the account's branchId, so an account must be
				// chosen first. Otherwise a toast asks for the income or expense account,
				// depending on the direction.
				if(StringUtils.isEmpty(bankAccount.getText())){
					if(isIncome)
						Toast.makeText(baseAct, 
								"请先选择收入账户", Toast.LENGTH_LONG)
								.show();
					else
						Toast.makeText(baseAct, 
								"请先选择支出账户", Toast.LENGTH_LONG)
								.show();
				}else{
				Intent userSelect = new Intent();
	        	// Preselects the current operator, or the session user when none has been chosen
	        	// yet.
	        	userSelect.putExtra("SelectedId", StringUtils.isEmpty(operatorId)?AppSession.getInstance().getUserId():operatorId);
	        	userSelect.putExtra("ActionType", "3");
	        	userSelect.putExtra("SelectType", "1");
	        	userSelect.putExtra("BranchId", branchId);
	        	userSelect.putExtra("ClassType", IntentActions.CLASS_TYPE);
	        	userSelect.setAction(IntentActions.SELECT_LIST);
	    		startActivityForResult(userSelect,REQUEST_OPERATOR);
			}
			break;
		case R.id.projectName:
			Intent intent = new Intent();
        	intent.putExtra("SelectedId", projectId);
        	intent.putExtra("Name", projectLabel);
        	// IsIn lets the project list match the current direction.
        	intent.putExtra("IsIn", isIncome);
        	intent.putExtra("ClassType", IntentActions.SELECT_ACCOUNT_TYPE);
        	intent.setAction(IntentActions.SELECT_PROJECT);
        	startActivityForResult(intent,REQUEST_PROJECT);
			break;
		case R.id.income_pay_type_img:
            // Toggles the direction and clears the chosen project before the labels are refreshed.
            if(isIncome){
            	incomeTypeImg.setImageResource(R.drawable.out_project_icon);
            	isIncome=false;
            }else{
            	incomeTypeImg.setImageResource(R.drawable.in_project_icon);
            	isIncome=true;
            }
            projectId = "";
    		projectLabel = "";
    		projectName.setTextValue(projectLabel, true);
            refreshTypeViews();
	        break;
		case R.id.bank_account:
			Intent bank = new Intent();
        	bank.putExtra("SelectedId", accountId);
        	bank.putExtra("ActionType", "2");
        	bank.putExtra("SelectType", "1");
        	// The account list is limited to the session branch unless the session covers all
        	// branches, in which case an empty branch is sent.
        	bank.putExtra("BranchId", 
        			!AppSession.getInstance().isAllBranch()?AppSession.getInstance().getBranchId():"");
    		bank.putExtra("ShowPayAccount", false);
    		bank.putExtra("ClassType", IntentActions.CLASS_TYPE);
    		bank.setAction(IntentActions.SELECT_LIST);
    		startActivityForResult(bank,REQUEST_BANK_ACCOUNT);
			break;
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result Intent changes nothing.
		if (data != null) {
			if (requestCode == REQUEST_BANK_ACCOUNT) {
				accountId = data.getStringExtra("Id");
				String name = data.getStringExtra("Name");
				this.bankAccount.setSelectValue(accountId, name);
				
				// When the picked account belongs to another branch, the operator is reset: it
				// becomes the session user if that branch is the session branch, and is cleared
				// otherwise. Example: the default account is in branch A, and the user picks one
				// in branch B that is not the session branch, so the operator field empties and
				// must be chosen again.
				if(!branchId.equals(data.getStringExtra("BranchId"))){
					branchId = data.getStringExtra("BranchId");
					if(branchId.equals(AppSession.getInstance().getBranchId())){
						String userId = AppSession.getInstance().getUserName();
						operatorId = AppSession.getInstance().getUserId();
						operatorUser.setSelectValue(operatorId,userId);
					}else{
						operatorId = "";
						operatorUser.setSelectValue(operatorId,"");							
					}
				}
			} else if (REQUEST_OPERATOR == requestCode) {
				operatorId = data.getStringExtra("Id");
				String name = data.getStringExtra("Name");
				operatorUser.setSelectValue(operatorId,name);
			} else if (requestCode == REQUEST_PROJECT
					&& resultCode == 1) {
				projectId = data.getStringExtra("SelectedId");
				projectLabel = data.getStringExtra("Name");
				projectName.setTextValue(projectLabel, true);
			}
		}
	}

	/** 保存 */
	static class SaveClickListener implements View.OnClickListener {
		/**
		 * Holds the activity so the title-bar save button can call saveBill.
		 */
		private final IncomeAndPaySaveActivity activity;

		SaveClickListener(IncomeAndPaySaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.saveBill();
		}
	}

	/** Closes the page after the closed-book alert. */
	static class CloseDialogListener implements android.content.DialogInterface.OnClickListener {
		private final IncomeAndPaySaveActivity activity;

		CloseDialogListener(IncomeAndPaySaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.finishPage();
		}
	}

	/** Voids the record shown. */
	static class DeleteConfirmListener implements android.content.DialogInterface.OnClickListener {
		private final IncomeAndPaySaveActivity activity;

		DeleteConfirmListener(IncomeAndPaySaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			try {
				// Sends the void request for billId; the reply reaches handle as
				// ACT_CANCEL_INCOME_PAY, which flags the list for reload and closes the page.
				activity.financeService.cancelIncomeAndPay(activity.billId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
