/*
 * Every call here runs on the device, not the server. Each method packs its arguments into JSON
 * and hands BaseService.local a new IOInLDBusiness, IOOutLDBusiness or CommonLDBusiness plus a
 * method name, which is found by reflection on the single background thread. The answer is posted
 * to the activity under the action constant. Several constants share one string, so a screen that
 * sorts answers by action sees those calls as one. A wrong method name compiles but answers with
 * the failure "操作失败".
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.localdb.CommonLDBusiness;
import com.obbedor.wise.seller.localdb.IOInLDBusiness;
import com.obbedor.wise.seller.localdb.IOOutLDBusiness;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 出入库
 * Stock-in and stock-out bills (IOInLDBusiness, IOOutLDBusiness): lists, details, saving, the
 * counts put in or out against a pending bill, voiding, and the serial numbers of a bill line.
 */
public class IOBusiness extends BaseService {
	/** 出入库单详细 */
	public static final String ACT_QUERY_IO_DETAIL = "IOBusiness.QueryIODetail";
	/**
	 * ACT_QUERY_IO_IN and ACT_QUERY_IO_OUT below share this string, so answers to queryIODetail,
	 * queryIOIn and queryIOOut all arrive as "IOBusiness.QueryIODetail" and cannot be told apart
	 * by action.
	 */
	public static final String ACTION_IO_DETAIL = ACT_QUERY_IO_DETAIL;
	public static final String ACT_QUERY_DETAIL = ACT_QUERY_IO_DETAIL;
	public static final String ACTION_GET_DETAIL = ACT_QUERY_IO_DETAIL;
	public static final String ACT_QUERY_IO_IN = ACT_QUERY_IO_DETAIL;
	public static final String ACT_QUERY_IO_OUT = ACT_QUERY_IO_DETAIL;
	/**
	 * For these local calls the action string only labels the posted answer and the error log
	 * line; it does not pick what runs, the method name passed to local does.
	 */
	public static final String ACT_QUERY_IO_DETAIL_PRODUCT = "IOBusiness.QueryProductByProductIdAndIOId";
	public static final String ACTION_QUERY_IO_IN_LIST = "IOBusiness.QueryIOInList";
	public static final String ACT_QUERY_IO_OUT_LIST = "IOBusiness.QueryIOOutList";
	public static final String ACTION_ADD_IN = "IOBusiness.IOInSave";
	public static final String ACT_SAVE_IO_OUT = "IOBusiness.IOOutSave";
	/** 待出入库单的本次出入库数量 */
	public static final String ACT_SAVE_IO = "IOBusiness.SaveIOCount";
	public static final String ACT_UPDATE_IO = ACT_SAVE_IO;
	/** 作废 */
	public static final String ACT_CANCEL_IO_OUT = "IOBusiness.IOOutWriteBack";
	public static final String ACT_CANCEL_IO = ACT_CANCEL_IO_OUT;
	public static final String ACTION_INVALID_IO_IN = "IOBusiness.IOInWriteBack";
	public static final String ACTION_IO_VOID = ACTION_INVALID_IO_IN;
	public static final String ACT_CHECK_IO_STATE = "IOBusiness.CheckIOState";
	public static final String QUERY_BUSI_DETAIL_SN_LIST_ACTION = "IOBusiness.QueryIOSNSelect";

	public IOBusiness(BaseActivity activity) {
		super(activity);
	}

	/** A pending bill's lines, of either direction; tab picks the lines. */
	public void queryIODetail(String tab, String ioId) throws JSONException {
		// The in-side business serves bills of both directions here.
		local(ACT_QUERY_IO_DETAIL, new IOInLDBusiness(), "queryIODetail", Params.of("Tab", tab, "IOId", ioId));
	}

	/**
	 * This calls queryIOInDetail through queryIOIn, not queryIODetail.
	 */
	public void queryDetail(String tab, String ioId) throws JSONException {
		queryIOIn(tab, ioId);
	}

	public void queryIOIn(String tab, String ioId) throws JSONException {
		local(ACT_QUERY_IO_IN, new IOInLDBusiness(), "queryIOInDetail", Params.of("Tab", tab, "IOId", ioId));
	}

	public void queryIOOut(String tab, String ioId) throws JSONException {
		local(ACT_QUERY_IO_OUT, new IOOutLDBusiness(), "queryIOOutDetail", Params.of("Tab", tab, "IOId", ioId));
	}

	public void queryIODetailProduct(String ioId, String busiDetailId, String productId) throws JSONException {
		local(ACT_QUERY_IO_DETAIL_PRODUCT, new IOInLDBusiness(), "queryProductByProductIdAndIOId",
				Params.of("IOId", ioId, "BusiDetailId", busiDetailId, "ProductId", productId));
	}

	/**
	 * Shared by both list queries so that in and out lists send the same keys; pageNo travels as
	 * CurPage.
	 */
	private JSONObject listParams(String lastReadTime, String busiType, String branchId, String remark,
			String ioState, String writeBack, String warehouseId, String busiFilter, String createStartDate,
			String createEndDate, String busiStartDate, String busiEndDate, String createUser, String operatorUser,
			int pageNo, int pageSize) throws JSONException {
		return Params.of("LastReadTime", lastReadTime, "BusiType", busiType, "BranchId", branchId, "Remark", remark,
				"IOState", ioState, "WriteBack", writeBack, "WarehouseId", warehouseId, "BusiFilter", busiFilter,
				"CreateStartDate", createStartDate, "CreateEndDate", createEndDate, "BusiStartDate", busiStartDate,
				"BusiEndDate", busiEndDate, "CreateUser", createUser, "OperatorUser", operatorUser, "CurPage",
				pageNo, "PageSize", pageSize);
	}

	public void queryIoInList(String lastReadTime, String busiType, String branchId, String remark, String ioState,
			String writeBack, String warehouseId, String busiFilter, String createStartDate, String createEndDate,
			String busiStartDate, String busiEndDate, String createUser, String operatorUser, int pageNo,
			int pageSize) throws JSONException {
		// The answer comes as ACTION_QUERY_IO_IN_LIST, while the out list below answers as
		// ACT_QUERY_IO_OUT_LIST, so the two lists stay distinguishable.
		local(ACTION_QUERY_IO_IN_LIST, new IOInLDBusiness(), "queryIOInList", listParams(lastReadTime, busiType,
				branchId, remark, ioState, writeBack, warehouseId, busiFilter, createStartDate, createEndDate,
				busiStartDate, busiEndDate, createUser, operatorUser, pageNo, pageSize));
	}

	public void queryIOOutList(String lastReadTime, String busiType, String branchId, String remark,
			String ioState, String writeBack, String warehouseId, String busiFilter, String createStartDate,
			String createEndDate, String busiStartDate, String busiEndDate, String createUser, String operatorUser,
			int pageNo, int pageSize) throws JSONException {
		local(ACT_QUERY_IO_OUT_LIST, new IOOutLDBusiness(), "queryIOOutList", listParams(lastReadTime, busiType,
				branchId, remark, ioState, writeBack, warehouseId, busiFilter, createStartDate, createEndDate,
				busiStartDate, busiEndDate, createUser, operatorUser, pageNo, pageSize));
	}

	/** userId: the handler chosen; createUserId: the user logged in. */
	public void submitIn(String ioId, String billNo, String warehouseId, String userId, String ioDate,
			String createUserId, String branchId, String remark, List products) throws JSONException {
		// The handler goes as UserId and the logged-in user as CreateUserId. The product list
		// becomes a JSONArray, where org.json wraps each element, so maps turn into objects.
		local(ACTION_ADD_IN, new IOInLDBusiness(), "iOInSave", Params.of("IOId", ioId, "BillNo", billNo,
				"WarehouseId", warehouseId, "UserId", userId, "IODate", ioDate, "CreateUserId", createUserId,
				"BranchId", branchId, "Remark", remark, "ProductList", new JSONArray(products)));
	}

	/**
	 * Unlike submitIn, the handler travels as HandlerId and userId as UserId; the logistics fields
	 * (company, number, fee, account) exist only on the out side.
	 */
	public void saveIOOut(String ioId, String billNo, String warehouseId, String handlerId, String ioDate,
			String userId, String branchId, String remark, String companyName, String logisticsNo, String fee,
			String accountId, List products) throws JSONException {
		local(ACT_SAVE_IO_OUT, new IOOutLDBusiness(), "iOOutSave", Params.of("IOId", ioId, "BillNo", billNo,
				"WarehouseId", warehouseId, "HandlerId", handlerId, "IODate", ioDate, "UserId", userId, "BranchId",
				branchId, "Remark", remark, "CompanyName", companyName, "LogisticsNo", logisticsNo, "Fee", fee,
				"AccountId", accountId, "ProductList", new JSONArray(products)));
	}

	/** ioType: 0 in, 1 out; details: [{IODetailId, IOCount}]. */
	public void saveIOCount(String ioId, int ioType, JSONArray details) throws JSONException {
		// IOType is sent as a number, and the in-side business takes both directions. details is
		// passed as given, so each element must already carry IODetailId and IOCount.
		local(ACT_SAVE_IO, new IOInLDBusiness(), "saveIOCount", Params.of("IOId", ioId, "IOType", ioType, "Details", details));
	}

	/**
	 * Same call under another name; the answer comes as ACT_SAVE_IO, equal to ACT_UPDATE_IO.
	 */
	public void saveIO(String ioId, int ioType, JSONArray details) throws JSONException {
		saveIOCount(ioId, ioType, details);
	}

	/** Voids a done in bill: the stock goes back out and the waiting bill waits again. */
	public void cancelIOIn(String ioId) {
		// The answer comes as ACTION_INVALID_IO_IN, the same string as ACTION_IO_VOID.
		local(ACTION_INVALID_IO_IN, new IOInLDBusiness(), "iOInWriteBack", Params.of("IOId", ioId));
	}

	/**
	 * The out-side business handles the void; the answer comes as ACT_CANCEL_IO_OUT, equal to
	 * ACT_CANCEL_IO.
	 */
	public void cancelIOOut(String ioId) {
		local(ACT_CANCEL_IO_OUT, new IOOutLDBusiness(), "iOOutWriteBack", Params.of("IOId", ioId));
	}

	public void queryBusiDetailSnList(String keyword, String busiDetailId, String busiType, int pageNo, int pageSize)
			throws JSONException {
		// The serial numbers come from CommonLDBusiness, and paging goes as CurPage and PageSize,
		// as in the bill lists.
		local(QUERY_BUSI_DETAIL_SN_LIST_ACTION, new CommonLDBusiness(), "queryIOSNSelect", Params.of("Keyword",
				keyword, "BusiDetailId", busiDetailId, "BusiType", busiType, "CurPage", pageNo, "PageSize", pageSize));
	}
}
