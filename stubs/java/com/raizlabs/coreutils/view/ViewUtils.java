// Stand-in for Raizlabs CoreUtils' com.raizlabs.coreutils.view.ViewUtils (library not served by any
// registry); holds only what this project calls.
package com.raizlabs.coreutils.view;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

public class ViewUtils {

    public static void setVisibleOrGone(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setVisibleOrInvisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public static void setViewsVisibleOrGone(boolean visible, View... views) {
        for (View view : views) {
            setVisibleOrGone(view, visible);
        }
    }

    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Converts density-independent pixels to pixels for the given resources' display metrics.
     */
    public static float dipsToPixels(float dips, Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, resources.getDisplayMetrics());
    }

    /**
     * Converts density-independent pixels to pixels for the display of the given view.
     */
    public static float dipsToPixels(float dips, View view) {
        return dipsToPixels(dips, view.getResources());
    }
}
