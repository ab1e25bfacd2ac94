/*
 * Shows a paged stock list, filtered by a search keyword and by an advanced filter menu that
 * slides in from the side. On create, the screen is built and a config query is sent. Its answer
 * leads to a serial-number config query, and that answer triggers the first stock request. Each
 * stock request reads the filter widgets as they are at that moment. Replies come back through
 * handle, which fills the list and closes the menu. The keyword lives in the static scanKeyword,
 * written by the search box, the scan result and the clear mark, and reset when the activity is
 * destroyed.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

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
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BillFieldKeys;
import com.obbedor.wise.seller.adapter.InventoryQueryAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 库存查询
 */
public class InventoryQueryListActivity extends BaseListActivity {
	public EditText searchEdit;
	/**
	 * Shared by every instance and by the nested listeners; requestData trims it before sending.
	 * Being static, it outlives the activity unless onDestroy clears it.
	 */
	public static String scanKeyword = "";

	BorrowInService inventoryQuery = null;
	/**
	 * Permission code checked for query rights in initScreen.
	 */
	private String permissionCode = "100305";
	private View	menuView	= null;

	@Override
	public int getLayoutId() {
		return R.layout.inventory_query_list;
	}

	/**
	 * One instance serves both the finish button and its surrounding layout, so a tap on either
	 * reruns the search from page one.
	 */
	private View.OnClickListener finishClickListener = new FinishClickListener(this);
	
	private class FinishClickListener implements View.OnClickListener 
	{
		InventoryQueryListActivity activity = null;
		FinishClickListener(InventoryQueryListActivity act )
		{
			activity = act;
		}

		@Override
		public void onClick(View v) {
			activity.reload();
		}
	}

	/**
	 * Must run after super.onCreate so the layout and sliding menu exist; menuView is set first
	 * because nearly every other method reads filters through it. finish only schedules closing,
	 * so the rest of this setup still runs after the no-permission toast.
	 */
	private void initScreen() {
		pageSize = AppConstants.PAGE_SIZE;
		slidingMenu = this.initSlidingMenu(R.layout.inventory_query_list_menu);
		menuView = slidingMenu.getMenu();
		
        if (!PermissionUtil.hasPermission(permissionCode,PermissionUtil.PERM_QUERY)) {
        	ToastUtil.showToast(this, this.getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
        	finish();
		}
        
		inventoryQuery = new BorrowInService(this);

		TitleBarView titleBar = (TitleBarView) this.findViewById(R.id.titleBar);
		titleBar.setTitle("库存查询");
		
		// Edition 1 shows the branch picker to head office or to users with all-branch rights, and
		// such a user outside head office starts with the session branch preselected. Anyone else
		// has the branch hidden but pinned to the session branch, and the warehouse picker limited
		// to that branch. Edition 0 hides only the branch; any other edition hides both branch and
		// warehouse.
		if(PermissionUtil.getEditionType() == 1){
			if(AppSession.getInstance().isHeadOffice() || PermissionUtil.isAllowed(PermissionUtil.ALL_BRANCH)){
			    menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
				if (PermissionUtil.isAllowed(PermissionUtil.ALL_BRANCH) && !AppSession.getInstance().isHeadOffice())
				{
					((SearchDropDownView)menuView.findViewById(R.id.branch)).setValue(AppSession.getInstance().getBranchId(), AppSession.getInstance().getBranchName());
				}
			}else{
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				((SearchDropDownView)menuView.findViewById(R.id.branch)).setValue(AppSession.getInstance().getBranchId(), AppSession.getInstance().getBranchName());
				SearchDropDownView warehouse = ((SearchDropDownView)menuView.findViewById(R.id.warehouse));
				warehouse.setBranchId(AppSession.getInstance().getBranchId());
			}
		}else if(PermissionUtil.getEditionType() == 0){
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
		}else{
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			menuView.findViewById(R.id.warehouse).setVisibility(View.GONE);
		}
		
	
		titleBar.setRightButton(R.drawable.title_filter_btn,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the menu from the right; a second tap while it shows closes it.
						if(isMoneyPermissionGranted)
						{
							slidingMenu.setIsLeft(false);
							if (slidingMenu.isMenuShowing()) {
								slidingMenu.toggle();
							} else {
								slidingMenu.showMenu();
							}
						}
					}
				}, "高级搜索");

		LinearLayout ll_search = (LinearLayout) this.findViewById(R.id.ll_search);
		ll_search.setAddStatesFromChildren(true);
		searchEdit = (EditText) this.findViewById(R.id.search_key);

		if(PermissionUtil.getEditionType() != 2){
			searchEdit.setHint("请输入商品名称/规格/属性/条形码");
		}else{
			searchEdit.setHint("请输入商品名称/规格/条形码");
		}

		// Typing only updates the keyword; a reload comes from the keyboard action, a scan result
		// or the clear mark.
		searchEdit.addTextChangedListener(new SearchTextWatcher(this));
		searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));

		this.findViewById(R.id.btn_clear_search).setOnClickListener(new ClearSearchClickListener(this));
		
		this.findViewById(R.id.btn_bar).setOnClickListener(new BarClickListener(this));
	
		

		LinearLayout   finish_btn_layout=(LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
		finish_btn_layout.setOnClickListener(finishClickListener);
		finish_btn_layout.setAddStatesFromChildren(true);        
        Button finish_btn = (Button)menuView.findViewById(R.id.finish_btn);
        finish_btn.setOnClickListener(finishClickListener);

		menuView.findViewById(R.id.clear_btn).setOnClickListener(new ClearFilterClickListener(this));
	}

	/**
	 * Returns every advanced filter to its default. Branch, class, warehouse, serial state and
	 * remark become empty. The stop and zero-stock flags become "0". A user kept to the session
	 * branch keeps the hidden branch pin, and the warehouse's branch restriction goes back to
	 * the session branch where it applies.
	 */
	final void resetFilters()
	{
		// Same condition as the edition 1 else branch in initScreen, so a pinned user keeps
		// sending the session branch after a reset.
		boolean keptToBranch = PermissionUtil.getEditionType() == 1 && !AppSession.getInstance().isHeadOffice() && !PermissionUtil.isAllowed(PermissionUtil.ALL_BRANCH);
		if (!keptToBranch)
			((SearchDropDownView) menuView.findViewById(R.id.branch)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.product_class)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.warehouse)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.warehouse)).setBranchId(
				keptToBranch ? AppSession.getInstance().getBranchId() : "");
		((SearchDropDownView) menuView.findViewById(R.id.product_stop_search)).setText("0");
		((SearchDropDownView) menuView.findViewById(R.id.product_show_zero)).setText("0");
		((SearchDropDownView) menuView.findViewById(R.id.serial_state)).setText("");
		((SearchRemarkEditText) menuView.findViewById(R.id.remark)).setText("");
	}

	/**
	 * Starts the startup chain; the answer arrives in handle as ACT_QUERY_CONFIG. A JSONException
	 * here is only printed, so no stock request follows and the list stays empty.
	 */
	private void loadInitialData() {
		try {
			inventoryQuery.queryConfig();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showEmptyState(boolean isShow)
	{
		// Swaps the pull-down list and the no-data view so exactly one of them is visible.
		if (isShow)
		{
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}
		else
		{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void reload()
	{
		// A fresh adapter, page 1 and an emptied dataList make the next reply replace the rows
		// rather than append to them. The loading indicator is shown before the request so it
		// covers the whole wait.
		adapter = createAdapter();
		listView.setAdapter(adapter);
		pageNo = 1;
		dataList.clear();
		ToastUtil.showLoading(this);
		requestData();
	}
	
	@Override
	public void requestData() {
		// Dropdowns send their selected id through getSelectValue, while the stop and zero-stock
		// flags and the remark are sent as their displayed text.
		String branch 	 		= ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();
		String warehouse 		= ((SearchDropDownView)menuView.findViewById(R.id.warehouse)).getSelectValue();
		String product_stop_search 		= ((SearchDropDownView)menuView.findViewById(R.id.product_stop_search)).getText();
		String product_show_zero 		= ((SearchDropDownView)menuView.findViewById(R.id.product_show_zero)).getText();
		String serial_state 		= ((SearchDropDownView)menuView.findViewById(R.id.serial_state)).getSelectValue();
		String remark 		= ((SearchRemarkEditText)menuView.findViewById(R.id.remark)).getText();
		String product_class 	 		= ((SearchDropDownView)menuView.findViewById(R.id.product_class)).getSelectValue();

		// An empty flag is sent as "0", the same value resetFilters writes; for example, a blank
		// stop-search field becomes "0".
		if("".equals(product_stop_search)) product_stop_search = "0";
		if("".equals(product_show_zero)) product_show_zero = "0";

		try {
			inventoryQuery.queryInventory(serial_state,branch,product_stop_search,remark,
					warehouse,scanKeyword.trim(),product_class,
					pageNo, AppConstants.PAGE_SIZE,product_show_zero);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		InventoryQueryAdapter adapter = new InventoryQueryAdapter(this,
				dataList);
		return adapter;
	}

	@Override
	public void prepareViews() {
		// Row field keys registered with the base list; PRODUCT_ID is included because onItemClick
		// reads it from each row.
		this.fieldNames.add(InventoryQueryAdapter.PRODUCT_NAME);
		this.fieldNames.add(InventoryQueryAdapter.PRODUCT_CODE);
		this.fieldNames.add(InventoryQueryAdapter.PRODUCT_FORM);
		this.fieldNames.add(InventoryQueryAdapter.PRODUCT_UNIT);
		this.fieldNames.add(InventoryQueryAdapter.STOCK_COUNT);
		this.fieldNames.add(InventoryQueryAdapter.BAR_CODE);
		this.fieldNames.add(InventoryQueryAdapter.STOCK_AMOUNT);
		this.fieldNames.add(InventoryQueryAdapter.PROPERTY_LIST);
		this.fieldNames.add(InventoryQueryAdapter.PRODUCT_IMAGE);
		this.fieldNames.add(InventoryQueryAdapter.WAREHOUSE_NAME);
		this.fieldNames.add(InventoryQueryAdapter.LOWER_LIMIT);
		this.fieldNames.add(InventoryQueryAdapter.UPPER_LIMIT);
		this.fieldNames.add(InventoryQueryAdapter.SN_MANAGE);
		this.fieldNames.add(InventoryQueryAdapter.IS_STOPPED);
		this.fieldNames.add(BillFieldKeys.PRODUCT_ID);
	}

	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if (data instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) data;
				String code = response.getActionType();
				// A failed reply to any action goes to the else branch below, which ends the
				// searching state and shows the server message in a dialog.
				if (response.getData().getBoolean(ServerResponse.IS_SUCCESS)) {
					if (BorrowInService.ACT_INVENTORY_QUERY.equals(code)) {
						// The menu is closed after a successful search so the results are in view.
						this.onDataLoaded(response,"");
						isSearching = false;
						if (slidingMenu.isMenuShowing()) {
							slidingMenu.toggle();
						}
					}else if(BorrowInService.ACT_QUERY_CONFIG.equals(code)){
						// Scans every config entry and keeps only IsOpenIO; whatever the array
						// holds, even when it is empty, the serial config query follows.
						JSONArray da = response.getData().getJSONArray("Data");
						int len = da.length();
						if(len > 0){
							for (int i = 0; i < len; i++) {
								JSONObject item = da.getJSONObject(i);

								String ConfigCode = item.getString("ConfigCode");
								if(ConfigCode.equals("IsOpenIO")){
									IsOpenIO = item.getInt("ConfigValue");
								}
							}
						}
						// Chains the next startup query; its answer is handled below as
						// "ACT_Config_Sn".
						queryIsOpenSn();
					} else if("ACT_Config_Sn".equals(code)){
						JSONObject da = response.getData().getJSONObject("Data");
						int ConfigValue = da.getInt("ConfigValue");

						// A value other than 0 or 1 leaves isOpenSn as it was. When serial
						// tracking is off, the serial-state filter is hidden. In every case the
						// first stock page is then requested.
						if (ConfigValue == 0) {
							isOpenSn = false;
						}else if(ConfigValue == 1){
							isOpenSn = true;
						}
						if(!isOpenSn)
							((SearchDropDownView)menuView.findViewById(R.id.serial_state)).setVisibility(View.GONE);
						requestData();
					}
				} else {
					isSearching = false;
					String msg = response.getData()
							.getString(ServerResponse.MESSAGE);
					this.sendMessageToActivity(msg,MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the scanner started by BarClickListener: setting the text fires the
		// watcher, then the keyword is read back from the box and the list reloads. The other
		// codes fill filters from picker results: 2 branch, 3 warehouse, 101 serial state, and 105
		// product class, which returns ClassId and ClassName instead of Id and Name. Picking a
		// filter does not reload.
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				String result = data.getStringExtra("SCAN_RESULT");
				searchEdit.setText(result);
				scanKeyword = searchEdit.getText().toString();
				reload();
			}
			break;
        default:
          if (data != null) {  
  
              switch (requestCode) {
				case 2:
					if(data.hasExtra("Id")){
		                  ((SearchDropDownView)menuView.findViewById(R.id.branch)).setValue(data.getStringExtra("Id"),
		                		  data.getStringExtra("Name"));
					}
					break;
				case 3:
					if(data.hasExtra("Id")){
		                  ((SearchDropDownView)menuView.findViewById(R.id.warehouse)).setValue(data.getStringExtra("Id"),
		                		  data.getStringExtra("Name"));
					}
					break;
				
				case 101:
					if(data.hasExtra("Id")){
						((SearchDropDownView)menuView.findViewById(R.id.serial_state)).setValue(data.getStringExtra("Id"),
								data.getStringExtra("Name"));
					}
					break;
				case 105:
					if (data.hasExtra("ClassId")) {
						((SearchDropDownView) menuView.findViewById(R.id.product_class)).setValue(data.getStringExtra("ClassId"),
								data.getStringExtra("ClassName"));
					}
					break;
              }
          }	
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initScreen();
		loadInitialData();
	}

	@Override
	public void onDestroy() {
		// Clears the static keyword so a later visit starts with an empty search.
		scanKeyword = "";
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps during a pull refresh are ignored, and positions beyond the loaded rows are
		// skipped.
		if (isPullRefreshing())
			return;
		if (position < dataList.size()) {
			Map<String, Object> item = dataList.get(position);
			Object objId = item.get(BillFieldKeys.PRODUCT_ID);

			Intent i = new Intent();
			i.setAction(IntentActions.INVENTORY_DETAIL);
			i.putExtra("ProductId", objId.toString());
			// The detail screen receives the warehouse and branch chosen at this moment, so it
			// shows the product within the same filter.
			i.putExtra("WarehouseId", ((SearchDropDownView)menuView.findViewById(R.id.warehouse)).getSelectValue());
			i.putExtra("WarehouseName", ((SearchDropDownView)menuView.findViewById(R.id.warehouse)).getText());
			i.putExtra("BranchName", ((SearchDropDownView)menuView.findViewById(R.id.branch)).getText());
			i.putExtra("BranchId", ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue());
			startActivity(i);
		}
	}

    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) 
    {
        // Back first closes an open filter menu; only a back press with the menu closed reaches
        // the base handling.
        if (pKeyCode==KeyEvent.KEYCODE_BACK) {
            if (slidingMenu.isMenuShowing()) {
                slidingMenu.toggle();
                return true;
            }
        }
        return super.onKeyDown(pKeyCode, pEvent);
    }

	/** The filter menu may be opened (it shows stock amounts). */
	boolean isMoneyPermissionGranted = true;

	/** The search box: the typed text is the keyword; the clear mark shows while there is text. */
	static class SearchTextWatcher implements android.text.TextWatcher {
		final InventoryQueryListActivity a;

		SearchTextWatcher(InventoryQueryListActivity a) {
			this.a = a;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(android.text.Editable s) {
			// Runs on every edit, so the next reload uses whatever is in the box, even if no
			// search was triggered.
			InventoryQueryListActivity.scanKeyword = s.toString();
			// The clear mark is visible only while the box holds text; an empty box hides it.
			a.findViewById(R.id.btn_clear_search).setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/** The keyboard's search key: loads the list with the keyword. */
	static class SearchEditorActionListener implements android.widget.TextView.OnEditorActionListener {
		final InventoryQueryListActivity a;

		SearchEditorActionListener(InventoryQueryListActivity a) {
			this.a = a;
		}

		public boolean onEditorAction(android.widget.TextView v, int actionId, android.view.KeyEvent event) {
			// Every editor action, not only search, reads the box and reloads; returning true
			// consumes the action.
			InventoryQueryListActivity.scanKeyword = a.searchEdit.getText().toString();
			a.reload();
			return true;
		}
	}

	/** The clear mark of the search box. */
	static class ClearSearchClickListener implements View.OnClickListener {
		final InventoryQueryListActivity a;

		ClearSearchClickListener(InventoryQueryListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Setting empty text also fires the watcher, which hides the clear mark.
			a.searchEdit.setText("");
			InventoryQueryListActivity.scanKeyword = "";
			a.reload();
		}
	}

	/** The scan button: scans a bar code into the search box. */
	static class BarClickListener implements View.OnClickListener {
		final InventoryQueryListActivity a;

		BarClickListener(InventoryQueryListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Request code 0 matches the scan branch of onActivityResult.
			a.startActivityForResult(new Intent(IntentActions.SCAN_CODE), 0);
		}
	}

	/** "清空" of the filter menu. */
	static class ClearFilterClickListener implements View.OnClickListener {
		final InventoryQueryListActivity a;

		ClearFilterClickListener(InventoryQueryListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Only the widgets are reset; the list keeps its rows until the finish button reloads.
			a.resetFilters();
		}
	}
}
