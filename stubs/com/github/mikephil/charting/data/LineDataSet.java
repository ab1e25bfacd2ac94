// Stand-in for the old MPAndroidChart API (that version is not served): a series of points joined by a line.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class LineDataSet extends DataSet<Entry> {

	private float lineWidth = 1f;
	private float circleSize = 4f;
	private ArrayList<Integer> circleColors;

	public LineDataSet(ArrayList<Entry> yVals, String label) {
		super(yVals, label);
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	/** The radius of each point's circle. */
	public void setCircleSize(float size) {
		circleSize = size;
	}

	public float getCircleSize() {
		return circleSize;
	}

	/** A colour per point's circle, used in turn; without them the circles take the line's colour. */
	public void setCircleColors(ArrayList<Integer> colors) {
		circleColors = colors;
	}

	public int getCircleColor(int index) {
		return circleColors == null || circleColors.isEmpty() ? getColor(0) : circleColors.get(index % circleColors.size());
	}
}
