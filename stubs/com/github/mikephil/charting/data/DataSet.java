// Stand-in for the old MPAndroidChart API (that version is not served): a labelled series of entries and its colours.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;

public abstract class DataSet<T extends Entry> {

	private final ArrayList<T> yVals;
	private final String label;
	private ArrayList<Integer> colors = new ArrayList<Integer>();

	public DataSet(ArrayList<T> yVals, String label) {
		this.yVals = yVals == null ? new ArrayList<T>() : yVals;
		this.label = label;
		colors.add(Color.rgb(140, 234, 255));
	}

	public ArrayList<T> getYVals() {
		return yVals;
	}

	public String getLabel() {
		return label;
	}

	/** One colour for the whole series. */
	public void setColor(int color) {
		colors = new ArrayList<Integer>();
		colors.add(color);
	}

	/** A colour per entry, used in turn. */
	public void setColors(ArrayList<Integer> colors) {
		this.colors = colors;
	}

	public int getColor(int index) {
		return colors.get(index % colors.size());
	}
}
