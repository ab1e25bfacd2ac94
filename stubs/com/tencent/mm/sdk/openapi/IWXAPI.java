// Stand-in for the WeChat SDK (no package is served): the calls the pay screens make.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** The API level of the installed WeChat app, 0 without one. */
	int getWXAppSupportAPI();

	/** Hands the request to the WeChat app; false when it was not handed on. */
	boolean sendReq(PayReq req);
}
