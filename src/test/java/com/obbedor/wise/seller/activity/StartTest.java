/*
 * Drives the app's launch under Robolectric: each test builds Splash, takes the activity that
 * follows from Screens.waitNext, and checks its type and widgets. The first test builds Splash
 * twice and expects help only on the first build, so something stored during the first run changes
 * where the second launch goes. The second test resets accounts and drops the version table before
 * launching, and expects the same help-then-login pattern. The last test starts the login screen
 * directly by its intent action and checks the toast shown for an empty user name.
 */
package com.obbedor.wise.seller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.obbedor.app.core.db.DbConfig;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.help.HelpActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The program's start: Splash, the help pages on the first run only, then the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartShowsHelpThenLoginAndSecondStartGoesToLogin() throws Exception {
		Robolectric.buildActivity(Splash.class).setup();
		Activity help = Screens.waitNext();
		assertTrue(help instanceof HelpActivity);
		ViewPager pager = (ViewPager) help.findViewById(R.id.helpPager);
		// Jumps to the last help page (count minus one, so index 3 when there are 4 pages).
		// iv_start is looked up only after waiting, because it may not be in the view tree until
		// that page is built.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		Screens.waitFor(() -> help.findViewById(R.id.iv_start) != null);
		help.findViewById(R.id.iv_start).performClick();
		Activity login = Screens.waitNext();
		assertTrue(login instanceof LoginActivity);
		assertTrue(login.findViewById(R.id.phoneNum).isShown());
		assertTrue(login.findViewById(R.id.password).isShown());
		assertTrue(Screens.texts(login.getWindow().getDecorView()).contains("登录"));

		// Second launch in the same test: help is not shown again, so the next activity must
		// already be the login screen.
		Robolectric.buildActivity(Splash.class).setup();
		assertTrue(Screens.waitNext() instanceof LoginActivity);
	}

	@Test
	public void aSystemDatabaseWithoutTheVersionTableStartsAtFirstAndLaterStarts() throws Exception {
		Accounts.reset();
		// Drops the version table while Splash has not yet run in this test, so the launch must
		// cope with the table being gone.
		DbConfig.execSQL("drop table databasevertion");
		Robolectric.buildActivity(Splash.class).setup();
		assertTrue(Screens.waitNext() instanceof HelpActivity);
		Robolectric.buildActivity(Splash.class).setup();
		assertTrue(Screens.waitNext() instanceof LoginActivity);
	}

	@Test
	public void loginWithEmptyUserNameIsRefused() throws Exception {
		Activity login = Screens.start(com.obbedor.app.core.common.IntentActions.START_ACTION);
		((EditText) login.findViewById(R.id.phoneNum)).setText("");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入用户名/手机号/邮箱", Screens.lastToast());
	}
}
