package com.fenrolio.android;

import androidx.multidex.MultiDexApplication;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.Connection;
import com.fenrolio.android.util.Threading;

public final class PmdApplication extends MultiDexApplication
{
    public static String getPmdPackageName()
    {
        return packageName;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Until onCreate runs, getPmdPackageName returns null.
        packageName = getPackageName();

        // this needs to run first before any other init stuff
        PMDUtils.setContext(this);

        // Runs after PMDUtils has its context and before any background work is queued.
        Connection.init(this);
        Singletons.init(this);

        // log an initial comment
        Threading.runBackgroundWork(() -> PMDUtils.logComment("Application started"));

        // start the UserInfoLogger after everything has been initialized
        Threading.runBackgroundWork(() -> UserInfoLogger.start(this));
    }

    private static String packageName;
}
