/*
 * Edits one line of a sale order, the map held in SaleOrderAdd.selectedProducts at the index
 * passed as "Position": its unit, unit price, quantity, line total, tax rate and tax amount.
 * onCreate reads the caller's extras into fields and requests the product detail. handle() binds
 * that detail, wires the buttons and field watchers, and only then asks for per-unit recent
 * prices, which it merges into unitList for the unit picker. The price, count, total and tax
 * fields recalculate each other through text watchers. Saving validates the input, may ask to
 * confirm a price below the floor, writes the values back into the shared map and finishes;
 * deleting removes that line from the list.
 */
package com.obbedor.wise.seller.activity.goods.sale.order;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.CommonFieldKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleOrderProductEdit extends BaseActivity implements
		OnClickListener,ImageLoader.ImageLoadListener {

	/**
	 * These fields start from the launching Intent in initViews; validateInput later replaces
	 * salePrice and saleCount with the typed values before they are saved.
	 */
	String productId = "";
	String salePrice = "";
	String saleCount = "";
	String taxRate = "";
	private String taxAmt = "";
	/**
	 * Index into SaleOrderAdd.selectedProducts; both saving and deleting use it, so it must still
	 * point at the same line when this screen closes.
	 */
	int position = 0;

	private DropDownView unitNameView = null;

	FormEditText priceEdit = null;
	EditText countEdit = null;
	FormEditText totalAmtEdit = null;
	FormEditText taxRateEdit = null;
	FormEditText taxAmtEdit = null;
	
	boolean isChecked = false;

	private ImageView shortBtn = null;
	private ImageView plusBtn = null;

	
	String unitId = "";

	private String unitName = "";

	/**
	 * "0" marks a whole-number unit: validateInput rejects fractional counts, and the +/- buttons
	 * format with formatCount instead of formatMoney.
	 */
	private String isDecimal = "";
	
	//主单位名称
	private String mainUnitName = "";
	
	private TextView costPriceText = null;
	
	/**
	 * 1 turns on the check of the typed price against lowerPrice when saving.
	 */
	private int isCheckSalePrice = 0;//是否检查最低售价
	
	private String lowerPrice = "";//最低售价
	
	boolean isPriceWarningShown = false;
	
	String priceType = "1";//价格类型：1-零售价 2-批发价 3-最近销售价
	
	private String refPrice = "";//参考价 即，改价前价格
	
	private String productImageUrl = "";//商品图片地址
	
	private String productSalePrice = "";//商品参考零售价
	private String pfPrice = "";//商品参考批发价
	
	/**
	 * Set once a unit is picked; only then does saving also write the picked unit's
	 * ProductSalePrice and PFPrice into the line.
	 */
	private boolean isUnitChanged = false;
	
	/**
	 * Re-entry guard for the total field's watcher in bindTextListeners.
	 */
	private boolean isTotalUpdating = false;
	
	private void initViews() {

		// Each of these string extras is null when the caller leaves it out; only taxRate gets a
		// fallback, "0", below.
		productId = getIntent().getStringExtra("ProductId");
		saleCount = getIntent().getStringExtra("SaleCount");
		salePrice = getIntent().getStringExtra("SalePrice");
		taxRate = getIntent().getStringExtra("TaxRate");
		position = getIntent().getIntExtra("Position", 0);
		
		unitId = getIntent().getStringExtra("UnitId");
		unitName = getIntent().getStringExtra("UnitName");
		isDecimal = getIntent().getStringExtra("IsDecimal");
		isCheckSalePrice = getIntent().getIntExtra("IsCheckSalePrice",0);
		priceType = getIntent().getStringExtra("PriceType");
		
		if(StringUtils.isEmpty(taxRate)){
			taxRate = "0";
		}
		taxAmt = getIntent().getStringExtra("TaxAmt");
		
		// Without this extra, refPrice keeps "" rather than becoming null.
		if(getIntent().hasExtra("RefPrice"))
		{
			refPrice = getIntent().getStringExtra("RefPrice");
		}
		
		TitleBarView mTitleBar = (TitleBarView) findViewById(R.id.titleBar);

		unitNameView = (DropDownView)findViewById(R.id.unitName);
				
		priceEdit = (FormEditText)findViewById(R.id.price);
		countEdit = (EditText)findViewById(R.id.count);
		totalAmtEdit = (FormEditText)findViewById(R.id.totalAmt);
		taxRateEdit = (FormEditText)findViewById(R.id.taxRate);
		taxAmtEdit = (FormEditText)findViewById(R.id.taxAmt);
		
		shortBtn = (ImageView) findViewById(R.id.short_btn);
		plusBtn = (ImageView) findViewById(R.id.plus_btn);

		// The tax row shows only when isOpenSaleTaxRate is 1, and the divider line takes its place
		// otherwise; validateInput requires a tax rate under the same condition.
		if(1 == isOpenSaleTaxRate)
		{
			findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
			findViewById(R.id.spilt_line).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.ll_rate).setVisibility(View.GONE);			
			findViewById(R.id.spilt_line).setVisibility(View.VISIBLE);
		}

		mTitleBar.setTitle("销售订单商品");

		((TextView)findViewById(R.id.title)).setText("销售订单信息");
		mTitleBar
				.setRightFirstButton(R.drawable.title_finish_btn,new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The title bar's save button is the only route into validateInput.
						validateInput();
					}
				},"保存");

		findViewById(R.id.delete_product).setOnClickListener(this);
		
		findViewById(R.id.product_image).setOnClickListener(this);

	}
	
	private BorrowInService borrowInService = null;

	/**
	 * The reply arrives in handle(), which calls bindProductDetail; the service is kept in a field
	 * because handle() sends a second request through it.
	 */
	private void loadProductInfo() {
		try {
			borrowInService = new BorrowInService(this);
			borrowInService.queryProductDetail("", productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void bindProductDetail(ServerResponse sr) {
		try {
			JSONObject data = sr.getJson().getJSONObject("Data");

			// A missing IS_SN key counts as 0; the serial-number icon needs both a non-zero value
			// and the isOpenSn flag.
			int isSn = data.has(BorrowKeys.IS_SN)?data.getInt(BorrowKeys.IS_SN):0;
			
			if(isSn != 0 && isOpenSn)
				findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);

			// Decrement: 3 becomes 2 and 1 becomes 0, but 0 would give -1, which the >= 0 check
			// keeps out of the field. Writing countEdit fires its watcher, so the total and tax
			// follow.
			shortBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String count = countEdit.getText().toString();
					double countDouble = StringUtils.toDouble(count);
					countDouble--;
					if("0".equals(isDecimal))
						count = StringUtils.formatCount(countDouble + "");
					else
						count = StringUtils.formatMoney(countDouble + "");
					
					if(countDouble >= 0)
						countEdit.setText(count);
					refreshCountButtons();
				}
			});

			// Increment has no upper bound and uses the same format rule as the minus button.
			plusBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String count = countEdit.getText().toString();
					double countDouble = StringUtils.toDouble(count);
					countDouble++;
					if("0".equals(isDecimal))
						count = StringUtils.formatCount(countDouble + "");
					else
						count = StringUtils.formatMoney(countDouble + "");
					
					countEdit.setText(count);
					refreshCountButtons();
				}
			});

			String productName = PermissionUtil.getValue(data,BorrowKeys.PRODUCT_NAME);
			((TextView) findViewById(R.id.product_name)).setText(productName);

			String productForm = PermissionUtil.getValue(data,BorrowKeys.PRODUCT_FORM);
			((TextView) findViewById(R.id.product_form)).setText(StringUtils.toDisplayText(productForm));

			// Version type 2 hides the attribute row; any other version shows the formatted
			// attribute, built from "" when the key is missing.
			if (PermissionUtil.getVersionType() == 2) {
				findViewById(R.id.attribute_ll).setVisibility(View.GONE);
			} else {
				findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
				String attribute = data.has(BorrowKeys.PRODUCT_ATTRIBUTE) ? data.getString(BorrowKeys.PRODUCT_ATTRIBUTE) : "";
				((TextView) findViewById(R.id.attribute)).setText(StringUtils
						.toDisplayText(PermissionUtil.formatAttribute(attribute)));
			}
			
			// True, the default, selects retail prices and the VIEW_SALE_PRICE permission
			// throughout this screen; false selects wholesale prices and VIEW_PF_PRICE.
			boolean isSaleType = getIntent().getBooleanExtra("IsSaleType", true);
			
			costPriceText = (TextView) findViewById(R.id.cost_price);
			
			unitList = data.getJSONArray("UnitList");
			
			int nSize = unitList.length();

			String costPrice = "";
			// Finds the first unit with IsMainUnit 1; its name and price are used for the label
			// only when the passed unitId is "".
			for(int i = 0;i < nSize;i++)
			{
				if(unitList.getJSONObject(i).getInt("IsMainUnit") ==1)
				{
					mainUnitName = unitList.getJSONObject(i).getString("UnitName");
					
					if(isSaleType){
						costPrice = PermissionUtil.getValue(unitList.getJSONObject(i), ProductKeys.SALE_PRICE);	        
					}
					else{
						costPrice = PermissionUtil.getValue(unitList.getJSONObject(i), CommonFieldKeys.PF_PRICE);
					}
					
					break;
				}
			}
			
			int size = unitList.length();
			// For the unit passed in, sets the price label and lowerPrice. If no UnitId matches,
			// lowerPrice stays "" and this loop sets no label.
			for (int i = 0; i < size; i++) {
				String mUnitId = unitList.getJSONObject(i).getString("UnitId");
				if (mUnitId.equals(unitId)) {
					String unitCostPrice;
					if(isSaleType){
						unitCostPrice = PermissionUtil.getValue(unitList.getJSONObject(i), ProductKeys.SALE_PRICE);	        
					}
					else{
						unitCostPrice = PermissionUtil.getValue(unitList.getJSONObject(i), CommonFieldKeys.PF_PRICE);
					}
					costPriceText.setText(StringUtils.formatPrice(unitCostPrice) + "/" +unitName);	
					lowerPrice = PermissionUtil.getValue(unitList.getJSONObject(i), "LowerPrice");

					break;
				}
			}
			
			if("".equals(unitId))
				costPriceText.setText(StringUtils.formatPrice(costPrice) + "/" +mainUnitName);	
			
			TextView txtRefertext = (TextView) findViewById(R.id.refer_price_label);
			if(isSaleType)
				txtRefertext.setText("零售价：");	
			else
				txtRefertext.setText("批发价：");	
			
			unitNameView.setText(unitName);
			
			// With a single unit no picker listener is attached; otherwise a tap opens the picker
			// with the whole unitList, answered in onActivityResult under request code 1.
			if(unitList.length() == 1)
			{
				unitNameView.setDisable(false);
			}
			else
			{	
				unitNameView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent intent =new Intent("com.obbedor.wise.seller.action.billProductUnitSelectActivity");
						intent.putExtra("SelectedUnitId", unitId);
						// Serialised at tap time, so NearPrice values merged in by handle() go
						// along once the second response has arrived.
						intent.putExtra("UnitList",unitList.toString());
						intent.putExtra("ProductId", productId);
						startActivityForResult(intent, 1);
					}}							
				);			
			}
			
			priceEdit.setText(StringUtils.formatMoney(salePrice));
			countEdit.setText(StringUtils.formatCount(saleCount));
			// The initial total is count × price, e.g. 4 × 12.5 = 50; the tax amount is shown as
			// passed and not recomputed.
			double amt = StringUtils.toDouble(saleCount)
					* StringUtils.toDouble(salePrice);
			totalAmtEdit.setText(StringUtils.formatMoney(amt+""));
			taxRateEdit.setText(taxRate);
			taxAmtEdit.setText(StringUtils.formatMoney(taxAmt));
			
			productImageUrl = PermissionUtil.getValue(data, BorrowKeys.PRODUCT_IMAGE);

			ImageView head = (ImageView) findViewById(R.id.product_image);
			// A drawable returned at once is used directly; one delivered later reaches
			// onImageLoaded, since this activity is passed as the listener.
			if(StringUtils.isNotEmpty(productImageUrl))
			{				
				ImageLoader imgLoader = new ImageLoader(this);
				Drawable cacheDrawable =
						imgLoader.loadDrawable(head,productImageUrl,this,false);
				if(cacheDrawable!=null)
						head.setImageDrawable(cacheDrawable);
			}
			
			// Bound only after the fields were filled above, so those first setText calls start no
			// recalculation.
			bindTextListeners();
			
			refreshCountButtons();
			
			if(isSaleType){
				if(PermissionUtil.hasPermission(PermissionUtil.VIEW_SALE_PRICE))
					findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
			}else{
				if(PermissionUtil.hasPermission(PermissionUtil.VIEW_PF_PRICE))
					findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Outside the try, so the price picker button is set up even when parsing the detail
		// throws part way.
		final String contactName = getIntent().getStringExtra("ContactName");
		LinearLayout floatBtn = (LinearLayout) findViewById(R.id.btn);
		floatBtn.setVisibility(View.VISIBLE);
		floatBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request 102 opens the price picker for the current unit and price type;
				// onActivityResult takes its answer only with result code 3.
				Intent intent = new Intent("com.obbedor.wise.seller.action.PriceSelectActivity");
				intent.putExtra("ProductId", productId);
				intent.putExtra("ContactName", contactName);
				intent.putExtra("Type", "1");
				intent.putExtra("ProductUnit", unitId);
				intent.putExtra("SeletcedId", priceType);
		  	   	startActivityForResult(intent,102);
			}});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Checks run in order: required fields and formats through FieldValidator, count above zero, a
	 * whole count for a whole-number unit, then the price floor. The first failure shows an alert
	 * and nothing is saved.
	 */
	final void validateInput() {
		try {
			// Captured here so updateSaleOrderItem saves exactly what was validated.
			saleCount = countEdit.getText().toString();
			salePrice = priceEdit.getText();

			JSONArray validates = new JSONArray();
			validates.put(new JSONObject().put(FieldValidator.NAME, "单价")
					.put(FieldValidator.REQUIRED, true)
					.put(FieldValidator.VALUE, salePrice)
					.put(FieldValidator.TYPE, 4));
			validates.put(new JSONObject().put(FieldValidator.NAME, "数量")
					.put(FieldValidator.REQUIRED, true)
					.put(FieldValidator.VALUE, saleCount)
					.put(FieldValidator.TYPE, 16));
			validates.put(new JSONObject().put(FieldValidator.NAME, "总价")
					.put(FieldValidator.REQUIRED, true)
					.put(FieldValidator.VALUE, totalAmtEdit.getText())
					.put(FieldValidator.TYPE, 4));
			if(1 == isOpenSaleTaxRate){
				validates.put(new JSONObject().put(FieldValidator.NAME, "税率")
						.put(FieldValidator.REQUIRED, true)
						.put(FieldValidator.VALUE, taxRateEdit.getText())
						.put(FieldValidator.TYPE, 15));
			}
			JSONObject jo = FieldValidator.validate(validates);
			if (!jo.getBoolean(FieldValidator.IS_VALID)) {
				alert(jo.getString(FieldValidator.MESSAGE));
				return;
			}

			double countDouble = StringUtils.toDouble(saleCount);
			
			if(countDouble <= 0)
			{
				alert("数量必须大于0");
				return ;
			}

			// With isDecimal "0", a count such as 2.5 is refused here even though it passed the
			// earlier checks.
			if("0".equals(isDecimal) && !DateUtil.isInteger(saleCount))
			{		
				alert("单位为 "+unitName+" 时，商品数量不能为小数。");

				return ;
			}
			
			
			double lowerPrice = StringUtils.toDouble(this.lowerPrice);
			double salePricce = StringUtils.toDouble(priceEdit.getText());
			// Example: with the check on, lowerPrice 10 and price 9.5, confirming saves anyway,
			// while cancelling keeps the screen open and shows the warning toast through
			// checkLowestPrice.
			if(isCheckSalePrice == 1 && salePricce < lowerPrice ){
				confirm("当前售价低于最低销售价", "确定", "取消", new ConfirmListener(){

					@Override
					public void onClick() {
						updateSaleOrderItem();
					}},new CancelListener(){

						@Override
						public void onCancel() {
							checkLowestPrice();										
						}});
			}else{
				updateSaleOrderItem();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the edited values into the shared map for this order line and closes. The map is
	 * changed in place, so no result Intent is set.
	 */
	final void updateSaleOrderItem() {
		Map<String, Object> updateItem = SaleOrderAdd.selectedProducts.get(position);
		updateItem.put("TaxRate", taxRateEdit.getText());
		String taxAmt = taxAmtEdit.getText();
		updateItem.put("TaxAmt", taxAmt);
		// The after-tax amount is the line total plus tax, e.g. 50 + 6.5 = 56.5. It is stored as a
		// number, while the other values are stored as strings.
		double totalAmt = StringUtils.toDouble(totalAmtEdit.getText()) 
				+ StringUtils.toDouble(taxAmt);
		updateItem.put("AfterTaxAmt", totalAmt);
		updateItem.put("ProductUnitName",unitName);//商品单位名称
		updateItem.put("ProductUnit",unitId);//商品单位
		updateItem.put("IsDecimal",isDecimal);//是否允许小数：1 是 0 否
		updateItem.put("SaleAmt",totalAmtEdit.getText());
		updateItem.put("SalePrice", salePrice);
		updateItem.put("SaleCount", saleCount);
		updateItem.put("PriceType", priceType);
		updateItem.put("LowerPrice", lowerPrice);
		updateItem.put("RefPrice", refPrice);
		
		if(isUnitChanged)
		{
			updateItem.put("ProductSalePrice", productSalePrice);
			updateItem.put("PFPrice", pfPrice);
		}

		finish();
	}

	/**
	 * UnitList from the product detail, to which handle() adds NearPrice on matching entries; null
	 * until bindProductDetail has parsed it.
	 */
	JSONArray unitList;
	
	/**
	 * Shows a toast when the floor check is on, a price has been typed and it is below lowerPrice;
	 * called when the user cancels the below-floor confirmation.
	 */
	final void checkLowestPrice(){
		if(isCheckSalePrice == 1 && (StringUtils.isNotEmpty(priceEdit.getText()))){
		
			isPriceWarningShown = false;
			double lowerPrice = StringUtils.toDouble(this.lowerPrice);
			if(StringUtils.toDouble(priceEdit.getText()) < lowerPrice){
				ToastUtil.show(SaleOrderProductEdit.this, "当前商品单价低于最低销售价", Toast.LENGTH_LONG);
			}
		}
	}

	private void bindTextListeners() {

		// A price change rewrites the count through formatCount, which fires the count watcher. It
		// then sets the total to price × count and, for a non-zero rate, the tax to price × count
		// × rate / 100, e.g. 12.5 × 4 × 13 / 100 = 6.5. With a zero rate the tax field keeps its
		// value.
		priceEdit.setOnTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				double price = StringUtils.toDouble(s.toString());
				double count = StringUtils.toDouble(countEdit.getText()
						.toString());
				double taxRate = StringUtils.toDouble(taxRateEdit.getText());
			
				// Only a warning; nothing here stops a count below 1.
				if("0".equals(isDecimal) && count < 1)
				{
					ToastUtil.show(SaleOrderProductEdit.this,"当前商品为整数单位，商品数量不能小于1。",Toast.LENGTH_LONG);			
				}

				countEdit.setText(StringUtils.formatCount(count + ""));
				
				if(taxRate == 0){
					totalAmtEdit.setText(StringUtils.formatMoney(""+(price * count)));
				}else{
					taxAmtEdit.setText(StringUtils.formatMoney(""+(price * count * taxRate)/100));
					totalAmtEdit.setText(StringUtils.formatMoney(""+(price * count)));
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
		
		priceEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {		
				if(hasFocus){
					isPriceWarningShown = false;
				}
			}
			
		});

		// Same calculation as the price watcher, driven by the typed count; the +/- buttons, the
		// price watcher and the total watcher all reach it by setting countEdit.
		countEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				double price = StringUtils.toDouble(priceEdit.getText());
				double count = StringUtils.toDouble(s.toString());
				double taxRate = StringUtils.toDouble(taxRateEdit.getText());
				
				if (taxRate == 0) {
					totalAmtEdit.setText(StringUtils.formatMoney(""
							+ (count * price)));
				} else {
					taxAmtEdit.setText(StringUtils.formatMoney(""
							+ (price * count * taxRate) / 100));
					totalAmtEdit.setText(StringUtils.formatMoney(""
							+ (price * count )));
				}
				if("0".equals(isDecimal) && count < 1)
				{
					ToastUtil.show(SaleOrderProductEdit.this,"当前商品为整数单位，商品数量不能小于1。",Toast.LENGTH_LONG);			
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		totalAmtEdit.setOnTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Editing the total derives the count as total / price, e.g. 50 / 12.5 = 4, then
			// recomputes the total and tax from that count. With a price of 0 the count stays 0.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Setting totalAmtEdit below can call back into this method; the flag makes that
				// nested call return at once, and finally clears it even when something throws.
				if (isTotalUpdating)
					return;
				isTotalUpdating = true;
				try {
				double price = StringUtils.toDouble(priceEdit.getText());
				double taxRate = StringUtils.toDouble(taxRateEdit.getText());
				double amt = StringUtils.toDouble(s.toString());
				double newCount = 0;
				if (price != 0)
					newCount = amt / price;
				
				// For a unit that allows decimals, the derived count is raised to at least 1, e.g.
				// 5 / 12.5 = 0.4 becomes 1; a whole-number unit keeps 0.4 and passes it to
				// formatCount.
				if(newCount < 1 && "1".equals(isDecimal))
				{
					newCount = 1;
				}
				
				String newCountstr = "";
				if("0".equals(isDecimal))
				{
					newCountstr = StringUtils.formatCount(newCount+"");
				}
				else
				{
					newCountstr = StringUtils.formatMoney(newCount+"");
				}
				
				countEdit.setText(newCountstr);
				if (taxRate == 0) {
					totalAmtEdit.setText(StringUtils.formatMoney(""+ (newCount * price)));
				} else {
					taxAmtEdit.setText(StringUtils.formatMoney(""
							+ (price * newCount * taxRate) / 100));
					totalAmtEdit.setText(StringUtils.formatMoney(""
							+ (price * newCount)));
				}
				} finally {
					isTotalUpdating = false;
				}
			}
		});

		taxRateEdit.setOnTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Tax is taken from the current total without changing it: a total of 50 at rate
				// 13 gives 6.5.
				double total = StringUtils.toDouble(totalAmtEdit.getText());
				double taxRate = StringUtils.toDouble(s.toString());
				taxAmtEdit.setText(StringUtils.formatMoney(""
						+ (total * taxRate / 100)));
			}
		});
	}

	/**
	 * Only the minus button's image changes, at a count of 1 or less; clicks still reach its
	 * listener, whose own >= 0 check keeps the count from going negative.
	 */
	final void refreshCountButtons() {
		String count = countEdit.getText().toString();
		if(StringUtils.toDouble(count) <= 1)
		{
			shortBtn.setImageResource(R.drawable.short_btn_false);
		}
		else
		{
			shortBtn.setImageResource(R.drawable.short_btn_true);
		}
			
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.delete_product:
				confirm("确认要从销售订单中删除该商品?", new ConfirmListener() {
					@Override
					public void onClick() {
						// After confirmation, the entry at position is removed from the shared
						// list and the screen closes, so no later save writes through the old
						// index.
						SaleOrderAdd.selectedProducts.remove(position);
						SaleOrderProductEdit.this.finish();
					}
				});
					break;
			case R.id.product_image:
				showProductImage(productImageUrl);
				break;
		}
		
	}

	@Override
	public void onImageLoaded(ImageView imageView, Drawable drawable, String imageUrl) {
		if(drawable!=null)
		{
			imageView.setImageDrawable(drawable);
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initViews must read the extras and bind the views before loadProductInfo, because the
		// reply handler uses productId, unitId and these fields.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sale_order_product_edit);

		initViews();

		loadProductInfo();

	}

	@Override
	public void handle(Object result, MessageType returnType) {
		try {
			if (result instanceof ServerResponse) {
				ServerResponse sr = (ServerResponse) result;
				if (sr.getJson().getBoolean(ServerResponse.IS_SUCCESS)) {

					if (BorrowInService.ACT_QUERY_PRODUCT_DETAIL.equals(sr.getAction())) {
						bindProductDetail(sr);
						// The near-price request goes out only after unitList is parsed, because
						// its reply handler iterates unitList.
						if (unitList != null)
							borrowInService.queryUnitListForProductNearPrice("5",productId,getIntent().getStringExtra("ContactName"),AppSession.getInstance().getBranchId());
					}else if("ACT_queryUnitListForProductNearPrice".equals(sr.getAction())){

						JSONArray priceList = sr.getJson().getJSONArray("Data");

						int nSize = unitList.length();
						// For each unit, finds the price row with the same UnitId, ignoring case,
						// and copies its NearPrice, if present, into the unit; units without a
						// match are left unchanged.
						for(int i = 0;i<nSize;i++)
						{
							String unitId = unitList.getJSONObject(i).getString("UnitId");
							
							int dataCount = priceList.length();
							for(int j=0;j<dataCount;j++)
							{
								String newUnitId = 
										priceList.getJSONObject(j).getString("UnitId");
								
								if(unitId.toLowerCase().equals(newUnitId.toLowerCase()))
								{
									if(priceList.getJSONObject(j).has("NearPrice"))
										unitList.getJSONObject(i).put("NearPrice", priceList.getJSONObject(j).getString("NearPrice"));
									break;
								}
							}
							
						}				
					}

				} else {
					sendMessageToActivity(
							sr.getJson().getString(ServerResponse.MESSAGE),
							MessageType.SHOW_DIALOG);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result Intent is ignored for both requests.
		if(data == null)
			return;
		// When a unit is picked, the unit fields and lowerPrice come from the picker and replace
		// the values read at start.
		if(1 == requestCode) { 
			isUnitChanged = true;
			unitId = data.getStringExtra("UnitId");
			unitName = data.getStringExtra("UnitName");
			isDecimal = data.getStringExtra("IsDecimal");
			lowerPrice = data.getStringExtra("LowerPrice");
			String costPrice = "";
			boolean isSaleType = getIntent().getBooleanExtra("IsSaleType", true);
			productSalePrice = data.getStringExtra("SalePrice");
			pfPrice = data.getStringExtra("PFPrice");
			
			String NearPrice = "";
			if(data.hasExtra("NearPrice"))
			{
				NearPrice = data.getStringExtra("NearPrice");
			}
			
			// With the view permission, the price field takes the unit's NearPrice when one was
			// sent, or else the unit's retail or wholesale price. Without it, the typed price
			// stays and costPrice stays "" for the label below.
			if(isSaleType){
				if(PermissionUtil.hasPermission(PermissionUtil.VIEW_SALE_PRICE)){
					costPrice = productSalePrice;
					
					refPrice = costPrice; //切换单位，重选单位之后，参考价（即改价之前的价格）就刷新了
					
					if(StringUtils.isEmpty(NearPrice))
					{
						priceEdit.setText(StringUtils.formatMoney(costPrice));
						priceType = "1";
					}
					else
					{
						priceEdit.setText(StringUtils.formatMoney(NearPrice));
						priceType = "3";
					}
				}
			}
			else{
				if(PermissionUtil.hasPermission(PermissionUtil.VIEW_PF_PRICE)){
					costPrice = pfPrice;	
					
					refPrice = costPrice;
					
					if(StringUtils.isEmpty(NearPrice))
					{
						priceEdit.setText(StringUtils.formatMoney(costPrice));
						priceType = "2";
					}
					else
					{
						priceEdit.setText(StringUtils.formatMoney(NearPrice));
						priceType = "3";
					}
				}
			}
			unitNameView.setSelectedText(unitName,true);
			costPriceText.setText(StringUtils.formatPrice(costPrice) + "/" + unitName);	
		}else if(requestCode == 102&&resultCode==3)
		{
			priceType = data.getStringExtra("SeletcedId");
			String price = data.getStringExtra("Price");
			refPrice = data.getStringExtra("RefPrice");
			// Looks up, by its id, the same view the priceEdit field holds.
			FormEditText priceEdit = (FormEditText) findViewById(R.id.price);
			priceEdit.setText(price);
			
		}
	}

	/** A confirm dialog's OK as a plain onClick(). */
	abstract static class ConfirmListener implements android.content.DialogInterface.OnClickListener {
		public abstract void onClick();

		/**
		 * The dialog and button index are ignored, so the subclass sees only a no-argument
		 * callback.
		 */
		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			onClick();
		}
	}

	/** A confirm dialog's cancel as onCancel(). */
	abstract static class CancelListener implements android.content.DialogInterface.OnClickListener {
		public abstract void onCancel();

		/**
		 * Same adaptation for the cancel button, forwarding to onCancel().
		 */
		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			onCancel();
		}
	}
}
