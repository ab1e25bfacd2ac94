/*
 * Lets the user pick receivable, payable or advance bills for one client or supplier from a paged
 * server list, and hands the picks back to the calling screen as a JSON string. The caller's
 * earlier picks arrive in the "BillList" extra. Each reload or new page first folds the row ticks
 * into selectedBills through collectSelectedBills, then ticks incoming rows whose bill id is
 * already picked, so a selection survives searching and paging. A sliding filter menu holds date
 * ranges, user filters and an overdue switch whose Boolean view tag requestData reads. When only
 * overdue bills are wanted, handle chains client payable, project, period-state and period-date
 * replies before the overdue switch is wired.
 */
package com.obbedor.wise.seller.activity.clearance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ReceivePayBillFieldKeys;
import com.obbedor.wise.seller.adapter.BillExtraKeys;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.adapter.IntentKeys;
import com.obbedor.wise.seller.service.AccountPeriodService;
import com.obbedor.wise.seller.service.BillListService;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.ClientPayableService;
import com.obbedor.wise.seller.service.ProjectService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list fields used here without a declaration (dataList, adapter, pageNo, slidingMenu,
 * pullDownView, noDataView, isSearching, state) are inherited, as are the reload, requestData and
 * onDataLoaded cycle these overrides hook into.
 */
public class SelectReceivePayListActivity extends BaseListActivity implements
		View.OnClickListener {

	public EditText searchEdit;
	BorrowInService receivePayStateService = null;
	private BillListService receivePayListService = null;

	/**
	 * Search text sent with each query. It is set only when a search fires (keyboard search key,
	 * scan, clear), not on each keystroke, and requestData trims it.
	 */
	String searchKey = "";

	private View menuView = null;

	/**
	 * Bill kind from the "Type" extra: "1", "2", "3", or anything else. It picks the title, the
	 * total label and the list query.
	 */
	private String billType = "1";
	private String clientName = "";
	private String supplierName = "";

	/**
	 * Bills picked so far, as JSON objects holding id, number, type, summary, amounts and version.
	 * collectSelectedBills rebuilds it, and confirming returns it.
	 */
	public JSONArray selectedBills = new JSONArray();
	/**
	 * The caller's original picks. They are never rebuilt, so each re-picked bill can carry its
	 * former CURRENT_AMOUNT as PREVIOUS_AMOUNT.
	 */
	private JSONArray initialBills = new JSONArray();
	/**
	 * Mirrors the select-all button label. onClick flips it and updateSelectAllButton recomputes
	 * it.
	 */
	private boolean selectAll = false;

	/**
	 * Whether the query asks for overdue bills only. It starts from the intent,
	 * PeriodToggleListener sets it, and requestData refreshes it from the switch tag.
	 */
	boolean onlyShowOverdue = false;
	/**
	 * The date the overdue switch writes as the business end date. It comes from the "AccountDate"
	 * extra or from the period-date reply.
	 */
	String accountPeriodDate;

	private View.OnClickListener menuClickListener = new FilterFinishListener(this);
	
	/**
	 * Null or any value other than "1" to "3" falls through to the last label.
	 */
	private String getBillTypeName() {
		if ("1".equals(billType))
			return "应收";
		else if ("2".equals(billType))
			return "应付";
		else if ("3".equals(billType))	
			return "预收";
		else 
			return "预付";		
	}

	
	@SuppressWarnings("unchecked")
	private void initViews(){
		// Read first, because the footer label and the title below depend on it.
		billType = this.getIntent().getStringExtra("Type");
		((TextView) findViewById(R.id.tv_select_info)).setText("已选"+getBillTypeName()+"合计 "+
				StringUtils.formatAmount("0"));
		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		
		onlyShowOverdue = getIntent().getBooleanExtra("IsOnlyShowOverdueBill", false);
		
		try {
			// Both fields point at the same array until collectSelectedBills gives selectedBills a
			// new one. From then on, initialBills keeps the caller's list alone.
			selectedBills = initialBills = new JSONArray(getIntent().getStringExtra("BillList"));
			if (selectedBills.length() > 0) {
				// Sums the passed-in picks so the footer shows their total before any row loads.
				// For example, amounts 10 and 2.5 show 12.5, formatted.
				double amount = 0;
				int iLength = selectedBills.length();
				for(int i=0;i<iLength;i++) {
					amount+=StringUtils.parseAmount(selectedBills.getJSONObject(i).getString(ReceivePayBillFieldKeys.AMOUNT).toString());
				}
				((TextView) findViewById(R.id.tv_select_info)).setText("已选"+getBillTypeName()+"合计 "+
						StringUtils.formatAmount(amount+""));
			}
			
		} catch (JSONException e) {
			// If parsing itself fails, both arrays stay empty and the footer keeps the zero total.
			e.printStackTrace();
		}
		
		// Names that are not passed stay empty. Both are sent with every list query.
		if (this.getIntent().hasExtra("ClientName")) {
			clientName =  this.getIntent().getStringExtra("ClientName");
		}
		if (this.getIntent().hasExtra("SupplierName")) {
			supplierName =  this.getIntent().getStringExtra("SupplierName");
		}
		
		this.findViewById(R.id.btn_select_all).setOnClickListener(this);
		
		if("1".equals(billType))
			titleBarView.setTitle("选择应收单");
		else if("2".equals(billType))
			titleBarView.setTitle("选择应付单");
		else if ("3".equals(billType))
			titleBarView.setTitle("选择预收单");
		else
			titleBarView.setTitle("选择预付单");

		// The sliding menu must exist before any menuView lookup below and before requestData
		// reads its filters.
		pageSize = AppConstants.PAGE_SIZE;
		slidingMenu = this.initSlidingMenu(R.layout.select_receive_pay_list_menu);
		menuView = slidingMenu.getMenu();
		
		// Seeds the switch tag with a Boolean even when initOverdueFilter never runs.
		// resetSearchFilters and requestData cast this tag without a null check.
		menuView.findViewById(R.id.iv_is_show_period_state_img).setTag(this.getIntent().getBooleanExtra("IsFromOverdueActivity", false));
		
		receivePayStateService = new BorrowInService(this);
		receivePayListService = new BillListService(this);
		titleBarView.setRightFirstButton(R.drawable.title_finish_btn, new ConfirmSelectListener(this), "确认选择");
		titleBarView.setRightSecondButton(R.drawable.title_filter_btn, new FilterClickListener(this), "搜索");

    	// Both the row and the button inside it close the menu and reload.
    	// setAddStatesFromChildren lets the row show the button's pressed state.
    	LinearLayout finishBtn = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
    	finishBtn.setOnClickListener(menuClickListener);
    	finishBtn.setAddStatesFromChildren(true);
    	Button finishBtnNested = (Button)menuView.findViewById(R.id.finish_btn);
    	finishBtnNested.setOnClickListener(menuClickListener);
		
    	LinearLayout llSearch = (LinearLayout) this.findViewById(R.id.ll_search);
    	llSearch.setAddStatesFromChildren(true);
    	
		searchEdit = (EditText) findViewById(R.id.search_key);
		searchEdit.addTextChangedListener(new SearchTextWatcher(this));
		
		searchEdit
				.setOnEditorActionListener(new SearchEditorActionListener(this));
		findViewById(R.id.btn_clear).setOnClickListener(new ClearClickListener(this));
		findViewById(R.id.btn_bar).setOnClickListener(new ScanClickListener(this));
		menuView.findViewById(R.id.clear_btn).setOnClickListener(new ResetClickListener(this));
		
		// With the account date passed in, the overdue filter is wired at once. Otherwise the
		// client's payable record is queried, and handle continues the chain from its reply.
		if (onlyShowOverdue && AppSession.getInstance().isAccountPeriodOpen()) {
			if(getIntent().getBooleanExtra("HasComeBillSelectActivity",false)){
				accountPeriodDate = getIntent().getStringExtra("AccountDate");
				initOverdueFilter();
			}else {
				String clientId = getIntent().getStringExtra("ClientId");
				try {
					new ClientPayableService(this).queryClientPayable(clientId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Rebuilds selectedBills from the rows now in dataList, keeping earlier selected bills that are
	 * not listed. A row counts when IS_SELECTED parses as true and the row carries no deleted flag.
	 */
	final void collectSelectedBills() {
		// Earlier picks whose bill is not among the loaded rows are kept as they are. Picks whose
		// bill is loaded are dropped and re-added below only if that row is still ticked. For
		// example, picks {A, B} with row B unticked and row C ticked give {A, C}.
		JSONArray previousBills = selectedBills;
		selectedBills = new JSONArray();
		try {
			int previousLength = previousBills.length();
			for (int j = 0; j < previousLength; j++) {
				if (!isBillListed(previousBills.getJSONObject(j).getString(ReceivePayBillFieldKeys.BILL_ID))) {
					selectedBills.put(previousBills.getJSONObject(j));
				}
			}
			int dataLength = this.dataList.size();
			for (int i = 0; i < dataLength; i++) {
				Map dataMap = dataList.get(i);
				// Parsing the string form accepts both a Boolean true and the string "true".
				if (dataMap.containsKey(ReceivePayBillFieldKeys.IS_SELECTED) && Boolean.parseBoolean(dataMap.get(ReceivePayBillFieldKeys.IS_SELECTED).toString())) {
					//加入已选择的单据中
					if (!dataList.get(i).containsKey(ServerResponse.DELETED_FLAG_KEY)) {
						JSONObject tempBill = new JSONObject();
						tempBill.put(ReceivePayBillFieldKeys.BILL_ID, dataMap.get(ReceivePayBillFieldKeys.BILL_ID));
						tempBill.put(ReceivePayBillFieldKeys.BILL_NO, String.valueOf(dataMap.get(ReceivePayBillFieldKeys.BILL_NO)));
						tempBill.put(ReceivePayBillFieldKeys.BILL_TYPE, dataMap.get(ReceivePayBillFieldKeys.BILL_TYPE).toString());
						tempBill.put(ReceivePayBillFieldKeys.SELECTED_LIST_KEY, dataMap.get(ReceivePayBillFieldKeys.LIST_KEY).toString());
						tempBill.put(ReceivePayBillFieldKeys.BILL_SUMMARY, dataMap.get(ReceivePayBillFieldKeys.BILL_SUMMARY).toString());
						tempBill.put(ReceivePayBillFieldKeys.CURRENT_AMOUNT, dataMap.get(ReceivePayBillFieldKeys.CURRENT_AMOUNT).toString());
						tempBill.put(ReceivePayBillFieldKeys.AMOUNT, dataMap.get(ReceivePayBillFieldKeys.AMOUNT).toString());
						tempBill.put(ReceivePayBillFieldKeys.BILL_VERSION, dataMap.get(ReceivePayBillFieldKeys.BILL_VERSION).toString());	
						// Looks the bill up among the caller's original picks. A match copies its
						// CURRENT_AMOUNT as PREVIOUS_AMOUNT; a newly picked bill gets no
						// PREVIOUS_AMOUNT.
						int selectedBillsLength = initialBills.length();
						for (int j = 0; j < selectedBillsLength; j++) {
							if (dataMap.get(ReceivePayBillFieldKeys.BILL_ID).toString().equals(
									initialBills.getJSONObject(j).getString(ReceivePayBillFieldKeys.BILL_ID))) {
								tempBill.put(ReceivePayBillFieldKeys.PREVIOUS_AMOUNT, initialBills
										.getJSONObject(j).getString(ReceivePayBillFieldKeys.CURRENT_AMOUNT));
								break;
							}
						}
						selectedBills.put(tempBill);
					}
				}
			}
		}catch (JSONException e) {
			// On a JSON error, selectedBills keeps only what was added before the failure.
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	private boolean isBillListed(String billId) {
		for (int i = 0; i < dataList.size(); i++) {
			if (billId.equals(String.valueOf(dataList.get(i).get(ReceivePayBillFieldKeys.BILL_ID)))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Empties the date and user filters without reloading; the list changes on the next 完成 or
	 * search.
	 */
	final void resetSearchFilters() {
		((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).setText("");

		((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).setText("");

		((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.create_user)).setText("");
		
		// Clicks the switch only while it is on, so its listener also clears the dates and resets
		// onlyShowOverdue. If initOverdueFilter never attached a listener, the click changes
		// nothing.
		if (getIntent().getBooleanExtra(
				"IsOnlyShowOverdueBill", false)) {
			ImageView ivSwitch = (ImageView)menuView.findViewById(R.id.iv_is_show_period_state_img);
			if(((Boolean)ivSwitch.getTag())){
				ivSwitch.performClick();
			}
		}
	}
	
	/**
	 * Shows and wires the overdue switch and the business date fields. The tag is set to false
	 * first, so a performClick below flips it on and writes accountPeriodDate as the end date.
	 */
	private void initOverdueFilter() {
		ImageView ivSwitch = (ImageView) menuView
				.findViewById(R.id.iv_is_show_period_state_img);
		SearchDropDownView sddvStartDate = (SearchDropDownView) menuView
				.findViewById(R.id.saleStartDate);
		SearchDropDownView sddvEndDate = (SearchDropDownView) menuView
				.findViewById(R.id.saleEndDate);
		
		menuView.findViewById(R.id.rl_is_show_period_state).setVisibility(View.VISIBLE);
		ivSwitch.setTag(false);
		ivSwitch.setOnClickListener(new PeriodToggleListener(this, ivSwitch, sddvStartDate, sddvEndDate));
		sddvStartDate.findViewById(R.id.ll_main).setOnClickListener(new DateClickListener(this, ivSwitch, sddvStartDate));
		sddvEndDate.findViewById(R.id.ll_main).setOnClickListener(new DateClickListener(this, ivSwitch, sddvEndDate));
		
		// From the bill-select screen, the caller's stored switch state decides; otherwise the
		// IsFromOverdueActivity flag does. Both default to on when the extra is missing.
		if (getIntent().getBooleanExtra(
				"HasComeBillSelectActivity", false)) {
			if (getIntent().getBooleanExtra(
					"IsOnlyShowOverdueBillRecord", true)) {
				ivSwitch.performClick();
			} 
		} else {
			if (getIntent().getBooleanExtra(
					"IsFromOverdueActivity", true)) {
				ivSwitch.performClick();
			}
		}
		
		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		// Back returns the switch state, so the caller can restore it the next time it opens this
		// list.
		titleBarView.setBtnLeftOnClickListener(new BackClickListener(this));
		
		// Hides the switch row again when the account period option is off.
		if (!AppSession.getInstance().isAccountPeriodOpen()) { 
			menuView.findViewById(R.id.rl_is_show_period_state).setVisibility(View.GONE);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void updateSelectedTotal() {
		double amount = 0;
		int dataListLength = dataList.size();
		for (int i = 0; i < dataListLength; i++) {
			if (dataList.get(i).containsKey(ReceivePayBillFieldKeys.IS_SELECTED) && Boolean.parseBoolean(
					dataList.get(i).get(ReceivePayBillFieldKeys.IS_SELECTED).toString())) {
				if (!dataList.get(i).containsKey(ServerResponse.DELETED_FLAG_KEY)) {
					amount += StringUtils.parseAmount(dataList.get(i).get(ReceivePayBillFieldKeys.AMOUNT).toString()).doubleValue();
				}
			}
		}
		((TextView) findViewById(R.id.tv_select_info)).setText("已选"+getBillTypeName()+"合计 "+
				StringUtils.formatAmount(amount+""));
	}
	
	@SuppressWarnings("unchecked")
	private void updateSelectAllButton() {
		if (dataList.size() > 0) {
			int dataListLength = dataList.size();
			for (int i = 0; i < dataListLength; i++) {
				if (!(dataList.get(i).containsKey(ReceivePayBillFieldKeys.IS_SELECTED) && Boolean.parseBoolean(
						dataList.get(i).get(ReceivePayBillFieldKeys.IS_SELECTED).toString()))) {
					if (!dataList.get(i).containsKey(ServerResponse.DELETED_FLAG_KEY)) {
						((Button) findViewById(R.id.btn_select_all)).setText("全选");
						selectAll = false;						
						return;
					} 
				}
			}
			selectAll = true;
			((Button) findViewById(R.id.btn_select_all)).setText("取消全选");
		}
	}
	
	@SuppressWarnings("unchecked")
	public void openBillDetail(int pos) {
		
		if (isPullRefreshing() || pos >= dataList.size()){
			return;
		}
		// The view-permission check runs before any screen opens, using the row's creator,
		// operator and branch ids.
		if(!PermissionUtil.checkViewPermission(dataList.get(pos).get(ReceivePayBillFieldKeys.CREATE_USER_ID).toString(), dataList.get(pos).get(ReceivePayBillFieldKeys.OPERATOR_USER_ID).toString(), dataList.get(pos).get(ReceivePayBillFieldKeys.BRANCH_ID).toString())) {
			ToastUtil.show(this, "对不起，您当前无权限查看他人单据", Toast.LENGTH_LONG);
			return;
		}
		if (dataList.get(pos).containsKey(ReceivePayBillFieldKeys.BILL_ID)) {
			String billType = dataList.get(pos).get(ReceivePayBillFieldKeys.BILL_TYPE).toString();
			String busiId= "";
			String afferId = "";
			// Type "0" leaves both ids empty.
			if (!"0".equals(billType)) {
				busiId = PermissionUtil.getMapString(dataList.get(pos), ReceivePayBillFieldKeys.BILL_ID);
				afferId = PermissionUtil.getMapString(dataList.get(pos), ReceivePayBillFieldKeys.BILL_NO);
			}
			
			Intent intent = new Intent();
			
			// Types 14 and 21, and 15 and 20 below, open IO screens by record id only when
			// IsOpenIO is 1. Otherwise no branch matches them, and nothing opens, as for any type
			// not listed.
			if (("14".equals(billType) || "21".equals(billType)) && BaseActivity.IsOpenIO == 1) {
				String recordId = PermissionUtil.getMapString(dataList.get(pos), BillExtraKeys.IO_RECORD_ID);
				intent.putExtra(IOKeys.RECORD_ID, recordId);
				intent.setAction(IntentActions.IO_BILL_DETAIL);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			} else if (("15".equals(billType) || "20".equals(billType))
					&& BaseActivity.IsOpenIO == 1) {
				String recordId = PermissionUtil.getMapString(dataList.get(pos), BillExtraKeys.IO_RECORD_ID);
				intent.putExtra(IOKeys.RECORD_ID, recordId);

				intent.setAction(IntentActions.IO_RECORD_DETAIL);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			} else if ("1".equals(billType)) {
				intent.putExtra("BuyId", busiId);
				intent.putExtra("WriteBack", "0");
				intent.putExtra("BuyNo", afferId);
				intent.putExtra("CanOperate", false);
				intent.setAction(IntentActions.BUY_BILL_DETAIL);
				startActivity(intent);
			} else if ("3".equals(billType)) {
				intent.putExtra("SaleId", busiId);
				intent.putExtra("WriteBack", "0");
				intent.putExtra("SaleNo", afferId);
				intent.putExtra("CanOperate", false);
				intent.setAction(IntentActions.SALE_BILL_DETAIL);
				startActivity(intent);
			} else if ("2".equals(billType)) {
				intent.setAction(IntentActions.SALE_RETURN_DETAIL);
				intent.putExtra("CanOperate", false);
				intent.putExtra("ReturnId", busiId);
				startActivity(intent);
			} else if ("4".equals(billType)) {
				intent.putExtra("ReturnId", busiId);
				intent.putExtra("CanOperate", false);
				intent.setAction(IntentActions.BUY_RETURN_DETAIL);
				startActivity(intent);
			} else if ("5".equals(billType)) {
				intent.setAction(IntentActions.STOCK_ADJUST_DETAIL);
				intent.putExtra("IsWriteBack", "0");
				intent.putExtra(IntentKeys.ADJUST_ID, busiId);
				startActivity(intent);
			} else if ("6".equals(billType)) {
				// Types 6 and 8 to 11 only show a message instead of a screen.
				alert("组装拆卸功能请在软件网页版中查看。\n（网页版登录地址：http://erp.example/）"); 
			} else if ("7".equals(billType)) {
				intent.setAction(IntentActions.TRANSFER_DETAIL);
				intent.putExtra("TranId", busiId);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			} else if ("8".equals(billType)) {
				alert("借入功能请在软件网页版中查看。\n（网页版登录地址：http://erp.example/）"); 
			} else if ("9".equals(billType)) {
				alert("借出功能请在软件网页版中查看。\n（网页版登录地址：http://erp.example/）"); 
			} else if ("10".equals(billType)) {
				alert("借入归还功能请在软件网页版中查看。\n（网页版登录地址：http://erp.example/）"); 
			} else if ("11".equals(billType)) {
				alert("借出归还功能请在软件网页版中查看。\n（网页版登录地址：http://erp.example/）"); 
			} else if ("12".equals(billType)) {
				intent.setAction(IntentActions.SALE_BILL_DETAIL);
				intent.putExtra("SaleId", busiId);
				intent.putExtra("WriteBack", "0");
				intent.putExtra("SaleNo", afferId);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			} else if ("13".equals(billType)) {
				intent.putExtra("BuyId", busiId);
				intent.putExtra("WriteBack", "0");
				intent.putExtra("BuyNo", afferId);
				intent.putExtra("CanOperate", false);
				intent.setAction(IntentActions.BUY_BILL_DETAIL);
				startActivity(intent);
			} else if ("24".equals(billType)) {
				// Types 24 and 25 share one screen, told apart by is_pay; 22 and 23 are told apart
				// by is_in.
				intent.setAction(IntentActions.RECEIVE_PAY_DETAIL);
				intent.putExtra("BusiId", busiId);
				intent.putExtra("WriteBack", "0");
				intent.putExtra("is_pay", false);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			} else if ("25".equals(billType)) {
				intent.setAction(IntentActions.RECEIVE_PAY_DETAIL);
				intent.putExtra("BusiId", busiId);
				intent.putExtra("WriteBack", "0");
				intent.putExtra("is_pay", true);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			} else if ("22".equals(billType)) {
				intent.setAction(IntentActions.LOAN_DETAIL);
				intent.putExtra("Id", busiId);
				intent.putExtra("WriteBack", "0");
				intent.putExtra("is_in", true); 
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			} else if ("23".equals(billType)) {
				intent.setAction(IntentActions.LOAN_DETAIL);
				intent.putExtra("Id", busiId);
				intent.putExtra("WriteBack", "0");
				intent.putExtra("is_in", false); 
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}
		}

		
	}
	
	@Override
	public void showEmptyState(boolean bEmpty) {
		// The empty state also resets the select-all label and flag, since no rows remain to tick.
		// hasData picks which empty picture shows.
		if (bEmpty) {
			pullDownView.setVisibility(View.GONE);
			if (!this.hasData) {
				noDataView.setBackgroundResource(R.drawable.no_contacts_data_img);
			} else {
				noDataView.setBackgroundResource(R.drawable.no_data_img);
			}
			noDataView.setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.btn_select_all)).setText("全选");
			selectAll = false;
			
		} else {
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Set to false by a reply with IsExist false and back to true by one with rows.
	 */
	private boolean hasData = true;

	@Override
	public void reload() {
		// Saves the current ticks first, then refuses to query when a start date sorts after its
		// end date. The string comparison assumes one fixed-width date format; equal dates pass.
		collectSelectedBills();
		String createDateStart = ((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).getText();
		String createDateEnd = ((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).getText();

		if (StringUtils.isNotEmpty(createDateStart)
				&& StringUtils.isNotEmpty(createDateEnd)
				&& (createDateStart.compareTo(createDateEnd) >= 1)) {
			alert("制单开始日期不能大于制单结束日期");
		} else {
			String saleDateStart = ((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).getText();
			String saleDateEnd = ((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).getText();

			if (StringUtils.isNotEmpty(saleDateStart)
					&& StringUtils.isNotEmpty(saleDateEnd)
					&& (saleDateStart.compareTo(saleDateEnd) >= 1)) {
				alert("业务开始日期不能大于业务结束日期");
			} else {
				super.reload();				
			}
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.select_receive_pay_list;
	}

	@Override
	public void requestData() {
		// Reads every filter from the menu at request time, so menu changes take effect on the
		// next reload, and sends them with the current pageNo.
		try {
			String isExactlyBuildDateStart = "";
			String isExactlyBuildDateEnd = "";
			String isExactlyBusiDateStart = "";
			String isExactlyBusiDateEnd = "";
			String beginUserId = "";
			String operator = "";
			
			String bindStore = getIntent().getStringExtra("BranchId");
			isExactlyBusiDateStart = ((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).getText();
			isExactlyBusiDateEnd = ((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).getText();
			isExactlyBuildDateStart = ((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).getText();
			isExactlyBuildDateEnd = ((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).getText();
			operator = ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).getSelectValue();
			beginUserId = ((SearchDropDownView) menuView.findViewById(R.id.create_user)).getSelectValue();
			// The switch tag overrides onlyShowOverdue only when the overdue mode was asked for.
			if(this.getIntent().getBooleanExtra("IsOnlyShowOverdueBill",false)){
				this.onlyShowOverdue = (Boolean) menuView.findViewById(R.id.iv_is_show_period_state_img).getTag();
			}
			receivePayListService.queryReceivePayList(searchKey.trim(),bindStore, billType, clientName, supplierName,
					isExactlyBusiDateStart, isExactlyBusiDateEnd,
					isExactlyBuildDateStart, isExactlyBuildDateEnd, operator,
					beginUserId, onlyShowOverdue, pageNo, AppConstants.PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		// The adapter shares dataList, so ticks set here show after notifyDataSetChanged.
		return new ReceivePayBillFieldKeys(this, dataList,billType);
	}

	@Override
	public void prepareViews() {
		// The row fields that collectSelectedBills, updateSelectedTotal and openBillDetail read.
		this.fieldNames.add(ReceivePayBillFieldKeys.LIST_KEY);
		this.fieldNames.add(ReceivePayBillFieldKeys.BILL_ID);
		this.fieldNames.add(ReceivePayBillFieldKeys.BILL_NO);
		this.fieldNames.add(ReceivePayBillFieldKeys.BILL_TYPE);
		this.fieldNames.add(ReceivePayBillFieldKeys.AMOUNT);
		this.fieldNames.add(ReceivePayBillFieldKeys.CURRENT_AMOUNT);
		this.fieldNames.add(ReceivePayBillFieldKeys.BILL_SUMMARY);
		this.fieldNames.add(ReceivePayBillFieldKeys.DISPLAY_INFO);
		this.fieldNames.add(ReceivePayBillFieldKeys.BILL_VERSION);	
		this.fieldNames.add(ReceivePayBillFieldKeys.CREATE_USER_ID);
		this.fieldNames.add(ReceivePayBillFieldKeys.IS_SELECTED);
		this.fieldNames.add(ReceivePayBillFieldKeys.OPERATOR_USER_ID);
		this.fieldNames.add(ReceivePayBillFieldKeys.BRANCH_ID);
		
	}

	@Override
	@SuppressWarnings("unchecked")
	public void handle(Object result, MessageType type) {
		try {
			if (result instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) result;
				if (response.getJson().getBoolean(ServerResponse.SUCCESS_KEY)) {
					if (BillListService.QUERY_RECEIVE_PAY_LIST
							.equals(response.getAction())) {

						JSONObject respJson = response.getJson().getJSONObject("Data");
						LogUtil.record("QueryReceivePayListQueryReceivePayList", "0");
						
						if (respJson.getBoolean("IsExist")) {
							
							LogUtil.record("QueryReceivePayListQueryReceivePayList", "1");
							this.hasData = true;
							
							// Ticks on the rows about to be replaced must be saved before the new
							// page is marked, or picks made on screen would be lost.
							collectSelectedBills();
							// This local array shadows the dataList field. Rows matching a pick
							// get IS_SELECTED true, so picks show ticked on any page.
							JSONArray dataList = respJson.getJSONArray("List");
							int dataListLength = dataList.length();
							for(int i=0;i<dataListLength;i++) {
								int selectedBillsLength = selectedBills.length();
								for(int j=0;j<selectedBillsLength;j++) {
									if (dataList.getJSONObject(i).getString(ReceivePayBillFieldKeys.BILL_ID).equals(
											selectedBills.getJSONObject(j).getString(ReceivePayBillFieldKeys.BILL_ID))) {
										dataList.getJSONObject(i).put(ReceivePayBillFieldKeys.IS_SELECTED,true);
										break;
									}
								}
							}
							// The marked rows replace DATA_KEY before onDataLoaded takes them in
							// under LIST_KEY.
							response.getJson().put(ServerResponse.DATA_KEY, dataList);
							onDataLoaded(response, ReceivePayBillFieldKeys.LIST_KEY);
							findViewById(R.id.request_focus).requestFocus();
							if (slidingMenu.isMenuShowing()) {
								slidingMenu.toggle();
							}
							isSearching=false;
							
							// Both run after onDataLoaded because they read the new rows.
							updateSelectAllButton();//更新全选按钮
							updateSelectedTotal();//更新选中金额
						} else {
							this.hasData = false;
							showEmptyState(true);
						}
					} else if (BorrowInService.QUERY_STATE_ACTION
							.equals(response.getAction())) {
						state = response.getJson().getInt(
								ServerResponse.DATA_KEY);

					} else if (BorrowInService.WRITE_BACK_ACTION
							.equals(response.getAction())) {
						ToastUtil.show(this, response.getJson().getString(
								ServerResponse.MESSAGE_KEY), Toast.LENGTH_LONG);
						// Write-back replies show the server message and then list again.
						reload();
					} else if ("ACT_Sale_WriteBackSale".equals(
							response.getAction())) {
						ToastUtil.show(this, response.getJson().getString(
								ServerResponse.MESSAGE_KEY), Toast.LENGTH_LONG);
						reload();
					} else if (ProjectService.QUERY_CLIENT_PERIOD_STATE
							.equals(response.getAction())) {
						LogUtil.record("QueryReceivePayListQueryReceivePayList", "2");
						// Reads accountperiodstate from the first list entry. A value of 1 queries
						// the period date; any other value lists bills without the overdue filter.
						int isAccountPeriodOn = response.getJson().getJSONObject(
								ServerResponse.DATA_KEY).getJSONArray("list")
								.getJSONObject(0).getInt("accountperiodstate");
						if(isAccountPeriodOn == 1){
							new AccountPeriodService(this).queryAccountPeriod(getIntent().getStringExtra("ClientId"));
						}else{
							reload();
						}
					}else if (AccountPeriodService.QUERY_ACCOUNT_PERIOD_DATE
							.equals(response.getAction())) {
							// Stored before initOverdueFilter so the switch can write it as the
							// end date.
							accountPeriodDate = response.getJson().getJSONObject(
									ServerResponse.DATA_KEY).getString("accountperioddate");
							initOverdueFilter();
							reload();
					}else if (ClientPayableService.QUERY_CLIENT_AP
						.equals(response.getAction())) {
						JSONObject dataJson = response.getJson().getJSONObject(
								ServerResponse.DATA_KEY);
						
						// A payable record that exists and is not deleted leads to the project
						// query; otherwise the list loads as is.
						if(dataJson.has("APId")&&dataJson.getString("IsDelAP").equals("0")){
							String branchId = getIntent().getStringExtra("BranchId");
							String clientId = getIntent().getStringExtra("ClientId");
							new ProjectService(this).queryProjects("1",branchId, "1", "", "",
									"1", "", 1, AppConstants.PROJECT_PAGE_SIZE, "", "", "", "", clientId);
						}else{
							reload();
						}
					}

				} else { 
					if (AccountPeriodService.QUERY_ACCOUNT_PERIOD_DATE
							.equals(response.getAction())) {
						reload();
					}else {
						sendMessageToActivity(response.getJson().getString(
								ServerResponse.MESSAGE_KEY),
								MessageType.SHOW_DIALOG);
					}
					isSearching = false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results count only with a data intent. Code 0 is the bar code scan, 4 the operator pick
		// and 5 the creator pick.
		if (intent != null) {
			if (requestCode == 0) {
				if (resultCode == Activity.RESULT_OK) {
					//扫到条码内容
					String barCode = intent.getStringExtra("SCAN_RESULT");
					searchEdit.setText(barCode);
					
					// The scanned text becomes the search key and reloads at once.
					searchKey = searchEdit.getText().toString();
					reload();
				}
			} else if (4 == requestCode) {
				// The picked user's id and name fill the filter; nothing reloads until 完成.
				if (intent.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.operator_user))
							.setValue(intent.getStringExtra("Id"), intent.getStringExtra("Name"));
				}
				
			}else if (5 == requestCode) {
				if (intent.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.create_user))
							.setValue(intent.getStringExtra("Id"), intent.getStringExtra("Name"));
				}
			}
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_select_all://全选or取消全选
			// Sets every row, deleted rows too, to one state, while the total still skips deleted
			// rows. Picks kept from other searches are left untouched.
			selectAll = !selectAll;
			int dataListLength = dataList.size();
			for (int i = 0; i < dataListLength; i++) {
				dataList.get(i).put(ReceivePayBillFieldKeys.IS_SELECTED, 
						selectAll);
			}
			adapter.notifyDataSetChanged();
			if (selectAll) {
				((Button) findViewById(R.id.btn_select_all)).setText("取消全选");
			} else {
				((Button) findViewById(R.id.btn_select_all)).setText("全选");				
			}
			updateSelectedTotal();//更新选中金额
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run first, since it creates menuView. reload then loads the first page;
		// overdue mode may reload again once its chained queries finish.
		this.initViews();
		// The operator filter gets select type "1" for role 1 without super user rights, and view
		// type "55" for bill types "1" and "3".
		if((1 == PermissionUtil.getUserRole() && !AppSession.getInstance().isSuperUser())){
			((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setSelectType("1");
		}
		if("1".equals(billType) || "3".equals(billType)){
			((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setViewType("55");
		}
		reload();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// A missing IS_SELECTED counts as unticked, so the first click ticks the row. The button
		// and total refresh after every click.
		if (position < dataList.size()) {
			if(dataList.get(position).containsKey(ReceivePayBillFieldKeys.IS_SELECTED)) {
				if(Boolean.parseBoolean(dataList.get(position).get(ReceivePayBillFieldKeys.IS_SELECTED).toString())) {
					dataList.get(position).put(ReceivePayBillFieldKeys.IS_SELECTED, false);	
				}else {
					dataList.get(position).put(ReceivePayBillFieldKeys.IS_SELECTED, true);	
				}
			} else {
				dataList.get(position).put(ReceivePayBillFieldKeys.IS_SELECTED, true);
			}
			adapter.notifyDataSetChanged();
			updateSelectAllButton();
			updateSelectedTotal();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open filter menu instead of leaving the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK && this.slidingMenu.isMenuShowing()){
			this.slidingMenu.toggle();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 完成 in the filter menu: closes it and lists the bills of the filters set. */
	static class FilterFinishListener implements View.OnClickListener {
		private final SelectReceivePayListActivity activity;

		FilterFinishListener(SelectReceivePayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Checks first, because toggle would open a closed menu.
			if (activity.slidingMenu.isMenuShowing())
				activity.slidingMenu.toggle();
			activity.reload();
		}
	}

	/** 确认选择: hands the picked bills back (result 1, extra "BillList") with the overdue filter state. */
	static class ConfirmSelectListener implements View.OnClickListener {
		private final SelectReceivePayListActivity activity;

		ConfirmSelectListener(SelectReceivePayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Ticks on the loaded rows are collected before serializing, or the latest changes
			// would be left out.
			activity.collectSelectedBills();
			Intent data = activity.filterState();
			data.putExtra("BillList", activity.selectedBills.toString());
			// Result code 1 marks a confirmed pick; BackClickListener uses 0 and sends no
			// BillList.
			activity.setResult(1, data);
			activity.finish();
		}
	}

	/** The overdue filter's state, which the caller keeps for the next time it opens this list. */
	Intent filterState() {
		Intent data = new Intent();
		data.putExtra("IsOnlyShowOverdueBillRecord", onlyShowOverdue);
		data.putExtra("AccountDate", accountPeriodDate);
		return data;
	}

	/** 搜索: opens or closes the filter menu. */
	static class FilterClickListener implements View.OnClickListener {
		private final SelectReceivePayListActivity activity;

		FilterClickListener(SelectReceivePayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.slidingMenu.toggle();
		}
	}

	/** Shows the clear button of the search box while it holds text. */
	static class SearchTextWatcher implements android.text.TextWatcher {
		private final SelectReceivePayListActivity activity;

		SearchTextWatcher(SelectReceivePayListActivity activity) {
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
			activity.findViewById(R.id.btn_clear).setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/** The keyboard's search key: lists the bills whose number holds the text. */
	static class SearchEditorActionListener implements TextView.OnEditorActionListener {
		private final SelectReceivePayListActivity activity;

		SearchEditorActionListener(SelectReceivePayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
			// Consumes events other than ACTION_DOWN, so one press of the search key reloads once.
			if (event != null && event.getAction() != android.view.KeyEvent.ACTION_DOWN)
				return true;
			activity.searchKey = activity.searchEdit.getText().toString();
			activity.reload();
			return true;
		}
	}

	/** Clears the search box and lists all bills again. */
	static class ClearClickListener implements View.OnClickListener {
		private final SelectReceivePayListActivity activity;

		ClearClickListener(SelectReceivePayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.searchEdit.setText("");
			activity.searchKey = "";
			activity.reload();
		}
	}

	/** Scans a bill's bar code into the search box (result in onActivityResult, code 0). */
	static class ScanClickListener implements View.OnClickListener {
		private final SelectReceivePayListActivity activity;

		ScanClickListener(SelectReceivePayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The scan reply comes back as SCAN_RESULT under request code 0.
			activity.startActivityForResult(new Intent(IntentActions.ACTION_SCAN), 0);
		}
	}

	/** 重置 in the filter menu. */
	static class ResetClickListener implements View.OnClickListener {
		private final SelectReceivePayListActivity activity;

		ResetClickListener(SelectReceivePayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.resetSearchFilters();
		}
	}

	/**
	 * 仅显示逾期单据 switch (its tag holds on/off): on, the business dates are fixed to end at the
	 * account period date; off, they are free again.
	 */
	static class PeriodToggleListener implements View.OnClickListener {
		private final SelectReceivePayListActivity activity;
		private final ImageView image;
		private final SearchDropDownView startDate;
		private final SearchDropDownView endDate;

		PeriodToggleListener(SelectReceivePayListActivity activity, ImageView image, SearchDropDownView startDate,
				SearchDropDownView endDate) {
			this.activity = activity;
			this.image = image;
			this.startDate = startDate;
			this.endDate = endDate;
		}

		@Override
		public void onClick(View v) {
			// The tag must already hold a Boolean; initViews and initOverdueFilter set one.
			boolean on = !((Boolean) image.getTag());
			image.setTag(on);
			image.setImageResource(on ? R.drawable.short_btn_true : R.drawable.short_btn_false);
			activity.onlyShowOverdue = on;
			startDate.setText("");
			// Off empties both dates. On sets the end date to the account period date, or to empty
			// when none is known.
			endDate.setText(on ? StringUtils.nullToEmpty(activity.accountPeriodDate) : "");
		}
	}

	/** The start or end date can be picked only while the overdue switch is off. */
	static class DateClickListener implements View.OnClickListener {
		private final SelectReceivePayListActivity activity;
		private final ImageView image;
		private final SearchDropDownView date;

		DateClickListener(SelectReceivePayListActivity activity, ImageView image, SearchDropDownView date) {
			this.activity = activity;
			this.image = image;
			this.date = date;
		}

		@Override
		public void onClick(View v) {
			// While the switch is on, a toast replaces the date picker, so the fixed end date
			// cannot be changed.
			if ((Boolean) image.getTag())
				ToastUtil.show(activity, "请先关闭仅显示逾期单据", Toast.LENGTH_LONG);
			else
				date.showDatePickerDialog();
		}
	}

	/** Back: leaves without picking, handing back the overdue filter's state. */
	static class BackClickListener implements View.OnClickListener {
		private final SelectReceivePayListActivity activity;

		BackClickListener(SelectReceivePayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The caller gets the switch state even without picks, so it can reopen this list the
			// same way.
			activity.setResult(0, activity.filterState());
			activity.finish();
		}
	}
}
