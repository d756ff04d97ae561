package com.att.widgets.lib.datetime;

/*
 * Interface for listening wheel changes.
 */
public interface OnWheelChangedListener {

	/**
	 * 
	 * <p>Title: onChanged</p>
	 * <p>Description: scrolling</p>
	 * @param wheel the wheel view whose state has changed
	 * @param oldValue the old value of current item
	 * @param newValue the new value of current item
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
