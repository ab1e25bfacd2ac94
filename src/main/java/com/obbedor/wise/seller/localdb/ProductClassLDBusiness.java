/*
 * Serves product-class requests for the current sobId taken from AppSession. Save, list, detail
 * and delete are handed to LuaUtil.excuteLuaMethod by name. The class list for product screens and
 * the product list by class are read directly through DBHelper. getProductListByClassId clears the
 * quotedClassIds field, then collectClassIds fills it with the given classes and all their
 * descendants. Those ids form the IN list of the product query.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductClassLDBusiness extends BaseLDBusiness{

	/**
	 * The request is passed with three strings: a script function name, a result name and a
	 * message text, which is empty here.
	 */
	public JSONObject saveProductClass(JSONObject jo) {
		return LuaUtil.excuteLuaMethod(jo, "newProductClass",
				"add_productClass_result", "");
	}

	public JSONObject queryProductClassList(JSONObject jo) {
		return LuaUtil.excuteLuaMethod(jo, "queryProductClassList",
				"list_productClass_result", "获取商品分类失败");
	}
	
	public JSONObject queryProductClassListForProduct(JSONObject jo) {
		
		JSONObject json = new JSONObject();
		try{
			JSONArray ja = new JSONArray();
			// Returns only rows with isDel='0' in the current sobId, as ClassId/ClassName pairs.
			// Any exception gives IsSuccess false with a fixed message.
			String sql = "select ClassId,ClassName from cp_product_class " +
					"where isDel='0' and sobId='"+AppSession.getInstance().getSobId()+"'";
			
			ja = DBHelper.queryJSONArray(sql, null);
			
			json.put(ServerResponse.DATA, ja);
			json.put("IsSuccess", true);
		}
		catch(Exception e){
			e.printStackTrace();
			try{
				json.put("IsSuccess", false);
				json.put("Message", "获取商品分类列表失败");
			}catch(JSONException e1){
				e1.printStackTrace();
			}
			
		}
		
		return json;
	}
	
	public JSONObject removeProductClass(JSONObject jo) {
		return LuaUtil.excuteLuaMethod(jo, "delProductClass",
				"delete_productClass_result", "");
	}

	public JSONObject productClassDetail(JSONObject jo) {
		return LuaUtil.excuteLuaMethod(jo, "detailProductClass",
				"detail_productClass_result", "");
	}
	
	/**
	 * Instance state shared by getProductListByClassId and collectClassIds. It holds quoted ids
	 * such as 'A' and is cleared at the start of each product lookup, so ids from an earlier call
	 * do not carry over.
	 */
	private ArrayList quotedClassIds = new ArrayList();

	// Adds the given class ids and, recursively, all their child class ids as quoted values
	private void collectClassIds(String classIds) {
		// Takes the text between the first '[' and the last character, so input must be a
		// bracketed list; ArrayList.toString produces that form for the recursive call. Example:
		// "[A, C]" becomes "A, C", which is split and trimmed to A and C. "[]" yields one empty
		// id, added as ''.
		String ids = classIds.substring(classIds.indexOf("[") + 1, classIds.length() - 1);
		String[] tempIds = ids.split(",");
		for (int i = 0, len = tempIds.length; i < len; i++) {
			String classId = tempIds[i].trim().replace("'", "''");
			quotedClassIds.add("'" + classId + "'");
			String selectSQL = "select ClassId from cp_product_class where ParentClassId='" + classId + "' and sobId='" + AppSession.getInstance().getSobId() + "'";
			try {
				JSONArray ja = DBHelper.queryJSONArray(selectSQL, null);
				// Children are handled depth-first. For [A,B], where A has child C, the ids are
				// added as 'A', 'C', 'B'.
				if (ja.length() > 0) {
					ArrayList childIds = new ArrayList();
					for (int ii = 0, ilen = ja.length(); ii < ilen; ii++) {
						childIds.add(ja.getJSONObject(ii).getString("ClassId"));
					}
					collectClassIds(childIds.toString());
				}
			} catch (JSONException e) {
				// A failed child query is printed and skipped, and the loop continues with the
				// next id.
				e.printStackTrace();
			}
		}
	}
	
	public JSONObject getProductListByClassId(JSONObject jo)
	{
		JSONObject json = new JSONObject();
		try
		{
			quotedClassIds.clear();
			collectClassIds(jo.getString("ClassIdList"));
			
			JSONArray productListArr = new JSONArray();
			// The list "['A', 'C']" becomes "('A', 'C')" for the IN clause. UnitName is matched
			// from cp_unitsetting on ProductUnit, and the left join keeps products that have no
			// matching unit.
			String productListSql="select ProductId,ProductName,b.UnitName,ProductForm from cp_product_info a " +
					"left join cp_unitsetting b on a.ProductUnit = b.UnitValue where a.isDel='0' " +
					"and a.ClassId in " + quotedClassIds.toString().replace("[", "(").replace("]", ")")
					+ " and a.sobId='" + AppSession.getInstance().getSobId() + "'";
			productListArr = DBHelper.queryJSONArray(productListSql, null);
			json.put(ServerResponse.DATA, productListArr);
			json.put("IsSuccess", true);
		} 
		catch(JSONException e)
		{
			// Only JSONException is caught, for example a missing ClassIdList; other exceptions
			// reach the caller.
			e.printStackTrace();
			try
			{
				json.put("IsSuccess", false);
				json.put("Message", "获取商品列表失败");
			} catch(JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return json;
	}
}
