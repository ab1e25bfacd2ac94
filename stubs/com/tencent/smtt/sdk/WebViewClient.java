// Stand-in for the Tencent X5 web view SDK (no package is served): page events, handed on from
// android.webkit.WebViewClient by WebView.setWebViewClient.
package com.tencent.smtt.sdk;

public class WebViewClient {

	/** false: the web view loads the url itself. */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	public void onPageFinished(WebView view, String url) {
	}
}
