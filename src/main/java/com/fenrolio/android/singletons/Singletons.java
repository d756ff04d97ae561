/*
 * Holds the app-wide managers in static fields and hands them out through static getters. Some
 * managers are built when the class loads, and init then sets up the logger before initializing
 * them in a fixed order with the application context. The rest are built on first use through
 * double-checked locking on Singletons.class over volatile fields. The biometrics and
 * visit-settings getters throw SingletonsInitializationException if appContext is still null, so
 * init must come first.
 */
package com.fenrolio.android.singletons;

import android.content.Context;

import com.fenrolio.android.census.CensusSettingsManager;
import com.fenrolio.android.common.VisitSettingsManager;
import com.fenrolio.android.database.ChargeCodeGroupingsManager;
import com.fenrolio.android.fcm.FcmIntentService;
import com.fenrolio.android.fcm.PMDNotificationManager;
import com.fenrolio.android.fcm.PushManager;
import com.fenrolio.android.util.CrashlyticsLogger;
import com.fenrolio.android.util.DebugLogger;
import com.fenrolio.android.util.FileLogger;
import com.fenrolio.android.util.Logger;
import com.fenrolio.android.util.LoggerPair;

public class Singletons
{

    private Singletons()
    {
    }

    /**
     * Make sure ALL singletons that need to be initialized are initialized in this method.
     */
    public static void init(Context context)
    {
        // The application context is kept instead of the caller's context, so long-lived managers
        // do not hold an Activity.
        appContext = context.getApplicationContext();
        CrashlyticsLogger crashlyticsLogger = new CrashlyticsLogger();

        // With file logging on, logger is a nested LoggerPair of the file, Crashlytics and debug
        // loggers; otherwise it is the Crashlytics logger alone and fileLogger stays null.
        if (FileLogger.enabled())
        {
            fileLogger = new FileLogger(appContext);
            logger = new LoggerPair(fileLogger, new LoggerPair(crashlyticsLogger, new DebugLogger()));
        }
        else
        {
            logger = crashlyticsLogger;
        }

        // logger is assigned before any manager's init runs, so OngoingCallManager.init, which
        // wraps getLogger() in a TaggedLogger, receives the logger built above.
        getCrashReportingManager().init(appContext);
        getAnalyticsManager().init(appContext);
        getVersionTracker().init(appContext);
        getNotificationManager().init(appContext);
        getIncomingCallManager().init(appContext);
        getOngoingCallManager().init(appContext);
        FcmIntentService.init(appContext);
    }

    /**
     * Sets up only a debug logger, for tests.
     */
    public static void init_testing()
    {
        // Only logger is set; appContext stays null, so getBiometricsManager and
        // getVisitSettingsManager throw in tests.
        logger = new DebugLogger();
    }

    public static Logger getLogger()
    {
        return logger;
    }

    /**
     * Returns null when file logging is disabled or before init.
     */
    public static FileLogger getFileLogger(){ return fileLogger;}


    public static CrashReportingManager getCrashReportingManager()
    {
        return crashReportingManager;
    }

    public static VersionTracker getVersionTracker()
    {
        return versionTracker;
    }

    /**
     * The unlocked first check skips the lock once the instance exists; the second check inside
     * the lock stops two threads that both saw null from each creating one.
     */
    public static UserProfileManager getUserProfileManager()
    {
        if (userProfileManager == null)
        {
            synchronized (Singletons.class)
            {
                if (userProfileManager == null)
                {
                    userProfileManager = new UserProfileManager();
                }
            }
        }
        return userProfileManager;
    }

    public static AnalyticsManager getAnalyticsManager()
    {
        if (analyticsManager == null)
        {
            synchronized (Singletons.class)
            {
                if (analyticsManager == null)
                {
                    analyticsManager = new AnalyticsManager();
                }
            }
        }
        return analyticsManager;
    }

    public static PerformanceMonitoring getPerformanceMonitoring()
    {
        if (performanceMonitoring == null)
        {
            synchronized (Singletons.class)
            {
                if (performanceMonitoring == null)
                {
                    performanceMonitoring = new PerformanceMonitoring();
                }
            }
        }
        return performanceMonitoring;
    }

    public static BiometricsManager getBiometricsManager()
    {
        if (biometricsManager == null)
        {
            synchronized (Singletons.class)
            {
                if (biometricsManager == null)
                {
                    // When appContext is missing this throws and leaves the field null, so a call
                    // after init can still create the manager.
                    if(appContext == null)
                        onAppContextNullAndNeeded();
                    else
                        biometricsManager = new BiometricsManager(appContext);
                }
            }
        }
        return biometricsManager;
    }

    public static PMDNotificationManager getNotificationManager()
    {
        return notificationManager;
    }

    public static PmdDnsDiscovery getPmdDnsDiscovery(){ return pmdDnsDiscovery; }

    public static PushManager getPushManager()
    {
        if (pushManager == null)
        {
            synchronized (Singletons.class)
            {
                if (pushManager == null)
                {
                    pushManager = new PushManager();
                }
            }
        }
        return pushManager;
    }

    public static IncomingCallManager getIncomingCallManager()
    {
        return incomingCallManager;
    }

    public static OngoingCallManager getOngoingCallManager()
    {
        return ongoingCallManager;
    }

    public static VisitSettingsManager getVisitSettingsManager()
    {
        if (visitSettingsManager == null)
        {
            synchronized (Singletons.class)
            {
                if (visitSettingsManager == null)
                {
                    if(appContext == null)
                        onAppContextNullAndNeeded();
                    else
                        visitSettingsManager = new VisitSettingsManager(appContext);
                }
            }
        }
        return visitSettingsManager;
    }

    public static ChargeCodeGroupingsManager getChargeGroupingsManager()
    {
        if (chargeCodeGroupingsManager == null)
        {
            synchronized (Singletons.class)
            {
                if (chargeCodeGroupingsManager == null)
                {
                    chargeCodeGroupingsManager = new ChargeCodeGroupingsManager();
                }
            }
        }
        return chargeCodeGroupingsManager;
    }

    public static UIPrefs getUiPrefs()
    {
        if (uiPrefs == null)
        {
            synchronized (Singletons.class)
            {
                if (uiPrefs == null)
                {
                    uiPrefs = new UIPrefs();
                    // init runs with appContext here without the null check made by the biometrics
                    // and visit-settings getters.
                    uiPrefs.init(appContext);
                }
            }
        }
        return uiPrefs;
    }

    public static CensusSettingsManager getCensusSettings() {
        if (censusSettings == null)
        {
            synchronized (Singletons.class)
            {
                if (censusSettings == null)
                {
                    // appContext is passed without a null check, as in getUiPrefs.
                    censusSettings =  new CensusSettingsManager(appContext);
                }
            }
        }

        return censusSettings;
    }

    private static void onAppContextNullAndNeeded()
    {
        // An IllegalStateException subclass, so callers need no throws clause and the failure
        // surfaces at the first getter used too early.
        throw new SingletonsInitializationException("Tried to initialize Singletons while context was null - initialization order is incorrect.");
    }

    /*
    Created eagerly
     */
    private static Logger logger;
    private static FileLogger fileLogger;
    /**
     * Built when the class loads but not ready for use until init calls its init with the context.
     */
    private static CrashReportingManager crashReportingManager = new CrashReportingManager();
    private static final VersionTracker versionTracker = new VersionTracker();
    /**
     * The DNS discovery object needs no context and no init call, so it can be used before init.
     */
    private static PmdDnsDiscovery pmdDnsDiscovery = new PmdDnsDiscovery();
    private static IncomingCallManager incomingCallManager = new IncomingCallManager();
    private static OngoingCallManager ongoingCallManager = new OngoingCallManager();
    private static PMDNotificationManager notificationManager = new PMDNotificationManager();

    /*
    Created lazily, mostly from appContext
     */
    private static Context appContext;
    /**
     * volatile is required by the double-checked getters, so another thread never sees a reference
     * to an object that is still being built.
     */
    private static volatile CensusSettingsManager censusSettings;
    private static volatile VisitSettingsManager visitSettingsManager;
    private static volatile UIPrefs uiPrefs;
    private static volatile BiometricsManager biometricsManager;
    private static volatile ChargeCodeGroupingsManager chargeCodeGroupingsManager;

    /*
    Created lazily
     */
    private static volatile UserProfileManager userProfileManager;
    private static volatile AnalyticsManager analyticsManager;
    private static volatile PerformanceMonitoring performanceMonitoring;
    private static volatile PushManager pushManager;

    /**
     * A default fallback exception signaling a pathway to initialization error
     * You should ensure that all singleton initialization occurs in the correct order throughout the app.
     * DO NOT use your own isInitialized variable to entry-control your ways around this.
     */
    private static class SingletonsInitializationException extends IllegalStateException
    {
        SingletonsInitializationException(String msg)
        {
            super(msg);
        }
    }

}
