package com.att.widgets.lib.datetime;

/**
 * <p>
 * Title: OnWheelScrollListener
 * </p>
 * <p>
 * Description: OnWheelScrollListener class
 * </p>
 */
public interface OnWheelScrollListener {
	/**
	 * <p>
	 * Title: onScrollingStarted
	 * </p>
	 * <p>
	 * Description: Callback method to be invoked when scrolling started.
	 * </p>
	 * 
	 * @param wheel
	 *            the WheelView.
	 */
	void onScrollingStarted(WheelView wheel);

	/**
	 * <p>
	 * Title: onScrollingFinished
	 * </p>
	 * <p>
	 * Description: Callback method to be invoked when scrolling ended.
	 * </p>
	 * 
	 * @param wheel
	 *            the WheelView.
	 */
	void onScrollingFinished(WheelView wheel);
}
