/*
 * Drives the overall search screen under Robolectric. Each test registers and logs in, then seeds
 * the local database with one unit, two products and one sale, and opens the search from the main
 * screen. The search helper types the words, clicks the search button and waits until isSearching
 * drops, so every assertion reads finished results from dataList, the list view or the
 * empty-result views. The tests cover products and bills, with the search type switched through a
 * popup. They also cover the per-type history and its clearing, paging when load-more fires twice,
 * and opening a found product's detail.
 */
package com.obbedor.wise.seller.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedor.app.core.db.DBHelper;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The overall search from the main screen's search bar: products and bills, its history, a product's detail. */
@RunWith(RobolectricTestRunner.class)
public class OverallSearchTest {

	/**
	 * Seeds the data before the screen opens, so the first search already sees it. Unit n1 is
	 * referenced by both products' ProductUnit, only p1 has a barcode, and the sale row gives the
	 * bill search its one match.
	 */
	static OverallSearchActivity openSearch() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DBHelper.getDbFilePath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("insert into CP_UnitSetting (UnitId, UnitName, UnitValue, IsDel) values ('n1', '斤', '斤', 0)");
		db.execSQL("insert into CP_Product_Info (ProductId, ProductCode, ProductName, ProductForm, ProductUnit, SalePrice, CurStockCount, BarCode, IsDel) "
				+ "values ('p1', 'SP001', '红富士苹果', '一级', 'n1', 6.5, 20, '6901234567890', 0)");
		db.execSQL("insert into CP_Product_Info (ProductId, ProductCode, ProductName, ProductForm, ProductUnit, SalePrice, CurStockCount, IsDel) "
				+ "values ('p2', 'SP002', '青苹果', '二级', 'n1', 5, 8, 0)");
		db.execSQL("insert into CP_Sale (SaleId, SaleNo, SaleDate, SaleAmt, OweAmt, Remark, IsDel, WriteBack) "
				+ "values ('s1', 'XS20260101001', '2026-01-01', 130, 30, '苹果批发', 0, 0)");
		// The database handle is closed before the click, so the app's own connection is the only
		// one left open on the file.
		db.close();
		main.findViewById(R.id.ll_third).performClick();
		// The cast relies on ll_third starting OverallSearchActivity; any other screen fails here
		// with a ClassCastException.
		return (OverallSearchActivity) Screens.waitNext();
	}

	/**
	 * Waiting on isSearching, rather than a fixed delay, returns only after the search has
	 * answered. Tests call this again on the same screen to run a new search over the previous
	 * results.
	 */
	static void search(final OverallSearchActivity search, String words) throws Exception {
		((EditText) search.findViewById(R.id.search_key)).setText(words);
		search.findViewById(R.id.search_btn).performClick();
		Screens.waitFor(() -> !search.isSearching);
	}

	@Test
	public void productsAndBillsAreFoundTheHistoryKeptAndCleared() throws Exception {
		final OverallSearchActivity search = openSearch();
		search(search, "苹果");
		// Both seeded products contain the word, so there are two rows, and the check on row 0
		// fixes the order the test expects: p1 first.
		assertEquals(2, search.dataList.size());
		assertEquals("红富士苹果", search.dataList.get(0).get("ProductName"));
		// Once results are in, the loading footer text must not be left in the list.
		assertFalse(Screens.texts(search.listView).contains("正在加载..."));
		// a missing product: the empty result names the words
		search(search, "香蕉");
		// No seeded product matches, so the no-data view shows, and its tip embeds the searched
		// words in quotes.
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_result_no_data).getVisibility());
		assertEquals("为“香蕉”的商品", ((TextView) search.findViewById(R.id.search_result_no_data_tips)).getText().toString());
		// bills: the type picked from the popup
		search.findViewById(R.id.select_search_type).performClick();
		// Picking business in the popup switches the search to bills. The next search then matches
		// the seeded sale by its bill number prefix.
		search.searchTypePopup.getContentView().findViewById(R.id.business).performClick();
		search(search, "XS2026");
		assertEquals(1, search.dataList.size());
		// BusiTypeName labels that single match as a sale bill.
		assertEquals("销售单", search.dataList.get(0).get("BusiTypeName"));
		// the history: the words searched for this type, then cleared
		search.findViewById(R.id.select_search_type).performClick();
		// Switching back to the product type shows that type's history. It holds the two product
		// searches and not the bill search, so the count is exactly 2.
		search.searchTypePopup.getContentView().findViewById(R.id.product).performClick();
		final ListView history = (ListView) search.findViewById(R.id.search_history_list_view);
		Screens.waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 2);
		assertTrue(Screens.texts(history).toString(), Screens.texts(history).containsAll(java.util.Arrays.asList("苹果", "香蕉")));
		search.findViewById(R.id.delete_history).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> search.findViewById(R.id.history_no_data).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aSecondLoadMoreWhileAPageIsPendingLoadsNoFurtherPage() throws Exception {
		final OverallSearchActivity search = openSearch();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DBHelper.getDbFilePath(), null, SQLiteDatabase.OPEN_READWRITE);
		// This adds 43 more products, p3 to p45, all named with the word, so together with p1 and
		// p2 there are 45 matches. The first page holds 20, so the pages are 20, 40, then 45.
		for (int i = 3; i <= 45; i++)
			db.execSQL("insert into CP_Product_Info (ProductId, ProductCode, ProductName, ProductUnit, IsDel) values ('p" + i + "', 'SP" + i + "', '苹果" + i + "', 'n1', 0)");
		db.close();
		search(search, "苹果");
		assertEquals(20, search.dataList.size());
		// the list's load-more comes twice before page 2 is answered
		search.onLoadMore();
		search.onLoadMore();
		Screens.waitFor(() -> !search.isSearching);
		Accounts.backgroundEnded();
		Screens.waitFor(() -> true);
		assertEquals(40, search.dataList.size());
	}

	@Test
	public void aFoundProductShowsItsUnitNameAndOpensItsDetail() throws Exception {
		final OverallSearchActivity search = openSearch();
		// Searching by p1's barcode finds only p1. Its row shows stock 20 joined to the name of
		// unit n1, not the id.
		search(search, "6901234567890");
		assertEquals(1, search.dataList.size());
		assertTrue(Screens.texts(search.listView.getAdapter().getView(0, null, search.listView)).contains("库存 20斤"));
		// Clicking position 0 opens the detail screen for that product. The wait below covers the
		// detail filling its fields after it starts.
		search.onItemClick(null, null, 0, 0);
		final OverallSearchProductDetailActivity detail = (OverallSearchProductDetailActivity) Screens.waitNext();
		Screens.waitFor(() -> "红富士苹果".equals(((TextView) detail.findViewById(R.id.product_name)).getText().toString()));
		assertEquals("SP001", ((TextView) detail.findViewById(R.id.product_no)).getText().toString());
		// The unit field shows the name from CP_UnitSetting rather than the id n1.
		assertEquals("斤", ((TextView) detail.findViewById(R.id.product_unit)).getText().toString());
	}
}
