// Stand-in for the old MPAndroidChart API (that version is not served): where a chart's legend goes.
package com.github.mikephil.charting.utils;

public class Legend {

	public enum LegendPosition {
		BELOW_CHART_LEFT, RIGHT_OF_CHART
	}

	private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;

	public void setPosition(LegendPosition position) {
		this.position = position;
	}
}
