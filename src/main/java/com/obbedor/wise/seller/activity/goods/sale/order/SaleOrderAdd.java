/*
 * Drives one screen that creates, edits or copies a sale order. Startup asks the server for the
 * account-set state, and the first success reply runs initPageData through handle and
 * handleSobState; initPageData picks the mode from the SaleId and Type extras. Products gather in
 * the static selectedProducts list, and each change reruns refreshProductView, recalcTotals,
 * refreshRateAmount and recalcShouldPay in that order. A save sets isSaving, runs
 * validateBeforeSubmit and re-queries the state; only then does handleSobState call
 * submitSaleOrder. A successful save clears the list and moves on to the print-setting lookup.
 */
package com.obbedor.wise.seller.activity.goods.sale.order;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.DateUtil;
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
import com.obbedor.app.core.views.ContinueScanDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.SaleOrderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so onClick dispatches each tapped view by id. Server
 * replies all come in through handle, and picker results come in through onActivityResult, keyed
 * by the request codes used below: 3, 4, 12, 90, 140 and 1000, plus 10 for a client.
 */
public class SaleOrderAdd extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Joined with userKeySuffix, so each user and account set keeps its own flag. initPageData
	 * reads it and toggleSendInfo writes it on every toggle.
	 */
	private final String sendKeyPrefix = "IsOpenSendKey";//本地保存送货信息展开状态的键前缀
	
	/**
	 * Also joined with userKeySuffix. saveSaleTypePref writes it only after a successful save, so
	 * a retail/wholesale toggle that is never saved is not remembered.
	 */
	private final String saleTypeKeyPrefix = "saletypesavekey";//本地保存销售类型标识的前缀
	/**
	 * The instance is a BorrowInService. It sends the state, bill-number, client-list,
	 * default-client, print-device and print-setting queries. The save itself goes through a
	 * separate SaleOrderService created in submitSaleOrder.
	 */
	private BorrowInService saleOrderService = null;
	
	/**
	 * Set by every save listener and never reset in this class. Repeated submits are held off
	 * instead by isSubmitting and isSaveSucceeded in submitSaleOrder.
	 */
	boolean isSaving = false;//为true时账套状态校验通过后提交表单
	
	private FormEditText otherAmountEdit = null;//其他费用
	private DropDownView saleUserView = null;//经办人
	
	FormCanEditSaleSpinner clientSpinner;//客户spinner
	private AutoCompleteTextView clientInputView=null;
	
	/**
	 * The list is public and static, so code outside this activity can read it and add rows
	 * through addSelectedProduct. Because it outlives any one screen, it is cleared when the page
	 * initialises, on exit and after a save. Each row maps keys such as ProductId, ProductUnit,
	 * SalePrice, SaleCount, SaleAmt, TaxRate and AfterTaxAmt to values, mostly kept as strings.
	 */
	public static List<Map> selectedProducts = new ArrayList<Map>();//已选商品

	/**
	 * Reset to defaultSaleTaxRate before each add. findProductIndex compares rows against this
	 * value, so a row stored under a different rate never merges with a new pick of the same
	 * product.
	 */
	public static String currentTaxRate = "";//当前税率
	
	/**
	 * Formatted by recalcTotals as the sum over the rows of SaleAmt plus its tax. recalcShouldPay
	 * scales it by the discount.
	 */
	private String totalWithTax = "";//总价加总之后再加税率
	/**
	 * Formatted by recalcTotals as the plain sum of SaleAmt. It becomes the saleAmt field, and it
	 * is the base that an amount-style discount is measured against.
	 */
	String saleAmountTotal = "";//总价加总之后

	/**
	 * Written only when addOrUpdateProduct creates a new row. It holds that row's amount plus tax,
	 * for example 113.00 for an amount of 100 at a 13 rate.
	 */
	private String lastAfterTaxAmt = "";//最近添加商品的含税金额
	
	/**
	 * Holds the whole reply of the scan-product query. handleScanResult then reads its Data
	 * object.
	 */
	private JSONObject initialDataJson = null;//扫描商品返回的信息
	
	private String saleUserId = "";//经手人id
	
	/**
	 * Decides whether the discountRate field holds a percentage from 0 to 100 or a money amount.
	 * Every discount, tax and should-pay calculation branches on it. toggleDiscountType and
	 * fillSaleOrderDetail are the places that change it.
	 */
	boolean isDiscountByRate = true;//折扣率 ? 按照折扣率计算 ： 按照折扣金额计算
	/**
	 * Selects the retail or wholesale price columns and is sent with the scans, the pickers and
	 * the save. toggleSaleType flips it, and fillSaleOrderDetail sets it from the order's sale
	 * type.
	 */
	boolean isRetailSale = true;//零售 ？ 零售类型:批发类型

	/**
	 * Filled from the ConfigValue of the system-config reply. At 1, a price below a product's
	 * lowest sale price is reported when the product is added, confirmed when scanned and shown in
	 * red in the list.
	 */
	int checkSalePriceMode = 0;//1：按最低价校验
	
	/**
	 * Set by showScanResult, addSerialProducts and handleScanResult, then read by checkScanInput
	 * and addScannedProduct. It is set back to null after each add, so a second click on the
	 * dialog adds nothing.
	 */
	private JSONObject currentProduct = null;//在添加商品时记录当前选中的商品

	/**
	 * Stays empty for a new order and for a copy, so the save creates an order. In edit mode it
	 * keeps the id from the intent. After a save it holds the reply's Data, which the
	 * print-setting step passes on as BusiId or LastSaleId.
	 */
	private String saleId = "";

	/**
	 * refreshProductView sets it once, when the first product arrives, after collapsing the header
	 * block. showBaseData expands the block again but leaves the flag set, so a later refresh does
	 * not collapse it a second time.
	 */
	private boolean baseInfoHidden = false;//首层基本信息是否隐藏
	
	/**
	 * onRestart redraws the product list only while this is true. Pickers and onActivityResult
	 * clear it so the next restart skips the redraw once, and onRestart then sets it back.
	 */
	boolean needRefresh = true;//重回页面时是否需要刷新
	
	/**
	 * Computed only in new-order mode, as an encoded userId plus sobId. In edit and copy mode it
	 * stays empty, so the preference keys there are the bare prefixes.
	 */
	private String userKeySuffix = "";
	
	private boolean isSendInfoOpen = false;//是否展开了送货信息

	ContinueScanDialog scanDialog = null;//商品扫描弹窗
	
	/**
	 * Sent to the handler picker, and it chooses the employee or shopping-guide suffix shown after
	 * the handler's name.
	 */
	private boolean isEmployee = true;//经手人类型：true:员工；false:导购员

	/**
	 * Set just before the save request is sent. It is cleared by the save's success or failure
	 * reply, and while it is set a second submit only shows a toast.
	 */
	private boolean isSubmitting = false;//是否正在提交表单

	/**
	 * This flag and the next are set by fillSaleOrderDetail when it skips deleted or disabled
	 * products. refreshProductView shows one toast for them and resets both.
	 */
	private boolean hasFilteredDeleted = false;

	private boolean hasFilteredDisabled = false;

	/**
	 * Makes initPageData run once only, although handleSobState also runs again for the state
	 * checks made while saving.
	 */
	private boolean pageDataLoaded = false;//页面数据是否已初始化

	/**
	 * Kept in parallel with menuActions: the title at index i belongs to the action at index i.
	 * Both lists go to the title bar's "more" menu.
	 */
	private List menuTitles = new LinkedList();
	private List menuActions = new LinkedList();
	/**
	 * Sent as the order state. The save-and-audit listener sets it to "1", and a failed save puts
	 * it back to "0".
	 */
	String saleOrderState = "0";//销售订货单状态
	
	/**
	 * Set by both save-and-new listeners. On success it makes onSaveSuccess choose pageMode 3 and
	 * makes handlePrintSetting open a fresh order screen. It is cleared once the print setting has
	 * been handled, or when the save fails.
	 */
	boolean isPrintAfterSave = false;//是否保存完直接打印
	
	/**
	 * Once true, submitSaleOrder refuses any further submit from this screen.
	 */
	private boolean isSaveSucceeded = false;//是否已保存成功
	/**
	 * showBaseData and toggleSaleType treat modes 1 and 2 alike. fillSaleOrderDetail uses mode 2
	 * to strip line ids and mode 1 to show the stored bill number.
	 */
	private int pageMode = 0;  //0:新增销售订货模式  1：编辑(更新)模式 2:复制新增模式 3:复制新增成功后的模式
	
	
	/**
	 * Its selected value is the branch id sent with the save, the scans and the pickers. Picking
	 * another branch (request 140) resets the handler and reloads the clients.
	 */
	DropDownView branchView = null;

	/**
	 * Comes from the default-print-device reply and is empty when there is no device. When it is
	 * non-empty, printing starts right away; otherwise the device chooser opens.
	 */
	private String printIp = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sale_order_save);
		
		initViews();
		
		initSaleOrderService();
		
		loadBaseData();
	}
	
	private void initViews(){

		// finish() does not return from this method, so the rest of the view setup still runs
		// before the screen closes.
		if(!PermissionUtil.hasMenuPermission(saleOrderMenuId,PermissionUtil.ADD_PERM)){
			ToastUtil.show(SaleOrderAdd.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}
		
		// App type 2 hides the product-model button and the delivery blocks. Other types check the
		// session and may show the timeout dialog.
		if(2 == PermissionUtil.getAppType()){
			findViewById(R.id.product_model_btn).setVisibility(View.GONE);
			
			((FormCanEditSaleSpinner) findViewById(R.id.clientId)).setLineVisible(false);
			findViewById(R.id.main_send_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
		}else{
			if(AppSession.getInstance().isExpired()){
				showTimeoutDialog();
			}
		}
		
		clientSpinner = findViewById(R.id.clientId);
		// The text view inside the client spinner. Its focus state and item clicks are managed
		// separately from the spinner itself.
		clientInputView = clientSpinner.getValueView();
		
		saleUserView = findViewById(R.id.saleUser);
		otherAmountEdit = findViewById(R.id.otherAmt);
		
		TitleBarView titleBar = findViewById(R.id.titleBar);
		LinearLayout codeBtn = findViewById(R.id.code_btn);
		LinearLayout productModelBtn = findViewById(R.id.product_model_btn);
		LinearLayout addProductBtn = findViewById(R.id.add_product);
		FormEditText discountRateEdit = findViewById(R.id.discountRate);
		FormRemarkEditText sendAddressEdit = findViewById(R.id.send_address);
		branchView = findViewById(R.id.branch);

		// For app type 1, the branch picker is shown only when the session has several branches,
		// and the client spinner is scoped to the branch. Otherwise the session branch is still
		// stored in branchView, kept hidden, so getSelectValue returns it for saves and scans.
		if (1 == PermissionUtil.getAppType()) {
			String branchId = AppSession.getInstance().getBranchId();
			String branchName = AppSession.getInstance().getBranchName();
			if (!AppSession.getInstance().isMultiBranch()) {
				branchView.setVisibility(View.GONE);

				clientSpinner.setLineVisible(false);
			} else {
				branchView.setVisibility(View.VISIBLE);

				clientSpinner.setLineVisible(true);
			}
			branchView.setSelectedValue(branchId, branchName);

			clientSpinner.setIsSelectContact(true);
			clientSpinner.setBranchId(branchId);
		} else {
			branchView.setSelectedValue(AppSession.getInstance().getBranchId(), AppSession.getInstance().getBranchName());
			branchView.setVisibility(View.GONE);
			clientSpinner.setLineVisible(false);
		}

		sendAddressEdit.setMaxLength(100);
		branchView.setOnClickListener(this);

		saleUserView.setOnClickListener(this);
		clientSpinner.setOnClickListener(this);
		// The save button and the "more" menu start disabled. refreshProductView enables them once
		// the list holds a product.
		titleBar.setRightFirstButton(R.drawable.title_finish_btn, new SaveListener(this), "保存");
		titleBar.setBtnRightFirst(false);
		titleBar.setBtnLeftOnClickListener(new BackListener(this));
		codeBtn.setOnClickListener(this);
		productModelBtn.setOnClickListener(this);
		addProductBtn.setOnClickListener(this);
		findViewById(R.id.show_base_data).setOnClickListener(this);
		findViewById(R.id.discount_type_img).setOnClickListener(this);
		findViewById(R.id.sale_type_img).setOnClickListener(this);
		findViewById(R.id.send_image).setOnClickListener(this);
		
		// Type 1 watches the other-fees field and type 2 the discount field. AmountTextWatcher
		// caps type 2 at 100 while the discount is a rate.
		otherAmountEdit.addTextWatcher(createAmountWatcher(1, otherAmountEdit));
		discountRateEdit.addTextWatcher(createAmountWatcher(2, discountRateEdit));
		
		// The client name cannot take focus until fillDefaultClient, fillSaleOrderDetail or
		// fillClientFromIntent switches focus back on.
		clientInputView.setFocusable(false);
		clientInputView.setFocusableInTouchMode(false);

		clientInputView.setOnItemClickListener(new ClientItemClickListener(this));
		
		// Without edit rights on the client menu, the spinner is made read-only.
		if(!PermissionUtil.hasMenuPermission(clientMenuId,PermissionUtil.EDIT_PERM)){
			clientSpinner.setCanEdit(false);
		}
		
		sendAddressEdit.setTextHint("填写送货地址");
		sendAddressEdit.setMinLines(3);
	}
	
	/**
	 * Sends the state query. When its success reply arrives, handleSobState builds the page. A
	 * JSONException thrown here is dropped silently.
	 */
	private void loadBaseData(){
		try {
			saleOrderService.querySobState();
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Runs once, from handleSobState, after the account set is found usable. The list is cleared
	 * first because it is static and may still hold rows from an earlier screen.
	 */
	private void initPageData(){

		selectedProducts.clear();
		String userName = AppSession.getInstance().getUserName();
		// Outside app type 2 the handler label carries the employee suffix, matching the labels
		// that fillSaleUserFromIntent builds.
		if(2 != PermissionUtil.getAppType()){
			saleUserView.setSelectedValue(AppSession.getInstance().getUserId(), userName + "（员工）");
		}else{
			saleUserView.setSelectedValue(AppSession.getInstance().getUserId(), userName);
		}


		// A SaleId extra selects edit or copy mode; without one the page is a new order.
		if(getIntent().hasExtra("SaleId")){
			saleId = getIntent().getStringExtra("SaleId");
		}

		TitleBarView titleBar = findViewById(R.id.titleBar);

		// Save-and-audit is always the first entry of the "more" menu. Other entries are appended
		// after it by mode.
		menuTitles.add("保存并审核");
		menuActions.add(new SaveAndAuditListener(this));
		
		if(StringUtils.isNotEmpty(saleId)){

			// Type defaults to 1, which is edit mode. Type 2 is copy: it clears saleId so the save
			// creates a new order, adds save-and-new, and fetches a fresh bill number and client
			// list.
			int type = getIntent().getIntExtra("Type", 1);
			if(type == 1){
				pageMode = 1;
				titleBar.setTitle("编辑销售订单");
			}else if(type == 2){
				pageMode = 2;

				saleId = "";

				titleBar.setTitle("复制新增销售订单");

				menuTitles.add("保存并新增");
				menuActions.add(new CopySaveAndNewListener(this));

				loadSaleSettings();
			}

			// The "more" menu is installed in edit or copy mode only when a SaleDetail extra is
			// present. The detail is parsed after pageMode is set, because fillSaleOrderDetail
			// depends on it.
			if(getIntent().hasExtra("SaleDetail")){
				String saleDetail = getIntent().getStringExtra("SaleDetail");

				titleBar.setRightThirdMenu(R.drawable.title_more_btn,
						menuActions, menuTitles, "更多");
				titleBar.setBtnRightThird(false);

				if(StringUtils.isNotEmpty(saleDetail)){
					try {
						fillSaleOrderDetail(new JSONObject(saleDetail));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			titleBar.setTitle("新增销售订单");
			
			menuTitles.add("保存并新增");
			menuActions.add(new SaveAndNewListener(this));
			
			titleBar.setRightThirdMenu(R.drawable.title_more_btn, 
					menuActions, menuTitles, "更多");
			titleBar.setBtnRightThird(false);

			//加载默认客户
			try {
				// A new order starts with the branch's default client. fillDefaultClient applies
				// the reply.
				String branchId = AppSession.getInstance().getBranchId();
				saleOrderService.queryDefaultClient(branchId);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			// On an encoding error the raw userId plus sobId string is kept as the suffix.
			userKeySuffix = AppSession.getInstance().getUserId() + 
			AppSession.getInstance().getSobId();
			
			try {
				userKeySuffix = Codec.encode(userKeySuffix);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			SharedPreferences sp = getSharedPreferences(
					AppConstants.PREFS_NAME, MODE_PRIVATE);
			// The saved sale type is applied only when the key exists; otherwise the field
			// default, retail, stays.
			if(sp.contains(saleTypeKeyPrefix + userKeySuffix)){
				isRetailSale = sp.getBoolean(saleTypeKeyPrefix + userKeySuffix, true);
				
				ImageView saleTypeImg = findViewById(R.id.sale_type_img);

				if(isRetailSale){
					saleTypeImg.setImageResource(R.drawable.icon_sale_type_sale);
				}else{
					saleTypeImg.setImageResource(R.drawable.icon_sale_type_pf);
				}
			}
			
			((DropDownView)findViewById(R.id.saleDate)).setText(DateUtil.getCurrentDateTime());
			((DropDownView)findViewById(R.id.saleDate)).setShowHMS(true);
			((DropDownView)findViewById(R.id.send_date)).setText(DateUtil.getCurrentDate());
			
			// Fetches the next bill number and the client list for the new order.
			loadSaleSettings();
			
			SharedPreferences sp1 = getSharedPreferences(
					AppConstants.PREFS_NAME, MODE_PRIVATE);
			if(sp1.contains(sendKeyPrefix + userKeySuffix)){
				isSendInfoOpen = sp1.getBoolean(sendKeyPrefix + userKeySuffix, false);
			}
			
			ImageView sendImageView = findViewById(R.id.send_image);
			// Opening the delivery section also resets the delivery date to today.
			if(isSendInfoOpen){
				sendImageView.setImageResource(R.drawable.able);
				findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
				findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);

				((DropDownView)findViewById(R.id.send_date)).setText(DateUtil.getCurrentDate());
			}else{
				sendImageView.setImageResource(R.drawable.unable);
				findViewById(R.id.send_info_ll).setVisibility(View.GONE);
				findViewById(R.id.send_address_ll).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 初始化服务
	 */
	private void initSaleOrderService(){
		// The service must exist before any query. Three queries go out here: the IsCheckSalePrice
		// config, the sale tax config and the default print device. Their replies reach handle in
		// whatever order they arrive. The tax reply itself triggers another state check.
		saleOrderService = new BorrowInService(this);
		
		AppRecommendService appRService = new AppRecommendService(this);
        appRService.querySysConfig("IsCheckSalePrice");

        querySaleTaxRateIsOpenAndValue();
        try {
			saleOrderService.queryDefaultPrintDevice();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the static list before leaving for the order list, so no rows carry over.
	 */
	final void openSaleOrderList(){
		selectedProducts.clear();

		Intent intent = new Intent();
		intent.setAction(IntentActions.SALE_ORDER_LIST);
		startActivity(intent);
	}

	/**
	 * Reads price, count, total and price type from the scan dialog and adds or merges one row. It
	 * does nothing when currentProduct is null.
	 */
	final void addScannedProduct(){
		if(currentProduct != null){
			String salePriceValue = scanDialog.getPrice();
			double countValue = StringUtils.toDouble(scanDialog.getCount());
			double totalAmountValue = StringUtils.toDouble(scanDialog.getTotal());
			String priceTypeValue = scanDialog.getPriceType();
			
			addOrUpdateProduct(currentProduct, countValue, salePriceValue, 
					totalAmountValue, priceTypeValue);
			
			refreshProductView();
			
			currentProduct = null;
		}
	}
	
	private void submitSaleOrder(){
		// Each local holds what its trailing comment says. discountAmt carries the rate, rateValue
		// the discount money and discountType the amount after the discount. saveSaleOrder
		// receives them by position.
		String billNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();//单号
		String clientId = clientSpinner.getText();//客户
		String saleDate = ((DropDownView)findViewById(R.id.saleDate)).getText();//业务日期
		String saleAmt = ((FormEditText) findViewById(R.id.saleAmt)).getText();//商品总价

		String discountAmt = getDiscountRateText();//折扣率
		String rateValue = getDiscountValueText();//折扣金额
		String discountType = getDiscountAmountText();//折后金额
		String remark = ((FormRemarkEditText)findViewById(R.id.saleRemark)).getText().toString();//备注
		String saleUserId = saleUserView.getSelectValue();//经手人
		String shouldPayAmt =((FormEditText) findViewById(R.id.txt_shouldPayAmt)).getText();//应付金额
		String feeAmtStr = otherAmountEdit.getText();//其他费用
		String rateAmtStr = "0";//加税金额
		// The tax amount is sent only while sale tax is on; otherwise "0" is sent.
		if(1 == isOpenSaleTaxRate){
			rateAmtStr = ((FormEditText) findViewById(R.id.rateAmt)).getText();//加税金额
		}
		
		// An empty rate means no discount and is sent as 100. It occurs when amount mode has an
		// empty field.
		if(discountAmt.equals("")){
			discountAmt = "100";
		}
		
		String sendDate = "";//送货日期
		String isSyncToClient = ""; //是否同步到下单人信息
		String link = "";
		String phone = "";
		String address = "";
		
		// Delivery fields are read only while the section is open; otherwise they go out as empty
		// strings. A sync choice of "0" is also sent as an empty string.
		if(isSendInfoOpen){
			sendDate = ((DropDownView)findViewById(R.id.send_date)).getText();

			String isOpen = ((DropDownView)findViewById(R.id.sync_to_client_info)).getSelectValue();
			
			if("0".equals(isOpen)){
				isSyncToClient = "";
			}else{
				isSyncToClient = isOpen;
			}
			
			link = ((FormEditText)findViewById(R.id.link_man)).getText();//下单人
			phone = ((FormEditText)findViewById(R.id.link_tel)).getText();//手机号码
			address = ((FormRemarkEditText)findViewById(R.id.send_address)).getText();//送货地址
		}
		

		// The fields above are read first, but nothing is sent while a save is in flight or after
		// one has succeeded.
		if(isSubmitting || isSaveSucceeded){
			ToastUtil.show(this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
			return;
		}
		
		// Set before the request; handle clears it on either reply. The branch comes from
		// branchView even when that view is hidden.
		isSubmitting = true;
		String branchId = branchView.getSelectValue();
		SaleOrderService orderService = new SaleOrderService(SaleOrderAdd.this);
		try {
			orderService.saveSaleOrder(branchId, saleId, saleOrderState, rateAmtStr, isOpenSaleTaxRate + "",
					billNo, clientId, saleDate, saleAmt, discountAmt, discountType, remark,
					saleUserId, isRetailSale, isDiscountByRate, rateValue, feeAmtStr, shouldPayAmt,
					selectedProducts, sendDate, isSyncToClient, link, phone, address);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the discount as a percentage. In rate mode a trailing "%" is stripped and empty
	 * becomes 100. In amount mode, a sale amount of 200 with 30 off gives (200 - 30) / 200 * 100 =
	 * 85. A zero sale amount gives 100, and an empty field gives an empty string.
	 */
	private String getDiscountRateText(){
		String saleAmt = ((FormEditText) findViewById(R.id.saleAmt)).getText();
		String discountRate;
		if(isDiscountByRate){
			discountRate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
			if(discountRate.contains("%"))
				discountRate = discountRate.replace("%", "");
			if(StringUtils.isEmpty(discountRate))
				discountRate = "100";
		}else{
			String discountAmt = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
			if(StringUtils.isNotEmpty(discountAmt)){
				double temp = StringUtils.toDouble(saleAmt);
				double tempAmt = StringUtils.toDouble(discountAmt);
				
				if(temp != 0){
					tempAmt = temp - tempAmt;
					discountRate = StringUtils.formatNumber(tempAmt/temp * 100);
				}else
					discountRate = "100";
			}else
				discountRate = "";
		}
		
		return discountRate;
		
	}
	
	/**
	 * Returns the discount in money. In rate mode, 200 at a rate of 90 gives 200 * (1 - 90 / 100)
	 * = 20. In amount mode the field is returned as typed. Empty results become "0".
	 */
	private String getDiscountValueText(){
		String saleAmt = ((FormEditText) findViewById(R.id.saleAmt)).getText();

		String discountAmt;
		if(isDiscountByRate){
			String discountRate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
			
			if(StringUtils.isNotEmpty(discountRate)){
				discountAmt = StringUtils.formatNumber(StringUtils.toDouble(saleAmt) * (1 - StringUtils.toDouble(discountRate) / 100));
			}else
				discountAmt = "";
		}else{
			discountAmt = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
		}
		
		if(StringUtils.isEmpty(discountAmt))
			discountAmt = "0";
		return discountAmt;
	}
	
	/**
	 * Returns the amount after the discount. A rate of 90 on 200 gives 180.00, and an amount of 30
	 * gives 170.00. An empty rate field returns the sale amount text unchanged.
	 */
	private String getDiscountAmountText(){
		String saleAmt = ((FormEditText) findViewById(R.id.saleAmt)).getText();
		
		double temp = StringUtils.toDouble(saleAmt);
		
		String discountAmt;
		if(isDiscountByRate){
			String discountRate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
			if(StringUtils.isNotEmpty(discountRate)){
				double tempRate = StringUtils.toDouble(discountRate) / 100;
				discountAmt = StringUtils.formatAmount("" + temp * tempRate);
			}else
				discountAmt = saleAmt;
		}else{
			double temp1 = StringUtils.toDouble(((FormEditText) findViewById(R.id.discountRate)).getText().toString());			
			discountAmt = StringUtils.formatAmount("" + (temp - temp1));
		}
		
		return discountAmt;
	}
	
	/**
	 * commit() writes synchronously; it is called only after a successful save.
	 */
	private void saveSaleTypePref(){
		getSharedPreferences(
			AppConstants.PREFS_NAME, MODE_PRIVATE).edit().
			putBoolean(saleTypeKeyPrefix + userKeySuffix, isRetailSale).commit();
	}
	
	/**
	 * The one place that redraws the order body. recalcTotals must run before renderProductItems
	 * so the totals match the rows. The soft keyboard is kept hidden whether or not the list has
	 * rows.
	 */
	final void refreshProductView(){
		
		TitleBarView titleBar = findViewById(R.id.titleBar);
		
		if(selectedProducts.size() > 0){
			findViewById(R.id.listView).setVisibility(View.VISIBLE);
			findViewById(R.id.info).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
			recalcTotals();
			
			renderProductItems();
			
			// The header block is collapsed only the first time products appear.
			if(!baseInfoHidden){
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.sale_type_line).setVisibility(View.GONE);
				findViewById(R.id.base_info).setVisibility(View.GONE);
				
				baseInfoHidden = true;
			}
			
			((TextView)findViewById(R.id.txt_product_tip)).setText( 
					"共选择了" + selectedProducts.size() + "商品");
			
			findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
			
			// Save and the "more" menu are enabled only while at least one row exists.
			titleBar.setBtnRightFirst(true);
			titleBar.setBtnRightThird(true);
		}else{
			findViewById(R.id.listView).setVisibility(View.GONE);
			findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);

			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			((TextView)findViewById(R.id.txt_product_tip)).setText("请选择商品");
			
			findViewById(R.id.has_product_line).setVisibility(View.GONE);
			
			titleBar.setBtnRightFirst(false);
			titleBar.setBtnRightThird(false);
		}
		
		// The skipped-products toast appears once per fill; the flags reset right after it.
		if(hasFilteredDeleted || hasFilteredDisabled){
			hasFilteredDeleted = false;
			hasFilteredDisabled = false;
			
			ToastUtil.show(this, "已为您过滤原单据中删除/停用的商品.", Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * For each row, the tax is SaleAmt * TaxRate / 100, scaled by the discount. A row of 100 at
	 * rate 13 gives 13; at a rate of 90 that becomes 11.7. In amount mode, with a total of 200 and
	 * 20 off, it becomes 13 * 180 / 200 = 11.7. A non-numeric discount keeps the full tax. A zero
	 * total in amount mode adds nothing.
	 */
	final void refreshRateAmount(){
		if(1 == isOpenSaleTaxRate){
			double amt = 0;
			String discount = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
			
			for(int i = 0; i < selectedProducts.size(); i++){
				Map product = selectedProducts.get(i);
				
				String saleAmtStr = StringUtils.stringOf(product.get(ProductKeys.SALE_AMT));
				String rateStr = StringUtils.stringOf(product.get(ProductKeys.TAX_RATE));
				
				double temp = StringUtils.toDouble(saleAmtStr) * StringUtils.toDouble(rateStr) / 100;
				
				if(isDiscountByRate){
					if(StringUtils.isNumeric(discount))
						amt += temp * StringUtils.toDouble(discount) / 100;
					else
						amt += temp;
				}else{
					if(StringUtils.isNumeric(discount)){
						double total = StringUtils.toDouble(saleAmountTotal);

						if(total != 0){
							double discountV = StringUtils.toDouble(discount);
							amt += temp * ((total - discountV) / total);
						}
					}else{
						if(StringUtils.toDouble(saleAmountTotal) != 0)
							amt +=  temp;
					}
				}
			}

			findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
			findViewById(R.id.rateAmt_line).setVisibility(View.VISIBLE);

			((FormEditText) findViewById(R.id.rateAmt)).setText(StringUtils.formatAmount(amt + ""));
		}else{
			findViewById(R.id.rateAmt).setVisibility(View.GONE);
			findViewById(R.id.rateAmt_line).setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a toast and returns false when no client text is set. Every product entry point calls
	 * this first.
	 */
	final boolean checkClientSelected() {
		boolean isSelected = true;

		if (!StringUtils.isNotEmpty(clientSpinner.getText())) {
			Toast.makeText(baseAct, "请先输入/选择客户信息", Toast.LENGTH_LONG).show();
			isSelected = false;
		}

		return isSelected;
	}

	/**
	 * Resets the tax rate to the default before the picker opens. A result of 1 on request 4 only
	 * redraws, because the picked rows are already in the list.
	 */
	private void openProductSelect() {
		if(!checkClientSelected()){
			return;
		}
		snJSONArrayPerMerchandise = null;
		currentTaxRate = defaultSaleTaxRate;
		
		Intent intent = new Intent();
		intent.setAction("com.obbedor.wise.seller.action.MerchandiseSaleOrderSelectList");

		intent.putExtra("IsSaleType", isRetailSale);
		intent.putExtra("IsCheckSalePrice", checkSalePriceMode);
		intent.putExtra("ContactName", clientSpinner.getText());
		intent.putExtra("BranchId", branchView.getSelectValue());
		startActivityForResult(intent, 4);
	}

	/**
	 * IsOpenIO chooses the warehouse or the no-warehouse scanner. Both use request 12, where
	 * result 20 brings back one product and 21 brings back a serial-number list. needRefresh is
	 * set even when the client check fails.
	 */
	private void openScanner() {
		if(checkClientSelected()){
			if(IsOpenIO != 0) {
				Intent intent = new Intent(IntentActions.WAREHOUSE_SCAN);
				intent.putExtra("IsBusiContinuousScan", true);
				intent.putExtra("WarehouseId", "");
				intent.putExtra("BranchId", branchView.getSelectValue());
				LogUtil.log("BranchIdBranchId", branchView.getSelectValue());
				intent.putExtra("BillType", 3);
				intent.putExtra("SaleType", isRetailSale ? 0 : 1);
				intent.putExtra("ContactName", clientSpinner.getText());
				startActivityForResult(intent, 12);
			}else{//不启用仓库

				Intent intent = new Intent(IntentActions.NO_WAREHOUSE_SCAN);
				intent.putExtra("IsBusiContinuousScan", true);
				intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
				intent.putExtra("IsNoWarehouseScan", true);

				intent.putExtra("isSaleType", isRetailSale);
				intent.putExtra("IsCheckSalePrice", checkSalePriceMode);
				intent.putExtra("WarehouseId", "");
				intent.putExtra("BranchId", branchView.getSelectValue());
				LogUtil.log("BranchIdBranchId", branchView.getSelectValue());
				intent.putExtra("IsSale", isRetailSale);
				intent.putExtra("BillType", 3);
				intent.putExtra("SaleType", isRetailSale ? 0 : 1);
				intent.putExtra("ContactName", clientSpinner.getText());
				startActivityForResult(intent, 12);
			}
		}
		needRefresh = true;
	}
	
	/**
	 * Request 1000; a result of 1 redraws the list.
	 */
	private void openProductModelSelect() {
		if(!checkClientSelected()){
			return;
		}
		
		Intent intent = new Intent();
		intent.putExtra("IsSaleType", isRetailSale);
		intent.setAction("com.obbedor.wise.seller.action.ProductModelSelectList");
		startActivityForResult(intent, 1000);
	}
	
	/**
	 * Preselects the current handler, or the session user while none is set. App type 2 picks from
	 * employees. Request 3 comes back to fillSaleUserFromIntent.
	 */
	private void openSaleUserSelect(){
		Intent intent = new Intent();
		
		intent.putExtra("SelectedId", StringUtils.isEmpty(saleUserId) ? 
				AppSession.getInstance().getUserId() : saleUserId);
		intent.putExtra("ActionType", "3");
		intent.putExtra("SelectType", "1");
		intent.putExtra("BranchId", branchView.getSelectValue());
		intent.putExtra("WarehouseId", "");
		intent.putExtra("IsEmployee", isEmployee);
		intent.putExtra("VerifyWarehousePerm", saleUserView.getVerifyWarehousePerm());
		
		intent.putExtra("ClassType", IntentActions.SALE_USER_CLASS_TYPE);
		
		if(2 == PermissionUtil.getAppType())
			intent.setAction(IntentActions.EMPLOYEE_SELECT);
		else
			intent.setAction(IntentActions.SALE_USER_SELECT);
		
		startActivityForResult(intent, 3);
		needRefresh = false;//不刷新
	}
	
	/**
	 * Expands the collapsed header as read-only: the bill number and branch cannot be edited. Edit
	 * and copy modes show the sale-type icon, which can still be toggled; a new order shows plain
	 * retail or wholesale text.
	 */
	private void showBaseData(){
		findViewById(R.id.show_base_data).setVisibility(View.GONE);
		clientSpinner.setLineVisible(true);
		
		FormEditText billNo = findViewById(R.id.BillNo);
		billNo.setEditMode(false, false);
		billNo.setVisibility(View.VISIBLE);
		findViewById(R.id.busi_no_ll).setVisibility(View.VISIBLE);
		findViewById(R.id.busi_no_line).setVisibility(View.VISIBLE);
		
		findViewById(R.id.base_info).setVisibility(View.VISIBLE);
		findViewById(R.id.client_line).setVisibility(View.GONE);
		
		ImageView saleTypeImg = findViewById(R.id.sale_type_img);
		TextView saleTypeStr = findViewById(R.id.sale_type_str);
		
		if(pageMode == 1 || pageMode == 2){
			saleTypeImg.setVisibility(View.VISIBLE);
			saleTypeStr.setVisibility(View.GONE);
			
			if(isRetailSale){
				saleTypeImg.setImageResource(R.drawable.icon_sale_type_sale);
			}else{
				saleTypeImg.setImageResource(R.drawable.icon_sale_type_pf);
			}
		}else{
			saleTypeImg.setVisibility(View.GONE);
			saleTypeStr.setVisibility(View.VISIBLE);
			saleTypeStr.setTextColor(getResources().getColor(R.color.detail_content));

			if(isRetailSale){
				saleTypeStr.setText("零售");
			}else{
				saleTypeStr.setText("批发");
			}
		}
		
		branchView.setEditableState(false, false);
		branchView.setArrawVisible(false);
		branchView.setFirstLineVisiable(true);
		branchView.setEnabled(false);
		
		((TextView)findViewById(R.id.sale_type)).
				setTextColor(getResources().getColor(R.color.detail_label));
	}
	
	//切换折扣类型
	private void toggleDiscountType(){
		// Switching mode resets the field to a neutral value, 0.00 for an amount or 100 for a
		// rate, so switching alone leaves the payable total undiscounted. Should-pay and tax are
		// recomputed afterwards.
		ImageView discountTypeImg = findViewById(R.id.discount_type_img);
		FormEditText discountRate = findViewById(R.id.discountRate);
		
		if(isDiscountByRate){
			discountRate.setLabel("折扣额（元）");
			discountRate.setIsInputMoney(true);
			
			isDiscountByRate = false;
			
			discountTypeImg.setImageResource(R.drawable.icon_discount_amt);
			discountRate.setText("0.00");
		}else{
			discountRate.setLabel("折扣率（%）");
			isDiscountByRate = true;
			discountRate.setText("100");
			
			discountRate.setIsInputMoney(false);
			
			discountTypeImg.setImageResource(R.drawable.icon_discount_rate);
			discountRate.setText("100");
		}
		
		recalcShouldPay();
		
		refreshRateAmount();
	}
	
	//切换零售/批发类型
	private void toggleSaleType(){
		// The flip always happens, but totals follow only when the user holds the price permission
		// for the new type. Edit and copy modes reprice every row. A new order only recomputes
		// should-pay, so its existing rows keep their prices.
		ImageView saleTypeImg = findViewById(R.id.sale_type_img);

		if(isRetailSale){
			isRetailSale = false;
			saleTypeImg.setImageResource(R.drawable.icon_sale_type_pf);
		}else{
			isRetailSale = true;
			saleTypeImg.setImageResource(R.drawable.icon_sale_type_sale);
		}
		
		if((isRetailSale && PermissionUtil.hasPermission(PermissionUtil.RETAIL_PRICE_PERM)) 
				|| (!isRetailSale && PermissionUtil.hasPermission(PermissionUtil.WHOLESALE_PRICE_PERM))){
			if(pageMode == 1 || pageMode == 2){

				//重新计算价格等信息
				recalcProductPrices();
				
				refreshProductView();
			}else{
				recalcShouldPay();
			}
		}
	}
	
	/**
	 * 切换零售/批发类型后重新计算商品单价及金额
	 */
	private void recalcProductPrices() {
		// Reprices each row for the current sale type. NearPrice wins when present, then the
		// retail or wholesale price. With a count of 2, a price of 50 and TaxRate 13, it stores
		// SaleAmt 100, TaxAmt 13 and AfterTaxAmt 113. The values are stored unformatted.
		if(selectedProducts == null || selectedProducts.size() <= 0) return;
		
		for(int i = 0, length = selectedProducts.size(); i < length; i++){
			Map tempProduct = selectedProducts.get(i);

			double saleCount = StringUtils.toDouble(PermissionUtil.getMapValue(tempProduct, "SaleCount"));

			double productPrice = 0;//商品售价
			int productPriceType = 0;//商品售价类型 1零售价，2 批发价 3：最近售价
			//如果存在最近售价，需要优先使用最近售价
			if (tempProduct.containsKey("NearPrice")) {//最近售价
				productPrice = StringUtils.toDouble(PermissionUtil.getMapValue(tempProduct, "NearPrice"));
				productPriceType = 3;
			} else if (isRetailSale) {//零售价
				productPrice = StringUtils.toDouble(PermissionUtil.getMapValue(tempProduct, "ProductSalePrice"));
				productPriceType = 1;
			} else {//批发价
				productPrice = StringUtils.toDouble(PermissionUtil.getMapValue(tempProduct, "PFPrice"));
				productPriceType = 2;
			}

			// RefPrice always follows the sale type, even when NearPrice sets the actual price.
			String refPrice = "0";//参考价
			if (isRetailSale) {
				refPrice = PermissionUtil.getMapValue(tempProduct, "ProductSalePrice");
			} else {
				refPrice = PermissionUtil.getMapValue(tempProduct, "PFPrice");
			}
			double amount = StringUtils.multiply(saleCount, productPrice);//金额
			double tax = StringUtils.multiply(amount,
					StringUtils.divide(StringUtils.toDouble(PermissionUtil.getMapValue(tempProduct, "TaxRate")), 100));//税额
			double afterTaxAmount = StringUtils.add(amount, tax);//含税金额

			tempProduct.put("PriceType", productPriceType + "");
			tempProduct.put("SalePrice", productPrice + "");
			tempProduct.put("RefPrice", refPrice + "");
			tempProduct.put("SaleAmt", amount + "");
			tempProduct.put("TaxAmt", tax + "");
			tempProduct.put("AfterTaxAmt", afterTaxAmount + "");
		}
	}

	/**
	 * Flips the section, saves the new state at once under the user's key, and recomputes the
	 * totals. Opening resets the delivery date to today.
	 */
	private void toggleSendInfo(){
		ImageView sendImageView = findViewById(R.id.send_image);
		
		if(isSendInfoOpen){
			isSendInfoOpen = false;
			sendImageView.setImageResource(R.drawable.unable);
			findViewById(R.id.send_info_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
		}else{
			isSendInfoOpen = true;
			sendImageView.setImageResource(R.drawable.able);
			findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
			
			((DropDownView)findViewById(R.id.send_date)).setText(DateUtil.getCurrentDate());
		}
		
		getSharedPreferences(
				AppConstants.PREFS_NAME, MODE_PRIVATE).edit().
				putBoolean(sendKeyPrefix + userKeySuffix, isSendInfoOpen).commit();
		
		recalcShouldPay();
		refreshRateAmount();
	}

	/**
	 * Asks for the next bill number and the client list. The list is scoped to the session branch
	 * only for single-branch app type 1; otherwise the branch id is empty.
	 */
	public void loadSaleSettings(){
		try {
			String compId = AppSession.getInstance().getContactId();
			String sobId = AppSession.getInstance().getSobId();
	    	
			//获取流水号
			saleOrderService.queryBillNo("25", compId, sobId);

			//加载客户列表
			String branchId = "";
			if (1 == PermissionUtil.getAppType() && !AppSession.getInstance().isMultiBranch()) {
				branchId = AppSession.getInstance().getBranchId();
			}
			saleOrderService.queryClientList(branchId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//扫码得到的商品已在列表中（商品id与单位均相同）时累加数量和金额
	private void updateProductCount(JSONObject product, double totalCount, String productId){
		// Merges a scan into an existing row only. The product's UnitId must equal the row's
		// ProductUnit. A product not already listed is not added; the list is just redrawn.
		boolean isFound = false;

		if(selectedProducts != null && selectedProducts.size() != 0){
			String productUnit;//商品将要添加的单位id
			try {
				// A missing UnitId becomes an empty string, which matches only rows with an empty
				// unit.
				productUnit = product.getString("UnitId");
			} catch (JSONException e) {
				e.printStackTrace();
				productUnit = "";
			}
			
			int productIndex = 0;
			for(int length = selectedProducts.size(); productIndex < length; productIndex++){
				String id = selectedProducts.get(productIndex).get("ProductId").toString();
				String unit = selectedProducts.get(productIndex).get("ProductUnit").toString();
				
				if(id.equals(productId) && productUnit.equals(unit)){
					isFound = true;
					break;
				}
			}
			
			// Only SaleCount and SaleAmt change. A row at price 10 with a count of 2 plus 1
			// becomes 3 and 30.00, while its TaxAmt and AfterTaxAmt keep their earlier values.
			if(isFound){
				Map lastSelect = selectedProducts.get(productIndex);
				String salePrice = lastSelect.get(ProductKeys.SALE_PRICE).toString();
				String currentCount = lastSelect.get(ProductKeys.SALE_COUNT).toString();
				double newCount = StringUtils.add(StringUtils.toDouble(currentCount), totalCount);
				double newTotalAmount = StringUtils.toDouble(salePrice) * newCount;
				selectedProducts.get(productIndex).put(ProductKeys.SALE_COUNT, StringUtils.formatCount(newCount));
				selectedProducts.get(productIndex).put(ProductKeys.SALE_AMT, StringUtils.formatAmount(newTotalAmount + ""));
			}
		}
		
		refreshProductView();
	}

	/**
	 * Rows merge only when product id, unit, formatted price and tax rate all match. A merged row
	 * recomputes its amount as count * price and ignores the amount argument. A new row uses the
	 * amount argument as given. An empty price is treated as 0.00.
	 */
	private void addOrUpdateProduct(JSONObject product, double count, String salePrice,
									double amount, String priceType) {
		if(selectedProducts == null){
			selectedProducts = new ArrayList();
		}

		try {
			if(StringUtils.isEmpty(salePrice)){
				salePrice = "0.00";
			}

			//判断是否已经选择过该商品

			String productId = product.getString("ProductId");
			String unitId = product.getString("UnitId");
			// The lookup uses the unit the row is stored under: curUnitId for a non-main unit
			// pick, otherwise UnitId.
			if("0".equals(PermissionUtil.getJsonValue(product, "IsMain"))){
				unitId = product.getString("curUnitId");
			}
			int index = findProductIndex(productId, unitId, salePrice);

			if(index != -1){//已经选择，需要累加数量和金额
				Map exist = selectedProducts.get(index);
				double currentCount = StringUtils.toDouble((String) exist.get("SaleCount"));

				// Merge example: 2 at a price of 10 plus 3 gives a count of 5 and SaleAmt 50.00.
				// At rate 13, TaxAmt is 6.50 and AfterTaxAmt 56.50.
				currentCount = StringUtils.add(currentCount, count);

				exist.put("SaleCount", StringUtils.formatCount(currentCount));

				double existAmount = StringUtils.multiply(currentCount, StringUtils.toDouble(salePrice));

				currentTaxRate = defaultSaleTaxRate;

				double t = StringUtils.multiply(existAmount,
						StringUtils.divide(StringUtils.toDouble(currentTaxRate), 100));

				exist.put("TaxAmt", StringUtils.formatAmount(t + ""));
				exist.put("AfterTaxAmt", StringUtils.formatAmount((t + existAmount) + ""));
				exist.put("SaleAmt", StringUtils.formatAmount(existAmount + ""));
				// String.valueOf lets both an Integer 1, as this method stores it, and a string
				// "1" match. New serial numbers are appended to the row's existing array.
				if("1".equals(String.valueOf(exist.get("SNManage"))) && exist.containsKey("SNList")){ //开启了序列号管理
					JSONArray curTempSNLIst = product.getJSONArray("SNList");
					JSONArray list = (JSONArray) exist.get("SNList");
					for (int i = 0; i < curTempSNLIst.length(); i++) {
						list.put(curTempSNLIst.get(i));
					}
				}

			}else{//没有选择则是新增
				Map map = new HashMap();

				int SNManage = product.getInt("SNManage");
				String ProductCode = product.getString("ProductCode");
				String ProductName = product.getString("ProductName");
				String LowerPrice = product.getString("LowerPrice");
				double lowP = StringUtils.toDouble(LowerPrice);
				String pfPrice = product.getString("PFPrice");
				String form = product.getString("ProductForm");

				String barcode;
				String unitName;
				String unitRatio;
				//是否主单位挑选 0 否 ；1 是
				if("0".equals(PermissionUtil.getJsonValue(product, "IsMain"))){
					barcode = product.getString("curBarCode");
					unitName = product.getString("curUnitName");
					unitRatio = product.getString("curUnitRatio");
					unitId = product.getString("curUnitId");
				}else{
					barcode = product.getString("BarCode");
					unitName = product.getString("UnitName");
					unitRatio = product.getString("UnitRatio");
				}

				if(StringUtils.isEmpty(salePrice)){
					salePrice = "0.00";
				}
				String isDecimal = product.getString("IsDecimal");
				String contactId = AppSession.getInstance().getContactId();
				String sobId = AppSession.getInstance().getSobId();
				String curStoreCount = product.getString("CurStoreCount");

				double p = StringUtils.toDouble(salePrice);
				currentTaxRate = defaultSaleTaxRate;

				// The tax is computed on the passed amount: 100 at rate 13 gives TaxAmt 13.00 and
				// AfterTaxAmt 113.00.
				double t = StringUtils.toDouble(currentTaxRate) * amount / 100;
				String tStr = StringUtils.formatAmount(t + "");
				lastAfterTaxAmt = StringUtils.formatAmount((t + amount) + "");

				map.put("SNManage", SNManage);
				if(SNManage == 1 && product.has("SNList")){
					map.put("SNList", product.getJSONArray("SNList"));
				}
				map.put("TaxRate", currentTaxRate);
				map.put("TaxAmt", tStr);
				map.put("AfterTaxAmt", lastAfterTaxAmt);
				map.put("ProductCode", ProductCode);
				map.put("ProductUnit", unitId);
				map.put("BarCode", barcode);
				map.put("PFPrice", pfPrice);
				map.put("ProductName", ProductName);
				map.put("ProductForm", form);
				map.put("ProductUnitName", unitName);
				map.put("UnitRatio", unitRatio);
				map.put("ProductId", productId);
				if(StringUtils.isNotEmpty(priceType))
					map.put("PriceType", priceType);

				map.put("SaleAmt", StringUtils.formatAmount(amount + ""));
				map.put("SalePrice", StringUtils.formatAmount(salePrice));
				map.put("SaleCount", StringUtils.formatCount(count));
				map.put("ContactId", contactId);
				map.put("IsDecimal", isDecimal);
				map.put("CurStoreCount", curStoreCount);
				map.put("LowSalePrice", LowerPrice);
				map.put("SOBId", sobId);
				// The reference price is the entered price for retail and PFPrice for wholesale.
				if(isRetailSale){
					map.put("RefPrice", salePrice);
				}else{
					map.put("RefPrice", pfPrice);
				}

				// A price under the lowest sale price only raises a toast here; the row is still
				// added.
				if(checkSalePriceMode == 1){
					if(p < lowP){
						ToastUtil.show(SaleOrderAdd.this, "当前商品单价低于最低销售价", Toast.LENGTH_LONG);
					}
				}

				selectedProducts.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static entry point for code outside the activity. It uses the same merge rule as
	 * addOrUpdateProduct, comparing against the current static tax rate. An unmatched map is
	 * appended as the same object, not a copy.
	 */
	public static void addSelectedProduct(Map p){
		if(selectedProducts == null){
			selectedProducts = new ArrayList();
		}

		String salePrice = (String) p.get("SalePrice");
		String productCount = (String) p.get("SaleCount");

		double count = StringUtils.toDouble(productCount);

		if(StringUtils.isEmpty(salePrice)){
			salePrice = "0.00";
		}

		//判断是否已经选择过该商品
		int index = findProductIndex((String) p.get("ProductId"),
				(String) p.get("ProductUnit"), salePrice);

		if(index != -1){//已经选择，需要累加数量和金额
			Map exist = selectedProducts.get(index);

			double currentCount = StringUtils.toDouble(
					(String) exist.get("SaleCount"));

			currentCount = StringUtils.add(currentCount, count);

			exist.put("SaleCount", StringUtils.formatCount(currentCount));

			double amount = StringUtils.multiply(currentCount, StringUtils.toDouble(salePrice));

			currentTaxRate = defaultSaleTaxRate;

			double t = StringUtils.multiply(amount,
					StringUtils.divide(StringUtils.toDouble(currentTaxRate), 100));

			exist.put("TaxAmt", StringUtils.formatAmount(t + ""));
			exist.put("AfterTaxAmt", StringUtils.formatAmount((t + amount) + ""));
			exist.put("SaleAmt", StringUtils.formatAmount(amount + ""));

			// Serial numbers are appended only when the row's SNManage equals the string "1" and
			// the row already holds an SNList.
			if(exist.get("SNManage").equals("1")){
				if(exist.containsKey("SNList")){
					JSONArray curTempSNLIst = (JSONArray) p.get("SNList");
					JSONArray list = (JSONArray) exist.get("SNList");
					for(int i = 0; i < curTempSNLIst.length(); i++){
						try {
							list.put(curTempSNLIst.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}else{//没有选择则是新增
			selectedProducts.add(p);
		}
	}
	
	/**
	 * Returns the first matching row or -1. Prices and rates are compared after formatAmount, so
	 * "10" and "10.00" count as equal. Every row must carry SalePrice and TaxRate values.
	 */
	private static int findProductIndex(String id, String unit, String price){
		int productIndex = -1;

		for(int i = 0, length = selectedProducts.size(); i < length; i++){
			Map existP = selectedProducts.get(i);
			if(id.equals(existP.get("ProductId")) && //如果商品id相同 且
					unit.equals(existP.get("ProductUnit")) && //单位相同 且
					StringUtils.formatAmount(price).equals(
							StringUtils.formatAmount(existP.get("SalePrice").toString())) && //单价相同 且
					StringUtils.formatAmount(currentTaxRate).equals( //税率相同
							StringUtils.formatAmount(existP.get("TaxRate").toString()))){

				productIndex = i;

				break;
			}
		}

		return productIndex;
	}
	
	private TextWatcher createAmountWatcher(final int amtType, 
			final FormEditText amountText){
		return new AmountTextWatcher(this, amtType, amountText);
	}
	
	/**
	 * Sums the rows into the two totals. Rows of 100 at 13 and 50 at 0 give saleAmountTotal 150.00
	 * and totalWithTax 163.00. The totals must be set before refreshRateAmount and recalcShouldPay
	 * run, because both read them.
	 */
	public void recalcTotals(){
		double allTotal = 0;
		double saTotal = 0;
		
		for(int i = 0; i < selectedProducts.size(); i++){
			Map product = selectedProducts.get(i);
			String total = String.valueOf(product.get(ProductKeys.SALE_AMT));
			String rate = String.valueOf(product.get(ProductKeys.TAX_RATE));
			
			double temp = StringUtils.toDouble(total) + 
				StringUtils.toDouble(total) * StringUtils.toDouble(rate) / 100;
			allTotal = allTotal + temp;
			
			saTotal += StringUtils.toDouble(total);
		}
		
		totalWithTax = StringUtils.formatAmount(allTotal + "");
		saleAmountTotal = StringUtils.formatAmount(saTotal + "");
		
		((FormEditText) findViewById(R.id.saleAmt)).setText(saleAmountTotal);
		
		refreshRateAmount();
		
		recalcShouldPay();
	}
	
	/**
	 * Rate mode pays rate * totalWithTax / 100: at a rate of 90 on 163, that is 146.70. Amount
	 * mode scales totalWithTax by (total - discount) / total: 15 off 150 gives 135 / 150 * 163 =
	 * 146.70. Other fees are added last. A non-numeric field means no discount. Both should-pay
	 * fields get the result, and submit reads the txt one.
	 */
	public void recalcShouldPay(){
		FormEditText discountRate = findViewById(R.id.discountRate);
		FormEditText shouldPayAmt = findViewById(R.id.sale_shouldPayAmt);
		
		String rateStr = discountRate.getText();
		
		if(StringUtils.isNumeric(rateStr)){
			double discount = 0;
			
			if(isDiscountByRate){
				double rate = StringUtils.toDouble(rateStr);
				double totalWithTaxF = StringUtils.toDouble(totalWithTax);
				discount = rate * totalWithTaxF / 100;
			}else{
				double total = StringUtils.toDouble(saleAmountTotal);
				if(total != 0){
					double inputDisc = StringUtils.toDouble(rateStr);
					discount = (total - inputDisc) / StringUtils.toDouble(saleAmountTotal) * StringUtils.toDouble(totalWithTax);
				}else{
					discount = 1 * StringUtils.toDouble(totalWithTax);
				}
			}
			
			String result = StringUtils.formatAmount(discount 
					+ StringUtils.toDouble(otherAmountEdit.getText()) + "");
			shouldPayAmt.setText(result);
			
			((FormEditText)findViewById(R.id.txt_shouldPayAmt)).setText(result);
		}else{
			//折扣率为空的时候
			String re = StringUtils.formatAmount(StringUtils.toDouble(totalWithTax) + 
				StringUtils.toDouble(otherAmountEdit.getText()) + "");
			shouldPayAmt.setText(re);
			((FormEditText)findViewById(R.id.txt_shouldPayAmt)).setText(re);
		}
	}
	
	/**
	 * Rebuilds every row view from scratch. The click and long-press listeners capture the row's
	 * current index, so every removal must be followed by a redraw. The count total adds each
	 * SaleCount; the red low-price warning is shown once per redraw.
	 */
	private void renderProductItems(){
		int lowPriceProducts = 0;
		LinearLayout listLayout = findViewById(R.id.listView);
		listLayout.removeAllViews();
		
		int size = selectedProducts.size();
		double productCount = 0;
		for (int i = 0; i < size; i++) {
			View listItem = getLayoutInflater().inflate(
					R.layout.bill_product_list_item, null);
			Map map = selectedProducts.get(i);
			
			if(0 == i){
				listItem.findViewById(R.id.top_line).setVisibility(View.GONE);
			}else{
				listItem.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			
			((TextView) listItem.findViewById(R.id.productName))
					.setText(String.valueOf(map.get(ProductKeys.PRODUCT_NAME)));
			TextView pidTxtV = listItem.findViewById(R.id.product_id);
			String pid = map.get(ProductKeys.PRODUCT_ID).toString();
			pidTxtV.setText(pid);
			((TextView) listItem.findViewById(R.id.totalAmt))
					.setText(StringUtils.formatTotal(map.get(ProductKeys.SALE_AMT).toString()));
			((TextView) listItem.findViewById(R.id.price))
					.setText(StringUtils.formatPrice(map.get(ProductKeys.SALE_PRICE).toString()));
			
			double count1 = StringUtils.toDouble(map.get(ProductKeys.SALE_COUNT).toString());
			productCount = productCount + count1;
			
			String count = map.get(ProductKeys.SALE_COUNT).toString();
			
			// IsDecimal "1" keeps decimals in the count; any other value shows it as an integer.
			if(map.get(ProductKeys.IS_DECIMAL).equals("1")){
				count = StringUtils.formatCount(count1);
			}else
				count = StringUtils.toIntegerText(StringUtils.formatCount(count1));
			
			String productUnit = PermissionUtil.getMapValue(map, ProductKeys.PRODUCT_UNIT_NAME);
			String productUnitName = "";
			// Falls back to a UnitName key when ProductUnitName is empty, as rows copied whole
			// from order details may carry.
			if(StringUtils.isEmpty(productUnit) && map.containsKey("UnitName")){
				productUnitName = map.get("UnitName").toString();
			}else{
				productUnitName = productUnit;
			}

			listItem.findViewById(R.id.is_package_state).setVisibility(View.GONE);

			((TextView) listItem.findViewById(R.id.count)).setText(count + StringUtils.formatUnit(productUnitName));
			
			listItem.findViewById(R.id.item_main).setOnClickListener(
					new ProductClickListener(this, pid, map, i));
			
			listItem.findViewById(R.id.item_main).setOnLongClickListener(
					new ProductLongClickListener(SaleOrderAdd.this, i));
			
			if(checkSalePriceMode == 1){
				double salePrice = Double.MAX_VALUE;
				
				if(map.containsKey("LowSalePrice")){
					salePrice = StringUtils.toDouble(map.get("LowSalePrice").toString());
				}else if(map.containsKey("LowerPrice")){
					salePrice = StringUtils.toDouble(map.get("LowerPrice").toString());
				}
				
				double now = StringUtils.toDouble(map.get("SalePrice").toString());
				
				if(now < salePrice){
					((TextView) listItem.findViewById(R.id.price)).setTextColor(Color.RED);
					lowPriceProducts = lowPriceProducts + 1;
				}
			}
			
			listLayout.addView(listItem);
		}
		
		if(lowPriceProducts > 0){
			ToastUtil.show(this, "单价标红的商品，低于最低销售价。", Toast.LENGTH_LONG);
		}

		((FormEditText)findViewById(R.id.total_product_count)).
				setText(StringUtils.formatCount(productCount));
	}
	
	/**
	 * Fills the screen from a stored order. Deleted lines (ProductState 0) and disabled lines are
	 * skipped and reported later. In copy mode each line's SaleId and Id keys are dropped.
	 * refreshProductView runs before the discount field is filled, so the totals it writes use the
	 * field's value at that moment.
	 */
	public void fillSaleOrderDetail(JSONObject resultJson) throws JSONException{
		JSONArray products = resultJson.getJSONArray(ProductKeys.PRODUCT_LIST);
		
		String tax = "";
		if(resultJson.has("IsOpenTaxRate")){
			tax = resultJson.getString("IsOpenTaxRate");
		}
		
		for (int i = 0; i < products.length(); i++) {
			JSONObject productJson = products.getJSONObject(i);
			
			if(productJson.getInt("ProductState") == 0){
				hasFilteredDeleted = true;
			}else if(productJson.has("ProductIsDel") &&
					1 == productJson.getInt("ProductIsDel")){
				hasFilteredDisabled = true;
			}else{
				Map products_item = new HashMap();
				Iterator iterator = productJson.keys();
				
				while(iterator.hasNext()){
					String key = (String) iterator.next();
					
					if(pageMode == 2){//复制新增
						if("SaleId".equals(key) || "Id".equals(key))
							continue;
						else
							products_item.put(key, productJson.get(key));
					}else
						products_item.put(key, productJson.get(key));
				}
				
				// Reconciles tax with the current setting. Lines saved with tax but loaded with
				// tax off get zero tax. Lines saved without tax but loaded with tax on get the
				// current rate: 100 at 13 becomes TaxAmt 13 and AfterTaxAmt 113.
				if("1".equals(tax) && 0 == isOpenSaleTaxRate){
					products_item.put(ProductKeys.TAX_RATE, "0");//税率
					products_item.put(ProductKeys.TAX_AMT, "0");//税额
					products_item.put(ProductKeys.AFTER_TAX_AMT,
							products_item.get(ProductKeys.SALE_AMT).toString());//含税金额
				}else if("0".equals(tax) && 1 == isOpenSaleTaxRate){
					Double rate = StringUtils.toDouble(currentTaxRate);
					Double amt = StringUtils.toDouble(products_item.get(ProductKeys.SALE_AMT).toString());
					products_item.put(ProductKeys.TAX_RATE, currentTaxRate);//税率
					products_item.put(ProductKeys.TAX_AMT, amt * rate / 100 + "");//税额
					products_item.put(ProductKeys.AFTER_TAX_AMT,
							(amt * rate / 100 + amt) + "");//含税金额
				}
				
				selectedProducts.add(products_item);
			}
		}
		
		String clientId = PermissionUtil.getJsonValue(resultJson, ProductKeys.CLIENT_ID);
		
		clientSpinner.setSelected(clientId, PermissionUtil.getJsonValue(resultJson, ProductKeys.CLIENT_NAME));
		clientInputView.setFocusable(true);
		clientInputView.setFocusableInTouchMode(true);

		int saleTypeInt = 0;
		// SALE_TYPE 0, or a missing key, means retail; any other value means wholesale.
		if(resultJson.has(ProductKeys.SALE_TYPE)){
			saleTypeInt = resultJson.getInt(ProductKeys.SALE_TYPE);
		}else{
			saleTypeInt = 0;
		}
		
		((TextView)findViewById(R.id.sale_type_str)).setText(saleTypeInt == 0 ? "零售" : "批发");

		if(saleTypeInt == 0){
			isRetailSale = true;
		}else{
			isRetailSale = false;
		}

		((FormEditText) findViewById(R.id.saleAmt)).setText(
				PermissionUtil.getJsonValue(resultJson, ProductKeys.SALE_AMT));
		
		if(1 == isOpenSaleTaxRate){
			((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.rateAmt)).setText(
					PermissionUtil.getJsonValue(resultJson, ProductKeys.TAX_AMT));
		}else{
			((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.GONE);
		}
		
		otherAmountEdit.setText(PermissionUtil.getJsonValue(resultJson, ProductKeys.OTHER_AMT));
		((FormEditText) findViewById(R.id.sale_shouldPayAmt)).setText(
				PermissionUtil.getJsonValue(resultJson, ProductKeys.SHOULD_PAY_AMT));
		
		((DropDownView)findViewById(R.id.saleDate)).setText(
				PermissionUtil.getJsonValue(resultJson, ProductKeys.SALE_DATE));
		((DropDownView)findViewById(R.id.saleDate)).setShowHMS(true);
		
		String saleUserDel = PermissionUtil.getJsonValue(resultJson, "SaleUserDel");
		// A handler flagged SaleUserDel "0" is kept and labelled by SaleUserType: empty or 0 is an
		// employee, 1 is a shopping guide. Any other SaleUserDel value blanks the handler view.
		if("0".equals(saleUserDel)){
			saleUserId = PermissionUtil.getJsonValue(resultJson, ProductKeys.SALE_USER_ID);
			String saleUserName = PermissionUtil.getJsonValue(resultJson, ProductKeys.SALE_USER_NAME);
			
			if(2 != PermissionUtil.getAppType()){
				String saleUserType = PermissionUtil.getJsonValue(resultJson, "SaleUserType");
				
				if(StringUtils.isEmpty(saleUserType) || "0".equals(saleUserType)){
					saleUserName += "（员工）";
					isEmployee = true;
				}else if("1".equals(saleUserType)){
					saleUserName += "（导购员）";
					isEmployee = false;
				}
			}
			
			((DropDownView)findViewById(R.id.saleUser)).setSelectedValue(saleUserId, saleUserName);
		}else
			((DropDownView)findViewById(R.id.saleUser)).setText("");

		String branchId  = PermissionUtil.getJsonValue(resultJson, "BranchId");
		String branchName  = PermissionUtil.getJsonValue(resultJson, "BranchName");
		branchView.setSelectedValue(branchId, branchName);
		clientSpinner.setBranchId(branchId);
		
		((FormRemarkEditText)findViewById(R.id.saleRemark)).setText(
				PermissionUtil.getJsonValue(resultJson, ProductKeys.REMARK));

		refreshProductView();

		FormEditText discountRate = findViewById(R.id.discountRate);
		
		// DISCOUNT_TYPE 0 restores rate mode with the stored rate; any other value restores amount
		// mode with the stored amount.
		int saleType = resultJson.getInt(ProductKeys.DISCOUNT_TYPE);
		ImageView discountTypeImg = findViewById(R.id.discount_type_img);
		if(saleType == 0){//折扣率
			isDiscountByRate = true;
			discountRate.setIsInputMoney(false);
			discountRate.setLabel("折扣率");
			discountTypeImg.setImageResource(R.drawable.icon_discount_rate);
			
			discountRate.setText(PermissionUtil.getJsonValue(resultJson, ProductKeys.DISCOUNT_RATE));
		}else{//折扣额
			isDiscountByRate = false;
			discountTypeImg.setImageResource(R.drawable.icon_discount_amt);
			discountRate.setLabel("折扣额");
			
			discountRate.setIsInputMoney(true);
			discountRate.setText(PermissionUtil.getJsonValue(resultJson, ProductKeys.DISCOUNT_AMT));
		}
		
		// This local holds ReceDate, the delivery date. The delivery section opens when any of the
		// four values is set. Otherwise it stays closed, pre-filled with the client's older
		// contact data and today's date.
		String isSyncToClient = PermissionUtil.getJsonValue(resultJson, "ReceDate");
		String link = PermissionUtil.getJsonValue(resultJson, "ClientLink");
		String phone = PermissionUtil.getJsonValue(resultJson, "ClientTel");
		String address = PermissionUtil.getJsonValue(resultJson, "ReceAddress");
		
		ImageView sendImageView = findViewById(R.id.send_image);
		DropDownView sendDate = findViewById(R.id.send_date);
		FormEditText linkEdit = findViewById(R.id.link_man);
		FormEditText phoneEdit = findViewById(R.id.link_tel);
		FormRemarkEditText addressEdit = findViewById(R.id.send_address);
		
		if(StringUtils.isEmpty(isSyncToClient) && StringUtils.isEmpty(link) && 
				StringUtils.isEmpty(phone) && StringUtils.isEmpty(address)){//不展开
			isSendInfoOpen = false;
			sendImageView.setImageResource(R.drawable.unable);
			findViewById(R.id.send_info_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);

			String oldClientLink = PermissionUtil.getJsonValue(resultJson, "OldClientLink");
			String oldClientTel = PermissionUtil.getJsonValue(resultJson, "OldClientTel");
			String oldClientAddress = PermissionUtil.getJsonValue(resultJson, "OldClientAddress");

			sendDate.setText(DateUtil.getCurrentDate());
			linkEdit.setText(oldClientLink);
			phoneEdit.setText(oldClientTel);
			addressEdit.setText(oldClientAddress);
		}else{//展开
			isSendInfoOpen = true;
			sendImageView.setImageResource(R.drawable.able);
			findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
			
			sendDate.setText(isSyncToClient);
			linkEdit.setText(link);
			phoneEdit.setText(phone);
			addressEdit.setText(address);
		}
		
		// Only edit mode keeps the stored bill number. Copy mode gets a new one from
		// loadSaleSettings.
		if(pageMode == 1){
			String saleNo = PermissionUtil.getJsonValue(resultJson, "SaleNo");
			
			((TextView)findViewById(R.id.billNo_txt)).setText(saleNo);
			((FormEditText)findViewById(R.id.BillNo)).setText(saleNo);
		}
	}
	
	/**
	 * Only successful replies are routed by action. A failed reply shows its message in a dialog,
	 * and a failed save also resets the submit flags so the user can try again.
	 */
	@Override
	public void handle(Object resultObj, MessageType messageType) {

		try {
			if(resultObj instanceof ServerResponse){
				ServerResponse result = (ServerResponse) resultObj;
				
				if(result.getJson().getBoolean(ServerResponse.IS_SUCCESS)){
					
					if(BorrowInService.ACT_SOB_STATE.equals(result.getAction())){
						handleSobState(result);
					}
					else if("SystemConfig.SysConfigValue".equals(result.getAction())){
						JSONObject Data = result.getJson().getJSONObject("Data");
						// The ConfigValue is read as checkSalePriceMode. A scan dialog created
						// before this reply arrives keeps its earlier mode, because showScanResult
						// sets the mode only when it first builds the dialog.
						checkSalePriceMode = Data.getInt("ConfigValue");

					}else if(BorrowInService.ACT_CLIENT_LIST.equals(result.getAction())){
						applyClientList(result);
						
					}else if(BorrowInService.ACT_BILL_NO.equals(result.getAction())){
						applyBillNo(result);
						
					}else if(BorrowInService.ACT_DEFAULT_CLIENT.equals(result.getAction())){
						JSONObject response = result.getJson().getJSONObject("Data");
						
						fillDefaultClient(response);
					}else if(ActionConstants.ACT_OPEN_ACCOUNT.equals(result.getAction())){
						ToastUtil.show(this, result.getJson().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
						
						// A successful open-account reply marks the set as open, value 1, in the
						// session as well.
						state = 1;
						AppSession.getInstance().setSobState(state);
						
					}
					else if("ACT__SaleOrder_SaveSaleOrder".equals(result.getAction())) {//销售订单保存成功
						// saleId is assigned after onSaveSuccess has sent the print-setting query.
						// handlePrintSetting reads saleId when that reply is handled.
						isSaveSucceeded = true;//保存成功不再保存

						JSONObject infor = result.getJson();

						Toast.makeText(this, infor.getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG).show();

						saveSaleTypePref();

						isSubmitting = false;
						
						onSaveSuccess();

						saleId = infor.getString("Data");
					}else if("ACT_Config_TaxRate_Sale".equals(result.getAction())){
						JSONObject infor = result.getJson();

						// With sale tax off the default rate becomes "0" and currentTaxRate keeps
						// its old value. Either way, a new state check follows.
						isOpenSaleTaxRate = infor.getJSONObject("Data").getInt("ConfigValue");
						if(isOpenSaleTaxRate == 1){
							defaultSaleTaxRate = infor.getJSONObject("Data").getString("TaxRate");
							currentTaxRate = defaultSaleTaxRate;
						}else{
							defaultSaleTaxRate = "0";
						}
						querySOBState();
					}else if(BorrowInService.ACT_SCAN_PRODUCT.equals(result.getAction())) {//扫一扫获取商品信息
						initialDataJson = result.getJson();//扫商品的信息

						handleScanResult(initialDataJson);

					} else if ("ACT_getSettingByUserIdAndType".equals(result.getAction())){
						handlePrintSetting(result);
					} else if ("ACT_getDefaultPrintDeviceByUserId".equals(result.getAction())){
						// The PrintLastBusi extra is set only by handlePrintSetting's save-and-new
						// path. That path restarts this screen with the saved id, and this step
						// then prints it as soon as the default device is known.
						JSONObject jsonObject = result.getJson().getJSONObject("Data");
						if(jsonObject.getBoolean("HasData")){
							printIp = jsonObject.getString("PrintIP");
						} else {
							printIp = "";
						}

						if(getIntent().hasExtra("PrintLastBusi")){
							String LastSaleId = getIntent()
									.getStringExtra("LastSaleId");

							Intent intentTo = null;
							if(StringUtils.isNotEmpty(printIp)){
								intentTo = new Intent("com.obbedor.wise.seller.action.PrintImmediatelyActivity");
								intentTo.putExtra("PrintIP", printIp);
							}else{
								intentTo = new Intent(IntentActions.PRINT_DEVICE_SELECT);
							}

							intentTo.putExtra("classType", SaleOrderDetail.class.getName());
							intentTo.putExtra("BusiId", LastSaleId);
							intentTo.putExtra("Type", "9");

							startActivity(intentTo);
						}
					}

				}else{//有错
					// A failed save clears the flags so the next save can be submitted, and puts
					// the state back to unaudited.
					if("ACT__SaleOrder_SaveSaleOrder".equals(result.getAction())){
						isSubmitting = false;

						isPrintAfterSave = false;

						saleOrderState = "0";
					}

					sendMessageToActivity(result.getJson().getString(ServerResponse.MESSAGE), 
							MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared on every result so the next onRestart skips its redraw; the branches below
		// redraw as they need.
		needRefresh = false;

		// Request 90 is the print screen; its return closes this screen. There is no return here,
		// so the checks below still run.
		if(requestCode == 90){
			finish();
		}

		// For requests 4 and 1000 with result 1, the pickers have already changed
		// selectedProducts, so a redraw is all that is left.
		if (4 == requestCode && resultCode == 1) {
			refreshProductView();
		}else if(requestCode == 1000
				&& resultCode == 1){//型号
			refreshProductView();
		}else if(data != null) {
			if(requestCode == 12 && resultCode == 20){
				showScanResult(data);
			}else if(requestCode == 12 && resultCode == 21){//扫码返回选择多个商品
				try {
					String proInfo=data.getStringExtra("HasSelectedProductBySerialList");
					if(StringUtils.isNotEmpty(proInfo)){
						JSONArray products = new JSONArray(proInfo);
						addSerialProducts(products);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(10 == requestCode){
				if (data.hasExtra("RelateId")) {//客户
					fillClientFromIntent(data);
				}
			}else if(3 == requestCode){//经手人
				fillSaleUserFromIntent(data);
			}else if (requestCode == 140 && resultCode == 1){//selectBranchList
				String preBranchId = branchView.getSelectValue();
				String branchId = data.getStringExtra("SelectedId");
				String branchName = data.getStringExtra("Name");

				branchView.setSelectedValue(branchId, branchName);

				if(!preBranchId.equals(branchId)){
					if (!branchId.equals(AppSession.getInstance().getBranchId())) {//不属于当前机构
						saleUserView.setSelectedValue("", "");
					}else{
						String userName = AppSession.getInstance().getUserName();
						if(2 != PermissionUtil.getAppType()){
							saleUserView.setSelectedValue(AppSession.getInstance().getUserId(), userName + "（员工）");
						}else{
							saleUserView.setSelectedValue(AppSession.getInstance().getUserId(), userName);
						}
					}

					if (AppSession.getInstance().isMultiBranch()) {
						if (1 == PermissionUtil.getAppType()) {
							//等于当前机构的话传空字符串
							try {
								if (branchId.equals(AppSession.getInstance().getBranchId())) {
									saleOrderService.queryClientList("");
								}else{
									saleOrderService.queryClientList(branchId);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					clientSpinner.setBranchId(branchId);
					clientSpinner.setIsSelectContact(true);
					//加载默认客户
					try {
						saleOrderService.queryDefaultClient(branchId);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				}
			}
		}
	} 
	
	@Override
	public void onClick(View arg0) {
		// Each registered view id leads to one action. Product entry points check the client
		// first.
		switch (arg0.getId()) {
			case R.id.code_btn://扫码
				openScanner();
				break;
			case R.id.add_product://选择商品
				openProductSelect();
				break;
			case R.id.product_model_btn://选商品型号
				openProductModelSelect();
				break;
			case R.id.saleUser://经手人
				openSaleUserSelect();
				break;
			case R.id.more_btn:
				Button moreBtn = (Button)findViewById(R.id.more_btn);
				((LinearLayout)findViewById(R.id.more_infor)).setVisibility(View.VISIBLE);
				moreBtn.setVisibility(View.GONE);
				break;
			case R.id.branch:
				// Opens the branch picker with the current choice preselected; the result comes
				// back as request 140.
				DropDownView selectBranchView = (DropDownView) findViewById(R.id.branch);
				Intent it = new Intent();
				String branchId = selectBranchView.getSelectValue();
				String branchName = selectBranchView.getText();
				it.putExtra("SelectedId", branchId);
				it.putExtra("Name", branchName);
				it.putExtra("ClassType", IntentActions.BRANCH_CLASS_TYPE);
				it.setAction(IntentActions.BRANCH_SELECT);
				startActivityForResult(it, 140);
				break;
			case R.id.show_base_data:
				showBaseData();
				break;
			case R.id.sale_type_img:
				toggleSaleType();
				break;
			case R.id.discount_type_img:
				toggleDiscountType();
				break;
			case R.id.send_image:
				toggleSendInfo();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// The back key always goes through confirmExit and is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit(false);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onRestart() {
		if (needRefresh) {
			refreshProductView();
		} else {
			needRefresh = true;
		}
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	//未选择商品时直接退出，否则确认后退出
	final void confirmExit(boolean fromTitleBar) {
		// With no rows the screen closes at once. Otherwise a dialog asks first, and its OK clears
		// the list and closes.
		if (selectedProducts.size() <= 0) {
			finish();
			selectedProducts.clear();
		} else {
			confirm("您的数据未保存，确定离开?", "确定",
					"取消", new ExitConfirmListener(this, fromTitleBar), new ExitCancelListener(this));
		}
	}
	
	/**
	 * Validates the scan dialog's price, count and total, then the decimal rule and the lowest
	 * price. On a low price it returns false and hands over to a confirm dialog, whose OK adds the
	 * product itself. A JSONException returns true.
	 */
	final boolean checkScanInput(final boolean isContinueScan) {
		try {
			JSONArray validateArray = new JSONArray();
			
			JSONObject oPriceValid = new JSONObject();
			oPriceValid.put(FieldValidator.LABEL, "单价").
				put(FieldValidator.REQUIRED, true).
				put(FieldValidator.VALUE, scanDialog.getPrice()).
				put(FieldValidator.TYPE, 4);
			validateArray.put(oPriceValid);
			
			JSONObject oCountValid = new JSONObject();
			oCountValid.put(FieldValidator.LABEL, "数量").
				put(FieldValidator.REQUIRED, true).
				put(FieldValidator.VALUE, scanDialog.getCount()).
				put(FieldValidator.TYPE, 16);
			validateArray.put(oCountValid);
			
			JSONObject oAmoutnValid = new JSONObject();
			oAmoutnValid.put(FieldValidator.LABEL, "总价").
				put(FieldValidator.REQUIRED, true).
				put(FieldValidator.VALUE, scanDialog.getTotal()).
				put(FieldValidator.TYPE, 4);
			validateArray.put(oAmoutnValid);
			
			JSONObject vResult = FieldValidator.validate(validateArray);
			if(!vResult.getBoolean(FieldValidator.IS_VALID)){
				alert(vResult.getString(FieldValidator.MESSAGE));
				return false;
			}else{
				String isDecimal = PermissionUtil.getJsonValue(currentProduct, "IsDecimal");
				String packUnitName = PermissionUtil.getJsonValue(currentProduct, "UnitName");
				// Products with IsDecimal "0" need a whole-number count.
				if("0".equals(isDecimal) && !DateUtil.isInteger(scanDialog.getCount())){
					alert("单位为 " + packUnitName + " 时，商品数量不能为小数。");
					return false;
				}
			}
			
			String tempMinPrice = PermissionUtil.getJsonValue(currentProduct, "LowerPrice");
			
			if(checkSalePriceMode == 1){
				double minPrice = StringUtils.toDouble(tempMinPrice);
				if(StringUtils.toDouble(scanDialog.getPrice()) < minPrice){
					confirm("当前商品单价低于最低销售价", "确定", 
							"取消", new LowPriceConfirmListener(this, isContinueScan), new LowPriceCancelListener(this));
					
					return false;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return true;
	}

	/**
	 * The third argument fills the contact-name field; both callers pass ClientLink there. The
	 * phone and the delivery address fill the next two fields.
	 */
	void fillClientInfo(String relateName, String relateId,
								String recAddress, String clientTel, String clientAddress) {

		clientSpinner.setSelected(relateId, relateName);

		FormEditText linkManEdit = findViewById(R.id.link_man);
		FormEditText linkTelEdit = findViewById(R.id.link_tel);
		FormRemarkEditText remarkEdit = findViewById(R.id.send_address);
		remarkEdit.setMaxLength(100);

		linkManEdit.setText(recAddress);
		linkTelEdit.setText(clientTel);
		remarkEdit.setText(clientAddress);
	}

	private void fillClientFromIntent(Intent data){
		// Focus is switched off and then on, leaving the client name focusable once a client is
		// picked.
		clientInputView.setFocusable(false);
		clientInputView.setFocusableInTouchMode(false);
		clientInputView.setFocusable(true);
		clientInputView.setFocusableInTouchMode(true);

		String relateId = PermissionUtil.getIntentExtra(data, "RelateId");

		fillClientInfo(PermissionUtil.getIntentExtra(data, "RelateName"), relateId,
				PermissionUtil.getIntentExtra(data, "ClientLink"), PermissionUtil.getIntentExtra(data, "ClientTel"),
				PermissionUtil.getIntentExtra(data, "ReceAddress"));
	}
	
	/**
	 * Enables the client input and applies the first entry of DefaulstClientList. An empty or
	 * missing list clears the selection.
	 */
	private void fillDefaultClient(JSONObject resultJson){
		try {
			clientSpinner.setClickable(true);
			
			clientInputView.setFocusable(true);
			clientInputView.setFocusableInTouchMode(true);
			
			clientSpinner.setBtnEnabled(true);
			
			if(resultJson.has("DefaulstClientList")){
				JSONArray clients = resultJson.getJSONArray("DefaulstClientList");
				
				if(clients.length() > 0){
					JSONObject client = clients.getJSONObject(0);

					String selectClientId = PermissionUtil.getJsonValue(client, "ClientId");

					fillClientInfo(PermissionUtil.getJsonValue(client, "ClientName"), selectClientId,
							PermissionUtil.getJsonValue(client, "ClientLink"), PermissionUtil.getJsonValue(client, "ClientTel"),
							PermissionUtil.getJsonValue(client, "ReceAddress"));
				}else
					clientSpinner.setSelected("", "");
			}else
				clientSpinner.setSelected("", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each serial-scanned product is added with its count equal to its number of serial numbers.
	 * The price comes from SalePrice or PFPrice by sale type, or 0 when absent, so 3 serials at 20
	 * give an amount of 60. An empty price type leaves out the PriceType key.
	 */
	private void addSerialProducts(JSONArray products) throws JSONException{
		final int length = products.length();
		for(int i = 0; i < length; i++){//循环添加商品
			currentProduct = products.getJSONObject(i);

			int productCount = currentProduct.getJSONArray("SNList").length();

			String productSalePrice = "0";
			if(currentProduct.has(isRetailSale ? "SalePrice" : "PFPrice")){
				productSalePrice = currentProduct.getString(isRetailSale ? "SalePrice" : "PFPrice");
			}
			double productAmount = StringUtils.multiply(productCount, StringUtils.toDouble(productSalePrice));

			String priceTypeValue = "";

			addOrUpdateProduct(currentProduct, productCount, productSalePrice, productAmount, priceTypeValue);

			refreshProductView();

			currentProduct = null;
		}
	}

	/**
	 * The dialog is built once and reused; its price-check mode is set only at creation. Both
	 * buttons get new listeners on every show.
	 */
	private void showScanResult(Intent intent){
		needRefresh = true;
		String currentProductStr = intent.getStringExtra("ProInfo");
		String currentBarCode = intent.getStringExtra("BarCode");

		if(scanDialog == null){
			scanDialog = ContinueScanDialog.create(this);
			scanDialog.setCheckSalePrice(checkSalePriceMode);
			scanDialog.initViews();
			scanDialog.setEditable(true);
		}

		if(StringUtils.isNotEmpty(currentProductStr)){
			try {
				currentProduct = new JSONObject(currentProductStr);
				scanDialog.setProduct(currentProduct, isRetailSale, currentBarCode);

				// Serial-managed products open the serial-number input.
				if(currentProduct.getInt("SNManage") == 1){
					scanDialog.showSnInput();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		((Button) scanDialog.findViewById(R.id.btn_continue_scan)).setOnClickListener(new ContinueScanListener(SaleOrderAdd.this));
		((Button) scanDialog.findViewById(R.id.btn_done)).setOnClickListener(new DoneScanListener(SaleOrderAdd.this));

		scanDialog.show();
	}


	/**
	 * Reads the picked handler. Outside app type 2 the label gets the employee or shopping-guide
	 * suffix.
	 */
	private void fillSaleUserFromIntent(Intent data){
		saleUserId = PermissionUtil.getIntentExtra(data, "Id");
		isEmployee = data.getBooleanExtra("IsEmployee", true);
		String userName = PermissionUtil.getIntentExtra(data, "Name");
		
		if(2 != PermissionUtil.getAppType()){
			if(isEmployee){
				userName += "（员工）";
			}else{
				userName += "（导购员）";
			}
		}
		
		saleUserView.setSelectedValue(saleUserId, userName);
	}

	/**
	 * A found product is merged with a count of 1 into a matching row only, through
	 * updateProductCount. A missing product shows a toast.
	 */
	private void handleScanResult(JSONObject resultJson){
		try {
			currentProduct = resultJson.getJSONObject(ServerResponse.DATA);

			if(currentProduct.getBoolean("HasData")){
				String productId = currentProduct.getString("ProductId");

				updateProductCount(currentProduct, 1, productId);

				currentProduct = null;
			}else{
				ToastUtil.show(this, "未扫描到商品", Toast.LENGTH_LONG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * State 0 asks to open the account and state 2 alerts and then closes the screen. Any other
	 * state submits when a save is pending, or builds the page the first time.
	 */
	public void handleSobState(ServerResponse r) throws JSONException {
		JSONObject respJson = r.getJson();
		state = respJson.getInt(ServerResponse.DATA);

		switch (state) {
			case 0://期初状态之前
				showOpenOsDialog("当前账套为期初状态，请先进行开账操作！");
				break;
			case 2://关账
				alert("当前账套为封账状态，不能使用该功能", new ClosedAccountListener(SaleOrderAdd.this));
				break;
			default:
				if(isSaving){
					submitSaleOrder();
				}else if(!pageDataLoaded){
					pageDataLoaded = true;
					initPageData();
				}
				break;
		}
	}

	/**
	 * Auto-print runs only when NowPrint is "1" and the user may print sale orders. Without it,
	 * save-and-new opens a blank order screen, and the current screen closes either way.
	 */
	private void handlePrintSetting(ServerResponse r) throws JSONException {
		JSONObject respJson = r.getJson().getJSONObject(ServerResponse.DATA);

		String isPrint = "0";

		if (respJson.getBoolean("HasData")) {
			isPrint = respJson.getJSONObject("SettingData").getString("NowPrint");
		}

		if ("1".equals(isPrint) && PermissionUtil.hasMenuPermission(saleOrderMenuId, PermissionUtil.PRINT_PERM)) {//开启了保存时打印自动弹出打印
			if (isPrintAfterSave) {//需要保存完销售订单直接打印时
				Intent intent = new Intent();
				// The screen restarts with PrintLastBusi and the saved id, so the new instance
				// prints after its print-device reply while this one finishes.
				intent.setAction("com.obbedor.wise.seller.action.saleOrderAdd");
				intent.putExtra("PrintLastBusi", true);
				intent.putExtra("LastSaleId", this.saleId);
				this.startActivity(intent);
				this.finish();
			} else {
				Intent intentTo = null;

				// Quick print goes straight to the default device, or to the chooser when there is
				// no device address; otherwise the preview opens. Request 90 closes this screen
				// when printing returns.
				if(AppSession.getInstance().isQuickPrint()){
					if(StringUtils.isNotEmpty(printIp)){
						intentTo = new Intent("com.obbedor.wise.seller.action.PrintImmediatelyActivity");
						intentTo.putExtra("PrintIP", printIp);
					}else{
						intentTo = new Intent(IntentActions.PRINT_DEVICE_SELECT);
					}
				}else{
					intentTo = new Intent(SaleOrderAdd.this, PrintPreviewActivity.class);
					intentTo.putExtra("PrintIP", printIp);
				}

				//启动打印界面
				intentTo.putExtra("classType", SaleOrderDetail.class.getName());
				intentTo.putExtra("BusiId", this.saleId);
				intentTo.putExtra("Type", "9");

				startActivityForResult(intentTo, 90);
			}
		} else {
			if(isPrintAfterSave){
				Intent intent = new Intent();
				intent.setAction("com.obbedor.wise.seller.action.saleOrderAdd");
				this.startActivity(intent);
			}

			this.finish();
		}

		isPrintAfterSave = false;
	}
	
	//保存成功之后
	public void onSaveSuccess() {
		setResult(1);
		selectedProducts.clear();
		
		if(isPrintAfterSave){
			pageMode = 3;
		}else{
			pageMode = 0;
		}
		//查询打印设置
		try {
			saleOrderService.queryPrintSetting("9");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void applyClientList(ServerResponse r) throws JSONException {
		JSONArray clients = r.getJson().getJSONArray(ServerResponse.DATA);
		
		// The whole reply array becomes the spinner's data, replacing the earlier list.
		clientSpinner.setDataArray(clients);
	}
	
	public void applyBillNo(ServerResponse r) throws JSONException {
		// The same number fills both the collapsed label and the header field.
		String result = r.getJson().getJSONObject(ServerResponse.DATA).getString(BorrowKeys.BILL_NO);
	
		((TextView)findViewById(R.id.billNo_txt)).setText(result);
		
		((FormEditText)findViewById(R.id.BillNo)).setText(result);
	}

	/**
	 * With no rows and no save in flight, only an alert is shown. Otherwise it checks the bill
	 * number, client, fees, date, handler and the discount in its current mode. It then checks the
	 * delivery date and finally re-queries the account state, whose reply submits the order.
	 */
	public void validateBeforeSubmit(){
		String billNo = "";
		
		try {
			billNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();
			String saleDate = ((DropDownView)findViewById(R.id.saleDate)).getText();
			
			if(selectedProducts.size() == 0 && !isSubmitting){
				alert("请选择商品");
			}else{
				JSONArray validateArray = new JSONArray();
				
				JSONObject oBillNoValid = new JSONObject();
				oBillNoValid.put(FieldValidator.LABEL, "单号").
					put(FieldValidator.REQUIRED, true).
					put(FieldValidator.VALUE, billNo).
					put(FieldValidator.FORMAT, 4);
				validateArray.put(oBillNoValid);

				
				JSONObject oClientValid = new JSONObject();
				oClientValid.put(FieldValidator.LABEL, "客户").
					put(FieldValidator.REQUIRED, true).
					put(FieldValidator.VALUE, clientSpinner.getText());
				validateArray.put(oClientValid);
				
				JSONObject oFeeValid = new JSONObject();
				oFeeValid.put(FieldValidator.LABEL, "其他费用").
					put(FieldValidator.REQUIRED, false).
					put(FieldValidator.VALUE, otherAmountEdit.getText()).
					put(FieldValidator.TYPE, 10);
				validateArray.put(oFeeValid);
				
				JSONObject oSaleDateValid = new JSONObject();
				oSaleDateValid.put(FieldValidator.LABEL, "业务时间").
					put(FieldValidator.REQUIRED, true).
					put(FieldValidator.VALUE, saleDate).
					put(FieldValidator.FORMAT, 2);
				validateArray.put(oSaleDateValid);
				
				JSONObject oJingshourenValid = new JSONObject();
				oJingshourenValid.put(FieldValidator.LABEL, "经手人").
					put(FieldValidator.REQUIRED, true).
					put(FieldValidator.VALUE, saleUserView.getSelectValue()).
					put(FieldValidator.FORMAT, 2);
				validateArray.put(oJingshourenValid);
				
				String discountStr = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();

				if(isDiscountByRate){
					JSONObject rateValid = new JSONObject();
					rateValid.put(FieldValidator.LABEL, "折扣率").
						put(FieldValidator.REQUIRED, true).
						put(FieldValidator.VALUE, discountStr).
						put(FieldValidator.TYPE, 15);
					validateArray.put(rateValid);
				}else{
					JSONObject amoutnValid = new JSONObject();
					amoutnValid.put(FieldValidator.LABEL, "折扣额").
						put(FieldValidator.REQUIRED, true).
						put(FieldValidator.VALUE, discountStr).
						put(FieldValidator.TYPE, 4);
					validateArray.put(amoutnValid);
				}
				
				JSONObject vResult = FieldValidator.validate(validateArray);
				if(!vResult.getBoolean(FieldValidator.IS_VALID)){
					alert(vResult.getString(FieldValidator.MESSAGE));
				}else{
					if(isSendInfoOpen){
						String sendDate = ((DropDownView)findViewById(R.id.send_date)).getText();

						if(StringUtils.isNotEmpty(sendDate) && StringUtils.isNotEmpty(saleDate) && 
							saleDate.substring(0, 10).compareTo(sendDate) >= 1){
							alert("送货日期不能小于业务日期");
							return;
						}
					}
					
					//账套状态判断
					querySOBState(); 
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** "保存": checks the order, then (after the account set's state) saves it. */
	static class SaveListener implements View.OnClickListener {
		private final SaleOrderAdd activity;

		SaveListener(SaleOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// isSaving must be set before validation, because the state reply it leads to checks
			// the flag.
			activity.isSaving = true;
			activity.validateBeforeSubmit();
		}
	}

	/** The title bar's back button: asks before dropping an unsaved order. */
	static class BackListener implements View.OnClickListener {
		private final SaleOrderAdd activity;

		BackListener(SaleOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.confirmExit(true);
		}
	}

	/** A client chosen from the name's suggestions: the list closes. */
	static class ClientItemClickListener implements android.widget.AdapterView.OnItemClickListener {
		private final SaleOrderAdd activity;

		ClientItemClickListener(SaleOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
			activity.clientInputView.dismissDropDown();
		}
	}

	/** "保存并审核": saves the order audited. */
	static class SaveAndAuditListener implements View.OnClickListener {
		private final SaleOrderAdd activity;

		SaveAndAuditListener(SaleOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Marks the order as audited before the same validation path.
			activity.saleOrderState = "1";
			activity.isSaving = true;
			activity.validateBeforeSubmit();
		}
	}

	/** "保存并新增" on a copied order: saves it and opens a new one. */
	static class CopySaveAndNewListener implements View.OnClickListener {
		private final SaleOrderAdd activity;

		CopySaveAndNewListener(SaleOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Both save-and-new variants set isPrintAfterSave, which after success opens a new
			// order screen through handlePrintSetting.
			activity.isPrintAfterSave = true;
			activity.isSaving = true;
			activity.validateBeforeSubmit();
		}
	}

	/** "保存并新增": saves the order and opens a new one. */
	static class SaveAndNewListener implements View.OnClickListener {
		private final SaleOrderAdd activity;

		SaveAndNewListener(SaleOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.isPrintAfterSave = true;
			activity.isSaving = true;
			activity.validateBeforeSubmit();
		}
	}

	/** Other fees (1) or the discount rate (2, at most 100 %) changed: the totals follow. */
	static class AmountTextWatcher implements TextWatcher {
		private final SaleOrderAdd activity;
		private final int amtType;
		private final FormEditText amountText;

		AmountTextWatcher(SaleOrderAdd activity, int amtType, FormEditText amountText) {
			this.activity = activity;
			this.amtType = amtType;
			this.amountText = amountText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(android.text.Editable s) {
			// In rate mode a value over 100 is replaced with 100 and this change skips the
			// recalculation; every other change recomputes should-pay and then tax.
			if (amtType == 2 && activity.isDiscountByRate && StringUtils.toDouble(amountText.getText()) > 100)
				amountText.setText("100");
			else {
				activity.recalcShouldPay();
				activity.refreshRateAmount();
			}
		}
	}

	/** A product line: opens it for editing. */
	static class ProductClickListener implements View.OnClickListener {
		private final SaleOrderAdd activity;
		private final String productId;
		private final Map row;
		private final int position;

		ProductClickListener(SaleOrderAdd activity, String productId, Map row, int position) {
			this.activity = activity;
			this.productId = productId;
			this.row = row;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent("com.obbedor.wise.seller.action.SaleOrderProductEdit");
			intent.putExtra("Position", position);
			intent.putExtra("ProductId", productId);
			// Copies each listed key from the row as a string. ProductUnit is sent as UnitId and
			// ProductUnitName as UnitName.
			for (String key : new String[] { "SaleCount", "SalePrice", "TaxRate", "TaxAmt", "RefPrice", "PriceType", "IsDecimal", "LowerPrice", "NearPrice", "PFPrice" })
				intent.putExtra(key, PermissionUtil.getMapValue(row, key));
			intent.putExtra("UnitId", PermissionUtil.getMapValue(row, "ProductUnit"));
			intent.putExtra("UnitName", PermissionUtil.getMapValue(row, "ProductUnitName"));
			intent.putExtra("ContactName", activity.clientSpinner.getText());
			intent.putExtra("IsSaleType", activity.isRetailSale);
			activity.startActivity(intent);
		}
	}

	/** A long press on a product line: asks, then takes it out of the order. */
	static class ProductLongClickListener implements View.OnLongClickListener {
		private final SaleOrderAdd activity;
		private final int position;

		ProductLongClickListener(SaleOrderAdd activity, int position) {
			this.activity = activity;
			this.position = position;
		}

		@Override
		public boolean onLongClick(View v) {
			activity.confirm("是否删除该商品?", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog, int which) {
					// The position was captured at render time, so it is bounds-checked before
					// removal, and the redraw rebuilds the listeners with new indexes.
					if (position < selectedProducts.size())
						selectedProducts.remove(position);
					activity.refreshProductView();
				}
			});
			return true;
		}
	}

	/** "您的数据未保存，确定离开?" OK: leaves without the order. */
	static class ExitConfirmListener implements android.content.DialogInterface.OnClickListener {
		private final SaleOrderAdd activity;

		ExitConfirmListener(SaleOrderAdd activity, boolean fromTitleBar) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// The static list is cleared so the discarded rows do not appear on the next order
			// screen.
			selectedProducts.clear();
			activity.finish();
		}
	}

	/** "取消": stays on the order. */
	static class ExitCancelListener implements android.content.DialogInterface.OnClickListener {
		ExitCancelListener(SaleOrderAdd activity) {
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** "当前商品单价低于最低销售价" OK: adds the scanned product at that price anyway. */
	static class LowPriceConfirmListener implements android.content.DialogInterface.OnClickListener {
		private final SaleOrderAdd activity;
		private final boolean continueScan;

		LowPriceConfirmListener(SaleOrderAdd activity, boolean continueScan) {
			this.activity = activity;
			this.continueScan = continueScan;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Accepting a low price adds the product, closes the scan dialog and, for
			// continue-scan, opens the scanner again.
			activity.addScannedProduct();
			activity.scanDialog.dismiss();
			if (continueScan)
				activity.openScanner();
		}
	}

	/** "取消": back to the scan dialog to change the price. */
	static class LowPriceCancelListener implements android.content.DialogInterface.OnClickListener {
		LowPriceCancelListener(SaleOrderAdd activity) {
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** The scan dialog's "继续扫描": adds the product and scans the next one. */
	static class ContinueScanListener implements View.OnClickListener {
		private final SaleOrderAdd activity;

		ContinueScanListener(SaleOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Invalid input keeps the dialog open. A low price returns here too and goes on
			// through LowPriceConfirmListener.
			if (!activity.checkScanInput(true))
				return;
			activity.addScannedProduct();
			activity.scanDialog.dismiss();
			activity.openScanner();
		}
	}

	/** The scan dialog's "完成": adds the product. */
	static class DoneScanListener implements View.OnClickListener {
		private final SaleOrderAdd activity;

		DoneScanListener(SaleOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Same as continue-scan but without reopening the scanner.
			if (!activity.checkScanInput(false))
				return;
			activity.addScannedProduct();
			activity.scanDialog.dismiss();
		}
	}

	/** OK on "当前账套为封账状态": closes the screen. */
	static class ClosedAccountListener implements android.content.DialogInterface.OnClickListener {
		private final SaleOrderAdd activity;

		ClosedAccountListener(SaleOrderAdd activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// A closed account set cannot take orders, so OK only closes the screen.
			activity.finish();
		}
	}
}
