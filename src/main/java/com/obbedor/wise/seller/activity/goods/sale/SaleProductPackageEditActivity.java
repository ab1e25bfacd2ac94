/*
 * Edits one package row of a sale order, held as a map at index `position` in
 * `SaleAddActivity.productList`. Intent extras seed the price, count, tax and package component
 * lines. In detail mode every field is locked and nothing is saved. In edit mode, listeners keep
 * price, count, total and tax amount in step. The plus button and saving are gated by a stock
 * check that converts each component's demand, and that of every other row in the shared list, to
 * main units. Calls run onCreate, then initViews, then fillData, which in edit mode binds
 * listeners and sets the plus button state.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.DialogUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.NumberUtil;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormEditText.OnTextChangedListener;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.adapter.PackageKeys;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售单中商品套餐的编辑页面
 */
public class SaleProductPackageEditActivity extends BaseActivity implements android.view.View.OnClickListener{
	
	/**
	 * Built in initViews; the handle method reacts to its package-edit action.
	 */
	BorrowInService dataHelper = null;
	private TitleBarView titleBar = null;
	
	/**
	 * Package id of the row being edited; checkPackageStock matches it together with `position` so
	 * this row is not counted twice.
	 */
	String ptId = "";

	String salePrice = "";
	/**
	 * Kept in sync with the count box by its text watcher, so the plus button and saving always
	 * read the latest typed count.
	 */
	String saleCount = "";
	/**
	 * Defaults to "0" when the extra is empty, so the tax formulas still get a number; the
	 * tax-rate listener replaces it as the user types.
	 */
	String taxRate = "";
	private String taxAmtValue = "";

	
	// 选择的产品在list中的位置
	int position = 0;
	
	FormEditText priceInput = null;
	EditText countInput = null;
	FormEditText totalAmtInput = null;
	FormEditText taxRateInput = null;
	FormEditText taxAmtInput = null;
	
	boolean hasChanged = false;
	
	private Button shortButton = null;
	private Button plusButton = null;
	
	private String actionType = "";
	
	String tempText = "";
	private TextView referPriceView = null;
	
	boolean isEditing = false;
	
	boolean isLoaded = false;
	
	String refPrice = "";
	
	/**
	 * Component lines of the package, each read for ProductId, ProductUnit, PTCount, CurStoreCount
	 * and UnitList; stays null when the extra is absent or fails to parse, and then every stock
	 * check passes.
	 */
	JSONArray packageDetail = null;
	/**
	 * Set by the mere presence of the IsDetail extra, whatever its value; it switches the screen
	 * to read-only.
	 */
	boolean isDetail = false;
	
	/**
	 * Re-read from the OweState extra before each stock check; 1 skips the check entirely, and
	 * only 0 lets a shortage block the plus button and saving.
	 */
	int oweState = 0;
	
	private void initViews() {
		dataHelper = new BorrowInService(this);
		
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		
		// Count and price arrive as strings; fillData copies them into the inputs before any
		// listener is bound.
		saleCount = getIntent().getStringExtra("SaleCount");
		
		salePrice = getIntent().getStringExtra("SalePrice");
		
		ptId = getIntent().getStringExtra("PTId");
				
		taxRate = getIntent().getStringExtra("TaxRate");
		
		position = getIntent().getIntExtra("Position", 0);
		
		actionType = getIntent().getStringExtra("ActionType");
		if(StringUtils.isEmpty(taxRate)){
			taxRate = "0";
		}
		taxAmtValue = getIntent().getStringExtra("TaxAmt");
		priceInput = (FormEditText)this.findViewById(R.id.price);
		countInput = (EditText)this.findViewById(R.id.count);
		totalAmtInput = (FormEditText)this.findViewById(R.id.totalAmt);
		taxRateInput = (FormEditText)this.findViewById(R.id.taxRate);
		taxAmtInput = (FormEditText)this.findViewById(R.id.taxAmt);
		
		shortButton = (Button)this.findViewById(R.id.short_btn);
		plusButton = (Button)this.findViewById(R.id.plus_btn);

		if(getIntent().hasExtra("IsOpenTaxRate")){
			isOpenSaleTaxRate = StringUtils.toInt(getIntent().getStringExtra("IsOpenTaxRate"));
		}
		// The tax-rate row is shown only when the flag equals 1, and saveSaleProduct validates the
		// rate only in the same case.
		if(1 == isOpenSaleTaxRate){
			findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.ll_rate).setVisibility(View.GONE);
		}
		titleBar.setTitle("销售商品");
		((TextView)this.findViewById(R.id.title)).setText("销售信息");
		
		if(getIntent().hasExtra("IsDetail"))
		{
			isDetail = true;
		}
		
		// Read-only rows get no save button.
		if(!isDetail){
			titleBar.setRightFirstButton(R.drawable.title_finish_btn, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					saveSaleProduct();
				}
			}, "保存");
		}
		
		if(isDetail){
			findViewById(R.id.delete_product).setVisibility(View.GONE);
			
			if(getIntent().hasExtra("HasReturn")){
				// Shown only in detail mode; an empty return count is displayed as "0".
				String returnCount = PermissionUtil.getString(getIntent(), "ReturnCount");
				
				findViewById(R.id.ll_ruturn_count).setVisibility(View.VISIBLE);
				((FormEditText)this.findViewById(R.id.return_count)).setText(StringUtils.isEmpty(returnCount) ? "0" : returnCount );
			}
		}else{
			findViewById(R.id.delete_product).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Removes by index from the shared list, so later rows shift down one place;
					// the screen closes at once and no other code here reads `position`
					// afterwards.
					SaleAddActivity.productList.remove(position);
		        	
		        	finish();
				}
			});
		}
		
		if(getIntent().hasExtra("RefPrice")){
			refPrice = getIntent().getStringExtra("RefPrice");
		}
		if(getIntent().hasExtra("PackageDetail")){
			String detailStr = getIntent().getStringExtra("PackageDetail");
			try {
				// On a parse error packageDetail stays null, and checkPackageStock then reports no
				// shortage.
				packageDetail = new JSONArray(detailStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		findViewById(R.id.product_package_detail).setOnClickListener(this);
		
		// Must run after every view and extra above is loaded, because fillData reads them and
		// binds listeners.
		fillData();
	}
	
	/**
	 * 按给定套餐数量检查套餐中各商品的库存（含其他已选商品占用），库存不足时返回 true
	 */
	private boolean checkPackageStock(String saleCount, JSONArray packageDetailArr,boolean isShowErrorMsg){
		// Returns false straight away when there is no package detail or when oweState is 1.
		boolean canNotSale = false;
		if(packageDetailArr != null && oweState != 1){
			StringBuffer errorDetail = new StringBuffer();
			for(int i=0;i<packageDetailArr.length();i++){
				try {
					JSONObject selfDetail = packageDetailArr.getJSONObject(i);
					String selfProductId = PermissionUtil.getString(selfDetail, "ProductId");
					String selfProductUnit = PermissionUtil.getString(selfDetail, "ProductUnit");
					String selfProductName = PermissionUtil.getString(selfDetail, "ProductName");
					String selfProductUnitName = PermissionUtil.getString(selfDetail, "UnitName");
					String selfDetailSaleCount = PermissionUtil.getString(selfDetail, "PTCount");
					String selfCurStoreCount = PermissionUtil.getString(selfDetail, "CurStoreCount");
					
					String selfUnitRatio = "";
					String mainUnitName = "";
					// UnitList maps each unit id to its ratio against the main unit; the row
					// flagged IsMainUnit supplies the name used in the shortage text.
					JSONArray unitList = selfDetail.getJSONArray("UnitList");
					if(unitList!=null)
					{
						for(int j=0;j<unitList.length();j++)
						{
							JSONObject dataJson = unitList.getJSONObject(j);
							String isMainUnit = PermissionUtil.getString(dataJson, "IsMainUnit");
							String unitId = PermissionUtil.getString(dataJson, "UnitId");
							if(isMainUnit.equals("1"))
							{
								mainUnitName = PermissionUtil.getString(dataJson, "UnitName");
								// Side effect: the main unit name is written back into the
								// component object, which the caller's packageDetail also holds.
								selfDetail.put("MainUnitName", mainUnitName);
							}
							
							if(unitId.equals(selfProductUnit))
							{
								selfUnitRatio = PermissionUtil.getString(dataJson, "UnitRatio");
							}
						}
					}
					
					// Main-unit stock already claimed for this product by the other rows of the
					// order.
					double occupyStore = 0;
					if(SaleAddActivity.productList != null){
						for(int j=0;j<SaleAddActivity.productList.size();j++){	
							Map map = SaleAddActivity.productList.get(j);
							String ptId = PermissionUtil.getString(map, "PTId");
							String curSaleCount = PermissionUtil.getString(map, "SaleCount");
							// A row without PTId is a plain product; its claim is SaleCount ×
							// UnitRatio, e.g. 4 × 6 = 24, with a missing ratio taken as 1.
							if(StringUtils.isEmpty(ptId)){
								if( PermissionUtil.getString(map, "ProductId").equals(selfProductId)){
									String productUnitRatio = PermissionUtil.getString(map, "UnitRatio");
									double curCount = StringUtils.toDouble(curSaleCount);
									if(StringUtils.isEmpty(productUnitRatio)) productUnitRatio = "1";
									
									double curReduceCount = StringUtils.multiply(curCount, StringUtils.toDouble(productUnitRatio).doubleValue());
									occupyStore = StringUtils.add(curReduceCount, occupyStore);
								}
							}else{
								// Skips the row being edited, so its stored count is not added on
								// top of the new count under test.
								if(!(ptId.equals(this.ptId) && j == position)){
									JSONArray curPackageDetail = (JSONArray)map.get(PackageKeys.PACKAGE_DETAIL);
									if(curPackageDetail != null){
										for(int k=0;k<curPackageDetail.length();k++){
											JSONObject packageObj = curPackageDetail.getJSONObject(k);
											if( PermissionUtil.getString(packageObj, "ProductId").equals(selfProductId)){
												double curCount = StringUtils.toDouble(curSaleCount).doubleValue();
												// The ratio is looked up in this component's own
												// UnitList by the other row's unit, then scaled by
												// that row's package count, e.g. PTCount 2 × ratio 6
												// × 3 packages = 36.
												String otherUnitRatio = MerchandisePackageSelectListActivity.unitRatioOf(unitList, PermissionUtil.getString(packageObj, "ProductUnit"));
												double curReduceCount = StringUtils.multiply(StringUtils.toDouble(PermissionUtil.getString(packageObj, "PTCount")).doubleValue(), 
														StringUtils.toDouble(StringUtils.isEmpty(otherUnitRatio) ? "1" : otherUnitRatio).doubleValue());
												curReduceCount = StringUtils.multiply(curReduceCount, curCount);
												occupyStore = StringUtils.add(curReduceCount, occupyStore);
												// Only the first line of another package that
												// matches this product is counted.
												break;
											}
										}
									}
								}
							}
						}
					}
					
					// Demand of this line in main units is PTCount × unit ratio × package count,
					// e.g. 2 × 6 × 3 = 36.
					double selfReduceCount = StringUtils.multiply(StringUtils.toDouble(selfDetailSaleCount).doubleValue(), 
							StringUtils.toDouble(StringUtils.isEmpty(selfUnitRatio) ? "1" : selfUnitRatio).doubleValue());
					selfReduceCount = StringUtils.multiply(selfReduceCount, StringUtils.toDouble(saleCount).doubleValue());
					
					// Adds any other line of the same package that has this product under a
					// different unit. For example, 1 box (ratio 6) plus 2 singles at count 3 needs
					// 6×3 + 2×3 = 24.
					for(int j=0;j<packageDetailArr.length();j++)
					{
						JSONObject dataJson = packageDetailArr.getJSONObject(j);
						String dataProductId = PermissionUtil.getString(dataJson, "ProductId");
						String dataProductUnit = PermissionUtil.getString(dataJson, "ProductUnit");
						
						if(dataProductId.equals(selfProductId) && !dataProductUnit.equals(selfProductUnit))
						{
							String dataSaleCount = PermissionUtil.getString(dataJson, "PTCount");
							
							String _selfUnitRatio = "";
							if(unitList!=null)
							{
								for(int k=0;k<unitList.length();k++)
								{
									JSONObject _dataJson = unitList.getJSONObject(k);
									String unitId = PermissionUtil.getString(_dataJson, "UnitId");
									if(unitId.equals(dataProductUnit))
									{
										_selfUnitRatio = PermissionUtil.getString(_dataJson, "UnitRatio");
									}
								}
							}
					
							double _tempCount = StringUtils.toDouble(dataSaleCount);
							double _dataCount = StringUtils.toDouble(StringUtils.isEmpty(_selfUnitRatio) ? "1" : _selfUnitRatio).doubleValue();
							_tempCount = StringUtils.multiply(_tempCount, _dataCount);
							
							_tempCount = StringUtils.multiply(_tempCount, StringUtils.toDouble(saleCount).doubleValue());
							
							selfReduceCount += _tempCount;
						}
					}
					// Short when current stock is below this package's demand plus what other rows
					// claim; the loop still goes on so every short product is listed.
					if(StringUtils.toDouble(selfCurStoreCount) < (selfReduceCount + occupyStore)){
						errorDetail.append("\n");
						errorDetail.append(selfProductName + "\n");
						errorDetail.append(StringUtils.colorText("库存数量：", "库存数量：",0xFF888888));
						// Stock is rendered through the package-select screen's formatter using
						// this line's unit ratio and unit names.
						errorDetail.append(StringUtils.formatText(MerchandisePackageSelectListActivity.formatAmount(selfUnitRatio, selfProductUnitName, mainUnitName, selfCurStoreCount), MerchandisePackageSelectListActivity.formatAmount(selfUnitRatio, selfProductUnitName, mainUnitName, selfCurStoreCount))+"\n");
						canNotSale = true;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// The dialog appears whenever stock is short, a message is wanted and oweState is not
			// 1. It does nothing on dismiss, and the caller decides whether to stop.
			if(canNotSale && isShowErrorMsg && 1 != oweState){
				DialogUtil.createDialog(baseAct, errorDetail.toString(), "该商品套餐中以下商品库存不足，无法选择套餐。", 
						"知道了", 
						null, new OnClickListener() {
							public void onClick(View v) {
							}
					    }, null, true).show();
			}
		}
		
		return canNotSale;
	}
	
	/**
	 * 保存销售信息
	 */
	final void saveSaleProduct(){
		 try {
			// Does nothing unless the action type equals the sale action.
			if(actionType.equals(IntentActions.SaleAction))
			 {
				//销售
				JSONArray validArr = new JSONArray();
				 
				// Each entry gives FieldValidator a label, a required flag, the value and a type
				// code; the validator returns IS_VALID and a MESSAGE.
				validArr.put(new JSONObject()
				 .put(FieldValidator.LABEL,"单价")
				 .put(FieldValidator.REQUIRED, true)
				 .put(FieldValidator.VALUE, priceInput.getText())
				 .put(FieldValidator.TYPE, 4));
				 
				 validArr.put(new JSONObject()
				 .put(FieldValidator.LABEL,"数量")
				 .put(FieldValidator.REQUIRED, true)
				 .put(FieldValidator.VALUE, countInput.getText().toString())
				 .put(FieldValidator.TYPE, 16));
				 
				 validArr.put(new JSONObject()
				 .put(FieldValidator.LABEL,"总价")
				 .put(FieldValidator.REQUIRED, true)
				 .put(FieldValidator.VALUE, totalAmtInput.getText())
				 .put(FieldValidator.TYPE, 4));
				 // Tax rate is checked only when the tax-rate row is shown.
				 if(1 == isOpenSaleTaxRate){
					 validArr.put(new JSONObject()
					 .put(FieldValidator.LABEL,"税率")
					 .put(FieldValidator.REQUIRED, true)
					 .put(FieldValidator.VALUE, taxRateInput.getText())
					 .put(FieldValidator.TYPE, 15));
				 }
				 
				 JSONObject vResult = FieldValidator.validate(validArr);
				 
				 if(!vResult.getBoolean(FieldValidator.IS_VALID)){
					 this.alert(vResult.getString(FieldValidator.MESSAGE));
				 }else if(!NumberUtil.isInteger(saleCount)){
					 this.alert("商品套餐数量不能为小数。");
				 }else{
					 oweState = getIntent().getIntExtra("OweState", 0);
					 // The count is passed as a double string, e.g. "3" becomes "3.0". When stock
					 // is short and oweState is 0, nothing is saved and the screen stays open
					 // behind the shortage dialog.
					 if(checkPackageStock("" + StringUtils.toDouble(saleCount), packageDetail,true) && oweState == 0){
						 
					 }else{
						 // Edits the shared map in place, so the sale-add screen sees the new
						 // values once this screen finishes.
						 Map productMap = SaleAddActivity.productList.get(position);
						 productMap.put("TaxRate", taxRateInput.getText());
						 String taxAmt = taxAmtInput.getText();
						 productMap.put("TaxAmt", taxAmt);
						 // Amount after tax is total plus tax, e.g. 200 + 26 = 226.
						 productMap.put("AfterTaxAmt", StringUtils.toDouble(totalAmtInput.getText()) + StringUtils.toDouble(taxAmt));
						 productMap.put("ProductUnitName", "个");
						 productMap.put("SaleAmt", totalAmtInput.getText());
						 productMap.put("SalePrice", salePrice);
						 productMap.put("SaleCount", saleCount);
						 finish();
					 }
				 }
			}
		 } catch (JSONException ex) {
			 ex.printStackTrace();
		 }
	}
	
	private void fillData(){

		// Decrements only when the count is above 1 and not in editing mode; otherwise it only
		// shows the button as unavailable.
		shortButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saleCount = countInput.getText().toString();
				
				if(isEditing == true || StringUtils.isEmpty(saleCount)
						|| StringUtils.toDouble(saleCount) <= 1){
					shortButton.setBackgroundResource(R.drawable.short_btn_false);
				}else{
					// Parsed as an int, so this path expects a whole-number count.
					int count = Integer.valueOf(saleCount);
					
					count = count - 1;
					
					countInput.setText(count + "");
				}
				
				// After lowering, the plus button is shown as available again without rerunning
				// the stock check.
				plusButton.setBackgroundResource(R.drawable.plus_btn_true);
			}
		});
		
		plusButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs the stock check for count + 1 first, so a click that would exceed stock
				// leaves the count unchanged.
				updatePlusButtonState();
				if(plusButton.isEnabled()){
					// Reads the count field rather than the box, e.g. "4" becomes 5; an empty
					// count starts from 0.
					int count = StringUtils.isEmpty(saleCount) ? 0 : Integer.valueOf(saleCount);
					count = count + 1;
					countInput.setText(count + "");
				}
				shortButton.setBackgroundResource(R.drawable.short_btn_true);
			}
		});
		
		String productName = this.getIntent().getStringExtra("ProductName");
		
		((TextView)this.findViewById(R.id.product_name)).setText(productName);
		
		referPriceView = (TextView)this.findViewById(R.id.refer_price);
		// The reference price is shown per single item ("个"), the same fixed unit that saving
		// writes.
		referPriceView.setText("参考价："+StringUtils.formatDisplayAmount(refPrice) + "/个");
		
		countInput.setText(saleCount);
		taxRateInput.setText(taxRate);
		
		if(!isDetail){
			priceInput.setText(StringUtils.formatInputAmount(salePrice));
			taxAmtInput.setText(StringUtils.formatInputAmount(taxAmtValue));
			// Initial total is count × price, e.g. 3 × 12.5 = 37.5, formatted for input.
			totalAmtInput.setText(StringUtils.formatInputAmount("" + (StringUtils.toDouble(saleCount)
					* StringUtils.toDouble(salePrice))));
			// Listeners are bound only after the boxes hold their initial values.
			bindListeners();
			// Sets the initial plus and minus states from the starting count and stock.
			updatePlusButtonState();
		}else{
			priceInput.setEditable(false,false);
			totalAmtInput.setEditable(false,false);
			taxRateInput.setEditable(false,false);
			taxAmtInput.setEditable(false,false);
			
			// Detail mode swaps the stepper for a plain read-only count box.
			findViewById(R.id.count_ll).setVisibility(View.GONE);
			
			FormEditText countDetail = (FormEditText)this.findViewById(R.id.count_detail);
			countDetail.setVisibility(View.VISIBLE);
			countDetail.setText(saleCount);
			
			priceInput.setText(StringUtils.formatDisplayAmount(salePrice));
			taxAmtInput.setText(taxAmtValue);
			String saleAmt = getIntent().getStringExtra("SaleAmt");
			// Detail mode shows the stored SaleAmt instead of recomputing count × price.
			totalAmtInput.setText(StringUtils.formatDisplayAmount(saleAmt));
		}
	}
	/**
	 * Wires the four money inputs so that editing one updates the others, using the current count
	 * box and taxRate.
	 */
	private void bindListeners(){
		priceInput.setOnTextChangedListener(new OnTextChangedListener() {
			@Override
			public void onTextChange(String v) {
				if(!StringUtils.isEmpty(v)){
					String saleCountStr = countInput.getText().toString();
					if(!StringUtils.isEmpty(saleCountStr)){
						// Total = count × price, and tax = total × rate / 100, e.g. 200 × 13 / 100
						// = 26.
						double commodityPrice = StringUtils.toDouble(saleCountStr) * StringUtils.toDouble(v);
						totalAmtInput.setText(""+commodityPrice);

						String taxAmt = "" + StringUtils.multiply(commodityPrice, StringUtils.toDouble(taxRate)) / 100;
						taxAmtInput.setText(taxAmt);
					}
				}
			}
        });
		priceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			  // Runs only when the price box loses focus.
			  if(!hasFocus){
				String priceStr = priceInput.getText();
				// A price above the reference price pulls focus back and asks for confirmation;
				// confirming clears focus. Saving itself does not enforce the limit.
				if(StringUtils.toDouble(priceStr) > StringUtils.toDouble(refPrice)){
					priceInput.requestFocus();
					DialogUtil.createDialog(baseAct, "", 
							"销售商品价格超过了系统设置的参考价，是否确定保存？", 
							"确定", 
							"取消", 
							new OnClickListener(){
								@Override
								public void onClick(View view) { 
									priceInput.clearFocus();
								}
							},
							null, 
							true).show();
			    }
			  }
			}
        });

		countInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String v = s.toString();
				// Updates the field first, so plus, minus and save use the typed count even when
				// the price is empty.
				saleCount = v;
				if(!StringUtils.isEmpty(v)){
					String priceStr = priceInput.getText();
					if(!StringUtils.isEmpty(priceStr)){
						// Recomputes the total only; the tax amount is recomputed when the total
						// box's own listener runs.
						double commodityPrice = StringUtils.toDouble(v) * StringUtils.toDouble(priceStr);
						totalAmtInput.setText(""+commodityPrice);
					}
				}
				
				// Both buttons are shown as active after any count edit, until a button click or
				// updatePlusButtonState sets them again.
				shortButton.setBackgroundResource(R.drawable.short_btn_true);
				plusButton.setBackgroundResource(R.drawable.plus_btn_true);
			}
        });
		
		totalAmtInput.setOnTextChangedListener(new OnTextChangedListener() {
			@Override
			public void onTextChange(String v) {
				if(!StringUtils.isEmpty(v)){
					String saleCountStr = countInput.getText().toString();
					if(!StringUtils.isEmpty(saleCountStr)){
						// Unit price is derived back from the total, e.g. 37.5 / 3 = 12.5, and tax
						// is taken from the new total.
						double commodityPrice = StringUtils.toDouble(v) / StringUtils.toDouble(saleCountStr);
						priceInput.setText(commodityPrice+"");
					
						String taxAmt = "" + StringUtils.multiply(StringUtils.toDouble(v), StringUtils.toDouble(taxRate)) / 100;
						taxAmtInput.setText(taxAmt);
					}
				}
			}
        });
		taxRateInput.setOnTextChangedListener(new OnTextChangedListener() {
			@Override
			public void onTextChange(String v) {
				if(!StringUtils.isEmpty(v)){
					// Stores the new rate so later price or total changes use it, then recomputes
					// tax from the current total.
					taxRate = v;
					String curPrice = totalAmtInput.getText().toString();
					if(!StringUtils.isEmpty(curPrice)){
						String taxAmt = "" + StringUtils.multiply(StringUtils.toDouble(curPrice), StringUtils.toDouble(v)) / 100;
						taxAmtInput.setText(taxAmt);
					}
				}
			}
        });
	}
	
	/**
	 * Also sets the minus button look: it appears unavailable at a count of 1 or below.
	 */
	final void updatePlusButtonState(){
		if(StringUtils.toDouble(countInput.getText().toString()) <= 1.0){
			shortButton.setBackgroundResource(R.drawable.short_btn_false);
		}else{
			shortButton.setBackgroundResource(R.drawable.short_btn_true);
		}
		
		oweState = getIntent().getIntExtra("OweState", 0);
		// When oweState is not 0, the plus button keeps whatever enabled state it had.
		if(oweState == 0){
			// Tests one more package than the current count, e.g. "4" is checked as 5.0, without a
			// shortage dialog.
			String saleC = "" + StringUtils.add(StringUtils.toDouble(saleCount).doubleValue(), 1.0);
			
			if(checkPackageStock(saleC, packageDetail,false)){
				plusButton.setBackgroundResource(R.drawable.plus_btn_false);
				plusButton.setEnabled(false);
			}else{
				plusButton.setBackgroundResource(R.drawable.plus_btn_true);
				plusButton.setEnabled(true);
			}
		}
	}

	@Override
	public void handle(Object msg, MessageType msgType) {
		try {
			 if (msg instanceof ServerResponse) {
				 ServerResponse sr =  (ServerResponse)msg;
				 
				 JSONObject thisObj = sr.getData();
				 
				 // A successful package-edit reply needs no handling; a failed reply shows the
				 // server message as a dialog.
				 if(thisObj.getBoolean(ServerResponse.SUCCESS)){
					 if(BorrowInService.ACT_PACKAGE_EDIT
							 .equals(sr.getAction())){
					 }
	    		 }else{
	    			 sendMessageToActivity(thisObj.getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
	    		 }
			 }
		 } catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.product_package_detail:
				Intent intent = new Intent();
				intent.setAction(IntentActions.KCloudProductPackageDetail);
				// Forwards the raw PackageDetail extra string unchanged to the package detail
				// screen.
				intent.putExtra("PackageDetail", getIntent().getStringExtra("PackageDetail"));
				startActivity(intent);
				break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up its views.
		this.setContentView(R.layout.busi_pt_product_edit);
		initViews();
	}
}
