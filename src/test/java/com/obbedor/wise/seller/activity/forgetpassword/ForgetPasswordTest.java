/*
 * Takes the password-reset screen end to end: a new phone is registered, a reset code is
 * requested, a wrong code is refused, and the code StandInServer recorded for that phone is
 * accepted, after which the new password logs in.
 */
package com.obbedor.wise.seller.activity.forgetpassword;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.views.CustomEditText;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** Resetting a forgotten password with the code the server sent. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {

	/**
	 * Types the code and puts the same password in both password fields, so a mismatch between
	 * them can't be why a save is refused, then presses btnRightFirst to submit.
	 */
	static void fill(Activity reset, String code, String password) {
		((EditText) reset.findViewById(R.id.veri_code)).setText(code);
		((CustomEditText) reset.findViewById(R.id.password)).setText(password);
		((CustomEditText) reset.findViewById(R.id.re_password)).setText(password);
		reset.findViewById(R.id.btnRightFirst).performClick();
	}

	@Test
	public void resetWithTheSentCodeThenLogInWithTheNewPassword() throws Exception {
		Accounts.reset();
		String phone = Accounts.newPhone();
		Accounts.register(phone, Accounts.PASSWORD);
		Activity reset = Screens.start(IntentActions.FORGET_PASSWORD);
		((CustomEditText) reset.findViewById(R.id.phone_num)).setText(phone);
		reset.findViewById(R.id.get_veri_code_btn).performClick();
		// The request button turning disabled marks the code request as made, and
		// StandInServer.code is read only after that.
		Screens.waitFor(() -> !reset.findViewById(R.id.get_veri_code_btn).isEnabled());

		// The typed code always differs from the one sent: "111111" if the sent code is "000000",
		// otherwise "000000".
		fill(reset, "000000".equals(StandInServer.code("reset", phone)) ? "111111" : "000000", "new123456");
		Screens.waitFor(() -> Screens.lastDialog().contains("验证码错误"));

		fill(reset, StandInServer.code("reset", phone), "new123456");
		// The right code leads on to LoginActivity, and logging in there with new123456 reaches
		// MainActivity.
		assertTrue(Screens.waitNext() instanceof LoginActivity);
		assertTrue(Accounts.login(Accounts.loginScreen(), phone, "new123456") instanceof MainActivity);
	}
}
