/*
 * Shows one employee's or shopping guide's sales totals, all passed in as strings on the launching
 * intent, and opens the matching sales-detail list. onCreate sets the layout and calls initView.
 * initView picks the titles from the UserType extra, registers the detail menu's click and then
 * calls fillStatistics, which copies the extras into the views. onClick reads the same intent
 * again and forwards the user, period, branch and SOBId extras under the same keys to the
 * EMPLOYEE_SALE_DETAIL action.
 */
package com.obbedor.wise.seller.activity.report.employeesale;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BusiStateDataRequester;

public class EmployeeSaleStatisticsActivity extends BaseActivity implements View.OnClickListener{
	
	BusiStateDataRequester statisticsRequest = null;
	
	private void initView(){
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		
		// Only "0" selects the employee titles; "1", any other value or a missing extra selects
		// the shopping-guide titles.
		String UserType = PermissionUtil.getIntentString(getIntent(), "UserType");
		
		MenuView saleDetailMenu = (MenuView)findViewById(R.id.employee_sale_detail);
		
		String title = "";
		
		if("0".equals(UserType)){
			title = "员工销售统计";
			saleDetailMenu.setLabel("员工销售流水");
		}else{
			title = "导购员销售统计";
			saleDetailMenu.setLabel("导购员销售流水");
		}
		
		titleBar.setTitle(title);
		
		statisticsRequest = new BusiStateDataRequester(this);
		
		// The activity handles this click itself, and onClick filters on this menu's id.
		saleDetailMenu.setOnClickListener(this);
		
		fillStatistics();
	}
	
	/**
	 * Shows the caller's figures as given: nothing is computed or formatted here, so each string
	 * appears exactly as it was put on the intent.
	 */
	public void fillStatistics(){
		String EmployeeName = PermissionUtil.getIntentString(getIntent(), "EmployeeName");
		String Duration = PermissionUtil.getIntentString(getIntent(), "Duration");
		String SaleCount = PermissionUtil.getIntentString(getIntent(), "SaleCount");
		String SaleAmt = PermissionUtil.getIntentString(getIntent(), "SaleAmt");
		String SaleProfit = PermissionUtil.getIntentString(getIntent(), "SaleProfit");
		String ReturnAmt = PermissionUtil.getIntentString(getIntent(), "ReturnAmt");
		String DiscountAmt = PermissionUtil.getIntentString(getIntent(), "DiscountAmt");
		String branchName = PermissionUtil.getIntentString(getIntent(), "BranchName");
		TextView tvEmployeeName = (TextView)findViewById(R.id.employee_name);
		TextView tvDuration = (TextView)findViewById(R.id.duration);
		FormEditText tvSaleCount = (FormEditText)findViewById(R.id.sale_count);
		FormEditText tvSaleAmt = (FormEditText)findViewById(R.id.sale_amt);
		FormEditText tvSaleProfit = (FormEditText)findViewById(R.id.sale_profit);
		FormEditText tvReturnAmt = (FormEditText)findViewById(R.id.return_amt);
		FormEditText tvDiscountAmt = (FormEditText)findViewById(R.id.discount_amt);
		TextView tvBranchNameValue = (TextView)findViewById(R.id.branch_warehousename);
		TextView tvBranchName = (TextView)findViewById(R.id.branch_warehousename_label);
		
		// UserType "1" appends (导购员); otherwise (员工) is appended unless the login role is 2, in
		// which case the name stays bare.
		if("1".equals(PermissionUtil.getIntentString(getIntent(), "UserType"))){
			EmployeeName += "(导购员)";
		}else if(2 != PermissionUtil.getLoginRole()){
			EmployeeName += "(员工)";
		}
		
		tvEmployeeName.setText(EmployeeName);
		tvDuration.setText(Duration);
		// The branch row shows only for login role 1 with branches enabled, and an empty branch
		// name reads 全部门店. In every other case the whole row is hidden.
		if (1 == PermissionUtil.getLoginRole() && AppSession.getInstance().isBranchEnabled()) {
			tvBranchName.setText("门店：");
			tvBranchNameValue.setText(StringUtils.isEmpty(branchName)?"全部门店":branchName);
		} else {
			findViewById(R.id.branch_warehousename_ll).setVisibility(View.GONE);
		}
		tvSaleCount.setText(SaleCount);
		tvSaleAmt.setText(SaleAmt);
		// Without the view-profit permission, the profit field shows its empty value instead of
		// the passed figure.
		if(PermissionUtil.hasPermission(PermissionUtil.PERMISSION_VIEW_PROFIT))
			tvSaleProfit.setText(SaleProfit);
		else
			tvSaleProfit.showEmptyValue();
		tvReturnAmt.setText(ReturnAmt);
		tvDiscountAmt.setText(DiscountAmt);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.employee_sale_statistics);
		
		// initView looks up views and fillStatistics fills them, so both must run after
		// setContentView.
		initView();
	}

	@Override
	public void onClick(View v) {
		// Re-reads the original intent so the detail screen gets the same extras. The id is both
		// read from and written under the UserId key.
		if(v.getId() == R.id.employee_sale_detail){
			Intent intent = new Intent();
			
			String EmployeeName = PermissionUtil.getIntentString(getIntent(), "EmployeeName");
			String Duration = PermissionUtil.getIntentString(getIntent(), "Duration");
			String EmployeeId = PermissionUtil.getIntentString(getIntent(), "UserId");
			String StartDate = PermissionUtil.getIntentString(getIntent(), "StartDate");
			String EndDate = PermissionUtil.getIntentString(getIntent(), "EndDate");
			String BranchId = PermissionUtil.getIntentString(getIntent(), "BranchId");
			String sobId = PermissionUtil.getIntentString(getIntent(), "SOBId");
			String branchName = PermissionUtil.getIntentString(getIntent(), "BranchName");
			
			intent.putExtra("UserType", PermissionUtil.getIntentString(getIntent(), "UserType"));
			intent.putExtra("UserId", EmployeeId);
			intent.putExtra("EmployeeName", EmployeeName);
			intent.putExtra("Duration", Duration);
			intent.putExtra("StartDate", StartDate);
			intent.putExtra("EndDate", EndDate);
			intent.putExtra("BranchId", BranchId);
			intent.putExtra("SOBId", sobId);
			intent.putExtra("BranchName", branchName);
			intent.setAction(IntentActions.EMPLOYEE_SALE_DETAIL);
			startActivity(intent);
		}
	}
}
