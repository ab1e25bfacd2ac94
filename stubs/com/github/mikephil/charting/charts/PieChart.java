// Stand-in for the old MPAndroidChart API (that version is not served): a pie chart, drawn as one slice per entry of its data set.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Legend;

public class PieChart extends Chart<PieData> {

	private final Legend legend = new Legend();
	private float holeRadius = 50f;
	private int holeColor = Color.WHITE;
	private float transparentCircleRadius = 55f;
	private String centerText = "";
	private Typeface centerTextTypeface;
	private float centerTextSize = 12f;
	private boolean usePercentValues = false;
	private boolean drawXValues = true;

	public PieChart(Context context) {
		super(context);
	}

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This stub never draws the legend, unlike MPAndroidChart.
	 */
	public Legend getLegend() {
		return legend;
	}

	/** The hole in the middle, in percent of the pie's radius. */
	public void setHoleRadius(float percent) {
		holeRadius = percent;
		invalidate();
	}

	public void setHoleColor(int color) {
		holeColor = color;
	}

	/**
	 * Stored only: no transparent circle is drawn here, unlike MPAndroidChart.
	 */
	public void setTransparentCircleRadius(float percent) {
		transparentCircleRadius = percent;
	}

	/**
	 * Center text, typeface and size are only stored; this stub never draws them, unlike
	 * MPAndroidChart, which writes the text in the hole.
	 */
	public void setCenterText(String text) {
		centerText = text;
	}

	public void setCenterTextTypeface(Typeface typeface) {
		centerTextTypeface = typeface;
	}

	public void setCenterTextSize(float size) {
		centerTextSize = size;
	}

	/**
	 * Stored only; this stub draws no slice labels or values.
	 */
	public void setUsePercentValues(boolean use) {
		usePercentValues = use;
	}

	public void setDrawXValues(boolean draw) {
		drawXValues = draw;
	}

	/** Each slice's angle is its share of the total of the values' sizes, less the slice space. */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!hasValues()) {
			return;
		}
		PieDataSet set = mData.getDataSetByIndex(0);
		float total = 0f;
		for (Entry e : set.getYVals()) {
			total += Math.abs(e.getVal());
		}
		if (total == 0f) {
			return;
		}
		float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
		paint.setStyle(Paint.Style.FILL);
		float angle = 270f;
		for (int i = 0; i < set.getYVals().size(); i++) {
			float sweep = Math.abs(set.getYVals().get(i).getVal()) / total * 360f;
			paint.setColor(set.getColor(i));
			canvas.drawArc(oval, angle + set.getSliceSpace() / 2f, Math.max(0f, sweep - set.getSliceSpace()), true, paint);
			angle += sweep;
		}
		if (holeRadius > 0f) {
			paint.setColor(holeColor);
			canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
		}
	}
}
