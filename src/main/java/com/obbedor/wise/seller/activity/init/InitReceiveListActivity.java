/*
 * Lists clients' beginning receivable balances a page at a time and opens a client's
 * beginning-data detail when a row is tapped. onCreate creates the service and title bar and then
 * asks for the first page. handle gives successful client-receivable replies to the base list's
 * onDataLoaded and shows the server's message in a dialog for failures. searchKey comes from the
 * title bar's search box and is sent with every page query, and back closes an open search box
 * before it can leave the screen.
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
import com.obbedor.wise.seller.adapter.ReceivableListAdapter;
import com.obbedor.wise.seller.service.ClientPayableService;


import org.json.JSONException;

/**
 * 期初应收款列表
 *
 */
public class InitReceiveListActivity extends BaseListActivity {
	@SuppressWarnings("unused")
	private String logTag = "InitReceiveListActivity";

    ClientPayableService receivableService = null;

    /**
     * Goes with every page query; empty until the first search.
     */
    String searchKey = "";
    
    TitleBarView titleBar = null;
    
	/**
	 * 初始化服务与标题栏
	 */
	private void initScreen()
	{   
		receivableService = new ClientPayableService(InitReceiveListActivity.this);
		
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("期初应收欠款");
        titleBar.setRightFirstButton(R.drawable.title_search_btn,
        		new InitReceiveSearchListener(InitReceiveListActivity.this), "查询客户");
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
		// Shared with the payable list, so both screens use the same view ids.
		return R.layout.init_custom_supplier_list;
	}


	@Override
	public void requestData() {
		try {
    		// A JSONException while building the request is only printed, and super.requestData is
    		// still called.
    		receivableService.queryClientReceivableList(searchKey, pageNo, AppConstants.PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		super.requestData();
	}

	@Override
    public ArrayAdapter createAdapter(){
		return new ReceivableListAdapter(this,dataList);
	}
	
	@Override
    public void prepareViews(){
		// Clearing first keeps a second call from adding the same keys again.
		fieldNames.clear();
		fieldNames.add(ReceivableListAdapter.INIT_ID);
		fieldNames.add(ReceivableListAdapter.CLIENT_ID);
		fieldNames.add(ReceivableListAdapter.CLIENT_NAME);
		fieldNames.add(ReceivableListAdapter.CLIENT_CODE);
		fieldNames.add(ReceivableListAdapter.LINKMAN);
		fieldNames.add(ReceivableListAdapter.INIT_AMOUNT);
		fieldNames.add(ReceivableListAdapter.RECEIVED_AMOUNT);
		fieldNames.add(ReceivableListAdapter.REMAIN_AMOUNT);
		fieldNames.add(ReceivableListAdapter.CREATE_TIME);
	}

	@Override
	public void handle(Object msg, MessageType msgType){
		try {
			if (msg instanceof ServerResponse) {
    			ServerResponse response = (ServerResponse) msg;
    			// If the success flag is false the server message is shown in a dialog; a missing
    			// key raises JSONException, which is only printed.
    			if(response.getData().getBoolean(ServerResponse.IS_SUCCESS) == true)
    			{
					// Successful replies for any other action are left alone.
					if(ClientPayableService.ACTION_CLIENT_RECEIVABLE_LIST.equals(response.getAction()))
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
		// initScreen must come before requestData, or receivableService is still null.
		initScreen();

		requestData();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		try {
			if(!isPullRefreshing()){
				// A position with no row, or a row with no client id, throws inside the try; the
				// catch drops it and no screen opens.
				Object clientId = dataList.get(arg2).get(ReceivableListAdapter.CLIENT_ID);
				
				Intent intent = new Intent();
				// Same detail screen as the payable list; is_custom true tells it the id is a
				// client's.
				intent.setAction(IntentActions.INIT_CLIENT_SUPPLIER_DETAIL);
				intent.putExtra("Id", clientId.toString());
				intent.putExtra("is_custom", true);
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
    		// With the search box open, back only closes it and the key counts as handled; with it
    		// closed, back goes to the base class.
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
	static class InitReceiveSearchListener implements View.OnClickListener {
		InitReceiveListActivity activity;

		InitReceiveSearchListener(InitReceiveListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (!activity.titleBar.getSearchIsShow()) {
				activity.titleBar.setSearchMode(true, "查询客户");
				return;
			}
			// Trimming before reload means surrounding spaces never reach the query.
			activity.searchKey = activity.titleBar.getSearchValue().trim();
			activity.reload();
		}
	}
}
