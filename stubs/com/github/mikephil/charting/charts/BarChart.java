// Stand-in for the old MPAndroidChart API (that version is not served): a bar chart, drawn as one bar per entry in its x slot.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends BarLineChartBase<BarData> {

	private float roundedCornerSize = 0f;
	private boolean drawBarShadow = true;

	public BarChart(Context context) {
		super(context);
	}

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The corner radius of the bars, in pixels. */
	public void setRoundedCornerSize(float size) {
		roundedCornerSize = size;
	}

	public void setDrawBarShadow(boolean draw) {
		drawBarShadow = draw;
	}

	/** Data sets share each x slot side by side; a set's bar space is left empty around its bar. */
	@Override
	protected void drawValues(Canvas canvas) {
		float[] range = range();
		float slot = slotWidth();
		int sets = mData.getDataSetCount();
		float zero = yPosition(Math.max(range[0], Math.min(0f, range[1])), range);
		paint.setStyle(Paint.Style.FILL);
		for (int s = 0; s < sets; s++) {
			BarDataSet set = mData.getDataSetByIndex(s);
			float space = slot / sets * set.getBarSpacePercent() / 100f;
			for (int i = 0; i < set.getYVals().size(); i++) {
				BarEntry e = set.getYVals().get(i);
				float left = getPaddingLeft() + e.getXIndex() * slot + s * slot / sets + space / 2f;
				float y = yPosition(e.getVal(), range);
				paint.setColor(set.getColor(i));
				canvas.drawRoundRect(new RectF(left, Math.min(y, zero), left + slot / sets - space, Math.max(y, zero)),
						roundedCornerSize, roundedCornerSize, paint);
			}
		}
	}
}
