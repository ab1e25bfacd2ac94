/*
 * Shows a paged, filterable history of stock transfers and lets the user open, add or void one.
 * onCreate sets up the screen in initScreen, then reload checks the date filters and hands off to
 * the base list. requestData sends every filter and the submitted search text to BorrowInService.
 * Replies come back through handle, keyed on the response action: the list reply fills dataList,
 * the config reply shows or hides the in/out stock-state filters, and the state reply either just
 * records state or, after an Add click, opens a new transfer. The small listener classes each hold
 * the activity and call back into its fields and methods.
 */
package com.obbedor.wise.seller.activity.goods.transfer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.TransferJsonKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferListActivity extends BaseListActivity
{
    private String tag = "TransferListActivity";
    BorrowInService transferModel = null;
    /**
     * Permission code checked with the query, add and delete flags: without query the screen
     * closes, without add no add button is placed, and without delete a long press does nothing.
     */
    private String permissionCode= "100302";
    ActionConstants commonBusiness = null;
    public EditText searchKey;
    /**
     * Search text last submitted; only the keyboard search key, the scanner and the clear mark
     * update it, so typing alone does not change what requestData sends.
     */
    String scanCode ="";
    private View menuView = null;

    /**
     * Set by AddClickListener so that the next state reply opens a new transfer; any other state
     * reply only updates state, and a failed reply clears it.
     */
    boolean waitingForStateQuery = false;

    private void initScreen()
    {
    	pageSize = AppConstants.PAGE_SIZE;
		// finish() does not return from this method, so the setup below still runs for a user
		// without query permission.
		if (!(PermissionUtil.hasPermission(permissionCode,PermissionUtil.PERM_QUERY))){
			ToastUtil.show(this,getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			this.finish();
		}

		querySOBState();

        slidingMenu = initSlidingMenu(R.layout.transfer_list_menu);

        menuView = slidingMenu.getMenu();

        TitleBarView titleBarView = ((TitleBarView) findViewById(R.id.titleBar));

		// Version type 1 with admin or branch-manage rights shows both branch pickers; without
		// them the branch pickers are hidden and both warehouse pickers are held to the session
		// branch. Other version types hide the branch pickers and the out-warehouse line.
		if (1 == PermissionUtil.getVersionType()) {
			if(AppSession.getInstance().isAdmin()||PermissionUtil.hasFunction(PermissionUtil.BRANCH_MANAGE)){
				menuView.findViewById(R.id.out_branch).setVisibility(View.VISIBLE);
				menuView.findViewById(R.id.in_branch).setVisibility(View.VISIBLE);
				if(!AppSession.getInstance().isAdmin()){
					((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setVerifyWarehousePerm(false);
					((SearchDropDownView)menuView.findViewById(R.id.create_user)).setVerifyWarehousePerm(false);

					((SearchDropDownView)menuView.findViewById(R.id.in_warehouse)).setIsNeedUserId(false);
					((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).setIsNeedUserId(false);
				}
			} else {
				menuView.findViewById(R.id.out_branch).setVisibility(View.GONE);
				menuView.findViewById(R.id.in_branch).setVisibility(View.GONE);
				((SearchDropDownView)menuView.findViewById(R.id.in_warehouse)).setBranchId(AppSession.getInstance().getBranchId());
				((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).setBranchId(AppSession.getInstance().getBranchId());

			}
		} else {
			menuView.findViewById(R.id.out_branch).setVisibility(View.GONE);
			menuView.findViewById(R.id.in_branch).setVisibility(View.GONE);
			((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).setLineVisible(false);
		}
		commonBusiness= new ActionConstants(this);
        transferModel = new BorrowInService(this);
		titleBarView.setRightSecondButton(R.drawable.title_filter_btn,new FilterClickListener(this),"调拨搜索");

   		if (PermissionUtil.hasPermission(permissionCode,PermissionUtil.PERM_ADD)) {
            titleBarView.setRightFirstButton(R.drawable.title_add_btn,
                new AddClickListener(this),"新增调拨");
   		}

        titleBarView.setTitle("调拨历史");

        // The row and its button share finishClickListener, which exists from construction, so
        // tapping either reloads with the filters.
        LinearLayout ll_finish = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
        ll_finish.setOnClickListener(finishClickListener);
        // The row draws the pressed state of its child button.
        ll_finish.setAddStatesFromChildren(true);

        Button finish_btn = (Button) menuView.findViewById(R.id.finish_btn);
        finish_btn.setOnClickListener(finishClickListener);

        LinearLayout ll_search = (LinearLayout)findViewById(R.id.ll_search);
        ll_search.setAddStatesFromChildren(true);
        searchKey = (EditText) findViewById(R.id.search_key);
        searchKey.addTextChangedListener(new SearchTextWatcher(this));
		searchKey.setOnEditorActionListener(new SearchEditorActionListener(this));

		findViewById(R.id.btn_clear).setOnClickListener(new ClearClickListener(this));
		findViewById(R.id.btn_bar).setOnClickListener(new ScanClickListener(this));
		findViewById(R.id.clear_btn).setOnClickListener(new ClearFilterClickListener(this));

        // Sends the config query; its reply in handle decides whether the stock-state filters are
        // shown.
        loadTransferList();
		// Non-admins on version type 1 get select type and create-user query "1" on both user
		// pickers, set after the config query has been sent.
		if (1 == PermissionUtil.getVersionType()) {
			if(!AppSession.getInstance().isAdmin()){
				((SearchDropDownView)menuView.findViewById(R.id.create_user)).setSelectType("1");
				((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setSelectType("1");
				((SearchDropDownView)menuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
				((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setQueryCreateUser("1");
			}
		}
    }

    /**
     * A JSON failure while building the config query is only printed, and the stock-state filters
     * are then left untouched.
     */
    private void loadTransferList(){
        try {
			transferModel.queryConfig();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built as the activity is constructed, before onCreate, so initScreen can attach it to the
     * finish row and button.
     */
    private View.OnClickListener finishClickListener = new FinishClickListener(this);
    
    /**
     * Resets every filter in the menu without reloading; the list keeps its rows until "完成" calls
     * reload. Write-back is reset to "0" rather than empty, and the warehouse branch follows the
     * same rule initScreen applies.
     */
    final void clearSearchFields(){
        ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).setText("");
        
        ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText("");
        
        ((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.out_branch)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.in_branch)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText("");
        // Both warehouse pickers go back to the session branch where that restriction applies.
        String warehouseBranchId = (1 == PermissionUtil.getVersionType() && !AppSession.getInstance().isAdmin() && !PermissionUtil.hasFunction(PermissionUtil.BRANCH_MANAGE)) ? AppSession.getInstance().getBranchId() : "";
        ((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).setBranchId(warehouseBranchId);
        ((SearchDropDownView)menuView.findViewById(R.id.in_warehouse)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.in_warehouse)).setBranchId(warehouseBranchId);
        ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setText("0");

		((SearchDropDownView)menuView.findViewById(R.id.out_io_state)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.in_io_state)).setText("");
    }
    
    /**
     * Reached only for a state reply after an Add click: stores the state and, only if
     * canChangeStore allows it, opens the add-transfer screen marked as coming from the list.
     */
    public void handleStateResponse(ServerResponse response) throws JSONException{
		state = response.getData().getInt(ServerResponse.STATE);
		if (canChangeStore()) {
			Intent intent = new Intent();
			intent.setAction(IntentActions.ADD_TRANSFER);
			intent.putExtra("isFromList", true);
			startActivity(intent);
		}
    }

	@Override
	public void showEmptyState(boolean isEmpty) {
		// Swaps the list for the no-data view so only one of the two is visible.
		if(isEmpty){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	/**
     * 重新加载数据
     * */
	@Override
    public void reload(){
		searchKey.clearFocus();
		String createStartDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
		String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
		// Dates are compared as strings, so a start sorting after its end (compareTo at least 1)
		// stops the reload with an alert; an empty date on either side skips the check. This
		// orders correctly only while both share one fixed-width format.
		if(StringUtils.isNotEmpty(createStartDate) &&  StringUtils.isNotEmpty(createEndDate)
				&&createStartDate.compareTo(createEndDate)>=1){
			alert("制单开始日期不能大于制单结束日期");
			return;
		}
		String saleStartDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
		String saleEndDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();

		if(StringUtils.isNotEmpty(saleStartDate) &&  StringUtils.isNotEmpty(saleEndDate)
				&&saleStartDate.compareTo(saleEndDate)>=1){
			alert("业务开始日期不能大于业务结束日期");
			return;
		}
		// Only when both ranges pass is the base reload run.
		super.reload();
    }

	@Override
	public int getLayoutId() {
		return R.layout.transfer_list;
	}

	@Override
    public void requestData() {
        try {
        	// Dates and write-back are read as shown text; the other pickers give their selected
        	// value rather than their text.
        	String writeBackSearch = ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).getText();
        	String createStartDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
        	String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
                
            String saleStartDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
            String saleEndDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
                
            String createUser =   ((SearchDropDownView)menuView.findViewById(R.id.create_user)).getSelectValue();
            String operatorUser = ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).getSelectValue();
            String inWareHouse = ((SearchDropDownView)menuView.findViewById(R.id.in_warehouse)).getSelectValue();
            String outWareHouse = ((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).getSelectValue();
			String fromBranch = ((SearchDropDownView)menuView.findViewById(R.id.out_branch)).getSelectValue();
			String toBranch = ((SearchDropDownView)menuView.findViewById(R.id.in_branch)).getSelectValue();

            String outId = ((SearchDropDownView)menuView.findViewById(R.id.out_io_state)).getSelectValue();
			String inId = ((SearchDropDownView)menuView.findViewById(R.id.in_io_state)).getSelectValue();
			// The search text is the last submitted scanCode, trimmed, not the live box content;
			// pageNo comes from the base list. A JSON error only prints, and super.requestData
			// still runs.
			transferModel.queryTransferList(writeBackSearch, fromBranch, outWareHouse, outId, inWareHouse, toBranch,inId,scanCode.trim(),
					createStartDate,createEndDate, saleStartDate,saleEndDate,createUser,operatorUser,pageNo, AppConstants.PAGE_SIZE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.requestData();
    }

    @Override
    public ArrayAdapter createAdapter() {
        return new TransferJsonKeys(this, dataList);
    }

    @Override
    public void prepareViews() {
        // Keys kept for each row; TRANSFER_ID, ORDER_NO and STATUS are read back from dataList by
        // the click handlers.
        fieldNames.add(TransferJsonKeys.TRANSFER_ID);
        fieldNames.add(TransferJsonKeys.ORDER_NO);
        fieldNames.add(TransferJsonKeys.DATA_KEY);
        fieldNames.add(TransferJsonKeys.STATUS);
        fieldNames.add(TransferJsonKeys.SOURCE_BRANCH);
        fieldNames.add(TransferJsonKeys.TARGET_BRANCH);
        fieldNames.add(TransferJsonKeys.OPERATOR);
        fieldNames.add(TransferJsonKeys.CREATE_USER);
		fieldNames.add(TransferJsonKeys.OUT_BRANCH);
		fieldNames.add(TransferJsonKeys.IN_BRANCH);
		fieldNames.add(TransferJsonKeys.AMOUNT);
		fieldNames.add(TransferJsonKeys.OUT_WAREHOUSE_NAME);
		fieldNames.add(TransferJsonKeys.IN_WAREHOUSE_NAME);
		fieldNames.add(ServerResponse.ID_FIELD);
        fieldNames.add(ServerResponse.NAME_FIELD);
    }

    @Override
    public void handle(Object obj, MessageType messageType) {
        try {
            // Objects that are not a ServerResponse are ignored.
            if (obj instanceof ServerResponse) {
                ServerResponse response = (ServerResponse) obj;
                if (response.getData().getBoolean(ServerResponse.SUCCESS)) {

                    // 调拨列表
                    if ("ACT_Transfer_QueryTransferList".equals(response.getAction())) {
                        // Fills the list from the rows under DATA_KEY, moves focus to the
                        // request_focus view and closes the filter menu if it is open.
                        onDataLoaded(response, TransferJsonKeys.DATA_KEY);
                        this.findViewById(R.id.request_focus).requestFocus();
                        if(slidingMenu.isMenuShowing()) {
                        	slidingMenu.toggle();
                        }
                        isSearching = false;
                    } else if (BorrowInService.STATE_QUERY_ACTION.equals(response.getAction())) {
						// Only a reply after an Add click opens a new transfer; the flag is
						// cleared once handled so later replies just store state.
						if(waitingForStateQuery){
							handleStateResponse(response);
							waitingForStateQuery = false;
						} else {
							state = response.getData().getInt(ServerResponse.STATE);
						}
                    } else if ("ACT_Transfer_RemoveTransfer".equals(response.getAction())) {
                    	// After a successful void the server message is shown and the list is
                    	// reloaded with the current filters.
                    	ToastUtil.show(this, response.getData().getString(ServerResponse.MESSAGE),Toast.LENGTH_LONG);
                		this.reload();
                    } else if(ActionConstants.ERROR_ACTION.equals(response.getAction())) {
                        sendMessageToActivity(response.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
                        // An error reply sets state to 1 both here and in the session.
                        state = 1;
						AppSession.getInstance().setState(state);
					}else if(BorrowInService.CONFIG_QUERY_ACTION.equals(response.getAction())){
						// Scans every config entry; each IsOpenIO entry overwrites IsOpenIO, so
						// the last one wins, and with no such entry IsOpenIO keeps its previous
						// value. Example: ConfigValue 1 shows both stock-state pickers, 0 hides
						// them.
						JSONArray ja = response.getData().getJSONArray("Data");
						if(ja.length()>0){
							int len = ja.length();
							for(int i=0;i<len;i++){
								JSONObject jo = ja.getJSONObject(i);
								if(jo.getString("ConfigCode").equals("IsOpenIO")){
									IsOpenIO = jo.getInt("ConfigValue");
								}
							}
						}

						if(IsOpenIO!=0){
							menuView.findViewById(R.id.out_io_state).setVisibility(View.VISIBLE);
							menuView.findViewById(R.id.in_io_state).setVisibility(View.VISIBLE);
						}else{
							menuView.findViewById(R.id.out_io_state).setVisibility(View.GONE);
							menuView.findViewById(R.id.in_io_state).setVisibility(View.GONE);
						}
					}

                } else {
                	// A failed reply ends any search and cancels a pending Add, so a later state
                	// reply will not open a new transfer.
                	isSearching = false;
					waitingForStateQuery = false;
                	sendMessageToActivity(response.getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picker or scanner that returns no data changes nothing.
        if(data == null) return;
        // Code 10 is the scanner started by ScanClickListener: the code is put in the box,
        // submitted as scanCode and reloaded at once. The other codes each fill one filter and
        // wait for "完成".
        if (requestCode == 10) {
       		if(resultCode==RESULT_OK){
            	String barcode = data.getStringExtra("SCAN_RESULT");
    			searchKey.setText(barcode);
    			scanCode = searchKey.getText().toString();
    			reload();
	        }
        }else if(2==requestCode){
    		// A new out-branch limits the out-warehouse picker to that branch and clears its
    		// current choice.
    		if(data.hasExtra("Id")){
	       		((SearchDropDownView)menuView.findViewById(R.id.out_branch)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
				((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).setBranchId(data.getStringExtra("Id"));
				((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).setValue("", "");
		    }
       	}else if(222==requestCode){
			// Same for the in side: the in-warehouse picker is limited to the chosen branch and
			// emptied.
			if(data.hasExtra("Id")){
				((SearchDropDownView)menuView.findViewById(R.id.in_branch)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
				((SearchDropDownView)menuView.findViewById(R.id.in_warehouse)).setBranchId(data.getStringExtra("Id"));
				((SearchDropDownView)menuView.findViewById(R.id.in_warehouse)).setValue("", "");
			}
		}else if(3==requestCode){
			//仓库
			if(data.hasExtra("Id")){
	       		((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
		    }
       	}else if(333 == requestCode){
			if(data.hasExtra("Id")){
				((SearchDropDownView)menuView.findViewById(R.id.in_warehouse)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}
		} else if(4==requestCode){
			// 操作人
			if(data.hasExtra("Id")){
				((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}
       	}else if(5==requestCode){
			// 制单人
			if(data.hasExtra("Id")){
				((SearchDropDownView)menuView.findViewById(R.id.create_user)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}
       	}else if(requestCode == 102){
			//出库状态
			if (data != null) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView)menuView.findViewById(R.id.out_io_state)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			}
		}else if(requestCode == 106){
		//入库状态
		if (data != null) {
			if (data.hasExtra("Id")) {
				((SearchDropDownView)menuView.findViewById(R.id.in_io_state)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}
		}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initScreen() must run first, because reload() and requestData() read searchKey,
		// menuView and transferModel, which it sets up.
		this.initScreen();
		this.reload();
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position,
			long arg3) {
		// Ignored while a pull refresh runs or when position is past the rows; the row's
		// TRANSFER_ID goes to the detail screen as TranId.
		if(!this.isPullRefreshing() &&position<dataList.size()){
			Map<String, Object> item = (Map<String, Object>)dataList.get(position);
			Object info = item.get(TransferJsonKeys.TRANSFER_ID);
	        Intent intent = new Intent();
	    	intent.setAction(IntentActions.TRANSFER_DETAIL);
	    	intent.putExtra("TranId", info.toString());
	    	this.startActivity(intent);
		}
	}

    @Override
    public boolean onItemLongClick(AdapterView arg0, View arg1, int position,
                                   long arg3) {
    	// While a pull refresh runs the press is still consumed (true) with no action.
    	if(!this.isPullRefreshing()){
		    // Returns false, leaving the press unconsumed, when the user lacks delete permission,
		    // position is past the rows, or the status is not zero per isZeroValue.
		    if (!(PermissionUtil.hasPermission(permissionCode,PermissionUtil.PERM_DELETE))) {
		    	return false;
		    }
	
	    	if(position>=dataList.size())
	    		return false;
	    	
		    Object statusVal = ((Map<String, Object>) dataList.get(position)).get(TransferJsonKeys.STATUS);
			if(!isZeroValue(String.valueOf(statusVal)))
				return false;
			
	    	final String orderNo = ((Map<String,Object>)dataList.get(position)).get(TransferJsonKeys.ORDER_NO).toString();

			// The confirm is shown only if canChangeStore allows it; either way the press is
			// consumed.
			if (canChangeStore()) {
				confirm("确认要作废调拨单 {"+orderNo+"}?", new VoidConfirmListener(this,position));
			}
    	}
        return true;
    }
	
	/**
	 * 重载onKeyDown方法，如果菜单显示则先关闭菜单
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean key = false;
		if(keyCode==KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()){
			slidingMenu.toggle();
			key = true;
		}else{
			// Any other key, or back with the menu closed, goes to the base handling.
			key = super.onKeyDown(keyCode, event);
		}
		return key;
	}

	/** The filter button: opens or closes the filter menu. */
	static class FilterClickListener implements View.OnClickListener {
		final TransferListActivity a;

		FilterClickListener(TransferListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.slidingMenu.toggle();
		}
	}

	/** "新增调拨": checks the account set's state; the answer opens a new transfer. */
	static class AddClickListener implements View.OnClickListener {
		final TransferListActivity a;

		AddClickListener(TransferListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Set before sending so that handle treats the coming state reply as an Add request.
			a.waitingForStateQuery = true;
			try {
				a.transferModel.queryState();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** The search box: the clear mark shows while there is text. */
	static class SearchTextWatcher implements android.text.TextWatcher {
		final TransferListActivity a;

		SearchTextWatcher(TransferListActivity a) {
			this.a = a;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(android.text.Editable s) {
			a.findViewById(R.id.btn_clear).setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/** The keyboard's search key: finds the transfers with the typed number. */
	static class SearchEditorActionListener implements android.widget.TextView.OnEditorActionListener {
		final TransferListActivity a;

		SearchEditorActionListener(TransferListActivity a) {
			this.a = a;
		}

		public boolean onEditorAction(android.widget.TextView v, int actionId, android.view.KeyEvent event) {
			// Any editor action submits: the box text becomes scanCode and the list reloads;
			// returning true consumes the action.
			a.scanCode = a.searchKey.getText().toString();
			a.reload();
			return true;
		}
	}

	/** The clear mark of the search box. */
	static class ClearClickListener implements View.OnClickListener {
		final TransferListActivity a;

		ClearClickListener(TransferListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Clears both the box and the submitted scanCode, then reloads without a search text.
			a.searchKey.setText("");
			a.scanCode = "";
			a.reload();
		}
	}

	/** The scan button: scans a bill number into the search box. */
	static class ScanClickListener implements View.OnClickListener {
		final TransferListActivity a;

		ScanClickListener(TransferListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Request code 10 routes the result to the scan branch of onActivityResult.
			a.startActivityForResult(new Intent(IntentActions.SCAN_CODE), 10);
		}
	}

	/** "清空" of the filter menu. */
	static class ClearFilterClickListener implements View.OnClickListener {
		final TransferListActivity a;

		ClearFilterClickListener(TransferListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.clearSearchFields();
		}
	}

	/** "完成" of the filter menu: loads the list with the filters. */
	static class FinishClickListener implements View.OnClickListener {
		final TransferListActivity a;

		FinishClickListener(TransferListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// reload checks the date ranges first; when they pass, the list reply in handle closes
			// the menu.
			a.reload();
		}
	}

	/** OK of "确认要作废调拨单": voids the transfer. */
	static class VoidConfirmListener implements DialogInterface.OnClickListener {
		final TransferListActivity a;
		/**
		 * Row index at the time of the long press; the id is read from dataList only when OK is
		 * tapped.
		 */
		final int position;

		VoidConfirmListener(TransferListActivity a, int position) {
			this.a = a;
			this.position = position;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			try {
				// The reply, under ACT_Transfer_RemoveTransfer, shows the server message and
				// reloads the list.
				a.transferModel.removeTransfer(a.dataList.get(position).get(TransferJsonKeys.TRANSFER_ID).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
