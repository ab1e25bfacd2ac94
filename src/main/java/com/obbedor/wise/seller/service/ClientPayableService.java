/*
 * Routes the client screens' requests to ClientLDBusiness through local: listing, detail, save,
 * removal, opening receivables, account-period settings and client classes. Each method maps its
 * arguments onto the business method's keys with Params.of and tags the answer with a public
 * constant. Two list methods share one tag and one business method but send different key sets,
 * and queryClientPayable is an alias for the account-period query.
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.localdb.ClientLDBusiness;

import org.json.JSONException;

/**
 * 客户
 * Clients, their classes, their opening receivables and account periods, on the account's
 * database (ClientLDBusiness).
 */
public class ClientPayableService extends BaseService {
	/**
	 * These tags are public, so other classes can match answers against them.
	 */
	public static final String ACTION_QUERY_LIST = "ClientBusiness.QueryClientList";
	public static final String ACTION_DETAIL = "ClientBusiness.ClientDetail";
	public static final String ACTION_SAVE = "ClientBusiness.SaveClient";
	public static final String ACTION_DELETE = "ClientBusiness.RemoveClient";
	public static final String ACTION_MODIFY = "ClientBusiness.ModifyClient";
	public static final String ACTION_CLIENT_RECEIVABLE_LIST = "ClientBusiness.QueryInitClientList";
	public static final String ACTION_ACCOUNT_MANAGE_ENABLED = "ClientBusiness.QueryGlobalAPState";
	public static final String ACTION_DEFAULT_ACCOUNT = "ClientBusiness.QueryGeneralAPInfo";
	/** 客户的账期 */
	public static final String ACTION_ACCOUNT_PERIOD = "ClientBusiness.QueryClientAP";
	/**
	 * Holds the same string as ACTION_ACCOUNT_PERIOD, so an answer from queryAccountPeriod or
	 * queryClientPayable matches either name.
	 */
	public static final String QUERY_CLIENT_AP = ACTION_ACCOUNT_PERIOD;
	public static final String ACT_QUERY_CLASS = "ClientBusiness.QueryClientClassList";
	public static final String ACT_SAVE_CLASS = "ClientBusiness.SaveClientClass";
	public static final String ACT_DELETE_CLASS = "ClientBusiness.RemoveClientClass";

	public ClientPayableService(BaseActivity activity) {
		super(activity);
	}

	public void queryClientList(String branch, String createUser, String isSelectContact, String branchId,
			String shareState, String filterType, String keyword, String classId, String remark, String code,
			String name, String linkMan, String tel, String len, String tag, String loginId, String companyId,
			int pageNo, int pageSize, String relateId, String hideRelate) throws JSONException {
		// code and name are sent as ClientCode and ClientName, and pageNo and pageSize become
		// CurPage and PageSize.
		local(ACTION_QUERY_LIST, new ClientLDBusiness(), "queryClientList", Params.of("Branch", branch,
				"CreateUser", createUser, "IsSelectContact", isSelectContact, "BranchId", branchId, "ShareState",
				shareState, "FilterType", filterType, "Keyword", keyword, "ClassId", classId, "Remark", remark,
				"ClientCode", code, "ClientName", name, "LinkMan", linkMan, "Tel", tel, "Len", len, "Tag", tag,
				"LoginId", loginId, "CompanyId", companyId, "CurPage", pageNo, "PageSize", pageSize, "RelateId", relateId,
				"HideRelate", hideRelate));
	}

	public void requestCustomerList(String branch, String sysBranchId, String loc, String lastId, String shareState,
			String queryMode, String filterState, String classId, String remark, String code, String name,
			String linkMan, String tel, String len, String tag, String companyId, String companyCode, int pageNo,
			int pageSize, String relateId, String hideRelate) throws JSONException {
		// Uses the same tag and business method as queryClientList but a different key set, adding
		// SysBranchId, Loc, LastId, QueryMode, FilterState and CompanyCode and dropping
		// CreateUser, BranchId, Keyword and LoginId among others. A screen therefore cannot tell
		// the two answers apart by action.
		local(ACTION_QUERY_LIST, new ClientLDBusiness(), "queryClientList", Params.of("Branch", branch,
				"SysBranchId", sysBranchId, "Loc", loc, "LastId", lastId, "ShareState", shareState, "QueryMode",
				queryMode, "FilterState", filterState, "ClassId", classId, "Remark", remark, "ClientCode", code,
				"ClientName", name, "LinkMan", linkMan, "Tel", tel, "Len", len, "Tag", tag, "CompanyId", companyId,
				"CompanyCode", companyCode, "CurPage", pageNo, "PageSize", pageSize, "RelateId", relateId, "HideRelate",
				hideRelate));
	}

	public void queryClient(String clientId) throws JSONException {
		local(ACTION_DETAIL, new ClientLDBusiness(), "clientDetail", Params.of("ClientId", clientId));
	}

	public void saveClient(String clientId, String name, String code, String classId, String relateId,
			String isDefault, String isShared, String initAmt, String comTel, String linkMan, String tel, String fax,
			String email, String zipCode, String qq, String address, String remark, String companyId, String userId,
			String operatorId, String branchId, String isOpenAP, String apType, String period, String startDate,
			String accountDate, String creditLimit) throws JSONException {
		// One business method receives every save, so this call does not choose between adding and
		// editing. The account-period fields (IsOpenAP, APType, Period, StartDate, AccountDate,
		// CreditLimit) travel together with the client's own fields.
		local(ACTION_SAVE, new ClientLDBusiness(), "saveClient", Params.of("ClientId", clientId, "ClientName", name,
				"ClientCode", code, "ClassId", classId, "RelateId", relateId, "IsDefault", isDefault, "IsShared",
				isShared, "InitAmt", initAmt, "ComTel", comTel, "LinkMan", linkMan, "Tel", tel, "Fax", fax, "Email",
				email, "ZipCode", zipCode, "QQ", qq, "Address", address, "Remark", remark, "CompanyId", companyId,
				"UserId", userId, "OperatorId", operatorId, "BranchId", branchId, "IsOpenAP", isOpenAP, "APType",
				apType, "Period", period, "StartDate", startDate, "AccountDate", accountDate, "CreditLimit",
				creditLimit));
	}

	public void deleteCustomer(String clientId) throws JSONException {
		// Sends only the client id, and the answer is tagged ACTION_DELETE.
		local(ACTION_DELETE, new ClientLDBusiness(), "removeClient", Params.of("ClientId", clientId));
	}

	public void queryClientReceivableList(String searchKey, int pageNo, int pageSize) throws JSONException {
		// Lists clients with their opening receivables, filtered by SearchKey and paged.
		local(ACTION_CLIENT_RECEIVABLE_LIST, new ClientLDBusiness(), "queryInitClientList",
				Params.of("SearchKey", searchKey, "CurPage", pageNo, "PageSize", pageSize));
	}

	/** 是否开启账期管理 */
	public void queryAccountManageEnabled() {
		// Takes no filter, so Params.of() with no pairs goes to the business method; unlike
		// queryDefaultAccount, this method declares no JSONException.
		local(ACTION_ACCOUNT_MANAGE_ENABLED, new ClientLDBusiness(), "queryGlobalAPState", Params.of());
	}

	/** 通用账期 */
	public void queryDefaultAccount() throws JSONException {
		local(ACTION_DEFAULT_ACCOUNT, new ClientLDBusiness(), "queryGeneralAPInfo", Params.of());
	}

	public void queryAccountPeriod(String clientId) throws JSONException {
		local(ACTION_ACCOUNT_PERIOD, new ClientLDBusiness(), "queryClientAP", Params.of("ClientId", clientId));
	}

	public void queryClientPayable(String clientId) throws JSONException {
		// Delegates to queryAccountPeriod, so its answer carries ACTION_ACCOUNT_PERIOD.
		queryAccountPeriod(clientId);
	}

	public void queryClassList(String parentClassId, int pageIndex, int pageSize) throws JSONException {
		// pageIndex is sent as CurPage, as the other methods send pageNo, and ParentClassId
		// selects whose child classes are listed.
		local(ACT_QUERY_CLASS, new ClientLDBusiness(), "queryCustomClassByParentClassId",
				Params.of("ParentClassId", parentClassId, "CurPage", pageIndex, "PageSize", pageSize));
	}

	public void saveClass(String classId, String parentClassId, String className, String userId, String sessionId,
			String orgId, String localMac) throws JSONException {
		// Besides the class fields, the caller's UserId, SessionId, OrgId and LocalMac are sent,
		// and deleteClass sends the same four.
		local(ACT_SAVE_CLASS, new ClientLDBusiness(), "saveClientClass", Params.of("ClassId", classId,
				"ParentClassId", parentClassId, "ClassName", className, "UserId", userId, "SessionId", sessionId,
				"OrgId", orgId, "LocalMac", localMac));
	}

	public void deleteClass(String classId, String userId, String sessionId, String orgId, String localMac)
			throws JSONException {
		local(ACT_DELETE_CLASS, new ClientLDBusiness(), "removeClientClass", Params.of("ClassId", classId, "UserId",
				userId, "SessionId", sessionId, "OrgId", orgId, "LocalMac", localMac));
	}
}
