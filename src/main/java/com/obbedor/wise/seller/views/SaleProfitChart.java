/*
 * Shows income, expense and profit totals and a two-circle comparison of income against expense.
 * setData fills three AmtView amounts, or a dash in each when PermissionUtil.VIEW_PROFIT is not
 * granted, then chooses which of the charts, no_data and no_permission views is visible. With
 * permission and both totals above zero, the larger total is drawn as the first circle and the
 * smaller as a second circle scaled by their ratio; equal totals show a single circle.
 * reportDateChart is looked up from the inflated layout and handed out through its getter.
 */
package com.obbedor.wise.seller.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

import org.json.JSONObject;

public class SaleProfitChart extends RelativeLayout {
    /**
     * Found in the inflated layout by both constructors; callers reach it only through
     * getReportDateChart.
     */
    private ReportDateChart reportDateChart = null;
    private Context context = null;

    public SaleProfitChart(Context activity) {
        super(activity);
        this.context = activity;
        LayoutInflater.from(activity).inflate(R.layout.sale_profit_chart, this, true);
        reportDateChart = (ReportDateChart) findViewById(R.id.report_date);
    }

    public SaleProfitChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.sale_profit_chart, this, true);
        reportDateChart = (ReportDateChart) findViewById(R.id.report_date);
    }

    /**
     * @return the reportDateChart
     */
    public ReportDateChart getReportDateChart() {
        return reportDateChart;
    }

    /**
     * data must be non-null, since data.has is called on it, and InAmt and OutAmt must parse as
     * floats, otherwise Float.parseFloat throws NumberFormatException.
     */
    public void setData(JSONObject data) {
    	findViewById(R.id.profit_chart_ll).setVisibility(View.VISIBLE);
    	String inCome = PermissionUtil.getJsonString(data, "InAmt");
    	String outCome = PermissionUtil.getJsonString(data, "OutAmt");
    	String saleProfit = "";
    	// AccountAmt takes precedence over ProfitAmt when both keys exist; with neither key the
    	// profit stays an empty string.
    	if(data.has("AccountAmt"))
			saleProfit = PermissionUtil.getJsonString(data, "AccountAmt");
		else if(data.has("ProfitAmt"))
				saleProfit = PermissionUtil.getJsonString(data, "ProfitAmt");
    	
    	// The currency-formatted strings feed the circle labels, while the raw strings are parsed
    	// below for the size comparison.
    	String incomeText = StringUtils.formatCurrency(inCome) ;
    	String outcomeText = StringUtils.formatCurrency(outCome);
    	float inComeF = Float.parseFloat(inCome);
    	float outComeF = Float.parseFloat(outCome);
    	
    	AmtView textAmt_profit = (AmtView)findViewById(R.id.sale_profit);
        AmtView textAmt_cost = (AmtView)findViewById(R.id.account1_amt);
        AmtView textAmt_normal = (AmtView)findViewById(R.id.account2_amt);
        if(PermissionUtil.hasPermission(PermissionUtil.VIEW_PROFIT)){
            // All three amounts pass through formatAmount and share the text_color_two color.
            textAmt_profit.setAmount(StringUtils.formatAmount(saleProfit), context.getResources().getColor(R.color.text_color_two));
            textAmt_cost.setAmount(StringUtils.formatAmount(inCome), context.getResources().getColor(R.color.text_color_two));
            textAmt_normal.setAmount(StringUtils.formatAmount(outCome), context.getResources().getColor(R.color.text_color_two));
        } else {
            // Without permission every amount becomes a dash with its decimal part hidden; the
            // profit dash carries a leading space.
            textAmt_profit.setAmount(" -", context.getResources().getColor(R.color.text_color_two));
            textAmt_profit.hideDecimal();
            textAmt_cost.setAmount("-", context.getResources().getColor(R.color.text_color_two));
            textAmt_cost.hideDecimal();
            textAmt_normal.setAmount("-", context.getResources().getColor(R.color.text_color_two));
            textAmt_normal.hideDecimal();
        }
    	
        //无销售权限则不显示图表
        if(!PermissionUtil.hasPermission(PermissionUtil.VIEW_PROFIT)) {
        	// The permission check comes before the zero check, so a user without permission sees
        	// no_permission even when the totals are zero.
        	findViewById(R.id.charts).setVisibility(View.GONE);
        	findViewById(R.id.no_data).setVisibility(View.GONE);
        	findViewById(R.id.no_permission).setVisibility(View.VISIBLE);
        } else {
        	//收入或支出小等于0时，不显示图表
        	if((inComeF <= 0) || (outComeF <= 0)) {
	    		findViewById(R.id.charts).setVisibility(View.GONE);
        		findViewById(R.id.no_data).setVisibility(View.VISIBLE);
        		findViewById(R.id.no_permission).setVisibility(View.GONE);
	    	} else {
	        	// Reached only with permission and both totals above zero, so exactly one of the
	        	// three branches below runs.
	        	findViewById(R.id.charts).setVisibility(View.VISIBLE);
        		findViewById(R.id.no_data).setVisibility(View.GONE);
        		findViewById(R.id.no_permission).setVisibility(View.GONE);
        		
        		//收入>支出
        		if(inComeF > outComeF) {
        			((TextView)(findViewById(R.id.income_outcome_text1))).setText("收入" + incomeText);
        			((TextView)(findViewById(R.id.income_outcome_text2))).setText("支出" + outcomeText);
        			((ImageView)(findViewById(R.id.income_outcome_image1))).setBackgroundResource(R.drawable.cyan_circle);
        			ImageView img = ((ImageView)(findViewById(R.id.income_outcome_image2)));
        			img.setBackgroundResource(R.drawable.light_cyan_circle);
        			img.setVisibility(View.VISIBLE);
        			RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)img.getLayoutParams();
        			// Example: income 200 and expense 50 give a ratio of 0.25, so the expense
        			// circle is 75 by 75; income 1000 and expense 10 give 0.01, raised to the 0.08
        			// floor, so 24 by 24.
        			double ratio = outComeF/inComeF;
        			if (ratio < 0.08)
        				ratio = 0.08;
        			// The full-size reference is 300 in layout-parameter units, and the (int) cast
        			// truncates, so 0.26 gives 78.
        			l.height =  (int)(ratio * 300) ;
        			l.width =  (int)(ratio * 300);
        			img.setLayoutParams(l);
        			if(outComeF <= 0){
        				findViewById(R.id.income_outcome_rl).setVisibility(View.GONE);
        				findViewById(R.id.income_outcome_ll).setVisibility(View.GONE);
        			}
        			else{
        				findViewById(R.id.income_outcome_rl).setVisibility(View.VISIBLE);
        				findViewById(R.id.income_outcome_ll).setVisibility(View.VISIBLE);
        			}
        			
        			if(PermissionUtil.hasPermission(PermissionUtil.VIEW_PROFIT)){
        				findViewById(R.id.chart_1).setVisibility(View.VISIBLE);
        			}
        			else{
        				findViewById(R.id.chart_1).setVisibility(View.GONE);
        			}
        			
        		} else if(inComeF == outComeF) {
        			// Equal totals, such as 500 and 500, draw only the first circle with the
        			// income label; the second circle and both income_outcome rows are hidden.
        			ImageView img = ((ImageView)(findViewById(R.id.income_outcome_image1)));
        			img.setBackgroundResource(R.drawable.cyan_circle);
        			((ImageView)(findViewById(R.id.income_outcome_image2))).setVisibility(View.GONE);;
        			TextView tv = ((TextView)(findViewById(R.id.income_outcome_text1)));
        			if(PermissionUtil.hasPermission(PermissionUtil.VIEW_PROFIT))
        				tv.setText("收入" + incomeText);
        			else
        				tv.setText("支出" + outcomeText);
        			findViewById(R.id.income_outcome_rl).setVisibility(View.GONE);
        			findViewById(R.id.income_outcome_ll).setVisibility(View.GONE);
        			
        		} else if(inComeF < outComeF) {
	            	((TextView)(findViewById(R.id.income_outcome_text1))).setText("支出" + outcomeText);
	    			((TextView)(findViewById(R.id.income_outcome_text2))).setText("收入" + incomeText);
	    			((ImageView)(findViewById(R.id.income_outcome_image1))).setBackgroundResource(R.drawable.light_cyan_circle);
	    			ImageView img = ((ImageView)(findViewById(R.id.income_outcome_image2)));
	    			img.setBackgroundResource(R.drawable.cyan_circle);
	    			img.setVisibility(View.VISIBLE);
	    			RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)img.getLayoutParams();
	    			// Example: income 30 and expense 120 give a ratio of 0.25, so the income
	    			// circle is 75 by 75, while the first circle stands for the expense.
	    			double ratio = inComeF/outComeF;
	    			if (ratio < 0.08) 
	    				ratio = 0.08;
	    			l.height =  (int)(ratio * 300) ;
	    			l.width =  (int)(ratio * 300);
	    			img.setLayoutParams(l);
	    			if(inComeF > 0 && PermissionUtil.hasPermission(PermissionUtil.VIEW_PROFIT)){
	    				findViewById(R.id.income_outcome_rl).setVisibility(View.VISIBLE);
	    				findViewById(R.id.income_outcome_ll).setVisibility(View.VISIBLE);
	    			}
	    			else{
	    				findViewById(R.id.income_outcome_rl).setVisibility(View.GONE);
	    				findViewById(R.id.income_outcome_ll).setVisibility(View.GONE);
	    			}
	    			
	    			// chart_1 is shown in this branch without a further check, since permission
	    			// was already required to get here.
	    			findViewById(R.id.chart_1).setVisibility(View.VISIBLE);
	    			
	            }
    		}
        }
        
    }
}
