package com.obbedor.wise.seller.activity.goods.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.localdb.BuyLDBusiness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Purchase returns through their list and detail screens: a return of two products shown, then voided. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseReturnScreensTest {

	@Before
	public void openShop() throws Exception {
		Shop.open();
	}

	private static JSONObject line(String productId, String count, String price) throws Exception {
		return new JSONObject().put("ProductId", productId).put("ProductUnit", "n1").put("UnitRatio", "1")
				.put("BuyCount", count).put("BuyPrice", price).put("ReturnCount", count).put("ReturnPrice", price);
	}

	@Test
	public void aReturnOfTwoProductsIsListedShownAndVoided() throws Exception {
		BuyLDBusiness buys = new BuyLDBusiness();
		assertTrue(buys.saveBuy(new JSONObject().put("WarehouseId", "w1").put("SupplierId", "果园").put("RealPayAmt", "0")
				.put("BuyDetail", new JSONArray().put(line("p1", "10", "3")).put(line("p2", "5", "4")))).getBoolean("IsSuccess"));
		// the return screen's answer, as its save sends it
		assertTrue(buys.saveBuyReturn(new JSONObject().put("WarehouseId", "w1").put("SupplierName", "果园").put("RealReturnAmt", "0")
				.put("ReturnDetail", new JSONArray().put(line("p1", "2", "3")).put(line("p2", "1", "4")))).getBoolean("IsSuccess"));
		assertEquals(8, Shop.number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);

		final Activity list = Screens.start("com.obbedor.wise.seller.action.ReturnedPurchaseListActivity");
		Screens.waitFor(() -> Screens.texts(list.getWindow().getDecorView()).contains("果园"));
		ListView rows = ((BaseListActivity) list).listView;
		rows.getOnItemClickListener().onItemClick(rows, null, 1, 1);
		final Activity detail = Screens.next();
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("果园"));
		assertTrue(Screens.texts(detail.getWindow().getDecorView()).toString().contains("苹果"));
		detail.findViewById(R.id.delete_buy).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> Shop.number("select WriteBack as N from CP_Buy_Return") == 1);
		assertEquals(10, Shop.number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
	}
}
