/*
 * Edits one package line of a sale return: the caller passes the line's count, price, tax rate,
 * tax amount, reference price, package detail JSON and list position as intent extras, and save
 * writes the edited values back into the map at that position in
 * SaleReturnAddActivity.selectedProducts. init reads the extras and wires the title and delete
 * buttons, then setupViews fills the fields. In edit mode the watchers are attached only after the
 * fields are filled, so the first setText calls do not recompute anything.
 * PriceTextWatcher.recompute keeps count, price, total and tax consistent, and its static busy
 * flag stops fields it writes from recomputing again. With the IsDetail extra every field is
 * read-only and there is no save or delete.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.NumberUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleReturnProductPackageEditActivity extends BaseActivity implements View.OnClickListener{

	BorrowInService dataService = null;
	
	private TitleBarView titleBar = null;
	
	
	String label = "";
	/**单价
	 * 
	 */
	String returnPrice = "";
	/** 数量
	 * 
	 */
	String returnCount = "";
	/**税率
	 * 
	 */
	String taxRate = "";
	
	/**
	 * 税额
	 */
	private String taxAmt = ""; 
	//选中商品的序号
	int position = 0;
	
	FormEditText priceInput = null;
    EditText countInput = null;
	FormEditText totalAmtInput = null;
	FormEditText taxRateInput = null;
	FormEditText taxAmtInput = null;
	
	boolean isSubmitted = false;
	
	private Button shortBtn = null;
	
	private Button plusBtn = null;
	
	String hint="";
	
	//参考价
	private TextView referPriceView = null;
	
	boolean isPriceEdited = false;
	
	boolean isCountEdited = false;
	
	String referPrice = "";
	
	/**
	 * Parsed from the PackageDetail extra; stays null when the extra is absent or its JSON does
	 * not parse.
	 */
	JSONArray packageDetail = null;
	
	boolean isDetail = false;
	/**
	 * Upper bound used to enable the + button; Double.MAX_VALUE when no NeedReturnCount extra is
	 * given, so + is then never limited by it.
	 */
	double needReturnCount = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(com.obbedor.wise.seller.R.layout.busi_pt_product_edit);
		
		init();
	}
	
	private void init(){
		
		dataService = new BorrowInService(this);
		
		titleBar = (TitleBarView)findViewById(com.obbedor.wise.seller.R.id.titleBar); 
		returnCount = getIntent().getStringExtra("ReturnCount");
		returnPrice = getIntent().getStringExtra("ReturnPrice");
		taxRate = getIntent().getStringExtra("TaxRate");
		position = getIntent().getIntExtra("Position",0);
		
		// An empty rate becomes "0" so formatRate and the tax computation get a number.
		if(StringUtils.isEmpty(taxRate))
			taxRate = "0";
		if(getIntent().hasExtra("NeedReturnCount")){
			needReturnCount = StringUtils.toDouble(getIntent().getStringExtra("NeedReturnCount"));
		}else{
			needReturnCount = Double.MAX_VALUE;
		}
		taxAmt = getIntent().getStringExtra("TaxAmt");
		priceInput = (FormEditText)findViewById(com.obbedor.wise.seller.R.id.price);
		countInput = (EditText)findViewById(com.obbedor.wise.seller.R.id.count);
		totalAmtInput = (FormEditText)findViewById(com.obbedor.wise.seller.R.id.totalAmt);
		taxRateInput = (FormEditText)findViewById(com.obbedor.wise.seller.R.id.taxRate);
		taxAmtInput = (FormEditText)findViewById(com.obbedor.wise.seller.R.id.taxAmt);
		shortBtn = (Button)findViewById(com.obbedor.wise.seller.R.id.short_btn);
		plusBtn = (Button)findViewById(com.obbedor.wise.seller.R.id.plus_btn);
		
		// When this flag is 1 the rate row is shown and save also requires a rate.
		if(getIntent().hasExtra("IsOpenTaxRate"))
			isOpenSaleTaxRate = StringUtils.toInt(getIntent().getStringExtra("IsOpenTaxRate"));
		
		if(1 == isOpenSaleTaxRate){
			findViewById(com.obbedor.wise.seller.R.id.ll_rate).setVisibility(View.VISIBLE);
		}else{
			findViewById(com.obbedor.wise.seller.R.id.ll_rate).setVisibility(View.GONE);
		}
		titleBar.setTitle("退货商品");
		((TextView)findViewById(com.obbedor.wise.seller.R.id.title)).setText("退货信息");
		
		// Only the presence of the extra matters, not its value.
		if(getIntent().hasExtra("IsDetail"))
			isDetail = true;
		
		if(!isDetail)
			titleBar.setRightFirstButton(com.obbedor.wise.seller.R.drawable.title_finish_btn,new SaveClickListener(this),"保存");
		
		if(isDetail){
			this.findViewById(com.obbedor.wise.seller.R.id.delete_product).setVisibility(View.GONE);
		}else{
			this.findViewById(com.obbedor.wise.seller.R.id.delete_product).setOnClickListener(new DeleteClickListener(this));
		}
		
		if(getIntent().hasExtra("RefPrice"))
		   referPrice = getIntent().getStringExtra("RefPrice");
		
		// A malformed string only prints a stack trace and leaves packageDetail null.
		if(getIntent().hasExtra("PackageDetail")){
			String pdStr = getIntent().getStringExtra("PackageDetail");
			try {
				packageDetail = new JSONArray(pdStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		this.findViewById(com.obbedor.wise.seller.R.id.product_package_detail).setOnClickListener(this);
		
		setupViews();
	}
	
	/**保存方法
	 * 
	 */
	final void save(){
		try
		{
			// Each entry gives FieldValidator.validate a label, a required flag, the field text
			// and a type code. validate returns IS_VALID and a MESSAGE that is shown on failure.
			JSONArray array = new JSONArray();
			
			//有效性验证
			array.put(new JSONObject().put(FieldValidator.LABEL,"单价").put(FieldValidator.REQUIRED,true).put(FieldValidator.VALUE,priceInput.getText())
									  .put(FieldValidator.TYPE, 4));
			array.put(new JSONObject().put(FieldValidator.LABEL,"数量").put(FieldValidator.REQUIRED,true).put(FieldValidator.VALUE,countInput.getText().toString())
									  .put(FieldValidator.TYPE, 16));
			
			array.put(new JSONObject().put(FieldValidator.LABEL,"总价").put(FieldValidator.REQUIRED,true).put(FieldValidator.VALUE,totalAmtInput.getText())
									  .put(FieldValidator.TYPE, 4));
    		
    		if(1==isOpenSaleTaxRate){
    			array.put(new JSONObject().put(FieldValidator.LABEL,"税率").put(FieldValidator.REQUIRED,true).put(FieldValidator.VALUE,taxRateInput.getText())
						  .put(FieldValidator.TYPE, 15));
    		}
			JSONObject result = FieldValidator.validate(array);
			
			//验证
			if(!result.getBoolean(FieldValidator.IS_VALID))
			{
				alert(result.getString(FieldValidator.MESSAGE));
			}
			else 
			{
				// The check reads returnCount, which CountTextWatcher keeps equal to the count
				// field, so a count such as 2.5 is rejected before anything is written.
				if(!NumberUtil.isInteger(returnCount))
				{
					alert("商品套餐数量不能为小数。");
				}
				else{
					
					// The shared map is changed in place, so SaleReturnAddActivity sees the new
					// values once this screen finishes; nothing is passed back by result.
					Map p = (Map) SaleReturnAddActivity.selectedProducts.get(position);
					p.put("TaxRate",taxRateInput.getText());
					String taxAmt = taxAmtInput.getText();
					// After-tax amount = total + tax, e.g. 200.00 + 26.00 = 226.0; it is stored as
					// a double while the other values are stored as strings.
					double afterTaxAmt = StringUtils.toDouble(totalAmtInput.getText())+StringUtils.toDouble(taxAmt);
					
					p.put("TaxAmt",taxAmt);
					p.put("AfterTaxAmt",afterTaxAmt);
					p.put("ProductUnitName", "个");
					p.put("ReturnAmt", totalAmtInput.getText());
					p.put("ReturnPrice", returnPrice);
					p.put("ReturnCount", returnCount);
					this.finish();						
				}
			}			
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**初始化事件监听
	 * 
	 */
	private void initViewsListener(){
		// 单价改变事件
		priceInput.setOnTextChangedListener(new PriceTextWatcher(this));
		
		priceInput.setOnFocusChangeListener(new PriceFocusListener(this));
		
		//数量改变事件
		countInput.addTextChangedListener(new CountTextWatcher(this));		

		totalAmtInput.setOnTextChangedListener(new TotalTextWatcher(this));
		
		taxRateInput.setOnTextChangedListener(new TaxRateTextWatcher(this));
	}
	
	private void setupViews(){
		shortBtn.setOnClickListener(new ShortClickListener(this));
		
		plusBtn.setOnClickListener(new PlusClickListener(this));
		String productName = getIntent().getStringExtra("ProductName");
		
		((TextView)findViewById(com.obbedor.wise.seller.R.id.product_name)).setText(productName);
		
		referPriceView = (TextView)findViewById(com.obbedor.wise.seller.R.id.refer_price);
		referPriceView.setText("参考价："+StringUtils.formatAmount(referPrice)+"/"+"个");
		
		// Set before initViewsListener, so CountTextWatcher does not fire for the initial count.
		countInput.setText(returnCount);

		taxRateInput.setText(StringUtils.formatRate(taxRate));
		if(!isDetail){
			priceInput.setText(StringUtils.formatDecimal(returnPrice));
			taxAmtInput.setText(StringUtils.formatDecimal(taxAmt));
			// The initial total is count × price, e.g. 3 × 12.5 = 37.5, passed through
			// formatDecimal.
			totalAmtInput.setText(StringUtils.formatDecimal(""+(StringUtils.toDouble(returnCount)*StringUtils.toDouble(returnPrice))));
		    initViewsListener();
		    
		    // Sets the − / + state for the starting count.
		    judgePlusAndShortEnableStatus();
		}else{
			//详情
			priceInput.setEditable(false, false);
			totalAmtInput.setEditable(false, false);
			taxRateInput.setEditable(false, false);
			taxAmtInput.setEditable(false, false);
			
			// Detail mode hides the count row with its − / + buttons and shows the count in the
			// count_detail field instead.
			this.findViewById(com.obbedor.wise.seller.R.id.count_ll).setVisibility(View.GONE);
			FormEditText tvCount = ((FormEditText)this.findViewById(com.obbedor.wise.seller.R.id.count_detail));
			tvCount.setText(returnCount);
			tvCount.setVisibility(View.VISIBLE);
			priceInput.setText(StringUtils.formatAmount(returnPrice));
			taxAmtInput.setText(taxAmt);
			// In detail mode the total comes from the ReturnAmt extra as given and is not
			// recomputed.
			String returnAmt = getIntent().getStringExtra("ReturnAmt");
			totalAmtInput.setText(StringUtils.formatAmount(returnAmt));
		}
	}
	
	/**
	 * 核心数据处理方法
	 */
	@Override
	public void handle(Object data,MessageType messageType) {
		// Only failed responses have an effect: their message is shown as a dialog. A successful
		// query response does nothing here.
		try {
			if(data instanceof ServerResponse){
				ServerResponse result = (ServerResponse)data;
				JSONObject json = result.getData();
				if(json.getBoolean(ServerResponse.IS_SUCCESS))
				{
					if(BorrowInService.ACTION_QUERY_DATA.equals(result.getAction())){
						
					}
				}
				else
				{
					String errorMsg = json.getString(ServerResponse.MESSAGE);
					sendMessageToActivity(errorMsg, MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case com.obbedor.wise.seller.R.id.product_package_detail:
			Intent intent = new Intent();
			intent.setAction(IntentActions.PRODUCT_PACKAGE_DETAIL);
			// The raw extra string is forwarded, not the parsed packageDetail array.
			intent.putExtra("PackageDetail", getIntent().getStringExtra("PackageDetail"));
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The − / + listeners read these flags. The buttons stay clickable; only their background
	 * shows the state.
	 */
	boolean shortEnabled = true;
	boolean plusEnabled = true;
	/**根据当前数量设置加减按钮的可用状态
	 * 
	 */
	final void judgePlusAndShortEnableStatus(){
		double curCount = StringUtils.toDouble(countInput.getText().toString());
		
		// Example with needReturnCount 5: at count 1, − is disabled; at count 4, 5 − 4 = 1 ≥ 1
		// keeps + enabled; at count 4.5 the gap is 0.5, so + is disabled.
		if(curCount <= 1){
			shortEnabled = false;
			shortBtn.setBackgroundResource(com.obbedor.wise.seller.R.drawable.short_btn_false);
		}else{
			shortEnabled = true;
			shortBtn.setBackgroundResource(com.obbedor.wise.seller.R.drawable.short_btn_true);
		}
		
		if((needReturnCount - curCount) >= 1){
			plusBtn.setBackgroundResource(com.obbedor.wise.seller.R.drawable.plus_btn_true);
			plusEnabled = true;
		}else{
			plusBtn.setBackgroundResource(com.obbedor.wise.seller.R.drawable.plus_btn_false);
			plusEnabled = false;
		}
	}

	/** "保存": checks the fields and writes the line back into the return. */
	static class SaveClickListener implements View.OnClickListener {
		private final SaleReturnProductPackageEditActivity activity;

		SaveClickListener(SaleReturnProductPackageEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.save();
		}
	}

	/** "删除": takes the package line out of the return. */
	static class DeleteClickListener implements View.OnClickListener {
		private final SaleReturnProductPackageEditActivity activity;

		DeleteClickListener(SaleReturnProductPackageEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// A stale position is skipped; the screen closes in either case.
			if (activity.position < SaleReturnAddActivity.selectedProducts.size())
				SaleReturnAddActivity.selectedProducts.remove(activity.position);
			activity.finish();
		}
	}

	/**
	 * Recomputes the line from its count, price and tax rate: total = count × price, tax = total ×
	 * rate / 100 (a price typed as a total gives price = total / count). busy keeps the fields
	 * written here from recomputing again.
	 */
	static class PriceTextWatcher implements FormEditText.TextChangeListener {
		/**
		 * Static, so it is shared by every watcher and instance. It is true while recompute or the
		 * focus reformat writes fields, and the price, total and rate watchers check it.
		 */
		static boolean busy = false;
		private final SaleReturnProductPackageEditActivity activity;

		PriceTextWatcher(SaleReturnProductPackageEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onTextChanged(String text) {
			if (busy)
				return;
			activity.returnPrice = text;
			activity.isPriceEdited = true;
			recompute(activity, true);
		}

		/**
		 * fromPrice true: total = count × price, e.g. 2 × 50 = 100. fromPrice false: price = total
		 * / count, e.g. 90 / 3 = 30; when count is 0 the price is left as it is. Either way, tax =
		 * total × rate / 100, e.g. 100 × 13 / 100 = 13.
		 */
		static void recompute(SaleReturnProductPackageEditActivity activity, boolean fromPrice) {
			busy = true;
			double count = StringUtils.toDouble(activity.returnCount);
			if (fromPrice) {
				activity.totalAmtInput.setText(StringUtils.formatDecimal("" + count * StringUtils.toDouble(activity.returnPrice)));
			} else if (count != 0) {
				activity.returnPrice = StringUtils.formatDecimal("" + StringUtils.toDouble(activity.totalAmtInput.getText()) / count);
				activity.priceInput.setText(activity.returnPrice);
			}
			// Reads the fields' text, so in the fromPrice case the total written just above is
			// used.
			double tax = StringUtils.toDouble(activity.totalAmtInput.getText()) * StringUtils.toDouble(activity.taxRateInput.getText()) / 100;
			activity.taxAmtInput.setText(StringUtils.formatDecimal("" + tax));
			busy = false;
		}
	}

	/** Leaving the price field shows the price in the amount format. */
	static class PriceFocusListener implements View.OnFocusChangeListener {
		private final SaleReturnProductPackageEditActivity activity;

		PriceFocusListener(SaleReturnProductPackageEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// busy makes PriceTextWatcher return early, so returnPrice keeps the typed text while
			// the field shows the formatted one.
			if (!hasFocus && StringUtils.isNotEmpty(activity.priceInput.getText())) {
				PriceTextWatcher.busy = true;
				activity.priceInput.setText(StringUtils.formatDecimal(activity.priceInput.getText()));
				PriceTextWatcher.busy = false;
			}
		}
	}

	/** A new count: the total and the tax follow, and the − / + buttons show what is allowed. */
	static class CountTextWatcher implements android.text.TextWatcher {
		private final SaleReturnProductPackageEditActivity activity;

		CountTextWatcher(SaleReturnProductPackageEditActivity activity) {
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
			// Fires for typing and for − / + clicks, since those also set the field text.
			// CountTextWatcher does not check busy.
			activity.returnCount = s.toString();
			activity.isCountEdited = true;
			// A new count keeps the price and recomputes total and tax from it.
			PriceTextWatcher.recompute(activity, true);
			activity.judgePlusAndShortEnableStatus();
		}
	}

	/** A total typed in: the price becomes total / count. */
	static class TotalTextWatcher implements FormEditText.TextChangeListener {
		private final SaleReturnProductPackageEditActivity activity;

		TotalTextWatcher(SaleReturnProductPackageEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onTextChanged(String text) {
			if (!PriceTextWatcher.busy)
				PriceTextWatcher.recompute(activity, false);
		}
	}

	/** A new tax rate: the tax follows. */
	static class TaxRateTextWatcher implements FormEditText.TextChangeListener {
		private final SaleReturnProductPackageEditActivity activity;

		TaxRateTextWatcher(SaleReturnProductPackageEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onTextChanged(String text) {
			// Runs in the fromPrice direction, so the total is first recomputed from count ×
			// price, then the tax is computed from that total and the new rate.
			if (!PriceTextWatcher.busy)
				PriceTextWatcher.recompute(activity, true);
		}
	}

	/** "−": one package fewer (not below 1). */
	static class ShortClickListener implements View.OnClickListener {
		private final SaleReturnProductPackageEditActivity activity;

		ShortClickListener(SaleReturnProductPackageEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (activity.shortEnabled)
				activity.countInput.setText(StringUtils.formatNumber(StringUtils.toDouble(activity.countInput.getText().toString()) - 1));
		}
	}

	/** "+": one package more (not above what can still be returned). */
	static class PlusClickListener implements View.OnClickListener {
		private final SaleReturnProductPackageEditActivity activity;

		PlusClickListener(SaleReturnProductPackageEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (activity.plusEnabled)
				activity.countInput.setText(StringUtils.formatNumber(StringUtils.toDouble(activity.countInput.getText().toString()) + 1));
		}
	}
}
