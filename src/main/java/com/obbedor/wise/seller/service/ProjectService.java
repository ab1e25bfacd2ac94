package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.localdb.CommonLDBusiness;
import com.obbedor.wise.seller.localdb.FundsFlowLDBusiness;
import com.obbedor.wise.seller.localdb.IncomePayManageLDBusiness;
import com.obbedor.wise.seller.localdb.IncomePayProjectManageLDBusiness;
import com.obbedor.wise.seller.localdb.ReceivePayLDBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收支与收付款
 * Income/pay projects and bills, receipts and payments, the contacts' receivables/payables and
 * the funds flow, on the account's database.
 */
public class ProjectService extends BaseService {
	/** 收支项目 */
	public static final String ACTION_QUERY_LIST = "IncomePayProjectBusiness.QueryProject";
	public static final String ACTION_QUERY_DETAIL = "IncomePayProjectBusiness.DetailProject";
	public static final String ACTION_SAVE = "IncomePayProjectBusiness.SaveProject";
	public static final String ACTION_DELETE = "IncomePayProjectBusiness.RemoveProject";
	/** 收支单 */
	public static final String ACTION_QUERY = "IncomePayBusiness.QueryIncomePayList";
	public static final String ACT_INCOME_PAY_DETAIL = "IncomePayBusiness.DetailIncomePay";
	public static final String ACT_SAVE_INCOME_PAY = "IncomePayBusiness.SaveIncomePay";
	public static final String ACT_CANCEL_INCOME_PAY = "IncomePayBusiness.RemoveIncomePay";
	public static final String ACTION_CANCEL = ACT_CANCEL_INCOME_PAY;
	public static final String ACT_GET_BILL_NO = "IncomePayBusiness.QueryBillNo";
	/** 收付款单 */
	public static final String ACT_SAVE = "ReceivePayBusiness.SaveReceivePay";
	public static final String ACT_QUERY_DETAIL = "ReceivePayBusiness.DetailReceivePay";
	public static final String ACT_QUERY_RECEIVE_PAY = ACT_QUERY_DETAIL;
	public static final String ACT_DELETE = "ReceivePayBusiness.DeleteReceivePay";
	public static final String ACTION_RECEIVE_PAY_LIST = "ReceivePayBusiness.QueryReceivePayList";
	/** 往来单位的应收应付明细 */
	public static final String ACTION_ARREARS_DETAIL = "ReceivePayBusiness.ReceiveAndPayDetail";
	public static final String ACT_RECEIVE_ARREARS_LIST = ACTION_ARREARS_DETAIL;
	public static final String ACT_PAY_ARREARS_LIST = ACTION_ARREARS_DETAIL;
	public static final String QUERY_CLIENT_PERIOD_STATE = ACTION_ARREARS_DETAIL;
	public static final String ACT_QUERY_CONTACT_DEBT_LIST = ACTION_ARREARS_DETAIL;
	/** 往来单位的欠款 */
	public static final String ACTION_QUERY_BALANCE = "FundsFlowBusiness.QueryReceivePayReceiveAmt";
	public static final String ACTION_ADD_RECORD = ACTION_QUERY_BALANCE;
	public static final String ACT_QUERY_CONTACT_DEBT = ACTION_QUERY_BALANCE;
	/** 资金流水 */
	public static final String QUERY_RUNNING_LIST = "FundsFlowBusiness.QueryRunningAccount";
	public static final String QUERY_BUSI_INFO = "FundsFlowBusiness.QueryBusiInfo";
	public static final String ACTION_CAPITAL_DETAIL = "FundsFlowBusiness.QueryCapitalDetail";

	public ProjectService(BaseActivity activity) {
		super(activity);
	}

	// ---------------------------------------------------------------- 收支项目

	/** 收支项目管理列表（1收入 2支出） */
	public void queryList(String projectType, int pageNo, int pageSize) throws JSONException {
		local(ACTION_QUERY_LIST, new IncomePayProjectManageLDBusiness(), "queryProject",
				Params.of("ProjectType", projectType, "CurPage", pageNo, "PageSize", pageSize));
	}

	/** 选择收支项目（1收入 2支出） */
	public void queryProjects(String projectType, int pageNo, int pageSize) throws JSONException {
		local(ACTION_QUERY_LIST, new IncomePayProjectManageLDBusiness(),
				"1".equals(projectType) ? "queryIncomeProject" : "queryPayProject",
				Params.of("ProjectType", projectType, "CurPage", pageNo, "PageSize", pageSize));
	}

	public void queryTypeList(String projectType, int pageNo, int pageSize) throws JSONException {
		queryProjects(projectType, pageNo, pageSize);
	}

	public void queryDetail(String projectId) throws JSONException {
		local(ACTION_QUERY_DETAIL, new IncomePayProjectManageLDBusiness(), "queryProjectDetail",
				Params.of("ProjectId", projectId));
	}

	public void save(String projectId, String projectName, String projectType, String remark, String accountId,
			String userCode, String verifyCode) throws JSONException {
		local(ACTION_SAVE, new IncomePayProjectManageLDBusiness(), "saveProject", Params.of("ProjectId", projectId,
				"ProjectName", projectName, "ProjectType", projectType, "Remark", remark, "AccountId", accountId,
				"UserCode", userCode, "VerifyCode", verifyCode));
	}

	/** The project row is marked deleted. */
	public void deleteProject(String projectId) throws JSONException {
		local(ACTION_DELETE, new IncomePayProjectManageLDBusiness(), "removeProject",
				Params.of("ProjectId", projectId, "IsDel", "1"));
	}

	// ---------------------------------------------------------------- 收支单

	public void queryRunningAccountList(String writeBack, String remark, String projectId, String branchId,
			String accountId, String operatorId, String createUserId, String busiStartDate, String busiEndDate,
			String projectType, String createStartDate, String createEndDate, int pageNo, int pageSize)
			throws JSONException {
		local(ACTION_QUERY, new IncomePayManageLDBusiness(), "queryIncomePayList", Params.of("WriteBack", writeBack,
				"Remark", remark, "ProjectId", projectId, "BranchId", branchId, "AccountId", accountId, "OperatorId",
				operatorId, "CreateUserId", createUserId, "BusiStartDate", busiStartDate, "BusiEndDate", busiEndDate,
				"ProjectType", projectType, "CreateStartDate", createStartDate, "CreateEndDate", createEndDate,
				"CurPage", pageNo, "PageSize", pageSize));
	}

	public void queryIncomeAndPayDetail(String capitalId) throws JSONException {
		local(ACT_INCOME_PAY_DETAIL, new IncomePayManageLDBusiness(), "queryIncomePayDetail",
				Params.of("CapitalId", capitalId));
	}

	public void saveIncomeAndPay(String branchId, String billNo, String amt, String remark, String busiDate,
			String globalBranchId, String userId, String projectId, String operationUserId, String projectType,
			String operatorUserId, String accountId) throws JSONException {
		local(ACT_SAVE_INCOME_PAY, new IncomePayManageLDBusiness(), "saveIncomePay", Params.of("BranchId", branchId,
				"BillNo", billNo, "Amt", amt, "Remark", remark, "BusiDate", busiDate, "GlobalBranchId",
				globalBranchId, "UserId", userId, "ProjectId", projectId, "CreateUserId", operationUserId,
				"ProjectType", projectType, "OperatorUserId", operatorUserId, "AccountId", accountId));
	}

	/** 作废收支记录 */
	public void cancelIncomeAndPay(String capitalId) throws JSONException {
		local(ACT_CANCEL_INCOME_PAY, new IncomePayManageLDBusiness(), "removeIncomePay", Params.of("CapitalId", capitalId));
	}

	public void getBillNo(String billType, String branchId, String userId) throws JSONException {
		local(ACT_GET_BILL_NO, new CommonLDBusiness(), "queryBillNoByType",
				Params.of("BillType", billType, "SOBId", AppSession.getInstance().getSobId(), "BranchId", branchId,
						"UserId", userId));
	}

	// ---------------------------------------------------------------- 收付款

	/** 收款单（1收款 2付款） */
	public void save(String busiDate, String userId, String businessType, String contactId, String contactName,
			String billNo, String shouldAmt, String payAmt, String accountId, String remark, String favAmt,
			String receiveNo, String branchId, String writeOffTotal, JSONArray billList) throws JSONException {
		local(ACT_SAVE, new ReceivePayLDBusiness(), "saveReceivePay", Params.of("BusiDate", busiDate, "UserId",
				userId, "BusinessType", businessType, "ContactId", contactId, "ContactName", contactName, "BillNo",
				billNo, "ShouldAmt", shouldAmt, "PayAmt", payAmt, "AccountId", accountId, "Remark", remark, "FavAmt",
				favAmt, "ReceiveNo", receiveNo, "BranchId", branchId, "WriteOffTotal", writeOffTotal, "BillList",
				billList));
	}

	/** 作废收款（BusinessType 1）或付款（2） */
	public void deleteReceivePay(String businessId, String businessType) throws JSONException {
		local(ACT_DELETE, new ReceivePayLDBusiness(), "deleteReceivePay",
				Params.of("BusinessId", businessId, "BusinessType", businessType));
	}

	public void queryDetail(String businessId, String businessType) throws JSONException {
		local(ACT_QUERY_DETAIL, new ReceivePayLDBusiness(), "detailReceivePay",
				Params.of("BusinessId", businessId, "BusinessType", businessType));
	}

	public void queryReceivePayDetail(String businessId, String businessType) throws JSONException {
		queryDetail(businessId, businessType);
	}

	/** The filters of the contacts' receivables/payables (ReceivePayType 1 receivables, 2 payables). */
	private JSONObject arrearsParams(String showNoOverDraft, String branchId, String filterType, String csId,
			String contactName, String receivePayType, String remark, int pageNo, int pageSize,
			String accountPeriodState, String startDate, String endDate, String overdueState, String contactId)
			throws JSONException {
		return Params.of("ShowNoOverDraft", showNoOverDraft, "BranchId", branchId, "FilterType", filterType, "CSId",
				csId, "ContactName", contactName, "ReceivePayType", receivePayType, "Remark", remark, "CurPage",
				pageNo, "PageSize", pageSize, "AccountPeriodState", accountPeriodState, "StartDate", startDate, "EndDate",
				endDate, "OverdueState", overdueState, "ContactId", contactId);
	}

	public void queryReceivePayList(String showNoOverDraft, String branchId, String filterType, String csId,
			String contactName, String receivePayType, String remark, int pageNo, int pageSize,
			String accountPeriodState, String startDate, String endDate, String overdueState, String contactId)
			throws JSONException {
		local(ACTION_RECEIVE_PAY_LIST, new ReceivePayLDBusiness(), "queryReceivePayList", arrearsParams(
				showNoOverDraft, branchId, filterType, csId, contactName, receivePayType, remark, pageNo, pageSize,
				accountPeriodState, startDate, endDate, overdueState, contactId));
	}

	/** One contact's receivables/payables in a period. */
	public void queryArrearsList(String showNoOverDraft, String branchId, String filterType, String csId,
			String contactName, String receivePayType, String remark, int pageNo, int pageSize,
			String accountPeriodState, String startDate, String endDate, String overdueState, String contactId)
			throws JSONException {
		local(ACTION_ARREARS_DETAIL, new ReceivePayLDBusiness(), "receiveAndPayDetail", arrearsParams(
				showNoOverDraft, branchId, filterType, csId, contactName, receivePayType, remark, pageNo, pageSize,
				accountPeriodState, startDate, endDate, overdueState, contactId));
	}

	public void queryProjects(String showNoOverDraft, String branchId, String filterType, String csId,
			String contactName, String receivePayType, String remark, int pageNo, int pageSize,
			String accountPeriodState, String startDate, String endDate, String overdueState, String contactId)
			throws JSONException {
		queryArrearsList(showNoOverDraft, branchId, filterType, csId, contactName, receivePayType, remark, pageNo,
				pageSize, accountPeriodState, startDate, endDate, overdueState, contactId);
	}

	/** 往来单位的欠款（Type 1客户 2供应商） */
	public void queryContactDebt(String csId, String csName, String type) throws JSONException {
		local(ACT_QUERY_CONTACT_DEBT, new FundsFlowLDBusiness(), "queryReceivePayReceiveAmt",
				Params.of("CSId", csId, "CSName", csName, "Type", type));
	}

	public void addClassItem(String csId, String type, String csName) throws JSONException {
		queryContactDebt(csId, csName, type);
	}

	public void addRecord(String csId, String type, String csName) throws JSONException {
		queryContactDebt(csId, csName, type);
	}

	// ---------------------------------------------------------------- 资金流水

	public void queryRunningList(String searchOperator, String searchType, String inOutType, String writeBack,
			String searchNo, String startDate, String endDate, String operator, String branchId, String accountId,
			String projectId, int pageNo, int pageSize) throws JSONException {
		local(QUERY_RUNNING_LIST, new FundsFlowLDBusiness(), "queryRunningAccount", Params.of("SearchOperator",
				searchOperator, "SearchType", searchType, "InOutType", inOutType, "WriteBack", writeBack, "SearchNo",
				searchNo, "StartDate", startDate, "EndDate", endDate, "Operator", operator, "BranchId", branchId,
				"AccountId", accountId, "ProjectId", projectId, "CurPage", pageNo, "PageSize", pageSize));
	}

	public void queryBusiInfo(String busiType, String busiId, String busiNo, String writeBack) throws JSONException {
		local(QUERY_BUSI_INFO, new FundsFlowLDBusiness(), "queryBusiInfo",
				Params.of("BusiType", busiType, "BusiId", busiId, "BusiNo", busiNo, "WriteBack", writeBack));
	}

	public void queryCapitalDetail(String busiId) throws JSONException {
		local(ACTION_CAPITAL_DETAIL, new FundsFlowLDBusiness(), "queryCapitalDetail", Params.of("BusiId", busiId));
	}
}
