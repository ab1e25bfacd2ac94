/*
 * Shows one purchase order loaded by its id and lets the user page through its product lines,
 * audit or unaudit it, void it, copy it, print it and convert it into a purchase. Requests go out
 * through BuyOrderService and through querySOBState, and their answers come back to handle, which
 * dispatches on the response action. The order query fills the form through fillOrder, the audit
 * update flips the buttons through toggleAudit, and the removal hides the action bar. The fields
 * orderJson, auditState and returnState hold the last loaded order and decide which buttons and
 * state icons appear.
 */
package com.obbedor.wise.seller.activity.goods.buy.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.CommonItemView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BillKeys;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.BuyOrderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedOrderDetail extends BaseActivity implements OnClickListener{
	private String logTag = "PurchasedOrderDetail";

	@Override
	protected void onRestart() {
		// fillOrder and loadNextPage only append rows to itemContainer and returnBuy, so
		// everything is cleared and paging restarts before the order is queried again; without
		// this the rows would appear twice.
		productList.clear();
		pageIndex = 0;
		itemContainer.removeAllViews();

		((LinearLayout)findViewById(R.id.returnBuy)).removeAllViews();

		try {
			orderService.queryBuyOrderById(buyId,"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onRestart();
	}

	BuyOrderService orderService = null;
	/**
	 * One Map per product line, with every value converted to text; fillOrder replaces it and
	 * loadNextPage reads it in slices of fifteen.
	 */
	public List productList = new ArrayList();
	private TitleBarView titleBar = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchased_order_detail);
		setupPage();
	}

	/**
	 * initViews must run first so itemContainer exists, and orderService must be built before the
	 * order query below; permissions decide which title bar buttons exist and whether delete can
	 * show at all.
	 */
	private void setupPage(){
		initViews();
		if(isFinishing())
			return;
		itemContainer.removeAllViews();
		findViewById(R.id.load_more).setOnClickListener(this);
		querySOBState();
		orderService = new BuyOrderService(this);

		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("进货订单详细");
		if(PermissionUtil.hasPermission(buyOrderMenuId,PermissionUtil.PERM_PRINT))//查看打印
			titleBar.setRightFirstButton(R.drawable.title_preview_btn, new PrintClickListener(),"打印");
		if(PermissionUtil.hasPermission(buyOrderMenuId,PermissionUtil.PERM_ADD))//新增
			titleBar.setRightThirdButton(R.drawable.title_copy_btn, new CopyClickListener(),"复制新增");

		if(!PermissionUtil.hasPermission(buyOrderMenuId,PermissionUtil.PERM_DELETE))//删除
			findViewById(R.id.delete_buy).setVisibility(View.GONE);

		// The order id comes from the BuyId extra and is reused by every later request and intent.
		buyId = getIntent().getStringExtra("BuyId");
		try {
			orderService.queryBuyOrderById(buyId,"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Without view permission the activity is finished, and setupPage stops on isFinishing right
	 * after this returns.
	 */
	private void initViews(){
		if(!PermissionUtil.hasPermission(buyOrderMenuId,PermissionUtil.PERM_VIEW)){
			ToastUtil.show(PurchasedOrderDetail.this, getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			finish();
		}
		itemContainer = (LinearLayout)findViewById(R.id.listView);
		findViewById(R.id.audit_btn).setOnClickListener(this);
		findViewById(R.id.turn_buy).setOnClickListener(this);
		itemViews = new ArrayList();
	}

	/**
	 * In the shown code this runs only after the server confirms an audit change; it flips
	 * whatever state is current and sets needReload so list screens refresh.
	 */
	private void toggleAudit()
	{
		Button auditBtn = (Button) findViewById(R.id.audit_btn);
		Button turnBtn = (Button)findViewById(R.id.turn_buy);
		if("0".equals(auditState))
		{
			auditState = "1";
			auditBtn.setText("反审核");
			turnBtn.setText("转进货");
			
			ToastUtil.show(baseContext, "审核成功", Toast.LENGTH_LONG);
		}
		else
		{
			auditState = "0";
			auditBtn.setText("编辑");
			turnBtn.setText("审核");

			ToastUtil.show(baseContext, "反审核成功", Toast.LENGTH_LONG);
		}
		BaseListActivity.needReload = true;
	}

	class PrintClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction(IntentActions.PRINT_PREVIEW);
			intent.putExtra("Status","PurchasedOrder");
			intent.putExtra("BillKey",buyId);
			intent.putExtra("BuyNo", buyNo);
			intent.putExtra("SupplierId", supplierId);
			intent.putExtra("TotalAmt", orderJson.optString(BorrowKeys.TOTAL_AMT));
			startActivity(intent);
		}
		
	}
	
	/**
	 * Copying starts with the state query; handle sees turnPending and passes that answer to
	 * openEditIfAllowed.
	 */
	class CopyClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			// the copy is opened once the state query answers
			turnPending = true;
			querySOBState();
		}
		
	}
	String supplierName = "";
	String supplierId = "";
	String buyNo = "";
	JSONObject orderJson = null;
	String buyId = "";
	public boolean hasMore = false;
	int pageIndex = 0;
	String auditState = "";
	String taxEnabled = "";
	String returnState = "";
	/**
	 * Rebuilds productList from the response, fills the header fields, then sets returnState and
	 * auditState, which drive the product icons and the button bar.
	 */
	public void fillOrder(ServerResponse serverResponse) throws JSONException
	{
		productList = new ArrayList();
		orderJson = serverResponse.getData().getJSONObject(ServerResponse.DATA);
		JSONArray product = orderJson.getJSONArray(BorrowKeys.PRODUCT_LIST);
		
		// Each product object is flattened into a Map keyed by its JSON keys, with every value
		// passed through StringUtils.toText.
		for(int i=0;i<product.length();i++){
			JSONObject obj = product.getJSONObject(i);
			Map m = new HashMap();
			Iterator<String> keys = obj.keys();
			while(keys.hasNext()){
				String key = keys.next();
				m.put(key, StringUtils.toText(obj.get(key)));
			}
			productList.add(m);
		}
		
		buyNo = orderJson.getString(BorrowKeys.BUY_NO);
		((FormEditText)findViewById(R.id.buyNo)).setText(orderJson.getString(BorrowKeys.BUY_NO));
		supplierName = orderJson.getString(BorrowKeys.SUPPLIER_NAME);
		supplierId = orderJson.getString(BorrowKeys.SUPPLIER_ID);
		((FormEditText)findViewById(R.id.supplier)).setText(supplierName);
		((FormEditText)findViewById(R.id.total_amt)).setText(orderJson.getString(BorrowKeys.TOTAL_AMT));
		// Tax row rule: with no IsOpenTaxRate flag the row shows only for a numeric, non-zero
		// amount; with the flag not "1" and amount 0 it hides; otherwise it shows. For example
		// flag empty and "0" hides it, flag "1" and "0" shows it.
		String taxAmt = "0";
		if(orderJson.has("IsOpenTaxRate"))
			taxEnabled = orderJson.getString("IsOpenTaxRate");
		if(orderJson.has(BorrowKeys.TAX_AMT))
			taxAmt = orderJson.getString(BorrowKeys.TAX_AMT);
		if(StringUtils.isEmpty(taxEnabled)){
			if(StringUtils.isNumber(taxAmt) && StringUtils.toDouble(taxAmt).doubleValue()!=0){
				((FormEditText)findViewById(R.id.taxAmt)).setText(taxAmt);
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}else{
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		}else if(!"1".equals(taxEnabled) && 0==StringUtils.toDouble(taxAmt).doubleValue())
		{
			((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.GONE);
		}else{
			((FormEditText)findViewById(R.id.taxAmt)).setText(taxAmt);
			((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
		}
		// Other fee stays blank when its key is absent and is shown through formatFee; the
		// business date that follows is cut to its first ten characters.
		String otherFee = "";
		if(orderJson.has(BorrowKeys.OTHER_FEE))
			otherFee = orderJson.getString(BorrowKeys.OTHER_FEE);
		((FormEditText) findViewById(R.id.otherFee))
				.setText(StringUtils.formatFee(otherFee));
		((FormEditText)findViewById(R.id.fareceAmt)).setText(orderJson.getString(BorrowKeys.FARECE_AMT));
		((FormEditText)findViewById(R.id.busiDate)).setText(orderJson.getString(BorrowKeys.BUSI_DATE).substring(0, 10));
		((FormEditText)findViewById(R.id.operUser)).setText(orderJson.getString(BorrowKeys.OPER_USER));//经办人
		((FormEditText)findViewById(R.id.createUser)).setText(orderJson.getString(BorrowKeys.CREATE_USER));
		((FormEditText)findViewById(R.id.createDate)).setText(orderJson.getString(BorrowKeys.CREATE_DATE));
		((EditText)findViewById(R.id.remark)).setText(StringUtils.nullToEmpty(orderJson.getString(BorrowKeys.REMARK)));
		
		String billStatus = orderJson.getString(BorrowKeys.BILL_STATE);
		returnState = orderJson.getString(BorrowKeys.RETURN_STATE);
		// Return state "2" shows the all-returned icon and hides the action bar.
		if("2".equals(returnState)){
			findViewById(R.id.all_return_icon).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_ll).setVisibility(View.GONE);
		}else{
			findViewById(R.id.all_return_icon).setVisibility(View.GONE);
			findViewById(R.id.btn_ll).setVisibility(View.VISIBLE);
		}
		
		// returnState is set above because loadNextPage reads it to decide the product icons; this
		// call shows the first fifteen rows.
		loadNextPage();
		auditState = PermissionUtil.getJsonValue(orderJson, "AuditState");
		
		// Delete is offered only for bill state "0" and only with delete permission.
		if ("0".equals(billStatus) && PermissionUtil.hasPermission(buyOrderMenuId,PermissionUtil.PERM_DELETE)) {//删除
			findViewById(R.id.delete_buy).setVisibility(View.VISIBLE);
			findViewById(R.id.delete_buy).setOnClickListener(this);
		} else {
			findViewById(R.id.delete_buy).setVisibility(View.GONE);
		}

		// For bill state "0": not audited gives "编辑"/"审核"; audited with return state "0" gives
		// "反审核"/"转进货"; "1" hides the audit button and keeps "转进货"; "2" hides the bar. Bill state
		// "1" hides the bar.
		if("0".equals(billStatus)){
			findViewById(R.id.btn_ll).setVisibility(View.VISIBLE);
			Button auditBtn = (Button) findViewById(R.id.audit_btn);
			Button turnBtn  = (Button) findViewById(R.id.turn_buy);

			auditBtn.setVisibility(View.VISIBLE);
			turnBtn.setVisibility(View.VISIBLE);

			if("0".equals(this.auditState)){
				auditBtn.setText("编辑");
				turnBtn.setText("审核");
			}else{
				if("0".equals(returnState)){
					auditBtn.setText("反审核");
					turnBtn.setText("转进货");
				}else if("1".equals(returnState)){
					auditBtn.setVisibility(View.GONE);
					turnBtn.setText("转进货");
				}else if("2".equals(returnState)){
					findViewById(R.id.btn_ll).setVisibility(View.GONE);
				}
			}
		}else if ("1".equals(billStatus)){
			findViewById(R.id.btn_ll).setVisibility(View.GONE);
		}

		// Each TurnList entry becomes a row showing its number and date; the section stays hidden
		// when the list is absent or empty.
		if(orderJson.has("TurnList") && orderJson.getJSONArray("TurnList").length()>0){
			LinearLayout returnBuy = (LinearLayout)findViewById(R.id.returnBuy);
			JSONArray turnList = orderJson.getJSONArray("TurnList");
			for(int i=0;i<turnList.length();i++){
				JSONObject obj = turnList.getJSONObject(i);
				CommonItemView item_cm = new CommonItemView(baseContext,null);
				String BuyDate = obj.getString("BuyDate");
				String BuyNo = obj.getString("BuyNo");
				String BuyId = obj.getString("BuyId");
				String buyer = obj.getString("BuyUser");
				String createId = obj.getString("CreateUserId");
				String branchId = obj.getString("BranchId");
				// Only the first row drops its separator line.
				if(i==0)
					item_cm.setShowLine(false);
				item_cm.setLabelAndValue(BuyNo,BuyDate);
				item_cm.setMainOnclickListener(new TurnBuyClickListener(buyer,createId,branchId,BuyId));
				returnBuy.addView(item_cm);
			}
			findViewById(R.id.ll_returnBuy).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.ll_returnBuy).setVisibility(View.GONE);
		}
	}
	/**
	 * Opens a linked purchase only when canViewBill accepts its buyer, its creator and the session
	 * user.
	 */
	class TurnBuyClickListener implements OnClickListener{
		String buyer,createId,branchId,BuyId;
		public TurnBuyClickListener(String buyer1,String createId1,String branchId1,String BuyId1){
			buyer = buyer1;
			createId = createId1;
			branchId = branchId1;
			BuyId = BuyId1;
		}

		@Override
		public void onClick(View view) {
			String userId = AppSession.getInstance().getUserId();
			if(PermissionUtil.canViewBill(buyer,createId,userId))
			{
				Intent intent = new Intent();
				intent.setAction(IntentActions.BUY_DETAIL);
				intent.putExtra("BuyId",BuyId);
				startActivity(intent);
			}else{
				ToastUtil.show(PurchasedOrderDetail.this,"对不起，您当前无权限查看他人单据",Toast.LENGTH_LONG);
			}
		}
	}
	
	/**
	 * Confirming sends the removal; handle hides the delete button and action bar once the server
	 * answers.
	 */
	class DeleteConfirmListener implements DialogInterface.OnClickListener 
	{
		public void onClick(DialogInterface dialog, int which) {
			try {
				orderService.removeBuyOrder(buyId,"");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Confirming asks the server for audit state "0"; the buttons change only when handle gets the
	 * reply.
	 */
	class UnauditConfirmListener implements DialogInterface.OnClickListener 
	{
		public void onClick(DialogInterface dialog, int which) {
			try {
				updateAuditState("0");
				dialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Sends the order's last update time with the request; handle stores the new time after each
	 * success, so consecutive audit and unaudit requests carry the current value.
	 */
	private void updateAuditState(String newAuditState)
	{
		if(!PermissionUtil.hasPermission(buyOrderMenuId,PermissionUtil.PERM_AUDIT)){
			ToastUtil.show(PurchasedOrderDetail.this, getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
		}else{
			String oldLastTime = PermissionUtil.getJsonValue(orderJson, BillKeys.LAST_UPDATE_TIME);
			orderService.updateAuditState(buyId,newAuditState,oldLastTime);
		}
	}
	/**
	 * Set by the copy button so the next state answer opens the copy; cleared when that answer
	 * arrives or any request fails.
	 */
	boolean turnPending = false;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_btn:
			Button more_btn = (Button)findViewById(R.id.more_btn);
			LinearLayout moreInfo = (LinearLayout) findViewById(R.id.more_info);
			moreInfo.setVisibility(View.VISIBLE);
			more_btn.setVisibility(View.GONE);
			break;
		case R.id.load_more:
			loadNextPage();
			break;
		// Voiding is refused while return state is not "0", that is while the order has already
		// been converted.
		case R.id.delete_buy://作废订单
			if(isCanDoBusi()){
				if(!"0".equals(returnState)){
					alert("该进货订单已转进货，作废进货单后才允许作废该进货订单");
					return;
				}
				confirm("确定要作废这条单据么？", new DeleteConfirmListener());
			}
			break;
		// Unaudited ("0") opens the editor; audited asks for confirmation before unauditing.
		case R.id.audit_btn:
			//审核/编辑
			if("0".equals(auditState)){
				openEditOrder();
			}else{
				confirm("确认要反审核进货订单 {"+buyNo+"}?", new UnauditConfirmListener());
			}
			break;
		// Audited ("1") converts to a purchase; otherwise this button requests the audit.
		case R.id.turn_buy:
			if("1".equals(auditState)){
				openTurnBuy();
			}else{
				updateAuditState("1");
			}
			break;
		}
	}

	/**
	 * The editor gets the whole order as a JSON string together with IsEditOrder and the id.
	 */
	private void openEditOrder(){
		Intent intent = new Intent();
		intent.setAction("com.obbedor.wise.seller.action.PurchasedOrderAdd");
		intent.putExtra("IsEditOrder", true);
		intent.putExtra("BuyDetail",orderJson.toString());
		intent.putExtra("BuyId",buyId);
		startActivity(intent);
	}

	/**
	 * Two checks in order: canViewBill on the order's buyer and creator, then add permission on
	 * the purchase menu; each failure shows its own toast.
	 */
	private void openTurnBuy(){
		String buyer = PermissionUtil.getJsonValue(orderJson,BorrowKeys.BUY_USER_ID);
		String createId = PermissionUtil.getJsonValue(orderJson,"CreateUserId");
		String userId = AppSession.getInstance().getUserId();
		if(PermissionUtil.canViewBill(buyer,createId,userId)){
			if(PermissionUtil.hasPermission(buyMenuId,PermissionUtil.PERM_ADD)){
				Intent intent = new Intent();
				intent.setAction(IntentActions.BUY_ADD);
				intent.putExtra("IsFromOrder",true);
				intent.putExtra("BuyDetail",orderJson.toString());
				intent.putExtra("BuyId",buyId);
				startActivity(intent);
			}else {
				ToastUtil.show(PurchasedOrderDetail.this,
						getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			}
		}else{
			ToastUtil.show(PurchasedOrderDetail.this,"对不起，您当前无权限查看他人单据",Toast.LENGTH_LONG);
		}
	}

	/**
	 * Pages hold fifteen rows. With 20 products, page 1 gives tilIndex 15 and hasMore true,
	 * showing rows 0–14; page 2 gives 30, clamped to 20, hasMore false, showing rows 15–19 and
	 * hiding load more.
	 */
	private void loadNextPage(){
		pageIndex++;
		int tilIndex = (pageIndex)*15;
		if(productList.size() <= tilIndex){
    		hasMore = false;
			tilIndex = productList.size();
    	}else{
			hasMore = true;
    	}
		if(hasMore)
		{
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.load_more).setVisibility(View.GONE);
		}

		for (int i = (pageIndex-1)*15; i < tilIndex; i++) {
			View item = getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
			itemViews.add(item);
			Map map = (Map) productList.get(i);
			// The very first row drops its top line, so the list does not begin with a separator.
			if (i == 0) {
				item.findViewById(R.id.top_line).setVisibility(View.GONE);
			}
			else {
				item.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}

			((TextView)item.findViewById(R.id.productName)).setText(String.valueOf(map.get(ProductKeys.PRODUCT_NAME)));
			TextView productId = (TextView) item.findViewById(R.id.product_id);
			String sProductId = map.get(ProductKeys.PRODUCT_ID).toString();
			productId.setText(sProductId);
			((TextView)item.findViewById(R.id.totalAmt)).setText(StringUtils.formatAmount(map.get(BorrowKeys.TOTAL_AMT).toString()));
			((TextView)item.findViewById(R.id.price)).setText(StringUtils.formatAmount(map.get(BorrowKeys.PRICE).toString()));

			// The raw count text is shown unless the row's format flag is "1", in which case the
			// count is formatted from its numeric value.
			double billCount = StringUtils.toDouble(map.get(BorrowKeys.BILL_COUNT).toString());
			String billCount_f = map.get(BorrowKeys.BILL_COUNT).toString();
			if(map.get(BorrowKeys.FORMAT_COUNT_FLAG).equals("1"))
				billCount_f = StringUtils.formatCount(Double.valueOf(billCount));
			// Without a remaining count the line is treated as untouched, remainCount equal to
			// billCount.
			double remainCount=0;
			if(map.containsKey(BorrowKeys.REMAIN_COUNT)){
				remainCount = StringUtils.toDouble(map.get(BorrowKeys.REMAIN_COUNT).toString());
			} else {
				remainCount = billCount;
			}
			ImageView stateImg = (ImageView)item.findViewById(R.id.state_img);
			// With billCount 10: remaining 4 shows the partly-converted icon, remaining 0 or less
			// shows the fully-converted icon, and remaining 10 shows none; return state "2" hides
			// the icon in every case.
			if((remainCount>0&&remainCount<billCount) && !"2".equals(returnState)){
				stateImg.setImageResource(R.drawable.has_buy);
				stateImg.setVisibility(View.VISIBLE);
			} else if(0>=remainCount && !"2".equals(returnState)) {
				stateImg.setImageResource(R.drawable.all_turn_buy);
				stateImg.setVisibility(View.VISIBLE);
			}else{
				item.findViewById(R.id.state_img).setVisibility(View.GONE);
			}
			((TextView) item.findViewById(R.id.count)).setText(billCount_f + StringUtils.nullToEmpty((String)map.get(ProductKeys.UNIT)));

			View item_ll = item.findViewById(R.id.item_main);
			item_ll.setOnClickListener(new ProductItemClickListener(map,sProductId));

			itemContainer.addView(item);
		}
	}

	LinearLayout itemContainer = null;
	List itemViews = null;
	JSONObject detailJson = null;
	
	class ProductItemClickListener implements OnClickListener{
		private Map backMap;
		private String productId;
		
		public ProductItemClickListener(Map  backMap,String productId){
			this.backMap = backMap;
			this.productId = productId;
		}
		public void onClick(View v) {
			
		}
	}

	/**
	 * Stores the returned integer in state before isCanDoBusi is consulted, then opens the add
	 * screen with only the order id.
	 */
	public void openEditIfAllowed(ServerResponse serverResponse) throws JSONException
	{
		state = serverResponse.getData().getInt(ServerResponse.DATA);
		if(this.isCanDoBusi())
		{
			Intent intent = new Intent();
			intent.setAction("com.obbedor.wise.seller.action.PurchasedOrderAdd");
			intent.putExtra("BuyId",buyId);
			startActivity(intent);
		}
	}

	/**
	 * Routes each successful ServerResponse by its action name; a JSONException from any branch is
	 * only printed.
	 */
	@Override
	public void handle(Object result, MessageType messageType) {
		try {
			if (result instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) result;
				if (response.getData().getBoolean(ServerResponse.IS_SUCCESS)) {
					if("ACT_BuyOrder_QueryBuyOrderById".equals(response.getAction()))
					{
						fillOrder(response);
					}
					else if(BorrowInService.QUERY_SOB_STATE.equals(response.getAction()))
					{
						// The same state query serves both page setup and the copy button;
						// turnPending tells them apart.
						if(turnPending)
						{
							openEditIfAllowed(response);
							turnPending = false;
						}else
						{
							state = response.getData().getInt(ServerResponse.DATA);
						}
					}
					else if("ACT_BuyOrder_RemoveBuyOrder".equals(response.getAction()))//删除进货订单
					{
						ToastUtil.show(this, response.getData().getString(ServerResponse.MESSAGE),Toast.LENGTH_LONG);
						findViewById(R.id.delete_buy).setVisibility(View.GONE);
						findViewById(R.id.btn_ll).setVisibility(View.GONE);
						BaseListActivity.needReload = true;
					}
					else if("ACT_BuyOrder_UpdateBuyOrderAuditState".equals(response.getAction()))
					{
						toggleAudit();
						// the order's new update time (Data), which the next audit request sends
						orderJson.put(BillKeys.LAST_UPDATE_TIME, response.getData().getString(ServerResponse.DATA));
					}
				}else {
					// A failed request also cancels a pending copy, so a later state answer does
					// not open the add screen.
					turnPending = false;
					sendMessageToActivity(response.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
