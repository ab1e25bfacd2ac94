/*
 * Lists the serial numbers for a product, warehouse and branch fixed by the starting Intent's
 * extras, narrowed by a keyword that is typed or scanned into the search box. keyword is taken
 * from the box only on the keyboard's action key, a scan result or the clear mark, and each of
 * these calls reload. reload's page requests go through requestData to querySnList. handle passes
 * successful ACTION_QUERY_SN_LIST responses to onDataLoaded and resets isSearching. canScan blocks
 * a second scanner launch until request code 10 returns.
 */
package com.obbedor.wise.seller.activity.goods.sn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ProductSnListAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONException;

/**
 * 此类用于查看序列号
 */
public class ProductSnListActivity extends BaseListActivity implements View.OnClickListener {
	BorrowInService snService = null;
	/**
	 * Holds the last searched text, not the live box text; typing alone never changes it.
	 */
	String keyword = "";
	public EditText searchKey; //搜索Key
	/**
	 * Set false when the scanner is launched and true again in onActivityResult for request code
	 * 10.
	 */
	public boolean canScan = true; //扫码键点击间隔判断标志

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
		super.reload();
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.sn_query_list;
	}

	@Override
	public void requestData() {
		// The extras are read again on every page request. getStringExtra gives null for a missing
		// extra, and that null is passed on.
		String productId = getIntent().getStringExtra("ProductId");
		String warehouseId = getIntent().getStringExtra("WarehouseId");
		String branchId = getIntent().getStringExtra("BranchId");
		try {
			// Only the product, the keyword, the fixed "3" and the warehouse and branch carry
			// values; every other filter is sent empty. The keyword is trimmed, so "  A1 "
			// searches for "A1".
			snService.querySnList("",productId,keyword.trim(),"3","","","","","","","","","",
					warehouseId,branchId, pageNo, AppConstants.PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}
	
	@Override
	public ArrayAdapter createAdapter() {
		return new ProductSnListAdapter(this,dataList);
	}

	@Override
	public void prepareViews() {
		fieldNames.add(ProductSnListAdapter.PARAM_SERIAL_NO);
		fieldNames.add(ProductSnListAdapter.PARAM_SERIAL_STATE);
		fieldNames.add(ProductSnListAdapter.PARAM_WAREHOUSE_NAME);
		fieldNames.add(ProductSnListAdapter.PARAM_REMARK);
	}

	@Override
	public void handle(Object obj, MessageType messageType) {
		try{
            if(obj instanceof ServerResponse){
            	ServerResponse response = (ServerResponse) obj;
            	if(response.getJson().getBoolean(ServerResponse.KEY_SUCCESS)){
            		// isSearching is reset only here and on failure; a success with another action
            		// leaves it as it was.
            		if(BorrowInService.ACTION_QUERY_SN_LIST.equals(response.getAction())){
            			onDataLoaded(response,"");
            			isSearching = false;
            		}
            	}
            	else{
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
			// Reset even when the scan is cancelled or returns no data, so the scan button works
			// again.
			canScan = true;
		}
		if(data != null){
			if(requestCode==10){
				if(resultCode==RESULT_OK){
					String scn=data.getStringExtra("SCAN_RESULT");
					// The scanned text is put into the box and then read back, so keyword and the
					// box agree before reload.
					searchKey.setText(scn);
					keyword = searchKey.getText().toString();
					reload();
				}
			}
		}
	}
	
	/**
	 * 界面载入
	 */
	private void initScreen() {
		((com.obbedor.app.core.views.TitleBarView)findViewById(R.id.titleBar)).setTitle("\u67e5\u770b\u5e8f\u5217\u53f7");
		// Must be set before the reload at the end of initScreen, since requestData calls it.
		snService = new BorrowInService(this);
		((LinearLayout) findViewById(R.id.ll_search)).setAddStatesFromChildren(true);
		searchKey = (EditText) findViewById(R.id.search_key);
		searchKey.setHint("\u8bf7\u8f93\u5165\u5546\u54c1\u5e8f\u5217\u53f7");
		searchKey.addTextChangedListener(new SnSearchTextWatcher(this));
		searchKey.setOnEditorActionListener(new SnSearchEditorListener(this));
		// The activity's own onClick handles the scan button; the clear mark has its own listener.
		findViewById(R.id.btn_bar).setOnClickListener(this);
		findViewById(R.id.btn_clear).setOnClickListener(new SnClearListener(this));
		reload();
	}

	/**
	 * 事件响应
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_bar:
			// A second tap before the scanner returns does nothing, so only one scan is pending at
			// a time.
			if(canScan){
				Intent intent = new Intent(IntentActions.ACTION_SCAN);
				startActivityForResult(intent, 10);
				canScan = false;
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initScreen();
	}

	/** The search box: the clear mark shows while there is text. */
	static class SnSearchTextWatcher implements android.text.TextWatcher {
		final ProductSnListActivity a;

		SnSearchTextWatcher(ProductSnListActivity a) {
			this.a = a;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(android.text.Editable s) {
			// Visibility follows the text length, so SnClearListener's setText("") also hides the
			// mark.
			a.findViewById(R.id.btn_clear).setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/** The keyboard's search key: finds the serial numbers with the typed text. */
	static class SnSearchEditorListener implements android.widget.TextView.OnEditorActionListener {
		final ProductSnListActivity a;

		SnSearchEditorListener(ProductSnListActivity a) {
			this.a = a;
		}

		public boolean onEditorAction(android.widget.TextView v, int actionId, android.view.KeyEvent event) {
			// Any action id and any key event search, and returning true consumes it.
			a.keyword = a.searchKey.getText().toString();
			a.reload();
			return true;
		}
	}

	/** The clear mark of the search box. */
	static class SnClearListener implements View.OnClickListener {
		final ProductSnListActivity a;

		SnClearListener(ProductSnListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Clearing the box alone would not change the search, because keyword is a separate
			// copy; both are reset and the list is reloaded.
			a.searchKey.setText("");
			a.keyword = "";
			a.reload();
		}
	}
}
