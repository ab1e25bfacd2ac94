package com.obbedor.wise.seller.views;

import android.content.Context;

import com.obbedor.app.core.db.DbConfig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The picture (pattern) password of a local user, kept in sys_local_user: is_open_pic says
 * whether it is on, login_pic holds the pattern's SHA-1 (cells 0 to 8, as LockPatternView gives
 * them).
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
		DbConfig.execSql("update sys_local_user set login_pic = ? where id = ?", new Object[]{hash(pattern), userId});
	}

	/**
	 * True when the pattern is the one saved for the user.
	 */
	public boolean checkPattern(byte[] pattern, String userId) {
		try {
			JSONObject row = DbConfig.queryFirstRow("select login_pic from sys_local_user where id = ?", new String[]{userId});
			return row != null && hash(pattern).equals(row.optString("login_pic"));
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	static String hash(byte[] pattern) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(pattern);
			StringBuilder text = new StringBuilder();
			for (byte b : digest)
				text.append(String.format("%02x", b & 0xff));
			return text.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
