/*
 * Robolectric tests that work the seller app's sale order, sale, sale return, payment and sale
 * list filter screens through their views, then check shown text, toasts, dialogs and database
 * rows. Data is seeded through the local business classes and Lua scripts run by Screens, on top
 * of the client, warehouse and stock that openAccount lays down before each test. Helpers tap a
 * list's first bill, confirm the latest alert, build sale lines, pick the only sale into a return
 * screen and filter the sale list. Robolectric records a started-for-result intent without
 * launching it, so tests start the recorded intent themselves and hand its result back with
 * receiveResult. Loads finish asynchronously, so every check on loaded content waits through
 * Screens.waitFor.
 */
package com.obbedor.wise.seller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.goods.buy.Shop;
import com.obbedor.wise.seller.localdb.SaleLDBusiness;
import com.obbedor.wise.seller.localdb.SaleOrderLDBusiness;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The sales screens that are in the build, worked as a user works them, on a fresh account. */
@RunWith(RobolectricTestRunner.class)
public class SaleScreensTest {

	/** A new account logged in through the login screen (Accounts), with a client, two products in stock and 现金. */
	@Before
	public void openAccount() throws Exception {
		// The seed script runs after login, and the screens later read its rows.
		Accounts.registerAndLogin();
		// Client k1, warehouse w1 and products p1 and p2 with stock 10 and 20 in w1 are the
		// baselines later asserts compare against, e.g. p1 goes from 10 to 7 when 3 apples are
		// sold and back to 10 when the sale is voided.
		Screens.lua("insert('CP_Client_Info', 'ClientId', {ClientId = 'k1', ClientName = '李四', IsDel = 0}) "
				+ "insert('cp_warehouse', 'WarehouseId', {WarehouseId = 'w1', WarehouseName = '总仓', WarehouseSimpleName = '总仓', IsDel = 0}) "
				+ "insert('CP_Product_Info', 'ProductId', {ProductId = 'p1', ProductName = '苹果', IsDel = 0}) "
				+ "insert('CP_Product_Info', 'ProductId', {ProductId = 'p2', ProductName = '香蕉', IsDel = 0}) "
				+ "changeStock('w1', 'p1', 10) changeStock('w1', 'p2', 20)");
	}

	/**
	 * Builds one sale line in the shape the save calls read, with SaleAmt computed as count times
	 * price: line("p2", 4, 2.5) gives SaleAmt 10.0.
	 */
	private static JSONObject line(String productId, double count, double price) throws Exception {
		return new JSONObject().put("ProductId", productId).put("SaleCount", count).put("SalePrice", price)
				.put("SaleAmt", count * price);
	}

	/** Waits for the list's rows and taps the first bill (row 1; row 0 is its date). */
	private static void openFirstBill(final BaseListActivity list) throws Exception {
		// Waits until the list holds at least the date row and one bill, since tapping earlier
		// would hit an empty list.
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.dataList.size() >= 2;
			}
		});
		ListView view = list.listView;
		// ListView positions count header views, so the first bill's position is 1 plus the header
		// count; 1 is also passed as the row id.
		view.performItemClick(null, 1 + view.getHeaderViewsCount(), 1);
	}

	/**
	 * Taps the positive button of the most recent AlertDialog, as a user confirming a void or a
	 * prompt would.
	 */
	private static void confirmLatestDialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the button posted to the main looper so the following waits and asserts
		// see its effects.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void aSaleOrderIsListedOpenedAuditedAndVoidedFromItsScreens() throws Exception {
		// saveSaleOrder returns JSON whose Data is the new order's id; its 25 is 3 × 5 + 4 × 2.5.
		String orderId = new SaleOrderLDBusiness().saveSaleOrder(new JSONObject().put("ClientId", "k1").put("SaleAmt", 25)
				.put("ProductList", new JSONArray().put(line("p1", 3, 5)).put(line("p2", 4, 2.5)))).getString("Data");

		BaseListActivity list = (BaseListActivity) Screens.start("com.obbedor.wise.seller.action.SaleOrderList");
		openFirstBill(list);
		// waitNext yields the detail activity the row tap launched.
		final Activity detail = Screens.waitNext();
		// Waiting for the client name makes sure the detail has loaded before its product names
		// are checked.
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.texts(detail.getWindow().getDecorView()).contains("李四");
			}
		});
		// describe(detail) is the failure message, so a failing assert shows what the screen held.
		assertTrue(Screens.describe(detail), Screens.texts(detail.getWindow().getDecorView()).contains("苹果"));
		assertTrue(Screens.texts(detail.getWindow().getDecorView()).contains("香蕉"));

		final Button audit = (Button) detail.findViewById(R.id.turn_sale);
		// Before auditing the button reads 审核.
		assertEquals("审核", audit.getText().toString());
		audit.performClick();
		// After a successful audit the same button reads 转销售, so the label change marks the audit
		// as done.
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "转销售".equals(audit.getText().toString());
			}
		});
		assertEquals("审核成功", Screens.lastToast());

		// Voiding asks for confirmation first, which confirmLatestDialog answers.
		detail.findViewById(R.id.delete_sale).performClick();
		confirmLatestDialog();
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "作废成功".equals(Screens.lastToast());
			}
		});
		// A voided order has WriteBack set to 1 on its CP_Sale_Order row, found by the id saved
		// above.
		assertEquals(1, DBHelper.queryJSONObject("select WriteBack from CP_Sale_Order where SaleId='" + orderId + "'", null).getInt("WriteBack"));
	}

	@Test
	public void aSaleOrderDetailListsTheSaleMadeFromItUnderItsSaleNumber() throws Exception {
		String orderId = new SaleOrderLDBusiness().saveSaleOrder(new JSONObject().put("ClientId", "k1").put("SaleAmt", 15)
				.put("ProductList", new JSONArray().put(line("p1", 3, 5)))).getString("Data");
		// The sale is tied to the order through SaleOrderId, so the order's detail should list it.
		new SaleLDBusiness().saveSale(new JSONObject().put("ClientName", "李四").put("WarehouseId", "w1").put("SaleOrderId", orderId)
				.put("SaleDetail", new JSONArray().put(line("p1", 3, 5))).put("TotalRealAmt", 15).put("RealAmt", 0));
		BaseListActivity list = (BaseListActivity) Screens.start("com.obbedor.wise.seller.action.SaleOrderList");
		openFirstBill(list);
		final Activity detail = Screens.waitNext();
		// SaleNo is generated when the sale is saved, so it is read back; only one CP_Sale row
		// exists, so no where clause is needed.
		final String saleNo = DBHelper.queryJSONObject("select SaleNo from CP_Sale", null).getString("SaleNo");
		Screens.waitFor(() -> Screens.texts(detail.findViewById(R.id.turn_sale_list_view)).contains(saleNo));
		// The first text in the turned-sale list is the label, with the number after it.
		assertEquals("销售单号：", Screens.texts(detail.findViewById(R.id.turn_sale_list_view)).get(0));
	}

	@Test
	public void aSaleOrderClosedFromTheOrderListShowsVoidedAndCanNoLongerBeTurnedIntoASale() throws Exception {
		String orderId = new SaleOrderLDBusiness().saveSaleOrder(new JSONObject().put("ClientId", "k1").put("SaleAmt", 25)
				.put("ProductList", new JSONArray().put(line("p1", 3, 5)).put(line("p2", 4, 2.5)))).getString("Data");
		// The order list is reached from the goods menu here: menu_list_btn inside the
		// sale_order_menu block opens it.
		Activity goods = Screens.start(IntentActions.GOODS_MENU);
		goods.findViewById(R.id.sale_order_menu).findViewById(R.id.menu_list_btn).performClick();
		final BaseListActivity list = (BaseListActivity) Screens.waitNext();
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.dataList.size() >= 2;
			}
		});
		ListView view = list.listView;
		// The long-click listener is called directly with a null view, at the same first-bill
		// position openFirstBill uses.
		view.getOnItemLongClickListener().onItemLongClick(view, null, 1 + view.getHeaderViewsCount(), 1);
		confirmLatestDialog();
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The voided order stays in the list and shows 已作废.
				return Screens.texts(list.listView).contains("已作废");
			}
		});
		// The voided order is still the first bill, so the same tap reopens it.
		openFirstBill(list);
		final Activity detail = Screens.waitNext();
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.texts(detail.getWindow().getDecorView()).contains("苹果");
			}
		});
		// A voided order offers no 转销售, and its whole button row is hidden.
		assertTrue(Screens.describe(detail), !Screens.texts(detail.getWindow().getDecorView()).contains("转销售"));
		assertEquals(android.view.View.GONE, detail.findViewById(R.id.btn_ll).getVisibility());
		// Saving a sale against the voided order is refused with a message, and p1's stock stays
		// at its seeded 10.
		JSONObject sale = new SaleLDBusiness().saveSale(new JSONObject().put("ClientName", "李四").put("WarehouseId", "w1")
				.put("SaleOrderId", orderId).put("SaleDetail", new JSONArray().put(line("p1", 3, 5))).put("TotalRealAmt", 15));
		assertEquals("该销售订单已作废", sale.getString("Message"));
		assertEquals(10, number("select StockCount from CP_WarehouseProductStockCount where ProductId='p1'", "StockCount"), 0);
	}

	@Test
	public void aSaleReturnIsListedAndVoidedFromTheReturnList() throws Exception {
		// A return tied to no sale, 2 × 5 + 1 × 2.5 = 12.5.
		JSONObject saved = new SaleLDBusiness().saveSaleReturn(new JSONObject().put("ClientId", "k1").put("WarehouseId", "w1")
				.put("ReturnDetail", new JSONArray().put(new JSONObject().put("ProductId", "p1").put("ReturnCount", 2).put("ReturnPrice", 5))
						.put(new JSONObject().put("ProductId", "p2").put("ReturnCount", 1).put("ReturnPrice", 2.5)))
				.put("TotalAmt", 12.5).put("ShouldReturnAmt", 12.5).put("RealReturnAmt", 0));
		assertTrue(saved.toString(), saved.getBoolean("IsSuccess"));
		// A saved return puts goods back in stock: p1 goes from 10 to 12.
		assertEquals(12, DBHelper.queryJSONObject("select StockCount from CP_WarehouseProductStockCount where ProductId='p1'", null).getDouble("StockCount"), 0);

		// The return list is opened directly by its action, and the wait below covers its date row
		// plus at least one bill.
		final BaseListActivity list = (BaseListActivity) Screens.start("com.obbedor.wise.seller.action.ReturnedSaleListActivity");
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.dataList.size() >= 2;
			}
		});
		assertTrue(Screens.texts(list.listView).contains("李四"));
		ListView view = list.listView;
		view.getOnItemLongClickListener().onItemLongClick(view, null, 1 + view.getHeaderViewsCount(), 1);
		confirmLatestDialog();
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.texts(list.listView).contains("已作废");
			}
		});
		// Voiding the return takes its 2 apples out again: 12 − 2 = 10.
		assertEquals(10, DBHelper.queryJSONObject("select StockCount from CP_WarehouseProductStockCount where ProductId='p1'", null).getDouble("StockCount"), 0);
	}

	/** 3 apples at 5 and 4 bananas at 2.5 for 李四 (25), 10 paid into 现金, 15 owed. */
	private static String newSale() throws Exception {
		// The cash account starts at 100; the sale then pays 10 into it, so tests that follow
		// expect 110.
		Screens.lua("insert('CP_Account', 'AccountId', {AccountId = 'a1', AccountName = '现金', InitAmt = 100, CurAmt = 100})");
		// Data of the saved sale is its id, which callers use to open or pay that sale.
		return new SaleLDBusiness().saveSale(new JSONObject().put("ClientName", "李四").put("WarehouseId", "w1")
				.put("SaleDetail", new JSONArray().put(line("p1", 3, 5)).put(line("p2", 4, 2.5)))
				.put("TotalRealAmt", 25).put("RealAmt", 10).put("AccountId", "a1")).getString("Data");
	}

	/**
	 * Reads one numeric column of a query's first row; checked exceptions become an AssertionError
	 * carrying the query, so callers and wait lambdas need no try block.
	 */
	private static double number(String sql, String column) {
		try {
			return DBHelper.queryJSONObject(sql, null).getDouble(column);
		} catch (Exception e) {
			throw new AssertionError(sql, e);
		}
	}

	@Test
	public void aSaleIsListedOpenedAndVoidedFromItsDetailAndTheStockComesBack() throws Exception {
		newSale();
		// Selling 3 apples takes p1 from 10 to 7.
		assertEquals(7, number("select StockCount from CP_WarehouseProductStockCount where ProductId='p1'", "StockCount"), 0);
		BaseListActivity list = (BaseListActivity) Screens.start("com.obbedor.wise.seller.action.saleListActivity");
		openFirstBill(list);
		final Activity detail = Screens.waitNext();
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.texts(detail.getWindow().getDecorView()).contains("苹果");
			}
		});
		assertTrue(Screens.describe(detail), Screens.texts(detail.getWindow().getDecorView()).contains("香蕉"));
		detail.findViewById(R.id.delete_sale).performClick();
		confirmLatestDialog();
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The detail's void is done once the only sale row has WriteBack 1.
				return number("select WriteBack from CP_Sale", "WriteBack") == 1;
			}
		});
		// Voiding restores both products' stock and takes the 10 paid back out of the account: 110
		// − 10 = 100.
		assertEquals(10, number("select StockCount from CP_WarehouseProductStockCount where ProductId='p1'", "StockCount"), 0);
		assertEquals(20, number("select StockCount from CP_WarehouseProductStockCount where ProductId='p2'", "StockCount"), 0);
		assertEquals(100, number("select CurAmt from CP_Account where AccountId='a1'", "CurAmt"), 0);
	}

	@Test
	public void anUnpaidAlipaySaleShowsItsProductsAgainAfterAReturnOfItIsVoidedFromItsDetail() throws Exception {
		// AccountType 1 with RealAmt 0 leaves the sale unpaid.
		String saleId = new SaleLDBusiness().saveSale(new JSONObject().put("ClientName", "李四").put("WarehouseId", "w1").put("AccountType", 1)
				.put("SaleDetail", new JSONArray().put(line("p1", 3, 5))).put("TotalRealAmt", 15).put("RealAmt", 0)).getString("Data");
		// The return of 1 of its 3 apples is tied to the sale through SaleId, so it shows under
		// the sale's detail.
		new SaleLDBusiness().saveSaleReturn(new JSONObject().put("SaleId", saleId).put("ClientId", "k1").put("WarehouseId", "w1")
				.put("ReturnDetail", new JSONArray().put(new JSONObject().put("ProductId", "p1").put("ReturnCount", 1).put("ReturnPrice", 5)))
				.put("TotalAmt", 5).put("RealReturnAmt", 0));
		BaseListActivity list = (BaseListActivity) Screens.start("com.obbedor.wise.seller.action.saleListActivity");
		openFirstBill(list);
		final Activity detail = Screens.waitNext();
		// The detail shows the one return as one child of return_listView.
		Screens.waitFor(() -> ((android.view.ViewGroup) detail.findViewById(R.id.return_listView)).getChildCount() == 1);
		// the return is opened from the sale's detail and voided there
		((android.view.ViewGroup) detail.findViewById(R.id.return_listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
		// The tap started the return screen for result; the recorded intent is read here and
		// started by the test.
		android.content.Intent open = org.robolectric.Shadows.shadowOf(detail).getNextStartedActivityForResult().intent;
		// A copy of the recorded intent is started so the intent kept in open is left as it was.
		final Activity ret = Screens.start(new android.content.Intent(open));
		Screens.waitFor(() -> ret.findViewById(R.id.delete_sale).getVisibility() == android.view.View.VISIBLE);
		ret.findViewById(R.id.delete_sale).performClick();
		confirmLatestDialog();
		// Result code 1 on the return screen marks the void as done.
		Screens.waitFor(() -> org.robolectric.Shadows.shadowOf(ret).getResultCode() == 1);
		// The result is handed back to the detail under the same intent it started, then the
		// detail's product list is waited on.
		org.robolectric.Shadows.shadowOf(detail).receiveResult(open, 1, null);
		Screens.waitFor(() -> Screens.texts(detail.findViewById(R.id.listView)).contains("苹果"));
	}

	@Test
	public void aSaleIsVoidedFromItsRowsLongPressOnTheSaleList() throws Exception {
		newSale();
		// The sale list is reached from the goods menu through sale_menu's menu_list_btn.
		Screens.start(IntentActions.GOODS_MENU).findViewById(R.id.sale_menu).findViewById(R.id.menu_list_btn).performClick();
		final BaseListActivity list = (BaseListActivity) Screens.waitNext();
		Screens.waitFor(() -> list.dataList.size() >= 2);
		ListView view = list.listView;
		view.getOnItemLongClickListener().onItemLongClick(view, null, 1 + view.getHeaderViewsCount(), 1);
		// The confirmation text is checked before answering; the dialog text is also the failure
		// message.
		assertTrue(Screens.lastDialog(), Screens.lastDialog().contains("确定要作废这条单据么？"));
		confirmLatestDialog();
		Screens.waitFor(() -> Screens.texts(list.listView).contains("已作废"));
		// The long-press void also restores p1's stock from 7 to 10.
		assertEquals(10, number("select StockCount from CP_WarehouseProductStockCount where ProductId='p1'", "StockCount"), 0);
	}

	@Test
	public void theRestOfASaleIsPaidLaterOnTheContinuePayScreen() throws Exception {
		String saleId = newSale();
		// The pay screen takes the sale's detail as a JSON string extra.
		JSONObject sale = new SaleLDBusiness().querySaleDetail(new JSONObject().put("SaleId", saleId)).getJSONObject("Data");
		android.content.Intent open = new android.content.Intent(IntentActions.PAY_SALE).putExtra("SaleDetail", sale.toString());
		final Activity pay = Screens.start(open);
		com.obbedor.app.core.views.FormEditText amount = (com.obbedor.app.core.views.FormEditText) pay.findViewById(R.id.realAmt);

		// Paying with no account picked is refused with a toast about 结算账户, and the account keeps
		// the 110 it had after the sale.
		amount.setText("0");
		pay.findViewById(R.id.btnRightFirst).performClick();
		assertTrue(Screens.lastToast(), Screens.lastToast().contains("结算账户"));
		assertEquals(110, number("select CurAmt from CP_Account where AccountId='a1'", "CurAmt"), 0);

		pay.findViewById(R.id.account).performClick();
		android.content.Intent picker = org.robolectric.Shadows.shadowOf(pay).getNextStartedActivityForResult().intent;
		// Result code 2 with Id, Name and AccountType extras is what the pay screen receives when
		// a settlement account is picked.
		org.robolectric.Shadows.shadowOf(pay).receiveResult(picker, 2,
				new android.content.Intent().putExtra("Id", "a1").putExtra("Name", "现金").putExtra("AccountType", "0"));
		// Paying the 15 still owed brings the account to 110 + 15 = 125 and the sale's OweAmt to
		// 0.
		amount.setText("15");
		pay.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pay.isFinishing();
			}
		});
		assertEquals(125, number("select CurAmt from CP_Account where AccountId='a1'", "CurAmt"), 0);
		assertEquals(0, number("select OweAmt from CP_Sale", "OweAmt"), 0);
	}

	@Test
	public void theMobilePayCodeScreenIsAnsweredUnpaidByThePayStandIn() throws Exception {
		{
			String saleId = newSale();
			// The pay code screen is opened for 15 of the sale by mobile payment.
			final Activity code = Screens.start(new android.content.Intent(IntentActions.PAY_ACTION).putExtra("SaleId", saleId)
					.putExtra("Amount", "15").putExtra("AccountType", "1").putExtra("BusinessType", "1"));
			Screens.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The screen answers with a dialog saying mobile payment is not open and the
					// order is unpaid.
					return Screens.lastDialog().contains("移动支付暂未开通，订单未支付");
				}
			});
			confirmLatestDialog();
			assertTrue(code.isFinishing());
			org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(code);
			// The screen finishes with result code 99.
			assertEquals(99, shadow.getResultCode());
			// getBooleanExtra defaults to true here, so the assert passes only when IsPaySuccess
			// is present and false.
			assertEquals(false, shadow.getResultIntent().getBooleanExtra("IsPaySuccess", true));
			// Nothing was paid, so 15 is still owed.
			assertEquals(15, number("select OweAmt from CP_Sale", "OweAmt"), 0);
		}
	}

	/** The sale return screen with the (only) sale picked in its 选择销售单 picker and its lines in. */
	private static Activity returnOfTheSale(final int lines) throws Exception {
		// The return screen is opened by ACTION_STATE_PROMPT.
		final Activity ret = Screens.start(IntentActions.ACTION_STATE_PROMPT);
		// relation_sale gets its click listener only after the screen has loaded, and a click
		// before that would open nothing.
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ret.findViewById(R.id.relation_sale) != null && ret.findViewById(R.id.relation_sale).hasOnClickListeners();
			}
		});
		ret.findViewById(R.id.relation_sale).performClick();
		// The sale picker was started for result; its recorded intent is started by hand below.
		android.content.Intent pick = org.robolectric.Shadows.shadowOf(ret).getNextStartedActivityForResult().intent;
		// the picker lists the sales as it opens
		final BaseListActivity sales = (BaseListActivity) Screens.start(new android.content.Intent(pick));
		// Tapping the first bill picks that sale and finishes the picker.
		openFirstBill(sales);
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sales.isFinishing();
			}
		});
		org.robolectric.shadows.ShadowActivity picked = org.robolectric.Shadows.shadowOf(sales);
		// The picker's own result code and intent are forwarded to the return screen as its
		// answer.
		org.robolectric.Shadows.shadowOf(ret).receiveResult(pick, picked.getResultCode(), picked.getResultIntent());
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The return screen fills the static saleReturnList with the picked sale's lines;
				// callers pass how many lines that sale has.
				return com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddActivity.saleReturnList.size() == lines;
			}
		});
		return ret;
	}

	@Test
	public void aSaleIsReturnedFromTheReturnScreenByPickingItAndEditingItsLinesAndTheStockComesBack() throws Exception {
		newSale();
		// newSale has two lines, apples and bananas.
		final Activity ret = returnOfTheSale(2);
		// the apples' line is edited on the return line screen: 1 of the 3 comes back
		((android.view.ViewGroup) ret.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
		final com.obbedor.wise.seller.activity.goods.sale.SaleReturnProductEditActivity line =
				(com.obbedor.wise.seller.activity.goods.sale.SaleReturnProductEditActivity) Screens.waitNext();
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A price of 5.00 shows the apples' line has loaded.
				return "5.00".equals(((com.obbedor.app.core.views.FormEditText) line.findViewById(R.id.price)).getText());
			}
		});
		// its count shows as sold (3), and more than that is refused on the line screen
		android.widget.EditText count = (android.widget.EditText) line.findViewById(R.id.count);
		// The count starts at the 3 sold; 4 is refused with a dialog and 1 is accepted, which
		// finishes the line screen.
		assertEquals("3", count.getText().toString());
		count.setText("4");
		line.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> Screens.lastDialog().contains("退货数量不能大于可退数量"));
		count.setText("1");
		line.findViewById(R.id.btnRightFirst).performClick();
		assertTrue(line.isFinishing());
		// The first save is refused until a handler (经手人) is picked, which the dialog asks for.
		ret.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.lastDialog().contains("请选择经手人");
			}
		});
		confirmLatestDialog();
		ret.findViewById(R.id.saleUser).performClick();
		android.content.Intent user = org.robolectric.Shadows.shadowOf(ret).getNextStartedActivityForResult().intent;
		// Result code 1 with Id, Name and IsEmployee extras is what the return screen receives
		// when a handler is picked.
		org.robolectric.Shadows.shadowOf(ret).receiveResult(user, 1,
				new android.content.Intent().putExtra("Id", "u1").putExtra("Name", "店长").putExtra("IsEmployee", true));
		ret.findViewById(R.id.btnRightFirst).performClick();
		// The return row appears before the success toast, so both are waited for.
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DBHelper.queryJSONObject("select count(*) as N from CP_Sale_Return", null).optInt("N") == 1;
			}
		});
		Screens.waitFor(() -> "保存成功".equals(Screens.lastToast()));
		// 1 apple comes back, 7 + 1 = 8; the untouched banana line returns all 4 sold, 16 + 4 =
		// 20.
		assertEquals(8, number("select StockCount from CP_WarehouseProductStockCount where ProductId='p1'", "StockCount"), 0);
		assertEquals(20, number("select StockCount from CP_WarehouseProductStockCount where ProductId='p2'", "StockCount"), 0);
	}

	@Test
	public void aReturnOfAProductPickedByHandIsTiedToNoSaleAfterAnEarlierReturnScreenPickedOne() throws Exception {
		newSale();
		// The earlier return screen picks the sale and is finished without saving; the new screen
		// below must not carry that sale over.
		returnOfTheSale(2).finish();
		// a new return screen: 总仓 and 李四 as its defaults, an apple picked by hand
		Screens.lua("update('cp_warehouse', 'WarehouseId', {WarehouseId = 'w1', IsDefault = 1}) update('CP_Client_Info', 'ClientId', {ClientId = 'k1', IsDefault = 1})");
		final Activity ret = Screens.start(IntentActions.ACTION_STATE_PROMPT);
		Screens.waitFor(() -> ret.findViewById(R.id.clientId) != null
				&& "李四".equals(((com.obbedor.app.core.views.FormCanEditSpinner) ret.findViewById(R.id.clientId)).getText()));
		ret.findViewById(R.id.add_product).performClick();
		final BaseListActivity picker = (BaseListActivity) Screens.waitNext();
		// Shop.row finds the product's row by its text; a negative result means it is not shown
		// yet.
		Screens.waitFor(() -> Shop.row(picker, "苹果") >= 0);
		// The row's view is built from the adapter so its item can be tapped and its amount typed.
		android.view.View row = picker.listView.getAdapter().getView(Shop.row(picker, "苹果"), null, picker.listView);
		row.findViewById(R.id.item_main).performClick();
		((android.widget.EditText) row.findViewById(R.id.amount)).setText("1");
		picker.findViewById(R.id.btnSave).performClick();
		Shop.back(ret);
		ret.findViewById(R.id.saleUser).performClick();
		android.content.Intent user = org.robolectric.Shadows.shadowOf(ret).getNextStartedActivityForResult().intent;
		org.robolectric.Shadows.shadowOf(ret).receiveResult(user, 1,
				new android.content.Intent().putExtra("Id", "u1").putExtra("Name", "店长").putExtra("IsEmployee", true));
		((com.obbedor.app.core.views.FormEditText) ret.findViewById(R.id.realReceAmt)).setText("0");
		ret.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> DBHelper.queryJSONObject("select count(*) as N from CP_Sale_Return", null).optInt("N") == 1);
		assertEquals("", DBHelper.queryJSONObject("select SaleId from CP_Sale_Return", null).getString("SaleId"));
	}

	@Test
	public void withInOutBillsTheReturnsSalePickerRefusesASaleStillToGoOutAndTakesItOncePartHasGoneOut() throws Exception {
		// Turns on in/out bills through the system config, so sales can wait to go out.
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenIO'\")");
		// A sale saved with IsOpenIO '1' still has its goods to go out.
		markedSale("待出库的", ", IsOpenIO:'1'");
		final Activity ret = Screens.start(IntentActions.ACTION_STATE_PROMPT);
		Screens.waitFor(() -> ret.findViewById(R.id.relation_sale) != null && ret.findViewById(R.id.relation_sale).hasOnClickListeners());
		ret.findViewById(R.id.relation_sale).performClick();
		final BaseListActivity sales = (BaseListActivity) Screens.start(new android.content.Intent(
				org.robolectric.Shadows.shadowOf(ret).getNextStartedActivityForResult().intent));
		openFirstBill(sales);
		// The picker refuses that sale with a toast and stays open.
		Screens.waitFor(() -> "未出库单据无法进行退货！".equals(Screens.lastToast()));
		assertTrue(!sales.isFinishing());
		// one of its two apples goes out: the sale is taken for a return
		JSONObject sale = DBHelper.queryJSONObject("select d.SaleId, d.Id from CP_Sale_Detail d", null);
		// Sends 1 of the 2 apples out against the sale's line.
		new com.obbedor.wise.seller.localdb.IOOutLDBusiness().iOOutSave(new JSONObject().put("IOId", sale.getString("SaleId"))
				.put("ProductList", new JSONArray().put(new JSONObject().put("Id", sale.getString("Id")).put("IOCount", 1))));
		// With part of it out, the picker now takes the sale and the return screen gets its one
		// line.
		returnOfTheSale(1);
	}

	@Test
	public void theSerialNumberSoldIsOfferedOnTheLineOfTheSalesReturn() throws Exception {
		// Turns on serial numbers, makes p1 serial-managed and adds serial s1 for it in w1.
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenProductNum'\")"
				+ " update('CP_Product_Info', 'ProductId', {ProductId = 'p1', SNManage = 1})"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 's1', SerialNo = 'A001', ProductId = 'p1', WarehouseId = 'w1', SerialState = 0, IsDel = 0})"
				+ " insert('CP_Account', 'AccountId', {AccountId = 'a1', AccountName = '现金'})");
		// Sells 1 apple with serial s1 listed in its SNList.
		new SaleLDBusiness().saveSale(new JSONObject().put("ClientName", "李四").put("WarehouseId", "w1").put("TotalRealAmt", 5).put("RealAmt", 0).put("AccountId", "a1")
				.put("SaleDetail", new JSONArray().put(line("p1", 1, 5).put("SNList", new JSONArray().put(new JSONObject().put("SerialId", "s1"))))));
		Activity ret = returnOfTheSale(1);
		((android.view.ViewGroup) ret.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
		final Activity line = Screens.waitNext();
		// A serial-managed line shows the button for adding its serial numbers.
		Screens.waitFor(() -> line.findViewById(R.id.must_add_sn_btn).getVisibility() == android.view.View.VISIBLE);
		line.findViewById(R.id.must_add_sn_btn).performClick();
		android.content.Intent asked = org.robolectric.Shadows.shadowOf(line).getNextStartedActivityForResult().intent;
		final BaseListActivity serials = (BaseListActivity) Screens.start(new android.content.Intent(asked));
		Screens.waitFor(() -> Screens.texts(serials.getWindow().getDecorView()).contains("A001"));
		// A001 is picked, the line and the return are saved: the serial number is back in stock
		serials.listView.getAdapter().getView(Shop.row(serials, "A001") + serials.listView.getHeaderViewsCount(), null, serials.listView).performClick();
		// Saving in the serial list's title bar sets its result, which is then handed to the line
		// screen.
		serials.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		org.robolectric.Shadows.shadowOf(line).receiveResult(asked, org.robolectric.Shadows.shadowOf(serials).getResultCode(),
				org.robolectric.Shadows.shadowOf(serials).getResultIntent());
		line.findViewById(R.id.btnRightFirst).performClick();
		ret.findViewById(R.id.saleUser).performClick();
		org.robolectric.Shadows.shadowOf(ret).receiveResult(org.robolectric.Shadows.shadowOf(ret).getNextStartedActivityForResult().intent, 1,
				new android.content.Intent().putExtra("Id", "u1").putExtra("Name", "店长").putExtra("IsEmployee", true));
		ret.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> DBHelper.queryJSONObject("select count(*) as N from CP_Sale_Return", null).optInt("N") == 1);
		// After the return, s1's SerialState is 0.
		assertEquals(0, number("select SerialState from CP_Product_SerialNo where SerialId='s1'", "SerialState"), 0);
	}

	/** A sale of 2 apples at 5 for 李四, marked by its remark, as a screen saves it with these settings. */
	private static void markedSale(String remark, String more) throws Exception {
		// more is spliced into the JSON text, so it must start with a comma, e.g. ",
		// IsRetail:true"; the other fields are fixed at 2 apples for 10.
		JSONObject sale = new JSONObject("{ClientName:'李四', WarehouseId:'w1', TotalRealAmt:10, RealAmt:0" + more + "}");
		// The remark is what Shop.row later finds the sale's row by in the list.
		new SaleLDBusiness().saveSale(sale.put("SaleRemark", remark).put("SaleDetail", new JSONArray().put(line("p1", 2, 5))));
	}

	/** The sale list opened from the goods menu, once it shows the sales marked with these remarks; its filter menu taps row. */
	private static BaseListActivity saleListFilteredBy(int row, String... remarks) throws Exception {
		Screens.start(IntentActions.GOODS_MENU).findViewById(R.id.sale_menu).findViewById(R.id.menu_list_btn).performClick();
		final BaseListActivity list = (BaseListActivity) Screens.waitNext();
		// Each marked sale must show before filtering, so the filter's effect is seen on rows that
		// were there.
		for (final String remark : remarks)
			Screens.waitFor(() -> Shop.row(list, remark) >= 0);
		// row is the view id of the filter field to tap in the sliding menu, e.g. R.id.bill_type.
		list.slidingMenu.getMenu().findViewById(row).findViewById(R.id.ll_main).performClick();
		return list;
	}

	/** 完成 in the filter menu; the list then shows the sale marked shown and not the one marked hidden. */
	private static void searchShows(final BaseListActivity list, final String shown, final String hidden) throws Exception {
		// Tapping 完成 applies the filter to the list.
		list.slidingMenu.getMenu().findViewById(R.id.finish_btn).performClick();
		// Both must hold: the shown sale is present and the hidden one is gone.
		Screens.waitFor(() -> Shop.row(list, shown) >= 0 && Shop.row(list, hidden) < 0);
	}

	@Test
	public void theSaleListsSaleTypeFilterPicksWholesaleSalesOnly() throws Exception {
		markedSale("零售的", ", IsRetail:true");
		markedSale("批发的", ", IsRetail:false");
		BaseListActivity list = saleListFilteredBy(R.id.bill_type, "零售的", "批发的");
		// Tapping the sale type field opened a picker activity, reached through Screens.next.
		Activity picker = Screens.next();
		picker.findViewById(R.id.pf_ll).performClick();
		Shop.answer(list, 103, picker);
		// The filter field shows the picked type.
		assertEquals("批发", ((SearchDropDownView) list.slidingMenu.getMenu().findViewById(R.id.bill_type)).getText());
		searchShows(list, "批发的", "零售的");
	}

	@Test
	public void theSaleListsOutStateFilterPicksTheSalesAllOut() throws Exception {
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenIO'\")");
		markedSale("已出库的", ", IsOpenIO:'0'");
		markedSale("待出库的", ", IsOpenIO:'1'");
		// The out-state picker offers all-out, which should keep only the sale saved as gone out.
		BaseListActivity list = saleListFilteredBy(R.id.io_state, "已出库的", "待出库的");
		Activity picker = Screens.next();
		picker.findViewById(R.id.all_out_ll).performClick();
		Shop.answer(list, 102, picker);
		searchShows(list, "已出库的", "待出库的");
	}

	@Test
	public void theSaleListsStartDateIsPickedInItsDatePickerAndLeavesOutEarlierSales() throws Exception {
		markedSale("年初的", ", SaleDate:'2026-01-05 10:00:00'");
		markedSale("年底的", ", SaleDate:'2026-12-10 10:00:00'");
		// Tapping the start date field opens a date dialog rather than an activity.
		BaseListActivity list = saleListFilteredBy(R.id.saleStartDate, "年初的", "年底的");
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((android.widget.DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2026, 5, 1);
		dialog.findViewById(R.id.btn_ok).performClick();
		// After OK the field shows the picked date in year-month-day form.
		assertEquals("2026-06-01", ((SearchDropDownView) list.slidingMenu.getMenu().findViewById(R.id.saleStartDate)).getText());
		// The start date falls between the two sales, so only the later sale stays.
		searchShows(list, "年底的", "年初的");
	}
}
