package com.welsavel.qsm.app.core.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Pictures of a view, and the nine squares of a 3x3 grid cut from a picture (the nine pictures of
 * a moments post).
 */
public class BitmapUtil {

	/** What view shows now, drawn into a bitmap of its size (1x1 when it has none yet). */
	public static Bitmap getBitmapFromView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static Bitmap getBitmapTopLeft(Bitmap bitmap) {
		return cell(bitmap, 0, 0);
	}

	public static Bitmap getBitmapTop(Bitmap bitmap) {
		return cell(bitmap, 0, 1);
	}

	public static Bitmap getBitmapTopRight(Bitmap bitmap) {
		return cell(bitmap, 0, 2);
	}

	public static Bitmap getBitmapCenterLeft(Bitmap bitmap) {
		return cell(bitmap, 1, 0);
	}

	public static Bitmap getBitmapCenter(Bitmap bitmap) {
		return cell(bitmap, 1, 1);
	}

	public static Bitmap getBitmapCenterRight(Bitmap bitmap) {
		return cell(bitmap, 1, 2);
	}

	public static Bitmap getBitmapBottomLeft(Bitmap bitmap) {
		return cell(bitmap, 2, 0);
	}

	public static Bitmap getBitmapBottom(Bitmap bitmap) {
		return cell(bitmap, 2, 1);
	}

	public static Bitmap getBitmapBottomRight(Bitmap bitmap) {
		return cell(bitmap, 2, 2);
	}

	/** The square in row, column of the 3x3 grid over the largest centred square of bitmap. */
	private static Bitmap cell(Bitmap bitmap, int row, int column) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int size = Math.max(1, side / 3);
		int left = (bitmap.getWidth() - side) / 2;
		int top = (bitmap.getHeight() - side) / 2;
		return Bitmap.createBitmap(bitmap, left + column * size, top + row * size, size, size);
	}
}
