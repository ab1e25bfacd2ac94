/*
 * Renders the top employees' sales as a six-bar chart plus amount, profit and count totals,
 * inflated from employee_sale_chart. renderChart calls bindData, which toggles the chart and
 * no-data views and copies TotalData into the saleAmt, saleProfit and saleCount fields. bindData
 * also builds employeeNames, barData and startAtZero from TopList, then fills the total texts.
 * renderChart styles the BarChart and attaches barData only when bindData reports data. The fields
 * keep their values between calls, so a missing TotalData leaves the previous totals on screen.
 */
package com.obbedor.wise.seller.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeSaleChart extends RelativeLayout {
    private Context context = null;

    private ArrayList employeeNames = null;
    private BarData barData = null;
    private boolean startAtZero = false;

    /**
     * These defaults are shown when no TotalData has been read yet; the count starts at "0".
     */
    String saleAmt = "";
    String saleProfit = "";
    String saleCount = "0";

    private Typeface typeface;
	
	public EmployeeSaleChart(Context context) {
		super(context);
		this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");
		LayoutInflater.from(context).inflate(R.layout.employee_sale_chart, this,true);
	}
	
	public EmployeeSaleChart(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");
		LayoutInflater.from(context).inflate(R.layout.employee_sale_chart, this,true);
	}
	
	public void renderChart(JSONObject data){
		// A null object yields false: the no-data view appears and the chart is left unstyled.
		boolean hasData = bindData(data);
		if(hasData){
			 // // BarChart Configuration
            BarChart mChart = ((BarChart)findViewById(R.id.bar_chart));
            mChart.setGridBackgroundPaintColor(context.getResources().getColor(R.color.no_color));
            mChart.setBackgroundColor(context.getResources().getColor(R.color.title_bg));
            mChart.setDrawYValues(false);
            mChart.setDescription("");
            mChart.setRoundedCornerSize(6);//bar corner round size
            mChart.setDrawVerticalGrid(false);//true/false bar vertical grid line
            mChart.setHighlightEnabled(false);
            if(startAtZero){
            	mChart.setStartAtZero(true);
            }else{
            	mChart.setStartAtZero(false);
            }

            mChart.setBorderColor(context.getResources().getColor(R.color.text_color_four));
            mChart.setDrawBorder(true);
            mChart.animateX(1000);
            mChart.setDrawBarShadow(false);
            mChart.setDrawLegend(false);
            mChart.setDrawXLabels(true);
            mChart.setGridColor(context.getResources().getColor(R.color.text_color_four));


            // barData can come from an earlier call if TopList was missing or failed to parse this
            // time.
            mChart.setData(barData);

            {   // // X-Axis Style
                XLabels xl = mChart.getXLabels();
                xl.setCenterXLabelText(true);
                xl.setTextColor(context.getResources().getColor(R.color.report_state_nametext));
                xl.setPosition(XLabels.XLabelPosition.BOTTOM);
                xl.setTypeface(typeface);
            }
            
            {   // // Y-Axis Style
                YLabels yl = mChart.getYLabels();
                yl.setTypeface(typeface);
                yl.setLabelCount(5);
                yl.setTextColor(context.getResources().getColor(R.color.report_state_nametext));
                yl.setSeparateThousands(false);
            }
		}
	}
	
	/**
	 * Returns true for any non-null json, even one with no TopList; the totals are written to the
	 * text views in both branches.
	 */
	public boolean bindData(JSONObject json){
		boolean hasData = false;
		employeeNames = new ArrayList<String>();
        if(json != null){
        	hasData = true;
        	findViewById(R.id.bar_chart).setVisibility(View.VISIBLE);
			findViewById(R.id.no_data).setVisibility(View.GONE);
        	
			try {
				// A missing TotalData throws here and is only logged; the fields keep their
				// previous values and TopList is still read.
				JSONObject totalDatJson = json.getJSONObject("TotalData");
				saleAmt = PermissionUtil.getJsonValue(totalDatJson, "SaleAmt");
				saleProfit = PermissionUtil.getJsonValue(totalDatJson, "SaleProfit");
				saleCount = PermissionUtil.getJsonValue(totalDatJson, "SaleCount");
				saleCount = StringUtils.formatCount(saleCount);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
        	if(json.has("TopList"))
			try {
				String topListStr = json.getString("TopList");
				JSONArray topListArray = new JSONArray(topListStr);
				List<Float> amtList = new ArrayList<Float>();
				int availableLen = topListArray.length();
				// The loop always produces six names and amounts: with three employees, indexes 3
				// to 5 get an empty name and an amount of 0.
				for(int i=0;i<6;i++){
					//柱状图固定 六个数据，长度不够时 用0 补齐
					float amtFloat = 0;
					String saleAmt = "0";
					String employeName = "";
					if(availableLen>i){
						JSONObject dataObj = topListArray.getJSONObject(i);
						saleAmt = PermissionUtil.getJsonValue(dataObj, "saleamt");
						employeName = PermissionUtil.getJsonValue(dataObj, "employename");
					}
					
					employeeNames.add(employeName);
					// A saleamt value that is not a number throws NumberFormatException, which the
					// JSONException handler does not catch.
					amtFloat = Float.parseFloat(saleAmt);
					amtList.add(amtFloat);
				}
				
				// startAtZero is true when isAllZero reports false, that is, when some amount is
				// non-zero.
				if(!PermissionUtil.isAllZero(amtList)){
					startAtZero = true;
				}else{
					startAtZero = false;
				}
				
				ArrayList<Integer> colors = new ArrayList<Integer>();
				colors.add(context.getResources().getColor(R.color.light_gray));
				colors.add(context.getResources().getColor(R.color.blue));
				colors.add(context.getResources().getColor(R.color.yellow));
				colors.add(context.getResources().getColor(R.color.violet));
				colors.add(context.getResources().getColor(R.color.light_red));

                // A count of 5 is passed along with the six-entry amount and name lists.
                barData = PermissionUtil.createBarData(5, context, R.color.barchart_highlite_color, 60, amtList, null, employeeNames);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }else{
        	findViewById(R.id.bar_chart).setVisibility(View.GONE);
        	findViewById(R.id.no_data).setVisibility(View.VISIBLE);
        }

        {
            TextView sale_amt = (TextView)findViewById(R.id.sale_amt);
            // Totals are formatted at display time, so the fields hold raw values, except
            // saleCount, which has already been through formatCount.
            sale_amt.setText(StringUtils.formatMoney(saleAmt));
            TextView sale_profit = (TextView)findViewById(R.id.sale_profit);
            // Without PROFIT_PERMISSION the profit is masked with a dash; unlike the sales chart,
            // the text colour is not changed.
            if(PermissionUtil.hasPermission(PermissionUtil.PROFIT_PERMISSION)){
                sale_profit.setText(StringUtils.formatMoney(saleProfit));
            }else
                sale_profit.setText("-");

            TextView sale_count = (TextView)findViewById(R.id.sale_count);
            sale_count.setText(saleCount);
        }
        
        return hasData;
	}
}
