// Stand-in for the old MPAndroidChart API (that version is not served): the x axis labels' settings.
package com.github.mikephil.charting.utils;

public class XLabels extends LabelBase {

	public enum XLabelPosition {
		TOP, BOTTOM
	}

	private XLabelPosition position = XLabelPosition.TOP;
	private boolean centerXLabelText = false;
	private boolean avoidFirstLastClipping = false;

	public void setPosition(XLabelPosition position) {
		this.position = position;
	}

	/** Labels in the middle of their slot (bars) rather than at the point. */
	public void setCenterXLabelText(boolean center) {
		centerXLabelText = center;
	}

	public void setAvoidFirstLastClipping(boolean avoid) {
		avoidFirstLastClipping = avoid;
	}
}
