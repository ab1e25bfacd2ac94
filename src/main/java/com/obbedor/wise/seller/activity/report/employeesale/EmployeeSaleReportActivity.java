/*
 * Shows a performance report of staff sales for a period: a summary chart and a list of employees,
 * filtered by branch and period from a sliding menu. initViews builds the menu, chart and
 * listeners, restores any branch and period passed in the intent, and sends the first query. Every
 * later query goes through queryReport, which reads the shared startDate, endDate, branchId and
 * sobId fields. The chart arrows and the menu's finish and clear buttons change those fields and
 * query again, and handle passes each reply to showEmployeeList and then showSummary. A tap on an
 * employee opens that employee's statistics with the current filters.
 */
package com.obbedor.wise.seller.activity.report.employeesale;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.ChooseTime;
import com.obbedor.app.core.views.CustomListView;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.EmployeeSaleListAdapter;
import com.obbedor.wise.seller.service.BusiStateDataRequester;
import com.obbedor.wise.seller.views.ReportDateChart;
import com.obbedor.wise.seller.views.VipSaleChart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 经手人销售（业绩报表）
 */
public class EmployeeSaleReportActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * initViews reads the intent's report type into a local variable of the same name, so this
	 * field does not choose dateMode there.
	 */
	public static int reportType = 3;
	private BusiStateDataRequester employeeQuery = null;
	VipSaleChart saleChart = null;
	/**
	 * Both calendars start at the current time; initViews may reset them from the intent.
	 */
	Calendar startCalendar = Calendar.getInstance();
	Calendar endCalendar = Calendar.getInstance();
	ReportDateChart dateChart = null;
	String branchId = "";
	String sobId = ""; //账套ID
	private String branchName = "全部门店";
	/**
	 * Values 0 and 1 bind the chart to a date in that mode through bindDate, and 2 shows a
	 * start~end range. It is set from the intent's ReportType.
	 */
	int dateMode = 0;
	/**
	 * Period sent with each query, as yyyy-MM-dd. Both ends default to today.
	 */
	String startDate = "";
	String endDate = "";
	private View menuView = null;
	ChooseTime chooseTime = null;

	/**
	 * One instance serves both the finish layout and the finish button in the menu.
	 */
	private View.OnClickListener finishClickListener = new FinishClickListener(this);

	private void initViews() {
		// Order matters here. The chart must exist before its arrows and restored date are bound,
		// and employeeQuery must be created before the closing queryReport uses it.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		startDate = sdf.format(new Date(startCalendar.getTimeInMillis()));
		endDate = startDate;
		slidingMenu = initSlidingMenu(R.layout.report_screen_list_menu);
		menuView = slidingMenu.getMenu();
		((SearchDropDownView) menuView.findViewById(R.id.warehouse_search))
				.setVisibility(View.GONE);

		// The branch selector shows only for user type 1 with branches enabled. Other user types
		// also lose the warehouse search's divider line.
		if (1 == PermissionUtil.getUserType()) {
			// 启用门店
			if (AppSession.getInstance().isBranchEnabled()) {
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			} else {
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				menuView.findViewById(R.id.line).setVisibility(View.GONE);
			}
		} else {
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView) menuView
					.findViewById(R.id.warehouse_search))
					.setLineVisible(false);
		}

		// 设置时间插件
		chooseTime = (ChooseTime) menuView.findViewById(R.id.choose_time);
		chooseTime.setTimeType(1);

		// 初始化titleBar
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("业绩报表");
		titleBar.setRightSecondButton(R.drawable.title_filter_btn,
				new FilterClickListener(this), "业绩搜索");
		
		if (getIntent().hasExtra("BranchId")) {//传入门店ID
			branchId = getIntent().getStringExtra("BranchId");
			sobId = PermissionUtil.getIntentString(getIntent(), "SOBId");
			branchName = PermissionUtil.getIntentString(getIntent(), "ContactName");
		}
		
		// 绘图报表
		saleChart = new VipSaleChart(this);
		LinearLayout chartLayout = (LinearLayout) findViewById(R.id.chart_view);
		dateChart = saleChart.getReportDateChart();
		
		//set默认值
		if(getIntent().hasExtra("BranchId")){
			branchId = getIntent().getStringExtra("BranchId");
			branchName = PermissionUtil.getIntentString(getIntent(), "BranchName");
			sobId = PermissionUtil.getIntentString(getIntent(), "SOBId");
			((SearchDropDownView) menuView.findViewById(R.id.branch)).setValue(
					branchId, branchName);
		}
		// A passed period replaces today: both calendars and both date strings come from the
		// millisecond extras. ReportType 0 or 1 binds the chart to the start date in that mode,
		// and 2 shows the range as start~end. Any other ReportType leaves dateMode at 0 and the
		// chart unbound. The menu's time picker is restored to the same state.
		if (getIntent().hasExtra("StartTimeInMilli")) {
			long startTime = getIntent().getLongExtra("StartTimeInMilli", 0);
			startCalendar.setTimeInMillis(startTime);
			long endTime = getIntent().getLongExtra("EndTimeInMilli", 0);
			endCalendar.setTimeInMillis(endTime);
			int reportType = getIntent().getIntExtra("ReportType", 0);
			Date startCalendarDate = new Date(startTime);
			Date endCalendarDate = new Date(endTime);
			startDate = sdf.format(startCalendarDate);
			endDate = sdf.format(endCalendarDate);

			if (reportType == 0) {
				dateMode = 0;
				dateChart.bindDate(startCalendar, dateMode);
			} else if (reportType == 1) {
				dateMode = 1;
				dateChart.bindDate(startCalendar, dateMode);
			} else if (reportType == 2) {
				dateMode = 2;
				dateChart.setStartEndDate(startDate + "~" + endDate);
			}
			chooseTime.restoreStateByDate(startCalendar, endCalendar,
					startDate, endDate, reportType);
		}


		// 获取前一天LL
		LinearLayout preD = dateChart.getPreviewsDateView();
		// 获取后一天的LL
		LinearLayout nextD = dateChart.getNextDateView();

		// Both arrows share one onClick; the next arrow overrides only the step.
		preD.setOnClickListener(new PreviousDateClickListener(this));

		nextD.setOnClickListener(new NextDateClickListener(this));

		chartLayout.addView(saleChart);

		findViewById(R.id.clear_btn).setOnClickListener(
				new ClearClickListener(this));
		LinearLayout FinishLayout = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
		FinishLayout.setOnClickListener(finishClickListener);
		// Lets the finish layout show the pressed state of its child button.
		FinishLayout.setAddStatesFromChildren(true);
		((Button) menuView.findViewById(R.id.finish_btn)).setOnClickListener(finishClickListener);
		employeeQuery = new BusiStateDataRequester(this);
		queryReport();
	}

	/**
	 * 根据数据更新界面
	 * 
	 * @param data
	 *            ：所有数据
	 */
	private void showEmployeeList(JSONObject data) {
		if (data == null) {
			return;
		}
		try {
			// Nothing happens without StaffList, and ShowPercent defaults to true when absent.
			// Each staff object is copied key by key into a map. The same list backs both the
			// adapter and the item click listener, so a click position indexes the row that is
			// shown.
			if(data.has("StaffList")){
				boolean showpercent = data.has("ShowPercent")?data.getBoolean("ShowPercent"):true;
				JSONArray list = data.getJSONArray("StaffList");
				List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject json = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					Iterator<String> keysItr = json.keys();
				    while(keysItr.hasNext()) {
				        String key = keysItr.next();
				        Object value = json.get(key);
				        map.put(key, value);
				    }
					dataList.add(map);
				}
				
				CustomListView listView = (CustomListView) findViewById(R.id.employee_sale_order_list);
				listView.setFocusable(false);
				
				// The adapter's branch flag is on only when branchId is empty, that is, when no
				// single branch is selected.
				boolean showBranch = StringUtils.isEmpty(branchId);
				
				EmployeeSaleListAdapter adapter = new EmployeeSaleListAdapter(
						this, dataList, showpercent,showBranch);
				listView.setAdapter(adapter);
				listView.setClickable(true);
				listView.setFocusable(true);
				listView.setOnItemClickListener(new EmployeeItemClickListener(this,dataList));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 重设过滤条件
	 */
	final void resetFilters() {
		((SearchDropDownView) menuView.findViewById(R.id.branch)).setText("");
		// Returns to the picker's defaults: empty branch text, no custom dates, time type 1, and
		// whatever period the picker then reports. branchId is cleared here, but queryReport
		// refills it with the session branch for users who cannot choose a branch.
		chooseTime.clearSelfDefineDates();
		chooseTime.setTimeType(1);
		branchId = "";
		branchName = "";
		sobId = "";
		startDate = chooseTime.startDate;
		endDate = chooseTime.endDate;
	}

	/**
	 * Reshapes the reply for the chart. SaleAmt, the formatted SaleCount, and SalePro (renamed
	 * SaleProfitAmt) go into a ClientCount object. Each TopList entry's saleamt and employename
	 * become SaleAmt and ClientName in ClientList. A reply without TopList throws from
	 * getJSONArray, which is logged, and the chart is not drawn.
	 */
	private void showSummary(JSONObject data) {
		if (data == null) {
			return;
		}
		try {
			JSONObject client = new JSONObject();
			client.put("SaleAmt",PermissionUtil.getJsonString(data, "SaleAmt"));
			client.put("SaleCount", StringUtils.formatNumber(PermissionUtil.getJsonString(data, "SaleCount")));
			client.put("SaleProfitAmt",PermissionUtil.getJsonString(data, "SalePro"));
			data.put("ClientCount", client);
			
			JSONArray sortArray = new JSONArray();
			JSONArray clientArray = data.getJSONArray("TopList");
			if (clientArray != null) {
				for (int j = 0; j < clientArray.length(); j++) {
					JSONObject detailJson = new JSONObject();
					JSONObject clientJson = clientArray.getJSONObject(j);
					detailJson
							.put("SaleAmt",  PermissionUtil.getJsonString(clientJson, "saleamt"));
					detailJson.put("ClientName",  PermissionUtil.getJsonString(clientJson, "employename"));
					sortArray.put(detailJson);
				}
			}
			data.put("ClientList", sortArray);
			saleChart.drawChart(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询业绩报表
	 */
	final void queryReport() {
		// 未启用门店时按当前门店查询
		if (1 != PermissionUtil.getUserType()||
				(1 == PermissionUtil.getUserType() && !AppSession.getInstance().isBranchEnabled())) {
			// Unless the user is type 1 with branches enabled, the session's branch replaces
			// whatever branchId holds, so those users query their own branch.
			branchId = AppSession.getInstance().getBranchId();
		}
		try {
			// Page 1 with Integer.MAX_VALUE rows asks for all employees in one reply, with no
			// keyword.
			employeeQuery.queryEmployeeSaleReport(startDate, endDate, "",
					branchId, 1, Integer.MAX_VALUE, sobId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void handle(Object data, MessageType type) {
		try {
			if (data instanceof ServerResponse) {
				ServerResponse resp = (ServerResponse) data;
				JSONObject json = resp.getJson();
				if (json.getBoolean(ServerResponse.KEY_SUCCESS)) {
					if ("ACT_queryEmployeePerformanceReportData"
							.equals(resp.getAction())) {
						// The list and the summary both read this same Data object, and
						// showSummary adds its chart keys to it. The menu is closed if it is still
						// open.
						json = json.getJSONObject(ServerResponse.KEY_DATA);
						showEmployeeList(json);
						showSummary(json);
						if(slidingMenu.isMenuShowing()){
							slidingMenu.toggle();
						}
					} 
				} else {
					String msg = json.getString(ServerResponse.KEY_MESSAGE);
					sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.handle(data, type);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A result without data skips the branch update.
		if(data == null){
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		// 选择了门店
		if (requestCode == 2 && resultCode == 2) {
			// Request code 2 with result code 2 carries the picked branch's Id, Name and SOBId. No
			// query is sent here; the new branch takes effect on the next 完成.
			branchId = PermissionUtil.getIntentString(data, "Id");
			branchName = PermissionUtil.getIntentString(data, "Name");
			sobId = PermissionUtil.getIntentString(data, "SOBId");
			((SearchDropDownView) menuView.findViewById(R.id.branch)).setValue(
					branchId, branchName);

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.employee_sale_report);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press closes an open menu; only a later one leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
			slidingMenu.toggle();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 完成 in the filter menu: the period picked there, shown on the chart, then the report. */
	static class FinishClickListener implements View.OnClickListener {
		final EmployeeSaleReportActivity activity;

		FinishClickListener(EmployeeSaleReportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The picker's period becomes the report's period, and the chart label shows it as
			// start~end before querying. toggle then closes the menu that holds this button.
			activity.startDate = activity.chooseTime.startDate;
			activity.endDate = activity.chooseTime.endDate;
			activity.dateChart.setStartEndDate(activity.startDate + "~" + activity.endDate);
			activity.queryReport();
			activity.slidingMenu.toggle();
		}
	}

	/** The filter button: opens or closes the filter menu. */
	static class FilterClickListener implements View.OnClickListener {
		final EmployeeSaleReportActivity activity;

		FilterClickListener(EmployeeSaleReportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.slidingMenu.toggle();
		}
	}

	/** The chart's previous arrow: shows the day (or month) before and its report. */
	static class PreviousDateClickListener implements View.OnClickListener {
		final EmployeeSaleReportActivity activity;

		PreviousDateClickListener(EmployeeSaleReportActivity activity) {
			this.activity = activity;
		}

		/**
		 * The chart moves its own date and returns it. onClick ignores the returned Calendar and
		 * reads the new period from getPeriod instead.
		 */
		Calendar step() {
			return activity.dateChart.getPreviewsDate();
		}

		@Override
		public void onClick(View v) {
			step();
			// period[0] and period[1] become startDate and endDate for the query.
			String[] period = activity.dateChart.getPeriod();
			activity.startDate = period[0];
			activity.endDate = period[1];
			activity.queryReport();
		}
	}

	/** The chart's next arrow: shows the day (or month) after and its report. */
	static class NextDateClickListener extends PreviousDateClickListener {
		NextDateClickListener(EmployeeSaleReportActivity activity) {
			super(activity);
		}

		@Override
		Calendar step() {
			return activity.dateChart.getNextDate();
		}
	}

	/** 清空: resets the filters, closes the menu and shows the report again. */
	static class ClearClickListener implements View.OnClickListener {
		final EmployeeSaleReportActivity activity;

		ClearClickListener(EmployeeSaleReportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Resetting comes first, so that queryReport sends the default period and an empty
			// branch.
			activity.resetFilters();
			activity.slidingMenu.toggle();
			activity.queryReport();
		}
	}

	/** A tap on an employee: that employee's sale statistics for the same period and branch. */
	static class EmployeeItemClickListener implements AdapterView.OnItemClickListener {
		final EmployeeSaleReportActivity activity;
		final List<Map<String, Object>> rows;

		EmployeeItemClickListener(EmployeeSaleReportActivity activity, List<Map<String, Object>> rows) {
			this.activity = activity;
			this.rows = rows;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// rows is the adapter's own list, so position picks the tapped employee.
			Map<String, Object> row = rows.get(position);
			Intent intent = new Intent(IntentActions.EMPLOYEE_SALE_STATISTICS);
			// These eight fields go over as they are in the row. The period, its display text and
			// the branch filters are read from the activity at the time of the tap.
			for (String key : new String[] { "UserId", "UserType", "EmployeeName", "SaleCount", "SaleAmt", "SaleProfit",
					"ReturnAmt", "DiscountAmt" })
				intent.putExtra(key, PermissionUtil.getMapValue(row, key));
			intent.putExtra("Duration", activity.dateChart.getDisplayText(false));
			intent.putExtra("StartDate", activity.startDate);
			intent.putExtra("EndDate", activity.endDate);
			intent.putExtra("BranchId", activity.branchId);
			intent.putExtra("BranchName", activity.branchName);
			intent.putExtra("SOBId", activity.sobId);
			activity.startActivity(intent);
		}
	}
}
