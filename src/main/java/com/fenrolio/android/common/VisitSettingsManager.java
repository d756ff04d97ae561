/*
 * Remembers the supervising provider profile id chosen for visits until the next local midnight,
 * in its own shared-preferences file. cacheSupervisingProviderProfileId stores the id together
 * with that expiry. getCachedSupervisingProviderProfileId returns it only within that day.
 * Throughout, 0 stands for nothing cached.
 */
package com.fenrolio.android.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class VisitSettingsManager {
    private static final String VISIT_SUPERVISING_CACHE_TIMEOUT = "visitSupervisingCacheTimeout";
    private static final String VISIT_SUPERVISING_CACHE_PROVIDER_ID = "visitSupervisingCacheProviderId";

    private static final long MILLISECONDS_IN_DAY = 86400000L;

    private static final String VISIT_SETTINGS_MANAGER = "visitSettingsManager";

    private SharedPreferences sharedPreferences;

    public VisitSettingsManager(final Context context) {
        sharedPreferences = PMDUtils.getSharedPreferences(context.getApplicationContext(), VISIT_SETTINGS_MANAGER);
    }

    public long getCachedSupervisingProviderProfileId() {
        long timeout = sharedPreferences.getLong(VISIT_SUPERVISING_CACHE_TIMEOUT, 0);
        // The id is valid only between one day before expiry and the expiry itself. Cached at
        // 15:30, it is returned until midnight and 0 afterwards, and a clock set back before that
        // day also yields 0. With nothing stored, the timeout is 0 and the test fails.
        if (System.currentTimeMillis() < timeout && System.currentTimeMillis() > timeout - MILLISECONDS_IN_DAY) {
            return sharedPreferences.getLong(VISIT_SUPERVISING_CACHE_PROVIDER_ID, 0);
        } else {
            return 0;
        }
    }

    /**
     * Writes both keys with commit, which saves synchronously, so a read right after sees 0.
     */
    public void clearCachedSupervisingProviderProfileId() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(VISIT_SUPERVISING_CACHE_TIMEOUT, 0);
        editor.putLong(VISIT_SUPERVISING_CACHE_PROVIDER_ID, 0);
        editor.commit();
    }

    /**
     * Ids of 0 or less are ignored, which keeps 0 free to mean none.
     */
    public void cacheSupervisingProviderProfileId(long supervisingProviderProfileId) {
        if (supervisingProviderProfileId <= 0) {
            return;
        }

        // Truncates the current time to today's midnight and adds one day, giving the next local
        // midnight as the expiry.
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(VISIT_SUPERVISING_CACHE_TIMEOUT, calendar.getTimeInMillis());
        editor.putLong(VISIT_SUPERVISING_CACHE_PROVIDER_ID, supervisingProviderProfileId);
        editor.commit();
    }
}
