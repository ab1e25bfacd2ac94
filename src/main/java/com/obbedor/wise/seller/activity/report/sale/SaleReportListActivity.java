/*
 * Shows a two-tab sales report: one page of per-product rows and one of per-client rows, each
 * loaded page by page from the server for a date range, branch, warehouse and account set passed
 * in the launching intent. The tabType string ("0" product, "1" client) is the shared switch that
 * onCreate, the pager listener and the tab buttons set, and that requestData, createAdapter,
 * prepareViews, showEmptyState and onItemClick read to pick the class filter, page counter, row
 * list and views. Class-selection screens return a class id through onActivityResult, which stores
 * it and reloads. Tapping a row opens a product or client detail screen, carrying the row values
 * and the report's filters forward.
 */
package com.obbedor.wise.seller.activity.report.sale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.SaleReportAdapter;
import com.obbedor.wise.seller.service.BusiStateDataRequester;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SaleReportListActivity extends BaseTabListActivity implements
		View.OnClickListener {
	/**
	 * Search text sent with every list request.
	 */
	String keyword = "";
	/**
	 * Tab selector, "0" for products and "1" for clients; every per-tab branch in this class
	 * compares against it.
	 */
	String tabType = "0";
	TitleBarView titleBar;
	private BusiStateDataRequester reportRequester = null;

	private ViewPager viewPager;

	// 商品
	private ImageView productSelectImage;
	/**
	 * Product class filter for tab 0, set from the product class selection result.
	 */
	String productClassId = "";

	// 客户
	private ImageView customerSelectImage;
	/**
	 * Client class filter for tab 1, set from the client class selection result.
	 */
	String customerClassId = "";

	/**
	 * When non-empty, this text is offered as the last search instead of the title bar's current
	 * value.
	 */
	private String reservedText = "";
	/**
	 * True when the launching intent carries an IsClient extra; it selects the client tab and the
	 * millisecond-based date handling.
	 */
	boolean isClient = false;

	String startDate = "";
	String endDate = "";
	/**
	 * Period label for the title and the detail screen; set only on the client path of
	 * initDateRange and otherwise filled lazily in onItemClick.
	 */
	String duration="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These fields are read before super.onCreate, so any overridden hook the base class runs
		// during its own onCreate already sees the client tab.
		if (this.getIntent().hasExtra("IsClient")) {
			isClient = this.getIntent().getBooleanExtra("IsClient", false);
			tabType = "1";
		}
		super.onCreate(savedInstanceState);
		initScreen();
		// The first request runs only after initScreen, because it needs reportRequester and the
		// dates set there.
		requestData();
	}

	private void initScreen()
	{
		// setupTabViews must run first because it assigns titleBar, which initDateRange and the
		// search button below use.
		setupTabViews();
		initDateRange();
		titleBar.setRightFirstButton(R.drawable.title_search_btn, new searchSaleReportListener(), "搜索");

		((Button) findViewById(R.id.product_btn)).setOnClickListener(this);
		((Button) findViewById(R.id.customer_btn)).setOnClickListener(this);

		// Requester that sends the report queries; its answers come back through handle.
		reportRequester = new BusiStateDataRequester(this);
	}
	
	/**
	 * Looks up the title bar and the two tab markers, then shows the marker, tab index and
	 * class-filter button matching isClient.
	 */
	private void setupTabViews() // 给界面上的控件绑定数据
	{
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		productSelectImage = (ImageView) findViewById(R.id.product_select);
		customerSelectImage = (ImageView) findViewById(R.id.customer_select);

		if (isClient) {
			// 客户
			productSelectImage.setVisibility(View.INVISIBLE);
			customerSelectImage.setVisibility(View.VISIBLE);
			setCurrentTab(1);
			// CustomerClassSearchListener opens client class selection with request code 111.
			titleBar.setRightSecondButton(R.drawable.classes, new CustomerClassSearchListener(),"客户分类搜索");
		} else {
			// 商品
			tabType = "0";
			productSelectImage.setVisibility(View.VISIBLE);

			customerSelectImage.setVisibility(View.INVISIBLE);
			setCurrentTab(0);
			// ProductClassSearchListener opens product class selection with request code 1.
			titleBar.setRightSecondButton(R.drawable.classes, new ProductClassSearchListener(),"商品分类搜索");
		}
	}

	/**
	 * Builds startDate, endDate and the title. On the client path the dates come from millisecond
	 * extras (a missing extra defaults to 0, the epoch) and are formatted as yyyy-MM-dd, and
	 * ReportType picks the label. On the other path the dates and label are copied as strings from
	 * the intent.
	 */
	private void initDateRange() {
		String tmpText;
		if(isClient){
			SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
			long startTimeInMilli = this.getIntent()
					.getLongExtra("StartTimeInMilli", 0);
			Date startTime = new Date(startTimeInMilli);
			startDate = ft.format(startTime);
			long endTimeInMilli = this.getIntent().getLongExtra("EndTimeInMilli",
					0);
			Date endTime = new Date(endTimeInMilli);
			endDate = ft.format(endTime);
			int type = this.getIntent().getIntExtra("ReportType", 0);
			Calendar c0 = Calendar.getInstance();
			Date d0 = new Date(c0.getTimeInMillis());
			// Day report: the start date is compared with today, then with the calendar moved back
			// one day for yesterday, and otherwise the start date itself is the label.
			if (type == 0) {
				String todayStr = ft.format(d0);
				if (startDate.equals(todayStr)) {
					duration = "今日";
				} else {
					c0.add(Calendar.DAY_OF_MONTH, -1);
					String yesterdayStr = ft.format(new Date(c0
							.getTimeInMillis()));
					if (startDate.equals(yesterdayStr)) {
						duration = "昨日";
					} else {
						duration = startDate;
					}
				}
			} else if (type == 1) {
				ft = new SimpleDateFormat("yyyy-MM");
				String s = ft.format(startTime);
				if (s.equals(ft.format(d0))) {
					duration = "本月";
				} else {
					c0.add(Calendar.MONTH, -1);
					if (s.equals(ft.format(new Date(c0.getTimeInMillis())))) {
						duration = "上个月";
					} else {
						duration = startDate + "~" + endDate;
					}
				}
			} else if (type == 2) {
				// Range report always shows start~end. Any other ReportType leaves duration empty,
				// so the title is just the suffix.
				duration = startDate + "~" + endDate;
			}
			tmpText = duration+"销售";
			titleBar.setTitle(tmpText);
		}else{
			tmpText = PermissionUtil.getIntentString(getIntent(),"Duration");
			tmpText += "销售";
			titleBar.setTitle(tmpText);
			startDate = PermissionUtil.getIntentString(getIntent(),"StartDate");
			endDate = PermissionUtil.getIntentString(getIntent(),"EndDate");
		}
	}

	/**
	 * Rebuilds the list views for the current tab and then reloads its data.
	 */
	private void refreshData() {
		setupViews();
		reload();
	}

	public void setCurrentTab(int currentTab) {
		this.currentTab = currentTab;
	}

	/**
	 * Swaps the current tab's pull-down list and its no-data view; the other tab's views are left
	 * as they are.
	 */
	@Override
	public void showEmptyState(boolean b) {
		if (b) {
			if ("0".equals(tabType)) {
				firstPullDownView.setVisibility(View.GONE);
				noDataView0.setVisibility(View.VISIBLE);
			} else {
				secondPullDownView.setVisibility(View.GONE);
				noDataView1.setVisibility(View.VISIBLE);
			}
		} else {
			if ("0".equals(tabType)) {
				firstPullDownView.setVisibility(View.VISIBLE);
				noDataView0.setVisibility(View.GONE);
			} else {
				secondPullDownView.setVisibility(View.VISIBLE);
				noDataView1.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void initData() {
		// currentTab must match tabType before the pager is set up, so the pager opens on the tab
		// chosen in onCreate.
		if ("0".equals(tabType)) {
			setCurrentTab(0);
		} else {
			setCurrentTab(1);
		}
		viewPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater mInflater = getLayoutInflater();
		// Both pages use the same inner list layout; their index in viewList is the tab number (0
		// product, 1 client).
		View v1 = mInflater.inflate(R.layout.buy_report_inner_list, null);
		viewList.add(v1);

		View v2 = mInflater.inflate(R.layout.buy_report_inner_list, null);
		viewList.add(v2);

		viewPager.setAdapter(new TabPagerAdapter(viewList));

		viewPager.setCurrentItem(currentTab);
		viewPager.setOnPageChangeListener(new PageChangeListener());

	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Moves all tab-dependent state to the selected page: tabType, markers, search hint and
		 * class-filter button. Data is refreshed only when that tab's loading flag is false.
		 */
		@Override
		public void onPageSelected(int arg0) {
			switch (arg0) {
			case 0:
				tabType = "0";
				setCurrentTab(0);
				productSelectImage.setVisibility(View.VISIBLE);
				customerSelectImage.setVisibility(View.INVISIBLE);
				if (!loading0)
					refreshData();
				// Version type 2 gets a hint without the attribute search term.
				if (2 != PermissionUtil.getVersionType()) {
					titleBar.setSearchHint("搜索编号、名称、规格、属性");
				} else {
					titleBar.setSearchHint("搜索编号、名称、规格");
				}
				titleBar.setRightSecondButton(R.drawable.classes, new ProductClassSearchListener(),"商品分类搜索");
				break;
			case 1:
				tabType = "1";
				setCurrentTab(1);
				productSelectImage.setVisibility(View.INVISIBLE);
				customerSelectImage.setVisibility(View.VISIBLE);
				if (!loading1)
					refreshData();
				titleBar.setSearchHint("搜索客户编号、客户名称");
				titleBar.setRightSecondButton(R.drawable.classes, new CustomerClassSearchListener(),"客户分类搜索");
				break;

			default:
				break;
			}

		}

	}

	@Override
	public int getLayoutId() {
		return R.layout.sale_report_list;
	}

	/**
	 * Queries the current tab, using that tab's class filter and its own page counter (pageNo0 or
	 * pageNo1), so paging one tab does not move the other. A JSONException while building the
	 * request is printed, and super.requestData still runs.
	 */
	@Override
	public void requestData() {
		String branchId = PermissionUtil.getIntentString(getIntent(),"BranchId");
		String warehouseId = PermissionUtil.getIntentString(getIntent(),"WarehouseId");
		String sobId=PermissionUtil.getIntentString(getIntent(),"SOBId");
		try {if ("0".equals(tabType)) {
			reportRequester.querySaleReportList(productClassId, branchId,
										warehouseId, startDate, endDate, keyword,
										pageNo0, AppConstants.PAGE_SIZE, sobId,tabType);
		} else {
			reportRequester.querySaleReportList(customerClassId, branchId,
										warehouseId, startDate, endDate, keyword,
										pageNo1, AppConstants.PAGE_SIZE, sobId,tabType);
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		ArrayAdapter adapter;
		if ("0".equals(tabType)) {
			adapter = new SaleReportAdapter(this, dataList0, tabType);
		} else {
			adapter = new SaleReportAdapter(this, dataList1, tabType);
		}
		return adapter;
	}

	/**
	 * 商品
	 */
	class ProductClassSearchListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction(IntentActions.PRODUCT_CLASS_SELECT);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * 客户
	 */
	class CustomerClassSearchListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			startActivityForResult(new Intent(IntentActions.
					CLIENT_CLASS_SELECT), 111);

		}
	}

	class searchSaleReportListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The hint is passed along so the search screen shows the same prompt as the current
			// tab.
			Map<String, String> data = new HashMap<String, String>();
			data.put(TitleBarView.SearchEditTextHint, titleBar.getSearchHint());
			if ("".equals(reservedText)) {
				data.put(TitleBarView.LastSearchText, titleBar.getSearchValue());
				titleBar.startSearch(SaleReportListActivity.this, data);
			} else {
				data.put(TitleBarView.LastSearchText, reservedText);
				titleBar.startSearch(SaleReportListActivity.this, data);
			}
		}
	}

	@Override
	public void prepareViews() {
		if ("0".equals(tabType)) {
			fieldNames0.clear();
			fieldNames0.add(SaleReportAdapter.BARCODE);
			fieldNames0.add(SaleReportAdapter.WAREHOUSE_NAME);
			fieldNames0.add(SaleReportAdapter.BRANCH_NAME);
			fieldNames0.add(SaleReportAdapter.PRODUCT_ID);
			fieldNames0.add(SaleReportAdapter.PRODUCT_IMG);
			fieldNames0.add(SaleReportAdapter.PRODUCT_NAME);
			fieldNames0.add(SaleReportAdapter.PRODUCT_SPEC);
			fieldNames0.add(SaleReportAdapter.RETURN_AMT);
			fieldNames0.add(SaleReportAdapter.RETURN_COUNT);
			fieldNames0.add(SaleReportAdapter.SALE_AMT);
			fieldNames0.add(SaleReportAdapter.SALE_AVERAGE);
			fieldNames0.add(SaleReportAdapter.SALE_COUNT);
			fieldNames0.add(SaleReportAdapter.SALE_PROFIT);
			fieldNames0.add(SaleReportAdapter.SALE_PROFIT_RATE);
			fieldNames0.add(SaleReportAdapter.TAX_AMT);
			fieldNames0.add(SaleReportAdapter.PRODUCT_PROPERTY);
			fieldNames0.add(SaleReportAdapter.UNIT_NAME);
			fieldNames0.add(SaleReportAdapter.PRODUCT_CODE);
			fieldNames0.add(SaleReportAdapter.IS_DECIMAL);
		} else {
			fieldNames1.clear();
			fieldNames1.add(SaleReportAdapter.RETURN_AMT);
			fieldNames1.add(SaleReportAdapter.RETURN_COUNT);
			fieldNames1.add(SaleReportAdapter.SALE_AMT);
			fieldNames1.add(SaleReportAdapter.SALE_AVERAGE);
			fieldNames1.add(SaleReportAdapter.SALE_COUNT);
			fieldNames1.add(SaleReportAdapter.SALE_PROFIT);
			fieldNames1.add(SaleReportAdapter.SALE_PROFIT_RATE);
			fieldNames1.add(SaleReportAdapter.TAX_AMT);
			fieldNames1.add(SaleReportAdapter.UNIT_NAME);
			fieldNames1.add(SaleReportAdapter.CLIENT_NAME);
			fieldNames1.add(SaleReportAdapter.CLIENT_ID);
			fieldNames1.add(SaleReportAdapter.CLIENT_SALE_COUNT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data != null){
			if (requestCode == 1) {
				productClassId = data.getStringExtra("ClassId");
				reload();
			} else if (111 == requestCode) {
				customerClassId = data.getStringExtra("ClassId");
				reload();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.product_btn:
			currentTab = 0;
			tabType = "0";
			productSelectImage.setVisibility(View.VISIBLE);
			customerSelectImage.setVisibility(View.INVISIBLE);
			setCurrentTab(0);
			viewPager.setCurrentItem(currentTab);
			break;
		case R.id.customer_btn:
			currentTab = 1;
			tabType = "1";
			productSelectImage.setVisibility(View.INVISIBLE);
			customerSelectImage.setVisibility(View.VISIBLE);
			setCurrentTab(1);
			viewPager.setCurrentItem(currentTab);
			break;

		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView parent,View view, int position, long id) {
		try {
			if (this.checkRefreshing()) {
				return;
			}
			String productImg, productName, barcode, tmpText, productId, saleCount, saleAmt, branchId, unitName;
			String saleAverage, saleProfit, saleProfitRate, branchName, returnCount, returnAmt, clientName, clientId, warehouseId, warehouseName, taxAmt, isDecimal;
			Intent intent = new Intent();
			if ("0".equals(tabType)) {
				productName = PermissionUtil.getMapString((Map) dataList0
						.get(position), SaleReportAdapter.PRODUCT_NAME);
				productId = PermissionUtil.getMapString((Map) dataList0.get(position),
						SaleReportAdapter.PRODUCT_ID);
				productImg = PermissionUtil.getMapString((Map) dataList0
						.get(position), SaleReportAdapter.PRODUCT_IMG);
				barcode = PermissionUtil.getMapString((Map) dataList0.get(position),
						SaleReportAdapter.BARCODE);
				tmpText = PermissionUtil.getMapString((Map) dataList0
						.get(position), SaleReportAdapter.SALE_COUNT);
				// Counts go through formatNumber before being passed on; amounts, prices and rates
				// are passed as read from the row map.
				saleCount = StringUtils.formatNumber(tmpText);// 销售数量
				saleAmt = PermissionUtil.getMapString((Map) dataList0
						.get(position), SaleReportAdapter.SALE_AMT);// 销售金额
				saleAverage = PermissionUtil.getMapString((Map) dataList0
						.get(position), SaleReportAdapter.SALE_AVERAGE);// 销售均价
				saleProfit = PermissionUtil.getMapString((Map) dataList0
						.get(position), SaleReportAdapter.SALE_PROFIT);// 毛利
				saleProfitRate = PermissionUtil.getMapString((Map) dataList0
						.get(position), SaleReportAdapter.SALE_PROFIT_RATE);// 毛利率
				tmpText = PermissionUtil.getMapString((Map) dataList0
						.get(position), SaleReportAdapter.RETURN_COUNT);
				returnCount = StringUtils.formatNumber(tmpText);// 退货数量
				returnAmt = PermissionUtil.getMapString((Map) dataList0
						.get(position), SaleReportAdapter.RETURN_AMT);// 退货金额
				unitName = PermissionUtil.getMapString((Map) dataList0
						.get(position), SaleReportAdapter.UNIT_NAME);
				taxAmt = PermissionUtil.getMapString((Map) dataList0
						.get(position), SaleReportAdapter.TAX_AMT);// 税额
				isDecimal = PermissionUtil.getMapString((Map) dataList0
						.get(position), SaleReportAdapter.IS_DECIMAL);
				intent.putExtra("ProductName", productName);
				intent.putExtra("ProductId", productId);
				intent.putExtra("ProductImg", productImg);
				intent.putExtra("Barcode", barcode);
				intent.putExtra("SaleCount", saleCount);
				intent.putExtra("SaleAmt", saleAmt);
				intent.putExtra("SaleAverage", saleAverage);
				intent.putExtra("SaleProfit", saleProfit);
				intent.putExtra("SaleProfitRate", saleProfitRate);
				intent.putExtra("ReturnCount", returnCount);
				intent.putExtra("ReturnAmt", returnAmt);
				intent.putExtra("UnitName", unitName);
				intent.putExtra("TaxAmt", taxAmt);
				intent.putExtra("IsDecimal", isDecimal);
				intent.putExtra("SOBId", PermissionUtil.getIntentString(getIntent(),"SOBId"));
				intent.setAction(IntentActions.
						PRODUCT_SALE_REPORT_DETAIL);
			} else {
				clientName = PermissionUtil.getMapString((Map) dataList1
						.get(position), SaleReportAdapter.CLIENT_NAME);
				clientId = PermissionUtil.getMapString((Map) dataList1.get(position),
						SaleReportAdapter.CLIENT_ID);
				// On the client tab the quantity comes from the client-specific sale count key,
				// not SALE_COUNT.
				tmpText = PermissionUtil.getMapString((Map) dataList1.get(position),
						SaleReportAdapter.CLIENT_SALE_COUNT);
				saleCount = StringUtils.formatNumber(tmpText);
				saleAmt = PermissionUtil.getMapString((Map) dataList1.get(position),
						SaleReportAdapter.SALE_AMT);
				returnAmt = PermissionUtil.getMapString((Map) dataList1
						.get(position), SaleReportAdapter.RETURN_AMT);
				unitName = PermissionUtil.getMapString((Map) dataList1
						.get(position), SaleReportAdapter.UNIT_NAME);
				saleProfit = PermissionUtil.getMapString((Map) dataList1
						.get(position), SaleReportAdapter.SALE_PROFIT);// 毛利
				saleProfitRate = PermissionUtil.getMapString((Map) dataList1
						.get(position), SaleReportAdapter.SALE_PROFIT_RATE);// 毛利率
				taxAmt = PermissionUtil.getMapString((Map) dataList1.get(position),
						SaleReportAdapter.TAX_AMT);
				intent.putExtra("UnitName", unitName);
				intent.putExtra("ClientName", clientName);
				intent.putExtra("SaleCount", saleCount);
				intent.putExtra("SaleAmt", saleAmt);
				intent.putExtra("SaleProfit", saleProfit);
				intent.putExtra("SaleProfitRate", saleProfitRate);
				intent.putExtra("ReturnAmt", returnAmt);
				intent.putExtra("ClientId", clientId);
				intent.putExtra("TaxAmt", taxAmt);
				intent.setAction(IntentActions.CLIENT_SALE_REPORT_DETAIL);
			}
			// saleCount and tmpText are reused here to hold the start and end dates from the
			// launching intent; their row values were already put into the intent above.
			saleCount = PermissionUtil.getIntentString(getIntent(), "StartDate");
			tmpText = PermissionUtil.getIntentString(getIntent(), "EndDate");
			// On the non-client path duration is still empty, so the Duration extra is used, and
			// it is kept in the field for later taps.
			if(StringUtils.isEmpty(duration)){
				duration = PermissionUtil.getIntentString(getIntent(), "Duration");
			}
			branchId = PermissionUtil.getIntentString(getIntent(), "BranchId");
			warehouseId = PermissionUtil.getIntentString(getIntent(), "WarehouseId");
			branchName=PermissionUtil.getIntentString(getIntent(), "BranchName");
			warehouseName=PermissionUtil.getIntentString(getIntent(), "WarehouseName");
			intent.putExtra("BranchName",branchName);
			intent.putExtra("WarehouseName",warehouseName);
			intent.putExtra("WarehouseId", warehouseId);
			intent.putExtra("StartDate", saleCount);
			intent.putExtra("EndDate", tmpText);
			intent.putExtra("BranchId", branchId);
			intent.putExtra("Duration", duration);
			startActivity(intent);
		} catch (Exception e) {

		}
	}

	@Override
	public void handle(Object obj, MessageType type) {
		try {
			if (obj instanceof ServerResponse) {
				ServerResponse sr = (ServerResponse) obj;
				if (sr.getData().getBoolean(ServerResponse.KEY_IS_SUCCESS)) {
					if ("ACT_ProductSaleListReport".equals(sr.getAction())) {
						JSONArray dataList = sr.getData().getJSONObject(
								"Data").getJSONArray(
								"DataList");
						sr.getData().put(ServerResponse.KEY_LIST, dataList);
						onDataLoaded(sr, "");
					}
				} else {
					sendMessageToActivity(sr.getData().getString(ServerResponse.KEY_MESSAGE),
							MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.handle(obj, type);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open search bar and consumes the key; only when no search is shown
		// does it reach the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (titleBar.getSearchIsShow()) {
				titleBar.hideSearch();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
