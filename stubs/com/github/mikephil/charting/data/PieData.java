// Stand-in for the old MPAndroidChart API (that version is not served): the data of a pie chart: one data set.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class PieData extends ChartData<PieDataSet> {

	public PieData(ArrayList<String> xVals, PieDataSet dataSet) {
		super(xVals, listOf(dataSet));
	}

	private static ArrayList<PieDataSet> listOf(PieDataSet dataSet) {
		ArrayList<PieDataSet> sets = new ArrayList<PieDataSet>();
		sets.add(dataSet);
		return sets;
	}
}
