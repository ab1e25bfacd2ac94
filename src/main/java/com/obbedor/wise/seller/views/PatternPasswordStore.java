package com.obbedor.wise.seller.views;

import android.content.Context;

import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.security.PasswordEncryptor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The picture (pattern) password of a local user, kept in sys_local_user: is_open_pic says
 * whether it is on, login_pic holds what the pattern login (LoginLDBusiness.localLogin, LoginType
 * 2) checks: the user's stored login_password encrypted twice with the pattern's text (cells 0 to
 * 8, as LockPatternView gives them, e.g. "0125") as the key.
 */
public class PatternPasswordStore {
	Context context;

	public PatternPasswordStore(Context context) {
		this.context = context;
	}

	/**
	 * Turns the picture password on (any state but 0) or off (0) for the user.
	 */
	public void save(int state, String userId) {
		DbConfig.execSql("update sys_local_user set is_open_pic = ? where id = ?", new Object[]{state, userId});
	}

	public void savePattern(byte[] pattern, String userId) {
		DbConfig.execSql("update sys_local_user set login_pic = ? where id = ?", new Object[]{hash(pattern, userId), userId});
	}

	/**
	 * True when the pattern is the one saved for the user.
	 */
	public boolean checkPattern(byte[] pattern, String userId) {
		try {
			JSONObject row = DbConfig.queryFirstRow("select login_pic from sys_local_user where id = ?", new String[]{userId});
			return row != null && hash(pattern, userId).equals(row.optString("login_pic"));
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The pattern's cells as text, e.g. "0125". */
	public static String toText(byte[] pattern) {
		StringBuilder text = new StringBuilder();
		for (byte b : pattern)
			text.append(b);
		return text.toString();
	}

	/** The login_password stored for the user: the pattern login sends it encrypted with the pattern. */
	public static String storedPassword(String userId) {
		try {
			JSONObject row = DbConfig.queryFirstRow("select login_password from sys_local_user where id = ?", new String[]{userId});
			return row == null ? "" : row.optString("login_password");
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}

	static String hash(byte[] pattern, String userId) {
		String pic = toText(pattern);
		try {
			return new PasswordEncryptor(pic).encrypt(new PasswordEncryptor(pic).encrypt(storedPassword(userId)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
