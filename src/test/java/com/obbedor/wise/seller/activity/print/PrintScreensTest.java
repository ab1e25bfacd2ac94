package com.obbedor.wise.seller.activity.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Printing through its screens: print settings, pairing a Bluetooth printer, printing a sale and a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PrintScreensTest {

	/** The print settings list, opened from the settings screen of the main screen's sliding menu. */
	static Activity openPrintList() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		main.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_setting).performClick();
		Activity settings = Screens.waitNext();
		settings.findViewById(R.id.print).performClick();
		return Screens.waitNext();
	}

	static JSONObject setting(String type) {
		return DBHelper.queryJSONObject("select * from cp_print_setting where Type = '" + type + "'", null);
	}

	@Test
	public void theSaleBillsPrintSettingIsSavedAndShownAgain() throws Exception {
		Activity list = openPrintList();
		list.findViewById(R.id.sale).performClick();
		final Activity set = Screens.waitNext();
		final LinearLayout items = (LinearLayout) set.findViewById(R.id.list_view);
		Screens.waitFor(() -> items.getChildCount() == 9);
		assertTrue(Screens.texts(items).contains("累计应收欠款"));
		set.findViewById(R.id.fifty_eight_ll).performClick();
		items.getChildAt(0).performClick(); // 销售类型 off
		set.findViewById(R.id.print_immediately).findViewById(R.id.state_img).performClick();
		((FormRemarkEditText) set.findViewById(R.id.header)).setText("水果店\n分店");
		set.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> set.isFinishing());
		assertEquals("保存成功", Screens.lastToast());
		JSONObject saved = setting("1");
		assertEquals("2", saved.getString("WidthType"));
		assertEquals("0", saved.getString("Field1"));
		assertEquals("1", saved.getString("Field3"));
		assertEquals("1", saved.getString("NowPrint"));
		assertEquals("水果店%&&*分店", saved.getString("TopTitle"));

		list.findViewById(R.id.sale).performClick();
		final Activity again = Screens.waitNext();
		Screens.waitFor(() -> ((LinearLayout) again.findViewById(R.id.list_view)).getChildCount() == 9);
		assertEquals(View.VISIBLE, again.findViewById(R.id.fifty_eight_open).getVisibility());
		assertEquals("水果店\n分店", ((FormRemarkEditText) again.findViewById(R.id.header)).getText());
	}
}
