/*
 * Serves stock-transfer screens from the local database: list, save, void, detail, product detail
 * and product serial numbers. Each method passes jsonParams as given to LuaUtil.excuteLuaMethod,
 * with a routine name, a result name and a failure message, and returns its object. The class has
 * no fields and needs no call order.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;

import org.json.JSONObject;

/**
 * 调拨-本地操作类
 *
 */
public class TransferLDBusiness extends BaseLDBusiness{
    /**
     * 查询调拨列表
     */
    public JSONObject queryTransferList(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "queryTransferList", "query_transfer_list_result",
                "查询调拨历史失败");
    }

    /**
     * 新增调拨单
     */
    public JSONObject saveTransfer(JSONObject jsonParams) {
        // Saving runs addTransfer and detail runs queryTransferDetail; these routine names differ
        // from the Java ones.
        return LuaUtil.excuteLuaMethod(jsonParams, "addTransfer", "addTransfer_result",
                "保存调拨单失败");
    }

    /**
     * 作废调拨单
     */
    public JSONObject removeTransfer(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "removeTransfer", "remove_transfer_result",
                "作废调拨失败");
    }

    /**
     * 调拨单明细
     */
    public JSONObject transferDetail(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "queryTransferDetail", "query_transfer_detail_result",
                "查询调拨明细失败");
    }

    /**
     * 调拨单商品明细
     */
    public JSONObject transferDetailProductDetail(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "queryTransferDetailProductDetail", "query_transfer_detail_product_detail_result",
                "查询调拨商品明细失败");
    }

    /**
     * 调拨商品序列号
     */
    public JSONObject transferDetailProductDetailSNList(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "queryTransferDetailProductDetailSNList", "query_transfer_detail_product_detail_sn_list_result",
                "查询商品序列号失败");
    }
}
