/*
 * Lists sale orders page by page, with a keyword box, a bar-code scan and a sliding filter menu,
 * and lets the user open, add or void an order. onCreate must run initScreen before initService,
 * because the first requestData reads every filter from the menu that initScreen builds. Answers
 * come back through handle, which passes list data to onDataLoaded and refreshes after a void.
 * reload checks both date ranges before the base reload runs. Adding takes two steps:
 * AddSaleOrderListener sets pendingAddOpen and asks for the state, and handle opens the add screen
 * only while that flag is set. The nested static listeners each hold the activity and reach into
 * its package-private fields and methods.
 */
package com.obbedor.wise.seller.activity.goods.sale.order;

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
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.SaleOrderListAdapter;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.SaleOrderService;

import java.util.Map;

import org.json.JSONException;

public class SaleOrderList extends BaseListActivity {
	
	/**
	 * Created in initService; requestData and DeleteConfirmListener both send through it.
	 */
	SaleOrderService saleOrderService = null;
	
	/**
	 * Keyword sent with each query: set from the search box on the keyboard's action key or from a
	 * scan result, cleared by SearchTextWatcher, and trimmed in requestData.
	 */
	String searchKeyword = "";
	public EditText searchKeyEdit;
	private View filterMenuView = null;
	private View.OnClickListener filterClickListener = new FilterClickListener(this);
	/**
	 * Passed unchanged as the query type of every list request.
	 */
	String queryType = "1";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initScreen();
		initService();
	}
	
	private void initScreen() {
		
		// Without view permission the message is shown and the activity is finished.
		if(!PermissionUtil.hasMenuPermission(saleOrderMenuId, PermissionUtil.MENU_VIEW)){
			ToastUtil.show(this,getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			this.finish();
		}
			
		slidingMenu = initSlidingMenu(R.layout.sale_order_list_menu);
		filterMenuView = slidingMenu.getMenu();	
		
		SearchDropDownView branchSearch = (SearchDropDownView)filterMenuView.findViewById(R.id.branch);
		// The branch filter is visible only for shop type 1 with a branch user; in every other
		// case it is hidden and preset to the session's branch, so queries stay on that branch,
		// and the contacts field drops its divider line.
		if(!(1 == PermissionUtil.getShopType()))				
		{
			branchSearch.setValue(AppSession.getInstance().getBranchId(), AppSession.getInstance().getBranchName());
			branchSearch.setVisibility(View.GONE);
			((SearchDropDownView)filterMenuView.findViewById(R.id.contacts_search)).setLineVisible(false);
		}else
		{
			if (!AppSession.getInstance().isBranchUser()) {
				branchSearch.setVisibility(View.GONE);
				branchSearch.setValue(AppSession.getInstance().getBranchId(), AppSession.getInstance().getBranchName());
	
				((SearchDropDownView) filterMenuView.findViewById(R.id.contacts_search)).setLineVisible(false);
			}else{
				branchSearch.setVisibility(View.VISIBLE);
				((SearchDropDownView) filterMenuView.findViewById(R.id.contacts_search)).setLineVisible(true);
			}
		}
		
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		
		// The filter button toggles the sliding menu; the add button appears only with MENU_ADD
		// permission.
		titleBar.setRightSecondButton(R.drawable.title_filter_btn, new MenuToggleListener(this), "销售订单搜索");
		if(PermissionUtil.hasMenuPermission(saleOrderMenuId,PermissionUtil.MENU_ADD))
			titleBar.setRightFirstButton(R.drawable.title_add_btn, new AddSaleOrderListener(this), "新增销售订单");
		
		titleBar.setTitle("销售订单历史");
		
		LinearLayout finishTouchLayout = (LinearLayout)filterMenuView.findViewById(R.id.ll_finish_btn);
		finishTouchLayout.setOnClickListener(filterClickListener);
		// The row takes its drawable state from its children, so pressing the button also marks
		// the whole row pressed.
		finishTouchLayout.setAddStatesFromChildren(true);

		Button finishBtn = (Button)filterMenuView.findViewById(R.id.finish_btn);
		finishBtn.setOnClickListener(filterClickListener);

		LinearLayout searchTouchLayout = (LinearLayout)findViewById(R.id.ll_search);
		searchTouchLayout.setAddStatesFromChildren(true);
		
		searchKeyEdit = (EditText)findViewById(R.id.search_key);
		
		searchKeyEdit.addTextChangedListener(new SearchTextWatcher(this));
		searchKeyEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
		
		findViewById(R.id.btn_clear).setOnClickListener(new ClearClickListener(this));
		findViewById(R.id.btn_bar).setOnClickListener(new BarClickListener(this));

		filterMenuView.findViewById(R.id.clear_btn).setOnClickListener
		(new ClearButtonClickListener(this));
		
		((SearchDropDownView)findViewById(R.id.write_back_search)).setVisibility(View.VISIBLE);
		// For shop type 1 users who are not branch users, the creator and operator pickers get
		// select type "1", and the creator picker queries with "1".
		if(1 == PermissionUtil.getShopType())
		{
			if(!AppSession.getInstance().isBranchUser())
			{
				((SearchDropDownView)filterMenuView.findViewById(R.id.create_user)).setSelectType("1");
				((SearchDropDownView)filterMenuView.findViewById(R.id.operator_user)).setSelectType("1");
				
				((SearchDropDownView) filterMenuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
			}
		}
		
		if(2 == PermissionUtil.getShopType())
			((SearchDropDownView)filterMenuView.findViewById(R.id.operator_user)).setViewType("4");
	}
	
	private void initService()
	{
		// pageSize is set before the first request, which asks for page pageNo with
		// AppConstants.PAGE_SIZE rows.
		pageSize = AppConstants.PAGE_SIZE;
		saleOrderService = new SaleOrderService(this);
		
		requestData();
	}
	
	/**
	 * Clears every filter field but a branch fixed to the session's branch. The write-back filter
	 * goes back to "0" rather than empty, which keeps the list's starting write-back setting.
	 */
	final void resetFilters()
	{
		((SearchDropDownView)filterMenuView.findViewById(R.id.createStartDate)).setText("");
		((SearchDropDownView)filterMenuView.findViewById(R.id.createEndDate)).setText("");
		((SearchDropDownView)filterMenuView.findViewById(R.id.saleStartDate)).setText("");
		((SearchDropDownView)filterMenuView.findViewById(R.id.saleEndDate)).setText("");	
		((SearchDropDownView)filterMenuView.findViewById(R.id.create_user)).setText("");
		((SearchDropDownView)filterMenuView.findViewById(R.id.contacts_search)).setText("");
		((SearchDropDownView)filterMenuView.findViewById(R.id.operator_user)).setText("");
		((SearchDropDownView)filterMenuView.findViewById(R.id.write_back_search)).setText("0");
		((SearchRemarkEditText)filterMenuView.findViewById(R.id.remark)).setText("");
		((SearchDropDownView)filterMenuView.findViewById(R.id.bill_type)).setText("");
		((SearchDropDownView)filterMenuView.findViewById(R.id.audit_state)).setText("");
		// A branch filter fixed to the session's branch (hidden) stays fixed.
		if(1 == PermissionUtil.getShopType() && AppSession.getInstance().isBranchUser())
			((SearchDropDownView)filterMenuView.findViewById(R.id.branch)).setText("");
	}

	boolean pendingAddOpen = false; //异步进行获取state操作时，是否已经点击“新增”按钮

	/**
	 * Called from handle only while pendingAddOpen is set; state is stored before isCanDoBusi is
	 * asked, and request code 130 ties the add screen's result to the reload in onActivityResult.
	 */
	public void handleStateResponse(ServerResponse sr) throws JSONException {
		state = sr.getJson().getInt(ServerResponse.STATE);
		if(isCanDoBusi()){
			Intent intent = new Intent();
			intent.setAction("com.obbedor.wise.seller.action.saleOrderAdd");
			startActivityForResult(intent, 130);
		}	
	}

	@Override
	public void showEmptyState(boolean isState){
		// true shows the no-data view in place of the pull-down list, false the reverse.
		if(isState){
			this.pullDownView.setVisibility(View.GONE);
			this.noDataView.setVisibility(View.VISIBLE);
		}else{
			this.pullDownView.setVisibility(View.VISIBLE);
			this.noDataView.setVisibility(View.GONE);
		}
	}

	@Override
	public void reload() {
		
		// Dates are compared as strings, so the check orders them correctly only if both use the
		// same fixed-width format; compareTo ≥ 1 means the start sorts after the end, equal dates
		// pass, and an empty side skips the check.
		String startCreateDate = ((SearchDropDownView)filterMenuView.findViewById(R.id.createStartDate)).getText();
		String endCreateDate = ((SearchDropDownView)filterMenuView.findViewById(R.id.createEndDate)).getText();
		
		if(StringUtils.isNotEmpty(startCreateDate) && StringUtils.isNotEmpty(endCreateDate) && 
				startCreateDate.compareTo(endCreateDate) >= 1)
		{
			alert("制单开始日期不能大于制单结束日期");
		}else
		{
			String startDate = ((SearchDropDownView)filterMenuView.findViewById(R.id.saleStartDate)).getText();
			String endDate = ((SearchDropDownView)filterMenuView.findViewById(R.id.saleEndDate)).getText();
			
			if(StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate) 
					&& startDate.compareTo(endDate) >= 1)
				alert("业务开始日期不能大于业务结束日期");
			else
				super.reload();
		}
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.sale_list_order;
	}

	@Override
	public void requestData()
	{
		try
		{
			// Each filter is read straight from the menu views, so a field cleared by resetFilters
			// is sent as its empty text or selection.
			String writeBack = ((SearchDropDownView)filterMenuView.findViewById(R.id.write_back_search)).getText();
			String createDateStart = ((SearchDropDownView)filterMenuView.findViewById(R.id.createStartDate)).getText();
			String createDateEnd = ((SearchDropDownView)filterMenuView.findViewById(R.id.createEndDate)).getText();
			String dateStart = ((SearchDropDownView)filterMenuView.findViewById(R.id.saleStartDate)).getText();
			String dateEnd = ((SearchDropDownView)filterMenuView.findViewById(R.id.saleEndDate)).getText();
			String opUser = ((SearchDropDownView)filterMenuView.findViewById(R.id.create_user)).getSelectValue();
			String reference = ((SearchDropDownView)filterMenuView.findViewById(R.id.operator_user)).getSelectValue();
			// Single quotes are stripped from the remark before trimming, e.g. " a'b " is sent as
			// "ab".
			String remark = ((SearchRemarkEditText)filterMenuView.findViewById(R.id.remark)).getText().toString().replace("'", "").trim();
			String customerId = ((SearchDropDownView)filterMenuView.findViewById(R.id.contacts_search)).getSelectValue();
			// The out-of-stock flag is always sent as "0", and the literal "1" before writeBack is
			// a fixed query argument.
			String oufOfStock = "0";
			
			String billStatus = ((SearchDropDownView)filterMenuView.findViewById(R.id.bill_type)).getSelectValue();
			
			String checklistStatus = ((SearchDropDownView)filterMenuView.findViewById(R.id.audit_state)).getSelectValue();
			String branceId = ((SearchDropDownView)filterMenuView.findViewById(R.id.branch)).getSelectValue();
				
			searchKeyword = searchKeyword.trim();
			saleOrderService.queryOrders(billStatus,checklistStatus,customerId,branceId,queryType,
					remark,"1",
					writeBack,searchKeyword.trim(),createDateStart,createDateEnd,dateStart,dateEnd,
					opUser,reference,
					oufOfStock,
					pageNo,AppConstants.PAGE_SIZE);		
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// super.requestData runs even when building the query threw.
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter()
	{
		return new SaleOrderListAdapter(this, dataList);
	}

	@Override
	public void prepareViews()
	{
		// Keys kept for each list row; onItemClick and DeleteConfirmListener read SALE_ID,
		// WRITE_BACK and SALE_NO back from the row maps.
		fieldNames.add(SaleOrderListAdapter.SALE_NO);
		fieldNames.add(SaleOrderListAdapter.SALE_ID);
		fieldNames.add(SaleOrderListAdapter.SALE_DATE);
		fieldNames.add(SaleOrderListAdapter.CUSTOMER_NAME);
		fieldNames.add(SaleOrderListAdapter.AMOUNT);
		fieldNames.add(SaleOrderListAdapter.STATUS);
		fieldNames.add(SaleOrderListAdapter.DATA_LIST);
		fieldNames.add(SaleOrderListAdapter.OPERATOR);
		fieldNames.add(SaleOrderListAdapter.REMARK);
		fieldNames.add(SaleOrderListAdapter.CREATE_DATE);
		fieldNames.add(SaleOrderListAdapter.SALE_TIME);
		fieldNames.add(SaleOrderListAdapter.UNIT);
		fieldNames.add(SaleOrderListAdapter.WRITE_BACK);
		fieldNames.add(SaleOrderListAdapter.WAREHOUSE);
		fieldNames.add(SaleOrderListAdapter.BRANCH_NAME);
		fieldNames.add(SaleOrderListAdapter.FLAG);
		fieldNames.add(SaleOrderListAdapter.SELECTED);
		fieldNames.add(ServerResponse.ID);
		fieldNames.add(ServerResponse.DATA);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 1 from the add screen (request 130) reloads the list; 130 matches none of the
		// picker branches below.
		if(requestCode == 130 && resultCode == 1)
		{	
			reload();
		}
		// Every picker answer needs data; a picker closed without a result leaves its filter as it
		// was.
		if(data != null)
		{
			// Request 0 is the bar-code scan: the scanned text becomes the keyword and the list
			// reloads at once.
			if (requestCode == 0) {
				if (resultCode == RESULT_OK) {
					String scanResult = data.getStringExtra("SCAN_RESULT");
					searchKeyEdit.setText(scanResult);
					searchKeyword = searchKeyEdit.getText().toString();
					reload();
				}
			}else if(10 == requestCode){
				// Checks for "Id" but stores RelateId and RelateName as the customer filter.
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView)filterMenuView.findViewById(R.id.contacts_search))
					.setValue(data.getStringExtra("RelateId"),data.getStringExtra("RelateName"));
				}
			}else if(4 == requestCode)
			{
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView)filterMenuView.findViewById(R.id.operator_user))
					.setValue(data.getStringExtra("Id"),data.getStringExtra("Name"));
				}
			}else if(5 == requestCode)
			{
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView)filterMenuView.findViewById(R.id.create_user))
					.setValue(data.getStringExtra("Id"),data.getStringExtra("Name"));
				}
			}else if(requestCode == 103){
				if(data != null){
					if(data.hasExtra("Id"))
					{
						((SearchDropDownView)filterMenuView.findViewById(R.id.bill_type))
						.setValue(data.getStringExtra("Id"),data.getStringExtra("Name"));
					}
				}
			}
			else if(requestCode == 107)
			{
				if(data != null)
				{
					if(data.hasExtra("Id"))
					{
						((SearchDropDownView)filterMenuView.findViewById(R.id.audit_state))
						.setValue(data.getStringExtra("Id"),data.getStringExtra("Name"));
					}
				}							
			}else if(2 == requestCode)
			{
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView)filterMenuView.findViewById(R.id.branch))
					.setValue(data.getStringExtra("Id"),data.getStringExtra("Name"));
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position,
			long id) {
		// Taps during a pull refresh or at a position past the end of dataList are ignored; the
		// row's sale id, write-back value and sale number go to the detail screen.
		if(!isPullRefreshing() && (position < dataList.size()))
		{
			Object saleId = ((Map<String,Object>)dataList.get(position)).get(SaleOrderListAdapter.SALE_ID);
			Intent intent = new Intent();
			intent.setAction("com.obbedor.wise.seller.action.SaleOrderDetail");
			intent.setClass(this,com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderDetail.class);
			intent.putExtra("SaleId",saleId.toString());
			intent.putExtra("WriteBack", ((Map<String,Object>)dataList.get(position)).get(SaleOrderListAdapter.WRITE_BACK).toString());
			intent.putExtra("SaleNo", ((Map<String,Object>)dataList.get(position)).get(SaleOrderListAdapter.SALE_NO).toString());
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view, final int position,
								   long id) {
		// Returns false, letting the long press through, without delete permission, past the end
		// of dataList, or when the write-back value is not zero by isZeroValue.
		if(!isPullRefreshing()){
			if(!PermissionUtil.hasMenuPermission(saleOrderMenuId,PermissionUtil.MENU_DELETE)){
				return false;
			}

			if(position >= dataList.size())
			{
				return false;
			}
			String wb = String.valueOf(((Map<String,Object>)dataList.get(position)).get(SaleOrderListAdapter.WRITE_BACK));
			if(!isZeroValue(wb)) return false;
			// The confirm dialog appears only if isCanDoBusi allows it; the press is consumed
			// either way.
			if(isCanDoBusi())
				confirm("确定要作废这条单据么？",new DeleteConfirmListener(this, position));
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean ret = true;
		// Back first closes an open filter menu and is consumed; otherwise it goes to the base
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing())
		{
			slidingMenu.toggle();
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if(data instanceof ServerResponse){
				ServerResponse sr = (ServerResponse)data;
				if(sr.getJson().getBoolean(ServerResponse.SUCCESS)){
					// A loaded page closes the filter menu and ends the search; focus moves to
					// request_focus, off the search box.
					if("ACT_SaleOrder_QuerySaleOrderList".equals(sr.getAction())){
						onDataLoaded(sr,SaleOrderListAdapter.DATA_LIST);
						findViewById(R.id.request_focus).requestFocus();
						if(slidingMenu.isMenuShowing())
							slidingMenu.toggle();
						isSearching = false;
					}else if(BorrowInService.BORROW_IN_ACTION.equals(sr.getAction())){
						if(pendingAddOpen){
							handleStateResponse(sr);
							pendingAddOpen = false;
						}else{
							state = sr.getJson().getInt(ServerResponse.STATE);
						}
					}else if("ACT_SaleOrder_WriteBackSaleOrder".equals(sr.getAction()))
					{
						ToastUtil.show(this,sr.getJson().getString(ServerResponse.MSG),Toast.LENGTH_LONG);
						reload();
					}else if(ActionConstants.CHANGE_STATE_ACTION.equals(sr.getAction())){
						ToastUtil.show(this,sr.getJson().getString(ServerResponse.MSG),Toast.LENGTH_LONG);
						state = 1;
						AppSession.getInstance().setState(state);
					}
				}else{
					// Any failed response drops a pending add and ends the search, so a later
					// state answer cannot open the add screen unasked.
					pendingAddOpen = false;
					isSearching = false;
					sendMessageToActivity(sr.getJson().getString(ServerResponse.MSG),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** The filter menu's "完成": searches with the filters set. */
	static class FilterClickListener implements View.OnClickListener {
		private final SaleOrderList activity;

		FilterClickListener(SaleOrderList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.reload();
		}
	}

	/** "销售订单搜索": opens or closes the filter menu. */
	static class MenuToggleListener implements View.OnClickListener {
		private final SaleOrderList activity;

		MenuToggleListener(SaleOrderList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.slidingMenu.toggle();
		}
	}

	/** "新增销售订单": asks the account set's state; its answer opens the new order (handleStateResponse). */
	static class AddSaleOrderListener implements View.OnClickListener {
		private final SaleOrderList activity;

		AddSaleOrderListener(SaleOrderList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.pendingAddOpen = true;
			activity.querySOBState();
		}
	}

	/** An emptied search box drops the keyword and lists every order again. */
	static class SearchTextWatcher implements android.text.TextWatcher {
		private final SaleOrderList activity;

		SearchTextWatcher(SaleOrderList activity) {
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
			// Reloads only when a keyword was set, so typing or clearing an already empty box
			// sends no query.
			if (s.length() == 0 && activity.searchKeyword.length() > 0) {
				activity.searchKeyword = "";
				activity.reload();
			}
		}
	}

	/** The keyboard's search key: searches the orders by the keyword typed. */
	static class SearchEditorActionListener implements android.widget.TextView.OnEditorActionListener {
		private final SaleOrderList activity;

		SearchEditorActionListener(SaleOrderList activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
			// The keyword is taken as typed; requestData trims it before sending.
			activity.searchKeyword = activity.searchKeyEdit.getText().toString();
			activity.reload();
			return true;
		}
	}

	/** The search box's clear button. */
	static class ClearClickListener implements View.OnClickListener {
		private final SaleOrderList activity;

		ClearClickListener(SaleOrderList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Emptying the box triggers SearchTextWatcher, which drops the keyword and reloads
			// when one was set.
			activity.searchKeyEdit.setText("");
		}
	}

	/** The bar code button: scans a code (request 0), which becomes the keyword. */
	static class BarClickListener implements View.OnClickListener {
		private final SaleOrderList activity;

		BarClickListener(SaleOrderList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The scan result comes back to onActivityResult under request code 0.
			activity.startActivityForResult(new Intent(com.obbedor.app.core.common.IntentActions.ACTION_SCAN), 0);
		}
	}

	/** The filter menu's "清空": clears every filter. */
	static class ClearButtonClickListener implements View.OnClickListener {
		private final SaleOrderList activity;

		ClearButtonClickListener(SaleOrderList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.resetFilters();
		}
	}

	/** "确定要作废这条单据么？" OK: voids the order of that row (ACT_SaleOrder_WriteBackSaleOrder). */
	static class DeleteConfirmListener implements android.content.DialogInterface.OnClickListener {
		private final SaleOrderList activity;
		private final int position;

		DeleteConfirmListener(SaleOrderList activity, int position) {
			this.activity = activity;
			this.position = position;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			try {
				// The row is read from dataList when OK is pressed, using the position saved at
				// the long press; the server's answer is handled in handle under
				// ACT_SaleOrder_WriteBackSaleOrder.
				activity.saleOrderService.writeBackSaleOrder(
						String.valueOf(activity.dataList.get(position).get(SaleOrderListAdapter.SALE_ID)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
