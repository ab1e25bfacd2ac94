package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;

import org.json.JSONException;

/**
 * 行业与注册
 * The server's list of industries a new account picks from, and the registration steps of the
 * register screens (the same server calls as RegisterBusiness).
 */
public class IndustryQuery extends BaseService {
	public static final String ACTION_QUERY_INDUSTRIES = "User.QueryIndustries";
	public static final String ACTION_SEND_CODE = RegisterBusiness.REGISTER_TAG_RESEND;
	public static final String ACTION_REGISTER = RegisterBusiness.REGISTER_TAG_DONE;

	public IndustryQuery(BaseActivity activity) {
		super(activity);
	}

	public void queryIndustries() throws JSONException {
		remote(ACTION_QUERY_INDUSTRIES, Params.of());
	}

	public void sendVeriCode(String userPhone) throws JSONException {
		new RegisterBusiness(activity).sendVeriCode(userPhone);
	}

	public void register(String userPhone, String industryId, String password, String rePassword, String veriCode,
			String contactName, String linkMan, String linkTel, String inviteContactName) throws JSONException {
		new RegisterBusiness(activity).register(userPhone, industryId, password, rePassword, veriCode, contactName,
				linkMan, linkTel, inviteContactName);
	}
}
