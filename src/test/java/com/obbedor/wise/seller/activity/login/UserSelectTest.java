/*
 * Tests switching between users saved on the device: picking a second registered user from the
 * user list, and logging in by a drawn pattern instead of a password. choose walks the list
 * adapter, whose items are maps keyed by login_name, and taps the matching row. It is used both on
 * the list the login screen opens for a result and on a list started directly by its action.
 * Patterns are written with PatternPasswordStore under the user's id from sys_local_user, then
 * drawn through the listener that Accounts.patternDrawnOn returns. The last test restarts the app
 * from Splash and checks which user its pattern screen opens on.
 */
package com.obbedor.wise.seller.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.Splash;
import com.obbedor.wise.seller.activity.help.HelpActivity;
import com.obbedor.wise.seller.activity.main.MainActivity;
import com.obbedor.wise.seller.views.LockPatternView;
import com.obbedor.wise.seller.views.PatternPasswordStore;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Two users saved on the device: choosing the other one to log in, and logging in with a pattern. */
@RunWith(RobolectricTestRunner.class)
public class UserSelectTest {

	/** Taps the row of the user named loginName in a user list. */
	static void choose(Activity screen, String loginName) {
		ListView list = (ListView) screen.findViewById(R.id.user_list);
		// Every row whose login_name matches is clicked, not just the first, and a name not in the
		// list clicks nothing. Passing the row view from getView, with position and id both i,
		// makes the list run its item click listener as a tap would.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (loginName.equals(((Map) list.getAdapter().getItem(i)).get("login_name")))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	@Test
	public void chooseTheOtherSavedUserAndLogIn() throws Exception {
		Accounts.reset();
		String first = Accounts.newPhone(), second = Accounts.newPhone();
		Accounts.register(first, Accounts.PASSWORD);
		Accounts.register(second, Accounts.PASSWORD);
		// Both users log in online once, so both are saved on the device; the login screen then
		// opens on the last one, second.
		assertTrue(Accounts.login(Accounts.loginScreen(), first, Accounts.PASSWORD) instanceof MainActivity);
		assertTrue(Accounts.login(Accounts.loginScreen(), second, Accounts.PASSWORD) instanceof MainActivity);

		LoginActivity login = Accounts.loginScreen();
		assertEquals(second, ((EditText) login.findViewById(R.id.phoneNum)).getText().toString());
		login.findViewById(R.id.more_user).performClick();
		// The more-users button starts the user list for a result, and the shadow records that
		// request. The next line takes the next started intent off the application's queue, so
		// later checks do not see it.
		ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Robolectric does not launch the requested screen, so it is started from a copy of the
		// requested intent.
		Activity select = Screens.start(new Intent(asked.intent));
		choose(select, first);
		// Tapping a row finishes the list screen with a result.
		assertTrue(select.isFinishing());
		// The result is handed back to the login screen by hand, under the request's intent, and
		// the login screen then fills the phone field with the chosen user.
		shadowOf(login).receiveResult(asked.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals(first, ((EditText) login.findViewById(R.id.phoneNum)).getText().toString());

		((EditText) login.findViewById(R.id.password)).setText(Accounts.PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		assertTrue(Screens.waitNext() instanceof MainActivity);
	}

	@Test
	public void setAPatternAndLogInWithIt() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		String phone = com.obbedor.app.core.model.AppSession.getInstance().getLoginName();
		String userId = DbConfig.queryFirstRow("select id from sys_local_user where login_name = ?", new String[] { phone }).getString("id");
		byte[] pattern = { 0, 1, 2, 5, 8 };
		// what the pattern setting screen stores
		PatternPasswordStore store = new PatternPasswordStore(main);
		// Both the pattern and the value 1 are stored under this user's local id.
		store.savePattern(pattern, userId);
		store.save(1, userId);

		// The account set id is kept before another account logs in, so its CP_SOB row can be
		// checked once this user is back in by pattern.
		String sobId = com.obbedor.app.core.model.AppSession.getInstance().getSobId();
		// another account logs in on the device in between
		String other = Accounts.newPhone();
		Accounts.register(other, Accounts.PASSWORD);
		assertTrue(Accounts.login(Accounts.loginScreen(), other, Accounts.PASSWORD) instanceof MainActivity);

		// Choosing a user from the directly started list opens the pattern screen, not the
		// password login, because that user has a pattern saved.
		Activity users = Screens.start(IntentActions.USER_SELECT);
		choose(users, phone);
		Activity pic = Screens.next();
		assertTrue(pic instanceof PicLoginActivity);
		LockPatternView.OnPatternListener drawn = Accounts.patternDrawnOn(pic);

		// A three-cell pattern different from the stored one is refused with the wrong-password
		// dialog, and the stored pattern then opens the main screen.
		drawn.onPatternDetected(new byte[] { 0, 3, 6 });
		Screens.waitFor(() -> Screens.lastDialog().contains("用户名或者密码错误"));
		drawn.onPatternDetected(pattern);
		assertTrue(Screens.waitNext() instanceof MainActivity);
		assertEquals(1, DBHelper.queryJSONArray("select SOBId from CP_SOB where SOBId = ?", new String[] { sobId }).length());
	}

	@Test
	public void theSecondAccountsPatternLoginOwnsTheNextStartsPatternScreen() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		String first = com.obbedor.app.core.model.AppSession.getInstance().getLoginName(), second = Accounts.newPhone();
		Accounts.register(second, Accounts.PASSWORD);
		assertTrue(Accounts.login(Accounts.loginScreen(), second, Accounts.PASSWORD) instanceof MainActivity);
		// The pattern belongs to the second account and is saved after that account's password
		// login.
		String userId = DbConfig.queryFirstRow("select id from sys_local_user where login_name = ?", new String[] { second }).getString("id");
		byte[] pattern = { 0, 4, 8 };
		new PatternPasswordStore(main).savePattern(pattern, userId);
		new PatternPasswordStore(main).save(1, userId);
		// the first account logs in by its password again, then the second by its pattern
		assertTrue(Accounts.login(Accounts.loginScreen(), first, Accounts.PASSWORD) instanceof MainActivity);
		choose(Screens.start(IntentActions.USER_SELECT), second);
		Accounts.patternDrawnOn(Screens.next()).onPatternDetected(pattern);
		assertTrue(Screens.waitNext() instanceof MainActivity);

		// the app's next start (its help pages seen before)
		Accounts.reset();
		// Reset models a new start of the app. The help-seen flag is keyed by the device id, so
		// writing it skips the help pages and Splash goes on to the login screen.
		RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.PREFS_NAME, 0).edit()
				.putBoolean(HelpActivity.isFirstExtra + ToastUtil.getDeviceId(main), true).commit();
		Robolectric.buildActivity(Splash.class).setup();
		PicLoginActivity pic = (PicLoginActivity) Screens.waitNext();
		// The pattern screen opens on the second account, the one whose pattern login was last.
		assertEquals(second, ((TextView) pic.findViewById(R.id.login_name)).getText().toString());
	}
}
