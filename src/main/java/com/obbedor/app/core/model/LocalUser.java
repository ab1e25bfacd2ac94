package com.obbedor.app.core.model;

import android.content.Context;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.security.PasswordEncryptor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本机用户
 * The device's current user: a row of sys_local_user. The row is kept in the login preferences
 * (LastLocalLoginInfo) so BaseActivity can take it up again after the process restarts.
 */
public class LocalUser {
	private static final String LOCAL_INFO_PREF = "LastLocalLoginInfo";

	private static LocalUser instance = null;

	private JSONObject userInfo = new JSONObject();

	public static synchronized LocalUser getInstance() {
		if (instance == null)
			instance = new LocalUser();
		return instance;
	}

	/** 取sys_local_user的一行为本机用户 */
	public void setUserInfo(JSONObject row) {
		userInfo = row == null ? new JSONObject() : row;
		BaseActivity.baseContext.getSharedPreferences(AppConstants.PREFS_LOGIN, Context.MODE_PRIVATE).edit()
				.putString(LOCAL_INFO_PREF, userInfo.toString()).commit();
	}

	public void setCurrentUser(JSONObject row) {
		setUserInfo(row);
	}

	/**
	 * No user is stored on the device: an empty user that logs in the given way.
	 */
	public void initDefault(int loginType) {
		userInfo = new JSONObject();
		try {
			userInfo.put("login_type", loginType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void clear() {
		userInfo = new JSONObject();
		BaseActivity.baseContext.getSharedPreferences(AppConstants.PREFS_LOGIN, Context.MODE_PRIVATE).edit()
				.remove(LOCAL_INFO_PREF).commit();
	}

	/** sys_local_user的id */
	public String getUserId() {
		return userInfo.optString("id", "");
	}

	public String getLoginName() {
		return userInfo.optString("login_name", "");
	}

	public int getLoginType() {
		return userInfo.optInt("login_type", 0);
	}

	public String getDeadLineDate() {
		return userInfo.optString(AppSession.DEAD_LINE, "");
	}

	public void setDeadLineDate(String deadLineDate) {
		try {
			userInfo.put(AppSession.DEAD_LINE, deadLineDate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The password as the gesture login sends it: encrypted with the gesture pattern as the key.
	 */
	public String encryptPassword(String password, String pic) {
		try {
			return new PasswordEncryptor(pic).encrypt(password);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
