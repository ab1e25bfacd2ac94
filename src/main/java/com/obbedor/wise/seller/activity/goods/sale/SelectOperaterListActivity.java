/*
 * Lets the user pick a handler from one of two tabbed lists, employees (tab 0) or shop guides (tab
 * 1), and returns the choice with result code 3. The IsEmployee extra picks the starting tab and
 * is read before super.onCreate, so isEmployee is already set when the base class's creation runs.
 * requestData queries the current tab's list through BorrowInService, using that tab's page number
 * and loading flag, and handle passes successful responses to onDataLoaded. Switching tabs by
 * button or swipe updates isEmployee and reloads only while that tab's loading flag is still
 * false.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.adapter.AmountKeys;
import com.obbedor.wise.seller.adapter.OperaterAdapter;
import com.obbedor.wise.seller.adapter.OperaterFields;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectOperaterListActivity extends BaseTabListActivity implements View.OnClickListener{
	private ViewPager viewPager;
	private TitleBarView titleBar;
	private boolean isEmployee = true;
	private ImageView employeeSelectIcon;
	private ImageView shopguideSelectIcon;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		isEmployee = getIntent().getBooleanExtra("IsEmployee", true);
		super.onCreate(savedInstanceState);
		initScreen();
		requestData();
	}
	
	private void initScreen() {
		employeeSelectIcon = (ImageView)findViewById(com.obbedor.wise.seller.R.id.employee_select);
		shopguideSelectIcon = (ImageView)findViewById(com.obbedor.wise.seller.R.id.shopguide_select);
		updateTabs();
		viewPager = (ViewPager) findViewById(com.obbedor.wise.seller.R.id.vPager);
		titleBar = (TitleBarView) this.findViewById(com.obbedor.wise.seller.R.id.titleBar);
		titleBar.setTitle("选择经手人");
		
		findViewById(com.obbedor.wise.seller.R.id.employee_btn).setOnClickListener(this);
		findViewById(com.obbedor.wise.seller.R.id.shopguide_btn).setOnClickListener(this);
		
		// Created here, before onCreate calls requestData, which uses it.
		dataService = new BorrowInService(this);
	}
	
	/**
	 * The selected tab shows its marker icon and tab_select_line text colour; the other tab is
	 * hidden and black.
	 */
	private void updateTabs(){
		if(isEmployee){
			employeeSelectIcon.setVisibility(View.VISIBLE);
			shopguideSelectIcon.setVisibility(View.GONE);
			((Button)findViewById(com.obbedor.wise.seller.R.id.employee_btn)).setTextColor(this.getResources().getColor(com.obbedor.wise.seller.R.color.tab_select_line));
			((Button)findViewById(com.obbedor.wise.seller.R.id.shopguide_btn)).setTextColor(this.getResources().getColor(com.obbedor.wise.seller.R.color.black));
		}else{
			employeeSelectIcon.setVisibility(View.GONE);
			shopguideSelectIcon.setVisibility(View.VISIBLE);
			((Button)findViewById(com.obbedor.wise.seller.R.id.employee_btn)).setTextColor(this.getResources().getColor(com.obbedor.wise.seller.R.color.black));
			((Button)findViewById(com.obbedor.wise.seller.R.id.shopguide_btn)).setTextColor(this.getResources().getColor(com.obbedor.wise.seller.R.color.tab_select_line));
		}
	}

	/**
	 * The pager opens on the tab that matches isEmployee.
	 */
	@Override
	public void initData() {
		//获取上一次选择的项目
		if(isEmployee)
			currentTab = 0;
		else 
			currentTab = 1;
		viewPager = (ViewPager) findViewById(com.obbedor.wise.seller.R.id.vPager);
        LayoutInflater mInflater = getLayoutInflater();
        // Both pages use the same list layout; index 0 is the employee page and index 1 the
        // shop-guide page, matching the positions in TabPageListener.
        viewList.add(mInflater.inflate(com.obbedor.wise.seller.R.layout.custom_supplier_inner_list, null));  
        viewList.add(mInflater.inflate(com.obbedor.wise.seller.R.layout.custom_supplier_inner_list, null));  

        viewPager.setAdapter(new TabPagerAdapter(viewList));
        viewPager.setCurrentItem(currentTab);
        viewPager.setOnPageChangeListener(new TabPageListener());
	}

	BorrowInService dataService = null;
	@Override
	public void reload() {
		
		super.reload();
	}
	
	@Override
	public int getLayoutId() {
		return com.obbedor.wise.seller.R.layout.select_operater_list;
	}
	
	@Override
	public void requestData() {
		try {
			// The warehouse stays empty without the extra; the branch falls back to the session's
			// branch.
			String warehouseId = "";
			if(getIntent().hasExtra("WarehouseId"))
				warehouseId = getIntent().getStringExtra("WarehouseId");
			String branchId = "";
			if(getIntent().hasExtra("BranchId")){
				branchId = getIntent().getStringExtra("BranchId");
			}else{
				branchId = AppSession.getInstance().getBranchId();
			}
			// The employee query passes the VerifyWarehousePerm extra (default false) and "" as
			// its last argument. The shop-guide query always passes false and "1".
			if(isEmployee){
				loading0 = true;
				boolean verifyWarehousePerm = false;
				if(getIntent().hasExtra("VerifyWarehousePerm"))
					verifyWarehousePerm = getIntent().getBooleanExtra("VerifyWarehousePerm",false);
				dataService.queryOperaterList(warehouseId,"",pageNo0,AppConstants.PAGE_SIZE,branchId,"0",verifyWarehousePerm,"");
			}else{
				loading1 = true;
				dataService.queryOperaterList(warehouseId,"",pageNo1,AppConstants.PAGE_SIZE,branchId,"0",false,"1");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		// Taken from the caller, so the adapter can mark the previous choice.
		selectedId = getIntent().getStringExtra("SelectedId");
		if(isEmployee){
			return new OperaterAdapter(this, dataList0, selectedId);
		}else{
			return new OperaterAdapter(this, dataList1, selectedId);
		}
	}

	@Override
	public void prepareViews() {
		// Both tabs use the same seven field names; only the current tab's list is refilled.
		if(isEmployee){
			fieldNames0.clear();
			fieldNames0.add(OperaterFields.USER_ID);
			fieldNames0.add(OperaterFields.USER_NAME);
			fieldNames0.add(OperaterFields.BRANCH_ID);
			fieldNames0.add(OperaterFields.BRANCH_NAME);
			fieldNames0.add(OperaterFields.TELEPHONE);
			fieldNames0.add(OperaterFields.OPERATER_ID);
			fieldNames0.add(OperaterFields.OPERATER_NAME);
		}else{
			fieldNames1.clear();
			fieldNames1.add(OperaterFields.USER_ID);
			fieldNames1.add(OperaterFields.USER_NAME);
			fieldNames1.add(OperaterFields.BRANCH_ID);
			fieldNames1.add(OperaterFields.BRANCH_NAME);
			fieldNames1.add(OperaterFields.TELEPHONE);
			fieldNames1.add(OperaterFields.OPERATER_ID);
			fieldNames1.add(OperaterFields.OPERATER_NAME);
		}
	}
	
	public class TabPageListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// Example: opened on employees, so loading0 is already true. The first swipe to tab 1
			// finds loading1 false, calls setupViews and reload, then sets both flags true, so
			// later swipes reload neither tab.
			switch(position){
			case 0:
				isEmployee = true;
				currentTab = 0;
				if(!loading0){
					setupViews();
					reload();
					loading0 = true;
					loading1 = true;
				}
				updateTabs();
				break;
			case 1:
				isEmployee = false;
				currentTab = 1;
				if(!loading1){
					setupViews();
					reload();
					loading0 = true;
					loading1 = true;
				}
				updateTabs();
				break;
			}
		}
	}
	
	private String selectedId = "";
	private String selectedName = "";
	@Override
	public void handle(Object data,MessageType messageType) {
		try {
			if(data instanceof ServerResponse){
				ServerResponse result = (ServerResponse)data;
				JSONObject json = result.getData();
				if(json.getBoolean(ServerResponse.IS_SUCCESS))
				{
					// User type 1 passes AmountKeys.AMOUNT to onDataLoaded; every other type
					// passes "".
					if(1==PermissionUtil.getUserType()){
						onDataLoaded(result,AmountKeys.AMOUNT);
					}else{
						onDataLoaded(result,"");
					}
				}
				else
				{
					String errorMsg = json.getString(ServerResponse.MESSAGE);
					sendMessageToActivity(errorMsg, MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The base handler runs for every message, including ones that are not ServerResponse.
		super.handle(data,messageType);
	}
	
	@Override
	public void onClick(View v) {
		// Changing the pager's item also triggers TabPageListener.onPageSelected, which handles
		// the loading.
		switch(v.getId()){
		case com.obbedor.wise.seller.R.id.employee_btn:
			currentTab = 0;
			isEmployee = true;
			updateTabs();
			viewPager.setCurrentItem(currentTab);
			break;
		case com.obbedor.wise.seller.R.id.shopguide_btn:
			currentTab = 1;
			isEmployee = false;
			updateTabs();
			viewPager.setCurrentItem(currentTab);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		try{
			// Taps during a refresh and positions past the end of the current list are ignored.
			if(checkRefreshing())
				return;
			if(isEmployee){
				if(position >= dataList0.size())
					return ;
				selectedId = ((Map) dataList0.get(position)).get(OperaterFields.OPERATER_ID).toString();
				selectedName = ((Map) dataList0.get(position)).get(OperaterFields.OPERATER_NAME).toString();
			}else{
				if(position >= dataList1.size())
					return ;
				selectedId = ((Map) dataList1.get(position)).get(OperaterFields.OPERATER_ID).toString();
				selectedName = ((Map) dataList1.get(position)).get(OperaterFields.OPERATER_NAME).toString();
			}
			
			String IsSellerChange = PermissionUtil.hasPermission(PermissionUtil.SELLER_CHANGE)?"1":"0";
			//如果不能切换经手人,且选择的经手人不是当前登录账号的经手人，就不能选择
			if(isEmployee&&"0".equals(IsSellerChange)&&!AppSession.getInstance().getEmployeeId().equals(selectedId)){
				ToastUtil.showMessage(this, "您没有查看他人单据权限，不能替他人代开单哦~", Toast.LENGTH_LONG);
			}else{
				returnResult();
			}
			
		}catch(Exception e){
			
		}
	}
	
	/**
	 * The caller receives the operator id and name and which tab they came from.
	 */
	private void returnResult(){
		Intent intent = new Intent();
		intent.putExtra("Id", selectedId);
		intent.putExtra("Name", selectedName);
		intent.putExtra("IsEmployee", isEmployee);
		setResult(3, intent);
		this.finish();
	}
}
