/*
 * Asks the server through remote for share links, with one action per kind of bill plus one for a
 * client's statement. The answer comes back under the constant of the call that was made.
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;

import org.json.JSONException;

/**
 * 单据分享
 * Asks the server for a public link (with a view password) to a synced bill or to a client's
 * statement, to send to the client.
 */
public class BillRequester extends BaseService {
	/**
	 * Screens tell the answers apart by these constants; each one names the server action that was
	 * called.
	 */
	public static final String STATEMENT = "ShareBusiness.GenStatementLink";
	public static final String SALE_ORDER = "ShareBusiness.GenSaleLink";
	public static final String SALE_RETURN = "ShareBusiness.GenSaleReturnLink";
	public static final String PURCHASE_ORDER = "ShareBusiness.GenBuyLink";
	public static final String PURCHASE_RETURN = "ShareBusiness.GenBuyReturnLink";

	public BillRequester(BaseActivity activity) {
		super(activity);
	}

	/**
	 * radType is sent as a number and isOverduePay as a boolean, while the two dates go as the
	 * given strings under StartDate and EndDate.
	 */
	public void requestStatementLink(String clientId, int radType, String startDate, String endDate,
			boolean isOverduePay) throws JSONException {
		remote(STATEMENT, Params.of("ClientId", clientId, "RadType", radType, "StartDate", startDate, "EndDate", endDate,
				"IsOverduePay", isOverduePay));
	}

	public void requestSaleLink(String busiId) throws JSONException {
		remote(SALE_ORDER, Params.of("BusiId", busiId));
	}

	public void requestSaleReturnLink(String busiId) throws JSONException {
		remote(SALE_RETURN, Params.of("BusiId", busiId));
	}

	public void requestPurchaseLink(String busiId) throws JSONException {
		remote(PURCHASE_ORDER, Params.of("BusiId", busiId));
	}

	public void requestPurchaseReturnLink(String busiId) throws JSONException {
		remote(PURCHASE_RETURN, Params.of("BusiId", busiId));
	}
}
