/*
 * Runs a screen's common account-database queries through the inherited local(). Each call names a
 * local-database business object, one of its methods, the parameters and the action under which
 * the answer comes back to the screen. Many constants are aliases: several names hold the same
 * action string, so a listener keyed on any of them receives the same answers. SOB id and user id
 * are read from AppSession at call time, so a session must exist before these queries run.
 */
package com.obbedor.app.core.common;

import android.content.DialogInterface;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.localdb.CommonLDBusiness;
import com.obbedor.wise.seller.localdb.FundsFlowLDBusiness;
import com.obbedor.wise.seller.localdb.ReceivePayLDBusiness;
import com.obbedor.wise.seller.service.BaseService;
import com.obbedor.wise.seller.service.Params;

import org.json.JSONException;

/**
 * 公共业务
 * The shared queries of many screens on the account's database (account-set state, IO state,
 * bill numbers, a client's debt, the global search), the action names of their answers, and the
 * bill-number types the screens pass to the services.
 */
public class ActionConstants extends BaseService {
	// ---------------------------------------------------------------- 开账的答复
	public static final String OPEN_ACCOUNT = "CommonBusiness.OpenSOBState";
	/**
	 * Both aliases equal OPEN_ACCOUNT, so a screen keyed on either one receives openAccount's
	 * answer.
	 */
	public static final String ACT_OPEN_ACCOUNT = OPEN_ACCOUNT;
	public static final String ACT_OPEN_SOB = OPEN_ACCOUNT;
	// ---------------------------------------------------------------- 账套加锁/解锁的答复
	public static final String ACT_UPDATE_STATE = "CommonBusiness.ChangeSOBState";
	/**
	 * Every name in this group is the same string, "CommonBusiness.ChangeSOBState". A screen
	 * comparing an answer's action with any of them matches all of them, so they cannot be told
	 * apart by action.
	 */
	public static final String ACTION_UPDATE_STATE = ACT_UPDATE_STATE;
	public static final String ACTION_UPDATE_SOB_STATE = ACT_UPDATE_STATE;
	public static final String ACT_STATE = ACT_UPDATE_STATE;
	public static final String ACT_STATE_CHANGE = ACT_UPDATE_STATE;
	public static final String ACT_STATE_CHANGED = ACT_UPDATE_STATE;
	public static final String ACT_STATE_NOTICE = ACT_UPDATE_STATE;
	public static final String ACT_CHANGE_STATE = ACT_UPDATE_STATE;
	public static final String CHANGE_STATE_ACTION = ACT_UPDATE_STATE;
	public static final String ACTION_CHANGE_SOB = ACT_UPDATE_STATE;
	public static final String ACTION_CHANGE_STORE_STATE = ACT_UPDATE_STATE;
	public static final String ACTION_CHECK_STATE = ACT_UPDATE_STATE;
	public static final String ACTION_SET_STATE = ACT_UPDATE_STATE;
	public static final String SET_SOB_STATE = ACT_UPDATE_STATE;
	public static final String SOB_STATE_ACTION = ACT_UPDATE_STATE;
	public static final String UPDATE_CONTACT_STATE = ACT_UPDATE_STATE;
	public static final String ACTION_SYNC_STATE = ACT_UPDATE_STATE;
	public static final String ACT_RESET_STATE = ACT_UPDATE_STATE;
	public static final String ACT_SOB_UNLOCK = ACT_UPDATE_STATE;
	public static final String ACT_UNLOCK_SOB = ACT_UPDATE_STATE;
	public static final String LOCK_SOB = ACT_UPDATE_STATE;
	public static final String ACT_SOB_INVALID = ACT_UPDATE_STATE;
	public static final String ACT_SAVE_BILL = ACT_UPDATE_STATE;
	public static final String ACT_GETCURRENTUSERROLE = ACT_UPDATE_STATE;
	public static final String ACTION_SHOW_MESSAGE = ACT_UPDATE_STATE;
	public static final String ERROR_ACTION = ACT_UPDATE_STATE;
	// ---------------------------------------------------------------- 账套状态查询的答复
	public static final String ACT_QUERY_SOB_STATE = "CommonBusiness.QuerySOBState";
	public static final String ACTION_STATE = ACT_QUERY_SOB_STATE;
	public static final String QUERY_ACCOUNT_STATE = ACT_QUERY_SOB_STATE;
	// ---------------------------------------------------------------- 单据编号的答复
	public static final String ACT_QUERY_BILL_NO = "CommonBusiness.QueryBillNoByType";
	public static final String ACTION_BILL_NO = ACT_QUERY_BILL_NO;
	public static final String ACT_BILL_NO = ACT_QUERY_BILL_NO;
	// ---------------------------------------------------------------- 其它答复
	/** 出入库开关与未读出入库单 */
	public static final String ACTION_IO_STATE = "CommonBusiness.QueryIOState";
	/**
	 * All four IO-state names are the same string, so any of them matches the answer of
	 * queryIOState.
	 */
	public static final String ACT_QUERY_IO_STATE = ACTION_IO_STATE;
	public static final String IO_STATE_ACTION = ACTION_IO_STATE;
	public static final String QUERY_IO_STATE = ACTION_IO_STATE;
	/** 是否有逾期未收的应收款 */
	public static final String ACTION_RECEIVE_PAY_STATE = "ReceivePayBusiness.QueryReceivePayState";
	public static final String ACT_QUERY_RECEIVE_PAY_STATE = ACTION_RECEIVE_PAY_STATE;
	/** 出入库单的最后查看时间 */
	public static final String ACTION_SETTING = "CommonBusiness.UpdateLastLookDate";
	public static final String ACT_QUERY_USER_DATA = ACTION_SETTING;
	/** 客户的欠款 */
	public static final String ACTION_CLIENT_DEBT = "FundsFlowBusiness.QueryClientReceiveAmt";
	/**
	 * Both aliases equal ACTION_CLIENT_DEBT. That is also the action for queryReceiveAmount and
	 * queryAccountPeriod, since they call queryClientDebt.
	 */
	public static final String ACTION_RECEIVE_AMOUNT = ACTION_CLIENT_DEBT;
	public static final String QUERY_ACCOUNT_PERIOD = ACTION_CLIENT_DEBT;
	public static final String ACTION_CONFIG = "CommonBusiness.GetCSIsShareConfig";
	public static final String ACTION_OVERALL_SEARCH = "CommonBusiness.SearchList";
	public static final String QUERY_PRODUCT_DETAIL = "CommonBusiness.SearchProductDetail";
	/** 扫描序列号页不处理的答复 */
	public static final String SN_ACTION_EXCLUDE_1 = "ProductBusiness.SnExclude1";
	// ---------------------------------------------------------------- 单据编号的类型
	public static final String BILL_TYPE_SALE = "3";
	/**
	 * These are strings, matching queryBillNo's String billType, which goes out unchanged as
	 * BillType.
	 */
	public static final String SALE_MODULE = BILL_TYPE_SALE;
	public static final String GOODS_TYPE = "4";
	public static final String BUY_BILL = "8";
	public static final String BILL_TYPE_BUY = BUY_BILL;
	public static final String ACTION_QUERY_SETTINGS = "9";
	public static final String OWE_STATE_SETTING = "10";
	public static final String ACTION_SET_DATE_RANGE = "12";
	public static final String IO_OUT_BILL_TYPE = "13";
	public static final String ACT_QUERY_DEFAULTS = "14";
	public static final String BORROW_RETURN_TYPE = "15";
	public static final String ACT_CUSTOMER_LIST = "16";
	public static final String BORROW_RETURN = "17";
	public static final String CLEARANCE_BILL = "18";
	public static final String PRODUCT_DEFAULT_CONFIG = "19";

	public static final String LOADING_MSG = "正在加载，请稍候...";

	/** 确认对话框的确定按钮 */
	public interface ConfirmHandle extends DialogInterface.OnClickListener {
		/**
		 * A screen implements only this method. The default onClick forwards every click to it
		 * whatever button was pressed, so it belongs on the confirm button alone.
		 */
		void onPostBtnClick();

		@Override
		default void onClick(DialogInterface dialog, int which) {
			onPostBtnClick();
		}
	}

	public ActionConstants(BaseActivity activity) {
		// BaseService keeps the activity; showWaitDialog uses that inherited field to message the
		// screen.
		super(activity);
	}

	public void showWaitDialog() {
		// Shows the progress bar through the screen's message channel, always with this fixed
		// text.
		activity.sendMessageToActivity("正在处理，请稍候...", MessageType.SHOW_PROGRESS_BAR);
	}

	/** 开账 */
	public void openAccount() throws JSONException {
		// The SOB id is read from the session at call time, and the answer arrives under
		// OPEN_ACCOUNT.
		local(OPEN_ACCOUNT, new CommonLDBusiness(), "openSOBState", Params.of("SOBId", AppSession.getInstance().getSobId()));
	}

	/**
	 * The next number of a bill type in the account set. The callers' other two arguments (the
	 * company and user, or the session's period) do not change it.
	 */
	public void queryBillNo(String billType, String ownerOrBeginDate, String userOrEndDate) throws JSONException {
		// Answers under ACT_QUERY_BILL_NO, the same action as queryBillInfo, so a screen that
		// issues both cannot tell the answers apart by action.
		local(ACT_QUERY_BILL_NO, new CommonLDBusiness(), "queryBillNoByType", Params.of("BillType", billType,
				"SOBId", AppSession.getInstance().getSobId(), "UserId", AppSession.getInstance().getUserId()));
	}

	public void queryBillInfo(String billType, String branchCode, String branchId) throws JSONException {
		// This is the same business method and action as queryBillNo, with the branch's code and
		// id added as BranchCode and BranchId.
		local(ACT_QUERY_BILL_NO, new CommonLDBusiness(), "queryBillNoByType", Params.of("BillType", billType,
				"SOBId", AppSession.getInstance().getSobId(), "UserId", AppSession.getInstance().getUserId(),
				"BranchCode", branchCode, "BranchId", branchId));
	}

	public void queryIOState(String userId, String lastSyncTime) throws JSONException {
		// Unlike most queries here, the user id comes from the caller, not from the session;
		// LastSyncTime is passed as given.
		local(ACTION_IO_STATE, new CommonLDBusiness(), "queryIOState",
				Params.of("UserId", userId, "LastSyncTime", lastSyncTime));
	}

	public void queryReceivePayState() throws JSONException {
		// Uses the receive/pay business object rather than the common one; the user id comes from
		// the session.
		local(ACTION_RECEIVE_PAY_STATE, new ReceivePayLDBusiness(), "queryReceivePayState",
				Params.of("UserId", AppSession.getInstance().getUserId()));
	}

	/** 记下出入库单（1出库 2入库）的最后查看时间 */
	public void queryUserData(String userId, String ioType) throws JSONException {
		// Calls updateLastLookDate with the caller's user id and IO type; querySetting forwards
		// here unchanged.
		local(ACTION_SETTING, new CommonLDBusiness(), "updateLastLookDate", Params.of("UserId", userId, "Type", ioType));
	}

	public void querySetting(String userId, String ioType) throws JSONException {
		queryUserData(userId, ioType);
	}

	/** 客户（按名称）的欠款 */
	public void queryClientDebt(String clientName) throws JSONException {
		// The client is matched by name as CSName, with Type fixed to "1"; the answer arrives
		// under ACTION_CLIENT_DEBT.
		local(ACTION_CLIENT_DEBT, new FundsFlowLDBusiness(), "queryReceivePayReceiveAmt",
				Params.of("CSName", clientName, "Type", "1"));
	}

	public void queryReceiveAmount(String clientName) throws JSONException {
		// This forwards unchanged, so its answer arrives under ACTION_CLIENT_DEBT like every
		// client-debt query.
		queryClientDebt(clientName);
	}

	public void queryAccountPeriod(String clientName) throws JSONException {
		queryClientDebt(clientName);
	}

	public void queryConfig(String configCode) throws JSONException {
		// Passes configCode as ConfigCode, and the answer arrives under ACTION_CONFIG.
		local(ACTION_CONFIG, new CommonLDBusiness(), "getCSIsShareConfig", Params.of("ConfigCode", configCode));
	}

	public void overallSearch(String scanMode, String busiId, String searchType, String keyword, int pageNo,
			int pageSize) throws JSONException {
		// pageNo goes out unchanged as CurPage and pageSize as PageSize. For example, page 2 of 20
		// rows is sent as CurPage 2 and PageSize 20, with no conversion to an offset here.
		local(ACTION_OVERALL_SEARCH, new CommonLDBusiness(), "searchList", Params.of("ScanMode", scanMode, "BusiId",
				busiId, "SearchType", searchType, "Keyword", keyword, "CurPage", pageNo, "PageSize", pageSize));
	}

	public void queryProductDetail(String branchId, String warehouseId, String productId) throws JSONException {
		// The branch, warehouse and product ids are passed as given; the answer arrives under
		// QUERY_PRODUCT_DETAIL.
		local(QUERY_PRODUCT_DETAIL, new CommonLDBusiness(), "searchProductDetail",
				Params.of("BranchId", branchId, "WarehouseId", warehouseId, "ProductId", productId));
	}
}
