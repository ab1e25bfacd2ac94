/*
 * Drives the login screen under Robolectric through the shared Accounts and Screens helpers, then
 * checks the outcome in the app's databases, the session and the dialog or toast shown. Each test
 * starts from Accounts.reset or Accounts.registerAndLogin, registers a phone number, enters a
 * password and asserts which screen follows. A login that succeeds is recognised by the helper
 * returning a MainActivity, and a refused one by null plus the message text. The offline tests
 * stop the server or clear the network, so the login must succeed from the sys_local_user record
 * that an earlier online login left behind.
 */
package com.obbedor.wise.seller.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logging in: right, wrong and empty password, and the local login when the server is out of reach. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void rightPasswordOpensTheMainScreenWithTheAccountsFirstRows() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		assertNotNull(main);
		// Waiting for the sale quick menu's text lets the main screen finish loading before the
		// database is queried.
		Screens.waitFor(() -> Screens.texts(main.getWindow().getDecorView()).contains("销售单"));
		String sobId = AppSession.getInstance().getSobId();
		// The session's account set id keys the following queries, so they see only rows this
		// registration wrote: the set's state, the user row, the default warehouse and the first
		// operation log entry.
		assertEquals(1, DBHelper.queryJSONArray("select SOBState from CP_SOB where SOBId = ?", new String[] { sobId }).getJSONObject(0).getInt("SOBState"));
		assertEquals(1, DBHelper.queryJSONArray("select UserId from CP_Sys_User where UserId = ?", new String[] { AppSession.getInstance().getUserId() }).length());
		assertEquals("默认仓库", DBHelper.queryJSONArray("select WarehouseName from cp_warehouse where SOBId = ? and IsDefault = 1", new String[] { sobId }).getJSONObject(0).getString("WarehouseName"));
		JSONObject log = DBHelper.queryJSONArray("select OperateDesc from CP_UserOperateLog where SOBId = ?", new String[] { sobId }).getJSONObject(0);
		assertEquals("登录", log.getString("OperateDesc"));
		// The local user row in the config database is what the offline logins in the later tests
		// log in against.
		assertNotNull(DbConfig.queryFirstRow("select id from sys_local_user where login_name = ?", new String[] { AppSession.getInstance().getLoginName() }));
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
		Accounts.reset();
		String phone = Accounts.newPhone();
		// The account exists on the server, so the refusal comes from the password check, and the
		// dialog carries the server's own message.
		Accounts.register(phone, Accounts.PASSWORD);
		assertNull(Accounts.login(Accounts.loginScreen(), phone, "wrong123"));
		assertTrue(Screens.lastDialog(), Screens.lastDialog().contains("用户名或者密码错误，请重新输入"));
	}

	@Test
	public void anExpiredAccountIsStoppedAtTheLogin() throws Exception {
		Accounts.reset();
		String phone = Accounts.newPhone();
		// The property is set only around the registration, so the account is created already past
		// its trial. It is cleared in finally so that a failing registration cannot leak it into
		// later tests in the same JVM.
		System.setProperty("standin.trialDays", "-1");
		try {
			Accounts.register(phone, Accounts.PASSWORD);
		} finally {
			System.clearProperty("standin.trialDays");
		}
		LoginActivity login = Accounts.loginScreen();
		((android.widget.EditText) login.findViewById(R.id.phoneNum)).setText(phone);
		((android.widget.EditText) login.findViewById(R.id.password)).setText(Accounts.PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		Screens.waitFor(() -> String.valueOf(Screens.lastDialog()).contains("到期，请续费后使用"));
		// No activity may have been started, because the expiry dialog takes the place of the move
		// to the main screen, and the session is marked timed out.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(AppSession.getInstance().isTimeout());
	}

	@Test
	public void emptyPasswordIsRefused() throws Exception {
		Accounts.reset();
		LoginActivity login = Accounts.loginScreen();
		// The phone number is never registered, so the refusal comes from the empty field alone,
		// and it is shown as a toast rather than a dialog.
		assertNull(Accounts.login(login, Accounts.newPhone(), ""));
		assertEquals("请输入登录密码", Screens.lastToast());
	}

	@Test
	public void withTheServerStoppedTheLocalUserLogsIn() throws Exception {
		Accounts.registerAndLogin();
		String phone = AppSession.getInstance().getLoginName();
		Accounts.stopServer();
		// With the server stopped, the wrong password is still refused against the local record,
		// and the right one still opens the main screen.
		assertNull(Accounts.login(Accounts.loginScreen(), phone, "wrong123"));
		assertTrue(Screens.lastDialog(), Screens.lastDialog().contains("用户名或者密码错误"));
		assertTrue(Accounts.login(Accounts.loginScreen(), phone, Accounts.PASSWORD) instanceof MainActivity);

		// and without a network at all
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network models a device with no connection at all, and the local login
		// must still succeed.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(Accounts.login(Accounts.loginScreen(), phone, Accounts.PASSWORD) instanceof MainActivity);
	}

	@Test
	public void aPasswordTypedWithSpacesAroundItAlsoLogsInLocally() throws Exception {
		Accounts.reset();
		String phone = Accounts.newPhone();
		Accounts.register(phone, Accounts.PASSWORD);
		// The online login accepts the password with spaces around it. The second login, made with
		// the server stopped, shows that the local record also matches the password typed without
		// them.
		assertTrue(Accounts.login(Accounts.loginScreen(), phone, " " + Accounts.PASSWORD + " ") instanceof MainActivity);
		Accounts.stopServer();
		assertTrue(Accounts.login(Accounts.loginScreen(), phone, Accounts.PASSWORD) instanceof MainActivity);
	}

	@Test
	public void theDemoAccountButtonLogsIntoTheDemoAccount() throws Exception {
		Accounts.reset();
		// The demo account button needs no phone or password; the session then carries the demo
		// login name.
		Accounts.loginScreen().findViewById(R.id.btn_qq_login).performClick();
		assertTrue(Screens.waitNext() instanceof MainActivity);
		Screens.waitFor(() -> Screens.lastDialog().contains("你当前使用的是演示账户"));
		assertEquals("演示账号", AppSession.getInstance().getLoginName());
	}
}
