// Stand-in for the AT&T widgets library's com.att.widgets.lib.button.TextToggleButton (library not
// served by any registry). Holds only what this project uses.
package com.att.widgets.lib.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * A toggle button with its own text for the on and off states (setText, setTextOn, setTextOff).
 * Placed inside a {@link SegmentedTextToggleButton} it serves as one of its segments.
 */
public class TextToggleButton extends ToggleButton {

	public TextToggleButton(Context context) {
		super(context);
	}

	public TextToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
