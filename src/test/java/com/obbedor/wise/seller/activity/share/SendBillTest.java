/*
 * Tests the statement screens reached from SendBillTimeActivity, which ask the server for a
 * client's account statement or a sale's bill and show it with a share link. Most tests first
 * write rows to the local database and call SyncTest.syncFromMenu so that the server holds them.
 * They then open the bill-time screen by intent, press its create button, and wait until the next
 * activity's bill_content text holds a known label. Other cases cover a start after the end, a
 * client that was never synced, two share paths, and a sale shared from its detail screen.
 */
package com.obbedor.wise.seller.activity.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.goods.buy.Shop;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.activity.main.MainActivity;
import com.obbedor.wise.seller.activity.setting.SyncTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 发送账单: a client's statement link from the server stand-in, for all time or a period. */
@RunWith(RobolectricTestRunner.class)
public class SendBillTest {

	/**
	 * Starts the bill-time screen directly by its intent action with the extras it reads. The
	 * client code is the same whatever clientId is passed, and the end date is empty.
	 */
	static SendBillTimeActivity billTime(String clientId, String clientName) throws Exception {
		Intent intent = new Intent(IntentActions.SEND_BILL_TIME);
		intent.putExtra("ClientId", clientId);
		intent.putExtra("ClientName", clientName);
		intent.putExtra("ClientCode", "KH001");
		intent.putExtra("StartDate", "2026-01-01");
		intent.putExtra("EndDate", "");
		return (SendBillTimeActivity) Screens.start(intent);
	}

	/** A synced client's statement for all time, linked by the server stand-in. */
	static Activity linkedStatement() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		DBHelper.exeSQL("INSERT INTO CP_Client_Info (ClientId,ClientCode,ClientName,InitAmt,IsDel) VALUES ( 'c1','KH001','张三超市',100,0 )");
		SyncTest.syncFromMenu(main);
		// With the all-time choice the screen opens on, create opens the statement screen.
		billTime("c1", "张三超市").findViewById(R.id.create_web_bill_btn).performClick();
		final Activity bill = Screens.waitNext();
		// The 累计欠款 label only appears once the server's answer has been rendered, so waiting for
		// it means the statement has arrived.
		Screens.waitFor(() -> ((TextView) bill.findViewById(R.id.bill_content)).getText().toString().contains("累计欠款"));
		return bill;
	}

	@Test
	public void aNextClientsStatementIsNotSharedWithThePreviousLinkBeforeItsOwnArrives() throws Exception {
		linkedStatement();
		SendBillTimeActivity time = billTime("k2", "李四");
		// The clicks are made while the test thread holds the monitor of Accounts.server, which
		// the inline note describes as 李四's answer not being in yet. The share button is pressed
		// on the new statement screen during that window.
		synchronized (Accounts.server) { // the server's answer for 李四 is not in yet
			time.findViewById(R.id.create_web_bill_btn).performClick();
			Screens.waitNext().findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		}
		// No popup window means no share menu was offered, so the previous client's link could not
		// be shared.
		assertNull(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void aShareAnswerIsToldWithoutHoldingTheScreen() throws Exception {
		Activity bill = linkedStatement();
		bill.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		// The share button opens a popup, and the mail entry is pressed inside its content view.
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.mail).performClick();
		// The idle is timed on the wall clock. Handling the mail share's answer must return within
		// two seconds, so it must not block the main thread.
		long start = System.currentTimeMillis();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); // the mail share's answer comes in
		assertTrue(System.currentTimeMillis() - start < 2000);
		// Then two seconds of looper time pass before the failure dialog is checked.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(Screens.lastDialog(), Screens.lastDialog().contains("邮件分享失败"));
	}

	@Test
	public void aSyncedClientsStatementIsLinkedAndAWrongPeriodIsRefused() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		DBHelper.exeSQL("INSERT INTO CP_Client_Info (ClientId,ClientCode,ClientName,InitAmt,IsDel) VALUES ( 'c1','KH001','张三超市',100,0 )");
		// The two sales owe 200 and 50.5, and the all-time statement must show their sum, 350.50.
		DBHelper.exeSQL("INSERT INTO CP_Sale (SaleId,SaleNo,ClientId,SaleDate,SaleAmt,OweAmt,IsDel,WriteBack) VALUES ( 's1','XS001','c1','2026-01-05',500,200,0,0 )");
		DBHelper.exeSQL("INSERT INTO CP_Sale (SaleId,SaleNo,ClientId,SaleDate,SaleAmt,OweAmt,IsDel,WriteBack) VALUES ( 's2','XS002','c1','2026-01-08',300,50.5,0,0 )");
		SyncTest.syncFromMenu(main);

		SendBillTimeActivity time = billTime("c1", "张三超市");
		// A period whose start is after its end is refused with a dialog, and no statement screen
		// is opened.
		time.findViewById(R.id.select_period_time).performClick();
		((DropDownView) time.findViewById(R.id.start_date)).setText("2026-02-01");
		((DropDownView) time.findViewById(R.id.end_date)).setText("2026-01-10");
		time.findViewById(R.id.create_web_bill_btn).performClick();
		Screens.waitFor(() -> Screens.lastDialog().contains("开始时间不能大于结束时间"));

		// The same screen, switched back to all time, now creates the statement.
		time.findViewById(R.id.select_all_time).performClick();
		time.findViewById(R.id.create_web_bill_btn).performClick();
		final Activity bill = Screens.waitNext();
		final TextView content = (TextView) bill.findViewById(R.id.bill_content);
		Screens.waitFor(() -> content.getText().toString().contains("累计欠款"));
		assertTrue(content.getText().toString(), content.getText().toString().contains("350.50"));
		// The link field must hold a share path, and the username field holds the client name
		// passed in the intent.
		assertTrue(((TextView) bill.findViewById(R.id.link)).getText().toString().contains("/share/"));
		assertEquals("张三超市", ((TextView) bill.findViewById(R.id.username)).getText().toString());
	}

	@Test
	public void aClientNotSyncedIsRefused() throws Exception {
		Accounts.registerAndLogin();
		// c9 was never inserted or synced, so the server has no such client.
		SendBillTimeActivity time = billTime("c9", "李四");
		time.findViewById(R.id.create_web_bill_btn).performClick();
		final Activity bill = Screens.waitNext();
		Screens.waitFor(() -> Screens.lastDialog().contains("尚未同步到服务器"));
		// The statement screen still opens and shows the failure text instead of a statement.
		assertEquals("获取服务器数据失败！", ((TextView) bill.findViewById(R.id.bill_content)).getText().toString());
	}

	@Test
	public void aPartlyPaidSaleIsSentWithItsTotalAndNoArrearsToPayInTheShare() throws Exception {
		MainActivity main = Shop.open();
		// The Lua script adds client 李四 and gives 苹果 (p1) a sale price of 5.
		Screens.lua("insert('CP_Client_Info', 'ClientId', {ClientId = 'k1', ClientName = '李四', IsDel = 0}) "
				+ "exec(\"update CP_Product_Info set SalePrice = 5 where ProductId = 'p1'\")");
		// The sale as entered totals 25, and paying 10 of it leaves 15 owed, which the wait on
		// OweAmt confirms before syncing.
		SaleAddActivity sale = Shop.newSaleOf("李四", "苹果", "5");
		((FormEditText) sale.findViewById(R.id.realPayAmt)).setText("10");
		sale.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> Shop.number("select OweAmt as N from CP_Sale") == 15);
		SyncTest.syncFromMenu(main);

		String saleId = DBHelper.queryJSONObject("select SaleId from CP_Sale", null).getString("SaleId");
		final Activity detail = Screens.start(new Intent(IntentActions.SALE_DETAIL).putExtra("SaleId", saleId));
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("苹果"));
		// Earlier recorded activity starts are cleared, so the start made by the detail screen's
		// second title button is the one left to read.
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		detail.findViewById(R.id.titleBar).findViewById(R.id.btnRightSecond).performClick();
		final Activity bill = Screens.waitNext();
		final TextView content = (TextView) bill.findViewById(R.id.bill_content);
		Screens.waitFor(() -> content.getText().toString().contains("单据总金额"));
		// The shared bill shows the 25.00 total but not the 单据欠款 line, even though 15 is still
		// owed.
		assertTrue(content.getText().toString(), content.getText().toString().contains("单据总金额： ￥25.00"));
		assertFalse(content.getText().toString(), content.getText().toString().contains("单据欠款"));
	}
}
