package com.att.widgets.lib.datetime;

/*
 *Interface WheelAdapter
 *Adapter for wheel items.
 */

public interface WheelAdapter {
	/**
	 * <p>getItemsCount</p>
	 * @return the items count
	 */
	int getItemsCount();

	/**
	 * 
	 * @param index the item index
	 * @return the wheel item text
	 */
	String getItem(int index);

	/**
	 * <p>getMaximumLength</p>
	 * @return the maximum length of wheel item text
	 */
	public int getMaximumLength();
}
