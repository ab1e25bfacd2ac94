/*
 * Shows one sale order read-only and lets the user audit, unaudit, void, copy, print or turn it
 * into a sale, each behind a permission check. initView reads the order id from the launching
 * intent and sends several service requests. Their answers come back later through handle, which
 * dispatches on the action name to showSaleOrder, onRelateSaleDetailLoaded, the state and
 * print-device branches, or the audit and void results. showSaleOrder fills the form, turns the
 * product JSON into maps kept in productList and draws them fifteen at a time through
 * loadMoreProducts. The fields auditState and turnSaleState, set from the order, decide which
 * buttons show, what they say and what onClick does.
 */
package com.obbedor.wise.seller.activity.goods.sale.order;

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
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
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

/**
 * The activity is its own click listener for load_more, audit_btn, turn_sale and delete_sale. The
 * nested static listener classes keep a reference back to it and read its package-private fields
 * directly.
 */
public class SaleOrderDetail extends BaseActivity implements View.OnClickListener {
	/**
	 * Created in initView after the view-permission check. It sends the order, related-sales,
	 * audit and void requests whose answers reach handle.
	 */
	com.obbedor.wise.seller.service.SaleOrderService service = null;
	/**
	 * Copied from the order's "IsOpenTaxRate" when present. An empty value, "1" and any other
	 * value each pick a different tax-amount display in showSaleOrder, and the value is passed on
	 * to the product detail screen.
	 */
	String isOpenTaxRate = "";

	/**
	 * Holds one Map per product line, built in showSaleOrder. showSaleOrder only appends, so the
	 * list must be cleared before the order is fetched again, or every line would appear twice.
	 */
	private List productList = new ArrayList();
	/**
	 * Sales already made from this order. Each related-sales response replaces it, and
	 * onActivityResult resets it.
	 */
	private JSONArray relateSaleDetails = new JSONArray();
	/**
	 * Collects each inflated product row in the order the rows were added.
	 */
	private List productViews = null;
	/**
	 * Order id from the "SaleId" extra. It is sent with every query and passed to the edit, copy,
	 * turn-sale, product and print paths.
	 */
	String saleId = "";
	/**
	 * 销售类型
	 * 0零售，1批发
	 */
	int saleType = 0;
	/**
	 * Stays null until the order response arrives. The print and copy listeners check it, so taps
	 * before then do nothing.
	 */
	JSONObject saleDetail = null;

	/**
	 * When true, the next state response opens the edit screen instead of only storing the state.
	 * Any failed response clears it.
	 */
	boolean pendingEdit = false;

	/**
	 * Set by loadMoreProducts when rows remain past the current page; it decides whether load_more
	 * is shown.
	 */
	private boolean hasMore = false;
	LinearLayout productListView = null;
	/**
	 * Number of 15-row pages drawn so far. At 0, the next loadMoreProducts call draws rows 0 to
	 * 14.
	 */
	int pageIndex = 0;

	/**
	 * Turn-to-sale progress read from the order, compared with "0", "1" and "2". A value of "2"
	 * shows the all_sale_icon badge, hides the per-line badges and hides the button row.
	 */
	String turnSaleState = "";
	/**
	 * "0" means not audited, and any other value is treated as audited. toggleAuditState flips it
	 * between "0" and "1" after the server confirms.
	 */
	String auditState = "";
	/**
	 * Filled from the default print device response, and set to empty when the server reports no
	 * device. It is passed to printBill.
	 */
	String printIp = "";

    /**
     * The layout is inflated before initView, which looks up views in it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale_order_detail);
        
        initView();
    }

    private void initView() {
    	// Without view permission a toast is shown and the screen closes before any request is
    	// sent.
    	if(!BusiUtil.hasPermission(saleOrderMenuId, BusiUtil.PERM_VIEW)){
    		ToastUtil.showToast(SaleOrderDetail.this,getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
        	finish();
        	return;
        }
    	
    	productListView = (LinearLayout)findViewById(R.id.listView);
		// The row container is emptied and a fresh row list is created, so the first page starts
		// clean.
		productListView.removeAllViews();
		productViews = new ArrayList();
    	
   	 	findViewById(R.id.load_more).setOnClickListener(this);
    	
    	querySOBState();
    	
    	service = new com.obbedor.wise.seller.service.SaleOrderService(this);
    	
    	TitleBarView titleView = (TitleBarView)findViewById(R.id.titleBar);
    	titleView.setTitle("销售订单详细");
    	
    	if(BusiUtil.hasPermission(saleOrderMenuId, BusiUtil.PERM_PRINT)){
    		titleView.addRightButton(R.drawable.title_preview_btn, new PrintClickListener(SaleOrderDetail.this),"打印");
    	}
    	
    	if(BusiUtil.hasPermission(saleOrderMenuId, BusiUtil.PERM_ADD)){
	    	titleView.addSecondRightButton(R.drawable.title_copy_btn, new CopyClickListener(SaleOrderDetail.this),"复制新增");
    	}

    	// Without cancel permission the void button stays hidden. showSaleOrder shows it again
    	// only for an open order when the permission is held.
    	if(!BusiUtil.hasPermission(saleOrderMenuId, BusiUtil.PERM_CANCEL)){
    		findViewById(R.id.delete_sale).setVisibility(View.GONE);
    	}
    	
    	Intent i = getIntent();
		saleId = i.getStringExtra("SaleId");
		// These requests answer through handle; a JSONException here is printed and the screen
		// stays empty.
		try{
			service.querySaleOrderById(saleId,"","");
			service.queryRelateSaleDetail(saleId);
			new BorrowInService(SaleOrderDetail.this).queryDefaultPrintDevice();
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		// delete_sale gets its listener only in showSaleOrder, once the order is known to be open.
		findViewById(R.id.audit_btn).setOnClickListener(this);
		findViewById(R.id.turn_sale).setOnClickListener(this);
		
		// Asks for the state. Because pendingEdit is false here, the answer is only stored.
		loadSaleOrderRequest();
    }
    
    /**
     * Every service answer comes through here, and only ServerResponse objects are handled. A
     * failed response clears pendingEdit and shows the server message in a dialog. A JSONException
     * while reading any answer is printed and otherwise ignored.
     */
    @Override
    public void handle(Object data, MessageType messageType) {
    	try {
			if(data instanceof ServerResponse){
				ServerResponse sr = (ServerResponse)data;
				boolean succ = sr.getJson().getBoolean(ServerResponse.IS_SUCCESS);
				if(succ){
					String actionName = sr.getAction();
					if("ACT_SaleOrder_QuerySaleOrderById".equals(actionName)){
						showSaleOrder(sr);
					}
					else if ("ACT__SaleOrder_queryRelateSaleDetail".equals(actionName)){
						onRelateSaleDetailLoaded(sr);
					}
					else  if(BorrowInService.ACT_QUERY_STATE.equals(actionName)){
						// With pendingEdit set, the answer opens the edit screen once and the flag
						// is cleared afterwards. Otherwise only the Data number is stored in
						// state.
						if(pendingEdit){
							editSaleOrder(sr);
							pendingEdit = false;
						}
						else
							state = sr.getJson().getInt(ServerResponse.DATA);
					}
					else if ("ACT_SaleOrder_WriteBackSaleOrder".equals(actionName)){
						// After a successful void the message is shown and the list screen is told
						// to reload. The delete button and the action row are both hidden, so the
						// order can't be voided or audited from here again.
						ToastUtil.showToast(SaleOrderDetail.this, sr.getJson().getString(ServerResponse.MESSAGE),Toast.LENGTH_LONG);
						BaseListActivity.needReload=true;
						findViewById(R.id.delete_sale).setVisibility(View.GONE);
						findViewById(R.id.btn_ll).setVisibility(View.GONE);
						
					}
					else if("ACT__SaleOrder_SetSaleAuditState".equals(actionName)){
						// The server confirmed an audit or unaudit, so the local state and button
						// labels flip without fetching the order again.
						toggleAuditState();
					}
					else if("ACT_getDefaultPrintDeviceByUserId".equals(actionName)){
		    			JSONObject printData = sr.getJson().getJSONObject("Data");
		    			// An empty printIp stands for no default device.
		    			if(printData.getBoolean("HasData")){
		    				printIp = printData.getString("PrintIP");
		    			}
		    			else{
		    				printIp = "";
		    			}
		    		}
				} else{
					pendingEdit = false;
					String msg = sr.getJson().getString(ServerResponse.MESSAGE);
					sendMessageToActivity(msg,MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Flag "1" audits and flag "0" takes the audit back; the order number is sent along with the
	 * id. Without audit permission only a toast is shown. A successful reply ends in
	 * toggleAuditState.
	 */
	private void audit(String flag) {
		if(!BusiUtil.hasPermission(saleOrderMenuId, BusiUtil.PERM_AUDIT)){
    		ToastUtil.showToast(SaleOrderDetail.this,getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
        }
		else{
			String saleNo = BusiUtil.getJsonValue(saleDetail, ProductKeys.SALE_NO);
			service.setAuditState(saleId,flag,saleNo);
		}
	}

    private void loadSaleOrderRequest() {
    	// A separate BorrowInService instance sends the state request, and this local variable
    	// hides the field. A JSONException here is dropped without a trace.
    	BorrowInService service = new BorrowInService(SaleOrderDetail.this);
    	try {
			service.queryState();
		} catch (JSONException e) {
		}
	}

    /**
     * Called only after the server confirms. It relies on the previous auditState: "0" becomes "1"
     * with the labels 反审核 and 转销售, and any other value becomes "0" with 编辑 and 审核. needReload
     * makes the list screen refresh.
     */
    private void toggleAuditState(){
		Button auditBtn = (Button) findViewById(R.id.audit_btn);
		Button returnBtn = (Button) findViewById(R.id.turn_sale);

		if("0".equals(auditState)){
			ToastUtil.showToast(SaleOrderDetail.this,"审核成功",Toast.LENGTH_LONG);
			auditState = "1";

			auditBtn.setText("反审核");
			returnBtn.setText("转销售");
		}
		else{
			ToastUtil.showToast(SaleOrderDetail.this,"反审核成功",Toast.LENGTH_LONG);
			auditState = "0";

			auditBtn.setText("编辑");
			returnBtn.setText("审核");
		}
		
		BaseListActivity.needReload=true;
	}
    
    /**
     * A missing or empty array hides the related-sales section. Otherwise the rows are rebuilt
     * from the new array.
     */
    private void onRelateSaleDetailLoaded(ServerResponse sr) {
    	try {
	    	relateSaleDetails = sr.getJson().getJSONArray(ServerResponse.DATA);
	    	if(relateSaleDetails == null || relateSaleDetails.length()==0){
	    		((LinearLayout)findViewById(R.id.ll_turn_sale)).setVisibility(View.GONE);
	    	}
	    	else
				showRelateSales();
	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
    private void updateLoadMoreVisibility(){
		if(hasMore){
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(R.id.load_more).setVisibility(View.GONE);
		}
	}
    
    /**
     * Draws the next page of up to 15 rows from productList below the earlier pages. Example with
     * 32 lines: the first call sets pageIndex to 1 and toIndex to 15, hasMore is true, and rows 0
     * to 14 are drawn. The second call draws rows 15 to 29. The third computes 45, clips it to 32,
     * sets hasMore to false, draws rows 30 and 31 and hides the button.
     */
    private void loadMoreProducts() {
		pageIndex ++ ;

		// 每页显示15条商品
		int toIndex = pageIndex * 15;
		int total = productList.size();
		if(total <= toIndex){
			hasMore = false;
			toIndex = total;
		}else{
			hasMore = true;
		}

		updateLoadMoreVisibility();
		
		for(int i=(pageIndex -1) * 15; i<toIndex;i++){
			View productView = getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
			productViews.add(productView);
			final Map product = (Map)productList.get(i);
			
			// Only the first row of the whole list hides its top divider; rows that start later
			// pages keep theirs.
			if(i == 0){
				productView.findViewById(R.id.top_line).setVisibility(View.GONE);
			}
			else{
				productView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			((TextView)productView.findViewById(R.id.productName)).setText(BusiUtil.getMapValue(product, ProductKeys.PRODUCT_NAME));
			TextView productIdTV = ((TextView)productView.findViewById(R.id.product_id));

			String productId = BusiUtil.getMapValue(product, ProductKeys.PRODUCT_ID);
			productIdTV.setText(productId);
			((TextView)productView.findViewById(R.id.totalAmt)).setText(StringUtils.formatAmount(BusiUtil.getMapValue(product, ProductKeys.TOTAL_AMT)));
			((TextView)productView.findViewById(R.id.price)).setText(StringUtils.formatAmount(BusiUtil.getMapValue(product, ProductKeys.PRICE)));
			
			// quantity is parsed for the badge comparison, while count keeps the raw text for
			// display.
			double quantity = StringUtils.parseDouble(BusiUtil.getMapValue(product, ProductKeys.COUNT));
			String count = BusiUtil.getMapValue(product, ProductKeys.COUNT);
			
			String isGift  = BusiUtil.getMapValue(product, ProductKeys.IS_GIFT);
			// Gift lines show the quantity reformatted through formatNumber instead of the raw
			// text.
			if(isGift.equals("1"))
				count = StringUtils.formatNumber(Double.valueOf(quantity));
			
			productView.findViewById(R.id.no_io_ll).setVisibility(View.GONE);
			
			// REMAIN_COUNT is compared with the ordered quantity. Example with 10 ordered: 4 left
			// shows has_sale, 0 left shows all_turn_sale, and 10 left shows no badge. When
			// turnSaleState is "2" no line badge shows at all.
			double turnSaleQty = StringUtils.parseDouble(BusiUtil.getMapValue(product, ProductKeys.REMAIN_COUNT));
			
			ImageView hasTurnSale = ((ImageView)productView.findViewById(R.id.state_img));
			if(turnSaleQty>0 && turnSaleQty < quantity && !"2".equals(turnSaleState)){
				hasTurnSale.setImageResource(R.drawable.has_sale);
				hasTurnSale.setVisibility(View.VISIBLE);
			}
			else if(turnSaleQty <= 0 && !"2".equals(turnSaleState)){
				hasTurnSale.setImageResource(R.drawable.all_turn_sale);
				hasTurnSale.setVisibility(View.VISIBLE);
			}
			else{
				hasTurnSale.setVisibility(View.GONE);
			}
			
			((TextView)productView.findViewById(R.id.count)).setText(count + StringUtils.nullToEmpty(BusiUtil.getMapValue(product, "ProductUnitName")));
			productView.findViewById(R.id.is_package_state).setVisibility(View.GONE);

			productView.findViewById(R.id.item_main).setOnClickListener(new ProductItemClickListener(
					SaleOrderDetail.this,
					product,productId,turnSaleQty,quantity));
			
			productListView.addView(productView);
	    }
	}
    
    /**
     * Throws JSONException if an element isn't an object, and the caller prints it. Each row
     * reuses the return-row layout, relabelled with the sale number and its formatted date.
     */
    private void showRelateSales() throws JSONException{
    	((LinearLayout)findViewById(R.id.ll_turn_sale)).setVisibility(View.VISIBLE);

    	final LinearLayout returnListView = (LinearLayout)findViewById(R.id.turn_sale_list_view);
    	// Rows are removed first, so a reload replaces the list instead of appending to it.
    	returnListView.removeAllViews();
		
    	int relateSaleCount = relateSaleDetails.length();
	    for(int i=0; i<relateSaleCount;i++){
			View productView = getLayoutInflater().inflate(R.layout.bill_return_product_list_item, null);
			JSONObject relateSale = relateSaleDetails.getJSONObject(i);
			
			if(i == 0){
				productView.findViewById(R.id.top_line).setVisibility(View.GONE);
			}
			else{
				productView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}

			((TextView)productView.findViewById(R.id.return_no_label)).setText("销售单号：");
			((TextView)productView.findViewById(R.id.return_no)).setText(BusiUtil.getJsonValue(relateSale, "SaleNo"));
			((TextView)productView.findViewById(R.id.return_date)).setText(StringUtils.formatDate(BusiUtil.getJsonValue(relateSale, "SaleDate")));

			// Tapping a row opens that sale with request 120.
			productView.findViewById(R.id.item_main).setOnClickListener(new SaleItemClickListener(SaleOrderDetail.this,relateSale));
			
			returnListView.addView(productView);
	    }
	}
    
    /**
     * Requires add permission. Opens the order-add screen with Type 1, the whole order as JSON
     * text and the id, then closes this screen. The audit_btn labelled 编辑 on an unaudited order
     * also lands here.
     */
    private void copyToNewSale(){
    	if(!BusiUtil.hasPermission(saleOrderMenuId, BusiUtil.PERM_ADD)){
    		ToastUtil.showToast(SaleOrderDetail.this,getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
        }
    	else{
	    	Intent i = new Intent();
		     i.setAction("com.obbedor.wise.seller.action.saleOrderAdd");
		     i.putExtra("Type",1);
		     String sr=saleDetail.toString();
		     i.putExtra("SaleDetail", sr);
		     i.putExtra("SaleId", saleId);
		     startActivityForResult(i, 1);
		     finish();
    	}
    }
    
    /**
     * Makes two checks. The data permission compares the order's sale user and creator with the
     * session user, and then add permission on the sale menu is required. Passing both opens the
     * sale-add screen with Type 1, the order JSON and SaleOrderId; this screen stays open and
     * reloads when request 1 returns.
     */
    private void turnSale(){
    	String currentUserId = AppSession.getInstance().getUserId();
    	if(BusiUtil.hasDataPermission(BusiUtil.getJsonValue(saleDetail, ProductKeys.SALE_USER_ID), 
    			BusiUtil.getJsonValue(saleDetail, "CreateUserId"), currentUserId)){
	    	if(BusiUtil.hasPermission(saleMenuId, BusiUtil.PERM_ADD)){
		    	Intent i = new Intent();
			     i.setAction(IntentActions.SALE_ADD);
			     i.putExtra("Type",1);
			     String sr=saleDetail.toString();
			     i.putExtra("SaleDetail", sr);
			     i.putExtra("SaleOrderId", saleId);
			     startActivityForResult(i, 1);
	    	}
	    	else{
	    		ToastUtil.showToast(SaleOrderDetail.this,getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
	        }
    	}else{
    		ToastUtil.showToast(SaleOrderDetail.this,"对不起，您当前无权限查看他人单据",Toast.LENGTH_LONG);
    	}
	}

	/**
	 * Request 1 reloads on any result, while request 120 (a related sale) reloads only with result
	 * 1. The product list, page counter, rows and related sales are reset first, because
	 * showSaleOrder appends and loadMoreProducts counts pages from pageIndex.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(1 == requestCode || 
				(requestCode == 120 && resultCode == 1) ){
			productList.clear();
			pageIndex = 0;
			productListView.removeAllViews();
			relateSaleDetails = new JSONArray();
			try {
				service.querySaleOrderById(saleId,"","");
				service.queryRelateSaleDetail(saleId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
    
	/**
	 * Fills every field from the order JSON. It throws JSONException when Data or the product list
	 * is missing; handle prints it and the form may stay partly filled.
	 */
	public void showSaleOrder(ServerResponse sr) throws JSONException{
		saleDetail = sr.getJson().getJSONObject(ServerResponse.DATA);
	    
	    JSONArray productDetails = saleDetail.getJSONArray(ProductKeys.PRODUCT_LIST);
	    
	    // Each value goes through StringUtils.convertValue so that the rows can read it with
	    // getMapValue.
	    for(int i=0; i<productDetails.length();i++){
	    	JSONObject j = productDetails.getJSONObject(i);
	    	Map m = new HashMap();
	    	Iterator<String> iterator = j.keys();
	    	while(iterator.hasNext()){
	    		String key = iterator.next();
	    		Object value = j.get(key);
	    		m.put(key, StringUtils.convertValue(value));
	    	}
	    	productList.add(m);
	    }
	    
	    ((FormEditText)findViewById(R.id.saleNo)).setText(BusiUtil.getJsonValue(saleDetail, ProductKeys.SALE_NO));
		((FormEditText)findViewById(R.id.client)).setText(BusiUtil.getJsonValue(saleDetail, ProductKeys.CLIENT_NAME));
		
		// Without SaleType the previous saleType is kept, which is 0 on first load.
		if(saleDetail.has(ProductKeys.SALE_TYPE)){
			saleType = saleDetail.getInt(ProductKeys.SALE_TYPE);
		}
		
		((FormEditText)findViewById(R.id.sale_type)).setText(saleType==0?"零售":"批发");
		((FormEditText)findViewById(R.id.totalAmt)).setText(BusiUtil.getJsonValue(saleDetail, ProductKeys.TOTAL_AMT));
		
		if(saleDetail.has("IsOpenTaxRate"))
			isOpenTaxRate = saleDetail.getString("IsOpenTaxRate");
		
		// Tax display: with IsOpenTaxRate empty, the amount shows only when it is present and
		// nonzero. With any value but "1", it hides when it parses to 0. With "1" it always shows.
		if(StringUtils.isEmpty(isOpenTaxRate)){
			
			if(StringUtils.isNotEmpty(BusiUtil.getJsonValue(saleDetail, ProductKeys.TAX_AMT)) && StringUtils.parseDouble(BusiUtil.getJsonValue(saleDetail, ProductKeys.TAX_AMT)) != 0){
				
				((FormEditText)findViewById(R.id.taxAmt)).setText(BusiUtil.getJsonValue(saleDetail, ProductKeys.TAX_AMT));
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
				
			}else{
				
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.GONE);
				
			}
		}else if(!"1".equals(isOpenTaxRate)){
			
			if(0 == StringUtils.parseDouble(BusiUtil.getJsonValue(saleDetail, ProductKeys.TAX_AMT))){
				
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.GONE);
				
			}else{
				
				((FormEditText)findViewById(R.id.taxAmt)).setText(BusiUtil.getJsonValue(saleDetail, ProductKeys.TAX_AMT));
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
				
			}
		}else{
			
			((FormEditText)findViewById(R.id.taxAmt)).setText(BusiUtil.getJsonValue(saleDetail, ProductKeys.TAX_AMT));
			((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			
		}
		
		((FormEditText)findViewById(R.id.taxAmt)).setText(BusiUtil.getJsonValue(saleDetail, ProductKeys.TAX_AMT));
		// OTHER_FEE is read with getString; when the key is absent the field stays empty.
		String otherFee = "";
		if(saleDetail.has(ProductKeys.OTHER_FEE))
			otherFee = saleDetail.getString(ProductKeys.OTHER_FEE);
		((FormEditText)findViewById(R.id.otherFee)).setText(otherFee);

		((FormEditText)findViewById(R.id.fareceAmt)).setText(BusiUtil.getJsonValue(saleDetail, ProductKeys.RECE_AMT));
		((FormEditText)findViewById(R.id.busiDate)).setText(BusiUtil.getJsonValue(saleDetail, ProductKeys.BUSI_DATE).substring(0,10));
		
		String operUser = BusiUtil.getJsonValue(saleDetail, ProductKeys.SALE_USER_NAME);
		
		String userType = BusiUtil.getJsonValue(saleDetail, "SaleUserType");
		
		// Unless the server version is 2, the operator gets a role suffix: empty or "0" adds 员工,
		// "1" adds 导购员, and other values add nothing.
		if(2 != BusiUtil.getServerVersion()){
			if(StringUtils.isEmpty(userType) || "0".equals(userType)){
				operUser = operUser+"（员工）";
			}
			else if("1".equals(userType)){
				operUser = operUser+"（导购员）";
			}
		}

		((FormEditText)findViewById(R.id.operUser)).setText(operUser);
		((FormEditText)findViewById(R.id.createUser)).setText(BusiUtil.getJsonValue(saleDetail, ProductKeys.CREATE_USER_NAME));
		((FormEditText)findViewById(R.id.createDate)).setText(BusiUtil.getJsonValue(saleDetail, ProductKeys.CREATE_DATE));
		((EditText)findViewById(R.id.remark)).setText(StringUtils.nullToEmpty(BusiUtil.getJsonValue(saleDetail, ProductKeys.REMARK)));
		
		FormEditText discount = (FormEditText)findViewById(R.id.discount);
		
		// discountType defaults to 0 when absent. Example: a rate of 95 shows "95%" under 折扣率, and
		// type 1 shows the formatted DISCOUNT_AMT under 折扣额.
		int discountType = 0;
		if(saleDetail.has(ProductKeys.DISCOUNT_TYPE)){
			discountType = saleDetail.getInt(ProductKeys.DISCOUNT_TYPE);
		}
		if(discountType==0){
			discount.setLabel("折扣率");
			String discountValue =  BusiUtil.getJsonValue(saleDetail, ProductKeys.DISCOUNT_RATE)+"%";
			discount.setText(discountValue);
		}else{
			discount.setLabel("折扣额");
			String discountValue =  StringUtils.formatAmount(BusiUtil.getJsonValue(saleDetail, ProductKeys.DISCOUNT_AMT));
			discount.setText(discountValue);
		}
		
		 turnSaleState = BusiUtil.getJsonValue(saleDetail, ProductKeys.TURN_SALE_STATE);
		
		// The badge is reset first, so reloading an order that isn't fully turned hides it.
		findViewById(R.id.all_sale_icon).setVisibility(View.GONE);
		
		if("2".equals(turnSaleState)){
			findViewById(R.id.all_sale_icon).setVisibility(View.VISIBLE);
		}
		
		// Draws the first page. This relies on pageIndex being 0 and on turnSaleState already
		// being set above, because the row badges read it.
		loadMoreProducts();
		
		// A BILL_STATE of "0" is the only state that shows the delete button (with cancel
		// permission) and the action row.
		String state = BusiUtil.getJsonValue(saleDetail, ProductKeys.BILL_STATE);
		
		auditState = BusiUtil.getJsonValue(saleDetail, "AuditState");
		
		if("0".equals(state)){
			if(BusiUtil.hasPermission(saleOrderMenuId, BusiUtil.PERM_CANCEL)){
				findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
				findViewById(R.id.delete_sale).setOnClickListener(this);
			}
			else{
				findViewById(R.id.delete_sale).setVisibility(View.GONE);
			}
		}
		else{
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}
		
		if("0".equals(state)){
			findViewById(R.id.btn_ll).setVisibility(View.VISIBLE);
			
			Button auditBtn = (Button) findViewById(R.id.audit_btn);
			Button returnBtn = (Button) findViewById(R.id.turn_sale);
			auditBtn.setVisibility(View.VISIBLE);
			returnBtn.setVisibility(View.VISIBLE);
			
			// Labels by state: an unaudited order gets 编辑 and 审核. When audited, turnSaleState "0"
			// gives 反审核 (hidden when HasNoPaySale is true) and 转销售, "1" hides the audit button,
			// and "2" hides the row. onClick reads the same fields to choose the action.
			if("0".equals(auditState)){
				auditBtn.setText("编辑");
				returnBtn.setText("审核");
			}
			else{
				if("0".equals(turnSaleState)){
					if(saleDetail.has("HasNoPaySale") && saleDetail.getBoolean("HasNoPaySale")){
						auditBtn.setVisibility(View.GONE);
					}
					else{
						auditBtn.setText("反审核");
					}
					returnBtn.setText("转销售");
				}
				else if("1".equals(turnSaleState)){
					auditBtn.setVisibility(View.GONE);
					returnBtn.setText("转销售");
				}
				else if("2".equals(turnSaleState)){
					findViewById(R.id.btn_ll).setVisibility(View.GONE);
				}
			}		
		}
		else{
			findViewById(R.id.btn_ll).setVisibility(View.GONE);
		}
		
		String receDate = BusiUtil.getJsonValue(saleDetail, "ReceDate");
		String linkMan = BusiUtil.getJsonValue(saleDetail, "ClientLink");
		String linkTel = BusiUtil.getJsonValue(saleDetail, "ClientTel");
		String sendAddress = BusiUtil.getJsonValue(saleDetail, "ReceAddress");
		
		// The delivery block shows when any of the four values is non-empty, and the date picker
		// is made read-only with no arrow.
		if(StringUtils.isEmpty(receDate) && StringUtils.isEmpty(linkMan) && 
			StringUtils.isEmpty(linkTel) && StringUtils.isEmpty(sendAddress)){
			findViewById(R.id.send_ll).setVisibility(View.GONE);
		}
		else{
			findViewById(R.id.send_ll).setVisibility(View.VISIBLE);
			
			DropDownView sendDate = (DropDownView)findViewById(R.id.send_date);
			FormEditText linkManName =  ((FormEditText)findViewById(R.id.link_man));
			FormEditText linkTelTV =  ((FormEditText)findViewById(R.id.link_tel));
			EditText sendAddressTV =  ((EditText)findViewById(R.id.send_address));
			
			sendDate.setText(receDate);
			linkManName.setText(linkMan);
			linkTelTV.setText(linkTel);
			sendAddressTV.setText(StringUtils.nullToEmpty(sendAddress));
			
			//设置外观
			sendDate.setEditable(false,false);

			sendDate.setArrawVisible(false);
		}
		
		// 设置门店名称
		DropDownView branchName = ((DropDownView)findViewById(R.id.branch));
		// The branch name shows only on server version 1 with branches enabled in the session. The
		// field is made read-only in every case.
		if(1 == BusiUtil.getServerVersion()){
			if(AppSession.getInstance().isBranchEnabled()){
				branchName.setValue(BusiUtil.getJsonValue(saleDetail, "BranchName"), false);
				branchName.setVisibility(View.VISIBLE);
			}else{
				branchName.setVisibility(View.GONE);
			}
		}else{
			branchName.setVisibility(View.GONE);
		}
		branchName.setEditable(false, false);
	}
	
	/**
	 * Stores the state number from the answer before isCanDoBusi runs. When that allows it, the
	 * order-add screen opens with Type 2, the id and the order JSON. It is only reached from
	 * handle while pendingEdit is set.
	 */
	public void editSaleOrder(ServerResponse sr) throws JSONException {
		state = sr.getJson().getInt(ServerResponse.DATA);
		if(isCanDoBusi()){
			Intent i = new Intent();
		     i.setAction("com.obbedor.wise.seller.action.saleOrderAdd");
		     i.putExtra("SaleId", saleId);
		     i.putExtra("Type",2);
		     String sr2=saleDetail.toString();
		     i.putExtra("SaleDetail", sr2);
		     
		     startActivity(i);
		}
	}

	/**
	 * Dispatches on the view id, and load_more draws the next page. audit_btn follows auditState:
	 * "0" goes to copyToNewSale, and otherwise it asks to confirm an unaudit. turn_sale works the
	 * other way round: audited orders are turned into a sale, and others are audited with flag
	 * "1".
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.more_btn:
			Button btn = (Button) findViewById(R.id.more_btn);
			LinearLayout moreInfo = (LinearLayout)findViewById(R.id.more_info);
			moreInfo.setVisibility(View.VISIBLE);
			btn.setVisibility(View.GONE);
			break;
		case R.id.load_more:
			loadMoreProducts();
			break;
		case R.id.audit_btn:
			if("0".equals(auditState))
				copyToNewSale();
			else
				confirm("确定要反审核这条单据么？", "确定", "取消", new UnauditConfirmListener(SaleOrderDetail.this), null);
			break;
		case R.id.delete_sale:
			// Voiding needs isCanDoBusi and a turnSaleState of "0"; any other turn state only
			// shows the toast.
			if(isCanDoBusi()){
				if("0".equals(turnSaleState)){
					confirm("确定要作废这条单据么？",new DeleteConfirmListener(this));
				}else{
					ToastUtil.showToast(baseContext, "该销售订单已转销售，作废销售单后才允许作废该销售订单", Toast.LENGTH_LONG);
				}
			}
			break;
		case R.id.turn_sale:
			if("1".equals(auditState))
				turnSale();
			else
				audit("1");
		}
	}

	/** "打印": opens the print preview of this order (bill type 9), or with 快速打印 prints it straight away. */
	static class PrintClickListener implements View.OnClickListener {
		private final SaleOrderDetail activity;

		PrintClickListener(SaleOrderDetail activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Taps before the order has arrived do nothing, because saleDetail is still null.
			if (activity.saleDetail != null)
				com.obbedor.app.core.common.PermissionUtil.printBill(activity, "9", activity.saleDetail, activity.printIp);
		}
	}

	/** "复制新增": opens a new order filled from this one. */
	static class CopyClickListener implements View.OnClickListener {
		private final SaleOrderDetail activity;

		CopyClickListener(SaleOrderDetail activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Copy also waits for the order, since copyToNewSale serialises saleDetail into the
			// intent.
			if (activity.saleDetail != null)
				activity.copyToNewSale();
		}
	}

	/** A product line: opens its detail (ordered, turned into sales, left). */
	static class ProductItemClickListener implements View.OnClickListener {
		private final SaleOrderDetail activity;
		private final Map product;
		private final String productId;

		ProductItemClickListener(SaleOrderDetail activity, Map product, String productId, double turnSaleQty, double quantity) {
			this.activity = activity;
			this.product = product;
			this.productId = productId;
		}

		@Override
		public void onClick(View v) {
			// Passes the order id, its sale type, the product id, the line's BusiDetailId and the
			// tax flag. No result is expected back.
			Intent intent = new Intent("com.obbedor.wise.seller.action.SaleOrderDetailProduct");
			intent.putExtra("BillId", activity.saleId);
			intent.putExtra("SaleType", activity.saleType);
			intent.putExtra("ProductId", productId);
			intent.putExtra("BusiDetailId", BusiUtil.getMapValue(product, "BusiDetailId"));
			intent.putExtra("IsOpenTaxRate", activity.isOpenTaxRate);
			activity.startActivity(intent);
		}
	}

	/** A sale made from this order: opens that sale (a void there, result 1 of request 120, reloads). */
	static class SaleItemClickListener implements View.OnClickListener {
		private final SaleOrderDetail activity;
		private final JSONObject relateSale;

		SaleItemClickListener(SaleOrderDetail activity, JSONObject relateSale) {
			this.activity = activity;
			this.relateSale = relateSale;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.SALE_DETAIL);
			intent.putExtra("SaleId", BusiUtil.getJsonValue(relateSale, "SaleId"));
			// With request 120, onActivityResult reloads this order when the sale screen returns
			// result 1.
			activity.startActivityForResult(intent, 120);
		}
	}

	/** "确定要反审核这条单据么？" OK: takes the audit back (flag 0). */
	static class UnauditConfirmListener implements android.content.DialogInterface.OnClickListener {
		private final SaleOrderDetail activity;

		UnauditConfirmListener(SaleOrderDetail activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// The reply reaches toggleAuditState through handle, which sets auditState back to
			// "0".
			activity.audit("0");
		}
	}

	/** "确定要作废这条单据么？" OK: voids (closes) this order (ACT_SaleOrder_WriteBackSaleOrder). */
	static class DeleteConfirmListener implements android.content.DialogInterface.OnClickListener {
		private final SaleOrderDetail activity;

		DeleteConfirmListener(SaleOrderDetail activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			try {
				// A JSONException here is printed. A successful reply arrives in handle's
				// write-back branch, which hides the delete button and the action row.
				activity.service.writeBackSaleOrder(activity.saleId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
