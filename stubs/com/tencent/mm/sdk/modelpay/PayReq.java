// Stand-in for the WeChat SDK (no package is served): a pay request, as the pay screens fill it.
package com.tencent.mm.sdk.modelpay;

public class PayReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
	public String extData;
}
