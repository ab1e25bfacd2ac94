package com.obbedor.app.core.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统数据库（本地用户、本地菜单、快捷菜单、数据库版本）
 * One SQLite file in the app's files folder, shared by every account on the device. When the file
 * does not exist yet it is made from the SQL script in the assets.
 */
public class DbConfig {
	private static final String TAG = "DbConfig";
	public static final String DB_NAME = "joyin_login_user_3.db";
	public static final String SCHEMA_ASSET = "sys_schema.sql";

	/** 应用文件目录，以"/"结尾；init之后是Context给出的真实目录 */
	public static String rootPath = DBHelper.PATH;
	public static String BASE_PATH = rootPath;

	private static Context context = null;
	private static SQLiteDatabase db = null;

	public static void init(Context ctx) {
		setContext(ctx);
		getDb();
	}

	private static void setContext(Context ctx) {
		context = ctx.getApplicationContext();
		rootPath = context.getFilesDir().getAbsolutePath() + "/";
		BASE_PATH = rootPath;
		DBHelper.PATH = rootPath;
	}

	/**
	 * Opens the database, making the file and its tables first when it does not exist.
	 */
	static synchronized SQLiteDatabase getDb() {
		if (db != null && db.isOpen())
			return db;
		if (context == null)
			setContext(BaseActivity.baseContext);
		File file = new File(rootPath + DB_NAME);
		boolean isNew = !file.exists();
		file.getParentFile().mkdirs();
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		if (isNew) {
			runScript(db, context, SCHEMA_ASSET);
		}
		return db;
	}

	/**
	 * Runs every statement of an SQL script in the assets, in one transaction.
	 */
	static void runScript(SQLiteDatabase database, Context ctx, String assetName) {
		try {
			InputStream is = ctx.getAssets().open(assetName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			is.close();
			database.beginTransaction();
			try {
				for (Iterator it = splitStatements(out.toString("UTF-8")).iterator(); it.hasNext();) {
					database.execSQL((String) it.next());
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (IOException e) {
			LogUtil.logError(TAG, "数据库脚本读取失败:" + assetName);
			e.printStackTrace();
		}
	}

	/**
	 * Splits a script on the semicolons that end statements. Semicolons inside quoted text and
	 * "--" comment lines are skipped.
	 */
	static List splitStatements(String script) {
		List statements = new ArrayList();
		StringBuilder current = new StringBuilder();
		boolean inQuote = false;
		int length = script.length();
		for (int i = 0; i < length; i++) {
			char c = script.charAt(i);
			if (!inQuote && c == '-' && i + 1 < length && script.charAt(i + 1) == '-') {
				while (i < length && script.charAt(i) != '\n')
					i++;
				continue;
			}
			if (c == '\'')
				inQuote = !inQuote;
			if (c == ';' && !inQuote) {
				if (current.toString().trim().length() > 0)
					statements.add(current.toString().trim());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		if (current.toString().trim().length() > 0)
			statements.add(current.toString().trim());
		return statements;
	}

	/**
	 * A row as JSON. Every column is present: NULL becomes "", so a caller can test for a column
	 * with has() even on an empty value.
	 */
	static JSONObject rowToJson(Cursor cur) throws JSONException {
		JSONObject row = new JSONObject();
		String[] names = cur.getColumnNames();
		for (int i = 0; i < names.length; i++) {
			switch (cur.getType(i)) {
				case Cursor.FIELD_TYPE_NULL:
					row.put(names[i], "");
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					row.put(names[i], cur.getLong(i));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					row.put(names[i], cur.getDouble(i));
					break;
				default:
					row.put(names[i], cur.getString(i));
			}
		}
		return row;
	}

	static JSONArray queryRows(SQLiteDatabase database, String sql, String[] args) throws JSONException {
		LogUtil.debug(TAG, sql);
		JSONArray rows = new JSONArray();
		Cursor cur = database.rawQuery(sql, args);
		try {
			while (cur.moveToNext()) {
				rows.put(rowToJson(cur));
			}
		} finally {
			cur.close();
		}
		return rows;
	}

	static JSONObject queryRow(SQLiteDatabase database, String sql, String[] args) throws JSONException {
		LogUtil.debug(TAG, sql);
		Cursor cur = database.rawQuery(sql, args);
		try {
			if (cur.moveToNext())
				return rowToJson(cur);
		} finally {
			cur.close();
		}
		return null;
	}

	/** 所有行 */
	public static JSONArray query(String sql, String[] args) throws JSONException {
		return queryRows(getDb(), sql, args);
	}

	public static JSONArray queryArray(String sql, String[] args) throws JSONException {
		return query(sql, args);
	}

	public static JSONArray querySql(String sql, String[] args) throws JSONException {
		return query(sql, args);
	}

	/** 第一行，没有数据时为null */
	public static JSONObject queryFirstRow(String sql, String[] args) throws JSONException {
		return queryRow(getDb(), sql, args);
	}

	public static JSONObject queryFirst(String sql, String[] args) throws JSONException {
		return queryFirstRow(sql, args);
	}

	public static JSONObject queryForJson(String sql, String[] args) throws JSONException {
		return queryFirstRow(sql, args);
	}

	public static JSONObject queryObject(String sql, String[] args) throws JSONException {
		return queryFirstRow(sql, args);
	}

	public static JSONObject querySingle(String sql, String[] args) throws JSONException {
		return queryFirstRow(sql, args);
	}

	/**
	 * The first row, or null when there is none or the query fails.
	 */
	public static JSONObject queryOne(String sql, String[] args) {
		try {
			return queryFirstRow(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static JSONObject queryJSONObject(String sql, String[] args) {
		return queryOne(sql, args);
	}

	/** 执行一条语句 */
	public static void execSql(String sql) {
		LogUtil.debug(TAG, sql);
		getDb().execSQL(sql);
	}

	/** 执行一条带参数的语句 */
	public static void execSql(String sql, Object[] args) {
		LogUtil.debug(TAG, sql);
		getDb().execSQL(sql, args);
	}

	public static void execSQL(String sql) {
		execSql(sql);
	}

	public static void execute(String sql) {
		execSql(sql);
	}

	/**
	 * Runs the statements in one transaction: either all are kept or, when one fails, none.
	 */
	public static void execSqlBatch(List<String> sqls) {
		SQLiteDatabase database = getDb();
		database.beginTransaction();
		try {
			for (String sql : sqls) {
				LogUtil.debug(TAG, sql);
				database.execSQL(sql);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public static void execSQLList(List<String> sqls) {
		execSqlBatch(sqls);
	}

	public static void executeBatch(List<String> sqls) {
		execSqlBatch(sqls);
	}

	/**
	 * Closes the system databases. They open again on their next use.
	 */
	public static synchronized void closeAll(Context ctx) {
		if (db != null) {
			db.close();
			db = null;
		}
		DbManager.close();
		SynDBHelper.close();
	}
}
