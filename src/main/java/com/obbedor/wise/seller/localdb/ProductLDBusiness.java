/*
 * Serves product requests by passing each one to LuaUtil.excuteLuaMethod. These cover saving,
 * deleting, topping, listing and counting products, and their properties, serial numbers,
 * warehouse stock, barcodes and images. Every method forwards the incoming JSONObject unchanged
 * with three strings: a script function name, a result name and a message text, which is empty for
 * several calls. No method here queries the database itself or keeps state between calls. What a
 * result holds therefore depends on LuaUtil and the named function.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ProductLDBusiness extends BaseLDBusiness
{

	public JSONObject saveProduct(JSONObject jo)
	{
		// Function and result names need not share a stem: newProduct answers under
		// save_product_result.
		return LuaUtil.excuteLuaMethod(jo, "newProduct", "save_product_result",
				"保存商品信息失败");
	}
	
	public JSONObject removeProduct(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "delProduct", "delete_product_result",
				"删除商品失败");
	}
	/**
	 * Like most methods below, both strings repeat the method name, with _result added to the
	 * result name.
	 */
	public JSONObject detailStockProduct(JSONObject jo) {
		return LuaUtil.excuteLuaMethod(jo, "detailStockProduct", "detailStockProduct_result",
		"获取商品库存失败");
	}

	

	public JSONObject productDetail(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "detailProduct",
				"detail_product_result", "获取商品详情失败");
	}
	
	public JSONObject topProduct(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "topProduct",
				"top_product_result", "置顶商品失败");
	}
	
	/**
	 * Both strings use the spelling cancleTopProduct, and they must match the script names exactly
	 * as written.
	 */
	public JSONObject cancleTopProduct(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "cancleTopProduct",
				"cancle_top_product_result", "商品取消置顶失败");
	}
	
	/**
	 * Calls the script function queryProductList. This class's own queryProductList method calls
	 * queryProductListForGoods instead, so the Java and script names are crossed.
	 */
	public JSONObject queryProduct(JSONObject jo)
	{
		JSONObject json = new JSONObject();
		return LuaUtil.excuteLuaMethod(jo, "queryProductList",
				"product_list_result", "获取商品列表失败");
	}

	/**
	 * Uses queryInitProductList and returns the same message text as queryProduct.
	 */
	public JSONObject queryInitProduct(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "queryInitProductList",
				"init_product_list_result", "获取商品列表失败");
	}
	
	public JSONObject queryProductCount(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "queryProductCount",
				"queryProductCount_result", "获取商品数量失败");
	}

	public JSONObject queryPropertyDropDownList(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "queryPropertyDropDownList",
				"product_property_list_result", "获取商品属性值失败");
	}

	/**
	 * The method name reads PropertName, while the script function is queryPropertyColumnName.
	 */
	public JSONObject queryPropertNameList(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "queryPropertyColumnName",
				"query_property_column_name_result", "获取商品属性名称列表失败");
	}
	
	/**
	 * The result name updateProductStock_result drops the Pur part of the function name.
	 */
	public JSONObject updatePurProductStock(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "updatePurProductStock",
				"updateProductStock_result", "更新商品库存失败");
	}

	/**
	 * The message text is empty, as it is for querySnList, queryProductNearPrice,
	 * detailProductInitStock, queryProductIOList and several later calls.
	 */
	public JSONObject querySnList(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "querySnList", "querySnList_result", "");
	}
	
	public JSONObject queryProductNearPrice(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "queryProductNearPrice", "queryProductNearPrice_result", "");
	}
	
	public JSONObject queryProductByCode(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "queryProductByCode", "queryProductByCode_result", "查询失败");
	}
	
	public JSONObject detailProductInitStock(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "detailProductInitStock", "detailProductInitStock_result", "");
	}
	
	/**
	 * Forwards to the script function queryProductSNList, not to a function named after this
	 * method.
	 */
	public JSONObject queryAllSnForDisplay(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo,	"queryProductSNList", "queryProductSNList_result",
				"序列号查询失败");
	}
	
	public JSONObject detailProductSn(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo,	"detailProductSn", "detailProductSn_result",
				"查询仓库序列号失败");
	}
	
	/**
	 * Forwards to queryProductSNDetailList, the detail list of serial-number movements.
	 */
	public JSONObject queryAllSnTrack(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo,	"queryProductSNDetailList", "queryProductSNDetailList_result",
				"序列号流水查询失败");
	}
	
	public JSONObject querySnExist(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo,	"querySnExist", "querySnExist_result",
				"查询序列号是否存在失败");
	}
	
	public JSONObject queryProductIOList(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "queryProductIOList", "queryProductIOList_result", "");
	}
	
	
	public JSONObject delPropertyText(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "delPropertyText", "delPropertyText_result", "删除商品属性失败");
	}
	
	public JSONObject newPropertyText(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "newPropertyText", "save_product_property_text_result", "编辑属性失败");
	}
	
	public JSONObject isRefByBills(JSONObject jo)
	{ 
		return LuaUtil.excuteLuaMethod(jo, "isRefByBills",
				"isRefByBills_result", "查询失败");
	}
	
	public JSONObject ifProductAsProductPackageMember(JSONObject jo)
	{ 
		return LuaUtil.excuteLuaMethod(jo, "ifProductAsProductPackageMember",
				"ifProductAsProductPackageMember_result", "");
	}
	
	public JSONObject getProductCountInEveryWarehouseByProductId(JSONObject jo)
	{ 
		return LuaUtil.excuteLuaMethod(jo, "getProductCountInEveryWarehouseByProductId",
				"getProductCountInEveryWarehouseByProductId_result", "查询失败");
	}
	
	public JSONObject queryStockProductList(JSONObject jo)
	{ 
		return LuaUtil.excuteLuaMethod(jo, "queryStockProductList",
				"queryStockProductList_result", "");
	}
	
	public JSONObject queryProductPackageList(JSONObject jo)
	{ 
		return LuaUtil.excuteLuaMethod(jo, "queryProductPackageList",
				"queryProductPackageList_result", "获取商品套餐列表失败");
	}
	
	/**
	 * 商品在各仓库的库存（Data.StockList）
	 */
	public JSONObject queryWarehouseStockList(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "queryWarehouseStockList",
				"queryWarehouseStockList_result", "查询商品库存失败");
	}
	
	/**
	 * 报表：库存流水
	 */
	public JSONObject queryInventoryDetail(JSONObject jo)
	{
		// The script function queryStockRunning answers under queryInventoryDetail_result, so the
		// function name and the result name differ.
		return LuaUtil.excuteLuaMethod(jo, "queryStockRunning",
				"queryInventoryDetail_result", "查询库存流水失败");
	}
	
	/**
	 * 报表：库存状况
	 */
	public JSONObject queryStockStateData(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "queryStockStateData",
				"queryStockStateData_result", "查询库存状况失败");
	}
	
	public JSONObject getProductCountByWarehouseIdProductId(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "getProductCountByWarehouseIdProductId",
				"getProductCountByWarehouseIdProductId_result", "查询失败");
	}
	
	public JSONObject queryProductNearPriceAndUnitByClient(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "queryProductNearPriceAndUnitByClient",
				"queryProductNearPriceAndUnitByClient_result", ""); 
	
	}
	
	public JSONObject queryProductStockSpreadList(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "queryProductStockSpreadList",
				"queryProductStockSpreadList_result", "");
	}
	
	public JSONObject queryProductStockByWarehouseId(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "queryProductStockByWarehouseId",
				"queryProductStockByWarehouseId_result", "查询商品库存失败");
	}
	
	public JSONObject queryUnitListForProductNearPrice(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "queryUnitListForProductNearPrice",
				"queryUnitListForProductNearPrice_result", "");
	}
	
	public JSONObject isProductInWaitIOBill(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "isProductInWaitIOBill",
				"isProductInWaitIOBill_result", "查询失败");
	}
	
	/**
	 * Despite the barcode name, the request goes to the script function queryUnitExist with result
	 * name queryUnitExist_result.
	 */
	public JSONObject queryBarCodeExist(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "queryUnitExist",
				"queryUnitExist_result", "");
	}
	List productList = new LinkedList();
	public JSONObject queryProductList(JSONObject jo) {
		// Forwards to queryProductListForGoods; compare queryProduct, which forwards to
		// queryProductList.
		return LuaUtil.excuteLuaMethod(jo, "queryProductListForGoods",
				"query_product_list_for_goods_result", "获取商品列表失败");
	}
	public JSONObject queryProductByBarCode(JSONObject jsonObject) {
		return LuaUtil.excuteLuaMethod(jsonObject,	"queryProductByBarCode","queryProductByBarCode_result","查询商品失败");
	}

	/**
	 * 保存商品图片（Data.ImageUrl）
	 */
	public JSONObject uploadProductImage(JSONObject jo)
	{
		return LuaUtil.excuteLuaMethod(jo, "uploadProductImage",
				"uploadProductImage_result", "上传商品图片失败");
	}

}
