/*
 * Takes payment for a sale through a web pay page, and reports the outcome to the caller. With a
 * WaitUrl extra, that page is loaded directly. Otherwise a pay order is signed with
 * MobilePayService, and the returned QrUrl is loaded. Once a signed order exists, a timer asks
 * every half second whether the sale is paid. A success from the page's script or from the poll
 * goes through goBack. goBack sets result 99 with the pay outcome and code type, cancels the timer
 * and finishes. The share button fetches the sale's details and opens SendBillActivity with them.
 */
package com.obbedor.wise.seller.activity.salepay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.SaleDetailActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.share.SendBillActivity;
import com.obbedor.wise.seller.adapter.BillKeys;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.MobilePayService;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SalePayCodeActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Read from the Amount extra through StringUtils.formatAmount, and sent when the order is
	 * signed.
	 */
	private String amount = "";
	private String saleId = "";
	private String mCbTradeNo;
	private String mTradeNo; 
	private MobilePayService salePayBusiness = null;
	private WebView webView = null;
	private TitleBarView titleBar = null;
	/**
	 * Set only by the bar-code button. goBack turns it into CodeType 2, and otherwise CodeType is
	 * 0.
	 */
	boolean gotoOtherCode = false; //跳至条码
	boolean isPaySuccess = false;
	/**
	 * Created only when signing (without WaitUrl), and used by the share button to query the sale
	 * detail.
	 */
	private BorrowInService business = null;
	/** 
	 * 供网页调用的支付结果接口
	 */
    public class SysClientJsImpl {

        /**
         * Registered under the name SysClientJs, so the pay page's script can report success or
         * failure. The poll answer also calls setPaySuccess, so both routes record the trade data
         * and leave the screen the same way.
         */
        @JavascriptInterface
        public void setPaySuccess(String  tradeNo,String  tradeTime) {
        	isPaySuccess = true;
    		pay_tradeNo = tradeNo;
    		pay_tradeTime = tradeTime;
    		goBack();
        }

        @JavascriptInterface
        public void setPayFaild(String  tradeNo,String  tradeTime) {
        	isPaySuccess = false;
        	goBack();
        }

    }

	/**
	 * Reached from every exit: back key, title back button, bar-code button, the alert's OK, and a
	 * success or failure report. The result always carries IsPaySuccess and CodeType, and TradeNo
	 * and TradeTime are empty unless a success set them.
	 */
	final void goBack()
	{
		Intent itt = new Intent();
		itt.putExtra("IsPaySuccess", isPaySuccess);
		itt.putExtra("CodeType", gotoOtherCode?2:0); //0二维码 2条码

		itt.putExtra("TradeNo", pay_tradeNo);
		itt.putExtra("TradeTime", pay_tradeTime);
		setResult(99, itt);

		timer.cancel();
		finish();
	}

	@Override
	public void onDestroy() {
		// goBack cancels the timer too, so here it only covers finishing by some other path.
		timer.cancel();
		super.onDestroy();
	}
	/**
	 * 启动处理定时器
	 */
	Timer timer = new Timer();
	/**
	 * The task exists from construction, but runs only after initWebView schedules it.
	 */
	TimerTask task = new PollTask(this);
	
	private void initData()
	{
		titleBar = ((TitleBarView)findViewById(R.id.titleBar));
		titleBar.setBtnLeftOnClickListener(new BackClickListener(this));
		webView = (WebView)findViewById(R.id.webView);
		if(getIntent().hasExtra("WaitUrl"))
		{
			titleBar.setTitle("等待验证");
			// A WaitUrl page loads at once and starts the timer. salePayBusiness stays null in
			// this mode, so PollTask never asks for status.
			initWebView(getIntent().getStringExtra("WaitUrl"));
			findViewById(R.id.ll_share).setVisibility(View.GONE);
		}else{
			salePayBusiness = new MobilePayService(baseAct);
			
			business = new BorrowInService(this);
			
			amount = StringUtils.formatAmount(getIntent().getStringExtra("Amount"));
			String type = getIntent().getStringExtra("BusinessType");
			String alipay = getIntent().getStringExtra("AccountType");
			 
			// AccountType "1" selects the Alipay title and channel ("alipay"). Any other value,
			// including a missing one, selects WeChat ("wxpay").
			if("1".equals(alipay))
			{
				titleBar.setTitle("扫码支付(支付宝)");
			}
			else
			{			
				titleBar.setTitle("扫码支付(微信)");
			}

			saleId = getIntent().getStringExtra("SaleId");
			titleBar.setRightFirstButton(R.drawable.title_pay_barcode_btn,
					new BarcodePayClickListener(this),"条码支付");
			
			try {
				// The signed answer arrives in handle, which loads its QrUrl through payOrder.
				salePayBusiness.signPayOrder(JoyinWiseApplication.salePayUrl, 
						amount, 
						saleId, 
						"1".equals(alipay)?"alipay":"wxpay", type);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		findViewById(R.id.ll_share).setOnClickListener(this);

	}
	private void initDataForShare(ServerResponse responseObj) throws JSONException {
		// Reads the client name, client id and sale number from Data with getString, so a missing
		// key throws and no share screen opens.
		JSONObject data  = responseObj.getJson().getJSONObject(ServerResponse.DATA);
		Intent intent = new Intent(baseAct,SendBillActivity.class);
		intent.putExtra("BusiId", saleId);
		intent.putExtra("ClientName", data.getString(BillKeys.CLIENT_NAME));
		intent.putExtra("ClientId", data.getString(BillKeys.CLIENT_ID));
		intent.putExtra("SaleNo", data.getString(BillKeys.SALE_NO)); 
		intent.putExtra("classType", SaleDetailActivity.class.getName());
		startActivity(intent);
	}
	@SuppressWarnings("deprecation")
	private void initWebView(String url)
	{
    	webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);  
    	webView.getSettings().setJavaScriptEnabled(true);  
    	// Registered before loadUrl, so the script can use SysClientJs from the first page.
    	webView.addJavascriptInterface(new SysClientJsImpl(), "SysClientJs");
    	webView.loadUrl(url);
    	// Polling starts with the page load, without waiting for the page to finish.
    	webView.setWebViewClient(new PayWebViewClient(this));
    	
		/**
		 *  设置启动定时器任务,立即开始,每0.5秒执行一次
		 */
		timer.schedule(task, 0, 500);
	}
	@SuppressLint("JavascriptInterface")
	private void payOrder() throws JSONException
	{ 
		initWebView(signResultObj.getString("QrUrl"));  
	}
	/** 签名后web支付数据对象 */
	private JSONObject signResultObj = null;

	/**支付成功对方订单号*/
	private String pay_tradeNo = "";
	/**支付成功时间*/
	private String pay_tradeTime = "";
	@Override
	public void handle(Object response, MessageType type) {
		try {
			if(response instanceof ServerResponse){
				ServerResponse responseObj = (ServerResponse)response;
				LogUtil.debug("SalePayCodeActivity",responseObj.getJson().toString());
				JSONObject data = responseObj.getJson();
				
				// A successful answer is dispatched by its action: signing loads the pay page,
				// sale detail opens sharing, and pay status may end the screen.
				if(data.getBoolean(ServerResponse.IS_SUCCESS)){
					
					if(responseObj.getAction().equals(MobilePayService.ACT_SIGN_PAY_ORDER)){
						signResultObj = responseObj.getJson().getJSONObject("Data");
						baseAct.sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);

						payOrder();
					}
					else if (BorrowInService.ACT_QUERY_SALE_DETAIL.equals(responseObj.getAction())) {
						this.initDataForShare(responseObj);
					}
					else if (MobilePayService.ACT_QUERY_PAY_STATUS.equals(responseObj.getAction())) {
						// The poll's answer: status 1 is paid, and leaves through the pay page's setPaySuccess.
						JSONObject payInfo = data.getJSONObject("Data");
						// Any other OrderStatus leaves the screen open for the next poll.
						if (1 == payInfo.getInt("OrderStatus")) {
							new SysClientJsImpl().setPaySuccess(payInfo.optString("TradeNo"), payInfo.optString("TradeTime"));
						}
					}
				}else if (!MobilePayService.ACT_QUERY_PAY_STATUS.equals(responseObj.getAction())){
					// A failed poll is asked again half a second later; it is no failed payment.
					this.alert(data.getString(ServerResponse.MESSAGE), 
							new AlertOkListener(this));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_share:
			// A demo login (login_flag) only gets a toast, and nothing is sent.
			if(LoginActivity.login_flag){
				ToastUtil.show(this, "当前为演示帐号，不能分享单据", Toast.LENGTH_LONG);
				break;
			}
			try {
				business.querySaleDetail(saleId, "", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sale_pay_code);
		initData();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{ 
		boolean result = true;
		// Back always leaves through goBack and never goes to the base class. An unpaid exit still
		// returns result 99, with IsPaySuccess false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/** Every half second: asks the pay server whether the sale is paid yet (a sale being signed only). */
	static class PollTask extends TimerTask {
		private final SalePayCodeActivity activity;

		PollTask(SalePayCodeActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Skips a run while the screen is finishing, in WaitUrl mode (no salePayBusiness), and
			// before the sign answer has set signResultObj.
			if (activity.isFinishing() || activity.salePayBusiness == null || activity.signResultObj == null) {
				return;
			}
			try {
				activity.salePayBusiness.queryPayStatus(JoyinWiseApplication.salePayUrl, activity.saleId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** The title bar's back button: leaves with the pay result so far. */
	static class BackClickListener implements View.OnClickListener {
		private final SalePayCodeActivity activity;

		BackClickListener(SalePayCodeActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.timer.cancel();
			activity.goBack();
		}
	}

	/** "条码支付": goes back to the caller, telling it to scan the customer's bar code instead. */
	static class BarcodePayClickListener implements View.OnClickListener {
		private final SalePayCodeActivity activity;

		BarcodePayClickListener(SalePayCodeActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.gotoOtherCode = true;
			activity.timer.cancel();
			activity.goBack();
		}
	}

	/** Keeps the pay pages inside this web view. */
	static class PayWebViewClient extends android.webkit.WebViewClient {
		PayWebViewClient(SalePayCodeActivity activity) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is loaded in this same web view, so the SysClientJs interface stays
			// reachable on later pages.
			view.loadUrl(url);
			return true;
		}
	}

	/** OK on a failed answer: leaves the screen unpaid. */
	static class AlertOkListener implements android.content.DialogInterface.OnClickListener {
		private final SalePayCodeActivity activity;

		AlertOkListener(SalePayCodeActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Leaves with IsPaySuccess as it stands, which is false unless a success came first.
			activity.timer.cancel();
			activity.goBack();
		}
	}
}
