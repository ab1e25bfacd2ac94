/*
 * Each test starts from a copied empty account database and a freshly loaded business script, then
 * drives the localdb business classes with JSON parameter objects and checks their answers
 * ({IsSuccess, Message, Data}) and the rows they leave behind. The setup steps depend on each
 * other in order: a started screen supplies the Activity, DbConfig.init fixes the paths, the
 * database and script are copied to those paths, and only then are Lua and its database
 * initialised. Setup also registers a Lua api that runs any code string, which sql() uses to write
 * seed rows through the script's exec. number() instead reads a single value straight from
 * DBHelper, so tests can see the stored effect of a business call.
 */
package com.obbedor.wise.seller.localdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.Screens;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The base-data rules of biz_basedata.lua, through the localdb classes the screens' services call. */
@RunWith(RobolectricTestRunner.class)
public class BaseDataTest {

	/**
	 * Runs before every test, so each test sees only the data it creates itself.
	 */
	@Before
	public void openAccount() throws Exception {
		Activity activity = Screens.start(IntentActions.START_ACTION);
		// The session gets a user and an account-set id before the database and script are
		// prepared.
		AppSession.getInstance().setLoginInfo(new JSONObject().put("UserId", "u1").put("SOBId", "s1")
				.put("ContactId", "c1").put("UserName", "店长"));
		// DbConfig.init must come first, because DBHelper.getDbFilePath() and DbConfig.rootPath
		// below are the targets of the copies.
		DbConfig.init(activity);
		// FileOutputStream truncates the existing file, so the empty database replaces whatever an
		// earlier test left.
		copy(activity, "joyin_empty.db", DBHelper.getDbFilePath());
		copy(activity, AppConstants.LUA_FILE_NAME, DbConfig.rootPath + AppConstants.LUA_FILE_NAME);
		// The database is cleared after the copy and before Lua is initialised, and Lua is set up
		// before its database, matching the order the calls below need.
		DBHelper.clearDB();
		LuaUtil.initLua();
		LuaUtil.initLuaDB();
		// Compiles p.Code with load, runs it and wraps its return in ok, so sql() can run any
		// script statement under the api name baseDataTest.
		Screens.lua("api('baseDataTest', function(p) return ok(load(p.Code)()) end)");
	}

	/**
	 * Streams the asset in 8192-byte chunks until read returns -1; a short last read writes only
	 * its n bytes.
	 */
	private static void copy(Activity activity, String asset, String path) throws Exception {
		InputStream in = activity.getAssets().open(asset);
		OutputStream out = new FileOutputStream(new File(path));
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		out.close();
		in.close();
	}

	/** Runs SQL on the account database through the business script, each ? taking the next value. */
	private static void sql(String sql, String... values) throws Exception {
		// Builds the Lua table of arguments: values ("a1", "b2") become {'a1','b2'}, and no values
		// give {}.
		StringBuilder args = new StringBuilder();
		for (String v : values)
			args.append(args.length() == 0 ? "" : ",").append("'").append(v).append("'");
		// The SQL text sits inside Lua double quotes, so the tests' SQL uses only single quotes;
		// the script's answer is not checked.
		LuaUtil.excuteLuaMethod(params("Code", "exec(\"" + sql + "\", {" + args + "})"), "baseDataTest", "base_data_test_result", "");
	}

	/**
	 * Reads column N of the first row, so every query passed here aliases its value "as N";
	 * org.json's optDouble gives NaN if the column is absent.
	 */
	private static double number(String sql) {
		return DBHelper.queryJSONObject(sql, null).optDouble("N");
	}

	/**
	 * Pairs alternate key and value, and values may be nested JSONObject or JSONArray, as
	 * saveBranch and saveProduct need; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static JSONObject params(Object... pairs) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2)
			o.put((String) pairs[i], pairs[i + 1]);
		return o;
	}

	private static void assertOk(JSONObject answer) throws Exception {
		// The whole answer is the failure message, so a failing check shows the script's Message.
		assertTrue(answer.toString(), answer.getBoolean("IsSuccess"));
	}

	private static void assertRefused(String message, JSONObject answer) throws Exception {
		assertFalse(answer.toString(), answer.getBoolean("IsSuccess"));
		// A refusal must match both the false flag and the exact message text.
		assertEquals(message, answer.getString("Message"));
	}

	@Test
	public void unitsNeedAFreeNameAndAUnitInUseStays() throws Exception {
		UnitLDBusiness units = new UnitLDBusiness();
		// The name is saved with spaces around it, and the plain name is refused on the next lines
		// as already existing, so names are compared after trimming.
		String box = units.saveUnit(params("UnitName", " 箱 ", "IsDecimal", "0")).getJSONObject("Data").getString("UnitId");
		assertOk(units.saveUnit(params("UnitName", "千克", "IsDecimal", "1")));
		assertRefused("单位名称不能为空", units.saveUnit(params("UnitName", "  ")));
		assertRefused("单位名称【箱】已存在", units.saveUnit(params("UnitName", "箱")));
		// Passing the UnitId edits that unit instead of adding one.
		assertOk(units.saveUnit(params("UnitId", box, "UnitName", "大箱", "IsDecimal", "0", "IsStop", "0")));
		assertEquals("大箱", units.unitDetail(params("UnitId", box)).getJSONObject("Data").getString("UnitName"));
		assertEquals(1, units.queryUnitList(params("SearchKey", "千")).getJSONArray("Data").length());

		// A product that is not deleted and uses the unit blocks its removal; once the product has
		// IsDel = 1 the unit can go.
		sql("insert into CP_Product_Info(ProductId, ProductName, ProductUnit, IsDel) values('p1', '苹果', ?, 0)", box);
		assertRefused("该单位已被商品使用，不能删除", units.removeUnit(params("UnitId", box)));
		sql("update CP_Product_Info set IsDel = 1");
		assertOk(units.removeUnit(params("UnitId", box)));
		// Of the two units saved, only the kilogram unit is left: 1 row.
		assertEquals(1, units.queryUnitList(params()).getJSONArray("Data").length());
	}

	@Test
	public void productClassesNestAndAClassWithChildrenStays() throws Exception {
		ProductClassLDBusiness classes = new ProductClassLDBusiness();
		// An empty ParentClassId saves a top-level class, whose id then parents the next class.
		String fruit = classes.saveProductClass(params("ClassName", "水果", "ParentClassId", "")).getJSONObject("Data").getString("ClassId");
		assertOk(classes.saveProductClass(params("ClassName", "苹果类", "ParentClassId", fruit)));
		assertRefused("分类名称【水果】已存在", classes.saveProductClass(params("ClassName", "水果", "ParentClassId", "")));
		assertRefused("分类名称不能为空", classes.saveProductClass(params("ClassName", "", "ParentClassId", "")));

		JSONArray top = classes.queryProductClassList(params("ParentClassId", "")).getJSONArray("Data");
		assertEquals(1, top.length());
		// The top-level row counts its one child in ChildCount.
		assertEquals(1, top.getJSONObject(0).getInt("ChildCount"));
		JSONArray children = classes.queryProductClassList(params("ParentClassId", fruit)).getJSONArray("Data");
		assertEquals("苹果类", children.getJSONObject(0).getString("ClassName"));

		// A class with a child is refused, so the child is removed first and then the parent.
		assertRefused("该分类下有子分类，不能删除", classes.removeProductClass(params("ClassId", fruit)));
		assertOk(classes.removeProductClass(params("ClassId", children.getJSONObject(0).getString("ClassId"))));
		assertOk(classes.removeProductClass(params("ClassId", fruit)));
		assertEquals(0, classes.queryProductClassList(params("ParentClassId", "")).getJSONArray("Data").length());
	}

	@Test
	public void aNewStoreComesWithItsWarehouseAndTheDefaultWarehouseStays() throws Exception {
		BranchLDBusiness branches = new BranchLDBusiness();
		WareHouseLDBusiness warehouses = new WareHouseLDBusiness();
		// Branch data goes in a nested Branch object; its Warehouse object, when given, is saved
		// together with the store.
		assertRefused("门店名称不能为空", branches.saveBranch(params("Branch", params("BranchName", ""))));
		String store = branches.saveBranch(params("Branch", params("BranchName", "东门店", "BranchTel", "5551"),
				"Warehouse", params("WarehouseSimpleName", "东门仓", "WarehouseTel", "5552"))).getJSONObject("Data").getString("BranchId");
		assertEquals(1, branches.queryBranchExist(params("BranchName", "东门店")).getJSONObject("Data").getInt("IsExist"));
		assertEquals("5551", branches.queryBranchById(params("BranchId", store)).getJSONObject("Data").getString("Tel"));

		// DefaultOption 1 makes this the default warehouse, which is why its removal is refused
		// below.
		assertOk(warehouses.saveWareHouse(params("BranchId", store, "WarehouseSimpleName", "西仓", "DefaultOption", 1, "State", 0,
				"Fax", "老王", "LinkMan", "5553", "Tel", "w@x.cn")));
		JSONArray list = warehouses.queryWareHouseList(params("SearchKey", "西")).getJSONArray("Data");
		JSONObject west = list.getJSONObject(0);
		assertEquals("老王", west.getString("LinkMan"));
		assertEquals("w@x.cn", west.getString("Email"));
		assertEquals("东门店", west.getString("BranchName"));
		assertRefused("默认仓库不允许删除", warehouses.removeWareHouseById(params("WarehouseId", west.getString("WarehouseId"))));
		assertRefused("仓库名称【西仓】已存在", warehouses.saveWareHouse(params("BranchId", store, "WarehouseSimpleName", "西仓")));

		// Removing the store also removes both of its warehouses, the default one included, so
		// neither search finds a row.
		assertOk(branches.removeBranchById(params("BranchId", store)));
		assertEquals(0, warehouses.queryWareHouseList(params("SearchKey", "东门")).getJSONArray("Data").length());
		assertEquals(0, warehouses.queryWareHouseList(params("SearchKey", "西仓")).getJSONArray("Data").length());
	}

	@Test
	public void anAccountsOpeningAmountMovesItsBalanceAndAnAccountWithMoneyMovesStays() throws Exception {
		BankAccountLDBusiness accounts = new BankAccountLDBusiness();
		// The account opens with InitAmt 100 as its balance.
		String cash = accounts.saveAccount(params("AccountName", "现金", "InitAmt", "100")).getJSONObject("Data").getString("AccountId");
		assertRefused("账户名称不能为空", accounts.saveAccount(params("AccountName", "")));
		sql("update CP_Account set CurAmt = CurAmt + 30 where AccountId = ?", cash);
		// After a direct +30 the balance is 130; raising the opening amount from 100 to 150 adds
		// the difference of 50, giving 180.
		assertOk(accounts.saveAccount(params("AccountId", cash, "AccountName", "现金", "InitAmt", "150")));
		assertEquals(180, number("select CurAmt as N from CP_Account"), 0);
		JSONObject row = accounts.queryInitAccountList(params("SearchKey", "")).getJSONArray("Data").getJSONObject(0);
		assertEquals(150, row.getDouble("InitAmt"), 0);

		// One capital detail row that is not deleted is enough to block the account's removal; the
		// empty account saved next can be removed, leaving 1.
		sql("insert into CP_Capital_Detail(CapitalId, AccountId, CapitalAmt, IsDel) values('k1', ?, 30, 0)", cash);
		assertRefused("该账户已有资金往来，不能删除", accounts.removeAccount(params("AccountId", cash)));
		String bank = accounts.saveAccount(params("AccountName", "工行", "InitAmt", "0")).getJSONObject("Data").getString("AccountId");
		assertOk(accounts.removeAccount(params("AccountId", bank)));
		assertEquals(1, accounts.queryAccountList(params()).getJSONArray("Data").length());
	}

	@Test
	public void clientsAndSuppliersKeepTheirOpeningDebtsClassesAndNames() throws Exception {
		ClientLDBusiness clients = new ClientLDBusiness();
		SupplierLDBusiness suppliers = new SupplierLDBusiness();
		String vip = clients.saveClientClass(params("ClassName", "大客户", "ParentClassId", "")).getJSONObject("Data").getString("ClassId");
		// This client gets a class, a code, an opening debt of 80 and a phone number that the
		// filters below search.
		String li = clients.saveClient(params("ClientName", "李四", "ClientCode", "KH001", "ClassId", vip, "InitAmt", "80",
				"Tel", "13900000000")).getJSONObject("Data").getString("ClientId");
		assertOk(clients.saveClient(params("ClientName", "张三", "InitAmt", "0")));
		assertRefused("客户名称不能为空", clients.saveClient(params("ClientName", " ")));
		assertRefused("客户名称【李四】已存在", clients.saveClient(params("ClientName", "李四")));

		// FilterType 1 with Keyword 1390 finds the client by phone, and its Balance is the opening
		// 80.
		JSONArray found = clients.queryClientList(params("FilterType", "1", "Keyword", "1390")).getJSONArray("Data");
		assertEquals(1, found.length());
		assertEquals(80, found.getJSONObject(0).getDouble("Balance"), 0);
		// FilterType 2 filters by ClassId.
		assertEquals(1, clients.queryClientList(params("FilterType", "2", "ClassId", vip)).getJSONArray("Data").length());
		JSONObject detail = clients.clientDetail(params("ClientId", li)).getJSONObject("Data");
		assertEquals("13900000000", detail.getString("ClientTel"));
		assertEquals("大客户", detail.getString("ClassName"));
		// Only the client with a nonzero opening amount is listed here: 80 for one client, 0 for
		// the other, so 1 row.
		JSONArray receivable = clients.queryInitClientList(params("SearchKey", "")).getJSONArray("Data");
		assertEquals(1, receivable.length());
		assertEquals(80, receivable.getJSONObject(0).getDouble("RemainAmt"), 0);

		assertRefused("该分类下有客户，不能删除", clients.removeClientClass(params("ClassId", vip)));
		// A sale that names the client blocks the client's removal.
		sql("insert into CP_Sale(SaleId, ClientId) values('x1', ?)", li);
		assertRefused("该客户已有业务往来，不能删除", clients.removeClient(params("ClientId", li)));

		// A supplier with an opening amount of 50 but no business can be removed, leaving the list
		// empty.
		String farm = suppliers.saveSupplier(params("SupplierName", "果园", "InitAmt", "50")).getJSONObject("Data").getString("SupplierId");
		assertEquals(50, suppliers.queryInitSupplierList(params("SearchKey", "果")).getJSONArray("Data").getJSONObject(0)
				.getDouble("InitAmt"), 0);
		assertOk(suppliers.removeSupplier(params("SupplierId", farm)));
		assertEquals(0, suppliers.querySupplierList(params("FilterType", "1", "Keyword", "")).getJSONArray("Data").length());
	}

	@Test
	public void aProductNeedsANameAndAUnitAndItsBeginningStockIsStock() throws Exception {
		ProductLDBusiness products = new ProductLDBusiness();
		// The unit and warehouse are seeded directly, since the product only refers to them by id.
		sql("insert into CP_UnitSetting(UnitId, UnitName, IsDel) values('n1', '个', 0)");
		sql("insert into cp_warehouse(WarehouseId, WarehouseName, IsDel) values('w1', '总仓', 0)");
		JSONArray units = new JSONArray().put(params("UnitId", "n1", "IsMainUnit", 1, "UnitRatio", 1, "SalePrice", "5", "BarCode", "690001"));
		assertRefused("商品名称不能为空", products.saveProduct(params("ProductName", "", "UnitList", units)));
		assertRefused("请选择商品单位", products.saveProduct(params("ProductName", "苹果", "UnitList", new JSONArray())));
		// Opening stock of 10 at price 3 is stored as stock, and its amount is 10 × 3 = 30.
		String apple = products.saveProduct(params("ProductName", "苹果", "ProductCode", "SP001", "ProductState", 1, "UnitList", units,
				"InitStock", new JSONArray().put(params("WarehouseId", "w1", "InitStock", "10", "InitPrice", "3"))))
				.getJSONObject("Data").getString("ProductId");
		// The barcode already belongs to the first product, so a second product using it is
		// refused.
		assertRefused("条形码【690001】已被其他商品使用", products.saveProduct(params("ProductName", "梨", "UnitList", units)));
		assertEquals(10, number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='" + apple + "'"), 0);
		assertEquals(30, number("select InitAmt as N from cp_productInitStock"), 0);

		JSONObject detail = products.productDetail(params("ProductId", apple)).getJSONObject("Data");
		assertEquals("个", detail.getJSONArray("UnitList").getJSONObject(0).getString("UnitName"));
		assertEquals(1, detail.getInt("ProductState"));
		// SearchKey 6900 finds the product through its barcode, with StopState 0.
		assertEquals(1, products.queryProduct(params("SearchKey", "6900", "StopState", "0")).getJSONArray("Data").length());
		assertEquals(10, products.queryInitProduct(params("SearchKey", "苹")).getJSONArray("Data").getJSONObject(0).getDouble("InitCount"), 0);

		// Stock on hand blocks removal; resaving with InitStock 0 clears it, and then the product
		// can be removed.
		assertRefused("该商品还有库存，不能删除", products.removeProduct(params("ProductId", apple)));
		assertOk(products.saveProduct(params("ProductId", apple, "ProductName", "苹果", "ProductState", 1, "UnitList", units,
				"InitStock", new JSONArray().put(params("WarehouseId", "w1", "InitStock", "0", "InitPrice", "3")))));
		assertOk(products.removeProduct(params("ProductId", apple)));
		assertEquals(0, products.queryProduct(params()).getJSONArray("Data").length());
	}
}
