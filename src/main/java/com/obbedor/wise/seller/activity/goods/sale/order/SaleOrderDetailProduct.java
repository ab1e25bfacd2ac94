/*
 * Shows one product line of a sale order in read-only form. initView reads the order, product and
 * line ids, saleType and the tax flag from the intent, then asks SaleOrderService for the line's
 * detail. The answer comes back through handle, which passes a successful product-detail response
 * to showProductDetail to fill the fields. The product picture goes through ImageLoader, with this
 * activity as the listener. saleType and taxRateFlag are set before the request is sent, so they
 * are ready when showProductDetail picks the price label, price field and tax rows.
 */
package com.obbedor.wise.seller.activity.goods.sale.order;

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
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.service.SaleOrderService;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleOrderDetailProduct extends BaseActivity implements ImageLoader.ImageLoadListener {
	
	private SaleOrderService saleOrderService = null;
	/**
	 * 1--》 批发销售
	 * 0--》 零售销售
	 */
	private int saleType = 0;
	
	/**
	 * Only "1" (intent extra IsOpenTaxRate) shows the tax rate and after-tax amount rows; it stays
	 * empty when the extra is absent, which hides them.
	 */
	private String taxRateFlag = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sale_order_product_detail);
		initView();
	}

	private void initView() {	
		saleOrderService = new SaleOrderService(this);
		TitleBarView titleBarView = (TitleBarView)findViewById(R.id.titleBar);
		String saleId = getIntent().getStringExtra("BillId");
		// A missing SaleType extra falls back to 0, so the screen behaves as a retail sale.
		saleType = getIntent().getIntExtra("SaleType", 0);
		String productId = getIntent().getStringExtra("ProductId");
		String busiDetailId = getIntent().getStringExtra("BusiDetailId");
		
		// getStringExtra gives null for an absent key; checking first keeps taxRateFlag an empty
		// string in that case.
		if(getIntent().hasExtra("IsOpenTaxRate"))
		{
			taxRateFlag = getIntent().getStringExtra("IsOpenTaxRate");
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("销售订单商品");
		titleBarView.setTitle(sb.toString());
		
		if(saleType == 0)
			((TextView) findViewById(R.id.refer_price_label)).setText("零售价：");
		else
			((TextView) findViewById(R.id.refer_price_label)).setText("批发价：");
		
		try {
			// The response reaches handle under action ACT_SaleOrder_querySaleOrderProductDetail;
			// a JSONException here only logs, leaving the screen unfilled.
			saleOrderService.queryProductDetail(saleId, productId, busiDetailId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		findViewById(R.id.product_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	String productImageUrl="";
	
	private void showProductDetail(ServerResponse sr)
	{
		try {
			// org.json getString throws on a missing key, so one absent field jumps to the catch
			// and leaves every later field as laid out.
			JSONObject jsonObject = sr.getJson().getJSONObject("Data");
			String name = jsonObject.getString(ProductKeys.PRODUCT_NAME);
			((TextView)findViewById(R.id.product_name)).setText(name);
			
			String spec = jsonObject.getString(ProductKeys.SPEC);
			((TextView)findViewById(R.id.product_form)).setText(StringUtils.toDisplayText(spec));
			
			// Shop type 2 hides the attribute row; otherwise a missing attribute is formatted from
			// an empty string.
			if(PermissionUtil.getShopType() == 2){
				findViewById(R.id.attribute_ll).setVisibility(View.GONE);
			}else{
				String attrStr="";
				if(jsonObject.has(ProductKeys.ATTRIBUTE)){
					attrStr = jsonObject.getString(ProductKeys.ATTRIBUTE);
				}
				findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.attribute)).setText(StringUtils.toDisplayText(PermissionUtil.formatAttribute(attrStr)));
			}

			// Whether the cost-price row shows depends on a different permission for each
			// saleType.
			if(saleType == 0)
			{
				if(PermissionUtil.hasPermission(PermissionUtil.COST_PRICE_PURCHASE))
					findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
				else 
					findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
			}else
			{
				if(PermissionUtil.hasPermission(PermissionUtil.COST_PRICE_SALE))
					findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
				else 
					findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
			}
			
			String refer_price = jsonObject.getString(ProductKeys.UNIT);
			String salePrice = "";
			// Retail (0) reads uSalePrice, any other type uPFPrice; the text becomes the formatted
			// amount, "/" and the unit.
			if(saleType == 0)
				salePrice = jsonObject.getString("uSalePrice");
			else
				salePrice = jsonObject.getString("uPFPrice");
			
			((TextView)findViewById(R.id.cost_price)).setText(StringUtils.formatAmount(salePrice)+"/"+refer_price);
			
			String unitName = jsonObject.getString(ProductKeys.UNIT);
			((FormEditText)findViewById(R.id.unitName)).setText(unitName);
			
			((FormEditText)findViewById(R.id.price)).setText(StringUtils.formatPrice(
					jsonObject.getString(ProductKeys.PRICE)));
			
			// A single-unit line ("0") shows the count as sent; otherwise the count is parsed to a
			// decimal and reformatted.
			if(jsonObject.getString(ProductKeys.IS_MULTI_UNIT).equals("0"))
			{
				((TextView)findViewById(R.id.count)).setText(jsonObject.getString(ProductKeys.COUNT));
			}
			else
			{
				((TextView)findViewById(R.id.count)).setText(StringUtils.formatDecimal(
						StringUtils.toDecimal(jsonObject.getString(ProductKeys.COUNT))));
			}
			
			((FormEditText)findViewById(R.id.totalAmt)).setText(StringUtils.formatAmount(
					jsonObject.getString(ProductKeys.TOTAL_AMT)));
			
			// The returned-count row appears only when the intent carries HasReturn; with
			// RETURN_FLAG "1" an empty count shows "0.00", otherwise an empty count shows "0".
			if(getIntent().hasExtra("HasReturn"))
			{
				String amt = PermissionUtil.getJsonString(jsonObject, BorrowKeys.RETURN_COUNT);
				findViewById(R.id.turn_sale_count_ll).setVisibility(View.VISIBLE);
				FormEditText fet = ((FormEditText)findViewById(R.id.turn_sale_count));
				if("1".equals(PermissionUtil.getJsonString(jsonObject, BorrowKeys.RETURN_FLAG)))
				{
					fet.setText(StringUtils.isEmpty(amt) ? "0.00" : StringUtils.formatDecimal(StringUtils.toDecimal(amt)));
				}else
				{
					fet.setText(StringUtils.isEmpty(amt) ? "0" : amt);
				}
			}
			
			// isOpenSn is checked first, so IS_SN is read, and can throw, only when it is true.
			if(isOpenSn && jsonObject.getInt(ProductKeys.IS_SN) != 0)
			{
				findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			}
			
			// The rate gets "%" appended as sent, e.g. 13 becomes "13%".
			if("1".equals(taxRateFlag))
			{
				findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
				
				((FormEditText)findViewById(R.id.taxRate)).setText(jsonObject.getString(ProductKeys.TAX_RATE) + "%");
				
				((FormEditText)findViewById(R.id.afterTaxAmt)).setText(StringUtils.formatAmount(
						jsonObject.getString(ProductKeys.AFTER_TAX_AMT)));
			}else
			{
				findViewById(R.id.ll_rate).setVisibility(View.GONE);
			}
			
			productImageUrl = jsonObject.getString(ProductKeys.IMAGE_URL);

			ImageView imageIV = (ImageView)findViewById(R.id.product_image);
			if(StringUtils.isNotEmpty(productImageUrl))
			{
				ImageLoader imageLoader = new ImageLoader(this);
				// A drawable returned right away is shown at once; onImageLoaded also sets one
				// when the loader delivers it.
				Drawable bitmap = imageLoader.loadImage(imageIV, productImageUrl, this,false);
				if(bitmap != null)
					imageIV.setImageDrawable(bitmap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if(data instanceof ServerResponse){
				ServerResponse sr = (ServerResponse)data;
				// A successful response for any other action is ignored; a failed one shows its
				// MSG in a dialog.
				if(sr.getJson().getBoolean(ServerResponse.SUCCESS)){
					if("ACT_SaleOrder_querySaleOrderProductDetail".equals(sr.getAction())){
						showProductDetail(sr);
					}
				}else{
					sendMessageToActivity(sr.getJson().getString(ServerResponse.MSG),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onImageLoaded(ImageView imageView, Drawable bitmap,
			String imageUrl) {
		// A null drawable leaves the image view unchanged.
		if(bitmap != null)
			imageView.setImageDrawable(bitmap);
	}
}
