/*
 * Income and pay projects are saved, listed and detailed by forwarding the request to Lua
 * functions. Removal, the reference check and the two type-filtered lists query the local database
 * directly. removeProject first asks isProjectReferenced, and it writes only when no live
 * cp_incomeandpay row uses the project. The income and pay lists differ only in projectType, '1'
 * for income and '2' for pay, and both return non-system, non-deleted projects, newest first.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.SqlBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomePayProjectManageLDBusiness extends BaseLDBusiness {

    /**
     * 保存收支项目
     */
    public JSONObject saveProject(JSONObject jsonObject) {
        return LuaUtil.excuteLuaMethod(jsonObject, "saveProject", "saveProject_result", "保存收支项目管理信息失败");
    }

    /**
     * 删除收支项目
     */
    public JSONObject removeProject(JSONObject jsonObject) {
        JSONObject result = new JSONObject();
        try{
            String id = jsonObject.getString("ProjectId");
            // A referenced project returns a failure message without touching the table.
            if(isProjectReferenced(id)){
                result.put("IsSuccess", false);
                result.put("Message", "该收支项目已被引用，不能删除！");
            }else{
                // The update is built from every field of the request, keyed by ProjectId. The
                // method adds no column of its own, so the caller's JSON decides which columns
                // change.
                String sql = SqlBuilder.buildUpdateSqlFromJson(jsonObject.toString(), "cp_incomeandpay_project", "ProjectId");
                DBHelper.exeSQL(sql);
                result.put("IsSuccess", true);
                result.put("Message", "删除收支项目成功");
            }
        }catch (Exception e){
            e.printStackTrace();
            try {
                result.put("IsSuccess", false);
                result.put("Message", "删除收支项目失败");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 收支项目是否被引用
     */
    public boolean isProjectReferenced(String ProjectId){

        // Starts false. A null result, or any exception while querying, leaves it false, which
        // removeProject reads as not referenced.
        boolean stock = false;
        try{
            // Only rows with isDel '0' are counted, so records already marked deleted do not block
            // removal.
            JSONObject result = DBHelper.queryJSONObject("select count(1) pcount from cp_incomeandpay where projectId = '"+ProjectId+"' and isDel = '0'", null);
            int pcount = 0;
            if(result != null)
                pcount = result.getInt("pcount");
            if(pcount > 0){
                stock = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return stock;
    }

    /**
     * Lists projects through the queryProject Lua function, with a failure message for the case
     * where it fails.
     */
    public JSONObject queryProject(JSONObject params) {
        return LuaUtil.excuteLuaMethod(params, "queryProject", "queryProject_result", "获取收支项目管理列表失败");
    }

    /**
     * 收支项目详情
     */
    public JSONObject queryProjectDetail(JSONObject params) {

        return LuaUtil.excuteLuaMethod(params, "detailProject", "detailProject_result", "获得收支项目详细失败");

    }

    /**
     * 支出项目
     */
    public JSONObject queryPayProject(JSONObject params) {
        JSONObject result = new JSONObject();
        try{
            JSONArray itemList = new JSONArray();
            // Keeps only non-deleted, non-system projects of type '2'. Only ProjectId and
            // ProjectName are returned.
            String sqlRecordCount = "select ProjectId,ProjectName from cp_incomeandpay_project where isDel='0' and isSys='0' and projectType = '2' ";

            sqlRecordCount += " order by createdate desc ";

            itemList = DBHelper.queryJSONArray(sqlRecordCount, null);
            // On success the rows sit under ServerResponse.DATA. On failure that key is absent and
            // a Message is set instead.
            result.put(ServerResponse.DATA, itemList);
            result.put(ServerResponse.IS_SUCCESS, true);
        }
        catch (Exception e){
            e.printStackTrace();
            try {
                result.put(ServerResponse.IS_SUCCESS, false);
                result.put("Message", "获取支出项目列表失败");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return result;
    };

    /**
     * 收入项目
     */
    public JSONObject queryIncomeProject(JSONObject params) {
        JSONObject result = new JSONObject();
        try{
            JSONArray itemList = new JSONArray();

            // Same query as the pay list, except for projectType '1'.
            String sqlRecordCount = "select ProjectId,ProjectName from cp_incomeandpay_project where isDel='0' and isSys='0' and projectType = '1'";

            sqlRecordCount += " order by createdate desc ";

            itemList = DBHelper.queryJSONArray(sqlRecordCount, null);
            result.put(ServerResponse.DATA, itemList);
            result.put(ServerResponse.IS_SUCCESS, true);
        }
        catch (Exception e){
            e.printStackTrace();
            try {
                result.put(ServerResponse.IS_SUCCESS, false);
                result.put("Message", "获取收入项目列表失败");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return result;
    };
}
