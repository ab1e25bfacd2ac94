/*
 * Serves shared local-database work: reading a bill's product names, copying serial-number records
 * onto a new bill, permission and balance-date checks, warehouse stock changes, and many one-line
 * calls that pass the caller's JSON params to a named Lua method through LuaUtil. Direct queries
 * go through DBHelper. Most build SQL text by joining quoted values, some of them escaped with
 * escapeSqlLiteral; the two static lend helpers use ? placeholders instead. Several queries scope
 * rows by the sob id and user id held by the AppSession singleton, so a session must exist before
 * they run. The SQL-building methods only append statements to a list the caller passes in, and
 * the caller runs them.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.SqlBuilder;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields of its own; each method reads the session or the database afresh on every
 * call.
 */
public class CommonLDBusiness extends BaseLDBusiness {
	
	/**
	 * @功能简述: 获取业务单据商品名称（去重后以、连接）
	 */
	public String getProductNames(String busiId,int busiType){
		StringBuffer sb = new StringBuffer();
		String sql = "";
		// Escaped once here and reused by every branch below.
		busiId = escapeSqlLiteral(busiId);
		
		//销售单
		if(1 == busiType){
			// Types 1 to 4 join a detail table to cp_product_info and keep only the current sob;
			// because of the left join, a product missing from cp_product_info still yields a row,
			// with a null ProductName.
			sql = "select ProductName from cp_sale_detail a " +
					"left join cp_product_info  b on a.productId = b.productId " +
					"where a.saleId = '"+busiId+"' and a.sobId='"+AppSession.getInstance().getSobId()+"'";
		}
		
		//销售退货单
		else if(2 == busiType){
			sql = "select ProductName from cp_sale_return_detail a " +
					"left join cp_product_info  b on a.productId = b.productId " +
					"where a.returnId = '"+busiId+"' and a.sobId='"+AppSession.getInstance().getSobId()+"'";
		}
		
		//进货单
		else if(3 == busiType){
			sql = "select ProductName from cp_buy_detail a " +
					"left join cp_product_info  b on a.productId = b.productId " +
					"where a.buyId = '"+busiId+"' and a.sobId='"+AppSession.getInstance().getSobId()+"'";
		}
		
		//进货退货单
		else if(4 == busiType){
			sql = "select ProductName from cp_buy_return_detail a " +
					"left join cp_product_info  b on a.productId = b.productId " +
					"where a.returnId = '"+busiId+"' and a.sobId='"+AppSession.getInstance().getSobId()+"'";
		}
		
		//盘点单
		else if(5 == busiType){
			// Types 5 to 7 filter by the bill id alone, with no sob condition.
			sql = "select b.ProductName from cp_inv_taking a " +
					"left join cp_product_info b on a.productId = b.productId " +
					"where TakbillId = '"+busiId+"'";
			
		}
		
		//调拨单
		else if(6 == busiType){
			sql = "select b.ProductName from cp_transfer_detail a " +
					"left join cp_product_info b on a.productId = b.productId " +
					"where TranId = '"+busiId+"'";
			
		}
		//借货单
		else if(7 == busiType){
			sql = "select b.ProductName from cp_lend_detail a " +
					"left join cp_product_info b on a.productId = b.productId " +
					"where LendId = '"+busiId+"'";
		}
		//客户借货
		else if(8 == busiType){
			// Types 8 and 9 treat busiId as a client or supplier id rather than a bill id, and
			// read the lend report views joined on that id.
			sql = "select ProductName from V_CP_ReportLend_Client_WareProduct a " +
					"left join V_CP_ReportLend_Client b on a.ClientId = b.ClientId " +
					"where b.ClientId = '"+busiId+"' and a.sobId='"+AppSession.getInstance().getSobId()+"'";	
		}
		//供应商借货
		else if(9 == busiType){
			sql = "select ProductName from V_CP_ReportLend_Supplier_WareProduct a " +
					"left join V_CP_ReportLend_Supplier b on a.SupplierId = b.SupplierId " +
					"where b.SupplierId = '"+busiId+"' and a.sobId='"+AppSession.getInstance().getSobId()+"'";	
		}
		
		JSONArray jsonArray;
		// Holds each distinct name once, in the order the rows first show it.
		List<String> list = new LinkedList<String>();
		int size = 0;
		try {
			jsonArray = DBHelper.queryJSONArray(sql, null);
			size = jsonArray.length();
			for(int i = 0;i<size;i++){
				// Linear search for an equal name; the setSize>0 split only skips the search for
				// the first row, and both branches add the name the same way.
				boolean isExist = false;
				String productName = jsonArray.getJSONObject(i).getString("ProductName");
				int setSize = list.size();
				if(setSize>0){
					for(int j = 0;j < setSize;j++ ){
						if(list.get(j).equals(productName)){
							isExist = true;
							break;
						}
					}
					if(!isExist)
					list.add(jsonArray.getJSONObject(i).get("ProductName").toString());
				}else{
					list.add(jsonArray.getJSONObject(i).get("ProductName").toString());
				}
			}
			
			// Joins the distinct names with 、, so rows A, B, A give the list [A, B] and the result
			// A、B. The separator depends on whether sb is still empty, so an empty first name lets
			// the second one go in with no leading separator.
			size = list.size();
			for(int i = 0;i < size; i++){
				if(StringUtils.isEmpty(sb.toString())){
					sb.append(list.get(i));
				}else{
					sb.append("、"+list.get(i));
				}
			}
				
		} catch (JSONException e) {
			// A JSONException while reading rows gives the empty string, because sb is filled only
			// after every row has been read.
			e.printStackTrace();
		}
		
		return sb.toString();
	}

	/**
	 * 	生成序列号的sql
	 * 
	 * 	@param	list						进销存单据中需要执行的sqllist
	 * 	@param  billId						原始单据id
	 * 	@param  newBillId					进销存保存后单据id
	 * 	@param  type						进销存单据type
	 * 	@param  topBillId					新单据明细id
	 * 	@param  date						创建时间
	 * 	@param  prodId						原始单据明细id
	 *  
	 */
	public List buildSerialNoSqls(List list,String billId,String newBillId,int type,String topBillId,String date,String prodId)
	throws JSONException{
		// Loads every serial IO row of the original bill in the current sob, then keeps only rows
		// whose BusiDetailId equals prodId; prodId must not be null, since equals is called on it.
		JSONArray jsonArray = DBHelper.queryJSONArray("select * from CP_SerialNo_IO_Detail where BusiId = '"
				+escapeSqlLiteral(billId)+"'"+" and sobId='"+AppSession.getInstance().getSobId()+"'"
				, null);
		if(jsonArray != null){
			for(int i = 0 ; i < jsonArray.length();i++){
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				if(prodId.equals(jsonObj.getString("BusiDetailId"))){
					String serialId = jsonObj.getString("SerialId");
					String serialState = jsonObj.getString("SerialState");
					
					// Points the copied IO row at the new bill and detail with a fresh Id and the
					// given date; its other columns, such as SerialId, stay as read.
					jsonObj.put("CreateDate", date);
					jsonObj.put("BusiDetailId", topBillId);
					jsonObj.put("BusiId", newBillId);
					jsonObj.put("Id", UUID.randomUUID());
					
					// The serial update starts with only SerialId, its key, and CreateDate; the
					// switch adds whatever flag the bill type needs, and type 6 or any value
					// without a case updates only CreateDate.
					JSONObject serialNoTable = new JSONObject();
					serialNoTable.put("SerialId", serialId);
					serialNoTable.put("CreateDate", date);
					JSONObject jsonObject;
					// Types 1 and 8 mark both rows deleted; 2, 3, 9 and 10 set the state to 0.
					// Types 4, 5 and 11 look up the serial's SerialType and delete it when that
					// type is 8, 2 or 4 respectively, otherwise set state 1, and do neither when
					// no serial row is found. Type 5 first resets a serial whose current state is
					// "1" to 0, with no lookup. Type 7 moves the serial to the transfer's out
					// warehouse.
					switch(type){
						case 1:
							serialNoTable.put("IsDel", 1);
							jsonObj.put("IsDel", 1);
							break;
						case 2:
							serialNoTable.put("SerialState", 0);
							jsonObj.put("SerialState", 0);
							break;
						case 3:
							serialNoTable.put("SerialState", 0);
							jsonObj.put("SerialState", 0);
							break;
						case 4:
							jsonObject = DBHelper.queryJSONObject("select SerialType from  CP_Product_SerialNo where SerialId='"+serialId+"'", null);
							if(jsonObject!=null&&jsonObject.getInt("SerialType")==8){
								serialNoTable.put("IsDel", 1);
								jsonObj.put("IsDel", 1);
								}
								else if(jsonObject!=null&&jsonObject.getInt("SerialType")!=8){
									serialNoTable.put("serialState", 1);
									jsonObj.put("serialState", 1);
								}
							break;
						case 5:
							if(serialState.equals("1"))
							{
								serialNoTable.put("serialState", 0);
								jsonObj.put("SerialState", 0);
							}
							else
							{
								jsonObject = DBHelper.queryJSONObject("select SerialType from  CP_Product_SerialNo where SerialId='"+serialId+"'", null);
								if(jsonObject!=null&&jsonObject.getInt("SerialType")==2){
									serialNoTable.put("IsDel", 1);
									jsonObj.put("IsDel", 1);
								}
								else if(jsonObject!=null&&jsonObject.getInt("SerialType")!=2){
									serialNoTable.put("serialState", 1);
									jsonObj.put("serialState", 1);
								}
							}
							break;
						case 7:
							// Reads the transfer by the original bill id, so for type 7 billId
							// must be a TranId.
							String t_sql = "select OutWareHouseId from CP_Transfer where TranId = '"+escapeSqlLiteral(billId)+"'";
							JSONObject t_obj = DBHelper.queryJSONObject(t_sql, null);
							serialNoTable.put("WarehouseId", t_obj.getString("OutWareHouseId"));
							break;
						case 8:
							serialNoTable.put("IsDel", 1);
							jsonObj.put("IsDel", 1);
							break;
						case 9:
							serialNoTable.put("serialState", 0);
							jsonObj.put("SerialState", 0);
							break;
						case 10:
							serialNoTable.put("serialState", 0);
							jsonObj.put("SerialState", 0);
							break;
						case 11:
							jsonObject = DBHelper.queryJSONObject("select SerialType from  CP_Product_SerialNo where SerialId='"+serialId+"'", null);
							if(jsonObject!=null&&jsonObject.getInt("SerialType")==4){
								serialNoTable.put("IsDel", 1);
								jsonObj.put("IsDel", 1);
							}
							else if(jsonObject!=null&&jsonObject.getInt("SerialType")!=4){
								serialNoTable.put("serialState", 1);
								jsonObj.put("serialState", 1);
							}
							break;
					}
					
					// Each matching IO row appends exactly two statements in this order, the
					// serial update keyed by SerialId and then the copied IO row, to the caller's
					// own list, which is also returned.
					String serialNoSql = SqlBuilder.buildSql(serialNoTable, "CP_Product_SerialNo", "SerialId");
					String newJsonObjSql = SqlBuilder.buildSql(jsonObj, "CP_SerialNo_IO_Detail");
					
					list.add(serialNoSql);
					list.add(newJsonObjSql);
				}
			}
		}
		return list;
	}
	
	/**
	 * 是否允许员工查看他人单据
	 * @return
	 */
	public boolean isAllowLookOtherList(){
		String sql="select ConfigValue from cp_sys_config where ConfigCode = 'IsAllowLookOtherList'";
		// Defaults to true: only an existing config row whose value is not "1" turns it off, so a
		// missing row or any exception during the query still allows viewing others' bills.
		boolean result=true;
		try {
			JSONObject jo = DBHelper.queryJSONObject(sql, null);
			if(jo!=null)
			{
				String ConfigValue = jo.getString("ConfigValue");
				
				if(!"1".equals(ConfigValue))
				{
					result=false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 是否管理员用户
	 * @return
	 */
	public boolean isRootUser() {
		String sql="select IsRoot from cp_sys_user where userId = '"+AppSession.getInstance().getUserId()+"'";
		// Same default as isAllowLookOtherList: a missing user row or a failed query counts as
		// root, and only an IsRoot other than "1" gives false.
		boolean result=true;
		try {
			JSONObject jo = DBHelper.queryJSONObject(sql, null);
			if(jo!=null)
			{
				String IsRoot = jo.getString("IsRoot");
				
				if(!"1".equals(IsRoot))
				{
					result=false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Short-circuits, so the config query runs only for users not judged root; queryOperator uses
	 * this to decide whether to list every user.
	 */
	public boolean canViewAllData() {
		return isRootUser() || isAllowLookOtherList();
	}
	/**
	 * 切换SOB状态
	 * @param params	
	 * @return
	 */
	public JSONObject changeSOBState(JSONObject params) {
		return LuaUtil.excuteLuaMethod(params, "changeSOBState", "change_sobState_result", "");
	}

	/**
	 * 访问权限检查，本地始终返回成功
	 * @param params	
	 * @return
	 */
	public JSONObject checkAuthority(JSONObject params) {
		// Ignores params; org.json drops a key put with a null value, so the result carries only
		// the success flag set to true.
		JSONObject result = new JSONObject();
		try {
			result.put(ServerResponse.DATA, null);
			result.put(ServerResponse.SUCCESS, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取最后一个结账日期
	 * @return
	 */
	public String getLastBalanceEndDate() {
		String result = "";
		try{
			// Sorts the newest end date first and uses only row 0; datetime() returns it as SQLite
			// date-time text.
			String hql = "select datetime(EndDate) as EndDate from cp_balanceinfo order by EndDate desc";	
			JSONArray list=DBHelper.queryJSONArray(hql, null);
			if(list != null && list.length() >= 1) {
				result = list.getJSONObject(0).getString("EndDate");
				LogUtil.debug("CommonLDBusiness", "EndDate is " + result);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 下次结账日期毫秒数
	 * @return
	 */
	public Long getNextBalanceDateMillis() {
		// Returns 0 when no balance exists; otherwise it returns the last end date plus one month
		// via DateUtil, as epoch milliseconds. The end date is queried twice, once for the check
		// and once for the value.
		Long result = 0L;
		
		if(StringUtils.isNotEmpty(getLastBalanceEndDate())) {
			result = DateUtil.addMonths(DateUtil.parseDate(getLastBalanceEndDate()), 1).getTime();			
		}
		return result;
	}
	
	/**
	 * 下次结账日期
	 * @return
	 */
	public String getNextBalanceDate() {
		// Gives formatted text instead of milliseconds and, like getNextBalanceDateMillis, runs
		// the end-date query twice.
		String result = "";
		// Uses DateUtil.shiftDate with 1 on the truncated end date, not addMonths as the
		// millis variant does. "" when there is no balance.
		if(StringUtils.isNotEmpty(getLastBalanceEndDate())) {
			result = StringUtils.formatDate(DateUtil.shiftDate(StringUtils.truncate(getLastBalanceEndDate(),0), 1));			
		}
		return result;
	}
	
	/**
     * @功能简述: 获取进货税率是否存在以及是否启用
     */
    public JSONObject getBuyTaxRateIsOpenAndValue(JSONObject params){
    	// The caller's params must name the config code, as getSnIsOpen shows by filling
    	// ConfigCode for this same Lua method. This call and getSaleTaxRateIsOpenAndValue pass the
    	// same third argument and differ only in the failure message.
    	return LuaUtil.excuteLuaMethod(params, "queryConfigValueByConfigCode", "query_configValueByCode_result", "查询进货税率失败");
    	
    }
	
	/**
     * @功能简述: 获取CSIsShare配置
     */
    public JSONObject getCSIsShareConfig(JSONObject params){
    	return LuaUtil.excuteLuaMethod(params, "queryConfigValueByConfigCode", "query_getCSIsShareConfig_result", "");
    	
    }
    
    /**
     * @功能简述: 获取默认打印设备
     */
    public JSONObject getDefaultPrintDeviceByUserId(JSONObject params){
    	return LuaUtil.excuteLuaMethod(params, "getDefaultPrintDeviceByUserId", "getDefaultPrintDeviceByUserId_result", "查询默认打印设备失败");
    	
    }
    
    /** 
     * @功能简述: 获取最后一条收款或者付款记录
     */
    public JSONObject getLastMoneyRecord(JSONObject params){
    	return LuaUtil.excuteLuaMethod(params, "getLastMoneyRecord", "query_lastMoneyRecord_result", "");
    }
    
    /**
     * @功能简述: 获取售价小数位数
     */
    public JSONObject getPriceDecimalDigits(JSONObject params){
    	// Same Lua config lookup as the tax-rate, CSIsShare and sysConfig methods, differing only
    	// in the last two arguments; params decide which config is read.
    	return LuaUtil.excuteLuaMethod(params, "queryConfigValueByConfigCode", "query_PriceDecimalDigits_result", "查询系统配置失败");
    }
    
    /**
     * @功能简述: 获取sob状态
     */
    public JSONObject getSOBState(JSONObject params){
    	return LuaUtil.excuteLuaMethod(params, "getSobState", "get_sobState_result", "");
    	
    }

    
    
    /**
     * @功能简述: 获取销售税率是否存在以及是否启用
     */
    public JSONObject getSaleTaxRateIsOpenAndValue(JSONObject params){
    	return LuaUtil.excuteLuaMethod(params, "queryConfigValueByConfigCode", "query_configValueByCode_result", "查询销售税率失败");
    	
    }
    
    /**
     * @功能简述: 获取当前用户打印模板相关信息
     * @param params
     */
	public JSONObject getSettingByUserIdAndType(JSONObject params) {
		return LuaUtil.excuteLuaMethod(params, "getSettingByUserIdAndType", "getSettingByUserIdAndType_result", "获取打印模板信息失败");
	}
	
    public JSONObject getSnIsOpen(JSONObject params){
        try {
			// Writes into the caller's params and replaces any ConfigCode it held, so the object
			// stays changed after the call; a JSONException here is only printed, and the lookup
			// still runs.
			params.put("ConfigCode", "IsOpenProductNum");			
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return LuaUtil.excuteLuaMethod(params, "queryConfigValueByConfigCode", "query_configValueByCode_result", "查询序列号失败");
    }
    
    /**
     * @功能简述: 开账
     */
    public JSONObject openSOBState(JSONObject params){
    	try {
			// Overwrites any SOBId in the caller's params with the session's sob, so openSob acts
			// on the current sob.
			params.put("SOBId", AppSession.getInstance().getSobId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return LuaUtil.excuteLuaMethod(params, "openSob", "open_sob_result", "开账失败");
    	
    }
    
    /**
     * @function: 根据单据类型查询对应的单据编号	
     */
	public JSONObject queryBillNoByType(JSONObject params)
	{
		return LuaUtil.excuteLuaMethod(params, "queryBillNoByType", "query_billNo_result", "");
	}
	
	public JSONObject queryEmployee(JSONObject params){
		return LuaUtil.excuteLuaMethod(params, "queryUserDropDownList", "query_user_result", "");
	}
	
	 /**
    * 查询可选择的序列号
    */
   public JSONObject queryIOSNSelect(JSONObject params){
		return LuaUtil.excuteLuaMethod(params, "queryProductCanSelectSNList", "query_sn_select_result", "");
	}
   
	/**
	* @function: 查询当前sob下的进销存状态
	*/
   public JSONObject queryIOState(JSONObject params){
		return LuaUtil.excuteLuaMethod(params, "queryIOState", "query_io_state_result", "");
	}

	
	public JSONObject queryInventorySnDetail(JSONObject queryParams) {
		JSONObject params=new JSONObject();
		try{
			// getString fails when a key is missing; that lands in the catch below and returns
			// SUCCESS false with the message.
			String busiId=escapeSqlLiteral(queryParams.getString("BusiId"));
			String busiDetailId=escapeSqlLiteral(queryParams.getString("BusiDetailId"));
			String productId=escapeSqlLiteral(queryParams.getString("ProductId"));
			
			StringBuffer sql = new StringBuffer();
			// Lists the distinct serial numbers with their IO state for one product line of one
			// bill, skipping rows deleted in either table, newest InDate first and ShowOrder
			// breaking ties.
			sql.append("select distinct c.SerialNo, a.SerialState ")
			   .append("from CP_SerialNo_IO_Detail a ")
			   .append("inner join CP_Product_SerialNo c on a.SerialId=c.SerialId ")
			   .append(" where a.BusiId='"+ busiId +"' ")
			   .append("and a.BusiDetailId='"+busiDetailId+"' ")
			   .append("and a.ProductId='"+productId+"' ")
			   .append("and a.IsDel=0 and c.IsDel=0 order by c.InDate DESC,c.ShowOrder ASC");
			
			JSONArray dataJsonArray=DBHelper.queryJSONArray(sql.toString(), null);
			
			params.put(ServerResponse.DATA, dataJsonArray);
			params.put(ServerResponse.SUCCESS, true);
			
		}catch (Exception e) {
			e.printStackTrace();
			try {
				params.put(ServerResponse.SUCCESS, false);
				params.put("Message", "获取商品序列号失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return params;
	}
	
	public JSONObject queryIsRoot(JSONObject params) {
		JSONObject result = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			// IsRoot follows isRootUser, so a missing user row reports true; the flag goes under
			// the literal key IsSuccess rather than ServerResponse.SUCCESS.
			data.put("IsRoot", isRootUser());
			result.put(ServerResponse.DATA, data);
			result.put("IsSuccess", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	public JSONObject queryOperator(JSONObject params) {
		JSONObject result = new JSONObject();
		try {
			// Value/Text pairs of the sob's undeleted users for a drop-down list; users who may
			// not view all data get only themselves.
			String sql = "select UserId as Value,UserName as Text from cp_sys_user where isDel='0' and sobId='"+AppSession.getInstance().getSobId()+"' ";
			if (!canViewAllData()) {
				sql += " and userid='" + AppSession.getInstance().getUserId() + "'";
			}
			JSONArray list = DBHelper.queryJSONArray(sql,null);
			result.put(ServerResponse.DATA, list);
			result.put("IsSuccess", true);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				result.put("IsSuccess", false);
				result.put("Message", "获取操作人下拉列表失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * 查询是否开启实时出入库
	 * @param params
	 * @return
	 */
	public JSONObject queryRealTimeIo(JSONObject params) {
		return LuaUtil.excuteLuaMethod(params, "queryRealTimeIo", "query_realTimeIo_result", "查询是否开启实时出入库失败");
	}
    
    public JSONObject querySnDetail(JSONObject params){
		return LuaUtil.excuteLuaMethod(params, "querySnDetail", "query_sn_detail_list_result", "查询序列号列表失败");
	}
    
    public JSONObject querySystemAllDefault(JSONObject params){
		return LuaUtil.excuteLuaMethod(params, "querySystemAllDefault", "query_system_default_list_result", "获取系统默认配置失败");
	}
    /**
     * @功能简述: 保存打印设置
     * @param params
     * @return
     */
	public JSONObject savePrintSetting(JSONObject params) {
		return LuaUtil.excuteLuaMethod(params, "savePrintSetting", "savePrintSetting_result", "保存打印设置失败");
	}

	
	/*
	 * 保存系统配置
	 */
	public JSONObject saveSysConfig(JSONObject params) {
		return LuaUtil.excuteLuaMethod(params, "saveSysConfig", "saveSysConfig_result", "");
	}
	
	public JSONObject saveSysConfigSn(JSONObject params){
		// Calls the same Lua saveSysConfig as saveSysConfig and differs only in the third
		// argument.
		return LuaUtil.excuteLuaMethod(params, "saveSysConfig", "saveSysConfigSn_result", "");
	}
	
    /**
     * @功能简述: 搜索列表
     */
    public JSONObject searchList(JSONObject params){
    	LogUtil.info("searchList", "searchList===");
    	return LuaUtil.excuteLuaMethod(params, "searchList", "searchList_result", "查询数据失败");
    	
    }
	
	/**
	 * @function: 检索商品查询
	 */
	public JSONObject searchProductDetail(JSONObject params)
	{
		return LuaUtil.excuteLuaMethod(params, "searchProductDetail", "searchProductDetail_result", "查询商品详细失败");
	}

	/**
	 * 系统配置
	 * @param params	
	 * @return
	 */
	public JSONObject sysConfig(JSONObject params) {
		return LuaUtil.excuteLuaMethod(params, "queryConfigValueByConfigCode", "queryConfigValueByConfigCode_result", "");
	}
	
	public JSONObject sysConfigForAutoCompleteSaleReceAmt(JSONObject params) {
		return LuaUtil.excuteLuaMethod(params, "queryAutoCompleteSaleReceAmtValue", "queryAutoCompleteSaleReceAmtValue_result", "");
	}
	/**
     * @功能简述: 更新最后查看时间
     */
    public JSONObject updateLastLookDate(JSONObject params) {
		return LuaUtil.excuteLuaMethod(params, "updateLastLookDate", "update_lastlookdate_result", "");
	}

    /** @功能简述: 报表页面地址 */
    public JSONObject queryReportUrl(JSONObject params) {
		return LuaUtil.excuteLuaMethod(params, "queryReportUrl", "queryReportUrl_result", "获取报表地址失败");
	}

    /** @功能简述: 利润报表 */
    public JSONObject queryProfitReportData(JSONObject params) {
		return LuaUtil.excuteLuaMethod(params, "queryProfitReportData", "queryProfitReportData_result", "查询利润报表失败");
	}

    /** @功能简述: 经营状况报告（ReportType区分各部分） */
    public JSONObject queryBusiStateData(JSONObject params) {
		return LuaUtil.excuteLuaMethod(params, "queryBusiStateData", "queryBusiStateData_result", "查询经营状况失败");
	}

	/**
	 * Doubles each single quote so the value stays inside a '...' SQL literal, so a'b becomes
	 * a''b; null passes through and, once joined into a string, becomes the text null.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * @功能简述: 系统配置列表（ConfigCode、ConfigValue）
	 */
	public JSONObject querySysConfigList(JSONObject params) {
		return LuaUtil.excuteLuaMethod(params, "querySysConfigList", "querySysConfigList_result", "获取系统配置失败");
	}

	/**
	 * @功能简述: 保存当前用户的默认打印设备
	 */
	public JSONObject saveDefaultPrintDevice(JSONObject params) {
		return LuaUtil.excuteLuaMethod(params, "saveDefaultPrintDevice", "saveDefaultPrintDevice_result", "保存默认打印设备失败");
	}

	/**
	 * The warehouse of a lend (id: the lend's LendId, or the ReturnId of a return of it); for a new lend or one that
	 * names none, the branch's default warehouse.
	 */
	public static String lendWarehouseId(String id) {
		// Matches the lend itself or, through cp_Lend_return, the lend a return belongs to, and
		// skips lends whose WarehouseId is null or empty; id is bound to both placeholders.
		JSONObject lend = DBHelper.queryJSONObject("select WarehouseId from cp_lend where ifnull(WarehouseId,'')<>'' and (LendId=?"
				+ " or LendId in (select LendId from cp_Lend_return where ReturnId=?))", new String[] { id, id });
		if (lend != null)
			return lend.optString("WarehouseId");
		String branch = StringUtils.nullToEmpty(AppSession.getInstance().getBranchId());
		// With no branch in the session the ?='' test passes, so any warehouse that is not deleted
		// or stopped qualifies; otherwise the branch's warehouses and unassigned ones do. The
		// default one wins, then the oldest.
		JSONObject warehouse = DBHelper.queryJSONObject("select WarehouseId from cp_warehouse where IsDel=0 and IsStop=0 and (?='' or"
				+ " BranchId=? or ifnull(BranchId,'')='') order by IsDefault desc, CreateDate limit 1", new String[] { branch, branch });
		return warehouse == null ? "" : warehouse.optString("WarehouseId");
	}

	/**
	 * Adds to sqls the change of each product's count in warehouseId (counts: ProductId -> quantity, negative = out), so
	 * that the warehouse stock moves with the CurStockCount a lend, its return or their void changes.
	 */
	public static void addWarehouseStockSqls(List sqls, String warehouseId, Map<String, Double> counts) throws JSONException {
		// The formatted current time with its space replaced by T, written as CreateDate on each
		// row touched.
		String now = StringUtils.formatDate(new Date()).replace(" ", "T");
		for (String productId : counts.keySet()) {
			// Reads the stored row, not statements already waiting in sqls, so two calls for the
			// same warehouse and product before the list runs both start from the same stored
			// count.
			JSONObject row = DBHelper.queryJSONObject("select * from CP_WarehouseProductStockCount where WarehouseId=? and ProductId=?",
					new String[] { warehouseId, productId });
			if (row == null) {
				// No row yet, so this inserts one whose StockCount is the change itself: taking 2
				// of a product the warehouse has never held stores -2.
				row = new JSONObject().put("Id", UUID.randomUUID().toString()).put("WarehouseId", warehouseId).put("ProductId", productId)
						.put("StockCount", counts.get(productId)).put("ContactId", AppSession.getInstance().getContactId())
						.put("SOBId", AppSession.getInstance().getSobId()).put("CreateDate", now);
				sqls.add(SqlBuilder.buildInsertSql(row, "CP_WarehouseProductStockCount"));
			} else {
				// Existing row: adds the change to the stored count, so 10 with -3 becomes 7,
				// refreshes CreateDate, and builds an update keyed by Id.
				row.put("StockCount", StringUtils.toDouble(row.optString("StockCount")) + counts.get(productId)).put("CreateDate", now);
				sqls.add(SqlBuilder.buildUpdateSql(row, "CP_WarehouseProductStockCount", "Id"));
			}
		}
	}

}
