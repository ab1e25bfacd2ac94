/*
 * Lists products page by page from BorrowInService.queryProductSelectList, filtered by the search
 * box, and on each tap builds a bill row map and appends it to a public static list of the bill
 * class named in the "class" extra. isBorrowIn picks the price read, the key prefix ("Buy" or
 * "Sale") and the target list ("productList" or "borrowItems"). Back and done only finish; search
 * reloads. Replies arrive in handle, which passes a successful product page to onDataLoaded and
 * shows a failed reply's message in a dialog.
 */
package com.obbedor.wise.seller.activity.goods.borrow;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ProductFieldKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the products of a borrowing bill: each tap adds the product (quantity 1, cost price for
 * borrowing in, sale price for lending out) to the bill that opened the list ("isBorrowIn").
 */
public class MerchandiseBorrowSelectListActivity extends BaseListActivity {

	BorrowInService service = null;
	boolean isBorrowIn = true;
	EditText searchKey;

	@Override
	public int getLayoutId() {
		return R.layout.merchandise_borrow_select_list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service = new BorrowInService(this);
		// Without the extra the screen works as borrowing in.
		isBorrowIn = getIntent().getBooleanExtra("isBorrowIn", true);
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("选择商品");
		titleBar.setBtnLeftOnClickListener(new FinishClickListener(this));
		searchKey = (EditText) findViewById(R.id.search_key);
		findViewById(R.id.btn_search).setOnClickListener(new SearchClickListener(this));
		((Button) findViewById(R.id.btn_done)).setOnClickListener(new FinishClickListener(this));
		// requestData reads service and searchKey; both are set above this first reload.
		reload();
	}

	@Override
	public void requestData() {
		try {
			// Without a "product_state" extra the state "1" is sent; the typed key is trimmed, and
			// pageNo with PAGE_SIZE pick the page.
			String state = getIntent().getStringExtra("product_state");
			service.queryProductSelectList(searchKey.getText().toString().trim(), "", state == null ? "1" : state,
					AppSession.getInstance().getContactId(), AppSession.getInstance().getSobId(), pageNo,
					AppConstants.PAGE_SIZE, "", "");
		} catch (JSONException e) {
			// A JSONException while building the query is only printed; super.requestData still
			// runs.
			e.printStackTrace();
		}
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		return new ProductFieldKeys(this, dataList, false, "");
	}

	@Override
	public void prepareViews() {
		// The keys include every one onItemClick reads from a row.
		fieldNames.add(ProductFieldKeys.PRODUCT_ID);
		fieldNames.add(ProductFieldKeys.PRODUCT_CODE);
		fieldNames.add(ProductFieldKeys.PRODUCT_NAME);
		fieldNames.add(ProductFieldKeys.PRODUCT_UNIT);
		fieldNames.add(ProductFieldKeys.PRODUCT_UNIT_NAME);
		fieldNames.add(ProductFieldKeys.CUR_STORE_COUNT);
		fieldNames.add(ProductFieldKeys.SN_MANAGE);
		fieldNames.add(ProductFieldKeys.SALE_PRICE);
		fieldNames.add(ProductFieldKeys.BUY_PRICE);
		fieldNames.add(ProductFieldKeys.IS_DECIMAL);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions count the list's header views; with one header, a tap at position 3 reads
		// adapter item 2.
		Map row = (Map) adapter.getItem(position - listView.getHeaderViewsCount());
		String price = PermissionUtil.getMapValue(row, isBorrowIn ? ProductFieldKeys.BUY_PRICE : ProductFieldKeys.SALE_PRICE);
		// An empty price is taken as "0.00".
		if (StringUtils.isEmpty(price))
			price = "0.00";
		String prefix = isBorrowIn ? "Buy" : "Sale";
		Map item = new HashMap();
		// SNManage is stored as an int; the other values are stored as getMapValue returns them.
		item.put("SNManage", StringUtils.toInt(PermissionUtil.getMapValue(row, ProductFieldKeys.SN_MANAGE)));
		item.put("ProductCode", PermissionUtil.getMapValue(row, ProductFieldKeys.PRODUCT_CODE));
		item.put("ProductUnitName", PermissionUtil.getMapValue(row, ProductFieldKeys.PRODUCT_UNIT_NAME));
		item.put("ProductUnit", PermissionUtil.getMapValue(row, ProductFieldKeys.PRODUCT_UNIT));
		item.put("ProductName", PermissionUtil.getMapValue(row, ProductFieldKeys.PRODUCT_NAME));
		item.put("ProductId", PermissionUtil.getMapValue(row, ProductFieldKeys.PRODUCT_ID));
		// The count is 1, so the amount equals the price: borrowing in at "12.5" gives BuyAmt
		// formatNumber(12.5), BuyPrice formatPrice("12.5") and BuyCount formatNumber(1).
		item.put(prefix + "Amt", StringUtils.formatNumber(StringUtils.toDouble(price)));
		item.put(prefix + "Price", StringUtils.formatPrice(price));
		item.put(prefix + "Count", StringUtils.formatNumber(1));
		item.put("ContactId", AppSession.getInstance().getContactId());
		item.put("IsDecimal", PermissionUtil.getMapValue(row, ProductFieldKeys.IS_DECIMAL));
		item.put("CurStoreCount", PermissionUtil.getMapValue(row, ProductFieldKeys.CUR_STORE_COUNT));
		item.put("SOBId", AppSession.getInstance().getSobId());
		try {
			// The bill that opened the list ("class") keeps its rows in a static list.
			Class bill = Class.forName(getIntent().getStringExtra("class"));
			// getField finds only public fields and get(null) reads a static one; any failure here
			// (no class extra, no such class or field, not a List) lands in the catch, so no row
			// is added and no toast shows.
			List items = (List) bill.getField(isBorrowIn ? "productList" : "borrowItems").get(null);
			// Each tap appends a new map, so tapping the same product twice gives two rows.
			items.add(item);
			ToastUtil.show(this, "已添加：" + item.get("ProductName"), Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handle(Object obj, MessageType messageType) {
		try {
			if (obj instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) obj;
				// A successful reply for another action is ignored.
				if (response.getJson().getBoolean(ServerResponse.KEY_SUCCESS)) {
					if (BorrowInService.ACT_QUERY_PRODUCT_SELECT.equals(response.getAction()))
						onDataLoaded(response, "");
				} else {
					sendMessageToActivity(response.getJson().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** The back and the done buttons: the picked products are already on the bill. */
	static class FinishClickListener implements View.OnClickListener {
		private final MerchandiseBorrowSelectListActivity activity;

		FinishClickListener(MerchandiseBorrowSelectListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Finishing needs no result: the picked rows are already in the bill's list.
			activity.finish();
		}
	}

	/** The search button: loads the list again with the typed name, code or bar code. */
	static class SearchClickListener implements View.OnClickListener {
		private final MerchandiseBorrowSelectListActivity activity;

		SearchClickListener(MerchandiseBorrowSelectListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Loads again with the current search text.
			activity.reload();
		}
	}
}
