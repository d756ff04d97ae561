/*
 * Connects the app to Firebase Cloud Messaging. It fetches or receives the device's registration
 * token and saves it, with the app's version name, to the user info in the database, and it hands
 * each incoming message to the push manager. Token fetching runs on a background thread and is
 * skipped when Google Play Services is unavailable, while the database writes are moved to a
 * separate database thread. Each incoming message is wrapped as a PushPayload built from its
 * intent extras before it is routed.
 */
package com.fenrolio.android.fcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;

public class FcmIntentService extends FirebaseMessagingService {

    private final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "FcmIntentService");

    /**
     * Startup entry point; it only triggers a token fetch and store.
     */
    public static void init(Context context) {
        storeCurrentToken(context);
    }

    public static void storeCurrentToken(Context context) {
        // The background work and the Firebase callback keep only the application context, which
        // outlives whatever component called in.
        final Context appContext = context.getApplicationContext();
        Threading.runBackgroundWork(() -> {
            // Without Play Services there is no token to fetch, and the check has already logged a
            // warning, so the work just ends.
            if (!hasPlayServices(appContext)) {
                return;
            }

            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        // A failed fetch is logged as a warning and nothing is written to the
                        // database.
                        if (!task.isSuccessful()) {
                            PMDUtils.logWarning(new Exception("Failed to fetch FCM token", task.getException()));
                            return;
                        }
                        getLogger().info("Storing current token");
                        storeToken(appContext, task.getResult());
                    });
        });
    }

    @Override
    public synchronized void onMessageReceived(RemoteMessage remoteMessage) {
        PushPayload push = new PushPayload(remoteMessage.toIntent());
        getLogger().debug(getPushLogString(push));

        Singletons.getPushManager().handlePush(push, true, this);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        getLogger().info("Received new FCM token");
        storeToken(getApplicationContext(), s);
    }

    /**
     * Builds a new logger on each call; it is static so the static token helpers can use it.
     */
    private static TaggedLogger getLogger() {
        return new TaggedLogger(Singletons.getLogger(), "FCM");
    }

    private static String getPushLogString(PushPayload push) {
        return String.format("Received Push - Priority: %d HasData: %s SyncOnly: %s HasMessage: %s",
                push.getPriority(), push.hasData(), push.isSyncOnly(), push.hasMessageId());
    }

    private static void storeToken(Context context, String token) {
        // Both updates run on the database thread in this order: the token first, then the current
        // version name.
        final Context appContext = context.getApplicationContext();
        Threading.runDatabaseWork(() -> {
            getLogger().debug("Storing token");
            DatabaseHelper.get().getUserInfo().setFcmIdAndUpdateDatabase(appContext, token);
            // Also update the App ID in the database
            DatabaseHelper.get().getUserInfo().setAppIdAndUpdateDatabase(appContext, Singletons.getVersionTracker().getCurrentVersionName());
        });
    }

    //-----------------------------------------------------------------
    // region Internal
    //-----------------------------------------------------------------

    private static boolean hasPlayServices(final Context context) {
        // Any result other than SUCCESS is logged with its code and whether the user could resolve
        // it, and counts as unavailable.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(context);

        if (result != ConnectionResult.SUCCESS) {
            PMDUtils.logWarning(
                    new IllegalStateException(
                            "Detected Play Services unavailable. " +
                                    "ResultCode=" + result + " " +
                                    "IsUserRecoverable=" + GooglePlayServicesUtil.isUserRecoverableError(result)));
            return false;
        }

        return true;
    }

    // endregion
}
