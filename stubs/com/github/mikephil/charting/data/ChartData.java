// Stand-in for the old MPAndroidChart API (that version is not served): the x labels and the data sets of a chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public abstract class ChartData<T extends DataSet<? extends Entry>> {

	private final ArrayList<String> xVals;
	private final ArrayList<T> dataSets;

	public ChartData(ArrayList<String> xVals, ArrayList<T> dataSets) {
		this.xVals = xVals == null ? new ArrayList<String>() : xVals;
		this.dataSets = dataSets == null ? new ArrayList<T>() : dataSets;
	}

	public ArrayList<String> getXVals() {
		return xVals;
	}

	public ArrayList<T> getDataSets() {
		return dataSets;
	}

	public int getDataSetCount() {
		return dataSets.size();
	}

	public T getDataSetByIndex(int index) {
		return dataSets.get(index);
	}
}
