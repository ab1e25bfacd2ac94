/*
 * Checks stock counts, transfers, the stock list and the waiting in and out bills against a blank
 * account database that is rebuilt before each test. The setup follows the same steps as the sales
 * tests. openAccount registers a stockTest API that runs any Lua it is sent, and seeds warehouses
 * w1 and w2, apples and bananas with cost prices 2 and 3, and stock in w1 of 5 apples and 2
 * bananas. Each test drives a localdb business class and then reads stock back through stock(),
 * which asks the Lua stockOf for the count.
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

/** The stock rules of biz_stock.lua (counts, transfers, the stock query) through the localdb classes. */
@RunWith(RobolectricTestRunner.class)
public class StockRulesTest {

	/**
	 * Runs before every test, so each test starts from the copied empty database plus the same
	 * warehouses, products and stock.
	 */
	@Before
	public void openAccount() throws Exception {
		Activity activity = Screens.start(IntentActions.START_ACTION);
		AppSession.getInstance().setLoginInfo(new JSONObject().put("UserId", "u1").put("SOBId", "s1")
				.put("ContactId", "c1").put("UserName", "店长"));
		DbConfig.init(activity);
		// Replaces the database file with the empty asset, so no rows carry over between tests.
		copy(activity, "joyin_empty.db", DBHelper.getDbFilePath());
		copy(activity, AppConstants.LUA_FILE_NAME, DbConfig.rootPath + AppConstants.LUA_FILE_NAME);
		DBHelper.clearDB();
		LuaUtil.initLua();
		LuaUtil.initLuaDB();
		// Registers stockTest, which loads p.Code as a Lua chunk, runs it and wraps its return
		// value in ok for lua() to read.
		Screens.lua("api('stockTest', function(p) return ok(load(p.Code)()) end)");
		// Both warehouses and both products are seeded with IsDel 0; only w1 gets stock: 5 apples
		// and 2 bananas.
		lua("insert('cp_warehouse', 'WarehouseId', {WarehouseId = 'w1', WarehouseSimpleName = '总仓', IsDel = 0})"
				+ " insert('cp_warehouse', 'WarehouseId', {WarehouseId = 'w2', WarehouseSimpleName = '门店仓', IsDel = 0})"
				+ " insert('CP_Product_Info', 'ProductId', {ProductId = 'p1', ProductName = '苹果', ProductCode = 'A1', CostPrice = 2, IsDel = 0})"
				+ " insert('CP_Product_Info', 'ProductId', {ProductId = 'p2', ProductName = '香蕉', ProductCode = 'B1', CostPrice = 3, IsDel = 0})"
				+ " changeStock('w1', 'p1', 5) changeStock('w1', 'p2', 2)");
	}

	/**
	 * Streams an asset to a file in 8192-byte chunks and writes only the n bytes of each read,
	 * stopping when read returns -1.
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

	private static JSONObject lua(String code) throws Exception {
		// The Lua chunk's return value comes back under Data.
		return LuaUtil.excuteLuaMethod(new JSONObject().put("Code", code), "stockTest", "stock_test_result", "");
	}

	/**
	 * Takes the warehouse first but passes it to stockOf second, because stockOf takes the product
	 * and then the warehouse.
	 */
	private static double stock(String warehouseId, String productId) throws Exception {
		return lua("return stockOf('" + productId + "', '" + warehouseId + "')").getDouble("Data");
	}

	/**
	 * Builds a two-line product list, apples then bananas, under the given count key, with the
	 * counts as strings.
	 */
	private static JSONArray items(String countKey, String p1, String p2) throws Exception {
		return new JSONArray().put(new JSONObject().put("ProductId", "p1").put(countKey, p1))
				.put(new JSONObject().put("ProductId", "p2").put(countKey, p2));
	}

	@Test
	public void aDraftCountLeavesStockAndFinishingItSetsTheCountedAmountsAndAVoidPutsThemBack() throws Exception {
		InventoryCountsLDBusiness counts = new InventoryCountsLDBusiness();
		// TakingState "1" saves the count as a draft: the counted 3 and 4 are stored, but apple
		// stock keeps its 5.
		JSONObject draft = counts.addInventoryCounts(new JSONObject().put("WarehouseId", "w1").put("TakingState", "1")
				.put("ProductList", items("TakRealCount", "3", "4")));
		assertTrue(draft.getBoolean("IsSuccess"));
		assertEquals(5, stock("w1", "p1"), 0);
		// The bill id is what lets the next call finish this same draft.
		String id = draft.getJSONObject("Data").getString("TakBillId");

		// Saving again with the draft's TakBillId and TakingState "2" finishes it. Stock is set to
		// the counted amounts rather than added to, so apples go 5 → 3 and bananas 2 → 4.
		JSONObject done = counts.addInventoryCounts(new JSONObject().put("TakBillId", id).put("WarehouseId", "w1")
				.put("TakingState", "2").put("ProductList", items("TakRealCount", "3", "4")));
		assertTrue(done.getBoolean("IsSuccess"));
		assertEquals(3, stock("w1", "p1"), 0);
		assertEquals(4, stock("w1", "p2"), 0);
		JSONArray list = counts.queryInventoryList(new JSONObject().put("CurPage", 1).put("PageSize", 20)).getJSONArray("Data");
		// Only one bill is listed, so finishing reused the draft rather than adding a second bill.
		assertEquals(1, list.length());
		// The list names the first product and the number of products on the bill.
		assertEquals("苹果等2种商品", list.getJSONObject(0).getString("ProductName"));

		// writeBack voids the finished count and restores the earlier 5 and 2.
		assertTrue(counts.writeBack(new JSONObject().put("TakBillId", id)).getBoolean("IsSuccess"));
		assertEquals(5, stock("w1", "p1"), 0);
		assertEquals(2, stock("w1", "p2"), 0);
	}

	@Test
	public void aCountNeedsAWarehouseAndProductsAndProductsThatExist() throws Exception {
		InventoryCountsLDBusiness counts = new InventoryCountsLDBusiness();
		// The refusals are checked in turn: no warehouse, then no products, then a product id p9
		// that no row has.
		JSONObject noWarehouse = counts.addInventoryCounts(new JSONObject().put("WarehouseId", "").put("TakingState", "2")
				.put("ProductList", items("TakRealCount", "1", "1")));
		assertFalse(noWarehouse.getBoolean("IsSuccess"));
		assertEquals("请选择盘点仓库", noWarehouse.getString("Message"));
		JSONObject noProduct = counts.addInventoryCounts(new JSONObject().put("WarehouseId", "w1").put("TakingState", "1")
				.put("ProductList", new JSONArray()));
		assertEquals("请选择盘点商品", noProduct.getString("Message"));
		JSONObject missing = counts.addInventoryCounts(new JSONObject().put("WarehouseId", "w1").put("TakingState", "2")
				.put("ProductList", new JSONArray().put(new JSONObject().put("ProductId", "p9").put("TakRealCount", "1"))));
		assertFalse(missing.getBoolean("IsSuccess"));
		assertEquals("商品不存在", missing.getString("Message"));
	}

	@Test
	public void aCountedSerialNumberKeptForAnotherProductIsNamed() throws Exception {
		// SN001 is recorded for bananas (p2).
		lua("insert('CP_Product_SerialNo', 'SerialId', {SerialId = 'n1', SerialNo = 'SN001', ProductId = 'p2', SerialState = 0})");
		// Asks about serials counted for apples; SN001 is held by another product, and SN009
		// appears in no row.
		JSONObject taken = new InventoryCountsLDBusiness().queryInventorySnExist(new JSONObject().put("ProductId", "p1")
				.put("SnList", new JSONArray().put(new JSONObject().put("SerialNo", "SN001")).put(new JSONObject().put("SerialNo", "SN009"))));
		// SnExist 1 flags a clash, and the message names only SN001.
		assertEquals(1, taken.getJSONObject("Data").getInt("SnExist"));
		assertEquals("SN001", taken.getJSONObject("Data").getString("SnExistListMessage"));
	}

	@Test
	public void aTransferMovesStockBetweenTwoWarehousesAndItsVoidMovesItBack() throws Exception {
		TransferLDBusiness transfers = new TransferLDBusiness();
		// Moves 2 apples and 1 banana from w1 to w2.
		JSONObject saved = transfers.saveTransfer(new JSONObject().put("OutWarehouseId", "w1").put("InWarehouseId", "w2")
				.put("TransferDetail", items("TranCount", "2", "1")));
		assertTrue(saved.getBoolean("IsSuccess"));
		// w1 apples go to 5 − 2 = 3; w2, which had nothing, gets 2 apples and 1 banana.
		assertEquals(3, stock("w1", "p1"), 0);
		assertEquals(2, stock("w2", "p1"), 0);
		assertEquals(1, stock("w2", "p2"), 0);
		String id = saved.getJSONObject("Data").getString("TranId");
		// Both lines are kept in the transfer's detail.
		assertEquals(2, transfers.transferDetail(new JSONObject().put("TranId", id)).getJSONObject("Data")
				.getJSONArray("TranDetail").length());

		// Voiding the transfer reverses it: w1 goes back to 5 apples and w2 to 0.
		assertTrue(transfers.removeTransfer(new JSONObject().put("TranId", id)).getBoolean("IsSuccess"));
		assertEquals(5, stock("w1", "p1"), 0);
		assertEquals(0, stock("w2", "p1"), 0);
	}

	@Test
	public void aTransferRefusesOneWarehouseAndMoreThanTheStock() throws Exception {
		TransferLDBusiness transfers = new TransferLDBusiness();
		// A transfer with the same warehouse on both sides is refused.
		JSONObject same = transfers.saveTransfer(new JSONObject().put("OutWarehouseId", "w1").put("InWarehouseId", "w1")
				.put("TransferDetail", items("TranCount", "1", "1")));
		assertEquals("调出仓库和调入仓库不能相同", same.getString("Message"));
		// Turns off negative stock in the system config, so the stock check on the next transfer
		// applies.
		lua("exec(\"update cp_sys_config set ConfigValue='0' where ConfigCode='IsAllowNegativeInventory'\")");
		// Asks for 9 bananas while w1 holds 2; the refusal names the product that is short.
		JSONObject tooMuch = transfers.saveTransfer(new JSONObject().put("OutWarehouseId", "w1").put("InWarehouseId", "w2")
				.put("TransferDetail", items("TranCount", "1", "9")));
		assertFalse(tooMuch.getBoolean("IsSuccess"));
		assertEquals("香蕉库存不足", tooMuch.getString("Message"));
		// The apple line fit but was not moved either, because the whole transfer is refused.
		assertEquals(5, stock("w1", "p1"), 0);
	}

	@Test
	public void theStockQueryListsEachProductsStockInTheWarehouse() throws Exception {
		JSONArray rows = new ProductLDBusiness().queryStockProductList(new JSONObject().put("WarehouseId", "w1")
				.put("SearchKey", "").put("CurPage", 1).put("PageSize", 20)).getJSONArray("Data");
		assertEquals(2, rows.length());
		// The test does not fix the row order, so the apple row is picked by its id.
		JSONObject apple = "p1".equals(rows.getJSONObject(0).getString("ProductId")) ? rows.getJSONObject(0) : rows.getJSONObject(1);
		assertEquals("苹果", apple.getString("ProductName"));
		assertEquals(5, apple.getDouble("StockCount"), 0);
		// StockAmt is count × cost price: 5 × 2 = 10.
		assertEquals(10, apple.getDouble("StockAmt"), 0);
	}

	@Test
	public void aPurchaseAndASaleMadeWithTheInOutSwitchOnWaitForTheirInAndOut() throws Exception {
		// Seeds purchase b1 and sale s1 with IsRealTimeIO 0 and IOState 1, each with one line, and
		// sale s2 with IsRealTimeIO 1 and IOState 0.
		lua("insert('CP_Buy', 'BuyId', {BuyId = 'b1', BuyNo = 'JHD001', WarehouseId = 'w1', IsRealTimeIO = 0, IOState = 1, WriteBack = 0, IsDel = 0, CreateDate = now()})"
				+ " insert('CP_Buy_Detail', 'Id', {Id = 'bd1', BuyId = 'b1', ProductId = 'p1', BuyCount = 4})"
				+ " insert('CP_Sale', 'SaleId', {SaleId = 's1', SaleNo = 'XSD001', WarehouseId = 'w1', IsRealTimeIO = 0, IOState = 1, WriteBack = 0, IsDel = 0, CreateDate = now()})"
				+ " insert('CP_Sale_Detail', 'Id', {Id = 'sd1', SaleId = 's1', ProductId = 'p2', SaleCount = 1})"
				+ " insert('CP_Sale', 'SaleId', {SaleId = 's2', SaleNo = 'XSD002', WarehouseId = 'w1', IsRealTimeIO = 1, IOState = 0, WriteBack = 0, IsDel = 0, CreateDate = now()})");
		// The in list filtered with IOState "0" returns only b1, with its purchase number and
		// BusiType 3.
		JSONArray in = new IOInLDBusiness().queryIOInList(new JSONObject().put("IOState", "0")).getJSONArray("Data");
		assertEquals(1, in.length());
		assertEquals("JHD001", in.getJSONObject(0).getString("BusiNo"));
		assertEquals(3, in.getJSONObject(0).getInt("BusiType"));
		// The out list with the same filter returns only s1; s2 is not listed.
		JSONArray out = new IOOutLDBusiness().queryIOOutList(new JSONObject().put("IOState", "0")).getJSONArray("Data");
		assertEquals(1, out.length());
		assertEquals("XSD001", out.getJSONObject(0).getString("BusiNo"));
		assertEquals(0, new IOOutLDBusiness().queryIOOutList(new JSONObject().put("IOState", "1")).getJSONArray("Data").length());
		// the list's filter names a sale 3 and a purchase return 2
		assertEquals(1, new IOOutLDBusiness().queryIOOutList(new JSONObject().put("IOState", "0").put("BusiType", "3")).getJSONArray("Data").length());
		assertEquals(0, new IOOutLDBusiness().queryIOOutList(new JSONObject().put("IOState", "0").put("BusiType", "2")).getJSONArray("Data").length());
		// Sending out 2 on a line sold as 1 exceeds what remains to go out, so it is refused and
		// banana stock stays at 2.
		JSONObject tooMuch = new IOOutLDBusiness().iOOutSave(new JSONObject().put("IOId", "s1").put("ProductList", new JSONArray()
				.put(new JSONObject().put("Id", "sd1").put("IOCount", 2))));
		assertEquals("数量不能大于未出库数量。", tooMuch.getString("Message"));
		assertEquals(2, stock("w1", "p2"), 0);
	}

	@Test
	public void aWaitingPurchaseComesInPartThenTheRestAndAVoidTakesItOutAgainItsStateFollowing() throws Exception {
		// A waiting purchase of 4 apples and 3 bananas.
		lua("insert('CP_Buy', 'BuyId', {BuyId = 'b1', BuyNo = 'JHD001', WarehouseId = 'w1', IsRealTimeIO = 0, IOState = 1, WriteBack = 0, IsDel = 0, CreateDate = now()})"
				+ " insert('CP_Buy_Detail', 'Id', {Id = 'bd1', BuyId = 'b1', ProductId = 'p1', BuyCount = 4})"
				+ " insert('CP_Buy_Detail', 'Id', {Id = 'bd2', BuyId = 'b1', ProductId = 'p2', BuyCount = 3})");
		IOInLDBusiness io = new IOInLDBusiness();
		// The first receipt takes 1 of the 4 apples and all 3 bananas, so apples go to 5 + 1 = 6
		// and bananas to 2 + 3 = 5.
		JSONObject first = io.iOInSave(new JSONObject().put("IOId", "b1").put("ProductList", new JSONArray()
				.put(new JSONObject().put("Id", "bd1").put("IOCount", 1)).put(new JSONObject().put("Id", "bd2").put("IOCount", 3))));
		assertTrue(first.toString(), first.getBoolean("IsSuccess"));
		assertEquals(6, stock("w1", "p1"), 0);
		assertEquals(5, stock("w1", "p2"), 0);
		// The purchase is still listed, with IOState 1, while 3 apples remain.
		assertEquals(1, io.queryIOInList(new JSONObject().put("IOState", "0")).getJSONArray("Data").getJSONObject(0).getInt("IOState"));

		// Only 3 apples remain, so receiving 4 is refused.
		JSONObject tooMuch = io.iOInSave(new JSONObject().put("IOId", "b1").put("ProductList", new JSONArray()
				.put(new JSONObject().put("Id", "bd1").put("IOCount", 4))));
		assertEquals("数量不能大于未入库数量。", tooMuch.getString("Message"));
		// Receiving the remaining 3 brings apples to 9, takes the purchase off the waiting list
		// and sets its IOState to 0.
		JSONObject rest = io.iOInSave(new JSONObject().put("IOId", "b1").put("ProductList", new JSONArray()
				.put(new JSONObject().put("Id", "bd1").put("IOCount", 3))));
		assertTrue(rest.getBoolean("IsSuccess"));
		assertEquals(9, stock("w1", "p1"), 0);
		assertEquals(0, io.queryIOInList(new JSONObject().put("IOState", "0")).getJSONArray("Data").length());
		assertEquals(0, lua("return queryOne('select IOState from CP_Buy where BuyId=?', {'b1'}).IOState").getInt("Data"));

		// The second receipt's Data carries its own IOId. Writing back that receipt takes its 3
		// apples out again (9 → 6), lists the purchase as waiting again and sets its IOState to 2,
		// while the first receipt still stands.
		String restId = rest.getJSONObject("Data").getString("IOId");
		assertTrue(io.iOInWriteBack(new JSONObject().put("IOId", restId)).getBoolean("IsSuccess"));
		assertEquals(6, stock("w1", "p1"), 0);
		assertEquals(1, io.queryIOInList(new JSONObject().put("IOState", "0")).getJSONArray("Data").length());
		assertEquals(2, lua("return queryOne('select IOState from CP_Buy where BuyId=?', {'b1'}).IOState").getInt("Data"));
	}
}
