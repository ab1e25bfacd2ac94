/*
 * Shows one stock-in bill fetched from the server and lets the user page through its product rows,
 * open a row's detail, preview printing and void the bill. onCreate inflates the layout, and
 * initView sends the account-set state query and the bill detail query. handle receives the server
 * responses and dispatches them by action. fillDetail copies the bill JSON into the form fields
 * and into productList, then showNextPage appends rows fifteen at a time; pageIndex and hasMore
 * keep the paging position between clicks of the load-more button. Voiding goes through a confirm
 * dialog whose listener asks IOBusiness to cancel the bill.
 */
package com.obbedor.wise.seller.activity.goods.io.in;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.IOBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 入库单详细
 */
public class IOInDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private String logTag = "IOInDetailActivity";

	BorrowInService stateService = null;
	IOBusiness ioService = null;

	/**
	 * Each entry maps a product's JSON keys to display strings, built in fillDetail; showNextPage
	 * reads it by index, so its order is the row order on screen.
	 */
	public List productList = new ArrayList();// 商品列表

	private TitleBarView titleBar = null;

    List itemViews = null;

	String ioId = "";

	JSONObject detailJson = null;

	/**
	 * When true, the next successful account-set state answer in handle leads to jumpToIoList
	 * instead of only storing the state; any failed response resets it.
	 */
	private boolean deleting = false;// 是否在删除生成单据

	/**
	 * Controls whether the load-more button is visible; showNextPage recomputes it on every call.
	 */
	public boolean hasMore = false;
	LinearLayout productContainer = null;
	/**
	 * Number of pages already shown; it stays 0 until fillDetail shows the first page.
	 */
	int pageIndex = 0;
	String pendingText = "";

	/**
	 * The services must exist before the two queries run, and productContainer is emptied before
	 * any row is added. The delete button is wired or hidden here by permission alone; fillDetail
	 * later hides it unless the bill state allows voiding.
	 */
	private void initView() {
		stateService = new BorrowInService(this);
		ioService = new IOBusiness(this);

		productContainer = ((LinearLayout) this.findViewById(R.id.listView));

		itemViews = new ArrayList();
		productContainer.removeAllViews();

		this.findViewById(R.id.load_more).setOnClickListener(this);

		querySOBState();// 获取帐套状态

		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("入库单详细");

		// CanOperate is optional in the intent; when it is absent the screen treats the bill as
		// operable.
		boolean canOperate = true;
		if(getIntent().hasExtra("CanOperate")){
			canOperate = getIntent().getBooleanExtra("CanOperate",true);
		}
		if(canOperate){
			if(PermissionUtil.hasPermission(inMenuId, PermissionUtil.PRINT_PERMISSION)){
				titleBar.addRightButton(R.drawable.title_preview_btn,new PrintPreviewListener(this),"打印预览");
			}
		}

		ioId = this.getIntent().getStringExtra("IOId");

		// A JSONException here is only printed, and initView goes on to set up the delete button.
		try {
			ioService.queryIODetail("1",ioId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(PermissionUtil.hasPermission(inMenuId, PermissionUtil.DELETE_PERMISSION)){
			this.findViewById(R.id.delete_io).setOnClickListener(this);
		}else{
			this.findViewById(R.id.delete_io).setVisibility(View.GONE);
		}
	}

	private void updateLoadMoreButton() {
		if (hasMore)
			this.findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		else
			this.findViewById(R.id.load_more).setVisibility(View.GONE);
	}

	/**
	 * Shows the next 15 products by raising pageIndex and drawing rows from (pageIndex - 1) * 15
	 * up to the clamped end. With 40 products, page 1 draws rows 0–14 and page 2 rows 15–29. Page
	 * 3 computes 45, clamps it to 40, draws rows 30–39 and clears hasMore. With no products,
	 * nothing is drawn and the button is hidden.
	 */
	private void showNextPage() {
		pageIndex++;

		int s = pageIndex * 15;

		int all = productList.size();

		// An end equal to the list size also counts as the last page, so with exactly 30 products
		// page 2 already hides the button.
		if (all <= s) {
			s = all;
			hasMore = false;
		} else {
			hasMore = true;
		}
		updateLoadMoreButton();

		for (int i = (pageIndex - 1) * 15; i < s; i++) {

			View productItemView = this.getLayoutInflater().inflate(
					R.layout.io_in_detail_product_list_item, null);// 加载商品子项

			itemViews.add(productItemView);

			Map map = (Map) productList.get(i);

			// Only the first row of the whole bill hides its divider; the first rows of later
			// pages keep it, because i counts from the start of the list.
			if(i == 0)
				productItemView.findViewById(R.id.top_line).setVisibility(View.GONE);
			else
				productItemView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);

			TextView tx = (TextView) productItemView
					.findViewById(R.id.productName);
			tx.setText(String.valueOf(map.get(IOKeys.PRODUCT_NAME)));

			TextView productName = (TextView) productItemView.findViewById(R.id.product_id);
			String productId = map.get(IOKeys.PRODUCT_ID).toString();
			productName.setText(productId);

			TextView saleCount = (TextView) productItemView.findViewById(R.id.iocount);
			double v = StringUtils.toDouble(map.get(IOKeys.IO_COUNT).toString());
			String count = map.get(IOKeys.IO_COUNT).toString();
			// The count is reformatted from its double value only when the row's format flag is
			// "1"; otherwise the server string is shown as is. The unit name follows it, or
			// nothing if the unit is null.
			if(map.get(IOKeys.COUNT_FORMAT_FLAG).equals("1")) {
				count = StringUtils.toDisplayString(v);
			}
			saleCount.setText(count + StringUtils.emptyIfNull((String) map.get(IOKeys.UNIT_NAME))); //商品数量

			// A non-empty PTId marks the row as a package; it shows the package badge and changes
			// what a click opens.
			String ptId = PermissionUtil.getMapValue(map,"PTId");

			if (StringUtils.isNotEmpty(ptId)) {
				productItemView.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			}else{
				productItemView.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}


			// The listener keeps this row's map and ids, so each click opens the row it was built
			// for.
			productItemView.findViewById(R.id.item_main).setOnClickListener(new ProductItemClickListener(this,ptId,map,productId));

			productContainer.addView(productItemView);
		}
	}

	/**
	 * Expects the response data to hold a DATA object with the product list and the bill fields; a
	 * missing required key throws JSONException, which handle only prints.
	 */
	public void fillDetail(ServerResponse sr) throws JSONException {
		detailJson = sr.getData().getJSONObject(
				ServerResponse.DATA);
		JSONArray products = detailJson.getJSONArray(IOKeys.PRODUCT_LIST);// 商品列表
		for (int i = 0; i < products.length(); i++) {
			JSONObject p = products.getJSONObject(i);
			Map map = new HashMap();
			for (Iterator it = p.keys(); it.hasNext();) {
				String key = it.next().toString();
				// Every value is stored as a display string, so later checks compare it against
				// strings such as "1".
				map.put(key, StringUtils.toDisplayString(p.get(key)));
			}
			// Rows are added after whatever productList already holds.
			productList.add(map);
		}

		((FormEditText)findViewById(R.id.ioNo)).setText(detailJson.getString(IOKeys.IO_NO));
		((FormEditText)findViewById(R.id.busiNo)).setText(detailJson.getString(IOKeys.BUSI_NO));
		String warehouseId = detailJson.getString(IOKeys.WAREHOUSE_ID);
		String state = detailJson.getString(IOKeys.IO_STATE);
		((FormEditCanRunText)findViewById(R.id.warehouse)).setText(PermissionUtil.getWarehouseName(detailJson.getString(IOKeys.WAREHOUSE_NAME), warehouseId));

		// The supplier row is shown only when a contact name is present and non-empty. Contact
		// type "1" relabels it as a customer, and any other type as a supplier.
		if(detailJson.has(IOKeys.CONTACT_NAME) && StringUtils.isNotEmpty(detailJson.getString(IOKeys.CONTACT_NAME))){
			((FormEditText)findViewById(R.id.supplier)).setText(detailJson.getString(IOKeys.CONTACT_NAME));
			if("1".equals(detailJson.getString(IOKeys.CONTACT_TYPE))){
				((FormEditText)findViewById(R.id.supplier)).setLabel("客户");
			}else{
				((FormEditText)findViewById(R.id.supplier)).setLabel("供应商");
			}

		}else {
			this.findViewById(R.id.supplier).setVisibility(View.GONE);
		}

		((FormEditText)findViewById(R.id.operUser)).setText(detailJson.getString(IOKeys.OPER_USER));
		((FormEditText)findViewById(R.id.busiDate)).setText(detailJson.getString(IOKeys.BUSI_DATE));
		((FormEditText)findViewById(R.id.createUser)).setText(detailJson.getString(IOKeys.CREATE_USER));
		((FormEditText)findViewById(R.id.createDate)).setText(detailJson.getString(IOKeys.CREATE_DATE));
		((EditText)findViewById(R.id.remark)).setText(StringUtils.emptyIfNull(detailJson.getString(IOKeys.REMARK)));

		boolean canOperate = true;
		if(getIntent().hasExtra("CanOperate")){
			canOperate = getIntent().getBooleanExtra("CanOperate",true);
		}

		// The bill can be voided only in state "0" and when the caller allows operating; otherwise
		// the button is hidden, even if initView wired it by permission.
		if("0".equals(state) && canOperate){
			this.findViewById(R.id.delete_io).setOnClickListener(this);
		}else {
			this.findViewById(R.id.delete_io).setVisibility(View.GONE);

		}

		// Draws the first page, which moves pageIndex from 0 to 1.
		showNextPage();
	}

	/**
	 * Stores the returned account-set state, then opens the IO_ACTION screen for this bill only if
	 * canChangeStore, called with false, accepts it.
	 */
	public void jumpToIoList(ServerResponse sr) throws JSONException {
		state = sr.getData().getInt(ServerResponse.DATA);

		if (canChangeStore(this, false)) {
			Intent it = new Intent();
			it.setAction(IntentActions.IO_ACTION);

			it.putExtra("IOId",ioId);

			startActivity(it);
		}
	}
	
	@Override
	public void handle(Object srObj, MessageType messageType) {

		try {
			if (srObj instanceof ServerResponse) {
				ServerResponse sr = (ServerResponse) srObj;

				// Only answers flagged as successful are dispatched by action; any other answer
				// shows its server message in a dialog.
				if (sr.getData().getBoolean(
						ServerResponse.IS_SUCCESS)) {

					if (IOBusiness.ACTION_IO_DETAIL.equals(sr.getAction())) { // 入出库详细
						fillDetail(sr);
					} else if (BorrowInService.ACTION_QUERY_SOB_STATE.equals(sr.getAction())) { // 帐套状态查询

						if (deleting) {
							jumpToIoList(sr);

							deleting = false;
						} else {
							// Outside a delete, the answer is only stored in the inherited state
							// field.
							state = sr.getData().getInt(ServerResponse.DATA);
						}
					} else if (IOBusiness.ACTION_IO_VOID.equals(sr.getAction())) { // 作废

						this.sendMessageToActivity(sr.getData().getString(ServerResponse.MESSAGE),
								MessageType.SHOW_DIALOG);

						// After a successful void the button is hidden, so the bill cannot be
						// voided a second time from this screen.
						this.findViewById(R.id.delete_io).setVisibility(View.GONE);

						// Raises the static reload flag on BaseTabListActivity, which is shared
						// across screens.
						BaseTabListActivity.needReload = true;
					}

				} else {
					this.sendMessageToActivity(sr.getData().getString(ServerResponse.MESSAGE),
							MessageType.SHOW_DIALOG);

					deleting = false;
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.load_more:
			showNextPage();
			break;
		case R.id.delete_io:
			// The confirm dialog appears only when canChangeStore allows it; nothing is sent until
			// the user confirms.
			if (canChangeStore()) {
				confirm("确定要作废这条单据么？",new DeleteConfirmListener(this));

			}

			break;

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.io_in_detail);

		initView();
	}

	/** "打印预览" of the in bill. */
	static class PrintPreviewListener implements View.OnClickListener {
		/**
		 * Opens the print preview for this bill, with Status "IOIn" and the bill id as BillKey.
		 */
		final IOInDetailActivity a;

		PrintPreviewListener(IOInDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.PRINT_PREVIEW);
			intent.putExtra("Status", "IOIn");
			intent.putExtra("BillKey", a.ioId);
			a.startActivity(intent);
		}
	}

	/** A product row of the in bill: opens its detail (a package row shows its products). */
	static class ProductItemClickListener implements View.OnClickListener {
		final IOInDetailActivity a;
		final String ptId;
		final Map item;
		final String productId;

		ProductItemClickListener(IOInDetailActivity a, String ptId, Map item, String productId) {
			this.a = a;
			this.ptId = ptId;
			this.item = item;
			this.productId = productId;
		}

		public void onClick(View v) {
			Intent intent;
			// Package rows open the package screen in detail mode, with the name and package
			// detail taken from the row map. Other rows open the product detail screen with this
			// bill, type "1", the product id and the detail id.
			if (StringUtils.isNotEmpty(ptId)) {
				intent = new Intent(IntentActions.IN_PRODUCT_PACKAGE_EDIT);
				intent.putExtra("IsDetail", true);
				intent.putExtra("ProductName", PermissionUtil.getMapValue(item, IOKeys.PRODUCT_NAME));
				intent.putExtra("PackageDetail", PermissionUtil.getMapValue(item, "PackageDetail"));
			} else {
				intent = new Intent(IntentActions.IO_DETAIL_PRODUCT);
				intent.putExtra("BillId", a.ioId);
				intent.putExtra("Type", "1");
				intent.putExtra("ProductId", productId);
				intent.putExtra("BusiDetailId", PermissionUtil.getMapValue(item, IOKeys.DETAIL_ID));
			}
			a.startActivity(intent);
		}
	}

	/** OK of "确定要作废这条单据么？": voids the in bill. */
	static class DeleteConfirmListener implements DialogInterface.OnClickListener {
		final IOInDetailActivity a;

		DeleteConfirmListener(IOInDetailActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Dismisses the dialog before sending the void request for this bill.
			dialog.dismiss();
			a.ioService.cancelIOIn(a.ioId);
		}
	}
}
