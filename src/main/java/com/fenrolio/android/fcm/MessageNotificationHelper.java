/*
 * Turns message pushes into WorkManager jobs that show or clear a message notification, starts the
 * key upload task, and derives PendingIntent request codes. Shown and cleared notifications are
 * identified by an int message id taken from the push. Pushes built for the other server
 * environment are dropped before any work is queued.
 */
package com.fenrolio.android.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.fenrolio.android.common.KeyUploadAsyncTask;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.messaging.PushNotificationWorker;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.Connection;
import com.fenrolio.android.util.TaggedLogger;

public class MessageNotificationHelper
{
    public static final int REQUEST_CODE_OPEN = 1;
    public static final int REQUEST_CODE_REPLY = 2;
    public static final int REQUEST_CODE_MARK_AS_READ = 3;
    public static final int REQUEST_CODE_CLEAR = 4;

    /**
     * Static, so all instances share one upload task and generateNewKeyPair can see a task started
     * by another instance.
     */
    private static KeyUploadAsyncTask keyGenerationTask;

    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "MessageNotifications");
    private NotificationManagerCompat notificationManager;
    private static String CHANNEL_ID = "pMDChannel";
    private Context context;

    MessageNotificationHelper(Context applicationContext)
    {
        context = applicationContext;
        notificationManager = NotificationManagerCompat.from(applicationContext);
    }

    void handlePushAndShowNotification(PushPayload push)
    {
        // A push whose production flag does not match the current connection environment is
        // ignored without logging.
        if (!Connection.doEnvironmentsMatch(push.isProduction())) return;

        final int messageId = getMessageId(push);
        // Both ids read as 0 when they are absent from the push.
        final String storageConversationKey = PMDUtils.getConversationKeyFromConvoAndGroupConvoIds(push.getConvoId(), push.getGroupConvoId());

        String messagePayload = push.getMessagePayload();
        String encryptedAesKey = push.getEncryptedAesKey();

        // The sent time comes from the FCM data bundle and is 0 when it is missing or unparsable.
        OneTimeWorkRequest notifyWorkRequest = PushNotificationWorker.newNotifyWorkRequest(messagePayload, messageId, push.getEncryptedMessage(), encryptedAesKey, storageConversationKey, push.hasAttachments(), push.isPlayCustomSound(), push.getCustomSoundFilename(), push.getPriority(), getSentTime(push.getData()));

        WorkManager.getInstance(context).enqueue(notifyWorkRequest);
    }

    void handleDismissNotification(final PushPayload push)
    {
        if (push.shouldDismissMessageNotification())
        {
            // Narrows the raw id with a cast; for ids within int range this equals the id that
            // getMessageId passes to the notify request.
            OneTimeWorkRequest dismissWorkRequest = PushNotificationWorker.newClearWorkRequest((int) push.getMessageId());
            WorkManager.getInstance(context).enqueue(dismissWorkRequest);
        }
    }

    void generateNewKeyPair()
    {
        // Only start a new key upload when none is currently running
        if (keyGenerationTask == null || keyGenerationTask.getStatus() != AsyncTask.Status.RUNNING)
        {
            // A PENDING or FINISHED task is replaced. The thread-pool executor lets it run
            // alongside other AsyncTasks instead of on the serial default executor.
            keyGenerationTask = new KeyUploadAsyncTask(context);
            keyGenerationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private int getMessageId(PushPayload push)
    {
        // Falls back to the current time when the id doesn't fit in an int
        long messageId = push.getMessageId();
        if ((messageId < Integer.MIN_VALUE) || (messageId > Integer.MAX_VALUE))
        {
            // The cast keeps only the low 32 bits of the clock, so the fallback id may be
            // negative; for example, 5000000000 exceeds Integer.MAX_VALUE and takes this path.
            messageId = (int) System.currentTimeMillis();
        }
        return (int) messageId;
    }

    //-----------------------------------------------------------------

    private static long getSentTime(final Bundle data) {
        // FCM stores the send time under this key as either a Long or a numeric String. Any other
        // type, or a missing key, yields 0; an unparsable string is logged and also yields 0.
        Object o = data.get("google.sent_time");
        if (o instanceof Long) {
            return (Long) o;
        } else if (o instanceof String) {
            try {
                return Long.parseLong((String) o);
            } catch (NumberFormatException e) {
                PMDUtils.logError(e);
            }
        }

        return 0;
    }

    public static int createPendingIntentRequestCode(String convoString, int constant) {

        // Clearing the sign bit keeps the hash non-negative, so for the positive constants 1 to 4
        // the XOR below is non-negative too; for "abc" with constant 1, 96354 XOR 31 gives 96381.
        int stringHash = (convoString.hashCode() & 0x7FFFFFFF); // positive hash
        int requestCode = (constant * 31) ^ stringHash;
        return requestCode;
    }
}
