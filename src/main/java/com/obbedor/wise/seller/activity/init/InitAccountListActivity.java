/*
 * Lists accounts with their beginning balances a page at a time and opens an account's detail when
 * a row is tapped. onCreate builds the services and title bar, then sends the first query. Replies
 * arrive in handle, which hands successful account-list responses to the base list's onDataLoaded
 * and shows a dialog for failures. The title bar's search button and the back key share the search
 * box: searchKey holds the trimmed search text and is sent with every page query, and back closes
 * an open search box before leaving the screen.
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
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.AccountListAdapter;
import com.obbedor.wise.seller.adapter.AmountKeys;
import com.obbedor.wise.seller.service.AccountSelectRequest;
import com.obbedor.wise.seller.service.BorrowInService;


import org.json.JSONException;

/**
 * 期初账户余额列表
 *
 */
public class InitAccountListActivity extends BaseListActivity {
	@SuppressWarnings("unused")
	private String logTag = "InitAccountListActivity";

	AccountSelectRequest accountService = null;
	BorrowInService balanceService = null;

	/**
	 * Sent with every page query; empty until a search is run, and kept across pages so paging
	 * stays within the search.
	 */
	String searchKey = "";

	TitleBarView titleBar = null;

	/**
	 * 初始化服务与标题栏
	 */
	private void initScreen() {
		// This only creates the services and sets up the title bar. It must run
		// before requestData, which uses accountService.
		balanceService = new BorrowInService(InitAccountListActivity.this);
		accountService = new AccountSelectRequest(InitAccountListActivity.this);

		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("期初账户余额");
		titleBar.setRightFirstButton(R.drawable.title_search_btn,
				new InitAccountSearchListener(InitAccountListActivity.this), "查询账户");
	}

	/**
	 * 控制无数据时的界面显示
	 */
	@Override
	public void showEmptyState(boolean isEmpty) {
		// Exactly one of the list and the no-data view is visible at a time.
		if (isEmpty) {
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		} else {
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	/**
	 * 重新载入
	 */
	@Override
	public void reload() {
		super.reload();
		
	}

	@Override
	public int getLayoutId() {
		return R.layout.bank_account_list;
	}


	@Override
	public void requestData() {
		try {
			// A JSONException while building the request is only printed; super.requestData runs
			// either way.
			accountService.queryAccountList(searchKey,pageNo, AppConstants.PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		return new AccountListAdapter(InitAccountListActivity.this, dataList);
	}

	@Override
	public void prepareViews() {
		// The keys listed here include ACCOUNT_ID, which onItemClick reads from the tapped row.
		fieldNames.add(AccountListAdapter.ACCOUNT_ID);
		fieldNames.add(AccountListAdapter.ACCOUNT_NAME);
		fieldNames.add(AccountListAdapter.ACCOUNT_CODE);
		fieldNames.add(AccountListAdapter.BANK_NAME);
		fieldNames.add(AccountListAdapter.BANK_ACCOUNT_NO);
		fieldNames.add(AccountListAdapter.CREATE_TIME);
		fieldNames.add(AccountListAdapter.REMARK);
		fieldNames.add(AccountListAdapter.INIT_AMOUNT);
		fieldNames.add(AccountListAdapter.INIT_AMOUNT_TOTAL);
		fieldNames.add(AccountListAdapter.INIT_DEBT_TOTAL);
		fieldNames.add(AccountListAdapter.INIT_BALANCE);
		fieldNames.add(AccountListAdapter.USER_NAME);
		fieldNames.add(AccountListAdapter.TOTAL_AMOUNT);
}

	@Override
	public void handle(Object msg, MessageType msgType) {
		try {
			if (msg instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) msg;
				// A reply whose success flag is false shows its message in a dialog; a missing
				// flag or message throws JSONException, which is only printed.
				if (response.getData().getBoolean(
						ServerResponse.IS_SUCCESS) == true) {
					// Successful replies for any other action are ignored.
					if (AccountSelectRequest.ACTION_ACCOUNT_LIST
							.equals(response.getAction())) {
						// Version type 1 passes TOTAL_AMOUNT as the second argument of
						// onDataLoaded; other versions pass an empty string.
						if(1 == PermissionUtil.getVersionType()){
					    	onDataLoaded(response,AccountListAdapter.TOTAL_AMOUNT);
					    }else{
					    	onDataLoaded(response,"");
					    }
					}
				} else {
					sendMessageToActivity(response.getData().getString(
							ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before requestData: accountService stays null until initScreen creates it.
		initScreen();

		requestData();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		if (!isPullRefreshing()) {
			// Positions at or past dataList.size() are ignored, so only loaded rows open a detail
			// screen.
			if (arg2 < dataList.size()) {
				LogUtil.debug("TAG",""+dataList.get(arg2));
				Object accountId = dataList.get(arg2).get(AccountListAdapter.ACCOUNT_ID);
				Intent intent = new Intent();
				intent.setAction(IntentActions.INIT_ACCOUNT_DETAIL);
				// The detail screen receives the row's total amount, its account id as a string,
				// and CanOperate set to true.
				intent.putExtra("TotalAmt", PermissionUtil.getMapValue(
						dataList.get(arg2), AmountKeys.TOTAL_AMT));
				intent.putExtra("account_id", accountId.toString());
				intent.putExtra("CanOperate",true);
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open search box and reports the key as handled; only a back
			// press with no search box open reaches the base class, e.g. two presses with the box
			// open close it and then leave.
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
	static class InitAccountSearchListener implements View.OnClickListener {
		InitAccountListActivity activity;

		InitAccountSearchListener(InitAccountListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (!activity.titleBar.getSearchIsShow()) {
				activity.titleBar.setSearchMode(true, "查询账户");
				return;
			}
			// Trimming means a search of only spaces runs as an empty search key.
			activity.searchKey = activity.titleBar.getSearchValue().trim();
			activity.reload();
		}
	}
}
