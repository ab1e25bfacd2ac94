package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;

import org.json.JSONException;

/**
 * 找回密码
 * Sends a verification code to the account's phone or mailbox and resets its password with it,
 * both on the server.
 */
public class PasswordService extends BaseService {
	public static final String ACTION_SEND_VERI_CODE = "User.SendResetPasswordCode";
	public static final String ACTION_RESET_PASSWORD = "User.ResetPassword";

	public PasswordService(BaseActivity activity) {
		super(activity);
	}

	public void sendVeriCode(String userPhone) throws JSONException {
		remote(ACTION_SEND_VERI_CODE, Params.of("UserPhone", userPhone));
	}

	public void resetPassword(String userPhone, String veriCode, String password) throws JSONException {
		remote(ACTION_RESET_PASSWORD, Params.of("UserPhone", userPhone, "VeriCode", veriCode, "Password", password));
	}
}
