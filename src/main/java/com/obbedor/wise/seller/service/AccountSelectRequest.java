/*
 * Builds the parameters of each bank/cash account request and runs it through local with
 * BankAccountLDBusiness, naming the action and the method to call. The three queryAccountList
 * overloads reach three different actions, picked by their arguments: search with an end time,
 * search of initial accounts, and the drop-down pick list. The drop-down parameters are shared by
 * the plain pick list and the transfer pick list, which adds the receiving store. Where a query
 * pages, paging goes as CurPage and PageSize.
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.localdb.BankAccountLDBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 结算账户
 * The account set's bank/cash accounts and their transfers, on the account's database
 * (BankAccountLDBusiness).
 */
public class AccountSelectRequest extends BaseService {
	public static final String ACTION_QUERY_ACCOUNT_LIST = "BankAccountBusiness.QueryAccountList";
	public static final String ACTION_ACCOUNT_LIST = "BankAccountBusiness.QueryInitAccountList";
	public static final String ACTION_DETAIL = "BankAccountBusiness.AccountDetail";
	public static final String ACTION_SAVE = "BankAccountBusiness.SaveAccount";
	public static final String ACTION_QUERY_DEFAULT = "BankAccountBusiness.QueryAccountCount";
	/** 删除账户 */
	public static final String ACTION_DELETE = "BankAccountBusiness.RemoveAccount";
	/**
	 * Alias of ACTION_DELETE, so both names refer to one removal action.
	 */
	public static final String ACTION_DELETE_ACCOUNT = ACTION_DELETE;
	public static final String ACTION_QUERY_TRANSFER_LIST = "BankAccountBusiness.QueryAccountTranList";
	/**
	 * Takes its value from AccountTransferBusiness, so voiding a transfer uses that class's action
	 * string.
	 */
	public static final String ACTION_VOID_TRANSFER = AccountTransferBusiness.ACT_DELETE;
	/**
	 * Both pick-list queries pass this same action and the same queryAccountDropDownList method to
	 * local.
	 */
	private static final String ACT_DROP_DOWN_LIST = "BankAccountBusiness.QueryAccountDropDownList";

	public AccountSelectRequest(BaseActivity activity) {
		super(activity);
	}

	/**
	 * Search with an end time: QueryEndTime is sent next to the search key, with pageNo as
	 * CurPage.
	 */
	public void queryAccountList(String searchKey, String queryEndTime, int pageNo, int pageSize) throws JSONException {
		local(ACTION_QUERY_ACCOUNT_LIST, new BankAccountLDBusiness(), "queryAccountList", Params.of("SearchKey",
				searchKey, "QueryEndTime", queryEndTime, "CurPage", pageNo, "PageSize", pageSize));
	}

	/** 期初账户 */
	public void queryAccountList(String searchKey, int pageNo, int pageSize) throws JSONException {
		local(ACTION_ACCOUNT_LIST, new BankAccountLDBusiness(), "queryInitAccountList",
				Params.of("SearchKey", searchKey, "CurPage", pageNo, "PageSize", pageSize));
	}

	/**
	 * Shared by both pick-list queries; the three flags go as booleans, not as 0/1 strings.
	 */
	private JSONObject dropDownParams(int pageNo, int pageSize, String branchId, boolean showPayAccount,
			boolean isPayEndDate, boolean showStopAccount) {
		return Params.of("CurPage", pageNo, "PageSize", pageSize, "BranchId", branchId, "ShowPayAccount",
				showPayAccount, "IsPayEndDate", isPayEndDate, "ShowStopAccount", showStopAccount);
	}

	/** 选择账户 */
	public void queryAccountList(int pageNo, int pageSize, String branchId, boolean showPayAccount,
			boolean isPayEndDate, boolean showStopAccount) throws JSONException {
		local(ACT_DROP_DOWN_LIST, new BankAccountLDBusiness(), "queryAccountDropDownList",
				dropDownParams(pageNo, pageSize, branchId, showPayAccount, isPayEndDate, showStopAccount));
	}

	public void queryAccounts(int pageNo, int pageSize, String branchId, boolean showPayAccount, boolean isPayEndDate,
			boolean showStopAccount) throws JSONException {
		// Another name for the drop-down overload of queryAccountList, same arguments in the same
		// order.
		queryAccountList(pageNo, pageSize, branchId, showPayAccount, isPayEndDate, showStopAccount);
	}

	/** 调拨两端店铺的账户 */
	public void queryTransferAccounts(int pageNo, int pageSize, String outBranchId, String inBranchId,
			boolean showPayAccount, boolean isPayEndDate, boolean showStopAccount) throws JSONException {
		// The out store fills BranchId and the in store is added as InBranchId, so the one local
		// method receives both ends of the transfer.
		JSONObject params = dropDownParams(pageNo, pageSize, outBranchId, showPayAccount, isPayEndDate,
				showStopAccount);
		params.put("InBranchId", inBranchId);
		local(ACT_DROP_DOWN_LIST, new BankAccountLDBusiness(), "queryAccountDropDownList", params);
	}

	public void queryAccountDetail(String accountId) throws JSONException {
		local(ACTION_DETAIL, new BankAccountLDBusiness(), "accountDetail", Params.of("AccountId", accountId));
	}

	/** 已有账户数（0时新账户为默认账户） */
	public void removeAccount(String accountId) throws JSONException {
		local(ACTION_DELETE, new BankAccountLDBusiness(), "removeAccount", Params.of("AccountId", accountId));
	}

	public void queryDefaultAccount() {
		// Sends an empty parameter set.
		local(ACTION_QUERY_DEFAULT, new BankAccountLDBusiness(), "queryAccountCount", Params.of());
	}

	public void saveAccount(String branchId, int isDefault, String accountId, String accountNumber, String isMainSOB,
			String isMainHQ, String accountName, String shortName, String initAmt, int accountState, String remark,
			String remoteOption, int state) throws JSONException {
		// Several argument names differ from their keys: shortName goes as AccountSimpleName and
		// state as SOBState, while accountState stays AccountState; isDefault, accountState and
		// state go as ints.
		local(ACTION_SAVE, new BankAccountLDBusiness(), "saveAccount", Params.of("BranchId", branchId, "IsDefault",
				isDefault, "AccountId", accountId, "AccountNumber", accountNumber, "IsMainSOB", isMainSOB, "IsMainHQ",
				isMainHQ, "AccountName", accountName, "AccountSimpleName", shortName, "InitAmt", initAmt,
				"AccountState", accountState, "Remark", remark, "RemoteOption", remoteOption, "SOBState", state));
	}

	public void queryTransferList(String keyword, String startDate, String endDate, int pageNo, int pageSize)
			throws JSONException {
		// Transfers filtered by keyword and a start/end date, paged like the account lists.
		local(ACTION_QUERY_TRANSFER_LIST, new BankAccountLDBusiness(), "queryAccountTranList", Params.of("Keyword",
				keyword, "StartDate", startDate, "EndDate", endDate, "CurPage", pageNo, "PageSize", pageSize));
	}
}
