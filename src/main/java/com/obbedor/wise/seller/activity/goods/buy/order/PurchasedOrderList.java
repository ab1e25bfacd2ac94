/*
 * Lists purchase orders page by page, with a keyword box and a sliding filter menu. onCreate reads
 * an optional PurchasedBarCode extra, initialize builds services, views, title bar and listeners,
 * and requestData sends the filters and keyword to BuyOrderService. Server answers come to handle,
 * which dispatches by action name: list rows, account-set state, removal, state change, and
 * company configuration for the audit filter. waitingForState links the add button to the state
 * answer, and isSearching blocks repeat searches until an answer or a failed date check clears it.
 * Scan and picker results come to onActivityResult by request code.
 */
package com.obbedor.wise.seller.activity.goods.buy.order;

import android.app.Activity;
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
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BillKeys;
import com.obbedor.wise.seller.adapter.SaleBillKeys;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.BuyOrderService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedOrderList extends BaseListActivity {

	private String logTag = "PurchasedOrderList";

	BuyOrderService orderService = null;

	ActionConstants commonBusiness = null;
	/**
	 * The keyword actually sent; it changes on the keyboard's search key, a scan, the clear button
	 * or a bar code, not on each keystroke.
	 */
	String searchKeyword = "";
	/**
	 * Filled in onCreate from the intent, "" when absent.
	 */
	String barCode = "";

	private View menuView = null;

	public  EditText searchKey;

	/**
	 * True from an add click until the state answer; any failed answer resets it.
	 */
	boolean waitingForState = false;
	
	private TitleBarView titleBar;
	
	/**
	 * 结束按钮点击事件
	 */
	private View.OnClickListener finishClickListener = new FinishClickListener(this);

    private void initViews() {
    	if (!PermissionUtil.hasMenuPermission(buyOrderMenuId, PermissionUtil.PERM_VIEW)) {
            ToastUtil.show(this, this.getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
    		finish();
    	}
		// requestData passes AppConstants.PAGE_SIZE directly as well.
		pageSize =AppConstants.PAGE_SIZE;
		// menuView must be set here because bindListeners, requestData and reload look up the
		// filter views inside it.
		slidingMenu = initSlidingMenu(R.layout.purchased_order_list_menu);
		menuView = slidingMenu.getMenu();
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		searchKey = (EditText) findViewById(R.id.search_key);
		SearchDropDownView writeBackSearch = (SearchDropDownView)findViewById(R.id.write_back_search);
    }

	private void initServices() {
		orderService = new BuyOrderService(this);
		commonBusiness = new ActionConstants(this);
	}

	private void initTitleBar() {
		// Called with waitingForState false, so this answer only stores state.
		querySOBState();
		titleBar.setRightSecondButton(R.drawable.title_filter_btn,new FilterClickListener(this),"进货订单搜索");

		if(PermissionUtil.hasMenuPermission(buyOrderMenuId,PermissionUtil.PERM_ADD))
			titleBar.setRightFirstButton(R.drawable.title_add_btn,new AddBuyOrderListener(this),"新增进货订单");

		titleBar.setTitle("进货订单历史");
		
		// A non-empty bar code becomes the keyword and swaps the scan button for clear, so the
		// first requestData already searches by it.
		searchKey.setText(barCode);
		if(StringUtils.isNotEmpty(barCode)){
			searchKeyword = searchKey.getText().toString();
			findViewById(R.id.btn_bar).setVisibility(View.GONE);
			findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
		}
	}

	private void bindListeners() {
		LinearLayout finishLayout = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
		finishLayout.setOnClickListener(finishClickListener);
		// Lets the layout show the pressed state of its children.
		finishLayout.setAddStatesFromChildren(true);
		
		Button finishBtn = (Button) menuView.findViewById(R.id.finish_btn);
		finishBtn.setOnClickListener(finishClickListener);
		
		
		((LinearLayout)findViewById(R.id.ll_search)).setAddStatesFromChildren(true);
		
		findViewById(R.id.btn_clear).setOnClickListener(new ClearClickListener(this));

		findViewById(R.id.btn_bar).setOnClickListener(new ScanClickListener(this));

		searchKey.addTextChangedListener(new SearchTextWatcher(this));

		searchKey.setOnEditorActionListener(new SearchEditorActionListener(this));

		findViewById(R.id.clear_btn).setOnClickListener(new ClearFiltersListener(this));
	}

	/**
	 * Order matters: initTitleBar and bindListeners use titleBar, searchKey and menuView, which
	 * initViews sets.
	 */
	private void initialize(){
		initServices();
		
		initViews();
		
		initTitleBar();
		
		bindListeners();
	}

	@Override
	public int getLayoutId() {
		return R.layout.purchased_order_list;
	}

	@Override
	public void requestData() {
		try {
			// Filters are read from the menu on every request; the user and audit fields send the
			// selected value, not the text.
			String writeBackState = ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).getText();
			
			String createStartDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText(); 
			String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.create_end_date)).getText();

			String buyOrderStartDate = ((SearchDropDownView)menuView.findViewById(R.id.buy_order_start_date)).getText();
			String buyOrderEndDate = ((SearchDropDownView)menuView.findViewById(R.id.buy_order_end_date)).getText();

			String createUser = ((SearchDropDownView)menuView.findViewById(R.id.create_user)).getSelectValue();
			String operatorUser = ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).getSelectValue();
			
			String auditState = ((SearchDropDownView)menuView.findViewById(R.id.audit_state)).getSelectValue();

			// The second and eleventh arguments are fixed; pageNo selects the page.
			orderService.queryBuyOrderList(auditState,"0",writeBackState,searchKeyword.trim(),createStartDate,createEndDate,
					buyOrderStartDate,buyOrderEndDate,createUser,operatorUser,"",pageNo,AppConstants.PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The base request runs after the query has been sent.
		super.requestData();
	}
	
	/**
	 * Dates, users and audit state are emptied; write-back goes to "0", the value requestData
	 * sends. No search runs until the next reload.
	 */
	final void resetSearchFilters() {
		SearchDropDownView sDropDownView = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate));
		sDropDownView.setText("");
		sDropDownView = ((SearchDropDownView)menuView.findViewById(R.id.create_end_date));
		sDropDownView.setText("");

		sDropDownView = ((SearchDropDownView)menuView.findViewById(R.id.buy_order_start_date));
		sDropDownView.setText("");
		sDropDownView = ((SearchDropDownView)menuView.findViewById(R.id.buy_order_end_date));
		sDropDownView.setText("");

		sDropDownView = (SearchDropDownView)menuView.findViewById(R.id.create_user);
		sDropDownView.setText("");
		sDropDownView = (SearchDropDownView)menuView.findViewById(R.id.operator_user);
		sDropDownView.setText("");

		((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setText("0");		
		((SearchDropDownView)menuView.findViewById(R.id.audit_state)).setText("");
	}


	@Override
	public ArrayAdapter createAdapter() {
		return new BillKeys(this,dataList);
	}

	@Override
	public void reload() {
		searchKey.clearFocus();

		String createStartDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
		String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.create_end_date)).getText();

		// Dates are compared as strings, so for equal-length zero-padded dates a later start gives
		// compareTo 1 and is refused, while equal dates give 0 and pass. A refusal clears
		// isSearching so the user can retry.
		if(StringUtils.isNotEmpty(createStartDate) && StringUtils.isNotEmpty(createEndDate) && createStartDate.compareTo(createEndDate)>=1){
			alert("制单开始日期不能大于制单结束日期");
			isSearching = false;
		}else{
			String buyOrderStartDate = ((SearchDropDownView)menuView.findViewById(R.id.buy_order_start_date)).getText();
			String buyOrderEndDate = ((SearchDropDownView)menuView.findViewById(R.id.buy_order_end_date)).getText();

			if(StringUtils.isNotEmpty(buyOrderStartDate) && StringUtils.isNotEmpty(buyOrderEndDate)
					&& buyOrderStartDate.compareTo(buyOrderEndDate)>=1){
				alert("业务开始日期不能大于业务结束日期");
				isSearching = false;
			}else{
				// Reached only when both date ranges pass.
				super.reload();
			}
		}
	}

	@Override
	public void prepareViews() {
		// BUY_ID, BILL_NO and IO_STATE are among the keys the click handlers later read from
		// dataList rows.
		fieldNames.add(BillKeys.BILL_NO);
		fieldNames.add(BillKeys.COLUMN_1);
		fieldNames.add(BillKeys.BUY_ID);
		fieldNames.add(BillKeys.COLUMN_2);
		fieldNames.add(BillKeys.COLUMN_3);
		fieldNames.add(BillKeys.COLUMN_4);
		fieldNames.add(BillKeys.COLUMN_5);
		fieldNames.add(BillKeys.LIST_KEY);
		fieldNames.add(BillKeys.COLUMN_6);
		fieldNames.add(BillKeys.COLUMN_7);
		fieldNames.add(BillKeys.COLUMN_8);
		fieldNames.add(BillKeys.COLUMN_8);
		fieldNames.add(BillKeys.COLUMN_9);
		fieldNames.add(BillKeys.COLUMN_10);
		fieldNames.add(BillKeys.COLUMN_11);
		fieldNames.add(BillKeys.IO_STATE);
		fieldNames.add(BillKeys.COLUMN_12);
		fieldNames.add(BillKeys.COLUMN_13);

		fieldNames.add(ServerResponse.COMMON_COLUMN_1);
		fieldNames.add(ServerResponse.COMMON_COLUMN_2);
	}

	@Override
	public void handle(Object data,MessageType messageType){
		try {
			if(data instanceof ServerResponse){
				ServerResponse sr = (ServerResponse)data;
				JSONObject json = sr.getData();
				if(json.getBoolean(ServerResponse.SUCCESS)){
					if("ACT_BuyOrder_QueryBuyOrderList".equals(sr.getActionName())){
						// Rows come from LIST_KEY; focus then moves off the search box, an open
						// menu closes, and isSearching is cleared.
						onDataLoaded(sr, BillKeys.LIST_KEY);
						
						findViewById(R.id.request_focus).requestFocus();
			
						if(slidingMenu.isMenuShowing()){
							slidingMenu.toggle();
						}
			
						isSearching = false;
					}else if(BorrowInService.ACT_QUERY_STATE.equals(sr.getActionName())){
						// A pending add click turns the answer into openAddOrder; otherwise the
						// state is just stored.
						if(waitingForState){
							openAddOrder(sr);
							waitingForState = false;
						}else{
							state = json.getInt(ServerResponse.STATE);
						}
					}else if("ACT_BuyOrder_RemoveBuyOrder".equals(sr.getActionName())){
		    			// The server message is toasted and the list reloaded so the voided order
		    			// drops out.
		    			ToastUtil.show(this, json.getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
		    			
		    			reload();
		    		}else if(ActionConstants.ACT_STATE.equals(sr.getActionName())){
						sendMessageToActivity(json.getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
						
						// After this answer the state is forced to 1 and copied into AppSession.
						this.state =1;
						AppSession.getInstance().setState(state);
					}else if(BorrowInService.ACT_QUERY_CONFIG.equals(sr.getActionName())){//查询公司参数
						// Every entry is scanned for IsOpenIO; without one, IsOpenIO keeps its
						// earlier value. A nonzero value shows the audit filter.
						JSONArray jsonArray = json.getJSONArray("Data");
						if(jsonArray.length()>0){
							int length = jsonArray.length(); 
							for(int i=0;i<length;i++)
							{
								JSONObject conf = jsonArray.getJSONObject(i);
								if(conf.getString("ConfigCode").equals("IsOpenIO")){ 
									IsOpenIO = conf.getInt("ConfigValue");//1:开启审核 0：未开启审核
								}
							}
						}
						if(IsOpenIO!=0)
							menuView.findViewById(R.id.audit_state).setVisibility(View.VISIBLE);
						else
							menuView.findViewById(R.id.audit_state).setVisibility(View.GONE);	
					}
				}else{
					// Both flags reset so another search or add click can go ahead.
					isSearching = false;
					waitingForState = false;
					sendMessageToActivity(json.getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void openAddOrder(ServerResponse sr) throws JSONException{
		// State is stored first so isCanDoBusi judges the fresh value; the add screen uses request
		// code 130.
		state = sr.getData().getInt(ServerResponse.STATE);
		
		if(isCanDoBusi()){
			Intent intent = new Intent();
			intent.setAction("com.obbedor.wise.seller.action.PurchasedOrderAdd");
			intent.putExtra("isFromList", true);
			startActivityForResult(intent, 130);
		}
	}
	 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Checked before the null test, so a 130 result with code 1 reloads even without data.
		if(requestCode == 130 && resultCode == 1){
			reload();
		}
		if (intent != null) {
			if (10 == requestCode) {
				if (resultCode == Activity.RESULT_OK) {
					// The scanned text becomes the keyword and a search runs at once.
					String result = intent.getStringExtra("SCAN_RESULT");
					
					searchKey.setText(result);
					searchKeyword = searchKey.getText().toString();
					reload();
				}
			}else if(4 == requestCode){
        		// Pickers: 4 sets the operator, 5 the creator, 107 the audit state; without an Id
        		// the filter stays unchanged.
        		if(intent.hasExtra("Id"))
        			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setValue(intent.getStringExtra("Id"),
        					intent.getStringExtra("Name"));
        	}else if(5 == requestCode){
        		if(intent.hasExtra("Id"))
        			((SearchDropDownView)menuView.findViewById(R.id.create_user)).setValue(intent.getStringExtra("Id"),
        					intent.getStringExtra("Name"));
        	}else if(107 == requestCode && intent!=null){
				if(intent.hasExtra("Id")){
					((SearchDropDownView)menuView.findViewById(R.id.audit_state)).setValue(intent.getStringExtra("Id"), 
							intent.getStringExtra("Name"));
				}
			}
		}
	}

	@Override
	public void showEmptyState(boolean isEmptyState){
		// An empty result swaps the list for the no-data view.
		if(isEmptyState){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}
		else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the bar code has to be known before the title bar fills the search box
		barCode = getIntent().getStringExtra("PurchasedBarCode");
		if (barCode == null) {
			barCode = "";
		}
		initialize();
		requestData();
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		if(isPullRefreshing()) return;

		// Positions past the loaded rows are ignored.
		if(position >= this.dataList.size()) return;

		Object objId = dataList.get(position).get(BillKeys.BUY_ID);

		Intent intent = new Intent();
		intent.setAction("com.obbedor.wise.seller.action.buyOrderDetailActivity");
		intent.putExtra("BuyId", objId.toString());
		// String.valueOf turns a missing write-back value into "null" instead of throwing.
		intent.putExtra("WriteBack", String.valueOf(dataList.get(position).get(SaleBillKeys.WRITE_BACK)));
		startActivity(intent);
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			final int position, long id) {
		// During pull refresh the long click is consumed with no action.
		if (isPullRefreshing()) return true;
		
		// Returning false leaves the long click unhandled when the user may not void.
		if (!PermissionUtil.hasMenuPermission(buyOrderMenuId, PermissionUtil.PERM_CANCEL))
			return false;
		
		if (position >= this.dataList.size()) return false;
		
		String writeBack = String.valueOf(dataList.get(position).get(SaleBillKeys.WRITE_BACK));
		
		// Only rows whose write-back value passes isZeroValue can be voided.
		if(!isZeroValue(writeBack))
			return false;
		
		final String billNo = dataList.get(position).get(BillKeys.BILL_NO).toString();
		
		if(isCanDoBusi()){
			// An IO_STATE other than "0" gets an alert; "0" asks for confirmation with the bill
			// number.
			String toIoState = dataList.get(position).get(BillKeys.IO_STATE).toString();
			if (!"0".equals(toIoState)) {
				alert("该进货订单已转进货，作废进货单后才允许作废该进货订单");
			} else {
				confirm("确认要作废进货订单 {" + billNo + "}?", new DeleteConfirmListener(this,position));
			}
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open filter menu and only then leaves the screen.
		if((keyCode==KeyEvent.KEYCODE_BACK)&&slidingMenu.isMenuShowing())
		{
			slidingMenu.toggle();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/** 完成 of the filter menu: searches with the chosen filters (the answer closes the menu). */
	static class FinishClickListener implements View.OnClickListener {
		PurchasedOrderList activity;

		FinishClickListener(PurchasedOrderList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Set before reload; reload clears it again if a date range is refused.
			activity.isSearching = true;
			activity.reload();
		}
	}

	/** The title bar's filter button: opens or closes the filter menu. */
	static class FilterClickListener implements View.OnClickListener {
		PurchasedOrderList activity;

		FilterClickListener(PurchasedOrderList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.slidingMenu.toggle();
		}
	}

	/** 新增进货订单: asks the account set's state; its answer opens the add screen (openAddOrder). */
	static class AddBuyOrderListener implements View.OnClickListener {
		PurchasedOrderList activity;

		AddBuyOrderListener(PurchasedOrderList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Set before the query so handle opens the add screen on the answer.
			activity.waitingForState = true;
			activity.querySOBState();
		}
	}

	/** The search box's clear button: empties the keyword and searches again. */
	static class ClearClickListener implements View.OnClickListener {
		PurchasedOrderList activity;

		ClearClickListener(PurchasedOrderList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.searchKey.setText("");
			// The keyword is emptied as well, so the reload lists all orders again.
			activity.searchKeyword = "";
			activity.reload();
		}
	}

	/** The scan button: scans a bill number into the search (answer: request 10). */
	static class ScanClickListener implements View.OnClickListener {
		PurchasedOrderList activity;

		ScanClickListener(PurchasedOrderList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(com.obbedor.app.core.common.IntentActions.SCAN);
			intent.putExtra("ScanHint", "请扫描进货订单条形码");
			// Request code 10 is matched in onActivityResult to take SCAN_RESULT.
			activity.startActivityForResult(intent, 10);
		}
	}

	/** Typing in the search box: the clear button shows while there is text, the scan button otherwise. */
	static class SearchTextWatcher implements android.text.TextWatcher {
		PurchasedOrderList activity;

		SearchTextWatcher(PurchasedOrderList activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(android.text.Editable s) {
			// Empty text shows the scan button; any text shows the clear button.
			boolean empty = s.length() == 0;
			activity.findViewById(R.id.btn_clear).setVisibility(empty ? View.GONE : View.VISIBLE);
			activity.findViewById(R.id.btn_bar).setVisibility(empty ? View.VISIBLE : View.GONE);
		}
	}

	/** The keyboard's search key: searches for the typed keyword. */
	static class SearchEditorActionListener implements android.widget.TextView.OnEditorActionListener {
		PurchasedOrderList activity;

		SearchEditorActionListener(PurchasedOrderList activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
			// While a search is running, further presses are consumed and ignored.
			if (activity.isSearching)
				return true;
			activity.isSearching = true;
			activity.searchKeyword = activity.searchKey.getText().toString();
			activity.reload();
			return true;
		}
	}

	/** 清空 of the filter menu: puts the filters back to their defaults. */
	static class ClearFiltersListener implements View.OnClickListener {
		PurchasedOrderList activity;

		ClearFiltersListener(PurchasedOrderList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.resetSearchFilters();
		}
	}

	/** "确认要作废进货订单?" OK: voids the order of that row. */
	static class DeleteConfirmListener implements android.content.DialogInterface.OnClickListener {
		PurchasedOrderList activity;
		/**
		 * Row index captured at the long click; the row is read only when OK is pressed.
		 */
		int position;

		DeleteConfirmListener(PurchasedOrderList activity, int position) {
			this.activity = activity;
			this.position = position;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// The removal answer, ACT_BuyOrder_RemoveBuyOrder, is toasted and reloads the list in
			// handle.
			dialog.dismiss();
			Map row = activity.dataList.get(position);
			try {
				activity.orderService.removeBuyOrder(PermissionUtil.getMapValue(row, BillKeys.BUY_ID),
						PermissionUtil.getMapValue(row, BillKeys.BILL_NO));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
