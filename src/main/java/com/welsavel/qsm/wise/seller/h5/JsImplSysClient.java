package com.welsavel.qsm.wise.seller.h5;

import android.webkit.JavascriptInterface;

/**
 * The page's window.SysClientJs: the page names its callback function and back-key listener, which
 * the web screen then calls (CommonBus).
 */
public class JsImplSysClient {
	private final CommonBus bus;

	public JsImplSysClient(CommonBus bus) {
		this.bus = bus;
	}

	@JavascriptInterface
	public void setJsFunctionName(String name) {
		bus.setJsFunctionName(name);
	}

	@JavascriptInterface
	public void setBackListenerName(String name) {
		bus.setBackListenerName(name);
	}
}
