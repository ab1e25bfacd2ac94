/*
 * Maps each supplier screen action to one call of local, with a fresh SupplierLDBusiness, the
 * business method's name and a flat key-value parameter set; nothing is kept between calls.
 * Supplier records, their class tree and the opening payables list each have their own public
 * action name, which screens can match against the answers. The two list methods share one action
 * and one business method but send different filter keys.
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.localdb.SupplierLDBusiness;

import org.json.JSONException;

/**
 * 供应商
 * Suppliers, their classes and their opening payables, on the account's database
 * (SupplierLDBusiness).
 */
public class SupplierService extends BaseService {
	public static final String ACTION_QUERY_LIST = "SupplierBusiness.QuerySupplierList";
	public static final String ACTION_DETAIL = "SupplierBusiness.SupplierDetail";
	public static final String ACTION_SAVE = "SupplierBusiness.SaveSupplier";
	public static final String ACTION_DELETE = "SupplierBusiness.RemoveSupplier";
	public static final String ACTION_MODIFY = "SupplierBusiness.ModifySupplier";
	public static final String ACTION_SUPPLIER_PAYABLE_LIST = "SupplierBusiness.QueryInitSupplierList";
	public static final String ACT_QUERY_CLASS = "SupplierBusiness.QuerySupplierClassList";
	public static final String ACT_SAVE_CLASS = "SupplierBusiness.SaveSupplierClass";
	public static final String ACT_DELETE_CLASS = "SupplierBusiness.RemoveSupplierClass";

	public SupplierService(BaseActivity activity) {
		super(activity);
	}

	/**
	 * The parameters code and name are sent as SupplierCode and SupplierName, and pageNo as
	 * CurPage; this variant carries CreateUser, IsSelectContact, FilterType, Keyword and LoginId.
	 */
	public void querySupplierList(String branch, String createUser, String isSelectContact, String branchId,
			String shareState, String filterType, String keyword, String classId, String remark, String code,
			String name, String linkMan, String tel, String loginId, String companyId, int pageNo, int pageSize,
			String relateId, String hideRelate) throws JSONException {
		local(ACTION_QUERY_LIST, new SupplierLDBusiness(), "querySupplierList", Params.of("Branch", branch,
				"CreateUser", createUser, "IsSelectContact", isSelectContact, "BranchId", branchId, "ShareState",
				shareState, "FilterType", filterType, "Keyword", keyword, "ClassId", classId, "Remark", remark,
				"SupplierCode", code, "SupplierName", name, "LinkMan", linkMan, "Tel", tel, "LoginId", loginId,
				"CompanyId", companyId, "CurPage", pageNo, "PageSize", pageSize, "RelateId", relateId, "HideRelate",
				hideRelate));
	}

	/**
	 * Sends the same action and business method as querySupplierList, so their answers look alike
	 * by action. This variant carries SysBranchId, Loc, LastId, QueryMode, FilterState and
	 * CompanyCode instead, and has no Keyword.
	 */
	public void requestSupplierList(String branch, String sysBranchId, String loc, String lastId, String shareState,
			String queryMode, String filterState, String classId, String remark, String code, String name,
			String linkMan, String tel, String companyId, String companyCode, int pageNo, int pageSize,
			String relateId, String hideRelate) throws JSONException {
		local(ACTION_QUERY_LIST, new SupplierLDBusiness(), "querySupplierList", Params.of("Branch", branch,
				"SysBranchId", sysBranchId, "Loc", loc, "LastId", lastId, "ShareState", shareState, "QueryMode",
				queryMode, "FilterState", filterState, "ClassId", classId, "Remark", remark, "SupplierCode", code,
				"SupplierName", name, "LinkMan", linkMan, "Tel", tel, "CompanyId", companyId, "CompanyCode",
				companyCode, "CurPage", pageNo, "PageSize", pageSize, "RelateId", relateId, "HideRelate", hideRelate));
	}

	public void querySupplier(String supplierId) throws JSONException {
		local(ACTION_DETAIL, new SupplierLDBusiness(), "supplierDetail", Params.of("SupplierId", supplierId));
	}

	public void saveSupplier(String supplierId, String name, String code, String classId, String relateId,
			String isDefault, String isShared, String initAmt, String comTel, String linkMan, String tel, String fax,
			String email, String zipCode, String qq, String address, String remark, String companyId, String userId,
			String operatorId, String branchId) throws JSONException {
		// All supplier fields go in one request, together with the company, user, operator and
		// branch ids; the opening amount InitAmt is a string as given.
		local(ACTION_SAVE, new SupplierLDBusiness(), "saveSupplier", Params.of("SupplierId", supplierId,
				"SupplierName", name, "SupplierCode", code, "ClassId", classId, "RelateId", relateId, "IsDefault",
				isDefault, "IsShared", isShared, "InitAmt", initAmt, "ComTel", comTel, "LinkMan", linkMan, "Tel", tel,
				"Fax", fax, "Email", email, "ZipCode", zipCode, "QQ", qq, "Address", address, "Remark", remark,
				"CompanyId", companyId, "UserId", userId, "OperatorId", operatorId, "BranchId", branchId));
	}

	/**
	 * Deletion goes by supplier id alone.
	 */
	public void deleteSupplier(String supplierId) throws JSONException {
		local(ACTION_DELETE, new SupplierLDBusiness(), "removeSupplier", Params.of("SupplierId", supplierId));
	}

	/**
	 * Lists suppliers for the opening payables through queryInitSupplierList, filtered by a single
	 * search key and paged by CurPage and PageSize.
	 */
	public void querySupplierPayableList(String searchKey, int pageNo, int pageSize) throws JSONException {
		local(ACTION_SUPPLIER_PAYABLE_LIST, new SupplierLDBusiness(), "queryInitSupplierList",
				Params.of("SearchKey", searchKey, "CurPage", pageNo, "PageSize", pageSize));
	}

	public void queryClassList(String parentClassId, int pageIndex, int pageSize) throws JSONException {
		// Children are asked for by parentClassId through querySupplierClassByParentClassId,
		// although the action name speaks of a class list; pageIndex goes as CurPage.
		local(ACT_QUERY_CLASS, new SupplierLDBusiness(), "querySupplierClassByParentClassId",
				Params.of("ParentClassId", parentClassId, "CurPage", pageIndex, "PageSize", pageSize));
	}

	public void saveClass(String classId, String parentClassId, String className, String userId, String sessionId,
			String orgId, String localMac) throws JSONException {
		// Class changes carry UserId, SessionId, OrgId and LocalMac beside the class fields, which
		// supplier saves do not.
		local(ACT_SAVE_CLASS, new SupplierLDBusiness(), "saveSupplierClass", Params.of("ClassId", classId,
				"ParentClassId", parentClassId, "ClassName", className, "UserId", userId, "SessionId", sessionId,
				"OrgId", orgId, "LocalMac", localMac));
	}

	public void deleteClass(String classId, String userId, String sessionId, String orgId, String localMac)
			throws JSONException {
		// Deleting a class sends the same identity set as saving one, with only the class id to
		// pick the class.
		local(ACT_DELETE_CLASS, new SupplierLDBusiness(), "removeSupplierClass", Params.of("ClassId", classId,
				"UserId", userId, "SessionId", sessionId, "OrgId", orgId, "LocalMac", localMac));
	}
}
