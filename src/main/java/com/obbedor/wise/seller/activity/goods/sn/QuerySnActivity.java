/*
 * Serial number search screen that combines a keyword, typed or scanned, with a sliding filter
 * menu: stock-in and stock-out date ranges, serial state, warehouse, branch, product code, product
 * name and remark. reload checks both date ranges and shows an alert instead of loading when a
 * start sorts after its end. requestData reads every filter on each page and calls querySnList
 * with the session's branch. handle loads a successful result, moves focus off the search box and
 * closes the menu. Tapping a row starts ACTION_SN_DETAIL with that row's ids, state, number and
 * state remark.
 */
package com.obbedor.wise.seller.activity.goods.sn;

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
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.QuerySnAdapter;
import com.obbedor.wise.seller.service.BorrowInService;


import org.json.JSONException;

/**
 * 此类为序列号查询页面<br>
 * 搜索出序列号，根据已有的序列号进行条件过滤。
 */
public class QuerySnActivity extends BaseListActivity implements View.OnClickListener {
	BorrowInService snService = null;
	ActionConstants commonBusiness = null;
	String keyword = "";
	public EditText searchKey; //搜索Key
	/**
	 * false from the scanner launch until onActivityResult sees request code 10.
	 */
	public boolean canScan = true; //扫码键点击间隔判断标志
	/**
	 * Checked with PERMISSION_VIEW in initScreen before the screen is set up.
	 */
	private String permissionCode = "100306";//序列号查询
	private View menuView = null;
	/**
	 * Sent as querySnList's fourth argument. The only assignment after construction is in the scan
	 * result, which sets it to "1" again.
	 */
	String queryType = "1";
	/**
	 * Initialized before onCreate; the listener keeps only the activity and reads menuView when
	 * clicked.
	 */
	private View.OnClickListener finishClickListener = new QuerySnFinishListener(this);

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
	public void reload() {
		String inStartDate = ((SearchDropDownView)menuView.findViewById(R.id.inStartDate)).getText();
		String inEndDate = ((SearchDropDownView)menuView.findViewById(R.id.inEndDate)).getText();
		if(StringUtils.isNotEmpty(inStartDate)&&
				StringUtils.isNotEmpty(inEndDate)&&
				inStartDate.compareTo(inEndDate) >=1){
			this.alert("\u5165\u5e93\u5f00\u59cb\u65e5\u671f\u4e0d\u80fd\u5927\u4e8e\u5165\u5e93\u7ed3\u675f\u65e5\u671f");
		}
		else{
			String outStartDate = ((SearchDropDownView)menuView.findViewById(R.id.outStartDate)).getText();
			String outEndDate = ((SearchDropDownView)menuView.findViewById(R.id.outEndDate)).getText();
			if(StringUtils.isNotEmpty(outStartDate)&&
					StringUtils.isNotEmpty(outEndDate)&&
					outStartDate.compareTo(outEndDate) >=1){
				this.alert("\u51fa\u5e93\u5f00\u59cb\u65e5\u671f\u4e0d\u80fd\u5927\u4e8e\u51fa\u5e93\u7ed3\u675f\u65e5\u671f");
			}
			else{
				// super.reload runs only when both ranges pass; after an alert nothing is
				// requested and the old rows stay.
				super.reload();
			}
		}
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.sn_query_list;
	}

	@Override
	public void requestData() {
		// The date order check is in reload only; requestData sends whatever the pickers hold.
		String inStartDate = ((SearchDropDownView)menuView.findViewById(R.id.inStartDate)).getText();
		String inEndDate = ((SearchDropDownView)menuView.findViewById(R.id.inEndDate)).getText();
		String outStartDate = ((SearchDropDownView)menuView.findViewById(R.id.outStartDate)).getText();
		String outEndDate = ((SearchDropDownView)menuView.findViewById(R.id.outEndDate)).getText();
		String serialState = ((SearchDropDownView)menuView.findViewById(R.id.serial_state)).getSelectValue();
		String warehouseId = ((SearchDropDownView)menuView.findViewById(R.id.warehouse)).getSelectValue();
		String branchId = ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();
		String productCode = ((EditText)menuView.findViewById(R.id.productCode)).getText().toString();
		String productName = ((EditText)menuView.findViewById(R.id.productName)).getText().toString();
		String remark = ((SearchRemarkEditText)menuView.findViewById(R.id.remark)).getText().toString();
		
		String sessionBranchId;
		// A head-office session sends an empty session branch id, and any other session sends its
		// own branch id. This is separate from the branch picked in the menu.
		if(AppSession.getInstance().isHeadOffice()){
			sessionBranchId = "";
		}else{
			sessionBranchId = AppSession.getInstance().getBranchId();
		}
		
		try {
			// The argument order matters. The session branch comes first, then product id and
			// keyword as empty strings, then queryType, remark and the search keyword in sixth
			// place, followed by the product, date, state, warehouse and branch filters.
			snService.querySnList(sessionBranchId, "", "",queryType, remark,keyword.trim(),productName,
					productCode,inStartDate, inEndDate,
					outStartDate,outEndDate, serialState,
					warehouseId,branchId, pageNo, AppConstants.PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public ArrayAdapter createAdapter() {
		return new QuerySnAdapter(this,dataList);
	}

	@Override
	public void prepareViews() {
		// The same key constants QuerySnAdapter declares. onItemClick reads five of them from each
		// row.
		fieldNames.add(QuerySnAdapter.PARAM_PRODUCT_NAME);
		fieldNames.add(QuerySnAdapter.PARAM_PRODUCT_CODE);
		fieldNames.add(QuerySnAdapter.PARAM_WAREHOUSE_NAME);
		fieldNames.add(QuerySnAdapter.PARAM_IN_DATE);
		fieldNames.add(QuerySnAdapter.PARAM_OUT_DATE);
		fieldNames.add(QuerySnAdapter.PARAM_SERIAL_ID);
		fieldNames.add(QuerySnAdapter.PARAM_SERIAL_NO);
		fieldNames.add(QuerySnAdapter.PARAM_SERIAL_STATE);
		fieldNames.add(QuerySnAdapter.PARAM_SERIAL_STATE_NAME);
		fieldNames.add(QuerySnAdapter.PARAM_BRANCH_NAME);
		fieldNames.add(QuerySnAdapter.PARAM_PRODUCT_UNIT);
		fieldNames.add(QuerySnAdapter.PARAM_PRODUCT_SPEC);
		fieldNames.add(QuerySnAdapter.PARAM_REMARK);
		fieldNames.add(QuerySnAdapter.PARAM_STATE_REMARK);
		fieldNames.add(QuerySnAdapter.PARAM_PRODUCT_ID);
	}

	@Override
	public void handle(Object obj, MessageType messageType) {
		try{
            if(obj instanceof ServerResponse){
            	ServerResponse response = (ServerResponse) obj;
            	if(response.getJson().getBoolean(ServerResponse.KEY_SUCCESS)){
            		if(BorrowInService.ACTION_QUERY_SN_LIST.equals(response.getAction())){
            			onDataLoaded(response,"");
            			// Focus moves to the request_focus view so that the search box no longer
            			// holds it after results arrive.
            			findViewById(R.id.request_focus).requestFocus();
            			if(slidingMenu.isMenuShowing())
                        	slidingMenu.toggle();
            			isSearching = false;
            		}
            	}else{
            		isSearching = false;
            		sendMessageToActivity(response.getJson().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
            	}
            }
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// canScan goes back to true whenever the scanner returns under request code 10, with or without data.
		if(requestCode==10){
			// Reset on any return from the scanner, including a cancel, so the scan button works
			// again.
			canScan = true;
		}
		if(data != null){
			// 搜索结果
			if(requestCode==10){
				if(resultCode==RESULT_OK){
					String scn=data.getStringExtra("SCAN_RESULT");
					searchKey.setText(scn);
					keyword = searchKey.getText().toString();
					// A scan search always goes back to query type "1" before reloading.
					queryType = "1";
					reload();
				}
			}else if(2 == requestCode){
				// Branch and warehouse are set only when the Intent has an Id. Request code 66
				// sets the serial state from whatever Id and Name it carries, so missing extras
				// set nulls.
				if(data.hasExtra("Id"))
					((SearchDropDownView)menuView.findViewById(R.id.branch)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}else if(3 == requestCode){
				if(data.hasExtra("Id"))
					((SearchDropDownView)menuView.findViewById(R.id.warehouse)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}else if(66 == requestCode){
				String value = data.getStringExtra("Name");
				((SearchDropDownView)menuView.findViewById(R.id.serial_state)).setValue(data.getStringExtra("Id"), value);
			}
		}
	}
	
	/**
	 * 界面载入
	 */
	private void initScreen() {
		slidingMenu = initSlidingMenu(R.layout.sn_query_list_menu);
		menuView = slidingMenu.getMenu();
		// finish does not return from this method, so the rest of initScreen and the requestData
		// in onCreate still run after the toast.
		if(!PermissionUtil.hasPermission(permissionCode,PermissionUtil.PERMISSION_VIEW)){
			ToastUtil.show(this, this.getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			this.finish();
		}
		
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("\u5e8f\u5217\u53f7\u67e5\u8be2");
		
		// In edition type 1, a branch session hides the branch picker and ties the warehouse
		// picker to its own branch, while head office shows the branch picker. In any other
		// edition the branch picker is hidden.
		if(1 == PermissionUtil.getEditionType()){
			if(!AppSession.getInstance().isHeadOffice()){
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				((SearchDropDownView)menuView.findViewById(R.id.warehouse)).setBranchId(AppSession.getInstance().getBranchId());
			}else{
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			}
		}else{
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
		}
		
		commonBusiness = new ActionConstants(this);
		snService = new BorrowInService(this);
		titleBar.setRightSecondButton(R.drawable.title_filter_btn,new SnFilterListener(this),"\u5e8f\u5217\u53f7\u641c\u7d22");
		LinearLayout llfinishbtn = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
		llfinishbtn.setOnClickListener(finishClickListener);
		llfinishbtn.setAddStatesFromChildren(true);
		Button btnfinish = (Button) menuView.findViewById(R.id.finish_btn);
		btnfinish.setOnClickListener(finishClickListener);
		((LinearLayout) findViewById(R.id.ll_search)).setAddStatesFromChildren(true);
		searchKey = (EditText) findViewById(R.id.search_key);
		searchKey.addTextChangedListener(new QuerySnTextWatcher(this));
		searchKey.setOnEditorActionListener(new QuerySnEditorListener(this));
		findViewById(R.id.btn_bar).setOnClickListener(this);
		findViewById(R.id.btn_clear).setOnClickListener(new QuerySnClearListener(this));
		// clear_btn goes through the activity's onClick into clearFields.
		findViewById(R.id.clear_btn).setOnClickListener(this);
		((SearchDropDownView)menuView.findViewById(R.id.serial_state)).setValue("", "\u5168\u90e8");
	}
	
	/**
	 * 清空搜索
	 */
	private void clearFields(){
		((SearchDropDownView)menuView.findViewById(R.id.inStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.inEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.outStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.outEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.serial_state)).setValue("", "\u5168\u90e8");
		((SearchDropDownView)menuView.findViewById(R.id.warehouse)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.warehouse)).setBranchId(
				(1 == PermissionUtil.getEditionType() && !AppSession.getInstance().isHeadOffice()) ? AppSession.getInstance().getBranchId() : "");
		((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("");
		((EditText)menuView.findViewById(R.id.productCode)).setText("");
		((EditText)menuView.findViewById(R.id.productName)).setText("");
		((SearchRemarkEditText)menuView.findViewById(R.id.remark)).setText("");
	}
	
	/**
	 * 事件响应
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
		case R.id.btn_bar:	
			// Only one scanner launch can be pending; canScan is cleared right after the launch.
			if(canScan){
				intent = new Intent(IntentActions.ACTION_SCAN);
				startActivityForResult(intent, 10);
				canScan = false;
			}
			break;
		case R.id.clear_btn:
			clearFields();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initScreen();
		// The first page is requested directly rather than through reload, so the date checks in
		// reload do not run for it.
		requestData();
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Taps are ignored while a pull refresh is running.
		if(isPullRefreshing())
			return;
		// Positions at or past dataList.size() are ignored. Each key below is read with toString,
		// so a row missing any of them throws here.
		if(position<dataList.size()){
			//当前点击的序列号id值
			String serialId = dataList.get(position).get(QuerySnAdapter.PARAM_SERIAL_ID).toString();
			//当前点击序列号的状态
			String serialState = dataList.get(position).get(QuerySnAdapter.PARAM_SERIAL_STATE).toString();
			// 当前的商品Id
			String productId = dataList.get(position).get(QuerySnAdapter.PARAM_PRODUCT_ID).toString();
			
			//当前点击的序列号值
			String serialNo = dataList.get(position).get(QuerySnAdapter.PARAM_SERIAL_NO).toString();
			
			// Passed on under the SerialRemark extra name.
			String stateRemark = dataList.get(position).get(QuerySnAdapter.PARAM_STATE_REMARK).toString();
			
			Intent intent = new Intent();
			intent.setAction(IntentActions.ACTION_SN_DETAIL);
			intent.putExtra("SerialId", serialId);
			intent.putExtra("ProductId", productId);
			intent.putExtra("SerialState", serialState);
			intent.putExtra("SerialNo", serialNo);
			intent.putExtra("SerialRemark", stateRemark);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open filter menu first and consumes the key; with the menu closed, the
        // base class handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
        	slidingMenu.toggle();
        	return true;
        } else {
        	return super.onKeyDown(keyCode, event);
        }
	}

	/** "完成" of the filter menu: loads the list with the filters. */
	static class QuerySnFinishListener implements View.OnClickListener {
		final QuerySnActivity a;

		QuerySnFinishListener(QuerySnActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// This is the date-checked reload, so the finish button can show an alert instead of
			// loading.
			a.reload();
		}
	}

	/** The filter button: opens or closes the filter menu. */
	static class SnFilterListener implements View.OnClickListener {
		final QuerySnActivity a;

		SnFilterListener(QuerySnActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.slidingMenu.toggle();
		}
	}

	/** The search box: the clear mark shows while there is text. */
	static class QuerySnTextWatcher implements android.text.TextWatcher {
		final QuerySnActivity a;

		QuerySnTextWatcher(QuerySnActivity a) {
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

	/** The keyboard's search key: finds the serial numbers with the typed text. */
	static class QuerySnEditorListener implements android.widget.TextView.OnEditorActionListener {
		final QuerySnActivity a;

		QuerySnEditorListener(QuerySnActivity a) {
			this.a = a;
		}

		public boolean onEditorAction(android.widget.TextView v, int actionId, android.view.KeyEvent event) {
			a.keyword = a.searchKey.getText().toString();
			a.reload();
			return true;
		}
	}

	/** The clear mark of the search box. */
	static class QuerySnClearListener implements View.OnClickListener {
		final QuerySnActivity a;

		QuerySnClearListener(QuerySnActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.searchKey.setText("");
			a.keyword = "";
			a.reload();
		}
	}
}
