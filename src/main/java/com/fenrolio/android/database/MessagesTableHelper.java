/*
 * Stores chat messages in a local SQLite table and keeps an in-memory ConversationCache built from
 * those rows. It also creates and upgrades the table's schema and holds the SQL for each read.
 * Conversations are addressed by string keys: 'c' plus a conversation id, or 'g' plus a group
 * conversation id. The overloads of refreshConversationMetadata page back through the table by
 * each conversation's newest message id, moving static oldest-id and oldest-time cursors for the
 * colleague and patient lists. The four-argument refreshCache then loads up to a per-conversation
 * limit of messages plus closed-by values, passes them to ConversationCache.update, publishes a
 * fresh ConversationCacheInfo and may broadcast a reload. The methods that build, rebuild or read
 * the cache hold one static lock. Marking messages read writes a local change record, flips the
 * rows and schedules a sync.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.util.Pair;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.data.ConversationClosedStatusUpdatedChange;
import com.fenrolio.android.data.ConversationMessagesReadChange;
import com.fenrolio.android.data.ConversationParticipant;
import com.fenrolio.android.data.ConversationParticipants;
import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.data.json.PatientMetaJson;
import com.fenrolio.android.datacaches.ConversationCache;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.SyncActions;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cache, the observable and the list of seen conversation ids belong to each instance. The
 * lock and the four oldest-message cursors are static, so every instance of this helper shares
 * them.
 */
public class MessagesTableHelper implements TableHelper<PMDMessage> {
	public static final String TABLE_NAME = "messages";
	/**
	 * Action string for the internal reload broadcast; the filter built in
	 * getMessagesReloadedIntentFilter and the check in isMessagesReloadedBroadcast both match on
	 * this same value.
	 */
	private static final String ACTION_MESSAGES_RELOADED = "messagesReloaded";
	private static final String LOG_TAG = "MessagesTable";
	private static final String COLUMN_FROM = "from_profile";
    public static final String COLUMN_CONVERSATION_ID = "conversation_id";
	private static final String COLUMN_BODY = "body";
	private static final String COLUMN_CREATE_TIME = "create_time";
	private static final String COLUMN_IS_READ = "is_read";
	/**
	 * Most reads require this column to equal 0. The by-id lookup, the message-to-conversation
	 * lookup and the closed-by queries do not filter on it, so deleted rows still reach them.
	 */
	private static final String COLUMN_IS_DELETED = "is_archived";
	private static final String COLUMN_IS_FROM_ME = "is_from_me";
    public static final String COLUMN_IS_DRAFT = "is_draft";
	private static final String COLUMN_CONVERSATION_PARTICIPANTS_DISPLAY = "conversation_participants_display";
    private static final String COLUMN_METADATA = "metadata";
    public static final String COLUMN_PATIENT_ID = "patient_id";
    public static final String COLUMN_WITH_PATIENT_ID = "with_patient_id";
    public static final String COLUMN_PATIENT_META = "patient_meta";
    public static final String COLUMN_WITH_PATIENT_META = "with_patient_meta";
    public static final String COLUMN_CLOSED_BY = "closed_by";
    public static final String COLUMN_GROUP_CONVERSATION_ID = "group_conversation_id";

    public static final String COLUMN_CONVERSATION_PARTICIPANTS = "conversation_participants";
	public static final String COLUMN_LOCAL_ATTACHMENTS = "local_attachments";

	/**
	 * Prefix of a group conversation key: "g7" addresses group conversation 7. Code that takes a
	 * key reads this first character and parses the rest with Long.parseLong.
	 */
	public static final char GROUP_PREFIX = 'g';
	/**
	 * Prefix of a non-group conversation key: "c42" addresses conversation 42, the value stored in
	 * the conversation_id column.
	 */
	public static final char NONGROUP_PREFIX = 'c';
	public static final int MESSAGE_SEARCH_CHUNK_SIZE = 1000;

	/**
	 * Rows carry an id column that is separate from SQLite's implicit ROWID. getByLocalId looks
	 * rows up by ROWID; the other lookups use id. No column is declared unique, so several rows
	 * may share an id.
	 */
	private static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " (" +
			"id" + " INTEGER," +
			COLUMN_FROM + " TEXT collate nocase," +
			COLUMN_BODY + " TEXT collate nocase," +
			COLUMN_CREATE_TIME + " INTEGER," +
			COLUMN_IS_READ + " INTEGER," +
			COLUMN_IS_DELETED + " INTEGER," +
			COLUMN_CONVERSATION_ID + " INTEGER," +
			COLUMN_IS_FROM_ME + " INTEGER," +
			COLUMN_IS_DRAFT + " INTEGER," +
			COLUMN_CONVERSATION_PARTICIPANTS_DISPLAY + " TEXT collate nocase," +
			COLUMN_LOCAL_ATTACHMENTS + " TEXT collate nocase," +
			COLUMN_CONVERSATION_PARTICIPANTS + " TEXT collate nocase," +
			COLUMN_PATIENT_ID + " INTEGER collate nocase," +
			COLUMN_PATIENT_META + " TEXT collate nocase," +
			COLUMN_WITH_PATIENT_ID + " INTEGER collate nocase," +
			COLUMN_WITH_PATIENT_META + " TEXT collate nocase," +
			COLUMN_CLOSED_BY + " INTEGER collate nocase," +
			COLUMN_GROUP_CONVERSATION_ID + " INTEGER collate nocase," +
            COLUMN_METADATA + " TEXT collate nocase" +
			");";

    /**
     * The column order here is the binding order for the 19 ? placeholders in SQL_INSERT. Adding a
     * column means adding a placeholder there and keeping the two lists in step.
     */
    private static final String INSERT_COLUMNS = "id" +
            ", " + COLUMN_FROM  +
            ", " + COLUMN_BODY  +
            ", " + COLUMN_CREATE_TIME  +
            ", " + COLUMN_IS_READ  +
            ", " + COLUMN_IS_DELETED  +
            ", " + COLUMN_CONVERSATION_ID  +
            ", " + COLUMN_IS_FROM_ME  +
            ", " + COLUMN_IS_DRAFT  +
            ", " + COLUMN_CONVERSATION_PARTICIPANTS_DISPLAY  +
            ", " + COLUMN_LOCAL_ATTACHMENTS  +
            ", " + COLUMN_CONVERSATION_PARTICIPANTS  +
            ", " + COLUMN_PATIENT_ID +
            ", " + COLUMN_PATIENT_META +
            ", " + COLUMN_WITH_PATIENT_ID +
            ", " + COLUMN_WITH_PATIENT_META +
            ", " + COLUMN_CLOSED_BY  +
            ", " + COLUMN_GROUP_CONVERSATION_ID +
            ", " + COLUMN_METADATA;

	/**
	 * ROWID comes first, so in every cursor that selects ALL_COLUMNS, column 0 is the local row id
	 * and the listed columns follow from index 1. Every query here that builds PMDMessage objects
	 * selects this layout.
	 */
	private static final String ALL_COLUMNS = "ROWID" +
			", "  + INSERT_COLUMNS;

    private static final String SQL_CREATE_ID_INDEX = "CREATE INDEX IdIndex ON " + TABLE_NAME + "(" + "id" +");";

    /**
     * Serves filters on the deleted flag together with conversation and group ids.
     * upgradeDeletedConversationIndex drops this index by name and recreates it from this
     * definition.
     */
    private static final String SQL_CREATE_IS_DELETED_CONVERSATION_ID_INDEX = "CREATE INDEX IsDeletedConversationIdIndex ON " + TABLE_NAME + "(" + COLUMN_IS_DELETED + ", " + COLUMN_CONVERSATION_ID + "," + COLUMN_GROUP_CONVERSATION_ID +");";
    /**
     * DEFAULT 0 makes existing rows read as non-group: the queries treat group_conversation_id = 0
     * as a plain conversation and > 0 as part of a group.
     */
    private static final String SQL_ALTER_ADD_GROUPS = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_GROUP_CONVERSATION_ID + " INTEGER DEFAULT 0";

    private static final String SQL_CREATE_CONVERSATION_ID_IS_DELETED_ID_CREATE_TIME_INDEX = "CREATE INDEX ConversationIdIsDeletedIndex ON " + TABLE_NAME + "(" + COLUMN_CONVERSATION_ID + ", " + COLUMN_IS_DELETED + ", " + "id" + ", " + COLUMN_CREATE_TIME + ");";
    private static final String SQL_CREATE_CONVERSATION_ID_IS_DELETED_ID_PATIENT_INDEX = "CREATE INDEX ConversationIdIsDeletedPatientIndex ON " + TABLE_NAME + "(" + COLUMN_CONVERSATION_ID + ", " + COLUMN_IS_DELETED + ", " + "id" + ", " + COLUMN_PATIENT_ID + ");";

	private static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

	/**
	 * Used together with SQL_DELETE by the BulkInserter that getBulkInserter builds.
	 */
	private static final String SQL_INSERT = "INSERT OR REPLACE INTO " + TABLE_NAME +
			" (" + INSERT_COLUMNS + ") VALUES (" +
			"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" +
			");";

	private static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME + " WHERE " +
			"id" + " = ?";

	private static final String SQL_SELECT_BY_ID = "SELECT " +
			ALL_COLUMNS +
			" FROM " +
			TABLE_NAME +
			" WHERE " +
			"id" + " = ?";

	/**
	 * Looks up by SQLite ROWID instead of id and, unlike SQL_SELECT_BY_ID, skips rows marked
	 * deleted.
	 */
	private static final String SQL_SELECT_BY_LOCAL_ID = "SELECT " +
			ALL_COLUMNS +
			" FROM " +
			TABLE_NAME +
			" WHERE ROWID = ?" +
                " AND " + COLUMN_IS_DELETED + " = 0 ";

    /**
     * Counts of non-deleted messages, one for a group key and one for a plain key;
     * logConversationViewed picks between them by the key prefix.
     */
    private static final String SQL_SELECT_GROUP_CONVERSATION_MESSAGE_COUNT =
            "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + COLUMN_GROUP_CONVERSATION_ID + " = ? AND " + COLUMN_IS_DELETED + " = 0";

    private static final String SQL_SELECT_CONVERSATION_MESSAGE_COUNT =
            "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + COLUMN_CONVERSATION_ID + " = ? AND " + COLUMN_IS_DELETED + " = 0";

	private static final String SQL_SELECT_DISTINCT_CONVERSATION_IDS =
			"SELECT DISTINCT " + COLUMN_CONVERSATION_ID +
			" FROM " +
			TABLE_NAME +
			" WHERE " + COLUMN_IS_DELETED + " = 0";

    /**
     * Distinct (conversation id, group id) pairs over non-deleted rows.
     * getConversationIdsToGroupConversationIds keys its map by the first column, so when a
     * conversation pairs with two group ids, whichever row comes later wins.
     */
    private static final String SQL_SELECT_DISTINCT_CONVERSATION_IDS_WITH_GROUP_CONVERSATION_IDS =
            "SELECT DISTINCT " + COLUMN_CONVERSATION_ID + ", " + COLUMN_GROUP_CONVERSATION_ID +
            " FROM " +
            TABLE_NAME +
            " WHERE " + COLUMN_IS_DELETED + " = 0 ";

    /**
     * Gives the same rows as SQL_SELECT_CONVERSATION_IDS_FROM_GROUP_CONVERSATION_ID below with the
     * clauses in another order. This one serves getConversationIdsForGroupConversationId; the
     * other serves getConversationIdsFromGroupConversationId.
     */
    private static final String SQL_SELECT_CONVERSATION_IDS_FOR_GROUP_CONVERSATION =
            "SELECT DISTINCT " + COLUMN_CONVERSATION_ID +
            " FROM " +
            TABLE_NAME +
            " WHERE " + COLUMN_GROUP_CONVERSATION_ID + " = ?" +
            " AND " + COLUMN_IS_DELETED + " = 0 ";

    private static final String SQL_SELECT_CONVERSATION_IDS_FROM_GROUP_CONVERSATION_ID =
            "SELECT DISTINCT " + COLUMN_CONVERSATION_ID +
            " FROM " +
            TABLE_NAME +
            " WHERE " + COLUMN_IS_DELETED + " = 0" +
            " AND " + COLUMN_GROUP_CONVERSATION_ID + " = ?";

	/**
	 * Returns both ids of a message so getConvoIdFromMessageId can build its key. Deleted rows are
	 * not excluded here.
	 */
	private static final String SQL_SELECT_CONVERSATION_IDS_FOR_MESSAGE_ID =
			"SELECT " + COLUMN_CONVERSATION_ID + ", " + COLUMN_GROUP_CONVERSATION_ID +
			" FROM " +
			TABLE_NAME +
			" WHERE " + "id" + " = ?";

    /**
     * Non-deleted, non-group conversations whose id is zero or negative. Every targeted
     * refreshCache reloads these in addition to the keys it was asked for.
     */
    private static final String SQL_SELECT_DISTINCT_CONVERSATION_IDS_OF_UNSYNCED_CONVERSATIONS =
            "SELECT DISTINCT " + COLUMN_CONVERSATION_ID +
            " FROM " +
            TABLE_NAME +
            " WHERE " + COLUMN_IS_DELETED + " = 0" +
            " AND " + COLUMN_CONVERSATION_ID + " <= 0" +
            " AND " + COLUMN_GROUP_CONVERSATION_ID + " = 0";

    /**
     * Matches on patient_id. SQL_SELECT_DISTINCT_CONVERSATION_IDS_WITH_PATIENT below matches on
     * the separate with_patient_id column.
     */
    private static final String SQL_SELECT_DISTINCT_CONVERSATION_IDS_BY_PATIENT =
            "SELECT DISTINCT " + COLUMN_CONVERSATION_ID +
            " FROM " +
            TABLE_NAME +
            " WHERE " + COLUMN_IS_DELETED + " = 0" +
            " AND " + COLUMN_PATIENT_ID + " = ?";

    private static final String SQL_SELECT_DISTINCT_NONGROUP_CONVERSATION_IDS_BY_PATIENT =
            "SELECT DISTINCT " + COLUMN_CONVERSATION_ID +
            " FROM " +
            TABLE_NAME +
            " WHERE " + COLUMN_IS_DELETED + " = 0" +
            " AND " + COLUMN_PATIENT_ID + " = ?" +
            " AND " + COLUMN_GROUP_CONVERSATION_ID + " = 0";

    /**
     * Returns group ids, not conversation ids, of group conversations that reference the patient;
     * the caller adds the 'g' prefix.
     */
    private static final String SQL_SELECT_DISTINCT_GROUP_CONVERSATION_IDS_BY_PATIENT =
            "SELECT DISTINCT " + COLUMN_GROUP_CONVERSATION_ID +
            " FROM " +
            TABLE_NAME +
            " WHERE " + COLUMN_IS_DELETED + " = 0" +
            " AND " + COLUMN_PATIENT_ID + " = ?" +
            " AND " + COLUMN_GROUP_CONVERSATION_ID + " > 0";

	private static final String SQL_SELECT_DISTINCT_CONVERSATION_IDS_WITH_PATIENT =
			"SELECT DISTINCT " + COLUMN_CONVERSATION_ID +
					" FROM " +
					TABLE_NAME +
					" WHERE " + COLUMN_IS_DELETED + " = 0" +
					" AND " + COLUMN_WITH_PATIENT_ID + " = ?";

    /**
     * First page of the patient list. Each conversation yields one row with its newest message id;
     * in SQLite, a query with a single MAX lets the bare columns come from that same row. Columns
     * are read by index: 0 max id, 1 conversation id, 2 group id, 3 body, 4 create time, 5
     * with_patient_id. The 50 rows with the largest ids come first.
     */
    private static final String SQL_SELECT_DISTINCT_CONVERSATION_IDS_WITH_GROUP_CONVERSATION_IDS_AND_LAST_MESSAGE_MOST_RECENT_100_WITH_PATIENT =
            "SELECT MAX(" + "id" + "), " + COLUMN_CONVERSATION_ID + ", " + COLUMN_GROUP_CONVERSATION_ID + ", " + COLUMN_BODY + ", " + COLUMN_CREATE_TIME + ", " + COLUMN_WITH_PATIENT_ID +
                    " FROM " +
                    TABLE_NAME +
                    " WHERE " + COLUMN_IS_DELETED + " = 0 " +
                    "AND " + COLUMN_WITH_PATIENT_ID + " > 0 " +
                    "GROUP BY " + COLUMN_CONVERSATION_ID + " ORDER BY " + "id" + " DESC LIMIT 50";

    /**
     * Colleague counterpart of the query above, keeping rows with with_patient_id <= 0. A NULL
     * with_patient_id satisfies neither > 0 nor <= 0, so such a row appears in neither first page.
     */
    private static final String SQL_SELECT_DISTINCT_CONVERSATION_IDS_WITH_GROUP_CONVERSATION_IDS_AND_LAST_MESSAGE_MOST_RECENT_100_WITHOUT_PATIENT =
            "SELECT MAX(" + "id" + "), " + COLUMN_CONVERSATION_ID + ", " + COLUMN_GROUP_CONVERSATION_ID + ", " + COLUMN_BODY + ", " + COLUMN_CREATE_TIME + ", " + COLUMN_WITH_PATIENT_ID +
                    " FROM " +
                    TABLE_NAME +
                    " WHERE " + COLUMN_IS_DELETED + " = 0 " +
                    "AND " + COLUMN_WITH_PATIENT_ID + " <= 0 " +
                    "GROUP BY " + COLUMN_CONVERSATION_ID + " ORDER BY " + "id" + " DESC LIMIT 50";

    /**
     * Later pages of the patient list. Only messages older than the bound id count, and
     * conversations already listed are left out through the NOT IN list that
     * PMDUtils.addCollectionToQuery fills in. Grouping by UNIQUE_CONVO_ID collapses a group into
     * one row: conversations 3 and 4 in group 7 give a single row keyed 7. The query has no LIMIT;
     * the result handler stops after 50 rows.
     */
    private static final String SQL_SELECT_DISTINCT_CONVERSATION_IDS_WITH_GROUP_CONVERSATION_IDS_AND_LAST_MESSAGE_PAGINATING_WITH_PATIENT =
            "SELECT MAX(" + "id" + "), " + COLUMN_CONVERSATION_ID + ", " + COLUMN_GROUP_CONVERSATION_ID + ", " + COLUMN_BODY + ", " + COLUMN_CREATE_TIME + ", " + COLUMN_WITH_PATIENT_ID +
                    ", " + " CASE WHEN " + COLUMN_GROUP_CONVERSATION_ID + " > 0 THEN " + COLUMN_GROUP_CONVERSATION_ID + " ELSE " + COLUMN_CONVERSATION_ID + " END as UNIQUE_CONVO_ID " +
                    " FROM " +
                    TABLE_NAME +
                    " WHERE " + COLUMN_IS_DELETED + " = 0 " +
                    "AND " + "id" + " < ? " +
                    "AND " + COLUMN_CONVERSATION_ID + " NOT IN " + PMDUtils.LIST_PLACEHOLDER + "  " +
                    "AND " + COLUMN_WITH_PATIENT_ID + " > 0 " +
                    "GROUP BY UNIQUE_CONVO_ID " +
                    " ORDER BY " + "id" + " DESC";

    /**
     * Colleague counterpart of the paging query above, differing only in the with_patient_id <= 0
     * test.
     */
    private static final String SQL_SELECT_DISTINCT_CONVERSATION_IDS_WITH_GROUP_CONVERSATION_IDS_AND_LAST_MESSAGE_PAGINATING_WITHOUT_PATIENT =
            "SELECT MAX(" + "id" + "), " + COLUMN_CONVERSATION_ID + ", " + COLUMN_GROUP_CONVERSATION_ID + ", " + COLUMN_BODY + ", " + COLUMN_CREATE_TIME + ", " + COLUMN_WITH_PATIENT_ID +
                    ", " + " CASE WHEN " + COLUMN_GROUP_CONVERSATION_ID + " > 0 THEN " + COLUMN_GROUP_CONVERSATION_ID + " ELSE " + COLUMN_CONVERSATION_ID + " END as UNIQUE_CONVO_ID " +
                    " FROM " +
                    TABLE_NAME +
                    " WHERE " + COLUMN_IS_DELETED + " = 0 " +
                    "AND " + "id" + " < ? " +
                    "AND " + COLUMN_CONVERSATION_ID + " NOT IN " + PMDUtils.LIST_PLACEHOLDER + "  " +
                    "AND " + COLUMN_WITH_PATIENT_ID + " <= 0 " +
                    "GROUP BY UNIQUE_CONVO_ID " +
                    " ORDER BY " + "id" + " DESC";

    /**
     * Unread means not deleted, not read and not sent by this user. The IN list is written into
     * the SQL by PMDUtils.addCollectionToQuery, so the query runs with no bound arguments.
     */
    private static final String SQL_SELECT_UNREAD_MESSAGES_FOR_SPECIFIC_CONVERSATIONS =
            "SELECT " + ALL_COLUMNS +
			" FROM " +
			TABLE_NAME +
			" WHERE " + COLUMN_IS_DELETED + " = 0" +
			" AND " + COLUMN_IS_READ + " = 0" +
			" AND " + COLUMN_IS_FROM_ME + " = 0" +
            " AND " + COLUMN_CONVERSATION_ID + " IN " + PMDUtils.LIST_PLACEHOLDER;

    /**
     * One row per conversation id, with no deleted filter. SQLite takes closed_by from one row of
     * each group, because the query has no aggregate.
     */
    private static final String SQL_SELECT_CLOSED_BY_FOR_ALL_NONGROUP_CONVERSATIONS =
            "SELECT " +
                    COLUMN_CONVERSATION_ID + ", " + COLUMN_CLOSED_BY +
                    " FROM " +
                    TABLE_NAME + " GROUP BY " + COLUMN_CONVERSATION_ID;

    /**
     * Grouped by group id. Non-group rows all share group id 0, so this query also yields a row
     * keyed 0.
     */
    private static final String SQL_SELECT_CLOSED_BY_FOR_ALL_GROUP_CONVERSATIONS =
            "SELECT " +
                    COLUMN_GROUP_CONVERSATION_ID + ", " + COLUMN_CLOSED_BY +
                    " FROM " +
                    TABLE_NAME + " GROUP BY " + COLUMN_GROUP_CONVERSATION_ID;

    /**
     * Both restricted closed-by queries get the IN list from PMDUtils.addCollectionToLongQuery,
     * which receives the keys with their prefixes stripped.
     */
    private static final String SQL_SELECT_CLOSED_BY_FOR_NONGROUP_CONVERSATIONS =
            "SELECT " +
                    COLUMN_CONVERSATION_ID + ", " + COLUMN_CLOSED_BY +
                    " FROM " +
                    TABLE_NAME + " WHERE " + COLUMN_CONVERSATION_ID + " IN " + PMDUtils.LIST_PLACEHOLDER + " GROUP BY " + COLUMN_CONVERSATION_ID;

    private static final String SQL_SELECT_CLOSED_BY_FOR_GROUP_CONVERSATIONS =
            "SELECT " +
                    COLUMN_GROUP_CONVERSATION_ID + ", " + COLUMN_CLOSED_BY +
                    " FROM " +
                    TABLE_NAME + " WHERE " + COLUMN_GROUP_CONVERSATION_ID + " IN " + PMDUtils.LIST_PLACEHOLDER + " GROUP BY " + COLUMN_GROUP_CONVERSATION_ID;

    /**
     * Page size: the default number of messages loaded per conversation, the step by which
     * loadMoreMessagesFromConversation grows a conversation, and the row cap on each
     * conversation-list page.
     */
    public static final long MESSAGES_TO_LOAD_IN_CONVERSATION_LIMIT = 50;

	/**
	 * GROUP BY id keeps one row per message id, since the table allows several rows with the same
	 * id. Newest create time comes first. LIMIT and OFFSET are bound as strings; both callers pass
	 * offset 0, so a limit of 100 yields the newest 100 messages.
	 */
	private static final String SQL_SELECT_MESSAGES_FOR_CONVERSATION =
		"SELECT " +
			ALL_COLUMNS +
			" FROM " +
			TABLE_NAME +
			" WHERE " + COLUMN_CONVERSATION_ID + " = ?" +
			" AND " + COLUMN_IS_DELETED + " = 0" +
			" GROUP BY " + "id" +
			" ORDER BY " + COLUMN_CREATE_TIME + " DESC" +
			" LIMIT ? OFFSET ?";

	/**
	 * Same as the query above but selects by group conversation id, so the messages of every
	 * member conversation arrive together.
	 */
	private static final String SQL_SELECT_MESSAGES_FOR_GROUP_CONVERSATION =
			"SELECT " +
					ALL_COLUMNS +
					" FROM " +
					TABLE_NAME +
					" WHERE " + COLUMN_GROUP_CONVERSATION_ID + " = ?" +
					" AND " + COLUMN_IS_DELETED + " = 0 " +
					" GROUP BY " + "id" +
					" ORDER BY " + COLUMN_CREATE_TIME + " DESC" +
					" LIMIT ? OFFSET ?";

    /**
     * Up to 1000 non-deleted messages with an id below the bound, largest id first, across all
     * conversations.
     */
    private static final String SQL_SELECT_MESSAGES_LESS_THAN_MESSAGE_ID =
            "SELECT " +
                    ALL_COLUMNS +
                    " FROM " +
                    TABLE_NAME +
                    " WHERE " + COLUMN_IS_DELETED + " = 0" +
                    " AND " + "id" + " < ?" +
                    " ORDER BY " + "id" + " DESC" +
                    " LIMIT 1000";

    /**
     * Null until the first refreshCache and again after onCreate. Callers use the null check to
     * decide whether to build the cache before reading it.
     */
    private ConversationCache conversationCache = null;
    /**
     * Starts with an info that has no cache, so subscribers read UNREAD_COUNT_UNKNOWN until the
     * first refresh. Each refreshCache pushes a new info.
     */
    private InitializedObservable<ConversationCacheInfo> conversationCacheInfoObservable =
        new InitializedObservable<>(new ConversationCacheInfo(null));

    // Oldest message id and time loaded so far for the colleague and patient conversation lists;
    // used to page the conversation metadata and to filter the listed conversations.
    public static long oldestConversationMessageIdCurrentlyLoadedForColleagues = Long.MAX_VALUE;
    public static long oldestConversationMessageIdCurrentlyLoadedForPatients = Long.MAX_VALUE;
    /**
     * Both times start at class load time. The list filters compare against them only after the
     * matching id cursor has moved off Long.MAX_VALUE.
     */
    public static long oldestConversationMessageTimePatients = System.currentTimeMillis();
    public static long oldestConversationMessageTimeColleagues = System.currentTimeMillis();
    /**
     * Conversation ids seen on any metadata page, used as the NOT IN list for later pages. The
     * code here only adds to it, and as an ArrayList it can hold repeats.
     */
    private Collection<Long> allConversationIds = new ArrayList<>();
    /**
     * Static, so all instances share it. Java monitors are reentrant, which lets
     * refreshConversationMetadata(Context) call the two-argument overload and
     * refreshCacheIfNotInitialized call refreshCache while the lock is already held.
     */
    private static final Object recacheMessagesLock = new Object();

    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "MessagesTableHelper");

    /**
     * A snapshot pushed through the observable after each refresh. It pairs the cache with an
     * unread count that is computed on first request.
     */
    public static class ConversationCacheInfo {
        /**
         * Sentinel for a count not computed yet. The static getUnreadCount also returns -1 when an
         * upload failed, and such a result looks unknown, so it is recomputed on every call.
         */
        public static int UNREAD_COUNT_UNKNOWN = -1;

        private ConversationCache conversationCache;
        private int unreadCount = UNREAD_COUNT_UNKNOWN;

        /**
         * Private, so only the helper builds these: once with null in the observable's seed, then
         * with the live cache in refreshCache.
         */
        private ConversationCacheInfo(ConversationCache conversationCache) {
            this.conversationCache = conversationCache;
        }

        public int getUnreadCount() {
            if (this.unreadCount == UNREAD_COUNT_UNKNOWN) {
                if (conversationCache == null) {
                    return UNREAD_COUNT_UNKNOWN;
                }
                // The count is taken from the cache's conversations at the first call, not when
                // the info was built, so a later cache update before that call is included.
                this.unreadCount = MessagesTableHelper.getUnreadCount(conversationCache.getConversations());
            }
            return unreadCount;
        }
    }

    public static IntentFilter getMessagesReloadedIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_MESSAGES_RELOADED);
        return intentFilter;
    }

    public static boolean isMessagesReloadedBroadcast(Intent intent) {
        return ACTION_MESSAGES_RELOADED.equals(intent.getAction());

    }

    /**
     * Receivers pick this up by registering with the filter from getMessagesReloadedIntentFilter.
     */
    public static void sendMessagesReloadedBroadcast(Context context) {
        new InternalBroadcastIntentHelper<>(ACTION_MESSAGES_RELOADED).sendBroadcast(context);
    }

    /**
     * Returns the same observable every time; subscribers receive each ConversationCacheInfo
     * pushed by refreshCache.
     */
    public InitializedObservable<ConversationCacheInfo> observeConversationCacheInfo() {
        return conversationCacheInfoObservable;
    }

	@Override
	public final void onCreate(SQLiteDatabase db) {
        conversationCache = null;
		dropTablesIfExists(db);
		db.execSQL(SQL_CREATE);
		db.execSQL(SQL_CREATE_ID_INDEX);
        db.execSQL(SQL_CREATE_IS_DELETED_CONVERSATION_ID_INDEX);
        db.execSQL(SQL_CREATE_CONVERSATION_ID_IS_DELETED_ID_CREATE_TIME_INDEX);
        db.execSQL(SQL_CREATE_CONVERSATION_ID_IS_DELETED_ID_PATIENT_INDEX);
    }

	@Override
	public final BulkInserter<PMDMessage> getBulkInserter(Context context) {
		// The inserter gets this helper, the shared DatabaseAdapter and the insert and delete SQL.
		return new BulkInserter<>(this, DatabaseAdapter.get(context), SQL_INSERT, SQL_DELETE);
	}

	@Override
	public final List<PMDMessage> getList(Context context) {
		throw new NotImplementedException();
	}

	private final void dropTablesIfExists(SQLiteDatabase db) {
		db.execSQL(SQL_DROP);
	}

    /**
     * Refreshes the cache if it's not already initialized.  If we've already initialized our cache
     * we assume that we aren't left in an inconsistent state with our messages table and that our
     * cache is up to date.
     * @param context context used to operate on the database.
     */
	public final void refreshCacheIfNotInitialized(Context context) {
        // The null check and the rebuild run under the lock, so concurrent callers build the cache
        // once. Once the cache exists this returns at once, even if the table changed.
        synchronized (recacheMessagesLock) {
            if (conversationCache == null) {
                HashSet<String> allConvoIds = refreshConversationMetadata(context);
                refreshCache(context, allConvoIds, true);
            }
        }
    }

    /***
     * @param manager    context used to operate on the database
     * @param isColleges if true, returns colleague conversations, otherwise returns patient conversations
     * @return the set of all updated conversation ids.
     */
    private HashSet<String> refreshConversationMetadata(Context manager, boolean isColleges) {
        synchronized (recacheMessagesLock) {
            // Keys in the 'c'/'g' form for the conversations found on this page. A group's
            // conversations produce a single 'g' key.
            final HashSet<String> allConvoIds = new HashSet<>();
            QueryResultHandler<Long> unreadConversationIdsHandler =
                    new QueryResultHandler<Long>() {
                        @Override
                        public void handleResult(Cursor cursor) {
                            int numTotal = 0;
                            while (cursor.moveToNext()) {
                                // Column indices follow the SELECT lists of the four
                                // conversation-list queries: 0 max id, 1 conversation id, 2 group
                                // id, 4 create time, 5 with_patient_id.
                                long conversationId = cursor.getLong(1);
                                long groupConversationId = cursor.getLong(2);
                                String convoIdString = PMDUtils.getConversationKeyFromConvoAndGroupConvoIds(conversationId, groupConversationId);
                                allConvoIds.add(convoIdString);
                                // Recording the id here puts it in the NOT IN list of the next
                                // paging query, so a listed conversation is not returned again.
                                allConversationIds.add(conversationId);
                                long oldestMessageId = cursor.getLong(0);

                                //WE WANT TO ESTABLISH THE OLDEST VALUES!

                                if (cursor.getLong(5) > 0) {
                                    // Rows arrive with the largest id first, so the cursor ends at
                                    // the smallest one seen. Example: the cursor is
                                    // Long.MAX_VALUE, a row with id 900 sets it to 900 and its
                                    // time from column 4, and a later row with 850 lowers it to
                                    // 850. Ids of zero or below never move it.
                                    if ((oldestConversationMessageIdCurrentlyLoadedForPatients > oldestMessageId) && oldestMessageId > 0) {
                                        oldestConversationMessageIdCurrentlyLoadedForPatients = oldestMessageId;
                                        oldestConversationMessageTimePatients = cursor.getLong(4);
                                    }
                                } else {
                                    if ((oldestConversationMessageIdCurrentlyLoadedForColleagues > oldestMessageId) && oldestMessageId > 0) {
                                        oldestConversationMessageIdCurrentlyLoadedForColleagues = oldestMessageId;
                                        oldestConversationMessageTimeColleagues = cursor.getLong(4);
                                    }
                                }

                                numTotal++;
                                // Caps a page at 50 conversations; the paging queries have no
                                // LIMIT of their own.
                                if (numTotal == MESSAGES_TO_LOAD_IN_CONVERSATION_LIMIT) {
                                    break;
                                }
                            }
                        }
                    };

            //if it's colleagues, we're looking for message ids less than the oldest colleague message id.
            if (isColleges) {
                // Long.MAX_VALUE means nothing has been paged yet, so the first-page query runs
                // with no arguments. After that, the stored id is the upper bound for the next
                // page.
                if (oldestConversationMessageIdCurrentlyLoadedForColleagues == Long.MAX_VALUE) {
                    String[] unreadConvoPrams = new String[]{};
                    DatabaseAdapter.get(manager).rawQuery(SQL_SELECT_DISTINCT_CONVERSATION_IDS_WITH_GROUP_CONVERSATION_IDS_AND_LAST_MESSAGE_MOST_RECENT_100_WITHOUT_PATIENT, unreadConvoPrams, unreadConversationIdsHandler);
                } else {
                    String[] unreadConvoPrams =
                            new String[]{String.valueOf(oldestConversationMessageIdCurrentlyLoadedForColleagues)};

                    // The seen-id list is written into the SQL text, and the oldest loaded
                    // colleague id is bound to the id < ? placeholder.
                    DatabaseAdapter.get(manager).rawQuery(PMDUtils.addCollectionToQuery(SQL_SELECT_DISTINCT_CONVERSATION_IDS_WITH_GROUP_CONVERSATION_IDS_AND_LAST_MESSAGE_PAGINATING_WITHOUT_PATIENT, allConversationIds), unreadConvoPrams, unreadConversationIdsHandler);
                }

            } else {
                if (oldestConversationMessageIdCurrentlyLoadedForPatients == Long.MAX_VALUE) {
                    String[] unreadConvoPrams = new String[]{};
                    DatabaseAdapter.get(manager).rawQuery(SQL_SELECT_DISTINCT_CONVERSATION_IDS_WITH_GROUP_CONVERSATION_IDS_AND_LAST_MESSAGE_MOST_RECENT_100_WITH_PATIENT, unreadConvoPrams, unreadConversationIdsHandler);
                } else {
                    String[] unreadConvoPrams =
                            new String[]{String.valueOf(oldestConversationMessageIdCurrentlyLoadedForPatients)};

                    DatabaseAdapter.get(manager).rawQuery(PMDUtils.addCollectionToQuery(SQL_SELECT_DISTINCT_CONVERSATION_IDS_WITH_GROUP_CONVERSATION_IDS_AND_LAST_MESSAGE_PAGINATING_WITH_PATIENT, allConversationIds), unreadConvoPrams, unreadConversationIdsHandler);
                }
            }
            return allConvoIds;
        }
    }

    /**
     * Pages the colleague list, then the patient list, and returns the union of the keys. Each
     * call moves both cursors one page further back.
     */
    private HashSet<String> refreshConversationMetadata(Context manager) {
        HashSet<String> allConvoIds = new HashSet<>();
        synchronized (recacheMessagesLock) {
            allConvoIds.addAll(refreshConversationMetadata(manager, true));
            allConvoIds.addAll(refreshConversationMetadata(manager, false));
        }
        return allConvoIds;
    }

    /**
    * Refresh the local ConversationCache, and broadcast appropriately, regardless of whether we have
    * already initialized our ConversationCache
    */
    public final void refreshCacheAndBroadcast(Context context) {
        // The metadata step runs first so the refresh covers the conversations of the page it just
        // loaded.
        Set<String> allConvoIds = refreshConversationMetadata(context);
        refreshCache(context, allConvoIds, MESSAGES_TO_LOAD_IN_CONVERSATION_LIMIT, true);
    }

    /**
     * Refresh the local ConversationCache, but don't send out any broadcast, regardless of whether we have
     * already initialized our ConversationCache
     */
	@Override
	public final void refreshCache(Context context) {
        // The metadata call moves the page cursors, so each call here loads the next page of
        // conversations. When a page finds none, the set is empty and the four-argument
        // refreshCache takes its full-refresh path.
        refreshCache(context, refreshConversationMetadata(context), MESSAGES_TO_LOAD_IN_CONVERSATION_LIMIT, false);
    }

    /**
     * Same as the overload above but pages only the colleague list (true) or only the patient list
     * (false).
     */
    public final void refreshCache(Context context, boolean isColleges) {
        refreshCache(context, refreshConversationMetadata(context, isColleges), MESSAGES_TO_LOAD_IN_CONVERSATION_LIMIT, false);
    }

    /**
     * Refreshes a single conversation by key and sends the reload broadcast.
     */
    public final void refreshCache(Context context, String conversationId) {
        refreshCache(context, conversationId, /*sendBroadcast=*/ true);
    }

    public final void refreshCache(Context context, String conversationId, boolean sendBroadcast) {
        refreshCache(context, new HashSet<>(Arrays.asList(conversationId)), sendBroadcast);
    }

    public final void refreshCache(Context context, Set<String> conversationIds, boolean sendBroadcast) {
        refreshCache(context, conversationIds, MESSAGES_TO_LOAD_IN_CONVERSATION_LIMIT, sendBroadcast);
    }

    /**
     * Binds the id, the limit and an offset of 0 to the three placeholders of the per-conversation
     * message queries. Rows are added to the list held by the given handler.
     */
    private void execMessageFetchQuery(final Context context, long id, long limit, QueryResultHandler<PMDMessage> messagesHandler, String query) {
        String[] conversationParams = new String[3];
        conversationParams[0] = String.valueOf(id);
        conversationParams[1] = String.valueOf(limit);
        conversationParams[2] = String.valueOf(0);
        DatabaseAdapter.get(context).rawQuery(query, conversationParams, messagesHandler);
    }


    /**
     * Will refresh the cache
     * @param context context for operating on the database
     * @param conversationIds the conversations to refresh in the cache
     * @param limit the number of messages per conversation (descending)
     * @param sendBroadcast whether the cache to send a broadcast, after updating
     */
    public final void refreshCache(Context context, Set<String> conversationIds, long limit, boolean sendBroadcast) {
        synchronized (recacheMessagesLock) {
            // One list collects the messages of every conversation fetched below; the cache gets
            // them all in one update.
            final List<PMDMessage> allMessages = new ArrayList<>();
            QueryResultHandler<PMDMessage> messagesHandler =
                    new QueryResultHandler<PMDMessage>() {
                        @Override
                        public void handleResult(Cursor cursor) {
                            while (cursor.moveToNext()) {
                                PMDMessage message = PMDMessage.createFromCursor(context, cursor, false);
                                allMessages.add(message);
                            }
                        }
                    };
            // An empty set means refresh everything: each distinct conversation is loaded with up
            // to limit messages.
            if (conversationIds.isEmpty()) {
                HashMap<Long, Long> allConvoIds = getConversationIdsToGroupConversationIds(context);
                // The map is keyed by conversation id, so each conversation is fetched once. A
                // positive value runs the group query with that group id; otherwise the
                // conversation query runs with the key.
                for (long id : allConvoIds.keySet()) {
                    if (allConvoIds.get(id) > 0) {
                        execMessageFetchQuery(context, allConvoIds.get(id), limit, messagesHandler, SQL_SELECT_MESSAGES_FOR_GROUP_CONVERSATION);
                    } else {
                        execMessageFetchQuery(context, id, limit, messagesHandler, SQL_SELECT_MESSAGES_FOR_CONVERSATION);
                    }
                }
            } else {
                // A targeted refresh also reloads every non-group conversation whose id is zero or
                // below, whether or not it was requested.
                Set<Long> unsyncedConversationIds  = getDistinctConversationIdsOfUnsyncedConversations(context);
                for (long id : unsyncedConversationIds) {
                    execMessageFetchQuery(context, id, limit, messagesHandler, SQL_SELECT_MESSAGES_FOR_CONVERSATION);
                }
                for (String conversationId : conversationIds) {
                    if (StringUtils.isNotBlank(conversationId)) {

                        // The first character chooses the query. Long.parseLong throws
                        // NumberFormatException on a non-numeric rest, as in "cabc", and the
                        // exception leaves the method.
                        char groupIndicaitor = conversationId.charAt(0);
                        if (groupIndicaitor == NONGROUP_PREFIX) {
                            execMessageFetchQuery(context, Long.parseLong(conversationId.substring(1)), limit, messagesHandler, SQL_SELECT_MESSAGES_FOR_CONVERSATION);
                        } else if (groupIndicaitor == GROUP_PREFIX) {
                            execMessageFetchQuery(context, Long.parseLong(conversationId.substring(1)), limit, messagesHandler, SQL_SELECT_MESSAGES_FOR_GROUP_CONVERSATION);
                        } else {
                            // A key with an unknown prefix is logged with a new Error for its
                            // stack trace and skipped; the other keys are still loaded.
                            Error stackTraceElementsError = new Error();
                            PMDUtils.logError(stackTraceElementsError, "Conversation ID passed in with wrong prefix: " + groupIndicaitor + " for conversation id " + conversationId);
                        }
                    } else {
                        Error stackTraceElementsError = new Error();
                        PMDUtils.logError(stackTraceElementsError, "Conversation ID passed in is blank");
                    }
                }
            }


            Map<Long, Long> closedByForAllConversations;
            // The closed-by scope follows the refresh scope: everything on a full refresh, only
            // the requested keys otherwise.
            if (conversationIds.isEmpty()) {
                closedByForAllConversations = getClosedByForAllConversations(context);
            } else {
                closedByForAllConversations = getClosedByForConversations(context, conversationIds);
            }

            if (conversationCache == null) {
                conversationCache = new ConversationCache();
            }
            // The cache gets the requested keys and the limit along with the messages, so it can
            // tell which conversations were refreshed and how deep.
            conversationCache.update(allMessages, conversationIds, limit, closedByForAllConversations, context);
            // A new info is pushed on each refresh, so its unread count is recomputed against the
            // updated cache.
            conversationCacheInfoObservable.onNext(new ConversationCacheInfo(conversationCache));

            // The broadcast goes out only after the cache has been updated, so receivers that read
            // it see the new state.
            if (sendBroadcast) {
                sendMessagesReloadedBroadcast(context);
            }
        }
    }

 	/**
 	 * Returns the member conversation ids of a group, taken from non-deleted rows. An unknown
 	 * group gives an empty set.
 	 */
 	public Set<Long> getConversationIdsFromGroupConversationId(long groupConversationId, Context ctx) {
		final Set<Long> conversationIds = new HashSet<>();

        QueryResultHandler<Long> idHandler = new QueryResultHandler<Long>() {
            @Override
            public void handleResult(Cursor cursor) {
                while (cursor.moveToNext()) {
                    Long conversationId = cursor.getLong(0);
                    conversationIds.add(conversationId);
                }
            }
        };

		String[] idParams = new String[1];
		idParams[0] = String.valueOf(groupConversationId);
		DatabaseAdapter.get(ctx).rawQuery(SQL_SELECT_CONVERSATION_IDS_FROM_GROUP_CONVERSATION_ID, idParams, idHandler);
		return conversationIds;
	}


    /**
     * Maps each conversation id to its group id, with 0 for non-group conversations. The full
     * refresh uses this map to pick the group or the plain message query.
     */
    public HashMap<Long, Long> getConversationIdsToGroupConversationIds(Context ctx) {
        final HashMap<Long, Long> conversationIds = new HashMap<>();

        QueryResultHandler<Long> idHandler = new QueryResultHandler<Long>() {
            @Override
            public void handleResult(Cursor cursor) {
                while (cursor.moveToNext()) {
                    Long conversationId = cursor.getLong(0);
                    Long groupConversationId = cursor.getLong(1);
                    conversationIds.put(conversationId, groupConversationId);
                }
            }
        };

        DatabaseAdapter.get(ctx).rawQuery(SQL_SELECT_DISTINCT_CONVERSATION_IDS_WITH_GROUP_CONVERSATION_IDS, null, idHandler);
        return conversationIds;
    }

    /**
     * Raw conversation ids, without prefix, of non-deleted messages whose patient_id matches.
     */
    public Set<Long> getDistinctConversationIdsFromPatientId(Context ctx, Long patientId) {
        final Set<Long> conversationIds = new HashSet<>();

        String[] idParams = new String[1];
        idParams[0] = String.valueOf(patientId);

        QueryResultHandler<Long> idHandler = new QueryResultHandler<Long>() {
            @Override
            public final void handleResult(Cursor cursor) {
                while (cursor.moveToNext()) {
                    conversationIds.add(cursor.getLong(0));
                }
            }
        };

        DatabaseAdapter.get(ctx).rawQuery(SQL_SELECT_DISTINCT_CONVERSATION_IDS_BY_PATIENT, idParams, idHandler);
        return conversationIds;
    }

    /**
     * Adds the 'c' prefix so the results can be passed straight to the refreshCache overloads that
     * take keys.
     */
    public Set<String> getDistinctNonGroupConversationKeysFromPatientId(Context ctx, Long patientId) {
        final Set<String> conversationIds = new HashSet<>();

        String[] idParams = new String[1];
        idParams[0] = String.valueOf(patientId);

        QueryResultHandler<Long> idHandler = new QueryResultHandler<Long>() {
            @Override
            public void handleResult(Cursor cursor) {
                while (cursor.moveToNext()) {
                    String conversationKey = NONGROUP_PREFIX + String.valueOf(cursor.getLong(0));
                    conversationIds.add(conversationKey);
                }
            }
        };

        DatabaseAdapter.get(ctx).rawQuery(SQL_SELECT_DISTINCT_NONGROUP_CONVERSATION_IDS_BY_PATIENT, idParams, idHandler);
        return conversationIds;
    }

    /**
     * Adds the 'g' prefix to each group id, giving keys that the cache and refreshCache accept.
     */
    public Set<String> getDistinctGroupConversationKeysFromPatientId(Context ctx, Long patientId) {
        final Set<String> conversationIds = new HashSet<>();

        String[] idParams = new String[1];
        idParams[0] = String.valueOf(patientId);

        QueryResultHandler<Long> idHandler = new QueryResultHandler<Long>() {
            @Override
            public void handleResult(Cursor cursor) {
                while (cursor.moveToNext()) {
                    String conversationKey = GROUP_PREFIX + String.valueOf(cursor.getLong(0));
                    conversationIds.add(conversationKey);
                }
            }
        };

        DatabaseAdapter.get(ctx).rawQuery(SQL_SELECT_DISTINCT_GROUP_CONVERSATION_IDS_BY_PATIENT, idParams, idHandler);
        return conversationIds;
    }

	/**
	 * Every result gets the 'c' prefix because the query selects conversation_id, including for
	 * conversations that belong to a group.
	 */
	public Set<String> getDistinctConversationIdsWithPatient(Context ctx, long patientId) {
		final Set<String> conversationIds = new HashSet<>();

		String[] idParams = new String[1];
		idParams[0] = String.valueOf(patientId);

		QueryResultHandler<String> idHandler = new QueryResultHandler<String>() {
			@Override
			public void handleResult(Cursor cursor) {
				while (cursor.moveToNext()) {
					String convId = NONGROUP_PREFIX + String.valueOf(cursor.getLong(0));
					conversationIds.add(convId);
				}
			}
		};

		DatabaseAdapter.get(ctx).rawQuery(SQL_SELECT_DISTINCT_CONVERSATION_IDS_WITH_PATIENT, idParams, idHandler);
		return conversationIds;
	}

    /**
     * Feeds the extra reload in the targeted branch of refreshCache.
     */
    private Set<Long> getDistinctConversationIdsOfUnsyncedConversations(Context ctx) {
        final Set<Long> conversationIds = new HashSet<>();

        QueryResultHandler<Long> idHandler = new QueryResultHandler<Long>() {
            @Override
            public void handleResult(Cursor cursor) {
                while (cursor.moveToNext()) {
                    conversationIds.add(cursor.getLong(0));
                }
            }
        };

        DatabaseAdapter.get(ctx).rawQuery(SQL_SELECT_DISTINCT_CONVERSATION_IDS_OF_UNSYNCED_CONVERSATIONS, null, idHandler);
        return conversationIds;
    }

    /**
     * Both queries write into one map. Non-group rows land under their conversation id and group
     * rows under their group id. A later put for the same number replaces the earlier value.
     */
    private Map<Long, Long> getClosedByForAllConversations(Context ctx) {
        final Map<Long, Long> closedByMap = new HashMap<>();
        QueryResultHandler<Long> handler = new QueryResultHandler<Long>() {
            @Override
            public void handleResult(Cursor cursor) {
                while (cursor.moveToNext()) {
                    closedByMap.put(cursor.getLong(0), cursor.getLong(1));
                }
            }
        };
        DatabaseAdapter adapter = DatabaseAdapter.get(ctx);
        adapter.rawQuery(SQL_SELECT_CLOSED_BY_FOR_ALL_NONGROUP_CONVERSATIONS, null, handler);
        adapter.rawQuery(SQL_SELECT_CLOSED_BY_FOR_ALL_GROUP_CONVERSATIONS, null, handler);
        return closedByMap;
    }

    /**
     * Strips the first character from each key and passes the full list to both queries. For
     * {"c12", "g5"}, both IN lists receive 12 and 5; each query matches them against its own
     * column.
     */
    private Map<Long, Long> getClosedByForConversations(Context ctx, Collection<String> conversationIds) {
        final Map<Long, Long> closedByMap = new HashMap<>();
        QueryResultHandler<Long> handler = new QueryResultHandler<Long>() {
            @Override
            public void handleResult(Cursor cursor) {
                while (cursor.moveToNext()) {
                    closedByMap.put(cursor.getLong(0), cursor.getLong(1));
                }
            }
        };
        DatabaseAdapter adapter = DatabaseAdapter.get(ctx);
        String queryString = PMDUtils.addCollectionToLongQuery(SQL_SELECT_CLOSED_BY_FOR_NONGROUP_CONVERSATIONS, PMDUtils.stripLeadingCharacter(conversationIds));
        adapter.rawQuery(queryString, null, handler);
        queryString = PMDUtils.addCollectionToLongQuery(SQL_SELECT_CLOSED_BY_FOR_GROUP_CONVERSATIONS, PMDUtils.stripLeadingCharacter(conversationIds));
        adapter.rawQuery(queryString, null, handler);
        return closedByMap;
    }

    /**
     * Looks up by SQLite ROWID and copies that id onto the message. Returns null when no row
     * matches or the row is marked deleted. Only the first row is read.
     */
    public PMDMessage getByLocalId(final Context ctx, final long localId) {
		List<PMDMessage> messages = new ArrayList<>();

		String[] ids = new String[1];
		ids[0] = String.valueOf(localId);

		QueryResultHandler<PMDMessage> messagesHandler = new QueryResultHandler<PMDMessage>() {
			@Override
			public void handleResult(Cursor cursor) {

				if (cursor.moveToNext()) {
					PMDMessage message = PMDMessage.createFromCursor(ctx, cursor, false);
					message.setLocalMessageID(localId);
					messages.add(message);
				}
			}
		};

		DatabaseAdapter dbAdapter = DatabaseAdapter.get(ctx);
		dbAdapter.rawQuery(SQL_SELECT_BY_LOCAL_ID, ids, messagesHandler);

		return messages.isEmpty() ? null : messages.get(0);
	}

    /**
     * Deleted rows can match. When several rows share the id, only the first returned is used;
     * with no match the result is null.
     */
    public PMDMessage getById(final Context ctx, final long id) {
        List<PMDMessage> messages = new ArrayList<>();

        String[] ids = new String[1];
        ids[0] = String.valueOf(id);

        QueryResultHandler<PMDMessage> messagesHandler = new QueryResultHandler<PMDMessage>() {
            @Override
            public void handleResult(Cursor cursor) {

                if (cursor.moveToNext()) {
                    PMDMessage message = PMDMessage.createFromCursor(ctx, cursor, false);
                    messages.add(message);
                }
            }
        };

        DatabaseAdapter dbAdapter = DatabaseAdapter.get(ctx);
        dbAdapter.rawQuery(SQL_SELECT_BY_ID, ids, messagesHandler);

        return messages.isEmpty() ? null : messages.get(0);
    }

    /**
     * Builds the cache on first use by paging metadata through refreshCache(Context). Returns
     * null, and logs it, when the key is not cached.
     */
    public final Conversation getConversation(String conversationId, Context context) {
        synchronized (recacheMessagesLock) {
            if (conversationCache == null) {
                refreshCache(context);
            }

            Conversation conversation = null;
            if (conversationCache != null) {
                conversation = conversationCache.getConversation(conversationId);
                if (conversation == null) {
                    Singletons.getLogger().info(LOG_TAG, "getConversation() returned null for convoId=" + conversationId);
                }
            }
            return conversation;
        }
    }

    /**
     * Returns the number of messages to load this method considers all historical messages
     * @param conversationId the conversationId to load
     * @param currentMessagesLoaded the number of messages currently loaded in the UI
     * @param context a context to operate on the database
     * @return  null if there are no additional messages to load
     *          OR
     *          a Long value with the total number of messages to load up to in our cache
     */
    public final Long loadMoreMessagesFromConversation(String conversationId, long currentMessagesLoaded, Context context) {
        synchronized (recacheMessagesLock) {
            if (conversationCache == null) {
                refreshCache(context);
            }

            // refreshCache creates the cache when it is missing, so it is not null at this point.
            Conversation conversation = conversationCache.getConversation(conversationId);
            Long messagesToLoadUpTo = null;
            if (shouldGetNextPageOfConversationFromDatabase(conversation, currentMessagesLoaded)) {
                // The result depends only on how many messages the UI already shows: 120 gives 50
                // * (120 / 50) + 50 = 150.
                messagesToLoadUpTo = getMaxNumberOfMessagesToGetFromDatabase(currentMessagesLoaded);
                String conversationIdToLoad = conversationId;
                // Reloads only this conversation, with the larger limit and no broadcast.
                refreshCache(context, new HashSet<>(Arrays.asList(conversationIdToLoad)), messagesToLoadUpTo, false);
            }
            return messagesToLoadUpTo;
        }
    }

    /**
     * True when the cache is not marked as holding the whole conversation and holds fewer messages
     * than the UI count passed in. For example, a cache of 50 against 60 shown means another page
     * is needed.
     */
    private boolean shouldGetNextPageOfConversationFromDatabase(Conversation conversation, long currentMessagesLoaded) {
        return !conversation.hasAllMessages() && conversation.getMessages(true).size() < currentMessagesLoaded;
    }

    /**
     * Integer division rounds down to a whole page before one more page is added: 0 or 49 gives
     * 50, 50 gives 100.
     */
    private long getMaxNumberOfMessagesToGetFromDatabase(long currentMessagesLoaded) {
        return MESSAGES_TO_LOAD_IN_CONVERSATION_LIMIT * (currentMessagesLoaded / MESSAGES_TO_LOAD_IN_CONVERSATION_LIMIT) + MESSAGES_TO_LOAD_IN_CONVERSATION_LIMIT;
    }

    /**
     * Return the unread count from *all* conversations
     */
    public int getUnreadCount(Context context) {
        // Builds the cache when it is missing; the count or -1 comes from the static overload.
        return getUnreadCount(getAllConversations(context));
    }

    /**
     * Return the unread count from all colleague-based conversations
     */
    public int getColleaguesUnreadCount(Context context) {
        // Counts only the conversations that the colleague filter keeps.
        return getUnreadCount(getColleagueConversations(context));
    }

    /**
     * Return the unread count from all patient conversations
     */
    public int getPatientUnreadCount(Context context) {
        return getUnreadCount(getPatientConversations(context));
    }

    /**
     * Sums the unread counts of the conversations in iteration order. Any conversation with a
     * failed attachment upload ends the loop at once.
     */
    static int getUnreadCount(Collection<Conversation> conversations) {
        int unreadCount = 0;
        for (Conversation convo : conversations) {
            unreadCount += convo.getUnreadCount();
            // -1 signals that an attachment upload has failed
            if (convo.getNumberOfFailedAttachmentsUpload() > 0) {
                return -1;
            }
        }
        return unreadCount;
    }

    public final Collection<Conversation> getColleagueConversations(Context context) {
        Collection<Conversation> allConvos = getAllConversations(context);
        // Collections2.filter returns a live view, so the predicate reads the static cursors each
        // time the result is iterated, not when this method returns.
        Collection<Conversation> colleagueConversations = Collections2.filter(allConvos, new Predicate<Conversation>() {
            @Override
            public boolean apply(Conversation input) {
                // Before any colleague page is loaded every colleague conversation passes. After
                // that, only those whose latest message is no older than the oldest loaded
                // colleague message pass.
                return !input.isMessageWithPatient() && (oldestConversationMessageIdCurrentlyLoadedForColleagues == Long.MAX_VALUE || input.getLatestMessageTime() >= oldestConversationMessageTimeColleagues);
            }
        });

        return colleagueConversations;
    }

    public final Collection<Conversation> getPatientConversations(Context context) {
        Collection<Conversation> allConvos = getAllConversations(context);
        Collection<Conversation> patientConversations = Collections2.filter(allConvos, new Predicate<Conversation>() {
                @Override
                public boolean apply(Conversation input) {
                    // Same rule as the colleague filter, using the patient cursors.
                    return input.isMessageWithPatient() && ((oldestConversationMessageIdCurrentlyLoadedForPatients == Long.MAX_VALUE || input.getLatestMessageTime() >= oldestConversationMessageTimePatients));
                }});

        return patientConversations;
    }

    /**
     * The lock covers only building and fetching the list. Callers iterate the returned list after
     * the lock is released.
     */
    private final List<Conversation> getAllConversations(Context context) {
        synchronized (recacheMessagesLock) {
            if (conversationCache == null) {
                refreshCache(context);
            }
            return conversationCache.getConversations();
        }
    }


	@Override
	public final void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id,
			BulkInserter bulkInserter) {
		throw new NotImplementedException();
	}

	@Override
	public final String getTableName() {
		return TABLE_NAME;
	}


    /**
     * A JSON object with a "participants.v2" key is parsed as version 2. Otherwise the version 1
     * form is read and each name becomes a participant with false flags, an empty string and 0.
     * Any exception yields an empty version 2 object, including a null string, text that is not
     * JSON or a JSON array.
     */
    public ConversationParticipants parseConversationParticipantsDisplayJSON(String participants) {
        ConversationParticipantsJsonV2 json = new ConversationParticipantsJsonV2();
        try {
            if (new JSONObject(participants).has("participants.v2")) {
                json = PMDUtils.getJSONParser().fromJson(participants, ConversationParticipantsJsonV2.class);
            } else {
                ConversationParticipantsJson jsonV1 = PMDUtils.getJSONParser().fromJson(participants, ConversationParticipantsJson.class);
                for (String name : jsonV1.getParticipants()) {
                    json.getParticipants().add(new ConversationParticipantJson(name, false, false, false, "", 0l));
                }
            }
        } catch (Exception e) {
            // A null list means that we're dealing with self messages. Therefore, we return an empty list!
            json = new ConversationParticipantsJsonV2();
        }
        return parseConversationParticipantsDisplayJSON(json);
    }

    /**
     * Each participant gets initials from PMDMessage.getInitials applied to its name. The group
     * ids are copied over unchanged.
     */
    public ConversationParticipants parseConversationParticipantsDisplayJSON(ConversationParticipantsJsonV2 json) {
        ConversationParticipants retval = new ConversationParticipants();
        for (ConversationParticipantJson conversationParticipantJson : json.getParticipants()) {
            retval.getParticipants().add(new ConversationParticipant(conversationParticipantJson.name,
                    PMDMessage.getInitials(conversationParticipantJson.name), conversationParticipantJson.isPending, conversationParticipantJson.isProvider, conversationParticipantJson.readMessage, conversationParticipantJson.messagingId, conversationParticipantJson.groupId));
        }
        retval.getGroupIds().addAll(json.getGroupIds());
        return retval;

    }

    /**
     * Member conversation ids of a group, used when marking a group conversation read.
     */
    private ArrayList<Long> getConversationIdsForGroupConversationId(final long groupConversationId, final Context context) {
        final ArrayList<Long> conversationIds = new ArrayList<>();

        QueryResultHandler<PMDMessage> messagesHandler = new QueryResultHandler<PMDMessage>() {
            @Override
            public final void handleResult(Cursor cursor) {
                while (cursor.moveToNext()) {
                    conversationIds.add(cursor.getLong(0));
                }
            }
        };

        String[] idParams = new String[1];
        idParams[0] = String.valueOf(groupConversationId);

        DatabaseAdapter dbAdapter = DatabaseAdapter.get(context);
        dbAdapter.rawQuery(SQL_SELECT_CONVERSATION_IDS_FOR_GROUP_CONVERSATION, idParams, messagesHandler);

        return conversationIds;
    }

    /**
     * Same as the three-argument form with sync on.
     */
    public void markAllMessagesInConversationAsRead(String conversationId, Context context) throws IOException {
        markAllMessagesInConversationAsRead(conversationId, context, true);
    }

    public void markAllMessagesInConversationAsRead(final String pageId, Context context, boolean sync) throws IOException {
        if (StringUtils.isNotBlank(pageId)) {
            boolean messagesWereMarkedAsRead = false;
            // A 'g' key marks each member conversation in turn, and |= keeps the result true once
            // any of them changed. A 'c' key marks one conversation. Any other prefix marks
            // nothing and logs nothing.
            char groupIndicaitor = pageId.charAt(0);
            if (GROUP_PREFIX == groupIndicaitor) {
                long conversationId = Long.parseLong(pageId.substring(1));

                 ArrayList<Long> convoIdsForGroupConvoId = getConversationIdsForGroupConversationId(conversationId, context);

                 for (Long convoIdForGroupConvoId : convoIdsForGroupConvoId) {
                     messagesWereMarkedAsRead |= markMessagesInRegularConversationAsRead(convoIdForGroupConvoId, context);
                 }
            } else if (NONGROUP_PREFIX == groupIndicaitor) {
                long conversationId = Long.parseLong(pageId.substring(1));
                messagesWereMarkedAsRead = markMessagesInRegularConversationAsRead(conversationId, context);
            }
            // The refresh and sync run only when rows actually changed and sync is requested, so
            // repeat calls on a read conversation touch nothing.
            if (sync && messagesWereMarkedAsRead) {
                Singletons.getLogger().verbose(LOG_TAG, "Marking messages as read in: " + pageId);
                //just refresh the cache for the page that it *was* actually marked in.
                refreshCache(context, pageId);
                SyncActions.scheduleSync(context);
            }
        } else {
            Error stackTraceElementsError = new Error();
            PMDUtils.logError(stackTraceElementsError, "Conversation ID passed in is blank");
        }
    }

    /**
     * Returns whether anything was marked. The change record is written before the rows are
     * flipped, so if writing it throws, the method leaves before any row is marked.
     */
    private boolean markMessagesInRegularConversationAsRead(long conversationId, Context context) throws IOException {
        final Collection<PMDMessage> messages = getUnreadMessagesInConversation(conversationId, context);
        if (messages.isEmpty()) {
            return false;
        }
        // The change record carries every unread id plus the newest unread id from each sender.
        final Collection<Long> unreadMessageIds = getMostRecentUnreadMessageIdFromEachSender(messages);
        ConversationMessagesReadChange change =
                new ConversationMessagesReadChange(getMessageIds(messages), unreadMessageIds, conversationId, context);
        DatabaseHelper.get().getLocalChanges().getBulkInserter(context).insertSingleRecord(change);
        // then mark all the messages as read
        for (PMDMessage message : messages) {
            getBulkInserter(context).updateMessageMarkAsRead(message.getId());
        }
        return true;
    }

    public final void updateConversationClosedBy(Context context, Conversation conversation, long closedById) {
        // The closed-by text in the stored meta is "You" for a positive id and empty otherwise.
        // The id itself is written alongside it.
        String closedBy = "";
        if (closedById > 0) {
            closedBy = "You";
        }
        PatientMetaJson json = new PatientMetaJson(conversation.getWithPatientName(), conversation.getWithPatientDOB(), conversation.getWithPatientMrn(), conversation.getWithPatientSex(), closedBy, conversation.getWithPatientMessagingIds());
        byte[] patientMetaBytes = null;
        String convIdKey = conversation.getGroupConvoOrRegularConvoIdString();
        try {
            String metaString = PMDUtils.getJSONParser().toJson(json);
            // If encryption fails, the error is logged and null meta bytes are passed to the
            // update below.
            patientMetaBytes = Encryption.get(context).encrypt(metaString);
        } catch (EncryptionException e) {
            PMDUtils.logError(e, "Could not encrypt with patient meta for conversationId=" + convIdKey);
        }
        // The local row is updated and the cache refreshed before the change is queued, so the UI
        // shows the new state even if queueing fails.
        getBulkInserter(context).updateConversationWithPatientInfo(convIdKey, conversation.getWithPatientId(), closedById, patientMetaBytes);
        refreshCache(context, convIdKey);

        try {
            // The change record is queued and a sync started at once. An IOException here is
            // logged; the local update above stays.
            ConversationClosedStatusUpdatedChange statusUpdate = new ConversationClosedStatusUpdatedChange(conversation.getId(), closedById);
            DatabaseHelper.get().getLocalChanges().getBulkInserter(context).insertSingleRecord(statusUpdate);
            SyncActions.syncNow(context);
        } catch (IOException e) {
            PMDUtils.logError(e, "Unable to open/close conversationId=" + convIdKey);
        }
    }

    /**
     * Reads the local_attachments JSON of each row with this id and collects the "id" of every
     * entry in its "attachments" array. A JSONException becomes a RuntimeException.
     */
    public List<Long> getAttachments(long messageId, Context context) {
        List<Long> attachmentIds = new ArrayList<Long>();
        final List<Long> attahmentIdsList = attachmentIds;

        QueryResultHandler<List<Long>> messagesHandler = new QueryResultHandler<List<Long>>() {
            @Override
            public void handleResult(Cursor c) {
                while (c.moveToNext()) {
                    String localAttachmentsStr = c.getString(0);
                    try {
                        JSONObject localAttachment = new JSONObject(localAttachmentsStr);
                        JSONArray attachmentList = localAttachment.getJSONArray("attachments");
                        if (attachmentList != null) {
                            int     len = attachmentList.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject jsonOB = attachmentList.getJSONObject(i);
                                attahmentIdsList.add(jsonOB.getLong("id"));
                            }
                        }

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };

        DatabaseAdapter.get(context).rawQuery("select local_attachments from " + TABLE_NAME + " where id = ?", new String[]{Long.toString(messageId)},
                messagesHandler);

        return attachmentIds;
    }

	protected Collection<PMDMessage> getUnreadMessagesInConversation(long conversationId, Context context) {
		final ArrayList<PMDMessage> messages = new ArrayList<>();
		QueryResultHandler<Long> messagesHandler =
			new QueryResultHandler<Long>() {
				@Override
				public final void handleResult(Cursor cursor) {
					while (cursor.moveToNext()) {
						PMDMessage message = PMDMessage.createFromCursor(context, cursor, false);
						messages.add(message);
					}
				}
			};
        // A one-element list fills the IN placeholder, so this reuses the multi-conversation query
        // for a single id with no bound arguments.
        String preparedUnreadMessages =
            PMDUtils.addCollectionToQuery(SQL_SELECT_UNREAD_MESSAGES_FOR_SPECIFIC_CONVERSATIONS,
                Arrays.asList(conversationId));
        DatabaseAdapter.get(context).rawQuery(preparedUnreadMessages, null, messagesHandler);
        return messages;
	}

    /**
     * Returns up to 1000 messages below the id, plus the participants parsed from each message's
     * display JSON. The participants go through a HashSet before being copied to a list, so their
     * order is not kept.
     */
    public Pair<List<PMDMessage>, List<ConversationParticipant>> getMessagesLessThanId(long id, final Context ctx, boolean skipAttachmentLoading) {
        final List<PMDMessage> messages = new ArrayList<>();
        final Set<ConversationParticipant> participants = new HashSet<>();

        QueryResultHandler<Long> messagesHandler = new QueryResultHandler<Long>() {
            @Override
            public void handleResult(Cursor c) {
                while (c.moveToNext()) {
                    PMDMessage message = PMDMessage.createFromCursor(ctx, c, skipAttachmentLoading);
                    messages.add(message);

                    ConversationParticipants participantsDisplay = parseConversationParticipantsDisplayJSON(message.getConversationParticipantsDisplayJSON());
                    participants.addAll(participantsDisplay.getParticipants());
                }
            }
        };

        DatabaseAdapter.get(ctx).rawQuery(SQL_SELECT_MESSAGES_LESS_THAN_MESSAGE_ID, new String[]{Long.toString(id)}, messagesHandler);
        return new Pair<List<PMDMessage>, List<ConversationParticipant>>(messages, new ArrayList<>(participants));
    }

    /**
     * Reads the newest 50 messages straight from the table and does not touch the cache. Any key
     * not starting with 'g' is treated as non-group.
     */
    public Conversation getConversationFromDb(String conversationId, Context context) {
        final List<PMDMessage> messages = new ArrayList<>();

        QueryResultHandler<Long> messagesHandler =
                new QueryResultHandler<Long>() {
                    @Override
                    public void handleResult(Cursor cursor) {
                        while (cursor.moveToNext()) {
                            // Passes true as the third argument, the flag that
                            // getMessagesLessThanId names skipAttachmentLoading.
                            PMDMessage message = PMDMessage.createFromCursor(context, cursor, true);
                            messages.add(message);
                        }
                    }
                };

        boolean isGroupConversation;
        String conversationIdStr = conversationId.substring(1);
        if (conversationId.startsWith(String.valueOf(MessagesTableHelper.GROUP_PREFIX))) {
            isGroupConversation = true;
        } else {
            isGroupConversation = false;
        }
        String queryString;

        if (isGroupConversation) {
            queryString = SQL_SELECT_MESSAGES_FOR_GROUP_CONVERSATION;
        } else {
            queryString = SQL_SELECT_MESSAGES_FOR_CONVERSATION;
        }
        String[] conversationParams = new String[3];
        conversationParams[0] = conversationIdStr;
        conversationParams[1] = Long.toString(MESSAGES_TO_LOAD_IN_CONVERSATION_LIMIT);
        conversationParams[2] = "0";
        DatabaseAdapter.get(context).rawQuery(queryString, conversationParams, messagesHandler);

        Map<String, Conversation> conversationsMap = ConversationCache.conversationsFromMessages(messages, context);
        // The grouping by key is delegated to ConversationCache. Null comes back when no messages
        // were found or the key built there differs from the one given.
        return conversationsMap.get(conversationId);
    }

    public String getConvoIdFromMessageId(long messageId, final Context context) {
        final List<Long> convoIds = new ArrayList<>();
        QueryResultHandler<Long> messagesHandler = new QueryResultHandler<Long>() {
            @Override
            public void handleResult(Cursor cursor) {
                // Adds two values per row, so indices 0 and 1 hold the first row's conversation id
                // and group id.
                while (cursor.moveToNext()) {
                    convoIds.add(cursor.getLong(0));
                    convoIds.add(cursor.getLong(1));
                }
            }
        };

        DatabaseAdapter.get(context).rawQuery(SQL_SELECT_CONVERSATION_IDS_FOR_MESSAGE_ID, new String[]{Long.toString(messageId)}, messagesHandler);
        if (convoIds.isEmpty()) {
            return null;
        }
        else {
            Long convoId = convoIds.get(0);
            Long groupConvoId = convoIds.get(1);

            // PMDUtils builds the key from the pair. Null is returned when no row has this message
            // id.
            return PMDUtils.getConversationKeyFromConvoAndGroupConvoIds(convoId, groupConvoId);
        }
    }

    public void logConversationViewed(final String conversationId, final Context ctx) {
        // Runs as database work through Threading.runDatabaseWork, so the caller returns before
        // the count query runs.
        Threading.runDatabaseWork(() -> {
            final List<Long> messageCounts = new ArrayList<>();
            QueryResultHandler<Long> messagesHandler = new QueryResultHandler<Long>() {
                @Override
                public void handleResult(Cursor cursor) {
                    while (cursor.moveToNext()) {
                        messageCounts.add(cursor.getLong(0));
                    }
                }
            };

            Boolean isGroupConversation;
            if (conversationId.charAt(0) == GROUP_PREFIX) {
                isGroupConversation = true;
            } else {
                isGroupConversation = false;
            }
            String queryString;
            if (isGroupConversation) {
                queryString = SQL_SELECT_GROUP_CONVERSATION_MESSAGE_COUNT;
            } else {
                queryString = SQL_SELECT_CONVERSATION_MESSAGE_COUNT;
            }
            String convoIdString = conversationId.substring(1);
            DatabaseAdapter.get(ctx).rawQuery(queryString, new String[]{convoIdString}, messagesHandler);

            // COUNT(*) without GROUP BY returns exactly one row, so index 0 is always there.
            final long messageCount = messageCounts.get(0);
            logger.info("Message count for convoId: [" + conversationId + "]: " + messageCount);

            Singletons.getAnalyticsManager().getEvents().messaging().conversation().conversationViewed(isGroupConversation, messageCount, conversationId);
        });
    }

    /**
     * Keeps, for each getFrom value, the unread message with the latest create time and skips
     * messages sent by this user. On equal times the first one seen stays. For example, times 5
     * and 9 from one sender keep the 9.
     */
    protected Collection<Long> getMostRecentUnreadMessageIdFromEachSender(Collection<PMDMessage> messages) {
        Map<String, PMDMessage> mostRecentUnreadMessageFromEachSender =
            new HashMap<>();
        for (PMDMessage message : messages) {
            if (message.isFromMe()) {
                continue;
            }
            PMDMessage mostRecentUnreadMessage =
                mostRecentUnreadMessageFromEachSender.get(message.getFrom());
            if (mostRecentUnreadMessage == null ||
                    mostRecentUnreadMessage.getCreateTime() < message.getCreateTime()) {
                mostRecentUnreadMessageFromEachSender.put(message.getFrom(), message);
            }
        }
        Collection<PMDMessage> latestUnreadMessages = mostRecentUnreadMessageFromEachSender.values();
        return getMessageIds(latestUnreadMessages);
    }

    /**
     * Ids come back in the iteration order of the given collection.
     */
    private Collection<Long> getMessageIds(Collection<PMDMessage> messages) {
        List<Long> messageIds = new ArrayList<>();
        for (PMDMessage message : messages) {
            messageIds.add(message.getId());
        }
        return messageIds;
    }

    public void UpgradeToSupportAttachments(SQLiteDatabase db) {
        // Existing rows get NULL in the new column; new installs get it from SQL_CREATE.
        db.execSQL("ALTER TABLE messages ADD " + COLUMN_LOCAL_ATTACHMENTS + " TEXT collate nocase;");
    }

    public void upgradeToSupportMetaMessages(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE messages ADD " + COLUMN_METADATA + " TEXT collate nocase;");
    }

    public void upgradeToFixConversationWithoutProfileIDs(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE messages ADD " + COLUMN_CONVERSATION_PARTICIPANTS + " TEXT;");
    }

    public void upgradeToMessagingAboutPatients(SQLiteDatabase db) {
        // Adds the patient_id and patient_meta columns, which the by-patient queries match on.
        db.execSQL("ALTER TABLE messages ADD " + COLUMN_PATIENT_ID + " INTEGER;");
        db.execSQL("ALTER TABLE messages ADD " + COLUMN_PATIENT_META + " TEXT;");
    }

    public void upgradeToMessagingWithPatients(SQLiteDatabase db) {
        // Adds the with_patient columns and closed_by. Existing rows hold NULL in with_patient_id.
        db.execSQL("ALTER TABLE messages ADD " + COLUMN_WITH_PATIENT_ID + " INTEGER collate nocase;");
        db.execSQL("ALTER TABLE messages ADD " + COLUMN_WITH_PATIENT_META + " TEXT collate nocase;");
        db.execSQL("ALTER TABLE messages ADD " + COLUMN_CLOSED_BY + " INTEGER collate nocase;");
    }



    /**
     * Creates three of the four indexes that onCreate makes; upgradeToGroups adds the patient
     * index.
     */
    public void upgradeAddNeededIndexes(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ID_INDEX);
        db.execSQL(SQL_CREATE_IS_DELETED_CONVERSATION_ID_INDEX);
        db.execSQL(SQL_CREATE_CONVERSATION_ID_IS_DELETED_ID_CREATE_TIME_INDEX);
    }

    public void upgradeToGroups(Context context, SQLiteDatabase db) {
        db.execSQL(SQL_ALTER_ADD_GROUPS);
        //we need to reload all convo ids for convo views.  in case they are currently viewing one.
        //this is a new column and thus we need to reset that
        PMDUtils.saveActivityState(context, "restoreToConvoId", "");
        // The patient index covers group_conversation_id queries only after the column above
        // exists; the column is added first.
        db.execSQL(SQL_CREATE_CONVERSATION_ID_IS_DELETED_ID_PATIENT_INDEX);
    }

    public void upgradeDeletedConversationIndex(SQLiteDatabase db) {
        // Drops the index by name and rebuilds it from the current definition, which includes
        // group_conversation_id.
        final String dropIndex = "DROP INDEX " + "IsDeletedConversationIdIndex" + ";";

        db.execSQL(dropIndex);
        db.execSQL(SQL_CREATE_IS_DELETED_CONVERSATION_ID_INDEX);
    }

    /**
     * Moves a list's oldest cursor to the given id and time only when that id is positive and
     * older than the current one. For example, a patient cursor at 900 moves to 700 but stays put
     * for 950.
     */
    public void updateOldestConversationMetadata(boolean patients, long otherOldestConversationMessageIdCurrentlyLoaded, long otherOldestConversationMessageTime) {
        if (otherOldestConversationMessageIdCurrentlyLoaded > 0) {
            if (patients) {
                if (oldestConversationMessageIdCurrentlyLoadedForPatients > otherOldestConversationMessageIdCurrentlyLoaded) {
                    oldestConversationMessageIdCurrentlyLoadedForPatients = otherOldestConversationMessageIdCurrentlyLoaded;
                    oldestConversationMessageTimePatients = otherOldestConversationMessageTime;
                }
            } else {
                if (oldestConversationMessageIdCurrentlyLoadedForColleagues > otherOldestConversationMessageIdCurrentlyLoaded) {
                    oldestConversationMessageIdCurrentlyLoadedForColleagues = otherOldestConversationMessageIdCurrentlyLoaded;
                    oldestConversationMessageTimeColleagues = otherOldestConversationMessageTime;
                }
            }
        }
    }


}
