package com.obbedor.wise.seller.service;

import android.content.Context;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.localdb.LoginLDBusiness;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 * Logs in on the server while the network is up, else against the user stored on this device
 * (LoginLDBusiness.localLogin). The gesture login is always local: the server does not know the
 * gesture. Both answer ACTION_LOGIN with the login answer {IsSuccess, Message, Data}.
 */
public class LoginRequest extends BaseService {
	public static final String ACTION_LOGIN = "User.Login";
	public static final String LOGIN_ACTION = ACTION_LOGIN;

	private static LoginRequest instance = null;

	public LoginRequest(BaseActivity activity) {
		super(activity);
	}

	/** For the local business, which only reads saved answers. */
	public static synchronized LoginRequest getInstance() {
		if (instance == null)
			instance = new LoginRequest(null);
		return instance;
	}

	public void login(String userPhone, String password, String pic, int loginType, String deviceId) throws JSONException {
		JSONObject params = Params.of("UserPhone", userPhone, "password", password, "pic", pic, "LoginType", loginType,
				"DeviceId", deviceId);
		if (JoyinWiseApplication.getNetworkAvailable())
			remoteOrLocal(params);
		else
			local(ACTION_LOGIN, new LoginLDBusiness(), "localLogin", params);
	}

	/**
	 * Logs in on the server; when the server cannot be reached, the user saved on this device logs
	 * in locally, as without a network.
	 */
	private void remoteOrLocal(final JSONObject params) {
		executor.execute(new Runnable() {
			public void run() {
				JSONObject answer = request(ACTION_LOGIN, params);
				if (!answer.optBoolean(ServerResponse.IS_SUCCESS) && UNREACHABLE.equals(answer.optString(ServerResponse.MESSAGE)))
					answer = new LoginLDBusiness().localLogin(params);
				post(ACTION_LOGIN, answer);
			}
		});
	}

	/** 手势登录 */
	public void send(String userPhone, String password, String pic, int loginType, String deviceId) throws JSONException {
		local(ACTION_LOGIN, new LoginLDBusiness(), "localLogin", Params.of("UserPhone", userPhone, "password", password,
				"pic", pic, "LoginType", loginType, "DeviceId", deviceId));
	}

	/**
	 * The login answer this device saved at the user's last login on the server (LoginActivity
	 * keeps it under the login name), with IsDeadLine worked out again for today. Without one the
	 * answer is a failure: the user must log in online first.
	 */
	public JSONObject login(String userPhone) throws JSONException {
		String saved = BaseActivity.baseContext.getSharedPreferences(AppConstants.USER_INFO_PREFERENCES,
				Context.MODE_PRIVATE).getString(userPhone, "");
		if (saved.length() == 0)
			return failure("您的账户当前没有数据，请于联网状态下登录并同步数据。");
		JSONObject answer = new JSONObject(saved);
		JSONObject data = answer.getJSONObject(ServerResponse.DATA);
		String deadLine = DateUtil.formatDate(data.optString("DeadLineDate"));
		if (deadLine.length() > 0)
			data.put("IsDeadLine", deadLine.compareTo(DateUtil.formatDate(new Date())) < 0);
		answer.put(ServerResponse.IS_SUCCESS, true);
		return answer;
	}
}
