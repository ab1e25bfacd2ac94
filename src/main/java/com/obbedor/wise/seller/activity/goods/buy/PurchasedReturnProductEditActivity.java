/*
 * Lets the user edit one line of a purchase return (price, count, unit, tax rate and serial
 * numbers) and writes the result back into the shared PurchasedReturnAddActivity.productList at
 * the given position. onCreate calls initViews, which reads the line's current values from the
 * launching intent and asks BorrowInService for the product's details. When handle receives a
 * successful product query, bindProductInfo fills the screen, sets up the count controls and
 * attaches the listeners that keep total, tax amount and price in step. The unit and serial
 * pickers report back through onActivityResult. Serial numbers are tracked as snList against the
 * originalSnList copy taken on entry, which decides which ones go through
 * SaleAddActivity.removeSerialFromPool on delete, leave or save.
 */
package com.obbedor.wise.seller.activity.goods.buy;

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
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedReturnProductEditActivity extends BaseActivity implements ImageLoader.ImageLoadListener {
    private String tag = "PurchasedDetailProductActivity";
    BorrowInService goodsInfoRequest = null;
    private TitleBarView titleBar = null;
    String productId = "";
    String returnPrice = "";
    String returnCount = "";
    String taxRate = "";
    private String taxAmt = "";
    /**
     * Upper limit for the return count; set to Double.MAX_VALUE when the intent has no
     * NoReturnCount, so this limit then never blocks a count.
     */
    private double noReturnCount = 0;
    /**
     * Second limit used by the plus button and by saveReturnItem; when the intent has no
     * AlreadyIOCount it copies noReturnCount, and alreadyReturnCount stays 0.
     */
    private double alreadyIoCount = 0;
    private double alreadyReturnCount = 0;
    private String stockCount = "";
    int position = 0;
    private DropDownView unitDropDown = null;
    FormEditText priceEdit = null;
    EditText countEdit = null;
    FormEditText totalAmtEdit = null;
    FormEditText taxRateEdit = null;
    FormEditText taxAmtEdit = null;
    boolean snFlag = false;
    /**
     * Taken from the product's SN_MANAGE value; any nonzero value, with isOpenSn on, makes the
     * line serial-managed.
     */
    int snCount = 0;
    private Button shortButton = null;
    private Button plusButton = null;
    private Button mustAddSnButton = null;
    private String actionType="";
    String unitId = "";
    private String unitName = "";
    private String isDecimal = "";
    private String mainUnitName = "";
    String warehouseId = "";
    private String warehouseName = "";
    private String branchName = "";
    /**
     * Serials currently chosen for this line. It is null when the SNList extra is present but
     * empty or cannot be parsed, and an empty array when the extra is absent.
     */
    JSONArray snList = null;
    private double returnAmount = 0;
    /**
     * Entry-time copy of snList, compared against the current list by both release methods; it
     * stays null unless a non-empty SNList extra was parsed.
     */
    private JSONArray originalSnList = null;
    String priceType = "1";
    /**
     * Ratio of the chosen unit to the main unit as a string; stays "1" while the main unit is
     * selected.
     */
    String unitRatio = "1";
    /**
     * These flags mirror the plus and minus button backgrounds and are set together with each
     * background change.
     */
    boolean plusEnabled = true;
    boolean shortEnabled = true;
    private TextView stockCountView = null;
    private TextView costPriceView = null;
    String imageUrl = "";

    private void initViews() {
        // The cost price row is shown only to users with the VIEW_COST_PRICE permission.
        if(PermissionUtil.hasPermission(PermissionUtil.VIEW_COST_PRICE)){
            findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
        }
        goodsInfoRequest = new BorrowInService(this);

        titleBar = (TitleBarView) findViewById(R.id.titleBar);

        Intent intent = getIntent();
        productId = intent.getStringExtra("ProductId");
        returnCount = intent.getStringExtra("ReturnCount");
        returnPrice = intent.getStringExtra("ReturnPrice");
        taxRate = intent.getStringExtra("TaxRate");
        position = intent.getIntExtra("Position",0);
        actionType = intent.getStringExtra("ActionType");

        // Without a NoReturnCount extra the count has no practical upper bound from this limit.
        if(intent.hasExtra("NoReturnCount")){
            noReturnCount = StringUtils.toDouble(intent.getStringExtra("NoReturnCount"));
        }else{
            noReturnCount = Double.MAX_VALUE;
        }
        
        // AlreadyIOCount is read as a string but AlreadyReturnCount as a double extra. In the
        // fallback branch the stock-in check in saveReturnItem becomes count > noReturnCount - 0,
        // the same as the first limit.
        if(intent.hasExtra("AlreadyIOCount")){
        	alreadyIoCount = StringUtils.toDouble(intent.getStringExtra("AlreadyIOCount"));
        	alreadyReturnCount = intent.getDoubleExtra("AlreadyReturnCount",0);
        }else{
        	alreadyIoCount = noReturnCount;
        }

        unitId = intent.getStringExtra("UnitId");
        unitName = intent.getStringExtra("UnitName");
        isDecimal = intent.getStringExtra("IsDecimal");

        warehouseId = intent.getStringExtra("WarehouseId");
        warehouseName = intent.getStringExtra("WarehouseName");
        branchName = intent.getStringExtra("BranchName");
        priceType = intent.getStringExtra("PriceType");

        // Each parsed entry is copied into originalSnList so that later replacements of snList by
        // the serial picker can be compared with what the line had on entry. A parse failure
        // leaves both lists null.
        if(intent.hasExtra("SNList")){
            try {
                if(StringUtils.isNotEmpty(intent.getStringExtra("SNList")))
                    snList = new JSONArray(intent.getStringExtra("SNList"));

                if(snList != null){
                    originalSnList = new JSONArray();
                    for(int i=0;i<snList.length();i++){
                        originalSnList.put(snList.get(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            snList = new JSONArray();
        }

        // An empty tax rate is stored as "0" so that later conversions and the formatted rate
        // field get a number.
        if(StringUtils.isEmpty(taxRate))
            taxRate = "0";

        taxAmt = intent.getStringExtra("TaxAmt");

        unitDropDown = (DropDownView) findViewById(R.id.unitName);
        priceEdit = (FormEditText) findViewById(R.id.price);
        countEdit = (EditText) findViewById(R.id.count);
        totalAmtEdit = (FormEditText) findViewById(R.id.totalAmt);
        taxRateEdit = (FormEditText) findViewById(R.id.taxRate);
        taxAmtEdit = (FormEditText) findViewById(R.id.taxAmt);
        shortButton = (Button) findViewById(R.id.short_btn);
        plusButton = (Button) findViewById(R.id.plus_btn);
        mustAddSnButton = (Button) findViewById(R.id.must_add_sn_btn);

        // The tax-rate row, and later the tax-rate validation in saveReturnItem, apply only when
        // isOpenPurchaseTaxRate is 1.
        if(1 == isOpenPurchaseTaxRate){
            findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.ll_rate).setVisibility(View.GONE);

        // Product details come back through handle, which passes a successful ACTION_QUERY_PRODUCT
        // reply to bindProductInfo. The count controls, form values and text listeners are only
        // set up there.
        try {
            goodsInfoRequest.queryProductInfo(warehouseId,productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        titleBar.setTitle("退货商品");
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("退货信息");

        // Saving only does anything when actionType is EDIT_ACTION; see saveReturnItem.
        titleBar.setRightFirstButton(R.drawable.title_finish_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveReturnItem();
            }
        },"保存");

        // 删除商品按钮事件
        findViewById(R.id.delete_product).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the line is removed from the shared list at position. Either way,
                // the original serials still selected go through removeSerialFromPool before the
                // screen closes.
                if (actionType.equals(IntentActions.EDIT_ACTION)) {
                    PurchasedReturnAddActivity.productList.remove(position);
                }
                releaseSelectedSerials();
                finish();
            }
        });

        // Final so the click listener below can capture it.
        final String contactName = intent.getStringExtra("ContactName");

        LinearLayout btn = (LinearLayout) findViewById(R.id.btn);
        btn.setVisibility(View.VISIBLE);
        // Opens the purchase statistics screen filtered by this ProductId and closes this one
        // without saving the edits.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.putExtra("IsGoods",true);
                it.putExtra("Field","ProductId");
                it.putExtra("Value",productId);
                it.putExtra("ContactName",contactName);
                it.setAction(IntentActions.ACTION_BUY_PRODUCT_STATISTICS);
                startActivity(it);
                finish();
            }
        });

        // Tapping the product image also closes the screen without saving, after the same serial
        // handling as delete.
        findViewById(R.id.product_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseSelectedSerials();
                finish();
            }
        });
    }

    /**
     * Runs once the product query succeeds. It reads SN_MANAGE to pick between serial-driven and
     * manual counting, fills product name, form, attributes, stock and cost price from UnitList,
     * and writes the intent's price, count, total, tax rate and tax amount into the form. Only
     * then does it attach the text listeners. Any missing required key (product name, form, stock
     * count, UnitList) throws JSONException, which is printed and leaves the rest of the screen
     * unfilled.
     */
    private void bindProductInfo(ServerResponse response) {
        JSONObject data = null;
        try {
            data = response.getResult().getJSONObject("Data");

            // If SN_MANAGE is absent, snCount stays 0 and the product is handled as not
            // serial-managed.
            if(data.has(BorrowKeys.SN_MANAGE))
                snCount = data.getInt(BorrowKeys.SN_MANAGE);

            if(snCount != 0 && isOpenSn){
                findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
            }

            // For a serial-managed product with serials on and IsOpenIO 0, the count can only come
            // from chosen serials. The plus and minus buttons are hidden, the count field is
            // disabled, and the serial picker button takes their place.
            if(snCount != 0 && isOpenSn && 0 == BaseActivity.IsOpenIO){
                shortButton.setVisibility(View.GONE);
                plusButton.setVisibility(View.GONE);
                mustAddSnButton.setVisibility(View.VISIBLE);
                countEdit.setEnabled(false);
                mustAddSnButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent();
                        it.putExtra("ProductId", productId);
                        it.setAction(IntentActions.SELECT_SN);
                        it.putExtra("classType", "addBuyReturn");
                        // Runs before the picker starts, so the original serials still held by
                        // this line go through removeSerialFromPool each time the picker is
                        // opened.
                        releaseSelectedSerials();
                        it.putExtra("ReturnCount", 0);
                        it.putExtra("SNList", snList == null ? "" : snList.toString());

                        it.putExtra("BuyDetailId", getIntent().getStringExtra("BuyDetailId"));
                        it.putExtra("WarehouseId", warehouseId);
                        it.putExtra("AddControl", false);
                        // The picked list comes back under request code 2, where the count is set
                        // to the number of serials.
                        startActivityForResult(it,2);
                    }
                });
            }else{
                shortButton.setVisibility(View.VISIBLE);
                plusButton.setVisibility(View.VISIBLE);
                mustAddSnButton.setVisibility(View.GONE);
                countEdit.setEnabled(true);
                shortButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Minus lowers the count by one. Landing exactly on 1 greys out minus, and
                        // any other result re-enables plus. For example, 3 becomes 2 with plus
                        // enabled, and 2 becomes 1 with minus greyed.
                        double countDouble = StringUtils.toDouble(countEdit.getText().toString());
                        countDouble--;
                        if(countDouble == 1){
                            shortButton.setBackgroundResource(R.drawable.short_btn_false);
                            shortEnabled = false;
                        }else{
                            plusButton.setBackgroundResource(R.drawable.plus_btn_true);
                            plusEnabled = true;
                        }

                        // Decimal units keep the formatted fraction; other units are shown
                        // truncated to a whole number.
                        if("1".equals(isDecimal))
                            countEdit.setText(StringUtils.formatDecimal(countDouble));
                        else
                            countEdit.setText((int)countDouble+"");
                    }
                });

                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        double countDouble = StringUtils.toDouble(countEdit.getText().toString());
                        // The check uses the count after the step and needs at least 1 left under
                        // both limits. With noReturnCount 5 and count 3, 5 - 4 = 1 passes and the
                        // count becomes 4. From 4, 5 - 5 = 0 is below 1, so plus greys out and the
                        // count stays 4.
                        if(StringUtils.subtract(noReturnCount,countDouble + 1) < 1 || StringUtils.subtract(alreadyIoCount,countDouble + 1) < 1 ){
                            plusButton.setBackgroundResource(R.drawable.plus_btn_false);
                            plusEnabled = false;
                        }
                        else{
                            countDouble++;
                            countEdit.setText((int)countDouble+"");
                            shortButton.setBackgroundResource(R.drawable.short_btn_true);
                            shortEnabled = true;
                        }
                    }
                });
            }
            stockCountView = (TextView) findViewById(R.id.product_stockCount);
            costPriceView = (TextView) findViewById(R.id.cost_price);
            String productName = data.getString(BorrowKeys.PRODUCT_NAME);
            ((TextView) findViewById(R.id.product_name)).setText(productName);

            String productForm = data.getString(BorrowKeys.PRODUCT_FORM);
            ((TextView) findViewById(R.id.product_form)).setText(StringUtils.toDisplayText(productForm));
            // Version type 2 hides the attribute row entirely; otherwise a missing attribute shows
            // as the display text for an empty value.
            if(PermissionUtil.getVersionType() == 2){
                findViewById(R.id.attribute_ll).setVisibility(View.GONE);
            }else{
                findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
                String attribute = "";
                if (data.has(BorrowKeys.PRODUCT_ATTRIBUTE))
                    attribute = PermissionUtil.formatAttribute(data.getString(BorrowKeys.PRODUCT_ATTRIBUTE));
                ((TextView) findViewById(R.id.attribute)).setText(StringUtils.toDisplayText(attribute));
            }


            stockCount = data.getString(BorrowKeys.STOCK_COUNT);

            // The first loop finds the main unit (IsMainUnit 1) and stops at the first match,
            // taking its name, id and buy price. These stay empty if no unit is marked main.
            final JSONArray jsonArray = data.getJSONArray("UnitList");
            int jsonArrayLen = jsonArray.length();
            String buyPrice = "";
            String mainUnitStr = "";
            for (int i = 0; i < jsonArrayLen; i++) {
                if (jsonArray.getJSONObject(i).getInt("IsMainUnit") == 1) {
                    mainUnitName = jsonArray.getJSONObject(i).getString("UnitName");
                    mainUnitStr = jsonArray.getJSONObject(i).getString("UnitId");
                    buyPrice = jsonArray.getJSONObject(i).getString("BuyPrice");
                    break;
                }
            }

            int length = jsonArray.length();
            for(int i = 0;i< length;i++){
                // The second loop only matches when the line's unitId is an auxiliary unit. It
                // then takes that unit's ratio, shows stock split into that unit, and shows the
                // cost price per that unit. For a main-unit line nothing matches and unitRatio
                // keeps "1".
                if (jsonArray.getJSONObject(i).getString("UnitId").equals(unitId) && jsonArray.getJSONObject(i).getInt("IsMainUnit") == 0) {
                    unitRatio = jsonArray.getJSONObject(i).getString("UnitRatio");
                    showStockInUnits(unitRatio,unitName);
                    costPriceView.setText(StringUtils.formatPrice(jsonArray.getJSONObject(i).getString("BuyPrice")) + "/"+unitName);
                    break;
                }
            }

            // A main-unit line shows the raw stock (formatted as a decimal for decimal units) and
            // the main unit's buy price.
            if (mainUnitStr.equals(unitId)) {
                if("1".equals(isDecimal)){
                    stockCountView.setText(StringUtils.formatDecimal(StringUtils.toDouble(stockCount))+mainUnitName);
                }else{
                    stockCountView.setText(stockCount + mainUnitName);
                }
                costPriceView.setText(StringUtils.formatPrice(buyPrice)+"/"+mainUnitName);
            }

            unitDropDown.setText(unitName);
            // The unit is locked when the product has one unit or when the line comes from a
            // purchase detail (non-empty BuyDetailId). Otherwise tapping opens the unit picker
            // with request code 1.
            if (jsonArray.length() == 1|| StringUtils.isNotEmpty(getIntent().getStringExtra("BuyDetailId"))) {
                unitDropDown.setDisable(false);
            } else {
                unitDropDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view){
                        Intent intent2 = new Intent();
                        intent2.putExtra("UnitArrayStr",jsonArray.toString());
                        intent2.setAction(IntentActions.BILL_PRODUCT_UNIT_SELECT).putExtra("UnitList", jsonArray.toString()).putExtra("UnitId", unitId);
                        intent2.putExtra("CurrentUnitId",unitId);
                        startActivityForResult(intent2,1);
                    }
                });
            }

            priceEdit.setText(StringUtils.formatAmount(returnPrice));

            // Serial-managed lines show the count as a whole number; decimal units use decimal
            // formatting and others count formatting.
            if(snCount != 0 && isOpenSn)
                countEdit.setText(""+StringUtils.toInt(returnCount));
            else if("1".equals(isDecimal))
                countEdit.setText(StringUtils.formatDecimal(StringUtils.toDouble(returnCount)));
            else
                countEdit.setText(StringUtils.formatCount(StringUtils.toDouble(returnCount)));

            // Initial total is count times price, for example 3 × 12.5 = 37.5 before formatting.
            // The tax amount comes from the intent and is not recomputed here.
            totalAmtEdit.setText(StringUtils.formatAmount(""+StringUtils.toDouble(returnCount)*StringUtils.toDouble(returnPrice)));
            taxRateEdit.setText(StringUtils.formatRate(taxRate));
            taxAmtEdit.setText(StringUtils.formatAmount(taxAmt));

            if(data.has(BorrowKeys.PRODUCT_IMAGE))
                imageUrl = data.getString(BorrowKeys.PRODUCT_IMAGE);

            ImageView imgv = (ImageView) findViewById(R.id.product_image);
            if(StringUtils.isNotEmpty(imageUrl)){
                ImageLoader imageLoader = new ImageLoader(this);
                Drawable img = imageLoader.loadImage(imgv,imageUrl,this,false);
                if(img != null)
                    imgv.setImageDrawable(img);
            }


            // Listeners are attached only after the form has been filled. The setText calls above
            // therefore run before any listener exists, so the intent's tax amount and price are
            // not recalculated on entry.
            updateButtonStates();
            bindTextListeners();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows stock as whole selected units plus a remainder in the main unit. With stock 25 and
     * ratio 12: 25 / 12 = 2, and 25 - 24 = 1 is left, so the text is 2 plus the unit, then 1
     * plus the main unit.
     */
    private void showStockInUnits(String unitRatio, String unitName) {
        // A ratio of 0 skips the division, which would otherwise throw on integer division by
        // zero. The whole stock then stays in s and the remainder works out as the full stock
        // again.
        int iUnitRatio = StringUtils.toInt(unitRatio);
        int s = StringUtils.toInt(stockCount);
        double stockCountP = StringUtils.toDouble(stockCount);
        if(0 != iUnitRatio)
            s = s / iUnitRatio;
        // The remainder is computed from the double stock, so any fraction the integer conversion
        // dropped ends up in the main-unit part of the text.
        double tempt = stockCountP - iUnitRatio * s;
        if(0 < tempt)
            stockCountView.setText(s + unitName + StringUtils.formatNumber(tempt) + mainUnitName);
        else {
            if("1".equals(isDecimal))
                stockCountView.setText(s + unitName);
            else
                stockCountView.setText(s + unitName);
        }
    }

    /**
     * Appends each serial object of the given list to the list stored under productId in allSnMap,
     * creating that list when the key is absent. Nothing happens for a null or empty list or when
     * allSnMap is null, and an entry that is not a JSON object is skipped.
     */
    private void cacheSnList(JSONArray snList) {
        // 缓存每个商品的序列号与id
        if(snList == null || snList.length() == 0){
            return;
        }
        if(allSnMap == null)
            return;

        if(allSnMap.containsKey(productId)){
            List<JSONObject> list = allSnMap.get(productId);

            for(int i=0;i<snList.length();i++){
                try {
                    list.add(snList.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            allSnMap.put(productId,list);
        }
        else{
            List<JSONObject> list = new ArrayList<JSONObject>();
            for(int i=0;i<snList.length();i++){
                try {
                    list.add(snList.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            allSnMap.put(productId,list);
        }
    }

    /**
     * Acts only when actionType is EDIT_ACTION. It copies the form into the fields, validates
     * required price, count, total and, when enabled, tax rate, then checks the count rules in
     * order. On success it overwrites the productList entry at position and closes. Any failed
     * check shows an alert and leaves the screen open.
     */
    final void saveReturnItem(){
        try {
            if (actionType.equals(IntentActions.EDIT_ACTION)) {
                JSONArray checkList = new JSONArray();

                returnPrice = priceEdit.getText().toString();
                returnCount = countEdit.getText().toString();
                taxRate = taxRateEdit.getText().toString();
                // The field types passed to FieldValidator pick its checks for each value.
                taxAmt = taxAmtEdit.getText();
                checkList.put(new JSONObject().put(FieldValidator.FIELD_NAME, "单价")
                        .put(FieldValidator.IS_REQUIRED,true)
                        .put(FieldValidator.FIELD_VALUE,returnPrice)
                        .put(FieldValidator.FIELD_TYPE, 4));

                checkList.put(new JSONObject().put(FieldValidator.FIELD_NAME, "数量")
                        .put(FieldValidator.IS_REQUIRED,true)
                        .put(FieldValidator.FIELD_VALUE,returnCount)
                        .put(FieldValidator.FIELD_TYPE, 16));

                checkList.put(new JSONObject().put(FieldValidator.FIELD_NAME, "总金额")
                        .put(FieldValidator.IS_REQUIRED,true)
                        .put(FieldValidator.FIELD_VALUE,totalAmtEdit.getText())
                        .put(FieldValidator.FIELD_TYPE, 4));

                if(1 == isOpenPurchaseTaxRate){
                    checkList.put(new JSONObject().put(FieldValidator.FIELD_NAME,"税率")
                            .put(FieldValidator.IS_REQUIRED,true)
                            .put(FieldValidator.FIELD_VALUE, taxRate)
                            .put(FieldValidator.FIELD_TYPE,15));
                }

                JSONObject checkResult = FieldValidator.validate(checkList);
                if (!checkResult.getBoolean(FieldValidator.IS_VALID)) {
                    alert(checkResult.getString(FieldValidator.MESSAGE));
                } else {
                     // Count rules, first failure wins: above 0, at most noReturnCount, at most
                     // alreadyIoCount - alreadyReturnCount, and whole when isDecimal is "0". For
                     // example, with 10 stocked in and 4 already returned, at most 6 may be
                     // returned.
                     if (StringUtils.toDouble(returnCount) <= 0) {
                        alert("退货数量必须大于0。");
                    } else if (StringUtils.toDouble(returnCount) > this.noReturnCount) {
                    	alert("退货数量不能大于未退货数量。");
                    } else if(StringUtils.toDouble(returnCount) > alreadyIoCount - alreadyReturnCount){
                    	alert("退货数量不能大于已入库数量。");
                    }
                     else if ("0".equals(isDecimal) && !DateUtil.isInteger(returnCount)) {
                        alert("单位为 "+unitName+" 时，商品数量不能为小数。");
                    } else {
                        PurchasedReturnAddActivity.productList.get(position).put("TaxRate",taxRate);
                        PurchasedReturnAddActivity.productList.get(position).put("TaxAmt",taxAmt);
                        // After-tax amount is the total plus the tax amount; a total of 100 with
                        // tax 13 gives 113.
                        PurchasedReturnAddActivity.productList.get(position).put("AfterTaxAmt",StringUtils.toDouble(""+(StringUtils.toDouble(totalAmtEdit.getText())+StringUtils.toDouble(taxAmt))));
                        PurchasedReturnAddActivity.productList.get(position).put("ProductUnitName", unitName);
                        PurchasedReturnAddActivity.productList.get(position).put("ProductUnit", unitId);
                        PurchasedReturnAddActivity.productList.get(position).put("IsDecimal",isDecimal);
                        PurchasedReturnAddActivity.productList.get(position).put("ReturnAmt",totalAmtEdit.getText());
                        PurchasedReturnAddActivity.productList.get(position).put("ReturnPrice",returnPrice);
                        PurchasedReturnAddActivity.productList.get(position).put("ReturnCount",returnCount);
                        PurchasedReturnAddActivity.productList.get(position).put("PriceType",priceType);
                        PurchasedReturnAddActivity.productList.get(position).put("UnitRatio",unitRatio);

                        // For serial-driven lines the saved count is replaced by the number of
                        // chosen serials. Original serials no longer chosen go through
                        // removeSerialFromPool, then the current list is added to allSnMap.
                        if(isOpenSn && snCount != 0 && 0 == BaseActivity.IsOpenIO){
                            PurchasedReturnAddActivity.productList.get(position).put("SNList",snList);
                            PurchasedReturnAddActivity.productList.get(position).put("ReturnCount", ""+snList.length());

                            releaseUnselectedSerials();
                            cacheSnList(snList);
                        }

                        finish();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each original serial, removeSerialFromPool is called when its SerialId is not in the
     * current snList. Every original qualifies when snList is null. Nothing happens when
     * originalSnList is null.
     */
    private void releaseUnselectedSerials() {
        if(originalSnList != null){
            for(int i=0;i<originalSnList.length();i++){
                try {
                    String id = originalSnList.getJSONObject(i).getString("SerialId");

                    // In this method "found" ends true only when the id is absent from snList.
                    boolean found = true;
                    if(snList != null){
                        for(int j=0;j<snList.length();j++){
                            String id2 = snList.getJSONObject(j).getString("SerialId");
                            if(id2.equals(id)){
                                found = false;
                                break;
                            }
                        }
                    }
                    if(found){
                        //将原来被选择但当前没有被选择的释放出来
                        SaleAddActivity.removeSerialFromPool(productId,id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

     /**
      * The reverse of releaseUnselectedSerials: only original serials whose SerialId is still in
      * snList go through removeSerialFromPool, so nothing happens when snList is null. An entry
      * without a SerialId is skipped with its exception printed.
      */
     final void releaseSelectedSerials() {
        if(originalSnList != null){
            for(int i=0;i<originalSnList.length();i++){
                try {
                    String id = originalSnList.getJSONObject(i).getString("SerialId");

                    boolean found = false;
                    if(snList != null){
                        for(int j=0;j<snList.length();j++){
                            String id2 = snList.getJSONObject(j).getString("SerialId");
                            if(id2.equals(id)){
                                found = true;
                                break;
                            }
                        }
                    }
                    if(found){
                        //将原来被选择且当前仍被选择的释放出来
                        SaleAddActivity.removeSerialFromPool(productId,id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

     /**
      * Sets both buttons from the current count. Minus is off at 1 or below. Plus is off when
      * either limit minus the count is below 1. With noReturnCount 5 and alreadyIoCount 8, a count
      * of 4 leaves plus on (5 - 4 = 1), while a count of 5 turns it off (5 - 5 = 0).
      */
     final void updateButtonStates() {
        double countDouble = StringUtils.toDouble(countEdit.getText().toString());
        if(countDouble <=1){
            shortButton.setBackgroundResource(R.drawable.short_btn_false);
            shortEnabled = false;
        }else{
            shortEnabled = true;
            shortButton.setBackgroundResource(R.drawable.short_btn_true);
        }

        double afterCount = StringUtils.subtract(noReturnCount,countDouble);
        double alreafyCount = StringUtils.subtract(alreadyIoCount, countDouble);
        if( afterCount < 1 || alreafyCount<1){
            plusButton.setBackgroundResource(R.drawable.plus_btn_false);
            plusEnabled = false;
        }else{
            plusButton.setBackgroundResource(R.drawable.plus_btn_true);
            plusEnabled = true;
        }

    }

    /**
     * Price and count edits recompute the total as price times count. A total change recomputes
     * the tax amount, and a tax-rate edit recomputes tax amount and price from the current total.
     */
    private void bindTextListeners() {
        priceEdit.setOnTextChangedListener(new FormEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(TextView v, String text) {
                 // An empty price counts as 0, giving a total of 0.
                 if (StringUtils.isEmpty(text))
                    text = "0";

                double price = StringUtils.toDouble(text);
                double count = StringUtils.toDouble(countEdit.getText().toString());
                double totalAmt = StringUtils.toDouble(""+price * count);
                totalAmtEdit.setText(StringUtils.formatAmount(""+totalAmt));
            }

        });

        // This is a standard TextWatcher, so setText from the plus, minus and serial-picker paths
        // also reaches it and refreshes the total.
        countEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // An empty count counts as 0. For decimal units plus is also greyed when either
                // limit is below 2, for example noReturnCount 1.5 gives 1.5 - 1 = 0.5.
                if(StringUtils.isEmpty(text)){
                    text = "0";
                    if("1".equals(isDecimal)){// 如果是小数单位
                        if(StringUtils.subtract(noReturnCount,1)<1|| StringUtils.subtract(alreadyIoCount, 1)<1){
                            plusButton.setBackgroundResource(R.drawable.plus_btn_false);
                            plusEnabled = false;
                        }
                    }
                }

                double self = StringUtils.toDouble(text);

                double price = StringUtils.toDouble(priceEdit.getText().toString());
                double totalAmt = StringUtils.toDouble(""+(self) * price);
                totalAmtEdit.setText(StringUtils.formatAmount(""+totalAmt));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        totalAmtEdit.setOnTextChangedListener(new FormEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(TextView v, String text) {
                if (!StringUtils.isEmpty(text)) {
                    double amt = StringUtils.toDouble(text);
                    // Uses the taxRate field, which holds the intent's rate until saveReturnItem
                    // copies the edited one in, not the rate currently typed.
                    double tmpTaxAmt = StringUtils.calcTaxAmount(amt,(100 + StringUtils.toDouble(taxRate)),(StringUtils.toDouble(taxRate)));
                    taxAmt = StringUtils.formatAmount(""+tmpTaxAmt);
                    taxAmtEdit.setText(taxAmt);

                }
            }
        });

        taxRateEdit.setOnTextChangedListener(new FormEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(TextView v, String txt) {
                if(StringUtils.isEmpty(txt))
                    txt = "0";
                // This local int shadows the field and is used only for the over-100 alert. The
                // calculation below uses the typed text as a double.
                int taxRate = StringUtils.toInt(txt);
                double amt = StringUtils.toDouble(totalAmtEdit.getText().toString());
                double taxAmtTemp = StringUtils.calcTaxAmount(amt,(100 + StringUtils.toDouble(txt)),(StringUtils.toDouble(txt)));
                // Uses the returnCount field, which holds the intent's count or the last saved
                // count rather than the count field's live text.
                double price = StringUtils.divide(StringUtils.toDouble(returnCount),amt - taxAmtTemp);

                priceEdit.setText(StringUtils.formatAmount(""+price));
                taxAmt = StringUtils.formatAmount(""+taxAmtTemp);
                taxAmtEdit.setText(taxAmt);

                // The alert comes after price and tax amount have already been updated from the
                // over-limit rate.
                if(taxRate > 100){
                    alert("税率不能大于100。");
                }
            }

        });
    }

    @Override
    public void onImageLoaded(ImageView imageView, Drawable drawable, String imageUrl) {
        if(drawable != null)
            imageView.setImageDrawable(drawable);
    }

    /**
     * Only ServerResponse objects are handled. A successful product query goes to bindProductInfo,
     * other successful actions are ignored, and a failure shows the server message as a dialog.
     */
    @Override
    public void handle(Object resObj, MessageType msgType) {
        try {
            if (resObj instanceof ServerResponse) {
                ServerResponse serverResponse = (ServerResponse) resObj;

                if(serverResponse.getResult().getBoolean(ServerResponse.IS_SUCCESS)){
                    if (BorrowInService.ACTION_QUERY_PRODUCT
                            .equals(serverResponse.getAction())) {
                        //查询请求成功
                        bindProductInfo(serverResponse);
                    }
                }else{
                    sendMessageToActivity(serverResponse.getResult().getString(
                            ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent it) {
        // A null result intent is ignored for every request code.
        if(it != null){
            // Request code 1 is the unit picker. Unit id, name and decimal flag are replaced. The
            // price is reset to the unit's buy price only for users allowed to see cost prices,
            // and the stock display follows the unit kind.
            if(1==requestCode){
                unitId = it.getStringExtra("UnitId");
                unitName = it.getStringExtra("UnitName");
                isDecimal = it.getStringExtra("IsDecimal");

                String buyPrice = it.getStringExtra("BuyPrice");
                if(PermissionUtil.hasPermission(PermissionUtil.VIEW_COST_PRICE)){
                    priceEdit.setText(StringUtils.formatAmount(buyPrice));
                }

                unitDropDown.setTextValue(unitName,true);
                costPriceView.setText(StringUtils.formatPrice(buyPrice) + "/" + unitName);

                //当是辅助单位的时候
                if(!"1".equals(it.getStringExtra("IsMainUnit"))){
                    unitRatio = it.getStringExtra("UnitRatio");
                    showStockInUnits(unitRatio,unitName);
                }else{ //当是主单位的时候
                    unitRatio = "1";
                    // For the main unit the raw stock string is shown, without the decimal
                    // formatting used in bindProductInfo.
                    stockCountView.setText(stockCount + unitName);
                }


            }else if(requestCode==2){
                if(it == null){
                    return;
                }
                if(it.hasExtra("SNList")){
                    String snListStr = it.getStringExtra("SNList");

                    try {
                        snList = new JSONArray(snListStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(snList != null)
                        countEdit.setText(snList.length()+"");
                }
            } else if(requestCode == 102 && resultCode == 3){
                priceType = it.getStringExtra("SeletcedId");
                String priceTemp = it.getStringExtra("Price");
                FormEditText price = (FormEditText) findViewById(R.id.price);
                price.setText(priceTemp);
            }

        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchased_return_product_edit);
        initViews();
    }
}
