/*
 * Most methods forward the request to Lua functions through LuaUtil. saveInventoryCounts records
 * the count for one line of an inventory bill. It builds a single SQL batch that may update the
 * bill's status, matches the submitted serial numbers against the product's stored ones, writes
 * serial IO detail rows and new serial rows, and updates the count line. queryInventoryCounts
 * loads a bill header with joined user and warehouse names, plus its lines. Each line gets the
 * number of serials still in stock in the bill's warehouse, from getSerialNoCount. The two private
 * builders only return SQL strings; the callers execute them.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.SqlBuilder;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class InventoryCountsLDBusiness extends BaseLDBusiness {

    /**
     * Each wrapper like this passes the request to the named Lua function, together with its
     * paired _result name and a failure message.
     */
    public JSONObject addInventoryCounts(JSONObject jsonObject) {

        return LuaUtil.excuteLuaMethod(jsonObject, "addInventory", "addInventory_result", "新增盘点失败");

    }

    public JSONObject queryInventoryList(JSONObject jsonObject) {

        return LuaUtil.excuteLuaMethod(jsonObject, "queryInventoryList", "queryInventoryList_result", "获取盘点列表失败");
    }

    public JSONObject queryInventoryCountsProduct(JSONObject jsonObject) {
        return LuaUtil.excuteLuaMethod(jsonObject, "queryInventoryDetailProductList",
                "queryInventoryDetailProductList_result", "获取盘点商品失败");
    }

    public JSONObject queryInventoryCountsNoProduct(JSONObject jsonObject) {
        return LuaUtil.excuteLuaMethod(jsonObject, "queryInventoryDetail", "queryInventoryDetail_result",
                "获取盘点信息失败");
    }

    public JSONObject queryInventoryDetailProductDetail(JSONObject jsonObject) {
        return LuaUtil.excuteLuaMethod(jsonObject, "queryInventoryDetailProductDetail",
                "queryInventoryDetailProductDetail_result", "获取盘点商品明细失败");
    }

    public JSONObject queryInventoryDraftDetail(JSONObject jsonObject) {
        return LuaUtil.excuteLuaMethod(jsonObject, "queryInventoryDraftDetail",
                "queryInventoryDraftDetail_result", "获取盘点单信息失败");
    }

    /**
     * This wrapper and the next two pass an empty failure message.
     */
    public JSONObject queryInventoryAllSnExist(JSONObject jsonObject) {
        return LuaUtil.excuteLuaMethod(jsonObject, "queryInventoryAllSnExist",
                "queryInventoryAllSnExist_result", "");
    }

    public JSONObject getInventoryCountsDetailSNList(JSONObject jsonObject) {
        return LuaUtil.excuteLuaMethod(jsonObject, "queryInventoryDetailSNList",
                "queryInventoryDetailSNList_result", "");
    }

    public JSONObject queryInventorySnExist(JSONObject jsonObject) {
        return LuaUtil.excuteLuaMethod(jsonObject, "queryInventorySnExist",
                "queryInventorySnExist_result", "");
    }

    /**
     * Requires TakBillId, ProductId, TakId, TakSaveCount, TakRealCount and IsFinish. A missing key
     * throws before anything is executed and returns IsSuccess false. snJSONArray is optional and
     * is treated as empty.
     */
    public JSONObject saveInventoryCounts(JSONObject jsonObject) {
        JSONObject result = new JSONObject();
        try {
            List<String> sqlList = new LinkedList<>();
            String sql = "";
            String TakBillId = jsonObject.getString("TakBillId");
            String ProductId = jsonObject.getString("ProductId");
            String TakId = jsonObject.getString("TakId");
            double TakSaveCount = jsonObject.getDouble("TakSaveCount");
            double TakRealCount = jsonObject.getDouble("TakRealCount");
            boolean isFinish = jsonObject.getBoolean("IsFinish");

            JSONArray snDatas = null;
            if(jsonObject.has("snJSONArray"))
                snDatas = jsonObject.getJSONArray("snJSONArray");

            if(snDatas == null)
                snDatas = new JSONArray();
            jsonObject.remove("snJSONArray");

            String createDate = StringUtils.formatDateTime(new Date()).replace(" ","T");

            //更新盘点状态
            JSONObject takBill = new JSONObject();
            takBill.put("TakBillId", TakBillId);
            // Status is chosen only when finishing. Example: saved 10 and real 10, with every
            // other line's TakCount at 0, gives status 3. If another line has -2, or this line is
            // saved 10 and real 9, the status is 1, and the second case skips the query.
            if(isFinish){
                if(0 == (TakSaveCount - TakRealCount)){
                    JSONArray arr = DBHelper.queryJSONArray("select TakCount from cp_inv_taking where takbillId='"
                            + TakBillId + "' and TakId<>'" + TakId + "'", null);
                    boolean status = false;
                    for (int i = 0, len = arr.length(); i < len; i++) {
                        if(0 != (arr.getJSONObject(i).getDouble("TakCount"))){
                            status = true;
                            break;
                        }
                    }

                    if(status)
                        takBill.put("TakingStatus", 1);
                    else
                        takBill.put("TakingStatus", 3);
                }
                else
                    takBill.put("TakingStatus", 1);
                takBill.put("CreateDate", createDate);
                // Only TakingStatus and CreateDate of the bill are written. Without IsFinish the
                // bill row stays as it is.
                String sql0 = SqlBuilder.buildUpdateSql(takBill, "cp_inv_takbill", "TakBillId");
                LogUtil.log("MyLog", "盘点" + sql0);
                sqlList.add(sql0);
            }


            // Loads every stored serial of the product, whatever its warehouse or state, once
            // before the loop.
            JSONArray serialNos = DBHelper.queryJSONArray("select * from CP_Product_SerialNo where productId='"+ProductId+"' ", null);

            //获取该盘点商品的串号列表,与原商品串号列表比较
            for(int i = 0,len = snDatas.length();i<len;i++)
            {
                // Each submitted entry must carry SerialId, SerialState and IsDel. One bad entry
                // fails the whole save.
                String SerialId = snDatas.getJSONObject(i).getString("SerialId");
                String SerialState = snDatas.getJSONObject(i).getString("SerialState");
                String IsDel = snDatas.getJSONObject(i).getString("IsDel");

                boolean isNew = true;
                if(serialNos != null){

                    for(int j = 0,length = serialNos.length();j<length;j++)
                    {
                        JSONObject data = serialNos.getJSONObject(j);

                        String orSN = data.getString("SerialId");
                        // Serials match ignoring case. Only the first match is used, because of
                        // the break below.
                        if(SerialId.toLowerCase().equals(orSN.toLowerCase()))
                        {
                            isNew = false;

                            // For a matched serial, only entries with IsDel "0" and SerialState
                            // "1" produce a statement. Other matched entries are skipped and are
                            // not treated as new.
                            if(IsDel.equals("0") && SerialState.equals("1"))
                            {
                                String oldIsDel = data.getString("IsDel");
                                String oldSerialState = data.getString("SerialState");

                                // When the stored serial is itself IsDel "1" with state "1", the
                                // method looks for this same bill line's open IO detail row. If
                                // the row exists, its state and date are rewritten; if not, the
                                // serial falls through to the new-serial path.
                                if(oldIsDel.equals("1") && oldSerialState.equals("1"))
                                {
                                    JSONObject updateData = DBHelper.queryJSONObject("select * from CP_SerialNo_IO_Detail where productId='"+ProductId+"' and IsDel=0 and SerialState=0 and BusiDetailId='"+TakId+"' and BusiId='"+TakBillId+"'  and SerialId='"+orSN+"'",null);
                                    if(updateData != null)
                                    {
                                        updateData.remove("CreateDate");
                                        updateData.put("CreateDate", createDate);
                                        updateData.remove("SerialState");
                                        updateData.put("SerialState",SerialState);
                                        updateData.put("IsDel",1);
                                        String strCreate = buildSerialNoUpdate(updateData,TakBillId,TakId);
                                        sqlList.add(strCreate);
                                    }
                                    else
                                        isNew = true;
                                }
                                else
                                {
                                    // Otherwise a new IO detail row is inserted from the stored
                                    // serial data, with the submitted state and the current time.
                                    // The CP_Product_SerialNo row is left unchanged.
                                    data.remove("CreateDate");
                                    data.put("CreateDate", createDate);
                                    data.remove("SerialState");
                                    data.put("SerialState", SerialState);
                                    String strBack = buildSerialNoRecord(data,TakBillId,TakId);
                                    sqlList.add(strBack);
                                }
                            }
                            break;
                        }

                    }
                }

                // The IO detail row is built before the changes below, so it records the submitted
                // SerialState. The serial row inserted next instead gets SerialState 1, IsDel 1,
                // SerialType 2 and InDate.
                if(isNew) //新增
                {
                    JSONObject snJsonObject = snDatas.getJSONObject(i);
                    // buildSerialNoRecord reads ProductId from this entry. The entry must also
                    // supply ContactId, SOBId, WarehouseId, SerialRemark, CreateUserId and its own
                    // CreateDate.
                    snJsonObject.put("ProductId", ProductId);

                    String strCreate = buildSerialNoRecord(snJsonObject,TakBillId,TakId);
                    sqlList.add(strCreate);

                    snJsonObject.remove("SerialState");
                    snJsonObject.put("SerialState",1);
                    snJsonObject.remove("IsDel");
                    snJsonObject.put("IsDel",1);
                    snJsonObject.put("SerialType",2);
                    snJsonObject.put("InDate",createDate);

                    String sqlSaveSerialNo = SqlBuilder.buildInsertSql(snJsonObject,"CP_Product_SerialNo");
                    sqlList.add(sqlSaveSerialNo);
                }
            }

            //更新盘点详情
            JSONObject taking = new JSONObject();
            taking.put("TakSaveCount", TakSaveCount);
            taking.put("TakRealCount", TakRealCount);
            // TakCount is real minus saved; for example, saved 10 and real 8 give -2.
            taking.put("TakCount", TakRealCount-TakSaveCount);
            taking.put("TakId",TakId);
            taking.put("isChecked",1);
            taking.put("CreateDate", createDate);
            sql = SqlBuilder.buildUpdateSql(taking, "cp_inv_taking", "TakId");
            sqlList.add(sql);
            LogUtil.log("MyLog", "盘点" + sql);

            // Every statement collected above runs here as one list.
            DBHelper.exeSQLList(sqlList);
            if(isFinish)
                result.put("Status", takBill.getString("TakingStatus"));
            result.put("IsSuccess", true);
            result.put("Message", "盘点成功");

        }catch (Exception e){
            e.printStackTrace();
            try {
                result.put("IsSuccess", false);
                result.put("Message", "盘点失败");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return result;
    }

    public JSONObject queryInventoryCounts(JSONObject jsonObject) {
        JSONObject result = new JSONObject();

        try {
            JSONObject data = new JSONObject();
            JSONArray lstProduct = new JSONArray();
            ProductLDBusiness pr = new ProductLDBusiness();

            // The bill id is trimmed before it goes into both queries.
            String takBillId = jsonObject.getString("TakBillId").trim();
            String sqlInv = "select a.TakBillId,d.WarehouseId,d.WarehouseSimpleName as WarehouseName,a.TakBillNo,date(a.TakingDate) as TakingDate,ifnull(a.BillRemark,'') as BillRemark," +
                    "datetime(a.CreateDate) as StrCreateDate,b.UserName as OperatorName,c.UserName as CreateUserName from cp_inv_takbill a " +
                    "left join cp_sys_user b on a.OperatorId = b.UserId " +
                    "left join cp_sys_user c on a.CreateUserId = c.UserId " +
                    "left join cp_warehouse d on a.warehouseId=d.warehouseId "+
                    "where a.TakBillId = '"+takBillId+"'";

            // If no header row is found, the getString on WarehouseId below throws and the call
            // returns the failure message.
            data = DBHelper.queryJSONObject(sqlInv, null);


            // Lines come with product data. UnitName defaults to '' and IsDecimal defaults to '1'
            // when there is no matching unit setting.
            String sql = "select a.TakId,a.ProductId,b.ProductName,b.SNManage,a.IsChecked,a.TakRealCount,a.TakCount,b.ProductCode ," +
                    "ifnull(c.UnitName,'') as UnitName,ifnull(c.IsDecimal,'1') as IsDecimal from cp_inv_taking  a " +
                        "left join cp_product_info b on a.productId = b.productId " +
                        "left join cp_unitsetting c on b.productUnit = c.unitValue " +
                        "where a.TakBillId ='" + takBillId +"'";
            JSONArray list = DBHelper.queryJSONArray(sql, null);

            String wareHouseId = data.getString("WarehouseId");

            for(int i = 0,len = list.length();i<len;i++){
                JSONObject product = list.getJSONObject(i);

                // Runs one query per line, counting serials in the header's warehouse.
                int length = getSerialNoCount(product.getString("ProductId"), wareHouseId);
                product.put("ProductSnCount", length);

                lstProduct.put(product);
            }
            data.put("LstProduct", lstProduct);

            result.put(ServerResponse.DATA, data);
            result.put(ServerResponse.IS_SUCCESS, true);
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                result.put(ServerResponse.IS_SUCCESS, false);
                result.put("Message", "获取盘点单失败");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Runs the removeInventory Lua function for the given bill, with an empty failure message.
     */
    public JSONObject writeBack(JSONObject jsonObject) {

        return LuaUtil.excuteLuaMethod(jsonObject, "removeInventory", "removeInventory_result", "");
    }

    /**
     * Each call gets a fresh Id, BusiType "5" and IsDel 0. A missing source key throws
     * JSONException, which reaches the caller's catch.
     */
    private  String buildSerialNoRecord(JSONObject jsonObject,String pBusiId,String pBusiDetailId) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("Id", UUID.randomUUID());
        data.put("BusiId", pBusiId);
        data.put("BusiDetailId", pBusiDetailId);
        data.put("ContactId", jsonObject.getString("ContactId"));
        data.put("SOBId", jsonObject.getString("SOBId"));
        data.put("SerialId", jsonObject.getString("SerialId"));
        data.put("ProductId", jsonObject.getString("ProductId"));
        data.put("WarehouseId", jsonObject.getString("WarehouseId"));
        data.put("BusiType", "5");
        data.put("SerialState", jsonObject.getString("SerialState"));
        data.put("SerialRemark", jsonObject.getString("SerialRemark"));
        data.put("CreateUserId", jsonObject.getString("CreateUserId"));
        data.put("CreateDate", jsonObject.getString("CreateDate"));
        data.put("IsDel", 0);

        String sql = SqlBuilder.buildInsertSql(data,"CP_SerialNo_IO_Detail");
        return sql;
    }

    /**
     * The update is keyed by the existing Id. It writes only the bill ids, BusiType, SerialState
     * and CreateDate.
     */
    private String buildSerialNoUpdate(JSONObject jsonObject,String pBusiId,String pBusiDetailId) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("Id", jsonObject.getString("Id"));
        data.put("BusiId", pBusiId);
        data.put("BusiDetailId", pBusiDetailId);
        data.put("BusiType", "5");
        data.put("SerialState", jsonObject.getString("SerialState"));
        data.put("CreateDate", jsonObject.getString("CreateDate"));
        String sql = SqlBuilder.buildUpdateSql(data,"CP_SerialNo_IO_Detail","Id");
        return sql;
    }

    /**
     * Counts serials of the product in the warehouse with IsDel 0 and SerialState 0, by fetching
     * the rows and taking the array length. The result is 0 when the query returns null.
     */
    public int getSerialNoCount(String productId,String warehouseId){
        StringBuffer sb = new StringBuffer();
        sb.append("select * from CP_Product_SerialNo where ProductId = '"+productId+"' and WarehouseId='"+warehouseId+"' and IsDel=0 and SerialState=0" );
        JSONArray jsonArray = DBHelper.queryJSONArray(sb.toString(), null);

        int length = 0;
        if(jsonArray != null)
            length = jsonArray.length();

        return length;
    }

}
