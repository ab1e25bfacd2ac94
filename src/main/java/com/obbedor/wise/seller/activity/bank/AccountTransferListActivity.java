/*
 * Lists account transfers page by page and lets the user search, add, open and void them. onCreate
 * builds the two request services and the title bar in initScreen, then calls requestData.
 * requestData sends the transfer-list query for the session's date range and the current keyword,
 * plus a state query. Responses come back through handle and are dispatched by action string: list
 * data goes to onDataLoaded, state to onQueryResult, and a void success triggers a reload. The
 * selectedId field is shared: item clicks and long presses set it, and VoidConfirmListener reads
 * it later.
 */
package com.obbedor.wise.seller.activity.bank;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.AccountTransferAdapter;
import com.obbedor.wise.seller.service.AccountSelectRequest;
import com.obbedor.wise.seller.service.BorrowInService;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户转账列表
 */
public class AccountTransferListActivity extends BaseListActivity {

	private String TAG = "AccountTransferListActivity";
	AccountSelectRequest transferService = null;
	BorrowInService queryService = null;
	/**
	 * Holds the TRAN_ID of the last clicked or long-pressed row as a string. The void dialog reads
	 * it only when confirmed, so it voids whichever row was selected last.
	 */
	public String selectedId;
	/**
	 * Empty until a search is made. After that it applies to every later page and reload until
	 * another search replaces it.
	 */
	String keyword = "";
	TitleBarView titleBar = null;
	private void initScreen() {

		queryService = new BorrowInService(this);
		transferService = new AccountSelectRequest(this);
		titleBar = (TitleBarView) this.findViewById(R.id.titleBar);
		titleBar.setTitle("账户转账");
		// Both title-bar buttons get static listeners that hold this activity, so they must be
		// created after titleBar is assigned on the line above.
		titleBar.setRightFirstButton(R.drawable.title_search_btn,new SearchClickListener(this),"查询转账");

		titleBar.setRightSecondButton(R.drawable.title_add_btn, new AddTransferClickListener(this),"新增转账");
	}

	/**
	 * Copies only the KEY_STATE integer into the inherited state field. A response without that
	 * key throws JSONException, which handle catches.
	 */
	public void onQueryResult(ServerResponse response) throws JSONException {
		JSONObject jb = response.getData();
		state = jb.getInt(ServerResponse.KEY_STATE);

	}

	@Override
	public void showEmptyState(boolean empty) {
		// Exactly one of the list and the no-data view is visible at a time.
		if (empty) {
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		} else {
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	@Override
	public int getLayoutId() 
	{
		return R.layout.bank_account_tran_list;
	}

	@Override
	public void requestData() {
		String startDate,endDate;
		try {
			// The dates are read from AppSession on every call, so a changed range applies from
			// the next page request.
			startDate = AppSession.getInstance().getStartDate();
			endDate = AppSession.getInstance().getEndDate();

			transferService.queryTransferList(keyword,startDate,endDate, pageNo, AppConstants.PAGE_SIZE);

			// If queryTransferList throws JSONException, the state query is skipped, but
			// super.requestData() below still runs.
			querySOBState();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();

	}

	@Override
	public ArrayAdapter createAdapter() 
	{
		return new AccountTransferAdapter(this,dataList);
	}

	@Override
	public void prepareViews() {
		// Names the fields kept for each row. TRAN_ID and VOID_STATE are read by the click
		// handlers below, so removing them would break opening and voiding.
		fieldNames.add(AccountTransferAdapter.TRAN_ID);
		fieldNames.add(AccountTransferAdapter.TRAN_NO);
		fieldNames.add(AccountTransferAdapter.OUT_ACCOUNT);
		fieldNames.add(AccountTransferAdapter.TRAN_DATE);
		fieldNames.add(AccountTransferAdapter.IN_ACCOUNT);
		fieldNames.add(AccountTransferAdapter.AMOUNT);
		fieldNames.add(AccountTransferAdapter.OUT_ACCOUNT_ID);
		fieldNames.add(AccountTransferAdapter.IN_ACCOUNT_ID);
		fieldNames.add(AccountTransferAdapter.REMARK);
		fieldNames.add(AccountTransferAdapter.CREATE_USER);
		fieldNames.add(AccountTransferAdapter.CREATE_DATE);
		fieldNames.add(AccountTransferAdapter.VOID_STATE);
		fieldNames.add(AccountTransferAdapter.BRANCH_ID);
		fieldNames.add(AccountTransferAdapter.BRANCH_NAME);
		fieldNames.add(AccountTransferAdapter.SOB_ID);
		fieldNames.add(AccountTransferAdapter.FEE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order matters: requestData would hit a null transferService if it ran before
		// initScreen.
		initScreen();
		requestData();

	}

	@Override
	public void handle(Object obj, MessageType type) {
		try{
			if (obj instanceof ServerResponse) {
				ServerResponse response = (ServerResponse)obj;
				
				// Any response whose KEY_SUCCESS is false shows its message as a dialog whatever
				// its action. A missing key throws and is caught at the end.
				if(response.getData().getBoolean(ServerResponse.KEY_SUCCESS)){
					// 请求成功
					if(AccountSelectRequest.ACTION_QUERY_TRANSFER_LIST.equals(response.getAction())){
						onDataLoaded(response,AccountTransferAdapter.TRAN_DATE);
					}else if(BorrowInService.ACTION_QUERY_STATE.equals(response.getAction())){
						onQueryResult(response);
					}else if(ActionConstants.ACTION_UPDATE_STATE.equals(response.getAction())){
						sendMessageToActivity(response.getData().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
						// After a successful state update, state becomes 1 both here and in
						// AppSession, keeping the two in step.
						state = 1 ;
						AppSession.getInstance().setSobState(state);
					}else if(AccountSelectRequest.ACTION_VOID_TRANSFER.equals(response.getAction()))//作废成功
					{
						sendMessageToActivity(response.getData().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
						// Reloads after a void so the list shows the transfer's new void state.
						reload();
					}
				}else{
					sendMessageToActivity(response.getData().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	@Override
	public void onItemClick(@SuppressWarnings("rawtypes") AdapterView l, View v, int position, long id) {
		// Positions past the data are ignored; for example, position 5 with five rows loaded opens
		// nothing.
		if(position < dataList.size())
		{
			selectedId = dataList.get(position).get(AccountTransferAdapter.TRAN_ID).toString();
			Intent intent = new Intent();
			intent.setAction(IntentActions.ACCOUNT_TRANSFER_DETAIL);
			// The detail screen gets the id under the "TranId" extra. Adding a transfer opens the
			// same action without it.
			intent.putExtra("TranId",selectedId);
			startActivity(intent);
		}
	}

	//长按列表作废记录
	@Override
	public boolean onItemLongClick(@SuppressWarnings("rawtypes") AdapterView arg0, View view,int position, long id) 
	{
		// Returning true consumes the press, so nothing happens while a pull refresh is in
		// progress.
		if(isPullRefreshing()){
			return true;
		}
		if(position >= dataList.size()) return false;
		
		// Only rows whose VOID_STATE text is "0" can be voided; a row with "1" returns false and
		// the press is not consumed.
		if(!("0".equals(dataList.get(position).get(AccountTransferAdapter.VOID_STATE).toString())))
			return false;
		
		this.selectedId = dataList.get(position).get(AccountTransferAdapter.TRAN_ID).toString();
		LogUtil.debug(TAG,this.selectedId);
		
			confirm("确定要作废选中的转账记录吗？", new VoidConfirmListener(this));		
		return true;
	}
	

	/** 查询转账: opens the title bar's search box; a second tap searches by its keyword. */
	static class SearchClickListener implements View.OnClickListener {
		private final AccountTransferListActivity activity;

		SearchClickListener(AccountTransferListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (!activity.titleBar.getSearchIsShow()) {
				activity.titleBar.setSearchMode(true, "转账单号/账户/备注");
				return;
			}
			// Each later tap reads the search box and reloads, so the next requestData sends the
			// new keyword.
			activity.keyword = activity.titleBar.getSearchValue();
			activity.reload();
		}
	}

	/** 新增转账 */
	static class AddTransferClickListener implements View.OnClickListener {
		private final AccountTransferListActivity activity;

		AddTransferClickListener(AccountTransferListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.startActivity(new Intent(IntentActions.ACCOUNT_TRANSFER_DETAIL));
		}
	}

	/** Voids the transfer picked by the long press (selectedId). */
	static class VoidConfirmListener implements android.content.DialogInterface.OnClickListener {
		private final AccountTransferListActivity activity;

		VoidConfirmListener(AccountTransferListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			try {
				// A new business object is built for each confirmation and sends selectedId as it
				// stands now. A JSONException while building the request is only printed.
				new com.obbedor.wise.seller.service.AccountTransferBusiness(activity).requestDelete(activity.selectedId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
