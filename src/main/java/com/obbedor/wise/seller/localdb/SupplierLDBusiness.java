/*
 * Serves supplier screens from the local database: supplier lists, class lists by parent, the
 * dropdown, sorted initial data, detail, and adding or removing classes and suppliers. Each method
 * passes jsonParams as given to LuaUtil.excuteLuaMethod, with a routine name, a result name and a
 * message, and returns its object. The class has no fields and needs no call order.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;

import org.json.JSONObject;

/**
 * 供应商信息-本地操作类
 *
 */
public class SupplierLDBusiness extends BaseLDBusiness {
    /**
     * 获取供应商列表信息数据
     */
    public JSONObject querySupplierList(JSONObject jsonParams){
        // Every method here except querySupplier passes an empty string as the message argument.
        return LuaUtil.excuteLuaMethod(jsonParams, "querySupplierList", "supplier_list_result",
                "");
    }

    /**
     * 根据classid和parentClass获取供应商分类
     */
    public JSONObject querySupplierClassByParentClassId(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "querySupplierClassListByParentId", "supplier_class_list_result",
                "");
    }

    /**
     * 获取供应商信息下拉列表框的值
     */
    public JSONObject querySupplier(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "querySupplierDropDownList",
                "query_supplier_dropdown_list_result",
                "获取供应商下拉列表失败");
    }

    /**
     * 供应商排序获取数据接口
     */
    public JSONObject queryInitSupplierList(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "queryInitSupplierList", "init_supplier_list_result",
                "");
    }

    /**
     * 根据ID获取供应商信息
     */
    public JSONObject supplierDetail(JSONObject jsonParams){
        // Runs the routine getSupplierInfoById.
        return LuaUtil.excuteLuaMethod(jsonParams, "getSupplierInfoById", "detail_supplier_result",
                "");
    }

    /**
     * 供应商分类添加
     */
    public JSONObject saveSupplierClass(JSONObject jsonParams){
        // Saving and removing run routines named addSupplierClass, deleteSupplierClass,
        // addSupplierInfo and delSupplier, so search by those names rather than the Java ones.
        return LuaUtil.excuteLuaMethod(jsonParams, "addSupplierClass", "supplier_class_add_result",
                "");
    }

    /**
     * 供应商分类删除
     */
    public JSONObject removeSupplierClass(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "deleteSupplierClass", "supplier_class_delete_result",
                "");
    }

    /**
     * 供应商添加
     */
    public JSONObject saveSupplier(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "addSupplierInfo", "supplier_add_result",
                "");
    }

    /**
     * 供应商删除
     */
    public JSONObject removeSupplier(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "delSupplier", "delete_supplier_result",
                "");
    }
}
