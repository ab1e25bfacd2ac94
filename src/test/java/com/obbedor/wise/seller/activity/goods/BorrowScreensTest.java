/*
 * Tests borrowing in (LendType 1) and lending out (LendType 2) through the screens, then checks
 * tables and stock with SQL through Shop.number. Products p1 and p2, warehouse w1 and supplier g1
 * are used here without being created, so the tests rely on Shop.open, which runs before each of
 * them. Helpers pick two products into a new bill, compare stock, and open list screens from the
 * goods menu. borrowAndOpen and lendAndOpen save a bill and open its detail for the return and
 * turn-into tests. The lines of the open form are read from the static lists
 * BorrowInAddActivity.productList and BorrowOutAddActivity.borrowItems, and serial-number tests
 * seed rows through Screens.lua.
 */
package com.obbedor.wise.seller.activity.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.goods.borrow.in.BorrowInAddActivity;
import com.obbedor.wise.seller.activity.goods.borrow.in.BorrowInListActivity;
import com.obbedor.wise.seller.activity.goods.borrow.out.BorrowOutAddActivity;
import com.obbedor.wise.seller.activity.goods.borrow.out.BorrowOutListActivity;
import com.obbedor.wise.seller.activity.goods.buy.Shop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Borrowing through its screens: a new borrowing of two products from the list's add button, listed, opened and voided. */
@RunWith(RobolectricTestRunner.class)
public class BorrowScreensTest {

	@Before
	public void openShop() throws Exception {
		// Runs before every test, so each test begins with the shop that Shop.open sets up.
		Shop.open();
	}

	private static void pickTwoProducts(final Activity add) throws Exception {
		add.findViewById(R.id.add_product).performClick();
		final BaseListActivity picker = (BaseListActivity) Screens.waitNext();
		Screens.waitFor(() -> picker.dataList.size() >= 2);
		ListView list = picker.listView;
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
		picker.findViewById(R.id.btn_done).performClick();
	}

	/** The product's total stock and its stock in the warehouse 总仓 are both count. */
	private static void stockInStep(String productId, double count) {
		// A delta of 0 makes both checks exact; w1 is the warehouse whose count is compared.
		assertEquals(count, Shop.number("select CurStockCount as N from CP_Product_Info where ProductId='" + productId + "'"), 0);
		assertEquals(count, Shop.number("select StockCount as N from CP_WarehouseProductStockCount where WarehouseId='w1' and ProductId='" + productId + "'"), 0);
	}

	/** The list screen the goods menu's row label opens. */
	private static Activity fromGoodsMenu(String label) throws Exception {
		// Clicks the list button of the goods-menu row found by its label and returns the screen
		// that opens.
		Shop.goodsMenu(label).findViewById(R.id.menu_list_btn).performClick();
		return Screens.waitNext();
	}

	@Test
	public void aBorrowingOfTwoProductsIsListedOpenedAndVoided() throws Exception {
		// The list comes from the 借入 menu row. The title bar's btnRightFirst opens the add form,
		// which is ready once it has filled its own borrowNo.
		final BorrowInListActivity list = (BorrowInListActivity) fromGoodsMenu("借入");
		list.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		final BorrowInAddActivity add = (BorrowInAddActivity) Screens.waitNext();
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.borrowNo)).getText().length() > 0);
		pickTwoProducts(add);
		// The form's lines are read from listView only after refreshListVisibility is called by
		// hand.
		assertEquals(2, BorrowInAddActivity.productList.size());
		add.refreshListVisibility();
		// three apples: the row opened, its plus button twice, then its OK
		final View apple = ((LinearLayout) add.findViewById(R.id.listView)).getChildAt(0);
		// The apple's line opens at one: 1 + 2 plus clicks = 3. submit keeps it, and BuyCount in
		// the first productList entry then reads the string "3".
		apple.findViewById(R.id.list_main).performClick();
		apple.findViewById(R.id.plus_btn).performClick();
		apple.findViewById(R.id.plus_btn).performClick();
		apple.findViewById(R.id.submit).performClick();
		Screens.waitFor(() -> "3".equals(((java.util.Map) BorrowInAddActivity.productList.get(0)).get("BuyCount")));

		// no supplier: refused
		add.findViewById(R.id.btnSave).performClick();
		// Saving without a supplier is refused with a dialog naming 供应商.
		Screens.waitFor(() -> Screens.lastDialog().contains("供应商"));
		// the supplier list offers 果园
		final android.widget.ListAdapter suppliers = ((FormCanEditSpinner) add.findViewById(R.id.CSId)).getValueView().getAdapter();
		// The supplier field's own adapter offers 果园 first, and that name is then typed into its
		// value view.
		assertEquals("果园", suppliers.getItem(0));
		((FormCanEditSpinner) add.findViewById(R.id.CSId)).getValueView().setText("果园");
		add.findViewById(R.id.btnSave).performClick();
		// Exactly one borrowing row (LendType 1) with two detail lines is saved, and the three
		// borrowed apples raise p1's stock from 0 to 3.
		Screens.waitFor(() -> Shop.number("select count(*) as N from cp_lend where LendType=1") == 1);
		assertEquals(2, Shop.number("select count(*) as N from cp_Lend_detail"), 0);
		stockInStep("p1", 3);

		// The list is reloaded so the saved borrowing shows, and its first data row opens the
		// detail with the supplier and 香蕉.
		list.reload();
		Screens.waitFor(() -> list.dataList0.size() == 1);
		list.listView0.performItemClick(null, list.listView0.getHeaderViewsCount(), 0);
		final Activity detail = Screens.waitNext();
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("果园"));
		assertTrue(Screens.describe(detail), Screens.texts(detail.getWindow().getDecorView()).contains("香蕉"));

		// one apple of three and the banana go back
		detail.findViewById(R.id.btnSave).performClick();
		// btnSave on the borrowing detail opens the return screen with one line per product.
		// Setting the first line to 1 returns one apple of the three, and the banana line is saved
		// as it stands. Stock goes 3 − 1 = 2, and NReturnCount 3 − 1 = 2 apples still out.
		final Activity giveBack = Screens.waitNext();
		final LinearLayout lines = (LinearLayout) giveBack.findViewById(R.id.listView);
		Screens.waitFor(() -> lines.getChildCount() == 2);
		((EditText) lines.getChildAt(0).findViewById(R.id.amount)).setText("1");
		giveBack.findViewById(R.id.btnSave).performClick();
		Screens.waitFor(() -> Shop.number("select count(*) as N from cp_Lend_return") == 1);
		stockInStep("p1", 2);
		assertEquals(2, Shop.number("select NReturnCount as N from cp_Lend_detail where ProductId='p1'"), 0);

		// The long-click handler is called directly for row 0, and the confirm dialog's positive
		// button voids the borrowing (WriteBack 1). Apples go 2 → 0. Bananas, 1 borrowed and 1
		// returned, stay at 0.
		list.onItemLongClick(list.listView0, null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> Shop.number("select WriteBack as N from cp_lend") == 1);
		stockInStep("p1", 0);
		stockInStep("p2", 0);
	}

	@Test
	public void aBorrowingOfApplesOnTwoLinesIsVoidedWhole() throws Exception {
		// Opened by intent instead of the menu.
		final BorrowInListActivity list = (BorrowInListActivity) Screens.start(IntentActions.BORROW_IN_LIST);
		list.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		final BorrowInAddActivity add = (BorrowInAddActivity) Screens.waitNext();
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.borrowNo)).getText().length() > 0);
		// Each pass picks the picker's first row, the apple, so the form ends with two apple lines
		// of one each.
		for (int i = 0; i < 2; i++) {
			add.findViewById(R.id.add_product).performClick();
			final BaseListActivity picker = (BaseListActivity) Screens.waitNext();
			Screens.waitFor(() -> picker.dataList.size() >= 1);
			picker.listView.performItemClick(null, picker.listView.getHeaderViewsCount(), 0);
			picker.findViewById(R.id.btn_done).performClick();
		}
		assertEquals(2, BorrowInAddActivity.productList.size());
		((FormCanEditSpinner) add.findViewById(R.id.CSId)).getValueView().setText("果园");
		// Saving with supplier 果园 leaves p1 at 1 + 1 = 2, and voiding takes both lines back out,
		// to 0.
		add.findViewById(R.id.btnSave).performClick();
		Screens.waitFor(() -> Shop.number("select count(*) as N from cp_lend") == 1);
		stockInStep("p1", 2);

		list.reload();
		Screens.waitFor(() -> list.dataList0.size() == 1);
		list.onItemLongClick(list.listView0, null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> Shop.number("select WriteBack as N from cp_lend") == 1);
		stockInStep("p1", 0);
	}

	/** A new borrowing of one apple and one banana from 果园, saved and opened from the list. */
	private static Activity borrowAndOpen() throws Exception {
		final BorrowInListActivity list = (BorrowInListActivity) Screens.start(IntentActions.BORROW_IN_LIST);
		list.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		final BorrowInAddActivity add = (BorrowInAddActivity) Screens.waitNext();
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.borrowNo)).getText().length() > 0);
		pickTwoProducts(add);
		((FormCanEditSpinner) add.findViewById(R.id.CSId)).getValueView().setText("果园");
		// The wait expects exactly one cp_lend row, so this helper assumes no borrowing exists
		// before it runs.
		add.findViewById(R.id.btnSave).performClick();
		Screens.waitFor(() -> Shop.number("select count(*) as N from cp_lend") == 1);
		list.reload();
		Screens.waitFor(() -> list.dataList0.size() == 1);
		list.listView0.performItemClick(null, list.listView0.getHeaderViewsCount(), 0);
		final Activity detail = Screens.waitNext();
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("香蕉"));
		return detail;
	}

	@Test
	public void aBorrowingOfTwoProductsTurnsIntoAPurchaseOwedToTheSupplier() throws Exception {
		// btnCancel on the borrowing detail opens the form that turns it into a purchase. That
		// form carries over the supplier, 果园, and the warehouse, 总仓, and its first line amounts to
		// 0.00元.
		borrowAndOpen().findViewById(R.id.btnCancel).performClick();
		final Activity turn = Screens.waitNext();
		Screens.waitFor(() -> ((FormEditText) turn.findViewById(R.id.buyNo)).getText().length() > 0);
		assertEquals("果园", ((FormEditText) turn.findViewById(R.id.supplierId)).getText());
		assertEquals("总仓", ((FormEditText) turn.findViewById(R.id.export_warehouse)).getText());
		assertEquals("0.00元", ((TextView) ((LinearLayout) turn.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.buyAmtItem)).getText().toString());
		((FormEditText) turn.findViewById(R.id.otherAmt)).setText("12");
		((FormEditText) turn.findViewById(R.id.realPayAmt)).setText("0");
		// 12 of otherAmt with 0 paid is saved, and supplier g1's AmtShouldPayment sums to 12.
		turn.findViewById(R.id.btnSave).performClick();
		// The purchase and both its lines point back to the borrowing through LendId and
		// LendDetailId. p1 stays at the one apple borrowed, nothing is left to return, and
		// LendState becomes 1.
		Screens.waitFor(() -> Shop.number("select count(*) as N from CP_Buy where LendId <> ''") == 1);
		assertEquals(2, Shop.number("select count(*) as N from CP_Buy_Detail where LendDetailId <> ''"), 0);
		assertEquals(1, Shop.number("select CurStockCount as N from CP_Product_Info where ProductId='p1'"), 0);
		assertEquals(12, Shop.number("select sum(AmtShouldPayment) as N from CP_Supplier_Payment where SupplierId='g1'"), 0);
		assertEquals(0, Shop.number("select sum(NReturnCount) as N from cp_Lend_detail"), 0);
		assertEquals(1, Shop.number("select LendState as N from cp_lend"), 0);
	}

	@Test
	public void aLendingOfTwoProductsIsListedOpenedAndVoided() throws Exception {
		// Ten of each product are put in w1 through Screens.lua so the lending can take goods out.
		Screens.lua("changeStock('w1', 'p1', 10) changeStock('w1', 'p2', 10)");
		final BorrowOutListActivity list = (BorrowOutListActivity) Screens.start(IntentActions.BORROW_OUT_LIST);
		list.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		final BorrowOutAddActivity add = (BorrowOutAddActivity) Screens.waitNext();
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.borrowNo)).getText().length() > 0);
		pickTwoProducts(add);
		assertEquals(2, BorrowOutAddActivity.borrowItems.size());
		add.refreshListVisibility();

		// no client: refused
		add.findViewById(R.id.btnSave).performClick();
		// Saving without a client is refused with a dialog naming 客户. Once 老王 is typed, one
		// lending row (LendType 2) is saved and p1 drops 10 − 1 = 9.
		Screens.waitFor(() -> Screens.lastDialog().contains("客户"));
		((FormCanEditSpinner) add.findViewById(R.id.CSId)).getValueView().setText("老王");
		add.findViewById(R.id.btnSave).performClick();
		Screens.waitFor(() -> Shop.number("select count(*) as N from cp_lend where LendType=2") == 1);
		assertEquals(9, Shop.number("select CurStockCount as N from CP_Product_Info where ProductId='p1'"), 0);

		list.reload();
		Screens.waitFor(() -> list.dataList0.size() == 1);
		list.listView0.performItemClick(null, list.listView0.getHeaderViewsCount(), 0);
		final Activity detail = Screens.waitNext();
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("老王"));
		assertTrue(Screens.describe(detail), Screens.texts(detail.getWindow().getDecorView()).contains("香蕉"));

		// Voiding through the long click and the confirm dialog sets WriteBack to 1 and puts p1
		// back to 10.
		list.onItemLongClick(list.listView0, null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> Shop.number("select WriteBack as N from cp_lend") == 1);
		assertEquals(10, Shop.number("select CurStockCount as N from CP_Product_Info where ProductId='p1'"), 0);
	}
	@Test
	public void theLendingsAreSearchedByTheRemarkTypedInTheSearchMenu() throws Exception {
		Screens.lua("changeStock('w1', 'p1', 10) changeStock('w1', 'p2', 10)");
		final BorrowOutListActivity list = (BorrowOutListActivity) fromGoodsMenu("借出");
		list.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		final BorrowOutAddActivity add = (BorrowOutAddActivity) Screens.waitNext();
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.borrowNo)).getText().length() > 0);
		pickTwoProducts(add);
		add.refreshListVisibility();
		((FormCanEditSpinner) add.findViewById(R.id.CSId)).getValueView().setText("老王");
		add.findViewById(R.id.btnSave).performClick();
		Screens.waitFor(() -> Shop.number("select count(*) as N from cp_lend where LendType=2") == 1);
		// After the reload the list holds the one lending, which is the baseline the remark search
		// is checked against.
		list.reload();
		Screens.waitFor(() -> list.dataList0.size() == 1);

		// a remark no lending has: the list comes back empty
		View filter = list.slidingMenu.getMenu();
		((EditText) filter.findViewById(R.id.remark)).setText("没有这个备注");
		filter.findViewById(R.id.finish_btn).performClick();
		// Waits two seconds, then idles the main looper so the queued main-thread tasks run before
		// the list size is read. A remark no lending has must leave 0 rows.
		Thread.sleep(2000);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, list.dataList0.size());
	}

	@Test
	public void theBorrowingsAreSearchedByTheRemarkTypedInTheSearchMenu() throws Exception {
		// The Lua loop runs for i = 1 and 2, inserting borrowings l1 (remark 急用, JRD001) and l2
		// (remark 备货, JRD002), both LendType 1, so both appear on the borrow-in list before
		// filtering.
		Screens.lua("for i, remark in ipairs({'急用', '备货'}) do insert('cp_lend', 'LendId', {LendId = 'l' .. i, LendNo = 'JRD00' .. i, LendType = 1,"
				+ " CSId = 'g1', WarehouseId = 'w1', LendDate = today(), LendState = 0, LendRemark = remark, LendUser = session.UserId,"
				+ " CreateUserId = session.UserId, SOBId = session.SOBId, WriteBack = 0, IsDel = 0, CreateDate = now()}) end");
		final BorrowInListActivity list = (BorrowInListActivity) fromGoodsMenu("借入");
		Screens.waitFor(() -> list.dataList0.size() == 2);
		View filter = list.slidingMenu.getMenu();
		((EditText) filter.findViewById(R.id.remark)).setText("急用");
		filter.findViewById(R.id.finish_btn).performClick();
		com.obbedor.wise.seller.Accounts.backgroundEnded();
		Screens.waitFor(() -> true);
		// Filtering on 急用 leaves one row, and its LendId shows it is l1.
		assertEquals(1, list.dataList0.size());
		assertEquals("l1", ((java.util.Map) list.dataList0.get(0)).get("LendId"));
	}

	/** A new lending to 老王 of three apples and one banana (ten of each in stock), saved and opened from the list. */
	private static Activity lendAndOpen() throws Exception {
		Screens.lua("changeStock('w1', 'p1', 10) changeStock('w1', 'p2', 10)");
		final BorrowOutListActivity list = (BorrowOutListActivity) fromGoodsMenu("借出");
		list.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		final BorrowOutAddActivity add = (BorrowOutAddActivity) Screens.waitNext();
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.borrowNo)).getText().length() > 0);
		pickTwoProducts(add);
		add.refreshListVisibility();
		final View apple = ((LinearLayout) add.findViewById(R.id.listView)).getChildAt(0);
		// Three apples, as in the borrow-in case: 1 + 2 plus clicks.
		apple.findViewById(R.id.list_main).performClick();
		apple.findViewById(R.id.plus_btn).performClick();
		apple.findViewById(R.id.plus_btn).performClick();
		apple.findViewById(R.id.submit).performClick();
		// String.valueOf lets the check pass whether SaleCount is stored as a string or a number.
		Screens.waitFor(() -> "3".equals(String.valueOf(((java.util.Map) BorrowOutAddActivity.borrowItems.get(0)).get("SaleCount"))));
		((FormCanEditSpinner) add.findViewById(R.id.CSId)).getValueView().setText("老王");
		add.findViewById(R.id.btnSave).performClick();
		Screens.waitFor(() -> Shop.number("select count(*) as N from cp_lend where LendType=2") == 1);
		// Lending three of the ten apples leaves 10 − 3 = 7 in stock.
		stockInStep("p1", 7);
		list.reload();
		Screens.waitFor(() -> list.dataList0.size() == 1);
		list.listView0.performItemClick(null, list.listView0.getHeaderViewsCount(), 0);
		final Activity detail = Screens.waitNext();
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("香蕉"));
		return detail;
	}

	@Test
	public void partOfALendingComesBack() throws Exception {
		// btnSave on the lending detail opens the return screen, and its lines start at the whole
		// lent counts: 3 apples.
		lendAndOpen().findViewById(R.id.btnSave).performClick();
		final Activity giveBack = Screens.waitNext();
		final LinearLayout lines = (LinearLayout) giveBack.findViewById(R.id.listView);
		Screens.waitFor(() -> lines.getChildCount() == 2);
		// whole counts, and the time the lending was made
		assertEquals("3", ((EditText) lines.getChildAt(0).findViewById(R.id.amount)).getText().toString());
		// createTime must carry a time of day, so a value ending in 00:00:00 fails with the text
		// in the message.
		Screens.waitFor(() -> ((FormEditText) giveBack.findViewById(R.id.createTime)).getText().length() > 0);
		assertTrue(((FormEditText) giveBack.findViewById(R.id.createTime)).getText(), !((FormEditText) giveBack.findViewById(R.id.createTime)).getText().endsWith("00:00:00"));
		((EditText) lines.getChildAt(0).findViewById(R.id.amount)).setText("1");
		// One apple of the three comes back, and the banana line returns its one. That gives p1 7
		// + 1 = 8, p2 9 + 1 = 10, and NReturnCount 3 − 1 = 2 apples still out.
		giveBack.findViewById(R.id.btnSave).performClick();
		Screens.waitFor(() -> Shop.number("select count(*) as N from cp_Lend_return") == 1);
		stockInStep("p1", 8);
		stockInStep("p2", 10);
		assertEquals(2, Shop.number("select NReturnCount as N from cp_Lend_detail where ProductId='p1'"), 0);
	}

	@Test
	public void theLentApplesTurnIntoASaleOwedByTheClient() throws Exception {
		// turn_buy_or_sale_btn opens a sale that carries over client 老王 and warehouse 总仓.
		lendAndOpen().findViewById(R.id.turn_buy_or_sale_btn).performClick();
		final Activity sale = Screens.waitNext();
		Screens.waitFor(() -> ((FormEditText) sale.findViewById(R.id.saleNo)).getText().length() > 0);
		assertEquals("老王", ((FormEditText) sale.findViewById(R.id.clientId)).getText());
		assertEquals("总仓", ((FormEditText) sale.findViewById(R.id.export_warehouse)).getText());
		// three apples at 4 each
		final View apples = ((LinearLayout) sale.findViewById(R.id.listView)).getChildAt(0);
		// The apple line is opened, priced at 4 and kept: 3 × 4 = 12, seen as saleAmt starting
		// with 12 and as the line's 12.00元.
		apples.findViewById(R.id.list_main).performClick();
		((EditText) apples.findViewById(R.id.price)).setText("4");
		apples.findViewById(R.id.submit).performClick();
		Screens.waitFor(() -> ((FormEditText) sale.findViewById(R.id.saleAmt)).getText().startsWith("12"));
		assertEquals("12.00元", ((TextView) ((LinearLayout) sale.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.buyAmtItem)).getText().toString());
		// the screen has no account to pay into: nothing is paid now, all is owed
		((FormEditText) sale.findViewById(R.id.receAmt)).setText("0");
		// With receAmt 0, all 12 is owed (OweAmt, checked to 0.001). The sale line is linked
		// through LendDetailId with SaleCount 3.
		sale.findViewById(R.id.btnSave).performClick();
		Screens.waitFor(() -> Shop.number("select count(*) as N from CP_Sale") == 1);
		assertEquals(12, Shop.number("select SaleAmt as N from CP_Sale_Detail where LendDetailId <> '' and ProductId='p1' and SaleCount=3"), 0);
		// p1 stays at 7, because the lent apples leave stock only once. Nothing is left to return,
		// and LendState reads 0.
		assertEquals(7, Shop.number("select CurStockCount as N from CP_Product_Info where ProductId='p1'"), 0);
		assertEquals(0, Shop.number("select NReturnCount as N from cp_Lend_detail where ProductId='p1'"), 0);
		assertEquals(0, Shop.number("select LendState as N from cp_lend"), 0);
		assertEquals(12, Shop.number("select OweAmt as N from CP_Sale"), 0.001);
	}

	@Test
	public void theTraceOfALentNumberNamesTheClientOnItsLendingAndReturnAndOpensTheReturn() throws Exception {
		// Seeds numbers switched on (IsOpenProductNum), client k1 named 老王, lending l1 (JCD001) to
		// k1, its return r1 (GHD001) with one line, serial x1 of p1, and two trace rows for x1,
		// one on l1 and one on r1.
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenProductNum'\")"
				+ " insert('CP_Client_Info', 'ClientId', {ClientId = 'k1', ClientName = '老王', IsDel = 0})"
				+ " insert('cp_lend', 'LendId', {LendId = 'l1', LendNo = 'JCD001', LendType = 2, CSId = 'k1', WarehouseId = 'w1', LendDate = today(), IsDel = 0, CreateDate = now()})"
				+ " insert('cp_Lend_return', 'ReturnId', {ReturnId = 'r1', ReturnNo = 'GHD001', LendId = 'l1', LendType = 2, CSId = 'k1', ReturnDate = '2026-01-03',"
				+ " ReturnUser = session.UserId, ReturnRemark = '', CreateUserId = session.UserId, WriteBack = 0, IsDel = 0, CreateDate = now()})"
				+ " insert('cp_Lend_return_detail', 'Id', {Id = 'e1', ReturnId = 'r1', ProductId = 'p1', ProductUnit = 'n1', ReturnCount = 1, ReturnPrice = 5, ReturnAmt = 5})"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 'x1', SerialNo = 'X001', ProductId = 'p1', WarehouseId = 'w1', SerialState = 0, CreateDate = now()})"
				+ " insert('CP_SerialNo_IO_Detail', 'Id', {Id = 't1', SerialId = 'x1', ProductId = 'p1', WarehouseId = 'w1', BusiType = 9, BusiId = 'l1', SerialState = 1, CreateDate = '2026-01-02 10:00:00'})"
				+ " insert('CP_SerialNo_IO_Detail', 'Id', {Id = 't2', SerialId = 'x1', ProductId = 'p1', WarehouseId = 'w1', BusiType = 11, BusiId = 'r1', SerialState = 0, CreateDate = '2026-01-03 10:00:00'})");
		// The trace screen for x1 is started by intent with its SerialId, ProductId and
		// SerialState, and it must load the two seeded rows.
		final BaseListActivity track = (BaseListActivity) Screens.start(new android.content.Intent(IntentActions.ACTION_SN_DETAIL)
				.putExtra("SerialId", "x1").putExtra("ProductId", "p1").putExtra("SerialState", "0"));
		Screens.waitFor(() -> StockJobsTest.rows(track).size() == 2);
		java.util.List<String> shown = StockJobsTest.drawn(track.listView);
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("借出单", "JCD001", "借出归还单", "GHD001")));
		// 老王 is drawn exactly twice, once on the lending row and once on the return row.
		assertEquals(shown.toString(), 2, java.util.Collections.frequency(shown, "老王"));

		// a tap on the return opens it: its number, date, client and the user who took it back
		java.util.Map giveBack = StockJobsTest.rows(track).get("r1".equals(StockJobsTest.rows(track).get(0).get("BusiId")) ? 0 : 1);
		// The return row is the one whose BusiId is r1: index 0 if row 0 has it, otherwise 1. It
		// is clicked at its dataList position plus the header count.
		track.listView.performItemClick(null, track.listView.getHeaderViewsCount() + track.dataList.indexOf(giveBack), 0);
		final Activity detail = Screens.waitNext();
		StockJobsTest.waitText(detail, "GHD001");
		// busiDate is the ReturnDate seeded for r1, and the client is 老王.
		assertEquals("2026-01-03", ((FormEditText) detail.findViewById(R.id.busiDate)).getText());
		assertEquals("老王", ((FormEditText) detail.findViewById(R.id.client)).getText());
		String user = com.obbedor.app.core.model.AppSession.getInstance().getUserName();
		// The return was seeded with ReturnUser = session.UserId, so operUser must equal the
		// session's user name. The non-empty check keeps two empty strings from passing.
		assertTrue(user, user.length() > 0 && user.equals(((FormEditText) detail.findViewById(R.id.operUser)).getText()));
		assertTrue(Screens.describe(detail), Screens.texts(detail.findViewById(R.id.listView)).contains("苹果"));
	}

	@Test
	public void aLendingToAPickedClientTakesAPickedSerialNumberOut() throws Exception {
		// Seeds two apples in w1, p1 under serial management with numbers on, client k1 named 老王,
		// and serials x1 (X001) and x2 (X002), both with SerialState 0.
		Screens.lua("changeStock('w1', 'p1', 2) exec(\"update CP_Product_Info set SNManage=1 where ProductId='p1'\")"
				+ " exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenProductNum'\")"
				+ " insert('CP_Client_Info', 'ClientId', {ClientId = 'k1', ClientName = '老王', IsDel = 0})"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 'x1', SerialNo = 'X001', ProductId = 'p1', WarehouseId = 'w1', SerialState = 0, IsDel = 0})"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 'x2', SerialNo = 'X002', ProductId = 'p1', WarehouseId = 'w1', SerialState = 0, IsDel = 0})");
		final BorrowOutListActivity list = (BorrowOutListActivity) fromGoodsMenu("借出");
		list.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		final BorrowOutAddActivity add = (BorrowOutAddActivity) Screens.waitNext();
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.borrowNo)).getText().length() > 0);
		// the client picked with the field's button
		Shop.pick(add, add.findViewById(R.id.CSId).findViewById(R.id.btn), "老王");
		// Shop.pick uses the field's own button to choose 老王.
		assertEquals("老王", ((FormCanEditSpinner) add.findViewById(R.id.CSId)).getText());

		// an apple, its serial number X002 picked on its line and the line kept
		add.findViewById(R.id.add_product).performClick();
		final BaseListActivity products = (BaseListActivity) Screens.waitNext();
		Screens.waitFor(() -> Shop.row(products, "苹果") >= 0);
		// The apple is found by name instead of by position, and clicked at its row plus the
		// header count.
		products.listView.performItemClick(null, products.listView.getHeaderViewsCount() + Shop.row(products, "苹果"), 0);
		products.findViewById(R.id.btn_done).performClick();
		add.refreshListVisibility();
		final View apple = ((LinearLayout) add.findViewById(R.id.listView)).getChildAt(0);
		apple.findViewById(R.id.list_main).performClick();
		// Clearing earlier started activities makes getNextStartedActivityForResult return the
		// serial picker that must_select_sn_btn asks for. Its intent is then started by hand as a
		// screen.
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		apple.findViewById(R.id.must_select_sn_btn).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = org.robolectric.Shadows.shadowOf(add).getNextStartedActivityForResult();
		final BaseListActivity serials = (BaseListActivity) Screens.start(new android.content.Intent(asked.intent));
		Screens.waitFor(() -> Shop.row(serials, "X002") >= 0);
		// The X002 row's view is built from the adapter and clicked, and btnRightFirst confirms.
		// Shop.answer returns the choice under the request code the form used, and the line's
		// amount becomes 1.
		serials.listView.getAdapter().getView(Shop.row(serials, "X002"), null, serials.listView).performClick();
		serials.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Shop.answer(add, asked.requestCode, serials);
		assertEquals("1", ((EditText) apple.findViewById(R.id.amount)).getText().toString());
		apple.findViewById(R.id.submit).performClick();
		Screens.waitFor(() -> "1".equals(String.valueOf(((java.util.Map) BorrowOutAddActivity.borrowItems.get(0)).get("SaleCount"))));

		add.findViewById(R.id.btnSave).performClick();
		// Saving marks x2 with SerialState 1 and adds a trace row for it, while x1 stays at 0.
		// Stock goes 2 − 1 = 1.
		Screens.waitFor(() -> Shop.number("select count(*) as N from cp_lend where LendType=2 and CSId='k1'") == 1);
		assertEquals(1, Shop.number("select SerialState as N from CP_Product_SerialNo where SerialId='x2'"), 0);
		assertEquals(0, Shop.number("select SerialState as N from CP_Product_SerialNo where SerialId='x1'"), 0);
		assertEquals(1, Shop.number("select count(*) as N from CP_SerialNo_IO_Detail where SerialId='x2' and BusiType=9"), 0);
		stockInStep("p1", 1);
	}

	@Test
	public void aSerialAppleIsBorrowedWithItsNumberTypedAndReturnedWithItPicked() throws Exception {
		// Puts p1 under serial management and switches numbers on, without seeding any serial.
		Screens.lua("exec(\"update CP_Product_Info set SNManage=1 where ProductId='p1'\")"
				+ " exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenProductNum'\")");
		final BorrowInListActivity list = (BorrowInListActivity) fromGoodsMenu("借入");
		list.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		final BorrowInAddActivity add = (BorrowInAddActivity) Screens.waitNext();
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.borrowNo)).getText().length() > 0);
		add.findViewById(R.id.add_product).performClick();
		final BaseListActivity products = (BaseListActivity) Screens.waitNext();
		Screens.waitFor(() -> Shop.row(products, "苹果") >= 0);
		products.listView.performItemClick(null, products.listView.getHeaderViewsCount() + Shop.row(products, "苹果"), 0);
		products.findViewById(R.id.btn_done).performClick();
		add.refreshListVisibility();
		// the number B001 typed on the apple's line, the line kept
		final View apple = ((LinearLayout) add.findViewById(R.id.listView)).getChildAt(0);
		apple.findViewById(R.id.list_main).performClick();
		// must_add_sn_btn opens the number screen, where B001 is typed and added until the count
		// reads 1. btnLeft leaves that screen, and the form is resumed by hand before its line is
		// kept.
		apple.findViewById(R.id.must_add_sn_btn).performClick();
		final Activity sn = Screens.waitNext();
		((FormEditText) sn.findViewById(R.id.sn)).setText("B001");
		sn.findViewById(R.id.add_sn).performClick();
		Screens.waitFor(() -> "1".equals(((TextView) sn.findViewById(R.id.sn_count)).getText().toString()));
		sn.findViewById(R.id.titleBar).findViewById(R.id.btnLeft).performClick();
		new android.app.Instrumentation().callActivityOnResume(add);
		apple.findViewById(R.id.submit).performClick();
		((FormCanEditSpinner) add.findViewById(R.id.CSId)).getValueView().setText("果园");
		// The borrowing from 果园 is saved. B001 exists in w1 with SerialState 0, and p1 stock is 1.
		add.findViewById(R.id.btnSave).performClick();
		Screens.waitFor(() -> Shop.number("select count(*) as N from cp_lend where LendType=1") == 1);
		assertEquals(0, Shop.number("select SerialState as N from CP_Product_SerialNo where SerialNo='B001' and WarehouseId='w1'"), 0);
		stockInStep("p1", 1);

		// given back from the borrowing's detail, its number picked
		list.reload();
		// The reloaded list's first row opens the detail, and its btnSave opens the return screen
		// with one line.
		Screens.waitFor(() -> list.dataList0.size() == 1);
		list.listView0.performItemClick(null, list.listView0.getHeaderViewsCount(), 0);
		final Activity detail = Screens.waitNext();
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("苹果"));
		detail.findViewById(R.id.btnSave).performClick();
		final Activity giveBack = Screens.waitNext();
		final LinearLayout lines = (LinearLayout) giveBack.findViewById(R.id.listView);
		Screens.waitFor(() -> lines.getChildCount() == 1);
		// The line's number picker lists B001. Its adapter view is clicked, the choice confirmed,
		// and the return screen resumed by hand before saving.
		lines.getChildAt(0).findViewById(R.id.must_select_sn_btn).performClick();
		final BaseListActivity serials = (BaseListActivity) Screens.waitNext();
		Screens.waitFor(() -> Shop.row(serials, "B001") >= 0);
		serials.listView.getAdapter().getView(Shop.row(serials, "B001"), null, serials.listView).performClick();
		serials.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		new android.app.Instrumentation().callActivityOnResume(giveBack);
		giveBack.findViewById(R.id.btnSave).performClick();
		// After the return B001 has SerialState 1 and p1 is back to 0.
		Screens.waitFor(() -> Shop.number("select count(*) as N from cp_Lend_return") == 1);
		assertEquals(1, Shop.number("select SerialState as N from CP_Product_SerialNo where SerialNo='B001'"), 0);
		// Two trace rows, with BusiType 8 or 10, must exist for B001: one for the borrowing and
		// one for its return.
		stockInStep("p1", 0);
		// the borrowing and its return are the number's trace rows
		assertEquals(2, Shop.number("select count(*) as N from CP_SerialNo_IO_Detail d join CP_Product_SerialNo s on s.SerialId=d.SerialId"
				+ " where s.SerialNo='B001' and d.BusiType in (8, 10)"), 0);
	}

	@Test
	public void theTraceOfABorrowedNumberOpensTheBorrowingAndTheReturnsDetailWithItsDateAndLine() throws Exception {
		// Seeds numbers on and p1 under serial management, borrowing l1 (JRD001) from g1 with line
		// d1, return r1 (GHD001) with line rd1 tied to d1, serial n1 (B001), and trace rows t1 on
		// l1/d1 and t2 on r1/rd1.
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenProductNum'\")"
				+ " exec(\"update CP_Product_Info set SNManage=1 where ProductId='p1'\")"
				+ " insert('cp_lend', 'LendId', {LendId = 'l1', LendNo = 'JRD001', LendType = 1, CSId = 'g1', WarehouseId = 'w1', LendDate = '2026-01-02',"
				+ " LendState = 2, WriteBack = 0, IsDel = 0, CreateDate = '2026-01-02 10:00:00'})"
				+ " insert('cp_lend_detail', 'Id', {Id = 'd1', LendId = 'l1', ProductId = 'p1', ProductUnit = 'n1', LendCount = 1, NReturnCount = 0, LendPrice = 0, LendAmt = 0})"
				+ " insert('cp_Lend_return', 'ReturnId', {ReturnId = 'r1', ReturnNo = 'GHD001', LendId = 'l1', CSId = 'g1', ReturnDate = '2026-01-03',"
				+ " WriteBack = 0, IsDel = 0, CreateDate = '2026-01-03 10:00:00'})"
				+ " insert('cp_lend_return_detail', 'Id', {Id = 'rd1', ReturnId = 'r1', ProductId = 'p1', ProductUnit = 'n1', ReturnCount = 1, ReturnPrice = 0,"
				+ " ReturnAmt = 0, LendDetailId = 'd1'})"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 'n1', SerialNo = 'B001', ProductId = 'p1', WarehouseId = 'w1', SerialState = 1, CreateDate = now()})"
				+ " insert('CP_SerialNo_IO_Detail', 'Id', {Id = 't1', SerialId = 'n1', ProductId = 'p1', WarehouseId = 'w1', BusiType = 8, BusiId = 'l1',"
				+ " BusiDetailId = 'd1', SerialState = 0, CreateDate = '2026-01-02 10:00:00'})"
				+ " insert('CP_SerialNo_IO_Detail', 'Id', {Id = 't2', SerialId = 'n1', ProductId = 'p1', WarehouseId = 'w1', BusiType = 10, BusiId = 'r1',"
				+ " BusiDetailId = 'rd1', SerialState = 1, CreateDate = '2026-01-03 10:00:00'})");
		// The sn_menu query lists the one serial, and clicking it opens that number's trace with
		// two rows.
		final BaseListActivity query = (BaseListActivity) StockJobsTest.menuById(R.id.sn_menu);
		Screens.waitFor(() -> query.dataList.size() == 1);
		query.listView.performItemClick(null, query.listView.getHeaderViewsCount(), 0);
		final BaseListActivity track = (BaseListActivity) Screens.waitNext();
		Screens.waitFor(() -> StockJobsTest.rows(track).size() == 2);
		java.util.List<String> shown = StockJobsTest.drawn(track.listView);
		// The drawn texts must hold both bill labels, both numbers and the supplier's name 果园.
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("借入单", "JRD001", "借入归还单", "GHD001", "果园")));
		// a tap on each opens its detail: the borrowing, and the return with its 业务日期 and its line
		track.listView.performItemClick(null, track.listView.getHeaderViewsCount() + Shop.row(track, "l1"), 0);
		// The row found through l1 opens a BorrowInDetailActivity that shows JRD001.
		final Activity borrowing = Screens.waitNext();
		assertTrue(Screens.describe(borrowing), borrowing instanceof com.obbedor.wise.seller.activity.goods.borrow.in.BorrowInDetailActivity);
		StockJobsTest.waitText(borrowing, "JRD001");
		// The row found through r1 opens the return, whose busiDate is r1's seeded ReturnDate and
		// whose line shows 苹果.
		track.listView.performItemClick(null, track.listView.getHeaderViewsCount() + Shop.row(track, "r1"), 0);
		final Activity giveBack = Screens.waitNext();
		StockJobsTest.waitText(giveBack, "GHD001");
		assertEquals("2026-01-03", ((FormEditText) giveBack.findViewById(R.id.busiDate)).getText());
		StockJobsTest.waitText(giveBack, "苹果");
	}

	@Test
	public void aLentNumberTurnsIntoASaleOfThatNumber() throws Exception {
		// serial numbers on: apple p1 must have its numbers, and X001 is lent to 老王 on JCD001 (its line d1)
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenProductNum'\")"
				+ " exec(\"update CP_Product_Info set SNManage=1 where ProductId='p1'\")"
				+ " insert('CP_Client_Info', 'ClientId', {ClientId = 'k1', ClientName = '老王', IsDel = 0})"
				+ " insert('cp_lend', 'LendId', {LendId = 'l1', LendNo = 'JCD001', LendType = 2, CSId = 'k1', WarehouseId = 'w1', LendDate = today(),"
				+ " LendState = 0, LendUser = session.UserId, CreateUserId = session.UserId, SOBId = session.SOBId, WriteBack = 0, IsDel = 0, CreateDate = now()})"
				+ " insert('cp_lend_detail', 'Id', {Id = 'd1', LendId = 'l1', ProductId = 'p1', ProductUnit = 'n1', LendCount = 1, NReturnCount = 1, LendPrice = 0, LendAmt = 0})"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 'x1', SerialNo = 'X001', ProductId = 'p1', WarehouseId = 'w1', SerialState = 1, IsDel = 0, CreateDate = now()})"
				+ " insert('CP_SerialNo_IO_Detail', 'Id', {Id = 't1', SerialId = 'x1', ProductId = 'p1', WarehouseId = 'w1', BusiType = 9, BusiId = 'l1',"
				+ " BusiDetailId = 'd1', SerialState = 1, IsDel = 0, CreateDate = now()})");
		// Opened by intent, the list shows the one seeded lending. Its detail's
		// turn_buy_or_sale_btn starts the sale.
		final BorrowOutListActivity list = (BorrowOutListActivity) Screens.start(IntentActions.BORROW_OUT_LIST);
		Screens.waitFor(() -> list.dataList0.size() == 1);
		list.listView0.performItemClick(null, list.listView0.getHeaderViewsCount(), 0);
		final Activity detail = Screens.waitNext();
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("苹果"));
		detail.findViewById(R.id.turn_buy_or_sale_btn).performClick();
		final Activity sale = Screens.waitNext();
		Screens.waitFor(() -> ((FormEditText) sale.findViewById(R.id.saleNo)).getText().length() > 0);
		final View apple = ((LinearLayout) sale.findViewById(R.id.listView)).getChildAt(0);
		apple.findViewById(R.id.list_main).performClick();
		// X001 is picked on the apple's line, and Shop.back returns to the sale before the price 4
		// is typed, the line kept and receAmt set to 0.
		apple.findViewById(R.id.must_select_sn_btn).performClick();
		final BaseListActivity serials = (BaseListActivity) Screens.waitNext();
		Screens.waitFor(() -> Shop.row(serials, "X001") >= 0);
		serials.listView.getAdapter().getView(Shop.row(serials, "X001"), null, serials.listView).performClick();
		serials.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Shop.back(sale);
		((EditText) apple.findViewById(R.id.price)).setText("4");
		apple.findViewById(R.id.submit).performClick();
		((FormEditText) sale.findViewById(R.id.receAmt)).setText("0");
		sale.findViewById(R.id.btnSave).performClick();
		// The sale is linked to x1 through a trace row with BusiType 12. x1 now has SerialState 1
		// and ClientId k1, and d1's NReturnCount drops from the seeded 1 to 0.
		Screens.waitFor(() -> Shop.number("select count(*) as N from CP_Sale") == 1);
		assertEquals(1, Shop.number("select count(*) as N from CP_SerialNo_IO_Detail d join CP_Sale s on s.SaleId=d.BusiId where d.SerialId='x1' and d.BusiType=12"), 0);
		assertEquals(1, Shop.number("select SerialState as N from CP_Product_SerialNo where SerialId='x1' and ClientId='k1'"), 0);
		assertEquals(0, Shop.number("select NReturnCount as N from cp_Lend_detail where Id='d1'"), 0);
		// the number's trace shows the sale, and a tap opens it
		final BaseListActivity track = (BaseListActivity) Screens.start(new android.content.Intent(IntentActions.ACTION_SN_DETAIL)
				.putExtra("SerialId", "x1").putExtra("ProductId", "p1").putExtra("SerialState", "1"));
		// The trace, started with SerialState 1, now has two rows, including 销售单.
		Screens.waitFor(() -> StockJobsTest.rows(track).size() == 2);
		assertTrue(StockJobsTest.drawn(track.listView).contains("销售单"));
		// The sale row is the one whose BusiId is not l1: index 1 if row 0 is l1, otherwise 0.
		// Clicking it opens the sale, which shows 苹果.
		java.util.Map sold = StockJobsTest.rows(track).get("l1".equals(StockJobsTest.rows(track).get(0).get("BusiId")) ? 1 : 0);
		track.listView.performItemClick(null, track.listView.getHeaderViewsCount() + track.dataList.indexOf(sold), 0);
		StockJobsTest.waitText(Screens.waitNext(), "苹果");
	}

	@Test
	public void aBorrowedNumberTurnsIntoAPurchaseOfThatNumber() throws Exception {
		// Seeds numbers on, p1 under serial management with one in stock, borrowing l1 (JRD001)
		// from g1 with line d1 (NReturnCount 1), serial n1 (B001) with SerialState 0, and its
		// trace row t1.
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenProductNum'\")"
				+ " exec(\"update CP_Product_Info set SNManage=1 where ProductId='p1'\") changeStock('w1', 'p1', 1)"
				+ " insert('cp_lend', 'LendId', {LendId = 'l1', LendNo = 'JRD001', LendType = 1, CSId = 'g1', WarehouseId = 'w1', LendDate = today(),"
				+ " LendState = 0, LendUser = session.UserId, CreateUserId = session.UserId, SOBId = session.SOBId, WriteBack = 0, IsDel = 0, CreateDate = now()})"
				+ " insert('cp_lend_detail', 'Id', {Id = 'd1', LendId = 'l1', ProductId = 'p1', ProductUnit = 'n1', LendCount = 1, NReturnCount = 1, LendPrice = 0, LendAmt = 0})"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 'n1', SerialNo = 'B001', ProductId = 'p1', WarehouseId = 'w1', SerialState = 0, IsDel = 0, CreateDate = now()})"
				+ " insert('CP_SerialNo_IO_Detail', 'Id', {Id = 't1', SerialId = 'n1', ProductId = 'p1', WarehouseId = 'w1', BusiType = 8, BusiId = 'l1',"
				+ " BusiDetailId = 'd1', SerialState = 0, IsDel = 0, CreateDate = now()})");
		final BorrowInListActivity list = (BorrowInListActivity) Screens.start(IntentActions.BORROW_IN_LIST);
		Screens.waitFor(() -> list.dataList0.size() == 1);
		list.listView0.performItemClick(null, list.listView0.getHeaderViewsCount(), 0);
		final Activity detail = Screens.waitNext();
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("苹果"));
		// btnCancel on the borrowing detail opens the turn-into-purchase form, which has one apple
		// line.
		detail.findViewById(R.id.btnCancel).performClick();
		final Activity turn = Screens.waitNext();
		final LinearLayout lines = (LinearLayout) turn.findViewById(R.id.listView);
		Screens.waitFor(() -> lines.getChildCount() == 1);
		final View apple = lines.getChildAt(0);
		apple.findViewById(R.id.list_main).performClick();
		// B001 is picked on that line, and Shop.back returns to the form before the line is kept
		// and 0 is paid.
		apple.findViewById(R.id.must_select_sn_btn).performClick();
		final BaseListActivity serials = (BaseListActivity) Screens.waitNext();
		Screens.waitFor(() -> Shop.row(serials, "B001") >= 0);
		serials.listView.getAdapter().getView(Shop.row(serials, "B001"), null, serials.listView).performClick();
		serials.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Shop.back(turn);
		apple.findViewById(R.id.submit).performClick();
		((FormEditText) turn.findViewById(R.id.realPayAmt)).setText("0");
		turn.findViewById(R.id.btnSave).performClick();
		// The purchase points at l1 and is linked to n1 through a trace row with BusiType 13.
		Screens.waitFor(() -> Shop.number("select count(*) as N from CP_Buy where LendId='l1'") == 1);
		assertEquals(1, Shop.number("select count(*) as N from CP_SerialNo_IO_Detail d join CP_Buy b on b.BuyId=d.BusiId where d.SerialId='n1' and d.BusiType=13"), 0);
		// n1's SerialState stays 0, and d1's NReturnCount drops from 1 to 0.
		assertEquals(0, Shop.number("select SerialState as N from CP_Product_SerialNo where SerialId='n1'"), 0);
		assertEquals(0, Shop.number("select NReturnCount as N from cp_Lend_detail where Id='d1'"), 0);
	}
}
