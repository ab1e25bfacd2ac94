/*
 * Reads and changes bank accounts and transfers between them. Ten of the eleven methods forward
 * the request JSON to LuaUtil.excuteLuaMethod with a fixed Lua function name, its result-function
 * name and a failure text. queryAccountCount is the exception: it queries the local database
 * through DBHelper and builds its own response. The class keeps no fields, so calls can be made in
 * any order.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.model.ServerResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankAccountLDBusiness extends BaseLDBusiness{

	/**
	 * 查询指定账户下的转账历史信息
	 */
	public JSONObject queryAccountTranList(JSONObject bjData){
		String luaFunName = "queryAccountTranList";
		String luaRetFunName = "queryAccountTranList_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"获取转账历史失败");
	}

	/**
	 * 查询转账详细
	 */
	public JSONObject queryAccountTran(JSONObject bjData){
		// The Lua name (detailAccountTran) differs from the Java method name. The string passed
		// here, not the method name, is what reaches LuaUtil, so a rename on the Lua side means
		// changing this string. removeAccount and saveAccount follow the same pattern.
		String luaFunName = "detailAccountTran";
		String luaRetFunName = "detailAccountTran_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"获取转账详细失败");
	}

	/**
	 * 查询账户信息
	 */
	public JSONObject accountDetail(JSONObject bjData){
		String luaFunName = "detailAccount";
		String luaRetFunName = "account_detail_result";
		// The account calls pass an empty failure text. The transfer calls (list, detail, void,
		// save) each pass their own message.
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}
    /**
	 * 查询账户
	 */
	public JSONObject queryAccountList(JSONObject bjData){
		String luaFunName = "queryAccountList";
		String luaRetFunName = "account_list_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}

	public JSONObject queryInitAccountList(JSONObject bjData){
		String luaFunName = "queryInitAccountList";
		String luaRetFunName = "init_account_list_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}

/**
	 * 删除账户
	 */
	public JSONObject removeAccount(JSONObject bjData){
		String luaFunName = "delAccount";
		String luaRetFunName = "account_delete_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");

	}

	/**
	 * 作废转账单
	 */
	public JSONObject removeAccountTran(JSONObject bjData){
		String luaFunName = "removeAccountTran";
		String luaRetFunName = "removeAccountTran_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"作废转账失败");

	}

	/**
	 * 新增账户
	 */
	public JSONObject saveAccount(JSONObject bjData){

		String luaFunName = "newAccount";
		String luaRetFunName = "save_bank_account_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");

	  }
	/**
	 * 保存转账记录
	 */
	public JSONObject saveAccountTran(JSONObject bjData){

		String luaFunName = "saveAccountTran";
		String luaRetFunName = "saveAccountTran_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"新增转账失败");
	}

	/**
	 * 查询账户下拉数据
	 */
	public JSONObject queryAccountDropDownList(JSONObject bjData){
		String luaFunName = "queryAccountDropDownList";
		String luaRetFunName = "account_dropdown_list_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}

   /**
	 * 获取账户总数
	 */

	public JSONObject queryAccountCount(JSONObject bjData){
		JSONObject retValue = new JSONObject();
		try{
			// The count is taken in Java as the length of the fetched array, not by SQL. For
			// example, three rows with isDel '0' and one with '1' give Data 3.
			String accountCountSql = "select AccountId from cp_account where isDel ='0'";
			JSONArray result =  DBHelper.queryJSONArray(accountCountSql, null);
			retValue.put(ServerResponse.DATA,result.length());
			// The success flag in this method is written under the literal key IsSuccess, not
			// ServerResponse.IS_SUCCESS.
			retValue.put("IsSuccess", true);
		}catch(Exception e){
			e.printStackTrace();
			// A query failure ends here, and so does a null result array, because length() then
			// throws. The response carries IsSuccess false and the count-failure message.
			try {
				retValue.put("IsSuccess",false);
				retValue.put("Message","获取账户数量失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return retValue;
	}
}
