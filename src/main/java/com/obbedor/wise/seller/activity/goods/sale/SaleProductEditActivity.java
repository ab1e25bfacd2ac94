/*
 * Edits one line of a sale that is being built elsewhere. It reads the line's product, unit,
 * price, count, tax and chosen serials from the launching intent, then asks BorrowInService for
 * the product detail. The form is filled once that reply reaches handle, which then requests
 * recent prices for each unit. Text watchers keep count, price, total and tax consistent through
 * PriceTextWatcher.recompute, and the unit, serial and price pickers report back through
 * onActivityResult. Saving checks the fields, stock and lowest price, writes the values into the
 * map at SaleAddActivity.productList[position], and updates the shared serial pool before
 * finishing; deleting removes that map and passes every originally chosen serial to
 * removeSerialFromPool.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ImageLoadListener so that a product picture which loads later is delivered to
 * onImageLoaded.
 */
public class SaleProductEditActivity extends BaseActivity implements
        ImageLoader.ImageLoadListener {
    /**
     * Sends the detail and near-price requests. It is created in initView with this activity,
     * whose handle method receives the replies.
     */
    BorrowInService productService = null;
    private TitleBarView titleBar = null;
    String productId = "";
    /**
     * Unit price of the line as text. It starts from the intent, is overwritten by every price
     * edit and by a total-driven recompute, and is what save stores when the lowest-price check is
     * off.
     */
    String salePrice = "";
    /**
     * Count as text. CountTextWatcher refreshes it from countEdit, and save reads it again at the
     * start.
     */
    String saleCount = "";
    String taxRate = "";
    private String taxAmt = "";
    /**
     * Serials chosen for this line, as a JSON array of objects that each carry a SerialId. The
     * serial picker result replaces it as a whole, and it is null when the intent passed none.
     */
    JSONArray snList = null;
    /**
     * Index of this line in SaleAddActivity.productList. Save writes into that map and delete
     * removes it, so the index must still point at the same line.
     */
    int position = 0;
    private DropDownView unitNameView = null;
    /**
     * Units of the product from the detail reply. Each object carries UnitId, UnitName,
     * IsMainUnit, UnitRatio and prices, and handle later adds a NearPrice to it.
     */
    public JSONArray unitList;
    FormEditText priceEdit = null;
    EditText countEdit = null;
    FormEditText totalAmtEdit = null;
    FormEditText taxRateEdit = null;
    FormEditText taxAmtEdit = null;
    boolean hasChanged = false;
    /**
     * Nonzero when the detail reply marks the product as serial-tracked. Together with isOpenSn
     * and IsOpenIO 0, it switches the form to serial mode.
     */
    int serialCount = 0;
    private Button shortBtn = null;
    private Button plusBtn = null;
    private Button mustAddSnBtn = null;
    private LinearLayout snCodeLayout = null;
    private String actionType = "";
    String unitId = "";
    String unitName = "";
    String isDecimal = "";
    String warehouseName = "";
    private String mainUnitName = "";
    String warehouseId = "";
    String branchName = "";
    private JSONArray originalSnList = null; // 原始选择的序列号列表
    /**
     * Stock in main units, as text from the detail reply. Save and updateButtonStates compare it
     * against count × unitRatio.
     */
    String curStoreCount = "";
    private TextView stockCountView = null;
    private TextView costPriceView = null;
    String unitPrice;
    /**
     * How many main units one chosen unit holds. It stays "1" until a matching unit is found, and
     * is reset to "1" when the main unit is picked.
     */
    String unitRatio = "1";
    String lowerPrice = "";
    /**
     * Set when the price text changes and cleared by checkLowerPrice, so leaving the price field
     * gives a warning only after an edit.
     */
    boolean needPriceCheck = false;
    boolean isLoaded = false;
    /**
     * Which kind of price is in the price field. onActivityResult sets "1" for retail, "2" for
     * wholesale, "3" for a recent price, or the id returned by the price picker.
     */
    String priceType = "1";
    String refPrice = "";//参考价
    /**
     * Static, so all instances share one value. initView reloads it from the intent, and
     * ConfirmPriceListener switches it off for one nested save.
     */
    private static int checkSalePrice = 0;//是否检查最低销售价
    private boolean isCheckStock = true;//是否检查库存
    boolean isFromOrder = false;//判断是否从销售订单转销售
    String productImageUrl = "";

    /**
     * Reads all line values from the launching intent, binds the views, sets the tax-row
     * visibility and click handlers, and starts the detail query. The form values themselves are
     * filled later, in loadProductInfo.
     */
    private void initView() {
        productService = new BorrowInService(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);

        productId = getIntent().getStringExtra("ProductId");
        saleCount = getIntent().getStringExtra("SaleCount");
        salePrice = getIntent().getStringExtra("SalePrice");
        taxRate = getIntent().getStringExtra("TaxRate");
        position = getIntent().getIntExtra("Position", 0);
        actionType = getIntent().getStringExtra("ActionType");
        
        unitId = getIntent().getStringExtra("UnitId");
        unitName = getIntent().getStringExtra("UnitName");
        isDecimal = getIntent().getStringExtra("IsDecimal");
        warehouseId = getIntent().getStringExtra("WarehouseId");
        warehouseName = getIntent().getStringExtra("WarehouseName");
        branchName = getIntent().getStringExtra("BranchName");
        checkSalePrice = getIntent().getIntExtra("IsCheckSalePrice", 0);
        // The defaults are overridden only when the extra is present, so a missing IsCheckStock
        // keeps stock checking on and a missing IsFromOrder keeps it false.
        if(getIntent().hasExtra("IsCheckStock")){
            isCheckStock = getIntent().getBooleanExtra("IsCheckStock", true);
        }
        if(getIntent().hasExtra("IsFromOrder")){
            isFromOrder = (getIntent().getBooleanExtra("IsFromOrder", false));
        }
        priceType = getIntent().getStringExtra("PriceType");
        
        if(getIntent().hasExtra("SNList")){
            try {
                String sn = getIntent().getStringExtra("SNList");
                if(StringUtils.isNotEmpty(sn)){
                    snList = new JSONArray(sn);
                    // 保存原始序列号列表
                    if(snList != null) {
                        // Copied element by element into a separate array, so originalSnList keeps
                        // the serials the line had on entry even after the picker replaces snList.
                        // releaseRemovedSn and releaseSelectedSn both compare against it.
                        originalSnList = new JSONArray();
                        for(int i = 0; i < snList.length(); i++) {
                            originalSnList.put(snList.get(i));
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed SNList leaves both snList and originalSnList null, so both release
                // methods return at once.
                e.printStackTrace();
            }
        }
        // An empty or missing rate becomes "0", so the tax field starts with a number.
        if(StringUtils.isEmpty(taxRate)){
            taxRate = "0";
        }
        
        taxAmt = getIntent().getStringExtra("TaxAmt");

        unitNameView = (DropDownView) findViewById(R.id.unitName);

        priceEdit = (FormEditText) findViewById(R.id.price);
        countEdit = (EditText) findViewById(R.id.count);
        totalAmtEdit = (FormEditText) findViewById(R.id.totalAmt);
        taxRateEdit = (FormEditText) findViewById(R.id.taxRate);

        taxAmtEdit = (FormEditText) findViewById(R.id.taxAmt);

        shortBtn = (Button) findViewById(R.id.short_btn);
        plusBtn = (Button) findViewById(R.id.plus_btn);
        mustAddSnBtn = (Button) findViewById(R.id.must_add_sn_btn);
        mustAddSnBtn.setText("选择序列号");
        snCodeLayout = (LinearLayout) findViewById(R.id.ll_code_btn);
        
        // The tax-rate row is shown only when isOpenSaleTaxRate is 1, and save adds the rate
        // validator only under the same condition.
        if(1 == isOpenSaleTaxRate){
        	findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
        }
        else{
        	findViewById(R.id.ll_rate).setVisibility(View.GONE);
        }

        try {
            // The reply is delivered to handle, which calls loadProductInfo. Until then the count,
            // price and unit fields are empty and no text watchers are bound.
            productService.queryProductDetail(warehouseId,productId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        titleBar.setTitle("销售商品");
        ((TextView) findViewById(R.id.title)).setText("销售信息");
        titleBar.setRightButton(R.drawable.title_finish_btn,new SaveClickListener(this), "保存");
        findViewById(R.id.delete_product).setOnClickListener(new DeleteClickListener(this));
        // RefPrice stays "" when the extra is absent; save copies it into the line map.
        if (getIntent().hasExtra("RefPrice")) {//参考价
            refPrice = getIntent().getStringExtra("RefPrice");
        }
        findViewById(R.id.product_image).setOnClickListener(new ProductImageClickListener(this));

        //如果有进销存就显示可用库存，否则显示库存数量
        if(this.IsOpenIO != 0)
        {
            ((TextView)findViewById(R.id.tv_stock_label)).setText("可用库存：");
        }
    }

    /**
     * Fills the form from the detail reply: serial mode, names, attributes, unit ratio, stock and
     * reference price, then the line values from the intent, the image, and finally the text
     * watchers. A JSONException anywhere stops the rest of the block, including the watcher
     * binding, but the price button after it is still wired.
     */
    private void loadProductInfo(ServerResponse response) {
        try {
            JSONObject json = response.getJson().getJSONObject(
                    "Data");

            if (json.has(BorrowKeys.IS_SN)) {
                this.serialCount = json.getInt(BorrowKeys.IS_SN);
            }

            // The serial icon needs only serial tracking and isOpenSn; the full serial mode below
            // also needs IsOpenIO to be 0.
            if (this.serialCount != 0 && this.isOpenSn) {
                findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
            }
            // In serial mode the count is locked and comes only from the number of serials picked.
            // Otherwise the count is typed or stepped with the − and + buttons.
            if (this.serialCount != 0 && this.isOpenSn && this.IsOpenIO == 0) {
                shortBtn.setVisibility(View.GONE);
                plusBtn.setVisibility(View.GONE);
                mustAddSnBtn.setVisibility(View.VISIBLE);
                snCodeLayout.setVisibility(View.VISIBLE);
                countEdit.setEnabled(false);
                mustAddSnBtn.setOnClickListener(new MustAddSnClickListener(this));
                snCodeLayout.setOnClickListener(new SnListClickListener(this, json));
            } else {
                shortBtn.setVisibility(View.VISIBLE);
                plusBtn.setVisibility(View.VISIBLE);
                mustAddSnBtn.setVisibility(View.GONE);
                snCodeLayout.setVisibility(View.GONE);
                countEdit.setEnabled(true);
                shortBtn.setOnClickListener(new ShortClickListener(this));
                plusBtn.setOnClickListener(new PlusClickListener(this));
            }

            String name = PermissionUtil.getJsonValue(json,BorrowKeys.PRODUCT_NAME);
            ((TextView) findViewById(R.id.product_name)).setText(name);
            String form = PermissionUtil.getJsonValue(json,BorrowKeys.PRODUCT_FORM);
            ((TextView) findViewById(R.id.product_form)).setText(StringUtils
                    .formatText(form));
            
            // App type 2 hides the attribute row. Otherwise PRODUCT_PROPERTY, or "" when it is
            // absent, is passed through parseAttribute.
            if(PermissionUtil.getAppType() == 2){
            	findViewById(R.id.attribute_ll).setVisibility(View.GONE);
            }
            else{
            	findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
            	String attr = "";
            	if(json.has(BorrowKeys.PRODUCT_PROPERTY)){
            		attr = json.getString(BorrowKeys.PRODUCT_PROPERTY);
            	}
                ((TextView) findViewById(R.id.attribute)).setText(StringUtils
                        .formatText(PermissionUtil.parseAttribute(attr)));
            }
            
            // Defaults to true, so retail prices are used unless the caller passes IsSaleType
            // false for wholesale.
            boolean isSaleType = getIntent().getBooleanExtra("IsSaleType",true);

            costPriceView = (TextView) findViewById(R.id.cost_price);
            stockCountView = (TextView) findViewById(R.id.product_stockCount);
            
            // With stock checking off the stock row is hidden, although stockCountView is still
            // filled below.
            if(!isCheckStock){
                findViewById(R.id.stock_count_ll).setVisibility(View.GONE);
            }

            curStoreCount = PermissionUtil.getJsonValue(json,"CurStoreCount");
            unitList = json.getJSONArray("UnitList");
            int unitLen = unitList.length();

            String mainUnitId = "";
            String price = "";
            // Finds the first unit with IsMainUnit 1 and takes its name, id, and retail or
            // wholesale price. If no unit is marked, mainUnitName and price stay empty.
            for (int i = 0; i < unitLen; i++) {
                if (unitList.getJSONObject(i).getInt("IsMainUnit") == 1) {//找到主单位
                    mainUnitName = unitList.getJSONObject(i).getString("UnitName");
                    mainUnitId = unitList.getJSONObject(i).getString("UnitId");
                    if(isSaleType){
                        price = PermissionUtil.getJsonValue(unitList.getJSONObject(i),ProductKeys.SALE_PRICE);//零售价格
                    }else{
                        price = PermissionUtil.getJsonValue(unitList.getJSONObject(i),CommonFieldKeys.PF_PRICE);//批发价
                    }
                    break;
                }
            }
            int unitNum = unitList.length();
            // Looks up the line's current unit to get its ratio, lowest price and unit price, and
            // writes the stock converted to that unit. An unknown unitId leaves unitRatio as "1"
            // and lowerPrice as "".
            for(int i=0; i<unitNum; i++){
            	if(unitList.getJSONObject(i).getString("UnitId").equals(unitId)){
            		unitRatio = PermissionUtil.getJsonValue(unitList.getJSONObject(i),"UnitRatio");
            		updateStockLabel(unitRatio, unitName);
                    String unitSalePrice;
                    if(isSaleType){
                        unitSalePrice = PermissionUtil.getJsonValue(unitList.getJSONObject(i),ProductKeys.SALE_PRICE);//零售价格
                    }else{
                        unitSalePrice = PermissionUtil.getJsonValue(unitList.getJSONObject(i),CommonFieldKeys.PF_PRICE);//批发价
                    }
                    costPriceView.setText(StringUtils.formatPrice(unitSalePrice) + "/" + unitName);
                    unitPrice = unitSalePrice;
                    lowerPrice = PermissionUtil.getJsonValue(unitList.getJSONObject(i),"LowerPrice");
            		break;
            	}
            }
            // For the main unit, the stock is shown as the raw count with the main unit's name,
            // replacing the converted label written above.
            if(mainUnitId.equals(unitId)){
            	stockCountView.setText(StringUtils.formatCount(curStoreCount) + mainUnitName);
                costPriceView.setText(StringUtils.formatPrice(price) + "/" + mainUnitName);
                unitPrice = price;
            }
            
            TextView refer_price_label = (TextView) findViewById(R.id.refer_price_label);

            
            if (isSaleType) {
                refer_price_label.setText("零售价："); //零售价
            } else {
                refer_price_label.setText("批发价："); //批发价
            }

            unitNameView.setText(unitName);

            // The unit cannot be changed when there is only one unit or when the line came from a
            // sales order; otherwise a click opens the unit picker.
            if (unitList.length() == 1||isFromOrder) {
                unitNameView.setDisable(false);

            } else {
                unitNameView.setOnClickListener(new UnitClickListener(this));
            }
            priceEdit.setText(StringUtils.formatAmount(salePrice));

            // Serial mode shows the count as a whole number. Decimal units go through
            // formatNumber, and other units show the intent text as it is.
            if (this.serialCount != 0 && this.isOpenSn) {
                countEdit.setText(""+ StringUtils.toInt(saleCount));
            }else{
                if("1".equals(isDecimal)){
                    countEdit.setText(StringUtils.formatNumber(StringUtils.toDouble(saleCount)));
                }
                else{
                    countEdit.setText(saleCount);
                }
            }

            // The starting total is count × price from the intent; for example, 3 × 2.5 gives 7.5
            // before formatting. The tax field keeps the intent's TaxAmt instead of being
            // recomputed.
            totalAmtEdit.setText(StringUtils.formatAmount( StringUtils.toDouble(saleCount)* StringUtils.toDouble(salePrice) + ""));

            taxRateEdit.setText(taxRate);
            taxAmtEdit.setText(StringUtils.formatAmount(taxAmt));
            
            productImageUrl = PermissionUtil.getJsonValue(json, BorrowKeys.PRODUCT_IMAGE);
            ImageView imgv = (ImageView) findViewById(R.id.product_image);
            // loadDrawable may return the picture at once; when it returns null, onImageLoaded
            // sets the picture later.
            if(StringUtils.isNotEmpty(productImageUrl)){
	            ImageLoader previewIL = new ImageLoader(this);
	            Drawable previewD = previewIL.loadDrawable(imgv, productImageUrl, this, false);
	            if(previewD!=null)imgv.setImageDrawable(previewD);
            }
            

            // The watchers are bound only after the fields are filled, so setting the intent
            // values above does not trigger recompute and overwrite the passed TaxAmt or total.
            bindPriceListeners();

			updateButtonStates();
            
            // The reference-price row needs the retail price right for retail lines and the
            // wholesale price right for wholesale lines.
            if(isSaleType){
				if(PermissionUtil.hasPermission(PermissionUtil.SALE_PRICE_RIGHT))
					findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
				else{
					findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
				}
            }
			else{
				if(PermissionUtil.hasPermission(PermissionUtil.WHOLESALE_PRICE_RIGHT))
					findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
				else{
					findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
				}
			}

        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // The client name from the intent is handed to the price picker, together with the product
        // and the unit.
        String contactName = getIntent().getStringExtra("ContactName");
        LinearLayout price_btn = (LinearLayout) findViewById(R.id.btn);
        price_btn.setVisibility(View.VISIBLE);
		price_btn.setOnClickListener(new PriceClickListener(this,contactName));
    }

    /**
     * 更新库存标签
     */
    private void  updateStockLabel(String unitRatio,String unitName){
    	// Splits the main-unit stock into whole chosen units plus a remainder in main units.
    	// Example: stock 30 with ratio 12 gives 30 / 12 truncated to 2 and a remainder of 30 − 2 ×
    	// 12 = 6, shown as 2, the unit name, 6 and the main unit name; stock 24 gives a remainder
    	// of 0 and shows just 2 with the unit name. nStock parses the stock as an int, while
    	// dStock keeps any fraction, which then lands in the remainder.
    	int nUnitRadio = StringUtils.toInt(unitRatio);
    	int nStock = StringUtils.toInt(curStoreCount);
    	double dStock = StringUtils.toDouble(curStoreCount);
    	// A ratio of 0 skips the division, which leaves nStock as the whole integer stock.
    	if(nUnitRadio != 0){
    		nStock = (int)StringUtils.divide(nStock, nUnitRadio);
    	}
    	double nTempStock = StringUtils.subtract(dStock, StringUtils.multiply(nStock,  nUnitRadio));//余下的库存
    	if(0< nTempStock){
    		stockCountView.setText(nStock + unitName + StringUtils.formatCount("" + StringUtils.formatDecimal("" + nTempStock)) + mainUnitName);
    	}else{
	        // With no remainder, the whole count is shown through formatDecimal for decimal units
	        // and formatCount for others.
	        if("1".equals(isDecimal)){
	        	stockCountView.setText(StringUtils.formatDecimal("" + nStock) + unitName);
	        }
	        else{
	        	stockCountView.setText(StringUtils.formatCount("" + nStock) + unitName);
	        }
    	}
    }
    
    /**
     * 将sn信息，本地化
     * @param snArray 选择的sn信息
     * */
    private void addSnToMap(JSONArray snArray){
    	// Does nothing for a null or empty array. Otherwise it appends every serial object to the
    	// list kept for productId in SaleAddActivity.allSnMap, creating the map and the list when
    	// needed. Entries already present are not checked, and an element that is not an object is
    	// skipped after its stack trace is printed.
    	if(snArray != null && snArray.length() != 0){
    		if(SaleAddActivity.allSnMap == null){
    			SaleAddActivity.allSnMap = new HashMap<String, List<JSONObject>>();
    		}
    		
    		if(SaleAddActivity.allSnMap.containsKey(productId)){
        		List<JSONObject> tempList = SaleAddActivity.allSnMap.get(productId);
        		
        		for(int i = 0, l = snArray.length(); i < l; i++){
        			try {
						tempList.add(snArray.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
        		}
        		
        		// The list is the same object taken from the map, so putting it back leaves the
        		// mapping unchanged.
        		SaleAddActivity.allSnMap.put(productId, tempList);
        	} else {
        		List<JSONObject> tempList = new ArrayList<JSONObject>();
        		
        		for(int i = 0, l = snArray.length(); i < l; i++){
        			try {
						tempList.add(snArray.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
        		}
        		
        		SaleAddActivity.allSnMap.put(productId, tempList);
        	}
    	}
    }
    
    /**
     * Runs only for the EDIT action; any other action does nothing. The checks run in order: field
     * validation, count above 0, whole count for non-decimal units, serials in serial mode, stock,
     * then lowest price. The first failure shows a message and leaves the activity open.
     */
    final void save() {
        try {

            if (actionType.equals(IntentActions.EDIT)) {

                // Read from the field again here, so that validation and the saved map use exactly
                // what is on screen.
                saleCount = countEdit.getText().toString();

                JSONArray validators = new JSONArray();

                validators.put(new JSONObject().put(FieldValidator.LABEL,"单价")
                        .put(FieldValidator.REQUIRED, true)
                        .put(FieldValidator.VALUE, priceEdit.getText())
                        .put(FieldValidator.TYPE, 4));

                validators.put(new JSONObject().put(FieldValidator.LABEL,"数量")
                        .put(FieldValidator.REQUIRED, true)
                        .put(FieldValidator.VALUE, saleCount)
                        .put(FieldValidator.TYPE, 16));

                validators.put(new JSONObject().put(FieldValidator.LABEL,"总价")
                        .put(FieldValidator.REQUIRED, true)
                        .put(FieldValidator.VALUE, totalAmtEdit.getText())
                        .put(FieldValidator.TYPE, 4));

                if (1 == isOpenSaleTaxRate) {
                    validators.put(new JSONObject().put(FieldValidator.LABEL, "税率")
                            .put(FieldValidator.REQUIRED, true)
                            .put(FieldValidator.VALUE, taxRateEdit.getText())
                            .put(FieldValidator.TYPE, 15));
                }

                // The validator returns IS_VALID and, when that is false, the MESSAGE to show.
                JSONObject validator = FieldValidator.validate(validators);
                
                if(!validator.getBoolean(FieldValidator.IS_VALID)){
                	 alert(validator.getString(FieldValidator.MESSAGE));
                }
                else if(StringUtils.toDouble(saleCount) <= 0){
                    alert("数量必须大于0");
                }
                else if ("0".equals(isDecimal) && !DateUtil.isInteger(saleCount)) {
                    alert("单位为 " + unitName + " 时，商品数量不能为小数。");
                }
                else {
                    // In serial mode, save stops with a toast whenever snList is null or empty.
                    if(isOpenSn && serialCount != 0 && BaseActivity.IsOpenIO == 0){
                    	if(!"0".equals(countEdit.getText()) && (null == snList || snList.length() == 0)){//选择的SN数量和实际商品数量不一致
                    		ToastUtil.show(SaleProductEditActivity.this, "该商品销售数量与序列号数量不一致，请维护序列号", Toast.LENGTH_LONG);
                    		return;
                    	}else{
                    		if(null == snList || snList.length() == 0){//没有选择sn
	                    		ToastUtil.show(SaleProductEditActivity.this, "请选择商品序列号",Toast.LENGTH_LONG);
	                    		return;
                    		}
                    	}
                    }

                    int curOweState = getIntent().getIntExtra("OweState",0);
                    // The count is converted to main units before it is compared with the stock: 3
                    // units of ratio 12 need 36, so a stock of 30 blocks the sale when OweState is
                    // 0. With any other OweState only a warning toast appears (none for app type
                    // 2), and saving goes on.
                    Double dCount = StringUtils.toDouble(saleCount) * StringUtils.toDouble(unitRatio);
                    if (StringUtils.toDouble(curStoreCount) < dCount && isCheckStock) {
                    	if(curOweState == 0){
                    		alert("库存不足，无法继续销售");
                    		return;
                    	}else{
                    		if(PermissionUtil.getAppType() != 2){
                    			ToastUtil.show(SaleProductEditActivity.this,
                                    "库存不足，继续销售将会导致负库存", Toast.LENGTH_LONG);
                    		}
                    		
                    	}
                    }

                    // 检查最低售价时保存界面上的单价，否则保存原单价
                    Object savedSalePrice = salePrice;
                    // Below the lowest price, a confirm dialog opens and this save ends;
                    // ConfirmPriceListener later repeats save with the check off. At or above the
                    // lowest price, the price is stored as a Double read from the field. With the
                    // check off, the salePrice string is stored instead.
                    if(checkSalePrice == 1){
                        double tmpLowerPrice = StringUtils.toDouble(lowerPrice);
                        double price = StringUtils.toDouble(priceEdit.getText());

                        if(price < tmpLowerPrice){
                        	confirm("当前售价低于最低销售价", "确定", "取消",new ConfirmPriceListener(this,price), new CancelPriceListener(this));
                        	return;
                        }
                        savedSalePrice = price;
                    }

                    // The line is updated in place in the shared list, so the caller sees the
                    // changes without a result intent.
                    Map<String, Object> map = SaleAddActivity.productList.get(position);
                    map.put("TaxRate", taxRateEdit.getText());
                    String sTaxAmt = taxAmtEdit.getText();
                    map.put("TaxAmt",sTaxAmt );
                    // AfterTaxAmt is total + tax as a Double; for example, 7.5 + 0.98 = 8.48.
                    map.put("AfterTaxAmt",StringUtils.toDouble(totalAmtEdit.getText()) + StringUtils.toDouble(sTaxAmt));
                    map.put("ProductUnitName", unitName);
                    map.put("ProductUnit", unitId);
                    map.put("IsDecimal", isDecimal);
                    map.put("SaleAmt", totalAmtEdit.getText());
                    map.put("SalePrice", savedSalePrice);
                    map.put("SaleCount", saleCount);
                    map.put("PriceType", priceType);
                    map.put("RefPrice", refPrice);
                    map.put("LowerPrice", lowerPrice);
                    map.put("UnitRatio", unitRatio);
                    // Removed serials are released from the pool before the remaining ones are
                    // added back under productId.
                    if(isOpenSn && serialCount != 0 && BaseActivity.IsOpenIO == 0){
                    	map.put("SNList",snList);
                    	// 释放未选择的SN序列号
                    	releaseRemovedSn();
                    	addSnToMap(snList);
                    }
                    finish();
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放未使用的序列号
     * 比较原始选择的序列号和最终保存的序列号列表
     * 找出被移除的序列号并释放
     */
    final void releaseRemovedSn() {
        // With no original list there is nothing to compare against, so the method returns.
        if(originalSnList == null) {
            return;
        }
        
        // 遍历原始选择的序列号列表
        for(int i = 0; i < originalSnList.length(); i++) {
            try {
                JSONObject originalSn = originalSnList.getJSONObject(i);
                // An entry without a SerialId throws here; the catch skips only that entry and the
                // loop goes on.
                String serialId = originalSn.getString("SerialId");
                
                // 检查这个序列号是否还在最终的snList中
                boolean isStillSelected = false;
                // Serials match by exact, case-sensitive SerialId. A null snList counts every
                // original serial as removed.
                if(snList != null) {
                	for(int j = 0; j < snList.length(); j++) {
                		JSONObject currentSn = snList.getJSONObject(j);
                		String currentSerialId = currentSn.getString("SerialId");
                		if(currentSerialId.equals(serialId)) {
                			isStillSelected = true;
                			break;
                		}
                	}
                }
                
                // 如果这个序列号不在最终选择列表中，则需要释放
                if(!isStillSelected) {
                	SaleAddActivity.removeSerialFromPool(productId, serialId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 释放原始列表中仍被选择的序列号
     */
    final void releaseSelectedSn() {
        if(originalSnList == null) {
            return;
        }
        
        // 遍历所有选择的序列号列表
        for(int i = 0; i < originalSnList.length(); i++) {
            try {
                JSONObject selectedSn = originalSnList.getJSONObject(i);
                String serialId = selectedSn.getString("SerialId");
                
                // 检查这个序列号是否在最终的snList中
                boolean isFinallySelected = false;
                if(snList != null) {
                	for(int j = 0; j < snList.length(); j++) {
                		JSONObject currentSn = snList.getJSONObject(j);
                		String currentSerialId = currentSn.getString("SerialId");
                		if(currentSerialId.equals(serialId)) {
                			isFinallySelected = true;
                			break;
                		}
                	}
                }
                
                // 只释放仍在最终列表中的序列号
                if(isFinallySelected) {
                	SaleAddActivity.removeSerialFromPool(productId, serialId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Warns with a toast, without blocking, when the typed price is below lowerPrice. It acts only
     * when checkSalePrice is 1.
     */
    final void checkLowerPrice(){
        if(checkSalePrice == 1){
            // An empty price field returns early and keeps needPriceCheck set, so the next focus
            // loss checks again.
            if(!StringUtils.isNotEmpty(priceEdit.getText())){
                return;
            }

            this.needPriceCheck = false;

            double tmpLowerPrice = StringUtils.toDouble(lowerPrice);
            double tmpPrice = StringUtils.toDouble(priceEdit.getText());

            if(tmpPrice < tmpLowerPrice){
                ToastUtil.show(this, "当前商品单价低于最低销售价", Toast.LENGTH_LONG);
            }
        }
    }


    /**
     * Price, total and tax rate use FormEditText's own change listener, while the count is a plain
     * EditText and uses a TextWatcher. All four route into PriceTextWatcher.recompute.
     */
    private void bindPriceListeners() {
        priceEdit.setOnTextChangedListener(new PriceTextWatcher(this));
        priceEdit.setOnFocusChangeListener(new PriceFocusListener(this));
        countEdit.addTextChangedListener(new CountTextWatcher(this));
        totalAmtEdit.setOnTextChangedListener(new TotalAmtTextWatcher(this));
        taxRateEdit.setOnTextChangedListener(new TaxRateTextWatcher(this));
    }


    /**
     * The − button only changes its background at a count of 1 or less. It stays enabled, and
     * ShortClickListener itself refuses to go below 1.
     */
    final void updateButtonStates() {
        if (StringUtils.toDouble(countEdit.getText().toString())<= 1) {
            shortBtn.setBackgroundResource(R.drawable.short_btn_false);
        } else {
            shortBtn.setBackgroundResource(R.drawable.short_btn_true);
        }

        // When negative stock is allowed (OweState nonzero) or stock checking is off, the + button
        // is left as it was.
        int curOweState = getIntent().getIntExtra("OweState",0);
        if(curOweState != 0 || !isCheckStock){
        	return;
        }
        // + is disabled once count × ratio reaches or passes the stock. With stock 24 and ratio
        // 12, a count of 2 gives 24, which is equal, so it turns off; a count of 1 gives 12, so it
        // stays on.
        Double dCount = StringUtils.toDouble(countEdit.getText().toString()) * StringUtils.toDouble(unitRatio);
        Double dStoreCount = StringUtils.toDouble(curStoreCount);
        
        if (dStoreCount.equals(dCount)) {
            plusBtn.setBackgroundResource(R.drawable.plus_btn_false);
            plusBtn.setEnabled(false);
        }else if(StringUtils.toDouble(curStoreCount) < dCount){
            plusBtn.setBackgroundResource(R.drawable.plus_btn_false);
            plusBtn.setEnabled(false);
        } else {
            plusBtn.setBackgroundResource(R.drawable.plus_btn_true);
            plusBtn.setEnabled(true);
        }
    }

    /**
     * Callback from ImageLoader for a picture that was not returned at once; a null drawable
     * leaves the view as it is.
     */
    @Override
    public void onImageLoaded(ImageView imageView, Drawable bitmap,
            String imageUrl) {
        if(bitmap!=null){
            imageView.setImageDrawable(bitmap);
        }
    }

    /**
     * Receives service replies, and a failed reply shows its MESSAGE as a dialog. The product
     * detail reply fills the form and then requests recent prices per unit for this client and
     * branch, so that second request always follows a successful detail load. Its reply adds
     * NearPrice to the matching units in unitList.
     */
    @Override
    public void handle(Object data, MessageType msgType) {
        try {
            if (data instanceof ServerResponse) {
                ServerResponse response = (ServerResponse) data;
                if (response.getJson()
                        .getBoolean(ServerResponse.IS_SUCCESS)) {
                    if (BorrowInService.ACT_QUERY_PRODUCT_DETAIL
                            .equals(response.getAction())) {
                        loadProductInfo(response);
                        productService.queryUnitListForProductNearPrice("1", productId, getIntent()
                                .getStringExtra("ContactName"),getIntent()
                                .getStringExtra("BranchId"));
                    }else if("ACT_queryUnitListForProductNearPrice".equals(response.getAction())){
                    	JSONArray nearPriceArray = response.getJson().getJSONArray("Data");
                    	// Unit ids are matched ignoring case. Units without a match, and matches
                    	// whose reply entry has no NearPrice, keep their old data. The updated
                    	// unitList is what UnitClickListener later sends to the unit picker.
                    	int nUnitLen = unitList.length();
                    	for(int i=0; i<nUnitLen; i++){
                    		String sSelectUnitId = unitList.getJSONObject(i).getString("UnitId");
                    		int nArrLen = nearPriceArray.length();
                    		for(int j=0; j<nArrLen; j++){
                    			String sTempUnitId = nearPriceArray.getJSONObject(j).getString("UnitId");
                    			if(sSelectUnitId.toLowerCase().equals(sTempUnitId.toLowerCase())){
                    				if(nearPriceArray.getJSONObject(j).has("NearPrice"))
                    					unitList.getJSONObject(i).put("NearPrice", nearPriceArray.getJSONObject(j).getString("NearPrice"));
                    				break;
                    			}
                    		}
                    	}
                    }
                } else {
                    sendMessageToActivity(response.getJson().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only results that carry data are handled. Request 1 is the unit picker, 2 the serial picker
     * and 102 the price picker, which must also return result code 3; requests 1 and 2 do not
     * check the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (1 == requestCode) {
                unitId = data.getStringExtra("UnitId");
                unitName = data.getStringExtra("UnitName");
                isDecimal = data.getStringExtra("IsDecimal");
                lowerPrice = data.getStringExtra("LowerPrice");
                String price = "";
                
                // A recent price from the result wins over the list price and sets priceType to
                // "3"; otherwise retail gives "1" and wholesale gives "2". Without the price
                // right, the price field and priceType stay as they were, and price stays "" for
                // the labels below.
                boolean isSaleType = getIntent().getBooleanExtra("IsSaleType",true);
                String nearPrice = "";
        		if(data.hasExtra("NearPrice")){
    				nearPrice = data.getStringExtra("NearPrice");
        		}
                if (isSaleType) {
            		if(PermissionUtil.hasPermission(PermissionUtil.SALE_PRICE_RIGHT)){
            			price = data.getStringExtra("SalePrice");
            			if(StringUtils.isEmpty(nearPrice)){
            				priceEdit.setText(StringUtils.formatAmount(price));
            				priceType = "1";
            			}
            			else{
            				priceEdit.setText(StringUtils.formatAmount(nearPrice));
            				priceType = "3";
            			}
            		}
                }
                else{
            		if(PermissionUtil.hasPermission(PermissionUtil.WHOLESALE_PRICE_RIGHT)){
            			price = data.getStringExtra("PFPrice");
            			if(StringUtils.isEmpty(nearPrice)){
            				priceEdit.setText(StringUtils.formatAmount(price));
            				priceType = "2";
            			}
            			else{
            				priceEdit.setText(StringUtils.formatAmount(nearPrice));
            				priceType = "3";
            			}
            		}
                }

                // refPrice and unitPrice follow the list price even when the near price was put in
                // the field.
                unitNameView.setTextValue(unitName,true);
                refPrice = price;
                costPriceView.setText(StringUtils.formatPrice(price) + "/" + unitName);
                unitPrice = price;

                // For a non-main unit, the stock is shown split by the new ratio. The main unit
                // resets the ratio to "1" and shows the raw stock.
                if(!"1".equals(data.getStringExtra("IsMainUnit"))){
                	unitRatio = data.getStringExtra("UnitRatio");
                	updateStockLabel(data.getStringExtra("UnitRatio"), unitName);
                }else{
                	unitRatio = "1";
                	stockCountView.setText(curStoreCount +unitName);
                }

            } else if (requestCode == 2) {
                if (data != null && data.hasExtra("SNList")) {
                    String sn = data.getStringExtra("SNList");
                    try {
                        // A parse failure leaves snList as it was. Setting the count to the number
                        // of serials fires CountTextWatcher, so the total and tax follow; for
                        // example, 4 serials at 2.5 give a total of 10.
                        snList = new JSONArray(sn);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (null != snList) {
                        countEdit.setText(snList.length() + "");
                    }

                }
            }else if(requestCode == 102 && resultCode == 3){
        		// Setting the price field fires PriceTextWatcher, which stores the new price in
        		// salePrice and recomputes the total and tax.
        		priceType = data.getStringExtra("SeletcedId");
        		String price = data.getStringExtra("Price");
        		refPrice = data.getStringExtra("RefPrice");
				FormEditText priceEdit  = (FormEditText) findViewById(R.id.price);
				priceEdit.setText(price);
            }

        }

    }

    /**
     * The layout is set before initView, because initView looks up every view by id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchased_product_edit);
        initView();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /** "保存": checks the fields (stock, lowest price) and writes the line back into the sale. */
    static class SaveClickListener implements View.OnClickListener {
        private final SaleProductEditActivity activity;

        SaveClickListener(SaleProductEditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.save();
        }
    }

    /** "删除": takes the line out of the sale. */
    static class DeleteClickListener implements View.OnClickListener {
        private final SaleProductEditActivity activity;

        DeleteClickListener(SaleProductEditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The line is removed only when position is inside the list; the serial release and
            // finish run in any case.
            if (activity.position < SaleAddActivity.productList.size())
                SaleAddActivity.productList.remove(activity.position);
            // Called one after the other, these release every original serial of the line, whether
            // or not it is still selected.
            activity.releaseRemovedSn();
            activity.releaseSelectedSn();
            activity.finish();
        }
    }

    /** The product's picture: shows it large. */
    static class ProductImageClickListener implements View.OnClickListener {
        private final SaleProductEditActivity activity;

        ProductImageClickListener(SaleProductEditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Without an image URL, no viewer is opened.
            if (StringUtils.isEmpty(activity.productImageUrl))
                return;
            Intent intent = new Intent(IntentActions.VIEW_PRODUCT_IMAGE);
            intent.putExtra("ImageUrl", activity.productImageUrl);
            activity.startActivity(intent);
        }
    }

    /** "选择序列号": picks the serials sold from the warehouse (request 2). */
    static class MustAddSnClickListener implements View.OnClickListener {
        private final SaleProductEditActivity activity;

        MustAddSnClickListener(SaleProductEditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(IntentActions.SELECT_SN);
            intent.putExtra("classType", "SaleProductEdit");
            intent.putExtra("ProductId", activity.productId);
            intent.putExtra("WarehouseId", activity.warehouseId);
            // The current selection goes along as SNList; the picked list comes back through
            // onActivityResult as request 2.
            if (activity.snList != null)
                intent.putExtra("SNList", activity.snList.toString());
            activity.startActivityForResult(intent, 2);
        }
    }

    /** The serial list row: the same picker, showing the product's serials. */
    static class SnListClickListener implements View.OnClickListener {
        private final SaleProductEditActivity activity;

        SnListClickListener(SaleProductEditActivity activity, JSONObject product) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Delegates to the same picker, with the same extras.
            new MustAddSnClickListener(activity).onClick(v);
        }
    }

    /** "−": one fewer (not below 1). */
    static class ShortClickListener implements View.OnClickListener {
        private final SaleProductEditActivity activity;

        ShortClickListener(SaleProductEditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            double count = StringUtils.toDouble(activity.countEdit.getText().toString());
            // Counts of 1 or less are left alone, so the button never takes the count below 1; for
            // example, 2.5 becomes 1.5.
            if (count > 1)
                activity.countEdit.setText(StringUtils.formatNumber(count - 1));
        }
    }

    /** "+": one more (the button is off when the stock is used up and may not go below zero). */
    static class PlusClickListener implements View.OnClickListener {
        private final SaleProductEditActivity activity;

        PlusClickListener(SaleProductEditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // There is no bound here. When stock checking applies, updateButtonStates disables
            // this button once the count reaches the stock.
            activity.countEdit.setText(StringUtils.formatNumber(StringUtils.toDouble(activity.countEdit.getText().toString()) + 1));
        }
    }

    /** The unit field: picks another unit of the product (request 1). */
    static class UnitClickListener implements View.OnClickListener {
        private final SaleProductEditActivity activity;

        UnitClickListener(SaleProductEditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent("com.obbedor.wise.seller.action.billProductUnitSelectActivity");
            // unitList carries any NearPrice values that handle merged in.
            intent.putExtra("UnitList", activity.unitList.toString());
            intent.putExtra("UnitId", activity.unitId);
            activity.startActivityForResult(intent, 1);
        }
    }

    /** The price button: picks one of the product's prices for this client (request 102). */
    static class PriceClickListener implements View.OnClickListener {
        private final SaleProductEditActivity activity;
        private final String contactName;

        PriceClickListener(SaleProductEditActivity activity, String contactName) {
            this.activity = activity;
            this.contactName = contactName;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent("com.obbedor.wise.seller.action.PriceSelectActivity");
            intent.putExtra("Type", "1");
            intent.putExtra("ContactName", contactName);
            intent.putExtra("ProductId", activity.productId);
            intent.putExtra("ProductUnit", activity.unitId);
            // The current priceType goes along as SeletcedId, and the picker answers with result
            // code 3 on request 102.
            intent.putExtra("SeletcedId", activity.priceType);
            activity.startActivityForResult(intent, 102);
        }
    }

    /** "当前售价低于最低销售价" OK: keeps the lower price and saves the line. */
    static class ConfirmPriceListener implements android.content.DialogInterface.OnClickListener {
        private final SaleProductEditActivity activity;
        private final double price;

        ConfirmPriceListener(SaleProductEditActivity activity, double price) {
            this.activity = activity;
            this.price = price;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            // checkSalePrice is switched off only for this nested save, so the second save skips
            // the lowest-price branch and stores salePrice, which is first set to the confirmed
            // price. The old value is restored afterwards.
            int check = checkSalePrice;
            checkSalePrice = 0;
            activity.salePrice = String.valueOf(price);
            activity.save();
            checkSalePrice = check;
        }
    }

    /** "取消": stays on the line to change the price. */
    static class CancelPriceListener implements android.content.DialogInterface.OnClickListener {
        CancelPriceListener(SaleProductEditActivity activity) {
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            // Only closes the dialog; nothing is saved, and the price stays in the field for
            // editing.
            dialog.dismiss();
        }
    }

    /**
     * Recomputes the line: total = count × price and tax = total × rate / 100; a total typed in
     * gives price = total / count. busy keeps the fields written here from recomputing again.
     */
    static class PriceTextWatcher implements FormEditText.TextChangeListener {
        /**
         * Static, so all watchers share it. While it is true, the price, total and tax-rate
         * watchers ignore the changes that recompute makes.
         */
        static boolean busy = false;
        private final SaleProductEditActivity activity;

        PriceTextWatcher(SaleProductEditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onTextChanged(String text) {
            if (busy)
                return;
            // salePrice tracks every typed price, and needPriceCheck requests the lowest-price
            // warning when focus leaves the field.
            activity.salePrice = text;
            activity.needPriceCheck = true;
            recompute(activity, true);
        }

        /**
         * With fromPrice true, the total becomes count × price, e.g. 3 × 2.5 = 7.5. Otherwise the
         * price becomes total / count, e.g. 10 / 4 = 2.5, which is skipped when the count is 0.
         * Either way the tax is then total × rate / 100, e.g. 7.5 × 13 / 100 = 0.975 before
         * formatAmount.
         */
        static void recompute(SaleProductEditActivity activity, boolean fromPrice) {
            // Set before any field is written, so those writes do not re-enter recompute through
            // the other watchers.
            busy = true;
            double count = StringUtils.toDouble(activity.countEdit.getText().toString());
            if (fromPrice) {
                activity.totalAmtEdit.setText(StringUtils.formatAmount("" + count * StringUtils.toDouble(activity.priceEdit.getText())));
            } else if (count != 0) {
                activity.salePrice = StringUtils.formatAmount("" + StringUtils.toDouble(activity.totalAmtEdit.getText()) / count);
                activity.priceEdit.setText(activity.salePrice);
            }
            double tax = StringUtils.toDouble(activity.totalAmtEdit.getText()) * StringUtils.toDouble(activity.taxRateEdit.getText()) / 100;
            activity.taxAmtEdit.setText(StringUtils.formatAmount("" + tax));
            busy = false;
        }
    }

    /** Leaving the price field warns when it is below the lowest sale price. */
    static class PriceFocusListener implements View.OnFocusChangeListener {
        private final SaleProductEditActivity activity;

        PriceFocusListener(SaleProductEditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The price is checked only when focus is lost after an edit.
            if (!hasFocus && activity.needPriceCheck)
                activity.checkLowerPrice();
        }
    }

    /** A new count: the total and tax follow, and the − / + buttons show what is allowed. */
    static class CountTextWatcher implements android.text.TextWatcher {
        private final SaleProductEditActivity activity;

        CountTextWatcher(SaleProductEditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(android.text.Editable s) {
            activity.saleCount = s.toString();
            // The count watcher is not guarded by busy, since recompute never writes the count.
            PriceTextWatcher.recompute(activity, true);
            activity.updateButtonStates();
        }
    }

    /** A total typed in: the price becomes total / count. */
    static class TotalAmtTextWatcher implements FormEditText.TextChangeListener {
        private final SaleProductEditActivity activity;

        TotalAmtTextWatcher(SaleProductEditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onTextChanged(String text) {
            // Ignores the total written by recompute itself, so only a total typed by the user
            // drives the price.
            if (!PriceTextWatcher.busy)
                PriceTextWatcher.recompute(activity, false);
        }
    }

    /** A new tax rate: the tax follows. */
    static class TaxRateTextWatcher implements FormEditText.TextChangeListener {
        private final SaleProductEditActivity activity;

        TaxRateTextWatcher(SaleProductEditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onTextChanged(String text) {
            // Uses the price branch, so the total is also recomputed as count × price before the
            // tax.
            if (!PriceTextWatcher.busy)
                PriceTextWatcher.recompute(activity, true);
        }
    }
}
