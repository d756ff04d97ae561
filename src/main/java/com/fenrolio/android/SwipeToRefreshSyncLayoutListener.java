/*
 * Lets a SwipeToRefreshSyncLayout ask and record whether its screen is already refreshing.
 */
package com.fenrolio.android;

public interface SwipeToRefreshSyncLayoutListener {
	boolean isScreenCurrentlyRefreshing();

	void setScreenCurrentlyRefreshing(boolean screenCurrentlyRefreshing);
}
