/*
 * Shows a paged, searchable list of warehouses fetched through BorrowInService and turns server
 * replies back into list changes. onCreate builds the title bar and calls reload, which resets
 * paging and asks requestData for the first page. handle sorts each successful ServerResponse by
 * its action name: it feeds list pages to onDataLoaded, stores the state value, or reloads after a
 * delete. Tapping a row opens the warehouse detail action with the row's id. A long press stores
 * that row's id in selectedId, which DeleteWarehouseListener sends for removal once the user
 * confirms; the search listener writes keyword, which each later page request sends.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.WarehouseAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.Map;

import org.json.JSONException;

public class WarehouseListActivity extends BaseListActivity implements View.OnClickListener {
	/**
	 * Log tag for the long-press log line.
	 */
	private String tag = "ReceivePayablesListActivity";
	BorrowInService warehouseService = null;
	/**
	 * Search text sent with each page request; it starts empty and stays across reloads until the
	 * next search replaces it.
	 */
	String keyword = "";
	TitleBarView titleBar = null;

	private void initScreen()
	{
		warehouseService = new BorrowInService(this);

		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("仓库列表");
		titleBar.setRightFirstButton(R.drawable.title_search_btn, new SearchClickListener(this),"查询仓库");

		// Role 2 gets no add button; any other role value shows it.
		if(CommonUtil.getRole() != 2)
		{

			titleBar.setRightSecondButton(R.drawable.title_add_btn, new AddClickListener(this),"新增仓库");
		}
	}

	public void loadState(ServerResponse sr) throws JSONException
	{
		// Replaces the inherited state field with the integer under DATA; a missing or non-integer
		// value throws JSONException, which handle catches.
		state = sr.getData().getInt(ServerResponse.DATA);
	}

	@Override
	public void showEmptyState(boolean isEmpty)
	{
		if(isEmpty)
		{
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}else
		{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	@Override
	public void reload()
	{
		// Paging restarts at 1 and the old rows are dropped and the adapter told before the new
		// request, so rows from an earlier search are not mixed into the new first page.
		pageNo = 1;
		dataList.clear();
		adapter.notifyDataSetChanged();

		requestData();

		ToastUtil.showLoading(this);
	}

	@Override
	public int getLayoutId() {
		return R.layout.warehouse_list;
	}

	@Override
	public void requestData() {
		try {
			// Both the list query and querySOBState go out for every page; if the list query
			// throws JSONException, querySOBState is skipped but super.requestData still runs.
			warehouseService.queryWarehouseList(keyword, pageNo, AppConstants.PAGE_SIZE);
			querySOBState();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		return new WarehouseAdapter(this, dataList);
	}

	@Override
	public void prepareViews() {
		// Registers every warehouse row key, including STORE_FIELD, which role 1 also passes to
		// onDataLoaded.
		fieldNames.add(WarehouseAdapter.WAREHOUSE_ID);
		fieldNames.add(WarehouseAdapter.WAREHOUSE_CODE);
		fieldNames.add(WarehouseAdapter.WAREHOUSE_NAME);
		fieldNames.add(WarehouseAdapter.LIST_FIELD_4);
		fieldNames.add(WarehouseAdapter.LINKMAN);
		fieldNames.add(WarehouseAdapter.TEL);
		fieldNames.add(WarehouseAdapter.REMARK);
		fieldNames.add(WarehouseAdapter.EMAIL);
		fieldNames.add(WarehouseAdapter.ZIPCODE);
		fieldNames.add(WarehouseAdapter.ADDRESS);
		fieldNames.add(WarehouseAdapter.LIST_FIELD_11);
		fieldNames.add(WarehouseAdapter.LIST_FIELD_12);
		fieldNames.add(WarehouseAdapter.STATE);
		fieldNames.add(WarehouseAdapter.IS_DEFAULT);
		fieldNames.add(WarehouseAdapter.IS_SYS);
		fieldNames.add(WarehouseAdapter.LIST_FIELD_16);
		fieldNames.add(WarehouseAdapter.STORE_FIELD);
		fieldNames.add(WarehouseAdapter.LIST_FIELD_18);
	}

	@Override
	public void handle(Object data, MessageType mt) {
		try {
			if(data instanceof ServerResponse)
			{
				ServerResponse sr = (ServerResponse)data;
				// Only successful responses are sorted by action; any failure shows the server
				// message in a dialog, whatever its action.
				if(sr.getData().getBoolean(ServerResponse.SUCCESS))
				{
					if("ACT_WareHouse_QueryWareHouseList".equals(sr.getAction()))
					{
						// Role 1 passes STORE_FIELD as the extra field for loaded rows; every
						// other role passes an empty string.
						if(1 == CommonUtil.getRole())
                        {
                            this.onDataLoaded(sr, WarehouseAdapter.STORE_FIELD);
                        }
                        else
                        {
                            this.onDataLoaded(sr,"");
                        }
					}
					else if(BorrowInService.ACTION_QUERY_COUNT.equals(sr.getAction()))
					{
						loadState(sr);
					}else if(ActionConstants.SOB_STATE_ACTION.equals(sr.getAction()))
					{
						ToastUtil.showToast(this,sr.getData().getString(ServerResponse.MESSAGE),Toast.LENGTH_LONG);
						// After showing the reply's message, state is forced to 1 both here and in
						// the shared AppSession, whatever data the reply carried.
						state = 1;
						AppSession.getInstance().setState(state);
					}else if("ACT_WareHouse_RemoveWareHouseById".equals(sr.getAction()))
					{
						ToastUtil.showToast(this,sr.getData().getString(ServerResponse.MESSAGE),Toast.LENGTH_LONG);
						// Reload after a delete keeps the current keyword and starts again from
						// page 1.
						reload();
					}
				}else
				{
					sendMessageToActivity(sr.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View arg0) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initScreen must run before reload, because requestData uses the warehouseService created
		// there.
		initScreen();

		reload();
	}

	public String selectedId;
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Positions at or beyond dataList's size are ignored, so a tap on any row after the data
		// opens nothing.
		if(arg2 < dataList.size())
		{
			Object id = ((Map<String, Object>)dataList.get(arg2)).get(WarehouseAdapter.WAREHOUSE_ID);
			Intent intent = new Intent();
			intent.setAction(IntentActions.ACTION_WAREHOUSE_DETAIL);
			// The row must carry WAREHOUSE_ID; the detail action receives it as a string under
			// warehouseId.
			intent.putExtra("warehouseId", id.toString());
			startActivity(intent);
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
		LogUtil.d("onItemLongClick","onItemLongClick");
		// While a pull refresh runs, the press is consumed by returning true without selecting
		// anything.
		if(!isPullRefreshing())
		{
			if(arg2 >= dataList.size())
				return false;

			// selectedId is a field because DeleteWarehouseListener reads it later, when the
			// dialog button is pressed; String.valueOf turns a missing id into the text "null".
			selectedId = String.valueOf(((Map<String,Object>)dataList.get(arg2)).get(WarehouseAdapter.WAREHOUSE_ID));
			// Only a row whose IS_SYS value prints as "0" gets the delete confirmation; any other
			// value, for example 1, shows the not-allowed alert.
			String isDefault = ((Map<String,Object>)dataList.get(arg2)).get(WarehouseAdapter.IS_SYS).toString();
			LogUtil.i(tag, selectedId);
			if("0".equals(isDefault))
			{
				confirm("确定要删除选中的仓库吗？", new DeleteWarehouseListener(this));
			}else
			{
				alert("默认仓库不允许删除");
			}

		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//如果显示了搜索框
		if(keyCode == KeyEvent.KEYCODE_BACK && titleBar.getSearchIsShow())
		{
			titleBar.hideSearch();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onRestart() {
		// needReload is a static flag that the save screen sets after a save or delete; it is
		// cleared before reloading so the next restart does not reload again.
		if(needReload)
		{
			needReload = false;
			reload();
		}
		super.onRestart();
	}

	/**
	 * The title bar's search button: opens the search box, or, when it is open, searches by its
	 * text from the first page.
	 */
	static class SearchClickListener implements View.OnClickListener {
		WarehouseListActivity activity;

		SearchClickListener(WarehouseListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The first press only opens the search box; the search itself runs on a later press
			// while the box is shown.
			if (!activity.titleBar.getSearchIsShow()) {
				activity.titleBar.setSearchMode(true, "请输入仓库名称/编号");
				return;
			}
			// The trimmed box text becomes keyword and reload restarts from page 1; an empty box
			// sends an empty keyword, the same as the initial unfiltered list.
			activity.keyword = activity.titleBar.getSearchValue().trim();
			activity.reload();
		}
	}

	/**
	 * Opens the warehouse screen for a new warehouse.
	 */
	static class AddClickListener implements View.OnClickListener {
		WarehouseListActivity activity;

		AddClickListener(WarehouseListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// Unlike a row tap, no warehouseId extra is sent, so the screen for this action gets
			// no id to load.
			intent.setAction(IntentActions.ACTION_WAREHOUSE_DETAIL);
			activity.startActivity(intent);
		}
	}

	/**
	 * Deletes the long-pressed warehouse (selectedId) once the user confirms.
	 */
	static class DeleteWarehouseListener implements DialogInterface.OnClickListener {
		WarehouseListActivity activity;

		DeleteWarehouseListener(WarehouseListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// Sends whatever id the latest long press stored; the reply reaches handle, which
				// shows its message and reloads the list.
				activity.warehouseService.removeWarehouse(activity.selectedId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
