/*
 * Drives the seller app's sale, sale order and sale return screens end to end under Robolectric,
 * on an account set up before each test with one client, one warehouse, two products in stock and
 * a cash account. Each test fills a screen the way a user would. It moves between screens by
 * taking the intent a screen started for a result, starting that screen itself, and handing its
 * result code and data back to the screen that asked. Outcomes are checked in the local database
 * through number, which reads one column named N, and in the texts shown by list and detail
 * screens. The private helpers give the tests shared paths: opening the sale order and return
 * screens, auditing an order and turning it into a sale, and tapping serial numbers.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.goods.buy.Shop;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderAdd;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderProductEdit;
import com.obbedor.wise.seller.localdb.CommonLDBusiness;
import com.obbedor.wise.seller.localdb.SaleLDBusiness;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** New sales and sale orders made through their screens, opened from the goods menu, on a fresh account. */
@RunWith(RobolectricTestRunner.class)
public class NewSaleScreensTest {

	/** A client 李四, a warehouse 总仓, 苹果 (10, also sold by the 箱 of 6) and 香蕉 (20) in stock (unit 个), an account 现金 holding 100. */
	@Before
	public void openShop() throws Exception {
		// Registration and login come before the inserts below. Later checks, such as a count of
		// exactly one CP_Sale row, expect that no sale has been saved yet.
		Accounts.registerAndLogin();
		// Every stock figure asserted below is worked from these starting stocks, 10 apples and 20
		// bananas. For example, the first test ends with 10 - 6 - 2 = 2 apples. Apples have two
		// units: 个 with ratio 1 at 5 and 箱 with ratio 6 at 28. Their ShowOrder puts 个 first and 箱
		// second in unit lists.
		Screens.lua("insert('CP_Client_Info', 'ClientId', {ClientId = 'k1', ClientName = '李四', IsDel = 0}) "
				+ "insert('cp_warehouse', 'WarehouseId', {WarehouseId = 'w1', WarehouseName = '总仓', WarehouseSimpleName = '总仓', IsDel = 0, IsStop = 0, IsDefault = 1}) "
				+ "insert('CP_UnitSetting', 'UnitId', {UnitId = 'n1', UnitName = '个', IsDecimal = 0}) "
				+ "insert('CP_Product_Info', 'ProductId', {ProductId = 'p1', ProductName = '苹果', ProductUnit = 'n1', SalePrice = 5, IsDel = 0}) "
				+ "insert('CP_UnitSetting', 'UnitId', {UnitId = 'n2', UnitName = '箱', IsDecimal = 0}) "
				+ "insert('CP_Product_Unit', 'Id', {Id = 'u1', ProductId = 'p1', UnitValue = 'n1', UnitRatio = 1, IsMain = 1, SalePrice = 5, ShowOrder = 1}) "
				+ "insert('CP_Product_Unit', 'Id', {Id = 'u2', ProductId = 'p1', UnitValue = 'n2', UnitRatio = 6, IsMain = 0, SalePrice = 28, ShowOrder = 2}) "
				+ "insert('CP_Product_Info', 'ProductId', {ProductId = 'p2', ProductName = '香蕉', ProductUnit = 'n1', SalePrice = 3, IsDel = 0}) "
				+ "insert('CP_Account', 'AccountId', {AccountId = 'a1', AccountName = '现金', InitAmt = 100, CurAmt = 100, IsDel = 0, IsStop = 0, IsDefault = 1}) "
				+ "changeStock('w1', 'p1', 10) changeStock('w1', 'p2', 20)");
	}

	/**
	 * Every query that uses this helper names its value "as N". If the row has no N, org.json's
	 * optDouble gives NaN, which is equal to no number, so an == check in a wait stays false.
	 */
	private static double number(String sql) {
		return DBHelper.queryJSONObject(sql, null).optDouble("N");
	}

	/** 商品套餐, from the sale picker's menu: picks one 水果篮 and comes back to the picker. */
	private static void pickOneBasket(MerchandiseSaleSelectListActivity picker) throws Exception {
		((View.OnClickListener) picker.menuActions.get(0)).onClick(null);
		// The first menu action is clicked with a null view. The package list it started for a
		// result is then read from the picker's shadow, and a copy of that intent is started here.
		Intent openPackages = shadowOf(picker).getNextStartedActivityForResult().intent;
		final MerchandisePackageSelectListActivity packages = (MerchandisePackageSelectListActivity) Screens.start(new Intent(openPackages));
		// Sets one 水果篮, the package each package test inserts with PTName 水果篮.
		Shop.pickCount(packages, "水果篮", "1");
		// The package screen's right title button confirms the pick, which sets the result code
		// read on the next line.
		packages.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		// Only the result code goes back, with null data, to the request the picker made, so the
		// picker handles the result as if the package screen had closed.
		shadowOf(picker).receiveResult(openPackages, shadowOf(packages).getResultCode(), null);
	}

	/**
	 * Worked total: 1 box at 28, plus 4 bananas at 3 (12), plus the basket at 20, gives 60. At a
	 * 90 discount rate that is 54. With 20 paid, 34 is left owed to the client and 20 goes into
	 * the cash account.
	 */
	@Test
	public void aSaleOfTwoProductsAndAPackagePartPaidLowersTheStockAndLeavesTheRestOwed() throws Exception {
		// The basket holds 2 apples and 2 bananas at a package price of 20. Selling one takes
		// those counts out of stock on top of the single lines.
		Screens.lua("insert('CP_Product_PT', 'PTId', {PTId = 't1', PTCode = 'TC1', PTName = '水果篮', PTPrice = 20, IsDel = 0}) "
				+ "insert('CP_Product_PT_Detail', 'Id', {Id = 'td1', PTId = 't1', ProductId = 'p1', ProductUnit = 'n1', PackageCount = 2, Price = 5, ShowOrder = 1}) "
				+ "insert('CP_Product_PT_Detail', 'Id', {Id = 'td2', PTId = 't1', ProductId = 'p2', ProductUnit = 'n1', PackageCount = 2, Price = 3, ShowOrder = 2})");
		// packages and the warehouse field are offered to accounts with branches
		AppSession.getInstance().setLoginInfo(AppSession.getInstance().getLoginInfo().put("BranchMode", 1));
		// The client is typed into the spinner's value view, not picked. The sale is later
		// expected to be owed by k1 all the same.
		final SaleAddActivity add = Shop.openNewSale();
		add.clientSpinner.getValueView().setText("李四");
		// Saving before any product is chosen must stop at the 请选择商品 prompt. That way the
		// empty-sale guard is checked on the same screen that is later saved.
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> Screens.lastDialog().contains("请选择商品"));

		add.findViewById(R.id.add_product).performClick();
		// The product picker is reached through the intent the sale screen started for a result,
		// so its result has to be handed back by hand further down.
		Intent open = shadowOf(add).getNextStartedActivityForResult().intent;
		final MerchandiseSaleSelectListActivity picker = (MerchandiseSaleSelectListActivity) Screens.start(new Intent(open));
		// The order of picking fixes the order of the sale's rows: apples in row 0, bananas in row
		// 1 and the basket in row 2. The row indexes used below rely on this.
		Shop.pickCount(picker, "苹果", "3");
		Shop.pickCount(picker, "香蕉", "4");
		// 商品套餐, from the picker's menu: one 水果篮 (2 apples, 2 bananas) at 20
		pickOneBasket(picker);
		// Saving in the picker sets its result code, which the sale screen then receives for its
		// original request.
		picker.findViewById(R.id.btnSave).performClick();
		shadowOf(add).receiveResult(open, shadowOf(picker).getResultCode(), null);
		// productList is a static list on SaleAddActivity, read from the class, holding the two
		// single lines and the package line.
		assertEquals(3, SaleAddActivity.productList.size());

		// the apples' line: 1 box (箱, 6 apples) at 28 instead of 3 at 5
		((ViewGroup) add.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
		// Clicking a row's item_main opens the line edit screen. Its unit list loads after it
		// opens, so the test waits for unitList before tapping the unit name.
		final SaleProductEditActivity line = (SaleProductEditActivity) Screens.waitNext();
		Screens.waitFor(() -> line.unitList != null);
		line.findViewById(R.id.unitName).performClick();
		// The unit picker is started from the line's request. Child 1 of its list is 箱, the unit
		// with ShowOrder 2, whose ratio of 6 makes one box take 6 apples from stock.
		Intent units = shadowOf(line).getNextStartedActivityForResult().intent;
		Activity unitPicker = Screens.start(new Intent(units));
		((ViewGroup) unitPicker.findViewById(R.id.unitList)).getChildAt(1).findViewById(R.id.ll_select).performClick();
		// Result code and result intent both go back here, because the chosen unit travels in the
		// unit picker's result intent.
		shadowOf(line).receiveResult(units, shadowOf(unitPicker).getResultCode(), shadowOf(unitPicker).getResultIntent());
		((EditText) line.findViewById(R.id.count)).setText("1");
		((FormEditText) line.findViewById(R.id.price)).setText("28");
		// The count of 1 and price of 28 are set before saving, so the line is worth 28 instead of
		// 3 × 5 = 15. The finishing check shows the save was accepted.
		line.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		assertTrue(line.isFinishing());
		// the package's line opens the package line screen, kept as it is
		((ViewGroup) add.findViewById(R.id.listView)).getChildAt(2).findViewById(R.id.item_main).performClick();
		// A package row opens its own edit screen, not SaleProductEditActivity. The cast would
		// fail if the row at index 2 were not the basket.
		final SaleProductPackageEditActivity packageLine = (SaleProductPackageEditActivity) Screens.waitNext();
		assertEquals("水果篮", ((TextView) packageLine.findViewById(R.id.product_name)).getText().toString());
		// Saving the package line unchanged keeps its count at 1 and price at 20.
		packageLine.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		assertTrue(packageLine.isFinishing());
		// The line screens closed without a result reaching the sale screen, so the list and
		// totals are rebuilt here before the discount and payment are typed.
		add.refreshProductList();
		((FormEditText) add.findViewById(R.id.discountRate)).setText("90");
		((FormEditText) add.findViewById(R.id.realPayAmt)).setText("20");
		// The save runs on its own, so the check waits for one CP_Sale row before reading stock
		// and money.
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> number("select count(*) as N from CP_Sale") == 1);
		// 28 + 12 + 20 = 60, at 90 % 54: 20 paid, 34 owed
		assertEquals(2, number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
		assertEquals(14, number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p2'"), 0);
		// The cash account goes from 100 to 120 by the 20 paid. The 34 owed shows both on the sale
		// and in the client's receivables.
		assertEquals(120, number("select CurAmt as N from CP_Account where AccountId='a1'"), 0);
		assertEquals(34, number("select OweAmt as N from CP_Sale"), 0.001);
		assertEquals(34, number("select sum(AmtShouldReceive) as N from CP_Client_Receive where ClientId='k1'"), 0.001);

		// the sale list (the goods menu's sale list button) shows it, and its detail its products
		Activity goods = Screens.start(IntentActions.GOODS_MENU);
		// The list wait asks for at least two rows, and the click goes to position 1 after any
		// header views, the row the test expects for the new sale.
		goods.findViewById(R.id.sale_menu).findViewById(R.id.menu_list_btn).performClick();
		final BaseListActivity list = (BaseListActivity) Screens.waitNext();
		Screens.waitFor(() -> list.dataList.size() >= 2);
		assertTrue(Screens.texts(list.listView).contains("李四"));
		list.listView.performItemClick(null, 1 + list.listView.getHeaderViewsCount(), 1);
		final Activity detail = Screens.waitNext();
		// The detail fills in after it opens, so the test waits for one product name before
		// checking the other and the amounts.
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("香蕉"));
		assertTrue(Screens.texts(detail.getWindow().getDecorView()).contains("苹果"));
		// fareceAmt shows the 54 due after the discount, and realAmt the 20 paid.
		assertEquals(54, Double.parseDouble(((FormEditText) detail.findViewById(R.id.fareceAmt)).getText()), 0.001);
		assertEquals(20, Double.parseDouble(((FormEditText) detail.findViewById(R.id.realAmt)).getText()), 0.001);
	}

	/**
	 * An empty count field must be read as 0 by the plus button, which then shows 1 and not an
	 * error or an empty field.
	 */
	@Test
	public void aPackageLinesCountClearedAndRaisedByPlusBecomesOne() throws Exception {
		// The basket here holds only apples, enough to make a package line.
		Screens.lua("insert('CP_Product_PT', 'PTId', {PTId = 't1', PTCode = 'TC1', PTName = '水果篮', PTPrice = 20, IsDel = 0}) "
				+ "insert('CP_Product_PT_Detail', 'Id', {Id = 'td1', PTId = 't1', ProductId = 'p1', ProductUnit = 'n1', PackageCount = 2, Price = 5, ShowOrder = 1})");
		// BranchMode 1 is put into the session's login info, as in the first test, so the picker
		// offers packages.
		AppSession.getInstance().setLoginInfo(AppSession.getInstance().getLoginInfo().put("BranchMode", 1));
		final SaleAddActivity add = Shop.openNewSale();
		add.clientSpinner.getValueView().setText("李四");
		add.findViewById(R.id.add_product).performClick();
		Intent open = shadowOf(add).getNextStartedActivityForResult().intent;
		final MerchandiseSaleSelectListActivity picker = (MerchandiseSaleSelectListActivity) Screens.start(new Intent(open));
		// The basket is the only thing picked, so the package line is row 0 of the sale.
		pickOneBasket(picker);
		picker.findViewById(R.id.btnSave).performClick();
		shadowOf(add).receiveResult(open, shadowOf(picker).getResultCode(), null);
		((ViewGroup) add.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
		final SaleProductPackageEditActivity packageLine = (SaleProductPackageEditActivity) Screens.waitNext();
		((EditText) packageLine.findViewById(R.id.count)).setText("");
		// The count is cleared first, so plus has no number to add to.
		packageLine.findViewById(R.id.plus_btn).performClick();
		assertEquals("1", ((EditText) packageLine.findViewById(R.id.count)).getText().toString());
	}

	/**
	 * 2 apples at 5 with nothing paid leaves 10 owed, booked against k1 because the client was
	 * picked by its button rather than typed.
	 */
	@Test
	public void aSaleToAClientPickedByTheClientButtonIsOwedByThatClient() throws Exception {
		final SaleAddActivity add = Shop.openNewSale();
		// Shop.pick is used on the spinner's btn. The spinner's text must then read the picked
		// name.
		Shop.pick(add, add.clientSpinner.findViewById(R.id.btn), "李四");
		assertEquals("李四", add.clientSpinner.getText());
		add.findViewById(R.id.add_product).performClick();
		Intent open = shadowOf(add).getNextStartedActivityForResult().intent;
		// Only the BaseListActivity view of the picker is needed here, since no package or menu
		// action is used.
		BaseListActivity picker = (BaseListActivity) Screens.start(new Intent(open));
		Shop.pickCount(picker, "苹果", "2");
		picker.findViewById(R.id.btnSave).performClick();
		shadowOf(add).receiveResult(open, shadowOf(picker).getResultCode(), null);
		// The list is rebuilt after the picker's result so the total of 10 is in place before the
		// payment of 0.
		add.refreshProductList();
		((FormEditText) add.findViewById(R.id.realPayAmt)).setText("0");
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> number("select count(*) as N from CP_Sale") == 1);
		// The saved sale's ClientId must be the id k1, not the name, which shows the pick carried
		// the client's id through to the sale.
		assertEquals("k1", DBHelper.queryJSONObject("select ClientId from CP_Sale", null).getString("ClientId"));
		assertEquals(10, number("select sum(AmtShouldReceive) as N from CP_Client_Receive where ClientId='k1'"), 0.001);
	}

	/**
	 * Worked: 50 bananas at 3 is 150. A discount of 120 in money leaves 30, all owed since 0 is
	 * paid.
	 */
	@Test
	public void aDiscountOfMoreThanAHundredInMoneyIsTakenOffTheSale() throws Exception {
		// 50 bananas at 3: 150, less a discount of 120 (元, not %) leaves 30 owed
		Screens.lua("changeStock('w1', 'p2', 30)");
		// newSaleOf opens a sale for the client with the product and count already picked.
		final SaleAddActivity add = Shop.newSaleOf("李四", "香蕉", "50");
		add.refreshProductList();
		// This tap switches the discount field from a rate to an amount, so a value over 100 is
		// read as money.
		add.findViewById(R.id.discount_type_img).performClick();
		((FormEditText) add.findViewById(R.id.discountRate)).setText("120");
		// The field must keep 120, a value that would be out of range as a percentage.
		assertEquals("120", ((FormEditText) add.findViewById(R.id.discountRate)).getText());
		((FormEditText) add.findViewById(R.id.realPayAmt)).setText("0");
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> number("select count(*) as N from CP_Sale") == 1);
		assertEquals(30, number("select OweAmt as N from CP_Sale"), 0.001);
	}

	/**
	 * Worked: 9 earlier debt, plus this bill of 2 apples at 5 = 10, less 4 paid, gives 9 + 6 = 15.
	 * That figure shows on the sale screen and again on the preview.
	 */
	@Test
	public void aNewSaleShowsTheClientsEarlierDebtWithThisBillAndSoDoesItsPreview() throws Exception {
		// 李四 owes 9 from an earlier sale of 3 bananas; sales open their preview as they are saved
		new SaleLDBusiness().saveSale(new JSONObject().put("ClientName", "李四").put("WarehouseId", "w1").put("AccountId", "a1")
				.put("SaleDetail", new org.json.JSONArray().put(new JSONObject().put("ProductId", "p2").put("ProductUnit", "n1").put("UnitRatio", "1")
						.put("SaleCount", 3).put("SalePrice", 3).put("SaleAmt", 9))).put("TotalRealAmt", 9).put("RealAmt", 0));
		// A print setting for the logged-in user with NowPrint 1. The test's own comment ties this
		// to the preview opening as the sale is saved.
		new CommonLDBusiness().savePrintSetting(new JSONObject().put("UserId", AppSession.getInstance().getUserId()).put("Type", "1").put("WidthType", "58").put("NowPrint", "1"));
		final SaleAddActivity add = Shop.newSaleOf("李四", "苹果", "2");
		add.refreshProductList();
		// the typed client is left (its debt is read), then 4 of this bill's 10 is paid: 6 more owed, 15 in all
		add.clientSpinner.getValueView().requestFocus();
		add.clientSpinner.getValueView().clearFocus();
		((FormEditText) add.findViewById(R.id.realPayAmt)).setText("4");
		final TextView debt = (TextView) add.findViewById(R.id.debt_history);
		// The shown debt is formatted with two decimals, so the wait compares against "15.00".
		Screens.waitFor(() -> "15.00".equals(debt.getText().toString()));
		// Clearing the activities already started leaves the preview as the next one waitNext can
		// return.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		// Saving the sale with NowPrint set opens the preview. The test waits for its product list
		// before reading the total debt line.
		final Activity preview = Screens.waitNext();
		Screens.waitFor(() -> Screens.texts(preview.getWindow().getDecorView()).contains("苹果"));
		// The preview prints its label and amount in one text, so the whole string is compared.
		assertEquals("累计应收欠款：15.00", ((TextView) preview.findViewById(R.id.all_debt)).getText().toString());
	}

	/**
	 * After the debt of a picked client is shown, typing a name with no record over it must drop
	 * the shown debt to 0.00.
	 */
	@Test
	public void aNewClientTypedInsteadOfAPickedOneWithDebtOwesNothing() throws Exception {
		// 李四 owes 9 from an earlier sale of 3 bananas
		new SaleLDBusiness().saveSale(new JSONObject().put("ClientName", "李四").put("WarehouseId", "w1").put("AccountId", "a1")
				.put("SaleDetail", new org.json.JSONArray().put(new JSONObject().put("ProductId", "p2").put("ProductUnit", "n1").put("UnitRatio", "1")
						.put("SaleCount", 3).put("SalePrice", 3).put("SaleAmt", 9))).put("TotalRealAmt", 9).put("RealAmt", 0));
		final SaleAddActivity add = Shop.openNewSale();
		final TextView debt = (TextView) add.findViewById(R.id.debt_history);
		// Picking 李四 first makes the debt field show 9.00, so its later change to 0.00 can only
		// come from the new name.
		Shop.pick(add, add.clientSpinner.findViewById(R.id.btn), "李四");
		Screens.waitFor(() -> "9.00".equals(debt.getText().toString()));
		// a new name typed instead, and left
		add.clientSpinner.getValueView().setText("赵六");
		// Leaving the field again triggers the debt read for the typed name.
		add.clientSpinner.getValueView().requestFocus();
		add.clientSpinner.getValueView().clearFocus();
		Screens.waitFor(() -> "0.00".equals(debt.getText().toString()));
	}

	/**
	 * The price picker must hand back the chosen price, 批发价 4, and the line's price field must
	 * take it in place of the sale price 5.
	 */
	@Test
	public void aPricePickedInThePricePickerOfASaleLineBecomesTheLinesPrice() throws Exception {
		// The wholesale price is set both on the product and on its main unit u1, the unit the
		// line is in.
		Screens.lua("update('CP_Product_Info', 'ProductId', {ProductId = 'p1', PFPrice = 4}) update('CP_Product_Unit', 'Id', {Id = 'u1', PFPrice = 4})");
		final SaleAddActivity add = Shop.newSaleOf("李四", "苹果", "2");
		((ViewGroup) add.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
		final SaleProductEditActivity line = (SaleProductEditActivity) Screens.waitNext();
		// The price button is tapped only once the line's unit list has loaded.
		Screens.waitFor(() -> line.unitList != null);
		// the price button's picker lists the product's prices: 批发价 4 is picked
		line.findViewById(R.id.btn).performClick();
		Intent prices = shadowOf(line).getNextStartedActivityForResult().intent;
		final Activity pricePicker = Screens.start(new Intent(prices));
		final ViewGroup rows = (ViewGroup) pricePicker.findViewById(R.id.list_view);
		// Rows are matched by their text, since the position of 批发价 in the list is not fixed.
		// Every row that shows it is clicked.
		Screens.waitFor(() -> Screens.texts(rows).contains("批发价"));
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Screens.texts(rows.getChildAt(i)).contains("批发价"))
				rows.getChildAt(i).performClick();
		// The picked price comes back in the picker's result intent, so the intent goes back with
		// the code.
		shadowOf(line).receiveResult(prices, shadowOf(pricePicker).getResultCode(), shadowOf(pricePicker).getResultIntent());
		assertEquals(4, Double.parseDouble(((FormEditText) line.findViewById(R.id.price)).getText()), 0.001);
	}

	/**
	 * Worked: 5 apples at 5 (25) and 4 bananas at 3 (12) give an order of 37. Turned into a sale
	 * and paid in full, the apples' stock goes from 10 to 5.
	 */
	@Test
	public void aSaleOrderOfTwoProductsIsSavedAuditedAndTurnedIntoASale() throws Exception {
		// The helper leaves the order screen with 李四 typed, after its empty save was refused.
		final SaleOrderAdd add = newSaleOrderOfLiSi();

		add.findViewById(R.id.add_product).performClick();
		Intent open = shadowOf(add).getNextStartedActivityForResult().intent;
		BaseListActivity picker = (BaseListActivity) Screens.start(new Intent(open));
		Shop.pickCount(picker, "苹果", "3");
		Shop.pickCount(picker, "香蕉", "4");
		picker.findViewById(R.id.btnSave).performClick();
		shadowOf(add).receiveResult(open, shadowOf(picker).getResultCode(), null);
		// The order list shows counts with their unit, so "4个" marks the banana line. The list
		// texts are the failure message.
		assertTrue(Screens.texts(add.findViewById(R.id.listView)).toString(), Screens.texts(add.findViewById(R.id.listView)).contains("4个"));
		// the apples' line: 5 instead of 3 (its count and total watchers set each other's text and come to rest)
		((ViewGroup) add.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
		// Setting the count to 5 drives the line's total through its text watchers. The assertion
		// checks they settle at 5 × 5 = 25.
		final SaleOrderProductEdit line = (SaleOrderProductEdit) Screens.waitNext();
		((EditText) line.findViewById(R.id.count)).setText("5");
		assertEquals(25, Double.parseDouble(((FormEditText) line.findViewById(R.id.totalAmt)).getText()), 0.001);
		line.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		assertTrue(line.isFinishing());
		// The order screen's own refreshProductView rebuilds its list after the line screen
		// closes. ReflectionHelpers calls it because the test has no direct call to it.
		ReflectionHelpers.callInstanceMethod(add, "refreshProductView");
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		// The saved order's SaleAmt must be 25 + 12 = 37.
		Screens.waitFor(() -> number("select count(*) as N from CP_Sale_Order") == 1);
		assertEquals(37, number("select SaleAmt as N from CP_Sale_Order"), 0.001);

		// its detail from the order list: audited, then 转销售 opens the sale screen filled from the order, which saves a sale of it
		String orderId = DBHelper.queryJSONObject("select SaleId from CP_Sale_Order", null).getString("SaleId");
		// The order is expected to be 零售, since its sale type was not switched.
		final SaleAddActivity sale = auditAndTurn("零售");
		// The sale screen fills from the order after it opens, so both lines and a bill number
		// must be present before paying.
		Screens.waitFor(() -> SaleAddActivity.productList.size() == 2 && ((FormEditText) sale.findViewById(R.id.BillNo)).getText().length() > 0);
		// No prompt about warehouse permission may have been shown while the sale screen filled
		// from the order. The last dialog text is the failure message.
		assertTrue(Screens.lastDialog(), !Screens.lastDialog().contains("仓库权限"));
		((FormEditText) sale.findViewById(R.id.realPayAmt)).setText("37");
		sale.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> number("select count(*) as N from CP_Sale") == 1);
		// The sale carries the order's id in SaleOrderId.
		assertEquals(orderId, DBHelper.queryJSONObject("select SaleOrderId from CP_Sale", null).getString("SaleOrderId"));
		// SaleOrderState 3 is the value the order must have once a sale is made from it.
		assertEquals(3, number("select SaleOrderState as N from CP_Sale_Order"), 0);
		assertEquals(5, number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
		// SaleType 0 is the retail type the sale took from the order, against 1 for wholesale in
		// the tests below.
		assertEquals(0, number("select SaleType as N from CP_Sale"), 0);
	}

	/**
	 * Switching an order to wholesale makes its picker offer the wholesale price of 4. 2 apples
	 * come to 8, and the sale made from the order stays wholesale at 4.
	 */
	@Test
	public void aWholesaleSaleOrderIsTurnedIntoAWholesaleSaleAtTheWholesalePrice() throws Exception {
		// Only the product's PFPrice is set here, and the picker is expected to show it for the
		// main unit.
		Screens.lua("update('CP_Product_Info', 'ProductId', {ProductId = 'p1', PFPrice = 4})");
		final SaleOrderAdd add = newSaleOrderOfLiSi();
		// This tap switches the order from 零售 to 批发 before products are picked, so the picker
		// opens in wholesale mode.
		add.findViewById(R.id.sale_type_img).performClick();
		add.findViewById(R.id.add_product).performClick();
		Intent open = shadowOf(add).getNextStartedActivityForResult().intent;
		final BaseListActivity picker = (BaseListActivity) Screens.start(new Intent(open));
		assertTrue(Screens.texts(picker.findViewById(R.id.titleBar)).contains("选择商品(批发)"));
		Shop.pickCount(picker, "苹果", "2");
		// The row view is built from the adapter at the apple's position plus any header views, so
		// its price field can be read without scrolling.
		View row = picker.listView.getAdapter().getView(Shop.row(picker, "苹果") + picker.listView.getHeaderViewsCount(), null, picker.listView);
		assertEquals("4.00", ((EditText) row.findViewById(R.id.price)).getText().toString());
		picker.findViewById(R.id.btnSave).performClick();
		shadowOf(add).receiveResult(open, shadowOf(picker).getResultCode(), null);
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> number("select count(*) as N from CP_Sale_Order") == 1);
		assertEquals(8, number("select SaleAmt as N from CP_Sale_Order"), 0.001);

		// The order detail must show 批发 before it is audited and turned.
		final SaleAddActivity sale = auditAndTurn("批发");
		Screens.waitFor(() -> SaleAddActivity.productList.size() == 1 && ((FormEditText) sale.findViewById(R.id.BillNo)).getText().length() > 0);
		((FormEditText) sale.findViewById(R.id.realPayAmt)).setText("0");
		sale.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> number("select count(*) as N from CP_Sale") == 1);
		assertEquals(1, number("select SaleType as N from CP_Sale"), 0);
		// The sale detail keeps the wholesale price of 4 and not the sale price of 5.
		assertEquals(4, number("select SalePrice as N from CP_Sale_Detail"), 0);
	}

	/** The new sale order screen from the goods menu: saved empty it asks for products, then the client 李四 is typed
	 * (once the screen has loaded and answered that first save). */
	private static SaleOrderAdd newSaleOrderOfLiSi() throws Exception {
		// The new order screen is opened from the goods menu's sale order quick add button.
		Screens.start(IntentActions.GOODS_MENU).findViewById(R.id.sale_order_menu).findViewById(R.id.quick_menu_add_btn).performClick();
		final SaleOrderAdd add = (SaleOrderAdd) Screens.waitNext();
		// The bill number is filled once the screen has loaded. Saving before that would not test
		// the product check.
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.BillNo)).getText().length() > 0);
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		// The first save, with no products, must be refused with 请选择商品, after which the client is
		// typed.
		Screens.waitFor(() -> Screens.lastDialog().contains("请选择商品"));
		((FormCanEditSaleSpinner) add.findViewById(R.id.clientId)).getValueView().setText("李四");
		return add;
	}

	/** Opens the newest sale order from the order list, checks its sale type, audits it and turns it into a sale. */
	private static SaleAddActivity auditAndTurn(String saleType) throws Exception {
		// The order list is opened from the goods menu's sale order list button.
		Screens.start(IntentActions.GOODS_MENU).findViewById(R.id.sale_order_menu).findViewById(R.id.menu_list_btn).performClick();
		final BaseListActivity list = (BaseListActivity) Screens.waitNext();
		// At least two list rows must be loaded. The click then goes to position 1 after the
		// header views, as in the sale list.
		Screens.waitFor(() -> list.dataList.size() >= 2);
		list.listView.performItemClick(null, 1 + list.listView.getHeaderViewsCount(), 1);
		final Activity detail = Screens.waitNext();
		// One button serves both steps. It reads 审核 for an order not yet audited and 转销售 once
		// audited, and the waits on its text keep the two clicks in that order.
		final Button turn = (Button) detail.findViewById(R.id.turn_sale);
		Screens.waitFor(() -> "审核".equals(turn.getText().toString()));
		// The sale type field of the detail must match the type the caller expects, 零售 or 批发.
		assertEquals(saleType, ((FormEditText) detail.findViewById(R.id.sale_type)).getText());
		turn.performClick();
		Screens.waitFor(() -> "转销售".equals(turn.getText().toString()));
		turn.performClick();
		// The second click opens the sale screen filled from the order, which the caller then
		// saves.
		return (SaleAddActivity) Screens.waitNext();
	}

	/**
	 * A wholesale sale of 2 apples is saved at 4 each with SaleType 1. A wholesale return on its
	 * own then offers the same price of 4 in its picker.
	 */
	@Test
	public void aWholesaleSaleAndAWholesaleReturnAreAtTheWholesalePrice() throws Exception {
		// Only the product's PFPrice of 4 is set, as in the wholesale order test.
		Screens.lua("update('CP_Product_Info', 'ProductId', {ProductId = 'p1', PFPrice = 4})");
		final SaleAddActivity add = Shop.openNewSale();
		add.clientSpinner.getValueView().setText("李四");
		// The sale is switched to wholesale before the picker opens, and the picker's title must
		// show 选择商品(批发).
		add.findViewById(R.id.sale_type_img).performClick();
		add.findViewById(R.id.add_product).performClick();
		Intent open = shadowOf(add).getNextStartedActivityForResult().intent;
		final BaseListActivity picker = (BaseListActivity) Screens.start(new Intent(open));
		assertTrue(Screens.texts(picker.findViewById(R.id.titleBar)).contains("选择商品(批发)"));
		// The picker's rows load after it opens, so the test waits until the apple row can be
		// found.
		Screens.waitFor(() -> Shop.row(picker, "苹果") >= 0);
		View row = picker.listView.getAdapter().getView(Shop.row(picker, "苹果") + picker.listView.getHeaderViewsCount(), null, picker.listView);
		// The amount is typed straight into the row's amount field rather than through
		// Shop.pickCount.
		assertEquals("4.00", ((EditText) row.findViewById(R.id.price)).getText().toString());
		((EditText) row.findViewById(R.id.amount)).setText("2");
		picker.findViewById(R.id.btnSave).performClick();
		shadowOf(add).receiveResult(open, shadowOf(picker).getResultCode(), null);
		// After the picker's result the list is rebuilt, so the paid amount of 0 leaves the whole
		// 8 owed.
		add.refreshProductList();
		((FormEditText) add.findViewById(R.id.realPayAmt)).setText("0");
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> number("select count(*) as N from CP_Sale") == 1);
		assertEquals(4, number("select SalePrice as N from CP_Sale_Detail"), 0);
		assertEquals(1, number("select SaleType as N from CP_Sale"), 0);

		// a wholesale return on its own: its product picker offers the wholesale price, and the line shows its unit
		Shop.goodsMenu("销售退货").findViewById(R.id.quick_menu_add_btn).performClick();
		// The return screen is ready once its warehouse id and bill number are filled.
		final SaleReturnAddActivity ret = (SaleReturnAddActivity) Screens.waitNext();
		Screens.waitFor(() -> ret.warehouseId.length() > 0 && ((FormEditText) ret.findViewById(R.id.BillNo)).getText().length() > 0);
		((FormCanEditSpinner) ret.findViewById(R.id.clientId)).getValueView().setText("李四");
		// The return is switched to wholesale before its picker is opened.
		ret.findViewById(R.id.sale_type_img).performClick();
		ret.findViewById(R.id.add_product).performClick();
		// This picker is reached through waitNext, not through a hand-delivered result, and
		// Shop.back returns to the return screen afterwards.
		final BaseListActivity returns = (BaseListActivity) Screens.waitNext();
		Screens.waitFor(() -> Shop.row(returns, "苹果") >= 0);
		// Unlike the sale picker, this row is built at the apple's position with no header offset
		// added.
		View line = returns.listView.getAdapter().getView(Shop.row(returns, "苹果"), null, returns.listView);
		line.findViewById(R.id.item_main).performClick();
		// Tapping the row's item_main selects it, and its price field shows the wholesale 4.00.
		assertEquals("4.00", ((EditText) line.findViewById(R.id.price)).getText().toString());
		returns.findViewById(R.id.btnSave).performClick();
		Shop.back(ret);
		// The single tap leaves a count of 1, shown with the unit 个 in the return's list. The list
		// texts are the failure message.
		assertTrue(Screens.texts(ret.findViewById(R.id.listView)).toString(), Screens.texts(ret.findViewById(R.id.listView)).contains("1个"));
	}

	/**
	 * 2 apples at 5 are paid by 支付宝支付. When the pay screen answers unpaid, the whole 10 stays owed
	 * and that account stays at 0. Paying 10 in cash later clears the debt and raises 现金 from 100
	 * to 110.
	 */
	@Test
	public void aSalePaidOnAlipayIsLeftOwedAndIsPaidLaterInCashWithContinuePay() throws Exception {
		// 支付宝支付, the system account a new account is made with
		final SaleAddActivity add = Shop.newSaleOf("李四", "苹果", "2");
		add.refreshProductList();
		// The account dropdown is set by its shown name, 支付宝支付, the account the test's comment
		// calls the system account.
		Shop.pick(add, add.findViewById(R.id.account), "支付宝支付");
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		// the pay popup's 收款码 saves the sale and opens the pay screen; the pay stand-in answers unpaid, and the sale's detail opens
		Screens.waitFor(() -> add.payPopup != null && add.payPopup.isShowing());
		add.payPopup.getContentView().findViewById(R.id.pay_qrcode).performClick();
		// A one-element array holds the started intent, because the lambda cannot assign to a
		// local variable. The wait stores the intent as it checks for one.
		final org.robolectric.shadows.ShadowActivity.IntentForResult[] asked = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
		Screens.waitFor(() -> (asked[0] = shadowOf(add).getNextStartedActivityForResult()) != null);
		final Activity code = Screens.start(new Intent(asked[0].intent));
		// The pay screen reports mobile pay as not open. The dialog's positive button is pressed
		// to go on.
		Screens.waitFor(() -> Screens.lastDialog().contains("移动支付暂未开通，订单未支付"));
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Earlier started activities are cleared so the sale detail can be taken from waitNext
		// after the result is handed back.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Screens.waitFor(() -> code.isFinishing());
		// Both the pay screen's result code and its result intent go back to the request the sale
		// screen made, after which the detail opens.
		shadowOf(add).receiveResult(asked[0].intent, shadowOf(code).getResultCode(), shadowOf(code).getResultIntent());
		final Activity detail = Screens.waitNext();
		// Nothing was paid, so OweAmt is the full 10 and the 支付宝支付 account holds 0.
		assertEquals(10, number("select OweAmt as N from CP_Sale"), 0);
		assertEquals(0, number("select CurAmt as N from CP_Account where AccountName='支付宝支付'"), 0);

		// 继续支付, in cash
		Screens.waitFor(() -> detail.findViewById(R.id.ll_con_pay).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.ll_con_pay).performClick();
		final org.robolectric.shadows.ShadowActivity.IntentForResult[] payAsked = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
		// The wait also checks the intent's action is PAY_SALE, so any other activity started for
		// a result is not taken as the pay screen.
		Screens.waitFor(() -> (payAsked[0] = shadowOf(detail).getNextStartedActivityForResult()) != null
				&& IntentActions.PAY_SALE.equals(payAsked[0].intent.getAction()));
		final Activity pay = Screens.start(new Intent(payAsked[0].intent));
		// Cash is picked for the second payment, and the full 10 is typed.
		Shop.pick(pay, pay.findViewById(R.id.account), "现金");
		((FormEditText) pay.findViewById(R.id.realAmt)).setText("10");
		pay.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> pay.isFinishing());
		// The detail gets the pay screen's result. The owed amount, accounts and receivables are
		// then read back.
		shadowOf(detail).receiveResult(payAsked[0].intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		assertEquals(0, number("select OweAmt as N from CP_Sale"), 0);
		assertEquals(110, number("select CurAmt as N from CP_Account where AccountId='a1'"), 0);
		assertEquals(0, number("select CurAmt as N from CP_Account where AccountName='支付宝支付'"), 0);
		assertEquals(0, number("select sum(AmtShouldReceive) as N from CP_Client_Receive where ClientId='k1'"), 0.001);
		// With nothing owed, the continue pay entry is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.ll_con_pay).getVisibility());
	}

	/**
	 * Serial numbers are switched on in cp_sys_config and a phone with two serials is put in
	 * stock. Selling it by picking SN002 marks only s2 as sold and lowers stock from 2 to 1.
	 * Removing the sale then sets s2 back to 0.
	 */
	@Test
	public void aProductThatKeepsSerialNumbersIsSoldByPickingOne() throws Exception {
		// SerialState 0 on both serials is their unsold state, which the sale changes to 1 for the
		// one it takes.
		Screens.lua("exec(\"insert or replace into cp_sys_config (ConfigCode, ConfigValue) values ('IsOpenProductNum', '1')\") "
				+ "insert('CP_Product_Info', 'ProductId', {ProductId = 'p3', ProductName = '手机', ProductUnit = 'n1', SalePrice = 1000, SNManage = 1, IsDel = 0}) "
				+ "changeStock('w1', 'p3', 2) "
				+ "insert('CP_Product_SerialNo', 'SerialId', {SerialId = 's1', SerialNo = 'SN001', ProductId = 'p3', WarehouseId = 'w1', SerialState = 0, IsDel = 0, InDate = '2026-01-01'}) "
				+ "insert('CP_Product_SerialNo', 'SerialId', {SerialId = 's2', SerialNo = 'SN002', ProductId = 'p3', WarehouseId = 'w1', SerialState = 0, IsDel = 0, InDate = '2026-01-02'})");
		final SaleAddActivity add = Shop.newSaleOf("李四", "手机", "1");

		// the line screen asks for the serial numbers: SN002 is picked
		SaleProductEditActivity line = tapSerialsOfTheFirstLine(add, "SN002");
		line.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		assertTrue(line.isFinishing());

		add.refreshProductList();
		((FormEditText) add.findViewById(R.id.realPayAmt)).setText("1000");
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> number("select count(*) as N from CP_Sale") == 1);
		assertEquals(1, number("select SerialState as N from CP_Product_SerialNo where SerialId='s2'"), 0);
		assertEquals(0, number("select SerialState as N from CP_Product_SerialNo where SerialId='s1'"), 0);
		// Stock falls by the one phone sold, from 2 to 1.
		assertEquals(1, number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p3'"), 0);
		// voided, the sale gives its serial number back
		new SaleLDBusiness().removeSale(new JSONObject().put("SaleId",
				DBHelper.queryJSONObject("select SaleId from CP_Sale", null).getString("SaleId")));
		// removeSale is called straight on the business layer with only the sale's id.
		assertEquals(0, number("select SerialState as N from CP_Product_SerialNo where SerialId='s2'"), 0);
	}

	/**
	 * A line saved with both serials and then reopened has SN002 unpicked and is deleted.
	 * Afterwards the sale has no lines, and no serial of p3 is counted as taken by another line.
	 */
	@Test
	public void aSerialLineDeletedAfterOneOfItsSavedSerialsIsUnpickedLeavesNoSerialTakenByTheSale() throws Exception {
		// The same setup as the previous test, with two serials and a stock of 2.
		Screens.lua("exec(\"insert or replace into cp_sys_config (ConfigCode, ConfigValue) values ('IsOpenProductNum', '1')\") "
				+ "insert('CP_Product_Info', 'ProductId', {ProductId = 'p3', ProductName = '手机', ProductUnit = 'n1', SalePrice = 1000, SNManage = 1, IsDel = 0}) "
				+ "changeStock('w1', 'p3', 2) "
				+ "insert('CP_Product_SerialNo', 'SerialId', {SerialId = 's1', SerialNo = 'SN001', ProductId = 'p3', WarehouseId = 'w1', SerialState = 0, IsDel = 0}) "
				+ "insert('CP_Product_SerialNo', 'SerialId', {SerialId = 's2', SerialNo = 'SN002', ProductId = 'p3', WarehouseId = 'w1', SerialState = 0, IsDel = 0})");
		final SaleAddActivity add = Shop.newSaleOf("李四", "手机", "2");
		// the line is saved with both serial numbers, then opened again: SN002 is unpicked and the line deleted
		for (String tapped : new String[] { "SN001 SN002", "SN002" }) {
			SaleProductEditActivity line = tapSerialsOfTheFirstLine(add, tapped);
			// The delete button is used only on the second pass. The right title button saves the
			// line on the first.
			line.findViewById(tapped.equals("SN002") ? R.id.delete_product : R.id.btnRightFirst).performClick();
			assertTrue(line.isFinishing());
			// The sale list is rebuilt after each pass, because the line screen's result is not
			// handed back.
			add.refreshProductList();
		}
		// With its only line deleted, the sale's static product list is empty.
		assertEquals(0, SaleAddActivity.productList.size());
		// what the sale screen's scan hands its serial picker as taken by other lines
		assertEquals(0, SaleAddActivity.getUnboundSerials("p3", null).length());
	}

	/**
	 * Worked: 2 apples at 5 and 3 bananas at 3 give 19. Paying back 10 takes cash from 100 to 90,
	 * and the other 9 comes off 李四's receivables as -9. Stock rises to 12 apples and 23 bananas.
	 */
	@Test
	public void aReturnOfTwoPickedProductsWithNoSaleAtTheirSalePricesRaisesTheStockPaysPartBackAndTakesTheRestOffTheDebtAndShowsItsTotal() throws Exception {
		// The helper returns once the warehouse, bill number and account are all filled.
		final SaleReturnAddActivity ret = openReturn();
		((FormCanEditSpinner) ret.findViewById(R.id.clientId)).getValueView().setText("李四");
		ret.findViewById(R.id.saleUser).performClick();
		// The seller picker's intent is taken but never started. A result with code 1, an id, a
		// name and the IsEmployee flag is handed back directly.
		Intent user = shadowOf(ret).getNextStartedActivityForResult().intent;
		shadowOf(ret).receiveResult(user, 1, new Intent().putExtra("Id", "u1").putExtra("Name", "店长").putExtra("IsEmployee", true));
		Shop.back(ret);
		((FormEditText) ret.findViewById(R.id.realReceAmt)).setText("0");
		ret.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> (Screens.lastDialog() + Screens.lastToast()).contains("请选择退货商品"));

		// 2 apples at 5 and 3 bananas at 3 (their sale prices, offered by the return's product picker): 19, 10 paid back, 9 off 李四's debt
		Screens.lua("update('CP_Product_Info', 'ProductId', {ProductId = 'p1', BuyPrice = 2}) update('CP_Product_Info', 'ProductId', {ProductId = 'p2', BuyPrice = 1})");
		ret.findViewById(R.id.add_product).performClick();
		final BaseListActivity picker = (BaseListActivity) Screens.waitNext();
		Screens.waitFor(() -> Shop.row(picker, "香蕉") >= 0);
		// Each entry is a product name, the count to type and the price the row must show.
		for (String[] p : new String[][] { { "苹果", "2", "5.00" }, { "香蕉", "3", "3.00" } }) {
			// Rows are built at the product's position with no header offset, as in the other
			// return pickers.
			View row = picker.listView.getAdapter().getView(Shop.row(picker, p[0]), null, picker.listView);
			row.findViewById(R.id.item_main).performClick();
			((EditText) row.findViewById(R.id.amount)).setText(p[1]);
			assertEquals(p[2], ((EditText) row.findViewById(R.id.price)).getText().toString());
		}
		picker.findViewById(R.id.btnSave).performClick();
		// Saving must finish the picker. Shop.back then returns to the return screen.
		assertTrue(picker.isFinishing());
		Shop.back(ret);
		// saleReturnList is a static list on SaleReturnAddActivity, holding the two picked lines.
		assertEquals(2, SaleReturnAddActivity.saleReturnList.size());
		((FormEditText) ret.findViewById(R.id.realReceAmt)).setText("10");
		ret.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		// The save runs on its own, so the check waits for one return row.
		Screens.waitFor(() -> number("select count(*) as N from CP_Sale_Return") == 1);
		assertEquals(12, number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
		assertEquals(23, number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p2'"), 0);
		// The 10 paid back leaves the cash account at 100 - 10 = 90.
		assertEquals(90, number("select CurAmt as N from CP_Account where AccountId='a1'"), 0);
		assertEquals(-9, number("select sum(AmtShouldReceive) as N from CP_Client_Receive where ClientId='k1'"), 0.001);

		// the return list (the goods menu's 销售退货 list) shows it, and its detail its products
		Shop.goodsMenu("销售退货").findViewById(R.id.menu_list_btn).performClick();
		final BaseListActivity list = (BaseListActivity) Screens.waitNext();
		Screens.waitFor(() -> list.dataList.size() >= 2);
		assertTrue(Screens.texts(list.listView).contains("李四"));
		// At least two rows must load, and the row at position 1 after the headers is opened, as
		// in the sale list.
		list.listView.performItemClick(null, 1 + list.listView.getHeaderViewsCount(), 1);
		final Activity detail = Screens.waitNext();
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("香蕉"));
		assertTrue(Screens.texts(detail.getWindow().getDecorView()).contains("苹果"));
		java.util.List<String> shown = Screens.texts(detail.getWindow().getDecorView());
		// The return's total is the text right after the 合计金额 label, and must be 19.00. All shown
		// texts are the failure message.
		assertEquals(shown.toString(), "19.00", shown.get(shown.indexOf("合计金额") + 1));
		// The return was not switched to wholesale, so it is 零售.
		assertEquals("零售", ((FormEditText) detail.findViewById(R.id.sale_type)).getText());
	}

	/**
	 * Making 李四 the default client lets the return save without typing a client. The same return
	 * screen saves two returns of 1 apple each, and the apples' stock rises from 10 to 12.
	 */
	@Test
	public void aSecondReturnIsSavedOnTheReturnScreenThatSavedTheFirst() throws Exception {
		Screens.lua("update('CP_Client_Info', 'ClientId', {ClientId = 'k1', IsDefault = 1})");
		final SaleReturnAddActivity ret = openReturn();
		// The wait also ends on the same_submit_tip toast. The assertion then catches a second
		// save that was refused as a repeat.
		for (int saved = 1; saved <= 2; saved++) {
			pickApples(ret, "1");
			((FormEditText) ret.findViewById(R.id.realReceAmt)).setText("0");
			ret.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
			// A final copy of the loop counter is made so the lambda can use it.
			final int returns = saved;
			Screens.waitFor(() -> number("select count(*) as N from CP_Sale_Return") == returns
					|| String.valueOf(Screens.lastToast()).contains(ret.getString(R.string.same_submit_tip)));
			assertEquals(returns, number("select count(*) as N from CP_Sale_Return"), 0);
		}
		// Each of the two saved returns adds 1 apple to the main warehouse.
		assertEquals(12, Shop.stock("w1", "p1"), 0);
	}

	/**
	 * With a second warehouse, the sale screen shows its warehouse field. A sale of 2 apples
	 * picked from 东仓 lowers only 东仓's stock, from 5 to 3, and the main warehouse keeps 10.
	 */
	@Test
	public void aSingleShopSellsFromTheWarehousePickedOnTheSale() throws Exception {
		// 李四 is the default client: a picked warehouse fills the bill's defaults again
		String east = Shop.addEastWarehouse();
		// Making 李四 the default client lets the bill's defaults fill again when a warehouse is
		// picked.
		Screens.lua("update('CP_Client_Info', 'ClientId', {ClientId = 'k1', IsDefault = 1}) changeStock('" + east + "', 'p1', 5)");
		// This form of newSaleOf takes the warehouse name first, then the client, the product and
		// the count.
		final SaleAddActivity add = Shop.newSaleOf("东仓", "李四", "苹果", "2");
		// The warehouse field must be shown on the sale before the sale is saved.
		assertTrue(add.findViewById(R.id.warehouse).isShown());
		add.refreshProductList();
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> number("select count(*) as N from CP_Sale") == 1);
		assertEquals(3, Shop.stock(east, "p1"), 0);
		assertEquals(10, Shop.stock("w1", "p1"), 0);
	}

	/**
	 * A return of 2 apples into a picked 东仓 must raise 东仓's apples to 2 and leave the main
	 * warehouse at 10.
	 */
	@Test
	public void aSingleShopTakesASaleReturnIntoTheWarehousePickedOnIt() throws Exception {
		String east = Shop.addEastWarehouse();
		Screens.lua("update('CP_Client_Info', 'ClientId', {ClientId = 'k1', IsDefault = 1})");
		final SaleReturnAddActivity ret = openReturn();
		// The warehouse spinner must be shown once a second warehouse exists.
		assertTrue(ret.findViewById(R.id.warehouse_spinner).isShown());
		Shop.pick(ret, ret.findViewById(R.id.warehouse_spinner), "东仓");
		Shop.back(ret);
		// The warehouse is picked before the apples, so the return's product picker works in 东仓.
		pickApples(ret, "2");
		((FormEditText) ret.findViewById(R.id.realReceAmt)).setText("0");
		ret.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		// No money is paid back. Only the stock counts are checked after the return saves.
		Screens.waitFor(() -> number("select count(*) as N from CP_Sale_Return") == 1);
		assertEquals(2, Shop.stock(east, "p1"), 0);
		assertEquals(10, Shop.stock("w1", "p1"), 0);
	}

	/** The sale return screen opened from the goods menu's 新增, once its warehouse, number and account are filled. */
	/** The first line of the sale opened, its serial picker opened (two serial numbers offered) and the numbers in tapped tapped and handed back. */
	private static SaleProductEditActivity tapSerialsOfTheFirstLine(SaleAddActivity add, String tapped) throws Exception {
		((ViewGroup) add.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
		// The line screen shows the serial button once the product is known to need serials, and
		// sets its click listener then. The wait asks for both.
		final SaleProductEditActivity line = (SaleProductEditActivity) Screens.waitNext();
		Screens.waitFor(() -> line.findViewById(R.id.must_add_sn_btn).getVisibility() == View.VISIBLE && line.findViewById(R.id.must_add_sn_btn).hasOnClickListeners());
		line.findViewById(R.id.must_add_sn_btn).performClick();
		Intent serials = shadowOf(line).getNextStartedActivityForResult().intent;
		final BaseListActivity snPicker = (BaseListActivity) Screens.start(new Intent(serials));
		// Exactly two serials are expected, the two in stock. The loop below builds only rows 0
		// and 1.
		Screens.waitFor(() -> snPicker.dataList.size() == 2);
		ListView rows = snPicker.listView;
		for (int i = 0; i < 2; i++) {
			View row = rows.getAdapter().getView(i + rows.getHeaderViewsCount(), null, rows);
			// A row is tapped when its serial number appears anywhere in the tapped text. "SN001
			// SN002" taps both rows and "SN002" only the second.
			if (tapped.contains(((TextView) row.findViewById(R.id.serial_no)).getText().toString()))
				row.performClick();
		}
		// The serial picker's right title button confirms the pick and sets its result.
		snPicker.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		// The chosen serials come back in the picker's result intent, so the line gets both the
		// code and the intent.
		shadowOf(line).receiveResult(serials, shadowOf(snPicker).getResultCode(), shadowOf(snPicker).getResultIntent());
		return line;
	}

	/**
	 * Opens the sale return screen from the goods menu's 新增 and returns it once its warehouse,
	 * number and account are filled.
	 */
	private static SaleReturnAddActivity openReturn() throws Exception {
		Shop.goodsMenu("销售退货").findViewById(R.id.quick_menu_add_btn).performClick();
		final SaleReturnAddActivity ret = (SaleReturnAddActivity) Screens.waitNext();
		// Waiting for the account's selected value as well keeps a save from running before a
		// default account is chosen.
		Screens.waitFor(() -> ret.warehouseId.length() > 0 && ((FormEditText) ret.findViewById(R.id.BillNo)).getText().length() > 0
				&& ((DropDownView) ret.findViewById(R.id.account)).getSelectValue().length() > 0);
		return ret;
	}

	/** Picks that many apples in the return screen's product picker and comes back to the return. */
	private static void pickApples(SaleReturnAddActivity ret, String count) throws Exception {
		// The return's picker is reached through waitNext. Shop.back returns to the return screen
		// once the picker is saved.
		ret.findViewById(R.id.add_product).performClick();
		final BaseListActivity picker = (BaseListActivity) Screens.waitNext();
		Screens.waitFor(() -> Shop.row(picker, "苹果") >= 0);
		// The apple row is built at its adapter position with no header offset, and its item_main
		// is tapped to select it before the count is typed.
		View row = picker.listView.getAdapter().getView(Shop.row(picker, "苹果"), null, picker.listView);
		row.findViewById(R.id.item_main).performClick();
		((EditText) row.findViewById(R.id.amount)).setText(count);
		picker.findViewById(R.id.btnSave).performClick();
		Shop.back(ret);
	}
}
