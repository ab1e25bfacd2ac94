/*
 * Confirms a purchase and starts the payment. initViews fills the fields from Intent extras and
 * builds item rows from the "piList" JSON string. The buy button opens PayTypeSelectActivity with
 * request 0, and onActivityResult passes the returned code to startPay, which asks AlipayService
 * or WechatService to create the order. The answer arrives in handle. For Alipay, the signed order
 * string goes to the Alipay SDK on a new thread, and the result returns through
 * ProductOrderHandler. For WeChat, the returned fields fill a PayReq that is sent through wxApi.
 * The paying flag blocks a second order request until handle receives a response.
 */
package com.obbedor.wise.seller.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.AlipayService;
import com.obbedor.wise.seller.service.WechatService;
import com.obbedor.wise.seller.views.OrderItemView;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买确认
 */
public class ProductOrderActivity extends BaseActivity {

	private FormEditText contactNameEdit, endDateEdit, orderNoEdit;
	private TextView allMoneyText;
	private LinearLayout itemsContainer;
	private Button alipayButton;

	private AlipayService alipayService;
	private WechatService wechatService;

	private IWXAPI wxApi;

	private String userName, proYears, proSum, userNum, orderNo, ownerId,
			endTime;
	/**
	 * True from the moment startPay sends an order request until handle processes a response, so
	 * repeated taps do not create duplicate orders.
	 */
	private boolean paying = false;

	public void initViews() {
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("购买确认");

		wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id));
		// The app id is registered so that sendReq in payByWechat can reach the WeChat client.
		wxApi.registerApp(getString(R.string.wx_app_id));

		contactNameEdit = (FormEditText) findViewById(R.id.contact_name);
		itemsContainer = (LinearLayout) findViewById(R.id.p_items);
		endDateEdit = (FormEditText) findViewById(R.id.end_date);
		orderNoEdit = (FormEditText) findViewById(R.id.order_no);
		allMoneyText = (TextView) findViewById(R.id.all_money);

		userName = getIntent().getStringExtra("userName");
		proYears = getIntent().getStringExtra("proYears");
		proSum = getIntent().getStringExtra("proSum");
		userNum = getIntent().getStringExtra("userNum");
		orderNo = getIntent().getStringExtra("order_No");
		endTime = getIntent().getStringExtra("endtime");
		ownerId = AppSession.getInstance().getOwnerId();

		// A JSON array string. If it is malformed, the JSONException is caught and no rows are
		// added. If an element lacks a key, the loop stops and the rows added so far stay.
		String piList = getIntent().getStringExtra("piList");// 产品项list

		contactNameEdit.setText(userName);
		allMoneyText.setText(proSum);
		endDateEdit.setText(endTime);
		orderNoEdit.setText(orderNo);
		alipayButton = (Button) findViewById(R.id.alipay_order);
		alipayButton.setOnClickListener(new AlipayClickListener(this));

		// 初始化产品
		try {
			JSONArray piArray = new JSONArray(piList);
			for (int i = 0; i < piArray.length(); i++) {
				JSONObject jsonObject = piArray.getJSONObject(i);

				OrderItemView orderItemView = new OrderItemView(this);
				itemsContainer.addView(orderItemView.createView(
						jsonObject.getString("name"),
						jsonObject.getString("type"),
						jsonObject.getString("startData"),
						jsonObject.getString("endDate"),
						jsonObject.getString("price"), false));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created when the object is built. AlipayPayTask posts the SDK result to it from its own
	 * thread.
	 */
	Handler handler = new ProductOrderHandler(this);

	public String getSignType() {
		// Added as the last parameter of the Alipay pay string.
		return "sign_type=\"RSA\"";
	}

	private void startPay(int payType) {

		// payType is the result code from PayTypeSelectActivity. Any code other than
		// RESULT_FIRST_USER or 2, such as the default when nothing was chosen, does nothing.
		if (PayTypeSelectActivity.RESULT_FIRST_USER == payType) {
			if (!paying) {
				paying = true;
				// For example, app name X, userNum 5 and proYears 2 give "[X]5用户*2年".
				String subject = "[" + this.getString(R.string.app_name) + "]"
						+ userNum + "用户*" + proYears + "年";
				String body = userName + " 用户" + userNum + "用户*" + proYears
						+ "年  产品使用缴费";
				try {
					// The response comes back to handle with the type TYPE_ALIPAY_ORDER.
					alipayService.requestAlipayOrder(
							getString(R.string.order_url), ownerId, orderNo,
							subject, body, proSum);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (2 == payType) {
			if (!paying) {
				paying = true;
				String subject = "[" + this.getString(R.string.app_name) + "]"
						+ userNum + "用户*" + proYears + "年";
				String body = userName + " 用户" + userNum + "用户*" + proYears
						+ "年  产品使用缴费";
				try {
					wechatService.requestWechatOrder(
							getString(R.string.order_url), ownerId, orderNo,
							subject, body, proSum, getString(R.string.app_type));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void payByAlipay(String orderInfo, String sign) {
		try {

			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign, "UTF-8");

			// For example, orderInfo a=1 and sign s give a=1&sign="s"&sign_type="RSA".
			final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
					+ getSignType();

			// The SDK's pay call blocks until it finishes, so it runs on a new thread instead of
			// the UI thread.
			Runnable payRunnable = new AlipayPayTask(this, payInfo);

			Thread payThread = new Thread(payRunnable);
			payThread.start();

			// ProductOrderHandler closes this progress bar when the SDK returns.
			baseAct.sendMessageToActivity("正在支付...",
					MessageType.SHOW_PROGRESS_BAR);

		} catch (Exception ex) {
			Toast.makeText(ProductOrderActivity.this,
					R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Holds the last successful WeChat order response; handle sets it just before calling
	 * payByWechat.
	 */
	private JSONObject payParams = null;

	/**
	 * A missing key makes getString throw; handle catches the exception, resets paying and shows a
	 * toast.
	 */
	private void payByWechat() throws JSONException {
		PayReq req = new PayReq();
		req.appId = payParams.getString("appid");
		req.partnerId = payParams.getString("partnerid");
		req.prepayId = payParams.getString("prepayid");
		req.nonceStr = payParams.getString("noncestr");
		req.timeStamp = payParams.getString("timestamp");
		req.packageValue = payParams.getString("package");
		req.sign = payParams.getString("sign");
		req.extData = "app data";
		wxApi.sendReq(req);

		baseAct.sendMessageToActivity("正在支付...", MessageType.SHOW_PROGRESS_BAR);
	}

	@Override
	public void handle(Object result, MessageType type) {
		try {
			if (result instanceof ServerResponse) {
				ServerResponse serverResponse = (ServerResponse) result;
				JSONObject json = serverResponse.getJson();
				// The response type decides which payment continues. A STATUS other than "1" does
				// nothing, and a missing STATUS alerts MSG.
				if (serverResponse.getType().equals(
						AlipayService.TYPE_ALIPAY_ORDER)) {
					if (json.has("STATUS")) {
						if ("1".equals(json.getString("STATUS"))) {
							String sign = json.getString("sign");
							payByAlipay(json.getString("signData"), sign);
						}
					} else {
						alert(json.getString("MSG"));
					}
				} else if (serverResponse.getType().equals(
						WechatService.TYPE_WECHAT_ORDER)) {
					if (json.has("STATUS")) {
						if ("1".equals(json.getString("STATUS"))) {
							payParams = json;
							payByWechat();
						}
					} else {
						alert(json.getString("MSG"));
					}
				}
				// Any Alipay or WeChat response allows a new payment. If an exception is thrown
				// earlier, the catch below resets paying instead.
				paying = false;
			}
		} catch (Exception e) {
			// Any failure, including an error in the pay calls, resets paying so the user can try
			// again.
			e.printStackTrace();
			paying = false;
			Toast.makeText(ProductOrderActivity.this,
					R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
			return;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the one AlipayClickListener uses.
		if (requestCode == 0) {
			startPay(resultCode);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mustLogin = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_order);
		initViews();
		
		wechatService = new WechatService(this);
		alipayService = new AlipayService(this);
	}

	/** The buy button: asks for the pay type; onActivityResult starts that payment. */
	static class AlipayClickListener implements android.view.View.OnClickListener {
		private final ProductOrderActivity activity;

		AlipayClickListener(ProductOrderActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.view.View v) {
			// Request code 0 must match the check in onActivityResult.
			activity.startActivityForResult(new Intent(activity, PayTypeSelectActivity.class), 0);
		}
	}

	/** Receives the Alipay SDK's answer (what 1, obj the result string) and shows it. */
	static class ProductOrderHandler extends Handler {
		private final ProductOrderActivity activity;

		ProductOrderHandler(ProductOrderActivity activity) {
			// Bound to the main looper so that the toasts and the progress-bar message run on the
			// UI thread.
			super(android.os.Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// Only what 1 is handled, which is the code AlipayPayTask sends.
			if (msg.what != 1)
				return;
			activity.sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
			// Parsed with ProductPayActivity.PayResult. Status "9000" shows the success toast,
			// "8000" shows the pending toast, and any other status shows the failure toast.
			String status = new ProductPayActivity.PayResult((String) msg.obj).getResultStatus();
			if ("9000".equals(status))
				Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
			else if ("8000".equals(status))
				Toast.makeText(activity, "支付结果确认中", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
		}
	}

	/** Runs the Alipay SDK's pay call off the UI thread and hands its answer to the handler. */
	static class AlipayPayTask implements Runnable {
		private final ProductOrderActivity activity;
		private final String payInfo;

		AlipayPayTask(ProductOrderActivity activity, String payInfo) {
			this.activity = activity;
			this.payInfo = payInfo;
		}

		@Override
		public void run() {
			String result = new com.alipay.sdk.app.PayTask(activity).pay(payInfo, true);
			// Sends the SDK result string as obj with what 1 to the main-thread handler.
			activity.handler.obtainMessage(1, result).sendToTarget();
		}
	}
}
