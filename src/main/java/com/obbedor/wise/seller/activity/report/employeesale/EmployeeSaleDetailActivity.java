/*
 * Pages through one employee's sale and return bills for the period passed in the intent extras,
 * with a search by bill number or client. onCreate lets the base list class set up, then
 * initScreen wires the search button, fills the header and issues the first request. Each
 * requestData call sends the inherited pageNo, and handle unpacks each reply's BillList into the
 * shared dataList through onDataLoaded. searchKey is shared between the search listener and
 * requestData, so a new search takes effect through reload. Tapping a row opens the sale or return
 * detail with operations turned off.
 */
package com.obbedor.wise.seller.activity.report.employeesale;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.EmployeeSaleDetailAdapter;
import com.obbedor.wise.seller.service.BusiStateDataRequester;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 经手人销售详情列表
 */
public class EmployeeSaleDetailActivity extends BaseListActivity implements
		View.OnClickListener {

	/**
	 * Created in initScreen before the first requestData, which dereferences it.
	 */
	BusiStateDataRequester saleQuery = null;

	/**
	 * Search text. It stays empty until the search listener sets it, and it is trimmed when sent.
	 */
	String searchKey = "";

	TitleBarView titleBar = null;

	private void initScreen() {
		// titleBar must be assigned before fillHeader, which sets its title.
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setRightFirstButton(R.drawable.title_search_btn, new SearchClickListener(this),"搜索");
		fillHeader();
		saleQuery = new BusiStateDataRequester(this);
		requestData();
	}

	/**
	 * A UserType extra of "1" tags the name with (导购员) and titles the screen 导购员销售流水. Any other
	 * value titles it 员工销售流水 and adds (员工) unless the current user's type is 2. The branch row
	 * shows only for current user type 1 with branches enabled, and reads 全部门店 when no branch name
	 * was passed; otherwise the row is hidden.
	 */
	private void fillHeader() {
		String employee_name = PermissionUtil.getIntentString(getIntent(), "EmployeeName");
		String duration = PermissionUtil.getIntentString(getIntent(), "Duration");
		String branchName = PermissionUtil.getIntentString(getIntent(),"BranchName");
		TextView employee_name_et = (TextView) findViewById(R.id.employee_name);
		TextView duration_et = (TextView) findViewById(R.id.duration);
		TextView tv_branch = (TextView)findViewById(R.id.branch_warehousename);
		TextView tv_branchlabel = (TextView)findViewById(R.id.branch_warehousename_label);
		String usertype = PermissionUtil.getIntentString(getIntent(), "UserType");
		if("1".equals(usertype)){
			employee_name += "(导购员)";
			titleBar.setTitle("导购员销售流水");
		}else{
			if(2 != PermissionUtil.getUserType()) {
				employee_name += "(员工)";
			}
			titleBar.setTitle("员工销售流水");
		}
		employee_name_et.setText(employee_name);
		duration_et.setText(duration);
		if (1 == PermissionUtil.getUserType()) {
			if (AppSession.getInstance().isBranchEnabled()) {
				//门店
				tv_branchlabel.setText("门店：");
				if (!StringUtils.isEmpty(branchName)) {
					tv_branch.setText(branchName);
				} else {
					tv_branch.setText("全部门店");
				}
			}else{
				//禁用门店
				findViewById(R.id.branch_warehousename_ll).setVisibility(View.GONE);
			}
		}else{
			findViewById(R.id.branch_warehousename_ll).setVisibility(View.GONE);
		}
	}

	@Override
	public void showEmptyState(boolean show) {
		// Swaps the pull-down list and the no-data view so that exactly one of them is visible.
		if (show) {
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		} else {
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	@Override
	public void reload() {
		super.reload();
	}

	@Override
	public int getLayoutId() {
		return R.layout.employee_sale_detail;
	}

	@Override
	public void requestData() {
		// Each call sends the intent's employee, period, branch and SOBId with the current search
		// key, the inherited pageNo and PAGE_SIZE rows, then hands on to the base class. A
		// JSONException while building the request is only logged.
		String employeeId = PermissionUtil.getIntentString(getIntent(), "UserId");
		String startDate = PermissionUtil.getIntentString(getIntent(), "StartDate");
		String endDate = PermissionUtil.getIntentString(getIntent(), "EndDate");
		String branchId = PermissionUtil.getIntentString(getIntent(),"BranchId");//门店ID
		String sobId = PermissionUtil.getIntentString(getIntent(),"SOBId");//账套ID
		try {
			saleQuery.queryEmployeeSaleDetail(startDate, endDate, searchKey.trim(), employeeId, branchId,pageNo,
                    AppConstants.PAGE_SIZE, sobId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		return new EmployeeSaleDetailAdapter(this, dataList);
	}

	@Override
	public void prepareViews() {

		// Registers the row keys; onItemClick later reads ID, SALE_TYPE, WRITE_BACK and SALE_NO
		// back from each row map.
		fieldNames.add(EmployeeSaleDetailAdapter.ID);
		fieldNames.add(EmployeeSaleDetailAdapter.BILL_LIST);
		fieldNames.add(EmployeeSaleDetailAdapter.SALE_NO);
		fieldNames.add(EmployeeSaleDetailAdapter.SALE_TYPE);
		fieldNames.add(EmployeeSaleDetailAdapter.AMOUNT);
		fieldNames.add(EmployeeSaleDetailAdapter.COUNT);
		fieldNames.add(EmployeeSaleDetailAdapter.CLIENT_NAME);
		fieldNames.add(EmployeeSaleDetailAdapter.UNIT_NAME);
		fieldNames.add(EmployeeSaleDetailAdapter.WRITE_BACK);
	}

	@Override
	public void handle(Object data, MessageType type) {
		try {
			if (data instanceof ServerResponse) {
				ServerResponse resp = (ServerResponse) data;
				JSONObject json = resp.getJson();
				if (json.getBoolean(ServerResponse.KEY_SUCCESS)) {
					if ("ACT_EmployeePerformanceDetailReport"
							.equals(resp.getAction())) {
						// The bills arrive at Data.BillList and are copied into the response's
						// top-level KEY_DATA entry before the response goes to onDataLoaded.
						json = json.getJSONObject("Data");
						JSONArray jArray = json.getJSONArray("BillList");
						resp.getJson().put(ServerResponse.KEY_DATA, jArray);
						onDataLoaded(resp, EmployeeSaleDetailAdapter.BILL_LIST);
					} 
				} else {
					String msg = json.getString(ServerResponse.KEY_MESSAGE);
					sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initScreen();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position,
			long id) {
		// Taps are ignored while a pull refresh is running, and positions at or past
		// dataList.size() have no bill behind them.
		if (isPullRefreshing()) {
			return;
		}
		if (position < dataList.size()) {
			String saleType = PermissionUtil.getMapString(dataList.get(position), EmployeeSaleDetailAdapter.SALE_TYPE);
			String saleId = PermissionUtil.getMapString(dataList.get(position), EmployeeSaleDetailAdapter.ID);
			String strwriteBack = PermissionUtil.getMapString(dataList.get(position), EmployeeSaleDetailAdapter.WRITE_BACK);
			String saleNo = PermissionUtil.getMapString(dataList.get(position), EmployeeSaleDetailAdapter.SALE_NO);
			Intent it = new Intent();
			// SaleType "3" opens the sale detail with its number and write-back flag. Every other
			// value, including an empty one, opens the return detail and sends the same id as
			// ReturnId. Both open with CanOperate false.
			if ("3".equals(saleType)) {
				it.setAction(IntentActions.SALE_DETAIL);
				it.putExtra("SaleId", saleId);
				it.putExtra("WriteBack", strwriteBack);
				it.putExtra("SaleNo", saleNo);
				it.putExtra("CanOperate", false);
				startActivity(it);
			} else {
				it.setAction(IntentActions.RETURN_DETAIL);
				it.putExtra("ReturnId", saleId);
				it.putExtra("CanOperate", false);
				startActivity(it);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			int position, long arg3) {
		// Long presses are consumed while refreshing and on bill rows, so nothing else handles
		// them there; only positions past the data return false.
		if (isPullRefreshing()) {
			return true;
		}
		if (position < dataList.size()) {
			return true;
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press closes an open search box; only a later one leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && titleBar.getSearchIsShow()) {
			titleBar.hideSearch();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** The search button: opens the search box; pressed again, lists the bills matching its text. */
	static class SearchClickListener implements View.OnClickListener {
		final EmployeeSaleDetailActivity activity;

		SearchClickListener(EmployeeSaleDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The first press only opens the search box with its hint.
			if (!activity.titleBar.getSearchIsShow()) {
				activity.titleBar.setSearchMode(true, "搜索单号、客户");
				return;
			}
			// Later presses take the box's text as searchKey and reload, and the requests that
			// follow carry it.
			activity.searchKey = activity.titleBar.getSearchValue();
			activity.reload();
		}
	}
}
