/*
 * Lazily made singleton for the current user's local settings: a push-tag suffix built from the
 * session, and the gesture password state from the user's sys_local_user row in the system
 * database.
 */
package com.obbedor.app.core.model;

import com.obbedor.app.core.db.DbConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前用户的本地设置
 */
public class AppPreferences {
	private static AppPreferences instance = null;

	public static synchronized AppPreferences getInstance() {
		if (instance == null)
			instance = new AppPreferences();
		return instance;
	}

	/** 推送标签的账户后缀：用户ID + 账套ID */
	public String getPushSuffix() {
		return AppSession.getInstance().getUserId() + AppSession.getInstance().getSobId();
	}

	/** 手势密码状态：0 关闭，其他 开启 */
	public int getPicPasswordState() {
		try {
			JSONObject row = DbConfig.queryFirstRow("select is_open_pic from sys_local_user where id = ?",
					new String[]{LocalUser.getInstance().getUserId()});
			// A missing row, a missing column or a read failure all count as 0, closed.
			return row == null ? 0 : row.optInt("is_open_pic", 0);
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
