/*
 * Edits one line item of a purchase order, the entry at the intent's Position in
 * PurchasedOrderAdd.productList, and writes the edits back into that shared map. onCreate sets the
 * layout and calls initialize, which reads the intent extras, binds views and asks the service to
 * query the product. The reply arrives in handle, which calls bindProductInfo to fill the form and
 * only then attach the text watchers. Those watchers link price, count, total amount and tax so
 * that editing one recomputes the others. Save validates the fields and updates the map in place,
 * delete removes the entry, and unit choice goes through another activity under request code 1.
 */
package com.obbedor.wise.seller.activity.goods.buy.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedProductOrderEdit extends BaseActivity implements View.OnClickListener, ImageLoader.ImageLoadListener{
	
	private String tag = "PurchasedProductOrderEdit";
	
	BorrowInService service = null;
	
	private TitleBarView titleBar = null;

	/**
	 * Start from the launching intent; buyPrice also follows the price field through
	 * PriceTextWatcher, and submitEdit rereads all four from the fields before saving.
	 */
	String productId = "";
	String buyPrice = "";
	String buyCount = "";
	String taxRate = "";
	private String taxAmt = "";

	/**
	 * Index into PurchasedOrderAdd.productList used both for writing back and for deleting; 0 when
	 * the extra is absent.
	 */
	int position = 0;
	
	private DropDownView unitDropDown = null;
	FormEditText priceEdit = null;
	EditText countEdit = null;
	FormEditText totalAmtEdit = null;
	FormEditText taxRateEdit = null;
	FormEditText taxAmtEdit = null;
	boolean flag = false;
	
	/**
	 * Set from the product's EnableMultiCode; a nonzero value together with isOpenSn shows the sn
	 * icon and makes the initial count an integer.
	 */
	private int snMode = 0;
	
	private Button shortButton = null;
	private Button plusButton = null;
	private Button mustAddSnButton = null;
	private LinearLayout codeLayout = null;

	private String actionType = "";
	
	String unitId = "";
	private String unitName =  "";
	/**
	 * "1" allows fractional counts, "0" makes the plus button and save reject counts that
	 * DateUtil.isInteger refuses; any other value applies neither check.
	 */
	private String isDecimal = "";
	private String mainUnitName = "";//主单位
	
	private String warehouseId = "";
	private String warehouseName = "";
	private String branchName = "";
	
	/**
	 * Replaced by the PriceType extra in readIntent and by the price-type result of request code
	 * 102.
	 */
	String priceType = "1";
	
	/**
	 * "1" for the main unit; otherwise the selected unit's UnitRatio, saved with the item.
	 */
	private String unitRatio = "1";
	
	private boolean shortEnabled = true;
	
	private TextView costPriceView = null;
	
	/**
	 * Order matters: readIntent creates the service and reads warehouseId and productId that
	 * initTitleBar's query uses, and bindViews must run before bindProductInfo touches the fields.
	 */
	private void initialize() {
		readIntent();
		
		bindViews();
		
		initTitleBar();
	}
	
	/**
	 * Besides the extras, this creates the service and finds the title bar, so it must come first.
	 */
	private void readIntent(){		
		service = new BorrowInService(this);

		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		
		productId = getIntent().getStringExtra("ProductId");
		buyCount = getIntent().getStringExtra("BuyCount");
		buyPrice = getIntent().getStringExtra("BuyPrice");
		taxRate = getIntent().getStringExtra("TaxRate");
		position = getIntent().getIntExtra("Position", 0);
		
		actionType = getIntent().getStringExtra("ActionType");
		unitId = getIntent().getStringExtra("UnitId");
		unitName = getIntent().getStringExtra("UnitName");
		isDecimal = getIntent().getStringExtra("IsDecimal");
		warehouseId = getIntent().getStringExtra("WarehouseId");
		warehouseName = getIntent().getStringExtra("WarehouseName");
		branchName = getIntent().getStringExtra("BranchName");
		priceType = getIntent().getStringExtra("PriceType");
		unitRatio = PermissionUtil.getExtraString(getIntent(),"UnitRatio");
		
		// An empty tax rate becomes "0" so the tax rate field starts with a number; taxAmt gets no
		// such default.
		if(StringUtils.isEmpty(taxRate))
			taxRate = "0";
		
		taxAmt = getIntent().getStringExtra("TaxAmt");
	}
	
	@SuppressWarnings("unchecked")
	private void bindProductInfo(ServerResponse response){
		try {
			JSONObject productJson = response.getJson().getJSONObject("Data");
			
			if(productJson.has(BorrowKeys.EnableMultiCode))
				this.snMode = productJson.getInt(BorrowKeys.EnableMultiCode);
			
			// The sn icon appears only when both the product's mode is nonzero and isOpenSn is
			// set.
			if (this.snMode == 0 || !isOpenSn) {
				//不启用
			} else {
				findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			}
			
			// Whatever the mode, the plus and minus buttons are shown, the sn-entry controls
			// hidden and the count left editable.
			shortButton.setVisibility(View.VISIBLE);
			plusButton.setVisibility(View.VISIBLE);
			mustAddSnButton.setVisibility(View.GONE);
			codeLayout.setVisibility(View.GONE);
			countEdit.setEnabled(true);
			shortButton.setOnClickListener(new ShortButtonClickListener());
			plusButton.setOnClickListener(new PlusButtonClickListener());
			
			String productName = productJson.getString(BorrowKeys.ProductName);
			TextView nameView = (TextView)findViewById(R.id.product_name);
			nameView.setText(productName);
			String productType = productJson.getString(BorrowKeys.ProductType);
			TextView typeView = (TextView)findViewById(R.id.product_form);
			typeView.setText(StringUtils.toDisplayText(productType));
			
			// Mode 2 hides the attribute row entirely; other modes show the formatted Attribute or
			// its display text for empty.
			if (PermissionUtil.getMode() == 2) {
				findViewById(R.id.attribute_ll).setVisibility(View.GONE);
			}else{
				findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
				String attribute = "";
				if(productJson.has(BorrowKeys.Attribute)){
					attribute = PermissionUtil.formatAttribute(productJson.getString(BorrowKeys.Attribute));
				}
				TextView attributeView = (TextView)findViewById(R.id.attribute);
				attributeView.setText(StringUtils.toDisplayText(attribute));
			}	
			
			//查看成本价;
			if(PermissionUtil.hasPermission(PermissionUtil.ViewPurchasePrice)){
				findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
			}
			
			costPriceView = (TextView)findViewById(R.id.cost_price);
			
			JSONArray unitListArr = productJson.getJSONArray("UnitList");
			int len = unitListArr.length();
			
			//主单位;
			String mainBuyPrice = "";
			// Takes the first unit whose IsMainUnit is 1; with none, mainUnitName keeps its old
			// value and mainBuyPrice stays empty.
			for(int i=0;i<len;i++){
				if(1 == unitListArr.getJSONObject(i).getInt("IsMainUnit")){
					mainUnitName = unitListArr.getJSONObject(i).getString("UnitName");
					unitListArr.getJSONObject(i).getString("UnitId");
					mainBuyPrice = unitListArr.getJSONObject(i).getString("BuyPrice");
					break;
				}
			}
			
			int listLen = unitListArr.length();
			// When the item's current unit is a non-main unit, its UnitRatio replaces the ratio
			// from the intent.
			for(int j = 0;j<listLen;j++){
				//单位系数;
				if(unitListArr.getJSONObject(j).getString("UnitId").equals(unitId)){
					if(0 == unitListArr.getJSONObject(j).getInt("IsMainUnit")){
						unitRatio = unitListArr.getJSONObject(j).getString("UnitRatio");
						String buyPrice = unitListArr.getJSONObject(j).getString("BuyPrice");
						costPriceView.setText(StringUtils.formatPrice(buyPrice)+"/"+unitName);
						break;
					}
				}		
			}
			
			// The cost price line shows the main unit's buy price per main unit, e.g.
			// formatPrice("12.5") + "/box".
			costPriceView.setText(StringUtils.formatPrice(mainBuyPrice)+"/"+mainUnitName);
			
			unitDropDown.setText(unitName);
			
			// With a single unit the drop-down gets no click listener; with more, a click opens
			// unit selection over the whole list.
			if(unitListArr.length() == 1)
				unitDropDown.setDisable(false);
			else
				unitDropDown.setOnClickListener(new UnitClickListener(unitListArr));
			
			priceEdit.setText(StringUtils.formatAmount(buyPrice));
			
			// In sn mode the count is cut to an integer by toInt; otherwise decimal units get
			// formatCount and integer units keep the raw intent text.
			if(this.snMode != 0&&isOpenSn){
				countEdit.setText(""+StringUtils.toInt(buyCount));
			}else{
				if("1".equals(isDecimal)){//小数
					countEdit.setText(StringUtils.formatCount(StringUtils.toDouble(buyCount)));
				}else{//整数
					countEdit.setText(buyCount);
				}
			}
			// Initial total comes from the intent strings, not the fields: count 3 and price 2.5
			// give formatAmount("7.5").
			totalAmtEdit.setText(StringUtils.formatAmount(""+StringUtils.toDouble(buyCount) * StringUtils.toDouble(buyPrice)));
			taxRateEdit.setText(taxRate);
			// The tax amount is shown as passed in and is not recomputed from rate and total here.
			taxAmtEdit.setText(StringUtils.formatAmount(taxAmt));
			// imageUrl stays empty when the product has no image path, so no load is started; a
			// drawable returned at once is set now, and the listener callback goes to
			// onImageLoaded.
			if(productJson.has(BorrowKeys.ProductImagePath)){
				imageUrl = productJson.getString(BorrowKeys.ProductImagePath);
			}
			ImageView imageView = (ImageView)findViewById(R.id.product_image);
			if(StringUtils.isNotEmpty(imageUrl)){
				ImageLoader ll = new ImageLoader(this);
				Drawable img = ll.loadImage(imageView, imageUrl, this,false);
				if(img!=null)
					imageView.setImageDrawable(img);
			}
			
			updateShortButton();
			
			// Attached only after all initial setText calls so filling the form does not start the
			// cross-field recalculations.
			bindTextListeners();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The tax row is shown only when isOpenPurchaseTaxRate is 1; the same flag adds the tax rate
	 * check in submitEdit.
	 */
	private void bindViews(){
		unitDropDown = (DropDownView)findViewById(R.id.unitName);
		priceEdit = (FormEditText)findViewById(R.id.price);
		countEdit = (EditText)findViewById(R.id.count);
		totalAmtEdit = (FormEditText)findViewById(R.id.totalAmt);
		taxRateEdit = (FormEditText)findViewById(R.id.taxRate);
		taxAmtEdit = (FormEditText)findViewById(R.id.taxAmt);
		shortButton = (Button)findViewById(R.id.short_btn);
		plusButton = (Button)findViewById(R.id.plus_btn);
		mustAddSnButton = (Button)findViewById(R.id.must_add_sn_btn);
		codeLayout = (LinearLayout)findViewById(R.id.ll_code_btn);
		//判断是否启用税率;
		if(1 == isOpenPurchaseTaxRate){
			findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);//启用了进货税率;
		}else{
			findViewById(R.id.ll_rate).setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Starts the product query whose reply binds the form through handle, then sets titles, the
	 * save button and the delete and image clicks.
	 */
	private void initTitleBar(){
		try {
			service.queryProduct(warehouseId,productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		titleBar.setTitle("进货订单商品");
		TextView title = (TextView)findViewById(R.id.title);
		title.setText("进货订单信息");
		titleBar.setRightFirstButton(R.drawable.title_finish_btn, new TitleSaveListener(),"保存");
		
		findViewById(R.id.delete_product).setOnClickListener(this);
		findViewById(R.id.product_image).setOnClickListener(this);
	}

	/**
	 * Never decrements a count of 1 or less; above that it subtracts one, so 3.5 becomes 2.5 and
	 * 1.5 becomes 0.5.
	 */
	private class ShortButtonClickListener implements View.OnClickListener{
		
		public void onClick(View v) {
			double oriCount = StringUtils.toDouble(countEdit.getText().toString());
					
			if(oriCount > 1){
				double resultCount = 0;
				resultCount = oriCount - 1;
				
				// Once watchers are attached, this also recomputes the total through
				// CountTextWatcher.
				countEdit.setText(StringUtils.formatCount(resultCount));
				
				updateShortButton();
			}
		}
		
	}

	/**
	 * Adds one to the count; for integer units a result that DateUtil.isInteger refuses, such as
	 * 2.5 + 1, is rejected with an alert and the count is left alone.
	 */
	private class PlusButtonClickListener implements View.OnClickListener{
		
		public void onClick(View v) {			
			double resultCount = StringUtils.toDouble(countEdit.getText().toString()) + 1;

			if("0".equals(isDecimal) && !DateUtil.isInteger(""+resultCount)){
				alert("单位为 " + unitName + " 时，商品数量不能为小数。");
				return ;
			}
			
			countEdit.setText(StringUtils.formatCount(resultCount));
			
			updateShortButton();
		}
		
	}

	/**
	 * Opens unit selection with the whole unit list as JSON and the current unitId; the choice
	 * returns under request code 1 to onActivityResult.
	 */
	private class UnitClickListener implements View.OnClickListener{
		JSONArray unitJsonArr;
		@SuppressWarnings("unused")
		public UnitClickListener(JSONArray unitJsonArray){
			unitJsonArr= unitJsonArray;
		}
		
		@SuppressWarnings("unchecked")
		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.BILL_PRODUCT_UNIT_SELECT).putExtra("UnitList", unitJsonArr.toString());
			List list = new java.util.ArrayList();
			for (int i= 0;i<unitJsonArr.length();i++) {
				try {
					JSONObject unitJson = unitJsonArr.getJSONObject(i);
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("UnitName",unitJson.getString("UnitName"));
					if(unitJson.has("IsMainUnit"))
					{
						map.put("IsMainUnit",unitJson.getInt("IsMainUnit"));
					}
					if(unitJson.has("IsDecimal"))
					{
						map.put("IsDecimal",unitJson.getInt("IsDecimal"));
					}
					if(unitJson.has("BuyPrice"))
					{
						map.put("BuyPrice",unitJson.getString("BuyPrice"));
					}
					if(unitJson.has("UnitId"))
					{
						map.put("UnitId",unitJson.getString("UnitId"));
					}
					//单位系数;
					if(unitJson.has("UnitRatio")){
						map.put("UnitRatio",unitJson.getString("UnitRatio"));
					}
					//UUID;
					if(unitJson.has("UnitUUID")){
						map.put("UnitUUID",unitJson.getString("UnitUUID"));
					}
					list.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			//传递已选中的数据;
			intent.putExtra("UnitId",unitId);
			startActivityForResult(intent,1);
		}
		
	}
	
	/**
	 * Only acts for the Edit action. Reads the four fields, runs the not-null and typed checks
	 * through FieldValidator, then requires a count above 0 and, for integer units, a whole count.
	 * On success it updates the shared map and finishes; a JSONException while building checks
	 * ends the save silently.
	 */
	final void submitEdit() {
		try {
			if(actionType.equals(IntentActions.Edit)){
								
				taxAmt = taxAmtEdit.getText();
				taxRate = taxRateEdit.getText();
				buyPrice = priceEdit.getText();
				buyCount = countEdit.getText().toString();
				
				JSONArray checkArr = new JSONArray();
				JSONObject priceCheckJson = new JSONObject();
				priceCheckJson.put(FieldValidator.NotNullCheck_key,"单价");
				priceCheckJson.put(FieldValidator.NotNullCheck_isnotnull,true);
				priceCheckJson.put(FieldValidator.NotNullCheck_value,buyPrice);
				priceCheckJson.put(FieldValidator.CheckType,4);
				checkArr.put(priceCheckJson);
				JSONObject countCheckJson = new JSONObject();
				countCheckJson.put(FieldValidator.NotNullCheck_key,"数量");
				countCheckJson.put(FieldValidator.NotNullCheck_isnotnull,true);
				countCheckJson.put(FieldValidator.NotNullCheck_value,buyCount);
				countCheckJson.put(FieldValidator.CheckType,16);
				checkArr.put(countCheckJson);
				JSONObject totalAmtCheckJson = new JSONObject();
				totalAmtCheckJson.put(FieldValidator.NotNullCheck_key,"总金额");
				totalAmtCheckJson.put(FieldValidator.NotNullCheck_isnotnull,true);
				totalAmtCheckJson.put(FieldValidator.NotNullCheck_value,totalAmtEdit.getText());
				totalAmtCheckJson.put(FieldValidator.CheckType, 4);
				checkArr.put(totalAmtCheckJson);
				// The tax rate is checked only when the tax row is shown.
				if(1 == isOpenPurchaseTaxRate){
				//判断税率是否填写正确;
					JSONObject rateCheckJson = new JSONObject();
					rateCheckJson.put(FieldValidator.NotNullCheck_key,"税率");
					rateCheckJson.put(FieldValidator.NotNullCheck_isnotnull,true);
					rateCheckJson.put(FieldValidator.NotNullCheck_value,taxRate);
					rateCheckJson.put(FieldValidator.CheckType, 15);
					checkArr.put(rateCheckJson);
				}
				
				// The result object carries a pass flag and the message to show on failure;
				// failure returns before the map is touched.
				JSONObject r = FieldValidator.verify(checkArr);
				if(!r.getBoolean(FieldValidator.FormVerify_Result)){
					alert(r.getString(FieldValidator.FormVerify_Message));
					return;
				}			
				if(StringUtils.toDouble(buyCount)<=0){
					alert("数量必须大于0。");
					return;
				}
				
				if("0".equals(isDecimal) && !DateUtil.isInteger(buyCount)){
					alert("单位为 " + unitName + " 时，商品数量不能为小数。");
					return;
				}

				// The map is changed in place, so PurchasedOrderAdd sees the new values through
				// the same list after finish.
				Map productMap = (Map) PurchasedOrderAdd.productList.get(position);
				productMap.put("TaxRate",taxRate);
				productMap.put("TaxAmt",taxAmt);
				// After-tax amount is total plus tax: 100 and 13 give formatAmount("113.0").
				productMap.put("AfterTaxAmt",""+StringUtils.formatAmount(""+(StringUtils.toDouble(totalAmtEdit.getText())+
						StringUtils.toDouble(taxAmt))));
				productMap.put("ProductUnitName",unitName);
				productMap.put("ProductUnit", unitId);
				productMap.put("IsDecimal",isDecimal);
				productMap.put("BuyAmt", totalAmtEdit.getText());
				productMap.put("BuyPrice", buyPrice);
				productMap.put("BuyCount", buyCount);
				productMap.put("PriceType", priceType);
				productMap.put("UnitRatio", unitRatio);
				finish();
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same threshold as the minus button: a count of 1 or less shows the disabled
	 * background, above 1 the enabled one.
	 */
	final void updateShortButton(){
		if(StringUtils.toDouble(countEdit.getText().toString()) <= 1){
			shortButton.setBackgroundResource(R.drawable.short_btn_false);
			shortEnabled = false;
		}else{
			shortEnabled = true;
			shortButton.setBackgroundResource(R.drawable.short_btn_true);
		}
	}
	
	/**
	 * Save does nothing unless the action type is Edit.
	 */
	private class TitleSaveListener implements View.OnClickListener{
		public void onClick(View v){
			if(actionType.equals(IntentActions.Edit))
				submitEdit();
		}
	}
	
	/**
	 * The loop only locates the entry at position; if position is past the end nothing is removed,
	 * and the screen finishes either way.
	 */
	private class DeleteConfirmListener implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which){
			int len = PurchasedOrderAdd.productList.size();
			for(int i=0;i<len;i++){
				Map productMap = (Map) PurchasedOrderAdd.productList.get(i);
				if(i==position){
					PurchasedOrderAdd.productList.remove(productMap);
					break;
				}
			}
			finish();
		}
	}
	
	/**
	 * Price, total and tax rate use FormEditText's own listener; the count field is a plain
	 * EditText with a TextWatcher.
	 */
	private void bindTextListeners() {
		priceEdit.setOnTextChangedListener(new PriceTextWatcher());
		countEdit.addTextChangedListener(new CountTextWatcher());
		totalAmtEdit.setOnTextChangedListener(new TotalAmtTextWatcher());
		taxRateEdit.setOnTextChangedListener(new TaxRateTextWatcher());
	}
	
	private class CountTextWatcher implements TextWatcher{

		/**
		 * Refreshes the minus background, then, if price is 0 while total and count are not,
		 * derives the price: total 30 and count 4 give 7.5. Total is then count times the price
		 * field.
		 */
		public void afterTextChanged(Editable s) {
			if(StringUtils.toDouble(s.toString()) <= 1)
				shortButton.setBackgroundResource(R.drawable.short_btn_false);
			else
				shortButton.setBackgroundResource(R.drawable.short_btn_true);
			
			String resultPrice;
			
			if(StringUtils.toDouble(priceEdit.getText()) == 0 && StringUtils.toDouble(totalAmtEdit.getText()) != 0
					&& StringUtils.toDouble(s.toString()) != 0){
				resultPrice = "" + (StringUtils.toDouble(totalAmtEdit.getText()) / StringUtils.toDouble(s.toString()));
				priceEdit.setText(StringUtils.formatAmount(resultPrice));
			}			
			
			String resultTotalAmt = "" + (StringUtils.toDouble(s.toString()) * StringUtils.toDouble(priceEdit.getText()));
			totalAmtEdit.setText(StringUtils.formatAmount(resultTotalAmt));
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {				
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	}

	private class PriceTextWatcher implements FormEditText.OnTextChangedListener{

		/**
		 * "0" or empty clears buyPrice, which counts as zero; total is price times count, e.g. 2.5
		 * × 4 gives formatAmount("10.0").
		 */
		public void onTextChanged(String s) {
			String resultTotalAmt = "0.00";
			
			if("0".equals(s) || "".equals(s)){
				buyPrice = "";
			}else{
				buyPrice = s;
			}
			
			resultTotalAmt = "" + (StringUtils.toDouble(buyPrice) * StringUtils.toDouble(countEdit.getText().toString()));
			
			totalAmtEdit.setText(StringUtils.formatAmount(resultTotalAmt));
		}

	}
	
	private class TotalAmtTextWatcher implements FormEditText.OnTextChangedListener{

		/**
		 * Derives price from total: total 10 and count 4 give 2.5; with a zero count the total
		 * text is copied into the price, and "0" counts as empty.
		 */
		public void onTextChanged(String s) {
			if("0".equals(s))
				s = "";
			
			String resultPrice = "0.00";
			
			if(StringUtils.toDouble(countEdit.getText().toString()) != 0)
				resultPrice = "" + (StringUtils.toDouble(s) / StringUtils.toDouble(countEdit.getText().toString()));
			else
				resultPrice = s;

			priceEdit.setText(StringUtils.formatAmount(resultPrice));
		}

	}
	//税率输入监听;
	private class TaxRateTextWatcher implements FormEditText.OnTextChangedListener{

		/**
		 * A rate above 100 alerts, refocuses the field and leaves the tax amount unchanged. Tax is
		 * total × rate / 100, e.g. 200 and 13 give 26.0; a zero total gives an empty amount.
		 */
		public void onTextChanged(String s) {
			String resultAmt = "";
			if("0".equals(s))
				s = "";
			else {
				if(StringUtils.toDouble(s) > 100){
					alert("进货税率不能大于100.0");
					taxRateEdit.requestFocus();
					return;
				}
			}
			
			if(StringUtils.toDouble(totalAmtEdit.getText()) != 0)
				resultAmt = "" + (StringUtils.toDouble(totalAmtEdit.getText()) * StringUtils.toDouble(s) / 100);
			taxAmtEdit.setText(StringUtils.formatAmount(resultAmt));
		}
		
	}
	
	/**
	 * The layout must be set before initialize, since every findViewById there depends on it.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.purchased_order_product_edit);
		
		initialize();
	}
	
	/**
	 * Only a successful product query binds the form; a failed response shows its error message as
	 * a dialog, and other results are ignored.
	 */
	@Override
	public void handle(Object result, MessageType type) {
		try {
			if(result instanceof ServerResponse){
				ServerResponse response = (ServerResponse)result;
				if(response.getJson().getBoolean(ServerResponse.IsSuccess)){
					if(BorrowInService.ACTION_QUERY_PRODUCT.equals(response.getAction())){
						bindProductInfo(response);
					}
					
				}else {
					sendMessageToActivity(response.getJson().getString(ServerResponse.ERROR_MESSAGE),MessageType.SHOW_DIALOG);
				}
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data != null){
			if(1==requestCode){
				unitId = data.getStringExtra("UnitId");
				LogUtil.log("PurchasedProductEdit","选择的商品id为："+unitId); 
				unitName = data.getStringExtra("UnitName");
				isDecimal = data.getStringExtra("IsDecimal");
				// This local shadows the field; the field buyPrice changes only if the price text
				// changes through PriceTextWatcher.
				String buyPrice = data.getStringExtra("BuyPrice");
				// The unit's buy price goes into the price field only for users with
				// ViewPurchasePrice; the cost price line is updated regardless.
				if(PermissionUtil.hasPermission(PermissionUtil.ViewPurchasePrice)){
					priceEdit.setText(StringUtils.formatAmount(buyPrice));
				}
				unitDropDown.setTextValue(unitName,true);
				costPriceView.setText(StringUtils.formatPrice(buyPrice)+"/"+unitName);//成本价;
				//考虑主单位不需要单位系数的;
				if(!"1".equals(data.getStringExtra("IsMainUnit"))){
					unitRatio = data.getStringExtra("UnitRatio");	
				}else{
					unitRatio = "1";
				}
				
			}else if(requestCode == 102 && 3==resultCode){
				priceType = data.getStringExtra("SeletcedId");
				String price = data.getStringExtra("Price");
				FormEditText priceEdit = (FormEditText)findViewById(R.id.price);
				priceEdit.setText(price);
			}
		}
	}
	
	/**
	 * Set from the product's image path in bindProductInfo and shown full size when the product
	 * image is tapped.
	 */
	String imageUrl = "";
	
	@Override
	public void onImageLoaded(ImageView image, Drawable imageDrawable,String url) {
		if(imageDrawable!=null){
			image.setImageDrawable(imageDrawable);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.delete_product:
			confirm("确认要从进货订单中删除该商品吗?", new DeleteConfirmListener());
			break;
		case R.id.product_image:
			showProductImage(imageUrl);
			break;
		default:
			break;
		}
	}

}
