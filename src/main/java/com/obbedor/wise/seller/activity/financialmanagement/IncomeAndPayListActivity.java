/*
 * Lists daily income and expense records ("日常收支") in two ViewPager pages: tab 0 for income and tab
 * 1 for expense. A sliding filter menu holds the search fields. reload() checks the date ranges
 * and clears the shown tab's rows. requestData() reads every filter and queries ProjectService for
 * the tab in tabIndex, and handle() routes each ServerResponse by its action. Tab buttons and page
 * swipes both update tabIndex and currentTab before reloading, because every per-tab choice (list,
 * page number, loading flag, total field) is read from tabIndex when the call runs. A long press
 * can void a record, and a tap opens its detail screen.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.SaleBillKeys;
import com.obbedor.wise.seller.adapter.RunningAccountAdapter;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.ProjectService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Extends BaseTabListActivity, which supplies the per-tab lists, page numbers, loading flags, the
 * sliding menu and the reload/request cycle this class overrides.
 */
public class IncomeAndPayListActivity extends BaseTabListActivity implements View.OnClickListener{

	private ImageView inSelectImage;
	private ImageView outSelectImage;
	private ViewPager viewPager;
	/**
	 * The one permission code used in every PermissionUtil check here: with VIEW_PERM to open the
	 * screen, ADD_PERM for the add button and DELETE_PERM for voiding.
	 */
	private String permissionCode ="110101";
	ProjectService runningAccountBll = null;
	BorrowInService financialBll = null;
	/**
	 * 0 selects the income tab and 1 the expense tab. Every per-tab branch tests it, and any other
	 * value falls into the expense branches.
	 */
	int tabIndex = 0;
	private View menuView = null;
	/**
	 * Set false by reload() so that the first query response after it rewrites the tab's total.
	 * Later responses, such as further pages, leave the total alone until the next reload().
	 */
	private boolean allMoneyFetched = false;
	/**
	 * A single instance is shared by the 完成 button and its wrapping layout, so a tap on either
	 * runs the same filtered reload.
	 */
	private View.OnClickListener finishClickListener = new FinishClickListener(this);
	
	/**
	 * initSlidingMenu must run first, because menuView, and updateTabButtons through it, look up
	 * every filter field in the menu layout.
	 */
	private void initScreen() {
		slidingMenu = initSlidingMenu(R.layout.running_account_list_menu);
		menuView = slidingMenu.getMenu();
		
		// Without view permission it shows a toast and calls finish().
		if (!PermissionUtil.hasPermission(permissionCode,
				PermissionUtil.VIEW_PERM)) {
			ToastUtil.show(this, getResources().getString(R.string.no_perm) ,
					Toast.LENGTH_LONG);
			finish();
		}
		
		runningAccountBll = new ProjectService(this);
		financialBll = new BorrowInService(this);
		TitleBarView commonTitle = (TitleBarView) findViewById(R.id.titleBar);
		commonTitle.setTitle("日常收支");
		// The branch filter is shown only when branch mode is 1 and the session reports several
		// branches. It is hidden in every other case.
		if(1 == PermissionUtil.getBranchMode()){
			if (!AppSession.getInstance().isMultiBranch())
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			else
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
		} else {
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
		}
		
		// The add button's label is picked once, from tabIndex at setup. AddClickListener reads
		// tabIndex again on each click.
		if (PermissionUtil.hasPermission(permissionCode, PermissionUtil.ADD_PERM)) {
			commonTitle.setBtnRightFirst(R.drawable.title_add_btn, new AddClickListener(this),
					tabIndex == 0 ? "新增收入" : "新增支出");
		}
		
		commonTitle.setBtnRightSecond(R.drawable.title_filter_btn, new FilterClickListener(this), "收支搜索");
		
		// Runs before the tab buttons get their listeners, so the starting tab's highlight and
		// filter labels are already set.
		updateTabButtons();
		
		inSelectImage = (ImageView) findViewById(R.id.in_select);
		outSelectImage = (ImageView) findViewById(R.id.out_select);

		Button inButton = (Button) findViewById(R.id.in_btn);
		inButton.setOnClickListener(this);

		Button outButton = (Button) findViewById(R.id.out_btn);
		outButton.setOnClickListener(this);

		//完成按钮
		((Button)(menuView.findViewById(R.id.finish_btn))).setOnClickListener(finishClickListener);
		((LinearLayout)(menuView.findViewById(R.id.ll_finish_btn))).setOnClickListener(finishClickListener);
		
		View clearBtn=findViewById(R.id.clear_btn);
		clearBtn.setOnClickListener(this);
		
		// In branch mode 1 with a single branch, the account, creator and operator pickers get
		// select type "1", and the creator picker also gets setQueryCreateUser("1").
		if(1 == PermissionUtil.getBranchMode()){
			if (!AppSession.getInstance().isMultiBranch()){
				((SearchDropDownView)menuView.findViewById(R.id.account_search)) .setSelectType("1");
				((SearchDropDownView)menuView.findViewById(R.id.create_user)) .setQueryCreateUser("1");
				((SearchDropDownView)menuView.findViewById(R.id.create_user)) .setSelectType("1");
				((SearchDropDownView)menuView.findViewById(R.id.operator_user)) .setSelectType("1");
			}
		}
		
	}

	/**
	 * Highlights the chosen tab's button and points the project picker (view type "11" or "12")
	 * and the account label at the income or expense side. Any tabIndex other than 0 or 1 changes
	 * nothing.
	 */
	private void updateTabButtons() {
		if (tabIndex == 0) {
			((Button) findViewById(R.id.in_btn)).setTextColor(getResources()
					.getColor(R.color.tab_select_line));
			((Button) findViewById(R.id.out_btn)).setTextColor(getResources()
					.getColor(R.color.black));
			((SearchDropDownView)menuView.findViewById(R.id.projectName)).setViewType("11");
			((SearchDropDownView)menuView.findViewById(R.id.account_search)) .setLabel("收入账户");
			
		} else if (1 == tabIndex) {
			((Button) findViewById(R.id.in_btn)).setTextColor(getResources()
					.getColor(R.color.black));
			((Button) findViewById(R.id.out_btn)).setTextColor(getResources()
					.getColor(R.color.tab_select_line));
			((SearchDropDownView)menuView.findViewById(R.id.projectName)).setViewType("12");
			((SearchDropDownView)menuView.findViewById(R.id.account_search)) .setLabel("支出账户");
			
		}
	}
	
	/**
	 * Reloads the current tab; reload() clears the list once the dates pass, so the new filter's
	 * rows do not append to the old ones.
	 */
	private void reloadData(){
		reload();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Empties every filter in the menu and sets the write-back filter to "0". It does not query,
	 * so the cleared filters take effect on the next 完成 tap or tab switch.
	 */
	private void resetSearchFields(){
		((SearchDropDownView)menuView.findViewById(R.id.createStartDate))
						.setValue("", "");
		((SearchDropDownView)menuView.findViewById(R.id.createEndDate))
				.setValue("", "");
		((SearchDropDownView)menuView.findViewById(R.id.busiStartDate))
				.setValue("", "");
		((SearchDropDownView)menuView.findViewById(R.id.busiEndDate))
				.setValue("", "");
		((SearchDropDownView)menuView.findViewById(R.id.projectName))
				.setValue("", "");
		((SearchDropDownView)menuView.findViewById(R.id.branch))
		.setValue("", "");
		((SearchDropDownView)menuView.findViewById(R.id.account_search))
				.setValue("", "");
		((SearchDropDownView)menuView.findViewById(R.id.operator_user))
		.setValue("", "");
		((SearchDropDownView)menuView.findViewById(R.id.create_user))
		.setValue("", "");
		((SearchRemarkEditText)menuView.findViewById(R.id.remark)) .setText("");
		((SearchDropDownView)menuView.findViewById(R.id.write_back_search))
		.setText("0");
	}
	
	/**
	 * Stores the page index in the inherited currentTab, which initData and the tab handlers pass
	 * to viewPager.setCurrentItem.
	 */
	public void setCurrentIndex(int index) {
		currentTab = index;
	}
	
	/**
	 * Stores the KEY_STATE integer from the response data in the inherited state field. A missing
	 * key throws JSONException, which handle() catches.
	 */
	public void parseState(ServerResponse response) throws JSONException {
		state = response.getData().getInt(ServerResponse.KEY_STATE);
	}

	/**
	 * Keeps tabIndex and the selection markers in step when the user swipes between pages.
	 */
	public class PageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
			switch (index) {
			case 0:
				tabIndex = 0;
				setCurrentIndex(0);
				inSelectImage.setVisibility(View.VISIBLE);
				outSelectImage.setVisibility(View.GONE);
				// Reloads only while that tab's loading flag is clear. requestData sets the flag,
				// so a page change that follows a tab-button reload is not queried twice.
				if(!loading0)
					reloadData();
				updateTabButtons();
				viewPager.setCurrentItem(currentTab); 
				break;
			case 1:
				tabIndex = 1;
				setCurrentIndex(1);
				inSelectImage.setVisibility(View.GONE);
				outSelectImage.setVisibility(View.VISIBLE);
				if(!loading1)
					reloadData();
				updateTabButtons();
				viewPager.setCurrentItem(currentTab); 
				break;
			}
		}
	}
	
	/**
	 * Swaps the pull-down list and the no-data view of the tab in tabIndex only. The other tab's
	 * views keep their state.
	 */
	@Override
	public void showEmptyState(boolean show) {
		if(show){
			if (tabIndex == 0){
				firstPullDownView.setVisibility(View.GONE);
				noDataView0.setVisibility(View.VISIBLE);
			}
			else{
				secondPullDownView.setVisibility(View.GONE);
				noDataView1.setVisibility(View.VISIBLE);
			}
		}else{
			if (tabIndex == 0){
				firstPullDownView.setVisibility(View.VISIBLE);
				noDataView0.setVisibility(View.GONE);
			}
			else{
				secondPullDownView.setVisibility(View.VISIBLE);
				noDataView1.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Both pages are inflated from the same layout, so index 0 and index 1 differ only by the data
	 * each tab loads into them.
	 */
	@Override
	public void initData() {
		if (tabIndex == 0){
			setCurrentIndex(0);
		}else{
			setCurrentIndex(1);
		}
		
		viewPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater mSelf = getLayoutInflater();
		// viewList positions matter: handle() looks up totalAmt in viewList.get(0) for income and
		// get(1) for expense.
		viewList.add(mSelf.inflate(R.layout.running_account_inner_list, null));
		viewList.add(mSelf.inflate(R.layout.running_account_inner_list, null));

		viewPager.setAdapter(new TabPagerAdapter(viewList));
		viewPager.setCurrentItem(currentTab);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		
	}

	@Override
	public void reload() {
		// Cleared even when a date check below fails, so the next successful query still rewrites
		// the total.
		allMoneyFetched = false;
		String createStart = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate))
		.getText();
		String createEnd = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate))
		.getText();
		//校验创建日期的合法性
		if(StringUtils.isNotEmpty(createStart) && StringUtils.isNotEmpty(createEnd)){
			// Compares the text, so order is right only when both dates use the same fixed-width
			// format. Equal dates give 0 and pass. If either side is blank, the check is skipped.
			// On failure it alerts and returns before the list is cleared or any request is sent.
			if(createStart.compareTo(createEnd) >= 1){
				alert("创建开始日期不能大于结束日期");
				return;
			}
		}
		String billStart = ((SearchDropDownView)menuView.findViewById(R.id.busiStartDate))
		.getText();
		String billEnd = ((SearchDropDownView)menuView.findViewById(R.id.busiEndDate))
		.getText();
		//校验业务日期的合法性
		if(StringUtils.isNotEmpty(billStart) && StringUtils.isNotEmpty(billEnd)){
			if(billStart.compareTo(billEnd) >= 1){
				alert("业务开始日期不能大于结束日期");
				return;
			}
		}
		// Clears only the shown tab, so the new result set does not follow the previous filter's
		// rows.
		resetListData();
		super.reload();
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.running_account_list;
	}

	/**
	 * The create-date fields fill the billStartDate and billEndDate arguments, and the
	 * business-date fields fill busiStartDate and busiEndDate.
	 */
	@Override
	public void requestData() {
		String billStartDate = ((SearchDropDownView) menuView.findViewById(R.id.createStartDate))
		.getText(); 
		String billEndDate = ((SearchDropDownView) menuView.findViewById(R.id.createEndDate))
		.getText();
		
		String busiStartDate = ((SearchDropDownView) menuView.findViewById(R.id.busiStartDate))
		.getText(); 
		String busiEndDate = ((SearchDropDownView) menuView.findViewById(R.id.busiEndDate))
		.getText();
		
		String projectId = ((SearchDropDownView)menuView.findViewById(R.id.projectName))
		.getSelectValue();

		String branchId = ((SearchDropDownView)menuView.findViewById(R.id.branch))
		.getSelectValue(); 
		String accountId = ((SearchDropDownView)menuView.findViewById(R.id.account_search))
		.getSelectValue();
		String operatorId = ((SearchDropDownView)menuView.findViewById(R.id.operator_user))
		.getSelectValue();
		String createUserId = ((SearchDropDownView)menuView.findViewById(R.id.create_user))
		.getSelectValue();
		
		String remark = ((SearchRemarkEditText)menuView.findViewById(R.id.remark)).getText().toString();
		String writeBackType = ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).getText();
		
		// Income queries send type "1" with pageNo0, and expense queries send "2" with pageNo1. A
		// JSONException while building the request is only printed.
		if(tabIndex == 0){
			loading0 = true;
			try {
				runningAccountBll.queryRunningAccountList(writeBackType,remark,projectId,branchId,accountId,operatorId,createUserId,busiStartDate,busiEndDate,"1",billStartDate, billEndDate,pageNo0, AppConstants.CONTENT_TYPE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			loading1 = true;
			try {
				runningAccountBll.queryRunningAccountList(writeBackType,remark,projectId,branchId,accountId,operatorId,createUserId,busiStartDate,busiEndDate,"2",billStartDate, billEndDate,pageNo1, AppConstants.CONTENT_TYPE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// querySOBState runs after the list query on every request. Its reply is handled in
		// handle() by action.
		querySOBState();
		super.requestData();
	}

	/**
	 * Returns an adapter over the list of whichever tab tabIndex names at the time of the call.
	 */
	@Override
	public ArrayAdapter createAdapter() {
		if (tabIndex == 0)
			return new RunningAccountAdapter(this, dataList0); 
		else
			return new RunningAccountAdapter(this, dataList1);
	}

	/**
	 * Fills only the current tab's field list. Both tabs use the same twelve RunningAccountAdapter
	 * keys in the same order.
	 */
	@Override
	public void prepareViews() {
		if (tabIndex == 0) {
			fieldNames0.add(RunningAccountAdapter.BRANCH_NAME);
			fieldNames0.add(RunningAccountAdapter.BILL_NO);
			fieldNames0.add(RunningAccountAdapter.BUSI_DATE);
			fieldNames0.add(RunningAccountAdapter.PROJECT_NAME);
			fieldNames0.add(RunningAccountAdapter.ACCOUNT_NAME);
			fieldNames0.add(RunningAccountAdapter.AMOUNT);
			fieldNames0.add(RunningAccountAdapter.BILL_ID);
			fieldNames0.add(RunningAccountAdapter.WRITE_BACK);
			fieldNames0.add(RunningAccountAdapter.REMARK);
			fieldNames0.add(RunningAccountAdapter.OPERATOR_NAME);
			fieldNames0.add(RunningAccountAdapter.CREATE_USER_NAME);
			fieldNames0.add(RunningAccountAdapter.WRITE_BACK_AMT);
		} else {
			fieldNames1.add(RunningAccountAdapter.BRANCH_NAME);
			fieldNames1.add(RunningAccountAdapter.BILL_NO);
			fieldNames1.add(RunningAccountAdapter.BUSI_DATE);
			fieldNames1.add(RunningAccountAdapter.PROJECT_NAME);
			fieldNames1.add(RunningAccountAdapter.ACCOUNT_NAME);
			fieldNames1.add(RunningAccountAdapter.AMOUNT);
			fieldNames1.add(RunningAccountAdapter.BILL_ID);
			fieldNames1.add(RunningAccountAdapter.WRITE_BACK);
			fieldNames1.add(RunningAccountAdapter.REMARK);
			fieldNames1.add(RunningAccountAdapter.OPERATOR_NAME);
			fieldNames1.add(RunningAccountAdapter.CREATE_USER_NAME);
			fieldNames1.add(RunningAccountAdapter.WRITE_BACK_AMT);
		}
	}
	
	
	
	/**
	 * Dispatches on the response action when success is true. Otherwise the server message is
	 * shown as a dialog. Each tab-dependent choice here reads tabIndex when the response arrives.
	 */
	@Override
	public void handle(Object data, MessageType dataType) {
		try {
			if (data instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) data;
				if (response.getData().getBoolean(ServerResponse.KEY_SUCCESS)) {
					if (ProjectService.ACTION_QUERY.equals(response .getAction())) {
						// onDataLoaded receives the "BusiDate" key along with the response for the
						// loaded rows.
						onDataLoaded(response, "BusiDate");
							//判断是不是第一次获取，获取总收入（支出）
							LogUtil .debug("isAlreadyGetAllMoney", allMoneyFetched +"isAlreadyGetAllMoney");
							// The total is taken from the first element of "Data" (its TotalAmt).
							// For example, 150.5 shows as "150.5" and 100 shows as "100.0",
							// because the double is joined to "". An empty array shows "0".
							if(!allMoneyFetched){
								JSONArray jsonArray = response .getData().getJSONArray("Data");
								if(tabIndex == 0){
									((FormEditText)((View)viewList .get(0)).findViewById(R.id.totalAmt)) .setLabel("收入合计");
								}else{
									((FormEditText)((View)viewList .get(1)).findViewById(R.id.totalAmt)) .setLabel("支出合计");
								}
								if(jsonArray .length() > 0){
									//从全部数据中找出满足条件的总收入（支出）
									double totalAmt = jsonArray .getJSONObject(0).getDouble("TotalAmt");
									if(tabIndex == 0){
										((FormEditText)((View)viewList .get(0)).findViewById(R.id.totalAmt)) .setText(""+ totalAmt);
									}else{
										((FormEditText)((View)viewList .get(1)).findViewById(R.id.totalAmt)) .setText(""+ totalAmt);
									}
								}else{
									if(tabIndex == 0){
										((FormEditText)((View)viewList .get(0)).findViewById(R.id.totalAmt)) .setText("0");
									}else{
										((FormEditText)((View)viewList .get(1)).findViewById(R.id.totalAmt)) .setText("0");
									}
								}
								// Marks the total as written, so later pages of the same query do
								// not overwrite it.
								allMoneyFetched = true;
							}
							// Closes the filter menu once results arrive, so a 完成 tap ends with
							// the list in view.
							if(slidingMenu.isMenuShowing())
								slidingMenu.toggle();
					} else if (ProjectService.ACTION_DELETE .equals(response.getAction())) {
						// The delete and cancel actions share the same handling: show the server
						// message, then reload() so the voided record drops out of the list.
						ToastUtil.show(this,
								response.getData().getString(ServerResponse.KEY_MESSAGE),
								Toast.LENGTH_LONG);
					    reload();
					} else if(ProjectService .ACTION_CANCEL .equals(response .getAction())){
						ToastUtil.show(this,
								response.getData().getString(ServerResponse.KEY_MESSAGE),
								Toast.LENGTH_LONG);
					    reload();
					} else if (BorrowInService.ACTION_QUERY_DETAIL.equals(response .getAction())) {
						// A detail response is used only to store its state through parseState.
						parseState(response);
					}else if(ActionConstants.ACTION_UPDATE_STATE .equals(response .getAction())){
						ToastUtil.show(baseAct,
								response.getData().getString(ServerResponse.KEY_MESSAGE),
								Toast.LENGTH_LONG);
						// After a state update succeeds, state is set to 1 and saved in
						// AppSession.
						state = 1;
						AppSession.getInstance() .saveState(state);
					}
				} else {
					sendMessageToActivity(response.getData().getString(
							ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Results without data are ignored and resultCode is not checked. Each request code writes the
	 * returned Id and Name into one filter: 2 branch, 4 operator, 5 creator, 31 project, 32
	 * account. Nothing reloads until the user confirms the filters.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			if (2 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.branch))
					.setValue(data.getStringExtra("Id"),
							data.getStringExtra("Name"));
				}
			} else if (4 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.operator_user))
					.setValue(data.getStringExtra("Id"),
							data.getStringExtra("Name"));
				}
			} else if (5 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.create_user))
					.setValue(data.getStringExtra("Id"),
							data.getStringExtra("Name"));
				}
			} else if (31 == requestCode) {
				if (data.hasExtra("Id")) {
					
					String thisId = data.getStringExtra("Id");
					String thisName = data.getStringExtra("Name");
					
					((SearchDropDownView) menuView.findViewById(R.id.projectName))
					.setValue(
							thisId,
							thisName);
				}
			}
			else if (32 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.account_search))
					.setValue(data.getStringExtra("Id"),
							data.getStringExtra("Name"));
				}
			} 
		}
	}
	
	/**
	 * The tab buttons set both currentTab and tabIndex before reloadData, so the reload clears and
	 * queries the newly chosen tab.
	 */
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.in_btn: {
			currentTab = 0;
			tabIndex = 0;
			outSelectImage.setVisibility(View.GONE);
			inSelectImage.setVisibility(View.VISIBLE);
			// reloadData runs before setCurrentItem. The loading flag it sets then keeps
			// onPageSelected from issuing a second request.
			reloadData();
			updateTabButtons();
			viewPager.setCurrentItem(currentTab); 
		}
			break;

		case R.id.out_btn: {
			currentTab = 1;
			tabIndex = 1;
			outSelectImage.setVisibility(View.VISIBLE);
			inSelectImage.setVisibility(View.GONE);
			reloadData();
			updateTabButtons();
			viewPager.setCurrentItem(currentTab); 
		}
			break;
			
		case R.id.clear_btn:{
			resetSearchFields();
		}break;
		
		}

	}
	
	/**
	 * initScreen must finish before requestData, because requestData reads the filter views and
	 * uses runningAccountBll, which initScreen creates.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initScreen();
		requestData();
	}

	/**
	 * Taps are ignored while a refresh is running, and indexes at or past the tab's list size are
	 * ignored too.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		if(checkRefreshing())
			return ;
		String billId = "";
		String writeBack = "";
		if(tabIndex == 0){
			if(index >= dataList0.size()){
				return;
			}
			billId = ((Map<String,Object>)dataList0 .get(index)).get(RunningAccountAdapter.BILL_ID).toString();
			writeBack = ((Map<String,Object>)dataList0 .get(index)).get(RunningAccountAdapter.WRITE_BACK).toString();
		}else{
			if(index >= dataList1 .size()){
				return;
			}
			billId = ((Map<String,Object>)dataList1 .get(index)).get(RunningAccountAdapter.BILL_ID).toString();
			writeBack = ((Map<String,Object>)dataList1 .get(index)).get(RunningAccountAdapter.WRITE_BACK).toString();
		}
		// The detail screen gets the bill Id, its WriteBack value and is_in, which is true for the
		// income tab.
		Intent intent = new Intent();
		intent.setAction(IntentActions.ACTION_RUNNING_ACCOUNT_DETAIL);
		intent.putExtra("Id", billId);
		intent.putExtra("WriteBack", writeBack);
		intent.putExtra("is_in", tabIndex == 0);
		startActivity(intent);
	}

	/**
	 * Holds the bill Id from the last long press until DeleteConfirmListener sends it. A later
	 * long press replaces it.
	 */
	String selectedBillId = "";
	/**
	 * Returns true during a refresh so the press is consumed. It returns false for no delete
	 * permission, an out-of-range index, or a write-back amount that isZeroValue rejects.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int index,
			long arg3) {
		
		if(checkRefreshing())
			return true;
		
		if(!PermissionUtil.hasPermission(permissionCode, PermissionUtil.DELETE_PERM)){
			return false;
		}
		String writeBackAmt = "";
		if(tabIndex == 0){
			if(index >= dataList0.size()){
				return false;
			}
			// String.valueOf turns a missing write-back amount into "null", which is passed to
			// isZeroValue as it is.
			writeBackAmt = String.valueOf(((Map<String,Object>)dataList0 .get(index)).get(SaleBillKeys.WRITE_BACK_AMT));
			selectedBillId = String.valueOf(((Map<String,Object>)dataList0 .get(index)).get(RunningAccountAdapter.BILL_ID));
		}else{
			if(index >= dataList1.size()){
				return false;
			}
			writeBackAmt = String.valueOf(((Map<String,Object>)dataList1 .get(index)).get(SaleBillKeys.WRITE_BACK_AMT));
			selectedBillId = String.valueOf(((Map<String,Object>)dataList1 .get(index)).get(RunningAccountAdapter.BILL_ID));
		}
		if(!isZeroValue(writeBackAmt)){
			return false;
		}
		
		// Returns true only after the confirm dialog is shown.
		confirm("确定要作废这条单据么？", new DeleteConfirmListener(this));
		return true;
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	/**
	 * Back closes an open filter menu first. Only when the menu is closed does it reach the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
			slidingMenu.toggle();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	

	/** Drops the shown tab's rows, so a new filter's rows do not follow the old ones. */
	private void resetListData() {
		if (tabIndex == 0)
			dataList0.clear();
		else
			dataList1.clear();
	}

	/** 完成 in the filter menu: runs the query with the filters set. */
	static class FinishClickListener implements View.OnClickListener {
		private final IncomeAndPayListActivity activity;

		FinishClickListener(IncomeAndPayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.reloadData();
		}
	}

	/** 新增收入 / 新增支出, by the tab shown. */
	static class AddClickListener implements View.OnClickListener {
		private final IncomeAndPayListActivity activity;

		AddClickListener(IncomeAndPayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// tabIndex is read at click time, so is_in follows the tab in view even if it differs
			// from the label chosen at setup.
			Intent intent = new Intent(IntentActions.ACTION_RUNNING_ACCOUNT_DETAIL);
			intent.putExtra("is_in", activity.tabIndex == 0);
			activity.startActivity(intent);
		}
	}

	/** 收支搜索: opens or closes the filter menu. */
	static class FilterClickListener implements View.OnClickListener {
		private final IncomeAndPayListActivity activity;

		FilterClickListener(IncomeAndPayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.slidingMenu.toggle();
		}
	}

	/** Voids the record picked by the long press. */
	static class DeleteConfirmListener implements android.content.DialogInterface.OnClickListener {
		private final IncomeAndPayListActivity activity;

		DeleteConfirmListener(IncomeAndPayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Sends the stored selectedBillId to cancelIncomeAndPay. handle() answers the
			// ACTION_CANCEL response with a toast and a reload. A JSONException here is only
			// printed.
			try {
				activity.runningAccountBll.cancelIncomeAndPay(activity.selectedBillId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
