/*
 * Shows one contact's outstanding debt: a client's receivables, or a supplier's payables when the
 * "is_pay" extra is true. It also opens the list screen behind each amount. initViews checks view
 * permission, wires the title-bar buttons and filter menu, seeds the date filter from extras and
 * renders the launch JSON through showDetail. Network replies arrive in handle, dispatched by
 * action: the arrears-detail reply refreshes the amounts, and for contacts flagged "HasOverdue" an
 * account-period reply leads to loadOverdueInfo, whose reply computes overdue days and requests
 * the overdue list. The startDate and endDate fields pick labels and JSON keys and are passed to
 * each child screen.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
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
import com.obbedor.app.core.task.NetworkCheckTask;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.clearance.ClearanceListActivity;
import com.obbedor.wise.seller.activity.contacts.CustomSupplierDetailActivity;
import com.obbedor.wise.seller.service.AccountPeriodService;
import com.obbedor.wise.seller.service.ClientPayableService;
import com.obbedor.wise.seller.service.ProjectService;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveDetailActivity extends BaseActivity implements View.OnClickListener{
	
	private TitleBarView titleBar;
	/**
	 * Filled from the intent and from showDetail, then passed as extras to the child screens
	 * opened in onClick and addReceivePay.
	 */
	String contactId,contactName,clientCode;
	/**
	 * Runs the date-filtered arrears query in search.
	 */
	ProjectService dataHelper = null;
	String startBusiDate ="",endBusiDate = "";
	/**
	 * Selects supplier mode (true) or client mode (false); it decides permissions, labels, JSON
	 * keys and the type code sent to the arrears query.
	 */
	boolean isPay = false;
	/**
	 * Filled by showDetail; branchId goes to queries and intents, and isShared equal to "0"
	 * becomes IsNotShare=true for the overdue list.
	 */
	String totalAmt = "",branchId = "",isShared = "";
	/**
	 * The active date filter; an empty string means that side is unbounded.
	 */
	String startDate="",endDate="";
	/**
	 * The launch JSON parsed in initViews; the share button sends this object.
	 */
	private JSONObject detailInfo;
	/**
	 * periodStartDate and accountDate come from the account-period reply and must be set before
	 * the period-date reply is handled, since calcOverdueDate reads them.
	 */
	private String accountPeriodDate = "",periodStartDate,accountDate;
	private String period;
	/**
	 * Set only after an overdue list query has been issued in handle; until then a tap on the
	 * overdue row does nothing.
	 */
	private boolean hasOverdue = false;	// 逾期信息是否已加载
	/**
	 * Result of calcOverdueDate; overdueDays is counted from it to the current date and passed to
	 * the overdue list screen.
	 */
	private Date overdueDate;
	private int overdueDays;
	String relateId = ""; // 关联ID
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.receive_pay_detail_list);
		initViews();
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		// The title bar is looked up before the permission check, so the early return leaves only
		// a finishing activity.
		dataHelper = new ProjectService(ReceiveDetailActivity.this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		isPay = getIntent().getBooleanExtra("is_pay", false);
		// Without view permission for the chosen mode the screen shows a toast and finishes;
		// returning skips all view wiring.
		if (isPay) {
			if (!PermissionUtil.hasPermission(payMenuId, PermissionUtil.PERMISSION_VIEW)) {
				ToastUtil.showToast(this, getResources().getString(R.string.no_perm),
						Toast.LENGTH_LONG);
				ReceiveDetailActivity.this.finish();
				return;
			}

			MenuView paidMenu = (MenuView) findViewById(R.id.returned_amt);
			MenuView totalPayMenu = (MenuView) findViewById(R.id.added_amt);
			paidMenu.setLabel("支付欠款");
			totalPayMenu.setLabel("增加应付欠款");
			titleBar.setTitle("供应商欠款详细");
			FormEditText allAmt = (FormEditText) findViewById(R.id.all_amt);
			allAmt.setLabel("应付欠款");
		} else {
			if (!PermissionUtil.hasPermission(receiveMenuId, PermissionUtil.PERMISSION_VIEW)) {
				ToastUtil.showToast(baseContext, getResources().getString(
						R.string.no_perm), Toast.LENGTH_LONG);
				ReceiveDetailActivity.this.finish();
				return;
			}
			titleBar.setTitle("客户欠款详细");
		}

		// Add buttons need their own permission: add-payment in supplier mode, add-receipt in
		// client mode; share and filter buttons are client-only.
		if (isPay && PermissionUtil.hasPermission(payMenuId, PermissionUtil.PERMISSION_ADD_PAY))
			titleBar.setRightFirstButton(R.drawable.title_add_btn,new AddPayClickListener(this),"新增付款");
		
		if (!isPay && PermissionUtil.hasPermission(receiveMenuId, PermissionUtil.PERMISSION_ADD_RECEIVE))
			titleBar.setRightFirstButton(R.drawable.title_add_btn,new AddReceiveClickListener(this),"新增收款");
		if (!isPay && PermissionUtil.hasPermission(receiveMenuId, PermissionUtil.PERMISSION_SHARE))
			titleBar.setRightSecondButton(R.drawable.title_share_btn,new ShareClickListener(this),"分享");
		
		// contactId must be read before the account-period query below, which is keyed by it.
		contactId = getIntent().getStringExtra("ContactId");
		
		findViewById(R.id.contact_info).setOnClickListener(this);
		// The sliding filter menu must exist before menuroot is used for the date views further
		// down.
		slidingMenu = initSlidingMenu(R.layout.client_receive_list_menu);
		menuroot = slidingMenu.getMenu();
		menuroot.findViewById(R.id.finish_btn)
				.setOnClickListener(new FinishClickListener(this));
		menuroot.findViewById(R.id.clear_btn)
				.setOnClickListener(new ClearClickListener(this));// 重置
		// The overdue block is shown and queried only when the launcher passed "HasOverdue" and
		// the session has overdue tracking on; its reply is handled in handle.
		if (this.getIntent().hasExtra("HasOverdue") && AppSession.getInstance().isOverdueEnabled()) {
			RelativeLayout rl_overdue = (RelativeLayout) findViewById(R.id.rl_overdue);
			findViewById(R.id.ll_overdue).setVisibility(View.VISIBLE);
			rl_overdue.setOnClickListener(this);
			try {
				ClientPayableService cpService = new ClientPayableService(this);
				cpService.queryAccountPeriod(contactId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!isPay)
			titleBar.setRightThirdButton(R.drawable.title_filter_btn,
								new FilterClickListener(this), "筛选");
		
		// Dates from the launcher are written into the filter views so that a later search reads
		// them back unchanged.
		if (getIntent().hasExtra("StartDate")) {
			startDate = getIntent().getStringExtra("StartDate");
			SearchDropDownView startDateView = (SearchDropDownView) menuroot.findViewById(R.id.start_date);
			startDateView.setText(startDate);
		}
		
		if (getIntent().hasExtra("EndDate")) {
			endDate = this.getIntent().getStringExtra("EndDate");
			SearchDropDownView endDateView = (SearchDropDownView) menuroot.findViewById(R.id.end_date);
			endDateView.setText(endDate);
		}
		// Called after both dates are known, so the time label and opening-balance label match the
		// filter.
		refreshTimeText();
		
		try {
			// Malformed JSON is only printed; the detail views then keep their layout defaults.
			detailInfo = new JSONObject(getIntent().getStringExtra("DetailInfo"));
			LogUtil.log("detailInfo", detailInfo.toString());
			showDetail(detailInfo);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		
		// 对抵消欠款处理
		MenuView offsetView = (MenuView) findViewById(R.id.offset_amt);
		// 非统仓
		if (!AppSession.getInstance().isUnifiedStore()) {
			// In non-unified mode the offset row gets its label and an arrow, matching onClick,
			// which opens offset details only in that mode.
			offsetView.setLabel("抵消欠款");
			offsetView.setArrowVisible(true);
		} else {	// 统仓不允许 查看抵消欠款 详情。
			offsetView.setArrowVisible(false);
		}
		
	}
	private void refreshTimeText() {
		// Maps the four filter combinations to the time text; with a start date only, it shows the
		// start followed by "之后" and, for clients, relabels the opening amount as "上期结余".
		TextView tvTime = (TextView) findViewById(R.id.tv_time);
		MenuView tvInitAmt = (MenuView)findViewById(R.id.init_amt);
		
		if (StringUtils.isEmpty(startDate) && StringUtils.isEmpty(endDate))
		{
			tvTime.setText("全部");
			tvInitAmt.setLabel("期初欠款");
		} else if (StringUtils.isNotEmpty(startDate) && StringUtils.isEmpty(endDate)){
			tvTime.setText(startDate + "之后");
			// In supplier mode the opening-amount label is set only in the no-dates case; in the
			// other cases it keeps its previous text.
			if(!isPay)
				tvInitAmt.setLabel("上期结余");
		} else if (StringUtils.isEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
			tvTime.setText(endDate + "之前");
			if(!isPay)
				tvInitAmt.setLabel("期初欠款");
		}  else {
			tvTime.setText(startDate + "至" + endDate);
			if(!isPay)
				tvInitAmt.setLabel("上期结余");
		}
		
	}
	
	/**
	 * 加载逾期信息
	 */
	private void loadOverdueInfo() {
		// Called from handle only after the account-period reply has stored periodStartDate,
		// period and accountDate; handle's period-date branch then reads those fields.
		AccountPeriodService accountPeriodService = new AccountPeriodService(this);
		try {
			accountPeriodService.queryAccountPeriodDate(contactId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 计算逾期时间
	 */
 	public Date calcOverdueDate(String startDate, String period, String accountDate, String lastDate) {
 		// 开始时间的日期
         Date startTime = DateUtil.parseDate(startDate);
         // Each date string goes through DateUtil.parseDate; period must parse as an integer, or
         // Integer.parseInt throws.
         Date endTime = DateUtil.parseDate(accountDate);
         Date lastTime = DateUtil.parseDate(lastDate);
         // 账期时间
         Date perDate = DateUtil.addPeriod(startTime, Integer.parseInt(period));
         // 账期时间前一天
         perDate = DateUtil.addDays(perDate, -1);
 		// The period end, stepped back one day, is combined with the account date and then with
 		// lastDate through DateUtil.getAccountDate to give the overdue start.
 		Date perAccDate = DateUtil.getAccountDate(perDate, endTime);
 		return DateUtil.getAccountDate(lastTime, perAccDate);
 	}
	
	/**
	 * 选中条件后查询
	 */
	public void search()
	{
		// The filter views are the source of truth, so dates typed or cleared in the menu replace
		// the fields here.
		startDate = ((SearchDropDownView) menuroot.findViewById(R.id.start_date)).getText();
		endDate = ((SearchDropDownView) menuroot.findViewById(R.id.end_date)).getText();
		
		// Compares the date strings lexicographically; compareTo returns a positive value when the
		// start sorts after the end, which raises the alert and skips the query.
		if (StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate) 
				&& startDate.compareTo(endDate) >= 1)
				alert("开始日期不能大于结束日期");
		else
		{
			// Labels are refreshed before the query so they match the new filter even if the reply
			// fails.
			refreshTimeText();
			try {
				// Type code "2" asks for payables and "1" for receivables; page 1 of PAGE_SIZE
				// rows is requested for this contact and branch.
				dataHelper.queryArrearsList("1", branchId, "1", "", "", isPay?"2":"1", "", 1,
						AppConstants.PAGE_SIZE, "",
						startDate, endDate,"",contactId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void showDetail(JSONObject detailInfo)
	{
		// With no start date the opening amount is read from "InitAmt"; with a start date it is
		// read from "pastamt", the balance carried in from before.
		String initAmt = PermissionUtil.getJsonValue(detailInfo, 
				StringUtils.isEmpty(startDate) ? "InitAmt" : "pastamt");
		String addAmt = PermissionUtil.getJsonValue(detailInfo, "AddAmt"); //新增应收欠款
		String totalAmted = PermissionUtil.getJsonValue(detailInfo, "TotalAmted"); //收款
		String favAmt = PermissionUtil.getJsonValue(detailInfo, "FavAmt"); //优惠
		String countAmt = PermissionUtil.getJsonValue(detailInfo, "CountAmt"); //抵消欠款
		totalAmt = PermissionUtil.getJsonValue(detailInfo, "totalAmt");	//欠款合计
		// These fields are kept for later intents, the share action and the offset-row visibility
		// just below.
		relateId = PermissionUtil.getJsonValue(detailInfo, "RelateId");
		contactName = PermissionUtil.getJsonValue(detailInfo, "Name");
		clientCode=PermissionUtil.getJsonValue(detailInfo, "Code");
		String linkMan = PermissionUtil.getJsonValue(detailInfo, "LinkMan");
		String tell = PermissionUtil.getJsonValue(detailInfo, "Tel");
		isShared = PermissionUtil.getJsonValue(detailInfo, "IsShared");
		startBusiDate = PermissionUtil.getJsonValue(detailInfo, "startBusiDate");
		endBusiDate = PermissionUtil.getJsonValue(detailInfo, "endBusiDate");
		branchId = PermissionUtil.getJsonValue(detailInfo, "BranchId");
		
		TextView tvName = (TextView) findViewById(R.id.name);
		TextView tvLinkMan = (TextView) findViewById(R.id.link_man);
		TextView tvLinkTel = (TextView) findViewById(R.id.link_tel);
		MenuView tvInitAmt = (MenuView)findViewById(R.id.init_amt);
		MenuView tvAddAmt = (MenuView)findViewById(R.id.added_amt);
		MenuView tvTotalPayed = (MenuView)findViewById(R.id.returned_amt);
		MenuView tvCancel = (MenuView)findViewById(R.id.preferential_amt);
		MenuView tvOffset = (MenuView)findViewById(R.id.offset_amt);
		//对抵消欠款的显示做出相关设置
		if (AppSession.getInstance().isUnifiedStore() || StringUtils.isNotEmpty(relateId)) { // 统仓 或 关联ID 不为空
			tvOffset.setVisibility(View.VISIBLE);
		}
		if (StringUtils.isNotEmpty(relateId) && !AppSession.getInstance().isUnifiedStore()) { // 非统仓 且
																// 关联ID不为空
			findViewById(R.id.relate_icon).setVisibility(View.VISIBLE);
		}
		FormEditText tvSumAmt = (FormEditText)findViewById(R.id.all_amt);
		
		// The four amount rows open their matching list screens through onClick.
		tvAddAmt.setOnClickListener(this);
		tvTotalPayed.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		tvOffset.setOnClickListener(this);
		
		tvName.setText(contactName);
		tvLinkMan.setText(StringUtils.formatText(linkMan));
		tvLinkTel.setText(StringUtils.formatText(tell));
		// Each amount is shown through StringUtils.formatAmount in the detail content colour.
		tvInitAmt.setTips(StringUtils.formatAmount(initAmt),this.getResources().getColor(R.color.detail_content));
		tvAddAmt.setTips(StringUtils.formatAmount(addAmt),this.getResources().getColor(R.color.detail_content));
		tvTotalPayed.setTips(StringUtils.formatAmount(totalAmted),this.getResources().getColor(R.color.detail_content));
		tvCancel.setTips(StringUtils.formatAmount(favAmt),this.getResources().getColor(R.color.detail_content));
		tvSumAmt.setText(StringUtils.formatAmount(totalAmt));
		tvOffset.setTips(StringUtils.formatAmount(countAmt),this.getResources().getColor(R.color.detail_content));
		
		tvInitAmt.setLabelState(false, false);tvInitAmt.setArrowVisible(false);
		tvAddAmt.setLabelState(false, false);
		tvTotalPayed.setLabelState(false, false);
		tvCancel.setLabelState(false, false);
		tvOffset.setLabelState(false, false);
		
		tvSumAmt.setEditMode(false, false);
	}

	@Override
	public void handle(Object data, MessageType className) {
		try {
			if (data instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) data;
				if (response.getData().getBoolean(ServerResponse.IS_SUCCESS)) {
					if (AccountPeriodService.ACTION_OVERDUE_AMOUNT.equals(response.getAction())) {
					    //获取逾期的欠款
						String overDueAmt = response.getData().getJSONObject(ServerResponse.DATA).getJSONObject("total").getString("currentarrears");
						// Fills the overdue amount shown in the overdue row.
						TextView tv_overdue = (TextView)findViewById(R.id.tv_overdue);
						tv_overdue.setText(StringUtils.formatAmount(overDueAmt));	
						return;
					} else if (ProjectService.ACTION_ARREARS_DETAIL.equals(response.getAction())) {
						// Only the first list entry is used; an empty list throws JSONException,
						// which the outer catch absorbs, so the amounts stay unchanged.
						JSONObject resultData = response.getData().getJSONObject(
								ServerResponse.DATA);
						JSONArray infoArr = resultData.getJSONArray("list");
						JSONObject detailInfo = infoArr.getJSONObject(0);
						((MenuView) findViewById(R.id.init_amt)).setTips(StringUtils.formatAmount(PermissionUtil.getJsonValue(
									detailInfo,StringUtils.isEmpty(startDate)?"initamt":"pastamt")), 				
								this.getResources().getColor(R.color.detail_content)); // 上期结余
						
						((MenuView) findViewById(R.id.added_amt)).setTips(StringUtils.formatAmount(PermissionUtil.getJsonValue(
									detailInfo,
									isPay ? "totalpaymentamt" : "totalreceiveamt")),// 新增应收欠款
								this.getResources().getColor(R.color.detail_content));
						
						((MenuView) findViewById(R.id.returned_amt)).setTips(StringUtils.formatAmount(PermissionUtil.getJsonValue(
									detailInfo,
									isPay ? "totalpaymentamted" : "totalreceiveamted")),
								this.getResources().getColor(R.color.detail_content));
						((MenuView) findViewById(R.id.preferential_amt)).setTips(StringUtils.formatAmount(PermissionUtil.getJsonValue(
									detailInfo,"totalfavamt")) ,			
								this.getResources().getColor(R.color.detail_content));
						((MenuView) findViewById(R.id.offset_amt)).setTips(StringUtils.formatAmount(PermissionUtil.getJsonValue(
								detailInfo,"offsetArrears")),			
								this.getResources().getColor(R.color.detail_content));
						((FormEditText) findViewById(R.id.all_amt)).setText(StringUtils.formatAmount(PermissionUtil.getJsonValue(detailInfo,isPay?"payables":"receivables")));
					} else if (AccountPeriodService.ACTION_ACCOUNT_PERIOD_DATE.equals(response.getAction())) {
						// Depends on the account-period branch having run first, because
						// calcOverdueDate uses the fields it stored.
						accountPeriodDate = response.getData().getJSONObject(ServerResponse.DATA).getString("accountperioddate");
					    TextView tvDate = (TextView)findViewById(R.id.tv_date);
					    Date currentDate = new Date();
						overdueDate = calcOverdueDate(periodStartDate, period, accountDate, accountPeriodDate);
						//逾期天数
						overdueDays = DateUtil.daysBetween(overdueDate, currentDate);
					    // The label shows the period date and the day count from overdueDate to
					    // now.
					    tvDate.setText(accountPeriodDate + "之前，已逾期" + overdueDays + "天");
					    findViewById(R.id.tv_date).setVisibility(View.VISIBLE);
					    ((TextView)findViewById(R.id.tv_overdue_label)).setTextColor(this.getResources().getColor(R.color.detail_content));
					    
					    // The overdue list is bounded by accountPeriodDate; hasOverdue is set
					    // after the query is issued, so the overdue row becomes tappable.
					    AccountPeriodService accountPeriodService = new AccountPeriodService(this);
					    accountPeriodService.queryOverdueListByDate("1", "", "", "1", contactId, "", "", "", "", "", "", "",
								"", 1, AppConstants.PAGE_SIZE, "1", accountPeriodDate, "");
					    hasOverdue = true;
						return;
					} else if (ClientPayableService.ACTION_ACCOUNT_PERIOD.equals(response.getAction())) {
					    JSONObject apObject = response.getData().getJSONObject(ServerResponse.DATA);
					    // An active period needs an "APId" and "IsDelAP" equal to "0"; otherwise
					    // the date is cleared and an overdue list without a period date is
					    // queried. A missing "IsDelAP" throws and is caught below.
					    if (apObject.has("APId") && apObject.getString("IsDelAP").equals("0")) {
					    	periodStartDate = apObject.getString("StartDate");
							accountDate = apObject.getString("AccountDate");
							period = apObject.getString("Period");
							loadOverdueInfo();
						} else {
							accountPeriodDate = "";
							AccountPeriodService accountPeriodService = new AccountPeriodService(this);
							accountPeriodService.queryOverdueList("1", "", "", "1", contactId, "", "", "", "", "", "", "",
									"", 1, AppConstants.PAGE_SIZE, "");
							hasOverdue = true;
						}
					    return;
					} 
				} else
					sendMessageToActivity(response.getData().getString(
							ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every child result, whatever its request or result code, re-runs search, so the amounts
		// refresh after a receipt, payment or list screen returns.
		search();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes an open filter menu first and is consumed; otherwise normal back handling
		// runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && slidingMenu.isMenuShowing()) {
			slidingMenu.toggle();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View view) {
		// One shared intent is filled per clicked view; ids not listed fall through and nothing
		// starts.
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.contact_info:
			intent.setClass(this.baseAct, CustomSupplierDetailActivity.class);
			intent.putExtra("Id", contactId);
			// The contact screen is told the contact is a client when not in supplier mode.
			intent.putExtra("is_custom", isPay ? false : true);
			this.baseAct.startActivity(intent);
			break;
		case R.id.added_amt://新增应收欠款
			intent.putExtra("ContactId", contactId);
			intent.putExtra("is_pay", isPay);
			intent.putExtra("ContactName", contactName);
			intent.putExtra("Type", "1"); // 类型 ， 1，新增应收欠款，2，收款，3，优惠
			intent.putExtra("StartDate", startDate);
			intent.putExtra("EndDate", endDate);
			intent.setClass(ReceiveDetailActivity.this,ReceivePayAddedListActivity.class);
			// Request code 2 brings the result through onActivityResult, which refreshes the
			// amounts.
			this.startActivityForResult(intent, 2);
			break;
		case R.id.returned_amt://收款
			intent.putExtra("ContactId", contactId);
			intent.putExtra("is_pay", isPay);
			intent.putExtra("ContactName", contactName);
			intent.putExtra("StartDate", startDate);
			intent.putExtra("EndDate", endDate);
			intent.putExtra("Type", "2"); // 类型 ， 1，新增应收欠款，2，收款，3，优惠
			intent.setClass(ReceiveDetailActivity.this,
					ReceivePayAddedListActivity.class);
			this.startActivityForResult(intent, 2);
			break;
		case R.id.preferential_amt://优惠
			intent.putExtra("ContactId", contactId);
			intent.putExtra("is_pay", isPay);
			intent.putExtra("Type", "3"); // 类型 ， 1，新增应收欠款，2，收款，3，优惠
			intent.putExtra("ContactName", contactName);
			intent.putExtra("StartDate", startDate);
			intent.putExtra("EndDate", endDate);
			intent.setClass(ReceiveDetailActivity.this,ReceivePayAddedListActivity.class);
			// Started without a result, so returning from the discount list does not re-run
			// search.
			this.startActivity(intent);
			break;
		case R.id.offset_amt:// 抵消欠款
			// Offset details open only in non-unified mode.
			if (!AppSession.getInstance().isUnifiedStore()) {
				intent.putExtra("CSId", contactId);
				intent.putExtra("ContactId", contactId);
				intent.putExtra("is_pay", isPay);
				intent.putExtra("ContactName", contactName);
				intent.putExtra("StartDate", startDate);
				intent.putExtra("EndDate", endDate);
				Class<?> jumpClass = OffsetAmtDetailActivity.class;
				if (AppSession.getInstance().isUnifiedStore()) { // 统仓
					jumpClass = ClearanceListActivity.class;
				}
				intent.setClass(this, jumpClass);
				// When the app flag is false the screen warns it is offline and starts a
				// NetworkCheckTask instead of opening the detail.
				if (JoyinWiseApplication.getAppFlag()) {
					this.startActivity(intent);
				} else {
					ToastUtil.showToast(baseContext, "当前处于离线状态，请检查网络！", Toast.LENGTH_LONG);
					NetworkCheckTask at = new NetworkCheckTask();
					at.execute("");
				}
			}
			break;
		case R.id.rl_overdue:
			// Ignored until handle has issued an overdue list query.
			if (hasOverdue) {
				intent.putExtra("ContactId", contactId);
				intent.putExtra("ClientCode", clientCode);
				intent.putExtra("ContactName", contactName);
				intent.putExtra("BranchId", branchId);
				intent.putExtra("AccountPeriodDate", accountPeriodDate);
				intent.putExtra("OverdueDay", overdueDays);
				intent.putExtra("StartDate", startDate);
				intent.putExtra("EndDate", endDate);
				intent.putExtra("IsNotShare", isShared.equals("0") ? true
						: false);
				intent.putExtra("RelatedId", relateId);
				intent.setClass(ReceiveDetailActivity.this,
						OverdueListActivity.class);
				this.startActivity(intent);
			}
			break;
		}
	}
	

	/** 新增付款 to this supplier. */
	static class AddPayClickListener implements View.OnClickListener {
		/**
		 * The activity is the only state; a click forwards to addReceivePay in supplier mode.
		 */
		private final ReceiveDetailActivity activity;

		AddPayClickListener(ReceiveDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.addReceivePay(true);
		}
	}

	/** 新增收款 from this client. */
	static class AddReceiveClickListener implements View.OnClickListener {
		/**
		 * A click forwards to addReceivePay in client mode.
		 */
		private final ReceiveDetailActivity activity;

		AddReceiveClickListener(ReceiveDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.addReceivePay(false);
		}
	}

	/** Opens the receipt (or payment) screen for this contact, with what it owes now. */
	void addReceivePay(boolean pay) {
		// TotalAmt is the formatted text shown in the sum field, which the arrears reply may have
		// replaced, not the raw totalAmt field.
		Intent intent = new Intent(IntentActions.RECEIVE_MONEY);
		intent.putExtra("is_pay", pay);
		intent.putExtra("ContactId", contactId);
		intent.putExtra("ContactName", contactName);
		intent.putExtra("BranchId", branchId);
		intent.putExtra("TotalAmt", ((FormEditText) findViewById(R.id.all_amt)).getText());
		// Request code 2 makes onActivityResult re-run search when the screen returns.
		startActivityForResult(intent, 2);
	}

	/** 分享 */
	static class ShareClickListener implements View.OnClickListener {
		private final ReceiveDetailActivity activity;

		ShareClickListener(ReceiveDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Sends the detailInfo parsed at launch; search replies update only the views, not
			// this field.
			PermissionUtil.shareBill(activity, "receive", activity.detailInfo);
		}
	}

	/** 完成 in the filter menu: shows the debts of the dates set. */
	static class FinishClickListener implements View.OnClickListener {
		private final ReceiveDetailActivity activity;

		FinishClickListener(ReceiveDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The menu is closed before the query so the refreshed amounts are visible.
			activity.slidingMenu.toggle();
			activity.search();
		}
	}

	/** 重置 in the filter menu: clears the dates. */
	static class ClearClickListener implements View.OnClickListener {
		private final ReceiveDetailActivity activity;

		ClearClickListener(ReceiveDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			((SearchDropDownView) activity.menuroot.findViewById(R.id.start_date)).setText("");
			((SearchDropDownView) activity.menuroot.findViewById(R.id.end_date)).setText("");
		}
	}

	/** 筛选: opens or closes the filter menu. */
	static class FilterClickListener implements View.OnClickListener {
		private final ReceiveDetailActivity activity;

		FilterClickListener(ReceiveDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The same toggle opens or closes the menu, depending on its current state.
			activity.slidingMenu.toggle();
		}
	}
}
