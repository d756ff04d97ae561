/*
 * Defines the groups and group_members SQLite tables and keeps in-memory caches built from them.
 * refreshCache reads every groups row and sorts it by type: messaging groups go into one set,
 * non-deleted census groups into another, and non-deleted chat routers into a map and into
 * per-company lists, with active routers also kept apart. It then reloads the member map, which
 * sends a local "groupsReloaded" broadcast. Getters fill their cache on first use while holding
 * the static recacheGroupsLock. refreshGroupsEmitter fires after refreshes, after a lazy member
 * load, and on user id or role version changes; observeAccessibleCensusGroups turns each event
 * into a fresh map of the census groups the current user belongs to.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.ArrayMap;

import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.common.observable.Observable;
import com.fenrolio.android.common.observable.SimpleObservable;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.data.GroupMember;
import com.fenrolio.android.data.Referral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang.NotImplementedException;

/**
 * Sqlite table helper for groups
 */
public class GroupsTableHelper implements TableHelper<Group> {

    public static final String GROUPS_TABLE_NAME = "groups";
    public static final String GROUP_MEMBERS_TABLE_NAME = "group_members";

    private static final String COLUMN_GROUP_ID = "group_id";
    private static final String COLUMN_TYPE_ID = "type_id";
    private static final String COLUMN_GROUP_NAME = "group_name";
    private static final String COLUMN_DELETED = "deleted";
    private static final String COLUMN_ACTIVE = "active";
    private static final String COLUMN_IS_PATIENT_CHAT_ROUTER = "isPatientChatRouter";
    private static final String COLUMN_IS_PROVIDER_CHAT_ROUTER = "isProviderChatRouter";
    private static final String COLUMN_GROUP_META = "meta";

    /**
     * Column order for SQL_GROUPS_INSERT; its eight placeholders are bound in exactly this order.
     */
    private static final String INSERT_GROUPS_COLUMNS =
        COLUMN_GROUP_ID + ", " +
            COLUMN_TYPE_ID + ", " +
            COLUMN_GROUP_NAME + ", " +
            COLUMN_DELETED + ", " +
            COLUMN_ACTIVE + ", " +
            COLUMN_IS_PATIENT_CHAT_ROUTER + ", " +
            COLUMN_IS_PROVIDER_CHAT_ROUTER + ", " +
            COLUMN_GROUP_META;

    /**
     * Selecting the same list as the insert means query columns come back in the order they were
     * written.
     */
    private static final String ALL_COLUMNS = INSERT_GROUPS_COLUMNS;

    private static final String COLUMN_ID = COLUMN_GROUP_ID;
    private static final String COLUMN_PROFILE_ID = "profile_id";
    private static final String COLUMN_INITIALS = "initials";
    private static final String COLUMN_MEMBER_NAME = "member_name";
    private static final String COLUMN_ROLE_ID = "role_id";
    private static final String COLUMN_MESSAGING_ID = "messaging_id";

    private static final String INSERT_GROUP_MEMBERS_COLUMNS =
        COLUMN_GROUP_ID + ", " +
            COLUMN_PROFILE_ID + ", " +
            COLUMN_INITIALS + ", " +
            COLUMN_MEMBER_NAME + ", " +
            COLUMN_ROLE_ID + ", " +
            COLUMN_MESSAGING_ID;

    /**
     * group_name, like the text member columns, uses nocase collation, so SQL comparisons on it
     * ignore letter case.
     */
    private static final String SQL_CREATE_GROUPS =
        "CREATE TABLE " + GROUPS_TABLE_NAME + " (" +
            "group_id INTEGER PRIMARY KEY," +
            "type_id INTEGER," +
            "group_name TEXT collate nocase," +
            "deleted INTEGER," +
            "active INTEGER," +
            "isPatientChatRouter INTEGER," +
            "isProviderChatRouter INTEGER," +
            "meta TEXT DEFAULT NULL" +
            ");";

    private static final String SQL_GROUPS_CREATE_ID_INDEX =
        "CREATE INDEX GroupId" +
            " ON " + GROUPS_TABLE_NAME + "(group_id);";

    private static final String SQL_GROUPS_DROP =
        "DROP TABLE IF EXISTS " + GROUPS_TABLE_NAME + ";";

    /**
     * OR REPLACE means a row whose group_id already exists overwrites the old row instead of
     * failing the insert.
     */
    public static final String SQL_GROUPS_INSERT =
        "INSERT OR REPLACE INTO " + GROUPS_TABLE_NAME + " (" +
            INSERT_GROUPS_COLUMNS +
            ") VALUES (?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * There is no primary key here, so the same member can be stored twice; rows are cleared per
     * group with SQL_GROUPS_MEMBERS_DELETE_GROUP.
     */
    private static final String SQL_CREATE_GROUP_MEMBERS =
        "CREATE TABLE " + GROUP_MEMBERS_TABLE_NAME + " (" +
            "group_id INTEGER," +
            "profile_id INTEGER collate nocase," +
            "initials TEXT collate nocase," +
            "member_name TEXT collate nocase," +
            "role_id INTEGER," +
            "messaging_id TEXT collate nocase" +
            ");";

    /**
     * The composite index serves lookups by group_id alone or by group_id plus profile_id.
     */
    private static final String SQL_GROUP_MEMBERS_CREATE_ID_INDEX =
        "CREATE INDEX GroupMembersGroupIdProfileId" +
            " ON " + GROUP_MEMBERS_TABLE_NAME + "(group_id, profile_id);";

    private static final String SQL_GROUPS_MEMBERS_DROP =
        "DROP TABLE IF EXISTS " + GROUP_MEMBERS_TABLE_NAME + ";";

    /**
     * Plain INSERT with six placeholders, bound in INSERT_GROUP_MEMBERS_COLUMNS order.
     */
    public static final String SQL_GROUPS_MEMBERS_INSERT =
        "INSERT INTO " + GROUP_MEMBERS_TABLE_NAME + " (" +
            INSERT_GROUP_MEMBERS_COLUMNS +
            ") VALUES (?, ?, ?, ?, ?, ?);";

    public static final String SQL_GROUPS_MEMBERS_DELETE_GROUP =
        "DELETE FROM " + GROUP_MEMBERS_TABLE_NAME + " WHERE " + COLUMN_GROUP_ID + " = ?";

    /**
     * No WHERE clause, so deleted groups are read as well; refreshCache does the filtering.
     */
    private static final String SQL_SELECT_ALL_GROUPS =
        "SELECT " +
            ALL_COLUMNS +
            " FROM " +
            GROUPS_TABLE_NAME;

    private static final String SQL_SELECT_ALL_GROUP_MEMBERS =
        "SELECT " +
            INSERT_GROUP_MEMBERS_COLUMNS +
            " FROM " +
            GROUP_MEMBERS_TABLE_NAME;

    /**
     * Action string of the local broadcast sent after each member reload.
     */
    private static final String GROUPS_RELOADED = "groupsReloaded";

    /**
     * Carries only null values and serves as a signal that accessible census groups may have
     * changed.
     */
    private Observable<Object> refreshGroupsEmitter = new SimpleObservable<>();
    /**
     * Built once, on the first observeAccessibleCensusGroups call, then shared by all later
     * callers.
     */
    private InitializedObservable<Map<Long, Group>> accessibleGroupsObservable;


    /**
     * Receivers registered with this filter get only the groupsReloaded action.
     */
    public static IntentFilter getGroupsReloadedBroadcastIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(GROUPS_RELOADED);
        return filter;
    }

    public static boolean isGroupsReloadedBroadcast(Intent intent) {
        // Calling equals on the constant means an intent with a null action yields false instead
        // of throwing.
        return GROUPS_RELOADED.equals(intent.getAction());
    }

    private static void sendGroupsReloadedBroadcast(Context context) {
        new InternalBroadcastIntentHelper<>(GROUPS_RELOADED).sendBroadcast(context);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // In SQLite, dropping a table also drops its indexes, so the CREATE INDEX steps below
        // cannot clash with leftovers.
        dropTablesIfExists(db);

        db.execSQL(SQL_CREATE_GROUPS);

        db.execSQL(SQL_GROUPS_CREATE_ID_INDEX);

        db.execSQL(SQL_CREATE_GROUP_MEMBERS);

        db.execSQL(SQL_GROUP_MEMBERS_CREATE_ID_INDEX);
    }

    @Override
    public BulkInserter<Group> getBulkInserter(Context context) {
        // db rows correspond to two different tables, so need two inserts
        List<String> insertStatements = new ArrayList<>();
        // The groups insert comes first in the list and the members insert second.
        insertStatements.add(SQL_GROUPS_INSERT);
        insertStatements.add(SQL_GROUPS_MEMBERS_INSERT);

        // no update statements
        List<String> updateStatements = new ArrayList<>();

        // single delete statement to clear out members
        List<String> deleteStatements = new ArrayList<>();
        // This statement takes one group_id parameter and removes all member rows of that group.
        deleteStatements.add(SQL_GROUPS_MEMBERS_DELETE_GROUP);

        return new BulkInserter<>(this,
            DatabaseAdapter.get(context),
            insertStatements,
            updateStatements,
            deleteStatements);
    }

    private void dropTablesIfExists(SQLiteDatabase db) {
        // only tables created should be dropped here
        db.execSQL(SQL_GROUPS_DROP);
        db.execSQL(SQL_GROUPS_MEMBERS_DROP);
    }

    /////////////////
    // MEMBERS
    // The whole table is recached instead of modifying the cache piece by piece.

    // cache sets
    private Map<Long, Group> groupsMap;
    /**
     * Messaging groups in Group's natural order; it holds the same objects as groupsMap.
     */
    private List<Group> groupsListSorted;
    /**
     * Census groups that are not deleted, keyed by group id.
     */
    private Map<Long, Group> censusGroupsMap;
    private List<Group> censusGroupsListSorted;

    // chat router groups
    private Map<Long, Group> chatRouterGroupsMap;
    /**
     * Company id to the chat routers whose meta lists that company, each list sorted by Group's
     * natural order.
     */
    private Map<Long, List<Group>> chatRouterGroupsListSorted;
    private Map<Long, Group> activeChatRouterGroupsMap;
    /**
     * Same keys for active routers only; these lists stay in the order the cursor returned rows.
     */
    private Map<Long, List<Group>> activeChatRouterGroupsListSorted;

    /**
     * Gets a group
     *
     * @param groupId group to load
     * @param context context
     * @return a Group
     */
    public final Group getGroup(long groupId, Context context) {
        // Searches only messaging groups, so a census group, a router or an unknown id yields
        // null.
        return getGroups(context).get(groupId);
    }

    public final Group getGroupOrRouter(long groupId, Context context) {
        // Covers messaging groups and chat routers; census groups are not included.
        return getGroupsAndRouters(context).get(groupId);
    }

    /**
     * All groups, chat router and standard
     */
    public final Map<Long, Group> getGroupsAndRouters(Context context) {
        synchronized (recacheGroupsLock) {
            // Both maps are checked because this method reads both; one refreshCache fills them
            // together.
            if (groupsMap == null || chatRouterGroupsMap == null) {
                refreshCache(context);
            }

            // A new ArrayMap is returned, so callers may change it without touching the cache.
            // group_id is the table key, so the two sources never share an id.
            Map<Long, Group> groupList = new ArrayMap<>();
            groupList.putAll(groupsMap);
            groupList.putAll(chatRouterGroupsMap);
            return groupList;
        }
    }

    /**
     * Same as above, restricted to the given ids
     */
    public final Map<Long, Group> getGroupsAndRouters(List<Long> groupIdList, Context context) {
        synchronized (recacheGroupsLock) {
            if (groupsMap == null || chatRouterGroupsMap == null) {
                refreshCache(context);
            }

            // This local copy shadows the field so that putAll does not add routers into the
            // cached messaging map.
            Map<Long, Group> groupsMap = new HashMap<>(this.groupsMap);
            groupsMap.putAll(chatRouterGroupsMap);

            Map<Long, Group> groups = new HashMap<>();
            // Ids not found map to null values, and a repeated id collapses into one entry.
            for (Long id : groupIdList) {
                groups.put(id, groupsMap.get(id));
            }

            return groups;
        }
    }

    /**
     * Gets all non-census, non-chat-router groups
     *
     * @param context context
     * @return a map of longs to Groups
     */
    public final Map<Long, Group> getGroups(Context context) {
        synchronized (recacheGroupsLock) {
            if (groupsMap == null) {
                refreshCache(context);
            }
            // The live cache map is returned, not a copy; a later refresh replaces the field, so
            // callers keep the older snapshot.
            return groupsMap;
        }
    }

    public final Map<Long, Group> getGroups(List<Long> groupIdList, Context context) {
        synchronized (recacheGroupsLock) {
            if (groupsMap == null) {
                refreshCache(context);
            }

            Map<Long, Group> groups = new HashMap<>();
            for (Long id : groupIdList) {
                // Same lookup as the router variant: a missing id becomes a null value.
                groups.put(id, groupsMap.get(id));
            }

            return groups;
        }
    }

    @Override
    public final void refreshCache(Context context) {
        synchronized (recacheGroupsLock) {
            final Map<Long, Group> newGroupsMap = new HashMap<>();
            final List<Group> newSortedGroupsList = new ArrayList<>();
            final Map<Long, Group> newCensusGroupsMap = new HashMap<>();
            final List<Group> newSortedCensusGroupsList = new ArrayList<>();

            final Map<Long, Group> newChatRouterGroupsMap = new HashMap<>();
            final Map<Long, List<Group>> newSortedChatRouterGroupsList
                = new HashMap<>();

            final Map<Long, Group> newActiveChatRouterGroupsMap = new HashMap<>();
            final Map<Long, List<Group>> newActiveSortedChatRouterGroupsList
                = new HashMap<>();

            // Reads rows into local collections, so readers keep seeing the old caches until the
            // fields are swapped below.
            QueryResultHandler queryResultHandler = new QueryResultHandler<Referral>() {
                @Override
                public void handleResult(Cursor cursor) {
                    while (cursor.moveToNext()) {
                        Group newGroup = Group.createFromCursor(cursor);

                        // Messaging groups are kept even when marked deleted; only census and
                        // router rows are filtered on deleted.
                        if (newGroup.getType() == Group.MESSAGING_GROUP_TYPE_ID) {
                            // groups
                            newGroupsMap.put(newGroup.getId(), newGroup);
                            newSortedGroupsList.add(newGroup);
                        } else if (newGroup.getType() == Group.CENSUS_GROUP_TYPE_ID && !newGroup.getDeleted()) {
                            // census groups
                            newCensusGroupsMap.put(newGroup.getId(), newGroup);
                            newSortedCensusGroupsList.add(newGroup);
                        } else if (newGroup.getType() == Group.CHAT_ROUTER_TYPE_ID && !newGroup.getDeleted()) {
                            // chat router groups
                            if (newGroup.getActive()) {
                                newActiveChatRouterGroupsMap.put(newGroup.getId(), newGroup);
                            }

                            newChatRouterGroupsMap.put(newGroup.getId(), newGroup);

                            // group by company
                            for (Long companyId : newGroup.getGroupMeta().companyIds) {
                                List<Group> groups;
                                if (newSortedChatRouterGroupsList.containsKey(companyId)) {
                                    groups = newSortedChatRouterGroupsList.get(companyId);
                                } else {
                                    groups = new ArrayList<>();
                                }
                                groups.add(newGroup);
                                // Putting the list back only matters when it was just created; for
                                // an existing key it is the same list.
                                newSortedChatRouterGroupsList.put(companyId, groups);

                                // active
                                if (newGroup.getActive()) {
                                    if (newActiveSortedChatRouterGroupsList.containsKey(companyId)) {
                                        groups = newActiveSortedChatRouterGroupsList.get(companyId);
                                    } else {
                                        groups = new ArrayList<>();
                                    }
                                    groups.add(newGroup);
                                    newActiveSortedChatRouterGroupsList.put(companyId, groups);
                                }
                            }
                        }
                    }
                }
            };
            // The sorting and field assignments below rely on this handler having read the whole
            // cursor.
            DatabaseAdapter.get(context).rawQuery(SQL_SELECT_ALL_GROUPS, null, queryResultHandler);

            // Sorting uses Group's own ordering, so Group must stay Comparable.
            Collections.sort(newSortedGroupsList);
            groupsListSorted = newSortedGroupsList;
            groupsMap = newGroupsMap;

            // recache group members in case that was invalidated
            refreshGroupsMembersCache(context);

            Collections.sort(newSortedCensusGroupsList);
            censusGroupsListSorted = newSortedCensusGroupsList;
            censusGroupsMap = newCensusGroupsMap;

            // Each company's list is sorted in place; re-putting it changes no mapping.
            for (Long companyId : newSortedChatRouterGroupsList.keySet()) {
                List<Group> chatRouterGroups = newSortedChatRouterGroupsList.get(companyId);
                Collections.sort(chatRouterGroups);
                newSortedChatRouterGroupsList.put(companyId, chatRouterGroups);
            }
            chatRouterGroupsListSorted = newSortedChatRouterGroupsList;
            chatRouterGroupsMap = newChatRouterGroupsMap;

            // Active per-company lists are stored without sorting.
            activeChatRouterGroupsListSorted = newActiveSortedChatRouterGroupsList;
            activeChatRouterGroupsMap = newActiveChatRouterGroupsMap;
        }

        // Fires after the lock is released, so observers that call back into the getters do not
        // block other threads on this refresh.
        refreshGroupsEmitter.onNext(null);
    }

    public final List<GroupMember> getGroupMembersForGroup(long groupId, Context context) {
        // A group with no stored members yields a new empty list, never null; a non-empty result
        // is the cached list itself.
        List<GroupMember> groupMembers = getGroupMembers(context).get(groupId);
        if (groupMembers == null) {
            groupMembers = new ArrayList<>();
        }
        return groupMembers;
    }

    /////////////////
    // GROUP MEMBERS
    // Provides cache of group members map of group id -> List<GroupMember>
    private static final Object recacheGroupMembersLock = new Object();
    private Map<Long, List<GroupMember>> groupMembersMap;

    public final Map<Long, List<GroupMember>> getGroupMembers(Context context) {
        Map<Long, List<GroupMember>> members;
        // This is set under the lock and read after it, so the emit below happens only for a load
        // this call started.
        boolean loaded = false;
        synchronized (recacheGroupMembersLock) {
            if (groupMembersMap == null) {
                refreshGroupsMembersCache(context);
                loaded = true;
            }
            members = groupMembersMap;
        }
        if (loaded) {
            // A lazy first load also notifies observers, since accessible census groups depend
            // on membership. This fires after the members lock is released.
            refreshGroupsEmitter.onNext(null);
        }
        return members;
    }

    /**
     * Rows (g1,p1), (g1,p2), (g2,p1) become {g1:[p1,p2], g2:[p1]}, with each list in row order.
     */
    private void refreshGroupsMembersCache(Context context) {
        synchronized (recacheGroupMembersLock) {
            final Map<Long, List<GroupMember>> newGroupMembersMap = new HashMap<>();

            QueryResultHandler queryResultHandler = new QueryResultHandler<Referral>() {
                @Override
                public void handleResult(Cursor cursor) {
                    while (cursor.moveToNext()) {
                        GroupMember member = GroupMember.createFromCursor(cursor);
                        if (newGroupMembersMap.get(member.getGroupId()) != null) {
                            newGroupMembersMap.get(member.getGroupId()).add(member);
                        } else {
                            List<GroupMember> newList = new ArrayList<>();
                            newList.add(member);
                            newGroupMembersMap.put(member.getGroupId(), newList);
                        }
                    }
                }
            };
            DatabaseAdapter.get(context).rawQuery(SQL_SELECT_ALL_GROUP_MEMBERS, null, queryResultHandler);
            // The new map replaces the old one in one assignment; readers already holding the
            // previous map are unaffected.
            groupMembersMap = newGroupMembersMap;

            // Sent while the members lock is still held, once on every reload, including each one
            // triggered from refreshCache.
            sendGroupsReloadedBroadcast(context);
        }
    }

    /////////////////
    // LIST
    private List<Group> getListSorted(Context context) {
        synchronized (recacheGroupsLock) {
            if (groupsListSorted == null) {
                refreshCache(context);
            }
            // The live cached list is returned, not a copy.
            return groupsListSorted;
        }
    }

    @Override
    public final List<Group> getList(Context context) {
        // ListUtils.union builds a new list: sorted messaging groups first, then accessible census
        // groups in that map's iteration order.
        return ListUtils.union(
            getMessagingGroupsList(context),
            new ArrayList<>(getAccessibleCensusGroups(context).values()));
    }

    public final List<Group> getMessagingGroupsList(Context context) {
        return getListSorted(context);
    }

    @Override
    public final void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter bulkInserter) {
        throw new NotImplementedException();
    }

    @Override
    public final String getTableName() {
        return GROUPS_TABLE_NAME;
    }

    /////////////////
    // CENSUS
    private static final Object recacheGroupsLock = new Object();

    public Map<Long, Group> getCensusGroups(Context context) {
        synchronized (recacheGroupsLock) {
            if (censusGroupsMap == null) {
                refreshCache(context);
            }
        }

        // Read after the lock is released; a concurrent refresh may swap the field, but the map
        // returned is always a complete one.
        return censusGroupsMap;
    }

    /**
     * Uses synchronized(this), a different lock from recacheGroupsLock, only to build the
     * observable once.
     */
    public InitializedObservable<Map<Long, Group>> observeAccessibleCensusGroups(final Context context) {
        // The application context is held by the subscriptions, so no shorter-lived context is
        // kept.
        final Context appContext = context.getApplicationContext();
        synchronized (this) {
            if (accessibleGroupsObservable == null) {
                // User id and role version streams both feed the emitter, so a change of user or
                // role recomputes the accessible set.
                DatabaseHelper.get().getUniqueIds().observeUserId(appContext).subscribe(refreshGroupsEmitter);
                RoleUtils.observeRoleVersionOfApp(appContext).subscribe(refreshGroupsEmitter);
                accessibleGroupsObservable = refreshGroupsEmitter.map(ignored -> getAccessibleCensusGroups(appContext))
                    .initialized();
                // A first signal is pushed so that subscribers get a value before any refresh or
                // change happens.
                refreshGroupsEmitter.onNext(null);
            }
        }
        return accessibleGroupsObservable;
    }

    public Map<Long, Group> getAccessibleCensusGroups(Context context) {
        // Read before filtering; group members whose profile id equals this value make a census
        // group accessible.
        long currentUser = DatabaseHelper.get().getUniqueIds().getUserId(context);

        Map<Long, Group> censusGroups = getCensusGroups(context);

        long roleVersionOfApp = RoleUtils.getRoleVersionOfApp(context);

        // For role version 2, every non-deleted census group is returned without filtering, in
        // HashMap order.
        if (roleVersionOfApp == 2L) {
            return censusGroups;
        } else {
            // LinkedHashMap keeps the name-sorted order of the list below.
            LinkedHashMap<Long, Group> accessibleMap = new LinkedHashMap<>();

            //create a list so that we can sort it into a consistent order
            List<Group> censusGroupsList = new ArrayList<>(censusGroups.values());
            Collections.sort(censusGroupsList, new Comparator<Group>() {
                @Override
                public int compare(Group leftGroup, Group rightGroup) {
                    // Groups without a name sort after named ones; names are compared in lower
                    // case.
                    if (leftGroup.getName() == null || rightGroup.getName() == null) {
                        return leftGroup.getName() == null ? 1 : -1;
                    }
                    String leftLower = leftGroup.getName().toLowerCase();
                    String rightLower = rightGroup.getName().toLowerCase();
                    return leftLower.compareTo(rightLower);
                }
            });
            // With user 9, "beta" (members 3 and 9) and "Alpha" (member 4) are visited as Alpha,
            // beta, and only beta is kept.
            for (Group group : censusGroupsList) {
                List<GroupMember> members = getGroupMembersForGroup(group.getId(), context);
                for (GroupMember member : members) {
                    if (member.getProfileId() == currentUser) {
                        // A member listed twice puts the same key again, which changes nothing.
                        accessibleMap.put(group.getId(), group);
                    }
                }
            }
            return accessibleMap;
        }
    }

    /**
     * Gets all chat router groups by company id
     */
    public final Map<Long, List<Group>> getAllContactPracticeGroups(Context context) {
        synchronized (recacheGroupsLock) {
            if (chatRouterGroupsListSorted == null) {
                refreshCache(context);
            }
        }

        return chatRouterGroupsListSorted;
    }

    public final List<Group> getContactPracticeGroupsForCompanyId(Context context,
                                                                  long companyId) {
        // Yields null when no router lists this company.
        return getAllContactPracticeGroups(context).get(companyId);
    }

    public final Map<Long, List<Group>> getActiveContactPracticeGroups(Context context) {
        synchronized (recacheGroupsLock) {
            if (activeChatRouterGroupsListSorted == null) {
                refreshCache(context);
            }
        }

        return activeChatRouterGroupsListSorted;
    }

    public final List<Group> getActiveContactPracticeGroupsForCompanyId(Context context,
                                                                        long companyId) {
        // Active routers only; null when the company has none.
        return getActiveContactPracticeGroups(context).get(companyId);
    }

    /**
     * Get groups names for chat router
     */
    public final List<String> getRouterGroupsForContactPractice(Context context,
                                                                long companyId) {
        // Names come out in the sorted router order, and null names are kept; an unknown company
        // gives an empty list.
        List<Group> groups = getContactPracticeGroupsForCompanyId(context, companyId);
        List<String> names = new ArrayList<>();
        if (groups == null) {
            return names;
        }
        for (Group group : groups) {
            names.add(group.getName());
        }
        return names;
    }

    /////////////////
    // UPGRADE
    public void upgradeToRemovePrimaryKey(SQLiteDatabase db) {
        // Recreating the members table discards all stored member rows.
        db.execSQL(SQL_GROUPS_MEMBERS_DROP);
        db.execSQL(SQL_CREATE_GROUP_MEMBERS);
        db.execSQL(SQL_GROUP_MEMBERS_CREATE_ID_INDEX);
    }

    public final void upgradeToContactPractice(SQLiteDatabase db) {
        // existing groups default to active, deleted ones are deactivated below
        db.execSQL("ALTER TABLE " + GROUPS_TABLE_NAME + " ADD COLUMN "
            + COLUMN_ACTIVE + " INTEGER DEFAULT 1;");

        // This must run after the active column is added; it turns existing deleted rows to 0,
        // leaving others at the default 1.
        db.execSQL("UPDATE " + GROUPS_TABLE_NAME +
            " SET " + COLUMN_ACTIVE + " = 0 WHERE " + COLUMN_DELETED + " = 1;");

        // Both router flags default to 0, so existing groups are not routers after the upgrade.
        db.execSQL("ALTER TABLE " + GROUPS_TABLE_NAME + " ADD COLUMN "
            + COLUMN_IS_PATIENT_CHAT_ROUTER + " INTEGER DEFAULT 0;");

        db.execSQL("ALTER TABLE " + GROUPS_TABLE_NAME + " ADD COLUMN "
            + COLUMN_IS_PROVIDER_CHAT_ROUTER + " INTEGER DEFAULT 0;");

        db.execSQL("ALTER TABLE " + GROUPS_TABLE_NAME + " ADD COLUMN "
            + COLUMN_GROUP_META + " TEXT DEFAULT NULL;");
    }
}
