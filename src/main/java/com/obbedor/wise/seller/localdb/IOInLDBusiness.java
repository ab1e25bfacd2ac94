/*
 * Passes stock-in bill work to Lua: saving, voiding, detail and list queries, product lookup for a
 * bill line, and the pending in/out detail and count saving. Each method is a single
 * LuaUtil.excuteLuaMethod call with the caller's params, a Lua method name, a second name and a
 * failure message. The class keeps no state of its own.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;

import org.json.JSONObject;

public class IOInLDBusiness extends BaseLDBusiness {

	/**
	 * 入库单保存
	 * @param params	
	 * @return
	 */
	public JSONObject iOInSave(JSONObject params) {
		// The Lua method called is iOInAdd, whose name differs from this method's.
		return LuaUtil.excuteLuaMethod(params, "iOInAdd", "io_in_save_result", "新增入库失败");
	}
	
	/**
	 * @功能简述: 作废入库单
	 */
	public JSONObject iOInWriteBack(JSONObject params){
		return LuaUtil.excuteLuaMethod(params, "iOInWriteBack", "io_in_writeback_result", "作废入库失败");
		
	}
	
	/**
	 * 查询入库单明细
	 * @param params	
	 * @return
	 */
	public JSONObject queryIOInDetail(JSONObject params) {
		return LuaUtil.excuteLuaMethod(params, "queryIOInDetail", "query_io_in_detail_result", "查询入库单明细失败");
	}
	
	/**
	 * 获取入库单列表
	 * @param params
	 * @return
	 */
	public JSONObject queryIOInList(JSONObject params){
		return LuaUtil.excuteLuaMethod(params, "queryIOInList", "query_io_in_result", "查询入库单失败");
	}
	
	//获取基本信息
	public JSONObject queryProductByProductIdAndIOId(JSONObject params){
		return LuaUtil.excuteLuaMethod(params, "queryProductByProductIdAndIOId", "io_detail_product_detail_result", "获取信息失败");
	}
	
	/**
	 * 查询待出入库单明细（入库或出库）
	 */
	public JSONObject queryIODetail(JSONObject params) {
		// The Lua names here, queryIODetail and saveIOCount, carry no in-direction marker, unlike
		// the other calls in this class.
		return LuaUtil.excuteLuaMethod(params, "queryIODetail", "query_io_detail_result", "查询出入库单明细失败");
	}
	
	/**
	 * @功能简述: 保存待出入库单的本次出入库数量
	 */
	public JSONObject saveIOCount(JSONObject params) {
		return LuaUtil.excuteLuaMethod(params, "saveIOCount", "save_io_count_result", "保存出入库数量失败");
	}


}
