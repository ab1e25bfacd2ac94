/*
 * Shows a paged, filterable list of write-off bills with a keyword search bar and a sliding filter
 * menu whose dropdown views hold the query criteria. reload checks the two date ranges before
 * deferring to the base list class. requestData reads every filter from the menu and sends one
 * query through BillListService, and handle turns the server reply into list rows with
 * onDataLoaded and closes the menu. A "CSId" extra switches the screen to query type "2" for that
 * id, prefilled with passed dates and with the search bar hidden. Tapping a row opens its detail,
 * and a confirmed long press voids it and then reloads.
 */
package com.obbedor.wise.seller.activity.clearance;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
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
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BillFields;
import com.obbedor.wise.seller.service.BillListService;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ClearanceListActivity extends BaseListActivity {

	/**
	 * Created in initScreen; the void path and requestData both use clearanceRequest, so
	 * initScreen must run before any reload.
	 */
	BorrowInService clearanceHelper = null;
	BillListService clearanceRequest = null;
	String searchText = "";
	private View menuView = null;
	/**
	 * Query type sent to the server: "1" for the plain history list, switched to "2" in onCreate
	 * when the screen is opened with a "CSId" extra.
	 */
	String queryType = "1";
	/**
	 * Id from the "CSId" extra, passed on each query together with isPay; it stays empty on the
	 * plain history list.
	 */
	private String csId = "";
	private boolean isPay = false;
	
	/**
	 * Builds the filter menu and title bar, checks permissions, creates both services and wires
	 * the search and menu controls. It must run before reload, because reload and requestData read
	 * every filter from menuView.
	 */
	private void initScreen()
	{
		// Sets the rows requested per page; requestData sends AppConstants.PAGE_SIZE with the
		// current pageNo.
		pageSize = AppConstants.PAGE_SIZE;
		
		slidingMenu = this.initSlidingMenu(R.layout.clearance_list_menu);
		menuView = slidingMenu.getMenu();
	
		
		// Without view permission the user sees a toast and the activity is finished.
		if(!PermissionUtil.hasMenuPermission(clearanceMenuId, PermissionUtil.PERM_VIEW)){
			    ToastUtil.show(ClearanceListActivity.this,this.getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			    this.finish();
		}
		
		// The branch filter is shown only in business mode 1 for a head-office session; in every
		// other case it is hidden along with the operator dropdown's divider line.
		if(1==PermissionUtil.getBusiMode())
		{
			if(!AppSession.getInstance().isHeadOffice())
			{
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);				
				((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setLineVisible(false);
			}
			else
			{
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);				
				((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setLineVisible(true);
			}
		}
		else
		{
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);			
			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setLineVisible(false);
		}
		
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		clearanceHelper = new BorrowInService(this);
		clearanceRequest = new BillListService(this);

		titleBar.addRightButton(R.drawable.title_filter_btn, new OpenSlideMenuListener(this),"搜索");
		String addBtnTextString = "新增核销";
		// The add button needs add permission and is left out when the screen was opened with an
		// "is_pay" extra.
		if(PermissionUtil.hasMenuPermission(clearanceMenuId, PermissionUtil.PERM_ADD)
				&& !getIntent().hasExtra("is_pay"))
		{
			titleBar.addRightSecondButton(R.drawable.title_add_btn, new AddClickListener(this),addBtnTextString);
		}
		titleBar.setTitle("核销历史");
		
		LinearLayout llFinishBtn = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
		// The row and the button inside it share one listener, so tapping either one reloads with
		// the current filters. clickListener is a field initializer, so it is already set when
		// onCreate calls this method.
		llFinishBtn.setOnClickListener(clickListener);
		llFinishBtn.setAddStatesFromChildren(true);
		
		((Button) menuView.findViewById(R.id.finish_btn)).setOnClickListener(clickListener);
	
		LinearLayout llSearch = (LinearLayout) findViewById(R.id.ll_search);
		llSearch.setAddStatesFromChildren(true);
		
		searchEdit = (EditText) findViewById(R.id.search_key);
		searchEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, 
					int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, 
					int before, int count) {}});

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Key events other than ACTION_DOWN are consumed without acting, so an Enter key
				// press searches once and not again on key up.
				if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
					return true;
				if (actionId == EditorInfo.IME_ACTION_SEARCH || 
						(event != null && KeyEvent.KEYCODE_ENTER == 
						event.getKeyCode())){
					// The typed text becomes the committed keyword only here, when the IME search
					// action or Enter is used; edits without a search are not queried.
					searchText = searchEdit.getText().toString();	
					reload();
				}
				return true;
			}});

		findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the box and the committed keyword but does not reload, so the list keeps
				// its old rows until the next search.
				searchEdit.setText("");
				searchText = "";
			}});

		findViewById(R.id.btn_bar).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			     slidingMenu.toggle();
			}});
		
		View  clearBtn = menuView.findViewById(R.id.clear_btn);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				resetFilter();
			}
		});
	}
	
	/**
	 * Empties the date, user, business-type and branch filters but sets the write-back filter to
	 * "0". It neither reloads nor clears the keyword.
	 */
	final void resetFilter(){
		((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText("");

		((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setText("0");
		((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText("");
		
		((SearchDropDownView)menuView.findViewById(R.id.busiType)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("");
	}

	@Override
	public void showEmptyState(boolean isEmpty) {
		// Swaps the pull-down list for the no-data view when the result is empty, and back again
		// otherwise.
		if(isEmpty){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	@Override
    public void reload()
    {
		String createStartDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
		String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
		// Dates are compared as strings, so the check holds only if the dropdown text sorts in
		// date order; equal start and end dates pass.
		if(StringUtils.isNotEmpty(createStartDate)&& StringUtils.isNotEmpty(createEndDate) && createStartDate.compareTo(createEndDate)>=1)
    	{
    		alert("制单开始日期不能大于制单结束日期");
    	}
		else
		{
			String saleStartDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
			String saleEndDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
			if(StringUtils.isNotEmpty(saleStartDate)&& StringUtils.isNotEmpty(saleEndDate) && saleStartDate.compareTo(saleEndDate)>=1)
	    	{
	    		alert("业务开始日期不能大于业务结束日期");
	    	}
			else
				super.reload();
		}
    }
	
	@Override
	public int getLayoutId() {
		return R.layout.clearance_list;
	}

	@Override
	public void requestData() {		
		try {
			String createStartDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
			String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
			
			String saleStartDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
			String saleEndDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
			
			String createUser = ((SearchDropDownView)menuView.findViewById(R.id.create_user)).getSelectValue();
			
			String operatorUser = ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).getSelectValue();
			String busiType = ((SearchDropDownView)menuView.findViewById(R.id.busiType)).getSelectValue();
			String writeBack = ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).getText();
			// Branch filter as selected in the menu; the next step may replace it.
			String branchId =((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();
			
			// A non-head-office user in business mode 1 is always limited to the session's own
			// branch, whatever the menu shows.
			if(1==PermissionUtil.getBusiMode()&&!AppSession.getInstance().isHeadOffice())
				branchId = AppSession.getInstance().getBranchId();
			
			// The final flag tells the service whether the screen was opened with a "CSId" extra.
			// Even if this call throws, super.requestData still runs after the catch.
			clearanceRequest.queryClearanceList(queryType, searchText.trim(),writeBack,saleStartDate,saleEndDate,
					createStartDate,createEndDate,createUser,operatorUser,busiType,pageNo,AppConstants.PAGE_SIZE, csId, isPay, branchId
					,getIntent().hasExtra("CSId"));
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		// BillFields adapts dataList, the rows the base class fills from the reply.
		return new BillFields(this,dataList);
	}

	@Override
	public void prepareViews() {
		// Row keys read from each result; WO_ID, WO_STATE, CREATE_USER_ID, OPERATOR_USER_ID and
		// BRANCH_ID are needed by the click and long-click handlers rather than for display.
		fieldNames.add(BillFields.WO_ID);
		fieldNames.add(BillFields.WO_NO);
		fieldNames.add(BillFields.CONTACT_NAME);
		fieldNames.add(BillFields.WO_AMOUNT);
		fieldNames.add(BillFields.BUSI_TYPE);
		fieldNames.add(BillFields.BUSI_DATE);
		fieldNames.add(BillFields.CREATE_USER);
		fieldNames.add(BillFields.OPERATOR);
		fieldNames.add(BillFields.REMARK);
		fieldNames.add(BillFields.CREATE_DATE);
		fieldNames.add(BillFields.WO_STATE);
		fieldNames.add(BillFields.CREATE_USER_ID);
		fieldNames.add(BillFields.OPERATOR_USER_ID);
		fieldNames.add(BillFields.BRANCH_ID);
	}

	@Override
	public void handle(Object req, MessageType type) {
		try {
			if(req instanceof ServerResponse)
			{
				ServerResponse response = (ServerResponse) req;
				// Replies are told apart by action: list query, void, and the
				// "ACT_Sale_WriteBackSale" action; a successful reply with any other action is
				// ignored.
				if(response.getData().getBoolean(ServerResponse.IS_SUCCESS))
				{
					if(BillListService.QUERY_CLEARANCE_LIST.equals(response.getAction()))
					{
						// The rows sit under Data.List; copying them to the LIST_DATA key puts
						// them where onDataLoaded reads them.
						JSONArray data =response.getData().getJSONObject("Data").getJSONArray("List");
						
						response.getData().put(ServerResponse.LIST_DATA,data);
						
						this.onDataLoaded(response,BillFields.CREATE_DATE);
						
						// Moves focus to the request_focus view, closes the filter menu if it is
						// open and clears isSearching once the rows are in.
						findViewById(R.id.request_focus).requestFocus();
						if(slidingMenu.isMenuShowing())
							slidingMenu.toggle();
						isSearching = false;
						
					}else if(BillListService.CANCEL_CLEARANCE.equals(response.getAction())){
						// After a successful void the server message is shown and the list is
						// reloaded so the row's new state appears.
						ToastUtil.show(ClearanceListActivity.this, response.getData().getString(ServerResponse.MESSAGE),Toast.LENGTH_LONG);
						reload();
					}else if("ACT_Sale_WriteBackSale".equals(response.getAction()))
					{
						ToastUtil.show(ClearanceListActivity.this, response.getData().getString(ServerResponse.MESSAGE),Toast.LENGTH_LONG);
						reload();
					}
				}
				else
				{
					// A failed reply of any action shows the server message in a dialog and clears
					// isSearching.
					this.sendMessageToActivity(response.getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
					isSearching = false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(intent != null){
            // Request code 0 carries a scanned code in "SCAN_RESULT"; it is committed as the
            // keyword and searched at once, and only this code checks resultCode.
            if (requestCode == 0) {
                if (resultCode == RESULT_OK) {
                    String searchKey = intent.getStringExtra("SCAN_RESULT");
                    searchEdit.setText(searchKey);
					searchText = searchEdit.getText().toString();	
					reload();
                }
            }else if (4 == requestCode) {
            	// Codes 4, 5, 255 and 2 fill the operator, creator, business-type and branch
            	// filters with the returned "Id" and "Name". They do not reload; the filters apply
            	// on the next search or on the menu's finish button.
            	if(intent.hasExtra("Id"))
				{
            		((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setValue(intent.getStringExtra("Id"),
    						intent.getStringExtra("Name"));
				}	
    		}
            else if (5 == requestCode) {
            	if(intent.hasExtra("Id"))
				{
            		((SearchDropDownView)menuView.findViewById(R.id.create_user)).setValue(intent.getStringExtra("Id"),
    						intent.getStringExtra("Name"));
				}	
    		}
            else if (255 == requestCode) {
            	if(intent.hasExtra("Id"))
				{
            		((SearchDropDownView)menuView.findViewById(R.id.busiType)).setValue(intent.getStringExtra("Id"),
    						intent.getStringExtra("Name"));
				}
    		}
            else if (2 == requestCode) {
            	if(intent.hasExtra("Id"))
				{
            		((SearchDropDownView)menuView.findViewById(R.id.branch)).setValue(intent.getStringExtra("Id"),
    						intent.getStringExtra("Name"));
				}
    		}
        }
    }
	@Override  
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		initScreen();
		
		//非总店进来的
		if(1==PermissionUtil.getBusiMode()&&!AppSession.getInstance().isHeadOffice())
		{
			((SearchDropDownView)menuView.findViewById(R.id.create_user)).setSelectType("1");
			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setSelectType("1");
			((SearchDropDownView)menuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
		}
		
		// The "CSId" extra brings sale dates and, in business mode 1, a branch into the filters
		// before the first query runs.
		if(getIntent().hasExtra("CSId"))
		{
			((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText(getIntent().getStringExtra("StartDate"));

			((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText(getIntent().getStringExtra("EndDate"));
			if(1==PermissionUtil.getBusiMode())
				((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(getIntent().getStringExtra("BranchId"));
			// Defaults to true when the extra "is_pay" is absent.
			isPay = getIntent().getBooleanExtra("is_pay", true);
			csId  = getIntent().getStringExtra("CSId");
			// The id-scoped query type; the title changes and the add button and search bar are
			// hidden.
			queryType = "2";
			((TitleBarView)findViewById(R.id.titleBar)).setTitle("核销欠款");  
			((TitleBarView)findViewById(R.id.titleBar)).setBtnRightSecond(false);
			
			findViewById(R.id.ll_search).setVisibility(View.GONE);		//隐藏搜索
		}
		
		// First load, after all prefilled filters are set.
		reload();
	}
		

	@Override
	public void onItemClick(AdapterView<?> parent, 
			View view, int position, long id) {
		// Taps are ignored while a pull refresh runs, and positions at or past the end of dataList
		// are skipped.
		if(isPullRefreshing()) return;
		if(position < dataList.size()){
			// In the id-scoped view only head-office users may open a row, and then only if
			// canViewBill accepts its creator, operator and branch ids.
			if(getIntent().hasExtra("CSId")){
				if(!AppSession.getInstance().isHeadOffice()){
					ToastUtil.show(ClearanceListActivity.this,"对不起，您当前无权限查看总店抵消单据",Toast.LENGTH_LONG);
					return ;
				}
				if(!PermissionUtil.canViewBill(((Map<String, Object>)dataList.get(position)).get(BillFields.CREATE_USER_ID).toString(),
					((Map<String, Object>)dataList.get(position)).get(BillFields.OPERATOR_USER_ID).toString(),
					((Map<String, Object>)dataList.get(position)).get(BillFields.BRANCH_ID).toString())){
					ToastUtil.show(ClearanceListActivity.this,"对不起，您当前无权限查看他人单据",Toast.LENGTH_LONG);
					return ;
				}
			}
			if (!JoyinWiseApplication.isNetworkAvailable()) {
				ToastUtil.show(BaseActivity.baseContext,"当前处于离线状态，请检查网络！", Toast.LENGTH_LONG);
				return;
			}
			// Opens the detail screen through its intent action, passing the row's write-off id as
			// "WOId"; rows without that key do nothing.
			if(((Map<String, Object>)dataList.get(position)).containsKey(BillFields.WO_ID)){
				Object objId = ((Map<String, Object>)dataList.get(position)).get(BillFields.WO_ID);
				Intent intent = new Intent();
				intent.setAction("com.obbedor.wise.seller.action.ClearanceDetailActivity");
				intent.putExtra("WOId", objId.toString());
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, 
                        View view, int position, long id) {
		// During a pull refresh the long press is consumed and nothing else happens.
		if(isPullRefreshing()) return true;
		
		if(!PermissionUtil.hasMenuPermission(clearanceMenuId,
				PermissionUtil.PERM_CANCEL)) return false;		
		
		if(position >= dataList.size()) return false;
		
		String obj = (String.valueOf(((Map<String, Object>)dataList.get(position)).get(BillFields.WO_STATE)));
		
		// Only rows whose state passes isZeroValue can be voided; any other state returns false
		// with no dialog.
		if (!isZeroValue(obj))
			return false;
		
		final String voId = String.valueOf(((Map<String, Object>)dataList.get(position)).get(BillFields.WO_ID));
		// The void request is sent only when the confirm dialog's listener runs; its reply arrives
		// in handle as CANCEL_CLEARANCE.
		confirm("确定要作废这条单据么？", new VoidConfirmListener(this, voId));
		return true;
	}
	
	private String pendingText = "";
	public EditText searchEdit;
	
	private View.OnClickListener clickListener = new FinishClickListener(this);
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open filter menu, and only a second press reaches the base
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
			slidingMenu.toggle();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 搜索: opens or closes the filter menu. */
	static class OpenSlideMenuListener implements View.OnClickListener {
		/**
		 * Each listener keeps the activity it was built with and acts on its fields when clicked.
		 */
		private final ClearanceListActivity activity;

		OpenSlideMenuListener(ClearanceListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.slidingMenu.toggle();
		}
	}

	/** 新增核销 */
	static class AddClickListener implements View.OnClickListener {
		private final ClearanceListActivity activity;

		AddClickListener(ClearanceListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Opens the add screen through the IntentActions.a_Cleance action.
			activity.startActivity(new Intent(IntentActions.a_Cleance));
		}
	}

	/** Voids the long-pressed write-off. */
	static class VoidConfirmListener implements android.content.DialogInterface.OnClickListener {
		private final ClearanceListActivity activity;
		private final String woId;

		VoidConfirmListener(ClearanceListActivity activity, String woId) {
			this.activity = activity;
			this.woId = woId;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			try {
				// Sends the void for the id captured at long-press time, not the row now at that
				// position.
				activity.clearanceRequest.cancelClearance(woId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** 完成 in the filter menu: lists the write-offs of the filters set. */
	static class FinishClickListener implements View.OnClickListener {
		private final ClearanceListActivity activity;

		FinishClickListener(ClearanceListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Runs the same date checks and query as any reload, using the filters now set in the
			// menu.
			activity.reload();
		}
	}
}
