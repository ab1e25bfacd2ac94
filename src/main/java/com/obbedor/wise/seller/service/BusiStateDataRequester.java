/*
 * Turns each report screen's query into one call on a local-database business object. A method
 * builds its parameters as key/value pairs with Params.of and picks a business class:
 * BuyLDBusiness for purchases, SaleLDBusiness for sales and employee figures, ProductLDBusiness
 * for stock, and CommonLDBusiness for profit and the business state report. It then hands local
 * the action tag, that object and the name of the business method to run. Every method makes a
 * fresh business object, so no state is kept here between calls. The buy and sale list queries
 * share one parameter builder, and the business state report takes its tag from an array indexed
 * by the report type.
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.localdb.BuyLDBusiness;
import com.obbedor.wise.seller.localdb.CommonLDBusiness;
import com.obbedor.wise.seller.localdb.ProductLDBusiness;
import com.obbedor.wise.seller.localdb.SaleLDBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报表
 * The report screens' figures, worked out on the account's database: purchases, sales, stock,
 * profit, the business state report and the employees' sales. The screens compare the answers'
 * actions with these literal names.
 */
public class BusiStateDataRequester extends BaseService {
	/**
	 * Each action constant is the tag an answer carries, and the screens compare it literally, so
	 * a changed string stops the matching screen from recognising its answer.
	 */
	private static final String ACT_BUY_REPORT = "ACT_ProductBuyReport";
	private static final String ACT_BUY_REPORT_LIST = "ACT_queryBuyReportListData";
	/** The two buy-detail screens compare the name with its leading space. */
	private static final String ACT_BUY_DETAIL_REPORT = " ACT_ProductBuyDetailReport";
	private static final String ACT_SALE_REPORT = "ACT_ProductSaleReport";
	private static final String ACT_SALE_LIST_REPORT = "ACT_ProductSaleListReport";
	private static final String ACT_SALE_DETAIL_REPORT = "ACT_ProductSaleDetailReport";
	private static final String ACT_SALE_CHART_REPORT = "ACT_ProductSaleChartReport";
	private static final String ACT_EMPLOYEE_REPORT = "ACT_queryEmployeePerformanceReportData";
	private static final String ACT_EMPLOYEE_DETAIL = "ACT_EmployeePerformanceDetailReport";
	private static final String ACT_INVENTORY_DETAIL = "ACT_InventoryDetail";
	private static final String ACT_STOCK_STATE = "ACT_queryStockStateData";
	private static final String ACT_PROFIT_REPORT = "ACT_queryProfitReportData";
	/** 经营状况报告：reportType 1销售 2利润 4资金 5客户销售 6员工销售 7汇总 */
	private static final String[] ACT_BUSI_STATE = { "", "ACT_queryBusiStateSaleData",
			"ACT_queryBusiStateProfitData", "", "ACT_queryBusiStateMoneyData", "ACT_queryBusiStateClientSaleData",
			"ACT_queryBusiStateEmployeeSaleData", "ACT_queryBusiStateTotalData" };

	/**
	 * The activity goes to BaseService, which holds it for the calls below.
	 */
	public BusiStateDataRequester(BaseActivity activity) {
		super(activity);
	}

	// ---------------------------------------------------------------- 进货

	/** 进货报表 */
	public void request(String startDate, String endDate, String sobId, String branchId, String warehouseId)
			throws JSONException {
		// Shares its name with the six-String sale trend request below, and Java tells the two
		// apart only by argument count, so adding or dropping an argument at a call site can
		// switch which report is asked for.
		local(ACT_BUY_REPORT, new BuyLDBusiness(), "queryProductBuyReport", Params.of("StartDate", startDate,
				"EndDate", endDate, "SOBId", sobId, "BranchId", branchId, "WarehouseId", warehouseId));
	}

	/** reportType 0: by supplier class, else by product class. */
	public void queryBuyReportList(String classId, String branchId, String warehouseId, String startDate,
			String endDate, String keyword, int pageNo, int pageSize, String sobId, String reportType)
			throws JSONException {
		// reportType reaches BuyLDBusiness as ReportType through listParams; for example "0" asks
		// for the list grouped by supplier class.
		local(ACT_BUY_REPORT_LIST, new BuyLDBusiness(), "queryBuyReportListData", listParams(classId, branchId,
				warehouseId, startDate, endDate, keyword, pageNo, pageSize, sobId, reportType));
	}

	/**
	 * Shared by the buy and sale list queries, so both send the same ten keys, and a key renamed
	 * here changes both business calls.
	 */
	private JSONObject listParams(String classId, String branchId, String warehouseId, String startDate,
			String endDate, String keyword, int pageNo, int pageSize, String sobId, String reportType) {
		// pageNo and pageSize go in as ints under CurPage and PageSize, and the last argument
		// lands under ReportType whether the caller named it reportType or tabType.
		return Params.of("ClassId", classId, "BranchId", branchId, "WarehouseId", warehouseId, "StartDate",
				startDate, "EndDate", endDate, "Keyword", keyword, "CurPage", pageNo, "PageSize", pageSize, "SOBId",
				sobId, "ReportType", reportType);
	}

	/** detailType 0: a supplier's purchases, 1: a product's purchases. */
	public void queryBuyDetailReport(String branchId, String classId, String warehouseId, String productId,
			String supplierId, int pageNo, int pageSize, String startDate, String endDate, String sobId,
			String detailType) throws JSONException {
		// ProductId and SupplierId are both sent on every call, and DetailType tells the business
		// method which of the two the list follows.
		local(ACT_BUY_DETAIL_REPORT, new BuyLDBusiness(), "queryProductBuyDetailReport", Params.of("BranchId",
				branchId, "ClassId", classId, "WarehouseId", warehouseId, "ProductId", productId, "SupplierId",
				supplierId, "CurPage", pageNo, "PageSize", pageSize, "StartDate", startDate, "EndDate", endDate,
				"SOBId", sobId, "DetailType", detailType));
	}

	public void queryProductBuyDetail(String branchId, String classId, String warehouseId, String productId,
			String supplierId, int pageNo, int pageSize, String startDate, String endDate, String sobId,
			String detailType) throws JSONException {
		// Runs the same query under the same tag as queryBuyDetailReport, so answers from either
		// method are handled alike.
		queryBuyDetailReport(branchId, classId, warehouseId, productId, supplierId, pageNo, pageSize, startDate,
				endDate, sobId, detailType);
	}

	// ---------------------------------------------------------------- 销售

	public void requestSaleReport(String startDate, String endDate, String branchId, String sobId,
			String warehouseId) throws JSONException {
		// The argument order here is branchId then sobId, the reverse of the buy report request;
		// only the keys in Params.of fix what each value means.
		local(ACT_SALE_REPORT, new SaleLDBusiness(), "queryProductSaleReport", Params.of("StartDate", startDate,
				"EndDate", endDate, "BranchId", branchId, "SOBId", sobId, "WarehouseId", warehouseId));
	}

	/** tabType 0: by product class, else by client class. */
	public void querySaleReportList(String classId, String branchId, String warehouseId, String startDate,
			String endDate, String keyword, int pageNo, int pageSize, String sobId, String tabType)
			throws JSONException {
		// tabType is passed where listParams expects reportType, so SaleLDBusiness receives it as
		// ReportType.
		local(ACT_SALE_LIST_REPORT, new SaleLDBusiness(), "queryProductSaleListReport", listParams(classId,
				branchId, warehouseId, startDate, endDate, keyword, pageNo, pageSize, sobId, tabType));
	}

	/** detailType 0: a product's sales, 1: a client's purchases. */
	public void requestDetail(String keyword, String branchId, String warehouseId, String productId,
			String clientId, int pageNo, int pageSize, String startDate, String endDate, String sobId,
			String detailType) throws JSONException {
		// Unlike the buy detail, this sends Keyword and ClientId and no ClassId, and ProductId and
		// ClientId both go along whatever detailType is.
		local(ACT_SALE_DETAIL_REPORT, new SaleLDBusiness(), "queryProductSaleDetailReport", Params.of("Keyword",
				keyword, "BranchId", branchId, "WarehouseId", warehouseId, "ProductId", productId, "ClientId",
				clientId, "CurPage", pageNo, "PageSize", pageSize, "StartDate", startDate, "EndDate", endDate,
				"SOBId", sobId, "DetailType", detailType));
	}

	/** 商品销售走势 */
	public void request(String productId, String startDate, String endDate, String warehouseId, String branchId,
			String sobId) throws JSONException {
		// The sale trend for one product over the date range; only its sixth String parameter
		// separates it from the buy report request of the same name.
		local(ACT_SALE_CHART_REPORT, new SaleLDBusiness(), "queryProductSaleChartReport", Params.of("ProductId",
				productId, "StartDate", startDate, "EndDate", endDate, "WarehouseId", warehouseId, "BranchId",
				branchId, "SOBId", sobId));
	}

	// ---------------------------------------------------------------- 员工业绩

	public void queryEmployeeSaleReport(String startDate, String endDate, String keyword, String branchId,
			int pageNo, int pageSize, String sobId) throws JSONException {
		// Employee figures are worked out by SaleLDBusiness rather than a separate business class,
		// and they are paged by CurPage and PageSize.
		local(ACT_EMPLOYEE_REPORT, new SaleLDBusiness(), "queryEmployeePerformanceReportData", Params.of(
				"StartDate", startDate, "EndDate", endDate, "Keyword", keyword, "BranchId", branchId, "CurPage",
				pageNo, "PageSize", pageSize, "SOBId", sobId));
	}

	public void queryEmployeeSaleDetail(String startDate, String endDate, String keyword, String employeeId,
			String branchId, int pageNo, int pageSize, String sobId) throws JSONException {
		// Adds EmployeeId to narrow the result to one employee; the other keys are the same ones
		// queryEmployeeSaleReport sends.
		local(ACT_EMPLOYEE_DETAIL, new SaleLDBusiness(), "queryEmployeePerformanceDetailReport", Params.of(
				"StartDate", startDate, "EndDate", endDate, "Keyword", keyword, "EmployeeId", employeeId,
				"BranchId", branchId, "CurPage", pageNo, "PageSize", pageSize, "SOBId", sobId));
	}

	// ---------------------------------------------------------------- 库存

	public void queryInventoryDetail(int pageNo, int pageSize, String startDate, String endDate, String productId,
			String keyword, String branchId, String sobId, String warehouseId) throws JSONException {
		// Stock movements for one product, read by ProductLDBusiness; note that pageNo comes first
		// in this signature.
		local(ACT_INVENTORY_DETAIL, new ProductLDBusiness(), "queryInventoryDetail", Params.of("CurPage", pageNo,
				"PageSize", pageSize, "StartDate", startDate, "EndDate", endDate, "ProductId", productId, "Keyword",
				keyword, "BranchId", branchId, "SOBId", sobId, "WarehouseId", warehouseId));
	}

	public void queryStockStateData(String classId, String keyword, String startDate, String endDate, int pageNo,
			int pageSize, String branchId, String warehouseId, String sobId) throws JSONException {
		// The stock state list is filtered by ClassId and Keyword and is also served by
		// ProductLDBusiness.
		local(ACT_STOCK_STATE, new ProductLDBusiness(), "queryStockStateData", Params.of("ClassId", classId,
				"Keyword", keyword, "StartDate", startDate, "EndDate", endDate, "CurPage", pageNo, "PageSize",
				pageSize, "BranchId", branchId, "WarehouseId", warehouseId, "SOBId", sobId));
	}

	// ---------------------------------------------------------------- 利润与经营状况

	public void queryProfitReportData(String branchId, String startDate, String endDate, String sobId)
			throws JSONException {
		// Sends no paging keys, only the branch, the date range and SOBId.
		local(ACT_PROFIT_REPORT, new CommonLDBusiness(), "queryProfitReportData",
				Params.of("BranchId", branchId, "StartDate", startDate, "EndDate", endDate, "SOBId", sobId));
	}

	/**
	 * reportType does two jobs: it indexes ACT_BUSI_STATE to choose the tag, and it is sent as
	 * ReportType to the single business method queryBusiStateData.
	 */
	public void queryReportData(String branchId, String startDate, String endDate, String sobId, int reportType)
			throws JSONException {
		// For example, reportType 4 gives the tag ACT_queryBusiStateMoneyData and sends ReportType
		// 4. A value below 0 or above 7 throws ArrayIndexOutOfBoundsException before the business
		// object is made, because arguments are evaluated left to right.
		local(ACT_BUSI_STATE[reportType], new CommonLDBusiness(), "queryBusiStateData", Params.of("BranchId",
				branchId, "StartDate", startDate, "EndDate", endDate, "SOBId", sobId, "ReportType", reportType));
	}
}
