/*
 * Makes IntentHelper's protected animation and start methods public so callers outside the package
 * can configure and launch activity intents; each override only calls the superclass. The
 * self-type T lets chained calls return the caller's subclass type.
 */
package com.fenrolio.android.common.intenthelpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class ActivityIntentHelper<T extends ActivityIntentHelper> extends IntentHelper<T> {
    public ActivityIntentHelper(String action) {
        super(action);
    }

    public ActivityIntentHelper(Context context, Class<?> cls) {
        super(context, cls);
    }

    public ActivityIntentHelper(Intent intent) {
        super(intent);
    }

    /**
     * Widening to public is the only change; the result is the same helper, cast to T, so calls
     * can be chained.
     */
    @Override
    public T asSlideOverFromRight(Context context) {
        return super.asSlideOverFromRight(context);
    }

    @Override
    public T asSlideOverFromBottom(Context context) {
        return super.asSlideOverFromBottom(context);
    }

    @Override
    public void startActivity(Context context) {
        super.startActivity(context);
    }

    @Override
    public void startActivityForResult(Activity activity, int requestCode) {
        super.startActivityForResult(activity, requestCode);
    }

    @Override
    public void startActivity(Fragment fragment) {
        super.startActivity(fragment);
    }

    @Override
    public void startActivity(android.app.Fragment fragment) {
        super.startActivity(fragment);
    }

    @Override
    public void startActivity(ActivityStartAdapter adapter) {
        super.startActivity(adapter);
    }
}
