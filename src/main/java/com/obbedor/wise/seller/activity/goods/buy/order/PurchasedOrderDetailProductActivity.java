/*
 * Shows one product line of a purchase order. onCreate sets the layout and calls init, which reads
 * the BillId, ProductId and BusiDetailId extras and the optional IsOpenTaxRate extra, then asks
 * BorrowInService for the product detail. handle passes a successful ACT_PRODUCT_DETAIL answer to
 * fillProductDetail, which fills the fields and shows or hides rows by edition, return count,
 * serial flag and tax setting; a failed answer shows the server message in a dialog. The image URL
 * saved by fillProductDetail is read by the click listener to open the large view, and images from
 * the loader reach handleImage.
 */
package com.obbedor.wise.seller.activity.goods.buy.order;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedOrderDetailProductActivity extends BaseActivity implements ImageLoader.ImageLoadListener {
	private String logTag = "PurchasedDetailProductActivity";
	
	BorrowInService purchaseService = null;
	
	private TitleBarView titleBar = null;

	String productId = "";
	String billId = "";
	String busiDetailId = "";
	/**
	 * Fixed business type sent with every detail query.
	 */
	String busiType="3";
	/**
	 * Stays "" unless the IsOpenTaxRate extra is given; fillProductDetail shows the tax rows only
	 * for "1".
	 */
	private String openTaxRate="";
	
	@Override
	public void handle(Object data,MessageType messageType){
		try {
			if(data instanceof ServerResponse){
				ServerResponse sr = (ServerResponse)data;
				JSONObject json = sr.getData();
				
				// Only the success flag decides the path; a JSONException is printed and nothing
				// is shown to the user.
				if(json.getBoolean(ServerResponse.SUCCESS)){//业务成功
					if(BorrowInService.ACT_PRODUCT_DETAIL.equals(sr.getActionName())){
						fillProductDetail(sr);
					}
				}else{
					sendMessageToActivity(json.getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void init(){
		purchaseService = new BorrowInService(this);
		
		titleBar = (TitleBarView)findViewById(R.id.titleBar);

		// getStringExtra gives null for an absent extra, so these fields can end up null despite
		// their "" start.
		billId = getIntent().getStringExtra("BillId");
		productId = getIntent().getStringExtra("ProductId");
		busiDetailId = getIntent().getStringExtra("BusiDetailId");
		
		//获取入口参数：是否开启税率（"1"为开启）
		if(getIntent().hasExtra("IsOpenTaxRate")){
			openTaxRate=getIntent().getStringExtra("IsOpenTaxRate");
		}
		
		titleBar.setTitle("进货订单商品");
		
		((TextView)findViewById(R.id.title)).setText("进货订单信息");
		
		try {
			purchaseService.queryProductDetail(billId, busiDetailId,productId, busiType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// This only hides the row; fillProductDetail still writes the cost price text into it.
		if(PermissionUtil.hasPermission(PermissionUtil.PERM_COST_PRICE))
			findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
		
		findViewById(R.id.product_image).setOnClickListener(new ProductImageClickListener(this));
	}
	
	/**
	 * Stays "" until a detail answer arrives, so a click before then does nothing.
	 */
	String productImageUrl="";
	private void fillProductDetail(ServerResponse sr){
		JSONObject json_product;
		try {
			JSONObject json = sr.getData();
			// The product sits under "Data". getString throws on a missing key, which stops
			// filling at that point and leaves the remaining views untouched.
			json_product = json.getJSONObject("Data");
			
			String proName = json_product.getString(BorrowKeys.PRODUCT_NAME);
			((TextView)findViewById(R.id.product_name)).setText(proName);

			String form = json_product.getString(BorrowKeys.PRODUCT_FORM);
			
			((TextView)findViewById(R.id.product_form)).setText(StringUtils.emptyIfNull(form));

			// Edition type 2 hides the attribute row; otherwise it is shown, with "" when the
			// attribute key is absent.
			if(PermissionUtil.getEditionType() == 2){
				findViewById(R.id.attribute_ll).setVisibility(View.GONE);
			}else{
				String attr ="";
                if (json_product.has(BorrowKeys.PRODUCT_ATTRIBUTE)) {
                    String attr2 = json_product.getString(BorrowKeys.PRODUCT_ATTRIBUTE);
                    attr = PermissionUtil.formatAttribute(attr2);
                }

				findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
				
				((TextView)findViewById(R.id.attribute)).setText(StringUtils.emptyIfNull(attr));
			}
			// Displayed as formatted price, "/" and unit name.
			String costPrice = json_product.getString(BorrowKeys.COST_PRICE);
			((TextView)findViewById(R.id.cost_price)).setText(StringUtils.formatAmount(costPrice) +"/"+ json_product.getString(BorrowKeys.UNIT_NAME));

			((FormEditText)findViewById(R.id.unitName)).setText( json_product.getString(BorrowKeys.UNIT_NAME));

            //判断是否有退货数据
            double notReturnCount = 0;
            // Holds the AlreadyReturnCount value, 0 when the key is absent.
            if (json_product.has("AlreadyReturnCount")) {
                notReturnCount = StringUtils.toDecimal(json_product.getString("AlreadyReturnCount")).doubleValue();
            }
			// Unit type "0" shows the count as sent; any other type passes it through formatCount.
			if(json_product.getString(BorrowKeys.UNIT_TYPE).equals("0")){
				((TextView)findViewById(R.id.count)).setText(json_product.getString(BorrowKeys.COUNT));
			}else{
				((TextView)findViewById(R.id.count)).setText(StringUtils.formatCount(StringUtils.toDecimal(json_product.getString(BorrowKeys.COUNT))));
			}
				
			((FormEditText)findViewById(R.id.price)).setText(StringUtils.formatAmount(json_product.getString(BorrowKeys.PRICE)));
			
			((FormEditText)findViewById(R.id.totalAmt)).setText(StringUtils.formatAmount(json_product.getString(BorrowKeys.TOTAL_AMT)));

            // Return row only for a count above 0; unit type "1" formats the count, others show it
            // raw, and the unit name follows without a space.
            if (notReturnCount > 0) {
                findViewById(R.id.ll_ruturn_count).setVisibility(View.VISIBLE);
				String unitType = PermissionUtil.getString(json_product,BorrowKeys.UNIT_TYPE);
				if("1".equals(unitType)){
					((FormEditText)findViewById(R.id.return_count)).setText(StringUtils.formatCount(StringUtils.toDecimal(json_product.getString("AlreadyReturnCount"))) + json_product.getString(BorrowKeys.UNIT_NAME));
				}else{
					((FormEditText)findViewById(R.id.return_count)).setText(json_product.getString("AlreadyReturnCount") + json_product.getString(BorrowKeys.UNIT_NAME));
				}
            }else{
            	findViewById(R.id.ll_ruturn_count).setVisibility(View.GONE);
            }
            
            // This code only ever makes the icon visible, needing both isOpenSn and a nonzero
            // SN_MANAGE.
            if(isOpenSn){
            	if(json_product.getInt(BorrowKeys.SN_MANAGE)!=0)
            		findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
            }
            
          //价税分离
		    if("1".equals(openTaxRate)){
		    	findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
		    	((FormEditText)findViewById(R.id.taxRate)).setText(json_product.getString(BorrowKeys.TAX_RATE)+"%");
		    	((FormEditText)findViewById(R.id.afterTaxAmt)).setText(StringUtils.formatAmount(json_product.getString(BorrowKeys.AFTER_TAX_AMT)));
		    }else{
		    	findViewById(R.id.ll_rate).setVisibility(View.GONE);
		    }
            
            //商品带图片
			productImageUrl = json_product.getString(BorrowKeys.PRODUCT_IMAGE);
			ImageView productImageView = ((ImageView)findViewById(R.id.product_image));
			// A non-null drawable returned here is shown at once; this activity is also passed as
			// the listener, and its handleImage sets any drawable it receives.
			if(StringUtils.isNotEmpty(productImageUrl)){
				ImageLoader imageLoader = new ImageLoader(this);
				Drawable cacheImage = imageLoader.loadImage(productImageView,productImageUrl,
					this, false);
				if(cacheImage!=null)
					productImageView.setImageDrawable(cacheImage);//设置图片
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
	
	@Override
	public void handleImage(ImageView image, Drawable bitmap, String url) {
		// A null drawable leaves the current image in place.
		if(bitmap!=null)
			image.setImageDrawable(bitmap);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before init, which looks up views in this layout.
		setContentView(R.layout.purchased_order_detail_product_detail);
		
		init();
	}


	/** The product picture: shown large when the product has one. */
	static class ProductImageClickListener implements View.OnClickListener {
		PurchasedOrderDetailProductActivity activity;

		ProductImageClickListener(PurchasedOrderDetailProductActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The URL is read at click time and handed over through the static StringUtils.imgUrl,
			// not as an intent extra.
			if (com.obbedor.app.core.common.StringUtils.isEmpty(activity.productImageUrl))
				return;
			com.obbedor.app.core.common.StringUtils.imgUrl = activity.productImageUrl;
			activity.startActivity(new android.content.Intent(com.obbedor.app.core.common.IntentActions.VIEW_PRODUCT_IMAGE));
		}
	}
}
