package com.fenrolio.android.datacaches;

import android.content.Context;

import com.fenrolio.android.common.MessageSearchResult;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.contacts.MessagesAddContactScreen;
import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.data.InvitedContact;
import com.fenrolio.android.data.PMDMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Caches conversations by conversation key. Entries are replaced whole on update, never merged.
 */
public class ConversationCache {

    private final Map<String, Conversation> conversationsMap = new HashMap<>();

    public List<Conversation> getConversations() {
        // Returns a copy of the values, so changing the list leaves the cache alone; the
        // Conversation objects themselves are shared.
        return new ArrayList<>(this.conversationsMap.values());
    }

    /**
     * Returns null when no conversation has this key.
     */
    public Conversation getConversation(String conversationId) {
        return conversationsMap.get(conversationId);
    }

    /**
     * Builds a conversation from a single message. The type-400 check must run after
     * setWithPatient, or that call would overwrite the -1.
     */
    public static Conversation toConversation(final PMDMessage message, MessageSearchResult searchResult, Context context) {
        Conversation c = new Conversation(message.getConversationId());
        c.searchResult = searchResult;
        c.addMessage(message, context);
        c.setGroupConversationId(message.getGroupConversationId());
        c.setAboutPatient(message.getAboutPatient(), message, context);
        c.setWithPatient(message.getWithPatient(), message, context);
        c.setType(1);
        // An invited contact of type 400 sets the "with" patient to -1
        for (InvitedContact ic : message.getInvitedContacts()) {
            if (ic.getType() == MessagesAddContactScreen.INVITE_TYPE_PATIENT) {
                c.setWithPatient(-1L, message, context);
                break;
            }
        }
        return c;
    }

    /**
     * Creates a map of the messages and the conversations they belong to
     *
     * @param messages A collection of messages we're grouping into conversations
     * @return A map of conversation keys to conversation objects built from the messages passed in
     */
    public static Map<String, Conversation> conversationsFromMessages(Collection<PMDMessage> messages, Context context) {
        Map<String, Conversation> conversationsMap = new HashMap<>();
        for (PMDMessage m : messages) {
            // Get the conversation for this message
            String conversationKey = PMDUtils.getConversationKeyFromConvoAndGroupConvoIds(m.getConversationId(), m.getGroupConversationId());
            Conversation c = conversationsMap.get(conversationKey);
            if (c == null) {
                // The first message for a key fixes the group conversation id and type; later
                // messages only add messages and update the patients.
                conversationsMap.put(conversationKey, toConversation(m, null, context));
            } else {
                c.addMessage(m, context);
                c.setAboutPatient(m.getAboutPatient(), m, context);
                c.setWithPatient(m.getWithPatient(), m, context);

                // An invited contact of type 400 sets the "with" patient to -1
                for (InvitedContact ic : m.getInvitedContacts()) {
                    if (ic.getType() == MessagesAddContactScreen.INVITE_TYPE_PATIENT) {
                        c.setWithPatient(-1L, m, context);
                        break;
                    }
                }
            }
        }
        // Participants are built once all messages are grouped, so they reflect every message. An
        // empty collection yields an empty map.
        for (Conversation c : conversationsMap.values()) {
            c.buildConversationParticipants(context);
        }
        return conversationsMap;
    }

    /**
     * Builds conversations from some messages and merges them into the cache
     *
     * @param messages      The messages used to generate the conversations
     * @param openGroups    Conversation keys to drop from the cache when no latest conversation has them
     * @param messageCounts The message count each conversation's message list size is compared against
     * @param closedByMap   A mapping of a conversation id or a group conversation id to the user ID of the user who closed that conversation
     * @param context       The context of the application
     */
    public void update(Collection<PMDMessage> messages, Set<String> openGroups, long messageCounts, Map<Long, Long> closedByMap, Context context) {
        Map<String, Conversation> latestConversations = conversationsFromMessages(messages, context);
        for (Conversation c : latestConversations.values()) {
            // Set the has-all-messages flag: true only while the message list is smaller than messageCounts
            c.buildConversationParticipants(context);
            boolean hasAllMessages = true;
            // For example, with messageCounts 50 a list of 49 messages counts as complete, while
            // 50 does not.
            if (c.getMessages(true).size() >= messageCounts) {
                hasAllMessages = false;
            }

            c.setHasAllMessages(hasAllMessages);

            // Set the user IDs of the users who closed the conversation
            if (closedByMap.containsKey(c.getId())) {
                c.setClosedBy(closedByMap.get(c.getId()));
            } else if (closedByMap.containsKey(c.getGroupConversationId())) {
                c.setClosedBy(closedByMap.get(c.getGroupConversationId()));
            }
        }

        // Update and insert new conversations into cache
        updateCache(latestConversations);

        // Remove any stale conversations
        removeInvalidConversations(latestConversations, openGroups);
    }

    /**
     * Puts the given conversations into the cache, replacing any with the same key
     *
     * @param conversations The conversations to put into the cache
     */
    private void updateCache(Map<String, Conversation> conversations) {
        for (Map.Entry<String, Conversation> newConvEntry : conversations.entrySet()) {
            // Replacing rather than merging drops messages the cached conversation held that the
            // new one lacks.
            conversationsMap.put(newConvEntry.getKey(), newConvEntry.getValue());
        }
    }

    /**
     * Removes cached conversations that are not among the given latest conversations and either
     * are listed in the given keys or have a negative id in their key
     *
     * @param conversations      The latest conversations
     * @param openGroupConvoKeys Conversation keys to remove when not among the latest conversations
     */
    private void removeInvalidConversations(Map<String, Conversation> conversations, Set<String> openGroupConvoKeys) {
        // First remove the listed keys that are not among the latest conversations
        for (String openGrpKey : openGroupConvoKeys) {
            if (!conversations.containsKey(openGrpKey)) {
                conversationsMap.remove(openGrpKey);
            }
        }

        // Then remove cached conversations whose key, after its one-character prefix, is a negative
        // number and that are not among the latest conversations
        Iterator<Map.Entry<String, Conversation>> it = conversationsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Conversation> c = it.next();
            long maybeClosedGroupId = Long.parseLong(c.getKey().substring(1));
            if (maybeClosedGroupId < 0 && !conversations.containsKey(c.getKey())) {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                it.remove();
            }
        }
    }

    public boolean isEmpty() {
        return this.conversationsMap.isEmpty();
    }
}
