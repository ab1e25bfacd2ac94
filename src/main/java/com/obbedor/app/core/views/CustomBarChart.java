/*
 * A BarChart with no behaviour of its own: both constructors pass through, and the attribute one
 * lets layouts inflate it.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;

/**
 * The bar chart of the business-state report.
 */
public class CustomBarChart extends BarChart {

	public CustomBarChart(Context context) {
		super(context);
	}

	public CustomBarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
