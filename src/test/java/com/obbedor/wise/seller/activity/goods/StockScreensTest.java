/*
 * Robolectric tests that drive the stock screens through the Screens helpers, using a local
 * database copied from the app's assets and seeded through Lua calls. Before each test,
 * openAccount logs in an admin session, lays down the empty database and Lua script, and seeds two
 * warehouses, two products, and stock of 10 and 20 in w1. The tests then save or void transfers,
 * open list and detail activities, tap their views and poll until rows or texts appear. Stock is
 * checked by reading CP_WarehouseProductStockCount directly, so each screen action is verified
 * against the stored counts.
 */
package com.obbedor.wise.seller.activity.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.localdb.TransferLDBusiness;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The stock screens in the build, worked as a user works them, on a fresh account. */
@RunWith(RobolectricTestRunner.class)
public class StockScreensTest {

	@Before
	public void openAccount() throws Exception {
		// The started activity serves as the Context for DbConfig.init and for the asset copies
		// below, so it has to exist first.
		Activity activity = Screens.start(IntentActions.START_ACTION);
		AppSession.getInstance().setLoginInfo(new JSONObject().put("UserId", "u1").put("SOBId", "s1")
				.put("ContactId", "c1").put("UserName", "店长").put("IsAdmin", true));
		DbConfig.init(activity);
		// Both copies run before clearDB and the two Lua initialisations, so those calls act on
		// the freshly laid down database and script.
		copy(activity, "joyin_empty.db", DBHelper.getDbFilePath());
		copy(activity, AppConstants.LUA_FILE_NAME, DbConfig.rootPath + AppConstants.LUA_FILE_NAME);
		DBHelper.clearDB();
		LuaUtil.initLua();
		LuaUtil.initLuaDB();
		// Seeds w1 with p1 = 10 and p2 = 20 and leaves w2 empty; the numbers asserted in the tests
		// below are worked from these counts.
		Screens.lua("insert('cp_warehouse', 'WarehouseId', {WarehouseId = 'w1', WarehouseSimpleName = '总仓', IsDel = 0}) "
				+ "insert('cp_warehouse', 'WarehouseId', {WarehouseId = 'w2', WarehouseSimpleName = '门店仓', IsDel = 0}) "
				+ "insert('CP_Product_Info', 'ProductId', {ProductId = 'p1', ProductName = '苹果', IsDel = 0}) "
				+ "insert('CP_Product_Info', 'ProductId', {ProductId = 'p2', ProductName = '香蕉', IsDel = 0}) "
				+ "changeStock('w1', 'p1', 10) changeStock('w1', 'p2', 20)");
	}

	/**
	 * Copies an asset to a file in 8192-byte chunks; read returns -1 at the end of the asset,
	 * which ends the loop, and n bytes of each chunk are written.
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

	/**
	 * A missing StockCount field reads as 0 through optDouble's default, so a pair never stocked
	 * counts as empty; this is how w2 can be checked after a void.
	 */
	private static double stock(String warehouseId, String productId) {
		return DBHelper.queryJSONObject("select StockCount from CP_WarehouseProductStockCount where WarehouseId='" + warehouseId
				+ "' and ProductId='" + productId + "'", null).optDouble("StockCount", 0);
	}

	/**
	 * Polls through Screens.waitFor until the list's dataList holds at least the given number of
	 * rows, which lets the tests wait for rows that the list loads after the screen opens.
	 */
	private static void waitForRows(final BaseListActivity list, final int rows) throws Exception {
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.dataList.size() >= rows;
			}
		});
	}

	@Test
	public void aTransferIsListedOpenedAndVoidedAndBothStocksFollow() throws Exception {
		// Moves 3 of p1 and 5 of p2 from w1 to w2, so w1 p1 drops from 10 to 7 and w2 p2 rises
		// from 0 to 5.
		JSONObject saved = new TransferLDBusiness().saveTransfer(new JSONObject().put("OutWarehouseId", "w1").put("InWarehouseId", "w2")
				.put("TransferDetail", new JSONArray().put(new JSONObject().put("ProductId", "p1").put("TranCount", 3))
						.put(new JSONObject().put("ProductId", "p2").put("TranCount", 5))));
		assertTrue(saved.toString(), saved.getBoolean("IsSuccess"));
		assertEquals(7, stock("w1", "p1"), 0);
		assertEquals(5, stock("w2", "p2"), 0);

		BaseListActivity list = (BaseListActivity) Screens.start("com.obbedor.wise.seller.action.TransferListActivity");
		waitForRows(list, 1);
		// The only saved transfer must be the first row of the list, matched by its TranId.
		assertEquals(saved.getJSONObject("Data").getString("TranId"), list.dataList.get(0).get("TranId"));
		assertTrue(Screens.texts(list.listView).contains("从 总仓 到 门店仓"));
		ListView view = list.listView;
		// Passing getHeaderViewsCount as the position skips the list's header rows, so the first
		// data row is the one clicked.
		view.performItemClick(null, view.getHeaderViewsCount(), 0);
		final Activity detail = Screens.waitNext();
		// The detail fills its lines after it opens, so the test waits for one product name before
		// asserting the other.
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.texts(detail.getWindow().getDecorView()).contains("香蕉");
			}
		});
		assertTrue(Screens.texts(detail.getWindow().getDecorView()).contains("苹果"));

		// Delete asks for confirmation, and the positive button of the latest dialog confirms it.
		// Voiding gives both quantities back, so w1 p1 returns to 10, w2 p2 to 0 and w1 p2 to 20.
		detail.findViewById(R.id.delete_tran).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return stock("w1", "p1") == 10;
			}
		});
		assertEquals(0, stock("w2", "p2"), 0);
		assertEquals(20, stock("w1", "p2"), 0);
	}

	@Test
	public void theStockQueryValuesEachProductAtItsBuyPrice() throws Exception {
		// With p1 priced at 2.5 and stocked at 10, its row should read 2.5 × 10 = 25; p2, with no
		// price set here, shows 金额：0.
		Screens.lua("exec(\"update CP_Product_Info set BuyPrice = 2.5 where ProductId = 'p1'\")");
		final Activity query = Screens.start("com.obbedor.wise.seller.action.InventoryQueryListActivity");
		Screens.waitFor(() -> Screens.texts(query.getWindow().getDecorView()).contains("金额：25"));
		assertTrue(Screens.texts(query.getWindow().getDecorView()).contains("金额：0"));
	}

	@Test
	public void aUserKeptToTheirBranchStaysInItAfterClearingTheStockQueryFilters() throws Exception {
		AppSession.getInstance().setLoginInfo(new JSONObject().put("UserId", "u2").put("SOBId", "s1").put("UserName", "店员")
				.put("BranchMode", 1).put("BranchId", "b2").put("BranchName", "东店"));
		DbConfig.execSql("insert into local_user_right (UserId, MenuId, RightCode) values ('u2', '100305', 'View')");
		final BaseListActivity query = (BaseListActivity) Screens.start("com.obbedor.wise.seller.action.InventoryQueryListActivity");
		waitForRows(query, 1);
		// The filter panel is the sliding menu: clear resets its fields and finish reruns the
		// query.
		android.view.View filter = ((com.obbedor.app.core.activity.BaseActivity) query).slidingMenu.getMenu();
		filter.findViewById(R.id.clear_btn).performClick();
		filter.findViewById(R.id.finish_btn).performClick();
		waitForRows(query, 1);
		query.listView.performItemClick(null, query.listView.getHeaderViewsCount(), 0);
		// The next started intent is the opened detail, and it must still carry BranchId b2 after
		// the filters were cleared.
		android.content.Intent detail = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("b2", detail.getStringExtra("BranchId"));
	}

	@Test
	public void theStockRefreshLeavesTheScreenWorkingWhileTheServerIsSlowToAnswer() throws Exception {
		final BaseListActivity query = (BaseListActivity) Screens.start("com.obbedor.wise.seller.action.InventoryQueryListActivity");
		waitForRows(query, 1);
		query.listView.performItemClick(null, query.listView.getHeaderViewsCount(), 0);
		final Activity detail = Screens.next();
		// Waits until exactly one of the two refresh views is shown, then uses whichever one it is
		// as the button to tap.
		Screens.waitFor(() -> detail.findViewById(R.id.update_stock).isShown() != detail.findViewById(R.id.update_stock_close_io).isShown());
		final android.view.View refresh = detail.findViewById(R.id.update_stock).isShown() ? detail.findViewById(R.id.update_stock)
				: detail.findViewById(R.id.update_stock_close_io);
		// the tap is back while the server still holds the check: the screen shows it refreshing
		StockJobsTest.tapWhileTheServerIsSlow(refresh, () -> !refresh.isShown(), () -> refresh.isShown());
	}

	@Test
	public void theSerialQueryFiltersByTheStatePicked() throws Exception {
		// Adds one serial in state 0 (SN-IN) and one in state 1 (SN-OUT), both for p1 in w1; the
		// unfiltered list shows SN-IN first.
		Screens.lua("insert('CP_Product_SerialNo', 'SerialId', {SerialId = 's1', SerialNo = 'SN-IN', ProductId = 'p1', WarehouseId = 'w1', SerialState = 0, IsDel = 0})"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 's2', SerialNo = 'SN-OUT', ProductId = 'p1', WarehouseId = 'w1', SerialState = 1, IsDel = 0})");
		final Activity query = Screens.start("com.obbedor.wise.seller.action.QuerySnActivity");
		Screens.waitFor(() -> Screens.texts(query.getWindow().getDecorView()).toString().contains("SN-IN"));
		android.view.View filter = ((com.obbedor.app.core.activity.BaseActivity) query).slidingMenu.getMenu();
		// The state row opens a picker activity; ll_not_in is the choice tapped on it.
		filter.findViewById(R.id.serial_state).findViewById(R.id.ll_main).performClick();
		Activity picker = Screens.next();
		picker.findViewById(R.id.ll_not_in).performClick();
		// onActivityResult is protected on Activity, so the picker's result intent is delivered by
		// reflection, with 66 passed as both the request and the result code.
		java.lang.reflect.Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, android.content.Intent.class);
		result.setAccessible(true);
		result.invoke(query, 66, 66, org.robolectric.Shadows.shadowOf(picker).getResultIntent());
		filter.findViewById(R.id.finish_btn).performClick();
		// Once the picked state is applied, SN-OUT appears and SN-IN must be gone.
		Screens.waitFor(() -> Screens.texts(query.getWindow().getDecorView()).toString().contains("SN-OUT"));
		assertTrue(!Screens.texts(query.getWindow().getDecorView()).toString().contains("SN-IN"));
	}
}
