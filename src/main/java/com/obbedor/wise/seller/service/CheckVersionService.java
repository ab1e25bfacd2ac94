/*
 * Sends four version and content checks to the server through remote, each under its own tag; only
 * the app version request adds a value read from the device, the installed version name.
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;

import org.json.JSONException;

/**
 * 版本检查
 * Asks the server about a newer app, the Lua business script, the slide-menu activity and the
 * splash picture. Splash compares the answers' actions with these literal names.
 */
public class CheckVersionService extends BaseService {
	private static final String ACT_MOBILE_VERSION = "CheckVersionBusiness.GetMobileVersion";
	private static final String ACT_MENU_ACTIVITY = "CheckVersionBusiness.GetMenuActivity";
	private static final String ACT_ACTIVITY_SPLASH = "CheckVersionBusiness.GetActivitySplash";
	private static final String ACT_LUA_VERSION = "CheckVersionBusiness.CheckLuaVersion";

	public CheckVersionService(BaseActivity activity) {
		super(activity);
	}

	public void getMobileVersion(String deviceId) throws JSONException {
		// ClientType is fixed to "A" here, while checkLuaVersion takes its ClientType from the
		// caller.
		remote(ACT_MOBILE_VERSION, Params.of("DeviceId", deviceId, "ClientType", "A", "AppVersion", appVersion()));
	}

	public void getMenuActivity(String deviceId) throws JSONException {
		remote(ACT_MENU_ACTIVITY, Params.of("DeviceId", deviceId));
	}

	public void getActivitySplash(String clientInfo, String deviceId) throws JSONException {
		remote(ACT_ACTIVITY_SPLASH, Params.of("ClientInfo", clientInfo, "DeviceId", deviceId));
	}

	public void checkLuaVersion(String clientType, String luaVersion) throws JSONException {
		remote(ACT_LUA_VERSION, Params.of("ClientType", clientType, "LuaVersion", luaVersion));
	}

	/** 本应用的版本名 */
	private String appVersion() {
		// Any failure in the package lookup yields an empty version name, so the version request
		// is still sent instead of throwing.
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
