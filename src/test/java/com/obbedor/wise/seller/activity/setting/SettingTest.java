package com.obbedor.wise.seller.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obbedor.app.core.db.DBHelper;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, opened from the main screen's sliding menu, and the switches it stores. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	static SettingActivity openSettings() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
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
		settings.findViewById(R.id.State_img).performClick();
		Screens.waitFor(() -> settings.negativeInventoryState == 0);
		assertEquals("0", config("IsAllowNegativeInventory"));
		settings.findViewById(R.id.State_img).performClick();
		Screens.waitFor(() -> settings.negativeInventoryState == 1);
		assertEquals("1", config("IsAllowNegativeInventory"));
	}
}
