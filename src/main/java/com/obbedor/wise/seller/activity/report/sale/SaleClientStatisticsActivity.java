/*
 * Shows a client's sales totals for a period, all taken from the launching intent rather than
 * fetched. onCreate sets the layout and then calls initViews, which fills the header and totals
 * and asks for the sale tax-rate setting. handle shows or hides the tax row when an
 * ACT_Config_TaxRate_Sale reply arrives. Tapping sale_running forwards the same filters to the
 * client detail list.
 */
package com.obbedor.wise.seller.activity.report.sale;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import org.json.JSONException;

public class SaleClientStatisticsActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * 初始化视图
	 */
	private void initViews() {
		TitleBarView titleBar = (TitleBarView)this.findViewById(R.id.titleBar);
		titleBar.setTitle("客户销售统计");
		
		// Only this view is registered with this listener, and onClick handles just its id.
		this.findViewById(R.id.sale_running).setOnClickListener(this);

		// The header and totals need no server call, so they are bound before the config query is
		// sent.
		bindHeaderInfo();
		bindStatistics();
		
		// The tax row's visibility is not set here; handle decides it from the config reply.
		querySaleTaxRateIsOpenAndValue();
	}
	/**
	 * 绑定头部信息
	 */
	private void bindHeaderInfo(){
		// Same rules as the detail lists' headers: user type 1 in a multi-branch session shows the
		// branch row; type 2 hides both the branch and warehouse rows; otherwise only the
		// warehouse shows. An empty name falls back to the all-stores or all-warehouses label.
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
	
	/**
	 * 绑定统计信息
	 */
	private void bindStatistics(){
		// Every total is shown as the string passed in; nothing is computed here apart from
		// joining text.
		String saleCount = PermissionUtil.getExtra(getIntent(),"SaleCount");
		String saleAmt = PermissionUtil.getExtra(getIntent(),"SaleAmt");
		String returnAmt = PermissionUtil.getExtra(getIntent(),"ReturnAmt");
		String unitName = PermissionUtil.getExtra(getIntent(),"UnitName");
		String saleProfit = PermissionUtil.getExtra(getIntent(),"SaleProfit");//销售毛利
		String saleProfitRate = PermissionUtil.getExtra(getIntent(),"SaleProfitRate");//销售毛利率
		String taxAmt = PermissionUtil.getExtra(getIntent(),"TaxAmt");//税额
		FormEditText saleCountView = (FormEditText)findViewById(R.id.sale_count);
		FormEditText saleAmtView = (FormEditText)findViewById(R.id.sale_amt);
		FormEditText returnAmtView = (FormEditText)findViewById(R.id.return_amt);
		FormEditText taxAmtView = (FormEditText)findViewById(R.id.tax_amt);
		FormEditText saleProfitView = (FormEditText)findViewById(R.id.sale_profit);
		FormEditText saleProfitRateView = (FormEditText)findViewById(R.id.sale_profit_rate);
		// The count and unit are joined with no space, e.g. "12" and "kg" give "12kg".
		saleCountView.setText(saleCount + unitName);
		// Without PROFIT_PERMISSION the rate shows "-" and the profit field shows its empty value.
		// With it, the rate goes through StringUtils.toRate, an empty result becomes "0", and "%"
		// is appended, so an empty SaleProfitRate shows "0%".
		if(PermissionUtil.hasPermission(PermissionUtil.PROFIT_PERMISSION))
		{
			saleProfitView.setText(saleProfit);//销售毛利
			saleProfitRateView.setText(StringUtils.defaultIfEmpty(StringUtils.toRate(saleProfitRate), "0")+"%");//销售毛利率
		}
		else
		{
			saleProfitRateView.setText("-");
			saleProfitView.showEmptyValue();
		}
		
		saleAmtView.setText(saleAmt);
		returnAmtView.setText(returnAmt);
		taxAmtView.setText(taxAmt);
	}
	

	/**
	 * 处理与服务端产生的交互 
	 */
	@Override
	public void handle(Object data, MessageType type) {
		// Reads Data.ConfigValue from a successful ACT_Config_TaxRate_Sale reply into
		// isOpenSaleTaxRate. A value of 1 shows the tax amount row and any other number hides it.
		// A failed reply shows its message in a dialog.
		try {
			if(data instanceof ServerResponse){
				ServerResponse response = (ServerResponse)data;
				
				if(response.getJson().getBoolean(ServerResponse.SUCCESS)){
					if("ACT_Config_TaxRate_Sale".equals(response.getAction())){
						isOpenSaleTaxRate = response.getJson().getJSONObject("Data").getInt("ConfigValue");
						if(1 == isOpenSaleTaxRate){
							findViewById(R.id.tax_amt).setVisibility(View.VISIBLE);
						}
						else{
							findViewById(R.id.tax_amt).setVisibility(View.GONE);
						}
					}			
				}else{
					this.sendMessageToActivity(response.getJson().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
			
		} catch (JSONException e) {
			// JSON errors are only printed, and super.handle runs afterwards for every message,
			// including failed ones.
			e.printStackTrace();
		}
		super.handle(data, type);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
			case R.id.sale_running:
				intent = new Intent();
				String sDate = PermissionUtil.getExtra(getIntent(),"StartDate");
				String eDate = PermissionUtil.getExtra(getIntent(),"EndDate");
				String strClientId = PermissionUtil.getExtra(getIntent(),"ClientId");
				String strClientName = PermissionUtil.getExtra(getIntent(),"ClientName");
				String strUnitName = PermissionUtil.getExtra(getIntent(),"UnitName");
				String strBranchId = PermissionUtil.getExtra(getIntent(),"BranchId");
				String strSOBId = PermissionUtil.getExtra(getIntent(),"SOBId");
				String strWarehouseId = PermissionUtil.getExtra(getIntent(), "WarehouseId");
				// Duration is read back from the header TextView, which bindHeaderInfo filled from
				// the Duration extra, so the value passed on is the same.
				String strDuration = ((TextView)findViewById(R.id.duration)).getText().toString();				
				String warehouseName = PermissionUtil.getExtra(getIntent(), "WarehouseName");
				String branchName = PermissionUtil.getExtra(getIntent(), "BranchName");
				
				// Forwards every key the client detail list reads from its intent (names, ids,
				// dates), so that list runs with the same filters. The totals extras are not
				// passed on.
				intent.putExtra("WarehouseName", warehouseName);
				intent.putExtra("BranchName", branchName);
				
				intent.putExtra("ClientName", strClientName);
				intent.putExtra("Duration", strDuration);
				intent.putExtra("ClientId", strClientId);
				intent.putExtra("StartDate", sDate);
				intent.putExtra("EndDate", eDate);
				intent.putExtra("UnitName", strUnitName);
				intent.putExtra("BranchId", strBranchId);
				intent.putExtra("SOBId", strSOBId);
				intent.putExtra("WarehouseId", strWarehouseId);
				intent.setAction(IntentActions.CLIENT_DETAIL_ACTION);
				startActivity(intent);
			break;

		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because every findViewById there needs it.
		this.setContentView(R.layout.sale_client_statistics);
		initViews();
	}
}
