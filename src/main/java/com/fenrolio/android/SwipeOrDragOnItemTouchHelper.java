/*
 * Watches touches on a RecyclerView so a row's inner view can be dragged left and then settled in
 * one of three ways: snapped open to a fixed offset, slid fully off for a full swipe, or returned
 * to rest. On ACTION_DOWN, onInterceptTouchEvent records the start point and the target view. On
 * ACTION_MOVE it moves the view through handleDragging, and on ACTION_UP or ACTION_CANCEL it
 * settles the view through handleIfDoneDragging. Subclasses choose which view moves and whether
 * dragging and full swipes are allowed, and may override onFullSwipe and onSnapped. Events are
 * never consumed, so the list still scrolls and receives clicks.
 */
package com.fenrolio.android;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.ui.utils.PMDUiUtils;
import com.fenrolio.android.util.TaggedLogger;
import com.raizlabs.coreutils.threading.ThreadingUtils;

public abstract class SwipeOrDragOnItemTouchHelper implements RecyclerView.OnItemTouchListener {

	private static final float MAX_X_TRANSLATION_FACTOR_TO_EXPOSE_DELETE_OR_ARCHIVE_VIEW = 0.3f; // a snapped view stays shifted by 30% of the list width
	/**
	 * A release with the view shifted at least 65% of the list width counts as a full swipe, when
	 * isFullSwipeAllowed permits it.
	 */
	private static final float DRAG_PERCENTAGE_TO_BE_CONSIDERED_FULL_SWIPE = 0.65f;
	/**
	 * The snap threshold equals the snap offset, so any release past 30% settles at exactly 30%.
	 */
	private static final float DRAG_PERCENTAGE_TO_BE_CONSIDERED_SNAP = MAX_X_TRANSLATION_FACTOR_TO_EXPOSE_DELETE_OR_ARCHIVE_VIEW;
	private static final int DRAG_THRESHOLD = 50; // minimum horizontal distance before a move is counted as a drag
	private static final int ANIMATION_DURATION_MS = 300;
	private static final int HAPTIC_FEEDBACK_DURATION_MS = 50;
	private static final int HAPTIC_FEEDBACK_DELAY_MS = 200;
	private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "SwipeOrDragOnItemTouchHelper");

	private View swipedView;
	/**
	 * The view left snapped open by the last snap. A new touch on it resumes from its current
	 * offset, and a touch on a different view animates it closed.
	 */
	private View previousSwipedView;
	private View itemView;
	private int swipedPosition = -1;
	/**
	 * The offset the swiped view already had at touch-down. It is added to the finger's dx so that
	 * dragging a snapped view continues from where it rests.
	 */
	private float translationXAdjust;
	private boolean isDragging;

	private float startX;
	private float startY;

	/**
	 * Called after a release past the full-swipe threshold, with the adapter position read at
	 * touch-down. It does nothing unless overridden.
	 */
	public void onFullSwipe(int itemDeletedAtPosition) {

	}

	public void onSnapped(Integer position) {
		// null means no snapping
	}

	public abstract boolean isSwipeOrDragAllowed(View itemView);

	public abstract boolean isFullSwipeAllowed();

	public abstract View getSwipedView(View itemView);

	/**
	 * Posts the vibration on the UI handler 200 ms later instead of firing it at release.
	 */
	private void triggerHapticFeedback(final RecyclerView rv) {
		Handler handler = ThreadingUtils.getUIHandler();
		handler.postDelayed(() -> PMDUiUtils.triggerHapticFeedback(rv.getContext(), HAPTIC_FEEDBACK_DURATION_MS), HAPTIC_FEEDBACK_DELAY_MS);
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		int action = e.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				startX = e.getX();
				startY = e.getY();

				itemView = rv.findChildViewUnder(e.getX(), e.getY());

				if (itemView != null) {
					swipedView = getSwipedView(itemView);
					swipedPosition = rv.getChildAdapterPosition(itemView);
				}

				if (swipedView != null) {
					// Touching the view that was left snapped keeps its current offset as the drag
					// base; any other view starts from 0.
					if (previousSwipedView == swipedView) {
						translationXAdjust = swipedView.getTranslationX();
					} else {
						translationXAdjust = 0.0f;
					}

					isDragging = false;

					if (previousSwipedView != null && previousSwipedView != swipedView) {
						previousSwipedView.animate() //
								.translationX(0) //
								.setDuration(ANIMATION_DURATION_MS) //
								.start();
					}
				}

				break;
			case MotionEvent.ACTION_MOVE:
				float endX = e.getX();
				float endY = e.getY();

				float dx = endX - startX;
				float dy = endY - startY;

				// dx and dy are measured from the ACTION_DOWN point, not from the previous move,
				// so the translation follows the total finger travel.
				handleDragging(dx, dy, rv.getWidth());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handleIfDoneDragging(rv, e);
				break;
		}

		// Always false, so the gesture is tracked without taking the event stream from the
		// RecyclerView.
		return false;
	}

	private void handleDragging(float dx, float dy, int rvWidth) {
		// A move becomes a drag once it is more horizontal than vertical and beyond 50 px. After
		// that, isDragging keeps it a drag even if the finger turns vertical.
		if (isDragging || (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > DRAG_THRESHOLD)) {
			// It's a drag... Set the dragged view's translation accordingly

			if (itemView != null) {
				isDragging = true;

				if (swipedView != null) {
					if (isSwipeOrDragAllowed(itemView) && isDragging) {
						float translationX;

						// Keeps the offset between minus the list width and 0, so the view only
						// moves left. Example with width 1000 and adjust -300: dx 100 gives min(0,
						// -200) = -200, and dx -900 gives max(-1000, -1200) = -1000.
						if (dx > 0) {
							translationX = Math.min(0, dx + translationXAdjust);
						} else {
							translationX = Math.max(rvWidth * -1, dx + translationXAdjust);
						}

						swipedView.setTranslationX(translationX);
					}
				}
			}
		}
	}

	private void handleIfDoneDragging(RecyclerView rv, MotionEvent e) {
		if (swipedView != null && isDragging) {
			float endX = e.getX();
			float dx = endX - startX;

			// Only a release to the left of the start point can snap or fully swipe. A release to
			// the right clears the snap state and closes the view.
			if (dx < 0) {
				// handle snapping
				int rvWidth = rv.getWidth();

				// Uses the view's actual offset rather than dx, so a snapped view's starting
				// offset counts. Example with width 1000: translation -700 gives 0.7, a full swipe
				// if allowed; -400 gives 0.4, a snap; -200 animates back to 0.
				float dragPercentage = Math.abs(swipedView.getTranslationX() / rv.getWidth());

				if (isFullSwipeAllowed() && dragPercentage >= DRAG_PERCENTAGE_TO_BE_CONSIDERED_FULL_SWIPE) {
					swipedView.animate() //
							.translationX(rvWidth * -1) //
							.setDuration(ANIMATION_DURATION_MS) //
							.start();
					triggerHapticFeedback(rv);
					onFullSwipe(swipedPosition);
					onSnapped(null);
				} else if (dragPercentage >= DRAG_PERCENTAGE_TO_BE_CONSIDERED_SNAP) {
					onSnapped(swipedPosition);
					previousSwipedView = swipedView;
					swipedView.animate() //
							.translationX(rvWidth * -1 * MAX_X_TRANSLATION_FACTOR_TO_EXPOSE_DELETE_OR_ARCHIVE_VIEW) //
							.setDuration(ANIMATION_DURATION_MS).start();
					triggerHapticFeedback(rv);
				} else {
					onSnapped(null);
					swipedView.animate() //
							.translationX(0) //
							.setDuration(ANIMATION_DURATION_MS) //
							.start();
				}
			} else {
				onSnapped(null);
				previousSwipedView = null;
				if (swipedView.getTranslationX() < 0) {
					swipedView.animate() //
							.translationX(0) //
							.setDuration(ANIMATION_DURATION_MS) //
							.start();
				}
			}
		}
		// Reset on every up or cancel, so the next gesture must pass the threshold again before
		// anything moves.
		isDragging = false;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}

}
