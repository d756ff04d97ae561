package com.fenrolio.android.census;

import android.content.Intent;
import android.content.IntentFilter;

import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;

public class SearchCompletedIntentHelper extends InternalBroadcastIntentHelper<SearchCompletedIntentHelper> {
    private static final String ACTION = "pmdSearchCompleted";

    /**
     * Package-private. The intent must not be null.
     */
    static boolean isSearchCompletedIntent(Intent intent) {
        return ACTION.equals(intent.getAction());
    }

    public static void addToIntentFilter(IntentFilter intentFilter) {
        intentFilter.addAction(ACTION);
    }

    /**
     * Package-private, so only census classes send this broadcast.
     */
    SearchCompletedIntentHelper() {
        super(ACTION);
    }

    /**
     * Wraps a received intent so its extras can be read.
     */
    SearchCompletedIntentHelper(Intent intent) {
        super(intent);
    }

    /**
     * When the search is the final search (whether that's an async search, or an immediate search) this should be set to true.  for immediate searches that are completing this is also set to
     * true.  for searches along the way this flag should be set to false.
     */
    public SearchCompletedIntentHelper withIsFinallyCompleted(boolean flag) {
        getIntent().putExtra(Extras.FINALLY_COMPLETED, flag);

        return this;
    }

    public boolean isFinallyCompleted() {
        // Returns false when the flag was never set, so intermediate results are assumed unless
        // the sender says otherwise.
        return getIntent().getBooleanExtra(Extras.FINALLY_COMPLETED, false);
    }

    /** Specify a position in the list to be selected - if you want something selected. */
    public SearchCompletedIntentHelper withPositionToSelect(int position) {
        getIntent().putExtra(Extras.POSITION_TO_SELECT, position);

        return this;
    }

    public int getPositionToSelect() {
        // Returns -1 when no position was given, meaning nothing should be selected.
        return getIntent().getIntExtra(Extras.POSITION_TO_SELECT, -1);
    }

    /** Constants holding the strings to pass to the intent extras. */
    private static class Extras {
        private static final String FINALLY_COMPLETED = "isFinallyCompleted",
            POSITION_TO_SELECT = "positionToSelect";
    }
}
