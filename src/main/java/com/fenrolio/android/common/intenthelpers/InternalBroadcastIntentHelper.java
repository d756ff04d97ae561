/*
 * Builds intents pinned to the app's own package, set in every constructor, so a broadcast sent
 * through the public sendBroadcast is delivered only to components in that package.
 */
package com.fenrolio.android.common.intenthelpers;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.PmdApplication;

public class InternalBroadcastIntentHelper<T extends IntentHelper> extends IntentHelper<T> {
    public InternalBroadcastIntentHelper(Context packageContext, Class<?> cls) {
        super(packageContext, cls);
        initInternalBroadcast();
    }

    public InternalBroadcastIntentHelper(String action) {
        super(action);
        initInternalBroadcast();
    }

    public InternalBroadcastIntentHelper(Intent intent) {
        super(intent);
        initInternalBroadcast();
    }

    public InternalBroadcastIntentHelper() {
        initInternalBroadcast();
    }

    /**
     * Runs after the superclass constructor, so it also applies to an intent passed in,
     * overwriting any package that intent already had.
     */
    private void initInternalBroadcast() {
        getIntent().setPackage(PmdApplication.getPmdPackageName());
    }

    @Override
    public void sendBroadcast(Context context) {
        super.sendBroadcast(context);
    }
}
