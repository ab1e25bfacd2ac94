/*
 * Sends write-off (clearance) queries, saves and voids to ReceivePayLDBusiness on the account's
 * database through local, by method name, with the arguments packed as JSON. Some public names are
 * aliases: ACT_ constants share values with the longer names, and queryBillList and
 * queryWriteOffDetail only forward. A screen may therefore compare either name of a pair with the
 * answer's action.
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.localdb.ReceivePayLDBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 核销
 * Write-offs (clearance) of receivables against payables: the bills still owing, the write-off
 * list, one write-off and saving one, on the account's database.
 */
public class BillListService extends BaseService {
	/** 未核销完的单据 */
	public static final String QUERY_RECEIVE_PAY_LIST = "ReceivePayBusiness.QueryWriteOffBillList";
	/**
	 * ACT_QUERY_BILL_LIST holds the same string as QUERY_RECEIVE_PAY_LIST, so a screen comparing
	 * either one matches the bill-list answer.
	 */
	public static final String ACT_QUERY_BILL_LIST = QUERY_RECEIVE_PAY_LIST;
	public static final String QUERY_CLEARANCE_LIST = "ReceivePayBusiness.QueryClearanceList";
	/** 核销单详细 */
	public static final String ACT_QUERY_DETAIL = "ReceivePayBusiness.DetailClearance";
	public static final String ACT_QUERY_WRITE_OFF = ACT_QUERY_DETAIL;
	public static final String ACTION_SAVE_CLEARANCE = "ReceivePayBusiness.SaveClearance";
	/** 作废核销单 */
	public static final String CANCEL_CLEARANCE = "ReceivePayBusiness.RemoveClearance";
	public static final String ACT_DELETE = CANCEL_CLEARANCE;

	public BillListService(BaseActivity activity) {
		super(activity);
	}

	/**
	 * Builds the filter shared by the two bill-list queries. onlyShowOverdue stays a boolean and
	 * the page numbers stay ints in the JSON, and pageNo travels under the key CurPage.
	 */
	private JSONObject billParams(String searchKey, String branchId, String billType, String clientName,
			String supplierName, String busiStartDate, String busiEndDate, String createStartDate,
			String createEndDate, String operator, String createUserId, boolean onlyShowOverdue, int pageNo,
			int pageSize) throws JSONException {
		return Params.of("SearchKey", searchKey, "BranchId", branchId, "BillType", billType, "ClientName", clientName,
				"SupplierName", supplierName, "BusiStartDate", busiStartDate, "BusiEndDate", busiEndDate,
				"CreateStartDate", createStartDate, "CreateEndDate", createEndDate, "Operator", operator,
				"CreateUserId", createUserId, "OnlyShowOverdue", onlyShowOverdue, "CurPage", pageNo, "PageSize", pageSize);
	}

	public void queryReceivePayList(String searchKey, String branchId, String billType, String clientName,
			String supplierName, String busiStartDate, String busiEndDate, String createStartDate,
			String createEndDate, String operator, String createUserId, boolean onlyShowOverdue, int pageNo,
			int pageSize) throws JSONException {
		local(QUERY_RECEIVE_PAY_LIST, new ReceivePayLDBusiness(), "queryWriteOffBillList", billParams(searchKey,
				branchId, billType, clientName, supplierName, busiStartDate, busiEndDate, createStartDate,
				createEndDate, operator, createUserId, onlyShowOverdue, pageNo, pageSize));
	}

	public void queryBillList(String searchKey, String branchId, String billType, String clientName,
			String supplierName, String busiStartDate, String busiEndDate, String createStartDate,
			String createEndDate, String operator, String createUserId, boolean onlyShowOverdue, int pageNo,
			int pageSize) throws JSONException {
		queryReceivePayList(searchKey, branchId, billType, clientName, supplierName, busiStartDate, busiEndDate,
				createStartDate, createEndDate, operator, createUserId, onlyShowOverdue, pageNo, pageSize);
	}

	/**
	 * The keys follow the argument names, except that pageNo goes as CurPage and csId as CSId.
	 * isPay and byContact stay booleans and the paging values stay ints.
	 */
	public void queryClearanceList(String queryType, String searchText, String writeBack, String busiStartDate,
			String busiEndDate, String createStartDate, String createEndDate, String createUser, String operatorUser,
			String busiType, int pageNo, int pageSize, String csId, boolean isPay, String branchId, boolean byContact)
			throws JSONException {
		local(QUERY_CLEARANCE_LIST, new ReceivePayLDBusiness(), "queryClearanceList", Params.of("QueryType",
				queryType, "SearchText", searchText, "WriteBack", writeBack, "BusiStartDate", busiStartDate,
				"BusiEndDate", busiEndDate, "CreateStartDate", createStartDate, "CreateEndDate", createEndDate,
				"CreateUser", createUser, "OperatorUser", operatorUser, "BusiType", busiType, "CurPage", pageNo, "PageSize",
				pageSize, "CSId", csId, "IsPay", isPay, "BranchId", branchId, "ByContact", byContact));
	}

	/**
	 * Answers under ACT_QUERY_DETAIL, the same string as ACT_QUERY_WRITE_OFF, so
	 * queryWriteOffDetail's answer looks identical to the screen.
	 */
	public void queryClearanceDetail(String woId) throws JSONException {
		local(ACT_QUERY_DETAIL, new ReceivePayLDBusiness(), "detailClearance", Params.of("WOId", woId));
	}

	/** 作废核销单 */
	public void cancelClearance(String woId) throws JSONException {
		// Voiding answers under CANCEL_CLEARANCE, which ACT_DELETE shares.
		local(CANCEL_CLEARANCE, new ReceivePayLDBusiness(), "removeClearance", Params.of("WOId", woId));
	}

	public void queryWriteOffDetail(String woId) throws JSONException {
		queryClearanceDetail(woId);
	}

	/** billList: the written-off bills as JSON array text. */
	public void saveClearance(String billNo, String branchId, String type, String clientName, String supplierName,
			String operatorId, String woDate, String totalAmt, String remark, String billList) throws JSONException {
		// billList goes in as a String under BillList, so the JSON the business method reads holds
		// text rather than a nested array. WODate and TotalAmt are sent as strings too.
		local(ACTION_SAVE_CLEARANCE, new ReceivePayLDBusiness(), "saveClearance", Params.of("BillNo", billNo,
				"BranchId", branchId, "Type", type, "ClientName", clientName, "SupplierName", supplierName,
				"OperatorId", operatorId, "WODate", woDate, "TotalAmt", totalAmt, "Remark", remark, "BillList",
				billList));
	}
}
