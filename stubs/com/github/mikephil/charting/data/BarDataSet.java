// Stand-in for the old MPAndroidChart API (that version is not served): a series of bars.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class BarDataSet extends DataSet<BarEntry> {

	private float barSpacePercent = 15f;
	private int highLightColor;

	public BarDataSet(ArrayList<BarEntry> yVals, String label) {
		super(yVals, label);
	}

	/** The part of each bar's slot left empty, in percent of the slot. */
	public void setBarSpacePercent(float percent) {
		barSpacePercent = percent;
	}

	public float getBarSpacePercent() {
		return barSpacePercent;
	}

	/** Kept: the colour of a selected bar. */
	public void setHighLightColor(int color) {
		highLightColor = color;
	}
}
