// Stand-in for the Tencent X5 web view SDK (no package is served). As the X5 one, it is a
// FrameLayout holding the page view; here that is always the system android.webkit.WebView, and
// each call and client is handed on to it.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.JsResult;

public class WebView extends android.widget.FrameLayout {

	private final android.webkit.WebView webView;
	private final WebSettings settings;

	public WebView(Context context) {
		super(context);
		webView = new android.webkit.WebView(context);
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		settings = new WebSettings(webView.getSettings());
	}

	public WebSettings getSettings() {
		return settings;
	}

	/** The X5 core's own view; there is no X5 core here (the system web view is used), so null. */
	public View getX5WebViewExtension() {
		return null;
	}

	public static void setWebContentsDebuggingEnabled(boolean enabled) {
		android.webkit.WebView.setWebContentsDebuggingEnabled(enabled);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public void reload() {
		webView.reload();
	}

	public void evaluateJavascript(String script, android.webkit.ValueCallback<String> resultCallback) {
		webView.evaluateJavascript(script, resultCallback);
	}

	public void addJavascriptInterface(Object object, String name) {
		webView.addJavascriptInterface(object, name);
	}

	public void setWebViewClient(final WebViewClient client) {
		webView.setWebViewClient(new android.webkit.WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				return client.shouldOverrideUrlLoading(WebView.this, url);
			}

			@Override
			public void onPageFinished(android.webkit.WebView view, String url) {
				client.onPageFinished(WebView.this, url);
			}
		});
	}

	public void setWebChromeClient(final WebChromeClient client) {
		webView.setWebChromeClient(new android.webkit.WebChromeClient() {
			@Override
			public boolean onJsAlert(android.webkit.WebView view, String url, String message, final android.webkit.JsResult result) {
				return client.onJsAlert(WebView.this, url, message, new JsResult() {
					@Override
					public void confirm() {
						result.confirm();
					}

					@Override
					public void cancel() {
						result.cancel();
					}
				});
			}

			@Override
			public boolean onShowFileChooser(android.webkit.WebView view, final android.webkit.ValueCallback<Uri[]> filePathCallback,
					FileChooserParams params) {
				return client.onShowFileChooser(WebView.this, new ValueCallback<Uri[]>() {
					@Override
					public void onReceiveValue(Uri[] value) {
						filePathCallback.onReceiveValue(value);
					}
				}, new WebChromeClient.FileChooserParams(params));
			}
		});
	}
}
