// Stand-in for the Tencent X5 web view SDK (no package is served): the settings of the
// android.webkit.WebView inside WebView, each handed on.
package com.tencent.smtt.sdk;

public class WebSettings {

	public static final int LOAD_NO_CACHE = android.webkit.WebSettings.LOAD_NO_CACHE;

	private final android.webkit.WebSettings settings;

	WebSettings(android.webkit.WebSettings settings) {
		this.settings = settings;
	}

	public void setJavaScriptEnabled(boolean flag) {
		settings.setJavaScriptEnabled(flag);
	}

	public void setUseWideViewPort(boolean use) {
		settings.setUseWideViewPort(use);
	}

	public void setLoadWithOverviewMode(boolean overview) {
		settings.setLoadWithOverviewMode(overview);
	}

	public void setSupportZoom(boolean support) {
		settings.setSupportZoom(support);
	}

	public void setLoadsImagesAutomatically(boolean flag) {
		settings.setLoadsImagesAutomatically(flag);
	}

	public void setDomStorageEnabled(boolean flag) {
		settings.setDomStorageEnabled(flag);
	}

	public void setAllowFileAccess(boolean allow) {
		settings.setAllowFileAccess(allow);
	}

	public void setCacheMode(int mode) {
		settings.setCacheMode(mode);
	}

	public void setBlockNetworkImage(boolean flag) {
		settings.setBlockNetworkImage(flag);
	}
}
