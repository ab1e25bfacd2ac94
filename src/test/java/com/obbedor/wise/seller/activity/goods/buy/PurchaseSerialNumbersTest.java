/*
 * Enters serial numbers for one purchased line and follows them through the saves into the stock
 * detail. The line goes straight into the purchase screen's static list rather than through the
 * picker, and the screen is redrawn by hand. The serial screen's entries end up in
 * PurchasedProductEditActivity.snList, which the line editor keeps when it saves. The purchase
 * save then writes the serial rows, which are read back from the inventory detail and from
 * CP_SerialNo_IO_Detail.
 */
package com.obbedor.wise.seller.activity.goods.buy;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.basedata.SNAddActivity;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Serial numbers entered with the serial-number screen for a product on a new purchase. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseSerialNumbersTest {

	/**
	 * Types one serial number into the serial screen and taps its add button.
	 */
	private static void enter(final Activity sn, String serialNo) {
		((FormEditText) sn.findViewById(R.id.sn)).setText(serialNo);
		sn.findViewById(R.id.add_sn).performClick();
	}

	@Test
	public void serialNumbersEnteredForAPurchasedProductStayOnItsLine() throws Exception {
		Shop.open();
		// Inserts an existing serial number old1 of p1 in w1, for the duplicate check against
		// stored numbers.
		Screens.lua("insert('CP_Product_SerialNo', 'SerialId', {SerialId = 's0', SerialNo = 'old1', ProductId = 'p1', WarehouseId = 'w1', IsDel = 0})");
		final PurchasedAddActivity add = (PurchasedAddActivity) Screens.start(IntentActions.BUY_ADD);
		Screens.waitFor(() -> add.warehouseId.length() > 0);
		// Adds a picked line of 2 苹果 at 3 to the static list and redraws the list, so the line
		// exists without the picker.
		PurchasedAddActivity.addPurchase(Shop.picked("p1", "苹果", "2", "3"));
		add.refreshProductView();
		((LinearLayout) add.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
		final Activity edit = Screens.waitNext();
		// The editor's button opens the serial-number screen.
		edit.findViewById(R.id.btn).performClick();
		final SNAddActivity sn = (SNAddActivity) Screens.waitNext();
		final TextView count = (TextView) sn.findViewById(R.id.sn_count);

		enter(sn, "A001");
		Screens.waitFor(() -> "1".equals(count.getText().toString()));
		enter(sn, "A002");
		Screens.waitFor(() -> "2".equals(count.getText().toString()));
		enter(sn, "a001");
		// a001 differs from A001 only in letter case, and is expected to be refused as already
		// added.
		assertEquals("a001序列号已添加", Screens.lastToast());
		enter(sn, "OLD1");
		// OLD1 matches the stored old1 apart from case and is refused as existing; the count stays
		// at 2.
		Screens.waitFor(() -> "序列号已存在".equals(Screens.lastToast()));
		assertEquals("2", count.getText().toString());

		// back on the product's screen of the purchase, which keeps them for its line
		sn.findViewById(R.id.titleBar).findViewById(R.id.btnLeft).performClick();
		JSONArray kept = PurchasedProductEditActivity.snList;
		assertEquals(2, kept.length());
		assertEquals("A001", kept.getJSONObject(0).getString("SerialNo"));
		// Each kept entry carries the product's id as well as its serial number.
		assertEquals("p1", kept.getJSONObject(1).getString("ProductId"));

		// the line and the purchase saved, the product's serial numbers (from its stock detail) show both in the warehouse
		edit.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> edit.isFinishing());
		Shop.pick(add, add.findViewById(R.id.supplierId).findViewById(R.id.btn), "果园");
		((FormEditText) add.findViewById(R.id.realPayAmt)).setText("0");
		add.findViewById(R.id.titleBar).findViewById(R.id.btnRightFirst).performClick();
		Screens.waitFor(() -> add.isFinishing());
		// Serial management is switched on after the save, so that the inventory detail shows its
		// sn button.
		Screens.lua("exec(\"update cp_sys_config set ConfigValue='1' where ConfigCode='IsOpenProductNum'\")"
				+ " exec(\"update CP_Product_Info set SNManage=1 where ProductId='p1'\")");
		Activity detail = Screens.start(new Intent(IntentActions.INVENTORY_DETAIL).putExtra("ProductId", "p1"));
		Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("苹果") && detail.findViewById(R.id.sn).getVisibility() == View.VISIBLE);
		org.robolectric.Shadows.shadowOf(detail.getApplication()).clearNextStartedActivities();
		detail.findViewById(R.id.sn).performClick();
		final Activity list = Screens.waitNext();
		Screens.waitFor(() -> Screens.texts(list.getWindow().getDecorView()).contains("A002"));
		List<String> shown = Screens.texts(list.getWindow().getDecorView());
		// In the serial list, each serial number is followed by its warehouse's name.
		assertEquals("总仓", shown.get(shown.indexOf("A001") + 1));
		// Two serial-number movements with BusiType 1 are expected, matching A001 and A002.
		assertEquals(2, Shop.number("select count(*) as N from CP_SerialNo_IO_Detail where BusiType=1"), 0);
	}
}
