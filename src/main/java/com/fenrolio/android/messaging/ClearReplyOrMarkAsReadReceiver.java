/*
 * Builds the reply, mark-as-read and clear intents and notification actions for a conversation
 * notification, and handles the resulting broadcasts by handing the work to WorkManager. The
 * static factories use the nested IntentHelper to store an action string, conversation id, title
 * and notification id as extras, then wrap the intent in a mutable broadcast PendingIntent for a
 * NotificationCompat action. When the system delivers the broadcast, onReceive reads the same
 * extras back through IntentHelper and enqueues the PushNotificationWorker request for that
 * action. Both sides depend on the same extra keys and action strings.
 */
package com.fenrolio.android.messaging;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.fenrolio.android.R;
import com.fenrolio.android.fcm.MessageNotificationHelper;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;

public class ClearReplyOrMarkAsReadReceiver extends BroadcastReceiver
{
    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "ClearReplyOrMarkAsReadReceiver");

    private static final boolean ENABLE_ANDROID_AUTO_AND_GOOGLE_ASSISTANT = false;

    /**
     * These strings travel in the ACTION extra and onReceive matches them with equals, so the
     * senders and the receiver must use the same constants.
     */
    private static final String ACTION_MARK_AS_READ = "action_mark_as_read";
    private static final String ACTION_REPLY = "action_reply";
    private static final String ACTION_CLEAR = "action_clear";
    /**
     * The RemoteInput in newReplyToAction stores the typed text under this key, and onReceive
     * reads it back with the same key. If only one side changes, the reply text arrives as null.
     */
    private static final String REMOTE_INPUT_RESULT_KEY_FOR_REPLY_ACTION = "key_text_reply";

    // Mutable so the system can attach RemoteInput results to the broadcast
    private static final int PENDING_INTENT_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;

    public static Intent newReplyIntent(String convoId, int notificationId, String conversationTitle, Context context)
    {
        return new IntentHelper(context, ACTION_REPLY, conversationTitle, convoId, notificationId).getIntent();
    }

    public static Intent newMarkAsReadIntent(String convoId, int notificationId, String conversationTitle, Context context)
    {
        return new IntentHelper(context, ACTION_MARK_AS_READ, conversationTitle, convoId, notificationId).getIntent();
    }

    public static Intent newClearIntent(String convoId, int notificationId, Context context)
    {
        // Clear passes a null title because the clear work request only needs the notification id.
        return new IntentHelper(context, ACTION_CLEAR, null, convoId, notificationId).getIntent();
    }

    public static NotificationCompat.Action newMarkAsReadAction(String convoId, int notificationId, String conversationTitle, Context context)
    {
        // The second argument is 3 here and 2 for reply. PendingIntents that differ only in extras
        // count as the same intent, so distinct request codes keep FLAG_UPDATE_CURRENT from
        // overwriting one action's extras with the other's.
        int requestCode = MessageNotificationHelper.createPendingIntentRequestCode(convoId, 3);
        Intent actionIntent = ClearReplyOrMarkAsReadReceiver.newMarkAsReadIntent(convoId, notificationId, conversationTitle, context);
        PendingIntent markAsReadPendingIntent = PendingIntent.getBroadcast(context, requestCode, actionIntent, PENDING_INTENT_FLAGS);
        // The action has no icon, and setShowsUserInterface(false) marks it as running in the
        // background without opening an activity.
        return new NotificationCompat
                .Action
                .Builder(null, context.getString(R.string.Notifications_Action_MarkAsRead), markAsReadPendingIntent)
                .setShowsUserInterface(false)
                .setAllowGeneratedReplies(false)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_NONE)
                .build();
    }

    public static NotificationCompat.Action newReplyToAction(String convoId, int notificationId, String conversationTitle, PendingIntent fallbackPendingIntent, Context context)
    {
        String replyActionTitle = context.getString(R.string.Notifications_Action_Reply);
        // Inline reply through RemoteInput is built only on API levels above M. On M and below,
        // the caller's fallback PendingIntent is used instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        {
            RemoteInput remoteInput = new RemoteInput.Builder(REMOTE_INPUT_RESULT_KEY_FOR_REPLY_ACTION)
                    .setLabel(context.getString(R.string.Notifications_Reply_Hint))
                    .build();

            int requestCode = MessageNotificationHelper.createPendingIntentRequestCode(convoId, 2);
            Intent replyIntent = ClearReplyOrMarkAsReadReceiver.newReplyIntent(convoId, notificationId, conversationTitle, context);
            PendingIntent replyPendingIntent = PendingIntent.getBroadcast(context, requestCode, replyIntent, PENDING_INTENT_FLAGS);

            NotificationCompat.Action.Builder replyActionBuilder = new NotificationCompat.Action.Builder(null, replyActionTitle, replyPendingIntent)
                    .addRemoteInput(remoteInput)
                    .setShowsUserInterface(false)
                    .setAllowGeneratedReplies(false)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_NONE);
            return replyActionBuilder.build();
        }
        else
        {
            // This fallback has no RemoteInput, so tapping it fires the caller's intent directly
            // and never reaches this receiver.
            return new NotificationCompat.Action.Builder(null, replyActionTitle, fallbackPendingIntent).build();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The action is read from the extra set by withAction. An intent without it yields null,
        // which matches no branch and is ignored.
        IntentHelper intentHelper = new IntentHelper(intent);
        String action = intentHelper.getAction();
        if (ACTION_REPLY.equals(action))
        {
            // The result is null when the broadcast carries no RemoteInput bundle. In that case no
            // reply work is enqueued.
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            if (results != null)
            {
                CharSequence replyMessage = results.getCharSequence(REMOTE_INPUT_RESULT_KEY_FOR_REPLY_ACTION);
                String conversationTitle = intentHelper.getConversationTitle();
                String convoId = intentHelper.getConvoId();
                int notificationId = intentHelper.getNotificationId();
                // A bundle that lacks the key gives a null replyText, which is still passed to the
                // worker.
                String replyText = replyMessage != null ? replyMessage.toString() : null;
                OneTimeWorkRequest request = PushNotificationWorker.newReplyWorkRequest(conversationTitle, replyText, convoId, notificationId);
                WorkManager.getInstance(context).enqueue(request);
            }
        }
        else if (ACTION_MARK_AS_READ.equals(action))
        {
            OneTimeWorkRequest request = PushNotificationWorker.newMarkAsReadWorkRequest(intentHelper.getConvoId(), intentHelper.getNotificationId());
            WorkManager.getInstance(context).enqueue(request);
        }
        else if (ACTION_CLEAR.equals(action))
        {
            // Only the notification id is needed to clear the notification, so the convo id and
            // title extras are not read.
            OneTimeWorkRequest request = PushNotificationWorker.newClearWorkRequest(intentHelper.getNotificationId());
            WorkManager.getInstance(context).enqueue(request);
        }
    }

    /**
     * Each with-method writes one extra and returns this, so calls can be chained. Each getter
     * reads back the same key, which lets the factories and onReceive share one set of extras.
     */
    public static class IntentHelper extends com.fenrolio.android.common.intenthelpers.IntentHelper<IntentHelper>
    {
        public IntentHelper(Intent intent)
        {
            super(intent);
        }

        protected IntentHelper(Context context, String action, String conversationTitle, String convoId, int notificationId)
        {
            // The base constructor targets this receiver class before any extras are written, so
            // the withX calls that follow have an intent to modify.
            super(context, ClearReplyOrMarkAsReadReceiver.class);
            withAction(action);
            withConversationTitle(conversationTitle);
            withConvoId(convoId);
            withNotificationId(notificationId);
        }

        public static class Extras
        {
            public static final String CONVERSATION_TITLE = "conversationTitle";
            public static final String NOTIFICATION_ID = "notificationId";
            public static final String CONVO_ID = "convoId";
            public static final String ACTION = "action";
        }

        public IntentHelper withConversationTitle(String conversationTitle)
        {
            getIntent().putExtra(Extras.CONVERSATION_TITLE, conversationTitle);
            return this;
        }

        public String getConversationTitle()
        {
            return getIntent().getStringExtra(Extras.CONVERSATION_TITLE);
        }

        public IntentHelper withNotificationId(int notificationId)
        {
            getIntent().putExtra(Extras.NOTIFICATION_ID, notificationId);
            return this;
        }

        public int getNotificationId()
        {
            // Returns -1 when the extra is missing, so a broadcast with no id reaches the workers
            // as -1.
            return getIntent().getIntExtra(Extras.NOTIFICATION_ID, -1);
        }

        public IntentHelper withConvoId(String convoId)
        {
            getIntent().putExtra(Extras.CONVO_ID, convoId);
            return this;
        }

        public String getConvoId()
        {
            return getIntent().getStringExtra(Extras.CONVO_ID);
        }

        public IntentHelper withAction(String action)
        {
            getIntent().putExtra(Extras.ACTION, action);
            return this;
        }

        public String getAction()
        {
            return getIntent().getStringExtra(Extras.ACTION);
        }
    }
}
