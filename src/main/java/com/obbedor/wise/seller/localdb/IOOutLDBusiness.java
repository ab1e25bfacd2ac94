/*
 * Passes stock-out bill work to Lua: saving, voiding, detail and list queries. Each method is a
 * single LuaUtil.excuteLuaMethod call with the caller's params and a failure message, and the
 * class keeps no state of its own.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;

import org.json.JSONObject;

public class IOOutLDBusiness extends BaseLDBusiness {

	/**
	 * 出库单保存
	 * @param params	
	 * @return
	 */
	public JSONObject iOOutSave(JSONObject params) {
		// The Lua method called is iOOutAdd, whose name differs from this method's.
		return LuaUtil.excuteLuaMethod(params, "iOOutAdd", "io_out_save_result", "新增出库失败");
	}
	
	/**
	 * @功能简述: 作废出库单
	 */
	public JSONObject iOOutWriteBack(JSONObject params){
		return LuaUtil.excuteLuaMethod(params, "iOOutWriteBack", "io_out_writeback_result", "作废出库失败");
		
	}
	
	/**
	 * 查询出库单明细
	 * @param params	
	 * @return
	 */
	public JSONObject queryIOOutDetail(JSONObject params) {
		return LuaUtil.excuteLuaMethod(params, "queryIOOutDetail", "query_io_out_detail_result", "查询出库单明细失败");
	}
	
	/**
	 * 获取出库单列表
	 * @param params
	 * @return
	 */
	public JSONObject queryIOOutList(JSONObject params){
		return LuaUtil.excuteLuaMethod(params, "queryIOOutList", "query_io_out_result", "查询出库单失败");
	}


}
