/*
 * Shows a paged stock report of products with a sliding filter menu for branch, warehouse, product
 * class and period, plus a title-bar keyword search. onCreate builds the menu and title bar, then
 * asks for the system configuration. A successful configuration answer calls requestData, which
 * sends the filter fields to BusiStateDataRequester. handle takes the stock answer, shows the
 * total amount when the user has the amount permission, and hands the product rows to the base
 * list. The filter fields, keyword and the static isAllTime flag are shared by the nested click
 * listeners. onItemClick copies a row and the current filters into a detail-screen intent.
 */
package com.obbedor.wise.seller.activity.report.stockstate;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.ChooseTime;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.StockStateListAdapter;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.BusiStateDataRequester;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockStateActivity extends BaseListActivity implements View.OnClickListener{

	/**
	 * Static, so its value is shared by every instance and outlives this screen. initScreen and
	 * the reset button set it back to true, and the finish button sets it from the chooser's time
	 * type.
	 */
	public static boolean isAllTime = true;
    /**
     * Created in initScreen before querySysConfig is sent. requestData, which the configuration
     * answer triggers, depends on it being set by then.
     */
    BusiStateDataRequester stockStateBusiness = null;

	Calendar startCalendar = Calendar.getInstance();
	Calendar endCalendar = Calendar.getInstance();
	
	/**
	 * Both are set from the chooser's dates when the menu's finish button is pressed. When both
	 * are empty, the query is sent without a period.
	 */
	String startTime = "";
	String endTime = "";
	
	/**
	 * An empty string means "no filter" for classId, branchId and sobId, and resetFilters puts
	 * them back to empty.
	 */
	private String classId = "";
	private String branchId = "";
	/**
	 * Filled only when a branch is picked (request code 2). It is sent with every query and passed
	 * on to the detail screen.
	 */
	private String sobId = "";
	
	
	/**
	 * Display names are only used to label the drop-downs and to be passed to the detail screen.
	 * The ids beside them are what the query uses.
	 */
	private String branchName = "全部门店";
	private String pendingKeyword = ""; //待搜索的关键字


	/**
	 * Set only by SearchClickListener from the search box. It is trimmed when the query is sent.
	 */
	String keyword = "";
	/**
	 * The sliding menu's root view. It is set in initScreen, and onActivityResult and resetFilters
	 * look up the filter views through it.
	 */
	private View menuView = null;
	/**
	 * Its timeType and dates drive the period. Type 5 stands for all time, which is set at start
	 * and on reset.
	 */
	ChooseTime timeChooser = null;

	private String warehouseId = "";
	private String warehouseName = "全部仓库";
	/**
	 * Label of the chosen period, forwarded to the detail screen. FinishClickListener rebuilds it
	 * from the chooser.
	 */
	String durationName = "全部时间";
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picker closed without a result gives null data, and the filters then stay as they
		// were.
		if(data!= null){
			// The branch picker must answer with result code 2 as well. The warehouse (3) and
			// class (105) answers are matched on the request code alone.
			if (requestCode == 2 && resultCode == 2) {
				branchId = PermissionUtil.getIntentExtra(data, "Id");
				branchName = PermissionUtil.getIntentExtra(data, "Name");
				sobId = PermissionUtil.getIntentExtra(data, "SOBId");// 传递门店的帐套id
				((SearchDropDownView) menuView.findViewById(R.id.branch)).setValue(branchId, branchName);
			} else if(3 == requestCode){
				// A warehouse answer without an Id extra leaves the previous warehouse in place.
				if(data.hasExtra("Id")){
					warehouseId = data.getStringExtra("Id");
					warehouseName = data.getStringExtra("Name");
					((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setValue(warehouseId, warehouseName); 
				}
			}else if (requestCode == 105) {
				// Only the id goes into a field. The class name is used just to label the
				// drop-down.
				classId = data.getStringExtra("ClassId");
				String chooseClassName = data.getStringExtra("ClassName");
				((SearchDropDownView) menuView.findViewById(R.id.product_class)).setValue(classId, chooseClassName); 
			}
		}
		// Runs for every result, including a null one, after the filter fields are updated.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		}
	}
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must follow super.onCreate, because the views it looks up belong to the layout from
		// getLayoutId.
		initScreen();// 加载下边的列表数据
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Ignores taps during a pull refresh, and taps at or past dataList.size(), which have no
		// data row behind them.
		if(!isPullRefreshing() &&position < dataList.size()){
			Intent it = new Intent();
			
			String productName = PermissionUtil.getMapValue(dataList.get(position), StockStateListAdapter.PRODUCT_NAME);
			String productImg = PermissionUtil.getMapValue(dataList.get(position), StockStateListAdapter.PRODUCT_IMG);
			String productId = PermissionUtil.getMapValue(dataList.get(position), StockStateListAdapter.PRODUCT_ID);
			String UnitName = PermissionUtil.getMapValue(dataList.get(position), StockStateListAdapter.UNIT_NAME);
			// Count fields go through StringUtils.formatValue before they are passed on, while
			// name, cost and amount are passed as stored.
			String StockCount = StringUtils.formatValue(PermissionUtil.getMapValue(dataList.get(position), StockStateListAdapter.STOCK_COUNT));
			String ProductCost = PermissionUtil.getMapValue(dataList.get(position), StockStateListAdapter.PRODUCT_COST);
			String ProductAmt = PermissionUtil.getMapValue(dataList.get(position), StockStateListAdapter.PRODUCT_AMT);
			String InitStockCount = StringUtils.formatValue(PermissionUtil.getMapValue(dataList.get(position), StockStateListAdapter.INIT_STOCK_COUNT));
			String OutputStockCount = StringUtils.formatValue(PermissionUtil.getMapValue(dataList.get(position), StockStateListAdapter.OUTPUT_STOCK_COUNT));
			String InputStockCount = StringUtils.formatValue(PermissionUtil.getMapValue(dataList.get(position), StockStateListAdapter.INPUT_STOCK_COUNT));

			String WInStockCountStr = StringUtils.formatValue(PermissionUtil.getMapValue(dataList.get(position), StockStateListAdapter.W_IN_STOCK_COUNT));
			String WOutStockCountStr = StringUtils.formatValue(PermissionUtil.getMapValue(dataList.get(position), StockStateListAdapter.W_OUT_STOCK_COUNT));
			String AvailableStockStr = StringUtils.formatValue(PermissionUtil.getMapValue(dataList.get(position), StockStateListAdapter.AVAILABLE_STOCK));
			
			String isDecimalStr = StringUtils.formatValue(PermissionUtil.getMapValue(dataList.get(position), StockStateListAdapter.IS_DECIMAL));

			it.putExtra("ProductName", productName);
			it.putExtra("ProductId", productId);
			it.putExtra("ProductImg", productImg);
			it.putExtra("UnitName", UnitName);
			it.putExtra("Duration", durationName);
			it.putExtra("StartTime", startTime);
			it.putExtra("EndTime", endTime);
			it.putExtra("StockCount", StockCount);
			it.putExtra("ProductCost", ProductCost);
			it.putExtra("ProductAmt", ProductAmt);
			it.putExtra("InitStockCount", InitStockCount);
			it.putExtra("OutputStockCount", OutputStockCount);
			it.putExtra("InputStockCount", InputStockCount);
			
			it.putExtra("BranchId", branchId);
			it.putExtra("WarehouseId", warehouseId); 
			
			it.putExtra("BranchName", branchName);
			it.putExtra("WarehouseName", warehouseName);
			it.putExtra("SOBId", sobId);
	    	it.putExtra("IsAllTime", isAllTime);
	    	
	    	it.putExtra("WInStockCountStr", WInStockCountStr);
	    	it.putExtra("WOutStockCountStr", WOutStockCountStr);
	    	it.putExtra("AvailableStockStr", AvailableStockStr);
	    	
	    	it.putExtra("IsDecimal", isDecimalStr);
			
			// This later putExtra replaces the IsAllTime value put above. The detail screen
			// therefore gets true exactly when the chooser's current type is 5, even if that type
			// was changed in the menu without pressing finish.
			if(timeChooser.timeType == 5){
				it.putExtra("IsAllTime", true);
			}else{
				it.putExtra("IsAllTime", false);
			}
			// The detail screen is reached by action, not by class, so the intent's extras are its
			// whole input.
			it.setAction(IntentActions.ACTION_STOCK_STATE_DETAIL);
			startActivity(it);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
		// Returns true, consuming the long press, during a refresh or on a data row. Only rows
		// past the data fall through.
		return isPullRefreshing() || arg2 < dataList.size(); 
	}
	
	@SuppressWarnings("deprecation")
	private void initScreen(){ 
		// The menu has to exist before menuView, and every filter view under it, can be looked up.
		slidingMenu = initSlidingMenu(R.layout.stock_state_list_menu);
		menuView = slidingMenu.getMenu();
		TitleBarView titleBar = ((TitleBarView) findViewById(R.id.titleBar));
		titleBar.setTitle("库存报表");
		titleBar.setRightSecondButton(R.drawable.title_filter_btn, new FilterClickListener(this), "筛选条件");
		titleBar.setRightFirstButton(R.drawable.title_search_btn, new SearchClickListener(this, titleBar), "搜索");

		// Version type 1 offers branch choice. Type 0 hides the branch filter. Any other type also
		// hides the warehouse filter, leaving only class and period.
		if(1 == PermissionUtil.getVersionType()){
			// A head branch or a user with branch permission sees the branch chooser. Everyone
			// else is tied to the session's branch.
			if(AppSession.getInstance().isHeadBranch() || PermissionUtil.hasPermission(PermissionUtil.BRANCH_PERMISSION)){
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
				// A non-head user with branch permission starts on their own branch but may change
				// it.
				if(PermissionUtil.hasPermission(PermissionUtil.BRANCH_PERMISSION) && !AppSession.getInstance().isHeadBranch())
				{
					branchId = AppSession.getInstance().getBranchId();
					branchName = AppSession.getInstance().getBranchName();
			    	((SearchDropDownView) menuView.findViewById(R.id.branch)).setValue(branchId, branchName);
				}
				((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setLineVisible(true); 				
			}else{
				// Fixes the branch to the session's own branch and limits warehouse search to that
				// branch, since the chooser is hidden.
				branchId = AppSession.getInstance().getBranchId();
				branchName = AppSession.getInstance().getBranchName();
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
		    	((SearchDropDownView) menuView.findViewById(R.id.branch)).setValue(branchId, branchName);
				((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setBranchId(AppSession.getInstance().getBranchId());
				((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setLineVisible(false); 

			}
			
		}else if(PermissionUtil.getVersionType() == 0){
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setLineVisible(false); 
		}else{
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			menuView.findViewById(R.id.warehouse_search).setVisibility(View.GONE);
			((SearchDropDownView) menuView.findViewById(R.id.product_class)).setLineVisible(false); 
		}
		
		// Every time-related field is later read from this view: timeType, startDate and endDate.
		timeChooser = (ChooseTime) menuView.findViewById(R.id.choose_time);
    	// Type 5 is all time. It matches isAllTime being true and durationName being "全部时间".
    	timeChooser.setTimeType(5);
    	
		// clear_btn is looked up on the activity, not in menuView, unlike the other menu buttons.
		findViewById(R.id.clear_btn).setOnClickListener(new ResetClickListener(this));
		//设置过滤窗口“完成”按钮设置点击事件
		LinearLayout btn = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
		// Both the finish row and the button inside it share one FinishClickListener. The row also
		// takes the pressed look from its children.
		btn.setOnClickListener(clickListener);
		btn.setAddStatesFromChildren(true);
		((Button)menuView.findViewById(R.id.finish_btn)).setOnClickListener(clickListener);


    	// Resets the static flag, which may still hold a previous screen's value.
    	isAllTime = true;
    	
    	stockStateBusiness = new BusiStateDataRequester(this);
    	
    	
    	// The configuration answer comes back through handle, which then starts the first stock
    	// query.
    	BorrowInService borrowInService = new BorrowInService(this);
    	try {
			borrowInService.querySysConfig();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Initialised when the object is built, so it is already set when onCreate calls initScreen.
	 */
	private View.OnClickListener clickListener = new FinishClickListener(this);

    /**
     * Clears the filter views and fields back to all warehouses, branches and classes, over all
     * time. A user tied to one branch still has the warehouse search limited to that branch,
     * matching the rule in initScreen. Callers reload afterwards.
     */
    final void resetFilters() {

    	((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setText("");
    	((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setBranchId(
    			(1 == PermissionUtil.getVersionType() && !AppSession.getInstance().isHeadBranch() && !PermissionUtil.hasPermission(PermissionUtil.BRANCH_PERMISSION)) ? AppSession.getInstance().getBranchId() : "");
    	((SearchDropDownView) menuView.findViewById(R.id.branch)).setText(""); 
    	((SearchDropDownView) menuView.findViewById(R.id.product_class)).setText(""); 

    	// Clearing the custom dates before returning to type 5 leaves no stale range in the
    	// chooser.
    	timeChooser.clearSelfDefineDates();
    	timeChooser.setTimeType(5); 

    	// The names become empty here rather than the "全部…" labels used at start.
    	warehouseId = "";
    	warehouseName = "";
    	branchId = ""; 
    	branchName = "";
    	sobId = "";
    	startTime = "";
    	endTime = "";
    	classId = "";
    }
    
    @Override
    public void showEmptyState(boolean emptyState)
	{
		// Either the pull-down list or the no-data view is visible, never both.
		if(emptyState){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE); 
		}else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE); 
		}
	} 
	
	@Override
	public void reload()
	{
		super.reload();
	}

	@Override
	public int getLayoutId() {
		return R.layout.stock_state;
	}

	@Override
	public void requestData() {
		
		// Every user except a version-1 head branch or a version-1 holder of branch permission is
		// sent with the session's branch, whatever the menu holds. For example, version 0 always
		// queries the session branch.
		if(1 != PermissionUtil.getVersionType() ||
				(1 == PermissionUtil.getVersionType() && !AppSession.getInstance().isHeadBranch() 
				&& !PermissionUtil.hasPermission(PermissionUtil.BRANCH_PERMISSION)))
		{
			branchId = AppSession.getInstance().getBranchId();  
		}
		try {
			// A JSONException while the request is built is only printed, and super.requestData
			// still runs.
			stockStateBusiness.queryStockStateData(classId, 
					keyword.trim(),
					startTime, 
					endTime,
					pageNo, 
					AppConstants.PAGE_SIZE, 
					branchId,  
					warehouseId,
					sobId);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		super.requestData();
	}
	
	@Override
	public ArrayAdapter createAdapter() {
		// false is passed as the adapter's third argument. The rows are the shared dataList that
		// onDataLoaded fills.
		return new StockStateListAdapter(this, dataList, false);
	}
	

	@Override
	public void prepareViews() {
		// Registers the keys kept for each product row. onItemClick and the adapter read these
		// keys back by the same constants.
		fieldNames.add(StockStateListAdapter.PRODUCT_AMT);
		fieldNames.add(StockStateListAdapter.INPUT_STOCK_COUNT);
		fieldNames.add(StockStateListAdapter.OUTPUT_STOCK_COUNT);
		fieldNames.add(StockStateListAdapter.PRODUCT_ID);
		fieldNames.add(StockStateListAdapter.PRODUCT_NAME);
		fieldNames.add(StockStateListAdapter.PRODUCT_CODE);  
		fieldNames.add(StockStateListAdapter.STOCK_COUNT);
		fieldNames.add(StockStateListAdapter.UNIT_NAME);
		fieldNames.add(StockStateListAdapter.PRODUCT_IMG);
		fieldNames.add(StockStateListAdapter.INIT_STOCK_COUNT);  
		fieldNames.add(StockStateListAdapter.PRODUCT_COST);  
		fieldNames.add(StockStateListAdapter.PRODUCT_PROPERTY);
		fieldNames.add(StockStateListAdapter.BAR_CODE);  
		fieldNames.add(StockStateListAdapter.W_IN_STOCK_COUNT);  
		fieldNames.add(StockStateListAdapter.W_OUT_STOCK_COUNT);  
		fieldNames.add(StockStateListAdapter.AVAILABLE_STOCK);  
		fieldNames.add(StockStateListAdapter.IS_DECIMAL); 
	}

	@Override
	public void handle(Object result, MessageType type) {
		try {
			if(result instanceof ServerResponse)
			{
				ServerResponse resultObj = (ServerResponse)result;
				// A failed answer of any action shows the server's message in a dialog instead.
				if(resultObj.getJson().getBoolean(ServerResponse.IS_SUCCESS))
				{
					if("ACT_queryStockStateData".equals(resultObj.getAction()))
					{
						JSONObject dataObj = resultObj.getJson().getJSONObject("Data");
						// 处理数据展示
						String TotalAmt = "0";
						// TotalAmt stays "0" when Data is missing. Without the amount permission,
						// the total is shown as empty whatever its value.
						if(dataObj != null)
						{
							TotalAmt = PermissionUtil.getJsonValue(dataObj,"TotalAmt");
							
						}

						if(PermissionUtil.hasPermission(PermissionUtil.AMOUNT_PERMISSION))
						{
		
							((FormEditText)findViewById(R.id.totalAmt)).setText(TotalAmt);
						}else{
							((FormEditText)findViewById(R.id.totalAmt)).showEmptyValue();
						}
						JSONArray jsonArr = dataObj.getJSONArray("ProductList");

						// The product array is put under ServerResponse.DATA before the response
						// reaches onDataLoaded. The page's rows are read from ProductList in this
						// way.
						resultObj.getJson().put(ServerResponse.DATA, jsonArr);
						onDataLoaded(resultObj, "");
						// A search started from the menu closes the menu once its data arrives.
						if(slidingMenu.isMenuShowing()){
							slidingMenu.toggle();
						}
					}
					else if (BorrowInService.ACT_QUERY_SYS_CONFIG.equals(resultObj.getAction())) {
						// Scans every configuration entry. If several have ConfigCode "IsOpenIO",
						// the last one's value wins. An empty array leaves IsOpenIO unchanged.
						JSONArray jsonArr = resultObj.getJson().getJSONArray("Data");
						int length = 0;
						if (jsonArr.length() > 0) {
							length = jsonArr.length();
							for (int i = 0; i < length; i++) {
								JSONObject configJsonObj = jsonArr.getJSONObject(i);
								if (configJsonObj.getString("ConfigCode").equals("IsOpenIO")) {
									IsOpenIO = configJsonObj.getInt("ConfigValue");
								}
							}
						} 
						// The first stock query is sent only after the configuration answer has
						// been read.
						requestData();
					}
				}
				else
					sendMessageToActivity(resultObj.getJson().getString(ServerResponse.MESSAGE)
				    		,MessageType.SHOW_DIALOG);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result = true;
        // Back first closes an open filter menu. Only with the menu closed does it reach the base
        // class.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
				slidingMenu.isMenuShowing()) {
			slidingMenu.toggle();
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/** The filter button: opens or closes the filter menu. */
	static class FilterClickListener implements View.OnClickListener {
		final StockStateActivity activity;

		FilterClickListener(StockStateActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// toggle both opens and closes the menu, so the filter button works either way.
			activity.slidingMenu.toggle();
		}
	}

	/** The search button: opens the search box; pressed again, lists the products matching its text. */
	static class SearchClickListener implements View.OnClickListener {
		final StockStateActivity activity;
		final TitleBarView titleBar;

		SearchClickListener(StockStateActivity activity, TitleBarView titleBar) {
			this.activity = activity;
			this.titleBar = titleBar;
		}

		@Override
		public void onClick(View v) {
			// The first press only shows the search box with its hint. The value is read on a
			// press while the box is already open.
			if (!titleBar.getSearchIsShow()) {
				titleBar.setSearchMode(true, "搜索编号、名称、规格");
				return;
			}
			// The list reloads with the new keyword while the other filters stay as they are.
			activity.keyword = titleBar.getSearchValue();
			activity.reload();
		}
	}

	/** 清空: resets the filters, closes the menu and lists the products again. */
	static class ResetClickListener implements View.OnClickListener {
		final StockStateActivity activity;

		ResetClickListener(StockStateActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.resetFilters();
			activity.durationName = "全部时间";
			// isAllTime is static, so it is set directly and not through the activity.
			isAllTime = true;
			activity.slidingMenu.toggle();
			activity.reload();
		}
	}

	/** 完成 in the filter menu: the period picked there (its name goes on to the statistics), then the list. */
	static class FinishClickListener implements View.OnClickListener {
		/**
		 * Indexed by timeType: types 1 to 5 map to fixed names, and index 0 is never read. Any
		 * other type is labelled with its own range. For example, type 3 gives "本月", while a
		 * custom type gives "startDate~endDate".
		 */
		static final String[] PERIOD_NAMES = { "", "今日", "昨日", "本月", "上月", "全部时间" };
		final StockStateActivity activity;

		FinishClickListener(StockStateActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			ChooseTime chooser = activity.timeChooser;
			activity.startTime = chooser.startDate;
			activity.endTime = chooser.endDate;
			// The chooser's dates are copied as they are. For type 5, isAllTime becomes true.
			isAllTime = chooser.timeType == 5;
			activity.durationName = chooser.timeType >= 1 && chooser.timeType <= 5 ? PERIOD_NAMES[chooser.timeType]
					: chooser.startDate + "~" + chooser.endDate;
			// Reloads before closing the menu. handle also closes the menu if it is still open
			// when the data arrives.
			activity.reload();
			activity.slidingMenu.toggle();
		}
	}
}
