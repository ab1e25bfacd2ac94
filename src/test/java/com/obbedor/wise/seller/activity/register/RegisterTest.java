package com.obbedor.wise.seller.activity.register;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.views.CustomEditText;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** Registering through the register screens, by phone and by e-mail; a phone registers once. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/** Fills the first register screen and taps 下一步; the code screen it opens, or null. */
	static Activity fillForm(String account) throws Exception {
		Activity form = Screens.start(IntentActions.REGISTER);
		((CustomEditText) form.findViewById(R.id.phoneNum)).setText(account);
		((CustomEditText) form.findViewById(R.id.LoginPassword)).setText(Accounts.PASSWORD);
		((CustomEditText) form.findViewById(R.id.ReLoginPassword)).setText(Accounts.PASSWORD);
		((CustomEditText) form.findViewById(R.id.contactName)).setText("测试商户");
		// the industry picker answers
		((RegisterActivity) form).onActivityResult(1, 1, new Intent().putExtra("SelectedId", "01").putExtra("Name", "服装鞋帽"));
		form.findViewById(R.id.btnRightFirst).performClick();
		try {
			return Screens.waitNext();
		} catch (AssertionError none) {
			return null;
		}
	}

	/** Types the code the stand-in sent and taps 下一步; the screen that follows. */
	static Activity enterCode(Activity codeScreen, String account) throws Exception {
		((EditText) codeScreen.findViewById(R.id.veri_code)).setText(StandInServer.code("register", account));
		codeScreen.findViewById(R.id.btnRightFirst).performClick();
		return Screens.waitNext();
	}

	@Test
	public void registerByPhoneThenLogsIn() throws Exception {
		Accounts.reset();
		String phone = Accounts.newPhone();
		Activity code = fillForm(phone);
		assertTrue(code instanceof RegisterPhoneActivity);
		enterCode(code, phone);
		// the login screen logs in with the new account at once
		assertTrue(Screens.waitNext() instanceof MainActivity);

		Accounts.reset();
		assertTrue(fillForm(phone) == null);
		assertTrue(Screens.lastDialog(), Screens.lastDialog().contains("该手机号已注册"));
	}

	@Test
	public void registerByEmail() throws Exception {
		Accounts.reset();
		String mail = "shop" + Accounts.newPhone() + "@qq.com";
		Activity code = fillForm(mail);
		assertTrue(code instanceof RegisterEmailActivity);
		enterCode(code, mail);
		assertTrue(Screens.waitNext() instanceof MainActivity);
	}
}
