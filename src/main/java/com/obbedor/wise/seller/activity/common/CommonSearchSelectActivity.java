/*
 * Shows a paged list for picking a store, warehouse, user, account type or account, and returns
 * the pick to the screen that opened it. The "ActionType" string from the intent drives every
 * step: the title, the field names, the adapter, the service query in requestData, how handle
 * passes the response to onDataLoaded, and which keys onItemClick reads. Tapping a row, or the
 * clear-choice view, sets selectedId and selectedName, and finishWithResult returns them as "Id"
 * and "Name" under a result code for that type. selectedId, actionType and needRefresh are static,
 * so every instance shares them.
 */
package com.obbedor.wise.seller.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.AccountTypeKeys;
import com.obbedor.wise.seller.adapter.CreatorListAdapter;
import com.obbedor.wise.seller.adapter.AccountSelectListAdapter;
import com.obbedor.wise.seller.adapter.SalesmanListAdapter;
import com.obbedor.wise.seller.adapter.WarehouseListAdapter;
import com.obbedor.wise.seller.adapter.StoreListAdapter;
import com.obbedor.wise.seller.adapter.AmountKeys;
import com.obbedor.wise.seller.service.AccountSelectRequest;
import com.obbedor.wise.seller.service.ProjectService;
import com.obbedor.wise.seller.service.BorrowInService;


import org.json.JSONException;

/*
 * 此界面为查询时选择界面，
 * 1.门店
 * 2.仓库
 * 3.经手人
 * 4.制单人
 * 11、12.账目类型
 * 13.账户
 * 的选择列表
 */
public class CommonSearchSelectActivity extends
		BaseListActivity {
	/**
	 * Static, so it keeps the last pick after this screen finishes; initSelection overwrites it
	 * from the "Id" extra on each start.
	 */
	public static String selectedId = "";
	/**
	 * One of "1", "2", "3", "4", "11", "12" or "13"; every branch below compares against these
	 * literals.
	 */
	public static String actionType = "";
	/**
	 * Static flag checked by onRestart; nothing in this class sets it, so it can only change from
	 * outside.
	 */
	public static  boolean needRefresh=false;
	/**
	 * Used for the store, warehouse and user queries; types 11 to 12 and 13 use local service
	 * objects in requestData instead.
	 */
	BorrowInService dataRequest = null;
	private TitleBarView titleBar = null;
	String selectedName = "";
	/**
	 * Filled only when the intent has "BranchId"; it stays "" otherwise and is passed as the
	 * branch for warehouse queries.
	 */
	private String branchId = "";
	private boolean verifyWarehousePerm = false;
	private boolean showLock = false;
	private void setupTitleBar(){
		titleBar = (TitleBarView) this.findViewById(R.id.titleBar);
		// Types 11 and 12 get the same title; any other value leaves the title unchanged.
		if("1".equals(actionType)){
			titleBar.setTitle("选择门店");
		}else if("2".equals(actionType)){
			titleBar.setTitle("选择仓库");
		}else if("3".equals(actionType)){
			titleBar.setTitle("选择经手人");
		}else if("4".equals(actionType)){
			titleBar.setTitle("选择制单人");
		}else if("11".equals(actionType)){
			titleBar.setTitle("选择账目类型");
		}else if("12".equals(actionType)){
			titleBar.setTitle("选择账目类型");
		}else if("13".equals(actionType)){
			titleBar.setTitle("选择账户");
		}
		
		// Clicking the main view clears the choice rather than picking a row.
		this.findViewById(R.id.main).setOnClickListener(new ClearChoiceClickListener(this));
	}
	
	private void initSelection(){
		dataRequest = new BorrowInService(this);
		// A non-empty preset id marks the check icon, showing the caller already had a selection.
		selectedId = getIntent().getStringExtra("Id");
		if(StringUtils.isNotEmpty(selectedId)) {
			ImageView check_icon = (ImageView) findViewById(R.id.select_check_icon);
			check_icon.setImageResource(R.drawable.checked_s);
		}
		
		// Starts the first page load through the base reload, which leads to requestData.
		reload();
	}
	
	final void finishWithResult(){
		Intent it = new Intent();
		it.putExtra("Id", selectedId);
		it.putExtra("Name", selectedName);
		// 各选择类型对应的返回码
		if("1".equals(actionType)){
			setResult(2, it);
		}else if("2".equals(actionType)){
			setResult(3, it);
		}else if("3".equals(actionType)){
			setResult(4, it);
		}else if("4".equals(actionType)){
			setResult(5, it);
		}else if("11".equals(actionType) || "12".equals(actionType)){
			setResult(11, it);
		}else if("13".equals(actionType)){
			setResult(13, it);
		}
		
		finish();
	}
	@Override
	public void showEmptyState(boolean isempty){
		// Swaps the pull-down list for the no-data view, so only one of them is visible at a time.
		if(isempty){
			pullDownView.setVisibility(View.GONE);	
			noDataView.setVisibility(View.VISIBLE);
		}else{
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
		return R.layout.common_search_select_list;
	}

	@Override
	public void requestData() {
		try {
			if("1".equals(actionType)){
				dataRequest.queryStoreList("",pageNo,AppConstants.PageSize);
			}else if("2".equals(actionType)){
			    // An empty creator means the warehouse query is not limited to the current user;
			    // the "NotNeedUserId" extra asks for this.
			    String creator = "";
			    if(!getIntent().hasExtra("NotNeedUserId")){
			    	creator = AppSession.getInstance().getUserId();
			    }
			    dataRequest.queryWarehouseList(branchId,pageNo, AppConstants.PageSize,creator);
			}else if("3".equals(actionType) || "4".equals(actionType)){
				// SelectType "1" limits the user query to the session's branch. Without it, the
				// query is sent with an empty branch.
				if(getIntent().hasExtra("SelectType") && "1".equals(getIntent().getStringExtra("SelectType"))){
					if(getIntent().hasExtra("queryCreateUser")){
						String queryCreateUser = getIntent().getStringExtra("queryCreateUser");
						dataRequest.queryUserList(queryCreateUser, pageNo, AppConstants.PageSize, AppSession.getInstance().getBranchId(), "0", verifyWarehousePerm,showLock);
					}else{
						// The flag is "1" if the intent has "ShowAllUserForBranch" or the user
						// holds the sub-user permission, and "0" otherwise.
						String showSubUserFlag = getIntent().hasExtra("ShowAllUserForBranch") ? "1" : PermissionUtil.hasPermission(PermissionUtil.SUB_USER_PERMISSION) ? "1" : "0";
						dataRequest.queryBranchUserList("", pageNo, AppConstants.PageSize, AppSession.getInstance().getBranchId(), "0", verifyWarehousePerm,showSubUserFlag,showLock);
					}
				}else
					dataRequest.queryUserList("", pageNo, AppConstants.PageSize, "", "0", verifyWarehousePerm,showLock);
			}else if("11".equals(actionType) || "12".equals(actionType)){
				// This local variable hides the dataRequest field inside this branch only.
				ProjectService dataRequest = new ProjectService(this);
				// Type "11" queries list type "1" and type "12" queries list type "2".
				dataRequest.queryTypeList( 
						  actionType.equals("11")?"1":"2"
			 				   ,pageNo, AppConstants.PageSize);
			}else if("13".equals(actionType)){
				AccountSelectRequest dataRequest = new AccountSelectRequest(this);
				// The pay-account extra defaults to true and the stop-account extra to false when
				// the caller leaves them out.
				if(getIntent().hasExtra("SelectType") && "1".equals(getIntent().getStringExtra("SelectType")))
					dataRequest.queryAccountList(pageNo,AppConstants.PageSize, AppSession.getInstance().getBranchId(), getIntent().getBooleanExtra("ShowPayAccount",true) , false,getIntent().getBooleanExtra("ShowStopAccount",false));
				else
					dataRequest.queryAccountList(pageNo,AppConstants.PageSize, "", getIntent().getBooleanExtra("ShowPayAccount",true) , false,getIntent().getBooleanExtra("ShowStopAccount",false));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Runs even when building the query threw JSONException, so the base paging step always
		// follows.
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		// Types 3, 4 and any unlisted type fall through to the salesman adapter.
		if("1".equals(actionType)){
			return new StoreListAdapter(this, dataList);
		}else if("2".equals(actionType)){
			return new WarehouseListAdapter(this, dataList);
		}else if("12".equals(actionType) || "11".equals(actionType)){
			return new CreatorListAdapter(this, dataList);
		}else if("13".equals(actionType)){
			return new AccountSelectListAdapter(this, dataList);
		}else{
			return new SalesmanListAdapter(this, dataList);
		}	
	}

	@Override
	public void prepareViews() {
		// These keys name the columns copied from each row; types 2 to 4 also take the store id
		// and name alongside their own columns.
		if("1".equals(actionType)){
			fieldNames.add(StoreListAdapter.STORE_ID);
			fieldNames.add(StoreListAdapter.STORE_NAME);
		}else if("2".equals(actionType)){
			fieldNames.add(StoreListAdapter.STORE_ID);
			fieldNames.add(StoreListAdapter.STORE_NAME);
			fieldNames.add(WarehouseListAdapter.WAREHOUSE_ID);
			fieldNames.add(WarehouseListAdapter.WAREHOUSE_NAME);
		}else if("3".equals(actionType) || "4".equals(actionType)){
			fieldNames.add(StoreListAdapter.STORE_ID);
			fieldNames.add(StoreListAdapter.STORE_NAME);
			
			fieldNames.add(SalesmanListAdapter.USER_ID);
			fieldNames.add(SalesmanListAdapter.USER_NAME);
		}else if("11".equals(actionType) || "12".equals(actionType)){
			fieldNames.add(AccountTypeKeys.TYPE_ID);
			fieldNames.add(AccountTypeKeys.TYPE_NAME);
		}else if("13".equals(actionType)){
			fieldNames.add(AccountSelectListAdapter.ACCOUNT_ID);
			fieldNames.add(AccountSelectListAdapter.ACCOUNT_NAME);
			fieldNames.add(AccountSelectListAdapter.ACCOUNT_TYPE);
			fieldNames.add(AccountSelectListAdapter.ACCOUNT_BALANCE);
		}
		
	}
	
	@Override
	public void handle(Object result, MessageType messageType) {
		try {
			if(result instanceof ServerResponse) {
				ServerResponse rs = (ServerResponse) result;

				if(rs.getData().getBoolean(ServerResponse.IS_SUCCESS)) {
					// For types other than 1, 11 and 12, user type 1 passes AmountKeys.AMOUNT to
					// onDataLoaded instead of "".
					if("1".equals(actionType) || "11".equals(actionType) || "12".equals(actionType)){
						onDataLoaded(rs,"");
					}else{
					    if(PermissionUtil.getUserType() == 1){
					    	onDataLoaded(rs, AmountKeys.AMOUNT);
					    }else{
					    	onDataLoaded(rs,"");
					    }
					}
				}else{
					// A response that reports failure shows its message as a dialog and loads
					// nothing. Results that are not a ServerResponse are ignored.
					sendMessageToActivity(rs.getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so it is already set if the base setup calls any of the
		// overrides here, all of which branch on it.
		actionType = getIntent().getStringExtra("ActionType");
		super.onCreate(savedInstanceState);
		if(getIntent().hasExtra("BranchId")){
			branchId = getIntent().getStringExtra("BranchId");
		}
		// Both flags default to false and are only forwarded to the user queries.
		verifyWarehousePerm = getIntent().getBooleanExtra("VerifyWarehousePerm",false);
		showLock = getIntent().getBooleanExtra("ShowLock",false);
		setupTitleBar();
		initSelection();
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public void onItemClick(AdapterView parent,  View view, int position, long id) {
		// Positions at or past the end of dataList are ignored, so taps on rows outside the data
		// do nothing.
		if (position<dataList.size()) {
			if ("1".equals(actionType)) {
				selectedId = dataList.get(position)
						.get(StoreListAdapter.STORE_ID).toString();
				selectedName = dataList.get(position)
						.get(StoreListAdapter.STORE_NAME).toString();
			} else if ("2".equals(actionType)) {
				selectedId = dataList.get(position)
						.get(WarehouseListAdapter.WAREHOUSE_ID).toString();
				selectedName = dataList.get(position)
						.get(WarehouseListAdapter.WAREHOUSE_NAME).toString();
			} else if ("11".equals(actionType) || "12".equals(actionType)) {
				// Types 11 and 12 read the creator adapter's item keys, not the keys listed in
				// prepareViews.
				selectedName = dataList.get(position)
						.get(CreatorListAdapter.ITEM_NAME).toString();
				selectedId = dataList.get(position)
						.get(CreatorListAdapter.ITEM_ID).toString();
			}else if ("13".equals(actionType)) {
				selectedName = dataList.get(position)
						.get(AccountSelectListAdapter.ACCOUNT_NAME).toString();
				selectedId = dataList.get(position)
						.get(AccountSelectListAdapter.ACCOUNT_ID).toString();
			}else {
				selectedName = dataList.get(position)
						.get(SalesmanListAdapter.USER_NAME).toString();
				selectedId = dataList.get(position)
						.get(SalesmanListAdapter.USER_ID).toString();
			}
			finishWithResult();
		}
	}
	@Override
	public void onRestart(){
		// Reloads from the first page only when the shared flag was set while this screen was
		// hidden.
		if(needRefresh){
			reload();
		}
		super.onRestart();
	}

	/**
	 * The row above the list: picks nothing (clears the choice) and goes back with it.
	 */
	static class ClearChoiceClickListener implements View.OnClickListener {
		/**
		 * selectedName is set through this reference, while the static selectedId needs none.
		 */
		CommonSearchSelectActivity activity;

		ClearChoiceClickListener(CommonSearchSelectActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			selectedId = "";
			activity.selectedName = "";
			activity.finishWithResult();
		}
	}
}
