/*
 * Gathers static helpers used across the app: error and warning reporting that also stores the
 * last error in the database, date arithmetic in the profile time zone, SQL IN-list building,
 * binary and string formats for sync, encrypted attachment and thumbnail files, HTTP connection
 * setup, patient search matching, preference storage, and assorted UI, permission and dialog
 * helpers. Shared static state is an application Context set through setContext, a lazily built
 * Gson, the profile DateTimeZone filled by initializeProfileTimezone, a cached sentinel date and
 * one Random. setContext must run before logError, isPatientMatchByName or getDeviceId, which read
 * the static context. initializeProfileTimezone should run before the date helpers, which
 * otherwise pass a null zone to Joda and so use the default zone. Attachment files flow from a
 * source path through decrypt into a plaintext temp copy, then into a JPEG thumbnail written
 * beside the source, which encryptFileInPlace encrypts where it lies.
 */
package com.fenrolio.android.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.exifinterface.media.ExifInterface;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;
import com.google.gson.Gson;
import com.fenrolio.android.R;
import com.fenrolio.android.SavePasswordResult;
import com.fenrolio.android.SupportAndContactPracticeMessageScreen;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.Contact;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.data.InvitedContact;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientAttachment;
import com.fenrolio.android.data.PatientInterface;
import com.fenrolio.android.data.Profile;
import com.fenrolio.android.data.UserInfo;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.data.json.QuestionColor;
import com.fenrolio.android.database.CipherException;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.database.Encryption256;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.ui.PMDAlertDialog;
import com.fenrolio.android.util.CleanupUtils;
import com.fenrolio.android.util.CollectionUtils;
import com.fenrolio.android.util.ListUtils;
import com.fenrolio.android.util.Threading;
import com.raizlabs.coreutils.functions.Delegate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.primitives.ArrayLongList;
import org.apache.commons.collections.primitives.LongIterator;
import org.apache.commons.collections.primitives.LongList;
import org.apache.commons.collections.primitives.adapters.LongListList;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Months;
import org.joda.time.Years;
import org.joda.time.base.AbstractPartial;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Ultimate home of utility methods.  Not a great place to put things.  Should
 * be split out into separate utility class so that we can more cleanly separate
 * concerns, but splitting them all out is also a timey deal.  TODO: SPLIT OUT
 * UTILITY METHODS FROM THIS CLASS INTO OTHER MORE ISOLATED UTILITIES.
 */
public final class PMDUtils {

    // Strict mode toggle.
    public static final boolean USE_STRICT_MODE = true;
    // Feature flag to enable/disable chaos exception mode.
    public static final boolean USE_CHAOS_MODE = false;
    public static final float CHAOS_INDEX = 0.8f;


    /**
     * Compared against Runtime.maxMemory(), the heap ceiling of this process, by
     * hasEnoughMemoryForImageThumbnails; the test is strictly greater-than.
     */
    private static final long THUMBNAILS_MIN_MEMORY = 40000000L; // min of ~40 MB to generate thumbnails.
    /**
     * Free space that must remain after an attachment is stored; hasEnoughSpaceForAttachment
     * subtracts the attachment size from the free bytes and requires the rest to exceed this
     * value.
     */
    private static final long ATTACHMENTS_MIN_SPACE_AVAILABLE = 10000000L; // 10MB


    public static final int APP_VERSION_CODE = 10565;

    public static final String TAG = "fenrolio";
    /**
     * Bounding box for thumbnails built by createEncryptedThumbnail; createThumbnailBitmap keeps
     * the longer source side at this size and scales the shorter side to the source aspect ratio.
     */
    private final static int THUMBNAIL_TARGET_HEIGHT = 768;
    private final static int THUMBNAIL_TARGET_WIDTH = 768;
    /**
     * JPEG quality, on the 0 to 100 scale, passed to Bitmap.compress when the thumbnail file is
     * written.
     */
    private final static int THUMBNAIL_COMPRESSION_PERCENTAGE = 70;

    /**
     * Passed to TrafficStats.setThreadStatsTag before each connection is opened, so sockets opened
     * by that thread are counted under this tag in network statistics.
     */
    public static final int THREAD_STATS_TAG = 110087;

    /**
     * Token that SQL text handed to the list-query helpers must contain; concludeListForQuery
     * replaces every occurrence with a parenthesised, comma-separated id list, so the query
     * supplies the IN keyword but not the parentheses.
     */
    public static String LIST_PLACEHOLDER = "xxListxx";

    public static final long COMPANY_ID_PMD = 1;

    /**
     * FastDateFormat is thread-safe, so this single instance can be shared; it prints the full
     * month name, the day and a four-digit year in US English whatever the device locale.
     */
    public static final FastDateFormat LONG_DATE_FORMAT = FastDateFormat.getInstance("MMMM d, yyyy", Locale.US);

    public static final String PAPERCLIP_EMOJI = new StringBuilder().append(Character.toChars(128206)).toString();

    public static final int INITIAL_SYNC_HTTP_CONNECTION_TIMEOUT_MILLIS = 600000; // 10 minutes
    private static final int HTTP_CONNECTION_TIMEOUT_MILLIS = 240000; // 4 minutes
    /**
     * Connect timeout for the connectToHttp methods; HTTP_CONNECTION_TIMEOUT_MILLIS above is their
     * read timeout.
     */
    private static final int SSL_CONNECTION_TIMEOUT_MILLIS = 30000;

    /**
     * Name of the private SharedPreferences file read and written by saveActivityState,
     * getActivityState and getRestoreToConvoIdPreferenceString.
     */
    public static final String RESTORE_PREFS = "restorePreferences";

    /**
     * Keys inside RESTORE_PREFS; getActivityState(String) routes PREF_RESTORE_TO_CONVO_ID through
     * a reader that tolerates a stored value of another type.
     */
    public static final String PREF_RESTORE_TO_CONVO_ID = "restoreToConvoId", PREF_AFTER_LOGIN_RESTORE_TO_CONVO_ID = "afterLoginRestoreToConvoId";

    /**
     * Application context kept for methods that take no Context parameter, such as logError,
     * getDeviceId and isPatientMatchByName; it stays null until setContext runs.
     */
    private static Context context;

    /**
     * Built on first use by getJSONParser and reused afterwards.
     */
    private static Gson gsonParser = null;

    /**
     * Set by initializeProfileTimezone and null until then; Joda treats a null zone as the JVM
     * default zone, so the date helpers use device time until it is set.
     */
    private static DateTimeZone timeZone;

    public static final int ATTACHMENT_MAX_DAYS_OLD_FOR_DOWNLOAD_ON_INITIAL_SYNC = 10;

    /**
     * Keeps the application context rather than the one passed in, so holding it in a static field
     * doesn't keep an Activity alive; context1 must not be null.
     */
    public static void setContext(Context context1) {
        context = context1.getApplicationContext();
    }

    /**
     * @see PMDUtils#logError(Throwable t, String message)
     */
    public static final void logErrorOnProdButCrashDebug(Throwable t) {
        // Uses the throwable's message as the log text, or an empty string for a null throwable,
        // then delegates to the two-argument form.
        logErrorOnProdButCrashDebug(t, t != null ? t.getMessage() : "");
    }

    /**
     * @see PMDUtils#logError(Throwable t, String message)
     */
    public static final void logErrorOnProdButCrashDebug(Throwable t, String message) {
        // Delegates straight to logError, so the crash report, the log line and the stored
        // last-error record all happen here too.
        logError(t, message);
    }

    /**
     * @see PMDUtils#logWarning(Throwable t, String message)
     */
    public static final void logWarningOnProdButCrashDebug(Throwable t) {
        // Same message fallback as the other one-argument overloads, then the two-argument warning
        // form.
        logWarningOnProdButCrashDebug(t, t != null ? t.getMessage() : "");
    }

    public static void logWarningOnProdButCrashDebug(Throwable t, String message) {
        // Delegates to logWarning; unlike the error path, nothing is recorded in the database.
        logWarning(t, message);
    }

    /**
     * @see PMDUtils#logError(Throwable t, String message)
     */
    public static void logError(Throwable t) {
        logError(t, t != null ? t.getMessage() : "");
    }

    /**
     * Reports to crash reporting, writes an error-level log entry, then builds a text record of
     * the message, app version and stack trace and saves it as the login info's last error from a
     * background AsyncTask, so the caller doesn't wait on the database write. The static context
     * must already be set through setContext, because both getAppVersion and setLastError use it.
     */
    public static void logError(Throwable t, String message) {
        // First report the error to crash reporting.
        Singletons.getCrashReportingManager().logHandledException(t, TAG, message);

        // Then also log it.
        Singletons.getLogger().error(TAG, message, t);


        // Record the error message in the database so it can be inspected later.
        final StringWriter sw = new StringWriter();
        // The PrintWriter writes into the StringWriter's buffer, so the prints and printStackTrace
        // build one string in order: message, version line, trace header, then the trace with its
        // causes.
        final PrintWriter pw = new PrintWriter(sw);
        pw.print(message);
        // getAppVersion returns fallback text instead of throwing when the package lookup fails,
        // so this step can't abort the logging.
        pw.print(String.format(".\nApp version: %s.\n", getAppVersion(context)));
        pw.print("Stack trace:\n");
        t.printStackTrace(pw);
        // The text is taken before the writers are closed and held in a final local so the
        // background task can read it after this method returns.
        final String stackTraceAndMessage = sw.getBuffer().toString();
        // StringWriter.close has no effect and PrintWriter.close doesn't throw; the catch only
        // satisfies the IOException declared by StringWriter.close.
        try {
            sw.close();
            pw.close();
        } catch (IOException e) {
        }

        // Each call starts its own AsyncTask; execute() uses AsyncTask's serial default executor,
        // so these database writes happen one at a time in call order.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected final Void doInBackground(Void... params) {
                DatabaseHelper.get().getLoginInfo().setLastError(stackTraceAndMessage, context);

                return null;
            }
        }.execute();
    }

    /**
     * @see PMDUtils#logWarning(Throwable t, String message)
     */
    public static final void logWarning(Throwable t) {
        logWarning(t, t != null ? t.getMessage() : "");
    }

    /**
     * Same reporting as logError but at warning level, with no database record and no use of the
     * static context, so it works before setContext has run.
     */
    public static final void logWarning(Throwable t, String message) {
        // First report the error to crash reporting.
        Singletons.getCrashReportingManager().logHandledException(t, TAG, message);

        // Then also log it, as a warning.
        Singletons.getLogger().warning(TAG, message, t);
    }

    /**
     * Useful for displaying the stack trace in an error message dialog.
     */
    public static String printStackTrace(Throwable t) {
        // Renders the whole trace, including any chain of causes, into a string.
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Returns this package's versionName; on NameNotFoundException it prints the trace and returns
     * a fixed placeholder text, so callers get text rather than an exception.
     */
    public static String getAppVersion(Context context) {
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "(unknown app version)";
        }
        return pInfo.versionName;
    }

    public static final void logComment(String comment) {
        // The timestamp is formatted in the device's default time zone, since DateTime is built
        // without a zone, not in the profile zone.
        final String messageWithDatePrepended = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss").print(new DateTime(System.currentTimeMillis())) + ": " + comment;

        Singletons.getLogger().info(TAG, messageWithDatePrepended);
    }

    /**
     * Used to ensure that pasted or newly entered search strings are all well-
     * formatted, so we can do fast matching by simply searching for ", ".
     */
    public final static String standardizeSearchString(String searchText) {
        // Null or empty input yields an empty string.
        if (StringUtils.isEmpty(searchText)) {
            return "";
        }

        //Remove those % before split
        searchText = StringUtils.replace(searchText, "%", " ");


        // Percent signs have already become spaces; commons-lang split treats adjacent commas as
        // one and drops empty pieces, so 'smith,,%john' splits into 'smith' and ' john', which are
        // trimmed and joined as 'smith, john'.
        String[] names = StringUtils.split(searchText, ',');

        for (int i = 0; i < names.length; i++) {
            names[i] = StringUtils.trim(names[i]);
        }
        searchText = StringUtils.join(names, ", ");

        return searchText;
    }

    /**
     * Initializes the profile time zone from the current user's profile.
     */
    public final static void initializeProfileTimezone(Context context) throws InitialSyncNotCompletedException {
        // Looks up the current user's profile, a disabled one included; with no profile stored yet
        // this throws InitialSyncNotCompletedException and leaves timeZone as it was.
        long userId = DatabaseHelper.get().getUniqueIds().getUserId(context);
        Profile commonProfile = DatabaseHelper.get().getProfiles().getProfileWithDisabled(userId, context);

        if (commonProfile == null) {
            throw new InitialSyncNotCompletedException();
        }

        // The Joda provider returns null for a zone id it doesn't know, which leaves timeZone null
        // and the date helpers on the default zone.
        timeZone = DateTimeZone.getProvider().getZone(commonProfile.getTimeZoneString());
    }

    public final static DateTimeZone getProfileTimeZone() {
        return timeZone;
    }

    /**
     * Get a new profile calendar instance.  Calendar set to time zone
     * stored in user's profile.
     */
    public final static LocalDate getProfileCalendar() {
        // Today's date as seen in the profile zone; near midnight this can differ from the
        // device's own date.
        return new LocalDate(System.currentTimeMillis(), getProfileTimeZone());
    }

    /**
     * Get a new profile calendar instance.  Calendar set to time zone
     * stored in user's profile.
     */
    public final static LocalDate getProfileCalendar(long millis) {
        return new LocalDate(millis, getProfileTimeZone());
    }

    /**
     * Wall-clock date and time of millis in the profile zone; getShortTimeStringNoDate formats
     * this value.
     */
    public final static LocalDateTime getProfileCalendarTime(long millis) {
        return new LocalDateTime(millis, getProfileTimeZone());
    }

    /**
     * @return the number of whole months from comparison to myDateTime.
     */
    public final static int getMonthDifference(AbstractPartial myDateTime,
                                               AbstractPartial comparison) {
        // Joda counts whole months from comparison to myDateTime: positive when myDateTime is
        // later, negative when earlier, and a partial month counts as zero, so from the 15th of
        // one month to the 14th two months later gives 1.
        int months = Months.monthsBetween(comparison, myDateTime).getMonths();

        return months;
    }

    /**
     * @return the number of whole years from comparison to myDateTime.
     */
    public final static int getYearDifference(AbstractPartial myDateTime,
                                              AbstractPartial comparison) {
        // Whole years, signed the same way as getMonthDifference; a span one day short of a full
        // year counts one year less.
        Years years = Years.yearsBetween(comparison, myDateTime);
        return years.getYears();
    }

    /**
     * Get the number of years between the two dates.
     * If calendarToUse is before calendarToCompare, return defaultCase.
     */
    public final static int getYearsAgo(AbstractPartial calendarToUse,
                                        AbstractPartial calendarToCompare, int defaultCase) {
        // Guards against a negative count: when calendarToUse is earlier than calendarToCompare
        // the caller's defaultCase is returned instead.
        if (calendarToUse.isBefore(calendarToCompare)) {
            return defaultCase;
        } else {
            return getYearDifference(calendarToUse, calendarToCompare);
        }
    }

    /**
     * Get the absolute difference in days.
     */
    public final static int getDayDifference(AbstractPartial myDateTime,
                                             AbstractPartial comparison) {
        // Taking the absolute value makes the argument order irrelevant, which isSameDay relies
        // on.
        return Math.abs(Days.daysBetween(comparison, myDateTime).getDays());
    }

    /**
     * Get the number of days between the two dates.  If myDateTime is after
     * comparison, return defaultCase.
     */
    public final static int getDaysInFuture(AbstractPartial myDateTime, AbstractPartial comparison, int defaultCase) {
        // When myDateTime is after comparison, defaultCase comes back; otherwise the absolute day
        // count, which is zero when both are the same day.
        if (myDateTime.isAfter(comparison)) {
            return defaultCase;
        } else {
            return getDayDifference(myDateTime, comparison);
        }
    }

    /**
     * @return whether provided date is in the future relative to the current time in this profile's time zone.
     */
    public final static boolean isDateInTheFuture(LocalDate date) {
        // Today is passed as myDateTime: a past date makes today later and yields -1, today itself
        // yields 0, and only a later date yields a positive count, so only strictly later dates
        // count as future.
        return getDaysInFuture(getProfileCalendar(), date, -1) > 0;
    }

    public final static boolean isSameDay(AbstractPartial myDateTime, AbstractPartial comparison) {
        return PMDUtils.getDayDifference(myDateTime, comparison) == 0;
    }

    public final static long getProfileStartOfNextDayAsLong(LocalDate calendar) {
        // Adds one day before taking the start, giving the first instant of the following day in
        // the profile zone; paired with getProfileStartOfDayAsLong it bounds the given day as a
        // half-open range.
        return PMDUtils.getProfileStartOfDayAsLong(calendar.plusDays(1));
    }

    public final static long getProfileStartOfDayAsLong(LocalDate calendar) {
        // Joda's toDateTimeAtStartOfDay returns the first valid instant of the day, which is later
        // than midnight on days whose midnight falls in a daylight-saving gap.
        return calendar.toDateTimeAtStartOfDay(PMDUtils.getProfileTimeZone()).getMillis();
    }

    public final static String convertDateString(AbstractPartial myDateTime, DateTimeFormatter format) {
        return format.print(myDateTime);
    }

    /**
     * Sentinel date and its millisecond value, filled together by cacheUnknownDate.
     */
    private static LocalDate unknownDate;

    private static long unknownDateMillis;

    public final static LocalDate getUnknownDate() {
        if (null == unknownDate) {
            cacheUnknownDate();
        }
        return unknownDate;
    }

    public final static long getUnknownDateMillis() {
        // Zero marks the millisecond cache as empty; the sentinel's value lies far from zero, so
        // it can't be mistaken for the empty state.
        if (0 == unknownDateMillis) {
            cacheUnknownDate();
        }
        return unknownDateMillis;
    }

    private final static void cacheUnknownDate() {
        unknownDate = new LocalDate(1881, 1, 1);
        // The millis are computed once, with whatever zone getProfileTimeZone returns at the first
        // call; if that happens before initializeProfileTimezone, the default-zone value stays
        // cached.
        unknownDateMillis = unknownDate.toDateTimeAtStartOfDay(PMDUtils.getProfileTimeZone()).getMillis();
    }

    /**
     * Null becomes an empty string; any other CharSequence is converted with toString.
     */
    public final static String notNull(CharSequence sequence) {
        return sequence == null ? "" : sequence.toString();
    }

    /**
     * Binds base to parameter 1 and each value to parameter 2, plus a 1-based position to
     * parameter 3 when order is true, executing one insert per element: base 7 with [10, 20] and
     * order gives rows (7,10,1) and (7,20,2). A null or empty list inserts nothing. With order
     * true the statement must take three parameters.
     */
    public final static void insertList(SQLiteStatement insert, Collection<Long> list, long base, boolean order) {
        if (list != null && !list.isEmpty()) {
            int index = 1;
            for (long value : list) {
                insert.bindLong(1, base);
                insert.bindLong(2, value);
                if (order) {
                    insert.bindLong(3, index++);
                }
                insert.executeInsert();
            }
        }
    }

    /**
     * Builds '(' plus each item's getId joined by commas plus ')' and substitutes it for
     * LIST_PLACEHOLDER in query; an empty collection becomes '(-1)', so the list always holds at
     * least one id.
     */
    public final static String addListToQuery(String query, Collection<? extends DatabaseInsertable> list) {
        StringBuilder listString = prepareListForQuery(list.size());
        if (list.isEmpty()) {
            addItemToList(listString, -1);
        }
        for (DatabaseInsertable item : list) {
            addItemToList(listString, item.getId());
        }
        return concludeListForQuery(query, listString, LIST_PLACEHOLDER);
    }

    /**
     * Quick hack solution to pass all this functionality that was written
     * with longs from assuming longs to handle strings, which are actually
     * often longs that are stored as strings (e.g., MRNs).  Throws out non-
     * numeric items in the list of strings before passing it to the
     * pre-existing function for collection longs.
     */
    public final static String addCollectionToLongQuery(String query, Collection<String> list) {
        // Keeps only strings StringUtils.isNumeric accepts, so signed values such as '-5' and text
        // containing letters are dropped before the long-based builder runs.
        List<Long> listOfLongs = new ArrayList<>();

        for (String string : list) {
            if (StringUtils.isNumeric(string)) {
                listOfLongs.add(Long.valueOf(string));
            }
        }

        return addCollectionToQuery(query, listOfLongs);
    }

    public final static String addCollectionToQuery(String query, Collection<Long> list) {
        // Same building as the DatabaseInsertable overload using the longs directly: [4, 9] with
        // 'WHERE id IN xxListxx' gives 'WHERE id IN (4,9)'.
        StringBuilder listString = prepareListForQuery(list.size());
        if (list.isEmpty()) {
            addItemToList(listString, -1);
        }
        for (Long item : list) {
            addItemToList(listString, item);
        }
        return concludeListForQuery(query, listString, LIST_PLACEHOLDER);
    }

    /**
     * Variant for a commons-primitives LongList, read through its LongIterator without boxing.
     */
    public final static String addListToQuery(String query, LongList list) {
        StringBuilder listString = prepareListForQuery(list.size());
        if (list.isEmpty()) {
            addItemToList(listString, -1);
        }
        for (LongIterator iterator = list.iterator(); iterator.hasNext(); ) {
            long item = iterator.next();
            addItemToList(listString, item);
        }
        return concludeListForQuery(query, listString, LIST_PLACEHOLDER);
    }

    private final static StringBuilder prepareListForQuery(int size) {
        // Capacity 3 * size is only an initial size hint; the builder grows as longer ids are
        // appended.
        StringBuilder list = new StringBuilder(3 * size);
        return list.append('(');
    }

    /**
     * Every id is followed by a comma; concludeListForQuery removes the last one.
     */
    private final static void addItemToList(StringBuilder list, long id) {
        list.append(id);
        list.append(',');
    }

    public final static String concludeListForQuery(String query, StringBuilder list, String placeholder) {
        // Drops the trailing comma left by addItemToList, so at least one item must have been
        // added, which the callers ensure by adding -1 for empty input; otherwise the opening '('
        // would be deleted. String.replace substitutes every occurrence of the placeholder, so one
        // list can appear twice in a query.
        list.deleteCharAt(list.length() - 1);
        list.append(')');
        return query.replace(placeholder, list.toString());
    }

    /**
     * Adds an editor action listener to the edit text so that the given action or an enter key press runs
     * enterHandler.
     *
     * @param eTxt
     * @param softKeyboardDoneAction
     * @param enterHandler
     */
    public final static void addEnterKeyHandling(EditText eTxt, final int softKeyboardDoneAction, final Runnable enterHandler) {
        // handle "Done" button on soft keyboard when user hits it
        eTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Declines, returning false so default handling continues, unless the action id
                // equals softKeyboardDoneAction or the event is an ENTER key-down; ENTER's key-up
                // and a null event with another action both fall through, so a hardware ENTER
                // press fires the handler once, on key-down.
                if ((actionId != softKeyboardDoneAction) &&
                        ((event == null) ||
                                (event.getAction() != KeyEvent.ACTION_DOWN ||
                                        event.getKeyCode() != KeyEvent.KEYCODE_ENTER))) {
                    return false;
                }
                // Returning true tells the platform the action was consumed.
                enterHandler.run();
                return true;
            }
        });
    }

    /**
     * Blank input gives an empty ArrayList; otherwise the result is a List view over an
     * ArrayLongList. Tokens go to Long.valueOf untrimmed, so '1, 2' throws NumberFormatException
     * on ' 2', while empty and whitespace-only tokens are skipped.
     */
    public final static List<Long> splitAndParse(String commaSeparated) {
        if (StringUtils.isBlank(commaSeparated)) {
            // don't create a LongList without meaning to -- that takes extra
            // memory and these lists may be needlessly created on blank strings
            // quite regularly
            return (new ArrayList<>(0));
        }
        LongList list = new ArrayLongList();
        String[] splitString = StringUtils.split(commaSeparated, ',');
        for (String token : splitString) {
            if (!StringUtils.isBlank(token)) {
                list.add(Long.valueOf(token));
            }
        }
        return (new LongListList(list));
    }

    /**
     * Same parsing as splitAndParse with duplicates collapsed; HashSet keeps no order.
     */
    public final static Set<Long> splitAndParseAsSet(String commaSeparated) {
        List<Long> splitList = splitAndParse(commaSeparated);

        Set<Long> splitSet = new HashSet<>();
        for (Long curSplitValue : splitList) {
            splitSet.add(curSplitValue);
        }

        return splitSet;
    }

    /**
     * Non-positive numbers give an empty string. Digits are left-padded to nine, then a dash goes
     * in at index 5 before index 3 so the first insert doesn't shift the second position: 12345
     * becomes 000012345, then 00001-2345, then 000-01-2345.
     */
    public final static String formatSSN(int ssn) {
        if (ssn <= 0) {
            return "";
        }

        StringBuilder ssnString = new StringBuilder();
        ssnString.append(ssn);
        while (ssnString.length() < 9) {
            ssnString.insert(0, '0');
        }
        ssnString.insert(5, '-');
        ssnString.insert(3, '-');
        return ssnString.toString();
    }

    /**
     * @param stream
     * @return all longs as a list of longs (or null if there were no longs)
     * @throws IOException
     */
    public final static List<Long> readLongListFromDataStreamAsLongs(DataInputStream stream) throws IOException {
        // Format is an int count followed by that many longs, as syncListOfLongsToServer writes
        // them; a zero count returns null rather than an empty list, so a null or empty collection
        // written there reads back as null.
        int count = stream.readInt();
        if (count == 0) {
            return null;
        }
        List<Long> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            long refId = stream.readLong();
            list.add(refId);
        }
        return list;
    }

    public final static List<Long> readLongListAsLongsFromEntireDataStreamBodyWithoutCount(byte[] bytes) throws IOException {
        List<Long> list = new ArrayList<>();

        // ByteBuffer reads big-endian, like DataInputStream; a byte array whose length isn't a
        // multiple of 8 throws BufferUnderflowException on its trailing bytes.
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        while (bb.hasRemaining()) {
            list.add(bb.getLong());
        }

        return list;
    }

    /**
     * @param stream
     * @return the list read as a list of longs
     * @throws IOException
     */
    public final static List<Long> readIntListFromDataStreamAsLongs(DataInputStream stream) throws IOException {
        // Unlike the long-list reader, a zero count yields an empty list; each int is widened to
        // long.
        int count = stream.readInt();
        List<Long> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            long id = stream.readInt();
            list.add(id);
        }
        return list;
    }

    /**
     * @param stream
     * @return the set read as a set of longs
     * @throws IOException
     */
    public final static Set<Long> readIntSetFromDataStreamAsLongs(DataInputStream stream) throws IOException {
        // Duplicate ints in the stream collapse into a single set entry.
        int count = stream.readInt();
        Set<Long> set = new HashSet<>(count);
        for (int i = 0; i < count; i++) {
            long id = stream.readInt();
            set.add(id);
        }
        return set;
    }

    public final static DateTimeFormatter getDateFormatMMDDYY() {
        // Builds a new formatter per call; Joda formatters are immutable, so callers may keep and
        // share the result.
        return DateTimeFormat.forPattern("M/d/yy");
    }

    public final static void fadeIn(Context context, View target) {
        final Animation animFadein = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        // The view is made visible before the animation starts so the fade is drawn rather than
        // animating a hidden view.
        target.setVisibility(View.VISIBLE);
        target.startAnimation(animFadein);
    }

    public final static void fadeOut(Context context, final View target) {
        final Animation animFadein = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        // GONE is applied only when the animation ends, so the view stays laid out and drawn while
        // it fades.
        animFadein.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                target.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        target.startAnimation(animFadein);
    }

    /**
     * Visibility is set before starting so the view is drawn during the slide; the optional
     * callback runs after the slide has finished.
     */
    public final static void slideInFromRight(Context context, View target, final Runnable runOnAnimationEnd) {
        final Animation animSlideInFromRight = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_right);
        animSlideInFromRight.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                if (null != runOnAnimationEnd) {
                    runOnAnimationEnd.run();
                }
            }

            public void onAnimationRepeat(Animation animation) { }

            public void onAnimationStart(Animation animation) { }
        });
        target.setVisibility(View.VISIBLE);
        target.startAnimation(animSlideInFromRight);
    }

    /**
     * Both callbacks are optional; one runs as the slide from the top begins and the other once it
     * ends.
     */
    public final static void slideInFromTop(Context context, View target, final Runnable runOnAnimationStart, final Runnable runOnAnimationEnd) {
        final Animation animSlideInFromTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_top);
        animSlideInFromTop.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                if (null != runOnAnimationStart) {
                    runOnAnimationStart.run();
                }
            }

            public void onAnimationEnd(Animation animation) {
                if (null != runOnAnimationEnd) {
                    runOnAnimationEnd.run();
                }
            }

            public void onAnimationRepeat(Animation animation) { }
        });
        target.setVisibility(View.VISIBLE);
        target.startAnimation(animSlideInFromTop);
    }

    /**
     * The view is hidden with GONE before the optional callback runs, so the callback sees the
     * final state.
     */
    public final static void slideOutFromLeft(Context context, final View target, final Runnable runOnAnimationEnd) {
        final Animation animSlideOutFromLeft = AnimationUtils.loadAnimation(context, R.anim.slide_out_from_left);
        animSlideOutFromLeft.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                target.setVisibility(View.GONE);
                if (null != runOnAnimationEnd) {
                    runOnAnimationEnd.run();
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        target.startAnimation(animSlideOutFromLeft);
    }

    /**
     * Same ordering as slideOutFromLeft: the start callback runs first, and at the end GONE is
     * applied before the end callback.
     */
    public final static void slideOutFromBottom(Context context, final View target, final Runnable runOnAnimationStart, final Runnable runOnAnimationEnd) {
        final Animation animSlideOutFromLeft = AnimationUtils.loadAnimation(context, R.anim.slide_out_from_bottom);
        animSlideOutFromLeft.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                if (null != runOnAnimationStart) {
                    runOnAnimationStart.run();
                }
            }

            public void onAnimationEnd(Animation animation) {
                target.setVisibility(View.GONE);
                if (null != runOnAnimationEnd) {
                    runOnAnimationEnd.run();
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        target.startAnimation(animSlideOutFromLeft);
    }

    /**
     * @param list1 that may contain duplicates
     * @return a new list that contains the same elements in the same order
     * as the original, but without any duplicates
     */
    public final static List<Long> cloneRemovingDuplicates(List<Long> list1) {
        // Null gives an empty list; LinkedHashSet keeps first occurrences in their order, so [3,
        // 1, 3, 2] becomes [3, 1, 2].
        if (list1 == null) {
            return (new ArrayList<>(0));
        }
        return (new ArrayList<>(new LinkedHashSet<>(list1)));
    }

// TODO: Split the methods below into another helper class for patients (not patient lists, just data in
// TODO: in the Patient db class, like other things live in the Patient db class).
    public static String getDobString(long dobRaw, boolean prependN_A_stringIfDobNull) {
        // Default pattern gives an abbreviated month, the day and a four-digit year in the default
        // locale.
        return getDobString(dobRaw, prependN_A_stringIfDobNull, "MMM d, yyyy");
    }

    public static String getDobString(long dobRaw, boolean prependN_A_stringIfDobNull, String pattern) {
        final StringBuilder dobString = new StringBuilder();

        // Patient.getDob turns the stored raw value into a date or null; null yields 'n/a' only
        // when prependN_A_stringIfDobNull is set, otherwise an empty string.
        final LocalDate dob = Patient.getDob(dobRaw);
        if (null == dob) {
            if (prependN_A_stringIfDobNull) {
                dobString.append("n/a");
            }
        } else {
            dobString.append(convertDateString(dob, DateTimeFormat.forPattern(pattern)));
        }

        return dobString.toString();
    }

    /**
     * Joins the date string and the age-and-sex string with one space; an empty date string is
     * what tells getAgeSexString the date is missing.
     */
    public final static String getDobAndAgeString(long dobRaw, boolean isMale) {
        StringBuilder dobAndAgeString = new StringBuilder(18);
        String dob = getDobString(dobRaw, false);
        if (!StringUtils.isEmpty(dob)) {
            dobAndAgeString.append(dob);
            dobAndAgeString.append(' ');
        }
        dobAndAgeString.append(getAgeSexString(dobRaw, isMale, StringUtils.isEmpty(dob)));
        return dobAndAgeString.toString();
    }

    public static String getAgeSexString(long dobRaw, boolean isMale, boolean dobNull) {
        StringBuilder ageSexString = new StringBuilder(12);
        LocalDate dob = Patient.getDob(dobRaw);
        if (dob != null) {
            LocalDate now = PMDUtils.getProfileCalendar();
            int years = getYearDifference(now, dob);
            // Under one whole year the age is given in days, otherwise in years, each followed by
            // 'o': 45 days old gives '45do', 34 years old gives '34yo', and the text from
            // Patient.getMaleFemaleString is appended. A date later than today also gives zero or
            // fewer years and so an absolute day count.
            if (years <= 0) {
                int days = getDayDifference(now, dob);
                ageSexString.append(days);
                ageSexString.append('d');
            } else {
                ageSexString.append(years);
                ageSexString.append('y');
            }
            ageSexString.append('o');
        }
        ageSexString.append(Patient.getMaleFemaleString(isMale, dobNull));

        return ageSexString.toString();
    }

    public final static String getShortTimeStringNoDate(long timestampInMillis) {
        String shortTimeStringWithAmPmAndDate = convertDateString(getProfileCalendarTime(timestampInMillis), DateTimeFormat.forPattern("h:mma"));
        // The 'h:mma' pattern prints hour, minutes and the AM/PM marker, such as '3:05PM';
        // dropping the last character and lower-casing leaves '3:05p'. This relies on the marker
        // ending in one letter that can be removed, as it does in English.
        String shortTimeStringWithAmPm = StringUtils.left(shortTimeStringWithAmPmAndDate, shortTimeStringWithAmPmAndDate.length() - 1);
        return StringUtils.lowerCase(shortTimeStringWithAmPm);
    }

    /**
     * Builds an ACTION_SEND intent with a fixed recipient, a subject holding the username, app
     * version, device model and manufacturer, and an empty body, then shows a chooser; only
     * ActivityNotFoundException is caught and logged.
     */
    public final static void emailSupport(Context context, Activity activity) {
        try {
            final String username = DatabaseHelper.get().getUserInfo().getUsername(context);

            String versionName;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (Exception e) {
                PMDUtils.logError(e, "Could not retrieve application version name");
                versionName = "unknown";
            }

            // use the action send so that all returned apps support sending emails
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});

            final String emailSubject = String.format(Locale.US, "fenroLio Android support request from %s (app version %s, device '%s' by %s)", username, versionName, android.os.Build.MODEL, android.os.Build.MANUFACTURER);

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");

            // createChooser lets the user pick among the apps that handle the send intent instead
            // of starting a default one.
            activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            PMDUtils.logError(ex, "Could not compose email to fenroLio support.");
        }
    }

    public final static void callSupport(Context context) {
        try {
            // ACTION_VIEW with a tel: URI opens the dialer with the number filled in rather than
            // placing the call, so no call permission is involved.
            context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("tel:5555550100")));
        } catch (ActivityNotFoundException ex) {
            PMDUtils.logError(ex, "Could not place phone call to fenroLio support.");
        }
    }

    public final static int getSpecificErrorMessageBasedOnNetworkState(Context context, boolean insufficientRamError) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        boolean networkAvailable = info == null ? false : info.isConnected();
        boolean usingWifi = info == null ? false : (info.getType() == ConnectivityManager.TYPE_WIFI);

        // The RAM flag takes precedence over network state; otherwise a connected Wi-Fi network,
        // any other connected network and no connection map to three different messages.
        if (insufficientRamError) {
            return R.string.sync_error_generic;
        } else if (networkAvailable) {
            return usingWifi ? R.string.sync_error_wifi : R.string.sync_error_mobile;
        } else {
            return R.string.sync_error_not_connected;
        }
    }

    public final static boolean isNetworkConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // No active network counts as disconnected.
        return info == null ? false : info.isConnected();
    }

    /**
     * Removes leading and trailing whitespace from the given builder.
     *
     * @param str the builder to trim
     * @return a new trimmed builder, or <code>null</code> if str is null
     */
    public final static StringBuilder trim(StringBuilder str) {
        if (str == null) {
            return null;
        }
        // Scans inward from each end past Character.isWhitespace characters; the end loop stops at
        // start, so an all-whitespace builder yields an empty one. The input builder is left as it
        // was.
        int start = 0;
        for (; start < str.length() && Character.isWhitespace(str.charAt(start)); ++start) { }
        int end = str.length();
        for (; end > start && Character.isWhitespace(str.charAt(end - 1)); --end) { }
        return new StringBuilder(str.substring(start, end));
    }

    /**
     * Strips the first character from each String in the given Collection, dropping Strings
     * of length one or less.
     */
    public static Collection<String> stripLeadingCharacter(Collection<String> allSpeakerNames) {
        // Strings of length one are dropped entirely, so ['@ann', 'x'] gives ['ann'].
        List<String> allNames = new ArrayList<>();

        for (String speakerName : allSpeakerNames) {
            if (speakerName.length() > 1) {
                allNames.add(speakerName.substring(1));
            }
        }

        return allNames;
    }

    /**
     * @param input
     * @return input with trim applied to it.  If the input is null, returns an empty string.
     */
    public static String safeTrim(String input) {
        if (input == null) {
            return "";
        }

        return input.trim();
    }

    public static SharedPreferences.Editor getSharedPreferencesEditor(Context context, String preferencesName) {
        // Each call creates a new Editor, so changes must be committed or applied on that same
        // editor.
        return getSharedPreferences(context, preferencesName).edit();
    }

    public static SharedPreferences getSharedPreferences(Context context, String preferencesName) {
        // MODE_PRIVATE keeps the file readable by this app only.
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public static void saveActivityState(Context context, String name, Boolean selectedIndex) {
        // commit writes synchronously on the calling thread; its boolean result is not looked at.
        SharedPreferences.Editor editor = PMDUtils.getSharedPreferencesEditor(context, RESTORE_PREFS);
        editor.putBoolean(name, selectedIndex);
        editor.commit();
    }

    public static boolean getActivityState(Context context, String name, boolean defaultValue) {
        SharedPreferences prefs = PMDUtils.getSharedPreferences(context, RESTORE_PREFS);
        return prefs.getBoolean(name, defaultValue);
    }

    public static void saveActivityState(Context context, String name, long selectedIndex) {
        SharedPreferences.Editor editor = PMDUtils.getSharedPreferencesEditor(context, RESTORE_PREFS);
        editor.putLong(name, selectedIndex);
        editor.commit();
    }

    public static long getActivityState(Context context, String name, long defaultValue) {
        SharedPreferences prefs = PMDUtils.getSharedPreferences(context, RESTORE_PREFS);
        return prefs.getLong(name, defaultValue);
    }

    public static void saveActivityState(Context context, String name, String selectedIndex) {
        SharedPreferences.Editor editor = PMDUtils.getSharedPreferencesEditor(context, RESTORE_PREFS);
        editor.putString(name, selectedIndex);
        editor.commit();
    }

    public static String getActivityState(Context context, String name, String defaultValue) {
        // For the restore-conversation key the value comes from
        // getRestoreToConvoIdPreferenceString, which yields an empty string instead of throwing
        // when the stored entry isn't a String; defaultValue is not used for that key.
        String state = defaultValue;

        // The restore conversation ID may have been stored as a long by older versions.
        if (PREF_RESTORE_TO_CONVO_ID.equals(name)) {
            state = getRestoreToConvoIdPreferenceString(context);
        } else {
            SharedPreferences prefs = PMDUtils.getSharedPreferences(context, RESTORE_PREFS);
            state = prefs.getString(name, defaultValue);
        }

        return state;
    }

    public final static Gson getJSONParser() {
        // Not synchronized: concurrent first calls may each build a Gson and the last assignment
        // wins; Gson instances are thread-safe, so the shared one can be used from any thread.
        if (gsonParser == null) {
            gsonParser = new Gson();
        }

        return gsonParser;
    }

    /**
     * @param input
     * @return true if the input contains any digits.
     */
    public static boolean containsAnyNumbers(String input) {
        // Blank input, meaning null, empty or whitespace only, returns false before the scan;
        // Character.isDigit also accepts non-ASCII digits.
        if (StringUtils.isBlank(input)) {
            return false;
        }

        for (int c = 0; c < input.length(); c++) {
            if (Character.isDigit(input.charAt(c))) {
                return true;
            }
        }

        return false;
    }

    public static void setFocusToField(final View view, final Context context) {
        // Focus and keyboard steps surround a 500 ms background sleep: onPreExecute requests focus
        // on the thread that calls execute, which AsyncTask requires to be the main thread, and
        // onPostExecute shows the soft keyboard on the main thread after the pause.
        AsyncTask<Void, Void, Void> focusTo = new AsyncTask<Void, Void, Void>() {

            protected void onPreExecute() {
                view.requestFocus();
            }

            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                }

                return null;
            }

            protected void onPostExecute(Void param) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, 0);
            }
        };

        focusTo.execute();
    }

    /**
     * @param numberWithDigits
     * @return the digits in the provided string as an integer.  Non numeric characters are ignored.
     */
    public static int getDigits(String numberWithDigits) {
        // Null gives 0. Digits are collected and parsed, so '(12) 3-4' gives 1234; text with no
        // digits, or more digits than fit in an int, fails to parse and also gives 0.
        if (numberWithDigits == null) {
            return 0;
        }
        StringBuilder digits = new StringBuilder();
        for (int c = 0; c < numberWithDigits.length(); c++) {
            if (Character.isDigit(numberWithDigits.charAt(c))) {
                digits.append(numberWithDigits.charAt(c));
            }
        }

        try {
            return Integer.parseInt(digits.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Adds basic authentication and device ID headers to the given connection.
     */
    public static void addAuthenticationHeaders(Context ctx, URLConnection httpRequest) throws EncryptionException {
        // Sends HTTP Basic credentials built from the username and the stored password hash, not a
        // plain password: 'username:hash' Base64-encoded after the 'Basic ' prefix. The deviceId
        // header is added only for a positive id. getBytes uses the platform default charset.
        UserInfo userInfo = DatabaseHelper.get().getUserInfo().getUserInfo(ctx);

        String passwordHash = userInfo.getPasswordHash(ctx).toString();
        byte[] encodedUserPassword = Base64.encodeBase64((userInfo.getUsername() + ":" + passwordHash).getBytes());
        httpRequest.setRequestProperty("Authorization", "Basic " + new String(encodedUserPassword));
        if (userInfo.getDeviceId() > 0) {
            httpRequest.setRequestProperty("deviceId", Long.valueOf(userInfo.getDeviceId()).toString());
        }
    }

    public static Cipher getAttachmentEncrypter(Context context) throws CipherException, EncryptionException {
        // Wraps the plaintext input stream in encryptFileInPlace.
        return Encryption256.get(context).getEncryptionCipher();
    }

    public static Cipher getAttachmentDecrypter(Context context) throws CipherException, EncryptionException {
        // Used by decryptToDirectory to turn ciphertext back into plaintext as it is read.
        return Encryption256.get(context).getDecryptionCipher();
    }

    public static void encryptFileInPlace(Context context, String filePath) throws IOException, CipherException, EncryptionException {
        // create a tmp copy somewhere
        File tmpFile = new File(context.getExternalFilesDir(null), "tempcopy_" + System.currentTimeMillis());

        // CipherInputStream encrypts the plaintext as it is read, so copying it to the temp file
        // writes ciphertext.
        InputStream is = new CipherInputStream(new BufferedInputStream(new FileInputStream(filePath)), getAttachmentEncrypter(context));
        OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile));

        try {
            IOUtils.copy(is, os);
        } finally {
            // The output is closed first so buffered ciphertext is flushed; closing the
            // CipherInputStream also closes the file stream it wraps.
            os.close();
            is.close();
        }

        // The source file must be gone before moveFile, which throws if the destination exists;
        // between these two steps only the temp copy holds the data, and if the delete fails the
        // move throws.
        new File(filePath).delete();

        // put the temp file with new pathname
        FileUtils.moveFile(new File(tmpFile.getAbsolutePath()), new File(filePath));
    }

    /**
     * Includes the dot: 'scan.pdf' gives '.pdf'. A name with no dot, or whose only dot is its
     * first character such as '.hidden', gives '.tmp'. A dot in a directory part also counts, so
     * filename should be a bare name.
     */
    public static String getFileExtension(String filename) {
        int dotIndex = filename.lastIndexOf('.');
        return (dotIndex > 0) ? filename.substring(dotIndex) : ".tmp";
    }

    /**
     * @param attachmentFilepath
     * @return true if the path is not blank and names an image, gif or video file.
     */
    public static boolean isAttachmentFilepathPresentAndIsViewableType(String attachmentFilepath) {
        if (StringUtils.isBlank(attachmentFilepath)) {
            return false;
        }

        // The type checks receive the lower-cased path, so upper-case extensions are tested the
        // same way as lower-case ones.
        attachmentFilepath = attachmentFilepath.toLowerCase();

        return (PMDAttachmentUtils.isImageFile(attachmentFilepath) ||
                PMDAttachmentUtils.isGifFile(attachmentFilepath) ||
                PMDAttachmentUtils.isVideoFile(attachmentFilepath));
    }

    /**
     * Returns a decrypted copy of the thumbnail stored beside sourceFilepath, first creating and
     * encrypting that thumbnail when it is missing, or null when no thumbnail exists or decryption
     * fails. The returned file lives in the external files directory and the caller owns deleting
     * it.
     */
    public static File getTempDecryptedThumbnail(Context context, String sourceFilepath, boolean encrypted) {
        String tmpThumbnailFile = getThumbnailPath(sourceFilepath);
        File thumbnailFile = new File(tmpThumbnailFile);
        // Becomes true once this call attempts creation, so only a thumbnail made here is removed
        // after a decryption failure; one that existed before is left in place.
        boolean shouldCleanUp = false;
        File decryptedFile = null;

        if (!thumbnailFile.exists()) {
            // the thumbnail doesn't exist yet, so try and create it here
            try {
                shouldCleanUp = true;
                createEncryptedThumbnail(context, sourceFilepath, encrypted);
            } catch (Exception e) {
                // Creation errors are logged, not rethrown; the exists check below then decides
                // whether there is anything to decrypt.
                PMDUtils.logError(e);
            }
        }

        if (thumbnailFile.exists()) {
            try {
                // decrypt it, so it can be used by the ImageView
                decryptedFile = decrypt(context, tmpThumbnailFile);
            } catch (Exception e) {
                // Only a thumbnail created by this call is deleted; the decryption failure is
                // logged either way and null is returned.
                if (shouldCleanUp) {
                    // the newly created thumbnail failed decrypting, so try and remove it
                    PMDUtils.logError(new IOException("Failed to decrypt newly created thumbnail for an encrypted source path", e));
                    try {
                        CleanupUtils.cleanUp(thumbnailFile);
                    } catch (Exception cleanupEx) {
                        PMDUtils.logErrorOnProdButCrashDebug(new IOException("Failed to cleanup a new thumbnail that couldn't be decrypted", cleanupEx));
                    }
                }
            }
        }

        return decryptedFile;
    }

    /**
     * For an encrypted source, decrypts it to a temp plaintext file, builds a scaled bitmap,
     * writes it as JPEG to the thumbnail path derived from the source path rather than the temp
     * path, and encrypts that file in place. An unencrypted source is read where it lies.
     */
    public static void createEncryptedThumbnail(Context context, String sourceFilepath, boolean encrypted) throws IOException, CipherException, EncryptionException {
        // first we have to decrypt the file, if it is an encrypted source path, since
        // the filepath passed in is the encrypted path of the raw file
        File tempFile = null;

        if (encrypted) {
            tempFile = decrypt(context, sourceFilepath);
        } else {
            tempFile = new File(sourceFilepath);
        }

        try {
            final Bitmap thumbnail = createThumbnailBitmap(tempFile, THUMBNAIL_TARGET_WIDTH, THUMBNAIL_TARGET_HEIGHT);
            // createThumbnailBitmap logs its own errors and returns null; returning here still
            // runs the finally block.
            if (thumbnail == null) {
                // something went wrong or the file does not exist
                return;
            }

            // write the thumbnail to file
            final String thumbnailPath = getThumbnailPath(sourceFilepath);
            final OutputStream os = new FileOutputStream(thumbnailPath);
            try {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_COMPRESSION_PERCENTAGE, os);
            } finally {
                // The stream is closed and the bitmap recycled even if compress throws; recycle
                // frees the pixels, so the bitmap can't be used after this.
                os.close();
                thumbnail.recycle();
            }

            // encrypt the thumbnail file
            try {
                // Until this step succeeds the thumbnail sits on disk as plaintext; on failure it
                // is deleted so no unencrypted copy stays behind.
                encryptFileInPlace(context, thumbnailPath);
            } catch (Exception de) {
                // failed encryption, so clean up the newly generated thumbnail
                File thumbnailFile = new File(thumbnailPath);
                boolean deleted = false;
                try {
                    deleted = thumbnailFile.delete();
                } catch (Exception ignored) {
                }
                // File.delete reports failure by returning false, and only then is shell deletion
                // tried.
                if (!deleted) {
                    try {
                        // fall back to deleting through the shell
                        com.raizlabs.coreutils.io.IOUtils.deleteViaShell(thumbnailFile, false);
                    } catch (Exception ex) {
                        PMDUtils.logErrorOnProdButCrashDebug(new IOException("Failed to cleanup after a failed thumbnail encryption!", ex));
                    }
                }
            }
        } catch (Exception e) {
            // Errors after the source has been made readable are logged rather than thrown, so
            // callers see failure only as a missing thumbnail file; decryption errors on the
            // source propagate.
            PMDUtils.logError(e, "Error creating encrypted thumbnail");
        } finally {
            // Only the decrypted temp copy is deleted; an unencrypted source was used in place and
            // must survive.
            if (encrypted) {
                CleanupUtils.cleanUp(tempFile);
            }
        }
    }

    public static Bitmap createThumbnailBitmap(File file, int width, int height) throws IOException {
        return createThumbnailBitmap(file, width, height, true);
    }

    /**
     * With scale true, a bounds-only decode reads the source size, getSampleRate picks a subsample
     * factor, and width and height are recomputed to keep the source aspect ratio; with scale
     * false the given size is used as passed.
     */
    public static Bitmap createThumbnailBitmap(File file, int width, int height, boolean scale) throws IOException {
        Bitmap thumbnail = null;

        // create bitmap options to read dimensions without allocating memory for the bitmap
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // inPurgeable and inInputShareable are deprecated flags that Android ignores from Lollipop
        // on.
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565; // 16 bits per pixel instead of 32

        FileInputStream inputStream = new FileInputStream(file);
        try {
            if (scale) {
                // inJustDecodeBounds makes the decode fill outWidth and outHeight without
                // allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(inputStream.getFD(), null, options);
                // The factor is a whole-number divisor: 3000x2000 into 768x768 gives min(3, 2) =
                // 2. The size lines that follow fit the box to the source shape: portrait keeps
                // height and derives width, so 2000x3000 gives 512x768; landscape or square keeps
                // width and derives height, so 3000x2000 gives 768x512.
                options.inSampleSize = getSampleRate(options.outWidth, options.outHeight, width, height);
                options.inJustDecodeBounds = false; // now we actually need to load the bitmap data

                // get the dimensions of the final thumbnail
                // noinspection SuspiciousNameCombination
                width = options.outHeight > options.outWidth ? (int) (((float) options.outWidth) * (((float) height) / ((float) options.outHeight))) : width;
                // noinspection SuspiciousNameCombination
                height = options.outHeight > options.outWidth ? height : (int) (((float) options.outHeight) * (((float) width) / ((float) options.outWidth)));
            }
            // Videos bypass BitmapFactory: the frame at time 0 is taken through
            // FFmpegMediaMetadataRetriever and rotated by its rotation metadata, at full frame
            // size, ignoring the computed width and height.
            if (PMDAttachmentUtils.isVideoFile(file.getPath())) {
                FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
                mmr.setDataSource(file.getPath());
                Bitmap bitmap = mmr.getFrameAtTime(0);
                thumbnail = rotateVideoBitmapIfNeeded(bitmap, mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                mmr.release();
            } else {
                // ThumbnailUtils.extractThumbnail scales and center-crops the decoded bitmap to
                // exactly width by height; a null decode gives a null thumbnail, which skips
                // rotation.
                thumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFileDescriptor(inputStream.getFD(), null, options), width, height);
                if (thumbnail != null) {
                    // EXIF orientation is read from the file itself; for an encrypted source that
                    // file is the decrypted temp copy.
                    thumbnail = rotateImageIfNeeded(thumbnail, file.getAbsolutePath(), width, height);
                }
            }
        } catch (Exception ex) {
            // Any failure, unreadable files included, is logged and returns null; the finally
            // block still closes the stream.
            PMDUtils.logError(ex, "Error generating thumbnail");
            return null;
        } finally {
            inputStream.close();
        }

        return thumbnail;
    }

    /**
     * Rotation arrives as metadata text; only '90', '180' and '270' rotate, and anything else,
     * null included, returns the bitmap unchanged. A 90 or 270 rotation swaps the result's width
     * and height.
     */
    public static Bitmap rotateVideoBitmapIfNeeded(Bitmap bitmap, String rotationInDegrees) {
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if ("90".equals(rotationInDegrees)) {
                matrix.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            } else if ("180".equals(rotationInDegrees)) {
                matrix.postRotate(180);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            } else if ("270".equals(rotationInDegrees)) {
                matrix.postRotate(270);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            }
        }
        return bitmap;
    }

    /**
     * Reads EXIF orientation from absolutePath, defaulting to normal; only the three plain
     * rotations are handled, so mirrored orientations pass through unchanged. width and height
     * must not exceed the bitmap's own size, or createBitmap throws.
     */
    public static Bitmap rotateImageIfNeeded(Bitmap thumbnail, String absolutePath, int width, int height) throws IOException {
        ExifInterface ei = new ExifInterface(absolutePath);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        Matrix matrix = new Matrix();
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
            thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, width, height, matrix, true);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
            thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, width, height, matrix, true);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
            thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, width, height, matrix, true);
        }
        return thumbnail;
    }

    public static String getThumbnailPath(String sourceFilepath) {
        // The thumbnail sits beside its source, so 'a/b.enc' gives 'a/b.enc_thumbnail.jpg'; the
        // attachment delete methods use the same rule to find it.
        return sourceFilepath + "_thumbnail.jpg";
    }

    public static int getSampleRate(int sourceWidth, int sourceHeight, int reqWidth, int reqHeight) {
        // Integer division floors each ratio and the smaller one is taken, so neither side drops
        // below the requested size; a source smaller than requested gives 0, raised to 1 for no
        // subsampling. reqWidth and reqHeight must be non-zero.
        int sampleRate = Math.min(sourceWidth / reqWidth, sourceHeight / reqHeight);
        sampleRate = sampleRate == 0 ? 1 : sampleRate;

        return sampleRate;
    }

    public static boolean hasEnoughMemoryForImageThumbnails() {
        return Runtime.getRuntime().maxMemory() > THUMBNAILS_MIN_MEMORY;
    }

    public static boolean hasEnoughSpaceForAttachment(Context context, long requiredSpaceToStore) {
        File externalFilesDir = context.getExternalFilesDir(null);

        if (externalFilesDir != null) {
            StatFs storageStats = new StatFs(externalFilesDir.getAbsolutePath());
            long previouslyDownloadedAttachmentsSize = requiredSpaceToStore;
            // Free bytes minus the space still needed must exceed 10 MB: with 50 MB free and a 30
            // MB attachment, 20 MB remain and the check passes. getExternalFilesDir returns null
            // when shared storage is unavailable, which gives false.
            long availableSpace = (long) storageStats.getAvailableBlocks() * (long) storageStats.getBlockSize() - previouslyDownloadedAttachmentsSize;
            return availableSpace > ATTACHMENTS_MIN_SPACE_AVAILABLE;
        }

        return false;
    }

    public static File decrypt(Context context, String filepath) throws IOException, CipherException, EncryptionException {
        // Writes the plaintext into the external files directory under a generated name; the
        // caller must delete it.
        File stagingDirectory = context.getExternalFilesDir(null);
        return decryptToDirectory(context, filepath, stagingDirectory, null);
    }

    public static File decryptToDirectory(Context context, String filepath, File stagingDirectory, String desiredFilename) throws IOException, CipherException, EncryptionException {
        // Without a desired name the file is 'decrypted_' plus millis plus '.' plus the source
        // extension without its dot, so a source with no extension gives a name ending in a bare
        // dot; the outer format only passes the name through.
        String destinationFilename = String.format("%s", desiredFilename != null ? desiredFilename : String.format("decrypted_%d.%s", System.currentTimeMillis(), FilenameUtils.getExtension(filepath)));
        File destinationFile = new File(stagingDirectory, destinationFilename);

        FileInputStream fis = new FileInputStream(filepath);
        BufferedInputStream bis = new BufferedInputStream(fis);
        Cipher decrypter = getAttachmentDecrypter(context);
        CipherInputStream decryptStream = new CipherInputStream(bis, decrypter);
        FileOutputStream fos = new FileOutputStream(destinationFile);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        try {
            IOUtils.copy(decryptStream, bos);
        } finally {
            // Closing bos flushes the plaintext to disk; closing decryptStream also closes the
            // file input beneath it.
            CleanupUtils.cleanUp(bos, decryptStream);
        }

        return destinationFile;
    }

    public static void deleteAttachmentFiles(Attachment attachment) {
        // Delete results are ignored, so files that are already missing raise no error.
        new File(attachment.getFilepath()).delete();
        new File(getThumbnailPath(attachment.getFilepath())).delete();
    }


    public static void deleteLocalAttachmentFiles(PatientAttachment attachment) {
        new File(attachment.filepath).delete();
        new File(getThumbnailPath(attachment.filepath)).delete();
    }

    /**
     * Streams the whole file through MD5 and returns 32 lower-case hex digits.
     */
    public static String calculateMd5(File file) throws IOException {
        FileInputStream inputStream = new FileInputStream(file);

        try {
            return String.valueOf(Hex.encodeHex(DigestUtils.md5(inputStream)));
        } finally {
            CleanupUtils.cleanUp(inputStream);
        }
    }

    /**
     * The name is local date and time to the second, an underscore, a random number and the
     * extension, which should carry its dot as getFileExtension returns it; the random part
     * separates names made within the same second.
     */
    public static String getUniqueFilename(String fileExtension) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = format.format(new Date());
        return date + "_" + getRandomNumber() + fileExtension;
    }

    /**
     * One shared Random for all callers; java.util.Random can be used from several threads.
     */
    private static Random random = new Random();

    /**
     * Negates negative draws so the number appears in names without a minus sign.
     */
    private static long getRandomNumber() {
        long randomNumber = random.nextLong();
        if (randomNumber < 0) {
            randomNumber *= -1;
        }
        return randomNumber;
    }

    /**
     * Reads in a UTF_16 String with the length of the string in bytes preceding it.
     */
    public final static String readServerBytes(DataInputStream inStream) throws IOException {
        // Wire format is an int byte count followed by that many bytes of UTF-16. Java's UTF-16
        // encoder writes a byte-order mark first, so 'ab' takes 6 bytes, and the decoder consumes
        // the mark. A negative count makes the array allocation throw.
        int length = inStream.readInt();
        byte[] data = new byte[length];
        inStream.readFully(data);
        return new String(data, "UTF-16");
    }

    /**
     * Writes a UTF_16 String preceded by its length in bytes.
     */
    public final static void writeBytesForSync(DataOutputStream outStream, String serializable) throws IOException {
        // The count written is the byte length, mark included, not the character count;
        // readServerBytes reads this format back.
        byte[] bytestring = serializable.getBytes("UTF-16");
        outStream.writeInt(bytestring.length);
        outStream.write(bytestring);
    }

    /**
     * ['a', 'b', 'c'] gives 'a, b, c'; no arguments give an empty string.
     */
    public static String buildColumnString(String... columnNames) {
        StringBuilder columnStringBuilder = new StringBuilder();
        for (int i = 0; i < columnNames.length; i++) {
            columnStringBuilder.append(columnNames[i]);
            if (i < columnNames.length - 1) {
                columnStringBuilder.append(", ");
            }
        }

        return columnStringBuilder.toString();
    }

    /**
     * Null and empty both write a zero count, which readLongListFromDataStreamAsLongs reads back
     * as null.
     */
    public static void syncListOfLongsToServer(Collection<Long> value, DataOutputStream outStream) throws IOException {
        if (value == null) {
            outStream.writeInt(0);
        } else {
            outStream.writeInt(value.size());
            for (Long longValue : value) {
                outStream.writeLong(longValue);
            }
        }
    }

    /**
     * Read by checkAndPromptForBluetoothPermission through getActivityState, so the value lives in
     * RESTORE_PREFS.
     */
    public static final String SHARED_PREF_KEY_BLUETOOTH_PERMISSION_ASKED = "pMD_sharedpref_bluetooth_permission_asked";

    // Whether the user has already been prompted for the Bluetooth permission in this session.
    public static boolean hasBeenPromptedInSessionForBluetoothPermission = false;
    public static final int REQUEST_CODE_PERMISSION_BLUETOOTH_CONNECT = 902;

    /**
     * Splits on commas with String.split, which drops trailing empty pieces, and keeps tokens
     * StringUtils.isNumeric accepts, so ' 5' or '-5' is skipped rather than failing; this reverses
     * writeLongList.
     */
    public static List<Long> parseLongList(String string) {
        List<Long> longList = new ArrayList<>();
        if (!StringUtils.isBlank(string)) {
            String[] splitString = string.split(",");
            for (int i = 0; i < splitString.length; i++) {
                if (StringUtils.isNumeric(splitString[i])) {
                    longList.add(Long.parseLong(splitString[i]));
                }
            }
        }

        return longList;
    }

    /**
     * Joins without spaces, so [1, 2, 3] gives '1,2,3'; null or empty gives an empty string.
     */
    public static String writeLongList(List<Long> longList) {
        if (longList == null) {
            return "";
        }

        StringBuilder list = new StringBuilder();
        for (int i = 0; i < longList.size(); i++) {
            list.append(longList.get(i));
            if (i < longList.size() - 1) {
                list.append(",");
            }
        }

        return list.toString();
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * An empty results array, which the platform delivers when the request is interrupted, counts
     * as not granted.
     */
    public static boolean areAllPermissionsGranted(int[] grantResults) {
        if (grantResults.length == 0) return false;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * @param input
     * @return null if blank is passed in, otherwise strips out any non numeric characters
     */
    public static String stripNonNumericChars(String input) {
        // Blank input returns null rather than an empty string; otherwise everything but ASCII
        // digits is removed, so '(12) 3-4' gives '1234'.
        if (StringUtils.isBlank(input)) {
            return null;
        }

        return input.replaceAll("[^\\d]", "");
    }

    /**
     * @param context
     * @return true if the current device has SMS telephony capability - returns false if unable to determine
     * SMS telephony capability.
     */
    public static boolean hasSmsCapability(Context context) {
        try {
            // Reports whether telephony hardware is present; any exception from the package
            // manager is logged and counts as no capability.
            return context.getPackageManager().hasSystemFeature("android.hardware.telephony");
        } catch (Exception ex) {
            String message = "Failed to read device SMS/telephony information";
            PMDUtils.logErrorOnProdButCrashDebug(ex, message);

            return false;
        }
    }

    /**
     * Keys come from function; when two elements map to the same key, the later one replaces the
     * earlier.
     */
    public static <TypeX> Map<Long, TypeX> convertCollectionToMap(Collection<TypeX> documentCategoryList, Function<TypeX, Long> function) {
        Map<Long, TypeX> returnMap = new HashMap<>();
        for (TypeX currentObject : documentCategoryList) {
            returnMap.put(function.apply(currentObject), currentObject);
        }

        return returnMap;
    }

    /**
     * The stats tag is set before openConnection so sockets made for this request on this thread
     * carry it. The caller connects and writes the body; the connect timeout is 30 s and the read
     * timeout 4 minutes.
     */
    public static HttpURLConnection connectToHttpPost(String url) throws IOException {
        TrafficStats.setThreadStatsTag(THREAD_STATS_TAG);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(SSL_CONNECTION_TIMEOUT_MILLIS);
        connection.setReadTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS);

        return connection;
    }

    /**
     * Same setup as connectToHttpPost, with GET as the method.
     */
    public static HttpURLConnection connectToHttpGet(String url) throws IOException {
        TrafficStats.setThreadStatsTag(THREAD_STATS_TAG);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(SSL_CONNECTION_TIMEOUT_MILLIS);
        connection.setReadTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS);

        return connection;
    }

    /**
     * Same setup as connectToHttpPost, with DELETE as the method.
     */
    public static HttpURLConnection connectToHttpDelete(String url) throws IOException {
        TrafficStats.setThreadStatsTag(THREAD_STATS_TAG);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("DELETE");
        connection.setConnectTimeout(SSL_CONNECTION_TIMEOUT_MILLIS);
        connection.setReadTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS);

        return connection;
    }

    /**
     * @param inStream
     * @return the text representation of the given InputStream
     */
    public static String readInputStream(InputStream inStream) {
        // readLine strips line endings and none are added back, so 'a\nb' comes back as 'ab';
        // bytes are decoded with the platform default charset. On an IOException the text read so
        // far is returned, and both reader and stream are closed.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
        StringBuilder responseStringBuilder = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                responseStringBuilder.append(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inStream);
            IOUtils.closeQuietly(reader);
        }
        return responseStringBuilder.toString();
    }

    /**
     * Returns whether this user is allowed to view patient notes.
     */
    public static boolean canViewPatientNote(Context context) {
        return UserPreferencesManager.getAccessor(context).getCanViewPatientNote();
    }

    /**
     * @param context
     * @return true if the PMD app is on top, and false if it is not
     */
    public static boolean isPMDOnTop(Context context) {
        // Compares the package of the top activity in the first entry returned by getRunningTasks
        // with this app's package, ignoring case.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
        return taskInfo.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getPackageName());
    }

    /**
     * Blank titles fall back to a fixed default; the title is applied only when the body is
     * non-blank, while the body is set both as content text and as the expanded big text on every
     * call.
     */
    public static void setPMDNotification(Context context, NotificationCompat.Builder builder, String title, String body) {
        if (StringUtils.isBlank(title)) {
            title = "pMD";
        }
        builder.setSmallIcon(R.drawable.logo_white);
        builder.setColor(ContextCompat.getColor(context, R.color.Pmd_Main_Purple));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        builder.setContentText(body);
        if (StringUtils.isNotBlank(body)) {
            builder.setContentTitle(title);
        }
    }

    /**
     * @param context
     * @return whether this user is allowed to message with patients.
     */
    public static boolean canMessageWithPatients(Context context) {
        // Requires both the preference flag and a user whose role isn't patient.
        return UserPreferencesManager.getAccessor(context).getCanMessageWithPatients() && !RoleUtils.isPatient(context);
    }

    public static void canContactPractice(Context context, Delegate<Boolean> contactPracticeDelegate) {
        // The group lookup runs inside Threading.runDatabaseWork and the delegate is called from
        // within that work, so it runs wherever that work runs; a null or empty map reports false.
        Threading.runDatabaseWork(() -> {
            Map<Long, List<Group>> practiceMap = DatabaseHelper.get().getGroups().getActiveContactPracticeGroups(context.getApplicationContext());
            contactPracticeDelegate.execute(practiceMap != null && !practiceMap.isEmpty());
        });
    }

    public static void sendMessageToPmdOrPracticeBasedOnNumberOfActiveChatRouters(List<Contact> supportContacts,
                                                                                  Map<Long, List<Group>> activeContactPracticeMap,
                                                                                  Activity activity,
                                                                                  String message,
                                                                                  boolean shouldFinishOnSelect) {
        // No contacts: nothing happens. One contact: its message screen opens directly, with
        // message attached only when non-blank, and neither the router map nor
        // shouldFinishOnSelect is used. Several: the selection dialog decides. Messaging ids are
        // held as text and parsed with Long.parseLong, which throws on non-numeric ids.
        if (CollectionUtils.isNullOrEmpty(supportContacts)) {
            return;
        }
        if (supportContacts.size() == 1) {
            if(StringUtils.isNotBlank(message)){
                sendMessageToPmdOrPractice(activity, Long.parseLong(supportContacts.get(0).getMessagingId()), message);
            }else{
                sendMessageToPmdOrPractice(activity, Long.parseLong(supportContacts.get(0).getMessagingId()));
            }
        } else {
            openPracticeSelectionDialog(activity, supportContacts, activeContactPracticeMap, message, shouldFinishOnSelect);
        }
    }

    public static void sendMessageToPmdOrPractice(Activity activity, long contactMessagingId) {
        // Opens the message screen for the given contact; the overload below also pre-fills
        // message.
        SupportAndContactPracticeMessageScreen.newIntent(activity, contactMessagingId).startActivity(activity);
    }

    public static void sendMessageToPmdOrPractice(Activity activity, long contactMessagingId, String message) {
        SupportAndContactPracticeMessageScreen.newIntent(activity, contactMessagingId).withMessage(message).startActivity(activity);
    }

    /**
     * @param context
     * @return whether the given user participates in multi-census.
     */
    public static boolean isMultiCensus(Context context) {
        return UserPreferencesManager.getAccessor(context).isMultiCensus();
    }

    /**
     * The census group id chosen in the legacy census filters, or "" when none is chosen.
     */
    public static String getSelectedCensusGroup(Context context) {
        // Reads the default shared preferences, not RESTORE_PREFS.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("censusGroupFilters", "");
    }

    public static boolean isFreeSecureMessagingProductLine(Context context) {
        return UserPreferencesManager.getProductLine(context) == UserPreferencesManager.ProductLine.FREE_SECURE_MESSAGING;
    }

    public static boolean isChargeCaptureProductLine(Context context) {
        return UserPreferencesManager.getProductLine(context) == UserPreferencesManager.ProductLine.CHARGE_CAPTURE_AND_MIPS;
    }

    public static LocalDate createPatientDefaultDob(Context context) {
        // Subtracts the configured default age in whole years from today's date in the profile
        // zone.
        int numYearsOld = UserPreferencesManager.getAccessor(context).getCreatePatientDefaultAgeYears();
        LocalDate now = PMDUtils.getProfileCalendar();
        return now.minusYears(numYearsOld);
    }

    public static boolean createPatientDefaultSexFemale(Context context) {
        return UserPreferencesManager.getAccessor(context).getCreatePatientDefaultSexFemale();
    }

    public static boolean canUserManageAllCensuses(Context context) {
        return UserPreferencesManager.getAccessor(context).getCanUserManageAllCensuses();
    }

    public static String getRestoreToConvoIdPreferenceString(Context context) {
        // SharedPreferences.getString throws ClassCastException when the key holds another type;
        // that case is logged and, like an absent key, yields an empty string.
        SharedPreferences restorePreferences = PMDUtils.getSharedPreferences(context, RESTORE_PREFS);

        String restoreToConvoIdString = "";

        try {
            // Older versions may have stored this value as a long.
            restoreToConvoIdString = restorePreferences.getString(PMDUtils.PREF_RESTORE_TO_CONVO_ID, "");
        } catch (ClassCastException e) {
            PMDUtils.logError(e, "Restore conversation ID on upgrade from long to string");
        }

        return restoreToConvoIdString;
    }

    public static boolean canStaffEditMobileCensus(Context context) {
        return UserPreferencesManager.getAccessor(context).getCanStaffEditMobileCensus();
    }

    /**
     * Question 2 compares the trimmed answer exactly with each entry's trimmed lowerBound.
     * Questions 6 and 7 parse the answer as a float and test it against each entry's bounds, a
     * blank bound being open, so lowerBound '10' with a blank upperBound matches '12.5'. The first
     * matching entry wins and its color gets a '#' prefix; a null answer or no match gives null.
     */
    public static String getAnswerColor(long questionId, List<QuestionColor> answerColors, String answer) {

        if (answer != null) {
            if (questionId == 2) {
                for (QuestionColor ac : answerColors) {
                    boolean ans = StringUtils.trim(answer).equals(StringUtils.trim(ac.lowerBound));
                    if (ans) {
                        return "#" + ac.color;
                    }
                }
            }
            if (questionId == 6 || questionId == 7) {
                for (QuestionColor questionColor : answerColors) {
                    boolean lower = !StringUtils.isBlank(questionColor.lowerBound);
                    boolean upper = !StringUtils.isBlank(questionColor.upperBound);
                    try {
                        // An unparsable answer or bound skips this entry and moves to the next;
                        // with an unparsable answer no entry can match.
                        Float num = Float.parseFloat(answer);
                        Float lowerNum = 0F;
                        Float higherNum = 0F;
                        if (lower) {
                            lowerNum = Float.parseFloat(questionColor.lowerBound);
                        }
                        if (upper) {
                            higherNum = Float.parseFloat(questionColor.upperBound);
                        }
                        if ((!lower || num >= lowerNum)
                                && (!upper || num <= higherNum)) {
                            return "#" + questionColor.color;
                        }
                    } catch (NumberFormatException e) {
                        continue;
                    }
                }
            }
        }
        return null;
    }

    public static MediaPlayer getMediaPlayerRingtone(Context context, boolean incoming) throws IOException, IllegalStateException, IllegalArgumentException, SecurityException {
        // The default listener starts playback once the player is prepared, unless it is already
        // playing.
        return PMDUtils.getMediaPlayerRingtone(context, incoming, new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer player) {

                if (null != player && false == player.isPlaying()) {
                    player.start();
                }
            }
        });
    }

    /**
     * Picks the incoming or outgoing raw sound with matching audio use: ringtone sonification for
     * incoming, voice-communication speech for outgoing, and the legacy ring or voice-call stream
     * before Android O. The player loops and is prepared synchronously before returning, so the
     * call blocks while the resource loads.
     */
    public static MediaPlayer getMediaPlayerRingtone(Context context, boolean incoming, MediaPlayer.OnPreparedListener prepareListener) throws IOException, IllegalStateException, IllegalArgumentException, SecurityException {
        String packageName = context.getPackageName();
        MediaPlayer player = new MediaPlayer();
        if (incoming) {
            player.setDataSource(context, Uri.parse("android.resource://" + packageName + "/" + R.raw.incoming_call));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
            } else {
                player.setAudioStreamType(AudioManager.STREAM_RING);
            }
        } else {
            player.setDataSource(context, Uri.parse("android.resource://" + packageName + "/" + R.raw.outgoing_call));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
            } else {
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
        }


        // Looping and the listener are set before prepare() so both are in place when preparation
        // completes.
        player.setLooping(true);
        player.setOnPreparedListener(prepareListener);
        player.prepare();
        return player;
    }

    public static void showNoRoutersDialog(Context mContext, String practiceName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The message is the practice name, a space and the localized explanation.
        builder.setMessage(practiceName + " " + mContext.getString(R.string.no_routers_for_practice))
                .setCancelable(true)
                .setNeutralButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    public static boolean isEmptyList(List<?> list) {
        // Null counts as empty.
        return list == null || list.size() <= 0;
    }

    // TODO: Try to use these styling strings everywhere similar prefixes are added to spanned texts for
    // convenience and consistency.
    public static String getRegardingPatientText(String message) {
        return "Re: " + message + Character.toString((char) 160);
    }

    public static String getWithPatientText(String message) {
        return "With: " + message + Character.toString((char) 160);
    }

    /**
     * Retrieves a unique ID to return for a given set of possibly non-null convo and group convo
     * identifiers.
     *
     * @param convoId        A non-zero value if the convo is an individual (non-group) or zero if
     *                       it is a group convo.
     * @param groupConvoId   A non-zero value if the convo is a group convo or zero if it is an
     *                       individual (non-group) convo.
     *
     * @return A unique ID prefixed an appropriate prefix that can be used to differentiate and one
     * that won't collide between either kind of convo.
     */
    public static String getConversationKeyFromConvoAndGroupConvoIds(long convoId, long groupConvoId) {
        // The prefixes keep the two id spaces apart: group convo 5 gives 'g5', individual convo 5
        // gives 'c5'. A positive groupConvoId wins whatever convoId holds.
        return groupConvoId > 0 ? "g" + groupConvoId : "c" + convoId;
    }

    /**
     * Bring the DatabaseInsertables with IDs in the provided list of IDs to the top of the list
     * passed, in the order of the IDs.
     *
     * @param returnList
     * @param bringToTopListIds
     */
    public static void bringInsertablesToTopById(List<DatabaseInsertable> returnList, List<Long> bringToTopListIds) {
        // Removes matching items while scanning, stopping early once as many items as ids have
        // been found, then puts them back at the front in the order of bringToTopListIds: ids [3,
        // 1] over items with ids 1, 2, 3, 4 give 3, 1, 2, 4. Ids with no matching item are
        // skipped, and a repeated id adds its item once per repetition.
        if (ListUtils.isEmpty(bringToTopListIds)) {
            return;
        }

        List<DatabaseInsertable> pinnedConvos = new ArrayList<>(bringToTopListIds.size());
        for (ListIterator<DatabaseInsertable> iterator = returnList.listIterator(); iterator.hasNext(); ) {
            DatabaseInsertable message = iterator.next();
            // List.contains autoboxes the id and compares with equals, a linear search over the id
            // list for each item.
            if (bringToTopListIds.contains(message.getId())) {
                iterator.remove();
                pinnedConvos.add(message);
                if (pinnedConvos.size() == bringToTopListIds.size()) {
                    // all requested items have been found, so stop iterating
                    break;
                }
            }
        }

        List<DatabaseInsertable> finalOrderedPinnedConvos = new ArrayList<>(pinnedConvos.size());
        for (Long bringToTopIdValue : bringToTopListIds) {
            for (DatabaseInsertable msg : pinnedConvos) {
                if (msg.getId() == bringToTopIdValue) {
                    finalOrderedPinnedConvos.add(msg);
                    break;
                }
            }
        }

        returnList.addAll(0, finalOrderedPinnedConvos);
    }

    /**
     * Opens the practice selection dialog. It's purpose is for when the user is selecting the
     * practice they want to chat with.
     *
     * @param activity the current activity being used to open the dialog.
     * @param activeRoutingPracticeList a list of contact (which represents practices in this case)
     *                                  that have routers.
     * @param activeContactPracticeMap a map of the active contact practices where the key is the
     *                                 contact's messagingID and the value is the list of routers.
     * @param message
     * @param shouldFinishOnSelect a boolean indicating whether the current activity should be ended
     *                             after the user selects a practice.
     */
    public static void openPracticeSelectionDialog(final Activity activity,
                                            final List<Contact> activeRoutingPracticeList,
                                            final Map<Long, List<Group>> activeContactPracticeMap,
                                            final String message,
                                            final boolean shouldFinishOnSelect) {
        // Get all the names for the practices, and the messaging IDs.
        final ArrayList<CharSequence> practiceNames = new ArrayList<>();
        // practiceNames and messagingIDs are filled together and skip null contacts together, so a
        // row index in the dialog selects the matching messaging id.
        final ArrayList<Long> messagingIDs = new ArrayList<>();
        for (Contact practice : activeRoutingPracticeList) {
            if (practice != null) {
                practiceNames.add(practice.getName());
                messagingIDs.add(Long.parseLong(practice.getMessagingId()));
            }
        }

        // Display these list of choices as a dialog where the titling is a fancy layout.
        CharSequence[] practiceNamesCharSequence = practiceNames.toArray(new CharSequence[practiceNames.size()]);

        new AlertDialog.Builder(activity).setCustomTitle(LayoutInflater.from(activity).inflate(R.layout.practice_select_text_view, null))
                .setSingleChoiceItems(practiceNamesCharSequence, -1, (dialogInterface, index) -> {
                    // Dismisses first, then finishes the host activity if requested, before
                    // opening the next screen or the no-routers dialog.
                    dialogInterface.dismiss();

                    // The router map is keyed by messaging id; a missing key or an empty list
                    // means the practice has no active routers.
                    List<Group> activeRouters = activeContactPracticeMap.get(messagingIDs.get(index));
                    if (shouldFinishOnSelect) {
                        activity.finish();
                    }

                    if (ListUtils.isEmpty(activeRouters)) {
                        showNoRoutersDialog(activity, practiceNames.get(index).toString());
                    } else {
                        if(StringUtils.isNotBlank(message)){
                            sendMessageToPmdOrPractice(activity, messagingIDs.get(index), message);
                        } else{
                            sendMessageToPmdOrPractice(activity, messagingIDs.get(index));
                        }
                    }
                })
                .show();
    }

    /**
     * Create a new WindowContext for the Context passed in when not running on the default display.
     *
     * This is for use with overlay windows.
     *
     * @param context A context that must be created on the default display (display 0).
     * @return A new context for the default display if not already a context for the default display.
     */
    public static Context getDisplayContext(Context context) {
        // On Android 11 and above, builds a context bound to the default display and from it a
        // window context for application-overlay windows; earlier versions get the context back
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return context.createDisplayContext(
                    context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY)
            ).createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
        }
        return context;
    }

    /**
     * Flag used when creating a PendingIntent which should be mutable. This is required on Android 12 and above.
     *
     * @return The flag to use according to the device's Android version (zero on pre-Android 12 devices).
     */
    public static int getMutableFlag() {
        // Callers OR the result into their PendingIntent flags; zero leaves those flags unchanged
        // on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_MUTABLE;
        }
        return 0;
    }

    public static int toPixels(int dps, Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds half up: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px,
        // while 10 dp at 1.5 gives 15.5, truncated to 15.
        return (int) (dps * scale + 0.5f);
    }

    /**
     * Returns as first the text stripped of parentheses, dashes, dots and whitespace, and as
     * second that text laid out as (123) 456-7890: '12' gives '(12', '123' gives '(123)', '12345'
     * gives '(123) 45', '1234567890' gives '(123) 456-7890'. Letters are kept, and anything past
     * ten characters follows the last dash.
     */
    public static Pair<String, String> toStandardCellPhoneSearchText(String searchText) {
        // clean first
        String searchField = searchText.replace("(", "").replace(")", "").replace("-", "").replace(".", "");
        final String searchTextNoWhitespace = searchField.replaceAll("\\s", "");
        String reformattedSearchText = searchTextNoWhitespace;

        String cleanedSearchText = searchTextNoWhitespace;

        int len = cleanedSearchText.length();

        if (len < 3) {
            reformattedSearchText = String.format("(%s", cleanedSearchText);
        } else if (len == 3) {
            reformattedSearchText = String.format("(%s)", cleanedSearchText);
        } else if (len > 3 && len <= 6) {
            reformattedSearchText = String.format("(%s) %s", cleanedSearchText.substring(0, 3), cleanedSearchText.substring(3));
        } else {
            reformattedSearchText = String.format("(%s) %s-%s", cleanedSearchText.substring(0, 3), cleanedSearchText.substring(3, 6), cleanedSearchText.substring(6));
        }

        return new Pair<>(cleanedSearchText, reformattedSearchText);
    }

    public static boolean isPatientMatchByPhoneNumber(PatientInterface patient, String searchText) {
        Pair<String, String> queries = PMDUtils.toStandardCellPhoneSearchText(searchText);

        // Matches only when the stored cell phone text begins with the formatted form, ignoring
        // case; a null cell phone doesn't match.
        if (StringUtils.startsWithIgnoreCase(patient.getCellPhone(), queries.second)) {
            return true;
        }

        return false;
    }

    public static boolean isPatientMatchByDoB(PatientInterface patient, String searchText) {
        LocalDate dob = patient.getDob();
        if (dob != null) {
            // Exact match of the date printed in each supported pattern, so a partial date never
            // matches here.
            for (String dateFormat : PATIENT_SEARCH_DOB_FORMATS_SUPPORTED) {
                String formattedDoB = dob.toString(dateFormat);
                if (StringUtils.equals(formattedDoB, searchText)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isPatientMatchByName(PatientInterface patient, String searchText) {
        // Text before the first comma is a last-name prefix and text after it a first-name prefix:
        // 'smi, jo' needs the last name to start with 'smi' and the first and middle name to start
        // with 'jo'. Without a first-name part only the last name is tested, and an empty search
        // matches any non-null last name. The static context must be set.
        String[] queries = StringUtils.split(searchText, ',');
        String lastNameQuery = "";
        String firstNameQuery = "";
        if (queries.length > 0) {
            lastNameQuery = StringUtils.trim(queries[0]);
        }
        if (queries.length > 1) {
            firstNameQuery = StringUtils.trim(queries[1]);
        }

        String lastName = patient.getLastName(context);
        if (firstNameQuery.length() > 0 && StringUtils.startsWithIgnoreCase(lastName, lastNameQuery)) {
            String firstName = patient.getFirstAndMiddleName(context);
            if (StringUtils.startsWithIgnoreCase(firstName, firstNameQuery)) {
                return true;
            }
        } else if (StringUtils.startsWithIgnoreCase(lastName, lastNameQuery)) {
            return true;
        }

        return false;
    }

    /**
     * Tries name, phone, MRN prefix and date of birth in that order; the first hit returns true.
     */
    public static boolean isPatientMatch(PatientInterface patient, String searchText) {
        if (PMDUtils.isPatientMatchByName(patient, searchText)) {
            return true;
        }

        if (PMDUtils.isPatientMatchByPhoneNumber(patient, searchText)) {
            return true;
        }

        if (StringUtils.startsWithIgnoreCase(patient.getMrn(), searchText)) {
            return true;
        }

        if (PMDUtils.isPatientMatchByDoB(patient, searchText)) {
            return true;
        }

        return false;
    }

    /**
     * Patterns shared by the in-memory DOB match and parseDateAsPatientDob; in the parser the
     * first pattern that parses wins, so their order matters.
     */
    public static String[] PATIENT_SEARCH_DOB_FORMATS_SUPPORTED = new String[]{
            "MM-dd-yyyy",
            "M-dd-yyyy",
            "M-d-yyyy",
            "MM-d-yyyy",
            "MM/dd/yyyy",
            "M/dd/yyyy",
            "M/d/yyyy",
            "MM/d/yyyy",
            "MMddyyyy",
            "Mddyyyy",
            "yyyy-MM-dd"
    };

    private static String datePatternWithTimeComponent(String datePattern) {
        // Appends hours, minutes and seconds so the parser can read the times
        // parseDateAsPatientDob adds.
        return String.format("%s HH:mm:ss", datePattern);
    }

    /**
     * Zone for the DOB search parser, so both ends of the day are computed in it rather than in
     * the device zone.
     */
    private static TimeZone CST_TIME_ZONE = TimeZone.getTimeZone("CST");

    /**
     * Supports non-lenient, CST date parsing simple date formats.
     * @param dateFormat
     * @return
     */
    private static SimpleDateFormat inactivePatientDobSearchSimpleDateFormat(String dateFormat) {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe;
        // non-lenient parsing rejects out-of-range fields such as month 13.
        SimpleDateFormat sdf = new SimpleDateFormat(datePatternWithTimeComponent(dateFormat));
        sdf.setLenient(false);
        sdf.setTimeZone(CST_TIME_ZONE);

        return sdf;
    }

    /**
     * @param searchText
     * @return the parsed date (attempted) from the given string as a date for all time on that given date-time.
     */
    public static Pair<Date, Date> parseDateAsPatientDob(String searchText) {
        // Appends the first and last second of the day and tries each pattern in turn; the first
        // that parses returns both instants, and none parsing gives null. With a yyyy pattern a
        // two-digit year parses literally as a year below 100, which isPartialDateSearch uses to
        // spot short years.
        String startOfDay = String.format("%s 00:00:00", searchText);
        for (String dateFormat : PATIENT_SEARCH_DOB_FORMATS_SUPPORTED) {
            SimpleDateFormat sdf = inactivePatientDobSearchSimpleDateFormat(dateFormat);
            try {
                Date startOfDobSearchDay = sdf.parse(startOfDay);
                Date endOfDobSearchDay = sdf.parse(String.format("%s 23:59:59", searchText));
                return new Pair<>(startOfDobSearchDay, endOfDobSearchDay);
            } catch (ParseException ex) {
            }
        }

        return null;
    }

    /**
     * @param cellPhoneSearchText
     * @return true if the search text is all digits but fewer than ten of them.
     */
    public static boolean isPartialCellPhoneSearch(String cellPhoneSearchText) {
        if (StringUtils.isBlank(cellPhoneSearchText)) {
            return false;
        }

        // Works on the stripped text, so '123-45' is tested as '12345'.
        String standardizedCellPhoneSearchText = toStandardCellPhoneSearchText(cellPhoneSearchText).first;

        // If there are symbols or alphabetical characters.
        if (!CharMatcher.inRange('0', '9').matchesAllOf(standardizedCellPhoneSearchText)) {
            return false;
        }

        // Fewer than 10 digits is a partial number.
        if (standardizedCellPhoneSearchText.length() < 10) {
            return true;
        }

        return false;
    }

    /**
     * @param searchText
     * @return true if the search text looks like an incomplete date.
     */
    public static boolean isPartialDateSearch(String searchText) {
        // Text that doesn't parse as a full date counts as partial when, with slashes, dashes and
        // whitespace removed, it is all digits, shorter than 8, and doesn't use both separators:
        // before a dash must come 1 or 2 digits no more than 12, or 4 digits; before a slash, 1 or
        // 2 digits no more than 12; with no separator any short digit run qualifies. So '12/3' is
        // partial and '13/5' is not. Parsed text is handled by the year checks below.
        if(StringUtils.isBlank(searchText)){
            return false;
        }
        String dateSearch = searchText.replace("/", "").replace("-", "");
        final String dateSearchTextNoWhitespace = dateSearch.replaceAll("\\s", "");
        if(StringUtils.isBlank(dateSearchTextNoWhitespace)){
            return false;
        }
        Pair<Date, Date> dobSearch = parseDateAsPatientDob(searchText);
        boolean isNumericSearch = CharMatcher.inRange('0', '9').matchesAllOf(dateSearchTextNoWhitespace);
        int length = dateSearchTextNoWhitespace.length();
        if (dobSearch == null) {
            if(isNumericSearch){
                if((!searchText.contains("-") || !searchText.contains("/")) && length < 8){
                    if(searchText.contains("-")){
                        String firstElement = StringUtils.substringBefore(searchText, "-");
                        int strLength = firstElement.length();
                        if(strLength <= 0 || (strLength > 2 && strLength != 4) || (strLength == 2 && Integer.parseInt(firstElement) > 12)){
                            return false;
                        }
                        return true;
                    }else if(searchText.contains("/")){
                        String firstElement = StringUtils.substringBefore(searchText, "/");
                        int strLength = firstElement.length();
                        if(strLength <= 0 || (strLength > 2) || (strLength == 2 && Integer.parseInt(firstElement) > 12)){
                            return false;
                        }
                        return true;
                    }
                    return true;
                }
            }
        }else{
            Calendar calendar = Calendar.getInstance(Locale.US);
            calendar.setTime(dobSearch.first);
            int year = calendar.get(Calendar.YEAR);
            // A year under 100 comes from a two-digit year parsed literally, so the date is still
            // incomplete.
            if (year < 100) {
                return true;
            } else if (year < 1000) {
                if(searchText.contains("-")){
                    String firstElement = StringUtils.substringBefore(searchText, "-");
                    if(firstElement.length() < 3) {
                        return true;
                    }
                }else if(searchText.contains("/")){
                    String lastElement = StringUtils.substringAfterLast(searchText, "/");
                    if(lastElement.length() < 4) {
                        return true;
                    }
                }else{
                    return true;
                }
            }
        }
        return false;
    }

    public static Bitmap overlayBitmapWithDrawable(Context context,
                                            Bitmap currentBitmap,
                                            @DrawableRes int drawableResource) {
        Drawable myDrawable = ResourcesCompat.getDrawable(context.getResources(), drawableResource, null);
        // Draws onto a mutable ARGB_8888 copy, leaving currentBitmap untouched, with the drawable
        // centred at its intrinsic size: a 100x100 bitmap and a 40x40 drawable give bounds 30,30
        // to 70,70. A drawable larger than the bitmap gets negative offsets and is clipped.
        Bitmap mutableBitmap = currentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        int left = (currentBitmap.getWidth() - myDrawable.getIntrinsicWidth()) / 2;
        int top = (currentBitmap.getHeight() - myDrawable.getIntrinsicHeight()) / 2;
        myDrawable.setBounds(left, top, left + myDrawable.getIntrinsicWidth(), top + myDrawable.getIntrinsicHeight());
        myDrawable.draw(canvas);
        return mutableBitmap;
    }

    public static String toCsv(long[] idArray) {
        // [1, 2, 3] gives '1,2,3'.
        return Joiner.on(',').join(Longs.asList(idArray));
    }

    public static String toQuotedCsv(String[] idArray) {
        // Each element is wrapped in single quotes as it stands, so ['a', 'b'] gives 'a','b'.
        return Joiner.on(',').join(Lists.transform(Lists.newArrayList(idArray), input -> String.format("'%s'", input)));
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return registerReceiver(context, receiver, filter, false);
    }

    //On API 33 you must specify either exported or not exported when creating your broadcast receiver
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        // Android 13 and above get an explicit flag, not exported unless exported is true; older
        // versions use the call without flags. The overload without the flag registers as not
        // exported on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int flag = Context.RECEIVER_NOT_EXPORTED;
            if(exported) {
                flag = Context.RECEIVER_EXPORTED;
            }
            return context.registerReceiver(receiver, filter, flag);
        } else {
            return context.registerReceiver(receiver, filter);
        }
    }

    //On API 33+ the foreground service type is passed along
    public static void startForeground(Service serviceClass, int id, Notification notification, int foregroundServiceType) {
        // foregroundServiceType is passed only on Android 13 and above; older versions use the
        // overload without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            serviceClass.startForeground(id, notification, foregroundServiceType);
        } else {
            serviceClass.startForeground(id, notification);
        }
    }

    /**
     * Asks for the Bluetooth connect permission on Android 12 and above if it isn't granted yet.
     *
     * @param mContext                   the activity in which the permission should be checked.
     * @param requestCode                requestCode for the permission request.
     * @param openSettingsIfPreviouslyDenied Whether to open app settings if the permission request was previously permanently denied.
     * @param fromDialog                 Whether to show a dialog before opening app settings.
     */
    public static void checkAndPromptForBluetoothPermission(AppCompatActivity mContext,
                                                    int requestCode,
                                                    boolean openSettingsIfPreviouslyDenied,
                                                    boolean fromDialog) {
        // The BLUETOOTH_CONNECT runtime permission exists from Android 12; earlier versions and an
        // already granted permission do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // The primer dialog shows when the stored asked flag is false or the system says a
                // rationale is due; otherwise, with openSettingsIfPreviouslyDenied, the user goes
                // to app settings, through an explaining dialog when fromDialog is true or
                // directly when not. With neither, nothing happens.
                boolean previouslyPrompted = PMDUtils.getActivityState(mContext, SHARED_PREF_KEY_BLUETOOTH_PERMISSION_ASKED, false);
                boolean rationaleAppropriate = ActivityCompat.shouldShowRequestPermissionRationale(mContext, Manifest.permission.BLUETOOTH_CONNECT);

                if (!previouslyPrompted || rationaleAppropriate) {
                    new PMDAlertDialog.Builder(mContext)
                            .setTitle(mContext.getResources().getString(R.string.EnablingBluetoothPermission_Dialog_Title))
                            .setMessage(mContext.getResources().getString(R.string.EnablingBluetoothPermission_Dialog_Body_RequestPrimer))
                            .setPositiveButton(R.string.Action_OK, (dialog, which) -> {
                                // The result arrives in the activity's onRequestPermissionsResult
                                // under requestCode.
                                ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, requestCode);
                            })
                            .setNegativeButton(R.string.Action_SkipForNow, null)
                            .show();
                } else if (openSettingsIfPreviouslyDenied) {
                    if(fromDialog) {
                        new PMDAlertDialog.Builder(mContext)
                                .setTitle(mContext.getResources().getString(R.string.EnablingBluetoothPermission_Dialog_Title))
                                .setMessage(mContext.getResources().getString(R.string.EnablingBluetoothPermission_Dialog_Body_AppSettings))
                                .setPositiveButton(R.string.EnablingBluetoothPermission_GotoAppSettings, (dialog, which) -> {
                                    mContext.startActivity(Intents.getAppSettingsIntent(mContext));
                                })
                                .setNegativeButton(R.string.Action_SkipForNow, null)
                                .show();
                    } else {
                        mContext.startActivity(Intents.getAppSettingsIntent(mContext));
                    }
                }
            }
        }
    }

    public static String getFileSizeString(long originalSize) {
        // Binary units: 1024 * 1024 bytes per MB and 1024 MB per GB, two decimals in the default
        // locale. 5,242,880 bytes gives '5.00 MB'; only above 1024 MB is the GB form used, so 1536
        // MB gives '1.50 GB' while exactly 1024 MB stays '1024.00 MB'.
        float fileSizeInMb = originalSize / (float) (1024 * 1024);
        float fileSizeInGb = fileSizeInMb / (float) 1024;

        if (fileSizeInMb > 1024) {
            return String.format("%.2f GB", fileSizeInGb);
        }
        return String.format("%.2f MB", fileSizeInMb);
    }

    public static String keysAsString(Bundle bundle) {
        // Nesting starts at one tab.
        return keysAsString(bundle, 1);
    }

    private static String indents(int numIndents) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < numIndents; i = i + 1) {
            sb.append("\t");
        }

        return sb.toString();
    }

    /**
     * Each key goes on its own line as [key] = [value], indented by depth. An Intent value prints
     * its extras nested one level deeper, then its own toString; a null value prints NULL and a
     * null bundle prints [NULL].
     */
    private static String keysAsString(Bundle bundle, int indentationLevel) {
        StringBuilder sb = new StringBuilder();
        if (bundle != null) {

            sb.append("\n");
            for (String key : bundle.keySet()) {
                sb.append(indents(indentationLevel));
                sb.append("[");
                sb.append(key);
                sb.append("] = [");

                Object value = bundle.get(key);
                if (value != null) {
                    if (value instanceof Intent) {
                        Intent intentValue = (Intent) value;
                        sb.append(keysAsString(intentValue.getExtras(), indentationLevel + 1));
                    }

                    sb.append(value);
                } else {
                    sb.append("NULL");
                }

                sb.append("]");
                sb.append("\n");
            }
        } else {
            sb.append("[NULL]");
        }

        return sb.toString();
    }

    public static boolean isViewVisibleInHorizontalScrollView(View view, HorizontalScrollView scrollView) {
        // getHitRect gives the view's bounds in its parent's coordinates, which match scroll
        // content coordinates when the parent is the scroll view's child laid out from x = 0. Any
        // overlap counts: with scrollX 100 and width 300 the visible range is 100 to 400, so a
        // view from 350 to 450 is visible and one ending at 100 is not.
        int scrollX = scrollView.getScrollX(); // current horizontal scroll position relative to the left
        int scrollWidth = scrollView.getWidth(); // visible width of the scroll view

        // get the left and right position of the target view relative to the scroll view
        Rect viewRect = new Rect();
        view.getHitRect(viewRect);

        // check if the view is within the visible scroll area
        return viewRect.right > scrollX && viewRect.left < scrollX + scrollWidth;
    }

    /**
     * Converts each contact with toMap; toListOfInvitedContacts reverses this through fromMap.
     */
    public static ArrayList<Map<String, String>> toListOfMaps(List<InvitedContact> recentContacts) {
        ArrayList<Map<String, String>> maps = new ArrayList<>();
        for (InvitedContact i : recentContacts ) {
            maps.add(toMap(i));
        }
        return maps;
    }

    public static List<InvitedContact> toListOfInvitedContacts(List<Map<String, String>> recentContacts) {
        List<InvitedContact> list = new ArrayList<>();
        for (Map<String, String> i : recentContacts ) {
            list.add(fromMap(i));
        }
        return list;
    }

    /**
     * Every field is stored as text: type, community id and date of birth in decimal, sex as
     * 'true' or 'false'.
     */
    private static Map<String, String> toMap(InvitedContact contact) {

        Map<String, String> ret = new HashMap<>();
        ret.put("phone", contact.getPhone());
        ret.put("firstName", contact.getFirstName());
        ret.put("lastName", contact.getLastName());
        ret.put("type", Integer.toString(contact.getType()));
        ret.put("communityId", Long.toString(contact.getCommunityId()));
        ret.put("patientSex", Boolean.toString(contact.getSex()));
        ret.put("patientDob", Long.toString(contact.getDob()));

        return ret;

    }

    /**
     * Reads the keys toMap writes; a missing type, communityId or patientDob makes the parse throw
     * NumberFormatException, while a missing patientSex reads as false.
     */
    private static InvitedContact fromMap(Map<String, String> map) {

        return new InvitedContact(
                map.get("phone"),
                map.get("firstName"),
                map.get("lastName"),
                Integer.parseInt(map.get("type")),
                Long.parseLong(map.get("communityId")),
                Boolean.parseBoolean(map.get("patientSex")),
                Long.parseLong(map.get("patientDob"))
        );

    }

    /**
     * Generates a GUID appropriate for using anywhere passwords are involved (using a
     * combination of upper and lowercase characters, unlike a standard GUID).
     */
    public static String generatePasswordGUID() {
        // Two independent random UUIDs, the first upper-cased and the second lower-cased, joined
        // by a dash: 36 + 1 + 36 = 73 characters of hex digits and dashes.
        String upperCaseUuid = UUID.randomUUID().toString().toUpperCase();
        String lowerCaseUuid = UUID.randomUUID().toString().toLowerCase();

        return String.format("%s-%s", upperCaseUuid, lowerCaseUuid);
    }

    /**
     * maxChars limits bytes, not characters: the first min(length, maxChars) bytes are decoded as
     * UTF-8, and a multi-byte character cut at the limit decodes as a replacement character. The
     * flag is true only when bytes were dropped; null input gives a null string and false.
     */
    public static Pair<String, Boolean> toString(byte[] payloadBytes, int maxChars) {
        if (payloadBytes == null) {
            return new Pair<>(null, false);
        }
        int maxSize = Math.min(payloadBytes.length, maxChars);
        String approxContentString = new String(payloadBytes, 0, maxSize, StandardCharsets.UTF_8);
        boolean hadToTruncate = payloadBytes.length > maxChars;

        return new Pair<>(approxContentString, hadToTruncate);
    }

    public interface PasswordSavedSuccessfully {
        //Determines whether or not password was saved successfully
        void onAccept(SavePasswordResult newPasswordResult, boolean saved);
    }

    public interface PasswordStrengthResult {
        //Callback determines password strength for displaying
        void onAccept(SavePasswordResult isValid);
    }

    public static String getDeviceId() {
        // Reads through the static context, so setContext must have run; a null ANDROID_ID becomes
        // an empty string.
        return notNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static String getDeviceHardware() {
        // Manufacturer, model and OS release joined into one line.
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " with Android " + android.os.Build.VERSION.RELEASE;
    }

    /**
     * Only the negative button runs onCancelTask; because the dialog is cancelable, dismissing it
     * with back runs neither callback. yesRunnable must not be null.
     */
    public static void showDeviceOverrideDialog(final Context mContext, final Runnable yesRunnable, final Runnable onCancelTask) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(R.string.dialog_device_override))
                .setCancelable(true)
                .setPositiveButton(mContext.getString(R.string.initial_sync_replace_my_other_smartphone), (dialog, id) -> {
                    yesRunnable.run();
                })
                .setNegativeButton(mContext.getString(R.string.cancel), (dialog, id) -> {
                    dialog.cancel();
                    if (onCancelTask != null) {
                        onCancelTask.run();
                    }
                });

        builder.show();

    }

    /**
     * Compares calendar dates only, with currentTime's date as today: messages at 00:05 and at
     * 23:59 on the day before both count, whatever the time now. Both values should be in the same
     * zone.
     */
    public static boolean isYesterday(LocalDateTime messageTime, LocalDateTime currentTime) {

        // Get LocalDate for messageTime and currentTime (ignore time)
        LocalDate messageDate = messageTime.toLocalDate();
        LocalDate currentDate = currentTime.toLocalDate();

        // Calculate yesterday's date from currentTime
        LocalDate yesterdayDate = currentDate.minusDays(1);

        // Compare if messageDate is yesterday
        return messageDate.equals(yesterdayDate);

    }

    public static void throwRandomException(String text) {
    }

}
