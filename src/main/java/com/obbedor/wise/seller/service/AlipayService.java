package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;

import org.json.JSONException;

/**
 * 支付宝支付
 * Asks the server to sign an order of the paid service for Alipay. The answer carries STATUS
 * ("1" = signed), sign and signData, or MSG.
 */
public class AlipayService extends BaseService {
	public static final String TYPE_ALIPAY_ORDER = "OrderBusiness.AlipaySign";
	public static final String ACTION_ALI_SIGN = TYPE_ALIPAY_ORDER;

	public AlipayService(BaseActivity activity) {
		super(activity);
	}

	public void requestAlipayOrder(String orderUrl, String ownerId, String orderNo, String subject, String body,
			String amount) throws JSONException {
		requestSign(orderUrl, ownerId, orderNo, subject, body, amount);
	}

	public void requestSign(String orderUrl, String ownerId, String orderNo, String subject, String body,
			String amount) throws JSONException {
		remote(ACTION_ALI_SIGN, Params.of("OwnerId", ownerId, "OrderNo", orderNo, "Subject", subject, "Body", body,
				"Amount", amount));
	}
}
