/*
 * Each test saves a purchase with BuyLDBusiness.saveBuy, bypassing its screens, and then makes a
 * purchase return through the return add screen, its line editor and its pickers. Before each
 * test, Shop.open provides warehouse w1, products p1 and p2 in unit n1, account a1 holding 1000
 * and supplier 果园. A return takes its lines in one of two ways: from a purchase picked through
 * relation_sale, or from the product picker. A serial-managed line gets its count from the serial
 * numbers chosen. Each save is checked by reading back stock, account balance, return amounts and
 * serial states, with expected numbers worked from the purchase's counts and prices.
 */
package com.obbedor.wise.seller.activity.goods.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.db.DBHelper;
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

/** A purchase return through its screens: the lines of a purchase picked in the purchase list, one line's count edited, saved, listed, shown, voided. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseReturnScreensTest {

	@Before
	public void openShop() throws Exception {
		Shop.open();
	}

	/**
	 * Builds one BuyDetail entry in unit n1 with ratio 1, the shape saveBuy takes for each line; a
	 * caller can put more keys, such as SNList, on the returned object.
	 */
	private static JSONObject line(String productId, String count, String price) throws Exception {
		return new JSONObject().put("ProductId", productId).put("ProductUnit", "n1").put("UnitRatio", "1")
				.put("BuyCount", count).put("BuyPrice", price);
	}

	@Test
	public void aReturnOfAPurchasesLinesIsSavedListedShownAndVoided() throws Exception {
		// This purchase brings in 10 苹果 at 3 and 5 香蕉 at 4 and pays 50 from a1, so a1 stands at
		// 950 before any return.
		assertTrue(new BuyLDBusiness().saveBuy(new JSONObject().put("WarehouseId", "w1").put("SupplierId", "果园").put("AccountId", "a1")
				.put("RealPayAmt", "50").put("BuyDetail", new JSONArray().put(line("p1", "10", "3")).put(line("p2", "5", "4")))).getBoolean("IsSuccess"));

		// The add button of the goods menu's 进货退货 entry opens the return screen.
		Shop.goodsMenu("进货退货").findViewById(R.id.quick_menu_add_btn).performClick();
		final PurchasedReturnAddActivity add = (PurchasedReturnAddActivity) Screens.next();
		// Waits until relation_sale has a click listener, because a click before that would reach
		// no handler.
		Screens.waitFor(() -> add.findViewById(R.id.relation_sale).hasOnClickListeners());
		add.findViewById(R.id.relation_sale).performClick();
		final BaseListActivity buys = (BaseListActivity) Screens.next();
		Screens.waitFor(() -> Shop.row(buys, "果园") >= 0);
		// Tapping the purchase's row picks it and closes the purchase list; Shop.back then
		// restarts the return screen so it draws the purchase's lines.
		buys.listView.performItemClick(null, Shop.row(buys, "果园"), 0);
		Screens.waitFor(() -> buys.isFinishing());
		Shop.back(add);
		final LinearLayout lines = (LinearLayout) add.findViewById(R.id.listView);
		Screens.waitFor(() -> Screens.texts(lines).contains("香蕉"));

		// 苹果's line: more than was bought is refused, 2 are returned; all 5 香蕉 go back
		lines.getChildAt(0).findViewById(R.id.item_main).performClick();
		final Activity edit = Screens.next();
		Screens.waitFor(() -> Screens.texts(edit.getWindow().getDecorView()).contains("苹果"));
		// The count starts at 10, the purchased number not yet returned.
		assertEquals("10", ((EditText) edit.findViewById(R.id.count)).getText().toString());
		((EditText) edit.findViewById(R.id.count)).setText("11");
		// 11 is more than the 10 not yet returned, so the save is refused with a dialog.
		edit.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> Screens.lastDialog().contains("退货数量不能大于未退货数量"));
		((EditText) edit.findViewById(R.id.count)).setText("2");
		edit.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		// With 2 the editor saves and closes at once, and the line then reads 2个.
		assertTrue(edit.isFinishing());
		Shop.back(add);
		assertTrue(Screens.texts(lines).toString(), Screens.texts(lines).contains("2个"));
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> add.isFinishing());
		// Stock falls by what went back: p1 goes from 10 to 10 − 2 = 8, and p2 from 5 to 5 − 5 =
		// 0.
		assertEquals(8, Shop.number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
		assertEquals(0, Shop.number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p2'"), 0);
		// The return credits a1 with 2 × 3 + 5 × 4 = 26, so its balance is 950 + 26 = 976.
		assertEquals(976, Shop.number("select CurAmt as N from CP_Account where AccountId='a1'"), 0);

		// The list button of the same menu entry opens the return list.
		Shop.goodsMenu("进货退货").findViewById(R.id.menu_list_btn).performClick();
		final BaseListActivity list = (BaseListActivity) Screens.next();
		Screens.waitFor(() -> Shop.row(list, "果园") >= 0);
		// the day's returns are headed by their date, which each row shows too
		String day = DBHelper.queryJSONObject("select substr(ReturnDate,1,10) as D from CP_Buy_Return", null).getString("D");
		// The day is taken from the single saved return, cut to its first ten characters; it is
		// expected twice, once in the header and once in the row.
		assertEquals(Screens.texts(list.listView).toString(), 2, java.util.Collections.frequency(Screens.texts(list.listView), day));
		list.listView.performItemClick(null, Shop.row(list, "果园"), 0);
		final Activity detail = Screens.next();
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("果园"));
		assertTrue(Screens.texts(detail.getWindow().getDecorView()).toString().contains("苹果"));
		// The delete button asks for confirmation, and the dialog's positive button voids the
		// return.
		detail.findViewById(R.id.delete_buy).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Voiding sets WriteBack to 1 and undoes the return: p1 goes back to 10 and a1 back to
		// 950.
		Screens.waitFor(() -> Shop.number("select WriteBack as N from CP_Buy_Return") == 1);
		assertEquals(10, Shop.number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
		assertEquals(950, Shop.number("select CurAmt as N from CP_Account where AccountId='a1'"), 0);
	}

	@Test
	public void aReturnWithoutAPurchaseTakesTheProductsPickedInTheProductPickerAtTheirBuyPrices() throws Exception {
		// Buy prices 3 and 4 differ from sale prices 5 and 6, so the price the picker offers shows
		// which of the two it used.
		Screens.lua("update('CP_Product_Info', 'ProductId', {ProductId = 'p1', BuyPrice = 3, SalePrice = 5})"
				+ " update('CP_Product_Info', 'ProductId', {ProductId = 'p2', BuyPrice = 4, SalePrice = 6})");
		// This purchase pays nothing and names no account, so only its stock matters here: 10 苹果
		// and 5 香蕉.
		assertTrue(new BuyLDBusiness().saveBuy(new JSONObject().put("WarehouseId", "w1").put("SupplierId", "果园").put("RealPayAmt", "0")
				.put("BuyDetail", new JSONArray().put(line("p1", "10", "3")).put(line("p2", "5", "4")))).getBoolean("IsSuccess"));
		Shop.goodsMenu("进货退货").findViewById(R.id.quick_menu_add_btn).performClick();
		final PurchasedReturnAddActivity add = (PurchasedReturnAddActivity) Screens.next();
		// Waits until the screen has its default warehouse; the supplier is then picked by hand,
		// because no purchase is linked.
		Screens.waitFor(() -> add.warehouseId.length() > 0);
		Shop.pick(add, add.findViewById(R.id.supplierId).findViewById(R.id.btn), "果园");
		add.findViewById(R.id.add_product).performClick();
		final BaseListActivity picker = (BaseListActivity) Screens.next();
		Screens.waitFor(() -> Shop.row(picker, "香蕉") >= 0);
		for (String[] pick : new String[][] { { "苹果", "3" }, { "香蕉", "1" } }) {
			// Shop.row counts dataList entries, while adapter positions include header views, so
			// the header count is added before getView.
			View row = picker.listView.getAdapter().getView(Shop.row(picker, pick[0]) + picker.listView.getHeaderViewsCount(), null,
					picker.listView);
			((EditText) row.findViewById(R.id.amount)).setText(pick[1]);
			// offered at the buy price, not the sale price
			assertEquals(pick[0].equals("苹果") ? "3.00" : "4.00", ((EditText) row.findViewById(R.id.price)).getText().toString());
		}
		// Saving the picker closes it, and Shop.back lets the return screen show both lines before
		// it is saved.
		picker.findViewById(R.id.btnSave).performClick();
		assertTrue(picker.isFinishing());
		Shop.back(add);
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> add.isFinishing());
		// Stock after the return: p1 goes to 10 − 3 = 7, and p2 to 5 − 1 = 4.
		assertEquals(7, Shop.number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
		assertEquals(4, Shop.number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p2'"), 0);
		// The return amount, at buy prices, is 3 × 3 + 1 × 4 = 9 + 4 = 13.
		assertEquals(13, Shop.number("select sum(ReturnAmt) as N from CP_Buy_Return_Detail"), 0);
	}

	@Test
	public void aReturnOfAPurchasedSerialProductPicksItsSerialNumberAmongThoseThePurchaseBroughtIn() throws Exception {
		// Serial numbers are switched on, in the system config and for p1, before the purchase is
		// saved, so that the purchase records A001 and A002 for p1.
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenProductNum'\")"
				+ " update('CP_Product_Info', 'ProductId', {ProductId = 'p1', SNManage = 1})");
		// The purchase is two 苹果 at 3, with serial numbers A001 and A002 in the line's SNList.
		assertTrue(new BuyLDBusiness().saveBuy(new JSONObject().put("WarehouseId", "w1").put("SupplierId", "果园").put("AccountId", "a1").put("RealPayAmt", "0")
				.put("BuyDetail", new JSONArray().put(line("p1", "2", "3").put("SNList", new JSONArray().put(new JSONObject().put("SerialNo", "A001"))
						.put(new JSONObject().put("SerialNo", "A002")))))).getBoolean("IsSuccess"));
		Shop.goodsMenu("进货退货").findViewById(R.id.quick_menu_add_btn).performClick();
		final PurchasedReturnAddActivity add = (PurchasedReturnAddActivity) Screens.next();
		Screens.waitFor(() -> add.findViewById(R.id.relation_sale).hasOnClickListeners());
		add.findViewById(R.id.relation_sale).performClick();
		final BaseListActivity buys = (BaseListActivity) Screens.next();
		Screens.waitFor(() -> Shop.row(buys, "果园") >= 0);
		buys.listView.performItemClick(null, Shop.row(buys, "果园"), 0);
		Screens.waitFor(() -> buys.isFinishing());
		Shop.back(add);
		final LinearLayout lines = (LinearLayout) add.findViewById(R.id.listView);
		Screens.waitFor(() -> Screens.texts(lines).contains("苹果"));
		lines.getChildAt(0).findViewById(R.id.item_main).performClick();
		final Activity edit = Screens.next();
		// The serial-number button must be both visible and listening before it is clicked.
		Screens.waitFor(() -> edit.findViewById(R.id.must_add_sn_btn).getVisibility() == View.VISIBLE && edit.findViewById(R.id.must_add_sn_btn).hasOnClickListeners());
		edit.findViewById(R.id.must_add_sn_btn).performClick();
		// The editor's request is read from its recorded start and run by hand, because
		// Robolectric does not open the next screen itself.
		Intent asked = shadowOf(edit).getNextStartedActivityForResult().intent;
		final BaseListActivity serials = (BaseListActivity) Screens.start(new Intent(asked));
		Screens.waitFor(() -> Shop.row(serials, "A002") >= 0);
		// The row view for A002 is built at its adapter position, with the header count added, and
		// then tapped to choose it.
		View row = serials.listView.getAdapter().getView(Shop.row(serials, "A002") + serials.listView.getHeaderViewsCount(), null, serials.listView);
		row.performClick();
		serials.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		// The serial list's result goes back to the editor, which sets the count from the one
		// serial number chosen.
		shadowOf(edit).receiveResult(asked, shadowOf(serials).getResultCode(),
				shadowOf(serials).getResultIntent());
		assertEquals("1", ((EditText) edit.findViewById(R.id.count)).getText().toString());
		edit.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		assertTrue(edit.isFinishing());
		Shop.back(add);
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> add.isFinishing());
		// Stock of p1 falls from 2 to 2 − 1 = 1.
		assertEquals(1, Shop.number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
		// the returned serial number has left the stock (SerialState 1), the other stays in it
		assertEquals(1, Shop.number("select SerialState as N from CP_Product_SerialNo where SerialNo='A002'"), 0);
		assertEquals(0, Shop.number("select SerialState as N from CP_Product_SerialNo where SerialNo='A001'"), 0);
	}
}
