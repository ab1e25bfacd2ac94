/*
 * Lists products with their beginning stock a page at a time, searched by typed text or a scanned
 * bar code, and opens a product's detail on tap. The search box feeds two fields. The text watcher
 * copies every edit into searchText and toggles the clear button. searchKeyword, the value
 * actually sent with each page query, changes only on the keyboard's search key, a scan result or
 * the clear button. Each of those three then calls reload, which restarts from page 1 with an
 * emptied list.
 */
package com.obbedor.wise.seller.activity.init;

import android.text.TextWatcher;
import android.text.Editable;
import android.view.KeyEvent;
import android.widget.TextView;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BillFieldKeys;
import com.obbedor.wise.seller.adapter.ProductListAdapter;
import com.obbedor.wise.seller.service.BorrowInService;


import org.json.JSONException;

/**
 * 期初商品库存列表
 *
 */
public class InitProductListActivity extends BaseListActivity {
	@SuppressWarnings("unused")
	private String logTag = "InitProductListActivity";
	BorrowInService productService = null;
	ActionConstants commonBusiness = null;
	public EditText searchInput;

	/**
	 * Mirrors the box's text on every edit; queries use searchKeyword instead.
	 */
	public String searchText = "";

	/**
	 * The search term sent with each page query, trimmed when sent; empty until a search is run.
	 */
	String searchKeyword = "";

	private void initScreen() {
		productService = new BorrowInService(InitProductListActivity.this);
		commonBusiness = new ActionConstants(InitProductListActivity.this);

		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("期初商品库存");

		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_search);
		ll.setAddStatesFromChildren(true); // 使上级布局随子控件的状态变化

		searchInput = (EditText) findViewById(R.id.search_key);

		// Version type 2 gets a shorter hint naming one fewer search field.
		if(2 != PermissionUtil.getVersionType()){
			searchInput.setHint("请输入商品名称/规格/属性/条形码");
		}else{
			searchInput.setHint("请输入商品名称/规格/条形码");
		}

		searchInput.addTextChangedListener(new ProductSearchTextWatcher(InitProductListActivity.this));

		searchInput.setOnEditorActionListener(new ProductSearchActionListener(InitProductListActivity.this));

		findViewById(R.id.btn_bar).setOnClickListener(new ProductBarcodeClickListener(InitProductListActivity.this));
		findViewById(R.id.btn_clear_search).setOnClickListener(
				new ProductClearSearchListener(InitProductListActivity.this));
	}

	/**
	 * 控制无数据时的界面显示
	 */
	@Override
	public void showEmptyState(boolean isEmpty) {
		if(isEmpty){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	/**
	 * 重新载入
	 */
	@Override
	public void reload() {
		// Resets paging to page 1 and empties dataList; notifying the adapter, when one exists,
		// clears the rows on screen before the new reply arrives.
		pageNo = 1;

		dataList.clear();

		if (adapter != null)
			adapter.notifyDataSetChanged();

		ToastUtil.showLoading(this);

		requestData();

	}

	@Override
	public int getLayoutId() {
		return R.layout.merchandise_list;
	}


	@Override
	public void requestData() {
		try {
			// The keyword is trimmed here, so leading or trailing spaces never reach the query; a
			// JSONException is only printed and super.requestData still runs.
			productService.queryProductList(searchKeyword.trim(), pageNo, AppConstants.PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		return new ProductListAdapter(this,dataList);
	}

	@Override
	public void prepareViews() {
		// PRODUCT_ID, read in onItemClick, is among these keys; the last five are unit fields
		// taken from BillFieldKeys.
		fieldNames.add(ProductListAdapter.PRODUCT_ID);
		fieldNames.add(ProductListAdapter.PRODUCT_NAME);
		fieldNames.add(ProductListAdapter.PRODUCT_SPEC);
		fieldNames.add(ProductListAdapter.PRODUCT_PROPERTY);
		fieldNames.add(ProductListAdapter.BARCODE);
		fieldNames.add(ProductListAdapter.UNIT_NAME);
		fieldNames.add(ProductListAdapter.STOCK_COUNT);
		fieldNames.add(ProductListAdapter.INIT_AMOUNT);
		fieldNames.add(ProductListAdapter.INIT_PRICE);
		fieldNames.add(ProductListAdapter.PRODUCT_CODE);
		fieldNames.add(ProductListAdapter.PRODUCT_IMAGE);
		fieldNames.add(BillFieldKeys.UNIT_ID);
		fieldNames.add(BillFieldKeys.MAIN_UNIT_NAME);
		fieldNames.add(BillFieldKeys.IS_MULTI_UNIT);
		fieldNames.add(BillFieldKeys.UNIT_RATIO);
		fieldNames.add(BillFieldKeys.AUX_UNIT_NAME);
	}

	@Override
	public void handle(Object msg, MessageType msgType) {
		try {
			if (msg instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) msg;
				if (response.getData().getBoolean(
						ServerResponse.IS_SUCCESS) == true) {
					if (BorrowInService.ACTION_PRODUCT_LIST.equals(response
							.getAction())) {
						onDataLoaded(response,"");
						// Cleared only after a product-list reply has been handed to onDataLoaded.
						isSearching = false;
					}
				} else {
					sendMessageToActivity(response.getData().getString(
							ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 获取条形码扫描返回值，并填入商品名称文本框中
		if(requestCode==0 && resultCode==RESULT_OK){
			// requestCode 0 must match the code used when the scan was started.
			String result = intent.getStringExtra("SCAN_RESULT");
			// setText also fires the text watcher, so searchText and the clear button follow the
			// scanned code; searchKeyword is then read back from the box.
			searchInput.setText(result);
			searchKeyword = searchInput.getText().toString();
			reload();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// initScreen must come before requestData, or productService is still null.
		initScreen();

		requestData();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		if (!isPullRefreshing()) {
			// Positions at or past dataList.size() are ignored.
			if (arg2 < dataList.size()) {
				LogUtil.debug("TAG",""+dataList.get(arg2));
				Object productId = dataList.get(arg2)
						.get(ProductListAdapter.PRODUCT_ID);
				Intent intent = new Intent();
				intent.setAction(IntentActions.PRODUCT_DETAIL);
				// The detail screen gets the product id as a string, the classType
				// "ViewMerchandiseDetail" and CanOperate true.
				intent.putExtra("ProductId", productId.toString());
				intent.putExtra("classType", "ViewMerchandiseDetail");
				intent.putExtra("CanOperate",true);
				startActivity(intent);
			}
		}
	}

	/**
	 * Keeps the typed text; the clear button shows only while there is some.
	 */
	static class ProductSearchTextWatcher implements TextWatcher {
		InitProductListActivity activity;

		ProductSearchTextWatcher(InitProductListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			activity.searchText = s.toString();
			// For example, typing one character shows the clear button, and deleting back to an
			// empty box hides it.
			activity.findViewById(R.id.btn_clear_search).setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The keyboard's search key searches by the typed text from the first page.
	 */
	static class ProductSearchActionListener implements TextView.OnEditorActionListener {
		InitProductListActivity activity;

		ProductSearchActionListener(InitProductListActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// A non-null key event counts only on ACTION_DOWN, so a hardware key press searches
			// once instead of on both down and up; a null event, as sent for an editor action,
			// always searches. True is returned in every case, so the event is consumed.
			if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
				return true;
			// The untrimmed text is stored; requestData trims it.
			activity.searchKeyword = activity.searchInput.getText().toString();
			activity.reload();
			return true;
		}
	}

	/**
	 * Scans a bar code; onActivityResult searches by it (request code 0).
	 */
	static class ProductBarcodeClickListener implements View.OnClickListener {
		InitProductListActivity activity;

		ProductBarcodeClickListener(InitProductListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Request code 0 is the one onActivityResult checks; any other code would leave the
			// scan unhandled.
			activity.startActivityForResult(new Intent(IntentActions.ACTION_SCAN), 0);
		}
	}

	/**
	 * Empties the search box and lists all products again.
	 */
	static class ProductClearSearchListener implements View.OnClickListener {
		InitProductListActivity activity;

		ProductClearSearchListener(InitProductListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Clearing the text fires the watcher, which hides the clear button; searchKeyword is
			// emptied as well, since the watcher touches only searchText.
			activity.searchInput.setText("");
			activity.searchKeyword = "";
			activity.reload();
		}
	}
}
