/*
 * Shows a paged, searchable list of settlement accounts and lets the user open, add or delete
 * them, with each action gated by one permission code. `onCreate` runs `initScreen` and then
 * `reload`, which resets to page 1 and calls `requestData`. `requestData` sends an account-list
 * query and an account-set state query through the service objects. Every server reply comes back
 * into `handle`, which picks its branch by action name and feeds list data to `onDataLoaded`. A
 * long press stores the account id in `selectedAccountId`, and `DeleteAccountListener` reads it
 * after the user confirms.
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
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.AmountKeys;
import com.obbedor.wise.seller.service.AccountSelectRequest;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankAccountListActivity extends BaseListActivity{
	
	private String className = "ReceivePayablesListActivity";
	/**
	 * Sends the list and delete requests; it is created in `initScreen`, so any request made
	 * before that would fail.
	 */
	com.obbedor.wise.seller.service.AccountSelectRequest accountBiz = null;//银行账户
	com.obbedor.wise.seller.service.BorrowInService settlementBiz = null;
	/**
	 * Set by a long press and read by `DeleteAccountListener`, so it always holds the account of
	 * the most recent long press.
	 */
	public String selectedAccountId;
	
	/**
	 * Passed unchanged to `queryAccountList`; it holds the trimmed search-box text after a search,
	 * and stays empty until then.
	 */
	String searchKey="";
	TitleBarView titleBar = null;
	/**
	 * One code gates viewing (checked in `initScreen`), the add button, and deletion on long
	 * press.
	 */
	private  String permissionCode = "140201";//权限标识
	
	 private void initScreen(){
	    	//判断权限
	    	if(!PermissionUtil.checkPermission(permissionCode, PermissionUtil.PERM_VIEW)){
		 	   ToastUtil.showToast(BankAccountListActivity.this, 
		 			   getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
		 		finish();
		 	}
			
			settlementBiz = new com.obbedor.wise.seller.service.BorrowInService(BankAccountListActivity.this);
			accountBiz = new com.obbedor.wise.seller.service.AccountSelectRequest(BankAccountListActivity.this);
			
			titleBar = (TitleBarView)findViewById(R.id.titleBar);
			titleBar.setTitle("结算账户");
			titleBar.setRightFirstButton(R.drawable.title_search_btn, 
					new  SearchClickListener(BankAccountListActivity.this), "查询账户");
			
			// The add button is only placed on the title bar when the user holds add permission
			// for this code.
			if(PermissionUtil.checkPermission(permissionCode, PermissionUtil.PERM_ADD))
				titleBar.setRightSecondButton(R.drawable.title_add_btn, 
					new AddAccountClickListener(BankAccountListActivity.this), "新增账户");
	    }
	 /*
     * 读取查询返回的状态
     */
    public void readState(ServerResponse response) throws JSONException{
    	// Stores the integer under `PARAM_DATA` in the inherited `state` field; `handle` later
    	// sets it to 1 after an update.
    	JSONObject data = response.getData();
    	state = data.getInt(ServerResponse.PARAM_DATA);
    }
    /*
	 * 显示空数据时的提示信息
	 */
	@Override
	public void showEmptyState(boolean empty){
		if(empty){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void reload(){
		// The page counter and list are cleared before the request, so the new first page replaces
		// old rows instead of being appended to them.
		pageNo = 1;
		dataList.clear();
		adapter.notifyDataSetChanged();
		requestData();
		ToastUtil.showLoading(BankAccountListActivity.this);
	}
	
	@Override
	public int getLayoutId(){
		return R.layout.bank_account_list;
	}
	
	@Override
	public void requestData(){
		
		try {
			String queryEndTime = "";
			// Only users who are neither admin nor manager send the session's query end time; for
			// the others it stays an empty string.
			if(!AppSession.getInstance().isAdmin() && 
					!AppSession.getInstance().isManager()){
				queryEndTime = AppSession.getInstance().getQueryEndTime();
			}
			
			accountBiz.queryAccountList(searchKey, queryEndTime, 
					pageNo, AppConstants.PAGE_SIZE);
			// Each list request also queries the account-set state, and that reply is handled
			// separately through `readState`.
			querySOBState();	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even when building the request throws `JSONException`.
		super.requestData();
	}
	
	@Override
	public ArrayAdapter createAdapter(){
		return new AmountKeys(BankAccountListActivity.this, dataList);
	}
	
	
	
	
	@Override
	public void prepareViews(){
		// These keys name the row fields that `BaseListActivity` copies from each returned object;
		// `BRANCH_NAME` is also the extra field passed to `onDataLoaded` in version type 1.
		fieldNames.add(AmountKeys.ACCOUNT_ID);
		fieldNames.add(AmountKeys.ACCOUNT_NAME);
		fieldNames.add(AmountKeys.BANK_NAME);
		fieldNames.add(AmountKeys.ACCOUNT_NO);
		fieldNames.add(AmountKeys.INIT_AMT);
		fieldNames.add(AmountKeys.REMARK);
		fieldNames.add(AmountKeys.CURRENT_AMT);
		fieldNames.add(AmountKeys.ACCOUNT_STATE);
		fieldNames.add(AmountKeys.IS_STOP);
		fieldNames.add(AmountKeys.BRANCH_ID);
		fieldNames.add(AmountKeys.TOTAL_AMT);
		fieldNames.add(AmountKeys.BRANCH_NAME);
		fieldNames.add(AmountKeys.CREATE_DATE);
		fieldNames.add(AmountKeys.IS_SYS);
		fieldNames.add(AmountKeys.PAY_TYPE);
	}
	
	@Override
	public void handle(Object msg,MessageType messageType){
    	try {
    		if(msg instanceof ServerResponse){
    			ServerResponse response = (ServerResponse)msg;
    			if(response.getData().getBoolean(ServerResponse.PARAM_SUCCESS)){
    				if(com.obbedor.wise.seller.service.AccountSelectRequest.ACTION_QUERY_ACCOUNT_LIST.equals(response.getActionName())){
    					// Version type 1 loads rows with `BRANCH_NAME`. Version type 2 with
    					// `payEndState` 3 first marks each row whose `PAY_TYPE` is "1" or "2" with
    					// `IS_STOP` "1". For example, a row with `PAY_TYPE` "2" gets `IS_STOP`
    					// "1", while a row with "0" is left as it is. Every other case loads rows
    					// unchanged.
    					if(PermissionUtil.getVersionType()==1){
    						onDataLoaded(response,AmountKeys.BRANCH_NAME);
    					}else if(PermissionUtil.getVersionType()==2
    							&& 3 == payEndState){
    						JSONArray data = response.getData().getJSONArray(ServerResponse.PARAM_DATA);
    						for(int i=0,count=data.length();i<count;i++){
    							// `getString` throws when a row has no `PAY_TYPE`. The catch at
    							// the end then stops handling, and no rows are loaded.
    							if(data.getJSONObject(i).getString(AmountKeys.PAY_TYPE).equals("1")||
    									data.getJSONObject(i).getString(AmountKeys.PAY_TYPE).equals("2")){
    								data.getJSONObject(i).put(AmountKeys.IS_STOP, "1");
    							}
    						}
    						response.getData().put(ServerResponse.PARAM_DATA, data);
    						onDataLoaded(response,"");
    					}else{
    						onDataLoaded(response,"");
    					}
    				}else if(com.obbedor.wise.seller.service.BorrowInService.ACTION_QUERY_SOB_STATE.
    						equals(response.getActionName())){
    					readState(response);
    					
    				}else if(ActionConstants.ACTION_UPDATE_SOB_STATE.equals(response.getActionName())){
    					ToastUtil.showToast(BankAccountListActivity.this, 
    							response.getData().getString(ServerResponse.PARAM_MESSAGE), Toast.LENGTH_LONG);
    					// A successful update always leaves the state at 1, in this activity and
    					// in the session.
    					state=1;
    					AppSession.getInstance().setSobState(state);
    					
    				}else if(AccountSelectRequest.ACTION_DELETE_ACCOUNT.equals(
							response.getActionName())){
						ToastUtil.showToast(BankAccountListActivity.this, 
								response.getData().getString(ServerResponse.PARAM_MESSAGE), Toast.LENGTH_LONG);
						// Reloads from page 1 so the deleted account disappears from the list.
						reload();
						
					}
    				
    			}else{
    				// A failed reply of any action is shown as a dialog with the server's message.
    				sendMessageToActivity(response.getData().getString(ServerResponse.PARAM_MESSAGE), 
    						MessageType.SHOW_DIALOG);
    			}
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		initScreen();
		reload();
	}	

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		
		// Clicks on positions beyond the loaded rows do nothing.
		if(position<dataList.size()){
			String accountId = ((Map<String, Object>)dataList.get(position)).
					get(AmountKeys.ACCOUNT_ID).toString();
			String isSys = String.valueOf(((Map<String, Object>)dataList.get(position)).get(AmountKeys.IS_SYS));

			String totalAmt = PermissionUtil.getMapValue(
					(Map<String, Object>)dataList.get(position), 
					AmountKeys.TOTAL_AMT);
			
			Intent intent=new Intent();  
	        intent.setAction(IntentActions.BANK_ACCOUNT_DETAIL);
	        // The detail screen receives the id, the system flag and the total amount. The add
	        // button starts the same action without these extras.
	        intent.putExtra("account_id",accountId);
	        intent.putExtra("IsSys",isSys);
	        intent.putExtra("TotalAmt",totalAmt);
	        
	       startActivity(intent);
		}
	}
		
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			int position, long arg3) {
		LogUtil.debug("onItemLongClick", "onItemLongClick");
		// While a pull refresh runs, the long press is consumed (returns true) but does nothing.
		if(!isPullRefreshing()){
			if(!PermissionUtil.checkPermission(permissionCode, PermissionUtil.PERM_DELETE)
					|| position>=dataList.size()){
				// Returning false leaves the touch unconsumed when the user lacks delete
				// permission or the position is outside the data.
				return false;
			}
			selectedAccountId =String.valueOf(((Map<String, Object>)dataList.get(position)).
					get(AmountKeys.ACCOUNT_ID));
			
			String isSys =String.valueOf(((Map<String, Object>)dataList.get(position)).
					get(AmountKeys.IS_SYS));
			String accountKey =String.valueOf(((Map<String, Object>)dataList.get(position)).
					get(AmountKeys.PAY_TYPE));
			// Pay types "1" and "2" are system payment accounts; they are refused with a message
			// and no confirmation dialog is shown.
			if("1".equals(accountKey)){
				ToastUtil.showToast(baseContext, "支付宝支付账户为系统账户,不允许删除.",Toast.LENGTH_LONG);
			}else if("2".equals(accountKey)){
				ToastUtil.showToast(baseContext, "微信支付账户为系统账户,不允许删除.",Toast.LENGTH_LONG);
			}else{
				confirm("确定要删除选中的收付款账户吗？", new DeleteAccountListener(BankAccountListActivity.this));
			}
		}
		return true;
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open search box, and only a second press goes to the default
		// handling.
		if(keyCode==KeyEvent.KEYCODE_BACK && 
				titleBar.getSearchIsShow()){
			titleBar.hideSearch();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}				
	@Override
	public void onRestart() {
		// The flag is cleared before reloading, so one request to reload causes one reload on
		// return.
		if(needReload){
			needReload = false;
			reload();
		}
		super.onRestart();
	}

	/**
	 * The title bar's search button: opens the search box, or, when it is open, searches by its
	 * text from the first page.
	 */
	static class SearchClickListener implements View.OnClickListener {
		/**
		 * Held strongly, so the listener keeps the activity reachable for as long as the title bar
		 * holds the listener.
		 */
		BankAccountListActivity activity;

		SearchClickListener(BankAccountListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (!activity.titleBar.getSearchIsShow()) {
				activity.titleBar.setSearchMode(true, "请输入账户名称");
				return;
			}
			// Trimming means text made only of spaces searches with an empty key.
			activity.searchKey = activity.titleBar.getSearchValue().trim();
			activity.reload();
		}
	}

	/**
	 * Opens the account screen for a new account.
	 */
	static class AddAccountClickListener implements View.OnClickListener {
		BankAccountListActivity activity;

		AddAccountClickListener(BankAccountListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction(IntentActions.BANK_ACCOUNT_DETAIL);
			activity.startActivity(intent);
		}
	}

	/**
	 * Deletes the long-pressed account once the user confirms.
	 */
	static class DeleteAccountListener implements DialogInterface.OnClickListener {
		BankAccountListActivity activity;

		DeleteAccountListener(BankAccountListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// The result returns to `handle` under `ACTION_DELETE_ACCOUNT`, which shows the
				// message and reloads.
				activity.accountBiz.removeAccount(activity.selectedAccountId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
