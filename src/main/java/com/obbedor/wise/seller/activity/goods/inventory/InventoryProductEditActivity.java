/*
 * Edits one product's counted quantity on a stocktake and stores the outcome on an entry of the
 * static InventoryCountsNewActivity.scannedItems list. setupViews reads the extras and, for a
 * product whose snManage is not "0" while isOpenSn holds, swaps to a serial layout whose real
 * count is the number of live entries in the static snList. fillProductInfo then fills the name,
 * book stock, barcode and image and wires the plus, minus and text listeners. saveCountResult
 * validates the count, derives Overage and Shortage from the real count against the book count or
 * from the serial entries, and updates the entry at Position. For Position -1 it updates the entry
 * with the same product id instead, appending one if none exists. snList is replaced by the
 * serial-list screen's result and cleared in onDestroy.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.ImageLoader.ImageLoadListener;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BillFieldKeys;
import com.obbedor.wise.seller.adapter.ProductFieldKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the counted quantity of one product. It writes the result into the shared
 * InventoryCountsNewActivity.scannedItems instead of returning an activity result.
 */
public class InventoryProductEditActivity extends BaseActivity implements View.OnClickListener,ImageLoadListener{
	private TitleBarView titleBar = null;
	
	String productId = "";
	/**
	 * Starts as the TakRealCount extra, follows countEdit through EditTextWatcher, and is
	 * reassigned in saveCountResult before it is stored.
	 */
	String realCount = "";
	/**
	 * Index into scannedItems. An absent extra gives 0, and -1 makes saveCountResult look the
	 * entry up by product id instead.
	 */
	int position = 0;
	EditText countEdit = null;
	boolean isSelected = false;
	/**
	 * Parsed from the SERIAL_NUM extra. A non-zero value together with isOpenSn shows sn_icon.
	 */
	private int serialNum = 0;
	private Button  shortButton = null;
	private Button  plusButton = null;
	private String unitName = "";
	String isDecimal = "";//0代表不可以 1代表可以
	String takSaveCount = "";//账存数量
	private boolean isNewProduct = false;//是否是新商品(页面右上角有没有保存)
	private String warehouseId = "";
	private String warehouseName = "";
	/**
	 * Replaced by the SNManage extra in setupViews. "0" selects the plain quantity layout; any
	 * other value together with isOpenSn selects the serial layout.
	 */
	private String snManage = "0";
	private String branchName = "";
	String imageUrl = "";
	/**
	 * Static, so the serial list screen's result and the count helpers share one array. Each entry
	 * is read for its SerialType and IsDel fields.
	 */
	public static JSONArray snList = null;
	
	private void setupViews(){
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		
		productId = getIntent().getStringExtra("ProductId");
		warehouseId = getIntent().getStringExtra("WarehouseId");
		warehouseName = getIntent().getStringExtra("WarehouseName");
		realCount = getIntent().getStringExtra("TakRealCount");
		position = getIntent().getIntExtra("Position", 0);
		unitName = getIntent().getStringExtra("UnitName");
		snManage = getIntent().getStringExtra("SNManage");
		
		isDecimal=getIntent().getStringExtra("IsDecimal");
		branchName = getIntent().getStringExtra("BranchName");
		countEdit = (EditText)findViewById(R.id.count);
		// With IsDecimal "1" the field accepts a decimal point, and both modes accept a sign.
		if("1".equals(isDecimal)) {
			countEdit.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_CLASS_NUMBER);
		}else{
			countEdit.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_CLASS_NUMBER);
		}
		shortButton = (Button)findViewById(R.id.short_btn);
		plusButton = (Button)findViewById(R.id.plus_btn);

		// IsNewProduct is read only when present, so isNewProduct defaults to false.
		if(getIntent().hasExtra("IsNewProduct"))
			isNewProduct = getIntent().getBooleanExtra("IsNewProduct", false);
		
		titleBar.setTitle("盘点商品");
		
		// Existing products save through the title bar. A new product in the serial layout saves
		// through btn_over or btn_continue_scan in llBtn instead.
		if(!isNewProduct){
			titleBar.setRightFirstButton(R.drawable.title_finish_btn, new ProductSaveClickListener(this), "保存");
		}
		
		if(!snManage.equals("0") && isOpenSn){
			findViewById(R.id.sn_product).setVisibility(View.VISIBLE);
			findViewById(R.id.normal_product).setVisibility(View.GONE);
			
			findViewById(R.id.btn_continue_scan).setOnClickListener(this);
			findViewById(R.id.btn_over).setOnClickListener(this);
			findViewById(R.id.sn_product).setOnClickListener(this);
			
			if(isNewProduct){
				findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
				findViewById(R.id.delete_product).setVisibility(View.GONE);
			}else{
				findViewById(R.id.llBtn).setVisibility(View.GONE);
				findViewById(R.id.delete_product).setVisibility(View.VISIBLE);
			}
			
			// A present SNList is parsed into snList. An empty string or a parse error leaves
			// snList as it was, and an absent extra starts an empty array.
			if(getIntent().hasExtra("SNList")){
				try {
					if(StringUtils.isNotEmpty(getIntent().getStringExtra("SNList"))){
						snList = new JSONArray(getIntent().getStringExtra("SNList"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				snList = new JSONArray();
			}
			((TextView)findViewById(R.id.real_count)).setText(countRealSerials()+"");
		}
		
		// Delete is wired in both layouts, although its view is hidden for new serial products.
		findViewById(R.id.delete_product).setOnClickListener(new DeleteClickListener(this));
		fillProductInfo();

		findViewById(R.id.product_image).setOnClickListener(new ProductImageClickListener(this));
	}
	
	/**
	 * Nothing is stored and the screen stays open when validation fails or an integer-only product
	 * gets a fraction. finish() runs only after the entry is written.
	 */
	final void saveCountResult(){
		try{
			JSONArray validArr = new JSONArray();
			// In the serial layout the real count is the serial count shown in real_count, not the
			// typed field.
			if(isOpenSn && !snManage.equals("0"))
				realCount = ((TextView)findViewById(R.id.real_count)).getText().toString();
			else
				realCount = countEdit.getText().toString();
			
			JSONObject o1 = new JSONObject();
			o1.put(FieldValidator.NAME, "实际数量");
			o1.put(FieldValidator.REQUIRED, true);
			o1.put(FieldValidator.VALUE,countEdit.getText().toString());
			o1.put(FieldValidator.TYPE,17);
			
			validArr.put(o1);
			
			JSONObject validResult = FieldValidator.validateFields(validArr);
			
			// FieldValidator checks countEdit's text as the required field 实际数量, and its message
			// is shown as an alert.
			if(!validResult.getBoolean(FieldValidator.IS_VALID)){
				alert(validResult.getString(FieldValidator.MESSAGE));
			}else if("0".equals(isDecimal)&&!DateUtil.isInteger(realCount)) {//0 代表不能是小数
				
				alert("单位为 " + unitName + " 时，商品实际数量不能为小数。");
				
			}else{
				Map countProduct;
				boolean isCounted = true;
				// A known index means the entry at that position is changed in place, so the list
				// sees the new values without re-adding the entry.
				if(position !=-1){
					countProduct  = (Map)InventoryCountsNewActivity.scannedItems.get(position);
					int overCount = 0;
					int shortCount = 0;
					if(isDecimal.equals("1")){
						double realCountDou=StringUtils.parseDouble(realCount);
						double takSaveCountDou=StringUtils.parseDouble(this.takSaveCount);
						double overCountDou = 0.0;
						double shortCountDou = 0.0;
						// Only one of the two differences is non-zero. For example, a real count
						// of 3.5 against a book count of 5 gives Overage "0.0" and Shortage "1.5".
						if(realCountDou>takSaveCountDou){
							overCountDou = realCountDou - takSaveCountDou;
						}else if(realCountDou<takSaveCountDou){
							shortCountDou = takSaveCountDou - realCountDou;
						}
						countProduct.put("Overage", overCountDou+"");
						countProduct.put("Shortage", shortCountDou+"");
					}else{
						int realCountInt=StringUtils.parseInt(realCount);
						int takSaveCountInt=StringUtils.parseInt(this.takSaveCount);
						// When both the real and book counts are 0, both results stay 0. Otherwise
						// the serial layout counts serial entries, and the plain layout gives, for
						// example, Overage "2" and Shortage "0" for a real count of 7 against a
						// book count of 5.
						if((realCountInt!=0) ||(takSaveCountInt!=0)) {
							if(isOpenSn && !snManage.equals("0")){
								overCount = countOverageSerials();
								shortCount = countShortageSerials();
							}else
							{
								if(realCountInt>takSaveCountInt){
									overCount = realCountInt - takSaveCountInt;
								}else if(realCountInt<takSaveCountInt){
									shortCount = takSaveCountInt - realCountInt;
								}
							}
						}
						
						countProduct.put("Overage", overCount+"");//盘赢
						countProduct.put("Shortage", shortCount+"");//盘亏
					}
				}else{
					//保存盘点结果
					countProduct = findCountedItem();
					if(countProduct == null){
						countProduct = new HashMap();
						countProduct.put(BillFieldKeys.PRODUCT_ID, productId);
						countProduct.put(BillFieldKeys.PRODUCT_NAME, getIntent().getStringExtra(BillFieldKeys.PRODUCT_NAME));
						countProduct.put("UnitName", getIntent().getStringExtra("UnitName"));
						countProduct.put(BillFieldKeys.BAR_CODE, getIntent().getStringExtra(BillFieldKeys.BAR_CODE));
						countProduct.put(BillFieldKeys.PRODUCT_FORM, getIntent().getStringExtra(BillFieldKeys.PRODUCT_FORM));
						countProduct.put(BillFieldKeys.PRODUCT_PROPERTY, getIntent().getStringExtra(BillFieldKeys.PRODUCT_PROPERTY));
						countProduct.put(BillFieldKeys.PRODUCT_UNIT, getIntent().getStringExtra(BillFieldKeys.PRODUCT_UNIT));
						countProduct.put(BillFieldKeys.PRODUCT_IMAGE, getIntent().getStringExtra(BillFieldKeys.PRODUCT_IMAGE));
						countProduct.put(BillFieldKeys.PRODUCT_CODE, getIntent().getStringExtra(BillFieldKeys.PRODUCT_CODE));
						
						//计量单位用到的额外字段
						countProduct.put("curUnitId", "");
						countProduct.put("curUnitRatio", PermissionUtil.getIntentString(getIntent(), "curUnitRatio"));
						countProduct.put("UnitRatio","1");
						
						isCounted = false;
					}
					
					//计算盘赢盘亏
					if(isOpenSn && !snManage.equals("0")){
						countProduct.put("Overage", countOverageSerials());
						countProduct.put("Shortage", countShortageSerials());
					}else if("1".equals(isDecimal)){
						// The signed difference is split with Math.max, so a real count of 8
						// against a book count of 5 gives Overage "3.0" and Shortage "0.0".
						double diffDou = StringUtils.parseDouble(realCount) - StringUtils.parseDouble(this.takSaveCount);
						countProduct.put("Overage", Math.max(diffDou, 0.0)+"");
						countProduct.put("Shortage", Math.max(-diffDou, 0.0)+"");
					}else{
						int diffInt = StringUtils.parseInt(realCount) - StringUtils.parseInt(this.takSaveCount);
						countProduct.put("Overage", Math.max(diffInt, 0)+"");
						countProduct.put("Shortage", Math.max(-diffInt, 0)+"");
					}
				}
				
				// snList is stored on the entry whenever it is non-null.
				if(snList != null)
					countProduct.put("SNList", snList);
				
				countProduct.put("TakSaveCount", takSaveCount);
				countProduct.put("TakRealCount", realCount);

				// An entry found by findCountedItem is the very map held in the list and is
				// already updated. Only a newly built map is appended, and the list is created
				// first if it is null.
				if (position == -1 && !isCounted) {
					if (InventoryCountsNewActivity.scannedItems == null)
						InventoryCountsNewActivity.scannedItems = new ArrayList<>();
					InventoryCountsNewActivity.scannedItems.add(countProduct);
				}
				
				finish();
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Linear scan comparing productId with each entry's PRODUCT_ID as text. It returns the first
	 * match, or null for a null or empty list or when nothing matches.
	 */
	private Map findCountedItem(){
		String productIdObj ="";
		if(InventoryCountsNewActivity.scannedItems != null && InventoryCountsNewActivity.scannedItems.size() != 0){
			for(int i=0;i<InventoryCountsNewActivity.scannedItems.size();i++){
				productIdObj = ((Map)InventoryCountsNewActivity.scannedItems.get(i)).get(BillFieldKeys.PRODUCT_ID).toString();
				if(productId.equals(productIdObj)){
					return (Map)InventoryCountsNewActivity.scannedItems.get(i);
				}
			}
		}
		
		return null;
	}
	
	
	private void fillProductInfo(){
		if(getIntent().hasExtra(ProductFieldKeys.SERIAL_NUM)){
			serialNum = StringUtils.parseInt(getIntent().getStringExtra(ProductFieldKeys.SERIAL_NUM));
		}
		
		if(serialNum != 0 && isOpenSn){
			findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
		}
		
		// Minus, plus and typing stay active in both layouts.
		shortButton.setVisibility(View.VISIBLE);
		plusButton.setVisibility(View.VISIBLE);
		countEdit.setEnabled(true);
		shortButton.setOnClickListener(new ShortClickListener(this));
		plusButton.setOnClickListener(new PlusClickListener(this));
		((TextView)findViewById(R.id.product_name)).setText(getIntent().getStringExtra(ProductFieldKeys.PRODUCT_NAME));
		((TextView)findViewById(R.id.product_form)).setText(StringUtils.nullToEmpty(getIntent().getStringExtra(ProductFieldKeys.PRODUCT_FORM)));
		// When PermissionUtil.getLoginType() returns 2 the attribute row is hidden.
		if(PermissionUtil.getLoginType() ==2) {
			findViewById(R.id.attribute_ll).setVisibility(View.GONE);
		}else {
			String attributeStr = "";
			if(getIntent().hasExtra(ProductFieldKeys.PROPERTY))
				attributeStr = getIntent().getStringExtra(ProductFieldKeys.PROPERTY);
			findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.attribute)).setText(StringUtils.nullToEmpty(PermissionUtil.formatAttribute(attributeStr)));
		}
		
		TextView stockView = (TextView)findViewById(R.id.product_stockCount);
		// takSaveCount is set here, and saveCountResult measures its differences against it. The
		// stock text is that count plus the unit name, so "5" and "pcs" give "5pcs".
		takSaveCount =  getIntent().getStringExtra("TakSaveCount");
		String stockCount = takSaveCount + getIntent().getStringExtra("UnitName");
		
		String barCode = "";
		
		// How the barcode is chosen: for a plain product, IsMain "0" uses curBarCode and shows the
		// ratio line (curUnitName "box", ratio "12" and unitName "pcs" give "1box=12pcs"). IsMain
		// "1" uses BAR_CODE, and any other value leaves the barcode empty. A serial product uses
		// BAR_CODE only when isOpenSn holds.
		if(snManage.equals("0")){
			String isMainBarCode = getIntent().getStringExtra("IsMain");
			if("0".equals(isMainBarCode)){
				barCode = getIntent().getStringExtra("curBarCode");
				String viceUnitName = getIntent().getStringExtra("curUnitName");
				String viceUnitRatio = getIntent().getStringExtra("curUnitRatio");
				
				findViewById(R.id.ratio_info).setVisibility(View.VISIBLE);
				findViewById(R.id.tips_ahout_count).setVisibility(View.VISIBLE);
				stockCount+="(基本单位)";
				((TextView)findViewById(R.id.vice_unit_name)).setText(viceUnitName);
				((TextView)findViewById(R.id.Unit_ratio_str)).setText("1"+viceUnitName+"="+viceUnitRatio+unitName);
			}else if("1".equals(isMainBarCode)){
				barCode = getIntent().getStringExtra(BillFieldKeys.BAR_CODE);
			}
		}else{
			if(!snManage.equals("0") && isOpenSn){
				barCode = getIntent().getStringExtra(BillFieldKeys.BAR_CODE);
			}else
				barCode = "";
		}
		
		((TextView)findViewById(R.id.barcode)).setText(barCode);
		
		// Splits "12.50kg" into "kg" and "12.50", then reformats the number and re-appends the
		// unit. replace treats both arguments as literal text.
		if("1".equals(isDecimal)) {
			String unitStr = stockCount.replace(takSaveCount, "");
			stockCount = stockCount.replace(unitStr, "");
			stockCount = StringUtils.formatNumber(StringUtils.parseDouble(stockCount))+unitStr;
		}
		
		stockView.setText(stockCount);
		// countEdit gets its starting real count here, before the watcher is attached at the end
		// of this method.
		countEdit.setText(realCount);
		
		imageUrl = getIntent().getStringExtra(ProductFieldKeys.IMAGE_URL);
		ImageView imgView = (ImageView)findViewById(R.id.product_image);
		
		// A drawable returned at once is shown here. onImageLoaded, passed in as the listener,
		// sets any drawable delivered to it.
		if(StringUtils.isNotEmpty(imageUrl)){
			ImageLoader imgLoader = new ImageLoader(this);
			Drawable iconDraw = imgLoader.loadImage(imgView, imageUrl,this,false);
			
			if(iconDraw != null)
				imgView.setImageDrawable(iconDraw);
		}else{
			// With no URL the image row is hidden, except in the serial layout.
			if(snManage.equals("0") || !isOpenSn)
				findViewById(R.id.product_image_ll).setVisibility(View.GONE);
		}
		
		
		addCountWatcher();
	}
    
	private void addCountWatcher(){
		countEdit.addTextChangedListener(new EditTextWatcher(this));
	}
	
	/**
	 * Counts live entries (IsDel "0") whose SerialType is "1" or empty. An entry missing a key is
	 * logged and skipped, and a null snList gives 0. For types "1", "2", "3" and "", all live,
	 * this returns 2, countShortageSerials returns 1 and countRealSerials returns 3.
	 */
	private int countOverageSerials(){
		int overageCount = 0;
		
		if(snList != null){
			for(int i=0;i<snList.length();i++){
				try {
					JSONObject serialObj = snList.getJSONObject(i);
					String serialType = serialObj.getString("SerialType");
					
					if("0".equals(PermissionUtil.getJsonString(serialObj, "IsDel"))){
						if(serialType.equals("1") || StringUtils.isEmpty(serialType)){
							overageCount ++;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return overageCount;
	}
	
	/**
	 * Counts live entries whose SerialType is "2".
	 */
	private int countShortageSerials(){
		int shortageCount = 0;
		
		if(snList != null){
			for(int i=0;i<snList.length();i++){
				try {
					JSONObject serialObj = snList.getJSONObject(i);
					String serialType = serialObj.getString("SerialType");
					
					if("0".equals(serialObj.getString("IsDel"))){
						if(serialType.equals("2")){
							shortageCount ++;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return shortageCount;
	}
	
	/**
	 * Counts live entries whose SerialType is "1", "3" or empty. This is the number real_count
	 * shows.
	 */
	private int countRealSerials(){
		int realCount = 0;
		
		if(snList != null){
			for(int i=0;i<snList.length();i++){
				try {
					JSONObject serialObj = snList.getJSONObject(i);
					String serialType = serialObj.getString("SerialType");
					
					if(serialObj.getString("IsDel").equals("0")){
						if(serialType.equals("1") || serialType.equals("3") ||  StringUtils.isEmpty(serialType)){
							realCount ++;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return realCount;
	}
	
	 @Override
	 public void onImageLoaded(ImageView imgView, Drawable drawable, String imageUrl) {
		 if(drawable != null){
			 imgView.setImageDrawable(drawable);
		 }
	 }
	 
	 /**
	  * Request 2 is the serial list opened from sn_product. Its SNList replaces snList and
	  * real_count is recounted, while a parse error keeps the previous array.
	  */
	 @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data != null){
			switch(requestCode){
				case 2:
					if(data != null && data.hasExtra("SNList")){
						String snListStr = data.getStringExtra("SNList");
						try {
							snList = new JSONArray(snListStr);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(snList != null){
							((TextView)findViewById(R.id.real_count)).setText(countRealSerials()+"");
						}
					}
					
					break;
			}
		}
	}

    @Override
    public void onClick(View v) {
    	Intent intent = null;
    	
        switch (v.getId()) {
        
			// Both finish buttons set the refresh flag before saving, and continue-scan also sets
			// needScanAgain.
			case R.id.btn_over:
				InventoryCountsNewActivity.resumeRefresh = true;
				saveCountResult();
				break ;
	        case R.id.sn_product:
	    		intent = new Intent();
	    		intent.putExtra("ProductId",productId);
				intent.putExtra("WarehouseId", warehouseId);
				intent.putExtra("WarehouseName", warehouseName);
				intent.putExtra("BranchName", branchName);
				
				// SNList is passed only when non-empty, and IsEditInventoryDraft only when a
				// non-empty TakBillId extra came in.
				if(snList != null && snList.length()>0)
					intent.putExtra("SNList",snList.toString());
				
				if(StringUtils.isNotEmpty(PermissionUtil.getIntentString(getIntent(), "TakBillId"))){
					intent.putExtra("IsEditInventoryDraft", true);
				}
				
				intent.setAction(IntentActions.INVENTORY_SN_LIST);
				// Request code 2 must match the case handled in onActivityResult.
				startActivityForResult(intent,2);
				break;
	        case R.id.btn_continue_scan:
				InventoryCountsNewActivity.resumeRefresh = true;
				InventoryCountsNewActivity.needScanAgain = true;
				saveCountResult();
				break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.inventory_product_edit);
		
    	setupViews();
    }
    
    @Override
	public void onDestroy(){
    	// Clears the shared array so the next editor starts from its own extras rather than from
    	// this product's serials.
    	snList = null;
		super.onDestroy();
	}
    @Override
    protected void onRestart() {
        super.onRestart();
    }

	/** "保存" of the title bar: keeps the counted amount on the count. */
	static class ProductSaveClickListener implements View.OnClickListener {
		private final InventoryProductEditActivity activity;

		ProductSaveClickListener(InventoryProductEditActivity activity) {
			this.activity = activity;
		}

		/**
		 * Sets resumeRefresh, then runs the same save as the serial layout's buttons.
		 */
		public void onClick(View v) {
			InventoryCountsNewActivity.resumeRefresh = true;
			activity.saveCountResult();
		}
	}

	/** "删除": takes the product off the count after a question. */
	static class DeleteClickListener implements View.OnClickListener {
		private final InventoryProductEditActivity activity;

		DeleteClickListener(InventoryProductEditActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.confirm("确定删除该商品?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Removes by index only when the index lies within the list. Position -1 or a
					// stale index removes nothing, yet the refresh flag is still set and the
					// screen closes.
					if (InventoryCountsNewActivity.scannedItems != null
							&& activity.position >= 0
							&& activity.position < InventoryCountsNewActivity.scannedItems.size())
						InventoryCountsNewActivity.scannedItems.remove(activity.position);
					InventoryCountsNewActivity.resumeRefresh = true;
					activity.finish();
				}
			});
		}
	}

	/** The product picture: shows it large. */
	static class ProductImageClickListener implements View.OnClickListener {
		private final InventoryProductEditActivity activity;

		ProductImageClickListener(InventoryProductEditActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// With no URL the tap does nothing.
			if (StringUtils.isNotEmpty(activity.imageUrl))
				activity.showProductImage(activity.imageUrl);
		}
	}

	/** The minus button: one less, not below zero. */
	static class ShortClickListener implements View.OnClickListener {
		final InventoryProductEditActivity activity;

		ShortClickListener(InventoryProductEditActivity activity) {
			this.activity = activity;
		}

		/**
		 * Adds step to the parsed field value and clamps the result at 0. Decimal mode formats it
		 * with formatNumber, so "0.4" minus 1 shows 0, while integer mode truncates, so "5" minus
		 * 1 shows "4".
		 */
		void step(double step) {
			double value = StringUtils.parseDouble(activity.countEdit.getText().toString()) + step;
			if (value < 0)
				value = 0;
			activity.countEdit.setText("1".equals(activity.isDecimal) ? StringUtils.formatNumber(value) : String.valueOf((int) value));
		}

		public void onClick(View v) {
			step(-1);
		}
	}

	/** The plus button: one more. */
	static class PlusClickListener extends ShortClickListener {
		PlusClickListener(InventoryProductEditActivity activity) {
			super(activity);
		}

		/**
		 * Reuses step from ShortClickListener with +1, so the same clamping and formatting apply.
		 */
		public void onClick(View v) {
			step(1);
		}
	}

	/** The counted amount as typed is the product's real count. */
	static class EditTextWatcher implements android.text.TextWatcher {
		private final InventoryProductEditActivity activity;

		EditTextWatcher(InventoryProductEditActivity activity) {
			this.activity = activity;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(android.text.Editable s) {
			// Keeps realCount equal to the typed text, though saveCountResult reads the field
			// again before storing.
			activity.realCount = s.toString();
		}
	}
}
