/*
 * Prints a sale slip (Type "1") or a sale order (Type "9") to a printer reached over Bluetooth,
 * then closes the screen. Bluetooth is checked first, and startPrint then takes one of two paths:
 * a preview template (IsModel) whose PrintData is already the finished field set, or a server
 * print-settings query whose reply, via handle and a short timer, loads settings and then either
 * parses PrintData or fetches the sale by BusiId. Sale data passes through buildPrintData, which
 * fills printParams and stages optional lines in saleData, then through applyPrintSettings, which
 * keeps or drops those lines per the setting flags. checkPrinterAndPrint connects and starts
 * printThread, which runs printReceipt off the UI thread and finishes the activity. The methods
 * share printData, printParams, saleData, settingData, header, footer, printSize and the last
 * ServerResponse, so loadSettings must run before buildPrintData and buildPrintData before
 * applyPrintSettings.
 */
package com.obbedor.wise.seller.activity.print;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.service.BluetoothHelper;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.MobilePayService;
import com.obbedor.wise.seller.service.PrinterConnection;
import com.obbedor.wise.seller.service.SaleOrderService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintImmediatelyActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Issues the print-settings and sale queries; their replies are matched by action name in
	 * handle.
	 */
	private BorrowInService printRequester = null;
	/**
	 * Raw sale record, taken from the PrintData extra or from the sale query reply; handle later
	 * adds IsPay, TradeNo and TradeTime to it before it is rebuilt.
	 */
	private JSONObject printData = null;
	/**
	 * Running sum of item SaleCount values, added to in buildPrintData and printed as AllCount.
	 */
	double totalCount = 0;
	/**
	 * Set by buildPrintData; applyPrintSettings only considers TaxAmt when it is true, so
	 * buildPrintData has to run first.
	 */
	private boolean openTax = false;
	/**
	 * Final field set read by printReceipt; for most optional lines, whether the key is present
	 * decides whether the line is printed at all.
	 */
	JSONObject printParams = null;
	ActionConstants commonBusiness = null;
	private BluetoothHelper bluetoothHelper = null;
	private PrinterConnection printerHelper = null;
	/**
	 * Paper width in millimetres; loadSettings sets 80 for WidthType "1" and 58 for "2", and any
	 * other WidthType leaves the current value. printReceipt lays out only 58 and 80.
	 */
	int printSize = 80;
	/**
	 * Read from the Type extra; "1" and "9" are the types buildPrintData fills, and it is null
	 * when the extra is absent, so no type branch matches.
	 */
	String printType = "1";
	/**
	 * Print settings; a FieldN value of "1" turns an optional line on, and what each number means
	 * depends on printType (see applyPrintSettings).
	 */
	JSONObject settingData = null;
	/**
	 * Staging area for optional labelled lines; applyPrintSettings copies from here into
	 * printParams only the ones the settings allow.
	 */
	JSONObject saleData = new JSONObject();
	/**
	 * Page header and footer text with the "%&&*" marker already turned into newlines, so
	 * printReceipt can print one line per piece.
	 */
	String header = "";
	String footer = "";
	/**
	 * Mirrors the PrintProductForm value that applyPrintSettings writes for 80 mm slips.
	 */
	private boolean printProductForm = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.print_immediately);
		
		printRequester = new BorrowInService(this);
		bluetoothHelper = new BluetoothHelper(this);
		printerHelper = new PrinterConnection(PrintImmediatelyActivity.this);
		orderService = new MobilePayService(PrintImmediatelyActivity.this);
		commonBusiness = new ActionConstants(PrintImmediatelyActivity.this);
		// productItems is static, so the list set here is shared with any other instance and is
		// refilled by buildPrintData.
		productItems = new ArrayList<Map<String, Object>>();
		printParams = new JSONObject();
		
		printType = getIntent().getStringExtra("Type");

		// Either starts printing now or asks for Bluetooth; the answer comes back in
		// onActivityResult.
		checkBluetooth();
	}
	
	@Override
	public void onDestroy() {
		// Releases the printer connection that checkPrinterAndPrint may have opened.
		printerHelper.close();
		super.onDestroy();
	}
	
	private void checkBluetooth() {
		if (bluetoothHelper.isEnabled()) {
			startPrint();
		} else {
			bluetoothHelper.requestEnable(PrintImmediatelyActivity.this);
		}
	}
	
	
	/**
	 * Set true once a successful server reply arrives in handle, false when a non-payment reply
	 * fails.
	 */
	public static boolean printing = false;
	/**
	 * Item rows printed by printReceipt; when the IsModel extra is present it is replaced by
	 * PrintPreviewModelActivity.printItems.
	 */
	public static List<Map<String,Object>> productItems = null;
	/**
	 * Only requests the sale data; nothing prints here. Type "9" asks for the sale order and "1"
	 * for the sale, and any other type sends no request, so nothing follows.
	 */
	private void sendToPrinter(String BusiId) {
		//打印单据
		try {
			
			if("9".equals(printType)){
				new SaleOrderService(PrintImmediatelyActivity.this).querySaleOrderById(BusiId,"","1");
			}else if("1".equals(printType)){
				printRequester.querySaleById(BusiId,"","1");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private MobilePayService orderService = null;
	/**
	 * handle schedules settingTask 100 ms after the settings reply; the task then calls
	 * onSettingLoaded on the UI thread.
	 */
	Timer settingTimer = new Timer();
	TimerTask  settingTask = new SettingTask(this);
	/**
	 * Reads the response field that handle stored before scheduling, rather than a parameter, so
	 * handle must set response first.
	 */
	final void onSettingLoaded(){
		// Stops the timer's background thread once its single task has run.
		settingTimer.cancel();
		
		ServerResponse sr = response;
		String url = sr.getAction();
		try {
			if("ACT_getSettingByUserIdAndType".equals(url)){
				// loadSettings comes before readIntentData because buildPrintData copies header
				// and footer into printParams and applyPrintSettings reads settingData.
				loadSettings(sr);
				readIntentData();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * The PrintIP extra is passed to connect as the device address.
	 */
	private void checkPrinterAndPrint() {
		// 设备连接打印
		String ipStr = getIntent().getStringExtra("PrintIP");
		if (bluetoothHelper.isEnabled()) {
			if (printerHelper.connect(ipStr)) {
				findViewById(R.id.tips).setVisibility(View.VISIBLE);
				
				// Runs printReceipt on a background thread. Thread.start may be called only once
				// per Thread object, so this path can succeed at most once per activity.
				printThread.start();

			} else {
				findViewById(R.id.tips).setVisibility(View.GONE);
				// The callback dismisses the dialog and finishes the activity, so a failed
				// connection ends the screen.
				alert("设备连接失败！\n1.若打印设备被占用，请稍候再试\n2.若打印设备未占用，请重启打印设备", new AlertCallback(this));
			}
		} else {
			findViewById(R.id.tips).setVisibility(View.GONE);
			// With Bluetooth off only a toast is shown; unlike a failed connection, the activity
			// stays open.
			ToastUtil.show(PrintImmediatelyActivity.this, "\u7cfb\u7edf\u84dd\u7259\u5df2\u5173\u95ed\uff0c\u65e0\u6cd5\u8fde\u63a5\u6253\u5370\u8bbe\u5907", Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * 读取传入的打印参数
	 */
	private void readIntentData() {
		// With PrintData the sale is built locally; with only BusiId it is fetched and handled in
		// handle; with neither extra nothing is printed.
		if (getIntent().hasExtra("PrintData")) {
			String printDataStr = getIntent().getStringExtra("PrintData");

			// Logs the raw PrintData JSON before parsing.
			LogUtil.log("dddd",printDataStr);
			
			try {
				this.printData = new JSONObject(printDataStr);
				buildPrintData();

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Kept in a separate try so the settings and the print attempt still go ahead if
			// building the data stops on a JSON error.
			try {
				applyPrintSettings();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			checkPrinterAndPrint();
		}else if (getIntent().hasExtra("BusiId")) {
			String BusiId = getIntent().getStringExtra("BusiId");
			sendToPrinter(BusiId);
		}
	}
	
	/**
	 * Copies each optional line from saleData into printParams when its flag is "1" and removes
	 * the key otherwise. For Type "9" the flags are Field1 SaleType, Field2 DiscountRate, Field3
	 * TaxAmt, Field4 OtherFee, Field5 Remark and Field6 BranchName. For Type "1" they are Field1
	 * SaleType, Field2 WarehouseName, Field3 DiscountRate, Field4 TaxAmt, Field5 OtherFee, Field6
	 * AccountName, Field7 Remark and Field8 AllDebt. Example: Type "1" with Field7 "0" removes
	 * Remark, so no remark line is printed.
	 */
	private void applyPrintSettings() throws JSONException{
		int userRole = PermissionUtil.getUserRole();
		// With no settings object, or an empty one, the else branch copies every staged line that
		// exists.
		if(settingData != null && settingData.length() > 0){
			String field1 = PermissionUtil.getJsonValue(settingData, "Field1");
			String field2 = PermissionUtil.getJsonValue(settingData, "Field2");
			String field3 = PermissionUtil.getJsonValue(settingData, "Field3");
			String field4 = PermissionUtil.getJsonValue(settingData, "Field4");
			String field5 = PermissionUtil.getJsonValue(settingData, "Field5");
			String field6 = PermissionUtil.getJsonValue(settingData, "Field6");
			String field7 = PermissionUtil.getJsonValue(settingData, "Field7");
			String field8 = PermissionUtil.getJsonValue(settingData, "Field8");
			if("9".equals(printType)){
				if("1".equals(field1)){
					// No has() check is needed because buildPrintData always stages SaleType for
					// types "1" and "9".
					printParams.put("SaleType", saleData.getString("SaleType"));//销售类型
				}else{
					// Removal matters for DiscountRate in particular, because buildPrintData also
					// puts it straight into printParams; turning the flag off is the only way it
					// disappears from the slip.
					printParams.remove("SaleType");
				}
				
				if("1".equals(field2)){
					if(saleData.has("DiscountRate"))
						printParams.put("DiscountRate", saleData.getString("DiscountRate"));//折扣率
				}else{
					printParams.remove("DiscountRate");
				}
				
				// With tax off, TaxAmt is neither added nor removed; buildPrintData stages it only
				// when tax is on.
				if(this.openTax){
					if("1".equals(field3)){
						if(saleData.has("TaxAmt"))
							printParams.put("TaxAmt", saleData.getString("TaxAmt"));//折后税额
					}else{
						printParams.remove("TaxAmt");
					}
				}
				
				if("1".equals(field4)){
					if(saleData.has("OtherFee"))
						printParams.put("OtherFee", saleData.getString("OtherFee"));//其他费用
				}else{
					printParams.remove("OtherFee");
				}
				
				if("1".equals(field5)){
					if(saleData.has("Remark"))
						printParams.put("Remark", saleData.getString("Remark"));//备注
				}else{
					printParams.remove("Remark");
				}
				
				if("1".equals(field6)){
					// Same role-1 and branch-enabled condition under which buildPrintData stages
					// BranchName.
					if(1 == PermissionUtil.getUserRole() && AppSession.getInstance().isBranchEnabled())
						printParams.put("BranchName", saleData.getString("BranchName"));//所属门店
				}else{
					printParams.remove("BranchName");
				}
			}else if("1".equals(printType)){
				if("1".equals(field1)){
					if(saleData.has("SaleType"))
						printParams.put("SaleType", saleData.getString("SaleType"));//销售类型
				}else{
					printParams.remove("SaleType");
				}
				// Role 2 never gets the warehouse line, whatever Field2 says.
				if("1".equals(field2) && userRole != 2){
					if(saleData.has("WarehouseName"))
						printParams.put("WarehouseName", saleData.getString("WarehouseName"));//出库仓库
				}else{
					printParams.remove("WarehouseName");
				}
				if("1".equals(field3)){
					// For Type "1" saleData holds no DiscountRate, so with the flag on the value
					// buildPrintData put in printParams is kept as it is.
					if(saleData.has("DiscountRate"))
						printParams.put("DiscountRate", saleData.getString("DiscountRate"));//折扣率
				}else{
					printParams.remove("DiscountRate");
				}
				if(this.openTax){
					if("1".equals(field4)){
						if(saleData.has("TaxAmt"))
							printParams.put("TaxAmt", saleData.getString("TaxAmt"));//折后税额
					}else{
						printParams.remove("TaxAmt");
					}
				}
				if("1".equals(field5)){
					if(saleData.has("OtherFee"))
						printParams.put("OtherFee", saleData.getString("OtherFee"));//其他费用
				}else{
					printParams.remove("OtherFee");
				}
				if("1".equals(field6)){
					if(saleData.has("AccountName"))
						printParams.put("AccountName", saleData.getString("AccountName"));//结算账户
				}else{
					printParams.remove("AccountName");
				}
				if("1".equals(field7)){
					if(saleData.has("Remark"))
						printParams.put("Remark", saleData.getString("Remark"));//备注
				}else{
					printParams.remove("Remark");
				}
				if("1".equals(field8)){
					if(saleData.has("AllDebt"))
						printParams.put("AllDebt", saleData.getString("AllDebt"));//累计应收欠款
				}else{
					printParams.remove("AllDebt");
				}
			}
		}else{
			// Without settings every staged line is kept; BranchName is present only if
			// buildPrintData's role check staged it.
			if("9".equals(printType)){
				if(saleData.has("SaleType"))
					printParams.put("SaleType", saleData.getString("SaleType"));//销售类型
				if(saleData.has("DiscountRate"))
					printParams.put("DiscountRate", saleData.getString("DiscountRate"));//折扣率
				if(this.openTax){
					if(saleData.has("TaxAmt"))
						printParams.put("TaxAmt", saleData.getString("TaxAmt"));//折后税额
				}
				if(saleData.has("OtherFee"))
					printParams.put("OtherFee", saleData.getString("OtherFee"));//其他费用
				if(saleData.has("Remark"))
					printParams.put("Remark", saleData.getString("Remark"));//备注
				if(saleData.has("BranchName"))
					printParams.put("BranchName", saleData.getString("BranchName"));//所属门店
			}else if("1".equals(printType)){
				if(saleData.has("SaleType"))
					printParams.put("SaleType", saleData.getString("SaleType"));//销售类型
				if(saleData.has("WarehouseName") && userRole != 2)
					printParams.put("WarehouseName", saleData.getString("WarehouseName"));//出库仓库
				if(saleData.has("DiscountRate"))
					printParams.put("DiscountRate", saleData.getString("DiscountRate"));//折扣率
				if(this.openTax){
					if(saleData.has("TaxAmt"))
						printParams.put("TaxAmt", saleData.getString("TaxAmt"));//折后税额
				}
				if(saleData.has("OtherFee"))
					printParams.put("OtherFee", saleData.getString("OtherFee"));//其他费用
				if(saleData.has("AccountName"))
					printParams.put("AccountName", saleData.getString("AccountName"));//结算账户
				if(saleData.has("Remark"))
					printParams.put("Remark", saleData.getString("Remark"));//备注
				if(saleData.has("AllDebt"))
					printParams.put("AllDebt", saleData.getString("AllDebt"));//累计应收欠款
			}
		}
		
		// The product-form choice applies only to 80 mm slips; the 58 mm layout does not read
		// PrintProductForm.
		if(this.printSize == 80){
			//是否打印商品规格
			String showForm = "";
			TextView tv = null;
			if("1".equals(printType)){
				// The flag is Field9 for Type "1" and Field7 for Type "9"; an empty value counts
				// as on, so only an explicit non-"1" value hides the specification.
				showForm = PermissionUtil.getJsonValue(settingData, "Field9");
				tv = (TextView) findViewById(R.id.product_label);
			}else if("9".equals(printType)){
				showForm = PermissionUtil.getJsonValue(settingData, "Field7");
				tv = (TextView) findViewById(R.id.product_label);
			}
			if(StringUtils.isEmpty(showForm) || "1".equals(showForm)){
				if(tv != null){
					// Also relabels the product column on screen to match what will be printed.
					tv.setText("商品名称/规格");
				}
				try {
					printParams.put("PrintProductForm", true);//是否打印商品规格
					this.printProductForm = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				if(tv != null){
					tv.setText("商品名称");
				}
				try {
					printParams.put("PrintProductForm", false);//是否打印商品规格
					this.printProductForm = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	Timer modelTimer = new Timer();
	TimerTask  modelTask = new ModelTask(this);
	/**
	 * Reached either straight from checkBluetooth or from onActivityResult after Bluetooth is
	 * enabled.
	 */
	private void startPrint(){
		boolean isModel = getIntent().hasExtra("IsModel") ? getIntent().getBooleanExtra("IsModel", false) : false;
		if (isModel) {
			//预览打印进入，默认预览数据
			modelTimer.schedule(modelTask, 300);
		}else {
			//按照业务数据打印，无需默认预览数据
			try {
				// The settings reply arrives in handle and continues through settingTask and
				// onSettingLoaded.
				printRequester.queryPrintSetting(printType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Here PrintData is already the finished field set, so it replaces printParams and both
	 * buildPrintData and applyPrintSettings are skipped; header, footer and IsOpenTax must
	 * therefore be in that JSON.
	 */
	final void onModelReady(){
		modelTimer.cancel();
		
		if (getIntent().hasExtra("PrintData")) {
			String printDataStr = getIntent().getStringExtra("PrintData");
			try {
				//数据为预览模板打印数据
				this.printParams = new JSONObject(printDataStr);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (getIntent().hasExtra("Type")) {
			printType = getIntent().getStringExtra("Type");
			// PrintSize defaults to 80 when the extra is missing; it replaces any width chosen by
			// loadSettings.
			printSize = getIntent().getIntExtra("PrintSize", 80);
		}
		checkPrinterAndPrint();
	}
	
	
	/**
	 * The one thread started by checkPrinterAndPrint; PrintRunnable passes it the printSize
	 * current at start time.
	 */
	Thread printThread = new Thread(new PrintRunnable(this));

	/**
	 * Turns printData into labelled strings. Lines that are always printed go straight into
	 * printParams, and optional ones go into saleData for applyPrintSettings to filter. It needs
	 * header and footer from loadSettings and sets openTax for later use.
	 */
	public void buildPrintData () throws JSONException{
		String IsOpenTaxRate = "";
		String TaxRate = "0";
		String  orderDate = "";
		String  orderNo = "";
		String  clientName = "";
		String  oprUser = "";
		String  allAmt = "";
		String  otherFee = "";
		String  needPayAmt = "";
		String  realPayAmt = "";
		String  discountRate = "";
		String  AmtAfterDisc = "";
		String  accountName = "";
		String  warehouseName = "";
		String  allNotInvoiceAmt = "";
		String BranchName = "";//分店名称
		int isDiscountAmt = 0;
		int saleType = 0;
		JSONArray saleItems = null;
		String remark = "";//备注
		String busiName = "";//单据名称
		
		if(this.printData.has("IsOpenTaxRate")){
			try {
				IsOpenTaxRate = this.printData.getString("IsOpenTaxRate");
			} catch (JSONException e) {
				e.printStackTrace();
			}//是否开启税率
		}
		if(this.printData.has(BorrowKeys.TAX_AMT)){
			try {
				TaxRate = this.printData.getString(BorrowKeys.TAX_AMT);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// An empty IsOpenTaxRate falls back to the tax amount: "0.00" turns tax off and "12.5"
		// turns it on. "1" turns it on, and any other value turns it off.
		if(StringUtils.isEmpty(IsOpenTaxRate)){
			if(StringUtils.isNotEmpty(TaxRate) && StringUtils.toDouble(TaxRate).doubleValue() != 0){
				this.openTax = true;
			}else{
				this.openTax = false;
			}
		}else if("1".equals(IsOpenTaxRate)){
			this.openTax = true;
		}else{
			this.openTax = false;
		}
		
		
		warehouseName = PermissionUtil.getJsonValue(this.printData, ProductKeys.WAREHOUSE_NAME);
		if("9".equals(printType)){
			clientName = "客户："+PermissionUtil.getJsonValue(this.printData,ProductKeys.CLIENT_NAME);
			orderNo = "单号:"+PermissionUtil.getJsonValue(this.printData,ProductKeys.BUSI_NO);
			orderDate = "日期: "+ StringUtils.formatDate(PermissionUtil.getJsonValue(this.printData,ProductKeys.BUSI_DATE));
			allAmt = PermissionUtil.getJsonValue(this.printData,ProductKeys.ALL_AMT);
			otherFee = PermissionUtil.getJsonValue(this.printData,ProductKeys.OTHER_FEE);
			needPayAmt = PermissionUtil.getJsonValue(this.printData,ProductKeys.SHOULD_PAY_AMT);
			saleType = 0;
			isDiscountAmt = 0;
			if(printData.has(ProductKeys.IS_DISCOUNT_AMT))
				isDiscountAmt = this.printData.getInt(ProductKeys.IS_DISCOUNT_AMT);
			// IS_DISCOUNT_AMT 0 (or missing) prints the rate with a percent sign, e.g. 95 gives
			// "折扣率: 95%"; any other value prints the discount amount.
			if(isDiscountAmt==0){
				discountRate = "折扣率: "+ PermissionUtil.getJsonValue(this.printData,ProductKeys.DISCOUNT_RATE)+"%";
			}else{
				discountRate = "折扣额: "+ PermissionUtil.getJsonValue(this.printData,ProductKeys.DISCOUNT_AMT);
			}
			// Only Type "9" stages DiscountRate in saleData; both types also put it into
			// printParams further down.
			saleData.put("DiscountRate",discountRate.trim());//折扣率
			AmtAfterDisc = "折后金额："+PermissionUtil.getJsonValue(this.printData,ProductKeys.AMT_AFTER_DISCOUNT);
			oprUser ="经手人："+PermissionUtil.getJsonValue(this.printData,ProductKeys.OPERATE_USER_NAME);
			remark = "备注："+StringUtils.formatRemark(PermissionUtil.getJsonValue(this.printData,ProductKeys.REMARK));
			try {
				if(printData.has(ProductKeys.SALE_TYPE)){
					saleType = this.printData.getInt(ProductKeys.SALE_TYPE);
				}
				saleItems = this.printData.getJSONArray(ProductKeys.SALE_ITEMS);
				BranchName = PermissionUtil.getJsonValue(this.printData,"BranchName");
				// BranchName is staged only for role 1 with branches enabled, the same condition
				// applyPrintSettings checks.
				if(1 == PermissionUtil.getUserRole() && AppSession.getInstance().isBranchEnabled()){
					saleData.put("BranchName", "门店："+BranchName);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}//销售项信息
			busiName = "销售订单";
		}else if("1".equals(printType)){
			clientName = "客户："+PermissionUtil.getJsonValue(this.printData,ProductKeys.CLIENT_NAME);
			orderNo = "单号:"+PermissionUtil.getJsonValue(this.printData,ProductKeys.BUSI_NO);
			orderDate = "日期: "+ StringUtils.formatDate(PermissionUtil.getJsonValue(this.printData,ProductKeys.BUSI_DATE));
			allAmt = PermissionUtil.getJsonValue(this.printData,ProductKeys.ALL_AMT);
			otherFee = PermissionUtil.getJsonValue(this.printData,ProductKeys.OTHER_FEE);
			needPayAmt = PermissionUtil.getJsonValue(this.printData,ProductKeys.SHOULD_PAY_AMT);
			realPayAmt = PermissionUtil.getJsonValue(this.printData,ProductKeys.REAL_PAY_AMT);
			isDiscountAmt = 0;
			if(printData.has(ProductKeys.IS_DISCOUNT_AMT))
				isDiscountAmt = this.printData.getInt(ProductKeys.IS_DISCOUNT_AMT);
			if(isDiscountAmt==0){
				discountRate = "折扣率: "+ PermissionUtil.getJsonValue(this.printData,ProductKeys.DISCOUNT_RATE)+"%";
			}else{
				discountRate = "折扣额: "+ PermissionUtil.getJsonValue(this.printData,ProductKeys.DISCOUNT_AMT);
			}
			AmtAfterDisc = "折后金额："+PermissionUtil.getJsonValue(this.printData,ProductKeys.AMT_AFTER_DISCOUNT);
			oprUser ="经手人："+PermissionUtil.getJsonValue(this.printData,ProductKeys.OPERATE_USER_NAME);
			accountName = "结算账户："+  PermissionUtil.getJsonValue(this.printData,ProductKeys.ACCOUNT_NAME);
			remark = "备注："+StringUtils.formatRemark(PermissionUtil.getJsonValue(this.printData,ProductKeys.REMARK));
			// When the record has no debt, the fallback further down reads the ALL_DEBT intent
			// extra.
			if(printData.has(ProductKeys.ALL_DEBT))
				allNotInvoiceAmt = PermissionUtil.getJsonValue(this.printData,ProductKeys.ALL_DEBT);
			try {
				if(printData.has(ProductKeys.SALE_TYPE)){
					saleType = this.printData.getInt(ProductKeys.SALE_TYPE);
				}
				saleItems = this.printData.getJSONArray(ProductKeys.SALE_ITEMS);
			} catch (JSONException e) {
				e.printStackTrace();
			}//销售项信息
			//分店名称
			BranchName = PermissionUtil.getJsonValue(this.printData,"BranchName");
			busiName = "销售单";
		}
		if("1".equals(printType) || "9".equals(printType)){
			String saleTypeStr = "";
			// Sale type 0, which is also the default when the key is missing, is labelled retail;
			// any other value is labelled wholesale.
			if(saleType == 0){
				saleTypeStr = "销售类型：零售";
			}else{
				saleTypeStr = "销售类型：批发";
			}
			saleData.put("SaleType",saleTypeStr);
			//开启税率后才打印税额
			if(this.openTax){
				// The amount read from BorrowKeys.TAX_AMT (held in TaxRate) is formatted as the
				// tax line.
				String  taxAmt = "折后税额: "+StringUtils.formatTaxAmount(TaxRate);
				saleData.put("TaxAmt",taxAmt);
			}
		}
		// Built for every type, but staged below only for types other than "9".
		warehouseName = "出库仓库："+PermissionUtil.formatWarehouseName(BranchName,warehouseName);
		allAmt = StringUtils.formatAmount(allAmt);
		//解析项商品
		productItems.clear();
		for (int i = 0; saleItems != null && i < saleItems.length(); i++) {
			JSONObject saleItem = null;
			try {
				saleItem = saleItems.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Copies every key of the item object so printReceipt can read ProductName, SalePrice,
			// SaleCount, SaleAmt and the rest from a plain map.
			Map<String,Object> map = new HashMap<String,Object>();
			@SuppressWarnings("unchecked")
			Iterator<String> it = saleItem.keys();
			while (it.hasNext()) {
				String key = it.next();
				try {
					map.put(key, saleItem.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			String saleCount = "";
			if("1".equals(printType) || "9".equals(printType))
				saleCount = map.get(ProductKeys.SALE_COUNT).toString();
			
			// Example: items with SaleCount "2" and "1.5" add 3.5 to totalCount.
			totalCount = StringUtils.add(StringUtils.toDouble(saleCount).doubleValue(),totalCount);
			productItems.add(map);
			
		}
		// Formatted twice, first as a decimal and then as a count, before it becomes AllCount.
		String __totalCount = StringUtils.formatDecimal(Double.valueOf(totalCount));
		__totalCount = StringUtils.formatCount(__totalCount);
		String otherFeeHead = "";
		String realPayHead = "";
		String needPayHead = "";
		String AmtAfterDiscHead = "";
		
		otherFeeHead = "其他费用："+StringUtils.formatAmount(otherFee);
		needPayHead = "应收金额：" + StringUtils.formatAmount(needPayAmt);
		// IsPay is set only by handle after a payment-status query; when the key is missing the
		// paid amount is printed.
		if (printData.has("IsPay") && !printData.getBoolean("IsPay")) {
			realPayHead = "实收金额：未支付";
		} else {
			realPayHead = "实收金额：" + StringUtils.formatAmount(realPayAmt);
		}
		AmtAfterDiscHead = "折后金额："+StringUtils.formatAmount(AmtAfterDisc);
		// Debt comes from the record first, then from the intent extra; if both are empty AllDebt
		// is not staged, so no debt line is printed.
		if(StringUtils.isNotEmpty(allNotInvoiceAmt)){
			allNotInvoiceAmt = "累计应收欠款："+StringUtils.formatAmount(allNotInvoiceAmt);
		}else if(getIntent().hasExtra(ProductKeys.ALL_DEBT)){
			allNotInvoiceAmt = "累计应收欠款："+StringUtils.formatAmount(getIntent().getStringExtra(ProductKeys.ALL_DEBT));
		}
		
		String __TaxRate = StringUtils.formatTaxAmount(TaxRate);
		
		if(!"9".equals(printType)){
			saleData.put("WarehouseName",warehouseName.trim());
		}
		printParams.put("ClientName",clientName.trim());
		printParams.put("OperateUserName",oprUser.trim());
		printParams.put("BusiNo",orderNo.trim());
		printParams.put("BusiDate",orderDate.trim());
		// Put directly and untrimmed, so it prints unless applyPrintSettings removes it.
		printParams.put("DiscountRate",discountRate);
		saleData.put("OtherFee",otherFeeHead.trim());
		printParams.put("ShouldPayAmt",needPayHead.trim());
		// Account and paid-amount lines exist only for types other than "9" and "10", so a Type
		// "9" slip has neither.
		if(!"9".equals(printType) && !"10".equals(printType)){
			saleData.put("AccountName",accountName);
			printParams.put("RealPayAmt",realPayHead.trim());
		}
		if("1".equals(printType)){
			if(StringUtils.isNotEmpty(allNotInvoiceAmt)){
				saleData.put("AllDebt",allNotInvoiceAmt);
			}
		}
		// Copied from the fields that loadSettings filled, so loadSettings has to come first.
		printParams.put("Header", this.header);//页头
		printParams.put("Footer", this.footer);//页尾
		saleData.put("Remark", remark);//备注
		printParams.put("BusiName", busiName.trim());//单据名称
		printParams.put("AllCount",__totalCount.trim());
		printParams.put("AllAmt",allAmt.trim());
		// Stored as a boolean because printReceipt reads it with getBoolean.
		printParams.put("IsOpenTax",this.openTax);
		
		// Trade number and time are kept only when non-empty; handle removes both from printData
		// unless they came from the payment-status query.
		if(printData.has("TradeNo") && StringUtils.isNotEmpty(this.printData.getString("TradeNo")))
			this.printParams.put("TradeNo",this.printData.getString("TradeNo"));
		if(printData.has("TradeTime") && StringUtils.isNotEmpty(this.printData.getString("TradeTime")))
			this.printParams.put("TradeTime",this.printData.getString("TradeTime"));
	}

	/**
	 * Writes the slip line by line through printerHelper on printThread: 32 columns for 58 mm, 48
	 * for 80 mm. Optional lines depend on which keys remain in printParams, and there are 300 ms
	 * pauses between blocks and after each item. It ends with three blank lines and finish(), so
	 * one call prints one slip and closes the screen. Other sizes print only the opening and
	 * closing blank lines.
	 */
	public void printReceipt(int size){
		String clientName = PermissionUtil.getJsonValue(printParams, "ClientName") ;//客户
		String busiNo = PermissionUtil.getJsonValue(printParams, "BusiNo");//单号
		String busiDate = PermissionUtil.getJsonValue(printParams, "BusiDate");//日期
		String allCount = PermissionUtil.getJsonValue(printParams, "AllCount");//数量
		String AllAmt = PermissionUtil.getJsonValue(printParams, "AllAmt");//商品总价
		String TaxAmt = PermissionUtil.getJsonValue(printParams, "TaxAmt");//折后税额
		String otherFee = PermissionUtil.getJsonValue(printParams, "OtherFee");//其他费用
		String shouldPayAmt = PermissionUtil.getJsonValue(printParams, "ShouldPayAmt");//应收金额
		String realpay = PermissionUtil.getJsonValue(printParams, "RealPayAmt");//实收金额
		String operateUserName = PermissionUtil.getJsonValue(printParams, "OperateUserName");//操作者
		String header = PermissionUtil.getJsonValue(printParams, "Header");//页头
		String busiName = PermissionUtil.getJsonValue(printParams, "BusiName");//单据名称
		String accountName = PermissionUtil.getJsonValue(printParams, "AccountName");//结算账户
		String footer = PermissionUtil.getJsonValue(printParams, "Footer");//页尾
		boolean openTaxRate = false;//是否开启税率
		try {
			// If IsOpenTax is missing, as it can be in template JSON, the error is logged and tax
			// columns stay off.
			openTaxRate = printParams.getBoolean("IsOpenTax");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		printerHelper.print(" "+"\n");
		
		//58mm打印
		if(size == 58){
			if(StringUtils.isNotEmpty(header)){
				// Header lines were split by loadSettings' marker replacement, and each line is
				// aligned on its own within the paper width.
				String[] arrHeader = header.split("\n");
				for (int i = 0; i < arrHeader.length; i++) {
					String h = StringUtils.align(arrHeader[i],32,false);
					printerHelper.print(h+"\n");
				}
			}
			
			printerHelper.print(StringUtils.align(busiName,32,false) + "\n");
			printerHelper.print(StringUtils.repeatLine("=",32));
			if(printParams.has("SaleType")){
				try {
					printerHelper.print(printParams.getString("SaleType")+"\n");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			if(printParams.has("WarehouseName")){
				try {
					printerHelper.print(printParams.getString("WarehouseName")+"\n");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			
			printerHelper.print(clientName+"\n");
			printerHelper.print(operateUserName+"\n");
			printerHelper.print(busiNo+"\n");
			
			if(printParams.has("BranchName")){
				try {
					if(StringUtils.isNotEmpty(printParams.getString("BranchName"))){
						String BranchName = PermissionUtil.getJsonValue(printParams, "BranchName");//所属门店
						printerHelper.print(BranchName+"\n");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// buildPrintData never sets RelatedNo, so this line appears only when template JSON
			// supplies it.
			if(printParams.has("RelatedNo")){
				try {
					printerHelper.print(printParams.getString("RelatedNo")+"\n");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			
			try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			printerHelper.print(busiDate+"\n");

			printerHelper.print(" "+"\n");
			printerHelper.print(StringUtils.repeatLine("=",32));
			printerHelper.print("商品     单价   数量 单位 "+"\n");
			
			try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			// Only the extra's presence is checked, not its value, before switching to the
			// preview's item list.
			if(getIntent().hasExtra("IsModel")){
				productItems = PrintPreviewModelActivity.printItems;
			}
			//商品项
			if(productItems != null){
				for (int i = 0; i < productItems.size(); i++) {
					Map<String,Object> map = productItems.get(i);

					// Every item must carry ProductName, SalePrice, SaleCount and SaleAmt, because
					// toString() is called on each of them without a null check.
					String productName = map.get("ProductName").toString();//商品名称
					String productForm = PermissionUtil.getMapValue(map, ("ProductForm"));
					
					String salePrice = map.get("SalePrice").toString();
					String saleCount = map.get("SaleCount").toString();
					// Items flagged IsDecimal "1" have their count reformatted as a decimal.
					if("1".equals(PermissionUtil.getMapValue(map, "IsDecimal"))){
						saleCount = StringUtils.formatDecimal(StringUtils.toDouble(saleCount));
					}
					String productUnitName = "";
					// The unit comes from ProductUnitName first, then UnitName, and is blank if
					// neither key is present.
					if(map.containsKey("ProductUnitName")){
						productUnitName = map.get("ProductUnitName").toString();
					}else if(map.containsKey("UnitName")){
						productUnitName = map.get("UnitName").toString();
					}
					
					String AmtAfterDisc = map.get("SaleAmt").toString();

					printerHelper.print(productName+"\n");
					// Price row: 7 spaces, the price in 9 columns, 1 space, the count padded to 5
					// and the unit padded to 3, giving 25 columns.
					printerHelper.print(StringUtils.padRight(" ",7) + StringUtils.align(salePrice,9,true));
					printerHelper.print(StringUtils.padRight(" ",1) + StringUtils.padRight(saleCount,5)+ StringUtils.padRight(productUnitName,3)+"\n");
					printerHelper.print("小计金额"+StringUtils.padRight(" ",13) + StringUtils.align(AmtAfterDisc,13,false) + "\n");
					// Dash separators go between items only, not after the last one.
					if(i != productItems.size()-1 ){
						printerHelper.print(StringUtils.repeatLine("-",32)) ;
					}

					try {
						Thread.sleep(300);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
			printerHelper.print(StringUtils.repeatLine("=",32)) ;
			printerHelper.print("合计"+StringUtils.padRight("",12)+StringUtils.align(StringUtils.formatCount(allCount),6,true) + StringUtils.padRight(" ",1) + StringUtils.align(AllAmt,11,false) + "\n");
			printerHelper.print(" "+"\n");
			if(printParams.has("DiscountRate")){
				try {
					printerHelper.print(printParams.getString("DiscountRate")+"\n");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}//折扣率
			// Needs both tax on and the TaxAmt key kept by the settings.
			if (openTaxRate && printParams.has("TaxAmt")) {
				printerHelper.print(TaxAmt + "\n");
			}
			if(printParams.has("OtherFee")){
				printerHelper.print(otherFee+"\n");
			}
			
			try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			if(printParams.has("AccountName")){
				printerHelper.print(accountName+"\n");
			}
			// Types "1" to "4" get a 25-dash rule above the amounts.
			if("1".equals(this.printType) || "2".equals(this.printType) || "3".equals(this.printType) || "4".equals(this.printType)){
				printerHelper.print(StringUtils.repeatLine("-", 25));
			}
			printerHelper.print(shouldPayAmt+"\n");
			// Skipped when RealPayAmt is empty or absent, which is always the case for Type "9".
			if(StringUtils.isNotEmpty(realpay))
				printerHelper.print(realpay+"\n");//实际支付
			
			if(printParams.has("AllDebt")){
				try {
					printerHelper.print(printParams.getString("AllDebt")+"\n");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}//累计应收欠款
			
			if(printParams.has("Remark")){
				try {
					printerHelper.print(printParams.getString("Remark")+"\n");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			printerHelper.print("\n");
			try {
				if(printParams.has("TradeNo")&&StringUtils.isNotEmpty(printParams.getString("TradeNo"))){
					printerHelper.print("交易流水号: "+ printParams.getString("TradeNo")+"\n");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			try {
				if(printParams.has("TradeTime")&&StringUtils.isNotEmpty(printParams.getString("TradeTime"))){
					printerHelper.print("交易时间: "+ printParams.getString("TradeTime")+"\n");
					printerHelper.print("\n");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			Date dNow = new Date( );
			// Print time is the device's current local time.
			SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String printTime = ft.format(dNow);
			printerHelper.print("打印时间: " + printTime+"\n");
			printerHelper.print(" "+"\n");
			if(StringUtils.isNotEmpty(footer)){
				String[] arrFooter = footer.split("\n");
				for (int i = 0; i < arrFooter.length; i++) {
					String h = StringUtils.align(arrFooter[i],32,false);
					printerHelper.print(h+"\n");
				}
			}
		//80mm打印
		}else if(size == 80){
			if(StringUtils.isNotEmpty(header)){
				String[] arrHeader = header.split("\n");
				for (int i = 0; i < arrHeader.length; i++) {
					String h = StringUtils.align(arrHeader[i],48,false);
					printerHelper.print(h+"\n");
				}
			}
			printerHelper.print(StringUtils.align(busiName,48,false) + "\n");
			printerHelper.print(StringUtils.repeatLine("=",48));
			
			// Type "9" uses its own header layout; other types pair two fields per line, with the
			// left one padded to 26 columns.
			if("9".equals(printType)){
				printSaleHeader(operateUserName,busiDate,busiNo);
			}else{
				if(printParams.has("SaleType")){
					try {
						String SaleType = printParams.getString("SaleType");
						printerHelper.print(StringUtils.padRight(SaleType,26));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(printParams.has("WarehouseName")){
					try {
						String WarehouseName = printParams.getString("WarehouseName");
						printerHelper.print(WarehouseName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// The newline closes the line shared by SaleType and WarehouseName, and is skipped
				// when neither was printed.
				if(printParams.has("SaleType") || printParams.has("WarehouseName")){
					printerHelper.print("\n");
				}
				
				printerHelper.print(StringUtils.padRight(clientName,26)+operateUserName+"\n");
				printerHelper.print(StringUtils.padRight(busiNo,26)+busiDate+"\n");
				if(printParams.has("RelatedNo")){
					try {
						printerHelper.print(printParams.getString("RelatedNo")+"\n");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
			
			try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			printerHelper.print(" "+"\n");
			printerHelper.print(StringUtils.repeatLine("-",48)) ;

			boolean PrintProductForm = true;//是否打印商品规格
			if(printParams.has("PrintProductForm")){
				try {
					PrintProductForm = printParams.getBoolean("PrintProductForm");//是否打印商品规格
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			// Four header variants, chosen by tax on/off and by whether the specification is
			// shown.
			if(openTaxRate){
				if(PrintProductForm){
					printerHelper.print("商品名称/规格 单价   数量   单位 税率  金额"+"\n");
				}else{
					printerHelper.print("商品名称     单价   数量   单位 税率  金额"+"\n");
				}
			}else{
				if(PrintProductForm){
					printerHelper.print("商品名称/规格 单价   数量   单位  金额"+"\n");
				}else{
					printerHelper.print("商品名称    单价   数量   单位  金额"+"\n");
				}
			}
			
			if(getIntent().hasExtra("IsModel")){
				productItems = PrintPreviewModelActivity.printItems;
			}
			//商品项
			if(productItems != null){
				for (int i = 0; i < productItems.size(); i++) {
					Map<String,Object> map = productItems.get(i);
					String productName = map.get("ProductName").toString();//商品名称
					String productForm = PermissionUtil.getMapValue(map, ("ProductForm"));
					// Example: name "Tea" with form "500g" prints as "Tea/500g" when
					// specifications are shown.
					if(StringUtils.isNotEmpty(productForm) && PrintProductForm)
						productName += "/"+productForm;
					
					String salePrice = map.get("SalePrice").toString();
					String saleCount = map.get("SaleCount").toString();
					if("1".equals(PermissionUtil.getMapValue(map, "IsDecimal"))){
						saleCount = StringUtils.formatDecimal(StringUtils.toDouble(saleCount));
					}
					String productUnitName = "";
					// Unlike the 58 mm loop, an empty ProductUnitName here falls back to UnitName.
					if(map.containsKey("ProductUnitName") && StringUtils.isNotEmpty(PermissionUtil.getMapValue(map,"ProductUnitName"))){
						productUnitName = map.get("ProductUnitName").toString();
					}else if(map.containsKey("UnitName")){
						productUnitName = map.get("UnitName").toString();
					}
					// TaxRate is required on every item in the 80 mm layout, even when the tax
					// column is not printed.
					String TaxRate = map.get("TaxRate").toString();
					// A bare rate such as "13" becomes "13%", and "13%" is left as it is.
					if(TaxRate.indexOf("%") == -1){
						TaxRate = TaxRate + "%";
					}
					String AmtAfterDisc = map.get("SaleAmt").toString();
					
					printerHelper.print(productName+"\n");
					// Item row: 10 spaces, the price in 12 columns, 1 space, the count in 6, the
					// unit in 4, an optional 6-column tax rate, and then the amount.
					printerHelper.print(StringUtils.padRight(" ",10) + StringUtils.align(salePrice,12,true) );
					printerHelper.print(StringUtils.padRight(" ",1) + StringUtils.padRight(saleCount,6)+ StringUtils.padRight(productUnitName,4) );
					if(openTaxRate){
						printerHelper.print(" "+StringUtils.padRight(TaxRate,5));
					}
					printerHelper.print(AmtAfterDisc +"\n");

					try {
						Thread.sleep(300);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
			printerHelper.print(StringUtils.repeatLine("-",48)) ;
			
			// The gap before the total amount is four columns wider when the tax column is
			// present.
			if(openTaxRate){
				printerHelper.print("合计"+StringUtils.padRight("",18)+ StringUtils.formatCount(allCount) + StringUtils.padRight("",10) + StringUtils.align(AllAmt,12,false) + "\n");
			}else{
				printerHelper.print("合计"+StringUtils.padRight("",18)+ StringUtils.formatCount(allCount) + StringUtils.padRight("",6) + StringUtils.align(AllAmt,12,false) + "\n");
			}
			printerHelper.print(" "+"\n");
			
			// Type "9" uses its own footer, without account, paid or debt lines; other types pair
			// discount with tax, other fee with amount due, and account with amount paid, each
			// left part padded to 26 columns.
			if("9".equals(printType)){
				printSaleFooter(openTaxRate,TaxAmt,otherFee,shouldPayAmt);
			}else{
				if(printParams.has("DiscountRate")){
					try {
						printerHelper.print(printParams.getString("DiscountRate")+"\n");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}//折扣率
				if(openTaxRate){
					printerHelper.print(StringUtils.padRight(TaxAmt,26)+"\n");
				}else{
					// With tax off, this newline ends the discount line that would otherwise share
					// a line with the tax amount.
					if(printParams.has("DiscountRate"))
						printerHelper.print("\n");
				}
				if(printParams.has("OtherFee")){
					printerHelper.print(StringUtils.padRight(otherFee,26));
				}
				printerHelper.print(shouldPayAmt+"\n");
				
				try {
					Thread.sleep(300);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				if(printParams.has("AccountName")){
					printerHelper.print(StringUtils.padRight(accountName,26));
				}
				// Printed with no emptiness check, unlike the 58 mm layout.
				printerHelper.print(realpay+"\n");
				
				if(printParams.has("AllDebt")){
					try {
						printerHelper.print(printParams.getString("AllDebt")+"\n");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				
				if(printParams.has("Remark")){
					try {
						printerHelper.print(printParams.getString("Remark")+"\n");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
			
			printerHelper.print("\n");
			
			try {
				if(printParams.has("TradeNo")&&StringUtils.isNotEmpty(printParams.getString("TradeNo"))){
					printerHelper.print("交易流水号: "+ printParams.getString("TradeNo")+"\n");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			try {
				if(printParams.has("TradeTime")&&StringUtils.isNotEmpty(printParams.getString("TradeTime"))){
					printerHelper.print("交易时间: "+ printParams.getString("TradeTime")+"\n");
					printerHelper.print("\n");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			Date dNow = new Date( );
			SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String printTime = ft.format(dNow);
			printerHelper.print("打印时间: " + printTime+"\n");
			printerHelper.print(" "+"\n");
			if(StringUtils.isNotEmpty(footer)){
				String[] arrFooter = footer.split("\n");
				for (int i = 0; i < arrFooter.length; i++) {
					String h = StringUtils.align(arrFooter[i],48,false);
					printerHelper.print(h+"\n");
				}
			}
		}
		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Trailing blank lines feed paper past the last text before the activity closes.
		printerHelper.print(" "+"\n");
		printerHelper.print(" "+"\n");
		printerHelper.print(" "+"\n");
		finish();
	}
	
	/**
	 * With HasData, the server settings give the header, footer and width, and "%&&*" in the
	 * titles becomes a line break. Without data, every FieldN flag defaults to "1", the header is
	 * the company name (with the branch name in brackets for role 1) and the footer is a thank-you
	 * line, plus a phone line when a contact phone exists. JSON errors pass up to onSettingLoaded.
	 */
	public void loadSettings(ServerResponse response) throws JSONException{
		JSONObject responseData = response.getJson().getJSONObject(ServerResponse.KEY_DATA);
		if(responseData.getBoolean("HasData")){
			settingData = responseData.getJSONObject("SettingData");
			String WidthType = PermissionUtil.getJsonValue(settingData, "WidthType");
			this.header = PermissionUtil.getJsonValue(settingData, "TopTitle");
			this.header = this.header.replace("%&&*", "\n");
			this.footer = PermissionUtil.getJsonValue(settingData, "BottomTitle");
			this.footer = this.footer.replace("%&&*", "\n");
			// Only "1" and "2" are recognised; any other WidthType keeps the current printSize.
			if("1".equals(WidthType)){
				this.printSize = 80;
			}else if("2".equals(WidthType)){
				this.printSize = 58;
			}
		}else{
			settingData = new JSONObject();
			settingData.put("Field1", "1");
			settingData.put("Field2", "1");
			settingData.put("Field3", "1");
			settingData.put("Field4", "1");
			settingData.put("Field5", "1");
			settingData.put("Field6", "1");
			settingData.put("Field7", "1");
			settingData.put("Field8", "1");
			settingData.put("Field9", "1");
			this.header = AppSession.getInstance().getCompanyName();
			if(1 == PermissionUtil.getUserRole()){
				this.header += "("+AppSession.getInstance().getBranchName()+")";
			}
			String phone = AppSession.getInstance().getContactPhone();
			if(StringUtils.isEmpty(phone)){
				this.footer = "谢谢惠顾！";
			}else{
				this.footer = "谢谢惠顾！\n联系电话："+phone;
			}
		}
	}

	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if(data instanceof ServerResponse){
				ServerResponse sr = (ServerResponse)data;
				// Kept for onSettingLoaded, which reads it after the timer fires.
				this.response = (ServerResponse)data;
				if(sr.getJson().getBoolean(ServerResponse.KEY_SUCCESS)){
					printing = true;
					String url = sr.getAction();

					if(BorrowInService.ACT_QUERY_SALE_BY_ID.equals(url) || "ACT_SaleOrder_QuerySaleOrderById".equals(url)){
						JSONObject responseData = sr.getJson().getJSONObject(ServerResponse.KEY_DATA);
						this.printData = responseData;
						
						boolean aliPay = getIntent().hasExtra("AccountType")&& ( getIntent().getStringExtra("AccountType").equals("1")||getIntent().getStringExtra("AccountType").equals("2"));
						if(aliPay){
							orderService.queryPayStatus(JoyinWiseApplication.salePayUrl, getIntent().getStringExtra("BusiId"));
						}else{
							// Trade details are printed only when they come from a payment-status
							// reply, so any copies in the sale record are dropped.
							this.printData.remove("TradeNo");
							this.printData.remove("TradeTime");
							buildPrintData();
							applyPrintSettings();
							checkPrinterAndPrint();
						}
					}else if ("ACT_getSettingByUserIdAndType".equals(url)) {
						// Settings are processed later on the UI thread through settingTask
						// instead of inside this call.
						settingTimer.schedule(settingTask, 100);
					}else if(MobilePayService.ACT_QUERY_PAY_STATUS.equals(url)){
						JSONObject responseData = sr.getJson().getJSONObject("Data");
						// OrderStatus -1 marks the slip unpaid; any other status copies whichever
						// trade fields are present and marks it paid.
						if(-1 == responseData.getInt("OrderStatus")){
							this.printData.put("IsPay", false);
						}else{
							if(responseData.has("TradeNo")){
								this.printData.put("TradeNo",responseData.getString("TradeNo"));
							}
							if(responseData.has("TradeTime")){
								this.printData.put("TradeTime",responseData.getString("TradeTime"));
							}
							this.printData.put("IsPay", true);
						}
						buildPrintData();
						applyPrintSettings();
						checkPrinterAndPrint();
					}
					
					
				}else{
					if(MobilePayService.ACT_QUERY_PAY_STATUS.equals(sr.getAction())){
						this.printData.put("IsPay", false);
						buildPrintData();
						applyPrintSettings();
						checkPrinterAndPrint();
					}else{
						printing = false;
						String errMsg = sr.getJson().getString(ServerResponse.KEY_MESSAGE);
						sendMessageToActivity(errMsg,MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}
	
	ServerResponse response = null;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// startPrint runs only after Bluetooth has been switched on; a refusal closes the
				// screen.
				startPrint();
			} else {
				// User did not enable Bluetooth or an error occurred
				finish();
			}
			break;
		}
	}
	
	@Override
	public void onClick(View arg0) {
        switch (arg0.getId()) {

        }
    }
	
	/**
	 * Type "9" header at 80 mm: sale type padded to 26 columns followed by the client on one line,
	 * then operator with date, then the order number, then the branch if it is non-empty.
	 * buildPrintData always sets ClientName, so the first newline is printed whenever printParams
	 * came from it.
	 */
	private void printSaleHeader(String oprUser,String busiDate,String busiNo){
		//销售类型
		if(printParams.has("SaleType")){
			try {
				String SaleType = printParams.getString("SaleType");
				printerHelper.print(StringUtils.padRight(SaleType,26));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String clientName = PermissionUtil.getJsonValue(printParams, "ClientName") ;//客户
		printerHelper.print(clientName);
		
		if(printParams.has("SaleType") || printParams.has("ClientName")){
			printerHelper.print("\n");
		}
		
		printerHelper.print(StringUtils.padRight(oprUser,26)+busiDate+"\n");
		printerHelper.print(busiNo+"\n");
		if(printParams.has("BranchName")){
			if(StringUtils.isNotEmpty(PermissionUtil.getJsonValue(printParams, "BranchName"))){
				String BranchName = PermissionUtil.getJsonValue(printParams, "BranchName");//所属门店
				printerHelper.print(BranchName+"\n");
			}
		}
	}
	
	/**
	 * Type "9" footer at 80 mm: discount padded to 26 columns, followed by tax (or a bare newline
	 * when tax is off), then other fee padded beside the amount due, then the remark; there are no
	 * account, paid or debt lines.
	 */
	private void printSaleFooter(boolean openTaxRate,String TaxAmt,String otherFee,String shouldPayAmt){
		//折扣率
		if(printParams.has("DiscountRate")){
			try {
				String discount = printParams.getString("DiscountRate");
				printerHelper.print(StringUtils.padRight(discount,26));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(openTaxRate){
			printerHelper.print(TaxAmt+"\n");
		}else{
			if(printParams.has("DiscountRate"))
				printerHelper.print("\n");
		}
		if(printParams.has("OtherFee")){
			printerHelper.print(StringUtils.padRight(otherFee,26));
		}
		printerHelper.print(shouldPayAmt+"\n");
		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		if(printParams.has("Remark")){
			try {
				printerHelper.print(printParams.getString("Remark")+"\n");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	

	/** Handles the print setting response on the UI thread, once it has been kept by handle. */
	static class SettingTask extends TimerTask {
		private final PrintImmediatelyActivity activity;

		SettingTask(PrintImmediatelyActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// TimerTask.run executes on the Timer's own thread, so the call is posted to the UI
			// thread, where onSettingLoaded may touch views.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.onSettingLoaded();
				}
			});
		}
	}

	/** Prints the preview's template data on the UI thread. */
	static class ModelTask extends TimerTask {
		private final PrintImmediatelyActivity activity;

		ModelTask(PrintImmediatelyActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Posted to the UI thread for the same reason, because onModelReady changes view
			// visibility before printing.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.onModelReady();
				}
			});
		}
	}

	/** The printer could not be reached: closes the screen after the message. */
	static class AlertCallback implements DialogInterface.OnClickListener {
		private final PrintImmediatelyActivity activity;

		AlertCallback(PrintImmediatelyActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Dismisses the dialog and then ends the activity, so no printing happens after a
			// failed connection.
			dialog.dismiss();
			activity.finish();
		}
	}

	/** Prints the receipt at the width the settings chose. */
	static class PrintRunnable implements Runnable {
		private final PrintImmediatelyActivity activity;

		PrintRunnable(PrintImmediatelyActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// printSize is read when the thread runs, so the width set by loadSettings or
			// onModelReady before start() is the one used.
			activity.printReceipt(activity.printSize);
		}
	}
}
