/*
 * Sends the two server calls of sign-up: first a request for a verification code for a phone
 * number, then the registration that carries that code with the account details. The public tags
 * let a screen tell the two answers apart.
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;

import org.json.JSONException;

/**
 * 注册
 * Registers a new account on the server, after a verification code sent to the phone or mailbox.
 */
public class RegisterBusiness extends BaseService {
	public static final String REGISTER_TAG_RESEND = "User.SendRegisterCode";
	public static final String REGISTER_TAG_DONE = "User.Register";

	public RegisterBusiness(BaseActivity activity) {
		super(activity);
	}

	public void sendVeriCode(String userPhone) throws JSONException {
		remote(REGISTER_TAG_RESEND, Params.of("UserPhone", userPhone));
	}

	/**
	 * Password and rePassword both go to the server as given; nothing here compares them.
	 */
	public void register(String userPhone, String industryId, String password, String rePassword, String veriCode,
			String contactName, String linkMan, String linkTel, String inviteContactName) throws JSONException {
		remote(REGISTER_TAG_DONE, Params.of("UserPhone", userPhone, "IndustryId", industryId, "Password", password,
				"RePassword", rePassword, "VeriCode", veriCode, "ContactName", contactName, "LinkMan", linkMan,
				"LinkTel", linkTel, "InviteContactName", inviteContactName));
	}
}
