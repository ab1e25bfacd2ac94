package com.obbedor.wise.seller.activity.goods.buy;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A purchase through its screens: refused with no product, saved with two (part paid), shown, voided. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {

	@Before
	public void openShop() throws Exception {
		Shop.open();
	}

	@Test
	public void aPurchaseOfTwoProductsRaisesStockAndItsVoidTakesItBack() throws Exception {
		final Activity add = Screens.start(IntentActions.BUY_ADD);
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.BillNo)).getText().length() > 0
				&& ((PurchasedAddActivity) add).warehouseId.length() > 0);
		((FormCanEditSpinner) add.findViewById(R.id.supplierId)).getValueView().setText("果园");
		((FormEditText) add.findViewById(R.id.realPayAmt)).setText("0");
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> Screens.lastDialog().contains("请选择进货商品"));

		PurchasedAddActivity.addPurchase(Shop.picked("p1", "苹果", "10", "3"));
		PurchasedAddActivity.addPurchase(Shop.picked("p2", "香蕉", "5", "4"));
		((PurchasedAddActivity) add).refreshProductView();
		((FormEditText) add.findViewById(R.id.realPayAmt)).setText("20");
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> Shop.number("select count(*) as N from CP_Buy where WriteBack=0") == 1);
		assertEquals(10, Shop.number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
		assertEquals(980, Shop.number("select CurAmt as N from CP_Account where AccountId='a1'"), 0);
		assertEquals(30, Shop.number("select OweAmt as N from CP_Buy"), 0);

		String buyId = DBHelper.queryJSONObject("select BuyId from CP_Buy", null).getString("BuyId");
		final Activity detail = Screens.start(new Intent(IntentActions.BUY_DETAIL).putExtra("BuyId", buyId));
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("果园"));
		detail.findViewById(R.id.delete_buy).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> Shop.number("select WriteBack as N from CP_Buy") == 1);
		assertEquals(0, Shop.number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
		assertEquals(1000, Shop.number("select CurAmt as N from CP_Account where AccountId='a1'"), 0);
	}
}
