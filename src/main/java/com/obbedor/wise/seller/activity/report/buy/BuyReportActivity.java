/*
 * Runs the purchase report screen: a chart with previous and next day arrows, the top supplier and
 * top product, and a sliding filter menu for branch, warehouse and time range. Filter state lives
 * in fields that requestReport sends through BusiStateDataRequester, and handle renders the
 * ACT_ProductBuyReport reply through showReport. Branch and warehouse picks come back through
 * onActivityResult and take effect on the next request or detail launch. The detail button
 * forwards the current filters to the ACTION_BUY_REPORT_DETAIL screen.
 */
package com.obbedor.wise.seller.activity.report.buy;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.ChooseTime;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BusiStateDataRequester;
import com.obbedor.wise.seller.views.BuyChart;
import com.obbedor.wise.seller.views.ReportDateChart;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyReportActivity extends BaseActivity implements OnClickListener {
	BuyChart chart = null;
	/**
	 * Day the arrows step from, replaced with the chart's previous or next date on each tap.
	 */
	Calendar calendar = Calendar.getInstance();
	Calendar tempCalendar = Calendar.getInstance();
	/**
	 * Dates are sent as yyyy-MM-dd strings, and both are overwritten by the picker range, the
	 * arrows or a reset.
	 */
	String startDate = "",endDate = "";
	ReportDateChart reportDateChart = null;
	private BusiStateDataRequester dataLoader = null;
	private String branchId = "";
	private String sobId = "";
	/**
	 * The initial label is all stores, but resetFilters sets the branch and warehouse names to
	 * empty strings instead.
	 */
	private String branchName = "全部门店";
	int dateMode = 0;
	/**
	 * Content of the sliding menu, set in initViews; resetFilters and onActivityResult look views
	 * up in it, so they depend on initViews having run.
	 */
	private  View menuView = null;
	ChooseTime chooseTime = null;
	
	private String warehouseId = "";
	private String warehouseName = "全部仓库";
	
    private void initViews(){
    	TitleBarView titleBarView = (TitleBarView)findViewById(R.id.titleBar);
    	
    	LinearLayout chartView = (LinearLayout)findViewById(R.id.chart_view);
    	
    	// Today's date is only provisional, since the dates are replaced by the picker's range
    	// after setTimeType(3), and the first request uses that range.
    	startDate = new SimpleDateFormat("yyyy-MM-dd").format
    	(new Date(calendar.getTimeInMillis()));
    	endDate = startDate;
    	
    	 //初始化侧滑菜单
        slidingMenu = initSlidingMenu(R.layout.report_screen_list_menu);
        
        menuView = slidingMenu.getMenu();
    	
		// In branch mode 1 with one branch, the branch picker is hidden and the warehouse search
		// is limited to the session branch. Mode 0 hides only the branch picker, and any other
		// mode hides the branch picker, the warehouse search and the top line.
		if(1 == PermissionUtil.getBranchMode()){
			if(!AppSession.getInstance().isMultiBranch()) {
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				
	    		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId(AppSession.getInstance().getBranchId());
	    		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setLineVisible(false);
	    	}else {
	    		menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
	    		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setLineVisible(true);
	    	}
		}else if(PermissionUtil.getBranchMode() == 0){
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setLineVisible(false);
		}else{
			menuView.findViewById(R.id.warehouse_search).setVisibility(View.GONE);
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			menuView.findViewById(R.id.topline).setVisibility(View.GONE);
		}
    	
		chooseTime = (ChooseTime)menuView.findViewById(R.id.choose_time);
		// Time type 3 is also the value resetFilters restores, so a reset returns to the same
		// range used at start.
		chooseTime.setTimeType(3);
		
    	titleBarView.setTitle("进货报表");
    	titleBarView.setRightSecondButton(R.drawable.title_filter_btn,new TitleBarView.OnButtonClickListener() { 
    		@Override
			public void onClick() {
				slidingMenu.toggle();
			}
		}, "进货搜索");  
    	
    	chart = new BuyChart(this);
    	reportDateChart = chart.getReportDateChart();
		
    	
    	startDate = chooseTime.startDate;
    	endDate = chooseTime.endDate;
    	// dateMode is set to 1 just before bindDate, which takes it with the calendar.
    	dateMode = 1;
    	
    	reportDateChart.bindDate(calendar, dateMode);
    	
    	LinearLayout previewsDateView =  reportDateChart.getPreviewsDateView();
    	
    	LinearLayout nextDateView = reportDateChart.getNextDateView();
    	
    	previewsDateView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Either arrow sets start and end to the same single day, so a multi-day range
				// chosen in the menu is dropped.
				calendar = reportDateChart.getPreviewsDate();
				String date = new SimpleDateFormat("yyyy-MM-dd").format
    	    	(new Date(calendar.getTimeInMillis()));
				startDate = date;
				endDate = date;
				requestReport();
			}
    		
    	});
    	
    	nextDateView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				calendar = reportDateChart.getNextDate();
				
				String date = new SimpleDateFormat("yyyy-MM-dd").format
    	    	(new Date(calendar.getTimeInMillis()));
				
				startDate = date;
				endDate = date;
				requestReport();
			}
    		
    	});
    	
    	chartView.addView(chart);
    	
    	View detailBtn = findViewById(R.id.buy_detail);
    	
    	detailBtn.setOnClickListener(this);
    	
    	View clearBtn = findViewById(R.id.clear_btn);
    	// The order is reset, close the menu, then request. resetFilters sets startDate and
    	// endDate to the picker's default range, so this request uses that range.
    	clearBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				resetFilters();
				
				slidingMenu.toggle();
				
				requestReport();
			}
    		
    	});
    	
    	// The row and the button share menuClickListener, and setAddStatesFromChildren lets the
    	// row show the button's pressed state.
    	LinearLayout llfinishBtn = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
    	llfinishBtn.setOnClickListener(menuClickListener);
    	llfinishBtn.setAddStatesFromChildren(true);
    	
    	Button finishBtn = (Button)menuView.findViewById(R.id.finish_btn);
    	
    	finishBtn.setOnClickListener(menuClickListener);
    	
    	// The requester must exist before the requestReport call below, which uses it.
    	this.dataLoader = new BusiStateDataRequester(this);
    	
    	requestReport();
    }
    
    private OnClickListener menuClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Branch and warehouse ids are already held in fields from onActivityResult, so
			// confirming only needs to copy the picker's dates before requesting.
			if(R.id.finish_btn==v.getId() || R.id.ll_finish_btn==v.getId()){
				startDate = chooseTime.startDate;
				endDate = chooseTime.endDate;
				requestReport();
				slidingMenu.toggle();
			}
		}
	};
    
    /**
     * BuyObj is required; if it is missing, or if ProductObj is present without SupplierObj, the
     * JSONException skips both the chart and the top-item texts. ProductObj and SupplierObj arrive
     * as strings and are parsed into objects here.
     */
    private void showReport(JSONObject jsonData){
    	try {

			JSONObject buyObj = jsonData.getJSONObject("BuyObj");
			
			JSONObject jsondata = new JSONObject();
			boolean isProductObj = false;
            String supplierName ="";
            String supplierAmt = "";
            String productName = "";
            String productAmt = "";
			if(jsonData.has("ProductObj")){
				String productObjStr = jsonData.getString("ProductObj");
				String supplierObjStr = jsonData.getString("SupplierObj");
				JSONObject productObj = new JSONObject(productObjStr);
				JSONObject supplierObj = new JSONObject(supplierObjStr);
				supplierName = PermissionUtil.getJsonString(supplierObj,"suppliername");
				productName = PermissionUtil.getJsonString(productObj,"productname");
				supplierAmt = PermissionUtil.getJsonString(supplierObj,"buyamt");
				productAmt = PermissionUtil.getJsonString(productObj,"buyamt");
				isProductObj = true;
            }
    	
    	

            // The total count is parsed to an integer for the chart, while the amount stays a
            // string.
            jsondata.put("BuyTotalCount", StringUtils.parseInteger(PermissionUtil.getJsonString(buyObj,"buytotal")));
            jsondata.put("BuyAmt", PermissionUtil.getJsonString(buyObj,"buyamt"));
            
            chart.setData(jsondata);
    	
    	
    	TextView topSupplierName = (TextView)findViewById(R.id.top_supplier_name);
    	
    	TextView topSupplierAmt = (TextView)findViewById(R.id.top_supplier_amt);
    	
    	TextView topProductName = (TextView)findViewById(R.id.top_product_name);
    	
    	TextView topProductAmt = (TextView)findViewById(R.id.top_product_amt);
    	
    	// With no ProductObj, both amounts are hidden and both names show the no-purchases text.
    	if(!isProductObj){
    		topSupplierAmt.setVisibility(View.GONE);
    		topProductAmt.setVisibility(View.GONE);
    		topSupplierName.setText("未发生进货");
    		topProductName.setText("未发生进货");
    	}else{
    		topSupplierAmt.setVisibility(View.VISIBLE);
    		topProductAmt.setVisibility(View.VISIBLE);
    		topSupplierName.setText(supplierName);
    		topProductName.setText(productName);
    		
    		topSupplierAmt.setText(StringUtils.formatAmount(supplierAmt));
    		topProductAmt.setText(StringUtils.formatAmount(productAmt));
    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * The warehouse search is limited to the session branch again only in branch mode 1 with one
     * branch, as initViews does.
     */
    final void resetFilters(){
		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId(
				(1 == PermissionUtil.getBranchMode() && !AppSession.getInstance().isMultiBranch()) ? AppSession.getInstance().getBranchId() : "");
		((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("");
		
		chooseTime.clearSelfDefineDates();
		chooseTime.setTimeType(3);
		
		//清空筛选条件
		warehouseId = "";
    	warehouseName = "";
		branchId = "";
		branchName = "";
		sobId = "";
		startDate = chooseTime.startDate;
		endDate = chooseTime.endDate;
		
	}
    
    final void requestReport(){
		// Every setup except branch mode 1 with several branches sends the session branch,
		// overwriting any picked branchId. With mode 0, for example, the session branch is always
		// sent.
		if(1 != PermissionUtil.getBranchMode() || (1 == PermissionUtil.getBranchMode() && !AppSession.getInstance().isMultiBranch()))
			branchId = AppSession.getInstance().getBranchId();
		try{
			
			dataLoader.request(startDate, endDate, sobId, branchId, warehouseId);
		} catch (JSONException e) {
					e.printStackTrace();
				}
	}
    
    @Override
	public void handle(Object data,MessageType messageType) {
		try {
			if(data instanceof ServerResponse) {
				ServerResponse resultMsg = (ServerResponse)data;
				
				if(resultMsg.getJson().getBoolean(ServerResponse.KEY_SUCCESS)) {
					
					// Successful replies to other actions are ignored here, and an open menu is
					// closed once the report is drawn.
					if("ACT_ProductBuyReport".equals(resultMsg.getAction())) {
						
						showReport(resultMsg.getJson().getJSONObject(ServerResponse.KEY_DATA));
    					
    					if(slidingMenu.isMenuShowing())
    						slidingMenu.toggle();

    				}
				}else{
					sendMessageToActivity(resultMsg.getJson().getString(ServerResponse.KEY_MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.handle(data,messageType);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
    	// Request code 2 counts only when the result code is also 2, and it takes the branch Id,
    	// Name and SOBId. Request code 3 accepts any result code but requires an Id extra. A null
    	// data intent changes nothing.
    	if(data != null) {
    		if (requestCode == 2 && resultCode == 2) {
                branchId = PermissionUtil.getIntentExtra(data,"Id");
                branchName = PermissionUtil.getIntentExtra(data,"Name");
                sobId = PermissionUtil.getIntentExtra(data,"SOBId");
                ((SearchDropDownView)menuView.findViewById(R.id.branch)).setValue(branchId, branchName);
            }else if(3 == requestCode && data.hasExtra("Id")) {
            	warehouseId = data.getStringExtra("Id");
            	warehouseName = data.getStringExtra("Name");
            	((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setValue(warehouseId, warehouseName);
            }
    	}
    	
        // The picked values are not requested here; they apply on the next confirm or detail
        // launch.
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onClick(View v) {

    	switch (v.getId()) {
    	case R.id.buy_detail:
    		Intent intent = new Intent();
    		intent.setAction(IntentActions.ACTION_BUY_REPORT_DETAIL);
    		intent.putExtra("StartDate", startDate);
    		intent.putExtra("EndDate", endDate);
    		intent.putExtra("BranchId", branchId);
    		intent.putExtra("BranchName", branchName);
    		intent.putExtra("WarehouseId", warehouseId);
    		intent.putExtra("WarehouseName", warehouseName);
    		intent.putExtra("SOBId", sobId);
    		// The duration sent is the chart's display text, which follows the arrows and not
    		// necessarily the menu's range.
    		intent.putExtra("Duration", reportDateChart.getDisplayText(false));
			startActivity(intent);
			break;
    	}
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_report);
		initViews();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
            // Back closes an open filter menu and consumes the event; otherwise it falls through
            // to the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {  
            	if(slidingMenu.isMenuShowing()) {
            		slidingMenu.toggle();
            		return true;
            	}
            } 
        return super.onKeyDown(keyCode, event);
    }

}
