/*
 * Tracks one finger stroke over nine dots: each touch point is tested against the dots, and a dot
 * reached for the first time is appended to cells and flagged in selected. onDraw rebuilds the
 * picture from that state alone: lines in stored order, enlarged coloured dots for the flags, and
 * a trailing line to the finger while touchX is not negative. The listener hears of the start,
 * each added dot, the finished pattern on lift, or a clear.
 */
package com.obbedor.wise.seller.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * The 3 x 3 grid of the picture password. A finger drawn across the dots makes the pattern: the
 * numbers of the dots it joined (0 to 8, row by row), which the listener is told as it grows and
 * when the finger lifts.
 */
public class LockPatternView extends View {

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(byte[] pattern);

		void onPatternDetected(byte[] pattern);
	}

	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Dot numbers in the order joined; selected keeps a dot from being added twice, so at most
	 * nine bytes are held.
	 */
	private final ByteArrayOutputStream cells = new ByteArrayOutputStream();
	private final boolean[] selected = new boolean[9];
	private OnPatternListener listener;
	/**
	 * -1 means no finger on the view, which hides the trailing line; only touchX is tested, so
	 * touchY may keep a stale value.
	 */
	private float touchX = -1;
	private float touchY = -1;
	private boolean wrong = false;

	public LockPatternView(Context context) {
		super(context);
		init();
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	/**
	 * Takes the pattern away, ready for a new one.
	 */
	public void clearPattern() {
		cells.reset();
		for (int i = 0; i < selected.length; i++)
			selected[i] = false;
		wrong = false;
		touchX = -1;
		invalidate();
	}

	/**
	 * Shows the drawn pattern in red, for a pattern that was not accepted.
	 */
	public void showWrong() {
		wrong = true;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Makes the view square on its smaller side; if one side measured 0, as in 600 by 0, the
		// larger side is used, giving 600 by 600.
		int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
		if (size == 0)
			size = Math.max(getMeasuredWidth(), getMeasuredHeight());
		setMeasuredDimension(size, size);
	}

	private float cellSize() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int cell) {
		return cellSize() * (cell % 3 + 0.5f);
	}

	private float centerY(int cell) {
		return cellSize() * (cell / 3 + 0.5f);
	}

	/** The dot under the point, or -1. */
	private int cellAt(float x, float y) {
		float size = cellSize();
		if (size <= 0)
			return -1;
		for (int i = 0; i < 9; i++) {
			float dx = x - centerX(i);
			float dy = y - centerY(i);
			// The hit radius is a third of a cell: in a 300-pixel view a cell is 100, dot 4 sits
			// at (150, 150), and it catches points within about 33.3 of that.
			if (dx * dx + dy * dy <= (size / 3) * (size / 3))
				return i;
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new stroke always starts from an empty pattern, so a red wrong pattern vanishes on
			// the next touch; touchX is not set here, so no trailing line shows before the first
			// move.
			clearPattern();
			if (listener != null)
				listener.onPatternStart();
			addCellAt(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			touchX = x;
			touchY = y;
			addCellAt(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touchX = -1;
			invalidate();
			if (cells.size() == 0) {
				if (listener != null)
					listener.onPatternCleared();
			} else if (listener != null) {
				// The pattern stays on screen after lift until clearPattern or the next touch; the
				// listener gets a copy, since toByteArray builds a new array.
				listener.onPatternDetected(cells.toByteArray());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			clearPattern();
			if (listener != null)
				listener.onPatternCleared();
			break;
		}
		// Returning true after ACTION_DOWN keeps the move and up events of the stroke coming to
		// this view.
		return true;
	}

	private void addCellAt(float x, float y) {
		int cell = cellAt(x, y);
		if (cell < 0 || selected[cell])
			return;
		selected[cell] = true;
		cells.write(cell);
		invalidate();
		if (listener != null)
			listener.onPatternCellAdded(cells.toByteArray());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int color = wrong ? Color.rgb(0xE5, 0x39, 0x35) : Color.rgb(0x19, 0x76, 0xD2);
		float size = cellSize();
		byte[] pattern = cells.toByteArray();
		linePaint.setColor(color);
		for (int i = 1; i < pattern.length; i++) {
			canvas.drawLine(centerX(pattern[i - 1]), centerY(pattern[i - 1]), centerX(pattern[i]), centerY(pattern[i]), linePaint);
		}
		if (pattern.length > 0 && touchX >= 0) {
			int last = pattern[pattern.length - 1];
			canvas.drawLine(centerX(last), centerY(last), touchX, touchY, linePaint);
		}
		for (int i = 0; i < 9; i++) {
			dotPaint.setColor(selected[i] ? color : Color.LTGRAY);
			canvas.drawCircle(centerX(i), centerY(i), selected[i] ? size / 6 : size / 10, dotPaint);
		}
	}
}
