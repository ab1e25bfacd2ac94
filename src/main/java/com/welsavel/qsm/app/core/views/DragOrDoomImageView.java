package com.welsavel.qsm.app.core.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image view whose picture the user drags with one finger and zooms with two.
 */
public class DragOrDoomImageView extends ImageView {
	private final Matrix matrix = new Matrix();
	private float lastX, lastY, lastDistance;

	public DragOrDoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/** Shows bitmap scaled to the view's width, from its top left corner. */
	public void setImage(Bitmap bitmap) {
		setImageBitmap(bitmap);
		matrix.reset();
		if (bitmap != null && getWidth() > 0) {
			float scale = (float) getWidth() / bitmap.getWidth();
			matrix.setScale(scale, scale);
		}
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastDistance = distance(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2) {
				float d = distance(event);
				if (lastDistance > 0 && d > 0)
					matrix.postScale(d / lastDistance, d / lastDistance, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				lastDistance = d;
			} else {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
			}
			setImageMatrix(matrix);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the finger left on the screen drags from where it is now
			int stays = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(stays);
			lastY = event.getY(stays);
			break;
		}
		return true;
	}

	private static float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
