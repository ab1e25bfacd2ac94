package com.obbedor.wise.seller.activity.goods.buy;


import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.activity.main.MainActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;


/**
 * A shop to buy for: a new account logged in through the login screen (Accounts), with a warehouse 总仓, two
 * products 苹果 and 香蕉 (unit 个), an account 现金 holding 1000 and a supplier 果园; the main screen it shows.
 * Also the helpers of the goods bills' screens (menus, pickers) that purchase, sale and report tests share.
 */
public class Shop {

	public static MainActivity open() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		Screens.lua("insert('cp_warehouse', 'WarehouseId', {WarehouseId = 'w1', WarehouseName = '总仓', WarehouseSimpleName = '总仓', IsDel = 0, IsStop = 0, IsDefault = 1})"
				+ " insert('CP_UnitSetting', 'UnitId', {UnitId = 'n1', UnitName = '个', IsDecimal = 0})"
				+ " insert('CP_Product_Info', 'ProductId', {ProductId = 'p1', ProductName = '苹果', ProductUnit = 'n1', IsDel = 0})"
				+ " insert('CP_Product_Info', 'ProductId', {ProductId = 'p2', ProductName = '香蕉', ProductUnit = 'n1', IsDel = 0})"
				+ " insert('CP_Account', 'AccountId', {AccountId = 'a1', AccountName = '现金', InitAmt = 1000, CurAmt = 1000, IsDel = 0, IsStop = 0, IsDefault = 1})"
				+ " insert('CP_Supplier_Info', 'SupplierId', {SupplierId = 'g1', SupplierName = '果园', IsDel = 0})");
		return main;
	}

	/** What the product pickers hand over for one product (count and price as typed there). */
	public static Map picked(String id, String name, String count, String price) {
		Map m = new HashMap();
		m.put("ProductId", id);
		m.put("ProductName", name);
		m.put("ProductCode", "");
		m.put("ProductUnit", "n1");
		m.put("ProductUnitName", "个");
		m.put("UnitName", "个");
		m.put("UnitRatio", "1");
		m.put("BuyCount", count);
		m.put("BuyPrice", price);
		m.put("BuyAmt", String.valueOf(Double.parseDouble(count) * Double.parseDouble(price)));
		m.put("TaxRate", "0");
		m.put("TaxAmt", "0");
		m.put("AfterTaxAmt", m.get("BuyAmt"));
		m.put("IsDecimal", "0");
		m.put("SNManage", "0");
		m.put("CurStoreCount", "0");
		m.put("PriceType", "1");
		return m;
	}

	/** A second warehouse 东仓, saved on the app's warehouse screen (资料 → 仓库's add): its id. */
	public static String addEastWarehouse() throws Exception {
		final Activity add = Screens.start("com.obbedor.wise.seller.action.addWarehouse");
		((FormEditText) add.findViewById(R.id.warehouseShortName)).setText("东仓");
		add.findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> add.isFinishing());
		return DBHelper.queryJSONObject("select WarehouseId from cp_warehouse where WarehouseName = ?", new String[] { "东仓" }).optString("WarehouseId");
	}

	/** The stock of a product in a warehouse. */
	public static double stock(String warehouseId, String productId) {
		return DBHelper.queryJSONObject("select StockCount as N from CP_WarehouseProductStockCount where WarehouseId = ? and ProductId = ?",
				new String[] { warehouseId, productId }).optDouble("N", 0);
	}

	/** The number a query's column N answers. */
	public static double number(String sql) {
		JSONObject row = DBHelper.queryJSONObject(sql, null);
		return row == null ? Double.NaN : row.optDouble("N");
	}

	/** The goods menu (opened from the main screen's bottom menu) entry labelled label: its list and add buttons are inside. */
	public static View goodsMenu(String label) throws Exception {
		Activity goods = Screens.start(IntentActions.GOODS_MENU);
		ArrayList<View> found = new ArrayList<View>();
		goods.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v.getId() != R.id.quick_menu_title)
				continue;
			ViewParent p = v.getParent();
			while (!(p instanceof com.obbedor.wise.seller.views.SecondMenuItemView))
				p = p.getParent();
			return (View) p;
		}
		throw new AssertionError("no menu " + label);
	}

	/** The row of a list screen whose texts hold text (headers left out), or -1. */
	public static int row(BaseListActivity list, String text) {
		for (int i = 0; i < list.dataList.size(); i++) {
			Map row = list.dataList.get(i);
			if (!row.containsKey("IsHeader") && row.toString().contains(text))
				return i;
		}
		return -1;
	}

	/** Taps button on screen, taps the row showing text in the list picker it opens and hands the answer back. */
	public static void pick(Activity screen, View button, String text) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		button.performClick();
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		final BaseListActivity picker = (BaseListActivity) Screens.start(new Intent(asked.intent));
		Screens.waitFor(() -> row(picker, text) >= 0);
		picker.listView.performItemClick(null, row(picker, text), row(picker, text));
		shadowOf(screen).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** The screen comes back to the front after the one it opened has closed. */
	public static void back(Activity screen) {
		new android.app.Instrumentation().callActivityOnRestart(screen);
	}

	/** The answer of the closed screen comes back to the screen that asked for it (requestCode), as Android hands it over. */
	public static void answer(Activity screen, int requestCode, Activity closed) throws Exception {
		Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		result.invoke(screen, requestCode, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
	}

	/** Picks the product named name in the purchase product picker, with its count and price typed in. */
	public static void pickProduct(BaseListActivity picker, String name, String count, String price) {
		ListView rows = picker.listView;
		int row = row(picker, name);
		View view = rows.getAdapter().getView(row, null, rows);
		view.findViewById(R.id.item_main).performClick();
		((EditText) view.findViewById(R.id.amount)).setText(count);
		((EditText) view.findViewById(R.id.price)).setText(price);
	}

	/** The sale screen as the goods menu's sale add button opens it, once its number and warehouse are filled in. */
	public static SaleAddActivity openNewSale() throws Exception {
		Activity goods = Screens.start(IntentActions.GOODS_MENU);
		goods.findViewById(R.id.sale_menu).findViewById(R.id.quick_menu_add_btn).performClick();
		final SaleAddActivity add = (SaleAddActivity) Screens.waitNext();
		Screens.waitFor(() -> add.findViewById(R.id.BillNo) != null && ((FormEditText) add.findViewById(R.id.BillNo)).getText().length() > 0
				&& ((DropDownView) add.findViewById(R.id.warehouse)).getText().length() > 0);
		return add;
	}

	/** The new-sale screen with the client typed in and a count of one product picked in its product picker. */
	public static SaleAddActivity newSaleOf(String client, String product, String count) throws Exception {
		return newSaleOf(null, client, product, count);
	}

	/** The same, on the warehouse picked first on the screen's warehouse row (null: the one it opens with). */
	public static SaleAddActivity newSaleOf(String warehouse, String client, String product, String count) throws Exception {
		SaleAddActivity add = openNewSale();
		if (warehouse != null)
			pick(add, add.findViewById(R.id.warehouse), warehouse);
		((FormCanEditSaleSpinner) add.findViewById(R.id.clientId)).getValueView().setText(client);
		add.findViewById(R.id.add_product).performClick();
		Intent open = shadowOf(add).getNextStartedActivityForResult().intent;
		BaseListActivity picker = (BaseListActivity) Screens.start(new Intent(open));
		pickCount(picker, product, count);
		picker.findViewById(R.id.btnSave).performClick();
		shadowOf(add).receiveResult(open, shadowOf(picker).getResultCode(), null);
		return add;
	}

	/** Types a count into the sale picker's row of that product (or package). */
	public static void pickCount(final BaseListActivity picker, final String name, String count) throws Exception {
		final ListView list = picker.listView;
		final View[] row = new View[1];
		Screens.waitFor(() -> {
			for (int i = 0; i < picker.dataList.size() && row[0] == null; i++) {
				View v = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
				if (((TextView) v.findViewById(R.id.product_name)).getText().toString().equals(name))
					row[0] = v;
			}
			return row[0] != null;
		});
		((EditText) row[0].findViewById(R.id.amount)).setText(count);
	}
}
