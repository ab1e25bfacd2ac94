package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 员工业绩明细：an employee's sale and return bills grouped under their day; each shows the bill and its
 * number, the client, the amount and the count. The keys are the columns of
 * queryEmployeePerformanceDetailReport's BillList.
 */
public class EmployeeSaleDetailAdapter extends ReportRowAdapter {
	/** The day the rows are grouped by. */
	public static final String BILL_LIST = "BillDate";
	public static final String ID = "BillId";
	public static final String SALE_NO = "BillNo";
	/** 0 销售单, 1 销售退货单 */
	public static final String SALE_TYPE = "BillType";
	public static final String WRITE_BACK = "WriteBack";
	public static final String CLIENT_NAME = "ClientName";
	public static final String AMOUNT = "Amt";
	public static final String COUNT = "Count";
	public static final String UNIT_NAME = "UnitName";

	public EmployeeSaleDetailAdapter(Context context, List rows) {
		super(context, rows);
	}

	@Override
	String header(Map row) {
		return value(row, BILL_LIST);
	}

	@Override
	String[] texts(Map row) {
		return new String[] { ("0".equals(value(row, SALE_TYPE)) ? "销售单 " : "销售退货单 ") + value(row, SALE_NO),
				value(row, CLIENT_NAME), StringUtils.formatAmount(value(row, AMOUNT)),
				"数量：" + StringUtils.formatCount(value(row, COUNT)) + value(row, UNIT_NAME) };
	}
}
