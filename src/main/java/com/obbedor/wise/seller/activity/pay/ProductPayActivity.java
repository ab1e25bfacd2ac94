/*
 * Hosts a purchase page in a WebView and turns the page's order request into an Alipay or WeChat
 * payment. The page calls selectPayType through the SysClientJs bridge, which stores the order
 * fields and opens PayTypeSelectActivity. The result code that screen returns reaches pay through
 * onActivityResult, and pay asks the matching service for a server signature. handle receives the
 * signed answer and either runs the Alipay SDK on a worker thread, whose result comes back through
 * mHandler, or sends a PayReq to the WeChat app. isSubmiting blocks a second sign request while
 * one is pending, and isSecondPage decides whether back goes to the page script or closes the
 * screen.
 */
package com.obbedor.wise.seller.activity.pay;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.AlipayService;
import com.obbedor.wise.seller.service.WechatService;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductPayActivity extends BaseActivity{
	/**
	 * Both signing services are created in onCreate after init and are used only by pay.
	 */
	private WechatService weixinSign = null;
	private AlipayService aliSign = null;
	/**
	 * Set by selectPayType from the page's JSON, with cuId taken from the session, and read by
	 * pay; they stay null until the page has made that call.
	 */
	private String userName,order_No,proYears,cuId,userNum;
	private String proSum,endTime;
	
    /**
     * Value of msg.what that PayRunnable posts and handleMessage matches; any other value is
     * ignored.
     */
    private static final int SDK_PAY_FLAG = 1;
    
    /**
     * Created by the no-argument constructor while the activity is being constructed, so it is
     * bound to the main thread and lets PayRunnable hand its result to UI code.
     */
    Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                	// Closes the progress bar that performPay opened and clears isSubmiting so
                	// another payment can start.
                	baseAct.sendMessageToActivity("",MessageType.CLOSE_PROGRESS_BAR);
                	isSubmiting = false;
                	
                	// msg.obj is the raw string from PayTask.pay; a null or empty string leaves
                	// the status empty, which ends in the failure toast.
                	PayResult payResult = new PayResult((String) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                    	ToastUtil.showToast(baseContext, "支付成功", Toast.LENGTH_SHORT);
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                        	ToastUtil.showToast(baseContext, "支付结果确认中", Toast.LENGTH_SHORT);
                        } else {
                        	ToastUtil.showToast(baseContext, "支付失败", Toast.LENGTH_SHORT);
                        }
                    }
                    // Runs after every outcome, so the page goes back one step or the screen
                    // closes.
                    goBack();
                    break;
                }
                default:
                    break;
            }
        };
    };
    
	/**
	 * Registered with the app id in init; gowxPay sends through it.
	 */
	private IWXAPI api;
	/**
	 * Set by pay before a sign request; cleared in handle for each server response and in
	 * handleMessage after the Alipay result. While it is true, pay ignores new calls.
	 */
	private boolean isSubmiting = false;
    private WebView webView = null;
    /**
     * Set when the page calls showWaitView; goBack clears it on the next back press.
     */
    private boolean isSecondPage = false;
    /**
     * Start URL of the page, used by isPageOrigin as the origin to compare against.
     */
    private String pageUrl = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already set when the base class's
		// onCreate runs.
		mustLogin = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_pay);
		init();
		weixinSign = new WechatService(this);
		aliSign = new AlipayService(this);
	}
	
	public void init(){
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("购买确认");
       
		titleBar.setBtnLeftOnClickListener(new BackClickListener(this));
		
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id));
		// 将该app注册到微信
		api.registerApp(getString(R.string.wx_app_id));
		
		webView = (WebView) findViewById(R.id.webView); 
		// The URL comes from a string resource and also becomes pageUrl.
		initWebView(getString(R.string.buy_product_html));
	}
	
	/**
	 * Sends the title-bar back button through goBack, the same path as the hardware back key.
	 */
	class BackClickListener implements OnClickListener{
		ProductPayActivity baseAct = null;
    	public BackClickListener(ProductPayActivity baseAct){
    		this.baseAct = baseAct;
    	}
    	@Override
		public void onClick(View v) {
			baseAct.goBack();
		}
    }
	
	@SuppressLint("JavascriptInterface")
	private void initWebView(String webviewUrl){
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        //获取设置权限
        WebSettings webSettings = webView.getSettings();
        //设置支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        
        // Registered before loadUrl so the first page already sees the SysClientJs object.
        webView.addJavascriptInterface(new SysClientJsImpl(), "SysClientJs");
        
        pageUrl = webviewUrl;
        //加载网页地址
        webView.loadUrl(webviewUrl);
       //原生跳转此方法
        webView.setWebViewClient(new WebViewClient(){
        	@Override
            public void onPageFinished(WebView view, String url) {
        		
        	}
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links with the page's scheme, host and port stay in this WebView. Any other link
                // goes to another app through ACTION_VIEW, and it is dropped if no app can open
                // it. Returning true in both cases stops the WebView's own navigation.
                Uri uri = Uri.parse(url);
                if (isPageOrigin(uri)) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
    }

	private boolean isPageOrigin(Uri uri) {
		if (pageUrl == null || uri == null) {
			return false;
		}
		Uri base = Uri.parse(pageUrl);
		String scheme = base.getScheme();
		String host = base.getHost();
		// A start URL without a scheme never matches, so every link then leaves the app.
		if (scheme == null || !scheme.equalsIgnoreCase(uri.getScheme())) {
			return false;
		}
		// Two missing hosts count as the same host.
		boolean sameHost = host == null ? uri.getHost() == null : host.equalsIgnoreCase(uri.getHost());
		return sameHost && base.getPort() == uri.getPort();
	}
	
	public class SysClientJsImpl {
		
		@JavascriptInterface
		public void selectPayType(String OrderInfo){
			try{
				
				// Each key must be present. A missing key throws JSONException, which is only
				// printed: fields read before that key keep their new values and the pay-type
				// screen does not open.
				JSONObject json = new JSONObject(OrderInfo);
				
				userName = json.getString("userName");
				proYears = json.getString("proYears");
				proSum = json.getString("proSum");
				userNum = json.getString("userNum");
				order_No = json.getString("order_No");
				endTime = json.getString("endtime");
				cuId = AppSession.getInstance().getCuId();
				
				Intent intent = new Intent();
				intent.setClass(baseContext, PayTypeSelectActivity.class);
				// Request code 0 is what onActivityResult checks; the chosen channel comes back as
				// the result code.
				startActivityForResult(intent,0);
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		
		@JavascriptInterface
		public String getContactInfo(){
			// Returns the session's contact data as a JSON string. A failed put is swallowed, and
			// the keys added before it are still returned.
			JSONObject obj = new JSONObject();
			try {
				obj.put("ContactId",AppSession.getInstance().getContactId());
				obj.put("UserNum",AppSession.getInstance().getUserNum());
				obj.put("ProductType",PermissionUtil.getProductType());
				obj.put("ChannelName",ToastUtil.getChannelName(baseAct));
				obj.put("ClientSystem","android");
			} catch (JSONException e) { }
			
			return obj.toString();
		}
		
		@JavascriptInterface
		public void closeWaitView(){
			baseAct.sendMessageToActivity("",MessageType.CLOSE_PROGRESS_BAR);
		}
		
		@JavascriptInterface
		public void showWaitView(){
			// Marks the page as past its first step, so the next back press runs the page's
			// goBack() script instead of closing.
			isSecondPage = true;
			baseAct.sendMessageToActivity("正在请求服务器，请稍候...",MessageType.SHOW_PROGRESS_BAR);
		}

		/**
		 * Provides UI for the view with Message.
		 * @param Message : UI Message tobe shown.
		 */
		@JavascriptInterface
		public void showToast(String Message){
			ToastUtil.showToast(baseContext,Message,Toast.LENGTH_LONG);
		}
		
		@JavascriptInterface
		public void showAlert(String Message)
		{
			alert(Message);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is passed on as the channel: 1 means Alipay and 2 means WeChat. Any
		// other code, such as 0 for a cancelled selection, starts nothing.
		if(requestCode == 0){
			pay(resultCode);
		}
	}
	
	private void pay(int type){
		if (1 == type) {
			if(!isSubmiting){
    			isSubmiting = true;
    			// With userNum "5" and proYears "2" this gives "[<app name>]5用户*2年".
    			String proTitle = "["+getString(R.string.app_name)+"]"+userNum+"用户*"+proYears+"年";
    			String proContent = userName+" 用户"+userNum+"用户*"+proYears+"年  产品使用缴费";
    			try {
    				// The signed answer comes back to handle under ACTION_ALI_SIGN.
    				aliSign.requestSign(getString(R.string.order_url),cuId, order_No, proTitle, proContent, proSum);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
		} else if (2 == type) {
			if(!isSubmiting){
    			isSubmiting = true;
    			String proTitle = "["+getString(R.string.app_name)+"]"+userNum+"用户*"+proYears+"年";
    			String proContent = userName+" 用户"+userNum+"用户*"+proYears+"年  产品使用缴费";
    			try {
    				// Unlike the Alipay request it also sends app_type; the answer comes back
    				// under ACTION_WX_SIGN.
    				weixinSign.requestSign(getString(R.string.order_url),cuId, order_No, proTitle, proContent, proSum, getString(R.string.app_type));
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
		}
	}

	@Override
    public void handle(Object response
            , MessageType type)
    {
        try {
            if (response instanceof ServerResponse) {
                ServerResponse serverMobile = (ServerResponse) response;
                JSONObject json = serverMobile.getData();
                
                if(serverMobile.getAction().equals(AlipayService.ACTION_ALI_SIGN)) {
        			// STATUS "1" starts the payment, and any other STATUS value does nothing
        			// visible. Only an answer with no STATUS key shows its MSG.
        			if (json.has("STATUS")) {
        				if("1".equals(json.getString("STATUS"))) {
        					String orderSign = json.getString("sign");
        					String orderInfo = json.getString("signData");
        					performPay(orderInfo,orderSign);
        				}
        			}
        			else {
        				alert(json.getString("MSG"));
        			}
        		} else if(serverMobile.getAction().equals(WechatService.ACTION_WX_SIGN)) {
        			if (json.has("STATUS")) {
        				if("1".equals(json.getString("STATUS"))) {
        	             //微信支付                 
        	             this.json = json;
        				 gowxPay(); 
        				}
        			}
        			else {
        				alert(json.getString("MSG"));
        			}
        		}
                
                isSubmiting = false;
            }
        }
        catch(Exception e){
        	e.printStackTrace();
        }
    }
	
	private void performPay(String orderInfo,String sign){
		try {  
            // Builds signData&sign="<URL-encoded sign>"&sign_type="RSA". For example, a sign
            // containing "a+b" is written as "a%2Bb".
            String info = orderInfo + "&sign=\"" + URLEncoder.encode(sign, "UTF-8") + "\"&" + getSignType();  
              
            // PayTask.pay blocks until the user finishes, so it runs on its own thread while the
            // progress bar is shown.
            Runnable payRunnable = new PayRunnable(this,info);  
            Thread payThread = new Thread(payRunnable);  
            payThread.start();
            baseAct.sendMessageToActivity("正在支付...",MessageType.SHOW_PROGRESS_BAR);
            
        } catch (Exception e) {
        	Toast.makeText(this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
        }
	}
	
	private JSONObject json = null;
	/**
	 * Copies the server's payment fields into a PayReq. A missing key throws to handle's catch
	 * before sendReq, so no request is sent.
	 */
	private void gowxPay() throws JSONException{//调用微信支付接口
		PayReq req = new PayReq(); 
		req.appId = json.getString("appid"); 
		req.partnerId = json.getString("partnerid"); 
		req.prepayId  = json.getString("prepayid"); 
		req.nonceStr  = json.getString("noncestr"); 
		req.timeStamp = json.getString("timestamp"); 
		req.packageValue = json.getString("package"); 
		req.sign = json.getString("sign"); 
		req.extData = "app data"; // optional 
	
		api.sendReq(req); 
		baseAct.sendMessageToActivity("正在支付...",MessageType.SHOW_PROGRESS_BAR);
	}

    /**
     * get the sign type we use. 获取签名方式
     */
    public String getSignType() {
        // Fixed suffix that performPay appends to the Alipay order string.
        return "sign_type=\"RSA\"";
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through goBack and is consumed, so the base class never sees it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            //点击了返回
			goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Goes back one step only: when the page has shown its wait view, it runs the page's goBack()
	 * once and clears the flag, and the next call finishes the activity.
	 */
	final void goBack(){
		if(isSecondPage){
			isSecondPage = false;
			//判断webview是不是能返回
 			String jsMethod = "javascript:goBack()";
 			webView.loadUrl(jsMethod);
 		}else{
 			finish();
 		}
	}

	/** Runs the Alipay SDK's pay call off the UI thread and hands its answer to mHandler. */
	static class PayRunnable implements Runnable {
		private final ProductPayActivity activity;
		private final String payInfo;

		PayRunnable(ProductPayActivity activity, String payInfo) {
			this.activity = activity;
			this.payInfo = payInfo;
		}

		@Override
		public void run() {
			String result = new com.alipay.sdk.app.PayTask(activity).pay(payInfo, true);
			// Posts the result with what = SDK_PAY_FLAG and obj = the raw string, and mHandler
			// handles it on the main thread.
			activity.mHandler.obtainMessage(SDK_PAY_FLAG, result).sendToTarget();
		}
	}

	/** The Alipay SDK's result string, resultStatus={..};result={..};memo={..}, split into its parts. */
	static class PayResult {
		private String resultStatus = "";
		private String result = "";
		private String memo = "";

		PayResult(String rawResult) {
			if (TextUtils.isEmpty(rawResult))
				return;
			// For "resultStatus={9000};memo={};result={x}" this gives status "9000", memo "" and
			// result "x". A ';' inside a value splits it, parts without '=' and unknown keys are
			// skipped, and absent keys stay "".
			for (String part : rawResult.split(";")) {
				int eq = part.indexOf('=');
				if (eq < 0)
					continue;
				String key = part.substring(0, eq).trim();
				String value = part.substring(eq + 1).trim();
				// Braces are removed only when the value both starts and ends with one.
				if (value.startsWith("{") && value.endsWith("}"))
					value = value.substring(1, value.length() - 1);
				if ("resultStatus".equals(key))
					resultStatus = value;
				else if ("result".equals(key))
					result = value;
				else if ("memo".equals(key))
					memo = value;
			}
		}

		String getResultStatus() {
			return resultStatus;
		}

		String getResult() {
			return result;
		}

		String getMemo() {
			return memo;
		}
	}
}
