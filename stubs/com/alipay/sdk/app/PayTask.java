// Stand-in for the Alipay SDK (no package is served). No Alipay app or server can be reached from
// this build, so every pay request ends unpaid: the answer is the SDK's "cancelled" status 6001.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	/** The SDK's result string: resultStatus={..};result={..};memo={..}. */
	public String pay(String payInfo, boolean isShowPayLoading) {
		return "resultStatus={6001};result={};memo={支付未完成}";
	}
}
