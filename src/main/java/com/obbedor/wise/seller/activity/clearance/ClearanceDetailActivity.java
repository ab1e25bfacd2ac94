/*
 * Loads one write-off (核销) record and shows it. initViews checks view permission, reads the WOId
 * extra, asks BillListService for the detail and BorrowInService for print settings. The server
 * replies come back through handle, which dispatches on the action name. bindDetail fills the
 * header fields and sets billType, and only then builds the two bill lists, whose amount labels
 * depend on it. Print-setting and default-device replies share printIp, so automatic printing
 * picks its target from whichever device reply came first; a record in WO_STATE "0" also gets a
 * void button.
 */
package com.obbedor.wise.seller.activity.clearance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ReceivePayBillFieldKeys;
import com.obbedor.wise.seller.adapter.BillFields;
import com.obbedor.wise.seller.service.BillListService;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 核销明细
 *
 */
public class ClearanceDetailActivity extends BaseActivity {
	/**
	 * Issues the print-setting request; its replies are consumed in handle.
	 */
	BorrowInService loader = null;
	private TitleBarView titleBar = null;
	/**
	 * Issues the detail query and, from the void button, cancelClearance for woId.
	 */
	BillListService action = null;
	/**
	 * DETAIL object last bound by bindDetail; null until a detail reply arrives.
	 */
	JSONObject billData = null;
	/**
	 * Write-off id from the WOId extra, sent with the detail, print, preview and void requests;
	 * getStringExtra gives null when the extra is absent.
	 */
	String woId = "";
	LinearLayout billListOne = null;
	LinearLayout billListTwo = null;
	/**
	 * Default device IP from the ACT_getDefaultPrintDeviceByUserId reply. While it is empty,
	 * printIfEnabled uses the generic PRINT_ACTION rather than the immediate-print action.
	 */
	private String printIp = "";
	private String defaultPrintFlag = "0";
	
	//全局计时器
	Timer timer = new Timer();
	TimerTask timerTask = new PrintSettingTask(this);
	/**
	 * 核销单据类型
	 */
	private String billType = "1";
	/**
	 * The permission check runs first, so a user without view rights triggers no request. The
	 * detail query is then sent before the print-setting request. Results are not returned here;
	 * they arrive in handle.
	 */
	private void initViews(){
		//权限控制
		if(!AppSession.hasPermission(clearanceMenuId, AppSession.PERM_VIEW)){
			AndroidUtil.showToast(this, this.getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			// finish() does not end this method, so the return is what stops the views and
			// requests from being set up.
			finish();
			return;
		}
		
		woId = this.getIntent().getStringExtra("WOId");
		
		billListOne = (LinearLayout) this.findViewById(R.id.listViewOne);
		// Clears any rows before the detail reply rebuilds the list.
		billListOne.removeAllViews();
		billListTwo = (LinearLayout) this.findViewById(R.id.listViewTwo);
		billListTwo.removeAllViews();
		
		loader = new BorrowInService(this);
		action=new BillListService(this);
		titleBar = (TitleBarView) this.findViewById(R.id.titleBar);
		titleBar.setTitle("核销单详细");
		if(AppSession.hasPermission(clearanceMenuId, AppSession.PERM_PRINT)){//预览打印功能
			// The print button is added only with PERM_PRINT, so without it there is no manual
			// print entry.
			titleBar.setRightFirstButton(R.drawable.title_preview_btn, new PrintClickListener(this),"打印");
		}
		
		try {
			// A JSONException is only logged and requestDetail still runs, so print settings are
			// requested even if the detail request could not be built.
			action.queryClearanceDetail(woId);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		requestDetail();
	}
	
	/**
	 * Builds one row per element. The amount prefix comes from billType: "1" gives 原单收款, "3" gives
	 * 原单欠款, and any other value, such as "2", gives 原单付款. A missing key makes getString throw,
	 * which leaves only the rows already added.
	 */
	private void fillListOne(JSONArray permAry) throws JSONException{
		billListOne.removeAllViews();
		int count = permAry.length();
		for ( int i = 0; i < count ; i++){
			View item = this.getLayoutInflater().inflate(R.layout.clearance_detail_bill_list_item, null);
			JSONObject objChild = permAry.getJSONObject(i);
			// The first row hides its top separator so the list does not start with a divider.
			if(i==0)
				item.findViewById(R.id.top_line).setVisibility(View.GONE);
			else
				item.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			TextView tv_obj_name = (TextView) item.findViewById(R.id.billNo);
			// Falls back to BUSI_BILL_NO only when BILL_NO is empty.
			if(StringUtils.isNotEmpty(objChild.getString(ReceivePayBillFieldKeys.BILL_NO)))
				tv_obj_name.setText(objChild.getString(ReceivePayBillFieldKeys.BILL_NO));
			else
				tv_obj_name.setText(objChild.getString(ReceivePayBillFieldKeys.BUSI_BILL_NO));
			
			String tip = "";
			if("1".equals(billType)){
				tip="原单收款：";
			}else if("3".equals(billType)){
				tip="原单欠款：";
			}else{
				tip="原单付款：";
			}
			TextView tv_pre_out_amt = (TextView) item.findViewById(R.id.tv_woAmt);
			tv_pre_out_amt.setText(tip + StringUtils.formatAmount(objChild.getString(ReceivePayBillFieldKeys.BILL_AMT)));
			
			TextView tv_outed_yg_amt = (TextView) item.findViewById(R.id.tv_thiswoAmt);
			tv_outed_yg_amt.setText("本次核销：" + StringUtils.formatAmount(objChild.getString(ReceivePayBillFieldKeys.WO_AMT)));
			
			billListOne.addView(item);
		}
	}
	/**
	 * Sends only the print-setting request; the detail query is sent from initViews.
	 */
	private void requestDetail() {		
		try {
			// A JSONException is dropped without logging, so a failed request leaves no trace and
			// nothing prints.
			loader.getPrintSetting();
		} catch (JSONException e) {
		}
	}
	
	/**
	 * 打印设置处理
	 */
	private void printIfEnabled(ServerResponse result) throws JSONException{
		// Printing starts only when HasData is true and SettingData.NowPrint is "1"; with no
		// stored setting, isEnabledPrint stays "0". Example: {HasData:true,
		// SettingData:{NowPrint:"1"}} with printIp "" starts PRINT_ACTION.
		JSONObject responseData = result.getData().getJSONObject(ServerResponse.KEY_DATA);
		String isEnabledPrint = "0";
		if(responseData.getBoolean("HasData")){//是否启用打印
			JSONObject settingData = responseData.getJSONObject("SettingData");
			isEnabledPrint = settingData.getString("NowPrint");
		}
		
		if("1".equals(isEnabledPrint)){//如果开启了打印
			Intent printIntent = null;
			// printIp is set by a separate reply; if that reply has not been handled yet, printIp
			// is still empty and the generic action is used.
			if(StringUtils.isNotEmpty(printIp)){
				printIntent = new Intent("com.obbedor.wise.seller.action.PrintImmediatelyActivity");
				printIntent.putExtra("PrintIP", printIp);
			}else{
				printIntent = new Intent(IntentActions.PRINT_ACTION);
			}
			// These are the same classType, BusiId and Type extras that PrintClickListener sends
			// to the preview.
			printIntent.putExtra("classType", ClearanceDetailActivity.class.getName());
			printIntent.putExtra("BusiId", woId);
			printIntent.putExtra("Type", "1");
			startActivityForResult(printIntent,90);
		}
	}
	
	/**
	 * Mirrors fillListOne, except that every bill type gets the 原单欠款 prefix.
	 */
	private void fillListTwo(JSONArray permAry) throws JSONException{
		billListTwo.removeAllViews();
		int count = permAry.length();
		for ( int i = 0; i < count ; i++){
			View item = this.getLayoutInflater().inflate(R.layout.clearance_detail_bill_list_item, null);
			JSONObject objChild = permAry.getJSONObject(i);
			if(i==0)
				item.findViewById(R.id.top_line).setVisibility(View.GONE);
			else
				item.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			TextView tv_obj_name = (TextView) item.findViewById(R.id.billNo);
			if(StringUtils.isNotEmpty(objChild.getString(ReceivePayBillFieldKeys.BILL_NO)))
				tv_obj_name.setText(objChild.getString(ReceivePayBillFieldKeys.BILL_NO));
			else
				tv_obj_name.setText(objChild.getString(ReceivePayBillFieldKeys.BUSI_BILL_NO));
			
			String tip = "";
			if("1".equals(billType)){
				tip="原单欠款：";
			}else if("3".equals(billType)){
				tip="原单欠款：";
			}else{
				tip="原单欠款：";
			}
			TextView tv_pre_out_amt = (TextView) item.findViewById(R.id.tv_woAmt);
			tv_pre_out_amt.setText(tip + StringUtils.formatAmount(objChild.getString(ReceivePayBillFieldKeys.BILL_AMT)));
			
			TextView tv_outed_yg_amt = (TextView) item.findViewById(R.id.tv_thiswoAmt);
			tv_outed_yg_amt.setText("本次核销：" + StringUtils.formatAmount(objChild.getString(ReceivePayBillFieldKeys.WO_AMT)));
			
			billListTwo.addView(item);
		}
	}
	
	/**
	 * Any missing key makes getString throw and stop binding partway. handle only logs that error,
	 * so fields after the failure keep their earlier values.
	 */
	public void bindDetail(ServerResponse result) throws JSONException{
		JSONObject responseData = result.getData().getJSONObject(ServerResponse.KEY_DATA);
		billData = responseData.getJSONObject(BillFields.DETAIL);
		
		// saleamt goes into both total fields, so both list sections show the same total.
		String totalAmt = billData.getString("saleamt");
		((FormEditText)findViewById(R.id.fet_total_amt_one)).setText(totalAmt);
		((FormEditText)findViewById(R.id.fet_total_amt_two)).setText(totalAmt);
		((FormEditText)findViewById(R.id.wo_no)).setText(billData.getString(BillFields.WO_NO));
		((FormEditText)findViewById(R.id.wo_type)).setText(billData.getString(BillFields.WO_TYPE));
		
		// The client row is shown only for a non-empty name and hidden otherwise; the supplier row
		// follows the same rule.
		if(StringUtils.isNotEmpty(billData.getString(BillFields.CLIENT_NAME))){
			((FormEditText)findViewById(R.id.client)).setText(billData.getString(BillFields.CLIENT_NAME));
			findViewById(R.id.client).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.client).setVisibility(View.GONE);
		}
		
		
		// The branch row is shown only in branch mode 1 and is never hidden here, so otherwise it
		// keeps the layout's visibility.
		if(1 == AppSession.getBranchMode()){
			((FormEditText)findViewById(R.id.branch)).setText(billData.getString(BillFields.BRANCH_NAME));
			findViewById(R.id.branch).setVisibility(View.VISIBLE);
		}
		
		if (StringUtils.isNotEmpty(billData.getString(BillFields.SUPPLIER_NAME))) {
			((FormEditText) findViewById(R.id.supplier)).setText(billData.getString(BillFields.SUPPLIER_NAME));
			findViewById(R.id.supplier).setVisibility(View.VISIBLE);
		} else
			findViewById(R.id.supplier).setVisibility(View.GONE);
		
		// billType must be set before fillListOne and fillListTwo run, because both read it; until
		// then it holds the default "1". Example: "2" gives headers 预付单据 and 应付单据, and the first
		// list gets the prefix 原单付款.
		billType = billData.getString(BillFields.BILL_TYPE);
		if("1".equals(billType)){
			((TextView)findViewById(R.id.tv_bill_one_tip)).setText("预收单据");
			((TextView)findViewById(R.id.tv_bill_two_tip)).setText("应收单据");
		}else if("2".equals(billType)){
			((TextView)findViewById(R.id.tv_bill_one_tip)).setText("预付单据");
			((TextView)findViewById(R.id.tv_bill_two_tip)).setText("应付单据");
		}else{
			((TextView)findViewById(R.id.tv_bill_one_tip)).setText("应收单据");
			((TextView)findViewById(R.id.tv_bill_two_tip)).setText("应付单据");
		}
		
		
		fillListOne(billData.getJSONArray(BillFields.BILL_LIST_ONE));
		fillListTwo(billData.getJSONArray(BillFields.BILL_LIST_TWO));
		
		((FormEditText)findViewById(R.id.wo_date)).setText(billData.getString(BillFields.WO_DATE));
		((FormEditText)findViewById(R.id.operUser)).setText(billData.getString(BillFields.OPER_USER));
		((EditText)findViewById(R.id.remark)).setText(billData.getString(BillFields.REMARK));
		((FormEditText)findViewById(R.id.createDate)).setText(billData.getString(BillFields.CREATE_DATE));
		((FormEditText)findViewById(R.id.createUser)).setText(billData.getString(BillFields.CREATE_USER));
		
		// The void button is shown and wired only for WO_STATE "0"; in other states it stays as
		// the layout sets it.
		if("0".equals(billData.getString(BillFields.WO_STATE))){
			findViewById(R.id.delete_wo).setVisibility(View.VISIBLE);
			findViewById(R.id.delete_wo).setOnClickListener(new VoidClickListener(this));
		}
	}
	
	/**
	 * Each successful ServerResponse is dispatched by action name and other message objects are
	 * ignored. A failed response shows its message in a dialog. A JSONException anywhere ends
	 * handling with only a stack trace.
	 */
	@Override
	public void handle(Object msgObj, MessageType msgTag) {
		try{
		if(msgObj instanceof ServerResponse){
			ServerResponse result = (ServerResponse) msgObj;
			if (result.getData().getBoolean(ServerResponse.KEY_SUCCESS)){
				if(BillListService.ACT_QUERY_DETAIL.equals(result.getActionName())){
					bindDetail(result);	
				}else if("ACT_getDefaultPrintDeviceByUserId".equals(result.getActionName())){
					JSONObject responseData = result.getData().getJSONObject("Data");
						if(responseData.getBoolean("HasData")){//是否有默认打印设备
							printIp = responseData.getString("PrintIP");
						}else{
							printIp = "";
						}
				}else if("ACT_getSettingByUserIdAndType".equals(result.getActionName())){//打印信息
					printIfEnabled(result);
				}else if(BillListService.ACT_DELETE.equals(result.getActionName())){
					AndroidUtil.showToast(this, result.getData().getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG);
					// Sets the shared static needReload flag of BaseListActivity.
					BaseListActivity.needReload = true;
					// Hiding the button stops a second void request for the same record.
					findViewById(R.id.delete_wo).setVisibility(View.GONE);
				}
			}else{
				String msg = result.getData().getString(ServerResponse.KEY_MESSAGE);
				this.sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
			}
		}
	}catch(JSONException e){
		e.printStackTrace();
	}
}
	
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, which looks up its views by id.
		this.setContentView(R.layout.clearance_detail);		
		initViews();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(timer != null){
			// cancel discards any task scheduled on this timer and ends its thread, so
			// PrintSettingTask cannot run after the screen is destroyed.
			timer.cancel();
		}
	}

	/** Asks for the print settings again (as after the detail loads), on the screen's thread. */
	static class PrintSettingTask extends TimerTask {
		private final ClearanceDetailActivity activity;

		PrintSettingTask(ClearanceDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// TimerTask.run executes on the Timer's own thread, so the request is posted to the UI
			// thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.requestDetail();
				}
			});
		}
	}

	/** 打印: the print preview of this write-off. */
	static class PrintClickListener implements View.OnClickListener {
		private final ClearanceDetailActivity activity;

		PrintClickListener(ClearanceDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Starts the preview without expecting a result; woId is read at click time, not when
			// the listener was created.
			Intent intent = new Intent(IntentActions.PRINT_PREVIEW);
			intent.putExtra("classType", ClearanceDetailActivity.class.getName());
			intent.putExtra("BusiId", activity.woId);
			intent.putExtra("Type", "1");
			activity.startActivity(intent);
		}
	}

	/** 作废 of the write-off shown, after a confirmation. */
	static class VoidClickListener implements View.OnClickListener {
		private final ClearanceDetailActivity activity;

		VoidClickListener(ClearanceDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// cancelClearance is issued only from the dialog callback. The callback does not check
			// which button was pressed, so that choice is left to confirm.
			activity.confirm("确定要作废这条单据么？", new android.content.DialogInterface.OnClickListener() {
				public void onClick(android.content.DialogInterface dialog, int which) {
					try {
						activity.action.cancelClearance(activity.woId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
