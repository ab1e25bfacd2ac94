/*
 * Shows the lend-out bills in three tabs: all, not returned and returned. The string statusFilter
 * ("", "0" or "1") picks the matching dataList, pageNo, fieldNames, pull-down view and adapter.
 * Filter buttons and page swipes both set statusFilter, the icons and the tab colours, and usually
 * call refreshAll, which clears every tab, the remark and the page numbers before reloading.
 * requestData sends the filter, remark and page to borrowManager. handle then sends each
 * successful ServerResponse on by action name: list data to onDataLoaded, store state to
 * onAddResult, and remove or update results to a message and a reload. A tap opens a bill's
 * detail, and a long press can void a bill.
 */
package com.obbedor.wise.seller.activity.goods.borrow.out;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowFieldKeys;
import com.obbedor.wise.seller.adapter.BorrowItemKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BorrowOutListActivity extends BaseTabListActivity {

	private String TAG = "BorrowOutListActivity";
	/**
	 * Issues the list, store-state and remove requests; handle tells their results apart by action
	 * name.
	 */
	BorrowInService borrowManager = null;
	ViewPager viewPager; 
	ActionConstants commonBusiness = null;

	/**
	 * "" is tab 0, "0" is tab 1, and any other value (the code sets "1") falls into the tab 2
	 * branches. It is also sent to the server as the status filter in requestData.
	 */
	String statusFilter = "";
	/**
	 * Exactly one of these icons is made visible to mark the selected filter.
	 */
	ImageView allSelectIcon,noSelectIcon,alreadySelectIcon;

	/**
	 * Holds the sliding menu's remark field and finish button; initScreen must set it before
	 * requestData reads the remark.
	 */
	private View slidingMenuView = null;
	
	/**
	 * 跳到借出详情
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Taps are dropped while checkRefreshing returns true.
		if (checkRefreshing())
			return;
		
		Object billId = null;
		if("".equals(statusFilter)){//全部
			// A position past the end of the active list, for example after resetQuery or
			// onRestart has cleared it, is ignored rather than indexed.
			if (position >= dataList0.size())
				return;
			billId = ((Map) dataList0.get(position)).get(BorrowFieldKeys.LEND_ID);
		}else if("0".equals(statusFilter)){//未归还
			if (position >= dataList1.size())
				return;
			billId = ((Map) dataList1.get(position)).get(BorrowFieldKeys.LEND_ID);
		}else{//已归还
			if (position >= dataList2.size())
				return;
			billId = ((Map) dataList2.get(position)).get(BorrowFieldKeys.LEND_ID);
		}
		
		Intent intent = new Intent();
		intent.setClass(BorrowOutListActivity.this, BorrowOutDetailActivity.class);
		intent.putExtra("LendId", billId.toString());
		startActivity(intent);
	}
	
	/**
	 * 作废借货单
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id){
		
		if (checkRefreshing())
			return true;
		
		// Returns true (consumed) while refreshing or once the confirm dialog is shown. Returns
		// false, letting the press fall through, for an out-of-range position, when canChangeStore
		// is false, for a non-zero total value, or when the end date is later than the begin date.
		String totalValue = "", BeginDate="", EndDate="";
		if("".equals(statusFilter)){//全部
			if (position >= dataList0.size() || !canChangeStore()){
				return false;
			}
			totalValue = String.valueOf(((Map) dataList0.get(position)).get(BorrowFieldKeys.TOTAL_VALUE));
			BeginDate = ((Map) dataList0.get(position)).get(BorrowFieldKeys.BEGIN_DATE).toString();
			EndDate = ((Map) dataList0.get(position)).get(BorrowFieldKeys.END_DATE).toString();
		}else if("0".equals(statusFilter)){//未归还
			if (position >= dataList1.size() || !canChangeStore()){
				return false;
			}
			totalValue = String.valueOf(((Map) dataList1.get(position)).get(BorrowFieldKeys.TOTAL_VALUE));
			BeginDate = ((Map) dataList1.get(position)).get(BorrowFieldKeys.BEGIN_DATE).toString();
			EndDate = ((Map) dataList1.get(position)).get(BorrowFieldKeys.END_DATE).toString();
		}else{//已归还
			if (position >= dataList2.size() || !canChangeStore()){
				return false;
			}
			totalValue = String.valueOf(((Map) dataList2.get(position)).get(BorrowFieldKeys.TOTAL_VALUE));
			BeginDate = ((Map) dataList2.get(position)).get(BorrowFieldKeys.BEGIN_DATE).toString();
			EndDate = ((Map) dataList2.get(position)).get(BorrowFieldKeys.END_DATE).toString();
		}
		// Only a bill whose total value isZeroValue accepts can be voided.
		if(!isZeroValue(totalValue))
			return false;
		
		// compareTo compares strings character by character. It orders dates correctly only when
		// both use the same fixed-width year-month-day form. A bill dated before the first open date
		// (the day after the last closed period) is not voided; an empty EndDate skips the check.
		if(StringUtils.isNotEmpty(EndDate) && EndDate.compareTo(BeginDate) >= 1)
			return false;
		
		// The list is fixed now because statusFilter may change before the dialog button is
		// tapped. This keeps position pointing into the list it was taken from.
		final List currentList = "".equals(statusFilter) ? dataList0 : "0".equals(statusFilter) ? dataList1 : dataList2;
		confirm("确定要作废这条单据么？",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The remove result comes back to handle under "ACT_BorrowOut_Remove", which
					// shows the server message and reloads.
					borrowManager.remove(((Map) currentList.get(position)).get(BorrowFieldKeys.LEND_ID), "ACT_BorrowOut_Remove");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		return true;
	}

	//搜索菜单点击完成
	private View.OnClickListener footerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reload();
		}
	};
	
	private void initScreen() {
		// Must run before slidingMenuView is used below and in requestData.
		slidingMenu = initSlidingMenu(R.layout.borrow_out_list_menu);
		slidingMenuView = slidingMenu.getMenu();
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("借出历史");
		
		commonBusiness = new ActionConstants(this);
		borrowManager = new BorrowInService(this);
		try {
			// The store-state result reaches onAddResult through handle, which stores it in state.
			borrowManager.queryStoreState(false);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		View.OnClickListener downListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				slidingMenu.toggle();
			}
		};
		titleBar.setRightSecondButton(R.drawable.title_filter_btn, downListener,"借出搜索");
		titleBar.setRightFirstButton(R.drawable.title_add_btn, new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				try {
					// Nothing is sent unless canChangeStore holds. onAddResult checks it again
					// after the fresh state arrives, before it opens BorrowOutAddActivity.
					if (!canChangeStore())
						return; 
					borrowManager.queryStoreState(true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
		},"新增借出");
		
		allSelectIcon = (ImageView)findViewById(R.id.all_select);
		noSelectIcon = (ImageView)findViewById(R.id.no_select);
		alreadySelectIcon = (ImageView)findViewById(R.id.already_select);
		Button btnAll = (Button) findViewById(R.id.all_btn);
		btnAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				statusFilter = "";
				allSelectIcon.setVisibility(View.VISIBLE);
				noSelectIcon.setVisibility(View.GONE);
				alreadySelectIcon.setVisibility(View.GONE);
				// The "all" button always sets currentTab to 0 itself; it refreshes only when
				// loading0 is false.
				if (!loading0)
					refreshAll();

				viewPager.setCurrentItem(0);
				setCurrentTab(0);
				updateTabColors();
			}
		});

		Button btnNotSettled = (Button) findViewById(R.id.no_btn);
		btnNotSettled.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				statusFilter = "0";
				allSelectIcon.setVisibility(View.GONE);
				noSelectIcon.setVisibility(View.VISIBLE);
				alreadySelectIcon.setVisibility(View.GONE);
				// When loading1 is false the lists are refreshed, and currentTab is updated by
				// onPageSelected once setCurrentItem changes the page.
				if (!loading1)
					refreshAll();
				else
					setCurrentTab(1);

				viewPager.setCurrentItem(1);
				updateTabColors();
			}
		});

		Button btnSettled = (Button) findViewById(R.id.already_btn);
		btnSettled.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				statusFilter = "1";
				allSelectIcon.setVisibility(View.GONE);
				noSelectIcon.setVisibility(View.GONE);
				alreadySelectIcon.setVisibility(View.VISIBLE);
				// Same rule as the not-returned button, using loading2 and tab 2.
				if (!loading2)
					refreshAll();
				else
					setCurrentTab(2);

				viewPager.setCurrentItem(2);
				updateTabColors();
			}
		});
		
		// Colours the tabs for the starting filter "".
		updateTabColors();
		
		LinearLayout finishBtn = (LinearLayout) slidingMenuView
				.findViewById(R.id.finish_btn);
		finishBtn.setOnClickListener(footerClickListener);
		// Lets the finish layout show the pressed state of its child image.
		finishBtn.setAddStatesFromChildren(true);
		
		ImageButton finishImg = (ImageButton)slidingMenuView.findViewById(R.id.finish_img);
		finishImg.setOnClickListener(footerClickListener);
		
		View clearBtn = findViewById(R.id.clear_btn);
		clearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only empties the remark; the list is not reloaded until finish is tapped.
				clearRemark();
			}
		});
	}
	
	/** 更新顶部分类颜色 **/
	final void updateTabColors() {
		// The selected tab text gets tab_select_line and the other two get black. A filter other
		// than "", "0" or "1" leaves the colours unchanged.
		if ("".equals(statusFilter)) {
			((Button) findViewById(R.id.all_btn)).setTextColor(getResources()
					.getColor(R.color.tab_select_line));
			((Button) findViewById(R.id.no_btn)).setTextColor(getResources()
					.getColor(R.color.black));
			((Button) findViewById(R.id.already_btn)).setTextColor(getResources()
					.getColor(R.color.black));
		} else if ("0".equals(statusFilter)) {
			((Button) findViewById(R.id.all_btn)).setTextColor(getResources()
					.getColor(R.color.black));
			((Button) findViewById(R.id.no_btn)).setTextColor(getResources()
					.getColor(R.color.tab_select_line));
			((Button) findViewById(R.id.already_btn)).setTextColor(getResources()
					.getColor(R.color.black));
		} else if ("1".equals(statusFilter)) {
			((Button) findViewById(R.id.all_btn)).setTextColor(getResources()
					.getColor(R.color.black));
			((Button) findViewById(R.id.no_btn)).setTextColor(getResources()
					.getColor(R.color.black));
			((Button) findViewById(R.id.already_btn)).setTextColor(getResources()
					.getColor(R.color.tab_select_line));
		}
	}
	
	public void onAddResult(ServerResponse result) throws JSONException {
		JSONObject data = result.getResultJson();
		// The integer DATA is stored in state before canChangeStore is asked. The add screen opens
		// with "isFromList" set to true.
		state = data.getInt(ServerResponse.DATA);
		
		if (canChangeStore()) {
			Intent intent = new Intent();
			intent.setClass(BorrowOutListActivity.this,
					BorrowOutAddActivity.class);
			intent.putExtra("isFromList", true);
			startActivity(intent);
		}
	}
	
	/**
	 * 清除备注数据
	 */
	final void clearRemark() {
		// The remark field lives in the sliding menu, not in the activity layout.
		EditText remark = (EditText) slidingMenuView.findViewById(R.id.remark);
		remark.setText("");
	}

	/** 清空查询条件并重新加载列表 **/
	final void refreshAll() {
		// Clears lists and page numbers first, then the remark, so the reload asks for page 1 with
		// no remark.
		resetQuery();
		clearRemark();
		reload();
	}
	
	/**
	 * 设置当前选择的TAB
	 * 
	 * @param tab
	 */
	public void setCurrentTab(int tab) {
		// Only stores the index; it does not move the ViewPager.
		currentTab = tab;
	}
	
	/**
	 * 重写tab显示内容
	 */
	@Override
	public void showEmptyState(boolean isFirst) {
		// isFirst true hides the active tab's pull-down list and shows its empty view; false does
		// the reverse. Only the tab matching statusFilter is touched.
		if (isFirst) {
			if ("".equals(statusFilter)) {
				firstPullDownView.setVisibility(View.GONE);
				noDataView0.setVisibility(View.VISIBLE);
			} else if ("0".equals(statusFilter)) {
				secondPullDownView.setVisibility(View.GONE);
				noDataView1.setVisibility(View.VISIBLE);
			} else {
				thirdPullDownView.setVisibility(View.GONE);
				noDataView2.setVisibility(View.VISIBLE);
			}
		} else {
			if ("".equals(statusFilter)) {
				firstPullDownView.setVisibility(View.VISIBLE);
				noDataView0.setVisibility(View.GONE);
			} else if ("0".equals(statusFilter)) {
				secondPullDownView.setVisibility(View.VISIBLE);
				noDataView1.setVisibility(View.GONE);
			} else {
				thirdPullDownView.setVisibility(View.VISIBLE);
				noDataView2.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void initData() {
		// 初始化设置
		if ("".equals(statusFilter)) {
			// currentTab is set from the filter before the pager exists, so
			// setCurrentItem(currentTab) below opens the matching page.
			setCurrentTab(0);
		} else if ("0".equals(statusFilter)) {
			setCurrentTab(1);
		} else {
			setCurrentTab(2);
		}
		
		viewPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater lf = getLayoutInflater();
		// Three pages from the same layout, added in tab order 0, 1, 2 to match statusFilter.
		viewList.add(lf.inflate(R.layout.borrow_out_inner_list, null));
		viewList.add(lf.inflate(R.layout.borrow_out_inner_list, null));
		viewList.add(lf.inflate(R.layout.borrow_out_inner_list, null));
		
		TabPagerAdapter pagerAdapter = new TabPagerAdapter(viewList);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(currentTab);
		viewPager.setOnPageChangeListener(new TabPageChangeListener());
	}

	@Override
	public void reload() {
		super.reload();
	}
	
	public class TabPageChangeListener implements ViewPager.OnPageChangeListener {
		
		@Override
		public void onPageScrollStateChanged(int position) {
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}
		
		@Override
		public void onPageSelected(int position) {
			// Mirrors the filter buttons. Each case sets the filter and currentTab first, so
			// refreshAll and updateTabColors act on the new tab. It refreshes only when that tab's
			// loading flag is false.
			switch (position) {
			case 0:
				statusFilter = "";
				setCurrentTab(0);
				allSelectIcon.setVisibility(View.VISIBLE);
				alreadySelectIcon.setVisibility(View.GONE);
				noSelectIcon.setVisibility(View.GONE);
				if (!loading0)
					refreshAll();
				updateTabColors();
				break;
			case 1:
				statusFilter = "0";
				setCurrentTab(1);
				allSelectIcon.setVisibility(View.GONE);
				noSelectIcon.setVisibility(View.VISIBLE);
				alreadySelectIcon.setVisibility(View.GONE);
				if (!loading1)
					refreshAll();
				updateTabColors();
				break;
			case 2:
				statusFilter = "1";
				setCurrentTab(2);
				allSelectIcon.setVisibility(View.GONE);
				noSelectIcon.setVisibility(View.GONE);
				alreadySelectIcon.setVisibility(View.VISIBLE);
				if (!loading2)
					refreshAll();
				updateTabColors();
				break;
			}
		}
	
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.borrow_out_list;
	}
	
	@Override
	public void requestData() {
		try {
			String remark = ((EditText) slidingMenuView.findViewById(R.id.remark)).getText().toString();
			// The page number follows the filter. For example, with statusFilter "0" and pageNo1 =
			// 3, page 3 of the not-returned bills is asked for with PAGE_SIZE rows.
			borrowManager.queryBorrowList(statusFilter, remark, "".equals(statusFilter) ? pageNo0 : "0".equals(statusFilter) ? pageNo1 : pageNo2,
					AppConstants.PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even when building the query threw a JSONException.
		super.requestData();
	}
	
	@Override
	public ArrayAdapter createAdapter() {
		// Binds the adapter to the list of the tab given by statusFilter.
		if("".equals(statusFilter)){//全部
			return new BorrowItemKeys(BorrowOutListActivity.this, dataList0);
		}else if("0".equals(statusFilter)){//未归还
			return new BorrowItemKeys(BorrowOutListActivity.this, dataList1);
		}else{//已归还
			return new BorrowItemKeys(BorrowOutListActivity.this, dataList2);
		}
	}
	
	@Override
	public void prepareViews() {
		// Only the active tab's fieldNames list is filled, and each call appends all ten keys
		// again.
		if("".equals(statusFilter)){//全部
			fieldNames0.add(BorrowFieldKeys.LEND_ID);
			fieldNames0.add(BorrowFieldKeys.LEND_NO);
			fieldNames0.add(BorrowFieldKeys.CLIENT_NAME);
			fieldNames0.add(BorrowFieldKeys.LEND_DATE);
			fieldNames0.add(BorrowFieldKeys.LEND_STATE);
			fieldNames0.add(BorrowFieldKeys.CREATE_USER);
			fieldNames0.add(BorrowFieldKeys.REMARK);
			fieldNames0.add(BorrowFieldKeys.TOTAL_VALUE);
			fieldNames0.add(BorrowFieldKeys.BEGIN_DATE);
			fieldNames0.add(BorrowFieldKeys.END_DATE);
		}else if("0".equals(statusFilter)){//未归还
			fieldNames1.add(BorrowFieldKeys.LEND_ID);
			fieldNames1.add(BorrowFieldKeys.LEND_NO);
			fieldNames1.add(BorrowFieldKeys.CLIENT_NAME);
			fieldNames1.add(BorrowFieldKeys.LEND_DATE);
			fieldNames1.add(BorrowFieldKeys.LEND_STATE);
			fieldNames1.add(BorrowFieldKeys.CREATE_USER);
			fieldNames1.add(BorrowFieldKeys.REMARK);
			fieldNames1.add(BorrowFieldKeys.TOTAL_VALUE);
			fieldNames1.add(BorrowFieldKeys.BEGIN_DATE);
			fieldNames1.add(BorrowFieldKeys.END_DATE);
		}else{//已归还
			fieldNames2.add(BorrowFieldKeys.LEND_ID);
			fieldNames2.add(BorrowFieldKeys.LEND_NO);
			fieldNames2.add(BorrowFieldKeys.CLIENT_NAME);
			fieldNames2.add(BorrowFieldKeys.LEND_DATE);
			fieldNames2.add(BorrowFieldKeys.LEND_STATE);
			fieldNames2.add(BorrowFieldKeys.CREATE_USER);
			fieldNames2.add(BorrowFieldKeys.REMARK);
			fieldNames2.add(BorrowFieldKeys.TOTAL_VALUE);
			fieldNames2.add(BorrowFieldKeys.BEGIN_DATE);
			fieldNames2.add(BorrowFieldKeys.END_DATE);
		}
	}
	
	@Override
	public void handle(Object msg, MessageType messageType) {
		try{
			if (msg instanceof ServerResponse) {
				ServerResponse result = (ServerResponse) msg;
				// A reply without IS_SUCCESS only shows the server message.
				if (result.getResultJson().getBoolean(ServerResponse.IS_SUCCESS)) {
					if ("ACT_BorrowOut_QueryList".equals(result.getActionName())) {
						onDataLoaded(result, "");
						// Closes the search menu after a list result, so a search started from the
						// finish button ends with the list in view.
						if (slidingMenu.isMenuShowing())
							slidingMenu.toggle();
					}else if (BorrowInService.ACTION_QUERY_STORE_STATE
							.equals(result.getActionName())) {
						onAddResult(result);
					}else if (BorrowInService.ACTION_BORROW_OUT_UPDATE
							.equals(result.getActionName())) {
						sendMessageToActivity(result.getResultJson().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
						reload();
					}else if ("ACT_BorrowOut_Remove".equals(result.getActionName())) {
						sendMessageToActivity(result.getResultJson().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
						reload();
					} else if (ActionConstants.ACTION_CHANGE_STORE_STATE.equals(result.getActionName())) {
						sendMessageToActivity(
								result.getResultJson().getString(ServerResponse.MESSAGE),
								MessageType.SHOW_DIALOG);

						// A successful store-state change sets state to 1 and copies it into
						// AppSession.
						state = 1;
						AppSession.getInstance().setStoreState(state);
					}
				} else { // 如果获取失败 
					sendMessageToActivity(
							result.getResultJson().getString(ServerResponse.MESSAGE),
							MessageType.SHOW_DIALOG); 
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initScreen();
		// Runs after initScreen, because requestData needs borrowManager and slidingMenuView.
		requestData();
    }
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		boolean result = false;
	    // Back closes an open sliding menu and consumes the key; otherwise the base class handles
	    // it.
	    if(keyCode ==  KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()){
		   slidingMenu.toggle();
		   result = true;
	    }else
		   result = super.onKeyDown(keyCode, event);
	    
	    return result;
	}
	
	@Override
	public void onRestart() {
		// All three lists are emptied before the reload, but unlike resetQuery the page numbers
		// are kept.
		this.dataList0.clear();
    	this.dataList1.clear();
    	this.dataList2.clear();
    	reload();
    	super.onRestart();
	}

	/** Clears the loaded pages of every tab, so a reload starts from the first page. */
	final void resetQuery() {
		dataList0.clear();
		dataList1.clear();
		dataList2.clear();
		pageNo0 = 1;
		pageNo1 = 1;
		pageNo2 = 1;
	}
}
