/*
 * Keeps a per-user search history in the local T_History table, split by HisType, for the user id
 * read from AppSession. Records can be saved, listed and cleared. Each method builds its SQL by
 * concatenation, doubling single quotes in the request values it inserts into the text, and runs
 * it through DbManager. The outcome is reported in a new JSONObject with a success flag and a
 * Message, which is the exception message when anything throws. saveSearchHistory refreshes the
 * date of a repeated keyword instead of adding a duplicate, and trims the user's rows of that type
 * once they pass 100. querySearchHistoryList returns at most the 20 newest matches.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DbManager;
import com.obbedor.app.core.db.SqlBuilder;

import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverallSearchHistoryLDBusiness extends BaseLDBusiness
{
	/** 删除搜索记录
	 * @param jsonObject HisType
	 */
	public JSONObject deleteSearchHistory(JSONObject jsonObject)
	{
		JSONObject json = new JSONObject();
		try
		{
			String userId = AppSession.getInstance().getUserId();
			// getString throws when HisType is absent, which lands in the catch and yields SUCCESS
			// false. Quotes are doubled so the value stays one SQL string literal.
			String hisType = jsonObject.getString("HisType").replace("'", "''");
			String sql = "delete from T_History " +
							"where HisType='"+hisType+"' " +
						"and UserId='"+userId+"'";
			
			// Removes every row of this type for the current user; rows of other users or other
			// types are untouched.
			DbManager.execSql(sql);
			json.put(ServerResponse.SUCCESS, true);
			json.put("Message", "清除搜索历史成功");
		} 
		catch(Exception e)
		{
			e.printStackTrace();
			try
			{
				json.put(ServerResponse.SUCCESS, false);
				json.put("Message", e.getMessage());
			} catch(JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return json;
	}
	
	
	/** 查询搜索历史列表
	 * @param jsonObject HisType，HisKey
	 */
	public JSONObject querySearchHistoryList(JSONObject jsonObject)
	{
		JSONObject json = new JSONObject();
		try
		{
			String userId = AppSession.getInstance().getUserId();
			String sql="";
			String hisType = jsonObject.getString("HisType").replace("'", "''");
			String hisKey = jsonObject.getString("HisKey");
			// The converted key is matched against HisKeyPY, which saveSearchHistory fills using
			// the same StringUtils.toPinyin call.
			String hisKeyPY = StringUtils.toPinyin(hisKey);
			
			// With a non-empty key, a row matches if either HisKey or HisKeyPY contains it;
			// otherwise every row of the type is listed. Both branches sort newest first by
			// datetime(HisDate) and keep at most 20 rows (offset 0, count 20).
			if(StringUtils.isNotEmpty(hisKey))
			{
				sql = "select * from T_History where HisType='"+hisType+"' and UserId='"+userId+"' " +
						"and ( HisKey like '%"+hisKey.replace("'", "''")+"%' or HisKeyPY like '%"+hisKeyPY.replace("'", "''")+"%' ) " +
						"order by datetime(HisDate) desc limit 0,20";
			}
			else
			{
				sql = "select * from T_History where HisType='"+hisType+"' and UserId='"+userId+"' " +
						"order by datetime(HisDate) desc limit 0,20";
			}
		 
			JSONArray jsonArray = DbManager.queryJSONArray(sql, null);
			
			json.put(ServerResponse.DATA, jsonArray);
			json.put(ServerResponse.SUCCESS, true);
			json.put("Message", "获取搜索记录成功");
			
		} 
		catch(Exception e)
		{
			e.printStackTrace();
			try
			{
				json.put(ServerResponse.SUCCESS, false);
				json.put("Message", e.getMessage());
			} catch(JSONException e1)
			{
				e1.printStackTrace();
			}
		} 	
		return json;
	}
	
	/** 保存搜索记录
	 * @param jsonObject HisKey，HisType
	 */
	public JSONObject saveSearchHistory(JSONObject jsonObject)
	{
		JSONObject json = new JSONObject();
		try
		{
			// The space in the formatted timestamp becomes 'T'. The queries below sort on date()
			// and datetime() of this value, so its form must stay one those functions parse.
			String 		nowDate	 	= StringUtils.formatDateTime(new Date()).replace(" ","T");
			String sql = "";
			String hisKey = jsonObject.getString("HisKey");
			String hisType = jsonObject.getString("HisType").replace("'", "''");
			String userId = AppSession.getInstance().getUserId();
			// Looks for a row with the same key, user and type, so that a repeated search updates
			// that row rather than inserting a duplicate.
			JSONObject oldHis = DbManager.queryJSONObject("select * from T_History where HisKey='"+hisKey.replace("'", "''")+"' " +
					"and UserId='"+userId+"' and HisType='"+hisType+"'", null);
			if(oldHis!=null&&oldHis.length()>0)
			{
				// Only HisDate changes; the row keeps its HisId, which buildUpdateSql is given as
				// the key column.
				oldHis.put("HisDate", nowDate);
				sql = SqlBuilder.buildUpdateSql(oldHis, "T_History", "HisId");
			}
			else
			{
				String hisKeyPY = StringUtils.toPinyin(hisKey);
				
				// The caller's request object itself is extended with the new id, date, user and
				// pinyin columns, and is then used as the inserted row.
				jsonObject.put("HisId", UUID.randomUUID().toString());
				jsonObject.put("HisDate", nowDate);
				jsonObject.put("UserId", userId);
				jsonObject.put("HisKeyPY", hisKeyPY);
				
				sql = SqlBuilder.buildInsertSql(jsonObject, "T_History");
			}
			
			DbManager.execSql(sql);
			//删除老数据
			JSONArray  hisArr = DbManager.queryJSONArray("select * from T_History where UserId='"+userId
					+"' and HisType='"+hisType+"' order by date(HisDate) ASC  ", null);
			// Only the first row in ascending date(HisDate) order is deleted, so each save removes
			// at most one row: 101 rows of a type drop back to 100.
			if(hisArr!=null&&hisArr.length()>100)
			{
				DbManager.execSql("delete from T_History where HisId='"+hisArr.getJSONObject(0).getString("HisId")+"'");
			}
			json.put("IsSuccess", true);
			json.put("Message", "保存搜索记录成功");
		} 
		catch(Exception e)
		{
			e.printStackTrace();
			try
			{
				json.put(ServerResponse.SUCCESS, false);
				json.put("Message", e.getMessage());
			} catch(JSONException e1)
			{
				e1.printStackTrace();
			}
		} 
		return json;
	}
}
