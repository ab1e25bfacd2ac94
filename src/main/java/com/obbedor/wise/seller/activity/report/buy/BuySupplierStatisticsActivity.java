/*
 * Shows one supplier's purchase statistics from values the opening screen passed as intent extras,
 * and opens that supplier's purchase running record with the same filters. onCreate sets the
 * layout, then initViews fills the header rows and amounts straight from the extras. The only
 * server call is the buy tax-rate configuration query, and its reply in handle decides whether the
 * tax amount field is visible. Which branch and warehouse rows appear depends on the current user
 * type and on whether branches are enabled in the session. A tap on the running-record entry
 * copies the filter extras into a new intent.
 */
package com.obbedor.wise.seller.activity.report.buy;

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
import org.json.JSONObject;

public class BuySupplierStatisticsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Runs only after setContentView in onCreate, because every findViewById here needs the
	 * inflated layout; the reply to the tax-rate query arrives later through handle.
	 */
	private void initViews(){
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("供应商进货统计");
		findViewById(R.id.buy_running).setOnClickListener(this);
		
		fillSupplierInfo();
		fillPurchaseAmounts();
		queryBuyTaxRateIsOpenAndValue();
	}
	
	/**
	 * There are three layouts by user type. Type 1 with branches enabled shows the branch row and
	 * fills branch and warehouse, using 全部门店 or 全部仓库 when the extra is empty. Type 2 hides both
	 * the branch and the warehouse rows. Any other case, including type 1 with branches disabled,
	 * hides only the branch row and fills the warehouse.
	 */
	private void fillSupplierInfo(){
		String supplier_name = PermissionUtil.getIntentString(getIntent(), "SupplierName");
		String duration = PermissionUtil.getIntentString(getIntent(), "Duration");
		TextView supplier_name_et = (TextView) findViewById(R.id.supplier_name);
		TextView duration_et = (TextView) findViewById(R.id.duration);
		supplier_name_et.setText(supplier_name);
		duration_et.setText(duration);

		String branchName = PermissionUtil.getIntentString(getIntent(), "BranchName");
		String warehouseName = PermissionUtil.getIntentString(getIntent(), "WarehouseName");
		LinearLayout branch_ll = (LinearLayout) findViewById(R.id.branchLL);
		TextView tv_branch = (TextView)findViewById(R.id.branch);
		TextView tvWarehouseName = (TextView)findViewById(R.id.warehousename);
		if (1 == PermissionUtil.getUserType() && AppSession.getInstance().isBranchEnabled()) {
			branch_ll.setVisibility(View.VISIBLE);
			//门店
			if (StringUtils.isNotEmpty(branchName)) {
				tv_branch.setText(branchName);
			} else {
				tv_branch.setText("全部门店");
			}
			//仓库
			if (StringUtils.isNotEmpty(warehouseName)){
				tvWarehouseName.setText(warehouseName);
			}else {
				tvWarehouseName.setText("全部仓库");
			}
		}else if (2 == PermissionUtil.getUserType()){
			findViewById(R.id.warehousenameLL).setVisibility(View.GONE);
			branch_ll.setVisibility(View.GONE);
		}else{
			branch_ll.setVisibility(View.GONE);
			if (StringUtils.isNotEmpty(warehouseName)){
				tvWarehouseName.setText(warehouseName);
			}else {
				tvWarehouseName.setText("全部仓库");
			}
		}
	}
	
	/**
	 * Amounts are shown as passed, with no formatting. The count gets the unit name appended, so
	 * BuyCount 12 with UnitName 箱 shows 12箱.
	 */
	private void fillPurchaseAmounts(){
		String  buy_count = PermissionUtil.getIntentString(getIntent(), "BuyCount");
		String  buy_amount = PermissionUtil.getIntentString(getIntent(), "BuyAmt");
		String  return_amount = PermissionUtil.getIntentString(getIntent(), "ReturnAmt");
		String  UnitName = PermissionUtil.getIntentString(getIntent(), "UnitName");
		String  taxamt = PermissionUtil.getIntentString(getIntent(), "TaxAmt");
		
		FormEditText buy_count_et = (FormEditText) findViewById(R.id.buy_count);
		FormEditText buy_amount_et  = (FormEditText) findViewById(R.id.buy_amt);
		FormEditText return_amount_et = (FormEditText) findViewById(R.id.return_amt);
		FormEditText taxamt_et = (FormEditText) findViewById(R.id.tax_amt);
		buy_count_et.setText(buy_count + UnitName);
		buy_amount_et.setText(buy_amount);
		return_amount_et.setText(return_amount);
		taxamt_et.setText(taxamt);
	}
	
	@Override
	public void handle(Object data, MessageType type) {
		try {
			if (data instanceof ServerResponse) {
				ServerResponse resp = (ServerResponse) data;
				JSONObject json = resp.getJson();
				if (json.getBoolean(ServerResponse.KEY_SUCCESS)) {
					// Only the buy tax-rate configuration reply is acted on; other successful
					// actions go straight on to super.handle.
					if ("ACT_Config_TaxRate_Buy".equals(resp.getAction())) {
						json = json.getJSONObject("Data");
						// ConfigValue 1 shows the tax amount field and any other value hides it.
						// The value is also kept in the inherited isOpenPurchaseTaxRate field.
						isOpenPurchaseTaxRate = json.getInt("ConfigValue");
						if (1 == isOpenPurchaseTaxRate) {
							findViewById(R.id.tax_amt).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.tax_amt).setVisibility(View.GONE);
						}
					}
				} else {
					// A failed reply shows the server's message in a dialog.
					String msg = json.getString(ServerResponse.KEY_MESSAGE);
					sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached for every message, whether or not it was a server response and whether or not it
		// parsed.
		super.handle(data, type);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Duration is read back from the displayed text view, which fillSupplierInfo set from the
		// Duration extra. The other extras are copied unchanged, so the running record opens with
		// the same supplier, period, branch, warehouse and SOBId.
		case R.id.buy_running:
			Intent it = new Intent();
			String start_date = PermissionUtil.getIntentString(getIntent(), "StartDate");
			String end_date = PermissionUtil.getIntentString(getIntent(), "EndDate");
			String  suppliername_id = PermissionUtil.getIntentString(getIntent(), "SupplierId");
			String  suppliername_name = PermissionUtil.getIntentString(getIntent(), "SupplierName");
			String  UnitName = PermissionUtil.getIntentString(getIntent(), "UnitName");
			String  contactId = PermissionUtil.getIntentString(getIntent(), "ContactId");
			String  warehouseId = PermissionUtil.getIntentString(getIntent(), "WarehouseId");
			String  branchId = PermissionUtil.getIntentString(getIntent(), "BranchId");
			String  sobId = PermissionUtil.getIntentString(getIntent(), "SOBId");
			String  branchName = PermissionUtil.getIntentString(getIntent(), "BranchName");
			String  warehouseName = PermissionUtil.getIntentString(getIntent(), "WarehouseName");
			TextView tv_duration = (TextView) findViewById(R.id.duration);
			it.putExtra("WarehouseName", warehouseName);
			it.putExtra("BranchName", branchName);
			it.putExtra("SupplierName", suppliername_name);
			it.putExtra("Duration", tv_duration.getText().toString());
			it.putExtra("SupplierId", suppliername_id);
			it.putExtra("StartDate", start_date);
			it.putExtra("EndDate", end_date);
			it.putExtra("UnitName", UnitName);
			it.putExtra("BranchId", branchId);
			it.putExtra("ContactId", contactId);
			it.putExtra("WarehouseId", warehouseId);
			it.putExtra("SOBId", sobId);
			it.setAction(IntentActions.BUY_RUNNING);
			startActivity(it);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.buy_supplier_statistics);
		initViews();
	}

}
