/*
 * Shows sales totals and a pie chart of sale amounts per client. drawChart makes the container
 * visible and calls parseData, which fills the totals from ClientCount, adds one VipInfoItem row
 * per ClientList entry, collects client names and amounts, and builds pieData through
 * PermissionUtil.createPieData. The pie is configured and given that data only when parseData
 * returns true. A null input, a missing ClientCount, an absent or empty ClientList, or amounts
 * that are all zero or include a negative switch to the no-data view.
 */
package com.obbedor.wise.seller.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.utils.Legend;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.VipInfoItem;
import com.obbedor.wise.seller.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipSaleChart extends RelativeLayout {

	private Context context = null;
	/**
	 * Client names in ClientList order, replaced with a new list on each parseData call and passed
	 * with the amounts to createPieData.
	 */
	private ArrayList clientNames = null;
	private PieData pieData = null;
	private ReportDateChart reportDateChart = null; 
	private Typeface typeface;
	public VipSaleChart(Context activity) {
		super(activity);
		this.context = activity;
		typeface = Typeface.createFromAsset(context.getAssets(),"OpenSans-Regular.ttf");
		LayoutInflater.from(activity).inflate(R.layout.vip_sale_chart, this,
				true);
		reportDateChart = (ReportDateChart)findViewById(R.id.report_date);
	}

	public VipSaleChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		typeface = Typeface.createFromAsset(context.getAssets(),"OpenSans-Regular.ttf");
		LayoutInflater.from(context).inflate(R.layout.vip_sale_chart, this,
				true);
		reportDateChart = (ReportDateChart)findViewById(R.id.report_date);
	}
	
	/**
	 * Returns false when every value is zero or any value is negative; AllNegative turns true on
	 * the first negative. Example: [0, 5] gives true, [0, 0] gives false, [3, -1] gives false, and
	 * a null or empty list gives false because allZero stays true.
	 */
	private boolean isAllPositive(List values){
		boolean allZero = true;
		boolean AllNegative = false;
		boolean isAllPositive = true;
		if(values!=null){
			for(int i=0;i<values.size();i++){
				float val = (float)values.get(i);
				if(val!=0)
					allZero = false;
				if(val<0)
					AllNegative = true;
			}
		}
		
		if(allZero || AllNegative)
			isAllPositive = false;
		
		return isAllPositive;
	}

	public void drawChart(JSONObject data) {
		// The container is made visible before parsing, so it shows even when parseData fails and
		// switches to no_data.
		findViewById(R.id.vip_sale_chart_ll).setVisibility(View.VISIBLE);
		if(!parseData(data))
			return;
		PieChart chart = (PieChart)findViewById(R.id.pie_chart);
		chart.setValueTypeface(typeface);
		chart.setDescription("");
        // The later setHoleRadius(5f) call below replaces this 0f value.
        chart.setHoleRadius(0f);
        chart.setHoleColor(getResources().getColor(R.color.transparent));
        chart.setTransparentCircleRadius(65f);

        chart.setCenterText("");
        chart.setCenterTextTypeface(typeface);
        chart.setCenterTextSize(18);
        // 默认显示百分比
        chart.setUsePercentValues(true);
		// pieData was just rebuilt by the successful parseData call above.
		chart.setData(pieData);
		chart.getLegend().setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
		// 设置坐标轴的动画
        chart.animateXY(900, 900);
		
		chart.setBackgroundColor(context.getResources().getColor(R.color.title_bg));
		chart.setHoleRadius(5f);
		chart.setDrawXValues(false);
		chart.setDrawYValues(true);
		chart.setDescription("");
		chart.setHighlightEnabled(true);
		chart.animateX(1000);
		chart.setDrawLegend(false);
		
		// Values print with two decimals, so a slice of 37.5 percent reads "37.50".
		chart.setValueFormatter(new DecimalFormat("#.00"));

	}

	public boolean parseData(JSONObject data) {
		// Fresh lists on each call, so redrawing never keeps amounts or names from an earlier
		// response.
		clientNames = new ArrayList();
		List values = new ArrayList();
		if(data!=null){
		if(data.has("ClientCount")){
			// have_data_ll is shown first; any later failure in this method hides it again and
			// shows no_data.
			findViewById(R.id.have_data_ll).setVisibility(View.VISIBLE);
    		findViewById(R.id.no_data).setVisibility(View.GONE);

			try {
				JSONObject clientCount = data.getJSONObject("ClientCount");
				// A JSONException in this block is only logged, so the ClientList part below still
				// runs.
				String SaleAmt = StringUtils.formatCurrency(PermissionUtil.getJsonString(clientCount, "SaleAmt"));
				String SaleProfitAmt = StringUtils.formatCurrency(PermissionUtil.getJsonString(clientCount, "SaleProfitAmt"));
				String SaleCount = StringUtils.formatCount(PermissionUtil.getJsonString(clientCount, "SaleCount"));
				
				((TextView)findViewById(R.id.sale_amt)).setText(SaleAmt);
                TextView textSalePro = (TextView)findViewById(R.id.sale_profit);
                // Without VIEW_PROFIT the profit text is a dash, while sale amount and count are
                // still shown.
                if(PermissionUtil.hasPermission(PermissionUtil.VIEW_PROFIT)){
                    textSalePro.setText(SaleProfitAmt);
                }else{
                    textSalePro.setText("-");
                }
				((TextView)findViewById(R.id.sale_count)).setText(StringUtils.defaultIfEmpty(SaleCount,"0"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			JSONArray dataList = null;
			try {
				// A missing ClientList key throws here; the exception is logged and the null
				// dataList leads to the no-data branch.
				dataList = data.getJSONArray("ClientList");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(dataList!=null && dataList.length()>0){
				LogUtil.log("ClientList",dataList.length()+"===pppp");
				LinearLayout view = (LinearLayout)findViewById(R.id.list_view);
				// Clears the rows from any earlier call before adding the new ones.
				view.removeAllViews();
				// There are six dot drawables, indexed by client position and reused in turn
				// when there are more than six clients.
				List resIds = getClientIndexRes();
				try {
					for(int i=0;i<dataList.length();i++){
						JSONObject item = dataList.getJSONObject(i);
						// The variable holds the client's SaleAmt string; an empty value counts as
						// 0 in the pie values, while the row still shows the raw string.
						String clientName = PermissionUtil.getJsonString(item,"SaleAmt");
						String client = PermissionUtil.getJsonString(item, "ClientName");
						clientNames.add(client);
						float clientNameF = 0.0f;
						if(StringUtils.isNotEmpty(clientName))
						clientNameF = Float.parseFloat(clientName);
						values.add(clientNameF);
						VipInfoItem chartItem = new VipInfoItem(context);
						// Example: the eighth client, i = 7, uses 7 % 6 = 1, the second dot.
						chartItem.setItemInfo((Integer)resIds.get(i % resIds.size()), client, clientName);
						view.addView(chartItem);
					}
					// Six slice colors matching the six dot drawables, passed to createPieData.
					ArrayList mColors = new ArrayList();
					mColors.add(context.getResources().getColor(R.color.employee_01));
					mColors.add(context.getResources().getColor(R.color.employee_02));
					mColors.add(context.getResources().getColor(R.color.employee_03));
					mColors.add(context.getResources().getColor(R.color.employee_04));
					mColors.add(context.getResources().getColor(R.color.employee_05));
					mColors.add(context.getResources().getColor(R.color.employee_06));
					// The check runs after the rows were added, so the rows stay in list_view even
					// when this returns false.
					if(!isAllPositive(values)){
						findViewById(R.id.have_data_ll).setVisibility(View.GONE);
						findViewById(R.id.no_data).setVisibility(View.VISIBLE);
						return false;
					}else{
						pieData = PermissionUtil.createPieData(context, values, clientNames,5f, mColors);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}else{
				findViewById(R.id.have_data_ll).setVisibility(View.GONE);
	    		findViewById(R.id.no_data).setVisibility(View.VISIBLE);
	    		return false;
			}
		}else{
			findViewById(R.id.have_data_ll).setVisibility(View.GONE);
    		findViewById(R.id.no_data).setVisibility(View.VISIBLE);
    		return false;
		}
		}else{
			findViewById(R.id.have_data_ll).setVisibility(View.GONE);
    		findViewById(R.id.no_data).setVisibility(View.VISIBLE);
    		return false;
		}
		return true;
	}

	/**
	 * Returns a new list of the six dot drawable ids on each call, in the order parseData cycles
	 * through them.
	 */
	public List getClientIndexRes(){
		List resIds = new ArrayList();
		resIds.add(R.drawable.employee_01_dot);
		resIds.add(R.drawable.employee_02_dot);
		resIds.add(R.drawable.employee_03_dot);
		resIds.add(R.drawable.employee_04_dot);
		resIds.add(R.drawable.employee_05_dot);
		resIds.add(R.drawable.employee_06_dot);
		return resIds;
	}
	
	/**
	 * @return the reportDateChart
	 */
	public ReportDateChart getReportDateChart() {
		return reportDateChart;
	}
}
