/*
 * Edits one line of a sales return. It reads the line's values from the launching intent and asks
 * BorrowInService for the product's detail; when that reply reaches handle, it fills the stock,
 * unit, price, count, total and tax fields. Price, count, total and tax rate are tied together by
 * listeners that all go through PriceChangedListener.recompute, and a shared busy flag keeps their
 * writes to each other from looping. Unit, price level and serial numbers are picked in other
 * screens, whose results come back through onActivityResult under request codes 1, 102 and 2.
 * Saving validates the fields and writes them into the map at position in
 * SaleReturnAddActivity.selectedProducts, a static list shared with that activity, and deleting
 * removes that entry.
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
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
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
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleReturnProductEditActivity extends BaseActivity implements ImageLoader.ImageLoadListener {
	private String tag = "PurchasedDetailProductActivity";
	BorrowInService service = null;
	private TitleBarView titleBar = null;
	String productId = "";
	/**
	 * Price and count arrive as text from the intent and are replaced with the field contents when
	 * the line is saved.
	 */
	String returnPrice = "";
	String returnCount = "";
	String taxRate = "";
	private String taxAmt = "";
	double needReturnCount = 0.00;	//商品总的退货数量

	private String stockCount = "";
	/**
	 * Index of this line in SaleReturnAddActivity.selectedProducts; save edits the map at this
	 * index and delete removes it.
	 */
	int position = 0;
	private DropDownView unitNameView = null;
	FormEditText priceEdit = null;
	EditText countEdit = null;
	FormEditText totalAmtEdit = null;
	FormEditText taxRateEdit = null;
	FormEditText taxAmtEdit = null;
	boolean isCountEnabled = true;
	private int serialCount = 0; // 商品是否启用序列号，非0表示启用
	private Button shortButton = null;
	private Button plusButton = null;
	private Button addSnButton = null;

	private String actionType = "";

	String unitId = "";
	private String unitName = "";
	private String isDecimal = "";	//当前单位是否是小数单位
	private String mainUnitName = "";	//主单位名称
	String warehouseId = "";
	String warehouseName = "";
	String branchName = "";
	/**
	 * Serials chosen for this line, as a JSON array of objects carrying SerialId; it is null when
	 * none came in, and it is replaced whole when the serial screen returns.
	 */
	JSONArray snList = null;
	private JSONArray originalSnList = null; // 编辑时的原始序列号，用于更新商品目录

    private int saleType = 0;	//0 零售 / 1 批发

    /**
     * Set from the IsHasSN extra; it only chooses whether the serial button offers to select or to
     * add serials.
     */
    boolean hasSn = false;

	private TextView stockCountView = null;
	private TextView costPriceView = null;

	/**
	 * Price level sent to and returned by the price screen; the PriceType extra replaces this
	 * default on start.
	 */
	String priceType = "1";
	/**
	 * Reference price saved with the line; it is set from the intent, then from a unit change or a
	 * price-level pick.
	 */
	String refPrice = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchased_return_product_edit);
		initViews();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Reads the line from the intent, finds the views and starts the product query. Everything
	 * that depends on the product waits for onProductLoaded, so the −/+ buttons and the text
	 * watchers are not bound yet when this returns.
	 */
	private void initViews() {
		service = new BorrowInService(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
        
        productId = getIntent().getStringExtra("ProductId");
        returnCount = getIntent().getStringExtra("ReturnCount");
        returnPrice = getIntent().getStringExtra("ReturnPrice");
        taxRate = getIntent().getStringExtra("TaxRate");
        position = getIntent().getIntExtra("Position", 0);
        actionType = getIntent().getStringExtra("ActionType");
        saleType = getIntent().getIntExtra("SaleType", 0);//0 零售 / 1 批发
        priceType = getIntent().getStringExtra("PriceType");

        //0 零售方法
        if (SaleReturnProductEditActivity.this.saleType == 0) {
			// Retail and wholesale lines check different permissions before showing the reference
			// price row.
			if (PermissionUtil.hasPermission(PermissionUtil.VIEW_SALE_PRICE)) {
				findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
			}
		}else{//1 批发方法
			if (PermissionUtil.hasPermission(PermissionUtil.VIEW_PF_PRICE)) {
				findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
			}
		}

		refPrice = PermissionUtil.getStringExtra(getIntent(), "RefPrice");



		// Without a NeedReturnCount extra the cap is Double.MAX_VALUE, so neither the + button nor
		// the save check limits the count.
		if(getIntent().hasExtra("NeedReturnCount")){
			needReturnCount = StringUtils.toDouble(getIntent().getStringExtra("NeedReturnCount"));
		}else{
			needReturnCount = Double.MAX_VALUE;
		}


        unitId = getIntent().getStringExtra("UnitId");
        unitName = getIntent().getStringExtra("UnitName");
        isDecimal = getIntent().getStringExtra("IsDecimal");

        warehouseId = getIntent().getStringExtra("WarehouseId");
        warehouseName = getIntent().getStringExtra("WarehouseName");

        branchName = getIntent().getStringExtra("BranchName");
		if(getIntent().hasExtra("SNList")) {
			try {
				if (StringUtils.isNotEmpty(getIntent().getStringExtra("SNList")))
					snList = new JSONArray(getIntent().getStringExtra("SNList"));

				// The original serials are copied into a separate array, so saveNewSerials can
				// later compare them with whatever snList has become; a malformed SNList string
				// leaves both arrays null.
				if (snList != null) {
					originalSnList = new JSONArray();
					for(int i=0;i<snList.length();i++)
						originalSnList.put(snList.get(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        
        hasSn = getIntent().getBooleanExtra("IsHasSN", false);
        
        // An empty rate becomes "0", so the rate field and the tax math start from zero.
        if(StringUtils.isEmpty(taxRate))
        	taxRate = "0";
        // The tax amount from the intent is only displayed; it is recalculated once any of the
        // linked fields changes.
        taxAmt = getIntent().getStringExtra("TaxAmt");

		unitNameView = (DropDownView) findViewById(R.id.unitName);
		priceEdit = (FormEditText) findViewById(R.id.price);
		countEdit = (EditText) findViewById(R.id.count);
		totalAmtEdit = (FormEditText) findViewById(R.id.totalAmt);
		taxRateEdit = (FormEditText) findViewById(R.id.taxRate);
		taxAmtEdit = (FormEditText) findViewById(R.id.taxAmt);
		shortButton = (Button) findViewById(R.id.short_btn);
		plusButton = (Button) findViewById(R.id.plus_btn);
		addSnButton = (Button) findViewById(R.id.must_add_sn_btn);
		
		// The tax row shows only when isOpenSaleTaxRate is 1, the same flag that decides whether
		// save validates the rate.
		if(1 == isOpenSaleTaxRate)
			findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.ll_rate).setVisibility(View.GONE);
		
		try {
			// The reply is dispatched by handle to onProductLoaded; an exception here only prints
			// a stack trace and leaves the product fields empty.
			service.queryProductDetail(warehouseId,productId);//查询商品信息
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		titleBar.setTitle("退货商品");
		((TextView)findViewById(R.id.title)).setText("退货信息");
		titleBar.setRightFirstButton(R.drawable.title_finish_btn,new SaveClickListener(this),"保存");
		findViewById(R.id.delete_product).setOnClickListener(new DeleteClickListener(this));
		
		String contactName = getIntent().getStringExtra("ContactName");
		LinearLayout btnll = (LinearLayout) findViewById(R.id.btn);
		btnll.setVisibility(View.VISIBLE);
		// The listener keeps the contact name and passes it to the price screen.
		btnll.setOnClickListener(new PriceClickListener(this,contactName));
		
		findViewById(R.id.product_image).setOnClickListener(new ProductImageClickListener(this));
	}

	String imageUrl = "";
	/**
	 * Fills the screen from the product detail reply. It binds the text watchers last, after every
	 * field has its starting value.
	 */
	private void onProductLoaded(ServerResponse data) {

		try {
			JSONObject responseData = data.getData();
			// The product sits under Data inside the response body; a missing required key throws
			// JSONException, which is caught at the end and leaves the rest of the screen
			// unfilled.
			responseData = responseData.getJSONObject("Data");
			if (responseData.has(BorrowKeys.SERIAL_FLAG)) {
				serialCount = responseData.getInt(BorrowKeys.SERIAL_FLAG);
			}

			if(serialCount!=0&&isOpenSn)
				findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			// Serial mode needs a serial-tracked product, isOpenSn set and IsOpenIO at 0. In that
			// mode the count comes only from the number of serials picked, so typing and −/+ are
			// turned off; the same three conditions gate the serial checks in saveReturnProduct.
			if (serialCount != 0 && isOpenSn && 0 == IsOpenIO) {
				// A scanned bill whose line already has serials picks from existing serials;
				// otherwise new serials are entered.
				if (SaleReturnAddActivity.isBillScaned && hasSn) {
					addSnButton.setText("选择序列号");
				} else {
					addSnButton.setText("新增序列号");
				}

				shortButton.setVisibility(View.GONE);
				plusButton.setVisibility(View.GONE);
				addSnButton.setVisibility(View.VISIBLE);

				countEdit.setEnabled(false); // 将商品数量设置为不可编辑

				addSnButton.setOnClickListener(new AddSnClickListener(this));
			} else {
				shortButton.setVisibility(View.VISIBLE);
				plusButton.setVisibility(View.VISIBLE);
				addSnButton.setVisibility(View.GONE);
				countEdit.setEnabled(true); // 将商品数量设置为可编辑

				shortButton.setOnClickListener(new ShortClickListener(this));
				plusButton.setOnClickListener(new PlusClickListener(this));
			}

			String productName = PermissionUtil.getString(responseData, BorrowKeys.PRODUCT_NAME);

			((TextView) findViewById(R.id.product_name)).setText(productName);

			String productForm = PermissionUtil.getString(responseData, BorrowKeys.PRODUCT_FORM);

			((TextView) findViewById(R.id.product_form))
					.setText(StringUtils.toDisplayText(productForm));

			// Attribute mode 2 hides the attribute row, and any other mode shows it; a product
			// without the attribute key gets an empty attribute string.
			if (2 == PermissionUtil.getAttributeMode()) {
				findViewById(R.id.attribute_ll).setVisibility(View.GONE);
			} else {
				findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
				String attribute = "";
				if(responseData.has(BorrowKeys.PRODUCT_ATTRIBUTE))
					attribute = responseData.getString(BorrowKeys.PRODUCT_ATTRIBUTE);

				((TextView) findViewById(R.id.attribute)).setText(StringUtils.toDisplayText(PermissionUtil.formatAttribute(attribute)));
			}

			stockCountView = ((TextView) findViewById(R.id.product_stockCount));
			costPriceView = (TextView) findViewById(R.id.cost_price);

			stockCount = PermissionUtil.getString(responseData, BorrowKeys.STOCK_COUNT);

			// UnitList holds one object per unit with UnitId, UnitName, UnitRatio, IsMainUnit,
			// SalePrice and PFPrice; the first loop takes the main unit and the second takes the
			// line's current unit.
			JSONArray unitList = responseData.getJSONArray("UnitList");
			//关于成本与售价：主单位成本与售价显示在界面上
			String mainUnitId = "";
			String mainPrice  = "";
			//设置主单位
			for (int j = 0, l = unitList.length(); j < l; j++) {
				// Only the first unit flagged IsMainUnit 1 is used; with none, mainUnitId stays
				// empty.
				if (unitList.getJSONObject(j).getInt("IsMainUnit") == 1) {
					mainUnitName = unitList.getJSONObject(j).getString("UnitName");
					mainUnitId = unitList.getJSONObject(j).getString("UnitId");
					if(SaleReturnProductEditActivity.this.saleType == 0){//零售
						mainPrice = unitList.getJSONObject(j).getString("SalePrice");
					}else{//批发
						mainPrice = unitList.getJSONObject(j).getString("PFPrice");
					}
					break;
				}
			}

			//计算库存数量的时候，需要传递当前商品所对应的单位的库存数

			for (int k = 0, len = unitList.length(); k < len; k++) {
				// For the line's own unit, the stock is shown converted by its ratio, and the
				// reference price is that unit's retail or wholesale price.
				if(unitList.getJSONObject(k).getString("UnitId").equals(unitId)){

					showUnitRatio(unitList.getJSONObject(k).getString("UnitRatio"),unitName);

					String costPriceText = "";

					if(SaleReturnProductEditActivity.this.saleType == 0){//零售
						costPriceText = unitList.getJSONObject(k).getString("SalePrice");
					}else{//批发
						costPriceText = unitList.getJSONObject(k).getString("PFPrice");
					}

					costPriceView.setText(StringUtils.formatPrice(costPriceText)+"/"+unitName);

					break;
				}
			}

			// Runs after the unit loop, so for the main unit these plain stock and main-unit price
			// texts replace what showUnitRatio and the loop wrote.
			if(mainUnitId.equals(unitId)){//当前所选的就是主单位，主单位有多单位的话显示为 1箱多瓶
				//显示库存，不需要其它多单位转换比例处理

				if("1".equals(isDecimal))//或者浮点型
					stockCountView.setText(StringUtils.formatCount(StringUtils.toDouble(stockCount)) + mainUnitName);//+多少个
				else
					stockCountView.setText(stockCount + mainUnitName);//+多少个

				costPriceView.setText(StringUtils.formatPrice(mainPrice)+"/"+mainUnitName);
			}

			unitNameView.setText(unitName);

			// The unit can be changed only when the product has more than one unit and the bill
			// was not scanned; otherwise no click listener is attached.
			if (unitList.length() != 1 && !SaleReturnAddActivity.isBillScaned) { // 如果多单位的话
				//设置多单位的相应处理：
				//1.修改零售/批发 单价
				//2.修改库存数量显示
				unitNameView
						.setOnClickListener(new UnitClickListener(this, unitList));
			} else {
				unitNameView.setDisable(false);
			}

			TextView titleTv = (TextView) findViewById(R.id.refer_price_label);
			if(saleType == 0)
				titleTv.setText("零售价：");
			else if(saleType == 1)
				titleTv.setText("批发价：");

			// These writes happen before bindTextWatchers, so they don't trigger recompute, and
			// the tax amount from the intent is shown as passed rather than recalculated.
			priceEdit.setText(StringUtils.formatAmount(returnPrice));
			countEdit.setText(StringUtils.formatCount(StringUtils.toDouble(returnCount)));
			
			// The initial total is count × price; for example, 3 × 2.5 gives 7.5 before
			// formatting.
			totalAmtEdit.setText(StringUtils.formatAmount(""+StringUtils.toDouble(returnCount)*StringUtils.toDouble(returnPrice)));


			taxRateEdit.setText(StringUtils.formatRate(taxRate));
			taxAmtEdit.setText(StringUtils.formatAmount(taxAmt));

			imageUrl = PermissionUtil.getString(responseData, BorrowKeys.PRODUCT_IMAGE);
			
			ImageView productImage=(ImageView)findViewById(R.id.product_image);
			// A drawable that loadImage returns at once is set here; one that arrives later is set
			// by onImageLoaded.
			if(StringUtils.isNotEmpty(imageUrl)){
				ImageLoader il=new ImageLoader(this);
				Drawable drawable=il.loadImage(productImage, imageUrl,this,false);
				if(drawable!=null)
					productImage.setImageDrawable(drawable);
			}
			
			// Needs countEdit already filled, since the button states are read from its text.
			updateShortPlusButtons();//更新加减号
			bindTextWatchers();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 展示单位以及库存数量换算
	 */
	private void showUnitRatio(String unitRatio,String unitName){
		LogUtil.debug("eee",unitRatio+":"+unitName);
		// Splits the stock, held in main units, into whole units of the chosen unit plus a
		// main-unit remainder. Stock 25 with ratio 12 gives 2 whole units and 25 − 24 = 1 left,
		// shown as 2, the unit name, 1 and the main unit name.
		int ratio = StringUtils.toInt(unitRatio);

		int stockCountIntTemp = StringUtils.toInt(stockCount);
		double stockCountDobTemp = StringUtils.toDouble(stockCount);
		// A ratio of 0 skips the division, which would throw ArithmeticException for int operands;
		// the remainder then equals the whole stock.
		if(ratio!=0){
			stockCountIntTemp = stockCountIntTemp/ratio;
		}
		double remainderTemp = stockCountDobTemp - ratio*stockCountIntTemp;

		// Only a positive remainder adds the main-unit part; an exact split shows whole units
		// alone.
		if(0 < remainderTemp){
			if("1".equals(isDecimal))
				stockCountView.setText(stockCountIntTemp + unitName+StringUtils.formatNumber(remainderTemp)+mainUnitName);//+多少个
			else
				stockCountView.setText(stockCountIntTemp + unitName+StringUtils.formatNumber(remainderTemp)+mainUnitName);//+多少个
		}else{
			if("1".equals(isDecimal))//或者浮点型
				stockCountView.setText(stockCountIntTemp+unitName);//+多少个
			else
				stockCountView.setText(stockCountIntTemp+unitName);//+多少个
		}
	}

	/**
	 * 缓存序列号,将本次选择的序列号加入到当前商品下，下次商品使用的时候，就可以看到这次选择的序列号了
	 * @param snList
	 */
	private void cacheSnList(JSONArray snList){
	    if(snList==null || snList.length()==0 || allSnMap == null){
	        return;
        }
        // Serials are appended to the product's existing list, or to a new list stored under
        // productId; no lookup is made for entries already present, so saving the same serials
        // again adds them again.
        if(allSnMap.containsKey(productId)){
            List list = (List) allSnMap.get(productId);
            for (int i = 0; i < snList.length(); i++) {
                try {
                    // An element that is not a JSON object is skipped with a stack trace, and the
                    // rest are still added.
                    list.add(snList.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            allSnMap.put(productId,list);
        }else{
            List list = new ArrayList<>();
            for (int i = 0; i < snList.length(); i++) {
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
	 * Validates the edited line and writes it back. Only the EDIT action writes anything, so with
	 * any other actionType the tap does nothing after the zero check.
	 */
	final void saveReturnProduct() {
		JSONArray js = new JSONArray();
		try {
			// A count of exactly "0" aborts the save and leaves the screen open. The toast appears
			// only for a serial line with no serials chosen, and other spellings of zero such as
			// "0.0" pass this check.
			if(countEdit.getText().toString().equals("0")){
				// 数量等于0
				if(isOpenSn && serialCount != 0 && 0 == IsOpenIO && (snList==null||snList.length()==0)){
					ToastUtil.show(this, "请新增商品序列号/请选择商品序列号", Toast.LENGTH_LONG);
				}
				return;
			}
			
			if (actionType.equals(IntentActions.EDIT)) {
				
				Map<String, Object> map;

				// The field texts replace the intent values before validation, so a failed check
				// still leaves these fields updated while the list entry stays unchanged.
				returnPrice = priceEdit.getText();
				returnCount = countEdit.getText().toString();
				taxRate = taxRateEdit.getText();
				// Each entry gives FieldValidator a label, a required flag, a value and a type
				// code; the rate is validated only when the tax row is shown.
				js.put(new JSONObject().put(FieldValidator.NAME,"单价").put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE,returnPrice).put(FieldValidator.TYPE, 4));
				js.put(new JSONObject().put(FieldValidator.NAME,"数量").put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE,returnCount).put(FieldValidator.TYPE, 16));
				js.put(new JSONObject().put(FieldValidator.NAME,"总价").put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE,totalAmtEdit.getText()).put(FieldValidator.TYPE, 4));
				if(1 == isOpenSaleTaxRate)
					js.put(new JSONObject().put(FieldValidator.NAME,"税率").put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE,taxRate).put(FieldValidator.TYPE, 15));
				
				JSONObject fieldVal = FieldValidator.validate(js);

				// The checks run in order and stop at the first failure: field validation, then
				// the returnable cap, then whole numbers for non-decimal units. For example, a
				// count of 3 against a cap of 2 raises an alert and nothing is saved.
				if (!fieldVal.getBoolean(FieldValidator.IS_VALID)) {
					alert(fieldVal.getString(FieldValidator.MESSAGE));
				} else if(StringUtils.toDouble(returnCount) > needReturnCount)
					alert("退货数量不能大于可退数量。");
				else if(("0".equals(isDecimal))&&(!DateUtil.isInteger(returnCount)))//单位不允许小数
					alert("单位为 "+unitName+" 时，商品数量不能为小数。");
				else {
					// The map in the shared list is changed in place, so SaleReturnAddActivity
					// sees the new values without any result being returned.
					map = (Map<String, Object>) SaleReturnAddActivity.selectedProducts.get(position);
					map.put("TaxRate", taxRate);
					taxAmt = taxAmtEdit.getText();
					map.put("TaxAmt", taxAmt);
					// AfterTaxAmt is stored as a double holding total plus tax, e.g. 7.5 + 0.98 =
					// 8.48; the other amounts are stored as the field text.
					map.put("AfterTaxAmt", StringUtils.toDouble(totalAmtEdit.getText())+StringUtils.toDouble(taxAmt));
					map.put("ProductUnitName", unitName);
					map.put("ProductUnit", unitId);
					map.put("IsDecimal", isDecimal);
					map.put("ReturnAmt", totalAmtEdit.getText());
					map.put("ReturnPrice", returnPrice);
					map.put("ReturnCount", returnCount);
					map.put("PriceType",priceType);
					map.put("RefPrice",refPrice);

					// Removal from the pool runs before caching, and it compares originalSnList
					// with the final snList.
					if (isOpenSn && serialCount != 0 && 0 == IsOpenIO) {
						map.put("SNList", snList);
						//把已从本商品移除的原有序列号从序列号池中移除
						saveNewSerials();
						//将选择或者新增的序列号缓存到商品目录中
						cacheSnList(snList);
					}

					// The screen finishes only on success; every alert leaves it open for
					// correction.
					finish();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 编辑前已有、但当前序列号列表中已不存在的序列号，从序列号池中移除
	 */
	private void saveNewSerials() {
		// For each serial the line had on opening, removes it from SaleAddActivity's pool unless
		// the current snList still holds the same SerialId. With A, B, C originally and A, C now,
		// only B is removed. A null snList removes all of them, and with no original list nothing
		// is removed.
		if (originalSnList != null) {
			for (int i = 0; i < originalSnList.length(); i++) {
				try {
					String serialId = originalSnList.getJSONObject(i).getString("SerialId");
					boolean needRemove = true;
					if (snList != null) {
						for (int j = 0; j < snList.length(); j++) {
							if (snList.getJSONObject(j).getString("SerialId").equals(serialId)) {
								needRemove = false;
								break;
							}
						}
					}
					
					if (needRemove) {
						SaleAddActivity.removeSerialFromPool(productId, serialId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Kept in step with the count by updateShortPlusButtons, and read by the −/+ listeners before
	 * they change the count.
	 */
	boolean canAddCount = true;
	boolean canShortCount = true;

	/**
	 * 根据当前数量和可退数量，修改增加减少按钮的样式和可点击属性
	 */
	final void updateShortPlusButtons() {
		double countStr = StringUtils.toDouble(countEdit.getText().toString());

		// At 1 or below, the − button is disabled, so the count is never stepped down from a value
		// of 1 or less.
		if (countStr <= 1) {
			shortButton.setBackgroundResource(R.drawable.short_btn_false);
			canShortCount = false;
		} else {
			canShortCount = true;
			shortButton.setBackgroundResource(R.drawable.short_btn_true);
		}

		// The + button stays enabled while at least one more unit fits under needReturnCount: with
		// 5 returnable, a count of 4 keeps it on and a count of 4.5 turns it off.
		if(StringUtils.subtract(needReturnCount, countStr) >= 1) {
			plusButton.setBackgroundResource(R.drawable.plus_btn_true);
			canAddCount = true;
		} else {
			plusButton.setBackgroundResource(R.drawable.plus_btn_false);
			canAddCount = false;
		}
	}

	/**
	 * The count uses a plain TextWatcher on the EditText, while the others use FormEditText's
	 * listener; all four end in PriceChangedListener.recompute.
	 */
	private void bindTextWatchers() {
		priceEdit.setOnTextChangedListener(new PriceChangedListener(this));
		countEdit.addTextChangedListener(new CountTextWatcher(this));
		totalAmtEdit.setOnTextChangedListener(new TotalAmtChangedListener(this));
		taxRateEdit.setOnTextChangedListener(new TaxRateChangedListener(this));
	}

	@Override
	public void onImageLoaded(ImageView img, Drawable drawable, String imageUrl) {
		if(drawable!=null)
			img.setImageDrawable(drawable);
	}

	/**
	 * A reply whose success flag is false is shown as a dialog. A successful product detail reply
	 * fills the screen, and other actions are ignored.
	 */
	@Override
	public void handle(Object data, MessageType type) {
		try {
			if (data instanceof ServerResponse) {
				ServerResponse r = (ServerResponse) data;

				if (!r.getData().getBoolean(ServerResponse.SUCCESS)) {
					sendMessageToActivity(r.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				} else {
					if (BorrowInService.ACTION_QUERY_PRODUCT_DETAIL.equals(r.getAction())) {
						onProductLoaded(r);
					}
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only acts when data is present. Request 1 is the unit screen, 2 the serial screen and
		// 102 the price-level screen; requests 2 and 102 also check a result code.
		if(data != null){
            if(1 == requestCode){
                unitId = data.getStringExtra("UnitId");
                unitName = data.getStringExtra("UnitName");
                isDecimal = data.getStringExtra("IsDecimal");
                
                LogUtil.debug("ddd",unitId);
                LogUtil.debug("ddd",unitName);
                // Without the permission for the sale type, the price field and refPrice are left
                // as they were, and the reference price line is built from an empty price.
                String price = "";
                if(saleType==0){//零售
                	if (PermissionUtil.hasPermission(PermissionUtil.VIEW_SALE_PRICE)) {
						price = data.getStringExtra("SalePrice");
						refPrice = price;
						priceEdit.setText(StringUtils.formatAmount(price));
					}
                }else{//批发
                	if (PermissionUtil.hasPermission(PermissionUtil.VIEW_PF_PRICE)) {
						price = data.getStringExtra("PFPrice");
						refPrice = price;
						priceEdit.setText(StringUtils.formatAmount(price));
					}
                }
                unitNameView.setTextValue(unitName, true);
                costPriceView.setText(StringUtils.formatPrice(price)+"/"+unitName);

				// A non-main unit shows the stock split by its ratio; the main unit shows the raw
				// stock text.
				if(!"1".equals(data.getStringExtra("IsMainUnit"))){
					//显示库存，动态修改
					String unitRatio = data.getStringExtra("UnitRatio");//具体的单位与主单位的比率
					showUnitRatio(unitRatio,unitName);
				}else{//当前所选的就是主单位，主单位有多单位的话显示为 1箱多瓶
					//显示库存，不需要其它多单位转换比例处理
					stockCountView.setText(stockCount+unitName);
                }

            }else if(requestCode == 2){
                if(resultCode == 2){//选择序列号回来
                    // A malformed SNList leaves the previous snList in place. The count is set to
                    // the number of serials, which through CountTextWatcher recomputes the total
                    // and the tax.
                    if(data != null && data.hasExtra("SNList")){
                        String dataStr=data.getStringExtra("SNList");
                        try {
    						snList = new JSONArray(dataStr);
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
                        if(snList != null){
                        	countEdit.setText(""+snList.length());
                        }
                    }
                }
            }else if(requestCode==102){//从批发价列表进来
				if(resultCode==3){
					 // Setting the price text fires PriceChangedListener, so the total and the tax
					 // follow the chosen price.
					 priceType = data.getStringExtra("SeletcedId");//价格等级
					 refPrice = data.getStringExtra("Price");//选择的价格
					 FormEditText priceEdit = (FormEditText)findViewById(R.id.price);
					 priceEdit.setText(refPrice);
				}
			}
        }
	}

	/** "保存": checks the fields and writes the line back into the return. */
	static class SaveClickListener implements View.OnClickListener {
		private final SaleReturnProductEditActivity activity;

		SaveClickListener(SaleReturnProductEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.saveReturnProduct();
		}
	}

	/** "删除": takes the line out of the return. */
	static class DeleteClickListener implements View.OnClickListener {
		private final SaleReturnProductEditActivity activity;

		DeleteClickListener(SaleReturnProductEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The bound check skips the removal when position is past the end of the list; the
			// screen finishes either way, without saving any edits.
			if (activity.position < SaleReturnAddActivity.selectedProducts.size())
				SaleReturnAddActivity.selectedProducts.remove(activity.position);
			activity.finish();
		}
	}

	/** The price button: picks one of the product's prices for this client (request 102). */
	static class PriceClickListener implements View.OnClickListener {
		private final SaleReturnProductEditActivity activity;
		private final String contactName;

		PriceClickListener(SaleReturnProductEditActivity activity, String contactName) {
			this.activity = activity;
			this.contactName = contactName;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent("com.obbedor.wise.seller.action.PriceSelectActivity");
			// Type 1 and the current price level are sent; the chosen level and its price come
			// back under result code 3.
			intent.putExtra("Type", "1");
			intent.putExtra("ContactName", contactName);
			intent.putExtra("ProductId", activity.productId);
			intent.putExtra("ProductUnit", activity.unitId);
			intent.putExtra("SeletcedId", activity.priceType);
			activity.startActivityForResult(intent, 102);
		}
	}

	/** The product's picture: shows it large. */
	static class ProductImageClickListener implements View.OnClickListener {
		private final SaleReturnProductEditActivity activity;

		ProductImageClickListener(SaleReturnProductEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// With no image URL from the product reply, the tap does nothing.
			if (StringUtils.isEmpty(activity.imageUrl))
				return;
			Intent intent = new Intent(IntentActions.VIEW_PRODUCT_IMAGE);
			intent.putExtra("ImageUrl", activity.imageUrl);
			activity.startActivity(intent);
		}
	}

	/** The serial number button: picks or adds the serials returned (request 2). */
	static class AddSnClickListener implements View.OnClickListener {
		private final SaleReturnProductEditActivity activity;

		AddSnClickListener(SaleReturnProductEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.SELECT_SN);
			intent.putExtra("classType", "addSaleReturn");
			// The line's current serials are passed to the serial screen, and the reply arrives
			// under result code 2.
			intent.putExtra("SaleDetailId", activity.getIntent().getStringExtra("SaleDetailId"));
			intent.putExtra("ProductId", activity.productId);
			intent.putExtra("WarehouseId", activity.warehouseId);
			if (activity.snList != null)
				intent.putExtra("SNList", activity.snList.toString());
			activity.startActivityForResult(intent, 2);
		}
	}

	/** "−": one fewer (not below 1). */
	static class ShortClickListener implements View.OnClickListener {
		private final SaleReturnProductEditActivity activity;

		ShortClickListener(SaleReturnProductEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Acts only when updateShortPlusButtons allowed it. The new text fires
			// CountTextWatcher, which recomputes and refreshes both buttons; for example, 3
			// becomes 2.
			if (activity.canShortCount)
				activity.countEdit.setText(StringUtils.formatNumber(StringUtils.toDouble(activity.countEdit.getText().toString()) - 1));
		}
	}

	/** "+": one more (not above what can still be returned). */
	static class PlusClickListener implements View.OnClickListener {
		private final SaleReturnProductEditActivity activity;

		PlusClickListener(SaleReturnProductEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Acts only when updateShortPlusButtons allowed it, and the new text goes through
			// CountTextWatcher the same way; for example, 4 becomes 5.
			if (activity.canAddCount)
				activity.countEdit.setText(StringUtils.formatNumber(StringUtils.toDouble(activity.countEdit.getText().toString()) + 1));
		}
	}

	/** The unit field: picks another unit of the product (request 1). */
	static class UnitClickListener implements View.OnClickListener {
		private final SaleReturnProductEditActivity activity;
		private final JSONArray unitList;

		UnitClickListener(SaleReturnProductEditActivity activity, JSONArray unitList) {
			this.activity = activity;
			this.unitList = unitList;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent("com.obbedor.wise.seller.action.billProductUnitSelectActivity");
			// The whole unit list is handed over as JSON, and the chosen unit's fields come back
			// under request 1.
			intent.putExtra("UnitList", unitList.toString());
			intent.putExtra("UnitId", activity.unitId);
			activity.startActivityForResult(intent, 1);
		}
	}

	/**
	 * Recomputes the line: total = count × price and tax = total × rate / 100; a total typed in
	 * gives price = total / count. busy keeps the fields written here from recomputing again.
	 */
	static class PriceChangedListener implements FormEditText.TextChangeListener {
		/**
		 * Static, so one flag covers every instance of the four listeners; it is true only while
		 * recompute is writing fields.
		 */
		static boolean busy = false;
		private final SaleReturnProductEditActivity activity;

		PriceChangedListener(SaleReturnProductEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onTextChanged(String text) {
			if (!busy)
				recompute(activity, true);
		}

		/**
		 * With fromPrice true, total = count × price; with false, price = total / count, skipped
		 * when count is 0. The tax then follows as total × rate / 100; for example, 7.5 at 13
		 * gives 0.975 before formatAmount.
		 */
		static void recompute(SaleReturnProductEditActivity activity, boolean fromPrice) {
			busy = true;
			double count = StringUtils.toDouble(activity.countEdit.getText().toString());
			if (fromPrice) {
				activity.totalAmtEdit.setText(StringUtils.formatAmount("" + count * StringUtils.toDouble(activity.priceEdit.getText())));
			} else if (count != 0) {
				activity.priceEdit.setText(StringUtils.formatAmount("" + StringUtils.toDouble(activity.totalAmtEdit.getText()) / count));
			}
			// Reads totalAmtEdit after the branch above, so a total that was just written is the
			// one taxed.
			double tax = StringUtils.toDouble(activity.totalAmtEdit.getText()) * StringUtils.toDouble(activity.taxRateEdit.getText()) / 100;
			activity.taxAmtEdit.setText(StringUtils.formatAmount("" + tax));
			busy = false;
		}
	}

	/** A new count: the total and tax follow, and the − / + buttons show what is allowed. */
	static class CountTextWatcher implements android.text.TextWatcher {
		private final SaleReturnProductEditActivity activity;

		CountTextWatcher(SaleReturnProductEditActivity activity) {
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
			// Not checked against busy, since recompute never writes the count field; recompute
			// still sets busy, so the price and total listeners skip the writes it makes.
			PriceChangedListener.recompute(activity, true);
			activity.updateShortPlusButtons();
		}
	}

	/** A total typed in: the price becomes total / count. */
	static class TotalAmtChangedListener implements FormEditText.TextChangeListener {
		private final SaleReturnProductEditActivity activity;

		TotalAmtChangedListener(SaleReturnProductEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onTextChanged(String text) {
			// The price written by recompute(false) fires PriceChangedListener, which sees busy
			// and does nothing.
			if (!PriceChangedListener.busy)
				PriceChangedListener.recompute(activity, false);
		}
	}

	/** A new tax rate: the tax follows. */
	static class TaxRateChangedListener implements FormEditText.TextChangeListener {
		private final SaleReturnProductEditActivity activity;

		TaxRateChangedListener(SaleReturnProductEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onTextChanged(String text) {
			// fromPrice is true here, so a new rate also recomputes the total from count × price
			// before the tax.
			if (!PriceChangedListener.busy)
				PriceChangedListener.recompute(activity, true);
		}
	}
}
