/*
 * Shows how far a contact's receivable and payable arrears offset each other. It reads the
 * direction, contact and end date from the Intent, shows the date range, and requests the arrears
 * list for that contact. When the reply reaches handle, showOffsetDetail fills the two contact
 * rows and the offset amount from the first row.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.os.Bundle;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.ProjectService;

import org.json.JSONException;
import org.json.JSONObject;

public class OffsetAmtDetailActivity extends BaseActivity {
	private TitleBarView titleBar;
	ProjectService financeService = null;
    /**
     * True for the payable side: it swaps the row labels and sends "2" instead of "1" as the list
     * type.
     */
    private boolean isPay = false;
    private String startDate = "";
    private String endDate = "";
    private String contactId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offset_amt_detail);
		initData();
	}
	
	private void initData(){
		financeService = new ProjectService(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("抵消欠款");
		
		isPay = getIntent().getBooleanExtra("is_pay", false);
		contactId = getIntent().getStringExtra("ContactId");
		endDate = getIntent().getStringExtra("EndDate");
		
		showOverdueRange();
		
		loadOffsetList();
	}
	
	private void showOverdueRange(){
		if(isPay){//如果是付款
			((TextView)findViewById(R.id.contact1)).setText("供应商");
			((TextView)findViewById(R.id.contact2)).setText("关联客户");
			((TextView)findViewById(R.id.amt_lable1)).setText("应付欠款：");
			((TextView)findViewById(R.id.amt_lable2)).setText("应收欠款：");
		}
		
		// No dates gives the all-label; only an end date gives the end date plus a before-suffix;
		// only a start date gives the start plus an after-suffix; both give start to end. Example:
		// an empty start and endDate E give E followed by the before-suffix.
		String range = "";
		if(StringUtils.isEmpty(startDate)){
			if(StringUtils.isEmpty(endDate)){
				range = "全部";
			}else{
				range = endDate + "之前";
			}
		}else{
			if(StringUtils.isEmpty(endDate)){
				range =startDate + "之后";
			}else{
				range = startDate + "至" + endDate ;
			}
		}
		
		((TextView)findViewById(R.id.tv_overdue)).setText(range);
	}
	
	public void loadOffsetList(){
		try {
			// Asks for page 1 with the standard page size, filtered by contactId and the date
			// range.
			financeService.queryArrearsList("1","", "1", 
					"", "",isPay?"2":"1", "", 1, AppConstants.PAGE_SIZE,"",startDate,endDate,"",contactId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Normalises the first row into CName/CAmt for the receivable side and SName/PayAmt for the
	 * payable side, so one display path serves both directions.
	 */
	public void showOffsetDetail(ServerResponse response) throws JSONException{
		JSONObject dataObj = response.getJson().getJSONObject(ServerResponse.KEY_DATA);
		// Only the first row is shown. An empty list throws JSONException, which handle reports
		// to the user.
		JSONObject info = dataObj.getJSONArray("list").getJSONObject(0);
		
		// Payable mode derives the payable balance from its parts and takes the receivable as
		// given. Example: initamt 1000, totalpaymentamt 500, totalpaymentamted 300 and totalfavamt
		// 50 give 1000 + 500 − 300 − 50 = 1150.
		if(isPay){
			info.put("CName", info.getString("relatename"));
			info.put("CAmt", info.getDouble("receivables"));
			info.put("SName", info.getString("name"));
			double Payamt = info.getDouble("initamt")+ 
					info.getDouble("totalpaymentamt")- 
						info.getDouble("totalpaymentamted")-
							info.getDouble("totalfavamt");
			info.put("PayAmt", Payamt);
			info.put("CountAmt", info.getString("offsetArrears"));
			
		}else{
			// Receivable mode mirrors this: the receivable is computed the same way from the
			// receive totals, and the payable is taken as given.
			info.put("CName", info.getString("name"));
			double Receivables = info.getDouble("initamt")+ 
					info.getDouble("totalreceiveamt")- 
						info.getDouble("totalreceiveamted")-
							info.getDouble("totalfavamt");
			info.put("CAmt", Receivables);
			info.put("SName", info.getString("relatename"));
			info.put("PayAmt", info.getString("payables"));
			info.put("CountAmt", info.getString("offsetArrears"));
		}
		
		String name1 = PermissionUtil.getJsonString(info, "CName");
		String amt1 = PermissionUtil.getJsonString(info, "CAmt");
		String name2 = PermissionUtil.getJsonString(info, "SName");
		String amt2 = PermissionUtil.getJsonString(info, "PayAmt");
		String offSet = PermissionUtil.getJsonString(info, "CountAmt");
		
		TextView contactName1 = (TextView)this.findViewById(R.id.contact_name1);
		TextView amt_1 = (TextView)this.findViewById(R.id.amt1);
		TextView contactName2 = (TextView)this.findViewById(R.id.contact_name2);
		TextView amt_2 = (TextView)this.findViewById(R.id.amt2);
		FormEditText oAmt = (FormEditText)this.findViewById(R.id.offset_amt);
		oAmt.setLabelColor(getResources().getColor(R.color.form_label));
		oAmt.setTextValueColor(getResources().getColor(R.color.green));
		
		// The side being viewed goes in the first row: payable data in payable mode, receivable
		// data otherwise.
		if(isPay){
			contactName1.setText(name2);
			amt_1.setText(StringUtils.formatMoney(amt2));
			contactName2.setText(name1);
			amt_2.setText(StringUtils.formatMoney(amt1));
		}else{
			contactName2.setText(name2);
			amt_2.setText(StringUtils.formatMoney(amt2));
			contactName1.setText(name1);
			amt_1.setText(StringUtils.formatMoney(amt1));
		}
		
		oAmt.setText(offSet);
	}
	
	
	@Override
	public void handle(Object returnObj, MessageType msgType) {
		try {
			if (returnObj instanceof ServerResponse) {
				ServerResponse ServerResponse = (ServerResponse) returnObj;
				if (ServerResponse.getJson().getBoolean(ServerResponse.KEY_SUCCESS)) {
					if (ProjectService.ACT_RECEIVE_ARREARS_LIST.equals(ServerResponse.getAction())) {
						showOffsetDetail(ServerResponse);
					}else if (ProjectService.ACT_PAY_ARREARS_LIST.equals(ServerResponse.getAction())) {
						showOffsetDetail(ServerResponse);
					}
				} else {
					sendMessageToActivity(ServerResponse.getJson().getString(ServerResponse.KEY_MESSAGE),MessageType.SHOW_DIALOG);
				}
				
			}

		} catch (JSONException e) {
			e.printStackTrace();
			sendMessageToActivity("数据加载失败", MessageType.SHOW_DIALOG);
		}

	}
}
