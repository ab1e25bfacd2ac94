/*
 * Shows a stocktake bill's header, filled from the launching intent, and hands the editable parts
 * back. onCreate loads the layout and calls setupViews, which builds the title bar and then calls
 * loadIntentData to fill the number, branch/warehouse, date, operator and remark. Tapping the
 * operator opens an employee picker with request code 3, and onActivityResult writes the picked id
 * and name into the operator dropdown. The title-bar save button calls returnResult, which sends
 * back the date, operator and remark under result code 4 and closes the screen.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * 盘点单信息
 */
public class InventoryInfoDetailActivity extends BaseActivity implements View.OnClickListener{
	private TitleBarView titleBar = null;
	/**
	 * Filled from the BranchId extra in loadIntentData and used only when launching the employee
	 * picker, so it stays empty until setupViews has run.
	 */
	private String branchId = "";
	
	private void setupViews(){
		// When PermissionUtil.getLoginType() returns 2 the warehouse row is hidden, though
		// loadIntentData still fills it.
		if(PermissionUtil.getLoginType() == 2){
			findViewById(R.id.warehouse).setVisibility(View.GONE);
			
		}
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("盘点单信息");
		titleBar.setRightFirstButton(R.drawable.title_finish_btn, new InfoSaveClickListener(this), "保存");
		loadIntentData();
	}
	
	/**
	 * Package-private so InfoSaveClickListener can reach it. The launching screen receives result
	 * code 4 with these extras. OperatorId is the dropdown's selected value, which comes either
	 * from the intent or from the picker.
	 */
	final void returnResult(){
		DropDownView busiDate = (DropDownView)findViewById(R.id.busi_date);
		DropDownView operatorName = (DropDownView)findViewById(R.id.operator);
		FormRemarkEditText remark = (FormRemarkEditText)findViewById(R.id.remark);
		
		String busiDateStr = busiDate.getText();
		String operatorNameStr = operatorName.getText();
		String remarkStr = remark.getText();
		
		Intent mIntent = new Intent();
		mIntent.setAction(IntentActions.INVENTORY_INFO_DETAIL);
		mIntent.putExtra("BusiDate", busiDateStr);
		mIntent.putExtra("OperatorName", operatorNameStr);
		mIntent.putExtra("OperatorId", operatorName.getSelectValue());
		mIntent.putExtra("Remark", remarkStr);
		setResult(4, mIntent);
		finish();
	}
	
	private void loadIntentData(){
		FormEditText busiNo = (FormEditText)findViewById(R.id.busi_no);
		FormEditText warehouse = (FormEditText)findViewById(R.id.warehouse);
		DropDownView busiDate = (DropDownView)findViewById(R.id.busi_date);
		DropDownView operatorName = (DropDownView)findViewById(R.id.operator);
		operatorName.setOnClickListener(this);
		FormRemarkEditText remark = (FormRemarkEditText)findViewById(R.id.remark);
		
		busiNo.setText(getIntent().getStringExtra("BusiNo"));
		warehouse.setText(PermissionUtil.combineBranchAndWarehouse(getIntent().getStringExtra("BranchName"), getIntent().getStringExtra("WarehouseName")));
		
		// A missing or empty BusiDate extra falls back to DateUtil.today(), so the date field
		// starts with today's date.
		String busiDateStr = "";
		if(getIntent().hasExtra("BusiDate")){
			if(StringUtils.isNotEmpty(getIntent().getStringExtra("BusiDate"))){
				busiDateStr = getIntent().getStringExtra("BusiDate");
			}
		}

		busiDate.setText(StringUtils.isEmpty(busiDateStr)?DateUtil.today():busiDateStr);
		busiDate.setShowHMS(true);
		
		String operatorId = "";
		
		if(getIntent().hasExtra("OperatorId")){
			if(StringUtils.isNotEmpty(getIntent().getStringExtra("OperatorId"))){
				operatorId = getIntent().getStringExtra("OperatorId");
			}
		}
		
		// The operator is preselected only for a non-empty OperatorId, and the OperatorName extra
		// is shown with it.
		if(StringUtils.isNotEmpty(operatorId)){
			operatorName.setSelectedValue(operatorId, getIntent().getStringExtra("OperatorName"));
		}
		
		// Remark is set only when the extra exists, so an absent extra leaves the layout's own
		// text in place.
		if(getIntent().hasExtra("Remark")){
			remark.setText(getIntent().getStringExtra("Remark"));
		}
		branchId = getIntent().getStringExtra("BranchId");

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data){
		// A null data intent is ignored and resultCode is not checked. Only request code 3,
		// started in onClick, updates the operator.
		if(data != null){
			switch (requestCode) {
			case 3:
				((DropDownView)findViewById(R.id.operator)).setSelectedValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
				break;
			}
		}
	}
	
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.operator:	
	    	String operatorId = ((DropDownView)findViewById(R.id.operator)).getSelectValue();
	    	
	    	Intent mIntent = new Intent();
			// With no operator chosen yet, the logged-in user's id from AppSession is sent as the
			// preselected employee.
			mIntent.putExtra("SelectedId", StringUtils.isEmpty(operatorId)?AppSession.getInstance().getUserId():operatorId);
			mIntent.putExtra("ActionType", "3");
			mIntent.putExtra("SelectType", "1");
			mIntent.putExtra("BranchId", branchId);
			mIntent.putExtra("VerifyWarehousePerm", true);
			mIntent.putExtra("WarehouseId", getIntent().getStringExtra("WarehouseId"));
			mIntent.setAction(IntentActions.SELECT_EMPLOYEE);
			// Request code 3 must match the case handled in onActivityResult.
			startActivityForResult(mIntent, 3);
			break;
		}
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_info_detail);
        
    	setupViews();
    }

	/** "保存": hands the edited date, operator and remark back to the count. */
	static class InfoSaveClickListener implements View.OnClickListener {
		final InventoryInfoDetailActivity a;

		InfoSaveClickListener(InventoryInfoDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.returnResult();
		}
	}
}
