/*
 * Displays sales figures as a bar chart with a title and three totals, inflated from
 * business_state_sale_chart. drawChart first runs setSaleList, which turns a JSONArray of
 * datestring/saleamt rows into the dates and barData fields and sets the startAtZero flag.
 * drawChart then styles the CustomBarChart and hands it that barData. setChartTitle and
 * setTotalData fill in the title and the amount, profit and count texts on their own; profit is
 * shown only with the profit permission. The fields carry state from setSaleList to drawChart.
 */
package com.obbedor.wise.seller.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.CustomBarChart;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessStateSaleChart extends RelativeLayout {
    private Context context = null;
    private ArrayList dates = null;
    private BarData barData = null;
    private boolean startAtZero = false;

    private Typeface typeface;
	
	public BusinessStateSaleChart(Context context) {
		super(context);
		this.context = context;
        // Both constructors load the same font asset, which the axis labels use later.
        typeface = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");
		LayoutInflater.from(context).inflate(R.layout.business_state_sale_chart, this,true);
	}
	
	public BusinessStateSaleChart(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");
		LayoutInflater.from(context).inflate(R.layout.business_state_sale_chart, this,true);
	}
	
	/**
	 * statisticsType 0 gives a fixed seven-day title. Type 1 uses the first two hyphen-separated
	 * parts of date as year and month, and type 2 uses only the year. Any other type leaves the
	 * text unchanged. Types 1 and 2 need date to contain those parts.
	 */
	public void setChartTitle(int statisticsType,String date){
		TextView bar_chart_description = (TextView)findViewById(R.id.bar_chart_description);
		String[] tmpArr = date.split("-");
		if(statisticsType == 0){
			bar_chart_description.setText("近7日销售额走势");
		}else if(statisticsType == 1){
			bar_chart_description.setText(tmpArr[0] + "年" + tmpArr[1] + "月销售额走势");
		}else if(statisticsType == 2){
			bar_chart_description.setText(tmpArr[0] + "年销售额走势");
		}
	}
	
	public void drawChart(JSONArray data){
		// This must run first: it rebuilds barData and startAtZero, which the configuration below
		// reads.
		setSaleList(data);

        CustomBarChart mChart = ((CustomBarChart)findViewById(R.id.bar_chart));
        {   // // BarChart Configuration
            mChart.setGridBackgroundPaintColor(context.getResources().getColor(R.color.no_color));
            mChart.setBackgroundColor(context.getResources().getColor(R.color.title_bg));
            mChart.setDrawYValues(false);
            mChart.setRoundedCornerSize(6);//bar corner round size

            mChart.setDescription("");
            // startAtZero comes from setSaleList and is true when PermissionUtil.isAllZero reports
            // that the amounts are not all zero.
            if(startAtZero){
            	mChart.setStartAtZero(true);
            }else{
            	mChart.setStartAtZero(false);
            }
            mChart.setDrawVerticalGrid(false);//true/false bar vertical grid line
            mChart.setHighlightEnabled(false);
            mChart.setBorderWidth(1);
            mChart.setBorderColor(context.getResources().getColor(R.color.text_color_four));
            mChart.setDrawBorder(true);
            mChart.animateX(1000);
            mChart.setDrawBarShadow(false);
            mChart.setDrawLegend(false);
            mChart.setGridWidth(2);
            mChart.setGridColor(context.getResources().getColor(R.color.text_color_four));

            mChart.setData(barData);
        }

        {   // // X-Axis Style
            XLabels xl = mChart.getXLabels();
            xl.setCenterXLabelText(true);
            xl.setTextColor(context.getResources().getColor(R.color.report_state_nametext));
            xl.setPosition(XLabels.XLabelPosition.BOTTOM);
            xl.setTypeface(typeface);
            xl.setAvoidFirstLastClipping(true);
        }
        
        {   // // Y-Axis Style
            YLabels yl = mChart.getYLabels();
            yl.setSeparateThousands(false);
            yl.setTypeface(typeface);
            yl.setLabelCount(4);
            yl.setTextColor(context.getResources().getColor(R.color.report_state_nametext));
        }
    }
	
	public void setSaleList(JSONArray sale_list){
		// dates is reset on every call, but barData is rebuilt only for a non-null array, so a
		// null array keeps the previous bars.
		dates = new ArrayList<String>();
        if(sale_list != null){
        	List<Float> amtList = new ArrayList<Float>();
			for(int i=0;i<sale_list.length();i++){
				try {
					JSONObject sale = sale_list.getJSONObject(i);
					String date = PermissionUtil.getJsonValue(sale, "datestring");
					String saleAmt = PermissionUtil.getJsonValue(sale, "saleamt");
					// The amount is formatted before it is parsed. A row whose JSON read fails is
					// skipped, while a value Float.parseFloat cannot read throws
					// NumberFormatException out of the method.
					String saleAmtStr = StringUtils.formatAmount(saleAmt);
					float amtf = Float.parseFloat(saleAmtStr);
                    dates.add(date);
					amtList.add(amtf);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(!PermissionUtil.isAllZero(amtList)){
				startAtZero = true;
			}else{
				startAtZero = false;
			}

            // The array length is passed as the bar count, together with the amount list and the
            // date labels.
            barData = PermissionUtil.createBarData(sale_list.length(), context, R.color.barchart_highlite_color, 45, amtList, null, dates);
		}
	}
	
	public void setTotalData(JSONObject json){

        String saleAmtStr = PermissionUtil.getJsonValue(json, "SaleAmt");
        saleAmtStr = StringUtils.formatMoney(saleAmtStr);

        String saleProfitStr = PermissionUtil.getJsonValue(json, "SaleProfit");
        saleProfitStr = StringUtils.formatMoney(saleProfitStr);

        String saleCountStr = PermissionUtil.getJsonValue(json,"SaleCount");

        TextView sale_amt = (TextView)findViewById(R.id.sale_amt);
        TextView sale_profit = (TextView)findViewById(R.id.sale_profit);
        TextView sale_count = (TextView)findViewById(R.id.sale_count);
        // Without PROFIT_PERMISSION the profit is masked as a dash and recoloured; the amount and
        // count are shown in every case.
        if(PermissionUtil.hasPermission(PermissionUtil.PROFIT_PERMISSION)){
        	sale_profit.setText(saleProfitStr);
        }else{
            sale_profit.setText("-");
            sale_profit.setTextColor(getResources().getColor(R.color.report_state_amttext));
        }
        sale_amt.setText(saleAmtStr);
        sale_count.setText(saleCountStr);
	}
}
