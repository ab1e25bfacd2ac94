/*
 * Shows one product's stock figures for a period, taking every value from extras on the launching
 * Intent. onCreate sets the layout and calls initViews, which fills the product header (name,
 * period, picture, branch and warehouse) and then the count fields. What is shown depends on the
 * edition type, the cost permission, the IsAllTime flag and BaseActivity.IsOpenIO. The picture URL
 * is kept in a field so the image click listener can read it later, and onImageLoaded receives
 * images the ImageLoader reports back. Tapping the stock_running row forwards the product, period,
 * branch, warehouse and decimal extras to the stock running report.
 */
package com.obbedor.wise.seller.activity.report.stockstate;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * 商品出入库统计
 */
public class StockInOutStatisticsActivity extends BaseActivity implements View.OnClickListener,ImageLoader.ImageLoadListener{
	/**
	 * Picture URL from the ProductImg extra, set in showProductInfo; StockInOutImageClickListener
	 * reads it at tap time, so an empty value makes the tap do nothing.
	 */
	String productImg = "";
	private void initViews(){
		TitleBarView titleBarView = (TitleBarView)findViewById(R.id.titleBar);
		titleBarView.setTitle("商品出入库统计");
		// Only the stock_running view is wired here, and it is the only id onClick handles.
		findViewById(R.id.stock_running).setOnClickListener(this);
		
		showProductInfo();
		
		// showStockCounts must run after showProductInfo: both set the visibility of
		// init_stock_count, and the later call decides it in every case except IsAllTime true with
		// edition type 2.
		showStockCounts();
	}

	/** 显示商品信息 */
	private void showProductInfo() {
		String productName = PermissionUtil.getIntentValue(getIntent(), "ProductName");
		String duration = PermissionUtil.getIntentValue(getIntent(), "Duration");
		productImg = PermissionUtil.getIntentValue(getIntent(), "ProductImg");
		TextView tv_product_name = (TextView)findViewById(R.id.product_name);
		ImageView iv_product_image = (ImageView)findViewById(R.id.product_image);
		// The listener is attached even when there is no picture; it checks productImg itself when
		// tapped.
		iv_product_image.setOnClickListener(new StockInOutImageClickListener(this));
		TextView tv_duration = (TextView)findViewById(R.id.duration);
		tv_product_name.setText(productName);
		tv_duration.setText(duration);
		Drawable drawable = null;
		ImageLoader imageLoader = new ImageLoader(StockInOutStatisticsActivity.this);
		// A load is only attempted for a non-empty URL; this activity is passed as the
		// ImageLoadListener, so onImageLoaded can set the picture or the no_photo default when the
		// loader reports back, while a non-null return value is shown at once.
		if(StringUtils.isNotEmpty(productImg)){
			drawable = imageLoader.loadDrawable(iv_product_image, productImg,
					StockInOutStatisticsActivity.this, false);
		}
		if (drawable != null) {
			iv_product_image.setImageDrawable(drawable);
		}

		String branchName = PermissionUtil.getIntentValue(getIntent(), "BranchName");
		String warehouseName = PermissionUtil.getIntentValue(getIntent(), "WarehouseName");
		LinearLayout LLBranch = (LinearLayout) findViewById(R.id.branchLL); // 显示门店和仓库
        TextView branch = (TextView) findViewById(R.id.branch);
        TextView branchWarhouseName = (TextView) findViewById(R.id.warehousename);
        
		// The branch row appears only for edition type 1 when the user is the main account or a
		// sub-account holding MULTI_BRANCH_PERMISSION; empty names fall back to the all-branches
		// and all-warehouses labels. Edition type 0 keeps only the warehouse line, and every other
		// case, including edition 1 without that permission, hides both.
		if (PermissionUtil.getEditionType() == 1
				&& (AppSession.getInstance().isMainAccount()
                        || (!AppSession.getInstance().isMainAccount() && PermissionUtil
                                .hasPermission(PermissionUtil.MULTI_BRANCH_PERMISSION)))) {
            LLBranch.setVisibility(View.VISIBLE);
	        if(StringUtils.isNotEmpty(branchName))
	        	branch.setText(branchName);
	    	else
	    		branch.setText("全部门店");
	    	if(StringUtils.isNotEmpty(warehouseName))
	        	branchWarhouseName.setText(warehouseName);
	    	else
	    		branchWarhouseName.setText("全部仓库");
        } else if (PermissionUtil.getEditionType() == 0) {
            LLBranch.setVisibility(View.GONE);
	    	if(StringUtils.isNotEmpty(warehouseName))
	        	branchWarhouseName.setText(warehouseName);
	    	else
	    		branchWarhouseName.setText("全部仓库");
        } else {
            LLBranch.setVisibility(View.GONE);
            findViewById(R.id.ll_warehouse).setVisibility(View.GONE);
            
            // In this last case the opening-stock field is hidden unless the edition type is 2,
            // though showStockCounts may set its visibility again.
            if(PermissionUtil.getEditionType() != 2){
            	findViewById(R.id.init_stock_count).setVisibility(View.GONE);
            }
        }
		
	}

	/** 显示库存、出入库信息 */
	private void showStockCounts() {
		// Every figure arrives as a String extra; IsDecimal equal to "1" selects the
		// parseCount/formatCount path below.
		String isDecimal = PermissionUtil.getIntentValue(getIntent(), "IsDecimal");
		
		String stockCount = PermissionUtil.getIntentValue(getIntent(), "StockCount");
		String costPrice = PermissionUtil.getIntentValue(getIntent(), "ProductCost");
		String productAmt = PermissionUtil.getIntentValue(getIntent(), "ProductAmt");
		String initStockCount = PermissionUtil.getIntentValue(getIntent(), "InitStockCount");
		String outputStockCount = PermissionUtil.getIntentValue(getIntent(), "OutputStockCount");
		String inputStockCount = PermissionUtil.getIntentValue(getIntent(), "InputStockCount");
		String wInStockCountStr = PermissionUtil.getIntentValue(getIntent(), "WInStockCountStr");
		String wOutStockCountStr = PermissionUtil.getIntentValue(getIntent(), "WOutStockCountStr");
		String availableStockStr = PermissionUtil.getIntentValue(getIntent(), "AvailableStockStr");
		// Defaults to true when the extra is absent, which selects the all-time layout.
		boolean isAllTime = getIntent().getBooleanExtra("IsAllTime", true);
		String unitName = PermissionUtil.getIntentValue(getIntent(), "UnitName");
		
		FormEditText stock_count = (FormEditText)findViewById(R.id.stock_count);
		FormEditText cur_stock_count = (FormEditText)findViewById(R.id.cur_stock_count);
		FormEditText cost_price = (FormEditText)findViewById(R.id.cost_price);
		FormEditText cost_price2 = (FormEditText)findViewById(R.id.cost_price2);
		FormEditText all_amt = (FormEditText)findViewById(R.id.all_amt);
		FormEditText init_stock_count = (FormEditText)findViewById(R.id.init_stock_count);
		FormEditText out_count = (FormEditText)findViewById(R.id.out_count);
		FormEditText in_count = (FormEditText)findViewById(R.id.in_count);
		FormEditText awaiting_out_stock = (FormEditText)findViewById(R.id.awaiting_out_stock);
		FormEditText awaiting_in_stock = (FormEditText)findViewById(R.id.awaiting_in_stock);
		
		// 如果有成本管理权限就显示成本信息
		if(PermissionUtil.hasPermission(PermissionUtil.COST_PERMISSION)) {
			// Both cost fields get the same value; only one of them stays visible, chosen by
			// IsAllTime below.
			cost_price.setText(costPrice);
			cost_price2.setText(costPrice);
			all_amt.setText(productAmt);
		} else {
			// Without the permission all three fields show the widget's empty placeholder instead
			// of a value.
			cost_price2.showEmptyValue();
			cost_price.showEmptyValue();
			all_amt.showEmptyValue();
		}
		
		String stockInView;
		String stockOutView;
		
		// With IsDecimal "1" every count, available stock included, is normalised through
		// parseCount and formatCount; otherwise only the two awaiting counts go through the
		// decimal helpers and the rest are shown as received.
		if("1".equals(isDecimal)){
			initStockCount = StringUtils.formatCount(StringUtils.parseCount(initStockCount));
			outputStockCount = StringUtils.formatCount(StringUtils.parseCount(outputStockCount));
			inputStockCount = StringUtils.formatCount(StringUtils.parseCount(inputStockCount));
			stockCount = StringUtils.formatCount(StringUtils.parseCount(stockCount));
			stockInView = StringUtils.formatCount(StringUtils.parseCount(wInStockCountStr));
			stockOutView = StringUtils.formatCount(StringUtils.parseCount(wOutStockCountStr));
			availableStockStr = StringUtils.formatCount(StringUtils.parseCount(availableStockStr));
		}else{
			stockInView = StringUtils.formatDecimalCount(StringUtils.parseDecimalCount(wInStockCountStr));
			stockOutView = StringUtils.formatDecimalCount(StringUtils.parseDecimalCount(wOutStockCountStr));
		}
		
		// The unit name is appended with no separator, e.g. count "12" and unit "箱" give "12箱".
		init_stock_count.setText(initStockCount + unitName);
		out_count.setText(outputStockCount + unitName);
		in_count.setText(inputStockCount + unitName);
		
		// All-time mode shows current stock, cost price and total amount; a bounded period hides
		// them and the opening stock, and shows cost_price2 in place of cost_price.
		if(isAllTime){
			stock_count.setVisibility(View.VISIBLE);
			cost_price.setVisibility(View.VISIBLE);
			all_amt.setVisibility(View.VISIBLE);
			
			if(PermissionUtil.getEditionType() != 2)
				init_stock_count.setVisibility(View.VISIBLE);
			
			cost_price2.setVisibility(View.GONE);
		}else{
			stock_count.setVisibility(View.GONE);
			cost_price.setVisibility(View.GONE);
			all_amt.setVisibility(View.GONE);
			init_stock_count.setVisibility(View.GONE);
			cost_price2.setVisibility(View.VISIBLE);
		}
		
		// 判断是否开启出入库
		if(BaseActivity.IsOpenIO == 1){
			
			// With in/out management on, the main stock field is relabelled as available stock and
			// the plain stock count moves to cur_stock_count.
			stock_count.setLabel("可用库存");
			stock_count.setText(availableStockStr + unitName);
			cur_stock_count.setText(stockCount + unitName);
			cur_stock_count.setVisibility(View.VISIBLE);
			
			// Awaiting in/out quantities appear only in all-time mode; a missing IsAllTime extra
			// counts as all-time, as at the top of this method.
			if(getIntent().hasExtra("IsAllTime")?getIntent().getBooleanExtra("IsAllTime", true):true){
				awaiting_out_stock.setVisibility(View.VISIBLE);
				awaiting_in_stock.setVisibility(View.VISIBLE);
				awaiting_in_stock.setText(stockInView + unitName);
				awaiting_out_stock.setText(stockOutView + unitName);
			}else{
				awaiting_out_stock.setVisibility(View.GONE);
				awaiting_in_stock.setVisibility(View.GONE);
			}
		}else{
			// Without in/out management the main field keeps the stock-count label, and the
			// current-stock and awaiting fields are hidden.
			stock_count.setLabel("库存数量");
			stock_count.setText(stockCount + unitName);
			cur_stock_count.setVisibility(View.GONE);
			awaiting_out_stock.setVisibility(View.GONE);
			awaiting_in_stock.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, since every findViewById there depends on it.
		this.setContentView(R.layout.stock_in_out_statistics);
		initViews();
	}

	@Override
	public void onImageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
		// Receives the image for the view passed to loadDrawable; a null drawable leaves the
		// no_photo placeholder.
		if (imageDrawable != null) {
			imageView.setImageDrawable(imageDrawable);
		} else {// 设置一张默认图片
			imageView.setImageResource(R.drawable.no_photo);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stock_running:
			Intent intent = new Intent();
			// Start and end times are re-sent under the keys StartDate and EndDate, which
			// StockRunningActivity.requestData reads.
			String startTime = PermissionUtil.getIntentValue(getIntent(), "StartTime");
			String endTime = PermissionUtil.getIntentValue(getIntent(), "EndTime");
			String productId = PermissionUtil.getIntentValue(getIntent(), "ProductId");
			String productName = PermissionUtil.getIntentValue(getIntent(), "ProductName");
			String barcode = PermissionUtil.getIntentValue(getIntent(), "Barcode");
			String unitName = PermissionUtil.getIntentValue(getIntent(), "UnitName");
			String ProductImg = PermissionUtil.getIntentValue(getIntent(), "ProductImg");
			String branchId = getIntent().getStringExtra("BranchId");
			String warehouseId = getIntent().getStringExtra("WarehouseId");
			String branchName = getIntent().getStringExtra("BranchName");
			String warehouseName = getIntent().getStringExtra("WarehouseName");
			String SOBId = getIntent().getStringExtra("SOBId");
			String IsDecimal = PermissionUtil.getIntentValue(getIntent(), "IsDecimal");
			TextView tv_duration = (TextView)findViewById(R.id.duration);
			intent.putExtra("ProductName", productName);
			intent.putExtra("Barcode", barcode);
			// Duration is copied from the TextView, which showProductInfo filled from the Duration
			// extra.
			intent.putExtra("Duration", tv_duration.getText().toString());
			intent.putExtra("ProductId", productId);
			intent.putExtra("StartDate", startTime);
			intent.putExtra("EndDate", endTime);
			intent.putExtra("UnitName", unitName);
			intent.putExtra("ProductImg", ProductImg);
			intent.putExtra("BranchId", branchId);
			intent.putExtra("BranchName", branchName);
			intent.putExtra("WarehouseId", warehouseId);
			intent.putExtra("WarehouseName", warehouseName);
			intent.putExtra("SOBId", SOBId);
			intent.putExtra("IsDecimal", IsDecimal);
			
			
			// The target screen is resolved by the STOCK_RUNNING_REPORT action rather than by
			// class.
			intent.setAction(IntentActions.STOCK_RUNNING_REPORT);
			startActivity(intent);
			break;
		}
		
	}

	/** The product picture: shows it large (when there is one). */
	static class StockInOutImageClickListener implements View.OnClickListener {
		/**
		 * Holding the activity lets the click read productImg at tap time rather than when the
		 * listener is built.
		 */
		final StockInOutStatisticsActivity activity;

		StockInOutImageClickListener(StockInOutStatisticsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (StringUtils.isNotEmpty(activity.productImg))
				activity.showProductImage(activity.productImg);
		}
	}
}
