/*
 * Serves the funds-flow screens. queryCapitalDetail reads one account movement for a bill id
 * straight from the local database into a success-or-message result. The other methods pass the
 * caller's params to named Lua methods through LuaUtil, each with its own failure message.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FundsFlowLDBusiness extends BaseLDBusiness{
	
	/**
	 * @function: 查询是否有仓库相关权限
	 */
	public JSONObject getHasWarehousePerm(JSONObject params)
	{
		return LuaUtil.excuteLuaMethod(params, "getHasWarehousePerm", "getHasWarehousePerm_result", "查询权限失败");
	}
    
    public JSONObject queryCapitalDetail(JSONObject params){
        JSONObject paramsTmp=new JSONObject();
        try{
            // BusiId must be present; getString fails otherwise, and the catch returns SUCCESS
            // false with the message.
            String busiId=escapeSqlLiteral(params.getString("BusiId"));       
            
            StringBuffer sb=new StringBuffer();
            // BusiMoney takes InAmt when it is present, else OutAmt, and ProjectType gives the
            // direction, 1 for money in and 2 for money out; the left join keeps rows whose
            // creator is not in cp_sys_user, with a null CreateUserName.
            sb.append("select date(a.BusiDate) as BusiDate,a.WriteBack,a.BusiId,a.BusiNo,a.BusiType,a.BusiName,a.CSId,a.CSName,")
              .append("(case when a.InAmt is null then a.OutAmt else a.InAmt end) as BusiMoney,")
              .append("(case when a.InAmt is null then 2 else 1 end) as ProjectType,")
              .append("a.AccountSimpleName as AccountName,datetime(a.CreateDate) as CreateDate,b.UserName as CreateUserName from V_CP_AccountAmtDetail a left join cp_sys_user b on a.createUserid = b.UserId ")
              .append("where a.busiId='")
              .append(busiId)
              .append("'");
            
            JSONObject dataj=DBHelper.queryJSONObject(sb.toString(), null);
            paramsTmp.put(ServerResponse.DATA, dataj);
            paramsTmp.put(ServerResponse.SUCCESS, true);
        }catch(Exception e){
            e.printStackTrace();
            try {
                paramsTmp.put(ServerResponse.SUCCESS, false);
                paramsTmp.put("Message", "获取资金流水详细失败");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return paramsTmp;
    }
    
    
    /** 
     * @功能简述: 获取应收应付欠款
     */
    public JSONObject queryReceivePayReceiveAmt(JSONObject params){  
    	return LuaUtil.excuteLuaMethod(params, "queryReceivePayReceiveAmt", "queryReceivePayReceiveAmt_result", "获取应收应付款失败");

    }
    
    /**
     * 查询资金流水列表
     */
    public JSONObject queryRunningAccount(JSONObject params){
    	return LuaUtil.excuteLuaMethod(params, "queryFundsFlowList", "queryFundsFlowList_result", "查询资金流水失败");
        
    }
    
    /**
     * 资金流水对应的业务单据
     */
    public JSONObject queryBusiInfo(JSONObject params){
    	return LuaUtil.excuteLuaMethod(params, "queryFundsFlowBusiInfo", "queryFundsFlowBusiInfo_result", "查询业务单据失败");
    }

    /**
     * Same quote doubling as in CommonLDBusiness: each ' becomes '' and null stays null.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
    
}
