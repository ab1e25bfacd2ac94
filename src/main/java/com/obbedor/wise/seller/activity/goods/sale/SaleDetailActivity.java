/*
 * Shows one sale bill read-only and runs the actions around it: print, share, copy-add, void or
 * close, and continuing an online payment. initView checks permissions, sets up the title-bar
 * buttons and sends the pay-status and detail requests, and every server answer comes back through
 * handle, which dispatches on the response action. onDetailLoaded copies the answer into the
 * static saleDetail and the product and return lists, then fills the form and pages products 15 at
 * a time. For account types 1 and 2 with an unfinished pay order, it starts RefreshTask, which
 * polls every 500 ms until orderStatus leaves -1. The nested listener classes hold the activity
 * and call its services, and their answers also arrive in handle.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.share.SendBillActivity;
import com.obbedor.wise.seller.adapter.SaleBillKeys;
import com.obbedor.wise.seller.adapter.PackageKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.adapter.ReturnFields;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.MobilePayService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleDetailActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Static, so PrintClickListener reads it without an activity reference; null until the first
	 * detail answer. handle and onActivityResult put TradeNo, TradeTime, IsPay, AccountName,
	 * REAL_AMT and CLIENT_RECEIVE_AMT into it, and those values travel in the pay and share
	 * intents as saleDetail.toString().
	 */
	static JSONObject saleDetail = null;
	BorrowInService saleService = null;
	private ActionConstants commonBusiness = null;
	/**
	 * IsOpenTaxRate from the detail, left empty when the key is absent; it picks the tax-row rule
	 * and is passed on to both product screens.
	 */
	String taxRateOpen = "";
	/**
	 * One Map per product row with every value turned to a string; onDetailLoaded only appends, so
	 * a reload must clear it first, as the request-120 branch of onActivityResult does.
	 */
	public List productList = new ArrayList();
	public List returnList = new ArrayList();

	private TitleBarView titleBar = null;
	/**
	 * Inflated product rows in the order they were added; cleared together with productList.
	 */
	List productViews = null;
	JSONObject saleExtra = null;
	String saleId = "";
	int saleType = 0;
	/**
	 * Intent extra "CanOperate", default true; false hides the delete button and all title-bar
	 * actions.
	 */
	boolean canOperate = true;
	private String saleNo = "";
	private String clientId = "";
 	/**
 	 * Set by CopyClickListener so that the next successful state answer opens the copy through
 	 * openSaleShare; every failed response resets it.
 	 */
 	boolean awaitingShare = false;
 	/**
 	 * Counts low-priced rows over every page shown, so once one such row has appeared, each later
 	 * page load repeats the toast.
 	 */
 	private int lowPriceCount = 0;
	public boolean hasMoreItems = false;
	LinearLayout productListLayout = null;
	/**
	 * Number of 15-row pages already shown; 0 before the first page and reset to 0 on reload.
	 */
	private int pageIndex = 0;
	
	/**
	 * Filled from the ACT_getDefaultPrintDeviceByUserId answer; empty when no default device
	 * exists, which sends printing to the print-setting screen instead of immediate printing.
	 */
	String printIp = "";
	MobilePayService orderPayService = null;
	/**
	 * From the detail's AccountType; 0 skips every pay-order query, while 1 and 2 take the
	 * online-pay paths below.
	 */
	private int accountType = 0;
	/**
	 * -1 means unpaid, 8 and 9 lead to showClosedState, and 1 is set locally after a payment with
	 * account type 0. RefreshTask reads it from the timer thread to decide when to stop.
	 */
	int orderStatus = -1;
	boolean canPay = false;
	/**
	 * "0" is required before the delete button can show; "1" hides it at the end of
	 * onDetailLoaded.
	 */
	String deleteFlag = "0";
	/**
	 * One timer for the activity's life, cancelled in onDestroy; refreshTask is replaced each time
	 * polling is scheduled.
	 */
	Timer refreshTimer = new Timer();
	TimerTask refreshTask = new RefreshTask(SaleDetailActivity.this);
	boolean payHasStopOrDelProduct = false;
	/**
	 * IsRealTimeIO from the detail; it is passed to the product screen as "IsOpenIO".
	 */
	int realTimeIo = 0;
	/**
	 * "2" shows the whole-bill return icon and hides every per-row state icon.
	 */
	String returnStatus = "";

	/**
	 * Returns "" when the key is missing or getString throws, so callers can call equals or
	 * substring on the result without a null check.
	 */
	private String getJsonString(JSONObject jb,String key)
	{
		String value = "";
		if(jb.has(key))
		{
			try {
				value = jb.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return value;
	}
	
	private void initView() {
		// Runs before any view lookup; without view permission the activity finishes and nothing
		// is requested.
		if(!PermissionUtil.hasPermission(saleMenuId,PermissionUtil.PERM_VIEW))
		{
			ToastUtil.show(SaleDetailActivity.this,
					getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			this.finish();
			return;
		}
		// Extra "CanPay" later gates the continue-pay row in the ACTION_ORDER_STATUS branch of
		// handle.
		canPay = getIntent().getBooleanExtra("CanPay", false);
		productListLayout = (LinearLayout) findViewById(R.id.listView);
		productViews = new ArrayList();
		
		productListLayout.removeAllViews();
		
		View loadMoreButton = findViewById(R.id.load_more);
		loadMoreButton.setOnClickListener(SaleDetailActivity.this);
		
		// With awaitingShare still false, the state answer only stores state in handle.
		querySOBState();
		
		canOperate = getIntent().getBooleanExtra("CanOperate", true);
		
		saleService = new BorrowInService(SaleDetailActivity.this);
		commonBusiness = new ActionConstants(SaleDetailActivity.this);
		orderPayService = new MobilePayService(SaleDetailActivity.this);
		
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("销售单详细");
		
		// Shop type 2 hides the warehouse row; onDetailLoaded also skips the sale-user suffix for
		// this type.
		if (2 == PermissionUtil.getShopType())
		{
			findViewById(R.id.warehouse).setVisibility(View.GONE);
		}
		
		// Each title-bar button needs its own permission; with canOperate false none is added and
		// the delete button is hidden.
		if (canOperate) {
			if(PermissionUtil.hasPermission(saleMenuId,PermissionUtil.PERM_PRINT))
			{
				titleBar.setRightFirstButton(R.drawable.title_preview_btn, 
						new PrintClickListener(SaleDetailActivity.this),"打印");
			}
			
			if(PermissionUtil.hasPermission(saleMenuId,PermissionUtil.PERM_SHARE))
			{
				titleBar.setRightSecondButton(R.drawable.title_share_btn, 
					new ShareClickListener(SaleDetailActivity.this),"分享");
			}
			
			if(PermissionUtil.hasPermission(saleMenuId,PermissionUtil.PERM_COPY_ADD))
			{
				titleBar.setRightThirdButton(R.drawable.title_copy_btn, 
					new CopyClickListener(SaleDetailActivity.this),"复制新增");
			}
			
			if(!PermissionUtil.hasPermission(saleMenuId,PermissionUtil.PERM_DELETE))
				findViewById(R.id.delete_sale).setVisibility(View.GONE);
		} else {
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}
		
		// Both requests are sent without waiting for each other; handle matches each answer by its
		// action.
		queryOrderState();	
		
		requestDetail();
	}
	
	/**
	 * Reads the client name back from the form, so it gives the right name only after
	 * onDetailLoaded has filled that field. It is reached from a successful ACT_CheckSaleCanShare
	 * answer or from ContinueShareListener.
	 */
	final void goShareBill() {
		Intent intent = new Intent(baseAct,SendBillActivity.class);
		String clientName = ((FormEditText)findViewById(R.id.client)).getText();
		intent.putExtra("BusiId", saleId);
		intent.putExtra("ClientName", clientName);
		intent.putExtra("PayHasStopOrDelProduct", payHasStopOrDelProduct);
		intent.putExtra("ClientId", clientId);
		intent.putExtra("SaleNo", saleNo);
		intent.putExtra("classType",
				com.obbedor.wise.seller.activity.goods.sale.SaleDetailActivity.class.getName());
		
		startActivity(intent);
	}
	
	/**
	 * NowPrint stays "0" when HasData is false, and then nothing is opened. With "1", a known
	 * printIp opens the immediate-print action, and an empty one opens the print-setting screen.
	 */
	private void handlePrintSetting(ServerResponse jb) throws JSONException {
		JSONObject json = jb.getJson();
		JSONObject data = json.getJSONObject(ServerResponse.KEY_DATA);
		boolean hasData = data.getBoolean("HasData");
		String isNowPrint = "0";
		if(hasData)
		{
			JSONObject settingData = data.getJSONObject("SettingData");
			isNowPrint = settingData.getString("NowPrint");
		}
		
		if("1".equals(isNowPrint))
		{
			Intent intent = null;
			if(StringUtils.isNotEmpty(printIp))
			{
				intent = new Intent("com.obbedor.wise.seller.action.PrintImmediatelyActivity");
				intent.putExtra("PrintIP", printIp);
			}else
			{
				intent = new Intent(IntentActions.PRINT_SETTING);
			}
			
			intent.putExtra("classType", SaleDetailActivity.class.getName());
			intent.putExtra("BusiId", saleId);
			intent.putExtra("Type", "1");
			// Sent as a string, for example account type 2 becomes "2".
			intent.putExtra("AccountType", accountType + "");
			// onActivityResult has no branch for request 90, so the print screen's result is not
			// used here.
			startActivityForResult(intent, 90);
			return;
		}
	}
	
	/**
	 * The answer arrives as ACTION_SALE_DETAIL and goes to onDetailLoaded; a JSONException here is
	 * swallowed, so the form stays empty.
	 */
	private void requestDetail() {
		try {
			saleService.requestSaleDetail();
		} catch (JSONException e) {
		}
	}

	/**
	 * Runs on the UI thread from onDetailLoaded and onActivityResult, and on the timer thread from
	 * RefreshTask. Account type 0 does nothing. Other types query the pay order, whose answer
	 * arrives as ACTION_ORDER_STATUS, and mark IsPay false until a paid answer sets it true.
	 */
	private void refreshPayState()
	{
		if(orderPayService == null) orderPayService = new MobilePayService(SaleDetailActivity.this);
		if (0 == accountType)
		{
			
		}else
		{
			try {
				orderPayService.queryOrder(JoyinWiseApplication.salePayUrl,saleId);
				saleDetail.put("IsPay", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void showClosedState()
	{
		findViewById(R.id.delete_sale).setVisibility(View.GONE);
		findViewById(R.id.ll_con_pay).setVisibility(View.GONE);
		findViewById(R.id.ll_pay_info).setVisibility(View.GONE);
		findViewById(R.id.ll_pay_state).setVisibility(View.GONE);
		findViewById(R.id.ll_close_info).setVisibility(View.VISIBLE);

		// Status 9 shows the automatic-close tip, 8 hides it, and any other status leaves the tip
		// as it was.
		if (9 == orderStatus)
		{
			findViewById(R.id.tv_close_tip).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tv_close_tip)).setText("24h未支付的销售单已自动关闭。");
		}else if(8 == orderStatus)
		{
			findViewById(R.id.tv_close_tip).setVisibility(View.GONE);
		}
	}
	
	private void queryOrderState()
	{
		try {
			saleService.queryPayStatus();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	private void updateLoadMoreButton() {
		if (this.hasMoreItems)
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.load_more).setVisibility(View.GONE);
	}
	
	// Shows the next page of 15 products
	private void loadProductPage() 
	{
		// Increments first, so page 1 covers indexes 0 to 14. With 32 products, page 1 shows 0 to
		// 14 with load-more visible, page 2 shows 15 to 29, and page 3 shows 30 and 31 and hides
		// the button.
		pageIndex++;
		
		int count = 15;
		
		int endIndex = count * pageIndex;
		int productListLength = productList.size();
		// An exact fit, such as 15 products on page 1, also hides load-more.
		if (productListLength <= endIndex) {
			hasMoreItems = false;
		} else {
			hasMoreItems = true;
			productListLength = endIndex;
		}
		
		updateLoadMoreButton();
		
		for (int i = (pageIndex - 1) * count; i < productListLength; i++) {
			View view = getLayoutInflater().inflate(
					R.layout.bill_product_list_item, null);
			
			productViews.add(view);
			
			Map mde = (Map)productList.get(i);
			// Only the very first row hides its divider; the first row of a later page has i > 0
			// and keeps it.
			if( i==0 )
			{
				view.findViewById(R.id.top_line).setVisibility(View.GONE);
			}else
			{
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			
			((TextView) view.findViewById(R.id.productName)).setText(PermissionUtil.getMapValue(mde, ProductKeys.PRODUCT_NAME));

			TextView idQuantity = ((TextView)view.findViewById(R.id.product_id));
			String productId = PermissionUtil.getMapValue(mde, ProductKeys.PRODUCT_ID);
			idQuantity.setText(productId);

			((TextView) view.findViewById(R.id.totalAmt)).setText(
					StringUtils.formatMoney(PermissionUtil.getMapValue(mde, ProductKeys.TOTAL_AMT)));

			((TextView) view.findViewById(R.id.price)).setText(
					StringUtils.formatMoney(PermissionUtil.getMapValue(mde, ProductKeys.SALE_PRICE)));
			
			double ProductQuantity = StringUtils.parseDouble(PermissionUtil.getMapValue(mde, ProductKeys.SALE_COUNT));
			String ProductQuantityStr = PermissionUtil.getMapValue(mde, ProductKeys.SALE_COUNT);
			// COUNT_FORMAT_FLAG "1" reformats the count through formatNumber; any other value
			// shows the raw string.
			if(PermissionUtil.getMapValue(mde,ProductKeys.COUNT_FORMAT_FLAG).equals("1"))
			{
				ProductQuantityStr = StringUtils.formatNumber(ProductQuantity);
			}
			double ioNoCount = StringUtils.parseDouble(PermissionUtil.getMapValue(mde, ProductKeys.NO_IO_COUNT));
			String ioNoCountStr = PermissionUtil.getMapValue(mde, ProductKeys.NO_IO_COUNT);
			if(PermissionUtil.getMapValue(mde,ProductKeys.COUNT_FORMAT_FLAG).equals("1"))
			{
				ioNoCountStr = StringUtils.formatNumber(ioNoCount);
			}
			// The not-IO quantity row appears only for a positive count and carries the row's
			// UnitName.
			if(ioNoCount > 0)
			{
				view.findViewById(R.id.no_io_ll).setVisibility(View.VISIBLE);
				((TextView)view.findViewById(R.id.ionocount)).setText(ioNoCountStr + 
						StringUtils.nullToEmpty(PermissionUtil.getMapValue(mde,"UnitName")));
			}else
			{
				view.findViewById(R.id.no_io_ll).setVisibility(View.GONE);
			}
			
			double returnQuantity = StringUtils.parseDouble(PermissionUtil.getMapValue(mde, ProductKeys.RETURN_QUANTITY));
			ImageView img = (ImageView)view.findViewById(R.id.state_img);
			// With a sold count of 10, a RETURN_QUANTITY of 4 picks has_return_icon, 0 picks
			// all_return_icon, and 10 hides the icon. returnStatus "2" hides every row icon
			// because the bill-level icon is shown.
			if(returnQuantity != 0 && returnQuantity < ProductQuantity && !"2".equals(returnStatus))
			{
				img.setImageResource(R.drawable.has_return_icon);
				img.setVisibility(View.VISIBLE);
			}else if(returnQuantity == 0 && !"2".equals(returnStatus)){ 
				img.setImageResource(R.drawable.all_return_icon);
				img.setVisibility(View.VISIBLE);
			}else
			{
				view.findViewById(R.id.state_img).setVisibility(View.GONE);
			}
			
			((TextView) view.findViewById(R.id.count)).setText(
					ProductQuantityStr + StringUtils.nullToEmpty(PermissionUtil.getMapValue(mde,"UnitName")));
			
			String ptId = PermissionUtil.getMapValue(mde,"PTId");
			
			// A non-empty PTId marks a package line; the same value decides which screen the row
			// click opens.
			if(StringUtils.isNotEmpty(ptId))
			{
				view.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			}else
			{
				view.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}
				
			view.findViewById(R.id.item_main).setOnClickListener(
					new ProductItemClickListener(SaleDetailActivity.this, ptId,mde,productId,returnQuantity,ProductQuantity));

			// Reads both keys straight from the map with toString, so every product row must
			// contain LowerPrice and SalePrice.
			double lowSalePrice = StringUtils.parseDouble(mde.get("LowerPrice").toString());
			double salePrice = StringUtils.parseDouble(mde.get("SalePrice").toString());
			if (salePrice < lowSalePrice) {
				TextView priceTv = ((TextView) view.findViewById(R.id.price));
				priceTv.setTextColor(Color.RED);
				lowPriceCount++;
			}
			
			productListLayout.addView(view);
		}
		
		// Shown once per page load, not once per low row.
		if (lowPriceCount > 0) {
			ToastUtil.show(SaleDetailActivity.this,"单价标红的商品，低于最低销售价。",Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Rebuilds every return row on each call; return bills are not paged.
	 */
	private void loadReturnItems()
	{
		((LinearLayout) findViewById(R.id.ll_returnSale)).setVisibility(View.VISIBLE);
		
		LinearLayout returnListView = (LinearLayout) findViewById(R.id.return_listView);
		
		returnListView.removeAllViews();
		
		int returnLength = returnList.size();
		for( int i = 0; i < returnLength; i++ )
		{
			View view = getLayoutInflater().inflate(
					R.layout.bill_return_product_list_item, null);
			
			Map mde = (Map)returnList.get(i);
			if( i==0 )
			{
				view.findViewById(R.id.top_line).setVisibility(View.GONE);
			}else
			{
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			
			((TextView)view.findViewById(R.id.return_no)).setText(String.valueOf(mde.get(ReturnFields.RETURN_NO)));
			((TextView)view.findViewById(R.id.return_date)).setText(StringUtils.formatDate(String.valueOf(mde.get(ReturnFields.RETURN_DATE))));
			
			view.findViewById(R.id.item_main)
			.setOnClickListener(new ReturnItemClickListener(SaleDetailActivity.this, mde));
			
			returnListView.addView(view);
		}
	}
	
	/**
	 * The getString, getInt and getJSONArray calls on AccountType, OrderStatus, IsRealTimeIO and
	 * both lists throw when a key is missing. handle catches that and the rest of the form stays
	 * unfilled.
	 */
	public void onDetailLoaded(ServerResponse response) throws JSONException {
		saleDetail = response.getJson().getJSONObject(ServerResponse.KEY_DATA);
		
		accountType = StringUtils.parseInt(saleDetail.getString("AccountType"));
		orderStatus = StringUtils.parseInt(saleDetail.getString(SaleBillKeys.ORDER_STATUS));
		realTimeIo = saleDetail.getInt("IsRealTimeIO");

		JSONArray products = saleDetail.getJSONArray(ProductKeys.PRODUCT_LIST);
		JSONArray returnLists = saleDetail.getJSONArray(ProductKeys.RETURN_LIST);

		// Flattens each product object into a Map of string values so the row code can read it
		// with getMapValue.
		for(int i=0;i<products.length();i++)
		{
			JSONObject temp = products.getJSONObject(i);
			
			Map map = new HashMap();
			Iterator it = temp.keys();
			while(it.hasNext())
			{
				String key = (String) it.next();
				Object value = temp.get(key);
				
				map.put(key, StringUtils.toStringValue(value));
			}
			
			productList.add(map);
		}
		
		if (null != returnLists)
		{
			for(int i=0;i<returnLists.length();i++)
			{
				JSONObject temp = returnLists.getJSONObject(i);
				
				Map map = new HashMap();
				Iterator it = temp.keys();
				while(it.hasNext())
				{
					String key = (String) it.next();
					Object value = temp.get(key);
					
					map.put(key, StringUtils.toStringValue(value));
				}
				
				returnList.add(map);
			}
		}

		saleNo = getJsonString(saleDetail,ProductKeys.SALE_NO);
		((FormEditText) findViewById(R.id.saleNo)).setText(
				getJsonString(saleDetail,ProductKeys.SALE_NO));

		((FormEditCanRunText)findViewById(R.id.warehouse)).setText(
				PermissionUtil.joinBranchName(getJsonString(saleDetail,"BranchName"),
				getJsonString(saleDetail,ProductKeys.WAREHOUSE_NAME)));
		
		clientId = getJsonString(saleDetail,ProductKeys.CLIENT_ID);
		((FormEditText) findViewById(R.id.client)).setText(
				getJsonString(saleDetail,ProductKeys.CLIENT_NAME));
		
		// The answer, ACTION_RECEIVE_AMOUNT, fills the accumulated-debt row and stores
		// CLIENT_RECEIVE_AMT in saleDetail.
		commonBusiness.queryReceiveAmount(getJsonString(saleDetail,ProductKeys.CLIENT_NAME));

		// SALE_TYPE 0, or the key being absent, shows "零售"; any other value shows "批发".
		if (saleDetail.has(ProductKeys.SALE_TYPE))
			saleType = saleDetail.getInt(ProductKeys.SALE_TYPE);
		((FormEditText) findViewById(R.id.sale_type)).setText(saleType == 0 ? "零售" :"批发");

		((FormEditText) findViewById(R.id.totalAmt)).setText(
				getJsonString(saleDetail,ProductKeys.TOTAL_AMT));
		
		if(saleDetail.has("IsOpenTaxRate"))
		{
			taxRateOpen = saleDetail.getString("IsOpenTaxRate");
		}
		
		// With IsOpenTaxRate absent or empty, the tax row shows only for a non-empty, non-zero
		// TAX_AMT. Otherwise "1" always shows it: for example "0" with "0.00" hides the row, and
		// "1" with "0.00" shows it.
		if(StringUtils.isEmpty(taxRateOpen))
		{
			if(StringUtils.isNotEmpty(getJsonString(saleDetail,ProductKeys.TAX_AMT))
			&& StringUtils.parseDouble(getJsonString(saleDetail,ProductKeys.TAX_AMT)) != 0)
			{
				((FormEditText) findViewById(R.id.taxAmt)).setText(getJsonString(saleDetail,ProductKeys.TAX_AMT));
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}else
			{
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		}else
		{
			if("1".equals(taxRateOpen) || 0 != StringUtils.parseDouble(getJsonString(saleDetail,ProductKeys.TAX_AMT)))
			{
				((FormEditText) findViewById(R.id.taxAmt)).setText(
						getJsonString(saleDetail,ProductKeys.TAX_AMT));
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}else
			{
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		}
		

		((FormEditText) findViewById(R.id.taxAmt)).setText(
				getJsonString(saleDetail,ProductKeys.TAX_AMT));

		String otherFee = "";
		if (saleDetail.has(ProductKeys.OTHER_FEE))
			otherFee = saleDetail.getString(ProductKeys.OTHER_FEE);
		((FormEditText) findViewById(R.id.otherFee)).setText(otherFee);

		((FormEditText) findViewById(R.id.fareceAmt)).setText(
				getJsonString(saleDetail,ProductKeys.RECE_AMT));

		((FormEditText) findViewById(R.id.realAmt)).setText(
				getJsonString(saleDetail,ProductKeys.REAL_AMT));

		((FormEditText) findViewById(R.id.busiDate)).setText(
				getJsonString(saleDetail,ProductKeys.BUSI_DATE).substring(0, 10));

		((FormEditText) findViewById(R.id.account)).setText(
				getJsonString(saleDetail,ProductKeys.ACCOUNT_NAME));
		
		String saleUser = getJsonString(saleDetail,ProductKeys.SALE_USER);
		String saleUserType = getJsonString(saleDetail,"SaleUserType");
		
		// SaleUserType empty or "0" appends "（员工）", "1" appends "（导购员）", and any other value
		// appends nothing; shop type 2 gets no suffix.
		if(2 != PermissionUtil.getShopType())
		{
			if(StringUtils.isEmpty(saleUserType) || "0".equals(saleUserType))
			{
				saleUser += "（员工）";
			}else if("1".equals(saleUserType))
			{
				saleUser += "（导购员）";
			}
		}
		
		((FormEditText) findViewById(R.id.operUser)).setText(saleUser);

		((FormEditText) findViewById(R.id.createUser)).setText(
				getJsonString(saleDetail,ProductKeys.CREATE_USER));

		((FormEditText) findViewById(R.id.createDate)).setText(
				getJsonString(saleDetail,ProductKeys.CREATE_DATE));
		((EditText) findViewById(R.id.remark)).setText(
				StringUtils.nullToEmpty(getJsonString(saleDetail,
						ProductKeys.REMARK)));
		
		FormEditText discountFet = (FormEditText) findViewById(R.id.discount);
		// A missing DISCOUNT_TYPE counts as 0 and shows the rate with "%"; any other type shows
		// the formatted amount.
		int discountType = (saleDetail.has(ProductKeys.DISCOUNT_TYPE) ? 
				saleDetail.getInt(ProductKeys.DISCOUNT_TYPE) : 0);
		if(discountType == 0)
		{
			discountFet.setLabel("折扣率");
			discountFet.setText(
					getJsonString(saleDetail,ProductKeys.DISCOUNT_RATE) + "%");
		}else
		{
			discountFet.setLabel("折扣额");
			discountFet.setText(StringUtils.formatMoney(
					getJsonString(saleDetail,ProductKeys.DISCOUNT_AMT)));
		}
		// Must be set before loadProductPage, because the row icons read it.
		returnStatus = getJsonString(saleDetail,ProductKeys.RETURN_STATUS);
		
		if("2".equals(returnStatus))
			findViewById(R.id.all_return_icon).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.all_return_icon).setVisibility(View.GONE);
		
		// Only the first page is built here; later pages come from the load-more click.
		loadProductPage();
		if(null != returnList && returnList.size() != 0)
		{
			loadReturnItems();
		}
		
		// The delete button's visibility is decided in stages from here on, and each later stage
		// overrides the earlier ones: this check, then the online-pay block, then the status-1
		// rule, then the canNotDel extra.
		deleteFlag = getJsonString(saleDetail,ProductKeys.DELETE_FLAG);
		
		if( "0".equals(deleteFlag)
				&& !getIntent().hasExtra("ReceivePay") && canOperate
				&& PermissionUtil.hasPermission(saleMenuId,PermissionUtil.PERM_DELETE))
		{
			findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
			findViewById(R.id.delete_sale).setOnClickListener(this);
		}else
		{
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}
		
		String receDate = PermissionUtil.getJsonValue(saleDetail,"ReceDate");
		String clientLink = PermissionUtil.getJsonValue(saleDetail,"ClientLink");
		String clientTel = PermissionUtil.getJsonValue(saleDetail,"ClientTel");
		String receAddress = PermissionUtil.getJsonValue(saleDetail,"ReceAddress");
		
		// The delivery section is hidden only when all four values are empty.
		if(StringUtils.isEmpty(receDate)
				&& StringUtils.isEmpty(clientLink)
				&& StringUtils.isEmpty(clientTel)
				&& StringUtils.isEmpty(receAddress))
		{
			findViewById(R.id.send_ll).setVisibility(View.GONE);
		}else
		{
			findViewById(R.id.send_ll).setVisibility(View.VISIBLE);
			DropDownView send_date = ((DropDownView)findViewById(R.id.send_date));
			FormEditText link_man = ((FormEditText)findViewById(R.id.link_man));
			FormEditText link_tel = ((FormEditText)findViewById(R.id.link_tel));
			EditText send_address = ((EditText) findViewById(R.id.send_address));
			
			send_date.setText(receDate);
			link_man.setText(clientLink);
			link_tel.setText(clientTel);
			send_address.setText(StringUtils.nullToEmpty(receAddress));
			send_date.setEditableState(false, false);
			send_date.setArrawVisible(false);
		}
		
		
		// Polls for account type 1 or 2 when the order is not closed and is either unpaid or lacks
		// a trade time or number. For example, type 1 with status -1 polls, and type 2 with status
		// 1 plus both trade values shows the pay info.
		if(((1 == accountType) || (2 == accountType))
				&& (8 != orderStatus
					&& 9 != orderStatus)
					&& (-1 == orderStatus
					|| StringUtils.isEmpty(saleDetail.getString(SaleBillKeys.TRADE_TIME))
					|| StringUtils.isEmpty(saleDetail.getString(SaleBillKeys.TRADE_NO))))
		{
			// saleDetail then carries no trade keys until an ACTION_ORDER_STATUS answer puts them
			// back.
			saleDetail.remove(SaleBillKeys.TRADE_TIME);
			saleDetail.remove(SaleBillKeys.TRADE_NO);
			
			refreshPayState();
			// A java.util.TimerTask can be scheduled only once, so a reload (request 120) stops the
			// last task and schedules a new one. Polling runs every 500 ms from now on.
			refreshTask.cancel();
			refreshTask = new RefreshTask(SaleDetailActivity.this);
			refreshTimer.schedule(refreshTask, 0L, 500L);
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}else
		{
			if((1 == accountType) || (2 == accountType))
			{
				if(8 == orderStatus ||
						9 == orderStatus)
				{
					showClosedState();
				}else
				{
					findViewById(R.id.delete_sale).setVisibility(View.GONE);
					findViewById(R.id.ll_con_pay).setVisibility(View.GONE);
					findViewById(R.id.ll_pay_info).setVisibility(View.VISIBLE);
					findViewById(R.id.ll_pay_state).setVisibility(View.GONE);
					
					if(saleDetail.has(SaleBillKeys.TRADE_NO))
					{
						saleDetail.put(SaleBillKeys.TRADE_NO, saleDetail.getString(SaleBillKeys.TRADE_NO));
						
						((FormEditText) findViewById(R.id.payNo)).setText(saleDetail.getString(SaleBillKeys.TRADE_NO));
					}
					if(saleDetail.has(SaleBillKeys.TRADE_TIME))
					{
						saleDetail.put(SaleBillKeys.TRADE_TIME, saleDetail.getString(SaleBillKeys.TRADE_TIME));
						
						((FormEditText) findViewById(R.id.payDate)).setText(saleDetail.getString("TradeTime"));
					}
			
					// IsPay true travels with saleDetail into the pay and share intents.
					saleDetail.put("IsPay", true);
					
					findViewById(R.id.delete_sale).setVisibility(View.GONE);
				}
			}else
			{
				if( "0".equals(deleteFlag)
						&& !getIntent().hasExtra("ReceivePay") && canOperate
						&& PermissionUtil.hasPermission(saleMenuId,PermissionUtil.PERM_DELETE))
				{
					findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
					findViewById(R.id.delete_sale).setOnClickListener(this);
				}else
				{
					findViewById(R.id.delete_sale).setVisibility(View.GONE);
				}
			}
		}
		
		// This stage does not test PERM_DELETE; for status 1 the click handler asks for it before
		// confirming the void.
		if(1 == orderStatus && !"1".equals(deleteFlag) && canOperate)
		{
			findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
			findViewById(R.id.delete_sale).setOnClickListener(this);
		}else if( "1".equals(deleteFlag))
		{
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}
		
		// The "canNotDel" extra is checked last, so it overrides every earlier decision.
		boolean noDel = getIntent().getBooleanExtra("canNotDel", false);
		if(noDel)
		{
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}
	}

	public void openSaleShare(ServerResponse response) throws JSONException {

		
		// state is stored before the canChangeStore check, so it is updated even when the copy
		// screen does not open.
		state = response.getJson().getInt(ServerResponse.KEY_DATA);
		
		if (!canChangeStore(SaleDetailActivity.this,false))
			return ;
			
		Intent intent = new Intent();
		intent.setAction(IntentActions.SALE_SHARE);
		intent.putExtra("SaleId", saleId);
		// The whole detail, including any pay fields added since loading, goes to the share action
		// as one JSON string.
		intent.putExtra("SaleDetail", this.saleDetail.toString());
		startActivity(intent);
	}

	@Override
	public void handle(Object object, MessageType msgType) {
		// A JSONException anywhere below ends only the current branch, so some views may already
		// be updated while others are not.
		try {
		if (object instanceof ServerResponse) {
			ServerResponse jb = (ServerResponse) object;
			JSONObject json = jb.getJson();
			if (json.getBoolean(ServerResponse.KEY_SUCCESS)) {
				if (BorrowInService.ACTION_SALE_DETAIL.equals(jb.getAction())) {
					onDetailLoaded(jb);
				} else if (BorrowInService.ACTION_SALE_STATE.equals(jb.getAction())) {
					if (awaitingShare) {
						openSaleShare(jb);
						awaitingShare = false;
					}
					else
						state = json.getInt(ServerResponse.KEY_DATA);
				}else if(MobilePayService.ACTION_ORDER_STATUS.equals(jb.getAction())){
					// Three outcomes: -1 shows the unpaid state, 8 or 9 shows the closed state,
					// and any other status is treated as paid with its trade number and time.
					JSONObject payInfo = json.getJSONObject("Data");
					
					orderStatus = payInfo.getInt("OrderStatus");
					
					if(-1 == orderStatus)
					{
						findViewById(R.id.ll_pay_state).setVisibility(View.VISIBLE);
						findViewById(R.id.ll_pay_tip).setOnClickListener(new PayTipClickListener(SaleDetailActivity.this));
						((FormEditText) findViewById(R.id.saleNo)).setTopLineVisiable(true);
						
						// Continue-pay appears only with the CanPay extra, deleteFlag "0" and the
						// copy-add permission.
						if(canPay && deleteFlag.equals("0") && PermissionUtil.hasPermission(saleMenuId,PermissionUtil.PERM_COPY_ADD))
						{
							findViewById(R.id.ll_con_pay).setVisibility(View.VISIBLE);
							findViewById(R.id.ll_con_pay).setOnClickListener(new ConPayClickListener(SaleDetailActivity.this));
						}
						
						saleDetail.put("IsPay", false);
						if (payInfo.has("CutOffTime"))
						{
							findViewById(R.id.tv_close_tip).setVisibility(View.VISIBLE);
							LogUtil.debug("SaleDetail",payInfo.getString("CutOffTime"));
							((TextView)findViewById(R.id.tv_close_tip)).setText(
									"本单据将于" + payInfo.getString("CutOffTime") + "自动关闭");
						}
						
						// The button is relabelled "关闭"; with status -1 and a non-zero account
						// type, onClick takes the cancelOrder path instead of voiding.
						if(PermissionUtil.hasPermission(saleMenuId,PermissionUtil.PERM_DELETE) && canOperate)
						{
							findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.tv_delete)).setText("关闭");
						}else
						{
							findViewById(R.id.delete_sale).setVisibility(View.GONE);
						}
					}else if(8 == orderStatus
							|| 9 == orderStatus)
					{
						showClosedState();
					}else
					{
						findViewById(R.id.ll_con_pay).setVisibility(View.GONE);
						findViewById(R.id.ll_pay_info).setVisibility(View.VISIBLE);
						findViewById(R.id.ll_pay_state).setVisibility(View.GONE);
						findViewById(R.id.tv_close_tip).setVisibility(View.GONE);
						if(payInfo.has("TradeNo"))
						{
							saleDetail.put("TradeNo", payInfo.getString("TradeNo"));
							((FormEditText) findViewById(R.id.payNo)).setText(payInfo.getString("TradeNo"));
						}
						
						if(payInfo.has("TradeTime"))
						{
							saleDetail.put("TradeTime", payInfo.getString("TradeTime"));
							((FormEditText) findViewById(R.id.payDate)).setText(payInfo.getString("TradeTime"));
						}
						saleDetail.put("IsPay", true);
						
						// Only a paid order with status 1, canOperate and deleteFlag "0" offers
						// "作废".
						if (1 == orderStatus && canOperate && "0".equals(deleteFlag))
						{
							findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.tv_delete)).setText("作废");
						}else 
						{
							findViewById(R.id.delete_sale).setVisibility(View.GONE);
						}
					}
					
					
				}else if("ACT_CheckSaleCanPay".equals(jb.getAction()))
				{
					// If getAppFlag is false, an alert is shown instead of the pay screen. The pay
					// result returns under request 5 and is read only with result code 100.
					if(JoyinWiseApplication.getAppFlag())
					{
						Intent intent = new Intent();
						intent.setAction(IntentActions.PAY_SALE);
						intent.putExtra("SaleDetail", saleDetail.toString());
						startActivityForResult(intent, 5);
					}else
					{
						alert("网络异常,无法继续支付该单据.");
					}
				}else if("ACT_CheckSaleCanShare".equals(jb.getAction()))
				{
					goShareBill();
				}
				else if(MobilePayService.ACTION_QUERY_PAY.equals(jb.getAction()))
				{
					// Goes on to the share-permission check, whose answer is
					// ACT_CheckSaleCanShare.
					saleService.querySharePermission(saleId);
				}else if(BorrowInService.ACTION_CLOSE_ORDER.equals(jb.getAction()))
				{
					ToastUtil.show(baseContext,"订单关闭成功.",Toast.LENGTH_LONG);
					// Set locally so that showClosedState hides the close tip and RefreshTask
					// stops on its next run.
					orderStatus = 8;
					BaseListActivity.needReload = true;
					showClosedState();
				}else if(MobilePayService.ACTION_CLOSE_ORDER_CHECK.equals(jb.getAction()))
				{
					// -1 still unpaid asks for confirmation before closing; any other status
					// records the trade data and refuses to close.
					JSONObject payInfo = json.getJSONObject("Data");
					orderStatus = payInfo.getInt("OrderStatus");
					if(-1 == orderStatus)
					{
						confirm("确定要关闭这条单据么？", new CloseConfirmListener(SaleDetailActivity.this));
						saleDetail.put("IsPay", false);
					}else
					{
						if(payInfo.has("TradeNo"))
							saleDetail.put("TradeNo", payInfo.getString("TradeNo"));
						if(payInfo.has("TradeTime"))
							saleDetail.put("TradeTime", payInfo.getString("TradeTime"));
						
						saleDetail.put("IsPay", true);
						
						ToastUtil.show(baseContext,"当前订单已支付,不能进行关闭操作.",Toast.LENGTH_LONG);
					}
					
				}else if("ACT_Sale_WriteBackSale".equals(jb.getAction()))
				{
					ToastUtil.show(SaleDetailActivity.this, json.getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG);
					BaseListActivity.needReload = true;
					
					// Result 1 tells the opening screen the sale was voided; a return-detail
					// screen opened with request 120 returns the same code to reload this one.
					setResult(1);
					
					findViewById(R.id.delete_sale).setVisibility(View.GONE);
				}else if(BorrowInService.ACTION_SALE_CONFIG.equals(jb.getAction()))
				{
					JSONArray data = json.getJSONArray("Data");
				    if(data.length() > 0) {
				        int dataLength = data.length();
				        for(int i =0; i < dataLength; i++) {
				            JSONObject map = data.getJSONObject(i);
				            if(map.getString("ConfigCode").equals("IsOpenIO")){
				                IsOpenIO = map.getInt("ConfigValue");
				            }
				        }
				    }
					
					// saleId is assigned only here, so the share, copy, pay, print and void
					// actions that send it depend on this answer having arrived.
					saleId = getIntent().getStringExtra("SaleId");
					
					try {
						// The product load is requested only after IsOpenIO has been read from the
						// config rows.
						saleService.loadSaleProducts(saleId, "", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if("ACT_getDefaultPrintDeviceByUserId".equals(jb.getAction()))
				{
					JSONObject data = json.getJSONObject("Data");
					boolean hasData = data.getBoolean("HasData");
					if(hasData)
					{
						printIp = data.getString("PrintIP");
					}else
					{
						printIp = "";
					}
				}else if("ACT_getSettingByUserIdAndType".equals(jb.getAction()))
				{
					handlePrintSetting(jb);
				}else if(ActionConstants.ACTION_RECEIVE_AMOUNT.equals(jb.getAction()))
				{
					JSONObject data = json.getJSONObject("Data");
					String receiveAmt = "";
					if(data.has("ReceiveAmt"))
					{
						receiveAmt = data.getString("ReceiveAmt");
						saleDetail.put(ProductKeys.CLIENT_RECEIVE_AMT, receiveAmt);
					}
					
					// An amount of 0 hides the debt row; any other value shows it.
					if(StringUtils.parseDouble(receiveAmt) == 0)
					{
						findViewById(R.id.debt_ll).setVisibility(View.GONE);
					}else
					{
						findViewById(R.id.debt_ll).setVisibility(View.VISIBLE);
						((FormEditText) findViewById(R.id.accumulate_debt)).setText(receiveAmt);
					}
				}
			} else {
				// Cleared on any failure so that a later successful state answer does not open the
				// copy unasked.
				awaitingShare = false;
				
				if(MobilePayService.ACTION_CLOSE_ORDER_CHECK.equals(jb.getAction()))
				{
					ToastUtil.show(baseContext,"当前网络状态不好，无法查询到支付结果，不能作废该单据。",Toast.LENGTH_LONG);
				}else if("ACT_CheckSaleCanShare".equals(jb.getAction()))
				{
					String msg = json.getString(ServerResponse.KEY_MESSAGE);
					// A message containing "不能继续支付" offers to share anyway; any other message is
					// shown as a dialog.
					if(msg.indexOf("不能继续支付") > -1)
					{
						confirm(msg, "继续分享", "取消",new ContinueShareListener(SaleDetailActivity.this),
								new CancelShareListener(SaleDetailActivity.this));
					}else
					{
						sendMessageToActivity(json.getString(ServerResponse.KEY_MESSAGE),MessageType.SHOW_DIALOG);
					}
				}else if(!ActionConstants.ACTION_RECEIVE_AMOUNT.equals(jb.getAction())
						&& ! MobilePayService.ACTION_ORDER_STATUS.equals(jb.getAction())
						&& ! "ACT_CheckSaleCanShare".equals(jb.getAction()))
				{
					sendMessageToActivity(json.getString(
							ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		}
		}catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A void in the return-detail screen clears both lists, their views and the page counter
		// before reloading. The reload reaches onDetailLoaded, which only appends.
		if (requestCode == 120 && resultCode == 1) {
			productList.clear();
			pageIndex = 0;
			productListLayout.removeAllViews();
			productViews.clear();
			returnList.clear();
			((LinearLayout)findViewById(R.id.ll_returnSale)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.return_listView)).removeAllViews();
			try {
				saleService.loadSaleProducts(saleId, "", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(resultCode == 100
				&& 5 == requestCode)
		{
			// The pay screen returns the chosen account type, account name and paid amount, which
			// replace the loaded values.
			accountType = data.getIntExtra("AccountType", 0);
			String account = data.getStringExtra("AccountName");
			String realAmt = data.getStringExtra("RealPayAmt");
			
			((FormEditText)findViewById(R.id.realAmt)).setText(realAmt);
			((FormEditText)findViewById(R.id.account)).setText(account);
			findViewById(R.id.ll_close_info).setVisibility(View.GONE);
			try {
				saleDetail.put("AccountName", account);
				saleDetail.put(ProductKeys.REAL_AMT, realAmt);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Only a reported success marks the receive status as "1" and hides the close tip.
			if(data.getBooleanExtra("IsPaySuccess", false))
			{
				try {
					saleService.updateReceiveStatus("1");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				findViewById(R.id.tv_close_tip).setVisibility(View.GONE);
			}
			
			// Account type 0 is settled locally as status 1 and labelled "作废"; other types ask the
			// pay service once for the real status.
			if(0 == accountType)
			{
				orderStatus = 1;
				findViewById(R.id.ll_pay_state).setVisibility(View.GONE);
				findViewById(R.id.ll_con_pay).setVisibility(View.GONE);
				findViewById(R.id.ll_pay_info).setVisibility(View.GONE);
				((TextView)findViewById(R.id.tv_delete)).setText("作废");
			}else
			{
				refreshPayState();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.more_btn:
			Button moreBtn = (Button)findViewById(R.id.more_btn);
			LinearLayout moreInfoLayout = (LinearLayout)findViewById(R.id.more_info);
			moreInfoLayout.setVisibility(View.VISIBLE);
			moreBtn.setVisibility(View.GONE);
			break;
		case R.id.load_more:
			loadProductPage();
			break;
		case R.id.delete_sale:
			// canChangeStore must pass before either branch runs.
			if (!canChangeStore()) return ;
			// An unpaid online order is cancelled through the pay service, which needs getAppFlag;
			// anything else is voided after confirmation, which needs PERM_DELETE.
			if(-1 == orderStatus
					&& 0 != accountType)
			{
				if(JoyinWiseApplication.getAppFlag())
				{
					try {
						orderPayService.cancelOrder(JoyinWiseApplication.salePayUrl,saleId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else
				{
					alert("网络异常,不能关闭该单据.");
				}
				
			}else
			{
				if(PermissionUtil.hasPermission(saleMenuId,PermissionUtil.PERM_DELETE))
					confirm("确定要作废这条单据么？", new DeleteConfirmListener(SaleDetailActivity.this));
				else
					ToastUtil.show(baseContext,"对不起,您无权进行该操作.",Toast.LENGTH_LONG);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView looks up its views.
		setContentView(R.layout.sale_detail);
		
		initView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stops the polling thread so that no pay queries run after the screen is gone.
		if(refreshTimer != null)
			refreshTimer.cancel();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Asks for the state again whenever the screen comes back to the front.
		querySOBState();
	}

	/**
	 * Polls the pay state of an online sale every 500 ms; the answers come back to handle as
	 * MobilePayService.ACTION_ORDER_STATUS. The task ends itself once the order is no longer
	 * unpaid (-1).
	 */
	static class RefreshTask extends TimerTask {
		private final SaleDetailActivity activity;

		RefreshTask(SaleDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Reads the status that handle writes; a paid or closed answer ends polling on the
			// next run. cancel() stops only this task, and the timer stays usable for a new
			// schedule.
			if (-1 != activity.orderStatus) {
				cancel();
				return;
			}
			activity.refreshPayState();
		}
	}

	/** 打印: opens the print preview of this sale (bill type 1), or with 快速打印 prints it straight away. */
	static class PrintClickListener implements View.OnClickListener {
		private final SaleDetailActivity activity;

		PrintClickListener(SaleDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Does nothing before the detail is loaded; printBill gets bill type "1" and printIp,
			// which is empty when there is no device.
			if (saleDetail == null)
				return;
			PermissionUtil.printBill(activity, "1", saleDetail, activity.printIp);
		}
	}

	/** 分享: asks whether the sale may be shared; the answer (ACT_CheckSaleCanShare) opens the share screen. */
	static class ShareClickListener implements View.OnClickListener {
		private final SaleDetailActivity activity;

		ShareClickListener(SaleDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			try {
				activity.saleService.querySharePermission(activity.saleId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** 复制新增: queries the account set state first; its answer opens the copy (openSaleShare). */
	static class CopyClickListener implements View.OnClickListener {
		private final SaleDetailActivity activity;

		CopyClickListener(SaleDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The flag must be set before the query, so that the answer finds it in handle.
			activity.awaitingShare = true;
			activity.querySOBState();
		}
	}

	/**
	 * Opens one product line read-only: a package line in the package screen, any other line in
	 * the sale product screen. A line with returns (fewer left than sold) also shows its return
	 * count.
	 */
	static class ProductItemClickListener implements View.OnClickListener {
		private final SaleDetailActivity activity;
		private final String ptId;
		private final Map row;
		private final String productId;
		private final double returnQuantity;
		private final double productQuantity;

		ProductItemClickListener(SaleDetailActivity activity, String ptId, Map row, String productId,
				double returnQuantity, double productQuantity) {
			this.activity = activity;
			this.ptId = ptId;
			this.row = row;
			this.productId = productId;
			this.returnQuantity = returnQuantity;
			this.productQuantity = productQuantity;
		}

		@Override
		public void onClick(View v) {
			Intent intent;
			// The same non-empty PTId check that marked the row as a package decides the screen
			// here.
			if (StringUtils.isNotEmpty(ptId)) {
				intent = new Intent(IntentActions.SALE_PRODUCT_PACKAGE_EDIT);
				intent.putExtra("IsDetail", true);
				intent.putExtra("PTId", ptId);
				intent.putExtra("ProductName", PermissionUtil.getMapValue(row, ProductKeys.PRODUCT_NAME));
				intent.putExtra("SaleCount", PermissionUtil.getMapValue(row, ProductKeys.SALE_COUNT));
				intent.putExtra("SalePrice", PermissionUtil.getMapValue(row, ProductKeys.SALE_PRICE));
				intent.putExtra("SaleAmt", PermissionUtil.getMapValue(row, ProductKeys.TOTAL_AMT));
				intent.putExtra("TaxRate", PermissionUtil.getMapValue(row, ProductKeys.TAX_RATE));
				intent.putExtra("TaxAmt", PermissionUtil.getMapValue(row, ProductKeys.TAX_AMT));
				intent.putExtra("RefPrice", PermissionUtil.getMapValue(row, "RefPrice"));
				intent.putExtra("PackageDetail", PermissionUtil.getMapValue(row, PackageKeys.PACKAGE_DETAIL));
				// The difference of the two counts, for example 10 sold and 4 gives 6.
				intent.putExtra("ReturnCount", StringUtils.formatNumber(productQuantity - returnQuantity));
			} else {
				intent = new Intent(IntentActions.SALE_DETAIL_PRODUCT);
				intent.putExtra("BillId", activity.saleId);
				intent.putExtra("SaleType", activity.saleType);
				intent.putExtra("Type", "1");
				intent.putExtra("ProductId", productId);
				intent.putExtra("BusiDetailId", PermissionUtil.getMapValue(row, "BusiDetailId"));
				// Passes the detail's IsRealTimeIO value, not the IsOpenIO config value read in
				// handle.
				intent.putExtra("IsOpenIO", activity.realTimeIo);
			}
			intent.putExtra("IsOpenTaxRate", activity.taxRateOpen);
			// For example, 4 below 10 adds HasReturn; equal counts add nothing.
			if (returnQuantity < productQuantity)
				intent.putExtra("HasReturn", true);
			activity.startActivity(intent);
		}
	}

	/** Opens a return bill of this sale; a void there (result 1, request 120) reloads this sale. */
	static class ReturnItemClickListener implements View.OnClickListener {
		private final SaleDetailActivity activity;
		private final Map row;

		ReturnItemClickListener(SaleDetailActivity activity, Map row) {
			this.activity = activity;
			this.row = row;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, SaleReturnDetailActivity.class);
			intent.putExtra("ReturnId", PermissionUtil.getMapValue(row, ReturnFields.RETURN_ID));
			intent.putExtra("CanOperate", activity.canOperate);
			intent.putExtra("IsFromSaleDetail", true);
			// Request 120 matches the reload branch of onActivityResult.
			activity.startActivityForResult(intent, 120);
		}
	}

	/** The unpaid tip: explains the state of an online sale that is not paid yet. */
	static class PayTipClickListener implements View.OnClickListener {
		private final SaleDetailActivity activity;

		PayTipClickListener(SaleDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.alert("该销售单的顾客尚未完成支付，可继续支付或分享给顾客支付；24h未支付的销售单将自动关闭。");
		}
	}

	/** 继续支付: asks whether the sale can still be paid; the answer (ACT_CheckSaleCanPay) opens the pay screen. */
	static class ConPayClickListener implements View.OnClickListener {
		private final SaleDetailActivity activity;

		ConPayClickListener(SaleDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			try {
				// The answer, ACT_CheckSaleCanPay, opens the pay screen in handle.
				activity.saleService.checkCanPay(activity.saleId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** "确定要关闭这条单据么？" OK: closes the unpaid pay order of this sale. */
	static class CloseConfirmListener implements DialogInterface.OnClickListener {
		private final SaleDetailActivity activity;

		CloseConfirmListener(SaleDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// Called only from the confirm dialog that handle shows after a close check found
				// the order unpaid.
				activity.orderPayService.closeOrder(JoyinWiseApplication.salePayUrl, activity.saleId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** "继续分享": shares the sale although it can no longer be paid. */
	static class ContinueShareListener implements DialogInterface.OnClickListener {
		private final SaleDetailActivity activity;

		ContinueShareListener(SaleDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.goShareBill();
		}
	}

	/** "取消": drops the share. */
	static class CancelShareListener implements DialogInterface.OnClickListener {
		/**
		 * The activity argument is not kept; only the dialog is needed.
		 */
		CancelShareListener(SaleDetailActivity activity) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** "确定要作废这条单据么？" OK: voids (writes back) this sale; the answer is ACT_Sale_WriteBackSale. */
	static class DeleteConfirmListener implements DialogInterface.OnClickListener {
		private final SaleDetailActivity activity;

		DeleteConfirmListener(SaleDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				activity.saleService.voidSale(activity.saleId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
