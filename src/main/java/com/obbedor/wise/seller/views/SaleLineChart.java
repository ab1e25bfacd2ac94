/*
 * Shows a sales trend as a line chart inside the inflated sale_line_chart layout. drawChart passes
 * the JSON to parseData, which reads each DataList item's saleamt and datestring into the values
 * and xValues fields and builds lineData through createLineData. Only when parseData returns true
 * does drawChart style the LineChart and attach that data. A null input or one without DataList
 * hides have_data_ll and shows no_data instead. The chart is registered with this view's gesture
 * and selection callbacks, which do nothing.
 */
package com.obbedor.wise.seller.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.OnChartGestureListener;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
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

public class SaleLineChart extends RelativeLayout implements OnChartGestureListener,OnChartValueSelectedListener{

	private Context context = null;
	/**
	 * X-axis labels, one datestring per point, kept in the same order as values so label i belongs
	 * to point i.
	 */
	ArrayList xValues = new ArrayList();
	/**
	 * Sale amounts stored as Float objects by parseData; createLineData casts each one back to
	 * float.
	 */
	List values = new ArrayList();
	LineData lineData = null;
	/**
	 * Written by parseData and read by drawChart, so parseData must run first.
	 */
	private boolean startAtZero = false;
	private Typeface typeface;
	public SaleLineChart(Context activity) {
		this(activity, null);
	}

	public SaleLineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Both axis label sets use this font; Typeface.createFromAsset throws at construction if
		// the asset is missing.
		typeface = Typeface.createFromAsset(context.getAssets(),"OpenSans-Regular.ttf");
		LayoutInflater.from(context).inflate(R.layout.sale_line_chart, this, true);
	}

	/**
	 * Builds one data set whose Entry for index i carries values[i], so it lines up with
	 * xValues[i], which is passed as the label list.
	 */
	private LineData createLineData(){
		ArrayList yValues = new ArrayList();
		for(int i = 0;i<values.size();i++){
			// The cast unboxes a Float; only Float elements are added by parseData, and any other
			// type would throw ClassCastException here.
			yValues.add(new Entry((float)values.get(i), i));
		}
		LineDataSet lineDataSet = new LineDataSet(yValues, "");
		
		lineDataSet.setLineWidth(2);
		lineDataSet.setCircleSize(5);
		ArrayList list = new ArrayList();
		for(int i = 0;i<values.size();i++){
			// 最后一个点用蓝色标出
			if(i==values.size()-1){
				list.add(context.getResources().getColor(R.color.blue));
			}else{
				list.add(context.getResources().getColor(R.color.line_chart_color));
			}
		}
		
		// One color per circle, so four values give three line_chart_color circles followed by one
		// blue circle for the latest point.
		lineDataSet.setCircleColors(list);
		lineDataSet.setColor(context.getResources().getColor(R.color.line_chart_color));
		ArrayList mDataSets = new ArrayList();
		mDataSets.add(lineDataSet);
		return new LineData(xValues, mDataSets);
	}
	
	public void drawChart(JSONObject data)
	{
		if(parseData(data)){
			LineChart chart = (LineChart)findViewById(R.id.line_chart);
			// Copies the flag that parseData derived from the current values onto the chart's y
			// axis.
			if(startAtZero) {
				chart.setStartAtZero(true);
			} else {
				chart.setStartAtZero(false);
			}
			chart.setDrawYValues(true);
			chart.setDescription("");
			chart.setDrawVerticalGrid(false);
			chart.setDrawGridBackground(false);
			XLabels xLabels = chart.getXLabels();
			xLabels.setTextSize(11);
			xLabels.setCenterXLabelText(false);
			xLabels.setPosition(XLabels.XLabelPosition.BOTTOM);
			xLabels.setAvoidFirstLastClipping(true);
			
			xLabels.setTypeface(typeface);

			YLabels yLabels = chart.getYLabels();
			yLabels.setSeparateThousands(false);
			yLabels.setTypeface(typeface);
			yLabels.setLabelCount(7);
			yLabels.setTextSize(11);
			yLabels.setSeparateThousands(false);
			
			chart.setBackgroundColor(context.getResources().getColor(R.color.white));
			xLabels.setTextColor(context.getResources().getColor(R.color.form_label));
			yLabels.setTextColor(context.getResources().getColor(R.color.form_label));
			chart.setBorderColor(context.getResources().getColor(R.color.form_top_line));
			chart.setBorderWidth(2);
			chart.setGridColor(context.getResources().getColor(R.color.line_chart_color));
			// lineData is set only after parseData succeeded, which is the only way this block
			// runs.
			chart.setData(lineData);
			// 设置坐标轴的动画
	        chart.animateX(1000);
	        chart.setDoubleTapToZoomEnabled(true);

			chart.setDrawGridBackground(false);
			chart.setOnChartValueSelectedListener(this);
			
			//区块选中时相关高亮区域
			chart.setHighlightEnabled(false);
			chart.setOnChartGestureListener(this);
			chart.setDrawLegend(false);
			chart.setPadding(20, 0, 0, 20);
			// This later call replaces the setDrawYValues(true) above, so point values are not
			// drawn.
			chart.setDrawYValues(false);
		}
	}
	
	public boolean parseData(JSONObject data) {
		if(data!=null){
		JSONArray dataList = null;
		try {
			if(data.has("DataList")){
				dataList = data.getJSONArray("DataList");
				if(dataList!=null){
					for(int i=0;i<dataList.length();i++){
						JSONObject item = dataList.getJSONObject(i);
						String saleAmt = PermissionUtil.getJsonString(item, "saleamt");
						// The amount goes through formatAmount before parsing; a result parseFloat
						// cannot read throws NumberFormatException, which the JSONException
						// handler below does not catch.
						float saleAmtF = Float.parseFloat(StringUtils.formatAmount(saleAmt));
						String date = PermissionUtil.getJsonString(item, "datestring");
						values.add(saleAmtF);
						xValues.add(date);
					}
					// The y axis is pinned at zero only when the hasNegativeValue check on the
					// collected values is false.
					startAtZero = !PermissionUtil.hasNegativeValue(values);
					lineData = createLineData();
				}
			}else{
				findViewById(R.id.have_data_ll).setVisibility(View.GONE);
	    		findViewById(R.id.no_data).setVisibility(View.VISIBLE);
	    		return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}else{
			findViewById(R.id.have_data_ll).setVisibility(View.GONE);
    		findViewById(R.id.no_data).setVisibility(View.VISIBLE);
    		return false;
		}
		// Also reached when DataList is present but empty, which leaves an empty series for
		// drawChart to draw.
		return true;
	}

	/**
	 * Selection and gesture callbacks are left empty; with highlighting off, touches on the chart
	 * trigger nothing in this view.
	 */
	@Override
	public void onValueSelected(Entry e, int dataSetIndex) {
		
	}

	@Override
	public void onNothingSelected() {
		
	}

	@Override
	public void onChartLongPressed(MotionEvent me) {
		
	}

	@Override
	public void onChartDoubleTapped(MotionEvent me) {
		
	}

	@Override
	public void onChartSingleTapped(MotionEvent me) {
		
	}

	@Override
	public void onChartFling(MotionEvent me1, MotionEvent me2,
			float velocityX, float velocityY) {
		
	}
}
