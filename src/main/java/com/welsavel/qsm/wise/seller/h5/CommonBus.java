package com.welsavel.qsm.wise.seller.h5;

/**
 * What the page told the app through SysClientJs: the name of its function that takes the answers
 * of the app's pickers (scan, contacts), and of its back-key listener.
 */
public class CommonBus {
	private volatile String jsFunctionName = "";
	private volatile String backListenerName = "";

	public String getJsFunctionName() {
		return jsFunctionName;
	}

	public void setJsFunctionName(String jsFunctionName) {
		this.jsFunctionName = jsFunctionName;
	}

	public String getBackListenerName() {
		return backListenerName;
	}

	public void setBackListenerName(String backListenerName) {
		this.backListenerName = backListenerName;
	}
}
