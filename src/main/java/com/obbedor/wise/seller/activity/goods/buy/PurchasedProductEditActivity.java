/*
 * Lets the user edit one line of a purchase order: its price, count, total, tax rate, tax amount,
 * unit and serial numbers. initViews reads the line's values from the launching Intent and asks
 * BorrowInService for the product detail. A successful detail answer comes back through handle,
 * which calls bindProductInfo to fill the screen and only then bind the field listeners. Saving
 * writes the edited values into the Map at index position of the static
 * PurchasedAddActivity.purchaseList, and deleting removes that entry. Serial numbers are kept in
 * the static snList, and onRestart resets the count from its length after an SN screen answers.
 */
package com.obbedor.wise.seller.activity.goods.buy;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as the listener to ImageLoader.loadDrawable in bindProductInfo, so onImageLoaded can set
 * a drawable that is delivered later.
 */
public class PurchasedProductEditActivity extends BaseActivity implements ImageLoader.ImageLoadListener{

	private String tag = "PurchasedDetailProductActivity";
	BorrowInService productService = null;
	private TitleBarView titleBar = null;
	String productId = "";//商品id
	/**
	 * Holds the price passed in by the caller until saveProduct overwrites it with the price
	 * field's text; it also seeds the initial total.
	 */
	String buyPrice = "";//在采购单商品页面输入数据
	String buyCount = "";//在采购单商品页面输入数据
	String taxRate = "";//在采购单商品页面输入数据
	private String taxAmt = "";//在采购单商品页面输入数据
	/**
	 * Index of the edited entry in PurchasedAddActivity.purchaseList, used both to update it on
	 * save and to remove it on delete.
	 */
	int position = 0;
	private DropDownView unitNameView = null;//单位名称
	FormEditText priceEdit = null;
	EditText countEdit = null;
	FormEditText totalAmtEdit = null;
	FormEditText taxRateEdit = null;
	FormEditText taxAmtEdit = null;
	boolean needsReload = false;
	/**
	 * Copied from the product's SN_MANAGE_TYPE key; any non-zero value switches the screen to
	 * serial-number mode when BaseActivity.isOpenSn is also set.
	 */
	private int snCount = 0;//商品sn维护类型，0-无需维护
	private Button shortBtn = null;
	private Button plusBtn = null;
	private Button mustAddSnBtn = null;
	private LinearLayout codeBtnLayout = null;

	/**
	 * Static, so it outlives this screen; initViews replaces it on each launch, and saveProduct
	 * stores this same object in the list entry.
	 */
	public static JSONArray snList  = null;//商品SN列表
	private String actionType = "";//新增、编辑
	String unitId = "";
	private String unitName = "";
	private String isDecimal = "";
	private String mainUnitName = "";
	String warehouseId = "";
	String warehouseName = "";
	String branchName = "";
	/**
	 * The default is replaced by the PriceType extra in initViews and later by the price-plan
	 * result.
	 */
	String priceType = "1";//价格类型
	/**
	 * Set only by the request-2 result and cleared by onRestart, so the count is reset from snList
	 * once per SN answer.
	 */
	boolean needsRefresh = false;
	/**
	 * Ratio of the chosen unit to the main unit; "1" means the main unit. It divides the stock in
	 * the plus button and in updateStockText.
	 */
	private String unitRatio = "1";
	boolean isFromOrder = false;
	private boolean hasStock = true;
	/**
	 * Stock in main units as text, read from the product detail; the plus-button cap and the stock
	 * label both derive from it.
	 */
	String stockCount = ""; //库存量 用于计算当前的库存
	private TextView stockCountView = null;
	private TextView costPriceView = null;
	String imageUrl = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.purchased_product_edit);
	    initViews();
	}

	//初始化页面数据
	private void initViews()
	{
		productService = new BorrowInService(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		// Every value the line is edited with comes from extras; a missing string extra leaves the
		// field null.
		productId = this.getIntent().getStringExtra("ProductId");
		buyCount = this.getIntent().getStringExtra("BuyCount");
		buyPrice = this.getIntent().getStringExtra("BuyPrice");
		taxRate = this.getIntent().getStringExtra("TaxRate");
		position = this.getIntent().getIntExtra("Position", 0);
		actionType = this.getIntent().getStringExtra("ActionType");
		unitId = this.getIntent().getStringExtra("UnitId");
		unitName = this.getIntent().getStringExtra("UnitName");
		isDecimal = this.getIntent().getStringExtra("IsDecimal");
		warehouseId = getIntent().getStringExtra("WarehouseId");
		warehouseName = getIntent().getStringExtra("WarehouseName");
		branchName = getIntent().getStringExtra("BranchName");
		priceType = getIntent().getStringExtra("PriceType");
		unitRatio = PermissionUtil.getIntentExtra(getIntent(),"UnitRatio");
		if(this.getIntent().hasExtra("IsFromOrder")){
			this.isFromOrder  = getIntent().getBooleanExtra("IsFromOrder",false);
		}

		//从订单过来且未指定仓库时不显示库存
		if(isFromOrder  && StringUtils.isEmpty(warehouseId)){
			findViewById(R.id.stock_count_ll).setVisibility(View.GONE);
		}
		// snList is static and shared with the SN screen. An SNList extra that is empty or absent
		// starts a new empty list.
		if(StringUtils.isNotEmpty(this.getIntent().getStringExtra("SNList")))
		{
			// A malformed SNList string is only printed, so snList keeps whatever the static held
			// before.
			try {
				if(StringUtils.isNotEmpty(this.getIntent().getStringExtra("SNList")))
				{
					snList = new JSONArray(this.getIntent().getStringExtra("SNList"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else//以数组形式保存商品sn列表
		{
			snList = new JSONArray();
		}

		// An absent tax rate becomes "0", so the tax field shows 0 rather than blank.
		if(StringUtils.isEmpty(taxRate))
		{
			taxRate = "0";
		}

		taxAmt = this.getIntent().getStringExtra("TaxAmt");

		unitNameView = (DropDownView) findViewById(R.id.unitName);//单位名称
		priceEdit =  (FormEditText) findViewById(R.id.price);
		countEdit = (EditText) findViewById(R.id.count);
		totalAmtEdit = (FormEditText) findViewById(R.id.totalAmt);
		taxRateEdit = (FormEditText) findViewById(R.id.taxRate);
		taxAmtEdit = (FormEditText) findViewById(R.id.taxAmt);

		shortBtn = (Button) findViewById(R.id.short_btn);
		plusBtn = (Button) findViewById(R.id.plus_btn);
		mustAddSnBtn = (Button) findViewById(R.id.must_add_sn_btn);
		codeBtnLayout = (LinearLayout) findViewById(R.id.ll_code_btn);

		// The same flag decides in saveProduct whether the tax rate is validated.
		if(1 == BaseActivity.isOpenPurchaseTaxRate ){
			findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.ll_rate).setVisibility(View.GONE);
		}
		try {
			// The detail answer reaches handle, which calls bindProductInfo; until then the
			// product fields are empty and no recalculation listeners are bound.
			productService.queryProductDetail(warehouseId,productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		titleBar.setTitle("进货商品");//进货商品
		((TextView)findViewById(R.id.title)).setText("进货信息");//进货信息

		titleBar.setRightFirstButton(R.drawable.title_finish_btn, new OnClickListener(){//保存
			@Override
			public void onClick(View v) {
				saveProduct();//添加到购进列表中
			}
		} , "保存");

		findViewById(R.id.delete_product).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an edited line exists in the list; for any other action the screen just
				// closes with result 1000 and nothing is removed.
				if(actionType.equals(IntentActions.ACTION_EDIT)){
					PurchasedAddActivity.purchaseList.remove(position);
				}
				PurchasedProductEditActivity.this.setResult(1000);//刷新购进列表
				finish();
			}
		});

		//选择序列号点击事件
		final String contactName = getIntent().getStringExtra("ContactName");

		// Opens the serial-number list with the current snList as JSON text. Request code 2 is
		// matched in onActivityResult, where result 12 triggers the count refresh.
		LinearLayout btn = (LinearLayout) findViewById(R.id.btn);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new OnClickListener() {    ///选择序列号
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IntentActions.ACTION_SN_LIST);
				intent.putExtra("ProductId", productId);
				intent.putExtra("SNList", PurchasedProductEditActivity.snList.toString());
				intent.putExtra("ClassType", "PurchaseMerchandiseEdit");
				intent.putExtra("ContactName", contactName);//供应商名称
				intent.putExtra("WarehouseId",warehouseId);
				intent.putExtra("WarehouseName",warehouseName);
				intent.putExtra("BranchName",branchName);//分支机构
				PurchasedProductEditActivity.this.startActivityForResult(intent,2);
			}
		});

		findViewById(R.id.product_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The image screen reads the URL from the static StringUtils.imgUrl, so it is set
				// just before starting; with no URL a tap does nothing.
				if(StringUtils.isNotEmpty(imageUrl)){
					StringUtils.imgUrl = imageUrl;
					startActivity(new Intent(IntentActions.VIEW_PRODUCT_IMAGE));
				}
			}
		});

	}

	//绑定商品信息：进货商品的商品信息中

	private void bindProductInfo(ServerResponse serverResponse)
	{
		try {
			// The product object sits under the "Data" key of the response data.
			final JSONObject product = serverResponse.getData().getJSONObject("Data");
			// Without the key snCount stays 0, so the product is treated as having no serial
			// numbers.
			if(product.has(BorrowKeys.SN_MANAGE_TYPE)){
				snCount = product.getInt(BorrowKeys.SN_MANAGE_TYPE);//商品sn维护类型，0-无需维护
			}
			if(snCount != 0 && BaseActivity.isOpenSn){
				findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			}
			//出入库状态
			if(snCount != 0 && BaseActivity.isOpenSn && BaseActivity.IsOpenIO ==0){//商品序列号维护，且出入库模式
				// In this mode the count cannot be typed or stepped; it changes only through the
				// serial-number screens and onRestart.
				shortBtn.setVisibility(View.GONE);
				plusBtn.setVisibility(View.GONE);
				mustAddSnBtn.setVisibility(View.VISIBLE);
				codeBtnLayout.setVisibility(View.VISIBLE);
				countEdit.setEnabled(false);
				mustAddSnBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {

						Intent intent = new Intent(IntentActions.ACTION_SN_LIST);
						intent.putExtra("ProductId", productId);
						intent.putExtra("SNList", snList.toString());
						intent.putExtra("ClassType", "PurchaseMerchandiseEdit");
						intent.putExtra("ContactName", getIntent().getStringExtra("ContactName"));//供应商名称
						intent.putExtra("WarehouseId",warehouseId);
						intent.putExtra("WarehouseName",warehouseName);
						intent.putExtra("BranchName",branchName);//分支机构
						startActivityForResult(intent,2);

					}
				});

				// The scan screen gets the product JSON, its SNRule, the current price text and
				// the current serials, using the same request code 2 as the list screen.
				codeBtnLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The serial-number scan answers 12 on request 2; its numbers come back in snList.
						startActivityForResult(new Intent(IntentActions.SCAN_SN_INTO_PURCHASE).putExtra("SNRule", product.optString("SNRule"))
								.putExtra("ClassType", "PurchaseMerchandiseEdit").putExtra("Position", position).putExtra("WarehouseId", warehouseId)
								.putExtra("ProductId", productId).putExtra("ProductObj", product.toString()).putExtra("BuyPrice", priceEdit.getText())
								.putExtra("SnList", snList.toString()), 2);
					}
				});
			}else{
				shortBtn.setVisibility(View.VISIBLE);
				plusBtn.setVisibility(View.VISIBLE);
				mustAddSnBtn.setVisibility(View.GONE);
				codeBtnLayout.setVisibility(View.GONE);
				countEdit.setEnabled(true);
				shortBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						 // With IsOpenIO 2 and SN enabled, a count of 1 or less is left as is and
						 // the minus button is greyed; otherwise, for example, 3 becomes "2.0".
						 if(2 == BaseActivity.IsOpenIO  && isOpenSn){ //无下边的减号  double  判断库存
							if(StringUtils.toDouble(countEdit.getText().toString()) <= 1){
								shortBtn.setBackgroundResource(R.drawable.short_btn_false);
								hasStock = false;
							}else{
								hasStock = true;
								shortBtn.setBackgroundResource(R.drawable.short_btn_true);
								double d = StringUtils.toDouble(countEdit.getText().toString());
								countEdit.setText("" + (d-1));
							}
						}else{
							// Here only a result of exactly 0 is refused: 1 stays 1, while 3
							// becomes "2.0".
							double d = StringUtils.toDouble(countEdit.getText().toString());
							if(d -1 != 0.0) {
								countEdit.setText("" + (d-1));
							}
						}

					}
				});

				plusBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Caps the count at the stock expressed in the chosen unit. With stock 25
						// and ratio 10, a whole-number unit allows (int)(2.5 + 0.0001) = 2, so the
						// step from 1 to 2 is refused because 2 < 2 fails.
						if(2 == BaseActivity.IsOpenIO && isOpenSn){ //只判断

							String countStr = countEdit.getText().toString();
							double currentCount = 0.0;
							if(StringUtils.isNotEmpty(countStr))
								currentCount =  StringUtils.toDouble(countStr);

							double totalS = StringUtils.toDouble(stockCount);
							if(!"1".equals(isDecimal)) {
								if(currentCount + 1 < (int) (totalS / StringUtils.toInt(unitRatio)+0.0001)){

									countEdit.setText("" + (currentCount + 1));
									updateShortButtonState();
								}else{
									// When the cap is reached, the count is left unchanged, the
									// minus button is shown active and a toast explains why.
									shortBtn.setBackgroundResource(R.drawable.short_btn_true);
									Toast.makeText(PurchasedProductEditActivity.this,"无更多可用库存！",1000).show();
								}
							}else{
								// Decimal units compare against the unrounded quotient plus a
								// small tolerance, so with stock 25 and ratio 10 the step from 1
								// to 2 passes, since 2 < 2.50001.
								if(currentCount + 1 < totalS / StringUtils.toInt(unitRatio)+0.00001){
									countEdit.setText("" + (currentCount + 1));
									updateShortButtonState();
								}else{
									shortBtn.setBackgroundResource(R.drawable.short_btn_true);
									Toast.makeText(PurchasedProductEditActivity.this,"无更多可用库存！",1000).show();
								}
							}
						}else{
							// Outside that mode the plus button has no upper bound; an empty count
							// counts as 0, so the first tap gives "1.0".
							String countStr = countEdit.getText().toString();
							double currentCount = 0.0;
							if(StringUtils.isNotEmpty(countStr))
								currentCount =  StringUtils.toDouble(countStr);
							countEdit.setText("" + (currentCount + 1));
						}
					}
				});
			}

			String productName = product.getString(BorrowKeys.PRODUCT_NAME);//商品名称
			TextView productNameView = (TextView) findViewById(R.id.product_name);
			productNameView.setText(productName);

			String productForm = product.getString(BorrowKeys.PRODUCT_FORM);
			TextView productFormView = (TextView) findViewById(R.id.product_form);
			productFormView.setText(StringUtils.formatDisplayText(productForm));

			//增加多规格属性
			if(PermissionUtil.getAttributeMode()  == 2){
				findViewById(R.id.attribute_ll).setVisibility(View.GONE);
			}else{
				findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
				String attribute = "";
				if(product.has(BorrowKeys.PRODUCT_ATTRIBUTE)){
					attribute = PermissionUtil.formatAttribute(product.getString(BorrowKeys.PRODUCT_ATTRIBUTE));
				}
				TextView attributeView = (TextView) findViewById(R.id.attribute);
				attributeView.setText(StringUtils.formatDisplayText(attribute));
			}

			stockCount = product.getString(BorrowKeys.STOCK_COUNT);

			// The permission hides only the cost row; the cost text below is filled in either way.
			if(PermissionUtil.hasPermission(PermissionUtil.VIEW_COST_PRICE)){
				findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
			}
			this.costPriceView = (TextView) findViewById(R.id.cost_price);
			stockCountView = (TextView)findViewById(R.id.product_stockCount);
			//商品单位信息
			final JSONArray unitList = product.getJSONArray("UnitList");
			int length = unitList.length();
			String mainUnitId = "";//主单位id
			String mainUnitPrice = "";//主单位成本价
			// Takes the first unit flagged IsMainUnit 1. If none is flagged, mainUnitId stays ""
			// and the main-unit branch below matches only an empty unitId.
			for(int i=0;i<length;i++)
			{
				if(unitList.getJSONObject(i).getInt("IsMainUnit") == 1)
				{
					mainUnitName = unitList.getJSONObject(i).getString("UnitName");//主计量单位
					mainUnitId = unitList.getJSONObject(i).getString("UnitId");
					mainUnitPrice = unitList.getJSONObject(i).getString("BuyPrice");//主计量单位价格
					break;
				}
			}

			length = unitList.length();
			// For a non-main chosen unit, the list's ratio replaces the ratio passed in, and the
			// stock and cost labels are shown in that unit.
			for(int j=0;j<length;j++)
			{
				if(unitList.getJSONObject(j).getString("UnitId").equals(this.unitId)  &&  unitList.getJSONObject(j).getInt("IsMainUnit") == 0)
				{
					unitRatio = unitList.getJSONObject(j).getString("UnitRatio");// 采购单位比例
					updateStockText(unitRatio,unitName);
					costPriceView.setText(StringUtils.formatPrice(unitList.getJSONObject(j).getString("BuyPrice")) + "/" + unitName);
					break;
				}
			}

			// For the main unit, stock is shown unconverted, formatted as a decimal only when the
			// unit allows decimals, next to the main unit's cost price.
			if(mainUnitId.equals(this.unitId))
			{
				if("1".equals(isDecimal))
				{
					stockCountView.setText(StringUtils.formatDecimal(StringUtils.toDouble(stockCount)) + mainUnitName);
				}
				else
				{
					stockCountView.setText(stockCount + mainUnitName);
				}
				costPriceView.setText(StringUtils.formatPrice(mainUnitPrice) + "/" + mainUnitName);
			}

			unitNameView.setText(this.unitName);

			// With a single unit, or a line coming from an order, the picker gets no click
			// listener, so the unit cannot be changed here.
			if(unitList.length() == 1 || isFromOrder)
			{
				unitNameView.setDisable(false);
			}
			else
			{
				// Request code 1 is answered in onActivityResult with the chosen unit's id, name,
				// decimal flag, price and ratio.
				unitNameView.setOnClickListener(new OnClickListener() {// 单位选择
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(IntentActions.BILL_PRODUCT_UNIT_SELECT);
						intent.putExtra("UnitList", unitList.toString());
						intent.putExtra("UnitId",unitId);
						startActivityForResult(intent, 1);
					}
				});
			}

			priceEdit.setText(StringUtils.formatAmount(buyPrice));

			// Serial-tracked products show the count as a whole number, because it must match the
			// number of serials.
			if(snCount != 0 && isOpenSn )
			{
				countEdit.setText(""+StringUtils.toInt(buyCount));
			}
			else
			{
				if("1".equals(isDecimal)) {
					countEdit.setText(StringUtils.formatDecimal(StringUtils.toDouble(buyCount)));
				}else
					countEdit.setText(buyCount);
			}

			// The first total is count × price, for example 3 × 2.5 = 7.5, formatted as an amount.
			totalAmtEdit.setText(StringUtils.formatAmount(""+StringUtils.toDouble(buyCount) * StringUtils.toDouble(buyPrice)));

			taxRateEdit.setText(taxRate);
			taxAmtEdit.setText(StringUtils.formatAmount(taxAmt));

			if(product.has(BorrowKeys.PRODUCT_IMAGE)){
				imageUrl =  product.getString(BorrowKeys.PRODUCT_IMAGE);
			}
			ImageView productImage = (ImageView) findViewById(R.id.product_image);
			if(StringUtils.isNotEmpty(imageUrl)){
				// A new loader is made for each bind, with this activity as its listener. A
				// drawable returned at once is set here, and one delivered later goes through
				// onImageLoaded.
				ImageLoader mImageLoader = new ImageLoader(this);
				Drawable drawable = mImageLoader.loadDrawable(productImage, imageUrl, this, false);
				if (drawable != null) {
					productImage.setImageDrawable(drawable);
				}
			}
			// Runs after the count is filled, so the minus button reflects the starting count.
			updateShortButtonState();
			// Bound last, so the setText calls above do not trigger the price, total and tax
			// recalculations.
			bindListeners();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

	}

	//按单位换算比例显示库存，不足一个单位的部分以主单位显示
	private void updateStockText(String unitRatio,String unitName){
		int r = 1;
		if(StringUtils.isNotEmpty(unitRatio)){
			r = StringUtils.toInt(unitRatio);
		}

		int t = StringUtils.toInt(stockCount);
		double t1 = StringUtils.toDouble(stockCount);

		if(r != 0){
			t = t/r;
		}

		double y = t1 - t*r;
		if(0 < y){
			stockCountView.setText(t + unitName +  y + mainUnitName );
		}else{
			if("1".equals(isDecimal))
			{
				stockCountView.setText(t + unitName );//商品库存(小数)
			}
			else
			{
				stockCountView.setText(t + unitName );//商品库存
			}
		}
	}

	/**
	 * 保存商品信息到商品列表
	 */
	final void saveProduct()
	{
		try {
			// Only an edited line is saved; for other action types the save button does nothing.
			if(actionType.equals(IntentActions.ACTION_EDIT))
			{
				taxAmt = taxAmtEdit.getText();
				taxRate = taxRateEdit.getText();
				buyPrice = priceEdit.getText();
				buyCount = countEdit.getText().toString();

				// Each entry gives FieldValidator a label, a required flag, the value and a type
				// code. If the result is not valid, its message is shown and nothing is stored.
				JSONArray validatorArray = new JSONArray();
				validatorArray.put(new JSONObject()
						.put(FieldValidator.LABEL, "单价")
						.put(FieldValidator.REQUIRED, true)
						.put(FieldValidator.VALUE, buyPrice)
						.put(FieldValidator.TYPE, 4));
				validatorArray.put(new JSONObject()
						.put(FieldValidator.LABEL, "数量")
						.put(FieldValidator.REQUIRED, true)
						.put(FieldValidator.VALUE, buyCount)
						.put(FieldValidator.TYPE, 16));
				validatorArray.put(new JSONObject()
						.put(FieldValidator.LABEL, "总金额")
						.put(FieldValidator.REQUIRED, true)
						.put(FieldValidator.VALUE, totalAmtEdit.getText())
						.put(FieldValidator.TYPE, 4));
				if(1 == BaseActivity.isOpenPurchaseTaxRate) {
					validatorArray.put(new JSONObject()
							.put(FieldValidator.LABEL, "税率")
							.put(FieldValidator.REQUIRED, true)
							.put(FieldValidator.VALUE, taxRate)
							.put(FieldValidator.TYPE, 15));
				}
				JSONObject validatorResult = FieldValidator.validate(validatorArray);
				if (!validatorResult.getBoolean(FieldValidator.IS_VALID))
				{
					alert(validatorResult.getString(FieldValidator.MESSAGE));
					return;
				}

				// Counts of zero or less are refused even after the validator passes.
				if(StringUtils.toDouble(buyCount) <= 0)
				{
					alert("数量必须大于0。");
					return;
				}

				// Fractions are refused only when isDecimal is exactly "0"; any other flag value
				// lets them through.
				if("0".equals(isDecimal) && !DateUtil.isInteger(buyCount))
				{
					alert("单位为 "+unitName+" 时，商品数量不能为小数。");
					return;
				}

				// The list entry is changed in place and before the serial check below, so a
				// mismatch keeps the screen open while the new values are already in the list.
				Map product = (Map) PurchasedAddActivity.purchaseList.get(position);
				product.put("TaxRate", taxRate);
				product.put("TaxAmt",taxAmt);
				// The after-tax amount is total plus tax, for example 100 + 13 = 113, formatted as
				// an amount.
				product.put("AfterTaxAmt", StringUtils.formatAmount(""+(StringUtils.toDouble(totalAmtEdit.getText()) + StringUtils.toDouble(taxAmt)))+"");
				product.put("ProductUnitName", unitName);//商品单位名称
				product.put("ProductUnit",unitId);//商品单位Id
				product.put("IsDecimal", isDecimal);
				product.put("BuyAmt", totalAmtEdit.getText());
				product.put("BuyPrice", buyPrice);//进货价格
				product.put("BuyCount", buyCount);//进货数量
				product.put("PriceType", priceType);  //价格类型
				product.put("UnitRatio",unitRatio); //单位换算比例


				((Map) PurchasedAddActivity.purchaseList.get(position)).put("SNList", snList);
				boolean isSnValid = true;	//当前商品SN是否有效

				// The serial count must equal the whole-number count only in serial mode with
				// IsOpenIO 0; for example, a count of 3 with 2 serials keeps the screen open with
				// a toast.
				if(snCount != 0 && isOpenSn && BaseActivity.IsOpenIO ==0)
				{//维护商品SN且出入库模式下
					if(null == snList && StringUtils.toInt(buyCount) != 0){
						isSnValid = false;
					}else if(null != snList && StringUtils.toInt(buyCount) != snList.length()){
						isSnValid = false;
					}
				}
				if(!isSnValid){
					ToastUtil.showToast(PurchasedProductEditActivity.this, "该商品进货数量与序列号数量不一致，请维护序列号！", Toast.LENGTH_LONG);
				}else{
					finish();
				}
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Greys the minus button and clears hasStock at a count of 1 or less; above 1 the button looks
	 * active. It is called from the count watcher on every edit.
	 */
	final void updateShortButtonState(){
		//数量大于1时减号可用
		if(StringUtils.toDouble(countEdit.getText().toString()) <= 1){
			shortBtn.setBackgroundResource(R.drawable.short_btn_false);
			hasStock = false;
		}else{
			hasStock = true;
			shortBtn.setBackgroundResource(R.drawable.short_btn_true);
		}
	}

	private void bindListeners()
	{
		// A price change sets total = price × count, for example 2.5 × 4 = 10.
		priceEdit.setOnTextChangedListener(new FormEditText.TextChangeListener() {
			@Override
			public void onTextChanged(String text) {
				double totAmt = StringUtils.toDouble(text)*StringUtils.toDouble(countEdit.getText().toString());
				totalAmtEdit.setText(StringUtils.formatAmount(""+totAmt).toString());

			}
		});

		// On every count edit the minus state is refreshed first, then the total is recomputed as
		// count × price.
		countEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateShortButtonState();//更新减号按钮状态
			}

			@Override
			public void afterTextChanged(Editable editable) {

				double totAmt = StringUtils.toDouble(editable.toString())*StringUtils.toDouble(priceEdit.getText());
				totalAmtEdit.setText(StringUtils.formatAmount(""+totAmt).toString());
			}
		});

		// Works the price back from the total, treating an empty count as 1. If a tax rate is set,
		// tax is taken from the total and the price from what remains: total 113, count 2, rate 13
		// gives tax 14.69 and price (113 − 14.69) / 2 = 49.155, formatted.
		totalAmtEdit.setOnTextChangedListener(new FormEditText.TextChangeListener() {
			@Override
			public void onTextChanged(String text) {//总金额  税额 手动计算

				double totAmt = 0;
				if (!StringUtils.isEmpty(text)) {
					totAmt = StringUtils.toDouble(text).doubleValue();
				}

				double buyCountV = 1;
				if (!StringUtils.isEmpty(countEdit.getText().toString())) {
					buyCountV = StringUtils.toDouble(countEdit.getText().toString()).doubleValue();
				}

				double buyprice = totAmt/buyCountV;
				priceEdit.setText(StringUtils.formatAmount(""+buyprice).toString());

				if (!StringUtils.isEmpty(taxRateEdit.getText())) {
					double taxAmt = totAmt * StringUtils.toDouble(taxRateEdit.getText().toString()) / 100;
					taxAmtEdit.setText(StringUtils.formatAmount("" + taxAmt));

					// Tax is rounded half-up to 2 decimals before it is subtracted, so the price
					// matches the tax amount shown.
					BigDecimal b = new BigDecimal(taxAmt);
					double remainAmt = totAmt - b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
					priceEdit.setText(StringUtils.formatAmount(""+remainAmt/buyCountV)+"");
				}

			}
		});

		// A tax-rate change keeps the total and recomputes tax and price from it: total 200, count
		// 4, rate 10 gives tax 20 and price (200 − 20) / 4 = 45. With no rate, nothing changes.
		taxRateEdit.setOnTextChangedListener(new FormEditText.TextChangeListener() {
			@Override
			public void onTextChanged(String text) {

				double totAmt = 0;
				if (!StringUtils.isEmpty(totalAmtEdit.getText())) {
					totAmt = StringUtils.toDouble(totalAmtEdit.getText()).doubleValue();
				}

				double buyCountV = 1;
				if (!StringUtils.isEmpty(countEdit.getText().toString())) {
					buyCountV = StringUtils.toDouble(countEdit.getText().toString()).doubleValue();
				}

				if (!StringUtils.isEmpty(taxRateEdit.getText())) {
					double taxAmt = totAmt * StringUtils.toDouble(taxRateEdit.getText().toString()) / 100;
					taxAmtEdit.setText(StringUtils.formatAmount("" + taxAmt));

					BigDecimal b = new BigDecimal(taxAmt);
					double remainAmt = totAmt - b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
					priceEdit.setText(StringUtils.formatAmount(""+remainAmt/buyCountV)+"");
				}

			}
		});
	}

	@Override
	public void onImageLoaded(ImageView imv, Drawable drawable,
						String url) {
		// The drawable goes into the view the loader hands back; a null drawable leaves the view
		// as it was.
		if (drawable != null) {
			imv.setImageDrawable(drawable);
		}
	}


	@Override
	public void handle(Object obj, MessageType messagetype) {
		try {
			if (obj instanceof ServerResponse)
			{
				ServerResponse serverResponse = (ServerResponse) obj;

				// A failed response shows its message as a dialog; successful answers for other
				// actions are ignored.
				if (serverResponse.getData().getBoolean(ServerResponse.IS_SUCCESS))
				{

					String apiString = serverResponse.getAction();
					//商品详情接口
					if (BorrowInService.ACTION_QUERY_PRODUCT_DETAIL.equals(apiString))
					{
						bindProductInfo(serverResponse);
					}
				}
				else
				{
					//显示该信息
					String msg = serverResponse.getData().getString(ServerResponse.MESSAGE);
					sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		// A result with no data is ignored, whatever the request code.
		if (data != null) {
			if (1 == requestCode) {
				// Unit selection replaces the unit, its decimal flag and its cost label. The price
				// field is overwritten only when the user may view cost prices.
				this.unitId = data.getStringExtra("UnitId");
				LogUtil.debug("PurchasedProductEdit","选择的商品id为：" + this.unitId);
				this.unitName = data.getStringExtra("UnitName");
				this.isDecimal = data.getStringExtra("IsDecimal");
				String price = data.getStringExtra("BuyPrice");//进货价格

				if(PermissionUtil.hasPermission(PermissionUtil.VIEW_COST_PRICE)){
					priceEdit.setText(StringUtils.formatAmount(price));//进货商品单位的单价
				}

				unitNameView.setTextValue(unitName, true);
				costPriceView.setText(StringUtils.formatPrice(price)+"/"+unitName);
				// 如果选择的不是主单位需要计算库存量是多少 比如 鸭脖。主单位 个。辅单位 包。换算比例 10个/1包
				if(!"1".equals(data.getStringExtra("IsMainUnit"))){
					unitRatio = data.getStringExtra("UnitRatio");
					updateStockText(unitRatio,unitName);

				}else{
					unitRatio = "1";
					stockCountView.setText(stockCount + unitName );//商品库存
				}
			}else if(requestCode == 102 && resultCode == 3){ //价格方案返回选择的方案得到的价格
				// A price-plan answer (request 102, result 3) records the chosen plan id as
				// priceType and puts its price in the price field.
				this.priceType = data.getStringExtra("SeletcedId");
				String price = data.getStringExtra("Price");
				FormEditText priceEditT = (FormEditText) findViewById(R.id.price);
				priceEditT.setText(price);
			} else if(2 == requestCode && resultCode == 12)
			{
				// onRestart is called directly so the count is reset from snList right away, not
				// only when the activity next restarts.
				needsRefresh = true;
				this.onRestart();
			}
		}
		
	}
	@Override
	protected void onRestart() {
		// The flag limits the reset to one SN answer, so later restarts do not overwrite a count
		// typed since. With 4 serials the count becomes "4", and the count watcher then recomputes
		// the total.
		if(needsRefresh)
		{
			if(null != snList && 0 != snCount)
			{
				countEdit.setText("" + snList.length());
			}
			needsRefresh = false;
		}
		super.onRestart();
	}
}
