/*
 * Keeps one shared static SQLite connection, which every execute and query method reopens
 * read-write from the session's database path whenever it is null or closed. Insert and update
 * statements run through exeSQL also record a per-row version in CP_Data_Version_M: the
 * lower-cased table, key name and key value identify the row, and its Version is bumped or started
 * at 1. Query methods turn cursor rows into JSON objects and apply their own number formatting.
 * The temp-database builders read each version row, fetch that data row's current contents, and
 * write it out as an insert carrying IsEdit set to the version. The offline-count methods first
 * purge version rows with an empty TableName and then count the rest.
 */
package com.obbedor.app.core.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.wise.seller.activity.setting.UpdateDBActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper{
	/**
	 * Asset copied byte for byte to seed each temp database file in createUpTempDbFile.
	 */
	public final static String EMPTY_DATABASE_NAME = "joyin_empty.db";
	private static final String TAG = "DBHelper";
	/**
	 * Directory prefix for the main and temp database files; createUpTempDbFile opens its copied
	 * file under this prefix, so the prefix has to match the directory that openFileOutput writes
	 * to.
	 */
	public static String PATH = "data/data/"+ToastUtil.getPackageName()+"/files/";
	/**
	 * Closing it or setting it to null only forces the next execute or query call to reopen it
	 * from getDbFilePath.
	 */
	public static SQLiteDatabase db;

	/**
	 * Time of the last tracked insert or update that completed in exeSQL.
	 */
	public static Date preUpDate = null;

	/**
	 * Set true by tracked writes and by positive offline counts; set false only by the count
	 * methods when there is no user code.
	 */
	public static boolean hasOffLineData = false;

	/**
	 * Lower-case column names whose numeric-looking values queryJSONObject(Cursor) keeps as the
	 * raw string instead of reformatting them as numbers.
	 */
	private static Map noOperField = new HashMap();

	static{
		noOperField.put("barcode", "barcode");
		noOperField.put("productcode", "productcode");
	}

	public static void clearDB(){
		if(db!=null){
			db.close();
			db = null;
		}
	}

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
					int version) {
		super(context, name, factory, version);
	}

	/**
	 * Passes the context held in BaseActivity.baseContext, so that field has to be set before this
	 * constructor runs.
	 */
	public DBHelper(){
		super(BaseActivity.baseContext, "db", null, 1);
	}

	/**
	 * Runs every statement in one transaction and passes false to exeSQL, so tracked inserts and
	 * updates don't start a nested transaction. The began flag keeps endTransaction from running
	 * when opening the database or beginning the transaction threw.
	 */
	public static void exeSQLList(List sqllist){
		boolean began = false;
		try 
		{
			if(db==null||!db.isOpen())
				db = SQLiteDatabase.openDatabase(getDbFilePath(),null,
						SQLiteDatabase.OPEN_READWRITE);

			db.beginTransaction();
			began = true;
			for (Iterator iterator = sqllist.iterator(); iterator
					.hasNext();) {
				String sql = (String) iterator.next();
				exeSQL(sql,false);

			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			// Ending the transaction without marking it successful rolls back the entire list. The
			// exception is printed and rethrown, so the caller sees the failure.
			if(began)
				db.endTransaction();
		}
	}

	@SneakyThrows
	public static synchronized void exeSQL(Object... params){
		String sql = (String)params[0];
		boolean withTran = true;
		if(params.length>1)
			withTran = (Boolean)params[1];

		LogUtil.debug(TAG,sql);

		if(db==null||!db.isOpen())
			db = SQLiteDatabase.openDatabase(getDbFilePath(),null,
					SQLiteDatabase.OPEN_READWRITE);

		// This is a case-insensitive prefix test. Any statement that starts with "update" or
		// "insert" is version-tracked; all others run directly.
		if(sql.trim().toLowerCase().startsWith("update")||
				sql.trim().toLowerCase().startsWith("insert")
				){

			String sqlStr = sql;// 需要检测的sql

			// A tracked statement needs a table, key name and key value; when parsing gives null,
			// the exception is thrown before either statement runs.
			JSONObject jo = getTableInfoBySql(sql);

			if(jo == null)
				throw new Exception("更新数据库出现错误");

			String tabName = jo.getString("TableName");
			String keyName = jo.getString("PriKey");
			String keyValue = jo.getString("PriValue");
			// Both sides are lower-cased, so a version row matches whatever case the statement
			// used.
			String querytable ="select * from CP_Data_Version_M where LOWER(keyname)=?"
					+ " and LOWER(keyvalue)=? and LOWER(TableName)=?";
			JSONObject aVersion = queryFirstRow(querytable, new String[]{
					keyName.toLowerCase(), keyValue.toLowerCase(), tabName.toLowerCase()});
			String sqlmver = "";
			JSONArray version_m = queryJSONArray("select * from CP_Data_Version_M",null);
			Log.i("CP_Data_Version_M",version_m.toString());
			// For an existing version row, Version is incremented and the row rewritten by its Id.
			// For example, a second update of the same key stores Version 2. Otherwise a new row
			// is inserted with a random UUID and Version 1.
			if(aVersion != null
					&& aVersion.has("Version")){ //有此数据
				aVersion.put("Version", aVersion.getInt("Version")+1);
				sqlmver = SqlBuilder.buildUpdateSql(aVersion,"CP_Data_Version_M", "Id");
			}else{//无数据
				JSONObject btObj = new JSONObject();
				btObj.put("Id", UUID.randomUUID());
				btObj.put("TableName", tabName.toLowerCase());
				btObj.put("KeyName", keyName.toLowerCase());
				btObj.put("KeyValue", keyValue.toLowerCase());
				btObj.put("Version", 1);

				sqlmver = SqlBuilder.buildInsertSql(btObj, "CP_Data_Version_M");

			}
			// The version row is written before the statement itself. With withTran false the
			// caller's transaction, as in exeSQLList, has to cover both statements.
			if(withTran)
				db.beginTransaction();
			try{
				db.execSQL(sqlmver);
				db.execSQL(sqlStr);

				if(withTran)
					db.setTransactionSuccessful();
			}finally{
				if(withTran)
					db.endTransaction();
			}
			// Reached only after both statements succeed; an exception from execSQL skips the flag
			// updates.
			preUpDate = new Date();
			hasOffLineData = true;
		}else
			db.execSQL(sql);
	}

	/**
	 * Takes many statements joined by "@#$!" and runs the non-blank pieces in one transaction. For
	 * example, "A@#$!B" runs A and then B. Returns "1" on success. When any piece fails it returns
	 * "0", and the transaction ends without success, rolling back all pieces.
	 */
	public static synchronized String exeSQL4Syn(String sql){
		LogUtil.debug(TAG,sql);

		if(db==null||!db.isOpen())
			db = SQLiteDatabase.openDatabase(getDbFilePath(),null,
					SQLiteDatabase.OPEN_READWRITE);

		db.beginTransaction();
		try{
			String[] sqllist = sql.split("\\@\\#\\$\\!");
			for(String item : sqllist){
				if(StringUtils.isNotEmpty(item.trim()))
					db.execSQL(item);
			}
			db.setTransactionSuccessful();
			return "1";
		}catch(Exception ex){
			ex.printStackTrace();
			return "0";
		}finally{
			db.endTransaction();
		}
	}

	/**
	 * Returns an empty array when querySQL gives null or nothing matches; if converting a row
	 * fails, the error is printed and the rows gathered so far are returned.
	 */
	public static JSONArray queryJSONArray(String sql,String[] params){
		LogUtil.debug(TAG,sql);
		JSONArray jArry = new JSONArray();
		Cursor cur = querySQL(sql,params);
		try{
			if(cur!=null){
				while(cur.moveToNext()){
					jArry.put(queryJSONObject(cur));
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cur!=null)
				cur.close();
		}

		return jArry;
	}

	/**
	 * Instance variant with no bind arguments that returns the array serialized as a JSON string.
	 */
	public synchronized String queryJSONArray(String sql){
		LogUtil.debug(TAG,sql);
		JSONArray jArry = new JSONArray();
		Cursor cur = querySQL(sql,null);
		try{
			if(cur!=null){
				while(cur.moveToNext()){
					jArry.put(queryJSONObject(cur));
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cur!=null)
				cur.close();
		}
		return jArry.toString();
	}

	/**
	 * Stores every column as a string, and null or empty values become "". Numeric-looking values
	 * outside noOperField are reread as a double and passed through StringUtils.formatDouble
	 * before the output form is chosen.
	 */
	public static JSONObject queryJSONObject(Cursor cur) throws JSONException{
		JSONObject jObj = new JSONObject();
		for(String key : cur.getColumnNames())
		{
			int id = cur.getColumnIndex(key);
			String value = cur.getString(id);
			if(StringUtils.isNumeric(value)&&!noOperField.containsKey(key.toLowerCase())){
				String formatStr = StringUtils.formatDouble(cur.getDouble(id));
				// If the formatted text has a point and an all-zero fraction, E+ and E- values
				// take the formatted text and others keep the raw text, so raw "12" stays "12". A
				// non-zero fraction takes the formatted text. Without a point the raw text is
				// kept.
				if(formatStr.indexOf(".")>0){
					if(0l == Long.parseLong(formatStr.substring(formatStr.indexOf(".")+1, formatStr.length()))){
						if(value.toUpperCase().indexOf("E+")>-1){
							jObj.put(key, formatStr);
						}else if(value.toUpperCase().indexOf("E-")>-1){
							//小数部分全部为0时去掉负号
							if(0 == Long.parseLong(formatStr.substring(formatStr.indexOf(".")+1, formatStr.length())))
								formatStr = formatStr.replace("-","");

							jObj.put(key, formatStr);
						}else{
							jObj.put(key, StringUtils.isEmpty(value) ? "" : value);
						}
					}else{
						jObj.put(key,formatStr);
					}
				}else{
					jObj.put(key, StringUtils.isEmpty(value) ? "" : value);
				}
			} else {
				jObj.put(key, StringUtils.isEmpty(value) ? "" : value);
			}
		}
		return jObj;
	}

	/**
	 * Returns the first row, or null when there is no row or the query failed.
	 */
	public static JSONObject queryJSONObject(String sql,String[] params){
		LogUtil.debug(TAG,sql);
		JSONObject jObj = null;
		Cursor cur = querySQL(sql,params);
		try{
			if(cur!=null){
				if(cur.moveToNext()){
					jObj = queryJSONObject(cur);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cur!=null)
				cur.close();
		}
		return jObj;
	}

	/**
	 * Used for the version-table lookups; yields null for no row, a failed query or a conversion
	 * error.
	 */
	private static JSONObject queryFirstRow(String sql, String[] args){
		LogUtil.debug(TAG,sql);
		Cursor cur = querySQL(sql, args);
		try{
			if(cur!=null && cur.moveToNext())
				return queryJSONObject(cur);
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cur!=null)
				cur.close();
		}
		return null;
	}

	/**
	 * Wraps a name from a version row in double quotes and doubles any embedded quote, so a"b
	 * becomes "a""b".
	 */
	private static String quoteIdentifier(String name){
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Swallows open and query errors and returns null, which is why every caller checks the cursor
	 * for null.
	 */
	public static Cursor querySQL(String sql, String[] params) {
		Cursor cursor = null;

		try{
			if(db==null||!db.isOpen())
				db = SQLiteDatabase.openDatabase(getDbFilePath(),null,
						SQLiteDatabase.OPEN_READWRITE);

			cursor = db.rawQuery(sql, params);
		}catch(Exception ex){
			// 查询失败时返回null
		}
		return cursor;
	}

	public static Cursor querySQL(String table, String[] columns,
                                  String selection, String[] selectionArgs, String groupBy, String having,
                                  String orderBy){
		Cursor cursor = null;

		try{
			if(db==null||!db.isOpen())
				db = SQLiteDatabase.openDatabase(getDbFilePath(),null,
						SQLiteDatabase.OPEN_READWRITE);

			cursor = db.query(table,columns,selection,selectionArgs,groupBy,having,orderBy);
		}catch(Exception ex){
			// 查询失败时返回null
		}
		return cursor;
	}

	/**
	 * Works on statement text alone. The insert form has to read "INSERT INTO name (cols) VALUES (
	 * vals" with this exact spacing, and the last two characters are dropped. The key column comes
	 * from index 1 of UpdateDBActivity.findTableSpec. Returns null when that column isn't in the
	 * list.
	 */
	private static JSONObject getTableInfoBySql(String sql){
		String tableName = "";
		JSONObject jo = null;

		if(sql.toLowerCase().indexOf("insert")>-1){
			int p1 = sql.toUpperCase().indexOf("INSERT INTO ");
			int p2 = sql.toUpperCase().indexOf(" (");
			int p3 = sql.toUpperCase().indexOf(") VALUES ( ");
			// Adding 12 skips "INSERT INTO " and, below, adding 11 skips ") VALUES ( ".
			tableName = sql.substring(p1+12, p2).trim();

			String[] fields = sql.substring(p2+2, p3).trim().split(",");

			// Values are split on every comma, so the key index lines up with its column only when
			// no earlier value holds a comma.
			String[] values = sql.substring(p3+11, sql.length()-2).trim().split(",");

			try {
				String[] tableSpec = UpdateDBActivity.findTableSpec(tableName);
				String priKey = tableSpec[1];

				int keyIndex = -1;
				for(int i=0;i<fields.length;i++){
					if(fields[i].toLowerCase().equals(priKey.toLowerCase()))
					{
						keyIndex = i;
						break;
					}
				}
				if(keyIndex >= 0){
					jo = new JSONObject();
					jo.put("TableName",tableName);
					jo.put("PriKey",priKey);
					// Single quotes are stripped, so 'abc' becomes abc.
					jo.put("PriValue", values[keyIndex].replaceAll("'",""));
					return jo;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(sql.toLowerCase().indexOf("update")>-1){
			int p1 = sql.toUpperCase().indexOf("UPDATE");
			int p2 = sql.toUpperCase().indexOf(" SET ");
			int p3 = sql.toUpperCase().indexOf("WHERE");
			// Adding 6 skips "UPDATE", which leaves the text before " SET " as the table name.
			tableName = sql.substring(p1+6, p2).trim();
			jo = new JSONObject();
			try {
				jo.put("TableName", tableName);
				// An update with no WHERE falls through and returns null.
				if(p3>0){
					// Everything after WHERE, up to the first "=", is the key name, and the quoted
					// text after it, without its quotes, is the value. For example, "WHERE Id='abc'" gives
					// key Id and value abc. This only holds for a single equality condition.
					String whereStr = sql.substring(p3+5);
					int p4 = whereStr.indexOf("=");
					String keyName = whereStr.substring(0, p4).trim();
					String valueStr = whereStr.substring(p4+1).trim();
					String keyValue = valueStr.substring(1, valueStr.length()-1).trim();

					jo.put("PriKey", keyName);
					jo.put("PriValue", keyValue);
					return jo;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// 无法解析出主键时返回null
		return null;
	}

	/**
	 * Reads the session's database name on every call, so a name change takes effect at the next
	 * open.
	 */
	public static String getDbFilePath(){
		return PATH + AppSession.getInstance().getDbName();
	}

	/**
	 * 获取临时数据库文件路径
	 */
	public static String getTempDbFilePath(){
		return PATH + AppSession.getInstance().getTempDbName();
	}


	public static List createUpTempDbSql() throws JSONException{
		JSONArray version_m = queryJSONArray("select * from CP_Data_Version_M",null);

		return createUpTempDbSql(version_m);
	}

	/**
	 * Builds the SQL without running it. Version rows whose data row no longer exists are skipped,
	 * and IsEdit carries the version into each insert.
	 */
	public static List createUpTempDbSql(JSONArray version_m) throws JSONException{
		List sqlList = new ArrayList();
		if(version_m != null && version_m.length()>0){
			int k = -1;
			while(++k<version_m.length()){
				JSONObject jb = version_m.getJSONObject(k);
				String querySql = "select * from "+quoteIdentifier(jb.getString("TableName"))+" where LOWER("+quoteIdentifier(jb.getString("KeyName"))+")=?";
				JSONObject rowData = queryFirstRow(querySql, new String[]{jb.getString("KeyValue").toLowerCase()});
				if(rowData != null){
					rowData.put("IsEdit", jb.get("Version")); //设置版本信息

					String insertSql = SqlBuilder.buildInsertSql(rowData, jb.getString("TableName"));

					sqlList.add(insertSql);

					LogUtil.debugList("Up SqlList "+k + " item ", insertSql);
				}
			}
		}
		return sqlList;
	}

	public static String createUpTempDbFile(){
		JSONArray version_m = queryJSONArray("select * from CP_Data_Version_M",null);

		return createUpTempDbFile(version_m);
	}

	/**
	 * Returns the new file's name, or null when the version list is empty or any step fails. The
	 * name is the session temp name with ".db" replaced by the current millisecond time plus
	 * ".db", so "t.db" at time 5 gives "t5.db".
	 */
	public static String createUpTempDbFile(JSONArray version_m){
		String tempDbFileName = null;
		SQLiteDatabase myDb =null;
		if(version_m != null && version_m.length()>0){
			try {
				//生成新的数据库文件
				tempDbFileName = new Date().getTime()+".db";
				tempDbFileName = AppSession.getInstance().getTempDbName().replace(".db", tempDbFileName);

				InputStream is = BaseActivity.baseAct.getAssets().open(EMPTY_DATABASE_NAME);

				byte[] buffer;
				try{
					// Sizes the buffer from available() and fills it with a single read call.
					buffer=new byte[is.available()];
					is.read(buffer);
				}finally{
					is.close();
				}

				FileOutputStream fos = BaseActivity.baseAct.openFileOutput(tempDbFileName, BaseActivity.baseAct.MODE_PRIVATE);
				try{
					fos.write(buffer);
				}finally{
					fos.close();
				}


				myDb = SQLiteDatabase.openDatabase(PATH + tempDbFileName,null,
						SQLiteDatabase.OPEN_READWRITE);

				List sqllist = new LinkedList();
				int k = -1;
				while(++k<version_m.length()){
					JSONObject jb = version_m.getJSONObject(k);
					String querySql = "select * from "+quoteIdentifier(jb.getString("TableName"))+" where LOWER("+quoteIdentifier(jb.getString("KeyName"))+")=?";
					JSONObject rowData = queryFirstRow(querySql, new String[]{jb.getString("KeyValue").toLowerCase()});
					if(rowData != null){
						rowData.put("IsEdit", jb.get("Version")); //设置版本信息

						String insertSql = SqlBuilder.buildInsertSql(rowData, jb.getString("TableName"));

						sqllist.add(insertSql);
					}
				}

				// All inserts go into the temp file in one transaction; the shared connection is
				// only read.
				myDb.beginTransaction();
				for(Object insertSql : sqllist){
					myDb.execSQL(insertSql.toString());
				}
				myDb.setTransactionSuccessful();
				myDb.endTransaction();

			} catch (Exception e) {
				tempDbFileName = null;
				e.printStackTrace();
			}finally{
				//关闭临时文件
				if(myDb != null)
					myDb.close();
			}
		}

		return tempDbFileName;
	}

	/**
	 * Closes any current connection and reopens from the session path, for example after the
	 * database name changes.
	 */
	public static void initDB() {
		if(DBHelper.db!=null){
			DBHelper.db.close();
		}
		db = SQLiteDatabase.openDatabase(DBHelper.getDbFilePath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Schema isn't created here; the static methods open the database file directly with
	 * openDatabase.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqlitedatabase) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqlitedatabase, int i, int j) {
	}

	/**
	 * With a user code, deletes version rows with an empty TableName and returns the count of the
	 * rest, setting hasOffLineData on a positive count but never clearing it on zero. Without a
	 * user code it clears the flag. Returns 0 on JSON errors or a missing count.
	 */
	public static int getOffLineDataCount(){
		try {
			if(StringUtils.isNotEmpty(AppSession.getInstance().getUserCode())){
				String sql ="select * from CP_Data_Version_M where TableName = '' ";
				JSONArray jsonArray = queryJSONArray(sql,null);
				int len = jsonArray.length();
				for (int i = 0; i <len ; i++) {
					String delSql ="delete from CP_Data_Version_M where Id =?";
					// Uses db directly and relies on the preceding queryJSONArray having opened
					// it.
					db.execSQL(delSql, new Object[]{jsonArray.getJSONObject(i).getString("Id")});
				}

				sql = "select count(*) count from CP_Data_Version_M where TableName <> ''";
				JSONObject jobj = queryJSONObject(sql, null);
				if(jobj != null && jobj.has("count")){
					int count = jobj.getInt("count");
					if(count > 0)
						hasOffLineData = true;

					return count;
				}
			}else{
				hasOffLineData = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * 获取离线数据数量,排除用户操作日志
	 * @return 离线数据数量
	 */
	public static int getOffLineDataCountExLogs(){
		try {
			if(StringUtils.isNotEmpty(AppSession.getInstance().getUserCode())){
				String sql ="select * from CP_Data_Version_M where TableName = '' ";
				JSONArray jsonArray = queryJSONArray(sql,null);
				int len = jsonArray.length();
				for (int i = 0; i <len ; i++) {
					String delSql ="delete from CP_Data_Version_M where Id =?";
					db.execSQL(delSql, new Object[]{jsonArray.getJSONObject(i).getString("Id")});
				}

				// Like getOffLineDataCount, but version rows for CP_UserOperateLog, matched
				// case-insensitively, are excluded from the count though they are not deleted.
				sql = "select count(*) count from CP_Data_Version_M where TableName <> '' and lower(TableName) <> lower('CP_UserOperateLog')";
				JSONObject jobj = queryJSONObject(sql, null);
				if(jobj != null && jobj.has("count")){
					int count = jobj.getInt("count");
					if(count > 0)
						hasOffLineData = true;

					return count;
				}
			}else{
				hasOffLineData = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
