/*
 * Handles purchase orders: list, add, void, detail, audit-state update and edit. Each of the six
 * methods forwards the request JSON to LuaUtil.excuteLuaMethod with a fixed Lua function name,
 * result-function name and failure message. The class keeps no state, so the methods differ only
 * in those three strings.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;

import org.json.JSONObject;

public class BuyOrderLDBusiness extends BaseLDBusiness{

	public JSONObject queryBuyOrderList(JSONObject bjData){
		String luaFunName = "queryBuyOrderList";
		String luaRetFunName = "query_buy_order_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"查询进货订单列表失败");
	}
	
	public JSONObject addBuyOrder(JSONObject bjData){
		String luaFunName = "addBuyOrder";
		String luaRetFunName = "add_buy_order";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"新增进货订单失败");
	}
	
	public JSONObject removeBuyOrder(JSONObject bjData){
		String luaFunName = "removeBuyOrder";
		String luaRetFunName = "writeback_buy_order_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"作废进货订单单失败");
	}
	
	public JSONObject queryBuyOrderDetail(JSONObject bjData){
		String luaFunName = "queryBuyOrderDetail";
		String luaRetFunName = "query_buy_order_detail_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"获取进货订单明细失败");
	}
	
	/**
	 * 进货订单审核
	 * @param bjData
	 * @return
	 */
	public JSONObject updateBuyOrderAuditState(JSONObject bjData){
		// Audit state has its own Lua function, separate from editBuyOrder. Changing the audit
		// state and editing the order are therefore two separate requests.
		String luaFunName = "updateBuyOrderAuditState";
		String luaRetFunName = "update_buy_order_audit_state";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"更新进货订单审核状态失败");
	}
	
	public JSONObject editBuyOrder(JSONObject bjData){
		String luaFunName = "editBuyOrder";
		String luaRetFunName = "edit_buy_order";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"编辑进货订单失败");
	}
}
