/*
 * Robolectric tests that drive the product form and its sub-screens through the base-data menu and
 * check the outcome in toasts, dialogs and database rows. The @Before method registers and logs in
 * an account, then seeds two whole-number units and one shown custom column that the pickers and
 * the property section read. The helpers pick, openProduct, newProduct and enterSerials are shared
 * steps that tests chain in screen order: each one acts on the activity that Screens.next returned
 * after the previous click. Several tests also turn on the IsOpenProductNum config or write
 * product rows directly before opening any screen.
 */
package com.obbedor.wise.seller.activity.basedata;

import static com.obbedor.wise.seller.activity.basedata.BaseDataScreensTest.save;
import static com.obbedor.wise.seller.activity.basedata.BaseDataScreensTest.shown;
import static com.obbedor.wise.seller.activity.basedata.BaseDataScreensTest.waitShown;
import static com.obbedor.wise.seller.activity.basedata.SupplierScreensTest.menuRow;
import static com.obbedor.wise.seller.activity.basedata.SupplierScreensTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A product's parts through the product form opened from the base-data menu: units with a vice unit, price management, bar codes and properties. */
@RunWith(RobolectricTestRunner.class)
public class ProductPartsScreensTest {

	/**
	 * Kept from login so the serial-number test can reach the main screen's sliding menu.
	 */
	private com.obbedor.wise.seller.activity.main.MainActivity main;

	@Before
	public void login() throws Exception {
		main = Accounts.registerAndLogin();
		// Seeds units n1 (个) and n2 (箱) with IsDecimal 0, and custom column c1 (颜色) with IsShow 1,
		// so the unit picker and the property section have rows to show.
		Screens.lua("insert('CP_UnitSetting', 'UnitId', {UnitId = 'n1', UnitName = '个', IsDecimal = 0, IsDel = 0})"
				+ " insert('CP_UnitSetting', 'UnitId', {UnitId = 'n2', UnitName = '箱', IsDecimal = 0, IsDel = 0})"
				+ " insert('CP_Product_CustomColumn', 'Id', {Id = 'c1', ColumnName = '颜色', IsShow = 1, ShowOrder = 1, IsDel = 0})");
	}

	/** Picks the row named name in a common picker (the first row whose key holds it). */
	static void pick(BaseListActivity picker, String key, String name) throws Exception {
		// The search runs only once the picker holds rows and shows name, so the index clicked
		// refers to loaded data.
		Screens.waitFor(() -> picker.dataList.size() > 0 && shown(picker).contains(name));
		// Matching is exact on String.valueOf of the key's value; if no row matches, nothing is
		// clicked and the assertion below fails.
		for (int i = 0; i < picker.dataList.size(); i++)
			if (name.equals(String.valueOf(picker.dataList.get(i).get(key)))) {
				// The view is null and the position doubles as the row id.
				picker.listView.performItemClick(null, i, i);
				break;
			}
		// A pick must close the picker; its result is handed back by the caller through result.
		assertTrue(picker.isFinishing());
	}

	@Test
	public void aProductGetsAViceUnitPricesBarCodesAndAProperty() throws Exception {
		Activity menu = Screens.start(IntentActions.BASE_DATA_MENU);
		menuRow(menu, "商品").findViewById(R.id.quick_menu_add_btn).performClick();
		final Activity form = Screens.next();
		// Typing starts only after the form has put text in product_no.
		Screens.waitFor(() -> ((android.widget.TextView) form.findViewById(R.id.product_no)).getText().length() > 0);
		((EditText) form.findViewById(R.id.product_name)).setText("苹果");

		// units: 个, and 箱 of 12; the ratio is asked for first
		form.findViewById(R.id.unit).performClick();
		Activity units = Screens.next();
		// The multi_state_img switch is clicked before the vice_unit1 slot is used.
		units.findViewById(R.id.multi_state_img).performClick();
		units.findViewById(R.id.main_unit).performClick();
		BaseListActivity picker = (BaseListActivity) Screens.next();
		pick(picker, "UnitName", "个");
		// The main-unit and vice-unit picks are handed back with different numbers, 1 and 2.
		result(units, 1, picker);
		units.findViewById(R.id.vice_unit1).performClick();
		picker = (BaseListActivity) Screens.next();
		pick(picker, "UnitName", "箱");
		result(units, 2, picker);
		units.findViewById(R.id.btnRightSecond).performClick();
		// The first save carries no ratio, so the screen must answer with a dialog mentioning 换算倍数
		// instead of closing.
		Screens.waitFor(() -> Screens.lastDialog().contains("换算倍数"));
		((EditText) units.findViewById(R.id.time1)).setText("12");
		// The second save, with time1 set, must close the unit screen.
		units.findViewById(R.id.btnRightSecond).performClick();
		assertTrue(units.isFinishing());
		result(form, 12, units);

		// prices of both units
		form.findViewById(R.id.manage_price).performClick();
		Activity prices = Screens.next();
		android.widget.LinearLayout rows = (android.widget.LinearLayout) prices.findViewById(R.id.price_list);
		// One price row per unit: row 0 is 个 and row 1 is 箱, which is why 箱 is checked for 55
		// after saving.
		assertEquals(2, rows.getChildCount());
		((FormEditText) rows.getChildAt(0).findViewById(R.id.sale_price)).setText("5");
		((FormEditText) rows.getChildAt(1).findViewById(R.id.sale_price)).setText("55");
		prices.findViewById(R.id.btnRightFirst).performClick();
		assertTrue(prices.isFinishing());
		result(form, 1000, prices);

		// bar codes of both units; the same code twice is refused
		form.findViewById(R.id.manage_bar_code).performClick();
		final Activity codes = Screens.next();
		android.widget.LinearLayout codeRows = (android.widget.LinearLayout) codes.findViewById(R.id.bar_code_list);
		((EditText) codeRows.getChildAt(0).findViewById(R.id.bar_code)).setText("690001");
		((EditText) codeRows.getChildAt(1).findViewById(R.id.bar_code)).setText("690001");
		// Both rows hold 690001, so the save is refused with a toast and the screen stays open.
		codes.findViewById(R.id.btnRightFirst).performClick();
		assertEquals("有重复的条形码", Screens.lastToast());
		((EditText) codeRows.getChildAt(1).findViewById(R.id.bar_code)).setText("690012");
		codes.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> codes.isFinishing());
		// The screen finishes only after the second code differs; row 1 belongs to n2, checked
		// below as 690012.
		result(form, 17, codes);

		// a property: its value added in the picker (an empty one refused) and picked
		// the property section opens by its switch once the property names are in
		Screens.waitFor(() -> MerchandiseSaveActivity.propertyArray != null);
		form.findViewById(R.id.multi_property_state_img).performClick();
		waitShown(form, "颜色");
		form.findViewById(R.id.property_1).performClick();
		final BaseListActivity values = (BaseListActivity) Screens.next();
		values.findViewById(R.id.btnRightSecond).performClick();
		// The later additions type into this same dialog object, so it is fetched once here.
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Confirming with nothing typed must be refused with a dialog about 属性值.
		dialog.findViewById(R.id.btn_yes).performClick();
		Screens.waitFor(() -> Screens.lastDialog().contains("属性值"));
		values.findViewById(R.id.btnRightSecond).performClick();
		((EditText) dialog.findViewById(R.id.className)).setText("蓝色");
		dialog.findViewById(R.id.btn_yes).performClick();
		waitShown(values, "蓝色");
		values.findViewById(R.id.btnRightSecond).performClick();
		((EditText) dialog.findViewById(R.id.className)).setText("红色");
		dialog.findViewById(R.id.btn_yes).performClick();
		waitShown(values, "红色");
		// a value is deleted from its long-press buttons
		int blue = 0;
		// Finds 蓝色's position in dataList; waitShown above ensures it exists, so the loop ends
		// within the list.
		while (!"蓝色".equals(values.dataList.get(blue).get("PropertyText")))
			blue++;
		// getChildAt takes an index among laid-out children, so using the data position holds only
		// while the list is shown from its first row.
		android.view.View row = values.listView.getChildAt(blue);
		// The long-click listener is called directly to bring up the row's delete button.
		values.listView.getOnItemLongClickListener().onItemLongClick(values.listView, row, blue, blue);
		row.findViewById(R.id.delete).performClick();
		// Deleting asks for confirmation; the value vanishes only once that dialog is confirmed.
		BaseDataScreensTest.confirmLatestDialog();
		Screens.waitFor(() -> !shown(values).contains("蓝色"));
		pick(values, "PropertyText", "红色");
		result(form, 0, values);

		save(form);
		Screens.waitFor(() -> form.isFinishing());
		assertEquals("红色", DBHelper.queryJSONObject("select PropertyText from CP_Product_Info where ProductName = '苹果'", null).getString("PropertyText"));
		// Concatenating with '' turns SalePrice into text; replace drops a trailing ".0", so a
		// stored 55.0 and 55 both compare as "55".
		assertEquals("55", DBHelper.queryJSONObject("select u.SalePrice || '' as P from CP_Product_Unit u join CP_UnitSetting s on s.UnitId = u.UnitValue where s.UnitName = '箱'", null).getString("P").replace(".0", ""));
		// n2 is the 箱 unit, so this checks that the second bar-code row went to the vice unit.
		assertEquals("690012", DBHelper.queryJSONObject("select u.BarCode from CP_Product_Unit u where u.UnitValue = 'n2'", null).getString("BarCode"));
	}

	/** The detail of the product named name, opened from the 商品 row's list of the base-data menu, once it shows shownText. */
	static Activity openProduct(String name, String shownText) throws Exception {
		Activity menu = Screens.start(IntentActions.BASE_DATA_MENU);
		// The list button of the 商品 row, not its add button, opens the product list.
		menuRow(menu, "商品").findViewById(R.id.menu_list_btn).performClick();
		BaseListActivity list = (BaseListActivity) Screens.next();
		waitShown(list, name);
		// Row 0 is clicked whatever its name, so the named product must be first in the list;
		// waitShown only proves it is shown somewhere.
		list.listView.performItemClick(null, 0, 0);
		final Activity detail = Screens.next();
		// Returns only once the detail screen shows shownText, e.g. "个,箱" for a two-unit product.
		waitShown(detail, shownText);
		return detail;
	}

	/** The product form, opened by the 商品 row's add button of the base-data menu, with the name typed and the unit 个 picked. */
	static Activity newProduct(String name) throws Exception {
		Activity menu = Screens.start(IntentActions.BASE_DATA_MENU);
		menuRow(menu, "商品").findViewById(R.id.quick_menu_add_btn).performClick();
		final Activity form = Screens.next();
		Screens.waitFor(() -> ((android.widget.TextView) form.findViewById(R.id.product_no)).getText().length() > 0);
		((EditText) form.findViewById(R.id.product_name)).setText(name);
		// 个 is picked as the main unit, so callers can save without visiting the unit screen.
		BaseDataScreensTest.pickUnit(form, "个");
		return form;
	}

	@Test
	public void aProductsInitialStockIsEnteredAndListedAndOneFigureAloneIsRefused() throws Exception {
		final Activity form = newProduct("苹果");
		// init_value opens the opening-stock screen with one row per warehouse.
		form.findViewById(R.id.init_value).performClick();
		final Activity stock = Screens.next();
		// Rows are read only after the warehouse list has at least one child.
		Screens.waitFor(() -> ((android.widget.LinearLayout) stock.findViewById(R.id.warehouseList)).getChildCount() > 0);
		android.view.View row = ((android.widget.LinearLayout) stock.findViewById(R.id.warehouseList)).getChildAt(0);
		((EditText) row.findViewById(R.id.init_count)).setText("10");
		((EditText) row.findViewById(R.id.init_price)).setText("");
		((EditText) row.findViewById(R.id.init_money)).setText("");
		// Only a count of 10 is filled, so the save is refused with the toast 期初信息至少填写2项.
		stock.findViewById(R.id.btnRightFirst).performClick();
		assertEquals("期初信息至少填写2项", Screens.lastToast());
		((EditText) row.findViewById(R.id.init_price)).setText("3");
		stock.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> stock.isFinishing());
		result(form, 16, stock);
		save(form);
		Screens.waitFor(() -> form.isFinishing());

		// The INIT_DATA screen lists opening stock; the count 10 must appear next to 苹果.
		Activity query = Screens.start(IntentActions.INIT_DATA);
		query.findViewById(R.id.init_product).performClick();
		Activity list = Screens.next();
		waitShown(list, "苹果");
		assertTrue(shown(list), shown(list).contains("10"));
	}

	/** On the warehouse list the serial switch (or the serial menu) opened: the first warehouse's serial numbers, handed back as the serial number screen does, then back to the form. */
	static void enterSerials(Activity form, String... serialNos) throws Exception {
		// The warehouse list is the screen the caller's click opened.
		final Activity warehouses = Screens.next();
		final ListView rows = (ListView) warehouses.findViewById(R.id.listView);
		Screens.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		// Clicking the first warehouse must start the serial-number screen; only its intent is
		// checked, and the screen itself is not run.
		rows.performItemClick(null, 0, 0);
		android.content.Intent add = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(IntentActions.ACTION_SN_LIST, add.getAction());
		// Each serial becomes an object with SerialNo, an empty remark and SerialState and IsDel
		// of 0; duplicates are passed as given so the save can refuse them.
		org.json.JSONArray sns = new org.json.JSONArray();
		for (String no : serialNos)
			sns.put(new org.json.JSONObject().put("SerialNo", no).put("SerialRemark", "").put("SerialState", 0).put("IsDel", 0));
		// onActivityResult is protected, so it is reached by reflection; invoke still dispatches
		// to the warehouse screen's own override.
		java.lang.reflect.Method back = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, android.content.Intent.class);
		back.setAccessible(true);
		// Hands back the JSON text under SnList with ProductCount 0, using 1 for both the request
		// and the result code.
		back.invoke(warehouses, 1, 1, new android.content.Intent().putExtra("SnList", sns.toString()).putExtra("ProductCount", 0));
		// The warehouse screen must then show the serial count, e.g. "2" for two numbers.
		waitShown(warehouses, String.valueOf(serialNos.length));
		// btnLeft leaves the warehouse screen, and its result goes back to the form.
		warehouses.findViewById(R.id.btnLeft).performClick();
		result(form, 15, warehouses);
	}

	@Test
	public void aProductKeepsTheSerialNumbersEnteredForItsWarehouseAndATwiceEnteredOneIsRefused() throws Exception {
		// serial numbers turned on in the settings (from the sliding menu) of this single-shop account
		main.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_setting).performClick();
		// The settings screen opened from the sliding menu toggles serial numbers; the test waits
		// until the config row IsOpenProductNum reads "1".
		Screens.waitNext().findViewById(R.id.sn_state_img).performClick();
		Screens.waitFor(() -> "1".equals(DBHelper.queryJSONObject("select ConfigValue from cp_sys_config where ConfigCode = 'IsOpenProductNum'", null).getString("ConfigValue")));
		final Activity form = newProduct("手机");
		// the product's serial switch shows
		Screens.waitFor(() -> form.findViewById(R.id.serial_no_line).getVisibility() == android.view.View.VISIBLE);
		// off on a new product
		assertEquals(R.drawable.unable, org.robolectric.Shadows.shadowOf(((android.widget.ImageView) form.findViewById(R.id.serial_no_stop_state_img)).getDrawable()).getCreatedFromResId());
		// Turning the switch on opens the warehouse list that enterSerials works on.
		form.findViewById(R.id.serial_no_stop_state_img).performClick();
		enterSerials(form, "sn001", "sn001");
		save(form);
		// sn001 entered twice is refused at save time with a dialog naming it, and the form stays
		// open.
		Screens.waitFor(() -> Screens.lastDialog().contains("序列号【sn001】已存在"));
		// sn_manage reopens the warehouse list so the numbers can be entered again.
		form.findViewById(R.id.sn_manage).performClick();
		enterSerials(form, "sn001", "sn002");
		save(form);
		Screens.waitFor(() -> form.isFinishing());
		// Exactly two serial rows must be stored, for a product saved with SNManage 1.
		assertEquals(2, DBHelper.queryJSONObject("select count(*) as N from CP_Product_SerialNo s join CP_Product_Info p on p.ProductId = s.ProductId"
				+ " where p.ProductName = '手机' and p.SNManage = 1", null).getInt("N"));
	}

	@Test
	public void theSerialSwitchStaysOnForAProductWithASoldSerialNumber() throws Exception {
		// The product is written directly with SNManage 1 and one main unit, skipping the form.
		new com.obbedor.wise.seller.localdb.ProductLDBusiness().saveProduct(new org.json.JSONObject().put("ProductName", "手机").put("ProductCode", "SP009").put("SNManage", 1)
				.put("UnitList", new org.json.JSONArray().put(new org.json.JSONObject().put("UnitId", "n1").put("UnitRatio", 1).put("IsMainUnit", 1))));
		String productId = DBHelper.queryJSONObject("select ProductId from CP_Product_Info where ProductName = '手机'", null).getString("ProductId");
		String warehouseId = DBHelper.queryJSONObject("select WarehouseId from cp_warehouse where IsDel = 0", null).getString("WarehouseId");
		// Turns on serial numbers and adds serial sn001 in the first live warehouse with
		// SerialState 1, so the product has a serial tied to it.
		Screens.lua("exec(\"update cp_sys_config set ConfigValue = '1' where ConfigCode = 'IsOpenProductNum'\")"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 's1', SerialNo = 'sn001', ProductId = '" + productId + "', WarehouseId = '" + warehouseId + "', SerialState = 1, IsDel = 0})");
		final Activity detail = openProduct("手机", "手机");
		save(detail); // the edit button
		// Steps whose effect lags the click are followed by Accounts.backgroundEnded and a waitFor
		// on true before the outcome is checked.
		Accounts.backgroundEnded();
		Screens.waitFor(() -> true);
		android.widget.ImageView serialSwitch = (android.widget.ImageView) detail.findViewById(R.id.serial_no_stop_state_img);
		serialSwitch.performClick();
		Accounts.backgroundEnded();
		Screens.waitFor(() -> true);
		// Switching off is refused: the image stays able and the toast explains why.
		assertEquals(R.drawable.able, org.robolectric.Shadows.shadowOf(serialSwitch.getDrawable()).getCreatedFromResId());
		assertEquals("商品有关联的序列号，不能关闭序列号", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aProductWithTwoUnitsIsOpenedEditedAndSaved() throws Exception {
		// Seeds a product with unit n1 at ratio 1 and price 5 and unit n2 at ratio 12 and price
		// 55.
		new com.obbedor.wise.seller.localdb.ProductLDBusiness().saveProduct(new org.json.JSONObject().put("ProductName", "苹果").put("ProductCode", "SP001")
				.put("UnitList", new org.json.JSONArray().put(new org.json.JSONObject().put("UnitId", "n1").put("UnitRatio", 1).put("IsMainUnit", 1).put("SalePrice", 5))
						.put(new org.json.JSONObject().put("UnitId", "n2").put("UnitRatio", 12).put("IsMainUnit", 0).put("SalePrice", 55))));
		final Activity detail = openProduct("苹果", "个,箱");
		// The detail of a multi-unit product shows both the price and the bar-code management
		// rows.
		assertTrue(shown(detail), shown(detail).contains("价格管理") && shown(detail).contains("条形码管理"));
		save(detail); // the edit button
		((EditText) detail.findViewById(R.id.product_name)).setText("红苹果");
		save(detail);
		Screens.waitFor(() -> detail.isFinishing());
		// After renaming, both unit rows must still be live under the new name.
		assertEquals(2, DBHelper.queryJSONObject("select count(*) as N from CP_Product_Unit u join CP_Product_Info p on p.ProductId = u.ProductId"
				+ " where p.ProductName = '红苹果' and u.IsDel = 0", null).getInt("N"));
	}

	@Test
	public void aProductsPropertyIsShownByItsTextAndKeptWhenOnlyThePriceIsEdited() throws Exception {
		// Property value v1 holds the text 红色 under column 颜色; the product stores only the id v1
		// in PropertyText1.
		Screens.lua("insert('CP_Product_PropertyText', 'PropertyId', {PropertyId = 'v1', ColumnId = '颜色', PropertyText = '红色', IsDel = 0})");
		new com.obbedor.wise.seller.localdb.ProductLDBusiness().saveProduct(new org.json.JSONObject().put("ProductName", "橡皮").put("ProductCode", "SP002").put("PropertyText1", "v1")
				.put("UnitList", new org.json.JSONArray().put(new org.json.JSONObject().put("UnitId", "n1").put("UnitRatio", 1).put("IsMainUnit", 1).put("SalePrice", 2))));
		// The detail must show the text 红色, never the id v1.
		final Activity detail = openProduct("橡皮", "红色");
		assertTrue(shown(detail), !shown(detail).contains("v1"));
		save(detail); // the edit button
		((FormEditText) detail.findViewById(R.id.sale_price)).setText("3");
		save(detail);
		Screens.waitFor(() -> detail.isFinishing());
		// Editing only the price keeps the product's PropertyText as 红色.
		assertEquals("红色", DBHelper.queryJSONObject("select PropertyText from CP_Product_Info where ProductName = '橡皮'", null).getString("PropertyText"));
	}

	@Test
	public void aSerialProductOnABillIsCopiedAsANewProductAndSaved() throws Exception {
		new com.obbedor.wise.seller.localdb.ProductLDBusiness().saveProduct(new org.json.JSONObject().put("ProductName", "手机").put("ProductCode", "SP009").put("SNManage", 1)
				.put("UnitList", new org.json.JSONArray().put(new org.json.JSONObject().put("UnitId", "n1").put("UnitRatio", 1).put("IsMainUnit", 1))));
		String productId = DBHelper.queryJSONObject("select ProductId from CP_Product_Info where ProductName = '手机'", null).getString("ProductId");
		// The sale-detail row ties the product to a bill before it is opened.
		Screens.lua("exec(\"update cp_sys_config set ConfigValue = '1' where ConfigCode = 'IsOpenProductNum'\")"
				+ " insert('CP_Sale_Detail', 'Id', {Id = 'd1', SaleId = 'x1', ProductId = '" + productId + "', SaleCount = 1})");
		final Activity detail = openProduct("手机", "手机");
		Accounts.backgroundEnded();
		Screens.waitFor(() -> true);
		detail.findViewById(R.id.btnRightSecond).performClick(); // 复制新增
		((EditText) detail.findViewById(R.id.product_name)).setText("新手机");
		((android.widget.TextView) detail.findViewById(R.id.product_no)).setText("SP010");
		save(detail);
		Accounts.backgroundEnded();
		Screens.waitFor(() -> true);
		// The last toast is the failure message, so a refused save shows its reason.
		assertTrue(Screens.lastToast(), detail.isFinishing());
		// Exactly one copy is stored, and it keeps SNManage 1.
		assertEquals(1, DBHelper.queryJSONObject("select count(*) as N from CP_Product_Info where ProductName = '新手机' and SNManage = 1", null).getInt("N"));
	}

	@Test
	public void aSerialProductOnABillIsRenamedAndSaved() throws Exception {
		Screens.lua("exec(\"update cp_sys_config set ConfigValue = '1' where ConfigCode = 'IsOpenProductNum'\")");
		final Activity form = newProduct("手机");
		Screens.waitFor(() -> form.findViewById(R.id.serial_no_line).getVisibility() == android.view.View.VISIBLE);
		form.findViewById(R.id.serial_no_stop_state_img).performClick();
		enterSerials(form, "sn001", "sn002");
		save(form);
		Screens.waitFor(() -> form.isFinishing());
		String productId = DBHelper.queryJSONObject("select ProductId from CP_Product_Info where ProductName = '手机'", null).getString("ProductId");
		// After saving with serials, a sale-detail row ties the product to a bill before it is
		// reopened and renamed.
		Screens.lua("insert('CP_Sale_Detail', 'Id', {Id = 'd1', SaleId = 'x1', ProductId = '" + productId + "', SaleCount = 1})");
		final Activity detail = openProduct("手机", "手机");
		save(detail); // the edit button
		Accounts.backgroundEnded();
		Screens.waitFor(() -> true);
		((EditText) detail.findViewById(R.id.product_name)).setText("新手机");
		save(detail);
		Accounts.backgroundEnded();
		Screens.waitFor(() -> true);
		assertTrue(Screens.lastToast(), detail.isFinishing());
		// The rename must be stored even though the product is on a bill.
		assertEquals(1, DBHelper.queryJSONObject("select count(*) as N from CP_Product_Info where ProductName = '新手机'", null).getInt("N"));
	}

	@Test
	public void theSerialManagerStaysShutWhenSerialsAreRefusedForAUnitWithDecimals() throws Exception {
		// Adds 斤 with IsDecimal 1 alongside the seeded whole-number units.
		Screens.lua("exec(\"update cp_sys_config set ConfigValue = '1' where ConfigCode = 'IsOpenProductNum'\")"
				+ " insert('CP_UnitSetting', 'UnitId', {UnitId = 'n3', UnitName = '斤', IsDecimal = 1, IsDel = 0})");
		final Activity form = newProduct("大米");
		// 斤 replaces the 个 that newProduct picked, so the main unit allows decimals.
		BaseDataScreensTest.pickUnit(form, "斤");
		Screens.waitFor(() -> form.findViewById(R.id.serial_no_line).getVisibility() == android.view.View.VISIBLE);
		form.findViewById(R.id.serial_no_stop_state_img).performClick();
		// Turning serials on for that unit is refused with a dialog.
		Screens.waitFor(() -> Screens.lastDialog().contains("当单位允许小数时，不能开启序列号"));
		// No activity is started after the refusal, so the warehouse list for serials never opens.
		assertEquals(null, org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
