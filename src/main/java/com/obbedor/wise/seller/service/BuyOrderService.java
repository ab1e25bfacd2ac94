/*
 * Sends purchase-order queries, saves, removals and audit changes to BuyOrderLDBusiness through
 * local, each under a fixed action tag. The post override sits between those calls and the
 * screens: a failed save is re-tagged before it is passed on, so the order screen handles it under
 * the purchase save name. Saving chooses the add or the edit method according to whether a buy id
 * is given.
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.wise.seller.localdb.BuyOrderLDBusiness;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进货订单
 * Purchase orders on the account's database (BuyOrderLDBusiness). The screens compare the
 * answers' actions with these literal names.
 */
public class BuyOrderService extends BaseService {
	private static final String ACT_QUERY_LIST = "ACT_BuyOrder_QueryBuyOrderList";
	private static final String ACT_QUERY_BY_ID = "ACT_BuyOrder_QueryBuyOrderById";
	private static final String ACT_SAVE = "ACT_BuyOrder_AddBuyOrder";
	/** The order screen takes a refused save under the purchase's save name. */
	private static final String ACT_SAVE_REFUSED = "SaleAndStorageBusiness.saveBuyBill";
	private static final String ACT_REMOVE = "ACT_BuyOrder_RemoveBuyOrder";
	private static final String ACT_AUDIT_STATE = "ACT_BuyOrder_UpdateBuyOrderAuditState";

	public BuyOrderService(BaseActivity activity) {
		super(activity);
	}

	@Override
	protected void post(String action, JSONObject result) {
		// A null result counts as refused, and so does one whose IS_SUCCESS flag is false or
		// absent, because optBoolean yields false in both cases. For example, a save answered with
		// the flag false reaches the screen as SaleAndStorageBusiness.saveBuyBill, while a
		// successful save keeps ACT_SAVE.
		if (ACT_SAVE.equals(action) && (result == null || !result.optBoolean(ServerResponse.IS_SUCCESS)))
			action = ACT_SAVE_REFUSED;
		// Every other action, and every successful save, passes through unchanged.
		super.post(action, result);
	}

	public void queryBuyOrderList(String auditState, String isOrder, String writeBack, String keyword,
			String createStartDate, String createEndDate, String buyStartDate, String buyEndDate, String createUser,
			String operatorUser, String supplierId, int pageNo, int pageSize) throws JSONException {
		local(ACT_QUERY_LIST, new BuyOrderLDBusiness(), "queryBuyOrderList", Params.of("AuditState", auditState,
				"IsOrder", isOrder, "WriteBack", writeBack, "Keyword", keyword, "CreateStartDate", createStartDate,
				"CreateEndDate", createEndDate, "BuyStartDate", buyStartDate, "BuyEndDate", buyEndDate,
				"CreateUser", createUser, "OperatorUser", operatorUser, "SupplierId", supplierId, "CurPage", pageNo,
				"PageSize", pageSize));
	}

	public void queryBuyOrderById(String buyId, String buyNo) throws JSONException {
		local(ACT_QUERY_BY_ID, new BuyOrderLDBusiness(), "queryBuyOrderDetail", Params.of("BuyId", buyId, "BuyNo", buyNo));
	}

	/**
	 * An alias of queryBuyOrderById that uses the same tag.
	 */
	public void queryBuyOrder(String buyId, String buyNo) throws JSONException {
		queryBuyOrderById(buyId, buyNo);
	}

	/** A new order when buyId is empty, else the order is edited. */
	public void saveBuyOrder(String buyId, String shouldPayAmt, String otherAmt, String billNo, String buyDate,
			String supplierId, String buyUserId, String handlerId, String buyAmt, String remark, String contactId,
			String sobId, List products, int isOpenTaxRate, String rateAmt, int submitFlag) throws JSONException {
		// StringUtils.isEmpty decides between addBuyOrder and editBuyOrder. Either way BuyId is
		// still sent and the answer is tagged ACT_SAVE, so post's refusal check covers both. The
		// products list is wrapped in a JSONArray under ProductList.
		local(ACT_SAVE, new BuyOrderLDBusiness(), StringUtils.isEmpty(buyId) ? "addBuyOrder" : "editBuyOrder",
				Params.of("BuyId", buyId, "ShouldPayAmt", shouldPayAmt, "OtherAmt", otherAmt, "BillNo", billNo,
						"BuyDate", buyDate, "SupplierId", supplierId, "BuyUserId", buyUserId, "HandlerId", handlerId,
						"BuyAmt", buyAmt, "Remark", remark, "ContactId", contactId, "SOBId", sobId, "ProductList",
						new JSONArray(products), "IsOpenTaxRate", isOpenTaxRate, "RateAmt", rateAmt, "SubmitFlag",
						submitFlag));
	}

	public void removeBuyOrder(String buyId, String buyNo) throws JSONException {
		local(ACT_REMOVE, new BuyOrderLDBusiness(), "removeBuyOrder", Params.of("BuyId", buyId, "BuyNo", buyNo));
	}

	public void updateAuditState(String buyId, String auditState, String lastUpdateTime) {
		// Sends the new AuditState together with the LastUpdateTime the caller holds; unlike the
		// other methods, this one declares no JSONException.
		local(ACT_AUDIT_STATE, new BuyOrderLDBusiness(), "updateBuyOrderAuditState",
				Params.of("BuyId", buyId, "AuditState", auditState, "LastUpdateTime", lastUpdateTime));
	}
}
