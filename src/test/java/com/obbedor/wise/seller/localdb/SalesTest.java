/*
 * Exercises the sales and sale-order business classes against a blank account database that is
 * rebuilt before each test. openAccount starts a screen, sets a logged-in session, copies the
 * empty database and the Lua script from the assets, initialises Lua and registers a salesTest API
 * that runs any Lua code it is sent. It then seeds two products, their stock in warehouse w1 and
 * an account a1 holding 100. Each test calls the Java business methods and then reads stock,
 * account balance and client debt back through that API with number(), so every effect is checked
 * in the database the business code wrote to.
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

/** The sales jobs of biz_sales.lua through SaleLDBusiness and SaleOrderLDBusiness on a fresh account database. */
@RunWith(RobolectricTestRunner.class)
public class SalesTest {
	/**
	 * JUnit builds a new test instance for each test, so these business objects carry nothing from
	 * one test to the next.
	 */
	private final SaleLDBusiness sales = new SaleLDBusiness();
	private final SaleOrderLDBusiness orders = new SaleOrderLDBusiness();

	/**
	 * Runs before every test, so each test starts from the copied empty database plus the same
	 * seed rows.
	 */
	@Before
	public void openAccount() throws Exception {
		// The started Activity supplies the assets and context that the database setup uses below.
		Activity activity = Screens.start(IntentActions.START_ACTION);
		// Fills the session with fixed user, account-set and contact ids and a user name before
		// any database work.
		AppSession.getInstance().setLoginInfo(new JSONObject().put("UserId", "u1").put("SOBId", "s1")
				.put("ContactId", "c1").put("UserName", "店长"));
		DbConfig.init(activity);
		// Overwrites the database file with the empty database asset, so no rows survive from an
		// earlier test.
		copy(activity, "joyin_empty.db", DBHelper.getDbFilePath());
		copy(activity, AppConstants.LUA_FILE_NAME, DbConfig.rootPath + AppConstants.LUA_FILE_NAME);
		DBHelper.clearDB();
		LuaUtil.initLua();
		LuaUtil.initLuaDB();
		// Registers salesTest: it loads p.Code as a Lua chunk, runs it and wraps what the chunk
		// returns in ok, which is how lua() and number() run arbitrary Lua from the tests.
		Screens.lua("api('salesTest', function(p) return ok(load(p.Code)()) end)");
		// Seeds apples and bananas with zero stock on their product rows, raises their stock in w1
		// to 10 and 20 through changeStock, and opens account a1 with 100; every expected number
		// in the tests starts from these.
		lua("insert('CP_Product_Info', 'ProductId', {ProductId = 'p1', ProductName = '苹果', CurStockCount = 0}) "
				+ "insert('CP_Product_Info', 'ProductId', {ProductId = 'p2', ProductName = '香蕉', CurStockCount = 0}) "
				+ "changeStock('w1', 'p1', 10) changeStock('w1', 'p2', 20) "
				+ "insert('CP_Account', 'AccountId', {AccountId = 'a1', AccountName = '现金', InitAmt = 100, CurAmt = 100})");
	}

	/**
	 * Streams an asset to a file path in 8192-byte chunks, replacing any file already there.
	 */
	private static void copy(Activity activity, String asset, String path) throws Exception {
		InputStream in = activity.getAssets().open(asset);
		OutputStream out = new FileOutputStream(new File(path));
		byte[] buffer = new byte[8192];
		// read returns -1 at the end of the asset; each pass writes only the n bytes just read,
		// because the last chunk is usually shorter than the buffer.
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		out.close();
		in.close();
	}

	/**
	 * Sends code as the Code parameter to the salesTest API; the chunk's return value comes back
	 * under Data in the returned JSON.
	 */
	private static JSONObject lua(String code) throws Exception {
		return LuaUtil.excuteLuaMethod(new JSONObject().put("Code", code), "salesTest", "sales_test_result", "");
	}

	/**
	 * Prefixing return makes the expression the chunk's result, so stockOf('p1', 'w1') comes back
	 * as a number in Data.
	 */
	private static double number(String luaExpression) throws Exception {
		return lua("return " + luaExpression).getDouble("Data");
	}

	/**
	 * SaleAmt is count × price, for example 3 × 5 = 15 and 4 × 2.5 = 10, which add up to the 25
	 * that sale() declares.
	 */
	private static JSONObject line(String productId, double count, double price) throws Exception {
		return new JSONObject().put("ProductId", productId).put("SaleCount", count).put("SalePrice", price)
				.put("SaleAmt", count * price).put("UnitRatio", 1);
	}

	/** 3 apples at 5 and 4 bananas at 2.5 (25), 10 paid into 现金, 15 owed. */
	private JSONObject sale(String clientName, JSONArray lines) throws Exception {
		// The totals are fixed at 25 and 10 paid rather than summed from the lines, so a call with
		// other lines, as in the refusal test, still claims them.
		return sales.saveSale(new JSONObject().put("ClientName", clientName).put("WarehouseId", "w1").put("SaleDetail", lines)
				.put("ProductTotal", 25).put("TotalRealAmt", 25).put("RealAmt", 10).put("AccountId", "a1").put("IsOpenIO", "0"));
	}

	private String newSale() throws Exception {
		JSONObject saved = sale("张三", new JSONArray().put(line("p1", 3, 5)).put(line("p2", 4, 2.5)));
		// The whole response is the assertion message, so a refused save reports its reason.
		assertTrue(saved.toString(), saved.getBoolean("IsSuccess"));
		// On success Data carries the new sale's id, which later queries, payments, returns and
		// voids use.
		return saved.getString("Data");
	}

	@Test
	public void aSaleOfTwoProductsLowersTheStockTakesThePaymentAndLeavesTheRestOwed() throws Exception {
		String saleId = newSale();
		// Expected values from the seed: apples 10 − 3 = 7, bananas 20 − 4 = 16, account 100 + 10
		// paid = 110, debt 25 − 10 = 15.
		assertEquals(7, number("stockOf('p1', 'w1')"), 0);
		assertEquals(16, number("stockOf('p2', 'w1')"), 0);
		assertEquals(110, number("accountBalance('a1')"), 0);
		// The sale was given only a client name, so the client's id is looked up by that name in
		// CP_Client_Info; the row being there shows that the save recorded the client.
		String clientId = DBHelper.queryJSONObject("select ClientId from CP_Client_Info where ClientName='张三'", null).getString("ClientId");
		assertEquals(15, number("clientDebt('" + clientId + "')"), 0);

		JSONArray list = sales.querySale(new JSONObject().put("CurPage", 1).put("PageSize", 20)).getJSONArray("Data");
		assertEquals(1, list.length());
		assertEquals("张三", list.getJSONObject(0).getString("ClientName"));
		JSONObject detail = sales.querySaleDetail(new JSONObject().put("SaleId", saleId)).getJSONObject("Data");
		assertEquals(2, detail.getJSONArray("SaleDetail").length());
		// RealPayAmt is the 10 paid at sale time, not the 25 total.
		assertEquals(10, detail.getDouble("RealPayAmt"), 0);
	}

	@Test
	public void aSaleWithNoProductOrNoClientIsRefused() throws Exception {
		// An empty line list is refused with the choose-product message.
		JSONObject noProduct = sale("张三", new JSONArray());
		assertFalse(noProduct.getBoolean("IsSuccess"));
		assertEquals("请选择商品", noProduct.getString("Message"));
		// A name made of one space counts as no client.
		JSONObject noClient = sale(" ", new JSONArray().put(line("p1", 1, 5)));
		assertEquals("请选择客户", noClient.getString("Message"));
		// Neither refused save touched stock, so apples stay at the seeded 10.
		assertEquals(10, number("stockOf('p1', 'w1')"), 0);
	}

	@Test
	public void voidingASaleBringsBackStockMoneyAndDebtAndCannotBeDoneTwice() throws Exception {
		String saleId = newSale();
		JSONObject voided = sales.removeSale(new JSONObject().put("SaleId", saleId));
		assertTrue(voided.getBoolean("IsSuccess"));
		// Voiding undoes everything newSale did: stock goes back to 10 and 20, the 10 paid leaves
		// the account (110 → 100), and the 15 owed is cleared.
		assertEquals(10, number("stockOf('p1', 'w1')"), 0);
		assertEquals(20, number("stockOf('p2', 'w1')"), 0);
		assertEquals(100, number("accountBalance('a1')"), 0);
		// Only one sale row exists, so queryOne over CP_Sale yields its client without knowing the
		// name.
		assertEquals(0, number("clientDebt((queryOne(\"select ClientId from CP_Sale\")).ClientId)"), 0);
		// A second void of the same id is refused with the already-voided message instead of
		// undoing the sale twice.
		assertEquals("该销售单已作废", sales.removeSale(new JSONObject().put("SaleId", saleId)).getString("Message"));
	}

	@Test
	public void theRestOfASaleIsPaidLater() throws Exception {
		String saleId = newSale();
		// checkCanPay succeeds while 15 of the 25 is still owed.
		assertTrue(sales.checkCanPay(new JSONObject().put("SaleId", saleId)).getBoolean("IsSuccess"));
		assertFalse(sales.updateSaleInfo(new JSONObject().put("SaleId", saleId).put("AccountId", "a1").put("RealAmt", "0")).getBoolean("IsSuccess"));
		// Paying the outstanding 15 lifts the account from 110 to 125 and clears the debt.
		assertTrue(sales.updateSaleInfo(new JSONObject().put("SaleId", saleId).put("AccountId", "a1").put("RealAmt", "15")).getBoolean("IsSuccess"));
		assertEquals(125, number("accountBalance('a1')"), 0);
		assertEquals(0, number("clientDebt((queryOne(\"select ClientId from CP_Sale\")).ClientId)"), 0);
		// Once the sale is paid in full, checkCanPay refuses with the already-paid message.
		assertEquals("该销售单已付清", sales.checkCanPay(new JSONObject().put("SaleId", saleId)).getString("Message"));
	}

	@Test
	public void saleReturnsBringTheProductsBackAndPayMoneyOutAndCanBeVoided() throws Exception {
		String saleId = newSale();
		// The sale's detail gives its client id and its line ids; a return line points at a sale
		// line through BusiDetailId.
		JSONObject sold = sales.querySaleDetail(new JSONObject().put("SaleId", saleId)).getJSONObject("Data");
		String clientId = sold.getString("ClientId");
		JSONObject apples = sold.getJSONArray("SaleDetail").getJSONObject(0);
		JSONArray tooMany = new JSONArray().put(new JSONObject().put("ProductId", "p1").put("ReturnCount", 4).put("ReturnPrice", 5)
				.put("BusiDetailId", apples.getString("Id")));
		// Returning 4 apples when 3 were sold exceeds the returnable amount and is refused.
		assertEquals("退货数量不能大于可退数量", saleReturn(saleId, clientId, tooMany, 0).getString("Message"));

		JSONArray two = new JSONArray().put(new JSONObject().put("ProductId", "p1").put("ReturnCount", 2).put("ReturnPrice", 5)
				.put("BusiDetailId", apples.getString("Id")));
		// Returns 2 apples at 5 (10 in total) and pays all 10 back from a1.
		JSONObject fromSale = saleReturn(saleId, clientId, two, 10);
		assertTrue(fromSale.toString(), fromSale.getBoolean("IsSuccess"));
		// Apples go to 7 + 2 = 9 and the account to 110 − 10 = 100.
		assertEquals(9, number("stockOf('p1', 'w1')"), 0);
		assertEquals(100, number("accountBalance('a1')"), 0);
		// The apple line now has 3 − 2 = 1 left to return.
		assertEquals(1, sales.querySaleDetail(new JSONObject().put("SaleId", saleId)).getJSONObject("Data")
				.getJSONArray("SaleDetail").getJSONObject(0).getDouble("NeedReturnCount"), 0);
		// A sale with a live return cannot be voided until that return is voided.
		assertEquals("该销售单已有退货，请先作废退货单", sales.removeSale(new JSONObject().put("SaleId", saleId)).getString("Message"));

		// This line has no BusiDetailId and the return is saved with an empty SaleId, so it stands
		// apart from any sale.
		JSONArray bananas = new JSONArray().put(new JSONObject().put("ProductId", "p2").put("ReturnCount", 1).put("ReturnPrice", 2.5));
		JSONObject onItsOwn = saleReturn("", clientId, bananas, 0);
		assertTrue(onItsOwn.getBoolean("IsSuccess"));
		// Bananas go to 16 + 1 = 17; nothing is paid back, so the 2.5 comes off the debt: 15 − 2.5
		// = 12.5.
		assertEquals(17, number("stockOf('p2', 'w1')"), 0);
		assertEquals(12.5, number("clientDebt('" + clientId + "')"), 0);
		assertEquals(2, sales.querySaleReturn(new JSONObject()).getJSONArray("Data").length());
		// The return detail reports the returned count under SaleCount: 2 apples.
		assertEquals(2, sales.querySaleReturnDetail(new JSONObject().put("ReturnId", fromSale.getString("Data"))).getJSONObject("Data")
				.getJSONArray("SaleDetail").getJSONObject(0).getDouble("SaleCount"), 0);

		// Voiding the return tied to the sale takes the 2 apples out again (9 → 7) and puts the 10
		// paid back into a1 (100 → 110).
		assertTrue(sales.removeSaleReturn(new JSONObject().put("ReturnId", fromSale.getString("Data"))).getBoolean("IsSuccess"));
		assertEquals(7, number("stockOf('p1', 'w1')"), 0);
		assertEquals(110, number("accountBalance('a1')"), 0);
		assertTrue(sales.removeSaleReturn(new JSONObject().put("ReturnId", onItsOwn.getString("Data"))).getBoolean("IsSuccess"));
		// After the standalone return is voided, no CP_Client_Receive row with that return's id
		// and WriteBack 0 remains.
		assertEquals(0, number("#query('select 1 from CP_Client_Receive where BusiId=? and WriteBack=0', { '"
				+ onItsOwn.getString("Data") + "' })"), 0);
		// A return without lines is refused.
		assertFalse(saleReturn("", clientId, new JSONArray(), 0).getBoolean("IsSuccess"));
	}

	/**
	 * The total is summed from the lines as count × price, for example 2 × 5 = 10 or 1 × 2.5 =
	 * 2.5, and sent both as the return total and as the amount due back; paidBack is what leaves
	 * the account.
	 */
	private JSONObject saleReturn(String saleId, String clientId, JSONArray lines, double paidBack) throws Exception {
		double total = 0;
		for (int i = 0; i < lines.length(); i++)
			total += lines.getJSONObject(i).getDouble("ReturnCount") * lines.getJSONObject(i).getDouble("ReturnPrice");
		return sales.saveSaleReturn(new JSONObject().put("SaleId", saleId).put("ClientId", clientId).put("WarehouseId", "w1")
				.put("ReturnDetail", lines).put("TotalAmt", total).put("ShouldReturnAmt", total).put("RealReturnAmt", paidBack)
				.put("AccountId", "a1").put("IsOpenIO", "0"));
	}

	@Test
	public void aSaleOrderIsAuditedTurnedIntoASaleAndClosedOnlyWithoutLiveSales() throws Exception {
		// The order names its client by id, so client k1 is inserted first.
		lua("insert('CP_Client_Info', 'ClientId', {ClientId = 'k1', ClientName = '李四', IsDel = 0})");
		assertEquals("请选择商品", orders.saveSaleOrder(new JSONObject().put("ClientId", "k1").put("ProductList", new JSONArray())).getString("Message"));
		JSONObject saved = orders.saveSaleOrder(new JSONObject().put("ClientId", "k1").put("SaleAmt", 25)
				.put("ProductList", new JSONArray().put(line("p1", 3, 5)).put(line("p2", 4, 2.5))));
		assertTrue(saved.toString(), saved.getBoolean("IsSuccess"));
		String orderId = saved.getString("Data");
		JSONObject row = orders.querySaleOrderList(new JSONObject()).getJSONArray("Data").getJSONObject(0);
		assertEquals("李四", row.getString("ClientName"));
		// A new order starts with AuditState 0.
		assertEquals(0, row.getInt("AuditState"));

		// Setting AuditState to 1 is answered with the audit-success message.
		assertEquals("审核成功", orders.setSaleAuditState(new JSONObject().put("SaleId", orderId).put("AuditState", "1")).getString("Message"));
		JSONObject order = orders.querySaleOrderById(new JSONObject().put("SaleId", orderId)).getJSONObject("Data");
		JSONArray lines = order.getJSONArray("SaleDetail");
		// Turns only the first order line into a sale (3 apples at 5, 15 in total, all paid),
		// linked through SaleOrderId and that line's OrderDetailId.
		JSONObject turned = sales.saveSale(new JSONObject().put("ClientName", "李四").put("WarehouseId", "w1").put("SaleOrderId", orderId)
				.put("SaleDetail", new JSONArray().put(line("p1", 3, 5).put("OrderDetailId", lines.getJSONObject(0).getString("Id"))))
				.put("TotalRealAmt", 15).put("RealAmt", 15).put("AccountId", "a1"));
		assertTrue(turned.getBoolean("IsSuccess"));
		order = orders.querySaleOrderById(new JSONObject().put("SaleId", orderId)).getJSONObject("Data");
		// With a sale made from it, the order's TurnSaleState is 1, and that sale's single line is
		// its one related detail.
		assertEquals(1, order.getInt("TurnSaleState"));
		assertEquals(1, orders.queryRelateSaleDetail(new JSONObject().put("SaleId", orderId)).getJSONArray("Data").length());
		// Writing the order back is refused while a live sale comes from it.
		assertFalse(orders.writeBackSaleOrder(new JSONObject().put("SaleId", orderId)).getBoolean("IsSuccess"));

		// Voiding that sale sets TurnSaleState back to 0, after which the order can be written
		// back, which the list shows as WriteBack 1.
		sales.removeSale(new JSONObject().put("SaleId", turned.getString("Data")));
		assertEquals(0, orders.querySaleOrderById(new JSONObject().put("SaleId", orderId)).getJSONObject("Data").getInt("TurnSaleState"));
		assertTrue(orders.writeBackSaleOrder(new JSONObject().put("SaleId", orderId)).getBoolean("IsSuccess"));
		assertEquals(1, orders.querySaleOrderList(new JSONObject()).getJSONArray("Data").getJSONObject(0).getInt("WriteBack"));
	}
}
