/*
 * Robolectric tests for the base-data screens: units, warehouses, clients, bank accounts, product
 * classes, stores, products, the opening-balance query and the setup guide. Each test starts
 * activities by their intent action strings or from the base-data menu, taps buttons, and waits
 * until the expected text appears. The @Before method logs in before every test. Shared helpers
 * read visible text, long-press list rows, confirm the newest dialog, and press btnRightFirst.
 * Where a form picks a value on another screen, the helpers pass the picker's result back by
 * calling Activity.onActivityResult reflectively with the form's request code. Test data is often
 * seeded directly through the LDBusiness classes or Screens.lua instead of through the screens.
 */
package com.obbedor.wise.seller.activity.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.goods.buy.Shop;

import com.obbedor.wise.seller.localdb.BankAccountLDBusiness;
import com.obbedor.wise.seller.localdb.ClientLDBusiness;
import com.obbedor.wise.seller.localdb.SupplierLDBusiness;
import com.obbedor.wise.seller.localdb.UnitLDBusiness;

import java.lang.reflect.Method;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The base-data jobs through their screens, opened from the main screen's menu actions, logged in. */
@RunWith(RobolectricTestRunner.class)
public class BaseDataScreensTest {

	/**
	 * Runs before every test, so each one starts registered and logged in. Later steps rely on
	 * this, such as reading the session's branch id and opening the base-data menu.
	 */
	@Before
	public void login() throws Exception {
		Accounts.registerAndLogin();
	}

	/**
	 * Joins every text Screens.texts finds under the activity's decor view into one string, so
	 * contains() checks match text anywhere in that window.
	 */
	static String shown(Activity a) {
		return Screens.texts(a.getWindow().getDecorView()).toString();
	}

	/**
	 * Same, for a single view: it lets a check look at one list or container without matching text
	 * elsewhere on the screen.
	 */
	static String shown(android.view.View v) {
		return Screens.texts(v).toString();
	}

	/**
	 * Polls through Screens.waitFor until the text appears. Lists fill after the screen starts, so
	 * checking at once could miss rows.
	 */
	static void waitShown(final Activity a, final String text) throws Exception {
		Screens.waitFor(() -> shown(a).contains(text));
	}

	/**
	 * Calls the list's long-click listener directly, passing position as both position and id and
	 * null as the row view. A listener that reads the clicked view would get null.
	 */
	static void longPress(ListView rows, int position) {
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, position, position);
	}

	/**
	 * Casts the newest dialog to AlertDialog before pressing its positive button, so it only works
	 * for confirmation dialogs of that type.
	 */
	static void confirmLatestDialog() {
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * btnRightFirst is the title bar's first right button. On add forms it saves; on detail
	 * screens the first press switches to edit mode, so saving a detail takes two calls.
	 */
	static void save(Activity a) {
		a.findViewById(R.id.btnRightFirst).performClick();
	}

	@Test
	public void unitsAreAddedListedAndDeletedAndAnEmptyNameIsRefused() throws Exception {
		Activity list = Screens.start("com.obbedor.wise.seller.action.UnitListActivity");
		// btnRightSecond on the unit list opens the add-unit form.
		list.findViewById(R.id.btnRightSecond).performClick();
		Activity add = Screens.waitNext();
		// The first save has an empty name, so it must raise a dialog that names the 单位名称 field.
		save(add);
		Screens.waitFor(() -> Screens.lastDialog() != null && Screens.lastDialog().contains("单位名称"));
		for (String name : new String[] { "箱", "千克" }) {
			// On the first pass the form is still open after the refused save. A successful save
			// finishes it, so from the second name on, a fresh form is started by its action.
			if (add.isFinishing())
				add = Screens.start("com.obbedor.wise.seller.action.addUnit");
			((FormEditText) add.findViewById(R.id.unit_name)).setText(name);
			save(add);
			// Copied into a final local so the lambda reads the form that was just saved, not a
			// later one.
			final Activity saving = add;
			Screens.waitFor(() -> saving.isFinishing());
		}
		final BaseTabListActivity units = (BaseTabListActivity) Screens.start("com.obbedor.wise.seller.action.UnitListActivity");
		waitShown(units, "千克");
		assertTrue(shown(units).contains("箱"));
		// a short list offers no next page
		assertFalse(shown(units.listView0).contains("正在加载..."));

		// Long-presses the first row and confirms. The list then drops from two units to one, and
		// the 删除成功 toast must have been shown.
		longPress(units.listView0, 0);
		confirmLatestDialog();
		Screens.waitFor(() -> units.dataList0.size() == 1);
		assertTrue(org.robolectric.shadows.ShadowToast.showedToast("删除成功"));
	}

	@Test
	public void aUnitIsDeletedFromItsDetailInEditMode() throws Exception {
		// Seeds the unit straight into storage, so the list has exactly one row, at position 0.
		new UnitLDBusiness().saveUnit(new JSONObject().put("UnitName", "箱").put("IsDecimal", "0"));
		final BaseTabListActivity units = (BaseTabListActivity) Screens.start("com.obbedor.wise.seller.action.UnitListActivity");
		waitShown(units, "箱");
		units.listView0.performItemClick(null, 0, 0);
		final Activity detail = Screens.next();
		waitShown(detail, "箱");
		save(detail); // the edit button
		// After the edit button is pressed, the delete_unit button becomes visible.
		assertTrue(detail.findViewById(R.id.delete_unit).isShown());
		detail.findViewById(R.id.delete_unit).performClick();
		confirmLatestDialog();
		Screens.waitFor(() -> detail.isFinishing());
		// The query counts only rows with IsDel = 0, so this passes whether the row was removed or
		// flagged as deleted.
		assertEquals(0, DBHelper.queryJSONObject("select count(*) as N from CP_UnitSetting where UnitName = '箱' and IsDel = 0", null).getInt("N"));
	}

	@Test
	public void warehousesAreAddedListedAndAnEmptyNameIsRefused() throws Exception {
		Activity add = Screens.start("com.obbedor.wise.seller.action.addWarehouse");
		// The first save has an empty name and must be refused with a dialog naming 仓库名称. The same
		// form is then filled in and saved.
		save(add);
		Screens.waitFor(() -> Screens.lastDialog() != null && Screens.lastDialog().contains("仓库名称"));
		((FormEditText) add.findViewById(R.id.warehouseShortName)).setText("东仓");
		((FormEditText) add.findViewById(R.id.warehouseLink)).setText("老王");
		save(add);
		Screens.waitFor(() -> add.isFinishing());
		// The second warehouse gets only a short name and no contact, and it still saves and
		// finishes.
		Activity second = Screens.start("com.obbedor.wise.seller.action.addWarehouse");
		((FormEditText) second.findViewById(R.id.warehouseShortName)).setText("西仓");
		save(second);
		Screens.waitFor(() -> second.isFinishing());

		BaseListActivity list = (BaseListActivity) Screens.start("com.obbedor.wise.seller.action.WarehouseListActivity");
		waitShown(list, "西仓");
		assertTrue(shown(list).contains("东仓"));
	}

	/** Picks the client's class on the class screen the form opens, adding it there first. */
	static void pickNewClass(Activity form, String className) throws Exception {
		form.findViewById(R.id.classId).performClick();
		// Tapping classId starts the class picker. Its intent is taken from the shadow
		// application's started-activity queue, so Screens.start can build the picker.
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity picker = Screens.start(started);
		// btnRightFirst on the picker opens the add-class dialog; filling className and pressing
		// btn_yes saves the new class.
		picker.findViewById(R.id.btnRightFirst).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.className)).setText(className);
		dialog.findViewById(R.id.btn_yes).performClick();
		// llRoot holds the class rows. The first row is tapped, whichever class it shows.
		final LinearLayout rows = (LinearLayout) picker.findViewById(R.id.llRoot);
		Screens.waitFor(() -> rows.getChildCount() > 0);
		rows.getChildAt(0).performClick();
		// Tapping a row sets the picker's result and finishes it.
		assertTrue(picker.isFinishing());
		// the picker's answer comes back to the form (request code 1), as Android hands it over
		Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		// onActivityResult is protected, so it is reached through reflection with setAccessible.
		result.setAccessible(true);
		result.invoke(form, 1, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
	}

	@Test
	public void clientsAreAddedWithTheirClassAndListedAndAnEmptyNameIsRefused() throws Exception {
		final Activity add = Screens.start("com.obbedor.wise.seller.action.customSupplierDetailActivity");
		Screens.waitFor(() -> true);
		save(add);
		// The refused save's dialog is reported by Screens.lastDialog as its texts joined by "|"
		// (message, then button).
		Screens.waitFor(() -> "请输入名称|确定".equals(Screens.lastDialog()));
		pickNewClass(add, "大客户");
		((FormEditText) add.findViewById(R.id.name)).setText("李四");
		save(add);
		Screens.waitFor(() -> add.isFinishing());
		final Activity second = Screens.start("com.obbedor.wise.seller.action.customSupplierDetailActivity");
		Screens.waitFor(() -> true);
		pickNewClass(second, "散客");
		((FormEditText) second.findViewById(R.id.name)).setText("张三");
		save(second);
		Screens.waitFor(() -> second.isFinishing());

		Activity list = Screens.start("com.obbedor.wise.seller.action.customSupplierList");
		waitShown(list, "张三");
		assertTrue(shown(list).contains("李四"));
	}

	@Test
	public void aClientIsEditedAndSavedFromItsDetail() throws Exception {
		// Screens.lua inserts class k1 directly into the table, so saveClient can refer to it by
		// ClassId.
		Screens.lua("insert('CP_Client_Class', 'ClassId', {ClassId = 'k1', ClassName = '大客户', IsDel = 0})");
		new ClientLDBusiness().saveClient(new JSONObject().put("ClientName", "李四").put("ClientCode", "KH01").put("ClassId", "k1"));
		// Opened from the 客户 row's list button on the menu, so the menu's wiring is exercised as
		// well.
		BaseTabListActivity list = (BaseTabListActivity) fromMenu("客户", R.id.menu_list_btn);
		waitShown(list, "李四");
		list.listView0.performItemClick(null, 0, 0);
		final Activity detail = Screens.next();
		waitShown(detail, "客户详细");
		save(detail); // 编辑信息
		// One press of btnRightFirst must switch the detail to 编辑客户 with the button still shown.
		// The assertion message is the whole screen text, to help when it fails.
		assertTrue(shown(detail), shown(detail).contains("编辑客户") && detail.findViewById(R.id.btnRightFirst).isShown());
		((FormEditText) detail.findViewById(R.id.name)).setText("李四海");
		save(detail);
		// The rename is confirmed by exactly one row in CP_Client_Info carrying the new name.
		Screens.waitFor(() -> DBHelper.queryJSONObject("select count(*) as N from CP_Client_Info where ClientName = '李四海'", null).getInt("N") == 1);
	}

	@Test
	public void bankAccountsAreAddedAndListedWithTheirBalance() throws Exception {
		// Each pair is a name and an opening amount. The name fills both the full-name and
		// short-name fields.
		for (String[] account : new String[][] { { "现金", "100" }, { "工行", "250" } }) {
			final Activity add = Screens.start("com.obbedor.wise.seller.action.addBankAccount");
			((FormEditText) add.findViewById(R.id.accountName)).setText(account[0]);
			((FormEditText) add.findViewById(R.id.accountShortName)).setText(account[0]);
			((FormEditText) add.findViewById(R.id.initAmt)).setText(account[1]);
			save(add);
			Screens.waitFor(() -> add.isFinishing());
		}
		BaseListActivity list = (BaseListActivity) Screens.start("com.obbedor.wise.seller.action.BankAccountListActivity");
		waitShown(list, "工行");
		assertTrue(shown(list), shown(list).contains("现金"));
		// the detail's 当前余额 is the account's own balance
		int row = 0;
		// Rows can come in any order, so the row holding 工行 is found in dataList by AccountName.
		// The loop assumes that row exists.
		while (!"工行".equals(list.dataList.get(row).get("AccountName")))
			row++;
		list.listView.performItemClick(null, row, row);
		final Activity detail = Screens.next();
		// total_Amt fills after the detail loads, so the test waits for non-empty text before
		// parsing. The expected 250 is 工行's opening amount typed above.
		Screens.waitFor(() -> ((FormEditText) detail.findViewById(R.id.total_Amt)).getText().length() > 0);
		assertEquals(250, Double.parseDouble(((FormEditText) detail.findViewById(R.id.total_Amt)).getText()), 0);
	}

	/** Types the name in the class dialog the add button opens and saves it. */
	static void addClass(Activity classes, String name) {
		classes.findViewById(R.id.btnRightFirst).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.className)).setText(name);
		dialog.findViewById(R.id.btn_yes).performClick();
	}

	@Test
	public void productClassesAndAChildClassAreAddedAndAnEmptyNameIsRefused() throws Exception {
		final Activity classes = Screens.start("com.obbedor.wise.seller.action.productClassList");
		addClass(classes, " ");
		Screens.waitFor(() -> Screens.lastDialog() != null && Screens.lastDialog().contains("分类名称"));
		addClass(classes, "水果");
		addClass(classes, "饮料");
		final LinearLayout rows = (LinearLayout) classes.findViewById(R.id.llRoot);
		waitShown(classes, "饮料");
		assertTrue(shown(classes).contains("水果"));

		for (int i = 0; i < rows.getChildCount(); i++)
			if (Screens.texts(rows.getChildAt(i)).contains("水果"))
				rows.getChildAt(i).findViewById(R.id.txtName).performClick();
		Screens.waitFor(() -> !shown(rows).contains("饮料"));
		addClass(classes, "苹果类");
		waitShown(classes, "苹果类");
		assertTrue(Screens.texts(classes.findViewById(R.id.llGuide)).contains("水果"));
		// deleted from its long-press buttons
		rows.getChildAt(0).findViewById(R.id.txtName).performLongClick();
		rows.getChildAt(0).findViewById(R.id.delete).performClick();
		confirmLatestDialog();
		Screens.waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast("删除成功"));
		assertTrue(!shown(classes).contains("苹果类"));
	}

	/** Taps the list's row of name, edits the detail it opens (edit button, the opening amount, save) and waits until saved; a figure with a letter is refused first. */
	static void changeOpeningAmount(BaseListActivity list, String name, String amount, String refused) throws Exception {
		// Shop.row finds the row index of the given name, which is passed as both position and id.
		list.listView.performItemClick(null, Shop.row(list, name), Shop.row(list, name));
		final Activity detail = Screens.waitNext();
		// Waits until initAmt shows the stored amount before editing it.
		Screens.waitFor(() -> ((FormEditText) detail.findViewById(R.id.initAmt)).getText().length() > 0);
		save(detail); // the edit button, on the detail
		((FormEditText) detail.findViewById(R.id.initAmt)).setText(amount + "a");
		save(detail);
		Screens.waitFor(() -> Screens.lastDialog().contains(refused));
		((FormEditText) detail.findViewById(R.id.initAmt)).setText(amount);
		// Clears earlier toasts so the 成功 check can only match the toast from this save.
		org.robolectric.shadows.ShadowToast.reset();
		save(detail);
		Screens.waitFor(() -> Screens.lastToast() != null && Screens.lastToast().contains("成功"));
	}

	/** The beginning-data query's lists; each opening amount changed on the detail its row opens. */
	@Test
	public void theBeginningDataQueryOpensTheOpeningDebtsAndBalances() throws Exception {
		// Seeds two clients (李四 owing 80, 张三 with 0), a supplier owing 50 and an account holding
		// 300 on the session's branch. The classes k1 and k2 are inserted first so the records can
		// refer to them.
		Screens.lua("insert('CP_Client_Class', 'ClassId', {ClassId = 'k1', ClassName = '大客户', IsDel = 0})"
				+ " insert('CP_Supplier_Class', 'ClassId', {ClassId = 'k2', ClassName = '厂家', IsDel = 0})");
		new ClientLDBusiness().saveClient(new JSONObject().put("ClientName", "李四").put("ClientCode", "KH01").put("ClassId", "k1").put("InitAmt", "80"));
		new ClientLDBusiness().saveClient(new JSONObject().put("ClientName", "张三").put("InitAmt", "0"));
		new SupplierLDBusiness().saveSupplier(new JSONObject().put("SupplierName", "果园").put("SupplierCode", "GY01").put("ClassId", "k2").put("InitAmt", "50"));
		new BankAccountLDBusiness().saveAccount(new JSONObject().put("AccountName", "工行").put("InitAmt", "300")
				.put("BranchId", com.obbedor.app.core.model.AppSession.getInstance().getBranchId()));

		Activity query = Screens.start("com.obbedor.wise.seller.action.BeginningDataQueryActivity");
		query.findViewById(R.id.init_client).performClick();
		Activity receivable = Screens.waitNext();
		waitShown(receivable, "李四");
		assertTrue(shown(receivable).contains("80.00"));
		// 张三 has an opening amount of 0, so he must not appear on the receivable list.
		assertTrue(!shown(receivable).contains("张三"));
		changeOpeningAmount((BaseListActivity) receivable, "李四", "120", "期初欠款必须是数字");

		query.findViewById(R.id.init_supplier).performClick();
		Activity payable = Screens.waitNext();
		waitShown(payable, "果园");
		changeOpeningAmount((BaseListActivity) payable, "果园", "60", "期初欠款必须是数字");

		query.findViewById(R.id.init_account).performClick();
		Activity accounts = Screens.waitNext();
		waitShown(accounts, "工行");
		assertTrue(shown(accounts), shown(accounts).contains("300.00"));
		changeOpeningAmount((BaseListActivity) accounts, "工行", "500", "期初余额必须是数字");
		// After the account save, the next activity must show 账户详细.
		waitShown(Screens.waitNext(), "账户详细");

		// Reopening each list checks that the new amounts were stored and are shown with two
		// decimals: 120.00, 60.00 and 500.00.
		query.findViewById(R.id.init_client).performClick();
		waitShown(Screens.waitNext(), "120.00");
		query.findViewById(R.id.init_supplier).performClick();
		waitShown(Screens.waitNext(), "60.00");
		query.findViewById(R.id.init_account).performClick();
		waitShown(Screens.waitNext(), "500.00");
	}

	@Test
	public void aStoreIsAddedWithItsFirstWarehouseAndAnEmptyNameIsRefused() throws Exception {
		Activity list = Screens.start("com.obbedor.wise.seller.action.BranchListActivity");
		list.findViewById(R.id.btnRightSecond).performClick();
		Activity form = Screens.waitNext();
		save(form);
		Screens.waitFor(() -> Screens.lastDialog() != null && Screens.lastDialog().contains("门店名称"));
		((FormEditText) form.findViewById(R.id.branch_name)).setText("东门店");
		((FormEditText) form.findViewById(R.id.branch_tel)).setText("5551");
		// A valid store save opens a warehouse step whose phone field already holds the store's
		// 5551.
		save(form);
		final Activity step = Screens.waitNext();
		assertEquals("5551", ((FormEditText) step.findViewById(R.id.warehouseTel)).getText());
		((FormEditText) step.findViewById(R.id.warehouseName)).setText("东门仓");
		save(step);
		Screens.waitFor(() -> step.isFinishing());

		// Both the store and the warehouse created in that step must then appear on their own
		// lists.
		Activity stores = Screens.start("com.obbedor.wise.seller.action.BranchListActivity");
		waitShown(stores, "东门店");
		Activity warehouses = Screens.start("com.obbedor.wise.seller.action.WarehouseListActivity");
		waitShown(warehouses, "东门仓");
	}

	/** Picks the product's unit on the unit screen the form opens. */
	static void pickUnit(Activity form, String unitName) throws Exception {
		form.findViewById(R.id.unit).performClick();
		Activity picker = Screens.waitNext();
		final ListView units = (ListView) picker.findViewById(R.id.unit_listview);
		// Waits until the unit adapter has rows, then clicks each row whose JSONObject item has a
		// matching UnitName.
		Screens.waitFor(() -> units.getAdapter() != null && units.getAdapter().getCount() > 0);
		for (int i = 0; i < units.getAdapter().getCount(); i++)
			if (((JSONObject) units.getAdapter().getItem(i)).getString("UnitName").equals(unitName))
				units.performItemClick(null, i, i);
		assertTrue(picker.isFinishing());
		Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		// The result is passed back with request code 12, the same code the vice-unit test below
		// uses for the unit picker.
		result.invoke(form, 12, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
	}

	@Test
	public void productsAreAddedWithUnitAndPriceAndListedAndAnEmptyNameIsRefused() throws Exception {
		// Creates unit 个 so the picker has a row to pick.
		new UnitLDBusiness().saveUnit(new JSONObject().put("UnitName", "个").put("IsDecimal", "0"));
		for (String[] product : new String[][] { { "苹果", "5" }, { "香蕉", "3" } }) {
			final Activity add = Screens.start("com.obbedor.wise.seller.action.MerchandiseSaveActivity");
			// A non-empty product_no means the form has finished loading. The save that follows
			// has no name, so its dialog must mention 商品名称.
			Screens.waitFor(() -> ((android.widget.TextView) add.findViewById(R.id.product_no)).getText().length() > 0);
			save(add);
			Screens.waitFor(() -> Screens.lastDialog() != null && Screens.lastDialog().contains("商品名称"));
			((EditText) add.findViewById(R.id.product_name)).setText(product[0]);
			pickUnit(add, "个");
			((FormEditText) add.findViewById(R.id.sale_price)).setText(product[1]);
			save(add);
			Screens.waitFor(() -> add.isFinishing());
		}
		Activity list = Screens.start("com.obbedor.wise.seller.action.merchandiseList");
		waitShown(list, "香蕉");
		assertTrue(shown(list), shown(list).contains("苹果"));
	}

	@Test
	public void aClientIsPickedForABillFromTheContactPickList() throws Exception {
		new ClientLDBusiness().saveClient(new JSONObject().put("ClientName", "李四").put("Tel", "13900000000"));
		new ClientLDBusiness().saveClient(new JSONObject().put("ClientName", "张三"));
		final BaseListActivity pick = (BaseListActivity) Screens.start(
				new Intent("com.obbedor.wise.seller.action.contactsSelectActivity").putExtra("ActionType", true));
		waitShown(pick, "李四");
		assertTrue(shown(pick).contains("张三"));
		// Row order is read from the screen text: 李四 is row 0 if his name appears before 张三,
		// otherwise row 1.
		int row = shown(pick).indexOf("李四") < shown(pick).indexOf("张三") ? 0 : 1;
		pick.listView.performItemClick(null, row, row);
		assertTrue(pick.isFinishing());
		// The picker's result intent carries the chosen client's name as RelateName and phone as
		// ClientTel.
		assertEquals("李四", Shadows.shadowOf(pick).getResultIntent().getStringExtra("RelateName"));
		assertEquals("13900000000", Shadows.shadowOf(pick).getResultIntent().getStringExtra("ClientTel"));
	}

	@Test
	public void theGuidePagesStepThroughToTheEnd() throws Exception {
		Activity guide = Screens.start("com.obbedor.wise.seller.action.initMenuActivity");
		assertTrue(shown(guide).contains("第一步：录入门店、仓库、商品"));
		// Two presses of btnRightFirst reach the third page, and a third press finishes the guide.
		guide.findViewById(R.id.btnRightFirst).performClick();
		guide.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> shown(guide).contains("第三步"));
		guide.findViewById(R.id.btnRightFirst).performClick();
		assertTrue(guide.isFinishing());
	}
	/** The 资料 menu's row titled label, tapped on its list or its "+". */
	static Activity fromMenu(String label, int button) throws Exception {
		Activity menu = Screens.start(com.obbedor.app.core.common.IntentActions.BASE_DATA_MENU);
		// SupplierScreensTest.menuRow finds the labelled row on the base-data menu. button is
		// menu_list_btn to open the list or quick_menu_add_btn to open the add form.
		SupplierScreensTest.menuRow(menu, label).findViewById(button).performClick();
		return Screens.next();
	}

	/** A product added on the form the 商品 row's "+" opens. */
	static void addProduct(String name, String price) throws Exception {
		// Each call saves unit 个 first, so pickUnit has it to pick.
		new UnitLDBusiness().saveUnit(new JSONObject().put("UnitName", "个").put("IsDecimal", "0"));
		final Activity add = fromMenu("商品", R.id.quick_menu_add_btn);
		Screens.waitFor(() -> ((android.widget.TextView) add.findViewById(R.id.product_no)).getText().length() > 0);
		((EditText) add.findViewById(R.id.product_name)).setText(name);
		pickUnit(add, "个");
		((FormEditText) add.findViewById(R.id.sale_price)).setText(price);
		save(add);
		Screens.waitFor(() -> add.isFinishing());
	}

	@Test
	public void aProductWithoutOpeningStockOpensAndItsNewPriceIsSaved() throws Exception {
		addProduct("苹果", "5");
		BaseListActivity list = (BaseListActivity) fromMenu("商品", R.id.menu_list_btn);
		waitShown(list, "苹果");
		list.listView.performItemClick(null, 0, 0);
		final Activity detail = Screens.next();
		Screens.waitFor(() -> ((EditText) detail.findViewById(R.id.product_name)).getText().toString().equals("苹果"));
		save(detail); // the edit button
		((FormEditText) detail.findViewById(R.id.sale_price)).setText("6");
		save(detail);
		// SalePrice must read 6 after the edit. optDouble returns NaN for a missing value, and NaN
		// never equals 6, so the wait only ends on a stored 6.
		Screens.waitFor(() -> com.obbedor.app.core.db.DBHelper.queryJSONObject("select SalePrice from CP_Product_Info where ProductName = '苹果'", null)
				.optDouble("SalePrice") == 6);
	}

	@Test
	public void theThirdViceUnitKeepsItsPricesOnThePricePageAfterTheSecondIsCleared() throws Exception {
		org.json.JSONArray units = new org.json.JSONArray();
		String[] names = { "个", "盒", "箱", "件" };
		// Four units with ratios 1, 10, 100 and 1000 (10 to the power i). 个 is the main unit, and
		// only 件, the third vice unit, has sale price 31.5; the others have 1.
		for (int i = 0; i < names.length; i++)
			units.put(new JSONObject().put("UnitId", new UnitLDBusiness().saveUnit(new JSONObject().put("UnitName", names[i]).put("IsDecimal", "0"))
					.getJSONObject("Data").getString("UnitId")).put("UnitRatio", (int) Math.pow(10, i)).put("IsMainUnit", i == 0 ? 1 : 0)
					.put("SalePrice", i == 3 ? "31.5" : "1"));
		new com.obbedor.wise.seller.localdb.ProductLDBusiness().saveProduct(new JSONObject().put("ProductName", "饮料").put("UnitList", units));
		BaseListActivity list = (BaseListActivity) fromMenu("商品", R.id.menu_list_btn);
		waitShown(list, "饮料");
		list.listView.performItemClick(null, 0, 0);
		final Activity detail = Screens.next();
		Screens.waitFor(() -> ((EditText) detail.findViewById(R.id.product_name)).getText().toString().equals("饮料"));
		save(detail); // the edit button
		detail.findViewById(R.id.unit).performClick();
		Activity picker = Screens.waitNext();
		// Clears the second vice unit and confirms with btnRightSecond. The result is then passed
		// to the detail with request code 12, and the price page must still show 件's 31.5.
		picker.findViewById(R.id.clear_vice_unit2).performClick();
		picker.findViewById(R.id.btnRightSecond).performClick();
		Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		result.invoke(detail, 12, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
		detail.findViewById(R.id.manage_price).performClick();
		Activity prices = Screens.next();
		assertTrue(shown(prices), shown(prices).contains("31.5"));
	}

	@Test
	public void theOpeningStockScreenShowsCountTimesPrice() throws Exception {
		final Activity add = fromMenu("商品", R.id.quick_menu_add_btn);
		Screens.waitFor(() -> ((android.widget.TextView) add.findViewById(R.id.product_no)).getText().length() > 0);
		add.findViewById(R.id.init_value).performClick();
		final Activity stock = Screens.next();
		Screens.waitFor(() -> stock.findViewById(R.id.init_count) != null);
		((EditText) stock.findViewById(R.id.init_count)).setText("4");
		((EditText) stock.findViewById(R.id.init_price)).setText("2.5");
		// init_money is count times price: 4 × 2.5 = 10, shown with two decimals as 10.00.
		assertEquals("10.00", ((EditText) stock.findViewById(R.id.init_money)).getText().toString());
	}

	@Test
	public void aBankAccountIsSavedWithOnlyItsName() throws Exception {
		final Activity add = fromMenu("银行账户", R.id.quick_menu_add_btn);
		((FormEditText) add.findViewById(R.id.accountName)).setText("农行");
		save(add);
		Screens.waitFor(() -> add.isFinishing());
		waitShown(fromMenu("银行账户", R.id.menu_list_btn), "农行");
	}

	@Test
	public void theWeChatPayAccountIsEditedAndSaved() throws Exception {
		BaseListActivity list = (BaseListActivity) fromMenu("银行账户", R.id.menu_list_btn);
		// 微信支付 is not seeded by this test, so it must already exist for a freshly registered
		// account.
		waitShown(list, "微信支付");
		list.listView.performItemClick(null, Shop.row(list, "微信支付"), Shop.row(list, "微信支付"));
		final Activity detail = Screens.next();
		Screens.waitFor(() -> "微信支付".equals(((FormEditText) detail.findViewById(R.id.accountName)).getText()));
		save(detail); // 编辑
		((FormEditText) detail.findViewById(R.id.accountNumber)).setText("wx001");
		save(detail);
		Screens.waitFor(() -> detail.isFinishing());
		assertEquals("wx001", DBHelper.queryJSONObject("select AccountNumber from CP_Account where AccountName = '微信支付'", null).getString("AccountNumber"));
	}

	@Test
	public void theProductListFiltersBySerialNumberState() throws Exception {
		addProduct("苹果", "5");
		addProduct("手机", "900");
		// Only 手机 gets SNManage = 1, so the 启用 filter must keep it and drop 苹果.
		Screens.lua("exec(\"update CP_Product_Info set SNManage = 1 where ProductName = '手机'\")");
		final Activity list = fromMenu("商品", R.id.menu_list_btn);
		waitShown(list, "苹果");
		// The filter panel is the sliding menu's view. Its serial_state dropdown opens a picker,
		// and the open_ll choice is returned through SupplierScreensTest.result with request code
		// 101.
		android.view.View filter = ((com.obbedor.app.core.activity.BaseActivity) list).slidingMenu.getMenu();
		filter.findViewById(R.id.serial_state).findViewById(R.id.ll_main).performClick();
		Activity picker = Screens.next();
		picker.findViewById(R.id.open_ll).performClick();
		SupplierScreensTest.result(list, 101, picker);
		assertEquals("启用", ((com.obbedor.app.core.views.SearchDropDownView) filter.findViewById(R.id.serial_state)).getText());
		filter.findViewById(R.id.finish_btn).performClick();
		Screens.waitFor(() -> shown(list).contains("手机") && !shown(list).contains("苹果"));
	}

	/** 21 products (the 21st 苹果): two pages on the product list, opened from the 资料 menu once its first page shows. */
	static MerchandiseListActivity twoPagesOfProducts() throws Exception {
		// One unit n1 and 21 product rows are inserted in a single Lua script. Only the 21st is
		// named 苹果, so a search for it leaves exactly one row.
		StringBuilder lua = new StringBuilder("insert('CP_UnitSetting', 'UnitId', {UnitId = 'n1', UnitName = '个', IsDecimal = 0})");
		for (int i = 1; i <= 21; i++)
			lua.append(" insert('CP_Product_Info', 'ProductId', {ProductId = 'p" + i + "', ProductName = '" + (i == 21 ? "苹果" : "商品" + i) + "', ProductUnit = 'n1', IsDel = 0})");
		Screens.lua(lua.toString());
		final MerchandiseListActivity list = (MerchandiseListActivity) fromMenu("商品", R.id.menu_list_btn);
		// The first page holds 20 rows, so the 21st product only arrives with the next page.
		Screens.waitFor(() -> list.dataList.size() == 20);
		return list;
	}

	static android.widget.TextView footer(BaseListActivity list) {
		// Builds the view of the last adapter position, which here is the footer row, and casts it
		// to a TextView.
		return (android.widget.TextView) list.listView.getAdapter().getView(list.listView.getCount() - 1, null, list.listView);
	}

	@Test
	public void theProductListPagesOnAfterAShortSearchIsCleared() throws Exception {
		final MerchandiseListActivity list = twoPagesOfProducts();
		// Searching for 苹果 leaves one row. Clearing the search must bring back 20 rows and the
		// 点击加载更多 footer, and tapping the footer loads the 21st.
		list.searchInput.setText("苹果");
		list.searchInput.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		Screens.waitFor(() -> list.dataList.size() == 1);
		list.findViewById(R.id.btn_clear_search).performClick();
		Screens.waitFor(() -> list.dataList.size() == 20);
		android.widget.TextView footer = footer(list);
		assertEquals(android.view.View.VISIBLE, footer.getVisibility());
		assertEquals("点击加载更多", footer.getText().toString());
		footer.performClick();
		Screens.waitFor(() -> list.dataList.size() == 21);
	}

	@Test
	public void aPullLeavesTheProductListPagingOn() throws Exception {
		final MerchandiseListActivity list = twoPagesOfProducts();
		// After the pull, the footer must still offer the next page, and tapping it must load the
		// 21st row.
		Screens.pull(list.listView);
		assertTrue(Screens.texts(footer(list)).contains("点击加载更多"));
		footer(list).performClick();
		Screens.waitFor(() -> list.dataList.size() == 21);
	}

	@Test
	public void aPullLeavesAShortProductListShownAndOpensNoRowsMenu() throws Exception {
		Screens.lua("insert('CP_Product_Info', 'ProductId', {ProductId = 'p1', ProductName = '文件夹', IsDel = 0})"
				+ " insert('CP_Product_Info', 'ProductId', {ProductId = 'p2', ProductName = '苹果', IsDel = 0})");
		final MerchandiseListActivity list = (MerchandiseListActivity) fromMenu("商品", R.id.menu_list_btn);
		waitShown(list, "苹果");
		Screens.pull(list.listView);
		assertTrue(shown(list), shown(list).contains("文件夹") && shown(list).contains("苹果"));
		// The pull must not have opened a dialog offering 删除, the option a row's long-press menu
		// shows.
		assertFalse(Screens.lastDialog(), Screens.lastDialog().contains("删除"));
	}

	@Test
	public void aProductIsPinnedFromItsRowsLongPressMenu() throws Exception {
		Screens.lua("insert('CP_Product_Info', 'ProductId', {ProductId = 'p1', ProductName = '苹果', IsDel = 0})");
		final MerchandiseListActivity list = (MerchandiseListActivity) fromMenu("商品", R.id.menu_list_btn);
		waitShown(list, "苹果");
		longPress(list.listView, 0);
		// The long-press menu's items are joined by "|". Its first item, 置顶, pins the product;
		// after that the same menu must offer 取消置顶.
		assertEquals("置顶|删除|取消", Screens.lastDialog());
		((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.sheet_items)).getChildAt(0).performClick();
		Screens.waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast("置顶成功"));
		Screens.waitFor(() -> list.dataList.size() == 1);
		longPress(list.listView, 0);
		assertEquals("取消置顶|删除|取消", Screens.lastDialog());
	}

	@Test
	public void theProductListIsNarrowedByTheNameInItsFilterMenu() throws Exception {
		Screens.lua("insert('CP_Product_Info', 'ProductId', {ProductId = 'p1', ProductName = '文件夹', IsDel = 0})"
				+ " insert('CP_Product_Info', 'ProductId', {ProductId = 'p2', ProductName = '苹果', IsDel = 0})");
		final Activity list = fromMenu("商品", R.id.menu_list_btn);
		waitShown(list, "文件夹");
		assertTrue(shown(list), shown(list).contains("苹果"));
		android.view.View filter = ((com.obbedor.app.core.activity.BaseActivity) list).slidingMenu.getMenu();
		((EditText) filter.findViewById(R.id.name)).setText("文件");
		filter.findViewById(R.id.finish_btn).performClick();
		Screens.waitFor(() -> shown(list).contains("文件夹") && !shown(list).contains("苹果"));
	}
}
