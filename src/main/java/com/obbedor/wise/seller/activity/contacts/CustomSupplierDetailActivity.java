/*
 * Shows, creates and edits one customer or supplier record, with a payment-term block for
 * customers only. onCreate calls loadIntentData, which checks permissions, picks the record type
 * and mode, builds the services and hands off to initViews; initViews binds the views and starts
 * the detail, bill-number, default-class, sharing-config and term queries. Each server reply comes
 * back through handle, which dispatches on its action: detail replies fill the form through
 * fillForm, and term replies fill the two AccountInfo caches and the term widgets. submitForm
 * validates the fields and saves. A successful save either rebuilds an existing record's screen
 * through loadIntentData or finishes the activity. Most methods share isCustom, isEditMode,
 * recordId and lastResponse.
 */
package com.obbedor.wise.seller.activity.contacts;

import android.text.TextWatcher;
import android.text.Editable;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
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
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.ClientPayableService;
import com.obbedor.wise.seller.service.SupplierService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomSupplierDetailActivity extends BaseActivity implements
		OnClickListener {
	private String logTag = "CustomDetailActivity";
	/**
	 * Permission codes passed to PermissionUtil.hasPermission; every view, edit, delete and
	 * initial-amount check picks one of these two according to isCustom.
	 */
	private String customerPermission = "120101";
	private String supplierPermission = "120102";

	ClientPayableService customerBiz = null;
	ActionConstants commonBusiness = null;
	SupplierService supplierBiz = null;
	BorrowInService classBiz = null;
	/**
	 * True only when a recordId was supplied and the record is shown read-only; the title-bar edit
	 * button sets it to false to turn the same screen into an editable form, and new records are
	 * always false.
	 */
	boolean isEditMode = false;
	/**
	 * Empty means a new record; otherwise it holds the "Id" extra, is sent with each save, and
	 * selects which record loadDetail and the delete callback act on.
	 */
	String recordId = "";
	private int extValue = 0;
	boolean isCustom = true; // 是否是客户，默认为客户
	private LinearLayout contactGroup = null;
	private LinearLayout comContactGroup = null;
	private TextView typeLabel = null;
	/**
	 * Required by submitForm's validator; set by the default-class reply, the class picker result
	 * or fillForm, and cleared on every setupModeViews call.
	 */
	private String classId = "";
	private String className = "";
	private TextView defaultLabel = null;// 默认客户或默认供应商
	/**
	 * "1" or "0", toggled by the default image and sent as is with the save.
	 */
	private String defaultOption = "0";
	private ImageView defaultImage = null;
	private TextView shareLabel = null;
	/**
	 * "1" or "0"; setupModeViews resets it to "0", the sharing-config reply may raise it to "1",
	 * and fillForm takes it from the loaded record.
	 */
	private String isShared = "0";
	private ImageView shareImage = null;
	private LinearLayout deleteLayout = null;
	private ImageView typeImage;
	TitleBarView titleBar;
	private FormEditText nameEdit = null;
	private FormEditText codeEdit = null;
	private DropDownView classDropDown = null;
	private FormEditText initAmtEdit = null;
	private FormEditText comTelEdit = null;
	private FormEditText linkEdit = null;
	private FormEditText telEdit = null;
	private FormEditText faxEdit = null;
	private FormEditText emailEdit = null;
	private FormEditText zipCodeEdit = null;
	private FormEditText qqEdit = null;
	private FormEditText addressEdit = null;
	private FormRemarkEditText remarkEdit = null;
	private LinearLayout openLinkLayout = null;
	private DropDownView relatedDropDown = null;
	//客户账期设置字段---开始
	private DropDownView accountManageSwitch;  
	private DropDownView generalAccountSwitch;  //是否通用账期
	private Button addButton;	//增加账期按钮
	private Button minusButton;		//减少账期按钮
	EditText accountPeriodEdit;	//通用账期
	private DropDownView accountStartDay;
	private DropDownView accountSettleDay;
	FormEditText lineOfCredit;	//信用额度
	private LinearLayout accountManageTipLayout;//账期启用提示内容
	private LinearLayout accountLayout;//账期设置模块
	private LinearLayout accountManageLayout;//账期管理模块
	/**
	 * Set just before a save request and cleared in handle when the save reply arrives, whether it
	 * succeeded or failed; while it is true, another tap only shows a toast.
	 */
	private boolean isSubmitting = false;//提交按钮重复点击判断
	
	/*
	 *账期相关数据（账期、账期起始日、账期结算日、信用额度） 
	 */
	private class AccountInfo{
		/**
		 * Defaults give a one-month period starting 2016-01-01 with first settlement on
		 * 2016-02-15, the same values the date checks fall back to; an empty credit limit is shown
		 * with the hint that a blank means no limit.
		 */
		private String period="1";
		private String startDate="2016-01-01";
		private String accountDate="2016-02-15";
		private String creditLimit="";
		
		public AccountInfo() {
		}
		
		/**
		 * Replaces all four values at once without checks; callers pass strings exactly as they
		 * should appear in the widgets, dates as yyyy-MM-dd.
		 */
		public void update(String period,String startDate,String accountDate,String limit){
			this.period=period;
			this.startDate=startDate;
			this.accountDate=accountDate;
			this.creditLimit=limit;
		}
		
	}
	/**
	 * Merchant-wide terms, filled by the default-account reply or by a loaded record whose ApType
	 * is "1"; shown read-only whenever the general option is on.
	 */
	AccountInfo generalAccountData=new AccountInfo();
	AccountInfo specialAccountData=new AccountInfo();//特殊账期数据缓存（通用账期走通用账期数据，具体账期走特殊账期数据）
	private boolean accountEnabled=false;//账期是否启用
	private boolean isGeneralAccount=true;//启用的账期是否为通用账期：1为通用账期，2为特殊账期
	/**
	 * Set true only by applyAccountResponse; initViews then skips the term queries, and
	 * setupAccountListeners restores the cached state instead of resetting it.
	 */
	private boolean accountLoaded=false;//账期数据是否已加载

	/**
	 * Filled from the account-manage-enabled reply; while false, submitForm loads the general
	 * cache into the widgets before reading them.
	 */
	private boolean accountManageOn=false;//站点是否开启账期管理
	/**
	 * Captured once when the activity is created; it is the upper bound of a valid start date and
	 * also appears in that check's error message.
	 */
	private Date today=new Date();
	/**
	 * Written by isSettleDateValid and read afterwards by submitForm to build its error message,
	 * so they are only meaningful after that check has run.
	 */
	private Date settleDateLower,settleDateUpper;//结算日上下界
	//客户账期设置字段---结束
	private String contactTel = "";
	String contactLink = "";
	String contactName = "";
	private String relateId = "";
	private String relateName = "";
	/**
	 * The most recent detail reply; fillForm and applyAccountResponse read it, so both need a
	 * detail reply to have arrived first.
	 */
	private ServerResponse lastResponse = null;

	// fields to query in the content provider
	private static final String[] CONTACT_PROJECTION = new String[] {
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.CONTACT_ID, };

	/**
	 * Copies one cache into the four term widgets; this is how the screen switches between general
	 * and special data.
	 */
	private void applyAccountInfo(CustomSupplierDetailActivity.AccountInfo data) {
        fillAccountFields(data.period, data.startDate, data.accountDate, data.creditLimit);
    }

    private void fillAccountFields(String period, String startDate, String accountDate, String limit) {
        accountPeriodEdit.setText(period);
        accountStartDay.setText(startDate);
        accountSettleDay.setText(accountDate);
        lineOfCredit.setText(limit);
    }

    /**
     * The switch text mirrors the flag as "1" or "0". When enabled, the term block is shown and
     * the tip hidden; when disabled, the reverse. submitForm later sends accountEnabled as "1" or
     * "0".
     */
    private void setAccountEnabled(boolean flag) {
        if (flag) {
            accountManageSwitch.setText("1");
            accountLayout.setVisibility(View.VISIBLE);
            accountManageTipLayout.setVisibility(View.GONE);
        } else {
            accountManageSwitch.setText("0");
            accountLayout.setVisibility(View.GONE);
            accountManageTipLayout.setVisibility(View.VISIBLE);
        }
        accountEnabled = flag;
    }

    /**
     * The general option locks every term control and shows generalAccountData. The special option
     * unlocks them and restores specialAccountData, so values typed before a toggle come back
     * after it.
     */
    private void setGeneralAccount(boolean flag) {
        if (flag) {
            generalAccountSwitch.setText("1");
            if (!isEditMode && !isGeneralAccount) {
                // Saves the typed values into the special cache before the fields are overwritten
                // with general data, so switching back restores them. This happens only in the
                // editable form, when leaving the special option.
                specialAccountData.update(accountPeriodEdit.getText().toString(), accountStartDay.getText(), accountSettleDay.getText(), lineOfCredit.getText());
            }
            // INVISIBLE rather than GONE keeps the buttons' space, so the period box does not
            // shift when the option changes.
            addButton.setVisibility(View.INVISIBLE);
            minusButton.setVisibility(View.INVISIBLE);
            accountPeriodEdit.setEnabled(false);
            accountStartDay.setEditableState(false, false);
            accountStartDay.setArrawVisible(false);
            accountSettleDay.setEditableState(false, false);
            accountSettleDay.setArrawVisible(false);
            lineOfCredit.setEditMode(false, false);
            applyAccountInfo(generalAccountData);
        } else {
            generalAccountSwitch.setText("0");
            addButton.setVisibility(View.VISIBLE);
            minusButton.setVisibility(View.VISIBLE);
            accountPeriodEdit.setEnabled(true);
            accountStartDay.setEditableState(true, true);
            accountStartDay.setArrawVisible(true);
            accountSettleDay.setEditableState(true, true);
            accountSettleDay.setArrawVisible(true);
            lineOfCredit.setEditMode(true, false);
            applyAccountInfo(specialAccountData);
        }
        // Assigned last because the caching step above tests the previous value of
        // isGeneralAccount.
        isGeneralAccount = flag;
    }

    /**
     * Also runs again after a successful save of an existing record and on back from its editable
     * form; each run rebuilds services and views and reloads the detail. Example: is_custom true
     * with operateParam "Supplier" gives a supplier, because any non-empty operateParam other than
     * "Custom" means supplier.
     */
    private void loadIntentData()
	{
		isCustom = getIntent().getBooleanExtra("is_custom", true);
		String operParam = getIntent().getStringExtra("operateParam");
		if(StringUtils.isNotEmpty(operParam))
		{
			if("Custom".equals(operParam))
			{
				isCustom = true;
			}else
			{
				isCustom = false;
			}
		}

		recordId = getIntent().getStringExtra("Id");
		if(StringUtils.isNotEmpty(recordId))
		{
			if(isCustom)
			{
				// The view permission is checked only for existing records. Without it, the method
				// toasts, finishes and returns before initViews, so no query is sent.
				if(!PermissionUtil.hasPermission(customerPermission, PermissionUtil.PERM_VIEW))
				{
					ToastUtil.show(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
					finish();
					return;
				}
			}
			if(!isCustom)
			{
				if(!PermissionUtil.hasPermission(supplierPermission, PermissionUtil.PERM_VIEW))
				{
					ToastUtil.show(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
					finish();
					return;
				}
			}
			
			// An existing record always opens in the read-only view first.
			isEditMode = true;
		}else
		{
			isEditMode = false;
		}

		// The services must exist before initViews, which issues queries through them.
		customerBiz = new ClientPayableService(baseAct);
		commonBusiness = new ActionConstants(baseAct);
		supplierBiz = new SupplierService(baseAct);
		classBiz = new BorrowInService(baseAct);
		initViews();
	}

	/**
	 * Edition type 1 shows the sharing row and hides the related picker for multi-branch sessions;
	 * type 2 always hides the related row; any other type hides it only for multi-branch sessions.
	 * It then wires the edit button, loads the detail, lays out the mode and sets up the term
	 * block.
	 */
	final void initViews()
	{
		nameEdit = (FormEditText ) findViewById(R.id.name);
		codeEdit = (FormEditText ) findViewById(R.id.code);
		classDropDown = (DropDownView ) findViewById(R.id.classId);
		relatedDropDown = (DropDownView ) findViewById(R.id.relatedId);
		if(PermissionUtil.getEditionType() == 1){
			findViewById(R.id.ll_share).setVisibility(View.VISIBLE);
			relatedDropDown.setFirstLineVisiable(true);
			if (AppSession.getInstance().isMultiBranch()) {
				findViewById(R.id.relate_tip).setVisibility(
						View.GONE);
				relatedDropDown.setVisibility(View.GONE);
			}
		}else if(PermissionUtil.getEditionType() == 2){
			findViewById(R.id.relate_ll).setVisibility(View.GONE);
			findViewById(R.id.relate_line).setVisibility(View.GONE);
			findViewById(R.id.relate_tip).setVisibility(View.GONE);
		}else {
			if(AppSession.getInstance().isMultiBranch()){
				findViewById(R.id.relate_ll).setVisibility(View.GONE);
				findViewById(R.id.relate_line).setVisibility(View.GONE);
				findViewById(R.id.relate_tip).setVisibility(View.GONE);
			}
		}
		initAmtEdit = (FormEditText ) findViewById(R.id.initAmt);
		comTelEdit = (FormEditText ) findViewById(R.id.comTel);
		linkEdit = (FormEditText ) findViewById(R.id.link);
		telEdit = (FormEditText ) findViewById(R.id.Tel);
		faxEdit = (FormEditText ) findViewById(R.id.fax);
		emailEdit = (FormEditText ) findViewById(R.id.email);
		zipCodeEdit = (FormEditText ) findViewById(R.id.zipCode);
		qqEdit = (FormEditText ) findViewById(R.id.QQ);
		addressEdit = (FormEditText ) findViewById(R.id.address);
		remarkEdit = (FormRemarkEditText ) findViewById(R.id.remark);
		contactGroup = (LinearLayout) findViewById(R.id.contact_group);
		comContactGroup = (LinearLayout) findViewById(R.id.com_contact_group);
		defaultLabel = (TextView) findViewById(R.id.is_default_label);
		shareLabel = (TextView) findViewById(R.id.is_share_label);
		typeLabel = (TextView) findViewById(R.id.type);
		deleteLayout = (LinearLayout) findViewById(R.id.delete_contacts);
		openLinkLayout = (LinearLayout) findViewById(R.id.open_link);

		deleteLayout.setOnClickListener(this);
		classDropDown.setOnClickListener(this);
		relatedDropDown.setOnClickListener(this);
		openLinkLayout.setOnClickListener(this);

		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		boolean canOperate = true;
		if (isEditMode) {
			// A missing CanOperate extra counts as true, so the edit button depends only on the
			// edit permission.
			if (getIntent().hasExtra("CanOperate")) {
				canOperate = getIntent().getBooleanExtra("CanOperate", true);
			}
			// The delete row stays hidden in the read-only view; setupModeViews shows it again in
			// the editable form when the user has delete permission.
			deleteLayout.setVisibility(View.GONE);
			if(isCustom&&PermissionUtil.hasPermission(customerPermission,PermissionUtil.PERM_EDIT)&&canOperate){
				// Switching to edit reuses the loaded detail: setupModeViews reaches fillForm,
				// which refills the now-unlocked fields from lastResponse.
				titleBar.setRightFirstButton(R.drawable.title_edit_btn, new OnClickListener() {
					
					public void onClick(View v) 
					{							
						isEditMode = false;
						querySOBState();
						
						setupModeViews();
					}
				},"编辑信息");
			}
			if(!isCustom&&PermissionUtil.hasPermission(supplierPermission,PermissionUtil.PERM_EDIT)&&canOperate){
				titleBar.setRightFirstButton(R.drawable.title_edit_btn, new OnClickListener() {
					
					public void onClick(View v) 
					{							
						isEditMode = false;
						querySOBState();
						
						setupModeViews();
					}
				},"编辑信息");
			}
			// Only existing records request a detail; new ones start blank apart from the bill
			// number and default class.
			loadDetail();
		}
		
		querySOBState();

		typeImage = (ImageView) findViewById(R.id.type_img);
		typeImage.setOnClickListener(this);

		defaultImage = (ImageView) findViewById(R.id.default_img);
		shareImage = (ImageView) findViewById(R.id.share_img);
		defaultImage.setOnClickListener(this);
		shareImage.setOnClickListener(this);
		setupModeViews();
		
		// A new record starts unshared and the config reply may switch sharing on; an existing
		// record takes IsShared from fillForm instead.
		if(!isEditMode){
			requestShareConfig();
		}
		
		updateInitAmtVisibility();
		
		//客户账期设置相关控件初始化并设置监听---开始---
		accountManageLayout=(LinearLayout) findViewById(R.id.ll_account_manage);	
		bindAccountViews();//绑定页面控件
		// Customers start a chain of replies: the enabled flag, then the default terms, then
		// setupAccountListeners. Once terms are loaded, the chain is skipped and the cached state
		// is reapplied, which setupAccountListeners does only in the editable form.
		if(isCustom){
			if(!accountLoaded){
				//获取是否开启账期管理
				customerBiz.queryAccountManageEnabled();
			}else{
				setupAccountListeners();
			}	
		}else{
			accountManageLayout.setVisibility(View.GONE);
		}
		//客户账期设置相关控件初始化并设置监听---结束---
	}

	/**
	 * The config key depends on the record type; the ACTION_CONFIG reply in handle can only raise
	 * isShared to "1", never lower it.
	 */
	private void requestShareConfig(){
		try {
			if(isCustom)
				commonBusiness.queryConfig("IsShareCustomer");
			else
				commonBusiness.queryConfig("IsShareSupplier");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on first layout, after the edit button and after a type switch. Sharing and class are
	 * reset first; fillForm or the default-class reply then restores them, so this order has to
	 * stay. Titles, labels and save or delete buttons depend on isCustom, whether a record exists,
	 * and isEditMode.
	 */
	private void setupModeViews(){
		TextView typeText = (TextView) findViewById(R.id.type_str);
		isShared = "0";
		shareImage.setImageResource(R.drawable.unable);
		classId = "";
		classDropDown.setTextValue("",true);
		initAmtEdit.setVisibility(View.VISIBLE);

		if(isCustom){
			relatedDropDown.setLabel("关联供应商");
			shareLabel.setText("共享客户给其他门店");
			((TextView)findViewById(R.id.label1)).setText("从电话本导入客户信息");
			((TextView)findViewById(R.id.label3)).setText("当客户同时又是您的供应商，建议您关联到该供应商。关联后可以灵活地互相抵消欠款。（一个客户可以关联一个供应商）");

			defaultLabel.setText("默认客户");
			if(StringUtils.isNotEmpty(recordId)){
				if(isEditMode){
					titleBar.setTitle("客户详细");
				}else{
					openLinkLayout.setVisibility(View.VISIBLE);
					titleBar.setTitle("编辑客户");
					// The reset above cleared classId and isShared; fillForm puts back the
					// record's own values.
					fillForm();
					titleBar.setRightFirstButton(R.drawable.title_finish_btn, new OnClickListener() {

						public void onClick(View v) {
							submitForm();
						}
					},"保存");
					((TextView)findViewById(R.id.delete_btn_text)).setText("删除客户");
					// The delete row appears only in the editable form and only with delete
					// permission.
					if(PermissionUtil.hasPermission(customerPermission,PermissionUtil.PERM_DELETE))
						deleteLayout.setVisibility(View.VISIBLE);
				}
				typeImage.setVisibility(View.GONE);
				typeText.setVisibility(View.VISIBLE);
				typeText.setText("客户");
			}else {
				titleBar.setTitle("新增客户");
				// New records ask the server for a bill number; the reply lands in codeEdit
				// through fillAccountInfo.
				requestBillSettings();
				openLinkLayout.setVisibility(View.VISIBLE);
				typeImage.setImageResource(R.drawable.client);
				typeImage.setVisibility(View.VISIBLE);
				typeText.setVisibility(View.GONE);
				titleBar.setRightFirstButton(R.drawable.title_finish_btn, new OnClickListener() {

					public void onClick(View v) {
						submitForm();
					}

				},"保存");

				try {
					// The default class is looked up by the session branch; the reply fills
					// classId only when its list has at least one entry, taking the first.
					classBiz.queryDefaultClass(AppSession.getInstance().getBranchId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else {
			relatedDropDown.setLabel("关联客户");
			defaultLabel.setText("默认供应商");
			shareLabel.setText("共享供应商给其他门店");
			((TextView)findViewById(R.id.label1)).setText("从电话本导入供应商信息");
			((TextView)findViewById(R.id.label3)).setText("当供应商同时又是您的客户，建议您关联到该客户。关联后可以灵活地互相抵消欠款。（一个客户可以关联一个供应商）");
			if(StringUtils.isNotEmpty(recordId)){
				if(isEditMode){
					titleBar.setTitle("供应商详细");
					// A supplier's initial amount is always shown in the read-only view.
					findViewById(R.id.initAmt).setVisibility(View.VISIBLE);
				}else{
					openLinkLayout.setVisibility(View.VISIBLE);
					fillForm();
					
					titleBar.setTitle("编辑供应商");
					titleBar.setRightFirstButton(R.drawable.title_finish_btn, new OnClickListener() {
						
						public void onClick(View v) {
							submitForm();
						}
					},"保存");
					((TextView)findViewById(R.id.delete_btn_text)).setText("删除供应商");
					if(PermissionUtil.hasPermission(supplierPermission,PermissionUtil.PERM_DELETE))
						deleteLayout.setVisibility(View.VISIBLE);
				}
				typeImage.setVisibility(View.GONE);
				typeText.setVisibility(View.VISIBLE);
				typeText.setText("供应商");
			}else{
				titleBar.setTitle("新增供应商");
				openLinkLayout.setVisibility(View.VISIBLE);
				requestBillSettings();
				typeImage.setImageResource(R.drawable.supplier);
				typeImage.setVisibility(View.VISIBLE);
				typeText.setVisibility(View.GONE);
				titleBar.setRightFirstButton(R.drawable.title_finish_btn, new OnClickListener() {
					
					public void onClick(View v) {
						submitForm();
					}
				},"保存");

				try {
					classBiz.queryDefaultClass(AppSession.getInstance().getBranchId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shown when the user holds the initial-amount permission for the current type or the record
	 * is read-only; for example, a user without that permission creating a record does not see the
	 * field. It runs after setupModeViews, which had made the field visible.
	 */
	private void updateInitAmtVisibility(){
		if(isCustom)
		{
			if(PermissionUtil.hasPermission(customerPermission,PermissionUtil.PERM_INIT_AMOUNT) || isEditMode)
				findViewById(R.id.initAmt).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.initAmt).setVisibility(View.GONE);
		}else
		{
			if(PermissionUtil.hasPermission(supplierPermission,PermissionUtil.PERM_INIT_AMOUNT) || isEditMode)
				findViewById(R.id.initAmt).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.initAmt).setVisibility(View.GONE);
		}
	}

	/**
	 * Requests a bill number with type "1" for customers and "2" for suppliers, scoped to the
	 * session company and user.
	 */
	private void requestBillSettings(){
		try {
			String type = "2";
			if(isCustom)
				type="1";
			String companyId = AppSession.getInstance().getCompanyId();
			String userId = AppSession.getInstance().getUserId();
			commonBusiness.queryBillNo(type, companyId, userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * 账期起始日有效性验证
	 * @return -- true--有效
	 * 			    false--无效
	 */
	private boolean isStartDateValid(){
		// Valid when the start date lies between 2010-01-01 and today, both ends inclusive,
		// because the test uses strict before and after. A start date of today, parsed as
		// midnight, is not after the current moment and so passes, while 2009-12-31 fails.
		// Unparseable text falls back to the default 2016-01-01.
		boolean isValid=false;
		Date startDateLimitLower,startDateLimitUpper;
		Date dateTemp;
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		dateTemp=null;
		try {
			dateTemp=sdf.parse(accountStartDay.getText());
			startDateLimitLower=sdf.parse("2010-01-01");
		} catch (ParseException e) {
			e.printStackTrace();
			startDateLimitLower=null;
		}
		if(dateTemp==null){
			dateTemp=DateUtil.parseDate("2016-01-01");
			startDateLimitLower=DateUtil.parseDate("2010-01-01");
		}
		if(!(dateTemp.before(startDateLimitLower)||dateTemp.after(today))){
			isValid=true;
		}
		return isValid;
	}
	
	/**
	 * 首个账期结算日验证
	 * @return -- true--有效
	 * 			    false--无效
	 */
	private boolean isSettleDateValid(){
		// Expects accountPeriodEdit to hold a whole number. For period P the window runs from
		// addMonths(start, P) to addDays(addMonths(start, 2P), -1); with P = 3 that is start plus
		// three months up to one day before start plus six months. The bounds are kept in fields
		// for submitForm's message.
		boolean isValid=false;
		//结算日应在[起始日+周期]~[起始日+2*周期-1天]之间
		Date startDate,dateTemp;
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		try {
			startDate=sdf.parse(accountStartDay.getText());
			settleDateLower=DateUtil.addMonths(startDate, Integer.valueOf(accountPeriodEdit.getText().toString()));
			settleDateUpper=DateUtil.addMonths(startDate,2*Integer.valueOf(accountPeriodEdit.getText().toString()));
			settleDateUpper=DateUtil.addDays(settleDateUpper, -1);
			dateTemp=sdf.parse(accountSettleDay.getText());
		} catch (ParseException e) {
			e.printStackTrace();
			dateTemp=null;
		}
		// A date that will not parse is replaced by the defaults of start 2016-01-01, period 1 and
		// settle date 2016-02-15, so the check still yields a result.
		if(dateTemp==null){
			startDate=DateUtil.parseDate("2016-01-01");
			dateTemp=DateUtil.parseDate("2016-02-15");
			settleDateLower=DateUtil.addMonths(startDate, Integer.valueOf("1"));
			settleDateUpper=DateUtil.addMonths(startDate,2*Integer.valueOf("1"));
			settleDateUpper=DateUtil.addDays(settleDateUpper, -1);
		}
		if(!(dateTemp.before(settleDateLower)||dateTemp.after(settleDateUpper))){
			isValid=true;
		}
		return isValid;
	}
	
	private void setupAccountListeners(){
		// Does nothing in the read-only view. In the editable form, it rebinds the term widgets
		// and attaches the switch toggles, the plus and minus buttons and both text watchers.
		if(!isEditMode){
			bindAccountViews();
			
			generalAccountSwitch.setEditableState(true, false);
			//切换是否通用账期
			generalAccountSwitch.setStateClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleGeneralAccount();
				}
			});
			//设置账期启用
			accountManageSwitch.setStateClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleAccountEnabled();
				}
			});
			//添加账期
			addButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Empty or single-space text shows a toast instead of changing the period. The
					// plus button stops at "12", so 12 stays 12 while 5 becomes 6.
					if(!StringUtils.isEmpty(accountPeriodEdit.getText().toString())&&!" ".equals(accountPeriodEdit.getText().toString())){
						if(!"12".equals(accountPeriodEdit.getText().toString())){
							accountPeriodEdit.setText((Integer.valueOf(accountPeriodEdit.getText().toString())+1)+"");
						}
						updatePeriodButtons();
					}else{
						ToastUtil.show(CustomSupplierDetailActivity.this, "请先输入账期", Toast.LENGTH_LONG);
					}
				}
	        });
			//减少账期
			minusButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!StringUtils.isEmpty(accountPeriodEdit.getText().toString())&&!" ".equals(accountPeriodEdit.getText().toString())){
						// The minus button stops at "1", so 1 stays 1 while 2 becomes 1; the
						// button styles are refreshed either way.
						if(!"1".equals(accountPeriodEdit.getText().toString())){
							accountPeriodEdit.setText((Integer.valueOf(accountPeriodEdit.getText().toString())-1)+"");
						}
						updatePeriodButtons();
					}else{
						ToastUtil.show(CustomSupplierDetailActivity.this, "请先输入账期", Toast.LENGTH_LONG);
					}
				}
			});
			//通用账期变化监听
			accountPeriodEdit.addTextChangedListener(new AccountPeriodWatcher(this));
			//信用额度框变化监听
			lineOfCredit.setTxtValueHint("不填视为无信用额度限制");
			lineOfCredit.addValueWatcher(new CreditLimitWatcher(this));
			// Before any record terms are loaded, the form starts disabled and on the general
			// option. After a load, it reapplies the cached enabled and general state, and
			// setGeneralAccount then swaps in the general data if that option is on.
			if(!accountLoaded){
				setAccountEnabled(false);
				setGeneralAccount(true);	
			}
			if(accountLoaded){
				if(accountManageOn){
					accountManageLayout.setVisibility(View.VISIBLE);
				}
				applyAccountInfo(specialAccountData);
				setAccountEnabled(accountEnabled);
				setGeneralAccount(isGeneralAccount);
			}
		}
	}
	
	/**
	 * Safe to call repeatedly because findViewById returns the same views; it runs from initViews,
	 * setupAccountListeners and the customer detail reply, which each need these fields bound
	 * first.
	 */
	private void bindAccountViews() {
		accountManageSwitch=(DropDownView) findViewById(R.id.account_manage_switch);
		generalAccountSwitch=(DropDownView) findViewById(R.id.general_account_switch);
		generalAccountSwitch.setForAccount(true);
		addButton=(Button) findViewById(R.id.btn_add);
		minusButton=(Button) findViewById(R.id.btn_minus);
		accountPeriodEdit=(EditText) findViewById(R.id.et_account_period);
		accountStartDay=(DropDownView) findViewById(R.id.account_start_day);
		accountSettleDay=(DropDownView) findViewById(R.id.account_settle_day);
		lineOfCredit=(FormEditText) findViewById(R.id.line_of_credit);
		lineOfCredit.setNoLimited(true);
		accountManageTipLayout=(LinearLayout) findViewById(R.id.ll_account_manage_tip);
		accountLayout=(LinearLayout) findViewById(R.id.ll_account);
	}

	/**
	 * 从后台响应数据设置账期相关信息
	 * @throws JSONException
	 */
	private void applyAccountResponse() throws JSONException{
		// Terms count as enabled only when APId is present and IsDelAP is "0". ApType "1" fills
		// the general cache and any other value fills the special one. For example, IsDelAP "0",
		// ApType "2", Period "3" and CreditLimit "0" give special terms of three months with an
		// empty limit, because "0" is shown as empty.
		JSONObject jsonObject=lastResponse.getJson().getJSONObject(ServerResponse.DATA);
		if(jsonObject.has("APId")&&"0".equals(jsonObject.getString("IsDelAP"))){
			//数据库账期未删除--表示有账期数据--账期启用
			accountEnabled=true;
			if("1".equals(jsonObject.getString("ApType"))){
				//商户通用账期
				isGeneralAccount=true;
				generalAccountData.update(jsonObject.getString("Period"), jsonObject.getString("StartDate"),jsonObject.getString("AccountDate"),jsonObject.getString("CreditLimit").equals("0")?"":jsonObject.getString("CreditLimit"));
			}else{
				//客户特殊账期
				isGeneralAccount=false;
				specialAccountData.update(jsonObject.getString("Period"), jsonObject.getString("StartDate"),jsonObject.getString("AccountDate"),jsonObject.getString("CreditLimit").equals("0")?"":jsonObject.getString("CreditLimit"));		
			}
		}else{
			//数据库账期不存在--数据库数据为删除--账期未启用
			accountEnabled=false;
		}
		accountLoaded=true;
		applyAccountState();
	}
	
	/**
	 * 设置账期相关控件状态
	 */
	private void applyAccountState(){
		if(accountEnabled){
			accountManageSwitch.setText("1");
			accountLayout.setVisibility(View.VISIBLE);
			if(isGeneralAccount){
				generalAccountSwitch.setText("1");
				applyAccountInfo(generalAccountData);
			}else{
				generalAccountSwitch.setText("0");
				applyAccountInfo(specialAccountData);
			}
			generalAccountSwitch.setEditableState(false, false);
			addButton.setVisibility(View.GONE);
			minusButton.setVisibility(View.GONE);
			accountPeriodEdit.setEnabled(false);
			accountStartDay.setEditableState(false, false);
			accountStartDay.setArrawVisible(false);
			accountSettleDay.setEditableState(false, false);
			accountSettleDay.setArrawVisible(false);
			lineOfCredit.setEditMode(false, false);
			accountManageTipLayout.setVisibility(View.GONE);
		}else{
			accountManageSwitch.setText("0");
		}
		accountManageSwitch.setEditableState(false, false);
	}
	
	/**
	 * 设置账期是否启用
	 */
	final void toggleAccountEnabled(){
		setAccountEnabled(!accountEnabled);
	}
	
	/**
	 * 选择是否通用账期
	 */
	final void toggleGeneralAccount(){
		setGeneralAccount(!isGeneralAccount);
	}
	
	/**
	 * 更新通用账期按钮样式
	 */
	final void updatePeriodButtons(){
		// Called only with all-digit text. For 1, plus is active and minus inactive; for 2 to 11,
		// both are active; for 12, plus is inactive. Any other number, such as 0 or 20, leaves the
		// button styles unchanged.
		int periodNum=Integer.valueOf(accountPeriodEdit.getText().toString());
		if(periodNum>1&&periodNum<12){
			addButton.setBackgroundResource(R.drawable.plus_btn_true);
			minusButton.setBackgroundResource(R.drawable.short_btn_true);
		}else if(periodNum==1){
			addButton.setBackgroundResource(R.drawable.plus_btn_true);
			minusButton.setBackgroundResource(R.drawable.short_btn_false);
		}else if(periodNum==12){
			addButton.setBackgroundResource(R.drawable.plus_btn_false);
			minusButton.setBackgroundResource(R.drawable.short_btn_true);
		}
	}
	
	/**
	 * The reply arrives in handle as ClientPayableService.ACTION_DETAIL or
	 * SupplierService.ACTION_DETAIL.
	 */
	public void loadDetail()
	{
		try
		{
			if(isCustom)
				customerBiz.queryClient(recordId);
			else
				supplierBiz.querySupplier(recordId);
		}catch(JSONException jex)
		{
			jex.printStackTrace();
		}
	}

	/**
	 * Handles the bill-number reply by writing its BillNo into the code field.
	 */
	public void fillAccountInfo(ServerResponse r) throws JSONException
	{
		JSONObject o = r.getJson().getJSONObject("Data");
		String billNo = o.getString("BillNo");
		codeEdit.setText(billNo);
	}
	
	/**
	 * Checks run in this order: empty period, credit-limit range, FieldValidator rules, start
	 * date, settle date, and finally the double-submit guard; the first failure shows an alert and
	 * nothing is sent. Term widgets are checked for suppliers too, but only the customer save
	 * sends term values.
	 */
	public void submitForm()
	{
		try
		{
			String name = nameEdit.getText().toString();
			
			JSONArray formValidator = new JSONArray();
			formValidator.put(new JSONObject().put(FieldValidator.LABEL, "名称").put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, name));
			
			String code = codeEdit.getText().toString();
			formValidator.put(new JSONObject().put(FieldValidator.LABEL, "编号").put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, code));
			
			formValidator.put(new JSONObject().put(FieldValidator.LABEL, "分类").put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, classId).put(FieldValidator.INPUT_KIND, 2));

			String initAmt = initAmtEdit.getText().toString();
			String comTel = comTelEdit.getText().toString();
			String link = linkEdit.getText().toString();
			String tel = telEdit.getText().toString();
			formValidator.put(new JSONObject().put(FieldValidator.LABEL, "期初欠款").put(FieldValidator.REQUIRED, false).put(FieldValidator.VALUE, initAmt).put(FieldValidator.TYPE, 10));
			String fax = faxEdit.getText().toString();
			String email = emailEdit.getText().toString();
			String zipCode = zipCodeEdit.getText().toString();
			String qq = qqEdit.getText().toString();
			String address = addressEdit.getText().toString();
			String remark = remarkEdit.getText().toString();

			String companyId = AppSession.getInstance().getCompanyId();
			String userId = AppSession.getInstance().getUserId();
			String branchId = "";
			// With site term management off, the form validates and sends the general cache, or
			// the AccountInfo defaults if no default-account reply arrived.
			if(!accountManageOn){
				//站点未开启账期管理时使用通用账期数据
				applyAccountInfo(generalAccountData);
			}
			String period=accountPeriodEdit.getText().toString();
			if(StringUtils.isEmpty(period)){
				alert("账期周期未填");
				return;
			}
			String startDate=accountStartDay.getText();
			String accountDate=accountSettleDay.getText();
			String creditLimit=lineOfCredit.getText();
			// A non-empty limit must be above 0 and below 1E09: "0" and "1000000000" are rejected,
			// while "999999999.99" passes.
			if(StringUtils.isNotEmpty(creditLimit)&&(StringUtils.toDouble(creditLimit)>=1E09||StringUtils.toDouble(creditLimit)<=0.0)){
				alert("信用额度填值必须在0-10亿之间");
				return;
			}
			formValidator.put(new JSONObject().put(FieldValidator.LABEL, "信用额度").put(FieldValidator.REQUIRED, false).put(FieldValidator.VALUE, creditLimit).put(FieldValidator.TYPE, 4));
			
			// A BranchId extra takes precedence; an absent or empty one falls back to the session
			// branch.
			if(getIntent().hasExtra("BranchId"))
			{
				branchId = getIntent().getStringExtra("BranchId");
			}
			
			if(StringUtils.isEmpty(branchId))
			{
				branchId = AppSession.getInstance().getBranchId();
			}
			
			String operatorId = AppSession.getInstance().getOperatorId();
			
			formValidator.put(new JSONObject().put(FieldValidator.LABEL, "传真地址").put(FieldValidator.REQUIRED, false).put(FieldValidator.VALUE, fax).put(FieldValidator.TYPE, 8));
			formValidator.put(new JSONObject().put(FieldValidator.LABEL, "邮箱").put(FieldValidator.REQUIRED, false).put(FieldValidator.VALUE, email).put(FieldValidator.TYPE, 2));
			formValidator.put(new JSONObject().put(FieldValidator.LABEL, "邮编").put(FieldValidator.REQUIRED, false).put(FieldValidator.VALUE, zipCode).put(FieldValidator.TYPE, 3));
			
			JSONObject errorO = FieldValidator.validate(formValidator);
			if(!errorO.getBoolean(FieldValidator.VALID))
			{
				alert(errorO.getString(FieldValidator.MESSAGE));
			}else{
				//账期起始日有效性验证
				if(!isStartDateValid()){
					alert("首个账期起始日应在2010-01-01~"+new SimpleDateFormat("yyyy-MM-dd").format(today)+"之间");
					return;
				}
				//首个账期结算日验证
				if(!isSettleDateValid()){
					alert("首个账期结算日期应在"+new SimpleDateFormat("yyyy-MM-dd").format(settleDateLower)+"~"+new SimpleDateFormat("yyyy-MM-dd").format(settleDateUpper)+"之间");
					return;
				}
				// The flag is cleared only in handle, so a save that never gets a reply blocks
				// further saves on this screen.
				if(isSubmitting == false)
				{
					isSubmitting = true;
					if(isCustom)
					{
						// Term flags are sent as accountEnabled "1" or "0" and the term kind as
						// "1" for general or "2" for special.
						customerBiz.saveClient(recordId, name, code,
								classId, relateId, defaultOption, isShared,
								initAmt, comTel, link, tel, 
								fax, email, zipCode, qq, address, remark,
								companyId, userId, operatorId,
								branchId,accountEnabled?"1":"0",isGeneralAccount?"1":"2",period,startDate,accountDate,creditLimit);
					}else
					{
						supplierBiz.saveSupplier(recordId, name, code,
								classId, relateId, defaultOption, isShared,
								initAmt, comTel, link, tel, 
								fax, email, zipCode, qq, address, remark,
								companyId, userId, operatorId, branchId);
					}
				}else
				{
					ToastUtil.show(this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_SHORT);
				}
			}
		}catch(JSONException jex)
		{
			jex.printStackTrace();
		}
	}

	/**
	 * Stores the integer Data of the state reply into the inherited state field.
	 */
	public void onStateResponse(ServerResponse r) throws JSONException
	{
		JSONObject o = r.getJson();
		state = o.getInt(ServerResponse.DATA);
	}

	public void fillForm()
	{
		try {
			// For a user who is not an admin, a record from another branch, compared
			// case-insensitively, has the title bar's first right button disabled. Name, code,
			// ClassId, DefaultOption and IsShared are read with getString, so a missing key throws
			// JSONException, which is caught at the end and leaves the form partly filled.
			JSONObject o = lastResponse.getJson().getJSONObject("Data");
			String validStr = o.getString("BranchId");
			if (!AppSession.getInstance().isAdmin()) {
				if (!validStr.toLowerCase().equals(
						AppSession.getInstance().getBranchId().toLowerCase())) {
					titleBar.setBtnRightFirst(false);
				}
			}
			String name = "";
			String code = "";
			String initAmt = "";
			String comTel = "";
			String link = "";
			String tel = "";
			String fax = "";
			String email = "";
			String zipCode = "";
			String qq = "";
			String address = "";
			String remark = "";
			
			if(o.has("RelateId"))
				relateId = o.getString("RelateId");
			if(o.has("RelateName"))
				relateName = o.getString("RelateName");

			// Customer and supplier replies use different keys, Client* against Supplier* and
			// InitReceAmt against InitPayAmt, while CompanyTel, ClassId, DefaultOption and
			// IsShared are shared.
			if (isCustom) {
				name = o.getString("ClientName");
				code = o.getString("ClientCode");
				if(o.has("InitReceAmt"))
					initAmt = o.getString("InitReceAmt");
				if (o.has("CompanyTel"))
					comTel = o.getString("CompanyTel");
				if (o.has("ClientLink"))
					link = o.getString("ClientLink");
				if (o.has("ClientTel"))
					tel = o.getString("ClientTel");
				if (o.has("ClientFax"))
					fax = o.getString("ClientFax");
				if (o.has("ClientEmail"))
					email = o.getString("ClientEmail");
				if (o.has("ClientZipCode"))
					zipCode = o.getString("ClientZipCode");
				if (o.has("ClientQQ"))
					qq = o.getString("ClientQQ");
				if (o.has("ClientAddress"))
					address = o.getString("ClientAddress");
				if (o.has("ClientRemark"))
					remark = o.getString("ClientRemark");
				if(o.has("Ext1") && o.getString("Ext1") != null)
					extValue = StringUtils.toInt(o.getString("Ext1"));
				
				classId = o.getString("ClassId");
				if(o.has("ClassName"))
					className = o.getString("ClassName");
				defaultOption = o.getString("DefaultOption");
				isShared = o.getString("IsShared");

			} else {
				name = o.getString("SupplierName");
				code = o.getString("SupplierCode");
				if(o.has("InitPayAmt"))
					initAmt = o.getString("InitPayAmt");
				if (o.has("CompanyTel"))
					comTel = o.getString("CompanyTel");
				if (o.has("SupplierLink"))
					link = o.getString("SupplierLink");
				if (o.has("SupplierTel"))
					tel = o.getString("SupplierTel");
				if (o.has("SupplierFax"))
					fax = o.getString("SupplierFax");
				if (o.has("SupplierEmail"))
					email = o.getString("SupplierEmail");
				if (o.has("SupplierZipCode"))
					zipCode = o.getString("SupplierZipCode");
				if (o.has("SupplierQQ"))
					qq = o.getString("SupplierQQ");
				if (o.has("SupplierAddress"))
					address = o.getString("SupplierAddress");
				if (o.has("SupplierRemark"))
					remark = o.getString("SupplierRemark");
				
				classId = o.getString("ClassId");
				if(o.has("ClassName"))
					className = o.getString("ClassName");
				defaultOption = o.getString("DefaultOption");
				isShared = o.getString("IsShared");
			}

			nameEdit.setText(name);
			codeEdit.setText(code);
			initAmtEdit.setText(initAmt);
			initAmtEdit.setVisibility(View.VISIBLE);
			comTelEdit.setText(comTel);
			linkEdit.setText(link);
			telEdit.setText(tel);
			faxEdit.setText(fax);
			emailEdit.setText(email);
			zipCodeEdit.setText(zipCode);
			qqEdit.setText(qq);
			addressEdit.setText(address);
			remarkEdit.setText(remark);
			
			if("1".equals(defaultOption))
			{
				this.defaultImage.setImageResource(R.drawable.able);
				((TextView)findViewById(R.id.is_default_text)).setText("启用");
			}else
			{
				this.defaultImage.setImageResource(R.drawable.unable);
				((TextView)findViewById(R.id.is_default_text)).setText("停用");
			}
			
			if("1".equals(isShared))
			{
				this.shareImage.setImageResource(R.drawable.able);
				((TextView)findViewById(R.id.is_share_text)).setText("启用");
			}else
			{
				this.shareImage.setImageResource(R.drawable.unable);
				((TextView)findViewById(R.id.is_share_text)).setText("停用");
			}

			// The read-only view locks every field, shows text states instead of toggle images and
			// adds call, message and add-contact shortcuts for each non-empty phone. The editable
			// form unlocks the fields and hides those shortcuts.
			if (isEditMode) {
				
				classDropDown.setTextValue(className, false);
				classDropDown.setEditableState(false, false);
				relatedDropDown.setTextValue(relateName, false);
				relatedDropDown.setEditableState(false, false);
				
				nameEdit.setEditMode(false,true);
				initAmtEdit.setEditMode(false,false);
				comTelEdit.setEditMode(false,false);
				linkEdit.setEditMode(false, false);
				telEdit.setEditMode(false, false);
				faxEdit.setEditMode(false, false);
				emailEdit.setEditMode(false, false);
				zipCodeEdit.setEditMode(false, false);
				qqEdit.setEditMode(false, false);
				addressEdit.setEditMode(false, false);
				// When both phones are present, contactTel and the related fields end up holding
				// the personal phone, because that block runs second.
				if(StringUtils.isNotEmpty(comTel)){
					comContactGroup.setVisibility(View.VISIBLE);
					contactTel = comTel;
					contactLink = link;
					contactName = name;
					final String phoneNumber = comTel;
					LinearLayout llPhone = (LinearLayout) findViewById(R.id.com_phone);
					LinearLayout llMessage = (LinearLayout) findViewById(R.id.com_messgage);
					LinearLayout llNameCard = (LinearLayout) findViewById(R.id.com_name_card);
					llPhone.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_CALL);  
							intent.setData(Uri.parse("tel:"+phoneNumber));  
							// ACTION_CALL needs the call-phone permission; a failure to start the
							// call is caught and only printed.
							try {
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					
					llMessage.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW);  
							intent.setData(Uri.parse("smsto:"+phoneNumber));
							startActivity(intent);
						}
					});
					
					llNameCard.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(View v) {
							// Opens the system insert-contact screen prefilled with this phone and
							// the name currently in nameEdit.
							Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
							intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
							intent.putExtra(ContactsContract.Intents.Insert.NAME, nameEdit.getText().toString());
							startActivity(intent);  
						}
					});
				}
				if(StringUtils.isNotEmpty(tel)){
					contactGroup.setVisibility(View.VISIBLE);
					contactTel = tel;
					contactLink = link;
					contactName = name;
					final String phoneNumber = tel;
					LinearLayout llPhone = (LinearLayout) findViewById(R.id.phone);
					LinearLayout llMessage = (LinearLayout) findViewById(R.id.messgage);
					LinearLayout llNameCard = (LinearLayout) findViewById(R.id.name_card);
					llPhone.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:"+phoneNumber));  
							try {
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					
					llMessage.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW);    
							intent.setData(Uri.parse("smsto:"+phoneNumber));
							startActivity(intent);
						}
					});
					
					llNameCard.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
							intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
							intent.putExtra(ContactsContract.Intents.Insert.NAME, nameEdit.getText().toString());
							startActivity(intent);  
						}
					});
				}
				
				this.findViewById(R.id.default_img).setVisibility(View.GONE);
				this.findViewById(R.id.is_default_text).setVisibility(View.VISIBLE);
				this.findViewById(R.id.share_img).setVisibility(View.GONE);
				this.findViewById(R.id.is_share_text).setVisibility(View.VISIBLE);
				
				remarkEdit.setCanEdit(false);
			} else {
				
				classDropDown.setTextValue(className, true);
				classDropDown.setEditableState(true, true);
				relatedDropDown.setTextValue(relateName, true);
				relatedDropDown.setEditableState(true,false);
				
				nameEdit.setEditMode(true,true);
				initAmtEdit.setEditMode(true,false);
				comTelEdit.setEditMode(true,false);
				linkEdit.setEditMode(true, false);
				telEdit.setEditMode(true,false);
				faxEdit.setEditMode(true, false);
				emailEdit.setEditMode(true, false);
				zipCodeEdit.setEditMode(true, false);
				qqEdit.setEditMode(true, false);
				addressEdit.setEditMode(true, false);

				contactGroup.setVisibility(View.GONE);
				comContactGroup.setVisibility(View.GONE);
				
				this.findViewById(R.id.default_img).setVisibility(View.VISIBLE);
				this.findViewById(R.id.is_default_text).setVisibility(View.GONE);
				this.findViewById(R.id.share_img).setVisibility(View.VISIBLE);
				this.findViewById(R.id.is_share_text).setVisibility(View.GONE);
				
				remarkEdit.setCanEdit(true);
			}

		} catch (JSONException jex) {
			jex.printStackTrace();
		}
	}

	public void finishWithRefresh()
	{
		// Raises the list's reload flag before finishing so the list screen refreshes.
		BaseTabListActivity.needReload = true;
		finish();
	}
	
	@Override
	public void handle(Object r, MessageType msgType) 
	{
		try
		{
			if(r instanceof ServerResponse)
			{
				ServerResponse response = (ServerResponse)r;
				// A failed reply of any action is shown as a dialog; failed saves also clear
				// isSubmitting so the user can try again.
				if(response.getJson().getBoolean(ServerResponse.SUCCESS))
				{
					if(ClientPayableService.ACTION_SAVE.equals(response.getAction()))
					{
						ToastUtil.show(this, response.getJson().getString(ServerResponse.MESSAGE), Toast.LENGTH_SHORT);
						BaseTabListActivity.needReload = true;
						BaseListActivity.needReload = true;
						// An existing record is reloaded through loadIntentData and returns to its
						// read-only view; a new record finishes the screen instead.
						if(StringUtils.isNotEmpty(recordId))
							loadIntentData();
						else
							finishWithRefresh();
						isSubmitting = false;
					}else if(BorrowInService.ACTION_QUERY_STATE.equals(response.getAction()))
					{
						onStateResponse(response);
					}else if(ClientPayableService.ACTION_DETAIL.equals(response.getAction()))
					{
						// Only customer details carry term data: fillForm fills the fields, then
						// bindAccountViews makes sure the term widgets are bound before
						// applyAccountResponse writes to them.
						lastResponse = response;
						fillForm();
						//初始化账期控件
						bindAccountViews();
						//由响应数据设置账期信息，设置相关控件初始状态
						applyAccountResponse();
					}
					else if(ActionConstants.ACTION_BILL_NO.equals(response.getAction()))
					{
						fillAccountInfo(response);
					}
					else if(SupplierService.ACTION_DETAIL.equals(response.getAction()))
					{
						lastResponse = response;
						fillForm();
					}
					else if(SupplierService.ACTION_SAVE.equals(response.getAction()))
					{
						ToastUtil.show(this, response.getJson().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
						BaseTabListActivity.needReload = true;
						BaseListActivity.needReload = true;
						if(StringUtils.isNotEmpty(recordId))
							loadIntentData();
						else
							finishWithRefresh();
						
						isSubmitting = false;
					}
					else if(ClientPayableService.ACTION_DELETE.equals(response.getAction()) || SupplierService.ACTION_DELETE.equals(response.getAction()))
					{
						ToastUtil.show(baseAct, response.getJson().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
						finishWithRefresh();
					}
					else if(BorrowInService.ACTION_DEFAULT_CLASS.equals(response.getAction()))
					{
						JSONObject data = response.getJson().getJSONObject("Data");
						
						if(isCustom)
						{
							// Only the first class in the list is used, and an empty list leaves
							// classId unchanged.
							if(data.has("DefaulstClientClassList"))
							{
								JSONArray classs = data.getJSONArray("DefaulstClientClassList");
								if(classs.length() > 0)
								{
									classId = classs.getJSONObject(0).getString("ClassId");
									className = classs.getJSONObject(0).getString("ClassName");
									classDropDown.setSelectedValue(classId, className);
								}
							}
						}else
						{
							if(data.has("DefaulstSupplierClassList"))
							{
								JSONArray classs = data.getJSONArray("DefaulstSupplierClassList");
								if(classs.length() > 0)
								{
									classId = classs.getJSONObject(0).getString("ClassId");
									className = classs.getJSONObject(0).getString("ClassName");
									classDropDown.setSelectedValue(classId, className);
								}
							}
						}
					}else if(ActionConstants.ACTION_CONFIG.equals(response.getAction()))
					{
						JSONObject data = response.getJson().getJSONObject("Data");
						String value = data.getString("ConfigValue");
						// Any value other than "1" leaves isShared and its image as they are.
						if("1".equals(value))
						{
							isShared = "1";
							shareImage.setImageResource(R.drawable.able);
						}
					}else if(ClientPayableService.ACTION_DEFAULT_ACCOUNT.equals(response.getAction())){
						//账期设置相关控件赋值--开始
						accountManageLayout.setVisibility(View.VISIBLE);
						// The default-account reply shows the term block, fills the general cache
						// and then wires the editable controls.
						JSONObject dataJsobObject=response.getJson().getJSONObject(ServerResponse.DATA);
						// As in applyAccountResponse, a credit limit of "0" is shown as empty, meaning no limit.
						generalAccountData.update(dataJsobObject.getString("Period"), dataJsobObject.getString("StartDate"),dataJsobObject.getString("AccountDate"),dataJsobObject.getString("CreditLimit").equals("0")?"":dataJsobObject.getString("CreditLimit"));
						setupAccountListeners();
						//账期设置相关控件赋值--结束
					}else if(ClientPayableService.ACTION_ACCOUNT_MANAGE_ENABLED.equals(response.getAction())){
						//站点账期管理总开关查询结果响应
						accountManageOn=response.getJson().getBoolean(ServerResponse.DATA);
						// Only when the site setting is on does the chain continue to the
						// default-account query; otherwise the term block stays hidden.
						if(accountManageOn){	
							//设置开启，则查询站点默认账期数据
							customerBiz.queryDefaultAccount();
						}else{
							//设置未开启，不显示账期管理模块
							accountManageLayout.setVisibility(View.GONE);
						}
					}
					
				}
				else {
					if(SupplierService.ACTION_SAVE.equals(response.getAction()) || ClientPayableService.ACTION_SAVE.equals(response.getAction()) 
							){
						isSubmitting = false;
					}
						
					sendMessageToActivity(response.getJson().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
				}

			}
		}catch(JSONException jex)
		{
			jex.printStackTrace();
		}

	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The class branch is tested first, so result codes 3 or 4, or any RESULT_OK on request 1,
		// are read as a class choice; result code 5 is read as a related-record choice.
		if(3 == resultCode || 4 == resultCode || (1 == requestCode && RESULT_OK == resultCode))
		{
			classId = data.getStringExtra("ClassId");
			className = data.getStringExtra("ClassName");

			classDropDown.setTextValue(className, true);
		}else if(5 == resultCode)
		{
			relateId = data.getStringExtra("RelateId");
			relateName = data.getStringExtra("RelateName");

			relatedDropDown.setTextValue(relateName, true);
		}else {
			// request code 0 is the contact picker
			if (requestCode == 0) {

				// A cancelled contact pick returns with null data and skips the superclass call.
				if (data == null) {
					return;
				}

				Cursor c = null;
				try {
					Uri contactData = data.getData();
					// Reads only the first row. Any failure while reading leaves the fields as
					// they were, or with just the name set, and the cursor is closed in every
					// case.
					c = getContentResolver().query(contactData,
							CONTACT_PROJECTION, null, null, null);
					c.moveToFirst();

					// grab the phone number
					String contactNumber = c.getString(1);
					LogUtil.debug(logTag, contactNumber);
					// grab the contact name
					String contactName = c.getString(0);
					LogUtil.debug(logTag, contactName);
					
					nameEdit.setText(contactName);
					telEdit.setText(contactNumber);
					
				} catch (Exception e) {
					// errors while reading the picked contact are ignored
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		// Holds the delete prompt, which is filled only in the delete branch.
		String t="";
		switch(v.getId())
		{
			case R.id.default_img:
				if("1".equals(defaultOption))
				{
					this.defaultImage.setImageResource(R.drawable.unable);
					defaultOption = "0";
				}else
				{
					this.defaultImage.setImageResource(R.drawable.able);
					defaultOption = "1";
				}
				break;
			// The type image is visible only for new records. Switching needs edit permission for
			// the target type, then resets class and sharing, re-requests the bill number and
			// default class for that type, and asks for its sharing config.
			case R.id.type_img:
				if(isCustom){
					if(PermissionUtil.hasPermission(supplierPermission,PermissionUtil.PERM_EDIT)){
						typeImage.setImageResource(R.drawable.supplier);
						isCustom = false;
						setupModeViews();
						
						requestShareConfig();
					}else{
						ToastUtil.show(this, "您没有添加供应商的权限！", Toast.LENGTH_LONG);
					}
				}else{
					if(PermissionUtil.hasPermission(customerPermission,PermissionUtil.PERM_EDIT)){
						typeImage.setImageResource(R.drawable.client);
						isCustom = true;
						setupModeViews();
						
						requestShareConfig();
					}else{
						ToastUtil.show(this, "您没有添加客户的权限！", Toast.LENGTH_LONG);
					}
				}
				break;
			case R.id.open_link:
				// Request code 0 is what onActivityResult treats as a contact pick.
				Intent intent = new Intent(Intent.ACTION_PICK,
		                Uri.parse("content://com.android.contacts/data/phones"));
				startActivityForResult(intent, 0);
				break;
			case R.id.classId:
				// Both pickers open only in the editable form. The class picker gets ActionType 3
				// for customers or 4 for suppliers, and the related picker gets false for
				// customers or true for suppliers; both use request code 1.
				if(!isEditMode)
				{
					Intent nintent  = new Intent();
					nintent.putExtra("ClassId", classId);
					if(isCustom)
						nintent.putExtra("ActionType", 3);
					else
						nintent.putExtra("ActionType", 4);
					nintent.setAction(IntentActions.SELECT_CLASS);
					startActivityForResult(nintent, 1);
				}
				break;
			case R.id.share_img:
				if("1".equals(isShared))
				{
					this.shareImage.setImageResource(R.drawable.unable);
					isShared = "0";
				}else
				{
					this.shareImage.setImageResource(R.drawable.able);
					isShared = "1";
				}
				break;
			case R.id.relatedId:
				if(!isEditMode){
					Intent nintent  = new Intent();
					nintent.putExtra("Id", relateId);
					nintent.putExtra("Name", relateName);
					if(isCustom)
						nintent.putExtra("ActionType", false);
					else
						nintent.putExtra("ActionType", true);
					nintent.setAction(IntentActions.SELECT_RELATE);
					startActivityForResult(nintent, 1);
				}
				break;
			case R.id.delete_contacts:
				if(isCustom){
					t = "确定要删除当前的客户吗？";
				}else{
					t = "确定要删除当前的供应商吗？";
				}
				// The deletion happens in DeleteConfirmCallBack; its reply finishes the screen
				// through finishWithRefresh.
				confirm(t, new DeleteConfirmCallBack(this));
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before loadIntentData, whose initViews looks up the views.
		setContentView(R.layout.custom_supplier_save);
		
		loadIntentData();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back from an existing record's editable form reloads it read-only, dropping unsaved
		// edits; every other back press follows the default behaviour.
		if(keyCode == KeyEvent.KEYCODE_BACK && (!isEditMode) && StringUtils.isNotEmpty(recordId))
		{
			loadIntentData();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The account period box: the add and minus buttons follow the period typed.
	 */
	static class AccountPeriodWatcher implements TextWatcher {
		CustomSupplierDetailActivity activity;

		AccountPeriodWatcher(CustomSupplierDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only all-digit text reaches updatePeriodButtons, so an empty box while typing never
			// reaches its Integer.valueOf.
			if (s.toString().matches("\\d+"))
				activity.updatePeriodButtons();
		}
	}

	/**
	 * The credit limit is money: at most two decimals are kept as it is typed.
	 */
	static class CreditLimitWatcher implements TextWatcher {
		CustomSupplierDetailActivity activity;

		CreditLimitWatcher(CustomSupplierDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// For example, "12.345" has its dot at index 2 and three digits after it, so
			// everything from index 5 is deleted, leaving "12.34". The edit fires this watcher
			// again, and that second pass finds two decimals and stops.
			int dot = s.toString().indexOf('.');
			if (dot >= 0 && s.length() - dot - 1 > 2)
				s.delete(dot + 3, s.length());
		}
	}

	/**
	 * Deletes this client (or supplier) once the user confirms.
	 */
	static class DeleteConfirmCallBack implements DialogInterface.OnClickListener {
		CustomSupplierDetailActivity activity;

		DeleteConfirmCallBack(CustomSupplierDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Deletes by the activity's recordId according to its current type; the delete reply
			// is handled in handle.
			try {
				if (activity.isCustom)
					activity.customerBiz.deleteCustomer(activity.recordId);
				else
					activity.supplierBiz.deleteSupplier(activity.recordId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
