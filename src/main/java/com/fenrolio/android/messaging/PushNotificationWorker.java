/*
 * Turns incoming pushes and notification actions into background work that posts, updates or
 * removes message notifications. The static factories pack an action name and its payload into a
 * one-time request's input data. doWork unpacks that data, gives up once the run count reaches the
 * retry limit, skips while the initial sync is unfinished, and dispatches to one handler per
 * action. The notify and clear handlers first run a quiet fetch-only sync and ask WorkManager to
 * retry while the conversation or message is not yet in the database. The reply, failed-reply and
 * received paths share a per-conversation message history from NotificationReplyHelper that feeds
 * the MessagingStyle.
 */
package com.fenrolio.android.messaging;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableString;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fenrolio.android.MessageScreen;
import com.fenrolio.android.R;
import com.fenrolio.android.common.KeyUploadAsyncTask;
import com.fenrolio.android.common.KeyUtils;
import com.fenrolio.android.common.PMDSyncUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.fcm.MessageNotificationHelper;
import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.SyncActions;
import com.fenrolio.android.sync.SyncRequest;
import com.fenrolio.android.util.TaggedLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no instance state: every handler is static and receives the application context, so all
 * state between runs lives in the input data, the database and NotificationReplyHelper's saved
 * history and notification ids.
 */
public class PushNotificationWorker extends Worker {

    /**
     * Shared by every run; each log line carries the run attempt count so retried runs of one push
     * can be matched up.
     */
    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "PushNotificationWorker");

    /**
     * doWork compares the run attempt count to this with equality, so the run whose count reaches
     * 10 fails at once instead of being handled.
     */
    private static final int MAX_RETRY_ATTEMPTS = 10;

    /**
     * Every request writes all of these keys, including unused ones as null, -1 or false; doWork
     * reads them back with matching defaults.
     */
    private static final String DATAKEY_ACTION = "key_action";
    private static final String DATAKEY_MESSAGE_ID = "key_message_id";
    private static final String DATAKEY_MESSAGE_ENCRYPTED_MSG = "key_message_encrypted_msg";
    private static final String DATAKEY_MESSAGE_ENCRYPTION_KEY = "key_message_encryption_key";
    private static final String DATAKEY_MESSAGE_HAS_ATTACHMENTS = "key_message_has_attachments";
    private static final String DATAKEY_MESSAGE_PLAY_CUSTOM_SOUND = "key_message_play_custom_sound";
    private static final String DATAKEY_MESSAGE_CUSTOM_SOUND_FILENAME = "key_message_custom_sound_filename";
    private static final String DATAKEY_MESSAGE_PRIORITY = "key_message_priority";
    private static final String DATAKEY_MESSAGE_SENT_TIME = "key_message_sent_time";
    private static final String DATAKEY_PUSH_PAYLOAD_CONVERSATION_TITLE = "key_conversation_title";
    /**
     * Under this key the clear request stores the dismissed notification id, which handleClear
     * treats as a message id, while reply and mark-as-read requests store the message id they were
     * given.
     */
    private static final String DATAKEY_NOTIFICATION_ID = "key_notification_id";
    private static final String DATAKEY_CONVO_ID = "key_convo_id";
    private static final String DATAKEY_REPLY_TEXT = "key_reply_text";


    /**
     * doWork matches the stored action with equals against these names; any other value, or a
     * missing one, ends the work with a failure.
     */
    public static final String ACTION_NOTIFY = "action_notify";
    public static final String ACTION_CLEAR = "action_clear";
    public static final String ACTION_REPLY = "action_reply";
    public static final String ACTION_MARK_AS_READ = "action_mark_as_read";

    /**
     * Passed with the conversation id to build the delete intent's request code, so it does not
     * coincide with the content intent, whose code is built from the same conversation id and 1.
     */
    public static final int REQUEST_CODE_CLEAR = 4;


    /**
     * Creates a {@link OneTimeWorkRequest} appropriate for handling the rich push
     * notifications we receive via FCM.
     * <p>
     * This method constructs the {@link Data} object which will be available to the
     * worker as part of its {@link Worker#doWork()} lifecycle.
     * <p>
     * Note that we set both a backoff criteria and a delay here. The backoff criteria is necessary
     * because we retry when the conversation or message is not yet available in the database
     * after the synchronous sync.
     */
    public static OneTimeWorkRequest newNotifyWorkRequest(String convoTitle, int messageId,
                                                          String encryptedMessage, String encryptionKey,
                                                          String convoId, boolean hasAttachments,
                                                          boolean playCustomSound, String customSoundFileName,
                                                          long priority, long sentTimeMillis) {
        // The notify request puts the conversation id, message id, encrypted body, key, sound and
        // timing data under their own keys and leaves the notification-id slot at -1.
        return newWorkRequest(ACTION_NOTIFY, convoTitle, null, convoId, -1, messageId,
                encryptedMessage, encryptionKey, hasAttachments, playCustomSound, customSoundFileName, priority, sentTimeMillis,
                //delay the notification by two seconds.
                2, TimeUnit.SECONDS);
    }

    /**
     * Create a WorkRequest appropriate for processing a "clear notification" request.
     */
    public static OneTimeWorkRequest newClearWorkRequest(int dismissedNotificationId) {
        // Only the notification-id slot carries data here; the message id is -1, but handleClear
        // reads only the notification id, so that default is never checked.
        return newWorkRequest(ACTION_CLEAR, null, null, null, dismissedNotificationId, -1,
                null, null, false,false, null, -1, -1, 0, TimeUnit.SECONDS);
    }

    /**
     * Create a WorkRequest appropriate for processing a "replyTo notification" request.
     */
    public static OneTimeWorkRequest newReplyWorkRequest(String convoTitle, String replyText,
                                                         String conversationId, int messageId) {
        // The caller's messageId lands in the notification-id slot and the message-id slot is -1;
        // handleReply uses that value as the id of the notification it reposts.
        return newWorkRequest(ACTION_REPLY, convoTitle, replyText, conversationId, messageId, -1,
                null, null, false,false, null, -1, -1, 0, TimeUnit.SECONDS);
    }

    /**
     * Create a WorkRequest appropriate for processing a "mark as read" request.
     */
    public static OneTimeWorkRequest newMarkAsReadWorkRequest(String conversationId, int messageId) {
        // Like the reply request, the given messageId is stored as the notification id, and
        // handleMarkAsRead cancels the notification with that id.
        return newWorkRequest(ACTION_MARK_AS_READ, null, null, conversationId, messageId, -1,
                null, null, false,false, null, -1, -1, 0, TimeUnit.SECONDS);
    }


    /**
     * Create a new {@link OneTimeWorkRequest} carrying the given action and payload data,
     * with linear backoff and the given initial delay.
     */
    private static OneTimeWorkRequest newWorkRequest(String action, String convoTitle, String replyText,
                                                     String convoId, int notificationId, int messageId,
                                                     String encryptedMessage, String encryptionKey,
                                                     boolean hasAttachments, boolean playCustomSound, String customSoundFileName,
                                                     long priority, long sentTimeMillis,
                                                     long delayValue, TimeUnit delayUnits) {

        // Each value goes in under its own key even when it is null or a sentinel, so doWork can
        // read every key the same way whatever the action.
        Data inputData = new Data.Builder()
                .putString(DATAKEY_ACTION, action)
                .putString(DATAKEY_PUSH_PAYLOAD_CONVERSATION_TITLE, convoTitle)
                .putString(DATAKEY_REPLY_TEXT, replyText)
                .putString(DATAKEY_CONVO_ID, convoId)
                .putInt(DATAKEY_NOTIFICATION_ID, notificationId)
                .putInt(DATAKEY_MESSAGE_ID, messageId)
                .putString(DATAKEY_MESSAGE_ENCRYPTED_MSG, encryptedMessage)
                .putString(DATAKEY_MESSAGE_ENCRYPTION_KEY, encryptionKey)
                .putBoolean(DATAKEY_MESSAGE_HAS_ATTACHMENTS, hasAttachments)
                .putBoolean(DATAKEY_MESSAGE_PLAY_CUSTOM_SOUND, playCustomSound)
                .putString(DATAKEY_MESSAGE_CUSTOM_SOUND_FILENAME, customSoundFileName)
                .putLong(DATAKEY_MESSAGE_PRIORITY, priority)
                .putLong(DATAKEY_MESSAGE_SENT_TIME, sentTimeMillis)
                .build();

        // With linear backoff, each Result.retry from a handler waits 10 seconds longer than the
        // previous one; the initial delay applies only to the first run.
        return new OneTimeWorkRequest.Builder(PushNotificationWorker.class)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .setInitialDelay(delayValue, delayUnits)
                .build();
    }

    /**
     * It is required that we implement a constructor like this so that our worker can be
     * instantiated by the WorkManager library.
     */
    public PushNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        // Only calls the Worker constructor, since all behaviour lives in the static handlers.
        super(context, workerParams);
    }

    /**
     * Runs when a posted notification is swiped away or a silent read push arrives; it cancels the
     * conversation's notification only if the synced message is read and was sent by someone else.
     */
    private static Result handleClear(int notificationId, int runAttemptCount, Context context) {
        // Without notification permission there is nothing to cancel, so this fails without retry.
        if (!MessageUtils.checkNotificationPermission(context)) {
            return Result.failure();
        }

        // The notification id is treated as a message id here to find the conversation the message
        // belongs to.
        String convoId = DatabaseHelper.get().getMessages().getConvoIdFromMessageId(notificationId, context);

        logger.debug("in handlerClear, a silent 'was read' push was received for convoId: [" + convoId
                + "], messageId: [" + notificationId + "]. Starting a synchronous sync. "
                + "Run attempt count: [" + runAttemptCount + "]");

        // The sync has to run before the lookups below, because the message's read flag is set by
        // the server and only reaches the local database through this fetch.
        sychronousSyncImmediate(context);

        logger.debug("in handlerClear, synchronous sync completed for push "
                + "with convoId: [" + convoId + "], messageId: [" + notificationId + "]. "
                + "Run attempt count: [" + runAttemptCount + "]");


        // A missing conversation or message means the sync has not brought it down yet;
        // Result.retry hands the job back to WorkManager's linear backoff until doWork's attempt
        // limit ends it.
        Conversation convo = getConversation(convoId, context);

        if (convo == null) {
            logger.info("in handlerClear, conversation for convoId: [" + convoId
                    + "] is null (presumably not synced-down yet - this should not happen). "
                    + "Retrying. Run attempt count: [" + runAttemptCount + "]");
            return Result.retry();
        }

        PMDMessage message = DatabaseHelper.get().getMessages().getById(context,  notificationId);
        if (message == null) {
            logger.info("in handlerClear, message for messageId: [" + notificationId
                    + "], convoId: [" + convoId
                    + "] is null (presumably not synced-down yet - this should not happen). "
                    + "Retrying. Run attempt count: [" + runAttemptCount + "]");
            return Result.retry();
        }

        logger.info("in handlerClear, conversation [" + convoId + "] and message [" + notificationId
                + "] both found in database. Proceeding with notification-clear logic. "
                + "Run attempt count: [" + runAttemptCount + "]");

        // Only read, incoming messages clear the notification; an unread message keeps it showing,
        // and the user's own messages never trigger a clear.
        if (message.isRead() && !message.isFromMe()) {

            // Maps the conversation and message id to the integer id the notification was posted
            // under, the same call postReceivedNotification uses when posting.
            int notificationIdInt = NotificationReplyHelper.getAndSaveNotificationId(convoId, notificationId, context);

            logger.info("in handlerClear, conversation [" + convoId + "] and message [" + notificationId
                    + "] and notification ID: [" + notificationIdInt + "]"
                    + ", marked-as-read: [" + message.isRead() + "], isFromeMe: ["
                    + message.isFromMe()
                    + "]. Proceeding to cancel/clear the notification. Run attempt count: [" + runAttemptCount + "]");

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // The stored history is dropped before cancelling so the next notification for this
            // conversation starts a fresh MessagingStyle instead of restoring cleared messages.
            NotificationReplyHelper.clearMessageHistory(convoId, context);
            notificationManager.cancel(notificationIdInt);

        } else {
            logger.info("in handlerClear, conversation [" + convoId + "] and message [" + notificationId
                    + "], marked-as-read: [" + message.isRead() + "], isFromMe: [" + message.isFromMe() + "]"
                    + ". Skipping. Run attempt count: [" + runAttemptCount + "]");
        }

        //regardless of what we did - if nothing needed to be done we still count this as a success.
        return Result.success();
    }

    /**
     * Handles the notification's mark-as-read button: marks every message in the conversation
     * read, drops its stored history and removes the notification.
     */
    private static Result handleMarkAsRead(int notificationId, String convoId, int runAttemptCount, Context context) {
        if (!MessageUtils.checkNotificationPermission(context)) {
            return Result.failure();
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Unlike handleClear, this runs no sync first and never retries; if the conversation is
        // not in the database the work still succeeds and the notification stays.
        Conversation convo = getConversation(convoId, context);
        if (convo != null) {

            try {
                logger.info("in handleMarkAsRead, marking as read conversation: [" + convoId + "]"
                        + ", notificationId: [" + notificationId + "]. "
                        + "Run attempt count: [" + runAttemptCount + "]");


                // Marking uses the conversation's group-or-regular id string, while the history
                // below is keyed by the id from the action.
                DatabaseHelper.get().getMessages().markAllMessagesInConversationAsRead(convo.getGroupConvoOrRegularConvoIdString(), context);
                NotificationReplyHelper.clearMessageHistory(convoId, context);
            } catch (Exception e) {
                PMDUtils.logError(e);
            } finally {
                // In finally so the notification is removed even when marking or clearing history
                // throws; the exception is only logged and the work still returns success.
                notificationManager.cancel(notificationId);
            }


        } else {
            logger.info("in handleMarkAsRead, attempted to mark as read conversation: [" + convoId + "]"
                    + ", notificationId: [" + notificationId + "], but the "
                    + "conversation is still null. Run attempt count: [" + runAttemptCount + "]");
        }

        return Result.success();
    }

    /**
     * Single database lookup shared by all handlers; a null result means the conversation is not
     * stored locally.
     */
    private static Conversation getConversation(String conversationId, Context context) {
        return DatabaseHelper.get().getMessages().getConversationFromDb(conversationId, context);
    }



    /**
     * Builds the notification title in order of preference: "Re: " plus the about-patient name,
     * otherwise the participants' initials, then the push payload's title, then the default title
     * string; a non-zero unread count is appended in brackets. Example: about-patient name "J.
     * Doe" with 3 unread gives "Re: J. Doe (3)"; no name, blank initials and payload title "Team"
     * with 0 unread gives "Team".
     */
    private static String getConversationTitle(Conversation convo, String convoTitleFromPushPayload,
                                               Context context) {
        StringBuilder pushTitleBuilder = new StringBuilder();
        SpannableString aboutPatientNameString = convo.getAboutPatientName();
        // A name holding only whitespace counts as absent and falls through to the initials.
        if (aboutPatientNameString != null
                && StringUtils.isNotBlank(aboutPatientNameString.toString())) {

            pushTitleBuilder.append("Re: ");
            pushTitleBuilder.append(aboutPatientNameString);

        } else {

            pushTitleBuilder.append(convo.getConversationParticipantsDisplayInitials());

            // Each fallback is appended only while the builder is still blank, so at most one of
            // the three sources ends up in the title.
            if (StringUtils.isBlank(pushTitleBuilder.toString())) {
                pushTitleBuilder.append(convoTitleFromPushPayload);
            }

            if (StringUtils.isBlank(pushTitleBuilder.toString())) {
                pushTitleBuilder.append(context.getString(R.string.Notifications_DefaultTitle));
            }
        }

        int unreadCount = convo.getUnreadCount();
        // Zero or negative counts add nothing, so a fully read conversation shows the bare title.
        if (unreadCount > 0) {
            pushTitleBuilder.append(" (");
            pushTitleBuilder.append(unreadCount);
            pushTitleBuilder.append(")");
        }

        return pushTitleBuilder.toString();
    }

    /**
     * Handles an inline reply typed into the notification: saves it as a text message, marks the
     * conversation read, syncs, and reposts the notification with the reply added; on any failure
     * it reposts a "Failed to send reply" entry instead.
     */
    private static Result handleReply(int runAttemptCount, String convoId, String convoTitleFromPushPayload, String replyText,
                                      int notificationId, Context context) {

        // The builder is created before the permission check because the failure paths below post
        // with the same builder; setProgress(0, 0, false) shows no progress bar on the reposted
        // notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "pMDChannel")
                .setProgress(0, 0, false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true);

        if (!MessageUtils.checkNotificationPermission(context)) {
            return Result.failure();
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);


        Conversation convo = getConversation(convoId, context);

        // The user's own messages in the MessagingStyle are attributed to this Person, whose name
        // is the localized "from you" string.
        Person me = new Person.Builder()
                .setName(context.getString(R.string.Notifications_FromYou))
                .build();

        // Built up front because both the success and failure notifications reuse it as the
        // content intent and as the reply action's intent.
        PendingIntent pendingIntent = createContentPendingIntent(convoId, context);

        if (convo != null) {

            logger.info("in handleReply, attempting to reply to notification for conversation: [" + convoId + "]"
                    + ", notificationId: [" + notificationId + "]. "
                    + "Run attempt count: [" + runAttemptCount + "]");

            List<NotificationCompat.MessagingStyle.Message> messages = null;
            try {

                // Order matters: the reply is stored before marking and the cache refresh, so the
                // refreshed cache and the sync include it.
                MessageUtils.saveTextOnlyMessage(replyText, convo, context);

                DatabaseHelper.get().getMessages().markAllMessagesInConversationAsRead(convoId, context, false);

                DatabaseHelper.get().getMessages().refreshCache(context, convoId);


                // Pushes the saved reply to the server; the stored history is read only after
                // this.
                SyncActions.syncNow(context);

                messages = NotificationReplyHelper.getMessageHistory(convoId, context);

                notificationBuilder.setContentIntent(pendingIntent);

                // Re-read after saving and marking so the title, including its unread count,
                // reflects the conversation's state after the reply.
                convo = getConversation(convoId, context);


                CharSequence convoTitle = getConversationTitle(convo, convoTitleFromPushPayload, context);

                // The reply action is added again so the reposted notification still accepts
                // another inline reply.
                NotificationCompat.Action replyAction = ClearReplyOrMarkAsReadReceiver.newReplyToAction(convoId,
                        notificationId, (String) convoTitle, pendingIntent, context);

                notificationBuilder.addAction(replyAction);

                // save is true, so the reply becomes part of the stored history that later
                // notifications for this conversation show.
                notify(notificationManager, notificationBuilder, notificationId, (String) convoTitle,
                        convoId, messages, replyText, me, true, context);

                logger.info("in handleReply, successfully replied to notification for conversation: [" + convoId + "]"
                        + ", notificationId: [" + notificationId + "]. "
                        + "Run attempt count: [" + runAttemptCount + "]");

                return Result.success();



            } catch (Exception e) {
                // Any exception in the steps above is only logged; control falls to the failure
                // notification after the if/else, with convo holding whichever lookup last
                // succeeded.
                PMDUtils.logError(e);
            }



        } else {

            // With no conversation, the failure notice uses the payload title and a null
            // conversation id, so it starts from an empty history instead of the stored one.
            indicateFailedReply(notificationManager, notificationBuilder, pendingIntent, notificationId, convoTitleFromPushPayload, null, me, context);
            return Result.failure();
        }

        // Reached only after an exception in the success path; the failure notice is titled from
        // the conversation data and includes the stored history.
        CharSequence convoTitle = getConversationTitle(convo, convoTitleFromPushPayload, context);
        indicateFailedReply(notificationManager, notificationBuilder, pendingIntent, notificationId, (String) convoTitle, convoId, me, context);
        return Result.failure();
    }


    /**
     * Reposts the notification with a reply action and a "Failed to send reply" line attributed to
     * the user; the line is shown but not saved to the history.
     */
    private static void indicateFailedReply(NotificationManagerCompat notificationManager, NotificationCompat.Builder notificationBuilder,
                                            PendingIntent pendingIntent, int notificationId, String convoTitle,
                                            String conversationId, Person me, Context context) {

        NotificationCompat.Action replyAction = ClearReplyOrMarkAsReadReceiver.newReplyToAction(conversationId,
                notificationId, convoTitle, pendingIntent, context);

        notificationBuilder.addAction(replyAction);

        List<NotificationCompat.MessagingStyle.Message> existingMessages;

        // A null conversation id means no stored history can be looked up, so a new empty list is
        // used.
        if (conversationId != null) {
            existingMessages = NotificationReplyHelper.getMessageHistory(conversationId, context);
        } else {
            existingMessages = new ArrayList<>();
        }

        // Fixed English text, not a resource string, so it is not localized.
        String messageText = "Failed to send reply";

        notify(notificationManager, notificationBuilder, notificationId, convoTitle, conversationId,
                existingMessages, messageText, me, false, context);
    }

    /**
     * Shared poster for the reply paths: appends newText as a message from meUser timestamped with
     * the current time, re-sorts, optionally saves the list as the conversation's history, then
     * posts it as a MessagingStyle under the given notification id.
     */
    private static void notify(NotificationManagerCompat notificationManager, NotificationCompat.Builder builder, int notificationId,
                               String convoTitle, String convoId, List<NotificationCompat.MessagingStyle.Message> existingMessages, String newText,
                               Person meUser, boolean save, Context context) {

        // When the permission check fails, nothing is posted or saved, even with save set.
        if (!MessageUtils.checkNotificationPermission(context)) {
            return;
        }

        NotificationCompat.MessagingStyle.Message newMessage = new NotificationCompat.MessagingStyle.Message(newText,
                new Date().getTime(), meUser);

        // Adds to the caller's list in place, so the caller's list also holds the new message
        // after this returns.
        existingMessages.add(newMessage);
        // Sorting after the append keeps the conversation in order even if the new timestamp is
        // older than stored messages.
        NotificationReplyHelper.sortMessages(existingMessages);

        if (save) {
            NotificationReplyHelper.saveMessageHistory(convoId, existingMessages, context);
        }

        // Called with null title and text because the MessagingStyle set below supplies the
        // visible content.
        PMDUtils.setPMDNotification(context, builder, null, null);

        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(meUser);
        for (NotificationCompat.MessagingStyle.Message message : existingMessages) {
            style.addMessage(message);
        }
        style.setConversationTitle(convoTitle);

        builder.setStyle(style);

        // Reusing the existing notification id replaces the notification already shown instead of
        // adding a second one.
        notificationManager.notify(notificationId, builder.build());
    }


    /**
     * Handles the incoming push by starting a synchronous, yet immediate network QUIET
     * fetch-only call. This will bring in the new message into our local DB.
     */
    private static Result handleNotify(String conversationId,
                                       String pushTitle,
                                       int messageId,
                                       String encryptedMessageBody,
                                       String encryptionKey,
                                       boolean hasAttachments,
                                       boolean playCustomSound,
                                       String customSoundFileName,
                                       long priority,
                                       long sentTimeMillis,
                                       int runAttemptCount,
                                       Context context) {


        // -1 is the default doWork uses when the message id is missing, so a notify request
        // without an id fails without retry.
        if (messageId == -1) {
            logger.info("in handleNotify, push payload with convoId: [" + conversationId
                    + "], messageId: [" + messageId + "] has invalid message id."
                    + " Failing. Run attempt count: [" + runAttemptCount + "]");

            return Result.failure();
        }

        // When the user's preference is off, the work succeeds without posting, so the push is
        // dropped and not retried.
        boolean includeContent = UserPreferencesManager.showMessageContentInNotifications(context);
        if (!includeContent) {
            logger.info("in handleNotify, user has notifications turned off - push "
                    + "payload conversation [" + conversationId + "] and "
                    + "message [" + messageId + "]. Skipping. Run attempt count: [" + runAttemptCount + "]");

            return Result.success();
        }

        // The payload title must be present even though getConversationTitle prefers database
        // values; a blank one fails the work before any sync.
        if (StringUtils.isBlank(pushTitle)) {
            logger.info("in handleNotify, conversation [" + conversationId + "] and message [" + messageId
                    + "] has a blank conversation title. Skipping. "
                    + "Run attempt count: [" + runAttemptCount + "]");

            return Result.failure();
        }

        // A missing body or key cannot be decrypted, so a new key pair is started in the
        // background and the work fails rather than retries.
        if (StringUtils.isBlank(encryptedMessageBody)
                || StringUtils.isBlank(encryptionKey)) {

            logger.info("in handleNotify, conversation [" + conversationId + "] and message [" + messageId
                    + "] has no encrypted message body or our "
                    + "AES key is blank. Skipping. Run attempt count: [" + runAttemptCount + "]");

            generateNewKeyPair(context);

            return Result.failure();
        }

        // Everything from the sync to posting sits in one try, so any exception in that span is
        // handled by the catch at the end.
        StringBuilder messageBodyBuilder;
        try {
            logger.debug("in handleNotify, a push was received for convoId: [" + conversationId + "]"
                    + ", messageId: [" + messageId + "]. Starting a synchronous sync. "
                    + "Run attempt count: [" + runAttemptCount + "]");

            // The lookups below depend on this fetch having stored the pushed message; if it has
            // not, they return retry.
            sychronousSyncImmediate(context);

            logger.debug("in handleNotify, synchronous sync completed for push "
                    + "with convoId: [" + conversationId + "], messageId: [" + messageId + "]. "
                    + "Run attempt count: [" + runAttemptCount + "]");


            Conversation convo = getConversation(conversationId, context);

            if (convo == null) {
                logger.info("in handleNotify, conversation for convoId: [" + conversationId
                        + "] is null (presumably not synced-down yet - this should not happen). "
                        + "Retrying. Run attempt count: [" + runAttemptCount + "]");
                return Result.retry();
            }

            PMDMessage message = DatabaseHelper.get().getMessages().getById(context,  messageId);
            if (message == null) {
                logger.info("in handleNotify, message for messageId: [" + messageId
                        + "], convoId: [" + conversationId
                        + "] is null (presumably not synced-down yet - this should not happen). "
                        + "Retrying. Run attempt count: [" + runAttemptCount + "]");
                return Result.retry();
            }

            logger.info("in handleNotify, conversation [" + conversationId + "] and message [" + messageId
                    + "] both found in database. Proceeding with notification-posting logic. "
                    + "Run attempt count: [" + runAttemptCount + "]");

            // A message already read elsewhere, for example on another device, needs no
            // notification; this counts as success.
            if (message.isRead()) {
                logger.info("in handleNotify, conversation [" + conversationId + "] and message [" + messageId
                        + "] is already marked as read. Skipping. "
                        + "Run attempt count: [" + runAttemptCount + "]");

                return Result.success();
            }

            messageBodyBuilder = new StringBuilder();

            // Messages with attachments get the paperclip emoji and a space before the decrypted
            // text, e.g. "📎 See scan".
            if (hasAttachments) {
                messageBodyBuilder.append(PMDUtils.PAPERCLIP_EMOJI);
                messageBodyBuilder.append(" ");
            }

            // The AES key carried in the push is first passed through KeyUtils.decrypt, then the
            // body is decrypted with it. Both steps must succeed, or the catch below runs.
            messageBodyBuilder.append(KeyUtils.decryptWithAesKey(KeyUtils.decrypt(encryptionKey), encryptedMessageBody));
            // The decrypted body is shown verbatim in the notification's text and in its stored
            // history.
            String messageBody = messageBodyBuilder.toString();

            // Passes the push title as the fallback for when the conversation has no patient name
            // and no participant initials.
            CharSequence convoTitle = getConversationTitle(convo, pushTitle, context);


            logger.info("in handleNotify, proceeding to post notification for conversation ["
                    + conversationId + "] and message [" + messageId + "]. Run attempt count: ["
                    + runAttemptCount + "]");

            //we now have everything we need to post a notification.
            return postReceivedNotification((String) convoTitle, messageBody,
                    conversationId, messageId, playCustomSound, customSoundFileName, priority, sentTimeMillis,
                    message, runAttemptCount, context);

        } catch (Exception e) {
            // Although the message speaks of decryption, this catch also covers failures in the
            // sync, the lookups, the title and posting.
            PMDUtils.logError(e, "in handleNotify, unable to decrypt message "
                    + "body for convoId: [" + conversationId + "], messageId: [" + messageId + "]"
                    + ". Skipping. Run attempt count: [" + runAttemptCount + "]");
            // Any failure in the try also starts a new key pair, the same response as a missing
            // body or key.
            generateNewKeyPair(context);

            return Result.failure();
        }
    }

    /**
     * On pre-O devices, sets a custom sound from the raw resources on the notification.
     * Returns whether a custom sound was set.
     */
    private static boolean setNotificationSound(boolean playCustomSound, String customSoundFileNameNoExtension,
                                                NotificationCompat.Builder builder, Context context) {

        // Only on API levels below O and only when the payload asks for it; otherwise this returns
        // false and the caller falls back to the default sound.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O && playCustomSound) {
            if (!StringUtils.isBlank(customSoundFileNameNoExtension)) {
                //We need to convert, because Android requires lowercase-only and no file-extension
                String soundFileNameNoExtensionLowercase = customSoundFileNameNoExtension.toLowerCase(Locale.US);

                // A trailing ".mp3" is cut off because raw resource names carry no extension; e.g.
                // "Chime.MP3" becomes "chime.mp3" and then "chime". Other extensions are left in
                // place and will not match a resource name.
                if (soundFileNameNoExtensionLowercase.endsWith(".mp3")) {
                    soundFileNameNoExtensionLowercase = soundFileNameNoExtensionLowercase.substring(0, soundFileNameNoExtensionLowercase.length() - 4);
                }

                // getIdentifier returns 0 when no raw resource has that name, so the check below
                // also covers unknown sound names.
                int soundResourceId = context.getResources().getIdentifier(soundFileNameNoExtensionLowercase, "raw", context.getPackageName());
                if (soundResourceId > 0) {

                    // Keeps the default vibration and lights while leaving out the default sound,
                    // so the custom sound set next is used.
                    builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

                    // Builds an android.resource URI of the form package/resourceId pointing at
                    // the raw sound.
                    builder.setSound(Uri.parse("android.resource://" +
                            context.getPackageName() + "/" + soundResourceId));
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Builds the tap intent that opens MainActivity on this conversation as a new, cleared task.
     */
    private static PendingIntent createContentPendingIntent(String convoId, Context context) {
        MainActivity.MainActivityIntentHelper notificationsIntentBuilder = MainActivity.newIntent(context).withConvoIdFromNotification(convoId);
        Intent intent = notificationsIntentBuilder.asNewTask().asClearTask().getIntent();

        //Give each conversation a distinct intent.
        intent.setAction(convoId);

        // Request code and action are both derived from the conversation id, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent for the same
        // conversation instead of creating a duplicate.
        return PendingIntent.getActivity(context,
                MessageNotificationHelper.createPendingIntentRequestCode(convoId, 1),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sets the priority for the message notification
     */
    private static void setMessagePriority(String restoreToConvoId,
                                           String conversationId, long priority,
                                           NotificationCompat.Builder notificationBuilder) {

        // Low priority only when the conversation to restore is this one and MessageScreen.active
        // is set; otherwise a payload priority of 1 gives MAX and every other value, including the
        // -1 default, gives HIGH. restoreToConvoId must not be null here or equals throws.
        if (restoreToConvoId.equals(conversationId) && MessageScreen.active) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        } else if (priority == 1) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        } else {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
    }

    /**
     * Creates the broadcast that runs when the notification is dismissed; the receiver is expected
     * to enqueue a clear request with this notification id.
     */
    private static PendingIntent createClearPendingIntent(String conversationId, int notificationId, Context context) {
        int requestCode = MessageNotificationHelper.createPendingIntentRequestCode(conversationId, REQUEST_CODE_CLEAR);
        Intent clearIntent = ClearReplyOrMarkAsReadReceiver.newClearIntent(conversationId, notificationId, context);
        // Marked mutable, unlike the content intent, which is created immutable.
        return PendingIntent.getBroadcast(context, requestCode, clearIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Posts the notification for a received message.
     */
    private static Result postReceivedNotification(String convoTitle,
                                                   String messageBody,
                                                   String convoId,
                                                   int messageId,
                                                   boolean playCustomSound,
                                                   String customSoundFileName,
                                                   long priority,
                                                   long sentTimeMillis,
                                                   PMDMessage rawMessage,
                                                   int runAttemptCount,
                                                   Context context) {

        // Read before building so setMessagePriority can tell whether this conversation is the one
        // the app would restore to.
        String restoreToConvoId = PMDUtils.getRestoreToConvoIdPreferenceString(context);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "pMDChannel");

        // When no custom sound was set, every default is applied, default sound included.
        if (!setNotificationSound(playCustomSound, customSoundFileName, notificationBuilder, context)) {
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }

        // Sets the basic title and text, which stay in use where the MessagingStyle below is not
        // applied.
        PMDUtils.setPMDNotification(context, notificationBuilder, convoTitle, messageBody);

        PendingIntent pendingIntent = createContentPendingIntent(convoId, context);

        notificationBuilder.setContentIntent(pendingIntent);


        setMessagePriority(restoreToConvoId, convoId, priority, notificationBuilder);

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        // The id is stored against the conversation and message so clear and mark-as-read requests
        // can later find and cancel this notification.
        int notificationIdInt = NotificationReplyHelper.getAndSaveNotificationId(convoId, messageId, context);

        NotificationCompat.Action replyAction = ClearReplyOrMarkAsReadReceiver.newReplyToAction(convoId,
                notificationIdInt, convoTitle, pendingIntent, context);

        notificationBuilder.addAction(replyAction);

        PendingIntent clearPendingIntent = createClearPendingIntent(convoId, notificationIdInt, context);
        // Dismissing the notification fires the clear broadcast built above.
        notificationBuilder.setDeleteIntent(clearPendingIntent);


        if (MessageUtils.checkNotificationPermission(context)) {

            // The mark-as-read action and the conversation history style are added only on API
            // levels above M; older devices get the plain title and text with only the reply
            // action.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                NotificationCompat.Action markAsReadAction = ClearReplyOrMarkAsReadReceiver.newMarkAsReadAction(convoId, notificationIdInt, convoTitle, context);
                notificationBuilder.addAction(markAsReadAction);

                List<NotificationCompat.MessagingStyle.Message> existingMessages = NotificationReplyHelper.getMessageHistory(convoId, context);
                // The sender comes from the stored message's fromName, and the new entry uses the
                // sender's timestamp from the payload, which is -1 when absent.
                Person rawConvoParticipant = new Person.Builder().setName(rawMessage.fromName).build();
                existingMessages.add(new NotificationCompat.MessagingStyle.Message(messageBody, sentTimeMillis, rawConvoParticipant));

                NotificationReplyHelper.sortMessages(existingMessages);


                // Saved before posting so a later reply or notification for this conversation
                // starts from a history that includes this message.
                NotificationReplyHelper.saveMessageHistory(convoId, existingMessages, context);


                // The style's user is the sender here, while the reply paths build it with the
                // local user.
                NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(rawConvoParticipant);
                for (NotificationCompat.MessagingStyle.Message message : existingMessages) {
                    style.addMessage(message);
                }
                style.setConversationTitle(convoTitle);
                notificationBuilder.setStyle(style);
            }


            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Posting under the conversation's saved id replaces any notification already shown
            // for it.
            notificationManager.notify(notificationIdInt, notificationBuilder.build());

            logger.info("Successfully posted notification for conversation [" + convoId
                    + "] and message [" + messageId + "] and notification ID: ["
                    + notificationIdInt + "]. Run attempt count: ["
                    + runAttemptCount + "]");

            return Result.success();

        } else {
            // Permission is checked only after the builder is fully prepared, so on failure the
            // prepared notification is dropped and the work fails without retry.
            return Result.failure();
        }
    }

    /**
     * Starts KeyUploadAsyncTask on the shared thread pool and returns at once; the caller does not
     * wait for it to finish.
     */
    private static void generateNewKeyPair(Context context) {
        KeyUploadAsyncTask keyUploadAsyncTask = new KeyUploadAsyncTask(context);
        keyUploadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    /**
     * Runs a quiet, fetch-only sync synchronously.
     */
    private static void sychronousSyncImmediate(Context context) {
        // A quiet fetch-only request, run through PMDSyncUtils so the notify and clear handlers
        // can look up the fetched rows right after it returns.
        SyncRequest syncRequest = SyncRequest.newQuietFetchOnlySync();
        PMDSyncUtils syncUtils = new PMDSyncUtils();
        syncUtils.prepareActionsForSync(syncRequest, context);
    }





    /**
     * The actual lifecycle logic of our enqueued work. Reads the action and payload from the
     * input data and dispatches to the matching handler. Gives up with a failure once the
     * max retry attempt count is reached, and skips with a success while the initial sync
     * is not complete.
     */
    @NonNull
    @Override
    public Result doWork() {
        // Every key is read for every action; keys an action does not use come back as null or the
        // defaults given here.
        Data inputData = getInputData();

        String action = inputData.getString(DATAKEY_ACTION);
        String conversationTitle = inputData.getString(DATAKEY_PUSH_PAYLOAD_CONVERSATION_TITLE);
        // -1 is the same sentinel the factories store for absent ids and the one handleNotify
        // rejects.
        int rawMessageId = inputData.getInt(DATAKEY_MESSAGE_ID, -1);
        String encryptedMessageBody = inputData.getString(DATAKEY_MESSAGE_ENCRYPTED_MSG);
        String encryptionKey = inputData.getString(DATAKEY_MESSAGE_ENCRYPTION_KEY);
        String conversationId = inputData.getString(DATAKEY_CONVO_ID);
        int notificationId = inputData.getInt(DATAKEY_NOTIFICATION_ID, -1);
        String replyText = inputData.getString(DATAKEY_REPLY_TEXT);
        boolean hasAttachments = inputData.getBoolean(DATAKEY_MESSAGE_HAS_ATTACHMENTS, false);
        boolean playCustomSound = inputData.getBoolean(DATAKEY_MESSAGE_PLAY_CUSTOM_SOUND, false);
        String customSoundFileName = inputData.getString(DATAKEY_MESSAGE_CUSTOM_SOUND_FILENAME);
        long priority = inputData.getLong(DATAKEY_MESSAGE_PRIORITY, -1);
        long sentTimeMillis = inputData.getLong(DATAKEY_MESSAGE_SENT_TIME, -1);

        // The application context is passed to the handlers so nothing they keep holds on to this
        // worker.
        Context context = getApplicationContext();


        int runAttemptCount = getRunAttemptCount();

        // Checked before the initial-sync test and the dispatch, so the eleventh run, count 10,
        // fails whatever the action.
        if (runAttemptCount == MAX_RETRY_ATTEMPTS) {
            logger.info("in doWork, max retry attempts reached for handling push payload with convoId: [" + conversationId + "]"
                    + ", messageId: [" + rawMessageId + "]. "
                    + "Action: [" + action + "]. Giving up. Run attempt count: [" + runAttemptCount + "]");
            return Result.failure();
        }


        // Before the first full sync the database cannot answer the lookups; returning success
        // here drops the push instead of scheduling retries.
        if (!DatabaseHelper.get().getSyncStatus().isInitialSyncCompleted(context)) {
            logger.info("in doWork, initial sync is not complete. Action: [" + action + "]. Skipping.");
            return Result.success();
        }

        // Each handler returns its Result directly; only the notify and clear handlers return
        // retry.
        if (ACTION_NOTIFY.equals(action)) {

            return handleNotify(conversationId, conversationTitle, rawMessageId,
                    encryptedMessageBody, encryptionKey, hasAttachments, playCustomSound, customSoundFileName,
                    priority, sentTimeMillis, runAttemptCount, context);

        } else if (ACTION_CLEAR.equals(action)) {

            return handleClear(notificationId, runAttemptCount, context);

        } else if (ACTION_REPLY.equals(action)) {


            return handleReply(runAttemptCount, conversationId, conversationTitle, replyText,  notificationId, context);

        } else if (ACTION_MARK_AS_READ.equals(action)) {

            return handleMarkAsRead(notificationId, conversationId, runAttemptCount, context);

        } else {
            //unsupported action
            return Result.failure();
        }
    }
}
