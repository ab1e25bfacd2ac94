/*
 * Shows a report page built by the server inside a WebView, with the kind of report chosen by the
 * "Type" extra. On a fresh start the activity asks ReportService for a base URL; handle appends
 * the PageUrl for the type, loads it, and installs a WebViewClient that keeps navigation in the
 * view and records each page in currentUrl. currentUrl is saved on restart and reloaded directly,
 * without asking the server again. Type 408 can first hand off to another app's Splash screen or
 * stop for lack of permission.
 */
package com.obbedor.wise.seller.activity.report;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.service.ReportService;

import org.json.JSONException;
import org.json.JSONObject;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * 商品统计报表
 * 
 */
public class ReportActivity extends BaseActivity {
	/**
	 * Hidden in landscape and shown in portrait.
	 */
	private TitleBarView titleBar = null;
	ReportService reportService = null;
	WebView webView = null;
	/**
	 * Defaults to 401 when the intent has no "Type" extra.
	 */
	private int reportType = 0;
	/**
	 * The page last loaded, saved as "NowUrl" so it can be reopened after a restart.
	 */
	String currentUrl = "";
	String reportUrl = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//判断版本如果不一致 则自动跳转
		reportType = getIntent().getIntExtra("Type", 401);
		// Only type 408 runs these checks, and the hand-off to another app only happens when a
		// productversion extra is present.
		if(408 == reportType){
			if(getIntent().hasExtra("productversion")){
				if("2".equals(getIntent().getStringExtra("productversion"))){
					// With version "2" the activity hands off when there is no session, no login,
					// or this build's from_version resource is "0"; it marks the launch with
					// IsPush and returns before any layout is set.
					if(AppSession.getCurrent() == null 
							|| (AppSession.getCurrent() != null && !LoginActivity.hasLoggedIn)
							|| "0".equals(getResources().getString(R.string.from_version))){
						Intent newIntent = new Intent(Intent.ACTION_MAIN);
						ComponentName cn = new ComponentName("com.obbedor.wise.seller.manystores", "com.obbedor.wise.seller.activity.Splash");
						newIntent.setComponent(cn);
						newIntent.putExtra("IsPush", true);
						newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						startActivity(newIntent);
						finish();
						return;
					}
				}else{
					// Any other version mirrors this with the other package, and hands off when
					// from_version is "1".
					if(AppSession.getCurrent() == null 
							|| (AppSession.getCurrent() != null && !LoginActivity.hasLoggedIn)
							|| "1".equals(getResources().getString(R.string.from_version)))
					{
						Intent newIntent = new Intent(Intent.ACTION_MAIN);
						ComponentName cn = new ComponentName("com.obbedor.wise.seller", "com.obbedor.wise.seller.activity.Splash");
						newIntent.setComponent(cn);
						newIntent.putExtra("IsPush", true);
						newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						startActivity(newIntent);
						finish();
						return;
					}
				}
			}
			// Type 408 needs the view permission of menu 405, the business report whose title it
			// shares.
			if(!PermissionUtil.hasPermission(CommonUtil.getMenuPermission(405),PermissionUtil.VIEW)){
				CommonUtil.showToast(baseContext, "对不起，您无查看经营状况报告的权限", Toast.LENGTH_LONG);
				finish();
				return;
			}
		}
		setContentView(R.layout.report_tabs);
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.hideRightBtn();
		if(401 == reportType){
			titleBar.setTitle("进货报表");
		}else if(402 == reportType){
			titleBar.setTitle("销售报表");
		}else if(403 == reportType){
			titleBar.setTitle("库存状况");
		}else if(405 == reportType || 
				408 == reportType){
			titleBar.setTitle("经营状况报告");
		}else if(406 == reportType){
			titleBar.setTitle("利润报表");
		}else if(407 == reportType){
			titleBar.setTitle("员工业绩报表");
		}
		
		webView = (WebView)findViewById(R.id.report_web);
		// A fresh start requests the URL and waits for handle; after a restart the saved URL is
		// loaded directly and reportService stays null.
		if(savedInstanceState == null){
			reportService = new ReportService(baseAct);
			try {
				reportService.queryReportUrl(AppSession.getCurrent().getUserId(), AppSession.getCurrent().getSobId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			currentUrl = savedInstanceState.getString("NowUrl");
			 //获取视图设置对象   
	        WebSettings webSettings = webView.getSettings();  
	          
	        //使用javaScript  
	        webSettings.setJavaScriptEnabled(true);  
	        // 设置WebView是否支持使用屏幕控件或手势进行缩放，默认是true，支持缩放  
	        webSettings.setSupportZoom(true);  
	          
	        //设置内置的缩放控件。若为false，则该WebView不可缩放（需要setSupportZoom(true)才能生效 ）  
	        webSettings.setBuiltInZoomControls(true);  
	        webView.loadUrl(currentUrl);
	        // The text after "?" becomes the parameter string: "p?a=1&b=2" gives "a=1&b=2"; with
	        // no "?" indexOf is -1, so the whole URL is kept.
	        String param = currentUrl.substring(currentUrl.indexOf("?")+1);
	        webView.setWebViewClient(new RestoredPageWebViewClient(this, param));
		}
		titleBar.setBtnLeftOnClickListener(new ReportBackListener(this));
	}

	@Override
	public final void handle(Object result, MessageType showType) {
		try {
			if(result instanceof ServerResponse){
				ServerResponse data = (ServerResponse) result;
				JSONObject serviceResult = data.getData();
				// The response wraps a "serviceResult" object carrying the success flag and Url;
				// on failure nothing is loaded.
				JSONObject jData = serviceResult.getJSONObject("serviceResult");
				if(jData.getBoolean(ServerResponse.IS_SUCCESS_KEY)){
					reportUrl = jData.getString("Url");
					
					// Each known type appends its own PageUrl; any other type, such as 404, loads
					// the base Url unchanged.
					if(401 == reportType){
						reportUrl = reportUrl + "&PageUrl=MobileBuyReport/BuyIndexInit.htm&BaseType=bill";
					}else if(402 == reportType){
						reportUrl = reportUrl + "&PageUrl=MobileSaleReport/SaleIndexInit.htm&BaseType=bill";
					}else if(403 == reportType){
						reportUrl = reportUrl + "&PageUrl=MobileStoreReport/StoreIndexInit.htm&BaseType=bill";
					}else if(405 == reportType){
						reportUrl = reportUrl + "&PageUrl=MobileOverviewReport/OverviewIndexInit.htm&BaseType=bill";
					}else if(406 == reportType){
						reportUrl = reportUrl + "&PageUrl=MobileProfitReport/ProfitIndexInit.htm&BaseType=bill";
					}else if(407 == reportType){
						reportUrl = reportUrl + "&PageUrl=MobilePerformanceReport/PerformanceIndexInit.htm&BaseType=bill";
					}else if(408 == reportType){
						reportUrl = reportUrl + "&PageUrl=MobileOverviewReport/PushViewInit.htm&BaseType=bill";
					}
					// The parameters are taken after PageUrl and BaseType are appended, so later
					// pages opened without a query string get them too.
					String param = reportUrl.substring(reportUrl.indexOf("?")+1);

					LogUtil.debug("Report", param);
					 //获取视图设置对象   
			        WebSettings webSettings = webView.getSettings();  
			          
			        //使用javaScript  
			        webSettings.setJavaScriptEnabled(true);  
			        // 设置WebView是否支持使用屏幕控件或手势进行缩放，默认是true，支持缩放  
			        webSettings.setSupportZoom(true);  
			          
			        //设置内置的缩放控件。若为false，则该WebView不可缩放（需要setSupportZoom(true)才能生效 ）  
			        webSettings.setBuiltInZoomControls(true);
			        webView.setVerticalScrollBarEnabled(false);
			        webView.setVerticalScrollbarOverlay(false);
			        webView.setHorizontalScrollBarEnabled(false);
					webView.setHorizontalScrollbarOverlay(false);
					webView.loadUrl(reportUrl);
					// Recorded so a restart reopens this page.
					currentUrl = reportUrl;
					webView.setWebViewClient(new ReportWebViewClient(this, param));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The title bar is hidden in landscape to give the page the full height.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			titleBar.setVisibility(View.GONE);
		}else{
			titleBar.setVisibility(View.VISIBLE);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 如果是由推送进来的
		if(keyCode == KeyEvent.KEYCODE_BACK && getIntent().hasExtra("IsPush")){
			Intent intent = new Intent();
			
			if(AppSession.getCurrent().isLogin()){
				intent.setClass(ReportActivity.this, Main_Menu_Class);
			}else{
				intent.setAction(AppConstants.LOGIN_ACTION);
			}

			// Passes LoginActivity.isShow on under the name "Is_show".
			intent.putExtra("Is_show", LoginActivity.isShow);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("NowUrl", currentUrl);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Keeps the report's pages in the web view; a page opened without a query string gets the report's
	 * parameters (the account's query string), and the page shown is remembered for a restart.
	 */
	static class ReportWebViewClient extends WebViewClient {
		final ReportActivity activity;
		final String param;

		ReportWebViewClient(ReportActivity activity, String param) {
			this.activity = activity;
			this.param = param;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only a URL without its own query string gets the report parameters: "q.htm" with
			// param "a=1" becomes "q.htm?a=1".
			if (url.indexOf("?") < 0 && param.length() > 0)
				url = url + "?" + param;
			// Recording the page here lets a restart reopen the page the user went to, not the
			// first report page.
			activity.currentUrl = url;
			view.loadUrl(url);
			// Returning true means this client loads the page itself in the same view instead of
			// passing it to another app.
			return true;
		}
	}

	/** The same for the page restored after a restart. */
	static class RestoredPageWebViewClient extends ReportWebViewClient {
		/**
		 * Built from the saved URL's parameters, so links behave as they did before the restart.
		 */
		RestoredPageWebViewClient(ReportActivity activity, String param) {
			super(activity, param);
		}
	}

	/** The back button: back to the report's previous page, or out of the report. */
	static class ReportBackListener implements View.OnClickListener {
		final ReportActivity activity;

		ReportBackListener(ReportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Back in the title bar steps back through the page history first and only closes the
			// activity on the first page.
			if (activity.webView.canGoBack())
				activity.webView.goBack();
			else
				activity.finish();
		}
	}
}
