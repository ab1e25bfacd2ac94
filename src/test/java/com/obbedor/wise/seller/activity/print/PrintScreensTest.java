/*
 * Exercises printing through the app's screens under Robolectric: print settings saved to
 * cp_print_setting and reloaded, template previews, and bills printed on a shadow Bluetooth
 * printer. pairedPrinter bonds a shadow device and sends its socket's output into a Paper stream,
 * so the bytes the app prints can be decoded and matched with regexes. The print tests open the
 * shop or the print list, pair the printer, and seed bills or settings through the local-db
 * business classes. They then walk the detail, preview and device or immediate-print screens
 * through printFromDetail or printedFromItsPreview, resetting Paper between two prints in one
 * test.
 */
package com.obbedor.wise.seller.activity.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.views.FormRemarkEditText;
import android.widget.TextView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderAdd;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.goods.buy.Shop;
import com.obbedor.wise.seller.activity.main.MainActivity;
import com.obbedor.wise.seller.localdb.BuyLDBusiness;
import com.obbedor.wise.seller.localdb.CommonLDBusiness;
import com.obbedor.wise.seller.localdb.SaleLDBusiness;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Printing through its screens: print settings, pairing a Bluetooth printer, printing a sale and a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PrintScreensTest {

	/** The print settings list, opened from the settings screen of the main screen's sliding menu. */
	static Activity openPrintList() throws Exception {
		// The print list is two screens deep: settings from the sliding menu, then its print
		// entry. Each waitNext hands back the screen that the preceding click started.
		MainActivity main = Accounts.registerAndLogin();
		main.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_setting).performClick();
		Activity settings = Screens.waitNext();
		settings.findViewById(R.id.print).performClick();
		return Screens.waitNext();
	}

	static JSONObject setting(String type) {
		// The type is put into the SQL text as is; the tests pass "1" for the sale bill setting.
		// Only the first matching row comes back as a JSONObject.
		return DBHelper.queryJSONObject("select * from cp_print_setting where Type = '" + type + "'", null);
	}

	@Test
	public void theSaleBillsPrintSettingIsSavedAndShownAgain() throws Exception {
		Activity list = openPrintList();
		list.findViewById(R.id.sale).performClick();
		final Activity set = Screens.waitNext();
		final LinearLayout items = (LinearLayout) set.findViewById(R.id.list_view);
		// Once loaded, the sale bill template lists 9 field switches. Waiting for that count makes
		// the clicks below land on rows that exist.
		Screens.waitFor(() -> items.getChildCount() == 9);
		assertTrue(Screens.texts(items).contains("累计应收欠款"));
		// Choosing the 58 mm paper is stored as WidthType "2", as the assertions below read back.
		set.findViewById(R.id.fifty_eight_ll).performClick();
		items.getChildAt(0).performClick(); // 销售类型 off
		// The state image inside print_immediately switches NowPrint on.
		set.findViewById(R.id.print_immediately).findViewById(R.id.state_img).performClick();
		((FormRemarkEditText) set.findViewById(R.id.header)).setText("水果店\n分店");
		// The title bar's right button saves the setting and closes the screen, and the toast
		// confirms the save.
		set.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> set.isFinishing());
		assertEquals("保存成功", Screens.lastToast());
		JSONObject saved = setting("1");
		assertEquals("2", saved.getString("WidthType"));
		// Field1 belongs to the row switched off above. Field3, left untouched, still reads 1.
		assertEquals("0", saved.getString("Field1"));
		assertEquals("1", saved.getString("Field3"));
		assertEquals("1", saved.getString("NowPrint"));
		// The header's line break is stored as the marker %&&* and comes back as a line break when
		// the setting is reopened.
		assertEquals("水果店%&&*分店", saved.getString("TopTitle"));

		list.findViewById(R.id.sale).performClick();
		final Activity again = Screens.waitNext();
		Screens.waitFor(() -> ((LinearLayout) again.findViewById(R.id.list_view)).getChildCount() == 9);
		// Reopening reads the saved row back: the 58 mm option is marked and the two-line header
		// is restored.
		assertEquals(View.VISIBLE, again.findViewById(R.id.fifty_eight_open).getVisibility());
		assertEquals("水果店\n分店", ((FormRemarkEditText) again.findViewById(R.id.header)).getText());
	}

	@Test
	public void aSaleOrdersTemplateWithoutItsBranchLineStillShowsTheProductSpecs() throws Exception {
		Activity list = openPrintList();
		list.findViewById(R.id.sale_order).performClick();
		final Activity set = Screens.waitNext();
		final LinearLayout items = (LinearLayout) set.findViewById(R.id.list_view);
		// The sale order template lists 7 rows. After one of them is switched off, the preview's
		// product label must still combine name and spec.
		Screens.waitFor(() -> items.getChildCount() == 7);
		items.getChildAt(5).performClick(); // 门店 off
		set.findViewById(R.id.preview).performClick();
		Activity preview = Screens.waitNext();
		assertEquals("商品名称/规格", ((TextView) preview.findViewById(R.id.product_label)).getText().toString());
	}

	/** The paper of the printer: what the app writes to the Bluetooth socket. */
	static class Paper extends PipedOutputStream {
		/**
		 * Collects every byte written. The class extends PipedOutputStream only to fit the shadow
		 * socket's setOutputStream, and the piping is never used because every write is
		 * overridden.
		 */
		final ByteArrayOutputStream got = new ByteArrayOutputStream();

		@Override
		public void write(int b) {
			got.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			got.write(b, off, len);
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}

		String text() {
			// The bytes are decoded as GBK; any other charset would make the Chinese contains
			// checks fail.
			return new String(got.toByteArray(), Charset.forName("GBK"));
		}
	}

	static BluetoothAdapter bluetoothOn() {
		// The default adapter is a shadow here, and setEnabled(true) makes the app see Bluetooth
		// as on.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	/** A printer paired with the phone, whose socket writes onto the paper. */
	/** The preview the app opened shows the bill; its print button prints it at once on the default printer. */
	static Activity printedFromItsPreview(Paper paper) throws Exception {
		// Used once a default printer is saved. The preview's print button goes straight to
		// PrintImmediatelyActivity, with no device list, and that screen closes itself when done.
		// The preview is returned so that callers can check its views.
		final Activity preview = Screens.waitNext();
		// Waiting for the product name ensures the bill has loaded before print is pressed.
		Screens.waitFor(() -> Screens.texts(preview.getWindow().getDecorView()).contains("苹果"));
		preview.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		final Activity printing = Screens.waitNext();
		assertTrue(Screens.describe(printing), printing instanceof PrintImmediatelyActivity);
		Screens.waitFor(() -> printing.isFinishing());
		// The whole paper text is the failure message, so a mismatch shows exactly what was
		// printed.
		assertTrue(paper.text(), paper.text().contains("苹果"));
		return preview;
	}

	static Paper pairedPrinter() throws Exception {
		// A shadow device, named and bonded, is set as the adapter's only bonded device. It is
		// therefore the first row of any device list.
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName("票据打印机");
		shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(bluetoothOn()).setBondedDevices(Collections.singleton(printer));
		Paper paper = new Paper();
		// paper becomes the output of the socket for this device and UUID. Every byte check in
		// this class depends on the app's print reaching this socket.
		shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).setOutputStream(paper);
		return paper;
	}

	/** From a bill's detail screen: its print button, the preview's print button, the paired printer. */
	static void printFromDetail(final Activity detail, String shown) throws Exception {
		// Waits for the detail to show the given text, so the print button acts on a loaded bill.
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains(shown));
		detail.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		final Activity preview = Screens.waitNext();
		// The bills used with this helper have two lines, 苹果 and 香蕉. Waiting for one and asserting
		// the other confirms that the whole bill reached the preview.
		Screens.waitFor(() -> Screens.texts(preview.getWindow().getDecorView()).contains("香蕉"));
		assertTrue(Screens.describe(preview), Screens.texts(preview.getWindow().getDecorView()).contains("苹果"));
		preview.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		// With no default printer saved, the preview's print opens the device list. Its first
		// bonded row is the printer from pairedPrinter.
		final Activity devices = Screens.waitNext();
		ListView paired = (ListView) devices.findViewById(R.id.bondDevices);
		assertTrue(Screens.texts(paired).contains("票据打印机"));
		paired.performItemClick(paired.getChildAt(0), 0, 0);
		// it prints off the screen's thread and closes when done
		Screens.waitFor(() -> devices.isFinishing());
	}

	private static JSONObject line(String product, String countKey, double count, String priceKey, double price) throws Exception {
		// Builds one bill line in unit n1 at ratio 1. Sales and purchases use different count and
		// price keys, so the caller names them.
		return new JSONObject().put("ProductId", product).put("ProductUnit", "n1").put("UnitRatio", "1").put(countKey, count).put(priceKey, price);
	}

	@Test
	public void aSaleIsPrintedOnThePairedPrinterFromItsDetail() throws Exception {
		Shop.open();
		Paper paper = pairedPrinter();
		// A two-line sale: 3 × 5 = 15 and 4 × 2.5 = 10, total 25 with 10 paid.
		new SaleLDBusiness().saveSale(new JSONObject().put("ClientName", "李四").put("WarehouseId", "w1")
				.put("SaleDetail", new JSONArray().put(line("p1", "SaleCount", 3, "SalePrice", 5).put("SaleAmt", 15))
						.put(line("p2", "SaleCount", 4, "SalePrice", 2.5).put("SaleAmt", 10)))
				.put("TotalRealAmt", 25).put("RealAmt", 10).put("AccountId", "a1"));
		// the sale bill's print setting: 58 mm paper under the shop's own header
		new CommonLDBusiness().savePrintSetting(new JSONObject().put("UserId", AppSession.getInstance().getUserId()).put("Type", "1")
				.put("WidthType", "58").put("Header", "水果店").put("Footer", "欢迎再来"));
		final BaseListActivity sales = (BaseListActivity) Screens.start("com.obbedor.wise.seller.action.saleListActivity");
		// The list shows a date row ahead of the sale, so at least two rows are needed before the
		// click below.
		Screens.waitFor(() -> sales.dataList.size() >= 2);
		sales.listView.performItemClick(null, 1 + sales.listView.getHeaderViewsCount(), 1); // row 0 is the date
		printFromDetail(Screens.waitNext(), "李四");
		// After the device pick, a printing screen still runs. Waiting for it to close means every
		// byte is on paper before it is read.
		final Activity printing = Screens.waitNext();
		Screens.waitFor(() -> printing.isFinishing());
		String printed = paper.text();
		assertTrue(printed, printed.contains("销售单"));
		assertTrue(printed, printed.contains("李四"));
		assertTrue(printed, printed.contains("苹果"));
		assertTrue(printed, printed.contains("香蕉"));
		// each line: price, count and unit, then its amount
		assertTrue(printed, java.util.regex.Pattern.compile("苹果\\n\\s+5\\s+3\\s+个\\s*\\n小计金额\\s+15\\s").matcher(printed).find());
		assertTrue(printed, java.util.regex.Pattern.compile("香蕉\\n\\s+2.5\\s+4\\s+个\\s*\\n小计金额\\s+10\\s").matcher(printed).find());
		// The 25 total is printed with two decimals.
		assertTrue(printed, printed.contains("25.00"));
		assertTrue(printed, printed.contains("水果店") && printed.contains("欢迎再来"));
		// For 58 mm paper, the separator must appear at exactly this length, and the longer run of
		// '=' checked next must not appear at all.
		assertTrue(printed, printed.contains("================================\n"));
		assertTrue(printed, !printed.contains("=================================="));
	}

	@Test
	public void aNewSaleAndItsDetailPrintOnTheDefaultPrinterWithoutChoosingItAgain() throws Exception {
		Shop.open();
		Paper paper = pairedPrinter();
		// Through Screens.lua this seeds a client, sets p1's sale price to 5 and puts 10 of p1
		// into warehouse w1, so a new sale of 3 can be saved.
		Screens.lua("insert('CP_Client_Info', 'ClientId', {ClientId = 'k1', ClientName = '李四', IsDel = 0}) "
				+ "exec(\"update CP_Product_Info set SalePrice = 5 where ProductId = 'p1'\") changeStock('w1', 'p1', 10)");
		// 打印设置: the paired printer is the default one, and a sale prints as it is saved
		String user = AppSession.getInstance().getUserId();
		// A saved default printer plus NowPrint on the sale setting make a saved sale go to its
		// preview and print without the device list.
		new CommonLDBusiness().saveDefaultPrintDevice(new JSONObject().put("UserId", user).put("PrintIP", "00:11:22:33:44:55").put("PrintName", "票据打印机"));
		new CommonLDBusiness().savePrintSetting(new JSONObject().put("UserId", user).put("Type", "1").put("WidthType", "58").put("NowPrint", "1"));
		// 3 at price 5 makes 15; with 10 paid, 5 stays owed, which the detail's preview reports
		// later.
		final SaleAddActivity sale = Shop.newSaleOf("李四", "苹果", "3");
		((FormEditText) sale.findViewById(R.id.realPayAmt)).setText("10");
		// Earlier recorded starts are cleared, so only the starts triggered by the save remain to
		// be picked up.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		sale.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		printedFromItsPreview(paper);

		// its detail: the preview shows the client's debt (15 - 10) and prints it on the same printer
		paper.got.reset();
		// paper was reset just above, so the checks below read only the detail's print. The sale
		// just saved is the only row in CP_Sale.
		String saleId = DBHelper.queryJSONObject("select SaleId from CP_Sale", null).getString("SaleId");
		final Activity detail = Screens.start(new Intent(IntentActions.SALE_DETAIL).putExtra("SaleId", saleId));
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("苹果"));
		detail.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Activity detailPreview = printedFromItsPreview(paper);
		// 15 owed minus 10 paid leaves 5.00 of accumulated debt, which is both shown and printed.
		assertEquals("累计应收欠款：5.00", ((TextView) detailPreview.findViewById(R.id.all_debt)).getText().toString());
		assertTrue(paper.text(), paper.text().contains("累计应收欠款：5.00"));
	}

	@Test
	public void withQuickPrintOnASalesDetailPrintsOnTheDefaultPrinterWithoutItsPreview() throws Exception {
		MainActivity main = Shop.open();
		Paper paper = pairedPrinter();
		// Only the default printer is saved here, with no NowPrint setting; quick print alone has
		// to skip the preview.
		new CommonLDBusiness().saveDefaultPrintDevice(new JSONObject().put("UserId", AppSession.getInstance().getUserId()).put("PrintIP", "00:11:22:33:44:55").put("PrintName", "票据打印机"));
		new SaleLDBusiness().saveSale(new JSONObject().put("ClientName", "李四").put("WarehouseId", "w1").put("AccountId", "a1")
				.put("SaleDetail", new JSONArray().put(line("p1", "SaleCount", 3, "SalePrice", 5).put("SaleAmt", 15))).put("TotalRealAmt", 15).put("RealAmt", 15));
		// 快速打印, switched on in the settings of the main screen's sliding menu
		main.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_setting).performClick();
		// quick_print on the settings screen turns quick print on, and the wait reads the switch
		// back from AppSession.
		Screens.waitNext().findViewById(R.id.quick_print).performClick();
		Screens.waitFor(() -> AppSession.getInstance().isQuickPrint());
		String saleId = DBHelper.queryJSONObject("select SaleId from CP_Sale", null).getString("SaleId");
		final Activity detail = Screens.start(new Intent(IntentActions.SALE_DETAIL).putExtra("SaleId", saleId));
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("苹果"));
		// With quick print on, the detail's print button goes straight to PrintImmediatelyActivity
		// and skips the preview.
		detail.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		final Activity printing = Screens.waitNext();
		assertTrue(Screens.describe(printing), printing instanceof PrintImmediatelyActivity);
		Screens.waitFor(() -> printing.isFinishing());
		assertTrue(paper.text(), paper.text().contains("苹果"));
	}

	@Test
	public void aNewSaleOrderAndItsDetailPrintOnTheDefaultPrinterWithoutChoosingItAgain() throws Exception {
		Shop.open();
		Paper paper = pairedPrinter();
		Screens.lua("exec(\"update CP_Product_Info set SalePrice = 5 where ProductId = 'p1'\")");
		String user = AppSession.getInstance().getUserId();
		new CommonLDBusiness().saveDefaultPrintDevice(new JSONObject().put("UserId", user).put("PrintIP", "00:11:22:33:44:55").put("PrintName", "票据打印机"));
		// Type "9" is the setting this test saves for sale orders, with NowPrint on, so saving the
		// order prints at once.
		new CommonLDBusiness().savePrintSetting(new JSONObject().put("UserId", user).put("Type", "9").put("WidthType", "58").put("NowPrint", "1"));
		Screens.start(IntentActions.GOODS_MENU).findViewById(R.id.sale_order_menu).findViewById(R.id.quick_menu_add_btn).performClick();
		final SaleOrderAdd order = (SaleOrderAdd) Screens.waitNext();
		// The bill number is filled in after the screen starts; waiting for it means the form has
		// loaded.
		Screens.waitFor(() -> ((FormEditText) order.findViewById(R.id.BillNo)).getText().length() > 0);
		((FormCanEditSaleSpinner) order.findViewById(R.id.clientId)).getValueView().setText("李四");
		order.findViewById(R.id.add_product).performClick();
		// add_product starts the product picker for a result. The picker is run from that intent,
		// and its result is handed back to the order by hand.
		Intent open = shadowOf(order).getNextStartedActivityForResult().intent;
		BaseListActivity picker = (BaseListActivity) Screens.start(new Intent(open));
		// 2 of 苹果 at price 5 make the total of 10.00 checked below.
		Shop.pickCount(picker, "苹果", "2");
		picker.findViewById(R.id.btnSave).performClick();
		shadowOf(order).receiveResult(open, shadowOf(picker).getResultCode(), null);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		order.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		printedFromItsPreview(paper);

		paper.got.reset();
		// The order just saved is the only row in CP_Sale_Order.
		String orderId = DBHelper.queryJSONObject("select SaleId from CP_Sale_Order", null).getString("SaleId");
		final Activity detail = Screens.start(new Intent("com.obbedor.wise.seller.action.SaleOrderDetail").putExtra("SaleId", orderId));
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("苹果"));
		detail.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Activity detailPreview = printedFromItsPreview(paper);
		// the order's total and its salesman, on the preview and on the paper
		String salesman = DBHelper.queryJSONObject("select u.UserName from CP_Sale_Order o join CP_Sys_User u on o.SaleUserId = u.UserId", null).getString("UserName");
		assertEquals("经手人: " + salesman, ((TextView) detailPreview.findViewById(R.id.operate_user)).getText().toString());
		// The total line carries count 2 and amount 10.00.
		assertTrue(paper.text(), java.util.regex.Pattern.compile("合计\\s+2\\s+10.00").matcher(paper.text()).find());
		// The paper uses a full-width colon after 经手人, while the preview above uses an ASCII colon
		// and a space.
		assertTrue(paper.text(), paper.text().contains("经手人：" + salesman));
	}

	@Test
	public void aPurchaseIsPrintedOnThePairedPrinterFromItsDetail() throws Exception {
		Shop.open();
		Paper paper = pairedPrinter();
		// A purchase of 10 at 3 and 5 at 4, amounts 30 and 20. saveBuy returns the new id under
		// Data.
		String buyId = new BuyLDBusiness().saveBuy(new JSONObject().put("WarehouseId", "w1").put("AccountId", "a1").put("SupplierId", "果园").put("BuyNo", "JHD20261217001")
				.put("OtherAmt", "0").put("RealPayAmt", "20").put("IsOpenIO", "0")
				.put("BuyDetail", new JSONArray().put(line("p1", "BuyCount", 10, "BuyPrice", 3)).put(line("p2", "BuyCount", 5, "BuyPrice", 4))))
				.getString("Data");
		final Activity detail = Screens.start(new Intent(IntentActions.BUY_DETAIL).putExtra("BuyId", buyId));
		printFromDetail(detail, "果园");
		String printed = paper.text();
		assertTrue(printed, printed.contains("进货单"));
		assertTrue(printed, printed.contains("果园"));
		assertTrue(printed, printed.contains("JHD20261217001"));
		// Purchase lines print prices and amounts with two decimals, unlike the sale lines above.
		assertTrue(printed, java.util.regex.Pattern.compile("苹果\\n\\s+3.00\\s+10\\s+个\\s+30.00\\n").matcher(printed).find());
		assertTrue(printed, java.util.regex.Pattern.compile("香蕉\\n\\s+4.00\\s+5\\s+个\\s+20.00\\n").matcher(printed).find());
		// The total line: 15 items (10 + 5) and 50.00 (30 + 20).
		assertTrue(printed, java.util.regex.Pattern.compile("合计\\s+15\\s+50.00").matcher(printed).find());
	}

	@Test
	public void aFoundPrinterIsPairedAndBecomesTheDefaultPrinter() throws Exception {
		Activity list = openPrintList();
		bluetoothOn();
		// Picking the default device starts the device list for a result. The list is started from
		// that intent so its result can be returned to the print list.
		list.findViewById(R.id.select_default_device).performClick();
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		final Activity devices = Screens.start(pick);
		// nothing paired yet: it searches
		assertTrue(Screens.lastDialog(), Screens.lastDialog().contains("搜索蓝牙设备中"));
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
		shadowOf(printer).setName("票据打印机");
		// ACTION_FOUND carrying the device, then DISCOVERY_FINISHED, fill the unbonded list the
		// way a real scan would.
		devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
		devices.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		final ListView found = (ListView) devices.findViewById(R.id.unbondDevices);
		Screens.waitFor(() -> Screens.texts(found).contains("票据打印机"));

		found.performItemClick(null, 0, 0);
		// The shadow device refuses to bond until setCreatedBond(true), so the first tap ends in
		// the retry toast.
		assertEquals("配对失败，请重试", Screens.lastToast());
		shadowOf(printer).setCreatedBond(true);
		found.performItemClick(null, 0, 0);
		// Once bonding is allowed, the second tap bonds the device and closes the list, returning
		// the device as its result.
		assertTrue(devices.isFinishing());
		assertEquals(BluetoothDevice.BOND_BONDED, printer.getBondState());
		// Handing the result back makes the print list save the device; the wait polls
		// cp_print_device until one row with its name exists.
		shadowOf(list).receiveResult(pick, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		Screens.waitFor(() -> DBHelper.queryJSONObject("select count(*) as N from cp_print_device where PrintName = '票据打印机'", null).getInt("N") == 1);
		assertTrue(Screens.texts(list.findViewById(R.id.select_default_device)).contains("票据打印机"));
		// The stored PrintIP is the Bluetooth address of the picked device.
		assertEquals("00:11:22:33:44:66", DBHelper.queryJSONObject("select PrintIP from cp_print_device", null).getString("PrintIP"));
	}

	@Test
	public void theTemplatePreviewShowsTheSampleBillAndPrintsItOnThePairedPrinter() throws Exception {
		Activity list = openPrintList();
		Paper paper = pairedPrinter();
		list.findViewById(R.id.buy).performClick();
		final Activity set = Screens.waitNext();
		// The purchase template is ready once it lists any rows.
		Screens.waitFor(() -> ((LinearLayout) set.findViewById(R.id.list_view)).getChildCount() > 0);
		((FormRemarkEditText) set.findViewById(R.id.header)).setText("水果店");
		set.findViewById(R.id.preview).performClick();
		final Activity preview = Screens.waitNext();
		// The header typed but not saved already appears in the preview's sample purchase bill.
		assertTrue(Screens.describe(preview), Screens.texts(preview.getWindow().getDecorView()).contains("水果店"));
		assertTrue(Screens.describe(preview), Screens.texts(preview.getWindow().getDecorView()).contains("进货单"));
		// print_model opens the device list, and tapping the bonded printer's row prints the
		// sample onto paper.
		preview.findViewById(R.id.print_model).performClick();
		final Activity devices = Screens.waitNext();
		ListView paired = (ListView) devices.findViewById(R.id.bondDevices);
		paired.performItemClick(null, 0, 0);
		Screens.waitFor(() -> devices.isFinishing());
		assertTrue(paper.text(), paper.text().contains("水果店"));
		assertTrue(paper.text(), paper.text().contains("进货单"));
	}

	@Test
	public void withBluetoothOffThePreviewAsksToSwitchItOnAndAnUnreachablePrinterIsTold() throws Exception {
		Shop.open();
		pairedPrinter();
		String buyId = new BuyLDBusiness().saveBuy(new JSONObject().put("WarehouseId", "w1").put("AccountId", "a1").put("SupplierId", "果园")
				.put("OtherAmt", "0").put("RealPayAmt", "0").put("IsOpenIO", "0")
				.put("BuyDetail", new JSONArray().put(line("p1", "BuyCount", 1, "BuyPrice", 3)).put(line("p2", "BuyCount", 1, "BuyPrice", 4))))
				.getString("Data");
		final Activity detail = Screens.start(new Intent(IntentActions.BUY_DETAIL).putExtra("BuyId", buyId));
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("果园"));
		detail.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		final Activity preview = Screens.waitNext();
		Screens.waitFor(() -> Screens.texts(preview.getWindow().getDecorView()).contains("香蕉"));
		// Bluetooth is turned off after the bill has loaded. The print button then asks the system
		// to enable it instead of opening the device list.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		preview.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(preview).getNextStartedActivityForResult().intent.getAction());

		// Bluetooth is back on, so the next print reaches the device list.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// the printer does not answer: its socket cannot connect
		ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
		// After the socket for the printer's address is closed, tapping the bonded printer ends in
		// the connection-failed dialog. The device list is left open for another choice.
		preview.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		final Activity devices = Screens.waitNext();
		((ListView) devices.findViewById(R.id.bondDevices)).performItemClick(null, 0, 0);
		Screens.waitFor(() -> Screens.lastDialog().contains("设备连接失败"));
		assertTrue(!devices.isFinishing());
	}
}
