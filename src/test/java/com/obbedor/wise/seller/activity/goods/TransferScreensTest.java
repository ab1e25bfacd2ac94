/*
 * Robolectric tests of the transfer bill reached from the goods menu: picking warehouses, adding
 * products through the product picker, and saving. After saving, they follow the transfer list
 * with its out-state filter, the bill's detail and one line's detail. Each test calls Shop.open
 * and then uses Screens.lua to add warehouse w2 and the stock it needs in w1, referring to w1, p1
 * and p2 that the Lua calls assume already exist. Picker results are handed back to the waiting
 * screen with Robolectric's receiveResult on the captured intent, and stored counts are read back
 * through Shop.number.
 */
package com.obbedor.wise.seller.activity.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.goods.buy.Shop;
import com.obbedor.wise.seller.activity.goods.transfer.TransferAddActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A transfer made on its bill screen, opened from the goods menu's transfer add button. */
@RunWith(RobolectricTestRunner.class)
public class TransferScreensTest {

	/** The bill's out (warehouse_out) or in (warehouse_in) warehouse tapped and picked on the picker it opens. */
	private static void warehouse(Activity add, int view, String id, String name) {
		// The tap records the picker's intent instead of running it; the test captures that intent
		// and answers it with RESULT_OK and the Id and Name extras, as a picked warehouse would.
		add.findViewById(view).performClick();
		Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("Id", id).putExtra("Name", name));
	}

	/** The list's 出库状态 row tapped, a state picked on the picker it opens, and the filter applied. */
	private static void outState(com.obbedor.app.core.activity.BaseActivity list, int state) throws Exception {
		list.onStart(); // the list is shown again: the row starts its picker from it
		list.findViewById(R.id.out_io_state).findViewById(R.id.ll_main).performClick();
		// Unlike the warehouse helper, this picker is really started from the captured intent. The
		// tapped state therefore sets the result code and intent that are handed back to the list,
		// and finish_btn applies the filter.
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity picker = Screens.start(new Intent(asked));
		picker.findViewById(state).performClick();
		shadowOf(list).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		list.findViewById(R.id.finish_btn).performClick();
	}

	/**
	 * Shop.number reads the column aliased N, so the query names StockCount as N.
	 */
	private static double stock(String warehouseId, String productId) {
		return Shop.number("select StockCount as N from CP_WarehouseProductStockCount where WarehouseId='" + warehouseId
				+ "' and ProductId='" + productId + "'");
	}

	@Test
	public void aTransferOfTwoProductsMovesTheirStockAndOneToTheSameWarehouseIsRefused() throws Exception {
		Shop.open();
		Screens.lua("insert('cp_warehouse', 'WarehouseId', {WarehouseId = 'w2', WarehouseName = '门店仓', WarehouseSimpleName = '门店仓', IsDel = 0, IsStop = 0})"
				+ " changeStock('w1', 'p1', 10) changeStock('w1', 'p2', 20)");
		Activity goods = Screens.start(IntentActions.GOODS_MENU);
		goods.findViewById(R.id.transfer_menu).findViewById(R.id.quick_menu_add_btn).performClick();
		final Activity add = Screens.waitNext();
		// The bill is treated as ready once its BillNo field has been filled in.
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.BillNo)).getText().length() > 0);

		warehouse(add, R.id.warehouse_out, "w1", "总仓");
		// With w1 as both the out and the in warehouse, adding a product is refused with the
		// 出库仓库和入库仓库不能相同 dialog, and no picker opens.
		warehouse(add, R.id.warehouse_in, "w1", "总仓");
		add.findViewById(R.id.add_product).performClick();
		Screens.waitFor(() -> Screens.lastDialog().contains("出库仓库和入库仓库不能相同"));

		warehouse(add, R.id.warehouse_in, "w2", "门店仓");
		add.findViewById(R.id.add_product).performClick();
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		final BaseListActivity picker = (BaseListActivity) Screens.start(new Intent(pick));
		Screens.waitFor(() -> picker.dataList.size() >= 2);
		ListView rows = picker.listView;
		// Only drawn child rows are walked, and header rows have no pick_amount field, hence the
		// null check. The first data row gets 3 and any later row gets 5, so the two products move
		// 3 and 5.
		for (int i = 0; i < rows.getChildCount(); i++) {
			EditText amount = (EditText) rows.getChildAt(i).findViewById(R.id.pick_amount);
			if (amount != null)
				amount.setText(i == rows.getHeaderViewsCount() ? "3" : "5");
		}
		picker.findViewById(R.id.btnSave).performClick();
		// The result goes back with no data intent; the bill must then show one line row for each
		// of the two picked products.
		shadowOf(add).receiveResult(pick, shadowOf(picker).getResultCode(), null);
		assertEquals(2, ((LinearLayout) add.findViewById(R.id.listView)).getChildCount());

		// btnRightFirst on the title bar saves the bill.
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		// saved, the screen says so and closes
		Screens.waitFor(() -> add.isFinishing() && "保存成功".equals(Screens.lastToast()));
		assertEquals(1, Shop.number("select count(*) as N from cp_transfer"), 0);
		// both stocks follow: 3 and 5 left the one and came into the other
		assertEquals(22, stock("w1", "p1") + stock("w1", "p2"), 0);
		assertEquals(8, stock("w2", "p1") + stock("w2", "p2"), 0);
		assertEquals(30, stock("w1", "p1") + stock("w2", "p1") + stock("w1", "p2") + stock("w2", "p2"), 0);

		// its list (in/out by bill on: it shows its state filters), its detail and one line's detail, from the goods menu's list button
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenIO'\")");
		goods.findViewById(R.id.transfer_menu).findViewById(R.id.menu_list_btn).performClick();
		final BaseListActivity list = (BaseListActivity) Screens.waitNext();
		// the list groups its rows under a date header row
		Screens.waitFor(() -> list.dataList.size() == 2 && list.findViewById(R.id.out_io_state).getVisibility() == View.VISIBLE);
		// a transfer goes out as it is saved: 未出库 lists none, 全部出库 lists it
		outState(list, R.id.not_out_ll);
		Screens.waitFor(() -> list.dataList.isEmpty());
		outState(list, R.id.all_out_ll);
		Screens.waitFor(() -> list.dataList.size() == 2);
		// a transfer made (制单) in 2000 is listed until the 制单开始日期 filter leaves it out
		Screens.lua("insert('cp_transfer', 'TranId', {TranId = 't0', TranNo = 'DB000', OutWareHouseId = 'w1', InWareHouseId = 'w2', "
				+ "TranDate = now(), WriteBack = 0, IsDel = 0, CreateDate = '2000-01-01 09:00:00'})");
		list.findViewById(R.id.finish_btn).performClick();
		// Shop.row finds the DB000 row while no date filter excludes it.
		Screens.waitFor(() -> Shop.row(list, "DB000") >= 0);
		((com.obbedor.app.core.views.SearchDropDownView) list.findViewById(R.id.createStartDate)).setText("2000-01-02");
		list.findViewById(R.id.finish_btn).performClick();
		Screens.waitFor(() -> Shop.row(list, "DB000") < 0 && list.dataList.size() == 2);
		// The +1 steps past the date header row, so the transfer itself is opened.
		list.listView.performItemClick(null, list.listView.getHeaderViewsCount() + 1, 0);
		final Activity detail = Screens.waitNext();
		final LinearLayout lines = (LinearLayout) detail.findViewById(R.id.listView);
		Screens.waitFor(() -> lines.getChildCount() == 2);
		assertEquals("总仓", ((com.obbedor.app.core.views.FormEditCanRunText) detail.findViewById(R.id.out_warehouse)).getText());
		assertEquals("门店仓", ((com.obbedor.app.core.views.FormEditCanRunText) detail.findViewById(R.id.in_warehouse)).getText());
		// The first line is opened and its product name is read back. The shown count is then
		// compared with the TranCount stored for that product, which works whichever of the two
		// lines came first.
		lines.getChildAt(0).findViewById(R.id.item_main).performClick();
		final Activity line = Screens.waitNext();
		Screens.waitFor(() -> ((TextView) line.findViewById(R.id.product_name)).getText().length() > 0);
		String name = ((TextView) line.findViewById(R.id.product_name)).getText().toString();
		assertEquals("个", ((FormEditText) line.findViewById(R.id.unitName)).getText());
		assertEquals(Shop.number("select d.TranCount as N from cp_transfer_detail d join CP_Product_Info p on p.ProductId=d.ProductId where p.ProductName='"
				+ name + "'"), Double.parseDouble(((TextView) line.findViewById(R.id.count)).getText().toString()), 0);
	}

	@Test
	public void aTransferTakesItsLinesSerialNumbersToTheOtherWarehouse() throws Exception {
		Shop.open();
		// p1 is set to serial managed with a stock of 2, and it gets two in-stock serials (state
		// 0) in w1.
		Screens.lua("insert('cp_warehouse', 'WarehouseId', {WarehouseId = 'w2', WarehouseName = '门店仓', WarehouseSimpleName = '门店仓', IsDel = 0, IsStop = 0})"
				+ " changeStock('w1', 'p1', 2) exec(\"update CP_Product_Info set SNManage=1 where ProductId='p1'\")"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 'x1', SerialNo = 'X001', ProductId = 'p1', WarehouseId = 'w1', SerialState = 0, IsDel = 0})"
				+ " insert('CP_Product_SerialNo', 'SerialId', {SerialId = 'x2', SerialNo = 'X002', ProductId = 'p1', WarehouseId = 'w1', SerialState = 0, IsDel = 0})");
		Screens.start(IntentActions.GOODS_MENU).findViewById(R.id.transfer_menu).findViewById(R.id.quick_menu_add_btn).performClick();
		final TransferAddActivity add = (TransferAddActivity) Screens.waitNext();
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.BillNo)).getText().length() > 0);
		warehouse(add, R.id.warehouse_out, "w1", "总仓");
		warehouse(add, R.id.warehouse_in, "w2", "门店仓");
		// the line as the product picker hands it over, with the two serial numbers picked for it
		Map line = new HashMap();
		for (String[] kv : new String[][] { { "ProductId", "p1" }, { "ProductName", "苹果" }, { "ProductCode", "" }, { "ProductUnit", "n1" },
				{ "UnitName", "个" }, { "ProductUnitName", "个" }, { "UnitRatio", "1" }, { "TranCount", "2" }, { "IsDecimal", "0" }, { "SNManage", "1" } })
			line.put(kv[0], kv[1]);
		line.put("SNList", new JSONArray("[{SerialId: 'x1', SerialNo: 'X001'}, {SerialId: 'x2', SerialNo: 'X002'}]"));
		// The line is added straight to the static transferItems list, and refreshProductView
		// draws it on the bill without going through the picker.
		TransferAddActivity.transferItems.add(line);
		add.refreshProductView();
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> Shop.number("select count(*) as N from cp_transfer") == 1);
		// After the save, both serials must sit in w2, still in state 0.
		assertEquals(2, Shop.number("select count(*) as N from CP_Product_SerialNo where WarehouseId='w2' and SerialState=0"), 0);

		// the line's serial numbers, from the line's detail
		JSONObject saved = DBHelper.queryJSONObject("select TranId, Id from cp_transfer_detail", null);
		final Activity product = Screens.start(new Intent(IntentActions.TRANSFER_DETAIL_PRODUCT).putExtra("BusiId", saved.getString("TranId"))
				.putExtra("BusiDetailId", saved.getString("Id")).putExtra("ProductId", "p1"));
		Screens.waitFor(() -> product.findViewById(R.id.snDisplay).getVisibility() == View.VISIBLE);
		// Clears the intents recorded so far, so that the next activity found is the serial list
		// opened by snDisplay.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		product.findViewById(R.id.snDisplay).performClick();
		final Activity serials = Screens.waitNext();
		Screens.waitFor(() -> Screens.texts(serials.getWindow().getDecorView()).containsAll(Arrays.asList("X001", "X002")));
	}

	@Test
	public void aCodeScannedOnTheTransfersProductPickerIsSearchedFor() throws Exception {
		Shop.open();
		Screens.lua("insert('cp_warehouse', 'WarehouseId', {WarehouseId = 'w2', WarehouseName = '门店仓', WarehouseSimpleName = '门店仓', IsDel = 0, IsStop = 0})"
				+ " changeStock('w1', 'p1', 10) changeStock('w1', 'p2', 20)");
		Screens.start(IntentActions.GOODS_MENU).findViewById(R.id.transfer_menu).findViewById(R.id.quick_menu_add_btn).performClick();
		final Activity add = Screens.waitNext();
		Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.BillNo)).getText().length() > 0);
		warehouse(add, R.id.warehouse_out, "w1", "总仓");
		warehouse(add, R.id.warehouse_in, "w2", "门店仓");
		add.findViewById(R.id.add_product).performClick();
		final BaseListActivity picker = (BaseListActivity) Screens.start(new Intent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
		Screens.waitFor(() -> picker.dataList.size() == 2);
		// btn_bar starts the scan; StockJobsTest.pick answers it with 香蕉 as the SCAN_RESULT extra,
		// and the picker must narrow to the single row for p2.
		picker.findViewById(R.id.btn_bar).performClick();
		StockJobsTest.pick(picker, new Intent().putExtra("SCAN_RESULT", "香蕉"));
		Screens.waitFor(() -> picker.dataList.size() == 1 && "p2".equals(picker.dataList.get(0).get("ProductId")));
	}

	@Test
	public void twoTransfersBetweenWarehousesPickedOnTheScreenAreListedOnceEachAndFilteredByAPickedState() throws Exception {
		Shop.open();
		Screens.lua("insert('cp_warehouse', 'WarehouseId', {WarehouseId = 'w2', WarehouseName = '门店仓', WarehouseSimpleName = '门店仓', IsDel = 0, IsStop = 0})"
				+ " changeStock('w1', 'p1', 10) changeStock('w1', 'p2', 20)");
		Activity goods = Screens.start(IntentActions.GOODS_MENU);
		// Each pass builds and saves one bill moving 1 unit of the first picked row from w1 to w2,
		// so two transfers exist after the loop.
		for (int n = 1; n <= 2; n++) {
			goods.findViewById(R.id.transfer_menu).findViewById(R.id.quick_menu_add_btn).performClick();
			final Activity add = Screens.waitNext();
			Screens.waitFor(() -> ((FormEditText) add.findViewById(R.id.BillNo)).getText().length() > 0);
			// the rows open the warehouse picker
			Shop.pick(add, add.findViewById(R.id.warehouse_out), "总仓");
			Shop.pick(add, add.findViewById(R.id.warehouse_in), "门店仓");
			add.findViewById(R.id.add_product).performClick();
			Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			final BaseListActivity picker = (BaseListActivity) Screens.start(new Intent(pick));
			Screens.waitFor(() -> picker.dataList.size() >= 2);
			((EditText) picker.listView.getChildAt(picker.listView.getHeaderViewsCount()).findViewById(R.id.pick_amount)).setText("1");
			picker.findViewById(R.id.btnSave).performClick();
			shadowOf(add).receiveResult(pick, shadowOf(picker).getResultCode(), null);
			add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
			Screens.waitFor(() -> add.isFinishing());
		}
		assertEquals(2, Shop.number("select count(*) as N from cp_transfer where OutWareHouseId='w1' and InWareHouseId='w2'"), 0);
		// Moves the earliest-inserted transfer to 08:00 on the same day, so both transfers keep
		// one date while their times differ.
		Screens.lua("exec(\"update cp_transfer set TranDate=substr(TranDate,1,10)||' 08:00:00' where rowid=(select min(rowid) from cp_transfer)\")");

		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenIO'\")");
		goods.findViewById(R.id.transfer_menu).findViewById(R.id.menu_list_btn).performClick();
		final BaseListActivity list = (BaseListActivity) Screens.waitNext();
		Screens.waitFor(() -> StockJobsTest.rows(list).size() == 2 && list.findViewById(R.id.out_io_state).getVisibility() == View.VISIBLE);
		// Every transfer number drawn in the list must appear exactly once, so no row is drawn
		// twice.
		List<String> drawn = StockJobsTest.drawn(list.listView);
		for (Map row : StockJobsTest.rows(list))
			assertEquals(drawn.toString(), 1, Collections.frequency(drawn, row.get("TranNo")));
		// the day's two transfers come under one header
		assertEquals(3, list.dataList.size());

		// the 出库状态 picker shows its four words; 未出库 picked, the list holds none
		list.onStart();
		list.findViewById(R.id.out_io_state).findViewById(R.id.ll_main).performClick();
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity states = Screens.start(new Intent(asked));
		List<String> words = Screens.texts(states.findViewById(R.id.titleBar).getRootView());
		// The picker must offer the out states, and 未入库 must not be one of them.
		assertTrue(words.toString(), words.containsAll(Arrays.asList("出库状态", "全部", "未出库", "部分出库", "全部出库")) && !words.contains("未入库"));
		states.findViewById(R.id.not_out_ll).performClick();
		shadowOf(list).receiveResult(asked, shadowOf(states).getResultCode(), shadowOf(states).getResultIntent());
		// The drop-down shows the picked word before the filter is applied; finish_btn then leaves
		// the list empty, since a transfer goes out as it is saved.
		assertEquals("未出库", ((com.obbedor.app.core.views.SearchDropDownView) list.findViewById(R.id.out_io_state)).getText());
		list.findViewById(R.id.finish_btn).performClick();
		Screens.waitFor(() -> list.dataList.isEmpty());
	}
}
