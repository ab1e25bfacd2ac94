package com.obbedor.wise.seller.activity.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedAddActivity;
import com.obbedor.wise.seller.activity.goods.buy.Shop;
import com.obbedor.wise.seller.activity.main.MainActivity;
import com.obbedor.wise.seller.activity.main.MainMenus;
import com.obbedor.wise.seller.localdb.ReportQueriesTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The report screens, opened from the main screen (its 报表 tab and its 报表 quick menus), each with a range picked and a range
 * of no bills, logged in to a new account with today's purchase (made on the purchase screen), sale and sale return
 * (ReportQueriesTest.sell).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportScreensTest {
	static final String ACTION = "com.obbedor.wise.seller.action.";

	private MainActivity main;

	@Before
	public void accountWithBills() throws Exception {
		main = Accounts.registerAndLogin();
		ReportQueriesTest.writeBase();
		final Activity add = Screens.start(IntentActions.BUY_ADD);
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.BillNo)).getText().length() > 0);
		((FormCanEditSpinner) add.findViewById(R.id.supplierId)).getValueView().setText("果园");
		PurchasedAddActivity.addPurchase(Shop.picked("p1", "苹果", "10", "3"));
		PurchasedAddActivity.addPurchase(Shop.picked("p2", "梨", "5", "2"));
		((PurchasedAddActivity) add).refreshProductView();
		((FormEditText) add.findViewById(R.id.realPayAmt)).setText("40");
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> Shop.number("select count(*) as N from CP_Buy where WriteBack=0") == 1);
		ReportQueriesTest.sell(DBHelper.queryJSONObject("select WarehouseId from CP_Buy", null).getString("WarehouseId"));
	}

	static String shown(Activity a) {
		return String.join(" | ", Screens.texts(a.getWindow().getDecorView()));
	}

	static void waitShown(final Activity a, final String text) throws Exception {
		try {
			Screens.waitFor(() -> shown(a).contains(text));
		} catch (AssertionError timedOut) {
			throw new AssertionError(text + " not in: " + shown(a));
		}
	}

	/** Picks a range in the report's filter menu (今天, 上月 ...) and taps 完成. */
	static void pick(Activity report, int range) {
		report.findViewById(range).performClick();
		report.findViewById(R.id.finish_btn).performClick();
	}

	@Test
	public void reportMenuOpensTheReportPages() throws Exception {
		main.findViewById(R.id.bottom_btn_4).performClick();
		Activity web = Screens.next();
		final WebView page = (WebView) web.findViewById(R.id.report_web);
		Screens.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertTrue(shown(web), shown(web).contains("进货报表"));
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("UserId=" + AppSession.getInstance().getUserId() + "&SOBId=" + AppSession.getInstance().getSobId()
				+ "&PageUrl=MobileBuyReport/BuyIndexInit.htm"));
	}

	@Test
	public void purchaseReportListsBySupplierAndProductWithDetails() throws Exception {
		Activity report = MainMenus.open(main, R.id.item_401, "进货报表");
		waitShown(report, "果园");
		pick(report, R.id.lastmonth);
		waitShown(report, "未发生进货");
		pick(report, R.id.today);
		waitShown(report, "果园");
		assertEquals(1, Screens.texts(report.getWindow().getDecorView()).stream().filter(t -> t.equals("苹果")).count());
		report.findViewById(R.id.buy_detail).performClick();
		BaseTabListActivity list = (BaseTabListActivity) Screens.next();
		waitShown(list, "梨");
		list.listView0.performItemClick(null, 0, 0);
		Activity product = Screens.next();
		assertTrue(shown(product), shown(product).contains("苹果"));
		product.findViewById(R.id.buy_running).performClick();
		Activity running = Screens.next();
		waitShown(running, "进货单 JHD");
		list.findViewById(R.id.supplier_btn).performClick();
		waitShown(list, "进货数量：15");
		Screens.start(ACTION + "BuyProductDetailListActivity");
		Screens.waitFor(() -> Screens.lastDialog().contains("请选择商品"));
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
		waitShown(list, "毛利：6.00");
		list.listView0.performItemClick(null, 0, 0);
		Activity product = Screens.next();
		assertTrue(shown(product), shown(product).contains("苹果"));
		list.findViewById(R.id.customer_btn).performClick();
		waitShown(list, "张三");
		list.listView1.performItemClick(null, 0, 0);
		Activity client = Screens.next();
		client.findViewById(R.id.sale_running).performClick();
		final BaseListActivity lines = (BaseListActivity) Screens.next();
		waitShown(lines, "销售退货单 XSTHD");
		assertTrue(lines.dataList.toString(), lines.dataList.toString().contains("BillNo=XSD"));
	}

	@Test
	public void stockStateShowsInAndOutAndTheRunning() throws Exception {
		BaseListActivity state = (BaseListActivity) MainMenus.open(main, R.id.item_403, "库存状况");
		waitShown(state, "入库：11  出库：4");
		pick(state, R.id.lastmonth);
		waitShown(state, "入库：0  出库：0");
		pick(state, R.id.today);
		waitShown(state, "入库：11  出库：4");
		state.listView.performItemClick(null, 1, 0);
		Activity inOut = Screens.next();
		assertTrue(shown(inOut), shown(inOut).contains("苹果"));
		inOut.findViewById(R.id.stock_running).performClick();
		BaseListActivity running = (BaseListActivity) Screens.next();
		waitShown(running, "结存：7");
		assertEquals(3, running.dataList.size() / 2);
		assertTrue(running.dataList.toString(), running.dataList.toString().contains("StockCount=10"));
		BaseListActivity all = (BaseListActivity) MainMenus.open(main, R.id.item_404, "库存流水");
		Screens.waitFor(() -> all.dataList.toString().contains("OperateType=进货单"));
		assertEquals(4, all.dataList.size() / 2);
	}

	/** Picks the day of the business state report in its date popup (选择日期, then 确定). */
	static void pickDay(Activity state, java.util.Calendar day) {
		state.findViewById(R.id.select_date).performClick();
		android.view.View popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((android.widget.DatePicker) popup.findViewById(R.id.date_popup_picker)).updateDate(day.get(java.util.Calendar.YEAR),
				day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
		popup.findViewById(R.id.date_popup_ok).performClick();
	}

	@Test
	public void businessStateProfitAndEmployeeReports() throws Exception {
		Activity state = MainMenus.open(main, R.id.item_405, "经营状况报告");
		java.util.Calendar yearAgo = java.util.Calendar.getInstance();
		yearAgo.add(java.util.Calendar.YEAR, -1);
		pickDay(state, yearAgo);
		state.findViewById(R.id.detail).performClick();
		Activity empty = Screens.next();
		waitShown(empty, "0.00");
		assertTrue(shown(empty), !shown(empty).contains("15.00"));
		pickDay(state, java.util.Calendar.getInstance());
		state.findViewById(R.id.detail).performClick();
		Activity pages = Screens.next();
		waitShown(pages, "15.00");

		Activity profit = MainMenus.open(main, R.id.item_406, "利润报表");
		waitShown(profit, "销售毛利");
		assertTrue(shown(profit), shown(profit).contains("6.00"));
		pick(profit, R.id.lastmonth);
		Screens.waitFor(() -> !shown(profit).contains("6.00"));
		pick(profit, R.id.today);
		waitShown(profit, "6.00");

		Activity employees = MainMenus.open(main, R.id.item_407, "员工业绩报表");
		String me = AppSession.getInstance().getUserName();
		waitShown(employees, me);
		pick(employees, R.id.lastmonth);
		final android.widget.ListView staffList = (android.widget.ListView) employees.findViewById(R.id.employee_sale_order_list);
		Screens.waitFor(() -> staffList.getAdapter().getCount() == 0);
		pick(employees, R.id.today);
		Screens.waitFor(() -> staffList.getAdapter().getCount() == 1);
		staffList.performItemClick(null, 0, 0);
		Activity staff = Screens.next();
		assertTrue(shown(staff), shown(staff).contains("员工销售统计"));
		staff.findViewById(R.id.employee_sale_detail).performClick();
		final BaseListActivity bills = (BaseListActivity) Screens.next();
		Screens.waitFor(() -> bills.dataList.toString().contains("BillNo=XSD"));
	}
}
