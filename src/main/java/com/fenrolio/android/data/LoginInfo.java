/*
 * Records the session state used to decide whether the user must log in again: the uptime of the
 * last activity, a forced-login flag, a password-change flag, and the last error with its time. It
 * is stored as a single SQLite row, so its id is fixed and deletion is not supported. needsToLogin
 * compares the stored uptime with the current elapsed-since-boot clock to decide whether the
 * session has expired.
 */
package com.fenrolio.android.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.singletons.Singletons;

import java.io.Serializable;

import org.apache.commons.lang.NotImplementedException;

public final class LoginInfo extends DatabaseInsertable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Four hours of inactivity measured on the elapsed-realtime clock, after which a login is
     * required.
     */
    private static final long ALLOWED_TIME_BEFORE_LOGOUT = 4 * DateUtils.HOUR_IN_MILLIS;
    /**
     * A negative difference down to five minutes is tolerated as clock jitter. Anything further
     * below zero is treated as the uptime clock having reset.
     */
    private static final long ALLOWED_NEGATIVE_SLOP = -5 * DateUtils.MINUTE_IN_MILLIS;

    private final long lastActivityUptime;
    private final boolean needsToLogin;
    private final boolean isPasswordChange;
    private final String errorMessage;
    private final long errorTime;

    public LoginInfo(long lastActivityUptime, boolean needsToLogin,
                     boolean isPasswordChange, String errorMessage, long errorTime) {
        this.lastActivityUptime = lastActivityUptime;
        this.needsToLogin = needsToLogin;
        this.isPasswordChange = isPasswordChange;
        this.errorMessage = errorMessage;
        this.errorTime = errorTime;

    }

    @Override
    public final long getId() {
        // Always 0, so every instance maps to the same row identity.
        return 0;
    }


    @Override
    public final void prepareDeleteQuery(SQLiteStatement deleteStatement) {
        // Throws on every call, so callers must never route a LoginInfo through delete handling.
        throw new NotImplementedException("prepareDeleteQuery is not implemented for LoginInfo because " +
                "we don't sync it.");
    }

    @Override
    public final void prepareInsertQuery(SQLiteStatement insertStatement) {
        // Binds only the uptime and the two flags to parameters 1 to 3. The error message and
        // error time are not written by this statement.
        insertStatement.bindLong(1, lastActivityUptime);
        insertStatement.bindLong(2, needsToLogin ? 1 : 0);
        insertStatement.bindLong(3, isPasswordChange ? 1 : 0);

    }

    /**
     * Reads five columns in order: uptime, needsToLogin flag, password-change flag, error message
     * and error time. Flags count as true when the value is above zero.
     */
    public static final LoginInfo createFromCursor(Cursor cursor) {
        long lastActivityUptime = cursor.getLong(0);
        boolean needsToLogin = cursor.getLong(1) > 0;
        boolean isPasswordChange = cursor.getLong(2) > 0;
        String errorMessage = cursor.getString(3);
        long errorTime = cursor.getLong(4);
        return new LoginInfo(lastActivityUptime, needsToLogin, isPasswordChange, errorMessage, errorTime);
    }

    /**
     * A cached true wins immediately. Otherwise the result depends on now minus last activity.
     * With a last activity of 10,000,000 ms, a current value of 9,000,000 gives -1,000,000, which
     * is below -300,000, so the answer is true (reboot). A current value of 20,000,000 gives
     * 10,000,000, which is under 14,400,000, so the answer is false. A current value of 30,000,000
     * gives true.
     */
    public final boolean needsToLogin() {
        if(needsToLogin) {
            PMDUtils.logComment("We are checking if the user needs to log in - " +
                    "the answer is yes because we had it cached in memory.");
            return true;
        }

        long currentUptime = SystemClock.elapsedRealtime();
        long difference = currentUptime - lastActivityUptime;

        if (difference < ALLOWED_NEGATIVE_SLOP) {
            // Uptime has run backwards, which is treated as a reboot
            Singletons.getLogger().info("Login", "Uptime has run backwards, assuming reboot and flagging a need to logout");
            return true;
        }

        // Differences between -5 minutes and just under 4 hours land here and keep the session.
        if (difference < ALLOWED_TIME_BEFORE_LOGOUT) {
            Singletons.getLogger().info("Login", "Allowed time before logout has not elapsed");
            return false;
        }

        PMDUtils.logComment("We are checking if the user needs to log in - " +
                "the answer is yes because their last activity was " +
                lastActivityUptime + " and the current uptime tick is " +
                currentUptime + " with a difference of at least " + ALLOWED_TIME_BEFORE_LOGOUT);
        return true;
    }

    public final String getErrorDetails() {
        return errorMessage;
    }

    public final long getErrorTime() {
        return errorTime;
    }

    public final boolean isPasswordChange() {
        return isPasswordChange;
    }

}
