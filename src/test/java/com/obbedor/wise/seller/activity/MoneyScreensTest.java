package com.obbedor.wise.seller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.financialmanagement.IncomeAndPaySaveActivity;
import com.obbedor.wise.seller.activity.financialmanagement.ReceiveAddActivity;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.localdb.MoneyRulesTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The money jobs through their screens, as a user works them. */
@RunWith(RobolectricTestRunner.class)
public class MoneyScreensTest {

	@Before
	public void openAccount() throws Exception {
		MoneyRulesTest.open();
	}

	/** Whether a dialog holding this text was shown. */
	private static boolean shown(String text) {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d.getWindow() != null && String.join("|", Screens.texts(d.getWindow().getDecorView())).contains(text))
				return true;
		return false;
	}

	/** Lets the screen finish what it started (its first loads) for half a second. */
	private static void settle() throws Exception {
		long end = System.currentTimeMillis() + 500;
		Screens.waitFor(() -> System.currentTimeMillis() > end);
	}

	/** The texts of a list's rows, as its adapter draws them. */
	private static java.util.List<String> rows(ListView list) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		if (list == null || list.getAdapter() == null)
			return out;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.addAll(Screens.texts(list.getAdapter().getView(i, null, list)));
		return out;
	}

	private static void longPress(ListView rows, int position) {
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, position, position);
	}

	/** Presses 确定 on the dialog that asks this. */
	private static void confirm(String question) {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && String.join("|", Screens.texts(d.getWindow().getDecorView())).contains(question)) {
				((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				return;
			}
		throw new AssertionError("no dialog: " + question);
	}

	@Test
	public void transferBetweenTwoAccountsThenVoidItFromTheList() throws Exception {
		Activity save = Screens.start(IntentActions.ACCOUNT_TRANSFER_DETAIL);
		Screens.waitFor(() -> true);
		((DropDownView) save.findViewById(R.id.out_account)).setSelectedValue("a1", "现金");
		((DropDownView) save.findViewById(R.id.in_account)).setSelectedValue("a1", "现金");
		((FormEditText) save.findViewById(R.id.tranAmt)).setText("40");
		((DropDownView) save.findViewById(R.id.tranUser)).setSelectedValue("u1", "店长");
		save.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> true);
		assertTrue(shown("转出账户和转入账户不能为同一账户！"));

		((DropDownView) save.findViewById(R.id.in_account)).setSelectedValue("a2", "银行");
		save.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> save.isFinishing());
		assertEquals(60, MoneyRulesTest.balance("a1"), 0);
		assertEquals(40, MoneyRulesTest.balance("a2"), 0);

		Activity list = Screens.start(new Intent("com.obbedor.wise.seller.action.AccountTransferListActivity"));
		Screens.waitFor(() -> Screens.texts(list.getWindow().getDecorView()).contains("现金 → 银行"));
		longPress(((BaseListActivity) list).listView, 1);
		confirm("确定要作废选中的转账记录吗？");
		Screens.waitFor(() -> MoneyRulesTest.balance("a2") == 0);
		assertEquals(100, MoneyRulesTest.balance("a1"), 0);
		Screens.waitFor(() -> Screens.texts(list.getWindow().getDecorView()).toString().contains("已作废"));
	}

	@Test
	public void addASpendingProjectThenSpendOnItAndVoidTheRecord() throws Exception {
		Activity project = Screens.start(new Intent(IntentActions.INCOME_AND_PAY_PROJECT_SAVE).putExtra("is_in", false).putExtra("Id", ""));
		Screens.waitFor(() -> true);
		project.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> true);
		assertTrue(shown("请输入账目类型"));
		((FormEditText) project.findViewById(R.id.projectName)).setText("房租");
		project.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> project.isFinishing());
		Activity projects = Screens.start("com.obbedor.wise.seller.action.IncomeAndPayProjectListActivity");
		Screens.waitFor(() -> rows(((BaseTabListActivity) projects).listView0).contains("销售收款"));
		settle();
		projects.findViewById(R.id.out_btn).performClick();
		Screens.waitFor(() -> rows(((BaseTabListActivity) projects).listView1).contains("房租"));
		String rent = com.obbedor.app.core.db.DBHelper.queryJSONObject("select ProjectId from CP_InComeAndPay_Project where ProjectName='房租'", null).getString("ProjectId");

		IncomeAndPaySaveActivity spend = (IncomeAndPaySaveActivity) Screens.start(new Intent(IntentActions.ACTION_RUNNING_ACCOUNT_DETAIL).putExtra("is_in", false));
		Screens.waitFor(() -> true);
		spend.onActivityResult(IncomeAndPaySaveActivity.REQUEST_PROJECT, 1, new Intent().putExtra("SelectedId", rent).putExtra("Name", "房租"));
		spend.onActivityResult(IncomeAndPaySaveActivity.REQUEST_BANK_ACCOUNT, 1, new Intent().putExtra("Id", "a1").putExtra("Name", "现金").putExtra("BranchId", ""));
		spend.onActivityResult(IncomeAndPaySaveActivity.REQUEST_OPERATOR, 1, new Intent().putExtra("Id", "u1").putExtra("Name", "店长"));
		((FormEditText) spend.findViewById(R.id.amt)).setText("30");
		spend.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> spend.isFinishing());
		assertEquals(70, MoneyRulesTest.balance("a1"), 0);

		Activity list = Screens.start("com.obbedor.wise.seller.action.IncomeAndPayListActivity");
		settle();
		list.findViewById(R.id.out_btn).performClick();
		Screens.waitFor(() -> rows(((BaseTabListActivity) list).listView1).contains("房租"));
		ListView records = ((BaseTabListActivity) list).listView1;
		records.getOnItemClickListener().onItemClick(records, null, 1, 1);
		Activity detail = Screens.next();
		Screens.waitFor(() -> detail.findViewById(R.id.delete).isShown());
		assertEquals("房租", ((FormEditText) detail.findViewById(R.id.projectName_detail)).getText());
		detail.findViewById(R.id.delete).performClick();
		confirm("确定要作废这条单据么？");
		Screens.waitFor(() -> com.obbedor.app.core.db.DBHelper.queryJSONObject("select WriteBack from CP_InComeAndPay where ProjectId='" + rent + "' and CapitalAmt > 0", null).getInt("WriteBack") == 1);
	}

	private static double owed(String name) throws Exception {
		return new com.obbedor.wise.seller.localdb.FundsFlowLDBusiness().queryReceivePayReceiveAmt(
				new org.json.JSONObject().put("CSName", name).put("Type", "1")).getJSONObject("Data").getDouble("receivables");
	}

	@Test
	public void receiveFromAClientAgainstItsOverdueBillThenVoidTheReceipt() throws Exception {
		MoneyRulesTest.debts();
		Activity clients = Screens.start("com.obbedor.wise.seller.action.ReceivePayListActivity");
		Screens.waitFor(() -> rows(((BaseTabListActivity) clients).listView0).contains("张三"));
		assertTrue(rows(((BaseTabListActivity) clients).listView0).contains("120"));

		Activity overdue = Screens.start(new Intent("com.obbedor.wise.seller.action.OverdueListActivity").putExtra("ContactId", "k1")
				.putExtra("ContactName", "张三").putExtra("BranchId", "").putExtra("AccountPeriodDate", "2026-01-31").putExtra("OverdueDay", 30));
		try { Screens.waitFor(() -> Screens.texts(overdue.getWindow().getDecorView()).contains("XSD001")); }
		catch (AssertionError e) { throw new AssertionError(((BaseListActivity) overdue).dataList + " " + Screens.texts(overdue.getWindow().getDecorView()) + ShadowDialog.getShownDialogs().size()); }
		assertTrue(!Screens.texts(overdue.getWindow().getDecorView()).contains("XSD002"));
		overdue.findViewById(R.id.btnRightFirst).performClick();
		ReceiveAddActivity receipt = (ReceiveAddActivity) Screens.next();
		Screens.waitFor(() -> "已选择 2 张单据".equals(((android.widget.TextView) receipt.findViewById(R.id.tv_bill_two_tip)).getText().toString()));
		((FormEditText) receipt.findViewById(R.id.receive_money)).setText("120");
		receipt.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> true);
		assertTrue(shown("请选择门店"));
		receipt.onActivityResult(2, 0, new Intent().putExtra("Id", "a1").putExtra("Name", "现金").putExtra("BranchId", "b1"));
		receipt.onActivityResult(3, 0, new Intent().putExtra("Id", "u1").putExtra("Name", "店长"));
		receipt.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> owed("张三") == 0);
		assertEquals(220, MoneyRulesTest.balance("a1"), 0);

		String receiveId = com.obbedor.app.core.db.DBHelper.queryJSONObject("select ReceiveId from CP_Client_Receive where BusiType=5", null).getString("ReceiveId");
		Activity shown = Screens.start(new Intent(IntentActions.BUSINESS_DETAIL).putExtra("BusiId", receiveId).putExtra("WriteBack", "0").putExtra("is_pay", false));
		Screens.waitFor(() -> shown.findViewById(R.id.delete).isShown());
		shown.findViewById(R.id.delete).performClick();
		confirm("确定要作废这条单据么？");
		Screens.waitFor(() -> owed("张三") == 120);
	}

	@Test
	public void theRunningAccountListsEachMoneyMoveAndShowsItsCapitalDetail() throws Exception {
		new com.obbedor.wise.seller.localdb.BankAccountLDBusiness().saveAccountTran(new org.json.JSONObject().put("OutAccountId", "a1")
				.put("InAccountId", "a2").put("TranAmt", "40"));
		Activity running = Screens.start("com.obbedor.wise.seller.action.RunningListActivity");
		Screens.waitFor(() -> rows(((BaseTabListActivity) running).listView0).contains("转账"));
		assertTrue(rows(((BaseTabListActivity) running).listView0).contains("+40"));
		assertTrue(rows(((BaseTabListActivity) running).listView0).contains("-40"));

		String busiId = com.obbedor.app.core.db.DBHelper.queryJSONObject("select Id from CP_Account_Tran", null).getString("Id");
		Activity detail = Screens.start(new Intent("com.obbedor.wise.seller.action.CapitalDetailActivity").putExtra("BusiId", busiId));
		Screens.waitFor(() -> "转账".equals(((android.widget.TextView) detail.findViewById(R.id.busiName)).getText().toString()));
		assertEquals("40.00元", ((FormEditText) detail.findViewById(R.id.in_out_amt)).getText());
	}

	private static double owedBy(String type, String name) throws Exception {
		return new com.obbedor.wise.seller.localdb.FundsFlowLDBusiness().queryReceivePayReceiveAmt(new org.json.JSONObject()
				.put("CSName", name).put("Type", type)).getJSONObject("Data").getDouble("1".equals(type) ? "receivables" : "payables");
	}

	/** Picks the bill of that number in the bill picker the write-off opened, and hands the pick back under requestCode. */
	private static void pickBill(com.obbedor.wise.seller.activity.clearance.ClearanceAddActivity clearance, int addButton, int requestCode, String billNo) throws Exception {
		clearance.findViewById(addButton).performClick();
		Activity picker = Screens.next();
		ListView bills = ((BaseListActivity) picker).listView;
		Screens.waitFor(() -> rows(bills).contains(billNo));
		bills.getOnItemClickListener().onItemClick(bills, null, 1, 1);
		picker.findViewById(R.id.btnRightFirst).performClick();
		clearance.onActivityResult(requestCode, 1, org.robolectric.Shadows.shadowOf(picker).getResultIntent());
	}

	@Test
	public void writeOffAClientsReceivableAgainstItsPayableThenVoidIt() throws Exception {
		MoneyRulesTest.debts();
		com.obbedor.wise.seller.activity.clearance.ClearanceAddActivity add = (com.obbedor.wise.seller.activity.clearance.ClearanceAddActivity)
				Screens.start(IntentActions.a_Cleance);
		Screens.waitFor(() -> true);
		add.onActivityResult(18, 30, new Intent().putExtra("Id", "2").putExtra("Name", "应收冲应付"));
		((com.obbedor.app.core.views.FormCanEditSpinner) add.findViewById(R.id.csId)).setSelectedItem("k1", "张三");
		((com.obbedor.app.core.views.FormCanEditSpinner) add.findViewById(R.id.supplierId_two)).setSelectedItem("g1", "李四");
		add.onActivityResult(3, 0, new Intent().putExtra("Id", "u1").putExtra("Name", "店长"));
		pickBill(add, R.id.add_bill_one, 15, "XSD001");
		pickBill(add, R.id.add_bill_two, 20, "JHD001");
		add.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> true);
		assertTrue(shown("核销金额合计必须相等"));
		((android.widget.EditText) add.findViewById(R.id.listViewOne).findViewById(R.id.et_nowwoAmt)).setText("60");
		add.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> owedBy("2", "李四") == 0);
		assertEquals(60, owedBy("1", "张三"), 0);

		Activity list = Screens.start("com.obbedor.wise.seller.action.ClearanceListActivity");
		Screens.waitFor(() -> Screens.texts(list.getWindow().getDecorView()).contains("应收冲应付"));
		String woId = com.obbedor.app.core.db.DBHelper.queryJSONObject("select BusiId from CP_Client_Receive where BusiType=10", null).getString("BusiId");
		Activity detail = Screens.start(new Intent("com.obbedor.wise.seller.action.ClearanceDetailActivity").putExtra("WOId", woId));
		Screens.waitFor(() -> detail.findViewById(R.id.delete_wo).isShown());
		assertTrue(Screens.texts(detail.getWindow().getDecorView()).contains("XSD001"));
		detail.findViewById(R.id.delete_wo).performClick();
		confirm("确定要作废这条单据么？");
		Screens.waitFor(() -> owedBy("1", "张三") == 120);
		assertEquals(60, owedBy("2", "李四"), 0);
	}
}
