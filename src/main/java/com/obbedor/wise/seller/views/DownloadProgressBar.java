/*
 * Draws a progress bar over a black background with the current percentage centred in white text.
 * setProgress updates the label string before the bar, so each redraw shows the new value.
 */
package com.obbedor.wise.seller.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class DownloadProgressBar extends ProgressBar
{
	Paint				paint;
	String				text;

	public DownloadProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaint();
	}

	public DownloadProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint()
	{
		paint = new Paint();
		paint.setColor(Color.WHITE);

	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.BLACK);
		super.onDraw(canvas);

		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		// Subtracting the centre of the text bounds centres the text box in the view: with a
		// bounds centre of 20 in a 200-pixel-wide view, x becomes 100 - 20 = 80.
		int x = (getWidth() / 2) - rect.centerX();
		int y = (getHeight() / 2) - rect.centerY();
		canvas.drawText(text, x, y, paint);
	}

	@Override
	public synchronized void setProgress(int progress)
	{
		setText(progress);
		super.setProgress(progress);
	}

	public void setText(int progress)
	{
		text = String.valueOf(progress) + "%";
	}
}
