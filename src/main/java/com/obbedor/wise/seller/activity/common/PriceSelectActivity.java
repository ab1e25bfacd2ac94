/*
 * Shows the reference prices available for one product and lets the user tap one to return it to
 * the caller. onCreate sets the layout, then initViews reads the "SeletcedId" and "Type" extras,
 * sets the tip text, and calls loadNearPrices to request prices by price type, unit, product,
 * contact and branch. handle passes the "ACT_queryProductNearPrice" response to renderPriceList,
 * which adds one PriceItemView for each price that the type and the user's permissions allow. Each
 * item's listener sets selectedPriceType and calls returnSelectedPrice, which finishes with result
 * code 3.
 */
package com.obbedor.wise.seller.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.PriceItemView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 价格选择界面
 */
public class PriceSelectActivity  extends BaseActivity{
    
	/**
	 * Starts as the caller's current choice from "SeletcedId" and is overwritten by whichever
	 * price listener fires. "1" means retail or reference purchase, "2" wholesale, and "3" recent
	 * sale or recent purchase.
	 */
	String selectedPriceType = "1"; 
	String price = "";
	/**
	 * Replaced in initViews by the "Type" extra.
	 */
	private String priceType = "1"; //1表示为营销价格(零售价格、批发价格、最近售价),3表示为采购价格(参考进价、最近进价)
	/**
	 * The "BranchId" extra when it is present and non-empty, otherwise the session's branch.
	 */
	private String branchId = "";
	BorrowInService warehouseService = null;
	
	/**
	 * warehouseService has to exist before loadNearPrices runs, so the two steps at the end stay
	 * in this order.
	 */
	private void initViews(){
		 selectedPriceType = this.getIntent().getStringExtra("SeletcedId");
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		TextView tips = (TextView)findViewById(R.id.tips);
		titleBar.setTitle("选择价格");
		
		priceType = this.getIntent().getStringExtra("Type");
		
		if("1".equals(priceType)){
			tips.setText("最近售价记录了该客户最近的销售价格");
		}else if("3".equals(priceType)){
			tips.setText("最近进货价记录了该供应商最近的进货价格");
		}
		
		warehouseService = new BorrowInService(this);
		loadNearPrices();
	}
	
	/**
	 * 加载生成价格列表
	 */
	private void renderPriceList(ServerResponse rep){
		// Reads "Type" and "Price" from each row. Types 1, 2 and 4 are shown only for price type
		// "1", and types 3 and 5 only for "3". Types 1 to 3 also need a view permission, and any
		// other type is skipped. Example: price type "3" with rows of Type 1 and 5 adds only the
		// recent purchase item. Items are appended to list_view without removing existing ones.
		LinearLayout listView = (LinearLayout)findViewById(R.id.list_view);
		
		try {
			JSONArray jsonArr = rep.getData().getJSONArray(ServerResponse.DATA);
			if(jsonArr != null && jsonArr.length() > 0){
				int priceCount = jsonArr.length();
				for(int i=0;i<priceCount;i++){
					JSONObject jsonObj = jsonArr.getJSONObject(i);
					String price = jsonObj.getString("Price");
					
					// A non-numeric "Type" makes parseInt throw NumberFormatException, which the
					// JSONException handler does not catch.
					switch(Integer.parseInt(jsonObj.getString("Type"))){
						case 1: //零售价
							if ("1".equals(priceType) && PermissionUtil.hasPermission(PermissionUtil.VIEW_RETAIL_PRICE)) {
								PriceItemView priceItemView = new PriceItemView(this);
								priceItemView.setLabel("零售价");
								priceItemView.setText(price);
								// Retail and reference purchase both match code "1", and recent
								// sale and recent purchase both match "3". Only one family is
								// shown per price type, so at most one item of each code appears.
								if(this.selectedPriceType.equals("1")){
									priceItemView.setPriceSelected(true);
								}
								priceItemView.setOnClickListener(new RetailPriceListener(this,price));
								listView.addView(priceItemView);
							}
							break;
						case 2: //批发价
							if ("1".equals(priceType) && PermissionUtil.hasPermission(PermissionUtil.VIEW_WHOLESALE_PRICE)) {
								PriceItemView priceItemView = new PriceItemView(this);
								priceItemView.setLabel("批发价");
								priceItemView.setText(price);
								if(this.selectedPriceType.equals("2")){
									priceItemView.setPriceSelected(true);
								}
								priceItemView.setOnClickListener(new WholesalePriceListener(this,price));
								listView.addView(priceItemView);
							}
							break;
						case 3: //参考进货价
							if ("3".equals(priceType) && PermissionUtil.hasPermission(PermissionUtil.VIEW_REFERENCE_PURCHASE_PRICE)) {
								PriceItemView priceItemView = new PriceItemView(this);
								priceItemView.setLabel("参考进货价");
								priceItemView.setText(price);
								if(this.selectedPriceType.equals("1")){
									priceItemView.setPriceSelected(true);
								}
								priceItemView.setOnClickListener(new ReferencePurchasePriceListener(this,price));
								listView.addView(priceItemView);
							}
							break;
						case 4: //最近售价
							if ("1".equals(priceType)) {
								PriceItemView priceItemView = new PriceItemView(this);
								priceItemView.setLabel("最近售价");
								priceItemView.setText(price);
								if(this.selectedPriceType.equals("3")){
									priceItemView.setPriceSelected(true);
								}
								priceItemView.setOnClickListener(new RecentSalePriceListener(this,price));
								listView.addView(priceItemView);
							}
							break;
						case 5: //最近进货价
							if ("3".equals(priceType)) {
								PriceItemView priceItemView = new PriceItemView(this);
								priceItemView.setLabel("最近进货价");
								priceItemView.setText(price);
								if(this.selectedPriceType.equals("3")){
									priceItemView.setPriceSelected(true);
								}
								priceItemView.setOnClickListener(new RecentPurchasePriceListener(this,price));
								listView.addView(priceItemView);
							}
							break;
						default:
								break;
						
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 返回所选的价格信息
	 * @param refPrice
	 */
	private void returnSelectedPrice(String refPrice){
		// The sale action is used for price type "1" or "4" and the purchase action for any other.
		// The same price goes into both "RefPrice" and "Price", and the result code is always 3.
		Intent it = new Intent();
		if (priceType.equals("1") ||  priceType.equals("4"))
		{
			it.setAction(IntentActions.ACTION_SALE_PRICE);
		}
		else {
			it.setAction(IntentActions.ACTION_PURCHASE_PRICE);
		}
		
		it.putExtra("SeletcedId", selectedPriceType);
		it.putExtra("RefPrice", refPrice);
		it.putExtra("Price", refPrice);
		
		this.setResult(3, it);
		this.finish();
	}
	
	/**
	 * Contact name, unit and product id come straight from the extras and may be null. A
	 * JSONException while building the request is only printed, so no list appears.
	 */
	private void loadNearPrices(){
		String contactName = this.getIntent().getStringExtra("ContactName");
		String productUnit = this.getIntent().getStringExtra("ProductUnit");
		String productId = this.getIntent().getStringExtra("ProductId");
		if(this.getIntent().hasExtra("BranchId")){
			branchId = this.getIntent().getStringExtra("BranchId");
		}
		if(StringUtils.isEmpty(branchId)){
			branchId = AppSession.getInstance().getBranchId();
		}
		
		try {
			warehouseService.queryProductNearPrice(priceType,productUnit,productId,contactName,branchId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void handle(Object rsp, MessageType msgTp) {
		// Only a successful "ACT_queryProductNearPrice" response renders the list. A failure shows
		// the server's message in a dialog.
		try {
	 		if(rsp instanceof ServerResponse){
	 			ServerResponse sr = (ServerResponse)rsp;
	 			if(sr.getData().getBoolean(ServerResponse.SUCCESS)){
					if("ACT_queryProductNearPrice".equals(sr.getAction())){ //临近价格信息返回
						renderPriceList(sr);
					}
	 			}else {
					sendMessageToActivity(sr.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
	 			}
	 		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 零售价格监听
	 */
	class RetailPriceListener implements OnClickListener{
		private Activity activity = null;
		private String price = "";
		RetailPriceListener(Activity activity,String price){
			this.activity = activity;
			this.price = price;
		}
		@Override
		public void onClick(View view) {
			selectedPriceType = "1";
			((PriceSelectActivity)activity).returnSelectedPrice(price);
		}
	}
	
	/**
	 * 批发价格监听
	 *
	 */
	class WholesalePriceListener implements OnClickListener{
		private Activity activity = null;
		private String price = "";
		WholesalePriceListener(Activity activity,String price){
			this.activity = activity;
			this.price = price;
		}
		@Override
		public void onClick(View view) {
			selectedPriceType = "2";
			((PriceSelectActivity)activity).returnSelectedPrice(price);
		}
	}
	
	/**
	 * 参考进货价格监听
	 *
	 */
	class ReferencePurchasePriceListener implements OnClickListener{
		/**
		 * Shares code "1" with retail, since the two never appear together.
		 */
		private Activity activity = null;
		private String price = "";
		ReferencePurchasePriceListener(Activity activity,String price){
			this.activity = activity;
			this.price = price;
		}
		@Override
		public void onClick(View view) {
			selectedPriceType = "1";
			((PriceSelectActivity)activity).returnSelectedPrice(price);
		}
	}
	
	/**
	 * 最近售价监听
	 */
	class RecentSalePriceListener implements OnClickListener{
		private Activity activity = null;
		private String price = "";
		RecentSalePriceListener(Activity activity,String price){
			this.activity = activity;
			this.price = price;
		}
		@Override
		public void onClick(View view) {
			selectedPriceType = "3";
			((PriceSelectActivity)activity).returnSelectedPrice(price);
		}
	}
	
	/**
	 * 最近进价
	 *
	 */
	class RecentPurchasePriceListener implements OnClickListener{
		/**
		 * Shares code "3" with recent sale, since the two never appear together.
		 */
		private Activity activity = null;
		private String price = "";
		RecentPurchasePriceListener(Activity activity,String price){
			this.activity = activity;
			this.price = price;
		}
		@Override
		public void onClick(View view) {
			selectedPriceType = "3";
			((PriceSelectActivity)activity).returnSelectedPrice(price);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, which looks up the title bar, tip and list
		// views in it.
		setContentView(R.layout.price_select);
		initViews();
	}
}
