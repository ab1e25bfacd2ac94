package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 业绩报表的员工列表：each employee's name, branch (when all branches are listed), sale amount, its share of
 * the total (when shown) and the count sold. The keys are the columns of queryEmployeePerformanceReportData's
 * StaffList.
 */
public class EmployeeSaleListAdapter extends ReportRowAdapter {
	public static final String USER_ID = "UserId";
	public static final String EMPLOYEE_NAME = "EmployeeName";
	public static final String BRANCH_NAME = "BranchName";
	public static final String SALE_AMT = "SaleAmt";
	public static final String SALE_COUNT = "SaleCount";
	public static final String PERCENT = "Percent";

	private boolean showPercent;
	private boolean showBranch;

	public EmployeeSaleListAdapter(Context context, List rows, boolean showPercent, boolean showBranch) {
		super(context, rows);
		this.showPercent = showPercent;
		this.showBranch = showBranch;
	}

	@Override
	String[] texts(Map row) {
		String note = "销售数量：" + StringUtils.formatCount(value(row, SALE_COUNT));
		if (showPercent)
			note += "  占比：" + value(row, PERCENT) + "%";
		return new String[] { value(row, EMPLOYEE_NAME), showBranch ? value(row, BRANCH_NAME) : "",
				StringUtils.formatAmount(value(row, SALE_AMT)), note };
	}
}
