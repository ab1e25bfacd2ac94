/*
 * Handles receipts and payments against the local database. Most methods pass jsonParams as given
 * to LuaUtil.excuteLuaMethod, along with a routine name, a result name and a failure message, and
 * return the object that call returns. deleteReceivePay works in Java instead. It reads the
 * original row and builds SQL strings for five kinds of change: the marked original, a negated
 * mirror row, a capital detail row, the account balance and each written-off bill. It then hands
 * them to DBHelper.exeSQLList as one list. The class keeps no fields, and each call reads the
 * set-of-books id from AppSession.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.SqlBuilder;
import com.obbedor.app.core.model.AppSession;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收/付款-本地操作类
 *
 */
public class ReceivePayLDBusiness extends BaseLDBusiness{

    /**
     * 查询收/付款信息
     */
    public JSONObject queryReceivePayList(JSONObject jsonParams){
        // Like the other delegating methods here, this passes jsonParams through unchanged and
        // returns LuaUtil's object as it is, so what the result holds is decided by LuaUtil and
        // the named routine, not here.
        return LuaUtil.excuteLuaMethod(jsonParams, "queryReceivePayList", "queryReceivePayList_result",
                "获取应收应付款列表失败");
    }

    /**
     * 新增收/付款信息
     */
    public JSONObject saveReceivePay(JSONObject jsonParams){
        // Unlike most methods in this class, this passes an empty string as the message argument;
        // queryReceivePayState does the same.
        return LuaUtil.excuteLuaMethod(jsonParams, "saveReceivePay", "saveReceivePay_result",
                "");
    }

    /**
     * 获取增加的应收款/付款列表
     */
    public JSONObject queryReceivePayAdd(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "queryReceivePayAdd", "queryReceivePayAdd_result",
                "获取增加的应收应付款列表失败");
    }

    /**
     * 报表-应收/应付款额
     */
    public JSONObject receiveAndPayDetail(JSONObject jsonParams){
        // The Java name and the routine name differ here: receiveAndPayDetail runs
        // detailReceivePayAmt, not detailReceivePay, which the method below uses.
        return LuaUtil.excuteLuaMethod(jsonParams, "detailReceivePayAmt", "detailReceivePayAmt_result",
                "获取客户/供应商欠款详细失败");
    }

    /**
     * 根据ID查询收/付款信息
     */
    public JSONObject detailReceivePay(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "detailReceivePay", "detailReceivePay_result",
                "获取收付款单据详细失败");
    }

    /**
     * 查询 抵消欠款 列表
     */
    public JSONObject queryReceivePayCount(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "queryReceivePayCount", "queryReceivePayCount_result",
                "获取抵消欠款失败");
    }

    /**
     * 删除收/付款信息
     */
    public JSONObject removeReceivePay(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "removeReceivePay", "removeReceivePay_result",
                "作废收付款单据失败");
    }

    /**
     * 往来单位的账期截止日
     */
    public JSONObject queryAccountPeriodDate(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "queryAccountPeriodDate", "queryAccountPeriodDate_result",
                "获取账期截止日失败");
    }

    /**
     * 是否有逾期未收的应收款
     */
    public JSONObject queryReceivePayState(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "queryReceivePayState", "queryReceivePayState_result",
                "");
    }

    /**
     * 核销：未核销完的单据
     */
    public JSONObject queryWriteOffBillList(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "queryWriteOffBillList", "queryWriteOffBillList_result",
                "获取核销单据失败");
    }

    /**
     * 核销单列表
     */
    public JSONObject queryClearanceList(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "queryClearanceList", "queryClearanceList_result",
                "获取核销单列表失败");
    }

    /**
     * 核销单详细
     */
    public JSONObject detailClearance(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "detailClearance", "detailClearance_result",
                "获取核销单详细失败");
    }

    /**
     * 保存核销单
     */
    public JSONObject saveClearance(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "saveClearance", "saveClearance_result",
                "保存核销单失败");
    }

    /**
     * 作废收付款记录
     */
    /**
     * 作废核销单
     */
    public JSONObject removeClearance(JSONObject jsonParams){
        return LuaUtil.excuteLuaMethod(jsonParams, "removeClearance", "removeClearance_result", "作废核销单失败");
    }

    public JSONObject deleteReceivePay(JSONObject jsonParams){
        // Voids a receipt when BusinessType is "1" and a payment otherwise. It builds four
        // statements: mark the original row, insert a negated mirror row, add a capital detail
        // row and give the money back to the account; then one per bill it wrote off, giving that
        // bill its debt back. Exceptions are not thrown to the caller; they end as IsSuccess false with 作废失败.
        JSONObject jsonResult = new JSONObject();

        // An absent BusinessType leaves this empty and so takes the payment branch; only the exact
        // string "1" selects receipts.
        String billType = "";//1.收款  2.付款
        String billId = "";

        // Every space in the formatted time becomes T; this one stamp goes into the original row,
        // the mirror row and the capital row's BusiDate and CreateDate.
        String createDate = StringUtils.formatDateTime(new Date()).replace(" ", "T");

        try{
            if(jsonParams.has("BusinessType")){
                billType = jsonParams.getString("BusinessType");
            }
            if(jsonParams.has("BusinessId")){
                billId = jsonParams.getString("BusinessId");
            }

            // Key of the mirror row; the original's WriteBackId and the capital row's BusiId both
            // point to it, linking all three rows.
            String newBillId = java.util.UUID.randomUUID().toString();

            JSONObject billJsonObject = null;
            String friendBillSql="";
            String fanBillSql="";
            if("1".equals(billType)){
                // Single quotes in the id are doubled so the literal stays closed, and the row
                // must belong to the session's set of books. If the lookup yields null, the put
                // below throws and the method reports 作废失败.
                String sql = "select * from cp_client_receive where ReceiveId='"+billId.replace("'", "''")+"' and sobId='"+ AppSession.getInstance().getSobId()+"'";
                billJsonObject = DBHelper.queryJSONObject(sql,null);
                billJsonObject.put("WriteBack","1");
                billJsonObject.put("WriteBackId",newBillId);
                billJsonObject.put("CreateDate",createDate);

                //正蓝字单据
                friendBillSql = SqlBuilder.buildUpdateSql(billJsonObject, "cp_client_receive", "ReceiveId");

                // The update string for the original is already built, so the same object can now
                // be turned into the mirror; moving these puts above the build would write the new
                // id and the negated amount into the original row.
                billJsonObject.put("WriteBack","2");
                billJsonObject.put("ReceiveId",newBillId);
                billJsonObject.put("WriteBackId",billId);
                // Amounts are negated through BigDecimal, e.g. AmtCurReceive 150.00 becomes
                // -150.00; FavAmt is negated when present and non-empty, otherwise set to 0.
                billJsonObject.put("AmtCurReceive", new BigDecimal(billJsonObject.getString("AmtCurReceive")).negate());
                if(billJsonObject.has("FavAmt") && StringUtils.isNotEmpty(billJsonObject.getString("FavAmt"))){
                    billJsonObject.put("FavAmt", new BigDecimal(billJsonObject.getString("FavAmt")).negate());
                }else{
                    billJsonObject.put("FavAmt",0);
                }

                //反蓝字单据
                fanBillSql = SqlBuilder.buildInsertSql(billJsonObject.toString(), "cp_client_receive");
            }else{
                String sql = "select * from cp_supplier_payment where PaymentId='"+billId.replace("'", "''")+"' and sobId='"+AppSession.getInstance().getSobId()+"'";
                billJsonObject = DBHelper.queryJSONObject(sql,null);
                billJsonObject.put("WriteBack","1");
                billJsonObject.put("WriteBackId",newBillId);
                billJsonObject.put("CreateDate",createDate);

                //正蓝字单据
                friendBillSql = SqlBuilder.buildUpdateSql(billJsonObject, "cp_supplier_payment", "PaymentId");

                billJsonObject.put("WriteBack","2");
                billJsonObject.put("PaymentId",newBillId);
                billJsonObject.put("WriteBackId",billId);

                // Same negation as in the receipt branch, applied to AmtCurPayment.
                billJsonObject.put("AmtCurPayment", new BigDecimal(billJsonObject.getString("AmtCurPayment")).negate());
                if(billJsonObject.has("FavAmt") && StringUtils.isNotEmpty(billJsonObject.getString("FavAmt"))){
                    billJsonObject.put("FavAmt", new BigDecimal(billJsonObject.getString("FavAmt")).negate());
                }else{
                    billJsonObject.put("FavAmt", 0);
                }

                //反蓝字单据
                fanBillSql = SqlBuilder.buildInsertSql(billJsonObject.toString(), "cp_supplier_payment");
            }


            // Filled from the mirror object, so ids, account and creator come from the original
            // row, but CapitalAmt is the negated amount, e.g. -150.00 for a voided receipt of
            // 150.00.
            JSONObject capitalObject =new JSONObject();
            capitalObject.put("CapitalId",java.util.UUID.randomUUID());
            capitalObject.put("ContactId", billJsonObject.getString("ContactId"));
            capitalObject.put("SOBId", billJsonObject.getString("SOBId"));
            if ("1".equals(billType)) {
                capitalObject.put("ProjectType","1");     // 应收账款
                capitalObject.put("BusiType","5");   // 作废
                capitalObject.put("ProjectId","e3a79099-056c-4f72-a993-d8304765cd4c");    //默认值
                capitalObject.put("ConId", billJsonObject.getString("ClientId"));     // 客户Id
                capitalObject.put("ConType", "1");        // 客户类型
                capitalObject.put("CapitalAmt", billJsonObject.getString("AmtCurReceive"));   // 收款金额
                capitalObject.put("CapitalRemark","作废收款");    // 明细备注
            } else {
                capitalObject.put("ProjectId","e1ce4375-8a29-488f-aa4e-e986acb6de2c");
                capitalObject.put("ProjectType","2");     // 应付账款
                capitalObject.put("BusiType","6");   // 作废
                capitalObject.put("ConId", billJsonObject.getString("SupplierId"));     // 供应商Id
                capitalObject.put("ConType", "2");        // 供应商类型
                capitalObject.put("CapitalAmt", billJsonObject.getString("AmtCurPayment")); // 付款金额
                capitalObject.put("CapitalRemark","作废付款");    // 明细备注
            }
            // BusiId points at the mirror row, not at the original.
            capitalObject.put("BusiId", newBillId);  // 单据Id
            capitalObject.put("BusiDate", createDate);  // 业务时间
            capitalObject.put("CreateDate", createDate);
            capitalObject.put("CreateUserId", billJsonObject.getString("CreateUserId"));

            capitalObject.put("AccountId", billJsonObject.getString("AccountId"));
            String capitalSql=SqlBuilder.buildInsertSql(capitalObject.toString(),"cp_capital_detail");

            List<String> listSql=new LinkedList<String>();
            listSql.add(friendBillSql);
            listSql.add(fanBillSql);
            listSql.add(capitalSql);
            // 账户余额退回：作废收款从账户扣回，作废付款退回账户（镜像单上的金额已取负）
            BigDecimal back = new BigDecimal(billJsonObject.getString("1".equals(billType) ? "AmtCurReceive" : "AmtCurPayment"));
            // This query binds the id as a parameter; if no account row comes back, the next line
            // throws and the void is reported as failed before any statement runs.
            JSONObject account = DBHelper.queryJSONObject("select AccountId, CurAmt from cp_account where AccountId = ?", new String[]{billJsonObject.getString("AccountId")});
            account.put("CurAmt", new BigDecimal(account.getString("CurAmt")).add("1".equals(billType) ? back : back.negate()));
            listSql.add(SqlBuilder.buildUpdateSql(account, "cp_account", "AccountId"));
            // 单据欠款退回：收/付款核销掉的单据重新欠下本次核销的金额
            String billTable = "1".equals(billType) ? "cp_client_receive" : "cp_supplier_payment";
            String billKey = "1".equals(billType) ? "ReceiveId" : "PaymentId";
            // Detail rows sit in the table named by appending _detail, e.g.
            // cp_client_receive_detail. They are found by the original id, not newBillId, and each
            // gives a BillId and the WOAmt it wrote off.
            JSONArray details = DBHelper.queryJSONArray("select BillId, WOAmt from " + billTable + "_detail where " + billKey + " = ?", new String[]{billId});
            // A null detail array skips the loop, so only the four base statements run.
            for (int i = 0; details != null && i < details.length(); i++) {
                // Each BillId is looked up in the same table and key column as the voided bill; a
                // row that is not found is skipped.
                JSONObject bill = DBHelper.queryJSONObject("select " + billKey + ", LeftAmt from " + billTable + " where " + billKey + " = ?",
                        new String[]{details.getJSONObject(i).getString("BillId")});
                if (bill == null) continue;
                // LeftAmt gains the written-off amount, e.g. 20 left plus a WOAmt of 30 becomes
                // 50; an absent LeftAmt counts as 0.
                bill.put("LeftAmt", new BigDecimal(bill.optString("LeftAmt", "0")).add(new BigDecimal(details.getJSONObject(i).getString("WOAmt"))));
                listSql.add(SqlBuilder.buildUpdateSql(bill, billTable, billKey));
            }

            // No statement runs before this call, so an exception earlier leaves all tables
            // untouched. The order is update, then mirror insert, then capital row, then account, then bills.
            DBHelper.exeSQLList(listSql);

            // The result holds only IsSuccess and Message; no ids are returned.
            jsonResult.put("IsSuccess",true);
            jsonResult.put("Message", "作废成功");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                jsonResult.put("IsSuccess",false);
                jsonResult.put("Message", "作废失败");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return jsonResult;
    }
}
