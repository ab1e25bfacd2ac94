/*
 * Lists the serial numbers of one transfer line, either as a single list or as out/in tabs in a
 * ViewPager, and lets the user search them by serial number. The line id arrives as the
 * BusiDetailId extra. Together with tabType, searchKeyword and the active tab's page number, it
 * forms each queryTransferSNList request made in requestData. handle accepts successful replies
 * for the serial-list action and passes them to onDataLoaded. selectedTab, currentTab and tabType
 * are shared state that every tab change, by button or swipe, sets before refreshData, so
 * setupViews, createAdapter and requestData all read the new tab.
 */
package com.obbedor.wise.seller.activity.goods.transfer;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BaseSerialAdapter;
import com.obbedor.wise.seller.adapter.TransferSNListAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.LinkedList;

import org.json.JSONException;

public class TransferSNDisplayListActivity extends BaseTabListActivity implements View.OnClickListener {
	/**
	 * Permission code checked for view rights in initScreen; without that right the screen shows a
	 * toast and calls finish().
	 */
	private String permCode = "100302";
	/**
	 * Service that sends the serial-number query; it is created in initScreen, so requestData
	 * cannot run before initScreen.
	 */
	com.obbedor.wise.seller.service.BorrowInService query = null;
	/**
	 * 0 is the out tab, 1 the in tab, and -1 the single list used when IsOpenIO is "0".
	 */
	private int selectedTab = 0;
	private String isOpenIO;//是否启用进出
	private ViewPager viewPager;
	private ImageView inSelectImage,outSelectImage;
	/**
	 * Sent as the list filter and kept paired with selectedTab by clicks and swipes: tab 0 uses
	 * "1", tab 1 uses "2".
	 */
	private String tabType = "0";//初始为全部，1是出库，2是入库
	/**
	 * Trimmed text from the title-bar search; each query sends it, and it is kept when switching
	 * tabs because nothing resets it.
	 */
	String searchKeyword = "";
	TitleBarView titleBar = null;

	private String busiDetailId; //从列表中传入的过来，单据的id
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initScreen();
		reload();
		// Clears the static selection shared through BaseSerialAdapter so picks from an earlier
		// screen do not carry over.
		BaseSerialAdapter.selectedList.clear();
	}
	
	private void initScreen() {
		
		busiDetailId = this.getIntent().getStringExtra("BusiDetailId");
		// finish() does not end this method, so the rest of the setup still runs and the activity
		// closes afterwards.
		if(!PermissionUtil.hasPermission(permCode,PermissionUtil.VIEW_PERMISSION)){
			ToastUtil.showToast(this,getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			this.finish();
		}

		query = new BorrowInService(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("查看序列号");
		titleBar.setRightFirstButton(R.drawable.title_search_btn,
				new SearchClickListener(this),"查询序列号");

        // At this point selectedTab still has its field value; a value of -1 leaves both button
        // colours unchanged.
        updateTabColors();

		inSelectImage = (ImageView)findViewById(R.id.in_select);
		outSelectImage = (ImageView)findViewById(R.id.out_select);

		((Button)findViewById(R.id.in_btn)).setOnClickListener(this);
		((Button)findViewById(R.id.out_btn)).setOnClickListener(this);
		// isOpenIO is only assigned in initData; while it is null this takes the two-tab branch.
		// "0" means a single list with tabType "0" (all), selectedTab -1 and the tab header
		// hidden.
		if("0".equals(isOpenIO)){
			tabType = "0";
			selectedTab = -1;
			findViewById(R.id.header).setVisibility(View.GONE);
		}else{
			selectedTab = 0;
			tabType = "1";
		}
	}

	/**
	 * Tab 0 paints the out button in tab_select_line and the in button black; tab 1 does the
	 * reverse.
	 */
	private void updateTabColors() {

		if(selectedTab == 0 ){
			//出库
			((Button)findViewById(R.id.out_btn)).setTextColor(getResources()
					.getColor(R.color.tab_select_line));
			((Button)findViewById(R.id.in_btn)).setTextColor(getResources()
					.getColor(R.color.black));
		}else if(1 == selectedTab){
			//入库
			((Button)findViewById(R.id.out_btn)).setTextColor(getResources()
					.getColor(R.color.black));
			((Button)findViewById(R.id.in_btn)).setTextColor(getResources()
					.getColor(R.color.tab_select_line));
		}
	}

	/**
	 * Rebuilds the views before reloading so the adapter and lists match the tab now in
	 * selectedTab.
	 */
	private void refreshData(){

		setupViews();
		reload();
	}

    /**
     * Sets the inherited currentTab, which initData and the tab handlers pass to
     * viewPager.setCurrentItem.
     */
    public void setPageIndex(int index) {
    	currentTab = index;
    }
	
	@Override
	public void showEmptyState(boolean isEmptyData) {
		// selectedTab -1 (single list) uses the first page's views, the same as the out tab.
		if (isEmptyData) {
			if(selectedTab==0){
				firstPullDownView.setVisibility(View.GONE);
				noDataView0.setVisibility(View.VISIBLE);
			}else if(1==selectedTab){
				secondPullDownView.setVisibility(View.GONE);
				noDataView1.setVisibility(View.VISIBLE);
			}else{
				firstPullDownView.setVisibility(View.GONE);
				noDataView0.setVisibility(View.VISIBLE);
			}
			
		} else {
			if(selectedTab==0){
				firstPullDownView.setVisibility(View.VISIBLE);
				noDataView0.setVisibility(View.GONE);
			}else if(1==selectedTab){
				secondPullDownView.setVisibility(View.VISIBLE);
				noDataView1.setVisibility(View.GONE);
			}else{
				firstPullDownView.setVisibility(View.VISIBLE);
				noDataView0.setVisibility(View.GONE);
			}
			
		}
	}
	
	@Override
	public void initData() {
		isOpenIO = this.getIntent().getStringExtra("IsOpenIO");
		// -1 (single list) maps to page 0, the only page inflated in that mode.
		if(selectedTab==0){
			this.setPageIndex(0);
		}else if(1==selectedTab){
			this.setPageIndex(1);
		}else{
			this.setPageIndex(0);
		}
		viewPager = (ViewPager) this.findViewById(R.id.vPager);
		LayoutInflater inflater = getLayoutInflater();
		viewList = new LinkedList<View>();		
		// One page for the single list; otherwise page 0 holds the out list and page 1 the in
		// list, matching selectedTab.
		if("0".equals(isOpenIO)){
			viewList.add(inflater.inflate(R.layout.transfer_sn_inner_list, null));
		}else{
			viewList.add(inflater.inflate(R.layout.transfer_sn_inner_list, null));
			viewList.add(inflater.inflate(R.layout.transfer_sn_inner_list, null));
			
		}
		
		viewPager.setAdapter(new TabPagerAdapter(viewList));
		// The page listener is attached only after this call, so this first setCurrentItem does
		// not reach onPageSelected.
		viewPager.setCurrentItem(currentTab);
		viewPager.setOnPageChangeListener(new TabPageListener());
	}

	@Override
	public int getLayoutId() {
		return R.layout.transfer_sn_list;
	}

	@Override
	public void requestData() {
		try {
			// Each tab keeps its own page counter. loading0 and loading1 are set here so that
			// onPageSelected skips a second refresh of a tab that is already loading; the -1
			// branch reuses pageNo0 and sets no flag.
			if(selectedTab==0){
				loading0 = true;
				query.queryTransferSNList(busiDetailId, tabType, searchKeyword, pageNo0,
						AppConstants.PAGE_SIZE);
			}else if(1==selectedTab){
				loading1 = true;
				query.queryTransferSNList(busiDetailId, tabType, searchKeyword, pageNo1,
						AppConstants.PAGE_SIZE);
			}else{
				query.queryTransferSNList(busiDetailId, tabType, searchKeyword, pageNo0,
						AppConstants.PAGE_SIZE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayAdapter createAdapter() {
		// Binds the adapter to the active tab's data list; -1 shares dataList0 with the out tab.
		if(selectedTab==0){
			return new TransferSNListAdapter(this, dataList0);
		}else if(1==selectedTab){
			return new TransferSNListAdapter(this, dataList1);
		}else{
			return new TransferSNListAdapter(this, dataList0);
		}
		
	}

	@Override
	public void prepareViews() {
		// Registers the id, serial number and status keys for the active tab; any value other than
		// 0, including -1, writes to fieldNames1.
		if(selectedTab==0){
			fieldNames0.add(TransferSNListAdapter.PARAM_ID);
			fieldNames0.add(TransferSNListAdapter.PARAM_SERIAL_NO);
			fieldNames0.add(TransferSNListAdapter.PARAM_STATUS);
		}else{
			fieldNames1.add(TransferSNListAdapter.PARAM_ID);
			fieldNames1.add(TransferSNListAdapter.PARAM_SERIAL_NO);
			fieldNames1.add(TransferSNListAdapter.PARAM_STATUS);
		}
	}
	
	@Override
	public void handle(Object data, MessageType requestCode) {
		ServerResponse response;
		try {
			// Only ServerResponse data is handled, and a successful reply is used only when its
			// action is the serial-list query; a failed reply shows the server message as a
			// dialog.
			if (data instanceof ServerResponse) {
				response = (ServerResponse) data;
				if (response.getData().getBoolean(ServerResponse.SUCCESS_KEY)) {
					if ("ACT_Transfer_QueryTransferDetailProductDetailSNList".equals(response
							.getAction())) {
						onDataLoaded(response, "");
					}
				} else {
					// 服务端返回错误信息
					sendMessageToActivity(
							response.getData()
									.getString(
											ServerResponse.MESSAGE_KEY),
							MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons set currentTab, selectedTab and tabType before refreshData, so the rebuilt
		// adapter and the query use the new tab. setCurrentItem then moves the pager; if the page
		// changes, its listener repeats these steps and skips refreshData while that tab's loading
		// flag is set.
		switch (v.getId()) {
		case R.id.in_btn:
			currentTab = 1;
			selectedTab = 1;
			tabType = "2";
			outSelectImage.setVisibility(View.GONE);
			inSelectImage.setVisibility(View.VISIBLE);
			refreshData();
			updateTabColors();
			viewPager.setCurrentItem(currentTab);
			break;
		case R.id.out_btn:			
			currentTab = 0;
			selectedTab = 0;
			tabType = "1";
			outSelectImage.setVisibility(View.VISIBLE);
			inSelectImage.setVisibility(View.GONE);
			refreshData();
			updateTabColors();
			viewPager.setCurrentItem(currentTab);
			break;
		}
	}
	
	/**
	 * Keeps the tab state in step with swipes, using the same mapping as onClick: page 0 is out
	 * with tabType "1", page 1 is in with "2". Only a tab whose loading flag is false is
	 * refreshed, so a page already loading is not queried again.
	 */
	public class TabPageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				selectedTab = 0;
				tabType = "1";
				setPageIndex(0);
				outSelectImage.setVisibility(View.VISIBLE);
				inSelectImage.setVisibility(View.GONE);
				if(!loading0)
					refreshData();
				updateTabColors();
				viewPager.setCurrentItem(currentTab);
				break;
			case 1:
				selectedTab = 1;
				tabType = "2";
				setPageIndex(1);
				outSelectImage.setVisibility(View.GONE);
				inSelectImage.setVisibility(View.VISIBLE);
				if(!loading1)
					refreshData();
				updateTabColors();
				viewPager.setCurrentItem(currentTab);
				break;
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	}

	/** "查询序列号": searches the serial numbers of the line. */
	static class SearchClickListener implements View.OnClickListener {
		/**
		 * Activity whose title bar and searchKeyword this listener drives.
		 */
		final TransferSNDisplayListActivity a;

		SearchClickListener(TransferSNDisplayListActivity a) {
			this.a = a;
		}

		/**
		 * The first tap switches the title bar into search mode and installs the submit listener;
		 * each submit then stores the trimmed text and reloads the current tab with it.
		 */
		public void onClick(View v) {
			a.titleBar.setSearchMode(true, "请输入序列号");
			a.titleBar.setOnSearchListener(new View.OnClickListener() {
				public void onClick(View v) {
					a.searchKeyword = a.titleBar.getSearchText().trim();
					a.reload();
				}
			});
		}
	}
}
