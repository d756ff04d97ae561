/*
 * Builds and reads the intents used by the sync service. The constructor taking a context and
 * target class tags the intent with a fixed calling-app marker, which isCalledFromPmd checks on
 * the receiving side. The constructor taking an intent wraps an incoming intent without adding the
 * marker. The SyncRequest is carried as a JSON string under one extra rather than as a Parcelable.
 */
package com.fenrolio.android.sync;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;

class SyncRequestIntentHelper extends InternalBroadcastIntentHelper<SyncRequestIntentHelper>
{
    private static final String PMD = "fenroLio";

    SyncRequestIntentHelper(Context context, Class<?> targetClass)
    {
        super(context, targetClass);

        // Only outgoing intents built with this constructor get the marker.
        setCalledFromPmd();
    }

    SyncRequestIntentHelper(Intent intent)
    {
        super(intent);
    }

    private SyncRequestIntentHelper setCalledFromPmd()
    {
        getIntent().putExtra(Extras.CALLING_APP, PMD);
        return this;
    }

    boolean isCalledFromPmd()
    {
        // equals is called on the constant, so a missing extra gives false instead of an
        // exception.
        return PMD.equals(getIntent().getStringExtra(Extras.CALLING_APP));
    }

    public SyncRequestIntentHelper withSyncRequest(SyncRequest syncRequest)
    {
        getIntent().putExtra(Extras.SYNC_REQUEST, PMDUtils.getJSONParser().toJson(syncRequest));
        return this;
    }

    public SyncRequest getSyncRequest()
    {

        String syncRequestString = getIntent().getStringExtra(Extras.SYNC_REQUEST);
        // A missing or empty extra gives null, and onHandleWork then falls back to an incremental
        // sync.
        if (!TextUtils.isEmpty(syncRequestString))
        {
            return PMDUtils.getJSONParser().fromJson(syncRequestString, SyncRequest.class);
        }
        return null;
    }

    static class Extras
    {
        static final String SYNC_REQUEST = "syncRequest";
        static final String CALLING_APP = "callingApp";
    }
}
