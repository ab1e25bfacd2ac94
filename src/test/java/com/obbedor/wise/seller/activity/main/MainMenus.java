package com.obbedor.wise.seller.activity.main;

import android.app.Activity;
import android.view.ViewGroup;

import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;

/** Test helper: the main screen's quick menus, as a user adds one (添加快捷菜单, then its entry) and opens it. */
public class MainMenus {

	/** Opens the screen of the quick menu called name, first adding it through the quick menu choice's entry item when missing. */
	public static Activity open(final MainActivity main, int item, String name) throws Exception {
		Screens.waitFor(() -> ((ViewGroup) main.findViewById(R.id.quick_menu_list)).getChildCount() > 0);
		if (MainScreenTest.quickMenu(main, name) == null) {
			main.findViewById(R.id.add_quick_menu).performClick();
			Screens.next().findViewById(item).findViewById(R.id.menu_item).performClick();
			main.loadQuickMenuFromDb();
		}
		MainScreenTest.quickMenu(main, name).performClick();
		return Screens.next();
	}
}
