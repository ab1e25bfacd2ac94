package com.obbedor.wise.seller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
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

	private static void longPress(ListView rows, int position) {
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, position, position);
	}

	private static void confirmLatestDialog() {
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
		assertTrue(Screens.lastDialog(), Screens.lastDialog().contains("转出账户和转入账户不能为同一账户！"));

		((DropDownView) save.findViewById(R.id.in_account)).setSelectedValue("a2", "银行");
		save.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> save.isFinishing());
		assertEquals(60, MoneyRulesTest.balance("a1"), 0);
		assertEquals(40, MoneyRulesTest.balance("a2"), 0);

		Activity list = Screens.start(new Intent("com.obbedor.wise.seller.action.AccountTransferListActivity"));
		Screens.waitFor(() -> Screens.texts(list.getWindow().getDecorView()).contains("现金 → 银行"));
		longPress(((BaseListActivity) list).listView, 1);
		assertTrue(Screens.lastDialog().contains("确定要作废选中的转账记录吗？"));
		confirmLatestDialog();
		Screens.waitFor(() -> MoneyRulesTest.balance("a2") == 0);
		assertEquals(100, MoneyRulesTest.balance("a1"), 0);
		Screens.waitFor(() -> Screens.texts(list.getWindow().getDecorView()).toString().contains("已作废"));
	}
}
