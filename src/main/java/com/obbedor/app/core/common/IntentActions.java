/*
 * Holds only string constants and no behaviour; screens put them into Intent actions or extras and
 * compare what they receive with equals. An alias is written as a reference to a constant declared
 * above it, so the shared value lives in one place and changing it moves every alias with it. A
 * static field initializer cannot name, by simple name, a field declared further down, so each
 * alias must stay below its target. Three uses share one namespace: actions that start a screen,
 * ClassType and ActionType values carried in extras, and actions set on result intents.
 */
package com.obbedor.app.core.common;

/**
 * Intent action strings, one per screen, all under "com.obbedor.wise.seller.action.". Each screen
 * names the actions it answers to in the intent-filter of its manifest entry. Several names that
 * callers use for the same screen share that screen's string. A few entries are not actions but
 * ClassType or ActionType values the receiving screen compares, or the actions of result intents.
 */
public class IntentActions {

	// login.LoginActivity
	/** The login screen. BaseActivity starts it after logging out and when an optional update is declined. */
	public static final String START_ACTION = "com.obbedor.wise.seller.action.LoginSelectActivity";
	/**
	 * Alias of START_ACTION. A receiver sees only the string, so it cannot tell whether the caller
	 * wrote ACTION_LOGIN or START_ACTION.
	 */
	public static final String ACTION_LOGIN = START_ACTION;

	// login.PicLoginActivity
	public static final String ACTION_ALTERNATE_LOGIN = "com.obbedor.wise.seller.action.PicLoginActivity";

	// login.UserSelectActivity
	public static final String USER_SELECT = "com.obbedor.wise.seller.action.UserSelectActivity";

	/** Splash and the first-run help hand on to the login screen; MainActivity is started by class. */
	public static final String MAIN = START_ACTION;
	/**
	 * Chained alias: ACTION_LAUNCH names MAIN, which names START_ACTION, so all three hold the
	 * login screen's string. LAUNCH_ACTION further down looks alike but is a separate string.
	 */
	public static final String ACTION_LAUNCH = MAIN;

	// main.CustomMainActivity
	public static final String HOME = "com.obbedor.wise.seller.action.CustomMainActivity";

	// help.HelpActivity
	public static final String HELP = "com.obbedor.wise.seller.action.HelpActivity";

	// report.ReportActivity
	public static final String BUSINESS_REPORT = "com.obbedor.wise.seller.action.ReportActivity";

	// setting.SettingActivity
	public static final String SETTINGS = "com.obbedor.wise.seller.action.settingActivity";

	// setting.AppUpdateWayActivity
	public static final String APP_UPDATE_SETTING = "com.obbedor.wise.seller.action.AppUpdateWayActivity";

	// init.BeginningDataQueryActivity
	public static final String INIT_DATA = "com.obbedor.wise.seller.action.BeginningDataQueryActivity";

	// common.CommonSearchSelectActivity
	public static final String COMMON_SELECT = "com.obbedor.wise.seller.action.commonSearchSelect";
	/**
	 * EXTENDED_SELECT holds CommonSearchSelectActivity's string. Since the action is identical,
	 * any difference between an extended and a plain search select has to travel in extras.
	 */
	public static final String EXTENDED_SELECT = COMMON_SELECT;

	// common.CommonSelectHasHeadActivity
	public static final String SELECT = "com.obbedor.wise.seller.action.commonHasHeadSelect";
	/**
	 * The eleven names from here on all hold SELECT, so user, employee, warehouse, account and
	 * base-data pickers open the same screen. The action alone cannot tell them apart; the screen
	 * can only branch on what else the intent carries, such as a ClassType extra.
	 */
	public static final String ACTION_SELECT = SELECT;
	public static final String SELECT_DATA = SELECT;
	public static final String ACTION_SELECT_BASE_DATA = SELECT;
	public static final String SELECT_USER = SELECT;
	public static final String ACTION_SELECT_USER = SELECT;
	public static final String EMPLOYEE_SELECT = SELECT;
	public static final String SELECT_EMPLOYEE = SELECT;
	/**
	 * SELECT_WAREHOUSE opens the has-head select screen. ACTION_WAREHOUSE_SELECT below holds a
	 * different string, that of WarehouseSelectListActivity, so the two names are not
	 * interchangeable.
	 */
	public static final String SELECT_WAREHOUSE = SELECT;
	public static final String ACCOUNT_SELECT_ACTION = SELECT;
	/**
	 * Lower-case name used as it stands; it is still a constant equal to SELECT.
	 */
	public static final String selectAction = SELECT;
	public static final String SELECT_LIST = SELECT;

	// goods.sale.SelectOperaterListActivity
	public static final String SELECT_SALE_USER = "com.obbedor.wise.seller.action.SelectOperaterListActivity";
	/**
	 * Both aliases open SelectOperaterListActivity, a screen separate from the one SELECT_USER and
	 * SELECT_EMPLOYEE open, whose string is SELECT.
	 */
	public static final String ACTION_SELECT_SALE_USER = SELECT_SALE_USER;
	public static final String SALE_USER_SELECT = SELECT_SALE_USER;

	// common.CommonSelectActivity
	/** Opens the branch list of CommonSelectActivity. It is also the ClassType for which that screen lists branches, and the action of its answer. */
	public static final String SELECT_BRANCH = "com.obbedor.wise.seller.action.SELECT_BRANCH";
	/**
	 * A different string from SELECT_BRANCH just above. The five names below share this one, so an
	 * intent built with BRANCH_SELECT matches a filter for ACTION_BRANCH_SELECT but not one for
	 * SELECT_BRANCH, and comparing the two with equals gives false.
	 */
	public static final String ACTION_BRANCH_SELECT = "com.obbedor.wise.seller.action.commonSelect";
	public static final String BRANCH_SELECT = ACTION_BRANCH_SELECT;
	public static final String ACTION_SELECT_STORE = ACTION_BRANCH_SELECT;
	public static final String BASE_DATA_SELECT = ACTION_BRANCH_SELECT;
	/**
	 * ACTION_SELECT_INDUSTRY opens the same screen as branch selection. The industry list is
	 * chosen by the ClassType CLASS_TYPE, whose value is SELECT_INDUSTRY, not by this action.
	 */
	public static final String ACTION_SELECT_INDUSTRY = ACTION_BRANCH_SELECT;
	/**
	 * SELECT_PROJECT also equals ACTION_BRANCH_SELECT, so it does not start the income and pay
	 * project screen that INCOME_AND_PAY_PROJECT_SAVE names.
	 */
	public static final String SELECT_PROJECT = ACTION_BRANCH_SELECT;

	// basedata.UnitSaveActivity
	public static final String ADD_UNIT = "com.obbedor.wise.seller.action.addUnit";
	/**
	 * Editing and adding a unit use one action, and BASE_DATA_ADD lands on UnitSaveActivity as
	 * well. Whether the screen was opened from the unit list is told by CLASS_TYPE_EDIT, not by
	 * the action.
	 */
	public static final String ACTION_UNIT_EDIT = ADD_UNIT;
	public static final String BASE_DATA_ADD = ADD_UNIT;

	// financialmanagement.IncomeAndPayProjectSaveActivity
	public static final String ADD_ACCOUNT_TYPE = "com.obbedor.wise.seller.action.IncomeAndPayProjectSaveActivity";
	/**
	 * Alias for the income and pay project save screen, the same string ADD_ACCOUNT_TYPE holds.
	 */
	public static final String INCOME_AND_PAY_PROJECT_SAVE = ADD_ACCOUNT_TYPE;

	// contacts.ContactsSelectListActivity
	public static final String CUSTOMER_SUPPLIER_SELECT = "com.obbedor.wise.seller.action.contactsSelectActivity";
	/**
	 * Four aliases of the contacts select screen: customer, supplier, relate and contact pickers
	 * share one action, so the kind of contact to list cannot come from the action.
	 */
	public static final String CLIENT_SELECT = CUSTOMER_SUPPLIER_SELECT;
	public static final String SELECT_CUSTOMER_OR_SUPPLIER = CUSTOMER_SUPPLIER_SELECT;
	public static final String SELECT_RELATE = CUSTOMER_SUPPLIER_SELECT;
	public static final String ACTION_SELECT_CONTACT = CUSTOMER_SUPPLIER_SELECT;

	// contacts.ContactsClassSelectActivity
	public static final String SELECT_CLASS = "com.obbedor.wise.seller.action.contactsClassSelectActivity";
	/**
	 * MANAGE_CATEGORY and, further down, CLIENT_CLASS_SELECT hold the contacts class select
	 * string, so managing and picking a class start the same screen.
	 */
	public static final String MANAGE_CATEGORY = SELECT_CLASS;

	// contacts.CustomSupplierSelectListActivity
	public static final String CONTACT_UNIT_SELECT = "com.obbedor.wise.seller.action.CustomSupplierSelectListActivity";

	// contacts.CustomSupplierShareSelectActivity
	/** Share-state filter of the search menu (request and result code 6). */
	public static final String ITEM_SELECT = "com.obbedor.wise.seller.action.customSupplierShareSelectActivity";

	// goods.sn.SNStateSelectActivity
	/** Search-menu filter answered with result code 66, the code of the serial number state picker. */
	public static final String CURRENCY_SELECT = "com.obbedor.wise.seller.action.SNStateSelectActivity";

	// goods.IOTypeSelectActivity
	/** Search-menu period filter. The Type extra ("7" to "10") picks the rows and the result code (27 to 30). */
	public static final String PERIOD_SELECT = "com.obbedor.wise.seller.action.IOTypeSelectActivity";

	// main.OverallBillTypeSelectActivity
	public static final String PRODUCT_BILL_TYPE_SELECT = "com.obbedor.wise.seller.action.OverallBillTypeSelectActivity";

	// basedata.SNOpenStateSelectActivity
	/** Search-menu filter of request code 101, which the product list and the stock query read as the serial number state. */
	public static final String STOCKTAKE_SELECT = "com.obbedor.wise.seller.action.SNOpenStateSelectActivity";

	// basedata.ProductClassSelectActivity
	public static final String STOCKTAKE_CLASS_SELECT = "com.obbedor.wise.seller.action.ProductClassSelectActivity";

	// basedata.ProductClassActivity
	public static final String CLASS_SELECT = "com.obbedor.wise.seller.action.productClassList";
	/**
	 * Same string as CLASS_SELECT, the product class list. STOCKTAKE_CLASS_SELECT above is a
	 * different string, that of ProductClassSelectActivity.
	 */
	public static final String PRODUCT_CLASS_SELECT = CLASS_SELECT;

	// goods.IOStateSelectActivity
	public static final String STOCK_IO_BILL_SELECT = "com.obbedor.wise.seller.action.IOStateSelectActivity";

	// clearance.ClearanceAddActivity
	/** Names the clearance screen as the receiver of its own print message. */
	public static final String a_Cleance = "com.obbedor.wise.seller.action.ClearanceAddActivity";

	// basedata.BarCodeSaveActivity
	public static final String BARCODE_MANAGE = "com.obbedor.wise.seller.action.BarCodeSaveActivity";
	/** Also the action of the bar code screen's answer. */
	public static final String ACTION_BAR_CODE_SAVE = BARCODE_MANAGE;

	// basedata.WarehouseSelectListActivity
	public static final String SN_MANAGE = "com.obbedor.wise.seller.action.WarehouseSelectActivity";
	/** Also the action of the warehouse serial screen's answer. */
	public static final String ACTION_WAREHOUSE_SELECT = SN_MANAGE;

	// goods.inventory.InventoryInfoDetailActivity
	/** Also the action of that screen's answer. */
	public static final String INVENTORY_INFO_DETAIL = "com.obbedor.wise.seller.action.InventoryInfoDetailActivity";

	// basedata.BranchSaveActivity
	public static final String ACTION_BRANCH_DETAIL = "com.obbedor.wise.seller.action.BranchSaveActivity";
	/**
	 * Alias of the branch save screen; BRANCH_WAREHOUSE_SAVE below has its own string.
	 */
	public static final String BRANCH_DETAIL = ACTION_BRANCH_DETAIL;

	// basedata.BranchWarehouseSaveActivity
	public static final String BRANCH_WAREHOUSE_SAVE = "com.obbedor.wise.seller.action.BranchWarehouseSaveActivity";

	// basedata.BankAccountSaveActivity
	public static final String BANK_ACCOUNT_DETAIL = "com.obbedor.wise.seller.action.addBankAccount";
	/**
	 * Saving a bank account and opening an initial account detail both use the addBankAccount
	 * string, so BANK_ACCOUNT_DETAIL, BANK_ACCOUNT_SAVE and INIT_ACCOUNT_DETAIL are
	 * interchangeable.
	 */
	public static final String BANK_ACCOUNT_SAVE = BANK_ACCOUNT_DETAIL;
	public static final String INIT_ACCOUNT_DETAIL = BANK_ACCOUNT_DETAIL;

	// basedata.WarehouseSaveActivity
	public static final String ACTION_WAREHOUSE_DETAIL = "com.obbedor.wise.seller.action.addWarehouse";

	// basedata.UnitSelectActivity
	public static final String UNIT_SELECT = "com.obbedor.wise.seller.action.UnitSelectActivity";

	// basedata.PriceManageActivity
	public static final String PRICE_MANAGE = "com.obbedor.wise.seller.action.PriceManageActivity";

	// basedata.MerchandiseSaveActivity
	public static final String MERCHANDISE_DETAIL = "com.obbedor.wise.seller.action.MerchandiseSaveActivity";

	// main.OverallSearchProductDetailActivity
	public static final String PRODUCT_DETAIL = "com.obbedor.wise.seller.action.OverallSearchProductDetailActivity";

	// basedata.MerchandiseListActivity
	public static final String PRODUCT_LIST = "com.obbedor.wise.seller.action.merchandiseList";

	// basedata.InputInitialValueActivity
	public static final String INIT_STOCK = "com.obbedor.wise.seller.action.InputInitialValueActivity";

	// goods.sn.ProductSnDetailList
	public static final String SN_DETAIL = "com.obbedor.wise.seller.action.ProductSnDetailList";

	// basedata.SNAddActivity
	public static final String ACTION_SN_LIST = "com.obbedor.wise.seller.action.addSN";
	/**
	 * ACTION_SELECT_SN holds the addSN string of SNAddActivity, not the SNSelectList string that
	 * SELECT_SN holds. SN_ADD further down repeats the addSN literal, so it equals this value too.
	 */
	public static final String ACTION_SELECT_SN = ACTION_SN_LIST;

	// goods.sn.SNSelectListActivity
	public static final String SELECT_SN = "com.obbedor.wise.seller.action.SNSelectList";

	// goods.sn.ProductSnListActivity
	public static final String SN_LIST = "com.obbedor.wise.seller.action.ProductSnListActivity";

	// goods.sn.TrackSnActivity
	public static final String ACTION_SN_DETAIL = "com.obbedor.wise.seller.action.TrackSnActivity";

	// contacts.CustomSupplierDetailActivity
	public static final String INIT_CLIENT_SUPPLIER_DETAIL = "com.obbedor.wise.seller.action.customSupplierDetailActivity";
	/**
	 * The detail screen also serves adding: ADD_CUSTOM, ADD_SUPPLIER and
	 * ADD_CUSTOM_SUP_FOR_ADDRESS equal CUSTOMER_SUPPLIER_DETAIL, so whether to add or show, and
	 * which kind of contact, must be carried in extras.
	 */
	public static final String CUSTOMER_SUPPLIER_DETAIL = INIT_CLIENT_SUPPLIER_DETAIL;
	public static final String ADD_CUSTOM_SUP_FOR_ADDRESS = INIT_CLIENT_SUPPLIER_DETAIL;
	public static final String ADD_CUSTOM = INIT_CLIENT_SUPPLIER_DETAIL;
	public static final String ADD_SUPPLIER = INIT_CLIENT_SUPPLIER_DETAIL;

	// com.obbedor.wise.seller.camera.activity.CaptureActivity
	public static final String ACTION_SCAN = "com.obbedor.wise.seller.action.SCAN";
	/**
	 * The ten names from here on all equal ACTION_SCAN and start CaptureActivity. Continuous,
	 * inventory and warehouse scanning therefore cannot be told apart by action; only
	 * CONTINUOUS_SCAN_NO_WAREHOUSE below starts a different scanner.
	 */
	public static final String SCAN = ACTION_SCAN;
	public static final String SCAN_CODE = ACTION_SCAN;
	public static final String SCAN_ACTION = ACTION_SCAN;
	public static final String SCAN_BARCODE = ACTION_SCAN;
	public static final String ACTION_SCAN_BARCODE = ACTION_SCAN;
	public static final String BAR_CODE_SCAN = ACTION_SCAN;
	public static final String BARCODE_SCAN = ACTION_SCAN;
	public static final String INVENTORY_SCAN = ACTION_SCAN;
	public static final String CONTINUOUS_SCAN = ACTION_SCAN;
	public static final String WAREHOUSE_SCAN = ACTION_SCAN;

	// com.google.zxing.client.android.NotOpenWarehouseSaleCaptureActivity
	public static final String CONTINUOUS_SCAN_NO_WAREHOUSE = "com.obbedor.wise.seller.action.NotOpenWarehouseSaleScanAction";
	/**
	 * Alias of the no-warehouse scanner's string, which differs from ACTION_SCAN, so this scan
	 * does not reach CaptureActivity.
	 */
	public static final String NO_WAREHOUSE_SCAN = CONTINUOUS_SCAN_NO_WAREHOUSE;

	// goods.sale.SaleAddActivity
	public static final String SALE_ADD = "com.obbedor.wise.seller.action.saleAddActivity";
	/** A new sale opened from the sale list. */
	public static final String CHANGE_STORE = SALE_ADD;
	/** Copies a sale bill (SaleId, SaleDetail) into a new sale. */
	public static final String SALE_SHARE = SALE_ADD;

	// goods.sale.SaleDetailActivity
	public static final String SALE_DETAIL = "com.obbedor.wise.seller.action.SaleDetailActivity";
	/**
	 * Two aliases of the sale detail screen. ACTION_SALE_DETAIL further down is a different string
	 * that opens the sale report list.
	 */
	public static final String SALE_DETAIL_ACTION = SALE_DETAIL;
	public static final String SALE_BILL_DETAIL = SALE_DETAIL;

	// goods.sale.SaleReturnDetailActivity
	public static final String SALE_RETURN_DETAIL = "com.obbedor.wise.seller.action.SaleReturnDetailActivity";
	/**
	 * Four names for the sale return detail screen; each equals SALE_RETURN_DETAIL, which is
	 * distinct from SALE_DETAIL.
	 */
	public static final String ACTION_SALE_RETURN_DETAIL = SALE_RETURN_DETAIL;
	public static final String RETURN_DETAIL_ACTION = SALE_RETURN_DETAIL;
	public static final String RETURN_BILL_DETAIL = SALE_RETURN_DETAIL;
	public static final String RETURN_DETAIL = SALE_RETURN_DETAIL;

	// goods.sale.SaleReturnAddActivity
	/** A new sale return opened from the return list. */
	public static final String ACTION_STATE_PROMPT = "com.obbedor.wise.seller.action.saleReturnAddActivity";

	// goods.sale.SaleListActivity
	public static final String ACTION_SELECT_SALE = "com.obbedor.wise.seller.action.saleListActivity";

	// goods.sale.MerchandiseSaleSelectListActivity
	public static final String SELECT_PRODUCT = "com.obbedor.wise.seller.action.saleSelectProductActivity";

	// goods.buy.MerchandisePurchasedSelectListActivity
	public static final String ACTION_SELECT_PRODUCT = "com.obbedor.wise.seller.action.buySelectProductActivity";
	/**
	 * PRODUCT_SELECT opens the purchase product picker. SELECT_PRODUCT, a name with the same
	 * words, opens the sale product picker, so the two names are not interchangeable.
	 */
	public static final String PRODUCT_SELECT = ACTION_SELECT_PRODUCT;

	// goods.sale.MerchandiseModelSelectListActivity
	public static final String PRODUCT_MODEL = "com.obbedor.wise.seller.action.MerchandiseModelSelectListActivity";

	// salepay.SalePayCodeActivity
	public static final String PAY_QRCODE = "com.obbedor.wise.seller.action.salePayCodeActivity";
	/**
	 * Alias of the pay QR code screen; PAY_SALE below, ContinuePayActivity, has its own string.
	 */
	public static final String PAY_ACTION = PAY_QRCODE;

	// goods.sale.ContinuePayActivity
	public static final String PAY_SALE = "com.obbedor.wise.seller.action.ContinuePayActivity";

	// goods.sale.order.SaleOrderList
	public static final String SALE_ORDER_LIST = "com.obbedor.wise.seller.action.SaleOrderList";

	// goods.sale.ProductPackageInfoActivity
	public static final String KCloudProductPackageDetail = "com.obbedor.wise.seller.action.ProductPackageInfoActivity";
	/**
	 * Upper-case aliases of KCloudProductPackageDetail; all three start
	 * ProductPackageInfoActivity.
	 */
	public static final String PRODUCT_PACKAGE_DETAIL = KCloudProductPackageDetail;
	public static final String ACTION_PACKAGE_DETAIL = KCloudProductPackageDetail;

	// goods.buy.PurchasedAddActivity
	public static final String ACTION_BUY_ADD = "com.obbedor.wise.seller.action.PurchasedAddActivity";
	/**
	 * New purchase and copied purchase share one action, so a copy differs from a fresh bill only
	 * by what the caller puts in the extras.
	 */
	public static final String BUY_ADD = ACTION_BUY_ADD;
	public static final String BUY_COPY_ADD = ACTION_BUY_ADD;

	// goods.buy.PurchasedDetailActivity
	public static final String ACTION_BUY_DETAIL = "com.obbedor.wise.seller.action.PurchasedDetailActivity";
	/**
	 * Purchase bill and purchase order detail both open PurchasedDetailActivity through this one
	 * string.
	 */
	public static final String BUY_DETAIL = ACTION_BUY_DETAIL;
	public static final String BUY_BILL_DETAIL = ACTION_BUY_DETAIL;
	public static final String BUY_ORDER_DETAIL = ACTION_BUY_DETAIL;

	// goods.buy.PurchasedReturnDetailActivity
	public static final String BUY_RETURN_DETAIL = "com.obbedor.wise.seller.action.PurchasedReturnDetailActivity";
	/**
	 * Alias of the purchase return detail screen, separate from ADD_BILL, which opens the purchase
	 * return add screen.
	 */
	public static final String RETURNED_PURCHASE_DETAIL = BUY_RETURN_DETAIL;

	// goods.buy.PurchasedReturnAddActivity
	public static final String ADD_BILL = "com.obbedor.wise.seller.action.buyReturnAddActivity";

	// goods.buy.PurchasedListActivity
	public static final String ACTION_BUY_RELATE = "com.obbedor.wise.seller.action.buyListActivity";
	/**
	 * BUY_LIST and ACTION_BUY_RELATE start the purchase list; CLASS_TYPE_BUY further down puts
	 * that list into its select mode.
	 */
	public static final String BUY_LIST = ACTION_BUY_RELATE;

	// print.PrintPreviewActivity
	public static final String PRINT_PREVIEW = "com.obbedor.wise.seller.action.PrintPreviewActivity";

	// goods.io.in.IOInDetailActivity
	public static final String IN_STOCK_DETAIL = "com.obbedor.wise.seller.action.IOInDetailActivity";
	/**
	 * Three aliases of the stock-in detail screen; IO_BILL_DETAIL lands here too, never on the
	 * stock-out detail screen.
	 */
	public static final String STOCK_IN_DETAIL = IN_STOCK_DETAIL;
	public static final String IO_BILL_DETAIL = IN_STOCK_DETAIL;
	public static final String IO_IN_DETAIL = IN_STOCK_DETAIL;

	// goods.io.out.IOOutDetailActivity
	public static final String OUT_STOCK_DETAIL = "com.obbedor.wise.seller.action.IOOutDetailActivity";
	/**
	 * IO_RECORD_DETAIL and the two other names here open the stock-out detail screen, distinct
	 * from IN_STOCK_DETAIL above.
	 */
	public static final String STOCK_OUT_DETAIL = OUT_STOCK_DETAIL;
	public static final String IO_RECORD_DETAIL = OUT_STOCK_DETAIL;
	public static final String IO_OUT_DETAIL = OUT_STOCK_DETAIL;

	// goods.io.in.IONotInDetailActivity
	public static final String IO_IN_WAIT_DETAIL = "com.obbedor.wise.seller.action.IONotInDetailActivity";

	// goods.io.out.IONotOutDetailActivity
	public static final String WAIT_IO_OUT_DETAIL = "com.obbedor.wise.seller.action.IONotOutDetailActivity";

	// goods.io.in.IOInAddActivity
	public static final String IO_ACTION = "com.obbedor.wise.seller.action.IOInAddActivity";
	/**
	 * IO_DETAIL opens the stock-in add screen, not a detail screen, because it equals IO_ACTION.
	 */
	public static final String IO_DETAIL = IO_ACTION;

	// goods.io.out.IOOutAddActivity
	public static final String IO_OUT_EDIT = "com.obbedor.wise.seller.action.IOOutAddActivity";
	/**
	 * ACTION_IO_OPERATE equals IO_OUT_EDIT, so it starts the stock-out add screen.
	 */
	public static final String ACTION_IO_OPERATE = IO_OUT_EDIT;

	// goods.transfer.TransferAddActivity
	public static final String ADD_TRANSFER = "com.obbedor.wise.seller.action.TransferAddActivity";

	// goods.transfer.TransferDetailActivity
	public static final String TRANSFER_DETAIL = "com.obbedor.wise.seller.action.TransferDetailActivity";

	// goods.inventory.InventoryQueryDetailActivity
	public static final String INVENTORY_DETAIL = "com.obbedor.wise.seller.action.InventoryQueryDetailActivity";

	// goods.inventory.InventoryStockDetailActivity
	public static final String WAREHOUSE_STOCK = "com.obbedor.wise.seller.action.InventoryStockDetailActivity";
	/**
	 * STOCK_DETAIL opens the per-warehouse stock detail screen, not the query detail that
	 * INVENTORY_DETAIL names.
	 */
	public static final String STOCK_DETAIL = WAREHOUSE_STOCK;

	// goods.inventory.InventorySaleDetailActivity
	public static final String UNIT_PRICE = "com.obbedor.wise.seller.action.InventorySaleDetailActivity";
	/**
	 * PRICE_DETAIL and UNIT_PRICE both start the inventory sale detail screen.
	 */
	public static final String PRICE_DETAIL = UNIT_PRICE;

	// goods.inventory.StockRunningListActivity
	public static final String STOCK_RUNNING = "com.obbedor.wise.seller.action.StockRunningListActivity";

	// goods.inventory.InventoryCountsNewActivity
	public static final String INVENTORY_COUNTS_NEW = "com.obbedor.wise.seller.action.InventoryCountsNewActivity";
	/**
	 * Both aliases start the new stocktaking screen, for opening a new count and for continuing
	 * one; the detail screen below has its own string.
	 */
	public static final String OPEN_DETAIL_ACTION = INVENTORY_COUNTS_NEW;
	public static final String TAKING_CONTINUE = INVENTORY_COUNTS_NEW;

	// goods.inventory.InventoryCountsDetailActivity
	public static final String OPEN_WRITE_BACK_ACTION = "com.obbedor.wise.seller.action.InventoryCountsDetailActivity";
	/**
	 * Five aliases of OPEN_WRITE_BACK_ACTION. Gift and stock adjust details land on the
	 * stocktaking detail screen as well, since their strings are equal.
	 */
	public static final String TAKING_DETAIL = OPEN_WRITE_BACK_ACTION;
	public static final String INVENTORY_CHECK_DETAIL = OPEN_WRITE_BACK_ACTION;
	public static final String STOCK_TAKING_DETAIL = OPEN_WRITE_BACK_ACTION;
	public static final String GIFT_DETAIL = OPEN_WRITE_BACK_ACTION;
	public static final String STOCK_ADJUST_DETAIL = OPEN_WRITE_BACK_ACTION;

	// goods.inventory.InventoryCountsListActivity
	/** The stocktaking list, where the stocktaking that locks the account set is finished. */
	public static final String ACTION_UNLOCK = "com.obbedor.wise.seller.action.InventoryCountsListActivity";

	// goods.inventory.InventoryCountsDetailProductActivity
	public static final String INVENTORY_COUNT_PRODUCT_DETAIL = "com.obbedor.wise.seller.action.InventoryCountsDetailProductActivity";

	// goods.inventory.InventoryProductEditActivity
	public static final String INVENTORY_SN_PRODUCT = "com.obbedor.wise.seller.action.InventoryProductEditActivity";

	// goods.inventory.InventorySNManageActivity
	public static final String INVENTORY_SN_LIST = "com.obbedor.wise.seller.action.InventorySNManageActivity";

	// bank.AccountTransferSaveActivity
	public static final String ACCOUNT_TRANSFER_DETAIL = "com.obbedor.wise.seller.action.AccountTransferSaveActivity";

	// financialmanagement.IncomeAndPaySaveActivity
	public static final String ACTION_RUNNING_ACCOUNT_DETAIL = "com.obbedor.wise.seller.action.IncomeAndPaySaveActivity";
	/**
	 * Income, expense, in-out and loan details all equal ACTION_RUNNING_ACCOUNT_DETAIL and open
	 * the income and pay save screen; IN_OUT_DETAIL and INOUT_DETAIL differ only by an underscore
	 * yet hold the same value.
	 */
	public static final String INCOME_EXPENSE_DETAIL = ACTION_RUNNING_ACCOUNT_DETAIL;
	public static final String IN_OUT_DETAIL = ACTION_RUNNING_ACCOUNT_DETAIL;
	public static final String INOUT_DETAIL = ACTION_RUNNING_ACCOUNT_DETAIL;
	public static final String LOAN_DETAIL = ACTION_RUNNING_ACCOUNT_DETAIL;

	// financialmanagement.ReceiveAddActivity
	public static final String PAYMENT_DETAIL = "com.obbedor.wise.seller.action.ReceiveAddActivity";
	/**
	 * Receiving and paying share one screen: PAYMENT, RECEIVE_MONEY and BUSINESS_DETAIL equal
	 * PAYMENT_DETAIL, so the direction of the money must come from the extras.
	 */
	public static final String PAY_RECEIVE_DETAIL = PAYMENT_DETAIL;
	public static final String BUSINESS_DETAIL = PAYMENT_DETAIL;
	public static final String RECEIVE_MONEY = PAYMENT_DETAIL;
	public static final String PAYMENT = PAYMENT_DETAIL;

	// financialmanagement.ReceiveDetailActivity
	public static final String RECEIVE_PAY_DETAIL = "com.obbedor.wise.seller.action.ReceiveDetailActivity";

	// print.PrintSettingActivity
	public static final String PRINT_SETTING = "com.obbedor.wise.seller.action.PrintSettingActivity";

	// print.PrintSelectListViewActivity: the bill types whose print settings can be set, and the default printer
	public static final String PRINT_SELECT_LIST = "com.obbedor.wise.seller.action.PrintSelectListViewActivity";

	// print.PrintPreviewModelActivity
	public static final String PRINT_PREVIEW_ACTION = "com.obbedor.wise.seller.action.PrintPreviewModelActivity";

	// print.BluetoothActivity
	public static final String PRINT_DEVICE_SELECT = "com.obbedor.wise.seller.action.BluetoothActivity";
	/**
	 * Bluetooth printing and the print action both open the device picker, BluetoothActivity.
	 */
	public static final String ACTION_BLUETOOTH_PRINT = PRINT_DEVICE_SELECT;
	public static final String PRINT_ACTION = PRINT_DEVICE_SELECT;

	// report.buy.BuyReportListActivity
	public static final String ACTION_BUY_REPORT_DETAIL = "com.obbedor.wise.seller.action.BuyReportListActivity";

	// report.buy.BuySupplierStatisticsActivity
	public static final String BUY_SUPPLIER_DETAIL = "com.obbedor.wise.seller.action.BuySupplierStatisticsActivity";

	// report.buy.BuyProductStatisticsActivity
	public static final String BUY_PRODUCT_DETAIL = "com.obbedor.wise.seller.action.BuyProductStatisticsActivity";

	// report.buy.BuySupplierDetailListActivity
	public static final String BUY_RUNNING = "com.obbedor.wise.seller.action.BuySupplierDetailListActivity";

	// report.buy.BuyProductDetailListActivity
	public static final String ACTION_BUY_PRODUCT_STATISTICS = "com.obbedor.wise.seller.action.BuyProductDetailListActivity";

	// report.sale.SaleReportListActivity
	public static final String ACTION_SALE_DETAIL = "com.obbedor.wise.seller.action.SaleReportListActivity";
	/**
	 * Product and client sale reports open the sale report list, whose string ACTION_SALE_DETAIL
	 * is not SALE_DETAIL. PRODUCT_SALE_REPORT_DETAIL and CLIENT_SALE_REPORT_DETAIL hold other
	 * strings.
	 */
	public static final String PRODUCT_SALE_REPORT = ACTION_SALE_DETAIL;
	public static final String CLIENT_SALE_REPORT = ACTION_SALE_DETAIL;

	// report.sale.SaleClientStatisticsActivity
	public static final String CLIENT_SALE_REPORT_DETAIL = "com.obbedor.wise.seller.action.SaleClientStatisticsActivity";

	// report.sale.SaleClientDetailListActivity
	public static final String CLIENT_DETAIL_ACTION = "com.obbedor.wise.seller.action.SaleClientDetailListActivity";

	// report.sale.SaleProductDetailListActivity
	public static final String ACTION_PRODUCT_STATISTICS = "com.obbedor.wise.seller.action.SaleProductDetailListActivity";

	// report.profit.ProfitReportActivity
	public static final String PROFIT_REPORT = "com.obbedor.wise.seller.action.ProfitReportActivity";

	// report.employeesale.EmployeeSaleReportActivity
	public static final String PERFORMANCE_REPORT = "com.obbedor.wise.seller.action.EmployeeSaleReportActivity";

	// report.employeesale.EmployeeSaleDetailActivity
	public static final String EMPLOYEE_SALE_DETAIL = "com.obbedor.wise.seller.action.EmployeeSaleDetailActivity";

	// report.busistate.BusiStatePagerReportActivity
	public static final String BUSI_STATE_REPORT_DETAIL = "com.obbedor.wise.seller.action.BusiStatePagerReportActivity";

	// report.stockstate.StockInOutStatisticsActivity
	public static final String ACTION_STOCK_STATE_DETAIL = "com.obbedor.wise.seller.action.StockInOutStatisticsActivity";

	// ClassType keys that CommonSelectActivity compares and sends back as result actions
	public static final String SELECT_TARGET_BRANCH = "com.obbedor.wise.seller.action.SELECT_TARGET_BRANCH";
	/**
	 * Each of these four is a distinct string. SELECT_UNIT and SELECT_INDUSTRY are also reached
	 * through CLASS_TYPE_UNIT and CLASS_TYPE below; a caller passing CLASS_TYPE as ClassType
	 * passes exactly SELECT_INDUSTRY and gets the industry list.
	 */
	public static final String SELECT_UNIT = "com.obbedor.wise.seller.action.SELECT_UNIT";
	public static final String SELECT_PROPERTY = "com.obbedor.wise.seller.action.SELECT_PROPERTY";
	public static final String SELECT_INDUSTRY = "com.obbedor.wise.seller.action.SELECT_INDUSTRY";
	/**
	 * SELECT_ACCOUNT_TYPE is a ClassType key, a different string from ADD_ACCOUNT_TYPE, which
	 * starts a screen.
	 */
	public static final String SELECT_ACCOUNT_TYPE = "com.obbedor.wise.seller.action.SELECT_ACCOUNT_TYPE";

	// ClassType values the receiving screens compare
	public static final String CLASS_TYPE_SELECT = "com.obbedor.wise.seller.action.CLASS_TYPE_SELECT";
	/**
	 * CLASS_TYPE_SETTING and CLASS_TYPE_FINISHED_PRODUCT are distinct from CLASS_TYPE_SELECT. That
	 * one is reused below as CLASS_TYPE_BUY and CLASS_TYPE_PRODUCT, so both of those open their
	 * lists in the same select mode.
	 */
	public static final String CLASS_TYPE_SETTING = "com.obbedor.wise.seller.action.CLASS_TYPE_SETTING";
	public static final String CLASS_TYPE_FINISHED_PRODUCT = "com.obbedor.wise.seller.action.CLASS_TYPE_FINISHED_PRODUCT";

	// ClassType values the pickers receive but do not read
	public static final String CLASS_TYPE_SALE = "com.obbedor.wise.seller.action.CLASS_TYPE_SALE";
	/**
	 * Each value in this group is its own string, so a receiver that compared them would see them
	 * as different. USER_CLASS_TYPE, CLASS_TYPE_USER and USER_SELECT_CLASS_TYPE are three distinct
	 * values despite their similar names.
	 */
	public static final String CLASS_TYPE_SALE_RETURN = "com.obbedor.wise.seller.action.CLASS_TYPE_SALE_RETURN";
	public static final String CLASS_TYPE_WAREHOUSE = "com.obbedor.wise.seller.action.CLASS_TYPE_WAREHOUSE";
	public static final String CLASS_TYPE_USER = "com.obbedor.wise.seller.action.CLASS_TYPE_USER";
	public static final String USER_CLASS_TYPE = "com.obbedor.wise.seller.action.USER_CLASS_TYPE";
	public static final String HANDLER_CLASS_TYPE = "com.obbedor.wise.seller.action.HANDLER_CLASS_TYPE";
	public static final String SALE_USER_CLASS_TYPE = "com.obbedor.wise.seller.action.SALE_USER_CLASS_TYPE";
	public static final String USER_SELECT_CLASS_TYPE = "com.obbedor.wise.seller.action.USER_SELECT_CLASS_TYPE";
	public static final String SELECT_CLASS_TYPE = "com.obbedor.wise.seller.action.SELECT_CLASS_TYPE";
	/**
	 * ACCOUNT_CLASS and classTypeAccount hold different strings, so they are not interchangeable.
	 */
	public static final String ACCOUNT_CLASS = "com.obbedor.wise.seller.action.ACCOUNT_CLASS";
	public static final String classTypeAccount = "com.obbedor.wise.seller.action.classTypeAccount";

	// ActionType values the product edit screens compare
	public static final String EDIT = "com.obbedor.wise.seller.action.EDIT";
	/**
	 * Edit, EDIT_ACTION and ACTION_EDIT all equal EDIT. Java names are case-sensitive, so Edit and
	 * EDIT are separate fields holding one value.
	 */
	public static final String Edit = EDIT;
	public static final String EDIT_ACTION = EDIT;
	public static final String ACTION_EDIT = EDIT;
	/**
	 * SaleAction is an ActionType separate from EDIT, so a product edit screen comparing
	 * ActionType sees the two as different modes.
	 */
	public static final String SaleAction = "com.obbedor.wise.seller.action.SaleAction";

	// ClassType values that must equal what the receiving screen compares
	/** ClassType for which CommonSelectActivity lists industries. */
	public static final String CLASS_TYPE = SELECT_INDUSTRY;
	/** ClassType for which CommonSelectActivity lists units. */
	public static final String CLASS_TYPE_UNIT = SELECT_UNIT;
	/** ClassType for which CommonSelectActivity lists branches. */
	public static final String BRANCH_CLASS_TYPE = SELECT_BRANCH;
	/** Opens the purchase list in its select mode. */
	public static final String CLASS_TYPE_BUY = CLASS_TYPE_SELECT;
	/** Opens the product class list in its select mode, which also returns ClassName. */
	public static final String CLASS_TYPE_PRODUCT = CLASS_TYPE_SELECT;
	/** ClassType with which UnitSaveActivity knows it was opened from the unit list (AppConstants.UNIT_LIST). */
	public static final String CLASS_TYPE_EDIT = "UnitList";

	// actions of result intents (setResult); they start nothing
	public static final String ADD_SALE_SN_ACTION = "com.obbedor.wise.seller.action.ADD_SALE_SN_ACTION";
	/**
	 * Result actions: a screen sets one on the intent it hands to setResult, and the caller can
	 * compare the returned intent's getAction() with it. The strings differ from each other, so
	 * each answer can be matched on its own.
	 */
	public static final String ADD_SALE_SCAN_PRODUCT_ACTION = "com.obbedor.wise.seller.action.ADD_SALE_SCAN_PRODUCT_ACTION";
	public static final String SALE_PRODUCT_EDIT_ACTION = "com.obbedor.wise.seller.action.SALE_PRODUCT_EDIT_ACTION";
	public static final String ACTION_SALE_SCAN_PRODUCT_SN = "com.obbedor.wise.seller.action.ACTION_SALE_SCAN_PRODUCT_SN";
	/**
	 * ACTION_SALE_PRODUCT_EDIT_SN and SALE_PRODUCT_EDIT_ACTION hold different strings, so an
	 * answer carrying one never matches a check for the other.
	 */
	public static final String ACTION_SALE_PRODUCT_EDIT_SN = "com.obbedor.wise.seller.action.ACTION_SALE_PRODUCT_EDIT_SN";
	public static final String ACTION_BUY_RETURN_SN = "com.obbedor.wise.seller.action.ACTION_BUY_RETURN_SN";
	public static final String ACTION_SALE_RETURN_SN = "com.obbedor.wise.seller.action.ACTION_SALE_RETURN_SN";
	/**
	 * Sale and purchase prices come back under separate actions, so a screen that asks for both
	 * can tell the answers apart.
	 */
	public static final String ACTION_SALE_PRICE = "com.obbedor.wise.seller.action.ACTION_SALE_PRICE";
	public static final String ACTION_PURCHASE_PRICE = "com.obbedor.wise.seller.action.ACTION_PURCHASE_PRICE";
	public static final String INIT_STOCK_RESULT = "com.obbedor.wise.seller.action.INIT_STOCK_RESULT";
	/**
	 * SN_LIST_ACTION and SN_LIST_RESULT are two different strings; SN_LIST, which starts
	 * ProductSnListActivity, is a third.
	 */
	public static final String SN_LIST_ACTION = "com.obbedor.wise.seller.action.SN_LIST_ACTION";
	public static final String SN_LIST_RESULT = "com.obbedor.wise.seller.action.SN_LIST_RESULT";
	/**
	 * SELECT_SALE is a result action, unlike ACTION_SELECT_SALE, which starts the sale list.
	 */
	public static final String SELECT_SALE = "com.obbedor.wise.seller.action.SELECT_SALE";

	// screens the settings part's nested listeners open
	public static final String ORDER_LIST = "com.obbedor.wise.seller.action.OrderListActivity";
	/**
	 * Each of these three has its own screen string; none is an alias.
	 */
	public static final String FEEDBACK = "com.obbedor.wise.seller.action.FeedBackActivity";
	public static final String SEND_BILL_TIME = "com.obbedor.wise.seller.action.SendBillTimeActivity";

	// screens this tree does not have; no activity answers these actions
	public static final String VERSION_INFO = "com.obbedor.wise.seller.action.VERSION_INFO";
	/**
	 * Looks like ACTION_LAUNCH but is a different string. If no installed activity lists one of
	 * these actions in its intent-filter, startActivity with it throws ActivityNotFoundException.
	 */
	public static final String LAUNCH_ACTION = "com.obbedor.wise.seller.action.LAUNCH_ACTION";
	public static final String ACTION_TARGET = "com.obbedor.wise.seller.action.ACTION_TARGET";
	public static final String BIG_IMG = "com.obbedor.wise.seller.action.BIG_IMG";
	/**
	 * BIG_IMG, VIEW_PRODUCT_IMAGE and ShowImage are three separate strings, not aliases of one
	 * another.
	 */
	public static final String VIEW_PRODUCT_IMAGE = "com.obbedor.wise.seller.action.VIEW_PRODUCT_IMAGE";
	public static final String ShowImage = "com.obbedor.wise.seller.action.ShowImage";
	public static final String SEARCH = "com.obbedor.wise.seller.action.SEARCH";

	// screens of the main sliding menu and of BaseActivity's dialogs
	public static final String BASE_DATA_MENU = "com.obbedor.wise.seller.action.ManageBaseDataMenuActivity";
	/**
	 * One string per screen in this group, each ending in that screen's name.
	 */
	public static final String STOCK_STATE = "com.obbedor.wise.seller.action.StockStateActivity";
	public static final String ACCOUNT_INFO = "com.obbedor.wise.seller.action.AccountInfoActivity";
	public static final String INVITE = "com.obbedor.wise.seller.action.InviteActivity";
	public static final String ACTIVITY_DETAIL = "com.obbedor.wise.seller.action.ActivityDetailActivity";
	public static final String UPDATE_DB = "com.obbedor.wise.seller.action.UpdateDBActivity";
	/**
	 * Intent action matching compares strings exactly, so the lower-case initMenuActivity here
	 * matches only a filter spelled the same way.
	 */
	public static final String INIT_MENU = "com.obbedor.wise.seller.action.initMenuActivity";
	/**
	 * PAY_PRODUCT_SELECT starts ProductSelectActivity, a string different from both the sale and
	 * the purchase product picker above.
	 */
	public static final String PAY_PRODUCT_SELECT = "com.obbedor.wise.seller.action.ProductSelectActivity";
	// tabs of the main bottom bar (the home tab is MainActivity, started by class)
	public static final String GOODS_MENU = "com.obbedor.wise.seller.action.ManageGoodsMenuActivity";
	/**
	 * The customer and supplier list tab; like every action, its lower-case string must match the
	 * manifest filter letter for letter.
	 */
	public static final String CUSTOM_SUPPLIER_LIST = "com.obbedor.wise.seller.action.customSupplierList";
	// entries of the main top bar
	public static final String OVERALL_SEARCH = "com.obbedor.wise.seller.action.OverallSearchActivity";

	// screens that nested listeners open
	public static final String FORGET_PASSWORD = "com.obbedor.wise.seller.action.ForgetPasswordActivity";
	public static final String REGISTER = "com.obbedor.wise.seller.action.RegisterActivity";
	public static final String SALE_PRODUCT_PACKAGE_EDIT = "com.obbedor.wise.seller.action.SaleProductPackageEditActivity";
	public static final String SALE_DETAIL_PRODUCT = "com.obbedor.wise.seller.action.SaleDetailProductActivity";
	public static final String PURCHASED_DETAIL_PRODUCT = "com.obbedor.wise.seller.action.PurchasedDetailProductActivity";
	public static final String MANAGE_QUICK_MENU = "com.obbedor.wise.seller.action.ManageQuickMenuActivity";
	public static final String MOD_PASSWORD = "com.obbedor.wise.seller.action.ModPasswordActivity";
	public static final String SHARE = "com.obbedor.wise.seller.action.ShareActivity";
	public static final String RECOMMEND_APP = "com.obbedor.wise.seller.action.RecommendAppActivity";
	public static final String SET_PIC_PASSWORD = "com.obbedor.wise.seller.action.SetPicPasswordActivity";
	public static final String UPLOAD_ALL_FILE_TO_OSS_FOR_DEBUG = "com.obbedor.wise.seller.action.UploadAllFileToOssForDebugActivity";
	/**
	 * LOGIN_USER_SELECT is a different string from USER_SELECT, the user select screen of the
	 * login part.
	 */
	public static final String LOGIN_USER_SELECT = "com.obbedor.wise.seller.action.LoginUserSelectActivity";
	// goods.buy (purchases)
	public static final String PURCHASED_PRODUCT_EDIT = "com.obbedor.wise.seller.action.PurchasedProductEditActivity";
	/**
	 * SN_DISPLAY holds the serial number display screen's string, distinct from SN_LIST and
	 * SN_DETAIL.
	 */
	public static final String SN_DISPLAY = "com.obbedor.wise.seller.action.SNDisplayActivity";
	/**
	 * billProductUnitSelectActivity is a different string from UNIT_SELECT, so bill unit selection
	 * and base-data unit selection start separate screens.
	 */
	public static final String BILL_PRODUCT_UNIT_SELECT = "com.obbedor.wise.seller.action.billProductUnitSelectActivity";
	public static final String INIT_PRODUCT_LIST = "com.obbedor.wise.seller.action.InitProductListActivity";
	/**
	 * The four init list screens each have a separate string; INIT_ACCOUNT_LIST differs from
	 * INIT_ACCOUNT_DETAIL, which opens the bank account save screen.
	 */
	public static final String INIT_RECEIVE_LIST = "com.obbedor.wise.seller.action.InitReceiveListActivity";
	public static final String INIT_PAY_LIST = "com.obbedor.wise.seller.action.InitPayListActivity";
	public static final String INIT_ACCOUNT_LIST = "com.obbedor.wise.seller.action.InitAccountListActivity";
	/**
	 * Alias of SELECT_CLASS, the contacts class select screen, so it also equals MANAGE_CATEGORY.
	 */
	public static final String CLIENT_CLASS_SELECT = SELECT_CLASS;
	/**
	 * PRODUCT_SALE_REPORT_DETAIL is SaleProductStatisticsActivity, distinct from
	 * PRODUCT_SALE_REPORT, which opens the sale report list.
	 */
	public static final String PRODUCT_SALE_REPORT_DETAIL = "com.obbedor.wise.seller.action.SaleProductStatisticsActivity";
	/**
	 * EMPLOYEE_SALE_STATISTICS holds a string of its own, different from EMPLOYEE_SALE_DETAIL and
	 * PERFORMANCE_REPORT.
	 */
	public static final String EMPLOYEE_SALE_STATISTICS = "com.obbedor.wise.seller.action.EmployeeSaleStatisticsActivity";
	/**
	 * STOCK_RUNNING_REPORT names StockRunningActivity, a different string from STOCK_RUNNING,
	 * which starts StockRunningListActivity.
	 */
	public static final String STOCK_RUNNING_REPORT = "com.obbedor.wise.seller.action.StockRunningActivity";
	// goods.inventory.InventoryCountsDetailSNListActivity
	public static final String INVENTORY_COUNT_SN_LIST = "com.obbedor.wise.seller.action.InventoryCountsDetailSNListActivity";
	// goods.io.in.IOInProductEditActivity
	public static final String IO_IN_PRODUCT_EDIT = "com.obbedor.wise.seller.action.IOInProductEditActivity";
	// goods.io.in.InProductPackageEditActivity
	public static final String IN_PRODUCT_PACKAGE_EDIT = "com.obbedor.wise.seller.action.InProductPackageEditActivity";
	// goods.io.IODetailProductActivity
	public static final String IO_DETAIL_PRODUCT = "com.obbedor.wise.seller.action.IODetailProductActivity";
	// basedata.SNAddActivity
	public static final String SN_ADD = "com.obbedor.wise.seller.action.addSN";
	// goods.SendGoodsInfoActivity
	public static final String SEND_GOODS_INFO = "com.obbedor.wise.seller.action.SendGoodsInfoActivity";
	// goods.io.out.OutProductPackageEditActivity
	public static final String OUT_PRODUCT_PACKAGE_EDIT = "com.obbedor.wise.seller.action.OutProductPackageEditActivity";
	// goods.io.out.IOOutProductEditActivity
	public static final String IO_OUT_PRODUCT_EDIT = "com.obbedor.wise.seller.action.IOOutProductEditActivity";
	// goods.transfer.TransferSNDisplayListActivity
	public static final String TRANSFER_SN_LIST = "com.obbedor.wise.seller.action.TransferSNDisplayListActivity";
	// goods.transfer.TransferDetailProductActivity
	public static final String TRANSFER_DETAIL_PRODUCT = "com.obbedor.wise.seller.action.TransferDetailProductActivity";
	// goods.borrow.out.BorrowOutReturnSaveActivity
	public static final String BORROW_OUT_RETURN_SAVE = "com.obbedor.wise.seller.action.BorrowOutReturnSaveActivity";
	// goods.borrow.out.BorrowSaleAddActivity
	public static final String BORROW_SALE_ADD = "com.obbedor.wise.seller.action.BorrowSaleAddActivity";
	// goods.borrow.out.BorrowOutReturnDetailActivity
	public static final String BORROW_OUT_RETURN_DETAIL = "com.obbedor.wise.seller.action.BorrowOutReturnDetailActivity";
	// goods.borrow.out.BorrowOutAddActivity
	public static final String BORROW_OUT_ADD = "com.obbedor.wise.seller.action.BorrowOutAddActivity";
	// goods.borrow.in.BorrowInReturnSaveActivity
	public static final String BORROW_IN_RETURN_SAVE = "com.obbedor.wise.seller.action.BorrowInReturnSaveActivity";
	// goods.borrow.in.BorrowPurchasedAddActivity
	public static final String BORROW_PURCHASED_ADD = "com.obbedor.wise.seller.action.BorrowPurchasedAddActivity";
	// goods.borrow.in.BorrowInReturnDetailActivity
	public static final String BORROW_IN_RETURN_DETAIL = "com.obbedor.wise.seller.action.BorrowInReturnDetailActivity";
	// goods.borrow.in.BorrowInAddActivity
	public static final String BORROW_IN_ADD = "com.obbedor.wise.seller.action.BorrowInAddActivity";
	// goods.borrow.out.BorrowOutDetailActivity
	public static final String BORROW_OUT_DETAIL = "com.obbedor.wise.seller.action.BorrowOutDetailActivity";
	// goods.borrow.in.BorrowInDetailActivity
	public static final String BORROW_IN_DETAIL = "com.obbedor.wise.seller.action.BorrowInDetailActivity";
	// goods.borrow.in.BorrowInListActivity
	public static final String BORROW_IN_LIST = "com.obbedor.wise.seller.action.BorrowInListActivity";
	// goods.borrow.out.BorrowOutListActivity
	public static final String BORROW_OUT_LIST = "com.obbedor.wise.seller.action.BorrowOutListActivity";
	// goods.transfer.MerchandiseTransferSelectListActivity
	public static final String TRANSFER_SELECT_PRODUCT = "com.obbedor.wise.seller.action.MerchandiseTransferSelectListActivity";
	// goods.transfer.TransferProductEditActivity
	public static final String TRANSFER_PRODUCT_EDIT = "com.obbedor.wise.seller.action.TransferProductEditActivity";
	// com.google.zxing.client.android.SaleAddandIOoutScanSNCaptureActivity
	public static final String SCAN_SN_INTO_BILL = "com.obbedor.wise.seller.action.SaleAddandIOoutSNScanActivity";
	// com.google.zxing.client.android.PurchasedAddScanSerialNumberActivity
	public static final String SCAN_SN_INTO_PURCHASE = "com.obbedor.wise.seller.action.PurchasedAddSnScanActivity";
}
