/*
 * Local-database logic for lending goods out: it records lends and returns against them, reads
 * them back with their returns and linked sales, and voids lends, returns and lend-linked sales.
 * Every write method builds a list of SQL strings and hands the whole list to DBHelper.exeSQLList
 * at the end, so an exception while the list is being built means none of the list runs. A void
 * leaves the original row in place, sets its WriteBack to 1 and its WriteBackId to a new id, and
 * inserts a copy under that id with WriteBack 2, a WriteBackId pointing back and its amounts and
 * counts negated. For lends, returns and their voids, stock moves are summed per product in a map.
 * They are then applied to cp_product_info.CurStockCount and, through
 * CommonLDBusiness.addWarehouseStockSqls, to warehouse stock.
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
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseLDBusiness; getDateRangeCondition and getLimitClause, used when the list query is
 * built, are inherited rather than declared here.
 */
public class BorrowOutLDBusiness extends BaseLDBusiness
{

	/**
	 * Builds, but does not run, an INSERT for one CP_SerialNo_IO_Detail row with a fresh Id,
	 * BusiType 11, SerialState 0 and IsDel 0, linking the serial in inJo to the given business and
	 * detail ids. ContactId, SOBId, SerialId, ProductId, WarehouseId, CreateUserId and CreateDate
	 * are read with getString, so a missing key throws JSONException. returnBorrowOut passes
	 * either a stored CP_Product_SerialNo row or a serial entry from the request.
	 */
	private String createSerialIoDetailSql(JSONObject inJo,String busiId,String busiDetailId) throws JSONException {
		// 序列号流水表
		JSONObject serialIoDetail = new JSONObject();
		serialIoDetail.put("Id", UUID.randomUUID().toString());
		serialIoDetail.put("ContactId", inJo.getString("ContactId"));
		serialIoDetail.put("SOBId", inJo.getString("SOBId"));
		serialIoDetail.put("SerialId", inJo.getString("SerialId"));
		serialIoDetail.put("ProductId", inJo.getString("ProductId"));
		serialIoDetail.put("WarehouseId", inJo.getString("WarehouseId"));
		serialIoDetail.put("BusiType", "11");
		serialIoDetail.put("BusiId", busiId);
		serialIoDetail.put("BusiDetailId", busiDetailId);
		serialIoDetail.put("SerialState", 0);
		serialIoDetail.put("CreateUserId", inJo.getString("CreateUserId"));
		serialIoDetail.put("CreateDate", inJo.getString("CreateDate"));
		serialIoDetail.put("IsDel", 0);
		return SqlBuilder.buildInsertSql(serialIoDetail,
				"CP_SerialNo_IO_Detail");
	}

	/**
	 * Doubles each single quote so the value can sit inside a '...' SQL literal; null stays null,
	 * and string concatenation then writes it as the text null.
	 */
	private static String quoteSafe(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Counts distinct serials that a BusiType 9 IO row ties to the given lend line, product and
	 * warehouse, where the serial is still in state 1 and the IO row has IsDel 0. It returns 0
	 * when the query yields null or throws, and the exception is only printed. borrowDetail calls
	 * it once per open lend line to fill SnCount.
	 */
	public int countSerialNos(String productId, String BusiDetailId,
			String warehouseId) {
		StringBuffer sql = new StringBuffer();
		int returnCount = 0;
		sql.append("select distinct a.SerialId,a.ProductId,c.SerialNo,c.SerialRemark,c.WarehouseId from "
				+ "CP_SerialNo_IO_Detail"
				+ " a inner join "
				+ "CP_Product_SerialNo"
				+ " c on a.SerialId=c.SerialId "
				+ " where a.BusiDetailId= '"
				+ BusiDetailId
				+ "' and a.ProductId='"
				+ productId + "'");

		sql.append("and a.BusiType=9 and a.WarehouseId='" + warehouseId
				+ "' and c.SerialState=1 and a.IsDel=0");

		try {
			// The same query runs twice, once for the null check and once for length, and the
			// count comes from the second result.
			if (DBHelper.queryJSONArray(sql.toString(), null) != null) {
				returnCount = DBHelper.queryJSONArray(sql.toString(), null)
						.length();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return returnCount;
	}

	/**
	 * Assembles the full view of one lend: the header with client, user and warehouse names, the
	 * lines still open with their serial counts, and the lend's returns and sales, each with its
	 * detail rows. Reads LendId from inJo; any exception is caught and reported as SUCCESS false
	 * with a fixed message instead of DATA.
	 */
	public JSONObject borrowDetail(JSONObject inJo)
	{
		JSONObject returnJo = new JSONObject();
		try {
			JSONObject jo = new JSONObject();
			String lendid = inJo.getString("LendId");
			
			// date(), datetime() and ifnull are SQLite functions. LendDate comes back both as a
			// day and as a full timestamp, and the timestamp is kept in lendTime for the
			// balance-date checks below. A null LendAmt becomes 0.
			String sql = "select a.LendId,a.LendNo,a.CSId,date(a.LendDate) as LendDate "+
					 ",datetime(a.LendDate) as LendTime,a.WriteBack"
					 + ",e.WarehouseSimpleName as WarehouseName"
					 + ",a.WarehouseId,c.UserName as CreateUserName,d.UserName as LendUserName"+
					 ",b.ClientName as CSName,a.CSId,date(a.ReturnDate) as ReturnDate,ifnull(a.LendAmt,0) as LendAmt,a.LendRemark"+
					 ",datetime(a.CreateDate) as CreateDate "+
					 " from cp_lend a "+
					 "left join cp_client_info b on  a.CSId = b.ClientId "+
					 "left join cp_sys_user c on a.CreateUserId = c.UserId "+
					 "left join cp_sys_user d on a.lendUser = d.UserId "+
					 "left join cp_warehouse  e  on a.warehouseId = e.WarehouseId "+
					 "where a.lendId = '"+lendid+"'";
			jo = DBHelper.queryJSONObject(sql,null);
			jo.put("LendType", 2); // the detail screen reads the bill's type: a lending
			
			String lendTime = jo.getString("LendTime");
			String warehouseId = jo.getString("WarehouseId");
			
			// Only lines with NReturnCount > 0 are loaded, so fully returned lines drop out of
			// LendDetail. NReturnCount is also exposed as ReturnCount, CurStockCount as
			// CurStoreCount, and a null LowSalePricePer becomes an empty string.
			sql = "select t3.SNManage,t3.CurStockCount,t1.Id,t1.LendId,t3.ProductCode,ifnull(t3.LowSalePricePer,'') as LowSalePrice,t3.CurStockCount as CurStoreCount,t1.ProductId,t1.NReturnCount,t1.LendPrice,t1.LendCount,t1.NReturnCount as ReturnCount,t1.LendAmt," +
					"t1.LendRemark,t1.ProductUnit ,t2.IsDecimal,t2.UnitName  as UnitName,t3.productName from cp_lend_detail t1 left join cp_unitsetting t2 on t1.ProductUnit =  "+
					"t2.UnitValue left join cp_product_info t3 on t1.ProductId = t3.ProductId where t1.LendId = '"+lendid+"' and t1.NReturnCount > 0";
			
			JSONArray ja = DBHelper.queryJSONArray(sql,null);
			JSONArray ja1 = new JSONArray();
			JSONObject jo1;
			if(ja!=null){
				for(int i=0;i<ja.length();i++){
					jo1 = ja.getJSONObject(i);
					String busiDetailId = jo1.getString("Id");
					String productId = jo1.getString("ProductId");
					// Each line's Id is the BusiDetailId under which saveBorrowOut wrote its
					// BusiType 9 serial rows. SnCount therefore counts serials still in state 1,
					// the state saveBorrowOut sets and returnBorrowOut changes to 0.
					int snCount = countSerialNos(productId, busiDetailId, warehouseId);
					jo1.put("SnCount", snCount);
					ja1.put(jo1);
				}
			}

			jo.put("LendDetail", ja1);
			CommonLDBusiness commonLDBusiness = new CommonLDBusiness();
			
			// Only returns with WriteBack 0 or 1 are listed, which leaves out the negated copies
			// with WriteBack 2 that removeReturn and removeBorrowOut insert.
			sql = "select ReturnId,ReturnNo,date(ReturnDate) as ReturnDate,WriteBack from cp_lend_return where LendId = '"+lendid+"' and WriteBack in (0,1)";
			ja = DBHelper.queryJSONArray(sql,null);
			
			int len = ja.length();
			for(int i = 0;i<len;i++){
				Boolean canWriteBack = true;
				// compareTo on the two strings is lexical, and any positive result, meaning the
				// next balance date sorts after the lend's time, turns write-back off. The test
				// uses lendTime rather than the return's own date. With an empty balance date the
				// flag stays true.
				if(StringUtils.isNotEmpty(commonLDBusiness.getNextBalanceDate()) && commonLDBusiness.getNextBalanceDate().compareTo(lendTime)>=1)
					canWriteBack = false;
				
				sql = "select a.ReturnId,a.Id,a.ReturnAmt,a.ReturnCount,a.ReturnPrice,c.ProductForm,b.UnitName,c.ProductName from cp_lend_return_detail a "+
						"left join cp_unitsetting b on a.ProductUnit = b.UnitValue "+
						"left join cp_product_info c on a.ProductId = c.ProductId where a.ReturnId = '"+ja.getJSONObject(i).getString("ReturnId")+"'";
				
				JSONArray ja2 = DBHelper.queryJSONArray(sql, null);
				ja.getJSONObject(i).put("ReturnDetail", ja2);
				ja.getJSONObject(i).put("CanWriteBack", canWriteBack);
			}
			
			jo.put("ReturnDetail", ja);
			
			// Sales carrying this LendId, again with WriteBack 0 or 1 only; the warehouse column
			// is exposed under the key WarehousseId as spelled.
			sql = "select a.SaleId,a.SaleNo,a.SaleAmt,date(a.SaleDate) as SaleDate,a.WarehouseId as WarehousseId,a.WriteBack," +
					"datetime(a.CreateDate) as CreateDate,b.UserName as CreateUserName from cp_Sale a left join cp_sys_user b on a.CreateUserId=b.UserId" +
					" where LendId = '"+lendid+"' and a.WriteBack in (0,1)";
			ja = DBHelper.queryJSONArray(sql,null);
			
			len = ja.length();
			for(int i = 0;i<len;i++){
				Boolean canWriteBack = true;
				// Same lexical balance-date test against the lend's time as for returns.
				if(StringUtils.isNotEmpty(commonLDBusiness.getNextBalanceDate()) && commonLDBusiness.getNextBalanceDate().compareTo(lendTime)>=1)
					canWriteBack = false;
				
				// AfterTaxAmt is SaleAmt * (1 + TaxRate), with a null TaxRate counted as 0; for
				// example, SaleAmt 100 and TaxRate 0.13 give 113.
				sql = "select (a.SaleAmt * ifnull(a.TaxRate,0) + a.SaleAmt) as AfterTaxAmt, a.SaleId,a.Id,a.SaleAmt,a.SaleCount,a.SalePrice,c.ProductForm,b.UnitName,c.ProductName from cp_Sale_detail a "+
						"left join cp_unitsetting b on a.ProductUnit = b.UnitValue "+
						"left join cp_product_info c on a.ProductId = c.ProductId where a.SaleId = '"+ja.getJSONObject(i).getString("SaleId")+"'";
				
				JSONArray ja2 = DBHelper.queryJSONArray(sql, null);
				ja.getJSONObject(i).put("SaleDetail", ja2);
				ja.getJSONObject(i).put("CanWriteBack", canWriteBack);
			}
			
			jo.put("SaleDetail", ja);
			
			returnJo.put(ServerResponse.DATA, jo);
			returnJo.put(ServerResponse.SUCCESS, true);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				returnJo.put(ServerResponse.SUCCESS, false);
				returnJo.put("Message", "获取借出详细失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return returnJo;
	}
	/**
	 * Returns one page of lends with LendType '2' for the current SOB, filtered by the request and
	 * by data visibility. Page, rp, SearchCreateStartDate, SearchCreateEndDate, searchStartDate,
	 * searchEndDate, searchCreateUser, SearchUser, LendState and WarehouseId are read with
	 * getString or getInt, so a missing key throws and is reported as SUCCESS false. Each returned
	 * row gains its product names and the next balance date as EndDate.
	 */
	public JSONObject queryBorrowOutList(JSONObject json)
	{
		JSONObject rootNode = new JSONObject();
		try {
			int page = json.getInt("Page");
			int pageSize = json.getInt("rp");
			
			String sortName = "";
			String sortOrder = "";
			// SortOrder is read only together with SortName and must be present whenever SortName
			// is.
			if (json.has("SortName")) {
				sortName = json.getString("SortName");
				sortOrder = json.getString("SortOrder");
			}
			
			String seachContent = ""; // 搜索条件
			if (json.has("Remark"))
				seachContent = json.getString("Remark");
			
			String lendState = "";
			
			String searchCreateStartDate = json.getString("SearchCreateStartDate");
			String searchCreateEndDate = json.getString("SearchCreateEndDate");
			
			String searchStartDate = json.getString("searchStartDate");
			String searchEndDate = json.getString("searchEndDate");
			
			String searchCreateUser = json.getString("searchCreateUser");
			String user = json.getString("SearchUser");
		
			lendState = json.getString("LendState");
			String warehouseId = json.getString("WarehouseId");

			CommonLDBusiness commonLDBusiness = new CommonLDBusiness();
			
			boolean containWriteBack = true;
			if(json.has("ShowWriteBack"))
				containWriteBack = json.getBoolean("ShowWriteBack");
			
			// The WriteBack set is spliced into the SQL as a literal list: (0,1) shows live lends
			// and voided originals, while (0) shows only live ones. Rows with WriteBack 2 never
			// appear.
			String sql = "(0,1)";
			if(!containWriteBack){
				sql = "(0)";
			}
			
			StringBuffer sb = new StringBuffer();
			// The user, creator and state filters use LIKE '%value%', so an empty value matches
			// every non-null column value. Each value has its single quotes doubled first.
			sb.append("select LendId,LendNo,date(LendDate) as LendDate,datetime(LendDate) as LendTime," 
						+ "CSName,LendState"
						+ ",WarehouseSimpleName as WarehouseName,WriteBack from v_cp_lend "
						+ " where WriteBack in "+sql+" and isDel='0' and LendUser like '%"+quoteSafe(user)+"%'"
						+ " and CreateUserId like '%"+quoteSafe(searchCreateUser)+"%'"
						+" and LendType = '2'"
						+" and LendState like '%"+quoteSafe(lendState)+"%'");
			sb.append(" and sobId='"+AppSession.getInstance().getSobId()+"' ");
			
			if (StringUtils.isNotEmpty(seachContent)) {
				sb.append(" and LendRemark like '%" + quoteSafe(seachContent)+ "%'");
			}

			// Users who may not view all data see only the lends they created themselves.
			if(!commonLDBusiness.canViewAllData())
				sb.append(" and CreateUserId ='"+AppSession.getInstance().getUserId()+"'"); 
			
			if(StringUtils.isNotEmpty(warehouseId))
				sb.append(" and warehouseId ='"+quoteSafe(warehouseId)+"' ");
				
			// Both date ranges come from the inherited getDateRangeCondition, one on LendDate and
			// one on CreateDate.
			sb.append(getDateRangeCondition("LendDate", searchStartDate, searchEndDate));
			sb.append(getDateRangeCondition("CreateDate", searchCreateStartDate, searchCreateEndDate));
			
			// With a balance date set, lends whose datetime(LendDate) text sorts before it are
			// hidden unless LendState is '0'. In SQLite, == means the same as =.
			String nextBalanceDate = commonLDBusiness.getNextBalanceDate();
			if(StringUtils.isNotEmpty(nextBalanceDate))
				sb.append(" and (datetime(LendDate) >= '"+nextBalanceDate+"' or LendState == '0') ");
			
			// SortName is spliced in as a column name only if it is made of word characters
			// (\\w+). The direction is desc only for a case-insensitive "desc" after trimming, and
			// asc otherwise. For example, SortName LendNo with SortOrder " DESC " gives order by
			// LendNo desc.
			if (StringUtils.isNotEmpty(sortName) && sortName.matches("\\w+")){
					sb.append(" order by " + sortName + " " + ("desc".equalsIgnoreCase(sortOrder.trim()) ? "desc" : "asc"));
			}
			else
			{	
				sb.append(" order by createdate desc");
			}
			
			// Paging comes from the inherited getLimitClause with the requested page and page
			// size.
			sb.append(getLimitClause(page, pageSize));

			JSONArray resultDatas = DBHelper.queryJSONArray(sb.toString(), null);
			
			JSONArray newresultJa = new JSONArray();
			int len = resultDatas.length();
			
			
			for(int k=0;k<len;k++){
				JSONObject jo2;
				jo2 = resultDatas.getJSONObject(k);
				String bohrowId = jo2.getString("LendId");
				// getProductNames runs once per row, and getNextBalanceDate is called again per
				// row to fill EndDate.
				jo2.put(SaleBillKeys.PRODUCT_NAMES, commonLDBusiness.getProductNames(bohrowId, 7));
				jo2.put("EndDate", commonLDBusiness.getNextBalanceDate());
				newresultJa.put(jo2);
			}
			rootNode.put(ServerResponse.DATA, newresultJa);
			rootNode.put(ServerResponse.SUCCESS, true);

		} catch (Exception e) {
			e.printStackTrace();
			try {
				rootNode.put(ServerResponse.SUCCESS, false);
				rootNode.put("Message", "获取借出列表失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return rootNode;
	
	}
	
	/**
	 * Lists the serials in state 1 on one lend line (busiDetailId) whose SerialNo or SerialRemark
	 * contains SearchKey. A serial is dropped when any of its BusiType 12 IO rows points through
	 * BusiId to a cp_sale whose WriteBack is not 1. Serials with no such rows, or whose every such
	 * sale has WriteBack 1, are kept and stamped with busiDetailId. Only JSONException is caught;
	 * other exceptions, and a JSONException raised inside the catch, reach the caller.
	 */
	public JSONObject queryBorrowSaleSn(JSONObject json) throws JSONException{
		JSONObject object = new JSONObject();
		try
		{
			String key = json.getString("SearchKey");
			String busiDetailId= json.getString("busiDetailId");
		    String sql = "select a.SerialId,a.BusiDetailId,c.ContactId,c.SOBId,c.ProductId,c.WarehouseId,c.SerialNo,"
			+"c.SerialState,c.InDate,c.ClientId,c.SupplierId,c.SerialRemark,c.CreateUserId,c.CreateDate,c.IsDel,c.ShowOrder,c.SerialType,c.UploadDate "
					+" from CP_SerialNo_IO_Detail a "
	            + "inner join CP_Product_SerialNo c on a.SerialId=c.SerialId "
	            + "where a.BusiDetailId='" + busiDetailId + "'"
	            + " and a.SerialState=1 and c.SerialState=1 and  c.IsDel=0 and (c.SerialRemark like '%" + quoteSafe(key) + "%' or c.SerialNo like '%"+quoteSafe(key)+"%') order by InDate DESC, ShowOrder ASC";
			JSONArray  ja = DBHelper.queryJSONArray(
						sql,null);
			JSONArray xuliehaoja = new JSONArray();
			if(ja!=null){
				String sql1="";
				JSONObject jo= new JSONObject();
				JSONArray xulieha = new JSONArray();
				for(int i=0;i<ja.length();i++){
					JSONObject body = ja.getJSONObject(i);
					String serialId = body.getString("SerialId");
					boolean cont = true;
					if(body!=null){
						// One IO lookup per serial, then one cp_sale lookup per IO row found, so n
						// serials cost at least n+1 extra queries.
						sql1="select * from CP_SerialNo_IO_Detail where SerialId='"+serialId+"' and BusiType= 12";
						xulieha =  DBHelper.queryJSONArray(sql1,null);
						if(xulieha!=null){
							for(int j = 0; j<xulieha.length();j++)
							{
								sql1="select * from cp_sale where SaleId = '"+xulieha.getJSONObject(j).getString("BusiId")+"'";
								jo = DBHelper.queryJSONObject(sql1, null);
								// getInt throws if the sale row has no WriteBack or a non-numeric
								// one, and the whole call then reports failure.
								if(jo.getInt("WriteBack") != 1)
									cont = false;
							}
							if(cont){
								body.put("BusiDetailId", busiDetailId);
								xuliehaoja.put(body);
							}
						}else{
							body.put("BusiDetailId", busiDetailId);
							xuliehaoja.put(body);
						}
				
					}
				}
				
			}
				object.put(ServerResponse.DATA, xuliehaoja);
				object.put(ServerResponse.SUCCESS, true);
		}catch(JSONException e){
			e.printStackTrace();
			object.put(ServerResponse.SUCCESS, false);
			object.put("Message", "获取销售退货序列号失败");
		}
		return object;
		
	}
	
	/**
	 * Applies the same sale-based filtering as queryBorrowSaleSn to every serial recorded by
	 * BusiType 9 IO rows under one lend (busiId), with no search key. Kept rows keep the
	 * BusiDetailId of their IO row. The distinct select collapses repeated IO rows for the same
	 * serial and line.
	 */
	public JSONObject queryLendSaleSn(JSONObject json) throws JSONException{
		JSONObject object = new JSONObject();
		try
		{
			
			String busiId= json.getString("busiId");
		StringBuffer sb = new StringBuffer();
		sb.append("select distinct c.SerialId,a.BusiDetailId,c.ContactId,c.SOBId,c.ProductId,c.WarehouseId,c.SerialNo, c.SerialState, c.InDate,c.OutDate, c.ClientId,c.SupplierId, c.SerialRemark, c.CreateUserId,  c.CreateDate,c.IsDel, c.UploadDate,  c.ShowOrder  "+
		 " from "+"CP_SerialNo_IO_Detail"+" a "
		 + "inner join "+"CP_Product_SerialNo"+" c on a.SerialId=c.SerialId "
		 + " where a.BusiId= '"+ busiId+ "'" 
		 	+ " and BusiType=9"
		 	+ " and c.SerialState=1 " +
		 			"and a.SerialState=1 " +
		 			"and a.IsDel=0 " +
		 			"order by c.InDate DESC, c.ShowOrder ASC ");
		
		String sql = sb.toString();
		
			JSONArray  ja = DBHelper.queryJSONArray(sql,null);
			JSONArray xuliehaoja = new JSONArray();
			if(ja!=null){
				String sql1="";
				JSONObject jo= new JSONObject();
				JSONArray xulieha = new JSONArray();
				for(int i=0;i<ja.length();i++){
					JSONObject body = ja.getJSONObject(i);
					String serialId = body.getString("SerialId");
					boolean cont = true;
					sql1="select * from CP_SerialNo_IO_Detail where SerialId='"+serialId+"' and BusiType= 12";
					xulieha =  DBHelper.queryJSONArray(sql1,null);
					if(xulieha!=null){
						for(int j = 0; j<xulieha.length();j++)
						{
							sql1="select * from cp_sale where SaleId = '"+xulieha.getJSONObject(j).getString("BusiId")+"'";
							jo = DBHelper.queryJSONObject(sql1, null);
							if(jo.getInt("WriteBack") != 1)
								cont = false;
						}
						if(cont){
							xuliehaoja.put(body);
						}
					}else{
						xuliehaoja.put(body);
					}
				}
				
			}
				object.put(ServerResponse.DATA, xuliehaoja);
				object.put(ServerResponse.SUCCESS, true);
		}catch(JSONException e){
			e.printStackTrace();
			object.put(ServerResponse.SUCCESS, false);
			object.put("Message", "获取借入归还序列号失败");
		}
		return object;
	}
	
	/**
	 * Returns the same base serial rows as queryLendSaleSn without the sale check, so DATA carries
	 * the query result as returned, including null.
	 */
	public JSONObject queryLendSn(JSONObject json) throws JSONException{
		JSONObject object = new JSONObject();
		try
		{
			
			String busiId= json.getString("busiId");
		StringBuffer sb = new StringBuffer();
		sb.append("select distinct c.SerialId,a.BusiDetailId,c.ContactId,c.SOBId,c.ProductId,c.WarehouseId,c.SerialNo, c.SerialState, c.InDate,c.OutDate, c.ClientId,c.SupplierId, c.SerialRemark, c.CreateUserId,  c.CreateDate,c.IsDel, c.UploadDate,  c.ShowOrder  "+
		 " from "+"CP_SerialNo_IO_Detail"+" a "
		 + "inner join "+"CP_Product_SerialNo"+" c on a.SerialId=c.SerialId "
		 + " where a.BusiId= '"+ busiId+ "'" 
		 	+ " and BusiType=9"
		 	+ " and c.SerialState=1 " +
		 			"and a.SerialState=1 " +
		 			"and a.IsDel=0 " +
		 			"order by c.InDate DESC,c.ShowOrder ASC ");
		
		String sql = sb.toString();
		JSONArray ja = DBHelper.queryJSONArray(sql,null);
			object.put(ServerResponse.DATA, ja);
			object.put(ServerResponse.SUCCESS, true);
		} catch (JSONException e){
			
			e.printStackTrace();
			object.put(ServerResponse.SUCCESS, false);
			object.put("Message", "获取借入归还序列号失败");
		}
		return object;
	}

	/**
	 * Voids a whole lend. The lend, its returns with WriteBack 0 and its sales with WriteBack 0
	 * each get a negated copy, serial IO rows come from CommonLDBusiness.buildSerialNoSqls, and
	 * stock takes back what was still out. Example: 5 of product P lent and one live return of 2
	 * put +5 and -2 into mul, so CurStockCount of P rises by 3. Sale lines add nothing to mul. The
	 * result uses IsSuccess and Message keys rather than SUCCESS and DATA.
	 */
	public JSONObject removeBorrowOut(JSONObject jo)
	{
		JSONObject resultJo = new JSONObject();
		// Timestamp with a T between date and time, used as CreateDate on every row built in this
		// call.
		String current = StringUtils.formatDateTime(new Date()).replace(" ", "T");
		List<Object> sqls = new LinkedList<Object>();
		// The values are signed deltas summed per product across lend lines and voided returns.
		Map<String, Double> mul = new HashMap<String, Double>(); // 产品id 数量
		
		try
		{
			JSONObject jo1 = new JSONObject();
			JSONArray ja = new JSONArray();
			JSONArray ja1 = new JSONArray();
			JSONArray ja2 = new JSONArray();
			
			String lendId = jo.getString("LendId");
			String newLendId = UUID.randomUUID().toString();
			
			jo1.put("WriteBack", 1);
			jo1.put("WriteBackId", newLendId);
			jo1.put("CreateDate", current);
			jo1.put("LendId", lendId);
			
			String sql = SqlBuilder.buildUpdateSql(jo1,"cp_lend","LendId");
			sqls.add(sql);
			
			// Reads the original lend unchanged, because the update above is only queued until
			// exeSQLList; its WriteBack and ids are then overwritten for the copy.
			sql = "select * from cp_lend where LendId = '"+lendId+"' and sobId='"+AppSession.getInstance().getSobId()+"'";
			jo1 = DBHelper.queryJSONObject(sql, null);
			jo1.put("LendId", newLendId);
			jo1.put("WriteBack", "2");
			jo1.put("WriteBackId", lendId);
			jo1.put("CreateDate", current);
			// LendAmt is negated with BigDecimal, so 150.50 becomes -150.50. An empty or
			// non-numeric value throws and aborts the void before anything runs.
			jo1.put("LendAmt", new BigDecimal(jo1.getString("LendAmt")).negate());			
			sql = SqlBuilder.buildInsertSql(jo1,"cp_lend");
			sqls.add(sql);
			
			sql = "select * from cp_lend_detail where lendId = '"+lendId+"'";
			ja = DBHelper.queryJSONArray(sql, null);
			
			int len = ja.length();
			for(int i = 0 ;i< len;i++){
				jo1 = ja.getJSONObject(i);
				
					String oldLendDetailId = jo1.getString("Id");
					String newLendDetailId = UUID.randomUUID().toString();
					
					jo1.put("Id", newLendDetailId);
					jo1.put("LendId", newLendId);
					// The copy carries negated LendCount and LendAmt, while NReturnCount is copied
					// unchanged.
					jo1.put("LendCount", new BigDecimal(jo1.getString("LendCount")).negate());
					jo1.put("CreateDate", current);
					jo1.put("LendAmt", new BigDecimal(jo1.getString("LendAmt")).negate());
					
					sql = SqlBuilder.buildInsertSql(jo1,"cp_lend_detail");
					sqls.add(sql);
					
					CommonLDBusiness clb = new CommonLDBusiness();
					// 9 is passed as the serial business type, the same BusiType saveBorrowOut
					// writes for lend serials, and the helper receives the same sqls list.
					clb.buildSerialNoSqls(sqls, lendId, newLendId, 9, newLendDetailId, current, oldLendDetailId);
					
					String lendProductId = jo1.getString("ProductId");
					// LendCount was just negated, so negating it again yields the original lent
					// quantity: a line with LendCount 3 adds +3 for its product.
					double lendQu = -Double.parseDouble(jo1.getString("LendCount"));
					mul.put(lendProductId, mul.containsKey(lendProductId) ? mul.get(lendProductId) + lendQu : lendQu);
			}
			
			sql = "select * from cp_lend_return where LendId ='"+lendId+"'";
			ja = DBHelper.queryJSONArray(sql, null);
			
			int len2 = ja.length();
			for(int k = 0;k<len2;k++){
				
				jo1 = ja.getJSONObject(k);
				
				// Only returns with WriteBack 0 are voided; already voided returns and their
				// copies are skipped.
				if("0".equals(jo1.getString("WriteBack"))){
					String oldReturnId = jo1.getString("ReturnId");
					String newReturnId = UUID.randomUUID().toString();
					
					jo1.put("WriteBackId", newReturnId);
					jo1.put("CreateDate", current);
					jo1.put("WriteBack", 1);
					
					// The update string is built from the full row before jo1 is turned into the
					// copy, so the later changes to jo1 do not alter it.
					sql = SqlBuilder.buildUpdateSql(jo1, "cp_lend_return", "ReturnId");
					sqls.add(sql);
					
					jo1.put("WriteBackId", oldReturnId);
					jo1.put("WriteBack", 2);

					jo1.put("ReturnId", newReturnId);
					
					
					String returnAmt = jo1.getString("ReturnAmt");
					
					// An empty ReturnAmt is kept as it is, because new BigDecimal("") would throw.
					if(!returnAmt.equals("")){
						jo1.put("ReturnAmt", new BigDecimal(returnAmt).negate());
					}
					sql = SqlBuilder.buildInsertSql(jo1, "cp_lend_return");
					sqls.add(sql);
					
					
					sql = "select * from cp_lend_return_detail where returnId = '"+oldReturnId+"'";
					ja1 = DBHelper.queryJSONArray(sql, null);
					
					int len1 = ja1.length();
					for(int j = 0 ;j< len1 ;j++){
						jo1 = ja1.getJSONObject(j);
						
						String retuerCount = jo1.getString("ReturnCount");
						
						jo1.put("Id", UUID.randomUUID().toString());
						jo1.put("ReturnId", newReturnId);
						jo1.put("ReturnCount", new BigDecimal(retuerCount).negate());
						jo1.put("CreateDate", current);
						String retuerAmt = jo1.getString("ReturnAmt");
						
						if(!retuerAmt.equals("")){
							jo1.put("ReturnAmt", new BigDecimal(retuerAmt).negate());
						}
						
						sql = SqlBuilder.buildInsertSql(jo1, "cp_lend_return_detail");
						sqls.add(sql);
						
						// The return count is negated, so voiding a return of 2 takes 2 back off
						// stock; this is summed with the lend's positive delta for the same
						// product.
						double qu = new BigDecimal(retuerCount).negate().doubleValue();
						if (mul.containsKey(jo1.getString("ProductId"))){
							double p = mul.get(jo1.getString("ProductId"));
							mul.remove(jo1.getString("ProductId"));
							mul.put(jo1.getString("ProductId"), p + qu);
						}else{
							mul.put(jo1.getString("ProductId"), qu);
						}
					}
					
				}
			}
			
			sql = "select * from cp_sale where lendId ='"+lendId+"'";
			ja = DBHelper.queryJSONArray(sql, null);
			int clen = ja.length();
			for(int l = 0;l<clen;l++){
				jo1 = ja.getJSONObject(l);
				
				// Sales on this lend with WriteBack 0 get the same treatment as returns, an update
				// of the original plus a negated copy.
				if("0".equals(jo1.getString("WriteBack"))){
					String saleId = jo1.getString("SaleId");
					String newSale = UUID.randomUUID().toString();
					
					jo1.put("WriteBackId", newSale);
					jo1.put("CreateDate", current);
					jo1.put("WriteBack", 1);
					
					sql = SqlBuilder.buildUpdateSql(jo1, "cp_sale", "SaleId");
					sqls.add(sql);
					
					jo1.put("SaleId", newSale);
					jo1.put("WriteBack", "2");
					jo1.put("WriteBackId", saleId);
					
					jo1.put("CreateDate", current);
					jo1.put("SaleAmt", new BigDecimal(jo1.getString("SaleAmt")).negate());
					// DisCountAmt, ReceAmt and FAReceAmt must all parse as numbers; only OtherFee
					// may be empty, and it is then left as it is.
					jo1.put("DisCountAmt", new BigDecimal(jo1.getString("DisCountAmt")).negate());
					jo1.put("ReceAmt", new BigDecimal(jo1.getString("ReceAmt")).negate());
					jo1.put("FAReceAmt", new BigDecimal(jo1.getString("FAReceAmt")).negate());
					
					if (StringUtils.isNotEmpty(jo1.getString("OtherFee")))
						jo1.put("OtherFee", new BigDecimal(jo1.getString("OtherFee")).negate());
					

					sql = SqlBuilder.buildInsertSql(jo1, "cp_sale");
					sqls.add(sql);
					
					
					sql = "select * from cp_sale_detail where saleId = '"+saleId+"'";
					ja2 = DBHelper.queryJSONArray(sql, null);
					
					int len3 = ja2.length();
					for(int j2 = 0 ;j2< len3 ;j2++){
						jo1 = ja2.getJSONObject(j2);
						jo1.put("Id", UUID.randomUUID().toString());
						jo1.put("SaleId", newSale);
						jo1.put("SaleCount", new BigDecimal(jo1.getString("SaleCount")).negate());
						jo1.put("CreateDate", current);
				
						jo1.put("SaleAmt", new BigDecimal(jo1.getString("SaleAmt")).negate());
					
						sql = SqlBuilder.buildInsertSql(jo1, "cp_sale_detail");
						sqls.add(sql);
					}
				}
			}
			
			Set<String> set = mul.keySet();
			for(String s :set){
				// For each touched product, the current row is read, the delta is added to
				// CurStockCount (or CurStockCount is set to the delta when the column is absent or
				// empty), and the whole row is written back. Example: "10" plus 3.0 gives 13.0.
				sql = "select * from cp_product_info where productId = '"+s+"'";
				jo1 = DBHelper.queryJSONObject(sql, null);
				
				double count = mul.get(s);
				
				if(jo1.has("CurStockCount")){
					String countInt = jo1.getString("CurStockCount");
					if(StringUtils.isNotEmpty(countInt)){
						jo1.put("CurStockCount", count + Double.parseDouble(countInt));
					}else
						jo1.put("CurStockCount", count);
				}else{
					
					jo1.put("CurStockCount", count);
				}
				
				jo1.put("CreateDate", current);
				sql = SqlBuilder.buildUpdateSql(jo1, "cp_product_info", "ProductId");
				sqls.add(sql);
			}
			// Warehouse stock gets the same per-product deltas, in the warehouse that
			// CommonLDBusiness.lendWarehouseId returns for this lend.
			CommonLDBusiness.addWarehouseStockSqls(sqls, CommonLDBusiness.lendWarehouseId(lendId), mul);
			
		
			// Every queued statement runs here; nothing earlier in the method writes to the
			// database.
			DBHelper.exeSQLList(sqls);
			
			// The executed statements are logged under the tag SaleLDBusiness.
			LogUtil.log("SaleLDBusiness", sqls.toString());

			resultJo.put("IsSuccess", true);
			resultJo.put("Message", "借出作废成功");
		} catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				resultJo.put("IsSuccess", false);
				resultJo.put("Message", "借出作废失败");
			} catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return resultJo;
	}
	
	/**
	 * Voids one return. The return gets a negated copy, and its lines are copied negated with
	 * serial IO rows from buildSerialNoSqls using type 11, the BusiType returnBorrowOut writes.
	 * Each line's quantity is added back to its lend line's NReturnCount, and stock drops by the
	 * returned amounts. Example: returning 2 of P against a lend line with NReturnCount 1 leaves
	 * NReturnCount 3 and CurStockCount of P down by 2.
	 */
	public JSONObject removeReturn(JSONObject jo)
	{
		JSONObject resultJo = new JSONObject();
		String current = StringUtils.formatDateTime(new Date()).replace(" ", "T");
		List<Object> sqls = new LinkedList<Object>();
		Map<String, Double> mul = new HashMap<String, Double>();
		try
		{
			JSONObject jo1 = new JSONObject();
			JSONArray ja = new JSONArray();
			
			String returnId = jo.getString("ReturnId");
			
			String sql = "select * from cp_lend_return where ReturnId = '"+returnId+"'";
			jo1 = DBHelper.queryJSONObject(sql, null);
			
			// The lend lines are loaded once and updated in place, so two return lines on the same
			// lend line give two updates, the second carrying both additions.
			sql = "select * from cp_lend_detail where LendId ='"+jo1.getString("LendId")+"'";
			ja = DBHelper.queryJSONArray(sql, null);
			
			String oldReturnId = returnId;
			String newReturnId = UUID.randomUUID().toString();
			
			jo1.put("WriteBackId", newReturnId);
			jo1.put("CreateDate", current);
			jo1.put("WriteBack", 1);
			
			sql = SqlBuilder.buildUpdateSql(jo1, "cp_lend_return", "ReturnId");
			sqls.add(sql);
			
			jo1.put("WriteBackId", returnId);
			jo1.put("WriteBack", 2);

			jo1.put("ReturnId", newReturnId);
			
			String returnAmt = jo1.getString("ReturnAmt");
			
			if(!returnAmt.equals("")){
				jo1.put("ReturnAmt", new BigDecimal(returnAmt).negate());
			}
			sql = SqlBuilder.buildInsertSql(jo1, "cp_lend_return");
			sqls.add(sql);
			
			
			sql = "select * from cp_lend_return_detail where returnId = '"+oldReturnId+"'";
			JSONArray ja2 = DBHelper.queryJSONArray(sql, null);
			
			int len2 = ja2.length();
			for(int j2 = 0 ;j2< len2 ;j2++){
				jo1 = ja2.getJSONObject(j2);
				
				// The original ReturnCount text is kept before the copy is negated, because
				// NReturnCount must be restored with the positive quantity.
				String retuerCount = jo1.getString("ReturnCount");
				String retuerAmt = jo1.getString("ReturnAmt");
				String oldReturnDetailId = jo1.getString("Id");
				String newReturnDetailId = UUID.randomUUID().toString();
				
				jo1.put("Id", newReturnDetailId);
				jo1.put("ReturnId", newReturnId);
				jo1.put("ReturnCount", new BigDecimal(retuerCount).negate());
				jo1.put("CreateDate", current);
				
				if(!retuerAmt.equals("")){
					jo1.put("ReturnAmt", new BigDecimal(retuerAmt).negate());
				}
				
			
				sql = SqlBuilder.buildInsertSql(jo1, "cp_lend_return_detail");
				sqls.add(sql);
				
				CommonLDBusiness clb = new CommonLDBusiness();
				clb.buildSerialNoSqls(sqls, returnId, newReturnId, 11, newReturnDetailId, current, oldReturnDetailId);
				
				// LendDetailId on the return line links it to the lend line whose NReturnCount it
				// reduced.
				String ldetail = jo1.getString("LendDetailId");
				int len = ja.length();
				for(int j = 0;j<len;j++){
					JSONObject jo3 = ja.getJSONObject(j);
					if(ldetail.equals(jo3.getString("Id"))){
						// Both counts are parsed as doubles, so fractional quantities such as 1.5
						// survive, and the sum is stored as a double.
						jo3.put("NReturnCount", Double.parseDouble(jo3.getString("NReturnCount"))+Double.parseDouble(retuerCount));
						jo3.put("CreateDate", current);
						sql = SqlBuilder.buildUpdateSql(jo3, "cp_lend_detail", "Id");
						sqls.add(sql);
					}
				}
				// A negative delta here lowers stock by the quantity that the voided return had
				// added.
				double qu = new BigDecimal(retuerCount).negate().doubleValue();
				if (mul.containsKey(jo1.getString("ProductId"))){
					double p =  mul.get(jo1.getString("ProductId"));
					mul.remove(jo1.getString("ProductId"));
					mul.put(jo1.getString("ProductId"), qu + p);
				}else{
					mul.put(jo1.getString("ProductId"), qu);
				}
			
			}
			
			Set<String> set = mul.keySet();
			for(String s :set){
				sql = "select * from cp_product_info where productId = '"+s+"'";
				jo1 = DBHelper.queryJSONObject(sql, null);
				
				double count = mul.get(s);
				
				if(jo1.has("CurStockCount")){
					String countInt = jo1.getString("CurStockCount");
					if(StringUtils.isNotEmpty(countInt)){
						jo1.put("CurStockCount", count + Double.parseDouble(countInt));
					}else
						jo1.put("CurStockCount", count);
				}else{
					
					jo1.put("CurStockCount", count);
				}
				
				jo1.put("CreateDate", current);
				sql = SqlBuilder.buildUpdateSql(jo1, "cp_product_info", "ProductId");
				sqls.add(sql);
			}
			// The warehouse is looked up through CommonLDBusiness.lendWarehouseId, with the return
			// id as its argument.
			CommonLDBusiness.addWarehouseStockSqls(sqls, CommonLDBusiness.lendWarehouseId(returnId), mul);
			
			DBHelper.exeSQLList(sqls);
			
			LogUtil.log("SaleLDBusiness", sqls.toString());

			resultJo.put("IsSuccess", true);
			resultJo.put("Message", "借出归还作废成功");
		} catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				resultJo.put("IsSuccess", false);
				resultJo.put("Message", "借出归还作废失败");
			} catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return resultJo;
	}

	
	/**
	 * Voids one sale made against a lend. The sale and its lines get negated copies, each line's
	 * SaleCount is added back to its lend line's NReturnCount, and a cp_capital_detail row with
	 * the negated received amount is queued. No stock map is built, so product and warehouse stock
	 * are left as they are.
	 */
	public JSONObject removeTurn(JSONObject jo)
	{
		JSONObject resultJo = new JSONObject();
		String current = StringUtils.formatDateTime(new Date()).replace(" ", "T");
		List<Object> sqls = new LinkedList<Object>();
		
		try
		{
			JSONObject jo1 = new JSONObject();
			JSONArray ja = new JSONArray();
			JSONArray ja1 = new JSONArray();
			
			String inId = jo.getString("SaleId");
			String uD = UUID.randomUUID().toString();
			
			String sql = "select * from cp_sale where SaleId = '"+inId+"'";
			jo1 = DBHelper.queryJSONObject(sql, null);
			
			// The lend lines of the sale's lend are loaded once and updated in place as sale lines
			// match them.
			sql = "select * from cp_lend_detail where LendId ='"+jo1.getString("LendId")+"'";
			ja = DBHelper.queryJSONArray(sql, null);
			
			jo1.put("CreateDate", current);
			jo1.put("WriteBackId", uD);
			jo1.put("WriteBack", 1);
			
			sql = SqlBuilder.buildUpdateSql(jo1, "cp_sale", "SaleId");
			sqls.add(sql);
			
			// ReceAmt is captured before the header is negated, so the capital row negates it
			// exactly once: ReceAmt 80 gives CapitalAmt -80.
			String receiveAmt = jo1.getString("ReceAmt");
			
			jo1.put("SaleId", uD);
			jo1.put("WriteBack", "2");
			jo1.put("WriteBackId", inId);
			
			jo1.put("CreateDate", current);
			jo1.put("SaleAmt", new BigDecimal(jo1.getString("SaleAmt")).negate());
			jo1.put("DisCountAmt", new BigDecimal(jo1.getString("DisCountAmt")).negate());
			jo1.put("ReceAmt", new BigDecimal(jo1.getString("ReceAmt")).negate());
			jo1.put("FAReceAmt", new BigDecimal(jo1.getString("FAReceAmt")).negate());
			
			if (StringUtils.isNotEmpty(jo1.getString("OtherFee")))
				jo1.put("OtherFee", new BigDecimal(jo1.getString("OtherFee")).negate());
			

			sql = SqlBuilder.buildInsertSql(jo1, "cp_sale");
			sqls.add(sql);
			
			// sale header, used below for the capital record
			JSONObject saleJo = jo1;
			
			// Lines are filtered by the current session's SOB as well as by the sale id.
			sql = "select * from cp_sale_detail where saleId = '"+inId+"' and sobId='"+AppSession.getInstance().getSobId()+"'";
			ja1 = DBHelper.queryJSONArray(sql, null);
			
			int len2 = ja1.length();
			for(int j2 = 0 ;j2< len2 ;j2++){
				jo1 = ja1.getJSONObject(j2);
				
				// saleCount keeps the original positive text, so selling 2 from a line with
				// NReturnCount 0 brings that line back to 2.
				String saleCount = jo1.getString("SaleCount");
				jo1.put("Id", UUID.randomUUID().toString());
				jo1.put("SaleId", uD);
				jo1.put("SaleCount", new BigDecimal(jo1.getString("SaleCount")).negate());
				
				String lendDId = jo1.getString("LendDetailId");
				
				jo1.put("CreateDate", current);
		
				jo1.put("SaleAmt", new BigDecimal(jo1.getString("SaleAmt")).negate());
			
				sql = SqlBuilder.buildInsertSql(jo1, "cp_sale_detail");
				sqls.add(sql);
				
				int len = ja.length();
				for(int j = 0;j<len;j++){
					JSONObject jo3 = ja.getJSONObject(j);
					if(lendDId.equals(jo3.getString("Id"))){
						jo3.put("NReturnCount", Double.parseDouble(jo3.getString("NReturnCount"))+Double.parseDouble(saleCount));
						jo3.put("CreateDate", current);
						sql = SqlBuilder.buildUpdateSql(jo3, "cp_lend_detail", "Id");
						sqls.add(sql);
					}
				}
			}
			

			// -- 处理cp_capital_detail表
			JSONObject capInfoJo = new JSONObject();
			// The capital row takes user, contact, SOB and client from the negated sale header
			// held in saleJo, and its BusiId points to the copy uD.
			capInfoJo.put("CapitalId", UUID.randomUUID());
			capInfoJo.put("CreateDate", current);
			capInfoJo.put("CreateUserId", saleJo.get("CreateUserId"));
			capInfoJo.put("ContactId", saleJo.get("ContactId"));
			capInfoJo.put("SOBId", saleJo.get("SOBId"));
			capInfoJo.put("BusiDate", current);
			capInfoJo.put("IsDel", "0");
			
			capInfoJo.put("CapitalAmt", new BigDecimal(receiveAmt).negate());
			capInfoJo.put("CapitalRemark", "作废销售单");
			capInfoJo.put("ProjectType", "1");
			capInfoJo.put("BusiType", "1");
			capInfoJo.put("ProjectId", "ba2f2056-e6da-491f-86d0-e99a705533c4");
			capInfoJo.put("BusiId", uD);
			capInfoJo.put("ConId",saleJo.getString("ClientId"));
			capInfoJo.put("ConType", "1");
			
			sql = SqlBuilder.buildInsertSql(capInfoJo, "cp_capital_detail");
			sqls.add(sql);
			
			DBHelper.exeSQLList(sqls);
			
			LogUtil.log("SaleLDBusiness", sqls.toString());

			resultJo.put("IsSuccess", true);
			resultJo.put("Message", "销售作废成功");
		} catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				resultJo.put("IsSuccess", false);
				resultJo.put("Message", "销售作废失败");
			} catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return resultJo;
	}
	

	/**
	 * Records a return against a lend: a new cp_lend_return header, one cp_lend_return_detail per
	 * ReturnDetail entry, serial updates from snReturnArray, a lower NReturnCount on each lend
	 * line, and stock added back. Each ReturnDetail entry carries the lend line's Id with
	 * ProductId, ProductUnit, LendPrice and ReturnCount. The header is queued last, after all
	 * line, serial and stock statements, with ReturnAmt as the summed line amounts.
	 */
	public JSONObject returnBorrowOut(JSONObject inJo)
	{
		JSONObject jo = new JSONObject();
		try	{
			Map<String, Double> mul = new HashMap<String, Double>();
			
			String returnId = UUID.randomUUID().toString();
			String contactId = inJo.getString("ContactId");
			String sobId = inJo.getString("SOBId");
			String returnUser = inJo.getString("ReturnUser");

			String createUserId = inJo.getString("CreateUserId");
			
			List<Object> sqls = new LinkedList<Object>();
			
			JSONArray lendDetails = inJo.getJSONArray("ReturnDetail");
			// The arrays are removed so that the header JSON later passed to buildInsertSql holds
			// only header fields.
			inJo.remove("ReturnDetail");
			
			JSONArray snIds = null;
			if(inJo.has("snReturnArray"))
			{
				snIds = inJo.getJSONArray("snReturnArray");
				inJo.remove("snReturnArray");
			}
			
			// Without snReturnArray an empty array is used, so the serial loop does nothing.
			if(snIds == null)
				snIds = new JSONArray();
							
			String current = StringUtils.formatDateTime(new Date()).replace(" ", "T");

			inJo.put("ReturnId", returnId);
			inJo.put("CreateDate", current);
			inJo.put("WriteBack", "0");
			inJo.put("LendType", 2);
			inJo.put("IsDel", "0");
			
			int len = lendDetails.length();
			double returnAmt =0;
			for (int i = 0; i < len; i++)
			{
				JSONObject detail = lendDetails.getJSONObject(i);
				JSONObject saleDetailJo = new JSONObject();
				
				String lendDetailId = UUID.randomUUID().toString();
				// The line amount is LendPrice times ReturnCount as doubles: price 12.5 and count
				// 2 give 25.0, stored as the text "25.0" and added to returnAmt.
				double qu =Double.parseDouble(detail.get("LendPrice").toString())*Double.parseDouble(detail.get("ReturnCount").toString());
				returnAmt += qu;
				
				saleDetailJo.put("Id", lendDetailId);
				saleDetailJo.put("ReturnId", returnId); 
				saleDetailJo.put("ContactId", contactId);
				saleDetailJo.put("SOBId",sobId);
				saleDetailJo.put("ProductId", detail.get("ProductId"));
				saleDetailJo.put("ProductUnit", detail.get("ProductUnit"));
				saleDetailJo.put("ReturnRemark", "");
				saleDetailJo.put("ReturnPrice", detail.get("LendPrice"));
				saleDetailJo.put("ReturnCount", detail.get("ReturnCount"));
				saleDetailJo.put("ReturnAmt", qu + "");
				saleDetailJo.put("CreateDate", current);
				saleDetailJo.put("IsDel", "0");
				saleDetailJo.put("CreateUserId", createUserId);
				// LendDetailId ties the return line to its lend line, and removeReturn later uses
				// it to put NReturnCount back.
				saleDetailJo.put("LendDetailId", detail.getString("Id"));
				
				String sql = SqlBuilder.buildInsertSql(saleDetailJo, "cp_lend_return_detail");
				sqls.add(sql);
				
				String productId = detail.getString("ProductId");
				// Loaded once per return line: every serial of the product still in state 1 and
				// not deleted, used to tell stored serials apart from newly typed ones.
				sql= "select * from CP_Product_SerialNo where productId='"+productId+"' and SerialState=1 and IsDel=0 order by InDate DESC,ShowOrder ASC";
				JSONArray productSerials = DBHelper.queryJSONArray(sql, null);
				
				int snLen = snIds.length();
				for(int k=0;k<snLen;k++){
					JSONObject snjo = snIds.getJSONObject(k);
					String productId2 = snjo.getString("ProductId");
					String busiDetailId = snjo.getString("BusiDetailId");
					
					// A serial entry applies to this line only when its ProductId and its
					// BusiDetailId, the lend line Id, both match.
					if(productId2.equals(productId)&&busiDetailId.equals(detail.getString("Id"))){
						String serialId2 = snjo.getString("SerialId");
						int isDel = snjo.getInt("IsDel");
						boolean isNewSn = true;
						
						int len2 = productSerials.length();
						for(int l=0;l<len2;l++){
							JSONObject childJo = productSerials.getJSONObject(l);
							if(!serialId2.equals(childJo.getString("SerialId")))
								continue;
							
							// Stored serial: the row moves to state 0, takes IsDel from the entry
							// and gets the returning user as SupplierId, and an IO row linking it
							// to this return line is queued. The loop stops at the first match.
							isNewSn = false;
							
							childJo.remove("CreateDate");
							childJo.put("CreateDate", current);
							childJo.remove("IsDel");
							childJo.put("IsDel", isDel);
							childJo.remove("SerialState");
							childJo.put("SerialState", 0);
							childJo.remove("SupplierId");
							childJo.put("SupplierId", returnUser);
							
							sql = SqlBuilder.buildUpdateSql(childJo,"CP_Product_SerialNo","SerialId");
							sqls.add(sql);
							sqls.add(createSerialIoDetailSql(childJo,returnId,lendDetailId));
							break;
						}
						
						//重新录入序列号的情况
						if(isNewSn)
						{
							// No stored serial in state 1 matched, so the entry itself is inserted
							// as a new CP_Product_SerialNo row with SerialType 4 and InDate set to
							// now. BusiDetailId is removed so the serial insert does not carry it,
							// then put back because later return lines read it from this same
							// entry object in the match test.
							JSONObject childJo = snIds.getJSONObject(k);
							String oldBusiDetailId = childJo.getString("BusiDetailId");
							childJo.put("ProductId", productId);
							childJo.put("SerialType", 4);
							childJo.remove("BusiDetailId");
							childJo.put("InDate",current);
							
							sql = SqlBuilder.buildInsertSql(childJo,"CP_Product_SerialNo");
							sqls.add(sql);
							childJo.put("BusiDetailId", oldBusiDetailId);
							sqls.add(createSerialIoDetailSql(childJo,returnId,lendDetailId));
								
						}
					}	
				}
				sql = "select * from cp_lend_detail where Id = '"+detail.getString("Id")+"'";
				JSONObject jo1 = DBHelper.queryJSONObject(sql, null);				
				// NReturnCount of the lend line drops by the returned count, so 5 outstanding and
				// 2 returned leave 3.
				jo1.put("NReturnCount", Double.parseDouble(jo1.getString("NReturnCount")) - Double.parseDouble(detail.getString("ReturnCount")));
				jo1.put("CreateDate", current);
				
				sql = SqlBuilder.buildUpdateSql(jo1, "cp_lend_detail", "Id");
				
				sqls.add(sql);
				
				// Returned quantities are positive deltas, so stock rises by what came back.
				double qu1 = Double.parseDouble(detail.getString("ReturnCount"));
				
				if (mul.containsKey(detail.getString("ProductId"))){
					double p = mul.get(detail.getString("ProductId"));
					mul.remove(detail.getString("ProductId"));
					mul.put(detail.getString("ProductId"), qu1 + p);
				}else{
					mul.put(detail.getString("ProductId"), qu1);
				}
			}
			Set<String> set = mul.keySet();
			
			for(String s :set){
				String sql = "select * from cp_product_info where productId = '"+s+"'";
				JSONObject jo1 = DBHelper.queryJSONObject(sql, null);
				
				double count = mul.get(s);
				
				if(jo1.has("CurStockCount")){
					String countInt = jo1.getString("CurStockCount");
					if(StringUtils.isNotEmpty(countInt)){
						jo1.put("CurStockCount", count + Double.parseDouble(countInt));
					}else
						jo1.put("CurStockCount", count);
				}else{						
					jo1.put("CurStockCount", count);
				}
				
				jo1.put("CreateDate", current);
				String sql1 = SqlBuilder.buildUpdateSql(jo1, "cp_product_info", "ProductId");
				sqls.add(sql1);
			}
			// Warehouse stock uses the warehouse of the lend named by the request's LendId, which
			// must be present.
			CommonLDBusiness.addWarehouseStockSqls(sqls, CommonLDBusiness.lendWarehouseId(inJo.getString("LendId")), mul);
			inJo.put("ReturnAmt", returnAmt);
			// The header insert is built from inJo's full JSON text once ReturnAmt has been set.
			String mainSql = SqlBuilder.buildInsertSql(inJo.toString(), "cp_lend_return");
			sqls.add(mainSql);
			
			DBHelper.exeSQLList(sqls);
			
			jo.put("IsSuccess", true);
			jo.put("Message", "归还成功");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				jo.put("IsSuccess", false);
				jo.put("Message", "归还失败");
			} catch (JSONException e1)
			{
				e1.printStackTrace();
			}						
		}
		return jo;
	}
	
	/**
	 * Loads one return's header, with client and user names, and its lines with unit and product
	 * details, for the ReturnId in json. It answers with SUCCESS and DATA keys, or a fixed message
	 * on failure.
	 */
	public JSONObject returnBorrowOutDetail(JSONObject json)
	{
		JSONObject jo = new JSONObject();
		try {
			JSONObject jo1 = new JSONObject();
			
			String returnId = json.getString("ReturnId");

			String sql = "select a.ReturnId,a.ReturnNo,a.CSId,c.UserName as CreateUserName,d.UserName as ReturnUser,b.ClientName as CSName,a.CSId" +
					",date(a.ReturnDate) as ReturnDate,ifnull(a.ReturnAmt,0) as ReturnAmt,a.ReturnRemark"+
					 ",datetime(a.CreateDate) as CreateDate "+
					 " from cp_lend_return a "+
					 "left join cp_client_info b on  a.CSId = b.ClientId "+
					 "left join cp_sys_user c on a.CreateUserId = c.UserId " +
					 "left join cp_sys_user d on a.ReturnUser = d.UserId " +
					 "where a.ReturnId='"+returnId+"'";
					 
			jo1 = DBHelper.queryJSONObject(sql, null);
			
			sql = "select c.SNManage,c.ProductId,a.ReturnId,a.Id,a.ReturnAmt,a.ReturnCount,a.ReturnPrice,c.ProductForm,b.UnitName,c.ProductCode,c.ProductName from cp_lend_return_detail a "+
					"left join cp_unitsetting b on a.ProductUnit = b.UnitValue "+
					"left join cp_product_info c on a.ProductId = c.ProductId where a.ReturnId = '"+returnId+"'";
			JSONArray ja1 = DBHelper.queryJSONArray(sql, null);

			jo1.put("ReturnDetail", ja1);
			
			jo.put(ServerResponse.DATA, jo1);
			jo.put(ServerResponse.SUCCESS, true);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				jo.put(ServerResponse.SUCCESS, false);
				jo.put("Message", "获取归还详细失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return jo;
		
	}
	

	/**
	 * Creates a new lend. It resolves or creates the client, inserts the cp_lend header and one
	 * cp_lend_detail per LendDetail entry, marks the chosen serials as lent with matching BusiType
	 * 9 IO rows, and takes the lent quantities out of product and warehouse stock. Each LendDetail
	 * entry supplies ProductId, ProductUnit, SalePrice, SaleCount and SaleAmt, which become
	 * LendPrice, LendCount, NReturnCount and LendAmt.
	 */
	public JSONObject saveBorrowOut(JSONObject inJo)
	{
		JSONObject jo = new JSONObject();
		try	{
			Map<String, Double> mul = new HashMap<String, Double>();
			
			String lendId = UUID.randomUUID().toString();
			String current = StringUtils.formatDateTime(new Date()).replace(" ", "T");
			String contactId = inJo.getString("ContactId");
			String sobId = inJo.getString("SOBId");

			String createUserId = inJo.getString("CreateUserId");
			
			List<Object> sqls = new LinkedList<Object>();
			
			JSONArray snValue = new JSONArray();
			
			String lendUser = inJo.getString("LendUser");
			
			String csId = "";
			if(inJo.has("CSId"))
				csId = inJo.getString("CSId");
			else csId = "";
			
			SaleLDBusiness sale = new SaleLDBusiness();
			// getOrCreateClient returns the ClientId to store plus optional client and
			// client-class insert statements; these are queued first, so they come before the lend
			// header in the list.
			JSONObject jo1 = sale.getOrCreateClient(csId, current);
			inJo.put("CSId", jo1.getString("ClientId"));
			String clientSql = jo1.getString("clientsql");
			String clientClassSql = jo1.getString("clientclasssql");
			
			
			if(StringUtils.isNotEmpty(clientSql))
				sqls.add(clientSql);
			

			if(StringUtils.isNotEmpty(clientClassSql))
				sqls.add(clientClassSql);
				
			
			JSONArray lendDetails = inJo.getJSONArray("LendDetail");
			inJo.remove("LendDetail");
			
			// serialIds is read with getJSONArray, so a request without it throws and the save
			// fails. Each entry holds SerialId, ProductId and Position, the index of the
			// LendDetail line it belongs to.
			JSONArray serialIds = inJo.getJSONArray("serialIds");
			inJo.remove("serialIds");
			
						
			inJo.put("LendId", lendId);
			inJo.put("CreateDate", current);
			inJo.put("WriteBack", "0");
			inJo.put("LendType", 2);
			// optString returns an empty string for a missing key, so an absent or empty
			// WarehouseId falls back to CommonLDBusiness.lendWarehouseId for the new lend id.
			if(StringUtils.isEmpty(inJo.optString("WarehouseId")))
				inJo.put("WarehouseId", CommonLDBusiness.lendWarehouseId(lendId));
			inJo.put("IsDel", "0");
			
			String sql = SqlBuilder.buildInsertSql(inJo.toString(), "cp_lend");
			sqls.add(sql);
			
			int len = lendDetails.length();

			for (int i = 0; i < len; i++)
			{
				JSONObject detail = lendDetails.getJSONObject(i);
				JSONObject saleDetailJo = new JSONObject();
				
				String lendDetailId = UUID.randomUUID().toString();

				
				saleDetailJo.put("Id", lendDetailId);
				saleDetailJo.put("LendId", lendId); 
				saleDetailJo.put("CreateDate", current);
				saleDetailJo.put("IsDel", "0");
				saleDetailJo.put("CreateUserId", createUserId);
				saleDetailJo.put("ContactId", contactId);
				saleDetailJo.put("SOBId",sobId);
				saleDetailJo.put("ProductUnit", detail.get("ProductUnit"));
				saleDetailJo.put("LendRemark", "");
				saleDetailJo.put("LendPrice", detail.get("SalePrice"));
				saleDetailJo.put("LendCount", detail.get("SaleCount"));
				// NReturnCount starts equal to the lent count, so the whole line stays open until
				// returns reduce it.
				saleDetailJo.put("NReturnCount", detail.get("SaleCount"));
				saleDetailJo.put("LendAmt", detail.get("SaleAmt"));
				saleDetailJo.put("ProductId", detail.get("ProductId"));
				
				String sql2 = SqlBuilder.buildInsertSql(saleDetailJo, "cp_lend_detail");
				sqls.add(sql2);
				
				if(serialIds != null && serialIds.length() != 0)
				{
					//已经录入了序列号的产品
					
					for(int j=0;j<serialIds.length();j++)
					{
						String serialId = serialIds.getJSONObject(j).getString("SerialId");
						String productId = serialIds.getJSONObject(j).getString("ProductId");
						int p = serialIds.getJSONObject(j).getInt("Position");
						
						// A serial is matched by product and by Position equal to this line's
						// index: with two lines of one product at indexes 0 and 1, an entry with
						// Position 1 goes only to the second line. String.equals is applied to the
						// raw detail value, so a non-string ProductId never matches.
						if(productId.equals(detail.get("ProductId")) && p == i)
						{
							JSONObject childJo = new JSONObject();
							childJo.put("SerialState", 1);
							childJo.put("OutDate", current);
							childJo.put("CreateDate", current);
							// The serial gets the lending user as ClientId and moves to state 1
							// with OutDate set to now, the state that countSerialNos and the
							// serial queries look for.
							childJo.put("ClientId", lendUser);
							childJo.put("SerialId", serialId);
							sql = SqlBuilder.buildUpdateSql(childJo, "CP_Product_SerialNo", "SerialId");
										
							JSONObject jo2 = new JSONObject();
							jo2.put("Id", UUID.randomUUID().toString());
							jo2.put("ContactId", AppSession.getInstance().getContactId());
							jo2.put("SOBId",AppSession.getInstance().getSobId());
							
							jo2.put("SerialId", serialId);
							jo2.put("ProductId", productId);
							jo2.put("WarehouseId", inJo.getString("WarehouseId"));
							jo2.put("BusiType", "9");
							jo2.put("BusiId", lendId);
							jo2.put("BusiDetailId", lendDetailId);
							jo2.put("SerialState", 1);
							jo2.put("CreateUserId", AppSession.getInstance().getUserId());
							jo2.put("CreateDate", current);
							jo2.put("IsDel", 0);

							String sql1 = SqlBuilder.buildInsertSql(jo2,"CP_SerialNo_IO_Detail");
							
							// The serial update and its IO row are queued together, the update
							// first.
							sqls.add(sql);
							sqls.add(sql1);
						}
					}
				}
				
				// Lent quantities reduce stock: SaleCount "3" becomes -3.0 in mul, so a
				// CurStockCount of 10 becomes 7.0.
				double qu = new BigDecimal(detail.getString("SaleCount")).negate().doubleValue();
				
				if (mul.containsKey(detail.getString("ProductId"))){
					double p = mul.get(detail.getString("ProductId"));
					mul.remove(detail.getString("ProductId"));
					mul.put(detail.getString("ProductId"), qu + p);
				}else{
					mul.put(detail.getString("ProductId"), qu);
				}
			}
			Set<String> set = mul.keySet();
			
			for(String s :set){
				String sql4 = "select * from cp_product_info where productId = '"+s+"'";
				JSONObject productJo = DBHelper.queryJSONObject(sql4, null);
				
				double count = mul.get(s);
				
				if(productJo.has("CurStockCount")){
					String countInt = productJo.getString("CurStockCount");
					if(StringUtils.isNotEmpty(countInt)){
						productJo.put("CurStockCount", count + Double.parseDouble(countInt));
					}else
						productJo.put("CurStockCount", count);
				}else{						
					productJo.put("CurStockCount", count);
				}
				
				productJo.put("CreateDate", current);
				String sql1 = SqlBuilder.buildUpdateSql(productJo, "cp_product_info", "ProductId");
				sqls.add(sql1);
			}
			// Warehouse stock uses the header's WarehouseId, which by now holds either the request
			// value or the fallback.
			CommonLDBusiness.addWarehouseStockSqls(sqls, inJo.getString("WarehouseId"), mul);
			DBHelper.exeSQLList(sqls);
			
			jo.put("IsSuccess", true);
			jo.put("Message", "新增借出成功");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				jo.put("IsSuccess", false);
				jo.put("Message", "新增借出失败");
			} catch (JSONException e1)
			{
				e1.printStackTrace();
			}						
		}
		return jo;
	}


}
