// Stand-in for the Tencent X5 web view SDK (no package is served): the answer to a page's
// alert/confirm, handed on to android.webkit.JsResult.
package com.tencent.smtt.export.external.interfaces;

public interface JsResult {

	void confirm();

	void cancel();
}
