/*
 * A paged list screen that lets the user pick one warehouse, settlement account or handler, chosen
 * by the "ActionType" extra ("1", "2" or "3"), and hands the picked row back to the caller.
 * onCreate reads the extras in initScreen, then initLoaders creates both services and calls
 * reload. requestData picks one query from the extras and the session, and handle passes a
 * successful response to onDataLoaded or shows the server message. onItemClick reads the tapped
 * row by the keys registered in prepareViews, and returnResult sends them back with a result code
 * equal to the action type before finishing. selectedId and actionType are static, so they are
 * shared across instances and keep their values after the screen closes.
 */
package com.obbedor.wise.seller.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.AmountKeys;
import com.obbedor.wise.seller.adapter.CommonSelectAdapter;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.service.AccountSelectRequest;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonSelectHasHeadActivity extends BaseListActivity {

	/**
	 * Overwritten in initScreen from the "SelectedId" extra, which gives null when the caller did
	 * not supply it; later set again by onItemClick.
	 */
	public static String selectedId = "";
	public static String actionType = "";
	
    BorrowInService warehouseService = null;
    AccountSelectRequest payAccountService = null;
    private TitleBarView titleBar = null;
    private String selectedName = "";
    private String selectedBranchName = "";
    private String selectedBranchId = "";
    /**
     * Only read here, in onRestart; while it is true, each return to this screen reloads the list.
     */
    public static boolean needRefresh = false;
    private boolean verifyWarehousePerm = false;
    
    /**
     * Must run before initLoaders, because requestData branches on the actionType read here. An
     * action type outside 1 to 3 leaves the title bar as the layout sets it.
     */
    private void initScreen(){
    	titleBar =(TitleBarView) findViewById(R.id.titleBar);
    	actionType = this.getIntent().getStringExtra("ActionType");
    	selectedId = this.getIntent().getStringExtra("SelectedId");
    	verifyWarehousePerm = this.getIntent().getBooleanExtra("VerifyWarehousePerm",false);
    	
		if("1".equals(actionType)){
			titleBar.setTitle("选择仓库");
		}else if("2".equals(actionType)){
			titleBar.setTitle("选择结算账户");
		}else if("3".equals(actionType)){
			titleBar.setTitle("选择经手人");
		}
    }
    
	/**
	 * Both services are created whatever the action type, since requestData uses warehouseService
	 * for types 1 and 3 and payAccountService for type 2.
	 */
	private void initLoaders(){
		warehouseService = new BorrowInService(this);
		payAccountService = new AccountSelectRequest(this);
		reload();
	}
	
    /**
     * The result code equals the action type; for any other type setResult is never called, yet
     * the screen still finishes. accountType is only filled for type 2 and otherwise goes back as
     * an empty string.
     */
    private void returnResult(){
    	Intent intent = new Intent();
		intent.putExtra("Id", selectedId);
		intent.putExtra("Name", selectedName);
		intent.putExtra("BranchName", selectedBranchName);
		intent.putExtra("AccountType", accountType);
		intent.putExtra("BranchId", selectedBranchId);
		
		if("1".equals(actionType)){
			this.setResult(1, intent);
		}else if("2".equals(actionType)){
			this.setResult(2, intent);
		}else if("3".equals(actionType)){
			this.setResult(3, intent);
		}
		this.finish();
    }
    
	/**
	 * Keeps only rows whose "BranchId" equals branchId and puts the reduced array back into the
	 * same response, so onDataLoaded sees only those rows. Example: rows with BranchId "7", "9",
	 * "7" and branchId "7" leave two rows. A row without "BranchId" makes getString throw
	 * JSONException, which stops the filter before the data is replaced. A null branchId matches
	 * no row, so the list becomes empty.
	 */
	private void filterByBranch(String branchId, ServerResponse sr) throws JSONException
    {
    	JSONArray jsonArray = sr.getData().getJSONArray(ServerResponse.DATA);
    	JSONArray newJsonArray = new JSONArray();
    	
    	int cnt = jsonArray.length();
    	for(int i = 0; i < cnt; i++)
    	{
    		JSONObject jsonObject = jsonArray.getJSONObject(i);
    		if(jsonObject.getString("BranchId").equals(branchId))
    			newJsonArray.put(jsonObject);
    	}
    	sr.getData().put(ServerResponse.DATA, newJsonArray);
    }
    
	/**
	 * Exactly one of the list and the empty-state view is visible at a time.
	 */
	@Override
	public void showEmptyState(boolean show) {
		if(show){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.common_has_head_select_list;
	}

	/**
	 * Chooses one query from the action type, the intent extras and whether the session user is at
	 * headquarters, asking for page pageNo of AppConstants.PAGE_SIZE rows. A JSONException while
	 * building the request is only printed, and super.requestData still runs.
	 */
	@Override
	public void requestData()
	{
	    try {
	    	if("1".equals(actionType)){
	    		// Users who are not at headquarters always get their own branch with flag "0".
	    		// Headquarters users send flag "1" with the caller's "BranchId" only when that
	    		// extra exists; otherwise they send "0" and an empty branch.
	    		String isBranchId = "0";
	    		String branchId = "";
	    		if(!AppSession.getInstance().isHeadquarters()){
	    			branchId = AppSession.getInstance().getBranchId();
				}else if(getIntent().hasExtra("BranchId")){ 
					isBranchId = "1";
	    			branchId = this.getIntent().getStringExtra("BranchId");
	    		}
	    		
	    		warehouseService.queryWarehouses(isBranchId,branchId,pageNo, AppConstants.PAGE_SIZE, AppSession.getInstance().getUserId());
	    	}else if("2".equals(actionType)){
	    		// With SelectType "1", a "BranchId" extra wins, then an "OutBranchId"/"InBranchId"
	    		// pair asks for transfer accounts. Otherwise headquarters users pass an empty
	    		// branch and other users their own. Without SelectType "1" the branch is always
	    		// empty.
	    		if(this.getIntent().hasExtra("SelectType") && "1".equals(this.getIntent().getStringExtra("SelectType"))){
	    			if(this.getIntent().hasExtra("BranchId")){ 
	    				//显示店铺下的所有账户
	    				payAccountService.queryAccounts(pageNo, AppConstants.PAGE_SIZE, this.getIntent().getStringExtra("BranchId"), this.getIntent().getBooleanExtra("ShowPayAccount", true),this.getIntent().getBooleanExtra("IsPayEndDate", false),this.getIntent().getBooleanExtra("ShowPayAccount", false));
	    			}else if (this.getIntent().hasExtra("OutBranchId")) {
	    				String sourceBranchId = this.getIntent().getStringExtra("OutBranchId");
		    			String tagetBranchId = this.getIntent().getStringExtra("InBranchId");
		    			
		    			payAccountService.queryTransferAccounts(pageNo, AppConstants.PAGE_SIZE, sourceBranchId, tagetBranchId,this.getIntent().getBooleanExtra("ShowPayAccount", true),this.getIntent().getBooleanExtra("IsPayEndDate", false),this.getIntent().getBooleanExtra("ShowPayAccount", false));
					}else{
	    				String branchId = "";
		    			if(!AppSession.getInstance().isHeadquarters()){ //非总部用户显示当前用户店铺的账户
		    				branchId = AppSession.getInstance().getBranchId();
		    			}
		    			payAccountService.queryAccounts(pageNo, AppConstants.PAGE_SIZE, branchId, this.getIntent().getBooleanExtra("ShowPayAccount", true),this.getIntent().getBooleanExtra("IsPayEndDate", false),this.getIntent().getBooleanExtra("ShowPayAccount", false));
	    			}
	    		}else{
	    			payAccountService.queryAccounts(pageNo, AppConstants.PAGE_SIZE,"", this.getIntent().getBooleanExtra("ShowPayAccount", true),this.getIntent().getBooleanExtra("IsPayEndDate", false),this.getIntent().getBooleanExtra("ShowPayAccount", false));
	    		}
	    	}else if("3".equals(actionType)){
	    		// With SelectType "1", a "SelectBranchId" extra sends flag "1", while the
	    		// "BranchId" and session-branch paths send "0". A non-empty "InWarehouseId"
	    		// selects the in-warehouse query, and an empty warehouseId falls back to the plain
	    		// handler list.
	    		if(this.getIntent().hasExtra("SelectType") && "1".equals(this.getIntent().getStringExtra("SelectType"))){
	    			String warehouseId = "";
	    			
	    			if(this.getIntent().hasExtra("WarehouseId")){
	    				warehouseId = this.getIntent().getStringExtra("WarehouseId");
	    			}
	    			if(this.getIntent().hasExtra("SelectBranchId")){ 
	    				String inWarehouseId = "";
	    				if(this.getIntent().hasExtra("InWarehouseId")){
	    					inWarehouseId = this.getIntent().getStringExtra("InWarehouseId");
	    				}
	    				if (StringUtils.isNotEmpty(inWarehouseId))
	    				{
	    					warehouseService.queryHandlersByInWarehouse(inWarehouseId,warehouseId,"",pageNo, AppConstants.PAGE_SIZE, this.getIntent().getStringExtra("SelectBranchId"),"1",verifyWarehousePerm);
	    				}
	    				else {
	    					warehouseService.queryHandlersByWarehouse(warehouseId,"",pageNo, AppConstants.PAGE_SIZE, this.getIntent().getStringExtra("SelectBranchId"),"1",verifyWarehousePerm, "");
	    				}
	    			}else if(this.getIntent().hasExtra("BranchId")){ 
	    				if(StringUtils.isEmpty(warehouseId)){
	    					warehouseService.queryHandlers("",pageNo, AppConstants.PAGE_SIZE, this.getIntent().getStringExtra("BranchId"),"0",verifyWarehousePerm,false);
		    			}else{
		    				String inWarehouseId = "";
		    				if(this.getIntent().hasExtra("InWarehouseId")){
		    					inWarehouseId = this.getIntent().getStringExtra("InWarehouseId");
		    				}
		    				if (StringUtils.isNotEmpty(inWarehouseId))
		    				{
		    					warehouseService.queryHandlersByInWarehouse(inWarehouseId,warehouseId,"",pageNo, AppConstants.PAGE_SIZE, this.getIntent().getStringExtra("BranchId"),"0", verifyWarehousePerm);
		    				}
		    				else {
		    					warehouseService.queryHandlersByWarehouse(warehouseId,"",pageNo, AppConstants.PAGE_SIZE, this.getIntent().getStringExtra("BranchId"),"0", verifyWarehousePerm, "");
		    				}
		    			}
	    			}else{
	    				if(StringUtils.isEmpty(warehouseId)){
	    					warehouseService.queryHandlers("",pageNo, AppConstants.PAGE_SIZE, AppSession.getInstance().getBranchId(),"0",verifyWarehousePerm,false);
		    			}else{
		    				warehouseService.queryHandlersByWarehouse(warehouseId,"",pageNo, AppConstants.PAGE_SIZE, AppSession.getInstance().getBranchId(),"0", verifyWarehousePerm,"");
		    			}
	    			}
	    		}else{
	    			// Without SelectType "1", handlers are queried with an empty branch.
	    			warehouseService.queryHandlers("",pageNo, AppConstants.PAGE_SIZE,"","0",verifyWarehousePerm,false);
	    		}
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		super.requestData();
	}

	@Override
	public ArrayAdapter<?> createAdapter() {
		return new CommonSelectAdapter(this, dataList);
	}

	/**
	 * Registers in the inherited fieldNames list every key that onItemClick reads from a row; one
	 * list serves all three action types.
	 */
	@Override
	public void prepareViews() {
		fieldNames.add(CommonSelectAdapter.BRANCH_ID); //BranchId
		fieldNames.add(CommonSelectAdapter.BRANCH_NAME); //BranchName(单据的)
		
		fieldNames.add(CommonSelectAdapter.WAREHOUSE_ID); //仓库ID
		fieldNames.add(CommonSelectAdapter.WAREHOUSE_NAME); //仓库名称
		fieldNames.add(CommonSelectAdapter.WAREHOUSE_ADDRESS); //仓库地址
		
		fieldNames.add(CommonSelectAdapter.HANDLER_ID); //经手人ID
		fieldNames.add(CommonSelectAdapter.HANDLER_NAME); //经手人名称
		
		fieldNames.add(CommonSelectAdapter.ACCOUNT_ID); //结算账户ID
		fieldNames.add(CommonSelectAdapter.ACCOUNT_NAME); //结算账户名称
		fieldNames.add(ProductKeys.ACCOUNT_TYPE); //结算账户类型
	}
	/**
	 * Filled only when an account row is picked, and sent back as "AccountType".
	 */
	String accountType = "";

	/**
	 * 定制消息处理
	 */
	@Override
	public void handle(Object rsp, MessageType msgTp)
	{
		// A success response normally goes to onDataLoaded. When "IsOnlyShowStoreAccount" is set,
		// it is first cut to the rows of the "BranchId" extra and loaded with no filter key.
		// Otherwise version type 1 loads with AmountKeys.FILTER_KEY. A failure shows the server's
		// message in a dialog, other response objects are ignored, and JSON errors are only
		// printed.
		try {
			if(rsp instanceof ServerResponse){
				ServerResponse sr = (ServerResponse)rsp;
				if(sr.getData().getBoolean(ServerResponse.SUCCESS)){
					if(getIntent().getBooleanExtra("IsOnlyShowStoreAccount",false)){
						filterByBranch(getIntent().getStringExtra("BranchId"), sr);
						onDataLoaded(sr, "");
					}else if (1 == PermissionUtil.getVersionType()) {
						onDataLoaded(sr, AmountKeys.FILTER_KEY);
					} else {
						onDataLoaded(sr, "");
					}
				}else {
    				sendMessageToActivity(sr.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
        // initScreen must come before initLoaders so that actionType is set before the first load.
        initScreen();   
		initLoaders();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
    	// Taps at or beyond dataList's size are ignored.
    	if(position < dataList.size()){
    		if("1".equals(actionType)){
				selectedId = dataList.get(position).get(CommonSelectAdapter.WAREHOUSE_ID).toString();
				selectedName = dataList.get(position).get(CommonSelectAdapter.WAREHOUSE_NAME).toString();
			}else if("2".equals(actionType)){
				selectedId = dataList.get(position).get(CommonSelectAdapter.ACCOUNT_ID).toString();
				selectedName = dataList.get(position).get(CommonSelectAdapter.ACCOUNT_NAME).toString();
				accountType = dataList.get(position).get(ProductKeys.ACCOUNT_TYPE).toString();
			}else if("3".equals(actionType)){
				// For handlers, a user without VIEW_OTHERS_BILL may pick only themselves. Picking
				// someone else shows a toast and returns without finishing, but selectedId has
				// already been set to that handler's id.
				String disPlay = "0";
				if (PermissionUtil.hasPermission(PermissionUtil.VIEW_OTHERS_BILL)) {
					disPlay = "1";
				}
				selectedId = dataList.get(position).get(CommonSelectAdapter.HANDLER_ID).toString();
				
				if ("0".equals(disPlay) && !AppSession.getInstance().getUserId().equals(selectedId)) {
					ToastUtil.show(
							this,
							"您没有查看他人单据权限，不能替他人代开单哦~",
							Toast.LENGTH_LONG);
					return;
				}
				
				selectedName = dataList.get(position).get(CommonSelectAdapter.HANDLER_NAME).toString();
			}
			// Branch name and id are taken from the row for every action type.
			selectedBranchName = dataList.get(position).get(CommonSelectAdapter.BRANCH_NAME).toString();
			selectedBranchId = dataList.get(position).get(CommonSelectAdapter.BRANCH_ID).toString();
			returnResult();
		}		
	}
	
	@Override
	public void onRestart() 
	{
		// The flag is checked before super.onRestart and is not cleared here, so it stays set for
		// later restarts.
		if(needRefresh)
			reload();
		
		super.onRestart();
	}
}
