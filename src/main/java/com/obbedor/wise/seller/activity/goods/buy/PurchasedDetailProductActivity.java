/*
 * Shows one line of a purchase (type "1") or of a return bill (any other type). init reads the
 * bill id, line id, product id, type, IO flag and tax flag from the intent, sets the titles and
 * sends queryBuyProductDetail. handle passes a successful ACT_QUERY_BUY_PRODUCT_DETAIL answer to
 * bindProduct and shows a failure message in a dialog. bindProduct fills the fields from purchase
 * or return keys according to the type and starts the image load, whose later result arrives in
 * onImageLoaded. imageUrl, productId, billId and busiDetailId stay in fields that the image and
 * serial-number click listeners read.
 */
package com.obbedor.wise.seller.activity.goods.buy;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进货单商品明细
 */
public class PurchasedDetailProductActivity extends BaseActivity implements
		ImageLoader.ImageLoadListener {
	private String tagName = "PurchasedDetailProductActivity";
	BorrowInService buyService = null;
	private TitleBarView titleBar = null;
	String productId = "";
	String billId = "";
	String busiDetailId = "";
	/**
	 * init overwrites this from the "Type" extra; a missing extra makes it null, which leaves the
	 * titles unchanged and takes the return branch in bindProduct.
	 */
	String type = "1"; //1 进货商品  2 退货商品
	/**
	 * Only "1" shows the tax rate and tax amount rows.
	 */
	private String taxRateOpen = ""; //是否开启税率
	int openIO = 0; //1开启出入库 0 未开启
	/**
	 * Filled by bindProduct; the image click listener does nothing while it is empty.
	 */
	String imageUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchased_detail_product_detail);

		init();
	}
	
	/**
	 * 初始化页面信息。<br>
	 * 包括：所有事件的绑定等等
	 */
	private void init() {
		buyService = new BorrowInService(this);
		
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		billId = getIntent().getStringExtra("BillId");
		type = getIntent().getStringExtra("Type");
		productId = getIntent().getStringExtra("ProductId");
		// Defaults to 0 when the extra is absent.
		openIO = getIntent().getIntExtra("IsOpenIO", 0);
		busiDetailId = getIntent().getStringExtra("BusiDetailId");
		// Stays empty when the extra is absent, which hides the tax rows.
		if(getIntent().hasExtra("IsOpenTaxRate")){
			taxRateOpen = getIntent().getStringExtra("IsOpenTaxRate");
		}
		
		if("1".equals(type)){
			titleBar.setTitle("进货商品");
			((TextView) findViewById(R.id.title)).setText("进货信息");
		}else if("2".equals(type)){
			titleBar.setTitle("退货商品");
			((TextView) findViewById(R.id.title)).setText("退货信息");
		}
		
		try {
			// The answer is routed by handle to bindProduct; a JSONException while building the
			// request is only printed.
			buyService.queryBuyProductDetail(billId,busiDetailId, productId,type);//查询进货商品详细
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 查看成本价权限
		if (PermissionUtil.hasPermission(PermissionUtil.PERM_VIEW_COST_PRICE)) {
			findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
		}
		
		findViewById(R.id.product_image).setOnClickListener(new PurchasedProductImageClickListener(this));
	}
	
	/**
	 * 绑定数据
	 * @param response
	 */
	private void bindProduct(ServerResponse response) {
		try {
			JSONObject buyInfo = response.getData().getJSONObject("Data");
			String productName = buyInfo.getString(BorrowKeys.PRODUCT_NAME);
			((TextView) findViewById(R.id.product_name)).setText(productName);
			String productForm = buyInfo.getString(BorrowKeys.PRODUCT_FORM);
			((TextView) findViewById(R.id.product_form)).setText(StringUtils.nullToEmpty(productForm));
			
			// Version type 2 hides the attribute row entirely; other versions always show it,
			// empty when the key is missing.
			if(PermissionUtil.getVersionType() == 2){
				findViewById(R.id.attribute_ll).setVisibility(View.GONE);
			}else{
				//"商品属性"字段
				String attrName = "";
				if(buyInfo.has(BorrowKeys.PRODUCT_ATTRIBUTE)){
					attrName = PermissionUtil.formatAttribute(buyInfo.getString(BorrowKeys.PRODUCT_ATTRIBUTE));
				}
				findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.attribute)).setText(StringUtils.nullToEmpty(attrName));	
			}
			
			String stockCount = buyInfo.getString(BorrowKeys.STOCK_COUNT);
			((TextView) findViewById(R.id.product_stockCount)).setText(stockCount + buyInfo.getString(BorrowKeys.STOCK_UNIT_NAME));
			String costPrice = buyInfo.getString(BorrowKeys.COST_PRICE);
			((TextView) findViewById(R.id.cost_price)).setText(StringUtils.formatAmount(costPrice)+ "/" + buyInfo.getString(BorrowKeys.UNIT_NAME));
			
			((FormEditText) findViewById(R.id.unitName)).setText(buyInfo.getString(BorrowKeys.UNIT_NAME));
			if("1".equals(type)){
				// A missing AlreadyReturnCount counts as 0, which hides the returned row.
				double alreadyReturnCount = 0;
				if(buyInfo.has("AlreadyReturnCount")){ 
					alreadyReturnCount = StringUtils.parseDouble(buyInfo.getString("AlreadyReturnCount")); //已退货数量
				}
				// A flag of "0" shows the raw count; any other value formats it.
				if(buyInfo.getString(BorrowKeys.FORMAT_COUNT_FLAG).equals("0")){
					((TextView) findViewById(R.id.count)).setText(buyInfo.getString(BorrowKeys.COUNT));
				}else{
					((TextView) findViewById(R.id.count)).setText(StringUtils.formatCount(StringUtils.parseDouble(buyInfo.getString(BorrowKeys.COUNT)))); //数量
				}
				//单价
				((FormEditText) findViewById(R.id.price)).setText(StringUtils.formatAmount(buyInfo.getString(BorrowKeys.PRICE)));
				((FormEditText) findViewById(R.id.totalAmt)).setText(StringUtils.formatAmount(buyInfo.getString(BorrowKeys.TOTAL_AMT)));
				
				//显示已退货数量
				if(alreadyReturnCount > 0){
					// Here only a flag of exactly "1" formats the returned count; the unit name is
					// appended directly.
					findViewById(R.id.ll_ruturn_count).setVisibility(View.VISIBLE);
					if("1".equals(PermissionUtil.getJsonValue(buyInfo, BorrowKeys.FORMAT_COUNT_FLAG))){
						((FormEditText) findViewById(R.id.return_count)).setText(StringUtils.formatCount(StringUtils.parseDouble(buyInfo.getString("AlreadyReturnCount")))  + buyInfo.getString(BorrowKeys.UNIT_NAME));
					}else{
						((FormEditText) findViewById(R.id.return_count)).setText(buyInfo.getString("AlreadyReturnCount") + buyInfo.getString(BorrowKeys.UNIT_NAME));
					}
					
				}else{
					findViewById(R.id.ll_ruturn_count).setVisibility(View.GONE);
				}
				
			}else{
				//单价
				((FormEditText) findViewById(R.id.price)).setText(StringUtils.formatAmount(buyInfo.getString(BorrowKeys.RETURN_PRICE)));
				if(buyInfo.getString(BorrowKeys.FORMAT_COUNT_FLAG).equals("0")){
					((TextView) findViewById(R.id.count)).setText(buyInfo.getString(BorrowKeys.RETURN_COUNT));
				}else{
					((TextView) findViewById(R.id.count)).setText(StringUtils.formatCount(StringUtils.parseDouble(buyInfo.getString(BorrowKeys.RETURN_COUNT)))); //数量
				}
				((FormEditText) findViewById(R.id.totalAmt)).setText(StringUtils.formatAmount(buyInfo.getString(BorrowKeys.RETURN_AMT)));
				
				findViewById(R.id.ll_ruturn_count).setVisibility(View.GONE);
			}
			
			//是否开启序列号管理
			if(isOpenSn && buyInfo.getInt(BorrowKeys.SN_MANAGE) != 0){
				findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			}
			if(isOpenSn && buyInfo.getInt(BorrowKeys.SN_MANAGE) != 0 && buyInfo.has("SNList") && buyInfo.getJSONArray("SNList").length() > 0){
				findViewById(R.id.snDisplay).setVisibility(View.VISIBLE);
				findViewById(R.id.snDisplay).setOnClickListener(new PurchasedProductSnClickListener(this, productName));
			}else{
				findViewById(R.id.snDisplay).setVisibility(View.GONE);
			}

			//显示是否开启税率
			if("1".equals(taxRateOpen)){
				findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
				((FormEditText) findViewById(R.id.taxRate)).setText(buyInfo.getString(BorrowKeys.TAX_RATE)+"%"); //税率
				((FormEditText) findViewById(R.id.afterTaxAmt)).setText(StringUtils.formatAmount(buyInfo.getString(BorrowKeys.TAX_AMT)));
			}else{
				findViewById(R.id.ll_rate).setVisibility(View.GONE);
			}
			
			imageUrl = buyInfo.getString(BorrowKeys.IMAGE_URL);
			ImageView iconView = ((ImageView) findViewById(R.id.product_image));
			if(StringUtils.isNotEmpty(imageUrl))
			{
				// A non-null drawable returned at once is set immediately; otherwise the picture
				// can arrive later through onImageLoaded, since this activity is passed as the
				// listener.
				ImageLoader imagl = new ImageLoader(this);
				Drawable d = imagl.loadDrawable(iconView, imageUrl, PurchasedDetailProductActivity.this, false);
				if (d != null) {
					iconView.setImageDrawable(d);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onImageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
		// A null drawable leaves the current picture unchanged.
		if (imageDrawable != null) {
			imageView.setImageDrawable(imageDrawable);
		}
	}

	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if (data instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) data;
				JSONObject dObject = response.getData();
				if (dObject.getBoolean(ServerResponse.KEY_SUCCESS)) {
					if (BorrowInService.ACT_QUERY_BUY_PRODUCT_DETAIL.equals(response.getAction())) { // query
						bindProduct(response);
					}
				} else {
					// A failed answer shows its message in a dialog and leaves the fields
					// unfilled.
					sendMessageToActivity(response.getData().getString(
							ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** The product picture: shown large when the product has one. */
	static class PurchasedProductImageClickListener implements View.OnClickListener {
		PurchasedDetailProductActivity activity;

		PurchasedProductImageClickListener(PurchasedDetailProductActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (StringUtils.isEmpty(activity.imageUrl))
				return;
			// The URL travels in the static StringUtils.imgUrl rather than as an extra, so it must
			// be set before the image screen starts.
			StringUtils.imgUrl = activity.imageUrl;
			activity.startActivity(new android.content.Intent(com.obbedor.app.core.common.IntentActions.VIEW_PRODUCT_IMAGE));
		}
	}

	/** The serial numbers of this purchase line. */
	static class PurchasedProductSnClickListener implements View.OnClickListener {
		PurchasedDetailProductActivity activity;
		String productName;

		PurchasedProductSnClickListener(PurchasedDetailProductActivity activity, String productName) {
			this.activity = activity;
			this.productName = productName;
		}

		@Override
		public void onClick(View v) {
			android.content.Intent intent = new android.content.Intent(com.obbedor.app.core.common.IntentActions.SN_DISPLAY);
			intent.putExtra("ProductId", activity.productId);
			intent.putExtra("ProductName", productName);
			// The bill id goes out as BusiId and, together with BusiDetailId, picks out this
			// line's serial numbers.
			intent.putExtra("BusiId", activity.billId);
			intent.putExtra("BusiDetailId", activity.busiDetailId);
			activity.startActivity(intent);
		}
	}
}
