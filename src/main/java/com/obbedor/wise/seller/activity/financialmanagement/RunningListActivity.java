/*
 * Shows a paged list of money-flow entries split over three swipeable pages, with filters held in
 * a sliding side menu and a separate screen for searching by business number. Tab switches, filter
 * submission and search results all lead to reload, which resets the current tab's page and list
 * and calls requestData to send a ProjectService query. The reply arrives in handle, which writes
 * the tab's total once per reload and passes the rows to the base class. selectedTab is read by
 * every per-tab branch and is kept in step with the base class's currentTab. Tapping a row either
 * opens a read-only detail screen directly or, for business types 1 to 4, first asks the server
 * for bill info and opens the screen from handle.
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
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.adapter.ListKeys;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.ProjectService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three-tab ledger list (all, income, expense) with a sliding filter menu. selectedTab is this
 * class's own tab index. Every per-tab branch keys off it, and any value other than 0, 1 or 2
 * falls through every switch unhandled.
 */
public class RunningListActivity extends BaseTabListActivity implements
		View.OnClickListener
{
	/**
	 * Checked against PermissionUtil.VIEW_PERM in initScreen. Without that permission the screen
	 * closes before any service is created.
	 */
	private String permissionCode = "110203";
	ProjectService runningBusiness = null;
	private int selectedTab = 0;
	TitleBarView titleBar = null;
	/**
	 * Root of the side menu layout. Every filter view is looked up in it by id each time it is
	 * used, so filter values live only in those views.
	 */
	private View menuView = null;
	/**
	 * Tick icons under the three tab buttons. Each tab-change path makes exactly one of them
	 * visible, the one matching selectedTab.
	 */
	private ImageView allSelectIcon = null;
	private ImageView inSelectIcon = null;
	private ImageView outSelectIcon = null;
	/**
	 * Business number returned by the search screen (request 31). It is sent with every query and
	 * survives tab switches and resetSearch, which does not clear it.
	 */
	String searchNo = "";
	/**
	 * Passed as the second query argument. It starts at "1" and resetSearch sets it back to "1".
	 */
	String searchType="1";
	/**
	 * Cleared by each reload so that only the first reply of a fresh query writes the tab's total.
	 * handle sets it true, and later pages leave the total unchanged.
	 */
	private boolean totalLoaded = false;
	BorrowInService configBusiness = null;
	private ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		initScreen();
	}
	
	private void initScreen()
	{
		// The menu is built before the permission check, so slidingMenu is already set if the
		// screen finishes early; onKeyDown dereferences it.
		this.slidingMenu = this.initSlidingMenu(R.layout.running_list_menu);
		menuView = slidingMenu.getMenu();
		
		// Without view permission the activity finishes and returns here. runningBusiness,
		// configBusiness and the icon fields stay null, and nothing below this point runs.
		if(!PermissionUtil.hasPermission(permissionCode, PermissionUtil.VIEW_PERM))
		{
			ToastUtil.showToast(RunningListActivity.this, this.getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			finish();
			return;
		}
		
		this.runningBusiness = new ProjectService(this);
		configBusiness = new BorrowInService(this);
		
		this.allSelectIcon = (ImageView) findViewById(R.id.all_select);
		this.inSelectIcon = (ImageView) findViewById(R.id.in_select);
		this.outSelectIcon = (ImageView) findViewById(R.id.out_select);
		
		this.titleBar = (TitleBarView) findViewById(R.id.titleBar);
		this.titleBar.setTitle("资金流水");
		
		// branch filter is only shown to accounts that may see all branches
    	if(PermissionUtil.getLoginType() == 1){
    		if(!AppSession.getInstance().isAdmin())
    		{
    			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
    			((SearchDropDownView)menuView.findViewById(R.id.account_search)).setLineVisible(false);   		
    		}
    		else
    		{
    			menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
    		}
    	}
    	else{
    		// Any login type other than 1 also hides the branch row and the account filter's line.
    		menuView.findViewById(R.id.branch).setVisibility(View.GONE);
    		((SearchDropDownView)menuView.findViewById(R.id.account_search)).setLineVisible(false);    		
    	}
    	
		// Opens the search screen with the current searchNo prefilled. The result comes back to
		// onActivityResult under request code 31, which stores the key and reloads.
		this.titleBar.setRightFirstButton(R.drawable.title_search_btn,
				new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						Intent intent = new Intent();
						intent.setAction(IntentActions.SEARCH);
						intent.putExtra("ShowName", "业务单号");
						intent.putExtra("SearchKey", searchNo);
						startActivityForResult(intent, 31);
					}
				}, "查询资金流水");

		// This button only toggles the menu. The filters in the menu take effect when a finish
		// control calls reload.
		this.titleBar.setRightThirdButton(R.drawable.title_filter_btn, 
				new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						RunningListActivity.this.slidingMenu.toggle();
					}
				}, "资金流水筛选筛选");

		// selectedTab is still 0 here, so the first tab button is highlighted.
		updateTabColors();

		// The finish row and its button share finishClickListener, so a tap on either applies the
		// filters. setAddStatesFromChildren lets the row show the button's pressed state.
		LinearLayout finishLayout = (LinearLayout) menuView
				.findViewById(R.id.ll_finish_btn);
		finishLayout.setOnClickListener(finishClickListener);
		finishLayout.setAddStatesFromChildren(true);	
		Button finishButton = (Button) menuView.findViewById(R.id.finish_btn);
		finishButton.setOnClickListener(finishClickListener);
		findViewById(R.id.clear_btn).setOnClickListener(this);
		Button all_btn = (Button) findViewById(R.id.all_btn);
		all_btn.setOnClickListener(this);
		Button in_btn = (Button) findViewById(R.id.in_btn);
		in_btn.setOnClickListener(this);
		Button out_btn = (Button) findViewById(R.id.out_btn);
		out_btn.setOnClickListener(this);
		
		this.allSelectIcon.setVisibility(View.VISIBLE);
		this.inSelectIcon.setVisibility(View.GONE);
		this.outSelectIcon.setVisibility(View.GONE);
		
    	// Only non-admin accounts of login type 1 get these picker settings; admins and other
    	// login types keep the pickers' defaults.
    	if(PermissionUtil.getLoginType() == 1){
    		if(!AppSession.getInstance().isAdmin())
    		{		    	
    	    	((SearchDropDownView)menuView.findViewById(R.id.account_search)).setSelectType("1");
    	    	((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setSelectType("1");
    	    	((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setShowAllUserForBranch("1");
    		}
    	}
		
		// First load: setupViews runs, the project filter is cleared and tab 0 is queried. The
		// config request from loadConfig is sent after this list query.
		this.resetTabSearch();
		loadConfig();
		
		// Login type 2 switches the operator picker to view type "4". This is set after the first
		// reload has already been sent.
		if(PermissionUtil.getLoginType() == 2){
			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setViewType("4"); 
		}
		
	}
	
	/**
	 * Asks BorrowInService for configuration. The reply is handled in handle under QUERY_CONFIG,
	 * where the IsOpenIO entry is read. A JSONException while building the request is only
	 * printed.
	 */
	private void loadConfig()
	{
		try
		{
			configBusiness.queryConfig();
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * This sets only the base index. Callers must set selectedTab themselves.
	 */
	public void setCurrentPage(int p)
	{
		this.currentTab = p;
	}

	/**
	 * Switches between the list and its empty view for the tab in selectedTab only. Other tabs
	 * keep their current state, and a selectedTab outside 0 to 2 changes nothing.
	 */
	@Override
	public void showEmptyState(boolean isEmpty)
	{
		if (isEmpty == false)
		{
			if (selectedTab == 0)
			{
				firstPullDownView.setVisibility(View.VISIBLE);
				noDataView0.setVisibility(View.GONE);
			} else if (selectedTab == 1)
			{
				secondPullDownView.setVisibility(View.VISIBLE);
				noDataView1.setVisibility(View.GONE);
			} else if (selectedTab == 2)
			{
				thirdPullDownView.setVisibility(View.VISIBLE);
				noDataView2.setVisibility(View.GONE);
			}
		} else
		{
			if (selectedTab == 0)
			{
				firstPullDownView.setVisibility(View.GONE);
				noDataView0.setVisibility(View.VISIBLE);
			} else if (selectedTab == 1)
			{
				secondPullDownView.setVisibility(View.GONE);
				noDataView1.setVisibility(View.VISIBLE);
			} else if (selectedTab == 2)
			{
				thirdPullDownView.setVisibility(View.GONE);
				noDataView2.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds three pages from the same inner list layout, one per tab. Each page has its own
	 * totalAmt field, which handle finds by viewList index. currentTab is set to 0 before the
	 * pager is given its item, so tab 0 shows first.
	 */
	@Override
	public void initData()
	{
		setCurrentPage(0);

		viewPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater inflater = this.getLayoutInflater();
		View pageView1 = inflater.inflate(R.layout.running_inner_list, null);
		View pageView2 = inflater.inflate(R.layout.running_inner_list, null);
		View pageView3 = inflater.inflate(R.layout.running_inner_list, null);
		viewList.add(pageView1);
		viewList.add(pageView2);
		viewList.add(pageView3);

		TabPagerAdapter pagerAdapter = new TabPagerAdapter(viewList);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(currentTab);
		// The listener is attached after setCurrentItem, so that call cannot reach onPageSelected.
		// The first load comes from initScreen instead.
		viewPager.setOnPageChangeListener(new TabPageChangeListener());
	}
	
	/**
	 * Keeps selectedTab, currentTab, the tick icons, the project picker's view type and the tab
	 * colours in step with the page the user lands on, then reloads that tab through
	 * resetTabSearch.
	 */
	public class TabPageChangeListener implements ViewPager.OnPageChangeListener
	{

		@Override
		public void onPageScrollStateChanged(int arg0) {}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}

		@Override
		public void onPageSelected(int page)
		{
			// Each case gives the project picker its tab's view type and clears its text before
			// the reload. A page index outside 0 to 2 matches no case and changes nothing.
			switch(page)
			{
				case 0:
					RunningListActivity.this.selectedTab = 0;
					RunningListActivity.this.setCurrentPage(0);
					
					RunningListActivity.this.allSelectIcon.setVisibility(View.VISIBLE);
					RunningListActivity.this.inSelectIcon.setVisibility(View.GONE);
					RunningListActivity.this.outSelectIcon.setVisibility(View.GONE);				
					
					((SearchDropDownView)menuView.findViewById(R.id.projectName)).setViewType("14");
					((SearchDropDownView)menuView.findViewById(R.id.projectName)).setText(""); 
					
					// selectedTab must already hold the new tab here, because reload and
					// requestData choose the page counter, list and query flag from it.
					RunningListActivity.this.resetTabSearch();
					
					updateTabColors();
					break;
				case 1:
					RunningListActivity.this.selectedTab = 1;
					RunningListActivity.this.setCurrentPage(1);
					
					RunningListActivity.this.allSelectIcon.setVisibility(View.GONE);
					RunningListActivity.this.inSelectIcon.setVisibility(View.VISIBLE);
					RunningListActivity.this.outSelectIcon.setVisibility(View.GONE);		
					
					((SearchDropDownView)menuView.findViewById(R.id.projectName)).setViewType("15");
					((SearchDropDownView)menuView.findViewById(R.id.projectName)).setText(""); 
					
					RunningListActivity.this.resetTabSearch();
					
					updateTabColors();
					break;
				case 2:
					RunningListActivity.this.selectedTab = 2;
					RunningListActivity.this.setCurrentPage(2);
					
					RunningListActivity.this.allSelectIcon.setVisibility(View.GONE);
					RunningListActivity.this.inSelectIcon.setVisibility(View.GONE);
					RunningListActivity.this.outSelectIcon.setVisibility(View.VISIBLE);	
					
					((SearchDropDownView)menuView.findViewById(R.id.projectName)).setViewType("16");
					((SearchDropDownView)menuView.findViewById(R.id.projectName)).setText(""); 
					
					RunningListActivity.this.resetTabSearch();
					
					updateTabColors();
					break;
			}
		}		
	}


	/**
	 * Rejects an inverted date range, then resets the current tab's paging and list and sends a
	 * fresh query. The dates are compared as strings, so the check holds only when both use the
	 * same fixed-width, largest-unit-first format. Any positive compareTo result means the start
	 * sorts after the end. The check is skipped if either date is empty.
	 */
	@Override
	public void reload()
	{
		String startDate = ((SearchDropDownView)menuView.findViewById(R.id.startDate)).getText();
		String endDate = ((SearchDropDownView)menuView.findViewById(R.id.endDate)).getText();
		
		if(StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate))
		{
			if(startDate.compareTo(endDate) >= 1)
			{
				alert("业务开始日期不能大于业务结束日期");
				return;
			}
		}
		
		// Cleared before the request so that handle writes the new total from the first page of
		// this query.
		totalLoaded = false;
		// Only the current tab's page counter and list are reset. The other tabs keep their data
		// until they are selected again.
		switch (selectedTab)
		{
			case 0:
				pageNo0 = 1;
				dataList0.clear();
				// A tab's adapter may not exist yet, hence the null check. In that case clearing
				// the list is enough.
				if (adapter0 != null)
				{
					adapter0.notifyDataSetChanged();
				}
				break;
			case 1:
				pageNo1 = 1;
				dataList1.clear();
				if (adapter1 != null)
				{
					adapter1.notifyDataSetChanged();
				}
				break;
			case 2:
				pageNo2 = 1;
				dataList2.clear();
				if (adapter2 != null)
				{
					adapter2.notifyDataSetChanged();
				}
				break;
		}
		ToastUtil.showLoading(this);
		requestData();
		
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.running_list;
	}

	/**
	 * Reads every filter from the menu views at call time. Requests for later pages therefore use
	 * whatever the menu shows then, not the values used for page 1.
	 */
	@Override
	public void requestData()
	{
		String isWriteBack = ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).getText();
		String startDate = ((SearchDropDownView)menuView.findViewById(R.id.startDate)).getText();
		String endDate = ((SearchDropDownView)menuView.findViewById(R.id.endDate)).getText();
		String operator = ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).getSelectValue();
		String branchId = ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();
		String isOpenAccount = ((SearchDropDownView)menuView.findViewById(R.id.account_search)).getSelectValue();
		String projectItemValue = ((SearchDropDownView)menuView.findViewById(R.id.projectName)).getSelectValue();
		
		// The write-back value "0", which resetSearch sets, is sent as an empty string.
		if(isWriteBack.equals("0"))
			isWriteBack = "";
		
		// Admins send an empty operator restriction. Any other user sends their own user id, in
		// addition to the operator filter chosen in the menu.
		String searchOperator = "";
		if(!AppSession.getInstance().isAdmin())
			searchOperator = AppSession.getInstance().getUserId();
		
		// The third argument follows the tab: empty for tab 0, "1" for tab 1, "2" for tab 2. Each
		// tab uses its own page counter.
		switch (selectedTab)
		{
			case 0:
				try
				{
					runningBusiness.queryRunningList(searchOperator, searchType,"", isWriteBack, searchNo,
								startDate, endDate, operator, branchId, isOpenAccount, projectItemValue,pageNo0,AppConstants.PAGE_SIZE);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				break;
			case 1:
				try
				{
					runningBusiness.queryRunningList(searchOperator, searchType,"1", isWriteBack, searchNo,
								startDate, endDate, operator, branchId, isOpenAccount, projectItemValue, pageNo1,AppConstants.PAGE_SIZE);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				break;
			case 2:
				try
				{
					runningBusiness.queryRunningList(searchOperator, searchType,"2", isWriteBack, searchNo,
								startDate, endDate, operator, branchId, isOpenAccount, projectItemValue, pageNo2,AppConstants.PAGE_SIZE);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				break;
		}
		// super.requestData runs after the query for every tab, including when building the query
		// threw a JSONException.
		super.requestData();
	}

	/**
	 * Builds a ListKeys adapter over the selected tab's list and also passes it the tab index. Any
	 * value other than 0 or 1 gets dataList2.
	 */
	@Override
	public ArrayAdapter createAdapter()
	{
		return (selectedTab==0) ? (new ListKeys(this, dataList0, selectedTab)) : 
      		(1 == selectedTab ? new ListKeys(this,dataList1, selectedTab) : (new ListKeys(this,dataList2, selectedTab)));
	}

	/**
	 * Registers the same field keys for the current tab; the else branch serves tab 2 and any
	 * other value. The set includes RUNNING_TYPE, BUSI_ID, BUSI_NO, WRITE_BACK, OPERATOR,
	 * BRANCH_ID and CREATE_USER_ID, which onItemClick reads back from the row maps.
	 */
	@Override
	public void prepareViews()
	{
		if (selectedTab == 0)
		{
			fieldNames0.add(ListKeys.RUNNING_TYPE);
			fieldNames0.add(ListKeys.RUNNING_ID);
			fieldNames0.add(ListKeys.RUNNING_DATE);
			fieldNames0.add(ListKeys.BUSI_NO);
			fieldNames0.add(ListKeys.ACCOUNT_NAME);
			fieldNames0.add(ListKeys.IN_AMT);
			fieldNames0.add(ListKeys.OUT_AMT);
			fieldNames0.add(ListKeys.BALANCE);
			fieldNames0.add(ListKeys.PROJECT_NAME);
			fieldNames0.add(ListKeys.REMARK);
			fieldNames0.add(ListKeys.CONTACT_NAME);
			fieldNames0.add(ListKeys.BUSI_TYPE_NAME);
			fieldNames0.add(ListKeys.CREATE_DATE);
			fieldNames0.add(ListKeys.ACCOUNT_ID);
			fieldNames0.add(ListKeys.WRITE_BACK);
			fieldNames0.add(ListKeys.OPERATOR_NAME);
			fieldNames0.add(ListKeys.BRANCH_NAME);
			fieldNames0.add(ListKeys.CREATE_USER_NAME);
			fieldNames0.add(ListKeys.PROJECT_ID);
			fieldNames0.add(ListKeys.CONTACT_ID);
			fieldNames0.add(ListKeys.BUSI_ID);
			fieldNames0.add(ListKeys.IN_OUT_FLAG);
			fieldNames0.add(ListKeys.AMOUNT);
			fieldNames0.add(ListKeys.PAY_TYPE);
			fieldNames0.add(ListKeys.STATE);
			fieldNames0.add(ListKeys.ACCOUNT_TYPE);
			fieldNames0.add(ListKeys.BUSI_DATE);	
			fieldNames0.add(ListKeys.CANCEL_STATE);	
			fieldNames0.add(ListKeys.SERIAL_NO);
			fieldNames0.add(ListKeys.BRANCH_ID);
			fieldNames0.add(ListKeys.OPERATOR);
			fieldNames0.add(ListKeys.CREATE_USER_ID);
		} else if (1 == selectedTab)
		{
			fieldNames1.add(ListKeys.RUNNING_TYPE);
			fieldNames1.add(ListKeys.RUNNING_ID);
			fieldNames1.add(ListKeys.RUNNING_DATE);
			fieldNames1.add(ListKeys.BUSI_NO);
			fieldNames1.add(ListKeys.ACCOUNT_NAME);
			fieldNames1.add(ListKeys.IN_AMT);
			fieldNames1.add(ListKeys.OUT_AMT);
			fieldNames1.add(ListKeys.BALANCE);
			fieldNames1.add(ListKeys.PROJECT_NAME);
			fieldNames1.add(ListKeys.REMARK);
			fieldNames1.add(ListKeys.CONTACT_NAME);
			fieldNames1.add(ListKeys.BUSI_TYPE_NAME);
			fieldNames1.add(ListKeys.CREATE_DATE);
			fieldNames1.add(ListKeys.ACCOUNT_ID);
			fieldNames1.add(ListKeys.WRITE_BACK);
			fieldNames1.add(ListKeys.OPERATOR_NAME);
			fieldNames1.add(ListKeys.BRANCH_NAME);
			fieldNames1.add(ListKeys.CREATE_USER_NAME);
			fieldNames1.add(ListKeys.PROJECT_ID);
			fieldNames1.add(ListKeys.CONTACT_ID);
			fieldNames1.add(ListKeys.BUSI_ID);
			fieldNames1.add(ListKeys.IN_OUT_FLAG);
			fieldNames1.add(ListKeys.AMOUNT);
			fieldNames1.add(ListKeys.PAY_TYPE);
			fieldNames1.add(ListKeys.STATE);
			fieldNames1.add(ListKeys.ACCOUNT_TYPE);
			fieldNames1.add(ListKeys.BUSI_DATE);	
			fieldNames1.add(ListKeys.CANCEL_STATE);	
			fieldNames1.add(ListKeys.SERIAL_NO);
			fieldNames1.add(ListKeys.BRANCH_ID);
			fieldNames1.add(ListKeys.OPERATOR);
			fieldNames1.add(ListKeys.CREATE_USER_ID);
		} else
		{
			fieldNames2.add(ListKeys.RUNNING_TYPE);
			fieldNames2.add(ListKeys.RUNNING_ID);
			fieldNames2.add(ListKeys.RUNNING_DATE);
			fieldNames2.add(ListKeys.BUSI_NO);
			fieldNames2.add(ListKeys.ACCOUNT_NAME);
			fieldNames2.add(ListKeys.IN_AMT);
			fieldNames2.add(ListKeys.OUT_AMT);
			fieldNames2.add(ListKeys.BALANCE);
			fieldNames2.add(ListKeys.PROJECT_NAME);
			fieldNames2.add(ListKeys.REMARK);
			fieldNames2.add(ListKeys.CONTACT_NAME);
			fieldNames2.add(ListKeys.BUSI_TYPE_NAME);
			fieldNames2.add(ListKeys.CREATE_DATE);
			fieldNames2.add(ListKeys.ACCOUNT_ID);
			fieldNames2.add(ListKeys.WRITE_BACK);
			fieldNames2.add(ListKeys.OPERATOR_NAME);
			fieldNames2.add(ListKeys.BRANCH_NAME);
			fieldNames2.add(ListKeys.CREATE_USER_NAME);
			fieldNames2.add(ListKeys.PROJECT_ID);
			fieldNames2.add(ListKeys.CONTACT_ID);
			fieldNames2.add(ListKeys.BUSI_ID);
			fieldNames2.add(ListKeys.IN_OUT_FLAG);
			fieldNames2.add(ListKeys.AMOUNT);
			fieldNames2.add(ListKeys.PAY_TYPE);
			fieldNames2.add(ListKeys.STATE);
			fieldNames2.add(ListKeys.ACCOUNT_TYPE);
			fieldNames2.add(ListKeys.BUSI_DATE);	
			fieldNames2.add(ListKeys.CANCEL_STATE);	
			fieldNames2.add(ListKeys.SERIAL_NO);
			fieldNames2.add(ListKeys.BRANCH_ID);
			fieldNames2.add(ListKeys.OPERATOR);
			fieldNames2.add(ListKeys.CREATE_USER_ID);
		}
	}

	/**
	 * Handles server replies by action. A result that is not a ServerResponse is ignored, and a
	 * failed reply shows its message in a dialog. A JSONException anywhere is only printed, and
	 * the screen stays as it was.
	 */
	@Override
	public void handle(Object result, MessageType msgType)
	{
		try
		{
			if (result instanceof ServerResponse)
			{
				ServerResponse response = (ServerResponse) result;
				if (response.getJson().getBoolean(ServerResponse.SUCCESS))
				{
					if (ProjectService.QUERY_RUNNING_LIST.equals(response.getAction()))
					{
						// The running-list reply holds its rows in Data.List, with the totals next
						// to them in Data.
						JSONObject obj = response.getJson().getJSONObject("Data");
						LogUtil.debug("obj", obj.toString());
						// Totals are written once per reload, from the first reply after
						// totalLoaded was cleared.
						if (!totalLoaded)
						{
							switch (selectedTab)
							{
								case 0:
									// The first tab shows income minus expense, and a missing
									// total counts as 0. For example, TotalInAmt 500 and
									// TotalOutAmt 120 give 380.0, the double turned into text by
									// string concatenation.
									double total1 = 0;
									double total2 = 0;
									if(obj.has("TotalInAmt"))
									{
										total1 = StringUtils.parseNumber(obj.getString("TotalInAmt")).doubleValue();
									}
									if(obj.has("TotalOutAmt"))
									{
										total2 = StringUtils.parseNumber(obj.getString("TotalOutAmt")).doubleValue();
									}
									// Each page's total field is looked up in that page's own
									// view, at the same index as the tab.
									FormEditText fe = (FormEditText) ((View) viewList.get(0)).findViewById(
												R.id.totalAmt);
									
									fe.setLabel("合计");
									fe.setText(total1-total2+"");
									break;
								case 1:
									double total3 = 0;
									if(obj.has("TotalInAmt"))
									{
										total3 = StringUtils.parseNumber(obj.getString("TotalInAmt")).doubleValue();
									}
									FormEditText fe1 = (FormEditText) ((View) viewList.get(1)).findViewById(
											R.id.totalAmt);
									fe1.setLabel("收入合计");
									fe1.setText(total3 + "");
									break;
								case 2:
									double total4 = 0;
									if(obj.has("TotalOutAmt"))
									{
										total4 = StringUtils.parseNumber(obj.getString("TotalOutAmt")).doubleValue();
									}
									FormEditText fe2 = (FormEditText) ((View) viewList.get(2)).findViewById(
												R.id.totalAmt);
									fe2.setLabel("支出合计");
									fe2.setText(total4 + "");
									break;
							}

							totalLoaded = true;
						}
						// Data is replaced by the bare List array, so onDataLoaded receives a
						// response whose Data holds only the rows, keyed by RUNNING_ID.
						JSONArray listArray = obj.getJSONArray("List");
						response.getJson().put("Data", listArray);
						onDataLoaded(response, ListKeys.RUNNING_ID);
		        		// Closes the filter menu once results arrive, so applying filters returns
		        		// the user to the list.
		        		if(slidingMenu.isMenuShowing())
		        			slidingMenu.toggle();
					}
					else if(BorrowInService.QUERY_CONFIG.equals(response.getAction()))
					{
						// Scans every config entry and reads only ConfigCode IsOpenIO. If that
						// code appears more than once, the last entry wins. An empty array leaves
						// IsOpenIO unchanged.
						JSONArray configArray = response.getJson().getJSONArray("Data");
						if(configArray.length() > 0){
							for(int i=0;i<configArray.length();i++)
							{
								JSONObject configObj = configArray.getJSONObject(i);
								if(configObj.getString("ConfigCode").equals("IsOpenIO")){
									// A ConfigValue that cannot be read as a number throws
									// JSONException, which ends the scan in handle's catch.
									IsOpenIO = configObj.getInt("ConfigValue");
								}
							}
						}
					}
					else if(ProjectService.QUERY_BUSI_INFO.equals(response.getAction()))
					{
						// Reply to queryBusiInfo, which onItemClick sends for row types 1 to 4.
						JSONObject jsonObject = response.getJson().getJSONObject("Data");
						openBusiDetail(jsonObject);
					} 
				} 
				else
				{
					// Shown only when the reply's SUCCESS flag is false.
					sendMessageToActivity(response.getJson().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	//根据上述数据打开详细页面
	private void openBusiDetail(JSONObject jsonObject) throws JSONException{
		
		// Needs BusiType, BusiId, BusiNo, WriteBack and HasWarehousePerm in the reply. A missing
		// key throws JSONException, which handle catches and prints, so nothing opens.
		Intent intent = new Intent();
		
		String busiType = jsonObject.getString("BusiType");
		String busiNoId = jsonObject.getString("BusiId");
		String busiNo = jsonObject.getString("BusiNo");
		String writeBack = jsonObject.getString("WriteBack");
		boolean b = jsonObject.getBoolean("HasWarehousePerm");
		// Without the warehouse permission flag only a toast is shown. With it, BusiType 1 to 4
		// opens the purchase, purchase-return, sale or sale-return detail read-only (CanOperate
		// false). Any other type opens nothing.
		if(b)
		{
			if("1".equals(busiType))
			{
				intent.setAction(IntentActions.BUY_DETAIL);
				intent.putExtra("BuyId", busiNoId);
				intent.putExtra("WriteBack", writeBack);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}
			else if("2".equals(busiType))
			{
				intent.setAction(IntentActions.BUY_RETURN_DETAIL);
				intent.putExtra("CanOperate", false);
				intent.putExtra("ReturnId", busiNoId);
				startActivity(intent);
			}
			else if("3".equals(busiType))
			{
				intent.setAction(IntentActions.SALE_DETAIL);
				intent.putExtra("SaleId", busiNoId);
				intent.putExtra("WriteBack", writeBack);
				intent.putExtra("SaleNo", busiNo);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}
			else if("4".equals(busiType))
			{
				intent.setAction(IntentActions.SALE_RETURN_DETAIL);
				intent.putExtra("ReturnId", busiNoId);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}
		}
		else
			ToastUtil.showToast(this, "对不起，您当前无权限查看该单据", Toast.LENGTH_LONG);
	}
	

	/**
	 * Routes search and picker results back into the menu by request code. A null data intent, or
	 * one without the expected extra, changes nothing. Only the search result (31) reloads; picker
	 * results wait for the finish control. Request code 100 also needs resultCode 30 before the
	 * project is taken.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (data != null)
		{
			if(2 == requestCode)
			{
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView)menuView.findViewById(R.id.branch)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			}
			else if(4 == requestCode)
			{
				if(data.hasExtra("Id"))
                {
					((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
			}
			else if(31 == requestCode)
			{
				if(data.hasExtra("SearchKey"))
				{
					// searchNo stays in effect for later queries and tab switches until another
					// search replaces it.
					searchNo = data.getStringExtra("SearchKey");
					reload();
				}
			}
			else if(32 == requestCode)
			{
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView)menuView.findViewById(R.id.account_search)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			}
			else if(100 == requestCode)
			{
				if((resultCode == 30) && data.hasExtra("Id"))
				{
					((SearchDropDownView)menuView.findViewById(R.id.projectName)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}  
			} 
		}
	}

	/**
	 * Reads the tapped row from the current tab's list and opens the document behind it. A
	 * position at or past the list size returns without doing anything.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		String billNo = "";
		String billId = "";
		String writeBack = "";
		String waterType = "";
		String BranchId = "";
		String Operator = "";
		String CreateUserId = "";
		if(selectedTab == 0){						
			if(position >= RunningListActivity.this.dataList0.size())
	            return;
			waterType = PermissionUtil.getMapValue((Map) dataList0.get(position), ListKeys.RUNNING_TYPE);
			// Rows of running type "0" carry no bill, so the bill fields stay empty and the
			// permission check below is skipped.
			if(!"0".equals(waterType)){
				billId = PermissionUtil.getMapValue((Map) dataList0.get(position), ListKeys.BUSI_ID);
				billNo = PermissionUtil.getMapValue((Map) dataList0.get(position), ListKeys.BUSI_NO);
				writeBack = PermissionUtil.getMapValue((Map) dataList0.get(position), ListKeys.WRITE_BACK);
				Operator = PermissionUtil.getMapValue((Map) dataList0.get(position), ListKeys.OPERATOR);
				BranchId = PermissionUtil.getMapValue((Map) dataList0.get(position), ListKeys.BRANCH_ID);
				CreateUserId = PermissionUtil.getMapValue((Map) dataList0.get(position), ListKeys.CREATE_USER_ID);
			}
		}else if(selectedTab == 1){
			if(position >= RunningListActivity.this.dataList1.size())
	            return;
			waterType = PermissionUtil.getMapValue((Map) dataList1.get(position), ListKeys.RUNNING_TYPE);
			if(!"0".equals(waterType)){
				billId = PermissionUtil.getMapValue((Map) dataList1.get(position), ListKeys.BUSI_ID);
				billNo = PermissionUtil.getMapValue((Map) dataList1.get(position), ListKeys.BUSI_NO);
				writeBack = PermissionUtil.getMapValue((Map) dataList1.get(position), ListKeys.WRITE_BACK);
				Operator = PermissionUtil.getMapValue((Map) dataList1.get(position), ListKeys.OPERATOR);
				BranchId = PermissionUtil.getMapValue((Map) dataList1.get(position), ListKeys.BRANCH_ID);
				CreateUserId = PermissionUtil.getMapValue((Map) dataList1.get(position), ListKeys.CREATE_USER_ID);
			}
		}else if(selectedTab == 2){
			if(position >= RunningListActivity.this.dataList2.size())
	            return;
			waterType = PermissionUtil.getMapValue((Map) dataList2.get(position), ListKeys.RUNNING_TYPE);
			if(!"0".equals(waterType)){
				billId = PermissionUtil.getMapValue((Map) dataList2.get(position), ListKeys.BUSI_ID);
				billNo = PermissionUtil.getMapValue((Map) dataList2.get(position), ListKeys.BUSI_NO);
				writeBack = PermissionUtil.getMapValue((Map) dataList2.get(position), ListKeys.WRITE_BACK);
				Operator = PermissionUtil.getMapValue((Map) dataList2.get(position), ListKeys.OPERATOR);
				BranchId = PermissionUtil.getMapValue((Map) dataList2.get(position), ListKeys.BRANCH_ID);
				CreateUserId = PermissionUtil.getMapValue((Map) dataList2.get(position), ListKeys.CREATE_USER_ID);
			}
		}
		// canViewBill decides from the row's creator, branch and operator. A refusal only shows a
		// toast.
		if(!"0".equals(waterType) && !PermissionUtil.canViewBill(CreateUserId, BranchId, Operator))
		{
			ToastUtil.showToast(this, "对不起，您当前无权限查看他人单据", Toast.LENGTH_LONG);
		}
		else
		{
			// Types 1 to 4 first go to the server through queryBusiInfo. The reply reaches handle,
			// which calls openBusiDetail to check the warehouse permission flag and open the
			// screen.
			if("1".equals(waterType) || "2".equals(waterType) || "3".equals(waterType) || "4".equals(waterType))
			{
				try {
					runningBusiness.queryBusiInfo(waterType, billId, billNo,writeBack);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			else
			{
				// The other types open their detail screen directly and read-only, with CanOperate
				// false. Types 14 and 15 share one screen and differ in is_pay, 16 and 17 share
				// one and differ in is_in, and 18 and 19 open the same transfer detail.
				Intent intent = new Intent();
				String title = "";
				boolean canMsg = false;
				if("1".equals(waterType)){
					intent.setAction(IntentActions.BUY_DETAIL);
					intent.putExtra("BuyId", billId);
					intent.putExtra("WriteBack", writeBack);
					intent.putExtra("CanOperate", false);
					startActivity(intent);
				}else if("2".equals(waterType)){
					intent.setAction(IntentActions.BUY_RETURN_DETAIL);
					intent.putExtra("CanOperate", false);
					intent.putExtra("ReturnId", billId);
					startActivity(intent);
				}else if("3".equals(waterType)){
					intent.setAction(IntentActions.SALE_DETAIL);
					intent.putExtra("SaleId", billId);
					intent.putExtra("WriteBack", writeBack);
					intent.putExtra("SaleNo",billNo);
					intent.putExtra("CanOperate", false);
					startActivity(intent);
				}else if("4".equals(waterType)){
					intent.setAction(IntentActions.SALE_RETURN_DETAIL);
					intent.putExtra("ReturnId", billId);
					intent.putExtra("CanOperate", false);
					startActivity(intent);
				}else if("14".equals(waterType)){
					intent.setAction(IntentActions.RECEIVE_PAY_DETAIL);
					intent.putExtra("BusiId",billId);
					intent.putExtra("WriteBack", writeBack);
					intent.putExtra("is_pay",false);
					intent.putExtra("CanOperate", false);
					startActivity(intent);
				}else if("15".equals(waterType)){
					intent.setAction(IntentActions.RECEIVE_PAY_DETAIL);
					intent.putExtra("BusiId",billId);
					intent.putExtra("WriteBack", writeBack);
					intent.putExtra("is_pay", true);
					intent.putExtra("CanOperate", false);
					startActivity(intent);
				}else if("16".equals(waterType)){
					intent.setAction(IntentActions.INCOME_EXPENSE_DETAIL);
					intent.putExtra("Id",billId);
					intent.putExtra("WriteBack", writeBack);
					intent.putExtra("is_in",true);
					intent.putExtra("CanOperate", false);
					startActivity(intent);
				}else if("17".equals(waterType)){
					intent.setAction(IntentActions.INCOME_EXPENSE_DETAIL);
					intent.putExtra("Id",billId);
					intent.putExtra("WriteBack", writeBack);
					intent.putExtra("is_in",false);
					intent.putExtra("CanOperate", false);
					startActivity(intent);
				}else if("18".equals(waterType)){
					intent.setAction(IntentActions.TRANSFER_DETAIL);
					intent.putExtra("TranId", billId);
					intent.putExtra("CanOperate", false);
					startActivity(intent);
				}else if("19".equals(waterType)){
					intent.setAction(IntentActions.TRANSFER_DETAIL);
					intent.putExtra("TranId", billId);
					intent.putExtra("CanOperate", false);
					startActivity(intent);
				}else if("20".equals(waterType)){
					// Type 20 passes the row type itself under IOKeys.TYPE together with the id.
					intent.putExtra(IOKeys.ID, billId);
					intent.putExtra(IOKeys.TYPE, waterType);
					intent.setAction(IntentActions.IO_DETAIL);
					intent.putExtra("CanOperate", false);
					startActivity(intent);
				}else if("5".equals(waterType)){
					canMsg = true;
					title = "盘点";
				}else if("6".equals(waterType)){
					canMsg = true;
					title = "组装拆卸";
				}else if("21".equals(waterType)){
					intent.setAction(IntentActions.ACCOUNT_TRANSFER_DETAIL);
					intent.putExtra("TranId", billId);
					intent.putExtra("CanOperate", false);
					startActivity(intent);
				}else if("8".equals(waterType)){
					canMsg = true;
					title = "借入";
				}else if("9".equals(waterType)){
					canMsg = true;
					title = "借出";
				}else if("10".equals(waterType)){
					canMsg = true;
					title = "借入归还";
				}else if("11".equals(waterType)){
					canMsg = true;
					title = "借出归还";
				}else if("12".equals(waterType)){
					canMsg = true;
					title = "借出归转销售";
				}else if("13".equals(waterType)){
					canMsg = true;
					title = "借入转进货";
				} 
				// Only the types that set canMsg show the alert. Any type not matched above,
				// including "0", does nothing.
				if(canMsg)
					alert(title+"功能请在软件网页版中查看。\n（网页版登录地址：http://web.shop.example/）");
			}
		}
	}
	
	/**
	 * A tab button sets the page counter, both tab indexes, the icons, the project picker and the
	 * colours, then moves the pager. It does not reload by itself. New data for the tab comes from
	 * the pager's page-selected callback, which repeats this state and calls resetTabSearch. The
	 * clear button only empties the filters.
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.clear_btn:
				resetSearch();
				break;
			case R.id.all_btn:
				pageNo0 = 1;
				currentTab = 0;
				selectedTab = 0;
				this.allSelectIcon.setVisibility(View.VISIBLE);
				this.inSelectIcon.setVisibility(View.GONE);
				this.outSelectIcon.setVisibility(View.GONE);
				((SearchDropDownView)menuView.findViewById(R.id.projectName)).setViewType("14");
				((SearchDropDownView)menuView.findViewById(R.id.projectName)).setText(""); 
				updateTabColors();				
				viewPager.setCurrentItem(currentTab);
				break;
			case R.id.in_btn:
				pageNo1 = 1;
				currentTab = 1;
				selectedTab = 1;
				
				this.allSelectIcon.setVisibility(View.GONE);
				this.inSelectIcon.setVisibility(View.VISIBLE);
				this.outSelectIcon.setVisibility(View.GONE);
				
				((SearchDropDownView)menuView.findViewById(R.id.projectName)).setViewType("15");
				((SearchDropDownView)menuView.findViewById(R.id.projectName)).setText(""); 
				
				updateTabColors();
				viewPager.setCurrentItem(currentTab);
				break;
			case R.id.out_btn:
				pageNo2 = 1;
				currentTab = 2;
				selectedTab = 2;
				this.allSelectIcon.setVisibility(View.GONE);
				this.inSelectIcon.setVisibility(View.GONE);
				this.outSelectIcon.setVisibility(View.VISIBLE);
				
				((SearchDropDownView)menuView.findViewById(R.id.projectName)).setViewType("16");
				((SearchDropDownView)menuView.findViewById(R.id.projectName)).setText(""); 
				
				updateTabColors(); 
				viewPager.setCurrentItem(currentTab);
				break;
		}
	}
 
	/**
	 * Used by both the finish row and its button. It applies the current filters by reloading the
	 * visible tab.
	 */
	private View.OnClickListener finishClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{

			reload();
		}

	};

	/**
	 * Empties every menu filter and sets write-back to "0", which requestData sends as empty.
	 * searchNo is kept and no reload starts; the cleared filters apply on the next reload.
	 */
	private void resetSearch(){
		((SearchDropDownView)menuView.findViewById(R.id.startDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.endDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.account_search)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.projectName)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setText("0");
		this.searchType = "1";
	}
	
	/**
	 * Colours the selected tab's button with tab_select_line and the other two black. A
	 * selectedTab outside 0 to 2 leaves the colours unchanged.
	 */
	private void updateTabColors()
	{
		switch (selectedTab)
		{
		case 0:
			((Button) findViewById(R.id.all_btn)).setTextColor(getResources()
					.getColor(R.color.tab_select_line));
			((Button) findViewById(R.id.in_btn)).setTextColor(getResources()
					.getColor(R.color.black));
			((Button) findViewById(R.id.out_btn)).setTextColor(getResources()
					.getColor(R.color.black));
			break;
		case 1:
			((Button) findViewById(R.id.all_btn)).setTextColor(getResources()
					.getColor(R.color.black));
			((Button) findViewById(R.id.in_btn)).setTextColor(getResources()
					.getColor(R.color.tab_select_line));
			((Button) findViewById(R.id.out_btn)).setTextColor(getResources()
					.getColor(R.color.black));
			break;
		case 2:
			((Button) findViewById(R.id.all_btn)).setTextColor(getResources()
					.getColor(R.color.black));
			((Button) findViewById(R.id.in_btn)).setTextColor(getResources()
					.getColor(R.color.black));
			((Button) findViewById(R.id.out_btn)).setTextColor(getResources()
					.getColor(R.color.tab_select_line));
			break;
		}
	}
	
	@Override
	public void onRestart()
	{
	    super.onRestart();
	}
	
	/**
	 * setupViews from the base class runs first, then the project filter is cleared and reload
	 * queries selectedTab. Used for the first load and on every page change.
	 */
	private void resetTabSearch(){
		setupViews();
		((SearchDropDownView)menuView.findViewById(R.id.projectName)).setText(""); 
		reload();
	}
	 
	/**
	 * Back closes an open filter menu instead of leaving the screen. Any other key, or Back with
	 * the menu closed, goes to the base handler.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		boolean returnValue;
        if(keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
        	slidingMenu.toggle();
        	returnValue = true;
		}
        else
        	returnValue = super.onKeyDown(keyCode, event);
        
        return returnValue;
    }
}
