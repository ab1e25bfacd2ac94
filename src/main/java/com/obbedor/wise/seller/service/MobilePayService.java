/*
 * Each method sends one pay action to the app's server through BaseService.remote, with the sale's
 * id as BusinessId, or the session's ContactId for the end date. Every payUrl argument is ignored.
 * Several methods only forward to another, and several constants share a string, so a screen has
 * to match answers by the string that was actually sent.
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.AppSession;

import org.json.JSONException;

/**
 * 移动支付
 * A sale paid by Alipay or WeChat through the pay server: sign a QR code order, pay with the
 * customer's scanned code, read and close the order, and the account's pay-service end date.
 * The payUrl argument names the pay server in the screens; the requests go to the app's server.
 */
public class MobilePayService extends BaseService {
	/** 支付订单状态 */
	public static final String ACTION_ORDER_STATUS = "MobilePayBusiness.QueryOrderStatus";
	/**
	 * These two aliases and the action itself are one string, so queryOrder, queryOrderStatus and
	 * queryPayStatus all answer as "MobilePayBusiness.QueryOrderStatus".
	 */
	public static final String ACT_QUERY_ORDER_STATUS = ACTION_ORDER_STATUS;
	public static final String ACT_QUERY_PAY_STATUS = ACTION_ORDER_STATUS;
	/** 关闭前检查订单状态 */
	public static final String ACT_CHECK_ORDER_STATUS = "MobilePayBusiness.CheckOrderStatus";
	public static final String ACTION_CLOSE_ORDER_CHECK = ACT_CHECK_ORDER_STATUS;
	public static final String ACT_CLOSE_ORDER = "MobilePayBusiness.CloseOrder";
	/** 扫码付款 */
	public static final String ACTION_SCAN_PAY = "MobilePayBusiness.ScanPay";
	/**
	 * Despite its name, this equals the scan-pay action: answers to scanPay and pay arrive under
	 * it, not answers to queryPayStatus.
	 */
	public static final String QUERY_PAY_STATUS = ACTION_SCAN_PAY;
	public static final String ACT_SIGN_PAY_ORDER = "MobilePayBusiness.SignPayOrder";
	/** 付费到期 */
	public static final String ACTION_PAY_END_DATE = "MobilePayBusiness.QueryPayEndDate";
	public static final String ACT_QUERY_PAY_END_STATE = ACTION_PAY_END_DATE;
	public static final String ACTION_QUERY_PAY = "MobilePayBusiness.QueryPay";
	/**
	 * Used only by prepareSalePay, so screens cannot compare its answer against a public constant.
	 */
	private static final String ACT_PREPARE_SALE_PAY = "MobilePayBusiness.PrepareSalePay";

	public MobilePayService(BaseActivity activity) {
		super(activity);
	}

	/**
	 * saleId is sent as BusinessId; payUrl does not reach the request.
	 */
	public void queryOrder(String payUrl, String saleId) throws JSONException {
		remote(ACTION_ORDER_STATUS, Params.of("BusinessId", saleId));
	}

	public void queryOrderStatus(String payUrl, String saleId) throws JSONException {
		queryOrder(payUrl, saleId);
	}

	/**
	 * The answer comes as ACTION_ORDER_STATUS (also ACT_QUERY_PAY_STATUS), never as
	 * QUERY_PAY_STATUS.
	 */
	public void queryPayStatus(String payUrl, String busiId) throws JSONException {
		queryOrder(payUrl, busiId);
	}

	public void checkOrderStatus(String payUrl, String saleId) throws JSONException {
		remote(ACT_CHECK_ORDER_STATUS, Params.of("BusinessId", saleId));
	}

	/**
	 * This sends only the check action, so its answer arrives as ACT_CHECK_ORDER_STATUS, equal to
	 * ACTION_CLOSE_ORDER_CHECK; closeOrder sends ACT_CLOSE_ORDER.
	 */
	public void cancelOrder(String payUrl, String saleId) throws JSONException {
		checkOrderStatus(payUrl, saleId);
	}

	public void closeOrder(String payUrl, String saleId) throws JSONException {
		remote(ACT_CLOSE_ORDER, Params.of("BusinessId", saleId));
	}

	/**
	 * No PayType is sent here, unlike signPayOrder and scanPay.
	 */
	public void prepareSalePay(String payUrl, String amount, String saleId, String businessType) throws JSONException {
		remote(ACT_PREPARE_SALE_PAY, Params.of("Amount", amount, "BusinessId", saleId, "BusinessType", businessType));
	}

	public void signPayOrder(String payUrl, String amount, String saleId, String payType, String businessType)
			throws JSONException {
		remote(ACT_SIGN_PAY_ORDER, Params.of("Amount", amount, "BusinessId", saleId, "PayType", payType,
				"BusinessType", businessType));
	}

	/**
	 * authCode is the code read from the customer's phone; it travels as AuthCode beside the
	 * fields signPayOrder sends.
	 */
	public void scanPay(String payUrl, String amount, String saleId, String payType, String businessType,
			String authCode) throws JSONException {
		remote(ACTION_SCAN_PAY, Params.of("Amount", amount, "BusinessId", saleId, "PayType", payType,
				"BusinessType", businessType, "AuthCode", authCode));
	}

	public void pay(String payUrl, String amount, String saleId, String payType, String businessType, String authCode)
			throws JSONException {
		scanPay(payUrl, amount, saleId, payType, businessType, authCode);
	}

	public void queryPayEnd(String payUrl) throws JSONException {
		// The contact is read from AppSession when the call is made, so it follows whoever is
		// logged in at that moment.
		remote(ACTION_PAY_END_DATE, Params.of("ContactId", AppSession.getInstance().getContactId()));
	}

	public void queryPayEndState(String payUrl) throws JSONException {
		queryPayEnd(payUrl);
	}
}
