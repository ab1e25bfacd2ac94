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
import com.obbedor.wise.seller.localdb.ReportQueriesTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The report screens, opened as the menus open them, logged in to a new account with today's purchase (made on the purchase
 * screen), sale and sale return (ReportQueriesTest.sell).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportScreensTest {
	static final String ACTION = "com.obbedor.wise.seller.action.";

	@Before
	public void accountWithBills() throws Exception {
		Accounts.registerAndLogin();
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

	@Test
	public void reportMenuOpensTheReportPages() throws Exception {
		Activity web = Screens.start(IntentActions.BUSINESS_REPORT);
		final WebView page = (WebView) web.findViewById(R.id.report_web);
		Screens.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertTrue(shown(web), shown(web).contains("进货报表"));
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("UserId=" + AppSession.getInstance().getUserId() + "&SOBId=" + AppSession.getInstance().getSobId()
				+ "&PageUrl=MobileBuyReport/BuyIndexInit.htm"));
	}

	@Test
	public void purchaseReportListsBySupplierAndProductWithDetails() throws Exception {
		Activity report = Screens.start(ACTION + "BuyReportActivity");
		waitShown(report, "果园");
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
		Activity report = Screens.start(ACTION + "SaleReportActivity");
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
		BaseListActivity state = (BaseListActivity) Screens.start(ACTION + "StockStateActivity");
		waitShown(state, "入库：11  出库：4");
		state.listView.performItemClick(null, 1, 0);
		Activity inOut = Screens.next();
		assertTrue(shown(inOut), shown(inOut).contains("苹果"));
		inOut.findViewById(R.id.stock_running).performClick();
		BaseListActivity running = (BaseListActivity) Screens.next();
		waitShown(running, "结存：7");
		assertEquals(3, running.dataList.size() / 2);
		assertTrue(running.dataList.toString(), running.dataList.toString().contains("StockCount=10"));
	}

	@Test
	public void businessStateProfitAndEmployeeReports() throws Exception {
		Activity state = Screens.start(ACTION + "BusiStateReportActivity");
		state.findViewById(R.id.detail).performClick();
		Activity pages = Screens.next();
		waitShown(pages, "15.00");
		Activity profit = Screens.start(ACTION + "ProfitReportActivity");
		waitShown(profit, "销售毛利");
		assertTrue(shown(profit), shown(profit).contains("6.00"));
		Activity employees = Screens.start(ACTION + "EmployeeSaleReportActivity");
		waitShown(employees, AppSession.getInstance().getUserName());
		((android.widget.ListView) employees.findViewById(R.id.employee_sale_order_list)).performItemClick(null, 0, 0);
		Activity staff = Screens.next();
		assertTrue(shown(staff), shown(staff).contains("员工销售统计"));
		staff.findViewById(R.id.employee_sale_detail).performClick();
		final BaseListActivity bills = (BaseListActivity) Screens.next();
		Screens.waitFor(() -> bills.dataList.toString().contains("BillNo=XSD"));
	}

	@Test
	public void aPickedRangeShowsItsBillsAndAnEmptyRangeShowsNone() throws Exception {
		Activity report = Screens.start(ACTION + "BuyReportActivity");
		waitShown(report, "果园");
		report.findViewById(R.id.lastmonth).performClick();
		report.findViewById(R.id.finish_btn).performClick();
		waitShown(report, "未发生进货");
		report.findViewById(R.id.today).performClick();
		report.findViewById(R.id.finish_btn).performClick();
		waitShown(report, "果园");
		assertEquals(1, Screens.texts(report.getWindow().getDecorView()).stream().filter(t -> t.equals("苹果")).count());
	}
}
