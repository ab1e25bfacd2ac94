/*
 * Shows a sales summary for a period and scope, with a date chart to step through periods and a
 * sliding filter menu for branch, warehouse and period. The current filter lives in fields:
 * startDate and endDate as yyyy-MM-dd strings, plus the branch, sobId and warehouse ids and names.
 * initView fills these from today or from intent extras, wires the listeners and sends the first
 * request. After that, the date arrows, the menu's finish and clear buttons and picker results
 * update the fields and call requestSaleReport again. A successful ACT_ProductSaleReport reply
 * reaches handle, which fills the summary and closes the menu. The detail button passes the same
 * fields on to the next screen.
 */
package com.obbedor.wise.seller.activity.report.sale;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.ChooseTime;
import com.obbedor.app.core.views.SaleChart;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BusiStateDataRequester;
import com.obbedor.wise.seller.views.ReportDateChart;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleReportActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Built in initView and added to chart_view; its ReportDateChart drives the date arrows and
	 * the period they report.
	 */
	SaleChart saleChart = null;
	/**
	 * Both calendars start at the current time and move only when the intent carries
	 * StartTimeInMilli.
	 */
	Calendar startCalendar = Calendar
			.getInstance();
	Calendar endCalendar = Calendar
			.getInstance();
	/**
	 * The period sent with each request; initView sets both to today before the first request.
	 */
	String startDate = "",endDate="";
	ReportDateChart reportDateChart = null;
	private BusiStateDataRequester saleRequest = null;
	private String branchId = "";
	private String sobId="";
	/**
	 * Default labels until a branch or warehouse is picked.
	 */
	private String branchName = "全部门店";
	/**
	 * 0 and 1 rebind the chart to startCalendar, 2 shows a start~end range; set only from the
	 * ReportType extra.
	 */
	int reportType = 0;
	private View menuView = null;
	ChooseTime chooseTime = null;
	private String warehouseId="";
	private String warehouseName = "全部仓库";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sale_report);
		initView();
	}

	/**
	 * slidingMenu comes from initSlidingMenu and must exist before menuView and its filter rows
	 * are read.
	 */
	private void initView(){
		TitleBarView titleBar= (TitleBarView) findViewById(R.id.titleBar);
		LinearLayout  dateChartView = (LinearLayout) findViewById(R.id.chart_view);
		slidingMenu = this.initSlidingMenu(R.layout.report_screen_list_menu);
		menuView = slidingMenu.getMenu();
		// Filter rows by user mode: mode 1 outside headquarters hides the branch picker and limits
		// warehouse search to the session branch; mode 1 at headquarters shows both; mode 2 hides
		// branch, warehouse and the top line; other modes hide only the branch picker.
		if(1 == PermissionUtil.getUserMode()){
			if(!AppSession.getInstance().isHeadquarter()) {
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId(AppSession.getInstance().getBranchId());
				((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setLineVisible(false);
			}else{
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
				((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setLineVisible(true);
			}
		}else if(2 == PermissionUtil.getUserMode()){
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			menuView.findViewById(R.id.warehouse_search).setVisibility(View.GONE);
			menuView.findViewById(R.id.topline).setVisibility(View.GONE);
		}
		else{
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setLineVisible(false);
		}
		chooseTime = (ChooseTime) menuView.findViewById(R.id.choose_time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		startDate = sdf.format(new Date(startCalendar.getTimeInMillis()));
		// Start and end both default to today, giving a one-day report.
		endDate = startDate;
		// These locals shadow the String fields of the same names, so from here on the fields are
		// reached as this.startDate and this.endDate.
		Date startDate = null;
		Date endDate = null;
		chooseTime.setTimeType(1);
		titleBar.setTitle("销售报表");
		titleBar.setRightSecondButton(R.drawable.title_filter_btn,
				new FilterClickListener(this) ,"销售搜索");

		saleChart = new SaleChart(this);
		reportDateChart = saleChart.getReportDateChart();
		// A branch passed in presets both the filter fields and the value shown by the branch
		// picker.
		if(getIntent().hasExtra("BranchId"))
		{
			branchId = getIntent().getStringExtra("BranchId");
			branchName = PermissionUtil.getIntentString(getIntent(),"BranchName");
			sobId = PermissionUtil.getIntentString(getIntent(),"SOBId");
			SearchDropDownView branch =((SearchDropDownView)menuView.findViewById(R.id.branch));
			branch.setValue(branchId, branchName);
		}

		// A period passed in replaces today; a missing EndTimeInMilli falls back to 0
		// milliseconds.
		if (getIntent().hasExtra("StartTimeInMilli")) {
			long startTimeMilli = getIntent().getLongExtra("StartTimeInMilli",
					0);
			startCalendar.setTimeInMillis(startTimeMilli);
			long endTimeMilli= getIntent().getLongExtra("EndTimeInMilli",
					0);
			endCalendar.setTimeInMillis(endTimeMilli);

			int reportTypeExtra = getIntent().getIntExtra("ReportType", 0);
			startDate = new Date(startTimeMilli);
			endDate = new Date(endTimeMilli);
			this.startDate = sdf.format(startDate);
			this.endDate= sdf.format(endDate);

			// ReportType values other than 0, 1 and 2 leave reportType and the chart as they were,
			// though chooseTime still gets the raw value.
			if(reportTypeExtra==0){
				reportType = 0;
				reportDateChart.bindDate(startCalendar, reportType);
			}
			else if(reportTypeExtra==1)
			{
				reportType = 1;
				reportDateChart.bindDate(startCalendar, reportType);
			}
			else if(reportTypeExtra==2)
			{
				reportType = 2;
				// Type 2 shows the two formatted strings joined as "start~end" instead of binding
				// a calendar.
				reportDateChart.setStartEndDate(this.startDate+"~"+this.endDate);
			}
			this.chooseTime.restoreStateByDate(startCalendar, endCalendar, this.startDate,this.endDate, reportTypeExtra);
		}

		// Both arrows share one click logic; NextDateClickListener only swaps the step direction.
		LinearLayout previewsLl = reportDateChart.getPreviewsDateView();
		LinearLayout NextLl = reportDateChart.getNextDateView();
		previewsLl.setOnClickListener(new PreviousDateClickListener(this));
		NextLl.setOnClickListener(new NextDateClickListener(this));
		//销售图表
		dateChartView.addView(saleChart);
		findViewById(R.id.sale_detail).setOnClickListener(this);

		findViewById(R.id.clear_btn).setOnClickListener(new ClearButtonListener(this));

		// The row and the button inside it share finishListener, so a tap on either applies the
		// menu's period; setAddStatesFromChildren lets the row show the button's pressed state.
		LinearLayout llfinish_btn = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
		llfinish_btn.setOnClickListener(finishListener);
		llfinish_btn.setAddStatesFromChildren(true);
		Button finishBtn = (Button)menuView.findViewById(R.id.finish_btn);
		finishBtn.setOnClickListener(finishListener);

		// Created after all listeners are wired, so the first request runs with the filter fields
		// set above.
		saleRequest = new BusiStateDataRequester(this);
		requestSaleReport();
	}

	  /**
	   * Back closes an open filter menu and is consumed; otherwise the base class handles the key.
	   */
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
          boolean consumed = true;
          if ((keyCode == KeyEvent.KEYCODE_BACK)&& slidingMenu.isMenuShowing())
          {
          	slidingMenu.toggle();
          }
          else
          {
          	consumed = super.onKeyDown(keyCode, event);
          }
          return consumed;
	    }

	/**
	 * Takes the Data object of the reply; the SaleObj inside holds both the chart totals and the
	 * top product and client.
	 */
	private void showSaleSummary(JSONObject saleInfo) {
		try {
			JSONObject saleJObj = saleInfo.getJSONObject("SaleObj");
			// Only count, amount and gross profit go to the chart: count and amount preformatted
			// by toCount and toMoney, profit as received.
			JSONObject saleReportObj = new JSONObject();
			saleReportObj.put("SaleCount", StringUtils.toCount(PermissionUtil.getJsonString(
					saleJObj, "salesitems")));
			saleReportObj.put("SaleAmt", StringUtils.toMoney(PermissionUtil.getJsonString(
					saleJObj, "salesmoney")));
			saleReportObj.put("SaleProfitAmt", PermissionUtil.getJsonString(
					saleJObj, "salesgrossprofit"));

			saleChart.setData(saleReportObj);//初始化销售图

			String topmorenumproductname = PermissionUtil.getJsonString(
					saleJObj, "productname");
			String topmorenumproductsales = PermissionUtil.getJsonString(
					saleJObj, "productsalesmoney");

			String topclientproductname = PermissionUtil.getJsonString(
					saleJObj, "clientname");
			String topclientproductsales = PermissionUtil.getJsonString(
					saleJObj, "clientsalesmoney");

			TextView topProductNameTV = (TextView)findViewById(R.id.top_product_name);
			TextView topProductAmtTV = (TextView)findViewById(R.id.top_product_amt);
			TextView topClientNameTV = (TextView)findViewById(R.id.top_client_name);
			TextView topClientAmtTV = (TextView)findViewById(R.id.top_client_amt);
			// Only the top product name decides: when it is empty both rows show the no-sales
			// label and hide their amounts, even if a client name was returned.
			if (StringUtils.isEmpty(topmorenumproductname)) {
				topProductAmtTV.setVisibility(View.GONE);
				topClientAmtTV.setVisibility(View.GONE);
				topProductNameTV.setText("未发生销售");
				topClientNameTV.setText("未发生销售");
			} else {
				topProductAmtTV.setVisibility(View.VISIBLE);
				topClientAmtTV.setVisibility(View.VISIBLE);
				topProductNameTV.setText(topmorenumproductname);
				topClientNameTV.setText(topclientproductname);
				topProductAmtTV.setText(StringUtils.formatMoney(topmorenumproductsales));
				topClientAmtTV.setText(StringUtils.formatMoney(topclientproductsales));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After a reset, the branch and warehouse names become empty rather than the "all" labels set
	 * at construction. The dates become the picker's reset range (today) for the next request.
	 */
	final void resetFilters(){
		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId(
				(1 == PermissionUtil.getUserMode() && !AppSession.getInstance().isHeadquarter()) ? AppSession.getInstance().getBranchId() : "");
		((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("");
		// The picker is reset before its startDate and endDate are read below, so the next request
		// gets the reset range rather than the last picked one.
		chooseTime.clearSelfDefineDates();
		chooseTime.setTimeType(1);
		warehouseId = "";
		warehouseName = "";
		branchId="";
		branchName = "";
		sobId = "";
		startDate = chooseTime.startDate;
		endDate = chooseTime.endDate;
	}

	/**
	 * Every request passes through here: users not in mode 1, and mode 1 users outside
	 * headquarters, get the session branch whatever branchId held, so only mode 1 headquarters
	 * users report on a picked or empty branch.
	 */
	final void requestSaleReport(){
		if(PermissionUtil.getUserMode() !=1||
				(PermissionUtil.getUserMode() == 1&&!AppSession.getInstance().isHeadquarter())){
			branchId = AppSession.getInstance().getBranchId();
		}
		// A JSONException while building the request is only logged, and the screen keeps what it
		// showed.
		try {
			saleRequest.requestSaleReport(startDate, endDate,branchId,sobId,warehouseId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 with result 2 carries a picked branch, code 3 with an Id a picked
		// warehouse; a null result is ignored but still goes to the base class.
		if(data!=null){
			if(requestCode==2&&resultCode==2){
				branchId = PermissionUtil.getIntentString(data,"Id");
				branchName = PermissionUtil.getIntentString(data,"Name");
				sobId = PermissionUtil.getIntentString(data,"SOBId");
				SearchDropDownView branch =((SearchDropDownView)menuView.findViewById(R.id.branch));
				branch.setValue(branchId, branchName);
			}
			else if(3 == requestCode){
				if(data.hasExtra("Id"))
				{
					this.warehouseId = data.getStringExtra("Id");
					this.warehouseName = data.getStringExtra("Name");
					((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setValue(warehouseId, warehouseName);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Field initializers run at construction, before onCreate, so this listener exists when
	 * initView attaches it.
	 */
	private View.OnClickListener finishListener = new FinishClickListener(this);

	/**
	 * Only a successful ACT_ProductSaleReport reply updates the summary; the menu then closes if
	 * open, so applying a filter ends with the report in view.
	 */
	@Override
	public void handle(Object o, MessageType messageType) {
		try {
			if(o instanceof ServerResponse )
			{
				ServerResponse resp = (ServerResponse)o;
				if(resp.getData().getBoolean(ServerResponse.SUCCESS_KEY))
				{
					if("ACT_ProductSaleReport".equals(resp.getAction())){
						JSONObject jobj = resp.getData().getJSONObject(ServerResponse.DATA_KEY);
						showSaleSummary(jobj);

						if(slidingMenu.isMenuShowing()){
							slidingMenu.toggle();
						}
					}
				}else{
					// Any reply without success shows its message in a dialog, whatever its
					// action.
					this.sendMessageToActivity(resp.getData().getString(ServerResponse.MESSAGE_KEY), MessageType.SHOW_DIALOG);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.handle(o, messageType);
	}


	/**
	 * Opens sale detail with the current filter fields and the chart's period text; a branch or
	 * warehouse picked since the last request is passed on too.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sale_detail:
			Intent logicAction = new Intent();
			logicAction.setAction(IntentActions.ACTION_SALE_DETAIL);
			logicAction.putExtra("StartDate", startDate);
			logicAction.putExtra("EndDate", endDate);
			logicAction.putExtra("BranchId", branchId);
			logicAction.putExtra("BranchName", branchName);
			logicAction.putExtra("WarehouseId", warehouseId);
			logicAction.putExtra("WarehouseName", warehouseName);
			logicAction.putExtra("SOBId",sobId);
			logicAction.putExtra("Duration",reportDateChart.getDisplayText(false));
			startActivity(logicAction);
			break;
		}
	}	

	/** The filter button: opens or closes the filter menu. */
	static class FilterClickListener implements View.OnClickListener {
		final SaleReportActivity activity;

		FilterClickListener(SaleReportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.slidingMenu.toggle();
		}
	}

	/** The chart's previous arrow: shows the day (or month) before and its report. */
	static class PreviousDateClickListener implements View.OnClickListener {
		final SaleReportActivity activity;

		PreviousDateClickListener(SaleReportActivity activity) {
			this.activity = activity;
		}

		/**
		 * The chart moves its own date; the returned calendar is not used, and the new period is
		 * read back through getPeriod.
		 */
		Calendar step() {
			return activity.reportDateChart.getPreviewsDate();
		}

		@Override
		public void onClick(View v) {
			step();
			// period[0] and period[1] become the start and end of the next request.
			String[] period = activity.reportDateChart.getPeriod();
			activity.startDate = period[0];
			activity.endDate = period[1];
			activity.requestSaleReport();
		}
	}

	/** The chart's next arrow: shows the day (or month) after and its report. */
	static class NextDateClickListener extends PreviousDateClickListener {
		NextDateClickListener(SaleReportActivity activity) {
			super(activity);
		}

		@Override
		Calendar step() {
			// Only the direction changes; onClick is inherited, so the period read and request
			// stay identical for both arrows.
			return activity.reportDateChart.getNextDate();
		}
	}

	/** 清空: resets the filters, closes the menu and shows the report again. */
	static class ClearButtonListener implements View.OnClickListener {
		final SaleReportActivity activity;

		ClearButtonListener(SaleReportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Reset comes first so the request below is built from the cleared filter.
			activity.resetFilters();
			activity.slidingMenu.toggle();
			activity.requestSaleReport();
		}
	}

	/** 完成 in the filter menu: the period picked there, then the report. */
	static class FinishClickListener implements View.OnClickListener {
		final SaleReportActivity activity;

		FinishClickListener(SaleReportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Dates are copied from the picker before the request; branch and warehouse were
			// already stored by onActivityResult.
			activity.startDate = activity.chooseTime.startDate;
			activity.endDate = activity.chooseTime.endDate;
			activity.requestSaleReport();
			activity.slidingMenu.toggle();
		}
	}
}
