/*
 * Keeps the login session in a one-row table: the uptime of the last activity, whether the user
 * must log in, a password-change flag and the last error. Each setter runs one UPDATE with no
 * WHERE clause, so it changes the row that onCreate seeds. setNeedsToLogin and setRecentActivity
 * can also send a login time-out broadcast. Receivers match that broadcast with the filter and
 * checker here and read it through LoginTimedOutBroadcastIntentHelper.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.LoginInfo;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;

import java.util.List;

import org.apache.commons.lang.NotImplementedException;

/**
 * Stores the login session state in the database and broadcasts login time-outs.
 */
public final class LoginInfoTableHelper implements TableHelper<LoginInfo> {
	private static final String TABLE_NAME = "login_info";

	private static final String COLUMN_LAST_ACTIVITY_UPTIME = "last_activity_uptime";
	private static final String COLUMN_NEEDS_TO_LOGIN = "needs_to_login";
	private static final String COLUMN_IS_PASSWORD_CHANGE = "is_password_change";
	private static final String COLUMN_ERROR_MESSAGE = "error_message";
	private static final String COLUMN_ERROR_TIME = "error_time";

	/**
	 * The id is fixed at 0 by SQL_INSERT; error_message and error_time stay null until
	 * setLastError runs.
	 */
	private static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + "(" + "id INTEGER PRIMARY KEY, " + COLUMN_LAST_ACTIVITY_UPTIME
			+ " INTEGER NOT NULL, " + COLUMN_NEEDS_TO_LOGIN + " TINYINT NOT NULL, " + COLUMN_ERROR_MESSAGE + " TEXT, " + COLUMN_ERROR_TIME
			+ " INTEGER, " + COLUMN_IS_PASSWORD_CHANGE + " TINYINT NOT NULL DEFAULT 0);";
	private static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
	/**
	 * The id is always 0, so every insert replaces the one row.
	 */
	private static final String SQL_INSERT = "INSERT OR REPLACE INTO " + TABLE_NAME + " (id, " + COLUMN_LAST_ACTIVITY_UPTIME + ", "
			+ COLUMN_NEEDS_TO_LOGIN + ", " + COLUMN_IS_PASSWORD_CHANGE + ") VALUES (0, ?, ?, ?)";
	private static final String SQL_SELECT = "SELECT " + COLUMN_LAST_ACTIVITY_UPTIME + ", " + COLUMN_NEEDS_TO_LOGIN + ", "
			+ COLUMN_IS_PASSWORD_CHANGE + ", " + COLUMN_ERROR_MESSAGE + ", " + COLUMN_ERROR_TIME + " FROM " + TABLE_NAME;
	/**
	 * Setting the flag also resets the activity uptime.
	 */
	private static final String SQL_SET_NEEDS_TO_LOGIN = "UPDATE " + TABLE_NAME + " SET " + COLUMN_NEEDS_TO_LOGIN + " = ?," + " "
			+ COLUMN_LAST_ACTIVITY_UPTIME + " = ?";
	private static final String SQL_SET_PASSWORD_CHANGED = "UPDATE " + TABLE_NAME + " SET " + COLUMN_IS_PASSWORD_CHANGE + " = ?";
	private static final String SQL_SET_RECENT_ACTIVITY_UPTIME = "UPDATE " + TABLE_NAME + " SET " + COLUMN_LAST_ACTIVITY_UPTIME + " = ?";
	private static final String SQL_SET_LAST_ERROR = "UPDATE " + TABLE_NAME + " SET " + COLUMN_ERROR_MESSAGE + " = ?, " + COLUMN_ERROR_TIME
			+ " = ?";

	/**
	 * Must equal the action used by LoginTimedOutBroadcastIntentHelper, since that class builds
	 * the broadcast and this value filters and recognises it.
	 */
	private static final String ACTION_LOGIN_TIMED_OUT = "fenroLio login timed out";

	private static TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "LoginInfoTableHelper");

	public static IntentFilter getLoginTimedOutIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_LOGIN_TIMED_OUT);
		return filter;
	}

	/**
	 * Compares only the action; the extras are read through parseLoginTimedOutBroadcast.
	 */
	public static boolean isLoginTimedOutBroadcast(Intent intent) {
		return ACTION_LOGIN_TIMED_OUT.equals(intent.getAction());
	}

	public static LoginTimedOutBroadcastIntentHelper parseLoginTimedOutBroadcast(Intent intent) {
		return new LoginTimedOutBroadcastIntentHelper(intent);
	}

	private static void sendLoginTimedOutBroadcast(Context context, boolean isPasswordChanged) {
		new LoginTimedOutBroadcastIntentHelper().withIsPasswordChanged(isPasswordChanged).sendBroadcast(context);
	}

	private static class LoginTimedOutBroadcastIntentHelperStub {
		boolean isPasswordChanged;
	}

	@Override
	public void refreshCache(Context context) {
		// Empty, we don't have any cache
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		dropTablesIfExists(db);
		db.execSQL(SQL_CREATE);
		// Seeds the one row with the current uptime, logged in and no password change. The setters
		// need this row, because they update rather than insert.
		db.execSQL(SQL_INSERT, new String[] { String.valueOf(SystemClock.elapsedRealtime()), "0", "0" });
	}

	@Override
	public BulkInserter<LoginInfo> getBulkInserter(Context context) {
		// No delete statement is passed, unlike the tables that delete rows.
		return new BulkInserter<LoginInfo>(this, DatabaseAdapter.get(context), SQL_INSERT);
	}

	private void dropTablesIfExists(SQLiteDatabase db) {
		db.execSQL(SQL_DROP);
	}

	public LoginInfo getLoginInfo(final Context context) {
		QueryResultHandler<LoginInfo> handler = new QueryResultHandler<LoginInfo>() {
			@Override
			public void handleResult(Cursor cursor) {
				// Only the first row is read; on an empty table setResult is never called.
				if (cursor.moveToFirst()) {
					setResult(LoginInfo.createFromCursor(cursor));
				}
			}
		};

		DatabaseAdapter.get(context).rawQuery(SQL_SELECT, null, handler);
		return handler.getResult();
	}

	public boolean needsToLogin(final Context context) {
		LoginInfo info = getLoginInfo(context);
		// A missing row counts as needing to log in.
		return (info == null) ? true : info.needsToLogin();
	}

	/**
	 * Stores the needs-to-login flag together with the current uptime, and broadcasts a login
	 * time-out when the flag is set and a broadcast is requested.
	 */
	public void setNeedsToLogin(boolean needs, Context context, boolean isPasswordChange, boolean sendTimedOutBroadcast) {
		PMDUtils.logComment("Setting 'needs to login' flag in the database: " + needs);

		// elapsedRealtime counts milliseconds since boot, including sleep, so it keeps rising
		// while the device sleeps but restarts from zero on reboot.
		String[] args = new String[] { String.valueOf(needs ? 1 : 0), String.valueOf(SystemClock.elapsedRealtime()) };
		DatabaseAdapter.get(context).execSQL(SQL_SET_NEEDS_TO_LOGIN, args);

		// Clearing the flag never broadcasts, even when a broadcast is requested.
		if (needs && sendTimedOutBroadcast)
			sendLoginTimedOutBroadcast(context, isPasswordChange);
	}

	public void setPasswordChanged(boolean isPasswordChange, Context context) {
		String[] args = new String[] { String.valueOf(isPasswordChange ? 1 : 0) };
		DatabaseAdapter.get(context).execSQL(SQL_SET_PASSWORD_CHANGED, args);
	}

	/**
	 * setRecentActivity records when our latest activity was done in elapsedRealtime,
	 * or logs the user out if they already need to log in.
	 */
	public void setRecentActivity(Context context) {
		// When the session already needs a login, the uptime is not advanced. Instead the flag is
		// written again and a time-out broadcast is sent with the password-change flag false.
		if (this.needsToLogin(context)) {
			PMDUtils.logComment("While planning to set recent activity, we noticed instead that the user needs to log in. Logging the user out.");
			setNeedsToLogin(true, context, false, true);
		} else {
			long elapsedRealtime = SystemClock.elapsedRealtime();
			PMDUtils.logComment("Setting recent activity - the user's session is still fresh so we are bumping session start forward to uptime tick "
					+ elapsedRealtime);
			String[] args = new String[] { String.valueOf(elapsedRealtime) };
			// Only the uptime changes; the needs-to-login flag stays as it was.
			DatabaseAdapter.get(context).execSQL(SQL_SET_RECENT_ACTIVITY_UPTIME, args);
		}
	}

	public void setLastError(String error, Context context) {
		// Stores wall-clock milliseconds, unlike the uptime columns, so the error time stays
		// meaningful after a reboot.
		String[] args = new String[] { error, String.valueOf(System.currentTimeMillis()) };
		DatabaseAdapter.get(context).execSQL(SQL_SET_LAST_ERROR, args);
	}

	@Override
	public List<LoginInfo> getList(Context context) {
		throw new NotImplementedException();
	}

	@Override
	public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter<LoginInfo> bulkInserter) {
		throw new NotImplementedException();
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

}
