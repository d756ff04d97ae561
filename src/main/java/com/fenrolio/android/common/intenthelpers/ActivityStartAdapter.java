/*
 * Represents the host that launches an activity, either an Activity or a support Fragment,
 * together with a request code. The static from methods pick the subclass.
 * IntentHelper.startActivity(adapter) and ActivityForResultHelper.start(adapter) hand themselves
 * to the adapter, which calls back with its stored host, so one call site works for either host
 * type.
 */
package com.fenrolio.android.common.intenthelpers;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

public abstract class ActivityStartAdapter {

    public static ActivityStartAdapter from(Activity activity, int requestCode) {
        return new ActivityAdapter(activity, requestCode);
    }

    public static ActivityStartAdapter from(Fragment fragment, int requestCode) {
        return new FragmentAdapter(fragment, requestCode);
    }

    public abstract void startActivityForResult(ActivityForResultHelper helper);

    public abstract Context getContext();

    /**
     * Package-private so only helpers in this package drive it; it dispatches to the IntentHelper
     * overload that matches the stored host type.
     */
    abstract void startActivity(IntentHelper<?> intentHelper);

    static class ActivityAdapter extends ActivityStartAdapter {
        private final Activity activity;
        private final int requestCode;

        ActivityAdapter(Activity activity, int requestCode) {
            this.activity = activity;
            this.requestCode = requestCode;
        }

        @Override
        public void startActivityForResult(ActivityForResultHelper helper) {
            helper.start(activity, requestCode);
        }

        @Override
        public Context getContext() {
            return activity;
        }

        @Override
        void startActivity(IntentHelper<?> intentHelper) {
            intentHelper.startActivity(activity);
        }
    }

    static class FragmentAdapter extends ActivityStartAdapter {
        private final Fragment fragment;
        private final int requestCode;

        FragmentAdapter(Fragment fragment, int requestCode) {
            this.fragment = fragment;
            this.requestCode = requestCode;
        }

        @Override
        public void startActivityForResult(ActivityForResultHelper helper) {
            helper.start(fragment, requestCode);
        }

        @Override
        public Context getContext() {
            // Returns whatever the fragment's getContext returns, which is null while the fragment
            // is not attached.
            return fragment.getContext(); 
        }

        @Override
        void startActivity(IntentHelper<?> intentHelper) {
            intentHelper.startActivity(fragment);
        }
    }
}
