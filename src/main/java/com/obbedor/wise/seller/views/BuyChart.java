/*
 * Shows a purchase summary from buy_chart. setData reads BuyTotalCount and BuyAmt from JSON,
 * formats them, and shows the amount through an AmtView in white and the count as plain text. The
 * embedded ReportDateChart is exposed through getReportDateChart.
 */
package com.obbedor.wise.seller.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

import org.json.JSONObject;

public class BuyChart extends RelativeLayout {
	
	private Context context = null;
    private ReportDateChart reportDateChart = null;
	
	public BuyChart(Context context) {
		this(context, null);
	}
	
	/**
	 * Inflates buy_chart and looks up reportDateChart, for both constructors.
	 */
	public BuyChart(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.buy_chart, this,true);
		reportDateChart = (ReportDateChart)findViewById(R.id.report_date);
	}
	
	public ReportDateChart getReportDateChart(){
		return reportDateChart;
	}
	
	public void setData(JSONObject json){
		// The container is made visible on each call, so the section appears once data arrives.
		findViewById(R.id.buy_chart_ll).setVisibility(View.VISIBLE);
        String buy_count = PermissionUtil.getJsonValue(json,"BuyTotalCount");
        buy_count = StringUtils.formatCount(buy_count);

        String buy_amt_str = PermissionUtil.getJsonValue(json, "BuyAmt");
        // The formatAmount output goes to AmtView.setAmount, which splits it at the first point
        // into integer and decimal parts.
        buy_amt_str = StringUtils.formatAmount(buy_amt_str);

        int textColor = context.getResources().getColor(R.color.white);
        ((AmtView)findViewById(R.id.buy_amt)).setAmount(buy_amt_str, textColor);
        ((TextView)findViewById(R.id.buy_count)).setText(buy_count);
	}
}
