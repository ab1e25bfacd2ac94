/*
 * Two tests buy through the purchase add screen, both on the shop that Shop.open sets up. The
 * first starts from the list screen. It saves once with no lines to get the refusal, picks 苹果 and
 * 香蕉 in the product picker and pays part of the total. It then checks stock, account balance and
 * the amount owed, and voids the purchase from the list's long press. The second first adds
 * warehouse 东仓 through its own screen, then checks that stock lands in the warehouse picked on the
 * purchase.
 */
package com.obbedor.wise.seller.activity.goods.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A purchase through its screens: refused with no product, two products picked (part paid), listed, shown, voided. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {

	@Before
	public void openShop() throws Exception {
		Shop.open();
	}

	@Test
	public void aPurchaseOfTwoPickedProductsRaisesStockAndItsVoidTakesItBack() throws Exception {
		Shop.goodsMenu("进货单").findViewById(R.id.menu_list_btn).performClick();
		final BaseListActivity list = (BaseListActivity) Screens.next();
		list.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		final PurchasedAddActivity add = (PurchasedAddActivity) Screens.next();
		// Waits for both the bill number and the default warehouse before the pickers are used.
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.BillNo)).getText().length() > 0 && add.warehouseId.length() > 0);
		Shop.pick(add, add.findViewById(R.id.warehouse), "总仓");
		Shop.pick(add, add.findViewById(R.id.supplierId).findViewById(R.id.btn), "果园");
		((FormEditText) add.findViewById(R.id.realPayAmt)).setText("0");
		// There are no lines yet, so the save is expected to be refused with 请选择进货商品.
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> Screens.lastDialog().contains("请选择进货商品"));

		add.findViewById(R.id.add_product).performClick();
		final BaseListActivity picker = (BaseListActivity) Screens.next();
		Screens.waitFor(() -> Shop.row(picker, "香蕉") >= 0);
		Shop.pickProduct(picker, "苹果", "10", "3");
		Shop.pickProduct(picker, "香蕉", "5", "4");
		picker.findViewById(R.id.btnSave).performClick();
		assertTrue(picker.isFinishing());
		Shop.back(add);
		// The 5个 line is 香蕉, which shows that the picked lines reached the add screen after
		// Shop.back.
		assertTrue(Screens.texts(add.findViewById(R.id.listView)).toString(), Screens.texts(add.findViewById(R.id.listView)).contains("5个"));
		((FormEditText) add.findViewById(R.id.realPayAmt)).setText("20");
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> add.isFinishing());
		// The purchase totals 10 × 3 + 5 × 4 = 50; paying 20 leaves a1 at 1000 − 20 = 980 and 50 −
		// 20 = 30 owed.
		assertEquals(10, Shop.number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
		assertEquals(980, Shop.number("select CurAmt as N from CP_Account where AccountId='a1'"), 0);
		assertEquals(30, Shop.number("select OweAmt as N from CP_Buy"), 0);

		// Restarting the list lets it load the new purchase's row.
		Shop.back(list);
		Screens.waitFor(() -> Shop.row(list, "果园") >= 0);
		list.listView.performItemClick(null, Shop.row(list, "果园"), 0);
		final Activity detail = Screens.next();
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("香蕉"));
		// The list's own long-click handler is called, and the dialog's positive button confirms
		// the void.
		list.onItemLongClick(list.listView, null, Shop.row(list, "果园"), 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The void sets WriteBack to 1 and restores p1's stock to 0 and a1 to 1000.
		Screens.waitFor(() -> Shop.number("select WriteBack as N from CP_Buy") == 1);
		assertEquals(0, Shop.number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
		assertEquals(1000, Shop.number("select CurAmt as N from CP_Account where AccountId='a1'"), 0);
	}

	@Test
	public void aSingleShopBuysIntoTheWarehousePickedOnThePurchase() throws Exception {
		String east = Shop.addEastWarehouse();
		Shop.goodsMenu("进货单").findViewById(R.id.quick_menu_add_btn).performClick();
		final PurchasedAddActivity add = (PurchasedAddActivity) Screens.waitNext();
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.BillNo)).getText().length() > 0 && add.warehouseId.length() > 0);
		// The warehouse row is expected on screen even though the purchase opened with a default
		// warehouse.
		assertTrue(add.findViewById(R.id.warehouse).isShown());
		Shop.pick(add, add.findViewById(R.id.warehouse), "东仓");
		Shop.pick(add, add.findViewById(R.id.supplierId).findViewById(R.id.btn), "果园");
		add.findViewById(R.id.add_product).performClick();
		final BaseListActivity picker = (BaseListActivity) Screens.next();
		Screens.waitFor(() -> Shop.row(picker, "苹果") >= 0);
		Shop.pickProduct(picker, "苹果", "6", "3");
		picker.findViewById(R.id.btnSave).performClick();
		Shop.back(add);
		((FormEditText) add.findViewById(R.id.realPayAmt)).setText("0");
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> add.isFinishing());
		// The 6 苹果 land in 东仓, read through Shop.stock with that warehouse's id.
		assertEquals(6, Shop.stock(east, "p1"), 0);
	}
}
