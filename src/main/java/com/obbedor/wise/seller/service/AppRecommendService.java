/*
 * Sends a set of config look-ups through one private dispatcher that tells a config code from an
 * id by its characters. Config reads and saves run on the account's database through
 * CommonLDBusiness and local. App lists, activity pictures, device info, password, push setting
 * and logo go to the server through remote. Every answer comes back to the activity as a
 * ServerResponse under the action used.
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.localdb.CommonLDBusiness;

import org.json.JSONException;

/**
 * 推荐应用与系统配置
 * Recommended apps, activities and device info come from the server; the account's system
 * configs (cp_sys_config) are read and saved locally. A config query given a config code answers
 * "SystemConfig.SysConfigValue" with that config; given an id (the contact's, user's or account's)
 * it answers "SystemConfig.SysConfig" with the account's negative-stock setting.
 */
public class AppRecommendService extends BaseService {
	private static final String ACT_SYS_CONFIG = "SystemConfig.SysConfig";
	private static final String ACT_SYS_CONFIG_VALUE = "SystemConfig.SysConfigValue";
	private static final String ACT_AUTO_RECEIVE = "SystemConfig.SysConfigValueAutoCompleteSaleReceAmt";
	private static final String AUTO_RECEIVE_CODE = "AutoCompleteSaleReceAmt";
	private static final String NEGATIVE_STOCK_CODE = "IsAllowNegativeInventory";

	public AppRecommendService(BaseActivity activity) {
		super(activity);
	}

	/** Config codes are words; ids are GUIDs or numbers. */
	private void config(String codeOrId) {
		// Worked cases: "AutoCompleteSaleReceAmt" is checked first and answers under
		// ACT_AUTO_RECEIVE with its own business method. "PriceDecimalDigits" is all letters, so
		// it answers under ACT_SYS_CONFIG_VALUE with that code. "42", a GUID with digits or
		// hyphens, an empty string or null all fall to the last branch. That branch asks for
		// IsAllowNegativeInventory and does not send the given value at all.
		if (AUTO_RECEIVE_CODE.equals(codeOrId))
			local(ACT_AUTO_RECEIVE, new CommonLDBusiness(), "sysConfigForAutoCompleteSaleReceAmt", Params.of("ConfigCode", codeOrId));
		else if (codeOrId != null && codeOrId.matches("[A-Za-z]+"))
			local(ACT_SYS_CONFIG_VALUE, new CommonLDBusiness(), "sysConfig", Params.of("ConfigCode", codeOrId));
		else
			local(ACT_SYS_CONFIG, new CommonLDBusiness(), "sysConfig", Params.of("ConfigCode", NEGATIVE_STOCK_CODE));
	}

	/**
	 * This method and the seven below it pass their one argument straight to config. An id made
	 * only of letters would therefore be read as a config code.
	 */
	public void queryConfig(String codeOrContactId) throws JSONException {
		config(codeOrContactId);
	}

	public void queryConfigValue(String configCode) throws JSONException {
		config(configCode);
	}

	public void queryConfigValueByCode(String configCode) throws JSONException {
		config(configCode);
	}

	public void querySysConfig(String codeOrId) {
		config(codeOrId);
	}

	public void querySysConfigValue(String configCode) throws JSONException {
		config(configCode);
	}

	public void queryRecommend(String userId) throws JSONException {
		config(userId);
	}

	public void recommend(String contactId) throws JSONException {
		config(contactId);
	}

	public void loadBranches(String accountId) throws JSONException {
		config(accountId);
	}

	/** 是否主账套 */
	public void loadConfig() throws JSONException {
		local("SystemConfig.IsRoot", new CommonLDBusiness(), "queryIsRoot", Params.of());
	}

	/**
	 * Both saveSysConfig overloads call the same saveSysConfig business method but answer under
	 * different actions. This one answers under SaveSysConfigValue; the three-argument one answers
	 * under SetSysConfig and also sends ConfigName.
	 */
	public void saveSysConfig(String configCode, String configValue) throws JSONException {
		local("SystemConfig.SaveSysConfigValue", new CommonLDBusiness(), "saveSysConfig",
				Params.of("ConfigCode", configCode, "ConfigValue", configValue));
	}

	public void saveSysConfig(String configCode, String configValue, String configName) throws JSONException {
		local("SystemConfig.SetSysConfig", new CommonLDBusiness(), "saveSysConfig",
				Params.of("ConfigCode", configCode, "ConfigValue", configValue, "ConfigName", configName));
	}

	public void queryRecommendAppList(String packageName) throws JSONException {
		remote("SystemConfig.GetRecommendAppList", Params.of("PackageName", packageName));
	}

	public void queryActivityList(String clientId) throws JSONException {
		remote("SystemConfig.GetActivityList", Params.of("ClientId", clientId));
	}

	/**
	 * Uses the same server action as queryActivityList, with RequestUri instead of ClientId, so
	 * both answers arrive named SystemConfig.GetActivityList.
	 */
	public void queryRecommendContent(String requestUri) throws JSONException {
		remote("SystemConfig.GetActivityList", Params.of("RequestUri", requestUri));
	}

	public void queryRecommendMenu(String requestUri) throws JSONException {
		remote("CheckVersionBusiness.GetMenuActivity", Params.of("RequestUri", requestUri));
	}

	public void uploadDeviceInfo(String deviceId) throws JSONException {
		// The user id is read from AppSession on the calling thread when the params are built, not
		// later when the background request runs.
		remote("SystemConfig.UploadDeviceInfo", Params.of("DeviceId", deviceId, "UserId", AppSession.getInstance().getUserId()));
	}

	public void updatePassword(String userId, String oldPassword, String newPassword) throws JSONException {
		remote("User.UpdatePassword", Params.of("UserId", userId, "OldPassword", oldPassword, "NewPassword", newPassword));
	}

	public void updateUserPush(String isPush) throws JSONException {
		remote("SystemConfig.updateuserPush", Params.of("UserId", AppSession.getInstance().getUserId(), "IsPush", isPush));
	}

	public void uploadCompanyLogo(String contactId, String logo) throws JSONException {
		remote("SystemConfig.UploadContactLogo", Params.of("ContactId", contactId, "ContactLogo", logo));
	}

	/** The user tapped a recommended app's download button. */
	public void recordAppClick(String appId) throws JSONException {
		remote("SystemConfig.RecommendAppClickRecord", Params.of("RecAppId", appId));
	}
}
