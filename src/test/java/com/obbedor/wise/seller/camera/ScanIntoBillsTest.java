/*
 * Drives CaptureActivity, the scan screen, by feeding frames built by ScanTest.frame to
 * Robolectric's shadow camera, and checks what each kind of bill does with the scanned codes.
 * openShop adds a serial-managed phone, p3, with two in-stock serial numbers in warehouse w1 to
 * the shop from Shop.open. open starts a scan screen and opens its camera. show repeats one frame
 * until a condition holds, such as a toast, a new dialog or the screen finishing. scanInto takes
 * the intent a bill started for a result, runs the scan on a copy of it, and delivers the scan's
 * result code and intent back to that bill. Assertions read static lists held by the bill
 * activities, the result intents, and database counts through Shop.number.
 */
package com.obbedor.wise.seller.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.wise.seller.R;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.goods.borrow.in.BorrowInAddActivity;
import com.obbedor.wise.seller.activity.goods.borrow.out.BorrowOutAddActivity;
import com.obbedor.wise.seller.activity.goods.borrow.out.BorrowOutReturnSaveActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedAddActivity;
import com.obbedor.wise.seller.activity.goods.buy.Shop;
import com.obbedor.wise.seller.activity.goods.io.out.IONotOutDetailActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.camera.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Codes scanned into bills on the shadow camera: products' bar codes into a purchase, serial numbers into a
 * purchase, a sale and an out bill, and both into a sale of a shop without warehouses; a frame without a code
 * finds nothing, an unknown or repeated number is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanIntoBillsTest {

	/**
	 * The product JSON passed as ProductObj to scan screens opened directly. Its name and prices
	 * match the p3 row that openShop inserts.
	 */
	static final String PHONE = "{\"ProductId\":\"p3\",\"ProductName\":\"手机\",\"BuyPrice\":\"1000\",\"SalePrice\":\"1500\"}";

	/** The shop of the purchase tests (Shop), with a serial-managed 手机 whose numbers …014 and …021 are in stock. */
	@Before
	public void openShop() throws Exception {
		Shop.open();
		// SNManage = 1 makes 手机 serial-managed. Both numbers start with SerialState 0, and the
		// lending test later expects the sum of the states to become 2 once both are lent.
		Screens.lua("insert('CP_Product_Info', 'ProductId', {ProductId = 'p3', ProductName = '手机', ProductUnit = 'n1',"
				+ " BarCode = '6901234567052', BuyPrice = 1000, SalePrice = 1500, SNManage = 1, IsDel = 0})"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 's1', SerialNo = '6901234567014', ProductId = 'p3',"
				+ " WarehouseId = 'w1', SerialState = 0, IsDel = 0})"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 's2', SerialNo = '6901234567021', ProductId = 'p3',"
				+ " WarehouseId = 'w1', SerialState = 0, IsDel = 0})");
	}

	/** The scan screen with its camera opened on the preview surface. */
	static CaptureActivity open(Intent intent) throws Exception {
		CaptureActivity scan = (CaptureActivity) Screens.start(intent);
		// The test calls surfaceCreated itself with the preview's holder. show later reads the
		// camera from the camera manager, so that camera must be open before show is called.
		scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.capture_preview)).getHolder());
		return scan;
	}

	/** Shows the camera frames holding the code (none: null) until the screen has done what it does with it. */
	static void show(CaptureActivity scan, String code, Callable<Boolean> done) throws Exception {
		// The camera is a private field of the camera manager, read by reflection so that its
		// shadow can invoke the preview callback.
		final Camera camera = ReflectionHelpers.getField(scan.getCameraManager(), "camera");
		Point size = scan.getCameraManager().getCameraResolution();
		// The frame is built at the camera's resolution. A null code gives a frame with no code in
		// it.
		final byte[] frame = ScanTest.frame(size.x, size.y, code);
		// Each round delivers one frame, sleeps 50 ms to let the screen act on it, and then asks
		// done. waitFor repeats the round until done returns true.
		Screens.waitFor(() -> {
			shadowOf(camera).invokePreviewCallback(frame);
			Thread.sleep(50);
			return done.call();
		});
	}

	/** True once a dialog other than the one before is showing. */
	static Callable<Boolean> newDialog() {
		// The dialog showing now is captured first. The check only succeeds for a different dialog
		// that is showing, so a dialog left over from an earlier scan never counts.
		final Dialog before = ShadowDialog.getLatestDialog();
		return () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing();
	}

	static Callable<Boolean> toast(final String text) {
		// Succeeds only when the last toast's text equals this text exactly.
		return () -> text.equals(Screens.lastToast());
	}

	static void click(int id) {
		// Presses a button, such as continue or done, inside whichever dialog is the latest.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** The scan the bill asked for reads the code (an unknown code before it is refused) and the bill gets its answer. */
	static void scanInto(Activity bill, String unknown, String code) throws Exception {
		// The bill started the scan for a result. Its request intent is read from the shadow and
		// later used again to return the result to that request.
		Intent asked = shadowOf(bill).getNextStartedActivityForResult().intent;
		CaptureActivity scan = open(new Intent(asked));
		// An unknown code must raise the no-match toast while the screen keeps scanning, before
		// the real code is shown.
		if (unknown != null)
			show(scan, unknown, toast("未扫描到匹配的商品"));
		// The screen finishing means it has set its result, which is read straight from its shadow
		// afterwards.
		show(scan, code, scan::isFinishing);
		// receiveResult hands the result to the bill under the intent it asked with, as if the
		// scan screen had just closed.
		shadowOf(bill).receiveResult(asked, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
	}

	/** 苹果 and 香蕉 get bar codes. */
	static void barCodes() throws Exception {
		// Gives 苹果 a buy price of 3 and a sale price of 5, and 香蕉 4 and 6. The lending test reads
		// back 5.00 and the borrowing test reads back 3.00.
		Screens.lua("update('CP_Product_Info', 'ProductId', {ProductId = 'p1', BarCode = '6901234567069', BuyPrice = 3, SalePrice = 5})"
				+ " update('CP_Product_Info', 'ProductId', {ProductId = 'p2', BarCode = '6901234567090', BuyPrice = 4, SalePrice = 6})");
	}

	@Test
	public void barCodesScannedIntoAPurchaseAddTheirProducts() throws Exception {
		barCodes();
		final PurchasedAddActivity add = (PurchasedAddActivity) Screens.start(IntentActions.BUY_ADD);
		// Waits until the purchase screen has loaded its warehouse id, a private field read by
		// reflection.
		Screens.waitFor(() -> ((String) ReflectionHelpers.getField(add, "warehouseId")).length() > 0);
		((FormCanEditSpinner) add.findViewById(R.id.supplierId)).getValueView().setText("果园");
		add.findViewById(R.id.ll_code_btn).performClick();

		// An unknown code is shown first and must be refused. 苹果's code must then show a dialog
		// that names it.
		scanInto(add, "6901234567045", "6901234567069");
		assertTrue(Screens.lastDialog(), Screens.lastDialog().contains("苹果"));
		// Continuing makes the purchase screen ask for a new scan, which the next scanInto picks
		// up as a new start for a result.
		click(R.id.btn_continue_scan);
		scanInto(add, null, "6901234567090");
		assertTrue(Screens.lastDialog(), Screens.lastDialog().contains("香蕉"));
		click(R.id.btn_done);
		// One purchase line per bar code scanned.
		assertEquals(2, PurchasedAddActivity.purchaseList.size());
	}

	/** The new bill of the goods menu's row label, once it has its number, with its scan asked for. */
	static Activity scanOfANewBorrowBill(String label) throws Exception {
		// Opens the add screen from the goods menu row and waits until it has its bill number,
		// then presses the scan button.
		Shop.goodsMenu(label).findViewById(R.id.quick_menu_add_btn).performClick();
		final Activity add = Screens.waitNext();
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.borrowNo)).getText().length() > 0);
		add.findViewById(R.id.code_btn).performClick();
		return add;
	}

	@Test
	public void anAppleScannedIntoALendingAddsItsLineAtItsSalePrice() throws Exception {
		barCodes();
		// Gives 苹果 stock of 10 in w1 before it is lent.
		Screens.lua("changeStock('w1', 'p1', 10)");
		Activity lending = scanOfANewBorrowBill("借出");
		scanInto(lending, null, "6901234567069");
		Screens.waitFor(() -> BorrowOutAddActivity.borrowItems.size() == 1);
		// A lending line is priced at the product's sale price, 5, stored as "5.00".
		assertEquals("5.00", ((Map) BorrowOutAddActivity.borrowItems.get(0)).get("SalePrice"));
		assertTrue(Screens.texts(lending.findViewById(R.id.listView)).toString(), Screens.texts(lending.findViewById(R.id.listView)).contains("苹果"));
	}

	/** Picks the serial numbers shown as numbers on the serial picker the screen started, saved with its title button. */
	static BaseListActivity pickSerials(Intent asked, String... numbers) throws Exception {
		// The picker is started by the test from a copy of the intent the screen asked with.
		final BaseListActivity serials = (BaseListActivity) Screens.start(new Intent(asked));
		// The rows load asynchronously, so the test waits until the first number has a row index
		// before clicking any.
		Screens.waitFor(() -> Shop.row(serials, numbers[0]) >= 0);
		for (String number : numbers)
			serials.listView.getAdapter().getView(Shop.row(serials, number), null, serials.listView).performClick();
		serials.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		return serials;
	}

	@Test
	public void aPhoneScannedIntoALendingIsLentWithItsNumbersAndOnePickedOnTheReturnComesBack() throws Exception {
		// Puts 2 phones in stock and turns on the IsOpenProductNum setting, whose effect is
		// awaited through BaseActivity.isOpenSn.
		Screens.lua("changeStock('w1', 'p3', 2) exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenProductNum'\")");
		Activity lending = scanOfANewBorrowBill("借出");
		Screens.waitFor(() -> BaseActivity.isOpenSn);
		scanInto(lending, null, "6901234567052");
		// Recorded starts are cleared, so that the next start for a result read from the lending
		// is the serial picker that follows the scan.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// both numbers picked on the serial picker the scan opened
		final ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
		Screens.waitFor(() -> (asked[0] = shadowOf(lending).getNextStartedActivityForResult()) != null);
		// Shop.answer delivers the picker's result to the lending under the request code it asked
		// with.
		Shop.answer(lending, asked[0].requestCode, pickSerials(asked[0].intent, "6901234567014", "6901234567021"));
		assertEquals("2", ((Map) BorrowOutAddActivity.borrowItems.get(0)).get("SaleCount"));
		assertTrue(Screens.texts(lending.findViewById(R.id.listView)).toString(), Screens.texts(lending.findViewById(R.id.listView)).contains("手机"));
		((FormCanEditSpinner) lending.findViewById(R.id.CSId)).getValueView().setText("老王");
		lending.findViewById(R.id.btnSave).performClick();
		// Saving writes one BusiType 9 row per lent number, two in all, and both SerialState
		// values go from 0 to 1.
		Screens.waitFor(() -> Shop.number("select count(*) as N from CP_SerialNo_IO_Detail where BusiType=9") == 2);
		assertEquals(2, Shop.number("select sum(SerialState) as N from CP_Product_SerialNo"), 0);

		// its return, …021 picked on the return's serial picker: that number only comes back, from the lending's client
		Activity detail = Screens.start(new Intent(IntentActions.BORROW_OUT_DETAIL).putExtra("LendId",
				DBHelper.queryJSONObject("select LendId from cp_lend", null).optString("LendId")));
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("手机"));
		detail.findViewById(R.id.btnSave).performClick();
		final Activity giveBack = Screens.waitNext();
		final LinearLayout lines = (LinearLayout) giveBack.findViewById(R.id.listView);
		// The return screen is ready once it shows one line and its static snList has been filled.
		Screens.waitFor(() -> lines.getChildCount() == 1 && ReflectionHelpers.getStaticField(BorrowOutReturnSaveActivity.class, "snList") != null);
		lines.getChildAt(0).findViewById(R.id.must_select_sn_btn).performClick();
		pickSerials(Screens.waitNext().getIntent(), "6901234567021");
		// The return screen is resumed by hand after the picker, and its line's amount is then
		// expected to read 1.
		new Instrumentation().callActivityOnResume(giveBack);
		assertEquals("1", ((EditText) lines.getChildAt(0).findViewById(R.id.amount)).getText().toString());
		giveBack.findViewById(R.id.btnSave).performClick();
		Screens.waitFor(() -> Shop.number("select count(*) as N from cp_Lend_return") == 1);
		// Only s2, the number picked on the return, goes back to 0; s1 stays lent. One BusiType 11
		// row is written for s2, and the return carries the lending's CSId.
		assertEquals(0, Shop.number("select SerialState as N from CP_Product_SerialNo where SerialId='s2'"), 0);
		assertEquals(1, Shop.number("select SerialState as N from CP_Product_SerialNo where SerialId='s1'"), 0);
		assertEquals(1, Shop.number("select count(*) as N from CP_SerialNo_IO_Detail where BusiType=11 and SerialId='s2'"), 0);
		assertEquals(1, Shop.number("select count(*) as N from cp_Lend_return r join cp_lend l on l.CSId=r.CSId"), 0);
	}

	@Test
	public void anAppleScannedIntoABorrowingAddsItsLineAtItsCost() throws Exception {
		barCodes();
		Activity borrowing = scanOfANewBorrowBill("借入");
		scanInto(borrowing, null, "6901234567069");
		Screens.waitFor(() -> BorrowInAddActivity.productList.size() == 1);
		// A borrowing line is priced at the product's buy price, 3, stored as "3.00".
		assertEquals("3.00", ((Map) BorrowInAddActivity.productList.get(0)).get("BuyPrice"));
		assertTrue(Screens.texts(borrowing.findViewById(R.id.listView)).toString(), Screens.texts(borrowing.findViewById(R.id.listView)).contains("苹果"));
	}

	@Test
	public void serialNumbersScannedIntoAPurchaseGoBackWithItsProduct() throws Exception {
		// The serial scan for a purchase line is opened directly with the extras a purchase line
		// passes, including p3, w1 and an IONCount of 2.
		CaptureActivity scan = open(new Intent("com.obbedor.wise.seller.action.PurchasedAddSnScanActivity")
				.putExtra("ClassType", "addPurchaseMerchandise").putExtra("WarehouseId", "w1").putExtra("ProductId", "p3")
				.putExtra("ProductObj", PHONE).putExtra("IONCount", "2"));

		// …014 is already in CP_Product_SerialNo, so a purchase refuses it.
		show(scan, "6901234567014", toast("该序列号已存在，请检查"));
		// A number that is not on file is accepted with a dialog showing it. Scanning the same
		// number again after continuing is then refused.
		show(scan, "6901234567038", newDialog());
		assertTrue(Screens.lastDialog(), Screens.lastDialog().contains("序列号：6901234567038"));
		click(R.id.btn_continue_scan);
		show(scan, "6901234567038", toast("请勿重复扫描相同序列号"));
		show(scan, "6901234567045", newDialog());
		click(R.id.btn_done);

		assertTrue(scan.isFinishing());
		// The numbers accepted are kept in a static JSON array in scan order. The second entry is
		// …045, and it carries warehouse w1.
		JSONArray scanned = BaseActivity.snJSONArrayPerMerchandise;
		assertEquals(2, scanned.length());
		assertEquals("6901234567045", scanned.getJSONObject(1).getString("SerialNo"));
		assertEquals("w1", scanned.getJSONObject(1).getString("WarehouseId"));
	}

	@Test
	public void twoSerialNumbersScannedOnAPurchaseLineAddToItsCount() throws Exception {
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenProductNum'\")");
		Shop.goodsMenu("进货单").findViewById(R.id.quick_menu_add_btn).performClick();
		final PurchasedAddActivity add = (PurchasedAddActivity) Screens.waitNext();
		// Waits for both the warehouse id and the serial-number setting before a line is added.
		Screens.waitFor(() -> ((String) ReflectionHelpers.getField(add, "warehouseId")).length() > 0 && BaseActivity.isOpenSn);
		// A phone line with a count of 1 is put straight into the static purchase list, and
		// refreshProductView draws it so its row can be clicked.
		PurchasedAddActivity.addPurchase(Shop.picked("p3", "手机", "1", "1000"));
		add.refreshProductView();
		((LinearLayout) add.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
		final Activity line = Screens.waitNext();
		// The test waits until the line screen hides its plus button before asking for a scan.
		Screens.waitFor(() -> line.findViewById(R.id.plus_btn).getVisibility() == View.GONE);
		line.findViewById(R.id.ll_code_btn).performClick();

		Intent asked = shadowOf(line).getNextStartedActivityForResult().intent;
		CaptureActivity scan = open(new Intent(asked));
		show(scan, "6901234567038", newDialog());
		click(R.id.btn_continue_scan);
		show(scan, "6901234567045", newDialog());
		click(R.id.btn_done);
		shadowOf(line).receiveResult(asked, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		// After two numbers are scanned, the line's count reads 2, and saving stores BuyCount "2"
		// with both numbers in SNList.
		assertEquals("2", ((EditText) line.findViewById(R.id.count)).getText().toString());
		line.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		assertTrue(line.isFinishing());
		Map bought = (Map) PurchasedAddActivity.purchaseList.get(0);
		assertEquals("2", bought.get("BuyCount"));
		assertEquals("6901234567045", ((JSONArray) bought.get("SNList")).getJSONObject(1).getString("SerialNo"));
	}

	@Test
	public void aSerialNumberInStockScannedIntoASaleGoesBack() throws Exception {
		// OtherSelectedSn marks s2 as already chosen on another line of the sale.
		CaptureActivity scan = open(new Intent("com.obbedor.wise.seller.action.SaleAddandIOoutSNScanActivity")
				.putExtra("ClassType", "addSale").putExtra("WarehouseId", "w1").putExtra("ProductId", "p3")
				.putExtra("ProductObj", PHONE).putExtra("SalePrice", "1500").putExtra("IONCount", "1")
				.putExtra("OtherSelectedSn", "[{\"SerialId\":\"s2\",\"ProductId\":\"p3\"}]"));

		Callable<Boolean> found = newDialog();
		// Frames with no code are shown, followed by a 300 ms pause and one more wait. Afterwards
		// no new dialog may be showing and the screen must not be finishing.
		show(scan, null, () -> true);
		Thread.sleep(300);
		Screens.waitFor(() -> true);
		assertFalse(found.call() || scan.isFinishing());
		// …021 is s2, which is in stock but already chosen on another line, and this scan refuses
		// it with the not-found toast.
		show(scan, "6901234567021", toast("该序列号不存在，请检查"));
		show(scan, "6901234567014", newDialog());
		click(R.id.btn_done);

		// The result has code 1 and the sale-serial action, and its SNList holds s1, the number
		// just scanned.
		assertEquals(1, shadowOf(scan).getResultCode());
		Intent back = shadowOf(scan).getResultIntent();
		assertEquals(IntentActions.ADD_SALE_SN_ACTION, back.getAction());
		assertEquals("s1", new JSONArray(back.getStringExtra("SNList")).getJSONObject(0).getString("SerialId"));
	}

	@Test
	public void serialNumbersScannedIntoAnOutBillFillItsLine() throws Exception {
		// the out bill's line 0 as its screen holds it: the product and its count field
		Map line = new HashMap();
		line.put("ProductId", "p3");
		IONotOutDetailActivity.ioDetailList = new ArrayList<Map>(Collections.singletonList(line));
		LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
		EditText amount = new EditText(RuntimeEnvironment.getApplication());
		amount.setId(R.id.amount);
		row.addView(amount);
		IONotOutDetailActivity.checkedItemViews = new ArrayList<View>(Collections.singletonList((View) row));

		CaptureActivity scan = open(new Intent("com.obbedor.wise.seller.action.SaleAddandIOoutSNScanActivity")
				.putExtra("ClassType", "IOOut").putExtra("WarehouseId", "w1").putExtra("ProductId", "p3")
				.putExtra("ProductObj", PHONE).putExtra("CurStoreCount", "2").putExtra("IONCount", "2").putExtra("Position", 0));
		show(scan, "6901234567014", newDialog());
		// For an out bill the accepted number's dialog shows 可用库存：.
		assertTrue(Screens.lastDialog(), Screens.lastDialog().contains("可用库存："));
		click(R.id.btn_continue_scan);
		show(scan, "6901234567014", toast("请勿重复扫描相同序列号"));
		show(scan, "6901234567021", newDialog());
		click(R.id.btn_done);

		// After two numbers the line holds IOCount "2" with s2 as its second number, and the row's
		// amount field reads 2.
		assertEquals("2", line.get("IOCount"));
		assertEquals("s2", ((JSONArray) line.get("SNList")).getJSONObject(1).getString("SerialId"));
		assertEquals("2", amount.getText().toString());
	}

	/** The sale screen of a shop whose stock goes out with the sale (no out bills): a client, then its scan button. */
	static void openScanOfASale(Activity sale) throws Exception {
		// Adds client 李四, waits for the sale screen's warehouse id, and types the client's name
		// into its client field before pressing scan.
		Screens.lua("insert('CP_Client_Info', 'ClientId', {ClientId = 'k1', ClientName = '李四', IsDel = 0})");
		Screens.waitFor(() -> ((String) ReflectionHelpers.getField(sale, "warehouseId")).length() > 0);
		((FormCanEditSaleSpinner) sale.findViewById(R.id.clientId)).getValueView().setText("李四");
		sale.findViewById(R.id.code_btn).performClick();
	}

	@Test
	public void barCodesScannedIntoASaleWithoutWarehousesAddTheirProducts() throws Exception {
		barCodes();
		Activity sale = Screens.start(IntentActions.SALE_ADD);
		openScanOfASale(sale);

		// An unknown code is refused first, then 苹果 is shown in the dialog, and after continuing
		// 香蕉 is scanned too.
		scanInto(sale, "6901234567083", "6901234567069");
		assertTrue(Screens.lastDialog(), Screens.lastDialog().contains("苹果"));
		click(R.id.btn_continue_scan);
		scanInto(sale, null, "6901234567090");
		click(R.id.btn_done);
		assertEquals(2, SaleAddActivity.productList.size());
	}

	@Test
	public void serialNumbersScannedIntoASaleWithoutWarehousesAddTheirProducts() throws Exception {
		// 6901234567076 is a serial number of 手机 and of 香蕉 alike
		Screens.lua("insert('CP_Product_SerialNo', 'SerialId', {SerialId = 's3', SerialNo = '6901234567076',"
				+ " ProductId = 'p3', WarehouseId = 'w1', SerialState = 0, IsDel = 0})"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 's4', SerialNo = '6901234567076', ProductId = 'p2',"
				+ " WarehouseId = 'w1', SerialState = 0, IsDel = 0})");
		Activity sale = Screens.start(IntentActions.SALE_ADD);
		openScanOfASale(sale);
		Intent asked = shadowOf(sale).getNextStartedActivityForResult().intent;
		CaptureActivity scan = open(new Intent(asked));

		// …014 belongs to 手机 only, so its dialog names the phone.
		show(scan, "6901234567014", newDialog());
		assertTrue(Screens.lastDialog(), Screens.lastDialog().contains("手机"));
		click(R.id.btn_continue_scan);
		show(scan, "6901234567014", toast("请勿重复扫描相同序列号"));
		// The shared number brings up a dialog listing its products, and 香蕉 must be among them.
		show(scan, "6901234567076", newDialog());
		assertTrue(Screens.lastDialog(), Screens.lastDialog().contains("香蕉"));
		// The dialog is captured before the row at index 1 of goods_list is pressed, and picking
		// it must open a new dialog.
		Callable<Boolean> picked = newDialog();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.goods_list)).getChildAt(1).performClick();
		Screens.waitFor(picked);
		click(R.id.btn_done);

		// The scan ends with code 21 and one product holding two numbers, so the row picked from
		// the shared number's list joined the phone already scanned.
		assertEquals(21, shadowOf(scan).getResultCode());
		JSONArray products = new JSONArray(shadowOf(scan).getResultIntent().getStringExtra("HasSelectedProductBySerialList"));
		assertEquals(1, products.length());
		assertEquals(2, products.getJSONObject(0).getJSONArray("SNList").length());
		// The sale gets code 21 with the scan's intent and then shows 手机 among its texts.
		shadowOf(sale).receiveResult(asked, 21, shadowOf(scan).getResultIntent());
		assertTrue(Screens.texts(sale.getWindow().getDecorView()).toString(), Screens.texts(sale.getWindow().getDecorView()).contains("手机"));
	}

	@Test
	public void theProductChoiceClosedWithTheBackKeyGoesOnScanning() throws Exception {
		Screens.lua("insert('CP_Product_SerialNo', 'SerialId', {SerialId = 's3', SerialNo = '6901234567076',"
				+ " ProductId = 'p3', WarehouseId = 'w1', SerialState = 0, IsDel = 0})"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 's4', SerialNo = '6901234567076', ProductId = 'p2',"
				+ " WarehouseId = 'w1', SerialState = 0, IsDel = 0})");
		// Scans the shared number, closes its product choice with the back key, then scans …014.
		// The phone's dialog must still appear.
		String next = dialogOfTheScanAfterTheBackKey("6901234567076", "6901234567014");
		assertTrue(next, next.contains("手机"));
	}

	/** On a sale's scan, scans first, closes its dialog with the back key and scans second: the dialog shown then. */
	static String dialogOfTheScanAfterTheBackKey(String first, String second) throws Exception {
		Activity sale = Screens.start(IntentActions.SALE_ADD);
		openScanOfASale(sale);
		CaptureActivity scan = open(new Intent(shadowOf(sale).getNextStartedActivityForResult().intent));

		show(scan, first, newDialog());
		// Back is pressed on the dialog itself, not on the scan screen, so the scan screen stays
		// open.
		ShadowDialog.getLatestDialog().onBackPressed();
		show(scan, second, newDialog());
		return Screens.lastDialog();
	}

	@Test
	public void theScannedPhoneClosedWithTheBackKeyGoesOnScanning() throws Exception {
		// Closing a phone's dialog with the back key must still let the next number, …021, get its
		// own dialog.
		String next = dialogOfTheScanAfterTheBackKey("6901234567014", "6901234567021");
		assertTrue(next, next.contains("序列号：6901234567021"));
	}
}
