/*
 * Shows purchase statistics for one product, filled from string extras of the launching intent:
 * name, period, image, branch and warehouse labels, and purchase, return and tax figures. The only
 * server call is the buy tax-rate config query, whose reply in handle decides whether the tax
 * amount field is visible. Tapping the running button forwards the filter extras, plus the period
 * as displayed, to the screen registered for ACTION_BUY_PRODUCT_STATISTICS. onCreate must set the
 * layout before initViews, because every step looks views up by id.
 */
package com.obbedor.wise.seller.activity.report.buy;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import org.json.JSONException;

/**
 * Implements ImageLoadListener so that an image loaded later is delivered to onImageLoaded, which
 * falls back to the no_photo drawable when loading yields nothing.
 */
public class BuyProductStatisticsActivity extends BaseActivity implements OnClickListener,ImageLoader.ImageLoadListener {
    /**
     * Static fields are filled from the intent first, and the tax-rate query comes last; its
     * answer arrives asynchronously in handle.
     */
    private void initViews(){
    	TitleBarView titleBarView = (TitleBarView)findViewById(R.id.titleBar);

    	titleBarView.setTitle("商品进货统计");
    	
    	View btnRuning = findViewById(R.id.buy_running);
    	
    	btnRuning.setOnClickListener(this);
    	
    	showProductInfo();
    	
    	showPurchaseInfo();
    	
    	queryBuyTaxRateIsOpenAndValue();
    }
    
    private void showProductInfo() {

		String productName = PermissionUtil.getIntentExtra(getIntent(),"ProductName");
		String duration = PermissionUtil.getIntentExtra(getIntent(),"Duration");
		String productImg = PermissionUtil.getIntentExtra(getIntent(),"ProductImg");
		
		TextView productNamv = (TextView)findViewById(R.id.product_name);
		ImageView productImageVi = (ImageView) findViewById(R.id.product_image);
		TextView durationTv =(TextView)findViewById(R.id.duration);
		
		productNamv.setText(productName);
		durationTv.setText(duration);
		Drawable imageDraw = null;

		// The activity is passed as the listener, so a drawable returned now is shown directly
		// below, and a later result goes through onImageLoaded.
		ImageLoader imageLoader = new ImageLoader(this);

		// With an empty or absent image URL there is no click listener and no load, so the
		// layout's own image stays.
		if (StringUtils.isNotEmpty(productImg)) {
			productImageVi.setOnClickListener(new ProductImageClickListener(this, productImg));
			
			imageDraw = imageLoader.load(productImageVi,productImg, this, false);
		}
		
		if (imageDraw != null)
			productImageVi.setImageDrawable(imageDraw);
		
		
			String branchName = PermissionUtil.getIntentExtra(getIntent(),"BranchName");
			String warehouseName = PermissionUtil.getIntentExtra(getIntent(),"WarehouseName");
			LinearLayout LLBranch = (LinearLayout) findViewById(R.id.branchLL);
	    	TextView branchT = (TextView)findViewById(R.id.branch);
	    	TextView warehouseT = (TextView)findViewById(R.id.warehousename);

			// Branch mode 1 with several branches shows both the branch and warehouse rows,
			// falling back to the all-stores and all-warehouses labels when an extra is empty.
			// Mode 2 hides both rows, and any other mode hides only the branch row.
			if(1==PermissionUtil.getBranchMode()&&AppSession.getInstance().isMultiBranch()) {
	    		LLBranch.setVisibility(View.VISIBLE);

	    		if(StringUtils.isNotEmpty(branchName))
	    			branchT.setText(branchName);
	    		else
	    			branchT.setText("全部门店");

	    		if(StringUtils.isNotEmpty(warehouseName))
	    			warehouseT.setText(warehouseName);
	    		else
	    			warehouseT.setText("全部仓库");
	    	}else if(2 == PermissionUtil.getBranchMode()) {
	    		LLBranch.setVisibility(View.GONE);
	    		findViewById(R.id.warehousenameLL).setVisibility(View.GONE);
	    	}else {
	    		LLBranch.setVisibility(View.GONE);
	    		if(StringUtils.isNotEmpty(warehouseName))
	    			warehouseT.setText(warehouseName);
	    		else
	    			warehouseT.setText("全部仓库");
	    	}
	}

	private void showPurchaseInfo() {
		String buyCount = PermissionUtil.getIntentExtra(getIntent(),"BuyCount");
		String buyAmt = PermissionUtil.getIntentExtra(getIntent(),"BuyAmt");
		String buyAverage = PermissionUtil.getIntentExtra(getIntent(),"BuyAverage");
		String returnBuyCount = PermissionUtil.getIntentExtra(getIntent(),"ReturnCount");
		String returnBuyAmt = PermissionUtil.getIntentExtra(getIntent(),"ReturnAmt");
		String unitName = PermissionUtil.getIntentExtra(getIntent(),"UnitName");
		String taxAmt = PermissionUtil.getIntentExtra(getIntent(),"TaxAmt");
		
		String isDecimal = PermissionUtil.getIntentExtra(getIntent(),"IsDecimal");
		// Only the value "1" reformats counts through parseNumber and formatNumber, and amounts
		// are never reformatted. Any other value shows the counts exactly as received.
		if("1".equals(isDecimal)) {
			buyCount = StringUtils.formatNumber(StringUtils.parseNumber(buyCount));
			returnBuyCount = StringUtils.formatNumber(StringUtils.parseNumber(returnBuyCount));
		}
		
		FormEditText buyCountEt =(FormEditText)findViewById(R.id.buy_count);
		FormEditText buyAmtEt =(FormEditText)findViewById(R.id.buy_amt);
		FormEditText buyAverageEt =(FormEditText)findViewById(R.id.buy_average__amt);
		FormEditText returnBuyCountEt =(FormEditText)findViewById(R.id.return_count);
		FormEditText returnBuyAmtEt =(FormEditText)findViewById(R.id.return_amt);
		FormEditText taxAmtEt = (FormEditText) findViewById(R.id.tax_amt);
		// The unit is appended with no separator, so a count of "12" with unit "kg" shows "12kg".
		buyCountEt.setText(buyCount + unitName);
		
		// Unlike the purchase count, the return count falls back to "0" before the unit is
		// appended.
		returnBuyCountEt.setText(StringUtils.defaultString(returnBuyCount,"0") + unitName);

		buyAmtEt.setText(buyAmt);
		
		buyAverageEt.setText(buyAverage);
		returnBuyAmtEt.setText(returnBuyAmt);
		
		taxAmtEt.setText(taxAmt);
	}
	
	@Override
	public void onImageLoaded(ImageView imageView, Drawable imageDraw,String imageUrl) {
		if (imageDraw != null)
			imageView.setImageDrawable(imageDraw);
		else
			imageView.setImageResource(R.drawable.no_photo);
	}
	
	@Override
	public void handle(Object data,MessageType messageType) {
		// Only a successful ACT_Config_TaxRate_Buy reply changes this screen, and a failed reply
		// shows its message in a dialog. JSON errors are printed and swallowed, and super.handle
		// runs afterwards in every case.
		try {
			if(data instanceof ServerResponse) {
				ServerResponse resultMsg = (ServerResponse)data;
				if(resultMsg.getJson().getBoolean(ServerResponse.KEY_SUCCESS)) {
					if("ACT_Config_TaxRate_Buy".equals(resultMsg.getAction())) {
						isOpenPurchaseTaxRate = resultMsg.getJson().getJSONObject("Data").getInt("ConfigValue");
						// A ConfigValue of 1 shows the tax amount, and any other value hides it.
						if(1 == isOpenPurchaseTaxRate)
						{
							findViewById(R.id.tax_amt).setVisibility(View.VISIBLE);
						}else {
							findViewById(R.id.tax_amt).setVisibility(View.GONE);
						}
					}
				}else{
					sendMessageToActivity(resultMsg.getJson().getString(ServerResponse.KEY_MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.handle(data,messageType);
	}
	@Override
	public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.buy_running:
    		// The extras are copied straight from this screen's intent, so the next screen
    		// receives the same filters. Counts and amounts are not passed on.
    		Intent intent = new Intent();
    		String startDate = PermissionUtil.getIntentExtra(getIntent(),"StartDate");
    		String endDate = PermissionUtil.getIntentExtra(getIntent(),"EndDate");
    		String productId = PermissionUtil.getIntentExtra(getIntent(),"ProductId");
    		String productName = PermissionUtil.getIntentExtra(getIntent(),"ProductName");
    		String barcode = PermissionUtil.getIntentExtra(getIntent(),"Barcode");
    		String unitName = PermissionUtil.getIntentExtra(getIntent(),"UnitName");
    		String productimg = PermissionUtil.getIntentExtra(getIntent(),"ProductImg");
    		String branchId = PermissionUtil.getIntentExtra(getIntent(),"BranchId");
    		String sobId = PermissionUtil.getIntentExtra(getIntent(),"SOBId");
    		String isAllStatis = PermissionUtil.getIntentExtra(getIntent(),"IsAll");
    		TextView durationTv = (TextView)findViewById(R.id.duration); 
    		String warehouseId = PermissionUtil.getIntentExtra(getIntent(),"WarehouseId");
    		String branchName = PermissionUtil.getIntentExtra(getIntent(),"BranchName");
			String warehouseName = PermissionUtil.getIntentExtra(getIntent(),"WarehouseName");
			String isDecimal = PermissionUtil.getIntentExtra(getIntent(),"IsDecimal");
			intent.putExtra("WarehouseName", warehouseName);
			intent.putExtra("BranchName", branchName);
			intent.putExtra("ProductName", productName);
			intent.putExtra("Barcode", barcode);
			// Duration is read from the TextView rather than the intent, although showProductInfo
			// filled that view from the Duration extra.
			intent.putExtra("Duration", durationTv.getText().toString());
			intent.putExtra("ProductId", productId);
			intent.putExtra("StartDate", startDate);
			intent.putExtra("EndDate", endDate);
			intent.putExtra("UnitName", unitName);
			intent.putExtra("ProductImg", productimg);
			intent.putExtra("IsAll", isAllStatis);
			intent.putExtra("BranchId", branchId);
			intent.putExtra("WarehouseId", warehouseId);
			intent.putExtra("SOBId", sobId);
			intent.putExtra("IsDecimal", isDecimal);
    		intent.setAction(IntentActions.ACTION_BUY_PRODUCT_STATISTICS);
			startActivity(intent);
			break;
    	}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_report_product_statistics);
		initViews();
	}

	/** The product picture: shows it large. */
	static class ProductImageClickListener implements View.OnClickListener {
		final BuyProductStatisticsActivity activity;
		final String url;

		ProductImageClickListener(BuyProductStatisticsActivity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			// Hands over the URL captured when the listener was created, not anything read from
			// the clicked view.
			activity.showProductImage(url);
		}
	}
}
