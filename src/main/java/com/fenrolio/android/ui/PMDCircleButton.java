/*
 * Builds a round icon button once, at construction. The top compound drawable is wrapped in a
 * LayerDrawable over a tinted oval, centred by insets, and set back as the top drawable. The
 * start, end and bottom drawables are kept as they were.
 */
package com.fenrolio.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.ColorUtils;

/**
 * A labelled round action button: the icon given as the top drawable (android:drawableTop) sits
 * in a circle tinted from the text colour, with the text as its label below.
 */
public class PMDCircleButton extends AppCompatTextView {

    /**
     * The circle's diameter relative to the icon's larger side.
     */
    private static final float CIRCLE_TO_ICON_RATIO = 1.6f;
    private static final int CIRCLE_ALPHA = 0x33;

    public PMDCircleButton(Context context) {
        super(context);
        init();
    }

    public PMDCircleButton(Context context, AttributeSet attrs) {
        // init runs after super, so the drawableTop and text colour from the XML attributes are
        // already applied.
        super(context, attrs);
        init();
    }

    public PMDCircleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER_HORIZONTAL);
        setClickable(true);
        setFocusable(true);

        // Relative order is start, top, end, bottom, so index 1 is the top icon.
        Drawable[] drawables = getCompoundDrawablesRelative();
        Drawable icon = drawables[1];
        // Without a sized icon, the view stays plain centred text.
        if (icon == null || icon.getIntrinsicWidth() <= 0 || icon.getIntrinsicHeight() <= 0) {
            return;
        }

        int iconWidth = icon.getIntrinsicWidth();
        int iconHeight = icon.getIntrinsicHeight();
        // A 24×20 icon gives round(24 × 1.6) = 38.
        int diameter = Math.round(Math.max(iconWidth, iconHeight) * CIRCLE_TO_ICON_RATIO);

        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.setIntrinsicWidth(diameter);
        circle.setIntrinsicHeight(diameter);
        // The colour is read only here, so a later text colour change leaves the circle as it is.
        circle.getPaint().setColor(ColorUtils.setAlphaComponent(getCurrentTextColor(), CIRCLE_ALPHA));

        LayerDrawable circledIcon = new LayerDrawable(new Drawable[]{circle, icon});
        // For 38 and 24, the inset is 7 on each side. An odd remainder goes to the right or bottom
        // inset, so 38 and 25 give 6 and 7.
        int insetX = (diameter - iconWidth) / 2;
        int insetY = (diameter - iconHeight) / 2;
        circledIcon.setLayerInset(1, insetX, insetY, diameter - iconWidth - insetX, diameter - iconHeight - insetY);

        setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], circledIcon, drawables[2], drawables[3]);
    }
}
