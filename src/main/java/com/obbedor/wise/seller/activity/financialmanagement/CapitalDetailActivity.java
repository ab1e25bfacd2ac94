/*
 * Shows one money-movement record. After checking view permission for the code in permCode, it
 * asks ProjectService for the record named by the BusiId intent extra. handle passes a successful
 * capital-detail response to showDetail, which fills the labels and form fields from the
 * response's data object. showDetail also wires the business-number row to a BusiNoClickListener
 * that opens the screen of the document behind the movement. Failed responses are shown as a
 * dialog with the server's message.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ListKeys;
import com.obbedor.wise.seller.service.ProjectService;

import org.json.JSONException;
import org.json.JSONObject;

public class CapitalDetailActivity  extends BaseActivity{
	private String tag = "CapitalDetailActivity";
	ProjectService busiService=null;
	TitleBarView titleBar;
	private String busiId = "";
	
	/**
	 * Permission code checked in initView; without view permission the screen shows a toast and
	 * closes before any request is sent.
	 */
	private String permCode = "110203";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capital_detail);
		initView();
	}
	
	private void initView()
	{
		if (!PermissionUtil.hasPermission(permCode, 
				PermissionUtil.VIEW_PERMISSION)) { 
            ToastUtil.showToast(CapitalDetailActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
            // Returning after finish means no service is created and no query is sent.
            this.finish();
            return;
        }
		
		busiService = new ProjectService(this);
		titleBar=(TitleBarView)this.findViewById(R.id.titleBar);
		// The record id comes from the BusiId extra; if the extra is absent, getStringExtra yields
		// null and that null is what gets queried.
		busiId = this.getIntent().getStringExtra("BusiId");
		titleBar.setTitle("资金流水账");
		try {
			busiService.queryCapitalDetail(busiId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the nested object under KEY_DATA. Any missing key makes getString throw JSONException,
	 * which stops filling the remaining fields and is caught in handle.
	 */
	public void showDetail(ServerResponse serverResponse)
			throws JSONException {
		JSONObject custinfo = serverResponse.getData().getJSONObject(
				ServerResponse.KEY_DATA);

		TextView busiName = (TextView) findViewById(R.id.busiName);
		busiName.setText(custinfo.getString(ListKeys.BUSI_NAME));
		
		FormEditText inOut = (FormEditText) findViewById(R.id.in_out_amt);
		custinfo.getString(ListKeys.IN_OUT_TYPE);
		String inoutStr = "";
		// The shown amount comes from the BusiMoney key, formatted by formatAmount with 元
		// appended.
		inoutStr = StringUtils.formatAmount(custinfo.getString("BusiMoney")) + "元";
		inOut.setText(inoutStr);
		
		FormEditText account = (FormEditText) findViewById(R.id.account);
		account.setText(custinfo.getString(ListKeys.ACCOUNT_NAME));
		
		FormEditText conName = (FormEditText) findViewById(R.id.conName);
		conName.setText(custinfo.getString(ListKeys.CONTACT_NAME));
		
		TextView busiNo = (TextView) findViewById(R.id.busiNo);
		busiNo.setText(custinfo.getString(ListKeys.BUSI_NO));
		
		FormEditText operUser = (FormEditText) findViewById(R.id.oper_user);
		operUser.setText(custinfo.getString("CreateUserName"));
		
		FormEditText busiDate = (FormEditText) findViewById(R.id.busiDate);
		busiDate.setText(custinfo.getString(ListKeys.BUSI_DATE));
		
		FormEditText crateDate = (FormEditText) findViewById(R.id.createDate);
		crateDate.setText(StringUtils.formatDateTime(custinfo
				.getString(ListKeys.CREATE_DATE)));
		
		// These four values are captured into the click listener, so tapping the row later uses
		// the data of this response, not of any later one.
		String busiIds = custinfo.getString(ListKeys.BUSI_ID);
		String busiNum = custinfo.getString(ListKeys.BUSI_NUM);
		final String busiTypes = custinfo.getString(ListKeys.BUSI_TYPE).toString();
		final String busiNums = custinfo.getString(ListKeys.BUSI_NO).toString();

		findViewById(R.id.ll_busiNo).setOnClickListener(new BusiNoClickListener(this,busiIds,busiNum,busiTypes,busiNums));
	}
	
	/**
	 * Only responses whose action equals ACTION_CAPITAL_DETAIL are rendered, and other successful
	 * responses are ignored. Any unsuccessful response shows its KEY_MESSAGE text as a dialog.
	 */
	@Override
	public void handle(Object result, MessageType messageType){
		ServerResponse serverResponse = null;
		try {
			if (result instanceof ServerResponse) {
				serverResponse = (ServerResponse) result;
				if (serverResponse.getData().getBoolean(
						ServerResponse.KEY_IS_SUCCESSFUL)) {
					if(ProjectService.ACTION_CAPITAL_DETAIL.equals(serverResponse.getAction()))
						showDetail(serverResponse);
				}
				else
				{
					sendMessageToActivity(serverResponse.getData()
							.getString(ServerResponse.KEY_MESSAGE),
							MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the business that made this money movement, by its type (biz_ledger.lua BusiTypes): 1 sale,
	 * 2 sale return, 3 purchase, 4 purchase return, 5 receipt, 6 payment, 7 income or spending, 8 transfer.
	 */
	static class BusiNoClickListener implements android.view.View.OnClickListener {
		/**
		 * Used both to start the target screen and as the context for the fallback toast.
		 */
		private final CapitalDetailActivity activity;
		private final String busiId;
		private final String busiNum;
		private final String busiType;
		private final String busiNo;

		BusiNoClickListener(CapitalDetailActivity activity, String busiId, String busiNum, String busiType, String busiNo) {
			this.activity = activity;
			this.busiId = busiId;
			this.busiNum = busiNum;
			this.busiType = busiType;
			this.busiNo = busiNo;
		}

		@Override
		public void onClick(android.view.View v) {
			android.content.Intent i = new android.content.Intent();
			// busiType is parsed to an int to pick the target screen and its extras. Types 5 and 6
			// share the business-detail screen, with is_pay true only for 6; for example, type "6"
			// gives BUSINESS_DETAIL with BusiId and is_pay true. Only type 1 also passes the
			// document number, as SaleNo.
			switch (StringUtils.parseInt(busiType)) {
			case 1:
				i.setAction(IntentActions.SALE_DETAIL);
				i.putExtra("SaleId", busiId);
				i.putExtra("SaleNo", busiNo);
				break;
			case 2:
				i.setAction(IntentActions.RETURN_BILL_DETAIL);
				i.putExtra("ReturnId", busiId);
				break;
			case 5:
			case 6:
				i.setAction(IntentActions.BUSINESS_DETAIL);
				i.putExtra("BusiId", busiId);
				i.putExtra("is_pay", StringUtils.parseInt(busiType) == 6);
				break;
			case 3:
				i.setAction(IntentActions.BUY_DETAIL);
				i.putExtra("BuyId", busiId);
				break;
			case 4:
				i.setAction(IntentActions.BUY_RETURN_DETAIL);
				i.putExtra("ReturnId", busiId);
				break;
			case 7:
				i.setAction(IntentActions.ACTION_RUNNING_ACCOUNT_DETAIL);
				i.putExtra("Id", busiId);
				break;
			case 8:
				i.setAction(IntentActions.ACCOUNT_TRANSFER_DETAIL);
				i.putExtra("TranId", busiId);
				break;
			// Any other type, including values outside 1 to 8, shows a short toast naming busiNum
			// and returns without starting an activity.
			default:
				ToastUtil.show(activity, "单据" + busiNum + "没有详细可看", Toast.LENGTH_SHORT);
				return;
			}
			activity.startActivity(i);
		}
	}
}
