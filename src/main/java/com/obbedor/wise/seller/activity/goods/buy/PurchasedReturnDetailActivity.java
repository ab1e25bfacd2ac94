/*
 * Shows one purchase return bill read-only. initViews checks the view permission, sets up the
 * title bar buttons and requests the bill named by the "ReturnId" extra. handle routes the server
 * answers and passes the detail to fillDetail. fillDetail copies the product rows into productList
 * as text maps, fills the header fields, then draws the first page; loadNextPage adds 15 more rows
 * on each load_more click. returnDetail, returnId, realTimeIo and isOpenTaxRate are shared with
 * the nested listeners, which print, share, open one product line or void the bill.
 */
package com.obbedor.wise.seller.activity.goods.buy;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedReturnDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private String logTag = "PurchasedReturnDetailActivity";
	BorrowInService buyReturnManager = null;
	/**
	 * One map per product line, keyed as in the server JSON with values as text; filled by
	 * fillDetail and read page by page by loadNextPage.
	 */
	public List productList = new ArrayList();
	private TitleBarView titleBar = null;

	/**
	 * Every inflated row view, in display order; it is only appended to.
	 */
	List productViews = null;
	JSONObject returnJson = null;

	String returnId = "";

	String isOpenTaxRate = "";
	private boolean canOperate = true;
	
	/**
	 * The whole detail object from the server; it stays null until fillDetail runs, which the
	 * print and share listeners check.
	 */
	JSONObject returnDetail = null;
	String supplierName = "";
	String contactName = "";
	
	String billNo = "";
	
	/**
	 * Set by loadNextPage: true while productList holds rows beyond the current page, and it
	 * drives the load_more button.
	 */
	public boolean hasMorePages = false;
	LinearLayout productListLayout = null;
	
	/**
	 * Number of 15-row pages drawn so far; 0 before the first call to loadNextPage.
	 */
	int pageIndex = 0;
	
	/**
	 * Read from the detail and passed on as IsOpenIO when a product line is opened.
	 */
	int realTimeIo = 0; //是否实时出入库 (IsRealTimeIO)
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.purchased_return_detail);

		initViews();
	}

	private void initViews() {
		// Without view permission the screen closes at once, and the return skips all setup, so no
		// request is sent.
		if(!PermissionUtil.hasPermission(buyReturnMenuId,PermissionUtil.PERM_VIEW)){
			ToastUtil.showToast(baseContext, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			this.finish();
			return;
		}
		if(2 ==PermissionUtil.getWarehouseMode()){
			findViewById(R.id.warehouse).setVisibility(View.GONE);
		}

		productListLayout = (LinearLayout)findViewById(R.id.listView);
		productViews = new ArrayList();
		productListLayout.removeAllViews();
		
		findViewById(R.id.load_more).setOnClickListener(this);
		querySOBState();
		// Defaults to true when the caller sends no CanOperate extra; when false, print, share and
		// void are all left off.
		canOperate = getIntent().getBooleanExtra("CanOperate",true);
		buyReturnManager = new BorrowInService(this);
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("进货退货详细");

		if(canOperate) {
			if(PermissionUtil.hasPermission(buyReturnMenuId,PermissionUtil.PERM_PRINT)) {
				titleBar.addRightButton(R.drawable.title_preview_btn,
						new PrintButtonListener(this), "打印");
			}
			if(PermissionUtil.hasPermission(buyReturnMenuId,PermissionUtil.PERM_SHARE)) {
				titleBar.addSecondRightButton(R.drawable.title_share_btn,
						new ShareButtonListener(this), "分享");
			}
			// With canOperate set, the void button is hidden here when the cancel permission is
			// lacking; fillDetail later decides again from the bill state.
			if(!PermissionUtil.hasPermission(buyReturnMenuId,PermissionUtil.PERM_CANCEL)) {
				findViewById(R.id.delete_buy).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.delete_buy).setVisibility(View.GONE);
		}

		returnId = getIntent().getStringExtra("ReturnId");

		// The answer comes back through handle as ACT_QUERY_BUY_RETURN_DETAIL; a JSON error while
		// building the request is only printed, which leaves the screen empty.
		try {
			buyReturnManager.queryBuyReturnDetail(returnId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updateLoadMoreVisibility(){
		if(hasMorePages){
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.load_more).setVisibility(View.GONE);
		}
	}
	
	// Adds the next page of 15 products to the list
	private void loadNextPage(){
		// Pages cover rows [(pageIndex-1)*15, pageIndex*15). With 32 rows, page 1 draws 0 to 14,
		// page 2 draws 15 to 29, and page 3 clamps endIndex to 32, draws 30 and 31, and clears
		// hasMorePages.
		pageIndex++;
		
		int endIndex = pageIndex * 15;
		int size = productList.size();
		// Using <= means an exact multiple ends paging: with 30 rows, page 2 gives endIndex 30, so
		// no button is left for an empty page. With no rows at all, endIndex becomes 0 and the
		// loop draws nothing.
		if(size <= endIndex){
			hasMorePages = false;
			endIndex = size;
		}else
			hasMorePages = true;
		
		updateLoadMoreVisibility();
		for(int i=(pageIndex-1)*15;i<endIndex;i++){
			View view = getLayoutInflater().inflate(
					R.layout.bill_product_list_item, null);
			productViews.add(view);

			final Map map = (Map) productList.get(i);

			// Only the very first row of the whole list hides its top line; rows that start later
			// pages keep theirs.
			if(i==0) {
				view.findViewById(R.id.top_line).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}

			((TextView) view.findViewById(R.id.productName)).setText(String.valueOf(map.get(
					ProductKeys.PRODUCT_NAME)));
			TextView productId = ((TextView) view.findViewById(R.id.product_id));

			final String productIdStr = map.get(ProductKeys.PRODUCT_ID)
					.toString();
			productId.setText(productIdStr);

			TextView totalAmt = ((TextView) view.findViewById(R.id.totalAmt));
			totalAmt.setText(StringUtils.formatMoney(map.get(BorrowKeys.TOTAL_AMT)
					.toString()));

			TextView price = ((TextView) view.findViewById(R.id.price));
			price.setText(StringUtils.formatMoney(map.get(BorrowKeys.PRICE)
					.toString()));

			TextView count = ((TextView) view.findViewById(R.id.count));
			double countPr = StringUtils.toDouble(map.get(BorrowKeys.COUNT).toString())
					;
			String countS = map.get(BorrowKeys.COUNT).toString();
			// Decimal products have their count reformatted through a double; others show the
			// count text as received. The unit name, or nothing, is appended.
			if(map.get(BorrowKeys.IS_DECIMAL).equals("1")) {
				countS = StringUtils.formatCount(Double.valueOf(countPr));
			}
			count.setText(countS + 
					StringUtils.nullToEmpty((String)map.get(ProductKeys.UNIT_NAME)));
			
			// The listener keeps this row's map so that the product screen can be given its
			// BusiDetailId.
			view.findViewById(R.id.item_main).setOnClickListener(
					new ProductItemClickListener(this, productIdStr, map));
			
			productListLayout.addView(view);
		}
	}

	/**
	 * Fills the screen from a successful detail answer. Each product object becomes a map from its
	 * keys to StringUtils.toText values and is appended to productList. The header fields are set
	 * next, then the first page is drawn. A missing required key throws JSONException, which
	 * handle catches, leaving the later fields unset.
	 */
	public void fillDetail(ServerResponse serverResponse) throws JSONException {
		returnDetail = serverResponse.getData().getJSONObject(ServerResponse.KEY_DATA);

		realTimeIo = returnDetail.getInt("IsRealTimeIO");

		JSONArray list = returnDetail.getJSONArray(BorrowKeys.PRODUCT_LIST);
		for (int i = 0; i < list.length(); i++) {
			JSONObject receiveProduct = list.getJSONObject(i);
			Map map = new HashMap();
			Iterator<String> keys = receiveProduct.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, StringUtils
						.toText(receiveProduct.get(key)));
			}
			productList.add(map);
		}
		
		billNo = returnDetail.getString(BorrowKeys.BILL_NO);
		((FormEditText) findViewById(R.id.billNo)).setText(billNo);

		// The purchase number field is made visible only when the key exists and is not empty;
		// otherwise it keeps its layout visibility.
		if(returnDetail.has(BorrowKeys.BUY_NO) && StringUtils.isNotEmpty(returnDetail.getString(BorrowKeys.BUY_NO))){
			((FormEditText) findViewById(R.id.buyNo)).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.buyNo)).setText(returnDetail.getString(BorrowKeys.BUY_NO));
		}
		((FormEditCanRunText) findViewById(R.id.warehouse))
				.setText(PermissionUtil.formatWarehouseName(returnDetail.getString("WarehouseBranchName")
						,returnDetail.getString(BorrowKeys.WAREHOUSE_NAME)));

		supplierName = returnDetail.getString(BorrowKeys.SUPPLIER_NAME);
		contactName = returnDetail.getString(BorrowKeys.CONTACT_NAME);
		((FormEditText) findViewById(R.id.supplier)).setText(supplierName);

		((FormEditText) findViewById(R.id.totalAmt)).setText(returnDetail.getString(BorrowKeys.TOTAL_AMT));
		
		// isOpenTaxRate stays empty when the key is absent, which selects the first branch below.
		if(returnDetail.has("IsOpenTaxRate"))
			isOpenTaxRate = returnDetail.getString("IsOpenTaxRate");
		
		// A missing tax key counts as "0". With no flag, tax shows only when nonzero. With a flag
		// present, it shows when the flag is "1" or the tax is nonzero: flag "1" with tax "0"
		// shows "0", while flag "0" with tax "0" hides it.
		String taxAmt = (returnDetail.has(BorrowKeys.TAX_AMT)?returnDetail.getString(BorrowKeys.TAX_AMT):"0");
		if(StringUtils.isEmpty(isOpenTaxRate)){
			if(StringUtils.isNotEmpty(taxAmt)&&StringUtils.toDouble(taxAmt)!=0){
				((FormEditText) findViewById(R.id.taxAmt)).setText(taxAmt);
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}else {
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		} else {
			if("1".equals(isOpenTaxRate)|| 0!=StringUtils.toDouble(taxAmt)) {
				((FormEditText) findViewById(R.id.taxAmt)).setText(taxAmt);
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			} else {
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		}
		
		// A missing other-fee key becomes an empty string before formatFee.
		String otherAmt = returnDetail.has(BorrowKeys.OTHER_AMT) ? returnDetail.getString(BorrowKeys.OTHER_AMT) : "";
		
		((FormEditText) findViewById(R.id.otherFee)).setText(StringUtils.formatFee(otherAmt));
		
		((FormEditText) findViewById(R.id.fareceAmt)).setText(returnDetail.getString(BorrowKeys.RECEIVABLE_AMT));
		((FormEditText) findViewById(R.id.realAmt)).setText(returnDetail.getString(BorrowKeys.REAL_AMT));

		((FormEditText) findViewById(R.id.busiDate)).setText(returnDetail.getString(BorrowKeys.BUSI_DATE)
				.substring(0, 10));

		((FormEditText) findViewById(R.id.account)).setText(returnDetail.getString(BorrowKeys.ACCOUNT_NAME));
		((FormEditText) findViewById(R.id.operUser)).setText(returnDetail.getString(BorrowKeys.OPER_USER));
		((FormEditText) findViewById(R.id.createUser)).setText(returnDetail.getString(BorrowKeys.CREATE_USER));
		((FormEditText) findViewById(R.id.createDate)).setText(returnDetail.getString(BorrowKeys.CREATE_DATE));
		((EditText) findViewById(R.id.remark)).setText(StringUtils.nullToEmpty(returnDetail.getString(BorrowKeys.REMARK)));

		// Draws rows 0 to 14. It must come after the loop above has filled productList.
		loadNextPage();

		//是否作废
		if("0".equals(returnDetail.getString(BorrowKeys.BILL_STATE))){
			// The void button is shown and wired only when the bill state is "0", the caller sent
			// no ReceivePay extra, canOperate holds and the cancel permission exists; every other
			// case hides it. The click listener is attached only here.
			if (!getIntent().hasExtra("ReceivePay") && canOperate) {
				if(PermissionUtil.hasPermission(buyReturnMenuId,PermissionUtil.PERM_CANCEL)) {
					findViewById(R.id.delete_buy).setOnClickListener(this);
					findViewById(R.id.delete_buy).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.delete_buy).setVisibility(View.GONE);
				}
			} else {
				findViewById(R.id.delete_buy).setVisibility(View.GONE);
			}
		}else{
			findViewById(R.id.delete_buy).setVisibility(View.GONE);
		}
	}

	/**
	 * A successful answer is routed by its action: the detail fills the screen, the SOB state is
	 * stored in state, and a void result shows its message and hides the void button. A failed
	 * answer shows its message as a dialog. Any JSON error is only printed.
	 */
	@Override
	public void handle(Object event, MessageType messageType) {
		try {
			if (event instanceof ServerResponse) {
				ServerResponse serverResponse = (ServerResponse) event;

				if (serverResponse.getData().getBoolean(
						ServerResponse.KEY_SUCCESS)) {

					if (BorrowInService.ACT_QUERY_BUY_RETURN_DETAIL
							.equals(serverResponse.getAction())) {
						fillDetail(serverResponse);
					} else if (BorrowInService.ACT_QUERY_SOB_STATE
							.equals(serverResponse.getAction())) {
						state = serverResponse.getData().getInt(
								ServerResponse.KEY_DATA);
					} else if ("ACT_BuyReturn_WriteBackBuyReturn".equals(serverResponse.getAction())){
						ToastUtil.showToast(this,serverResponse.getData().getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG);
						findViewById(R.id.delete_buy).setVisibility(View.GONE);
					}
				} else {
					sendMessageToActivity(
							serverResponse.getData().getString(
									ServerResponse.KEY_MESSAGE),
							MessageType.SHOW_DIALOG);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_btn:
			Button moreBtn = (Button)findViewById(R.id.more_btn);
			LinearLayout moreInfo= (LinearLayout)findViewById(R.id.more_info);
			moreInfo.setVisibility(View.VISIBLE);
			moreBtn.setVisibility(View.GONE);
			break;
		case R.id.load_more:
			loadNextPage();
			break;
		case R.id.delete_buy: //作废
			// canChangeStore is checked first; the confirm dialog, and through it the void
			// request, follows only when it returns true.
			if(canChangeStore())
				confirm("确定要作废这条单据么？", new CancelBillConfirmListener(this));
			break;
		default:
			break;
		}

	}

	/** 打印: opens the print preview of this purchase return (bill type 4). */
	static class PrintButtonListener implements View.OnClickListener {
		private final PurchasedReturnDetailActivity activity;

		PrintButtonListener(PurchasedReturnDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Ignores taps until the detail answer has arrived, because printBill is given the
			// detail object.
			if (activity.returnDetail == null)
				return;
			PermissionUtil.printBill(activity, "4", activity.returnDetail);
		}
	}

	/** 分享: shares this purchase return as text. */
	static class ShareButtonListener implements View.OnClickListener {
		private final PurchasedReturnDetailActivity activity;

		ShareButtonListener(PurchasedReturnDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// As with printing, nothing happens until returnDetail is set.
			if (activity.returnDetail == null)
				return;
			PermissionUtil.shareBill(activity, "4", activity.returnDetail);
		}
	}

	/** Opens one returned product line read-only. */
	static class ProductItemClickListener implements View.OnClickListener {
		private final PurchasedReturnDetailActivity activity;
		private final String productId;
		private final Map row;

		ProductItemClickListener(PurchasedReturnDetailActivity activity, String productId, Map row) {
			this.activity = activity;
			this.productId = productId;
			this.row = row;
		}

		@Override
		public void onClick(View v) {
			// Opens the product detail screen with this bill's id, the row's ids and the tax and
			// real-time flags read from the detail; the Type value "2" is passed as it stands.
			Intent intent = new Intent(IntentActions.PURCHASED_DETAIL_PRODUCT);
			intent.putExtra("BillId", activity.returnId);
			intent.putExtra("Type", "2");
			intent.putExtra("ProductId", productId);
			intent.putExtra("BusiDetailId", PermissionUtil.getMapValue(row, "BusiDetailId"));
			intent.putExtra("IsOpenIO", activity.realTimeIo);
			intent.putExtra("IsOpenTaxRate", activity.isOpenTaxRate);
			activity.startActivity(intent);
		}
	}

	/** "确定要作废这条单据么？" OK: voids this purchase return; the answer is ACT_BuyReturn_WriteBackBuyReturn. */
	static class CancelBillConfirmListener implements DialogInterface.OnClickListener {
		private final PurchasedReturnDetailActivity activity;

		CancelBillConfirmListener(PurchasedReturnDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// Sends the void request for this bill. The result arrives in handle, which hides
				// the void button on success; a JSON error here is only printed.
				activity.buyReturnManager.writeBackBuyReturn(activity.returnId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
