/*
 * Shows the bill lines of one client's sales over a period as a paged, searchable list. The
 * filters (dates, client, branch, warehouse, SOBId) come from the launching intent and are re-read
 * on every requestData, so paging and reload reuse them while only keyword and pageNo change.
 * onCreate calls initViews, which builds the requester and sends the first page, and then
 * fillHeader. The reply comes back through handle, which reshapes the JSON before onDataLoaded.
 * Tapping a row opens the sale or return bill after a creator/operator permission check, and the
 * title-bar search button drives keyword and reload.
 */
package com.obbedor.wise.seller.activity.report.sale;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.SaleClientDetailAdapter;
import com.obbedor.wise.seller.adapter.SaleProductDetailAdapter;
import com.obbedor.wise.seller.service.BusiStateDataRequester;


import org.json.JSONArray;
import org.json.JSONException;

public class SaleClientDetailListActivity extends BaseListActivity implements View.OnClickListener {
	/**
	 * Created in initViews before the first requestData, which dereferences it, so a request sent
	 * before initViews would throw a NullPointerException.
	 */
	BusiStateDataRequester reportRequest = null;

	/**
	 * Search text sent with each request; it starts empty so the first page is unfiltered, and the
	 * search listener replaces it with already-trimmed text before reload.
	 */
	String keyword = "";
	/**
	 * Kept as a field because onKeyDown and the search listener both read its search state after
	 * initViews assigns it.
	 */
	TitleBarView titleBar = null;

	
	/**
	 * Header rows depend on PermissionUtil's user type: type 1 in a multi-branch session shows the
	 * branch row and the warehouse; type 1 with a single branch, and any type other than 1 or 2,
	 * hide the branch row but show the warehouse; type 2 hides both rows. An empty name falls back
	 * to the label for all stores or all warehouses, e.g. BranchName "" shows 全部门店.
	 */
	private void fillHeader(){
		String strClientName = PermissionUtil.getExtra(getIntent(),"ClientName");
		String strDuration = PermissionUtil.getExtra(getIntent(),"Duration");
		TextView clientName = (TextView)findViewById(R.id.client_name);
		TextView duration = (TextView)findViewById(R.id.duration);
		clientName.setText(strClientName);
		duration.setText(strDuration);
		
		String branchName = PermissionUtil.getExtra(getIntent(),"BranchName");
		String warehouseName = PermissionUtil.getExtra(getIntent(),"WarehouseName");
		
		LinearLayout branchLL = (LinearLayout)findViewById(R.id.branchLL);
		TextView branch = (TextView)findViewById(R.id.branch);
		TextView warehouse = (TextView)findViewById(R.id.warehousename);

		if(1 == PermissionUtil.getUserType()){
			if(AppSession.getInstance().isMultiBranch()){
				branchLL.setVisibility(View.VISIBLE);
				if(StringUtils.isNotEmpty(branchName)){
					branch.setText(branchName);
				}else{
					branch.setText("全部门店");
				}
				
				if(StringUtils.isNotEmpty(warehouseName)){
					warehouse.setText(warehouseName);
				}else{
					warehouse.setText("全部仓库");
				}
			}else{
				branchLL.setVisibility(View.GONE);
				if(StringUtils.isNotEmpty(warehouseName)){
					warehouse.setText(warehouseName);
				}else{
					warehouse.setText("全部仓库");
				}
			}
		}else if(2 == PermissionUtil.getUserType()){
			branchLL.setVisibility(View.GONE);
			findViewById(R.id.warehousenameLL).setVisibility(View.GONE);
		}
		else{
			branchLL.setVisibility(View.GONE);
			if(StringUtils.isNotEmpty(warehouseName)){
				warehouse.setText(warehouseName);
			}else{
				warehouse.setText("全部仓库");
			}
		}
	}
	
	private void initViews() {
		titleBar = (TitleBarView) this.findViewById(R.id.titleBar);
		titleBar.setTitle("客户销售流水");
		titleBar.setRightFirstButton(R.drawable.title_search_btn, new SaleClientSearchClickListener(this), "搜索");

		// Must come before requestData, which calls reportRequest.
		reportRequest = new BusiStateDataRequester(this);
		requestData();
	}
	
	@Override
	public void showEmptyState(boolean isEmpty){
		if(isEmpty){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}
		else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	@Override
	public void reload(){
		super.reload();
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.sale_client_detail_list_running;
	}

	/**
	 * Builds one page request: the product slot is passed empty and the client slot carries
	 * ClientId, with "1" as the last argument, where the product list sends "0" and fills the
	 * opposite slot. pageNo and AppConstants.PAGE_SIZE select the page.
	 */
	@Override
	public void requestData() {
		String sDate = PermissionUtil.getExtra(getIntent(),"StartDate");
		String eDate = PermissionUtil.getExtra(getIntent(),"EndDate");
		String strClientId = PermissionUtil.getExtra(getIntent(),"ClientId");
		String strBranchId = PermissionUtil.getExtra(getIntent(),"BranchId");
		String strSOBId = PermissionUtil.getExtra(getIntent(),"SOBId");
		String strWarehouseId = PermissionUtil.getExtra(getIntent(),"WarehouseId");

		try {
			reportRequest.requestDetail(keyword, strBranchId, strWarehouseId, "", strClientId, pageNo, AppConstants.PAGE_SIZE, sDate, eDate,strSOBId, "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		ArrayAdapter adapter = new SaleClientDetailAdapter(this,dataList);
		return adapter;
	}

	/**
	 * CREATOR_FIELD and OPERATOR_FIELD come from SaleProductDetailAdapter because onItemClick
	 * reads each row by those same constants for its permission check.
	 */
	@Override
	public void prepareViews() {
		fieldNames.add(SaleClientDetailAdapter.WRITE_BACK_FIELD);
		fieldNames.add(SaleClientDetailAdapter.BILL_TYPE_FIELD);
		fieldNames.add(SaleClientDetailAdapter.QUANTITY_FIELD);
		fieldNames.add(SaleClientDetailAdapter.PRICE_FIELD);
		fieldNames.add(SaleClientDetailAdapter.LIST_FIELD);
		fieldNames.add(SaleClientDetailAdapter.SALE_ID_FIELD);
		fieldNames.add(SaleClientDetailAdapter.SALE_NO_FIELD);
		fieldNames.add(SaleClientDetailAdapter.REMARK_FIELD);
		fieldNames.add(SaleClientDetailAdapter.CLIENT_NAME_FIELD);
		fieldNames.add(SaleProductDetailAdapter.CREATOR_FIELD);
		fieldNames.add(SaleProductDetailAdapter.OPERATOR_FIELD);
	}

	@Override
	public void handle(Object data, MessageType type) {
		try {
			if(data instanceof ServerResponse){
				ServerResponse response = (ServerResponse)data;
				
				if(response.getJson().getBoolean(ServerResponse.SUCCESS)){
					
					// Only this action is used, and other successful replies are ignored. The rows
					// arrive at Data.BillList, so that array replaces Data in the same JSON object
					// before onDataLoaded, e.g. {"Data":{"BillList":[...]}} becomes
					// {"Data":[...]}.
					if("ACT_ProductSaleDetailReport".equals(response.getAction())){
						
						JSONArray dataArray = response.getJson().getJSONObject(ServerResponse.DATA).getJSONArray("BillList");
						response.getJson().put(ServerResponse.DATA, dataArray);

						this.onDataLoaded(response,SaleClientDetailAdapter.LIST_FIELD);
					}
					
				}else{
					// A reply whose Success is false shows the server's message in a dialog. A
					// missing key throws JSONException, which is only printed.
					sendMessageToActivity(response.getJson().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews sends the first request, then fillHeader fills the header from the intent.
		initViews();
		fillHeader();
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Taps are ignored while a pull refresh runs, and positions at or past dataList.size() do
		// nothing.
		if(!isPullRefreshing()){
			
			if(position < dataList.size()){
				// The row's creator and operator go to PermissionUtil.checkPermission. On failure
				// a long toast tells the user they may not view other people's bills, and nothing
				// opens.
				if(!PermissionUtil.checkPermission(
						dataList.get(position).get(SaleProductDetailAdapter.CREATOR_FIELD).toString(), 
						dataList.get(position).get(SaleProductDetailAdapter.OPERATOR_FIELD).toString(),"")){
					ToastUtil.show(SaleClientDetailListActivity.this, "对不起，您当前无权限查看他人单据",Toast.LENGTH_LONG);
				}
				else{
					String billType = PermissionUtil.getMapValue(dataList.get(position), SaleClientDetailAdapter.BILL_TYPE_FIELD);
					String saleId = PermissionUtil.getMapValue(dataList.get(position), SaleClientDetailAdapter.SALE_ID_FIELD);
					String writeBack = PermissionUtil.getMapValue(dataList.get(position), SaleClientDetailAdapter.WRITE_BACK_FIELD);
					String saleNo = PermissionUtil.getMapValue(dataList.get(position), SaleClientDetailAdapter.SALE_NO_FIELD);

					Intent intent = new Intent();

					// BillType "0" opens the sale bill with its id, write-back flag and number.
					// Any other value, including empty, opens a return bill using the same id as
					// ReturnId. Both branches pass CanOperate false.
					if("0".equals(billType))
					{
						intent.setAction(IntentActions.SALE_DETAIL_ACTION);
						intent.putExtra("SaleId", saleId);
						intent.putExtra("WriteBack",writeBack);
						intent.putExtra("SaleNo",saleNo);
						intent.putExtra("CanOperate",false);
					}
					else
					{
						intent.setAction(IntentActions.RETURN_DETAIL_ACTION);
						intent.putExtra("ReturnId", saleId);
						intent.putExtra("CanOperate",false);
					}
					startActivity(intent);
				}

			}
			
		}
		
	}

	/**
	 * Returns true, consuming the long press, while refreshing or on a data row. For example, with
	 * 20 rows, position 20 returns false when no refresh is running.
	 */
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		//无编辑、删除
		return isPullRefreshing() || position < dataList.size();
	}
	
	/**
	 * Back first closes an open search box and consumes the key. The default handling runs only
	 * when the box is already closed or for other keys.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true; 
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(titleBar.getSearchIsShow()){
				titleBar.hideSearch();
				return result;
			}
			else{
				result = super.onKeyDown(keyCode, event);
			}
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}

	/** The search button: opens the search box; pressed again, lists the lines matching its text. */
	static class SaleClientSearchClickListener implements View.OnClickListener {
		final SaleClientDetailListActivity activity;

		SaleClientSearchClickListener(SaleClientDetailListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The listener reads activity.titleBar at click time, which works because initViews
			// assigns titleBar before the button exists.
			if (!activity.titleBar.getSearchIsShow()) {
				activity.titleBar.setSearchMode(true, "搜索单号、商品");
				return;
			}
			// Trimmed here, so outer spaces never reach requestData; e.g. "  S001 " becomes
			// "S001", and reload then starts the list over with it.
			activity.keyword = activity.titleBar.getSearchValue().trim();
			activity.reload();
		}
	}
}
