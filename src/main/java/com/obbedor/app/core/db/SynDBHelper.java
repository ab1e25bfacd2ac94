package com.obbedor.app.core.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obbedor.app.core.common.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 同步下载的账套数据库
 * Reads a downloaded copy of the account's database so its rows can be merged into the account's
 * own database. Rows come out in the same form as DBHelper's.
 */
public class SynDBHelper {
	private static final String TAG = "SynDBHelper";
	private static SQLiteDatabase db = null;

	/**
	 * Opens the downloaded file read-only, closing the one opened before.
	 */
	public static synchronized void openDb(String dbFilePath) {
		close();
		db = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READONLY);
	}

	static synchronized void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/** 所有行 */
	public static JSONArray queryJSONArray(String sql, String[] args) throws JSONException {
		LogUtil.debug(TAG, sql);
		JSONArray rows = new JSONArray();
		Cursor cur = db.rawQuery(sql, args);
		try {
			while (cur.moveToNext()) {
				rows.put(DBHelper.queryJSONObject(cur));
			}
		} finally {
			cur.close();
		}
		return rows;
	}
}
