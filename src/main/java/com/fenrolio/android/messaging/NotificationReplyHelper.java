/*
 * Stores, per conversation, the message history shown in a reply notification and the notification
 * id used for it, in one dedicated SharedPreferences file. Keys are the conversation id plus a
 * suffix, so each conversation has one messages entry and one id entry. Messages are saved as a
 * JSON array of objects with text, timestamp and an optional sender name, and getMessageHistory
 * rebuilds MessagingStyle messages from that array. Every read and write holds one static
 * ReentrantLock, so these calls run one at a time within the process.
 */
package com.fenrolio.android.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat.MessagingStyle;
import androidx.core.app.Person;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for dealing with message storage and retrieval for notification replies.
 */
public class NotificationReplyHelper {
    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "NotificationReplyHelper");

    private static final String NOTIFICATION_MSG_HISTORY_PREFS = "notificationMsgHistoryPreferences";
    /**
     * Held across each read or across each edit-and-commit, so a read never sees a half-written
     * pair of keys from these methods.
     */
    private static final ReentrantLock messageHistoryLock = new ReentrantLock();
    private static final String KEY_TEXT = "text";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_SENDER_NAME = "senderName";

    /**
     * Removes both the id and the history in one commit, so the next getAndSaveNotificationId
     * stores a fresh id.
     */
    public static void clearMessageHistory(String conversationId, Context context) {
        messageHistoryLock.lock();
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(getConversationNotificationIdKey(conversationId));
        editor.remove(getConversationMsgsKey(conversationId));
        editor.commit();
        messageHistoryLock.unlock();
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return PMDUtils.getSharedPreferencesEditor(context, NOTIFICATION_MSG_HISTORY_PREFS);
    }

    /**
     * For example, conversation "42" gives the key "42_msgs".
     */
    private static String getConversationMsgsKey(String conversationId) {
        return conversationId + "_msgs";
    }

    /**
     * For example, conversation "42" gives the key "42_notification_id".
     */
    private static String getConversationNotificationIdKey(String conversationId) {
        return conversationId + "_notification_id";
    }

    /**
     * Replaces the whole stored array with msgHistory. A message that fails to serialise is logged
     * and left out. The sender name is written only when the message has a Person.
     */
    public static void saveMessageHistory(String conversationId, List<MessagingStyle.Message> msgHistory, Context context) {
        messageHistoryLock.lock();
        SharedPreferences.Editor editor = getEditor(context);

        JSONArray messages = new JSONArray();
        for (MessagingStyle.Message msg : msgHistory) {
            try {
                JSONObject msgJSON = new JSONObject();

                msgJSON.put(KEY_TEXT, msg.getText());
                msgJSON.put(KEY_TIMESTAMP, msg.getTimestamp());

                Person senderPerson = msg.getPerson();
                if (senderPerson != null) {
                    msgJSON.put(KEY_SENDER_NAME, senderPerson.getName());
                }

                messages.put(msgJSON);
            } catch (JSONException e) {
                PMDUtils.logError(e);
            }
        }

        editor.putString(getConversationMsgsKey(conversationId), messages.toString());
        editor.commit();
        messageHistoryLock.unlock();
    }

    /**
     * -1 marks an absent id. The first call stores idIfNotPresent and returns it; later calls
     * return the stored value. For example, a first call with 7 returns 7, and a later call with 9
     * still returns 7. Passing -1 stores a value that reads as absent next time.
     */
    public static int getAndSaveNotificationId(String conversationId, int idIfNotPresent, Context context) {
        int id;

        messageHistoryLock.lock();
        SharedPreferences prefs = PMDUtils.getSharedPreferences(context, NOTIFICATION_MSG_HISTORY_PREFS);
        id = prefs.getInt(getConversationNotificationIdKey(conversationId), -1);
        if (id == -1) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putInt(getConversationNotificationIdKey(conversationId), idIfNotPresent);
            editor.commit();

            id = idIfNotPresent;
        }
        messageHistoryLock.unlock();

        return id;
    }

    /**
     * Read-only: returns -1 when no id is stored and never writes one.
     */
    public static int getNotificationId(String conversationId, Context context){
        int id;

        messageHistoryLock.lock();
        SharedPreferences prefs = PMDUtils.getSharedPreferences(context, NOTIFICATION_MSG_HISTORY_PREFS);
        id = prefs.getInt(getConversationNotificationIdKey(conversationId), -1);
        messageHistoryLock.unlock();

        return id;
    }

    /**
     * A missing key reads as "[]" and gives an empty list. On a JSON error, the entries parsed so
     * far are kept. The lock is released in finally, so a parse error cannot leave it held.
     */
    public static List<MessagingStyle.Message> getMessageHistory(String conversationId, Context context) {
        messageHistoryLock.lock();
        SharedPreferences prefs = PMDUtils.getSharedPreferences(context, NOTIFICATION_MSG_HISTORY_PREFS);
        String messagesStr = prefs.getString(getConversationMsgsKey(conversationId), "[]");
        List<MessagingStyle.Message> messageHistory = new ArrayList<>();
        try {
            JSONArray messages = new JSONArray(messagesStr);

            int messageCount = messages.length();
            for (int i = 0; i < messageCount; i++) {
                JSONObject savedMessage = messages.getJSONObject(i);

                String text = savedMessage.getString(KEY_TEXT);
                long timestamp = savedMessage.getLong(KEY_TIMESTAMP);

                Person p = null;
                // The sender name is only stored for messages that had a person
                String senderName = savedMessage.optString(KEY_SENDER_NAME, null);
                // A blank or missing name gives a null Person, the same as a message saved without
                // one.
                if (StringUtils.isNotBlank(senderName)) {
                    Person.Builder pBuilder = new Person.Builder();
                    p = pBuilder.setName(senderName).build();
                }

                messageHistory.add(new MessagingStyle.Message(text, timestamp, p));
            }
        } catch (JSONException e) {
            PMDUtils.logError(e);
        } finally {
            messageHistoryLock.unlock();
        }

        return messageHistory;
    }

    /**
     * Sorts in place by ascending timestamp. Collections.sort is stable, so messages with equal
     * timestamps keep their order.
     */
    public static void sortMessages(List<MessagingStyle.Message> messageHistory) {
        Collections.sort(messageHistory, (m1, m2) -> (Long.compare(m1.getTimestamp(), m2.getTimestamp())));
    }

    /**
     * Only static methods, so no instances are created.
     */
    private NotificationReplyHelper() {}
}
