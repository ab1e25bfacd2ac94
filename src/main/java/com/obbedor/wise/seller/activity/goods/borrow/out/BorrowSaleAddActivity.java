/*
 * Turns lent-out goods into a sale: the screen is built only after the account-set state arrives,
 * and the save itself runs after a second state check. onCreate asks for the state, handle
 * dispatches each server reply by its action name, and onSobStateResult either builds the form
 * through initView or sends the sale. The row list is first drawn when the serial-number setting
 * reaches handle, directly when it is off or after the lent serial numbers are fetched when it is
 * on. A row's own 确定 button copies its fields into activity fields, validateAndSave checks them
 * and writes them into BorrowListData, and refreshList recomputes the totals and redraws every
 * row. Header sums are kept in step by text watchers that share the isCalculating flag, and picked
 * serial numbers live in the static serialNoList until clearAndExit resets it.
 */
package com.obbedor.wise.seller.activity.goods.borrow.out;

import com.obbedor.app.core.common.IntentActions;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FromDataPicker;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.CommonFieldKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.adapter.SaleKeys;
import com.obbedor.wise.seller.service.AccountSelectRequest;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 借出转销售单保存界面
 */
public class BorrowSaleAddActivity extends BaseActivity implements android.view.View.OnClickListener{	

	private String activityName = "SaleAddActivity";
	/**
	 * Created in onCreate, before any query is sent; the sale info request, the lent serial number
	 * list and the final saveSale all go through it.
	 */
	BorrowInService saleService = null;
	AccountSelectRequest storageService = null;
	/**
	 * Read from the intent in initView; at save time it is written into every line as LendId.
	 */
	private String borrowId = "";
	/**
	 * Shown in the clientId field, and the save sends that field's text rather than this value.
	 */
	private String clientId = "";
	/**
	 * Only shown in the export_warehouse field.
	 */
	private String warehouseName = "";
	String sourceNo = "";
	/**
	 * Passed to queryBorrowSaleSnList when the serial-number setting is on.
	 */
	private String sourceId = "";
	/**
	 * JSON objects with ProductId, BusiDetailId and SerialId; filled from the lent serial number
	 * reply, rebuilt by checkSerialCount and split per line at save time. Being static it outlives
	 * one screen, and only clearAndExit sets it back to null.
	 */
	public static JSONArray serialNoList = null;	
	/**
	 * Set to the row whose serial numbers are being picked.
	 */
	public static int listIndex=0;
	/**
	 * onRestart applies perSelectedSerialIds to the count field only while this is true, and then
	 * clears it.
	 */
	public static boolean needRefreshSerial = false;	 
	/**
	 * Picks how onSobStateResult treats a state reply: true means send the sale, false means first
	 * setup. Once the save button sets it, nothing here resets it.
	 */
	boolean isSaveClicked = false;
	/**
	 * Found in initView; the recalculation methods read and write it, so they must not run before
	 * initView.
	 */
	FormEditText shouldPayField = null;
	FormEditText otherAmtField = null;
	/**
	 * Despite its name, it maps each row's BORROWED_PRODUCT_ID to its unreturned count as a
	 * Double; validateAndSave looks it up by productId.
	 */
	Map priceMap =new HashMap();
	/**
	 * Starts as defaultSaleTaxRate when sale tax is on, is forced to "0" by buildItemList when it
	 * is off, and is overwritten from the row's tax field by the 确定 button.
	 */
	String taxRate = "";
	/**
	 * Sum over rows of amount × (1 + rate / 100), set by computeTotals; with sale tax on it is the
	 * base for the amount due.
	 */
	String totalAfterTax = "";
	boolean isEditable = true;
	/**
	 * Both values are copied from the row's fields by the 确定 button and stored into the row map by
	 * updateBorrowItem. buildItemList also overwrites lastAfterTaxAmt row by row, so after a
	 * redraw it holds the last row's figure.
	 */
	String lastAfterTaxAmt = "";
	String lastTaxAmt = "";
	
	/**
	 * Pre-tax sum of all row amounts, set by computeTotals; it is the base of the discount
	 * calculations.
	 */
	private String totalSaleAmt = "";
	int snType = 0;//0：纯商品    1：序列号商品 启用必填 2：序列号商品 启用 选填
	int listPosition = 0;//当前商品列表位置
	/**
	 * Holds the row views in the same order as BorrowListData, so index i of both lists is the
	 * same product. Every per-row helper looks its view up here by position.
	 */
	List itemViews = null;//保存当前商品列表
	boolean isCalculating = true;//为false时表示正在计算折扣、优惠金额等，防止重复触发
	/**
	 * At most one row is expanded at a time; toggleMoreInfo keeps this pointing at it, or null
	 * when none is.
	 */
	View expandedItemView = null;//当前展开的商品列表
	String busiDetailId = "";//当前要修改的商品列表的选择序列号BusiDetailId
	String quantity = "";//当前商品列表要修改的数量
	String price = "";//当前商品列表要修改的单价
	String productId = "";//当前商品列表的商品ID
	String remark = "";
	String lowestPrice = "";//当前商品最低销售价
	String borrowedProductId = "";
	
	
	/**
	 * Runs when the account-set state allows work, called from onSobStateResult or on the
	 * ACTION_INIT_PAGE reply, not from onCreate. The row list itself is first drawn when the
	 * serial-number setting reaches handle.
	 */
	final void initView() {
		
		// getStringExtra gives null for any extra the caller did not set.
		borrowId = getIntent().getStringExtra(BorrowKeys.BORROW_ID);
		clientId = getIntent().getStringExtra(BorrowKeys.CLIENT_ID);
		sourceNo = getIntent().getStringExtra(BorrowKeys.SOURCE_NO);
		warehouseName = getIntent().getStringExtra(BorrowKeys.WAREHOUSE_NAME);
		sourceId = getIntent().getStringExtra(BorrowKeys.SOURCE_ID);
		
		otherAmtField = (FormEditText)findViewById(R.id.otherAmt);
		shouldPayField = (FormEditText)findViewById(R.id.shouldPayAmt);
		
		// Every row needs both keys: a missing value fails on toString, and a non-numeric count
		// makes parseDouble throw. Example: a row with unreturned count "5" stores 5.0 under its
		// borrowed product id, the ceiling validateAndSave checks.
		int count = BorrowListData.size();
		for(int i = 0;i < count;i++){
			Map map = BorrowListData.get(i);
			String sId = map.get(BorrowKeys.BORROWED_PRODUCT_ID).toString();
			double unreturnedCount = Double.parseDouble(map.get(BorrowKeys.UNRETURNED_COUNT).toString());
			priceMap.put(sId, unreturnedCount);
		}
		
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("借出转销售");
		
		// Its reply, handled in handle under ACT_Config_Sn, sets isOpenSn and leads to the first
		// drawing of the rows.
		queryIsOpenSn();
	 	
		Button btnSave = (Button)findViewById(R.id.btnSave);
		Button btnCancel = (Button)findViewById(R.id.btnCancel); 
	    btnSave.setOnClickListener(this); 
	    btnCancel.setOnClickListener(this);	    
	    // Goes through onKeyDown, so the title-bar arrow asks the same leave question as the
	    // hardware back key.
	    titleBar.backLayout.setOnClickListener(new BackClickListener(this));
	    
	    // The rate and amount watchers call into each other's recalculation, and isCalculating
	    // stops that loop; the focus listeners set the flag back to true whenever either field
	    // gains or loses focus.
	    FormEditText discountRate = (FormEditText)findViewById(R.id.discountRate); 
	    FormEditText disCountAmt = (FormEditText)findViewById(R.id.disCountAmt); 
	    FormEditText receAmt = (FormEditText)findViewById(R.id.receAmt);
	    DiscountFocusListener discountFocusListener = new DiscountFocusListener(this,discountRate); 
	    AmountFocusListener amountFocusListener = new AmountFocusListener(this); 
	    // Any change to the other costs recomputes all totals through computeTotals.
	    otherAmtField.addTextWatcher(new OtherAmtWatcher(this,receAmt));
	    discountRate.setOnFocusChangeListener(discountFocusListener);
	    discountRate.addTextWatcher(new DiscountWatcher(this,discountRate));
	    disCountAmt.setOnFocusChangeListener(amountFocusListener);
	    disCountAmt.addTextWatcher(new AmountWatcher(this,discountRate));
	    
		// Fills today's date and asks the sale service for the header data with the current user's
		// id and name.
		loadSaleHeader();
		
		String createuser = AppSession.getInstance().getUserDisplayName();
		((FormEditText)findViewById(R.id.createUser)).setText(createuser);
		((FormEditText)findViewById(R.id.createTime)).setText(DateUtil.getCurrentDateTime());
		((FormEditText)findViewById(R.id.export_warehouse)).setText(warehouseName);
		((FormEditText)findViewById(R.id.clientId)).setText(clientId);
		
		Button moreBtn = (Button)findViewById(R.id.more_btn);
		moreBtn.setOnClickListener(this);
		
		// When sale tax is off, the rate is left as is here and buildItemList later sets it to
		// "0".
		if(isOpenSaleTaxRate == 1){
			taxRate = defaultSaleTaxRate;
		}
	}
	
	/**
	 * 根据折扣率计算优惠金额和应收金额
	 */
	final void recalcByDiscountRate(){
		// Returns at once while another recalculation is writing into the fields.
		if(!isCalculating){
			return;
		}
		
		// Cleared before the writes below so that the AmountWatcher fired by setting disCountAmt
		// does not run recalcByReceAmt. If anything throws before the flag is restored, only the
		// focus listeners set it back.
		isCalculating = false;
		FormEditText discountRate = (FormEditText)findViewById(R.id.discountRate); 
		FormEditText disCountAmt = (FormEditText)findViewById(R.id.disCountAmt); 
		FormEditText receAmt = (FormEditText)findViewById(R.id.receAmt);
		String discountRateTemp = discountRate.getText();
		double rate = StringUtils.toDouble(discountRateTemp);
		// The rate is a percentage of the pre-tax total. Example: rate 90 and total 200 give
		// 180.00 in disCountAmt.
		double discountsaleAmt = rate * StringUtils.toDouble(totalSaleAmt) / 100;
		
		String discountAmt = StringUtils.formatAmount(discountsaleAmt);
		disCountAmt.setText(discountAmt); 
		double shouldAmt = 0;
		// With tax on the base is the after-tax total. Example: rate 90, after-tax 226 and other
		// costs 10 give 0.9 × 226 + 10 = 213.40; with tax off and total 200 it gives 190.00.
		if(isOpenSaleTaxRate == 1)
		{
			shouldAmt = rate * StringUtils.toDouble(totalAfterTax) / 100 + StringUtils.toDouble(otherAmtField.getText());
		}else{
			shouldAmt = rate * StringUtils.toDouble(totalSaleAmt) / 100 + StringUtils.toDouble(otherAmtField.getText());
		}
		
		String shouldPayAmt = StringUtils.formatAmount(shouldAmt);
		shouldPayField.setText(shouldPayAmt);
		// The received amount is reset to the amount due on every recalculation, overwriting any
		// hand edit.
		receAmt.setText(shouldPayAmt);
		
		// The tax sum depends on the rate, so it is refreshed here as well.
		updateRateAmt();
		isCalculating = true;
	}	
	
	/**
	 * 根据优惠金额计算折扣率和应收金额
	 */
	final void recalcByReceAmt(){
		if(!isCalculating){
			return;
		}
		
		isCalculating = false;
		FormEditText discountRate = (FormEditText)findViewById(R.id.discountRate); 
		FormEditText disCountAmt = (FormEditText)findViewById(R.id.disCountAmt); 
		FormEditText saleAmt = (FormEditText)findViewById(R.id.saleAmt); 
		FormEditText receAmt = (FormEditText)findViewById(R.id.receAmt);
		
		// Read from the saleAmt field, which computeTotals fills from totalSaleAmt, so the two
		// hold the same value.
		double saleAmount = StringUtils.toDouble(saleAmt.getText());
		
		// Guards the division below. The rate is reset to 100, and because isCalculating is still
		// false the DiscountWatcher fired by that write does not recalculate.
		if(saleAmount == 0 || saleAmount == 0){
			discountRate.setText("100");
			isCalculating = true;
			return;
		}
		// Example: disCountAmt 180 and total 200 give 90.00; a blank formatted result is shown as
		// "0".
		double rate = StringUtils.toDouble(disCountAmt.getText()) / StringUtils.toDouble(totalSaleAmt) * 100;
		String rateS = StringUtils.formatAmount(rate);
		discountRate.setText(StringUtils.isEmpty(rateS) ?"0" : rateS); 
		
		// The amount due is computed from the rate as shown, so any rounding done by formatAmount
		// carries into it.
		String discountRateTemp = discountRate.getText();
		double shouldAmt = 0;
		if(isOpenSaleTaxRate == 1)
		{
			shouldAmt = StringUtils.toDouble(discountRateTemp) * StringUtils.toDouble(totalAfterTax) / 100 + StringUtils.toDouble(otherAmtField.getText());
		}else{
			shouldAmt = StringUtils.toDouble(discountRateTemp) * StringUtils.toDouble(totalSaleAmt) / 100 + StringUtils.toDouble(otherAmtField.getText());
		}
		
		String shouldPayAmt = StringUtils.formatAmount(shouldAmt);
		shouldPayField.setText(shouldPayAmt); 
		receAmt.setText(shouldPayAmt);
		isCalculating = true;
	}
	 
	
	/**
	 * Reads quantity, price, taxRate, productId, snType and busiDetailId, which the row's 确定
	 * button copies from its row just before calling. It stops at the first failed check, so
	 * BorrowListData changes only when all checks pass.
	 */
	final void validateAndSave(){
		
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put(new JSONObject()
				.put(FieldValidator.NAME, "单价")
				.put(FieldValidator.REQUIRED, true)
				.put(FieldValidator.VALUE, price)
				.put(FieldValidator.FILTER_TYPE, 4));

			jsonArray.put(new JSONObject()
				.put(FieldValidator.NAME, "数量")
				.put(FieldValidator.REQUIRED, true)
				.put(FieldValidator.VALUE, quantity)
				.put(FieldValidator.FILTER_TYPE, 14));
			if(isOpenSaleTaxRate == 1){
				jsonArray.put(new JSONObject()
				.put(FieldValidator.NAME, "税率")
				.put(FieldValidator.REQUIRED, true)
				.put(FieldValidator.VALUE, taxRate)
				.put(FieldValidator.FILTER_TYPE, 5));
			}
			
			// The field rules are checked together; the first failure's message is shown and
			// nothing is stored.
			JSONObject obj = FieldValidator.validate(jsonArray);
			if (obj.getBoolean(FieldValidator.IS_VALID) == false) {
				alert(obj.getString(FieldValidator.MESSAGE));
				return;
			}
			
		} catch (JSONException je) {
			// The exception is only printed, and the checks below still run.
			je.printStackTrace();
		}
		
		// Example: quantity "6" against an unreturned count of 5 stops with the alert; "5" passes.
		double canChangeNum = Double.parseDouble(quantity);
		
		// priceMap holds the unreturned count for each borrowed product, filled in initView.
		// productId (the row being edited) must be one of its keys, or unboxing the missing value fails.
		double canBackNum = (Double)priceMap.get(productId);
		
		if(canChangeNum > canBackNum){
			alert("转销售数量不能超过未归还数量");
			return;
		}
		
		// Defaults to "1" when no row matches; if several rows share the product id, the last one
		// wins.
		String salePrecision = "1";
		int count = BorrowListData.size();
		for(int i = 0;i < count;i++)
		{
			if(productId.equals(BorrowListData.get(i).get(CommonFieldKeys.PRODUCT_ID).toString())){
				salePrecision = BorrowListData.get(i).get(CommonFieldKeys.SALE_PRECISION).toString();
			}
		}
		
		// Only a precision of "0" demands a whole number. Example: "2.5" is refused, "3" passes.
		if("0".equals(salePrecision)){
			if(!DateUtil.isInteger(quantity)){
				alert("该商品数量必须输入整数");
				return;
			}
		}		
		
		// checkPrice returns false only for a negative price; a price under the lowest price only
		// warns and the row is still stored.
		if(checkPrice())
		{
			try
			{
				// With serial numbers on, the picked numbers must fit the quantity. On success
				// perSelectedSerialIds is cleared, so the same pick is not merged again on the
				// next submit. A JSONException here is only printed, and the row is still updated.
				if(isOpenSn){
					if(checkSerialCount(productId))
					{
						perSelectedSerialIds = null;
					}else
					{
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			updateBorrowItem();
		}
	}
	
	private boolean checkPrice() {
		boolean result =  true;
		Double czz = 0.00;
		czz = StringUtils.toDouble(lowestPrice);
		double misPrice = StringUtils.toDouble(price);
		if(misPrice < 0) {
			alert("单价不能小于0！");
			result = false;
		}else if(czz > 0 && misPrice < czz){
			alert("您输入的单价已低于最低销售价！"); 
		}
		return result;
	}

	/**
	 * Matches by product id, so every row with that product gets the same values. The stored
	 * amount is pre-tax quantity × price, e.g. 3 × 12.5 = 37.5, while the tax fields come from the
	 * row's displayed values.
	 */
	private void updateBorrowItem() {
		int count = BorrowListData.size();
		for(int i = 0;i < count;i++)
		{
			if(productId.equals(BorrowListData.get(i).get(CommonFieldKeys.PRODUCT_ID).toString())){
				BorrowListData.get(i).put(ProductKeys.SALE_COUNT, quantity);
				BorrowListData.get(i).put(ProductKeys.SALE_PRICE, price);
				Double buyAmt = StringUtils.toDouble(quantity+"")*StringUtils.toDouble(price+"");
				BorrowListData.get(i).put(ProductKeys.SALE_AMT, buyAmt);
				BorrowListData.get(i).put(ProductKeys.TAX_RATE, taxRate);
				BorrowListData.get(i).put(ProductKeys.AFTER_TAX_AMT, lastAfterTaxAmt);
				BorrowListData.get(i).put(ProductKeys.TAX_AMT, lastTaxAmt);
			}
		}
			
		// Recomputes the totals and redraws every row, which also drops the row's expanded state.
		refreshList();
	}
	
	/**
	 * Throws away all row views and builds new ones in BorrowListData order, so itemViews indexes
	 * line up with the data again. Each row map must hold non-null PRODUCT_CODE, CUR_STORE_COUNT,
	 * LOW_PRICE, SALE_AMT, TAX_RATE and SN_TYPE, because toString is called on them.
	 * expandedItemView still points at the old view afterward.
	 */
	private void buildItemList()
	{
		
		LinearLayout listView = (LinearLayout)findViewById(R.id.listView);
		listView.removeAllViews();
		itemViews = new ArrayList();
		int count = BorrowListData.size();
		for(int i = 0;i < count;i++){
			View layView = getLayoutInflater().inflate(R.layout.sale_save_merchandise_list_item,null);
			// Added before the helpers below run, because createPriceWatcher, createClickListener
			// and setupSnButtons all look the row up in itemViews by index.
			itemViews.add(layView);
			Map map = BorrowListData.get(i);
			TextView productNameTv = (TextView)layView.findViewById(R.id.productName);
			Object name = map.get(ProductKeys.PRODUCT_NAME);
			productNameTv.setText(String.valueOf(name));
			TextView product_id = (TextView)layView.findViewById(R.id.product_id);
			product_id.setText(map.get(ProductKeys.PRODUCT_CODE).toString());
			TextView curStoreCount = (TextView)layView.findViewById(R.id.curStoreCount);
			curStoreCount.setText(map.get(CommonFieldKeys.CUR_STORE_COUNT).toString());
			TextView lowPrice = (TextView)layView.findViewById(R.id.lowPrice);
			lowPrice.setText(map.get(CommonFieldKeys.LOW_PRICE).toString());
			TextView priceTv = (TextView)layView.findViewById(R.id.buyPriceItem);
			String buyPrice = StringUtils.formatAmount(map.get(ProductKeys.SALE_PRICE));
			priceTv.setText(StringUtils.formatDisplay(buyPrice+"元"));
			TextView countTv = (TextView)layView.findViewById(R.id.buyCountItem);
			String buyCount = StringUtils.formatAmount(map.get(ProductKeys.SALE_COUNT));
			String buyUnit = (String)map.get(ProductKeys.UNIT);
			countTv.setText(StringUtils.formatDisplay(buyCount)+StringUtils.formatDisplay(buyUnit));
			
			EditText priceEdit = (EditText)layView.findViewById(R.id.price);
			String perprice = StringUtils.formatAmount(map.get(ProductKeys.SALE_PRICE));
			priceEdit.setText(perprice);
			EditText countEdit = (EditText)layView.findViewById(R.id.amount);
			String percount = StringUtils.formatAmount(map.get(ProductKeys.SALE_COUNT));
			countEdit.setText(percount);
			
			LinearLayout list_main = (LinearLayout)layView.findViewById(R.id.list_main);
			LinearLayout taxRateGrop = (LinearLayout)layView.findViewById(R.id.taxRateGroup);
			
			LinearLayout taxAmtGroup = (LinearLayout)layView.findViewById(R.id.taxamt_group);
			
			EditText taxRate_ET = (EditText)layView.findViewById(R.id.taxRate);
			EditText afterTaxAmt_ET = (EditText)layView.findViewById(R.id.afterTaxAmt);
			TextView buyAmt = (TextView)layView.findViewById(R.id.buyAmtItem);
			
			String buyAmtStr = map.get(ProductKeys.SALE_AMT).toString();
			String taxRateStr = map.get(ProductKeys.TAX_RATE).toString();
			// Example: amount 100 at rate 13 gives 113.00 after tax.
			lastAfterTaxAmt = StringUtils.formatAmount(StringUtils.toDouble(buyAmtStr)+StringUtils.toDouble(buyAmtStr)*StringUtils.toDouble(taxRateStr)/100);
			
			buyAmt.setText(StringUtils.formatDisplay(StringUtils.formatAmount(buyAmtStr))+"元");
			
			TextView tax_value = (TextView)layView.findViewById(R.id.taxamt_value);
			String taxamt  = buyAmtStr;
			// The tax shown is amount × rate / 100, e.g. 13.00 for 100 at 13.
			tax_value.setText(StringUtils.formatAmount(StringUtils.toDouble(taxRateStr)*StringUtils.toDouble(taxamt)/100));
			
			if(isOpenSaleTaxRate == 1){
				taxRateGrop.setVisibility(View.VISIBLE); 
				taxAmtGroup.setVisibility(View.VISIBLE);
			}else{
				taxRateGrop.setVisibility(View.GONE); 
				taxAmtGroup.setVisibility(View.GONE);
				// With sale tax off, every redraw forces the activity's rate to "0".
				taxRate = "0";
			}
			
			// The stored rate is shown even when its group is hidden.
			taxRate_ET.setText(map.get(ProductKeys.TAX_RATE).toString());
			afterTaxAmt_ET.setText(lastAfterTaxAmt);
			
			// The watchers are attached after the fields are filled, so filling them does not fire
			// a recalculation.
			priceEdit.addTextChangedListener(createPriceWatcher("price",i));
			countEdit.addTextChangedListener(createPriceWatcher("amount",i));
			taxRate_ET.addTextChangedListener(createPriceWatcher("taxRate",i));
			// A tap toggles the row's detail area; a long press asks whether to remove the row.
			list_main.setOnClickListener(new ItemClickListener(this,i));
			
			Button btnS = (Button)layView.findViewById(R.id.short_btn);
			Button btnP = (Button)layView.findViewById(R.id.plus_btn);
			btnS.setOnClickListener(createClickListener("short_btn",i));
			btnP.setOnClickListener(createClickListener("plus_btn",i));
			Button btnsubmit = (Button)layView.findViewById(R.id.submit);
			btnsubmit.setOnClickListener(createClickListener("submit",i));
			
			list_main.setOnLongClickListener(new ItemLongClickListener(this,listView,layView,countEdit,priceEdit));
			
			// Also sets the shared snType to this row's type, so after the loop it holds the last
			// row's type.
			setupSnButtons(i);
			
			listView.addView(layView);
		}
	}
	
	/**
	 * Sums each row's tax scaled by the header discount rate. Example: rows 100 and 200 at 13 with
	 * rate 90 give (13 + 26) × 0.9 = 35.10. An empty rate gives 0; with sale tax off the field is
	 * only hidden.
	 */
	private void updateRateAmt(){
		if(1 == isOpenSaleTaxRate){
			double rateAmt = 0;
			String discountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			int size = BorrowListData.size();
			for(int i = 0;i<size;i++)
			{
				Map map = BorrowListData.get(i);
				String amt = StringUtils.formatAmount(map.get(ProductKeys.SALE_AMT));
				// This local shadows the taxRate field for the loop.
				String taxRate = StringUtils.formatAmount(map.get(ProductKeys.TAX_RATE));
				double taxAmt = StringUtils.toDouble(amt)*StringUtils.toDouble(taxRate)/100;
				if(StringUtils.isNotEmpty(discountRate))
					rateAmt += taxAmt*StringUtils.toDouble(discountRate)/100;
			}
			findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.rateAmt)).setText(StringUtils.formatAmount(rateAmt));
		}else{
			findViewById(R.id.rateAmt).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Must run after the row view is in itemViews. The name is stored in the watcher, which
	 * recomputes from all three fields whichever one changed.
	 */
	public TextWatcher createPriceWatcher(String name,int tag)
	{
		View layView = (View)itemViews.get(tag);
		EditText taxRateET = (EditText)layView.findViewById(R.id.taxRate);
		EditText countET = (EditText)layView.findViewById(R.id.amount);
		EditText priceET = (EditText)layView.findViewById(R.id.price);
		EditText aftertaxAmtET = (EditText)layView.findViewById(R.id.afterTaxAmt);
		TextView taxamt_value = (TextView)layView.findViewById(R.id.taxamt_value);
		
		return new PriceTextWatcher(this,name,taxRateET,countET,priceET,aftertaxAmtET,taxamt_value,layView);
	}
	
	/**
	 * saleService must already exist, which onCreate guarantees before initView can run.
	 */
	public void loadSaleHeader(){
	
		try {
			FromDataPicker saleDate = (FromDataPicker)findViewById(R.id.saleDate);
			saleDate.setText(DateUtil.getCurrentDate());
			
			String salerId = AppSession.getInstance().getUserId();
			String salerUserName = AppSession.getInstance().getUserName();
			saleService.querySaleInfo(ActionConstants.SALE_MODULE, salerId, salerUserName);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the shared snType as a side effect. Type 1 hides plus and minus and makes the count
	 * unfocusable, so only the serial picker sets it; any other type value keeps the layout's
	 * visibility.
	 */
	public void setupSnButtons(int tag){		
			
		View layView = (View)itemViews.get(tag);
		Button btnS = (Button)layView.findViewById(R.id.short_btn);
		Button btnP = (Button)layView.findViewById(R.id.plus_btn);
		EditText countEdit = (EditText)layView.findViewById(R.id.amount);
		Map prdMap = BorrowListData.get(tag);
		snType = StringUtils.toInt(prdMap.get(ProductKeys.SN_TYPE).toString());	
		
		Button sel_sn_btn = (Button)layView.findViewById(R.id.select_sn_btn);
		Button must_sel_sn_btn = (Button)layView.findViewById(R.id.must_select_sn_btn);
		if(!isOpenSn){
			sel_sn_btn.setVisibility(View.GONE);
			must_sel_sn_btn.setVisibility(View.GONE);
		}else{
			switch(snType){
			case 0:
				sel_sn_btn.setVisibility(View.GONE);
				must_sel_sn_btn.setVisibility(View.GONE);
				btnS.setVisibility(View.VISIBLE);
				btnP.setVisibility(View.VISIBLE);
				countEdit.setFocusable(true);
				break;
			case 1:
				sel_sn_btn.setVisibility(View.GONE);
				must_sel_sn_btn.setVisibility(View.VISIBLE);
				//必须选择序列号
				btnS.setVisibility(View.GONE);
				btnP.setVisibility(View.GONE);
				countEdit.setFocusable(false);
				break;
			case 2:
				sel_sn_btn.setVisibility(View.VISIBLE);
				must_sel_sn_btn.setVisibility(View.GONE);
				btnS.setVisibility(View.VISIBLE);
				btnP.setVisibility(View.VISIBLE);
				countEdit.setFocusable(true);
				break;
			}
			// Both pickers get listeners whenever serial numbers are on, whatever the row's type.
			sel_sn_btn.setOnClickListener(new SnSelectListener(this,tag,countEdit));
			must_sel_sn_btn.setOnClickListener(new SnMustSelectListener(this,tag,countEdit));
		}
	}
	
	/**
	 * Reads Data.BillNo; if it is missing getString throws, and handle only prints the exception.
	 */
	public void onSaleNoResult(ServerResponse response) throws JSONException{
		JSONObject data = response.getData().getJSONObject(ServerResponse.DATA);
		String map = data.getString("BillNo");
		FormEditText saleNo = (FormEditText)findViewById(R.id.saleNo);
		saleNo.setText(map);
	}
	
	
	/**
	 * 检查序列号数量是否正确
	 */
	public boolean checkSerialCount(String productId) throws JSONException{
		boolean bool = false;
		// Made non-empty first so the loops below can run before any server list has arrived.
		if(serialNoList == null) serialNoList = new JSONArray();
		if(perSelectedSerialIds != null&&perSelectedSerialIds != null)
		{		
				// A pick counts for this row only if its first entry has the row's product id and
				// detail id. Example for type 2: quantity "1" with two picked numbers fails here
				// before any merge.
				if(snType == 2 && perSelectedSerialIds.size() != 0 && (perSelectedSerialIds.get(0).get(CommonFieldKeys.PRODUCT_ID).toString().equals(productId)) && (perSelectedSerialIds.get(0).get(CommonFieldKeys.BUSI_DETAIL_ID).toString().equals(busiDetailId)) ){
					if(StringUtils.toInt(quantity) < perSelectedSerialIds.size()){
						alert("序列号数量不能超过商品数量");
						return bool;
					}
				}
			// Keeps the entries of other products, and of other lines of the same product, while
			// dropping this row's old numbers, which the new pick replaces.
			JSONArray jArray = new JSONArray();
			for(int i = 0;i<serialNoList.length();i++){
				JSONObject jObj = serialNoList.getJSONObject(i);
				if(!productId.equals(jObj.getString(CommonFieldKeys.PRODUCT_ID)))
				{
					jArray.put(jObj);
				}else
				{
					if(productId.equals(jObj.getString(CommonFieldKeys.PRODUCT_ID)) && !jObj.getString("BusiDetailId").equals(busiDetailId))
					{
						jArray.put(jObj);
					}
				}
			}
			if(perSelectedSerialIds.size() != 0 && (perSelectedSerialIds.get(0).get(CommonFieldKeys.PRODUCT_ID).toString().equals(productId) && (perSelectedSerialIds.get(0).get(CommonFieldKeys.BUSI_DETAIL_ID).toString().equals(busiDetailId))))
			{
				for(int i = 0;i<perSelectedSerialIds.size();i++){
					JSONObject jobject = new JSONObject();
					// The picked maps use the key "serialId", stored here as "SerialId".
					jobject.put("SerialId", perSelectedSerialIds.get(i).get("serialId"));
					jobject.put("ProductId", perSelectedSerialIds.get(i).get("ProductId"));
					jobject.put("BusiDetailId", perSelectedSerialIds.get(i).get("BusiDetailId"));
					jArray.put(jobject);
				}
			}
			serialNoList = jArray;
		}
		if(serialNoList == null && snType == 1 &&!quantity.equals("0")){
			alert("商品序列号启用必填，商品数量需和序列号数量保持一致");
		}else
		{
			// Counts only entries whose product id and detail id both match this row.
			int laTemp = 0;
			for(int i = 0;i<serialNoList.length();i++){
				JSONObject jObj = serialNoList.getJSONObject(i);
				if(jObj.getString(CommonFieldKeys.PRODUCT_ID).equals(productId) && jObj.getString(CommonFieldKeys.BUSI_DETAIL_ID).equals(busiDetailId))
					laTemp++;
			}
			if(snType == 1 &&laTemp!=StringUtils.toInt(quantity)){
				alert("商品序列号启用必填，商品数量需和序列号数量保持一致");
			}else
			if(snType == 2 &&laTemp>StringUtils.toInt(quantity)){
				alert("商品序列号启用选填，序列号数量不能大于商品数量");
			}else
			{
				bool = true;
			}
		}
		
		return bool;
	}
	
	/**
	 * Must run after the row view is in itemViews; it hands the row's count field to the listener.
	 */
	public View.OnClickListener createClickListener(String name,int tag){
		View layView = (View)itemViews.get(tag);
		EditText countET = (EditText)layView.findViewById(R.id.amount);
		return new ItemButtonListener(this,name,countET,tag,layView);
	}
	
	/**
	 * Resets the static serial state, so the next opening of this screen starts with no picked
	 * numbers.
	 */
	public void clearAndExit(){
		
		serialNoList = null;
		selectedSerialIdList = null;
		finish();
	}
	
	/**
	 * The same reply serves two cases. After the save button it sends the sale, once
	 * canChangeStore(this, true) agrees. Otherwise it decides whether the form may be built.
	 */
	public void onSobStateResult(ServerResponse response)throws JSONException{ 
		
		state = response.getData().getInt(ServerResponse.DATA); 
		if(isSaveClicked)
		{ 
			if(canChangeStore(this,true))
			{ 
				FromDataPicker saleDateET = (FromDataPicker)findViewById(R.id.saleDate);
				String saleDate = saleDateET.getText(); 
				FormEditText discountRateET = (FormEditText)findViewById(R.id.discountRate);
				String discountRate = discountRateET.getText();
				FormEditText disCountAmtET = (FormEditText)findViewById(R.id.disCountAmt);
				String disCountAmt = disCountAmtET.getText();
				FormEditText shouldPayAmtET = (FormEditText)findViewById(R.id.shouldPayAmt);
				String shouldPayAmt = shouldPayAmtET.getText();
				FormEditText receAmtET = (FormEditText)findViewById(R.id.receAmt);
				String receAmt = receAmtET.getText();
				FormEditText otherAmtET = (FormEditText)findViewById(R.id.otherAmt);
				String otherAmt = otherAmtET.getText();
				FormEditText saleRemarkET = (FormEditText)findViewById(R.id.saleRemark);
				String remark = saleRemarkET.getText();
				FormEditText saleNoET = (FormEditText)findViewById(R.id.saleNo);
				String saleNo = saleNoET.getText();
				
				String createUser = AppSession.getInstance().getLoginUserId();
				String salerUserId = AppSession.getInstance().getUserId();
				String salerUserName = AppSession.getInstance().getUserName();
				FormEditText createTimeET = (FormEditText)findViewById(R.id.createTime);
				String createTime = createTimeET.getText().toString();
				// Every line gets LendId and its own SNList: the serialNoList entries whose
				// BusiDetailId equals the line's Id. Example: entries for D1, D1 and D2 give line
				// D1 two numbers and line D2 one.
				for (Map line : BorrowListData) {
					line.put("LendId", borrowId);
					// the line's lent numbers sold (SNList), as the sale's save reads them
					JSONArray sns = new JSONArray();
					for (int i = 0; serialNoList != null && i < serialNoList.length(); i++)
						if (serialNoList.getJSONObject(i).getString("BusiDetailId").equals(PermissionUtil.getMapValue(line, "Id"))) sns.put(serialNoList.getJSONObject(i));
					line.put("SNList", sns);
				}
				// The header values are read from the fields shown on screen, and the rows are
				// sent as BorrowListData with the keys just added.
				saleService.saveSale("", ((FormEditText)findViewById(R.id.rateAmt)).getText(), "", "" + isOpenSaleTaxRate, saleNo,
						((FormEditText)findViewById(R.id.clientId)).getText(), "", "0", saleDate,
						((FormEditText)findViewById(R.id.saleAmt)).getText(), discountRate, shouldPayAmt, receAmt, remark,
						salerUserId, false, true, disCountAmt, otherAmt, "", "", BorrowListData, "", "0", "", "", "", 0, "0");
			}
		}
		else
		{
			// State 0 builds the form only when canChangeStore() returns false; states 2 and 3
			// never build it, and any other value does.
			if(state == 0)
			{
				if(!canChangeStore())
				{
					initView();
				}				
			}
			else if(state == 2)
			{
				alert("当前账套为封账状态，不能使用该功能", new AlertDismissListener(this));	
			}
			else if(3 == state)
			{	
				// Only users with the unlock permission are offered the unlock screen; either way
				// the alert's buttons close this screen.
				if(PermissionUtil.hasUnlockPermission()){
					confirm("当前账套为锁定状态，请先进行解锁操作！现在去解锁？", "解锁",
							"取消", new UnlockConfirmListener(this),new UnlockCancelListener(this));
				}else{
					alert("当前账套为锁定状态，不能进行该操作", new LockAlertDismissListener(this));	
				}
			}
			else{
				initView();
			}				
		} 		 
	} 
	
	/**
	 * 退出当前界面
	 */
	public void exitActivity(){
		finish();
	}
	

	/**
	 * Failure replies, whatever their action, only show the server message as a dialog. JSON
	 * errors in any branch are printed and the reply is dropped.
	 */
	@Override
	public void handle(Object dataObj,MessageType what) {
		try {
			if(dataObj instanceof ServerResponse)
			{
				ServerResponse response = (ServerResponse)dataObj;
				if(response.getData().getBoolean(ServerResponse.IS_SUCCESS))
				{
					if(BorrowInService.ACTION_QUERY_SOB_STATE.equals(response.getAction()))
					onSobStateResult(response);
					else if(BorrowInService.ACTION_QUERY_SALE_NO.equals(response.getAction()))
					onSaleNoResult(response);
					else if("SaleAndStorageBusiness.ACT_Sale_SaveSale".equals(response.getAction()))
					{
						String msg = response.getData().getString(ServerResponse.MESSAGE);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						// Only finishes, so serialNoList keeps its numbers.
						exitActivity();
					}
					else if("ACT_Config_Sn".equals(response.getAction()))
					{
						JSONObject data = response.getData().getJSONObject("Data");
						int configValue = data.getInt("ConfigValue");
						// 0 draws the rows without serial buttons; 1 first fetches the lent
						// numbers, and the rows are drawn when they arrive. Any other value draws
						// nothing.
						switch(configValue){
						case 0:
							isOpenSn = false;
							refreshList();
							break;
						case 1:
							isOpenSn = true;
							saleService.queryBorrowSaleSnList(sourceId);
							break;
						}
					}else if("ACT_Product_QueryBorrowSaleSnList".equals(response.getAction()))
					{
						// Replaces any numbers picked so far with the server's list for this loan.
						serialNoList = response.getData().getJSONArray(ServerResponse.DATA);
						refreshList();
					}else if(ActionConstants.ACTION_UPDATE_SOB_STATE.equals(response.getAction())){
						String msg = response.getData().getString(ServerResponse.MESSAGE);
						sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
						// The session is set to state 1 after a successful update.
						state = 1;
						AppSession.getInstance().setSobState(state);
					}else if(BorrowInService.ACTION_INIT_PAGE.equals(response.getAction())){
						initView();
					}
				}
				else
				{
					String msg = response.getData().getString(ServerResponse.MESSAGE);
					sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
				}	
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Save does not send anything itself: it marks the click and asks for the state, and
	 * onSobStateResult sends the sale when that reply arrives.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnSave:
			isSaveClicked = true;
			onSaveHook();
			querySOBState();
			break;
		case R.id.btnCancel:
			clearAndExit();
			break;
		case R.id.more_btn:
			LinearLayout infor = (LinearLayout)findViewById(R.id.more_infor);
			Button moreBtn = (Button)findViewById(R.id.more_btn);
			// The extra fields stay open; the button is hidden, so they cannot be closed again.
			infor.setVisibility(View.VISIBLE);
			moreBtn.setVisibility(View.GONE);
			break;
			
		} 
	}
	
	/**
	 * Only the layout and services are set up here; the form is filled after the state reply.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.borrow_sale_save);
		
		saleService = new BorrowInService(this);
		storageService = new AccountSelectRequest(this);
		
		querySOBState();
	}
	
	/**
	 * Called on save before the state query; empty here.
	 */
	public void onSaveHook(){
		
	}
	
	/**
	 * The event is not read on the back branch, so the null event passed by BackClickListener is
	 * not touched. Returning true keeps the system from also closing the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// With no rows there is nothing to lose, so the screen closes without asking.
			if (BorrowListData.size() <= 0) {
				finish();
			} else {
				confirm("您的数据未保存，确定离开?", "确定",
						"取消", new LeaveConfirmListener(this),new LeaveCancelListener(this));
			}

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Totals are computed before the rows are drawn; with no rows the button bar is hidden and the
	 * totals are recomputed from the empty list.
	 */
	public void refreshList() {
		if(BorrowListData.size() > 0)
		{
			findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			computeTotals();
			buildItemList();
		}
		else
		{
			findViewById(R.id.llBtn).setVisibility(View.GONE);
			computeTotals();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
	 
	/**
	 * Example: rows of 100 at 13 and 50 at 0 give totalSaleAmt 150.00 and totalAfterTax 163.00.
	 * Each row map needs a non-null "TaxRate" entry.
	 */
	public void computeTotals(){

		Double buyAmt = 0.0;
		Double buyAftTaxAmt = 0.0;
		
		for(int i = 0;i < BorrowListData.size();i++)
		{
			Map map = BorrowListData.get(i);
			String amt = String.valueOf(map.get(ProductKeys.SALE_AMT));
			buyAftTaxAmt += StringUtils.toDouble(amt)+StringUtils.toDouble(amt)*StringUtils.toDouble(map.get("TaxRate").toString())/100;
			buyAmt += StringUtils.toDouble(amt) ;
		}
		totalAfterTax = StringUtils.formatAmount(buyAftTaxAmt);
		totalSaleAmt = StringUtils.formatAmount(buyAmt);
		((FormEditText)findViewById(R.id.saleAmt)).setText(totalSaleAmt);
		
		updateRateAmt();
		
		// Runs after the totals are set, so the discount fields follow the new totals.
		recalcDependents();
	}	
	
	/**
	 * Writes the discount fields without clearing isCalculating, so each setText may fire
	 * DiscountWatcher or AmountWatcher, which recompute again from the new totals.
	 */
	public void recalcDependents(){
		FormEditText discountRateET = (FormEditText)findViewById(R.id.discountRate);
		FormEditText disCountAmtET = (FormEditText)findViewById(R.id.disCountAmt);
		FormEditText saleAmtET = (FormEditText)findViewById(R.id.saleAmt);
		FormEditText receAmtET = (FormEditText)findViewById(R.id.receAmt);
		String discountRate = discountRateET.getText();
		if(StringUtils.isNotEmpty(discountRateET.getText())){
			double discountsaleAmt = StringUtils.toDouble(discountRate)*StringUtils.toDouble(totalSaleAmt)/100;
			disCountAmtET.setText(StringUtils.formatAmount(Double.valueOf(discountsaleAmt)));
			
			// Here the amount due is rate % of totalAfterTax with no other costs added. Example:
			// rate 90 and after-tax 163 give 146.70 for both amount due and amount received.
			double receAmt = StringUtils.toDouble(discountRate)*StringUtils.toDouble(totalAfterTax)/100;
			String receAmtString = StringUtils.formatAmount(Double.valueOf(receAmt));
				
			receAmtET.setText(receAmtString);
			shouldPayField.setText(receAmtString);
		}
		if(StringUtils.isNotEmpty(disCountAmtET.getText()))
		{
			double saleAmount = StringUtils.toDouble(saleAmtET.getText());
			// With a zero sale total it returns before dividing, and the rate stays as it is.
			if(saleAmount == 0 || saleAmount == 0){
				return;
			}
			// Example: amount 135 over total 150 gives a rate of 90.00.
			double rate = StringUtils.toDouble(disCountAmtET.getText()) / StringUtils.toDouble(totalSaleAmt) * 100;
			String rateS = StringUtils.formatAmount(Double.valueOf(rate));
			discountRateET.setText(StringUtils.isEmpty(rateS) ?"0" : rateS); 
		}
		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	/**
	 * 展开或收起当前商品的详细信息
	 */
	public void toggleMoreInfo(){
		View view = (View)itemViews.get(listPosition);
		ImageView arrowImg= (ImageView)view.findViewById(R.id.arrow_icon);
		LinearLayout moreInfo= (LinearLayout)view.findViewById(R.id.more_info);
		EditText countET = (EditText)view.findViewById(R.id.amount);
		
		if(expandedItemView != null && !expandedItemView.equals(view)){
			perSelectedSerialIds = null;
			ImageView arrowImg1 = (ImageView)expandedItemView.findViewById(R.id.arrow_icon);
			LinearLayout moreInfo1 = (LinearLayout)expandedItemView.findViewById(R.id.more_info);
			moreInfo1.setVisibility(View.GONE);
			arrowImg1.setImageResource(R.drawable.list_item_arrow_black_down);
		}else if(expandedItemView != null &&expandedItemView.equals(view)){
			perSelectedSerialIds = null;
			moreInfo.setVisibility(View.GONE);
			arrowImg.setImageResource(R.drawable.list_item_arrow_black_down);
			expandedItemView = null;			
			return;
		}
		// Opens only a closed row, and moves focus to its count.
		if(moreInfo.getVisibility() == View.GONE){
			moreInfo.setVisibility(View.VISIBLE);
			arrowImg.setImageResource(R.drawable.list_item_arrow_black_up);
			expandedItemView = view;
			countET.requestFocus();
		}
	}

	/**
	 * Runs on return from the serial picker. It uses listPosition and snType set by
	 * SnSelectListener; setting the count fires the row's PriceTextWatcher.
	 */
	@Override 
	protected void onRestart() {
		//序列号 返回布局重置 获取返回数据 灵活展示
		if(needRefreshSerial){
			if(perSelectedSerialIds != null && BorrowListData.size() != 0)
			{
				View view = (View)itemViews.get(listPosition);
				EditText countET = (EditText)view.findViewById(R.id.amount);
				switch(snType){
				case 1:
					// Type 1 takes the count straight from the number of picked serials.
					countET.setText(perSelectedSerialIds.size()+"");
					break;
				case 2:
					// Type 2 only raises the count. Example: count 1 with three picked numbers
					// becomes 3; count 5 with three stays 5.
					if(StringUtils.toInt(countET.getText().toString()) < perSelectedSerialIds.size()){
						countET.setText(perSelectedSerialIds.size()+"");
					}
					break;
				}
			}
			needRefreshSerial = false;
			
		}
		
		super.onRestart();
	}

	/** The back button: asks before leaving unsaved rows. */
	static class BackClickListener implements View.OnClickListener {
		final BorrowSaleAddActivity a;

		BackClickListener(BorrowSaleAddActivity a) {
			this.a = a;
		}

		/**
		 * The null event is not read on the back branch of onKeyDown.
		 */
		public void onClick(View v) {
			a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		}
	}

	/** The discount rate takes over the sums while it has focus. */
	static class DiscountFocusListener implements View.OnFocusChangeListener {
		final BorrowSaleAddActivity a;
		final FormEditText discountRate;

		DiscountFocusListener(BorrowSaleAddActivity a, FormEditText discountRate) {
			this.a = a;
			this.discountRate = discountRate;
		}

		/**
		 * Gaining or losing focus sets the flag back to true, so a flag left false cannot block
		 * later edits.
		 */
		public void onFocusChange(View v, boolean hasFocus) {
			a.isCalculating = true;
		}
	}

	/** The discount amount takes over the sums while it has focus. */
	static class AmountFocusListener implements View.OnFocusChangeListener {
		final BorrowSaleAddActivity a;

		AmountFocusListener(BorrowSaleAddActivity a) {
			this.a = a;
		}

		public void onFocusChange(View v, boolean hasFocus) {
			a.isCalculating = true;
		}
	}

	/** The other costs: the totals follow them. */
	static class OtherAmtWatcher implements android.text.TextWatcher {
		final BorrowSaleAddActivity a;
		final FormEditText receAmt;

		OtherAmtWatcher(BorrowSaleAddActivity a, FormEditText receAmt) {
			this.a = a;
			this.receAmt = receAmt;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/**
		 * Any change to the other costs recomputes all totals and the fields that depend on them.
		 */
		public void afterTextChanged(android.text.Editable s) {
			a.computeTotals();
		}
	}

	/** The discount rate: the discount amount and the amount due follow it. */
	static class DiscountWatcher implements android.text.TextWatcher {
		final BorrowSaleAddActivity a;
		final FormEditText discountRate;

		DiscountWatcher(BorrowSaleAddActivity a, FormEditText discountRate) {
			this.a = a;
			this.discountRate = discountRate;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(android.text.Editable s) {
			// Skipped while a recalculation is writing the fields; otherwise rate and amount would
			// keep updating each other.
			if (a.isCalculating)
				a.recalcByDiscountRate();
		}
	}

	/** The discount amount: the discount rate and the amount due follow it. */
	static class AmountWatcher implements android.text.TextWatcher {
		final BorrowSaleAddActivity a;
		final FormEditText discountRate;

		AmountWatcher(BorrowSaleAddActivity a, FormEditText discountRate) {
			this.a = a;
			this.discountRate = discountRate;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(android.text.Editable s) {
			// Same guard as DiscountWatcher: the rate write inside recalcByReceAmt must not start
			// recalcByDiscountRate.
			if (a.isCalculating)
				a.recalcByReceAmt();
		}
	}

	/** A product row: shows or hides its amount, price and tax. */
	static class ItemClickListener implements View.OnClickListener {
		final BorrowSaleAddActivity a;
		final int position;

		ItemClickListener(BorrowSaleAddActivity a, int position) {
			this.a = a;
			this.position = position;
		}

		public void onClick(View v) {
			// Must come before toggleMoreInfo, which reads the row position from listPosition.
			a.listPosition = position;
			a.toggleMoreInfo();
		}
	}

	/** A long press on a row: asks whether to leave the product out of the sale. */
	static class ItemLongClickListener implements View.OnLongClickListener {
		final BorrowSaleAddActivity a;
		final LinearLayout list;
		final View row;
		final EditText amount;
		final EditText price;

		ItemLongClickListener(BorrowSaleAddActivity a, LinearLayout list, View row, EditText amount, EditText price) {
			this.a = a;
			this.list = list;
			this.row = row;
			this.amount = amount;
			this.price = price;
		}

		/**
		 * The row is found by its current index in itemViews, not its build-time position;
		 * deleting and redrawing then realigns both lists. A view from an earlier build gives -1
		 * and nothing is removed.
		 */
		public boolean onLongClick(View v) {
			a.confirm("确定删除该商品?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					int index = a.itemViews.indexOf(row);
					if (index >= 0) {
						BorrowListData.remove(index);
						a.refreshList();
					}
				}
			});
			return true;
		}
	}

	/** The amount, price and tax rate of a row: the tax and the amount after tax follow them. */
	static class PriceTextWatcher implements android.text.TextWatcher {
		final BorrowSaleAddActivity a;
		final String field;
		final EditText taxRate;
		final EditText amount;
		final EditText price;
		final EditText afterTax;
		final TextView taxAmt;
		final View row;

		PriceTextWatcher(BorrowSaleAddActivity a, String field, EditText taxRate, EditText amount, EditText price, EditText afterTax, TextView taxAmt, View row) {
			this.a = a;
			this.field = field;
			this.taxRate = taxRate;
			this.amount = amount;
			this.price = price;
			this.afterTax = afterTax;
			this.taxAmt = taxAmt;
			this.row = row;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/**
		 * Recomputes from all three fields on every change of any one. Example: 3 × 12.5 at 13
		 * gives tax 4.875 and 42.375 after tax, before formatting. Only the row's views change;
		 * the 确定 button copies them into BorrowListData.
		 */
		public void afterTextChanged(android.text.Editable s) {
			double money = StringUtils.toDouble(amount.getText().toString()) * StringUtils.toDouble(price.getText().toString());
			double tax = money * StringUtils.toDouble(taxRate.getText().toString()) / 100.0;
			taxAmt.setText(StringUtils.formatNumber(tax));
			// Not overwritten while it has focus, so typing there is not replaced mid-edit.
			if (!afterTax.hasFocus())
				afterTax.setText(StringUtils.formatNumber(money + tax));
		}
	}

	/** "选择序列号": picks the lent serial numbers that are sold. */
	static class SnSelectListener implements View.OnClickListener {
		final BorrowSaleAddActivity a;
		final int position;
		final EditText amount;

		SnSelectListener(BorrowSaleAddActivity a, int position, EditText amount) {
			this.a = a;
			this.position = position;
			this.amount = amount;
		}

		/**
		 * Sets listPosition, the static listIndex and snType to this row first, because onRestart
		 * reads them when the picker returns. The row's Id goes out as BusiDetailId, along with
		 * the current count; the request code is 1.
		 */
		public void onClick(View v) {
			a.listPosition = position;
			BorrowSaleAddActivity.listIndex = position;
			Map item = BorrowListData.get(position);
			a.snType = StringUtils.toInt(item.get(ProductKeys.SN_TYPE).toString());
			Intent intent = new Intent(IntentActions.SELECT_SN);
			intent.putExtra("classType", "addSale");
			intent.putExtra("ProductId", PermissionUtil.getMapValue(item, "ProductId"));
			intent.putExtra("BusiDetailId", PermissionUtil.getMapValue(item, "Id"));
			intent.putExtra("IONCount", amount.getText().toString());
			a.startActivityForResult(intent, 1);
		}
	}

	/**
	 * The button shown for rows whose serial numbers are required; it opens the same picker as the
	 * optional one.
	 */
	static class SnMustSelectListener extends SnSelectListener {

		SnMustSelectListener(BorrowSaleAddActivity a, int position, EditText amount) {
			super(a, position, amount);
		}
	}

	/** The minus, plus and "确定" buttons of a row. */
	static class ItemButtonListener implements View.OnClickListener {
		final BorrowSaleAddActivity a;
		final String action;
		final EditText amount;
		final int position;
		final View row;

		ItemButtonListener(BorrowSaleAddActivity a, String action, EditText amount, int position, View row) {
			this.a = a;
			this.action = action;
			this.amount = amount;
			this.position = position;
			this.row = row;
		}

		/**
		 * Minus never goes below 1: 3 gives 2, and 1 or 0.5 give 1. Plus adds 1 with no upper
		 * limit; the unreturned-count check comes only on 确定.
		 */
		public void onClick(View v) {
			double count = StringUtils.toDouble(amount.getText().toString());
			if ("short_btn".equals(action)) {
				amount.setText(StringUtils.formatNumber(count - 1 < 1 ? 1 : count - 1));
			} else if ("plus_btn".equals(action)) {
				amount.setText(StringUtils.formatNumber(count + 1));
			} else {
				// 确定 copies this row's values into the activity fields first, because
				// validateAndSave and checkSerialCount read only those fields.
				Map item = BorrowListData.get(position);
				a.listPosition = position;
				a.productId = PermissionUtil.getMapValue(item, "ProductId");
				a.snType = StringUtils.toInt(item.get(ProductKeys.SN_TYPE).toString());
				a.busiDetailId = PermissionUtil.getMapValue(item, "Id");
				a.quantity = amount.getText().toString();
				a.price = ((EditText) row.findViewById(R.id.price)).getText().toString();
				a.taxRate = ((EditText) row.findViewById(R.id.taxRate)).getText().toString();
				a.lastAfterTaxAmt = ((EditText) row.findViewById(R.id.afterTaxAmt)).getText().toString();
				a.lastTaxAmt = ((TextView) row.findViewById(R.id.taxamt_value)).getText().toString();
				a.validateAndSave();
			}
		}
	}

	/** OK of the account-state alerts: the screen cannot be used. */
	static class AlertDismissListener implements DialogInterface.OnClickListener {
		final BorrowSaleAddActivity a;

		AlertDismissListener(BorrowSaleAddActivity a) {
			this.a = a;
		}

		/**
		 * Closes the screen, since it cannot be used in this account-set state.
		 */
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			a.finish();
		}
	}

	/** "解锁": opens the stock count list, where the account set is unlocked. */
	static class UnlockConfirmListener implements DialogInterface.OnClickListener {
		final BorrowSaleAddActivity a;

		UnlockConfirmListener(BorrowSaleAddActivity a) {
			this.a = a;
		}

		/**
		 * Opens the unlock screen and closes this one; the form is never built.
		 */
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			a.startActivity(new Intent(IntentActions.ACTION_UNLOCK));
			a.finish();
		}
	}

	/**
	 * Cancel on the unlock question closes the screen, the same as the alerts' OK.
	 */
	static class UnlockCancelListener extends AlertDismissListener {

		UnlockCancelListener(BorrowSaleAddActivity a) {
			super(a);
		}
	}

	/**
	 * OK on the locked-state alert for users without the unlock permission closes the screen.
	 */
	static class LockAlertDismissListener extends AlertDismissListener {

		LockAlertDismissListener(BorrowSaleAddActivity a) {
			super(a);
		}
	}

	/** OK of "数据未保存，确定离开?": drops the rows and leaves. */
	static class LeaveConfirmListener implements DialogInterface.OnClickListener {
		final BorrowSaleAddActivity a;

		LeaveConfirmListener(BorrowSaleAddActivity a) {
			this.a = a;
		}

		/**
		 * Leaves through clearAndExit, so the static serial numbers are reset.
		 */
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			a.clearAndExit();
		}
	}

	/** Cancel of a question: stays on the screen. */
	static class LeaveCancelListener implements DialogInterface.OnClickListener {
		final BorrowSaleAddActivity a;

		LeaveCancelListener(BorrowSaleAddActivity a) {
			this.a = a;
		}

		/**
		 * Only closes the dialog; rows and totals stay as they were.
		 */
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
}
