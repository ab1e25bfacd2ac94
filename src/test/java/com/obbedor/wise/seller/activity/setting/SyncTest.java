/*
 * Tests the app's data sync end to end under Robolectric. The first test writes two products
 * locally, pushes them up through the sliding-menu sync screen, deletes every local database, logs
 * the same account in again and expects a second sync to bring the rows back. The second test
 * starts a sync, swaps the server URL before the service runs, and expects the error toast.
 * Robolectric only records a started service and does not run it, so the shared helper
 * syncFromMenu builds UpDateDataIntentService and runs its handler on the test thread;
 * SendBillTest calls the helper too.
 */
package com.obbedor.wise.seller.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.service.UpDateDataIntentService;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.main.MainActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 同步数据: the local changes go up to the server, and a fresh install of the same account gets them down. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/** Opens 同步数据 from the sliding menu, taps 立即同步 and runs the sync service it starts. */
	public static void syncFromMenu(MainActivity main) throws Exception {
		// The sync menu item opens UpdateDBActivity, and Screens.waitNext hands back that screen
		// so its sync button can be pressed.
		main.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_sys).performClick();
		UpdateDBActivity sync = (UpdateDBActivity) Screens.waitNext();
		sync.findViewById(R.id.btnSyn).performClick();
		Intent started;
		// Drains the shadow's queue of started services, discarding other intents. It stops at the
		// first intent for the sync service or when the queue is empty.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& !UpDateDataIntentService.class.getName().equals(started.getComponent().getClassName()))
			;
		// The service is built with the intent it was started with and created, so its onCreate
		// has run before the intent is handled.
		IntentService service = Robolectric.buildService(UpDateDataIntentService.class, started).create().get();
		// onHandleIntent is protected, so it is reached by reflection. Calling it runs the whole
		// sync before the helper returns, and any exception arrives wrapped in an
		// InvocationTargetException.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, started);
	}

	/**
	 * Reads one product's name from the local database. The fresh-install check expects a null
	 * result when no row has that id.
	 */
	static JSONObject product(String id) {
		return DBHelper.queryJSONObject("select ProductName from CP_Product_Info where ProductId = '" + id + "'", null);
	}

	@Test
	public void changesGoUpAndComeDownIntoAFreshInstall() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		String phone = AppSession.getInstance().getLoginName();
		// Rows inserted straight by SQL bypass the screens, and the sync is then expected to find
		// them as offline data.
		DBHelper.exeSQL("INSERT INTO CP_Product_Info (ProductId,ProductCode,ProductName,ProductUnit,IsDel) VALUES ( 'sync1','SP101','同步商品一','个',0 )");
		DBHelper.exeSQL("INSERT INTO CP_Product_Info (ProductId,ProductCode,ProductName,ProductUnit,IsDel) VALUES ( 'sync2','SP102','同步商品二','箱',0 )");
		syncFromMenu(main);
		// A zero offline count after the sync means both inserts were sent up.
		assertEquals(0, DBHelper.getOffLineDataCount());

		// a fresh install: the app's files are gone, the same account logs in again
		Accounts.reset();
		// Connections are closed before the files are deleted, and both the .db files in the files
		// directory and every database the context lists are removed, so no local copy survives.
		DBHelper.clearDB();
		DbConfig.closeAll(RuntimeEnvironment.getApplication());
		for (File f : RuntimeEnvironment.getApplication().getFilesDir().listFiles())
			if (f.getName().endsWith(".db"))
				f.delete();
		for (String name : RuntimeEnvironment.getApplication().databaseList())
			RuntimeEnvironment.getApplication().deleteDatabase(name);
		Accounts.reset();
		// The phone number was saved before the reset because it is needed for this second login.
		MainActivity again = (MainActivity) Accounts.login(Accounts.loginScreen(), phone, Accounts.PASSWORD);
		// Proves the product is really gone locally, so the names found after the next sync can
		// only have come from the server.
		assertNull(product("sync1"));
		syncFromMenu(again);
		assertEquals("同步商品一", product("sync1").getString("ProductName"));
		assertEquals("同步商品二", product("sync2").getString("ProductName"));
	}

	@Test
	public void aSyncThatLosesTheServerEndsWithAnError() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		main.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_sys).performClick();
		UpdateDBActivity sync = (UpdateDBActivity) Screens.waitNext();
		sync.findViewById(R.id.btnSyn).performClick();
		Intent started;
		// Unlike the helper's loop, this one has no null check and relies on the sync service's
		// intent being in the queue.
		while (!UpDateDataIntentService.class.getName().equals((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent().getClassName()))
			;
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// the server is gone once the sync has started: nothing answers the upload
		String server = AppConstants.SERVER_URL;
		// The URL is swapped after the sync screen has started the service and before its handler
		// runs, so only the service's own requests meet a server that does not answer.
		AppConstants.SERVER_URL = "http://127.0.0.1:1/";
		try {
			handle.invoke(Robolectric.buildService(UpDateDataIntentService.class, started).create().get(), started);
		} finally {
			// Restored in finally so that later tests reach the server again even if the handler
			// throws.
			AppConstants.SERVER_URL = server;
			JoyinWiseApplication.setAppFlag(true);
		}
		// The toast is posted to the main looper, so two seconds of looper time are run before
		// checking for it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(ShadowToast.showedToast("同步数据出现错误!"));
	}
}
