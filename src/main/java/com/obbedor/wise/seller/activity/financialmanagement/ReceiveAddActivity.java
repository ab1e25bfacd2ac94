/*
 * Records a receipt from a customer or a payment to a supplier, and also shows a saved one
 * read-only with print and void actions. onCreate reads the is_pay extra, binds the views and runs
 * initPage. With a BusiId extra the page asks for that bill and fillDetail fills and locks every
 * field; without it the page requests numbers, the default account and the contact list, and wires
 * the watchers that keep the totals current. Every server reply arrives in handle, which
 * dispatches on the action string, and picker screens report back through onActivityResult keyed
 * by request code. Saving runs in a fixed order: submit validates and sends the bill, the save
 * reply stores the new id and asks for the print setting, and handlePrintSetting either offers
 * printing or closes the page.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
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
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ReceivePayBillFieldKeys;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.service.BillListService;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.ProjectService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on the views that register this activity directly: handler, account, store,
 * the more-info toggles, the write-off bill pickers and the void button.
 */
public class ReceiveAddActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Menu code checked in onCreate for edit permission on receipts; when it is missing, the
	 * contact field cannot be edited.
	 */
	private String receiveMenuCode = "120101";
	/**
	 * Menu code checked in onCreate for edit permission on payments.
	 */
	private String payMenuCode = "120102";

	/**
	 * The three services stay null until initPage creates them, so no query can be sent before
	 * initPage runs.
	 */
	BorrowInService borrowInService = null;
	ProjectService projectService = null;
	ActionConstants commonBusiness = null;
	private TitleBarView titleBar = null;
	
	/**
	 * True for a payment to a supplier, false for a receipt from a customer; onCreate and initPage
	 * both overwrite it from the is_pay extra, which defaults to false.
	 */
	boolean isPay = true;
	
	/**
	 * Bound in onCreate before bindViews so the permission check there can already disable
	 * editing.
	 */
	FormCanEditSpinner contactSpinner = null;
	private FormEditText shouldMoneyView = null;
	private DropDownView accountView = null;//收款账户
	private DropDownView userView = null;//经手人
	private DropDownView dateView = null;
	FormEditText moneyView = null;
	FormEditText preferentialView = null;
	private FormEditText receiveNoView = null;
	/**
	 * An empty string means no handler is chosen, and submit's validator then rejects the form.
	 */
	private String userId = "";//经手人Id
	/**
	 * An empty string means no account is chosen; changing the store clears it again.
	 */
	private String accountId = "";//收款账户id
	/**
	 * While true, ContactTextWatcher keeps the picked bills and ContactFocusListener sends no debt
	 * query; queryContactDebt sets it, and handle clears it when a debt reply or a debt failure
	 * arrives.
	 */
	boolean suppressContactChange = false;
	/**
	 * Assigned only in add mode, so detail mode leaves it null.
	 */
	AutoCompleteTextView contactInput = null;
	/**
	 * The store the bill belongs to; it drives the contact, account and handler lists and is sent
	 * with the save, falling back to the session store when empty.
	 */
	private String branchId = "";//门店Id
	/**
	 * Set by fillDetail and passed to the print listeners, so printing before the detail reply
	 * arrives passes null.
	 */
	JSONObject detailJson = null;
	/**
	 * Id of the bill returned by the save reply, used by PrintConfirmListener to open the preview.
	 */
	String savedBillId = "";
	/**
	 * Blocks a second save while one is in flight; submit sets it before sending, and handle
	 * clears it on any failure reply and after the print-setting reply.
	 */
	private boolean submitting = false;
	
	/**
	 * Read-only display of totalAmt.
	 */
	FormEditText totalAmtView = null;
	/**
	 * Bills picked for write-off, each a JSON object holding its id, numbers, unpaid amount and
	 * this write-off amount; this array is what the save sends.
	 */
	JSONArray billList = new JSONArray();//单据列表
	/**
	 * Amount plus discount, e.g. 100 received with 5 discount gives 105; the picked write-offs may
	 * not exceed it.
	 */
	double totalAmt = 0; //  合计金额
	/**
	 * Receives the number that fillBillNo recognises as a customer or supplier code, and is sent
	 * with the save.
	 */
	private String billNo;
	/**
	 * Passed to the bill picker and updated from its result.
	 */
	private String accountDate;
	/**
	 * Sum of every picked bill's write-off amount; ClearAmountWatcher recomputes it and
	 * refreshBillList resets it to 0 before rebuilding rows.
	 */
	double writeOffTotal = 0;//总的核销金额
	private DropDownView storesView;//门店
	private String branchName = "";
	/**
	 * Filter state handed to the bill picker and read back from its result, so the picker reopens
	 * with the same choice.
	 */
	private boolean onlyShowOverdueRecord = true;
	/**
	 * Becomes true once the bill picker has returned, and is passed back to it on later opens.
	 */
	private boolean hasComeBillSelect = false;
	/**
	 * Bill id to the amount text the user typed; rows are rebuilt on every refresh, and this map
	 * lets a rebuilt row show the typed amount again.
	 */
	Map writeOffAmounts = new HashMap();   //单据核销
	
	/**
	 * Looks up the form views and attaches the click and value listeners; it needs the layout set,
	 * so onCreate calls it after setContentView and before initPage.
	 */
	private void bindViews()
	{
		this.titleBar = (TitleBarView)findViewById(R.id.titleBar);
		shouldMoneyView = (FormEditText) this.findViewById(R.id.receive_should_money);
		totalAmtView = (FormEditText) this.findViewById(R.id.total_amt);
		accountView = (DropDownView) this.findViewById(R.id.account);
		userView = (DropDownView) this.findViewById(R.id.receive_User);
		moneyView = (FormEditText)this.findViewById(R.id.receive_money);
		//收付款的本次实收与本次实付金额的值允许为负
		moneyView.setMoneyAllowNegtive(true);
		preferentialView = (FormEditText)this.findViewById(R.id.receive_preferential_money);
		//收付款的优惠金额允许为负
		preferentialView.setMoneyAllowNegtive(true);
		receiveNoView = (FormEditText)this.findViewById(R.id.receive_No);
		dateView = (DropDownView) this.findViewById(R.id.busi_date);
		userView.setOnClickListener(this);
		accountView.setOnClickListener(this);

        // Only a new bill recomputes totals as amounts change; in detail mode fillDetail sets
        // totalAmt itself and no watcher is attached.
        if(!getIntent().hasExtra("BusiId"))//当前是新增
        {
            moneyView.addValueWatcher(new MoneyChangeListener(this));//本次实收实付，优惠金额改变
            preferentialView.addValueWatcher(new PreferentialChangeListener(this));
        }
	}
	
	/**
	 * Relabels the receipt form for a payment and switches the contact field to suppliers;
	 * initPage calls it after setting the receipt labels so these texts win.
	 */
	private void showPayLabels()
	{
		contactSpinner.setTextHint("请输入/选择供应商");
        titleBar.setTitle("新增付款");
		contactSpinner.setLabel("供应商");
		contactSpinner.setViewType("3");
		shouldMoneyView.setLabel("应付欠款");
		accountView.setLabel("付款账户");
		moneyView.setLabel("本次实付");
		dateView.setLabel("付款日期");
        ((FormEditText) findViewById(R.id.once_pre_store)).setLabel("本次预付");
        ((TextView) findViewById(R.id.tv_select_title_two)).setText("选择应付单据");
	}
	
	/**
	 * Runs once from onCreate and splits into detail mode (BusiId extra present) or add mode, then
	 * applies the write-off and store rules that depend on session and version type.
	 */
	private void initPage(){

        // Shows the timeout dialog for an expired session, except when the version type is 2.
        if (PermissionUtil.getVersionType() != 2 && AppSession.getInstance().isExpired()) {
            showTimeoutDialog();
        }

        borrowInService = new BorrowInService(this);
        commonBusiness = new ActionConstants(this);
        projectService = new ProjectService(this);
        // Receipt labels are set first and showPayLabels overwrites them for a payment.
        titleBar.setTitle("新增收款");
        ((DropDownView) findViewById(R.id.busi_date)).setLabel("收款日期");
        ((FormEditText) findViewById(R.id.once_pre_store)).setLabel("本次预收");

        // Read again here because showPayLabels and the branches below depend on it.
        isPay = this.getIntent().getBooleanExtra("is_pay",false);

        if(isPay) {
            showPayLabels();
        }

        // Detail mode: the reply to queryDetail reaches fillDetail through handle.
        if(this.getIntent().hasExtra("BusiId")){

            // Missing extras default to operable and to no print override.
            boolean canOperate = true;
            boolean printBills = false;
            if(getIntent().hasExtra("CanOperate"))
                canOperate = getIntent().getBooleanExtra("CanOperate", true);
            if(getIntent().hasExtra("PrintBills"))
                printBills = getIntent().getBooleanExtra("PrintBills", true);
            //收付款详情
            if(isPay){
                titleBar.setTitle("付款单详细");
                // The payment print button needs both canOperate and print permission, while the
                // receipt button is also allowed when PrintBills is set.
                if(canOperate && PermissionUtil.hasPermission(payMenuId, PermissionUtil.PRINT_PERMISSION))
                    titleBar.setRightFirstButton(R.drawable.title_preview_btn, new PrintMenuListener(this), "打印");
            }else{
                titleBar.setTitle("收款单详细");
                if((canOperate || printBills) && PermissionUtil.hasPermission(receiveMenuId, PermissionUtil.PRINT_PERMISSION))
                    titleBar.setRightFirstButton(R.drawable.title_preview_btn, new ReceivePrintListener(this), "打印");
            }

            String busiId = this.getIntent().getStringExtra("BusiId");
            try {
                // Type "2" asks for a payment and "1" for a receipt; the same pair of codes is
                // used by save and delete.
                projectService.queryDetail(busiId, isPay?"2":"1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            //新增收款单
            titleBar.setRightFirstButton(R.drawable.title_finish_btn, new SaveClickListener(this),"保存");
            ((DropDownView)findViewById(R.id.busi_date)).setText(DateUtil.getToday());

            // The return value is not used here; canChangeStore shows its own dialogs when the
            // book is not open.
            canChangeStore();
            loadAccountSettings();

            // The editable inner field of the contact spinner, which takes the watchers for
            // typing, focus loss and selection.
            contactInput = contactSpinner.getValueView();

            contactInput.setFocusableInTouchMode(true);
            contactInput.addTextChangedListener(new ContactTextWatcher(this));
            contactInput.setOnFocusChangeListener(new ContactFocusListener(this));
            //选择供应商或客户
            contactInput.setOnItemClickListener(new ContactItemClickListener(this));
            // The caller preset a contact, so the contact is locked and the debt comes from the
            // TotalAmt extra instead of a query.
            if(this.getIntent().hasExtra("ContactName"))
            {
                // A head office keeps the caller's BranchId only when IsNotShare is true; e.g.
                // head office, BranchId B2 and IsNotShare false gives the session's own store.
                if(this.getIntent().hasExtra("BranchId")){
                    if(AppSession.getInstance().isHeadOffice()){
                        branchId = this.getIntent().getStringExtra("BranchId");
                        if(!this.getIntent().getBooleanExtra("IsNotShare",false)){
                            branchId = AppSession.getInstance().getBranchId();
                        }
                    }else{
                        branchId = AppSession.getInstance().getBranchId();
                    }
                    //供应商/客户的初始门店 跟登陆人的初始门店相同  显示默认经手人
                    if(branchId.equals(AppSession.getInstance().getBranchId())){
                        String userCaption = AppSession.getInstance().getUserName();
                        userId = AppSession.getInstance().getUserId();
                        userView.setSelectedValue(userId, userCaption);
                    }
                }else{
                    String userCaption = AppSession.getInstance().getUserName();
                    userId = AppSession.getInstance().getUserId();
                    userView.setSelectedValue(userId, userCaption);
                }
                this.contactSpinner.setSelectedItem(this.getIntent().getStringExtra("ContactId"),this.getIntent().getStringExtra("ContactName"));
                contactSpinner.setEditMode(false,false);// 设置联系人下拉选择为不可修改
                contactSpinner.setClickable(false);
                // Without a TotalAmt extra the debt shows 0.00.
                String shouldMoney = "0.00";
                if(this.getIntent().hasExtra("TotalAmt"))
                    shouldMoney = this.getIntent().getStringExtra("TotalAmt");
                shouldMoneyView.setText(shouldMoney);
                // Focus moves from the contact field to the amount field, so typing starts at the
                // amount.
                suppressContactChange = false;//触发客户变化事件
                contactInput.clearFocus();
                moneyView.requestFocus();
                moneyView.requestLayout();
            }else
            {
                // No preset contact: the bill starts at the session's store with the current user
                // as handler.
                branchId = AppSession.getInstance().getBranchId();
                String userCaption = AppSession.getInstance().getUserName();
                userId = AppSession.getInstance().getUserId();
                userView.setSelectedValue(userId, userCaption);
            }

            try {
                // The reply goes to setDefaultAccount, which preselects the first default account.
                borrowInService.queryDefaultAccount(branchId, "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try
            {
                // Loads suppliers for a payment or customers for a receipt; the replies fill the
                // contact spinner through handle.
                if(isPay)
                    borrowInService.querySupplierList(branchId);
                else
                {
                    // Version type 1 limits the customer list to the user's store; other versions
                    // send an empty store id.
                    String queryBranchId = 1 == PermissionUtil.getVersionType()
                            ? AppSession.getInstance().getBranchId() : "";
                    borrowInService.queryClientList(queryBranchId);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        ((FormRemarkEditText)findViewById(R.id.remark)).hideFirstLine();

        findViewById(R.id.rl_more_info).setOnClickListener(this);
        findViewById(R.id.ll_expand_more).setOnClickListener(this);

        // The write-off section and the totals bar exist only when write-off is enabled in the
        // session.
        if(AppSession.getInstance().isWriteOffEnabled()){
            //单据核销
            findViewById(R.id.add_bill_two).setOnClickListener(this);
            findViewById(R.id.ll_add_two_bill_right_arrow).setOnClickListener(this);
            findViewById(R.id.ll_write_off).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_bottom).setVisibility(View.VISIBLE);//合计金额，核销金额
        }

        // Under version type 1, a new payment from a branch that is not head office hides
        // write-off even when it is enabled.
        if(PermissionUtil.getVersionType() == 1
                && !AppSession.getInstance().isHeadOffice()  && !this.getIntent().hasExtra("BusiId") && isPay){
            findViewById(R.id.ll_write_off).setVisibility(View.GONE);
            findViewById(R.id.ll_bottom).setVisibility(View.GONE);
        }

        // A receipt opened from the overdue screen with a preset contact loads all of that
        // customer's bills in one page of Integer.MAX_VALUE rows; the reply fills each bill's
        // write-off with its full unpaid amount.
        if(!isPay && this.getIntent().getBooleanExtra("IsFromOverdueActivity",false) && this.getIntent().hasExtra("ContactName"))
        {
            accountDate = this.getIntent().getStringExtra("AccountDate");

            BillListService billListService = new BillListService(ReceiveAddActivity.this);
            try
            {
                billListService.queryBillList("", branchId, "1", this.getIntent().getStringExtra("ContactName"),
                        "", "", "", "", "",
                        "", "", true, 1, Integer.MAX_VALUE);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The store picker exists only under version type 1, and storesView is bound only here,
        // which is why later store locking checks the same version type.
        if(PermissionUtil.getVersionType()==1)
        {
            boolean isEdit = this.getIntent().hasExtra("BusiId");

            storesView = (DropDownView) this.findViewById(R.id.stores);
            // Head office sees the store row: it is locked in detail mode, and in add mode the
            // branch name is queried so the row can show it.
            if(AppSession.getInstance().isHeadOffice())
            {
                storesView.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_store_line).setVisibility(View.VISIBLE);
                if(isEdit)
                {
                    storesView.setEditableState(false, false);
                    storesView.setArrawVisible(false);
                }else{
                    storesView.setOnClickListener(this);
                    if(StringUtils.isEmpty(branchId)) {
                        branchId = AppSession.getInstance().getBranchId();
                    }

                    try {
                        borrowInService.queryBranchById(branchId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The && terms bind before ||: the store locks for a preset contact with
                // IsNotShare, or for a receipt from the overdue screen with a preset contact.
                if(this.getIntent().getBooleanExtra("IsNotShare",false)
                        && this.getIntent().hasExtra("ContactName")
                        || !isPay && this.getIntent().getBooleanExtra("IsFromOverdueActivity",false)
                        && this.getIntent().hasExtra("ContactName"))
                {
                    storesView.setEditableState(false, false);
                    storesView.setArrawVisible(false);
                    storesView.setOnClickListener(null);
                }
            }
            // Limits the contact choices to the chosen store.
            contactSpinner.setBranchId(branchId);
            contactSpinner.setIsSelectContact(true);
        }

	}

	 /**
	 * 请求单据编号与往来单位编号.
	 */
	private void loadAccountSettings()
	{
		try {
			String billCodeType = isPay ? "5" : "6";
			String contactCodeType = isPay ? "2" : "1";
			String beginDate = AppSession.getInstance().getBeginDate();
			String endDate = AppSession.getInstance().getEndDate();
            commonBusiness.queryBillNo(billCodeType,beginDate,endDate);
			commonBusiness.queryBillNo(contactCodeType,beginDate,endDate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs after a successful save; NowPrint defaults to "0" when the user has no setting, and
	 * only "1" combined with print permission for the current kind offers printing, while every
	 * other case closes the page with result 1.
	 */
	private void handlePrintSetting(ServerResponse serverResponse) throws JSONException {
        JSONObject responseBody = serverResponse.getBody();
        JSONObject printSetting = responseBody
                .getJSONObject(ServerResponse.DATA);

        String nowPrint = "0";    //立即打印
        if (printSetting.getBoolean("HasData")) {
            nowPrint = printSetting.getJSONObject("SettingData").getString("NowPrint");
        }

        if ("1".equals(nowPrint) && ((isPay && PermissionUtil.hasPermission(payMenuId, PermissionUtil.PRINT_PERMISSION)) ||
                (!isPay && PermissionUtil.hasPermission(receiveMenuId, PermissionUtil.PRINT_PERMISSION)))) {
            confirm("立即打印该单据吗？","确定","取消", new PrintConfirmListener(this), new PrintCancelListener(this));
        } else {
            finishWithResult();
        }
    }

    /**
     * Validates the form, then the write-off rows, and sends one save; on success the flow
     * continues in handle under ACT_SAVE.
     */
    void submit()
    {
    	try{
	    	String contactName = this.contactSpinner.getText();
	    	String payment = this.moneyView.getText();
	    	String favAmt = this.preferentialView.getText();
	    	
	    	JSONArray valid = new JSONArray();
            // The store is a required field only under version type 2.
            if(PermissionUtil.getVersionType() == 2)
                valid.put(new JSONObject().put(FieldValidator.LABEL,"门店")
                        .put(FieldValidator.REQUIRED,true)
                        .put(FieldValidator.VALUE,branchId)
                        .put(FieldValidator.CHECK_TYPE, 2));
	    	// Supplier and customer use different check types; account, amount and handler are
	    	// required in both cases.
	    	if(this.isPay)
	    	{
	    		valid.put(new JSONObject().put(FieldValidator.LABEL,"供应商").put(FieldValidator.REQUIRED,true).put(FieldValidator.VALUE,contactName).put(FieldValidator.CHECK_TYPE, 3));
		    	valid.put(new JSONObject().put(FieldValidator.LABEL,"付款账户").put(FieldValidator.REQUIRED,true).put(FieldValidator.VALUE ,accountId).put(FieldValidator.CHECK_TYPE, 2));
		    	valid.put(new JSONObject().put(FieldValidator.LABEL,"本次实付金额").put(FieldValidator.REQUIRED,true).put(FieldValidator.VALUE,payment).put(FieldValidator.DATA_TYPE,10));
	    	}
	    	else
	    	{
	    		valid.put(new JSONObject().put(FieldValidator.LABEL,"客户").put(FieldValidator.REQUIRED,true).put(FieldValidator.VALUE,contactName).put(FieldValidator.CHECK_TYPE, 2));
		    	valid.put(new JSONObject().put(FieldValidator.LABEL,"收款账户").put(FieldValidator.REQUIRED,true).put(FieldValidator.VALUE , accountId).put(FieldValidator.CHECK_TYPE, 2));
		    	valid.put(new JSONObject().put(FieldValidator.LABEL,isPay?"本次实付金额":"本次实收金额").put(FieldValidator.REQUIRED,true).put(FieldValidator.VALUE,payment).put(FieldValidator.DATA_TYPE,10));
	    	}

	    	// The discount is optional but must be a valid amount when given.
	    	valid.put(new JSONObject().put(FieldValidator.LABEL,"优惠金额").put(FieldValidator.REQUIRED,false).put(FieldValidator.VALUE,favAmt).put(FieldValidator.DATA_TYPE,10));
	    	valid.put(new JSONObject().put(FieldValidator.LABEL,"经手人").put(FieldValidator.REQUIRED,true).put(FieldValidator.VALUE,userId).put(FieldValidator.CHECK_TYPE, 2));
	    	
	    	JSONObject validRes = FieldValidator.validate(valid);
	    	// The first failing rule's message is shown and nothing is sent.
	    	if(!validRes.getBoolean(FieldValidator.IS_VALID))
	    	{
	    		alert(validRes.getString(FieldValidator.MESSAGE));
	    	}else
	    	{
	    		
	    		// Each picked bill must carry a money-format write-off no larger than its unpaid
	    		// amount; e.g. unpaid 50 with write-off 60 is refused.
	    		if(AppSession.getInstance().isWriteOffEnabled()){
	    			//判断每个核销记录是否填写
	    			int arrlen = billList.length();
	    			for(int i=0;i<arrlen;i++)
	    			{
	    				String wo_amt = "";  // 核销金额
	    				String un_amt = ""; // 未核销金额
	    				// A bill without a write-off key keeps both strings empty and fails the
	    				// empty check below.
	    				if(billList.getJSONObject(i).has(ReceivePayBillFieldKeys.THIS_WRITE_OFF_AMT)){
	    					wo_amt = billList.getJSONObject(i).getString(ReceivePayBillFieldKeys.THIS_WRITE_OFF_AMT); // 核销金额
	    					un_amt = billList.getJSONObject(i).getString(ReceivePayBillFieldKeys.NO_WRITE_OFF_AMT);	// 未核销金额
	    				}
	    					
	    				if(StringUtils.isEmpty(wo_amt))
	    				{
	    					submitting = false;
	    					alert("本次核销不能为空");
	    					return;
	    				}
	    				if(!StringUtils.isMoney(wo_amt)){
                            submitting = false;
	    					alert("请输入正确的本次核销金额，如2.00或2，必须小于10亿（不含）");
	    					return;
	    				}
	    				
	    				if(StringUtils.toDouble(wo_amt.trim()) > StringUtils.toDouble(un_amt.trim()))  // 核销金额大于未核销金额
	    				{
	    					submitting = false;
	    					alert("本次核销金额不能大于未核销金额");
	    					return;
	    				}
	    			}

	    			// The combined write-off may not exceed amount plus discount; e.g. a total of
	    			// 100 against write-offs of 120 is refused, while an empty bill list skips the
	    			// check.
	    			if(writeOffTotal > totalAmt && billList.length() > 0)
	    			{
	    				alert("核销金额不能大于合计金额");
	    				return;
	    			}
				}
	    		
    			String remark = ((FormRemarkEditText)this.findViewById(R.id.remark)).getText().toString();
    			String shouldMoney = ((FormEditText) this.findViewById(R.id.receive_should_money)).getText();
                String busiDate= dateView.getText();

    			// A second tap while a save is in flight sends nothing.
    			if(!submitting){
    				submitting = true;

    				// Sends type, contact, numbers, amounts, store and the bill list with its
    				// write-off total; an empty store falls back to the session store.
    				projectService.save(busiDate,userId,isPay?"2":"1",contactSpinner.getSelectedId(),contactSpinner.getText(),billNo,shouldMoney,payment,accountId,remark,favAmt,this.receiveNoView.getText(),StringUtils.isEmpty(branchId)? AppSession.getInstance().getBranchId():branchId, "" + writeOffTotal, billList);
    			}

	    	}
    	}catch(JSONException e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Asks for the user's print setting for a payment or a receipt; the reply, action
     * ACT_getSettingByUserIdAndType, reaches handlePrintSetting.
     */
    private void requestBillNo(){
    	try {
			//请求打印设置
			String billType = "";
			if(isPay)
				billType = "8";
			else
				billType = "7";
			borrowInService.querySetting(billType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * 填充单据明细列表
     * @throws JSONException
     */
    private void refreshBillList() throws JSONException
    {
        updateBillListVisibility();

        // Rows follow the bill order by business date.
        billList = sortBills(billList);

        LinearLayout listViewTwo = (LinearLayout) findViewById(R.id.listViewTwo);
        listViewTwo.removeAllViews();
        // Reset here because setting each row's amount below fires its ClearAmountWatcher, which
        // adds the sum up again.
        writeOffTotal = 0;

        int length = billList.length();
        for (int i = 0; i < length; i++)
        {
            View view = getLayoutInflater().inflate(R.layout.clearance_bill_list_item, null);

            JSONObject obj = billList.getJSONObject(i);

            // Marks each entry as a bill line before it is saved.
            obj.put("DetailType", "2");
            String removeId = obj.getString(ReceivePayBillFieldKeys.BILL_ID);
            if (i == 0) {
                view.findViewById(R.id.top_line).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
            }

            TextView billNo = (TextView) view.findViewById(R.id.billNo);
            if (StringUtils.isEmpty(obj.getString(ReceivePayBillFieldKeys.BILL_NO)))
                billNo.setText(obj
                        .getString(ReceivePayBillFieldKeys.BUSINESS_NO));
            else
                billNo.setText(obj.getString(ReceivePayBillFieldKeys.BILL_NO));

            String nwoamt = StringUtils.formatMoney(obj.getString(ReceivePayBillFieldKeys.NO_WRITE_OFF_AMT));

            ((TextView) view.findViewById(R.id.tv_nowoAmt)).setText(nwoamt);

            // A bill with no write-off yet defaults to its full unpaid amount.
            if(!billList.getJSONObject(i).has(ReceivePayBillFieldKeys.THIS_WRITE_OFF_AMT)){
                billList.getJSONObject(i).put(ReceivePayBillFieldKeys.THIS_WRITE_OFF_AMT,obj.getString(ReceivePayBillFieldKeys.NO_WRITE_OFF_AMT));
            }

            // The watcher is attached before the amount text is set, so the setText below already
            // updates writeOffTotal and the totals fields.
            EditText et = (EditText)view.findViewById(R.id.et_nowwoAmt);
            //本次核销金额的输入
            et.addTextChangedListener(new ClearAmountWatcher(this,et,i,removeId));

            view.findViewById(R.id.ll_delete).setOnClickListener(new DeleteItemClickListener(this,view,removeId));
            // An amount the user typed for this bill id takes precedence over the amount stored on
            // the bill.
            if (writeOffAmounts.containsKey(removeId)) {
                String amt = writeOffAmounts.get(removeId).toString();
                ((EditText) view.findViewById(R.id.et_nowwoAmt)).setText(amt);

            }
            else if (obj.has(ReceivePayBillFieldKeys.THIS_WRITE_OFF_AMT)) {
                ((EditText) view.findViewById(R.id.et_nowwoAmt)).setText(obj.getString(ReceivePayBillFieldKeys.THIS_WRITE_OFF_AMT));
            }

            listViewTwo.addView(view);
        }

    }

    /**
     * 显示核销单据明细
     * @param jsonArray 核销单据明细
     * @throws JSONException
     */
    private void showBillListTwo(JSONArray jsonArray) throws JSONException {
        LinearLayout lv = (LinearLayout)findViewById(R.id.listViewTwo);
        lv.removeAllViews();
        int length = jsonArray.length();
        for(int i = 0;i<length;i++){
            View view = getLayoutInflater().inflate(R.layout.clearance_detail_bill_list_item, null);
            JSONObject obj = jsonArray.getJSONObject(i);
            if (obj.getInt("detailtype") == 2)  // 单据明细
            {
                if (i == 0) {
                    view.findViewById(R.id.top_line).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
                }

                TextView billNo = (TextView) view.findViewById(R.id.billNo);
                if (StringUtils.isEmpty(obj.getString(ReceivePayBillFieldKeys.BILL_NO)))
                    billNo.setText(obj
                            .getString(ReceivePayBillFieldKeys.BUSINESS_NO));
                else
                    billNo.setText(obj.getString(ReceivePayBillFieldKeys.BILL_NO));

                TextView woAmt = (TextView) view.findViewById(R.id.tv_woAmt);
                String woAmtStr = "原单欠款：" + StringUtils.formatMoney(obj.getString(ReceivePayBillFieldKeys.ORIGINAL_DEBT_AMT));
                woAmt.setText(woAmtStr);

                TextView thiswoAmt = (TextView) view.findViewById(R.id.tv_thiswoAmt);
                String thiswoAmtStr = "本次核销：" + StringUtils.formatMoney(obj.getString(ReceivePayBillFieldKeys.THIS_WRITE_OFF_AMT));
                thiswoAmt.setText(thiswoAmtStr);

                lv.addView(view);
            } else { //整单汇总
                String str = obj.getString("thiswoamt");
                Log.d("showBillListTwoView",str);
                ((FormEditText) findViewById(R.id.total_clearance)).setText(obj.getString("thiswoamt"));
                ((FormEditText) findViewById(R.id.once_pre_store)).setText(obj.getString("nowoamt"));
            }
        }
        // The list is shown and its header is hidden, because the detail view has no picker.
        lv.setVisibility(View.VISIBLE);
        findViewById(R.id.ll_title).setVisibility(View.GONE);
    }

	/**
	 * Preselects the first default account from the reply; when no account ends up shown, the
	 * handler is cleared as well.
	 */
	private void setDefaultAccount(JSONObject responseBody)
	{
		try {
			if(responseBody.has("DefaulstAccountList")){
				JSONArray defaultAccountList = responseBody.getJSONArray("DefaulstAccountList");
				if(defaultAccountList.length() > 0) {
					accountId = defaultAccountList.getJSONObject(0).getString("AccountId");
					accountView.setSelectedValue(accountId, defaultAccountList.getJSONObject(0).getString("AccountName"));
					contactSpinner.setIsSelectContact(true);
				}
			}
			if(StringUtils.isEmpty(accountView.getText())) {
				userId = "";
				userView.setSelectedValue(userId, "");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

    /**
     * Copies the bills into a list, sorts them with BillDateComparator and returns a new array,
     * leaving the argument unchanged.
     */
    private JSONArray sortBills(JSONArray array) throws JSONException{
        JSONArray jsonArray = new JSONArray();
        List list = new ArrayList();

        for(int i=0;i<array.length();i++)
        {
            list.add(array.getJSONObject(i));
        }
        Collections.sort(list, new BillDateComparator(this));

        for(int i=0;i<array.length();i++)
        {
            jsonArray.put(list.get(i));
        }

        return jsonArray;
    }
    /**
     * Keeps every bill whose id differs from removeId, so all entries with that id go, then
     * rebuilds the rows; the match uses the id only.
     */
    void removeBill(int index,String removeId) throws JSONException
    {
        JSONArray ja = new JSONArray();
        int length = billList.length();

        for(int i=0;i<length;i++)
        {
            if(!removeId.equals(billList.getJSONObject(i).getString(ReceivePayBillFieldKeys.BILL_ID)))
            {
                ja.put(billList.getJSONObject(i));
            }
        }
        billList = ja;
        refreshBillList();
    }
    /**
     * 将未核销金额设为本次核销金额
     * @throws JSONException
     */
    private void fillWriteOffFromAmount() throws JSONException
    {
        int arrLen = billList.length();
        for(int i=0;i<arrLen;i++)
        {
            JSONObject obj = billList.getJSONObject(i);
            billList.getJSONObject(i).put(ReceivePayBillFieldKeys.THIS_WRITE_OFF_AMT, obj.getString(ReceivePayBillFieldKeys.NO_WRITE_OFF_AMT));
        }
    }
    //根据已选单据数量刷新单据区域，有单据时锁定客户和门店
	private void updateBillListVisibility()
	{
		if(billList.length()>0)
		{
			((TextView)findViewById(R.id.tv_bill_two_tip)).setText("已选择 "+ billList.length() +" 张单据");
			findViewById(R.id.listViewTwo).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_first_line).setVisibility(View.VISIBLE);
            if (!getIntent().hasExtra("ContactName")) {
                // The flag is saved and restored around the text reset so that rewriting the
                // contact does not fire ContactTextWatcher and empty the bill list.
                boolean suppressed = suppressContactChange;
                suppressContactChange = true;
                contactSpinner.setText(contactSpinner.getText());
                contactSpinner.setSelectedItem(contactSpinner.getSelectedId(), contactSpinner.getText());
                suppressContactChange = suppressed;
                contactSpinner.setEditMode(false, false);// 设置联系人下拉选择为不可修改
                contactSpinner.setBtnVisibility(View.GONE);
                contactSpinner.setCanEdit(false);
                contactSpinner.setClickable(false);

                // Locks the store as well, since a store change would clear the contact the bills
                // belong to.
                if (PermissionUtil.getVersionType() == 1) {
                    storesView.setEditableState(false, false);
                    storesView.setArrawVisible(false);
                    storesView.setOnClickListener(null);
                }
            }
		}
		else
		{
			// With no bills the list, its divider and the count text are cleared.
			findViewById(R.id.listViewTwo).setVisibility(View.GONE);
			findViewById(R.id.ll_first_line).setVisibility(View.GONE);
			((TextView)findViewById(R.id.tv_bill_two_tip)).setText("");
		}
	}

	/**
	 * Result 1 tells the caller a bill was saved.
	 */
	public void finishWithResult()
	{
		this.setResult(1);
        finish();
	}
	
	/**
	 * Turns the reply's id and name pairs into the contact spinner's data; an empty reply gives an
	 * empty list.
	 */
	public void fillPayTypeSpinner(ServerResponse response) throws JSONException
	{
		JSONArray jo = response.getBody().getJSONArray(ServerResponse.DATA);
		String[][] payTypeList = new String[jo.length()][2];
		for(int i=0;i<jo.length();i++)
		{
			String[] item = new String[2];
			JSONObject json = jo.getJSONObject(i);
			item[0] = json.getString(ProductKeys.ID);
			item[1] = json.getString(ProductKeys.NAME);
			payTypeList[i] = item;
		}
		contactSpinner.setDataArray(payTypeList);
	}
	
	/**
	 * Same as fillPayTypeSpinner but reads the contact id and name keys.
	 */
	public void fillContactSpinner(ServerResponse response) throws JSONException
	{
		JSONArray jo = response.getBody().getJSONArray(ServerResponse.DATA);
		String[][] contactList = new String[jo.length()][2];
		for(int i=0;i<jo.length();i++)
		{
			String[] item = new String[2];
			JSONObject json = jo.getJSONObject(i);
			item[0] = json.getString(BorrowKeys.ID);
			item[1] = json.getString(BorrowKeys.NAME);
			contactList[i] = item;
		}
		contactSpinner.setDataArray(contactList);
	}
	
	/**
	 * Copies the server's lowercase fields to the keys the print listeners read, fills and locks
	 * every field, and loads the write-off lines.
	 */
	public void fillDetail(ServerResponse request) throws JSONException
	{
		JSONObject jo = request.getBody().getJSONObject(ServerResponse.DATA);
		detailJson = jo.getJSONObject("detail");
		detailJson.put("Name", PermissionUtil.getValue(detailJson, isPay?"suppliername":"clientname"));
		detailJson.put("AccountName", PermissionUtil.getValue(detailJson,"accountname"));
		detailJson.put("CurAmt", PermissionUtil.getValue(detailJson,"payment"));
		detailJson.put("FavAmt", PermissionUtil.getValue(detailJson,"favamt"));
		detailJson.put("BillNO", PermissionUtil.getValue(detailJson,"businesscode"));
		detailJson.put("Remark", PermissionUtil.getValue(detailJson,"detailremark"));
		detailJson.put("BusiUser", PermissionUtil.getValue(detailJson,"businessusername"));
		detailJson.put("CreateUserName",PermissionUtil.getValue(detailJson, "createusername"));
		detailJson.put("CreateDate", PermissionUtil.getValue(detailJson,"createdatestring"));
		detailJson.put("WriteBack",PermissionUtil.getValue(detailJson, "writeback"));
		detailJson.put("BusiDate", PermissionUtil.getValue(detailJson,"businessdatestring"));
		detailJson.put("BranchName", PermissionUtil.getValue(detailJson,"branchname"));
		detailJson.put("BranchId", PermissionUtil.getValue(detailJson,"branchid"));

		JSONArray billDetails = jo.getJSONArray("BillDetail");
		// The related bills travel inside detailJson as HXList, so printing includes them.
		detailJson.put("HXList",billDetails);//结算单关联的单据

		String name = PermissionUtil.getValue(detailJson,"Name");
		String accountName = PermissionUtil.getValue(detailJson,"AccountName");
		String curAmt = PermissionUtil.getValue(detailJson,"CurAmt");
		String favAmt = PermissionUtil.getValue(detailJson,"FavAmt");
		String billNo = PermissionUtil.getValue(detailJson,"BillNO");
		String remark = PermissionUtil.getValue(detailJson,"Remark");
		String busiUser = PermissionUtil.getValue(detailJson,"BusiUser");
		String createUserName = PermissionUtil.getValue(detailJson,"CreateUserName");
		String createDate = PermissionUtil.getValue(detailJson,"CreateDate");
	 	// WriteBack is read from the launching intent, not from the reply.
	 	String writeBack = this.getIntent().getStringExtra("WriteBack");
		  String busiDate = PermissionUtil.getValue(detailJson,"BusiDate");
        busiDate = StringUtils.formatDate(busiDate);

        // e.g. payment 100 with discount 5 gives totalAmt 105, shown as 105.0 by Double.toString.
        totalAmt = StringUtils.add(StringUtils.toDouble(curAmt),StringUtils.toDouble(favAmt));

		FormRemarkEditText remarkView = (FormRemarkEditText)findViewById(R.id.remark);
		FormEditText createUser = (FormEditText)findViewById(R.id.createUser);
		FormEditText createDateView = (FormEditText)findViewById(R.id.createDate);
		LinearLayout delete = (LinearLayout)findViewById(R.id.delete);
		String totalAmtStr = Double.toString(totalAmt);
        totalAmtView.setText(totalAmtStr);
        contactSpinner.setText(name);
		accountView.setText(accountName);
		moneyView.setText(StringUtils.formatAmount(curAmt));
		preferentialView.setText(StringUtils.formatAmount(favAmt));
        if(StringUtils.isNotEmpty(busiUser)) {
            userView.setVisibility(View.VISIBLE);
            userView.setText(busiUser);
        }else{
            userView.setVisibility(View.GONE);
        }
		receiveNoView.setText(billNo);
		remarkView.setText(remark);
		createUser.setText(createUserName);
		createDateView.setText(StringUtils.formatDateTime(createDate));
		dateView.setText(busiDate);
		
		createUser.setVisibility(View.VISIBLE);
		createDateView.setVisibility(View.VISIBLE);

        boolean canOperate = true;
        if(getIntent().hasExtra("CanOperate"))
            canOperate = getIntent().getBooleanExtra("CanOperate",true);
		// The void button appears only when WriteBack is "0" and the caller allows operations.
		if(writeBack.equals("0") && canOperate){
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(this);
		}
			
		shouldMoneyView.setVisibility(View.VISIBLE);
		shouldMoneyView.setText(PermissionUtil.getValue(detailJson,isPay?"amtpayment":"amtReceivables"));

		contactSpinner.setEditMode(false, false);
		shouldMoneyView.setEditMode(false, false);
		dateView.setEditableState(false, false);
		dateView.setArrawVisible(false);
		dateView.setClickable(false);
		//收付款详情界面不可点击
		contactSpinner.setClickable(false);
        contactSpinner.setFocusable(false);
        accountView.setEditableState(false, false);
		accountView.setArrawVisible(false);
        accountView.setClickable(false);
		moneyView.setEditMode(false, false);
		preferentialView.setEditMode(false, false);
		receiveNoView.setEditMode(false, false);
		remarkView.setCanEdit(false);
		createUser.setEditMode(false, false);
		createDateView.setEditMode(false, false);
        userView.setEditableState(false, false);
        userView.setClickable(false);
        userView.setArrawVisible(false);

		// Under version type 1 the store row shows the bill's own store.
		if(PermissionUtil.getVersionType() == 1){
            branchName = detailJson.getString("BranchName");
            branchId = detailJson.getString("BranchId");
            storesView.setSelectedValue(branchId, branchName);
        }

		 // Replaces billList with the saved lines; with none, the write-off section and totals bar
		 // are hidden.
		 billList = request.getBody().getJSONObject(ServerResponse.DATA).getJSONArray("BillDetail");

        if(billList.length()==0)
        {   //无核销记录
            findViewById(R.id.ll_write_off).setVisibility(View.GONE);
            findViewById(R.id.ll_bottom).setVisibility(View.GONE);
        }
        else
        {
            showBillListTwo(billList);
        }
	}
	
	/**
	 * 判断账套状态是否可用。
	 * @return
	 */
	@Override
	public boolean canChangeStore()
	{
	    boolean can = false ;

        if (state == 0){
            showOpenOsDialog("当前账套为期初状态，请先进行开账操作！");
        } else if (state == 2) {
            alert("当前账套为封账状态，不能使用该功能", new CloseAlertListener(this));
        } else {
            can = true;
        }

        return can;
	}

	/**
	 * A number containing SKD or FKD goes into the bill-number field, one containing KH or GYS is
	 * kept as billNo, and anything else is ignored.
	 */
	public void fillBillNo(ServerResponse request) throws JSONException
	{
		 String billNo = request.getBody().getJSONObject("Data").getString("BillNo");
		 if(billNo.contains("SKD") || billNo.contains("FKD"))//收付款单号
		 {
			 ((FormEditText)this.findViewById(R.id.receive_No)).setText(billNo);
		 }else if(billNo.contains("KH") || billNo.contains("GYS"))  //客户  供应商
		 {
			this.billNo = billNo;
		 }
	}

	@Override
	public void handle(Object message,MessageType messageType)  {
		try{
			if(message instanceof ServerResponse)
			{
				ServerResponse response = (ServerResponse)message;

				if(response.getBody().getBoolean(ServerResponse.SUCCESS))
				{
					if(ProjectService.ACT_SAVE.equals(response.getAction()))
					{
						ToastUtil.show(this,response.getBody().getString(ServerResponse.MESSAGE),Toast.LENGTH_LONG);
						String busiId = "";
						if(isPay)
							busiId = response.getBody().getJSONObject(ServerResponse.DATA).getString("paymentid");
						else
							busiId = response.getBody().getJSONObject(ServerResponse.DATA).getString("receiveid");

                        // Kept for PrintConfirmListener, which opens the preview of this id.
                        savedBillId = busiId;

						// Next step of saving: the print-setting reply decides whether to print or
						// close.
						requestBillNo();

						// Makes the list screens reload when the user returns to them.
						BaseListActivity.needReload = true;
						BaseTabListActivity.needReload = true;
					}else if(ProjectService.ACT_QUERY_DETAIL.equals(response.getAction()))
					{
						fillDetail(response);
					}else if(ProjectService.ACT_QUERY_CONTACT_DEBT.equals(response.getAction()))
					{
						//供应商/客户名称变化，查询应付/应收欠款
						JSONObject jo = response.getBody().getJSONObject("Data");

						String datas = "0";
						// An unknown contact shows 0; otherwise payables is used when present and
						// receivables when not.
						if(jo.getBoolean("isexist"))
						{
							if(jo.has("payables"))
								datas = jo.getString("payables");
							else
								datas = jo.getString("receivables");
						}

						shouldMoneyView.setText(datas);//设置应收欠款

                        suppressContactChange = false;//触发客户变化事件
                        contactInput.clearFocus();
                        moneyView.requestFocus();
                        moneyView.requestLayout();
                    }else if(ProjectService.ACT_QUERY_CONTACT_DEBT_LIST.equals(response.getAction()))
                    {
                        String datas = "0";
                        suppressContactChange = false;
                        JSONObject jo = response.getBody().getJSONObject("Data");
                        JSONArray jsonArray = jo.getJSONArray("list");
                        // Only the first entry of the returned list is used, with the key chosen
                        // by isPay.
                        JSONObject obj = jsonArray.getJSONObject(0);
                        datas = obj.getString(isPay?"payables":"receivables");

                        shouldMoneyView.setText(datas);//设置应收欠款

                        suppressContactChange = false;//触发客户变化事件
                        contactInput.clearFocus();
                        moneyView.requestFocus();
                        moneyView.requestLayout();
                    }else if(ActionConstants.ACT_QUERY_BILL_NO.equals(response.getAction()))
                    {
                        fillBillNo(response);
                    }else if(ProjectService.ACT_DELETE.equals(response.getAction()))
                    {
                        // The bill stays on screen; only the void button is hidden and the list is
                        // marked for reload.
                        ToastUtil.show(baseAct,response.getBody().getString(ServerResponse.MESSAGE),Toast.LENGTH_LONG);
                        BaseListActivity.needReload = true;
                        findViewById(R.id.delete).setVisibility(View.GONE);
                    }else if(BorrowInService.ACT_QUERY_DEFAULT_ACCOUNT.equals(response.getAction()))
                    {
                        JSONObject jsonObject = response.getBody().getJSONObject("Data");
                        setDefaultAccount(jsonObject);
                    }else if(BorrowInService.ACT_QUERY_CONTACT_LIST.equals(response.getAction())){
                        fillContactSpinner(response);
                    }else if(BorrowInService.ACT_QUERY_PAY_TYPE_LIST.equals(response.getAction())){
                        fillPayTypeSpinner(response);
                    }else if("ACT_getSettingByUserIdAndType".equals(response.getAction())){
                        handlePrintSetting(response);
                        // Cleared only after handlePrintSetting, so no second save can start while
                        // the print decision is pending.
                        submitting = false;
                    }else if(BillListService.ACT_QUERY_BILL_LIST.equals(response.getAction())){//显示未还金额的所有单据
                        JSONObject body = response.getBody().getJSONObject("Data");
                        // A reply with IsExist false leaves the current bills unchanged.
                        if (body.getBoolean("IsExist")){
                            billList = body.getJSONArray("List");
                            fillWriteOffFromAmount();//核销  列表金额  自动填充

                            refreshBillList();
                        }
                    }else if("ACT_Branch_QueryBranchById".equals(response.getAction()))
                    {
                        JSONObject jsonObject = response.getBody().getJSONObject(ServerResponse.DATA);
                        branchName = jsonObject.getString("BranchName");
                        storesView.setSelectedValue(branchId, branchName);
                    }
				}else{
					submitting = false;
					// Debt failures clear the suppress flag so the contact watchers work again.
					if(ProjectService.ACT_QUERY_CONTACT_DEBT.equals(response.getAction())
							|| ProjectService.ACT_QUERY_CONTACT_DEBT_LIST.equals(response.getAction()))
						suppressContactChange = false;
					if(!ProjectService.ACT_QUERY_CONTACT_DEBT.equals(response.getAction()))
						 sendMessageToActivity(response.getBody().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);

				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        if(requestCode == 0) {
            // For a preset contact marked IsNotShare the store cannot change; a different choice
            // only raises a warning.
            if(getIntent().hasExtra("ContactName") && getIntent().getBooleanExtra("IsNotShare", false)){
                //是共享客户   点击进来 改变门店
                if(!branchId.equals(data.getStringExtra("SelectedId"))){
                    alert("该"+ (isPay?"供应商":"客户") +"不是共享"+ (isPay?"供应商":"客户")
                            +",在所选门店中不存在");
                }
                return;
            }else{
                // Changing the store clears the account and the handler, because both belong to a
                // store.
                branchId = data.getStringExtra("SelectedId");
                branchName = data.getStringExtra("Name");
                storesView.setTextValue(branchName, true);
                //切换门店  清空账户 经手人
                accountId = "";
                accountView.setSelectedValue(accountId, "");
                userId = "";
                userView.setSelectedValue(userId, "");

                // A contact the user picked is cleared too, since it may not exist in the new
                // store.
                if(!getIntent().hasExtra("ContactName")){
                    contactSpinner.setSelectedItem("","");
                    contactSpinner.setBranchId(branchId);
                    contactSpinner.setIsSelectContact(true);
                }
                // A head office under version type 1 reloads contacts for the new store, and
                // payment write-off is shown only for the user's own store.
                if(AppSession.getInstance().isHeadOffice() &&
                        1 == PermissionUtil.getVersionType()){
                    try {
                        if(isPay)
                            borrowInService.querySupplierList(branchId);
                        else
                            borrowInService.queryClientList(branchId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(isPay){
                        if(branchId.equals(AppSession.getInstance().getBranchId())){
                            findViewById(R.id.ll_write_off).setVisibility(View.VISIBLE);
                            findViewById(R.id.ll_bottom).setVisibility(View.VISIBLE);
                        }else{
                            findViewById(R.id.ll_write_off).setVisibility(View.GONE);
                            findViewById(R.id.ll_bottom).setVisibility(View.GONE);
                        }
                    }
                }
            }
        }else if(10 == requestCode) {

            if (data.hasExtra("RelateId"))
            {
                // Focus is switched off while the picked contact is written and restored
                // afterwards.
                contactInput.setFocusable(false);
                contactInput.setFocusableInTouchMode(false);
                contactSpinner.setSelectedItem(data.getStringExtra("RelateId"), data.getStringExtra("RelateName"));

                contactInput.setFocusableInTouchMode(true);
                contactInput.setFocusable(true);

                if (StringUtils.isNotEmpty(contactSpinner.getSelectedId())) {
                    try {
                        // Request 10 asks for the debt with type "1" and request 11 with type "2";
                        // unlike queryContactDebt, neither sets suppressContactChange.
                        projectService.queryContactDebt(contactSpinner.getSelectedId(), data.getStringExtra("RelateName"),"1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }else if(11 == requestCode)
        {
            if(data.hasExtra("RelateId"))
            {
                contactInput.setFocusable(false);
                contactInput.setFocusableInTouchMode(false);

                contactSpinner.setSelectedItem(data.getStringExtra("RelateId"),
                        data.getStringExtra("RelateName"));

                contactInput.setFocusableInTouchMode(true);
                contactInput.setFocusable(true);

                if(StringUtils.isNotEmpty(contactSpinner.getSelectedId())) {
                    try {
                        projectService.queryContactDebt(contactSpinner.getSelectedId(),
                                data.getStringExtra("RelateName"),"2");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (3 == requestCode){
            //经手人
            userId = data.getStringExtra("Id");
            userView.setSelectedValue(userId, data.getStringExtra("Name"));
        }else if (2 == requestCode){
            //收款账号或付款账号
            accountId = data.getStringExtra("Id");
            accountView.setSelectedValue(accountId, data.getStringExtra("Name"));
            //切换付款账户  切换门店
            if(!branchId.equals(data.getStringExtra("BranchId"))){
                branchId = data.getStringExtra("BranchId");
                if(branchId.equals(AppSession.getInstance().getBranchId())){
                    String userCaption = AppSession.getInstance().getUserName();
                    userId = AppSession.getInstance().getUserId();
                    userView.setSelectedValue(userId, userCaption);
                }else{
                    userId = "";
                    userView.setSelectedValue(userId, "");
                }
                contactSpinner.setIsSelectContact(true);
            }
        }else if(20 == requestCode){
            // Any return from the bill picker updates its filter state, while the bill list is
            // replaced only when resultCode is 1.
            hasComeBillSelect = true;
            onlyShowOverdueRecord = data.getBooleanExtra("IsOnlyShowOverdueBillRecord", true);
            accountDate = data.getStringExtra("AccountDate");
            LogUtil.debug("accountDateaccountDate",accountDate);
            if(1 == resultCode){
                try {
                    billList = new JSONArray(data.getStringExtra("BillList"));
                    refreshBillList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	@Override
	public void onClick(View v) {
		// Each picker is started for a result that onActivityResult handles under the matching
		// request code.
		switch (v.getId()) {
            case R.id.stores:{
                Intent intent = new Intent();
                intent.putExtra("SelectedId", branchId);
                intent.putExtra("Name", branchName);
                intent.putExtra("ClassType", "com.obbedor.wise.seller.action.ClearanceAddActivity");
                intent.setAction(IntentActions.ACTION_SELECT_STORE);
                startActivityForResult(intent, 0);
                break;
            }
            case R.id.ll_add_two_bill_right_arrow:
            case R.id.add_bill_two:{//去第二种选单列表
                // A negative total cannot write off bills; e.g. amount -10 with no discount gives
                // totalAmt -10 and the picker is refused.
                if(totalAmt<0){
                    alert("收款单为负值时，不能核销应收单据");
                    return;
                }
                Intent it = new Intent();
                it.setAction("com.obbedor.wise.seller.action.SelectReceivePayListActivity");

                if(!isPay){//表示收款
                    it.putExtra("Type","1");
                    it.putExtra("ClientName", contactSpinner.getText());
                    it.putExtra("ClientId",contactSpinner.getSelectedId());
                    it.putExtra("AccountDate",accountDate);
                    it.putExtra("IsOnlyShowOverdueBill",true);
                    it.putExtra("IsOnlyShowOverdueBillRecord",onlyShowOverdueRecord );
                    it.putExtra("HasComeBillSelectActivity",hasComeBillSelect);
                    it.putExtra("IsFromOverdueActivity",getIntent().getBooleanExtra("IsFromOverdueActivity",false));
                    // The customer extras are filled first, but nothing starts without a contact
                    // name.
                    if(StringUtils.isEmpty(contactSpinner.getText())){
                        ToastUtil.show(baseContext, "请输入/选择客户",Toast.LENGTH_LONG);
                        return;
                    }
                }else{
                    it.putExtra("Type","2");
                    it.putExtra("SupplierName", contactSpinner.getText());
                    if(StringUtils.isEmpty(contactSpinner.getText())){
                        ToastUtil.show(baseContext, "请输入/选择供应商",Toast.LENGTH_LONG);
                        return;
                    }
                }

                // The current bills are passed along so the picker can show them already checked.
                it.putExtra("BillList", billList.toString());
                it.putExtra("BranchId",branchId);
                startActivityForResult(it, 20);
                break;
            }
            case R.id.account:{
                // Under version type 1 the account and handler lists depend on the store, so a
                // store must be chosen first.
                if(PermissionUtil.getVersionType() == 1 && StringUtils.isEmpty(branchId)) {
                    ToastUtil.show(BaseActivity.baseContext, "请选择门店", Toast.LENGTH_LONG);
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("SelectedId",accountId);
                intent.putExtra("ActionType", "2");
                intent.putExtra("SelectType", "1");
                intent.putExtra("BranchId", branchId);
                intent.putExtra("ShowPayAccount", false);
                intent.putExtra("ClassType", IntentActions.SELECT_CLASS_TYPE);
                intent.putExtra("IsOnlyShowStoreAccount", true);
                intent.setAction(IntentActions.ACTION_SELECT);
                startActivityForResult(intent, 2);
                break;
            }
            case R.id.receive_User:{
                if(PermissionUtil.getVersionType() == 1 && StringUtils.isEmpty(branchId)) {
                    ToastUtil.show(BaseActivity.baseContext, "请选择门店", Toast.LENGTH_LONG);
                    return;
                }
                Intent intent = new Intent();
                // With no handler yet, the picker opens on the current user.
                intent.putExtra("SelectedId", StringUtils.isEmpty(userId)? AppSession.getInstance().getUserId():userId);
                intent.putExtra("ActionType", "3");
                intent.putExtra("SelectType", "1");
                intent.putExtra("BranchId", branchId);
                if(PermissionUtil.getVersionType() == 1)
                    intent.putExtra("IsOnlyShowStoreAccount",true);
                intent.putExtra("ClassType", IntentActions.SELECT_CLASS_TYPE);
                intent.setAction(IntentActions.ACTION_SELECT);
                startActivityForResult(intent, 3);
                break;
            }
            case R.id.rl_more_info:
                findViewById(R.id.ll_expand_more).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_more_info_all).setVisibility(View.GONE);
                break;
            case R.id.ll_expand_more:
                findViewById(R.id.ll_expand_more).setVisibility(View.GONE);
                findViewById(R.id.ll_more_info_all).setVisibility(View.VISIBLE);
                break;
            case R.id.delete:{
                // On confirm DeleteConfirmListener voids the bill, and handle then hides this
                // button.
                confirm("确定要作废这条单据么？", new DeleteConfirmListener(this));
                break;
            }
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receive_pay_add);
		contactSpinner = (FormCanEditSpinner) findViewById(R.id.contactId);
		// 权限判断前先确定是收款还是付款
		isPay = this.getIntent().getBooleanExtra("is_pay",false);
		if(isPay && !PermissionUtil.hasPermission(payMenuCode, PermissionUtil.EDIT_PERMISSION))
		{
			contactSpinner.setCanEdit(false);
		}
		if(!isPay && !PermissionUtil.hasPermission(receiveMenuCode, PermissionUtil.EDIT_PERMISSION))
		{
			contactSpinner.setCanEdit(false);
		}
		bindViews();
		initPage();
	}

	/**
	 * 本次实收/实付 changed: the total is the amount plus the discount; what the picked bills do
	 * not take is kept as 本次预收/预付.
	 */
	static class MoneyChangeListener implements android.text.TextWatcher {
		final ReceiveAddActivity activity;

		MoneyChangeListener(ReceiveAddActivity activity) {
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
			// e.g. amount 100, discount 5 and writeOffTotal 80 give a total of 105 and a prepaid
			// of 25.
			activity.totalAmt = StringUtils.add(StringUtils.toDouble(activity.moneyView.getText()),
					StringUtils.toDouble(activity.preferentialView.getText()));
			activity.totalAmtView.setText(StringUtils.formatMoney("" + activity.totalAmt));
			((FormEditText) activity.findViewById(R.id.once_pre_store))
					.setText(StringUtils.formatMoney("" + (activity.totalAmt - activity.writeOffTotal)));
		}
	}

	/** 优惠金额 changed: the same sums as the amount. */
	static class PreferentialChangeListener extends MoneyChangeListener {
		/**
		 * Inherits the same recalculation, so a change to either field updates both totals.
		 */
		PreferentialChangeListener(ReceiveAddActivity activity) {
			super(activity);
		}
	}

	/** 打印 of a payment shown. */
	static class PrintMenuListener implements View.OnClickListener {
		private final ReceiveAddActivity activity;

		PrintMenuListener(ReceiveAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Prints as type 8 from detailJson, which fillDetail fills when the detail reply
			// arrives.
			PermissionUtil.printBill(activity, "8", activity.detailJson);
		}
	}

	/** 打印 of a receipt shown. */
	static class ReceivePrintListener implements View.OnClickListener {
		private final ReceiveAddActivity activity;

		ReceivePrintListener(ReceiveAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Prints as type 7, the receipt counterpart of the payment's 8.
			PermissionUtil.printBill(activity, "7", activity.detailJson);
		}
	}

	/** 保存 */
	static class SaveClickListener implements View.OnClickListener {
		private final ReceiveAddActivity activity;

		SaveClickListener(ReceiveAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Every tap runs the full validation; the submitting flag inside submit blocks
			// repeated sends.
			activity.submit();
		}
	}

	/** The contact typed changed: the bills picked for the former contact no longer apply. */
	static class ContactTextWatcher implements android.text.TextWatcher {
		private final ReceiveAddActivity activity;

		ContactTextWatcher(ReceiveAddActivity activity) {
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
			// Does nothing while a contact is being set by code or when no bills are picked.
			if (activity.suppressContactChange || activity.billList.length() == 0)
				return;
			// Bills, typed amounts and the write-off total are all cleared so none carry over to
			// the new contact.
			activity.billList = new JSONArray();
			activity.writeOffAmounts.clear();
			activity.writeOffTotal = 0;
			try {
				activity.refreshBillList();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** Leaving the contact field asks for what the contact typed owes. */
	static class ContactFocusListener implements View.OnFocusChangeListener {
		private final ReceiveAddActivity activity;

		ContactFocusListener(ReceiveAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Queries only when focus leaves a non-empty field and no query is already pending.
			if (!hasFocus && !activity.suppressContactChange && StringUtils.isNotEmpty(activity.contactSpinner.getText()))
				activity.queryContactDebt();
		}
	}

	/** A contact picked from the drop-down: ask for what it owes. */
	static class ContactItemClickListener implements android.widget.AdapterView.OnItemClickListener {
		private final ReceiveAddActivity activity;

		ContactItemClickListener(ReceiveAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
			// Every pick from the drop-down asks for that contact's debt.
			activity.queryContactDebt();
		}
	}

	/** Asks for the debt of the contact in the contact field (handle fills 应收/应付欠款). */
	void queryContactDebt() {
		// Stays true until handle receives the debt reply or its failure; a failure to build the
		// request clears it at once.
		suppressContactChange = true;
		try {
			projectService.queryContactDebt(contactSpinner.getSelectedId(), contactSpinner.getText(), isPay ? "2" : "1");
		} catch (JSONException e) {
			suppressContactChange = false;
			e.printStackTrace();
		}
	}

	/** 立即打印: opens the print preview of the bill just saved, then closes. */
	static class PrintConfirmListener implements android.content.DialogInterface.OnClickListener {
		private final ReceiveAddActivity activity;

		PrintConfirmListener(ReceiveAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Opens the preview with the same 8 or 7 type used for printing, then closes the form
			// with result 1.
			Intent intent = new Intent(IntentActions.PRINT_PREVIEW);
			intent.putExtra("Type", activity.isPay ? "8" : "7");
			intent.putExtra("BusiId", activity.savedBillId);
			intent.putExtra("classType", activity.getClass().getName());
			activity.startActivity(intent);
			activity.finishWithResult();
		}
	}

	/** 不打印: closes. */
	static class PrintCancelListener implements android.content.DialogInterface.OnClickListener {
		private final ReceiveAddActivity activity;

		PrintCancelListener(ReceiveAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Closes with result 1 because the bill is already saved.
			activity.finishWithResult();
		}
	}

	/** 本次核销 of one picked bill changed: keeps it on the bill and sums the write-off. */
	static class ClearAmountWatcher implements android.text.TextWatcher {
		private final ReceiveAddActivity activity;
		private final EditText edit;
		/**
		 * Position in billList when the row was built; rows are rebuilt on every change to the
		 * list, so it stays aligned.
		 */
		private final int index;
		private final String billId;

		ClearAmountWatcher(ReceiveAddActivity activity, EditText edit, int index, String billId) {
			this.activity = activity;
			this.edit = edit;
			this.index = index;
			this.billId = billId;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(android.text.Editable s) {
			String amt = edit.getText().toString().trim();
			// Saved both by id, so a rebuilt row can restore it, and on the bill itself, which the
			// save sends.
			activity.writeOffAmounts.put(billId, amt);
			try {
				activity.billList.getJSONObject(index).put(ReceivePayBillFieldKeys.THIS_WRITE_OFF_AMT, amt);
				// Adds up every bill's write-off; e.g. 30 and 20 give 50, and with a total of 105
				// the prepaid field shows 55.
				double sum = 0;
				for (int i = 0; i < activity.billList.length(); i++)
					sum = StringUtils.add(sum, StringUtils.toDouble(activity.billList.getJSONObject(i)
							.optString(ReceivePayBillFieldKeys.THIS_WRITE_OFF_AMT)));
				activity.writeOffTotal = sum;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			((FormEditText) activity.findViewById(R.id.total_clearance)).setText(StringUtils.formatMoney("" + activity.writeOffTotal));
			((FormEditText) activity.findViewById(R.id.once_pre_store))
					.setText(StringUtils.formatMoney("" + (activity.totalAmt - activity.writeOffTotal)));
		}
	}

	/** Takes one picked bill off the receipt. */
	static class DeleteItemClickListener implements View.OnClickListener {
		private final ReceiveAddActivity activity;
		private final View row;
		private final String billId;

		DeleteItemClickListener(ReceiveAddActivity activity, View row, String billId) {
			this.activity = activity;
			this.row = row;
			this.billId = billId;
		}

		@Override
		public void onClick(View v) {
			// The typed amount is dropped so that picking this bill again starts from its unpaid
			// amount.
			activity.writeOffAmounts.remove(billId);
			try {
				// removeBill matches by bill id, so the index argument plays no part.
				activity.removeBill(-1, billId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** Oldest bill first, by its business date. */
	static class BillDateComparator implements java.util.Comparator<Object> {
		BillDateComparator(ReceiveAddActivity activity) {
		}

		@Override
		public int compare(Object a, Object b) {
			// Compares the date strings as text, so the result is chronological when every date
			// uses one zero-padded year-first format; a bill without a date sorts first.
			return ((JSONObject) a).optString("businessdatestring").compareTo(((JSONObject) b).optString("businessdatestring"));
		}
	}

	/** Closes the page after the closed-book alert. */
	static class CloseAlertListener implements android.content.DialogInterface.OnClickListener {
		private final ReceiveAddActivity activity;

		CloseAlertListener(ReceiveAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Closes the form without a result.
			activity.finish();
		}
	}

	/** Voids the receipt or payment shown. */
	static class DeleteConfirmListener implements android.content.DialogInterface.OnClickListener {
		private final ReceiveAddActivity activity;

		DeleteConfirmListener(ReceiveAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			try {
				// Voids the bill opened with BusiId, as a payment "2" or a receipt "1"; the reply
				// is handled under ACT_DELETE.
				activity.projectService.deleteReceivePay(activity.getIntent().getStringExtra("BusiId"), activity.isPay ? "2" : "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
