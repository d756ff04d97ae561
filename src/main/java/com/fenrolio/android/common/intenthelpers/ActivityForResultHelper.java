/*
 * Launches an IntentHelper's intent for a result, either directly from an Activity or support
 * Fragment with a request code, or through an ActivityStartAdapter that supplies both.
 */
package com.fenrolio.android.common.intenthelpers;

import android.app.Activity;

import androidx.fragment.app.Fragment;

public class ActivityForResultHelper {
    private IntentHelper<?> intentHelper;

    ActivityForResultHelper(IntentHelper<?> intentHelper) {
        this.intentHelper = intentHelper;
    }

    public void start(Activity activity, int requestCode) {
        intentHelper.startActivityForResult(activity, requestCode);
    }

    public void start(Fragment fragment, int requestCode) {
        intentHelper.startActivityForResult(fragment, requestCode);
    }

    /**
     * The adapter calls back into one of the two overloads above with its own stored host and
     * request code.
     */
    public void start(ActivityStartAdapter adapter) {
        adapter.startActivityForResult(this);
    }
}
