package com.obbedor.app.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.LogUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地搜索历史数据库
 * Its own SQLite file in the app's files folder, kept for every account on the device. The file is
 * made from its SQL script in the assets when it does not exist yet.
 */
public class DbManager {
	private static final String TAG = "DbManager";
	public static final String DB_NAME = "localHistory.db";
	public static final String SCHEMA_ASSET = "local_history_schema.sql";

	private static Context context = null;
	private static SQLiteDatabase db = null;

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
		getDb();
	}

	private static synchronized SQLiteDatabase getDb() {
		if (db != null && db.isOpen())
			return db;
		if (context == null)
			context = BaseActivity.baseContext.getApplicationContext();
		File file = new File(context.getFilesDir(), DB_NAME);
		boolean isNew = !file.exists();
		file.getParentFile().mkdirs();
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		if (isNew) {
			DbConfig.runScript(db, context, SCHEMA_ASSET);
		}
		return db;
	}

	static synchronized void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	public static void execSql(String sql) {
		LogUtil.debug(TAG, sql);
		getDb().execSQL(sql);
	}

	/** 所有行 */
	public static JSONArray queryJSONArray(String sql, String[] args) throws JSONException {
		return DbConfig.queryRows(getDb(), sql, args);
	}

	/** 第一行，没有数据时为null */
	public static JSONObject queryJSONObject(String sql, String[] args) throws JSONException {
		return DbConfig.queryRow(getDb(), sql, args);
	}
}
