/*
 * Shows one product line of a transfer. initView reads the BusiId, BusiDetailId and ProductId
 * extras and asks BorrowInService for that line. handle passes a successful
 * ACT_Transfer_QueryTransferDetailProductDetail answer to showProductDetail, which fills in the
 * name, form, attribute, unit, count, serial-number markers and picture. The picture goes through
 * ImageLoader, with this activity as the listener for images that arrive later. The image URL and
 * openIo are kept in fields for the two click listeners: one shows the picture large, the other
 * opens the serial-number list.
 */
package com.obbedor.wise.seller.activity.goods.transfer;

import com.obbedor.app.core.common.IntentActions;
import android.content.Intent;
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
import com.obbedor.wise.seller.adapter.TransferJsonKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferDetailProductActivity extends BaseActivity implements ImageLoader.ImageLoadListener{
	private String tag = "TransferDetailProductActivity";
	//调拨服务实例
	BorrowInService transferService = null;
	//titlebar
	private TitleBarView titleBarView = null;
	
	String productId = "";
	String busiId = "";
	String busiDetailId = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer_detail_product_detail);
		initView();
	}
	
	private void initView(){
		transferService = new BorrowInService(this);
		titleBarView = (TitleBarView)findViewById(R.id.titleBar);
		busiDetailId = getIntent().getStringExtra("BusiDetailId");
		busiId = getIntent().getStringExtra("BusiId");
		productId = getIntent().getStringExtra("ProductId");
		titleBarView.setTitle("调拨商品");
		try {
			// handle renders the answer when its action matches the product-detail query.
			transferService.queryTransferProductDetail(busiId,busiDetailId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The picture listener is attached before any data exists. Until productImageUrl is
		// filled, its empty check makes taps do nothing.
		this.findViewById(R.id.product_image)
		.setOnClickListener(
				new ProductImageClickListener(TransferDetailProductActivity.this));
	}
	/**
	 * Holds the response's IsOpenIO string only so the serial-number list can receive it.
	 */
	String openIo;
	private void showProductDetail(ServerResponse resp){
		
	  	try {
    		JSONObject data = resp.getData().getJSONObject("Data");
    		String productName = data.getString(BorrowKeys.PRODUCT_NAME);
    		TextView tv = (TextView)this.findViewById(R.id.product_name);
    		tv.setText(productName);

    		String productForm = data.getString(BorrowKeys.PRODUCT_FORM);
    		tv = (TextView)this.findViewById(R.id.product_form);
    		tv.setText(StringUtils.nullToEmpty(productForm));

    		// Stays empty when the response has no attribute key. Otherwise it is passed through
    		// PermissionUtil.formatAttribute.
    		String attribute = "";
    		if (data.has(BorrowKeys.PRODUCT_ATTRIBUTE))
    		{
    			attribute = PermissionUtil.formatAttribute(data.getString(BorrowKeys.PRODUCT_ATTRIBUTE));
    		}

    		tv = (TextView)this.findViewById(R.id.attribute);
    		tv.setText(StringUtils.nullToEmpty(attribute));
    		((FormEditText)this.findViewById(R.id.unitName)).setText(data.getString(BorrowKeys.UNIT_NAME));

            
    		tv = (TextView)this.findViewById(R.id.count);
            String count = data.getString(TransferJsonKeys.TRANSFER_COUNT);
            
            // This uses the same rule as the transfer's product rows: flag "1" means the count is
            // parsed as a double and reformatted, and any other value shows it raw.
            if(data.getString(TransferJsonKeys.NUMBER_FORMAT_FLAG).equals("1")){
            	count = StringUtils.formatNumber(StringUtils.toDouble(count));
            }
            tv.setText(count);	
    	
    		// The serial icon is shown only when isOpenSn is set and the product's IS_SN_PRODUCT
    		// value is non-zero. Zero marks a product without serial numbers.
    		if (isOpenSn){ //开启序列号
	    		int isOpenProductSn = data.getInt(BorrowKeys.IS_SN_PRODUCT);
	    		if (isOpenProductSn != 0){ //0 不是序列号商品
	    			View LayoutS = this.findViewById(R.id.sn_icon);
	    			LayoutS.setVisibility(View.VISIBLE);
	    		}
    		}
    		openIo = data.getString("IsOpenIO");
	    	int sncount = data.getInt("SNCount");
    		// The serial-number entry appears and gets its listener only when at least one serial
    		// is recorded. Otherwise it is hidden.
    		if(sncount > 0){
    			this.findViewById(R.id.snDisplay).setVisibility(View.VISIBLE);
    			this.findViewById(R.id.snDisplay).setOnClickListener(new SnDisplayClickListener(TransferDetailProductActivity.this));
    		}else{
    			this.findViewById(R.id.snDisplay).setVisibility(View.GONE);
    		}
    		productImageUrl = data.getString(BorrowKeys.PRODUCT_IMAGE);
    		ImageView iv = (ImageView)this.findViewById(R.id.product_image);
    		// With an empty URL no load is started and the view keeps its layout image. A non-null
    		// return is shown at once; otherwise the picture waits for onImageLoaded.
    		if(StringUtils.isNotEmpty(productImageUrl)){
    			ImageLoader imageLoader = new ImageLoader(this);
    			Drawable cachedImage = imageLoader.loadDrawable(iv,productImageUrl, this, false);
    			if(cachedImage!= null){
    				iv.setImageDrawable(cachedImage);
    			}
    		}
    	
    	} catch (JSONException e) {
			// A missing key stops the rest of the rendering. Fields set before it keep their
			// values.
			e.printStackTrace();
		}
	}
	String productImageUrl = "";
	@Override
	public void onImageLoaded(ImageView imageView, Drawable imageDrawable,
			String imageUrl) {
		// A null drawable is ignored, so the view keeps its current image.
		if(imageDrawable != null){
			imageView.setImageDrawable(imageDrawable);
		}
	}
	@Override
	public void handle(Object obj, MessageType msgType) {
		try {
			if(obj instanceof ServerResponse)
			{
				ServerResponse resp = (ServerResponse)obj;
				if(resp.getData().getBoolean(ServerResponse.SUCCESS))
				{
					if("ACT_Transfer_QueryTransferDetailProductDetail".equals(resp.getAction()))
					{
						showProductDetail(resp);
					}
				}else
				{
					// Any failed reply is shown as a dialog with the server's message.
					sendMessageToActivity(resp.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** The product picture: shows it large. */
	static class ProductImageClickListener implements View.OnClickListener {
		final TransferDetailProductActivity a;

		ProductImageClickListener(TransferDetailProductActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			if (StringUtils.isNotEmpty(a.productImageUrl))
				a.showProductImage(a.productImageUrl);
		}
	}

	/** "序列号": the serial numbers moved with this line. */
	static class SnDisplayClickListener implements View.OnClickListener {
		final TransferDetailProductActivity a;

		SnDisplayClickListener(TransferDetailProductActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// The serial list receives the document and line ids along with the product's IsOpenIO
			// value.
			Intent intent = new Intent(IntentActions.TRANSFER_SN_LIST);
			intent.putExtra("BusiDetailId", a.busiDetailId);
			intent.putExtra("BusiId", a.busiId);
			intent.putExtra("IsOpenIO", a.openIo);
			a.startActivity(intent);
		}
	}
}
