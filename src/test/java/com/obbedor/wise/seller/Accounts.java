package com.obbedor.wise.seller;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.LocalUser;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.main.MainActivity;
import com.obbedor.wise.seller.service.BaseService;
import com.obbedor.wise.seller.views.LockPatternView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import server.StandInServer;

/**
 * Test helper: the stand-in server, fresh accounts, and the login through the login screen, so that
 * a test starts logged in on the main screen. Robolectric keeps the app's statics from one test to
 * the next; reset() sets back those a login depends on.
 */
public class Accounts {
	public static final String PASSWORD = "abc123";

	/** The running stand-in server (started by reset(), one for all tests), or null. */
	public static StandInServer server;
	public static int port;
	private static int count;

	/** Starts clean: the app's statics reset, the stand-in server running, the app pointed at it. */
	public static void reset() throws Exception {
		// the services' background work left over from the last test ends first
		backgroundEnded();
		// and what it handed to the last test's screens is dropped
		((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
		BaseActivity.isLogin = false;
		BaseActivity.login_flag = false;
		BaseActivity.alreadyLoadLua = false;
		BaseActivity.activityList.clear();
		BaseActivity.state = 1;
		LoginActivity.hasLoggedIn = false;
		LoginActivity.isShow = false;
		LoginActivity.synServiceStarted = false;
		LoginActivity.fromPushNotification = false;
		if (DBHelper.db != null)
			DBHelper.db.close();
		DBHelper.db = null;
		DbConfig.closeAll(RuntimeEnvironment.getApplication());
		DbConfig.init(RuntimeEnvironment.getApplication());
		// the business script in place, as Splash's LoadLuaTask puts it
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open(AppConstants.LUA_FILE_NAME);
		Files.copy(in, new File(DbConfig.rootPath + AppConstants.LUA_FILE_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
		in.close();
		// after the script is in place: a background call left over from the last test may start Lua again
		setStatic(LuaUtil.class, "luaState", null);
		setStatic(AppSession.class, "instance", null);
		setStatic(LocalUser.class, "instance", null);
		if (server == null) {
			server = new StandInServer();
			port = server.start(0);
		}
		AppConstants.SERVER_URL = "http://127.0.0.1:" + port + "/";
	}

	/** Waits until the services' background work asked for so far has ended (its answers wait on the main looper). */
	public static void backgroundEnded() throws Exception {
		Field executor = BaseService.class.getDeclaredField("executor");
		executor.setAccessible(true);
		((ExecutorService) executor.get(null)).submit(new Runnable() {
			public void run() {
			}
		}).get(30, TimeUnit.SECONDS);
	}

	/** Stops the stand-in server; the next reset() starts a new, empty one. */
	public static void stopServer() {
		server.stop();
		server = null;
	}

	/** A phone number no account has yet. */
	public static String newPhone() {
		return String.format("139%08d", (System.currentTimeMillis() / 1000 % 100000) * 1000 + (count++ % 1000));
	}

	/** Registers the account on the stand-in server through its API (the code from its log). */
	public static void register(String phoneOrEmail, String password) throws Exception {
		check(BaseService.request("User.SendRegisterCode", new JSONObject().put("UserPhone", phoneOrEmail)));
		check(BaseService.request("User.Register", new JSONObject().put("UserPhone", phoneOrEmail).put("IndustryId", "01")
				.put("Password", password).put("RePassword", password).put("ContactName", "测试商户")
				.put("VeriCode", StandInServer.code("register", phoneOrEmail))));
	}

	/** The login screen, started as the app starts it. */
	public static LoginActivity loginScreen() throws Exception {
		return (LoginActivity) Screens.start(IntentActions.ACTION_LOGIN);
	}

	/** Fills the login screen and taps 登录; the screen the app then opens, or null when it stays. */
	public static Activity login(LoginActivity login, String phone, String password) throws Exception {
		((EditText) login.findViewById(R.id.phoneNum)).setText(phone);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		try {
			return Screens.waitNext();
		} catch (AssertionError timedOut) {
			return null;
		}
	}

	/** What the pattern login screen does with a drawn pattern (its lock view's listener). */
	public static LockPatternView.OnPatternListener patternDrawnOn(Activity pic) throws Exception {
		Field field = LockPatternView.class.getDeclaredField("listener");
		field.setAccessible(true);
		return (LockPatternView.OnPatternListener) field.get(pic.findViewById(R.id.lpv_lock));
	}

	/** reset(), a fresh account on the stand-in server, logged in through the login screen. */
	public static MainActivity registerAndLogin() throws Exception {
		reset();
		String phone = newPhone();
		register(phone, PASSWORD);
		return (MainActivity) login(loginScreen(), phone, PASSWORD);
	}

	private static void check(JSONObject answer) {
		if (!answer.optBoolean("IsSuccess"))
			throw new AssertionError(answer.toString());
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
