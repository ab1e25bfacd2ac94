/*
 * Checks the report queries of the business script on bills dated today in a new account. Before
 * each test, openAccount() rebuilds the database and logs in user u1. writeBase() then registers a
 * script API that runs given script code and uses it to insert the BASE rows. writeBills() saves a
 * purchase, and sell() a sale and its return, through the same business classes the screens use.
 * Each test reads purchase, sale, stock and profit reports over a period() of dates and checks the
 * quantities, amounts and running balances these bills give. The setup helpers are public static.
 */
package com.obbedor.wise.seller.localdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

/**
 * The report queries of biz_reports.lua on today's bills in a fresh account (openAccountWithBills; its user u1 comes
 * from the login answer).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportQueriesTest {

	/**
	 * The account's base rows: a warehouse (of the user's branch), two products counted in 个, a client and a cash account (the supplier
	 * 果园 comes with the purchase).
	 */
	public static final String BASE = "insert('cp_warehouse', 'WarehouseId', {WarehouseId = 'w1', WarehouseName = '主仓库', WarehouseSimpleName = '主仓库', IsDel = 0, IsStop = 0})"
			+ " insert('CP_UnitSetting', 'UnitId', {UnitId = 'n1', UnitName = '个', IsDecimal = 0})"
			+ " insert('CP_Product_Info', 'ProductId', {ProductId = 'p1', ProductName = '苹果', ProductCode = 'SP001', ProductUnit = 'n1', CostPrice = 3, SalePrice = 5, CurStockCount = 0})"
			+ " insert('CP_Product_Info', 'ProductId', {ProductId = 'p2', ProductName = '梨', ProductCode = 'SP002', ProductUnit = 'n1', CostPrice = 2, SalePrice = 4, CurStockCount = 0})"
			+ " insert('CP_Client_Info', 'ClientId', {ClientId = 'c1', ClientName = '张三'})"
			+ " insert('CP_Account', 'AccountId', {AccountId = 'a1', AccountName = '现金', InitAmt = 1000, CurAmt = 1000})";

	/** The base rows (BASE) in the open account, its warehouse in the user's branch. */
	public static void writeBase() throws Exception {
		// The reportTest API loads the Code parameter as a script chunk, runs it and wraps its
		// result with ok; the call below depends on it being registered first.
		Screens.lua("api('reportTest', function(p) return ok(load(p.Code)()) end)");
		// The branch comes from the session that openAccount logged in.
		String branchId = AppSession.getInstance().getBranchId();
		// The replacement hooks on the text "IsStop = 0", which appears only in the warehouse row
		// of BASE, so only the warehouse gets the user's BranchId.
		LuaUtil.excuteLuaMethod(new JSONObject().put("Code", BASE.replace("IsStop = 0", "IsStop = 0, BranchId = '" + branchId + "'")),
				"reportTest", "report_test_result", "");
	}

	/**
	 * The sale of 4 苹果 at 5 to 张三 late today (23:58) from the warehouse and the return of one (23:59), saved by the sale
	 * screens' business (SaleLDBusiness.saveSale and saveSaleReturn).
	 */
	public static void sell(String warehouseId) throws Exception {
		String branchId = AppSession.getInstance().getBranchId();
		// Sells 4 apples at 5 to the client by name, 20 paid in full into a1. The sale's id comes
		// back as Data for the return.
		JSONObject sale = check(new SaleLDBusiness().saveSale(new JSONObject().put("BranchId", branchId).put("ClientName", "张三")
				.put("WarehouseId", warehouseId).put("AccountId", "a1").put("SaleDate", TODAY + " 23:58:00").put("TotalRealAmt", "20")
				.put("RealAmt", "20").put("SaleDetail", new JSONArray().put(line("Sale", "p1", "4", "5")))));
		// Returns 1 of the apples at 5 against that sale. At 23:58 and 23:59, both bills come
		// after every other bill the tests save today.
		check(new SaleLDBusiness().saveSaleReturn(new JSONObject().put("BranchId", branchId).put("ClientId", "c1")
				.put("WarehouseId", warehouseId).put("SaleId", sale.getString("Data")).put("AccountId", "a1")
				.put("ReturnDate", TODAY + " 23:59:00").put("TotalAmt", "5").put("RealReturnAmt", "5")
				.put("ReturnDetail", new JSONArray().put(line("Return", "p1", "1", "5")))));
	}

	/**
	 * Today's bills: the purchase of 10 苹果 at 3 and 5 梨 at 2 from 果园 at nine into w1 (BuyLDBusiness.saveBuy, the purchase
	 * screen's business), then the sale and its return (sell).
	 */
	public static void writeBills() throws Exception {
		// The base rows must come first, because the purchase needs warehouse w1, the products,
		// unit n1 and account a1.
		writeBase();
		// Buys 10 × 3 + 5 × 2 = 40, paid in full. The supplier is given by name, since it is not
		// among the BASE rows.
		check(new BuyLDBusiness().saveBuy(new JSONObject().put("BranchId", AppSession.getInstance().getBranchId()).put("WarehouseId", "w1")
				.put("AccountId", "a1").put("SupplierId", "果园").put("BuyDate", TODAY + " 09:00:00").put("OtherAmt", "0").put("RealPayAmt", "40")
				.put("IsOpenIO", "0").put("BuyDetail", new JSONArray().put(line("Buy", "p1", "10", "3")).put(line("Buy", "p2", "5", "2")))));
		sell("w1");
	}

	/** A fresh account (openAccount) with today's bills (writeBills). */
	public static void openAccountWithBills() throws Exception {
		openAccount();
		writeBills();
	}

	private static JSONObject check(JSONObject answer) {
		// optBoolean gives false when IsSuccess is missing, so such an answer also fails; the
		// error carries the whole answer so a setup failure shows its message.
		if (!answer.optBoolean("IsSuccess"))
			throw new AssertionError(answer.toString());
		return answer;
	}

	/**
	 * kind becomes the prefix of the count and price fields, for example BuyCount and BuyPrice or
	 * ReturnCount and ReturnPrice.
	 */
	private static JSONObject line(String kind, String productId, String count, String price) throws Exception {
		return new JSONObject().put("ProductId", productId).put("ProductUnit", "n1").put("UnitRatio", "1")
				.put(kind + "Count", count).put(kind + "Price", price).put("TaxRate", "0");
	}


	@Before
	public void accountWithBills() throws Exception {
		// Each test gets a new database with the purchase, sale and return of today.
		openAccountWithBills();
	}

	/** A fresh account database of user u1 (店长) with the business script loaded. */
	public static Activity openAccount() throws Exception {
		// The same steps as in the money tests' setup, but without seeding accounts; the activity
		// is returned for callers that need a context.
		Activity activity = Screens.start(IntentActions.START_ACTION);
		AppSession.getInstance().setLoginInfo(new JSONObject().put("UserId", "u1").put("SOBId", "s1")
				.put("ContactId", "c1").put("UserName", "店长").put("IsAdmin", true));
		DbConfig.init(activity);
		// FileOutputStream truncates the existing database file, so earlier tests leave nothing
		// behind.
		copy(activity, "joyin_empty.db", DBHelper.getDbFilePath());
		copy(activity, AppConstants.LUA_FILE_NAME, DbConfig.rootPath + AppConstants.LUA_FILE_NAME);
		DBHelper.clearDB();
		LuaUtil.initLua();
		LuaUtil.initLuaDB();
		return activity;
	}

	private static void copy(Activity activity, String asset, String path) throws Exception {
		// Streams the asset in 8 KiB chunks and writes only the bytes each read returned.
		InputStream in = activity.getAssets().open(asset);
		OutputStream out = new FileOutputStream(new File(path));
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		out.close();
		in.close();
	}

	/**
	 * Formatted once, when the class loads, in the default time zone; the bill times are appended
	 * to it.
	 */
	static final String TODAY = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());

	private static JSONObject period(String start, String end) throws Exception {
		// Blank branch and warehouse ids, on the first page of 20 rows.
		return new JSONObject().put("StartDate", start).put("EndDate", end).put("BranchId", "").put("WarehouseId", "")
				.put("CurPage", 1).put("PageSize", 20);
	}

	@Test
	public void purchasesAreSummedByProductAndSupplier() throws Exception {
		// buytotal counts quantities, 10 apples + 5 pears = 15, and the top product and supplier
		// are the apple and 果园.
		JSONObject data = new BuyLDBusiness().queryProductBuyReport(period(TODAY, TODAY)).getJSONObject("Data");
		assertEquals(15, data.getJSONObject("BuyObj").getDouble("buytotal"), 0);
		assertEquals("苹果", data.getJSONObject("ProductObj").getString("productname"));
		assertEquals("果园", data.getJSONObject("SupplierObj").getString("suppliername"));
		// The first seven characters of TODAY give the year and month, so this report covers the
		// current month. Its first product row is the apple at 10 × 3 = 30.
		JSONArray products = new BuyLDBusiness().queryBuyReportListData(period(TODAY.substring(0, 7), TODAY.substring(0, 7)).put("ReportType", "1"))
				.getJSONObject("Data").getJSONArray("ProductList");
		assertEquals(2, products.length());
		assertEquals(30, products.getJSONObject(0).getDouble("BuyAmt"), 0);
		// The supplier's id is looked up by name because the purchase created it. Its one bill has
		// the purchase's amount of 40.
		JSONArray bills = new BuyLDBusiness().queryProductBuyDetailReport(period("", "").put("DetailType", "0")
				.put("SupplierId", DBHelper.queryJSONObject("select SupplierId from CP_Supplier_Info where SupplierName='果园'", null).getString("SupplierId")))
				.getJSONObject("Data").getJSONArray("BillList");
		assertEquals(1, bills.length());
		assertEquals(40, bills.getJSONObject(0).getDouble("Amt"), 0);
	}

	@Test
	public void salesCountReturnsAndProfit() throws Exception {
		JSONObject sale = new SaleLDBusiness().queryProductSaleReport(period(TODAY, TODAY)).getJSONObject("Data")
				.getJSONObject("SaleObj");
		// Only the sale counts as a bill here; its return does not.
		assertEquals(1, sale.getDouble("salesitems"), 0); // the sale bills
		// Sales money is net of the return: 20 − 5 = 15. The profit takes 3 apples at cost price
		// 3: 15 − 9 = 6.
		assertEquals(15, sale.getDouble("salesmoney"), 0);
		assertEquals(6, sale.getDouble("salesgrossprofit"), 0);
		assertEquals("张三", sale.getString("clientname"));
		JSONObject lines = new SaleLDBusiness().queryProductSaleDetailReport(period("", "").put("DetailType", "0").put("ProductId", "p1"))
				.getJSONObject("Data");
		// The apple's sale details list both the sale and its return.
		assertEquals(2, lines.getJSONArray("BillList").length());
	}

	@Test
	public void stockRunningKeepsTheBalanceAfterEachBill() throws Exception {
		// The apple's running list puts the newest bill first: after the return it stands at 10 −
		// 4 + 1 = 7, and after the sale at 6.
		JSONArray running = new ProductLDBusiness().queryInventoryDetail(period("", "").put("ProductId", "p1"))
				.getJSONObject("Data").getJSONArray("BillList");
		assertEquals(3, running.length());
		assertEquals("销售退货单", running.getJSONObject(0).getString("OperateType"));
		assertEquals(7, running.getJSONObject(0).getDouble("StockCount"), 0);
		assertEquals(6, running.getJSONObject(1).getDouble("StockCount"), 0);
		// 2 梨 bought to wait for an in record move at the record, not at the purchase; 3 borrowed move at once
		String waiting = check(new BuyLDBusiness().saveBuy(new JSONObject().put("BranchId", AppSession.getInstance().getBranchId()).put("WarehouseId", "w1")
				.put("SupplierId", "果园").put("BuyDate", TODAY + " 10:00:00").put("RealPayAmt", "0").put("IsOpenIO", "1")
				.put("BuyDetail", new JSONArray().put(line("Buy", "p2", "2", "2"))))).getString("Data");
		// The in record names the purchase by IOId and its detail line by that line's Id, taking
		// in all 2 pears.
		check(new IOInLDBusiness().iOInSave(new JSONObject().put("IOId", waiting).put("IODate", TODAY + " 11:00:00").put("ProductList", new JSONArray()
				.put(new JSONObject().put("Id", DBHelper.queryJSONObject("select Id from CP_Buy_Detail where BuyId=?", new String[] { waiting }).getString("Id"))
				.put("IOCount", "2")))));
		// Borrowing 3 pears from the supplier adds to stock as soon as it is saved.
		check(new BorrowInLDBusiness().saveBorrowIn(new JSONObject().put("ContactId", "c1").put("SOBId", "s1").put("LendUser", "u1").put("CreateUserId", "u1")
				.put("CSId", "果园").put("WarehouseId", "w1").put("LendNo", "JRD001").put("LendDate", TODAY + " 12:00:00").put("snJSONArray", new JSONArray())
				.put("LendDetail", new JSONArray().put(new JSONObject().put("ProductId", "p2").put("ProductUnit", "n1").put("BuyPrice", "2").put("BuyCount", "3").put("BuyAmt", "6")))));
		JSONArray pears = new ProductLDBusiness().queryInventoryDetail(period("", "").put("ProductId", "p2")).getJSONObject("Data").getJSONArray("BillList");
		// The list shows the borrow, the in record and the morning purchase, but no row for the
		// held purchase itself. The newest balance is 5 + 2 + 3 = 10, and the in record's row
		// carries OperateFlag 1.
		assertEquals("借入单 入库单 进货单", pears.getJSONObject(0).getString("OperateType") + " " + pears.getJSONObject(1).getString("OperateType")
				+ " " + pears.getJSONObject(2).getString("OperateType"));
		assertEquals(3, pears.length());
		assertEquals(10, pears.getJSONObject(0).getDouble("StockCount"), 0);
		assertEquals(1, pears.getJSONObject(1).getInt("OperateFlag"));
		// The dates compare as text, so a start of today plus " 23:5" falls just before the sale.
		// The apple thus opens at the 10 bought, takes in 1 from the return and sends out 4 in the
		// sale.
		JSONObject state = new ProductLDBusiness().queryStockStateData(period(TODAY + " 23:5", TODAY).put("ClassId", "").put("Keyword", "苹果"))
				.getJSONObject("Data");
		JSONObject apple = state.getJSONArray("ProductList").getJSONObject(0);
		assertEquals(10, apple.getDouble("InitStockCount"), 0);
		assertEquals(1, apple.getDouble("InStockCount"), 0);
		assertEquals(4, apple.getDouble("OutStockCount"), 0);
	}

	@Test
	public void aRangeWithoutBillsIsEmptyAndABackwardRangeIsRefused() throws Exception {
		// A range in a past year with no bills answers with an empty DataList rather than a
		// refusal.
		JSONObject empty = new SaleLDBusiness().queryProductSaleListReport(period("2025-01-01", "2025-01-31").put("ReportType", "0"));
		assertEquals(0, empty.getJSONObject("Data").getJSONArray("DataList").length());
		// A start date after the end date is refused with a message.
		JSONObject backward = new CommonLDBusiness().queryProfitReportData(period("2026-12-31", "2026-12-01"));
		assertFalse(backward.getBoolean("IsSuccess"));
		assertEquals("开始日期不能晚于结束日期", backward.getString("Message"));
		// DetailType 1 needs a product, so an empty ProductId is refused.
		JSONObject noProduct = new BuyLDBusiness().queryProductBuyDetailReport(period("", "").put("DetailType", "1").put("ProductId", ""));
		assertEquals("请选择商品", noProduct.getString("Message"));
	}
}
