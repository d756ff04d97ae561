/*
 * Keeps the profiles SQLite table and an in-memory cache of its rows. refreshCache reads every row
 * under one static lock and builds four views: enabled profiles by id, all profiles by id, and a
 * sorted list of each. The enabled map is passed to an observable through setProfiles, so
 * observeUser and observeProfiles follow every reload. The lazy getters reload whenever the view
 * they need is null, and onCreate nulls the views before rebuilding the table, so the next read
 * reloads. The provider helpers filter getList, the contact-meta queries parse JSON stored in
 * rows, and the upgrade methods add columns to older schemas.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.data.ContactType;
import com.fenrolio.android.data.ConversationParticipant;
import com.fenrolio.android.data.Profile;
import com.fenrolio.android.sync.ContactMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

/**
 * Helper class for the profiles table
 */
public class ProfilesTableHelper implements TableHelper<Profile> {
    /**
     * Column names shared by the schema, select and insert statements; the id column is written
     * inline in each.
     */
    private static final String TABLE_NAME = "profiles";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_CREDENTIALS = "credentials";
    private static final String COLUMN_TIME_ZONE = "time_zone";
    private static final String COLUMN_ROLE_ID = "roleId";
    private static final String COLUMN_IS_DISABLED = "isDisabled";
    private static final String COLUMN_IS_MESSAGEABLE = "isMessageable";
    private static final String COLUMN_IS_PENDING_INVITE = "isPendingInvite";
    private static final String COLUMN_CONTACT_TYPE = "contactType";
    private static final String COLUMN_COMMUNITY_ID = "communityId";
    private static final String COLUMN_COMMUNITY_NAME = "communityName";
    private static final String COLUMN_CONTACT_META = "contactMeta";

    private static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
    /**
     * The name column uses nocase collation, so comparisons and ordering on it ignore ASCII case.
     * Rows made before the contact columns existed get type 0 and community 0.
     */
    private static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME
            + " (" + "id" + " INTEGER PRIMARY KEY,"
            + COLUMN_NAME + " TEXT collate nocase,"
            + COLUMN_CREDENTIALS + " TEXT,"
            + COLUMN_TIME_ZONE + " TEXT,"
            + COLUMN_ROLE_ID + " INTEGER,"
            + COLUMN_IS_DISABLED + " INTEGER,"
            + COLUMN_IS_MESSAGEABLE + " INTEGER,"
            + COLUMN_IS_PENDING_INVITE + " INTEGER,"
            + COLUMN_CONTACT_TYPE + " INTEGER NOT NULL DEFAULT 0,"
            + COLUMN_COMMUNITY_ID + " INTEGER NOT NULL DEFAULT 0,"
            + COLUMN_COMMUNITY_NAME + " TEXT DEFAULT NULL,"
            + COLUMN_CONTACT_META + " TEXT DEFAULT NULL)";

    /**
     * The cursor exposes the columns in this order, id first and contactMeta last, for
     * Profile.createFromCursor to read.
     */
    private static final String SQL_SELECT_PROFILES = "SELECT "
            + "id" + ", " + COLUMN_NAME + ", "
            + COLUMN_CREDENTIALS + ", " + COLUMN_TIME_ZONE + ", " + COLUMN_ROLE_ID + ", " + COLUMN_IS_DISABLED + ", " + COLUMN_IS_MESSAGEABLE + ", " + COLUMN_IS_PENDING_INVITE + ", "
            + COLUMN_CONTACT_TYPE + ", " + COLUMN_COMMUNITY_ID + ", " + COLUMN_COMMUNITY_NAME + ", " + COLUMN_CONTACT_META
            + " FROM " + TABLE_NAME;

    /**
     * OR REPLACE means a row whose id already exists is overwritten, so syncing the same profile
     * again updates it instead of failing. The twelve placeholders follow the column list order.
     */
    private static final String SQL_INSERT = "INSERT OR REPLACE INTO "
            + TABLE_NAME + " (" + "id" + ", " + COLUMN_NAME + ", "
            + COLUMN_CREDENTIALS + ", " + COLUMN_TIME_ZONE + ", " + COLUMN_ROLE_ID + ", " + COLUMN_IS_DISABLED + ", " + COLUMN_IS_MESSAGEABLE + ", " + COLUMN_IS_PENDING_INVITE + ", "
            + COLUMN_CONTACT_TYPE + ", " + COLUMN_COMMUNITY_ID + ", " + COLUMN_COMMUNITY_NAME + ", " + COLUMN_CONTACT_META + ") VALUES "
            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * Removes a single profile row, matched by id alone.
     */
    private static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME + " WHERE "
            + "id" + " = ?";

    /**
     * The index uses the same nocase collation as the column, so case-insensitive lookups by name
     * can use it.
     */
    private static final String SQL_CREATE_INDEX = "CREATE INDEX Profiles_Name_IDX ON "
            + TABLE_NAME + "(" + COLUMN_NAME + " collate nocase);";
    /**
     * Supports the contact type filter in the distinct-communities query; the upgrade path creates
     * it too.
     */
    private static final String SQL_CREATE_INDEX2 = "CREATE INDEX Contact_Type_IDX ON "
            + TABLE_NAME + "(" + COLUMN_CONTACT_TYPE + " );";
    /**
     * The %s is replaced with a chain of OR'd LIKE clauses built in
     * getContactMetasForParticipants.
     */
    private static final String SQL_SELECT_CONTACT_METAS_FOR_NAMES = "SELECT " + COLUMN_NAME + ", " + COLUMN_CONTACT_META
            + " FROM " + TABLE_NAME + " WHERE %s";
    /**
     * GROUP BY gives one row per community among enterprise and community contacts. SQLite takes
     * the contactMeta of any one row in each group, so communities are assumed to share their
     * meta.
     */
    private static final String SQL_SELECT_DISTINCT_CONTACT_COMMUNITIES = "SELECT " + COLUMN_COMMUNITY_ID + ", " + COLUMN_CONTACT_META + " "
            + "FROM " + TABLE_NAME + " WHERE " + COLUMN_CONTACT_TYPE + " IN ("
            + ContactType.ENTERPRISE.getOrdinal() + ", " + ContactType.COMMUNITY.getOrdinal() + ") "
            + "GROUP BY " + COLUMN_COMMUNITY_ID;

    /**
     * Static, so every instance shares it. It guards the lazy loads, refreshCache and setProfiles,
     * and Java monitors are reentrant, so a getter can call refreshCache while holding it.
     */
    private static final Object recacheProfilesLock = new Object();
    /**
     * Only the enabled map is observable; the other three views are plain fields replaced at each
     * refresh.
     */
    private InitializedObservable<Map<Long, Profile>> profiles = new InitializedObservable<>();
    private Map<Long, Profile> profilesWithDisabled = null;
    private List<Profile> profilesSorted = null;
    private List<Profile> profilesWithDisabledSorted = null;
    private int rowCounter = -1;//row count of the last query, -1 until a query has returned.

    /**
     * Clearing the caches first means the next getter reloads from the new empty table instead of
     * serving rows from the dropped one. setProfiles(null) also pushes null to observers, which
     * observeUser turns into a null user.
     */
    @Override
    public final void onCreate(final SQLiteDatabase db) {
        //Clear out the cached table:
        setProfiles(null);
        profilesWithDisabled = null;
        profilesSorted = null;
        profilesWithDisabledSorted = null;
        dropTablesIfExists(db);
        db.execSQL(SQL_CREATE);
        db.execSQL(SQL_CREATE_INDEX);
        db.execSQL(SQL_CREATE_INDEX2);
    }

    @Override
    public final BulkInserter<Profile> getBulkInserter(final Context context) {
        // The inserter gets both statements, so it can write rows with SQL_INSERT and remove them
        // by id with SQL_DELETE.
        return new BulkInserter<Profile>(this, DatabaseAdapter.get(context), SQL_INSERT, SQL_DELETE);
    }

    private void dropTablesIfExists(final SQLiteDatabase db) {
        db.execSQL(SQL_DROP);
    }

    /**
     * Reads the enabled map, so a disabled or unknown id gives null.
     */
    public final Profile getProfile(final long id, final Context context) {
        return this.getProfiles(context).get(id);
    }

    public final Profile getProfileWithDisabled(final long id, final Context context) {
        return this.getProfilesWithDisabled(context).get(id);
    }

    /**
     * Uses the map that includes disabled users, so their names still show. An id of 0 or less
     * gives an empty string without a lookup. An unknown id or a blank name gives "(not
     * available)".
     */
    public final String getProfileName(long id, Context context) {
        String name;
        if (id <= 0) {
            name = "";
        } else {
            Profile user = this.getProfilesWithDisabled(context).get(id);
            if (user != null && !StringUtils.isBlank(user.getName())) {
                name = user.getName();
            } else {
                name = "(not available)";
            }
        }
        return name;
    }

    /**
     * Warms the cache: the first call runs the query, and later calls return at once.
     */
    public final void cacheProfiles(final Context context) {
        this.getProfiles(context);
    }

    // We return a map (dictionary) with userID as index (key), and the Profile record for the corresponding user as the data object
    private Map<Long, Profile> getProfiles(final Context context) {
        // Checking and loading under one lock keeps two threads from running the query at the same
        // time for the same empty cache.
        synchronized (recacheProfilesLock) {
            if (profiles.getLast() == null) {
                refreshCache(context);
            }
            return profiles.getLast();
        }
    }

    private void setProfiles(Map<Long, Profile> profiles) {
        synchronized (recacheProfilesLock) {
            this.profiles.onNext(profiles);
        }
    }

    // We return a map (dictionary) with userID as index (key), and the Profile record for the corresponding user as the data object
    // The disable flags are ignored in this method
    private Map<Long, Profile> getProfilesWithDisabled(final Context context) {
        synchronized (recacheProfilesLock) {
            if (profilesWithDisabled == null) {
                refreshCache(context);
            }
            return profilesWithDisabled;
        }
    }

    private List<Profile> getListSorted(final Context context) {
        synchronized (recacheProfilesLock) {
            if (profilesSorted == null) {
                refreshCache(context);
            }
            return profilesSorted;
        }
    }

    // We return a sorted list of Profile records for all users
    // The disable flags are ignored in this method
    private List<Profile> getListWithDisabledSorted(final Context context) {
        synchronized (recacheProfilesLock) {
            if (profilesWithDisabledSorted == null) {
                refreshCache(context);
            }
            return profilesWithDisabledSorted;
        }
    }

    /**
     * Fills new local collections and assigns them only after the query and sort finish, so
     * readers holding the lock never see a half-filled view.
     */
    @Override
    public final void refreshCache(final Context context) {
        synchronized (recacheProfilesLock) {
            final Map<Long, Profile> profilesMap = new HashMap<>(10);
            final Map<Long, Profile> profilesMapWithDisabled = new HashMap<>(10);
            final List<Profile> profilesSortedAsync = new ArrayList<>(10);
            final List<Profile> profilesWithDisabledSortedAsync = new ArrayList<>(20);

            // Reset so that, if the handler never runs, the debug string shows -1 and not a stale
            // count.
            rowCounter = -1;

            QueryResultHandler<List<Profile>> handler = new QueryResultHandler<List<Profile>>() {
                @Override
                public final void handleResult(final Cursor cursor) {
                    // The count includes disabled rows, since it is taken before any filtering.
                    rowCounter = cursor.getCount();
                    while (cursor.moveToNext()) {
                        final Profile profile = Profile.createFromCursor(cursor);
                        profilesWithDisabledSortedAsync.add(profile);
                        profilesMapWithDisabled.put(profile.getId(), profile);
                        // Disabled profiles go only into the with-disabled map and list; enabled
                        // ones go into all four views.
                        if (!profile.isDisabled()) {
                            profilesMap.put(profile.getId(), profile);
                            profilesSortedAsync.add(profile);
                        }
                    }
                }
            };

            // The sorting and assignments below depend on rawQuery having run the handler before
            // it returns.
            DatabaseAdapter.get(context).rawQuery(SQL_SELECT_PROFILES, null, handler);
            // Collections.sort uses Profile's natural ordering.
            Collections.sort(profilesSortedAsync); // Sort lists before storing them
            profilesSorted = profilesSortedAsync;
            profilesWithDisabled = profilesMapWithDisabled;
            Collections.sort(profilesWithDisabledSortedAsync); // Sort lists before storing them
            profilesWithDisabledSorted = profilesWithDisabledSortedAsync;
            // The enabled map goes last and through setProfiles, so observers are notified only
            // after the other views are ready.
            this.setProfiles(profilesMap);
        }
    }

    /**
     * Shows the rows read by the last query, then the enabled and all-profile counts, or "null"
     * for a view not loaded yet or cleared by onCreate.
     */
    public String getCountDebugString() {
        StringBuilder sb = new StringBuilder();
        final Map<Long, Profile> profiles = this.profiles.getLast();
        sb.append("Profiles(")
                .append("LastRows:").append(rowCounter)
                .append(",Profiles:").append(profiles == null ? "null" : profiles.size())
                .append(",Disabled:").append(profilesWithDisabled != null ? profilesWithDisabled.size() : "null")
                .append(")");
        return sb.toString();
    }


    @Override
    public final List<Profile> getList(final Context context) {
        return this.getListSorted(context);
    }

    public final List<Profile> getListWithDisabled(final Context context) {
        return this.getListWithDisabledSorted(context);
    }


    @Override
    public final void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter<Profile> inserter) {
        // Builds a Profile that carries only the id, with blank and default fields, because
        // SQL_DELETE matches on id alone.
        inserter.deleteRecord(new Profile(id, "", "", "", 0, false, false, false, ContactType.OTHER.getOrdinal(), 0, null, null));
    }

    @Override
    public final String getTableName() {
        return TABLE_NAME;
    }


    /**
     * Maps each map the observable emits to this user's entry. A null map, such as after onCreate,
     * gives null, as does a disabled or unknown user.
     */
    public InitializedObservable<Profile> observeUser(final long userID) {
        return profiles.map(userMap -> {
            if (userMap == null) {
                return null;
            }
            return userMap.get(userID);
        }).initialized();
    }

    public InitializedObservable<Map<Long, Profile>> observeProfiles() {
        return profiles;
    }

    /**
     * Looks only at enabled profiles, so a disabled or missing user is logged and reported as not
     * mid-level.
     */
    public final boolean isUserAMidLevelProvider(final long userId, final Context context) {
        boolean isUserMLP = false;
        final Profile user = this.getProfiles(context).get(userId);
        if (user == null) {
            PMDUtils.logComment("Could not find the user's Provider in the database! User has ID " + userId);
            isUserMLP = false;
        } else {
            isUserMLP = user.isMidLevel();
        }
        return isUserMLP;
    }

    /**
     * Scans the sorted enabled list and stops at the first mid-level profile; an empty list gives
     * false.
     */
    public final boolean hasMidLevelProvidersInGroup(final Context context) {
        boolean hasMLPs = false;
        for (Profile p : getList(context)) {
            if (p.isMidLevel()) {
                hasMLPs = true;
                break;
            }
        }
        return hasMLPs;
    }

    /**
     * Returns a view helper in which only getList works: onCreate does nothing and the other
     * methods throw NotImplementedException. Its list holds enabled profiles that have role 1 and
     * are not mid-level.
     */
    public final TableHelper<Profile> getHighLevelProvidersHelper() {
        TableHelper<Profile> allProvidersHelper = this;
        return new TableHelper<Profile>() {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public BulkInserter<Profile> getBulkInserter(Context context) {
                throw new NotImplementedException();
            }

            @Override
            public List<Profile> getList(final Context context) {
                List<Profile> allProviders = allProvidersHelper.getList(context);
                // CollectionUtils.filter removes items in place, so the cached sorted list is
                // copied first to keep it intact.
                List<Profile> highLevels = new ArrayList<>(allProviders);

                CollectionUtils.filter(highLevels, new Predicate<Profile>() {
                    @Override
                    public boolean evaluate(final Profile profile) {
                        return !profile.isMidLevel() && profile.getRoleId() == 1;
                    }
                });
                return highLevels;
            }

            @Override
            public void refreshCache(Context context) {
                throw new NotImplementedException();
            }

            @Override
            public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter<Profile> inserter) {
                throw new NotImplementedException();
            }

            @Override
            public String getTableName() {
                throw new NotImplementedException();
            }
        };
    }

    /**
     * Same kind of view helper; getList keeps only mid-level profiles, whatever their role, from a
     * copy of the enabled list.
     */
    public final TableHelper<Profile> getMidLevelProvidersHelper() {
        TableHelper<Profile> allProvidersHelper = this;
        return new TableHelper<Profile>() {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public BulkInserter<Profile> getBulkInserter(Context context) {
                throw new NotImplementedException();
            }

            @Override
            public List<Profile> getList(final Context context) {
                List<Profile> allProviders = allProvidersHelper.getList(context);
                List<Profile> midLevels = new ArrayList<>(allProviders);
                CollectionUtils.filter(midLevels, new Predicate<Profile>() {
                    @Override
                    public boolean evaluate(final Profile item) {
                        return item.isMidLevel();
                    }
                });
                return midLevels;
            }

            @Override
            public void refreshCache(Context context) {
                throw new NotImplementedException();
            }

            @Override
            public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter<Profile> inserter) {
                throw new NotImplementedException();
            }

            @Override
            public String getTableName() {
                throw new NotImplementedException();
            }
        };
    }

    /**
     * Same kind of view helper; getList keeps every enabled profile with role 1, mid-level or not.
     */
    public final TableHelper<Profile> getProvidersWithMidLevelsHelper() {
        TableHelper<Profile> allProvidersHelper = this;
        return new TableHelper<Profile>() {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public BulkInserter<Profile> getBulkInserter(Context context) {
                throw new NotImplementedException();
            }

            @Override
            public List<Profile> getList(final Context context) {
                List<Profile> allProviders = allProvidersHelper.getList(context);
                List<Profile> providersWithMidLevels = new ArrayList<>(allProviders);
                CollectionUtils.filter(providersWithMidLevels, new Predicate<Profile>() {
                    @Override
                    public boolean evaluate(final Profile item) {
                        return item.getRoleId() == 1;
                    }
                });
                return providersWithMidLevels;
            }

            @Override
            public void refreshCache(Context context) {
                throw new NotImplementedException();
            }

            @Override
            public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter<Profile> inserter) {
                throw new NotImplementedException();
            }

            @Override
            public String getTableName() {
                throw new NotImplementedException();
            }
        };
    }

    /**
     * A null or empty list returns an empty map without a query. Two participants "Ann" and "Bo"
     * give "name LIKE ? OR name LIKE ?" with arguments "Ann%" and "Bo%". The map is keyed by the
     * stored profile name, rows with blank meta are left out, and a repeated name keeps the last
     * row read.
     */
    public final Map<String, ContactMeta> getContactMetasForParticipants(final List<ConversationParticipant> participants, final Context context) {
        // Matches each participant's name as a prefix and collects the stored contact meta by profile name
        final Map<String, ContactMeta> practicesMap = new HashMap<>();
        if (participants != null && !participants.isEmpty()) {
            final int count = participants.size();

            StringBuilder where = new StringBuilder();
            final List<String> selectionArgsList = new ArrayList<>();
            for (int i = 0; i < count; ++i) {
                final ConversationParticipant participant = participants.get(i);
                where.append(String.format("%s LIKE ?", COLUMN_NAME));
                selectionArgsList.add(String.format("%s%%", participant.getName()));

                // Adds the separator only between clauses, so there is none after the last one.
                if (i + 1 < count) {
                    where.append(" OR ");
                }
            }

            QueryResultHandler<Map<String, ContactMeta>> handler = new QueryResultHandler<Map<String, ContactMeta>>() {
                @Override
                public void handleResult(Cursor cursor) {
                    while (cursor.moveToNext()) {
                        final String name = cursor.getString(0);
                        final String meta = cursor.getString(1);
                        if (StringUtils.isNotBlank(meta)) {
                            practicesMap.put(name, PMDUtils.getJSONParser().fromJson(meta, ContactMeta.class));
                        }
                    }
                }
            };

            // Only the generated "name LIKE ?" clauses go into the SQL text; the participant names
            // go in as bound arguments.
            final String sql = String.format(SQL_SELECT_CONTACT_METAS_FOR_NAMES, where);
            DatabaseAdapter.get(context).rawQuery(sql, selectionArgsList.toArray(new String[]{}), handler);
        }
        return practicesMap;
    }

    /**
     * Reads only the meta column of each grouped row and skips blank ones, so there can be fewer
     * results than communities.
     */
    public final List<ContactMeta> getDistinctContactCommunities(final Context context) {
        final List<ContactMeta> metas = new ArrayList<>();
        QueryResultHandler<List<ContactMeta>> handler = new QueryResultHandler<List<ContactMeta>>() {
            @Override
            public final void handleResult(final Cursor cursor) {
                while (cursor.moveToNext()) {
                    final String meta = cursor.getString(1);
                    if (!StringUtils.isBlank(meta)) {
                        metas.add(PMDUtils.getJSONParser().fromJson(meta, ContactMeta.class));
                    }
                }
            }
        };

        final String[] args = new String[]{};
        DatabaseAdapter.get(context).rawQuery(SQL_SELECT_DISTINCT_CONTACT_COMMUNITIES, args, handler);
        return metas;
    }

    /**
     * The rename must run first, because the ALTERs that follow name the profiles table. The
     * defaults give existing rows role 1, enabled and not messageable.
     */
    public void UpgradeFromVersion2010(final SQLiteDatabase db) {
        // Perform the "upgrade" steps for version 2010
        db.execSQL("ALTER TABLE providers RENAME TO profiles;");
        db.execSQL("ALTER TABLE profiles ADD roleId INTEGER NOT NULL DEFAULT 1;");
        db.execSQL("ALTER TABLE profiles ADD isDisabled INTEGER NOT NULL DEFAULT 0;");
        db.execSQL("ALTER TABLE profiles ADD isMessageable INTEGER NOT NULL DEFAULT 0;");

    }

    public void UpgradeToSupportPendingInvites(final SQLiteDatabase db) {
        // Adds the column that supports pending invites.
        db.execSQL("ALTER TABLE profiles ADD isPendingInvite INTEGER NOT NULL DEFAULT 0;");
    }

    /**
     * Existing rows get type 0, community 0 and null name and meta. The index is created last
     * because it needs the contactType column to exist.
     */
    public void upgradeToSupportContactListBucketsV1(final SQLiteDatabase db) {
        db.execSQL("ALTER TABLE profiles ADD contactType INTEGER NOT NULL DEFAULT 0;");
        db.execSQL("ALTER TABLE profiles ADD communityId INTEGER NOT NULL DEFAULT 0;");
        db.execSQL("ALTER TABLE profiles ADD communityName TEXT DEFAULT NULL;");
        db.execSQL("ALTER TABLE profiles ADD contactMeta TEXT DEFAULT NULL;");
        db.execSQL(SQL_CREATE_INDEX2);
    }


}
