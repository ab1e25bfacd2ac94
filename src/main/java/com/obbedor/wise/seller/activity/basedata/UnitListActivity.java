/*
 * Lists units in a one-tab pull-down list built on BaseTabListActivity, with search, add, edit by
 * tap and delete by long press. requestData asks BorrowInService for a page of units filtered by
 * searchKey, and handle passes the answer to onDataLoaded. onDataLoaded copies the fields named in
 * prepareViews from each row into a Map in dataList0, then updates paging, the footer and the
 * empty view. Successful save and remove answers show their message and call reload. Permission
 * 140104 gates the screen: view to open it, add for the add button, delete for long-press
 * deletion.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.UnitKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 单位设置展示界面
 */
public class UnitListActivity extends BaseTabListActivity {

	BorrowInService dataService = null;
	
	private ViewPager pager;

	private String selectedUnitId = "";
	String searchKey = "";
	
	TitleBarView titleBar = null;
	
	private String permissionId = "140104";
	private void initScreen()
	{
		// finish does not return early, so the rest of initScreen and the requestData call in
		// onCreate still run.
		if(!PermissionUtil.hasPermission(permissionId, PermissionUtil.PERM_VIEW))
		{
			ToastUtil.show(this,this.getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			finish();
		}
		
		dataService = new BorrowInService(this);
		
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("单位设置");
		titleBar.setRightFirstButton(R.drawable.title_search_btn, new UnitSearchListener(this),"单位搜索");
		if(PermissionUtil.hasPermission(permissionId, PermissionUtil.PERM_ADD))
		{
			titleBar.setRightSecondButton(R.drawable.title_add_btn, new UnitAddListener(this),"新增单位");
		}
		
		// An operateParam of "add" opens the edit screen for a new unit at once.
		if("add".equals(getIntent().getStringExtra("operateParam")))
		{
			Intent intent = new Intent();
			intent.setAction(IntentActions.ACTION_UNIT_EDIT);
			startActivity(intent);
		}
		
	}


	public void setTabIndex(int index)
	{
		this.currentTab = index;
	}

	@Override
	public void onDataLoaded(ServerResponse response, String tag)
			throws JSONException {
		JSONObject resultData = response.getData();

		if (resultData.getBoolean(ServerResponse.KEY_SUCCESS)) {
			JSONArray dataArray = resultData.getJSONArray(ServerResponse.KEY_DATA_LIST);

			for (int i = 0; i < dataArray.length(); i++) {
				Map obj = new HashMap();
				// Only the keys listed in prepareViews are copied; missing keys are left out, and
				// a JSON null or the text "null" becomes "".
				for (String str : (List<String>) fieldNames0) {
					if (dataArray.getJSONObject(i).has(str)) {
						Object s = dataArray.getJSONObject(i).get(str);
						if(s==null || "null".equals(s.toString())){
							obj.put(str,"");
						}else
							obj.put(str, s);
					}
				}


				
				dataList0.add(obj);
			}

			// Example: a page with PAGE_SIZE rows means more may follow, and a shorter page ends
			// the paging.
			if (dataArray.length() >= AppConstants.PAGE_SIZE) {
				hasMore0 = true;
			} else {
				hasMore0 = false;
			}
			adapter0.notifyDataSetChanged();

			if (pageNo0 > 1) {
				listView0.setSelection(totalCount - headerCount + 2);
			}

			// A list count of 1 is treated as empty.
			if (listView0.getCount() == 1) {
				showEmptyState(true);
			} else {
				showEmptyState(false);
			}
			
			//增加更改listview页面内容后还原原来的位置的代码
			loadData();
			// Past page 1 the list scrolls back to the row that was last before this page was
			// added.
			if (pageNo0!=1) {
				listView0.setSelectionFromTop(
						lastPosition0,0);
			}
			// Remembers the last row, so the next page can return to it.
			lastPosition0 = adapter0.getCount() - 1;
			
			// When refreshing is off, the footer is disabled and no more pages are offered.
			if (!refreshable) {
				hasMore0 = false;
				firstPullDownView.disableFooterView();
			}
			// The footer offers the next page only when there is one.
			if (hasMore0)
				firstPullDownView.finishLoading();
			else
				firstPullDownView.hiddenFooterView();

		} else {
			if (listView0.getCount() == 1) {
				showEmptyState(true);
			} else {
				showEmptyState(false);
			}
			sendMessageToActivity(resultData.getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
		}
		// loading is cleared after both a successful and a failed answer.
		loading = false;
	}

	@Override
	public void showEmptyState(boolean isShow) {
		if (isShow) {
			firstPullDownView.setVisibility(View.GONE);
			noDataView0.setVisibility(View.VISIBLE);
		} else {
			firstPullDownView.setVisibility(View.VISIBLE);
			noDataView0.setVisibility(View.GONE);
		}
	}

	@Override
	public void initData() {
		// The screen has a single tab and a single page view.
		this.setTabIndex(0);

		pager = (ViewPager)findViewById(R.id.vPager);
		LayoutInflater mInflater;
		mInflater = getLayoutInflater();
			viewList.add(mInflater.inflate(R.layout.unit_inner_list, null));

			pager.setAdapter(new TabPagerAdapter(this.viewList));
			pager.setCurrentItem(currentTab);

	}

	@Override
	public int getLayoutId() {
		return R.layout.unit_list;
	}

	/**
	 * 加载或重新加载数据
	 */
	@Override
	public void requestData() {
		try {
			String LastUserRemoteKey = AppSession.getInstance().getLastUserRemoteKey();
			String CorpRemoteKey = AppSession.getInstance().getCorpRemoteKey();
			// searchKey is the text set by the search button; the page number comes from pageNo0.
			dataService.queryUnitList(searchKey, LastUserRemoteKey, CorpRemoteKey, pageNo0, AppConstants.PAGE_SIZE, "-1");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.requestData();

	}

	@Override
	public ArrayAdapter createAdapter() {
		return new UnitKeys(this, dataList0);
	}

	@Override
	public void prepareViews() {
		// These keys decide which fields onDataLoaded copies into each row's Map.
		fieldNames0.add(UnitKeys.UNIT_ID);
		fieldNames0.add(UnitKeys.UNIT_NAME);
		fieldNames0.add(UnitKeys.UNIT_TYPE);
		fieldNames0.add(UnitKeys.IS_DECIMAL);
		fieldNames0.add(UnitKeys.UNIT_STATE);
		fieldNames0.add(UnitKeys.REMARK);
		fieldNames0.add(UnitKeys.CREATE_DATE);
		fieldNames0.add(UnitKeys.CREATE_USER);
		fieldNames0.add(UnitKeys.IS_SYSTEM);
	}

	@Override
	public void handle(Object data, MessageType type) {
		try {
			if (data instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) data;
				if (response.getData().getBoolean(ServerResponse.KEY_SUCCESS)) {
					if (BorrowInService.ACT_QUERY_UNIT.equals(response.getAction())) {
						onDataLoaded(response, "");
					} else if ("ACT_UnitSetting_RemoveUnit".equals(response.getAction())) {
						ToastUtil.show(this, response.getData().getString(ServerResponse.KEY_MESSAGE),Toast.LENGTH_LONG);
						reload();
					} else if ("ACT_UnitSetting_SaveUnit".equals(response.getAction())) {
						ToastUtil.show(this, response.getData().getString(ServerResponse.KEY_MESSAGE),Toast.LENGTH_LONG);
						reload();
					} 
				} else {
					// A failed list query goes through onDataLoaded, which shows its message and ends the load.
					if (BorrowInService.ACT_QUERY_UNIT.equals(response.getAction()))
						onDataLoaded(response, "");
					else
						sendMessageToActivity(response.getData().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
					// A failed save also reloads the list, after its message is shown.
					if ("ACT_UnitSetting_SaveUnit".equals(response.getAction())) {
						reload();
					} 
					}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * initScreen creates dataService, so it must run before requestData, which uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initScreen();
        requestData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored during a pull-down refresh, and positions past dataList0, such as a
		// footer row, open nothing.
		if (!checkRefreshing() && position < dataList0.size())// 下拉刷新
		{
				selectedUnitId = String.valueOf(((Map) dataList0.get(position)).get(UnitKeys.UNIT_ID));
				Intent intent = new Intent();
				intent.setAction(IntentActions.ACTION_UNIT_EDIT);
				// Opens the edit screen with the edit ClassType and the tapped unit's UnitId.
				intent.putExtra("ClassType", IntentActions.CLASS_TYPE_EDIT);
                intent.putExtra("UnitId", selectedUnitId);
				startActivity(intent);
		}

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// Back first closes an open search box.
    		if(titleBar.getSearchIsShow())
    		{
    			titleBar.hideSearch();
    			return true;
    		}
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onRestart() {
    	// When needReload is set, the list reloads on returning to this screen, and the flag is
    	// cleared first, so each request reloads once.
    	if(needReload)
    	{
    		needReload = false;
    		reload();
    	}
    	super.onRestart();
    }


	@Override
	public boolean onItemLongClick(AdapterView<?> av, View v, int p, long id) {
		if (!checkRefreshing())// 下拉刷新
		{
			// Without delete permission, or on a position past dataList0, the long press is not
			// consumed.
			if(!PermissionUtil.hasPermission(permissionId, PermissionUtil.PERM_DELETE) || p >= dataList0.size())
			{
				return false;
			}
			confirm("确定要删除该单位？", new UnitDeleteConfirmListener(this,p));
		}
		// In every other case the long press is consumed, including during a refresh.
		return true;
	}

	

	/**
	 * The title bar's search button: opens the search box, or, when it is open, searches by its
	 * text from the first page.
	 */
	static class UnitSearchListener implements View.OnClickListener {
		UnitListActivity activity;

		UnitSearchListener(UnitListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The first tap only opens the search box; a later tap searches by its trimmed text
			// from the first page.
			if (!activity.titleBar.getSearchIsShow()) {
				activity.titleBar.setSearchMode(true, "请输入单位名称");
				return;
			}
			activity.searchKey = activity.titleBar.getSearchValue().trim();
			activity.reload();
		}
	}

	/**
	 * Opens the unit edit screen for a new unit.
	 */
	static class UnitAddListener implements View.OnClickListener {
		UnitListActivity activity;

		UnitAddListener(UnitListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction(IntentActions.ACTION_UNIT_EDIT);
			activity.startActivity(intent);
		}
	}

	/**
	 * Deletes the unit of the long-pressed row once the user confirms.
	 */
	static class UnitDeleteConfirmListener implements DialogInterface.OnClickListener {
		UnitListActivity activity;
		int position;

		UnitDeleteConfirmListener(UnitListActivity activity, int position) {
			this.activity = activity;
			this.position = position;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// The row's UNIT_ID is read from dataList0 at the position held since the long
				// press, when the user confirms.
				activity.dataService.removeUnit(String.valueOf(((Map) activity.dataList0.get(position)).get(UnitKeys.UNIT_ID)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
