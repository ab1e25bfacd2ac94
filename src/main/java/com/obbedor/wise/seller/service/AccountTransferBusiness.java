/*
 * Queries, saves and voids money transfers between accounts on the account's local database. Each
 * call hands BankAccountLDBusiness and a method name to BaseService.local, so the answer reaches
 * the activity under the matching ACT_ constant.
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.localdb.BankAccountLDBusiness;

import org.json.JSONException;

/**
 * 账户转账
 * A transfer of money between two of the account set's accounts (BankAccountLDBusiness).
 */
public class AccountTransferBusiness extends BaseService {
	/**
	 * The screen compares a ServerResponse's action with these three names. The answer carries the
	 * name even when the local call fails and BaseService substitutes its 操作失败 failure.
	 */
	public static final String ACT_QUERY_DETAIL = "BankAccountBusiness.QueryAccountTran";
	public static final String ACT_SAVE = "BankAccountBusiness.SaveAccountTran";
	public static final String ACT_DELETE = "BankAccountBusiness.RemoveAccountTran";

	public AccountTransferBusiness(BaseActivity activity) {
		super(activity);
	}

	public void requestDetail(String tranId) throws JSONException {
		local(ACT_QUERY_DETAIL, new BankAccountLDBusiness(), "queryAccountTran", Params.of("TranId", tranId));
	}

	public void requestSave(String branchId, String outAccountId, String inAccountId, String tranAmt,
			String operatorCode, String operatorName, String feeType, String feeAmt, String remark, String outDate,
			String inDate, String tranUserId, String operatorId) throws JSONException {
		// Every argument goes through as a string under a key named after it, such as outAccountId
		// under OutAccountId. The reflective look-up needs a public saveAccountTran taking one
		// JSONObject; otherwise the answer is the 操作失败 failure.
		local(ACT_SAVE, new BankAccountLDBusiness(), "saveAccountTran", Params.of("BranchId", branchId, "OutAccountId",
				outAccountId, "InAccountId", inAccountId, "TranAmt", tranAmt, "OperatorCode", operatorCode,
				"OperatorName", operatorName, "FeeType", feeType, "FeeAmt", feeAmt, "Remark", remark, "OutDate",
				outDate, "InDate", inDate, "TranUserId", tranUserId, "OperatorId", operatorId));
	}

	/** 作废转账 */
	public void requestDelete(String tranId) throws JSONException {
		local(ACT_DELETE, new BankAccountLDBusiness(), "removeAccountTran", Params.of("TranId", tranId));
	}
}
