/*
 * Edits one product row of a transfer, held as a map in TransferAddActivity.transferItems at the
 * index passed as Position. initView reads the row's current values from the launching intent and
 * asks BorrowInService for the product's details. The reply comes back through handle, and
 * setProductInfo then shows name, image and stock, chooses between serial-number entry and the
 * plus and minus buttons, and starts tracking the amount field. The unit picker (request 1) and
 * the serial picker (request 2) report back through onActivityResult. save checks the amount and
 * stock, writes unit, amount and serials onto the row, rebuilds this product's entry in
 * TransferAddActivity.allSnMap and finishes with result 1.
 */
package com.obbedor.wise.seller.activity.goods.transfer;

import com.obbedor.app.core.common.IntentActions;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ImageLoader.ImageLoadListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferProductEditActivity extends BaseActivity implements ImageLoadListener {

	/**
	 * Starts the product-info request; its reply is delivered to handle rather than returned.
	 */
	BorrowInService productManager = null;
	private TitleBarView titleBar = null;
	String productId = "";
	/**
	 * Amount in the selected unit, kept as text. Once addQuantityWatcher has run it follows every
	 * edit of countText; before that it holds the intent's TranCount.
	 */
	String tranCount = "";
	/**
	 * Serial numbers chosen for this row, replaced as a whole by each result from the serial
	 * picker.
	 */
	JSONArray snList = null;
	/**
	 * Index of the edited row in TransferAddActivity.transferItems; save and delete both address
	 * the row through it.
	 */
	int position = 0;
	private DropDownView unitDropDown = null;

	EditText countText = null;

	boolean isModified = false;
	/**
	 * Non-zero when the product uses serial numbers, read from the product-info reply.
	 */
	int snManage = 0;
	
	private Button shortBtn = null;
	private Button plusBtn = null;
	private Button addSnBtn = null;
	String unitId = "";
	private String unitName = "";
	private String isDecimal = "";
	private String mainUnitName = "";
	String warehouseId = "";
	String warehouseName = "";
	String branchName = "";
	/**
	 * Snapshot of the serials the row had when the screen opened; save uses it to take those
	 * entries back out of the shared serial map before adding the current choice.
	 */
	private JSONArray snListCopy = null;
	/**
	 * Stock in the main unit, from CurStoreCount; save and updateButtonStates compare it with
	 * tranCount times unitRatio.
	 */
	String stockCount = "";
	private TextView stockCountText = null;
	private String unitRatio = "1"; //单位比率 1基本单位单位，如果基本单位不匹配，则传入具体比率
	
	boolean isSaved = false;

    int oweState = 0; //0 时不允许负库存
    
    String imageUrl = "";

	@Override
	public void onImageLoaded(ImageView imageView, Drawable drawable, String imageUrl) {
		if(drawable != null){
			imageView.setImageDrawable(drawable);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchased_product_edit);
		initView();
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
	}
	
	private void initView(){
		oweState = getIntent().getIntExtra("OweState", 0);
		productManager = new BorrowInService(this);
		
		warehouseId = getIntent().getStringExtra("WarehouseId");
		productId = getIntent().getStringExtra("ProductId");
		findViewById(R.id.spilt_line).setVisibility(View.VISIBLE);
		
		try {
			// Only sends the request; everything that needs product data (stock, units, serial
			// mode, watcher) is set up later in setProductInfo.
			productManager.loadProductInfo(warehouseId,productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		 
		tranCount = getIntent().getStringExtra("TranCount");
		position = getIntent().getIntExtra("Position", 0);
		 
		unitId = getIntent().getStringExtra("UnitId");
		unitName = getIntent().getStringExtra("UnitName");
		isDecimal = getIntent().getStringExtra("IsDecimal");
		warehouseName = getIntent().getStringExtra("WarehouseName");
		branchName = getIntent().getStringExtra("BranchName");
		 
		if(getIntent().hasExtra("SNList"))
		{
			try {
				String snListStr = getIntent().getStringExtra("SNList");
				if(StringUtils.isNotEmpty(snListStr))
				{
					snList = new JSONArray(snListStr);
					if(snList != null){
						// Element-by-element copy into a separate array, so snListCopy keeps the
						// opening entries when snList is later replaced.
						snListCopy = new JSONArray();
						for (int i = 0; i < snList.length(); i++) {
							snListCopy.put(snList.get(i));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		unitDropDown = (DropDownView) findViewById(R.id.unitName);
		countText = (EditText) findViewById(R.id.count);
		shortBtn = (Button) findViewById(R.id.short_btn);
		plusBtn = (Button) findViewById(R.id.plus_btn);
		addSnBtn = (Button)findViewById(R.id.must_add_sn_btn);
		titleBar.setTitle("调拨商品");
		addSnBtn.setText("选择序列号");
		((TextView)findViewById(R.id.title)).setText("调拨信息");
		
		titleBar.setRightFirstButton(R.drawable.title_finish_btn,
				new SaveClickListener(TransferProductEditActivity.this),"保存");

     
 		// Decimal units show the amount through formatDouble; other units show the text as passed.
 		if("1".equals(isDecimal)){
 			countText.setText(StringUtils.formatDouble(StringUtils.toDouble(tranCount)));
	 	}else{
	 		countText.setText(tranCount);
	 	}
				
    	unitDropDown.setText(unitName);

		findViewById(R.id.delete_product).setOnClickListener(new DeleteClickListener(this));
		findViewById(R.id.product_image).setOnClickListener(new ImageClickListener(this));
	}
	
	private void setProductInfo(ServerResponse response){
		try {
			
			JSONObject json = response.getJson().getJSONObject("Data");
			
			String productName = "";
			
			
			if(json.has(BorrowKeys.SN_MANAGE)){
				snManage = json.getInt(BorrowKeys.SN_MANAGE);
			}
			
			if(snManage != 0 && isOpenSn){
				 findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			}
			
			// Serial mode: the amount cannot be typed and is set only from the number of serials
			// picked, so the plus and minus buttons are hidden and get no listeners.
			if(snManage != 0 && isOpenSn && IsOpenIO == 0){
				shortBtn.setVisibility(View.GONE);
				plusBtn.setVisibility(View.GONE);
				addSnBtn.setVisibility(View.VISIBLE);
				countText.setEnabled(false);
				addSnBtn.setOnClickListener(new SnClickListener(TransferProductEditActivity.this));
			}else{
				countText.setEnabled(true);
				shortBtn.setOnClickListener(new ShortClickListener(TransferProductEditActivity.this));
				plusBtn.setOnClickListener(new PlusClickListener(TransferProductEditActivity.this));
			}
				
			imageUrl = PermissionUtil.getJsonString(json,BorrowKeys.PRODUCT_IMAGE);
			ImageView imageView = (ImageView) findViewById(R.id.product_image);
			
			if(StringUtils.isNotEmpty(imageUrl))
			{
				ImageLoader imageLoader = new ImageLoader(this);
				
				Drawable cachedImage = imageLoader.load(imageView, imageUrl,
						this, false);
				if (cachedImage != null) {
					imageView.setImageDrawable(cachedImage);
				}
			}
			
			productName = PermissionUtil.getJsonString(json,BorrowKeys.PRODUCT_NAME);
			((TextView) findViewById(R.id.product_name)).setText(productName);
			
			String unit = PermissionUtil.getJsonString(json,BorrowKeys.PRODUCT_FORM);
			((TextView) findViewById(R.id.product_form))
					.setText(StringUtils.toDisplayString(unit));
			
			 
			String productAttr = PermissionUtil.getJsonString(json,BorrowKeys.PRODUCT_ATTRIBUTE);
			((TextView) findViewById(R.id.attribute))
					.setText(StringUtils.toDisplayString(PermissionUtil.toDisplayText(productAttr)));
			
			stockCountText = (TextView)findViewById(R.id.product_stockCount);
			stockCount = PermissionUtil.getJsonString(json,"CurStoreCount");
			String curStoreCount = stockCount;
			if(isDecimal.equals("1")){
				curStoreCount = StringUtils.formatDouble(StringUtils.toDouble(stockCount));
 			}
			
			String isMainUnit = "";
			String defProductUnitId = "";

			JSONArray unitList = json.getJSONArray("UnitList");
			int count = unitList.length();
			// Takes the first unit flagged IsMainUnit as the main unit; if none is flagged,
			// defProductUnitId stays empty and the branch below looks up the row's unit.
			for (int i = 0; i < count; i++) {

				isMainUnit = unitList.getJSONObject(i).getInt("IsMainUnit") + "";
				if(isMainUnit.equals("1")){
					mainUnitName = unitList.getJSONObject(i).getString("UnitName");
					defProductUnitId = unitList.getJSONObject(i).getString("UnitId");
					break;
				}				
			}
			// For a non-main unit, its UnitRatio is stored and stock is shown split into that
			// unit. If unitId is not in the list, unitRatio keeps its last value and the stock
			// text is left unset.
			if(!defProductUnitId.equals(unitId)){
				int unitCount = unitList.length(); //单位集合
				
				for (int i = 0; i < unitCount; i++) {
					if(unitList.getJSONObject(i).getString("UnitId").equals(unitId)){
						unitRatio = PermissionUtil.getJsonString(unitList.getJSONObject(i), "UnitRatio");
						this.showStockInUnit(this.unitRatio, this.unitName);
						break;
					}
				}
			} else{
				stockCountText.setText(curStoreCount + mainUnitName);
			}
			
			// With a single unit no picker listener is attached, so the unit cannot be changed.
			if(unitList.length() == 1){
				unitDropDown.setDisable(false);
			} else {
				unitDropDown.setOnClickListener(new UnitSelectListener(TransferProductEditActivity.this, unitList));
			}
			 
			findViewById(R.id.price_ll).setVisibility(View.GONE);
			findViewById(R.id.ll_rate).setVisibility(View.GONE);
			findViewById(R.id.totalAmt).setVisibility(View.GONE);
			
			// The watcher is attached only here, so amount edits made before the product info
			// arrives do not reach tranCount.
			addQuantityWatcher(); 
			updateButtonStates();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows stock as whole packs of the chosen unit plus the rest in main units. Example: stock
	 * 25, ratio 12 gives preCount 2 and remainder 1, shown as 2 + unitName + 1 + mainUnitName;
	 * stock 24 gives remainder 0, shown as 24 / 12 = 2 + unitName. The ratio is read as an
	 * integer.
	 */
	private void showStockInUnit(String rate, String unitName){
		int rateInt = StringUtils.toInt(rate);
		int preCount = StringUtils.toInt(this.stockCount);
		double stock = StringUtils.toDouble(this.stockCount);
		if(rateInt != 0){
			preCount = (int) StringUtils.divide(stock, rateInt);
		}
		double remainder = StringUtils.subtract(stock,
				StringUtils.multiply(preCount, rateInt));
		if(remainder > 0){
			this.stockCountText
					.setText(preCount + unitName + StringUtils.formatNumber(remainder) + this.mainUnitName);
		}else if("1".equals(isDecimal)){
			this.stockCountText.setText(StringUtils.formatDecimal("" + preCount) + unitName);
		}else{
			this.stockCountText.setText(StringUtils.formatInteger("" + preCount) + unitName);
		}
	}
	
	/**
	 * 调拨商品信息页面保存序列号到TransferAddActivity
	 * 
	 * @param snListObj
	 */
	private void saveSnList(JSONArray snListObj) {
		// An empty or missing selection adds nothing, so the product's serials stay as the removal
		// steps in save left them.
		if (snListObj == null || snListObj.length() == 0) {
			return;
		}
		if (TransferAddActivity.allSnMap == null) {
			TransferAddActivity.allSnMap = new HashMap<String, List<JSONObject>>();
		}
		// Appends to the existing list for this product or starts a new one; entries that fail to
		// read as objects are skipped.
		if(TransferAddActivity.allSnMap.containsKey(productId)){
			List<JSONObject> list = TransferAddActivity.allSnMap.get(productId);
			for (int i = 0; i < snListObj.length(); i++) {
				try {
					list.add(snListObj.getJSONObject(i));
				} catch (JSONException e) {
				 
					e.printStackTrace();
				}
			}
			TransferAddActivity.allSnMap.put(productId, list);
		}
		else{
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < snListObj.length(); i++) {
				try {
					list.add(snListObj.getJSONObject(i));
				} catch (JSONException e) {
				 
					e.printStackTrace();
				}
			}
			TransferAddActivity.allSnMap.put(productId, list);
		}
	}
	
	/**
	 * Checks run in order and stop at the first failure: the validator on the count field (type
	 * 16), whole-number amount for non-decimal units, at least one serial in serial mode, then
	 * stock. Only when all pass is the row updated.
	 */
	final void save() {
		try {
			JSONArray fieldsArr = new JSONArray();

			fieldsArr.put(new JSONObject().put(FieldValidator.KEY_NAME, "数量")
					.put(FieldValidator.KEY_REQUIRED, true)
					.put(FieldValidator.KEY_VALUE,
							countText.getText().toString())
					.put(FieldValidator.KEY_TYPE, 16));

			JSONObject result = FieldValidator.validate(fieldsArr);
			if (!result.getBoolean(FieldValidator.KEY_RESULT)) {
				alert(result.getString(FieldValidator.KEY_MESSAGE));
			} else if("0".equals(isDecimal) && !DateUtil.isWholeNumber(tranCount)) {
				alert("单位为 " + unitName + " 时，商品数量不能为小数。");
			} else if(isOpenSn && snManage != 0 && IsOpenIO == 0 && (snList == null || snList.length() == 0)){
				alert("商品开启序列号，则商品数量和序列号数量需一致");
			} else {
				// Example: 3 of a unit with ratio 12 needs 36 in main units; with stock 30 this is
				// short. oweState 0 blocks the save; otherwise it continues, with a toast warning
				// unless the permission level is 2.
				Double tranCountInMain = StringUtils.toDouble(tranCount) * StringUtils.toDouble(unitRatio);
				if(StringUtils.toDouble(stockCount) < tranCountInMain) {
					if (oweState == 0) {
						alert("库存不足，无法继续调拨");
						return;
					} else if (PermissionUtil.getPermissionLevel() != 2) {
						ToastUtil.show(TransferProductEditActivity.this,"库存不足，继续调拨将会导致负库存", Toast.LENGTH_LONG);
					}
				}
				// The row map is changed in place, so the list in TransferAddActivity sees the new
				// values without any copy being handed back.
				Map<String, Object> item = (Map<String, Object>) TransferAddActivity.transferItems.get(position);
				 
				item.put("ProductUnitName", unitName);
				item.put("ProductUnit", unitId);
				item.put("IsDecimal", isDecimal);
				item.put("TranCount", tranCount);
				item.put("UnitRatio", unitRatio);
 				
				if(isOpenSn && snManage != 0 && IsOpenIO == 0)
				{
					item.put("SNList", snList);
					// All serials from the original snapshot come out of the shared map first. The
					// current selection is then appended by saveSnList.
					removeUnselectedSerials(); //移除未选择的序列号
					removeSelectedSerials();
					saveSnList(snList);
				}
				
				// Result code 1 is what reports a saved row to the caller; the delete path
				// finishes without setting a result.
				this.setResult(1);
 				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes from the shared map the opening serials that are no longer in snList; with snList
	 * null, every opening serial is removed.
	 */
	private void removeUnselectedSerials() {
		if (snListCopy == null) {
			return;
		}
		for (int s = 0; s < snListCopy.length(); s++) {
			try {
				String serialId = snListCopy.getJSONObject(s).getString("SerialId");
				boolean isExist = false;
				if (snList == null) {
					isExist = false;
				} else {
					for (int k = 0; k < snList.length(); k++) {
						if (snList.getJSONObject(k).getString("SerialId")
								.equals(serialId)) {
							isExist = true;
							break;
						}
					}
				}
				if (!isExist) {
					TransferAddActivity.removeSn(productId, serialId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 移除已选择的序列号
	 */
	final void removeSelectedSerials(){
		if(snListCopy == null) return;

		for (int s = 0; s < snListCopy.length(); s++) {

			try {
				String snId = snListCopy.getJSONObject(s).getString("SerialId");
				
				boolean isExist = false;
				
				if(snList == null){
					isExist = false;
				}else{
					for (int i = 0; i < snList.length(); i++) {
						if(snList.getJSONObject(i).getString("SerialId").equals(snId)){
							isExist = true;
							break;
						}
					}
				}
				
				// Together with removeUnselectedSerials this removes every serial in snListCopy,
				// whether or not it is still chosen.
				if(isExist){
					TransferAddActivity.removeSn(productId, snId);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * 为商品数量添加改变事件
	 */
	private void addQuantityWatcher() {
		// Each call adds another watcher; it is called once per successful product-info reply.
		countText.addTextChangedListener(new CountTextWatcher(TransferProductEditActivity.this));

	}
 	
 	/**
 	 * Greys the minus button at an amount of 1 or less, but leaves it enabled; ShortClickListener
 	 * keeps the amount from going below 1.
 	 */
 	final void updateButtonStates() { //更新加减按钮的样式
 		if(StringUtils.toDouble(countText.getText().toString()) <= 1){
 			shortBtn.setBackgroundResource(R.drawable.short_btn_false);
 		} else {
 			shortBtn.setBackgroundResource(R.drawable.short_btn_true);
 		}
		 //不允许负库存时限制加号按钮
		if (oweState != 0) return;
		
		// Plus is disabled once the amount in main units reaches or passes stock. Example: stock
		// 24, ratio 12, amount 2 gives 24, equal to stock, so plus is disabled; amount 1 gives 12
		// and plus stays enabled.
		Double tranCountInMain = StringUtils.toDouble(countText.getText().toString()) * StringUtils.toDouble(unitRatio);
		if(StringUtils.toDouble(stockCount).equals(tranCountInMain)){
			plusBtn.setBackgroundResource(R.drawable.plus_btn_false);
			plusBtn.setEnabled(false);
		}else if(StringUtils.toDouble(stockCount) < tranCountInMain){
			plusBtn.setBackgroundResource(R.drawable.plus_btn_false);
			plusBtn.setEnabled(false);
		} else{
			plusBtn.setBackgroundResource(R.drawable.plus_btn_true);
			plusBtn.setEnabled(true);
		}
		
	}
 	
	@Override
	public void handle(Object httpResponse, MessageType type) {
		try {
			// Other response objects are ignored; a failed response shows its server message as a
			// dialog.
			if (httpResponse instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) httpResponse;
				 
				if (response.getJson().getBoolean(ServerResponse.SUCCESS)) {
					
					// Only the product-info reply is handled here; successful replies with other
					// tags do nothing.
					if (BorrowInService.ACTION_PRODUCT_INFO
							.equals(response.getTag())) {
						setProductInfo(response);
					}  
				} else {
					sendMessageToActivity(response.getJson().getString(
							ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	} 
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picker closed without returning data leaves every value unchanged.
		if(data == null)
			return;
		
		// Unit picker result: the main unit resets the ratio to 1 and shows the full stock, any
		// other unit takes the returned UnitRatio and the split stock display.
		if(1 == requestCode){
			unitId = data.getStringExtra("UnitId");
			unitName = data.getStringExtra("UnitName");
			isDecimal = data.getStringExtra("IsDecimal");
			unitDropDown.setTextValue(unitName, true);
			
			String isMainUnit = data.getStringExtra("IsMainUnit");
			
			String curStoreCount = stockCount;
	    	if(isDecimal.equals("1")){
	    		curStoreCount = StringUtils.formatDouble(StringUtils.toDouble(stockCount));
			}
			
			 if("1".equals(isMainUnit)){
				 unitRatio = "1";
		         stockCountText.setText(curStoreCount + unitName);
			 } else{
				 unitRatio = data.getStringExtra("UnitRatio");
				 this.showStockInUnit(this.unitRatio, this.unitName);
			}
		} else if(requestCode == 2) {
			String jsonString = null; 
			if(data != null && data.hasExtra("SNList"))
			{
				jsonString = data.getStringExtra("SNList");
				try {
					// If parsing fails, snList keeps its previous value and the count below is set
					// from that.
					snList = new JSONArray(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(snList != null){
					 // Setting the text fires CountTextWatcher, which copies the serial count into
					 // tranCount.
					 countText.setText(snList.length() + "");
				}
			}
		} else if(requestCode == 102)
		{
			// Only result code 3 carries a price; it is written into the price field, which
			// setProductInfo hides.
			if(resultCode == 3)
			{
				String price = data.getStringExtra("Price");
				((FormEditText) findViewById(R.id.price)).setText(price);
			} 
		}
	}

	/** "保存": keeps the amount (and unit, serial numbers) on the transfer's row. */
	static class SaveClickListener implements View.OnClickListener {
		final TransferProductEditActivity a;

		SaveClickListener(TransferProductEditActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.save();
		}
	}

	/** "删除": takes the product off the transfer after a question. */
	static class DeleteClickListener implements View.OnClickListener {
		final TransferProductEditActivity a;

		DeleteClickListener(TransferProductEditActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.confirm("确定删除该商品?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The bounds check keeps a stale position from throwing if the list has
					// shrunk.
					if (a.position < TransferAddActivity.transferItems.size())
						TransferAddActivity.transferItems.remove(a.position);
					a.isModified = true;
					a.finish();
				}
			});
		}
	}

	/** The product picture: shows it large. */
	static class ImageClickListener implements View.OnClickListener {
		final TransferProductEditActivity a;

		ImageClickListener(TransferProductEditActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			if (StringUtils.isNotEmpty(a.imageUrl))
				a.showProductImage(a.imageUrl);
		}
	}

	/** "选择序列号": picks the serial numbers that move with this row. */
	static class SnClickListener implements View.OnClickListener {
		final TransferProductEditActivity a;

		SnClickListener(TransferProductEditActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.SELECT_SN);
			intent.putExtra("classType", "SaleProductEdit");
			intent.putExtra("ProductId", a.productId);
			intent.putExtra("WarehouseId", a.warehouseId);
			// The current choice is sent so the picker can open with it; with no choice yet, no
			// SNList extra is sent.
			if (a.snList != null)
				intent.putExtra("SNList", a.snList.toString());
			// The reply arrives in onActivityResult under request code 2.
			a.startActivityForResult(intent, 2);
		}
	}

	/** The minus button: one less, not below one. */
	static class ShortClickListener implements View.OnClickListener {
		final TransferProductEditActivity a;

		ShortClickListener(TransferProductEditActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Example: 1.5 becomes 1 (0.5 is floored to 1), and 0.5 also becomes 1.
			double count = StringUtils.toDouble(a.countText.getText().toString()) - 1;
			a.countText.setText(StringUtils.formatNumber(count < 1 ? 1 : count));
		}
	}

	/** The plus button: one more. */
	static class PlusClickListener implements View.OnClickListener {
		final TransferProductEditActivity a;

		PlusClickListener(TransferProductEditActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Adds 1 with no limit of its own; the stock limit comes only from updateButtonStates
			// disabling this button.
			a.countText.setText(StringUtils.formatNumber(StringUtils.toDouble(a.countText.getText().toString()) + 1));
		}
	}

	/** The unit row: picks the unit of the amount. */
	static class UnitSelectListener implements View.OnClickListener {
		final TransferProductEditActivity a;
		final JSONArray unitList;

		UnitSelectListener(TransferProductEditActivity a, JSONArray unitList) {
			this.a = a;
			this.unitList = unitList;
		}

		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.BILL_PRODUCT_UNIT_SELECT);
			intent.putExtra("UnitList", unitList.toString());
			intent.putExtra("UnitId", a.unitId);
			// The current unit id lets the picker mark the selected unit; the reply comes back
			// under request code 1.
			a.startActivityForResult(intent, 1);
		}
	}

	/** The amount as typed is the row's amount. */
	static class CountTextWatcher implements android.text.TextWatcher {
		final TransferProductEditActivity a;

		CountTextWatcher(TransferProductEditActivity a) {
			this.a = a;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(android.text.Editable s) {
			// Every edit, including ones made by the buttons or the serial picker, becomes the
			// row's amount and refreshes the button states.
			a.tranCount = s.toString();
			a.isModified = true;
			a.updateButtonStates();
		}
	}
}
