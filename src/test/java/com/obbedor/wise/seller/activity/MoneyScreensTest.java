/*
 * Drives the money jobs through their screens under Robolectric: transfers, daily income and
 * spending, receipts and payments against client and supplier debts, write-offs, the running
 * account and the overdue report. Each test starts from a freshly registered account on its main
 * screen, with accounts a1 and a2 seeded. Screens.next takes the intent the app queued and builds
 * that screen separately. Because of that, handBack passes a picker's result to its caller by
 * calling onActivityResult directly. Outcomes are read back through the local-db business classes,
 * SQL queries, and the texts the list adapters draw.
 */
package com.obbedor.wise.seller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.financialmanagement.IncomeAndPaySaveActivity;
import com.obbedor.wise.seller.activity.clearance.ClearanceAddActivity;
import com.obbedor.wise.seller.activity.financialmanagement.ReceiveAddActivity;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.main.MainActivity;
import com.obbedor.wise.seller.activity.main.MainMenus;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.localdb.BankAccountLDBusiness;
import com.obbedor.wise.seller.localdb.FundsFlowLDBusiness;
import com.obbedor.wise.seller.localdb.IncomePayProjectManageLDBusiness;
import com.obbedor.wise.seller.localdb.MoneyRulesTest;
import com.obbedor.wise.seller.localdb.ReceivePayLDBusiness;
import com.obbedor.wise.seller.views.SecondMenuItemView;

import java.util.ArrayList;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The money jobs through their screens, as a user works them. */
@RunWith(RobolectricTestRunner.class)
public class MoneyScreensTest {

	/**
	 * Every MainMenus.open call starts from this screen; if the login had stayed on the login
	 * screen it would be null.
	 */
	private MainActivity main;

	/** Logged in to a new account, on its main screen, with accounts a1 (现金, 100) and a2 (银行, 0). */
	@Before
	public void logIn() throws Exception {
		// Resets the app's statics, registers a new phone number and logs in through the login
		// screen; the cast requires the login to land on MainActivity.
		main = Accounts.registerAndLogin();
		// The seeded rows carry the session's branch, so they belong to the shop this account
		// logged in to.
		String branch = AppSession.getInstance().getBranchId();
		// Two inserts through the app's Lua insert helper: a1 at 100 and a2 at 0. These are the
		// baselines the balance asserts count from, e.g. a transfer of 40 leaves 60 and 40.
		MoneyRulesTest.lua("insert('CP_Account', 'AccountId', {AccountId = 'a1', AccountName = '现金', InitAmt = 100, CurAmt = 100, IsDel = 0, BranchId = '" + branch + "'})"
				+ " insert('CP_Account', 'AccountId', {AccountId = 'a2', AccountName = '银行', InitAmt = 0, CurAmt = 0, IsDel = 0, BranchId = '" + branch + "'})");
	}

	/** Hands what the screen it opened (for that request code) gives back to the caller, as Android does when it closes. */
	private static void handBack(Activity caller, int requestCode, Activity opened) throws Exception {
		// onActivityResult is protected, so it is looked up on Activity by reflection and made
		// accessible; invoke still dispatches to the caller's own override.
		java.lang.reflect.Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		// Passes whatever result code and intent the opened screen set through setResult before
		// finishing.
		result.invoke(caller, requestCode, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
	}

	/** Whether a dialog holding this text was shown. */
	private static boolean shown(String text) {
		// Checks every dialog shown, not only the latest one, so a validation message is still
		// found after another dialog has opened.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d.getWindow() != null && String.join("|", Screens.texts(d.getWindow().getDecorView())).contains(text))
				return true;
		return false;
	}

	/** Lets the screen finish what it started (its first loads) for half a second. */
	private static void settle() throws Exception {
		// The condition depends only on the clock, so waitFor just idles the main looper in 20 ms
		// steps for half a second, and background answers get delivered meanwhile.
		long end = System.currentTimeMillis() + 500;
		Screens.waitFor(() -> System.currentTimeMillis() > end);
	}

	/** The texts of a list's rows, as its adapter draws them. */
	private static java.util.List<String> rows(ListView list) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		// A list that has no adapter yet yields no rows, so waitFor conditions on rows stay false
		// instead of throwing.
		if (list == null || list.getAdapter() == null)
			return out;
		// Each row's view is built fresh with getView(i, null, list), so rows scrolled off screen
		// count too; views that are not VISIBLE contribute no text.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.addAll(Screens.texts(list.getAdapter().getView(i, null, list)));
		return out;
	}

	private static void longPress(ListView rows, int position) {
		// Calls the list's long-click listener directly, with a null row view and the position
		// used as the id.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, position, position);
	}

	/** Presses 确定 on the dialog that asks this. */
	private static void confirm(String question) {
		// Only dialogs still showing are searched, so an earlier dialog with the same question
		// that has closed is passed over; the first match is assumed to be an AlertDialog.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && String.join("|", Screens.texts(d.getWindow().getDecorView())).contains(question)) {
				((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				return;
			}
		// When no showing dialog holds the question, the test fails here.
		throw new AssertionError("no dialog: " + question);
	}

	/**
	 * Refuses a transfer from 现金 to 现金, then moves 40 from a1 to a2, leaving 60 and 40. Voiding it
	 * from the list's long-press menu brings a1 back to 100 and a2 to 0 and marks the row 已作废.
	 */
	@Test
	public void transferBetweenTwoAccountsThenVoidItFromTheList() throws Exception {
		BaseListActivity list = (BaseListActivity) MainMenus.open(main, R.id.item_206, "账户转账");
		list.findViewById(R.id.btnRightSecond).performClick();
		Activity save = Screens.next();
		// A condition that is already true idles the main looper once, so the new screen's posted
		// work runs before its views are used.
		Screens.waitFor(() -> true);
		pick(save, R.id.out_account, 23, "现金");
		// Both pickers choose 现金, so saving must show the same-account message.
		pick(save, R.id.in_account, 22, "现金");
		((FormEditText) save.findViewById(R.id.tranAmt)).setText("40");
		pick(save, R.id.tranUser, 3, AppSession.getInstance().getUserName());
		save.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> true);
		assertTrue(shown("转出账户和转入账户不能为同一账户！"));

		pick(save, R.id.in_account, 22, "银行");
		save.findViewById(R.id.btnRightFirst).performClick();
		// The save screen finishes only once the transfer has been saved, so this wait marks
		// success before the balances are read.
		Screens.waitFor(() -> save.isFinishing());
		assertEquals(60, MoneyRulesTest.balance("a1"), 0);
		assertEquals(40, MoneyRulesTest.balance("a2"), 0);

		list.reload();
		Screens.waitFor(() -> Screens.texts(list.getWindow().getDecorView()).contains("现金 → 银行"));
		longPress(list.listView, 1);
		confirm("确定要作废选中的转账记录吗？");
		// The void runs in the background, so the test waits on a2 first and only then asserts a1.
		Screens.waitFor(() -> MoneyRulesTest.balance("a2") == 0);
		assertEquals(100, MoneyRulesTest.balance("a1"), 0);
		Screens.waitFor(() -> Screens.texts(list.getWindow().getDecorView()).toString().contains("已作废"));
	}

	/** The base data menu's entry of that label. */
	private static View menuItem(Activity menu, String label) {
		// findViewsWithText matches the label within view texts; a label with no match fails at
		// found.get(0).
		ArrayList<View> found = new ArrayList<View>();
		menu.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		View v = found.get(0);
		// Climbs from the matched text view to the enclosing menu item, since the menu_list_btn
		// looked up next sits inside that item.
		while (!(v instanceof SecondMenuItemView))
			v = (View) v.getParent();
		return v;
	}

	/**
	 * Adds the spending project 房租, after its empty form is refused, and spends 30 on it from 现金,
	 * so a1 goes from 100 to 70. Voiding the record restores 100. The running account filtered to
	 * 日常支出 then lists the bill twice, and its void appears as +30.
	 */
	@Test
	public void addASpendingProjectThenSpendOnItAndVoidTheRecord() throws Exception {
		Activity baseData = Screens.start(IntentActions.BASE_DATA_MENU);
		menuItem(baseData, "收支项目").findViewById(R.id.menu_list_btn).performClick();
		BaseTabListActivity projects = (BaseTabListActivity) Screens.next();
		// 销售收款 showing in the first tab means the project list has loaded; settle then lets the
		// rest of its first loads finish before the tab changes.
		Screens.waitFor(() -> rows(projects.listView0).contains("销售收款"));
		settle();
		// After this tap, the new project shows in listView1, the second tab's list.
		projects.findViewById(R.id.out_btn).performClick();
		projects.findViewById(R.id.btnRightFirst).performClick();
		Activity project = Screens.next();
		Screens.waitFor(() -> true);
		// Saving with the name still empty must raise the 请输入账目类型 check.
		project.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> true);
		assertTrue(shown("请输入账目类型"));
		((FormEditText) project.findViewById(R.id.projectName)).setText("房租");
		project.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> project.isFinishing());
		projects.reload();
		Screens.waitFor(() -> rows(projects.listView1).contains("房租"));
		// The generated ProjectId is what the record queries below select on.
		String rent = DBHelper.queryJSONObject("select ProjectId from CP_InComeAndPay_Project where ProjectName='房租'", null).getString("ProjectId");

		BaseTabListActivity list = (BaseTabListActivity) MainMenus.open(main, R.id.item_201, "日常收支");
		settle();
		list.findViewById(R.id.out_btn).performClick();
		list.findViewById(R.id.btnRightFirst).performClick();
		IncomeAndPaySaveActivity spend = (IncomeAndPaySaveActivity) Screens.next();
		Screens.waitFor(() -> true);
		pick(spend, R.id.projectName, IncomeAndPaySaveActivity.REQUEST_PROJECT, "房租");
		pick(spend, R.id.bank_account, IncomeAndPaySaveActivity.REQUEST_BANK_ACCOUNT, "现金");
		pick(spend, R.id.operate_user, IncomeAndPaySaveActivity.REQUEST_OPERATOR, AppSession.getInstance().getUserName());
		((FormEditText) spend.findViewById(R.id.amt)).setText("30");
		spend.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> spend.isFinishing());
		// A spending of 30 from a1: 100 − 30 = 70.
		assertEquals(70, MoneyRulesTest.balance("a1"), 0);

		list.reload();
		Screens.waitFor(() -> rows(list.listView1).contains("房租"));
		list.listView1.getOnItemClickListener().onItemClick(list.listView1, null, 1, 1);
		Activity detail = Screens.next();
		// Waits for both the delete button and the loaded project name, so the detail has finished
		// loading before delete is tapped.
		Screens.waitFor(() -> detail.findViewById(R.id.delete).isShown()
				&& "房租".equals(((FormEditText) detail.findViewById(R.id.projectName_detail)).getText()));
		detail.findViewById(R.id.delete).performClick();
		confirm("确定要作废这条单据么？");
		// The void is detected by WriteBack turning to 1 on the record with a positive CapitalAmt.
		Screens.waitFor(() -> DBHelper.queryJSONObject("select WriteBack from CP_InComeAndPay where ProjectId='" + rent + "' and CapitalAmt > 0", null).getInt("WriteBack") == 1);
		assertEquals(100, MoneyRulesTest.balance("a1"), 0);

		// the running account lists the void as a spending of that bill, also under its 账目类型 filter 日常支出
		new BankAccountLDBusiness().saveAccountTran(new JSONObject().put("OutAccountId", "a1").put("InAccountId", "a2").put("TranAmt", "40"));
		// The earlier transfer of 40 puts a 转账 row in the list, which the 日常支出 filter below must
		// then drop.
		BaseTabListActivity running = (BaseTabListActivity) MainMenus.open(main, R.id.item_203, "资金流水");
		Screens.waitFor(() -> rows(running.listView0).contains("转账"));
		running.findViewById(R.id.projectName).findViewById(R.id.ll_main).performClick();
		Activity types = Screens.next();
		types.findViewById(R.id.cost_ll).performClick();
		// The type picker's choice reaches the list through request code 100, and finish_btn then
		// applies the filter.
		handBack(running, 100, types);
		running.findViewById(R.id.finish_btn).performClick();
		String no = DBHelper.queryJSONObject("select BillNo from CP_InComeAndPay where ProjectId='" + rent + "' and CapitalAmt > 0", null).getString("BillNo");
		Screens.waitFor(() -> !rows(running.listView0).contains("转账") && rows(running.listView0).stream().anyMatch(t -> t.startsWith(no)));
		// Exactly two rows start with the bill number: the spending and its void.
		assertEquals(rows(running.listView0).toString(), 2, rows(running.listView0).stream().filter(t -> t.startsWith(no)).count());
		// the void's row gives the money back with one sign
		assertTrue(rows(running.listView0).toString(), rows(running.listView0).stream().anyMatch(t -> t.startsWith("+30"))
				&& rows(running.listView0).stream().noneMatch(t -> t.startsWith("--")));
	}

	/**
	 * A new income form comes with its bank account and handler already filled and shows none of
	 * the detail-only fields. Saving 50 on 利息 stores a CapitalAmt of 50 on that default account.
	 */
	@Test
	public void anIncomeStartsWithItsDefaultAccountAndHandler() throws Exception {
		// ProjectType "1" makes 利息 an income project, so the project picker below can offer it.
		new IncomePayProjectManageLDBusiness().saveProject(new JSONObject().put("ProjectName", "利息").put("ProjectType", "1"));
		BaseTabListActivity list = (BaseTabListActivity) MainMenus.open(main, R.id.item_201, "日常收支");
		settle();
		list.findViewById(R.id.btnRightFirst).performClick();
		IncomeAndPaySaveActivity income = (IncomeAndPaySaveActivity) Screens.next();
		// The default account is filled in after the screen opens, so the test waits for a
		// non-empty text before reading either dropdown.
		Screens.waitFor(() -> ((DropDownView) income.findViewById(R.id.bank_account)).getText().length() > 0);
		assertEquals(AppSession.getInstance().getUserName(), ((DropDownView) income.findViewById(R.id.operate_user)).getText());
		// a new income shows none of the detail's fields
		java.util.List<String> shown = Screens.texts(income.getWindow().getDecorView());
		// Screens.texts skips views that are not visible, so a hidden detail field does not break
		// the disjoint check.
		assertTrue(shown.toString(), java.util.Collections.disjoint(shown, java.util.Arrays.asList("作废", "类型", "支出", "制单人", "制单时间")));
		String account = ((DropDownView) income.findViewById(R.id.bank_account)).getText();
		pick(income, R.id.projectName, IncomeAndPaySaveActivity.REQUEST_PROJECT, "利息");
		((FormEditText) income.findViewById(R.id.amt)).setText("50");
		income.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> income.isFinishing());
		// Joining on the account name makes the check hold whatever id the default account has.
		assertEquals(50, DBHelper.queryJSONObject("select CapitalAmt from CP_InComeAndPay a join CP_Account c on a.AccountId=c.AccountId where c.AccountName=?",
				new String[] { account }).getDouble("CapitalAmt"), 0);
	}

	/**
	 * One live income of 15 and one voided income of 128 both show on opening. The void switch
	 * narrows the list to one row, and 重置 followed by 完成 brings back both.
	 */
	@Test
	public void theIncomeListsVoidSwitchOffAfterAResetListsVoidedRecordsToo() throws Exception {
		String interest = new IncomePayProjectManageLDBusiness().saveProject(new JSONObject().put("ProjectName", "利息").put("ProjectType", "1"))
				.getJSONObject("Data").getString("ProjectId");
		com.obbedor.wise.seller.localdb.IncomePayManageLDBusiness records = new com.obbedor.wise.seller.localdb.IncomePayManageLDBusiness();
		records.saveIncomePay(new JSONObject().put("ProjectId", interest).put("ProjectType", "1").put("Amt", "15").put("AccountId", "a1"));
		// saveIncomePay answers with Data.Id, which removeIncomePay then takes as CapitalId to
		// void the 128 record.
		String voided = records.saveIncomePay(new JSONObject().put("ProjectId", interest).put("ProjectType", "1").put("Amt", "128").put("AccountId", "a1"))
				.getJSONObject("Data").getString("Id");
		records.removeIncomePay(new JSONObject().put("CapitalId", voided));
		BaseTabListActivity list = (BaseTabListActivity) MainMenus.open(main, R.id.item_201, "日常收支");
		// Counts the rows naming 现金: both records were made on a1, so each one contributes exactly
		// one such row. The Callable is reused for every wait below.
		java.util.concurrent.Callable<Long> records0 = () -> rows(list.listView0).stream().filter(t -> t.contains("现金")).count();
		Screens.waitFor(() -> records0.call() == 2);
		list.findViewById(R.id.write_back_search).findViewById(R.id.state_img).performClick();
		list.findViewById(R.id.finish_btn).performClick();
		Screens.waitFor(() -> records0.call() == 1);
		// 重置 turns the switch off: the voided record is listed again beside the live one, as on opening
		list.findViewById(R.id.clear_btn).performClick();
		list.findViewById(R.id.finish_btn).performClick();
		Screens.waitFor(() -> records0.call() == 2);
		assertTrue(rows(list.listView0).toString(), rows(list.listView0).stream().anyMatch(t -> t.endsWith("已作废")));
	}

	/** What the client (type 1) or supplier (type 2) owes now. */
	private static double owed(String type, String name) throws Exception {
		// Type "1" reads Data.receivables; any other type reads Data.payables.
		return new FundsFlowLDBusiness().queryReceivePayReceiveAmt(new JSONObject().put("CSName", name).put("Type", type))
				.getJSONObject("Data").getDouble("1".equals(type) ? "receivables" : "payables");
	}

	/**
	 * From the 收款 (or 付款) quick menu: the contacts owing (or owed) shows this one with what it owes, its debt detail opens,
	 * and its 新增收款 (新增付款) button opens the receipt (payment) screen; debt is left on that debt detail.
	 */
	private ReceiveAddActivity newReceivePay(boolean pay, String name, String owes) throws Exception {
		// Opens 付款 when pay is set and 收款 otherwise. pay_btn switches to the supplier tab, whose
		// rows are in listView1.
		BaseTabListActivity contacts = (BaseTabListActivity) MainMenus.open(main, pay ? R.id.item_205 : R.id.item_204, pay ? "付款" : "收款");
		if (pay)
			contacts.findViewById(R.id.pay_btn).performClick();
		ListView list = pay ? contacts.listView1 : contacts.listView0;
		Screens.waitFor(() -> rows(list).contains(name));
		assertTrue(rows(list).toString(), rows(list).contains(owes));
		// Clicks row 0, so the contact is expected to be the first one listed.
		list.getOnItemClickListener().onItemClick(list, null, 0, 0);
		// Kept in the field so that callers can later return to this debt detail, or hand a result
		// back to it.
		debt = Screens.next();
		// Waiting on owes plus "." pins the whole amount: for owes "120", "120.00" matches but
		// "1200.00" does not.
		Screens.waitFor(() -> ((FormEditText) debt.findViewById(R.id.all_amt)).getText().startsWith(owes + "."));
		debt.findViewById(R.id.btnRightFirst).performClick();
		ReceiveAddActivity add = (ReceiveAddActivity) Screens.next();
		Screens.waitFor(() -> true);
		return add;
	}

	/**
	 * Set by newReceivePay and read afterwards by receipts() and by the payment test's handBack;
	 * it is null until newReceivePay has run.
	 */
	private Activity debt;

	/**
	 * With the debts seeded, 张三 owes 120 over bills XSD001 (100) and XSD002 (20). Saving a receipt
	 * before any amount is entered raises the 本次实收金额 prompt. A receipt of 100 in cash then leaves
	 * 20 owed and raises a1 from 100 to 200.
	 */
	@Test
	public void receiveFromAClientWhatItOwes() throws Exception {
		MoneyRulesTest.debts();
		ReceiveAddActivity receipt = newReceivePay(false, "张三", "120");
		// a new receipt of a one-shop account: its more information folded, no store, no maker
		java.util.List<String> shown = Screens.texts(receipt.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("更多信息") && java.util.Collections.disjoint(shown, java.util.Arrays.asList("收起", "门店", "制单人", "制单时间")));
		receipt.findViewById(R.id.ll_expand_more).performClick();
		// Tapping 更多信息 unfolds the section: 收起 appears, and the expand row itself is hidden.
		assertTrue(Screens.texts(receipt.getWindow().getDecorView()).contains("收起") && !receipt.findViewById(R.id.ll_expand_more).isShown());
		receipt.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> true);
		assertTrue(Screens.lastDialog(), Screens.lastDialog().contains("本次实收金额"));
		pick(receipt, R.id.account, 2, "现金");
		((FormEditText) receipt.findViewById(R.id.receive_money)).setText("100");
		receipt.findViewById(R.id.btnRightFirst).performClick();
		// The amount owed is updated in the background, so the test polls until it reaches 120 −
		// 100 = 20.
		Screens.waitFor(() -> owed("1", "张三") == 20);
		assertEquals(200, MoneyRulesTest.balance("a1"), 0);
	}

	/**
	 * Picks both of 张三's bills with select-all and receives 120. This leaves nothing owed, two
	 * write-off detail rows totalling 120, and no LeftAmt on the client's BusiType 1 debts.
	 */
	@Test
	public void receiveWritingOffTwoBillsPickedWithSelectBills() throws Exception {
		MoneyRulesTest.debts();
		ReceiveAddActivity receipt = newReceivePay(false, "张三", "120");
		assertTrue(receipt.findViewById(R.id.add_bill_two).isShown());
		pickAllBills(receipt);
		pick(receipt, R.id.account, 2, "现金");
		((FormEditText) receipt.findViewById(R.id.receive_money)).setText("120");
		receipt.findViewById(R.id.btnRightFirst).performClick();
		// On a timeout, the failure message carries the last dialog and the screen's texts.
		try { Screens.waitFor(() -> receipt.isFinishing()); } catch (AssertionError e) { throw new AssertionError(Screens.lastDialog() + Screens.texts(receipt.getWindow().getDecorView())); }
		assertEquals(0, owed("1", "张三"), 0);
		// SQLite's || joins the row count and the sum, giving e.g. "2 120.0" for two rows summing
		// to 120.
		assertEquals("2 120.0", DBHelper.queryJSONObject("select count(*) || ' ' || sum(WOAmt) as S from CP_Client_Receive_Detail", null).getString("S"));
		assertEquals(0, DBHelper.queryJSONObject("select sum(LeftAmt) as L from CP_Client_Receive where BusiType=1", null).getDouble("L"), 0);
	}

	/**
	 * Ticks XSD001, searches for XSD002 so that XSD001 drops out of the list, then ticks XSD002.
	 * The BillList handed back must still hold both bills.
	 */
	@Test
	public void billsTickedBeforeASearchStayPickedWithTheOneTickedAfterIt() throws Exception {
		MoneyRulesTest.debts();
		ReceiveAddActivity receipt = newReceivePay(false, "张三", "120");
		receipt.findViewById(R.id.add_bill_two).performClick();
		BaseListActivity bills = (BaseListActivity) Screens.next();
		Screens.waitFor(() -> rowOf(bills.listView, "XSD001") >= 0);
		bills.listView.getOnItemClickListener().onItemClick(bills.listView, null, rowOf(bills.listView, "XSD001"), 0);
		EditText search = bills.findViewById(R.id.search_key);
		search.setText("XSD002");
		// Fires the search as the keyboard's search key would.
		search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		Screens.waitFor(() -> rowOf(bills.listView, "XSD002") >= 0 && rowOf(bills.listView, "XSD001") < 0);
		bills.listView.getOnItemClickListener().onItemClick(bills.listView, null, rowOf(bills.listView, "XSD002"), 0);
		bills.findViewById(R.id.btnRightFirst).performClick();
		// The result is read from the picker's shadow instead of being handed back, because only
		// its content is checked.
		String picked = shadowOf(bills).getResultIntent().getStringExtra("BillList");
		assertTrue(picked, picked.contains("XSD001") && picked.contains("XSD002"));
	}

	/**
	 * The client is typed into the spinner's value view rather than picked from a list. The bill
	 * picker must still offer 张三's two bills, and the receipt's tip must count them.
	 */
	@Test
	public void aNewReceiptKeepsTheBillsPickedForTheClientChosenOnIt() throws Exception {
		MoneyRulesTest.debts();
		BaseTabListActivity contacts = (BaseTabListActivity) MainMenus.open(main, R.id.item_204, "收款");
		contacts.findViewById(R.id.btnRightSecond).performClick();
		ReceiveAddActivity receipt = (ReceiveAddActivity) Screens.next();
		Screens.waitFor(() -> true);
		((FormCanEditSpinner) receipt.findViewById(R.id.contactId)).getValueView().setText("张三");
		pickAllBills(receipt);
		assertEquals("已选择 2 张单据", ((TextView) receipt.findViewById(R.id.tv_bill_two_tip)).getText().toString());
	}

	/**
	 * Pays the 60 owed to 李四 from 现金, which clears the debt and leaves a1 at 40. The payment is
	 * then found under the debt detail's 已收 row and voided, which makes 60 owed again and restores
	 * a1 to 100.
	 */
	@Test
	public void paySupplierThenFindThePaymentUnderItsDebtAndVoidIt() throws Exception {
		MoneyRulesTest.debts();
		ReceiveAddActivity payment = newReceivePay(true, "李四", "60");
		pick(payment, R.id.account, 2, "现金");
		((FormEditText) payment.findViewById(R.id.receive_money)).setText("60");
		payment.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> payment.isFinishing());
		assertEquals(0, owed("2", "李四"), 0);
		assertEquals(40, MoneyRulesTest.balance("a1"), 0);

		// The payment screen was opened from the debt detail, so its result goes back there under
		// code 2; the detail then shows 0.00.
		handBack(debt, 2, payment);
		Screens.waitFor(() -> "0.00".equals(((FormEditText) debt.findViewById(R.id.all_amt)).getText()));
		// a supplier related to no client: no 抵消欠款 row, no 关联 label
		assertTrue(!debt.findViewById(R.id.offset_amt).isShown() && !debt.findViewById(R.id.relate_icon).isShown());
		debt.findViewById(R.id.returned_amt).performClick();
		BaseListActivity payments = (BaseListActivity) Screens.next();
		Screens.waitFor(() -> rows(payments.listView).toString().contains("付款"));
		payments.listView.getOnItemClickListener().onItemClick(payments.listView, null, 0, 0);
		Activity shown = Screens.next();
		Screens.waitFor(() -> shown.findViewById(R.id.delete).isShown());
		shown.findViewById(R.id.delete).performClick();
		confirm("确定要作废这条单据么？");
		Screens.waitFor(() -> owed("2", "李四") == 60);
		assertEquals(100, MoneyRulesTest.balance("a1"), 0);
	}

	/** A receipt of amt on the client's bill XSD001, made from the 收款 quick menu (the client owing owes); debt is left on its debt detail. */
	private void receiveOnTheFirstBill(String owes, String amt) throws Exception {
		ReceiveAddActivity receipt = newReceivePay(false, "张三", owes);
		pickBill(receipt, R.id.add_bill_two, 20, "XSD001");
		((EditText) receipt.findViewById(R.id.listViewTwo).findViewById(R.id.et_nowwoAmt)).setText(amt);
		pick(receipt, R.id.account, 2, "现金");
		((FormEditText) receipt.findViewById(R.id.receive_money)).setText(amt);
		receipt.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> receipt.isFinishing());
	}

	/** The receipts listed under the debt detail's 已收 row. */
	private BaseListActivity receipts() throws Exception {
		debt.findViewById(R.id.returned_amt).performClick();
		BaseListActivity receipts = (BaseListActivity) Screens.next();
		Screens.waitFor(() -> rows(receipts.listView).contains("收款"));
		return receipts;
	}

	/**
	 * Receives 40 and then 30 on XSD001, which starts at 100. When the second receipt is made, 张三
	 * owes 120 − 40 = 80. Each receipt's detail shows the bill's debt before it: 100.00, then
	 * 60.00. The TreeSet orders "100.00" before "60.00" because '1' sorts before '6'.
	 */
	@Test
	public void twoReceiptsOnOneBillEachShowWhatItOwedBeforeThem() throws Exception {
		MoneyRulesTest.debts();
		receiveOnTheFirstBill("120", "40");
		receiveOnTheFirstBill("80", "30");
		BaseListActivity receipts = receipts();
		java.util.Set<String> shownDebts = new java.util.TreeSet<String>();
		// Rows 1 and 2 are the two receipts under the day's header row.
		for (int i = 1; i <= 2; i++) { // under the day's header row
			receipts.listView.getOnItemClickListener().onItemClick(receipts.listView, null, i, i);
			Activity shown = Screens.next();
			Screens.waitFor(() -> Screens.texts(shown.getWindow().getDecorView()).toString().contains("原单欠款："));
			Screens.texts(shown.getWindow().getDecorView()).stream().filter(t -> t.startsWith("原单欠款：")).forEach(shownDebts::add);
		}
		assertEquals("[原单欠款：100.00, 原单欠款：60.00]", shownDebts.toString());
	}

	/**
	 * A receipt of 100 on XSD001 is voided, so 张三 owes 120 again, and a new receipt's bill picker
	 * offers XSD001's full 100.
	 */
	@Test
	public void aVoidedReceiptsBillsAreOwedAgain() throws Exception {
		MoneyRulesTest.debts();
		receiveOnTheFirstBill("120", "100");
		BaseListActivity receipts = receipts();
		receipts.listView.getOnItemClickListener().onItemClick(receipts.listView, null, 0, 0);
		Activity shown = Screens.next();
		Screens.waitFor(() -> shown.findViewById(R.id.delete).isShown());
		shown.findViewById(R.id.delete).performClick();
		confirm("确定要作废这条单据么？");
		Screens.waitFor(() -> owed("1", "张三") == 120);
		// a new receipt's bill picker offers the bill's whole debt again
		ReceiveAddActivity again = newReceivePay(false, "张三", "120");
		again.findViewById(R.id.add_bill_two).performClick();
		BaseListActivity bills = (BaseListActivity) Screens.next();
		Screens.waitFor(() -> rows(bills.listView).contains("XSD001"));
		assertTrue(rows(bills.listView).toString(), rows(bills.listView).contains("100"));
	}

	/**
	 * Both seeded bills are overdue, and the total is 100 + 20 = 120.00.
	 */
	@Test
	public void theOverdueListShowsTheBillsOwed() throws Exception {
		MoneyRulesTest.debts();
		Activity overdue = MainMenus.open(main, R.id.item_408, "欠款报表");
		Screens.waitFor(() -> Screens.texts(overdue.getWindow().getDecorView()).contains("XSD002"));
		assertTrue(Screens.texts(overdue.getWindow().getDecorView()).contains("XSD001"));
		assertEquals("120.00", ((TextView) overdue.findViewById(R.id.tv_total)).getText().toString());
	}

	/**
	 * XSD001 is paid off, and a credit sale of 24 gets 10 paid later, so it still owes 14. The
	 * overdue rows are then the sale with 14 and XSD002 with 20, for a total of 34.00.
	 */
	@Test
	public void theOverdueListLeavesOutABillPaidOffAndShowsWhatASaleStillOwesAfterALaterPay() throws Exception {
		MoneyRulesTest.debts();
		receiveOnTheFirstBill("120", "100");
		// 张三 buys for 24 on credit and pays 10 of it later (继续支付)
		com.obbedor.wise.seller.localdb.SaleLDBusiness sales = new com.obbedor.wise.seller.localdb.SaleLDBusiness();
		String saleId = creditSale(sales, 24);
		assertTrue(sales.updateSaleInfo(new JSONObject().put("SaleId", saleId).put("AccountId", "a1").put("RealAmt", "10")).getBoolean("IsSuccess"));
		// The query has no WHERE clause, so it relies on the credit sale being the only row in
		// CP_Sale.
		String saleNo = DBHelper.queryJSONObject("select SaleNo from CP_Sale", null).getString("SaleNo");

		BaseListActivity overdue = (BaseListActivity) MainMenus.open(main, R.id.item_408, "欠款报表");
		Screens.waitFor(() -> Screens.texts(overdue.getWindow().getDecorView()).contains("XSD002"));
		// the rows: each bill with what it still owes, the paid-off XSD001 none
		java.util.List<String> owing = new java.util.ArrayList<String>();
		// Skips header rows and joins each bill row's BillNo and ArrearsAmt with a space.
		for (Object row : overdue.dataList) if (!((java.util.Map) row).containsKey(com.obbedor.app.core.model.ServerResponse.KEY_IS_HEADER)) owing.add(((java.util.Map) row).get("BillNo") + " " + ((java.util.Map) row).get("ArrearsAmt"));
		assertEquals("[" + saleNo + " 14, XSD002 20]", owing.toString());
		assertEquals("34.00", ((TextView) overdue.findViewById(R.id.tv_total)).getText().toString());
	}

	/**
	 * A credit sale of 30 is voided. The receipt's bill picker must not offer it, and the overdue
	 * list must leave it out and keep its total at 120.00.
	 */
	@Test
	public void aVoidedSaleIsOfferedToNoReceiptAndGoneFromTheOverdueList() throws Exception {
		MoneyRulesTest.debts();
		// 张三 buys for 30 on credit, and the sale is voided
		com.obbedor.wise.seller.localdb.SaleLDBusiness sales = new com.obbedor.wise.seller.localdb.SaleLDBusiness();
		String saleId = creditSale(sales, 30);
		String saleNo = DBHelper.queryJSONObject("select SaleNo from CP_Sale", null).getString("SaleNo");
		assertTrue(sales.removeSale(new JSONObject().put("SaleId", saleId)).getBoolean("IsSuccess"));

		ReceiveAddActivity receipt = newReceivePay(false, "张三", "120");
		receipt.findViewById(R.id.add_bill_two).performClick();
		BaseListActivity bills = (BaseListActivity) Screens.next();
		Screens.waitFor(() -> rows(bills.listView).contains("XSD002"));
		assertTrue(rows(bills.listView).toString(), !rows(bills.listView).contains(saleNo));

		Activity overdue = MainMenus.open(main, R.id.item_408, "欠款报表");
		Screens.waitFor(() -> Screens.texts(overdue.getWindow().getDecorView()).contains("XSD002"));
		assertTrue(!Screens.texts(overdue.getWindow().getDecorView()).contains(saleNo));
		assertEquals("120.00", ((TextView) overdue.findViewById(R.id.tv_total)).getText().toString());
	}

	/** 张三 buys one 苹果 for amount on credit: the sale's id. */
	private static String creditSale(com.obbedor.wise.seller.localdb.SaleLDBusiness sales, double amount) throws Exception {
		MoneyRulesTest.lua("insert('CP_Product_Info', 'ProductId', {ProductId = 'p1', ProductName = '苹果', IsDel = 0})");
		return sales.saveSale(new JSONObject().put("ClientName", "张三").put("RealAmt", 0).put("TotalRealAmt", amount)
				.put("WarehouseId", DBHelper.queryJSONObject("select WarehouseId from CP_Warehouse", null).getString("WarehouseId"))
				.put("SaleDetail", new org.json.JSONArray().put(new JSONObject().put("ProductId", "p1").put("UnitRatio", "1").put("SaleCount", 1).put("SalePrice", amount))))
				.getString("Data");
	}

	/**
	 * A credit sale of 90 gets 20 paid later, so it still owes 70 and 张三's total becomes 120 + 70
	 * = 190. The picker must offer 70, neither the full 90 nor the payment as −20.
	 */
	@Test
	public void aSalesRestPaidLaterIsOfferedToAReceiptAsWhatItStillOwes() throws Exception {
		MoneyRulesTest.debts();
		// 张三 buys for 90 on credit and pays 20 of it later (继续支付)
		com.obbedor.wise.seller.localdb.SaleLDBusiness sales = new com.obbedor.wise.seller.localdb.SaleLDBusiness();
		String saleId = creditSale(sales, 90);
		assertTrue(sales.updateSaleInfo(new JSONObject().put("SaleId", saleId).put("AccountId", "a1").put("RealAmt", "20")).getBoolean("IsSuccess"));
		String saleNo = DBHelper.queryJSONObject("select SaleNo from CP_Sale", null).getString("SaleNo");

		ReceiveAddActivity receipt = newReceivePay(false, "张三", "190");
		receipt.findViewById(R.id.add_bill_two).performClick();
		BaseListActivity bills = (BaseListActivity) Screens.next();
		Screens.waitFor(() -> rows(bills.listView).contains(saleNo));
		java.util.List<String> offered = rows(bills.listView);
		assertTrue(offered.toString(), offered.contains("70") && !offered.contains("90") && !offered.contains("-20"));
	}

	/**
	 * A transfer of 40 shows as +40 and −40 in the running account, and its row opens the transfer
	 * with 40.00. The capital detail, started by its action with the transfer's Id as BusiId,
	 * names it 转账 and shows 40.00元.
	 */
	@Test
	public void theRunningAccountListsEachMoneyMoveAndShowsItsCapitalDetail() throws Exception {
		new BankAccountLDBusiness().saveAccountTran(new JSONObject().put("OutAccountId", "a1").put("InAccountId", "a2").put("TranAmt", "40"));
		BaseTabListActivity running = (BaseTabListActivity) MainMenus.open(main, R.id.item_203, "资金流水");
		Screens.waitFor(() -> rows(running.listView0).contains("转账"));
		assertTrue(rows(running.listView0).contains("+40"));
		assertTrue(rows(running.listView0).contains("-40"));
		running.listView0.getOnItemClickListener().onItemClick(running.listView0, null, 0, 0);
		Activity transfer = Screens.next();
		Screens.waitFor(() -> "40.00".equals(((FormEditText) transfer.findViewById(R.id.tranAmt)).getText()));

		// nothing in the app opens the capital detail: started by its action
		String busiId = DBHelper.queryJSONObject("select Id from CP_Account_Tran", null).getString("Id");
		Activity detail = Screens.start(new Intent("com.obbedor.wise.seller.action.CapitalDetailActivity").putExtra("BusiId", busiId));
		Screens.waitFor(() -> "转账".equals(((TextView) detail.findViewById(R.id.busiName)).getText().toString()));
		assertEquals("40.00元", ((FormEditText) detail.findViewById(R.id.in_out_amt)).getText());
	}

	/**
	 * Two transfers (40, voided, and 10) and a cash sale of 7 (voided) are set up. The void filter
	 * must leave the 40 transfer's +40 and −40 and the sale's −7, each once, and nothing from the
	 * 10.
	 */
	@Test
	public void theRunningAccountsVoidFilterNarrowsItToVoidedMoves() throws Exception {
		BankAccountLDBusiness transfers = new BankAccountLDBusiness();
		transfers.saveAccountTran(new JSONObject().put("OutAccountId", "a1").put("InAccountId", "a2").put("TranAmt", "40"));
		transfers.saveAccountTran(new JSONObject().put("OutAccountId", "a1").put("InAccountId", "a2").put("TranAmt", "10"));
		transfers.removeAccountTran(new JSONObject().put("TranId", DBHelper.queryJSONObject("select Id from CP_Account_Tran where TranAmt=40", null).getString("Id")));
		// and a sale of 7 paid in cash, voided
		com.obbedor.wise.seller.localdb.SaleLDBusiness sales = new com.obbedor.wise.seller.localdb.SaleLDBusiness();
		MoneyRulesTest.lua("insert('CP_Product_Info', 'ProductId', {ProductId = 'p1', ProductName = '苹果', IsDel = 0})");
		JSONObject sale = sales.saveSale(new JSONObject().put("ClientName", "老王").put("AccountId", "a1").put("RealAmt", 7).put("TotalRealAmt", 7)
				.put("WarehouseId", DBHelper.queryJSONObject("select WarehouseId from CP_Warehouse", null).getString("WarehouseId"))
				.put("SaleDetail", new org.json.JSONArray().put(new JSONObject().put("ProductId", "p1").put("UnitRatio", "1").put("SaleCount", 1).put("SalePrice", 7))));
		assertTrue(sale.toString(), sale.getBoolean("IsSuccess"));
		assertTrue(sale.toString(), sales.removeSale(new JSONObject().put("SaleId", DBHelper.queryJSONObject("select SaleId from CP_Sale", null).getString("SaleId")))
				.getBoolean("IsSuccess"));
		BaseTabListActivity running = (BaseTabListActivity) MainMenus.open(main, R.id.item_203, "资金流水");
		// The +10 row showing means the unfiltered list has loaded, so the filter tap that follows
		// acts on a loaded list.
		Screens.waitFor(() -> rows(running.listView0).contains("+10"));
		running.findViewById(R.id.write_back_search).findViewById(R.id.state_img).performClick();
		running.findViewById(R.id.finish_btn).performClick();
		// the voided transfer's and sale's moves only, each once
		Screens.waitFor(() -> !rows(running.listView0).contains("+10") && rows(running.listView0).contains("+40"));
		assertEquals(rows(running.listView0).toString(), 1, java.util.Collections.frequency(rows(running.listView0), "-7"));
		assertEquals(1, java.util.Collections.frequency(rows(running.listView0), "+40"));
		assertEquals(1, java.util.Collections.frequency(rows(running.listView0), "-40"));
		assertTrue(rows(running.listView0).toString(), !rows(running.listView0).contains("-10"));
	}

	/**
	 * Creates client 王五 in class 大客户 with a monthly account period that has already passed, and
	 * gives it a debt of 50 dated at the period's start. The 逾期未还 filter then keeps only 王五. Its
	 * receive detail shows 50.00 overdue with a date and a day count, and its overdue list totals
	 * 50.00.
	 */
	@Test
	public void aClientsAccountPeriodIsSetThenItsOverdueShowsInTheReceiptsFilterAndOnItsReceiveDetail() throws Exception {
		MoneyRulesTest.debts();
		MoneyRulesTest.lua("insert('CP_Client_Class', 'ClassId', {ClassId = 'c1', ClassName = '大客户', IsDel = 0})");
		Activity clients = MainMenus.open(main, R.id.item_301, "客户");
		clients.findViewById(R.id.btnRightSecond).performClick();
		Activity form = Screens.next();
		Screens.waitFor(() -> form.findViewById(R.id.ll_account_manage).isShown());
		((FormEditText) form.findViewById(R.id.name)).setText("王五");
		form.findViewById(R.id.classId).performClick();
		Activity classes = Screens.next();
		android.widget.LinearLayout classRows = (android.widget.LinearLayout) classes.findViewById(R.id.llRoot);
		Screens.waitFor(() -> classRows.getChildCount() > 0);
		classRows.getChildAt(0).performClick();
		// The class picker's result reaches the form under code 1.
		handBack(form, 1, classes);
		form.findViewById(R.id.account_manage_switch).findViewById(R.id.state_img).performClick();
		form.findViewById(R.id.general_account_switch).findViewById(R.id.state_img).performClick();
		// a month's period from the first of the month three months ago, due on the 15th of the month after
		java.util.Calendar start = java.util.Calendar.getInstance();
		start.add(java.util.Calendar.MONTH, -3);
		start.set(java.util.Calendar.DAY_OF_MONTH, 1);
		java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
		String first = day.format(start.getTime());
		start.add(java.util.Calendar.MONTH, 1);
		start.set(java.util.Calendar.DAY_OF_MONTH, 15);
		((DropDownView) form.findViewById(R.id.account_start_day)).setText(first);
		((DropDownView) form.findViewById(R.id.account_settle_day)).setText(day.format(start.getTime()));
		form.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> form.isFinishing());
		String client = DBHelper.queryJSONObject("select ClientId from CP_Client_Info where ClientName='王五'", null).getString("ClientId");
		// Three columns concatenated into one string, compared as a whole.
		assertEquals("1 2 1", DBHelper.queryJSONObject("select IsOpenAP || ' ' || APType || ' ' || Period as S from CP_AccountPeriod where CSId=?",
				new String[] { client }).getString("S"));
		// Dating the debt at the period's start puts it before the settle day, which has passed.
		MoneyRulesTest.lua("addClientDebt('" + client + "', 50, BusiTypes.SALE, 'sale9', 'XSD009', {BusiDate = '" + first + "'})");

		// the receipts' 账期状态 filter 逾期未还 keeps the overdue client only
		BaseTabListActivity contacts = (BaseTabListActivity) MainMenus.open(main, R.id.item_204, "收款");
		Screens.waitFor(() -> rows(contacts.listView0).contains("王五") && rows(contacts.listView0).contains("张三"));
		contacts.findViewById(R.id.account_state).findViewById(R.id.ll_main).performClick();
		Activity states = Screens.next();
		states.findViewById(R.id.rl_overdue).performClick();
		handBack(contacts, 26, states);
		contacts.findViewById(R.id.finish_btn).performClick();
		Screens.waitFor(() -> rows(contacts.listView0).contains("王五") && !rows(contacts.listView0).contains("张三"));

		// its receive detail shows what is overdue and since when
		contacts.listView0.getOnItemClickListener().onItemClick(contacts.listView0, null, 0, 0);
		Activity detail = Screens.next();
		Screens.waitFor(() -> detail.findViewById(R.id.tv_date).isShown());
		Screens.waitFor(() -> "50.00".equals(((TextView) detail.findViewById(R.id.tv_overdue)).getText().toString()));
		// The date text must be a yyyy-MM-dd date followed by 之前，已逾期, a day count and 天.
		assertTrue(((TextView) detail.findViewById(R.id.tv_date)).getText().toString(),
				((TextView) detail.findViewById(R.id.tv_date)).getText().toString().matches("\\d{4}-\\d{2}-\\d{2}之前，已逾期\\d+天"));
		detail.findViewById(R.id.rl_overdue).performClick();
		Activity overdue = Screens.next();
		Screens.waitFor(() -> Screens.texts(overdue.getWindow().getDecorView()).contains("XSD009"));
		assertEquals("50.00", ((TextView) overdue.findViewById(R.id.tv_total)).getText().toString());
	}

	/** Opens the picker behind that view of the caller, taps the row showing text and hands the pick back (for requestCode). */
	private static void pick(Activity caller, int view, int requestCode, String text) throws Exception {
		caller.findViewById(view).performClick();
		pickRow(caller, requestCode, text);
	}

	/** In the picker just opened, taps the row showing text and hands the pick back (for requestCode). */
	private static void pickRow(Activity caller, int requestCode, String text) throws Exception {
		BaseListActivity picker = (BaseListActivity) Screens.next();
		// On a timeout, the failure message carries the picker's data list and the last dialog.
		try { Screens.waitFor(() -> rowOf(picker.listView, text) >= 0); } catch (AssertionError e) { throw new AssertionError(picker.dataList + Screens.lastDialog()); }
		int row = rowOf(picker.listView, text);
		picker.listView.getOnItemClickListener().onItemClick(picker.listView, null, row, row);
		handBack(caller, requestCode, picker);
	}

	/** 张三's bill written off against the supplier's bill by amt (应收冲应付). */
	private static void writeOff(String supplier, String clientBill, String supplierBill, String amt) throws Exception {
		String one = DBHelper.queryJSONObject("select ReceiveId as Id from CP_Client_Receive where BusiNo=?", new String[] { clientBill }).getString("Id");
		String two = DBHelper.queryJSONObject("select PaymentId as Id from CP_Supplier_Payment where BusiNo=?", new String[] { supplierBill }).getString("Id");
		new ReceivePayLDBusiness().saveClearance(new JSONObject().put("Type", "3").put("ClientName", "张三").put("SupplierName", supplier).put("BillList", new org.json.JSONArray()
				.put(new JSONObject().put("billid", one).put("nowoamt", amt).put("billside", "1")).put(new JSONObject().put("billid", two).put("nowoamt", amt).put("billside", "2")).toString()));
	}

	private static int rowOf(ListView list, String text) {
		// With no adapter yet, this returns −1, so waits built on it keep polling.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (Screens.texts(list.getAdapter().getView(i, null, list)).contains(text))
				return i;
		return -1;
	}

	/** Ticks every bill the receipt's bill picker offers (张三's, XSD002 among them) and hands them back. */
	private static void pickAllBills(ReceiveAddActivity receipt) throws Exception {
		receipt.findViewById(R.id.add_bill_two).performClick();
		BaseListActivity bills = (BaseListActivity) Screens.next();
		Screens.waitFor(() -> rows(bills.listView).contains("XSD002"));
		bills.findViewById(R.id.btn_select_all).performClick();
		bills.findViewById(R.id.btnRightFirst).performClick();
		handBack(receipt, 20, bills);
	}

	/** Picks the bill of that number in the bill picker that the add button opens, and hands the pick back. */
	private static void pickBill(Activity caller, int addButton, int requestCode, String billNo) throws Exception {
		caller.findViewById(addButton).performClick();
		BaseListActivity picker = (BaseListActivity) Screens.next();
		Screens.waitFor(() -> rows(picker.listView).contains(billNo));
		// Ticks row 1 whatever billNo is; billNo only decides when the list has loaded.
		picker.listView.getOnItemClickListener().onItemClick(picker.listView, null, 1, 1);
		picker.findViewById(R.id.btnRightFirst).performClick();
		handBack(caller, requestCode, picker);
	}

	/**
	 * Relates supplier 李四 to client 张三 on the supplier form. An 应收冲应付 write-off of XSD001 against
	 * JHD001 is then refused while the totals differ, and saved at 60. After that 李四 owes 0 and 张三
	 * owes 60, and the debt detail's offset shows both debts before it (120 and 60). Voiding the
	 * write-off restores 120 and 60.
	 */
	@Test
	public void writeOffAClientsReceivableAgainstItsPayableFromItsQuickMenuSeeTheOffsetThenVoidIt() throws Exception {
		MoneyRulesTest.debts();
		// the supplier's form relates it to the client (关联客户)
		Activity baseData = Screens.start(IntentActions.BASE_DATA_MENU);
		menuItem(baseData, "供应商").findViewById(R.id.menu_list_btn).performClick();
		BaseTabListActivity suppliers = (BaseTabListActivity) Screens.next();
		suppliers.findViewById(R.id.supplier_btn).performClick();
		Screens.waitFor(() -> rows(suppliers.listView1).contains("李四"));
		suppliers.listView1.performItemClick(null, 0, 0);
		Activity form = Screens.next();
		Screens.waitFor(() -> Screens.texts(form.getWindow().getDecorView()).contains("供应商详细"));
		// The first press makes the relatedId field show, as the assert below checks; the second
		// press, after the pick, saves the form.
		form.findViewById(R.id.btnRightFirst).performClick();
		assertTrue(form.findViewById(R.id.relatedId).isShown());
		pick(form, R.id.relatedId, 1, "张三");
		form.findViewById(R.id.btnRightFirst).performClick();
		// g1 and k1 are the supplier's and the client's ids in the seeded data.
		Screens.waitFor(() -> "k1".equals(DBHelper.queryJSONObject("select RelateId from CP_Supplier_Info where SupplierId='g1'", null).optString("RelateId")));

		BaseListActivity list = (BaseListActivity) MainMenus.open(main, R.id.item_207, "核销欠款");
		list.findViewById(R.id.btnRightSecond).performClick();
		ClearanceAddActivity add = (ClearanceAddActivity) Screens.next();
		Screens.waitFor(() -> true);
		add.findViewById(R.id.clearanceType).performClick();
		Activity types = Screens.next();
		types.findViewById(R.id.three_ll).performClick();
		handBack(add, 18, types);
		add.findViewById(R.id.csId).findViewById(R.id.btn).performClick();
		pickRow(add, 10, "张三");
		add.findViewById(R.id.supplierId_two).findViewById(R.id.btn).performClick();
		pickRow(add, 11, "李四");
		assertEquals("张三 李四", ((FormCanEditSpinner) add.findViewById(R.id.csId)).getText() + " " + ((FormCanEditSpinner) add.findViewById(R.id.supplierId_two)).getText());
		pick(add, R.id.clearanceUser, 3, AppSession.getInstance().getUserName());
		pickBill(add, R.id.add_bill_one, 15, "XSD001");
		pickBill(add, R.id.add_bill_two, 20, "JHD001");
		add.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> true);
		assertTrue(shown("核销金额合计必须相等"));
		((EditText) add.findViewById(R.id.listViewOne).findViewById(R.id.et_nowwoAmt)).setText("60");
		add.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> owed("2", "李四") == 0);
		// 120 − 60 = 60 still owed by 张三.
		assertEquals(60, owed("1", "张三"), 0);

		// the client's debt detail shows what the offset took, and its 抵消欠款 row both sides
		BaseTabListActivity contacts = (BaseTabListActivity) MainMenus.open(main, R.id.item_204, "收款");
		Screens.waitFor(() -> rows(contacts.listView0).contains("张三"));
		contacts.listView0.getOnItemClickListener().onItemClick(contacts.listView0, null, 0, 0);
		Activity debtDetail = Screens.next();
		Screens.waitFor(() -> ((MenuView) debtDetail.findViewById(R.id.offset_amt)).isShown() && Screens.texts(debtDetail.getWindow().getDecorView()).contains("60.00"));
		Screens.waitFor(() -> JoyinWiseApplication.getAppFlag());
		debtDetail.findViewById(R.id.offset_amt).performClick();
		Activity offset = Screens.next();
		Screens.waitFor(() -> ((FormEditText) offset.findViewById(R.id.offset_amt)).getText().startsWith("60"));
		// both debts as they stood before the offset, under the client side's labels
		assertTrue(Screens.texts(offset.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("客户", "关联供应商", "应收欠款：", "应付欠款：")));
		// The amounts before the offset: 张三 120.00 and 李四 60.00.
		assertEquals("[张三, 120.00, 李四, 60.00]", java.util.Arrays.asList(((TextView) offset.findViewById(R.id.contact_name1)).getText().toString(),
				((TextView) offset.findViewById(R.id.amt1)).getText().toString(), ((TextView) offset.findViewById(R.id.contact_name2)).getText().toString(),
				((TextView) offset.findViewById(R.id.amt2)).getText().toString()).toString());

		list.reload();
		Screens.waitFor(() -> Screens.texts(list.getWindow().getDecorView()).contains("应收冲应付"));
		list.listView.getOnItemClickListener().onItemClick(list.listView, null, 1, 1);
		Activity detail = Screens.next();
		Screens.waitFor(() -> detail.findViewById(R.id.delete_wo).isShown());
		assertTrue(Screens.texts(detail.getWindow().getDecorView()).contains("XSD001"));
		// XSD001 owed 100.00 before this write-off.
		assertTrue(Screens.texts(detail.getWindow().getDecorView()).toString(), Screens.texts(detail.getWindow().getDecorView()).contains("原单欠款：100.00"));
		detail.findViewById(R.id.delete_wo).performClick();
		confirm("确定要作废这条单据么？");
		Screens.waitFor(() -> owed("1", "张三") == 120);
		assertEquals(60, owed("2", "李四"), 0);
	}

	/**
	 * 张三 writes off 80 of XSD001 against the unrelated supplier 王二, then 20 of XSD002 against the
	 * related 李四. The detail must count the 80 as 收回 and the 20 as 抵消. The offset screen shows the
	 * debts before the 20: 张三 120 − 80 = 40 and 李四 60.
	 */
	@Test
	public void anOffsetBetweenARelatedClientAndSupplierAfterAnUnrelatedWriteOffShowsBothDebtsBeforeIt() throws Exception {
		MoneyRulesTest.debts();
		// 张三 writes off 80 against 王二, a supplier it is not related to, then 20 against 李四, its related supplier
		MoneyRulesTest.lua("insert('CP_Supplier_Info', 'SupplierId', {SupplierId = 'g2', SupplierName = '王二', SupplierCode = 'GYS0002', InitAmt = 0, IsDel = 0})"
				+ " update('CP_Supplier_Info', 'SupplierId', {SupplierId = 'g1', RelateId = 'k1'})"
				+ " addSupplierDebt('g2', 80, BusiTypes.BUY, 'buy2', 'JHD002', {BusiDate = '2026-01-08'})");
		writeOff("王二", "XSD001", "JHD002", "80");
		writeOff("李四", "XSD002", "JHD001", "20");
		assertEquals(20, owed("1", "张三"), 0);

		// the debt detail: 增加 120 less 收回 80 (the unrelated write-off), 优惠 0 and 抵消 20 is 应收 20
		BaseTabListActivity contacts = (BaseTabListActivity) MainMenus.open(main, R.id.item_204, "收款");
		Screens.waitFor(() -> rows(contacts.listView0).contains("张三"));
		contacts.listView0.getOnItemClickListener().onItemClick(contacts.listView0, null, 0, 0);
		Activity debtDetail = Screens.next();
		Screens.waitFor(() -> "20.00".equals(((FormEditText) debtDetail.findViewById(R.id.all_amt)).getText()));
		// Each row's texts are joined into one string, so label and amount are checked together,
		// in row order.
		assertEquals("[增加应收欠款, 120.00][收回欠款, 80.00][优惠, 0.00][抵消欠款, 20.00]", java.util.stream.Stream.of(R.id.added_amt, R.id.returned_amt, R.id.preferential_amt, R.id.offset_amt)
				.map(id -> Screens.texts(debtDetail.findViewById(id)).toString()).collect(java.util.stream.Collectors.joining()));
		// the offset of 20: 张三 owed 40 before it, 李四 60
		Screens.waitFor(() -> JoyinWiseApplication.getAppFlag());
		debtDetail.findViewById(R.id.offset_amt).performClick();
		Activity offset = Screens.next();
		Screens.waitFor(() -> ((FormEditText) offset.findViewById(R.id.offset_amt)).getText().startsWith("20"));
		assertEquals("[张三, 40.00, 李四, 60.00]", java.util.Arrays.asList(((TextView) offset.findViewById(R.id.contact_name1)).getText().toString(),
				((TextView) offset.findViewById(R.id.amt1)).getText().toString(), ((TextView) offset.findViewById(R.id.contact_name2)).getText().toString(),
				((TextView) offset.findViewById(R.id.amt2)).getText().toString()).toString());
	}
}
