/*
 * Shows a print preview of one bill and then hands the bill's data to a print screen. The bill
 * type arrives as the "Type" extra and drives every step. onCreate only asks the server for that
 * type's print setting. When handle() gets the reply, loadPrintSetting picks the paper width, sets
 * the matching layout and runs initViews and initData. The bill comes either as a "PrintData" JSON
 * extra that is parsed at once, or it is fetched by "BusiId" and parsed when handle() gets the
 * detail reply; each path fills the views and two JSON objects, then applyPrintSettings shows or
 * hides optional rows and copies the shown values from extraParams into printParams, and only then
 * is the item list drawn. startPrint sends printParams, or the raw bill for sales and sale orders,
 * to a direct-IP or Bluetooth print screen.
 */
package com.obbedor.wise.seller.activity.print;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BillFields;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.adapter.LogisticsFields;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.adapter.PurchasedReturnFields;
import com.obbedor.wise.seller.adapter.ReturnFields;
import com.obbedor.wise.seller.adapter.ReturnItemKeys;
import com.obbedor.wise.seller.adapter.WriteOffItemKeys;
import com.obbedor.wise.seller.activity.clearance.ClearanceDetailActivity;
import com.obbedor.wise.seller.activity.financialmanagement.ReceiveAddActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedDetailActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedReturnDetailActivity;
import com.obbedor.wise.seller.activity.goods.buy.order.PurchasedOrderDetail;
import com.obbedor.wise.seller.activity.goods.io.in.IOInDetailActivity;
import com.obbedor.wise.seller.activity.goods.io.out.IOOutDetailActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleDetailActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnDetailActivity;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderDetail;
import com.obbedor.wise.seller.service.BillListService;
import com.obbedor.wise.seller.service.BluetoothHelper;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.BuyOrderService;
import com.obbedor.wise.seller.service.IOBusiness;
import com.obbedor.wise.seller.service.ProjectService;
import com.obbedor.wise.seller.service.SaleOrderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parse results live in fields rather than being passed along. writeOffList and writeOffItems
 * are static lists reused for write-off rows, product rows and receive/pay rows. totalQuantity
 * grows as each detail row is parsed. Because the fill and settings methods read what earlier
 * methods stored, the call order set up in initData and handle() matters.
 */
public class PrintPreviewActivity extends BaseActivity implements View.OnClickListener {
	
	private TitleBarView titleBar = null;
	/**
	 * Class name of the detail screen the bill came from, read from the "classType" extra in
	 * initData. Every parse and fill method compares it with the detail activities' class names to
	 * choose the JSON key set and labels. A name that matches none of them leaves the
	 * type-specific values empty.
	 */
	private String classType = "";
	/**
	 * Created in initData. startPrint uses it to test whether Bluetooth is on and, when it is not,
	 * to ask for it to be switched on.
	 */
	private BluetoothHelper bluetoothHelper = null;
	/**
	 * Created in onCreate for the print-setting query, and replaced by a new instance in initData
	 * before any bill detail is requested through it.
	 */
	private BorrowInService billService = null;
	/**
	 * Raw bill JSON, from the "PrintData" extra or from a server reply. startPrint returns early
	 * while it is null, and sale and sale-order prints send it unchanged.
	 */
	private JSONObject printData = null;
	/**
	 * Containers that receive one inflated row per list entry. initViews looks up either the two
	 * write-off containers (type "11") or the product container, so the others stay null unless
	 * fillPayBillHeader assigns billListTwoLayout itself.
	 */
	private LinearLayout productListLayout = null;
	private LinearLayout billListOneLayout = null;
	private LinearLayout billListTwoLayout = null;
	/**
	 * Sum of the item counts of the parsed detail lines, shown in the all-count row. It starts at
	 * 0, and parsePrintData or parseIoData adds each line's count to it before the header is
	 * filled.
	 */
	double totalQuantity = 0;
	/**
	 * Static list shared by the parse and fill methods. parseWriteOffData puts the first write-off
	 * list in it, while parsePrintData and parseIoData put one map per product line. initData
	 * replaces it with a fresh list, and each of those parse methods clears it before adding.
	 */
	public static List writeOffList = null;
	/**
	 * Static list holding either the second write-off list or, for receive and pay bills, the
	 * converted "HXList" entries. parseWriteOffData only clears it, so it must already exist when
	 * that method runs.
	 */
	public static List writeOffItems = null;
	/**
	 * Decided in parsePrintData. It gates the tax-amount row, the per-item tax-rate column and the
	 * "IsOpenTax" value sent to the printer.
	 */
	private boolean isTaxOpen = false;
	/**
	 * Values handed to the printer for every bill type except sales and sale orders. The fill
	 * methods write the values that are always printed, and applyPrintSettings adds only the
	 * optional ones whose rows are shown.
	 */
	private JSONObject printParams = null;
	/**
	 * Static flag that handle() sets true on every successful server reply and false on a failed
	 * one.
	 */
	public static boolean hasData = false;
	ActionConstants commonBusiness = null;
	/**
	 * Receipt width, either 80 or 58. It stays 80 unless loadPrintSetting reads WidthType "2". The
	 * layout choice, the product-form suffix, the tax column and the item row shape all depend on
	 * it.
	 */
	int paperWidth = 80;
	/**
	 * Read from the "IsIO" extra inside setPreviewLayout, and only for non-write-off bills.
	 * initData uses it to choose the stock-bill parser, and it is forwarded with every print
	 * request.
	 */
	boolean isIO = false;	//是否是出入库单
	// 单据类型：1 销售单，2 销售退货单，3 进货单，4 进货退货单，5 入库单，6 出库单，7 收款单，8 付款单，9 销售订单，10 进货订单，11 核销单
	private String busiType = "1";
	/**
	 * Either the server's SettingData object or the all-"1" defaults built in loadPrintSetting.
	 * Its FieldN entries mean different rows for different bill types, as mapped in
	 * applyPrintSettings.
	 */
	JSONObject printSetting = null;
	/**
	 * The fill methods stage optional values here, and applyPrintSettings copies a value into
	 * printParams only when its row is shown, so a hidden row is also left off the printout.
	 */
	JSONObject extraParams = new JSONObject(); // 额外用于打印的参数
	/**
	 * Header and footer text. They come either from the setting, with its "%&&*" markers already
	 * turned into line breaks, or from the company-name and thank-you defaults.
	 */
	String headerText = "";
	String footerText = "";
	/**
	 * Whether product names get a "/form" suffix on 80-wide paper. applyPrintSettings sets it, so
	 * it has to run before fillProductList or fillIoProductList.
	 */
	private boolean printProductForm = true;
	
	/**
	 * No content view is set here. The method only stores the bill type and requests that type's
	 * print setting; layout and data setup wait for the reply in handle(). If building the request
	 * throws a JSONException, the exception is printed and the screen stays without a layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		billService = new BorrowInService(this);
		// The bill type must be known before the setting query, because the query is made per
		// type.
		busiType = getIntent().getStringExtra("Type");
		try {
			billService.queryPrintSetting(busiType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Reads the clicked view's id but acts on nothing. The title bar's print button goes through
	 * PrintClickListener instead.
	 */
	@Override
	public void onClick(View view) {
		view.getId();
	}
	
	/**
	 * Starts the server query for the bill whose id came as "BusiId", choosing the service and
	 * call by classType. The reply arrives in handle(), which runs the same parse steps that
	 * initData uses for a "PrintData" extra. A classType that matches no detail screen sends no
	 * request, and the preview stays empty.
	 */
	private void loadBillDetail(String billId){
		try {
			if(classType.equals(SaleOrderDetail.class.getName()))
				new SaleOrderService(PrintPreviewActivity.this).querySaleOrder(billId,"","1");
			else if(classType.equals(SaleDetailActivity.class.getName()))
				billService.querySaleDetail(billId,"","1");
			else if(classType.equals(SaleReturnDetailActivity.class.getName()))
				billService.querySaleReturnDetail(billId);
			else if(classType.equals(PurchasedOrderDetail.class.getName()))
				new BuyOrderService(PrintPreviewActivity.this).queryBuyOrder(billId,"");
			else if(classType.equals(PurchasedDetailActivity.class.getName()))
				billService.queryBuyDetail(billId,"");
			else if(classType.equals(PurchasedReturnDetailActivity.class.getName()))
				billService.queryBuyReturnDetail(billId);
			else if(classType.equals(IOInDetailActivity.class.getName()))
				new IOBusiness(PrintPreviewActivity.this).queryIOIn("1",billId);
			else if(classType.equals(IOOutDetailActivity.class.getName()))
				new IOBusiness(PrintPreviewActivity.this).queryIOOut("1",billId);
			else if(classType.equals(ReceiveAddActivity.class.getName())){
				ProjectService pb = new ProjectService(this);
				try {
					// Receive bills (type "7") pass "1" as the second argument, and every other
					// type passes "2".
					pb.queryReceivePayDetail(billId, "7".equals(busiType)?"1":"2");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(classType.equals(ClearanceDetailActivity.class.getName())){
				// parseWriteOffData clears writeOffItems when the reply arrives, and initData has
				// not created that list on this path, so an empty list is set before the query
				// goes out.
				writeOffItems = new ArrayList();
				BillListService bls = new BillListService(this);
				bls.queryWriteOffDetail(billId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
	
	// 初始化布局
	private void initViews() {
		// This must run after setPreviewLayout, because the lookups search whichever layout was
		// just set.
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		// Write-off bills have two bill-list containers, and every other type has one product
		// list. Whichever fields are not looked up stay null.
		if ("11".equals(busiType)) {
			billListOneLayout = (LinearLayout) findViewById(R.id.bill_list_one);
			billListTwoLayout = (LinearLayout) findViewById(R.id.bill_list_two);
		} else
			productListLayout = (LinearLayout) findViewById(R.id.product_List);
	}

	/**
	 * 载入进来之后，需要先加载打印设置，加载完成后，需要更新布局，才能初始化数据
	 * 
	 */
	private void initData() {
		// Runs once, from loadPrintSetting, after the layout is in place. The parse methods call
		// findViewById on that layout.
		titleBar.setTitle("打印预览");
		// The print button calls startPrint through PrintClickListener.
		titleBar.setRightFirstButton(R.drawable.print, new PrintClickListener(this), "打印");

		// classType has to be read before any parse runs, because every parse and fill method
		// branches on it.
		classType = getIntent().getStringExtra("classType");
		bluetoothHelper = new BluetoothHelper(this);
		billService = new BorrowInService(this);
		commonBusiness = new ActionConstants(PrintPreviewActivity.this);
		// A fresh list for each setup; the parse methods fill it.
		writeOffList = new ArrayList();
		printParams = new JSONObject();
		// With a "PrintData" extra the bill is parsed right away. Otherwise a "BusiId" extra
		// triggers a server query, and handle() repeats the parse, settings and fill steps on the
		// reply. With neither extra nothing is filled.
		if(getIntent().hasExtra("PrintData")){
			String printDataStr = getIntent().getStringExtra("PrintData");
			LogUtil.info("1111","打印预览接受到的打印数据:"+printDataStr);
			try {
				printData = new JSONObject(printDataStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Write-off bills skip applyPrintSettings; their two lists are parsed and drawn
			// directly.
			if ("11".equals(busiType)) {
				writeOffItems = new ArrayList();
				try {
					parseWriteOffData();
					fillWriteOffList();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// 解析数据
				if(isIO){
					parseIoData();
				} else if (getIntent().hasExtra("IsPay")) {
					parseReceivePayData();
				} else
					parsePrintData();

				// 应用打印设置
				try {
					// Settings come after parsing because they read the extraParams that the fill
					// methods wrote. They come before the lists because they set printProductForm.
					applyPrintSettings();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Receive and pay bills have no product list; fillPayBillHeader has already drawn
				// their rows.
				if(isIO){
					fillIoProductList();
				} else if (!getIntent().hasExtra("IsPay"))
					fillProductList();
			}
		} else if(getIntent().hasExtra("BusiId"))//通过单据id获取打印数据
			loadBillDetail(getIntent().getStringExtra("BusiId"));
	}

	/**
	 * Picks the layout from the bill type and paper width, so it must run after loadPrintSetting
	 * has set paperWidth.
	 */
	private void setPreviewLayout() {
		if ("11".equals(busiType)) {
			setContentView(R.layout.print_preview_writeoff);
		} else {
			// isIO is read only on this branch, so write-off bills keep the default false.
			isIO = getIntent().getBooleanExtra("IsIO", false);
			// Stock-in and stock-out bills (5 and 6) use one layout for both paper widths.
			if("5".equals(busiType) || "6".equals(busiType)){
				setContentView(R.layout.print_preview_io_warehouse);
			} else if (80 == paperWidth) {
				if("9".equals(busiType)){
					setContentView(R.layout.print_preview_sale_order);
					// showBranchName needs the sale-order layout's views, so it is called right
					// after that layout is set.
					showBranchName();
				}else if("1".equals(busiType)){
					setContentView(R.layout.print_preview_sale);
				} else if ("2".equals(busiType)) {
					setContentView(R.layout.print_preview_sale_return);
				} else if ("10".equals(busiType)) {
					setContentView(R.layout.print_preview_buy_order);
				} else if ("3".equals(busiType)) {
					setContentView(R.layout.print_preview_buy);
				} else if ("4".equals(busiType)) {
					setContentView(R.layout.print_preview_buy_return);
				} else if ("7".equals(busiType) || "8".equals(busiType)) {
					setContentView(R.layout.print_preview_receive);
				} 
			} else if (58 == paperWidth) {
				// On 58-wide paper, receive and pay bills get their own layout, and every other
				// type shares one model layout plus the headquarters line.
				if("7".equals(busiType) || "8".equals(busiType))
					setContentView(R.layout.print_preview_receive_pay_58);
				else{
					setContentView(R.layout.print_preview_model58);
					showBranchName();
				}
					
				// Sale, sale return, purchase and purchase return bills also show the bottom line
				// on the 58 layout.
				if ("1".equals(busiType) || "2".equals(busiType) || "3".equals(busiType) || "4".equals(busiType))
					findViewById(R.id.line_bottom).setVisibility(View.VISIBLE);
			}
		}
	}

	// 加载打印设置
	public void loadPrintSetting(ServerResponse serverResponse) throws JSONException {
		// Reached from handle() when the setting reply succeeds. It is the only caller of
		// setPreviewLayout, initViews and initData, so the preview is built only after this reply.
		JSONObject data = serverResponse.getData().getJSONObject(ServerResponse.KEY_DATA);
		// A saved setting supplies the width and texts. Without one, the else branch builds
		// defaults that show every optional row.
		if (data.getBoolean("HasData")) {
			printSetting = data.getJSONObject("SettingData");
			// WidthType:布局类型 1：80小票 2: 58小票
			String field0 = PermissionUtil.getJsonValue(printSetting, "WidthType");
			// TopTitle:顶部标题
			headerText = PermissionUtil.getJsonValue(printSetting, "TopTitle");
			// Every "%&&*" becomes a line break; for example "Shop%&&*Tel 123" prints as the two
			// lines "Shop" and "Tel 123".
			headerText = headerText.replace("%&&*", "\n");
			footerText = PermissionUtil.getJsonValue(printSetting, "BottomTitle");
			footerText = footerText.replace("%&&*", "\n");
			
			// WidthType "1" gives 80 and "2" gives 58. Any other value keeps the current width,
			// which is 80 by default; for example "3" leaves it at 80.
			if ("1".equals(field0))
				paperWidth = 80;
			else if ("2".equals(field0))
				paperWidth = 58;
		}else {
			// Every FieldN is "1" here, so applyPrintSettings shows every optional row and the
			// product-form column for any bill type.
			printSetting = new JSONObject();
			printSetting.put("Field1", "1");
			printSetting.put("Field2", "1");
			printSetting.put("Field3", "1");
			printSetting.put("Field4", "1");
			printSetting.put("Field5", "1");
			printSetting.put("Field6", "1");
			printSetting.put("Field7", "1");
			printSetting.put("Field8", "1");
			printSetting.put("Field9", "1");
			// For branch type 1 the branch name is appended in brackets, so company "A" with
			// branch "B" gives the header "A(B)".
			headerText = AppSession.getInstance().getCompanyName();
			if(PermissionUtil.getBranchType()==1)
				headerText +="("+ AppSession.getInstance().getBranchName()+")";
			// The footer is the thank-you line, with a second line holding the contact phone when
			// the session has one.
			String phoneNum = AppSession.getInstance().getContactPhone();
			if(StringUtils.isEmpty(phoneNum))
				footerText = "谢谢惠顾！";
			else
				footerText = "谢谢惠顾！\n联系电话：" + phoneNum;
		}
		// The layout must be set before views are looked up, and views must be looked up before
		// initData fills them.
		setPreviewLayout();
		initViews();
		initData();
	}

	// 解析核销数据
	public void parseWriteOffData() throws JSONException {
		// Reads a write-off bill from printData. Each entry of the first and second lists is
		// copied into a map in writeOffList or writeOffItems, keeping the bill number, type text,
		// amount to write off and amount written off now. getString throws on any missing key,
		// which ends the whole parse at that point.
		JSONObject bill = printData;
		String amount = bill.getString("saleamt");
		String no1 = bill.getString(BillFields.BILL_NO);
		no1 = "单号:" + no1;
		String no2 = bill.getString(BillFields.BUSI_TYPE);
		no2 = "业务类型:" + no2;
		String contact1 = "";
		String contact2 = "";
		// Client and supplier stay empty strings when their names are empty, and
		// fillSettlementHeader then hides their rows.
		if (StringUtils.isNotEmpty(bill.getString(BillFields.CLIENT_NAME)))
			contact1 = "客户:" + bill.getString(BillFields.CLIENT_NAME);
		if (StringUtils.isNotEmpty(bill.getString(BillFields.SUPPLIER_NAME)))
			contact2 = "供应商:" + bill.getString(BillFields.SUPPLIER_NAME);
		String billType = bill.getString(BillFields.BILL_TYPE);
		JSONArray writeOff = bill.getJSONArray(BillFields.FIRST_LIST);
		JSONArray writeOff2 = bill.getJSONArray(BillFields.SECOND_LIST);
		String no4 = bill.getString(BillFields.BUSI_DATE);
		String no5 = bill.getString(BillFields.OPERATOR_NAME);
		no5 = "经手人: " + no5;
		String no3 = bill.getString(BillFields.BRANCH_NAME);
		no3 = "门店: " + no3;
		no4 = "日期: " + no4;
		// Both lists are cleared rather than replaced, so both must exist before this runs.
		writeOffList.clear();
		JSONObject wo = null;
		int length1 = writeOff.length();
		for (int i = 0; i < length1; i++) {
			// A new map per entry, so the two lists never share a row object.
			Map params = new HashMap();
			wo = writeOff.getJSONObject(i);
			String billno = wo.getString(WriteOffItemKeys.BILL_NO);
			String bustype = wo.getString(WriteOffItemKeys.BUSI_TYPE_STR);
			String needwoamt = wo.getString(WriteOffItemKeys.WO_AMT);
			String nowoamt = wo.getString(WriteOffItemKeys.NOW_WO_AMT);
			params.put(WriteOffItemKeys.BILL_NO, billno);
			params.put(WriteOffItemKeys.BUSI_TYPE_STR, bustype);
			params.put(WriteOffItemKeys.WO_AMT, needwoamt);
			params.put(WriteOffItemKeys.NOW_WO_AMT, nowoamt);
			writeOffList.add(params);
		}
		writeOffItems.clear();
		int length2 = writeOff2.length();
		for (int i = 0; i < length2; i++) {
			Map params = new HashMap();
			wo = writeOff2.getJSONObject(i);
			String billno = wo.getString(WriteOffItemKeys.BILL_NO);
			String bustype = wo.getString(WriteOffItemKeys.BUSI_TYPE_STR);
			String needwoamt = wo.getString(WriteOffItemKeys.WO_AMT);
			String nowoamt = wo.getString(WriteOffItemKeys.NOW_WO_AMT);
			params.put(WriteOffItemKeys.BILL_NO, billno);
			params.put(WriteOffItemKeys.BUSI_TYPE_STR, bustype);
			params.put(WriteOffItemKeys.WO_AMT, needwoamt);
			params.put(WriteOffItemKeys.NOW_WO_AMT, nowoamt);
			writeOffItems.add(params);
		}
		// The header is filled here, but the list rows themselves are drawn afterwards by
		// fillWriteOffList.
		fillSettlementHeader("核销单", contact1, contact2, no1, no4, no5, amount, billType, no2, no3);
	}
	
	/**
	 * 处理结算类单据头部公共信息
	 * 
	 * @throws JSONException
	 */
	private void fillSettlementHeader(String billname, String contact1, String contact2, String no1, String no4, String no5, String amount, String billType, String no2, String no3)
			throws JSONException {
		// Fills the write-off header views and writes the same values into printParams. The single
		// amount is shown as the total of both lists.
		TextView totalAmt_1 = (TextView) findViewById(R.id.all_amt_one);
		TextView totalAmt_2 = (TextView) findViewById(R.id.all_amt_two);
		totalAmt_1.setText(amount);
		totalAmt_2.setText(amount);
		TextView header = (TextView) findViewById(R.id.header);
		TextView busiName = (TextView) findViewById(R.id.busi_name);
		TextView client = (TextView) findViewById(R.id.client);
		TextView supplier = (TextView) findViewById(R.id.supplier);
		TextView busiNo = (TextView) findViewById(R.id.busi_no);
		TextView busiDate = (TextView) findViewById(R.id.busi_date);
		TextView opUserName = (TextView) findViewById(R.id.operate_user);
		TextView footer = (TextView) findViewById(R.id.footer);

		// This local TextView hides the busiType field within this method.
		TextView busiType = (TextView) findViewById(R.id.busiType);
		busiType.setText(no2);
		String one = "应收单据";
		String two = "应付单据";
		// Bill type "1" labels the lists as advance received and receivable, and "2" as advance
		// paid and payable. Any other type keeps receivable and payable.
		if ("1".equals(billType)) {
			one = "预收单据";
			two = "应收单据";
		} else if ("2".equals(billType)) {
			one = "预付单据";
			two = "应付单据";
		}
		TextView tv_bill_one_tip = (TextView) findViewById(R.id.tv_bill_one_tip);
		tv_bill_one_tip.setText(one);
		TextView tv_bill_two_tip = (TextView) findViewById(R.id.tv_bill_two_tip);
		tv_bill_two_tip.setText(two);

		// 显示页头
		if (StringUtils.isEmpty(headerText))
			header.setVisibility(View.GONE);
		else {
			// Only a non-empty header is shown and sent; with an empty header no "Header" key is
			// put at all.
			header.setVisibility(View.VISIBLE);
			header.setText(headerText);
			printParams.put("Header", headerText);
		}
		footer.setText(footerText);
		printParams.put("Footer", footerText);
		busiName.setText(billname);
		// Each contact row is shown only when its labelled text is non-empty, which happens only
		// when parseWriteOffData found a name.
		if (StringUtils.isNotEmpty(contact1)) {
			client.setText(contact1);
			findViewById(R.id.ll_client).setVisibility(View.VISIBLE);
		} else
			findViewById(R.id.ll_client).setVisibility(View.GONE);
		if (StringUtils.isNotEmpty(contact2)) {
			supplier.setText(contact2);
			findViewById(R.id.ll_supplier).setVisibility(View.VISIBLE);
		} else
			findViewById(R.id.ll_supplier).setVisibility(View.GONE);
		// 显示门店信息
		if (PermissionUtil.getBranchType() == 1) {
			// The store row is made visible only for branch type 1, yet BranchName is put into
			// printParams below in every case.
			findViewById(R.id.ll_branch).setVisibility(View.VISIBLE);
			TextView branch = (TextView) findViewById(R.id.branch);
			branch.setText(no3);
		}
		busiNo.setText(no1);
		busiDate.setText(no4);
		opUserName.setText(no5);

		// The labelled strings are trimmed before sending, while the amount, type text and branch
		// text are sent as they are.
		printParams.put("BusiName", billname.trim());
		printParams.put("ClientName", contact1.trim());
		printParams.put("SupplierName", contact2.trim());
		printParams.put("BusiNo", no1.trim());
		printParams.put("BusiDate", no4.trim());
		printParams.put("WoTotalAmt", amount);
		printParams.put("BusiTypeStr", no2);
		printParams.put("BusiType", billType);
		printParams.put("OperateUserName", no5.trim());
		printParams.put("BranchName", no3);
	}

	// 解析收付款单信息
	public void parseReceivePayData() {
		// Reads a receive or pay bill from printData through getJsonValue and builds the labelled
		// lines. Each "HXList" entry becomes a map of formatted amounts plus its detailtype, and
		// fillPayBillHeader then draws the result. In the fetched-bill path, handle() has already
		// copied the server's field names onto the keys read here.
		String contact = PermissionUtil.getJsonValue(printData, "Name");
		String opUserName = PermissionUtil.getJsonValue(printData, "BusiUser");
		String no1 = PermissionUtil.getJsonValue(printData, "BillNO");
		no1 = "单号: " + no1;
		// The plain bill number is kept apart from the labelled one and is sent as BusiNoStr.
		String no1_1 = PermissionUtil.getJsonValue(printData, "BillNO");
		String no1_2 = PermissionUtil.getJsonValue(printData, "BillId");
		String no2 = PermissionUtil.getJsonValue(printData, "BusiDate");
		no2 = "日期：" + StringUtils.formatDate(no2);
		String favAmt = PermissionUtil.getJsonValue(printData, "FavAmt");
		favAmt = "优惠：" + StringUtils.formatAmount(favAmt);
		
		String cur_amt = StringUtils.formatAmount(PermissionUtil.getJsonValue(printData, "CurAmt"));
		String remark = PermissionUtil.getJsonValue(printData, "Remark");
		remark = StringUtils.nullToEmpty(remark);
		remark = "备注：" + remark;
		String account = PermissionUtil.getJsonValue(printData, "AccountName");
		account = "结算账户：" + account;
		String branchName = PermissionUtil.getJsonValue(printData, "BranchName");
		branchName = "门店：" + branchName;
		String billname = "";
		String contact1 = "";
		String cur_amt2 = "";
		// A true "IsPay" gives a pay bill with a supplier and the amount actually paid. Otherwise
		// it is a receive bill with a client and the amount actually received.
		if (getIntent().getBooleanExtra("IsPay", false)) {
			billname = "付款单";
			contact1 = "供应商:" + contact;
			cur_amt2 = "本次实付：" + cur_amt;
		} else {
			billname = "收款单";
			contact1 = "客户:" + contact;
			cur_amt2 = "本次实收：" + cur_amt;
		}

		try {
			JSONArray hxList = printData.getJSONArray("HXList");
			// writeOffItems is replaced rather than cleared, so this path needs no earlier setup
			// of the list.
			writeOffItems = new ArrayList();
			int length = hxList.length();
			for (int i = 0; i < length; i++) {
				Map params = new HashMap();
				JSONObject wo = hxList.getJSONObject(i);
				// An empty bill number is shown as "无".
				params.put(WriteOffItemKeys.BILL_NO, StringUtils.isEmpty(wo.getString(WriteOffItemKeys.BILL_NO)) ? "无" : wo.getString(WriteOffItemKeys.BILL_NO));
				params.put(WriteOffItemKeys.BUSI_TYPE_STR, wo.getString(WriteOffItemKeys.BUSI_TYPE_STR));
				// Amounts are read with getDouble and formatted by formatDecimal; getDouble throws
				// on a missing or non-numeric value and ends the parse.
				params.put(WriteOffItemKeys.WO_AMT, StringUtils.formatDecimal(Double.valueOf(wo.getDouble(WriteOffItemKeys.WO_AMT))));
				params.put(WriteOffItemKeys.NOW_WO_AMT, StringUtils.formatDecimal(Double.valueOf(wo.getDouble(WriteOffItemKeys.NOW_WO_AMT))));
				params.put(WriteOffItemKeys.LEFT_AMT, StringUtils.formatDecimal(Double.valueOf(wo.getDouble(WriteOffItemKeys.LEFT_AMT))));
				params.put(WriteOffItemKeys.TOTAL_WO_AMT, StringUtils.formatDecimal(Double.valueOf(wo.getDouble(WriteOffItemKeys.TOTAL_WO_AMT))));
				// detailtype is stored as an Integer; fillPayBillHeader casts it back and treats 2
				// as a list row.
				params.put("detailtype", wo.getInt("detailtype"));
				writeOffItems.add(params);
			}
			fillPayBillHeader(billname, contact1, opUserName, no1_2, no1, no1_1, no2, favAmt, cur_amt2, remark, account, branchName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 显示核销列表（单据信息）
	private void fillWriteOffList() throws JSONException {
		// Sets the two list titles from the bill type, then draws one row per map, from
		// writeOffList into the first container and from writeOffItems into the second.
		String billTypeStr1 = "";
		String billTypeStr2 = "";
		String billType = printData.getString(BillFields.BILL_TYPE);
		// Title one follows the bill type: "1" uses the received title, "2" the paid title, and
		// anything else the debt title. Title two is always the debt title.
		if ("1".equals(billType)) {
			billTypeStr1 = "原单收款";
		} else if ("2".equals(billType)) {
			billTypeStr1 = "原单付款";
		} else {
			billTypeStr1 = "原单欠款";
		}
		billTypeStr2 = "原单欠款";
		((TextView) findViewById(R.id.tv_list_title_one)).setText(billTypeStr1);
		((TextView) findViewById(R.id.tv_list_title_two)).setText(billTypeStr2);

		// Null lists are skipped, and empty lists add no rows.
		if (writeOffList != null)
			for (int i = 0; i < writeOffList.size(); i++) {
				Map params = (Map) writeOffList.get(i);
				View item = getLayoutInflater().inflate(R.layout.print_writeoff_item, null);
				String billno = params.get(WriteOffItemKeys.BILL_NO).toString();
				String busitype = params.get(WriteOffItemKeys.BUSI_TYPE_STR).toString();
				String wo_amt = params.get(WriteOffItemKeys.WO_AMT).toString();
				String nowoamt = params.get(WriteOffItemKeys.NOW_WO_AMT).toString();
				TextView tv_billno = (TextView) item.findViewById(R.id.billNo);
				TextView tv_busitype = (TextView) item.findViewById(R.id.busitypestr);
				TextView tv_wo_amt = (TextView) item.findViewById(R.id.woamt);
				TextView tv_nowoamt = (TextView) item.findViewById(R.id.thiswoamt);
				tv_billno.setText(billno);
				tv_busitype.setText(busitype);
				tv_wo_amt.setText(wo_amt);
				tv_nowoamt.setText(nowoamt);
				billListOneLayout.addView(item);
			}
		// Second-list rows use the same item layout and keys as the first list.
		if (writeOffItems != null)
			for (int i = 0; i < writeOffItems.size(); i++) {
				Map params = (Map) writeOffItems.get(i);
				View item = getLayoutInflater().inflate(R.layout.print_writeoff_item, null);
				String billno = params.get(WriteOffItemKeys.BILL_NO).toString();
				String busitype = params.get(WriteOffItemKeys.BUSI_TYPE_STR).toString();
				String wo_amt = params.get(WriteOffItemKeys.WO_AMT).toString();
				String nowoamt = params.get(WriteOffItemKeys.NOW_WO_AMT).toString();
				TextView tv_billno = (TextView) item.findViewById(R.id.billNo);
				TextView tv_busitype = (TextView) item.findViewById(R.id.busitypestr);
				TextView tv_wo_amt = (TextView) item.findViewById(R.id.woamt);
				TextView tv_nowoamt = (TextView) item.findViewById(R.id.thiswoamt);
				tv_billno.setText(billno);
				tv_busitype.setText(busitype);
				tv_wo_amt.setText(wo_amt);
				tv_nowoamt.setText(nowoamt);
				billListTwoLayout.addView(item);
			}
	}

	// 处理收付款单公共信息
	private void fillPayBillHeader(String billname, String contact1, String opUserName, String no1_2, String no1, String no1_1, String no2, String favAmt, String cur_amt2, String remark,
								   String account, String branchName) throws JSONException {
		// Fills the receive/pay header and puts the values that are always printed into
		// printParams. The optional discount, account and remark go into extraParams, where
		// applyPrintSettings decides on them.
		TextView header = (TextView) findViewById(R.id.header);
		TextView busiName = (TextView) findViewById(R.id.busi_name);
		TextView client = (TextView) findViewById(R.id.contact);
		TextView opUser = (TextView) findViewById(R.id.operate_user);
		TextView busiNo = (TextView) findViewById(R.id.busi_no);
		TextView busiDate = (TextView) findViewById(R.id.busi_date);
		TextView curAmt = (TextView) findViewById(R.id.cur_amt);
		TextView favAmt_textview = (TextView) findViewById(R.id.FavAmt);
		TextView account_textview = (TextView) findViewById(R.id.account);
		TextView remark_textview = (TextView) findViewById(R.id.remark);
		TextView footer = (TextView) findViewById(R.id.footer);

		// 显示页头
		if (StringUtils.isEmpty(headerText))
			header.setVisibility(View.GONE);
		else {
			header.setVisibility(View.VISIBLE);
			header.setText(headerText);
			printParams.put("Header", headerText);
		}
		footer.setText(footerText);
		printParams.put("Footer", footerText);
		remark_textview.setText(remark);
		busiName.setText(billname);
		client.setText(contact1);
		// The operator name arrives without a label, so the label is added only on screen and the
		// bare name is sent.
		opUser.setText("经手人：" + opUserName);
		busiNo.setText(no1);
		busiDate.setText(no2);
		curAmt.setText(cur_amt2);
		favAmt_textview.setText(favAmt);
		account_textview.setText(account);

		printParams.put("BusiName", billname.trim());
		printParams.put("ClientName", contact1.trim());
		printParams.put("OperateUserName", opUserName.trim());
		printParams.put("BusiNo", no1.trim());
		printParams.put("BusiNoStr", no1_1.trim());
		printParams.put("BusiDate", no2.trim());
		printParams.put("CurAmt", cur_amt2);
		printParams.put("BusiId", no1_2);

		// Staged, not sent: these three are printed only if applyPrintSettings shows their rows.
		extraParams.put("FavAmt", favAmt);
		extraParams.put("AccountName", account);
		extraParams.put("Remark", remark);
		// The store row and BranchName are added only for branch type 1.
		if (PermissionUtil.getBranchType() == 1) {
			findViewById(R.id.branch).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.branch)).setText(branchName);
			printParams.put("BranchName", branchName);
		}

		// The write-off section appears only when HXList had entries. Its container is looked up
		// here because initViews does not assign it for these bill types.
		if (writeOffItems != null && writeOffItems.size() > 0) {
			findViewById(R.id.tv_line_under_hx).setVisibility(View.VISIBLE);
			billListTwoLayout = (LinearLayout) findViewById(R.id.ll_bill);
			billListTwoLayout.setVisibility(View.VISIBLE);

			for (int i = 0; i < writeOffItems.size(); i++) {
				Map params = (Map) writeOffItems.get(i);
				// Entries with detailtype 2 become rows showing the bill, its type, the amount to
				// write off and the amount written off now. Any other entry fills the two summary
				// lines and their "HX" and "YSYF" print keys, and a later such entry overwrites an
				// earlier one.
				if (((Integer) params.get("detailtype")).intValue() == 2) {
					View item = getLayoutInflater().inflate(R.layout.print_writeoff_item, null);
					String billno = params.get(WriteOffItemKeys.BILL_NO).toString();
					String busitype = params.get(WriteOffItemKeys.BUSI_TYPE_STR).toString();
					String needhxamt = params.get(WriteOffItemKeys.WO_AMT).toString();
					String nowoamt = params.get(WriteOffItemKeys.NOW_WO_AMT).toString();
					TextView tv_billno = (TextView) item.findViewById(R.id.billNo);
					TextView tv_busitype = (TextView) item.findViewById(R.id.busitypestr);
					TextView tv_wo_amt = (TextView) item.findViewById(R.id.woamt);
					TextView tv_nowoamt = (TextView) item.findViewById(R.id.thiswoamt);
					tv_billno.setText(billno);
					tv_busitype.setText(busitype);
					tv_wo_amt.setText(needhxamt);
					tv_nowoamt.setText(nowoamt);
					billListTwoLayout.addView(item);
				} else {
					findViewById(R.id.ll_hx_info).setVisibility(View.VISIBLE);
					// The summary amount is read from TOTAL_WO_AMT, while the advance amount below
					// is read from the literal key "nowoamt".
					String hx_str = "合计核销：" + StringUtils.formatMoney(params.get(WriteOffItemKeys.TOTAL_WO_AMT).toString());
					LogUtil.debug("nowoamtnowoamt",params.get("nowoamt").toString());
					// Pay bills ("8") label the advance as paid, and every other type labels it as
					// received.
					String amt_str = ("8".equals(busiType)?"本次预付：":"本次预收：") + StringUtils.formatMoney(params.get("nowoamt").toString());
					LogUtil.debug("nowoamtnowoamt",amt_str);
					((TextView) findViewById(R.id.tv_hx)).setText(hx_str);
					((TextView) findViewById(R.id.tv_yf)).setText(amt_str);

					printParams.put("HX", hx_str);
					printParams.put("YSYF", amt_str);
				}
			}
		}
	}

	/**
	 * Fills the stock-in or stock-out header. totalQuantity must already hold the summed counts,
	 * and parseIoData adds them before calling here.
	 */
	private void fillStockBillHeader(String billname, String contact1, String busiId, String no1, String no1_1, String relatedNoStr, String warehouseStr, String no3, String no2, String logisticsNo,
									 String logisticsFee, String logisticsAccount, String logisticsName, String remark) throws JSONException {
		TextView header = (TextView) findViewById(R.id.header);
		TextView busiName = (TextView) findViewById(R.id.busi_name);
		TextView client = (TextView) findViewById(R.id.contact);
		TextView busiNo = (TextView) findViewById(R.id.busi_no);
		TextView relatedNo = (TextView)findViewById(R.id.related_no);
		TextView warehouseTV = (TextView)findViewById(R.id.warehouse);
		TextView busiDate = (TextView) findViewById(R.id.busi_date);
		TextView opUserName = (TextView) findViewById(R.id.operate_user);
		TextView totalCount = (TextView) findViewById(R.id.count_label);
		TextView allCount = (TextView) findViewById(R.id.all_count);
		TextView remark_textview = (TextView) findViewById(R.id.remark);
		TextView footer = (TextView) findViewById(R.id.footer);

		// The logistics block is shown and filled for stock-out bills and hidden for stock-in
		// bills.
		if(classType.equals(IOOutDetailActivity.class.getName())){
			findViewById(R.id.logistics_info).setVisibility(View.VISIBLE);
			TextView wlNameTv = (TextView)findViewById(R.id.logistics_company);
			TextView wlNoTv = (TextView)findViewById(R.id.logistics_busi_no);
			TextView wlAccountTv = (TextView)findViewById(R.id.logistics_account);
			TextView wlFeeTv = (TextView)findViewById(R.id.logistics_amt);
			wlFeeTv.setText(logisticsFee);
			wlAccountTv.setText(logisticsAccount);
			wlNameTv.setText(logisticsName);
			wlNoTv.setText(logisticsNo);
		}else if(classType.equals(IOInDetailActivity.class.getName())){
			findViewById(R.id.logistics_info).setVisibility(View.GONE);
		}

		// 显示页头
		if (StringUtils.isEmpty(headerText))
			header.setVisibility(View.GONE);
		else {
			header.setVisibility(View.VISIBLE);
			header.setText(headerText);
			printParams.put("Header", headerText);
		}
		footer.setText(footerText);
		printParams.put("Footer", footerText);
		remark_textview.setText(remark);
		extraParams.put("Remark", remark);

		busiName.setText(billname);
		// The contact line is hidden when the labelled contact is empty, which parseIoData leaves
		// so when the bill has no contact name.
		if(StringUtils.isNotEmpty(contact1)){
			client.setText(contact1);
			client.setVisibility(View.VISIBLE);
		}
		else {
			client.setText(contact1);
			client.setVisibility(View.GONE);
		}
		busiNo.setText(no1);
		relatedNo.setText(relatedNoStr);
		warehouseTV.setText(warehouseStr);
		busiDate.setText(no3);
		opUserName.setText(no2);
		// The total is totalQuantity passed through formatDecimal and then formatCount. AllCount
		// is read back from the view, so the preview and the printout agree.
		allCount.setText(""+StringUtils.formatCount(StringUtils.formatDecimal(Double.valueOf(totalQuantity))));
		String allCount_ = allCount.getText().toString();
		// Only the count label differs between stock-in and stock-out.
		if (classType.equals(IOInDetailActivity.class.getName()))
			totalCount.setText("入库数量");
		else if (classType.equals(IOOutDetailActivity.class.getName()))
			totalCount.setText("出库数量");

		// Name, BusiNo, BusiId, BusiDate, AllCount and OperateUserName are always sent. Related
		// number, warehouse, remark and logistics wait in extraParams.
		printParams.put("BusiName", billname.trim());
		printParams.put("Name", contact1.trim());
		printParams.put("BusiNo", no1.trim());
		printParams.put("BusiNoStr", no1_1.trim());
		printParams.put("BusiId", busiId.trim());
		
		extraParams.put("RelatedNo", relatedNoStr.trim());
		extraParams.put("WarehouseName", warehouseStr.trim());
		
		printParams.put("BusiDate", no3.trim());
		printParams.put("AllCount", allCount_.trim());
		printParams.put("OperateUserName", no2.trim());
		
		// The logistics values reach extraParams only for stock-out bills, so only there can
		// applyPrintSettings copy them.
		if(classType.equals(IOOutDetailActivity.class.getName())){
			extraParams.put("wl_no", logisticsNo.trim());
			extraParams.put("wl_fee", logisticsFee.trim());
			extraParams.put("wl_account", logisticsAccount.trim());
			extraParams.put("wl_company", logisticsName.trim());
		}
	}

	// 处理销售、进货类单据信息
	private void fillSaleBillHeader(String taxAmt, String totalDebt, String warehouseName, String branchName, String opUserName, String billname, String accountName, String name, String no1_2, String no1,
			String no1_1, String no2, String totalAmt, String otherFee, String shouldAmt, String realAmt, String rateAmt, String remark, int sale_type, String relatedNo) throws JSONException {
		// Fills the sale and purchase header views and writes into both printParams and
		// extraParams. Several rows are set twice: the generic amount labels first, then the
		// type-specific labels further down overwrite them for types 1 to 4.
		TextView header = (TextView) findViewById(R.id.header);
		TextView busiName = (TextView) findViewById(R.id.busi_name);
		TextView client = (TextView) findViewById(R.id.contact);
		TextView busiNo = (TextView) findViewById(R.id.busi_no);
		TextView busiDate = (TextView) findViewById(R.id.busi_date);
		TextView allCount = (TextView) findViewById(R.id.all_count);
		TextView allAmt = (TextView) findViewById(R.id.all_amt);
		TextView rateAmt_TextView = (TextView) findViewById(R.id.rate_amt);
		TextView otherFee_TextView = (TextView) findViewById(R.id.other_fee);
		TextView shouldAmt_TextView = (TextView) findViewById(R.id.should_pay_amt);
		TextView remark_TextView = (TextView) findViewById(R.id.remark);
		TextView footer = (TextView) findViewById(R.id.footer);
		TextView warehouse_TextView = (TextView) findViewById(R.id.warehouse);

		// 显示页头
		if (StringUtils.isEmpty(headerText))
			header.setVisibility(View.GONE);
		else {
			header.setVisibility(View.VISIBLE);
			header.setText(headerText);
			printParams.put("Header", headerText);
		}

		// The sent values are read back from the views, so they carry the same labels as the
		// preview.
		busiName.setText(billname);
		busiNo.setText(no1);
		String busiNoStr = busiNo.getText().toString();

		busiDate.setText(no2);
		String date = busiDate.getText().toString();

		// The count total is formatted the same way as in fillStockBillHeader.
		allCount.setText(""+StringUtils.formatCount(StringUtils.formatDecimal(Double.valueOf(totalQuantity))));
		String allCount_ = allCount.getText().toString();

		allAmt.setText("" + totalAmt);
		String allAmt_ = allAmt.getText().toString();

		otherFee_TextView.setText("其他费用: " + otherFee);
		String otherFee_ = otherFee_TextView.getText().toString();

		// The amount-due label reads receivable for sale orders, payable for purchase orders and
		// total for everything else until the per-type block below.
		if ("9".equals(busiType)) {
			shouldAmt_TextView.setText("应收金额: " + shouldAmt);
		} else if ("10".equals(busiType)) {
			shouldAmt_TextView.setText("应付金额: " + shouldAmt);
		} else
			shouldAmt_TextView.setText("总计金额: " + shouldAmt);

		TextView realAmt_TextView = (TextView) findViewById(R.id.real_pay_amt);
		String realAmt_ = "";
		// 订单不显示实收金额和结算账户
		if (!"9".equals(busiType) && !"10".equals(busiType)) {
			TextView account = (TextView) findViewById(R.id.account);
			realAmt_TextView.setText("实收金额: " + realAmt);
			realAmt_ = realAmt_TextView.getText().toString();
			accountName = "结算账户: " + accountName;
			account.setText(accountName);
			
			extraParams.put("AccountName", account.getText().toString().trim());
		}

		((TextView) findViewById(R.id.operate_user)).setText("经手人: " + opUserName);
		// 只有销售单和销售订单显示折扣率
		if (classType.equals(SaleDetailActivity.class.getName()) || classType.equals(SaleOrderDetail.class.getName())) {
			// Only sale bills and sale orders reach this block, and it makes the discount line
			// visible.
			TextView rate_tv = (TextView) findViewById(R.id.discount_rate);
			rate_tv.setVisibility(View.VISIBLE);
			// DISCOUNT_MODE 0, or no mode, shows the rate with a percent sign, so rate 95 gives
			// "折扣率: 95%". Any other mode shows the discount amount instead.
			int discount_mode = printData.has(ProductKeys.DISCOUNT_MODE) ? printData.getInt(ProductKeys.DISCOUNT_MODE) : 0;
			if(discount_mode == 0){
				rate_tv.setText("折扣率: " + PermissionUtil.getJsonValue(printData, ProductKeys.DISCOUNT_RATE) + "%");
			} else {
				rate_tv.setText("折扣额: " + PermissionUtil.getJsonValue(printData, ProductKeys.DISCOUNT_AMT));
			}
			String rateStr = rate_tv.getText().toString();
			extraParams.put("DiscountRate", rateStr.trim());

			// Only sale bills show the outgoing warehouse and the accumulated receivable debt
			// here.
			if (classType.equals(SaleDetailActivity.class.getName())) {
				warehouse_TextView.setText("出库仓库：" + PermissionUtil.formatWarehouseName(branchName,warehouseName));
				TextView totalDebt_TextView = (TextView) findViewById(R.id.all_debt);
				totalDebt_TextView.setText("累计应收欠款：" + totalDebt);
				extraParams.put("AllDebt", totalDebt_TextView.getText().toString());
			}
		}
		// The tax row starts hidden and reappears only when tax is open for a sale-side or
		// purchase-side bill.
		rateAmt_TextView.setVisibility(View.GONE);
		String name_ = "";
		if (classType.equals(SaleDetailActivity.class.getName()) || classType.equals(SaleReturnDetailActivity.class.getName()) || classType.equals(SaleOrderDetail.class.getName())) {
			TextView saleType = (TextView) findViewById(R.id.sale_type);
			// Sale type 0 is shown as retail, and every other value as wholesale.
			if (sale_type == 0) {
				saleType.setText("销售类型：零售");
			} else {
				saleType.setText("销售类型：批发");
			}
			extraParams.put("SaleType", saleType.getText().toString());
			
			client.setText("客户: " + name);
			name_ = client.getText().toString();
			if (isTaxOpen) {
				rateAmt_TextView.setVisibility(View.VISIBLE);
				// Sale bills and sale orders label the tax as after discount, while sale returns
				// use the plain tax label.
				if (classType.equals(SaleDetailActivity.class.getName()) || SaleOrderDetail.class.getName().equals(classType))
					rateAmt_TextView.setText("折后税额: " + taxAmt);
				else
					rateAmt_TextView.setText("税额: " + taxAmt);
				extraParams.put("TaxAmt", rateAmt_TextView.getText().toString());
			}
		}
		// Purchase-side bills label the contact as supplier and always use the plain tax label.
		if (classType.equals(PurchasedDetailActivity.class.getName()) || classType.equals(PurchasedReturnDetailActivity.class.getName()) || classType.equals(PurchasedOrderDetail.class.getName())) {
			client.setText("供应商: " + name);
			name_ = client.getText().toString();
			if (isTaxOpen) {
				rateAmt_TextView.setVisibility(View.VISIBLE);
				rateAmt_TextView.setText("税额: " + taxAmt);
				extraParams.put("TaxAmt", rateAmt_TextView.getText().toString());
			}
		}

		// The footer is always sent, even when empty.
		footer.setText(footerText);
		printParams.put("Footer", footerText);
		remark_TextView.setText(remark);
		extraParams.put("Remark", remark);
		// 按单据类型设置应收应付、实收实付文字及仓库
		if ("1".equals(busiType)) {
			// Type 1 resets the receivable and received labels, which the generic block above has
			// already set to the same wording.
			shouldAmt_TextView.setText("应收金额: " + shouldAmt);
			realAmt_TextView.setText("实收金额: " + realAmt);
			realAmt_ = realAmt_TextView.getText().toString();
		} else if ("2".equals(busiType)) {
			// Return types (2 and 4) use refund wording. When no related number exists the related
			// line gets empty text, and applyPrintSettings hides an empty related line.
			realAmt_TextView.setText("实退金额: " + realAmt);
			realAmt_ = realAmt_TextView.getText().toString();
			shouldAmt_TextView.setText("应退金额: " + shouldAmt);
			TextView related_no = (TextView) findViewById(R.id.related_no);
			if(StringUtils.isNotEmpty(relatedNo))
				related_no.setText("关联销售单号："+relatedNo);
			else
				related_no.setText("");
			// Sale returns and purchases name the warehouse as incoming, while purchase returns
			// and sales name it as outgoing.
			warehouse_TextView.setText("入库仓库：" + PermissionUtil.formatWarehouseName(branchName,warehouseName));
			extraParams.put("RelatedNo", related_no.getText().toString());
		} else if ("3".equals(busiType)) {
			realAmt_TextView.setText("实付金额: " + realAmt);
			realAmt_ = realAmt_TextView.getText().toString();
			shouldAmt_TextView.setText("应付金额: " + shouldAmt);
			warehouse_TextView.setText("入库仓库：" + PermissionUtil.formatWarehouseName(branchName,warehouseName));
		} else if ("4".equals(busiType)) {
			// Purchase returns refer to the related purchase bill, and sale returns to the related
			// sale bill.
			realAmt_TextView.setText("实退金额: " + realAmt);
			realAmt_ = realAmt_TextView.getText().toString();
			shouldAmt_TextView.setText("应退金额: " + shouldAmt);
			
			TextView related_no = (TextView) findViewById(R.id.related_no);
			if(StringUtils.isNotEmpty(relatedNo))
				related_no.setText("关联进货单号："+relatedNo);
			else
				related_no.setText("");
			extraParams.put("RelatedNo", related_no.getText().toString());
			warehouse_TextView.setText("出库仓库：" + PermissionUtil.formatWarehouseName(branchName,warehouseName));
		}

		// WarehouseName is staged only for non-orders and holds the view's text, including its
		// label.
		if (!"9".equals(busiType) && !"10".equals(busiType))
			extraParams.put("WarehouseName", warehouse_TextView.getText());
		// realAmt_ stays empty for orders, so RealPayAmt is sent as an empty string for them.
		printParams.put("RealPayAmt", realAmt_.trim());
		String shouldAmt_ = shouldAmt_TextView.getText().toString();

		printParams.put("BusiName", billname.trim());
		printParams.put("BusiNo", busiNoStr.trim());
		printParams.put("BusiNoStr", no1_1.trim());
		printParams.put("BusiId", no1_2.trim());
		printParams.put("BusiDate", date.trim());
		printParams.put("AllCount", allCount_.trim());
		printParams.put("AllAmt", allAmt_.trim());
		extraParams.put("OtherFee", otherFee_.trim());
		printParams.put("ShouldPayAmt", shouldAmt_.trim());
		printParams.put("ClientName", name_.trim());
		printParams.put("OperateUserName", opUserName.trim());
		// Sent as a boolean, unlike the string values around it.
		printParams.put("IsOpenTax", isTaxOpen);
	}
	
	/**
	 * Used only by sale orders. The line reads as the headquarters store when branch type is 1 and
	 * the session is at headquarters; otherwise it is hidden. parsePrintData later replaces the
	 * text with the bill's own branch name under the same condition.
	 */
	private void showBranchName(){
		if("9".equals(busiType)){
			TextView branchNameTV = ((TextView) findViewById(R.id.branch_name));
			if (PermissionUtil.getBranchType() == 1 && AppSession.getInstance().isHeadquarters()) {
				branchNameTV.setVisibility(View.VISIBLE);
				branchNameTV.setText("门店：总部");
			} else
				branchNameTV.setVisibility(View.GONE);
		}
	}

	/**
	 * 解析销售、进货类单据数据
	 */
	public void parsePrintData() {
		// Parses a sale, sale return, purchase, purchase order, purchase return or sale order
		// bill. Each classType branch fills the same set of locals from its own key class. Then
		// the amounts are formatted, each detail line is copied into a map in writeOffList while
		// its count is added to totalQuantity, and fillSaleBillHeader draws the header.
		JSONArray billDetailArr = null;
		String contact = "", no2 = "";
		String header = "";
		String opUserName = "", no1 = "", totalAmt = "", shouldAmt = "", realAmt = "", otherFee = "";
		String billname = "";
		String totalDebt = "";
		String isOpenRate = "";
		int sale_type = 0; //销售类型
		String rateAmt = "0";
		String rate_remark = "";
		String related_no = "";
		String no1_2 = "";
		String accountName = "";
		String remark = "";
		String billAmt = "";

		// 判断是否开启税率
		if(printData.has("IsOpenTaxRate")){
			try {
				isOpenRate = printData.getString("IsOpenTaxRate");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(printData.has(BorrowKeys.TAX_AMT)){
			try {
				rateAmt = printData.getString(BorrowKeys.TAX_AMT);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// With no IsOpenTaxRate value, tax counts as open only when the tax amount converts to a
		// non-zero number, so "12.5" opens it and "0" keeps it closed. "1" opens it, and any other
		// value closes it.
		if(StringUtils.isEmpty(isOpenRate)){
			if(StringUtils.isNotEmpty(rateAmt) && StringUtils.toDouble(rateAmt).doubleValue()!=0.0)
				isTaxOpen = true;
			else
				isTaxOpen = false;
		}else if("1".equals(isOpenRate))
			isTaxOpen = true;
		else
			isTaxOpen = false;
		// On 80-wide non-stock layouts the tax column heading is hidden when tax is off, matching
		// fillProductList, which shows the per-item rate only when tax is open.
		if(isTaxOpen == false && paperWidth == 80 && !isIO)
			findViewById(R.id.tax_amt_str).setVisibility(View.GONE);

		// The warehouse name is read with ProductKeys for every bill type.
		String warehouse = PermissionUtil.getJsonValue(printData, ProductKeys.WAREHOUSE_NAME);
		String branchName = "";
		// Sale orders read no actual amount and no account, so those stay empty.
		if (classType.equals(SaleOrderDetail.class.getName())) {
			contact = PermissionUtil.getJsonValue(printData, ProductKeys.CLIENT_NAME);
			header = "单号:" + PermissionUtil.getJsonValue(printData, ProductKeys.BILL_NO);
			no1 = PermissionUtil.getJsonValue(printData, ProductKeys.BILL_NO);
			no1_2 = PermissionUtil.getJsonValue(printData, ProductKeys.BILL_ID);
			no2 = "日期: " + StringUtils.formatDate(PermissionUtil.getJsonValue(printData, ProductKeys.BILL_DATE));
			totalAmt = PermissionUtil.getJsonValue(printData, ProductKeys.AMOUNT);
			otherFee = PermissionUtil.getJsonValue(printData, ProductKeys.OTHER_FEE);
			shouldAmt = PermissionUtil.getJsonValue(printData, ProductKeys.SHOULD_AMT);
			rate_remark = PermissionUtil.getJsonValue(printData, ProductKeys.DISCOUNT_RATE);
			billAmt = PermissionUtil.getJsonValue(printData, ProductKeys.BILL_AMT);
			opUserName = PermissionUtil.getJsonValue(printData, ProductKeys.OPERATOR_NAME);
			remark = "备注：" + StringUtils.nullToEmpty(PermissionUtil.getJsonValue(printData, ProductKeys.REMARK));
			
			// A debt total passed as a ProductKeys.ALL_DEBT extra takes precedence over the bill's
			// own value.
			if(!getIntent().hasExtra(ProductKeys.ALL_DEBT)){
				totalDebt = PermissionUtil.getJsonValue(printData, ProductKeys.ALL_DEBT);
			} else 
				totalDebt = getIntent().getStringExtra(ProductKeys.ALL_DEBT);
			
			billname = "销售订单";
			// sale_type falls back to 0, shown as retail, when the bill has no sale type.
			sale_type = 0;
			try {
				if(printData.has(ProductKeys.SALE_TYPE))
					sale_type = printData.getInt(ProductKeys.SALE_TYPE);
				billDetailArr = printData.getJSONArray(ProductKeys.DETAIL_LIST);
				branchName = PermissionUtil.getJsonValue(printData,"BranchName");
				// The real branch name is staged and shown only for branch type 1 at headquarters,
				// which is the same condition under which showBranchName made the line visible.
				if(PermissionUtil.getBranchType() == 1 && AppSession.getInstance().isHeadquarters()){
					extraParams.put("BranchName", "门店：" + branchName);
					((TextView)findViewById(R.id.branch_name)).setText("门店："+branchName);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 销售单
		} else if (classType.equals(SaleDetailActivity.class.getName())) {
			// Sale bills read everything the sale-order branch reads, plus the actual amount and
			// the account.
			contact = PermissionUtil.getJsonValue(printData, ProductKeys.CLIENT_NAME);
			header = "单号:" + PermissionUtil.getJsonValue(printData, ProductKeys.BILL_NO);
			no1 = PermissionUtil.getJsonValue(printData, ProductKeys.BILL_NO);
			no1_2 = PermissionUtil.getJsonValue(printData, ProductKeys.BILL_ID);
			no2 = "日期: " + StringUtils.formatDate(PermissionUtil.getJsonValue(printData, ProductKeys.BILL_DATE));
			totalAmt = PermissionUtil.getJsonValue(printData, ProductKeys.AMOUNT);
			otherFee = PermissionUtil.getJsonValue(printData, ProductKeys.OTHER_FEE);
			shouldAmt = PermissionUtil.getJsonValue(printData, ProductKeys.SHOULD_AMT);
			realAmt = PermissionUtil.getJsonValue(printData, ProductKeys.REAL_AMT);
			rate_remark = PermissionUtil.getJsonValue(printData, ProductKeys.DISCOUNT_RATE);
			billAmt = PermissionUtil.getJsonValue(printData, ProductKeys.BILL_AMT);
			opUserName = PermissionUtil.getJsonValue(printData, ProductKeys.OPERATOR_NAME);
			accountName = PermissionUtil.getJsonValue(printData, ProductKeys.ACCOUNT_NAME);
			remark = "备注：" + StringUtils.nullToEmpty(PermissionUtil.getJsonValue(printData, ProductKeys.REMARK));
			
			if(!getIntent().hasExtra(ProductKeys.ALL_DEBT)){
				totalDebt = PermissionUtil.getJsonValue(printData, ProductKeys.ALL_DEBT);
			} else 
				totalDebt = getIntent().getStringExtra(ProductKeys.ALL_DEBT);
			
			sale_type = 0;
			try {
				if(printData.has(ProductKeys.SALE_TYPE))
					sale_type = printData.getInt(ProductKeys.SALE_TYPE);
				billDetailArr = printData.getJSONArray(ProductKeys.DETAIL_LIST);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Sale bills take the branch from "BranchName", while the return and purchase bills
			// below use "WarehouseBranchName".
			branchName = PermissionUtil.getJsonValue(printData, "BranchName");
			billname = "销售单";
			// 销售退货单
		} else if (classType.equals(SaleReturnDetailActivity.class.getName())) {
			// Sale returns mix key classes: header fields come from ReturnFields, the amount from
			// ReturnItemKeys, and operator and remark from BorrowKeys.
			contact = PermissionUtil.getJsonValue(printData, ReturnFields.CLIENT_NAME);
			header = "单号:" + PermissionUtil.getJsonValue(printData, ReturnFields.BILL_NO);
			no1 = PermissionUtil.getJsonValue(printData, ReturnFields.BILL_NO);
			no1_2 = PermissionUtil.getJsonValue(printData, ReturnFields.BILL_ID);
			no2 = "日期: " + StringUtils.formatDate(PermissionUtil.getJsonValue(printData, ReturnFields.BILL_DATE));
			totalAmt = PermissionUtil.getJsonValue(printData, ReturnItemKeys.AMOUNT);
			otherFee = PermissionUtil.getJsonValue(printData, ReturnFields.OTHER_FEE);
			shouldAmt = PermissionUtil.getJsonValue(printData, ReturnFields.SHOULD_AMT);
			realAmt = PermissionUtil.getJsonValue(printData, ReturnFields.REAL_AMT);
			opUserName = PermissionUtil.getJsonValue(printData, BorrowKeys.RETURN_OPERATOR_NAME);
			accountName = PermissionUtil.getJsonValue(printData, ProductKeys.ACCOUNT_NAME);
			remark = "备注：" + StringUtils.nullToEmpty(PermissionUtil.getJsonValue(printData, BorrowKeys.RETURN_REMARK));
			// The related sale number comes from the literal key "SaleNo".
			related_no = PermissionUtil.getJsonValue(printData, "SaleNo");
			
			sale_type = 0;
			try {
				if(printData.has(ProductKeys.SALE_TYPE))
					sale_type = printData.getInt(ProductKeys.SALE_TYPE);
				billDetailArr = printData.getJSONArray(ProductKeys.DETAIL_LIST);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			branchName = PermissionUtil.getJsonValue(printData, "WarehouseBranchName");
			totalDebt = "";
			billname = "销售退货单";
			billAmt = "";
			// 进货单
		} else if (classType.equals(PurchasedDetailActivity.class.getName())) {
			// Purchases read no sale type, so sale_type stays 0; it is only used by sale-side
			// bills anyway.
			billname = "进货单";
			contact = PermissionUtil.getJsonValue(printData, BorrowKeys.SUPPLIER_NAME);
			header = "单号:" + PermissionUtil.getJsonValue(printData, BorrowKeys.BILL_NO);
			no1 = PermissionUtil.getJsonValue(printData, BorrowKeys.BILL_NO);
			no1_2 = PermissionUtil.getJsonValue(printData, BorrowKeys.BILL_ID);
			no2 = "日期: " + StringUtils.formatDate(PermissionUtil.getJsonValue(printData, BorrowKeys.BILL_DATE));
			totalAmt = PermissionUtil.getJsonValue(printData, BorrowKeys.AMOUNT);
			otherFee = PermissionUtil.getJsonValue(printData, BorrowKeys.OTHER_FEE);
			shouldAmt = PermissionUtil.getJsonValue(printData, BorrowKeys.SHOULD_AMT);
			realAmt = PermissionUtil.getJsonValue(printData, BorrowKeys.REAL_AMT);
			opUserName = PermissionUtil.getJsonValue(printData, BorrowKeys.OPERATOR_NAME);
			accountName = PermissionUtil.getJsonValue(printData, ProductKeys.ACCOUNT_NAME);
			remark = "备注：" + StringUtils.nullToEmpty(PermissionUtil.getJsonValue(printData, BorrowKeys.REMARK));
			
			try {
				billDetailArr = printData.getJSONArray(BorrowKeys.DETAIL_LIST);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			branchName = PermissionUtil.getJsonValue(printData, "WarehouseBranchName");
			totalDebt = "";
			billAmt = "";
		} else if (classType.equals(PurchasedOrderDetail.class.getName())) {
			// Purchase orders blank the account and actual amount, matching the order rules in
			// fillSaleBillHeader.
			billname = "进货订单";
			contact = PermissionUtil.getJsonValue(printData, BorrowKeys.SUPPLIER_NAME);
			header = "单号:" + PermissionUtil.getJsonValue(printData, BorrowKeys.BILL_NO);
			no1 = PermissionUtil.getJsonValue(printData, BorrowKeys.BILL_NO);
			no1_2 = PermissionUtil.getJsonValue(printData, BorrowKeys.BILL_ID);
			no2 = "日期: " + StringUtils.formatDate(PermissionUtil.getJsonValue(printData, BorrowKeys.BILL_DATE));
			totalAmt = PermissionUtil.getJsonValue(printData, BorrowKeys.AMOUNT);
			otherFee = PermissionUtil.getJsonValue(printData, BorrowKeys.OTHER_FEE);
			shouldAmt = PermissionUtil.getJsonValue(printData, BorrowKeys.SHOULD_AMT);
			opUserName = PermissionUtil.getJsonValue(printData, BorrowKeys.OPERATOR_NAME);
			remark = "备注：" + StringUtils.nullToEmpty(PermissionUtil.getJsonValue(printData, BorrowKeys.REMARK));
			
			try {
				billDetailArr = printData.getJSONArray(BorrowKeys.DETAIL_LIST);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			branchName = PermissionUtil.getJsonValue(printData, "BranchName");
			totalDebt = "";
			accountName = "";
			billAmt = "";
			realAmt = "";
		} else if (classType.equals(PurchasedReturnDetailActivity.class.getName())) {
			// Purchase returns take the related purchase number from "BuyNo".
			billname = "进货退货单";
			contact = PermissionUtil.getJsonValue(printData, PurchasedReturnFields.SUPPLIER_NAME);
			header = "单号:" + PermissionUtil.getJsonValue(printData, PurchasedReturnFields.BILL_NO);
			no1 = PermissionUtil.getJsonValue(printData, PurchasedReturnFields.BILL_NO);
			no1_2 = PermissionUtil.getJsonValue(printData, PurchasedReturnFields.BILL_ID);
			no2 = "日期: " + StringUtils.formatDate(PermissionUtil.getJsonValue(printData, PurchasedReturnFields.BILL_DATE));
			totalAmt = PermissionUtil.getJsonValue(printData, ReturnItemKeys.AMOUNT);
			otherFee = PermissionUtil.getJsonValue(printData, PurchasedReturnFields.OTHER_FEE);
			shouldAmt = PermissionUtil.getJsonValue(printData, PurchasedReturnFields.SHOULD_AMT);
			realAmt = PermissionUtil.getJsonValue(printData, PurchasedReturnFields.REAL_AMT);
			accountName = PermissionUtil.getJsonValue(printData, ProductKeys.ACCOUNT_NAME);
			opUserName = PermissionUtil.getJsonValue(printData, BorrowKeys.RETURN_OPERATOR_NAME);
			remark = "备注：" + StringUtils.nullToEmpty(PermissionUtil.getJsonValue(printData, BorrowKeys.RETURN_REMARK));
			related_no = PermissionUtil.getJsonValue(printData, "BuyNo");
			
			try {
				billDetailArr = printData.getJSONArray(BorrowKeys.DETAIL_LIST);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			branchName = PermissionUtil.getJsonValue(printData, "WarehouseBranchName");
			totalDebt = "";
			billAmt = "";
		}
		// Money values are formatted once here, while the tax amount goes through formatAmount
		// instead.
		totalDebt = StringUtils.formatMoney(totalDebt);
		totalAmt = StringUtils.formatMoney(totalAmt);
		otherFee = StringUtils.formatMoney(otherFee);
		shouldAmt = StringUtils.formatMoney(shouldAmt);
		realAmt = StringUtils.formatMoney(realAmt);
		// The formatted value here is not kept.
		StringUtils.formatMoney(billAmt);
		rateAmt = StringUtils.formatAmount(rateAmt);

		// Cleared before filling, so only this bill's lines are in the list.
		writeOffList.clear();
		for (int i = 0; i < billDetailArr.length(); i++) {
			JSONObject billDetail = null;
			try {
				billDetail = billDetailArr.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Every key of the detail line is copied after normalizeValue, so fillProductList can
			// read any field by its JSON name.
			Map prdItem = new HashMap();
			Iterator<String> names = billDetail.keys();
			while (names.hasNext()) {
				String name2 = names.next();
				try {
					prdItem.put(name2, StringUtils.normalizeValue(billDetail.get(name2)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The count key depends on the bill type. If classType matches none of these types,
			// amountStr stays "".
			String amountStr = "";
			if (classType.equals(SaleDetailActivity.class.getName()))
				amountStr = prdItem.get(ProductKeys.COUNT).toString();
			else if (classType.equals(SaleOrderDetail.class.getName()))
				amountStr = prdItem.get(ProductKeys.COUNT).toString();
			else if (classType.equals(SaleReturnDetailActivity.class.getName()))
				amountStr = prdItem.get(ReturnItemKeys.COUNT).toString();
			else if (classType.equals(PurchasedDetailActivity.class.getName()))
				amountStr = prdItem.get(BorrowKeys.COUNT).toString();
			else if (classType.equals(PurchasedOrderDetail.class.getName()))
				amountStr = prdItem.get(BorrowKeys.COUNT).toString();
			else if (classType.equals(PurchasedReturnDetailActivity.class.getName()))
				amountStr = prdItem.get(ReturnItemKeys.COUNT).toString();

			double quantity = StringUtils.toDouble(amountStr).doubleValue();
			
			// Each line's count is added into the field, and fillSaleBillHeader shows the result
			// as the all-count.
			totalQuantity = StringUtils.add(quantity, totalQuantity);
			writeOffList.add(prdItem);
		}
		try {
			// The labelled number "header" goes in as no1 and the plain number no1 as no1_1.
			// rate_remark goes in as the rateAmt parameter.
			fillSaleBillHeader(rateAmt, totalDebt, warehouse, branchName, opUserName, billname, accountName, contact, no1_2, header, no1, no2, totalAmt, otherFee, shouldAmt, realAmt, rate_remark, remark, sale_type, related_no);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 显示商品列表
	private void fillProductList() {
		// Draws one row per map in writeOffList into productListLayout. It normalises each map's
		// price, count and amount keys in place, so the maps keep the changed values afterwards.
		if (writeOffList == null)
			return;
		int count = writeOffList.size();
		for (int i = 0; i < count; i++) {
			Map detailItem = (Map) writeOffList.get(i);
			View item = getLayoutInflater().inflate(R.layout.print_merchat_item, null);

			String unitName = "";
			// The unit comes from ProductUnitName when that is non-empty, otherwise from UnitName,
			// and is empty when neither key exists.
			if (detailItem.containsKey("ProductUnitName") && StringUtils.isNotEmpty(PermissionUtil.getMapValue(detailItem, "ProductUnitName")))
				unitName = detailItem.get("ProductUnitName").toString();
			else if (detailItem.containsKey("UnitName"))
				unitName = detailItem.get("UnitName").toString();

			// The tax rate is read for every row but shown only when tax is open on 80-wide paper.
			String taxRate = detailItem.get("TaxRate").toString();
			String price = "";
			String quantity_ = "";
			String amountStr = "";

			// Sale bills and sale orders already use the ProductKeys names, so nothing is removed
			// for them.
			if (classType.equals(SaleDetailActivity.class.getName()) || classType.equals(SaleOrderDetail.class.getName())) {
				price = detailItem.get(ProductKeys.PRICE).toString();
				quantity_ = detailItem.get(ProductKeys.COUNT).toString();
				amountStr = detailItem.get(ProductKeys.AMOUNT).toString();
				// 销售退货单
			} else if (classType.equals(SaleReturnDetailActivity.class.getName())) {
				price = detailItem.get(ReturnItemKeys.PRICE).toString();
				quantity_ = detailItem.get(ReturnItemKeys.COUNT).toString();
				amountStr = detailItem.get(ReturnItemKeys.AMOUNT).toString();
				// For return and purchase types, the type-specific keys are removed and the values
				// are stored again under the ProductKeys names, so every map ends with one key set
				// whatever the bill type.
				detailItem.remove(ReturnItemKeys.PRICE);
				detailItem.remove(ReturnItemKeys.COUNT);
				detailItem.remove(ReturnItemKeys.AMOUNT);
				// 进货单
			} else if (classType.equals(PurchasedDetailActivity.class.getName()) || classType.equals(PurchasedOrderDetail.class.getName())) {
				price = detailItem.get(BorrowKeys.PRICE).toString();
				quantity_ = detailItem.get(BorrowKeys.COUNT).toString();
				amountStr = detailItem.get(BorrowKeys.AMOUNT).toString();
				detailItem.remove(BorrowKeys.PRICE);
				detailItem.remove(BorrowKeys.COUNT);
				detailItem.remove(BorrowKeys.AMOUNT);
				// 进货退货单
			} else if (classType.equals(PurchasedReturnDetailActivity.class.getName())) {
				price = detailItem.get(ReturnItemKeys.PRICE).toString();
				quantity_ = detailItem.get(ReturnItemKeys.COUNT).toString();
				amountStr = detailItem.get(ReturnItemKeys.AMOUNT).toString();
				detailItem.remove(ReturnItemKeys.PRICE);
				detailItem.remove(ReturnItemKeys.COUNT);
				detailItem.remove(ReturnItemKeys.AMOUNT);
			}

			String name = detailItem.get(ProductKeys.PRODUCT_NAME).toString();

			// getMapValue reads the form, and the suffix is added only when the form is non-empty,
			// the paper is 80 wide and printProductForm is set; "Cola" with form "330ml" becomes
			// "Cola/330ml".
			String form = PermissionUtil.getMapValue(detailItem,"ProductForm");
			if(StringUtils.isNotEmpty(form) && paperWidth == 80 && printProductForm){
				name += "/" + form;
			}

			// Price and amount are formatted as money; the count keeps its raw text.
			amountStr = StringUtils.formatMoney(amountStr);
			price = StringUtils.formatMoney(price);

			detailItem.put(ProductKeys.PRICE, price);
			detailItem.put(ProductKeys.COUNT, quantity_);
			detailItem.put(ProductKeys.AMOUNT, amountStr);

			TextView p_name = (TextView) item.findViewById(R.id.product_name);
			TextView p_price = (TextView) item.findViewById(R.id.price);
			TextView p_amout = (TextView) item.findViewById(R.id.amout);
			TextView unit_name = (TextView) item.findViewById(R.id.unit_name);
			TextView tax_Rate = (TextView) item.findViewById(R.id.tax_Rate);
			TextView sale_amt = (TextView) item.findViewById(R.id.sale_amt);
			TextView money = (TextView) item.findViewById(R.id.money);
			LinearLayout print58 = (LinearLayout) item.findViewById(R.id.print_58);
			
			// 58-wide rows show the compact amount block and hide the wide amount column, and
			// 80-wide rows do the opposite.
			if(paperWidth == 58){
				print58.setVisibility(View.VISIBLE);
				sale_amt.setVisibility(View.GONE);
			}
			else{
				print58.setVisibility(View.GONE);
				sale_amt.setVisibility(View.VISIBLE);
			}
			// The last row hides its divider line.
			if (i == writeOffList.size() - 1)
				item.findViewById(R.id.single_line).setVisibility(View.GONE);

			p_name.setText(name);
			p_price.setText(price);
			// Items marked IsDecimal "1" show the count through formatDecimal, while other items
			// show the raw count text.
			boolean isDecimal = "1".equals(PermissionUtil.getMapValue(detailItem, "IsDecimal"));
			if(isDecimal){
				String quantity_1 = StringUtils.formatDecimal(StringUtils.toDouble(quantity_));
				p_amout.setText(quantity_1);
			} else 
				p_amout.setText(quantity_);
			unit_name.setText(unitName);
			// The per-item tax rate is hidden by default and shown as rate plus "%" only with tax
			// open on 80-wide paper.
			tax_Rate.setVisibility(View.GONE);
			if (isTaxOpen && paperWidth == 80){
				tax_Rate.setVisibility(View.VISIBLE);
				tax_Rate.setText(taxRate + "%");
			}

			sale_amt.setText(amountStr);
			money.setText(amountStr);
			productListLayout.addView(item);
		}
	}
	
	// 显示出入库商品列表
	private void fillIoProductList() {
		// Draws one stock-bill row per map in writeOffList, showing only the name with optional
		// form, the count and the unit.
		if (writeOffList == null)
			return;
		int count = writeOffList.size();
		for (int i = 0; i < count; i++) {
			Map detailItem = (Map) writeOffList.get(i);
			View item = getLayoutInflater().inflate(R.layout.print_merchat_io_item, null);
			String name = detailItem.get(IOKeys.PRODUCT_NAME).toString();

			String form = PermissionUtil.getMapValue(detailItem,"ProductForm");
			if(StringUtils.isNotEmpty(form) && paperWidth == 80 && printProductForm){
				name += "/" + form;
			}
			
			// Unit, decimal flag and count are read with toString and no presence check, so each
			// map needs these three IOKeys.
			String unit_name = detailItem.get(IOKeys.UNIT_NAME).toString();
			String isDecimal = detailItem.get(IOKeys.IS_DECIMAL).toString();
			String quantity_ = detailItem.get(IOKeys.COUNT).toString();

			TextView p_name = (TextView) item.findViewById(R.id.product_name);
			TextView p_amout = (TextView) item.findViewById(R.id.amout);
			TextView tv_unit_name = (TextView) item.findViewById(R.id.unit_name);

			p_name.setText(name);
			// Same decimal rule as fillProductList: IsDecimal "1" formats the count, and any other
			// value shows it raw.
			if("1".equals(isDecimal)){
				String quantity_1 = StringUtils.formatDecimal(StringUtils.toDouble(quantity_));
				p_amout.setText(quantity_1);
			} else
				p_amout.setText(quantity_);
			tv_unit_name.setText(unit_name);

			productListLayout.addView(item);
		}
	}
	
	/**
	 * Shows or hides the optional header rows for the bill type and copies each shown row's staged
	 * value from extraParams into printParams. A value stays out of printParams if its row is
	 * hidden or if it was never staged. At the end, on 80-wide paper, it decides whether product
	 * names carry their form.
	 */
	private void applyPrintSettings() throws JSONException {
		// Branch type 2 hides the warehouse row in the setting branch and keeps WarehouseName out
		// of printParams in both branches.
		int branchType = PermissionUtil.getBranchType();
		// With a non-empty setting the FieldN values decide each row. The else branch is reached
		// when the server returns an empty SettingData, and it shows every optional row.
		if (printSetting != null && printSetting.length() > 0) {
			String settingField1 = PermissionUtil.getJsonValue(printSetting, "Field1");
			String settingField2 = PermissionUtil.getJsonValue(printSetting, "Field2");
			String settingField3 = PermissionUtil.getJsonValue(printSetting, "Field3");
			String settingField4 = PermissionUtil.getJsonValue(printSetting, "Field4");
			String settingField5 = PermissionUtil.getJsonValue(printSetting, "Field5");
			String settingField6 = PermissionUtil.getJsonValue(printSetting, "Field6");
			String settingField7 = PermissionUtil.getJsonValue(printSetting, "Field7");
			String settingField8 = PermissionUtil.getJsonValue(printSetting, "Field8");
			
			// Sale order ("9"): Field1 is sale type, Field2 discount, Field3 tax, Field4 other
			// fee, Field5 remark and Field6 branch line.
			if ("9".equals(busiType)) {
				if ("1".equals(settingField1)) {
					findViewById(R.id.sale_type).setVisibility(View.VISIBLE);
					if (extraParams.has("SaleType"))
						printParams.put("SaleType", extraParams.getString("SaleType"));
				} else
					findViewById(R.id.sale_type).setVisibility(View.GONE);
				if ("1".equals(settingField2)) {
					findViewById(R.id.discount_rate).setVisibility(View.VISIBLE);
					if (extraParams.has("DiscountRate"))
						printParams.put("DiscountRate", extraParams.getString("DiscountRate"));
				} else
					findViewById(R.id.discount_rate).setVisibility(View.GONE);
				if (isTaxOpen) {
					if ("1".equals(settingField3)) {
						findViewById(R.id.rate_amt).setVisibility(View.VISIBLE);
						if (extraParams.has("TaxAmt"))
							printParams.put("TaxAmt", extraParams.getString("TaxAmt"));
					} else
						findViewById(R.id.rate_amt).setVisibility(View.GONE);
				} else
					findViewById(R.id.rate_amt).setVisibility(View.GONE);
				// Other fee and remark have no else branch for sale orders, so a value other than
				// "1" leaves those rows as the layout declares them.
				if ("1".equals(settingField4)) {
					findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
					if (extraParams.has("OtherFee"))
						printParams.put("OtherFee", extraParams.getString("OtherFee"));
				}
				if ("1".equals(settingField5)) {
					findViewById(R.id.remark).setVisibility(View.VISIBLE);
					if (extraParams.has("Remark"))
						printParams.put("Remark", extraParams.getString("Remark"));
				}
				// The branch line needs both Field6 "1" and a staged branch name, which
				// parsePrintData stages only for branch type 1 at headquarters.
				if ("1".equals(settingField6) && extraParams.has("BranchName")) {
					findViewById(R.id.branch_name).setVisibility(View.VISIBLE);
					printParams.put("BranchName", extraParams.getString("BranchName"));
				} else
					findViewById(R.id.branch_name).setVisibility(View.GONE);
			} else if ("1".equals(busiType)) {
				// Sale ("1"): Field1 is sale type, Field2 warehouse, Field3 discount, Field4 tax,
				// Field5 other fee, Field6 account, Field7 remark, Field8 accumulated debt, and
				// Field9 product form below.
				if ("1".equals(settingField1)) {
					findViewById(R.id.sale_type).setVisibility(View.VISIBLE);
					if (extraParams.has("SaleType"))
						printParams.put("SaleType", extraParams.getString("SaleType"));
				} else
					findViewById(R.id.sale_type).setVisibility(View.GONE);
				if ("1".equals(settingField2) && branchType != 2) {
					findViewById(R.id.warehouse).setVisibility(View.VISIBLE);
					if (extraParams.has("WarehouseName"))
						printParams.put("WarehouseName", extraParams.getString("WarehouseName"));
				} else
					findViewById(R.id.warehouse).setVisibility(View.GONE);
				if ("1".equals(settingField3)) {
					findViewById(R.id.discount_rate).setVisibility(View.VISIBLE);
					if (extraParams.has("DiscountRate"))
						printParams.put("DiscountRate", extraParams.getString("DiscountRate"));
				} else
					findViewById(R.id.discount_rate).setVisibility(View.GONE);
				// The tax row needs both open tax and its field set to "1"; closed tax hides it
				// whatever the setting says.
				if (isTaxOpen) {
					if ("1".equals(settingField4)) {
						findViewById(R.id.rate_amt).setVisibility(View.VISIBLE);
						if (extraParams.has("TaxAmt"))
							printParams.put("TaxAmt", extraParams.getString("TaxAmt"));
					} else
						findViewById(R.id.rate_amt).setVisibility(View.GONE);
				} else
					findViewById(R.id.rate_amt).setVisibility(View.GONE);
				if ("1".equals(settingField5)) {
					findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
					if (extraParams.has("OtherFee"))
						printParams.put("OtherFee", extraParams.getString("OtherFee"));
				} else
					findViewById(R.id.other_fee).setVisibility(View.GONE);
				if ("1".equals(settingField6)) {
					findViewById(R.id.account).setVisibility(View.VISIBLE);
					if (extraParams.has("AccountName"))
						printParams.put("AccountName", extraParams.getString("AccountName"));
				} else
					findViewById(R.id.account).setVisibility(View.GONE);
				if ("1".equals(settingField7)) {
					findViewById(R.id.remark).setVisibility(View.VISIBLE);
					if (extraParams.has("Remark"))
						printParams.put("Remark", extraParams.getString("Remark"));
				} else
					findViewById(R.id.remark).setVisibility(View.GONE);
				// The accumulated debt is staged only for sale bills, by fillSaleBillHeader.
				if ("1".equals(settingField8)) {
					findViewById(R.id.all_debt).setVisibility(View.VISIBLE);
					if (extraParams.has("AllDebt"))
						printParams.put("AllDebt", extraParams.getString("AllDebt"));
				} else
					findViewById(R.id.all_debt).setVisibility(View.GONE);
			} else if ("2".equals(busiType)) {
				// Sale return ("2"): Field1 is sale type, Field2 warehouse, Field3 related number,
				// Field4 tax, Field5 other fee, Field6 account, Field7 remark, and Field8 product
				// form.
				if ("1".equals(settingField1)) {
					findViewById(R.id.sale_type).setVisibility(View.VISIBLE);
					if (extraParams.has("SaleType"))
						printParams.put("SaleType", extraParams.getString("SaleType"));
				} else
					findViewById(R.id.sale_type).setVisibility(View.GONE);
				if ("1".equals(settingField2) && branchType != 2) {
					findViewById(R.id.warehouse).setVisibility(View.VISIBLE);
					if (extraParams.has("WarehouseName"))
						printParams.put("WarehouseName", extraParams.getString("WarehouseName"));
				} else
					findViewById(R.id.warehouse).setVisibility(View.GONE);
				// Even when enabled, the related line shows only if fillSaleBillHeader gave it
				// non-empty text.
				if ("1".equals(settingField3)) {
					TextView related_no = (TextView) findViewById(R.id.related_no);
					if(StringUtils.isNotEmpty(related_no.getText().toString())){
						related_no.setVisibility(View.VISIBLE);
						if (extraParams.has("RelatedNo"))
							printParams.put("RelatedNo", extraParams.getString("RelatedNo"));
					} else
						related_no.setVisibility(View.GONE);
				} else
					findViewById(R.id.related_no).setVisibility(View.GONE);
				if (isTaxOpen) {
					if ("1".equals(settingField4)) {
						((TextView) findViewById(R.id.rate_amt)).setVisibility(View.VISIBLE);
						if (extraParams.has("TaxAmt"))
							printParams.put("TaxAmt", extraParams.getString("TaxAmt"));
					}else 
						findViewById(R.id.rate_amt).setVisibility(View.GONE);
				} else
					findViewById(R.id.rate_amt).setVisibility(View.GONE);
				if ("1".equals(settingField5)) {
					findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
					if (extraParams.has("OtherFee"))
						printParams.put("OtherFee", extraParams.getString("OtherFee"));
				}else 
					findViewById(R.id.other_fee).setVisibility(View.GONE);
				if ("1".equals(settingField6)) {
					findViewById(R.id.account).setVisibility(View.VISIBLE);
					if (extraParams.has("AccountName"))
						printParams.put("AccountName", extraParams.getString("AccountName"));
				} else
					findViewById(R.id.account).setVisibility(View.GONE);
				if ("1".equals(settingField7)) {
					findViewById(R.id.remark).setVisibility(View.VISIBLE);
					if (extraParams.has("Remark"))
						printParams.put("Remark", extraParams.getString("Remark"));
				} else
					findViewById(R.id.remark).setVisibility(View.GONE);
			} else if ("10".equals(busiType)) {
				// Purchase order ("10"): Field1 is tax, Field2 other fee and Field3 remark.
				if (isTaxOpen) {
					if ("1".equals(settingField1)) {
						((TextView) findViewById(R.id.rate_amt)).setVisibility(View.VISIBLE);
						if (extraParams.has("TaxAmt"))
							printParams.put("TaxAmt", extraParams.getString("TaxAmt"));
					} else 
						findViewById(R.id.rate_amt).setVisibility(View.GONE);
				}else 
					findViewById(R.id.rate_amt).setVisibility(View.GONE);
				if ("1".equals(settingField2)) {
					findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
					if (extraParams.has("OtherFee"))
						printParams.put("OtherFee", extraParams.getString("OtherFee"));
				}else 
					findViewById(R.id.other_fee).setVisibility(View.GONE);
				if ("1".equals(settingField3)) {
					findViewById(R.id.remark).setVisibility(View.VISIBLE);
					if (extraParams.has("Remark"))
						printParams.put("Remark", extraParams.getString("Remark"));
				} else 
					findViewById(R.id.remark).setVisibility(View.GONE);
			} else if ("3".equals(busiType)) {
				// Purchase ("3"): Field1 is warehouse, Field2 tax, Field3 other fee, Field4
				// account, Field5 remark, and Field6 product form.
				if ("1".equals(settingField1) && branchType != 2) {
					findViewById(R.id.warehouse).setVisibility(View.VISIBLE);
					if (extraParams.has("WarehouseName"))
						printParams.put("WarehouseName", extraParams.getString("WarehouseName"));
				} else
					findViewById(R.id.warehouse).setVisibility(View.GONE);
				if (isTaxOpen) {
					if ("1".equals(settingField2)) {
						((TextView) findViewById(R.id.rate_amt)).setVisibility(View.VISIBLE);
						if (extraParams.has("TaxAmt"))
							printParams.put("TaxAmt", extraParams.getString("TaxAmt"));
					} else 
						findViewById(R.id.rate_amt).setVisibility(View.GONE);
				} else 
					findViewById(R.id.rate_amt).setVisibility(View.GONE);
				if ("1".equals(settingField3)) {
					findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
					if (extraParams.has("OtherFee"))
						printParams.put("OtherFee", extraParams.getString("OtherFee"));
				}else 
					findViewById(R.id.other_fee).setVisibility(View.GONE);
				if ("1".equals(settingField4)) {
					findViewById(R.id.account).setVisibility(View.VISIBLE);
					if (extraParams.has("AccountName"))
						printParams.put("AccountName", extraParams.getString("AccountName"));
				} else 
					findViewById(R.id.account).setVisibility(View.GONE);
				if ("1".equals(settingField5)) {
					findViewById(R.id.remark).setVisibility(View.VISIBLE);
					if (extraParams.has("Remark"))
						printParams.put("Remark", extraParams.getString("Remark"));
				} else 
					findViewById(R.id.remark).setVisibility(View.GONE);
			} else if ("4".equals(busiType)) {
				// Purchase return ("4"): Field1 is warehouse, Field2 related number, Field3 tax,
				// Field4 other fee, Field5 account, Field6 remark, and Field7 product form.
				if ("1".equals(settingField1) && branchType != 2) {
					findViewById(R.id.warehouse).setVisibility(View.VISIBLE);
					if (extraParams.has("WarehouseName"))
						printParams.put("WarehouseName", extraParams.getString("WarehouseName"));
				} else
					findViewById(R.id.warehouse).setVisibility(View.GONE);
				if ("1".equals(settingField2)) {
					TextView related_no = (TextView) findViewById(R.id.related_no);
					if(StringUtils.isNotEmpty(related_no.getText().toString())){
						related_no.setVisibility(View.VISIBLE);
						if (extraParams.has("RelatedNo"))
							printParams.put("RelatedNo", extraParams.getString("RelatedNo"));
					} else
						related_no.setVisibility(View.GONE);
				} else
					findViewById(R.id.related_no).setVisibility(View.GONE);
				if (isTaxOpen) {
					if ("1".equals(settingField3)) {
						((TextView) findViewById(R.id.rate_amt)).setVisibility(View.VISIBLE);
						if (extraParams.has("TaxAmt"))
							printParams.put("TaxAmt", extraParams.getString("TaxAmt"));
					} else 
						findViewById(R.id.rate_amt).setVisibility(View.GONE);
				} else 
					findViewById(R.id.rate_amt).setVisibility(View.GONE);
				if ("1".equals(settingField4)) {
					findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
					if (extraParams.has("OtherFee"))
						printParams.put("OtherFee", extraParams.getString("OtherFee"));
				}else 
					findViewById(R.id.other_fee).setVisibility(View.GONE);
				if ("1".equals(settingField5)) {
					findViewById(R.id.account).setVisibility(View.VISIBLE);
					if (extraParams.has("AccountName"))
						printParams.put("AccountName", extraParams.getString("AccountName"));
				} else 
					findViewById(R.id.account).setVisibility(View.GONE);
				if ("1".equals(settingField6)) {
					findViewById(R.id.remark).setVisibility(View.VISIBLE);
					if (extraParams.has("Remark"))
						printParams.put("Remark", extraParams.getString("Remark"));
				} else 
					findViewById(R.id.remark).setVisibility(View.GONE);
			} else if ("5".equals(busiType)) {
				// Stock-in ("5"): Field1 is related number, Field2 warehouse, Field3 remark, and
				// Field4 product form.
				if ("1".equals(settingField1)) {
					((TextView) findViewById(R.id.related_no)).setVisibility(View.VISIBLE);
					if (extraParams.has("RelatedNo"))
						printParams.put("RelatedNo", extraParams.getString("RelatedNo"));
				}else 
					findViewById(R.id.related_no).setVisibility(View.GONE);
				if ("1".equals(settingField2)) {
					((TextView) findViewById(R.id.warehouse)).setVisibility(View.VISIBLE);
					if (extraParams.has("WarehouseName"))
						printParams.put("WarehouseName", extraParams.getString("WarehouseName"));
				} else 
					findViewById(R.id.warehouse).setVisibility(View.GONE);
				if ("1".equals(settingField3)) {
					findViewById(R.id.remark).setVisibility(View.VISIBLE);
					if (extraParams.has("Remark"))
						printParams.put("Remark", extraParams.getString("Remark"));
				} else 
					findViewById(R.id.remark).setVisibility(View.GONE);
			} else if ("6".equals(busiType)) {
				// Stock-out ("6"): Field1 is related number, Field2 warehouse, Field3 logistics
				// block, Field4 remark, and Field5 product form.
				if ("1".equals(settingField1)) {
					((TextView) findViewById(R.id.related_no)).setVisibility(View.VISIBLE);
					if (extraParams.has("RelatedNo"))
						printParams.put("RelatedNo", extraParams.getString("RelatedNo"));
				} else
					findViewById(R.id.related_no).setVisibility(View.GONE);
				if ("1".equals(settingField2)) {
					((TextView) findViewById(R.id.warehouse)).setVisibility(View.VISIBLE);
					if (extraParams.has("WarehouseName"))
						printParams.put("WarehouseName", extraParams.getString("WarehouseName"));
				}else 
					findViewById(R.id.warehouse).setVisibility(View.GONE);
				// The logistics block copies all four staged logistics values together.
				if ("1".equals(settingField3)) {
					findViewById(R.id.logistics_info).setVisibility(View.VISIBLE);
					if (extraParams.has("wl_no"))
						printParams.put("wl_no", extraParams.getString("wl_no"));
					if (extraParams.has("wl_fee"))
						printParams.put("wl_fee", extraParams.getString("wl_fee"));
					if (extraParams.has("wl_account"))
						printParams.put("wl_account", extraParams.getString("wl_account"));
					if (extraParams.has("wl_company"))
						printParams.put("wl_company", extraParams.getString("wl_company"));
				} else 
					findViewById(R.id.logistics_info).setVisibility(View.GONE);
				if ("1".equals(settingField4)) {
					findViewById(R.id.remark).setVisibility(View.VISIBLE);
					if (extraParams.has("Remark"))
						printParams.put("Remark", extraParams.getString("Remark"));
				} else 
					findViewById(R.id.remark).setVisibility(View.GONE);
			} else if ("7".equals(busiType)) {
				// Receive ("7") and pay ("8") bills share the same mapping: Field1 discount,
				// Field2 account and Field3 remark.
				if ("1".equals(settingField1)) {
					((TextView) findViewById(R.id.FavAmt)).setVisibility(View.VISIBLE);
					if (extraParams.has("FavAmt"))
						printParams.put("FavAmt", extraParams.getString("FavAmt"));
				} else 
					findViewById(R.id.FavAmt).setVisibility(View.GONE);
				if ("1".equals(settingField2)) {
					findViewById(R.id.account).setVisibility(View.VISIBLE);
					if (extraParams.has("AccountName"))
						printParams.put("AccountName", extraParams.getString("AccountName"));
				} else 
					findViewById(R.id.account).setVisibility(View.GONE);
				if ("1".equals(settingField3)) {
					findViewById(R.id.remark).setVisibility(View.VISIBLE);
					if (extraParams.has("Remark"))
						printParams.put("Remark", extraParams.getString("Remark"));
				} else 
					findViewById(R.id.remark).setVisibility(View.GONE);
			} else if ("8".equals(busiType)) {
				if ("1".equals(settingField1)) {
					((TextView) findViewById(R.id.FavAmt)).setVisibility(View.VISIBLE);
					if (extraParams.has("FavAmt"))
						printParams.put("FavAmt", extraParams.getString("FavAmt"));
				} else 
					findViewById(R.id.FavAmt).setVisibility(View.GONE);
				if ("1".equals(settingField2)) {
					findViewById(R.id.account).setVisibility(View.VISIBLE);
					if (extraParams.has("AccountName"))
						printParams.put("AccountName", extraParams.getString("AccountName"));
				} else 
					findViewById(R.id.account).setVisibility(View.GONE);
				if ("1".equals(settingField3)) {
					findViewById(R.id.remark).setVisibility(View.VISIBLE);
					if (extraParams.has("Remark"))
						printParams.put("Remark", extraParams.getString("Remark"));
				} else 
					findViewById(R.id.remark).setVisibility(View.GONE);
			}
		} else {
			// Without settings the same rows are shown per type, still copying only values that
			// were staged.
			if ("9".equals(busiType)) {
				findViewById(R.id.sale_type).setVisibility(View.VISIBLE);
				if (extraParams.has("SaleType"))
					printParams.put("SaleType", extraParams.getString("SaleType"));
				findViewById(R.id.discount_rate).setVisibility(View.VISIBLE);
				if (extraParams.has("DiscountRate"))
					printParams.put("DiscountRate", extraParams.getString("DiscountRate"));
				if (isTaxOpen) {
					findViewById(R.id.rate_amt).setVisibility(View.VISIBLE);
					if (extraParams.has("TaxAmt"))
						printParams.put("TaxAmt", extraParams.getString("TaxAmt"));
				}
				findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
				if (extraParams.has("OtherFee"))
					printParams.put("OtherFee", extraParams.getString("OtherFee"));
				findViewById(R.id.remark).setVisibility(View.VISIBLE);
				if (extraParams.has("Remark"))
					printParams.put("Remark", extraParams.getString("Remark"));
				// The branch line still depends on a staged branch name, so it stays hidden
				// outside headquarters.
				if (extraParams.has("BranchName")) {
					findViewById(R.id.branch_name).setVisibility(View.VISIBLE);
					printParams.put("BranchName", extraParams.getString("BranchName"));
				} else 
					findViewById(R.id.branch_name).setVisibility(View.GONE);
			} else if ("1".equals(busiType)) {
				findViewById(R.id.sale_type).setVisibility(View.VISIBLE);
				if (extraParams.has("SaleType"))
					printParams.put("SaleType", extraParams.getString("SaleType"));
				findViewById(R.id.warehouse).setVisibility(View.VISIBLE);
				// The warehouse row is always shown here, but its value is copied only when branch
				// type is not 2.
				if (extraParams.has("WarehouseName") && branchType != 2)
					printParams.put("WarehouseName", extraParams.getString("WarehouseName"));
				findViewById(R.id.discount_rate).setVisibility(View.VISIBLE);
				if (extraParams.has("DiscountRate"))
					printParams.put("DiscountRate", extraParams.getString("DiscountRate"));
				if (isTaxOpen) {
					findViewById(R.id.rate_amt).setVisibility(View.VISIBLE);
					if (extraParams.has("TaxAmt"))
						printParams.put("TaxAmt", extraParams.getString("TaxAmt"));
				}
				findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
				if (extraParams.has("OtherFee"))
					printParams.put("OtherFee", extraParams.getString("OtherFee"));
				findViewById(R.id.account).setVisibility(View.VISIBLE);
				if (extraParams.has("AccountName"))
					printParams.put("AccountName", extraParams.getString("AccountName"));
				findViewById(R.id.remark).setVisibility(View.VISIBLE);
				if (extraParams.has("Remark"))
					printParams.put("Remark", extraParams.getString("Remark"));
				findViewById(R.id.all_debt).setVisibility(View.VISIBLE);
				if (extraParams.has("AllDebt"))
					printParams.put("AllDebt", extraParams.getString("AllDebt"));
			} else if ("2".equals(busiType)) {
				findViewById(R.id.sale_type).setVisibility(View.VISIBLE);
				if (extraParams.has("SaleType"))
					printParams.put("SaleType", extraParams.getString("SaleType"));
				findViewById(R.id.warehouse).setVisibility(View.VISIBLE);
				if (extraParams.has("WarehouseName") && branchType != 2)
					printParams.put("WarehouseName", extraParams.getString("WarehouseName"));
				((TextView) findViewById(R.id.related_no)).setVisibility(View.VISIBLE);
				if (extraParams.has("RelatedNo"))
					printParams.put("RelatedNo", extraParams.getString("RelatedNo"));
				if (isTaxOpen) {
					((TextView) findViewById(R.id.rate_amt)).setVisibility(View.VISIBLE);
					if (extraParams.has("TaxAmt"))
						printParams.put("TaxAmt", extraParams.getString("TaxAmt"));
				}
				findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
				if (extraParams.has("OtherFee"))
					printParams.put("OtherFee", extraParams.getString("OtherFee"));
				findViewById(R.id.account).setVisibility(View.VISIBLE);
				if (extraParams.has("AccountName"))
					printParams.put("AccountName", extraParams.getString("AccountName"));
				findViewById(R.id.remark).setVisibility(View.VISIBLE);
				if (extraParams.has("Remark"))
					printParams.put("Remark", extraParams.getString("Remark"));
			} else if ("10".equals(busiType)) {
				// Purchase orders show only tax (when open), other fee and remark.
				if (isTaxOpen) {
					((TextView) findViewById(R.id.rate_amt)).setVisibility(View.VISIBLE);
					if (extraParams.has("TaxAmt"))
						printParams.put("TaxAmt", extraParams.getString("TaxAmt"));
				}
				findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
				if (extraParams.has("OtherFee"))
					printParams.put("OtherFee", extraParams.getString("OtherFee"));
				findViewById(R.id.remark).setVisibility(View.VISIBLE);
				if (extraParams.has("Remark"))
					printParams.put("Remark", extraParams.getString("Remark"));
			} else if ("3".equals(busiType)) {
				findViewById(R.id.warehouse).setVisibility(View.VISIBLE);
				if (extraParams.has("WarehouseName") && branchType != 2)
					printParams.put("WarehouseName", extraParams.getString("WarehouseName"));
				if (isTaxOpen) {
					((TextView) findViewById(R.id.rate_amt)).setVisibility(View.VISIBLE);
					if (extraParams.has("TaxAmt"))
						printParams.put("TaxAmt", extraParams.getString("TaxAmt"));
				}
				findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
				if (extraParams.has("OtherFee"))
					printParams.put("OtherFee", extraParams.getString("OtherFee"));
				findViewById(R.id.account).setVisibility(View.VISIBLE);
				if (extraParams.has("AccountName"))
					printParams.put("AccountName", extraParams.getString("AccountName"));
				findViewById(R.id.remark).setVisibility(View.VISIBLE);
				if (extraParams.has("Remark"))
					printParams.put("Remark", extraParams.getString("Remark"));
			} else if ("4".equals(busiType)) {
				findViewById(R.id.warehouse).setVisibility(View.VISIBLE);
				if (extraParams.has("WarehouseName") && branchType != 2)
					printParams.put("WarehouseName", extraParams.getString("WarehouseName"));
				((TextView) findViewById(R.id.related_no)).setVisibility(View.VISIBLE);
				if (extraParams.has("RelatedNo"))
					printParams.put("RelatedNo", extraParams.getString("RelatedNo"));
				if (isTaxOpen) {
					((TextView) findViewById(R.id.rate_amt)).setVisibility(View.VISIBLE);
					if (extraParams.has("TaxAmt"))
						printParams.put("TaxAmt", extraParams.getString("TaxAmt"));
				}
				findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
				if (extraParams.has("OtherFee"))
					printParams.put("OtherFee", extraParams.getString("OtherFee"));
				findViewById(R.id.account).setVisibility(View.VISIBLE);
				if (extraParams.has("AccountName"))
					printParams.put("AccountName", extraParams.getString("AccountName"));
				findViewById(R.id.remark).setVisibility(View.VISIBLE);
				if (extraParams.has("Remark"))
					printParams.put("Remark", extraParams.getString("Remark"));
			} else if ("5".equals(busiType)) {
				((TextView) findViewById(R.id.related_no)).setVisibility(View.VISIBLE);
				// Stock bills show the related number, warehouse and remark, and stock-out bills
				// add the logistics values.
				if (extraParams.has("RelatedNo"))
					printParams.put("RelatedNo", extraParams.getString("RelatedNo"));
				((TextView) findViewById(R.id.warehouse)).setVisibility(View.VISIBLE);
				if (extraParams.has("WarehouseName"))
					printParams.put("WarehouseName", extraParams.getString("WarehouseName"));
				findViewById(R.id.remark).setVisibility(View.VISIBLE);
				if (extraParams.has("Remark"))
					printParams.put("Remark", extraParams.getString("Remark"));
			} else if ("6".equals(busiType)) {
				((TextView) findViewById(R.id.related_no)).setVisibility(View.VISIBLE);
				if (extraParams.has("RelatedNo"))
					printParams.put("RelatedNo", extraParams.getString("RelatedNo"));
				((TextView) findViewById(R.id.warehouse)).setVisibility(View.VISIBLE);
				if (extraParams.has("WarehouseName"))
					printParams.put("WarehouseName", extraParams.getString("WarehouseName"));
				findViewById(R.id.logistics_info).setVisibility(View.VISIBLE);
				if (extraParams.has("wl_no"))
					printParams.put("wl_no", extraParams.getString("wl_no"));
				if (extraParams.has("wl_fee"))
					printParams.put("wl_fee", extraParams.getString("wl_fee"));
				if (extraParams.has("wl_account"))
					printParams.put("wl_account", extraParams.getString("wl_account"));
				if (extraParams.has("wl_company"))
					printParams.put("wl_company", extraParams.getString("wl_company"));
				findViewById(R.id.remark).setVisibility(View.VISIBLE);
				if (extraParams.has("Remark"))
					printParams.put("Remark", extraParams.getString("Remark"));
			} else if ("7".equals(busiType)) {
				((TextView) findViewById(R.id.FavAmt)).setVisibility(View.VISIBLE);
				// Receive and pay bills show discount, account and remark.
				if (extraParams.has("FavAmt"))
					printParams.put("FavAmt", extraParams.getString("FavAmt"));
				findViewById(R.id.account).setVisibility(View.VISIBLE);
				if (extraParams.has("AccountName"))
					printParams.put("AccountName", extraParams.getString("AccountName"));
				findViewById(R.id.remark).setVisibility(View.VISIBLE);
				if (extraParams.has("Remark"))
					printParams.put("Remark", extraParams.getString("Remark"));
			} else if ("8".equals(busiType)) {
				((TextView) findViewById(R.id.FavAmt)).setVisibility(View.VISIBLE);
				if (extraParams.has("FavAmt"))
					printParams.put("FavAmt", extraParams.getString("FavAmt"));
				findViewById(R.id.account).setVisibility(View.VISIBLE);
				if (extraParams.has("AccountName"))
					printParams.put("AccountName", extraParams.getString("AccountName"));
				findViewById(R.id.remark).setVisibility(View.VISIBLE);
				if (extraParams.has("Remark"))
					printParams.put("Remark", extraParams.getString("Remark"));
			}
		}
		
		// 处理自定义商品栏位名称
		if(paperWidth == 80){
			// Types other than 1 to 6 leave the field value empty and the label null, so they take
			// the with-form branch without changing any label.
			String settingField0 = "";
			TextView label = null;
			if("1".equals(busiType)){
				settingField0 = PermissionUtil.getJsonValue(printSetting, "Field9");
				label = (TextView) findViewById(R.id.product_label);
			}else if("2".equals(busiType)){
				settingField0 = PermissionUtil.getJsonValue(printSetting, "Field8");
				label = (TextView) findViewById(R.id.product_label);
			}else if("3".equals(busiType)){
				settingField0 = PermissionUtil.getJsonValue(printSetting, "Field6");
				label = (TextView) findViewById(R.id.product_label);
			}else if("4".equals(busiType)){
				settingField0 = PermissionUtil.getJsonValue(printSetting, "Field7");
				label = (TextView) findViewById(R.id.product_label);
			}else if("5".equals(busiType)){
				settingField0 = PermissionUtil.getJsonValue(printSetting, "Field4");
				label = (TextView) findViewById(R.id.product_label);
			}else if("6".equals(busiType)){
				settingField0 = PermissionUtil.getJsonValue(printSetting, "Field5");
				label = (TextView) findViewById(R.id.product_label);
			}
			// A field value that is non-empty and not "1" turns the form off. For example, type
			// "3" with Field6 "0" sets the label to "商品名称" and sends PrintProductForm false, while
			// an empty value or "1" keeps "商品名称/规格" and true.
			if(!StringUtils.isEmpty(settingField0) && !"1".equals(settingField0)){
				if(label != null)
					label.setText("商品名称");
				try {
					printParams.put("PrintProductForm", false);
					printProductForm = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				if(label != null)
					label.setText("商品名称/规格");
				try {
					printParams.put("PrintProductForm", true);
					printProductForm = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 打印：指定了打印机IP时直接打印，否则通过蓝牙打印
	final void startPrint() {
		// Nothing is printed until the bill data is available.
		if (printData == null)
			return;
		// A non-empty "PrintIP" extra sends the raw bill to the immediate-print action, and
		// Bluetooth is not checked on that path.
		if (getIntent().hasExtra("PrintIP") && StringUtils.isNotEmpty(getIntent().getStringExtra("PrintIP"))) {
			Intent intent = new Intent("com.obbedor.wise.seller.action.PrintImmediatelyActivity");
			intent.putExtra("Type", busiType);
			// The classType extra is passed only for sale bills and sale orders.
			if ("1".equals(busiType))
				intent.putExtra("classType", SaleDetailActivity.class.getName());
			else if ("9".equals(busiType))
				intent.putExtra("classType", SaleOrderDetail.class.getName());
			intent.putExtra("PrintIP", getIntent().getStringExtra("PrintIP"));
			intent.putExtra("PrintData", printData.toString());
			startActivity(intent);
		} else if (bluetoothHelper.isBluetoothOpen()) {
			Intent intent = new Intent(this, BluetoothActivity.class);
			// Receive and pay bills are flagged so the print screen can use its receive/pay
			// format.
			if ("7".equals(busiType) || "8".equals(busiType))
				intent.putExtra("ReceivePay", true);
			// Sale bills and sale orders send the raw printData. Every other type sends
			// printParams, which holds only the values that the preview shows.
			if (!"1".equals(busiType) && !"9".equals(busiType)) {
				intent.putExtra("PrintData", printParams.toString());
				LogUtil.info("PrintData1", printParams.toString());
			} else
				intent.putExtra("PrintData", printData.toString());
			// Paper width, stock flag and bill type travel with every Bluetooth request.
			intent.putExtra("PrintSize", paperWidth);
			intent.putExtra("IsIO", isIO);
			intent.putExtra("Type", busiType);
			startActivity(intent);
		} else
			bluetoothHelper.openBluetooth(this);
	}

	/**
	 * Handles server replies for this screen. A successful reply is routed by its action name:
	 * bill details are parsed and drawn in the same order initData uses, and the setting reply
	 * builds the whole preview. A failed reply shows its message in a dialog. JSONExceptions are
	 * printed, not rethrown.
	 */
	@Override
	public void handle(Object msg, MessageType msgSrc) {
		try {
			if (msg instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) msg;

				// Only replies whose success flag is true are parsed; any other reply goes to the
				// message dialog below.
				if(response.getData().getBoolean(ServerResponse.KEY_SUCCESS)){
					hasData = true;
					// 相关单据详情
					if (BorrowInService.ACT_QUERY_SALE.equals(response.getAction())
							|| BorrowInService.ACT_QUERY_SALE_RETURN.equals(response.getAction())
							|| BorrowInService.ACT_QUERY_BUY.equals(response.getAction())
							|| BorrowInService.ACT_QUERY_BUY_RETURN.equals(response.getAction())
							|| "ACT_SaleOrder_QuerySaleOrderById".equals(response.getAction())
							|| "ACT_BuyOrder_QueryBuyOrderById".equals(response.getAction())) {

						// Sale, return, purchase and order details are parsed, then settings are
						// applied, then products are filled, the same order initData uses for a
						// "PrintData" extra.
						printData = response.getData().getJSONObject(ServerResponse.KEY_DATA);
						parsePrintData();
						try {
							applyPrintSettings();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						fillProductList();
					} else if(IOBusiness.ACT_QUERY_IO_IN.equals(response.getAction())
							|| IOBusiness.ACT_QUERY_IO_OUT.equals(response.getAction())){
						// Stock bills follow the same order with the stock parser and the stock
						// item list.
						printData = response.getData().getJSONObject(ServerResponse.KEY_DATA);
						parseIoData();
						applyPrintSettings();
						fillIoProductList();
					} else if (BillListService.ACT_QUERY_WRITE_OFF.equals(response.getAction())) {
						JSONObject dataJson = response.getData().getJSONObject(ServerResponse.KEY_DATA);
						// Write-off details sit under BillFields.DETAIL inside the data object,
						// and write-off bills skip the settings step.
						printData = dataJson.getJSONObject(BillFields.DETAIL);
						parseWriteOffData();
						fillWriteOffList();
					} else if (ProjectService.ACT_QUERY_RECEIVE_PAY.equals(response.getAction())) {
						// The receive/pay detail sits under "detail", and its write-off rows come
						// from the separate "BillDetail" array.
						JSONObject dataJson = response.getData().getJSONObject(ServerResponse.KEY_DATA);
						printData = dataJson.getJSONObject("detail");
						printData.put("HXList",response.getData().getJSONObject(ServerResponse.KEY_DATA).getJSONArray("BillDetail"));
						// The server's lower-case fields are copied onto the keys
						// parseReceivePayData reads; for example, a pay bill ("8") takes Name from
						// "suppliername" and a receive bill takes it from "clientname".
						printData.put("Name", PermissionUtil.getJsonValue(printData,"8".equals(busiType)?"suppliername":"clientname"));
						printData.put("AccountName", PermissionUtil.getJsonValue(printData,"accountname"));
						printData.put("CurAmt", PermissionUtil.getJsonValue(printData,"payment"));
						printData.put("FavAmt", PermissionUtil.getJsonValue(printData,"favamt"));
						printData.put("BillNO", PermissionUtil.getJsonValue(printData,"businesscode"));
						printData.put("Remark", PermissionUtil.getJsonValue(printData,"detailremark"));
						printData.put("BusiUser", PermissionUtil.getJsonValue(printData,"businessusername"));
						printData.put("CreateUserName", PermissionUtil.getJsonValue(printData,"createusername"));
						printData.put("CreateDate", PermissionUtil.getJsonValue(printData,"createdatestring"));
						printData.put("WriteBack", PermissionUtil.getJsonValue(printData,"writeback"));
						printData.put("BusiDate", PermissionUtil.getJsonValue(printData,"businessdatestring"));
						printData.put("BranchName", PermissionUtil.getJsonValue(printData,"branchname"));
						printData.put("BranchId", PermissionUtil.getJsonValue(printData,"branchid"));

						// Receive and pay bills have no product list, so after parsing only the
						// settings step runs.
						parseReceivePayData();
						applyPrintSettings();
					} else if ("ACT_getSettingByUserIdAndType".equals(response.getAction()))
						loadPrintSetting(response);
				} else {
					// A failed reply clears hasData and shows the server's message; the screen is
					// not filled from it.
					hasData = false;
					sendMessageToActivity(response.getData().getString(ServerResponse.KEY_MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only request code 1 is handled, and only when it reports RESULT_OK; it then starts the
	 * PRINT_ACTION intent with the same data choice that startPrint makes for Bluetooth.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case 1:
			if(resultCode==RESULT_OK){
				Intent intent = new Intent();
				intent.setAction(IntentActions.PRINT_ACTION);
				// This PrintData value is replaced by the later put under the same key, below.
				intent.putExtra("PrintData", printParams.toString());
				LogUtil.info("PrintData", printParams.toString());
				if ("7".equals(busiType) || "8".equals(busiType))
					intent.putExtra("ReceivePay", true);
				// Sale bills and sale orders send the raw printData, and every other type sends
				// printParams.
				if("1".equals(busiType) || "9".equals(busiType))
					intent.putExtra("PrintData", printData.toString());
				else{
					intent.putExtra("PrintData", printParams.toString());
					LogUtil.info("PrintData1", printParams.toString());
				}
				intent.putExtra("PrintSize", paperWidth);
				intent.putExtra("IsIO", isIO);
				PrintPreviewActivity.this.startActivity(intent);
			} 
			break;
		}
	}
	
	/**
	 * 处理出入库单数据
	 */
	public void parseIoData() {
		// Parses a stock-in or stock-out bill. It builds the labelled header lines, copies each
		// detail line into a map in writeOffList while adding its count to totalQuantity, and then
		// calls fillStockBillHeader. The remark, date and operator are read the same way for both
		// directions.
		JSONArray billDetailArr = null;
		String billname = "";
		String contact = "", operateUser = "", no2 = "";
		String no1 = "";
		String no1_1 = "";
		String no1_2 = "";
		String relatedNo = "";
		String warehouseName = "";
		String logisticsNo = "";
		String logisticsFee = "";
		String logisticsAccount = "";
		String logisticsName = "";
		
		// The remark keeps its label even when empty, giving just "备注：".
		String remark = PermissionUtil.getJsonValue(printData, IOKeys.REMARK);
		remark = "备注：" + StringUtils.nullToEmpty(remark);
		no2 = PermissionUtil.getJsonValue(printData, IOKeys.BILL_DATE);
		no2 = "日期: " + StringUtils.formatDate(no2);
		operateUser = PermissionUtil.getJsonValue(printData, IOKeys.OPERATOR_NAME);
		operateUser = "经手人: " + operateUser;
		// 入库单
		if (classType.equals(IOInDetailActivity.class.getName())) {
			billname = "入库单";
			// Stock-in bills label the contact as supplier, and only when the bill has a contact
			// name; otherwise contact stays "" and the line is hidden.
			if(StringUtils.isNotEmpty(PermissionUtil.getJsonValue(printData, IOKeys.CONTACT_NAME)))
				contact = "供应商:" + PermissionUtil.getJsonValue(printData, IOKeys.CONTACT_NAME);
			no1 = "单号:" + PermissionUtil.getJsonValue(printData, IOKeys.BILL_NO);
			no1_1 = PermissionUtil.getJsonValue(printData, IOKeys.BILL_NO);
			no1_2 = PermissionUtil.getJsonValue(printData, IOKeys.BILL_ID);
			// The related number is always labelled, even when the bill has none.
			relatedNo = "关联单号:" + PermissionUtil.getJsonValue(printData, IOKeys.RELATED_NO);
			// formatWarehouseName combines the branch name and warehouse name into the warehouse
			// text.
			warehouseName = "入库仓库:" + PermissionUtil.formatWarehouseName((PermissionUtil.getJsonValue(printData,IOKeys.BRANCH_NAME)),PermissionUtil.getJsonValue(printData, IOKeys.WAREHOUSE_NAME));
			
			try {
				billDetailArr = printData.getJSONArray(IOKeys.DETAIL_LIST);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 出库单
		if (classType.equals(IOOutDetailActivity.class.getName())) {
			// Stock-out bills label the contact as client under the same non-empty rule.
			if(StringUtils.isNotEmpty(PermissionUtil.getJsonValue(printData, IOKeys.CONTACT_NAME)))
				contact = "客户:" + PermissionUtil.getJsonValue(printData, IOKeys.CONTACT_NAME);
			no1 = "单号:" + PermissionUtil.getJsonValue(printData, IOKeys.BILL_NO);
			no1_1 = PermissionUtil.getJsonValue(printData, IOKeys.BILL_NO);
			no1_2 = PermissionUtil.getJsonValue(printData, IOKeys.BILL_ID);
			relatedNo = "关联单号:" + PermissionUtil.getJsonValue(printData, IOKeys.RELATED_NO);
			warehouseName = "出库仓库:" + PermissionUtil.formatWarehouseName((PermissionUtil.getJsonValue(printData,IOKeys.BRANCH_NAME)),PermissionUtil.getJsonValue(printData, IOKeys.WAREHOUSE_NAME));
			
			// Logistics values are labelled after nullToEmpty, so each one still prints its label
			// when the bill lacks the value; the freight fee is also formatted as money.
			logisticsNo = "物流单号:" + StringUtils.nullToEmpty(PermissionUtil.getJsonValue(printData, LogisticsFields.LOGISTICS_NO));
			logisticsFee = "运费(元):" + StringUtils.formatMoney(StringUtils.nullToEmpty(PermissionUtil.getJsonValue(printData, LogisticsFields.LOGISTICS_FEE)));
			logisticsAccount = "结算账户:" + StringUtils.nullToEmpty(PermissionUtil.getJsonValue(printData, LogisticsFields.LOGISTICS_ACCOUNT));
			logisticsName = "物流公司:" + StringUtils.nullToEmpty(PermissionUtil.getJsonValue(printData, LogisticsFields.LOGISTICS_COMPANY));
			try {
				billDetailArr = printData.getJSONArray(IOKeys.DETAIL_LIST);
				// The bill name is set in both the try and the catch, so it survives a missing
				// detail list.
				billname = "出库单";
			} catch (JSONException e) {
				e.printStackTrace();
				billname = "出库单";
			}
		}
		// Cleared before filling, so only this bill's lines are in the list.
		writeOffList.clear();

		for (int i = 0; i < billDetailArr.length(); i++) {
			JSONObject billDetail = null;
			try {
				billDetail = billDetailArr.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Map prdItem = new HashMap();
			Iterator<String> names = billDetail.keys();
			while (names.hasNext()) {
				String name2 = names.next();
				try {
					prdItem.put(name2, StringUtils.normalizeValue(billDetail.get(name2)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String amountStr = "";
			// Stock lines keep their count under IOKeys.COUNT for both directions.
			amountStr = prdItem.get(IOKeys.COUNT).toString();
			
			double quantity = StringUtils.toDouble(amountStr).doubleValue();
			totalQuantity = StringUtils.add(quantity, totalQuantity);
			writeOffList.add(prdItem);
		}
		try {
			// totalQuantity already includes these lines when the header shows the total.
			fillStockBillHeader(billname, contact, no1_2, no1, no1_1, relatedNo, warehouseName, no2, operateUser, logisticsNo, logisticsFee, logisticsAccount, logisticsName, remark);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** The title bar's print button. */
	static class PrintClickListener implements View.OnClickListener {
		/**
		 * The activity whose startPrint runs on every click, held as an explicit reference by this
		 * static nested class.
		 */
		private final PrintPreviewActivity activity;

		PrintClickListener(PrintPreviewActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.startPrint();
		}
	}
}
