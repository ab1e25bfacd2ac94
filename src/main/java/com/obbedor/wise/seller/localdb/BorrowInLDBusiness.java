/*
 * Keeps borrow-in documents in the local database: it lists and reads borrows with their returns
 * and purchases, creates a borrow with its serial numbers, records returns, and voids borrows,
 * returns and purchases. Each write method queues SQL strings in one list and runs them with a
 * single DBHelper.exeSQLList call at the end, so an exception while building means nothing is
 * executed. Voiding never deletes: the original row gets WriteBack 1 and a WriteBackId naming a
 * new mirror row, which has WriteBack 2, negated amounts and counts, and a WriteBackId pointing
 * back. Read methods answer with ServerResponse keys, write methods with IsSuccess and Message.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.SqlBuilder;
import com.obbedor.wise.seller.adapter.SaleBillKeys;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地数据库借入业务封装
 */
public class BorrowInLDBusiness extends BaseLDBusiness {
	
	/**
	 * Doubles every single quote so the value can sit inside a '...' SQL literal; for example it's
	 * becomes it''s.
	 */
	private static String escapeSqlLiteral(String value) {
		return value.replace("'", "''");
	}
	
	/**
	 * Accepts a name that starts with a letter or underscore, followed by letters, digits,
	 * underscores or dots. So "a.LendNo" passes, while "LendNo desc" or anything with a space,
	 * quote or bracket fails, and queryBorrowInList then uses its default order.
	 */
	private static boolean isSortColumn(String name) {
		return name.matches("[A-Za-z_][A-Za-z0-9_.]*");
	}
	
	/**
	 * Builds the insert for one CP_SerialNo_IO_Detail row that ties a serial to a borrow-in header
	 * and line, with a fresh Id, BusiType 8 and IsDel 0. The serial object must already carry
	 * SerialId, ContactId, SOBId, ProductId, WarehouseId, SerialState, SerialRemark, CreateUserId
	 * and CreateDate, or getString throws JSONException to the caller; saveBorrowIn fills most of
	 * these just before the call.
	 */
	private String buildSerialIoDetailSql(JSONObject serial, String busiId, String detailId) throws JSONException{
		JSONObject object = new JSONObject();
		object.put("Id", UUID.randomUUID().toString());
		object.put("ContactId", serial.getString("ContactId"));
		object.put("SOBId", serial.getString("SOBId"));
		object.put("SerialId", serial.getString("SerialId"));
		object.put("ProductId", serial.getString("ProductId"));
		object.put("WarehouseId", serial.getString("WarehouseId"));
		object.put("BusiType", "8"); //借入
		object.put("BusiId", busiId);
		object.put("BusiDetailId", detailId); 
		object.put("SerialState", serial.getString("SerialState")); 
		object.put("SerialRemark", serial.getString("SerialRemark")); 
		object.put("CreateUserId", serial.getString("CreateUserId"));
		object.put("CreateDate", serial.getString("CreateDate"));
		object.put("IsDel", 0);
		return SqlBuilder.buildInsertSql(object, "CP_SerialNo_IO_Detail");
	}
	
	/**
	 * Counts the distinct serials recorded against one lend line, product and warehouse whose
	 * product serial row has SerialState 0 and whose IO row is not deleted. borrowDetail attaches
	 * the count to each line as SnCount. A null query result gives 0, and the ORDER BY does not
	 * affect the count.
	 */
	public int countSerialNos(String productId,String busiDetailId,String warehouseId){
		int snCount = 0;
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("select distinct a.SerialId,a.ProductId,c.SerialNo,c.SerialRemark,c.WarehouseId from CP_SerialNo_IO_Detail a");
		sbSql.append(" inner join CP_Product_SerialNo c on a.SerialId=c.SerialId ");
		sbSql.append(" where a.BusiDetailId= '"+busiDetailId+"' and a.ProductId='"+productId+"' and a.WarehouseId='"+warehouseId+"' and c.SerialState=0 and a.IsDel=0 order by c.InDate,c.ShowOrder ASC");

		JSONArray jArray = DBHelper.queryJSONArray(sbSql.toString(), null);
		if(jArray != null){
			snCount = DBHelper.queryJSONArray(sbSql.toString(), null).length();
		}
		
		return snCount;
	}
	
	/**
	 * 获取借入详细
	 */
	public JSONObject borrowDetail(JSONObject jsonParams) {
		// Builds one JSON object for a borrow: the joined header, the lines that still have
		// quantity open, the active and voided returns with their lines, and the linked purchases
		// with theirs. Any exception turns into KEY_SUCCESS false with a fixed message.
		JSONObject result = new JSONObject();
		try {
			JSONObject params = new JSONObject();
			String sql = "";
			String busiId = jsonParams.getString("LendId");
			
			// LendAmt falls back to 0 when null. Supplier, user and warehouse names come from left
			// joins, so a missing partner row leaves the name empty rather than dropping the
			// borrow.
			sql = "select a.LendId,a.LendNo,a.CSId,date(a.LendDate) as LendDate ,datetime(a.LendDate) as LendTime ,a.WriteBack,e.WarehouseSimpleName as WarehouseName,e.WarehouseId,c.UserName as CreateUserName,d.UserName as LendUserName,b.SupplierName as CSName,a.CSId,date(a.ReturnDate) as ReturnDate,ifnull(a.LendAmt,0) as LendAmt,a.WarehouseId,a.LendRemark,datetime(a.CreateDate) as CreateDate "
					+" from cp_lend a left join cp_supplier_info b on  a.CSId = b.SupplierId left join cp_sys_user c on a.CreateUserId = c.UserId left join cp_sys_user d on a.lendUser = d.UserId left join cp_warehouse  e  on a.warehouseId = e.WarehouseId where a.lendId = '"+busiId+"'";
			params = DBHelper.queryJSONObject(sql, null);
			
			// LendTime keeps the full date-time form so it can be compared with the next balance
			// date below; LendDate is cut to the date part by date().
			String LendTime = params.getString("LendTime");
			
			String LendId = jsonParams.getString("LendId");
			// The header's own warehouse is used, and each line's serial count is restricted to
			// it.
			String warehouseId = params.getString("WarehouseId");
			
			// Lines whose NReturnCount is 0 or less are left out, so fully returned or purchased
			// lines disappear from the detail. CurStockCount is also returned as CurStoreCount,
			// and NReturnCount also as ReturnCount.
			sql = "select t3.SNManage,t3.CurStockCount, t1.Id,t1.LendId,t3.ProductCode,t3.CurStockCount as CurStoreCount,t1.NReturnCount as ReturnCount,t1.ProductId,t1.NReturnCount,t1.LendPrice,t1.LendCount,t1.LendAmt,t1.LendRemark,t1.ProductUnit ,t2.IsDecimal,t2.UnitName  as UnitName,t3.productName from cp_lend_detail t1 left join cp_unitsetting t2 on t1.ProductUnit =  t2.UnitValue left join cp_product_info t3 on t1.ProductId = t3.ProductId where t1.LendId = '"+LendId + "' and t1.NReturnCount > 0";
			
			JSONArray detail = DBHelper.queryJSONArray(sql, null);
			
			JSONArray detailArr = new JSONArray();
			
			// A null result leaves LendDetail as an empty array rather than omitting the key.
			if(detail!=null)
				for(int i=0;i<detail.length();i++){
					JSONObject obj=detail.getJSONObject(i);
					String busiDetailId = obj.getString("Id");
					int snCount = countSerialNos(obj.getString("ProductId"),busiDetailId,warehouseId);
					obj.put("SnCount", snCount);
					detailArr.put(obj);
				}
			
			params.put("LendDetail",detailArr);
			
			// Only WriteBack 0 and 1 rows are listed, so mirror rows written by removeReturn
			// (WriteBack 2) stay hidden while voided originals still show.
			JSONArray returnDetail = DBHelper
			.queryJSONArray(
					"select ReturnId,ReturnNo,date(ReturnDate) as ReturnDate,WriteBack from cp_lend_return where LendId = '"
							+ busiId + "' and WriteBack in (0,1)",null);
			CommonLDBusiness commonBusiness = new CommonLDBusiness();
			
			for(int i=0;i<returnDetail.length();i++){
				
				// The flag depends only on the borrow's LendTime and the next balance date, not on
				// the row, so every return gets the same value. When a balance date exists and
				// sorts after LendTime as a string (compareTo positive), CanWriteBack is false.
				Boolean isEditable = true;
				
				if(StringUtils.isNotEmpty(commonBusiness.getNextBalanceDate())&&
						commonBusiness.getNextBalanceDate().compareTo(LendTime)>=1){
					isEditable = false;
				}
				
				sql = "select a.ReturnId,a.Id,a.ReturnAmt,a.ReturnCount,a.ReturnPrice,c.ProductForm,b.UnitName,c.ProductName from cp_lend_return_detail a " +
						"left join cp_unitsetting b on a.ProductUnit = b.UnitValue " +
						"left join cp_product_info c on a.ProductId = c.ProductId " +
						"where a.ReturnId = '"+returnDetail.getJSONObject(i).getString("ReturnId")+"'";
				JSONArray returnDetailT = DBHelper.queryJSONArray(sql, null);
				// The child lines are put into the same JSONObject held inside returnDetail, so
				// the array stored under ReturnDetail below already carries them.
				returnDetail.getJSONObject(i).put("ReturnDetail",returnDetailT);
				returnDetail.getJSONObject(i).put("CanWriteBack", isEditable);
			}
			params.put("ReturnDetail",returnDetail);
			
			// Purchases are matched on LendId and, like returns, exclude WriteBack 2 mirror rows.
			// The warehouse column is aliased as WarehousseId, so callers must read it under that
			// spelling.
			JSONArray buyDetail = DBHelper
			.queryJSONArray(
					"select a.BuyId,a.BuyNo,a.BuyAmt,date(a.BuyDate) as BuyDate,a.WarehouseId as WarehousseId,a.WriteBack,datetime(a.CreateDate) as CreateDate,b.UserName as CreateUserName from cp_buy a left join cp_sys_user b on a.CreateUserId=b.UserId where LendId = '"
							+ busiId + "' and a.WriteBack in (0,1)",null);
			
			for(int i=0;i<buyDetail.length();i++){
				Boolean isEditable = true;
				
				if(StringUtils.isNotEmpty(commonBusiness.getNextBalanceDate())&&
						commonBusiness.getNextBalanceDate().compareTo(LendTime)>=1){
					isEditable = false;
				}
				
				// AfterTaxAmt is computed in SQL as BuyAmt plus BuyAmt times TaxRate, with a
				// missing rate taken as 0; for example BuyAmt 200 and TaxRate 0.13 give 226.
				sql = "select ifnull(a.TaxRate,0) as TaxRate,ifnull(a.TaxAmt,0) as TaxAmt,(a.BuyAmt * ifnull(a.TaxRate,0) + a.BuyAmt) as AfterTaxAmt,a.BuyId,a.Id,a.BuyAmt,a.BuyCount,a.BuyPrice,c.ProductForm,b.UnitName,c.ProductName from cp_buy_detail a " +
						"left join cp_unitsetting b on a.ProductUnit = b.UnitValue " +
						"left join cp_product_info c on a.ProductId = c.ProductId " +
						"where a.BuyId = '"+buyDetail.getJSONObject(i).getString("BuyId")+"'";
				JSONArray buyDetailT = DBHelper.queryJSONArray(sql, null);
				buyDetail.getJSONObject(i).put("BuyDetail",buyDetailT);
				buyDetail.getJSONObject(i).put("CanWriteBack", isEditable);
			}
			params.put("BuyDetail",buyDetail);
						
			// Data is stored only after every query has succeeded, so a failure midway returns no
			// partial detail.
			result.put(ServerResponse.KEY_DATA, params);
			result.put(ServerResponse.KEY_SUCCESS, true);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				result.put(ServerResponse.KEY_SUCCESS, false);
				result.put("Message", "获取借入详细失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}	
	
	/**
	 * 借入列表
	 *
	 */
	public JSONObject queryBorrowInList(JSONObject jsonParams) {
		// Builds a paged query on the v_cp_lend view for borrow-ins (LendType '1') in the current
		// account set, then adds product names and the balance date to each row. Page, rp and
		// every search key read with getString are required; a missing one makes the call return
		// KEY_SUCCESS false. Only SortName/SortOrder, Remark and ShowWriteBack are optional.
		JSONObject result = new JSONObject();
		try {
			
			int page = jsonParams.getInt("Page");
			int rp = jsonParams.getInt("rp");
			
			String sortname = "";
			String sortorder = "";

			// SortOrder is read only when SortName is present, and in that case it is required
			// too.
			if(jsonParams.has("SortName")){
				sortname = jsonParams.getString("SortName");
				sortorder = jsonParams.getString("SortOrder");
			}
			String remark = "";
			
			if(jsonParams.has("Remark")){
				remark = jsonParams.getString("Remark");
			}
			
			String searchCreateStartDate = jsonParams.getString("SearchCreateStartDate");
			String searchCreateEndDate = jsonParams.getString("SearchCreateEndDate");
			String searchStartDate = jsonParams.getString("searchStartDate");
			String searchEndDate = jsonParams.getString("searchEndDate");
			String searchCreateUser = jsonParams.getString("searchCreateUser");
			String SearchUser = jsonParams.getString("SearchUser");
			String LendState = jsonParams.getString("LendState");
			String warehouseId = jsonParams.getString("WarehouseId");
			
			CommonLDBusiness lsBusiness = new CommonLDBusiness();
			
			// By default both active (0) and voided (1) borrows are shown, but never mirror rows
			// (2). ShowWriteBack false narrows the list to active borrows; true or absent keeps
			// both.
			String writeBack = "(0,1)";
			if (jsonParams.has("ShowWriteBack")){
				if ( !jsonParams.getBoolean("ShowWriteBack")) {
					writeBack = "(0)";
				}
			}
			
			StringBuffer sbSql = new StringBuffer();
			
			sbSql.append("select LendId,LendNo,date(LendDate) as LendDate,datetime(LendDate) as LendTime,CSName,LendState,WarehouseSimpleName as WarehouseName,WriteBack from v_cp_lend  where WriteBack in ");
			sbSql.append(writeBack);
			// The user, creator and state filters use LIKE with wildcards on both sides. An empty
			// value matches every row whose column is non-null, and a value such as "1" also
			// matches "11" or "21".
			sbSql.append(" and isDel='0' and LendUser like '%" + escapeSqlLiteral(SearchUser) + "%' ");
			sbSql.append(" and CreateUserId like '%" + escapeSqlLiteral(searchCreateUser) + "%'");
			sbSql.append(" and LendType = '1'");
			sbSql.append(" and LendState like '%" + escapeSqlLiteral(LendState) + "%'");
			
			if(StringUtils.isNotEmpty(remark))
			sbSql.append(" and LendRemark like '%"+escapeSqlLiteral(remark)+"%'");
			
			// Restricts the list to the session's account set, so rows of other sets stored
			// locally are not returned.
			sbSql.append(" and sobId='" + AppSession.getInstance().getSobId() + "' ");
			
			// Users who lack permission to view all data see only the borrows they created.
			if(!lsBusiness.canViewAllData()){
				sbSql.append(" and CreateUserId ='"+AppSession.getInstance().getUserId()+"'");
			}
			
			if(StringUtils.isNotEmpty(warehouseId)){
				sbSql.append(" and warehouseId ='" + escapeSqlLiteral(warehouseId) + "' ");
			}
			
			// The lend date and the creation date each get their own range condition, built by the
			// inherited helper from the two bounds.
			sbSql.append(getDateRangeCondition("LendDate",searchStartDate, searchEndDate));
			sbSql.append(getDateRangeCondition("CreateDate",searchCreateStartDate, searchCreateEndDate));
			
			// Once a balance date exists, borrows dated before it are hidden unless their
			// LendState is '0'. datetime() makes the comparison use the full timestamp form of
			// LendDate.
			if(StringUtils.isNotEmpty(lsBusiness.getNextBalanceDate())){
				sbSql.append(" and (datetime(LendDate) >= '" + lsBusiness.getNextBalanceDate() + "'");
				sbSql.append(" or LendState == '0') ");
			}
			
			// The sort column goes into the SQL as raw text, so it is used only when isSortColumn
			// accepts it. The direction is kept only if it is asc or desc in any case; otherwise
			// it is left blank and SQL's ascending default applies. For example "LendNo" with
			// "DESC" gives order by LendNo DESC, and with "down" gives order by LendNo.
			if (StringUtils.isNotEmpty(sortname) && isSortColumn(sortname)) {
				String order = "";
				if ("asc".equalsIgnoreCase(sortorder) || "desc".equalsIgnoreCase(sortorder)) {
					order = sortorder;
				}
				sbSql.append(" order by " + sortname + " " + order);
			} else
				sbSql.append(" order by createdate desc");

			
			// The limit clause is appended last because it must follow ORDER BY; the inherited
			// helper builds it from page and rp.
			sbSql.append(getLimitClause(page,rp));
			
			JSONArray params = DBHelper.queryJSONArray(sbSql.toString(), null);
			
			JSONArray arrResult = new JSONArray();

			for(int i=0;i<params.length();i++){
				JSONObject obj = params.getJSONObject(i);
				
				String LendId = obj.getString("LendId");
				
				// Each row triggers its own product-name lookup with type 7, so a page of rp rows
				// costs rp extra queries. EndDate repeats the same balance date on every row.
				obj.put(SaleBillKeys.PRODUCT_NAMES, lsBusiness.getProductNames(LendId,7));
				obj.put("EndDate", lsBusiness.getNextBalanceDate());
				arrResult.put(obj);
			}
			
			result.put(ServerResponse.KEY_DATA, arrResult);
			result.put(ServerResponse.KEY_SUCCESS, true);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				result.put(ServerResponse.KEY_SUCCESS, false);
				result.put("Message", "获取借入列表失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 查询借入单的序列号，排除已被未作废的进货单使用的序列号
	 * @param jsonParams
	 * @return
	 * @throws JSONException
	 */
	public JSONObject queryBorrowPurchaseSn(JSONObject jsonParams) throws JSONException {
		// Lists the serials recorded anywhere on the borrow (matched by BusiId, so across all its
		// lines) that are in state 0 on both the serial row and its IO row. It then drops any
		// serial tied to a purchase that is not voided.
		JSONObject result = new JSONObject();
		try{
			String busiId = jsonParams.getString("busiId");
			StringBuffer sbSql = new StringBuffer();
			sbSql.append("select distinct a.SerialId,a.BusiDetailId,a.ProductId,c.SerialNo,c.SerialRemark,c.WarehouseId from CP_SerialNo_IO_Detail a");
			sbSql.append(" inner join CP_Product_SerialNo c on a.SerialId=c.SerialId ");
			sbSql.append(" where a.BusiId= '"+busiId+"' and c.SerialState=0 and a.SerialState=0 and a.IsDel=0 order by c.ShowOrder ASC");
			
			JSONArray jArray = DBHelper.queryJSONArray(sbSql.toString(), null);
			
			JSONArray tempArray = new JSONArray();
			if(jArray != null){				
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject ojo = jArray.getJSONObject(i);
					
					String serialId = ojo.getString("SerialId");
					// IO rows with BusiType 13 are the ones whose BusiId is looked up in cp_Buy
					// below. This costs one query per serial plus one per such row.
					JSONArray buys = DBHelper.queryJSONArray("select * from CP_SerialNo_IO_Detail where SerialId='"+serialId+"' and BusiType= 13", null);
					
					if(buys != null){
						// The flag starts at keep and drops to 0 if any linked purchase has a
						// WriteBack other than 1. A serial used by two purchases with WriteBack 1
						// and 0 is excluded. A serial with only voided purchases, or with none, is
						// kept, because an empty result leaves the flag at 1.
						int writeBack = 1;
						for(int k = 0; k < buys.length(); k++){
							JSONObject buy = DBHelper.queryJSONObject("select * from cp_Buy where BuyId = '"+buys.getJSONObject(k).getString("BusiId")+"'", null);
							if(buy.getInt("WriteBack")!=1){
								writeBack = 0;
							}	
						}
						if(writeBack != 0){
							tempArray.put(ojo);
						}
					}else{
						// A null lookup result also keeps the serial.
						tempArray.put(ojo);
					}
				}		
			}
			result.put(ServerResponse.KEY_DATA, tempArray);
			result.put(ServerResponse.KEY_SUCCESS, true);
		}catch(JSONException e){
			// Only JSONException is caught, so other exceptions from DBHelper leave the method.
			// The throws clause covers the puts in this handler.
			e.printStackTrace();
			result.put(ServerResponse.KEY_SUCCESS, false);
			result.put("Message", "获取借入归还序列号失败");
		}
		return result;
	}
	
	/**
	 * 借入单时根据ID查询序列号
	 * @param jsonParams
	 * @return
	 * @throws JSONException
	 */
	public JSONObject queryLendSn(JSONObject jsonParams) throws JSONException{
		// Returns every serial of the borrow that is in state 0 on both tables, newest InDate
		// first, with no purchase-based filtering.
		JSONObject result = new JSONObject();
		try {
			String busiId = jsonParams.getString("busiId");
			StringBuffer sbSql = new StringBuffer();
			sbSql.append("select distinct a.SerialId,a.BusiDetailId,a.ProductId,c.SerialNo,c.SerialRemark,c.WarehouseId from CP_SerialNo_IO_Detail a");
			sbSql.append(" inner join CP_Product_SerialNo c on a.SerialId=c.SerialId ");
			sbSql.append(" where a.BusiId= '"+busiId+"' and c.SerialState=0 and a.SerialState=0 and a.IsDel=0 order by c.InDate DESC,c.ShowOrder ASC");
			
			JSONArray jArray = DBHelper.queryJSONArray(sbSql.toString(), null);
			
			// A null query result is passed to put, which in org.json removes the key, so KEY_DATA
			// can be absent while KEY_SUCCESS is true.
			result.put(ServerResponse.KEY_DATA, jArray);
			result.put(ServerResponse.KEY_SUCCESS, true);
			
		} catch (JSONException e) {
			e.printStackTrace();
			result.put(ServerResponse.KEY_SUCCESS, false);
			result.put("Message", "获取借入归还序列号失败");
		}
		return result;
	}
	
	/**
	 * 借入退货时搜索借入序列号
	 * @param jsonParams
	 * @return
	 * @throws JSONException
	 */
	public JSONObject queryPerBorrowPurchaseSn(JSONObject jsonParams) throws JSONException {
		// Applies the same purchase-based filter as queryBorrowPurchaseSn, but only to one lend
		// line and to serials whose number or remark contains SearchKey. An empty SearchKey
		// matches every such serial with a non-null number or remark.
		JSONObject result = new JSONObject();
		try{
			String searchKey = jsonParams.getString("SearchKey");
			String busiDetailId = jsonParams.getString("busiDetailId");
			StringBuffer sbSql = new StringBuffer();
			sbSql.append("select distinct a.SerialId,a.ProductId,c.SerialNo,c.SerialRemark,c.WarehouseId,a.BusiDetailId from CP_SerialNo_IO_Detail a ");
			sbSql.append(" inner join CP_Product_SerialNo c on a.SerialId=c.SerialId");
			// The line id and search key pass through escapeSqlLiteral, so a quote typed into the
			// search stays inside its literal.
			sbSql.append(" where a.BusiDetailId= '"+escapeSqlLiteral(busiDetailId)+"' and c.SerialState=0 and a.SerialState=0 and a.IsDel=0 and (c.SerialRemark like '%"+escapeSqlLiteral(searchKey)+"%' or c.SerialNo like '%"+escapeSqlLiteral(searchKey)+"%') order by c.InDate DESC, c.ShowOrder ASC");
			
			JSONArray jArray = DBHelper.queryJSONArray(sbSql.toString(), null);
			
			JSONArray tempArray = new JSONArray();
			if(jArray != null){
								
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject ojo = jArray.getJSONObject(i);
					
					String serialId = ojo.getString("SerialId");
					// For each serial, its purchase IO rows are looked up, and the serial is kept
					// only when every linked purchase has WriteBack 1, as in
					// queryBorrowPurchaseSn.
					JSONArray buys = DBHelper.queryJSONArray("select * from CP_SerialNo_IO_Detail where SerialId='"+serialId+"' and BusiType= 13", null);
					
					if(buys != null){
						int writeBack = 1;
						for(int k = 0; k < buys.length(); k++){
							JSONObject buy = DBHelper.queryJSONObject("select * from cp_Buy where BuyId = '"+buys.getJSONObject(k).getString("BusiId")+"'", null);
							if(buy.getInt("WriteBack")!=1){
								writeBack = 0;
							}	
						}
						if(writeBack != 0){
							tempArray.put(ojo);
						}
					}else{
						tempArray.put(ojo);
					}
				}					
			}
			result.put(ServerResponse.KEY_DATA, tempArray);
			result.put(ServerResponse.KEY_SUCCESS, true);
		}catch(JSONException e){
			e.printStackTrace();
			result.put(ServerResponse.KEY_SUCCESS, false);
			result.put("Message", "获取进货退货序列号失败");
		}
		return result;
	}

	/**
	 * 作废借入
	 */
	public JSONObject removeBorrowIn(JSONObject jsonObject) {
		// Voids a borrow in these steps. It marks the original, inserts a negated mirror of the
		// header and lines, and voids each active return and purchase the same way. It then
		// reverses product and warehouse stock. Every statement is queued in sqlList and runs in
		// one call at the end.
		JSONObject jsonResult = new JSONObject();

		// The timestamp is taken once, so every row written by this void shares the same
		// CreateDate, with the date-time separator turned into T.
		String nowDate = StringUtils.formatDateTime(new Date());
		nowDate = nowDate.replace(" ", "T");

		List<String> sqlList = new LinkedList<String>();
		Map<String, Double> productId = new HashMap<String, Double>();
		try {
			String lendId = jsonObject.getString("LendId");
			// wbPrefix is the id of the mirror header. It is also written as the original's
			// WriteBackId, so the two rows point at each other.
			String wbPrefix = UUID.randomUUID().toString();

			// 原单标记为已作废
			JSONObject params = new JSONObject();
			// The original gets WriteBack 1 (voided), and its WriteBackId points to the mirror row
			// inserted next.
			params.put("WriteBack", 1);
			params.put("CreateDate", nowDate);
			params.put("WriteBackId", wbPrefix);
			params.put("LendId", lendId);
			sqlList.add(SqlBuilder.buildUpdateSql(params, "cp_lend", "LendId"));

			// 构建作废的借入单保存数据
			JSONObject lendObject = DBHelper.queryJSONObject(
					"select * from cp_lend where LendId = '" + lendId + "' and sobId='" + AppSession.getInstance().getSobId() + "'", null);
			// The header is re-read in full, limited to the session's account set, and re-inserted
			// under the new id, so every column is copied. Only the id, flags, date and LendAmt
			// change, with LendAmt negated; for example 350.00 becomes -350.00.
			lendObject.put("LendId", wbPrefix);
			lendObject.put("WriteBack", "2");
			lendObject.put("WriteBackId", lendId);
			lendObject.put("CreateDate", nowDate);
			lendObject.put("LendAmt", new BigDecimal(lendObject.getString("LendAmt")).negate());
			sqlList.add(SqlBuilder.buildInsertSql(lendObject, "cp_lend"));

			// 构建作废的借入单明细保存数据
			JSONArray ldDetailA = DBHelper.queryJSONArray(
					"select * from cp_lend_detail where lendId = '" + lendId
							+ "'", null);
			
			// Each line is copied with a new Id and negated LendCount and LendAmt. NReturnCount
			// and the other columns are copied unchanged.
			for (int i = 0, c = ldDetailA.length(); i < c; i++) {
				JSONObject ldObject = ldDetailA.getJSONObject(i);

				// nWarId is the mirror line's id and busiDetailId the original's. Both go,
				// together with the two header ids and sqlList, to
				// CommonLDBusiness.buildSerialNoSqls.
				String nWarId = UUID.randomUUID().toString();
				String busiDetailId = ldObject.getString("Id");
				ldObject.put("Id", nWarId);
				ldObject.put("LendId", wbPrefix);
				ldObject.put("LendCount", new BigDecimal(ldObject.getString("LendCount")).negate()); 
				ldObject.put("CreateDate", nowDate);
				ldObject.put("LendAmt", new BigDecimal(ldObject.getString("LendAmt")).negate());
				
				sqlList.add(SqlBuilder.buildInsertSql(ldObject, "cp_lend_detail"));
				
				// 序列号的数据处理
				CommonLDBusiness comnBusi = new CommonLDBusiness();
				int busiType = 8;	// 借入
				// Serials are handled per line with business type 8, the value
				// buildSerialIoDetailSql writes when the borrow is saved. The line's negated
				// LendCount is then added into productId, so a product on two lines of 4 and 6
				// ends at -10.
				comnBusi.buildSerialNoSqls(sqlList, lendId, wbPrefix, busiType, nWarId, nowDate, busiDetailId);				

				// 准备修改商品当前库存
				productId.put(ldObject.getString("ProductId"), new BigDecimal(ldObject.getString("LendCount")).doubleValue()
						+ (productId.containsKey(ldObject.getString("ProductId")) ? productId.get(ldObject.getString("ProductId")) : 0));

			}

			// 退货记录
			JSONArray returnArray = DBHelper.queryJSONArray(
					"select * from cp_lend_return where LendId ='" + lendId + "'",
					null);
			// Only returns with WriteBack "0" are reversed. Voided ones already have their mirror,
			// and mirror rows (2) are skipped. Each active return is marked and mirrored like the
			// header, with ReturnAmt negated only when it is not empty.
			for (int i = 0, c = returnArray.length(); i < c; i++) {
				JSONObject returnObj = returnArray.getJSONObject(i);
				if ("0".equals(returnObj.getString("WriteBack"))) {

					String rId = returnObj.getString("ReturnId");
					String nWarId = UUID.randomUUID().toString();
					// One object serves two roles. It is first turned into the update of the
					// original, whose WriteBackId names the new id. Its fields are then swapped
					// (WriteBackId back to rId, ReturnId to nWarId) and it is inserted as the
					// mirror. The update must be built before the swap.
					returnObj.put("WriteBackId", nWarId);
					returnObj.put("CreateDate", nowDate);
					returnObj.put("WriteBack", 1);
					sqlList.add(SqlBuilder.buildUpdateSql(returnObj,
							"cp_lend_return", "ReturnId"));

					returnObj.put("WriteBackId", rId);
					returnObj.put("WriteBack", 2);
					returnObj.put("ReturnId", nWarId);
					String ReturnAmt = returnObj.getString("ReturnAmt");
					if(!ReturnAmt.equals("")){
						returnObj.put("ReturnAmt", new BigDecimal(ReturnAmt)
					.negate());
					}
					
					sqlList.add(SqlBuilder.buildInsertSql(returnObj,
							"cp_lend_return"));

					JSONArray rdArray = DBHelper.queryJSONArray(
							"select * from cp_lend_return_detail where returnId = '" + rId + "'", null);
					// 退货明细记录

					for (int j = 0, cd = rdArray.length(); j < cd; j++) {
						JSONObject returnDetailObj = rdArray.getJSONObject(j);
						
						// retCount is kept positive, so the stock delta below adds the returned
						// goods back. For a product borrowed 10 and returned 3, the delta is -10 +
						// 3 = -7, and stock drops only by the 7 still held.
						String retCount = returnDetailObj.getString("ReturnCount");

						returnDetailObj.put("Id", UUID.randomUUID().toString());
						returnDetailObj.put("ReturnId", nWarId);
						returnDetailObj.put("ReturnCount",
								new BigDecimal(retCount).negate());
						returnDetailObj.put("CreateDate", nowDate);
						ReturnAmt = returnDetailObj.getString("ReturnAmt");
						if(!ReturnAmt.equals("")){
							returnDetailObj.put("ReturnAmt", new BigDecimal(ReturnAmt)
						.negate());
						}
						sqlList.add(SqlBuilder.buildInsertSql(returnDetailObj,
								"cp_lend_return_detail"));

						// 保存需要新增的商品当前库存，以便最后更新数据库
						double currCount = Double.parseDouble(retCount);

						// Removing and then putting has the same effect as overwriting. Only the
						// final sum per product reaches cp_product_info.
						if (productId.containsKey(returnDetailObj
								.getString("ProductId"))) {
							// 同一商品退货多次，将此商品的当前库存金额进行叠加，最后更新到数据库
							double count = productId.get(returnDetailObj.getString("ProductId"));
							productId.remove(returnDetailObj.getString("ProductId"));
							productId.put(returnDetailObj
									.getString("ProductId"), (count + currCount));
						} else {
							productId.put(returnDetailObj
									.getString("ProductId"), currCount);
						}
					}
				}
			}

			// 进货记录
			JSONArray onRoadArray = DBHelper.queryJSONArray(
					"select * from cp_buy where lendId ='" + lendId + "'", null);
			// Active purchases (WriteBack "0") made against the borrow are mirrored with BuyAmt,
			// FAReceAmt and RealPayAmt negated, and OtherFee negated only when non-empty.
			// productId is not changed for purchases, so they add no stock delta here.
			for (int i = 0, c = onRoadArray.length(); i < c; i++) {
				JSONObject onRoadObj = onRoadArray.getJSONObject(i);
				if ("0".equals(onRoadObj.getString("WriteBack"))) {

					String rId = onRoadObj.getString("BuyId");
					String nOWId = UUID.randomUUID().toString();
					// The same update-before-swap order as for returns applies: the update is
					// built while BuyId still holds the original id.
					onRoadObj.put("WriteBackId", nOWId);
					onRoadObj.put("CreateDate", nowDate);
					onRoadObj.put("WriteBack", 1);
					sqlList.add(SqlBuilder.buildUpdateSql(onRoadObj, "cp_buy",
							"BuyId"));

					onRoadObj.put("BuyId", nOWId);
					onRoadObj.put("WriteBack", "2");
					onRoadObj.put("WriteBackId", rId);
					onRoadObj.put("BuyAmt", new BigDecimal(onRoadObj.getString("BuyAmt")).negate());
					onRoadObj.put("FAReceAmt", new BigDecimal(onRoadObj.getString("FAReceAmt")).negate());
					onRoadObj.put("RealPayAmt", new BigDecimal(onRoadObj.getString("RealPayAmt")).negate());
					if(StringUtils.isNotEmpty(onRoadObj.getString("OtherFee")))
						onRoadObj.put("OtherFee", new BigDecimal(onRoadObj.getString("OtherFee")).negate());
					sqlList.add(SqlBuilder.buildInsertSql(onRoadObj, "cp_buy"));

					JSONArray orDArray = DBHelper.queryJSONArray(
							"select * from cp_buy_detail where BuyId = '"
									+ rId + "'", null);
					// 进货明细记录

					for (int j = 0, cd = orDArray.length(); j < cd; j++) {
						JSONObject onRoadDetailObj = orDArray.getJSONObject(j);
						// Purchase lines are copied with a new Id, the mirror BuyId, and negated
						// BuyCount and BuyAmt.
						onRoadDetailObj.put("Id",
								UUID.randomUUID().toString());
						onRoadDetailObj.put("BuyId", nOWId);
						onRoadDetailObj.put("BuyCount", new BigDecimal(
								onRoadDetailObj.getString("BuyCount")).negate());
						onRoadDetailObj.put("CreateDate", nowDate);
						onRoadDetailObj.put("BuyAmt", new BigDecimal(onRoadDetailObj.getString("BuyAmt")).negate());
						sqlList.add(SqlBuilder.buildInsertSql(onRoadDetailObj,
								"cp_buy_detail"));
					}
				}
			}



			// 变更商品当前库存
			for (String pId : productId.keySet()) {
				JSONObject productObject = DBHelper.queryJSONObject(
						"select * from cp_product_info where productId = '"
								+ pId + "'", null);
				// The summed delta is added to the stored CurStockCount when that is present and
				// non-empty; otherwise the delta alone becomes the value. For example a stored
				// "12" and a delta of -7 give 5.0, and a stored "" gives -7.0. The whole product
				// row is rewritten with CreateDate set to now.
				double adjustCount = productId.get(pId);
				if(productObject.has("CurStockCount")){
					String HasStock = productObject.getString("CurStockCount");
					if(StringUtils.isNotEmpty(HasStock)){
						adjustCount += Double.parseDouble(HasStock);
						productObject.put("CurStockCount", adjustCount);
					}else
						productObject.put("CurStockCount", adjustCount);
				}else
					productObject.put("CurStockCount", adjustCount);
				
				productObject.put("CreateDate", nowDate);
				sqlList.add(SqlBuilder.buildUpdateSql(productObject,
						"cp_product_info", "ProductId"));
			}
			// The same per-product deltas are applied to the warehouse-level stock of the borrow's
			// warehouse, found through CommonLDBusiness.lendWarehouseId.
			CommonLDBusiness.addWarehouseStockSqls(sqlList, CommonLDBusiness.lendWarehouseId(lendId), productId);

			DBHelper.exeSQLList(sqlList);

			// The log is reached only after a successful run, because an exception from exeSQLList
			// jumps straight to the catch.
			LogUtil.log("SaleLDBusiness", sqlList.toString());

			jsonResult.put("IsSuccess", true);
			jsonResult.put("Message", "借入作废成功");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				jsonResult.put("IsSuccess", false);
				jsonResult
						.put("Message", "借入作废失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return jsonResult;
	}	

	/**
	 * 作废借入归还
	 */
	public JSONObject removeReturn(JSONObject jsonObject) {
		// Voids one return. The original gets WriteBack 1 and a negated mirror is inserted. Each
		// line's quantity is given back to its lend line's NReturnCount and added back to stock,
		// and serials are handled with business type 10.
		JSONObject jsonResult = new JSONObject();

		String nowDate = StringUtils.formatDateTime(new Date());
		nowDate = nowDate.replace(" ", "T");

		List<String> sqlList = new LinkedList<String>();
		Map<String, Double> productId = new HashMap<String, Double>();

		try {
			String returnId = jsonObject.getString("ReturnId");
			JSONObject rto = DBHelper.queryJSONObject(
					"select * from cp_lend_return where ReturnId = '" + returnId
							+ "'", null);
			
			// The borrow's lines are loaded first so that each return line can find its source by
			// LendDetailId.
			JSONArray ldDetailA = DBHelper.queryJSONArray(
					"select * from cp_lend_detail where LendId ='"
							+ rto.getString("LendId")
							+ "'", null);
			
			String nOWId = UUID.randomUUID().toString();
			// As in removeBorrowIn, the update is built while ReturnId still holds the original
			// id, and only then is the object turned into the mirror.
			rto.put("WriteBackId", nOWId);
			rto.put("CreateDate", nowDate);
			rto.put("WriteBack", 1);
			sqlList.add(SqlBuilder.buildUpdateSql(rto, "cp_lend_return",
					"ReturnId"));

			rto.put("WriteBackId", returnId);
			rto.put("WriteBack", 2);
			rto.put("ReturnId", nOWId);
			String ReturnAmt = rto.getString("ReturnAmt");
			if(!ReturnAmt.equals("")){
				rto.put("ReturnAmt", new BigDecimal(ReturnAmt).negate());
			}
			sqlList.add(SqlBuilder.buildInsertSql(rto, "cp_lend_return"));

			JSONArray lendDetailR = DBHelper.queryJSONArray(
					"select * from cp_lend_return_detail where returnId = '"
							+ returnId + "'", null);
			// 退货明细记录

			for (int j = 0, cd = lendDetailR.length(); j < cd; j++) {
				JSONObject onRoadDetailObj = lendDetailR.getJSONObject(j);
				String retCount = onRoadDetailObj.getString("ReturnCount");
				// oldId (the original return line) and id (its mirror) go to buildSerialNoSqls
				// together with both return header ids.
				String oldId = onRoadDetailObj.getString("Id");
				String id = UUID.randomUUID().toString();
				onRoadDetailObj.put("Id",id);
				onRoadDetailObj.put("ReturnId", nOWId);
				onRoadDetailObj.put("ReturnCount", new BigDecimal(retCount)
						.negate());
				onRoadDetailObj.put("CreateDate", nowDate);
				String returnAmt =onRoadDetailObj.getString("ReturnAmt");
				if(!returnAmt.equals("")){
					onRoadDetailObj.put("ReturnAmt",
							new BigDecimal(returnAmt).negate());
				}
				sqlList.add(SqlBuilder.buildInsertSql(onRoadDetailObj,
						"cp_lend_return_detail"));

				// The puts above do not touch LendDetailId, so it still names the lend line this
				// return came from.
				String lendDetailId = onRoadDetailObj.getString("LendDetailId");
				
				CommonLDBusiness comnBusi = new CommonLDBusiness();
				int busiType = 10;	// 借入归还
				comnBusi.buildSerialNoSqls(sqlList, returnId, nOWId, busiType, id, nowDate, oldId);
				//如果是作废归还单会修改借入单的可退数量
				for(int i=0,c=ldDetailA.length();i<c;i++){
					// The matching lend line object is changed in place, so counts stack when two
					// return lines point at the same lend line. For example NReturnCount 6 with
					// returns of 2 and 2 becomes 8 and then 10; two updates are queued, and the
					// later one holds 10.
					JSONObject ldd = ldDetailA.getJSONObject(i);
					if(lendDetailId.equals(ldd.getString("Id"))){
						double count = Double.parseDouble(ldd.getString("NReturnCount"));
						double retc = Double.parseDouble(retCount);
						ldd.put("NReturnCount", count+retc);
						ldd.put("CreateDate", nowDate);
						sqlList.add(SqlBuilder.buildUpdateSql(ldd, "cp_lend_detail", "Id"));
					}
				}

				// 保存需要新增的商品当前库存，以便最后更新数据库
				double currCount = Double.parseDouble(retCount);

				// 作废归还：把该商品的当前库存加上本次归还的数量
				if (productId.containsKey(onRoadDetailObj
						.getString("ProductId"))) {
					// The positive returned quantities are summed per product; lines of 2 and 3
					// for one product add 5 to its stock.
					double count = productId.get(onRoadDetailObj.getString("ProductId"));
					productId.remove(onRoadDetailObj.getString("ProductId"));
					productId.put(onRoadDetailObj.getString("ProductId"),
							(currCount + count));
				} else {
					productId.put(onRoadDetailObj.getString("ProductId"),
							currCount);
				}
			}

			// 变更商品当前库存
			for (String pId : productId.keySet()) {
				JSONObject productObject = DBHelper.queryJSONObject(
						"select * from cp_product_info where productId = '"
								+ pId + "'", null);
				// The stock update is the same as in removeBorrowIn: the stored count plus the
				// delta, or the delta alone when no count is stored.
				double adjustCount = productId.get(pId);
				if(productObject.has("CurStockCount")){
					String HasStock = productObject.getString("CurStockCount");
					if(StringUtils.isNotEmpty(HasStock)){
						adjustCount += Double.parseDouble(HasStock);
						productObject.put("CurStockCount", adjustCount);
					}else
						productObject.put("CurStockCount", adjustCount);
				}else
					productObject.put("CurStockCount", adjustCount);
				
				productObject.put("CreateDate", nowDate);
				sqlList.add(SqlBuilder.buildUpdateSql(productObject,
						"cp_product_info", "ProductId"));
			}
			CommonLDBusiness.addWarehouseStockSqls(sqlList, CommonLDBusiness.lendWarehouseId(returnId), productId);

			DBHelper.exeSQLList(sqlList);

			LogUtil.log("SaleLDBusiness", sqlList.toString());

			jsonResult.put("IsSuccess", true);
			jsonResult.put("Message", "借入归还作废成功");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				jsonResult.put("IsSuccess", false);
				jsonResult.put("Message", "借入归还作废失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return jsonResult;
	}

	/**
	 * 作废进货单
	 */
	public JSONObject removeTurn(JSONObject jsonObject) {
		// Voids one purchase made against a borrow. It marks the original, inserts a negated
		// mirror with its lines, and gives each line's BuyCount back to the lend line's
		// NReturnCount. It also writes a negative capital row. Product stock is not changed here.
		JSONObject jsonResult = new JSONObject();

		String nowDate = StringUtils.formatDateTime(new Date());
		nowDate = nowDate.replace(" ", "T");

		List<String> sqlList = new LinkedList<String>();

		try {
			String buyId = jsonObject.getString("BuyId");
			String newBuyId = UUID.randomUUID().toString();
			
			JSONObject buyO = DBHelper.queryJSONObject(
					"select * from cp_buy where BuyId = '" + buyId
							+ "'", null);
			
			// The borrow's lines are loaded first so each purchase line can be matched by
			// LendDetailId.
			JSONArray ldDetailA = DBHelper.queryJSONArray(
					"select * from cp_lend_detail where LendId ='"
							+ buyO.getString("LendId")
							+ "'", null);
			
			// The update of the original is built before the object is turned into the mirror,
			// while BuyId still holds the original id.
			buyO.put("WriteBackId", newBuyId);
			buyO.put("WriteBack", 1);
			buyO.put("CreateDate", nowDate);
			sqlList.add(SqlBuilder.buildUpdateSql(buyO, "cp_buy","BuyId"));

			
			// RealPayAmt is captured while still positive, and the capital row negates it once;
			// for example 120 paid gives CapitalAmt -120. Read after the negation below, it would
			// already be -120, and the capital row would come out positive.
			String realPayAmt = buyO.getString("RealPayAmt");
			buyO.put("BuyId", newBuyId);
			buyO.put("WriteBack", "2");
			buyO.put("WriteBackId", buyId);
			buyO.put("CreateDate", nowDate);
			buyO.put("BuyAmt", new BigDecimal(buyO.getString("BuyAmt")).negate());
			buyO.put("FAReceAmt", new BigDecimal(buyO.getString("FAReceAmt")).negate());
			buyO.put("RealPayAmt", new BigDecimal(buyO.getString("RealPayAmt")).negate());
			if(StringUtils.isNotEmpty(buyO.getString("OtherFee")))
				buyO.put("OtherFee", new BigDecimal(buyO.getString("OtherFee")).negate());
			sqlList.add(SqlBuilder.buildInsertSql(buyO, "cp_buy"));

			JSONArray buyDetail = DBHelper.queryJSONArray(
					"select * from cp_buy_detail where BuyId = '"+ buyId + "'", null);
			// 进货明细记录

			for (int j = 0, cd = buyDetail.length(); j < cd; j++) {
				JSONObject detail = buyDetail.getJSONObject(j);
				String buyCount = detail.getString("BuyCount");
				String lendDetailId = detail.getString("LendDetailId");
				detail.put("Id",
						UUID.randomUUID().toString());
				detail.put("BuyId", newBuyId);
				detail.put("BuyCount", new BigDecimal(
						buyCount).negate());
				detail.put("CreateDate", nowDate);
				detail.put("BuyAmt", new BigDecimal(detail.getString("BuyAmt")).negate());
				sqlList.add(SqlBuilder.buildInsertSql(detail,
						"cp_buy_detail"));

				//如果是作废进货会修改借入单的可退数量
				for(int i=0,c=ldDetailA.length();i<c;i++){
					// As in removeReturn, the lend line object is updated in place. NReturnCount 6
					// plus a purchase of 4 gives 10, and repeated matches stack.
					JSONObject ldd = ldDetailA.getJSONObject(i);
					if(lendDetailId.equals(ldd.getString("Id"))){
						double count = Double.parseDouble(ldd.getString("NReturnCount"));
						double buyc = Double.parseDouble(buyCount);
						ldd.put("NReturnCount", count+buyc);
						ldd.put("CreateDate", nowDate);
						sqlList.add(SqlBuilder.buildUpdateSql(ldd, "cp_lend_detail", "Id"));
					}
				}
			}
			
			// The capital row carries the negated payment, dated now, for the purchase's supplier,
			// and is linked to the mirror purchase through BusiId. ProjectType, BusiType, ConType
			// and ProjectId are fixed codes written as given.
			JSONObject capitalDetail = new JSONObject();
			capitalDetail.put("CapitalId", UUID.randomUUID());
			capitalDetail.put("CreateDate", nowDate);
			capitalDetail.put("CreateUserId", buyO.get("CreateUserId"));
			capitalDetail.put("ContactId", buyO.get("ContactId"));
			capitalDetail.put("SOBId", buyO.get("SOBId"));
			capitalDetail.put("BusiDate", nowDate);
			capitalDetail.put("IsDel", "0");
			capitalDetail.put("CapitalAmt", new BigDecimal(realPayAmt).negate());
			capitalDetail.put("ProjectType", "2");
			capitalDetail.put("BusiType", "3");
			capitalDetail.put("CapitalRemark", "作废进货单");
			capitalDetail.put("ProjectId", "68cc2b98-6915-46b6-8c46-600f724de85c");
			capitalDetail.put("BusiId", newBuyId);
			capitalDetail.put("ConId", buyO.getString("SupplierId"));
			capitalDetail.put("ConType", "2");
			sqlList.add(SqlBuilder.buildInsertSql(capitalDetail, "cp_capital_detail"));
			// The capital row runs in the same batch as the purchase mirror and the lend line
			// updates.
			DBHelper.exeSQLList(sqlList);

			LogUtil.log("SaleLDBusiness", sqlList.toString());

			jsonResult.put("IsSuccess", true);
			jsonResult.put("Message", "进货作废成功");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				jsonResult.put("IsSuccess", false);
				jsonResult.put("Message", "进货作废失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return jsonResult;
	}

	/**
	 * 保存借入归还
	 * @param params
	 */
	public JSONObject returnBorrowIn(JSONObject params) {
		// Records a return of borrowed goods. It writes a new cp_lend_return header and one line
		// per submitted entry, updates the picked serials, lowers NReturnCount on each lend line
		// and lowers stock. ReturnDetail and serialIds are required and are removed from params,
		// because params itself becomes the header row.
		JSONObject jsonResult = new JSONObject();

		try {
			Map<String, Double> productId = new HashMap<String, Double>();

			String returnId = UUID.randomUUID().toString();
			String contactId = params.getString("ContactId");
			String SOBId = params.getString("SOBId");
			String createUserId = params.getString("CreateUserId");
			String returnUser = params.getString("ReturnUser");

			List<String> sqlList = new LinkedList<String>();

			JSONArray datasetList = params.getJSONArray("ReturnDetail");
			params.remove("ReturnDetail");
			
			JSONArray tempArray = params.getJSONArray("serialIds");
			params.remove("serialIds");

			String nowDate = StringUtils.formatDateTime(new Date());
			nowDate = nowDate.replace(" ", "T");

			params.put("ReturnId", returnId);
			params.put("CreateDate", nowDate);
			// A new return starts active (WriteBack "0"), which is the state the listing shows and
			// the void methods act on.
			params.put("WriteBack", "0");
			params.put("LendType", 1);
			params.put("IsDel", "0");

			int datasetSize = datasetList.length();
			double returnAmt = 0;
			for (int i = 0; i < datasetSize; i++) {
				JSONObject detail = datasetList.getJSONObject(i);
				JSONObject obj = new JSONObject();
				
				String retDetailId = UUID.randomUUID().toString();

				// The line amount is LendPrice times ReturnCount; for example 2.5 × 4 gives 10.0.
				// It is stored as the string "10.0" and summed into returnAmt for the header.
				double retAmt = Double.parseDouble(detail
						.get("LendPrice").toString())
						* Double.parseDouble(detail.get("ReturnCount")
								.toString());
				returnAmt += retAmt;

				obj.put("Id", retDetailId);
				obj.put("ReturnId", returnId);
				obj.put("ContactId", contactId);
				obj.put("SOBId", SOBId);
				obj.put("ProductId", detail.get("ProductId"));
				obj.put("ProductUnit", detail.get("ProductUnit"));
				obj.put("ReturnRemark", "");
				obj.put("ReturnPrice", detail.get("LendPrice"));
				obj.put("ReturnCount", detail.get("ReturnCount"));
				obj.put("ReturnAmt", retAmt + "");
				obj.put("CreateDate", nowDate);
				obj.put("IsDel", "0");
				obj.put("CreateUserId", createUserId);
				// LendDetailId ties the return line to its lend line; removeReturn relies on it to
				// give the quantity back.
				obj.put("LendDetailId", detail.getString("Id"));

				sqlList.add(SqlBuilder
						.buildInsertSql(obj, "cp_lend_return_detail"));
				
				
				// A picked serial belongs to this line only when its ProductId matches and its
				// BusiDetailId equals the lend line id, so the same product on two lines keeps its
				// serials apart. Each match is set to state 1 with OutDate and ClientId and gets a
				// new IO row of business type 10 under the new return line.
				if (tempArray != null && tempArray.length() != 0) {
					for (int j = 0; j < tempArray.length(); j++) {
						String SerialId = tempArray.getJSONObject(j)
								.getString("serialId"); // the return screen keeps the picked ids as "serialId"
						String ProductId = tempArray.getJSONObject(j)
								.getString("ProductId");
						String BusiDetailId = tempArray.getJSONObject(j).getString("BusiDetailId");
						if(ProductId.equals(detail.get("ProductId")) && detail.getString("Id").equals(BusiDetailId)){
							// 修改序列号
							
							JSONObject serialNoObj = new JSONObject();
							serialNoObj.put("SerialState", 1);
							serialNoObj.put("OutDate", nowDate);
							serialNoObj.put("CreateDate", nowDate);
							serialNoObj.put("ClientId", returnUser);
							serialNoObj.put("SerialId", SerialId);
							
							String serialNoSqlString = SqlBuilder.buildUpdateSql(serialNoObj, "CP_Product_SerialNo", "SerialId");
							
							// The warehouse and remark for the new IO row come from the IO record
							// found for this serial id. ContactId, SOBId and CreateUserId come
							// from the session, not from params.
							JSONObject serialIoObj = DBHelper.queryJSONObject("select * from CP_SerialNo_IO_Detail where SerialId = '"+ SerialId +"'", null);
							
							JSONObject ioDetailObj = new JSONObject();
							ioDetailObj.put("Id", UUID.randomUUID().toString());
							ioDetailObj.put("ContactId", AppSession.getInstance().getContactId());
							ioDetailObj.put("SOBId", AppSession.getInstance().getSobId());
							ioDetailObj.put("SerialId", SerialId);
							ioDetailObj.put("ProductId", ProductId);
							ioDetailObj.put("WarehouseId", serialIoObj.getString("WarehouseId"));
							ioDetailObj.put("BusiType", "10");
							ioDetailObj.put("BusiId", returnId);
							ioDetailObj.put("BusiDetailId", retDetailId);
							ioDetailObj.put("SerialState", 1);
							ioDetailObj.put("SerialRemark", serialIoObj.getString("SerialRemark"));
							ioDetailObj.put("CreateUserId", AppSession.getInstance().getUserId());
							ioDetailObj.put("CreateDate", nowDate);
							ioDetailObj.put("IsDel", 0);
							
							String ioDetailSqlString = SqlBuilder.buildInsertSql(ioDetailObj, "CP_SerialNo_IO_Detail");
							
							// Both statements are queued only after the lookup has succeeded, with
							// the serial update first.
							sqlList.add(serialNoSqlString);
							sqlList.add(ioDetailSqlString);
						}
					}
				}

				// The lend line is re-read from the database rather than taken from the
				// submission; for example NReturnCount 10 with ReturnCount 4 leaves 6.
				JSONObject brro = DBHelper.queryJSONObject(
						"select * from cp_lend_detail where Id = '"
								+ detail.getString("Id")
								+ "'", null);
				double NReturnCount = Double.parseDouble(brro
						.getString("NReturnCount"))
						- Double.parseDouble(detail.getString("ReturnCount"));
				brro.put("NReturnCount", NReturnCount);
				brro.put("CreateDate", nowDate);
				sqlList.add(SqlBuilder.buildUpdateSql(brro, "cp_lend_detail",
						"Id"));

				// 归还时扣减商品当前库存
				double currCount = new BigDecimal(detail.getString("ReturnCount")).negate().doubleValue();

				// 保存需要新增的商品当前库存，以便最后更新数据库
				if (productId.containsKey(detail.getString("ProductId"))) {
					// 同一商品退货多次，将此商品的当前库存金额进行叠加，最后更新到数据库
					double count = productId.get(detail.getString("ProductId"));
					productId.remove(detail.getString("ProductId"));
					productId.put(detail.getString("ProductId"), (count + currCount));
				} else {
					productId.put(detail.getString("ProductId"), currCount);
				}
			}

			// 变更商品当前库存
			for (String pId : productId.keySet()) {
				JSONObject productObject = DBHelper.queryJSONObject(
						"select * from cp_product_info where productId = '"
								+ pId + "'", null);
				double adjustCount = productId.get(pId);

				if(productObject.has("CurStockCount")){
					String HasStock = productObject.getString("CurStockCount");
					if(StringUtils.isNotEmpty(HasStock)){
						adjustCount += Double.parseDouble(HasStock);
						productObject.put("CurStockCount", adjustCount);
					}else
						productObject.put("CurStockCount", adjustCount);
				}else
					productObject.put("CurStockCount", adjustCount);
				
				productObject.put("CreateDate", nowDate);
				sqlList.add(SqlBuilder.buildUpdateSql(productObject,
						"cp_product_info", "ProductId"));
			}
			// Warehouse stock is taken from the borrow named by LendId in params, so that key must
			// be present.
			CommonLDBusiness.addWarehouseStockSqls(sqlList, CommonLDBusiness.lendWarehouseId(params.getString("LendId")), productId);

			// The header is queued last, once its total is known; it runs in the same batch as its
			// lines.
			params.put("ReturnAmt", returnAmt);
			sqlList.add(SqlBuilder.buildInsertSql(params.toString(),
					"cp_lend_return"));

			DBHelper.exeSQLList(sqlList);

			jsonResult.put("IsSuccess", true);
			jsonResult.put("Message", "归还成功");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				jsonResult.put("IsSuccess", false);
				jsonResult.put("Message", "归还失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return jsonResult;
	}

	/**
	 * Loads one return header, joined with supplier and user names, plus its lines with product
	 * and unit data, and returns them under KEY_DATA. Any failure gives KEY_SUCCESS false with a
	 * fixed message.
	 */
	public JSONObject returnBorrowInDetail(JSONObject jsonParams) {
		JSONObject result = new JSONObject();
		try {
			JSONObject params = new JSONObject();
			String sql = "";
			String busiId = jsonParams.getString("ReturnId");
					
			sql = "select a.ReturnId,a.ReturnNo,a.CSId,c.UserName as CreateUserName,d.UserName as ReturnUser,b.SupplierName as CSName,a.CSId,date(a.ReturnDate) as ReturnDate,ifnull(a.ReturnAmt,0) as ReturnAmt,a.ReturnRemark,datetime(a.CreateDate) as CreateDate "
					+" from cp_lend_return a left join cp_supplier_info b on  a.CSId = b.SupplierId left join cp_sys_user c on a.CreateUserId = c.UserId" +
							" left join cp_sys_user d on a.ReturnUser = d.UserId" +
							" where a.ReturnId='"+busiId+"'";
			params = DBHelper.queryJSONObject(sql, null);

			// Unit and product data come from left joins, so a line whose product or unit row is
			// missing still appears, with those fields empty.
			JSONArray returnDetail = DBHelper
			.queryJSONArray(
					"select c.SNManage,a.ReturnId,a.Id,a.ReturnAmt,a.ReturnCount,a.ReturnPrice,c.ProductForm,b.UnitName,c.ProductCode,c.ProductName,c.ProductId from cp_lend_return_detail a " +
					"left join cp_unitsetting b on a.ProductUnit = b.UnitValue " +
					"left join cp_product_info c on a.ProductId = c.ProductId " +
					"where a.ReturnId = '"	+ busiId + "'",null);

			
			// the return's detail screen reads its date, remark and each line's count under these names
			params.put("LendDate", params.getString("ReturnDate"));
			params.put("LendRemark", params.getString("ReturnRemark"));
			for (int i = 0; i < returnDetail.length(); i++)
				returnDetail.getJSONObject(i).put("BuyAmt", returnDetail.getJSONObject(i).getString("ReturnCount"));
			params.put("ReturnDetail",returnDetail);
			result.put(ServerResponse.KEY_DATA, params);
			result.put(ServerResponse.KEY_SUCCESS, true);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				result.put(ServerResponse.KEY_SUCCESS, false);
				result.put("Message", "获取归还详细失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}	
	
	/**
	 * Creates a borrow-in. It makes sure the supplier exists locally, inserts the header and one
	 * line per LendDetail entry, and inserts serial rows for the lines that carry them. It raises
	 * product and warehouse stock by the borrowed counts and runs everything in one batch.
	 * LendDetail and snJSONArray are required and are removed from params, which then becomes the
	 * header row.
	 */
	public JSONObject saveBorrowIn(JSONObject params) {
		JSONObject jsonResult = new JSONObject();

		try {
			Map<String, Double> productId = new HashMap<String, Double>();

			String lendId = UUID.randomUUID().toString();
			String nowDate = StringUtils.formatDateTime(new Date());
			nowDate = nowDate.replace(" ", "T");
			String contactId = params.getString("ContactId");
			String SOBId = params.getString("SOBId");
			String lendUser = params.getString("LendUser");
			String createUserId = params.getString("CreateUserId");

			List<String> sqlList = new LinkedList<String>();
			
			String csId = "";
			
			// CSId is optional; when it is absent, an empty string is passed to ensureSupplier.
			if(params.has("CSId"))
				csId = params.getString("CSId");
			
			//客户供应商相关的信息写入本地
			BuyLDBusiness buyLDBusiness = new BuyLDBusiness();
			// ensureSupplier supplies the supplier id to store and up to two statements, for the
			// supplier and its class. Empty statements are skipped, and queued ones run before the
			// header insert.
			JSONObject suppObj = buyLDBusiness.ensureSupplier(csId,nowDate);
			
			params.put("CSId", suppObj.getString("SupplierId"));
			String suppSql = suppObj.getString("suppliersql");
			String suppClsSql = suppObj.getString("supplierclasssql");
			if(StringUtils.isNotEmpty(suppSql))
				sqlList.add(suppSql);
			if(StringUtils.isNotEmpty(suppClsSql))
				sqlList.add(suppClsSql);
						
			JSONArray LendDetail = params.getJSONArray("LendDetail");

			params.remove("LendDetail");

			JSONArray snJSONArray = params.getJSONArray("snJSONArray");
			params.remove("snJSONArray");
			
			params.put("LendId", lendId);
			params.put("CreateDate", nowDate);
			params.put("WriteBack", "0");
			params.put("LendType", 1);
			// When WarehouseId is empty, the helper's value for the new lend id is used. The
			// serial rows and the warehouse stock update read the field again later.
			if(StringUtils.isEmpty(params.optString("WarehouseId")))
				params.put("WarehouseId", CommonLDBusiness.lendWarehouseId(lendId));
			params.put("IsDel", "0");

			sqlList.add(SqlBuilder.buildInsertSql(params.toString(),
					"cp_lend"));

			for (int i = 0, c = LendDetail.length(); i < c; i++) {
				JSONObject detail = LendDetail.getJSONObject(i);
				JSONObject obj = new JSONObject();
				
				String lendDetailId = UUID.randomUUID().toString();

				obj.put("Id", lendDetailId);
				obj.put("LendId", lendId);
				obj.put("CreateDate", nowDate);
				obj.put("IsDel", "0");
				obj.put("CreateUserId", createUserId);
				obj.put("ContactId", contactId);
				obj.put("SOBId", SOBId);
				obj.put("ProductUnit", detail.get("ProductUnit"));
				obj.put("LendRemark", "");
				// The client sends line fields under Buy names, and they are stored under Lend
				// names. NReturnCount starts equal to LendCount, so the whole quantity is open for
				// return or purchase.
				obj.put("LendPrice", detail.get("BuyPrice"));
				obj.put("LendCount", detail.get("BuyCount"));
				obj.put("NReturnCount", detail.get("BuyCount"));
				obj.put("LendAmt", detail.get("BuyAmt"));
				obj.put("ProductId", detail.get("ProductId"));
				sqlList.add(SqlBuilder
						.buildInsertSql(obj, "cp_lend_detail"));
				
				// Serial entries are tied to a line by ProductId and by Position equal to the line
				// index. A serial with Position 1 goes only to the second line, even if the first
				// line has the same product.
				if (snJSONArray != null) {
					for (int j = 0; j < snJSONArray.length(); j++) {
						JSONObject jo = snJSONArray.getJSONObject(j);
						int ProductIdPosition = jo.getInt("Position");
						if (jo.getString("ProductId").equals(detail.get("ProductId")) 
								&& ProductIdPosition==i) {
							// SupplierId is filled with the LendUser value. Position is removed so
							// it is not written as a column, then restored after the inserts.
							jo.put("SupplierId", lendUser);
							jo.remove("Position");
							jo.put("SerialType", 3);
							jo.put("InDate", nowDate);
							// the serial entry screen's numbers come without these; the borrowing gives them
							jo.put("SerialId", UUID.randomUUID().toString());
							jo.put("WarehouseId", params.getString("WarehouseId"));
							jo.put("ContactId", contactId);
							jo.put("SOBId", SOBId);
							jo.put("CreateUserId", createUserId);
							jo.put("CreateDate", nowDate);
							sqlList.add(SqlBuilder.buildInsertSql(jo,
									"CP_Product_SerialNo"));
							// The IO row links the new serial to the new header and line with
							// business type 8, and it is queued after the serial row it refers to.
							sqlList.add(buildSerialIoDetailSql(jo, lendId, lendDetailId));
							jo.put("Position", i);
						}
					}
				}

				// Borrowed goods enter stock. Two lines of one product with 3 and 2 sum to +5, so
				// a stored CurStockCount of 7 becomes 12.0.
				double currCount = Double.parseDouble(detail
						.getString("BuyCount"));
				// 保存需要新增的商品当前库存，以便最后更新数据库
				if (productId.containsKey(detail.getString("ProductId"))) {
					// 同一商品多条明细，将此商品的数量进行叠加，最后更新到数据库
					double count = productId
							.get(detail.getString("ProductId"));
					productId.remove(detail.getString("ProductId"));
					productId.put(detail.getString("ProductId"),
							(currCount + count));
				} else {
					productId.put(detail.getString("ProductId"), currCount);
				}
			}

			// 变更商品当前库存
			for (String pId : productId.keySet()) {
				JSONObject productObject = DBHelper.queryJSONObject(
						"select * from cp_product_info where productId = '"
								+ pId + "'", null);
				double adjustCount = productId.get(pId);
				if(productObject.has("CurStockCount")){
					String HasStock = productObject.getString("CurStockCount");
					if(StringUtils.isNotEmpty(HasStock)){
						adjustCount += Double.parseDouble(HasStock);
						productObject.put("CurStockCount", adjustCount);
					}else
						productObject.put("CurStockCount", adjustCount);
				}else
					productObject.put("CurStockCount", adjustCount);

				productObject.put("CreateDate", nowDate);
				sqlList.add(SqlBuilder.buildUpdateSql(productObject,
						"cp_product_info", "ProductId"));

			}
			// Warehouse stock uses the same per-product deltas for the header's warehouse.
			CommonLDBusiness.addWarehouseStockSqls(sqlList, params.getString("WarehouseId"), productId);

			DBHelper.exeSQLList(sqlList);

			jsonResult.put("IsSuccess", true);
			jsonResult.put("Message", "新增借入成功");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				jsonResult.put("IsSuccess", false);
				jsonResult.put("Message", "新增借入失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return jsonResult;
	}	
}
