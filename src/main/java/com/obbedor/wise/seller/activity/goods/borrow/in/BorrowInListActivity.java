/*
 * Lists borrow-in records on three tabs, where tabStatus "" shows all records, "0" those not
 * returned and "1" those returned. Each tab has its own list, page number, pull-down view and
 * no-data view from the base class. onCreate runs initScreen and then requestData, which asks
 * BorrowInService for one page of the current tab, filtered by the static searchCondition. handle
 * routes each server reply by its action: a loaded list, the state check that opens the add
 * screen, and void or remove results, which show the message and reload. The tab buttons and page
 * swipes both end in PageChangeListener.onPageSelected, which switches tabStatus and refreshes
 * that tab.
 */
package com.obbedor.wise.seller.activity.goods.borrow.in;

import com.obbedor.app.core.common.PermissionUtil;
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
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowFieldKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.Map;

import org.json.JSONException;

public class BorrowInListActivity extends BaseTabListActivity{
	private String TAG = "BorrowInListActivity";
	BorrowInService borrowService = null; 	 
	ActionConstants commonBusiness = null;
	String tabStatus = ""; // 数据状态，空（全部数据），0（未归还数据），1（已归还数据）
	ImageView allSelectIcon;
	ImageView noSelectIcon;
	ImageView alreadySelectIcon;
	ViewPager viewPager;
	/**
	 * Static, so it is shared by every instance of this screen. initScreen and refreshData
	 * reset it to ""; reload takes it from the filter menu's remark.
	 */
	public static String searchCondition = "";
	
	private View menuView = null;
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		// initScreen must run before requestData. It creates the sliding menu, borrowService and
		// commonBusiness, and handle uses the sliding menu when the list response arrives.
		initScreen();
    	
    	requestData();
	}
	
	private void initScreen(){
		slidingMenu = initSlidingMenu(R.layout.borrow_in_list_menu);
		menuView = slidingMenu.getMenu();
		// Reset here because the static value can still hold the filter from an earlier instance
		// of this screen.
		searchCondition = "";
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("借入历史");
		commonBusiness = new ActionConstants(this);
		borrowService = new BorrowInService(this);
		
		try {
			// Asks for the state once at startup with false. AddClickListener asks again with
			// true.
			borrowService.queryState(false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		titleBar.setRightSecondButton(R.drawable.title_filter_btn, new FilterClickListener(this) , "借入搜索");
		titleBar.setRightFirstButton(R.drawable.title_add_btn, new AddClickListener(this) , "新增借入");
		
		//点击tab返回
		allSelectIcon = (ImageView) findViewById(R.id.all_select);
		noSelectIcon = (ImageView) findViewById(R.id.no_select);
		alreadySelectIcon = (ImageView) findViewById(R.id.already_select);
		
		Button all_btn = (Button) findViewById(R.id.all_btn);
		Button no_btn = (Button) findViewById(R.id.no_btn);
		Button already_btn = (Button) findViewById(R.id.already_btn);
		
		all_btn.setOnClickListener(new AllTabClickListener(this));		
		no_btn.setOnClickListener(new NoReturnTabClickListener(this));
		already_btn.setOnClickListener(new ReturnedTabClickListener(this));
		// tabStatus starts as "", so the all tab is highlighted at first.
		updateTabButtons();
		
		LinearLayout finish = (LinearLayout) menuView.findViewById(R.id.finish_btn);
		finish.setOnClickListener(menuClickListener);
		// Lets the finish layout show the pressed state of its child views, such as the finish
		// image button.
		finish.setAddStatesFromChildren(true);
		
		ImageButton imgBtn = ((ImageButton) menuView.findViewById(R.id.finish_img));
		imgBtn.setOnClickListener(menuClickListener);
		
		//点击清空返回
		View clear = findViewById(R.id.clear_btn);
		clear.setOnClickListener(new ClearRemarkClickListener(this));
	}

	/**
	 * A field initializer runs before onCreate, so this listener already exists when initScreen
	 * attaches it to the menu.
	 */
	private View.OnClickListener menuClickListener = new FinishClickListener(BorrowInListActivity.this);
	
	/**
	 * 选中的tab按钮高亮显示
	 */
	final void updateTabButtons(){
		// Only "", "0" and "1" change the colours. Any other value leaves the buttons as they are.
		if("".equals(tabStatus)) {
			((Button)findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button)findViewById(R.id.no_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.already_btn)).setTextColor(getResources().getColor(R.color.black));
		}else if("0".equals(tabStatus)) {
			((Button)findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.no_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button)findViewById(R.id.already_btn)).setTextColor(getResources().getColor(R.color.black));
		}else if("1".equals(tabStatus)) {
			((Button)findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.no_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.already_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
		}
	}
	
	
	/**
	 * The order matters because reload copies the filter menu's remark into searchCondition.
	 * Clearing the remark first means the refreshed tab loads unfiltered, and the "" set here is
	 * replaced by that same empty text.
	 */
	final void refreshData() {
		searchCondition="";
		setupViews();    	
    	clearRemarkInput();
    	reload();
    }
	
	/**
	 * 清空返回输入框
	 */
	final void clearRemarkInput(){
		EditText returnRemark = (EditText) menuView.findViewById(R.id.remark);
		returnRemark.setText("");
	}
	
	public class PageChangeListener implements ViewPager.OnPageChangeListener{	 

		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		/**
		 * 页面切换时，流水显示到当前页面
		 */
		@Override
		public void onPageSelected(int position) {
			// Each case sets tabStatus before refreshData, so requestData, createAdapter and
			// showEmptyState all work on the newly selected tab. For example, swiping to page 1
			// sets "0" and currentTab 1, shows only noSelectIcon, refreshes unless loading1 is
			// set, and colours no_btn.
			switch(position){      
            case 0:
            	tabStatus = ""; 
            	setTabIndex(0);
            	allSelectIcon.setVisibility(View.VISIBLE);
            	alreadySelectIcon.setVisibility(View.GONE);
        		noSelectIcon.setVisibility(View.GONE);
            	if(!loading0)  {	            		
            		refreshData();
            	}
            	//更新tab状态
            	updateTabButtons();
                break;
            case 1:
            	tabStatus = "0"; 
            	setTabIndex(1);
            	allSelectIcon.setVisibility(View.GONE);
            	noSelectIcon.setVisibility(View.VISIBLE);
            	alreadySelectIcon.setVisibility(View.GONE);
            	if(!loading1) {
            		refreshData();
            	}
            	//更新tab状态
            	updateTabButtons();
                break;
            case 2:
            	tabStatus = "1"; 
            	setTabIndex(2);
            	allSelectIcon.setVisibility(View.GONE);
            	noSelectIcon.setVisibility(View.GONE);
            	alreadySelectIcon.setVisibility(View.VISIBLE);
            	if(!loading2) {
            		refreshData();
            	}
            	//更新tab状态
            	updateTabButtons();
                break;
			}
		}
	}
	
	public void setTabIndex(int index){
		// currentTab is the base-class index that initData hands to the pager as its first page.
		this.currentTab = index; 
	}
	
	@Override
	public ArrayAdapter createAdapter(){
		// Binds the adapter to the current tab's list. Any tabStatus other than "" or "0" falls
		// through to dataList2.
		if("".equals(tabStatus)) {
			return new BorrowFieldKeys(this, dataList0);
		}else if("0".equals(tabStatus)) {
			return new BorrowFieldKeys(this, dataList1);
		}else {
			return new BorrowFieldKeys(this, dataList2);
		}
	}
	
	@Override
	public void prepareViews() {
		// All three branches add the same keys, but only to the field-name list of the current
		// tab. The row keys read later by onItemClick and onItemLongClick (LEND_ID, LEND_STATE,
		// LEND_BUSI_DATE, CLOSING_DATE) are among them.
		if("".equals(tabStatus)) {
			fieldNames0.add(BorrowFieldKeys.LEND_ID); 
			fieldNames0.add(BorrowFieldKeys.LEND_NO);
			fieldNames0.add(BorrowFieldKeys.LEND_DATE);
			fieldNames0.add(BorrowFieldKeys.SUPPLIER_NAME);
			fieldNames0.add(BorrowFieldKeys.LEND_COUNT);
			fieldNames0.add(BorrowFieldKeys.RETURN_COUNT);
			fieldNames0.add(BorrowFieldKeys.RETURN_COUNT);
			fieldNames0.add(BorrowFieldKeys.LEND_REMARK);
			fieldNames0.add(BorrowFieldKeys.LEND_STATE);
			fieldNames0.add(BorrowFieldKeys.LEND_BUSI_DATE);
			fieldNames0.add(BorrowFieldKeys.CLOSING_DATE);
		}else if("0".equals(tabStatus)) {
			fieldNames1.add(BorrowFieldKeys.LEND_ID); 
			fieldNames1.add(BorrowFieldKeys.LEND_NO);
			fieldNames1.add(BorrowFieldKeys.LEND_DATE);
			fieldNames1.add(BorrowFieldKeys.SUPPLIER_NAME);
			fieldNames1.add(BorrowFieldKeys.LEND_COUNT);
			fieldNames1.add(BorrowFieldKeys.RETURN_COUNT);
			fieldNames1.add(BorrowFieldKeys.RETURN_COUNT);
			fieldNames1.add(BorrowFieldKeys.LEND_REMARK);
			fieldNames1.add(BorrowFieldKeys.LEND_STATE);
			fieldNames1.add(BorrowFieldKeys.LEND_BUSI_DATE);
			fieldNames1.add(BorrowFieldKeys.CLOSING_DATE);
		}else {
			fieldNames2.add(BorrowFieldKeys.LEND_ID); 
			fieldNames2.add(BorrowFieldKeys.LEND_NO);
			fieldNames2.add(BorrowFieldKeys.LEND_DATE);
			fieldNames2.add(BorrowFieldKeys.SUPPLIER_NAME);
			fieldNames2.add(BorrowFieldKeys.LEND_COUNT);
			fieldNames2.add(BorrowFieldKeys.RETURN_COUNT);
			fieldNames2.add(BorrowFieldKeys.RETURN_COUNT);
			fieldNames2.add(BorrowFieldKeys.LEND_REMARK);
			fieldNames2.add(BorrowFieldKeys.LEND_STATE);
			fieldNames2.add(BorrowFieldKeys.LEND_BUSI_DATE);
			fieldNames2.add(BorrowFieldKeys.CLOSING_DATE);
		}
		
	}

	@Override
	public void requestData() {
		try {
			// Sends the page number of the current tab. For example, tabStatus "0" sends pageNo1
			// and "1" sends pageNo2, together with the fixed page size.
			borrowService.queryBorrowList(tabStatus, searchCondition, "".equals(tabStatus) ? pageNo0 : "0".equals(tabStatus) ? pageNo1 : pageNo2,
					AppConstants.PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}
	
	@Override
	public void reload() {
		// Every reload takes the search condition from the filter menu's remark, so the finish
		// button loads the filtered list and a cleared remark loads the unfiltered one.
		searchCondition = ((EditText) menuView.findViewById(R.id.remark)).getText().toString();
		super.reload();
	}
	
	@Override
	public void handle(Object data,MessageType messageType) { 
		ServerResponse sData = null;
		try {
		// Data that is not a ServerResponse is ignored. A missing or mistyped success flag throws
		// JSONException, which is printed and drops the reply.
		if(data instanceof ServerResponse) { 
			sData = (ServerResponse) data;
			if(sData.getResponseJson().getBoolean(ServerResponse.KEY_SUCCESS)) 
			{
				if("ACT_BorrowIn_QueryList".equals(sData.getAction()))
				{
					onDataLoaded(sData,"");
					
					//如果侧滑栏是打开的，关闭侧滑栏
					if(slidingMenu.isMenuShowing())
					{
						slidingMenu.toggle();
					}
				}
				else if(BorrowInService.ACT_QUERY_STATE.equals((sData).getAction()))
				{
					// The reply to queryState carries the state number, and startAddActivity uses
					// it to decide whether to open the add screen.
					startAddActivity(sData);
				}
				else if(BorrowInService.ACT_VOID.equals((sData).getAction())){
					this.sendMessageToActivity(sData.getResponseJson().getString(ServerResponse.KEY_MESSAGE),
				            MessageType.SHOW_DIALOG);
					// After a void, the current tab is reloaded so the voided record shows its new
					// state.
					reload();
				}
				else if("ACT_BorrowIn_Remove".equals((sData).getAction())){
					this.sendMessageToActivity(sData.getResponseJson().getString(ServerResponse.KEY_MESSAGE),
				            MessageType.SHOW_DIALOG);
					// Same handling as a void: show the server's message, then reload the current
					// tab.
					reload();
				}				
				else if(ActionConstants.ACT_UPDATE_STATE.equals((sData).getAction())){
					this.sendMessageToActivity(sData.getResponseJson().getString(ServerResponse.KEY_MESSAGE),
            				MessageType.SHOW_DIALOG);
					// The local state and the shared AppSession state are both set to 1, so later
					// screens read the updated value.
					state = 1;
					AppSession session = AppSession.getInstance();
					session.setState(state);

            	}
			}else{
				// A failed reply of any action only shows the server's message. Nothing is
				// reloaded or changed.
				this.sendMessageToActivity(sData.getResponseJson().getString(ServerResponse.KEY_MESSAGE),
	            				MessageType.SHOW_DIALOG);
	       	}
		}	
		}catch(JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	public void startAddActivity(ServerResponse response) throws JSONException{
		// state is stored before canChangeStore is called, so that check runs with the value just
		// returned. The add screen is told it was opened from this list.
		state = response.getResponseJson().getInt(ServerResponse.KEY_DATA); 
		if(this.canChangeStore()){ 
			Intent intent = new Intent();
			intent.setClass(baseAct, BorrowInAddActivity.class);
			intent.putExtra("isFromList", true);
			startActivity(intent);
		}
	}
	
	/**
	 * 切换当前tab的列表与无数据布局
	 */
	@Override
	public void showEmptyState(boolean noData) {
		// Only the current tab's views change. For example, noData true on tab "0" hides
		// secondPullDownView and shows noDataView1, while the other two tabs keep their layouts.
		if (noData) {
			if ("".equals(tabStatus)) {
				firstPullDownView.setVisibility(View.GONE);
				noDataView0.setVisibility(View.VISIBLE);
			} else if ("0".equals(tabStatus)) {
				secondPullDownView.setVisibility(View.GONE);
				noDataView1.setVisibility(View.VISIBLE);
			} else {
				thirdPullDownView.setVisibility(View.GONE);
				noDataView2.setVisibility(View.VISIBLE);
			}
		} else if ("".equals(tabStatus)) {
			firstPullDownView.setVisibility(View.VISIBLE);
			noDataView0.setVisibility(View.GONE);
		} else if ("0".equals(tabStatus)) {
			secondPullDownView.setVisibility(View.VISIBLE);
			noDataView1.setVisibility(View.GONE);
		} else {
			thirdPullDownView.setVisibility(View.VISIBLE);
			noDataView2.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onItemClick(AdapterView parent, View v, int position,
			long id) {
		// Clicks during a refresh are ignored. A position at or past the current tab's list size
		// opens nothing.
		if(checkRefreshing()) return;
		Object lendId = null;
		if("".equals(tabStatus)) {
			if(position >= dataList0.size())
    			return;
			lendId = ((Map) dataList0.get(position)).get(BorrowFieldKeys.LEND_ID);
		}else if("0".equals(tabStatus)) {
			if(position >= dataList1.size())
    			return;
			lendId = ((Map) dataList1.get(position)).get(BorrowFieldKeys.LEND_ID);
		}else {
			if(position >= dataList2.size())
    			return;
			lendId = ((Map) dataList2.get(position)).get(BorrowFieldKeys.LEND_ID);
		}
		Intent intent = new Intent();
		intent.setClass(this, BorrowInDetailActivity.class);
		// The detail screen receives the record id as text under the extra "LendId".
		intent.putExtra("LendId",lendId.toString());
		startActivity(intent);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView parent, View view,
			int position, long id) {
		// Returning true here consumes the long press during a refresh, so no other click handling
		// follows.
		if(checkRefreshing()) return true;
		
		String lendState = null;
		String busiDate = null;
		String tempDate = null;
		if("".equals(tabStatus)) {
			// Returns false, leaving the press unconsumed, when the row is outside the list or
			// canChangeStore refuses.
			if(position >= dataList0.size() || !this.canChangeStore())
    			return false;
			lendState = String.valueOf(((Map) dataList0.get(position)).get(BorrowFieldKeys.LEND_STATE));
			busiDate = ((Map) dataList0.get(position)).get(BorrowFieldKeys.LEND_BUSI_DATE).toString();
			tempDate = ((Map) dataList0.get(position)).get(BorrowFieldKeys.CLOSING_DATE).toString();
		}else if("0".equals(tabStatus)) {
			if(position >= dataList1.size() || !this.canChangeStore())
    			return false;
			lendState = String.valueOf(((Map) dataList1.get(position)).get(BorrowFieldKeys.LEND_STATE));
			busiDate = ((Map) dataList1.get(position)).get(BorrowFieldKeys.LEND_BUSI_DATE).toString();
			tempDate = ((Map) dataList1.get(position)).get(BorrowFieldKeys.CLOSING_DATE).toString();
		}else {
			if(position >= dataList2.size() || !this.canChangeStore())
    			return false;
			lendState = String.valueOf(((Map) dataList2.get(position)).get(BorrowFieldKeys.LEND_STATE));
			busiDate = ((Map) dataList2.get(position)).get(BorrowFieldKeys.LEND_BUSI_DATE).toString();
			tempDate = ((Map) dataList2.get(position)).get(BorrowFieldKeys.CLOSING_DATE).toString();
		}
		
		// Only a record whose LEND_STATE passes isZeroValue can be voided. Any other state ends
		// here without a dialog.
		if(!isZeroValue(lendState))
    		return false;
		
		// The dates are compared as strings, so this only holds when both use the same fixed-width
		// format. A business date before the first open date (the day after the last closed period)
		// offers no void. An empty closing date (no period closed) skips this check.
		if (StringUtils.isNotEmpty(tempDate)&&tempDate.compareTo(busiDate)>=1)
    	{
    		return false;
    	}
		
    	// The listener keeps only the row position. It reads the row from the current tab's list
    	// when OK is pressed.
    	confirm("确定要作废这条单据么？",new VoidConfirmListener(this,position));
		
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open filter menu first. It leaves the screen only when the menu is
		// already closed.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& slidingMenu.isMenuShowing()) {
			slidingMenu.toggle();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
    public void onRestart() { 
		// Emptying all three lists before reload means no tab keeps rows from before the screen
		// was left, for example after adding or voiding a record on another screen.
		dataList0.clear();
		dataList1.clear();
		dataList2.clear();
		reload();
        super.onRestart();
    }
	
	@Override
	public void initData(){
		
		if("".equals(tabStatus)) {
			// The start page follows tabStatus: "" goes to 0, "0" to 1 and anything else to 2.
			setTabIndex(0);
		}else if("0".equals(tabStatus)) { 
			setTabIndex(1);
		}else {
			setTabIndex(2);
		}
		
		viewPager = (ViewPager) findViewById(R.id.vPager); 
		
		LayoutInflater inflater = getLayoutInflater();	        
	    // The three pages inflate the same layout. They differ only in the lists and views the
	    // base class binds to each position.
	    viewList.add(inflater.inflate(R.layout.borrow_in_inner_list, null));
	    viewList.add(inflater.inflate(R.layout.borrow_in_inner_list, null));
	    viewList.add(inflater.inflate(R.layout.borrow_in_inner_list, null));
		viewPager.setAdapter(new TabPagerAdapter(viewList));
		viewPager.setCurrentItem(currentTab);
		// The listener is set after setCurrentItem, so selecting the start page does not run
		// onPageSelected or refresh the list.
		viewPager.setOnPageChangeListener(new PageChangeListener());

	}
	
	@Override
	public int getLayoutId() { 
		return R.layout.borrow_in_list;
	}

	/** The filter button: opens or closes the filter menu. */
	static class FilterClickListener implements View.OnClickListener {
		final BorrowInListActivity a;

		FilterClickListener(BorrowInListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Opens the filter menu when it is closed and closes it when it is open.
			a.slidingMenu.toggle();
		}
	}

	/** "新增借入": checks the account set's state; the answer opens a new borrowing. */
	static class AddClickListener implements View.OnClickListener {
		final BorrowInListActivity a;

		AddClickListener(BorrowInListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			try {
				a.borrowService.queryState(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** The "全部" tab. */
	static class AllTabClickListener implements View.OnClickListener {
		final BorrowInListActivity a;

		AllTabClickListener(BorrowInListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// setCurrentItem fires onPageSelected only when the page actually changes. Tapping the
			// tab already shown therefore does not refresh it.
			a.viewPager.setCurrentItem(0);
		}
	}

	/** The "未归还" tab. */
	static class NoReturnTabClickListener implements View.OnClickListener {
		final BorrowInListActivity a;

		NoReturnTabClickListener(BorrowInListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.viewPager.setCurrentItem(1);
		}
	}

	/** The "已归还" tab. */
	static class ReturnedTabClickListener implements View.OnClickListener {
		final BorrowInListActivity a;

		ReturnedTabClickListener(BorrowInListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.viewPager.setCurrentItem(2);
		}
	}

	/** "清空" of the filter menu. */
	static class ClearRemarkClickListener implements View.OnClickListener {
		final BorrowInListActivity a;

		ClearRemarkClickListener(BorrowInListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Only the remark text is cleared. The list keeps its current filter until the next
			// reload.
			a.clearRemarkInput();
		}
	}

	/** "完成" of the filter menu: loads the list with the filters. */
	static class FinishClickListener implements View.OnClickListener {
		final BorrowInListActivity a;

		FinishClickListener(BorrowInListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// reload reads the remark text as the new searchCondition, and handle closes the menu
			// when the list reply arrives.
			a.reload();
		}
	}

	/** OK of "确定要作废这条单据么？": voids the borrowing (the goods go back out of stock). */
	static class VoidConfirmListener implements DialogInterface.OnClickListener {
		final BorrowInListActivity a;
		final int position;

		VoidConfirmListener(BorrowInListActivity a, int position) {
			this.a = a;
			this.position = position;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			try {
				// The row is chosen by tabStatus at the moment OK is pressed. Its LEND_ID is sent
				// with ACT_VOID, so handle's void branch shows the message and reloads the list.
				a.borrowService.remove(PermissionUtil.getMapValue(("".equals(a.tabStatus) ? a.dataList0 : "0".equals(a.tabStatus) ? a.dataList1 : a.dataList2).get(position), BorrowFieldKeys.LEND_ID), BorrowInService.ACT_VOID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
