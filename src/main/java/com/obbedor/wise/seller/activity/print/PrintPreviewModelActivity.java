/*
 * Shows a preview of a printable bill template filled with fixed sample values, and sends the same
 * sample bill to a printer when the print button is tapped. onCreate runs initLayout,
 * fillPreviewTexts, fillBusinessTexts and initPage in that order. The layout must exist before any
 * text is set, and titleBar is only found in fillBusinessTexts before initPage uses it. initPage
 * builds the printData JSON object and the static row lists, fills them from the bill type, then
 * lets applyFieldVisibility show the configured optional fields and copy their values into
 * printData. On a tap of print_model, startPrint (or onActivityResult after a result) passes
 * printData as a JSON string to a Bluetooth or LAN print activity.
 */
package com.obbedor.wise.seller.activity.print;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.data.WriteOffBillKeys;
import com.obbedor.wise.seller.service.BluetoothHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 票据模板预览
 */
public class PrintPreviewModelActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Found in fillBusinessTexts and used in initPage, so initPage must not run before
	 * fillBusinessTexts or setTitle is called on null.
	 */
	private TitleBarView titleBar = null;
	//1销售,2销售退货,3进货,4进货退货,5入库单,6出库单,7收款单,8付款单,9销售订单,10进货订单,11核销单
	private String billType = "1";
    /**
     * Only looked up when the bill type is not "11"; addProductRows and addIoRows add their
     * inflated rows to it.
     */
    private LinearLayout productListLayout = null;
    /**
     * Holds the first list of write-off rows: on type "11" it is looked up in fillBusinessTexts,
     * and on receipt or payment bills initPage points it at ll_bill_list instead.
     */
    private LinearLayout billListOneLayout = null;
	/**
	 * Holds the second write-off row list, and is only assigned for type "11".
	 */
	private LinearLayout billListTwoLayout = null;
	/**
	 * Set to true by applyFieldVisibility when the matching tax flag equals 1 for types 1, 2, 3,
	 * 4, 9 and 10; addProductRows reads it to decide on the tax-rate column, so it must run after
	 * applyFieldVisibility.
	 */
	private boolean hasTax = false;
	/**
	 * Parsed from the "PrintItemNames" extra; it stays null when the extra is absent, empty or not
	 * valid JSON. Its Field1…Field9 values equal "1" when an optional item is selected.
	 */
	JSONObject printItemConfig = null; //配置的打印项
	/**
	 * Replaced by the "WidthType" extra in initLayout; only "80" and "58" pick a layout for
	 * non-warehouse bills.
	 */
	private String widthType = "80";
	/**
	 * Checked in startPrint to see whether the Bluetooth adapter is on, and asked to request
	 * enabling when it is not.
	 */
	private BluetoothHelper printerManager = null;
	/**
	 * Collects every value sent to the printer, keyed by names such as BusiName, BusiNo,
	 * ShouldPayAmt and the optional keys added by applyFieldVisibility; startPrint serialises it
	 * with toString.
	 */
	private JSONObject printData = null;
	/**
	 * Read from the "DeviceIP" extra; a non-empty value sends sale and sale-order bills to the LAN
	 * print action instead of Bluetooth.
	 */
	private String deviceIp = "";

	/**
	 * 根据票据类型设置布局文件
	 */
	private void initLayout() {
		// The bill type stays a string, and every comparison puts the literal first, so a missing
		// extra gives null and simply matches no branch.
		billType = getIntent().getStringExtra("Type");
		// Print item configuration is optional; without it applyFieldVisibility skips all optional
		// fields.
		if (getIntent().hasExtra("PrintItemNames")) {
			String items = getIntent().getStringExtra("PrintItemNames");
			if (StringUtils.isNotEmpty(items)) {
				try {
					// A malformed string only prints a stack trace and leaves printItemConfig
					// null, so the preview still opens.
					printItemConfig = new JSONObject(items);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Read before the layout choice below, because the sale and purchase layouts depend on the
		// paper width.
		widthType = getIntent().getStringExtra("WidthType");
		// Stock-in and stock-out bills use one layout whatever the width.
		if("5".equals(billType) || "6".equals(billType)){//出入库单
			setContentView(R.layout.print_preview_io_warehouse);
		}else{
			// At 80 mm each bill type has its own layout, and the tax column header is hidden by
			// updateTaxAmtVisibility when the matching tax rate is off.
			if("80".equals(widthType)){
				if("9".equals(billType)){
					setContentView(R.layout.print_preview_sale_order);
					// Sale orders also need updateBranchNameVisibility, which only acts for type
					// "9".
					updateTaxAmtVisibility();
					updateBranchNameVisibility();
				}else if("1".equals(billType)){
					setContentView(R.layout.print_preview_sale);
					updateTaxAmtVisibility();
				}else if("2".equals(billType)){
					setContentView(R.layout.print_preview_sale_return);
					updateTaxAmtVisibility();
				}else if("3".equals(billType)){
					setContentView(R.layout.print_preview_buy);
					updateTaxAmtVisibility();
				}else if("10".equals(billType)){
					setContentView(R.layout.print_preview_buy_order);
					updateTaxAmtVisibility();
				}else if("4".equals(billType)){
					setContentView(R.layout.print_preview_buy_return);
					updateTaxAmtVisibility();
				}else if("7".equals(billType)){
					// Receipt and payment bills share one layout; the differing texts are set
					// later from billType.
					setContentView(R.layout.print_preview_receive);
				}else if("8".equals(billType)){
					setContentView(R.layout.print_preview_receive);
				}else if("11".equals(billType)){
					setContentView(R.layout.print_preview_writeoff);
				}
				
				// When the version type is 2, the tax column header is hidden on every 80 mm
				// layout except receipts and payments, whose layout is not searched for
				// tax_amt_str. For example, type "1" loses the header even if sale tax is on.
				if(2 == PermissionUtil.getVersionType()){
					if(!"7".equals(billType) && !"8".equals(billType)){
						findViewById(R.id.tax_amt_str).setVisibility(View.GONE);	
					}
				}
			}else if("58".equals(widthType)){
				//收款单、付款单
                if("7".equals(billType) || "8".equals(billType)) {
                    // Receipts and payments keep their own 58 mm layout, as they have no product
                    // table.
                    setContentView(R.layout.print_preview_receive_pay_58);
                }else if("11".equals(billType)){
                	setContentView(R.layout.print_preview_writeoff);
                }else{
                	// Every other 58 mm bill shares print_preview_model58, so the per-type titles
                	// and labels are written later in fillBusinessTexts.
                	setContentView(R.layout.print_preview_model58);   
                	// For sale orders this shows or hides the branch line; for any other type the
                	// call does nothing.
                	updateBranchNameVisibility();
                }
                // Only sale, sale return, purchase and purchase return bills show the bottom rule
                // at 58 mm; orders leave it as the layout defines it.
                if("1".equals(billType) || "2".equals(billType) || "3".equals(billType) || "4".equals(billType) ){
                	//销售、销售退货、进货、进货退货单显示底线
                	findViewById(R.id.line_bottom).setVisibility(View.VISIBLE);
                }
			}
		}
		// Each chosen layout is expected to contain print_model; onClick matches on this id to
		// start printing.
		findViewById(R.id.print_model).setVisibility(View.VISIBLE);
		findViewById(R.id.print_model).setOnClickListener(this);

	}
	
	/**
	 * 设置各种票据的业务字段
	 */
	private void fillBusinessTexts() {
		// Must run before initPage, which sets the title on this view.
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		// Write-off bills show two bill lists instead of a product table, so only one of the two
		// sets of container fields gets assigned.
		if("11".equals(billType)) {//核销时，展示单据列表
			billListOneLayout = (LinearLayout)findViewById(R.id.bill_list_one);
			billListTwoLayout = (LinearLayout)findViewById(R.id.bill_list_two);
		}else{
			productListLayout = (LinearLayout)findViewById(R.id.product_List);
		}
		// Orders have no warehouse, so the warehouse view is not looked up for types "9" and "10".
		if(!"9".equals(billType) && !"10".equals(billType)){//销售订单、进货订单没有仓库
			TextView warehouse = (TextView)findViewById(R.id.warehouse);
            if("1".equals(billType) || "4".equals(billType)) {//销售、进货退货单出库仓库
				// selectByVersion chooses between the two warehouse labels; the result is written
				// here after fillPreviewTexts, so this text wins over the fixed one set there.
				warehouse.setText("出库仓库：" + PermissionUtil.selectByVersion("总部","默认仓库"));
                ((TextView) findViewById(R.id.account)).setText("结算账户：现金");
            }else if("2".equals(billType) || "3".equals(billType)){
				warehouse.setText("入库仓库：" + PermissionUtil.selectByVersion("总部","默认仓库"));
                ((TextView) findViewById(R.id.account)).setText("结算账户：现金");
            }else if("5".equals(billType)){
    			((TextView)findViewById(R.id.contact)).setText("供应商：鑫隆商贸");
    			((TextView)findViewById(R.id.busi_name)).setText("入库单");
    			((TextView)findViewById(R.id.busi_no)).setText("单号：RKD20140716001");
    		}else if("6".equals(billType)){
    			((TextView)findViewById(R.id.contact)).setText("客户：鑫隆商贸");
    			((TextView)findViewById(R.id.busi_name)).setText("出库单");
    			((TextView)findViewById(R.id.busi_no)).setText("单号：CKD20140716001");
    		}else if("7".equals(billType)) {//收款单
                ((TextView) findViewById(R.id.busi_name)).setText("收款单");
                ((TextView) findViewById(R.id.contact)).setText("客户：鑫隆商贸");
                ((TextView) findViewById(R.id.busi_no)).setText("单号：SKD20140716001");
                ((TextView) findViewById(R.id.cur_amt)).setText("本次收款：430");
                ((TextView) findViewById(R.id.tv_hx)).setText("合计核销：200");
                ((TextView) findViewById(R.id.tv_yf)).setText("本次预收：230");
                ((TextView) findViewById(R.id.all_amt_two)).setText("200");
    		}else if("8".equals(billType)){//付款单
                ((TextView) findViewById(R.id.busi_name)).setText("付款单");
                ((TextView) findViewById(R.id.contact)).setText("供应商：鑫隆商贸");
                ((TextView) findViewById(R.id.busi_no)).setText("单号：FKD20140716001");
                ((TextView) findViewById(R.id.cur_amt)).setText("本次付款：430");
                ((TextView) findViewById(R.id.tv_hx)).setText("合计核销：200");
                ((TextView) findViewById(R.id.tv_yf)).setText("本次预付：230");
                ((TextView) findViewById(R.id.all_amt_two)).setText("200");
    		}else if("11".equals(billType)){
    			((TextView)findViewById(R.id.busiType)).setText("业务类型：预收冲应收");
    			((TextView)findViewById(R.id.busi_name)).setText("核销单");
    			((TextView)findViewById(R.id.client)).setText("客户：鑫隆商贸");
    			((TextView)findViewById(R.id.busi_no)).setText("单号：HXD20140716001");
                ((TextView) findViewById(R.id.all_amt_one)).setText("1.00");
                ((TextView) findViewById(R.id.all_amt_two)).setText("1.00");
    		}
		}
		
		// At 58 mm the shared layout carries no title, so the bill name, contact, number and
		// warehouse text are set here for each type.
		if("58".equals(widthType)){
			// Looked up before the branches, so the layout must contain all five ids even when a
			// branch uses only some of them.
			TextView warehouse = (TextView)findViewById(R.id.warehouse);
			TextView contact = (TextView)findViewById(R.id.contact);
			TextView busiName = (TextView)findViewById(R.id.busi_name);
			TextView busiNo = (TextView)findViewById(R.id.busi_no);
			TextView account = (TextView)findViewById(R.id.account);
			if("1".equals(billType)){
				busiName.setText("销售单");
				contact.setText("客户：鑫隆商贸");
				busiNo.setText("单号：XSD20140716001");
				warehouse.setText("出库仓库：" + PermissionUtil.selectByVersion("总部","默认仓库"));
			}else if("9".equals(billType)){
				busiName.setText("销售订单");
				contact.setText("客户：鑫隆商贸");
				busiNo.setText("单号：XDD20140716001");
				// Orders have neither warehouse nor settlement account, so both lines are hidden
				// instead of being filled.
				warehouse.setVisibility(View.GONE);
				account.setVisibility(View.GONE); 
			}else if("10".equals(billType)) {
				busiName.setText("进货订单");
				contact.setText("供应商：鑫隆商贸");
				busiNo.setText("单号：JDD20140716001");
				warehouse.setVisibility(View.GONE);
				account.setVisibility(View.GONE); 
			}else if("2".equals(billType)){
				busiName.setText("销售退货单");
				contact.setText("客户：鑫隆商贸");
				busiNo.setText("单号：XTD20140716001");
				warehouse.setText("入库仓库：" + PermissionUtil.selectByVersion("总部","默认仓库"));
			}else if("3".equals(billType)){
				busiName.setText("进货单");
				contact.setText("供应商：鑫隆商贸");
				busiNo.setText("单号：JHD20140716001");
				warehouse.setText("入库仓库：" + PermissionUtil.selectByVersion("总部","默认仓库"));
			}else if("4".equals(billType)){
				busiName.setText("进货退货单");
				contact.setText("供应商：鑫隆商贸");
				busiNo.setText("单号：JTD20140716001");
				warehouse.setText("出库仓库：" + PermissionUtil.selectByVersion("总部","默认仓库"));
			}else if("11".equals(billType)){
    			((TextView)findViewById(R.id.busiType)).setText("业务类型：预收冲应收");
    			busiName.setText("核销单");
    			((TextView)findViewById(R.id.client)).setText("客户：鑫隆商贸");
    			busiNo.setText("单号：HXD20140716001");
    		}
		}

	}
	
	/**
	 * Creates the print data and row lists, fills them for the bill type and builds the rows. It
	 * needs titleBar and the layouts from earlier steps, and applyFieldVisibility must run after
	 * printData is created and before addProductRows reads hasTax.
	 */
	private void initPage(){
		titleBar.setTitle("打印预览");
		// The helper is created per screen and kept in printerManager for startPrint and its
		// request to enable Bluetooth.
		printerManager = new BluetoothHelper(this);
		printData = new JSONObject();
		// The lists are static, so new empty lists replace rows from any earlier preview before
		// fresh sample rows are added.
		printItems = new ArrayList();
		printReceiveItems = new ArrayList();
		// Read through PermissionUtil instead of getStringExtra; the value decides between LAN and
		// Bluetooth printing in startPrint.
		deviceIp = PermissionUtil.getIntentExtra(getIntent(), "DeviceIP");
		// Fills the base printData keys first; header and footer are added after, and the optional
		// keys later in applyFieldVisibility.
		fillPrintData();
		String header = getIntent().getStringExtra("header");
		String footer = getIntent().getStringExtra("footer");
		try {
			// A null header or footer is put as given; the JSON library removes the key when the
			// value is null.
			printData.put("Header", header);
			printData.put("Footer", footer);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TextView headerTV = ((TextView)findViewById(R.id.header));
		// An empty header hides its line instead of leaving a blank row.
		if(StringUtils.isEmpty(header))
			headerTV.setVisibility(View.GONE);
		else
			headerTV.setText(header);
		TextView footerTV = ((TextView)findViewById(R.id.footer));
		// The footer line is made visible only when there is text for it.
		if(StringUtils.isNotEmpty(footer)) {
			footerTV.setText(footer);
			footerTV.setVisibility(View.VISIBLE);
		}else
			footerTV.setVisibility(View.GONE);
		
		// Write-off bills take their own path: two sample lists and two tables, with no product
		// rows and no call to applyFieldVisibility.
		if("11".equals(billType)){//核销
			fillSampleReceiveItems();
			addWriteOffRows();
		}else{
			if("7".equals(billType) || "8".equals(billType)){
				// With advance payments on, receipt and payment bills show the written-off bill
				// list and its totals, filled from the two sample rows.
				if(AppSession.getInstance().isOpenPrepay()) {//开启预收预付时
					billListOneLayout = (LinearLayout)findViewById(R.id.ll_bill_list);
					findViewById(R.id.ll_bill).setVisibility(View.VISIBLE);
					findViewById(R.id.ll_hx_info).setVisibility(View.VISIBLE);

					// Adds to printItems, which addWriteOffRowsFromItems then turns into rows in
					// billListOneLayout.
					fillSampleWriteOffItems();
					addWriteOffRowsFromItems();//核销列表数据填充
				}else{
					//非预收预付时
					billListOneLayout = (LinearLayout)findViewById(R.id.ll_bill_list);
					findViewById(R.id.ll_bill).setVisibility(View.GONE);
					findViewById(R.id.ll_hx_info).setVisibility(View.GONE);
					// The list is replaced with a new empty one, so no write-off rows are attached
					// for this case.
					printItems = new ArrayList();
				}
			}else {
				// Product sample rows are needed for every bill type except 7, 8 and 11, including
				// stock-in and stock-out bills.
				fillProductItems();
			}
			// Runs after the sample rows exist and before the rows are drawn, because it sets
			// hasTax, which addProductRows uses for the tax column.
			applyFieldVisibility();
			// Stock-in and stock-out bills use the simpler row layout with no prices.
			if("5".equals(billType) || "6".equals(billType)){
				addIoRows();
			}else{
				// Receipts and payments draw no product rows; their list, if any, was already
				// built above.
				if(!"7".equals(billType) && !"8".equals(billType)){
					addProductRows();
				}
			}
		}

	}

	/**
	 * Static rows shared by the fill and add methods; initPage replaces both before use.
	 */
	public static List printItems = null;
    public static List printReceiveItems = null;
	
	//填充打印数据
	private void fillPrintData(){

		try {
			// Stock-in and stock-out bills use the key Name for the party, while the other types
			// use ClientName.
			if("5".equals(billType)){//入库单
				printData.put("BusiName", "入库单");
				printData.put("Name", "供应商：鑫隆商贸");
				printData.put("BusiNo", "单号：RKD20140716001");
				printData.put("OperateUserName", "经手人：" + "管理员");
			}else if("6".equals(billType)){//出库单
				printData.put("BusiName", "出库单");
				printData.put("Name", "客户：鑫隆商贸");
				printData.put("BusiNo", "单号：CKD20140716001");
				printData.put("OperateUserName", "经手人：" + "管理员");
			}else if("7".equals(billType)){//收款单
				printData.put("BusiName", "收款单");
				printData.put("ClientName", "客户：鑫隆商贸");
				printData.put("BusiNo", "单号：SKD20140716001");
				// The handler for receipts and payments is sent without the prefix used for other
				// types.
				printData.put("OperateUserName", "管理员");
				printData.put("CurAmt", "本次收款：430");
				// HX and YSYF are only sent when advance payments are on, matching the sections
				// initPage shows in that case.
				if(AppSession.getInstance().isOpenPrepay()) {//开启预收预付时
					printData.put("HX", "合计核销：200");
					printData.put("YSYF", "本次预收：230");
				}
			}else if("8".equals(billType)){//付款单
				printData.put("BusiName", "付款单");
				printData.put("ClientName", "供应商：鑫隆商贸");
				printData.put("BusiNo", "单号：FKD20140716001");
				printData.put("OperateUserName", "管理员");
				printData.put("CurAmt", "本次付款：430");
				if(AppSession.getInstance().isOpenPrepay()) {//开启预收预付时
					printData.put("HX", "合计核销：200");
					printData.put("YSYF", "本次预付：230");
				}
			}else{
			    // Sale, sale return and sale order amounts depend on the sale tax flag, and the
			    // purchase types below on the purchase tax flag.
			    if("9".equals(billType)){
                    printData.put("BusiName", "销售订单");
                    printData.put("ClientName", "客户：鑫隆商贸");
                    printData.put("BusiNo", "单号：XDD20140716001");
                    // With tax on, the 4.2 tax is added: 430 should-pay becomes 434.2 and
                    // IsOpenTax tells the printer to print tax.
                    if(isOpenSaleTaxRate == 1){
                        printData.put("ShouldPayAmt", "应收金额：434.2");
                        printData.put("IsOpenTax",true);
                    }else{
                        printData.put("ShouldPayAmt", "应收金额：430");
                        printData.put("IsOpenTax",false);
                    }
                }else if("1".equals(billType)){//销售单
					printData.put("BusiName", "销售单");
					printData.put("ClientName", "客户：鑫隆商贸");
					printData.put("BusiNo", "单号：XSD20140716001");
					// Sample sale numbers: two rows of 210 total 420, plus other fees of 10 gives
					// 430 receivable; 420 received leaves the debt of 10 shown elsewhere.
					if(isOpenSaleTaxRate == 1){
						printData.put("ShouldPayAmt", "应收金额：434.2");
						printData.put("RealPayAmt", "实收金额：424.2");
						printData.put("IsOpenTax",true);
					}else{
						printData.put("ShouldPayAmt", "应收金额：430");
						printData.put("RealPayAmt", "实收金额：420");
						printData.put("IsOpenTax",false);
					}
				}else if("2".equals(billType)){//销售退货单
					printData.put("BusiName", "销售退货单");
					printData.put("ClientName", "客户：鑫隆商贸");
					printData.put("BusiNo", "单号：XTD20140716001");
					if(isOpenSaleTaxRate == 1){
						printData.put("ShouldPayAmt", "应退金额：434.2");
						printData.put("RealPayAmt", "实退金额：424.2");
						printData.put("IsOpenTax",true);
					}else{
						printData.put("ShouldPayAmt", "应退金额：430");
						printData.put("RealPayAmt", "实退金额：420");
						printData.put("IsOpenTax",false);
					}
				}else if("10".equals(billType)){//进货订单
					printData.put("BusiName", "进货订单");
					printData.put("ClientName", "供应商：鑫隆商贸");
					printData.put("BusiNo", "单号：JDD20140716001");
					if(isOpenPurchaseTaxRate == 1){
						printData.put("ShouldPayAmt", "应付金额：434.2");
						printData.put("IsOpenTax",true);
					}else{
						printData.put("ShouldPayAmt", "应付金额：430");
						printData.put("IsOpenTax",false);
					}
				}else if("3".equals(billType)){//进货单
					printData.put("BusiName", "进货单");
					printData.put("ClientName", "供应商：鑫隆商贸");
					printData.put("BusiNo", "单号：JHD20140716001");
					if(isOpenPurchaseTaxRate == 1){
						printData.put("ShouldPayAmt", "应付金额：434.2");
						printData.put("RealPayAmt", "实付金额：424.2");
						printData.put("IsOpenTax",true);
					}else{
						printData.put("ShouldPayAmt", "应付金额：430");
						printData.put("RealPayAmt", "实付金额：420");
						printData.put("IsOpenTax",false);
					}
				}else if("4".equals(billType)){//进货退货单
					printData.put("BusiName", "进货退货单");
					printData.put("ClientName", "供应商：鑫隆商贸");
					printData.put("BusiNo", "单号：JTD20140716001");
					if(isOpenPurchaseTaxRate == 1){
						printData.put("ShouldPayAmt", "应退金额：434.2");
						printData.put("RealPayAmt", "实退金额：424.2");
						printData.put("IsOpenTax",true);
					}else{
						printData.put("ShouldPayAmt", "应退金额：430");
						printData.put("RealPayAmt", "实退金额：420");
						printData.put("IsOpenTax",false);
					}
				}else if("11".equals(billType)){
			    	printData.put("BusiName", "核销单");
					printData.put("BusiTypeStr", "业务类型：预收冲应收");
					printData.put("WoTotalAmt", "1.00");
					printData.put("ClientName", "客户：鑫隆商贸");
					printData.put("BranchName", "门店：总店");
					printData.put("BusiType", "1");
					printData.put("BusiNo", "单号：HXD20160713114");
			    }

                // AllAmt and the prefixed handler are sent for every type reaching this branch,
                // including type "11".
                printData.put("AllAmt", "420");
                printData.put("OperateUserName", "经手人：" + "管理员");
            }

            // Date and item count are sent for every type; the count of 2 matches the two sample
            // rows.
            printData.put("BusiDate", "日期：2014-10-14");
            printData.put("AllCount", "2");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	//各种票据的固定样式
	private void fillPreviewTexts() {
		((TextView)findViewById(R.id.busi_date)).setText("日期：2014-10-14");
		((TextView)findViewById(R.id.operate_user)).setText("经手人：管理员");
		((TextView)findViewById(R.id.remark)).setText("备注：天天开心");

		// Stock-in and stock-out layouts need the item count and the logistics lines.
		if("5".equals(billType) || "6".equals(billType)){
			((TextView)findViewById(R.id.all_count)).setText("2");
			((TextView)findViewById(R.id.logistics_company)).setText("物流公司：顺风快递");
			((TextView)findViewById(R.id.logistics_busi_no)).setText("物流单号：11111111111111");
			((TextView)findViewById(R.id.logistics_account)).setText("结算账户：现金");
			((TextView)findViewById(R.id.logistics_amt)).setText("运费(元)：0.00");
		}else if("11".equals(billType)){
	    	((TextView)findViewById(R.id.busiType)).setText("业务类型：预收冲应收");
			((TextView)findViewById(R.id.busi_name)).setText("核销单");
			((TextView)findViewById(R.id.client)).setText("客户：鑫隆商贸");
			
			// Version type 1 reveals the branch line on the write-off layout.
			if(1 == PermissionUtil.getVersionType()){
				findViewById(R.id.ll_branch).setVisibility(View.VISIBLE);
				TextView branchTV = (TextView)findViewById(R.id.branch);
				branchTV.setText("门店：总店");
			}
			
			((TextView)findViewById(R.id.busi_no)).setText("单号：HXD20140716001");
		}else{
			// Orders have no settlement account line, so account is not searched for types "9" and
			// "10".
			if(!"9".equals(billType) && !"10".equals(billType)){//订单时暂无账户
				((TextView)findViewById(R.id.account)).setText("结算账户：现金");
			}
			// At 80 mm each bill type sets its own labels; at 58 mm one block below serves them
			// all.
			if("80".equals(widthType)){
				if("9".equals(billType)){//销售订单
					((TextView)findViewById(R.id.sale_type)).setText("销售类型：零售");
					((TextView)findViewById(R.id.contact)).setText("客户：鑫隆商贸");
					TextView busi_no = ((TextView)findViewById(R.id.busi_no));
					((TextView)findViewById(R.id.all_count)).setText("2");
					((TextView)findViewById(R.id.all_amt)).setText("420");
					busi_no.setText("单号：XDD20140716001");
                    ((TextView)findViewById(R.id.discount_rate)).setText("折扣率：100%");
					((TextView)findViewById(R.id.rate_amt)).setText("折后税额：" + StringUtils.formatDecimal("4.2"));
					((TextView)findViewById(R.id.other_fee)).setText("其他费用：10");
					((TextView)findViewById(R.id.should_pay_amt)).setText("应收金额：430");
				}else if("1".equals(billType)){//销售单
					((TextView)findViewById(R.id.sale_type)).setText("销售类型：零售");
					((TextView)findViewById(R.id.warehouse)).setText("出库仓库：默认仓库");
					((TextView)findViewById(R.id.contact)).setText("客户：鑫隆商贸");
					TextView busi_no = ((TextView)findViewById(R.id.busi_no));
					((TextView)findViewById(R.id.all_count)).setText("2");
					((TextView)findViewById(R.id.all_amt)).setText("420");
					busi_no.setText("单号：XSD20140716001");

					((TextView)findViewById(R.id.discount_rate)).setText("折扣率：100%");
					((TextView)findViewById(R.id.rate_amt)).setText("折后税额："+StringUtils.formatDecimal("4.2"));
					((TextView)findViewById(R.id.other_fee)).setText("其他费用：10");
					((TextView)findViewById(R.id.should_pay_amt)).setText("应收金额：430");
                    ((TextView)findViewById(R.id.real_pay_amt)).setText("实收金额：420");
                    ((TextView)findViewById(R.id.all_debt)).setText("累计应收欠款：10");
				}else if("2".equals(billType)){//销售退货单
					((TextView)findViewById(R.id.sale_type)).setText("销售类型：零售");
					((TextView)findViewById(R.id.warehouse)).setText("入库仓库：默认仓库");
					((TextView)findViewById(R.id.contact)).setText("客户：鑫隆商贸");
					TextView busi_no = ((TextView)findViewById(R.id.busi_no));
					((TextView)findViewById(R.id.all_count)).setText("2");
					((TextView)findViewById(R.id.all_amt)).setText("420");
					busi_no.setText("单号：XTD20140716001");
					((TextView)findViewById(R.id.related_no)).setText("关联销售单号：XSD20140716001");

					((TextView)findViewById(R.id.rate_amt)).setText("税额：" + StringUtils.formatDecimal("4.2"));
					((TextView)findViewById(R.id.other_fee)).setText("其他费用：10");
					((TextView)findViewById(R.id.should_pay_amt)).setText("应退金额：430");
					((TextView)findViewById(R.id.real_pay_amt)).setText("实退金额：420");
				}else if("10".equals(billType)){//进货订单
					((TextView)findViewById(R.id.contact)).setText("供应商：鑫隆商贸");
					TextView busi_no = ((TextView)findViewById(R.id.busi_no));
					((TextView)findViewById(R.id.all_count)).setText("2");
					((TextView)findViewById(R.id.all_amt)).setText("420");
					busi_no.setText("单号：JDD20140716001");

					((TextView)findViewById(R.id.rate_amt)).setText("税额：" + StringUtils.formatDecimal(""+StringUtils.formatDecimal("4.2")));
					((TextView)findViewById(R.id.other_fee)).setText("其他费用：10");
					((TextView)findViewById(R.id.should_pay_amt)).setText("应付金额：430");
				}else if("3".equals(billType)){//进货单
					((TextView)findViewById(R.id.warehouse)).setText("入库仓库：默认仓库");
					((TextView)findViewById(R.id.contact)).setText("供应商：鑫隆商贸");
					TextView busi_no = ((TextView)findViewById(R.id.busi_no));
					((TextView)findViewById(R.id.all_count)).setText("2");
					((TextView)findViewById(R.id.all_amt)).setText("420");
					busi_no.setText("单号：JHD20140716001");
					((TextView)findViewById(R.id.rate_amt)).setText("税额：" + StringUtils.formatDecimal(""+StringUtils.formatDecimal("4.2")));
					((TextView)findViewById(R.id.other_fee)).setText("其他费用：10");
					((TextView)findViewById(R.id.should_pay_amt)).setText("应付金额：430");
					((TextView)findViewById(R.id.real_pay_amt)).setText("实付金额：420");
				}else if("4".equals(billType)){//进货退货单
					((TextView)findViewById(R.id.warehouse)).setText("出库仓库："+"默认仓库");
					((TextView)findViewById(R.id.contact)).setText("供应商：鑫隆商贸");
					TextView busi_no = ((TextView)findViewById(R.id.busi_no));
					((TextView)findViewById(R.id.all_count)).setText("2");
					((TextView)findViewById(R.id.all_amt)).setText("420");
					busi_no.setText("单号：JTD20140716001");
					TextView related_no = ((TextView)findViewById(R.id.related_no));
					related_no.setText("关联进货单号：JHD20140716001");

					((TextView)findViewById(R.id.rate_amt)).setText("税额：" + StringUtils.formatDecimal(""+StringUtils.formatDecimal("4.2")));
					((TextView)findViewById(R.id.other_fee)).setText("其他费用：10");
					((TextView)findViewById(R.id.should_pay_amt)).setText("应退金额：430");
					((TextView)findViewById(R.id.real_pay_amt)).setText("实退金额：420");
				}else if("7".equals(billType)){
					((TextView)findViewById(R.id.FavAmt)).setText("优惠："+10+"");
				}else if("8".equals(billType)){
					((TextView)findViewById(R.id.FavAmt)).setText("优惠："+10+"");
				}
			}else if("58".equals(widthType)){//58的
                // At 58 mm receipts and payments only need the discount line; all other types
                // share the block below.
                if("7".equals(billType) || "8".equals(billType)){
                    ((TextView)findViewById(R.id.FavAmt)).setText("优惠："+10+"");
                }else{
                    ((TextView)findViewById(R.id.sale_type)).setText("销售类型：零售");
                    ((TextView)findViewById(R.id.warehouse)).setText("出库仓库：默认仓库");
                    ((TextView)findViewById(R.id.contact)).setText("客户：鑫隆商贸");
                    TextView busi_no = ((TextView)findViewById(R.id.busi_no));
                    ((TextView)findViewById(R.id.all_count)).setText("2");
                    ((TextView)findViewById(R.id.all_amt)).setText("420");
                    busi_no.setText("单号：XSD20140716001");

                    ((TextView)findViewById(R.id.discount_rate)).setText("折扣率：100%");
                    ((TextView)findViewById(R.id.rate_amt)).setText("折后税额：" + StringUtils.formatDecimal("" + StringUtils.formatDecimal("4.2")));
                    ((TextView)findViewById(R.id.other_fee)).setText("其他费用：10");
                    // Picks the amount label from the bill type; for example type "3" reads
                    // payable 430 and type "2" reads refundable 430.
                    TextView should_pay_amt = ((TextView)findViewById(R.id.should_pay_amt));
                    if("1".equals(billType) ||"9".equals(billType)){
                        should_pay_amt.setText("应收金额：430");
                    }else if("3".equals(billType) || "10".equals(billType)){
                        should_pay_amt.setText("应付金额：430");
                    }else if("2".equals(billType) || "4".equals(billType)){
                        should_pay_amt.setText("应退金额：430");
                    }else
                        should_pay_amt.setText("总计金额：430");

                    // Orders have no paid amount, so the line is hidden; other types get a
                    // received, paid or refunded label.
                    TextView real_pay_amt = ((TextView)findViewById(R.id.real_pay_amt));
                    if("9".equals(billType) || "10".equals(billType)){
                        real_pay_amt.setVisibility(View.GONE);
                    }else if("1".equals(billType)){
                        real_pay_amt.setText("实收金额：420");
                    }else if("3".equals(billType)){
                        real_pay_amt.setText("实付金额：420");
                    }else if("2".equals(billType) || "4".equals(billType)){
                        real_pay_amt.setText("实退金额：420");
                    }else
                        real_pay_amt.setText("实收金额：420");
                    ((TextView) findViewById(R.id.all_debt)).setText("累计应收欠款：10");
                }
			}
			
		}
	}

	/**
	 * Shows the optional lines chosen in printItemConfig and adds their values to printData. The
	 * meaning of each FieldN depends on the bill type: for a sale Field1 is sale type, Field2
	 * warehouse, Field3 discount, Field4 tax, Field5 other fee, Field6 account, Field7 remark and
	 * Field8 debt. Only the value "1" selects a field, and with no config nothing is added.
	 */
	private void applyFieldVisibility(){
		if(printItemConfig != null && printItemConfig.length()>0){
			// getJsonValue is called for all eight keys up front; bill types that use fewer fields
			// just ignore the rest.
			String field1 = PermissionUtil.getJsonValue(printItemConfig,"Field1");
			String field2 = PermissionUtil.getJsonValue(printItemConfig,"Field2");
			String field3 = PermissionUtil.getJsonValue(printItemConfig,"Field3");
			String field4 = PermissionUtil.getJsonValue(printItemConfig,"Field4");
			String field5 = PermissionUtil.getJsonValue(printItemConfig,"Field5");
			String field6 = PermissionUtil.getJsonValue(printItemConfig,"Field6");
			String field7 = PermissionUtil.getJsonValue(printItemConfig,"Field7");
			String field8 = PermissionUtil.getJsonValue(printItemConfig,"Field8");

			try {
				if("9".equals(billType)){
					if("1".equals(field1)){
						findViewById(R.id.sale_type).setVisibility(View.VISIBLE);
						printData.put("SaleType", "销售类型：零售");
					}
					if("1".equals(field2)){
						findViewById(R.id.discount_rate).setVisibility(View.VISIBLE);
						printData.put("DiscountRate", "折扣率："+"100%");
					}
					// hasTax is set when the tax flag is on, even when the tax field itself is not
					// selected.
					if(isOpenSaleTaxRate==1 ){
						hasTax = true;
						if("1".equals(field3)){//税额
							findViewById(R.id.rate_amt).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.should_pay_amt)).setText("应收金额：43"+StringUtils.formatDecimal("4.2"));
							printData.put("TaxAmt", "折后税额："+StringUtils.formatDecimal(""+StringUtils.formatDecimal("4.2")));
						}
					}

					if("1".equals(field4)){//其他费用
						findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
						printData.put("OtherFee", "其他费用：10");
					}

					if("1".equals(field5)) {//备注
						findViewById(R.id.remark).setVisibility(View.VISIBLE);
						printData.put("Remark", "备注：天天开心");
					}
					// The branch line is hidden here when Field6 is not "1", overriding
					// updateBranchNameVisibility.
					if("1".equals(field6)){//门店
						findViewById(R.id.branch_name).setVisibility(View.VISIBLE);
						printData.put("BranchName", "门店：总部");
					}else{
						findViewById(R.id.branch_name).setVisibility(View.GONE);
					}
				}else if("1".equals(billType)){
					if("1".equals(field1)){
						findViewById(R.id.sale_type).setVisibility(View.VISIBLE);
						printData.put("SaleType", "销售类型：零售");
					}
					if("1".equals(field2)){
						findViewById(R.id.warehouse).setVisibility(View.VISIBLE);
						printData.put("WarehouseName","出库仓库："+PermissionUtil.selectByVersion("总部","默认仓库"));
					}
					if("1".equals(field3)){
						findViewById(R.id.discount_rate).setVisibility(View.VISIBLE);
						printData.put("DiscountRate", "折扣率："+"100%");
					}
					if(isOpenSaleTaxRate==1 ){
						hasTax = true;
						if("1".equals(field4)){//税额
							findViewById(R.id.rate_amt).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.should_pay_amt)).setText("应收金额：43"+StringUtils.formatDecimal("4.2"));
							((TextView)findViewById(R.id.real_pay_amt)).setText("实收金额：42"+StringUtils.formatDecimal("4.2"));
							printData.put("TaxAmt", "折后税额："+StringUtils.formatDecimal("" + StringUtils.formatDecimal("4.2")));
						}
					}

					if("1".equals(field5)){//其他费用
						findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
						printData.put("OtherFee", "其他费用：10");
					}

					if("1".equals(field6)){
						findViewById(R.id.account).setVisibility(View.VISIBLE);
						printData.put("AccountName","结算账户：现金");
					}
					if("1".equals(field7)) {//备注
						findViewById(R.id.remark).setVisibility(View.VISIBLE);
						printData.put("Remark", "备注：天天开心");
					}
					if("1".equals(field8)){//累计应收欠款
						findViewById(R.id.all_debt).setVisibility(View.VISIBLE);
						printData.put("AllDebt", "累计应收欠款：10");
					}
				}else if("2".equals(billType)) {
					if("1".equals(field1)){
						findViewById(R.id.sale_type).setVisibility(View.VISIBLE);
						printData.put("SaleType", "销售类型：零售");
					}
					if("1".equals(field2)){
						findViewById(R.id.warehouse).setVisibility(View.VISIBLE);
						printData.put("WarehouseName","入库仓库："+PermissionUtil.selectByVersion("总部","默认仓库"));
					}
					 // The related number is written into the view first, and printData takes the
					 // text back from the view, so both always match.
					 if("1".equals(field3)){
						TextView related_no = (TextView)findViewById(R.id.related_no);
						related_no.setText("关联单号："+"XSD20140716001");
						related_no.setVisibility(View.VISIBLE);
						printData.put("RelatedNo",related_no.getText().toString());
					}

					if(isOpenSaleTaxRate==1 ){
						hasTax = true;
						if("1".equals(field4)){//税额
							TextView rate_amt = (TextView)findViewById(R.id.rate_amt);
							rate_amt.setText("税额："+StringUtils.formatDecimal("" + StringUtils.formatDecimal("4.2")));
							rate_amt.setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.should_pay_amt)).setText("应退金额：43"+StringUtils.formatDecimal("4.2"));
							((TextView)findViewById(R.id.real_pay_amt)).setText("实退金额：42"+StringUtils.formatDecimal("4.2"));
							printData.put("TaxAmt", "税额："+StringUtils.formatDecimal("" + StringUtils.formatDecimal("4.2")));
						}
					}

					if("1".equals(field5)){//其他费用
						findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
						printData.put("OtherFee", "其他费用：10");
					}

					if("1".equals(field6)){
						findViewById(R.id.account).setVisibility(View.VISIBLE);
						printData.put("AccountName","结算账户：现金");
					}
					if("1".equals(field7)) {//备注
						findViewById(R.id.remark).setVisibility(View.VISIBLE);
						printData.put("Remark", "备注：天天开心");
					}
				}else if("10".equals(billType)) {
					// Purchase orders have no sale type or warehouse, so Field1 is the tax field
					// here.
					if(isOpenPurchaseTaxRate==1 ){
						hasTax = true;
						if("1".equals(field1)){//税额
							TextView rate_amt = (TextView)findViewById(R.id.rate_amt);
							rate_amt.setText("税额："+StringUtils.formatDecimal("" + StringUtils.formatDecimal("4.2")));
							rate_amt.setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.should_pay_amt)).setText("应付金额：43"+StringUtils.formatDecimal("4.2"));
							printData.put("TaxAmt", "税额："+StringUtils.formatDecimal("" + StringUtils.formatDecimal("4.2")));
						}
					}
					if("1".equals(field2)){//其他费用
						findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
						printData.put("OtherFee", "其他费用：10");
					}
					if("1".equals(field3)) {//备注
						findViewById(R.id.remark).setVisibility(View.VISIBLE);
						printData.put("Remark", "备注：天天开心");
					}
				}else if("3".equals(billType)) {
					if("1".equals(field1)){//入库仓库
						findViewById(R.id.warehouse).setVisibility(View.VISIBLE);
						printData.put("WarehouseName","入库仓库："+PermissionUtil.selectByVersion("总部","默认仓库"));
					}
					if(isOpenPurchaseTaxRate==1 ){
						hasTax = true;
						if("1".equals(field2)){//税额
							TextView rate_amt = (TextView)findViewById(R.id.rate_amt);
							rate_amt.setText("税额："+StringUtils.formatDecimal("" + StringUtils.formatDecimal("4.2")));
							rate_amt.setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.should_pay_amt)).setText("应付金额：43"+StringUtils.formatDecimal("4.2"));
							((TextView)findViewById(R.id.real_pay_amt)).setText("实付金额：42"+StringUtils.formatDecimal("4.2"));
							printData.put("TaxAmt", "税额："+StringUtils.formatDecimal("" + StringUtils.formatDecimal("4.2")));
						}
					}
					if("1".equals(field3)){//其他费用
						findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
						printData.put("OtherFee", "其他费用：10");
					}
					if("1".equals(field4)){//结算账户
						findViewById(R.id.account).setVisibility(View.VISIBLE);
						printData.put("AccountName","结算账户：现金");
					}

					if("1".equals(field5)) {//备注
						findViewById(R.id.remark).setVisibility(View.VISIBLE);
						printData.put("Remark", "备注：天天开心");
					}
				}else if("4".equals(billType)) {
					if("1".equals(field1)){//出库仓库
						findViewById(R.id.warehouse).setVisibility(View.VISIBLE);
						printData.put("WarehouseName","出库仓库："+PermissionUtil.selectByVersion("总部","默认仓库"));
					}
					if("1".equals(field2)){//关联单号
						TextView related_no = (TextView)findViewById(R.id.related_no);
						related_no.setText("关联单号："+"JHD20140716001");
						related_no.setVisibility(View.VISIBLE);
						printData.put("RelatedNo",related_no.getText().toString());
					}
					if(isOpenPurchaseTaxRate==1 ){
						hasTax = true;
						if("1".equals(field3)){//税额
							TextView rate_amt = (TextView)findViewById(R.id.rate_amt);
							// For purchase returns the tax is formatted once here, unlike the
							// double formatting used for the other purchase types.
							rate_amt.setText("税额："+StringUtils.formatDecimal("4.2"));
							rate_amt.setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.should_pay_amt)).setText("应退金额：43"+StringUtils.formatDecimal("4.2"));
							((TextView)findViewById(R.id.real_pay_amt)).setText("实退金额：42"+StringUtils.formatDecimal("4.2"));
							printData.put("TaxAmt", "税额："+StringUtils.formatDecimal("4.2"));
						}
					}
					if("1".equals(field4)){//其他费用
						findViewById(R.id.other_fee).setVisibility(View.VISIBLE);
						printData.put("OtherFee", "其他费用：10");
					}
					if("1".equals(field5)){//结算账户
						findViewById(R.id.account).setVisibility(View.VISIBLE);
						printData.put("AccountName","结算账户：现金");
					}

					if("1".equals(field6)) {//备注
						findViewById(R.id.remark).setVisibility(View.VISIBLE);
						printData.put("Remark", "备注：天天开心");
					}
				}else if("5".equals(billType)) {//入库单
					if("1".equals(field1)){//关联单号
						TextView related_no = (TextView)findViewById(R.id.related_no);
						related_no.setText("关联单号："+"JHD20140716001");
						related_no.setVisibility(View.VISIBLE);
						printData.put("RelatedNo",related_no.getText().toString());
					}
					if("1".equals(field2)) {//入库仓库
						TextView warehouse = (TextView)findViewById(R.id.warehouse);
						warehouse.setText("入库仓库："+PermissionUtil.selectByVersion("总部","默认仓库"));
						warehouse.setVisibility(View.VISIBLE);
						printData.put("WarehouseName",warehouse.getText().toString());
					}
					if("1".equals(field3)) {//备注
						findViewById(R.id.remark).setVisibility(View.VISIBLE);
						printData.put("Remark", "备注：天天开心");
					}
				}else if("6".equals(billType)){//出库单
					if("1".equals(field1)){//关联单号
						TextView related_no = (TextView)findViewById(R.id.related_no);
						related_no.setText("关联单号："+"XSD20140716001");
						related_no.setVisibility(View.VISIBLE);
						printData.put("RelatedNo",related_no.getText().toString());
					}
					if("1".equals(field2)) {//出库仓库
						TextView warehouse = (TextView)findViewById(R.id.warehouse);
						warehouse.setText("出库仓库："+PermissionUtil.selectByVersion("总部","默认仓库"));
						warehouse.setVisibility(View.VISIBLE);
						printData.put("WarehouseName",warehouse.getText().toString());
					}
					// The logistics block is shown as a whole, and its four values are sent under
					// separate keys.
					if("1".equals(field3)){//物流信息
						findViewById(R.id.logistics_info).setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.logistics_account)).setText("结算账户："+"现金");
						printData.put("wl_no","物流单号：" + "11111111111111");
						printData.put("wl_fee","运费（元）：" + "0.00");
						printData.put("wl_account","结算账户：" + "现金");
						// The courier name sent to the printer differs in one character from the
						// one shown by fillPreviewTexts.
						printData.put("wl_company","物流公司：" + "顺丰快递");
					}
					if("1".equals(field4)){//备注
						findViewById(R.id.remark).setVisibility(View.VISIBLE);
						printData.put("Remark", "备注：天天开心");
					}
				}else if("7".equals(billType)){//收款单
					if("1".equals(field1)){
						// The discount text was set by fillPreviewTexts, so the value sent is
						// exactly what the preview shows.
						TextView FavAmt = (TextView)findViewById(R.id.FavAmt);
						FavAmt.setVisibility(View.VISIBLE);
						printData.put("FavAmt",FavAmt.getText().toString());
					}
					if("1".equals(field2)){
						findViewById(R.id.account).setVisibility(View.VISIBLE);
						printData.put("AccountName","结算账户：现金");
					}
					if("1".equals(field3)){
						findViewById(R.id.remark).setVisibility(View.VISIBLE);
						printData.put("Remark","备注：天天开心");
					}
				}else if("8".equals(billType)){//付款单
					if("1".equals(field1)){
						TextView FavAmt = (TextView)findViewById(R.id.FavAmt);
						FavAmt.setVisibility(View.VISIBLE);
						printData.put("FavAmt",FavAmt.getText().toString());
					}
					if("1".equals(field2)){
						findViewById(R.id.account).setVisibility(View.VISIBLE);
						printData.put("AccountName","结算账户：现金");
					}
					if("1".equals(field3)){
						findViewById(R.id.remark).setVisibility(View.VISIBLE);
						printData.put("Remark","备注：天天开心");
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 填充核销单固定数据
	 */
	private void fillSampleReceiveItems() {
        // Fills the two write-off sample lists: printItems gets the bill being written off, and
        // printReceiveItems the receipt used to write it off, each with 1.00 written off this
        // time.
        Map map1 = new HashMap();
        Map map2 = new HashMap();
        
        map1.put(WriteOffBillKeys.BILL_NO, "XSD20160707001");
        map1.put(WriteOffBillKeys.BUSI_TYPE_STR, "销售");
        map1.put(WriteOffBillKeys.WO_AMT, "1.00");
        map1.put(WriteOffBillKeys.THIS_WO_AMT, "1.00");
        // Goes into printItems, the first table; the receipt row below goes into
        // printReceiveItems, the second table.
        printItems.add(map1);
        
        map2.put(WriteOffBillKeys.BILL_NO, "SKD20160708000");
        map2.put(WriteOffBillKeys.BUSI_TYPE_STR, "收款单");
        map2.put(WriteOffBillKeys.WO_AMT, "90.00");
        map2.put(WriteOffBillKeys.THIS_WO_AMT, "1.00");
        printReceiveItems.add(map2);
	}
	
	/**
	 * 填充预收预付管理下的收付款单中的单据固定数据
	 */
	private void fillSampleWriteOffItems(){
        // Sample rows for receipts and payments with advance payments on: 100.00 written off from
        // each row gives the 200 total sent as HX.
        Map map1 = new HashMap();
        Map map2 = new HashMap();
        
        map1.put(WriteOffBillKeys.BILL_NO, "XSD20160707001");
        map1.put(WriteOffBillKeys.BUSI_TYPE_STR, "销售");
        map1.put(WriteOffBillKeys.WO_AMT, "400.00");
        map1.put(WriteOffBillKeys.THIS_WO_AMT, "100.00");
        map1.put("detailtype", 2);
        printItems.add(map1);
        
        map2.put(WriteOffBillKeys.BILL_NO, "无");
        map2.put(WriteOffBillKeys.BUSI_TYPE_STR, "期初");
        map2.put(WriteOffBillKeys.WO_AMT, "200.00");
        map2.put(WriteOffBillKeys.THIS_WO_AMT, "100.00");
        map2.put("detailtype", 2);
        printItems.add(map2);

	}
	
	/**
	 * 填充商品固定数据
	 */
	private void fillProductItems() {

        // Builds two identical sample product rows of price 210, count 1 and amount 210, totalling
        // 420. At 80 mm it also decides whether the specification column is printed.
        Map map1 = new HashMap();
        Map map2 = new HashMap();

		// Stays null for types without a matching branch, so the label update below is guarded.
		TextView product_label = null;
        if(!"5".equals(billType) && !"6".equals(billType)){
        	map1.put("UnitName", "个");
            map1.put("ProductName", "水洗麻坐垫");
            map1.put("TaxRate", "1%");
            map1.put(ProductKeys.PRICE, "210");
            map1.put(ProductKeys.COUNT, "1");
            map1.put(ProductKeys.SALE_AMT, "210");
        	map2.put("UnitName", "个");
            map2.put("ProductName", "水洗麻坐垫");
            map2.put("TaxRate", "1%");
            map2.put(ProductKeys.PRICE, "210");
            map2.put(ProductKeys.COUNT, "1");
            map2.put(ProductKeys.SALE_AMT, "210");
			// Only 80 mm layouts carry a specification column; at 58 mm ProductForm is never put
			// and no PrintProductForm key is sent.
			if("80".equals(widthType)){
				//是否打印规格的配置项
          	  String print_productForm = "";
				if("9".equals(billType)){
					// The key for the specification option differs by type: Field7 for sale
					// orders, Field9 for sales, and so on, following each type's field list.
					print_productForm = PermissionUtil.getJsonValue(printItemConfig,"Field7");//0不选 1选
					product_label = (TextView) findViewById(R.id.product_label);
				}else if("1".equals(billType)) {
					print_productForm = PermissionUtil.getJsonValue(printItemConfig,"Field9");//0不选 1选
					product_label = (TextView) findViewById(R.id.product_label);
				}else if("2".equals(billType)) {
					print_productForm = PermissionUtil.getJsonValue(printItemConfig,"Field8");//0不选 1选
					product_label = (TextView) findViewById(R.id.product_label);
				}else if("3".equals(billType)) {
					print_productForm = PermissionUtil.getJsonValue(printItemConfig,"Field6");//0不选 1选
					product_label = (TextView) findViewById(R.id.product_label);
				}else if("10".equals(billType)) {
					print_productForm = PermissionUtil.getJsonValue(printItemConfig,"Field4");//0不选 1选
					product_label = (TextView) findViewById(R.id.product_label);
				}else if("4".equals(billType)) {
					print_productForm = PermissionUtil.getJsonValue(printItemConfig,"Field7");//0不选 1选
					product_label = (TextView) findViewById(R.id.product_label);
				}

				// Specifications print by default: an empty value (no config or no key) behaves
				// like "1", and only another value turns them off.
				if (StringUtils.isEmpty(print_productForm) || "1".equals(print_productForm)){
					if(product_label!=null)
						product_label.setText("商品名称/规格");
					// The two sample rows get different specifications, so the preview shows how
					// each name is joined with its specification.
					map1.put("ProductForm", "蓝格子");
					map2.put("ProductForm", "红格子");
					try {
						printData.put("PrintProductForm", true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					if(product_label!=null)
						product_label.setText("商品名称");
					// An empty specification makes the row builders show the product name alone.
					map1.put("ProductForm", "");
					map2.put("ProductForm", "");
					try {
						printData.put("PrintProductForm", false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
          }
        }else { //出入库单
        	// Stock rows have no price or amount; only the first row carries a tax rate.
        	map1.put("UnitName", "个");
          	map1.put("ProductName", "水洗麻坐垫");
          	map1.put("TaxRate", "1%");
          	map1.put(IOKeys.COUNT, "1");
          	map2.put("UnitName", "个");
          	map2.put("ProductName", "水洗麻坐垫");
          	// Stock-in uses Field4 and stock-out Field5 for the specification option.
          	if(widthType.equals("80")){
	            	  String print_productForm = "";
					if("5".equals(billType)) {
						print_productForm = PermissionUtil.getJsonValue(printItemConfig,"Field4");//0不选 1选
						product_label = (TextView) findViewById(R.id.product_label);
					}else if("6".equals(billType)) {
						print_productForm = PermissionUtil.getJsonValue(printItemConfig,"Field5");//0不选 1选
						product_label = (TextView) findViewById(R.id.product_label);
					}	

					if (StringUtils.isEmpty(print_productForm) || "1".equals(print_productForm)){
						if(product_label!=null)
							product_label.setText("商品名称/规格");
						map1.put("ProductForm", "蓝格子");
						map2.put("ProductForm", "红格子");
						try {
							printData.put("PrintProductForm", true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						if(product_label!=null)
							product_label.setText("商品名称");
						map1.put("ProductForm", "");
						map2.put("ProductForm", "");
						try {
							printData.put("PrintProductForm", false);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
          	  }
          	  // The count for the second stock row is added after the width check, so it is
          	  // present at either width.
          	  map2.put(IOKeys.COUNT, "1");	
        }

        // Both rows are appended to the static list that addProductRows or addIoRows reads next.
        printItems.add(map1);
        printItems.add(map2);
        
	}
	
	
	//填充商品数据
	private void addProductRows(){
		// Inflates one row per item into productListLayout. At 58 mm the separate print_58 line is
		// shown and the amount column hidden; the tax rate column only appears at 80 mm when
		// hasTax is set.
		if(printItems != null){
			for(int i=0;i<printItems.size();i++)
			{
				Map item = (Map)printItems.get(i);
				LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(R.layout.print_merchat_item, null);
				// Each item map is expected to hold UnitName, ProductName, TaxRate, price, count
				// and amount, as fillProductItems puts them.
				String UnitName = item.get("UnitName").toString();
				String ProductName = item.get("ProductName").toString();
				
				// The specification is read through getMapValue, because rows built at 58 mm have
				// no ProductForm key.
				String ProductForm = PermissionUtil.getMapValue(item,"ProductForm");
				
				// A non-empty specification is appended after a slash, for example the product
				// name then "/" then the first row's specification.
				if(StringUtils.isNotEmpty(ProductForm))
					ProductName = ProductName + "/" + ProductForm;
				
				String TaxRate = item.get("TaxRate").toString();
				String Price = item.get(ProductKeys.PRICE).toString();
				String Count = item.get(ProductKeys.COUNT).toString();
				String SaleAmt = item.get(ProductKeys.SALE_AMT).toString();
				// Amount and price are shown through formatMoney; the raw strings are not
				// displayed.
				SaleAmt = StringUtils.formatMoney(SaleAmt);
				
				Price = StringUtils.formatMoney(Price);
				
				TextView product_name = (TextView)view.findViewById(R.id.product_name);
				TextView price = (TextView)view.findViewById(R.id.price);
				TextView amount = (TextView)view.findViewById(R.id.amout);
				TextView unit_name = (TextView)view.findViewById(R.id.unit_name);
				TextView tax_Rate = (TextView)view.findViewById(R.id.tax_Rate);
				TextView sale_amt = (TextView)view.findViewById(R.id.sale_amt);
				TextView money = (TextView)view.findViewById(R.id.money);
				
				LinearLayout print58Line = (LinearLayout)view.findViewById(R.id.print_58);
				// At 58 mm the amount moves to the print_58 line, which is filled through the
				// money view below.
				if("58".equals(widthType)){//58mm时显示print_58行，隐藏金额列
					print58Line.setVisibility(View.VISIBLE);
					sale_amt.setVisibility(View.GONE);
				}else{
					print58Line.setVisibility(View.GONE);
					sale_amt.setVisibility(View.VISIBLE);
				}
				
				// The dashed separator is dropped under the last row only, so the list ends
				// without a trailing line.
				if(i == printItems.size()-1)//去掉最后一根虚线
					view.findViewById(R.id.single_line).setVisibility(View.GONE);
				
				product_name.setText(ProductName);
				price.setText(Price);
				amount.setText(Count);
				unit_name.setText(UnitName);
				// Hidden by default and shown only for 80 mm bills with tax on.
				tax_Rate.setVisibility(View.GONE);
				if(hasTax && "80".equals(widthType)){
					tax_Rate.setVisibility(View.VISIBLE);
					tax_Rate.setText(TaxRate);
				}
				sale_amt.setText(SaleAmt);
				// The same amount goes into both the column and the 58 mm line, whichever one is
				// visible.
				money.setText(SaleAmt);
				
				productListLayout.addView(view);
			} 
		}
	}
	
	//填充核销单的两个单据列表
	private void addWriteOffRows(){
		// Builds the two write-off tables: printItems rows go to billListOneLayout and
		// printReceiveItems rows to billListTwoLayout, each with bill number, type, total and this
		// write-off amount.
		if(printItems!=null){
			for(int i=0;i<printItems.size();i++) {
				Map item = (Map)printItems.get(i);
				LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(R.layout.print_writeoff_item, null);
				String billNo = item.get(WriteOffBillKeys.BILL_NO).toString();
				String busiTypeStr = item.get(WriteOffBillKeys.BUSI_TYPE_STR).toString();
				String woAmt = item.get(WriteOffBillKeys.WO_AMT).toString();
				String thisWoAmt = item.get(WriteOffBillKeys.THIS_WO_AMT).toString();
				TextView billNoTV = (TextView)view.findViewById(R.id.billNo);
				TextView busiTypeTV = (TextView)view.findViewById(R.id.busitypestr);
				TextView woAmtTV = (TextView)view.findViewById(R.id.woamt);
				TextView thisWoAmtTV = (TextView)view.findViewById(R.id.thiswoamt);
                billNoTV.setText(billNo);
                busiTypeTV.setText(busiTypeStr);
                woAmtTV.setText(woAmt);
                thisWoAmtTV.setText(thisWoAmt);

                // billListOneLayout must have been found in fillBusinessTexts for type "11" before
                // this runs.
                billListOneLayout.addView(view);
            }
		}
		
		// The second table is built separately so its rows go to billListTwoLayout, not the first
		// list.
		if(printReceiveItems != null){
			for(int i=0;i<printReceiveItems.size();i++) {
				Map item = (Map)printReceiveItems.get(i);
				LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(R.layout.print_writeoff_item, null);
				String billNo = item.get(WriteOffBillKeys.BILL_NO).toString();
				String busiTypeStr = item.get(WriteOffBillKeys.BUSI_TYPE_STR).toString();
				String woAmt = item.get(WriteOffBillKeys.WO_AMT).toString();
				String thisWoAmt = item.get(WriteOffBillKeys.THIS_WO_AMT).toString();

				TextView billNoTV = (TextView)view.findViewById(R.id.billNo);
				TextView busiTypeTV = (TextView)view.findViewById(R.id.busitypestr);
				TextView woAmtTV = (TextView)view.findViewById(R.id.woamt);
				TextView thisWoAmtTV = (TextView)view.findViewById(R.id.thiswoamt);

                billNoTV.setText(billNo);
                busiTypeTV.setText(busiTypeStr);
                woAmtTV.setText(woAmt);
                thisWoAmtTV.setText(thisWoAmt);

                billListTwoLayout.addView(view);
            }

		}
	}


	/**
	 * Builds the single written-off bill list on receipts and payments from printItems, using the
	 * same row layout as the write-off bill.
	 */
	private void addWriteOffRowsFromItems(){
		if(printItems!=null){
			for(int i=0;i<printItems.size();i++) {
				Map item = (Map)printItems.get(i);
				LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(R.layout.print_writeoff_item, null);
				String billNo = item.get(WriteOffBillKeys.BILL_NO).toString();
				String busiTypeStr = item.get(WriteOffBillKeys.BUSI_TYPE_STR).toString();
				String woAmt = item.get(WriteOffBillKeys.WO_AMT).toString();
				String thisWoAmt = item.get(WriteOffBillKeys.THIS_WO_AMT).toString();
				TextView billNoTV = (TextView)view.findViewById(R.id.billNo);
				TextView busiTypeTV = (TextView)view.findViewById(R.id.busitypestr);
				TextView woAmtTV = (TextView)view.findViewById(R.id.woamt);
				TextView thisWoAmtTV = (TextView)view.findViewById(R.id.thiswoamt);
				billNoTV.setText(billNo);
				busiTypeTV.setText(busiTypeStr);
				woAmtTV.setText(woAmt);
				thisWoAmtTV.setText(thisWoAmt);

				// Uses the ll_bill_list container assigned in initPage just before this call.
				billListOneLayout.addView(view);
			}
		}
	}


	//出入库单详情列表
    private void addIoRows(){
        // Builds stock-in and stock-out rows with name, count and unit only, read through IOKeys,
        // appending a non-empty specification after a slash.
        if(printItems != null){
            for(int i=0;i<printItems.size();i++)
            {
                	Map item = (Map)printItems.get(i);
                	LayoutInflater inflater = getLayoutInflater();
                	View view = inflater.inflate(R.layout.print_merchat_io_item, null);
                	String ProductName = item.get(IOKeys.PRODUCT_NAME).toString();
                	String ProductForm = PermissionUtil.getMapValue(item,"ProductForm");
                	if(StringUtils.isNotEmpty(ProductForm))
                		ProductName = ProductName + "/" + ProductForm;
                    String UnitName = item.get(IOKeys.UNIT_NAME).toString();
                    String Count = item.get(IOKeys.COUNT).toString();

                	TextView product_name = (TextView)view.findViewById(R.id.product_name);
                    TextView amount = (TextView)view.findViewById(R.id.amout);
                    TextView unit_name = (TextView)view.findViewById(R.id.unit_name);

                	product_name.setText(ProductName);
                    amount.setText(Count);
                    unit_name.setText(UnitName);
                	
                	productListLayout.addView(view);
            }
        }
    }
	
	/**
	 * When Bluetooth is on, starts the print activity with printData and flags; otherwise asks
	 * printerManager to enable it, and printing continues in onActivityResult.
	 */
	private void startPrint(){
		if(printerManager.isEnabled()){
			Intent intent;
			// Only sales and sale orders may use the LAN printer, and only when deviceIp is
			// non-empty; every other case opens BluetoothActivity.
			if("1".equals(billType) || "9".equals(billType)) {//仅销售、订单支持局域网打印机
				if(StringUtils.isNotEmpty(deviceIp)){//局域网打印机
                    // The LAN print activity is started by action string and receives the address
                    // as PrintIP.
                    intent = new Intent("com.obbedor.wise.seller.action.PrintImmediatelyActivity");
					intent.putExtra("PrintIP", deviceIp);
				}else{
					intent = new Intent(this,BluetoothActivity.class);
				}
			}else{
				intent = new Intent(this,BluetoothActivity.class);
			}

			// The receiving activity gets the JSON text, the width as a number (toInt of "80" or
			// "58"), IsModel true and the bill type.
			intent.putExtra("PrintData", printData.toString());
			intent.putExtra("PrintSize", StringUtils.toInt(widthType));
			intent.putExtra("IsModel", true);
			intent.putExtra("Type", billType);
			// ReceivePay is only added for receipts and payments; IsIO is always added, true only
			// for stock-in and stock-out.
			if("7".equals(billType) || "8".equals(billType))
				intent.putExtra("ReceivePay",true);
			if("5".equals(billType) || "6".equals(billType))//出入库单
				intent.putExtra("IsIO", true);
			else
				intent.putExtra("IsIO", false);
			startActivity(intent);
		}else{
			// No print request is sent here; the user must tap again or the result path below
			// sends it.
			printerManager.requestEnable(this);
		}
	}

	/**
	 * Sends the same print request as startPrint, but only for request code 1 with RESULT_OK;
	 * other results are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode,int resultCode,
			Intent data) {
		if(requestCode == 1
			&& resultCode == RESULT_OK ){
			Intent intent;
			if("1".equals(billType) || "9".equals(billType)) {//仅销售、订单支持局域网打印机
				if(StringUtils.isNotEmpty(deviceIp)){//局域网打印机
					intent = new Intent("com.obbedor.wise.seller.action.PrintImmediatelyActivity");
					intent.putExtra("PrintIP", deviceIp);
				}else{
					// The Bluetooth path here uses IntentActions.ACTION_BLUETOOTH_PRINT instead of
					// the BluetoothActivity class, and also passes PrintIP, which may be empty.
					intent = new Intent();
					intent.putExtra("PrintIP", deviceIp);
					intent.setAction(IntentActions.ACTION_BLUETOOTH_PRINT);
				}
			}else{
				intent = new Intent();
				intent.putExtra("PrintIP", deviceIp);
				intent.setAction(IntentActions.ACTION_BLUETOOTH_PRINT);
			}

			intent.putExtra("PrintData", printData.toString());
			intent.putExtra("PrintSize", StringUtils.toInt(widthType));
			intent.putExtra("IsModel", true);
			intent.putExtra("Type", billType);
			if("7".equals(billType) || "8".equals(billType))
				intent.putExtra("ReceivePay",true);
			if("5".equals(billType) || "6".equals(billType))//出入库单
				intent.putExtra("IsIO", true);
			else
				intent.putExtra("IsIO", false);
			startActivity(intent);
		}
	}


	/**
	 * 控件的点击事件监听，通过switch语句判断是哪个控件被点击了
	 * @param view 点击的控件
	 */
	@Override
	public void onClick(View view) {
		// Only print_model is handled; other ids fall through the switch with no effect.
		int id = view.getId();
		switch(id) {
			case R.id.print_model:
				startPrint();
				break;
		}
	}

	/**
	 * 初始化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order below matters: the layout is set first, fixed texts next, business texts then
		// overwrite some of them, and initPage needs titleBar from fillBusinessTexts.
		super.onCreate(savedInstanceState);
		initLayout();
		fillPreviewTexts();
		fillBusinessTexts();
		initPage();
	}

	//销售订单按版本和门店设置显示门店字样
	private void updateBranchNameVisibility(){
		// Only sale orders have a branch line; it is shown for version type 1 when the session
		// shows branches, and hidden otherwise.
		if("9".equals(billType)){
			final TextView branch_nameTV = (TextView)findViewById(R.id.branch_name);
			if((PermissionUtil.getVersionType() == 1) && AppSession.getInstance().isShowBranch()){
				branch_nameTV.setVisibility(View.VISIBLE);
				branch_nameTV.setText("门店："+"总部");
			}else{
				branch_nameTV.setVisibility(View.GONE);
			}
		}
	}

	//未开启对应税率时隐藏税额
	private void updateTaxAmtVisibility() {
		// Sales, sale returns and sale orders follow the sale tax flag; purchases, purchase
		// returns and purchase orders follow the purchase tax flag.
		boolean is_tax = false;
		boolean is_purchase_tax = false;
		if("1".equals(billType) || "2".equals(billType) || "9".equals(billType))
			is_tax = true;
		else if("3".equals(billType) || "4".equals(billType) || "10".equals(billType))
			is_purchase_tax = true;

		// A flag of 0 hides the header; for example a purchase with the purchase tax flag at 0
		// loses the tax column header, while other types are left unchanged.
		if((isOpenSaleTaxRate == 0 && is_tax)||(isOpenPurchaseTaxRate == 0 && is_purchase_tax)){
			findViewById(R.id.tax_amt_str).setVisibility(View.GONE);
		}
	}

}
