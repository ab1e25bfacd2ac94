// Stand-in for the old MPAndroidChart API (that version is not served): the text style of axis labels.
package com.github.mikephil.charting.utils;

import android.graphics.Color;
import android.graphics.Typeface;

public abstract class LabelBase {

	protected float textSize = 10f;
	protected Typeface typeface;
	protected int textColor = Color.BLACK;

	public void setTextSize(float size) {
		textSize = size;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public void setTextColor(int color) {
		textColor = color;
	}
}
