/*
 * Drives a purchase order across the list, add, product picker and detail screens of a
 * Robolectric-run app, and checks each step against the local database through Shop.number and
 * DBHelper. The test hands results between screens itself. Shop.pick and receiveResult serve the
 * pickers, Shop.answer serves the list's request code, and Shop.back brings a screen forward
 * again. After each save the test reads back the order's rows, its AuditState and OrderStatus, the
 * stock and the saved CP_Buy. Every assertion therefore rests on the one database that Shop.open
 * filled.
 */
package com.obbedor.wise.seller.activity.goods.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.goods.buy.order.PurchasedOrderAdd;
import com.obbedor.wise.seller.activity.main.MainActivity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Purchase orders through their screens: refused without a supplier, then without products, two products picked, listed (a long press offers the void), audited, turned into a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseOrderScreensTest {

	private MainActivity main;

	@Before
	public void openShop() throws Exception {
		main = Shop.open();
	}

	@Test
	public void anOrderIsSavedAuditedAndTurnedIntoAPurchase() throws Exception {
		// The goods menu entry is found by its title text 进货订单, and its list button opens the
		// order list.
		Shop.goodsMenu("进货订单").findViewById(R.id.menu_list_btn).performClick();
		final Activity list = Screens.waitNext();
		// The recorded starts are emptied here, so the only start recorded for the list is the add
		// screen its title button opens next; that start's request code is kept for handing the
		// result back later.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		list.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		final PurchasedOrderAdd add = (PurchasedOrderAdd) Screens.waitNext();
		int asked = shadowOf(list).getNextStartedActivityForResult().requestCode;
		// Waits until the add screen has filled in its bill number before the first save is tried.
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.BillNo)).getText().length() > 0);
		// This first save has neither a supplier nor products, and the test expects the dialog to
		// name the supplier.
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> Screens.lastDialog().contains("供应商"));

		// the supplier field suggests the account's suppliers
		Screens.waitFor(() -> ((FormCanEditSpinner) add.findViewById(R.id.supplierId)).getValueView().getAdapter() != null);
		// The adapter's first item is 果园, the one supplier that Shop.open inserted.
		assertEquals("果园", ((FormCanEditSpinner) add.findViewById(R.id.supplierId)).getValueView().getAdapter().getItem(0));
		// Shop.pick runs the supplier picker and hands its result to the add screen through
		// receiveResult.
		Shop.pick(add, add.findViewById(R.id.supplierId).findViewById(R.id.btn), "果园");
		// refused without products, the screen takes the next save
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> Screens.lastDialog().contains("请选择订货商品"));
		add.findViewById(R.id.add_product).performClick();
		final BaseListActivity picker = (BaseListActivity) Screens.next();
		// Waits until the picker has loaded the second product, so both rows exist before counts
		// and prices are typed.
		Screens.waitFor(() -> Shop.row(picker, "香蕉") >= 0);
		Shop.pickProduct(picker, "苹果", "10", "3");
		Shop.pickProduct(picker, "香蕉", "5", "4");
		picker.findViewById(R.id.btnSave).performClick();
		// Saving the picker closes it at once; Shop.back then restarts the add screen, so it shows
		// the picked lines, among them 10个 for 苹果.
		assertTrue(picker.isFinishing());
		Shop.back(add);
		assertTrue(Screens.texts(add.findViewById(R.id.listView)).contains("10个"));
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> add.isFinishing());
		// The order total is 10 × 3 + 5 × 4 = 30 + 20 = 50, spread over two detail rows.
		assertEquals(50, Shop.number("select BuyAmt as N from CP_Buy_Order"), 0);
		assertEquals(2, Shop.number("select count(*) as N from CP_Buy_Order_Detail"), 0);

		// The add screen's result goes to the list's onActivityResult under the request code
		// recorded when the add screen was opened; after that the list is expected to show the
		// supplier's row.
		Shop.answer(list, asked, add);
		Screens.waitFor(() -> Shop.row((BaseListActivity) list, "果园") >= 0);
		// a long press offers to void it
		((BaseListActivity) list).listView.getOnItemLongClickListener().onItemLongClick(null, null, Shop.row((BaseListActivity) list, "果园"), 0);
		assertTrue(Screens.lastDialog().contains("确认要作废进货订单"));
		((BaseListActivity) list).listView.performItemClick(null, Shop.row((BaseListActivity) list, "果园"), 0);
		final Activity detail = Screens.next();
		// Only one order exists, so the single row's BuyId is this order's id.
		String orderId = DBHelper.queryJSONObject("select BuyId from CP_Buy_Order", null).getString("BuyId");
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("果园"));
		// On an order not yet audited, the turn button is expected to audit it (AuditState 1)
		// rather than open a purchase.
		detail.findViewById(R.id.turn_buy).performClick();
		Screens.waitFor(() -> Shop.number("select AuditState as N from CP_Buy_Order") == 1);

		// The detail is opened again by its action for the now audited order, so the turn button
		// this time acts on an audited order.
		final Activity audited = Screens.start(new Intent("com.obbedor.wise.seller.action.buyOrderDetailActivity")
				.putExtra("BuyId", orderId).putExtra("WriteBack", "0"));
		Screens.waitFor(() -> Screens.texts(audited.getWindow().getDecorView()).contains("果园"));
		// Emptying the application's recorded starts leaves only the purchase screen that turn_buy
		// starts.
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		audited.findViewById(R.id.turn_buy).performClick();
		final Activity buy = Screens.next();
		assertTrue(buy instanceof PurchasedAddActivity);
		// The purchase screen keeps its lines in the static purchaseList, which is expected to
		// fill with the order's two detail rows.
		Screens.waitFor(() -> PurchasedAddActivity.purchaseList.size() == 2);
		assertTrue(Screens.texts(buy.findViewById(R.id.listView)).toString(), Screens.texts(buy.findViewById(R.id.listView)).contains("10个"));
		((com.obbedor.app.core.views.FormEditText) buy.findViewById(R.id.realPayAmt)).setText("20");
		buy.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> Shop.number("select count(*) as N from CP_Buy") == 1);
		assertEquals(10, Shop.number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
		assertEquals(2, Shop.number("select OrderStatus as N from CP_Buy_Order"), 0);

		// the turned order's detail lists the purchase, which opens from there; 审核 / 转进货 are gone
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		((BaseListActivity) list).listView.performItemClick(null, Shop.row((BaseListActivity) list, "果园"), 0);
		final Activity turned = Screens.next();
		final String buyNo = DBHelper.queryJSONObject("select BuyNo from CP_Buy", null).getString("BuyNo");
		// The returnBuy section is expected to list the purchase by its BuyNo, read from the one
		// CP_Buy row.
		Screens.waitFor(() -> Screens.texts(turned.findViewById(R.id.returnBuy)).contains(buyNo));
		assertTrue(!Screens.texts(turned.getWindow().getDecorView()).contains("转进货"));
		((android.view.ViewGroup) turned.findViewById(R.id.returnBuy)).getChildAt(0).findViewById(R.id.ll_main).performClick();
		final Activity bought = Screens.next();
		Screens.waitFor(() -> Screens.texts(bought.getWindow().getDecorView()).contains(buyNo));
		assertTrue(Screens.describe(bought), bought instanceof PurchasedDetailActivity);
	}
}
