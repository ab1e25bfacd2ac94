/*
 * Wraps the app's business calls on the account's database. Each public method packs its arguments
 * into JSON and hands them to BaseService.local with a *LDBusiness instance and a method name;
 * local runs them in order on one shared background thread and posts the answer under the action
 * name. The many public constants are aliases that share a value, so a screen comparing any alias
 * matches the same answer. Two values are kept between calls: saleId, set by loadSaleProducts and
 * read by updateReceiveStatus, and saleReturnDetail, caught in post and read by queryInput. The
 * borrow methods pick the borrow-in or borrow-out business from the calling activity's package.
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.wise.seller.localdb.BorrowInLDBusiness;
import com.obbedor.wise.seller.localdb.BorrowOutLDBusiness;
import com.obbedor.wise.seller.localdb.BranchLDBusiness;
import com.obbedor.wise.seller.localdb.BuyLDBusiness;
import com.obbedor.wise.seller.localdb.ClientLDBusiness;
import com.obbedor.wise.seller.localdb.CommonLDBusiness;
import com.obbedor.wise.seller.localdb.InventoryCountsLDBusiness;
import com.obbedor.wise.seller.localdb.ProductClassLDBusiness;
import com.obbedor.wise.seller.localdb.ProductLDBusiness;
import com.obbedor.wise.seller.localdb.SaleLDBusiness;
import com.obbedor.wise.seller.localdb.SupplierLDBusiness;
import com.obbedor.wise.seller.localdb.TransferLDBusiness;
import com.obbedor.wise.seller.localdb.UnitLDBusiness;
import com.obbedor.wise.seller.localdb.WareHouseLDBusiness;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进销存业务
 * The app's main business service: account-set state, settings and defaults, bill numbers, the
 * base data lists, products and serial numbers, sales, purchases, borrowing, transfers and stock
 * taking, all run on the account's database through the *LDBusiness classes. Each answer comes
 * back to the activity as ServerResponse(action, result); the names below are the actions the
 * screens compare, and names for the same answer share one value.
 */
public class BorrowInService extends BaseService {

	/** 账套状态 */
	public static final String ACT_QUERY_SOB_STATE = "CommonBusiness.QuerySOBState";
	/**
	 * Each alias below holds the same string as ACT_QUERY_SOB_STATE. Giving one of them its own
	 * value would make it stop matching the answers that querySOBState and the queryState
	 * overloads post.
	 */
	public static final String ACTION_QUERY_SOB_STATE = ACT_QUERY_SOB_STATE;
	public static final String QUERY_SOB_STATE = ACT_QUERY_SOB_STATE;
	public static final String ACT_SOB_STATE = ACT_QUERY_SOB_STATE;
	public static final String ACTION_SOB_STATE = ACT_QUERY_SOB_STATE;
	public static final String ACT_QUERY_STATE = ACT_QUERY_SOB_STATE;
	public static final String ACTION_QUERY_STATE = ACT_QUERY_SOB_STATE;
	public static final String ACT_GET_STATE = ACT_QUERY_SOB_STATE;
	public static final String ACTION_STATE = ACT_QUERY_SOB_STATE;
	public static final String ACT_STATE = ACT_QUERY_SOB_STATE;
	public static final String ACTION_CHECK_STATE = ACT_QUERY_SOB_STATE;
	public static final String storeStateRequest = ACT_QUERY_SOB_STATE;
	public static final String STATE_QUERY_ACTION = ACT_QUERY_SOB_STATE;
	public static final String STATE_ACTION = ACT_QUERY_SOB_STATE;
	public static final String QUERY_STATE_ACTION = ACT_QUERY_SOB_STATE;
	public static final String BORROW_IN_ACTION = ACT_QUERY_SOB_STATE;
	public static final String ACCOUNT_STATE_ACTION = ACT_QUERY_SOB_STATE;
	public static final String ACTION_ACCOUNT_STATE = ACT_QUERY_SOB_STATE;
	public static final String ACTION_QUERY_STORE_STATE = ACT_QUERY_SOB_STATE;
	public static final String ACTION_SALE_STATE = ACT_QUERY_SOB_STATE;
	public static final String ACTION_QUERY_COUNT = ACT_QUERY_SOB_STATE;
	public static final String ACTION_QUERY_DETAIL = ACT_QUERY_SOB_STATE;
	/** The state asked for only to be kept: no screen opens on it. */
	private static final String ACT_REFRESH_SOB_STATE = "CommonBusiness.GetSOBState";

	/** 账套加锁、解锁 */
	public static final String SOB_ACTION = "CommonBusiness.ChangeSOBState";
	/**
	 * Both changeSOBState overloads answer under SOB_ACTION whether they lock or unlock, so the
	 * action name alone does not tell which was asked.
	 */
	public static final String ACTION_LOCK_SOB = SOB_ACTION;
	public static final String LOCK_STATUS_ACTION = SOB_ACTION;
	public static final String ACTION_LOCK = SOB_ACTION;
	public static final String ACTION_ACCOUNT_LOCK = SOB_ACTION;

	/** 开账之后重新初始化页面 */
	public static final String ACT_INIT_VIEW = ActionConstants.ACT_OPEN_SOB;
	public static final String ACT_INIT_PAGE = ACT_INIT_VIEW;
	public static final String ACTION_INIT_PAGE = ACT_INIT_VIEW;
	public static final String ACT_REFRESH_PAGE = ACT_INIT_VIEW;

	/** 系统配置列表 (ConfigCode, ConfigValue) */
	public static final String ACT_QUERY_CONFIG = "CommonBusiness.QuerySysConfigList";
	/**
	 * Every configList caller posts under one of these aliases, and all of them equal
	 * CommonBusiness.QuerySysConfigList. The list answer is therefore the same whichever method a
	 * screen called.
	 */
	public static final String QUERY_CONFIG = ACT_QUERY_CONFIG;
	public static final String CONFIG_QUERY_ACTION = ACT_QUERY_CONFIG;
	public static final String ACTION_CONFIG = ACT_QUERY_CONFIG;
	public static final String ACT_BUSINESS_CONFIG = ACT_QUERY_CONFIG;
	public static final String ACTION_IO_CONFIG = ACT_QUERY_CONFIG;
	public static final String ACTION_SALE_CONFIG = ACT_QUERY_CONFIG;
	public static final String ACTION_SYSTEM_CONFIG = ACT_QUERY_CONFIG;
	public static final String SYS_CONFIG_LIST_ACTION = ACT_QUERY_CONFIG;
	public static final String ACT_QUERY_SYS_CONFIG = ACT_QUERY_CONFIG;
	public static final String ACTION_QUERY_CONFIG = ACT_QUERY_CONFIG;
	public static final String ACTION_GET_CONFIG = ACT_QUERY_CONFIG;

	/** 门店的默认仓库、客户、供应商、账户和分类 */
	public static final String ACTION_DEFAULT_DATA = "CommonBusiness.QuerySystemAllDefault";
	/**
	 * detailRequest and the other aliases here equal ACTION_DEFAULT_DATA. All the defaults methods
	 * call querySystemAllDefault and differ only in the params.
	 */
	public static final String detailRequest = ACTION_DEFAULT_DATA;
	public static final String ACTION_GET_DEFAULTS = ACTION_DEFAULT_DATA;
	public static final String ACT_DEFAULTS = ACTION_DEFAULT_DATA;
	public static final String ACTION_DEFAULT_SETTINGS = ACTION_DEFAULT_DATA;
	public static final String ACT_GET_DEFAULT_SETTINGS = ACTION_DEFAULT_DATA;
	public static final String ACT_DEFAULT_CLIENT = ACTION_DEFAULT_DATA;
	public static final String ACT_QUERY_DEFAULT_SUPPLIER = ACTION_DEFAULT_DATA;
	public static final String ACTION_DEFAULT_WAREHOUSE = ACTION_DEFAULT_DATA;
	public static final String ACT_QUERY_DEFAULT_ACCOUNT = ACTION_DEFAULT_DATA;
	public static final String ACTION_QUERY_DEFAULT_ACCOUNT = ACTION_DEFAULT_DATA;
	public static final String ACT_GET_DEFAULT_ACCOUNT = ACTION_DEFAULT_DATA;
	public static final String ACTION_DEFAULT_CLASS = ACTION_DEFAULT_DATA;

	/** 单据编号 */
	public static final String ACTION_BILL_NO = "CommonBusiness.QueryBillNoByType";
	/**
	 * Every billNo caller answers under one of these aliases of ACTION_BILL_NO, including
	 * ACTION_PRODUCT_CODE. A product-code request and a sale-number request therefore look alike
	 * by action.
	 */
	public static final String ACT_QUERY_BILL_NO = ACTION_BILL_NO;
	public static final String ACT_GET_BILL_NO = ACTION_BILL_NO;
	public static final String ACT_BILL_NO = ACTION_BILL_NO;
	public static final String ACTION_GET_BILL_NO = ACTION_BILL_NO;
	public static final String ACT_BORROW_NO = ACTION_BILL_NO;
	public static final String ACT_GET_BORROW_NO = ACTION_BILL_NO;
	public static final String ACT_QUERY_BUSI_NO = ACTION_BILL_NO;
	public static final String ACT_GET_BUY_NO = ACTION_BILL_NO;
	public static final String ACTION_QUERY_SALE_NO = ACTION_BILL_NO;
	public static final String ACTION_PRODUCT_CODE = ACTION_BILL_NO;

	/** 客户、供应商下拉列表 */
	public static final String ACTION_CLIENT_LIST = "ClientBusiness.QueryCustomerList";
	/**
	 * ACTION_SALE_UNIT_LIST answers with the client list. ACT_QUERY_PAY_TYPE_LIST, as its value
	 * shows, answers with the supplier list.
	 */
	public static final String ACT_CLIENT_LIST = ACTION_CLIENT_LIST;
	public static final String ACT_QUERY_CUSTOMERS = ACTION_CLIENT_LIST;
	public static final String ACT_QUERY_CONTACT_LIST = ACTION_CLIENT_LIST;
	public static final String ACTION_SALE_UNIT_LIST = ACTION_CLIENT_LIST;
	public static final String ACT_SUPPLIER_LIST = "SupplierBusiness.QuerySupplier";
	public static final String ACTION_SUPPLIER_LIST = ACT_SUPPLIER_LIST;
	public static final String ACT_QUERY_SUPPLIER_LIST = ACT_SUPPLIER_LIST;
	public static final String ACT_QUERY_PAY_TYPE_LIST = ACT_SUPPLIER_LIST;

	/** 经手人、导购 */
	public static final String ACT_QUERY_USER_LIST = "CommonBusiness.QueryEmployee";
	public static final String ACT_QUERY_SHOP_GUIDE_LIST = "CommonBusiness.QueryShopGuide";

	/** 商品 */
	public static final String ACT_QUERY_PRODUCT_BY_CODE = "ProductBusiness.QueryProductByCode";
	public static final String ACT_SCAN_PRODUCT = ACT_QUERY_PRODUCT_BY_CODE;
	public static final String ACTION_SCAN_PRODUCT = ACT_QUERY_PRODUCT_BY_CODE;
	public static final String ACT_QUERY_PRODUCT_BY_SCAN = ACT_QUERY_PRODUCT_BY_CODE;
	public static final String ACTION_SN_DETAIL = ACT_QUERY_PRODUCT_BY_CODE;
	/** The product of a code scanned into a bill (the scan screen's own look-up answers under ACT_QUERY_PRODUCT_BY_CODE). */
	public static final String ACT_SCAN_PRODUCT_RESULT = "ProductBusiness.QueryScanProductResult";
	/**
	 * Product-detail answers share ACTION_PRODUCT_DETAIL whether queryProductDetail read the plain
	 * product or its stock in a warehouse. The four-argument scanProduct also answers under this
	 * string through ACTION_QUERY_PRODUCT.
	 */
	public static final String ACTION_PRODUCT_DETAIL = "ProductBusiness.ProductDetail";
	public static final String ACTION_QUERY_PRODUCT_DETAIL = ACTION_PRODUCT_DETAIL;
	public static final String ACT_QUERY_PRODUCT_DETAIL = ACTION_PRODUCT_DETAIL;
	public static final String ACTION_QUERY_PRODUCT = ACTION_PRODUCT_DETAIL;
	public static final String ACTION_PRODUCT_INFO = ACTION_PRODUCT_DETAIL;
	/**
	 * ACT_QUERY_PRODUCT, ACT_QUERY_MERCHANDISE, ACT_QUERY_MERCHANDISE_LIST and
	 * ACT_QUERY_PRODUCT_SELECT all hold the QueryProductList string. Every goods() caller, and
	 * queryProduct(code), answers under that one action.
	 */
	public static final String ACT_QUERY_PRODUCTS = "ProductBusiness.QueryProductList";
	public static final String ACT_QUERY_PRODUCT = ACT_QUERY_PRODUCTS;
	public static final String ACT_QUERY_MERCHANDISE = ACT_QUERY_PRODUCTS;
	public static final String ACT_QUERY_MERCHANDISE_LIST = ACT_QUERY_PRODUCTS;
	public static final String ACT_QUERY_PRODUCT_SELECT = ACT_QUERY_PRODUCTS;
	/**
	 * ACTION_QUERY_MERCHANDISE is a different string from ACT_QUERY_MERCHANDISE: it names the list
	 * read by queryMerchandiseList through queryProduct, not the picker list.
	 */
	public static final String ACTION_QUERY_MERCHANDISE = "ProductBusiness.QueryProduct";
	public static final String ACTION_PRODUCT_LIST = "ProductBusiness.QueryInitProduct";
	public static final String ACT_INVENTORY_QUERY = "ProductBusiness.QueryStockProductList";
	public static final String ACT_QUERY_PACKAGE_LIST = "ProductBusiness.QueryProductPackageList";
	public static final String METHOD_QUERY_INIT_STOCK = "ProductBusiness.DetailProductInitStock";
	/**
	 * ACTION_SAVE_BAR_CODE names the existence check that saveBarCodes runs, so the answer is that
	 * check's result.
	 */
	public static final String ACTION_SAVE_BAR_CODE = "ProductBusiness.QueryBarCodeExist";
	public static final String ACTION_UPLOAD_IMAGE = "ProductBusiness.UploadProductImage";
	public static final String ACTION_SAVE_PROPERTY = "ProductBusiness.NewPropertyText";
	public static final String ACTION_DELETE_PROPERTY = "ProductBusiness.DelPropertyText";
	public static final String ACT_QUERY_PRODUCT_CLASS = "ProductClassBusiness.QueryProductClassList";
	public static final String ACT_PACKAGE_EDIT = "ProductBusiness.EditPackage";
	public static final String ACTION_QUERY_DATA = "ProductBusiness.QueryPackageData";

	/** 单位 */
	public static final String ACT_QUERY_UNIT = "UnitBusiness.QueryUnit";
	public static final String ACTION_QUERY_UNITS = ACT_QUERY_UNIT;
	public static final String ACTION_UNIT_LIST = "UnitBusiness.QueryUnitDropDownList";

	/** 序列号 */
	public static final String SN_QUERY_ACTION = "ProductBusiness.QuerySnExist";
	public static final String ACTION_CHECK_SN = SN_QUERY_ACTION;
	public static final String SN_ACTION_EXCLUDE_2 = "ProductBusiness.SnExclude2";
	public static final String SN_ACTION_EXCLUDE_3 = "ProductBusiness.SnExclude3";
	public static final String CHECK_SN_EXIST = "InventoryCountsBusiness.QueryInventorySnExist";
	public static final String SAVE_SN_LIST = "InventoryCountsBusiness.QueryInventoryAllSnExist";
	public static final String ACTION_QUERY_SN_LIST = "ProductBusiness.QueryAllSnForDisplay";
	public static final String ACTION_QUERY_SERIAL_TRACK = "ProductBusiness.QueryAllSnTrack";
	public static final String ACTION_QUERY_BILL_SN = "CommonBusiness.QuerySnDetail";
	public static final String ACTION_SN_LIST = "InventoryCountsBusiness.GetInventoryCountsDetailSNList";
	/**
	 * getSNList is public and ACT_SN_LIST repeats its value privately. The picker queries below
	 * post under it whichever business class answers, while the stock count's serial list uses
	 * ACTION_SN_LIST, a different string.
	 */
	public static final String getSNList = "ACT_Product_QuerySnList";

	/** 销售 */
	public static final String ACT_QUERY_SALE_DETAIL = "SaleBusiness.QuerySaleDetail";
	public static final String ACT_QUERY_SALE = ACT_QUERY_SALE_DETAIL;
	public static final String ACT_QUERY_SALE_BY_ID = ACT_QUERY_SALE_DETAIL;
	public static final String ACTION_SALE_DETAIL = ACT_QUERY_SALE_DETAIL;
	public static final String ACTION_SALE_SELECTED = ACT_QUERY_SALE_DETAIL;
	public static final String ACTION_SHARE_SALE = ACT_QUERY_SALE_DETAIL;
	public static final String ACT_QUERY_SALE_RETURN_DETAIL = "SaleBusiness.QuerySaleReturnDetail";
	public static final String ACT_QUERY_SALE_RETURN = ACT_QUERY_SALE_RETURN_DETAIL;
	public static final String ACT_SALE_LIST = "SaleBusiness.QuerySale";
	public static final String ACT_QUERY_SALE_RETURN_LIST = "SaleBusiness.QuerySaleReturn";
	/**
	 * For local calls the action is only the name the answer and the error log carry. The business
	 * method is chosen by the separate method argument, so these literal names need not resemble
	 * the methods they stand for.
	 */
	public static final String ACT_VOID_SALE = "ACT_Sale_WriteBackSale";
	public static final String ACT_CLOSE_SALE = "SaleBusiness.CloseSale";
	public static final String ACTION_CLOSE_ORDER = ACT_CLOSE_SALE;
	public static final String SAVE_SALE_ACTION = "SaleBusiness.UpdateSaleInfo";
	public static final String ACTION_SALE_BILL_BY_SCAN = "SaleBusiness.QuerySaleId";

	/** 进货 */
	public static final String ACT_QUERY_BUY_DETAIL = "BuyBusiness.QueryBuyDetail";
	public static final String ACT_QUERY_BUY = ACT_QUERY_BUY_DETAIL;
	public static final String ACT_BUY_DETAIL = ACT_QUERY_BUY_DETAIL;
	public static final String ACTION_BILL_DETAIL = ACT_QUERY_BUY_DETAIL;
	public static final String ACT_QUERY_BUY_RETURN_DETAIL = "BuyBusiness.QueryBuyReturnDetail";
	public static final String ACT_QUERY_BUY_RETURN = ACT_QUERY_BUY_RETURN_DETAIL;
	public static final String ACT_QUERY_BUY_PRODUCT_DETAIL = "BuyBusiness.QueryProductByProductIdAndBuyId";
	public static final String ACT_PRODUCT_DETAIL = ACT_QUERY_BUY_PRODUCT_DETAIL;
	/**
	 * ACTION_QUERY_LIST and ACT_QUERY_LIST differ: the first names the purchase list of
	 * queryPurchasedList, the second the purchase-return list of queryList.
	 */
	public static final String ACTION_QUERY_LIST = "BuyBusiness.QueryBuy";
	public static final String ACT_QUERY_LIST = "BuyBusiness.QueryBuyReturn";
	public static final String ACTION_SCAN_BILL = "BuyBusiness.QueryBuyId";
	public static final String WRITE_BACK_ACTION = "ACT_Buy_WriteBackBuy";
	public static final String ACT_WRITE_BACK = "ACT_BuyReturn_WriteBackBuyReturn";

	/** 借入借出、出入库、盘点 */
	public static final String ACT_VOID = "ACT_BorrowIn_Remove";
	public static final String ACTION_BORROW_OUT_UPDATE = "BorrowOutBusiness.CancelBorrowOut";
	public static final String ACT_PAIR_LIST = "BorrowInBusiness.QueryPairList";
	public static final String SAVE_IO_ORDER = "IOOutBusiness.SaveIOOrder";
	public static final String ACTION_COUNTS_LIST = "InventoryCountsBusiness.QueryInventoryList";
	public static final String ACTION_QUERY_TAK_BILL = "InventoryCountsBusiness.QueryInventoryCountsNoProduct";
	public static final String ACTION_QUERY_TAK_PRODUCT_LIST = "InventoryCountsBusiness.QueryInventoryCountsProduct";

	/** Answers the screens compare by these literal names. */
	private static final String ACT_CONFIG_SN = "ACT_Config_Sn";
	private static final String ACT_PRINT_SETTING = "ACT_getSettingByUserIdAndType";
	private static final String ACT_PRINT_DEVICE = "ACT_getDefaultPrintDeviceByUserId";
	private static final String ACT_SN_LIST = getSNList;
	private static final String ACT_MAIN_SALE = "ACT_Main_QuerySaleForMain";
	private static final String ACT_LAST_MONEY_RECORD = "ACT_Main_QueryLastMoneyRecord";
	private static final String ACT_WAREHOUSE_LIST = "ACT_WareHouse_QueryWareHouseList";
	private static final String ACT_BRANCH_LIST = "ACT_Branch_QueryBranchList";
	private static final String ACT_SAVE_BRANCH = "ACT_Branch_SaveBranch";
	private static final String ACT_WAREHOUSE_STOCK = "ACT_getProductCountInEveryWarehouseByProductId";
	private static final String ACT_PRODUCT_SN = "ACT_SaleAndStorage_DetailProductSnList";
	private static final String ACT_UNIT_PRICE = "ACT_queryUnitListForProductNearPrice";
	/**
	 * ACT_PAY_STATE is shared by savePayRecord, updatePayRecord and updateReceiveStatus, so all
	 * three updates answer under the same name.
	 */
	private static final String ACT_PAY_STATE = "SaleBusiness.UpdateSalePayState";

	/**
	 * These three hold the same strings as in AppRecommendService, so to a screen queryInitInfo's
	 * answers look like that service's config answers.
	 */
	private static final String ACT_SYS_CONFIG = "SystemConfig.SysConfig";
	private static final String ACT_SYS_CONFIG_VALUE = "SystemConfig.SysConfigValue";
	private static final String ACT_AUTO_RECEIVE = "SystemConfig.SysConfigValueAutoCompleteSaleReceAmt";

	/** The sale whose products were loaded last; its receive state is the one updated. */
	private String saleId = "";
	/** The sale return detail answered last, for printing and sharing it. */
	private volatile JSONObject saleReturnDetail;

	public BorrowInService(BaseActivity activity) {
		super(activity);
	}

	/** Keeps the sale return detail that comes back, then hands the answer on. */
	@Override
	protected void post(String action, JSONObject result) {
		// Only a successful sale return detail is kept. A failure, or a null result that
		// super.post turns into one, leaves the previous detail in place. post runs on the
		// background thread and queryInput reads on the caller's thread, which the volatile field
		// bridges.
		if (ACT_QUERY_SALE_RETURN_DETAIL.equals(action) && result != null && result.optBoolean(ServerResponse.IS_SUCCESS))
			saleReturnDetail = result.optJSONObject(ServerResponse.DATA);
		// super.post replaces a null or IsSuccess-less result with the 操作失败 failure before the
		// activity sees it.
		super.post(action, result);
	}

	/** Borrow-out screens share the lend methods with borrow-in ones; their package tells them apart. */
	private boolean isBorrowOut() {
		// An activity class whose full name has .borrow.out. in it gives true; a class in a
		// .borrow.in. package or any other package gives false. Those get the borrow-in business,
		// so moving a borrow-out screen out of such a package switches it to borrow-in.
		return activity.getClass().getName().contains(".borrow.out.");
	}

	private static JSONArray array(List list) {
		// A null list becomes an empty array, so detail keys such as SaleDetail, BuyDetail or
		// LendDetail are always present in the params. A list is wrapped with org.json's
		// collection constructor.
		return list == null ? new JSONArray() : new JSONArray(list);
	}

	private static String userId() {
		// Read from AppSession each time a request is built, so the request carries whoever is
		// signed in at that moment.
		return AppSession.getInstance().getUserId();
	}

	// ---------------------------------------------------------------- 账套状态

	public void querySOBState(String accountSetCode) throws JSONException {
		// Keyed by AccountSetCode; the queryState(String) overload sends SOBId instead, with the
		// same business method and action.
		local(ACT_QUERY_SOB_STATE, new CommonLDBusiness(), "getSOBState", Params.of("AccountSetCode", accountSetCode));
	}

	public void querySobState() throws JSONException {
		// querySobState and queryState() both read the current account set code from AppSession
		// and send the same request.
		querySOBState(AppSession.getInstance().getAccountSetCode());
	}

	public void queryState() throws JSONException {
		querySOBState(AppSession.getInstance().getAccountSetCode());
	}

	public void queryState(String sobId) throws JSONException {
		local(ACT_QUERY_SOB_STATE, new CommonLDBusiness(), "getSOBState", Params.of("SOBId", sobId));
	}

	/** forAdd: the answer may open the add screen; otherwise the state is only refreshed. */
	public void queryState(boolean forAdd) throws JSONException {
		// With forAdd true the answer carries ACT_QUERY_SOB_STATE. With forAdd false it carries
		// ACT_REFRESH_SOB_STATE, which no public constant equals, so a comparison with any alias
		// above fails. The post still closes the progress bar.
		local(forAdd ? ACT_QUERY_SOB_STATE : ACT_REFRESH_SOB_STATE, new CommonLDBusiness(), "getSOBState",
				Params.of("AccountSetCode", AppSession.getInstance().getAccountSetCode()));
	}

	public void queryStoreState(boolean forAdd) throws JSONException {
		queryState(forAdd);
	}

	/** lock true locks the account set, false unlocks it. */
	public void changeSOBState(String accountSetCode, boolean lock) throws JSONException {
		// The flag is sent as a number: true becomes IsLock 1, false becomes IsLock 0.
		local(SOB_ACTION, new CommonLDBusiness(), "changeSOBState", Params.of("AccountSetCode", accountSetCode, "IsLock", lock ? 1 : 0));
	}

	public void changeSobState(String sobId, boolean lock) throws JSONException {
		// Same as changeSOBState but keyed by SOBId instead of AccountSetCode.
		local(SOB_ACTION, new CommonLDBusiness(), "changeSOBState", Params.of("SOBId", sobId, "IsLock", lock ? 1 : 0));
	}

	// ---------------------------------------------------------------- 配置

	public void queryIsOpenSn() throws JSONException {
		// The business method gets an empty JSONObject, and nothing is read from the session here.
		local(ACT_CONFIG_SN, new CommonLDBusiness(), "getSnIsOpen", new JSONObject());
	}

	public void queryDecimalNum() throws JSONException {
		// The decimal and tax look-ups each send their ConfigCode and answer under their own
		// literal action, so a screen can wait for all of them side by side.
		local("ACT_SysConfig_PriceDecimalDigits", new CommonLDBusiness(), "getPriceDecimalDigits", Params.of("ConfigCode", "PriceDecimalDigits"));
	}

	public void querySaleTaxRate() throws JSONException {
		local("ACT_Config_TaxRate_Sale", new CommonLDBusiness(), "getSaleTaxRateIsOpenAndValue", Params.of("ConfigCode", "IsOpenSaleTaxRate"));
	}

	public void queryBuyTaxRate() throws JSONException {
		local("ACT_Config_TaxRate_Buy", new CommonLDBusiness(), "getBuyTaxRateIsOpenAndValue", Params.of("ConfigCode", "IsOpenBuyTaxRate"));
	}

	/** Both tax settings: each screen reads the one of its kind of bill. */
	public void queryTaxRateConfig() throws JSONException {
		// The two requests go to the single background thread in this order, so the sale answer is
		// posted before the purchase one.
		querySaleTaxRate();
		queryBuyTaxRate();
	}

	/** The new bill's purchase tax setting. */
	public void queryNewBill() throws JSONException {
		queryBuyTaxRate();
	}

	private void configList(String action) {
		// Every config-list method below comes here with its own alias. The list is the same
		// querySysConfigList answer for all of them, asked with an empty params object.
		local(action, new CommonLDBusiness(), "querySysConfigList", new JSONObject());
	}

	public void queryConfig() throws JSONException {
		configList(ACT_QUERY_CONFIG);
	}

	public void loadConfig() throws JSONException {
		configList(ACTION_QUERY_CONFIG);
	}

	public void querySysConfig() throws JSONException {
		configList(ACT_QUERY_SYS_CONFIG);
	}

	public void querySysConfigList() throws JSONException {
		configList(SYS_CONFIG_LIST_ACTION);
	}

	public void querySystemConfig() throws JSONException {
		configList(ACTION_SYSTEM_CONFIG);
	}

	public void queryIOConfig() throws JSONException {
		configList(ACTION_IO_CONFIG);
	}

	public void queryBuyReturnSettings() throws JSONException {
		configList(ACTION_IO_CONFIG);
	}

	public void queryBaseData() throws JSONException {
		configList(ACT_BUSINESS_CONFIG);
	}

	public void queryBuyOrders() {
		configList(ACTION_CONFIG);
	}

	/** The sale detail screen first reads the company settings, then asks for the sale. */
	public void requestSaleDetail() throws JSONException {
		configList(ACTION_SALE_CONFIG);
	}

	/** The sale screen's settings: negative stock, price check and receiving the whole amount. */
	public void queryInitInfo() throws JSONException {
		// Three separate answers come back, in this order and under three actions. SysConfig
		// carries IsAllowNegativeInventory and SysConfigValue carries IsCheckSalePrice, both from
		// sysConfig. The last action carries AutoCompleteSaleReceAmt from its own business method.
		local(ACT_SYS_CONFIG, new CommonLDBusiness(), "sysConfig", Params.of("ConfigCode", "IsAllowNegativeInventory"));
		local(ACT_SYS_CONFIG_VALUE, new CommonLDBusiness(), "sysConfig", Params.of("ConfigCode", "IsCheckSalePrice"));
		local(ACT_AUTO_RECEIVE, new CommonLDBusiness(), "sysConfigForAutoCompleteSaleReceAmt", Params.of("ConfigCode", "AutoCompleteSaleReceAmt"));
	}

	public void saveSysConfig(String configCode, String configValue) throws JSONException {
		// Answers under SystemConfig.SaveSysConfig, a different string from AppRecommendService's
		// SaveSysConfigValue, although both call saveSysConfig.
		local("SystemConfig.SaveSysConfig", new CommonLDBusiness(), "saveSysConfig", Params.of("ConfigCode", configCode, "ConfigValue", configValue));
	}

	/** The serial-number switch, answered apart from the other settings. */
	public void saveSysConfigSn(String configCode, String configValue) throws JSONException {
		local("SystemConfig.SaveSysConfigSn", new CommonLDBusiness(), "saveSysConfigSn", Params.of("ConfigCode", configCode, "ConfigValue", configValue));
	}

	/** A setting of the account by its config code. */
	public void querySettingByUserIdAndType(String configCode, String userId, String sobId) throws JSONException {
		// Sends the code with UserId and SOBId to sysConfig. The answer carries ACT_SYS_CONFIG,
		// the same action as the negative-stock look-up in queryInitInfo, so a screen running both
		// gets two answers under one name.
		local(ACT_SYS_CONFIG, new CommonLDBusiness(), "sysConfig", Params.of("ConfigCode", configCode, "UserId", userId, "SOBId", sobId));
	}

	// ---------------------------------------------------------------- 默认值

	private void defaults(String action, JSONObject params) {
		// All the default-data methods come here and differ only in the alias they answer under
		// and the keys they send.
		local(action, new CommonLDBusiness(), "querySystemAllDefault", params);
	}

	public void queryDefaultData(String branchId) throws JSONException {
		defaults(ACTION_DEFAULT_DATA, Params.of("BranchId", branchId));
	}

	public void loadDefaultAccounts(String branchId) throws JSONException {
		defaults(detailRequest, Params.of("BranchId", branchId));
	}

	public void loadBranchDefaults(String branchId) throws JSONException {
		defaults(ACTION_GET_DEFAULTS, Params.of("BranchId", branchId));
	}

	public void queryDefaults(String branchId) throws JSONException {
		defaults(ACT_DEFAULTS, Params.of("BranchId", branchId));
	}

	public void loadDefaultData() throws JSONException {
		// Takes the branch from AppSession at call time, whereas loadDataByBranch takes it as an
		// argument; both answer under ACTION_DEFAULT_SETTINGS.
		defaults(ACTION_DEFAULT_SETTINGS, Params.of("BranchId", AppSession.getInstance().getBranchId()));
	}

	public void loadDataByBranch(String branchId) throws JSONException {
		defaults(ACTION_DEFAULT_SETTINGS, Params.of("BranchId", branchId));
	}

	public void loadSaleConfig(String branchId) throws JSONException {
		defaults(ACTION_DEFAULT_DATA, Params.of("BranchId", branchId));
	}

	public void queryDefaultSettings(String branchId, String inBranchId, String outBranchId) throws JSONException {
		// Sends InBranchId and OutBranchId besides BranchId, all to the same querySystemAllDefault
		// method.
		defaults(ACT_GET_DEFAULT_SETTINGS, Params.of("BranchId", branchId, "InBranchId", inBranchId, "OutBranchId", outBranchId));
	}

	public void queryDefaultClient(String branchId) throws JSONException {
		defaults(ACT_DEFAULT_CLIENT, Params.of("BranchId", branchId));
	}

	public void queryDefaultSupplier(String branchId) throws JSONException {
		defaults(ACT_QUERY_DEFAULT_SUPPLIER, Params.of("BranchId", branchId));
	}

	public void queryDefaultWarehouse(String branchId) throws JSONException {
		defaults(ACTION_DEFAULT_WAREHOUSE, Params.of("BranchId", branchId));
	}

	public void queryBranchWarehouse(String branchId) throws JSONException {
		defaults(ACTION_DEFAULT_WAREHOUSE, Params.of("BranchId", branchId));
	}

	public void queryDefaultAccount(String branchId) throws JSONException {
		defaults(ACT_QUERY_DEFAULT_ACCOUNT, Params.of("BranchId", branchId));
	}

	public void queryDefaultAccount(String branchId, String accountType) throws JSONException {
		// Adds AccountType to the params; both default-account overloads answer under
		// ACT_QUERY_DEFAULT_ACCOUNT.
		defaults(ACT_QUERY_DEFAULT_ACCOUNT, Params.of("BranchId", branchId, "AccountType", accountType));
	}

	public void queryDefaultClass(String branchId) throws JSONException {
		defaults(ACTION_DEFAULT_CLASS, Params.of("BranchId", branchId));
	}

	// ---------------------------------------------------------------- 单据编号

	private void billNo(String action, JSONObject params) {
		// Each bill-number method here sends BillType plus keys of its own. The answer always
		// carries one of the ACTION_BILL_NO aliases.
		local(action, new CommonLDBusiness(), "queryBillNoByType", params);
	}

	/** billType: the kind of bill to number; contactId and sobId: the account's. */
	public void queryBillNo(String billType, String contactId, String sobId) throws JSONException {
		billNo(ACTION_BILL_NO, Params.of("BillType", billType, "ContactId", contactId, "SOBId", sobId));
	}

	public void queryDefaults(String billType, String contactId, String sobId) throws JSONException {
		queryBillNo(billType, contactId, sobId);
	}

	public void requestQuery(String billType, String contactId, String sobId) throws JSONException {
		queryBillNo(billType, contactId, sobId);
	}

	public void loadBillNo(String billType, String contactId, String sobId) throws JSONException {
		queryBillNo(billType, contactId, sobId);
	}

	public void queryBusiNo(String billType, String sessionId, String accountId) throws JSONException {
		// The extra keys differ between methods: SessionId and AccountId here, BusiType and SpecNo
		// in queryBuyNo, SaleUserId and SaleUserName in querySaleInfo. The business method sees
		// only the keys the caller chose.
		billNo(ACT_QUERY_BUSI_NO, Params.of("BillType", billType, "SessionId", sessionId, "AccountId", accountId));
	}

	public void queryBuyNo(String billType, String busiType, String specNo) throws JSONException {
		billNo(ACT_GET_BUY_NO, Params.of("BillType", billType, "BusiType", busiType, "SpecNo", specNo));
	}

	public void querySaleInfo(String billType, String saleUserId, String saleUserName) throws JSONException {
		billNo(ACTION_QUERY_SALE_NO, Params.of("BillType", billType, "SaleUserId", saleUserId, "SaleUserName", saleUserName));
	}

	public void queryDefaultConfig(String billType, String companyId, String sobId) throws JSONException {
		billNo(ACTION_PRODUCT_CODE, Params.of("BillType", billType, "CompanyId", companyId, "SOBId", sobId));
	}

	/** A number of the bill type for the period from startDate to endDate. */
	public void getBillNo(String billType, String startDate, String endDate) throws JSONException {
		billNo(ACT_GET_BILL_NO, Params.of("BillType", billType, "StartDate", startDate, "EndDate", endDate));
	}

	public void loadByPeriod(String billType, String startDate, String endDate) throws JSONException {
		getBillNo(billType, startDate, endDate);
	}

	public void queryByDateRange(String billType, String startDate, String endDate) throws JSONException {
		getBillNo(billType, startDate, endDate);
	}

	/** 调拨单号 */
	public void queryBillNo(String branchId) throws JSONException {
		// BillType goes as the string "20" with the branch. queryBorrowNo sends "21" the same way,
		// and both answer under the ACT_GET_BILL_NO group.
		billNo(ACT_GET_BILL_NO, Params.of("BillType", "20", "BranchId", branchId));
	}

	/** 借出单号 */
	public void queryBorrowNo(String branchId) throws JSONException {
		billNo(ACT_GET_BORROW_NO, Params.of("BillType", "21", "BranchId", branchId));
	}

	// ---------------------------------------------------------------- 打印

	private void printSetting(String type) {
		// Every print-setting method comes here with the signed-in user, so the setting read is
		// the current user's for the given type. All of them answer under ACT_PRINT_SETTING.
		local(ACT_PRINT_SETTING, new CommonLDBusiness(), "getSettingByUserIdAndType", Params.of("UserId", userId(), "Type", type));
	}

	/** type: the bill type printed ("1" sale, "2" sale return, "3" purchase ...). */
	public void queryPrintSetting(String type) throws JSONException {
		printSetting(type);
	}

	public void querySetting(String type) throws JSONException {
		printSetting(type);
	}

	public void querySettingByType(String type) throws JSONException {
		printSetting(type);
	}

	public void loadSettingByType(String type) throws JSONException {
		printSetting(type);
	}

	public void requestNewBill(String type) throws JSONException {
		printSetting(type);
	}

	public void queryBuyUserList(String type) throws JSONException {
		printSetting(type);
	}

	public void loadList(String type) throws JSONException {
		printSetting(type);
	}

	/** 核销单的打印设置 */
	public void getPrintSetting() throws JSONException {
		printSetting("11");
	}

	public void savePrintSetting(String type, String nowPrint, String widthType, String header, String footer,
			JSONObject settingData) throws JSONException {
		// settingData is nested as a JSON object under SettingData, beside the flat header, footer
		// and width values. The user comes from AppSession.
		local("ACT_savePrintSetting", new CommonLDBusiness(), "savePrintSetting", Params.of("UserId", userId(), "Type", type,
				"NowPrint", nowPrint, "WidthType", widthType, "Header", header, "Footer", footer, "SettingData", settingData));
	}

	public void queryDefaultPrintDevice() throws JSONException {
		// Answers under ACT_PRINT_DEVICE for the signed-in user; queryPayStatus sends this same
		// request.
		local(ACT_PRINT_DEVICE, new CommonLDBusiness(), "getDefaultPrintDeviceByUserId", Params.of("UserId", userId()));
	}

	/** The printer the sale is printed on, for the sale detail's print button. */
	public void queryPayStatus() throws JSONException {
		queryDefaultPrintDevice();
	}

	public void saveDefaultPrintDevice(String printIp, String printName) {
		// Saves the printer's IP and name for the signed-in user; the answer carries
		// CommonBusiness.SaveDefaultPrintDevice.
		local("CommonBusiness.SaveDefaultPrintDevice", new CommonLDBusiness(), "saveDefaultPrintDevice",
				Params.of("UserId", userId(), "PrintIP", printIp, "PrintName", printName));
	}

	// ---------------------------------------------------------------- 首页

	public void querySaleForMain() throws JSONException {
		// SaleLDBusiness reads the home page's sale summary with no parameters; queryMainData
		// makes the same call.
		local(ACT_MAIN_SALE, new SaleLDBusiness(), "querySaleForMain", new JSONObject());
	}

	public void queryMainData() throws JSONException {
		querySaleForMain();
	}

	public void queryLastMoneyRecord(String companyId) throws JSONException {
		// Answers under ACT_LAST_MONEY_RECORD; load(companyId) sends the same request.
		local(ACT_LAST_MONEY_RECORD, new CommonLDBusiness(), "getLastMoneyRecord", Params.of("CompanyId", companyId));
	}

	public void load(String companyId) throws JSONException {
		queryLastMoneyRecord(companyId);
	}

	/** The menu's activity pictures come from the server. */
	public void queryMenuConfig(String deviceId) throws JSONException {
		// This is the only server call in this class: it goes through remote, so an unreachable
		// server answers with BaseService's network message.
		remote("CheckVersionBusiness.GetMenuActivity", Params.of("DeviceId", deviceId));
	}

	// ---------------------------------------------------------------- 客户、供应商、经手人

	private void clients(String action, JSONObject params) {
		// Client and supplier lists go to their own business classes through two helpers of one
		// shape: an action plus whatever keys the caller built.
		local(action, new ClientLDBusiness(), "queryCustomerList", params);
	}

	private void suppliers(String action, JSONObject params) {
		local(action, new SupplierLDBusiness(), "querySupplier", params);
	}

	public void queryClientList(String branchId) throws JSONException {
		clients(ACTION_CLIENT_LIST, Params.of("BranchId", branchId));
	}

	public void loadSaleUsers(String branchId) throws JSONException {
		clients(ACTION_SALE_UNIT_LIST, Params.of("BranchId", branchId));
	}

	public void loadForBranch(String branchId) throws JSONException {
		clients(ACTION_CLIENT_LIST, Params.of("BranchId", branchId));
	}

	public void queryCustomers(String listType, String contactId, String sobId) throws JSONException {
		// listType, contactId and sobId are sent as given. The answer carries ACT_QUERY_CUSTOMERS,
		// the same value as ACTION_CLIENT_LIST.
		clients(ACT_QUERY_CUSTOMERS, Params.of("ListType", listType, "ContactId", contactId, "SOBId", sobId));
	}

	public void querySupplierList() throws JSONException {
		// Sends an empty JSONObject, so there is no branch filter. The overload taking branchId
		// answers under ACT_QUERY_PAY_TYPE_LIST, which is the same string.
		suppliers(ACT_SUPPLIER_LIST, new JSONObject());
	}

	public void querySupplierList(String branchId) throws JSONException {
		suppliers(ACT_QUERY_PAY_TYPE_LIST, Params.of("BranchId", branchId));
	}

	public void loadLists() throws JSONException {
		suppliers(ACTION_SUPPLIER_LIST, new JSONObject());
	}

	public void queryAll() throws JSONException {
		suppliers(ACT_SUPPLIER_LIST, new JSONObject());
	}

	public void initQueries() throws JSONException {
		suppliers(ACTION_SUPPLIER_LIST, new JSONObject());
	}

	/** Hides the activity's loading dialog when false; the requests already sent run on. */
	public void setShowLoading(boolean showLoading) {
		// Passing true sends nothing. The false case posts an empty string, not a ServerResponse,
		// with CLOSE_PROGRESS_BAR, from the calling thread.
		if (!showLoading)
			activity.sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
	}

	private void employees(String action, JSONObject params) {
		// Every user-list method below ends here and answers under ACT_QUERY_USER_LIST, except
		// queryShopGuideList.
		local(action, new CommonLDBusiness(), "queryEmployee", params);
	}

	/** isBranchId "1": the branch was picked by the user; showLock: list locked users too. */
	public void queryHandlers(String searchKey, int curPage, int pageSize, String branchId, String isBranchId,
			boolean verifyWarehousePerm, boolean showLock) throws JSONException {
		// verifyWarehousePerm and showLock go as booleans, and curPage and pageSize as ints under
		// CurPage and PageSize.
		employees(ACT_QUERY_USER_LIST, Params.of("SearchKey", searchKey, "CurPage", curPage, "PageSize", pageSize, "BranchId", branchId,
				"IsBranchId", isBranchId, "VerifyWarehousePerm", verifyWarehousePerm, "ShowLock", showLock));
	}

	public void queryHandlersByWarehouse(String warehouseId, String searchKey, int curPage, int pageSize, String branchId,
			String isBranchId, boolean verifyWarehousePerm, String isShopGuide) throws JSONException {
		// isShopGuide is passed through as a string; queryShopGuideList sends "1" under the same
		// key.
		employees(ACT_QUERY_USER_LIST, Params.of("WarehouseId", warehouseId, "SearchKey", searchKey, "CurPage", curPage, "PageSize", pageSize,
				"BranchId", branchId, "IsBranchId", isBranchId, "VerifyWarehousePerm", verifyWarehousePerm, "IsShopGuide", isShopGuide));
	}

	public void queryHandlersByInWarehouse(String inWarehouseId, String warehouseId, String searchKey, int curPage, int pageSize,
			String branchId, String isBranchId, boolean verifyWarehousePerm) throws JSONException {
		// Sends InWarehouseId beside WarehouseId; no IsShopGuide or ShowLock key is sent.
		employees(ACT_QUERY_USER_LIST, Params.of("InWarehouseId", inWarehouseId, "WarehouseId", warehouseId, "SearchKey", searchKey,
				"CurPage", curPage, "PageSize", pageSize, "BranchId", branchId, "IsBranchId", isBranchId, "VerifyWarehousePerm", verifyWarehousePerm));
	}

	public void queryOperaterList(String warehouseId, String searchKey, int curPage, int pageSize, String branchId,
			String isBranchId, boolean verifyWarehousePerm, String isShopGuide) throws JSONException {
		queryHandlersByWarehouse(warehouseId, searchKey, curPage, pageSize, branchId, isBranchId, verifyWarehousePerm, isShopGuide);
	}

	public void queryUserList(String searchKey, int curPage, int pageSize, String branchId, String isBranchId,
			boolean verifyWarehousePerm, boolean showLock) throws JSONException {
		queryHandlers(searchKey, curPage, pageSize, branchId, isBranchId, verifyWarehousePerm, showLock);
	}

	/** showAllUser "1": every user of the branch, not only the user's own staff. */
	public void queryUserList(String searchKey, int curPage, int pageSize, String branchId, String isBranchId,
			boolean verifyWarehousePerm, String showAllUser, boolean showLock) throws JSONException {
		employees(ACT_QUERY_USER_LIST, Params.of("SearchKey", searchKey, "CurPage", curPage, "PageSize", pageSize, "BranchId", branchId,
				"IsBranchId", isBranchId, "VerifyWarehousePerm", verifyWarehousePerm, "ShowAllUser", showAllUser, "ShowLock", showLock));
	}

	public void queryBranchUserList(String searchKey, int curPage, int pageSize, String branchId, String isBranchId,
			boolean verifyWarehousePerm, String showAllUser, boolean showLock) throws JSONException {
		queryUserList(searchKey, curPage, pageSize, branchId, isBranchId, verifyWarehousePerm, showAllUser, showLock);
	}

	public void queryShopGuideList(String branchId) throws JSONException {
		// Sends IsShopGuide "1" with the branch and answers under the separate shop-guide action.
		employees(ACT_QUERY_SHOP_GUIDE_LIST, Params.of("BranchId", branchId, "IsShopGuide", "1"));
	}

	// ---------------------------------------------------------------- 门店、仓库

	public void queryBranchList(String searchKey, int curPage, int pageSize) throws JSONException {
		// queryStoreList sends this same request.
		local(ACT_BRANCH_LIST, new BranchLDBusiness(), "queryBranchList", Params.of("SearchKey", searchKey, "CurPage", curPage, "PageSize", pageSize));
	}

	public void queryStoreList(String searchKey, int curPage, int pageSize) throws JSONException {
		queryBranchList(searchKey, curPage, pageSize);
	}

	public void queryBranches() throws JSONException {
		// The drop-down list takes no filter, and its action uses the Business.Method form, unlike
		// the other branch actions.
		local("BranchBusiness.QueryBranchDropDownList", new BranchLDBusiness(), "queryBranchDropDownList", new JSONObject());
	}

	public void queryBranchById(String branchId) throws JSONException {
		local("ACT_Branch_QueryBranchById", new BranchLDBusiness(), "queryBranchById", Params.of("BranchId", branchId));
	}

	public void queryBranchExist(String branchName) throws JSONException {
		local("ACT_Branch_queryBranchExist", new BranchLDBusiness(), "queryBranchExist", Params.of("BranchName", branchName));
	}

	/** A new branch with its first warehouse. */
	public void saveNewBranch(JSONObject branch, JSONObject warehouse) throws JSONException {
		// Both objects go nested under Branch and Warehouse. updateBranch sends the same action
		// and method with only a Branch object, so on an edit saveBranch sees no Warehouse key.
		local(ACT_SAVE_BRANCH, new BranchLDBusiness(), "saveBranch", Params.of("Branch", branch, "Warehouse", warehouse));
	}

	public void updateBranch(String branchId, String branchName, String branchCode, String linkMan, String tel, String zip,
			String mail, String address, String remark) throws JSONException {
		// The branch fields are built as a nested object under Branch, the same shape
		// saveNewBranch sends.
		local(ACT_SAVE_BRANCH, new BranchLDBusiness(), "saveBranch", Params.of("Branch", Params.of("BranchId", branchId,
				"BranchName", branchName, "BranchCode", branchCode, "LinkMan", linkMan, "Tel", tel, "Zip", zip, "Mail", mail,
				"Address", address, "Remark", remark)));
	}

	public void removeBranch(String branchId) throws JSONException {
		local("ACT_Branch_RemoveBranchById", new BranchLDBusiness(), "removeBranchById", Params.of("BranchId", branchId));
	}

	public void removeWarehouse(String warehouseId) throws JSONException {
		local("ACT_WareHouse_RemoveWareHouseById", new WareHouseLDBusiness(), "removeWareHouseById", Params.of("WarehouseId", warehouseId));
	}

	public void queryWarehouseList(String searchKey, int curPage, int pageSize) throws JSONException {
		local(ACT_WAREHOUSE_LIST, new WareHouseLDBusiness(), "queryWareHouseList",
				Params.of("SearchKey", searchKey, "CurPage", curPage, "PageSize", pageSize));
	}

	/** createUserId: only the warehouses this user may use; empty for all. */
	public void queryWarehouseList(String branchId, int curPage, int pageSize, String createUserId) throws JSONException {
		// The key is UserId, although the argument is named createUserId.
		local(ACT_WAREHOUSE_LIST, new WareHouseLDBusiness(), "queryWareHouseList",
				Params.of("BranchId", branchId, "CurPage", curPage, "PageSize", pageSize, "UserId", createUserId));
	}

	public void queryWarehouses(String isBranchId, String branchId, int curPage, int pageSize, String userId) throws JSONException {
		// All three warehouse-list overloads call queryWareHouseList and answer under
		// ACT_WAREHOUSE_LIST; only the keys they send differ.
		local(ACT_WAREHOUSE_LIST, new WareHouseLDBusiness(), "queryWareHouseList",
				Params.of("IsBranchId", isBranchId, "BranchId", branchId, "CurPage", curPage, "PageSize", pageSize, "UserId", userId));
	}

	public void queryWarehouseCount() {
		local("ACT_WareHouse_QueryWareHouseCount", new WareHouseLDBusiness(), "queryWareHouseCount", new JSONObject());
	}

	public void queryWarehouseById(String warehouseId) throws JSONException {
		local("ACT_WareHouse_QueryWareHouseById", new WareHouseLDBusiness(), "queryWareHouseById", Params.of("WarehouseId", warehouseId));
	}

	public void saveWarehouse(String branchId, int defaultOption, String warehouseId, String warehouseCode, String warehouseSimpleName,
			String warehouseName, String fax, String linkMan, String zip, String tel, String address, String remark,
			String companyId, String staffId, String accountId, int state) throws JSONException {
		// defaultOption and state go as ints, and every other value as a string under a key named
		// after its argument.
		local("ACT_WareHouse_SaveWareHouse", new WareHouseLDBusiness(), "saveWareHouse", Params.of("BranchId", branchId,
				"DefaultOption", defaultOption, "WarehouseId", warehouseId, "WarehouseCode", warehouseCode,
				"WarehouseSimpleName", warehouseSimpleName, "WarehouseName", warehouseName, "Fax", fax, "LinkMan", linkMan,
				"Zip", zip, "Tel", tel, "Address", address, "Remark", remark, "CompanyId", companyId, "StaffId", staffId,
				"AccountId", accountId, "State", state));
	}

	// ---------------------------------------------------------------- 单位、分类、属性

	public void queryUnitList(String searchKey, String lastUserRemoteKey, String corpRemoteKey, int curPage, int pageSize,
			String state) throws JSONException {
		// This list and queryUnits answer under ACT_QUERY_UNIT and ACTION_QUERY_UNITS, which are
		// the same string. queryUnitDetail answers under it too, so a unit detail and a unit list
		// look alike by action.
		local(ACT_QUERY_UNIT, new UnitLDBusiness(), "queryUnitList", Params.of("SearchKey", searchKey, "LastUserRemoteKey",
				lastUserRemoteKey, "CorpRemoteKey", corpRemoteKey, "CurPage", curPage, "PageSize", pageSize, "State", state));
	}

	public void queryUnits(String searchKey, String userId, String userName, int curPage, int pageSize, String state) throws JSONException {
		local(ACTION_QUERY_UNITS, new UnitLDBusiness(), "queryUnitList", Params.of("SearchKey", searchKey, "UserId", userId,
				"UserName", userName, "CurPage", curPage, "PageSize", pageSize, "State", state));
	}

	public void queryUnitList() {
		// The drop-down list has its own action, ACTION_UNIT_LIST, and no filter.
		local(ACTION_UNIT_LIST, new UnitLDBusiness(), "queryUnitDropDownList", new JSONObject());
	}

	public void queryUnitDetail(String unitId) throws JSONException {
		local(ACT_QUERY_UNIT, new UnitLDBusiness(), "unitDetail", Params.of("UnitId", unitId));
	}

	public void saveUnit(String unitId, String userId, String userName, String unitName, String isDecimal, String remark,
			String productId, String isStop) throws JSONException {
		local("ACT_UnitSetting_SaveUnit", new UnitLDBusiness(), "saveUnit", Params.of("UnitId", unitId, "UserId", userId,
				"UserName", userName, "UnitName", unitName, "IsDecimal", isDecimal, "Remark", remark, "ProductId", productId, "IsStop", isStop));
	}

	public void removeUnit(String unitId) throws JSONException {
		local("ACT_UnitSetting_RemoveUnit", new UnitLDBusiness(), "removeUnit", Params.of("UnitId", unitId));
	}

	public void queryProductClassList(String parentClassId, int curPage, int pageSize) throws JSONException {
		local(ACT_QUERY_PRODUCT_CLASS, new ProductClassLDBusiness(), "queryProductClassList",
				Params.of("ParentClassId", parentClassId, "CurPage", curPage, "PageSize", pageSize));
	}

	public void saveProductClass(String classId, String parentClassId, String lastUserRemoteKey, String corpRemoteKey,
			String className, String userId) throws JSONException {
		local("ACT_ProductClassSetting_SaveProductClass", new ProductClassLDBusiness(), "saveProductClass", Params.of("ClassId", classId,
				"ParentClassId", parentClassId, "LastUserRemoteKey", lastUserRemoteKey, "CorpRemoteKey", corpRemoteKey,
				"ClassName", className, "UserId", userId));
	}

	public void removeProductClass(String classId, String userId) throws JSONException {
		local("ACT_ProductClassSetting_RemoveProductClass", new ProductClassLDBusiness(), "removeProductClass",
				Params.of("ClassId", classId, "UserId", userId));
	}

	public void queryProperties(String columnName, int curPage, int pageSize) throws JSONException {
		local("ProductBusiness.QueryPropertyDropDownList", new ProductLDBusiness(), "queryPropertyDropDownList",
				Params.of("ColumnName", columnName, "CurPage", curPage, "PageSize", pageSize));
	}

	public void queryPropertyNames() throws JSONException {
		// The business method is looked up by this exact string, queryPropertNameList. Reflection
		// needs a public method of exactly that name taking one JSONObject, or the answer is the
		// 操作失败 failure.
		local("ACT_Product_QueryPropertyNameList", new ProductLDBusiness(), "queryPropertNameList", new JSONObject());
	}

	public void saveProperty(String propertyId, String columnName, String propertyText, String userId, String userName,
			String operatorId) throws JSONException {
		local(ACTION_SAVE_PROPERTY, new ProductLDBusiness(), "newPropertyText", Params.of("PropertyId", propertyId,
				"ColumnName", columnName, "PropertyText", propertyText, "UserId", userId, "UserName", userName, "OperatorId", operatorId));
	}

	public void deleteProperty(String propertyId, String columnName, String operatorId) throws JSONException {
		local(ACTION_DELETE_PROPERTY, new ProductLDBusiness(), "delPropertyText",
				Params.of("PropertyId", propertyId, "ColumnName", columnName, "OperatorId", operatorId));
	}

	// ---------------------------------------------------------------- 商品

	private void productByCode(String action, JSONObject params) {
		// Every by-code look-up ends here. The action passed in decides which listener matches,
		// because the same business method answers all of them.
		local(action, new ProductLDBusiness(), "queryProductByCode", params);
	}

	/** A scanned code: by product code or bar code, with the stock in the warehouse when one is given. */
	public void queryProductByCode(String productCode, String warehouseId, String billType, String saleType,
			String contactName, String branchId) throws JSONException {
		productByCode(ACT_QUERY_PRODUCT_BY_CODE, Params.of("ProductCode", productCode, "WarehouseId", warehouseId,
				"BillType", billType, "SaleType", saleType, "ContactName", contactName, "BranchId", branchId));
	}

	public void queryProductByCode(String productCode, String warehouseId, int billType, int saleType,
			String contactName, String branchId) throws JSONException {
		// Turns billType and saleType into strings with String.valueOf, so 1 becomes "1" and both
		// overloads send the same JSON. queryScanProductResult sends the ints as they are.
		queryProductByCode(productCode, warehouseId, String.valueOf(billType), String.valueOf(saleType), contactName, branchId);
	}

	public void queryScanProductResult(String productCode, String warehouseId, int billType, int saleType,
			String contactName, String branchId) throws JSONException {
		productByCode(ACT_SCAN_PRODUCT_RESULT, Params.of("ProductCode", productCode, "WarehouseId", warehouseId,
				"BillType", billType, "SaleType", saleType, "ContactName", contactName, "BranchId", branchId));
	}

	public void queryProductByBarCode(String productCode, String warehouseId, String billType, String saleType,
			String contactName, String branchId) throws JSONException {
		queryProductByCode(productCode, warehouseId, billType, saleType, contactName, branchId);
	}

	public void scanProduct(String productCode, String warehouseId, String billType, String saleType,
			String contactName, String branchId) throws JSONException {
		queryProductByCode(productCode, warehouseId, billType, saleType, contactName, branchId);
	}

	public void queryProductByCode(String productCode) throws JSONException {
		// Sends only ProductCode with no warehouse. It answers under ACTION_SCAN_PRODUCT, the same
		// string as the six-argument look-up.
		productByCode(ACTION_SCAN_PRODUCT, Params.of("ProductCode", productCode));
	}

	/** 盘点扫码: the product and its stock in the counted warehouse. */
	public void scanProduct(String productCode, String warehouseId, String billType, String saleType) throws JSONException {
		// Answers under ACTION_QUERY_PRODUCT, which equals the product-detail action, although it
		// runs the by-code look-up with the counted warehouse.
		productByCode(ACTION_QUERY_PRODUCT, Params.of("ProductCode", productCode, "WarehouseId", warehouseId,
				"BillType", billType, "SaleType", saleType));
	}

	/** 库存查询: a product found by the typed code. */
	public void queryProduct(String productCode) throws JSONException {
		// Answers under ACT_QUERY_PRODUCT, which is the product-list action string, although the
		// business method is the by-code look-up.
		productByCode(ACT_QUERY_PRODUCT, Params.of("ProductCode", productCode));
	}

	/** The product, with its stock in the warehouse when one is given. */
	public void queryProductDetail(String warehouseId, String productId) throws JSONException {
		// The method depends on warehouseId: an empty id per StringUtils.isEmpty picks
		// productDetail, anything else picks detailStockProduct. Both answer under
		// ACTION_PRODUCT_DETAIL, and both get the WarehouseId key.
		local(ACTION_PRODUCT_DETAIL, new ProductLDBusiness(), StringUtils.isEmpty(warehouseId) ? "productDetail" : "detailStockProduct",
				Params.of("WarehouseId", warehouseId, "ProductId", productId));
	}

	public void queryProduct(String warehouseId, String productId) throws JSONException {
		queryProductDetail(warehouseId, productId);
	}

	public void queryProductInfo(String warehouseId, String productId) throws JSONException {
		queryProductDetail(warehouseId, productId);
	}

	public void loadProductInfo(String warehouseId, String productId) throws JSONException {
		queryProductDetail(warehouseId, productId);
	}

	/** How many products a picker would list (Data: the count); the pickers list them all when few enough. */
	public void queryProductCount(String warehouseId) throws JSONException {
		local("ACT_Bill_QueryProductCount", new ProductLDBusiness(), "queryProductCount", Params.of("WarehouseId", warehouseId));
	}

	private void goods(String action, JSONObject params) {
		// Every picker query below comes here and, through the aliases, answers under
		// ProductBusiness.QueryProductList. Only the keys sent set them apart.
		local(action, new ProductLDBusiness(), "queryProductList", params);
	}

	public void queryProducts(String searchKey, String classId, String productState, String accountNo, String userCode,
			int curPage, int pageSize, String warehouseId) throws JSONException {
		goods(ACT_QUERY_PRODUCTS, Params.of("SearchKey", searchKey, "ClassId", classId, "ProductState", productState,
				"AccountNo", accountNo, "UserCode", userCode, "CurPage", curPage, "PageSize", pageSize, "WarehouseId", warehouseId));
	}

	/** showZeroStock / queryType: the last filter of the sale and sale-order pickers. */
	public void queryProducts(String searchKey, String classId, String productState, String contactId, String sobId,
			int curPage, int pageSize, String warehouseId, String showZeroStock) throws JSONException {
		goods(ACT_QUERY_MERCHANDISE, Params.of("SearchKey", searchKey, "ClassId", classId, "ProductState", productState,
				"ContactId", contactId, "SOBId", sobId, "CurPage", curPage, "PageSize", pageSize, "WarehouseId", warehouseId,
				"ShowZeroStock", showZeroStock));
	}

	public void queryMerchandise(String searchKey, String classId, String productState, String userId, String userName,
			int curPage, int pageSize, String warehouseId) throws JSONException {
		goods(ACT_QUERY_MERCHANDISE, Params.of("SearchKey", searchKey, "ClassId", classId, "ProductState", productState,
				"UserId", userId, "UserName", userName, "CurPage", curPage, "PageSize", pageSize, "WarehouseId", warehouseId));
	}

	public void queryProductSelectList(String searchKey, String classId, String productState, String contactId, String sobId,
			int curPage, int pageSize, String warehouseId, String filterState) throws JSONException {
		goods(ACT_QUERY_PRODUCT_SELECT, Params.of("SearchKey", searchKey, "ClassId", classId, "ProductState", productState,
				"ContactId", contactId, "SOBId", sobId, "CurPage", curPage, "PageSize", pageSize, "WarehouseId", warehouseId,
				"FilterState", filterState));
	}

	public void queryBranchProducts(String branchId, String employeeId, boolean showZeroStock) throws JSONException {
		// showZeroStock goes as a boolean here, while the nine-argument queryProducts sends it as
		// a string.
		goods(ACT_QUERY_MERCHANDISE_LIST, Params.of("BranchId", branchId, "EmployeeId", employeeId, "ShowZeroStock", showZeroStock));
	}

	public void queryMerchandiseList(String stopState, String snState, String searchKey, String classId, String code,
			String name, String form, String property, int curPage, int pageSize) throws JSONException {
		// snState travels under SNManage. code, name, form and property travel under ProductCode,
		// ProductName, ProductForm and PropertyText.
		local(ACTION_QUERY_MERCHANDISE, new ProductLDBusiness(), "queryProduct", Params.of("StopState", stopState,
				"SNManage", snState, "SearchKey", searchKey, "ClassId", classId, "ProductCode", code, "ProductName", name,
				"ProductForm", form, "PropertyText", property, "CurPage", curPage, "PageSize", pageSize));
	}

	public void removeMerchandise(String productId) throws JSONException {
		local("ACT_RemoveMerchandise", new ProductLDBusiness(), "removeProduct", Params.of("ProductId", productId));
	}

	/** top: pins the product to the top of the list; otherwise unpins it. */
	public void topMerchandise(String productId, boolean top) throws JSONException {
		// The two cases answer under different actions, ACT_TopMerchandise and
		// ACT_CancleTopMerchandise, and call topProduct or cancleTopProduct.
		if (top)
			local("ACT_TopMerchandise", new ProductLDBusiness(), "topProduct", Params.of("ProductId", productId));
		else
			local("ACT_CancleTopMerchandise", new ProductLDBusiness(), "cancleTopProduct", Params.of("ProductId", productId));
	}

	public void queryProductList(String searchKey, int curPage, int pageSize) throws JSONException {
		local(ACTION_PRODUCT_LIST, new ProductLDBusiness(), "queryInitProduct",
				Params.of("SearchKey", searchKey, "CurPage", curPage, "PageSize", pageSize));
	}

	public void queryInventory(String snState, String branchId, String stopState, String remark, String warehouseId,
			String searchKey, String classId, int curPage, int pageSize, String showZeroStock) throws JSONException {
		// snState goes as SNManage, as in queryMerchandiseList, and showZeroStock goes as a
		// string.
		local(ACT_INVENTORY_QUERY, new ProductLDBusiness(), "queryStockProductList", Params.of("SNManage", snState,
				"BranchId", branchId, "StopState", stopState, "Remark", remark, "WarehouseId", warehouseId, "SearchKey", searchKey,
				"ClassId", classId, "CurPage", curPage, "PageSize", pageSize, "ShowZeroStock", showZeroStock));
	}

	/** packageType: "1" product packages, "2" product models. */
	public void queryPackageList(String searchKey, String warehouseId, String packageType, int curPage, int pageSize) throws JSONException {
		local(ACT_QUERY_PACKAGE_LIST, new ProductLDBusiness(), "queryProductPackageList", Params.of("SearchKey", searchKey,
				"WarehouseId", warehouseId, "PackageType", packageType, "CurPage", curPage, "PageSize", pageSize));
	}

	public void queryPackages(String searchKey, String warehouseId, String packageType, int curPage, int pageSize) throws JSONException {
		queryPackageList(searchKey, warehouseId, packageType, curPage, pageSize);
	}

	public void saveMerchandise(String productId, int state, String productCode, String productName, String classId,
			String productForm, String productRemark, int productState, int snManage, String propertyText1,
			String propertyText2, String propertyText3, String propertyText4, String propertyText5, String productImg,
			JSONArray units, JSONArray snList, JSONArray initStock) throws JSONException {
		// Units, serial numbers and opening stock go as JSONArrays under UnitList, SnList and
		// InitStock, beside the flat product fields. The answer carries ACT_SaveMerchandise.
		local("ACT_SaveMerchandise", new ProductLDBusiness(), "saveProduct", Params.of("ProductId", productId, "State", state,
				"ProductCode", productCode, "ProductName", productName, "ClassId", classId, "ProductForm", productForm,
				"ProductRemark", productRemark, "ProductState", productState, "SNManage", snManage, "PropertyText1", propertyText1,
				"PropertyText2", propertyText2, "PropertyText3", propertyText3, "PropertyText4", propertyText4,
				"PropertyText5", propertyText5, "ProductImg", productImg, "UnitList", units, "SnList", snList, "InitStock", initStock));
	}

	public void uploadImage(String imageData) throws JSONException {
		local(ACTION_UPLOAD_IMAGE, new ProductLDBusiness(), "uploadProductImage", Params.of("ImageData", imageData));
	}

	/** The bar codes are saved only when none is used by another product. */
	public void saveBarCodes(JSONArray barCodes, String productId) throws JSONException {
		local(ACTION_SAVE_BAR_CODE, new ProductLDBusiness(), "queryBarCodeExist", Params.of("BarCodeList", barCodes, "ProductId", productId));
	}

	public void queryReferenceState(String productId) throws JSONException {
		local("ACT_isRefByBills", new ProductLDBusiness(), "isRefByBills", Params.of("ProductId", productId));
	}

	public void queryWaitIOBillState(String productId) throws JSONException {
		local("ACT_isProductInWaitIOBill", new ProductLDBusiness(), "isProductInWaitIOBill", Params.of("ProductId", productId));
	}

	public void checkPackageMember(String productId) throws JSONException {
		local("ACT_ifProductAsProductPackageMember", new ProductLDBusiness(), "ifProductAsProductPackageMember", Params.of("ProductId", productId));
	}

	public void queryWarehouseCounts(String productId) throws JSONException {
		local(ACT_WAREHOUSE_STOCK, new ProductLDBusiness(), "getProductCountInEveryWarehouseByProductId", Params.of("ProductId", productId));
	}

	public void queryWarehouseStock(String productId) throws JSONException {
		queryWarehouseCounts(productId);
	}

	public void requestInitStockInfo(String productId, String branchId, String querySplit) throws JSONException {
		local(METHOD_QUERY_INIT_STOCK, new ProductLDBusiness(), "detailProductInitStock",
				Params.of("ProductId", productId, "BranchId", branchId, "QuerySplit", querySplit));
	}

	public void requestProductCountByWarehouse(String productId, String warehouseId) throws JSONException {
		local("ACT_getProductCountByWarehouseIdProductId", new ProductLDBusiness(), "getProductCountByWarehouseIdProductId",
				Params.of("ProductId", productId, "WarehouseId", warehouseId));
	}

	/** The stock of the order's products in orderJson's WarehouseId. */
	public void queryProductStock(JSONObject orderJson) throws JSONException {
		// orderJson itself is handed over as the params, not a copy, so it must already hold
		// WarehouseId and the products. Changing it after this call can change what the background
		// thread reads.
		local("ACT_queryProductStockByWarehouseId", new ProductLDBusiness(), "queryProductStockByWarehouseId", orderJson);
	}

	public void queryProductIOList(String warehouseId, String branchId, String productId, String searchKey, int curPage,
			int pageSize) throws JSONException {
		local("ACT_queryProductIOList", new ProductLDBusiness(), "queryProductIOList", Params.of("WarehouseId", warehouseId,
				"BranchId", branchId, "ProductId", productId, "SearchKey", searchKey, "CurPage", curPage, "PageSize", pageSize));
	}

	public void queryProductNearPrice(String priceType, String productUnit, String productId, String contactName,
			String branchId) throws JSONException {
		local("ACT_queryProductNearPrice", new ProductLDBusiness(), "queryProductNearPrice", Params.of("PriceType", priceType,
				"ProductUnit", productUnit, "ProductId", productId, "ContactName", contactName, "BranchId", branchId));
	}

	public void queryUnitListForProductNearPrice(String priceType, String productId, String contactName, String branchId) throws JSONException {
		local(ACT_UNIT_PRICE, new ProductLDBusiness(), "queryUnitListForProductNearPrice",
				Params.of("PriceType", priceType, "ProductId", productId, "ContactName", contactName, "BranchId", branchId));
	}

	// ---------------------------------------------------------------- 序列号

	private void snList(JSONObject params) {
		// Answers under ACT_SN_LIST. querySnList and queryProductSnList differ only in sending
		// UserId or BranchId.
		local(ACT_SN_LIST, new ProductLDBusiness(), "querySnList", params);
	}

	/** curPage/pageSize -2/-10: every serial number at once. */
	public void querySnList(String productId, String serialNo, String warehouseId, String userId, String remark,
			String serialState, int curPage, int pageSize) throws JSONException {
		snList(Params.of("ProductId", productId, "SerialNo", serialNo, "WarehouseId", warehouseId, "UserId", userId,
				"SerialRemark", remark, "SerialState", serialState, "CurPage", curPage, "PageSize", pageSize));
	}

	public void queryProductSnList(String productId, String serialNo, String warehouseId, String branchId, String remark,
			String serialState, int curPage, int pageSize) throws JSONException {
		snList(Params.of("ProductId", productId, "SerialNo", serialNo, "WarehouseId", warehouseId, "BranchId", branchId,
				"SerialRemark", remark, "SerialState", serialState, "CurPage", curPage, "PageSize", pageSize));
	}

	/** Serial numbers the bill may pick, leaving out selected (already on other rows). */
	public void querySnList(JSONArray selected, String searchKey, String productId, String warehouseId, int curPage,
			int pageSize) throws JSONException {
		// This picker uses CommonLDBusiness.queryIOSNSelect with the numbers already chosen as a
		// JSONArray. The exact-match overload adds ExactMatch and is otherwise the same.
		local(ACT_SN_LIST, new CommonLDBusiness(), "queryIOSNSelect", Params.of("SelectedSnList", selected, "SearchKey", searchKey,
				"ProductId", productId, "WarehouseId", warehouseId, "CurPage", curPage, "PageSize", pageSize));
	}

	/** exactMatch: searchKey is a scanned serial number, not part of one. */
	public void querySnList(JSONArray selected, String searchKey, String productId, String warehouseId, int curPage,
			int pageSize, boolean exactMatch) throws JSONException {
		local(ACT_SN_LIST, new CommonLDBusiness(), "queryIOSNSelect", Params.of("SelectedSnList", selected, "SearchKey", searchKey,
				"ProductId", productId, "WarehouseId", warehouseId, "CurPage", curPage, "PageSize", pageSize, "ExactMatch", exactMatch));
	}

	public void queryBuyDetailSnList(String searchKey, String buyDetailId, int curPage, int pageSize) throws JSONException {
		// Purchase and sale returns read their picker lists from BuyLDBusiness or SaleLDBusiness,
		// but answer under the same ACT_SN_LIST as the other pickers.
		local(ACT_SN_LIST, new BuyLDBusiness(), "queryBuyReturnSn",
				Params.of("SearchKey", searchKey, "BuyDetailId", buyDetailId, "CurPage", curPage, "PageSize", pageSize));
	}

	public void querySaleDetailSnList(String searchKey, String saleDetailId, int curPage, int pageSize) throws JSONException {
		local(ACT_SN_LIST, new SaleLDBusiness(), "querySaleReturnSn",
				Params.of("SearchKey", searchKey, "SaleDetailId", saleDetailId, "CurPage", curPage, "PageSize", pageSize));
	}

	/** The product's serial numbers in each warehouse of the branch. */
	public void querySnList(String productId, String branchId) throws JSONException {
		// Answers under ACT_PRODUCT_SN; querySnWarehouseList sends the same request.
		local(ACT_PRODUCT_SN, new ProductLDBusiness(), "detailProductSn", Params.of("ProductId", productId, "BranchId", branchId));
	}

	public void querySnWarehouseList(String productId, String branchId) throws JSONException {
		querySnList(productId, branchId);
	}

	/** 序列号查询 */
	public void querySnList(String branchId, String productId, String searchKey, String queryType, String remark,
			String serialNo, String productName, String productCode, String inStartDate, String inEndDate,
			String outStartDate, String outEndDate, String serialState, String warehouseId, String queryBranchId,
			int curPage, int pageSize) throws JSONException {
		// remark goes under SerialRemark, and both BranchId and QueryBranchId are sent, each as
		// given.
		local(ACTION_QUERY_SN_LIST, new ProductLDBusiness(), "queryAllSnForDisplay", Params.of("BranchId", branchId,
				"ProductId", productId, "SearchKey", searchKey, "QueryType", queryType, "SerialRemark", remark, "SerialNo", serialNo,
				"ProductName", productName, "ProductCode", productCode, "InStartDate", inStartDate, "InEndDate", inEndDate,
				"OutStartDate", outStartDate, "OutEndDate", outEndDate, "SerialState", serialState, "WarehouseId", warehouseId,
				"QueryBranchId", queryBranchId, "CurPage", curPage, "PageSize", pageSize));
	}

	public void querySerialTrack(String serialId, String productId, int curPage, int pageSize) throws JSONException {
		local(ACTION_QUERY_SERIAL_TRACK, new ProductLDBusiness(), "queryAllSnTrack",
				Params.of("SerialId", serialId, "ProductId", productId, "CurPage", curPage, "PageSize", pageSize));
	}

	/** The serial numbers of one bill line; isIO: the line's stock has gone in or out. */
	public void queryBillSn(String productId, String busiId, String busiDetailId, boolean isIO, int billIsOpenIO) throws JSONException {
		// isIO goes as a boolean under IsIO and billIsOpenIO as an int under IsOpenIO.
		local(ACTION_QUERY_BILL_SN, new CommonLDBusiness(), "querySnDetail", Params.of("ProductId", productId, "BusiId", busiId,
				"BusiDetailId", busiDetailId, "IsIO", isIO, "IsOpenIO", billIsOpenIO));
	}

	public void queryInventorySn(String warehouseId, String productId, String busiId, String busiDetailId) throws JSONException {
		// Stock counts read a line's serial numbers through queryInventorySnDetail, but answer
		// under ACTION_QUERY_BILL_SN, the same action as queryBillSn.
		local(ACTION_QUERY_BILL_SN, new CommonLDBusiness(), "queryInventorySnDetail",
				Params.of("WarehouseId", warehouseId, "ProductId", productId, "BusiId", busiId, "BusiDetailId", busiDetailId));
	}

	public void checkSerialNumbers(JSONArray snList, String productId) throws JSONException {
		// checkSerialNumbers and saveSerialList send the identical request under two aliases of
		// one string, so their answers look the same.
		local(SN_QUERY_ACTION, new ProductLDBusiness(), "querySnExist", Params.of("SnList", snList, "ProductId", productId));
	}

	public void saveSerialList(JSONArray snList, String productId) throws JSONException {
		local(ACTION_CHECK_SN, new ProductLDBusiness(), "querySnExist", Params.of("SnList", snList, "ProductId", productId));
	}

	public void checkSnExist(JSONArray snList, String productId) throws JSONException {
		// The stock-count checks use InventoryCountsLDBusiness: queryInventorySnExist here,
		// queryInventoryAllSnExist in saveSnList, each under its own action.
		local(CHECK_SN_EXIST, new InventoryCountsLDBusiness(), "queryInventorySnExist", Params.of("SnList", snList, "ProductId", productId));
	}

	/** A counted product's serial numbers, kept only when none is used elsewhere. */
	public void saveSnList(JSONArray snList, String productId) throws JSONException {
		local(SAVE_SN_LIST, new InventoryCountsLDBusiness(), "queryInventoryAllSnExist", Params.of("SnList", snList, "ProductId", productId));
	}

	// ---------------------------------------------------------------- 销售

	/** isReturn "1": the sale is read for a return; isPrint "1": for printing. */
	public void querySaleDetail(String saleId, String isReturn, String isPrint) throws JSONException {
		// isReturn and isPrint travel as strings, and each sale-detail alias method below sends
		// this same request.
		local(ACT_QUERY_SALE_DETAIL, new SaleLDBusiness(), "querySaleDetail", Params.of("SaleId", saleId, "IsReturn", isReturn, "IsPrint", isPrint));
	}

	public void querySaleById(String saleId, String isReturn, String isPrint) throws JSONException {
		querySaleDetail(saleId, isReturn, isPrint);
	}

	public void querySaleBill(String saleId, String isReturn, String isPrint) throws JSONException {
		querySaleDetail(saleId, isReturn, isPrint);
	}

	public void shareSale(String saleId, String isReturn, String isPrint) throws JSONException {
		querySaleDetail(saleId, isReturn, isPrint);
	}

	public void loadSaleProducts(String saleId, String isReturn, String isPrint) throws JSONException {
		// The id is stored before the request is queued, so it is kept even if the detail query
		// fails. Calling updateReceiveStatus before any load sends the field's initial empty value
		// as SaleId.
		this.saleId = saleId;
		querySaleDetail(saleId, isReturn, isPrint);
	}

	/** A scanned sale number: the sale's id. */
	public void querySaleBillBySearch(String saleNo) throws JSONException {
		local(ACTION_SALE_BILL_BY_SCAN, new SaleLDBusiness(), "querySaleId", Params.of("SaleNo", saleNo));
	}

	public void querySaleProduct(String busiType, String billId, String productId, String busiDetailId) throws JSONException {
		local("ACT_querySaleProductByProductIdAndBillId", new SaleLDBusiness(), "querySaleProductByProductIdAndBillId",
				Params.of("BusiType", busiType, "BillId", billId, "ProductId", productId, "BusiDetailId", busiDetailId));
	}

	public void querySaleList(String isSelect, String billType, String isRealTimeIO, String clientName, String branchId,
			String queryType, String remark, String isReturnSelect, String isReturn, String ioState, String searchKey,
			String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String createUserId,
			String operatorUserId, String writeBack, int curPage, int pageSize) throws JSONException {
		// saleStartDate and saleEndDate go under StartDate and EndDate, and ioState under IOState;
		// the other keys follow their argument names.
		local(ACT_SALE_LIST, new SaleLDBusiness(), "querySale", Params.of("IsSelect", isSelect, "BillType", billType,
				"IsRealTimeIO", isRealTimeIO, "ClientName", clientName, "BranchId", branchId, "QueryType", queryType,
				"Remark", remark, "IsReturnSelect", isReturnSelect, "IsReturn", isReturn, "IOState", ioState, "SearchKey", searchKey,
				"CreateStartDate", createStartDate, "CreateEndDate", createEndDate, "StartDate", saleStartDate,
				"EndDate", saleEndDate, "CreateUserId", createUserId, "OperatorUserId", operatorUserId, "WriteBack", writeBack,
				"CurPage", curPage, "PageSize", pageSize));
	}

	public void voidSale(String saleId) throws JSONException {
		local(ACT_VOID_SALE, new SaleLDBusiness(), "removeSale", Params.of("SaleId", saleId));
	}

	public void checkSaleReturnAll(String saleId) {
		local("ACT_isSaleReturnAll", new SaleLDBusiness(), "isSaleReturnAll", Params.of("SaleId", saleId));
	}

	public void checkCanPay(String saleId) throws JSONException {
		local("ACT_CheckSaleCanPay", new SaleLDBusiness(), "checkCanPay", Params.of("SaleId", saleId));
	}

	public void querySharePermission(String saleId) throws JSONException {
		// The share permission is a config look-up of CSIsShare sent with the sale id, so it runs
		// on CommonLDBusiness rather than SaleLDBusiness.
		local("ACT_CheckSaleCanShare", new CommonLDBusiness(), "getCSIsShareConfig", Params.of("SaleId", saleId, "ConfigCode", "CSIsShare"));
	}

	public void saveSale(String saleOrderId, String taxAmt, String branchId, String isOpenSaleTaxRate, String saleNo,
			String clientName, String warehouseId, String isOpenIO, String saleDate, String productTotal, String discount,
			String totalRealAmt, String realAmt, String saleRemark, String saleUser, boolean isRetail, boolean isDiscountRate,
			String discountAmt, String otherAmt, String accountId, String accountPeriodAmt, List productList, String receDate,
			String syncToClientInfo, String clientLinkMan, String clientLinkPhone, String clientAddress, int isOrderTurn,
			String accountType) throws JSONException {
		// productList becomes SaleDetail through array, so a null list is sent as an empty detail
		// array. isRetail and isDiscountRate stay booleans and isOrderTurn stays an int.
		local("SaleAndStorageBusiness.ACT_Sale_SaveSale", new SaleLDBusiness(), "saveSale", Params.of("SaleOrderId", saleOrderId,
				"TaxAmt", taxAmt, "BranchId", branchId, "IsOpenSaleTaxRate", isOpenSaleTaxRate, "SaleNo", saleNo,
				"ClientName", clientName, "WarehouseId", warehouseId, "IsOpenIO", isOpenIO, "SaleDate", saleDate,
				"ProductTotal", productTotal, "Discount", discount, "TotalRealAmt", totalRealAmt, "RealAmt", realAmt,
				"SaleRemark", saleRemark, "SaleUser", saleUser, "IsRetail", isRetail, "IsDiscountRate", isDiscountRate,
				"DiscountAmt", discountAmt, "OtherAmt", otherAmt, "AccountId", accountId, "AccountPeriodAmt", accountPeriodAmt,
				"SaleDetail", array(productList), "ReceDate", receDate, "SyncToClientInfo", syncToClientInfo,
				"ClientLinkMan", clientLinkMan, "ClientLinkPhone", clientLinkPhone, "ClientAddress", clientAddress,
				"IsOrderTurn", isOrderTurn, "AccountType", accountType));
	}

	/** 继续支付: the sale's account and received amount. */
	public void save(String saleId, String accountId, String realAmt, int accountType) throws JSONException {
		local(SAVE_SALE_ACTION, new SaleLDBusiness(), "updateSaleInfo",
				Params.of("SaleId", saleId, "AccountId", accountId, "RealAmt", realAmt, "AccountType", accountType));
	}

	/** A mobile payment of the sale. */
	public void savePayRecord(String saleId, String tradeNo, String tradeTime) throws JSONException {
		// savePayRecord and updatePayRecord send TradeNo and TradeTime. updateReceiveStatus uses
		// the same business method and action with ReceiveState instead.
		local(ACT_PAY_STATE, new SaleLDBusiness(), "updateSalePayState", Params.of("SaleId", saleId, "TradeNo", tradeNo, "TradeTime", tradeTime));
	}

	public void updatePayRecord(String saleId, String tradeNo, String tradeTime) throws JSONException {
		savePayRecord(saleId, tradeNo, tradeTime);
	}

	/** The receive state of the sale loaded last. */
	public void updateReceiveStatus(String receiveState) throws JSONException {
		// SaleId comes from the saleId field, not an argument: it is whatever loadSaleProducts
		// stored last on this service object.
		local(ACT_PAY_STATE, new SaleLDBusiness(), "updateSalePayState", Params.of("SaleId", saleId, "ReceiveState", receiveState));
	}

	public void querySaleReturnDetail(String returnId) throws JSONException {
		// On success, post catches the answer's Data into saleReturnDetail for queryInput.
		local(ACT_QUERY_SALE_RETURN_DETAIL, new SaleLDBusiness(), "querySaleReturnDetail", Params.of("ReturnId", returnId));
	}

	/** The sale return detail answered last, as printed and shared. */
	public JSONObject queryInput() throws JSONException {
		JSONObject detail = saleReturnDetail;
		// The copy is made by printing and re-parsing, so the caller's changes never reach the
		// kept detail. With no successful detail yet, the result is an empty object, not null.
		return detail == null ? new JSONObject() : new JSONObject(detail.toString());
	}

	public void querySaleReturnList(String ioState, String clientId, String title, String queryType, String remark,
			String writeBack, String warehouseId, String searchKey, String createStartDate, String createEndDate,
			String startDate, String endDate, String createUserId, String operatorUserId, int curPage, int pageSize) throws JSONException {
		local(ACT_QUERY_SALE_RETURN_LIST, new SaleLDBusiness(), "querySaleReturn", Params.of("IOState", ioState,
				"ClientId", clientId, "Title", title, "QueryType", queryType, "Remark", remark, "WriteBack", writeBack,
				"WarehouseId", warehouseId, "SearchKey", searchKey, "CreateStartDate", createStartDate,
				"CreateEndDate", createEndDate, "StartDate", startDate, "EndDate", endDate, "CreateUserId", createUserId,
				"OperatorUserId", operatorUserId, "CurPage", curPage, "PageSize", pageSize));
	}

	public void submitSaleReturn(String taxAmt, String isOpenSaleTaxRate, String saleType, String isOpenIO, String branchId,
			String otherAmt, String warehouseId, String accountId, String returnNo, String saleId, String returnDate,
			String clientId, String returnUser, String sobId, String totalAmt, String shouldReturnAmt, String realReturnAmt,
			String shareId, List returnList) throws JSONException {
		// returnList becomes ReturnDetail through array, and shareId is sent with saleId and the
		// amounts as strings.
		local("ACT_SaleReturn_SaveSaleReturn", new SaleLDBusiness(), "saveSaleReturn", Params.of("TaxAmt", taxAmt,
				"IsOpenSaleTaxRate", isOpenSaleTaxRate, "SaleType", saleType, "IsOpenIO", isOpenIO, "BranchId", branchId,
				"OtherAmt", otherAmt, "WarehouseId", warehouseId, "AccountId", accountId, "ReturnNo", returnNo, "SaleId", saleId,
				"ReturnDate", returnDate, "ClientId", clientId, "ReturnUser", returnUser, "SOBId", sobId, "TotalAmt", totalAmt,
				"ShouldReturnAmt", shouldReturnAmt, "RealReturnAmt", realReturnAmt, "ShareId", shareId, "ReturnDetail", array(returnList)));
	}

	public void writeBackSaleReturn(String returnId) throws JSONException {
		local("ACT_SaleReturn_WriteBackSaleReturn", new SaleLDBusiness(), "removeSaleReturn", Params.of("ReturnId", returnId));
	}

	// ---------------------------------------------------------------- 进货

	public void queryBuyDetail(String buyId, String isReturn) throws JSONException {
		// isReturn goes as a string; queryBillDetail sends the same request.
		local(ACT_QUERY_BUY_DETAIL, new BuyLDBusiness(), "queryBuyDetail", Params.of("BuyId", buyId, "IsReturn", isReturn));
	}

	public void queryBillDetail(String buyId, String isReturn) throws JSONException {
		queryBuyDetail(buyId, isReturn);
	}

	public void queryBuyReturnDetail(String returnId) throws JSONException {
		local(ACT_QUERY_BUY_RETURN_DETAIL, new BuyLDBusiness(), "queryBuyReturnDetail", Params.of("ReturnId", returnId));
	}

	public void queryBuyProductDetail(String billId, String busiDetailId, String productId, String busiType) throws JSONException {
		// Sends BillId, BusiDetailId, ProductId and BusiType, the same keys as querySaleProduct,
		// but answers under ACT_QUERY_BUY_PRODUCT_DETAIL.
		local(ACT_QUERY_BUY_PRODUCT_DETAIL, new BuyLDBusiness(), "queryProductByProductIdAndBuyId",
				Params.of("BillId", billId, "BusiDetailId", busiDetailId, "ProductId", productId, "BusiType", busiType));
	}

	public void queryProductDetail(String billId, String busiDetailId, String productId, String busiType) throws JSONException {
		// This four-argument queryProductDetail reads a purchase line, while the two-argument one
		// reads a product. The argument count alone picks which.
		queryBuyProductDetail(billId, busiDetailId, productId, busiType);
	}

	/** A scanned purchase number: the purchase's id. */
	public void queryScanBill(String buyNo, String warehouseId, String productState, String contactId, String showStock,
			String showSn) throws JSONException {
		local(ACTION_SCAN_BILL, new BuyLDBusiness(), "queryBuyId", Params.of("BuyNo", buyNo, "WarehouseId", warehouseId));
	}

	public void queryPurchasedList(String billType, String ioState, String isReturn, String branchId, boolean isOrder,
			String writeBack, String warehouseId, String searchKey, String createStartDate, String createEndDate,
			String startDate, String endDate, String createUserId, String operatorUserId, String supplierId, int curPage,
			int pageSize) throws JSONException {
		// isOrder goes as a boolean, and supplierId goes under SupplierId.
		local(ACTION_QUERY_LIST, new BuyLDBusiness(), "queryBuy", Params.of("BillType", billType, "IOState", ioState,
				"IsReturn", isReturn, "BranchId", branchId, "IsOrder", isOrder, "WriteBack", writeBack, "WarehouseId", warehouseId,
				"SearchKey", searchKey, "CreateStartDate", createStartDate, "CreateEndDate", createEndDate,
				"StartDate", startDate, "EndDate", endDate, "CreateUserId", createUserId, "OperatorUserId", operatorUserId,
				"SupplierId", supplierId, "CurPage", curPage, "PageSize", pageSize));
	}

	public void queryList(String ioState, String branchId, String writeBack, String warehouseId, String searchKey,
			String createStartDate, String createEndDate, String startDate, String endDate, String operatorUserId,
			String supplierId, int curPage, int pageSize) throws JSONException {
		// The purchase-return list answers under ACT_QUERY_LIST, a different string from the
		// purchase list's ACTION_QUERY_LIST.
		local(ACT_QUERY_LIST, new BuyLDBusiness(), "queryBuyReturn", Params.of("IOState", ioState, "BranchId", branchId,
				"WriteBack", writeBack, "WarehouseId", warehouseId, "SearchKey", searchKey, "CreateStartDate", createStartDate,
				"CreateEndDate", createEndDate, "StartDate", startDate, "EndDate", endDate, "OperatorUserId", operatorUserId,
				"SupplierId", supplierId, "CurPage", curPage, "PageSize", pageSize));
	}

	/** Whether the purchase's received goods are all returned already. */
	public void requestBillState(String buyId) {
		local("ACT_isBuyReturnAll", new BuyLDBusiness(), "isBuyReturnAll", Params.of("BuyId", buyId));
	}

	public void voidBuy(String buyId) throws JSONException {
		// Voiding a purchase answers under WRITE_BACK_ACTION and voiding a purchase return under
		// ACT_WRITE_BACK, two different literal names.
		local(WRITE_BACK_ACTION, new BuyLDBusiness(), "removeBuy", Params.of("BuyId", buyId));
	}

	public void writeBackBuyReturn(String returnId) throws JSONException {
		local(ACT_WRITE_BACK, new BuyLDBusiness(), "removeBuyReturn", Params.of("ReturnId", returnId));
	}

	public void saveBuyBill(String buyId, String warehouseId, String accountId, String shouldPayAmt, String otherAmt,
			String buyNo, String buyDate, String supplierId, String buyUserId, String operatorId, String buyAmt,
			String realPayAmt, String buyRemark, String contactId, String sobId, List buyList, String lendId,
			String isOpenIO, int isOpenBuyTaxRate, String taxAmt) throws JSONException {
		// buyUserId travels under BuyUser and lendId under LendId, and buyList becomes BuyDetail
		// through array. isOpenBuyTaxRate stays an int.
		local("SaleAndStorageBusiness.saveBuyBill", new BuyLDBusiness(), "saveBuy", Params.of("BuyId", buyId,
				"WarehouseId", warehouseId, "AccountId", accountId, "ShouldPayAmt", shouldPayAmt, "OtherAmt", otherAmt,
				"BuyNo", buyNo, "BuyDate", buyDate, "SupplierId", supplierId, "BuyUser", buyUserId, "OperatorId", operatorId,
				"BuyAmt", buyAmt, "RealPayAmt", realPayAmt, "BuyRemark", buyRemark, "ContactId", contactId, "SOBId", sobId,
				"BuyDetail", array(buyList), "LendId", lendId, "IsOpenIO", isOpenIO, "IsOpenBuyTaxRate", isOpenBuyTaxRate,
				"TaxAmt", taxAmt));
	}

	public void submitBuyReturn(String isOpenIO, String otherAmt, String warehouseId, String accountId, String returnNo,
			String buyId, String returnDate, String supplierName, String returnUser, String totalAmt, String shouldReturnAmt,
			String realReturnAmt, String remark, List returnList, int isOpenBuyTaxRate, String taxAmt) throws JSONException {
		// remark goes under ReturnRemark and returnList under ReturnDetail; isOpenBuyTaxRate stays
		// an int.
		local("ACT_BuyReturn_SaveBuyReturn", new BuyLDBusiness(), "saveBuyReturn", Params.of("IsOpenIO", isOpenIO,
				"OtherAmt", otherAmt, "WarehouseId", warehouseId, "AccountId", accountId, "ReturnNo", returnNo, "BuyId", buyId,
				"ReturnDate", returnDate, "SupplierName", supplierName, "ReturnUser", returnUser, "TotalAmt", totalAmt,
				"ShouldReturnAmt", shouldReturnAmt, "RealReturnAmt", realReturnAmt, "ReturnRemark", remark,
				"ReturnDetail", array(returnList), "IsOpenBuyTaxRate", isOpenBuyTaxRate, "TaxAmt", taxAmt));
	}

	// ---------------------------------------------------------------- 借入、借出

	public void queryDetail(String lendId) throws JSONException {
		// The two sides use different business classes and actions but the same method name,
		// borrowDetail.
		if (isBorrowOut())
			local("ACT_BorrowOut_QueryDetail", new BorrowOutLDBusiness(), "borrowDetail", Params.of("LendId", lendId));
		else
			local("ACT_BorrowIn_QueryDetail", new BorrowInLDBusiness(), "borrowDetail", Params.of("LendId", lendId));
	}

	public void queryReturnDetail(String returnId) throws JSONException {
		// The return-detail method name differs by side: returnBorrowOutDetail or
		// returnBorrowInDetail.
		if (isBorrowOut())
			local("ACT_BorrowOut_QueryReturnDetail", new BorrowOutLDBusiness(), "returnBorrowOutDetail", Params.of("ReturnId", returnId));
		else
			local("ACT_BorrowIn_QueryReturnDetail", new BorrowInLDBusiness(), "returnBorrowInDetail", Params.of("ReturnId", returnId));
	}

	/** The lend's serial numbers still out: for a return or a purchase or sale of the lent goods. */
	public void querySnList(String lendId) throws JSONException {
		// On borrow-out screens this forwards to queryBorrowSaleSnList. On borrow-in screens it
		// calls queryBorrowPurchaseSn with the lend id under the lower-case key busiId.
		if (isBorrowOut())
			queryBorrowSaleSnList(lendId);
		else
			local("ACT_Product_QueryBorrowInSnList", new BorrowInLDBusiness(), "queryBorrowPurchaseSn", Params.of("busiId", lendId));
	}

	/** The borrowed serial numbers of a borrowing's line still in stock, for its return's picker. */
	public void queryBorrowInReturnSnList(String searchKey, String busiDetailId) throws JSONException {
		// The line id is sent under the lower-case key busiDetailId, unlike the BusiDetailId keys
		// elsewhere in this class.
		local(ACT_SN_LIST, new BorrowInLDBusiness(), "queryPerBorrowPurchaseSn", Params.of("SearchKey", searchKey, "busiDetailId", busiDetailId));
	}

	public void queryBorrowSaleSnList(String lendId) throws JSONException {
		local("ACT_Product_QueryBorrowSaleSnList", new BorrowOutLDBusiness(), "queryLendSaleSn", Params.of("busiId", lendId));
	}

	/** The serial numbers a lending's line (its detail id) took out that are still out, all at once: its return picks from them. */
	public void queryBorrowSaleSnList(String searchKey, String lendDetailId) throws JSONException {
		local(ACT_SN_LIST, new BorrowOutLDBusiness(), "queryBorrowSaleSn", Params.of("SearchKey", searchKey, "busiDetailId", lendDetailId));
	}

	/** A page of the borrowings (lendings): lendState "" all, "0" not yet returned, "1" returned; remark: the search text. */
	public void queryBorrowList(String lendState, String remark, int page, int pageSize) throws JSONException {
		// Only paging, search text and state are filled in; the other filters go as empty strings.
		// Paging uses Page and rp instead of CurPage and PageSize: page 2 with pageSize 20 sends
		// Page 2, rp 20.
		JSONObject params = Params.of("Page", page, "rp", pageSize, "Remark", remark, "LendState", lendState, "WarehouseId", "",
				"SearchCreateStartDate", "", "SearchCreateEndDate", "", "searchStartDate", "", "searchEndDate", "",
				"searchCreateUser", "", "SearchUser", "");
		// The same params object goes to whichever side the activity's package selects.
		if (isBorrowOut())
			local("ACT_BorrowOut_QueryList", new BorrowOutLDBusiness(), "queryBorrowOutList", params);
		else
			local("ACT_BorrowIn_QueryList", new BorrowInLDBusiness(), "queryBorrowInList", params);
	}

	/** A new borrowing from the supplier (found or made by its name): the cp_lend row's columns, its lines (BuyCount, BuyPrice,
	 * BuyAmt of each product) and the serial numbers entered for them (each tagged with its line's Position). */
	public void saveBorrowIn(String lendNo, String lendDate, String returnDate, String supplierName, String lendAmt, String remark,
			List productList, JSONArray snList) throws JSONException {
		AppSession session = AppSession.getInstance();
		// The supplier's name goes under CSId, LendState starts at 0 and WarehouseId is empty.
		// Branch, contact, SOB and user come from AppSession at call time, and a null snList
		// becomes an empty array.
		local("ACT_BorrowIn_Save", new BorrowInLDBusiness(), "saveBorrowIn", Params.of("LendNo", lendNo, "LendDate", lendDate,
				"ReturnDate", returnDate, "CSId", supplierName, "LendAmt", lendAmt, "LendRemark", remark, "LendState", 0,
				"WarehouseId", "", "BranchId", session.getBranchId(), "LendUser", userId(), "CreateUserId", userId(),
				"ContactId", session.getContactId(), "SOBId", session.getSobId(), "LendDetail", array(productList),
				"snJSONArray", snList == null ? new JSONArray() : snList));
	}

	/** A new lending to the client (found or made by its name): the cp_lend row's columns, its lines (SaleCount, SalePrice,
	 * SaleAmt of each product) and the serial numbers picked for them (each tagged with its line's Position). */
	public void saveBorrowOut(String lendNo, String lendDate, String returnDate, String clientName, String lendAmt,
			List productList, List serialList) throws JSONException {
		AppSession session = AppSession.getInstance();
		// Mirrors saveBorrowIn for the client side, except that no remark is sent and the picked
		// serial numbers go under serialIds through array.
		local("ACT_BorrowOut_Save", new BorrowOutLDBusiness(), "saveBorrowOut", Params.of("LendNo", lendNo, "LendDate", lendDate,
				"ReturnDate", returnDate, "CSId", clientName, "LendAmt", lendAmt, "LendState", 0, "WarehouseId", "",
				"BranchId", session.getBranchId(), "LendUser", userId(), "CreateUserId", userId(), "ContactId", session.getContactId(),
				"SOBId", session.getSobId(), "LendDetail", array(productList), "serialIds", array(serialList)));
	}

	/** action: the name the screen waits for. */
	public void remove(Object lendId, String action) throws JSONException {
		// lendId is an Object, so the caller may pass it as it came from the list JSON; it goes
		// under LendId either way, and the answer uses the caller's action.
		if (isBorrowOut())
			local(action, new BorrowOutLDBusiness(), "removeBorrowOut", Params.of("LendId", lendId));
		else
			local(action, new BorrowInLDBusiness(), "removeBorrowIn", Params.of("LendId", lendId));
	}

	/** Voids a return of a borrowing (or lending): the goods are borrowed (lent) again. */
	public void removeReturn(String returnId) throws JSONException {
		if (isBorrowOut())
			local("ACT_BorrowOut_WriteBackReturn", new BorrowOutLDBusiness(), "removeReturn", Params.of("ReturnId", returnId));
		else
			local("ACT_BorrowIn_WriteBackReturn", new BorrowInLDBusiness(), "removeReturn", Params.of("ReturnId", returnId));
	}

	/** Voids the purchase (sale) a borrowing (lending) was turned into. */
	public void removeTurn(String turnId) throws JSONException {
		// The turned bill's id goes under SaleId on the borrow-out side and under BuyId on the
		// borrow-in side.
		if (isBorrowOut())
			local("ACT_BorrowOut_WriteBackTurn", new BorrowOutLDBusiness(), "removeTurn", Params.of("SaleId", turnId));
		else
			local("ACT_BorrowIn_WriteBackTurn", new BorrowInLDBusiness(), "removeTurn", Params.of("BuyId", turnId));
	}

	/** bill: LendId and the lend's number. */
	public void cancelBorrowOut(JSONObject bill) throws JSONException {
		// The bill object itself is the params, not a copy. It goes to removeBorrowOut as remove
		// does, but answers under ACTION_BORROW_OUT_UPDATE and does not check the activity's
		// package.
		local(ACTION_BORROW_OUT_UPDATE, new BorrowOutLDBusiness(), "removeBorrowOut", bill);
	}

	/** The return is stored as one cp_lend_return row (the keys below) with its lines and serial numbers. */
	public void saveReturn(String warehouseId, String returnNo, String lendId, String supplierId, String returnDate,
			String returnAmt, String remark, String userId, String userName, String token, List returnList,
			List serialList) throws JSONException {
		AppSession session = AppSession.getInstance();
		// The two sides differ in method and in the serial key: snReturnArray for borrow-out,
		// serialIds for borrow-in. ReturnUser and CreateUserId both take the userId argument
		// rather than the session's user.
		if (isBorrowOut())
			local("ACT_BorrowOut_Return", new BorrowOutLDBusiness(), "returnBorrowOut", Params.of("WarehouseId", warehouseId,
					"ReturnNo", returnNo, "LendId", lendId, "CSId", supplierId, "ReturnDate", returnDate, "ReturnRemark", remark,
					"ReturnUser", userId, "CreateUserId", userId, "ContactId", session.getContactId(), "SOBId", session.getSobId(),
					"ReturnDetail", array(returnList), "snReturnArray", array(serialList)));
		else
		local("ACT_BorrowIn_Return", new BorrowInLDBusiness(), "returnBorrowIn", Params.of("WarehouseId", warehouseId,
				"ReturnNo", returnNo, "LendId", lendId, "CSId", supplierId, "ReturnDate", returnDate, "ReturnRemark", remark,
				"ReturnUser", userId, "CreateUserId", userId, "ContactId", session.getContactId(), "SOBId", session.getSobId(),
				"ReturnDetail", array(returnList), "serialIds", array(serialList)));
	}

	// ---------------------------------------------------------------- 调拨

	public void queryTransferList(String writeBack, String outBranchId, String outWarehouseId, String outState,
			String inWarehouseId, String inBranchId, String inState, String searchKey, String createStartDate,
			String createEndDate, String startDate, String endDate, String createUserId, String operatorUserId, int curPage,
			int pageSize) throws JSONException {
		// The out and in sides each get branch, warehouse and state filters under Out* and In*
		// keys, and paging goes as CurPage and PageSize.
		local("ACT_Transfer_QueryTransferList", new TransferLDBusiness(), "queryTransferList", Params.of("WriteBack", writeBack,
				"OutBranchId", outBranchId, "OutWarehouseId", outWarehouseId, "OutState", outState, "InWarehouseId", inWarehouseId,
				"InBranchId", inBranchId, "InState", inState, "SearchKey", searchKey, "CreateStartDate", createStartDate,
				"CreateEndDate", createEndDate, "StartDate", startDate, "EndDate", endDate, "CreateUserId", createUserId,
				"OperatorUserId", operatorUserId, "CurPage", curPage, "PageSize", pageSize));
	}

	public void queryTransferById(String tranId) throws JSONException {
		local("ACT_Transfer_QueryTransferById", new TransferLDBusiness(), "transferDetail", Params.of("TranId", tranId));
	}

	public void queryTransferProductDetail(String tranId, String busiDetailId) throws JSONException {
		// Reads one line of the transfer, found by both the transfer id and the line's detail id.
		local("ACT_Transfer_QueryTransferDetailProductDetail", new TransferLDBusiness(), "transferDetailProductDetail",
				Params.of("TranId", tranId, "BusiDetailId", busiDetailId));
	}

	/** snType: which serial numbers of the line, the ones out or the ones in. */
	public void queryTransferSNList(String busiDetailId, String snType, String searchKey, int curPage, int pageSize) throws JSONException {
		local("ACT_Transfer_QueryTransferDetailProductDetailSNList", new TransferLDBusiness(), "transferDetailProductDetailSNList",
				Params.of("BusiDetailId", busiDetailId, "SnType", snType, "SearchKey", searchKey, "CurPage", curPage, "PageSize", pageSize));
	}

	/** Voids a transfer: both warehouses' stock goes back. */
	public void removeTransfer(String tranId) throws JSONException {
		local("ACT_Transfer_RemoveTransfer", new TransferLDBusiness(), "removeTransfer", Params.of("TranId", tranId));
	}

	/** serviceType 1: a copied bill, 0: a new one. */
	public void saveTransfer(String outWarehouseId, String inWarehouseId, String tranNo, String tranDate, String operatorId,
			String userId, String remark, String branchId, List transferList, String otherAmt, String accountId,
			int serviceType) throws JSONException {
		// userId goes under CreateUserId and transferList under TransferDetail through array;
		// serviceType stays an int.
		local("ACT_Transfer_SaveTransfer", new TransferLDBusiness(), "saveTransfer", Params.of("OutWarehouseId", outWarehouseId,
				"InWarehouseId", inWarehouseId, "TranNo", tranNo, "TranDate", tranDate, "OperatorId", operatorId,
				"CreateUserId", userId, "Remark", remark, "BranchId", branchId, "TransferDetail", array(transferList),
				"OtherAmt", otherAmt, "AccountId", accountId, "ServiceType", serviceType));
	}

	// ---------------------------------------------------------------- 盘点

	public void loadCountsList(String writeBack, String warehouseId, String startDate, String endDate, String createStartDate,
			String createEndDate, String operatorUserId, String createUserId, String branchId, String searchKey,
			String takingState, int curPage, int pageSize) throws JSONException {
		// takingState is sent as a string under TakingState, the same key saveInventory writes.
		local(ACTION_COUNTS_LIST, new InventoryCountsLDBusiness(), "queryInventoryList", Params.of("WriteBack", writeBack,
				"WarehouseId", warehouseId, "StartDate", startDate, "EndDate", endDate, "CreateStartDate", createStartDate,
				"CreateEndDate", createEndDate, "OperatorUserId", operatorUserId, "CreateUserId", createUserId,
				"BranchId", branchId, "SearchKey", searchKey, "TakingState", takingState, "CurPage", curPage, "PageSize", pageSize));
	}

	public void queryTakBill(String takBillId) throws JSONException {
		// The count bill is keyed by TakBillId, while queryProductByTakId and loadSnList use a
		// line's TakId.
		local(ACTION_QUERY_TAK_BILL, new InventoryCountsLDBusiness(), "queryInventoryCountsNoProduct", Params.of("TakBillId", takBillId));
	}

	/** takType: 1 counted more, 2 counted less, 3 counted even. */
	public void queryTakProductList(String takBillId, int takType, int curPage, int pageSize) throws JSONException {
		local(ACTION_QUERY_TAK_PRODUCT_LIST, new InventoryCountsLDBusiness(), "queryInventoryCountsProduct",
				Params.of("TakBillId", takBillId, "TakType", takType, "CurPage", curPage, "PageSize", pageSize));
	}

	public void queryProductByTakId(String takId) throws JSONException {
		local("ACT_StoreReserve_QueryProductByTakId", new InventoryCountsLDBusiness(), "queryInventoryDetailProductDetail", Params.of("TakId", takId));
	}

	public void loadSnList(String searchKey, int takType, String takId, int curPage, int pageSize) throws JSONException {
		// takType is an int and takId a line id. The answer carries ACTION_SN_LIST, a different
		// string from the pickers' ACT_SN_LIST.
		local(ACTION_SN_LIST, new InventoryCountsLDBusiness(), "getInventoryCountsDetailSNList",
				Params.of("SearchKey", searchKey, "TakType", takType, "TakId", takId, "CurPage", curPage, "PageSize", pageSize));
	}

	public void queryInventoryDraft(String takBillId) throws JSONException {
		local("ACT_StoreReserve_queryInventoryDraftDetail", new InventoryCountsLDBusiness(), "queryInventoryDraftDetail",
				Params.of("TakBillId", takBillId));
	}

	/** Deletes a draft count (its rows and serial numbers). */
	public void deleteInventoryDraft(String takBillId) throws JSONException {
		// Deleting a draft and voiding a finished count call the same writeBack method with the
		// same TakBillId. Only the answer's action differs: ACT_StoreReserve_SaveStore here,
		// ACT_StoreReserve_WriteBack below.
		local("ACT_StoreReserve_SaveStore", new InventoryCountsLDBusiness(), "writeBack", Params.of("TakBillId", takBillId));
	}

	/** Voids a finished count: the stock goes back to the book counts it replaced. */
	public void writeBackInventory(String takBillId) throws JSONException {
		local("ACT_StoreReserve_WriteBack", new InventoryCountsLDBusiness(), "writeBack", Params.of("TakBillId", takBillId));
	}

	/** takingState: "1" finished, "0" kept as a draft. */
	public void saveInventory(String takBillId, String takBillNo, String takingDate, String takingState, String operatorId,
			String remark, String warehouseId, List productList, String branchId) throws JSONException {
		// remark goes under BillRemark and productList under ProductList through array, so a null
		// list is sent as an empty array.
		local("ACT_StoreReserve_SaveReserve", new InventoryCountsLDBusiness(), "addInventoryCounts", Params.of("TakBillId", takBillId,
				"TakBillNo", takBillNo, "TakingDate", takingDate, "TakingState", takingState, "OperatorId", operatorId,
				"BillRemark", remark, "WarehouseId", warehouseId, "ProductList", array(productList), "BranchId", branchId));
	}
}
