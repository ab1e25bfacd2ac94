/*
 * Turns each sale-order request of a screen into one call of local, naming the action, a fresh
 * SaleOrderLDBusiness, the name of the business method as a string, and the parameters as
 * key-value pairs. No state is kept between calls, so what comes back depends only on what local
 * does with the action. querySaleOrder and queryUserWarehousePerm only forward to their twins and
 * send the same action.
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.localdb.SaleOrderLDBusiness;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 销售订单
 * Sale orders on the account's database (SaleOrderLDBusiness). The screens compare the answers'
 * actions with these literal names.
 */
public class SaleOrderService extends BaseService {
	/**
	 * The business method names passed beside these actions are plain strings, so the compiler
	 * does not check them against SaleOrderLDBusiness.
	 */
	private static final String ACT_QUERY_LIST = "ACT_SaleOrder_QuerySaleOrderList";
	private static final String ACT_QUERY_BY_ID = "ACT_SaleOrder_QuerySaleOrderById";
	private static final String ACT_RELATE_SALE = "ACT__SaleOrder_queryRelateSaleDetail";
	private static final String ACT_AUDIT_STATE = "ACT__SaleOrder_SetSaleAuditState";
	private static final String ACT_PRODUCT_DETAIL = "ACT_SaleOrder_querySaleOrderProductDetail";
	private static final String ACT_SAVE = "ACT__SaleOrder_SaveSaleOrder";
	private static final String ACT_WAREHOUSE_PERM = "ACT_SaleOder_isUserHasWarehousePerm";

	public SaleOrderService(BaseActivity activity) {
		super(activity);
	}

	public void queryOrders(String billStatus, String auditState, String clientId, String branchId, String queryType,
			String remark, String isOrder, String writeBack, String keyword, String createStartDate,
			String createEndDate, String saleStartDate, String saleEndDate, String operatorUser, String reference,
			String outOfStock, int pageNo, int pageSize) throws JSONException {
		// The page number goes under the key CurPage, beside PageSize, both as ints; all other
		// filters are passed as the strings given.
		local(ACT_QUERY_LIST, new SaleOrderLDBusiness(), "querySaleOrderList", Params.of("BillStatus", billStatus,
				"AuditState", auditState, "ClientId", clientId, "BranchId", branchId, "QueryType", queryType,
				"Remark", remark, "IsOrder", isOrder, "WriteBack", writeBack, "Keyword", keyword, "CreateStartDate",
				createStartDate, "CreateEndDate", createEndDate, "SaleStartDate", saleStartDate, "SaleEndDate",
				saleEndDate, "OperatorUser", operatorUser, "Reference", reference, "OutOfStock", outOfStock, "CurPage",
				pageNo, "PageSize", pageSize));
	}

	/** isPrint "1": for printing. */
	public void querySaleOrderById(String saleId, String saleNo, String isPrint) throws JSONException {
		local(ACT_QUERY_BY_ID, new SaleOrderLDBusiness(), "querySaleOrderById",
				Params.of("SaleId", saleId, "SaleNo", saleNo, "IsPrint", isPrint));
	}

	/**
	 * Same request as querySaleOrderById, so its answer carries ACT_QUERY_BY_ID too.
	 */
	public void querySaleOrder(String saleId, String saleNo, String isPrint) throws JSONException {
		querySaleOrderById(saleId, saleNo, isPrint);
	}

	public void queryRelateSaleDetail(String saleId) throws JSONException {
		local(ACT_RELATE_SALE, new SaleOrderLDBusiness(), "queryRelateSaleDetail", Params.of("SaleId", saleId));
	}

	public void setAuditState(String saleId, String auditState, String saleNo) {
		local(ACT_AUDIT_STATE, new SaleOrderLDBusiness(), "setSaleAuditState",
				Params.of("SaleId", saleId, "AuditState", auditState, "SaleNo", saleNo));
	}

	/**
	 * A product line is picked by the sale id, the product id and the business detail id together.
	 */
	public void queryProductDetail(String saleId, String productId, String busiDetailId) throws JSONException {
		local(ACT_PRODUCT_DETAIL, new SaleOrderLDBusiness(), "querySaleOrderProductDetail",
				Params.of("SaleId", saleId, "ProductId", productId, "BusiDetailId", busiDetailId));
	}

	public void saveSaleOrder(String branchId, String saleId, String saleOrderState, String rateAmt,
			String isOpenTaxRate, String billNo, String clientId, String saleDate, String saleAmt, String discountAmt,
			String discountType, String remark, String saleUserId, boolean isRetailSale, boolean isDiscountByRate,
			String rateValue, String feeAmt, String shouldPayAmt, List products, String sendDate,
			String isSyncToClient, String linkMan, String linkTel, String address) throws JSONException {
		// The product list is wrapped in a JSONArray before it is sent; isRetailSale and
		// isDiscountByRate go as booleans, while the amounts, rate and state stay strings as
		// given.
		local(ACT_SAVE, new SaleOrderLDBusiness(), "saveSaleOrder", Params.of("BranchId", branchId, "SaleId", saleId,
				"SaleOrderState", saleOrderState, "RateAmt", rateAmt, "IsOpenTaxRate", isOpenTaxRate, "BillNo",
				billNo, "ClientId", clientId, "SaleDate", saleDate, "SaleAmt", saleAmt, "DiscountAmt", discountAmt,
				"DiscountType", discountType, "Remark", remark, "SaleUserId", saleUserId, "IsRetailSale",
				isRetailSale, "IsDiscountByRate", isDiscountByRate, "RateValue", rateValue, "FeeAmt", feeAmt,
				"ShouldPayAmt", shouldPayAmt, "ProductList", new JSONArray(products), "SendDate", sendDate,
				"IsSyncToClient", isSyncToClient, "LinkMan", linkMan, "LinkTel", linkTel, "Address", address));
	}

	/** 用户是否有仓库权限 */
	public void checkUserWarehousePerm(String userId, String warehouseId) throws JSONException {
		local(ACT_WAREHOUSE_PERM, new SaleOrderLDBusiness(), "isUserHasWarehousePerm",
				Params.of("UserId", userId, "WarehouseId", warehouseId));
	}

	/**
	 * Same action as checkUserWarehousePerm, so the two are interchangeable.
	 */
	public void queryUserWarehousePerm(String userId, String warehouseId) throws JSONException {
		checkUserWarehousePerm(userId, warehouseId);
	}

	/** 作废销售订单 */
	public void writeBackSaleOrder(String saleId) throws JSONException {
		// This action name is written inline, not as a constant, so a screen matching its answer
		// must use this exact string.
		local("ACT_SaleOrder_WriteBackSaleOrder", new SaleOrderLDBusiness(), "writeBackSaleOrder", Params.of("SaleId", saleId));
	}
}
