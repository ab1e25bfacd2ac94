/*
 * Shows two paged lists of outbound stock records in a ViewPager: tab 0 is queried with state flag
 * "0" and tab 1 with "1". The noIoOutTab flag picks which list, adapter, field names and page
 * number the list callbacks use. onCreate builds the screen and issues the first request. reload
 * checks the date ranges in the sliding filter menu before handing off to the base class; list
 * results come back through handle into onDataLoaded. Switching tabs by swiping or by the tab
 * buttons can clear the filters and refill the list, tapping a row opens its detail screen, and
 * long-pressing a tab 1 row in state "0" can request its cancellation.
 */
package com.obbedor.wise.seller.activity.goods.io.out;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BaseIOListAdapter;
import com.obbedor.wise.seller.adapter.LogisticsFields;
import com.obbedor.wise.seller.adapter.WaitIOOutListAdapter;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.IOBusiness;

import java.util.Map;

import org.json.JSONException;

/**
 * 出库历史、未出库查询
 */
public class IOOutListActivity extends BaseTabListActivity implements
													  OnClickListener {
	/**
	 * Indicator under the first tab; onPageSelected and onClick keep exactly one of the two
	 * indicators visible.
	 */
	private ImageView noIoOutSelectIcon;

	private ImageView ioOutSelectIcon;

	private ViewPager viewPager;

	private String logTag = "IOInListActivity";

	TitleBarView titleBar;

	/**
	 * Sends the list and cancel requests; their responses arrive later in handle, not as return
	 * values.
	 */
	IOBusiness ioOutQuery = null;

	ActionConstants commonBusiness = null;

	/**
	 * True while tab 0 is current; requestData, createAdapter, prepareViews, showEmptyState and
	 * the item click handlers all branch on it.
	 */
	boolean noIoOutTab = true;

	/**
	 * Called from onCreate after super.onCreate, so the layout from getLayoutId already exists; it
	 * must run before requestData, which reads menuView and the filter widgets set up here.
	 */
	private void initScreen() {
		pageSize = AppConstants.PAGE_SIZE;

		slidingMenu = initSlidingMenu(R.layout.io_out_list_menu);
		menuView = slidingMenu.getMenu();

		// A user without view permission gets a toast and the activity is finished.
		if (!PermissionUtil.hasPermission(outMenuId, PermissionUtil.VIEW_PERM)) {
			ToastUtil.show(this, getResources().getString(R.string.no_perm),
					Toast.LENGTH_LONG);
			finish();
		}

		querySOBState();

		ioOutQuery = new IOBusiness(this);
		commonBusiness = new ActionConstants(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("\u51fa\u5e93\u5386\u53f2");

		// For product version 1, a non-headquarters user has the branch picker hidden and the
		// warehouse lookup tied to the session branch; headquarters keeps the branch picker; other
		// versions always hide it.
		if (PermissionUtil.getProductVersion() == 1) {
			if (!AppSession.getInstance().isHeadquarters()) {
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				((SearchDropDownView) menuView.findViewById(R.id.warehouse_search))
						.setBranchId(AppSession.getInstance().getBranchId());
			} else {
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			}
		} else {
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
		}

		noIoOutSelectIcon = (ImageView) findViewById(R.id.no_io_out_select);
		ioOutSelectIcon = (ImageView) findViewById(R.id.io_out_select);

		// The search button toggles: a second press while the search bar is open just hides it.
		titleBar.setRightFirstButton(R.drawable.title_search_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (titleBar.getSearchIsShow()) {
					titleBar.hideSearch();
					return;
				}

				titleBar.setSearchHint("\u641c\u7d22\u51fa\u5e93\u5355");
				titleBar.showSearch();
				titleBar.setOnSearchListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String number = titleBar.getSearchText();

						if (StringUtils.isEmpty(number)) {
							alert("请输入要查询的单据编号");
							return;
						}

						// quotes would break out of the filter string
						number = number.replace("'", "");

						StringBuilder extraCondition = new StringBuilder();

						// Typing AB12 yields " and (OrderId Like '%AB12%' OR BusiInfo LIKE
						// '%AB12%' OR BillId LIKE '%AB12%')", which stays in busiFilter and goes
						// with every later list request until resetFilter empties it.
						extraCondition.append(" and (OrderId Like '%" + number
								+ "%' OR BusiInfo LIKE '%" + number
								+ "%' OR BillId LIKE '%" + number + "%')");
						busiFilter = extraCondition.toString();
						reload();
					}
				});
			}
		},"\u641c\u7d22\u51fa\u5e93\u5355");

		// The filter button closes the search bar first, so the search bar and the menu are not
		// open together.
		titleBar.setRightSecondButton(R.drawable.title_filter_btn, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (titleBar.getSearchIsShow())
							titleBar.hideSearch();
						if (slidingMenu.isMenuShowing()) {
							slidingMenu.toggle();
						} else {
							slidingMenu.showMenu();
						}
					}
				},"\u51fa\u5e93\u641c\u7d22");

		((Button) findViewById(R.id.no_io_out_btn)).setOnClickListener(this);
		((Button) findViewById(R.id.io_out_btn)).setOnClickListener(this);

		// The wrapper and its inner button share finishClickListener; setAddStatesFromChildren
		// makes the wrapper show the button's pressed state.
		LinearLayout ll_finish_btn = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
		ll_finish_btn.setOnClickListener(finishClickListener);
		ll_finish_btn.setAddStatesFromChildren(true);
		((Button) menuView.findViewById(R.id.finish_btn)).setOnClickListener(finishClickListener);

		updateTabColors();

		menuView.findViewById(R.id.clear_btn).setOnClickListener(this);

		try {
			// A JSONException here is only logged and setup continues.
			commonBusiness.queryUserData(AppSession.getInstance().getUserId(), "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Branch-level users on version 1 get user pickers limited by select type "1", for both
		// creator and operator.
		if (PermissionUtil.getProductVersion() == 1 && !AppSession.getInstance().isHeadquarters()) {
			((SearchDropDownView) menuView.findViewById(R.id.create_user)).setSelectType("1");
			((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setSelectType("1");
			((SearchDropDownView) menuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
		}

		if (2 == PermissionUtil.getProductVersion()) {
			((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setViewType("4");
		}
	}

	/**
	 * Closing the menu with this button applies the chosen filters by reloading; if the menu is
	 * closed, the same click opens it instead.
	 */
	private OnClickListener finishClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.toggle();
				reload();
			} else {
				slidingMenu.showMenu();
			}
		}
	};

	/**
	 * 重置菜单筛选条件
	 */
	private void resetFilter(){
		((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.busiType)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId(
				(PermissionUtil.getProductVersion() == 1 && !AppSession.getInstance().isHeadquarters()) ? AppSession.getInstance().getBranchId() : "");
		((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setText("0");

		titleBar.hideSearch();
		busiFilter = "";
		((SearchRemarkEditText)menuView.findViewById(R.id.remark)).setText("");

	}

	/**
	 * Gives the selected tab's button the highlight colour and the other black.
	 */
	private void updateTabColors() {
		if (noIoOutTab) {
			((Button) findViewById(R.id.no_io_out_btn)).setTextColor(getResources().getColor(
					R.color.tab_select_line));
			((Button) findViewById(R.id.io_out_btn)).setTextColor(getResources().getColor(
					R.color.black));
		} else {
			((Button) findViewById(R.id.no_io_out_btn)).setTextColor(getResources().getColor(
					R.color.black));
			((Button) findViewById(R.id.io_out_btn)).setTextColor(getResources().getColor(
					R.color.tab_select_line));
		}
	}

	/**
	 * Order matters: the base class rebuilds the list views, then the filters are cleared so the
	 * tab starts unfiltered, and only then is the reload issued.
	 */
	private void refreshList() {
		setupViews();
		resetFilter();
		reload();
	}

	/**
	 * Only stores the index; it does not move the pager.
	 */
	public void setCurrentIndex(int currentTab) {
		this.currentTab = currentTab;
	}

	/**
	 * Extra condition built by the title-bar search; an empty string adds no condition.
	 */
	String busiFilter = "";

	/**
	 * Two pages from the same layout; page index 0 and 1 line up with currentTab and with
	 * noIoOutTab true or false.
	 */
	@Override
	public void initData() {
		viewPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater inflater = getLayoutInflater();
		viewList.add(inflater.inflate(R.layout.io_out_inner_list, null));
		viewList.add(inflater.inflate(R.layout.io_out_inner_list, null));
		viewPager.setAdapter(new TabPagerAdapter(viewList));
		viewPager.setCurrentItem(currentTab);
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}

	/**
	 * Dates are compared as strings, so the check relies on text that sorts in date order such as
	 * yyyy-MM-dd; a start after the end shows an alert and sends nothing, equal dates pass, and an
	 * empty field skips its check.
	 */
	@Override
	public void reload() {
		String startCreateDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
		String endCreateDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();

		if(StringUtils.isNotEmpty(startCreateDate) && StringUtils.isNotEmpty(endCreateDate)){
			if(startCreateDate.compareTo(endCreateDate) >= 1){
				alert("\u5236\u5355\u5f00\u59cb\u65e5\u671f\u4e0d\u80fd\u5927\u4e8e\u5236\u5355\u7ed3\u675f\u65e5\u671f");
				return;
			}
		}

		String startSaleDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
		String endSaleDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
		if(StringUtils.isNotEmpty(startSaleDate) && StringUtils.isNotEmpty(endSaleDate)){
			if(startSaleDate.compareTo(endSaleDate) >= 1){
				alert("\u4e1a\u52a1\u5f00\u59cb\u65e5\u671f\u4e0d\u80fd\u5927\u4e8e\u4e1a\u52a1\u7ed3\u675f\u65e5\u671f");
				return;
			}
		}
		super.reload();
	}

	/**
	 * PageChange 事件
	 */
	public class PageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Position 0 or 1 sets the flag, indicator and menu widgets for that tab.
		 */
		@Override
		public void onPageSelected(int arg0) {
			switch (arg0) {
			case 0:
				noIoOutTab = true;
				setCurrentIndex(0);
				noIoOutSelectIcon.setVisibility(View.VISIBLE);
				ioOutSelectIcon.setVisibility(View.GONE);
				// loading0 is set by requestData once tab 0 has requested, so swiping back to a
				// loaded tab keeps its results and filters instead of refreshing.
				if(!loading0)
					refreshList();
				((SearchDropDownView)menuView.findViewById(R.id.busiType)).setViewType("9");
				menuView.findViewById(R.id.write_back_search).setVisibility(View.GONE);
				((TextView)menuView.findViewById(R.id.menu_title)).setText("\u7b5b\u9009\u5f85\u51fa\u5e93\u5355");
				if (2 == PermissionUtil.getProductVersion()) {
					((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setViewType("4");
				}
				else
					((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setViewType("55");
				updateTabColors();
				break;
			case 1:
				noIoOutTab = false;
				setCurrentIndex(1);
				noIoOutSelectIcon.setVisibility(View.GONE);
				ioOutSelectIcon.setVisibility(View.VISIBLE);
				if(!loading1)
					refreshList();
				((SearchDropDownView)menuView.findViewById(R.id.busiType)).setViewType("10");
				menuView.findViewById(R.id.write_back_search).setVisibility(View.VISIBLE);
				((TextView)menuView.findViewById(R.id.menu_title)).setText("\u7b5b\u9009\u51fa\u5e93\u5355");
				((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setViewType("4");
				updateTabColors();
				break;
			}
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.io_out_list;
	}

	/**
	 * Reads every filter from the menu; the remark loses its single quotes and surrounding spaces
	 * before being sent.
	 */
	@Override
	public void requestData() {
		try
		{
			String writeBack = ((SearchDropDownView)menuView.findViewById
					(R.id.write_back_search)).getText();
			String startCreateDate = ((SearchDropDownView)menuView.findViewById
					(R.id.createStartDate)).getText();
			String endCreateDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
			String startSaleDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
			String endSaleDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
			String createUser = ((SearchDropDownView)menuView.findViewById(R.id.create_user)).getSelectValue();//制单人
			String operUser = ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).getSelectValue();//经手人
			String branch = ((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).getSelectValue();

			String remark = ((SearchRemarkEditText)menuView.findViewById(R.id.remark)).getText().toString().replace("'","").trim();
			String OrgBranch = ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();
			String busiType = ((SearchDropDownView)menuView.findViewById(R.id.busiType)).getSelectValue();

			// Tab 0 passes last_read_out_list_time with state "0" and its own page number pageNo0;
			// tab 1 passes an empty time with state "1" and pageNo1, so each tab pages
			// independently.
			if(noIoOutTab){
				loading0 = true;
				ioOutQuery
					.queryIOOutList(last_read_out_list_time,busiType,OrgBranch,remark,"0",writeBack,branch,busiFilter,
							startCreateDate,endCreateDate,startSaleDate,endSaleDate,createUser,operUser,pageNo0, AppConstants.PAGE_SIZE);
			}
			else{
				loading1 = true;
				ioOutQuery.queryIOOutList("",busiType,OrgBranch,remark,"1",writeBack,branch,busiFilter,
						startCreateDate,endCreateDate,startSaleDate,endSaleDate,createUser,operUser,pageNo1, AppConstants.PAGE_SIZE);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Runs even when building the request threw a JSONException.
		super.requestData();
	}

	/**
	 * Tab 0 gets WaitIOOutListAdapter over dataList0, tab 1 LogisticsFields over dataList1.
	 */
	@Override
	public ArrayAdapter createAdapter() {
		if (noIoOutTab) {
			return new WaitIOOutListAdapter(this,dataList0);
		} else {
		   return new LogisticsFields(this,dataList1);
		}
	}

	/**
	 * Rebuilds the field list for the current tab from scratch; tab 1 adds the IO number and
	 * create time and omits the read flag used by tab 0.
	 */
	@Override
	public void prepareViews() {
		if(noIoOutTab){
			fieldNames0.clear();
			fieldNames0.add(WaitIOOutListAdapter.PARAM_IO_ID);
			 fieldNames0.add(WaitIOOutListAdapter.PARAM_BUSI_NO);
			 fieldNames0.add(WaitIOOutListAdapter.PARAM_BUSI_DATE);
			 fieldNames0.add(WaitIOOutListAdapter.PARAM_CREATE_DATE);
			 fieldNames0.add(WaitIOOutListAdapter.PARAM_CLIENT_NAME);
			 fieldNames0.add(WaitIOOutListAdapter.PARAM_WAREHOUSE_NAME);
			 fieldNames0.add(WaitIOOutListAdapter.PARAM_BRANCH_NAME);
			 fieldNames0.add(WaitIOOutListAdapter.PARAM_CREATE_USER);
			 fieldNames0.add(WaitIOOutListAdapter.PARAM_OPERATOR_NAME);
			 fieldNames0.add(WaitIOOutListAdapter.PARAM_PRODUCT_COUNT);
			 fieldNames0.add(WaitIOOutListAdapter.PARAM_BUSI_TYPE);
			 fieldNames0.add(WaitIOOutListAdapter.PARAM_IO_STATE);
			 fieldNames0.add(WaitIOOutListAdapter.PARAM_IS_READ);
		}
		else{
			fieldNames1.clear();
			 fieldNames1.add(LogisticsFields.PARAM_IO_ID);
			 fieldNames1.add(LogisticsFields.PARAM_IO_NO);
			 fieldNames1.add(LogisticsFields.PARAM_BUSI_NO);
			 fieldNames1.add(LogisticsFields.PARAM_BUSI_DATE);
			 fieldNames1.add(LogisticsFields.PARAM_CREATE_DATE);
			 fieldNames1.add(LogisticsFields.PARAM_CREATE_TIME);
			 fieldNames1.add(LogisticsFields.PARAM_CLIENT_NAME);
			 fieldNames1.add(LogisticsFields.PARAM_WAREHOUSE_NAME);
			 fieldNames1.add(LogisticsFields.PARAM_BRANCH_NAME);
			 fieldNames1.add(LogisticsFields.PARAM_CREATE_USER);
			 fieldNames1.add(LogisticsFields.PARAM_OPERATOR_NAME);
			 fieldNames1.add(LogisticsFields.PARAM_PRODUCT_COUNT);
			 fieldNames1.add(LogisticsFields.PARAM_BUSI_TYPE);
			 fieldNames1.add(LogisticsFields.PARAM_IO_STATE);
		}
	}

	/**
	 * Successful list queries go to onDataLoaded keyed by create date and close the filter menu; a
	 * successful cancel reloads the list and toasts the server message; the state query result is
	 * stored in state. Failures show the server message in a dialog, except user-data query
	 * failures, which are ignored.
	 */
	@Override
	public void handle(Object responseData, MessageType messageType) {
		try
		{
			if (responseData instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) responseData;
				if (response.getData().getBoolean(ServerResponse.IS_SUCCESS)) {
					if (IOBusiness.ACT_QUERY_IO_OUT_LIST
							.equals(response.getActionName())) {
						// 数据加载完毕
						onDataLoaded(response, LogisticsFields.PARAM_CREATE_DATE);
						// 隐藏菜单
						if (slidingMenu.isMenuShowing()) {
							slidingMenu.toggle();
						}
					}
					else if (IOBusiness.ACT_CANCEL_IO_OUT
							.equals(response.getActionName())) {
						reload();
						ToastUtil.show(this,response.getData().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
					}
					else if(BorrowInService.ACT_QUERY_SOB_STATE.equals(response.getActionName())){
						state = response.getData().getInt(ServerResponse.DATA);
					}
				} else if (!ActionConstants.ACT_QUERY_USER_DATA.equals(response.getActionName())) {
					sendMessageToActivity(response.getData().getString(
							ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each request code maps to the picker it opened (2 branch, 3 warehouse, 4 operator, 5
	 * creator, 29 or 30 business type); the result's Id and Name fill that filter, and results
	 * without data or an Id leave it unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (data != null) {
			if(2 == requestCode){
				if (data.hasExtra("Id")) {
					((SearchDropDownView)menuView.findViewById(R.id.branch)).setValue(
							data.getStringExtra("Id"),
							data.getStringExtra("Name"));
				}
			}
			else if (3 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setValue(
							data.getStringExtra("Id"),
							data.getStringExtra("Name"));
				}

			} else if (4 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setValue(
							data.getStringExtra("Id"),
							data.getStringExtra("Name"));
				}
			} else if (5 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView)menuView.findViewById(R.id.create_user)).setValue(
							data.getStringExtra("Id"),
							data.getStringExtra("Name"));
				}
			}
			else if (29 == requestCode || 30 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView)menuView.findViewById(R.id.busiType)).setValue(
							data.getStringExtra("Id"),
							data.getStringExtra("Name"));
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private View menuView = null;

	/**
	 * Pressing a tab button always clears the filters and refreshes, unlike swiping;
	 * setCurrentItem then moves the pager, which fires onPageSelected when the page changes.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear_btn:
			resetFilter();
			break;
		case R.id.no_io_out_btn:
			currentTab = 0;
			noIoOutTab = true;
			noIoOutSelectIcon.setVisibility(View.VISIBLE);
			ioOutSelectIcon.setVisibility(View.GONE);
			refreshList();
			setCurrentIndex(0);
			updateTabColors();
			viewPager.setCurrentItem(currentTab);
			break;
		case R.id.io_out_btn:
			currentTab = 1;
			noIoOutTab = false;
			noIoOutSelectIcon.setVisibility(View.GONE);
			ioOutSelectIcon.setVisibility(View.VISIBLE);
			refreshList();
			setCurrentIndex(1);
			updateTabColors();
			viewPager.setCurrentItem(currentTab);
			break;
		}
	}

	/**
	 * A true argument hides the current tab's pull-down list and shows its no-data view; false
	 * does the reverse.
	 */
	@Override
	public void showEmptyState(boolean hasData) {
		if (hasData) {
			if (noIoOutTab) {
				firstPullDownView.setVisibility(View.GONE);
				noDataView0.setVisibility(View.VISIBLE);
			} else {
				secondPullDownView.setVisibility(View.GONE);
				noDataView1.setVisibility(View.VISIBLE);
			}
		} else {
			if (noIoOutTab) {
				firstPullDownView.setVisibility(View.VISIBLE);
				noDataView0.setVisibility(View.GONE);
			} else {
				secondPullDownView.setVisibility(View.VISIBLE);
				noDataView1.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The first page of the current tab is requested as soon as the screen is built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initScreen();
		requestData();
	}

	/**
	 * Taps are ignored while a refresh is running, and a position past the end of the current list
	 * returns without opening anything.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try
		{
			if (checkRefreshing()) {
				return;
			}

			String ioId;
			String busiType;
			ioId = "";
			busiType = "";
			Intent intent = new Intent();
			if(noIoOutTab){
				if (position >= dataList0.size()) {
					return;
				}
				ioId = ((Map<String, Object>) dataList0.get(position)).get(
										BaseIOListAdapter.PARAM_IO_ID).toString();
				busiType = ((Map<String, Object>) dataList0.get(position)).get(BaseIOListAdapter.PARAM_BUSI_TYPE)
						.toString();
				// Tab 0 rows open the action in WAIT_IO_OUT_DETAIL and tab 1 rows the action in
				// IO_OUT_DETAIL; both get the row's BusiType and IOId extras.
				intent.setAction(IntentActions.WAIT_IO_OUT_DETAIL) ;
			}
			else{
				if (position >= dataList1.size()) {
					return;
				}
				busiType = ((Map<String, Object>) dataList1.get(position)).get(BaseIOListAdapter.PARAM_BUSI_TYPE)
						.toString();
				ioId = ((Map<String, Object>) dataList1.get(position)).get(
										BaseIOListAdapter.PARAM_IO_ID).toString();
				intent.setAction(IntentActions.IO_OUT_DETAIL) ;
			}

			intent.putExtra("BusiType",busiType);
			intent.putExtra("IOId",ioId.toString()) ;
			startActivity(intent) ;
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Back closes the filter menu first, then the search bar, and only then falls through to the
	 * default behaviour.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.toggle();
				return true;
			} else if (titleBar.getSearchIsShow()) {
				titleBar.hideSearch();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else
			return super.onKeyDown(keyCode, event);
	}
	/**
	 * needReload triggers a single reload when the activity comes back, then is cleared so later
	 * restarts don't reload again.
	 */
	@Override
	public void onRestart() {
		if(needReload){
			needReload = false;
			reload();
		}
		super.onRestart();
	}
	/**
	 * On tab 0 a long press within range is consumed with no action; on tab 1 it needs cancel
	 * permission, a row in range and io state "0".
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		try
		{
			if (checkRefreshing()) {
				return true;
			}

			if(noIoOutTab){
				if (position >= dataList0.size()) {
					return false;
				}
			}
			else{
				if(!PermissionUtil.hasPermission(outMenuId, PermissionUtil.CANCEL_PERM)) return false;
				if (position >= dataList1.size()) {
					return false;
				}
				if ("0".equals(((Map<String, Object>) dataList1.get(position)).get(
										BaseIOListAdapter.PARAM_IO_STATE).toString())) {
					final String ioId = ((Map<String, Object>) dataList1.get(position))
							.get(BaseIOListAdapter.PARAM_IO_ID).toString();
					// Only when canChangeStore allows it is a confirmation shown; confirming sends
					// cancelIOOut, whose success in handle reloads the list.
					if (canChangeStore()){
						confirm("\u786e\u5b9a\u8981\u4f5c\u5e9f\u8fd9\u6761\u5355\u636e\u4e48\uff1f", new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(android.content.DialogInterface dialog, int which) {
								ioOutQuery.cancelIOOut(ioId);
							}
						});
					}
					// The press counts as handled for a row in state "0" even when canChangeStore
					// blocks the dialog.
					return true ;
				}
				return false ;
			}
			return true;
		}
		catch (Exception e)
		{

		}
		return false;
	}
}
