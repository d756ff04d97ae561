/*
 * Builds and reads the Intent for WifiHelpScreen. The single captive-portal flag is stored under a
 * key that must match what WifiHelpScreen.onCreate reads. withIsCaptivePortal returns the helper
 * so calls can be chained.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

public class WifiHelpScreenIntentHelper extends ActivityIntentHelper<WifiHelpScreenIntentHelper>
{
    protected WifiHelpScreenIntentHelper(Context context)
    {
        super(context, WifiHelpScreen.class);
    }

    protected WifiHelpScreenIntentHelper(Intent intent)
    {
        super(intent);
    }


    public boolean getIsCaptivePortal()
    {
        // Returns false when the flag was never set.
        return getIntent().getBooleanExtra("isCaptivePortal", false);
    }

    public WifiHelpScreenIntentHelper withIsCaptivePortal(boolean value)
    {
        getIntent().putExtra("isCaptivePortal", value);
        return this;
    }

}
