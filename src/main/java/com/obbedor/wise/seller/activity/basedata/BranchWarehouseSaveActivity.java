/*
 * Second step of creating a store: collects the store's first warehouse, prefilled from the
 * contact fields that BranchSaveActivity passes as extras, and saves store and warehouse in one
 * saveNewBranch request. The warehouse values go into the static BranchSaveActivity.warehouseJson,
 * while the store comes back from the "BranchObj" extra as JSON text. handle reports the outcome
 * to the caller through the result code, 1 after a successful save and 2 with an "ErrorMsg" extra
 * on a failed reply, so BranchSaveActivity either closes or shows the message.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchWarehouseSaveActivity extends BaseActivity implements
		View.OnClickListener {
	
	private TitleBarView titleBar = null;
	
	private void initViews() {
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("门店仓库");
		// Save goes through SaveClickListener to saveWarehouse; the tips row only reveals the tips
		// text.
		titleBar.setRightButton(R.drawable.title_finish_btn, new SaveClickListener(BranchWarehouseSaveActivity.this),"保存");
		findViewById(R.id.tips).setOnClickListener(this);
		
		// Only the contact fields are copied from the store; name, code and remark start empty.
		String link = getIntent().getStringExtra("Link");
		((FormEditText)findViewById(R.id.warehouseLink)).setText(link);
		String tel = getIntent().getStringExtra("Tel");
		((FormEditText)findViewById(R.id.warehouseTel)).setText(tel);
		String zipCode = getIntent().getStringExtra("ZipCode");
		((FormEditText)findViewById(R.id.warehouseZipcode)).setText(zipCode);
		String mail = getIntent().getStringExtra("Mail");
		((FormEditText)findViewById(R.id.warehouseMail)).setText(mail);
		String address = getIntent().getStringExtra("Address");
		((FormEditText)findViewById(R.id.warehouseAddress)).setText(address);
	}
	/**
	 * Shows the progress bar first, so the failed-validation path must close it itself; after a
	 * successful save, handle closes it.
	 */
	final void saveWarehouse() {
		sendMessageToActivity("", MessageType.SHOW_PROGRESS_BAR);
		try {
			// Reuses an existing object, so a retry after a failed reply overwrites the same keys
			// instead of starting a new object.
			if(BranchSaveActivity.warehouseJson == null)BranchSaveActivity.warehouseJson = new JSONObject();
			String warehouseName = ((FormEditText)findViewById(R.id.warehouseName)).getText().trim();
			String code = ((FormEditText)findViewById(R.id.warehouseCode)).getText();
			String tel = ((FormEditText)findViewById(R.id.warehouseTel)).getText();
			String mail = ((FormEditText)findViewById(R.id.warehouseMail)).getText();
			String zip = ((FormEditText)findViewById(R.id.warehouseZipcode)).getText();
			
			// Same checks as the store form: a required name, and optional mail and zip with type
			// codes 2 and 3; the warehouse code is not checked.
			JSONArray fields = new JSONArray();
			JSONObject field = new JSONObject();
			field.put(FieldValidator.LABEL, "仓库名称").put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, warehouseName);
			fields.put(field);
			
			field = new JSONObject();
		    field.put(FieldValidator.LABEL, "邮箱").put(FieldValidator.REQUIRED, false).put(FieldValidator.VALUE, mail).put(FieldValidator.TYPE, 2);
		    fields.put(field);
		    
		    field = new JSONObject();
		    field.put(FieldValidator.LABEL, "邮政编码").put(FieldValidator.REQUIRED, false).put(FieldValidator.VALUE, zip).put(FieldValidator.TYPE, 3);
		    fields.put(field);
		    
		    JSONObject result = FieldValidator.validate(fields);
			if(!result.getBoolean(FieldValidator.IS_VALID))
			{
				alert(result.getString(FieldValidator.MESSAGE));
				sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
				return;
			}
			else{
				String link = ((FormEditText)findViewById(R.id.warehouseLink)).getText();
				String address = ((FormEditText)findViewById(R.id.warehouseAddress)).getText();
				String remark = ((EditText)findViewById(R.id.remark)).getText().toString();
				
				BranchSaveActivity.warehouseJson.put("WarehouseSimpleName", warehouseName);
				BranchSaveActivity.warehouseJson.put("WarehouseCode", code);
				BranchSaveActivity.warehouseJson.put("WarehouseLink", link);
				BranchSaveActivity.warehouseJson.put("WarehouseTel", tel);
				BranchSaveActivity.warehouseJson.put("WarehouseEmail", mail);
				BranchSaveActivity.warehouseJson.put("WarehouseZipCode", zip);
				BranchSaveActivity.warehouseJson.put("WarehouseAddress", address);
				BranchSaveActivity.warehouseJson.put("WarehouseRemark", remark);
				
				String branchObjStr= getIntent().getStringExtra("BranchObj");
				// Rebuilt from the text BranchSaveActivity put in BranchObj, which already holds
				// the session ids for the new store.
				JSONObject branchObj = new JSONObject(branchObjStr);
				//保存门店仓库资料
				BorrowInService service = new BorrowInService(this);
				service.saveNewBranch(branchObj, BranchSaveActivity.warehouseJson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void handle(Object result, MessageType msgType) {
		try {
			if (result instanceof ServerResponse) {
				final ServerResponse sr = (ServerResponse) result;
				// Of the successful replies only ACT_Branch_SaveBranch is acted on: warehouseJson
				// is cleared so the next new store starts empty, and needReload is raised before
				// finishing with result 1.
				if (sr.getData().getBoolean(ServerResponse.SUCCESS)) {
					if ("ACT_Branch_SaveBranch"
							.equals(sr.getAction())) {
						ToastUtil.show(BranchWarehouseSaveActivity.this, sr.getData()
								.getString(ServerResponse.MESSAGE),
								Toast.LENGTH_LONG);
						BranchSaveActivity.warehouseJson = null;
						BaseListActivity.needReload = true;
						setResult(1);
						finish();
						sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
					}
				} else {
					// Any failed reply finishes with result 2 and the server message as
					// "ErrorMsg", which the caller shows as a dialog; the caller does not read the
					// intent's action.
					String error = sr.getData().getString(ServerResponse.MESSAGE);
					
					Intent intent = new Intent();
					intent.setAction(IntentActions.BRANCH_DETAIL);
					intent.putExtra("ErrorMsg", error);
					setResult(2, intent);
					finish();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tips:
			// The tips text is only revealed here; nothing on this screen hides it again.
			TextView tipsContent = (TextView)findViewById(R.id.tips_content);
			tipsContent.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.branch_warehouse_save);
		
		initViews();
	}

	/**
	 * The title bar's save button: saves the new store with this warehouse.
	 */
	static class SaveClickListener implements View.OnClickListener {
		BranchWarehouseSaveActivity activity;

		SaveClickListener(BranchWarehouseSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.saveWarehouse();
		}
	}
}
