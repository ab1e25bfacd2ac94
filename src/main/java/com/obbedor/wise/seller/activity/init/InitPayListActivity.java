/*
 * Lists suppliers' beginning payable balances a page at a time and opens a supplier's
 * beginning-data detail when a row is tapped. onCreate builds the service and title bar, then
 * sends the first query. handle passes successful supplier-payable replies to the base list's
 * onDataLoaded and shows the server message in a dialog otherwise. searchKey, set from the title
 * bar's search box, goes with every page query, and back closes an open search box before leaving
 * the screen.
 */
package com.obbedor.wise.seller.activity.init;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.SupplierPayableAdapter;
import com.obbedor.wise.seller.service.SupplierService;


import org.json.JSONException;

/**
 * 期初应付款列表
 *
 */
public class InitPayListActivity extends BaseListActivity {
	@SuppressWarnings("unused")
	private String logTag = "InitPayListActivity";

    SupplierService supplierService = null;

    /**
     * Sent with every page query; empty until a search is run.
     */
    String searchKey = "";
    
    TitleBarView titleBar = null;
    
	/**
	 * 初始化服务与标题栏
	 */
	private void initScreen()
	{   
		supplierService = new SupplierService(InitPayListActivity.this);
		
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("期初应付欠款");
        titleBar.setRightFirstButton(R.drawable.title_search_btn,
        		new InitPaySearchListener(InitPayListActivity.this), "查询供应商");
	}

	/**
	 * 控制无数据时的界面显示
	 */
	@Override
	public void showEmptyState(boolean isEmpty) {
		if(isEmpty){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	@Override
	public int getLayoutId() {
		// The same layout as the receivable list.
		return R.layout.init_custom_supplier_list;
	}


	@Override
	public void requestData() {
		try {
    		// A JSONException while building the request is only printed; super.requestData runs
    		// either way.
    		supplierService.querySupplierPayableList(searchKey, pageNo, AppConstants.PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		super.requestData();
	}

	@Override
    public ArrayAdapter createAdapter(){
		return new SupplierPayableAdapter(this,dataList);
	}
	
	@Override
    public void prepareViews(){
		// Cleared first so a repeated call does not list the keys twice.
		fieldNames.clear();
		fieldNames.add(SupplierPayableAdapter.INIT_ID);
		fieldNames.add(SupplierPayableAdapter.SUPPLIER_ID);
		fieldNames.add(SupplierPayableAdapter.SUPPLIER_NAME);
		fieldNames.add(SupplierPayableAdapter.SUPPLIER_CODE);
		fieldNames.add(SupplierPayableAdapter.LINKMAN);
		fieldNames.add(SupplierPayableAdapter.INIT_AMOUNT);
		fieldNames.add(SupplierPayableAdapter.PAID_AMOUNT);
		fieldNames.add(SupplierPayableAdapter.REMAIN_AMOUNT);
		fieldNames.add(SupplierPayableAdapter.CREATE_TIME);
		fieldNames.add(SupplierPayableAdapter.REMARK);
	}

	@Override
	public void handle(Object msg,MessageType msgType){
		try {
			if (msg instanceof ServerResponse) {
    			ServerResponse response = (ServerResponse) msg;
    			// A false success flag shows the server message in a dialog; a missing key throws
    			// JSONException, which is only printed.
    			if(response.getData().getBoolean(ServerResponse.IS_SUCCESS) == true)
    			{
					// Successful replies for other actions are ignored.
					if(SupplierService.ACTION_SUPPLIER_PAYABLE_LIST.equals(response.getAction()))
					{
						onDataLoaded(response,"");
					}
				}else{
					sendMessageToActivity(response.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				}
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initScreen must come before requestData, or supplierService is still null.
		initScreen();

		requestData();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		try {
			if(!isPullRefreshing()){
				// A failure here, such as a position with no row or a row with no supplier id, is
				// caught below and nothing opens.
				Object supplierId = dataList.get(arg2).get(SupplierPayableAdapter.SUPPLIER_ID);
				
				Intent intent = new Intent();
				// The detail screen is shared with the receivable list; is_custom false marks the
				// id as a supplier's.
				intent.setAction(IntentActions.INIT_CLIENT_SUPPLIER_DETAIL);
				intent.putExtra("Id", supplierId.toString());
				intent.putExtra("is_custom", false);
				intent.putExtra("CanOperate",true);
				startActivity(intent);
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// Back first closes an open search box and reports the key handled; only a press with
    		// no box open reaches the base class.
    		if (titleBar.getSearchIsShow()) {
					titleBar.hideSearch();
					bRet = true;
			} else {
				bRet = super.onKeyDown(keyCode, event);
			}
    	} else {
    		bRet = super.onKeyDown(keyCode, event);
		}
	    return bRet;
	}

	/**
	 * The title bar's search button: opens the search box, or, when it is open, searches by its
	 * text from the first page.
	 */
	static class InitPaySearchListener implements View.OnClickListener {
		InitPayListActivity activity;

		InitPaySearchListener(InitPayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (!activity.titleBar.getSearchIsShow()) {
				activity.titleBar.setSearchMode(true, "查询供应商");
				return;
			}
			// The trimmed text replaces searchKey before reload, so the reload queries with the
			// new key.
			activity.searchKey = activity.titleBar.getSearchValue().trim();
			activity.reload();
		}
	}
}
