/*
 * Runs sales, sales-return and sales-report work against the local database. Most methods pass
 * jsonParams as given to LuaUtil.excuteLuaMethod, with a routine name, a result name and a failure
 * message, and return the object it gives back. querySaleId queries v_cp_saleinfo directly
 * instead. getOrCreateClient finds a client by name, or else prepares insert SQL for a new client
 * and, if needed, a default class; it returns those SQL strings for the caller to run. The class
 * keeps no fields, and session ids come from AppSession on each call.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.SqlBuilder;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售-本地操作类
 *
 */
public class SaleLDBusiness extends BaseLDBusiness{

    /**
     * 查询销售列表
     */
    public JSONObject querySale(JSONObject jsonParams) {
        // Several Java names differ from the routine they run: querySale runs querySaleList,
        // saveSale runs addSale, saveSaleReturn runs addSaleReturn and querySaleReturn runs
        // querySaleReturnList.
        return LuaUtil.excuteLuaMethod(jsonParams, "querySaleList", "query_sale_list_result",
                "查询销售列表失败");
    }

    public JSONObject querySaleForMain(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "querySaleForMain", "query_sale_for_main_result",
                "查询销售信息失败");
    }

    public JSONObject saveSale(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "addSale", "addSale_result",
                "保存销售单失败");
    }

    public JSONObject saveSaleReturn(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "addSaleReturn", "addSaleReturn_result",
                "保存销售退货失败");
    }

    public JSONObject removeSale(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "removeSale", "removeSale_result",
                "作废销售单失败");
    }

    public JSONObject removeSaleReturn(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "removeSaleReturn", "removeSaleReturn_result",
                "作废销售退货失败");
    }

    public JSONObject updateSaleInfo(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "updateSaleInfo", "updateSaleInfo_result",
                "更新销售信息失败");
    }

    /**
     * Passes the same failure message as updateSaleInfo, so the two failures read alike to the
     * user.
     */
    public JSONObject updateSalePayState(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "updateSalePayState", "updateSalePayState_result",
                "更新销售信息失败");
    }

    public JSONObject querySaleDetail(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "querySaleDetail", "querySaleDetail_result",
                "获取销售单详情失败");
    }

    public JSONObject querySaleProductByProductIdAndBillId(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "querySaleProductByProductIdAndBillId", "querySaleProductByProductIdAndBillId_result",
                "查询商品详细失败");
    }

    public JSONObject isSaleReturnAll(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "isSaleReturnAll", "isSaleReturnAll_result",
                "查询销售单是否已经将出库的商品退货完全" +
                        "失败 ");
    }

    public JSONObject querySaleReturn(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "querySaleReturnList", "query_sale_return_list_result",
                "查询销售退货列表失败");
    }

    public JSONObject querySaleReturnDetail(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "querySaleReturnDetail", "querySaleReturnDetail_result",
                "或取消首退货信息失败");
    }

    /** 报表：销售报表 */
    public JSONObject queryProductSaleReport(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "queryProductSaleReport", "queryProductSaleReport_result",
                "查询销售报表失败");
    }

    /** 报表：按商品/客户分类的销售列表 */
    public JSONObject queryProductSaleListReport(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "queryProductSaleListReport", "queryProductSaleListReport_result",
                "查询销售报表失败");
    }

    /** 报表：商品/客户的销售明细 */
    public JSONObject queryProductSaleDetailReport(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "queryProductSaleDetailReport", "queryProductSaleDetailReport_result",
                "查询销售明细失败");
    }

    /** 报表：商品销售走势 */
    public JSONObject queryProductSaleChartReport(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "queryProductSaleChartReport", "queryProductSaleChartReport_result",
                "查询销售走势失败");
    }

    /** 报表：员工业绩 */
    public JSONObject queryEmployeePerformanceReportData(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "queryEmployeePerformanceReportData", "queryEmployeePerformanceReportData_result",
                "查询员工业绩失败");
    }

    /** 报表：员工业绩明细 */
    public JSONObject queryEmployeePerformanceDetailReport(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "queryEmployeePerformanceDetailReport", "queryEmployeePerformanceDetailReport_result",
                "查询员工业绩明细失败");
    }

    /**
     * SaleNo is read before the try, so a missing key throws JSONException to the caller instead
     * of returning IsSuccess false.
     */
    public JSONObject querySaleId(JSONObject jsonParams) throws JSONException {
        JSONObject jsonResult = new JSONObject();
        String saleNo = jsonParams.getString("SaleNo");
        try{
            // Matches any sale number that contains SaleNo, limited to undeleted rows of the
            // session's set of books and contact. Quotes are doubled, but % and _ in SaleNo still
            // act as LIKE wildcards; e.g. SaleNo 001 matches both A001 and 0012.
            String sql = new StringBuffer()
                    .append("select SaleId from v_cp_saleinfo where isDel='0' and SaleNo like '%" + saleNo.replace("'", "''") + "%'")
                    .append(" and sobId='"+ AppSession.getInstance().getSobId()+"'")
                    .append(" and ContactId='"+AppSession.getInstance().getContactId()+"'")
                    .toString();

            JSONArray jsonArray = DBHelper.queryJSONArray(sql,null);

            String id = "";

            // With several matches the first returned row wins, and the query sets no order.
            if (jsonArray != null && jsonArray.length() != 0) {
                id = jsonArray.getJSONObject(0).getString("SaleId");
            }
            // No match still counts as success, with an empty string as Data.
            jsonResult.put(ServerResponse.DATA,id);
            jsonResult.put(ServerResponse.IS_SUCCESS,true);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                jsonResult.put(ServerResponse.IS_SUCCESS,false);
                jsonResult.put("Message", "获取销售列表失败");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return jsonResult;
    }

    public JSONObject querySaleReturnSn(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "querySaleReturnSn", "querySaleReturnSn_result",
                "获取销售单序列号失败");
    }

    /**
     * The returned SQL is not executed here; a JSONException from the lookups or from the bill
     * number result reaches the caller.
     */
    public JSONObject getOrCreateClient(String clientName,String createDate) throws JSONException {
        JSONObject jsonResult = new JSONObject();

        // 单引号转义，避免拼接 SQL 出错
        String escapedName = clientName == null ? null : clientName.replace("'", "''");
        // The name must match exactly among undeleted clients; this lookup does not filter by set
        // of books or by contact.
        String sql = "select ClientId from cp_client_info " +
                "where isDel='0' and clientName ='"+escapedName+"'";
        JSONObject jsonObject = DBHelper.queryJSONObject(sql,null);

        String clientId = "";
        String clientSql = "";
        String clientClassSql = "";
        // An existing client gives back its id with both SQL strings left empty, so the caller has
        // nothing to run.
        if(jsonObject != null){
            clientId = jsonObject.getString("ClientId");
        }else{
            clientId = java.util.UUID.randomUUID().toString();

            // A new client needs a class: the one named 默认分类 is reused, or else a new one is
            // prepared below with a fresh id.
            sql = "select ClassId from cp_client_class where className ='默认分类' and IsDel='0'";
            String classId = "";
            JSONObject defaultClass = DBHelper.queryJSONObject(sql,null);

            if(defaultClass == null){
                classId = java.util.UUID.randomUUID().toString();
                JSONObject object = new JSONObject();
                object.put("ClassId", classId);
                object.put("ClassName", "默认分类");
                object.put("IsDel", 0);
                object.put("ContactId", AppSession.getInstance().getContactId());
                object.put("SobId", AppSession.getInstance().getSobId());
                object.put("CreateUserId", AppSession.getInstance().getUserId());

                object.put("CreateDate",createDate);

                // This is only prepared. The client row below uses classId, so the caller must run
                // clientclasssql along with clientsql or the client will name a class that does
                // not exist.
                clientClassSql = SqlBuilder.buildInsertSql(object,"cp_client_class");
            }else{
                classId = defaultClass.getString("ClassId");
            }

            JSONObject reqObj = new JSONObject();
            reqObj.put("ClassId", classId);
            reqObj.put("ClientId", clientId);

            JSONObject billNoParams = new JSONObject();
            // SetType 1 asks CommonLDBusiness for a client number; a result lacking Data or BillNo
            // makes getJSONObject or getString throw JSONException.
            billNoParams.put("SetType", 1);

            CommonLDBusiness commonLDBusiness = new CommonLDBusiness();
            JSONObject billNoObject = commonLDBusiness.queryBillNoByType(billNoParams);

            reqObj.put("ClientCode", billNoObject.getJSONObject("Data").getString("BillNo"));
            reqObj.put("ClientName", clientName);
            reqObj.put("IsDel",0);
            reqObj.put("ContactId", AppSession.getInstance().getContactId());
            reqObj.put("SobId", AppSession.getInstance().getSobId());
            reqObj.put("CreateUserId", AppSession.getInstance().getUserId());
            // Both new rows take the createDate given by the caller and their ids from AppSession.
            reqObj.put("CreateDate",createDate);

            clientSql = SqlBuilder.buildInsertSql(reqObj,"cp_client_info");
        }

        // The keys clientsql and clientclasssql are lower case, and callers must read them with
        // that spelling.
        jsonResult.put("ClientId",clientId);
        jsonResult.put("clientsql", clientSql);
        jsonResult.put("clientclasssql", clientClassSql);

        return jsonResult;
    }

    /**
     * As in a few other delegates, the message argument is an empty string.
     */
    public JSONObject checkCanPay(JSONObject jsonParams) {
        return LuaUtil.excuteLuaMethod(jsonParams, "checkCanPay", "check_sale_can_pay_result",
                "");
    }


}
