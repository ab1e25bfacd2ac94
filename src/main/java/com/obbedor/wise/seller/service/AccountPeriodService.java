/*
 * Builds request parameters for receivable/payable and stock queries and runs each through local,
 * naming an action, a local-database business object and its method. Every receivable/payable list
 * query, whether called list, arrears or overdue, goes to the same action and the same
 * queryReceivePayAdd method; only the arrears variants add the account-period keys. Stock queries
 * go through ProductLDBusiness under their own actions. Several public names are aliases that pass
 * straight to another method or hold another constant's value, so callers using either name reach
 * the same query.
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.localdb.ProductLDBusiness;
import com.obbedor.wise.seller.localdb.ReceivePayLDBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账期与库存查询
 * A contact's account-period date, its added and overdue receivables/payables (one query with
 * filters), and a product's stock by warehouse, on the account's database.
 */
public class AccountPeriodService extends BaseService {
	/** 新增/逾期应收应付列表 */
	public static final String ACTION_LIST = "ReceivePayBusiness.QueryReceivePayAdd";
	/**
	 * Both aliases hold the ACTION_LIST string, so arrears and overdue requests go out under the
	 * same action as the plain list and cannot be told apart by action name.
	 */
	public static final String ACTION_QUERY_ARREARS = ACTION_LIST;
	public static final String ACTION_OVERDUE_AMOUNT = ACTION_LIST;
	/** 账期截止日 */
	public static final String ACTION_ACCOUNT_PERIOD_DATE = "ReceivePayBusiness.QueryAccountPeriodDate";
	/**
	 * Aliases of the period-date action; queryAccountPeriod sends under it too.
	 */
	public static final String QUERY_ACCOUNT_PERIOD_DATE = ACTION_ACCOUNT_PERIOD_DATE;
	public static final String ACTION_QUERY_PERIOD = ACTION_ACCOUNT_PERIOD_DATE;
	public static final String ACT_QUERY_PRODUCT_STOCK = "ProductBusiness.DetailStockProduct";
	public static final String ACT_QUERY_STOCK_DETAIL = "ProductBusiness.QueryProductStockSpreadList";
	public static final String ACT_QUERY_WAREHOUSE_STOCK = "ProductBusiness.QueryWarehouseStockList";
	public static final String ACT_UPDATE_STOCK = "ProductBusiness.UpdatePurProductStock";
	/** 商品各仓库库存数（商品编辑页比对序列号数） */
	public static final String ACTION_STOCK_COUNT = "ProductBusiness.QueryWarehouseStockCount";

	public AccountPeriodService(BaseActivity activity) {
		super(activity);
	}

	/**
	 * Asks for a contact's account-period end date; the contact is sent as ContactId.
	 */
	public void queryAccountPeriodDate(String contactId) throws JSONException {
		local(ACTION_ACCOUNT_PERIOD_DATE, new ReceivePayLDBusiness(), "queryAccountPeriodDate",
				Params.of("ContactId", contactId));
	}

	/**
	 * Same query as queryAccountPeriodDate, with the client ID sent as the contact ID.
	 */
	public void queryAccountPeriod(String clientId) throws JSONException {
		queryAccountPeriodDate(clientId);
	}

	/** The filters of the added receivables/payables list. */
	private JSONObject listParams(String dateFilterMode, String keyword, String billType, String receivePayType,
			String contactId, String createStartDate, String createEndDate, String busiStartDate, String busiEndDate,
			String operatorUser, String createUser, String remark, String writeBack, int pageNo, int pageSize,
			String pointTime) throws JSONException {
		// Paging goes as CurPage and PageSize, both ints; each filter goes under its own key with
		// the value the caller gives.
		return Params.of("DateFilterMode", dateFilterMode, "Keyword", keyword, "BillType", billType,
				"ReceivePayType", receivePayType, "ContactId", contactId, "CreateStartDate", createStartDate,
				"CreateEndDate", createEndDate, "BusiStartDate", busiStartDate, "BusiEndDate", busiEndDate,
				"OperatorUser", operatorUser, "CreateUser", createUser, "Remark", remark, "WriteBack", writeBack,
				"CurPage", pageNo, "PageSize", pageSize, "PointTime", pointTime);
	}

	public void queryReceivePayList(String dateFilterMode, String keyword, String billType, String receivePayType,
			String contactId, String createStartDate, String createEndDate, String busiStartDate, String busiEndDate,
			String operatorUser, String createUser, String remark, String writeBack, int pageNo, int pageSize,
			String pointTime) throws JSONException {
		// The plain added list, sent without IsAccountPeriod or AccountPeriodDate.
		local(ACTION_LIST, new ReceivePayLDBusiness(), "queryReceivePayAdd", listParams(dateFilterMode, keyword,
				billType, receivePayType, contactId, createStartDate, createEndDate, busiStartDate, busiEndDate,
				operatorUser, createUser, remark, writeBack, pageNo, pageSize, pointTime));
	}

	public void queryArrearsList(String dateFilterMode, String keyword, String billType, String receivePayType,
			String contactId, String createStartDate, String createEndDate, String busiStartDate, String busiEndDate,
			String operatorUser, String createUser, String remark, String writeBack, int pageNo, int pageSize,
			String pointTime) throws JSONException {
		// Calls the full overload with empty strings for both account-period arguments, so unlike
		// queryReceivePayList the params do carry the two keys, just empty.
		queryArrearsList(dateFilterMode, keyword, billType, receivePayType, contactId, createStartDate,
				createEndDate, busiStartDate, busiEndDate, operatorUser, createUser, remark, writeBack, pageNo,
				pageSize, "", "", pointTime);
	}

	/** 按账期截止日查询逾期 */
	public void queryArrearsList(String dateFilterMode, String keyword, String billType, String receivePayType,
			String contactId, String createStartDate, String createEndDate, String busiStartDate, String busiEndDate,
			String operatorUser, String createUser, String remark, String writeBack, int pageNo, int pageSize,
			String isAccountPeriod, String accountPeriodDate, String pointTime) throws JSONException {
		JSONObject params = listParams(dateFilterMode, keyword, billType, receivePayType, contactId,
				createStartDate, createEndDate, busiStartDate, busiEndDate, operatorUser, createUser, remark,
				writeBack, pageNo, pageSize, pointTime);
		// The two account-period keys are put on top of the shared filters; listParams sets
		// neither key, so nothing of it is replaced.
		params.put("IsAccountPeriod", isAccountPeriod);
		params.put("AccountPeriodDate", accountPeriodDate);
		local(ACTION_QUERY_ARREARS, new ReceivePayLDBusiness(), "queryReceivePayAdd", params);
	}

	/**
	 * Same request as queryReceivePayList: no account-period keys are sent.
	 */
	public void queryOverdueList(String dateFilterMode, String keyword, String billType, String receivePayType,
			String contactId, String createStartDate, String createEndDate, String busiStartDate, String busiEndDate,
			String operatorUser, String createUser, String remark, String writeBack, int pageNo, int pageSize,
			String pointTime) throws JSONException {
		queryReceivePayList(dateFilterMode, keyword, billType, receivePayType, contactId, createStartDate,
				createEndDate, busiStartDate, busiEndDate, operatorUser, createUser, remark, writeBack, pageNo,
				pageSize, pointTime);
	}

	public void queryOverdueListByDate(String dateFilterMode, String keyword, String billType,
			String receivePayType, String contactId, String createStartDate, String createEndDate,
			String busiStartDate, String busiEndDate, String operatorUser, String createUser, String remark,
			String writeBack, int pageNo, int pageSize, String isAccountPeriod, String accountPeriodDate,
			String pointTime) throws JSONException {
		// Same request as the full queryArrearsList, argument for argument.
		queryArrearsList(dateFilterMode, keyword, billType, receivePayType, contactId, createStartDate,
				createEndDate, busiStartDate, busiEndDate, operatorUser, createUser, remark, writeBack, pageNo,
				pageSize, isAccountPeriod, accountPeriodDate, pointTime);
	}

	/**
	 * Mind the argument order: branch, warehouse, product here, but product first in
	 * queryStockDetail.
	 */
	public void queryProductStock(String branchId, String warehouseId, String productId) throws JSONException {
		local(ACT_QUERY_PRODUCT_STOCK, new ProductLDBusiness(), "detailStockProduct",
				Params.of("BranchId", branchId, "WarehouseId", warehouseId, "ProductId", productId));
	}

	public void queryStockDetail(String productId, String branchId, String warehouseId) throws JSONException {
		local(ACT_QUERY_STOCK_DETAIL, new ProductLDBusiness(), "queryProductStockSpreadList",
				Params.of("ProductId", productId, "BranchId", branchId, "WarehouseId", warehouseId));
	}

	/**
	 * One product's stock listed per warehouse; only the product ID is sent.
	 */
	public void queryWarehouseStock(String productId) throws JSONException {
		local(ACT_QUERY_WAREHOUSE_STOCK, new ProductLDBusiness(), "queryWarehouseStockList",
				Params.of("ProductId", productId));
	}

	public void queryWarehouseStockCount(String productId) throws JSONException {
		// The local method is getProductCountInEveryWarehouseByProductId while the action is
		// QueryWarehouseStockCount; only the product ID is sent.
		local(ACTION_STOCK_COUNT, new ProductLDBusiness(), "getProductCountInEveryWarehouseByProductId", Params.of("ProductId", productId));
	}

	public void updateStock(JSONArray stockList) throws JSONException {
		// The whole array goes under StockList in a single request.
		local(ACT_UPDATE_STOCK, new ProductLDBusiness(), "updatePurProductStock", Params.of("StockList", stockList));
	}
}
