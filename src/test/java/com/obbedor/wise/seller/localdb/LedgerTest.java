/*
 * Each test runs the shared ledger functions of the business script on a fresh account database,
 * prepared by the same ordered setup of screen, session, paths, copied files and Lua. Setup
 * registers an api that loads and runs any code string, so a test calls ledger functions by name
 * through lua(). Test assertions then compare each answer's Data with the rows read directly
 * through row(). The tests cover stock, account money and client or supplier debt moves, rollback
 * of a failing SQL batch, and bill-number generation.
 */
package com.obbedor.wise.seller.localdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shared ledger rules of biz_ledger.lua, run through LuaUtil on a fresh account database. */
@RunWith(RobolectricTestRunner.class)
public class LedgerTest {

	/**
	 * Runs before every test, so rows inserted by one test are gone in the next.
	 */
	@Before
	public void openAccount() throws Exception {
		Activity activity = Screens.start(IntentActions.START_ACTION);
		AppSession.getInstance().setLoginInfo(new JSONObject().put("UserId", "u1").put("SOBId", "s1")
				.put("ContactId", "c1").put("UserName", "店长"));
		DbConfig.init(activity);
		copy(activity, "joyin_empty.db", DBHelper.getDbFilePath());
		copy(activity, AppConstants.LUA_FILE_NAME, DbConfig.rootPath + AppConstants.LUA_FILE_NAME);
		DBHelper.clearDB();
		LuaUtil.initLua();
		LuaUtil.initLuaDB();
		// load compiles p.Code and runs it, and ok wraps its return as Data; code without return
		// answers ok with no value.
		Screens.lua("api('ledgerTest', function(p) return ok(load(p.Code)()) end)");
	}

	private static void copy(Activity activity, String asset, String path) throws Exception {
		InputStream in = activity.getAssets().open(asset);
		OutputStream out = new FileOutputStream(new File(path));
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		out.close();
		in.close();
	}

	/** Runs Lua code in the business script and answers its answer ({IsSuccess, Message, Data}). */
	private static JSONObject lua(String code) throws Exception {
		// The answer comes back as a JSON object, and tests read Data, IsSuccess or Message from
		// it.
		return LuaUtil.excuteLuaMethod(new JSONObject().put("Code", code), "ledgerTest", "ledger_test_result", "");
	}

	/**
	 * Gives the first matching row, or null when none matches, which the rollback test relies on.
	 */
	private static JSONObject row(String sql) {
		return DBHelper.queryJSONObject(sql, null);
	}

	@Test
	public void stockMovesChangeWarehouseAndProductCountsAndStopBelowZeroWhenNotAllowed() throws Exception {
		lua("insert('CP_Product_Info', 'ProductId', {ProductId = 'p1', ProductName = '苹果', CurStockCount = 0})");
		// From 0, +5 gives 5 and then −2 gives 3; each call answers the new count.
		assertEquals(5, lua("return changeStock('w1', 'p1', 5)").getDouble("Data"), 0);
		assertEquals(3, lua("return changeStock('w1', 'p1', -2)").getDouble("Data"), 0);
		assertEquals(3, row("select StockCount from CP_WarehouseProductStockCount where WarehouseId='w1' and ProductId='p1'").getDouble("StockCount"), 0);
		// One move updates both the warehouse row and the product's CurStockCount.
		assertEquals(3, row("select CurStockCount from CP_Product_Info where ProductId='p1'").getDouble("CurStockCount"), 0);
		assertEquals(3, lua("return stockOf('p1', 'w1')").getDouble("Data"), 0);
		// Two moves on the same warehouse and product leave exactly one version row for that
		// table.
		assertTrue(row("select count(*) as N from CP_Data_Version_M where TableName='cp_warehouseproductstockcount'").getInt("N") == 1);

		// With negative stock turned off, 3 − 4 = −1 is refused with a message naming the product,
		// and the stock stays 3.
		lua("exec(\"update cp_sys_config set ConfigValue='0' where ConfigCode='IsAllowNegativeInventory'\")");
		JSONObject refused = lua("return changeStock('w1', 'p1', -4)");
		assertFalse(refused.getBoolean("IsSuccess"));
		assertEquals("苹果库存不足", refused.getString("Message"));
		assertEquals(3, lua("return stockOf('p1', 'w1')").getDouble("Data"), 0);
	}

	@Test
	public void moneyMovesAreRecordedAndMoveTheAccountBalance() throws Exception {
		lua("insert('CP_Account', 'AccountId', {AccountId = 'a1', AccountName = '现金', AccountSimpleName = '现金', InitAmt = 100, CurAmt = 100})");
		// The balance goes from 100 to 100 + 30 − 50 = 80; the negative amount is shown as OutAmt
		// 50.
		lua("addCapital('a1', 30, BusiTypes.SALE, 'sale1', 'XSD001') return addCapital('a1', -50, BusiTypes.BUY, 'buy1', 'JHD001')");
		assertEquals(80, lua("return accountBalance('a1')").getDouble("Data"), 0);
		JSONObject in = row("select InAmt, OutAmt, BusiName, AccountSimpleName from V_CP_AccountAmtDetail where BusiId='sale1'");
		assertEquals(30, in.getDouble("InAmt"), 0);
		assertEquals("销售", in.getString("BusiName"));
		assertEquals("现金", in.getString("AccountSimpleName"));
		assertEquals(50, row("select OutAmt from V_CP_AccountAmtDetail where BusiId='buy1'").getDouble("OutAmt"), 0);
	}

	@Test
	public void unpaidRestsBecomeClientAndSupplierDebts() throws Exception {
		lua("insert('CP_Client_Info', 'ClientId', {ClientId = 'k1', ClientName = '张三', InitAmt = 10})");
		// The opening 10 plus 70 minus a 20 return leaves 60, while the sale's receivable keeps
		// its own 70.
		lua("addClientDebt('k1', 70, BusiTypes.SALE, 'sale1', 'XSD001') return addClientDebt('k1', -20, BusiTypes.SALE_RETURN, 'ret1', 'XSTHD001')");
		assertEquals(60, lua("return clientDebt('k1')").getDouble("Data"), 0);
		assertEquals(70, row("select LeftAmt from CP_Client_Receive where BusiId='sale1'").getDouble("LeftAmt"), 0);
		// The supplier has no row, yet its debt is still recorded and read back as 45.5.
		lua("return addSupplierDebt('g1', 45.5, BusiTypes.BUY, 'buy1', 'JHD001')");
		assertEquals(45.5, lua("return supplierDebt('g1')").getDouble("Data"), 0);
	}

	@Test
	public void aBatchWhoseStatementFailsIsRolledBackAndTellsTheCaller() throws Exception {
		// The same AccountId is inserted twice, so the second statement must fail.
		String insert = "INSERT INTO CP_Account (AccountId,AccountName,CurAmt) VALUES ( 'a1','现金',100 )";
		try {
			DBHelper.exeSQLList(Arrays.asList(insert, insert));
			fail("the second insert of the same account must fail the batch");
		} catch (Exception e) {
			// The first insert must be rolled back too, so no row with that id is left.
			assertNull(row("select AccountId from CP_Account where AccountId='a1'"));
		}
	}

	@Test
	public void billNumbersFollowTheSettingsAndTheBillsAlreadyStored() throws Exception {
		// Bill numbers carry today's date as yyyyMMdd.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		CommonLDBusiness common = new CommonLDBusiness();
		// With no sales stored, BillType 3 gives prefix, date and 001; a stored 007 makes the next
		// one 008.
		assertEquals("XSD" + today + "001", common.queryBillNoByType(new JSONObject().put("BillType", "3")).getJSONObject("Data").getString("BillNo"));
		lua("insert('CP_Sale', 'SaleId', {SaleId = 'sale1', SaleNo = 'XSD" + today + "007'})");
		assertEquals("XSD" + today + "008", common.queryBillNoByType(new JSONObject().put("BillType", "3")).getJSONObject("Data").getString("BillNo"));
		// SetType 1 gives a numbered client code, and BillType 19 answers in ProductCode instead
		// of BillNo.
		assertEquals("KH0001", common.queryBillNoByType(new JSONObject().put("SetType", 1)).getJSONObject("Data").getString("BillNo"));
		assertEquals("SP00001", common.queryBillNoByType(new JSONObject().put("BillType", "19")).getJSONObject("Data").getString("ProductCode"));
	}
}
