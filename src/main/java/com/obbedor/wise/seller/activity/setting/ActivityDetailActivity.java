/*
 * Shows an activity page in a WebView. The URL and the activity id come from intent extras, false
 * is stored under suffix plus the id through PermissionUtil.saveBoolean, JavaScript and zoom are
 * enabled, and links load inside the same view.
 */
package com.obbedor.wise.seller.activity.setting;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * 活动详情
 *
 */
public class ActivityDetailActivity extends BaseActivity {

	private void initWebView(){
		((TitleBarView)findViewById(R.id.titleBar)).setTitle("活动详情");
		WebView webView = (WebView) findViewById(R.id.activity_detail);
		String url = PermissionUtil.getIntentString(getIntent(),"ActivityUrl");
		String activityId = PermissionUtil.getIntentString(getIntent(),"ActivityId");
		// The key is the inherited suffix joined with the activity id. For example, id 17 gives
		// suffix + "17".
		PermissionUtil.saveBoolean(this,suffix+activityId,false);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true); 
		webSettings.setBuiltInZoomControls(true);
	    webView.loadUrl(url);
	    // The client is set after loadUrl, so links opened from this page stay in this view
	    // instead of an external browser.
	    webView.setWebViewClient(new ActivityDetailWebViewClient(this));
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        initWebView();
	}

	/**
	 * Links of the activity page open in the same web view.
	 */
	static class ActivityDetailWebViewClient extends WebViewClient {
		ActivityDetailActivity activity;

		ActivityDetailWebViewClient(ActivityDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			// Returning true after loading the URL itself tells the WebView the navigation is
			// already handled.
			return true;
		}
	}
}
