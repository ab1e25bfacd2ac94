/*
 * Drives the report screens under Robolectric against one freshly registered account whose bills
 * are made in the setup through the real purchase and sale screens. The setup buys 10 苹果 at 3 and
 * 5 梨 at 2 (10×3 + 5×2 = 40, the amount paid) and sells 3 苹果 at 5 and 1 梨 at 4 (3×5 + 1×4 = 19),
 * so the sale's gross profit is 3×(5−3) + 1×(4−2) = 8. Each test opens one report from the main
 * screen, waits for expected text to appear, and switches the range between 上月 and 今天 to check the
 * empty and the filled state. shown and waitShown flatten a view tree's texts into one string for
 * those waits, and pick drives the range filter.
 */
package com.obbedor.wise.seller.activity.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedAddActivity;
import com.obbedor.wise.seller.activity.goods.buy.Shop;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.activity.main.MainActivity;
import com.obbedor.wise.seller.activity.main.MainMenus;
import com.obbedor.wise.seller.localdb.ReportQueriesTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The report screens, opened from the main screen (its 报表 tab and its 报表 quick menus), each with a range picked and a range
 * of no bills, logged in to a new account (ReportQueriesTest's base rows) with today's purchase of 10 苹果 at 3 and 5 梨 at 2
 * from 果园 and sale of 3 苹果 at 5 and 1 梨 at 4 to 张三, made on the purchase and sale screens from the goods menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportScreensTest {
	/**
	 * Prefix of the intent actions, joined with a screen's class name to open that screen
	 * directly.
	 */
	static final String ACTION = "com.obbedor.wise.seller.action.";

	/**
	 * The logged-in main screen from the setup; every test opens its reports from here.
	 */
	private MainActivity main;

	@Before
	public void accountWithBills() throws Exception {
		// A new account per test, so the only bills in range are the two made below.
		main = Accounts.registerAndLogin();
		ReportQueriesTest.writeBase();
		Shop.goodsMenu("进货单").findViewById(R.id.quick_menu_add_btn).performClick();
		final PurchasedAddActivity buy = (PurchasedAddActivity) Screens.next();
		// The form is filled only after the screen has set its bill number and warehouse, which
		// the save needs.
		Screens.waitFor(() -> ((FormEditText) buy.findViewById(R.id.BillNo)).getText().length() > 0
				&& ((DropDownView) buy.findViewById(R.id.warehouse)).getText().length() > 0);
		((FormCanEditSpinner) buy.findViewById(R.id.supplierId)).getValueView().setText("果园");
		buy.findViewById(R.id.add_product).performClick();
		final BaseListActivity buyPicker = (BaseListActivity) Screens.next();
		// 梨 is picked last, so waiting for its row means the product list has loaded before any
		// pick.
		Screens.waitFor(() -> Shop.row(buyPicker, "梨") >= 0);
		Shop.pickProduct(buyPicker, "苹果", "10", "3");
		Shop.pickProduct(buyPicker, "梨", "5", "2");
		buyPicker.findViewById(R.id.btnSave).performClick();
		// Returns to the purchase screen with the picked lines before the paid amount is set and
		// the bill saved.
		Shop.back(buy);
		((FormEditText) buy.findViewById(R.id.realPayAmt)).setText("40");
		buy.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		// The purchase is saved once its screen finishes; the sale below depends on the stock it
		// added.
		Screens.waitFor(() -> buy.isFinishing());
		// the sale a second later: the stock running orders bills by their time, to the second
		Thread.sleep(1000);
		// Shop.openNewSale opens the sale screen, but its product picker is not started by
		// Robolectric.
		final SaleAddActivity sale = Shop.openNewSale();
		((FormCanEditSaleSpinner) sale.findViewById(R.id.clientId)).getValueView().setText("张三");
		sale.findViewById(R.id.add_product).performClick();
		// Takes the intent the sale screen asked to start for a result and starts that picker by
		// hand.
		Intent open = shadowOf(sale).getNextStartedActivityForResult().intent;
		BaseListActivity salePicker = (BaseListActivity) Screens.start(new Intent(open));
		Shop.pickCount(salePicker, "苹果", "3");
		Shop.pickCount(salePicker, "梨", "1");
		salePicker.findViewById(R.id.btnSave).performClick();
		// Hands the picker's result code back to the sale screen, as the system would on return,
		// so the picked lines reach the sale.
		shadowOf(sale).receiveResult(open, shadowOf(salePicker).getResultCode(), null);
		((FormEditText) sale.findViewById(R.id.realPayAmt)).setText("19");
		sale.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		// The sale is saved once exactly one row is in the local CP_Sale table.
		Screens.waitFor(() -> Shop.number("select count(*) as N from CP_Sale") == 1);
	}

	/**
	 * Joins every text under a view tree with " | ", so a search can match any single text or a
	 * run of them.
	 */
	static String shown(Activity a) {
		return String.join(" | ", Screens.texts(a.getWindow().getDecorView()));
	}

	/**
	 * Waits for text to appear; on timeout, rethrows with what the screen did show, so a failure
	 * reports the actual content.
	 */
	static void waitShown(final Activity a, final String text) throws Exception {
		try {
			Screens.waitFor(() -> shown(a).contains(text));
		} catch (AssertionError timedOut) {
			throw new AssertionError(text + " not in: " + shown(a));
		}
	}

	/** Picks a range in the report's filter menu (今天, 上月 ...) and taps 完成. */
	static void pick(Activity report, int range) {
		// The range button only marks the choice; 完成 applies it and reloads the report.
		report.findViewById(range).performClick();
		report.findViewById(R.id.finish_btn).performClick();
	}

	@Test
	public void reportMenuOpensTheReportPages() throws Exception {
		// The fourth bottom tab opens the web report; its page address must carry the session's
		// user and SOB ids.
		main.findViewById(R.id.bottom_btn_4).performClick();
		Activity web = Screens.next();
		final WebView page = (WebView) web.findViewById(R.id.report_web);
		// The WebView loads its page after the screen opens, so the address is read only once one
		// has been loaded.
		Screens.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertTrue(shown(web), shown(web).contains("进货报表"));
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("UserId=" + AppSession.getInstance().getUserId() + "&SOBId=" + AppSession.getInstance().getSobId()
				+ "&PageUrl=MobileBuyReport/BuyIndexInit.htm"));
	}

	@Test
	public void purchaseReportListsBySupplierAndProductWithDetails() throws Exception {
		// Today's range is shown first, so 果园 appears without picking a range.
		Activity report = MainMenus.open(main, R.id.item_401, "进货报表");
		waitShown(report, "果园");
		pick(report, R.id.lastmonth);
		waitShown(report, "未发生进货");
		pick(report, R.id.today);
		waitShown(report, "果园");
		// 苹果 was bought once, so it must be listed exactly once in today's product list.
		assertEquals(1, Screens.texts(report.getWindow().getDecorView()).stream().filter(t -> t.equals("苹果")).count());
		report.findViewById(R.id.buy_detail).performClick();
		BaseTabListActivity list = (BaseTabListActivity) Screens.next();
		waitShown(list, "梨");
		// The first row of the product tab opens that product's detail, which must be 苹果.
		list.listView0.performItemClick(null, 0, 0);
		Activity product = Screens.next();
		assertTrue(shown(product), shown(product).contains("苹果"));
		product.findViewById(R.id.buy_running).performClick();
		Activity running = Screens.next();
		waitShown(running, "进货单 JHD");
		list.findViewById(R.id.supplier_btn).performClick();
		// The supplier tab totals the purchase: 10 苹果 + 5 梨 = 15 pieces.
		waitShown(list, "进货数量：15");
		// Opened without any product chosen, this detail screen must refuse with the 请选择商品 dialog.
		Screens.start(ACTION + "BuyProductDetailListActivity");
		Screens.waitFor(() -> Screens.lastDialog().contains("请选择商品"));
	}

	@Test
	public void thePurchaseReportsClearButtonKeepsToThisMonth() throws Exception {
		// Moves every purchase to a day long past, so no purchase falls in the current month.
		Screens.lua("exec(\"update CP_Buy set BuyDate='2000-01-05 10:00:00'\")");
		Activity report = MainMenus.open(main, R.id.item_401, "进货报表");
		waitShown(report, "未发生进货");
		// After the clear button the report must still show this month only, not every date, so
		// the old purchase stays hidden.
		report.findViewById(R.id.clear_btn).performClick();
		// Gives the reload started by the clear button time to finish before the screen is checked
		// again.
		Thread.sleep(1000);
		waitShown(report, "未发生进货");
		assertTrue(shown(report), !shown(report).contains("果园"));
	}

	@Test
	public void saleReportListsByProductAndClientWithDetails() throws Exception {
		Activity report = MainMenus.open(main, R.id.item_402, "销售报表");
		waitShown(report, "张三");
		pick(report, R.id.lastmonth);
		waitShown(report, "未发生销售");
		pick(report, R.id.today);
		waitShown(report, "张三");
		report.findViewById(R.id.sale_detail).performClick();
		BaseTabListActivity list = (BaseTabListActivity) Screens.next();
		// The first product line's profit is 苹果's: 3 × (5 − 3) = 6.
		waitShown(list, "毛利：6.00");
		list.listView0.performItemClick(null, 0, 0);
		Activity product = Screens.next();
		assertTrue(shown(product), shown(product).contains("苹果"));
		list.findViewById(R.id.customer_btn).performClick();
		waitShown(list, "张三");
		// The client tab's first row is 张三, the only client; his running must list the sale bill.
		list.listView1.performItemClick(null, 0, 0);
		Activity client = Screens.next();
		client.findViewById(R.id.sale_running).performClick();
		final BaseListActivity lines = (BaseListActivity) Screens.next();
		waitShown(lines, "销售单 XSD");
	}

	@Test
	public void saleReportCountsTheSaleBills() throws Exception {
		Activity report = MainMenus.open(main, R.id.item_402, "销售报表");
		waitShown(report, "张三");
		// One sale bill was made in the setup, so the count reads 1.
		assertEquals("1", ((android.widget.TextView) report.findViewById(R.id.sale_count)).getText().toString());
	}

	@Test
	public void profitAndBusinessStateHeadlineFigures() throws Exception {
		Activity profit = MainMenus.open(main, R.id.item_406, "利润报表");
		waitShown(profit, "销售毛利");
		// The profit headline is split into three texts: the currency sign, the whole part and the
		// decimals.
		assertEquals("[¥, 8, .00]", Screens.texts(profit.findViewById(R.id.sale_profit)).toString());
		// In and out amounts of the profit report: 8.00 in, 0.00 out.
		assertEquals("8.00 0.00", ((android.widget.TextView) profit.findViewById(R.id.inamt)).getText() + " "
				+ ((android.widget.TextView) profit.findViewById(R.id.outamt)).getText());

		MainMenus.open(main, R.id.item_405, "经营状况报告").findViewById(R.id.detail).performClick();
		Activity pages = Screens.next();
		// 19.00 is the day's sales total; the sale page's figures are then read from its chart's
		// parent view.
		waitShown(pages, "19.00");
		android.view.View salePage = (android.view.View) pages.findViewById(R.id.busi_state_sale_chart).getParent();
		// The sale page fills after the total does, so its profit figure is awaited before the
		// full check.
		Screens.waitFor(() -> Screens.texts(salePage).contains("8.00"));
		// each headline figure with its word, the third the number of sale bills
		assertTrue(Screens.texts(salePage).toString(), Screens.texts(salePage).toString().contains("销售额, 19.00, 毛利, 8.00, 销售单数, 1]")
				&& !Screens.texts(salePage).contains("¥"));
		android.view.View profitPage = (android.view.View) pages.findViewById(R.id.busi_state_profit_chart).getParent();
		assertEquals("[¥, 8, .00]", Screens.texts(profitPage.findViewById(R.id.sale_profit)).toString());
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) pages.findViewById(R.id.busi_state_pager);
		// Turning the pager to its last page loads the account balances and the client sales.
		pager.setCurrentItem(3);
		// page 2: each account with its balance; page 3: the clients' sales, without the totals it does not count
		Screens.waitFor(() -> Screens.texts(pager).toString().contains("现金, ¥, 979, .00"));
		// Only 张三 bought, for 19.00.
		assertEquals("[张三, 19.00]", Screens.texts(pages.findViewById(R.id.vip_sale_chart)).toString());
	}

	@Test
	public void theBusinessStateListsSevenClientsWhoBoughtToday() throws Exception {
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
		// Saves six more sales of 5 each for today straight through the local sale store, so with
		// 张三 seven clients bought today.
		for (String client : new String[] { "李四", "王五", "赵六", "孙七", "周八", "吴九" })
			new com.obbedor.wise.seller.localdb.SaleLDBusiness().saveSale(new org.json.JSONObject().put("BranchId", AppSession.getInstance().getBranchId())
					.put("ClientName", client).put("WarehouseId", "w1").put("AccountId", "a1").put("SaleDate", today).put("TotalRealAmt", "5")
					.put("RealAmt", "5").put("SaleDetail", new org.json.JSONArray().put(new org.json.JSONObject().put("ProductId", "p1")
							.put("ProductUnit", "n1").put("UnitRatio", "1").put("SaleCount", "1").put("SalePrice", "5").put("TaxRate", "0"))));
		MainMenus.open(main, R.id.item_405, "经营状况报告").findViewById(R.id.detail).performClick();
		Activity pages = Screens.next();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) pages.findViewById(R.id.busi_state_pager);
		pager.setCurrentItem(3);
		// 吴九 is saved last; once he shows, 张三 must still be in the list, so all seven are listed.
		Screens.waitFor(() -> Screens.texts(pages.findViewById(R.id.vip_sale_chart)).contains("吴九"));
		assertTrue(Screens.texts(pages.findViewById(R.id.vip_sale_chart)).toString(), Screens.texts(pages.findViewById(R.id.vip_sale_chart)).contains("张三"));
	}

	@Test
	public void stockStateShowsInAndOutAndTheRunning() throws Exception {
		BaseListActivity state = (BaseListActivity) MainMenus.open(main, R.id.item_403, "库存状况");
		// The stock state for today: 10 in, 3 out, the 苹果 bought and sold.
		waitShown(state, "入库：10  出库：3");
		pick(state, R.id.lastmonth);
		waitShown(state, "入库：0  出库：0");
		pick(state, R.id.today);
		waitShown(state, "入库：10  出库：3");
		// The row at position 1 must open the in/out detail of 苹果.
		state.listView.performItemClick(null, 1, 0);
		Activity inOut = Screens.next();
		assertTrue(shown(inOut), shown(inOut).contains("苹果"));
		inOut.findViewById(R.id.stock_running).performClick();
		BaseListActivity running = (BaseListActivity) Screens.next();
		// 苹果's balance after the two bills: 10 − 3 = 7.
		waitShown(running, "结存：7");
		// 苹果's running must hold two entries, and one must be the purchase of 10.
		assertEquals(2, running.dataList.size() / 2);
		assertTrue(running.dataList.toString(), running.dataList.toString().contains("StockCount=10"));
		BaseListActivity all = (BaseListActivity) MainMenus.open(main, R.id.item_404, "库存流水");
		Screens.waitFor(() -> all.dataList.toString().contains("OperateType=进货单"));
		// The full running must hold four entries, matching two products each bought once and sold
		// once.
		assertEquals(4, all.dataList.size() / 2);
	}

	/** Picks the day of the business state report in its date popup (选择日期, then 确定). */
	static void pickDay(Activity state, java.util.Calendar day) {
		state.findViewById(R.id.select_date).performClick();
		// The date popup is a PopupWindow, reached through the application's shadow rather than
		// the activity's views.
		android.view.View popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((android.widget.DatePicker) popup.findViewById(R.id.date_popup_picker)).updateDate(day.get(java.util.Calendar.YEAR),
				day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
		// Confirming the popup applies the picked day; the detail opened afterwards reports that
		// day.
		popup.findViewById(R.id.date_popup_ok).performClick();
	}

	@Test
	public void businessStateProfitAndEmployeeReports() throws Exception {
		Activity state = MainMenus.open(main, R.id.item_405, "经营状况报告");
		java.util.Calendar yearAgo = java.util.Calendar.getInstance();
		// A day a year back has no bills, so its detail must show 0.00 and never the 19.00 of
		// today.
		yearAgo.add(java.util.Calendar.YEAR, -1);
		pickDay(state, yearAgo);
		state.findViewById(R.id.detail).performClick();
		Activity empty = Screens.next();
		waitShown(empty, "0.00");
		assertTrue(shown(empty), !shown(empty).contains("19.00"));
		pickDay(state, java.util.Calendar.getInstance());
		state.findViewById(R.id.detail).performClick();
		Activity pages = Screens.next();
		waitShown(pages, "19.00");

		Activity profit = MainMenus.open(main, R.id.item_406, "利润报表");
		waitShown(profit, "销售毛利");
		assertTrue(shown(profit), shown(profit).contains("8.00"));
		pick(profit, R.id.lastmonth);
		// With last month picked, the 8.00 profit must disappear; picking today brings it back.
		Screens.waitFor(() -> !shown(profit).contains("8.00"));
		pick(profit, R.id.today);
		waitShown(profit, "8.00");

		Activity employees = MainMenus.open(main, R.id.item_407, "员工业绩报表");
		String me = AppSession.getInstance().getUserName();
		// The logged-in user made the sale, so the employee report lists the user's own name.
		waitShown(employees, me);
		pick(employees, R.id.lastmonth);
		final android.widget.ListView staffList = (android.widget.ListView) employees.findViewById(R.id.employee_sale_order_list);
		// Last month has no seller, so the list is empty; today has exactly the one user.
		Screens.waitFor(() -> staffList.getAdapter().getCount() == 0);
		pick(employees, R.id.today);
		Screens.waitFor(() -> staffList.getAdapter().getCount() == 1);
		staffList.performItemClick(null, 0, 0);
		Activity staff = Screens.next();
		assertTrue(shown(staff), shown(staff).contains("员工销售统计"));
		staff.findViewById(R.id.employee_sale_detail).performClick();
		final BaseListActivity bills = (BaseListActivity) Screens.next();
		// The employee's sale details must list a sale bill, whose numbers begin with XSD.
		Screens.waitFor(() -> bills.dataList.toString().contains("BillNo=XSD"));
	}

	@Test
	public void theEmployeeReportOfARangeWithoutSalesShowsNoChartList() throws Exception {
		final Activity employees = MainMenus.open(main, R.id.item_407, "员工业绩报表");
		String me = AppSession.getInstance().getUserName();
		android.view.View chart = employees.findViewById(R.id.chart_view);
		// The chart names the user once today's figures have loaded.
		Screens.waitFor(() -> Screens.texts(chart).contains(me));
		pick(employees, R.id.lastmonth);
		// Waits until the sale amount reads 0.00, the last month's figure, so the chart check
		// below runs on reloaded data.
		Screens.waitFor(() -> "0.00".equals(((android.widget.TextView) employees.findViewById(R.id.sale_amt)).getText().toString()));
		assertTrue(Screens.texts(chart).toString(), !Screens.texts(chart).contains(me));
	}

	@Test
	public void theEmployeeReportsHeadlineCountsThePiecesSold() throws Exception {
		Activity employees = MainMenus.open(main, R.id.item_407, "员工业绩报表");
		android.view.View headline = employees.findViewById(R.id.total_data);
		Screens.waitFor(() -> Screens.texts(headline).contains("19.00"));
		// The headline ends with the pieces sold: 3 苹果 + 1 梨 = 4.
		assertTrue(Screens.texts(headline).toString(), Screens.texts(headline).toString().endsWith("销售数量, 4]"));
	}
}
