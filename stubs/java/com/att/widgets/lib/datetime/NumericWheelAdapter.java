// Stand-in for the AT&T widgets library's com.att.widgets.lib.datetime.NumericWheelAdapter
// (library not served by any registry; the rest of its datetime package is in src). Holds only
// what this project uses.
package com.att.widgets.lib.datetime;

/**
 * Wheel items for the whole numbers from minValue to maxValue, e.g. 1..31 for days.
 */
public class NumericWheelAdapter implements WheelAdapter {

	private final int minValue;
	private final int maxValue;
	/** A String.format pattern for one int, e.g. "%02d"; null shows plain numbers. */
	private final String format;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public String getItem(int index) {
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	public int getMaximumLength() {
		int maxLength = getItem(getItemsCount() - 1).length();
		return Math.max(maxLength, getItem(0).length());
	}
}
