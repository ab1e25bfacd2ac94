/*
 * Handles purchases and purchase returns: list, detail, save, void, serial-number and report
 * queries, all forwarded to LuaUtil.excuteLuaMethod with fixed Lua and result-function names plus
 * a failure message. Two methods use the local database directly. queryBuyId finds a purchase id
 * by a partial bill number within the session's sob and contact. ensureSupplier resolves a
 * supplier by name and, if none exists, prepares insert SQL for it and for a default supplier
 * class without running it. ensureSupplier also asks CommonLDBusiness for a new supplier code, and
 * reads the sob, contact and user ids from AppSession.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.SqlBuilder;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyLDBusiness extends BaseLDBusiness{

    public JSONObject queryBuyReturnDetail(JSONObject bjData){
        String luaFunName = "queryBuyReturnDetail";
        String luaRetFunName = "query_buy_return_detail_result";
        return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"获取进货退货明细失败");
    }

	/**
	 * 查询进货信息
	 */
	public JSONObject queryBuy(JSONObject bjData){
		String luaFunName = "queryBuyList";
		String luaRetFunName = "query_buy_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"查询进货列表失败");
	}

	/**
	 * 查询进货退货信息
	 */
	public JSONObject queryBuyReturn(JSONObject bjData){
		String luaFunName = "queryBuyReturnList";
		String luaRetFunName = "query_buy_return_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"查询进货退货列表失败");
	}

	public JSONObject saveBuy(JSONObject bjData){
		String luaFunName = "addBuy";
		String luaRetFunName = "add_buy_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"新增进货失败");
	}

	public JSONObject saveBuyReturn(JSONObject bjData){
		String luaFunName = "addBuyReturn";
		String luaRetFunName = "add_buy_return_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"新增进货退货失败");
	}

	/**
	 * Voiding goes to removeBuy, whose result function is writeback_buy_result. removeBuyReturn
	 * uses the matching writeback_buy_return_result.
	 */
	public JSONObject removeBuy(JSONObject bjData){
		String luaFunName = "removeBuy";
		String luaRetFunName = "writeback_buy_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"作废进货单失败");
	}

	public JSONObject removeBuyReturn(JSONObject bjData){
		String luaFunName = "removeBuyReturn";
		String luaRetFunName = "writeback_buy_return_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"作废进货退货单失败");
	}



	public JSONObject queryProductByProductIdAndBuyId(JSONObject bjData){
		// The Lua name says BillId where the Java name says BuyId. bjData is passed through
		// unchecked, so its keys must suit the Lua function.
		String luaFunName = "queryProductByProductIdAndBillId";
		String luaRetFunName = "query_buy_product_detail_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"获取进货商品明细失败");
	}

	public JSONObject queryBuyDetail(JSONObject bjData){
		String luaFunName = "queryBuyDetail";
		String luaRetFunName = "query_buy_detail_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"获取进货明细失败");
	}

	/**
	 * 进货退货查询序列号
	 */
	public JSONObject queryBuyReturnSn(JSONObject bjData){
		String luaFunName = "queryBuyReturnSn";
		String luaRetFunName = "query_buy_return_sn_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"查询进货退货序列号失败");
	}

	public JSONObject isBuyReturnAll(JSONObject bjData){
		String luaFunName = "isBuyReturnAll";
		String luaRetFunName = "isBuyReturnAll_result";
		return LuaUtil.excuteLuaMethod(bjData,luaFunName,luaRetFunName,"查询进货单是否已经将出库的商品退货完全失败 ");
	}

	/**
	 * 报表：进货报表
	 */
	public JSONObject queryProductBuyReport(JSONObject bjData){
		return LuaUtil.excuteLuaMethod(bjData,"queryProductBuyReport","queryProductBuyReport_result","查询进货报表失败");
	}

	/**
	 * 报表：按供应商/商品分类的进货列表
	 */
	public JSONObject queryBuyReportListData(JSONObject bjData){
		// This report shares its failure text with queryProductBuyReport, so that message alone
		// does not show which of the two reports failed.
		return LuaUtil.excuteLuaMethod(bjData,"queryBuyReportListData","queryBuyReportListData_result","查询进货报表失败");
	}

	/**
	 * 报表：供应商/商品的进货明细
	 */
	public JSONObject queryProductBuyDetailReport(JSONObject bjData){
		return LuaUtil.excuteLuaMethod(bjData,"queryProductBuyDetailReport","queryProductBuyDetailReport_result","查询进货明细失败");
	}


    public JSONObject queryBuyId(JSONObject bjData){
        JSONObject retValue = new JSONObject();
        try{
            // BuyNo is matched as a substring among non-deleted rows of the current sobId and
            // ContactId. For example, 12 matches both B120 and B312, and only the first row
            // returned is used.
            StringBuffer sqlBuf = new StringBuffer();
            // single quotes are doubled so the value stays inside the SQL literal
            sqlBuf.append("select BuyId as BuyId from v_cp_buy where IsDel='0' and BuyNo like '%"+bjData.getString("BuyNo").replace("'", "''")+"%'");
            sqlBuf.append(" and sobId='"+AppSession.getInstance().getSobId()+"'");
            sqlBuf.append(" and ContactId='"+AppSession.getInstance().getContactId()+"'");
            JSONArray result =  DBHelper.queryJSONArray(sqlBuf.toString(), null);
            // When nothing matches, Data holds an empty string rather than null.
            String BuyId = "";
            if(result != null && result.length() != 0){
                JSONObject jTemp = result.getJSONObject(0);
                BuyId = jTemp.getString("BuyId");
            }
            retValue.put(ServerResponse.DATA,BuyId);
            retValue.put(ServerResponse.IS_SUCCESS, true);
        }catch(Exception e){
            e.printStackTrace();
            // A missing BuyNo key makes getString throw, so the call ends here with IsSuccess
            // false and the scan failure message.
            try {
                retValue.put(ServerResponse.IS_SUCCESS,false);
                retValue.put("Message","扫描进货单失败");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return retValue;

    }

	/**
	 * 确保供应商存在，返回供应商Id及需要执行的新增供应商和供应商分类的sql
	 * @param SupplierName
	 * @return
	 * @throws JSONException 
	 */
	public JSONObject ensureSupplier(String SupplierName,String Date) throws JSONException {
		// This method returns SupplierId, suppliersql and supplierclasssql; each SQL string stays
		// empty when no insert is needed. For example, an existing supplier yields its id and two
		// empty strings. A new supplier whose default class already exists yields only
		// suppliersql.
		JSONObject RetSupplierObj = null;
		JSONObject RetClassObj = null;
		JSONObject RetValue = new JSONObject();
		String SupplierId = "";
		// single quotes are doubled so the value stays inside the SQL literal
		String sql = "select SupplierId from cp_supplier_info where isDel='0' and supplierName ='"
				+ (SupplierName == null ? null : SupplierName.replace("'", "''")) + "'";
		String suppliersql = "";
		String supplierclasssql = "";
		// A null SupplierName is concatenated as the text null, so the lookup compares
		// supplierName against that four-letter word.
		RetSupplierObj = DBHelper
				.queryJSONObject(sql, null);
		if (RetSupplierObj != null)
			SupplierId = RetSupplierObj.getString("SupplierId");
		else {
			// The id is generated before any row exists. The returned SupplierId is the same value
			// embedded in suppliersql.
			SupplierId = UUID.randomUUID().toString();
			// The default class is found by its fixed name and isDel alone. If found, its ClassId
			// is reused; otherwise a new class row is prepared under a fresh UUID.
			String phoneSql = "select ClassId from cp_supplier_class where className ='默认分类' and IsDel='0'";
			RetClassObj = DBHelper.queryJSONObject(phoneSql,null);
			String classId = "";
			
			if(RetClassObj == null){
				classId = UUID.randomUUID().toString();
				JSONObject classData = new JSONObject();
				classData.put("ClassId", classId);
				classData.put("ClassName", "默认分类");
				classData.put("IsDel", 0);
				classData.put("ContactId", AppSession.getInstance().getContactId());
				classData.put("SobId", AppSession.getInstance().getSobId());
				classData.put("CreateUserId", AppSession.getInstance().getUserId());
				classData.put("CreateDate", Date);
				
				// suppliersql refers to this new ClassId. Running supplierclasssql first keeps
				// that reference pointing at an existing row.
				supplierclasssql = SqlBuilder.buildInsertSql(classData,"cp_supplier_class");
			}
			else{
				classId = RetClassObj.getString("ClassId");
			}
			
			JSONObject submitBizData = new JSONObject();
			submitBizData.put("ClassId", classId);
			submitBizData.put("SupplierId", SupplierId);
			JSONObject tempReParams = new JSONObject();
			tempReParams.put("SetType", 2);
			CommonLDBusiness commonBusiness = new CommonLDBusiness();
			// SetType 2 requests the next bill number, which becomes SupplierCode. A response
			// without Data.BillNo makes getJSONObject or getString throw JSONException out of this
			// method.
			RetValue = commonBusiness.queryBillNoByType(tempReParams);
			String code = RetValue.getJSONObject("Data").getString("BillNo");
			submitBizData.put("SupplierCode", code);
			submitBizData.put("SupplierName", SupplierName);
			submitBizData.put("IsDel", 0);
			submitBizData.put("ContactId", AppSession.getInstance().getContactId());
			submitBizData.put("SobId", AppSession.getInstance().getSobId());
			submitBizData.put("CreateUserId", AppSession.getInstance().getUserId());
			submitBizData.put("CreateDate", Date);
			suppliersql = SqlBuilder.buildInsertSql(submitBizData,"cp_supplier_info");

		}
		// RetValue is replaced here, so the bill-number response fetched above never reaches the
		// caller.
		RetValue = new JSONObject();
		RetValue.put("SupplierId", SupplierId);
		RetValue.put("suppliersql", suppliersql);
		RetValue.put("supplierclasssql", supplierclasssql);
		return RetValue;
	}

}
