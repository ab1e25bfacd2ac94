/*
 * Shows one counted product of an inventory count. initView reads TakId from the intent and asks
 * the service for that product. When handle receives the ACT_StoreReserve_QueryProductByTakId
 * reply, bindProductData fills in the name, codes, counts and picture. Counts appear either as a
 * single gain or loss figure or, when SN_COUNT is nonzero, as three serial-number totals whose
 * rows open a list of matched, gained or lost numbers.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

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
import com.obbedor.wise.seller.adapter.TakingListAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *盘点单详情商品的的详情界面
 */
public class InventoryCountsDetailProductActivity extends BaseActivity implements ImageLoader.ImageLoadListener {
    private String tag = "InventoryCountsDetailProductActivity";
	com.obbedor.wise.seller.service.BorrowInService takingService = null;
	private TitleBarView titleBar = null;
	
	/**
	 * takId comes from the intent's TakId extra and is passed on to the serial-number lists.
	 * imageUrl is set by bindProductData and stays empty until the reply arrives.
	 */
	String placeholder = "",takId = "",imageUrl = "";
	@Override
    public void onCreate(Bundle svedInstanceState) {
        super.onCreate(svedInstanceState);
        setContentView(R.layout.inventory_counts_detail_product_detail);
        initView();
    }
	
    private void initView() {
    	takingService = new BorrowInService(this);
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		takId = this.getIntent().getStringExtra("TakId");
		
		titleBar.setTitle("盘点商品");
		
		try {
			// The reply comes back through handle. A JSONException while building the request is
			// only printed, and no data is shown.
			takingService.queryProductByTakId(takId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The listener is attached before any data exists, so it checks imageUrl itself on each
		// click.
		findViewById(R.id.product_image).setOnClickListener(new ProductImageClickListener(this));
    }

    @SuppressWarnings("deprecation")
	private void bindProductData(ServerResponse sr)
   	{
   		try {
   			// Values come from the response's Data object. A missing key makes getString throw,
   			// and the catch at the end stops binding at that field.
   			JSONObject jobj = sr.getResult().getJSONObject("Data");
   			
   			String productName = jobj.getString(BorrowKeys.PRODUCT_NAME);
   			((TextView)findViewById(R.id.product_name)).setText(productName);
   			String product_barCode = jobj.getString(BorrowKeys.BAR_CODE);
   			((TextView)findViewById(R.id.product_barCode)).setText(StringUtils.toDisplayString(product_barCode));
   			String model = jobj.getString(BorrowKeys.PRODUCT_FORM);
   			((TextView)findViewById(R.id.product_form)).setText(StringUtils.toDisplayString(model));
   			// Version type 2 hides the attribute row. Otherwise the attribute is formatted only
   			// when its key is present, and the empty default still passes through toDisplayString.
   			if(PermissionUtil.getVersionType() == 2)
   			{
   				findViewById(R.id.attribute_ll).setVisibility(View.GONE);
   			}
   			else
   			{
   				String attrStr = "";
   				if(jobj.has(BorrowKeys.PRODUCT_ATTRIBUTE)){
   					attrStr = PermissionUtil.formatAttribute(jobj.getString(BorrowKeys.PRODUCT_ATTRIBUTE));	
   					
   				}
   				findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
   				((TextView)findViewById(R.id.attribute)).setText(StringUtils.toDisplayString(attrStr));
   			}
   			
   			String unit = jobj.getString(TakingListAdapter.UNIT);
   			String takSaveCount = jobj.getString(TakingListAdapter.BOOK_COUNT);//账面数量
   			String takRealCount = jobj.getString(TakingListAdapter.REAL_COUNT);//实盘数量
   			String overageCount = jobj.getString(TakingListAdapter.OVERAGE_COUNT);//盘盈数量
   			String shortageCount = jobj.getString(TakingListAdapter.SHORTAGE_COUNT);//盘亏数量
   			   			
   			// Unit conversion counts as on only when the value is exactly the string "1". In that
   			// case the four counts are parsed as doubles and reformatted with formatNumber before
   			// the unit is appended.
   			Boolean canTrans = jobj.getString(TakingListAdapter.OPEN_UNIT_CONVERSION).equals("1") ? true : false;
   			if(canTrans){
   				takSaveCount = StringUtils.formatNumber(StringUtils.toDouble(takSaveCount));
   				takRealCount = StringUtils.formatNumber(StringUtils.toDouble(takRealCount));
   				overageCount = StringUtils.formatNumber(StringUtils.toDouble(overageCount));
   				shortageCount = StringUtils.formatNumber(StringUtils.toDouble(shortageCount));
   			}
   			
   			((FormEditText)findViewById(R.id.takSaveCount)).setText(takSaveCount + unit);
   			((FormEditText)findViewById(R.id.takRealCount)).setText(takRealCount + unit);
   			
   			// SN_COUNT defaults to "0" when absent, which selects the plain count display below.
   			String overageSnCount = "0";
   			if(jobj.has(TakingListAdapter.SN_COUNT))
   				overageSnCount = jobj.getString(TakingListAdapter.SN_COUNT);
   			FormEditText takOverageCount = (FormEditText)findViewById(R.id.takOverageCount);
   			if(StringUtils.toInt(overageSnCount) == 0){
   				takOverageCount.setVisibility(View.VISIBLE);
   				findViewById(R.id.ll_sn).setVisibility(View.GONE);
   				// The label is chosen from the raw OVERAGE_COUNT. A value above zero shows the
   				// gain; anything else, zero included, shows the shortage. For example, overage 0
   				// and shortage 3 display 盘亏数量 with 3 plus the unit.
   				double _overageCount = StringUtils.toDouble(jobj.getString(TakingListAdapter.OVERAGE_COUNT));
   				if(_overageCount > 0){
   					takOverageCount.setLabel("盘盈数量");
   					takOverageCount.setText(overageCount + unit);
   				}else{
   					takOverageCount.setLabel("盘亏数量");
   					takOverageCount.setText(shortageCount + unit);
   				}
   				
   			}else{
   				takOverageCount.setVisibility(View.GONE);
   				findViewById(R.id.ll_sn).setVisibility(View.VISIBLE);
   				
   				// In serial-number mode the three totals are shown as whole numbers via toInt with
   				// 个 appended, so the unit-conversion formatting above is not used.
   				String fitCount = StringUtils.toInt(jobj.getString(TakingListAdapter.FIT_SN_COUNT)) + "个";
   				((TextView)findViewById(R.id.fitsnCount)).setText(fitCount);
   				
   				String overageCount2 = StringUtils.toInt(jobj.getString(TakingListAdapter.OVERAGE_COUNT)) + "个";
   				((TextView)findViewById(R.id.OveragesnCount)).setText(overageCount2);
   				
   				String shortageCount2 = StringUtils.toInt(jobj.getString(TakingListAdapter.SHORTAGE_COUNT)) + "个";
   				((TextView)findViewById(R.id.ShortagesnCount)).setText(shortageCount2);
   				
   				// Each row opens the serial-number list for this takId with a Type extra: matched
   				// sends 3, gain sends 1 and loss sends 2.
   				findViewById(R.id.ll_one).setOnClickListener(new MatchedSnClickListener(this));
   				findViewById(R.id.ll_two).setOnClickListener(new GainSnClickListener(this));
   				findViewById(R.id.ll_three).setOnClickListener(new LossSnClickListener(this));
   			}
   			
   			// The serial-number icon is only ever made visible here, never hidden, and needs both
   			// isOpenSn and a nonzero IS_SN.
   			if(isOpenSn) {
   				if(jobj.getInt(BorrowKeys.IS_SN) != 0){
   					findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
   				}
   			}
   			imageUrl = jobj.getString(BorrowKeys.IMAGE_URL);
   			ImageView productImageView = (ImageView)findViewById(R.id.product_image);
   			
   			// No load starts for an empty URL. A drawable returned directly by loadDrawable is
   			// shown at once. The activity passes itself as the listener, so onImageLoaded can set
   			// the picture later.
   			if(StringUtils.isNotEmpty(imageUrl))
   			{
   				ImageLoader imageLoader = new ImageLoader(InventoryCountsDetailProductActivity.this);
   		        Drawable cachedImage;
   					cachedImage = imageLoader.loadDrawable(productImageView,  
   				    		imageUrl, InventoryCountsDetailProductActivity.this,false);
   				if(cachedImage!=null)
   					productImageView.setImageDrawable(cachedImage);
   			}
   		} catch (JSONException e) {
   			e.printStackTrace();
   		}
   	}

	@Override
	public void onImageLoaded(ImageView imageView, Drawable drawable,String tag) {
		// A null drawable is ignored, leaving whatever the view already showed.
		if(drawable!=null)
			imageView.setImageDrawable(drawable);
		
	}
	
	@Override
	public void handle(Object sender, MessageType msgType) {
		try{
    		if(sender instanceof ServerResponse)
    		{
    			ServerResponse sr = (ServerResponse)sender;
    			// Only the product query action is bound, and other successful actions are
    			// ignored. A false ret flag shows the server error in a dialog.
    			if(sr.getResult().getBoolean(ServerResponse.ret))
    			{
    				String action = sr.getAction();
    				if("ACT_StoreReserve_QueryProductByTakId".equals(action))
    				{
    					bindProductData(sr);
    				}
    			}
    			else
    			{
    				sendMessageToActivity(sr.getResult().getString(ServerResponse.ERROR_MESSAGE), MessageType.SHOW_DIALOG);
    			}
    		}
    	}
    	catch(JSONException e)
    	{
    		e.printStackTrace();
    	}
	}

	/** The product picture: shows it large. */
	static class ProductImageClickListener implements View.OnClickListener {
		final InventoryCountsDetailProductActivity a;

		ProductImageClickListener(InventoryCountsDetailProductActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Does nothing until bindProductData has stored a non-empty imageUrl.
			if (StringUtils.isNotEmpty(a.imageUrl))
				a.showProductImage(a.imageUrl);
		}
	}

	/** "吻合": the serial numbers found where the book has them. */
	static class MatchedSnClickListener implements View.OnClickListener {
		final InventoryCountsDetailProductActivity a;

		MatchedSnClickListener(InventoryCountsDetailProductActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.startActivity(new Intent(IntentActions.INVENTORY_COUNT_SN_LIST).putExtra("TakId", a.takId).putExtra("Type", 3));
		}
	}

	/** "盘盈": the serial numbers counted that the book lacked. */
	static class GainSnClickListener implements View.OnClickListener {
		final InventoryCountsDetailProductActivity a;

		GainSnClickListener(InventoryCountsDetailProductActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.startActivity(new Intent(IntentActions.INVENTORY_COUNT_SN_LIST).putExtra("TakId", a.takId).putExtra("Type", 1));
		}
	}

	/** "盘亏": the serial numbers on the book that were not found. */
	static class LossSnClickListener implements View.OnClickListener {
		final InventoryCountsDetailProductActivity a;

		LossSnClickListener(InventoryCountsDetailProductActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.startActivity(new Intent(IntentActions.INVENTORY_COUNT_SN_LIST).putExtra("TakId", a.takId).putExtra("Type", 2));
		}
	}
}
