/*
 * Serves warehouse lookups for the local database. The detail, drop-down, list, delete and save
 * operations each hand the request JSON to LuaUtil.excuteLuaMethod with a script method name, a
 * result key and a failure message. The count and the by-product list instead run SQL directly
 * through DBHelper and build their own response: the payload goes under ServerResponse.DATA and a
 * boolean under IsSuccess. On any exception those two methods put IsSuccess false and a Chinese
 * failure Message instead. No state is kept between calls.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WareHouseLDBusiness extends BaseLDBusiness {
    //查询仓库-根据id
    public JSONObject queryWareHouseById(JSONObject json){
        // The fourth argument is the failure message; it is empty here, as it is for delete and
        // save.
        return LuaUtil.excuteLuaMethod(json, "detailWarehouse",
                "warehouse_detail_result", "");
    }

    //查询仓库个数
    public JSONObject queryWareHouseCount(JSONObject json){
        JSONObject data = new JSONObject();
        try{
            String sql = "select WarehouseId from cp_warehouse where isDel ='0'";
            // Counting happens on the client: every WarehouseId with isDel '0' is fetched and the
            // array length becomes the count, so ten live warehouses yield DATA 10.
            JSONArray ja = DBHelper.queryJSONArray(sql, null);
            int n = ja.length();
            data.put(ServerResponse.DATA, n);
            data.put("IsSuccess", true);
        }catch (Exception e){
            e.printStackTrace();
            try{
                data.put("IsSuccess", false);
                data.put("Message", "获取仓库数量失败");
            }catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return data;
    }

    //查询仓库-下拉框
    public JSONObject queryWareHouseDropDownList(JSONObject json){
        return LuaUtil.excuteLuaMethod(json, "queryWarehouseDropDownList",
                "warehouse_drop_down_list_result", "获取仓库信息失败");
    }

    //查询仓库列表
    public JSONObject queryWareHouseList(JSONObject json){
        return LuaUtil.excuteLuaMethod(json, "queryWarehouseList",
                "warehouse_list_result", "获取仓库列表失败");
    }

    public JSONObject queryWareHouseListByProductId(JSONObject json){
        JSONObject data = new JSONObject();
        try{
            JSONArray d = new JSONArray();
            StringBuffer temp = new StringBuffer();
                temp.append("select distinct WarehouseId, WarehouseSimpleName from V_CP_LendProductStockCount ");
                // Rows are filtered by the session's current SOB id, which is put straight into
                // the SQL text; distinct keeps one row per warehouse even when the view lists
                // several products for it.
                temp.append("where SOBId ='"+ AppSession.getInstance().getSobId()+"' ");
            String str = temp.toString();
            d = DBHelper.queryJSONArray(str, null);
            data.put(ServerResponse.DATA, d);
            data.put("IsSuccess", true);
        }catch (Exception e){
            e.printStackTrace();
            try{
                data.put("IsSuccess", false);
                data.put("Message", "获取仓库列表失败");
            }catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return data;
    }

    //删除仓库-根据id
    public JSONObject removeWareHouseById(JSONObject json){
        return LuaUtil.excuteLuaMethod(json, "delWarehouse",
                "delete_warehouse_result", "");
    }

    //新增仓库
    public JSONObject saveWareHouse(JSONObject json){
        return LuaUtil.excuteLuaMethod(json, "newWarehouse",
                "save_warehouse_result", "");

    }
}
