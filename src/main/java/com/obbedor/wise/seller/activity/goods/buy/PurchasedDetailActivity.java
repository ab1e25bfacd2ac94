/*
 * Shows one purchase bill read-only and lets the user print, share, copy or void it. init checks
 * the view permission, adds title-bar actions by permission and asks BorrowInService for the bill;
 * handle routes each successful answer by its action to bindDetail, to the state result or to the
 * void result. bindDetail turns each product's JSON into a map of string values in productList and
 * fills the form. It then calls showNextPage, which renders product rows 15 at a time; each click
 * on load_more appends the next page. The copy button sets pendingCopy and re-queries the state,
 * so that this state answer opens the copy screen instead of only being stored.
 */
package com.obbedor.wise.seller.activity.goods.buy;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.CommonItemView;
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

public class PurchasedDetailActivity extends BaseActivity implements View.OnClickListener {
	private String tagName = "PurchasedModifyActivity";
	BorrowInService buyService = null;
	/**
	 * Holds one Map per product, filled by bindDetail with every JSON value already turned into a
	 * string; showNextPage reads it by index.
	 */
	public List productList = new ArrayList(); //商品列表
	private TitleBarView titleBar = null;
	/**
	 * Collects every inflated product row, in the order the rows were added to productListView.
	 */
	List itemViews = null; //商品列表的view
	JSONObject buyDetail = null;
	String buyId = "";
	/**
	 * Read from the "CanOperate" extra; when false, no title-bar actions are added and the void
	 * button stays hidden.
	 */
	boolean canOperate = true; //是否能操作
	JSONObject buyInfo = null;
	String supplierName = "";
	String supplierId = "";
	String buyNo=""; //进货单号
	/**
	 * Set only by the copy button and cleared once the state answer has opened the copy or any
	 * request fails, so an ordinary state answer just stores state.
	 */
	boolean pendingCopy = false;//查询状态后是否打开复制新增
	public boolean hasMore = false;//是否还有更多商品
	LinearLayout productListView = null;//商品列表
	/**
	 * Counts the pages already rendered; showNextPage increments it before computing the slice, so
	 * its first call renders page 1.
	 */
	int pageIndex = 0; //页码
	String taxRateOpen = ""; //是否开启了税率
	int realTimeIO = 0;//是否实时出入库
	/**
	 * The value "2" suppresses the per-row return badges in showNextPage and shows the bill-level
	 * all-returned icon instead.
	 */
	String returnState = "";//退货状态

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchased_detail);

		init();
	}

	/**
	 * 初始化页面信息。<br>
	 * 包括：所有事件的绑定等等
	 */
	private void init() {
		//判断权限，如果没有查看权限的跳出当前页面
		if (!PermissionUtil.hasMenuPermission(buyMenuId,PermissionUtil.PERM_VIEW)) {
			// Without the view permission the activity shows a toast and finishes before any view
			// is bound or any request is sent.
			com.obbedor.app.core.common.ToastUtil.showToast(PurchasedDetailActivity.this,
					getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			this.finish();
			return;
		}
		// Version type 2 hides the warehouse row; bindDetail still writes its text.
		if (PermissionUtil.getVersionType() == 2){
			findViewById(R.id.warehouse).setVisibility(View.GONE);
		}
		
		productListView = (LinearLayout) findViewById(R.id.listView);
		itemViews = new ArrayList();
		productListView.removeAllViews();
		findViewById(R.id.load_more).setOnClickListener(this);
		
		// Sent while pendingCopy is false, so its answer only stores state in handle.
		querySOBState();
		
		// Defaults to true when the extra is absent.
		canOperate = getIntent().getBooleanExtra("CanOperate", true);

		buyService = new BorrowInService(this);

		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("进货详细");

		// Each title-bar button is added only with its matching permission; the void button is
		// hidden here and shown again only by bindDetail once the bill state is known.
		if(canOperate) //可以操作
		{
			if(PermissionUtil.hasMenuPermission(buyMenuId, PermissionUtil.PERM_PRINT))
				titleBar.setRightFirstButton(R.drawable.title_preview_btn, new PurchasedDetailPrintListener(this), "打印");
			if(PermissionUtil.hasMenuPermission(buyMenuId,PermissionUtil.PERM_SHARE))
				titleBar.setRightSecondButton(R.drawable.title_share_btn,new PurchasedDetailShareListener(this),"分享");
			if(PermissionUtil.hasMenuPermission(buyMenuId, PermissionUtil.PERM_ADD))
				titleBar.setRightThirdButton(R.drawable.title_copy_btn,new PurchasedDetailCopyListener(this),"复制新增");
			if(!PermissionUtil.hasMenuPermission(buyMenuId, PermissionUtil.PERM_DELETE))
				findViewById(R.id.delete_buy).setVisibility(View.GONE);
		}else //不可以操作
			findViewById(R.id.delete_buy).setVisibility(View.GONE);

		// The answer is routed by handle to bindDetail; a JSONException while building the request
		// is only printed and the form stays empty.
		buyId = getIntent().getStringExtra("BuyId");
		try {
			buyService.queryBuyDetail(buyId, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 刷新加载更多显示
	 */
	private void refreshLoadMore() {
		// hasMore is set by showNextPage immediately before this call.
		if(hasMore){
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(R.id.load_more).setVisibility(View.GONE);
		}
	}

	/**
	 * 生成商品列表
	 */
	private void showNextPage(){
        //显示下一页功能
        int pageSize = 15;
        // Example with 40 products: the first call gives start 0 and end 15 with hasMore true; the
        // third gives start 30, and since 40 <= 45, end becomes 40 and hasMore false, which hides
        // load_more.
        pageIndex++;
        int start = (pageIndex -1) * pageSize;
        final int pageCount = productList.size();
        int end = 0;
        // At an exact boundary, such as 30 products, the second page already sets hasMore false
        // (30 <= 15 + 15), so no empty third page is offered.
        if(pageCount <= start + pageSize){
            hasMore = false;
            end = pageCount;
        }
        else{
            hasMore = true;
            end = start + pageSize;
        }
        refreshLoadMore();

        // Rows are appended after those already shown, continuing from the start of the current
        // page.
        for (int i = (pageIndex - 1) * 15; i < end; i++) {
            View item = getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
            itemViews.add(item);
            // Only the first product overall hides its top divider; the first row of later pages
            // keeps it.
            Map m = (Map) productList.get(i);
            
            //第一项隐藏顶部分隔线
            if(i == 0)
            	item.findViewById(R.id.top_line).setVisibility(View.GONE);
            else
            	item.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			
			((TextView) item.findViewById(R.id.productName)).setText(m.get(ProductKeys.PRODUCT_NAME)+""); //名称
			
			TextView productIdText = (TextView) item.findViewById(R.id.product_id);
			// The id string is both displayed and handed to the row's click listener.
			String productIdStr = m.get(ProductKeys.PRODUCT_ID).toString();
			productIdText.setText(productIdStr);	//id
			((TextView) item.findViewById(R.id.totalAmt)).setText(StringUtils.formatAmount(m.get(BorrowKeys.TOTAL_AMT).toString())); //金额
			((TextView) item.findViewById(R.id.price)).setText(StringUtils.formatAmount(m.get(BorrowKeys.PRICE).toString())); //单价
			// The parsed count is used for the return comparison; the raw string is kept for
			// display unless formatting is requested.
			double pCount = StringUtils.parseDouble(m.get(BorrowKeys.COUNT).toString());
			double noReturnCount = pCount;//默认没退货
			String count = m.get(BorrowKeys.COUNT).toString();
			// Only a flag of "1" formats the count through StringUtils.formatCount; any other
			// value shows the server string.
			if(m.get(BorrowKeys.FORMAT_COUNT_FLAG).equals("1")){
				count = StringUtils.formatCount(pCount);
			}
			// Without NOT_RETURN_COUNT, noReturnCount equals the count, so no badge is shown.
			if(m.containsKey(BorrowKeys.NOT_RETURN_COUNT)){
				noReturnCount = StringUtils.parseDouble(m.get(BorrowKeys.NOT_RETURN_COUNT).toString());
			}
			
			ImageView stateView = ((ImageView) item.findViewById(R.id.state_img));
			// Example: count 10 with 4 not returned shows the partial badge, 0 not returned shows
			// the all-returned badge, and 10 shows none; a bill returnState of "2" suppresses
			// both.
			if(noReturnCount != 0 && noReturnCount < pCount && !"2".equals(returnState)){ //部分退货
				stateView.setImageResource(R.drawable.has_return_icon);
				stateView.setVisibility(View.VISIBLE);
			}else if(noReturnCount == 0 && !"2".equals(returnState)){ //全部退货
				stateView.setImageResource(R.drawable.all_return_icon);
				stateView.setVisibility(View.VISIBLE);
			}else {
				item.findViewById(R.id.state_img).setVisibility(View.GONE);
			}
			((TextView) item.findViewById(R.id.count)).setText(count + StringUtils.nullToEmpty((String)m.get(ProductKeys.UNIT_NAME))); //数量
			
			// The listener keeps this row's map and id so it can open the product-line screen.
			item.findViewById(R.id.item_main).setOnClickListener(new PurchasedDetailItemClickListener(this, m, productIdStr));
			productListView.addView(item);
		}
	}

	/**
	 * 绑定进货单详细
	 * @param response
	 * @throws JSONException
	 */
	public void bindDetail(ServerResponse response) throws JSONException {
		// Stored in a field because the print and share listeners read it and do nothing while it
		// is still null.
		buyInfo = response.getData().getJSONObject(ServerResponse.KEY_DATA);
		realTimeIO = buyInfo.getInt("IsRealTimeIO"); //是否开启出入库
		JSONArray products = buyInfo.getJSONArray(BorrowKeys.PRODUCT_LIST);
		// Products are appended to productList; each value goes through StringUtils.toStringValue,
		// so rows read only strings.
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			Map pMap = new HashMap();
			Iterator it = product.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				pMap.put(key, StringUtils.toStringValue(product.get(key)));
			}
			productList.add(pMap);
		}
		// Kept in buyNo as well as written to the form.
		buyNo = buyInfo.getString(BorrowKeys.BUY_NO);
		((FormEditText) findViewById(R.id.buyNo)).setText(buyInfo.getString(BorrowKeys.BUY_NO));
		((FormEditCanRunText) findViewById(R.id.warehouse)).setText(PermissionUtil.formatWarehouseName(buyInfo.getString("WarehouseBranchName"),buyInfo.getString(BorrowKeys.WAREHOUSE_NAME)));
		supplierName = buyInfo.getString(BorrowKeys.SUPPLIER_NAME);
		supplierId = buyInfo.getString(BorrowKeys.SUPPLIER_ID);
		((FormEditText) findViewById(R.id.supplier)).setText(supplierName);
		((FormEditText) findViewById(R.id.totalAmt)).setText(buyInfo.getString(BorrowKeys.TOTAL_AMT));
		//"是否开启税率"字段
		if(buyInfo.has("IsOpenTaxRate")){
			taxRateOpen = buyInfo.getString("IsOpenTaxRate");
		}
		//税额字段
		String taxAmt = "";
		// A missing TAX_AMT is treated as "0".
		if(buyInfo.has(BorrowKeys.TAX_AMT)){
			taxAmt = buyInfo.getString(BorrowKeys.TAX_AMT);
		}else{
			taxAmt = "0";
		}
		// Without the tax-rate flag the tax row appears only for non-zero tax; with the flag it
		// appears when the flag is "1" or the tax is non-zero, so flag "0" with tax 12.5 still
		// shows it.
		if(StringUtils.isEmpty(taxRateOpen)){
			if(StringUtils.isNotEmpty(taxAmt) && StringUtils.parseDouble(taxAmt) != 0){
				((FormEditText) findViewById(R.id.taxAmt)).setText(taxAmt);
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}else {
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		}else{
			if("1".equals(taxRateOpen) || 0 != StringUtils.parseDouble(taxAmt)){
				((FormEditText) findViewById(R.id.taxAmt)).setText(taxAmt);
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}else {
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		}

		//其他费用字段
		String otherFee = "";
		if(buyInfo.has(BorrowKeys.OTHER_FEE)){
			otherFee = buyInfo.getString(BorrowKeys.OTHER_FEE);
		}
        ((FormEditText) findViewById(R.id.otherFee)).setText(StringUtils.formatOptionalAmount(otherFee));
		((FormEditText) findViewById(R.id.fareceAmt)).setText(buyInfo.getString(BorrowKeys.FARECE_AMT));
		((FormEditText) findViewById(R.id.realAmt)).setText(buyInfo.getString(BorrowKeys.REAL_AMT));
		((FormEditText) findViewById(R.id.busiDate)).setText(buyInfo.getString(BorrowKeys.BUSI_DATE).substring(0,10));
		((FormEditText) findViewById(R.id.account)).setText(buyInfo.getString(BorrowKeys.ACCOUNT_NAME));
		((FormEditText) findViewById(R.id.operUser)).setText(buyInfo.getString(BorrowKeys.OPER_USER));
		((FormEditText) findViewById(R.id.createUser)).setText(buyInfo.getString(BorrowKeys.CREATE_USER));
		((FormEditText) findViewById(R.id.createDate)).setText(buyInfo.getString(BorrowKeys.CREATE_DATE));
		((EditText) findViewById(R.id.remark)).setText(StringUtils.nullToEmpty(buyInfo.getString(BorrowKeys.REMARK)));
		
		// Void needs all four: bill state "0", no ReceivePay extra, canOperate and the delete
		// permission; the click listener is bound only here, so the button does nothing before the
		// bill has loaded.
		if("0".equals(buyInfo.getString(BorrowKeys.BUY_STATE)) && 
				!getIntent().hasExtra("ReceivePay") &&
				canOperate &&
				PermissionUtil.hasMenuPermission(buyMenuId, PermissionUtil.PERM_DELETE))
		{
			findViewById(R.id.delete_buy).setOnClickListener(this);
			findViewById(R.id.delete_buy).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.delete_buy).setVisibility(View.GONE);
		}
		
		// returnState must be set before showNextPage, because the row badges read it.
		returnState = buyInfo.getString(BorrowKeys.RETURN_STATE);
		if("2".equals(returnState)){
			findViewById(R.id.all_return_icon).setVisibility(View.VISIBLE);
		}
		
		showNextPage();
		
		//绑定关联的退货单
		if(buyInfo.has("ReturnList") && buyInfo.getJSONArray("ReturnList").length() > 0) 
		{
			LinearLayout returnBuy = (LinearLayout)findViewById(R.id.returnBuy);
			JSONArray returnBuyArray = buyInfo.getJSONArray("ReturnList");
			// Each return bill becomes a CommonItemView labelled with its number and date; only
			// the first hides its divider.
			int length = returnBuyArray.length();
			for(int i =0 ; i < length; i++)
			{
				JSONObject jsonObj = returnBuyArray.getJSONObject(i);
				CommonItemView it = new CommonItemView(baseContext,null);
				String returnDate = jsonObj.getString("ReturnDate");
				String returnNo = jsonObj.getString("ReturnNo");
				// Final so the click listener can capture it; it opens the return detail with
				// CanOperate false.
				final String returnId = jsonObj.getString("ReturnId"); 
				
				if (i==0){
					it.setShowLine(false);
				}
				
				it.setLabelAndValue(returnNo, returnDate);
				it.setMainOnclickListener(new View.OnClickListener()  {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(baseContext,PurchasedReturnDetailActivity.class);
						intent.putExtra("ReturnId", returnId); //退货单详细id
						intent.putExtra("CanOperate", false); //不能修改
						startActivity(intent);
					}
				});
				returnBuy.addView(it);
			}
			findViewById(R.id.ll_returnBuy).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.ll_returnBuy).setVisibility(View.GONE);
		}
	}

	/**
	 * 复制进货
	 * @param response
	 * @throws JSONException
	 */
	public void openCopyBuy(ServerResponse response) throws JSONException {
		// The state is stored before canChangeStore decides whether the copy screen opens with the
		// BUY_COPY_ADD action and this BuyId.
		state = response.getData().getInt(ServerResponse.KEY_DATA);

		if (canChangeStore(PurchasedDetailActivity.this, false)) {
			Intent intent = new Intent();
			intent.setAction(IntentActions.BUY_COPY_ADD);
			intent.putExtra("BuyId", buyId);
			startActivity(intent);
		}
	}

	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if (data instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) data;
				JSONObject dObject = response.getData();
				// On failure pendingCopy is cleared so a later state answer does not open a copy,
				// and the server message is shown in a dialog.
				if (dObject.getBoolean(ServerResponse.KEY_SUCCESS)) {
					if (BorrowInService.ACT_QUERY_BUY_DETAIL.equals(response
							.getAction())) { // query
						bindDetail(response);
					} else if (BorrowInService.ACT_QUERY_STATE.equals(response
							.getAction())) { // query state
						// Cleared after openCopyBuy so one click opens at most one copy screen.
						if (pendingCopy) {
							openCopyBuy(response);
							pendingCopy = false;
						} else {
							state = response.getData().getInt(ServerResponse.KEY_DATA);
						}
					}
					else if("ACT_Buy_WriteBackBuy".equals(response.getAction())){
						com.obbedor.app.core.common.ToastUtil.showToast(PurchasedDetailActivity.this,
								response.getData().getString(ServerResponse.KEY_MESSAGE),Toast.LENGTH_LONG);
						findViewById(R.id.delete_buy).setVisibility(View.GONE);
						BaseListActivity.needReload = true;
                        setResult(1);
					}
				} else {
					pendingCopy = false;
					sendMessageToActivity(response.getData().getString(
							ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View ivew) {
		switch (ivew.getId()) {
		case R.id.more_btn: //更多信息
			// Reveals more_info once and hides the button itself.
			Button view = (Button) findViewById(R.id.more_btn);
			((LinearLayout) findViewById(R.id.more_info)).setVisibility(View.VISIBLE);
			view.setVisibility(View.GONE);
			break;
		case R.id.load_more: //更多商品信息
			showNextPage();
			break;
		case R.id.delete_buy://作废单据
			// canChangeStore gates the confirmation dialog; the void itself is sent only from its
			// OK listener.
			if(canChangeStore())
				confirm("确定要作废这条单据么？",new PurchasedDetailDeleteConfirmListener(this));
			break;
		default:
			break;
		}
	}

	/** 打印: opens the print preview of this purchase (bill type 3). */
	static class PurchasedDetailPrintListener implements View.OnClickListener {
		private final PurchasedDetailActivity activity;

		PurchasedDetailPrintListener(PurchasedDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Does nothing until bindDetail has stored buyInfo.
			if (activity.buyInfo == null)
				return;
			PermissionUtil.printBill(activity, "3", activity.buyInfo);
		}
	}

	/** 分享: shares this purchase as text. */
	static class PurchasedDetailShareListener implements View.OnClickListener {
		private final PurchasedDetailActivity activity;

		PurchasedDetailShareListener(PurchasedDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Does nothing until bindDetail has stored buyInfo.
			if (activity.buyInfo == null)
				return;
			PermissionUtil.shareBill(activity, "3", activity.buyInfo);
		}
	}

	/** 复制新增: queries the account set state first; its answer opens the copy (openCopyBuy). */
	static class PurchasedDetailCopyListener implements View.OnClickListener {
		private final PurchasedDetailActivity activity;

		PurchasedDetailCopyListener(PurchasedDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Set before the query so handle sends the state answer to openCopyBuy.
			activity.pendingCopy = true;
			activity.querySOBState();
		}
	}

	/** Opens one product line of this purchase read-only. */
	static class PurchasedDetailItemClickListener implements View.OnClickListener {
		private final PurchasedDetailActivity activity;
		private final Map row;
		private final String productId;

		PurchasedDetailItemClickListener(PurchasedDetailActivity activity, Map row, String productId) {
			this.activity = activity;
			this.row = row;
			this.productId = productId;
		}

		@Override
		public void onClick(View v) {
			// Type "1" selects the purchase fields in the product screen; the IO and tax-rate
			// flags come from the loaded bill, and BusiDetailId from this row's map.
			Intent intent = new Intent(IntentActions.PURCHASED_DETAIL_PRODUCT);
			intent.putExtra("BillId", activity.buyId);
			intent.putExtra("Type", "1");
			intent.putExtra("ProductId", productId);
			intent.putExtra("BusiDetailId", PermissionUtil.getMapValue(row, "BusiDetailId"));
			intent.putExtra("IsOpenIO", activity.realTimeIO);
			intent.putExtra("IsOpenTaxRate", activity.taxRateOpen);
			activity.startActivity(intent);
		}
	}

	/** "确定要作废这条单据么？" OK: voids (writes back) this purchase; the answer is ACT_Buy_WriteBackBuy. */
	static class PurchasedDetailDeleteConfirmListener implements DialogInterface.OnClickListener {
		private final PurchasedDetailActivity activity;

		PurchasedDetailDeleteConfirmListener(PurchasedDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// A JSONException while building the request is only printed and no message
				// reaches the user.
				activity.buyService.voidBuy(activity.buyId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
