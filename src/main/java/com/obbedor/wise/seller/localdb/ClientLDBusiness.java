/*
 * Manages client records and client classes, plus the client and account-period settings.
 * queryClientType reads client classes straight from the local database, scoped by the session's
 * sobId from AppSession. Every other method forwards the request JSON to LuaUtil.excuteLuaMethod
 * with a Lua function name, a result-function name and a failure text. No fields are kept, so
 * calls can be made in any order.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientLDBusiness extends BaseLDBusiness{

	/**
	 *获取客户分类列表                                    
	 * @param bjData
	 * @return
	 */
	public JSONObject queryClientType(JSONObject bjData) throws JSONException{
		// The query returns only non-deleted classes of the current sobId, newest createdate
		// first. Data holds the raw array of classid/classname rows, which may be empty.
		JSONObject r = new JSONObject();
        try{
			String sql = "select classid,classname from cp_client_class where isDel='0' and sobId='"+AppSession.getInstance().getSobId()+"'"+
						" order by createdate desc ";
			JSONArray result =  DBHelper.queryJSONArray(sql, null);
			r.put(ServerResponse.DATA,result);
			r.put(ServerResponse.IS_SUCCESS, true);
		}catch(Exception e){
			// The puts in this catch can themselves throw JSONException, which is why the method
			// declares it. Unlike the other direct queries in this package, no stack trace is
			// printed here.
			r.put(ServerResponse.IS_SUCCESS,false);
			r.put("Message","获取客户分类列表失败");
		}
		return r;
	}
	
	/**
	 * 获取客户下拉列表
	 */
	public JSONObject queryCustomerList(JSONObject bjData){
		// This method is mapped to the Lua function queryClientDropDownList, not to
		// queryClientList, which is used by the method below.
		String luaFunName = "queryClientDropDownList";
		String luaRetFunName = "query_client_dropdown_list_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"获取客户下拉列表失败");
	}
	
	/**
	 * 获取客户分类对应的所有客户列表                                  
	 * @param bjData
	 * @return
	 */
	public JSONObject queryClientList(JSONObject bjData){
		String luaFunName = "queryClientList";
		String luaRetFunName = "client_list_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}
	/**
	 * 获取单个客户资料
	 */
	public JSONObject clientDetail(JSONObject bjData){
		String luaFunName = "getClientInfoById";
		String luaRetFunName = "detail_client_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}
	
	/**
	 * 保存客户资料
	 */
	public JSONObject saveClient(JSONObject bjData){
		String luaFunName = "addClientInfo";
		String luaRetFunName = "client_add_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}
	
	/**
	 * 删除客户 
	 */
	public JSONObject removeClient(JSONObject bjData){
		String luaFunName = "delClient";
		String luaRetFunName = "delete_client_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}
	
	/**
	 * 删除客户分类
	 */
	public JSONObject removeClientClass(JSONObject bjData){
		String luaFunName = "deleteClientClass";
		String luaRetFunName = "client_class_delete_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}
	
	/**
	 * 根据上级分类id查询分类列表
	 */
	public JSONObject queryCustomClassByParentClassId(JSONObject bjData){
		String luaFunName = "queryClientClassListByParentId";
		String luaRetFunName = "client_class_list_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}
	
	/**
	 * 查询全局计算分期开关状态
	 */
	public JSONObject queryGlobalAPState(JSONObject bjData){
		// queryGlobalAPState and queryGeneralAPInfo call different Lua functions but name the same
		// result function, query_general_ap_info_result.
		String luaFunName = "queryGlobalAPState";
		String luaRetFunName = "query_general_ap_info_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}
	
	/**
	 * 保存客户分类
	 */
	public JSONObject saveClientClass(JSONObject bjData){
		String luaFunName = "addClientClass";
		String luaRetFunName = "client_class_add_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}

	/**
	 * 查询通用分期参数
	 */
	public JSONObject queryGeneralAPInfo(JSONObject bjData){
		String luaFunName = "queryGeneralAPInfo";
		String luaRetFunName = "query_general_ap_info_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}

   public JSONObject queryInitClientList(JSONObject bjData){
	   String luaFunName="queryInitClientList";
	   String luaRetFunName= "init_client_list_result" ;
	   return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
   }

   /**
    * 查询客户的账期
    */
   public JSONObject queryClientAP(JSONObject bjData){
	   // The names are passed inline. It is one of only two Lua-backed methods here with a failure
	   // text; most of the others pass an empty one.
	   return LuaUtil.excuteLuaMethod(bjData,"queryClientAccountPeriod","query_client_account_period_result","获取客户账期失败");
   }



}
