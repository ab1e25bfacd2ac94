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
}
