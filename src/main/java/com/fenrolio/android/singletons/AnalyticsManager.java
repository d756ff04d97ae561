/*
 * Sends app analytics to Firebase Analytics. init binds the Firebase instance once and subscribes
 * to the user id, the user profile and the product line, so each new value is written back as the
 * Firebase user id or a user property. Every event built by the shared Events object goes through
 * logEvent, which forwards it to Firebase once init has run and also writes a verbose local log
 * line.
 */
package com.fenrolio.android.singletons;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrolio.android.analytics.Events;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.database.DatabaseHelper;

public class AnalyticsManager {
    private FirebaseAnalytics firebase;
    /**
     * Events is given logEvent as its sink, so every event it builds ends up in logEvent.
     */
    private final Events events = new Events(this::logEvent);

    AnalyticsManager() { }

    public void init(Context context) {
        // Repeated init calls do nothing, so the subscriptions below are never added twice.
        if (firebase == null) {
            firebase = FirebaseAnalytics.getInstance(context);
            // 10 × 60 × 1000 = 600000 ms, so ten minutes of inactivity ends an analytics session.
            firebase.setSessionTimeoutDuration(10 * 60 * 1000);
            DatabaseHelper.get().getUniqueIds().observeUserId(context)
                .subscribe(l -> firebase.setUserId(l == null ? null : Long.toString(l)));
            Singletons.getUserProfileManager().observeUserProfile(context)
                .subscribe(p -> {
                    // A null profile reports role -1 and null credentials.
                    long roleId = -1;
                    String credentials = null;

                    if (p != null) {
                        roleId = p.getRoleId();
                        credentials = p.getCredentials();
                    }

                    firebase.setUserProperty("pmd_role_id", Long.toString(roleId));
                    firebase.setUserProperty("credentials", credentials);
                    firebase.setUserProperty("messaging_only", Boolean.toString(RoleUtils.isMessagingOnlyVersionOfApp(roleId)));
                });
            UserPreferencesManager.observeProductLine(context)
                .subscribe(pl -> firebase.setUserProperty("product_line", pl.getName()));
        }
    }

    public Events getEvents() {
        return events;
    }

    /**
     * Screen events only reach the debug log, not Firebase.
     */
    public void logScreenCreate(String screenName) {
        Singletons.getLogger().debug("ScreenView", screenName + ":Create");
    }

    public void logScreenResume(String screenName) {
        Singletons.getLogger().debug("ScreenView", screenName + ":Resume");
    }

    private void logEvent(String event, Bundle parameters) {
        // Before init, firebase is null, so events reach only the local log.
        FirebaseAnalytics local = firebase;

        if (local != null) {
            local.logEvent(event, parameters);
        }

        Singletons.getLogger().verbose("AnalyticsManager", "Log event: " + event + " Parameters: " + parameters);
    }
}
