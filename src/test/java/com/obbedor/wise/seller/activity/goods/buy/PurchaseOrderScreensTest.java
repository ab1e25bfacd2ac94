package com.obbedor.wise.seller.activity.goods.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.goods.buy.order.PurchasedOrderAdd;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Purchase orders through their screens: new (two products), audit, turn into a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseOrderScreensTest {

	@Before
	public void openShop() throws Exception {
		Shop.open();
	}

	@Test
	public void anOrderIsSavedAuditedAndTurnedIntoAPurchase() throws Exception {
		final Activity add = Screens.start("com.obbedor.wise.seller.action.PurchasedOrderAdd");
		Screens.waitFor(() -> add.findViewById(R.id.BillNo) != null
				&& ((com.obbedor.app.core.views.FormEditText) add.findViewById(R.id.BillNo)).getText().length() > 0);
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> Screens.lastDialog().contains("供应商"));

		((FormCanEditSpinner) add.findViewById(R.id.supplierId)).getValueView().setText("果园");
		PurchasedOrderAdd.addOrMergeProduct(Shop.picked("p1", "苹果", "10", "3"));
		PurchasedOrderAdd.addOrMergeProduct(Shop.picked("p2", "香蕉", "5", "4"));
		((PurchasedOrderAdd) add).updateProductView();
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> Shop.number("select count(*) as N from CP_Buy_Order") == 1);
		assertEquals(50, Shop.number("select BuyAmt as N from CP_Buy_Order"), 0);
		assertEquals(2, Shop.number("select count(*) as N from CP_Buy_Order_Detail"), 0);

		final Activity list = Screens.start("com.obbedor.wise.seller.action.PurchasedOrderList");
		Screens.waitFor(() -> Screens.texts(list.getWindow().getDecorView()).contains("果园"));
		String orderId = DBHelper.queryJSONObject("select BuyId from CP_Buy_Order", null).getString("BuyId");
		final Activity detail = Screens.start(new Intent("com.obbedor.wise.seller.action.buyOrderDetailActivity")
				.putExtra("BuyId", orderId).putExtra("WriteBack", "0"));
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("果园"));
		detail.findViewById(R.id.turn_buy).performClick();
		Screens.waitFor(() -> Shop.number("select AuditState as N from CP_Buy_Order") == 1);

		final Activity audited = Screens.start(new Intent("com.obbedor.wise.seller.action.buyOrderDetailActivity")
				.putExtra("BuyId", orderId).putExtra("WriteBack", "0"));
		Screens.waitFor(() -> Screens.texts(audited.getWindow().getDecorView()).contains("果园"));
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		audited.findViewById(R.id.turn_buy).performClick();
		final Activity buy = Screens.next();
		assertTrue(buy instanceof PurchasedAddActivity);
		Screens.waitFor(() -> PurchasedAddActivity.purchaseList.size() == 2);
		((com.obbedor.app.core.views.FormEditText) buy.findViewById(R.id.realPayAmt)).setText("20");
		buy.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> Shop.number("select count(*) as N from CP_Buy") == 1);
		assertEquals(10, Shop.number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
		assertEquals(2, Shop.number("select OrderStatus as N from CP_Buy_Order"), 0);
	}
}
