/*
 * Drives the supplier screens under Robolectric and checks both what they show and what lands in
 * CP_Supplier_Info. An account is registered and logged in before every test, and the tests share
 * the app database and that session. The helpers open the supplier list from the base-data menu,
 * find menu and class rows by their shown texts, and add and pick a class through the form's class
 * picker. A picker that ends with a result is clicked so it finishes, and the caller then gets
 * that result through result, which calls its onActivityResult directly.
 */
package com.obbedor.wise.seller.activity.basedata;

import static com.obbedor.wise.seller.activity.basedata.BaseDataScreensTest.confirmLatestDialog;
import static com.obbedor.wise.seller.activity.basedata.BaseDataScreensTest.save;
import static com.obbedor.wise.seller.activity.basedata.BaseDataScreensTest.shown;
import static com.obbedor.wise.seller.activity.basedata.BaseDataScreensTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.goods.buy.Shop;
import com.obbedor.wise.seller.localdb.ClientLDBusiness;
import com.obbedor.wise.seller.localdb.SupplierLDBusiness;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Suppliers through their screens, from the base-data menu: add (with a class), list, search, detail, edit, delete; picked for a bill. */
@RunWith(RobolectricTestRunner.class)
public class SupplierScreensTest {

	/**
	 * Runs Accounts.registerAndLogin before every test, so each screen below is opened with a
	 * logged-in session.
	 */
	@Before
	public void login() throws Exception {
		Accounts.registerAndLogin();
	}

	/** The row of the base-data menu titled label. */
	static View menuRow(Activity menu, String label) {
		// Walks the touchable views of the menu's window and takes the first one with id
		// menu_list_btn whose parent's texts include label. It returns the parent, so callers can
		// reach that row's other buttons, such as quick_menu_add_btn, with findViewById.
		for (View v : menu.getWindow().getDecorView().getTouchables())
			if (v.getId() == R.id.menu_list_btn && Screens.texts((View) v.getParent()).contains(label))
				return (View) v.getParent();
		// A missing row fails the test with the label in the message instead of returning null.
		throw new AssertionError("no menu " + label);
	}

	/**
	 * Sends to's onActivityResult the result code and intent that the finished from activity
	 * recorded through setResult, as its Robolectric shadow holds them, together with the request
	 * code given here. The method is protected on Activity, so it is looked up there and made
	 * accessible; invoke still runs the screen's own override.
	 */
	static void result(Activity to, int requestCode, Activity from) throws Exception {
		Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		result.invoke(to, requestCode, Shadows.shadowOf(from).getResultCode(), Shadows.shadowOf(from).getResultIntent());
	}

	/** The supplier list, opened from the menu: it opens on its supplier tab. */
	static Activity supplierList() throws Exception {
		Activity menu = Screens.start(IntentActions.BASE_DATA_MENU);
		menuRow(menu, "供应商").findViewById(R.id.menu_list_btn).performClick();
		Activity list = Screens.next();
		// The list screen has tabs, and a visible supplier_select shows that it opened on the
		// supplier tab.
		assertEquals(View.VISIBLE, list.findViewById(R.id.supplier_select).getVisibility());
		return list;
	}

	/** Adds a class in the class picker's dialog. */
	static void addClass(Activity picker, String className) throws Exception {
		// btnRightFirst opens the add-class dialog, which is taken as the latest dialog. Its
		// className field is filled and btn_yes pressed. The wait for className among the picker's
		// texts holds the caller until the new row is drawn, so classRow can find it straight
		// after.
		picker.findViewById(R.id.btnRightFirst).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.className)).setText(className);
		dialog.findViewById(R.id.btn_yes).performClick();
		waitShown(picker, className);
	}

	/**
	 * Looks only at the direct children of llRoot and returns the first whose texts include
	 * className. A row nested deeper is not found, and no match fails the test.
	 */
	static View classRow(Activity picker, String className) {
		LinearLayout rows = (LinearLayout) picker.findViewById(R.id.llRoot);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Screens.texts(rows.getChildAt(i)).contains(className))
				return rows.getChildAt(i);
		throw new AssertionError("no class " + className);
	}

	/** Opens the form's class picker, adds the class there and picks it. */
	static Activity pickNewClass(Activity form, String className) throws Exception {
		// classId opens the picker as the next screen, and its title is checked so a different
		// screen fails here. Clicking the class row picks the class and must finish the picker.
		// result then gives the pick to the form with request code 1.
		form.findViewById(R.id.classId).performClick();
		Activity picker = Screens.next();
		assertEquals("新增供应商选择分类", ((TextView) picker.findViewById(R.id.txtTitle)).getText().toString());
		addClass(picker, className);
		classRow(picker, className).performClick();
		assertTrue(picker.isFinishing());
		result(form, 1, picker);
		return picker;
	}

	@Test
	public void suppliersAreAddedListedByNameAndClassEditedAndDeletedAndAnEmptyNameIsRefused() throws Exception {
		// The steps run in order on shared data: 果园 (class 厂家, opening amount 50) and 菜场 (class
		// 批发商) are added first, so the later name filter and by-class view can be told apart by
		// which of the two names is shown.
		Activity list = supplierList();
		list.findViewById(R.id.btnRightSecond).performClick();
		final Activity add = Screens.next();
		assertTrue(shown(add), shown(add).contains("新增供应商"));
		// The form fills its code field without input, so a non-empty code shows the form has
		// loaded before the first save.
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.code)).getText().length() > 0);
		save(add);
		// The save with no name is refused with a dialog whose text contains 请输入名称.
		Screens.waitFor(() -> Screens.lastDialog().contains("请输入名称"));
		// in the class picker: an empty class name refused, a class added and deleted, then one picked
		add.findViewById(R.id.classId).performClick();
		final Activity classes = Screens.next();
		// A class name of one space is refused with a dialog naming 分类名称. 临时 is then added and
		// removed to cover deletion: the row is long-pressed before its delete view is clicked,
		// the confirm dialog is accepted, and the wait lasts until 临时 is gone from the shown
		// texts.
		addClass(classes, " ");
		assertTrue(Screens.lastDialog(), Screens.lastDialog().contains("分类名称"));
		addClass(classes, "临时");
		classRow(classes, "临时").performLongClick();
		classRow(classes, "临时").findViewById(R.id.delete).performClick();
		confirmLatestDialog();
		Screens.waitFor(() -> !shown(classes).contains("临时"));
		pickNewClass(add, "厂家");
		((FormEditText) add.findViewById(R.id.name)).setText("果园");
		((FormEditText) add.findViewById(R.id.initAmt)).setText("50");
		// This save carries a name, the class 厂家 and the initAmt of 50, which the detail shows
		// later, so the form finishes.
		save(add);
		Screens.waitFor(() -> add.isFinishing());

		// A second supplier, 菜场, in the new class 批发商, added from the same list.
		list.findViewById(R.id.btnRightSecond).performClick();
		final Activity second = Screens.next();
		Screens.waitFor(() -> ((FormEditText) second.findViewById(R.id.code)).getText().length() > 0);
		pickNewClass(second, "批发商");
		((FormEditText) second.findViewById(R.id.name)).setText("菜场");
		save(second);
		Screens.waitFor(() -> second.isFinishing());

		// A fresh list is opened from the menu, so both new suppliers are loaded from the
		// database.
		final Activity suppliers = supplierList();
		waitShown(suppliers, "菜场");
		assertTrue(shown(suppliers).contains("果园"));
		// the filter menu's name searches
		View filter = ((BaseActivity) suppliers).slidingMenu.getMenu();
		((EditText) filter.findViewById(R.id.name).findViewById(R.id.txtValue)).setText("果");
		filter.findViewById(R.id.finish_btn).performClick();
		Screens.waitFor(() -> shown(suppliers).contains("果园") && !shown(suppliers).contains("菜场"));
		// 更多 > 按分类查看: the supplier classes; the one picked lists its suppliers
		suppliers.findViewById(R.id.btnRightThird).performClick();
		((com.obbedor.app.core.views.TitleBarView) suppliers.findViewById(R.id.titleBar)).popupView.findViewById(R.id.tv_1).performClick();
		// The first popup item behind btnRightThird opens the supplier classes. Picking 批发商
		// finishes that screen, and its result goes back to the list with request code 222, after
		// which 菜场 alone of the two is listed.
		final Activity byClass = Screens.next();
		waitShown(byClass, "批发商");
		assertTrue(shown(byClass), shown(byClass).contains("厂家"));
		classRow(byClass, "批发商").performClick();
		result(suppliers, 222, byClass);
		Screens.waitFor(() -> shown(suppliers).contains("菜场") && !shown(suppliers).contains("果园"));
		// the tab lists by the filter form again
		suppliers.findViewById(R.id.supplier_btn).performClick();
		// The supplier tab lists by the filter form again, and its name field still holds 果, so 果园
		// is back and 菜场 is gone.
		Screens.waitFor(() -> shown(suppliers).contains("果园") && !shown(suppliers).contains("菜场"));

		// the row opens the detail; its edit button the form, saved under a new name; then deleted there
		((BaseTabListActivity) suppliers).listView1.performItemClick(null, 0, 0);
		final Activity detail = Screens.next();
		waitShown(detail, "供应商详细");
		// With that filter still on, row 0 of listView1 is 果园, so its detail shows the 50 typed as
		// initAmt.
		assertTrue(shown(detail), shown(detail).contains("50"));
		// btnRightFirst switches the same detail activity into the edit form (编辑供应商). Saving it
		// brings back 供应商详细.
		detail.findViewById(R.id.btnRightFirst).performClick();
		assertTrue(shown(detail).contains("编辑供应商"));
		assertTrue(detail.findViewById(R.id.btnRightFirst).isShown());
		((FormEditText) detail.findViewById(R.id.name)).setText("东郊果园");
		save(detail);
		waitShown(detail, "供应商详细");
		// like '%果园' matches names ending in 果园. After the rename the stored name has to be 东郊果园,
		// so an edit that was not saved fails the equality.
		assertEquals("东郊果园", DBHelper.queryJSONObject("select SupplierName from CP_Supplier_Info where SupplierName like '%果园'", null).getString("SupplierName"));
		// Back in edit mode, delete_contacts is pressed and confirmed. The detail finishing marks
		// the delete done, and a reopened list still has 菜场 but not 东郊果园.
		detail.findViewById(R.id.btnRightFirst).performClick();
		detail.findViewById(R.id.delete_contacts).performClick();
		confirmLatestDialog();
		Screens.waitFor(() -> detail.isFinishing());
		final Activity left = supplierList();
		waitShown(left, "菜场");
		assertFalse(shown(left).contains("东郊果园"));
	}

	@Test
	public void aSupplierIsPickedForAPurchase() throws Exception {
		// Both suppliers are saved directly through SupplierLDBusiness without the screens, so the
		// purchase form's picker has two rows.
		new SupplierLDBusiness().saveSupplier(new JSONObject().put("SupplierName", "果园"));
		new SupplierLDBusiness().saveSupplier(new JSONObject().put("SupplierName", "菜场"));
		final Activity purchase = Screens.start(IntentActions.BUY_ADD);
		final FormCanEditSpinner supplier = (FormCanEditSpinner) purchase.findViewById(R.id.supplierId);
		// the picker opens once the form has its warehouse
		final java.lang.reflect.Field warehouse = FormCanEditSpinner.class.getDeclaredField("warehouseId");
		warehouse.setAccessible(true);
		// Reads the spinner's private warehouseId by reflection and waits until it is non-empty
		// before pressing the picker button.
		Screens.waitFor(() -> ((String) warehouse.get(supplier)).length() > 0);
		supplier.findViewById(R.id.btn).performClick();
		final BaseListActivity pick = (BaseListActivity) Screens.next();
		waitShown(pick, "菜场");
		// The row order is not assumed: 果园 is row 0 if it appears before 菜场 in the shown texts,
		// and row 1 otherwise. For example, texts reading …菜场…果园… give row 1.
		int row = shown(pick).indexOf("果园") < shown(pick).indexOf("菜场") ? 0 : 1;
		pick.listView.performItemClick(null, row, row);
		assertTrue(pick.isFinishing());
		// The pick is handed back with request code 11, after which the spinner's text is 果园.
		result(purchase, 11, pick);
		assertEquals("果园", supplier.getText());
	}

	@Test
	public void theSupplierRowsAddOpensTheSupplierForm() throws Exception {
		Activity menu = Screens.start(IntentActions.BASE_DATA_MENU);
		// The add button on the menu's supplier row opens the new-supplier form directly, without
		// the list.
		menuRow(menu, "供应商").findViewById(R.id.quick_menu_add_btn).performClick();
		final Activity add = Screens.next();
		assertTrue(shown(add), shown(add).contains("新增供应商"));
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.code)).getText().length() > 0);
		pickNewClass(add, "厂家");
		((FormEditText) add.findViewById(R.id.name)).setText("果园");
		save(add);
		Screens.waitFor(() -> add.isFinishing());
		// IsDel = 0 keeps deleted rows out, and the one supplier saved here is read back by name.
		assertEquals("果园", DBHelper.queryJSONObject("select SupplierName from CP_Supplier_Info where IsDel = 0", null).getString("SupplierName"));
	}

	@Test
	public void aClientRelatedOnItsSuppliersScreenIsNamedOnBothAndTheSavedScreenShowsItsClass() throws Exception {
		// Class k1 (厂商) is inserted through Screens.lua, then a supplier with ClassId k1 and two
		// clients, 王五 and 张三, are saved directly.
		Screens.lua("insert('CP_Supplier_Class', 'ClassId', {ClassId = 'k1', ClassName = '厂商', IsDel = 0})");
		new SupplierLDBusiness().saveSupplier(new JSONObject().put("SupplierName", "文具厂").put("SupplierCode", "GYS01").put("ClassId", "k1"));
		new ClientLDBusiness().saveClient(new JSONObject().put("ClientName", "王五"));
		new ClientLDBusiness().saveClient(new JSONObject().put("ClientName", "张三"));
		final Activity suppliers = supplierList();
		waitShown(suppliers, "文具厂");
		((BaseTabListActivity) suppliers).listView1.performItemClick(null, 0, 0);
		final Activity detail = Screens.next();
		waitShown(detail, "供应商详细");
		// The relate picker is opened from the edit form, reached through btnRightFirst on the
		// detail.
		detail.findViewById(R.id.btnRightFirst).performClick(); // 编辑信息
		detail.findViewById(R.id.relatedId).performClick();
		final BaseListActivity pick = (BaseListActivity) Screens.next();
		// Shop.row returns 王五's row index, or a negative number while it is not listed. The index
		// is then used as the click position.
		Screens.waitFor(() -> Shop.row(pick, "王五") >= 0);
		pick.listView.performItemClick(null, Shop.row(pick, "王五"), 0);
		result(detail, 1, pick);
		((BaseActivity) detail).onStart(); // the supplier's screen is shown again
		// The detail's onStart is run by hand after the result arrives and before the save.
		save(detail);
		// the saved supplier is shown again with its class and 王五
		Screens.waitFor(() -> shown(detail).contains("供应商详细") && shown(detail).contains("厂商") && shown(detail).contains("王五"));
		// 王五's screen names 文具厂; another supplier's relate picker no longer offers 王五
		BaseTabListActivity clients = (BaseTabListActivity) BaseDataScreensTest.fromMenu("客户", R.id.menu_list_btn);
		waitShown(clients, "王五");
		// The client row is chosen by the order of the two names in dataList0's string form: 0 if
		// 王五 comes before 张三, otherwise 1.
		clients.listView0.performItemClick(null, clients.dataList0.toString().indexOf("王五") < clients.dataList0.toString().indexOf("张三") ? 0 : 1, 0);
		waitShown(Screens.next(), "文具厂");
		// SELECT_RELATE with ActionType true lists 张三 but not 王五, who is already related to 文具厂.
		final BaseListActivity relate = (BaseListActivity) Screens.start(new Intent(IntentActions.SELECT_RELATE).putExtra("ActionType", true));
		waitShown(relate, "张三");
		assertFalse(shown(relate).contains("王五"));
	}
}
