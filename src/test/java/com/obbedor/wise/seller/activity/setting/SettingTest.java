/*
 * Tests the settings screen and where its switches store their state: cp_sys_config rows for the
 * stock and serial switches, the pattern flag in sys_local_user, and the account fields on the
 * server for notifications and the password. Tests register and log in, then open the settings
 * from the main screen's sliding menu. A screen the settings start for a result is driven by hand
 * and its result passed to SettingActivity.onActivityResult, since Robolectric delivers no results
 * itself. Pattern logins are drawn through pattern listeners; a new start of the app is made by
 * resetting accounts and building Splash again.
 */
package com.obbedor.wise.seller.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.LocalUser;
import com.obbedor.app.core.service.UpDateDataIntentService;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.service.BaseService;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.Splash;
import com.obbedor.wise.seller.activity.help.HelpActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.login.PicLoginActivity;
import com.obbedor.wise.seller.activity.main.MainActivity;
import com.obbedor.wise.seller.views.LockPatternView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen, opened from the main screen's sliding menu, and the switches it stores. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	/**
	 * Registers a new account, logs in and opens the settings from the main screen it reaches.
	 */
	static SettingActivity openSettings() throws Exception {
		return openSettingsFromMenu(Accounts.registerAndLogin());
	}

	/** The settings, opened from the sliding menu of the main screen the login opened. */
	static SettingActivity openSettingsFromMenu(MainActivity main) throws Exception {
		// The settings row of the sliding menu; the screen it starts is picked up by
		// Screens.waitNext.
		main.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_setting).performClick();
		return (SettingActivity) Screens.waitNext();
	}

	/**
	 * Reads the stored value of one setting code from the local config table.
	 */
	static String config(String code) throws Exception {
		return DBHelper.queryJSONObject("select ConfigValue from cp_sys_config where ConfigCode = '" + code + "'", null)
				.getString("ConfigValue");
	}

	@Test
	public void negativeStockSwitchIsStoredOffAndOn() throws Exception {
		final SettingActivity settings = openSettings();
		// A new account allows negative stock ("1"); each tap flips both the screen's state and
		// the stored value.
		assertEquals("1", config("IsAllowNegativeInventory"));
		Screens.waitFor(() -> settings.negativeInventoryState == 1);
		settings.findViewById(R.id.State_img).performClick();
		Screens.waitFor(() -> settings.negativeInventoryState == 0);
		assertEquals("0", config("IsAllowNegativeInventory"));
		settings.findViewById(R.id.State_img).performClick();
		Screens.waitFor(() -> settings.negativeInventoryState == 1);
		assertEquals("1", config("IsAllowNegativeInventory"));
	}

	@Test
	public void serialSwitchShowsItsStateWhenReopenedAndTurnsOff() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		final SettingActivity settings = openSettingsFromMenu(main);
		settings.findViewById(R.id.sn_state_img).performClick();
		Screens.waitFor(() -> settings.snState == 1);
		assertEquals("1", config("IsOpenProductNum"));
		// The screen is finished and opened again, so the state it shows comes from storage, not
		// from the old screen.
		settings.finish();
		final SettingActivity again = openSettingsFromMenu(main);
		Screens.waitFor(() -> again.snState == 1);
		again.findViewById(R.id.sn_state_img).performClick();
		Screens.waitFor(() -> again.snState == 0);
		assertEquals("0", config("IsOpenProductNum"));
	}

	@Test
	public void notificationSwitchTurnedOffIsStoredOffOnTheServer() throws Exception {
		SettingActivity settings = openSettings();
		assertTrue(AppSession.getInstance().isAcceptNotification());
		settings.findViewById(R.id.accept_notification_img).performClick();
		Screens.waitFor(() -> !AppSession.getInstance().isAcceptNotification());
		// The server's account state is read by reflection; accounts are keyed by the lower-cased
		// login name, and IsPush "0" means pushes are off.
		JSONObject accounts = ((JSONObject) ReflectionHelpers.getField(Accounts.server, "state")).getJSONObject("Accounts");
		assertEquals("0", accounts.getJSONObject(AppSession.getInstance().getLoginName().toLowerCase()).getString("IsPush"));
	}

	/** Opens the screen a view of the settings starts for a result; answers the screen and its request code. */
	static Activity openForResult(SettingActivity settings, int id, int[] request) throws Exception {
		settings.findViewById(id).performClick();
		// The request code is read from the intent the settings started, before that screen is
		// awaited.
		request[0] = shadowOf(settings).getNextStartedActivityForResult().requestCode;
		return Screens.waitNext();
	}

	/**
	 * The pattern flag of the local user now logged in; optInt gives 0 when the column has no
	 * value.
	 */
	static int picState() throws Exception {
		return DbConfig.queryFirstRow("select is_open_pic from sys_local_user where id = ?",
				new String[] { LocalUser.getInstance().getUserId() }).optInt("is_open_pic");
	}

	@Test
	public void patternPasswordIsSetByDrawingItTwiceAndTurnedOff() throws Exception {
		SettingActivity settings = openSettings();
		int[] request = new int[1];
		SetPicPasswordActivity pic = (SetPicPasswordActivity) openForResult(settings, R.id.pic_password_img, request);
		SetPicPasswordActivity.PatternListener pattern = new SetPicPasswordActivity.PatternListener(pic);
		// A pattern must be drawn twice the same: 0,1,2,5 then 0,1,2 differ, so the tip asks to
		// draw again.
		pattern.onPatternDetected(new byte[] { 0, 1, 2, 5 });
		pattern.onPatternDetected(new byte[] { 0, 1, 2 });
		assertEquals("两次绘制的图案不一致，请重新绘制", ((TextView) pic.findViewById(R.id.pic_tip)).getText().toString());
		pattern.onPatternDetected(new byte[] { 0, 1, 2, 5 });
		pattern.onPatternDetected(new byte[] { 0, 1, 2, 5 });
		// Two matching drawings finish the screen with its result.
		assertTrue(pic.isFinishing());
		// Passing the result back to the settings stores the pattern flag as on.
		settings.onActivityResult(request[0], shadowOf(pic).getResultCode(), null);
		assertEquals(1, picState());
		// Tapping the switch again turns the pattern off without opening any screen.
		settings.findViewById(R.id.pic_password_img).performClick();
		assertEquals(0, picState());
	}

	@Test
	public void appUpdateWayIsChosenAndShown() throws Exception {
		SettingActivity settings = openSettings();
		int[] request = new int[1];
		Activity way = openForResult(settings, R.id.app_update_set, request);
		assertEquals("自动安装更新", Screens.texts(way.findViewById(R.id.update_auto)).get(0));
		assertEquals("提示安装更新", Screens.texts(way.findViewById(R.id.update_manual)).get(0));
		// Automatic install is the one selected at first.
		assertEquals(View.VISIBLE, way.findViewById(R.id.update_auto_select).getVisibility());
		assertEquals(View.GONE, way.findViewById(R.id.update_manual_select).getVisibility());
		// Picking the manual way finishes the screen with the choice in its result intent.
		way.findViewById(R.id.update_manual).performClick();
		// The settings show the choice only once the result and its intent are handed back.
		settings.onActivityResult(request[0], shadowOf(way).getResultCode(), shadowOf(way).getResultIntent());
		assertEquals("提示安装更新", ((TextView) settings.findViewById(R.id.app_update_set_result)).getText().toString());
		// Reopened, the screen marks the stored choice, manual.
		way = openForResult(settings, R.id.app_update_set, request);
		assertEquals(View.GONE, way.findViewById(R.id.update_auto_select).getVisibility());
		assertEquals(View.VISIBLE, way.findViewById(R.id.update_manual_select).getVisibility());
	}

	@Test
	public void passwordChangeChecksTheFormAndChangesItOnTheServer() throws Exception {
		SettingActivity settings = openSettings();
		String phone = AppSession.getInstance().getLoginName();
		settings.findViewById(R.id.mod_password).performClick();
		Activity mod = Screens.waitNext();
		((FormEditText) mod.findViewById(R.id.oldPassword)).setText(Accounts.PASSWORD);
		((FormEditText) mod.findViewById(R.id.newPassword)).setText("new12345");
		((FormEditText) mod.findViewById(R.id.newPasswordConfirm)).setText("new54321");
		// A confirmation that differs from the new password is refused before any request.
		mod.findViewById(R.id.btnRightFirst).performClick();
		assertEquals("两次输入的新密码不一致", Screens.lastToast());
		((FormEditText) mod.findViewById(R.id.newPasswordConfirm)).setText("new12345");
		mod.findViewById(R.id.btnRightFirst).performClick();
		// The success toast says to log in again; the new password is then checked by logging in
		// at the server.
		Screens.waitFor(() -> ShadowToast.showedToast("密码修改成功，请重新登录"));
		JSONObject login = BaseService.request("User.Login", new JSONObject().put("UserPhone", phone).put("password", "new12345"));
		assertTrue(login.toString(), login.getBoolean("IsSuccess"));
	}

	/**
	 * Taps the positive button of the latest alert, then runs the main looper so the work the
	 * button posted is done before the caller checks.
	 */
	static void tapOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aPatternSetInTheSettingsLogsInAtTheNextStart() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		SettingActivity settings = openSettingsFromMenu(main);
		int[] request = new int[1];
		SetPicPasswordActivity set = (SetPicPasswordActivity) openForResult(settings, R.id.pic_password_img, request);
		byte[] pattern = { 0, 1, 2, 5, 8 };
		new SetPicPasswordActivity.PatternListener(set).onPatternDetected(pattern);
		new SetPicPasswordActivity.PatternListener(set).onPatternDetected(pattern);
		settings.onActivityResult(request[0], shadowOf(set).getResultCode(), null);

		// The main screen's menu item 2 leaves the account; with a pattern set, the next screen is
		// the pattern login.
		shadowOf(main).clickMenuItem(2);
		assertTrue(Screens.next() instanceof PicLoginActivity);
		// the app's next start (its help pages seen before)
		Accounts.reset();
		// Marks the help pages as seen for this device, so Splash goes to the login instead of the
		// help.
		RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.PREFS_NAME, 0).edit()
				.putBoolean(HelpActivity.isFirstExtra + ToastUtil.getDeviceId(main), true).commit();
		Robolectric.buildActivity(Splash.class).setup();
		PicLoginActivity pic = (PicLoginActivity) Screens.waitNext();
		LockPatternView.OnPatternListener drawn = Accounts.patternDrawnOn(pic);
		// The wrong pattern 0,3,6 is refused with a dialog; the pattern set above then logs in.
		drawn.onPatternDetected(new byte[] { 0, 3, 6 });
		Screens.waitFor(() -> Screens.lastDialog().contains("用户名或者密码错误"));
		drawn.onPatternDetected(pattern);
		assertTrue(Screens.waitNext() instanceof MainActivity);
	}

	@Test
	public void aPatternSetAfterASecondAccountLoggedInIsThatAccountsOwn() throws Exception {
		MainActivity first = Accounts.registerAndLogin();
		String firstPhone = AppSession.getInstance().getLoginName();
		// Logs the first account out, so a second one can be registered and logged in on the same
		// device.
		shadowOf(first).clickMenuItem(2);
		LoginActivity login = (LoginActivity) Screens.next();
		String phone = Accounts.newPhone();
		Accounts.register(phone, Accounts.PASSWORD);
		MainActivity main = (MainActivity) Accounts.login(login, phone, Accounts.PASSWORD);

		SettingActivity settings = openSettingsFromMenu(main);
		int[] request = new int[1];
		SetPicPasswordActivity set = (SetPicPasswordActivity) openForResult(settings, R.id.pic_password_img, request);
		byte[] pattern = { 0, 4, 8 };
		new SetPicPasswordActivity.PatternListener(set).onPatternDetected(pattern);
		new SetPicPasswordActivity.PatternListener(set).onPatternDetected(pattern);
		settings.onActivityResult(request[0], shadowOf(set).getResultCode(), null);
		// The first account's pattern flag stays 0: the pattern belongs to the account that set
		// it.
		assertEquals(0, DbConfig.queryFirstRow("select is_open_pic from sys_local_user where login_name = ?", new String[] { firstPhone }).optInt("is_open_pic"));

		// logged out, the pattern screen is this account's, and its pattern logs it in
		shadowOf(main).clickMenuItem(2);
		PicLoginActivity pic = (PicLoginActivity) Screens.next();
		// The pattern login screen names the second account.
		assertEquals(phone, ((TextView) pic.findViewById(R.id.login_name)).getText().toString());
		Accounts.patternDrawnOn(pic).onPatternDetected(pattern);
		assertTrue(Screens.waitNext() instanceof MainActivity);
		assertEquals(phone, AppSession.getInstance().getLoginName());
	}

	@Test
	public void clearCacheRebuildsTheDatabaseAndTheUserLogsInAgain() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		String phone = AppSession.getInstance().getLoginName();
		SettingActivity settings = openSettingsFromMenu(main);
		settings.findViewById(R.id.clean_cache).performClick();
		tapOk();
		assertEquals("数据已清空", Screens.lastToast());
		// the sync the rebuild starts
		Intent started;
		// Takes started services one by one until the data update service, which the rebuild
		// started.
		while (!UpDateDataIntentService.class.getName().equals((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent().getClassName()))
			;
		// onHandleIntent is protected, so it is made accessible and run on a built service, since
		// Robolectric does not run the service's work itself.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(Robolectric.buildService(UpDateDataIntentService.class, started).create().get(), started);
		Screens.waitFor(() -> ShadowToast.showedToast("数据同步完成"));
		// After the sync the account's SOB row is back in the rebuilt database.
		assertEquals(1, DBHelper.queryJSONArray("select SOBId from CP_SOB where SOBId = ?", new String[] { AppSession.getInstance().getSobId() }).length());

		// Resetting asks for confirmation, then tells the user to log in again; each dialog is
		// answered with tapOk.
		settings.findViewById(R.id.reset_db).performClick();
		tapOk();
		Screens.waitFor(() -> Screens.lastDialog().contains("数据重置成功，请重新登录。"));
		tapOk();
		assertTrue(Screens.next() instanceof LoginActivity);
		// The reset leaves the account on the server, so the same phone and password log in again.
		assertTrue(Accounts.login(Accounts.loginScreen(), phone, Accounts.PASSWORD) instanceof MainActivity);
	}

	@Test
	public void theLogoChangesToTheCroppedPhoto() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		main.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_account).performClick();
		AccountInfoActivity info = (AccountInfoActivity) Screens.waitNext();
		info.findViewById(R.id.enterprise_icon).performClick();
		// Runs the main looper so the picture dialog opened by the tap is showing before its text
		// is searched.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> found = new ArrayList<View>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "从相册选取", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// the photo picked, then cropped by the picture apps
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(40, 26, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		// Returns the photo's file URI as the album's answer; the screen then asks for a crop.
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		// The crop request names the file it must write; the photo is copied there before the crop
		// is reported done.
		Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(photo.toPath(), new File(cropped.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

		// The round logo is stored under the cache path, named after the user, once the crop
		// result is handled.
		File logo = new File(info.getCachePath() + AppSession.getInstance().getUserName() + "_Circle_LOGO.png");
		Screens.waitFor(() -> logo.exists());
		Bitmap shown = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.enterprise_icon)).getDrawable()).getBitmap();
		// The logo view's bitmap must have been made from that saved file.
		assertEquals(logo.getPath(), shadowOf(shown).getCreatedFromPath());
	}
}
