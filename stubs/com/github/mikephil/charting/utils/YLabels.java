// Stand-in for the old MPAndroidChart API (that version is not served): the y axis labels' settings.
package com.github.mikephil.charting.utils;

public class YLabels extends LabelBase {

	private int labelCount = 6;
	private boolean separateThousands = true;

	public void setLabelCount(int count) {
		labelCount = count;
	}

	public void setSeparateThousands(boolean separate) {
		separateThousands = separate;
	}
}
