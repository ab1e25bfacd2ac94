// Stand-in for the old MPAndroidChart API (that version is not served): what bar and line charts share: their value range, their frame and axis settings, and
// the gestures and value selection a tap makes.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartGestureListener;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

/**
 * Keeps the value range, x-slot layout and tap selection that bar and line charts share, and
 * leaves drawValues to each chart. The grid-line, x-label and double-tap-zoom settings are stored
 * but never read. MPAndroidChart draws grid lines and x labels and zooms on a double tap by
 * default. This stub draws none of them and never zooms, and a double tap only reaches the gesture
 * listener.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {

	private final XLabels xLabels = new XLabels();
	private final YLabels yLabels = new YLabels();
	private boolean startAtZero = true;
	private boolean drawBorder = false;
	private int borderColor = Color.BLACK;
	private float borderWidth = 1f;
	private boolean drawVerticalGrid = true;
	private boolean drawGridBackground = true;
	private int gridColor = Color.GRAY;
	private float gridWidth = 1f;
	private int gridBackgroundColor = Color.rgb(240, 240, 240);
	private boolean drawXLabels = true;
	private boolean doubleTapToZoomEnabled = true;
	private OnChartGestureListener gestureListener;
	private final GestureDetector gestures;

	public BarLineChartBase(Context context) {
		super(context);
		gestures = new GestureDetector(context, new Gestures());
	}

	public BarLineChartBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new Gestures());
	}

	public XLabels getXLabels() {
		return xLabels;
	}

	public YLabels getYLabels() {
		return yLabels;
	}

	/** The value axis starts at zero (or below it, for negative values). */
	public void setStartAtZero(boolean startAtZero) {
		this.startAtZero = startAtZero;
		invalidate();
	}

	public void setDrawBorder(boolean draw) {
		drawBorder = draw;
	}

	public void setBorderColor(int color) {
		borderColor = color;
	}

	public void setBorderWidth(float width) {
		borderWidth = width;
	}

	public void setDrawVerticalGrid(boolean draw) {
		drawVerticalGrid = draw;
	}

	public void setDrawGridBackground(boolean draw) {
		drawGridBackground = draw;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public void setGridWidth(float width) {
		gridWidth = width;
	}

	public void setGridBackgroundPaintColor(int color) {
		gridBackgroundColor = color;
	}

	public void setDrawXLabels(boolean draw) {
		drawXLabels = draw;
	}

	public void setDoubleTapToZoomEnabled(boolean enabled) {
		doubleTapToZoomEnabled = enabled;
	}

	public void setOnChartGestureListener(OnChartGestureListener listener) {
		gestureListener = listener;
	}

	/** The number of x slots: the x labels, or the highest x index used. */
	protected int xCount() {
		int count = mData.getXVals().size();
		for (DataSet<? extends Entry> set : mData.getDataSets()) {
			for (Entry e : set.getYVals()) {
				count = Math.max(count, e.getXIndex() + 1);
			}
		}
		return Math.max(count, 1);
	}

	/** The value range shown, {min, max}: the data's, stretched to zero when startAtZero. */
	protected float[] range() {
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for (DataSet<? extends Entry> set : mData.getDataSets()) {
			for (Entry e : set.getYVals()) {
				min = Math.min(min, e.getVal());
				max = Math.max(max, e.getVal());
			}
		}
		if (startAtZero) {
			min = Math.min(min, 0f);
			max = Math.max(max, 0f);
		}
		if (max <= min) {
			max = min + 1f;
		}
		return new float[] { min, max };
	}

	/** The height on the view of a value. */
	protected float yPosition(float val, float[] range) {
		float top = getPaddingTop();
		float bottom = getHeight() - getPaddingBottom();
		return bottom - (val - range[0]) / (range[1] - range[0]) * (bottom - top);
	}

	/** The width of one x slot. */
	protected float slotWidth() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) xCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		if (drawGridBackground) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(gridBackgroundColor);
			canvas.drawRect(left, top, right, bottom, paint);
		}
		if (drawBorder) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(borderColor);
			paint.setStrokeWidth(borderWidth);
			canvas.drawRect(left, top, right, bottom, paint);
		}
		if (hasValues()) {
			drawValues(canvas);
		}
	}

	/** Draws the entries; there are some. */
	protected abstract void drawValues(Canvas canvas);

	/** A tap selects the entries in the tapped x slot, the first data set's one first. */
	private void select(MotionEvent me) {
		if (!highlightEnabled || selectionListener == null || !hasValues()) {
			return;
		}
		int xIndex = (int) ((me.getX() - getPaddingLeft()) / slotWidth());
		for (int i = 0; i < mData.getDataSetCount(); i++) {
			for (Entry e : mData.getDataSetByIndex(i).getYVals()) {
				if (e.getXIndex() == xIndex) {
					selectionListener.onValueSelected(e, i);
					return;
				}
			}
		}
		selectionListener.onNothingSelected();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureListener == null && selectionListener == null) {
			return super.onTouchEvent(event);
		}
		gestures.onTouchEvent(event);
		return true;
	}

	private class Gestures extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			select(e);
			if (gestureListener != null) {
				gestureListener.onChartSingleTapped(e);
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (gestureListener != null) {
				gestureListener.onChartDoubleTapped(e);
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (gestureListener != null) {
				gestureListener.onChartLongPressed(e);
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (gestureListener != null) {
				gestureListener.onChartFling(e1, e2, velocityX, velocityY);
			}
			return true;
		}
	}
}
