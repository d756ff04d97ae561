/*
 * Subscribes to the user profile stream and the stored user-info stream, and writes one debug line
 * for each value either stream emits, tagged UserInfoLogger. Each call to start adds two more
 * subscriptions.
 */
package com.fenrolio.android;

import android.content.Context;

import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;

import java.util.Locale;

public class UserInfoLogger {

    private static final String LOG_TAG = "UserInfoLogger";

    public static void start(Context context) {
        TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), LOG_TAG);

        Singletons.getUserProfileManager().observeUserProfile(context).subscribe(
                (profile -> {
                    // A null profile is logged as a fixed message instead of reading its fields.
                    // Locale.US keeps the %d values in ASCII digits whatever the device locale.
                    String message = profile == null ? "Profile is null" :
                            String.format(Locale.US, "Profile: ID:%d, Role:%d, TimeZone:%s", profile.getId(), profile.getRoleId(), profile.getTimeZoneString());
                    logger.debug(message);
                })
        );

        DatabaseHelper.get().getUserInfo().observeUserInfo().subscribe(
                (userInfo -> {
                    String message = userInfo == null ? "UserInfo is null" :
                            String.format(Locale.US, "UserInfo: Username:%s, DeviceID:%d", userInfo.getUsername(), userInfo.getDeviceId());
                    logger.debug(message);
                })
        );
    }

}
