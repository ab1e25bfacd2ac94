/*
 * Shows an invite page whose title and URL are read from the saved JSON "ActivitySlideMenuData".
 * The page's script reaches the app through a bridge named "seller". Bridge calls do not run on
 * the UI thread, so they post codes to timeHandler after 200 ms: 1 hides the popup, 2 shows it, 3
 * finishes, 4 goes back. The share popup sits over a gray layer that fades in and out.
 */
package com.obbedor.wise.seller.activity.setting;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.views.SharePopupWindow;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邀请同事
 *
 */
public class InviteActivity extends BaseActivity implements View.OnClickListener{
	
	ImageView grayBg = null;
	SharePopupWindow invitePopupWindow = null;
	WebView webView = null;
	String webloadUrl = "";
	/**
	 * Written by onPageStarted on the UI thread and read by getLoginInfo on the bridge thread;
	 * volatile makes the latest page visible to that thread.
	 */
	private volatile String currentPageUrl = "";
	
	/**
	 * Created on the main thread, so every code posted from the bridge is handled there. Code 1
	 * arrives 200 ms after the fade-out starts, so the layer is hidden once the fade ends.
	 */
	Handler timeHandler = new Handler(){
		@Override 
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){
				grayBg.setVisibility(View.GONE);
				invitePopupWindow.dismiss();
			}
			else if(msg.what == 2){
				webViewInvateOnClickListener();
			}
			else if(msg.what == 3){
				finish();
			}
			else if (msg.what == 4) {
				webView.goBack();
			}
		}
	};
	
	View.OnClickListener finishBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setPopupDismiss();
		}
	};
	/**
	 * Filled by the two-argument bridge call. While shareContent is empty the popup keeps its own
	 * content.
	 */
	private String shareContent = "";
	private String shareUrl = "";
	
	
	/**
	 * If the saved JSON cannot be parsed, the title stays unset and webloadUrl stays "", which is
	 * then loaded.
	 */
	private void initDate(){
		try {
			String activityData = PermissionUtil.getSavedString(InviteActivity.this, "ActivitySlideMenuData");
			JSONObject activityJson = new JSONObject(activityData);
			((TitleBarView)findViewById(R.id.titleBar)).setTitle(PermissionUtil.getJsonString(activityJson,"ActivityTitle"));
			webloadUrl = PermissionUtil.getJsonString(activityJson,"ActivityUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		grayBg = (ImageView)findViewById(R.id.gray_bg);
		grayBg.setOnClickListener(this);
		
		webView = (WebView)findViewById(R.id.invite_webview);
		webView.getSettings().setJavaScriptEnabled(true);
	    webView.addJavascriptInterface(new JavaScriptInterface(), "seller");
	    // Set before loading, so getLoginInfo accepts calls made before the first onPageStarted.
	    currentPageUrl = webloadUrl;
	    webView.loadUrl(webloadUrl);
	    webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				 view.loadUrl(url);
				 return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				currentPageUrl = url;
				super.onPageStarted(view, url, favicon);
			}
		});
	    
	}

	/**
	 * Compares hosts ignoring case, so hosts "Shop" and "shop" match. A page with no host, or a
	 * missing URL, gives false.
	 */
	private boolean isInvitePage(String url){
		if(url == null || webloadUrl == null){
			return false;
		}
		String pageHost = Uri.parse(url).getHost();
		String baseHost = Uri.parse(webloadUrl).getHost();
		return pageHost != null && pageHost.equalsIgnoreCase(baseHost);
	}

	class JavaScriptInterface {  

        /**
         * Off the start page's host it returns "{}". Otherwise it returns the session's login JSON
         * after removing "UserPerm".
         */
        public String getLoginInfo(){
        	if(!isInvitePage(currentPageUrl)){
        		return "{}";
        	}
        	JSONObject respJson = AppSession.getInstance().getLoginInfo();
        	respJson.remove("UserPerm");
        	return respJson.toString();
		}
	   
	    public void goBack(){
			timeHandler.sendEmptyMessageDelayed(4, 200);
	    } 
	   
	    public void callByJsForfinishActivity() {  
			timeHandler.sendEmptyMessageDelayed(3, 200);
	    }
	   
	    public void callByJsForShowDialog() {  
			timeHandler.sendEmptyMessageDelayed(2, 200);
	    }

		/**
		 * Stores the share text and link that webViewInvateOnClickListener hands to the popup.
		 */
		public void callByJsForShowDialog(String _shareContent,String _shareUrl) {
			shareContent = _shareContent;
			shareUrl = _shareUrl;
			timeHandler.sendEmptyMessageDelayed(2, 200);

		}
	}
	
	/**
	 * The 200 ms fade matches the 200 ms delay of code 1, so the popup closes when the gray layer
	 * has faded out.
	 */
	private void setGrayBgAlphaAnimation(boolean toShow){
		AnimationSet set = new AnimationSet(true);
		AlphaAnimation alphaAni = null;
		if(toShow){
			alphaAni = new AlphaAnimation(0.0f,1.0f);//渐变效果
		}
		else{
			alphaAni = new AlphaAnimation(1.0f,0.0f);//渐变效果
		}
		alphaAni.setDuration(200);
		set.addAnimation(alphaAni);
		grayBg.startAnimation(set);
	}
	
	final void setPopupDismiss(){
		setGrayBgAlphaAnimation(false);
		timeHandler.sendEmptyMessageDelayed(1, 200);
	}
	
	/**
	 * The popup is created once and reused, placed at the bottom centre with offset -10, -10, and
	 * the gray layer is shown and faded in behind it.
	 */
	final void webViewInvateOnClickListener(){
		if (invitePopupWindow == null){
			invitePopupWindow = new SharePopupWindow(this,finishBtnListener);
		}
		if(StringUtils.isNotEmpty(shareContent)){
			invitePopupWindow.setShareContent(shareContent,shareUrl);
		}
		invitePopupWindow.showAtLocation((View) findViewById(R.id.main_framelayout),  Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -10, -10);
		grayBg.setVisibility(View.VISIBLE);
		setGrayBgAlphaAnimation(true);
	}


	@Override 
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gray_bg:
			// A tap on the gray layer closes the popup only while it is showing.
			if(invitePopupWindow != null && invitePopupWindow.isShowing()){
				setPopupDismiss();
			}
			break;
		default:
			break;
		}
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.invite);
        initDate();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK){
			flag = true;
			if(invitePopupWindow != null && invitePopupWindow.isShowing()){
				setPopupDismiss();
			}else {
				// History is used only while the current page is not the start page by either its
				// URL or its original URL. Once back on the start page, back finishes the
				// activity.
				if(webView.canGoBack() && !webloadUrl.equals(webView.getUrl()) && !webloadUrl.equals(webView.getOriginalUrl())){
					webView.goBack();
				}else {
					finish();
				}
			}

		}
		else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
