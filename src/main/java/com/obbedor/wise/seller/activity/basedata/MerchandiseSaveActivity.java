/*
 * A single form screen for one product that adds, shows or edits it, depending on the intent's
 * classType extra (AddMerchandise when the extra is absent). onCreate builds the views and
 * initData fires the first server queries: the account-set state, the serial-number setting,
 * property names and company defaults. Every reply comes back through handle, which dispatches on
 * the action name and fills the shared fields. Units, prices, bar codes, properties, class,
 * serials and opening stock are edited in child screens started for result, and onActivityResult
 * merges each reply by request code. saveMerchandise validates the form, rewrites unitArray,
 * builds the serial and opening-stock arrays and sends them; saveType then decides whether the
 * screen closes, resets or stays as a copy.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.text.Editable;
import android.text.TextWatcher;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.CodeUtil;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.codec.Codec;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.UnitKeys;
import com.obbedor.wise.seller.service.AccountPeriodService;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.views.OperationSheet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registering `this` as the click listener sends every view set up in initViews into the one
 * onClick switch below, and ImageLoadListener delivers pictures fetched by ImageLoader to
 * onImageLoaded.
 */
public class MerchandiseSaveActivity extends BaseActivity implements OnClickListener, ImageLoader.ImageLoadListener{
	/**
	 * Passed together with a PermissionUtil permission constant to checkPermission, which decides
	 * the query, edit, delete and opening-stock rights of this screen.
	 */
	String permissionCode = "140101";

	/**
	 * Both services are created in initData with this activity, and their server replies come back
	 * through handle.
	 */
	BorrowInService productApi = null;
	AccountPeriodService stockApi = null;

	TitleBarView titleBar = null;
	ImageView productImage = null; 
	private ImageView snStateImage = null;
	private DropDownView classDropDown = null;
	private DropDownView unitDropDown = null;
	private MenuView barCodeMenu = null;
	private MenuView priceMenu = null;
	private MenuView initValueMenu = null;
	private ImageView multiPropertyStateImage = null;
	DropDownView property1View = null;
	DropDownView property2View = null;
	DropDownView customProperty1View = null;
	DropDownView customProperty2View = null;
	DropDownView customProperty3View = null;
	/**
	 * The order here is the property index: slot i of propertyArray, the request code i of a
	 * property pick and propertyValue(i+1) all refer to the same entry.
	 */
	List propertyViews = null;
	LinearLayout deleteLayout = null;
	private LinearLayout multiPropertyLayout = null;
	private EditText barCodeEdit = null;
	private LinearLayout notMultiUnitPriceLayout = null;
	private LinearLayout notMultiUnitBarCodeLayout = null;
	private LinearLayout managePriceLayout = null;
	private LinearLayout multiUnitBarCodeLayout = null;
	private ImageView stopStateImage = null;
	boolean isLoaded = false;
	OperationSheet photoPopup = null;	
	boolean isPhotoPopupShowing = false;
	View photoPopupView;
	/**
	 * Set from the cropped photo before upload, or from the drawable that onImageLoaded receives
	 * after an upload; saveProductPhotoToCache writes this bitmap.
	 */
	private Bitmap productBitmap = null;
	/**
	 * Set from the product detail, the class picker (request 11) or the default class reply; the
	 * id is sent on save and the name feeds buildImageFileName.
	 */
	private String classId = "";
	private String className = "";
	/**
	 * True when the product has more than one unit; it chooses between the inline price and bar
	 * code fields (one unit) and the separate price and bar code screens (several units), and it
	 * blocks turning on serial numbers.
	 */
	private boolean isMultiUnit = false;
	/**
	 * Whether the property rows are shown; setPropertyList loads it from the saved per-user
	 * switch, and the switch image in onClick flips and saves it.
	 */
	private boolean isPropertyEnabled = true;
	/**
	 * Slot 0 is the main unit and slots 1 to 3 are the vice units, taken by array index from
	 * unitArray in fillUnitViews or from the unit picker in applyUnitResult.
	 */
	private String mainUnitId = "";
	private String vice1UnitId = "";
	private String vice2UnitId = "";
	private String vice3UnitId = "";
	private String mainUnitName = "";
	private String vice1UnitName = "";
	private String vice2UnitName = "";
	private String vice3UnitName = "";
	/**
	 * A vice ratio is the UnitRatio of its unit row; the main unit's ratio is always written as 1.
	 */
	private int vice1Ratio = 0;
	private int vice2Ratio = 0;
	private int vice3Ratio = 0;
	//启用状态默认值
	private int productState = 1;
	
	/**
	 * Ids of the chosen values for the five properties, in propertyViews order; they are sent as
	 * Property1 to Property5 on save.
	 */
	String propertyValue1 = "";
	String propertyValue2 = "";
	String propertyValue3 = "";
	String propertyValue4 = "";
	String propertyValue5 = "";
	String productId = "";
	/**
	 * Prefix joined with the encoded user and account-set key to name the SharedPreferences
	 * boolean that remembers whether properties are switched on.
	 */
	public static String openPropertyKeyPrefix = "IsOpenProperty";
	/**
	 * Both arrays are static, so every instance of this activity shares them; onDestroy and the
	 * close-after-save path clear unitArray so the next screen does not start from old units.
	 */
	public static JSONArray propertyArray = null;
	static JSONArray unitArray = null;

	/**
	 * When non-empty, and the serials are off and the first opening-stock row has no
	 * WarehouseName, only this id is given to the opening-stock screen instead of the arrays.
	 */
	String warehouseProductId = "";
	/**
	 * 1 when the product uses serial numbers, 0 when it does not; loaded from SNManage and changed
	 * by the serial switch in onClick or by handle.
	 */
	int snManageState = 0;
	/**
	 * Holds the main unit's IS_DECIMAL value; canEnableSerialNo refuses serials when it is 1, and
	 * it is passed to the opening-stock screen as IsDecimal.
	 */
	int decimalDigits = 0;
	String imageUrl = "";
	/**
	 * Per-warehouse rows with an InitStock for this product; for a product already used by bills,
	 * getWarehouseInitStock takes the opening stock from here.
	 */
	private JSONArray productCountArray;
	/**
	 * One row per warehouse with WarehouseId, BranchId, SNCount and the SnList of serial rows, and
	 * sometimes InitStock and ProductCount written by the serial screen.
	 */
	JSONArray snWarehouseArray = null;
	/**
	 * Per-warehouse StockCount rows from the stock service; checkSnCountMatch compares them with
	 * the serial counts of a product used by bills.
	 */
	private JSONArray stockCountArray;
	/**
	 * The InitStock list that arrived with the product detail; it supplies opening prices and the
	 * first stock value checked when the unit changes.
	 */
	JSONArray productInitStockArray = null;
	/**
	 * Set by the save button that was pressed and read when the save reply arrives: 0 closes, 1
	 * starts a blank form, 2 keeps the fields as a copy.
	 */
	int saveType = 0;
	Drawable productDrawable = null;
	ImageLoader imageLoader = null;
	/**
	 * The opening-stock rows that are sent with the product; the opening-stock screen (request 16)
	 * replaces it and the fill methods rewrite its counts from the serials.
	 */
	JSONArray warehouseInitStockArray = null;
	int clickedWarehouseIndex = 0; //当前编辑的序列号在snWarehouseArray数组中的索引
	/**
	 * The user id and account-set id joined and passed through Codec.encode in initData; if
	 * encoding throws, the unencoded join is kept.
	 */
	private String userPropertyKey = "";
	/**
	 * Where the crop screen writes its output (camera/crop.jpg on external storage); the request
	 * 10 result reads the bitmap back from it.
	 */
	private Uri cropImageUri = null;
	/**
	 * The product code from the server; buildImageFileName puts the class code in place of its
	 * "_FL_" part.
	 */
	private String productCodeFromServer = "";
	private TextView productNoView = null;
	
	private String productCode = "";
	
	/**
	 * When true, onProductCodeLoaded builds the number with the class code instead of using the
	 * raw template, and no default class is asked for.
	 */
	boolean isLoadedFromServer = false;
	/**
	 * Set after an upload reply so that the next drawable delivered to onImageLoaded is turned
	 * into a bitmap and written to the photo cache once.
	 */
	private boolean isPendingImageLoad = false;
	/**
	 * Stops a second save request while one is in flight; handle clears it on the save reply and
	 * on any failed reply.
	 */
	private boolean isSaving = false;
	
	public static boolean isStockChanged = false;
	public static boolean isPriceChanged = false;
	public static boolean isAddMode = false;
	boolean isReferenced = false; 		//是否被单据引用
	boolean hasPendingInBill = false;	//存在未完结的待出入库单
	private boolean isSnProduct = false; //是否为序列号商品
	
	private boolean isReserved = false;
	
	/**
	 * Stores the view references, so it must run after initViews has found them; initData calls it
	 * after initViews in both onCreate and resetForm.
	 */
	private void initPropertyViews(){
		propertyViews = new ArrayList();
		propertyViews.add(property1View);
		propertyViews.add(property2View);
		propertyViews.add(customProperty1View);
		propertyViews.add(customProperty2View);
		propertyViews.add(customProperty3View);
	}
	
	/**
	 * The property-name reply (ACT_Product_QueryPropertyNameList) is handed to setPropertyList,
	 * which shows and labels the property rows.
	 */
	private void requestDefaultData(){
		try {
			productApi.queryPropertyNames();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Each price row follows its own permission, and the divider lines are hidden when the row
	 * they separate has nothing after it, so the group never ends in a stray line.
	 */
	private void updatePriceVisibility(){
		if(PermissionUtil.hasPermission(PermissionUtil.SALE_PRICE_PERM)){
			findViewById(R.id.sale_price_ll).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.sale_price_ll).setVisibility(View.GONE);
		}
		
		if(PermissionUtil.hasPermission(PermissionUtil.PF_PRICE_PERM)){
			findViewById(R.id.pf_price_ll).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.pf_price_ll).setVisibility(View.GONE);
		}
		
		if(PermissionUtil.hasPermission(PermissionUtil.COST_PRICE_PERM)){
			findViewById(R.id.cost_price_ll).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.cost_price_ll).setVisibility(View.GONE);
			// Without the cost permission the divider above the whole price block goes too.
			findViewById(R.id.all_price_line).setVisibility(View.GONE);
		}
		
		if(PermissionUtil.hasPermission(PermissionUtil.LOW_PRICE_PERM)){
			findViewById(R.id.low_sale_price).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.low_sale_price).setVisibility(View.GONE);
		}
		
		// The whole sale price group is hidden when none of the sale, wholesale and lowest price
		// permissions is held.
		if(!PermissionUtil.hasPermission(PermissionUtil.SALE_PRICE_PERM) && 
				!PermissionUtil.hasPermission(PermissionUtil.SALE_PRICE_PERM) && 
				!PermissionUtil.hasPermission(PermissionUtil.PF_PRICE_PERM)&&
				!PermissionUtil.hasPermission(PermissionUtil.LOW_PRICE_PERM)){
			findViewById(R.id.sale_price_group_ll).setVisibility(View.GONE);
		}
		
		// The divider under the sale row is hidden when neither the wholesale nor the lowest price
		// row follows it; the next check does the same for the wholesale row.
		if(PermissionUtil.hasPermission(PermissionUtil.SALE_PRICE_PERM) && 
				!PermissionUtil.hasPermission(PermissionUtil.PF_PRICE_PERM)&&
				!PermissionUtil.hasPermission(PermissionUtil.LOW_PRICE_PERM)){
			findViewById(R.id.sale_price_line).setVisibility(View.GONE);
		}
		if(PermissionUtil.hasPermission(PermissionUtil.PF_PRICE_PERM)&&
				!PermissionUtil.hasPermission(PermissionUtil.LOW_PRICE_PERM)){
			findViewById(R.id.pf_price_line).setVisibility(View.GONE);
		}
	}

	/**
	 * Lays the form out from the static unitArray after the detail has loaded: several units
	 * switch to the multi-unit layout and fill the four unit slots, one unit shows its prices and
	 * bar code inline and read-only.
	 */
	private void fillUnitViews(){
		try {
			if(unitArray != null && unitArray.length() > 1){
				int unitCount = unitArray.length();
				for(int i = 0; i < unitCount; i++){
					// The decimal flag comes from the row marked IsMainUnit, while the slot fields
					// below take row 0 as the main unit.
					if(1 == unitArray.getJSONObject(i).getInt("IsMainUnit")){
						decimalDigits = unitArray.getJSONObject(i).getInt(UnitKeys.IS_DECIMAL);
					}
				}
				isMultiUnit = true;
				mainUnitId = unitArray.getJSONObject(0).getString("UnitId");
				mainUnitName = unitArray.getJSONObject(0).getString("UnitName");
				vice1UnitId = unitArray.getJSONObject(1).getString("UnitId");
				vice1Ratio = unitArray.getJSONObject(1).getInt("UnitRatio");
				vice1UnitName = unitArray.getJSONObject(1).getString("UnitName");
				if(unitArray.length() > 2){
					vice2UnitId = unitArray.getJSONObject(2).getString("UnitId");
					vice2Ratio = unitArray.getJSONObject(2).getInt("UnitRatio");
					vice2UnitName = unitArray.getJSONObject(2).getString("UnitName");
				}
				if(unitArray.length() > 3){
					vice3UnitId = unitArray.getJSONObject(3).getString("UnitId");
					vice3Ratio = unitArray.getJSONObject(3).getInt("UnitRatio");
					vice3UnitName = unitArray.getJSONObject(3).getString("UnitName");
				}
				// The units are shown joined by commas with empty vice names skipped, so main
				// "box" and vice1 "pack" show "box,pack"; detail mode shows the arrow because the
				// unit row stays clickable there to view the ratios.
				if(this.subclassType.equals("ViewMerchandiseDetail")){
					unitDropDown.setTextShowArrow(mainUnitName + 
							(StringUtils.isEmpty(vice1UnitName)?"":"," + vice1UnitName) + 
							(StringUtils.isEmpty(vice2UnitName)?"":"," + vice2UnitName) + 
							(StringUtils.isEmpty(vice3UnitName)?"":"," + vice3UnitName));
				}else{
					unitDropDown.setText(mainUnitName + 
							(StringUtils.isEmpty(vice1UnitName)?"":"," + vice1UnitName) + 
							(StringUtils.isEmpty(vice2UnitName)?"":"," + vice2UnitName) + 
							(StringUtils.isEmpty(vice3UnitName)?"":"," + vice3UnitName), false);
				}
				
				//多单位隐藏商品 销售价 批发价 零售价,显示条形码、管理商品价格和多单位局部
				notMultiUnitPriceLayout.setVisibility(View.GONE);
				notMultiUnitBarCodeLayout.setVisibility(View.GONE);
				multiUnitBarCodeLayout.setVisibility(View.VISIBLE);
				// The price-manage row is hidden only when the user holds none of the sale,
				// wholesale, lowest or cost price permissions.
				if(!PermissionUtil.hasPermission(PermissionUtil.SALE_PRICE_PERM) && 
						!PermissionUtil.hasPermission(PermissionUtil.SALE_PRICE_PERM) && 
						!PermissionUtil.hasPermission(PermissionUtil.PF_PRICE_PERM)&&
						!PermissionUtil.hasPermission(PermissionUtil.LOW_PRICE_PERM)&&
						!PermissionUtil.hasPermission(PermissionUtil.COST_PRICE_PERM)){
					managePriceLayout.setVisibility(View.GONE);
				}else{
					managePriceLayout.setVisibility(View.VISIBLE);
				}
			}else{
				// With a single unit there are no vice slots and the unit row cannot be opened.
				isMultiUnit = false;
				mainUnitId = unitArray.getJSONObject(0).getString("UnitId");
				mainUnitName = unitArray.getJSONObject(0).getString("UnitName");
				unitDropDown.setText(mainUnitName, false);
				unitDropDown.setClickable(false);
				
				//非多单位需要显示商品 销售价 批发价 零售价,并隐藏管理价格和多单位条形码局部
				notMultiUnitPriceLayout.setVisibility(View.VISIBLE);
				managePriceLayout.setVisibility(View.GONE);
				notMultiUnitBarCodeLayout.setVisibility(View.VISIBLE);
				
				TextView lableTxt = (TextView)findViewById(R.id.bar_code_lable);
				TextView multiPropertyTxt = (TextView)findViewById(R.id.multi_property);
				TextView stopTxt = (TextView)findViewById(R.id.stop);
				
				// Each inline field reads from row 0; an empty array gives empty text, and
				// toDisplayText is applied so that enterEditMode can later clear a "无" value.
				barCodeEdit.setText(StringUtils.toDisplayText(unitArray.length()==0?"":unitArray.getJSONObject(0).getString("BarCode")));
				barCodeEdit.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				
				FormEditText salePriceEdit = (FormEditText)findViewById(R.id.sale_price);
				salePriceEdit.setGravity(Gravity.RIGHT);
				salePriceEdit.setText(StringUtils.toPriceText(unitArray.length()==0?"":unitArray.getJSONObject(0).getString("SalePrice")));
				// Read-only here; enterEditMode makes these four fields editable again.
				salePriceEdit.setEditable(false, false);
	
				FormEditText pfPriceEdit = (FormEditText)findViewById(R.id.pf_price);
				pfPriceEdit.setGravity(Gravity.RIGHT);
				pfPriceEdit.setText(StringUtils.toPriceText(unitArray.length()==0?"":unitArray.getJSONObject(0).getString("PFPrice")));
				pfPriceEdit.setEditable(false, false);
	
				FormEditText lowSalePriceEdit = (FormEditText)findViewById(R.id.low_sale_price);
				lowSalePriceEdit.setGravity(Gravity.RIGHT);
				lowSalePriceEdit.setText(StringUtils.toPriceText(unitArray.length()==0?"":unitArray.getJSONObject(0).getString("LowerPrice")));
				lowSalePriceEdit.setEditable(false, false);
				
				FormEditText costPriceEdit = (FormEditText)findViewById(R.id.cost_price);
				costPriceEdit.setGravity(Gravity.RIGHT);
				costPriceEdit.setText(StringUtils.toPriceText(unitArray.length()==0?"":unitArray.getJSONObject(0).getString("BuyPrice")));
				costPriceEdit.setEditable(false, false);
	
				barCodeEdit.setEnabled(false);
				multiUnitBarCodeLayout.setVisibility(View.GONE);
				findViewById(R.id.bar_code_btn).setVisibility(View.GONE);
				decimalDigits = unitArray.getJSONObject(0).getInt(UnitKeys.IS_DECIMAL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Opens the price screen (request 1000) with the names and ratios of the vice units that are
	 * set; its result only moves focus back to the price row.
	 */
	private void openUnitSelector() {
		Intent intent = new Intent();
		intent.setAction(IntentActions.PRICE_MANAGE);
		intent.putExtra("MainUnitName", mainUnitName);
		
		if(StringUtils.isNotEmpty(vice1UnitName)){
			intent.putExtra("ViceUnitName1", vice1UnitName);
			intent.putExtra("ViceUnitTime1", vice1Ratio);
		}
		
		if(StringUtils.isNotEmpty(vice2UnitName)){
			intent.putExtra("ViceUnitName2", vice2UnitName);
			intent.putExtra("ViceUnitTime2", vice2Ratio);
		}
		
		if(StringUtils.isNotEmpty(vice3UnitName)){
			intent.putExtra("ViceUnitName3", vice3UnitName);
			intent.putExtra("ViceUnitTime3", vice3Ratio);
		}
		// Tells the price screen to show the prices without editing when this form is in detail
		// mode.
		if(this.subclassType.equals("ViewMerchandiseDetail")){
			intent.putExtra("ShowDetail", true);
		}
		startActivityForResult(intent,1000);
	}
	/**
	 * Opens the bar code screen (request 17) with the unit names and the whole unit array as JSON;
	 * the request 17 result replaces unitArray with the array it returns.
	 */
	private void openUnitManager() {
		Intent intent = new Intent();
		intent.setAction(IntentActions.BARCODE_MANAGE);
		intent.putExtra("MainUnitName", mainUnitName);
		if(StringUtils.isNotEmpty(vice1UnitName)){
			intent.putExtra("ViceUnitName1", vice1UnitName);
		}
		if(StringUtils.isNotEmpty(vice2UnitName)){
			intent.putExtra("ViceUnitName2", vice2UnitName);
		}
		if(StringUtils.isNotEmpty(vice3UnitName)){
			intent.putExtra("ViceUnitName3", vice3UnitName);
		}
		if(this.subclassType.equals("ViewMerchandiseDetail")){
			intent.putExtra("ShowDetail", true);
		}
		if(unitArray != null){
			intent.putExtra("UnitJSONArray", unitArray.toString());
		}
		if(StringUtils.isNotEmpty(productId)){
			intent.putExtra("ProductId", productId);
		}
		startActivityForResult(intent,17);
	}

	/**
	 * Asks for the product's serials per warehouse; the reply
	 * (ACT_SaleAndStorage_DetailProductSnList) becomes snWarehouseArray in handle.
	 */
	private void requestSnStatus(){
		try {
			// An empty branch id is sent when the edition type is 1 and the session is the main
			// branch, and the session's branch id otherwise.
			String branchId = 1 == PermissionUtil.getEditionType() && AppSession.getInstance().isMainBranch() ?"":AppSession.getInstance().getBranchId();
			productApi.querySnWarehouseList(
					productId,
					branchId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Turns the read-only detail into an editable form and undoes the locks that
	 * onProductDetailLoaded set; used by the edit button, the copy button and a detail opened from
	 * overall search.
	 */
	@SuppressWarnings("deprecation")
	final void enterEditMode(){
		((ImageView)findViewById(R.id.mustInput_name)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.mustInput_code)).setVisibility(View.VISIBLE);
		
		EditText productNameEdit = (EditText)findViewById(R.id.product_name);
		FormEditText productFormEdit = (FormEditText)findViewById(R.id.product_form);
		FormRemarkEditText remarkEdit = (FormRemarkEditText)findViewById(R.id.remark);
		
		productNameEdit.setEnabled(true);
		productNoView.setEnabled(true);
		// The "无" placeholder is cleared so it is not saved as the product's form text; the bar
		// code and remark get the same treatment below.
		if(productFormEdit.getText().equals("无")){
			productFormEdit.setText("");
		}
		productFormEdit.setEditable(true, false);
		barCodeMenu.setEditable(true, false);
		priceMenu.setEditable(false, false);
		classDropDown.setEditable(true, false);
		classDropDown.setArrawVisible(true);
		unitDropDown.setEditable(true, false);
		unitDropDown.setArrawVisible(true);
				
		multiPropertyStateImage.setEnabled(true);
		remarkEdit.setCanEdit(true);
		
		unitDropDown.setClickable(true);
		classDropDown.setClickable(true);
		
		// A loaded picture is kept; without one the upload placeholder invites a new photo.
		if(this.productDrawable == null){
			productImage.setImageResource(R.drawable.default_upload_photo);
		}
		initValueMenu.setEditable(true, false);

		((TextView)findViewById(R.id.stop_text)).setVisibility(View.GONE);
		stopStateImage.setVisibility(View.VISIBLE);

		snStateImage.setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.serial_no_stop_text)).setVisibility(View.GONE);
		unitDropDown.setClickable(true);
		
		FormEditText salePriceEdit = (FormEditText)findViewById(R.id.sale_price);
		salePriceEdit.setGravity(Gravity.CENTER);
		salePriceEdit.setEditable(true, false);
		
		FormEditText pfPriceEdit = (FormEditText)findViewById(R.id.pf_price);
		pfPriceEdit.setGravity(Gravity.RIGHT);
		pfPriceEdit.setEditable(true, false);

		FormEditText lowerSalePriceEdit = (FormEditText)findViewById(R.id.low_sale_price);
		lowerSalePriceEdit.setGravity(Gravity.CENTER);
		lowerSalePriceEdit.setEditable(true, false);
		
		FormEditText costPriceEdit = (FormEditText)findViewById(R.id.cost_price);
		costPriceEdit.setGravity(Gravity.CENTER);
		costPriceEdit.setEditable(true, false);
		
		// The fields are refilled with the raw prices of row 0 rather than the formatted view-mode
		// text, so editing starts from the stored values; an empty array gives empty fields.
		try {
			salePriceEdit.setText(unitArray.length()==0?"":unitArray.getJSONObject(0).getString("SalePrice"));
			lowerSalePriceEdit.setText(unitArray.length()==0?"":unitArray.getJSONObject(0).getString("LowerPrice"));
			pfPriceEdit.setText(unitArray.length()==0?"":unitArray.getJSONObject(0).getString("PFPrice"));
			costPriceEdit.setText(unitArray.length()==0?"":unitArray.getJSONObject(0).getString("BuyPrice"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		barCodeEdit.setEnabled(true);
		if(barCodeEdit.getText().toString().equals("无")){
			barCodeEdit.setText("");
		}
		if(remarkEdit.getText().toString().equals("无")){
			remarkEdit.setText("");
		}
		findViewById(R.id.bar_code_btn).setVisibility(View.VISIBLE);
		barCodeEdit.setGravity(Gravity.LEFT);
		
		TextView barCodeTxt = (TextView)findViewById(R.id.bar_code_lable);
		TextView snTxt = (TextView)findViewById(R.id.sn_stop_label);
		TextView multiPropertyTxt = (TextView)findViewById(R.id.multi_property);
		TextView stopTxt = (TextView)findViewById(R.id.stop);
		
		((TextView)findViewById(R.id.multi_property_text)).setVisibility(View.GONE);
		multiPropertyStateImage.setVisibility(View.VISIBLE);
		property1View.setEditable(true, false);
		property1View.setClickable(true);
		property1View.setArrawVisible(true);
		// These fixed-index listeners replace those set by setPropertyList and look up the
		// property object only when clicked.
		property1View.setOnClickListener(new Property1ClickListener(this));

		property2View.setEditable(true, false);
		property2View.setArrawVisible(true);
		property2View.setClickable(true);
		property2View.setOnClickListener(new Property2ClickListener(this));

		customProperty1View.setEditable(true, false);
		customProperty1View.setArrawVisible(true);
		customProperty1View.setClickable(true);
		customProperty1View.setOnClickListener(new CustomProperty1ClickListener(this));

		customProperty2View.setEditable(true, false);
		customProperty2View.setArrawVisible(true);
		customProperty2View.setClickable(true);
		customProperty2View.setOnClickListener(new CustomProperty2ClickListener(this));

		customProperty3View.setEditable(true, false);
		customProperty3View.setArrawVisible(true);
		customProperty3View.setClickable(true);
		customProperty3View.setOnClickListener(new CustomProperty3ClickListener(this));
		
		// Property rows are shown only while the property switch is on.
		if(isPropertyEnabled){
			property1View.setVisibility(View.VISIBLE);
			property2View.setVisibility(View.VISIBLE);
			customProperty1View.setVisibility(View.VISIBLE);
			customProperty2View.setVisibility(View.VISIBLE);
			customProperty3View.setVisibility(View.VISIBLE);
		}
		
		// The serial hint appears whenever the account has serial numbers switched on.
		if(isOpenSn){
			this.findViewById(R.id.serial_tip).setVisibility(View.VISIBLE);
		}
		// For a serial product the serial rows come back, the serial button shows only when state
		// is 0 or the edition type is 2, and the warehouse serial list is fetched afresh.
		if(isOpenSn && (snManageState == 1)){
			findViewById(R.id.sn_manage_ll).setVisibility(View.VISIBLE);
			if(state == 0 || PermissionUtil.getEditionType() == 2)
				findViewById(R.id.sn_manage).setVisibility(View.VISIBLE);
			requestSnStatus();
		}
		
		MenuView snManage = (MenuView)findViewById(R.id.sn_manage);
		snManage.setEditable(true, false);
		// With state 0 or edition type 2, serials on and a serial product, the serial menu edits
		// the opening stock's serials (期初库存序列号) and the opening menu edits the opening cost
		// (期初成本); otherwise they are the plain serial manager and opening stock.
		if((state != 0 && PermissionUtil.getEditionType() != 2) || !isOpenSn || (snManageState != 1)){
			snManage.setLabel("序列号管理");
			initValueMenu.setLabel("期初库存");
		}else{
			snManage.setLabel("期初库存序列号");
			initValueMenu.setLabel("期初成本");
		}
		
		updatePriceVisibility();
	}
	/**
	 * Reads the form, validates it, and for a single unit writes the inline prices and bar code
	 * into row 0 of unitArray; it then builds the serial rows, the opening-stock rows and the unit
	 * defaults, in that order, before sending.
	 */
	final void saveMerchandise(){
		EditText productNameEdit = (EditText)findViewById(R.id.product_name);
		String productName = productNameEdit.getText().toString();
		String productNo = productNoView.getText().toString();
		FormEditText productFormEdit = (FormEditText)findViewById(R.id.product_form);
		String productForm = productFormEdit.getText().toString();
		
		FormRemarkEditText remarkEdit = (FormRemarkEditText)findViewById(R.id.remark);
		String productRemark = remarkEdit.getText().toString();
		
		String barCode = ((EditText)findViewById(R.id.bar_code_text)).getText().toString();
		String salePrice = "";
		String pfPrice = "";
		String lowerPrice = "";
		String buyPrice = "";
		// With several units the prices live in the unit rows edited on the price screen, so these
		// strings stay empty and skip the price checks.
		if(!isMultiUnit){
			FormEditText salePriceEdit = (FormEditText)findViewById(R.id.sale_price);
			salePrice = salePriceEdit.getText().toString();
			
			FormEditText pfPriceEdit = (FormEditText)findViewById(R.id.pf_price);
			pfPrice = pfPriceEdit.getText().toString();
			
			FormEditText lowerSalePriceEdit = (FormEditText)findViewById(R.id.low_sale_price);
			lowerPrice = lowerSalePriceEdit.getText().toString();
			
			FormEditText buyPriceEdit = (FormEditText)findViewById(R.id.cost_price);
			buyPrice = buyPriceEdit.getText().toString();
		}
		
		//数据校验
		if(validateProductInput(productName, productNo, 
				salePrice, pfPrice, lowerPrice, buyPrice, barCode)){
			if(!isMultiUnit){
				try {
					// For a single unit the inline fields are the only source of its prices, so
					// they are written into row 0 before the array is sent.
					JSONObject mainUnitObj = unitArray.getJSONObject(0);
					mainUnitObj.put("SalePrice", salePrice);
					mainUnitObj.put("PFPrice", pfPrice);
					mainUnitObj.put("LowerPrice", lowerPrice);
					mainUnitObj.put("BuyPrice", buyPrice);
					mainUnitObj.put("BarCode", ((EditText)findViewById(R.id.bar_code_text)).getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// fillInitStockArray reads the serial counts of snWarehouseArray, and fillUnitDefaults
			// fixes IsMainUnit, UnitRatio and ShowSort, so both must run before the request below.
			buildSnArray();
			
			fillInitStockArray();
			
			fillUnitDefaults();
			
			// A second tap before the reply still validates and rebuilds the arrays but sends
			// nothing; handle clears the flag on the save reply or on any failure.
			if(!isSaving){
				isSaving = true;
				try {
					productApi.saveMerchandise(productId, 
							state, 
							productNo, 
							productName, 
							classId, 
							productForm, 
							productRemark, 
							productState, 
							snManageState, 
							propertyValue1, 
							propertyValue2, 
							propertyValue3, 
							propertyValue4, 
							propertyValue5, 
							imageUrl, 
							unitArray, 
							snJSONArray,
							warehouseInitStockArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Outside detail mode the opening-stock and serial rows are hidden from users without the
	 * opening-stock right; detail mode always shows the opening-stock row.
	 */
	final void updateInitValueVisibility(){
		if(!subclassType.equals("ViewMerchandiseDetail") && 
				!PermissionUtil.checkPermission(permissionCode, PermissionUtil.PERM_INIT_STOCK)){
			findViewById(R.id.init_value).setVisibility(View.GONE);
			findViewById(R.id.sn_manage_ll).setVisibility(View.GONE);
		}else{
			findViewById(R.id.init_value).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Flattens the per-warehouse serial lists into one row per serial. Two warehouses with three
	 * serials each give six rows, each carrying its warehouse and branch ids. With serials off the
	 * array is null; with serials on but no warehouse rows it keeps its previous value.
	 */
	private void buildSnArray() {
		if(snManageState != 0){
			if(snWarehouseArray != null && snWarehouseArray.length() != 0){
				snJSONArray = new JSONArray();
				for(int i = 0; i < snWarehouseArray.length(); i++){
					// A bad warehouse row is skipped from that point on while the other warehouses
					// are still added.
					try {
						JSONObject obj = snWarehouseArray.getJSONObject(i);
						String warehouseId = obj.getString("WarehouseId");
						JSONArray snList = obj.getJSONArray("SnList");
						if(snList != null && snList.length() != 0){
							for(int snCounnt = 0; snCounnt < snList.length(); snCounnt++){
								JSONObject jsonObj = new JSONObject();
								jsonObj.put("BranchId", obj.getString("BranchId"));

								// SerialId is copied only when present, so serials entered on this
								// form go without an id.
								if(snList.getJSONObject(snCounnt).has("SerialId")){
									jsonObj.put("SerialId", snList.getJSONObject(snCounnt).getString("SerialId"));
								}
								
								jsonObj.put("WarehouseId", warehouseId);
								jsonObj.put("SerialNo", snList.getJSONObject(snCounnt).getString("SerialNo"));
								jsonObj.put("SerialState", snList.getJSONObject(snCounnt).getInt("SerialState"));
								jsonObj.put("SerialRemark", snList.getJSONObject(snCounnt).getString("SerialRemark"));
								jsonObj.put("IsDel", snList.getJSONObject(snCounnt).getInt("IsDel"));

								snJSONArray.put(jsonObj);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			snJSONArray = null;
		}
	}
	
	/**
	 * Decides whether serial counts agree with stock before a serial product is saved. With
	 * neither the price nor the stock flag set, only a product used by bills is checked; otherwise
	 * the branch depends on whether the product is used by bills.
	 */
	private boolean checkSnCountMatch() throws JSONException{
		boolean isMatch = true;
		// Nothing changed here: an unreferenced product passes, a referenced one must pass
		// checkSnCountsMatchStock.
		if(!isPriceChanged && !isStockChanged){
			if(isReferenced && !checkSnCountsMatchStock()){
				isMatch = false;
			}
		}else if(!isReferenced){
			if(snWarehouseArray != null && warehouseInitStockArray != null){
				int snWarehouseCount = snWarehouseArray.length();
				if(snWarehouseCount == warehouseInitStockArray.length()){
					for(int i = 0; i < snWarehouseCount; i++){
						JSONObject obj = snWarehouseArray.getJSONObject(i);
						int matchedStockIndex = findWarehouseIndex(obj.getString("WarehouseId"));
						if(-1 == matchedStockIndex){
							return false;
						}
						JSONObject stockObj = warehouseInitStockArray.getJSONObject(matchedStockIndex);
						// The opening stock is brought to the serial count here, as a side effect
						// of the check. Serial counts 3 and 2 against InitStock 3 and 5 rewrite
						// the second row to 2 and return true.
						if(stockObj.getInt("InitStock") != obj.getInt("SNCount")){
							stockObj.put("InitStock", obj.getInt("SNCount"));
						}
					}
					return isMatch;
				}
				isMatch = false;
			}else if((snWarehouseArray != null || warehouseInitStockArray != null) && 
					(snWarehouseArray != null || warehouseInitStockArray.length() != 0) &&
					(warehouseInitStockArray != null || snWarehouseArray.length() != 0)){
				isMatch = false;
			}
		}else if(snWarehouseArray != null && stockCountArray != null){
			int snWarehouseCount = snWarehouseArray.length();
			if(snWarehouseCount <= stockCountArray.length()){
				for(int i = 0; i < snWarehouseCount; i++){
					JSONObject obj = snWarehouseArray.getJSONObject(i);
					int matchedIndex = findStockWarehouseIndex(obj.getString("WarehouseId"));
					if(-1 == matchedIndex){
						return false;
					}
					if(!stockCountArray.getJSONObject(matchedIndex).getString("StockCount").equals(obj.getString("SNCount"))){
						return false;
					}
				}
				return isMatch;
			}
			isMatch = false;
		}else{
			isMatch = false;
		}
		return isMatch;
	}
	
	/**
	 * Compares, as text, the StockCount and SNCount of every pair of rows with the same warehouse;
	 * a warehouse present in only one array is ignored, and a missing array gives false.
	 */
	private boolean checkSnCountsMatchStock() throws JSONException{
		boolean isMatch = false;
		if(stockCountArray != null && snWarehouseArray != null){
			for(int i = 0; i < stockCountArray.length(); i++){
				JSONObject obj = stockCountArray.getJSONObject(i);
				for(int j = 0; j < snWarehouseArray.length(); j++){
					JSONObject snObj = snWarehouseArray.getJSONObject(j);
					if(snObj.getString("WarehouseId").equals(obj.getString("WarehouseId"))
							&& !snObj.getString("SNCount").equals(obj.getString("StockCount"))){
						return isMatch;
					}
				}
			}
			isMatch = true;
		}
		
		return isMatch;
	}
	
	/**
	 * 构造新的期初库存数组字段
	 */
	private void fillInitStockArray(){
		// With serials on, each existing row gets InitStock from the serials and InitAmt as
		// InitStock times its InitPrice, so 4 serials at "2.50" give 4 and 10. A referenced
		// product with warehouse counts takes InitStock from productCountArray instead. With no
		// array, one row is built per serial warehouse.
		if(warehouseInitStockArray != null ){
			if(warehouseInitStockArray.length() != 0){
				for(int i = 0; i < warehouseInitStockArray.length(); i++){
					try {
						JSONObject initStockObj = warehouseInitStockArray.getJSONObject(i);
						if(isOpenSn && snManageState != 0){
							String warehouseId = initStockObj.getString("WarehouseId");
							int initStock;
							if(isReferenced && productCountArray != null){
								initStock = getWarehouseInitStock(warehouseId);
								LogUtil.debug("准备提交的initStock", "" + initStock);
							}else{
								initStock = getWarehouseSnCount(warehouseId);
							}
							String initStockAmount= calcAmountText(initStock, initStockObj.getString("InitPrice"));
							// Rows that already exist get InitStock as formatNumber text, while
							// newly built rows below get the int itself.
							initStockObj.put("InitStock", StringUtils.formatNumber(initStock));
							initStockObj.put("InitAmt", initStockAmount);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			if(isOpenSn && snManageState != 0 && snWarehouseArray != null){
				warehouseInitStockArray = new JSONArray();
				for(int j = 0; j < snWarehouseArray.length(); j++){
					JSONObject initStockObj = new JSONObject();
					try {
						String warehouseId = snWarehouseArray.getJSONObject(j).getString("WarehouseId");
						String branchId = snWarehouseArray.getJSONObject(j).getString("BranchId");
						initStockObj.put("WarehouseId", warehouseId);
						initStockObj.put("BranchId", branchId);
						
						int initStock;
						if(isReferenced && productCountArray != null){
							initStock = getWarehouseInitStock(warehouseId);
							LogUtil.debug("准备提交的initStock", "" + initStock);
						}else{
							initStock = getWarehouseSnCount(warehouseId);
						}
						initStockObj.put("InitStock", initStock);
						if(snWarehouseArray.getJSONObject(j).has("WarehouseName")){
							initStockObj.put("WarehouseName", snWarehouseArray.getJSONObject(j).getString("WarehouseName"));
						}
						if(snWarehouseArray.getJSONObject(j).has("BranchName")){
							initStockObj.put("BranchName", snWarehouseArray.getJSONObject(j).getString("BranchName"));
						}
						// Only an edited product has stored opening prices to reuse; a new or
						// copied product starts at "0.00".
						if(subclassType.equals("EditMerchandise")){
							String initPrice = getWarehouseInitPrice(warehouseId);
							String initAmt = calcAmountText(initStock, initPrice);
							initStockObj.put("InitPrice", initPrice);
							initStockObj.put("InitAmt", initAmt);
						}else{
							initStockObj.put("InitPrice", "0.00");
							initStockObj.put("InitAmt", "0.00");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					warehouseInitStockArray.put(initStockObj);
				}
			}
		}
	}
	
	/**
	 * Follows the serial screen's result (request 15): like fillInitStockArray, but a warehouse's
	 * InitStock comes from the serial row when that screen set one and from SNCount otherwise, and
	 * ProductCount is copied too.
	 */
	private void fillInitStockFromWarehouses(){
		if(warehouseInitStockArray != null ){
			if(warehouseInitStockArray.length() != 0){
				for(int i = 0; i < warehouseInitStockArray.length(); i++){
					try {
						JSONObject initStockObj = warehouseInitStockArray.getJSONObject(i);
						if(isOpenSn && snManageState != 0){
							String warehouseId = initStockObj.getString("WarehouseId");
							int initStock;
							if(hasWarehouseKey(warehouseId, "InitStock")){
								initStock = getWarehouseIntValue(warehouseId, "InitStock");
							}else{
								initStock = getWarehouseSnCount(warehouseId);
							}
							
							String initStockAmount= calcAmountText(initStock, initStockObj.getString("InitPrice"));
							initStockObj.put("InitStock", StringUtils.formatNumber(initStock));
							initStockObj.put("InitAmt", initStockAmount);
							// ProductCount is taken from the serial row, 0 when absent, so
							// checkIntegerStock can read it later.
							initStockObj.put("ProductCount", getWarehouseIntValue(warehouseId, "ProductCount"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			if(isOpenSn && snManageState != 0 && snWarehouseArray != null){
				warehouseInitStockArray = new JSONArray();
				for(int j = 0; j < snWarehouseArray.length(); j++){
					JSONObject initStockObj = new JSONObject();
					try {
						String warehouseId = snWarehouseArray.getJSONObject(j).getString("WarehouseId");
						String branchId = snWarehouseArray.getJSONObject(j).getString("BranchId");
						initStockObj.put("WarehouseId", warehouseId);
						initStockObj.put("BranchId", branchId);
						
						int initStock;
						if(hasWarehouseKey(warehouseId, "InitStock")){
							initStock = getWarehouseIntValue(warehouseId, "InitStock");
						}else{
							initStock = getWarehouseSnCount(warehouseId);
						}
						
						initStockObj.put("InitStock", initStock);
						if(snWarehouseArray.getJSONObject(j).has("WarehouseName")){
							initStockObj.put("WarehouseName", snWarehouseArray.getJSONObject(j).getString("WarehouseName"));
						}
						if(snWarehouseArray.getJSONObject(j).has("BranchName")){
							initStockObj.put("BranchName", snWarehouseArray.getJSONObject(j).getString("BranchName"));
						}
						if(subclassType.equals("EditMerchandise")){
							String initPrice = getWarehouseInitPrice(warehouseId);
							String initAmt = calcAmountText(initStock, initPrice);
							initStockObj.put("InitPrice", initPrice);
							initStockObj.put("InitAmt", initAmt);
							initStockObj.put("ProductCount", getWarehouseIntValue(warehouseId, "ProductCount"));
						}else{
							initStockObj.put("InitPrice", "0.00");
							initStockObj.put("InitAmt", "0.00");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					warehouseInitStockArray.put(initStockObj);
				}
			}
		}
	}
	
	/**
	 * Copies InitStock, InitPrice, InitAmt, WarehouseId and BranchId of each stored opening-stock
	 * row into the working array, creating the array when null; rows are appended, so each call
	 * adds them again.
	 */
	final void appendInitStockFromProduct(){
		if(productInitStockArray != null && productInitStockArray.length() != 0){
			if(warehouseInitStockArray == null){
				warehouseInitStockArray = new JSONArray();
			}
			for(int i = 0; i < productInitStockArray.length(); i++){
				try {
					JSONObject oldObj = productInitStockArray.getJSONObject(i);
					JSONObject newObj = new JSONObject();
					// optValue reads the key from the stored row for each copied field.
					newObj.put("InitStock", PermissionUtil.optValue(oldObj, "InitStock"));
					newObj.put("InitPrice", PermissionUtil.optValue(oldObj, "InitPrice"));
					newObj.put("InitAmt", PermissionUtil.optValue(oldObj, "InitAmt"));
					newObj.put("WarehouseId", PermissionUtil.optValue(oldObj, "WarehouseId"));
					newObj.put("BranchId", PermissionUtil.optValue(oldObj, "BranchId"));
					warehouseInitStockArray.put(newObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Fills what the server expects on every unit row before save: missing prices become "0.00"
	 * and a missing bar code "", row 0 is the main unit with ratio 1, and ShowSort is the row
	 * index.
	 */
	private void fillUnitDefaults() {
		LogUtil.info("unitJSONArray", unitArray.toString());
		if(unitArray != null && unitArray.length() != 0){
			for(int i = 0; i < unitArray.length(); i++){
				try {
					if(!unitArray.getJSONObject(i).has("SalePrice")){
						unitArray.getJSONObject(i).put("SalePrice", "0.00");
					}
					if(!unitArray.getJSONObject(i).has("PFPrice")){
						unitArray.getJSONObject(i).put("PFPrice", "0.00");
					}
					if(!unitArray.getJSONObject(i).has("LowerPrice")){
						unitArray.getJSONObject(i).put("LowerPrice", "0.00");
					}
					if(!unitArray.getJSONObject(i).has("BuyPrice")){
						unitArray.getJSONObject(i).put("BuyPrice", "0.00");
					}
					if(!unitArray.getJSONObject(i).has("BarCode")){
						unitArray.getJSONObject(i).put("BarCode", "");
					}
					// applyUnitResult stores IsMainUnit as true or false; here it becomes 1 or 0
					// by position, so the first row is always the main unit.
					if(i == 0){
						unitArray.getJSONObject(i).put("IsMainUnit",1);
						unitArray.getJSONObject(i).put("UnitRatio",1);
					}else{
						unitArray.getJSONObject(i).put("IsMainUnit",0);
					}
					unitArray.getJSONObject(i).put("ShowSort",i);
					
					// When a row has the SOURCE_KEY value it is also written under COPY_KEY.
					if(unitArray.getJSONObject(i).has(UnitKeys.SOURCE_KEY)){
						unitArray.getJSONObject(i).put(UnitKeys.COPY_KEY, unitArray.getJSONObject(i).getString(UnitKeys.SOURCE_KEY));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private String calcAmountText(int count,String price){
		return StringUtils.formatNumber(Double.valueOf(StringUtils.toDouble(price).doubleValue() * count));
	}
	
	/**
	 * Used by save-and-add: clears the product's fields, sets the layout again and reruns
	 * initViews and initData, so every view and listener is new and the queries go out again.
	 */
	private void resetForm(){
			productId = "";
			hasPendingInBill = false;
			isStockChanged = false;
			isPriceChanged = false;
			isReferenced = false;
			productBitmap = null;
			classId = "";
			isMultiUnit = false;
			// Left off here; setPropertyList restores it from the saved switch when the property
			// names come back.
			isPropertyEnabled = false;
			mainUnitId = "";
			vice1UnitId = "";
			vice2UnitId = "";
			vice3UnitId = "";
			mainUnitName = "";
			vice1UnitName = "";
			vice2UnitName = "";
			vice3UnitName = "";
			vice1Ratio = 0;
			vice2Ratio = 0;
			vice3Ratio = 0;
			productState = 1;
			warehouseArray = null;
			imageUrl = "";
			unitArray= null;
			snJSONArray= null;
			snWarehouseArray= null;
			
			warehouseInitStockArray = null;
			productInitStockArray = null;
			snManageState = 0;
			setContentView(R.layout.merchandise_save);
			initViews();
			initData();
	}
	
	// 判断double是否为整数返回Boolean
	private boolean isWholeNumber(double num) {
		// Compares the exact decimal of the double with that of its int truncation: 3.0 matches 3,
		// 2.5 does not match 2.
		return new BigDecimal(num).equals(new BigDecimal((int) num));
	}
	
	/**
	 * The working opening-stock array is checked when it exists, and the stored one only when it
	 * does not; both InitStock and ProductCount must be whole. A row missing either key throws,
	 * and the catch falls through to true.
	 */
	private boolean checkIntegerStock(){
		try {
			if(warehouseInitStockArray != null){
				for(int i = 0; i < warehouseInitStockArray.length(); i++){
					JSONObject obj = warehouseInitStockArray.getJSONObject(i);
					double initStockDouble = obj.getDouble("InitStock");
					double realStockDouble = obj.getDouble("ProductCount");
					if(!isWholeNumber(initStockDouble) || 
							!isWholeNumber(realStockDouble)){
						return false;
					}
				}
				return true;
			}
			if(productInitStockArray != null){
				for(int i = 0; i < productInitStockArray.length(); i++){
					JSONObject obj = productInitStockArray.getJSONObject(i);
					double initStockDouble = obj.getDouble("InitStock");
					double realStockDouble = obj.getDouble("ProductCount");
					if(!isWholeNumber(initStockDouble) || 
							!isWholeNumber(realStockDouble)){
						return false;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Must run after every setContentView, since it finds the views afresh; onCreate and resetForm
	 * both call it before initData.
	 */
	public void initViews(){
		deleteLayout = (LinearLayout)findViewById(R.id.delete_merchandise);
		// Without the delete right the delete row is hidden; edit mode shows it again.
		if(!PermissionUtil.checkPermission(permissionCode, PermissionUtil.PERM_DELETE)){
			deleteLayout.setVisibility(View.GONE);
		}
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		snStateImage = (ImageView)findViewById(R.id.serial_no_stop_state_img);
		productImage = (ImageView)findViewById(R.id.upload_image);
		classDropDown = (DropDownView)findViewById(R.id.product_class);
		unitDropDown = (DropDownView)findViewById(R.id.unit);
		barCodeEdit = (EditText)findViewById(R.id.bar_code_text);
		notMultiUnitPriceLayout = (LinearLayout)findViewById(R.id.not_multi_unit_price_ll);
		notMultiUnitBarCodeLayout = (LinearLayout)findViewById(R.id.not_multi_unit_bar_code_ll);
		multiUnitBarCodeLayout = (LinearLayout)findViewById(R.id.multi_unit_bar_code_ll);
		managePriceLayout = (LinearLayout)findViewById(R.id.manage_price_ll);
		stopStateImage = (ImageView)findViewById(R.id.stop_state_img);
		initValueMenu = (MenuView)findViewById(R.id.init_value);
		multiPropertyStateImage = (ImageView)findViewById(R.id.multi_property_state_img);
		multiPropertyLayout = (LinearLayout)findViewById(R.id.multi_property_ll);
		
		property1View = (DropDownView)findViewById(R.id.property_1);
		property2View = (DropDownView)findViewById(R.id.property_2);
		customProperty1View = (DropDownView)findViewById(R.id.custom_property_1);
		customProperty2View = (DropDownView)findViewById(R.id.custom_property_2);
		customProperty3View = (DropDownView)findViewById(R.id.custom_property_3); 
		productNoView = (TextView)findViewById(R.id.product_no);
		
		findViewById(R.id.serial_no_stop_state_img).setOnClickListener(this);
		findViewById(R.id.sn_manage).setOnClickListener(this);
		barCodeMenu = (MenuView)findViewById(R.id.manage_bar_code);
		barCodeMenu.setOnClickListener(this);
		findViewById(R.id.manage_bar_code).setOnClickListener(this);
		multiPropertyStateImage.setOnClickListener(this);
		stopStateImage.setOnClickListener(this);
		priceMenu = (MenuView)findViewById(R.id.manage_price);
		priceMenu.setOnClickListener(this);
		productImage.setOnClickListener(this);
		classDropDown.setOnClickListener(this);
		unitDropDown.setOnClickListener(this);
		findViewById(R.id.bar_code_btn).setOnClickListener(this);
		initValueMenu.setOnClickListener(this);
		deleteLayout.setOnClickListener(this);
		// Edition type 2 drops the separator above the property block.
		if(PermissionUtil.getEditionType() == 2){
			findViewById(R.id.all_property_line).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opens the system crop action for a square crop scaled to 600 by 600. With return-data false
	 * the crop is written to cropImageUri rather than returned in the intent, and the request 10
	 * result reads it from there.
	 */
	public void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("output", cropImageUri);
        
        startActivityForResult(intent, 10);
	}
	
	/**
	 * Called by ImageLoader with the fetched drawable. After an upload the first drawable is also
	 * turned into a bitmap and cached under the image's url; a missing drawable shows "no photo"
	 * only in detail mode.
	 */
	@Override
	public void onImageLoaded(ImageView imageView, Drawable drawable, String url) {
		if(drawable != null){
			if(this.isPendingImageLoad){
				isPendingImageLoad = false;
				productBitmap = ToastUtil.drawableToBitmap(drawable);
				saveProductPhotoToCache(imageUrl);
			}
			
			this.productDrawable = drawable;
			imageView.setImageDrawable(drawable);
		}else if(this.subclassType.equals("ViewMerchandiseDetail")){
			productImage.setImageResource(R.drawable.no_photo);
		}
	}
	
	/**
	 * The reply's product code is a template; when the code comes from a loaded product it is
	 * rebuilt with the current class code.
	 */
	public void onProductCodeLoaded(ServerResponse resInfo) throws JSONException{
		productCodeFromServer = resInfo.getData().getJSONObject(ServerResponse.KEY_DATA).getString(BorrowKeys.PRODUCT_CODE);

		if(isLoadedFromServer){
			productNoView.setText(buildImageFileName(className));
		}else{
			productNoView.setText(productCodeFromServer); 
		}
	}
	
	/**
	 * Shows one row per configured property, labelled with its ColumnShowName, at the same index
	 * in propertyViews. Whether the block stays open comes from the saved per-user switch, which
	 * defaults to closed; with no properties the block is hidden and the switch shows off.
	 */
	public void setPropertyList(JSONArray propertys) throws JSONException{
		propertyArray = propertys;
		if(propertyArray != null && propertyArray.length() != 0){
			multiPropertyLayout.setVisibility(View.VISIBLE);
			multiPropertyStateImage.setImageResource(R.drawable.able);
			for(int i = 0; i < propertyArray.length(); i++){
				JSONObject propertyObj = propertyArray.getJSONObject(i);
				DropDownView propertyView = (DropDownView) propertyViews.get(i);
				propertyView.setVisibility(View.VISIBLE);
				propertyView.setLabel(propertyObj.getString("ColumnShowName"));
				// The listener keeps the property object, so the pick screen gets that property's
				// column.
				propertyView.setOnClickListener(new PropertyItemClickListener(this, propertyObj, i));
			}
			SharedPreferences appSession = this.getSharedPreferences(AppConstants.PREFS_NAME,Context.MODE_PRIVATE);
			boolean isOpen = appSession.getBoolean(openPropertyKeyPrefix + userPropertyKey, false);
			if(isOpen){
				isPropertyEnabled = true;
				multiPropertyLayout.setVisibility(View.VISIBLE);
				multiPropertyStateImage.setImageResource(R.drawable.able);
			}else{
				isPropertyEnabled = false;
				multiPropertyStateImage.setImageResource(R.drawable.unable);
				multiPropertyLayout.setVisibility(View.GONE);
			}
		}else{
			multiPropertyStateImage.setImageResource(R.drawable.unable);
			multiPropertyLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the mode from the classType extra, prepares the crop file, a new unit array and the
	 * services, then asks for the account-set state. Detail mode checks the query right and adds
	 * the edit and copy buttons; add mode sets up saving and company defaults. The name and bar
	 * code watchers are added in every mode.
	 */
	public void initData() {
		
		userPropertyKey = AppSession.getInstance().getUserId() + AppSession.getInstance().getSobId();
		// 属性开关按用户和帐套分别保存
		try {
			userPropertyKey = Codec.encode(userPropertyKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (this.getIntent().hasExtra("classType")) {
			subclassType = getIntent().getStringExtra("classType");
			if(subclassType.equals("AddMerchandise")){
				isAddMode = true;
			}else{
				isAddMode = false;
			}
		} else {
			subclassType = "AddMerchandise";
			isAddMode = true;
		}
		// Only the last level is created by mkdir; the crop output goes into this folder.
		File pictureFileDir = new File(Environment.getExternalStorageDirectory()
				.toString() + File.separator + "camera");
		if(!pictureFileDir.exists())
			pictureFileDir.mkdir();
		
		cropImageUri = Uri.fromFile(new File(pictureFileDir,"crop.jpg"));
		
		// A fresh array replaces whatever static array an earlier instance left.
		unitArray = new JSONArray();
		initPropertyViews();

		productApi = new BorrowInService(this);
		stockApi = new AccountPeriodService(this);
		
		// The reply sets state, which the serial rules and the stock-count checks read; 3 is the
		// locked state that blocks opening-stock edits.
		querySOBState();
		
		boolean canOperate = true;
		// CanOperate false hides the edit and copy buttons even for a user with the edit right.
		if(this.getIntent().hasExtra("CanOperate")){
			canOperate = this.getIntent().getBooleanExtra("CanOperate", true);
		}
		
		if (subclassType.equals("ViewMerchandiseDetail")) {
			// Without the query right the screen says so and closes before anything else is set
			// up.
			if (!PermissionUtil.checkPermission(permissionCode, PermissionUtil.PERM_QUERY)){
				ToastUtil.showToast(baseContext, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
				finish();
				return;
			}
			
			titleBar.setTitle("商品详细");
			if (PermissionUtil.checkPermission(permissionCode, PermissionUtil.PERM_EDIT)
					&& canOperate)
				titleBar.setRightButton(R.drawable.title_edit_btn, new EditClickListener(this), "编辑商品");
			if (PermissionUtil.checkPermission(permissionCode, PermissionUtil.PERM_EDIT)
					&& canOperate)
				titleBar.setSecondRightButton(R.drawable.copy, new CopyAddClickListener(this), "复制新增");
			requestDefaultData();
			// In detail mode the product itself is requested only when the ACT_Config_Sn reply
			// arrives, so isOpenSn is known before the detail is drawn.
			queryIsOpenSn();
			
		} else if (subclassType.equals("AddMerchandise")) {
			titleBar.setTitle("新增商品");
			snStateImage.setImageResource(R.drawable.unable);
			titleBar.setRightButton(R.drawable.title_finish_btn, new AddSaveClickListener(this), "保存");
			setupTitleMenu();
			requestDefaultData();
			queryIsOpenSn();
			loadCompanyDefaults();
			updatePriceVisibility();
		}
		
		initValueMenu.setTip("重要", getResources().getColor(R.color.red));
		
		EditText productNameEdit = (EditText)findViewById(R.id.product_name);
		productNameEdit.addTextChangedListener(new ProductNameWatcher(this, productNameEdit));

		EditText barCodeEdit = (EditText)findViewById(R.id.bar_code_text);
		barCodeEdit.addTextChangedListener(new BarCodeWatcher(this, barCodeEdit));
		
		updateInitValueVisibility();
		
		// The change flags are static and may hold values from an earlier screen, so they are
		// cleared last.
		isStockChanged = false;
		isPriceChanged = false;
	}
	
	/**
	 * Stores the account-set state from the reply's data.
	 */
	public void onStateLoaded(ServerResponse resInfo) throws JSONException{
		state = resInfo.getData().getInt(ServerResponse.KEY_DATA);
	}
	
	/**
	 * Fires the detail, reference, warehouse count, stock count and pending-bill queries together;
	 * their replies may arrive in any order, each through handle. The reference query is skipped
	 * when there is no product id.
	 */
	public void loadProductById(){
		try {
			productId = this.getIntent().getStringExtra("ProductId");
			productApi.queryProductDetail("", productId);
			if(!TextUtils.isEmpty(productId)){
				productApi.queryReferenceState(productId);
			}
			productApi.queryWarehouseCounts(productId);
			stockApi.queryWarehouseStockCount(productId);
			productApi.queryWaitIOBillState(productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the read-only detail from the server's product. Property values are stored as ids,
	 * while PropertyText1 to PropertyText5 give the display text of each row. A missing required
	 * key throws JSONException, which handle catches, leaving the rest unfilled.
	 */
	public void onProductDetailLoaded(ServerResponse resInfo) throws JSONException{
		JSONObject productObj = resInfo.getData().getJSONObject("Data");
		String productName = productObj.getString("ProductName");
		productCode = productObj.getString("ProductCode");
		String productForm = "";
		if(productObj.has("ProductForm"))
			productForm = productObj.getString("ProductForm");
		classId = productObj.getString("ClassId");
		if(productObj.has("ClassName"))
			className = productObj.getString("ClassName");
		String productRemark = "";
		if(productObj.has("ProductRemark"))
			productRemark = productObj.getString("ProductRemark");
		
		productState = productObj.getInt("ProductState");
		snManageState = productObj.getInt("SNManage");
		if(snManageState == 1){
			isSnProduct = true;
		}else{
			isSnProduct = false;
		}
		propertyValue1 = productObj.getString("Property1");
		propertyValue2 = productObj.getString("Property2");
		propertyValue3 = productObj.getString("Property3");
		propertyValue4 = productObj.getString("Property4");
		propertyValue5 = productObj.getString("Property5");
		
		String customPropertyText1 = productObj.getString("PropertyText1");
		String customPropertyText2 = productObj.getString("PropertyText2");
		String customPropertyText3 = productObj.getString("PropertyText3");
		String customPropertyText4 = productObj.getString("PropertyText4");
		String customPropertyText5 = productObj.getString("PropertyText5");

		TextView multiPropertyTxt = (TextView)findViewById(R.id.multi_property_text);
		multiPropertyTxt.setVisibility(View.VISIBLE);

		multiPropertyStateImage.setVisibility(View.GONE);

		// Properties count as on for this product when any of the five values is set, regardless
		// of the user's saved switch.
		if(StringUtils.isEmpty(propertyValue1) && 
				StringUtils.isEmpty(propertyValue2) &&
				StringUtils.isEmpty(propertyValue3) &&
				StringUtils.isEmpty(propertyValue4) &&
				StringUtils.isEmpty(propertyValue5)){
			isPropertyEnabled = false;
			multiPropertyTxt.setText("停用");
			multiPropertyStateImage.setImageResource(R.drawable.unable);
			multiPropertyLayout.setVisibility(View.GONE);
		}else{
			isPropertyEnabled = true;
			multiPropertyLayout.setVisibility(View.VISIBLE);
			multiPropertyTxt.setText("启用");
			
			multiPropertyStateImage.setImageResource(R.drawable.able);

			if(StringUtils.isNotEmpty(customPropertyText1)){
				property1View.setVisibility(View.VISIBLE);
				property1View.setText(StringUtils.toDisplayText(customPropertyText1), false);
				property1View.setEditable(false, false);
				property1View.setClickable(false);
			}else{
				property1View.setVisibility(View.GONE);
			}
			
			if(StringUtils.isNotEmpty(customPropertyText2)){
				property2View.setVisibility(View.VISIBLE);
				property2View.setText(StringUtils.toDisplayText(customPropertyText2), false);
				property2View.setEditable(false, false);
				property2View.setClickable(false);
			}else{
				property2View.setVisibility(View.GONE);
			}

			if(StringUtils.isNotEmpty(customPropertyText3)){
				customProperty1View.setVisibility(View.VISIBLE);
				customProperty1View.setText(StringUtils.toDisplayText(customPropertyText3), false);
				customProperty1View.setEditable(false, false);
				customProperty1View.setClickable(false);
			}else{
				customProperty1View.setVisibility(View.GONE);
			}

			if(StringUtils.isNotEmpty(customPropertyText4)){
				customProperty2View.setVisibility(View.VISIBLE);
				customProperty2View.setText(StringUtils.toDisplayText(customPropertyText4), false);
				customProperty2View.setEditable(false, false);
				customProperty2View.setClickable(false);
			}else{
				customProperty2View.setVisibility(View.GONE);
			}
			
			if(StringUtils.isNotEmpty(customPropertyText5)){
				customProperty3View.setText(StringUtils.toDisplayText(customPropertyText5), false);
				customProperty3View.setEditable(false, false);
				customProperty3View.setClickable(false);
			}else{
				customProperty3View.setVisibility(View.GONE);
			}
		}

		if(productObj.has("ProductImg")){
			this.imageUrl = productObj.getString("ProductImg");
		}

		// The server's unit list replaces the static array, and fillUnitViews reads it below.
		unitArray= productObj.getJSONArray("UnitList");

		// Kept as the stored opening stock; it supplies opening prices and the unit-change check.
		productInitStockArray = productObj.getJSONArray("InitStock");

		Log.d("listJSONArray", "从库里获取的" + productInitStockArray.toString());
		
		EditText productNameEdit = (EditText)findViewById(R.id.product_name);
		((ImageView)findViewById(R.id.mustInput_name)).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.mustInput_code)).setVisibility(View.GONE);
		productNameEdit.setText(productName);
		productNoView.setText(StringUtils.toDisplayText(productCode));
		
		FormEditText productFormEdit = (FormEditText)findViewById(R.id.product_form);
		productFormEdit.setText(StringUtils.toDisplayText(productForm));
		classDropDown.setText(StringUtils.toDisplayText(className), false);
		FormRemarkEditText remarkEdit = (FormRemarkEditText)findViewById(R.id.remark);
		
		remarkEdit.setText(productRemark);

		TextView stopTxt = (TextView)findViewById(R.id.stop_text);
		stopTxt.setVisibility(View.VISIBLE);

		stopStateImage.setVisibility(View.GONE);
		if(1 == productState){
			stopTxt.setText("启用");
			stopStateImage.setImageResource(R.drawable.able);
		}else{
			stopTxt.setText("停用");
			stopStateImage.setImageResource(R.drawable.unable);
		}

		TextView snStopText = (TextView)findViewById(R.id.serial_no_stop_text);
		snStopText.setVisibility(View.VISIBLE);

		LinearLayout snLayout = (LinearLayout)findViewById(R.id.sn_manage_ll);
		LinearLayout serialNoLineLayout = (LinearLayout)findViewById(R.id.serial_no_line);
		// The serial line is hidden when serials are off or the edition type is 2; otherwise the
		// state follows SNManage, and any value other than 0 or 1 leaves these views as they are.
		if(!isOpenSn || PermissionUtil.getEditionType() == 2){
			serialNoLineLayout.setVisibility(View.GONE);
		}else{
			snStateImage.setVisibility(View.GONE);
			if(snManageState == 1){
				snStateImage.setImageResource(R.drawable.able);
				serialNoLineLayout.setVisibility(View.VISIBLE);
				snStopText.setText("启用");
				snLayout.setVisibility(View.VISIBLE);
			}else if(snManageState == 0) {
				snStateImage.setImageResource(R.drawable.unable);
				snStopText.setText("停用");
				snLayout.setVisibility(View.GONE);
			}
		}
		
		// An image url starts an ImageLoader fetch; a drawable returned at once is shown now,
		// otherwise onImageLoaded shows it later.
		if(StringUtils.isNotEmpty(imageUrl)){
			imageLoader = new ImageLoader(this);
			productDrawable = imageLoader.loadImage(productImage, imageUrl, this, false);
			if(productDrawable != null)
				productImage.setImageDrawable(productDrawable);
		}else{
			productImage.setImageResource(R.drawable.no_photo);
		}

		TextView multiPropertyLabel = (TextView)findViewById(R.id.multi_property);
		TextView stopLabel = (TextView)findViewById(R.id.stop);
		TextView snStopLabel = (TextView)findViewById(R.id.sn_stop_label);

		ImageView imageView = (ImageView) findViewById(R.id.sn_icon);
		if(isOpenSn && (snManageState == 1)){
			imageView.setVisibility(View.VISIBLE);
		}else{
			imageView.setVisibility(View.GONE);
		}
		
		findViewById(R.id.serial_tip).setVisibility(View.GONE);

		// fillUnitViews runs once the unit array is set, and the edit locks follow so they
		// override what it enabled.
		fillUnitViews();
		productNameEdit.setEnabled(false);
		productNoView.setEnabled(false);
		productFormEdit.setEditable(false, false);
		classDropDown.setEditable(false, false);
		classDropDown.setClickable(false);
		unitDropDown.setEditable(false, false);
		// Only a multi-unit product keeps the unit row clickable, so its ratios can be viewed.
		if(!isMultiUnit)
			unitDropDown.setClickable(false);
		else
			unitDropDown.setClickable(true);
		multiPropertyStateImage.setEnabled(false);
		remarkEdit.setCanEdit(false);
		initValueMenu.setEditable(false, false);
		barCodeMenu.setEditable(false, false);
		priceMenu.setEditable(false, false);
		
		MenuView snManageMenu = (MenuView)findViewById(R.id.sn_manage);
		snManageMenu.setEditable(false, false);
		
		// Both branches label the serial menu 序列号详情; only the opening menu changes, to 期初成本 for a
		// serial product when state is 0 or the edition type is 2.
		if((state != 0 && PermissionUtil.getEditionType() != 2) || !isOpenSn || (snManageState != 1)){
			snManageMenu.setLabel("序列号详情");
			initValueMenu.setLabel("期初库存");
		}else{
			snManageMenu.setLabel("序列号详情");
			initValueMenu.setLabel("期初成本");
		}
		
		updatePriceVisibility();
		
		// The keyboard is hidden because the name field had focus while it was filled.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(productNameEdit.getWindowToken(), 0);
	}
	
	/**
	 * Builds the photo sheet with gallery, camera and cancel, plus clear when a picture is set,
	 * and shows it on the UI thread; the flag lets the back key close the sheet first.
	 */
	public void showPhotoPopup() {
		photoPopup = new OperationSheet(this);
		photoPopup.addItem("从图库选择", R.drawable.btn_select_photo, new PickPhotoClickListener(this), R.color.white);
		
		photoPopup.addItem("拍照", R.drawable.btn_select_photo, new TakePhotoClickListener(this), R.color.white);

		if(StringUtils.isNotEmpty(imageUrl)){
			photoPopup.addItem("清除该图片", R.drawable.btn_select_photo, new ClearPhotoClickListener(this), R.color.white);
		}
		
		photoPopup.addItem("取消", R.drawable.btn_cancel, new CancelPhotoClickListener(this), R.color.text_color_two);
		photoPopupView = photoPopup.create();
		runOnUiThread(new ShowPhotoPopupRunnable(this));
		isPhotoPopupShowing = true;
	}
	
	/**
	 * State 3 means the account set is locked by a stock count: a user with the unlock right is
	 * offered the unlock screen, anyone else gets an alert, and both close this screen.
	 */
	void checkLockState(){
		if(3 == state){
			if(PermissionUtil.hasUnlockPermission()){
				confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。","去解锁","取消",
						new UnlockClickListener(this), new LockCancelClickListener(this));
			}else{
				alert("当前账套为锁定状态，不能进行该操作", new LockAlertClickListener(this));
			}
		}
	}

	/**
	 * Every server reply comes here. A successful reply is dispatched on its action name; a failed
	 * one clears isSaving and shows the server's message. A JSONException anywhere ends the
	 * handling of that reply.
	 */
	@Override
	public void handle(Object response, MessageType messageType) {
		try {
			if (response instanceof ServerResponse) {
				ServerResponse resInfo = (ServerResponse) response;
				
				if (resInfo.getData().getBoolean(ServerResponse.KEY_SUCCESS)) {
					if("ACT_SaleAndStorage_DetailProductSnList".equals(resInfo.getAction())){
						snWarehouseArray = resInfo.getData().getJSONArray(ServerResponse.KEY_DATA);
						// In edit mode a serial product just shows its serial rows; a product
						// without serials is switched on when canEnableSerialNo accepts the
						// returned list, which rejects multi-unit, decimal units and negative
						// stock.
						if(subclassType.equals("EditMerchandise") && (snManageState == 1 || (snManageState == 0 && canEnableSerialNo(snWarehouseArray)))){
							LinearLayout snLayout = (LinearLayout)findViewById(R.id.sn_manage_ll);
							MenuView snMenu = (MenuView)findViewById(R.id.sn_manage);
							//修改改为启用
							if(snManageState == 0){
								snManageState = 1;
								snLayout.setVisibility(View.VISIBLE);
								snStateImage.setImageResource(R.drawable.able);
								ImageView imageView = (ImageView) findViewById(R.id.sn_icon);
								imageView.setVisibility(View.VISIBLE);
								snMenu.setLabel("序列号管理");
								initValueMenu.setLabel("期初库存");
							}
							// The serial rows stay hidden from users without the opening-stock
							// right even after serials are switched on.
							if(PermissionUtil.checkPermission(permissionCode, PermissionUtil.PERM_INIT_STOCK)){
								snLayout.setVisibility(View.VISIBLE);
							}else{
								snLayout.setVisibility(View.GONE);
							}
						}
					}else if (BorrowInService.ACTION_PRODUCT_CODE.equals(resInfo.getAction())) {
						onProductCodeLoaded(resInfo);
						if(!isLoadedFromServer){
							try {
								productApi.queryDefaultClass(AppSession.getInstance().getBranchId());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}else if("ACT_ifProductAsProductPackageMember".equals(resInfo.getAction())){
						JSONObject jsonObj = resInfo.getData().getJSONObject("Data");
						int isRelated = jsonObj.getInt("IsRelated");
						if(isRelated == 1){
							ToastUtil.showToast(this, "当前商品被商品套餐引用，不允许开启序列号", Toast.LENGTH_LONG);
						}else{
							requestSnStatus();
						}
					}else if("ACT_Product_QueryPropertyNameList".equals(resInfo.getAction())){
						setPropertyList(resInfo.getData().getJSONArray(ServerResponse.KEY_DATA));
					}else if("ACT_RemoveMerchandise".equals(resInfo.getAction())){
						ToastUtil.showToast(this, resInfo.getData().getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG);
						BaseListActivity.needReload = true;
						this.finish();
					}else if(BorrowInService.ACTION_PRODUCT_DETAIL.equals(resInfo.getAction())){
						onProductDetailLoaded(resInfo);
						if(this.getIntent().hasExtra("IsFromOverallSearch")){
							this.subclassType = "EditMerchandise";
							deleteLayout.setVisibility(View.VISIBLE);
							this.enterEditMode();
							this.titleBar.setTitle("编辑商品");
							productApi.queryReferenceState(productId);
							titleBar.setBtnRightSecond(false);
							titleBar.setRightButton(R.drawable.title_finish_btn, new EditSaveClickListener(this), "保存");
							this.setupTitleMenu();
						}
					}else if(BorrowInService.ACTION_SOB_STATE.equals(resInfo.getAction())){
						onStateLoaded(resInfo);
					}else if(BorrowInService.ACTION_DEFAULT_CLASS.equals(resInfo.getAction())){
						applyDefaultClass(resInfo.getData().getJSONObject("Data"));
					}else if("ACT_Product_QuerySnList".equals(resInfo.getAction())){
						// The answer is the product's list of serial numbers, in stock or not.
						JSONArray snList = resInfo.getData().getJSONArray(ServerResponse.KEY_DATA);
						LogUtil.info("ProductDetail", snList.toString());
						// Only serials with IsDel 0 count, so rows with IsDel 1, 0 and 1 leave one
						// serial and the switch stays on; with none, serials are switched off.
						int validSnCount = 0;
						int snCount = snList.length();
						for(int j = 0; j < snCount; j++){
							int isDeleted = snList.getJSONObject(j).getInt("IsDel");
							if(isDeleted == 0){
								validSnCount ++;
							}
						}
						if(validSnCount > 0){
							ToastUtil.showToast(this, "商品有关联的序列号，不能关闭序列号", Toast.LENGTH_LONG);
						}else{
							snManageState = 0;
							MenuView snMenu = (MenuView)findViewById(R.id.sn_manage);
							LinearLayout snManageLl = (LinearLayout)findViewById(R.id.sn_manage_ll);
							snManageLl.setVisibility(View.GONE);
							snStateImage.setImageResource(R.drawable.unable);
							ImageView imageView = (ImageView) findViewById(R.id.sn_icon);
							imageView.setVisibility(View.GONE);
							snMenu.setLabel("序列号管理");
							initValueMenu.setLabel("期初库存");
						}
					}else if("ACT_getProductCountInEveryWarehouseByProductId".equals(resInfo.getAction())){
						// Stored for fillInitStockArray, which takes the opening stock of a
						// referenced product from it.
						productCountArray = resInfo.getData().getJSONArray(ServerResponse.KEY_DATA);
						LogUtil.debug("刚刚获取的initAndStockArray", "" + productCountArray);
					}else if("ACT_SaveMerchandise".equals(resInfo.getAction())){
						isSaving = false;
						ToastUtil.showToast(this, resInfo.getData().getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG);
						LogUtil.debug("saveType is ","" + saveType);
						switch (saveType) {
						case 0:
							//保存并关闭
							BaseListActivity.needReload = true;
							
							//关闭页面时，先恢复全局initdata的字段
							warehouseArray = null;
							// The static arrays are cleared before closing so the next screen does
							// not start from this product.
							unitArray= null;
							snJSONArray= null;
							snWarehouseArray= null;
							snWarehouseArray= null;
							warehouseInitStockArray = null;
							isLoadedFromServer = false;
							this.finish();
							break;
						case 1:
							//保存并新增
							resetForm();
							// resetForm reruns initData, which reads classType from the launching
							// intent again, so the lines below force add mode whatever the intent
							// said.
							this.loadCompanyDefaults();
							this.subclassType = "AddMerchandise";
							isAddMode = true;
							this.titleBar.setTitle("新增商品");
							titleBar.setRightButton(R.drawable.title_finish_btn, new SaveAgainClickListener(this), "保存");
							titleBar.setBtnRightSecond(false);
							setupTitleMenu();
							isLoadedFromServer = false;
							break;
						// Copy mode keeps every field on the form but drops the id, the picture,
						// the references and the stock and serial data, so the next save creates a
						// new product.
						case 2:
							//保存并复制新增
							BaseListActivity.needReload = true;
							
							deleteLayout.setVisibility(View.GONE);
							productId = "";
							hasPendingInBill = false;
							
							isStockChanged = false;
							isPriceChanged = false;
							isReferenced = false;
							productInitStockArray = null;
							productImage.setImageResource(R.drawable.default_upload_photo);
							imageUrl = "";
							warehouseInitStockArray = null;
							snWarehouseArray = null;
							snJSONArray = null;
							
							this.loadCompanyDefaults();
							titleBar.setBtnRightSecond(false);
							titleBar.setTitle("复制新增商品");
							titleBar.setRightButton(R.drawable.title_finish_btn, new CopySaveClickListener(this), "保存");
							// Serial rows are hidden when state is not 0 and the edition type is
							// not 2.
							if(state != 0 && PermissionUtil.getEditionType() != 2){
								findViewById(R.id.sn_manage_ll).setVisibility(View.GONE);
							}
							setupTitleMenu();
							break;
						default:
							break;
						}
					}else if("ACT_Config_Sn".equals(resInfo.getAction())){
						JSONObject obj = resInfo.getData().getJSONObject("Data");
						int confValue = obj.getInt("ConfigValue");
						if(confValue == 0){
							isOpenSn = false;
						}else if(confValue == 1){
							isOpenSn = true;
						}
						LogUtil.info("isOpenSn", ""+isOpenSn);

						LinearLayout serialNoLineLayout = (LinearLayout)findViewById(R.id.serial_no_line);
						if(!isOpenSn || PermissionUtil.getEditionType() == 2){
							serialNoLineLayout.setVisibility(View.GONE);
							findViewById(R.id.serial_tip).setVisibility(View.GONE);
						}else{
							serialNoLineLayout.setVisibility(View.VISIBLE);
							findViewById(R.id.serial_tip).setVisibility(View.VISIBLE);
						}
						
						if(this.subclassType.equals("ViewMerchandiseDetail")){
							loadProductById();
						}
					}else if(BorrowInService.ACTION_UPLOAD_IMAGE.equals(resInfo.getAction())){
						imageUrl = resInfo.getData().getJSONObject(ServerResponse.KEY_DATA).getString("ImageUrl");
						if(StringUtils.isNotEmpty(imageUrl)){
							isPendingImageLoad = true;
							imageLoader = new ImageLoader(this);
							productDrawable = imageLoader.loadImage(productImage, imageUrl, this, false);
							if(productDrawable != null)
								productImage.setImageDrawable(productDrawable);
						}else{
							productImage.setImageResource(R.drawable.no_photo);
						}
					}else if("ACT_isRefByBills".equals(resInfo.getAction())){
						isReferenced = resInfo.getData().getBoolean(ServerResponse.KEY_DATA);
						LogUtil.debug("isReferenced", "" + isReferenced);
					}else if("ACT_isProductInWaitIOBill".equals(resInfo.getAction())){
						hasPendingInBill = resInfo.getData().getBoolean(ServerResponse.KEY_DATA);
					}else if(AccountPeriodService.ACTION_STOCK_COUNT.equals(resInfo.getAction())){
						stockCountArray = resInfo.getData().getJSONArray(ServerResponse.KEY_DATA);
					}
				} else {
					isSaving = false;
					sendMessageToActivity(resInfo.getData().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Result code 7 is ignored outright. The camera result (8) is cropped even without data; every
	 * other result needs data, and only those reach super. Request codes: 9 gallery, 10 crop, 11
	 * class, 12 unit, 13 scan, 0 to 4 properties, 17 units and bar codes, 15 serials, 16 opening
	 * stock, 900 one warehouse's serials, 1000 prices.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode != 7){
			if(requestCode == 8 && resultCode == Activity.RESULT_OK){ 
				// The camera wrote temp.jpg on external storage, which is cropped into the same
				// file path the take-photo action named.
				cropImage(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/temp.jpg")));
			}else{

				// The price screen returns nothing to merge, so only focus goes back to the price
				// row.
				if(requestCode == 1000){
					priceMenu.setFocusable(true);
					priceMenu.setFocusableInTouchMode(true);
					priceMenu.requestFocus();
					priceMenu.requestFocusFromTouch();
				}
				if (data != null) {
					if (requestCode == 9) {
						if (data != null) {
							cropImage(data.getData());
						}
					} else if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
						if (cropImageUri != null) {
							// The cropped file is read back from cropImageUri, since the crop
							// intent asked for no returned data.
							productBitmap = loadBitmapFromUri(cropImageUri);
							if (productBitmap != null) {
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								productBitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
								// The upload carries the bitmap as base64 JPEG at quality 70 from
								// bitmapToBase64; the reply's ImageUrl is then fetched and shown.
								String bitmapStr = bitmapToBase64(productBitmap);
								try {
									productApi.uploadImage(bitmapStr);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					} else if (requestCode == 11 && resultCode == 1) {
						classId = data.getStringExtra("ClassId");
						className = data.getStringExtra("ClassName");
						// A new class changes the product number, which is rebuilt with the class
						// code.
						productNoView.setText(buildImageFileName(className));
						classDropDown.setText(className, true);
						classDropDown.requestFocus();
					} else if(requestCode == 12 && resultCode == 1){
						try {
							// For an existing product the first opening-stock row is checked: an
							// InitStock of "2.5" with a unit whose IsDecimal is not 1 raises an
							// alert and returns before super is called.
							if(!isAddPage()){
								String initStock = "";
								if(warehouseInitStockArray == null){
									JSONObject jsonObject = productInitStockArray.getJSONObject(0);
									initStock = jsonObject.get("InitStock").toString();
								}else{
									JSONObject jsonObject = warehouseInitStockArray.getJSONObject(0);
									initStock = jsonObject.get("InitStock").toString();
								}
								boolean isInt = DateUtil.isInteger(initStock);
								int isDecimal = data.getIntExtra("IsDecimal", 1);
								if(!isInt && isDecimal != 1){
									alert("期初库存为小数且所选择单位不允许小数，请重新选择单位");
									return;
								}
							}else{
								// On the add page the unit picker decides multi-unit, and
								// applyUnitResult rebuilds unitArray and the layout from its
								// extras.
								isMultiUnit = data.getBooleanExtra("IsMultiUnit", false);
								this.applyUnitResult(data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if(requestCode == 13){
						if(data != null){
							String barcode = data.getStringExtra("SCAN_RESULT");
							// The scanner's SCAN_RESULT goes into the inline bar code field, where
							// BarCodeWatcher strips spaces.
							barCodeEdit.setText(barcode);
						}
					}else if(requestCode == 0 && resultCode == 1){
						//设置自定义属性1
						String name = data.getStringExtra("Name");
						// The chosen id is what gets saved and the name is only shown; focus moves
						// to the row that changed.
						this.propertyValue1 = data.getStringExtra("SelectedId");
						
						property1View.setText(name, true);
						property1View.setFocusable(true);
						property1View.setFocusableInTouchMode(true);
						property1View.requestFocus();
						property1View.requestFocusFromTouch();
					}else if(requestCode == 1 && resultCode == 1){
						String name = data.getStringExtra("Name");
						this.propertyValue2 = data.getStringExtra("SelectedId");
						property2View.setText(name, true);
						property2View.setFocusable(true);
						property2View.setFocusableInTouchMode(true);
						property2View.requestFocus();
						property2View.requestFocusFromTouch();
					}else if(requestCode == 2 && resultCode == 1){
						String name = data.getStringExtra("Name");
						this.propertyValue3 = data.getStringExtra("SelectedId");
						customProperty1View.setText(name, true);
						customProperty1View.setFocusable(true);
						customProperty1View.setFocusableInTouchMode(true);
						customProperty1View.requestFocus();
						customProperty1View.requestFocusFromTouch();
					}else if(requestCode == 3 && resultCode == 1){
						String name = data.getStringExtra("Name");
						this.propertyValue4 = data.getStringExtra("SelectedId");
						customProperty2View.setText(name, true);
						customProperty2View.setFocusable(true);
						customProperty2View.setFocusableInTouchMode(true);
						customProperty2View.requestFocus();
						customProperty2View.requestFocusFromTouch();
					}else if(requestCode == 4 && resultCode == 1){
						String name = data.getStringExtra("Name");
						this.propertyValue5 = data.getStringExtra("SelectedId");
						customProperty3View.setText(name, true);
						customProperty3View.setFocusable(true);
						customProperty3View.setFocusableInTouchMode(true);
						customProperty3View.requestFocus();
						customProperty3View.requestFocusFromTouch();
					}else if(requestCode == 17 && resultCode == 1){
						// The bar code screen returns the whole unit array; an empty string leaves
						// the current one.
						if(data.hasExtra("UnitJSONArray")){
							try {
								String unitArrayStr = data.getStringExtra("UnitJSONArray");
								if(StringUtils.isNotEmpty(unitArrayStr))
									unitArray = new JSONArray(unitArrayStr);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						barCodeMenu.setFocusable(true);
						barCodeMenu.setFocusableInTouchMode(true);
						barCodeMenu.requestFocus();
						barCodeMenu.requestFocusFromTouch();
					}else if(requestCode == 15){
						if(resultCode == 1){
							try {
								String snWarehouseArrayStr = data.getStringExtra("SNWarehouseList");
								snWarehouseArray = new JSONArray(snWarehouseArrayStr);
								fillInitStockFromWarehouses();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						MenuView snMenu = (MenuView)findViewById(R.id.sn_manage);
						snMenu.setFocusable(true);
						snMenu.setFocusableInTouchMode(true);
						snMenu.requestFocus();
						snMenu.requestFocusFromTouch();
					}else if(requestCode == 16){
						// The opening-stock screen's array replaces the working one as it is.
						if(resultCode == 1){
							try {
								String warehouseInitStockArrayStr = data.getStringExtra("WarehouseInitStockArray");
								warehouseInitStockArray = new JSONArray(warehouseInitStockArrayStr);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						initValueMenu.setFocusable(true);
						initValueMenu.setFocusableInTouchMode(true);
						initValueMenu.requestFocus();
						initValueMenu.requestFocusFromTouch();
					}else if(requestCode == 900 && resultCode == 1){
						String snArray = data.getStringExtra("SnList");
						try {
							JSONArray snList = new JSONArray(snArray);
							int snCount = countActiveSerials(snList);
							//设置sn数量
							snWarehouseArray.getJSONObject(clickedWarehouseIndex).put("ProductCount", snCount);
							snWarehouseArray.getJSONObject(clickedWarehouseIndex).put("SnList", snList);
							snWarehouseArray.getJSONObject(clickedWarehouseIndex).put("SNCount", snCount);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}
	
	/**
	 * Counts serials that are neither deleted (IsDel 1) nor in SerialState 1; of four rows with
	 * one deleted and one in state 1, two count. A row missing a key counts as active.
	 */
	private int countActiveSerials(JSONArray array) {
		int numSerial = 0;
		if (array != null) {
			int length = array.length();
			if (length != 0) {
				for (int i = 0; i < length; i++) {
					try {
						JSONObject data = array.getJSONObject(i);
						if (data.has("IsDel") && data.getInt("IsDel") == 1) {
							continue;
						}
						if (data.has("SerialState") && data.getInt("SerialState") == 1) {
							continue;
						}
						numSerial++;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return numSerial;
	}

	/**
	 * Handles every view registered in initViews, plus the serial button pressed by performClick.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bar_code_btn:
			// The scan returns through request 13 with SCAN_RESULT.
			Intent intent = new Intent(IntentActions.BARCODE_SCAN);  
			startActivityForResult(intent, 13);
			break;
		// Opens the unit picker (request 12) with the current units, so a multi-unit product
		// starts from its slots and ratios; detail mode only views them.
		case R.id.unit:
			Intent productCountIntent = new Intent();
			productCountIntent.putExtra("IsMultiUnit", isMultiUnit);
			productCountIntent.putExtra("MainUnitId", mainUnitId);
			productCountIntent.putExtra("SNManage", snManageState);
			if(isMultiUnit){
				productCountIntent.putExtra("ViceUnit1Id", vice1UnitId);
				productCountIntent.putExtra("ViceUnit2Id", vice2UnitId);
				productCountIntent.putExtra("ViceUnit3Id", vice3UnitId);
				productCountIntent.putExtra("ViceUnitName1", vice1UnitName);
				productCountIntent.putExtra("ViceUnitName2", vice2UnitName);
				productCountIntent.putExtra("ViceUnitName3", vice3UnitName);
				productCountIntent.putExtra("MainUnitName", mainUnitName);
				productCountIntent.putExtra("Time1", vice1Ratio);
				productCountIntent.putExtra("Time2", vice2Ratio);
				productCountIntent.putExtra("Time3", vice3Ratio);
				if(this.subclassType.equals("ViewMerchandiseDetail")){
					productCountIntent.putExtra("IsShowDetail", true);
				}
			}
			productCountIntent.putExtra("ClassType", IntentActions.CLASS_TYPE_PRODUCT);
			productCountIntent.setAction(IntentActions.UNIT_SELECT);
			startActivityForResult(productCountIntent, 12);
			break;
		case R.id.upload_image:
			// In detail mode a tap shows the picture; in the other modes it opens the photo sheet.
			if("ViewMerchandiseDetail".equals(subclassType)){
				showProductImage(imageUrl);
			}else{
				showPhotoPopup();
			}
			break;
		case R.id.product_class:
			// Opens the class picker (request 11) on the current class; its result sets the class
			// and rebuilds the number.
			Intent acionIntent = new Intent();
			acionIntent.putExtra("ClassId", classId);
			acionIntent.putExtra("ClassName", className);
			acionIntent.putExtra("ActionType", 2);
			acionIntent.putExtra("ClassType", IntentActions.CLASS_TYPE_PRODUCT);
			acionIntent.setAction(IntentActions.PRODUCT_CLASS_SELECT);  
			startActivityForResult(acionIntent, 11);
			break;
		case R.id.manage_bar_code:
			openUnitManager();
			break;
		case R.id.multi_property_state_img:
			// The switch is saved per user and account set; turning it on needs at least one
			// property name from the server.
			SharedPreferences appSession = this.getSharedPreferences(AppConstants.PREFS_NAME,Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = appSession.edit();
			if(isPropertyEnabled){
				isPropertyEnabled = false;
				multiPropertyStateImage.setImageResource(R.drawable.unable);
				multiPropertyLayout.setVisibility(View.GONE);
				edit.putBoolean(openPropertyKeyPrefix + userPropertyKey, false);
				edit.commit();
			}else{
				if(propertyArray == null || propertyArray.length() == 0){
					ToastUtil.showToast(this, "请先在网页端设置属性", Toast.LENGTH_LONG);
				}else{
					multiPropertyStateImage.setImageResource(R.drawable.able);
					isPropertyEnabled = true;
					multiPropertyLayout.setVisibility(View.VISIBLE);
					edit.putBoolean(openPropertyKeyPrefix + userPropertyKey, true);
					edit.commit();
				}
			}
			break;
		case R.id.manage_price:
			openUnitSelector();
			break;
		// Turns serials on or off. On needs no pending bills and whole stock; an edited product
		// asks the server about packages first and finishes in handle, while a new one is checked
		// at once with no stock list. Off asks the server for the serial list when editing, and is
		// immediate otherwise.
		case R.id.serial_no_stop_state_img:
			LinearLayout snLayout = (LinearLayout)findViewById(R.id.sn_manage_ll);
			MenuView snMenu = (MenuView)findViewById(R.id.sn_manage);
			if(snManageState == 0){
				if(hasPendingInBill){
					ToastUtil.showToast(this, "该商品存在未处理完成的待出入库单据，无法启用序列号", Toast.LENGTH_LONG);
					break;
				}
				if(!checkIntegerStock()){
					ToastUtil.showToast(this, "该商品当前库存不为整数，无法启用序列号", Toast.LENGTH_LONG);
					break;
				}
				if(subclassType.equals("EditMerchandise")){
					try {
						productApi.checkPackageMember(productId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// With a null array canEnableSerialNo checks only the multi-unit and decimal
					// rules, since a new product has no stock yet.
					if(canEnableSerialNo((JSONArray)null)){
						snManageState = 1;
						snLayout.setVisibility(View.VISIBLE);
						snMenu.setVisibility(View.VISIBLE);
						snStateImage.setImageResource(R.drawable.able);
						ImageView imageView = (ImageView) findViewById(R.id.sn_icon);
						imageView.setVisibility(View.VISIBLE);
						snMenu.setLabel("序列号管理");
						initValueMenu.setLabel("期初库存");
					}
				}

				if(!PermissionUtil.checkPermission(permissionCode, PermissionUtil.PERM_INIT_STOCK)){
					snLayout.setVisibility(View.GONE);
				}
				// An unreferenced product whose serials were switched on here opens the serial
				// manager at once so serials can be entered.
				if(!isReferenced && snManageState == 1){
					findViewById(R.id.sn_manage).performClick();
				}
			}else{
				try {
					if(subclassType.equals("EditMerchandise")){
						// The reply (ACT_Product_QuerySnList) turns serials off only when no live
						// serial is left.
						this.productApi.queryProductSnList(productId, "", "","","","", -2, -10);
					}else{
						snMenu.setLabel("序列号管理");
						initValueMenu.setLabel("期初库存");
						snManageState = 0;
						snLayout.setVisibility(View.GONE);
						snStateImage.setImageResource(R.drawable.unable);
						ImageView imageView = (ImageView) findViewById(R.id.sn_icon);
						imageView.setVisibility(View.GONE);
						// Turning off on a new product drops the serial rows built so far.
						snJSONArray = null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.sn_manage:
			// While the account set is in stock-count state 3, an edited product's opening data
			// cannot change.
			if(subclassType.equals("EditMerchandise") && state == 3){
				ToastUtil.showToast(this, "当前为盘点状态，不允许修改期初信息", Toast.LENGTH_LONG);
				break;
			}
			if(subclassType.equals("ViewMerchandiseDetail")){
				Intent snIntent = new Intent();
				snIntent.setAction(IntentActions.SN_DETAIL);
				snIntent.putExtra("ProductId", productId);
				this.startActivity(snIntent);
			}else{
				LogUtil.debug("isReferenced", "" + isReferenced);
				// A serial product already used by bills cannot have serials added or changed
				// here.
				if(isSnProduct && isReferenced && subclassType.equals("EditMerchandise")){
					alert("该序列号商品被单据引用，无法补录/修改序列号\n" +
							"若您的序列号有误，建议通过盘点功能修正。");
					break;
				}
				// The serial manager (request 15) gets the current serial rows, both opening-stock
				// arrays, the main unit name and the mode.
				Intent snSelectIntent = new Intent();
				snSelectIntent.setAction(IntentActions.SN_MANAGE);
				snSelectIntent.putExtra("ProductId", productId);
				snSelectIntent.putExtra("IsReferenced", isReferenced);
				if(snWarehouseArray != null){
					snSelectIntent.putExtra("SNWarehouseList", snWarehouseArray.toString());
				}
				snSelectIntent.putExtra("UnitName", mainUnitName);
				snSelectIntent.putExtra("ClassType", this.subclassType);
				snSelectIntent.putExtra("IsSNMerchandise",isSnProduct);
				if(warehouseInitStockArray != null){
					snSelectIntent.putExtra("WarehouseInitStockArray", warehouseInitStockArray.toString());
				}
				if(productInitStockArray != null){
					snSelectIntent.putExtra("InitCount", productInitStockArray.toString());
				}
				startActivityForResult(snSelectIntent,15);
			}
			break;
		// Opens the opening-stock screen (request 16) with the mode, the main unit, its decimal
		// flag and the serial state.
		case R.id.init_value:
			if(subclassType.equals("EditMerchandise") && state == 3){
				ToastUtil.showToast(this, "当前为盘点状态，不允许修改期初信息", Toast.LENGTH_LONG);
				break;
			}
			Intent initValueIntent = new Intent();
			initValueIntent.setAction(IntentActions.INIT_STOCK);
			initValueIntent.putExtra("classType", subclassType);
			initValueIntent.putExtra("unitName", mainUnitName);
			initValueIntent.putExtra("IsDecimal", decimalDigits);
			initValueIntent.putExtra("ClassType", this.subclassType);
			initValueIntent.putExtra("snManageSelect", snManageState);
			if(!this.subclassType.equals("ViewMerchandiseDetail")){
				try {
					// A product without serials whose opening-stock rows carry no warehouse names
					// sends only warehouseProductId when set; otherwise the serial and
					// opening-stock arrays go with the product id.
					if(snManageState == 0 && warehouseInitStockArray != null && 
							warehouseInitStockArray.length() != 0 && !warehouseInitStockArray.getJSONObject(0).has("WarehouseName") 
							&& StringUtils.isNotEmpty(this.warehouseProductId)){
						initValueIntent.putExtra("ProductId", this.warehouseProductId);
					}else{
						if(snWarehouseArray != null)
							initValueIntent.putExtra("SNWarehouseList", snWarehouseArray.toString());
						if(warehouseInitStockArray != null)
							initValueIntent.putExtra("WarehouseInitStockArray", warehouseInitStockArray.toString());
						initValueIntent.putExtra("ProductId", productId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				if(!this.subclassType.equals("ViewMerchandiseDetail")){
					if(warehouseInitStockArray != null)
						initValueIntent.putExtra("WarehouseInitStockArray", warehouseInitStockArray.toString());
				}
				// In detail mode only the product id is sent, so the screen loads the stored
				// opening stock itself.
				initValueIntent.putExtra("ProductId", productId);
			}
			initValueIntent.putExtra("IsGuide", false);
			startActivityForResult(initValueIntent, 16);
			break;
		// Flips the product between on (1) and off (0); validateProductInput refuses to save it
		// off while an in/out bill is pending.
		case R.id.stop_state_img:
			if(productState == 0){
				productState = 1;
				stopStateImage.setImageResource(R.drawable.able);
			}else{
				productState = 0;
				stopStateImage.setImageResource(R.drawable.unable);
			}
			break;
		// The confirm's OK button sends the delete; the reply closes the screen.
		case R.id.delete_merchandise:
			confirm("确定要删除当前的商品吗？", new DeleteConfirmClickListener(this));
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for the product default settings of the session's company and account set.
	 */
	final void loadCompanyDefaults() {
		String companyId = AppSession.getInstance().getCompanyId();
		String sobId = AppSession.getInstance().getSobId();
		try {
			productApi.queryDefaultConfig(ActionConstants.PRODUCT_DEFAULT_CONFIG, companyId, sobId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * isAddMode is static and may hold a value from an earlier screen, so it is cleared before
	 * initData sets it from classType.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchandise_save);
        isAddMode = false;
        initViews();
        initData();
    }
	/**
	 * The static unit array and the serial rows are cleared so a later screen does not start from
	 * this product.
	 */
	@Override
	public void onDestroy() {
		unitArray= null;
		snJSONArray= null;
		
		warehouseArray = null;
		super.onDestroy();
	}
	
    /**
     * Handle the key down event.
     * 
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back closes the photo sheet when it is open and otherwise closes the screen; true keeps
		// the key from going further.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(this.isPhotoPopupShowing){
				photoPopup.dismiss();
				isPhotoPopupShowing = false;
			}else{
				finish();
			}
		    return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
    }

	/**
	 * Needs productCountArray to be set, as both callers check; a warehouse missing from it falls
	 * back to its serial count.
	 */
	private int getWarehouseInitStock(String warehouseId){
		for(int i = 0; i < productCountArray.length(); i++){
			try {
				if(productCountArray.getJSONObject(i).getString("WarehouseId").equals(warehouseId)){
					return productCountArray.getJSONObject(i).getInt("InitStock");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return getWarehouseSnCount(warehouseId);
	}
	
	/**
	 * Returns the SNCount of the first row for the warehouse, or 0 when no row has it.
	 */
	private int getWarehouseSnCount(String warehouseId){
		if(snWarehouseArray != null){
			for(int i = 0; i < snWarehouseArray.length(); i++){
				try {
					if(warehouseId.equals(snWarehouseArray.getJSONObject(i).getString("WarehouseId"))){
						return snWarehouseArray.getJSONObject(i).getInt("SNCount");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * The stored opening price of the warehouse, or "0.00" when there is none.
	 */
	private String getWarehouseInitPrice(String warehouseId){
		if(productInitStockArray != null){
			for(int i = 0; i < productInitStockArray.length(); i++){
				try {
					JSONObject obj = productInitStockArray.getJSONObject(i);
					if(warehouseId.equals(obj.getString("WarehouseId"))){
						return obj.getString("InitPrice");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return "0.00";
	}
	
	/**
	 * Only the first row with that warehouse id decides whether the key is present.
	 */
	private boolean hasWarehouseKey(String warehouseId, String key){
		if(snWarehouseArray != null){
			for(int i = 0; i < snWarehouseArray.length(); i++){
				try {
					if(warehouseId.equals(snWarehouseArray.getJSONObject(i).getString("WarehouseId"))){
						return snWarehouseArray.getJSONObject(i).has(key);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the key's int from the first row with that warehouse; a missing or non-numeric value
	 * is logged and the search goes on, ending at 0.
	 */
	private int getWarehouseIntValue(String warehouseId, String key){
		if(snWarehouseArray != null){
			for(int i = 0; i < snWarehouseArray.length(); i++){
				try {
					if(warehouseId.equals(snWarehouseArray.getJSONObject(i).getString("WarehouseId"))){
						return snWarehouseArray.getJSONObject(i).getInt(key);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Checks the form before saving. FieldValidator gets the required name and number, the
	 * required main unit name with length type 2 and, for one unit, the four optional prices with
	 * check type 4; its first failure is shown. A JSONException here lets the save go ahead.
	 */
	private boolean validateProductInput(String productName, 
			String productNo, String salePrice, String pfPrice, 
			String lowerPrice, String buyPrice, String barcode){
		try {
			JSONArray validateArray = new JSONArray();
			validateArray.put(new JSONObject().put(FieldValidator.KEY_NAME, "商品名称").put(FieldValidator.KEY_REQUIRED, true).put(FieldValidator.KEY_VALUE, productName));
			validateArray.put(new JSONObject().put(FieldValidator.KEY_NAME, "商品编号").put(FieldValidator.KEY_REQUIRED, true).put(FieldValidator.KEY_VALUE, productNo));
			validateArray.put(new JSONObject().put(FieldValidator.KEY_NAME, "单位").put(FieldValidator.KEY_REQUIRED, true).put(FieldValidator.KEY_VALUE, mainUnitName).put(FieldValidator.KEY_LENGTH_TYPE, 2));
			if(!isMultiUnit){
				validateArray.put(new JSONObject().put(FieldValidator.KEY_NAME, "零售价").put(FieldValidator.KEY_REQUIRED, false).put(FieldValidator.KEY_VALUE, salePrice).put(FieldValidator.KEY_CHECK_TYPE, 4));
				validateArray.put(new JSONObject().put(FieldValidator.KEY_NAME, "批发价").put(FieldValidator.KEY_REQUIRED, false).put(FieldValidator.KEY_VALUE, pfPrice).put(FieldValidator.KEY_CHECK_TYPE, 4));
				validateArray.put(new JSONObject().put(FieldValidator.KEY_NAME, "最低销售价").put(FieldValidator.KEY_REQUIRED, false).put(FieldValidator.KEY_VALUE, lowerPrice).put(FieldValidator.KEY_CHECK_TYPE, 4));
				validateArray.put(new JSONObject().put(FieldValidator.KEY_NAME, "参考进货价").put(FieldValidator.KEY_REQUIRED, false).put(FieldValidator.KEY_VALUE, buyPrice).put(FieldValidator.KEY_CHECK_TYPE, 4));
			}
			JSONObject jsonObject = FieldValidator.validate(validateArray);
			if(!jsonObject.getBoolean(FieldValidator.RESULT_SUCCESS)){
				alert(jsonObject.getString(FieldValidator.RESULT_MESSAGE));
				return false;
			}
			// The bar code pattern is checked only for the inline field; several units keep their
			// bar codes in the unit rows.
			if(!isMultiUnit && StringUtils.isNotEmpty(barcode) && !StringUtils.isBarCode(barcode)){
				alert("请输入正确的条形码，如：字母,数字,下划线,横线,小数点");
				return false;
			}
			// A serial product cannot be saved while its serial counts disagree with stock, which
			// checkSnCountMatch decides and may correct.
			if(isOpenSn && snManageState == 1 && !checkSnCountMatch()){
				ToastUtil.showToast(this, "库存数量与序列号数量不一致", Toast.LENGTH_LONG);
				return false;
			}
			
			if(productState == 0 && hasPendingInBill){
				ToastUtil.showToast(this, "该商品存在未处理完成的待出入库单据，无法停用商品", Toast.LENGTH_LONG);
				return false;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns null when the file cannot be opened or decoded, and the caller then skips the
	 * upload.
	 */
	private Bitmap loadBitmapFromUri(Uri uri){
		Bitmap bitmap = null;
		try {
			InputStream is = getContentResolver().openInputStream(uri);
			LogUtil.info("is", "" + is);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * True when any row's ProductCount is below zero; a row without it is logged and skipped.
	 */
	private boolean hasNegativeStock(JSONArray snArray){
		if(snArray != null){
			for(int i = 0; i < snArray.length(); i++){
				try {
					double stockValue =snArray.getJSONObject(i).getDouble("ProductCount");
					if(stockValue < 0 ){
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * The checks run in order: several units, then a decimal unit, then negative stock, each
	 * refusing with its own alert; a null array skips the stock check.
	 */
	private boolean canEnableSerialNo(JSONArray snArray) {
		if(this.isMultiUnit){
			alert("当开启多单位时，不能开启序列号");
		}else if(decimalDigits == 1){
			alert("当单位允许小数时，不能开启序列号");
		}else if(snArray == null){
			return true;
		}else if(hasNegativeStock(snArray)){
			alert("当前商品有负库存，不能开启序列号");
		}else{
			return true;
		}
		return false;
	}

	/**
	 * Index of the first opening-stock row for the warehouse, or -1 when none.
	 */
	private int findWarehouseIndex(String warehouseId) throws JSONException {
		int ret = -1;
		for(int i = 0; i < warehouseInitStockArray.length(); i++){
			JSONObject stockObj = warehouseInitStockArray.getJSONObject(i);
			String warehouseIdInInitStock = stockObj.getString("WarehouseId");
			if(warehouseIdInInitStock.equals(warehouseId)){
				return i;
			}
		}
		return ret;
	}
	
	/**
	 * The same search over the stock-count rows.
	 */
	private int findStockWarehouseIndex(String warehouseId) throws JSONException {
		int ret = -1;
		for(int i = 0; i < stockCountArray.length(); i++){
			JSONObject stockObj = stockCountArray.getJSONObject(i);
			String warehouseIdInInitStock = stockObj.getString("WarehouseId");
			if(warehouseIdInInitStock.equals(warehouseId)){
				return i;
			}
		}
		return ret;
	}
	
	/**
	 * Rebuilds unitArray from the unit picker's extras, slot by slot. An existing row at that slot
	 * is reused with its new id and ratio, so its prices and bar code survive; a slot whose id
	 * comes back empty is dropped. Three old units and a result with main and vice1 give two rows.
	 */
	private void applyUnitResult(Intent data) {
		JSONArray newUnitArray = new JSONArray();
		if(isMultiUnit){
			mainUnitId = data.getStringExtra("MainUnitId");
			// A missing IsDecimal extra defaults to 1, which blocks serials.
			decimalDigits = data.getIntExtra("IsDecimal", 1);
			if(StringUtils.isNotEmpty(mainUnitId)){
				try {
					//主单位存在情况
					if(unitArray.length() > 0){
						unitArray.getJSONObject(0).put("IsMainUnit", true);
						unitArray.getJSONObject(0).put("UnitId", mainUnitId);
						unitArray.getJSONObject(0).put("UnitRatio", 1);
						newUnitArray.put(unitArray.getJSONObject(0));
					}else{
						JSONObject obj = new JSONObject();
						obj.put("UnitId", mainUnitId);
						obj.put("UnitRatio", 1);
						newUnitArray.put(obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			vice1UnitId= data.getStringExtra("Vice1UnitId");
			vice1Ratio = data.getIntExtra("Time1", 0);
			if(StringUtils.isNotEmpty(vice1UnitId)){
				try {
					//辅单位1存在情况
					if(unitArray.length() > 1){
						unitArray.getJSONObject(1).put("IsMainUnit", false);
						unitArray.getJSONObject(1).put("UnitId", vice1UnitId);
						unitArray.getJSONObject(1).put("UnitRatio", vice1Ratio);
						newUnitArray.put(unitArray.getJSONObject(1));
					}else{
						JSONObject obj = new JSONObject();
						obj.put("IsMainUnit", false);
						obj.put("UnitId", vice1UnitId);
						obj.put("UnitRatio", vice1Ratio);
						newUnitArray.put(obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			vice2UnitId= data.getStringExtra("Vice2UnitId");
			vice2Ratio = data.getIntExtra("Time2", 0);
			if(StringUtils.isNotEmpty(vice2UnitId)){
				try {
					//辅单位2存在情况
					if(unitArray.length() > 2){
						unitArray.getJSONObject(2).put("IsMainUnit", false);
						unitArray.getJSONObject(2).put("UnitId", vice2UnitId);
						unitArray.getJSONObject(2).put("UnitRatio", vice2Ratio);
						newUnitArray.put(unitArray.getJSONObject(2));
					}else{
						JSONObject obj = new JSONObject();
						obj.put("IsMainUnit", false);
						obj.put("UnitId", vice2UnitId);
						obj.put("UnitRatio", vice2Ratio);
						newUnitArray.put(obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			vice3UnitId= data.getStringExtra("Vice3UnitId");
			vice3Ratio = data.getIntExtra("Time3", 0);
			if(StringUtils.isNotEmpty(vice3UnitId)){
				try {
					//辅单位3存在情况
					if(unitArray.length() > 3){
						unitArray.getJSONObject(3).put("IsMainUnit", false);
						unitArray.getJSONObject(3).put("UnitId", vice3UnitId);
						unitArray.getJSONObject(3).put("UnitRatio", vice3Ratio);
						newUnitArray.put(unitArray.getJSONObject(3));
					}else{
						JSONObject obj = new JSONObject();
						obj.put("IsMainUnit", false);
						obj.put("UnitId", vice3UnitId);
						obj.put("UnitRatio", vice3Ratio);
						newUnitArray.put(obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// The names are read after the rows are built and make up the comma-joined unit text.
			mainUnitName = data.getStringExtra("MainUnitName");
			vice1UnitName = data.getStringExtra("ViceUnitName1");
			vice2UnitName = data.getStringExtra("ViceUnitName2");
			vice3UnitName = data.getStringExtra("ViceUnitName3");
			
			unitDropDown.setText(mainUnitName + 
					(StringUtils.isEmpty(vice1UnitName)?"":"," + vice1UnitName) + 
					(StringUtils.isEmpty(vice2UnitName)?"":"," + vice2UnitName) + 
					(StringUtils.isEmpty(vice3UnitName)?"":"," + vice3UnitName), true);
			
			//多单位，隐藏商品 销售价 批发价 零售价,显示条形码、管理商品价格和多单位局部
			notMultiUnitPriceLayout.setVisibility(View.GONE);
			notMultiUnitBarCodeLayout.setVisibility(View.GONE);
			multiUnitBarCodeLayout.setVisibility(View.VISIBLE);
			if(!PermissionUtil.hasPermission(PermissionUtil.SALE_PRICE_PERM) && 
					!PermissionUtil.hasPermission(PermissionUtil.SALE_PRICE_PERM) && 
					!PermissionUtil.hasPermission(PermissionUtil.PF_PRICE_PERM)&&
					!PermissionUtil.hasPermission(PermissionUtil.LOW_PRICE_PERM)&&
					!PermissionUtil.hasPermission(PermissionUtil.COST_PRICE_PERM)){
				managePriceLayout.setVisibility(View.GONE);
			}else{
				managePriceLayout.setVisibility(View.VISIBLE);
			}
		}else{
			// A single unit keeps only row 0, now marked as the main unit with ratio 1.
			mainUnitId = data.getStringExtra("MainUnitId");
			decimalDigits = data.getIntExtra(UnitKeys.IS_DECIMAL, 1);
			mainUnitName = data.getStringExtra("MainUnitName");
			unitDropDown.setText(mainUnitName, true);

			//非多单位需要显示商品 销售价 批发价 零售价,并隐藏管理价格和多单位条形码局部
			notMultiUnitPriceLayout.setVisibility(View.VISIBLE);
			managePriceLayout.setVisibility(View.GONE);
			notMultiUnitBarCodeLayout.setVisibility(View.VISIBLE);
			multiUnitBarCodeLayout.setVisibility(View.GONE);
			try {
				//主单位存在情况
				if(unitArray.length() > 0){
					unitArray.getJSONObject(0).put("IsMainUnit", true);
					unitArray.getJSONObject(0).put("UnitId", mainUnitId);
					unitArray.getJSONObject(0).put("UnitRatio", 1);
					newUnitArray.put(unitArray.getJSONObject(0));
				}else{
					JSONObject obj = new JSONObject();
					obj.put("UnitId", mainUnitId);
					obj.put("UnitRatio", 1);
					obj.put("IsMainUnit", true);
					newUnitArray.put(obj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The new array holds only the slots that were set, in order.
		unitArray = newUnitArray;
	}
	
	/**
	 * Takes the first class of the default class list, if any, and rebuilds the product number
	 * with it.
	 */
	private void applyDefaultClass(JSONObject data){
		JSONArray array;
		try {
			if(data.has("DefaulstProductClassList")){
				array = data.getJSONArray("DefaulstProductClassList");
				if(array.length() > 0){
					this.classId = array.getJSONObject(0).getString("ClassId");
					this.className = array.getJSONObject(0).getString("ClassName");
					productNoView.setText(buildImageFileName(className));
					classDropDown.setText(className, true);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Adds the more menu with save-and-add and save-and-copy; the two lists match by index.
	 */
	final void setupTitleMenu(){
		List moreOnClickListeners = new LinkedList();
		
		moreOnClickListeners.add(new SaveAndAddClickListener(this));
		moreOnClickListeners.add(new SaveAndCopyClickListener(this));

		List moreMenuItems = new LinkedList();
		moreMenuItems.add("保存并新增");
		moreMenuItems.add("保存并复制新增");
		
		titleBar.setRightThirdMenu(R.drawable.title_more_btn,
				moreOnClickListeners,
				moreMenuItems, "更多"
				);
	}
	
	/**
	 * Builds the product number with CodeUtil's code for the class. A server template "P_FL_0001"
	 * with code "ABC" gives "P_ABC_0001"; otherwise a product code with at least two underscores
	 * keeps its first and third parts, so "P_OLD_0001" also gives "P_ABC_0001"; any other code is
	 * returned as it is.
	 */
	private String buildImageFileName(String className){
		String classNameEncoded = CodeUtil.toCode(className);
		if(StringUtils.isNotEmpty(productCodeFromServer)){
			return productCodeFromServer.replace("_FL_", "_" + classNameEncoded + "_");
		}else if(productCode.indexOf("_") > 0 && productCode.indexOf("_") != productCode.lastIndexOf("_")){
			String[] codeArray = productCode.split("_");
			return codeArray[0] + "_" + classNameEncoded + "_" + codeArray[2]; 
		}else{
			return productCode;
		}
	}
	 
	/**
	 * Encodes the bitmap as JPEG at quality 70 and returns Base64 text with the default flags,
	 * which break the output into lines.
	 */
	public static String bitmapToBase64(Bitmap bitmap) {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
		
		byte[] output = stream.toByteArray();
		String result = Base64.encodeToString(output,Base64.DEFAULT);
		return result;
    }
	
	/**
	 * Writes productBitmap as JPEG at quality 70 into the product photo cache, named by
	 * Codec.encode of the url plus its extension. An existing file is replaced; a failure to
	 * create, open or close the file returns false.
	 */
	private boolean saveProductPhotoToCache(String imageUrl) {
		String newFileName = "";

		try {
			newFileName = Codec.encode(imageUrl)
					+ imageUrl.substring(imageUrl.lastIndexOf("."));
		} catch (Exception e) {
			e.printStackTrace();
		}
		File businessCachePictureFile = new File(getProductPhotoCachePath());
		try {
			if(!businessCachePictureFile.exists())
				businessCachePictureFile.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		File jpgFile = new File(getProductPhotoCachePath() + newFileName);
		
		if (jpgFile.exists()) {
			jpgFile.delete();
		}
		
		boolean isNewCreate = false;
		try {
			isNewCreate = jpgFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if (isNewCreate) {
			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(jpgFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}

			productBitmap.compress(Bitmap.CompressFormat.JPEG, 70,
					outputStream);

			try {
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

		}

		return true;
	}
	

	/**
	 * Picks the value of one of the product's properties (request codes 0 to 4, one per
	 * property); the column is the property's own when the account names them.
	 */
	static class PropertyItemClickListener implements View.OnClickListener {
		MerchandiseSaveActivity activity;
		JSONObject propertyObj;
		int index;

		PropertyItemClickListener(MerchandiseSaveActivity activity, JSONObject propertyObj, int index) {
			this.activity = activity;
			this.propertyObj = propertyObj;
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			// The values follow the propertyViews order, so index picks this row's current id.
			String[] values = { activity.propertyValue1, activity.propertyValue2, activity.propertyValue3,
					activity.propertyValue4, activity.propertyValue5 };
			JSONObject property = propertyObj;
			// The fixed listeners pass no property object and find it by index at click time.
			if (property == null && propertyArray != null)
				property = propertyArray.optJSONObject(index);
			String columnName = property == null ? "" : property.optString("ColumnName");
			if (StringUtils.isEmpty(columnName))
				columnName = "PropertyText" + (index + 1);
			Intent intent = new Intent();
			intent.setAction(IntentActions.BASE_DATA_SELECT);
			intent.putExtra("ClassType", IntentActions.SELECT_PROPERTY);
			intent.putExtra("ColumnName", columnName);
			intent.putExtra("SelectedId", values[index]);
			// The request code is the index, and onActivityResult uses it to pick the row and
			// value to set.
			activity.startActivityForResult(intent, index);
		}
	}

	/**
	 * The five fixed-index listeners set by enterEditMode; each leaves the property object to be
	 * found at click time.
	 */
	static class Property1ClickListener extends PropertyItemClickListener {
		Property1ClickListener(MerchandiseSaveActivity activity) {
			super(activity, null, 0);
		}
	}

	static class Property2ClickListener extends PropertyItemClickListener {
		Property2ClickListener(MerchandiseSaveActivity activity) {
			super(activity, null, 1);
		}
	}

	static class CustomProperty1ClickListener extends PropertyItemClickListener {
		CustomProperty1ClickListener(MerchandiseSaveActivity activity) {
			super(activity, null, 2);
		}
	}

	static class CustomProperty2ClickListener extends PropertyItemClickListener {
		CustomProperty2ClickListener(MerchandiseSaveActivity activity) {
			super(activity, null, 3);
		}
	}

	static class CustomProperty3ClickListener extends PropertyItemClickListener {
		CustomProperty3ClickListener(MerchandiseSaveActivity activity) {
			super(activity, null, 4);
		}
	}

	/**
	 * The title bar's edit button on a product's detail: opens the form for editing.
	 */
	static class EditClickListener implements View.OnClickListener {
		MerchandiseSaveActivity activity;

		EditClickListener(MerchandiseSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The mode changes before enterEditMode, which reads subclassType.
			activity.subclassType = "EditMerchandise";
			activity.deleteLayout.setVisibility(View.VISIBLE);
			activity.enterEditMode();
			activity.titleBar.setTitle("编辑商品");
			try {
				// The reference state is refreshed because it decides whether serials may be
				// edited.
				activity.productApi.queryReferenceState(activity.productId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			activity.titleBar.setBtnRightSecond(false);
			activity.titleBar.setRightButton(R.drawable.title_finish_btn, new EditSaveClickListener(activity), "保存");
			activity.setupTitleMenu();
		}
	}

	/**
	 * The detail's "复制新增": a new product that starts from this one's fields.
	 */
	static class CopyAddClickListener implements View.OnClickListener {
		MerchandiseSaveActivity activity;

		CopyAddClickListener(MerchandiseSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Turning the detail into add mode with no product id makes the next save create a new
			// product; the names, units and properties on the form are kept.
			activity.subclassType = "AddMerchandise";
			isAddMode = true;
			activity.productId = "";
			activity.hasPendingInBill = false;
			activity.isReferenced = false;
			activity.productInitStockArray = null;
			activity.imageUrl = "";
			activity.productImage.setImageResource(R.drawable.default_upload_photo);
			activity.warehouseInitStockArray = null;
			activity.snWarehouseArray = null;
			// The serial rows are cleared as well, so the copy starts with no serials.
			snJSONArray = null;
			activity.deleteLayout.setVisibility(View.GONE);
			activity.enterEditMode();
			activity.titleBar.setBtnRightSecond(false);
			activity.titleBar.setTitle("复制新增商品");
			activity.titleBar.setRightButton(R.drawable.title_finish_btn, new CopySaveClickListener(activity), "保存");
			activity.setupTitleMenu();
		}
	}

	/**
	 * Saves the product and closes (saveType 0); saveType tells what follows a save.
	 */
	static class AddSaveClickListener implements View.OnClickListener {
		MerchandiseSaveActivity activity;
		int saveType;

		AddSaveClickListener(MerchandiseSaveActivity activity) {
			this(activity, 0);
		}

		AddSaveClickListener(MerchandiseSaveActivity activity, int saveType) {
			this.activity = activity;
			this.saveType = saveType;
		}

		@Override
		public void onClick(View v) {
			// saveType is kept on the activity until the save reply reaches handle.
			activity.saveType = saveType;
			activity.saveMerchandise();
		}
	}

	/**
	 * These three save buttons keep saveType 0 and close after saving, like the plain save.
	 */
	static class EditSaveClickListener extends AddSaveClickListener {
		EditSaveClickListener(MerchandiseSaveActivity activity) {
			super(activity, 0);
		}
	}

	static class SaveAgainClickListener extends AddSaveClickListener {
		SaveAgainClickListener(MerchandiseSaveActivity activity) {
			super(activity, 0);
		}
	}

	static class CopySaveClickListener extends AddSaveClickListener {
		CopySaveClickListener(MerchandiseSaveActivity activity) {
			super(activity, 0);
		}
	}

	/** "保存并新增": saves, then starts a blank form. */
	static class SaveAndAddClickListener extends AddSaveClickListener {
		SaveAndAddClickListener(MerchandiseSaveActivity activity) {
			super(activity, 1);
		}
	}

	/** "保存并复制新增": saves, then keeps the fields for the next product. */
	static class SaveAndCopyClickListener extends AddSaveClickListener {
		SaveAndCopyClickListener(MerchandiseSaveActivity activity) {
			super(activity, 2);
		}
	}

	/**
	 * Keeps the product name within 50 characters and without single quotes as it is typed.
	 */
	static class ProductNameWatcher implements TextWatcher {
		MerchandiseSaveActivity activity;
		EditText edit;

		ProductNameWatcher(MerchandiseSaveActivity activity, EditText edit) {
			this.activity = activity;
			this.edit = edit;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Deleting from the text fires this watcher again, so each pass removes one quote:
			// "a'b'c" loses both quotes in two passes. Only once no quote is left is text past 50
			// characters cut off.
			int quote = s.toString().indexOf('\'');
			if (quote >= 0)
				s.delete(quote, quote + 1);
			else if (s.length() > 50)
				s.delete(50, s.length());
		}
	}

	/**
	 * A bar code holds no spaces: they are taken out as it is typed.
	 */
	static class BarCodeWatcher implements TextWatcher {
		MerchandiseSaveActivity activity;
		EditText edit;

		BarCodeWatcher(MerchandiseSaveActivity activity, EditText edit) {
			this.activity = activity;
			this.edit = edit;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each deletion fires the watcher again, so all spaces go one at a time.
			int space = s.toString().indexOf(' ');
			if (space >= 0)
				s.delete(space, space + 1);
		}
	}

	/**
	 * Picks the product's picture from the gallery (request code 9, then cropped).
	 */
	static class PickPhotoClickListener implements OperationSheet.OnSheetItemClickListener {
		MerchandiseSaveActivity activity;

		PickPhotoClickListener(MerchandiseSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick() {
			// Opening a child screen also ends the sheet's shown state, so the back key closes the
			// screen again.
			activity.isPhotoPopupShowing = false;
			// The chosen picture's uri returns through request 9 and is cropped.
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			activity.startActivityForResult(intent, 9);
		}
	}

	/**
	 * Takes the product's picture with the camera into temp.jpg (request code 8, then cropped).
	 */
	static class TakePhotoClickListener implements OperationSheet.OnSheetItemClickListener {
		MerchandiseSaveActivity activity;

		TakePhotoClickListener(MerchandiseSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick() {
			activity.isPhotoPopupShowing = false;
			// The camera writes the file named here; the request 8 result crops that same file.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
			activity.startActivityForResult(intent, 8);
		}
	}

	/**
	 * Takes the picture off the product.
	 */
	static class ClearPhotoClickListener implements OperationSheet.OnSheetItemClickListener {
		MerchandiseSaveActivity activity;

		ClearPhotoClickListener(MerchandiseSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick() {
			activity.isPhotoPopupShowing = false;
			// Only the url is cleared, so the next save stores no picture; a new one can be picked
			// from the sheet.
			activity.imageUrl = "";
			activity.productImage.setImageResource(R.drawable.default_upload_photo);
		}
	}

	/**
	 * Closes the picture sheet.
	 */
	static class CancelPhotoClickListener implements OperationSheet.OnSheetItemClickListener {
		MerchandiseSaveActivity activity;

		CancelPhotoClickListener(MerchandiseSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick() {
			activity.isPhotoPopupShowing = false;
		}
	}

	/**
	 * Shows the picture sheet built by showPhotoPopup.
	 */
	static class ShowPhotoPopupRunnable implements Runnable {
		MerchandiseSaveActivity activity;

		ShowPhotoPopupRunnable(MerchandiseSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Run through runOnUiThread from showPhotoPopup, after the sheet was created.
			activity.photoPopup.show();
		}
	}

	/**
	 * "去解锁" of the locked account set: opens the stock counts, where it is unlocked.
	 */
	static class UnlockClickListener implements DialogInterface.OnClickListener {
		MerchandiseSaveActivity activity;

		UnlockClickListener(MerchandiseSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The unlock screen opens and this form stays behind it.
			dialog.dismiss();
			activity.startActivity(new Intent(IntentActions.ACTION_UNLOCK));
		}
	}

	/**
	 * "取消" of the locked account set: the product cannot be changed, so the screen closes.
	 */
	static class LockCancelClickListener implements DialogInterface.OnClickListener {
		MerchandiseSaveActivity activity;

		LockCancelClickListener(MerchandiseSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The product cannot be changed while the account set is locked, so the screen closes.
			dialog.dismiss();
			activity.finish();
		}
	}

	/**
	 * The lock alert's button closes the screen the same way.
	 */
	static class LockAlertClickListener extends LockCancelClickListener {
		LockAlertClickListener(MerchandiseSaveActivity activity) {
			super(activity);
		}
	}

	/**
	 * Deletes this product once the user confirms.
	 */
	static class DeleteConfirmClickListener implements DialogInterface.OnClickListener {
		MerchandiseSaveActivity activity;

		DeleteConfirmClickListener(MerchandiseSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The delete reply (ACT_RemoveMerchandise) shows its message and closes the screen.
			try {
				activity.productApi.removeMerchandise(activity.productId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
