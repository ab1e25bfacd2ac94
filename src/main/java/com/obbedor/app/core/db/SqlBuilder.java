package com.obbedor.app.core.db;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 由JSON行生成insert/update语句
 * The statements have the shape DBHelper.exeSQL parses to version each change:
 * INSERT INTO t (a,b) VALUES ( 'x',1 ) and UPDATE t SET a='x',b=1 WHERE k='v'.
 * Text is quoted with single quotes doubled, numbers are written as they are, true/false as 1/0
 * and null as NULL. Nested objects and arrays are not columns and are left out.
 */
public class SqlBuilder {

	private static boolean isColumn(Object value) {
		return !(value instanceof JSONObject) && !(value instanceof JSONArray);
	}

	private static String toSqlValue(Object value) {
		if (value == null || value == JSONObject.NULL)
			return "NULL";
		if (value instanceof Boolean)
			return (Boolean) value ? "1" : "0";
		if (value instanceof Number)
			return value.toString();
		return "'" + value.toString().replace("'", "''") + "'";
	}

	public static String buildInsertSql(JSONObject row, String tableName) throws JSONException {
		StringBuilder fields = new StringBuilder();
		StringBuilder values = new StringBuilder();
		for (Iterator it = row.keys(); it.hasNext();) {
			String key = (String) it.next();
			Object value = row.get(key);
			if (!isColumn(value))
				continue;
			if (fields.length() > 0) {
				fields.append(",");
				values.append(",");
			}
			fields.append(key);
			values.append(toSqlValue(value));
		}
		return "INSERT INTO " + tableName + " (" + fields + ") VALUES ( " + values + " )";
	}

	public static String buildInsertSql(String rowJson, String tableName) throws JSONException {
		return buildInsertSql(new JSONObject(rowJson), tableName);
	}

	public static String buildInsert(JSONObject row, String tableName) throws JSONException {
		return buildInsertSql(row, tableName);
	}

	/**
	 * Updates the row whose key column equals the row's own key value; every other column of the
	 * JSON is set.
	 */
	public static String buildUpdateSql(JSONObject row, String tableName, String keyName) throws JSONException {
		StringBuilder sets = new StringBuilder();
		for (Iterator it = row.keys(); it.hasNext();) {
			String key = (String) it.next();
			Object value = row.get(key);
			if (key.equalsIgnoreCase(keyName) || !isColumn(value))
				continue;
			if (sets.length() > 0)
				sets.append(",");
			sets.append(key).append("=").append(toSqlValue(value));
		}
		return "UPDATE " + tableName + " SET " + sets + " WHERE " + keyName + "='"
				+ row.getString(keyName).replace("'", "''") + "'";
	}

	public static String buildUpdateSqlFromJson(String rowJson, String tableName, String keyName) throws JSONException {
		return buildUpdateSql(new JSONObject(rowJson), tableName, keyName);
	}

	public static String buildUpdate(JSONObject row, String tableName, String keyName) throws JSONException {
		return buildUpdateSql(row, tableName, keyName);
	}

	/** 插入语句 */
	public static String buildSql(JSONObject row, String tableName) throws JSONException {
		return buildInsertSql(row, tableName);
	}

	/** 按主键更新的语句 */
	public static String buildSql(JSONObject row, String tableName, String keyName) throws JSONException {
		return buildUpdateSql(row, tableName, keyName);
	}
}
