package com.fenrolio.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenrolio.android.sync.SyncActions;

/**
 * A sync swipe view (circle icon which this shows at the top) needs to only intercept touch events when the user is scrolling down.
 * This makes this work when the user is horizontally scrolling in a list or something.
 */
public class SwipeToRefreshSyncLayout extends SwipeRefreshLayout {
	private int mTouchSlop;
	private float mPrevX;
	private SwipeToRefreshSyncLayoutListener listener;

	public SwipeToRefreshSyncLayout(Context context) {
		super(context);
		init();
	}

	public SwipeToRefreshSyncLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setListener(SwipeToRefreshSyncLayoutListener listener) {
		this.listener = listener;
	}

	/**
	 * A pull starts a sync unless the listener reports one is already running. With no listener
	 * set, every pull syncs.
	 */
	private void init() {
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (isScreenCurrentlyRefreshing()) {
					return;
				}

				setScreenCurrentlyRefreshing(true);
				SyncActions.syncNow(getContext());
			}

		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// X at touch-down. Later moves are measured from this point, not from the previous
				// move.
				mPrevX = MotionEvent.obtain(event).getX();
				break;
			case MotionEvent.ACTION_MOVE:
				final float eventX = event.getX();
				float xDiff = Math.abs(eventX - mPrevX);
				// Past the system touch slop sideways, the gesture is left to the children, so
				// horizontal scrolling isn't taken over by pull-to-refresh.
				if (xDiff > mTouchSlop) {
					return false;
				}
		}
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * With no listener, this reports false.
	 */
	private boolean isScreenCurrentlyRefreshing() {
		if (listener != null) {
			return listener.isScreenCurrentlyRefreshing();
		} else {
			return false;
		}
	}

	protected void setScreenCurrentlyRefreshing(boolean refreshing) {
		if (listener != null) {
			listener.setScreenCurrentlyRefreshing(refreshing);
		}
	}
}
