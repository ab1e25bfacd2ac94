/*
 * Income and pay records are listed, detailed and saved by forwarding the request to Lua functions
 * through LuaUtil. Voiding a record is done in Java instead, as one batch of SQL statements run
 * together by DBHelper.exeSQLList. The batch marks the original row, inserts a reversing copy with
 * the amount negated, adds a capital-detail row and moves the account balance back. The original
 * and its reversal point at each other through WriteBackId.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.SqlBuilder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class IncomePayManageLDBusiness extends BaseLDBusiness {

    /**
     * 收支流水列表
     */
    public JSONObject queryIncomePayList(JSONObject jsonObject) {

        return LuaUtil.excuteLuaMethod(jsonObject, "queryIncomePayList", "queryIncomePayList_result", "查询收支列表失败");
    }

    /**
     * 收支流水详情
     */
    public JSONObject queryIncomePayDetail(JSONObject jsonObject) {
        return LuaUtil.excuteLuaMethod(jsonObject, "detailIncomePay", "detailIncomePay_result",
                "获取日常收支详细失败");
    }

    /**
     * 新增收支
     */
    public JSONObject saveIncomePay(JSONObject jsonObject) {
        return LuaUtil.excuteLuaMethod(jsonObject, "saveIncomePay", "saveIncomePay_result", "新增收支失败");
    }

    /**
     * 作废收支记录
     */
    public JSONObject removeIncomePay(JSONObject jsonObject) {

        JSONObject result = new JSONObject();
        // The space between date and time becomes "T". Every row written by this batch shares this
        // one timestamp string.
        String createDate = StringUtils.formatDateTime(new Date()).replace(" ", "T");
        // Statements are only collected here and run together at the end. An exception while
        // building them means nothing has been written yet.
        List<String> sqlList = new LinkedList<>();

        try{
            // A missing CapitalId throws JSONException, and the catch returns IsSuccess false.
            String id = jsonObject.getString("CapitalId");//收支id

            //收支表
            JSONObject incomePay = new JSONObject();
            // This id becomes the primary key of the reversal row and the WriteBackId of the
            // original, linking the pair in both directions.
            String writeBackId = UUID.randomUUID().toString();
            // The original gets WriteBack 1 and the reversal gets WriteBack 2.
            incomePay.put("WriteBack", 1);
            incomePay.put("CreateDate", createDate);
            incomePay.put("WriteBackId", writeBackId);
            incomePay.put("Id", id);
            String sql = SqlBuilder.buildUpdateSql(incomePay, "cp_incomeandpay", "Id");
            sqlList.add(sql);

            //插入作废收支记录
            String capatilAmt;
            // The update above has not run yet, so this reads the original row unchanged. If the
            // row comes back null, the next getString throws and the catch reports failure.
            JSONObject cnData = DBHelper.queryJSONObject("select * from cp_incomeandpay where Id = ?",
                    new String[]{id});
            // The amount is kept as a string before the next step overwrites the copy's CapitalAmt
            // with its negation; it is reused for the detail row and the balance.
            capatilAmt = cnData.getString("CapitalAmt");

            // The copy keeps every other column of the original. Only the key, the link, the
            // flags, the dates and the sign of the amount change.
            cnData.put("Id", writeBackId);
            cnData.put("WriteBack", "2");
            cnData.put("WriteBackId", id);
            cnData.put("CreateDate", createDate);
            cnData.put("BusiDate", createDate);
            // For example, an original of 150.00 gets a reversal of -150.00, so the pair sums to
            // zero.
            cnData.put("CapitalAmt", new BigDecimal(cnData.getString("CapitalAmt")).negate());

            sql = SqlBuilder.buildInsertSql(cnData, "cp_incomeandpay");
            sqlList.add(sql);

            //收支明细表
            JSONObject customerIncomePayDetail = new JSONObject();
            customerIncomePayDetail.put("CapitalId", UUID.randomUUID());
            customerIncomePayDetail.put("ContactId",cnData.getString("ContactId"));
            customerIncomePayDetail.put("SOBId",cnData.getString("SOBId"));
            customerIncomePayDetail.put("ProjectId", cnData.getString("ProjectId"));
            // The detail row references the reversal row, not the original.
            customerIncomePayDetail.put("BusiId",writeBackId);
            customerIncomePayDetail.put("BusiType", 7);
            customerIncomePayDetail.put("BusiNo", cnData.getString("BillNo"));
            customerIncomePayDetail.put("ProjectType", cnData.getString("ProjectType"));
            customerIncomePayDetail.put("BusiDate",createDate);
            customerIncomePayDetail.put("CapitalAmt", new BigDecimal(capatilAmt).negate());
            customerIncomePayDetail.put("CapitalRemark","作废收支记录");
            customerIncomePayDetail.put("CreateDate", createDate);
            customerIncomePayDetail.put("CreateUserId", cnData.getString("CreateUserId"));
            customerIncomePayDetail.put("AccountId", cnData.getString("AccountId"));
            sql = SqlBuilder.buildInsertSql(customerIncomePayDetail,"cp_capital_detail");
            sqlList.add(sql);

            //账户余额退回：作废收入从账户扣回，作废支出退回账户
            JSONObject account = DBHelper.queryJSONObject("select AccountId, CurAmt from cp_account where AccountId = ?", new String[]{cnData.getString("AccountId")});
            // For example, with an amount of 150 and a balance of 1000, ProjectType "1" gives back
            // = -150 and a new balance of 850. Any other type gives back = 150 and a new balance
            // of 1150.
            BigDecimal back = "1".equals(cnData.getString("ProjectType")) ? new BigDecimal(capatilAmt).negate() : new BigDecimal(capatilAmt);
            account.put("CurAmt", new BigDecimal(account.getString("CurAmt")).add(back));
            // The account object holds only AccountId and CurAmt from the select, so the update
            // writes just CurAmt, keyed by AccountId. A null account throws here and the call
            // fails.
            sqlList.add(SqlBuilder.buildUpdateSql(account, "cp_account", "AccountId"));

            DBHelper.exeSQLList(sqlList);
            LogUtil.log("SaleLDBusiness", sqlList.toString());

            result.put("IsSuccess", true);
            result.put("Message", "收支记录作废成功");

        }catch (Exception e){
            e.printStackTrace();
            try {
                result.put("IsSuccess", false);
                result.put("Message", "收支记录作废失败");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return result;
    }
}
