/*
 * Handles store (branch) records: detail, save, delete, list, an existence check and a drop-down
 * list. Each of the six methods forwards the request JSON unchanged to LuaUtil.excuteLuaMethod
 * with a fixed Lua function name, its matching result-function name and an empty failure text. No
 * state is kept between calls.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;

import org.json.JSONObject;

public class BranchLDBusiness extends BaseLDBusiness {

    /**
     * 根据店铺id查询店铺
     */
	public JSONObject queryBranchById(JSONObject bjData){
		String luaFunName = "detailBranch";
		String luaRetFunName = "branch_detail_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}

	/**
	 * 保存店铺
	 */
	public JSONObject saveBranch(JSONObject bjData){
		String luaFunName = "newBranch";
		String luaRetFunName = "save_branch_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}

	/**
	 * 删除店铺
	 */
	public JSONObject removeBranchById(JSONObject bjData){
		// The id is whatever bjData carries. This method reads nothing from bjData before handing
		// it to the delBranch Lua function.
		String luaFunName = "delBranch";
		String luaRetFunName = "del_branch_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}
	
	/**
	 * 查询店铺列表
	 */
		public JSONObject queryBranchList(JSONObject bjData){
			String luaFunName = "queryBranchList";
			String luaRetFunName = "branch_list_result";
			return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}

	/**
	 * 判断是否有当前店铺
	 */
	public JSONObject queryBranchExist(JSONObject bjData){
		String luaFunName = "queryBranchExist";
		String luaRetFunName = "queryBranchExist_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}

	/**
	 * 获取全部店铺列表
	 */
	public JSONObject queryBranchDropDownList(JSONObject bjData){
		String luaFunName = "queryBranchDropDownList";
		String luaRetFunName = "queryBranchDropDownList_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"");
	}


}
