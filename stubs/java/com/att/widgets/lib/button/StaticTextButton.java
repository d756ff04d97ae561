// Stand-in for the AT&T widgets library's com.att.widgets.lib.button.StaticTextButton (library not
// served by any registry). Holds only what this project uses.
package com.att.widgets.lib.button;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * A button with a fixed label whose look is chosen by {@link #setType(int)}: type 1 is a plain
 * (secondary) button, type 2 a primary button; any other type keeps the default look.
 */
public class StaticTextButton extends Button {

	private static final int TYPE_SECONDARY = 1;
	private static final int TYPE_PRIMARY = 2;

	public StaticTextButton(Context context) {
		super(context);
	}

	public StaticTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StaticTextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setType(int type) {
		int normal;
		int pressed;
		if (type == TYPE_PRIMARY) {
			normal = 0xFF1F6FC5;
			pressed = 0xFF154E8C;
		} else if (type == TYPE_SECONDARY) {
			normal = 0xFFD6D6D6;
			pressed = 0xFFA8A8A8;
		} else {
			return;
		}
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, roundedRect(pressed));
		background.addState(new int[] { -android.R.attr.state_enabled }, roundedRect(0xFFEEEEEE));
		background.addState(new int[0], roundedRect(normal));
		setBackground(background);
	}

	private GradientDrawable roundedRect(int color) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		shape.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
		return shape;
	}
}
