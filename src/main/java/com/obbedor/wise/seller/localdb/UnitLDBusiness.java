/*
 * Serves unit screens from the local database: list, dropdown, detail, add and delete. Each method
 * passes jsonParams as given to LuaUtil.excuteLuaMethod, with a routine name, a result name and an
 * empty message string, and returns its object; the class holds no fields.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;

import org.json.JSONObject;

/**
 * 单位-本地操作类
 *
 */
public class UnitLDBusiness extends BaseLDBusiness{

    /**
     * 查询单位信息列表
     */
    public JSONObject queryUnitList(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "queryUnitList", "unit_list_result",
                "");
    }

    /**
     * 获取单位下拉列表框的值
     */
    public JSONObject queryUnitDropDownList(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "queryUnitDropDownList", "unit_drop_down_list_result",
                "");
    }

    /**
     * 获取单位信息
     */
    public JSONObject unitDetail(JSONObject jsonParams) {
        // The routines here are detailUnit, newUnit and delUnit, not the Java names.
        return LuaUtil.excuteLuaMethod(jsonParams, "detailUnit", "unit_detail_result",
                "");
    }

    /**
     * 新增单位
     */
    public JSONObject saveUnit(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "newUnit", "unit_add_result",
                "");
    }

    /**
     * 删除单位
     */
    public JSONObject removeUnit(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "delUnit", "unit_delete_result",
                "");
    }
}
