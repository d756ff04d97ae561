/*
 * Drives the app's push, alarm and notification paths inside Robolectric against an in-process
 * server. Each test signs a profile in through Host and posts a message on the server. It then
 * hands a push to FcmIntentService, fires a scheduled alarm from the shadow AlarmManager, or
 * triggers a notification action. The result is checked in the app's database, in the shadow
 * NotificationManager or in the server's recorded messages and devices. Building a push requires
 * the device to have uploaded its public key first, because the body is encrypted for that key.
 * Every wait goes through run, which idles the main looper in 200 ms steps so that delayed work
 * and started services advance between checks.
 */
package com.fenrolio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.WorkManager;

import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.fcm.FcmIntentService;
import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.messaging.PushNotificationWorker;
import com.fenrolio.android.sync.DeleteAttachmentsReceiver;
import com.fenrolio.android.sync.SyncActions;
import com.fenrolio.android.sync.SyncNowReceiver;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import stubserver.Model;
import stubserver.StubServer;

/**
 * Push notifications and their actions and background sync, from a signed-in
 * MainActivity with the replacement server behind it; drlee writes to drsmith.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndSyncJobsTest {
    /**
     * Set again in setUp before each test, because Robolectric gives each test method its own
     * application.
     */
    private Application app;
    /**
     * Started anew before each test; every message, profile and device the assertions read comes
     * from it.
     */
    private StubServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before sign-in so that posting notifications is not blocked by a missing runtime
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server = Host.startServer();
    }

    /** A push for drlee's message fetches it, shows its decrypted text, and a reply from the notification reaches the server. */
    @Test
    public void pushShowsTheDecryptedMessageAndTheNotificationReplyReachesTheServer() throws Exception {
        Host.signIn("drsmith");
        // The message exists only on the server until a push or a sync brings it down; its id and
        // conversationId feed the push payload.
        Model.Message sent = server.postMessage("drlee", List.of("drsmith"), "Lab results are back");

        // Calls the service's handler directly, as Firebase's delivery would. The isProduction
        // value "0" is the one this device shows, unlike the "1" used in the environment-gate
        // test.
        Robolectric.setupService(FcmIntentService.class).onMessageReceived(push(sent, "Lab results are back", "0"));

        // Waits until a notification is posted and takes the first one the shadow manager holds.
        Notification shown = awaitNotification();
        // The text comes from the decrypted encryptedMessage field; messagePayload carries only
        // the sender's name.
        assertEquals("Lab results are back", lastMessageText(shown));
        assertNotNull(DatabaseHelper.get().getMessages().getById(app, sent.id));

        // Sends the typed text through the reply action's PendingIntent as RemoteInput results.
        reply(shown, "On my way");

        // The reply counts only if it lands in the same conversation, from the signed-in profile,
        // with exactly the typed body.
        assertTrue(run(() -> server.getMessages().stream().anyMatch(m -> m.conversationId == sent.conversationId
                && m.fromProfileId == server.getProfile("drsmith").id && m.body.equals("On my way"))));
    }

    /** The background alarm's sync brings drlee's message down, and a failed sync shows the error bar. */
    @Test
    public void alarmSyncFetchesTheMessageAndAFailedSyncShowsTheErrorBar() throws Exception {
        // signIn returns the MainActivity it opened, which is used below to pause it and to read
        // its error bar.
        MainActivity main = Host.signIn("drsmith");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm is found by the receiver class its PendingIntent targets; the wait allows for
        // it being set some time after sign-in.
        assertTrue("AutoSyncService set the background sync alarm", run(() -> alarm(alarms, SyncNowReceiver.class) != null));
        // The user leaves the app: the foreground timer stops, only the alarm syncs.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        Model.Message sent = server.postMessage("drlee", List.of("drsmith"), "Room 4 is ready");
        // Confirms nothing has synced the message yet, so finding it later is the alarm's doing.
        assertNull(DatabaseHelper.get().getMessages().getById(app, sent.id));

        // Sends the alarm's PendingIntent to SyncNowReceiver, which starts one background sync.
        alarms.fireAlarm(alarm(alarms, SyncNowReceiver.class));
        assertTrue(run(() -> DatabaseHelper.get().getMessages().getById(app, sent.id) != null));
        // Reading the body back checks that the message text was stored, not only its row.
        assertEquals("Room 4 is ready", DatabaseHelper.get().getMessages().getById(app, sent.id).getBody(app, false).text);

        TextView bar = main.findViewById(R.id.sync_error);
        // The bar starts hidden after the successful sync, so the VISIBLE check below can only
        // come from the failed sync.
        assertEquals(View.GONE, bar.getVisibility());
        // With the server stopped, the next alarm's sync cannot reach it and fails.
        server.stop();
        alarms.fireAlarm(alarm(alarms, SyncNowReceiver.class));
        assertTrue("the sync-error bar shows", run(() -> bar.getVisibility() == View.VISIBLE));
        // Only the start of the bar's text is fixed; anything after it is left unchecked.
        assertTrue(bar.getText().toString().startsWith("Unable to sync"));
    }

    /** The environment gate: a push meant for production devices still syncs, but shows nothing on a device of another server. */
    @Test
    public void aPushForAnotherEnvironmentSyncsButShowsNoNotification() throws Exception {
        Host.signIn("drsmith");
        Model.Message sent = server.postMessage("drlee", List.of("drsmith"), "Call me back");

        // isProduction "1" marks the push for production devices, which this device is not.
        Robolectric.setupService(FcmIntentService.class).onMessageReceived(push(sent, "Call me back", "1"));

        // The sync still runs, so the message row appears even though nothing is shown.
        assertTrue(run(() -> DatabaseHelper.get().getMessages().getById(app, sent.id) != null));
        // Idles five more seconds so that any notification work, including WorkManager's delayed
        // work, would have been enqueued by now.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // An empty list for the worker's tag shows that PushNotificationWorker was never enqueued,
        // not merely that it has not run yet.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(PushNotificationWorker.class.getName()).get().isEmpty());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    /** The notification's mark-as-read action marks the conversation read on the server (which acknowledges the change) and takes the notification away. */
    @Test
    public void markAsReadFromTheNotificationReachesTheServer() throws Exception {
        Host.signIn("drsmith");
        Model.Message sent = server.postMessage("drlee", List.of("drsmith"), "Please sign the note");
        Robolectric.setupService(FcmIntentService.class).onMessageReceived(push(sent, "Please sign the note", "0"));
        Notification shown = awaitNotification();

        // Fires the action's PendingIntent with no fill-in intent; the action is matched by its
        // title from the string resource.
        action(shown, app.getString(R.string.Notifications_Action_MarkAsRead)).actionIntent.send();

        // The server adds this profile id to the message's readBy once the change is uploaded.
        long me = server.getProfile("drsmith").id;
        assertTrue(run(() -> server.getMessages().stream().anyMatch(m -> m.id == sent.id && m.readBy.contains(me))));
        // The server's acknowledgement removes the uploaded change, so it is not sent again.
        assertTrue(run(() -> DatabaseHelper.get().getLocalChanges().getAllPendingChangesSorted(app).isEmpty()));
        // By the time the pending changes are empty, the notification has also been removed.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    /** Once the message is read here (a reply from the notification reads it), the server's dismiss push clears the notification. */
    @Test
    public void aDismissPushClearsTheNotificationOfAMessageReadHere() throws Exception {
        Host.signIn("drsmith");
        Model.Message sent = server.postMessage("drlee", List.of("drsmith"), "Are you free?");
        Robolectric.setupService(FcmIntentService.class).onMessageReceived(push(sent, "Are you free?", "0"));
        // Replying from the notification marks the message read locally, which the dismiss push
        // below requires.
        reply(awaitNotification(), "Yes");
        assertTrue(run(() -> DatabaseHelper.get().getMessages().getById(app, sent.id).isRead()));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reply leaves the notification in place, so exactly one is shown before the dismiss
        // push.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // A data-only push: the sync-only and dismiss flags together with messageId choose which
        // notification to clear.
        Robolectric.setupService(FcmIntentService.class).onMessageReceived(new RemoteMessage.Builder("fcm@gcm.googleapis.com")
                .addData("isSyncTriggerOnly", "1")
                .addData("shouldDismissMessageNotification", "1")
                .addData("messageId", Long.toString(sent.id))
                .build());

        assertTrue(run(() -> shadowOf(manager).getAllNotifications().isEmpty()));
    }

    /** A token Firebase hands over later is stored and sent to the server with the next sync. */
    @Test
    public void aNewPushTokenReachesTheServerWithTheNextSync() {
        Host.signIn("drsmith");
        long me = server.getProfile("drsmith").id;

        // onNewToken stores the token in user info; the token only reaches the server with a later
        // sync.
        Robolectric.setupService(FcmIntentService.class).onNewToken("token-after-rotation");
        assertTrue(run(() -> "token-after-rotation".equals(DatabaseHelper.get().getUserInfo().getFcmId(app))));
        // Starts the sync explicitly; the wait below drives it through to the server.
        SyncActions.syncNow(app);

        // The token must sit on a device row belonging to the signed-in profile.
        assertTrue(run(() -> server.getDevices().stream().anyMatch(d -> d.profileId == me && "token-after-rotation".equals(d.pushToken))));
    }

    /** While a screen is open, a pull on the census list and the foreground timer each sync; the spinner stops after the sync. */
    @Test
    public void pullToRefreshAndTheForegroundTimerSyncWhileTheAppIsOpen() {
        MainActivity main = Host.signIn("drsmith");
        // A condition that is already true still makes run idle the looper once for 200 ms,
        // letting sign-in work settle before the message is posted.
        run(() -> true);
        Model.Message first = server.postMessage("drlee", List.of("drsmith"), "First");
        // The pull layout is found by type among the shown views, because no view id is used for
        // it here.
        SwipeToRefreshSyncLayout pull = find(main.getWindow().getDecorView(), SwipeToRefreshSyncLayout.class);
        // How the pull gesture ends: the spinner shows and the layout's refresh listener is told.
        pull.setRefreshing(true);
        // The gesture is not simulated. Instead, the listener is read from SwipeRefreshLayout's
        // private field and called, which starts the sync wired to the pull.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        // Well before the timer's first tick (the practice's foreground interval is 15 s).
        assertTrue(run(() -> DatabaseHelper.get().getMessages().getById(app, first.id) != null, 8000));
        // The spinner clearing shows that the refresh path ends the refreshing state once its sync
        // is done.
        assertTrue("the spinner stops", run(() -> !pull.isRefreshing(), 8000));

        Model.Message second = server.postMessage("drlee", List.of("drsmith"), "Second");
        // No pull follows, so this waits on the foreground timer; 40 s leaves room for more than
        // two 15 s ticks.
        assertTrue(run(() -> DatabaseHelper.get().getMessages().getById(app, second.id) != null, 40000));
    }

    /** The daily housekeeping alarm deletes attachment files older than ten days and keeps newer ones. */
    @Test
    public void dailyHousekeepingDeletesAttachmentFilesOlderThanTenDays() throws Exception {
        Host.signIn("drsmith");
        // Eleven days is past the ten-day limit; the nine-day file below is inside it.
        File old = attachmentFile("old.jpg", 11);
        File recent = attachmentFile("recent.jpg", 9);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(run(() -> alarm(alarms, DeleteAttachmentsReceiver.class) != null));
        // The housekeeping alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(alarms, DeleteAttachmentsReceiver.class).interval);

        alarms.fireAlarm(alarm(alarms, DeleteAttachmentsReceiver.class));

        // Only the old file is awaited; the recent file is checked once that deletion has
        // happened.
        assertTrue(run(() -> !old.exists()));
        assertTrue(recent.exists());
    }

    // ------------------------------------------------------------------ helpers

    private File attachmentFile(String name, int daysAgo) throws Exception {
        // Writes a three-byte file and records it as an attachment downloaded daysAgo days before
        // now.
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // Both files are written now, so their modification times are equal. Only this recorded
        // time separates old from recent, for example now minus 11 days against now minus 9 days.
        DatabaseHelper.get().getAttachments().getBulkInserter(app).insertSingleRecord(new Attachment(file.getPath(), name,
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo), AttachmentStatus.DOWNLOAD_SUCCESSFUL));
        return file;
    }

    /** The first shown view of the type. */
    private static <T extends View> T find(View view, Class<T> type) {
        // The view is checked before its children, so the first shown match in depth-first order
        // wins. A hidden view of the type is skipped, but its children are still searched.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when no shown view of the type is in the tree.
        return null;
    }

    /** The push Firebase delivers for a message, its body encrypted as the server does it for the key the device uploaded. */
    private RemoteMessage push(Model.Message message, String body, String isProduction) throws Exception {
        // Waits for the key upload, because the push cannot be built without that key.
        assertTrue("the device uploaded its public key", run(() -> uploadedKey() != null));
        // The uploaded key is Base64 of an X.509-encoded RSA public key; the MIME decoder also
        // accepts line breaks inside it.
        PublicKey rsa = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getMimeDecoder().decode(uploadedKey())));
        // A fresh 128-bit AES key encrypts the body, and only that key is encrypted with RSA. The
        // app must undo both layers to show the text.
        KeyGenerator aesGenerator = KeyGenerator.getInstance("AES");
        aesGenerator.init(128);
        SecretKey aes = aesGenerator.generateKey();
        // "AES" alone takes the provider's default mode and padding, which in the standard JCE
        // provider is ECB with PKCS5 padding.
        Cipher aesCipher = Cipher.getInstance("AES");
        aesCipher.init(Cipher.ENCRYPT_MODE, aes);
        // RSA with PKCS#1 v1.5 padding wraps the raw AES key bytes.
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaCipher.init(Cipher.ENCRYPT_MODE, rsa);
        // Both ciphertexts go into the data map as standard Base64, next to the ids that tell the
        // app which message to fetch.
        return new RemoteMessage.Builder("fcm@gcm.googleapis.com")
                .addData("isProduction", isProduction)
                .addData("priority", "1")
                .addData("messageId", Long.toString(message.id))
                .addData("conversationId", Long.toString(message.conversationId))
                .addData("groupConversationId", "0")
                .addData("messagePayload", server.getProfile("drlee").name)
                .addData("hasAttachments", "0")
                .addData("encryptedAesKey", Base64.getEncoder().encodeToString(rsaCipher.doFinal(aes.getEncoded())))
                .addData("encryptedMessage", Base64.getEncoder().encodeToString(aesCipher.doFinal(body.getBytes(StandardCharsets.UTF_8))))
                .build();
    }

    /**
     * Public key of the first device row of the signed-in profile that has one, or null before the
     * upload.
     */
    private String uploadedKey() {
        long me = server.getProfile("drsmith").id;
        return server.getDevices().stream().filter(d -> d.profileId == me && d.publicKey != null)
                .map(d -> d.publicKey).findFirst().orElse(null);
    }

    /**
     * Returns the first shown notification; fails the test if none appears within 30 s.
     */
    private Notification awaitNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("a notification is shown", run(() -> !shadowOf(manager).getAllNotifications().isEmpty()));
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * Rebuilds the MessagingStyle from the notification and returns the text of the last message
     * in it.
     */
    private static String lastMessageText(Notification notification) {
        List<NotificationCompat.MessagingStyle.Message> messages =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification).getMessages();
        return messages.get(messages.size() - 1).getText().toString();
    }

    /** Types the text into the notification's reply action and sends it, as the system does. */
    private void reply(Notification notification, String text) throws Exception {
        // The action is matched by its localized title, so the lookup follows the string resource.
        Notification.Action reply = action(notification, app.getString(R.string.Notifications_Action_Reply));
        Intent answer = new Intent();
        Bundle typed = new Bundle();
        // The text goes under the first RemoteInput's result key.
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), text);
        // addResultsToIntent packs the bundle into the intent in the form
        // RemoteInput.getResultsFromIntent reads.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        // Sending with a fill-in intent merges those results into the PendingIntent's own intent,
        // as the system does for a typed reply.
        reply.actionIntent.send(app, 0, answer);
    }

    /**
     * contentEquals compares the title with any CharSequence the action stores, including styled
     * text.
     */
    private static Notification.Action action(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            if (title.contentEquals(action.title)) {
                return action;
            }
        }
        // Throws instead of returning null, so the failure names the missing action.
        throw new AssertionError("No action " + title);
    }

    /**
     * Finds the first scheduled alarm whose saved intent names the receiver class explicitly;
     * intents with no component are skipped.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (target.getComponent() != null && target.getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    private static boolean run(BooleanSupplier condition) {
        // Waits 30 s by default.
        return run(condition, 30000);
    }

    /** Runs the main looper (with its clock, for WorkManager's delays) and the started services until the condition holds. */
    private static boolean run(BooleanSupplier condition, long timeoutMs) {
        // Each pass advances the main looper's clock by 200 ms before testing, so posted and
        // delayed work runs between checks.
        return Host.runUntil(() -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, timeoutMs);
    }
}
