// Stand-in for the AT&T widgets library's com.att.widgets.lib.button.SegmentedTextToggleButton
// (library not served by any registry). Holds only what this project uses.
package com.att.widgets.lib.button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A row of segments of which exactly one is selected. The segments are this layout's children
 * (typically {@link TextToggleButton}s), index 0 first. Tapping a segment selects it, turns the
 * others off and then performs a click on this view, so its click listener (or android:onClick)
 * can read {@link #getSelectedIndex()}.
 */
public class SegmentedTextToggleButton extends LinearLayout {

	private int selectedIndex;

	private final View.OnClickListener segmentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View segment) {
			setSelectedIndex(indexOfChild(segment));
			performClick();
		}
	};

	public SegmentedTextToggleButton(Context context) {
		super(context);
	}

	public SegmentedTextToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SegmentedTextToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		child.setOnClickListener(segmentClickListener);
		showSelection();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Selects the segment at the index without performing a click.
	 */
	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
		showSelection();
	}

	private void showSelection() {
		for (int i = 0; i < getChildCount(); i++) {
			View segment = getChildAt(i);
			boolean selected = i == selectedIndex;
			if (segment instanceof Checkable) {
				((Checkable) segment).setChecked(selected);
			}
			segment.setSelected(selected);
		}
	}
}
