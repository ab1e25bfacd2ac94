// Stand-in for the old MPAndroidChart API (that version is not served): a plain View that keeps the data it is given (getData returns what setData got) and the
// settings made on it, and draws the data in a simple form: no axes, labels or animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;

import java.text.DecimalFormat;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

	protected T mData;
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected boolean highlightEnabled = true;
	protected OnChartValueSelectedListener selectionListener;
	private String description = "";
	private boolean drawYValues = true;
	private boolean drawLegend = true;
	private Typeface valueTypeface;
	private DecimalFormat valueFormatter;

	public Chart(Context context) {
		super(context);
	}

	public Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(T data) {
		mData = data;
		invalidate();
	}

	public T getData() {
		return mData;
	}

	/** Whether there are entries to draw. */
	protected boolean hasValues() {
		if (mData == null) {
			return false;
		}
		for (DataSet<? extends Entry> set : mData.getDataSets()) {
			if (!set.getYVals().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDrawYValues(boolean draw) {
		drawYValues = draw;
	}

	public void setDrawLegend(boolean draw) {
		drawLegend = draw;
	}

	/** Whether a tap selects a value (and tells the selection listener). */
	public void setHighlightEnabled(boolean enabled) {
		highlightEnabled = enabled;
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
		selectionListener = listener;
	}

	public void setValueTypeface(Typeface typeface) {
		valueTypeface = typeface;
	}

	public void setValueFormatter(DecimalFormat format) {
		valueFormatter = format;
	}

	/** There is no animation: the data shows at once. */
	public void animateX(int durationMillis) {
		invalidate();
	}

	public void animateXY(int durationMillisX, int durationMillisY) {
		invalidate();
	}
}
