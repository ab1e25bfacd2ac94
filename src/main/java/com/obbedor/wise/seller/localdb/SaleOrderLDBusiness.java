/*
 * Serves sales-order screens from the local database: list, detail, audit state, products,
 * voiding, saving, warehouse permission and related sales. Each method passes jsonParams as given
 * to LuaUtil.excuteLuaMethod, with a routine name, a result name and a failure message, and
 * returns its object. The class has no fields and needs no call order.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;

import org.json.JSONObject;

/**
 * 销售订单-本地操作类
 *
 */
public class SaleOrderLDBusiness extends BaseLDBusiness{
    /**
     * 查询 销售订单信息列表
     */
    public JSONObject querySaleOrderList(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "querySaleOrderList", "query_sale_order_result",
                "查询销售订单列表失败");
    }

    /**
     * 根据ID 查询 销售订单详细信息
     */
    public JSONObject querySaleOrderById(JSONObject jsonParams){
        // Runs the routine querySaleOrderDetail, though the Java method is named by id.
        return LuaUtil.excuteLuaMethod(jsonParams, "querySaleOrderDetail", "query_sale_order_by_id_result",
                "查询销售订单详细失败");
    }

    /**
     * 设置销售订单 - 审核状态
     */
    public JSONObject setSaleAuditState(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "updateSaleOrderAuditState", "query_updateSaleOrderAuditState",
                "设置销售订单审核状态失败");
    }

    /**
     * 查询订单的具体商品信息
     */
    public JSONObject querySaleOrderProductDetail(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "querySaleOrderProductDetail", "querySaleOrderProductDetail_result",
                "查询销售订单商品失败");
    }

    /**
     * 作废销售订单
     */
    public JSONObject writeBackSaleOrder(JSONObject jsonParams){
        // Voiding runs the routine removeSaleOrder, though the Java method is named
        // writeBackSaleOrder.
        return LuaUtil.excuteLuaMethod(jsonParams, "removeSaleOrder", "write_back_sale_order_result",
                "作废销售订单失败");
    }

    public JSONObject saveSaleOrder(JSONObject jsonParams){
        // One routine, addOrEditSaleOrder, handles saving; the Java side does not tell add from
        // edit.
        return LuaUtil.excuteLuaMethod(jsonParams, "addOrEditSaleOrder", "addOrEditSaleOrder_result",
                "保存销售订单失败");
    }

    public JSONObject isUserHasWarehousePerm(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "isUserHasWarehousePerm", "isUserHasWarehousePerm_result",
                "查询用户仓库权限失败");
    }

    /**
     * 根据 关联单据id 来查询销售单信息
     */
    public JSONObject queryRelateSaleDetail(JSONObject jsonParams){
        // Runs the routine queryRelateSale.
        return LuaUtil.excuteLuaMethod(jsonParams, "queryRelateSale", "queryRelateSale_result",
                "查选关联销售单详细失败");
    }
}
