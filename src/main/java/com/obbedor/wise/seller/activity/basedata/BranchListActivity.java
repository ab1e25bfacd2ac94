/*
 * Shows the stores as a paged list with search, add, open and delete, built on BaseListActivity's
 * paging. onCreate sets up the title bar and service, then asks for the first page; each query
 * sends the current keyword, page number and page size, and handle passes list replies to
 * onDataLoaded. Tapping a row opens the store screen with that store's id, while the add button
 * opens the same screen with no id. A long press stores the row's id in selectedBranchId, which
 * the confirm dialog then deletes, and the list is reloaded once the server confirms.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BranchListAdapter;
import com.obbedor.wise.seller.service.BorrowInService;


import org.json.JSONException;

public class BranchListActivity extends BaseListActivity implements View.OnClickListener{
	BorrowInService dataService = null;
	/**
	 * Sent with every page request, so it stays in force for later pages and reloads until the
	 * next search changes it.
	 */
	String keyword = "";
	TitleBarView titleBar = null;
	/**
	 * Written by row clicks and long presses and read by ConfirmDeleteListener, so a delete always
	 * targets the last row pressed.
	 */
	String selectedBranchId = "";
	

	private void initScreen(){
		dataService = new BorrowInService(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("门店列表");
		titleBar.setFirstRightButton(R.drawable.title_search_btn, new SearchClickListener(this), "查询门店");
		titleBar.setSecondRightButton(R.drawable.title_add_btn, new AddBranchClickListener(this), "新增门店");
	}
	
	@Override
	public void showEmptyState(boolean isEmpty) {
		// Shows either the list or the empty view, never both.
		if(isEmpty)
		{
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}
		else
		{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void reload()
	{	
		super.reload();
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.branch_list;
	}

	@Override
	public void requestData() {
		try {
			// A JSON error here is printed, and the base class's requestData still runs.
			dataService.queryBranchList(keyword,pageNo,AppConstants.PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}
	
	@Override
	public ArrayAdapter createAdapter() {
		BranchListAdapter adapter = new BranchListAdapter(this, dataList);
		return adapter;
	}
	
	@Override
	public void prepareViews() {
		fieldNames.add(BranchListAdapter.FIELD_BRANCH_NAME);
		fieldNames.add(BranchListAdapter.FIELD_BRANCH_CODE);
		fieldNames.add(BranchListAdapter.FIELD_CONTACT);
		
		fieldNames.add(BranchListAdapter.FIELD_BRANCH_ID);
		fieldNames.add(BranchListAdapter.FIELD_ADDRESS);
		fieldNames.add(BranchListAdapter.FIELD_PHONE);
		fieldNames.add(BranchListAdapter.FIELD_REMARK);
		fieldNames.add(BranchListAdapter.FIELD_CREATE_TIME);
		fieldNames.add(BranchListAdapter.FIELD_MANAGER);
		fieldNames.add(BranchListAdapter.FIELD_STATUS);
		fieldNames.add(BranchListAdapter.FIELD_EMAIL);
		fieldNames.add(BranchListAdapter.FIELD_FAX);
		fieldNames.add(BranchListAdapter.FIELD_ZIP);
		fieldNames.add(BranchListAdapter.FIELD_CITY);
		fieldNames.add(BranchListAdapter.FIELD_IS_DEFAULT);
		fieldNames.add(BranchListAdapter.FIELD_PROVINCE);
		fieldNames.add(BranchListAdapter.FIELD_DESCRIPTION);
	}
	
	@Override
	public void handle(Object event, MessageType handler) {
		try {
		if (event instanceof ServerResponse) {
			ServerResponse response = (ServerResponse) event;
			if (response.getData().getBoolean(ServerResponse.KEY_SUCCESS)) {
				String action = response.getAction();
				// The action strings must match those the service puts on its replies; any other
				// successful action is ignored.
				if ("ACT_Branch_QueryBranchList".equals(action)) {
					onDataLoaded(response,"");
				}
				else if("ACT_Branch_RemoveBranchById".equals(action)){
					// Shows the server's message, then reloads so the removed store leaves the
					// list.
					ToastUtil.showToast(this, response.getData().getString(ServerResponse.KEY_MESSAGE),Toast.LENGTH_LONG);
					reload();
				}
			} else {
				// Any failed reply shows the server's message in a dialog.
				sendMessageToActivity(response.getData()
						.getString(ServerResponse.KEY_MESSAGE),MessageType.SHOW_DIALOG);
			}

		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initScreen();
		requestData();
	}
	

	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int index, long id) {
		// Positions past the loaded data are ignored.
		if(index >= dataList.size())
			return;

		selectedBranchId = dataList.get(index).get(BranchListAdapter.FIELD_BRANCH_ID).toString();
		Intent intent = new Intent();
		intent.setAction(IntentActions.ACTION_BRANCH_DETAIL);
		intent.putExtra("BranchId",selectedBranchId);
		startActivity(intent);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int index,
			long id) {
		// Ignored while a pull refresh runs; true is returned either way, so the press is
		// consumed.
		if (!isPullRefreshing()) {
			if(index >= dataList.size())
				return false;

			selectedBranchId = String.valueOf(dataList.get(index).get(BranchListAdapter.FIELD_BRANCH_ID));
			// Only a store whose default flag reads "0" may be deleted; any other value shows an
			// alert instead.
			if("0".equals(dataList.get(index).get(BranchListAdapter.FIELD_IS_DEFAULT).toString())){
				confirm("确定要删除选中的门店吗？", new ConfirmDeleteListener(this));
			}else{
				alert("默认门店不允许删除");
			}
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back first closes an open search box; only when it is closed does the base class handle
		// the key.
		if(keyCode == KeyEvent.KEYCODE_BACK && titleBar.getSearchIsShow()){
			titleBar.hideSearch();
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * The title bar's search button: opens the search box, or, when it is open, searches by its
	 * text from the first page.
	 */
	static class SearchClickListener implements View.OnClickListener {
		BranchListActivity activity;

		SearchClickListener(BranchListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (!activity.titleBar.getSearchIsShow()) {
				activity.titleBar.setSearchMode(true, "请输入门店名称/编号");
				return;
			}
			// The trimmed search text becomes the keyword for the reload.
			activity.keyword = activity.titleBar.getSearchValue().trim();
			activity.reload();
		}
	}

	/**
	 * Opens the store screen for a new store.
	 */
	static class AddBranchClickListener implements View.OnClickListener {
		BranchListActivity activity;

		AddBranchClickListener(BranchListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction(IntentActions.ACTION_BRANCH_DETAIL);
			activity.startActivity(intent);
		}
	}

	/**
	 * Deletes the long-pressed store once the user confirms.
	 */
	static class ConfirmDeleteListener implements DialogInterface.OnClickListener {
		BranchListActivity activity;

		ConfirmDeleteListener(BranchListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// The server's reply comes back to handle as ACT_Branch_RemoveBranchById; a JSON
				// error here is printed and nothing is sent.
				activity.dataService.removeBranch(activity.selectedBranchId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
