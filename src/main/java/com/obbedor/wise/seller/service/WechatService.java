package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;

import org.json.JSONException;

/**
 * 微信支付
 * Asks the server to sign an order of the paid service for WeChat pay. The answer carries STATUS
 * ("1" = signed) and the pay request's fields, or MSG.
 */
public class WechatService extends BaseService {
	public static final String TYPE_WECHAT_ORDER = "OrderBusiness.WechatSign";
	public static final String ACTION_WX_SIGN = TYPE_WECHAT_ORDER;

	public WechatService(BaseActivity activity) {
		super(activity);
	}

	public void requestWechatOrder(String orderUrl, String ownerId, String orderNo, String subject, String body,
			String amount, String appType) throws JSONException {
		requestSign(orderUrl, ownerId, orderNo, subject, body, amount, appType);
	}

	public void requestSign(String orderUrl, String ownerId, String orderNo, String subject, String body,
			String amount, String appType) throws JSONException {
		remote(ACTION_WX_SIGN, Params.of("OwnerId", ownerId, "OrderNo", orderNo, "Subject", subject, "Body", body,
				"Amount", amount, "AppType", appType));
	}
}
