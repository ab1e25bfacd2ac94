/*
 * Shows one inventory count bill: its header fields sit in a sliding side menu, and its products
 * appear in three paged lists (all, gains, losses) inside a ViewPager. Tab state lives in tabCode
 * (1 to 3) and currentTab (page 0 to 2). The per-tab methods reload, requestData, createAdapter,
 * prepareViews, showEmptyState and onItemClick branch on tabCode to pick that tab's page number,
 * data list, adapter and views. A swipe or a button tap sets both fields, resets that tab's paging
 * and asks the service for page one. Server replies return through handle, which fills the header,
 * passes list pages to onDataLoaded, or applies the serial-number setting and then requests a list
 * page.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.TakingListAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 盘点单详细界面
 */
public class InventoryCountsDetailActivity extends BaseTabListActivity implements View.OnClickListener
{
	private String tag = "InventoryCountsDetailActivity";
	com.obbedor.wise.seller.service.BorrowInService takingService = null;
	com.obbedor.app.core.common.ActionConstants commonBusiness = null;
	private ImageView allSelectImage,gainsSelectImage,lossesSelectImage;
	private ViewPager viewPager;
	/**
	 * The page index is always tabCode minus one, and onClick and onPageSelected set both
	 * together. Every per-tab branch treats any value other than 1 or 2 as the losses tab.
	 */
	private int tabCode = 1;//1:全部 2：盘盈 3：盘亏
	/**
	 * Bill id from the launching intent's TakBillId extra. It is read again on every header and
	 * list request, so it is null whenever the extra is missing.
	 */
	private String takBillId = "";
	/**
	 * Root view of the sliding menu, kept so that version-specific rows inside it can be hidden.
	 */
	private View menuView = null;
	@Override
    public void onCreate(Bundle svedInstanceState) {
        super.onCreate(svedInstanceState); 
        initView();
    }
	
    @Override
	public void onRestart() {
		super.onRestart();
	}

	private void initView() {
    	// Page size for the base class paging; requestData passes the same constant to the service
    	// directly.
    	pageSize = AppConstants.PAGE_SIZE;
    	
		// Without view permission the activity shows a toast and finishes before any service, view
		// or request is set up, so none of the steps below run.
		if(!PermissionUtil.hasPermission(inv_menu_id,PermissionUtil.PERM_VIEW))
    	{
    		ToastUtil.show(this, 
    				getResources().getString(R.string.no_perm),
    				 Toast.LENGTH_LONG);
    		finish();
    		return;
    	}
    	
    	//设置左侧滑界面
    	slidingMenu = initSlidingMenu(R.layout.inventorycount_detail_menu);
    	menuView = slidingMenu.getMenu();
    	
    	takingService = new BorrowInService(this);
    	commonBusiness = new ActionConstants(this);
    	
    	TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("盘点单详情");
		// The info button toggles the sliding menu through TitleInfoClickListener, which holds a
		// reference to this activity.
		titleBar.setRightFirstButton(R.drawable.title_info_btn, new TitleInfoClickListener(this), "盘点单详情");
		
    	//获取当前是否启动序列号
		queryIsOpenSn();

    	allSelectImage = (ImageView)findViewById(R.id.all_select);
    	gainsSelectImage = (ImageView)findViewById(R.id.gains_select);
    	lossesSelectImage = (ImageView)findViewById(R.id.losses_select);
    	
    	((Button)findViewById(R.id.all_btn)).setOnClickListener(this);
    	((Button)findViewById(R.id.gains_btn)).setOnClickListener(this);
    	((Button)findViewById(R.id.losses_btn)).setOnClickListener(this);
    	
    	// Version type 2 hides the warehouse row and its divider line inside the menu.
    	if(PermissionUtil.getVersionType() == 2)
    	{
    		menuView.findViewById(R.id.warehouseLL).setVisibility(View.GONE);
    		menuView.findViewById(R.id.operatorNameTopLine).setVisibility(View.GONE);
    	}
    	
    	// This only fetches the bill header, which bindTakData fills in. List
    	// pages come from requestData.
    	queryBillHeader();
	}
	
	private void reloadCurrentTab()
	{
		// Only delegates to reload, which works on whichever tab tabCode names, so tabCode must be
		// set before this is called.
		reload();
	}
	
	private void updateTabColors()
	{
		// Paints the button for tabCode in the selected color and the other two black; call it
		// after tabCode changes.
		if(1==tabCode)
		{
			((Button)findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button)findViewById(R.id.gains_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.losses_btn)).setTextColor(getResources().getColor(R.color.black));
		}
		else if(2==tabCode)
		{
			((Button)findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.gains_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button)findViewById(R.id.losses_btn)).setTextColor(getResources().getColor(R.color.black));
		}
		else
		{
			((Button)findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.gains_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.losses_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
		}
	}
	
	/**
	 * Sets only the page index. Callers set tabCode themselves.
	 */
	public void setCurrentIndex(int index)
	{
		this.currentTab = index;
	}
	
	public void bindTakData(ServerResponse sr) throws JSONException
	{
		// Header values come from the response's Data object. Any missing key makes getString
		// throw JSONException, which handle catches and prints, leaving the later fields unfilled.
		JSONObject jobj = sr.getResult().getJSONObject("Data");
		
		((TextView)findViewById(R.id.takNo)).setText(jobj.getString("TakBillNo"));
		((TextView)findViewById(R.id.warehouse)).setText(PermissionUtil.formatWarehouseName(jobj.getString("BranchName"), jobj.getString("WarehouseName")));
		((TextView)findViewById(R.id.operatorName)).setText(jobj.getString("OperatorName"));
		((TextView)findViewById(R.id.busiDate)).setText(jobj.getString("TakingDate").substring(0,10));
		((TextView)findViewById(R.id.createUser)).setText(jobj.getString("CreateUserName"));
		((TextView)findViewById(R.id.createTime)).setText(jobj.getString("CreateDate"));
		
		((EditText)findViewById(R.id.adjRemark)).setText(StringUtils.toDisplayString(jobj.getString("BillRemark")));
	}

	@Override
	public void showEmptyState(boolean isEmpty) {
		// Swaps the current tab's pull-down list with its no-data view: empty hides the list,
		// non-empty hides the placeholder. The other two tabs are left untouched.
		if(isEmpty)
        {
        	if(1==tabCode)
        	{
        		firstPullDownView.setVisibility(View.GONE);
        		noDataView0.setVisibility(View.VISIBLE);
        	}
        	else if(2==tabCode)
        	{
        		secondPullDownView.setVisibility(View.GONE);
        		noDataView1.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		thirdPullDownView.setVisibility(View.GONE);
        		noDataView2.setVisibility(View.VISIBLE);
        	}
        }
        else
        {
        	if(1==tabCode)
        	{
        		firstPullDownView.setVisibility(View.VISIBLE);
        		noDataView0.setVisibility(View.GONE);
        	}
        	else if(2==tabCode)
        	{
        		secondPullDownView.setVisibility(View.VISIBLE);
        		noDataView1.setVisibility(View.GONE);
        	}
        	else
        	{
        		thirdPullDownView.setVisibility(View.VISIBLE);
        		noDataView2.setVisibility(View.GONE);
        	}
        }
		
	}

	@Override
	public void initData() {
		viewPager = (ViewPager)findViewById(R.id.vPager);
		
		LayoutInflater mInflater = getLayoutInflater();
	 	// All three pages inflate the same inner layout. Their order in viewList is page 0 all, 1
	 	// gains, 2 losses, matching tabCode minus one.
	 	viewList.add(mInflater.inflate(R.layout.inventorycount_detail_inner, null));
	 	viewList.add(mInflater.inflate(R.layout.inventorycount_detail_inner, null));
	 	viewList.add(mInflater.inflate(R.layout.inventorycount_detail_inner, null));
	 	
	 	TabPagerAdapter pagerAdapter = new TabPagerAdapter(viewList);
     	viewPager.setAdapter(pagerAdapter);
     	viewPager.setCurrentItem(currentTab);
     	
     	// Swipes reach onPageSelected, which keeps tabCode, currentTab and the indicator images in
     	// step with the visible page.
     	viewPager.setOnPageChangeListener(new TabPageChangeListener());
	}

	public class TabPageChangeListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// Each case sets tabCode and the page index, shows one indicator image, reloads that
			// tab unless its loading flag is set, and then recolors the buttons. The flag check
			// matters after a button tap: onClick's reload has already set the flag through
			// requestData before setCurrentItem fires this callback, so the tab is not loaded
			// twice.
			switch (position) {
			case 0:
				tabCode = 1;
				setCurrentIndex(0);
				
				allSelectImage.setVisibility(View.VISIBLE);
				gainsSelectImage.setVisibility(View.GONE);
				lossesSelectImage.setVisibility(View.GONE);
				
				if(!loading0)
				{
					reloadCurrentTab();
				}
				updateTabColors();
				break;
			case 1:
				tabCode = 2;
				setCurrentIndex(1);
				
				allSelectImage.setVisibility(View.GONE);
				gainsSelectImage.setVisibility(View.VISIBLE);
				lossesSelectImage.setVisibility(View.GONE);
				
				if(!loading1)
				{
					reloadCurrentTab();
				}
				updateTabColors();
				break;
			case 2:
				tabCode = 3;
				setCurrentIndex(2);
				
				allSelectImage.setVisibility(View.GONE);
				gainsSelectImage.setVisibility(View.GONE);
				lossesSelectImage.setVisibility(View.VISIBLE);
				
				if(!loading2)
				{
					reloadCurrentTab();
				}
				
				updateTabColors();
				break;
			default:
				break;
			}
		}
		
	}

	@Override
	public void reload() {
		// Resets the current tab to page 1 and empties its list. The adapter is notified only when
		// it is non-null, because it may not have been built yet.
		if(1==tabCode)
    	{
    		pageNo0 = 1;
    		dataList0.clear();
    		
    		if(adapter0!=null)
        	{
        		adapter0.notifyDataSetChanged();
        	}
    	}
    	else if(2==tabCode)
    	{
    		pageNo1 = 1;
    		dataList1.clear();

    		if(adapter1!=null)
        	{
        		adapter1.notifyDataSetChanged();
        	}
    	}
    	else
    	{
    		pageNo2 = 1;
    		dataList2.clear();
    		
    		if(adapter2!=null)
        	{
        		adapter2.notifyDataSetChanged();
        	}
    	}
		
		// Order matters here: clear the state, set up the views, then request. requestData reads
		// the page number that was just reset to 1.
		setupViews();
		requestData();
	}
	
	 @Override
	public int getLayoutId() {
		
		return R.layout.inventorycount_detail;
	}

	@Override
	public void requestData() {
		takBillId = this.getIntent().getStringExtra("TakBillId");
		
		try {
			// The query type sent to the service differs from tabCode: tab 1 sends 1, tab 2
			// (gains) sends 3, and tab 3 (losses) sends 2. createAdapter uses the same mapping, so
			// change both together. The tab's loading flag is set before each call, and
			// onPageSelected checks it.
			if(1==tabCode)
			{
				loading0 = true;
				takingService.queryTakProductList(takBillId,1, pageNo0, AppConstants.PAGE_SIZE);
			}
			else if(2==tabCode)
			{
				loading1 = true;
				takingService.queryTakProductList(takBillId,3, pageNo1, AppConstants.PAGE_SIZE);
			}
			else
			{
				loading2 = true;
				takingService.queryTakProductList(takBillId,2, pageNo2, AppConstants.PAGE_SIZE);
			}
		} catch (JSONException e) {
			// A JSONException while building the request is only printed, and the loading flag
			// stays set.
			e.printStackTrace();
		}
	}

	@Override
	public ArrayAdapter createAdapter() {
		// Binds the current tab's data list to a new adapter. The last argument follows the same
		// tab-to-type mapping as requestData.
		if(1==tabCode)
    	{
    		return new TakingListAdapter(InventoryCountsDetailActivity.this, dataList0, 1);
    	}
		else if(2==tabCode)
    	{
			return new TakingListAdapter(InventoryCountsDetailActivity.this, dataList1, 3);
    	}
		else
    	{
    		return new TakingListAdapter(InventoryCountsDetailActivity.this, dataList2, 2);
    	}
	}

	@Override
	public void prepareViews() {
		// Appends the fifteen TakingListAdapter keys to the current tab's field-name list; all
		// three tabs use the same keys in the same order.
		if(1==tabCode)
		{
			fieldNames0.add(TakingListAdapter.DATE);
			fieldNames0.add(TakingListAdapter.BILL_NO);
			fieldNames0.add(TakingListAdapter.PRODUCT_IMAGE);
			fieldNames0.add(TakingListAdapter.BOOK_COUNT);
			fieldNames0.add(TakingListAdapter.LOCATION);
			fieldNames0.add(TakingListAdapter.UNIT);
			fieldNames0.add(TakingListAdapter.REAL_COUNT);
			fieldNames0.add(TakingListAdapter.PRODUCT_IMAGE_URL);
			fieldNames0.add(TakingListAdapter.TAK_ID);
			fieldNames0.add(TakingListAdapter.BOOK_COUNT_COLOR);
			fieldNames0.add(TakingListAdapter.REAL_COUNT_COLOR);
			fieldNames0.add(TakingListAdapter.OVERAGE_COUNT);
			fieldNames0.add(TakingListAdapter.SHORTAGE_COUNT);
			fieldNames0.add(TakingListAdapter.SHOW_MULTI_ICON);
			fieldNames0.add(TakingListAdapter.OPEN_UNIT_CONVERSION);
		}
		else if(2==tabCode)
		{
			fieldNames1.add(TakingListAdapter.DATE);
			fieldNames1.add(TakingListAdapter.BILL_NO);
			fieldNames1.add(TakingListAdapter.PRODUCT_IMAGE);
			fieldNames1.add(TakingListAdapter.BOOK_COUNT);
			fieldNames1.add(TakingListAdapter.LOCATION);
			fieldNames1.add(TakingListAdapter.UNIT);
			fieldNames1.add(TakingListAdapter.REAL_COUNT);
			fieldNames1.add(TakingListAdapter.PRODUCT_IMAGE_URL);
			fieldNames1.add(TakingListAdapter.TAK_ID);
			fieldNames1.add(TakingListAdapter.BOOK_COUNT_COLOR);
			fieldNames1.add(TakingListAdapter.REAL_COUNT_COLOR);
			fieldNames1.add(TakingListAdapter.OVERAGE_COUNT);
			fieldNames1.add(TakingListAdapter.SHORTAGE_COUNT);
			fieldNames1.add(TakingListAdapter.SHOW_MULTI_ICON);
			fieldNames1.add(TakingListAdapter.OPEN_UNIT_CONVERSION);
		}
		else
		{
			fieldNames2.add(TakingListAdapter.DATE);
			fieldNames2.add(TakingListAdapter.BILL_NO);
			fieldNames2.add(TakingListAdapter.PRODUCT_IMAGE);
			fieldNames2.add(TakingListAdapter.BOOK_COUNT);
			fieldNames2.add(TakingListAdapter.LOCATION);
			fieldNames2.add(TakingListAdapter.UNIT);
			fieldNames2.add(TakingListAdapter.REAL_COUNT);
			fieldNames2.add(TakingListAdapter.PRODUCT_IMAGE_URL);
			fieldNames2.add(TakingListAdapter.TAK_ID);
			fieldNames2.add(TakingListAdapter.BOOK_COUNT_COLOR);
			fieldNames2.add(TakingListAdapter.REAL_COUNT_COLOR);
			fieldNames2.add(TakingListAdapter.OVERAGE_COUNT);
			fieldNames2.add(TakingListAdapter.SHORTAGE_COUNT);
			fieldNames2.add(TakingListAdapter.SHOW_MULTI_ICON);
			fieldNames2.add(TakingListAdapter.OPEN_UNIT_CONVERSION);
		}
		
	}

	@Override
	public void handle(Object sender, MessageType msgType) {
		try{
    		// Only ServerResponse senders are handled, and msgType is not read.
    		if(sender instanceof ServerResponse)
    		{
    			ServerResponse sr = (ServerResponse)sender;
    			// A false ret flag shows the server's error message in a dialog instead of
    			// dispatching on the action.
    			if(sr.getResult().getBoolean(ServerResponse.ret))
    			{
    				String action = sr.getAction();
    				if("ACT_StoreReserve_SaveBillOne".equals(action))
    				{
    				
    				}
    				else if(BorrowInService.ACTION_QUERY_TAK_BILL.equals(action))
    				{
    					bindTakData(sr);
    				}
    				else if(BorrowInService.ACTION_QUERY_TAK_PRODUCT_LIST.equals(action))
    				{
    					// List pages go to the base class onDataLoaded with an empty string as the
    					// second argument.
    					onDataLoaded(sr,"");
    				}
    				else if("ACT_Config_Sn".equals(action)){
    					// ConfigValue 0 turns serial numbers off and 1 turns them on. Any other
    					// value leaves isOpenSn as it was, and requestData runs in every case.
    					int value = sr.getResult().getJSONObject("Data").getInt("ConfigValue");
    					if(value == 0){
    						isOpenSn = false;
    					}else if(value == 1){
    						isOpenSn = true;
    					}
    					requestData();
    				}
    			}
    			else
    			{
    				sendMessageToActivity(sr.getResult().getString(ServerResponse.ERROR_MESSAGE), MessageType.SHOW_DIALOG);
    			}
    		}
    	}
    	catch(JSONException e)
    	{
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Requests the bill header. The reply reaches handle under
	 * BorrowInService.ACTION_QUERY_TAK_BILL and is passed to bindTakData.
	 */
	public void queryBillHeader(){
		takBillId = this.getIntent().getStringExtra("TakBillId");
		
		try {
			takingService.queryTakBill(takBillId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Unlike a swipe, a tap always reloads, even when the tab is already loading, and only
		// then moves the pager. See onPageSelected for why the page change does not reload a
		// second time.
		switch (v.getId()) {
		case R.id.all_btn:
			tabCode = 1;
			currentTab=0;
			
			allSelectImage.setVisibility(View.VISIBLE);
			gainsSelectImage.setVisibility(View.GONE);
			lossesSelectImage.setVisibility(View.GONE);
			
			reloadCurrentTab();
			updateTabColors();
			viewPager.setCurrentItem(currentTab);
			break;
		case R.id.gains_btn:
			tabCode = 2;
			currentTab=1;
			
			allSelectImage.setVisibility(View.GONE);
			gainsSelectImage.setVisibility(View.VISIBLE);
			lossesSelectImage.setVisibility(View.GONE);
			
			reloadCurrentTab();
			updateTabColors();
			viewPager.setCurrentItem(currentTab);
			break;
		case R.id.losses_btn:
			tabCode = 3;
			currentTab=2;
			
			allSelectImage.setVisibility(View.GONE);
			gainsSelectImage.setVisibility(View.GONE);
			lossesSelectImage.setVisibility(View.VISIBLE);
			
			reloadCurrentTab();
			updateTabColors();
			viewPager.setCurrentItem(currentTab);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		List<Map<String, Object>> datalist = new ArrayList<Map<String,Object>>();
		
		if(1==tabCode)
    	{
			datalist = dataList0;
    	}
		else if(2==tabCode)
    	{
			datalist = dataList1;
    	}
		else
    	{
			datalist = dataList2;
    	}
		
		// Positions at or past the list size, such as 5 in a five-row list, do nothing at all, not
		// even the base class click handling.
		if(position<datalist.size())
		{
			// Each row map needs a TAK_ID entry, otherwise toString on the null value throws.
			String takId = datalist.get(position).get(TakingListAdapter.TAK_ID).toString();
			
			Intent intent = new Intent();
	        // Opens the product detail screen by intent action. The row id goes in the TakId
	        // extra, the same key the product detail activity reads.
	        intent.setAction(IntentActions.INVENTORY_COUNT_PRODUCT_DETAIL);
	        intent.putExtra("TakId", takId);
	        startActivity(intent);
	        
			super.onItemClick(parent, view, position, id);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean returnValue = false;
    	// Back closes an open sliding menu and consumes the key; otherwise the base class handles
    	// every key, including back.
    	if(keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing())
		{
    		slidingMenu.toggle();
    		returnValue = true;
    	}
    	else
    	{
    		returnValue = super.onKeyDown(keyCode, event);
    	}
    	return returnValue;
    }

	/** The info button: shows or hides the count's bill information. */
	static class TitleInfoClickListener implements View.OnClickListener {
		/**
		 * Holds the activity so the click can reach its slidingMenu.
		 */
		final InventoryCountsDetailActivity a;

		TitleInfoClickListener(InventoryCountsDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.slidingMenu.toggle();
		}
	}
}
