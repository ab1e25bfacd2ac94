/*
 * Shows one page at a time of the serial numbers of one inventory count, for one of three kinds:
 * surplus, shortage or matched. onCreate runs initScreen, which reads the kind and the count's id
 * from the launching intent and wires the search box, the clear button and the scan button; then
 * it calls reload. Each page request sends the search box's text with the kind, the count id and
 * the page number. The reply comes back through handle, which passes a successful page to
 * onDataLoaded. A scan result or the clear button rewrites the box and reloads from the first
 * page.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.InventorySnAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @description 盘点明细序列号列表
 */

public class InventoryCountsDetailSNListActivity extends BaseListActivity implements android.view.View.OnClickListener
{
	
	private String logTag = "InventoryCountsDetailSNListActivity";
	
	/**
	 * Created in initScreen, so any request made before that would fail on null.
	 */
	BorrowInService countsService = null;
	
	public EditText searchKeyEdit;
	
	String searchKeyword = "";

	/**
	 * Read from the "TakId" extra; getStringExtra gives null when the extra is missing, and that
	 * value is then sent as it is.
	 */
	String takingId = "";
	
	/**
	 * The list request sends this value as a number, and it also picks the screen title in
	 * initScreen.
	 */
	int type = 1 ;//1 盘盈，2 盘亏，其他 吻合
	
	@Override
	public void showEmptyState(boolean flag)
	{
		// Exactly one of the pull-down list and the no-data view is visible at a time.
		if(flag){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.inventory_counts_detail_sn_list;
	}
	
	@Override
	public void requestData(){
		
		try {
			// The keyword sent is read straight from the edit box rather than from searchKeyword.
			// A JSONException is only printed, and super.requestData still runs afterwards.
			countsService.loadSnList(searchKeyEdit.getText().toString(), type, takingId, pageNo, AppConstants.INVENTORY_SN_MODULE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		super.requestData();
	}
	
	@Override
	public ArrayAdapter createAdapter(){
		return new InventorySnAdapter(InventoryCountsDetailSNListActivity.this,dataList);
	}
	

	public boolean canScan = true;
	
	private void initScreen(){
		
		
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		// A missing extra falls back to 1, so the screen then shows the "盘盈序列号" title and asks for
		// that kind.
		type = getIntent().getIntExtra("Type", 1);
		if(1 == type){
			titleBar.setTitle("盘盈序列号");
		}else if(2 == type){
			titleBar.setTitle("盘亏序列号");
		}else{
			titleBar.setTitle("吻合序列号");
		}
		
		takingId = getIntent().getStringExtra("TakId");
		countsService = new BorrowInService(this);
		
		LinearLayout llSearch = (LinearLayout)findViewById(R.id.ll_search);
		// Lets the search row draw the pressed or focused state of the views inside it.
		llSearch.setAddStatesFromChildren(true);
		
		searchKeyEdit = (EditText)findViewById(R.id.search_key);
		searchKeyEdit.addTextChangedListener(new SearchKeyTextWatcher(this));
		
		searchKeyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Enter or Search key, or an IME search or unspecified action, reloads the
				// list. Returning false leaves the event unconsumed, so the default editor
				// handling still runs.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED)) {
					reload();
				}
				return false;
			}
		});

		
		findViewById(R.id.btn_bar).setOnClickListener(this);
		
		findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchKeyEdit.setText("");
				// Clears both the box and the stored keyword before the reload, so the next page 1
				// is unfiltered.
				searchKeyword = "";
				reload();
			}
		});
	}
	
	
	@Override 
	public void prepareViews(){
		// The serial code and status columns, in this order, are the fields registered for the
		// adapter rows.
		fieldNames.add(InventorySnAdapter.SN_CODE); 
		fieldNames.add(InventorySnAdapter.SN_STATUS);
	}
	
	@SuppressWarnings("unused")
	@Override
	public void handle(Object data, MessageType messageType) {
		
		try{
    		if(data instanceof ServerResponse){
    			ServerResponse response = (ServerResponse)data;
    			JSONObject json = response.getJson();
    			// On success, only the serial-list action is handled; the empty string passed to
    			// onDataLoaded is the sort key. On failure, the server message is shown as a
    			// dialog and the searching flag is cleared.
    			if(json.getBoolean(ServerResponse.SUCCESS))
    			{
    				
    				if(BorrowInService.ACTION_SN_LIST.equals(response.getAction())){//盈亏分页数据
    					onDataLoaded(response,"");
    					isSearching = false;
    				}
    			}else{
    				isSearching = false;
    				String message = json.getString(ServerResponse.MESSAGE);
					sendMessageToActivity(message, MessageType.SHOW_DIALOG);
    			}
    		}
   		
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The flag is reset before the null check, so a cancelled scan that returns no data still
		// re-enables the scan button.
		if (requestCode == 10)
		{
			canScan = true;
		}
		if (data == null)
		{
			return;
		}
		// Request code 10 matches the scan launch in onClick.
		if (requestCode == 10 && resultCode == RESULT_OK)
		{
			String result = data.getStringExtra("SCAN_RESULT");
			searchKeyEdit.setText(result);
			// Read back from the box so the stored keyword matches exactly what the request will
			// send.
			searchKeyword = searchKeyEdit.getText().toString();
			reload();
			return;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
    	case R.id.btn_bar:
    		// This blocks a second scanner launch. The flag is set back to true when the scanner
    		// returns, with or without a result.
    		if(canScan){
    			Intent intent = new Intent(IntentActions.SCAN_ACTION);
    			startActivityForResult(intent, 10);
    			canScan = false;
    		}
    		break;
    	}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initScreen must come first: reload ends in requestData, which needs countsService and
		// searchKeyEdit.
		initScreen();
		reload();
	}

	/** The search box: the clear mark shows while there is text. */
	static class SearchKeyTextWatcher implements android.text.TextWatcher {
		final InventoryCountsDetailSNListActivity a;

		SearchKeyTextWatcher(InventoryCountsDetailSNListActivity a) {
			this.a = a;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(android.text.Editable s) {
			// Runs on every edit, including setText from a scan or the clear button, so
			// searchKeyword always tracks the box.
			a.searchKeyword = s.toString();
			a.findViewById(R.id.btn_clear).setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}
}
