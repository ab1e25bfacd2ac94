/*
 * Profit report: shows total profit, income and expense for a day, month or custom period, with
 * itemised income and expense rows. setupViews sets the starting period (today, or one passed in
 * the intent), wires the chart arrows and the filter menu, then sends the profit query plus three
 * config queries. Responses arrive in handle: the config responses set the flags that decide which
 * rows show, and the profit response fills the chart, the totals and the two lists. Each period or
 * filter change writes startDate, endDate or the branch fields on the activity and then calls
 * queryProfitData again. The click listeners are static nested classes that hold the activity.
 */
package com.obbedor.wise.seller.activity.report.profit;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.ChooseTime;
import com.obbedor.app.core.views.ObservableScrollView;
import com.obbedor.app.core.views.ProfitItem;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BusiStateDataRequester;
import com.obbedor.wise.seller.views.ReportDateChart;
import com.obbedor.wise.seller.views.SaleProfitChart;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 利润报表
 */
public class ProfitReportActivity  extends BaseActivity{

	
	SaleProfitChart profitChart = null;
	/**
	 * Both calendars start at the current time. startCalendar supplies today's date in setupViews
	 * unless the intent carries StartTimeInMilli.
	 */
	Calendar startCalendar = Calendar.getInstance();
	Calendar endCalendar = Calendar.getInstance();
	/**
	 * The query period as yyyy-MM-dd strings. Every query sends these, and each listener writes
	 * them before calling queryProfitData.
	 */
	String startDate = "" ;
	String endDate = "" ;
	ReportDateChart dateChart = null;
	private BusiStateDataRequester reportRequest = null;
	private ObservableScrollView scrollView = null;
	boolean loaded = false;
	/**
	 * Empty means no branch is chosen. queryProfitData replaces this value with the session branch
	 * unless the login role is 1 with branches enabled.
	 */
	private String branchId = "";
	private String sobId = "";
	private String branchName = "全部门店";
	int reportType = 0; // 0 日 1月 2自定义 查询条件报表类型
	private View menuView = null;
	ChooseTime chooseTime = null;
	private String warehouseId = "";
	private String warehouseName = "全部仓库";
	private boolean hasNegativeSale = false; // 判断入账项数据中是否含有负数  红色标识
	private boolean hasNegativePurchase = false; // 判断支出项数据中是否含有负数 红色标识
	
	private void setupViews(){
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("利润报表");
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		 // startCalendar still holds the current time here, so with no period in the intent both
		 // strings are today's date.
		 startDate =sf.format(new Date(startCalendar.getTimeInMillis()));
		 endDate = startDate;  // 默认开始时间+结束时间=当天
		
		slidingMenu = initSlidingMenu(R.layout.report_screen_list_menu);

		menuView = slidingMenu.getMenu();
		menuView.findViewById(R.id.warehouse_search).setVisibility(View.GONE); // 利润报表隐藏仓库筛选
		
		// The branch filter shows only for login role 1 with branches enabled. This is the same
		// test queryProfitData uses to decide whether to honour the picked branch.
		if(1 == PermissionUtil.getLoginRole()){
			if(!AppSession.getInstance().isBranchEnabled())
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			else{
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			}
		}else{
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
		}
		
		chooseTime = (ChooseTime)menuView.findViewById(R.id.choose_time);
		chooseTime.setTimeType(1);
		
		titleBar.setRightSecondButton(R.drawable.title_filter_btn
			, new FilterClickListener(this), "利润筛选");
		
		profitChart = new SaleProfitChart(this);
		
		LinearLayout chartLayout = (LinearLayout)findViewById(R.id.chart_view);
		
		dateChart = profitChart.getReportDateChart();
		
		// A branch supplied by the caller preselects the filter, so the first query already uses
		// it where the role allows.
		if(this.getIntent().hasExtra("BranchId")){
			branchId = getIntent().getStringExtra("BranchId");
			branchName = PermissionUtil.getIntentString(getIntent(), "BranchName");
			sobId = PermissionUtil.getIntentString(getIntent(), "SOBId");
			((SearchDropDownView)menuView.findViewById(R.id.branch)).setValue(branchId, branchName);
		}
		
		// A period supplied by the caller overrides today. A missing EndTimeInMilli reads as 0. A
		// ReportType outside 0..2 leaves reportType at 0 without binding the chart, while
		// chooseTime still receives the raw value.
		if(this.getIntent().hasExtra("StartTimeInMilli"))
		{
			Long startDate = this.getIntent().getLongExtra("StartTimeInMilli", 0);
			startCalendar.setTimeInMillis(startDate);
			Long endDate = this.getIntent().getLongExtra("EndTimeInMilli", 0);
			endCalendar.setTimeInMillis(endDate);
			int finishType = this.getIntent().getIntExtra("ReportType", 0);
			Date newStartDate = new Date(startDate);
			Date newEndDate = new Date(endDate);
			
			this.startDate = sf.format(newStartDate);
			this.endDate = sf.format(newEndDate);
			
			// Day (0) and month (1) bind the chart to startCalendar; custom (2) shows the range as
			// start~end text instead.
			if(finishType==0)
			{
				reportType = 0;
				dateChart.bindDate(startCalendar, reportType);
			}
			else if(finishType==1)
			{
				reportType = 1;
				dateChart.bindDate(startCalendar, reportType);
			}
			else if(finishType==2)
			{
				reportType = 2;
				dateChart.setStartEndDate(this.startDate + "~" + this.endDate);
			}
			
			chooseTime.restoreStateByDate(startCalendar, endCalendar
						, this.startDate, this.endDate, finishType);
		}
		
		LinearLayout previousBtn = dateChart.getPreviewsDateView();
		LinearLayout nextBtn = dateChart.getNextDateView();
		
		previousBtn.setOnClickListener(new PreviousDateClickListener(this));
		nextBtn.setOnClickListener(new NextDateClickListener(this));
		
		chartLayout.addView(profitChart);
		
		findViewById(R.id.clear_btn).setOnClickListener(new ClearClickListener(this));
		LinearLayout finishLayout = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
		// The finish row and its button share one FinishClickListener, so a tap on either applies
		// the filter.
		finishLayout.setOnClickListener(clickListener);
		finishLayout.setAddStatesFromChildren(true);
		
		Button finishBtn = (Button)menuView.findViewById(R.id.finish_btn);
		finishBtn.setOnClickListener(clickListener);
		
		// The requester must exist before the four queries below run; their responses come back
		// through handle.
		reportRequest = new BusiStateDataRequester(this);
		 // 查询利润报表数据
		queryProfitData();
		// 判断进项税是否开启
		queryBuyTaxRateIsOpenAndValue();
		// 判断销项税是否开启
		querySaleTaxRateIsOpenAndValue();
		// 判断月收支统计是否开启
		queryIOState();
	}
	
	/**
	 * Field initializers run at construction, before onCreate, so this listener already exists
	 * when setupViews attaches it.
	 */
	private View.OnClickListener clickListener = new FinishClickListener(this);
	
	/**
	 * Rebuilds both lists from scratch. busitype up to 7 goes to the income list and higher types
	 * to the expense list. The first row added to each list gets the boundary background, and the
	 * flags from checkNegativeAmounts select the red marking.
	 */
	private void showProfitItems(JSONArray dataList){
		//详细数据的容器
		LinearLayout inList = (LinearLayout)findViewById(R.id.in_list);
		inList.removeAllViews();
		LinearLayout outList = (LinearLayout)findViewById(R.id.out_list);
		outList.removeAllViews();
		
		if(dataList != null){
			ProfitItem pItem = null;
			JSONObject dataItem;
			boolean inFirst = true;
			boolean outFirst = true;
			// A new ProfitItem is made for every entry, even one that ends up hidden. A
			// JSONException skips only that entry.
			for(int i = 0; i < dataList.length(); i++){
				pItem = new ProfitItem(ProfitReportActivity.this);
				
				try {
					dataItem = dataList.getJSONObject(i);
					// Income rows are hidden for types 1 and 3 without the view-profit permission,
					// and for type 5 while sale tax is off. Type 5 still shows when its amount is
					// non-zero and the login role is not 2.
					int busitype = StringUtils.toInt(PermissionUtil.getJsonString(dataItem, "busitype"));
					String businame = PermissionUtil.getJsonString(dataItem, "businame"); 
					String saleProportions = PermissionUtil.getJsonString(dataItem, "saleProportions"); // 占销售额百分比
					String busiamt = PermissionUtil.getJsonString(dataItem, "busiamt");
					//销售数据
					if(busitype <= 7){
						//若当前管理员无查看毛利的权限或没有开启销项税，则隐藏对应项
						if((!PermissionUtil.hasPermission(PermissionUtil.PERMISSION_VIEW_PROFIT) && (busitype==1 || busitype==3)) || 
								(isOpenSaleTaxRate == 0 && busitype == 5))
						{ 
							// 未开启销项税但金额不为0时仍显示
							if(isOpenSaleTaxRate==0 && busitype == 5 && PermissionUtil.getLoginRole()!=2 && busiamt!=null &&StringUtils.toInt(busiamt)!=0 ){
								// 第一条项目换交界背景
								if(inFirst){
									inFirst = false;
									pItem.setItemWithPercent(businame,saleProportions,busiamt,true,true,hasNegativeSale);
								}else{
									inFirst = false;
									pItem.setItemWithPercent(businame,saleProportions,busiamt,true,false,hasNegativeSale);
								} 
								
								inList.addView(pItem);   
							}
						}else{
							// 第一条项目换交界背景
							if(inFirst){
								inFirst = false;
								pItem.setItemWithPercent(businame,saleProportions,busiamt,true,true,hasNegativeSale);
							}else{
								pItem.setItemWithPercent(businame,saleProportions,busiamt,true,false,hasNegativeSale);
							}
							
							inList.addView(pItem);
						}
					}else{
						//无查看毛利的权限、未开启进项税、未开启月收支或员工账户时隐藏对应项
						if((!PermissionUtil.hasPermission(PermissionUtil.PERMISSION_VIEW_PROFIT) && (busitype == 8 || busitype == 10)) || 
								(isOpenPurchaseTaxRate == 0 && busitype == 12) || (IsOpenIO==0 && busitype==15) || (PermissionUtil.getLoginRole() == 2 &&busitype == 17))
						{
							//未开启进项税或月收支但金额不为0时仍显示
							if(((isOpenPurchaseTaxRate==0 && busitype == 12) || (IsOpenIO==0 && busitype==15)) && busiamt!=null&&StringUtils.toInt(busiamt)!=0 && PermissionUtil.getLoginRole()!=2){
								// Hidden expense rows are types 8 and 10 without the permission,
								// 12 while buy tax is off, 15 while IO is off, and 17 for role 2.
								// Of these, only 12 and 15 with a non-zero amount and a role other
								// than 2 reach this point. For example, type 12 with amount 0 and
								// buy tax off is dropped, but with a non-zero amount it is shown.
								if(outFirst){
									outFirst = false;
									pItem.setItemWithPercent(businame,saleProportions,busiamt,false,true,hasNegativePurchase);
								}else{
									outFirst = false;
									pItem.setItemWithPercent(businame,saleProportions,busiamt,false,false,hasNegativePurchase);
								} 
							
								outList.addView(pItem);
							}
						}else{
							if(outFirst){
								outFirst = false;
								pItem.setItemWithPercent(businame,saleProportions,busiamt,false,true,hasNegativePurchase);
							}else{
								pItem.setItemWithPercent(businame,saleProportions,busiamt,false,false,hasNegativePurchase);
							}
							
							outList.addView(pItem);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	
	
	/**
	 * 查询总利润 
	 */
	final void queryProfitData(){
		// Unless the role is 1 with branches enabled, the session branch replaces any picked
		// branch, so role 2 always queries its own branch. sobId is sent as stored.
		if(1 != PermissionUtil.getLoginRole() || (1 == PermissionUtil.getLoginRole() && !AppSession.getInstance().isBranchEnabled())){
			branchId = AppSession.getInstance().getBranchId();
		}
		 
		try {
			// handle treats the ACT_queryProfitReportData response as the result. A JSONException
			// here only prints the trace.
			reportRequest.queryProfitReportData(branchId, startDate, endDate, sobId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 判断数据中是否含有负数，做红色标示
	 */
	private void checkNegativeAmounts(JSONArray dataList){ 
		// The flags are cleared first so a previous period's negatives do not carry over. This
		// must run before showProfitItems, which passes the flags to each row.
		this.hasNegativeSale = false;
		this.hasNegativePurchase = false;
		if(dataList!=null && dataList.length()>0)
			for(int i = 0; i < dataList.length(); i++){ 
				try {
					JSONObject dataItem = dataList.getJSONObject(i);
					int busitype = StringUtils.toInt(PermissionUtil.getJsonString(dataItem, "busitype"));
					// For example, -12.5 on type 3 sets hasNegativeSale, -3 on type 9 sets
					// hasNegativePurchase, and 0 sets neither.
					String busiamt = PermissionUtil.getJsonString(dataItem, "busiamt");

					// Only a negative amount sets a flag. Types up to 7 mark the income side and
					// all others the expense side.
					if(StringUtils.isNotEmpty(busiamt) && Float.parseFloat(busiamt)<0){
						if(busitype<=7)
							this.hasNegativeSale = true;
						else
							this.hasNegativePurchase = true;
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			 
			 
			}	
	} 
	
	/**
	 * 重置筛选
	 */
	final void resetFilter(){
		//重置输入框
		((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("");
		
		// After a reset the branch and warehouse values are empty strings rather than the
		// all-stores or all-warehouses label, and the dates are the picker's reset range (today).
		chooseTime.clearSelfDefineDates();
		chooseTime.setTimeType(1);
		
		warehouseId = "";
		warehouseName = "";
		branchId = "";
		branchName = "";
		sobId = "";
		// No query runs here; ClearClickListener queries right after the reset.
		this.startDate = chooseTime.startDate;
		this.endDate = chooseTime.endDate;
	}
	
	@Override
	public void handle(Object result, MessageType msgType) {
		// The three config actions only store their value. The success flag is checked only for
		// other actions, and on failure the server message is shown as a dialog.
		try {
			if (result instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) result;
				String responseAction = response.getAction();
				if ("ACT_Config_TaxRate_Buy".equals(responseAction)){//查询进项税开启接口
					// showProfitItems reads these flags when the profit response is handled, so
					// the rows use whatever values have arrived by then.
					isOpenPurchaseTaxRate = response.getJson().getJSONObject("Data").getInt("ConfigValue");
				}else if ("ACT_Config_TaxRate_Sale".equals(responseAction)){//查询销项税开启接口
					isOpenSaleTaxRate = response.getJson().getJSONObject("Data").getInt("ConfigValue");
				}else if(ActionConstants.QUERY_IO_STATE.equals(responseAction)){
					IsOpenIO = response.getJson().getJSONObject(ServerResponse.KEY_DATA).getInt("IsOpenIO");
				}else{
					if(response.getJson().getBoolean(ServerResponse.KEY_SUCCESS)){
						if("ACT_queryProfitReportData".equals(response.getAction())) 
						{
							JSONObject data = response.getJson().getJSONObject(ServerResponse.KEY_DATA);
							// The chart gets its own object with ProfitAmt stored under
							// AccountAmt, next to InAmt and OutAmt.
							JSONObject dataProfit = new JSONObject();
							dataProfit.put("AccountAmt", PermissionUtil.getJsonString(data,"ProfitAmt"));
							dataProfit.put("InAmt", PermissionUtil.getJsonString(data,"InAmt"));
							dataProfit.put("OutAmt", PermissionUtil.getJsonString(data,"OutAmt"));
							
							profitChart.setData(dataProfit);
							
							//设置总收入
							TextView inAmt = (TextView)findViewById(R.id.inamt);
							// The totals need the view-profit permission; without it, a dash
							// placeholder is shown.
							if(PermissionUtil.hasPermission(PermissionUtil.PERMISSION_VIEW_PROFIT))
								inAmt.setText(StringUtils.formatAmount(PermissionUtil.getJsonString(data,"InAmt")));
							else
								inAmt.setText("-    ");
							//设置总支出
							TextView outAmt = (TextView)findViewById(R.id.outamt);
							if(PermissionUtil.hasPermission(PermissionUtil.PERMISSION_VIEW_PROFIT))
								outAmt.setText(StringUtils.formatAmount(PermissionUtil.getJsonString(data, "OutAmt")));
							else
								outAmt.setText("-    ");
							//设置数据列表
							JSONArray dataList = data.getJSONArray("DataList");
							
							// Order matters here: the negative flags must be set before the rows
							// are built.
							checkNegativeAmounts(dataList);
							showProfitItems(dataList);
							
							// If the filter menu is open when the data arrives, it is closed so
							// the results are visible.
							if(slidingMenu.isMenuShowing()){
								slidingMenu.toggle();
							}
						}
					}
					else{
						sendMessageToActivity(response.getJson().getString(ServerResponse.KEY_MESSAGE),MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		// The base handler runs in every case, including after a JSONException.
		super.handle(result, msgType);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 2 with result code 2 updates the branch, and the new branch takes
		// effect at the next query.
		if(data != null){
			switch(requestCode){ 
			case 2: 
				if(resultCode==2){
					branchId = PermissionUtil.getIntentString(data, "Id");
					branchName = PermissionUtil.getIntentString(data, "Name");
					sobId = PermissionUtil.getIntentString(data, "SOBId");
					((SearchDropDownView)menuView.findViewById(R.id.branch))
						.setValue(branchId,branchName);
				 
				}
				break;
			default:break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.profit_report);
		
		setupViews();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isDown = true;
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back first closes an open filter menu and consumes the key. Only when the menu is
			// closed does back reach the base class.
			if(slidingMenu.isMenuShowing()){
				slidingMenu.toggle();
			}else{
				isDown = super.onKeyDown(keyCode, event);
			}
		}else{
			isDown = super.onKeyDown(keyCode, event);
		}		
		return isDown;
	}

	/** The filter button: opens or closes the filter menu. */
	static class FilterClickListener implements View.OnClickListener {
		final ProfitReportActivity activity;

		FilterClickListener(ProfitReportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.slidingMenu.toggle();
		}
	}

	/** The chart's previous arrow: shows the day (or month) before and its profit. */
	static class PreviousDateClickListener implements View.OnClickListener {
		final ProfitReportActivity activity;

		PreviousDateClickListener(ProfitReportActivity activity) {
			this.activity = activity;
		}

		/**
		 * Moves the chart one step back, by day or month according to its binding. onClick then
		 * reads the new range from getPeriod rather than from the returned Calendar.
		 */
		Calendar step() {
			return activity.dateChart.getPreviewsDate();
		}

		@Override
		public void onClick(View v) {
			step();
			// period[0] and period[1] become the start and end dates of the query.
			String[] period = activity.dateChart.getPeriod();
			activity.startDate = period[0];
			activity.endDate = period[1];
			activity.queryProfitData();
		}
	}

	/** The chart's next arrow: shows the day (or month) after and its profit. */
	static class NextDateClickListener extends PreviousDateClickListener {
		NextDateClickListener(ProfitReportActivity activity) {
			super(activity);
		}

		@Override
		Calendar step() {
			return activity.dateChart.getNextDate();
		}
	}

	/** 清空: resets the filters, closes the menu and shows the profit again. */
	static class ClearClickListener implements View.OnClickListener {
		final ProfitReportActivity activity;

		ClearClickListener(ProfitReportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The reset must come before the query so that the query sends the cleared branch and
			// the reset dates.
			activity.resetFilter();
			activity.slidingMenu.toggle();
			activity.queryProfitData();
		}
	}

	/** 完成 in the filter menu: the period picked there, shown on the chart, then the profit. */
	static class FinishClickListener implements View.OnClickListener {
		final ProfitReportActivity activity;

		FinishClickListener(ProfitReportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Any period picked in the menu is shown on the chart as a start~end range; reportType
			// is left unchanged.
			activity.startDate = activity.chooseTime.startDate;
			activity.endDate = activity.chooseTime.endDate;
			activity.dateChart.setStartEndDate(activity.startDate + "~" + activity.endDate);
			activity.queryProfitData();
			activity.slidingMenu.toggle();
		}
	}
}
