package com.obbedor.wise.seller.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.LocalUser;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.service.BaseService;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the main screen's sliding menu, and the switches it stores. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	static SettingActivity openSettings() throws Exception {
		return openSettingsFromMenu(Accounts.registerAndLogin());
	}

	/** The settings, opened from the sliding menu of the main screen the login opened. */
	static SettingActivity openSettingsFromMenu(MainActivity main) throws Exception {
		main.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_setting).performClick();
		return (SettingActivity) Screens.waitNext();
	}

	static String config(String code) throws Exception {
		return DBHelper.queryJSONObject("select ConfigValue from cp_sys_config where ConfigCode = '" + code + "'", null)
				.getString("ConfigValue");
	}

	@Test
	public void negativeStockSwitchIsStoredOffAndOn() throws Exception {
		final SettingActivity settings = openSettings();
		assertEquals("1", config("IsAllowNegativeInventory"));
		Screens.waitFor(() -> settings.negativeInventoryState == 1);
		settings.findViewById(R.id.State_img).performClick();
		Screens.waitFor(() -> settings.negativeInventoryState == 0);
		assertEquals("0", config("IsAllowNegativeInventory"));
		settings.findViewById(R.id.State_img).performClick();
		Screens.waitFor(() -> settings.negativeInventoryState == 1);
		assertEquals("1", config("IsAllowNegativeInventory"));
	}

	/** Opens the screen a view of the settings starts for a result; answers the screen and its request code. */
	static Activity openForResult(SettingActivity settings, int id, int[] request) throws Exception {
		settings.findViewById(id).performClick();
		request[0] = shadowOf(settings).getNextStartedActivityForResult().requestCode;
		return Screens.waitNext();
	}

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
		pattern.onPatternDetected(new byte[] { 0, 1, 2, 5 });
		pattern.onPatternDetected(new byte[] { 0, 1, 2 });
		assertEquals("两次绘制的图案不一致，请重新绘制", ((TextView) pic.findViewById(R.id.pic_tip)).getText().toString());
		pattern.onPatternDetected(new byte[] { 0, 1, 2, 5 });
		pattern.onPatternDetected(new byte[] { 0, 1, 2, 5 });
		assertTrue(pic.isFinishing());
		settings.onActivityResult(request[0], shadowOf(pic).getResultCode(), null);
		assertEquals(1, picState());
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
		assertEquals(View.VISIBLE, way.findViewById(R.id.update_auto_select).getVisibility());
		assertEquals(View.GONE, way.findViewById(R.id.update_manual_select).getVisibility());
		way.findViewById(R.id.update_manual).performClick();
		settings.onActivityResult(request[0], shadowOf(way).getResultCode(), shadowOf(way).getResultIntent());
		assertEquals("提示安装更新", ((TextView) settings.findViewById(R.id.app_update_set_result)).getText().toString());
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
		mod.findViewById(R.id.btnRightFirst).performClick();
		assertEquals("两次输入的新密码不一致", Screens.lastToast());
		((FormEditText) mod.findViewById(R.id.newPasswordConfirm)).setText("new12345");
		mod.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> ShadowToast.showedToast("密码修改成功，请重新登录"));
		JSONObject login = BaseService.request("User.Login", new JSONObject().put("UserPhone", phone).put("password", "new12345"));
		assertTrue(login.toString(), login.getBoolean("IsSuccess"));
	}
}
