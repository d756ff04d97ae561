// Stand-in for the AT&T widgets library's com.att.widgets.lib.datetime.ArrayWheelAdapter (library
// not served by any registry; the rest of its datetime package is in src). Holds only what this
// project uses.
package com.att.widgets.lib.datetime;

/**
 * Wheel items taken from an array, shown by their toString().
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

	private final T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public String getItem(int index) {
		return items[index].toString();
	}

	public int getMaximumLength() {
		int maxLength = 0;
		for (T item : items) {
			maxLength = Math.max(maxLength, item.toString().length());
		}
		return maxLength;
	}
}
