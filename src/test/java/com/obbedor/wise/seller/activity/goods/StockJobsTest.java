/*
 * Drives the goods menu's stock screens end to end inside a Robolectric runtime: each test starts
 * logged in on a seeded local database, writes bills through the local business classes, then taps
 * views and waits on what the screens draw or on stock read back through Shop.stock. The helpers
 * share one pattern: a tap starts the next screen, which the test takes with Screens.waitNext or
 * answers with pick, result or receiveResult, so each helper must run right after the tap that
 * started the screen it answers. Lists are checked twice: as their data maps, with rows dropping
 * the IsHeader maps, and as what their adapters draw, through drawn. That way a row that is
 * grouped, repeated or missing shows in one or the other. tapWhileTheServerIsSlow points the
 * shared server address at a local socket that holds every call, and restores that address and the
 * app flag afterwards.
 */
package com.obbedor.wise.seller.activity.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.buy.Shop;
import com.obbedor.wise.seller.Screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stock jobs from the goods menu, logged in: stock query, counts, in and out bills, serial numbers. */
@RunWith(RobolectricTestRunner.class)
public class StockJobsTest {

	/**
	 * Runs before every test, so each starts logged in on the same seed: warehouses w1 and w2,
	 * unit n1, serial-managed p1 with a bar code on its unit, p2, supplier g1 and client k1. Stock
	 * is 10 p1 and 20 p2 in w1, plus 4 p1 in w2. Every total the tests assert is worked from these
	 * numbers.
	 */
	@Before
	public void open() throws Exception {
		Accounts.registerAndLogin();
		Screens.lua("insert('cp_warehouse', 'WarehouseId', {WarehouseId = 'w1', WarehouseName = '总仓', WarehouseSimpleName = '总仓', IsDel = 0, IsStop = 0})"
				+ " insert('cp_warehouse', 'WarehouseId', {WarehouseId = 'w2', WarehouseName = '门店仓', WarehouseSimpleName = '门店仓', IsDel = 0, IsStop = 0})"
				+ " insert('CP_UnitSetting', 'UnitId', {UnitId = 'n1', UnitName = '个', UnitValue = '个', IsDecimal = 0})"
				+ " insert('CP_Product_Info', 'ProductId', {ProductId = 'p1', ProductName = '苹果', ProductCode = 'A1', ProductUnit = 'n1', CostPrice = 2, SalePrice = 5, SNManage = 1, IsDel = 0})"
				+ " insert('CP_Product_Info', 'ProductId', {ProductId = 'p2', ProductName = '香蕉', ProductCode = 'B1', ProductUnit = 'n1', CostPrice = 3, SalePrice = 6, IsDel = 0})"
				+ " insert('CP_Supplier_Info', 'SupplierId', {SupplierId = 'g1', SupplierName = '果园', IsDel = 0})"
				+ " insert('CP_Client_Info', 'ClientId', {ClientId = 'k1', ClientName = '老王', IsDel = 0})"
				+ " insert('CP_Product_Unit', 'Id', {Id = 'u1', ProductId = 'p1', UnitValue = 'n1', UnitRatio = 1, IsMain = 1, BarCode = '6901', SalePrice = 5, PFPrice = 4})"
				+ " insert('CP_Product_Unit', 'Id', {Id = 'u2', ProductId = 'p2', UnitValue = 'n1', UnitRatio = 1, IsMain = 1, SalePrice = 6, PFPrice = 5})"
				+ " changeStock('w1', 'p1', 10) changeStock('w2', 'p1', 4) changeStock('w1', 'p2', 20)");
	}

	/** Opens a stock menu of the goods menu by its label. */
	static Activity menu(String label) throws Exception {
		// Each call starts a new goods menu, so a test can call menu again to get a list freshly
		// loaded after its changes.
		Activity goods = Screens.start(IntentActions.GOODS_MENU);
		List<View> found = new ArrayList<View>();
		// findViewsWithText takes an ArrayList; the double cast passes the same ArrayList object
		// while found keeps its List type. If the label is not drawn, found stays empty and get(0)
		// throws, failing the test at once.
		goods.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List<?>) found, label, View.FIND_VIEWS_WITH_TEXT);
		// The matched view is the label's text, not the button; the loop climbs through parents
		// until it reaches the row that also holds menu_list_btn, and that button is tapped.
		View row = found.get(0);
		while (row.findViewById(R.id.menu_list_btn) == null)
			row = (View) row.getParent();
		row.findViewById(R.id.menu_list_btn).performClick();
		return Screens.waitNext();
	}

	/**
	 * Polls until the joined string of the screen's texts contains text, so a part of a longer
	 * text also matches.
	 */
	static void waitText(final Activity a, final String text) throws Exception {
		try {
			Screens.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return Screens.texts(a.getWindow().getDecorView()).toString().contains(text);
				}
			});
		} catch (AssertionError e) {
			// Screens.waitFor reports a timeout as an AssertionError; it is rethrown naming the
			// missing text and describing the screen, so a failure shows what was on screen.
			throw new AssertionError(text + " not in " + Screens.describe(a));
		}
	}

	/**
	 * Buys 5 p1 into w1 and sells 3 from it, so w1 holds 10 + 5 - 3 = 12 while w2 keeps 4, giving
	 * 16 in all. The running list shows a balance of 19 after the purchase (14 + 5) and 16 after
	 * the sale (19 - 3).
	 */
	@Test
	public void theStockQueryShowsEachProductsStockItsWarehousesAndItsRunningList() throws Exception {
		assertTrue(new com.obbedor.wise.seller.localdb.BuyLDBusiness().saveBuy(new org.json.JSONObject("{WarehouseId:'w1', SupplierId:'g1', "
				+ "RealPayAmt:0, BuyDetail:[{ProductId:'p1', ProductUnit:'n1', UnitRatio:1, BuyCount:5, BuyPrice:2}]}")).getBoolean("IsSuccess"));
		assertTrue(new com.obbedor.wise.seller.localdb.SaleLDBusiness().saveSale(new org.json.JSONObject("{WarehouseId:'w1', ClientName:'老王', RealAmt:0, "
				+ "SaleDetail:[{ProductId:'p1', ProductUnit:'n1', UnitRatio:1, SaleCount:3, SalePrice:5}]}")).getBoolean("IsSuccess"));
		// both in one second, of one day at two times
		Screens.lua("exec(\"update CP_Buy set CreateDate='2026-03-02 09:00:00', BuyDate='2026-03-02 08:00:00'\") "
				+ "exec(\"update CP_Sale set CreateDate='2026-03-02 09:00:00', SaleDate='2026-03-02 09:00:00'\")");
		// One map per seeded product, p1 and p2, hence the wait for two.
		final BaseListActivity list = (BaseListActivity) menu("库存查询");
		Screens.waitFor(() -> list.dataList.size() == 2);
		assertTrue(Screens.texts(list.getWindow().getDecorView()).contains("库存：16个"));
		// The position is offset by the list's header views so the tap lands on the first data
		// row, p1, whose detail must show 16 and its unit's bar code.
		list.listView.performItemClick(null, list.listView.getHeaderViewsCount(), 0);
		Activity detail = Screens.waitNext();
		waitText(detail, "16个");
		assertTrue(Screens.texts(detail.getWindow().getDecorView()).contains("6901(个)"));
		// cur_stock opens the split by warehouse; in the drawn texts each warehouse name is
		// followed by its amount, which indexOf + 1 reads.
		detail.findViewById(R.id.cur_stock).performClick();
		Activity spread = Screens.waitNext();
		waitText(spread, "门店仓");
		List<String> shown = Screens.texts(spread.getWindow().getDecorView());
		assertEquals("12个", shown.get(shown.indexOf("总仓") + 1));
		assertEquals("4个", shown.get(shown.indexOf("门店仓") + 1));
		// detail stays alive under the split screen, so its running button can be tapped without
		// going back.
		detail.findViewById(R.id.stock_running).performClick();
		BaseListActivity running = (BaseListActivity) Screens.waitNext();
		Screens.waitFor(() -> running.dataList.size() > 0);
		// The running list is newest first, so its last map is the purchase, whose InCount is the
		// 5 bought.
		java.util.Map move = running.dataList.get(running.dataList.size() - 1);
		assertEquals("5", String.valueOf(move.get("InCount")));
		// each move shows once under its day's one header, the sale (written last) above the purchase, each with the stock after it
		assertEquals(3, running.dataList.size());
		// drawn asks the adapter for every row, not only the visible ones, so frequency counts
		// each place a bill number is drawn.
		List<String> moves = drawn(running.listView);
		for (Map m : rows(running))
			assertEquals(1, java.util.Collections.frequency(moves, String.valueOf(m.get("BillNo"))));
		assertTrue(moves.toString(), moves.indexOf("结存：16个") >= 0 && moves.indexOf("结存：16个") < moves.indexOf("结存：19个"));
		// the header shows the day, each move its time
		assertTrue(moves.toString(), moves.containsAll(java.util.Arrays.asList("2026-03-02", "2026-03-02 08:00:00", "2026-03-02 09:00:00")));
		// tapping the purchase opens its bill; the 单据编号 search keeps the sale alone
		running.listView.performItemClick(null, running.listView.getHeaderViewsCount() + running.dataList.indexOf(move), 0);
		// The purchase's index in dataList plus the header count gives its row; the opened screen
		// must be the purchase detail showing the same bill number.
		Activity bill = Screens.waitNext();
		assertTrue(Screens.describe(bill), bill instanceof com.obbedor.wise.seller.activity.goods.buy.PurchasedDetailActivity);
		waitText(bill, String.valueOf(move.get("BillNo")));
		// The first non-header map is the newest move, the sale, whose number is searched below.
		String saleNo = String.valueOf(rows(running).get(0).get("BillNo"));
		// btnRightFirst shows the search box; the text is then sent with the keyboard's search
		// action, as a user pressing search would.
		running.findViewById(R.id.btnRightFirst).performClick();
		((android.widget.EditText) running.findViewById(R.id.top_search)).setText(saleNo);
		((android.widget.EditText) running.findViewById(R.id.top_search)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		// Passes only once exactly one move is left and it is the sale.
		Screens.waitFor(() -> rows(running).size() == 1 && saleNo.equals(rows(running).get(0).get("BillNo")));
	}

	/**
	 * Saves a product with main unit n1 and opening stock of initCount at initPrice in w1 through
	 * ProductLDBusiness. Its id is generated, so callers look it up by name.
	 */
	static void newProduct(String name, double buyPrice, int initCount, double initPrice) throws Exception {
		assertTrue(new com.obbedor.wise.seller.localdb.ProductLDBusiness().saveProduct(new org.json.JSONObject().put("ProductName", name)
				.put("UnitList", new org.json.JSONArray().put(new org.json.JSONObject().put("UnitId", "n1").put("IsMainUnit", 1).put("BuyPrice", buyPrice)))
				.put("InitStock", new org.json.JSONArray().put(new org.json.JSONObject().put("WarehouseId", "w1").put("InitCount", initCount)
						.put("InitPrice", initPrice)))).getBoolean("IsSuccess"));
	}

	/**
	 * Opening stock and purchases set the value: 梨 20 at 1.2 gives 24, although its unit's buy
	 * price is 0. 桃 20 at 15 plus 10 bought at 9 gives 300 + 90 = 390, while its unit's buy price
	 * of 12 does not enter the asserted value.
	 */
	@Test
	public void theStockQueryValuesTheStockAtTheCostOfItsOpeningStockAndPurchases() throws Exception {
		newProduct("梨", 0, 20, 1.2);
		newProduct("桃", 12, 20, 15);
		// 10 more 桃 bought at 9: 30 at 13
		String peach = com.obbedor.app.core.db.DBHelper.queryJSONObject("select ProductId from CP_Product_Info where ProductName = '桃'", null).getString("ProductId");
		assertTrue(new com.obbedor.wise.seller.localdb.BuyLDBusiness().saveBuy(new org.json.JSONObject("{WarehouseId:'w1', SupplierId:'g1', "
				+ "RealPayAmt:0, BuyDetail:[{ProductId:'" + peach + "', ProductUnit:'n1', UnitRatio:1, BuyCount:10, BuyPrice:9}]}")).getBoolean("IsSuccess"));
		final Activity list = menu("库存查询");
		// 390 is the peach's total and 24 the pear's, each shown as one row's 金额.
		waitText(list, "金额：390");
		assertTrue(Screens.texts(list.getWindow().getDecorView()).contains("金额：24"));
	}

	/**
	 * onActivityResult is protected on Activity, so it is reached by reflection and called on to
	 * with the result code and data that from set. requestCode must be one that to's screen
	 * handles.
	 */
	static void result(Activity to, int requestCode, Activity from) throws Exception {
		java.lang.reflect.Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		result.invoke(to, requestCode, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/**
	 * Puts p2 alone in class c1, while p1 is the serial-managed product. The serial filter should
	 * then keep only p1 and the class filter only p2.
	 */
	@Test
	public void theStockQueryIsNarrowedBySerialStateAndByClass() throws Exception {
		Screens.lua("insert('cp_product_class', 'ClassId', {ClassId = 'c1', ClassName = '水果', ParentClassId = '', IsDel = 0})"
				+ " exec(\"update CP_Product_Info set ClassId = 'c1' where ProductId = 'p2'\")");
		final Activity list = menu("库存查询");
		waitText(list, "香蕉");
		// The filter fields live in the sliding menu's panel, not in the list's own content view.
		View filter = ((com.obbedor.app.core.activity.BaseActivity) list).slidingMenu.getMenu();
		// 序列号状态 启用: 苹果 alone
		filter.findViewById(R.id.serial_state).findViewById(R.id.ll_main).performClick();
		// Tapping open_ll sets the picker's result, which result() then hands to the list under
		// request code 101.
		Activity picker = Screens.next();
		picker.findViewById(R.id.open_ll).performClick();
		result(list, 101, picker);
		// finish_btn applies the filter; the test waits for 香蕉 to drop out, then for 苹果 to be
		// drawn.
		filter.findViewById(R.id.finish_btn).performClick();
		Screens.waitFor(() -> !Screens.texts(list.getWindow().getDecorView()).contains("香蕉"));
		waitText(list, "苹果");
		// no serial state, 商品分类 水果: 香蕉 alone
		((com.obbedor.app.core.views.SearchDropDownView) filter.findViewById(R.id.serial_state)).setValue("", "");
		// With the serial field cleared just above, only the class filter narrows the next query;
		// this tap starts the class picker.
		filter.findViewById(R.id.product_class).findViewById(R.id.ll_main).performClick();
		Activity classes = Screens.next();
		// The picker fills llRoot with one child per class after it starts, hence the wait for 水果
		// before the children are searched.
		final android.widget.LinearLayout rows = (android.widget.LinearLayout) classes.findViewById(R.id.llRoot);
		Screens.waitFor(() -> Screens.texts(rows).contains("水果"));
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Screens.texts(rows.getChildAt(i)).contains("水果"))
				rows.getChildAt(i).findViewById(R.id.txtName).performClick();
		// Request code 105 carries the class choice back; the assert checks the field took the
		// picked name before the filter is applied.
		result(list, 105, classes);
		assertEquals("水果", ((com.obbedor.app.core.views.SearchDropDownView) filter.findViewById(R.id.product_class)).getText());
		filter.findViewById(R.id.finish_btn).performClick();
		Screens.waitFor(() -> !Screens.texts(list.getWindow().getDecorView()).contains("苹果"));
		waitText(list, "香蕉");
	}

	/**
	 * IsOpenIO is turned on, so saved bills wait to be taken in or out. The purchase of 5 p1 and 3
	 * p2 leaves w1 at 10 and 20 until parts of it are taken in.
	 */
	@Test
	public void aWaitingPurchaseComesInInPartsARecordIsVoidedAndAWaitingSaleGoesOut() throws Exception {
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenIO'\")");
		org.json.JSONObject buy = new com.obbedor.wise.seller.localdb.BuyLDBusiness().saveBuy(new org.json.JSONObject("{WarehouseId:'w1', SupplierId:'g1', IsOpenIO:'1', RealPayAmt:0, "
				+ "BuyDetail:[{ProductId:'p1', ProductUnit:'n1', UnitRatio:1, BuyCount:5, BuyPrice:2}, {ProductId:'p2', ProductUnit:'n1', UnitRatio:1, BuyCount:3, BuyPrice:3}]}"));
		assertTrue(buy.toString(), buy.getBoolean("IsSuccess"));
		Activity in = menuById(R.id.in_menu);
		// Opening the in list is expected to stamp LastLookInDate on exactly one user row; the
		// wait also lets the list finish loading.
		Screens.waitFor(() -> Shop.number("select count(*) as N from CP_Sys_User where LastLookInDate is not null") == 1);
		ListView view = ((com.obbedor.app.core.activity.BaseTabListActivity) in).listView0;
		// Row 0 of the waiting tab is the purchase just saved.
		view.performItemClick(null, 0, 0);
		Activity wait = Screens.waitNext();
		waitText(wait, "香蕉");
		assertEquals("总仓", ((com.obbedor.app.core.views.SearchDropDownView) wait.findViewById(R.id.io_in_warehouse)).getText());
		List pages = ((com.obbedor.wise.seller.activity.goods.io.in.IONotInDetailActivity) wait).pageViews;
		// Takes 2 of the 5 apples and all 3 bananas, so w1 goes to 10 + 2 = 12 apples and 20 + 3 =
		// 23 bananas. The amounts follow the page's row order, apples first.
		take(pages, "2", "3");
		Screens.waitFor(() -> Shop.stock("w1", "p2") == 23);
		assertEquals(12, Shop.stock("w1", "p1"), 0);
		// the rest: the page now holds the 3 apples still waiting
		final android.view.ViewGroup rows = (android.view.ViewGroup) ((View) pages.get(2)).findViewById(R.id.three);
		Screens.waitFor(() -> rows.getChildCount() == 1);
		// Taking the remaining 3 apples brings p1 to 12 + 3 = 15 and makes a second in record.
		take(pages, "3");
		Screens.waitFor(() -> Shop.stock("w1", "p1") == 15);

		// the records done: the second is opened from the list and voided, its apples go out again
		in = menuById(R.id.in_menu);
		// the 单据类型 filter opens its picker at once
		in.findViewById(R.id.busiType).findViewById(R.id.ll_main).performClick();
		// The picker must be the in/out type picker, started straight from the filter field.
		Activity types = Screens.waitNext();
		assertTrue(types instanceof com.obbedor.wise.seller.activity.goods.IOTypeSelectActivity);
		// its rows show the in bills' types
		List<String> words = Screens.texts(types.getWindow().getDecorView());
		// Only in-going types may be listed: the sale and opening-stock types must be absent.
		assertTrue(words.toString(), words.containsAll(java.util.Arrays.asList("全部", "进货", "销售退货", "借入", "借出归还", "库存调拨-调入"))
				&& !words.contains("销售") && !words.contains("期初"));
		// io_in_btn switches to the tab of records already taken in, filled into dataList1 with
		// header maps mixed in.
		in.findViewById(R.id.io_in_btn).performClick();
		final com.obbedor.app.core.activity.BaseTabListActivity done = (com.obbedor.app.core.activity.BaseTabListActivity) in;
		Screens.waitFor(() -> done.dataList1.size() >= 2);
		// Each record's number must be drawn exactly once; header maps are skipped.
		List<String> records = drawn(done.listView1);
		for (Object r : done.dataList1)
			if (!((Map) r).containsKey("IsHeader"))
				assertEquals(records.toString(), 1, java.util.Collections.frequency(records, ((Map) r).get("IONo")));
		// the 开始日期 filter keeps the records from that day on: the first, dated earlier, goes
		Screens.lua("exec(\"update CP_Warehouse_IO set IODate='2000-01-01' where IONo=(select min(IONo) from CP_Warehouse_IO)\")");
		((com.obbedor.app.core.views.SearchDropDownView) in.findViewById(R.id.saleStartDate)).setText("2000-01-02");
		// finish_btn applies the start date, so only the record the update left undated stays.
		in.findViewById(R.id.finish_btn).performClick();
		Screens.waitFor(() -> done.dataList1.stream().filter(r -> !((Map) r).containsKey("IsHeader")).count() == 1);
		// That remaining record holds the 3 apples taken in second, so voiding it brings p1 from
		// 15 back to 12.
		done.listView1.performItemClick(null, 0, 0);
		Activity record = Screens.waitNext();
		waitText(record, "苹果");
		((android.view.ViewGroup) record.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
		// Tapping the record's first line opens its line detail, which must show an in amount and
		// no settlement account field.
		Activity line = Screens.waitNext();
		waitText(line, "入库数量");
		assertTrue(Screens.describe(line), !Screens.texts(line.getWindow().getDecorView()).contains("结算账户"));
		// The delete tap is repeated on each poll until the confirm dialog shows its question; the
		// dialog's positive button then confirms the void.
		Screens.waitFor(() -> {
			record.findViewById(R.id.delete_io).performClick();
			return Screens.lastDialog().contains("确定要作废这条单据么？");
		});
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// 15 - 3 = 12 once the voided record's apples leave w1.
		Screens.waitFor(() -> Shop.stock("w1", "p1") == 12);

		// a sale waits to go out: more than waits is held to what waits, then its bananas leave the warehouse
		Screens.lua("exec(\"update CP_Client_Info set LinkMan='王五', Tel='13900001111', Address='河西路8号' where ClientId='k1'\")");
		// A sale of 2 bananas, held as waiting because IsOpenIO is on.
		assertTrue(new com.obbedor.wise.seller.localdb.SaleLDBusiness().saveSale(new org.json.JSONObject("{WarehouseId:'w1', ClientName:'老王', IsOpenIO:'1', "
				+ "RealAmt:0, SaleDetail:[{ProductId:'p2', ProductUnit:'n1', UnitRatio:1, SaleCount:2, SalePrice:6}]}")).getBoolean("IsSuccess"));
		Activity out = menuById(R.id.out_menu);
		final com.obbedor.app.core.activity.BaseTabListActivity waiting = (com.obbedor.app.core.activity.BaseTabListActivity) out;
		Screens.waitFor(() -> waiting.dataList0.size() > 0);
		waiting.listView0.performItemClick(null, 0, 0);
		Activity sale = Screens.waitNext();
		waitText(sale, "香蕉");
		pages = ((com.obbedor.wise.seller.activity.goods.io.out.IONotOutDetailActivity) sale).pageViews;
		// type fills 5 into a line waiting for 2; the field reads back 2, held to what waits.
		View amount = type(pages, "5").getChildAt(0).findViewById(R.id.amount);
		assertEquals("2", ((android.widget.EditText) amount).getText().toString());
		((View) pages.get(2)).findViewById(R.id.ioInBtn).performClick();
		// 23 - 2 = 21 once the sale goes out.
		Screens.waitFor(() -> Shop.stock("w1", "p2") == 21);
		// No out record is left in state 0.
		assertEquals(0, new com.obbedor.wise.seller.localdb.IOOutLDBusiness().queryIOOutList(new org.json.JSONObject().put("IOState", "0"))
				.getJSONArray("Data").length());

		// its out record, from the list, tells where the goods go: the client's contact, phone and address
		final com.obbedor.app.core.activity.BaseTabListActivity outs = (com.obbedor.app.core.activity.BaseTabListActivity) menuById(R.id.out_menu);
		// A fresh out list, switched to its done tab.
		outs.findViewById(R.id.io_out_btn).performClick();
		Screens.waitFor(() -> outs.dataList1.size() > 0);
		// each record shows its own number
		for (Object r : outs.dataList1)
			if (!((Map) r).containsKey("IsHeader"))
				assertTrue(drawn(outs.listView1).contains(((Map) r).get("IONo")));
		outs.listView1.performItemClick(null, 0, 0);
		Activity outRecord = Screens.waitNext();
		waitText(outRecord, "香蕉");
		// send_goods_ll must be visible and open SendGoodsInfoActivity, which must show the
		// contact, phone and address written into k1 above.
		assertEquals(View.VISIBLE, outRecord.findViewById(R.id.send_goods_ll).getVisibility());
		outRecord.findViewById(R.id.send_goods_ll).performClick();
		Activity send = Screens.waitNext();
		assertTrue(send instanceof SendGoodsInfoActivity);
		waitText(send, "河西路8号");
		assertTrue(Screens.texts(send.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("王五", "13900001111")));
	}

	/**
	 * Same flow as the in and out screens above, but each final tap runs against a server that
	 * holds its calls. Stock goes 20 + 3 = 23 after the in and 23 - 2 = 21 after the out.
	 */
	@Test
	public void aWaitingBillIsTakenInAndOutWhileTheServerIsSlowToAnswer() throws Exception {
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenIO'\")");
		assertTrue(new com.obbedor.wise.seller.localdb.BuyLDBusiness().saveBuy(new org.json.JSONObject("{WarehouseId:'w1', SupplierId:'g1', IsOpenIO:'1', RealPayAmt:0, "
				+ "BuyDetail:[{ProductId:'p2', ProductUnit:'n1', UnitRatio:1, BuyCount:3, BuyPrice:3}]}")).getBoolean("IsSuccess"));
		assertTrue(new com.obbedor.wise.seller.localdb.SaleLDBusiness().saveSale(new org.json.JSONObject("{WarehouseId:'w1', ClientName:'老王', IsOpenIO:'1', "
				+ "RealAmt:0, SaleDetail:[{ProductId:'p2', ProductUnit:'n1', UnitRatio:1, SaleCount:2, SalePrice:6}]}")).getBoolean("IsSuccess"));
		com.obbedor.app.core.activity.BaseTabListActivity in = (com.obbedor.app.core.activity.BaseTabListActivity) menuById(R.id.in_menu);
		Screens.waitFor(() -> in.dataList0.size() > 0);
		in.listView0.performItemClick(null, 0, 0);
		Activity buy = Screens.waitNext();
		waitText(buy, "香蕉");
		List inPages = ((com.obbedor.wise.seller.activity.goods.io.in.IONotInDetailActivity) buy).pageViews;
		type(inPages, "3");
		// nothingDecided is checked right after the tap: no screen started and no offline toast
		// while the call is held.
		tapWhileTheServerIsSlow(((View) inPages.get(2)).findViewById(R.id.ioInBtn), StockJobsTest::nothingDecided, () -> Shop.stock("w1", "p2") == 23);

		com.obbedor.app.core.activity.BaseTabListActivity out = (com.obbedor.app.core.activity.BaseTabListActivity) menuById(R.id.out_menu);
		Screens.waitFor(() -> out.dataList0.size() > 0);
		out.listView0.performItemClick(null, 0, 0);
		Activity sale = Screens.waitNext();
		waitText(sale, "香蕉");
		List outPages = ((com.obbedor.wise.seller.activity.goods.io.out.IONotOutDetailActivity) sale).pageViews;
		type(outPages, "2");
		tapWhileTheServerIsSlow(((View) outPages.get(2)).findViewById(R.id.ioInBtn), StockJobsTest::nothingDecided, () -> Shop.stock("w1", "p2") == 21);
	}

	/** Nothing is decided while the server still holds the check: no offline screen, no offline toast. */
	static boolean nothingDecided() {
		// peekNextStartedActivity leaves the started-activity queue untouched, so a later waitNext
		// still sees any screen started.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null
				&& !"当前处于离线状态，不允许进行出入库操作".equals(Screens.lastToast());
	}

	/** Taps the button while the server holds its calls: the tap is back before the server answers, with pending true, and done holds once it has. */
	static void tapWhileTheServerIsSlow(View button, Callable<Boolean> pending, Callable<Boolean> done) throws Exception {
		// Port 0 lets the system pick a free port, read back below with getLocalPort.
		final java.net.ServerSocket slow = new java.net.ServerSocket(0);
		final java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
		// Accepts calls one at a time and holds each until the latch is released. It then answers
		// with an empty 200 response; try-with-resources closes each connection after the answer.
		new Thread(() -> {
			while (true)
				try (java.net.Socket call = slow.accept()) {
					answer.await();
					call.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
				} catch (Exception e) {
					// Closing the socket in finally makes accept throw, and only then does the
					// thread end; other errors go on to the next accept.
					if (slow.isClosed())
						return;
				}
		}).start();
		// SERVER_URL is a shared static; it is saved here and restored in finally, with the app
		// flag, so other tests see them as before.
		String server = com.obbedor.app.core.common.AppConstants.SERVER_URL;
		boolean online = com.obbedor.wise.seller.JoyinWiseApplication.getAppFlag();
		com.obbedor.app.core.common.AppConstants.SERVER_URL = "http://127.0.0.1:" + slow.getLocalPort() + "/";
		// The click must return while the latch is still held, so pending is checked before any
		// answer is sent.
		try {
			button.performClick();
			assertTrue(pending.call());
			answer.countDown();
			Screens.waitFor(done);
		} finally {
			// A second countDown does nothing once the count is zero; it releases held calls when
			// a failure skipped the first.
			answer.countDown();
			slow.close();
			com.obbedor.app.core.common.AppConstants.SERVER_URL = server;
			com.obbedor.wise.seller.JoyinWiseApplication.setAppFlag(online);
		}
	}

	/**
	 * Takes one waiting sale out in two records of 1 each, then moves the first record's time to
	 * the start of its day. The done tab must hold one header and both records, with the client
	 * name drawn under each.
	 */
	@Test
	public void twoOutRecordsOfOneDayComeUnderOneHeaderWithTheirClient() throws Exception {
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenIO'\")");
		assertTrue(new com.obbedor.wise.seller.localdb.SaleLDBusiness().saveSale(new org.json.JSONObject("{WarehouseId:'w1', ClientName:'老王', IsOpenIO:'1', "
				+ "RealAmt:0, SaleDetail:[{ProductId:'p2', ProductUnit:'n1', UnitRatio:1, SaleCount:2, SalePrice:6}]}")).getBoolean("IsSuccess"));
		// The single sale line: its SaleId is each out save's IOId and its Id the BusiDetailId.
		org.json.JSONObject line = com.obbedor.app.core.db.DBHelper.queryJSONObject("select SaleId, Id from CP_Sale_Detail", null);
		for (int i = 0; i < 2; i++)
			assertTrue(new com.obbedor.wise.seller.localdb.IOOutLDBusiness().iOOutSave(new org.json.JSONObject().put("IOId", line.getString("SaleId"))
					.put("ProductList", new org.json.JSONArray().put(new org.json.JSONObject().put("BusiDetailId", line.getString("Id")).put("IOCount", 1))))
					.getBoolean("IsSuccess"));
		// the first made earlier that day
		Screens.lua("exec(\"update CP_Warehouse_IO set CreateDate=date(CreateDate)||' 00:00:01' where rowid=(select min(rowid) from CP_Warehouse_IO)\")");
		final com.obbedor.app.core.activity.BaseTabListActivity outs = (com.obbedor.app.core.activity.BaseTabListActivity) menuById(R.id.out_menu);
		outs.findViewById(R.id.io_out_btn).performClick();
		// 3 = one day header + 2 records, with the header first.
		Screens.waitFor(() -> outs.dataList1.size() == 3);
		assertTrue(((Map) outs.dataList1.get(0)).containsKey("IsHeader"));
		List<String> shown = drawn(outs.listView1);
		assertEquals(shown.toString(), 2, java.util.Collections.frequency(shown, "老王"));
	}

	/**
	 * IsOpenProductNum is on, and SN001 in w1 is traced to lending l1 by one IO detail whose
	 * BusiId is l1.
	 */
	@Test
	public void theTraceOfALentSerialNumberShowsTheLendingAndOpensIt() throws Exception {
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenProductNum'\")"
				+ " insert('cp_lend', 'LendId', {LendId = 'l1', LendNo = 'JCD001', LendType = 2, CSId = 'k1', WarehouseId = 'w1', LendDate = today(), "
				+ "LendState = 0, WriteBack = 0, IsDel = 0, CreateDate = '2026-01-02 10:00:00'})"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 'n1', SerialNo = 'SN001', ProductId = 'p1', WarehouseId = 'w1', SerialState = 1, CreateDate = now()})"
				+ " insert('CP_SerialNo_IO_Detail', 'Id', {Id = 't1', SerialId = 'n1', ProductId = 'p1', WarehouseId = 'w1', BusiType = 9, BusiId = 'l1', SerialState = 1, CreateDate = now()})");
		final BaseListActivity query = (BaseListActivity) menuById(R.id.sn_menu);
		// The serial query shows the one seeded number.
		Screens.waitFor(() -> query.dataList.size() == 1);
		query.listView.performItemClick(null, query.listView.getHeaderViewsCount(), 0);
		final BaseListActivity track = (BaseListActivity) Screens.waitNext();
		Screens.waitFor(() -> rows(track).size() == 1);
		// the lending's type, number, date and client; a tap opens it
		List<String> shown = drawn(track.listView);
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("借出单", "JCD001", "2026-01-02", "老王")));
		// The trace's only bill row, offset by the header views and any header maps before it,
		// must open the lending detail.
		track.listView.performItemClick(null, track.listView.getHeaderViewsCount() + track.dataList.indexOf(rows(track).get(0)), 0);
		Activity lending = Screens.waitNext();
		assertTrue(Screens.describe(lending), lending instanceof com.obbedor.wise.seller.activity.goods.borrow.out.BorrowOutDetailActivity);
		waitText(lending, "JCD001");
	}

	/**
	 * Two serials of p1 in w1: SN001 in stock, and SN002 out, with a purchase detail and a later
	 * sale detail. The query, its trace, the product's serial list and a bill's serial list are
	 * checked in turn.
	 */
	@Test
	public void serialNumbersAreQueriedTrackedAndListedForTheirProduct() throws Exception {
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenProductNum'\")"
				+ " insert('CP_Buy', 'BuyId', {BuyId = 'b1', BuyNo = 'JHD001', SupplierId = 'g1', WarehouseId = 'w1', CreateDate = now()})"
				+ " insert('CP_Sale', 'SaleId', {SaleId = 's1', SaleNo = 'XSD001', ClientId = 'k1', WarehouseId = 'w1', CreateDate = now()})"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 'n1', SerialNo = 'SN001', ProductId = 'p1', WarehouseId = 'w1', SerialState = 0, InDate = today(), CreateDate = now()})"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 'n2', SerialNo = 'SN002', ProductId = 'p1', WarehouseId = 'w1', SerialState = 1, InDate = today(), OutDate = today(), CreateDate = now()})"
				+ " insert('CP_SerialNo_IO_Detail', 'Id', {Id = 't1', SerialId = 'n2', ProductId = 'p1', WarehouseId = 'w1', BusiType = 1, BusiId = 'b1', SerialState = 0, CreateDate = '2026-01-01 10:00:00'})"
				+ " insert('CP_SerialNo_IO_Detail', 'Id', {Id = 't2', SerialId = 'n2', ProductId = 'p1', WarehouseId = 'w1', BusiType = 3, BusiId = 's1', SerialState = 1, CreateDate = '2026-01-02 10:00:00'})");
		final BaseListActivity query = (BaseListActivity) menuById(R.id.sn_menu);
		Screens.waitFor(() -> query.dataList.size() == 2);
		// The query's order is not relied on; the index taken is SN002's.
		Map sold = query.dataList.get("SN002".equals(query.dataList.get(0).get("SerialNo")) ? 0 : 1);
		assertEquals("已出库", sold.get("SerialStateName"));
		query.listView.performItemClick(null, query.listView.getHeaderViewsCount() + query.dataList.indexOf(sold), 0);
		final BaseListActivity track = (BaseListActivity) Screens.waitNext();
		// At least 2, since header maps may come with the two bill rows.
		Screens.waitFor(() -> track.dataList.size() >= 2);
		waitText(track, "苹果");
		// each bill drawn once (the newest under the trace's header row), with its contact
		List<String> trackRows = drawn(track.listView);
		for (Map m : rows(track))
			assertEquals(trackRows.toString(), 1, java.util.Collections.frequency(trackRows, m.get("BusiNo")));
		assertTrue(trackRows.toString(), trackRows.contains("老王"));
		// Bill numbers in dataList order; a map without BusiNo adds the text null.
		List<String> bills = new ArrayList<String>();
		for (Object row : track.dataList)
			bills.add(String.valueOf(((Map) row).get("BusiNo")));
		// The sale must come before the last JHD001, hence lastIndexOf; that purchase row's
		// contact is supplier g1's name.
		assertTrue(bills.toString(), bills.indexOf("XSD001") >= 0 && bills.indexOf("XSD001") < bills.lastIndexOf("JHD001"));
		assertEquals("果园", track.dataList.get(bills.lastIndexOf("JHD001")).get("CSName"));

		// the product's serial numbers, from its stock detail: the one in stock shows its warehouse
		Intent open = new Intent(IntentActions.INVENTORY_DETAIL).putExtra("ProductId", "p1");
		// The stock detail is started straight from its intent with p1, and its sn button is
		// waited on until visible.
		Activity detail = Screens.start(open);
		waitText(detail, "苹果");
		Screens.waitFor(() -> detail.findViewById(R.id.sn).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.sn).performClick();
		Activity list = Screens.waitNext();
		waitText(list, "SN001");
		List<String> shown = Screens.texts(list.getWindow().getDecorView());
		// Each serial number is followed by its warehouse, or by 不在库 when it is out.
		assertEquals("总仓", shown.get(shown.indexOf("SN001") + 1));
		assertEquals("不在库", shown.get(shown.indexOf("SN002") + 1));

		// the serial numbers of a bill's line, as a bill's product detail opens them
		Activity onBill = Screens.start(new Intent(IntentActions.SN_DISPLAY).putExtra("IsIO", true).putExtra("ProductId", "p1")
				.putExtra("BusiId", "s1").putExtra("BusiDetailId", "").putExtra("ProductName", "苹果"));
		// BusiId s1 is the sale whose IO detail holds SN002.
		waitText(onBill, "SN002");
	}

	@Test
	public void theTraceOfANumberWhoseProductIsGoneSaysSo() throws Exception {
		// Neither n9 nor p9 is seeded, so the trace finds no product.
		Screens.start(new Intent(IntentActions.ACTION_SN_DETAIL).putExtra("SerialId", "n9").putExtra("ProductId", "p9").putExtra("SerialState", "0"));
		Screens.waitFor(() -> Screens.lastDialog().contains("商品不存在"));
	}

	/**
	 * Counts 8 of p1 (stock 10) and 18 of p2 (stock 20) in w1. The draft leaves stock alone;
	 * finishing sets it to 8 and 18 and records a shortage of 10 - 8 = 2 for the apple.
	 */
	@Test
	public void aCountOfTwoProductsIsSavedAsADraftThenFinishedAndTheStockIsSetToWhatWasCounted() throws Exception {
		Activity list = menu("库存盘点");
		// The books are locked, confirmed by the toast, before a new count is started.
		list.findViewById(R.id.lock_btn_ll).performClick();
		Screens.waitFor(() -> "帐套已锁定".equals(Screens.lastToast()));
		Activity count = Screens.start(IntentActions.INVENTORY_COUNTS_NEW);
		// The warehouse tap starts a picker, which pick answers with w1.
		count.findViewById(R.id.warehouse).performClick();
		pick(count, new Intent().putExtra("Id", "w1").putExtra("Name", "总仓").putExtra("BranchId", "").putExtra("BranchName", ""));
		// A1 and B1 are the product codes of p1 and p2.
		scan(count, R.id.scan_inventory, "A1", "8");
		scan(count, R.id.continue_scan_inventory, "B1", "18");
		// btnRightThird opens the title bar's popup; the draft option is chosen by its text.
		count.findViewById(R.id.btnRightThird).performClick();
		clickText(((com.obbedor.app.core.views.TitleBarView) count.findViewById(R.id.titleBar)).popupWindow.getContentView(), "保存为草稿");
		Screens.waitFor(() -> count.isFinishing());
		assertEquals(10, Shop.stock("w1", "p1"), 0);

		// the draft, from the list, is finished: the stock becomes what was counted
		final BaseListActivity drafts = (BaseListActivity) menu("库存盘点");
		Screens.waitFor(() -> rows(drafts).size() == 1);
		// The draft's row names its first product and how many products it holds.
		assertEquals("苹果等2种商品", rows(drafts).get(0).get("ProductName"));
		drafts.listView.performItemClick(null, drafts.listView.getHeaderViewsCount() + drafts.dataList.indexOf(rows(drafts).get(0)), 0);
		Activity draft = Screens.waitNext();
		waitText(draft, "香蕉");
		draft.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> Shop.stock("w1", "p1") == 8);
		assertEquals(18, Shop.stock("w1", "p2"), 0);

		final BaseListActivity done = (BaseListActivity) menu("库存盘点");
		// After finishing, the count's row must reach TakingStatus 2.
		Screens.waitFor(() -> rows(done).size() == 1 && "2".equals(String.valueOf(rows(done).get(0).get("TakingStatus"))));
		done.listView.performItemClick(null, done.listView.getHeaderViewsCount() + done.dataList.indexOf(rows(done).get(0)), 0);
		final com.obbedor.app.core.activity.BaseTabListActivity detail = (com.obbedor.app.core.activity.BaseTabListActivity) Screens.waitNext();
		// The detail screen must show the count's bill number, matched on its PDD prefix.
		waitText(detail, "PDD");
		// dataList0 holds one map per counted product, found here without relying on order.
		Screens.waitFor(() -> detail.dataList0.size() == 2);
		Map apple = (Map) detail.dataList0.get("苹果".equals(((Map) detail.dataList0.get(0)).get("ProductName")) ? 0 : 1);
		assertEquals("2", String.valueOf(apple.get("ShortageCount")));
		// the 全部 tab shows each product's over and short
		assertTrue(drawn(detail.listView0).toString(), drawn(detail.listView0).contains("盘盈：0  盘亏：2"));
	}

	/**
	 * Adds a warehouse through Shop.addEastWarehouse and gives it 5 p2. Counting 3 there sets it
	 * to 3 and leaves w1's 20 untouched.
	 */
	@Test
	public void aSingleShopCountsTheWarehousePickedOnTheCount() throws Exception {
		String east = Shop.addEastWarehouse();
		Screens.lua("changeStock('" + east + "', 'p2', 5)");
		menu("库存盘点").findViewById(R.id.lock_btn_ll).performClick();
		Screens.waitFor(() -> "帐套已锁定".equals(Screens.lastToast()));
		Shop.goodsMenu("库存盘点").findViewById(R.id.quick_menu_add_btn).performClick();
		final Activity count = Screens.waitNext();
		assertTrue(count.findViewById(R.id.warehouse).isShown());
		// Shop.pick chooses 东仓 in the warehouse field.
		Shop.pick(count, count.findViewById(R.id.warehouse), "东仓");
		scan(count, R.id.scan_inventory, "B1", "3");
		// btnRightFirst finishes the count at once, with no draft.
		count.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> Shop.stock(east, "p2") == 3);
		assertEquals(20, Shop.stock("w1", "p2"), 0);
	}

	/**
	 * Saves two drafts, one for w1 with p1 and one for w2 with p2, each counting 8. The list must
	 * hold two rows and draw each count's bill number once.
	 */
	@Test
	public void twoCountsSavedOnTheirScreenAreListedOnceEach() throws Exception {
		menu("库存盘点").findViewById(R.id.lock_btn_ll).performClick();
		Screens.waitFor(() -> "帐套已锁定".equals(Screens.lastToast()));
		// Each entry gives a warehouse id, its name and the product code to scan.
		for (String[] c : new String[][] { { "w1", "总仓", "A1" }, { "w2", "门店仓", "B1" } }) {
			Shop.goodsMenu("库存盘点").findViewById(R.id.quick_menu_add_btn).performClick();
			final Activity count = Screens.waitNext();
			count.findViewById(R.id.warehouse).performClick();
			pick(count, new Intent().putExtra("Id", c[0]).putExtra("Name", c[1]).putExtra("BranchId", "").putExtra("BranchName", ""));
			scan(count, R.id.scan_inventory, c[2], "8");
			count.findViewById(R.id.btnRightThird).performClick();
			clickText(((com.obbedor.app.core.views.TitleBarView) count.findViewById(R.id.titleBar)).popupWindow.getContentView(), "保存为草稿");
			Screens.waitFor(() -> count.isFinishing());
		}
		final BaseListActivity list = (BaseListActivity) menu("库存盘点");
		Screens.waitFor(() -> rows(list).size() == 2);
		List<String> shown = drawn(list.listView);
		for (Map m : rows(list))
			assertEquals(shown.toString(), 1, java.util.Collections.frequency(shown, m.get("TakBillNo")));
	}

	/**
	 * Types a remark on the count's information screen and confirms it. That result is handed back
	 * to the count under request code 3, and the reopened information screen must show the remark.
	 */
	@Test
	public void aNewCountsInformationRowOpensTheCountsInformationAndKeepsWhatWasTyped() throws Exception {
		Shop.goodsMenu("库存盘点").findViewById(R.id.quick_menu_add_btn).performClick();
		Activity count = Screens.waitNext();
		count.findViewById(R.id.taking_detail_info).performClick();
		Activity info = Screens.waitNext();
		waitText(info, "盘点单信息");
		((com.obbedor.app.core.views.FormRemarkEditText) info.findViewById(R.id.remark)).setText("月底盘点");
		info.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Shop.answer(count, 3, info);
		count.findViewById(R.id.taking_detail_info).performClick();
		waitText(Screens.waitNext(), "月底盘点");
	}

	/**
	 * Seeds sn001 and sn002 for p1 in w1. The count deletes sn002 and adds SN003, counting 2;
	 * finishing sets p1 in w1 to 2 and leaves exactly sn001 and SN003 in stock.
	 */
	@Test
	public void aCountsSerialNumbersAreSavedAndFinishingItBringsTheNewInAndTakesTheMissingOut() throws Exception {
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenProductNum'\")"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 'n1', SerialNo = 'sn001', ProductId = 'p1', WarehouseId = 'w1', SerialState = 0, IsDel = 0})"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 'n2', SerialNo = 'sn002', ProductId = 'p1', WarehouseId = 'w1', SerialState = 0, IsDel = 0})");
		menu("库存盘点").findViewById(R.id.lock_btn_ll).performClick();
		Screens.waitFor(() -> "帐套已锁定".equals(Screens.lastToast()));
		final Activity count = Screens.start(IntentActions.INVENTORY_COUNTS_NEW);
		count.findViewById(R.id.warehouse).performClick();
		pick(count, new Intent().putExtra("Id", "w1").putExtra("Name", "总仓").putExtra("BranchId", "").putExtra("BranchName", ""));
		Screens.waitFor(() -> count.findViewById(R.id.scan_inventory).isShown());
		count.findViewById(R.id.scan_inventory).performClick();
		// Unlike scan(), this scan of serial-managed p1 is followed by a new screen rather than
		// the amount dialog.
		pick(count, new Intent().putExtra("SCAN_RESULT", "A1"));
		final Activity product = Screens.waitNext();
		product.findViewById(R.id.sn_product).performClick();
		final Activity sn = Screens.waitNext();
		final TextView shown = (TextView) sn.findViewById(R.id.sn_count);
		// sn_count starts at the 2 seeded numbers, drops to 1 after the delete and returns to 2
		// after SN003 is added.
		Screens.waitFor(() -> "2".equals(shown.getText().toString()));
		// sn002 is not found: long-pressed and deleted; sn003 is found though not in stock
		View second = ((android.view.ViewGroup) sn.findViewById(R.id.sn_list)).getChildAt(1);
		second.performLongClick();
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> "1".equals(shown.getText().toString()));
		((com.obbedor.app.core.views.FormEditText) sn.findViewById(R.id.sn)).setText("SN003");
		sn.findViewById(R.id.add_sn).performClick();
		Screens.waitFor(() -> "2".equals(shown.getText().toString()));
		// Leaving by the back button sets the serial screen's result; it is passed to the product
		// screen under request code 2, after which its counted amount reads 2.
		sn.findViewById(R.id.titleBar).findViewById(R.id.btnLeft).performClick();
		Screens.waitFor(() -> sn.isFinishing());
		((com.obbedor.wise.seller.activity.goods.inventory.InventoryProductEditActivity) product).onActivityResult(2, shadowOf(sn).getResultCode(), shadowOf(sn).getResultIntent());
		assertEquals("2", ((TextView) product.findViewById(R.id.real_count)).getText().toString());
		// btn_over closes the product line; btnRightFirst on the count then finishes it.
		product.findViewById(R.id.btn_over).performClick();
		Screens.waitFor(() -> product.isFinishing());
		count.findViewById(R.id.btnRightFirst).performClick();
		// The 10 in stock become the 2 counted.
		Screens.waitFor(() -> Shop.stock("w1", "p1") == 2);
		// The count stores three serial rows.
		assertEquals(3, Shop.number("select count(*) as N from cp_Inv_Taking_Serial"), 0);
		// Ordering by lower(SerialNo) puts sn001 before SN003, whatever their case.
		assertEquals("sn001,SN003", com.obbedor.app.core.db.DBHelper.queryJSONObject("select group_concat(SerialNo) as N from (select SerialNo from CP_Product_SerialNo "
				+ "where WarehouseId='w1' and SerialState=0 order by lower(SerialNo))", null).optString("N"));
	}

	@Test
	public void aCountsSerialListScansAgainAfterAScanWasCancelled() throws Exception {
		// TakId t1 and Type 1 are passed as extras; this list's scan must start with SCAN_ACTION.
		scansAgainAfterACancelledScan(Screens.start(new Intent(IntentActions.INVENTORY_COUNT_SN_LIST).putExtra("TakId", "t1").putExtra("Type", 1)),
				IntentActions.SCAN_ACTION);
	}

	@Test
	public void theSerialNumberQueryScansAgainAfterAScanWasCancelled() throws Exception {
		// The serial query's scan starts with ACTION_SCAN instead.
		scansAgainAfterACancelledScan(menuById(R.id.sn_menu), IntentActions.ACTION_SCAN);
	}

	/** The list's scan button opens the scanner (scanAction), and opens it again after that scan was cancelled. */
	static void scansAgainAfterACancelledScan(Activity list, String scanAction) {
		// getNextStartedActivity takes each intent off the queue, so the second tap's intent is
		// checked on its own; a null there means no scanner was started.
		list.findViewById(R.id.btn_bar).performClick();
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(scanAction, asked.getAction());
		shadowOf(list).receiveResult(asked, Activity.RESULT_CANCELED, null);
		list.findViewById(R.id.btn_bar).performClick();
		asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(asked != null && scanAction.equals(asked.getAction()));
	}

	/** The texts a list's rows show, each row drawn by the list's adapter. */
	static List<String> drawn(ListView list) {
		// Each position is drawn with a null convertView, so every row gets a fresh view and rows
		// off screen count too.
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.addAll(Screens.texts(list.getAdapter().getView(i, null, list)));
		return texts;
	}

	/** A list's rows without the headers it groups them under. */
	static List<Map> rows(BaseListActivity list) {
		// A header map is any with an IsHeader key, whatever its value.
		List<Map> rows = new ArrayList<Map>();
		for (Object row : list.dataList)
			if (!((Map) row).containsKey("IsHeader"))
				rows.add((Map) row);
		return rows;
	}

	/** Answers the picker or scanner the screen just started with data. */
	static void pick(Activity screen, Intent data) {
		// Takes the next started intent off the queue and delivers data for it as RESULT_OK, so
		// the result matches the request the screen made.
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, data);
	}

	/** Taps the count's scan button, hands over the code, types the counted amount in the dialog and confirms it. */
	static void scan(final Activity count, int button, String code, String amount) throws Exception {
		// Waits until the button is shown before tapping it.
		Screens.waitFor(() -> count.findViewById(button).isShown());
		count.findViewById(button).performClick();
		pick(count, new Intent().putExtra("SCAN_RESULT", code));
		// The amount dialog is the latest dialog, once it shows and holds dialog_count.
		Screens.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
				&& org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()
				&& org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_count) != null);
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.EditText) dialog.findViewById(R.id.dialog_count)).setText(amount);
		dialog.findViewById(R.id.dialog_ok).performClick();
	}

	/** Clicks the view showing text (or the nearest parent that listens). */
	static void clickText(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// The first match is used; if the text is absent, get(0) throws.
		View v = found.get(0);
		// Climbs to the nearest ancestor with a click listener, which gets the tap.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	/** Selects every waiting line of a bill's last page (未入库 / 未出库) and types the amounts: its rows. */
	static android.view.ViewGroup type(List pages, final String... amounts) throws Exception {
		// Index 2 is the waiting lines' page on both the in and the out detail screens.
		View page = (View) pages.get(2);
		final android.view.ViewGroup rows = (android.view.ViewGroup) page.findViewById(R.id.three);
		Screens.waitFor(() -> rows.getChildCount() == amounts.length);
		Thread.sleep(1000); // the screen's other answers (settings, account state) may still redraw the rows
		Screens.waitFor(() -> rows.getChildCount() == amounts.length);
		// selectAllBtn checks every row; amounts[i] goes into row i, so callers list amounts in
		// row order.
		page.findViewById(R.id.selectAllBtn).performClick();
		for (int i = 0; i < amounts.length; i++)
			((android.widget.EditText) rows.getChildAt(i).findViewById(R.id.amount)).setText(amounts[i]);
		return rows;
	}

	/** type(), then taps the page's 入库 / 出库 button. */
	static void take(List pages, String... amounts) throws Exception {
		// ioInBtn is the same id for taking in and for sending out.
		type(pages, amounts);
		((View) pages.get(2)).findViewById(R.id.ioInBtn).performClick();
	}

	/**
	 * Depth-first, in child order, returns the first ListView that is shown, or null when there is
	 * none.
	 */
	static ListView listIn(View v) {
		if (v instanceof ListView && v.isShown())
			return (ListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView found = listIn(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	static Activity menuById(int id) throws Exception {
		// id names one row of the goods menu, whose own menu_list_btn is tapped.
		Activity goods = Screens.start(IntentActions.GOODS_MENU);
		goods.findViewById(id).findViewById(R.id.menu_list_btn).performClick();
		return Screens.waitNext();
	}
}
