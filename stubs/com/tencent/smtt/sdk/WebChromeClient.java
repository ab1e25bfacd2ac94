// Stand-in for the Tencent X5 web view SDK (no package is served): browser UI events, handed on
// from android.webkit.WebChromeClient by WebView.setWebChromeClient.
package com.tencent.smtt.sdk;

import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.JsResult;

public class WebChromeClient {

	/** false: the web view shows the alert itself. */
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		return false;
	}

	/** false: no chooser is shown and the page gets no file. */
	public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
		return false;
	}

	/** The page's file input request, as android.webkit gave it. */
	public static class FileChooserParams {
		final android.webkit.WebChromeClient.FileChooserParams params;

		FileChooserParams(android.webkit.WebChromeClient.FileChooserParams params) {
			this.params = params;
		}
	}
}
