package com.fenrolio.android.census;

import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;

/**
 * Helper for the broadcast that sets the visibility of the "none matched by MRN" banner.
 */
public class NoneMatchedByMrnBannerVisibilityIntentHelper extends InternalBroadcastIntentHelper<NoneMatchedByMrnBannerVisibilityIntentHelper> {
    private static final String ACTION = "pmdDisplayNoneMatchedByMrnBannerIntent";

    /** Constant for the name of the intent extra. */
    private static final String EXTRA_VISIBILITY = "visibility";

    public static boolean isDisplayNoneMatchedByMrnBannerIntent(Intent intent) {
        // The intent must not be null, because getAction() is called on it directly.
        return ACTION.equals(intent.getAction());
    }

    public static void addToIntentFilter(IntentFilter intentFilter) {
        intentFilter.addAction(ACTION);
    }

    public static int getVisibility(Intent intent) {
        // Defaults to View.GONE, so the banner is hidden when no visibility was set.
        return intent.getIntExtra(EXTRA_VISIBILITY, View.GONE);
    }

    /**
     * Package-private, so only census classes create this broadcast.
     */
    NoneMatchedByMrnBannerVisibilityIntentHelper() {
        super(ACTION);
    }

    /**
     * Set the visibility for the banner
     *
     * @param visibility See View.VISIBLE or View.GONE
     * @return this to allow chained setting.
     */
    public NoneMatchedByMrnBannerVisibilityIntentHelper withVisibility(int visibility) {
        getIntent().putExtra(EXTRA_VISIBILITY, visibility);
        return this;
    }
}
