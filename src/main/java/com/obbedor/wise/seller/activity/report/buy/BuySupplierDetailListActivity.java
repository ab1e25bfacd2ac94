/*
 * Lists the purchase and purchase-return bills of one supplier for the date range, branch,
 * warehouse and SOBId passed in by the report list. The bills are shown in a single paged list
 * kept by BaseListActivity. onCreate first sets up the title bar, which also creates reportQuery
 * and sends the first request, and then fills the header from the intent extras. handle unwraps
 * the BillList array for onDataLoaded, and tapping a bill opens its purchase order or purchase
 * return detail.
 */
package com.obbedor.wise.seller.activity.report.buy;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BuyDetailAdapter;
import com.obbedor.wise.seller.adapter.SupplierDetailAdapter;
import com.obbedor.wise.seller.service.BusiStateDataRequester;


import org.json.JSONArray;
import org.json.JSONException;

public class BuySupplierDetailListActivity extends BaseListActivity implements View.OnClickListener{
    /**
     * Created in initTitleBar just before the first requestData call.
     */
    BusiStateDataRequester reportQuery = null;

    String classId = "";

    /**
     * Read by SearchClickListener and onKeyDown to open and close the search box.
     */
    TitleBarView titleBar = null;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // initTitleBar must run first because it creates reportQuery and already requests the
        // first page; the header is filled while that request is under way.
        initTitleBar();
        fillHeader();
    }

    /*
     *加载Layout完成后的变量赋值操作
     */
    private void fillHeader() {
        String supplierName = PermissionUtil.getIntentString(getIntent(),"SupplierName");
        String duration = PermissionUtil.getIntentString(getIntent(),"Duration");
        TextView supplierNameTextView = (TextView)findViewById(R.id.supplier_name);
        TextView durationTextView = (TextView)findViewById(R.id.duration);
        supplierNameTextView.setText(supplierName);
        durationTextView.setText(duration);
        String branchName = PermissionUtil.getIntentString(getIntent(),"BranchName");
        String warehouseName = PermissionUtil.getIntentString(getIntent(),"WarehouseName");
        LinearLayout branch_layout = (LinearLayout)findViewById(R.id.branchLL);
        TextView branchView = (TextView)findViewById(R.id.branch);
        TextView warehouseView = (TextView)findViewById(R.id.warehousename);
        if(1 == PermissionUtil.getAppType() && AppSession.getInstance().isBranchEnabled()){
            branch_layout.setVisibility(View.VISIBLE);
            if(StringUtils.isNotEmpty(branchName)){
                branchView.setText(branchName);
            }else{
                branchView.setText("全部门店");
            }
            if(StringUtils.isNotEmpty(warehouseName)){
                warehouseView.setText(warehouseName);
            }else{
                warehouseView.setText("全部仓库");
            }
        }else if(2 == PermissionUtil.getAppType()){
            branch_layout.setVisibility(View.GONE);
            // The warehouse row is hidden only here; the other cases leave it as the layout sets
            // it.
            findViewById(R.id.warehousenameLL).setVisibility(View.GONE);
        }else{
            branch_layout.setVisibility(View.GONE);
            if(StringUtils.isNotEmpty(warehouseName)){
                warehouseView.setText(warehouseName);
            }else{
                warehouseView.setText("全部仓库");
            }
        }
    }

    /**
     * requestData needs reportQuery, so the requester is created just before that call.
     */
    private void initTitleBar(){
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("供应商进货流水");
        titleBar.setRightFirstButton(R.drawable.title_search_btn, new SearchClickListener(this),"搜索");
        reportQuery = new BusiStateDataRequester(this);

        requestData();
    }

    @Override
    public void showEmptyState(boolean showEmpty) {
        if(showEmpty){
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
        return R.layout.buy_supplier_detail_list_running;
    }


    @Override
    public void requestData() {
        String sDate = PermissionUtil.getIntentString(getIntent(),"StartDate");
        String eDate = PermissionUtil.getIntentString(getIntent(), "EndDate");
        String supplierId = PermissionUtil.getIntentString(getIntent(), "SupplierId");
        String sobId = PermissionUtil.getIntentString(getIntent(), "SOBId");
        String warehouseId = PermissionUtil.getIntentString(getIntent(), "WarehouseId");
        String branchId = PermissionUtil.getIntentString(getIntent(),"BranchId");
        try {
            reportQuery.queryBuyDetailReport(branchId,classId, warehouseId, "", supplierId, pageNo, AppConstants.PAGE_SIZE, sDate, eDate, sobId,"0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.requestData();
    }

    @Override
    public ArrayAdapter createAdapter() {
        return new SupplierDetailAdapter(BuySupplierDetailListActivity.this, dataList);
    }

    @Override
    public void prepareViews() {
        fieldNames.add(SupplierDetailAdapter.BUY_DATE);
        fieldNames.add(SupplierDetailAdapter.BILL_NO);
        fieldNames.add(SupplierDetailAdapter.BILL_STATE);
        fieldNames.add(SupplierDetailAdapter.AUDIT_STATE);
        fieldNames.add(SupplierDetailAdapter.PRODUCT_COUNT);
        fieldNames.add(SupplierDetailAdapter.AMOUNT);
        fieldNames.add(SupplierDetailAdapter.HANDLER_NAME);
    }

    @Override
    public void handle(Object obj, MessageType msgType) {
        try{
            if (obj instanceof ServerResponse) {
                ServerResponse resp = (ServerResponse) obj;
                String action = resp.getActionName();
                if (resp.getData().getBoolean(ServerResponse.KEY_SUCCESS)) {
                    if(" ACT_ProductBuyDetailReport".equals(action)){
                        JSONArray producuBuyDatailReportlist = resp.getData().getJSONObject(ServerResponse.KEY_DATA).getJSONArray("BillList");//结果集
                        resp.getData().put(ServerResponse.KEY_DATA,producuBuyDatailReportlist);
                        onDataLoaded(resp, SupplierDetailAdapter.PRODUCT_COUNT);
                    }
                }else{
                    sendMessageToActivity(resp.getData().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int postion, long position) {
        if(!isPullRefreshing() && postion < dataList.size()){
            String supplierChangeStatus = PermissionUtil.getMapString(dataList.get(postion), BuyDetailAdapter.BILL_TYPE);
            String buyId = PermissionUtil.getMapString(dataList.get(postion), BuyDetailAdapter.BILL_ID);
            String writeBack = PermissionUtil.getMapString(dataList.get(postion),BuyDetailAdapter.WRITE_BACK);
            String writeBackNo = PermissionUtil.getMapString(dataList.get(postion),BuyDetailAdapter.BILL_NO);
            Intent intent = new Intent();
            if("1".equals(supplierChangeStatus)){//进货单
                intent.putExtra("BuyId",buyId);
                intent.putExtra("WriteBack",writeBack);
                intent.putExtra("BuyNo",writeBackNo);
                intent.putExtra("CanOperate",false);
                intent.setAction(IntentActions.BUY_ORDER_DETAIL);
            }else{//进货退货单
                intent.putExtra("ReturnId",buyId);
                intent.putExtra("CanOperate",false);
                intent.setAction(IntentActions.BUY_RETURN_DETAIL);
            }
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int postion, long p) {
        if(isPullRefreshing()||postion<dataList.size()){
            return true;
        }
        return false;
    }
    //回退键事件处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open search box is closed first and the key consumed, so Back leaves the screen
            // only when no search is showing.
            if (titleBar.getSearchIsShow()) {
                titleBar.hideSearch();
                return true;
            }else{
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

	/** The search button: opens the search box, or closes it and lists the bills again. */
	static class SearchClickListener implements View.OnClickListener {
		final BuySupplierDetailListActivity activity;

		SearchClickListener(BuySupplierDetailListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (!activity.titleBar.getSearchIsShow()) {
				activity.titleBar.setSearchMode(true, "搜索单号");
				return;
			}
			activity.titleBar.hideSearch();
			activity.reload();
		}
	}
}
