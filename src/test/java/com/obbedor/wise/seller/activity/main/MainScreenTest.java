/*
 * Tests the main screen after a login: its menus, bottom buttons and quick menu rows open the
 * expected screens, quick menus are added and removed, and the day's figures and quick menu counts
 * follow the sales made. opened resolves the next started intent through the package manager to an
 * activity class name, so the check works for intents given by class or by action. quickMenu finds
 * a row by its title text and climbs to the row's container. sell drives the sale screen that Shop
 * opens, after Screens.lua has set a product's prices and stock in the account's database. The
 * last test checks CustomScrollView's fling without any login.
 */
package com.obbedor.wise.seller.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.goods.buy.Shop;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.setting.InviteActivity;
import com.obbedor.app.core.views.CustomScrollView;
import com.obbedor.app.core.views.FormEditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen: its menus and quick menus open their screens, quick menus are added and removed, log out and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** The activity class the app's next started intent resolves to. */
	static String opened() {
		// Each call consumes one started intent, so consecutive calls check consecutive starts.
		// get(0) takes the first matching activity and throws if none matches.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
	}

	/** The quick menu row (its quick_menu_main view) whose title is name. */
	static View quickMenu(Activity main, String name) {
		List<View> found = new ArrayList<View>();
		// findViewsWithText needs an ArrayList, and the double cast passes the same list. Matching
		// is by case-insensitive containment, so only views with the quick_menu_title id are kept,
		// and the first of those is used.
		main.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List<?>) found, name, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v.getId() != R.id.quick_menu_title)
				continue;
			ViewParent p = v.getParent();
			// This assumes every quick menu title lies inside a quick_menu_main view, which is the
			// row returned.
			while (((View) p).getId() != R.id.quick_menu_main)
				p = p.getParent();
			return (View) p;
		}
		// Null means no such title is shown, which callers read as the quick menu not being added.
		return null;
	}

	@Test
	public void theInviteRowOpensTheServersActivityAtEachStart() throws Exception {
		MainActivity first = Accounts.registerAndLogin();
		String phone = AppSession.getInstance().getLoginName();
		// Round 0 uses the registration login and round 1 a new password login of the same phone,
		// so the invite row must come back at each start.
		for (int start = 0; start < 2; start++) {
			MainActivity main = start == 0 ? first : (MainActivity) Accounts.login(Accounts.loginScreen(), phone, Accounts.PASSWORD);
			// the menu's activity is asked for once the quick menus are shown; its answer is handled
			Screens.waitFor(() -> quickMenu(main, "销售单") != null);
			// Lets the background request end before the invite row's visibility is awaited.
			Accounts.backgroundEnded();
			View row = main.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_inviteLL);
			Screens.waitFor(() -> row.getVisibility() == View.VISIBLE);
			main.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_invite).performClick();
			Activity invite = Screens.waitNext();
			assertTrue(invite instanceof InviteActivity);
			assertTrue(Screens.texts(invite.getWindow().getDecorView()).contains("邀请有礼"));
		}
	}

	@Test
	public void menusAndQuickMenusOpenTheirScreens() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		Screens.waitFor(() -> quickMenu(main, "销售单") != null);
		quickMenu(main, "销售单").performClick();
		assertEquals("com.obbedor.wise.seller.activity.goods.sale.SaleListActivity", opened());
		((View) quickMenu(main, "销售单").getParent()).findViewById(R.id.quick_menu_add_btn).performClick();
		assertEquals("com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity", opened());
		quickMenu(main, "库存盘点").performClick();
		assertEquals("com.obbedor.wise.seller.activity.goods.inventory.InventoryCountsListActivity", opened());
		// the 供应商 quick menu opens the contact list on its supplier tab, its "+" the supplier's form
		Activity suppliers = MainMenus.open(main, R.id.item_302, "供应商");
		assertEquals(View.VISIBLE, suppliers.findViewById(R.id.supplier_select).getVisibility());
		((View) quickMenu(main, "供应商").getParent()).findViewById(R.id.quick_menu_add_btn).performClick();
		// The supplier "+" starts its form with the operateParam extra set to Supplier.
		assertEquals("Supplier", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("operateParam"));

		main.findViewById(R.id.bottom_btn_2).performClick();
		assertEquals(ManageGoodsMenuActivity.class.getName(), opened());
		main.findViewById(R.id.bottom_btn_5).performClick();
		assertEquals(ManageBaseDataMenuActivity.class.getName(), opened());

		// The menu screens are started directly by their actions, and each is checked by a text or
		// by the screen its button opens.
		Activity goods = Screens.start(IntentActions.GOODS_MENU);
		goods.findViewById(R.id.buy_menu).findViewById(R.id.menu_list_btn).performClick();
		assertEquals("com.obbedor.wise.seller.activity.goods.buy.PurchasedListActivity", opened());
		// the home screen of accounts without the main menu
		assertTrue(Screens.texts(Screens.start(IntentActions.HOME).getWindow().getDecorView()).contains("我的店铺"));
		Activity baseData = Screens.start(IntentActions.BASE_DATA_MENU);
		assertTrue(Screens.texts(baseData.getWindow().getDecorView()).contains("计量单位"));
	}

	@Test
	public void addAndRemoveAQuickMenu() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		Screens.waitFor(() -> quickMenu(main, "销售单") != null);
		main.findViewById(R.id.add_quick_menu).performClick();
		Activity choose = Screens.next();
		assertTrue(choose instanceof ManageQuickMenuActivity);
		// Tapping an entry in the chooser saves it at once, and the entry's isAdded text becomes
		// "1".
		choose.findViewById(R.id.item_102).findViewById(R.id.menu_item).performClick();
		assertEquals("1", ((TextView) choose.findViewById(R.id.item_102).findViewById(R.id.isAdded)).getText().toString());

		// Reloading from the database picks up the menu the chooser has just saved.
		main.loadQuickMenuFromDb();
		View returns = quickMenu(main, "销售退货");
		assertTrue(returns != null);
		// A long click shows the row's delete button, which sits in the row's parent.
		returns.performLongClick();
		((View) returns.getParent()).findViewById(R.id.quick_menu_delete_btn).performClick();
		assertTrue(quickMenu(main, "销售退货") == null);
		// Deleting removes the menu's row from local_user_quickmenu as well, not only its view.
		assertEquals(0, DbConfig.query("select id from local_user_quickmenu where menuId = '100102'", null).length());
	}

	@Test
	public void logOutAndExit() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		// Menu item 3 asks for confirmation before leaving, while item 2 logs out and returns to
		// the login screen.
		shadowOf(main).clickMenuItem(3);
		assertTrue(Screens.lastDialog(), Screens.lastDialog().contains("确定离开智慧商贸客户端？"));

		shadowOf(main).clickMenuItem(2);
		assertFalse(AppSession.getInstance().isLoggedIn());
		assertTrue(Screens.next() instanceof LoginActivity);
	}

	@Test
	public void theDemoShowsItsOwnFiguresAndItsDataIsResetAtTheNextLogin() throws Exception {
		Accounts.reset();
		Accounts.loginScreen().findViewById(R.id.btn_qq_login).performClick();
		MainActivity main = (MainActivity) Screens.waitNext();
		// a unit saved in the demo (the main screen's own queries answered before it)
		final Activity unit = Screens.start("com.obbedor.wise.seller.action.addUnit");
		((FormEditText) unit.findViewById(R.id.unit_name)).setText("演示箱");
		unit.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> unit.isFinishing());
		// The demo's figures stay fixed even after a unit is saved; the amount is split over two
		// views, and joined they read 8888.88.
		assertEquals("8888.88", shown(main, R.id.tv_xiaoshou_first) + shown(main, R.id.tv_xiaoshou_second));
		assertEquals("888.88", shown(main, R.id.tv_maoli_first) + shown(main, R.id.tv_maoli_second));
		assertEquals("66笔", shown(main, R.id.tv_sale_count));

		shadowOf(main).clickMenuItem(2);
		Screens.next().findViewById(R.id.btn_qq_login).performClick();
		assertTrue(Screens.waitNext() instanceof MainActivity);
		// Logging out and entering the demo again removes the unit saved during the earlier demo
		// session.
		assertEquals(0, DBHelper.queryJSONObject("select count(*) as N from CP_UnitSetting where UnitName = '演示箱'", null).getInt("N"));
	}

	/** A sale to 张三 of count 苹果 at the whole-bill discount rate (percent, "" none), made on the sale screen opened from the goods menu. */
	static void sell(String count, String discountRate) throws Exception {
		final SaleAddActivity sale = Shop.newSaleOf("张三", "苹果", count);
		// An empty rate leaves the sale screen's own discount field untouched.
		if (discountRate.length() > 0)
			((FormEditText) sale.findViewById(R.id.discountRate)).setText(discountRate);
		sale.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		// The screen finishes once the bill is saved, so waiting here keeps the next sale or
		// figure check from running early.
		Screens.waitFor(() -> sale.isFinishing());
	}

	static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void todaysFiguresAfterTwoSalesAreWhatTheBillsCharge() throws Exception {
		MainActivity main = Shop.open();
		// Product p1 sells at 5 and is bought at 3, with 10 in stock in warehouse w1, enough for
		// both sales.
		Screens.lua("update('CP_Product_Info', 'ProductId', {ProductId = 'p1', SalePrice = 5, BuyPrice = 3}) changeStock('w1', 'p1', 10)");
		sell("2", "90");
		sell("1", "");
		Shop.back(main);
		// The sale count is awaited first, because the figures refresh after the return to the
		// main screen.
		Screens.waitFor(() -> "2笔".equals(shown(main, R.id.tv_sale_count)));
		// 10 at 90 % is 9, and 5: 14 charged; the profit of 6 less the discount of 1
		assertEquals("14.00", shown(main, R.id.tv_xiaoshou_first) + shown(main, R.id.tv_xiaoshou_second));
		// Cost is 3 units at 3, so 9, and 14 charged less 9 leaves 5.
		assertEquals("5.00", shown(main, R.id.tv_maoli_first) + shown(main, R.id.tv_maoli_second));
	}

	@Test
	public void theSaleQuickMenuShowsTheLastSaleAfterASale() throws Exception {
		MainActivity main = Shop.open();
		Screens.lua("update('CP_Product_Info', 'ProductId', {ProductId = 'p1', SalePrice = 5}) changeStock('w1', 'p1', 10)");
		sell("2", "");
		Shop.back(main);
		// Two units at 5 make the last sale 10.00.
		Screens.waitFor(() -> "最近新增销售10.00".equals(((TextView) quickMenu(main, "销售单").findViewById(R.id.quick_menu_content)).getText().toString()));
	}

	@Test
	public void theOutQuickMenuShowsHowManyBillsWaitToGoOut() throws Exception {
		MainActivity main = Shop.open();
		// With IsOpenIO set to 1, sales wait for an out-stock bill.
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenIO'\")");
		// The sale is saved directly through the local business class: 2 of p2 at 6, nothing paid,
		// and marked to wait to go out.
		assertTrue(new com.obbedor.wise.seller.localdb.SaleLDBusiness().saveSale(new org.json.JSONObject("{WarehouseId:'w1', ClientName:'老王', IsOpenIO:'1', "
				+ "RealAmt:0, SaleDetail:[{ProductId:'p2', ProductUnit:'n1', UnitRatio:1, SaleCount:2, SalePrice:6}]}")).getBoolean("IsSuccess"));
		main.findViewById(R.id.add_quick_menu).performClick();
		final Activity choose = Screens.next();
		// The chooser's item_111 entry may show only after the screen opens, so it is awaited
		// before it is tapped.
		Screens.waitFor(() -> choose.findViewById(R.id.item_111).getVisibility() == View.VISIBLE);
		choose.findViewById(R.id.item_111).findViewById(R.id.menu_item).performClick();
		Shop.back(main);
		// the one sale waiting to go out, on the 出库 quick menu
		Screens.waitFor(() -> quickMenu(main, "出库") != null && quickMenu(main, "出库").findViewById(R.id.data_num).isShown());
		assertEquals("1", ((TextView) quickMenu(main, "出库").findViewById(R.id.data_num)).getText().toString());
	}

	@Test
	public void quickMenuChooserMarksTheAddedMenus() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		Screens.waitFor(() -> quickMenu(main, "销售单") != null);
		main.findViewById(R.id.add_quick_menu).performClick();
		Activity choose = Screens.next();
		// A new account already has item_101 added as a quick menu, but not item_102.
		assertEquals("1", ((TextView) choose.findViewById(R.id.item_101).findViewById(R.id.isAdded)).getText().toString());
		assertFalse("1".equals(((TextView) choose.findViewById(R.id.item_102).findViewById(R.id.isAdded)).getText().toString()));
	}

	@Test
	public void aFlungScrollViewReportsWhereItComesToRest() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		CustomScrollView view = new CustomScrollView(a, null);
		View content = new View(a);
		content.setMinimumHeight(20000);
		view.addView(content);
		a.setContentView(view);
		// Running the main looper lays the view out before any touch arrives.
		shadowOf(Looper.getMainLooper()).idle();
		final int[] reported = new int[1];
		// The listener keeps only the last reported y, so the check compares where the view
		// stopped.
		view.setOnScrollListener(y -> reported[0] = y);
		long t = SystemClock.uptimeMillis();
		// The finger moves up 200 px in 20 ms, fast enough to start a fling.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 200, 0));
		// a fling moves the view as each frame draws (60 Hz); Robolectric draws nothing, so the frames run here
		for (int ms = 1; ms <= 5000; ms++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			if (ms % 17 == 0)
				view.computeScroll();
		}
		// The view travels more than 1000 px, and the last position reported equals the one it
		// rests at.
		assertTrue(view.getScrollY() > 1000);
		assertEquals(view.getScrollY(), reported[0]);
	}
}
