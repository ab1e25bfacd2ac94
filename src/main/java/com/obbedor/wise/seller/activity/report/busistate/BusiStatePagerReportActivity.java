/*
 * Shows a five-page, swipeable business-state report for the date range and branch passed in the
 * launching Intent. onCreate fills the header and fires the data queries through
 * BusiStateDataRequester. It then inflates each page and its chart into a ViewPager with dot
 * indicators, and shows a guide dialog once per stored flag. Replies come back through handle,
 * which picks the page to draw from the response action, and one reply sends a further query. Page
 * changes update the dots, the page title and selectedPage, which onClick uses to open the
 * matching detail report when the user holds the needed permission.
 */
package com.obbedor.wise.seller.activity.report.busistate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.adapter.ViewPagerAdapter;
import com.obbedor.app.core.common.Global;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.ProfitItem;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.app.core.views.WizardDialog;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BusiStateDataRequester;
import com.obbedor.wise.seller.views.AmtView;
import com.obbedor.wise.seller.views.BusinessStateSaleChart;
import com.obbedor.wise.seller.views.EmployeeSaleChart;
import com.obbedor.wise.seller.views.SaleProfitChart;
import com.obbedor.wise.seller.views.VipSaleChart;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusiStatePagerReportActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, ImageLoader.ImageLoadListener
{
	/**
	 * Prefix of the SharedPreferences flag that records that the guide was shown; showWizardOnce
	 * adds the current user id to it.
	 */
	public static String firstToMainFlagKey = "IS_FIRST_TO_MAIN_BSPRA";

	/**
	 * Each page's position in pageViews. These must match the order in which initPages adds the
	 * layouts, and setReportTitle and onClick use the same numbers as literals.
	 */
	private final int salePageIndex = 0;
	private int profitPageIndex = 1;
	private int accountPageIndex = 2;
	private final int vipPageIndex = 3;
	private final int employeePageIndex = 4;

	/**
	 * Read from the ReportType extra in initTitleBar, where 0, 1 and 2 choose the heading; it is
	 * also passed to the sale chart title and to the detail report.
	 */
	private int reportType = 0;
	private ViewPager pager = null;
	private ViewPagerAdapter pagerAdapter = null;
	private ImageView[] dots = null;
	private List pageViews = null;
	/**
	 * Index of the dot drawn as selected. It is separate from selectedPage, which onClick reads.
	 */
	private int currentPage;
	private int selectedPage = 0;
	private BusiStateDataRequester dataRequester = null;
	private BusinessStateSaleChart saleChart = null;
	private SaleProfitChart profitChart = null;
	private VipSaleChart vipChart = null;
	private EmployeeSaleChart employeeChart = null;
	/**
	 * Latest total-data reply, kept so it can be attached to the employee report; it is null until
	 * that reply arrives.
	 */
	private JSONObject totalData = null;
	WizardDialog wizardDialog = null;
	ImageLoader imageLoader = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.busi_state_view_pager);
		// initTitleBar must run before initPages, because it sets reportType from the Intent and
		// initPages passes reportType to the sale chart.
		initTitleBar();
		initPages();
		// Runs after initPages because the number of dots is taken from pageViews.
		initDots();
		showWizardOnce();
	}

	private void initTitleBar(){
		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		ImageView logoView = (ImageView)findViewById(R.id.logo);
		TextView contactNameView = (TextView)findViewById(R.id.contact_name);
		TextView dateView = (TextView)findViewById(R.id.date);

		setReportTitle(0);

		imageLoader = new ImageLoader(this);
		logoView.setImageBitmap(ToastUtil.getLogoBitmap(this));

		String startDate = PermissionUtil.getIntentString(getIntent(), "StartDate");
		String branchName = getIntent().getStringExtra("BranchName");

		// Editions 0 and 2 replace any BranchName extra with the company name.
		if(PermissionUtil.getEditionType() == 0 || PermissionUtil.getEditionType() == 2)
		{
			branchName = AppSession.getInstance().getCompanyName();
		}

		// An empty name falls back to the session contact name.
		if(StringUtils.isEmpty(branchName))
		{
			contactNameView.setText(AppSession.getInstance().getContactName());
		}
		else
		{
			contactNameView.setText(branchName);
		}

		// A missing extra gives 0, the daily heading; values other than 0, 1 and 2 leave the title
		// and date text unset.
		reportType = getIntent().getIntExtra("ReportType", 0);

		if(reportType == 0)
		{
			titleBarView.setTitle("日报");
			dateView.setText(startDate + "日报");
		}
		else if(reportType == 1)
		{
			titleBarView.setTitle("月报");
			dateView.setText(startDate + "月报");
		}
		else if(reportType == 2)
		{
			titleBarView.setTitle("年报");
			dateView.setText(startDate + "年报");
		}

		dataRequester = new BusiStateDataRequester(this);

		requestAllReportData();
	}

	//设置当前页的标题
	private void setReportTitle(int pageIndex){
		TextView reportNameView = (TextView)findViewById(R.id.report_name);
		Button viewDetailBtn = (Button) findViewById(R.id.view_detail);

		switch (pageIndex){
			case 0:
				reportNameView.setText("销售情况");
				viewDetailBtn.setVisibility(View.VISIBLE);
				break;
			case 1:
				reportNameView.setText("利润");
				viewDetailBtn.setVisibility(View.VISIBLE);
				break;
			case 2:
				reportNameView.setText("资金账户TOP5");
				viewDetailBtn.setVisibility(View.GONE);
				break;
			case 3:
				reportNameView.setText("客户销售分布");
				viewDetailBtn.setVisibility(View.VISIBLE);
				break;
			case 4:
				reportNameView.setText("业绩Top5");
				viewDetailBtn.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Reshapes the client sale rows for VipSaleChart.drawChart. Each SaleList entry's saleamt and
	 * clientname become SaleAmt and ClientName in a new ClientList, and ClientCount is set to an
	 * empty object. A missing SaleList makes getJSONArray throw, so the chart is not drawn; a null
	 * json is ignored.
	 */
	private void fillClientList(JSONObject json) {
		if(json != null) {
			try {
				json.put("ClientCount", new JSONObject());
				JSONArray clientList = new JSONArray();
				JSONArray saleList = json.getJSONArray("SaleList");

				if (saleList != null) {
					for (int i = 0; i < saleList.length(); i++) {
						JSONObject clientData = new JSONObject();
						JSONObject item = saleList.getJSONObject(i);
						clientData.put("SaleAmt", PermissionUtil.getJsonString(item, "saleamt"));
						clientData.put("ClientName", PermissionUtil.getJsonString(item, "clientname"));
						clientList.put(clientData);
					}
				}

				json.put("ClientList", clientList);

				vipChart.drawChart(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends five queries with the same BranchId, StartDate, EndDate and SOBId extras, differing
	 * only in the type number; handle sends one more type later. If one call throws, the queries
	 * after it are skipped.
	 */
	private void requestAllReportData() {
		String startDate = PermissionUtil.getIntentString(this.getIntent(),"StartDate");
		String endDate = PermissionUtil.getIntentString(this.getIntent(),"EndDate");
		String branchId = PermissionUtil.getIntentString(this.getIntent(),"BranchId");
		String sobId = PermissionUtil.getIntentString(this.getIntent(), "SOBId");
		try {
			dataRequester.queryReportData(branchId,startDate, endDate, sobId, 1);
			dataRequester.queryReportData(branchId, startDate, endDate, sobId, 7);
			dataRequester.queryReportData(branchId,startDate,endDate,sobId,2);
			dataRequester.queryReportData(branchId, startDate, endDate, sobId, 4);
			dataRequester.queryReportData(branchId, startDate, endDate, sobId, 5);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A disabled dot is drawn as selected. Out-of-range pages and the page already selected return
	 * early, so selecting the same page twice does nothing.
	 */
	private void selectDot(int page)
	{
		if (page < 0 || page > pageViews.size() - 1 || currentPage == page)
		{
			return;
		}
		dots[page].setEnabled(false);// 选中
		dots[currentPage].setEnabled(true);// 取消选中
		currentPage = page;
	}

	/**
	 * Fills the account page with the formatted AllAccountTotalAmt and one ProfitItem per
	 * AccountList entry. list_view is cleared first, so a repeated reply replaces the rows instead
	 * of appending to them.
	 */
	private void fillAccountProfit(JSONObject json)
	{
		LinearLayout listView = ((LinearLayout) ((View)pageViews.get(accountPageIndex)).findViewById(R.id.list_view));
		final AmtView totalAmt = (AmtView)((View)pageViews.get(accountPageIndex)).findViewById(R.id.total_amt);
		totalAmt.setAmtTextSize(24);
		listView.removeAllViews();


		String total = StringUtils.formatAmount(PermissionUtil.getJsonString(json, "AllAccountTotalAmt"));
		double currentTotal =  StringUtils.parseDouble(total);

		// ShowPercent is optional; when it is absent or not a boolean, percentages stay shown.
		boolean needShowPercent = true;
		if(json.has("ShowPercent")){
			try {
				needShowPercent = json.getBoolean("ShowPercent");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(needShowPercent){
			// A total of zero or below hides the percent image while keeping the percent row.
			if(currentTotal <= 0){
				((View)pageViews.get(accountPageIndex)).findViewById(R.id.percent_img).setVisibility(View.GONE);
			}
			((View)pageViews.get(accountPageIndex)).findViewById(R.id.total_amt_percent_ll).setVisibility(View.VISIBLE);
		}else{
			((View)pageViews.get(accountPageIndex)).findViewById(R.id.total_amt_percent_ll).setVisibility(View.GONE);
		}

		totalAmt.setAmount(total,getResources().getColor(R.color.text_color_two));

		try {
			// A missing AccountList throws here and leaves the list empty after the clear above.
			JSONArray jsonArray = json.getJSONArray("AccountList");
			if(jsonArray != null) {
				for(int i=0;i<jsonArray.length();i++) {
					ProfitItem item = new ProfitItem(this);
					try {
						JSONObject accountInfo = jsonArray.getJSONObject(i);
						// A row is labelled by accountname when present and by branchname
						// otherwise; an entry that cannot be read skips only that row.
						item.setItem(accountInfo.has("accountname")?PermissionUtil.getJsonString(accountInfo,"accountname"):PermissionUtil.getJsonString(accountInfo,"branchname"),
								PermissionUtil.getJsonString(accountInfo, "percent"), StringUtils.formatAmount(PermissionUtil.getJsonString(accountInfo, "accountamt")), needShowPercent);
						listView.addView(item);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pages are added in index order 0 to 4, and each chart is found by position right after its
	 * page is inflated, so reordering the adds breaks those lookups.
	 */
	private void initPages()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		pageViews = new ArrayList();
		pageViews.add(inflater.inflate(R.layout.busi_state_sale_inner,null));
		saleChart = (BusinessStateSaleChart) ((View)pageViews.get(salePageIndex)).findViewById(R.id.busi_state_sale_chart);
		pageViews.add(inflater.inflate(R.layout.busi_state_profit_inner, null));
		pageViews.add(inflater.inflate(R.layout.busi_state_account_inner, null));
		pageViews.add(inflater.inflate(R.layout.busi_state_vip_sale_inner, null));
		vipChart = (VipSaleChart) ((View)pageViews.get(vipPageIndex)).findViewById(R.id.vip_sale_chart);
		// The client page hides its own date chart and totals block.
		vipChart.getReportDateChart().setVisibility(View.GONE);
		vipChart.findViewById(R.id.total_data).setVisibility(View.GONE);
		String startDate = PermissionUtil.getIntentString(this.getIntent(),"StartDate");
		saleChart.setChartTitle(reportType,startDate);
		View employeeView = inflater.inflate(R.layout.busi_state_employee_inner, null);
		pageViews.add(employeeView);
		employeeChart = (EmployeeSaleChart) ((View)pageViews.get(employeePageIndex)).findViewById(R.id.employee_chart);

		pagerAdapter = new ViewPagerAdapter(pageViews, this);
		pager = (ViewPager)findViewById(R.id.busi_state_pager);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		// The profit chart is looked up after the adapter is set, which works because its page was
		// already inflated above.
		profitChart = (SaleProfitChart) ((View)pageViews.get(profitPageIndex)).findViewById(R.id.busi_state_profit_chart);
		profitChart.getReportDateChart().setVisibility(View.GONE);
		Button viewDetail = (Button) this.findViewById(R.id.view_detail);
		viewDetail.setOnClickListener(this);
	}

	/**
	 * Takes the indicator images from the children of ll in order, so ll needs at least five
	 * children; a missing child gives null and a NullPointerException on setEnabled.
	 */
	private void initDots()
	{
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
		dots = new ImageView[pageViews.size()];

		// 循环取得小点图片
		for (int i = 0; i < pageViews.size(); i++) {
			dots[i] = (ImageView) ll.getChildAt(i);
			dots[i].setEnabled(true);// 都设为未选中
		}

		currentPage = 0;
		dots[currentPage].setEnabled(false);// 设置为选中状态
	}

	/**
	 * The flag is committed before the dialog is built, so the guide is shown at most once for
	 * each key even if building it fails.
	 */
	private void showWizardOnce() {
		SharedPreferences pref = getSharedPreferences(Global.SHARED_PREFS_NAME,	Context.MODE_PRIVATE);
		String key = firstToMainFlagKey+ToastUtil.getCurrentUserId(this);
		// The stored key is suffix + firstToMainFlagKey + user id, so each user sees the guide
		// once.
		if (!pref.getBoolean(suffix+key, false)) {
			pref.edit().putBoolean(suffix + key, true).commit();
			wizardDialog = WizardDialog.create(this, 0, 220);
			Button completeBtn = (Button) wizardDialog.findViewById(R.id.complete_btn);
			completeBtn.setOnClickListener(new WizardCompleteClickListener(this));
			ImageView bigImg = (ImageView)wizardDialog.findViewById(R.id.newwizardzoom);
			bigImg.setOnClickListener(new WizardZoomClickListener(this));
			wizardDialog.show();
		}
	}

	@Override
	public void setLogoImage(ImageView iv, Drawable drawable, String imageUri) {
		if (drawable != null) {
			iv.setImageBitmap(ToastUtil.toLogoBitmap(imageLoader
					.drawableToBitmap(drawable)));
		} else {
			iv.setImageResource(R.drawable.default_logo);
		}
	}

	@Override
	public void handle(Object obj, MessageType type){
		try {
			if (obj instanceof ServerResponse)
			{
				ServerResponse response = (ServerResponse)obj;
				if (response.getResult().getBoolean(ServerResponse.IS_SUCCESS))
				{
					if("ACT_queryBusiStateSaleData".equals(response.getAction()))
					{
						JSONObject saleReport = response.getResult().getJSONObject(ServerResponse.DATA);
						JSONArray pointList = saleReport.getJSONArray("PointList");
						saleChart.drawChart(pointList);
					}
					else if("ACT_queryBusiStateTotalData".equals(response.getAction()))
					{
						// The totals are stored before the follow-up query below, so the employee
						// branch can read them.
						totalData = response.getResult().getJSONObject(ServerResponse.DATA);
						saleChart.setTotalData(totalData);

						String startDate = PermissionUtil.getIntentString(this.getIntent(),"StartDate");
						String endDate = PermissionUtil.getIntentString(this.getIntent(),"EndDate");
						String branchId = PermissionUtil.getIntentString(this.getIntent(),"BranchId");
						String sobId = PermissionUtil.getIntentString(this.getIntent(), "SOBId");

						// Type 6 is sent only from here, once totalData has been stored.
						dataRequester.queryReportData(branchId, startDate, endDate, sobId, 6);
					}
					else if("ACT_queryBusiStateProfitData".equals(response.getAction()))
					{
						JSONObject profitReport = response.getResult().getJSONObject(ServerResponse.DATA);
						profitChart.setData(profitReport);
					}
					else if("ACT_queryBusiStateMoneyData".equals(response.getAction()))
					{
						fillAccountProfit(response.getResult().getJSONObject(ServerResponse.DATA));
					}
					else if("ACT_queryBusiStateClientSaleData".equals(response.getAction()))
					{
						fillClientList(response.getResult().getJSONObject(ServerResponse.DATA));
					}
					else if("ACT_queryBusiStateEmployeeSaleData".equals(response.getAction()))
					{
						JSONObject employeeReport = response.getResult().getJSONObject(ServerResponse.DATA);
						// If this reply arrives with totalData still null, org.json's put with a
						// null value removes TotalData instead of adding it.
						employeeReport.put("TotalData",totalData);
						employeeChart.renderChart(employeeReport);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.handle(obj, type);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * Keeps the dots, the title and selectedPage in step with the swiped page.
	 */
	@Override
	public void onPageSelected(int arg0) {
		selectDot(arg0);
		setReportTitle(arg0);
		selectedPage = arg0;
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.view_detail){
			// 跳转详细报表
			long startTimeInMilli = this.getIntent().getLongExtra(
					"StartTimeInMilli", 0);
			long endTimeInMilli = this.getIntent().getLongExtra("EndTimeInMilli", 0);
			Intent intent = new Intent();
			intent.putExtra("StartTimeInMilli", startTimeInMilli);
			intent.putExtra("EndTimeInMilli", endTimeInMilli);
			intent.putExtra("ReportType", reportType);
			String wbId = PermissionUtil.getIntentString(this.getIntent(), "BranchId");
			String wbName = PermissionUtil.getIntentString(this.getIntent(),"BranchName");
			String sobId = PermissionUtil.getIntentString(this.getIntent(), "SOBId");

			// The branch extras are forwarded only when a BranchId was passed in.
			if (StringUtils.isNotEmpty(wbId))
			{
				intent.putExtra("BranchId", wbId);
				intent.putExtra("SOBId", sobId);
				intent.putExtra("BranchName", wbName);
			}

			switch(selectedPage){
				case 0:
					if (PermissionUtil.hasPermission("130102"))
					{
						intent.setAction(IntentActions.PRODUCT_SALE_REPORT);
						startActivity(intent);
					}
					else
					{
						ToastUtil.showToast(BusiStatePagerReportActivity.this,
								"您无商品销售报表权限", Toast.LENGTH_LONG);
					}
					break;
				case 1:
					if (PermissionUtil.hasPermission("130202"))
					{
						intent.setAction(IntentActions.PROFIT_REPORT);
						startActivity(intent);
					}
					else
					{
						ToastUtil.showToast(BusiStatePagerReportActivity.this,
								"您无利润报表权限", Toast.LENGTH_LONG);
					}
					break;
				case 3:
					// The client report uses the same permission code as page 0 and also sets
					// IsClient to true.
					if (PermissionUtil.hasPermission("130102"))
					{
						intent.setAction(IntentActions.CLIENT_SALE_REPORT);
						intent.putExtra("IsClient",true);
						startActivity(intent);
					}
					else
					{
						ToastUtil.showToast(BusiStatePagerReportActivity.this,
								"您无客户销售报表权限", Toast.LENGTH_LONG);
					}
					break;
				case 4:
					if (PermissionUtil.hasPermission("130203"))
					{
						intent.setAction(IntentActions.PERFORMANCE_REPORT);
						startActivity(intent);
					}
					else
					{
						ToastUtil.showToast(BusiStatePagerReportActivity.this,
								"您无业绩报表权限", Toast.LENGTH_LONG);
					}
					break;
			}
		}
	}

	/** The guide's finish button: closes it. */
	static class WizardCompleteClickListener implements View.OnClickListener {
		/**
		 * Used to reach wizardDialog, which showWizardOnce sets before attaching this listener.
		 */
		final BusiStatePagerReportActivity activity;

		WizardCompleteClickListener(BusiStatePagerReportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.wizardDialog.dismiss();
		}
	}

	/** A tap on the guide's picture: closes the guide too. */
	static class WizardZoomClickListener extends WizardCompleteClickListener {
		WizardZoomClickListener(BusiStatePagerReportActivity activity) {
			super(activity);
		}
	}
}
