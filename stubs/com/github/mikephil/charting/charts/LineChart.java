// Stand-in for the old MPAndroidChart API (that version is not served): a line chart, drawn as each data set's line with a circle on each point.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends BarLineChartBase<LineData> {

	public LineChart(Context context) {
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Points stand in the middle of their x slot. */
	@Override
	protected void drawValues(Canvas canvas) {
		float[] range = range();
		float slot = slotWidth();
		for (LineDataSet set : mData.getDataSets()) {
			float lastX = 0f;
			float lastY = 0f;
			for (int i = 0; i < set.getYVals().size(); i++) {
				Entry e = set.getYVals().get(i);
				float x = getPaddingLeft() + (e.getXIndex() + 0.5f) * slot;
				float y = yPosition(e.getVal(), range);
				if (i > 0) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(set.getLineWidth());
					paint.setColor(set.getColor(i));
					canvas.drawLine(lastX, lastY, x, y, paint);
				}
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(set.getCircleColor(i));
				canvas.drawCircle(x, y, set.getCircleSize(), paint);
				lastX = x;
				lastY = y;
			}
		}
	}
}
