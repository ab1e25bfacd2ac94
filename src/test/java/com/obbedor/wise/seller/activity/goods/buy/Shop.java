package com.obbedor.wise.seller.activity.goods.buy;


import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.wise.seller.Accounts;

import java.util.HashMap;
import java.util.Map;


/**
 * A shop to buy for: a new account logged in through the login screen (Accounts), with a warehouse 总仓, two
 * products 苹果 and 香蕉 (unit 个), an account 现金 holding 1000 and a supplier 果园.
 */
public class Shop {

	public static void open() throws Exception {
		Accounts.registerAndLogin();
		LuaUtil.getLua().LdoString("insert('cp_warehouse', 'WarehouseId', {WarehouseId = 'w1', WarehouseName = '总仓', WarehouseSimpleName = '总仓', IsDel = 0, IsStop = 0, IsDefault = 1})"
				+ " insert('CP_UnitSetting', 'UnitId', {UnitId = 'n1', UnitName = '个', IsDecimal = 0})"
				+ " insert('CP_Product_Info', 'ProductId', {ProductId = 'p1', ProductName = '苹果', ProductUnit = 'n1', IsDel = 0})"
				+ " insert('CP_Product_Info', 'ProductId', {ProductId = 'p2', ProductName = '香蕉', ProductUnit = 'n1', IsDel = 0})"
				+ " insert('CP_Account', 'AccountId', {AccountId = 'a1', AccountName = '现金', InitAmt = 1000, CurAmt = 1000, IsDel = 0, IsStop = 0, IsDefault = 1})"
				+ " insert('CP_Supplier_Info', 'SupplierId', {SupplierId = 'g1', SupplierName = '果园', IsDel = 0})");
	}

	/** What the product pickers hand over for one product (count and price as typed there). */
	public static Map picked(String id, String name, String count, String price) {
		Map m = new HashMap();
		m.put("ProductId", id);
		m.put("ProductName", name);
		m.put("ProductCode", "");
		m.put("ProductUnit", "n1");
		m.put("ProductUnitName", "个");
		m.put("UnitName", "个");
		m.put("UnitRatio", "1");
		m.put("BuyCount", count);
		m.put("BuyPrice", price);
		m.put("BuyAmt", String.valueOf(Double.parseDouble(count) * Double.parseDouble(price)));
		m.put("TaxRate", "0");
		m.put("TaxAmt", "0");
		m.put("AfterTaxAmt", m.get("BuyAmt"));
		m.put("IsDecimal", "0");
		m.put("SNManage", "0");
		m.put("CurStoreCount", "0");
		m.put("PriceType", "1");
		return m;
	}

	/** The number a query's column N answers. */
	public static double number(String sql) {
		return DBHelper.queryJSONObject(sql, null).optDouble("N");
	}
}
