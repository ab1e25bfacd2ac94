/*
 * Shows a product's stock and serial numbers per warehouse, lets the user edit each warehouse's
 * serial list, and returns the edited list to the caller. The rows arrive either in the
 * SNWarehouseList extra or from querySnList, whose answer reaches handle. loadInitStock then adds
 * each warehouse's initial stock to ProductCount, taking it from the WarehouseInitStockArray extra
 * or from a queryWarehouseStock answer that updateWarehouseStock applies. Tapping a row opens the
 * serial list screen with request code 1, and onActivityResult writes that screen's counts back
 * into the same snWarehouseList. The back key and the title bar's back button both return
 * snWarehouseList with result code 1.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.SnWarehouseAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 仓库选择列表
 * 
 */
public class WarehouseSelectListActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	BorrowInService productRequest = null;
	private ListView listView = null;
	String productId = "";
	SnWarehouseAdapter adapter = null;
	
	/**
	 * Rows shown and returned; each is read for WarehouseId, ProductCount, InitStock, SNCount and
	 * SnList, and CountEqual is written into it.
	 */
	JSONArray snWarehouseList = null;
	/**
	 * Filled only from the WarehouseInitStockArray extra and null otherwise, so findWarehouseIndex
	 * may only run after loadInitStock has set it.
	 */
	private JSONArray warehouseInitStockArray;// 每个仓库初始库存
	/**
	 * Cleared in both onStop and onDestroy.
	 */
	public static String lastSelectedWarehouseId = "";
	ImageView noDataView = null;
	
	/**
	 * Row whose serial list was opened last; onActivityResult writes that screen's result into
	 * this row.
	 */
	int selectedPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.warehouse_select_list);

		initViews();

	}

	/**
	 * Linear search that returns the first entry whose WarehouseId matches, or -1 when none does;
	 * getString throws if an entry lacks WarehouseId.
	 */
	private int findWarehouseIndex(String warehouseId) throws JSONException {
		for (int i = 0, len = warehouseInitStockArray.length(); i < len; i++) {
			if (warehouseInitStockArray.getJSONObject(i).getString("WarehouseId")
					.equals(warehouseId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 更新仓库库存
	 */
	private void updateWarehouseStock(JSONArray inventoryJSONArray) throws JSONException {
		// Works in two passes. First, rows without InitStock take it from ProductCount, so rows
		// the stock answer does not mention still carry one. Then each answered warehouse
		// overwrites ProductCount with AvailableStock, and InitStock, on every row with the same
		// WarehouseId.
		int i, j, len, len2;
		//如果没有初期库存这个字段，就先拿可用库存去替代
		for (i = 0, len2 = snWarehouseList.length(); i < len2; i++) {
			if (!snWarehouseList.getJSONObject(i).has("InitStock"))
				snWarehouseList.getJSONObject(i).put("InitStock", snWarehouseList.getJSONObject(i).getString("ProductCount"));
		}
		//循环fetch回来的库存，并赋值给原仓库列表
		for (i = 0, len = inventoryJSONArray.length(); i < len; i++) {
			JSONObject inventoryJSONObject = inventoryJSONArray.getJSONObject(i);
			for (j = 0, len2 = snWarehouseList.length(); j < len2; j++) {
				JSONObject warehouseJSONObject = snWarehouseList.getJSONObject(j);
				if (warehouseJSONObject.getString("WarehouseId").equals(inventoryJSONObject.getString("WarehouseId"))) {
					//用可用库存替换已有库存
					warehouseJSONObject.put("ProductCount", inventoryJSONObject.getString("AvailableStock"));
					//用初期库存替换原先的初期库存
					warehouseJSONObject.put("InitStock", inventoryJSONObject.getString("InitStock"));
				}
			}
		}
		// A new adapter replaces any earlier one, so the list shows the counts as just corrected.
		adapter = new SnWarehouseAdapter(this, snWarehouseList);
		listView.setAdapter(adapter);
	}
	
	
	
	/**
	 * 计算未删除的串号数量
	 */
	private int countValidItems(JSONArray jsonArray) {
		// Counts entries that have no IsDel field or whose IsDel is not 1; for example, IsDel
		// values absent, 1 and 0 give 2. A null array gives 0, and an entry that is not an object
		// or whose IsDel is not an int is logged and left uncounted.
		int validCount = 0;
		if (jsonArray != null) {
			int length = jsonArray.length();
			if (length == 0)
				return 0;
			for (int i = 0; i < length; i++) {
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					boolean isNormal = !jsonObject.has("IsDel") || jsonObject.getInt("IsDel") != 1;
					if (isNormal)
						validCount++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return validCount;
	}
	
	/**
	 * Wires the title bar and list, then takes one of two paths. With the SNWarehouseList extra,
	 * the rows are corrected and shown at once. Without it, an empty array is set and the rows
	 * come later from querySnList's answer in handle.
	 */
	private void initViews()
	{
		productRequest = new BorrowInService(this);

		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("选择仓库");
		titleBar.setBtnLeftOnClickListener(new LeftButtonListener(this));

		listView = (ListView) findViewById(R.id.listView);
		noDataView = (ImageView) findViewById(R.id.llNoDataRoot);

		listView.setOnItemClickListener(this);

		if(getIntent().hasExtra("SNWarehouseList"))
		{
			try {
				snWarehouseList = new JSONArray(getIntent().getStringExtra("SNWarehouseList"));
				if(snWarehouseList != null && snWarehouseList.length() != 0)
				{
					showEmptyView(false);
					loadInitStock();
					adapter = new SnWarehouseAdapter(this,snWarehouseList);
					listView.setAdapter(adapter);
				}
				else
					showEmptyView(true);
			} catch (JSONException e) {
				// A malformed extra is only logged, and neither showEmptyView call runs.
				e.printStackTrace();
			}
		}
		else
		{
			snWarehouseList = new JSONArray();
			requestSnList();
		}
	}
	
	
	/**
	 * 加载初始化库存
	 */
	private void loadInitStock() throws JSONException {
		// With the extra, each row's InitStock comes from the matching entry, and ProductCount is
		// turned from available into actual stock: ProductCount 5 with InitStock 2 becomes 7. If
		// isStockChanged is set, or the product is being edited and its price changed, the 2 is
		// subtracted first, leaving 5.
		if( getIntent().hasExtra("WarehouseInitStockArray")){
			warehouseInitStockArray = new JSONArray(getIntent().getStringExtra("WarehouseInitStockArray"));
			Log.d("listJSONArray", "进入仓库选择页面warehouseInitStockArray"+warehouseInitStockArray.toString());
			Log.d("listJSONArray", "进入仓库选择页面listJSONArray"+snWarehouseList.toString());
			for (int i = 0, len = snWarehouseList.length(); i < len; i++) {
				JSONObject listOb = snWarehouseList.getJSONObject(i);
				int j = findWarehouseIndex(listOb.getString("WarehouseId"));
				// Skips only this row. Later rows are still corrected, CountEqual is
				// refreshed and isStockChanged is set.
				if(j == -1){
					//未找到对应仓库的初始库存，跳过该仓库
					continue;
				}
				JSONObject warehouseOb = warehouseInitStockArray.getJSONObject(j);

				listOb.put("InitStock", warehouseOb.getString("InitStock"));

				if (MerchandiseSaveActivity.isStockChanged || (!MerchandiseSaveActivity.isAddMode && MerchandiseSaveActivity.isPriceChanged))
					// 可用=实际-初期，所以先减掉初期
					listOb.put("ProductCount", listOb.getInt("ProductCount") - listOb.getInt("InitStock"));

				//实际=可用+初期，所以再加上初期
				listOb.put("ProductCount", listOb.getInt("ProductCount") + listOb.getInt("InitStock"));
			}

			Log.d("listJSONArray", "校正后的listJSONArray"+snWarehouseList.toString());

			updateCountEqual();
		}else{
			// Without the extra, the counts are corrected later, when the stock answer reaches
			// updateWarehouseStock; CountEqual is not refreshed on that path.
			productRequest.queryWarehouseStock(getIntent().getStringExtra("ProductId"));
		}
		// Set on both paths; while it stays true, later calls subtract and re-add InitStock and so
		// leave ProductCount unchanged.
		MerchandiseSaveActivity.isStockChanged = true;
	}
	
	
	/**
	 * 刷新CountEqual数据，来改变SnList字符的样式
	 */
	private void updateCountEqual() throws JSONException {
		// CountEqual is 1 when a row's ProductCount equals its SNCount and 0 otherwise. A row
		// missing either field throws and stops the loop, leaving later rows unchanged.
		for (int i = 0, len = snWarehouseList.length(); i < len; i++) {
			JSONObject warehouseJSONObject = snWarehouseList.getJSONObject(i);
			if (warehouseJSONObject.getInt("ProductCount") == warehouseJSONObject.getInt("SNCount")) {
				warehouseJSONObject.put("CountEqual", 1);
			} else {
				warehouseJSONObject.put("CountEqual", 0);
			}
		}
	}
	
	/**
	 * Returns result code 1 with the whole list serialized, including the counts and serial lists
	 * edited on this screen.
	 */
	final void returnResult() {
		Intent intent = new Intent();
		intent.setAction(IntentActions.ACTION_WAREHOUSE_SELECT);

		intent.putExtra("SNWarehouseList",snWarehouseList.toString());

		WarehouseSelectListActivity.this.setResult(1, intent);
		WarehouseSelectListActivity.this.finish();
	}
	
	public void requestSnList()
	{
		try {
			productId = getIntent().getStringExtra("ProductId");
			String branchId = "";
			// A type-1 user in branch mode queries with an empty branch id; every other user is
			// limited to the session's branch.
			if(1== PermissionUtil.getUserType() && AppSession.getInstance().isBranchMode())
				branchId = "";
			else
				branchId = AppSession.getInstance().getBranchId();
			productRequest.querySnList(productId, branchId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	public void showEmptyView(boolean state)
	{
		if(state)
		{
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}
		else
		{
			listView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void handle(Object obj, MessageType msgType) {
		try {
			if (obj instanceof ServerResponse) {
				ServerResponse sr = (ServerResponse)obj;
				// A failed response of any action shows the server's message in a dialog.
				// Successful ones are routed by action name, and other actions are ignored.
				if(sr.getData().getBoolean(ServerResponse.SUCCESS))
				{
					if("ACT_SaleAndStorage_DetailProductSnList".equals(sr.getAction()))
					{
						// The answer replaces the empty array set by initViews.
						snWarehouseList = sr.getData().getJSONArray(ServerResponse.DATA);
						if(snWarehouseList != null && snWarehouseList.length() != 0)
						{
							showEmptyView(false);
							loadInitStock();
							// Without the initial stock extra, updateWarehouseStock sets the adapter
							// once the stock answer has corrected the counts.
							if(getIntent().hasExtra("WarehouseInitStockArray")){
								adapter = new SnWarehouseAdapter(this,snWarehouseList);
								listView.setAdapter(adapter);
							}
						}
						else
							showEmptyView(true);

					}
					else if ("ACT_getProductCountInEveryWarehouseByProductId".equals(sr.getAction())) {
						// 获取所有仓库的库存返回
						updateWarehouseStock(sr.getData().getJSONArray(ServerResponse.DATA));
					}
				}
				else {
					String strMsg = sr.getData().getString(ServerResponse.MESSAGE);
					sendMessageToActivity(strMsg,MessageType.SHOW_DIALOG);
				}
			}
		}catch(JSONException e) {
			e.printStackTrace();
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 1 matches the serial list screen opened by onItemClick, and result code 1
		// means that screen returned a list.
		if (requestCode == 1 && resultCode == 1) {
			String snList = data.getStringExtra("SnList");
			try {
				JSONArray newSnList = new JSONArray(snList);
				int newCount = countValidItems(newSnList);
				// myCount is read before any update, so both checks below compare against the
				// original count.
				int myCount = snWarehouseList.getJSONObject(selectedPosition).getInt("ProductCount");
				int totalCount = data.getIntExtra("ProductCount", 0);
				// Unless the product is referenced, the count is lowered to the serial screen's
				// ProductCount and then raised to the valid serial count, and the later step wins.
				// For example, myCount 5, totalCount 3 and newCount 6 first set 3, then 5 < 6 sets
				// 6. In add mode the valid serial count is always used.
				if (!getIntent().getBooleanExtra("IsReferenced", false)) {
					if (totalCount < myCount) {
						snWarehouseList.getJSONObject(selectedPosition).put("ProductCount", totalCount);
						//这里有修正初期库存的动作
						snWarehouseList.getJSONObject(selectedPosition).put("InitStock", totalCount);
					}
					if (myCount < newCount || MerchandiseSaveActivity.isAddMode) {
						snWarehouseList.getJSONObject(selectedPosition).put("ProductCount", newCount);
						//这里有修正初期库存的动作
						snWarehouseList.getJSONObject(selectedPosition).put("InitStock", newCount);
					}
				}
				// The serial list and SNCount are updated even for referenced products.
				snWarehouseList.getJSONObject(selectedPosition).put("SnList", newSnList);
				snWarehouseList.getJSONObject(selectedPosition).put("SNCount", newCount);
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Positions beyond the list's rows are ignored.
		if(position < snWarehouseList.length())
		{
			selectedPosition = position;

			try {
				// A row lacking SnList or any of these fields throws, and then no screen opens.
				int productCount = StringUtils.toInt(snWarehouseList.getJSONObject(position).get(SnWarehouseAdapter.PRODUCT_COUNT).toString());
				JSONArray snList = snWarehouseList.getJSONObject(position).getJSONArray("SnList");
				Object warehouseId = snWarehouseList.getJSONObject(position).get(SnWarehouseAdapter.WAREHOUSE_ID);
				String warehouseName = snWarehouseList.getJSONObject(position).get(SnWarehouseAdapter.WAREHOUSE_NAME).toString();
				String branchName = snWarehouseList.getJSONObject(position).get(SnWarehouseAdapter.BRANCH_NAME).toString();

					Intent intent = new Intent();
					intent.setAction(IntentActions.ACTION_SN_LIST);
					intent.putExtra("WarehouseId", warehouseId.toString());
					intent.putExtra("WarehouseName", warehouseName);
					intent.putExtra("BranchName", branchName);
					intent.putExtra("UnitName", getIntent().getStringExtra("UnitName"));
					intent.putExtra("ProductCount", productCount);// 可用库存
					intent.putExtra("ClassType", getIntent().getStringExtra("ClassType"));
					intent.putExtra("SnList", snList.toString());
					intent.putExtra("ProductId", productId);
					intent.putExtra("SnWarehouseArray", snWarehouseList.toString());

				// A referenced product whose serial count already equals its stock may not be
				// changed, so an alert is shown instead. Otherwise the screen opens with request
				// code 1 for onActivityResult.
				if (getIntent().getBooleanExtra("IsReferenced", false) && snList.length() == productCount) {
					String msg = "该序列号商品被单据引用，无法补录/修改序列号\n" +
							"若您的序列号有误，建议通过盘点功能修正。";
					alert(msg);
				} else {
					intent.putExtra("IsReferenced", getIntent().getBooleanExtra("IsReferenced", false));
					startActivityForResult(intent, 1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns the list as a result instead of the default handling, so edits are
		// handed back when leaving this way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnResult();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public void onDestroy() {
		lastSelectedWarehouseId = "";
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		lastSelectedWarehouseId = "";
		super.onStop();
	}
	
	

	/**
	 * The title bar's back button returns the edited list, as the back key does.
	 */
	static class LeftButtonListener implements View.OnClickListener {
		WarehouseSelectListActivity activity;

		LeftButtonListener(WarehouseSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.returnResult();
		}
	}
}
