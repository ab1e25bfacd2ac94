/*
 * Builds SQL fragments as strings for callers to append to their queries, and writes an operation
 * log row by calling the Lua function insertLog through LuaUtil.excuteLuaMethod.
 */
package com.obbedor.app.core.db;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.common.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共方法
 *
 */
public class BaseLDBusiness {

    /**
     * Pages start at 1: page 3 with size 20 gives start 40 and " limit 40,20".
     */
    public String getLimitClause(int currentPage, int pageSize) {
        int start = (currentPage - 1) * pageSize;
        String clause = " limit " + start + "," + pageSize;

        return clause;
    }

    /**
     * Each clause starts with " and ", so the query needs a WHERE condition before it; both dates
     * empty gives "". Single quotes in the dates are doubled and fieldName is used as given. From
     * F to T gives "between 'F 00:00:00' and 'T 23:59:59'", covering whole days.
     */
    public String getDateRangeCondition(String fieldName, String fromDate, String toDate) {
        String condition = "";

        if (StringUtils.isNotEmpty(fromDate) && StringUtils.isNotEmpty(toDate)) {
            condition = " and datetime(" + fieldName + ") between '" + fromDate.replace("'", "''") + " 00:00:00' and '" + toDate.replace("'", "''") + " 23:59:59' ";
        } else if (StringUtils.isNotEmpty(fromDate) && (StringUtils.isEmpty(toDate))) {
            condition = " and datetime(" + fieldName + ") >= '" + fromDate.replace("'", "''") + " 00:00:00' ";
        } else if ((StringUtils.isEmpty(fromDate)) && StringUtils.isNotEmpty(toDate)) {
            condition = " and datetime(" + fieldName + ") <= '" + toDate.replace("'", "''") + " 23:59:59' ";
        }

        return condition;
    }

    public void saveOperateLog(String moudleId, String operateDesc, String busiId, String busiNo, String busiName) {
        JSONObject addParams = new JSONObject();
        try {
            addParams.put("MoudleId", moudleId);
            addParams.put("OperateDesc", operateDesc);
            addParams.put("BusiId", busiId);
            addParams.put("BusiNo", busiNo);
            addParams.put("BusiName", busiName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The returned JSON is not read, so a failed insert is not reported to the caller.
        LuaUtil.excuteLuaMethod(addParams, "insertLog", "insertLog_result", "");
    }
}
