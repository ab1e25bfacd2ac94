/*
 * Shows a sales summary panel. The one-argument constructor inflates the sale_chart layout and
 * keeps its date chart. setData then reads the count, profit and amount fields from a JSON object
 * into two amount views and a text view. The profit figure appears only when the profit permission
 * is held.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.views.AmtView;
import com.obbedor.wise.seller.views.ReportDateChart;

import org.json.JSONObject;

public class SaleChart extends RelativeLayout{

	private Context context = null;
	private ReportDateChart reportDateChart = null;
	public SaleChart(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
	}
	
	public SaleChart(Context context) {
		super(context);
		this.context = context;
		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.sale_chart, this,true);
		
		// The date chart found here is what getReportDateChart returns to callers.
		reportDateChart = (ReportDateChart)findViewById(R.id.report_date);
	}
	
	public ReportDateChart getReportDateChart() {
		return reportDateChart;
	}

	public void setData(JSONObject data)
	{
		findViewById(R.id.sale_chart_ll).setVisibility(View.VISIBLE);
		
		String saleCount = PermissionUtil.getJsonString(data, "SaleCount");
		String saleProfitAmt = PermissionUtil.getJsonString(data, "SaleProfitAmt");
		// The sale amount goes to its view as read, while the count and profit are formatted
		// first.
		String saleAmt = PermissionUtil.getJsonString(data, "SaleAmt");
		
		saleCount = StringUtils.formatCount(saleCount);
		saleProfitAmt = StringUtils.formatAmount(saleProfitAmt);
		
		AmtView amts = (AmtView)findViewById(R.id.sale_amt);
		amts.setAmount(saleAmt,context.getResources().getColor(R.color.white));
		amts = (AmtView)findViewById(R.id.sale_profit);
		// Without the profit permission, a dash replaces the value and the decimal part is hidden.
		if(PermissionUtil.hasPermission(PermissionUtil.PROFIT_PERMISSION))
		{
			amts.setAmount(saleProfitAmt,context.getResources().getColor(R.color.white));
		}
		else
		{
			amts.setAmount("-",context.getResources().getColor(R.color.white));
			amts.hideDecimal();
		}
		((TextView) findViewById(R.id.sale_count)).setText(saleCount);
	}
}
