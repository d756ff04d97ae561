/*
 * Manages a user_info table in SQLite that holds at most one user row. Every insert writes id 0
 * with INSERT OR REPLACE, so each write overwrites that row. getUserInfo reads the first row and
 * publishes it to an observable when it differs from the last published value. The username, FCM
 * id and app version getters keep the first non-empty value read. When no row exists they return
 * an empty string. The two setters update the cache first and rewrite the stored row only if one
 * exists. onCreate clears all three caches and publishes null before it recreates the table.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.data.UserInfo;

import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

/**
 * 
supports  CREATE TABLE user_info(
                id INTEGER PRIMARY KEY,
                username TEXT NOT NULL,
                password BLOB NOT NULL,
                device_id INTEGER NOT NULL,
                gcm_id TEXT NOT NULL,
                app_version TEXT NOT NULL);
 *
 */
public final class UserInfoTableHelper implements TableHelper<UserInfo> {

    private static final String COLUMN_USERNAME = "username";
    private static final String COLUMN_ENCRYPTED_PASSWORD_HASH = "password";
    private static final String COLUMN_DEVICE_ID = "device_id";
    private static final String COLUMN_GCM_ID = "gcm_id";
    private static final String COLUMN_APP_VERSION = "app_version";
    private static final String TABLE_NAME = "user_info";
    /**
     * Column order for the insert: id first, then the five placeholders of SQL_INSERT in this
     * order: username, password, device_id, gcm_id, app_version.
     */
    private static final String ALL_COLUMNS = "id, " + COLUMN_USERNAME + ", " + COLUMN_ENCRYPTED_PASSWORD_HASH + ", " +
            COLUMN_DEVICE_ID + ", " + COLUMN_GCM_ID + ", " + COLUMN_APP_VERSION;

    private static final String SQL_DROP = "DROP TABLE IF EXISTS " +
            TABLE_NAME + ";";

    /**
     * Both ALTER statements give a default, so rows already in the table satisfy the NOT NULL
     * constraint when the column is added.
     */
    private static final String SQL_ALTER_USERINFO_ADD_GCM_COLUMN = "ALTER TABLE " +
            TABLE_NAME + " ADD " + COLUMN_GCM_ID +
            " TEXT NOT NULL DEFAULT \"\";";

    private static final String SQL_ALTER_USERINFO_ADD_APP_VERSION_COLUMN = "ALTER TABLE " +
            TABLE_NAME + " ADD " + COLUMN_APP_VERSION +
            " TEXT NOT NULL DEFAULT \"\";";

    private static final String SQL_CREATE = "CREATE TABLE " +
            TABLE_NAME + "(" +
            "id INTEGER PRIMARY KEY, " +
            COLUMN_USERNAME + " TEXT NOT NULL," +
            COLUMN_ENCRYPTED_PASSWORD_HASH + " BLOB NOT NULL," +
            COLUMN_DEVICE_ID + " INTEGER NOT NULL," +
            COLUMN_GCM_ID + " TEXT NOT NULL," +
            COLUMN_APP_VERSION + " TEXT NOT NULL" +
            ");";

    /**
     * The id is fixed at 0, so with INSERT OR REPLACE each insert replaces the single row instead
     * of adding one.
     */
    private static final String SQL_INSERT = "INSERT OR REPLACE INTO " +
            TABLE_NAME + " (" +
            ALL_COLUMNS +
            ") " +
            " VALUES (0, ?, ?, ?, ?, ?)";

    /**
     * Selects every column except id, with no WHERE or ORDER BY; getUserInfo uses only the first
     * row returned.
     */
    private static final String SQL_SELECT = "SELECT " +
            COLUMN_USERNAME + ", " +
            COLUMN_ENCRYPTED_PASSWORD_HASH + ", " +
            COLUMN_DEVICE_ID + ", " +
            COLUMN_GCM_ID + ", " +
            COLUMN_APP_VERSION +
            " FROM " + TABLE_NAME;

    /**
     * Null or empty counts as not cached, so a stored empty value makes each getter call query the
     * database again.
     */
    private String cachedUsername;
    private String cachedFcmId;
    private String cachedAppId;

    /**
     * Holds the last UserInfo published; getUserInfo compares against getLast() to decide whether
     * to publish.
     */
    private final InitializedObservable<UserInfo> userInfoObservable = new InitializedObservable<UserInfo>();

    @Override
    public final String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        PMDUtils.logComment("UserInfo Table onCreate");
        // The caches are cleared and null is published before the drop, so no caller keeps reading
        // values from the table being recreated.
        cachedUsername = null;
        cachedFcmId = null;
        cachedAppId = null;
        userInfoObservable.onNext(null);

        dropTablesIfExists(database);
        database.execSQL(SQL_CREATE);
    }



	/*
	 * Adds the gcm_id and app_version columns to an older user_info table.
	 */
	public final void UpgradeFromVersion2010(SQLiteDatabase db) {
		// Each ALTER adds a column, so running this on a table that already has gcm_id or
		// app_version makes SQLite fail with a duplicate column error.
		db.execSQL(SQL_ALTER_USERINFO_ADD_GCM_COLUMN);
        db.execSQL(SQL_ALTER_USERINFO_ADD_APP_VERSION_COLUMN);
	}

    @Override
    public final BulkInserter<UserInfo> getBulkInserter(Context context) {
        // The overrides only log null items or deletions and then delegate, so null handling stays
        // with BulkInserter.
        BulkInserter<UserInfo> userInfoInserter = new BulkInserter<UserInfo>(this, DatabaseAdapter.get(context), SQL_INSERT) {

            @Override
            public long insertSingleRecord(UserInfo item) throws SQLException {
                if (item == null) {
                    PMDUtils.logComment("Inserting single null user");
                }
                return super.insertSingleRecord(item);
            }

            @Override
            public long insertRecord(UserInfo item) throws android.database.SQLException {
                if (item == null) {
                    PMDUtils.logComment("Inserting null user");
                }
                return super.insertRecord(item);
            }

            @Override
            public void deleteSingleRecord(UserInfo item) throws SQLException {
                PMDUtils.logComment("Deleting user record");
                super.deleteSingleRecord(item);
            }
        };
        return userInfoInserter;
    }

    private void dropTablesIfExists(SQLiteDatabase db) {
        PMDUtils.logComment("Dropping UserInfo table");
        db.execSQL(SQL_DROP);
    }

    public final String getUsername(Context context) {
        // Example: the first call queries and caches the name, and later calls return the cache;
        // with no stored row the result is "" and nothing is cached.
        if (!StringUtils.isEmpty(cachedUsername)) {
            return cachedUsername;
        }
        UserInfo userInfo = getUserInfo(context);
        if (userInfo == null) {
            return "";
        }
        cachedUsername = userInfo.getUsername();
        return cachedUsername;
    }

    public final String getFcmId(Context context) {
        if (!StringUtils.isEmpty(cachedFcmId)) {
            return cachedFcmId;
        }
        UserInfo userInfo = getUserInfo(context);
        if (userInfo == null) {
            return "";
        }
        cachedFcmId = userInfo.getFcmId();
        return cachedFcmId;
    }

    public final void setFcmIdAndUpdateDatabase(Context context, String gcmId) {
        // The cache is set before the row check, so with no stored row getFcmId still returns
        // gcmId even though nothing is written.
        cachedFcmId = gcmId;
        UserInfo userInfo = getUserInfo(context);
        if (userInfo != null) {
            userInfo.setFcmId(gcmId);
            // A new inserter is built on every call; insertSingleRecord replaces row 0 with the
            // updated object.
            BulkInserter<UserInfo> bulkInserter = getBulkInserter(context);
            bulkInserter.insertSingleRecord(userInfo);
        }
    }

    public final String getAppVersion(Context context) {
        if (!StringUtils.isEmpty(cachedAppId)) {
            return cachedAppId;
        }
        UserInfo userInfo = getUserInfo(context);
        if (userInfo == null) {
            return "";
        }
        cachedAppId = userInfo.getAppVersion();
        return cachedAppId;
    }

    public final void setAppIdAndUpdateDatabase(Context context, String appId) {

        // Same order as setFcmIdAndUpdateDatabase: cache first, then persist only when a row
        // already exists.
        cachedAppId = appId;
        UserInfo userInfo = getUserInfo(context);
        if (userInfo != null) {
            userInfo.setAppVersion(appId);
            BulkInserter<UserInfo> bulkInserter = getBulkInserter(context);
            bulkInserter.insertSingleRecord(userInfo);
        }
    }

    /**
     * Set to -1 at the start of getUserInfo and to the cursor's row count when the handler runs;
     * getCountDebugString reports it.
     */
    int rowCounter = -1;

    public final UserInfo getUserInfo(Context context) {
        rowCounter = -1;
        QueryResultHandler<UserInfo> handler = new QueryResultHandler<UserInfo>() {
            @Override
            public final void handleResult(Cursor results) {

                // The count is taken before moveToFirst, and only the first row is turned into a
                // UserInfo.
                rowCounter = results.getCount();
                if (results.moveToFirst())
                    setResult(UserInfo.createFromCursor(results));
            }
        };
        DatabaseAdapter.get(context).rawQuery(SQL_SELECT, null, handler);
        // getResult is read right after rawQuery, so this relies on the handler having run by the
        // time rawQuery returns.
        UserInfo newValue = handler.getResult();
        UserInfo priorValue = userInfoObservable.getLast();
        // A null replacing a known value is only logged; it is still published below.
        if ( priorValue != null && newValue == null) {
            String msg = "Replacing existing user info with null! Counter=" + rowCounter;
            PMDUtils.logComment(msg);


        }
        // Publishes when nothing was known before, even a repeated null, or when equals reports a
        // change; an unchanged non-null value is not published again.
        if (priorValue == null || (! priorValue.equals(newValue))) {
            userInfoObservable.onNext(newValue);
        }
        return newValue;
    }

    public String getCountDebugString() {
        return "UserInfo(LastRows:" + rowCounter + ")";
    }

    @Override
    public final void refreshCache(Context context) {
        // Only the username cache is cleared; the FCM id and app version caches keep their values,
        // and getUserInfo republishes if the row changed.
        cachedUsername = null;
        getUserInfo(context);
    }

    @Override
    public final List<UserInfo> getList(Context context) {
        throw new NotImplementedException();
    }

    @Override
    public final void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter insert) {
        throw new NotImplementedException();
    }

    public final InitializedObservable<UserInfo> observeUserInfo() {
        return userInfoObservable;
    }

}
