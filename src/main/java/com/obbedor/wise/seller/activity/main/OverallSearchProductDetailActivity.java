/*
 * Shows one product's details found by an overall search, after two configuration lookups that
 * decide which parts to show. onCreate checks permissions and asks for the config list. handle()
 * then chains each server reply to the next request: the config list sets IsOpenIO and triggers
 * queryIsOpenSn, the serial-number config sets isOpenSn and triggers loadProductDetail, and the
 * detail reply is drawn by showProductDetail. The stock counts, unit list and main unit name that
 * showProductDetail stores in fields are later read by onClick, which opens the stock and price
 * detail screens.
 */
package com.obbedor.wise.seller.activity.main;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.ImageLoader.ImageLoadListener;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ProductListAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the stock and price rows and as the image-load callback
 * passed to ImageLoader.
 */
public class OverallSearchProductDetailActivity extends BaseActivity implements View.OnClickListener, ImageLoadListener{
	ActionConstants commonBusiness = null;
	BorrowInService productModel = null;
	ImageLoader imageLoader = null;
	/**
	 * The four counts are kept as the raw strings from the detail reply, so the same text can be
	 * shown next to the unit name and passed on as the "AllCount" extra.
	 */
	String stockCount = "" ;
	String availableStockCount = "";
	String warehouseInStockCount = "";
	String warehouseOutStockCount = "";
	/**
	 * Stays empty if no unit in the reply has IsMainUnit equal to 1.
	 */
	String mainUnitName = "";
	/**
	 * Null until showProductDetail runs; the price-row clicks call toString on it.
	 */
	JSONArray unitList = null;
	private String permissionCode = "100305";//模块编码
	/**
	 * Both ids are sent with the detail query and forwarded to the stock detail screen; branchId
	 * is filled from the session only when the session does not cover all branches.
	 */
	String warehouseId = "";
	String branchId = "";

	private void initViews()
	{
		// 无查看权限时关闭页面
		if(!PermissionUtil.hasPermission(permissionCode,PermissionUtil.VIEW_PERMISSION)){
			ToastUtil.show(this, getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			finish();
		}
		
		productModel = new BorrowInService(this);
		commonBusiness = new ActionConstants(this);
		imageLoader = new ImageLoader(this);
		TitleBarView titleBar = (TitleBarView)this.findViewById(R.id.titleBar);
		titleBar.setTitle("搜索商品详细");
		String productId = this.getIntent().getStringExtra("ProductId");

		// The edit button is added only with edit permission; its listener keeps the product id
		// read from the intent here.
		if(PermissionUtil.hasPermission(permissionCode,PermissionUtil.EDIT_PERMISSION)) {
			titleBar.setRightFirstButton(R.drawable.title_edit_btn,
					new EditProductClickListener(this,productId),"编辑商品");
		}
	}
	
	/**
	 * First request of the load chain; its reply arrives in handle() under
	 * BorrowInService.QUERY_CONFIG, and a JSONException here ends the chain.
	 */
	private void loadConfig(){
		try {
			productModel.queryConfig();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Last request of the chain, sent only after the serial-number config reply, so both flags are
	 * set before the detail is drawn.
	 */
	public void loadProductDetail(){
		try {
			String productId = this.getIntent().getStringExtra("ProductId");
			if(!AppSession.getInstance().isAllBranches()) {
				branchId = AppSession.getInstance().getBranchId();
			}
			
			commonBusiness.queryProductDetail(branchId, warehouseId, productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Routes each server reply by its action name; only successful replies advance the chain, and
	 * a JSONException while parsing stops it at that step.
	 */
	@Override
	public void handle(Object obj, MessageType msg) {
		try {
			if (obj instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) obj;
				if(response.getData().getBoolean(ServerResponse.SUCCESS_KEY)){
					if(ActionConstants.QUERY_PRODUCT_DETAIL.equals(response.getAction())){
						showProductDetail(response);
					}
					else if (BorrowInService.QUERY_CONFIG.equals(response.getAction())) {
						// Scans every config entry; if several have ConfigCode "IsOpenIO" the last
						// one wins, and if none does, IsOpenIO keeps its earlier value.
						JSONArray jsonArray = response.getData().getJSONArray("Data");
						if (jsonArray.length() > 0){
							int jsonArrayLength = jsonArray.length();
							for(int i=0;i<jsonArrayLength;i++){
								JSONObject j = jsonArray.getJSONObject(i);
								if (j.getString("ConfigCode").equals("IsOpenIO")) {
									IsOpenIO = j.getInt("ConfigValue");
								}
							}
						}
						
						// The serial-number config is requested only after IsOpenIO is known,
						// keeping the requests in a fixed order.
						queryIsOpenSn();
					}
					else if("ACT_Config_Sn".equals(response.getAction())) {
						JSONObject j = response.getData().getJSONObject("Data");
						int ConfigValue = j.getInt("ConfigValue");
						// Only 0 and 1 change isOpenSn; any other value leaves the flag as it was.
						if(ConfigValue == 0)
							isOpenSn = false;
						else if(ConfigValue == 1)
							isOpenSn = true;
						loadProductDetail();
					}
				}else
					this.sendMessageToActivity(response.getData().getString(ServerResponse.MESSAGE_KEY), MessageType.SHOW_DIALOG);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Each stock row opens the stock detail screen with a StockType (1 available, 2 current, 3
	 * awaiting in, 4 awaiting out). The two price rows open the price detail screen with the whole
	 * unit list.
	 */
	@Override
	public void onClick(View v) {
		String productId = this.getIntent().getStringExtra("ProductId");
		switch(v.getId()){
		case R.id.available_stock:
			Intent i = new Intent();
			i.setAction(IntentActions.STOCK_DETAIL);
			i.putExtra("ProductId", productId);
			i.putExtra("StockType", 1); 
			i.putExtra("AllCount", availableStockCount);
			i.putExtra("UnitName", mainUnitName);
			i.putExtra("AllCountLabel", "可用库存");
			i.putExtra("BranchId", branchId);
			i.putExtra("WarehouseId", warehouseId);
			
			startActivity(i);
			break;
		case R.id.cur_stock: 
			i = new Intent();
			i.setAction(IntentActions.STOCK_DETAIL);
			i.putExtra("StockType", 2);
			i.putExtra("AllCount", stockCount);
			i.putExtra("UnitName", mainUnitName);
			i.putExtra("ProductId", productId);
			i.putExtra("AllCountLabel", "当前存货");
			i.putExtra("BranchId", branchId);
			i.putExtra("WarehouseId", warehouseId);
			
			
			startActivity(i);
			break;
		case R.id.awaiting_in_stock:
			i = new Intent();
			i.setAction(IntentActions.STOCK_DETAIL);
			i.putExtra("StockType", 3);
			i.putExtra("AllCount", warehouseInStockCount);
			i.putExtra("UnitName", mainUnitName);
			i.putExtra("ProductId", productId);
			i.putExtra("AllCountLabel","待入库库存" );
			i.putExtra("BranchId", branchId);
			i.putExtra("WarehouseId", warehouseId);
				
			startActivity(i);
			break;
		case R.id.awaiting_out_stock:
			i = new Intent();
			i.setAction(IntentActions.STOCK_DETAIL);
			i.putExtra("StockType", 4); 
			i.putExtra("AllCount", warehouseOutStockCount);
			i.putExtra("UnitName", mainUnitName);
			i.putExtra("AllCountLabel","待出库库存");
			i.putExtra("ProductId", productId);
			i.putExtra("BranchId", branchId);
			i.putExtra("WarehouseId", warehouseId);
			
			startActivity(i);
			break;
		// Row shown when IsOpenIO is not 1; it is sent as StockType 1 with the available count and
		// its own label.
		case R.id.stock_count_close_io: 
			i = new Intent();
			i.setAction(IntentActions.STOCK_DETAIL);
			i.putExtra("StockType", 1);
			i.putExtra("AllCount", availableStockCount);
			i.putExtra("UnitName", mainUnitName); 
			i.putExtra("AllCountLabel", "库存数量");
			i.putExtra("ProductId", productId);
			i.putExtra("BranchId", branchId);
			i.putExtra("WarehouseId", warehouseId);
			
			startActivity(i);
			break;
		// These listeners are set only when the product has more than one unit, so unitList is
		// filled by then.
		case R.id.sale_price:
			i = new Intent();
			i.setAction(IntentActions.PRICE_DETAIL);
			i.putExtra("UnitList", unitList.toString());
			i.putExtra("PriceType", 1);
			i.putExtra("UnitName", mainUnitName);
			startActivity(i);
			break;
		case R.id.pf_price:
			i = new Intent();
			i.setAction(IntentActions.PRICE_DETAIL);
			i.putExtra("UnitList", unitList.toString());
			i.putExtra("PriceType", 2);
			i.putExtra("UnitName", mainUnitName);
			startActivity(i);
			break;
		default:
			break;
		
		}
	}
	
	/**
	 * Reads the detail object, stores the counts and unit list in fields for onClick, then fills
	 * the text views. It picks the stock layout from IsOpenIO and the price rows from the unit
	 * count and field permissions. Stock rows get arrows and click listeners only when the product
	 * is in more than one warehouse.
	 */
	public void showProductDetail(ServerResponse response) throws JSONException{
		JSONObject product = response.getData().getJSONObject(ServerResponse.DATA_KEY);
		String productName = PermissionUtil.getJsonValue(product, ProductListAdapter.PRODUCT_NAME);
		String productNo = PermissionUtil.getJsonValue(product, ProductListAdapter.PRODUCT_NO);
		unitList = product.getJSONArray("UnitList");
		stockCount = PermissionUtil.getJsonValue(product, "StockCount");
		availableStockCount = PermissionUtil.getJsonValue(product, "AvailableStockCount");
		warehouseInStockCount   = PermissionUtil.getJsonValue(product, "WInStockCount");
		warehouseOutStockCount = PermissionUtil.getJsonValue(product, "WOutStockCount");
		String SNManage = PermissionUtil.getJsonValue(product, "SNManage");
		String ProductImg = PermissionUtil.getJsonValue(product, "ProductImg");
		// Drives whether the stock rows are clickable further down.
		int WarehouseCount = StringUtils.toInt(PermissionUtil.getJsonValue(product, "WarehouseCount"));
		String productRemark = PermissionUtil.getJsonValue(product, "ProductRemark");
		String productForm = PermissionUtil.getJsonValue(product, "ProductForm");
        String PropertyList = PermissionUtil.getJsonValue(product, "PropertyList");

		TextView productNameText = (TextView)this.findViewById(R.id.product_name);
		TextView productFormText = (TextView)this.findViewById(R.id.product_form);
		TextView propertyText = (TextView)this.findViewById(R.id.property);
		TextView productNoText = (TextView)this.findViewById(R.id.product_no);
		TextView productUnitText = (TextView)this.findViewById(R.id.product_unit);
		TextView barCodeText1 = (TextView)this.findViewById(R.id.bar_code_1);
		TextView barCodeText2 = (TextView)this.findViewById(R.id.bar_code_2);
		TextView barCodeText3 = (TextView)this.findViewById(R.id.bar_code_3);
		TextView barCodeText4 = (TextView)this.findViewById(R.id.bar_code_4);
		// There is one view per barcode slot, filled in order from barCodeList; the list holds the
		// four slots.
		List<TextView> barCodeTextList = new ArrayList<TextView>();
		barCodeTextList.add(barCodeText1);
		barCodeTextList.add(barCodeText2);
		barCodeTextList.add(barCodeText3);
		barCodeTextList.add(barCodeText4);

		MenuView availableStockView = (MenuView)this.findViewById(R.id.available_stock);
		MenuView curStockView = (MenuView)this.findViewById(R.id.cur_stock);
		MenuView awaitingInStockView = (MenuView)this.findViewById(R.id.awaiting_in_stock);
		MenuView awaitingOutStockView = (MenuView)this.findViewById(R.id.awaiting_out_stock);
		
		MenuView salePriceView = (MenuView)this.findViewById(R.id.sale_price);
		MenuView pfPriceView = (MenuView)this.findViewById(R.id.pf_price);
		MenuView stockCountCloseIOView = (MenuView)this.findViewById(R.id.stock_count_close_io);
        LinearLayout stockCountCloseIOLayout = (LinearLayout)this.findViewById(R.id.stock_count_close_io_ll);
        LinearLayout openIOLayout = (LinearLayout)this.findViewById(R.id.is_open_io_ll);

        ImageView snIconImgView = (ImageView)this.findViewById(R.id.sn_icon);
		ImageView uploadImageView = (ImageView)this.findViewById(R.id.upload_image);
		EditText remarkText = (EditText)this.findViewById(R.id.remark);
		// 类型为 2 时不显示商品属性
		if(2 == PermissionUtil.getEditionType()) {
			View productPropertyLayout = this.findViewById(R.id.product_property_ll);
			productPropertyLayout.setVisibility(View.GONE);
		}
		// A drawable returned at once is set here; when it returns null, setting the image is left
		// to onImageLoaded. An empty ProductImg shows the placeholder instead.
		if(StringUtils.isNotEmpty(ProductImg)){
			imageLoader = new ImageLoader(this);
			Drawable drawable = imageLoader.loadDrawable(uploadImageView, ProductImg, this,false);
			if(drawable != null){
				uploadImageView.setImageDrawable(drawable);
			}
		}else{
			uploadImageView.setImageResource(R.drawable.no_photo);
		}
		
		//显示信息
		productFormText.setText(StringUtils.nullToEmpty(productForm));
		propertyText.setText(StringUtils.nullToEmpty(PermissionUtil.formatPropertyList(PropertyList)));
		productNameText.setText(productName);
		productNoText.setText(productNo);
		remarkText.setText(StringUtils.nullToEmpty(productRemark));
		
		//显示计量单位列表
		StringBuffer sb = new StringBuffer();
		List<String> barCodeList = new ArrayList<String>();
		String salePrice = "";
		String pfPrice = "";
		// One pass builds the unit text, takes the main unit's name and prices, and collects the
		// barcodes. Example: units "box" (main) and "piece" give "box,piece", with salePrice and
		// pfPrice taken from "box".
		for(int i = 0;i < unitList.length();i++){
			String unit = unitList.getJSONObject(i).getString("UnitName");
			if(1 == unitList.getJSONObject(i).getInt("IsMainUnit")){
				mainUnitName = unit;
				salePrice = PermissionUtil.getJsonValue(unitList.getJSONObject(i),"SalePrice" +
						"");
				pfPrice = PermissionUtil.getJsonValue(unitList.getJSONObject(i), "PFPrice" +
						"");
			}
			// Commas go only between units, so the last unit has no trailing comma.
			if(i != unitList.length()-1)
				sb.append(unit + ",");
			else
				sb.append(unit);
			//显示条码列表
			if(StringUtils.isNotEmpty(unitList.getJSONObject(i).getString("BarCode")))
				barCodeList.add(unitList.getJSONObject(i).getString("BarCode")+"("+unit+")");
		}
		// Every barcode but the last gets a trailing comma; with no barcodes only the first slot
		// shows "无".
		if(barCodeList.size() != 0){
			for(int i = 0;i < barCodeList.size();i++){
				TextView tv = barCodeTextList.get(i);
				tv.setVisibility(View.VISIBLE);
				if( i != barCodeList.size()-1)
					tv.setText(barCodeList.get(i) + ",");
				else
					tv.setText(barCodeList.get(i));
			}
		}else
			barCodeText1.setText("无");
		

		/************显示库存信息*************/
		if(IsOpenIO == 1){//开启了进销
			openIOLayout.setVisibility(View.VISIBLE);
			stockCountCloseIOLayout.setVisibility(View.GONE);
			
			stockCountCloseIOView.setVisibility(View.GONE);
			availableStockView.setTips(availableStockCount+mainUnitName,this.getResources().getColor(R.color.text_color_three)); 
			curStockView.setTips(stockCount+mainUnitName,this.getResources().getColor(R.color.text_color_three));
			awaitingInStockView.setTips(warehouseInStockCount+mainUnitName,this.getResources().getColor(R.color.text_color_three));
			awaitingOutStockView.setTips(warehouseOutStockCount+mainUnitName,this.getResources().getColor(R.color.text_color_three));
		}else{//没开启进销
			stockCountCloseIOLayout.setVisibility(View.VISIBLE);
            openIOLayout.setVisibility(View.GONE);
			stockCountCloseIOView.setVisibility(View.VISIBLE);
			stockCountCloseIOView.setTips(stockCount+mainUnitName,this.getResources().getColor(R.color.text_color_three));
		}
		
		//显示销售价
		if(unitList != null && unitList.length()==1){
			if(PermissionUtil.hasFieldPermission(PermissionUtil.SALE_PRICE_FIELD)){
				salePriceView.setTips(StringUtils.formatPrice(PermissionUtil.getJsonValue(unitList.getJSONObject(0),"SalePrice")),this.getResources().getColor(R.color.text_color_three)); 
				salePriceView.setArrowVisible(false);;
				salePriceView.setVisibility(View.VISIBLE);
				if(PermissionUtil.hasFieldPermission(PermissionUtil.PF_PRICE_FIELD)){
					pfPriceView.setTips(StringUtils.formatPrice(PermissionUtil.getJsonValue(unitList.getJSONObject(0),"PFPrice")),this.getResources().getColor(R.color.text_color_three));
					pfPriceView.setArrowVisible(false);;
				}else{
					pfPriceView.setVisibility(View.GONE);
				}
			}else{
				salePriceView.setVisibility(View.GONE);
				if(PermissionUtil.hasFieldPermission(PermissionUtil.PF_PRICE_FIELD)){
					pfPriceView.setTips(StringUtils.formatPrice(PermissionUtil.getJsonValue(unitList.getJSONObject(0),"PFPrice")),this.getResources().getColor(R.color.text_color_three));
					pfPriceView.setArrowVisible(false);;
					// With the sale row hidden, the wholesale row's line is hidden as well.
					pfPriceView.setLineVisiable(View.GONE);
				}else{
					pfPriceView.setVisibility(View.GONE);
					// With both price rows hidden, the separator lines around them are hidden;
					// which lines depends on which stock layout is visible.
					if(IsOpenIO == 1){
						View v = findViewById(R.id.line_first);
						v.setVisibility(View.GONE);
						v = findViewById(R.id.line_three);
						v.setVisibility(View.GONE);
					}else{
						View v = findViewById(R.id.line_second);
						v.setVisibility(View.GONE);
					}
				}
			}
		}else{
			// With several units, the rows show the main unit's prices and an arrow, and clicking
			// them opens the per-unit price list.
			if(PermissionUtil.hasFieldPermission(PermissionUtil.SALE_PRICE_FIELD)){
				salePriceView.setArrowVisible(true);;
				salePriceView.setTips(StringUtils.formatPrice(salePrice),this.getResources().getColor(R.color.text_color_three)); 
				
				if(PermissionUtil.hasFieldPermission(PermissionUtil.PF_PRICE_FIELD)){
					pfPriceView.setVisibility(View.VISIBLE);
					pfPriceView.setTips(StringUtils.formatPrice(pfPrice),this.getResources().getColor(R.color.text_color_three));
					pfPriceView.setArrowVisible(true);;
				}else{
					pfPriceView.setVisibility(View.GONE);
				}
			}else{
				salePriceView.setVisibility(View.GONE);
				if(PermissionUtil.hasFieldPermission(PermissionUtil.PF_PRICE_FIELD)){
					pfPriceView.setTips(StringUtils.formatPrice(pfPrice),this.getResources().getColor(R.color.text_color_three));
					pfPriceView.setVisibility(View.VISIBLE);
					pfPriceView.setArrowVisible(true);;
					pfPriceView.setLineVisiable(View.GONE);
				}else{
					pfPriceView.setVisibility(View.GONE);
					if(IsOpenIO == 1){
						View v = findViewById(R.id.line_first);
						v.setVisibility(View.GONE);
						v = findViewById(R.id.line_three);
						v.setVisibility(View.GONE);
					}else{
						View v = findViewById(R.id.line_second);
						v.setVisibility(View.GONE);
					}
				}
			}
			// Listeners are set even when a row is hidden, because a hidden view gets no clicks.
			salePriceView.setOnClickListener(this);
			pfPriceView.setOnClickListener(this);
		}
		
		
		productUnitText.setText(sb.toString());

		// Only with more than one warehouse do the stock rows get arrows and listeners, so with 0
		// or 1 tapping them opens nothing.
		if(WarehouseCount > 1){
			availableStockView.setArrowVisible(true);;
			availableStockView.setOnClickListener(this);
			
			curStockView.setArrowVisible(true);;
			curStockView.setOnClickListener(this);

			awaitingInStockView.setArrowVisible(true);;
			awaitingInStockView.setOnClickListener(this);

			awaitingOutStockView.setArrowVisible(true);;
			awaitingOutStockView.setOnClickListener(this);

			stockCountCloseIOView.setArrowVisible(true);;
			stockCountCloseIOView.setOnClickListener(this);
		}else{
			availableStockView.setArrowVisible(false);;
			curStockView.setArrowVisible(false);;
			awaitingInStockView.setArrowVisible(false);;
			awaitingOutStockView.setArrowVisible(false);;
			stockCountCloseIOView.setArrowVisible(false);;
		}
		
		// The serial-number icon needs both the shop setting (isOpenSn) and the product's SNManage
		// equal to "1".
		if(isOpenSn ) {
			if("1".equals(SNManage)) {
				snIconImgView.setVisibility(View.VISIBLE);
			} else {
				snIconImgView.setVisibility(View.GONE);
			}
		} else {
			snIconImgView.setVisibility(View.GONE);
		}
	}

	/**
	 * Views and services must be set up by initViews before loadConfig, because the config request
	 * uses productModel.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overall_search_product_detail);
		initViews();
		loadConfig();
	}

	/**
	 * Shows a loaded drawable or, if loading gave nothing, the no-photo placeholder; the image
	 * view is cleared before the new drawable is set.
	 */
	@Override
	public void onImageLoaded(ImageView imageView, Drawable mDrawable,
			String imageUrl) {
		if(mDrawable != null){
			imageView.setImageDrawable(null);
			imageView.setImageDrawable(mDrawable);
		}else{
			imageView.setImageResource(R.drawable.no_photo);
		}
	}

	/**
	 * "编辑商品": the product's own screen.
	 */
	static class EditProductClickListener implements View.OnClickListener {
		/**
		 * Holds the activity so that onClick can start the next screen from it.
		 */
		OverallSearchProductDetailActivity activity;
		String productId;

		/**
		 * productId is the value from the launching intent at the time the title bar button was
		 * added.
		 */
		EditProductClickListener(OverallSearchProductDetailActivity activity, String productId) {
			this.activity = activity;
			this.productId = productId;
		}

		/**
		 * Opens the merchandise detail screen in view mode for this product, marked as not opened
		 * from the add-product flow.
		 */
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.MERCHANDISE_DETAIL);
			intent.putExtra("ProductId", productId);
			intent.putExtra("classType", "ViewMerchandiseDetail");
			intent.putExtra("FromType", "NotFromAddProduct");
			activity.startActivity(intent);
		}
	}
}
