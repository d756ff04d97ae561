// Stand-in for the AT&T widgets library's com.att.widgets.lib.datetime.WheelView (library not
// served by any registry; the rest of its datetime package is in src). Holds only what this
// project uses.
package com.att.widgets.lib.datetime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel showing the items of a {@link WheelAdapter} with the current item in the
 * middle band. Dragging turns the wheel item by item, a fling keeps it turning, and on release it
 * settles on the nearest item. A cyclic wheel wraps from the last item to the first.
 *
 * Changing listeners hear every change of the current item made by turning the wheel; scrolling
 * listeners hear when a turn starts and when the wheel has settled. {@link #setCurrentItem(int)}
 * moves the wheel without notifying, so callers can set the wheels from their own data.
 */
public class WheelView extends View {

	/** Rows shown at once; the middle one is the current item. */
	private static final int VISIBLE_ITEMS = 5;
	private static final float ITEM_HEIGHT_DP = 36;
	private static final float TEXT_SIZE_DP = 20;
	private static final float HORIZONTAL_PADDING_DP = 12;
	private static final float CORNER_RADIUS_DP = 8;
	private static final int SETTLE_DURATION_MS = 200;

	/** Wheel images: 1 is the left part of a set of wheels, 2 a middle part, 3 the right part. */
	private static final int IMG_WHEEL_LEFT = 1;
	private static final int IMG_WHEEL_RIGHT = 3;

	private WheelAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	private int imgWheel;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	/** How far the items are drawn below their resting place, in pixels, less than one row. */
	private float scrollOffset;
	private boolean scrollingPerformed;
	private boolean touching;
	private int lastScrollerY;

	private int itemHeight;
	private int horizontalPadding;
	private Paint textPaint;
	private Paint currentTextPaint;
	private GradientDrawable frame;
	private GradientDrawable band;
	private Scroller scroller;
	private GestureDetector gestureDetector;

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		itemHeight = (int) dp(ITEM_HEIGHT_DP);
		horizontalPadding = (int) dp(HORIZONTAL_PADDING_DP);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(dp(TEXT_SIZE_DP));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.DKGRAY);
		currentTextPaint = new Paint(textPaint);
		currentTextPaint.setColor(Color.BLACK);
		currentTextPaint.setFakeBoldText(true);

		frame = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0xFFB0B0B0, 0xFFF4F4F4, 0xFFB0B0B0 });
		frame.setStroke(1, 0xFF606060);
		band = new GradientDrawable();
		band.setColor(0x553399FF);
		band.setStroke(1, 0xFF3366CC);

		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				scrollBy(-distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				lastScrollerY = 0;
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				postInvalidateOnAnimation();
				return true;
			}
		});
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * Picks the wheel image: 1 rounds the left edge of the frame, 3 the right edge, 2 neither, for
	 * wheels standing side by side.
	 */
	public void setImg_wheel(int imgWheel) {
		this.imgWheel = imgWheel;
		invalidate();
	}

	/**
	 * Shows the adapter's items. The current index is kept, moved to the last item if the new
	 * adapter has fewer.
	 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		int count = getItemsCount();
		if (count > 0 && currentItem >= count) {
			currentItem = count - 1;
		}
		scrollOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves the wheel to the index without notifying the listeners. A cyclic wheel wraps an index
	 * outside the items (e.g. 31 of 31 items is 0); otherwise it is held to the first or last item.
	 */
	public void setCurrentItem(int index) {
		scroller.forceFinished(true);
		scrollOffset = 0;
		currentItem = normalize(index);
		invalidate();
	}

	private int getItemsCount() {
		return adapter != null ? adapter.getItemsCount() : 0;
	}

	private int normalize(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return 0;
		}
		if (cyclic) {
			return ((index % count) + count) % count;
		}
		return Math.max(0, Math.min(count - 1, index));
	}

	private void startScrolling() {
		if (!scrollingPerformed) {
			scrollingPerformed = true;
			getParent().requestDisallowInterceptTouchEvent(true);
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (scrollingPerformed) {
			scrollingPerformed = false;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
	}

	/**
	 * Turns the wheel by delta pixels (positive moves the items down, towards earlier items) and
	 * makes the item that reaches the middle the current one.
	 */
	private void scrollBy(float delta) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		scrollOffset += delta;
		int rows = (int) (scrollOffset / itemHeight);
		int newItem = currentItem - rows;
		scrollOffset -= rows * itemHeight;

		if (cyclic) {
			newItem = ((newItem % count) + count) % count;
		} else {
			// The first item can't pass below the middle, nor the last one above it
			if (newItem < 0 || newItem > count - 1) {
				newItem = newItem < 0 ? 0 : count - 1;
				scrollOffset = 0;
				scroller.forceFinished(true);
			}
			if ((newItem == 0 && scrollOffset > 0) || (newItem == count - 1 && scrollOffset < 0)) {
				scrollOffset = 0;
			}
		}

		if (newItem != currentItem) {
			int oldItem = currentItem;
			currentItem = newItem;
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, oldItem, newItem);
			}
		}
		invalidate();
	}

	/**
	 * Runs the fling and settle animations. Once the finger is up and the wheel stands still, the
	 * nearest item is brought to rest in the middle, then the turn is reported finished.
	 */
	@Override
	public void computeScroll() {
		if (!scrollingPerformed) {
			return;
		}
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			int delta = y - lastScrollerY;
			lastScrollerY = y;
			if (delta != 0) {
				scrollBy(delta);
			}
			if (!scroller.isFinished()) {
				postInvalidateOnAnimation();
				return;
			}
		}
		if (touching) {
			return;
		}
		if (Math.abs(scrollOffset) < 1) {
			scrollOffset = 0;
			finishScrolling();
			invalidate();
			return;
		}
		int target = 0;
		if (Math.abs(scrollOffset) > itemHeight / 2f) {
			target = scrollOffset > 0 ? itemHeight : -itemHeight;
		}
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, Math.round(target - scrollOffset), SETTLE_DURATION_MS);
		postInvalidateOnAnimation();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			touching = true;
		}
		gestureDetector.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touching = false;
			// computeScroll settles the wheel once it stands still
			invalidate();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxLength = adapter != null ? Math.max(adapter.getMaximumLength(), 1) : 1;
		int desiredWidth = (int) (textPaint.measureText("0") * (maxLength + 1)) + 2 * horizontalPadding
				+ getPaddingLeft() + getPaddingRight();
		int desiredHeight = VISIBLE_ITEMS * itemHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(desiredWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(desiredHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();

		float radius = dp(CORNER_RADIUS_DP);
		float left = imgWheel == IMG_WHEEL_LEFT ? radius : 0;
		float right = imgWheel == IMG_WHEEL_RIGHT ? radius : 0;
		frame.setCornerRadii(new float[] { left, left, right, right, right, right, left, left });
		frame.setBounds(0, 0, width, height);
		frame.draw(canvas);

		float centerY = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom()) / 2f;
		band.setBounds(0, (int) (centerY - itemHeight / 2f), width, (int) (centerY + itemHeight / 2f));
		band.draw(canvas);

		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		float centerX = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight()) / 2f;
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		float baselineShift = -(metrics.ascent + metrics.descent) / 2f;
		int half = VISIBLE_ITEMS / 2 + 1;

		canvas.save();
		canvas.clipRect(0, getPaddingTop(), width, height - getPaddingBottom());
		for (int row = -half; row <= half; row++) {
			int index = currentItem + row;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			float y = centerY + row * itemHeight + scrollOffset;
			Paint paint = row == 0 ? currentTextPaint : textPaint;
			// Rows fade towards the top and bottom edges
			float distance = Math.min(1f, Math.abs(y - centerY) / (half * itemHeight));
			paint.setAlpha((int) (255 * (1f - 0.7f * distance)));
			canvas.drawText(text, centerX, y + baselineShift, paint);
		}
		canvas.restore();
	}
}
