/*
 * Lets the user pick a pay method and reports the choice to the caller through the result code.
 * Every button finishes the activity. Alipay sets RESULT_FIRST_USER and WeChat sets 2. Close, or
 * WeChat being unavailable, sets no result, so the caller receives the default code.
 * ProductOrderActivity.onActivityResult reads this code and passes it to startPay.
 */
package com.obbedor.wise.seller.activity.pay;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.wise.seller.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PayTypeSelectActivity extends BaseActivity implements View.OnClickListener{

	private IWXAPI wxApi;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_type_select);
		initViews();
	}
	
	private void initViews(){
		
		View alipayBtn =  findViewById(R.id.ali_pay_btn);
		alipayBtn.setOnClickListener(this);
		View weixinBtn =  findViewById(R.id.weixin_pay_btn);
		weixinBtn.setOnClickListener(this);
		View closeBtn =  findViewById(R.id.close_btn);
		closeBtn.setOnClickListener(this);
		
		//建立与微信的连接
		wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id));
	}
	
	@Override
	public void handle(Object result, MessageType type) {
		try {
			if (result instanceof ServerResponse) {
				ServerResponse serverResponse = (ServerResponse) result;
				JSONObject json = serverResponse.getJson();
				// A failed server response shows its message in a dialog and closes the chooser.
				if (!json.getBoolean(ServerResponse.KEY_SUCCESS)) {
					//提示框显示
					sendMessageToActivity(json
							.getString(ServerResponse.KEY_MESSAGE),
							MessageType.SHOW_DIALOG);
					finish();
				}
			}
		} catch (JSONException je) {
			je.printStackTrace();
			return;
		}
	}
	
	@Override
	public void onClick(View v) {
	
		switch(v.getId()){
		
			case R.id.close_btn:
				finish();
				break;
			case R.id.ali_pay_btn:
				setResult(RESULT_FIRST_USER);//支付宝
				finish();
				break;
			case R.id.weixin_pay_btn:
				boolean isPaySupported = wxApi.getWXAppSupportAPI() >= 570425345;
				// If the client is missing or its API level is below the required value, a toast
				// is shown and no result is set. ProductOrderActivity's startPay then takes no
				// action.
				if(!wxApi.isWXAppInstalled() || !isPaySupported){//提示用户微信不可用
					ToastUtil.showToast(this, getString(R.string.wechat_client_inavailable), Toast.LENGTH_LONG);
				}else{
					setResult(2);//微信
				}
				finish();
				break;
		}
	}
}
