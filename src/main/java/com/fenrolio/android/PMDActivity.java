/*
 * Base activity that wires each app screen into sync status, login state, call handling and a
 * shared search bar. On create it registers two broadcast receivers: one turns login-timeout
 * broadcasts into onLogout, the other turns sync-stopped, sync-error and more-to-sync broadcasts
 * into PMDScreen callbacks. Both are unregistered in onDestroy. While a screen is resumed, one
 * static Timer drives foreground auto-sync, and a static token counter shared by all instances
 * lets only the latest resume install it and lets any pause cancel it. Much of the sync-error bar,
 * upgrade and search logic lives in static helpers that take a Context, PMDScreen or Activity
 * instead of using this instance.
 */
package com.fenrolio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrolio.android.async.CaptivePortalCheckTask;
import com.fenrolio.android.async.SavePreferenceTask;
import com.fenrolio.android.common.LoginUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.observable.Subscription;
import com.fenrolio.android.common.observable.SubscriptionSet;
import com.fenrolio.android.data.LoginInfo;
import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.database.DatabaseAdapter;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.LoginInfoTableHelper;
import com.fenrolio.android.database.LoginTimedOutBroadcastIntentHelper;
import com.fenrolio.android.singletons.IncomingCallManager;
import com.fenrolio.android.singletons.OngoingCallManager;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.AutoSyncService;
import com.fenrolio.android.sync.DownloadQueueManager;
import com.fenrolio.android.sync.SyncActions;
import com.fenrolio.android.sync.SyncResetException;
import com.fenrolio.android.sync.UploadQueueManager;
import com.fenrolio.android.sync.broadcasts.MoreToSyncBroadcastIntentHelper;
import com.fenrolio.android.sync.broadcasts.SyncBroadcastUtils;
import com.fenrolio.android.sync.broadcasts.SyncErrorBroadcastIntentHelper;
import com.fenrolio.android.sync.broadcasts.SyncStoppedBroadcastIntentHelper;
import com.fenrolio.android.util.Threading;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Abstract base for screens: it is both the PMDScreen that the static helpers and receivers call
 * back into and the handler the incoming-call manager notifies while the screen is started.
 */
public abstract class PMDActivity extends AppCompatActivity implements PMDScreen, IncomingCallManager.IncomingCallHandler {

    /**
     * Dialog id passed to showDialog when a more-to-sync broadcast marks an upgrade as mandatory.
     */
    public static final int DIALOG_MANDATORY_UPGRADE = 997;
    private static final String LOG_TAG = "PMDActivity";

    /**
     * Lock for foregroundToken and syncTimer, which resume work on the database thread and pause
     * on the main thread both read and write.
     */
    private static final Object foregroundBackgroundMutex = new Object();
    /**
     * Held while the sync_error view's text, visibility and tap handler change, so showing and
     * hiding the bar cannot interleave.
     */
    private static final Object setSyncError = new Object();
    /**
     * One timer for the whole process: each resume cancels the previous timer before creating its
     * own, so at most one foreground auto-sync timer runs.
     */
    private static Timer syncTimer;
    /**
     * Set by the slide animations' start runnables and cleared by their end runnables;
     * toggleSearchBar ignores taps while it is true, in every activity because it is static.
     */
    private static boolean isAnimatingSearchBar;
    /**
     * Caches a true result from the database; once it is true this class never clears it, so later
     * resumes skip the query.
     */
    private static boolean isInitialSyncCompleted;
    /**
     * Incremented on every resume and pause. A resume remembers its value and installs its timer
     * only if no other resume or pause has changed it since; for example, a resume takes 5, a
     * pause makes it 6, and the resume's background work then sees 5 != 6 and does nothing.
     */
    private static int foregroundToken;
    /**
     * Dropped-call prompt currently shown, or null; onStart and onStop dismiss and clear it so at
     * most one exists.
     */
    private AlertDialog droppedCallDialog;
    private BroadcastReceiver logoutReceiver;
    private BroadcastReceiver syncProgressReceiver;
    /**
     * Last upgrade URL reported by a more-to-sync broadcast; it may be null.
     */
    private String upgradeUrl;

    /**
     * Subscriptions bound to this activity's lifetime; all of them are unsubscribed in onDestroy.
     */
    private SubscriptionSet creationSubscriptions = new SubscriptionSet();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Analytics records the creation before super.onCreate runs.
        Singletons.getAnalyticsManager().logScreenCreate(getScreenName());

        super.onCreate(savedInstanceState);

        // Each receiver registered here is paired with the unregisterReceiver call in onDestroy;
        // the fields keep the instances needed for that.
        logoutReceiver = createAndRegisterLogoutReceiver(this, this);
        syncProgressReceiver = createAndRegisterSyncProgressReceiver(this, this);

        // Uses the application context for the database query, so the check does not hold this
        // activity's context.
        checkInBackgroundIfOfflineAndShowErrorBarIfSo(getApplicationContext(), this);


        // The queues are also checked on new intents and on every resume.
        checkWorkerQueues();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkWorkerQueues();

    }

    /**
     * Reads the sync status on a background thread and, only if the last incremental sync failed,
     * shows the error bar on the main thread with wasCheckedOnAppBoot true. Before the initial
     * sync has finished it reports success, so no bar appears.
     */
    static final void checkInBackgroundIfOfflineAndShowErrorBarIfSo(final Context context, final PMDScreen screen) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected final Boolean doInBackground(Void... nothing) {
                if (!wasInitialSyncAlreadyCompleted(context)) {
                    return true;
                }

                // The Boolean result is unboxed by the negation in onPostExecute.
                return DatabaseHelper.get().getSyncStatus().wasLastIncrementalSyncSuccessful(context);
            }

            @Override
            protected final void onPostExecute(final Boolean wasSuccessful) {
                if (!wasSuccessful) {
                    doShowSyncErrorBarWithOptionalMessage(context, null, screen, true);
                }
            }
        }.execute();
    }
    public static final boolean wasInitialSyncAlreadyCompleted(Context context) {
        return DatabaseHelper.get().getSyncStatus().isInitialSyncCompleted(context);
    }
    @Override
    protected void onDestroy() {
        // Receivers are removed before super.onDestroy, matching their registration in onCreate.
        unregisterReceiver(logoutReceiver);
        unregisterReceiver(syncProgressReceiver);

        // Ends every subscription added through addCreationSubscription.
        creationSubscriptions.unsubscribe();

        super.onDestroy();
    }
    @Override
    public final void setContentView(final int layoutResId) {
        // The hook runs after the content is set, so the views it looks up exist.
        super.setContentView(layoutResId);
        setRedBackgroundOnViewsIfTest();
    }
    @Override
    public final void setContentView(final View view) {
        super.setContentView(view);
        setRedBackgroundOnViewsIfTest();
    }
    final void setRedBackgroundOnViewsIfTest() {
    }
    protected View[] getViewsToSetRedIfTest() {
        return null;
    }

    /**
     * Controls whether startActivityForResult stores a recent-activity mark; subclasses return
     * false to opt out.
     */
    protected boolean shouldApplyRecentActivity() {
        return true;
    }
    /**
     * Gates both the dropped-call prompt in onStart and the incoming-call redirect in onResume.
     */
    protected boolean shouldCheckCallRedirections() {
        return true;
    }

    /**
     * Name sent to analytics on create and resume; it defaults to the concrete subclass's simple
     * name.
     */
    protected String getScreenName() {
        return getClass().getSimpleName();
    }
    /**
     * Builds and registers a receiver that logs the screen out when a login-timeout broadcast
     * arrives, passing the password-changed flag and false for onClickedLogoutButton. It returns
     * the receiver so the caller can unregister it.
     */
    static final BroadcastReceiver createAndRegisterLogoutReceiver(final Context context, final PMDScreen screen) {
        final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

            @Override
            public final void onReceive(Context receiverContext, final Intent intent) {
                // Any intent that is not a login-timeout broadcast is dropped before it is parsed.
                if (!LoginInfoTableHelper.isLoginTimedOutBroadcast(intent)) {
                    return;
                }

                final LoginTimedOutBroadcastIntentHelper helper = LoginInfoTableHelper.parseLoginTimedOutBroadcast(intent);
                Singletons.getLogger().debug(LOG_TAG, "Logout receiver fired - logging out");
                screen.onLogout(helper.getIsPasswordChanged(), false);
            }

        };

        PMDUtils.registerReceiver(context, logoutReceiver, LoginInfoTableHelper.getLoginTimedOutIntentFilter());
        return logoutReceiver;
    }
    /**
     * Builds and registers one receiver for the three sync broadcasts: sync stopped reports
     * changed data types, sync error goes to handleSyncError, and more to sync counts as success
     * and forwards upgrade details. It returns the receiver so the caller can unregister it.
     */
    static final BroadcastReceiver createAndRegisterSyncProgressReceiver(final Context context, final PMDScreen screen) {
        final BroadcastReceiver syncProgressReceiver = new BroadcastReceiver() {

            @Override
            public final void onReceive(final Context receiverContext, final Intent broadcastIntent) {
                if (SyncBroadcastUtils.isSyncStoppedIntent(broadcastIntent)) {
                    SyncStoppedBroadcastIntentHelper syncStoppedBroadcast = SyncBroadcastUtils.parseSyncStoppedBroadcast(broadcastIntent);
                    final boolean wasSuccessful = syncStoppedBroadcast.getWasSuccessful();

                    // Only a successful stop hides the error bar, but the screen is told about the
                    // data types either way, with the success flag.
                    if (wasSuccessful) {
                        screen.onSyncSuccess();
                    }

                    // Update the current screen based on what the broadcast
                    // told us
                    HashSet<Integer> dataTypesList = syncStoppedBroadcast.getDataTypesList();
                    List<Integer> dataTypesSynced;

                    // A null set becomes an empty list, so handleDownloadedChangesToDatatype never
                    // receives null.
                    if (dataTypesList != null) {
                        dataTypesSynced = new ArrayList<Integer>(dataTypesList);
                    } else {
                        dataTypesSynced = new LinkedList<Integer>();
                    }

                    screen.handleDownloadedChangesToDatatype(dataTypesSynced, wasSuccessful);
                } else if (SyncBroadcastUtils.isSyncErrorIntent(broadcastIntent)) {
                    final SyncErrorBroadcastIntentHelper syncErrorBroadcast = SyncBroadcastUtils.parseSyncErrorBroadcast(broadcastIntent);
                    screen.handleSyncError(receiverContext, syncErrorBroadcast);
                } else if (SyncBroadcastUtils.isMoreToSyncIntent(broadcastIntent)) {
                    // A more-to-sync broadcast means the last batch succeeded, so the error bar is
                    // hidden before the upgrade details are handled.
                    screen.onSyncSuccess();

                    final MoreToSyncBroadcastIntentHelper moreToSyncBroadcast = SyncBroadcastUtils.parseMoreToSyncBroadcast(broadcastIntent);
                    final String upgradeUrl = moreToSyncBroadcast.getUpgradeUrl();
                    final boolean isUpgradeMandatory = moreToSyncBroadcast.getIsUpgradeMandatory();
                    final String upgradeName = moreToSyncBroadcast.getUpgradeName();
                    screen.hideShowUpgradeWarning(screen, upgradeUrl, isUpgradeMandatory, upgradeName);
                } else {
                    // Ignoring any other events
                }
            }

        };

        // The filter has exactly the three actions the receiver branches on, so the final else
        // branch only catches other intents.
        IntentFilter filter = new IntentFilter();
        SyncBroadcastUtils.addMoreToSyncToFilter(filter);
        SyncBroadcastUtils.addSyncStoppedToFilter(filter);
        SyncBroadcastUtils.addSyncErrorToFilter(filter);

        PMDUtils.registerReceiver(context, syncProgressReceiver, filter);

        return syncProgressReceiver;
    }
    @Override
    public void onSyncSuccess() {
        doOnSyncSuccess(this);
    }
    /**
     * Hides the sync error bar if the screen's layout has one; screens without a sync_error view
     * are left as they are.
     */
    static final void doOnSyncSuccess(final PMDScreen screen) {
        TextView tv = (TextView)screen.getActivity().findViewById(R.id.sync_error);

        if (tv != null) {
            synchronized (setSyncError) {
                tv.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void hideShowUpgradeWarning(final PMDScreen screen, final String upgradeUrl, final boolean isUpgradeMandatory, final String upgradeName) {
        doOnAvailablePMDUpgrade(screen, upgradeUrl, isUpgradeMandatory, upgradeName);
    }
    /**
     * Always stores the URL, even null, so a later broadcast without an upgrade clears it; only a
     * mandatory upgrade opens the dialog.
     */
    static final void doOnAvailablePMDUpgrade(final PMDScreen screen, final String upgradeUrl, final boolean isUpgradeMandatory,
                                                      final String upgradeName) {
        screen.setUpgradeUrl(upgradeUrl);

        if (isUpgradeMandatory) {
            screen.showDialog(DIALOG_MANDATORY_UPGRADE);
        }
    }
    /**
     * Chooses one response per error: a device-id mismatch goes to goToInitialSyncScreen, which in
     * this class calls onLogout(false, true); a password mismatch logs out with the password
     * prompt; any other error shows the bar.
     */
    @Override
    public void handleSyncError(final Context context, final SyncErrorBroadcastIntentHelper syncErrorBroadcast) {
        if (syncErrorBroadcast.getIsBecauseOfDeviceIdMismatch()) {
            goToInitialSyncScreen("Initial sync was restarted unnecessarily, device mismatch.", wasInitialSyncAlreadyCompleted(context), true);
        } else if (syncErrorBroadcast.getIsBecauseOfPasswordMismatch()) {
            Singletons.getLogger().info(LOG_TAG, "Logging out due to sync error indicating a password mismatch");
            onLogout(true, false);
        } else {
            // A null message makes the bar fall back to the network-state default text plus the
            // time since the last successful sync.
            final String errorDisplayMessage = syncErrorBroadcast.getDisplayError() ? syncErrorBroadcast.getErrorMessage() : null;
            showSyncErrorBarWithOptionalMessage(context, errorDisplayMessage, this);
        }
    }
    @Override
    public final void showSyncErrorBarWithOptionalMessage(final Context context, final String errorDisplayMessage, final PMDScreen screen) {
        doShowSyncErrorBarWithOptionalMessage(context, errorDisplayMessage, screen, false);
    }

    /**
     * Computes the time since the last successful sync on a background thread, then fills and
     * shows the sync_error view on the main thread. A blank errorDisplayMessage selects the
     * default network-state message.
     */
    public static final void doShowSyncErrorBarWithOptionalMessage(final Context context, final String errorDisplayMessage, final PMDScreen screen, final boolean wasCheckedOnAppBoot) {
        new AsyncTask<Void, Void, Period>() {
            @Override
            protected final Period doInBackground(Void... nothing) {
                long lastSyncedMilli = DatabaseHelper.get().getSyncStatus().getLastSuccessfulSyncEndTime(context);

                // Math.max keeps the end from falling before the start, which Joda's Interval
                // rejects; if the stored time is later than now, the period is zero.
                return new Interval(lastSyncedMilli, Math.max(lastSyncedMilli, System.currentTimeMillis())).toPeriod();
            }

            @Override
            protected final void onPostExecute(final Period intervalPeriod) {
                TextView tv = (TextView)screen.getActivity().findViewById(R.id.sync_error);

                if (tv != null) {
                    synchronized (setSyncError) {
                        boolean showingWifiError = false;

                        if (StringUtils.isBlank(errorDisplayMessage)) {
                            // wasCheckedOnAppBoot is passed through so the choice of default
                            // message can depend on whether the check came from onCreate.
                            int defaultErrorMessage = PMDUtils.getSpecificErrorMessageBasedOnNetworkState(screen.getActivity(), wasCheckedOnAppBoot);
                            StringBuilder message = new StringBuilder();
                            message.append(context.getString(defaultErrorMessage));

                            // Days, hours and minutes, each followed by a suffix and a space. For
                            // example, 1 day 3 hours 5 minutes prints "1d 3h 5m ", and the trim
                            // below makes the appended text " (1d 3h 5m)"; seconds are not
                            // printed.
                            PeriodFormatter periodFormatter = new PeriodFormatterBuilder().appendDays()
                                    .appendSuffix("d ").appendHours().appendSuffix("h ").appendMinutes().appendSuffix("m ")
                                    .toFormatter();
                            String interval = periodFormatter.print(intervalPeriod);

                            // A blank formatted period adds no empty parentheses.
                            if (!StringUtils.isBlank(interval)) {
                                message.append(" (");
                                message.append(interval.trim());
                                message.append(')');
                            }

                            tv.setText(message);
                            // Only the default wifi message makes the bar tappable; a custom
                            // message never does.
                            showingWifiError = defaultErrorMessage == R.string.sync_error_wifi;
                        } else {
                            tv.setText(errorDisplayMessage);
                        }

                        // if wifi, we want to show help on tap
                        setSyncErrorOnTapHandlers(context, screen, tv, showingWifiError);

                        tv.setVisibility(View.VISIBLE);

                        // refresh the dns discovery state in the background
                        Threading.runBackgroundWork(() -> Singletons.getPmdDnsDiscovery().refreshInitialDnsSucceeded());
                    }
                }
            }

        }.execute();
    }

    /**
     * For the wifi message, runs a captive-portal check and then makes the bar open the wifi help
     * screen with the result, first swapping in the not-signed-in text when a portal is found.
     * Otherwise it removes any earlier tap handler, so a bar reused for a non-wifi error does not
     * keep a stale listener.
     */
    protected static void setSyncErrorOnTapHandlers(final Context context, final PMDScreen screen, final TextView syncErrorDisplay, boolean isWifi) {
        if (isWifi) {
            new CaptivePortalCheckTask() {
                @Override
                protected void taskExecuted(Boolean isCaptivePortal) {

                    // The Boolean result is unboxed here and again when the help screen intent is
                    // built.
                    if (isCaptivePortal) {
                        syncErrorDisplay.setText(context.getString(R.string.sync_error_not_signed_in_wifi));
                    }

                    syncErrorDisplay.setClickable(true);
                    syncErrorDisplay.setOnClickListener(view -> {
                        WifiHelpScreen.newIntent(view.getContext(), isCaptivePortal).startActivity(view.getContext());
                    });
                }
            }.execute();

        } else {
            syncErrorDisplay.setClickable(false);
            syncErrorDisplay.setOnClickListener(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Any leftover prompt is closed before a new one may be created, so two prompts never
        // stack.
        if (droppedCallDialog != null) {
            Singletons.getLogger().info(LOG_TAG, "Detected an existing dropped call dialog - dismissing");
            droppedCallDialog.dismiss();
            droppedCallDialog = null;
        }

        if (shouldCheckCallRedirections()) {
            final OngoingCallManager.RestorableCall restorableCall = Singletons.getOngoingCallManager().getRestorableCall(this);

            // Null means there is no call to restore, and no prompt is shown.
            if (restorableCall != null) {
                Singletons.getLogger().info(LOG_TAG, "Detected a call to be restored - prompting the user");

                // Not cancelable, so the prompt closes only through Rejoin, which restores the
                // call into this activity, or Cancel, which declines it.
                droppedCallDialog =
                        new AlertDialog.Builder(this).setTitle(R.string.Calling_DroppedMeeting_Title)
                                .setMessage(R.string.Calling_DroppedMeeting_Message)
                                .setPositiveButton(R.string.Calling_Action_Rejoin, (dialog, which) -> restorableCall.restore(PMDActivity.this))
                                .setNegativeButton(R.string.Action_Cancel, (dialog, which) -> restorableCall.decline()).setCancelable(false)
                                .create();

                droppedCallDialog.show();
            }
        }
    }

    @Override
    protected void onResume() {
        // Analytics records the resume before super.onResume runs.
        Singletons.getAnalyticsManager().logScreenResume(getScreenName());
        super.onResume();

        // Schedules foreground auto-sync for as long as this screen is resumed; onPause cancels
        // it.
        fireActivityResumed(this.getApplicationContext());

        if (shouldCheckCallRedirections()) {
            Singletons.getIncomingCallManager().checkRedirectToIncomingCallScreen(this);
        }

        // Registered on every resume and cleared in onStop, so incoming calls reach whichever
        // screen is currently started.
        Singletons.getIncomingCallManager().setIncomingCallHandler(this);
        // Queues are rechecked on each resume as well as on create and new intents.
        checkWorkerQueues();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Bumps the shared token and cancels the timer, which also voids any resume work still
        // running on the database thread.
        fireActivityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clears this activity as the handler registered in onResume.
        Singletons.getIncomingCallManager().clearIncomingCallHandler(this);

        if (droppedCallDialog != null) {
            Singletons.getLogger().info(LOG_TAG, "Dismissing a dropped call dialog in onStop()");
            droppedCallDialog.dismiss();
            droppedCallDialog = null;
        }
    }

    /**
     * In this class the reason is only logged and isInitialSyncComplete is not used; the screen
     * logs out with wasUnexpected passed through.
     */
    @Override
    public void goToInitialSyncScreen(String reason, boolean isInitialSyncComplete, boolean wasUnexpected) {
        Singletons.getLogger().info(LOG_TAG, "goToInitialSyncScreen is calling logout: " + reason);
        onLogout(false, wasUnexpected);
    }
    /**
     * Logs the reset, as an error with a SyncResetException when unexpected and at info level
     * otherwise, then wipes the database on the database thread and opens the phone-number screen
     * on the UI thread.
     */
    public void goToInitialSyncScreenImmediately(String reason, boolean wasUnexpected) {
        // The reason is expanded with profile and user-info counts and the table list, which reads
        // the database on the calling thread.
        reason = getSyncResetMessage(reason);
        if (wasUnexpected) {
            PMDUtils.logError(new SyncResetException(reason), reason);
        } else {
            Singletons.getLogger().info(LOG_TAG, "Going to initial sync screen, logDesync=false, reason=" + reason);
        }

        Threading.runDatabaseWork(this::onGoToInitialSync);
        Threading.runOnUiThread(this::doGoToInitialSync);
    }
    /**
     * Drops and recreates every table and marks the initial sync as not complete; subclasses that
     * override this should keep both steps.
     */
    protected void onGoToInitialSync() {
        DatabaseAdapter.get(getApplicationContext()).dropAndRecreateAllTables();
        DatabaseHelper.get().getSyncStatus().setInitialSyncNotComplete(getApplicationContext());
    }
    /**
     * finish() removes this screen, so Back does not return to it from the phone-number screen.
     */
    protected void doGoToInitialSync() {
        InitialSyncEnterPhoneNumberScreen.newIntent(getScreen()).startActivity(getScreen());
        finish();
    }
    protected void goToSyncingScreen() {
        InitialSyncScreen.newIntent(this).startActivity(this);
    }
    /**
     * Sends the user where their login state requires: logout for password states, a sync reset
     * when no initial sync exists, or the syncing screen while one is running. It returns the
     * state so callers can check it.
     */
    protected LoginUtils.LoginState enforceLoggedIn() {
        final LoginUtils.LoginState loginState = LoginUtils.getLoginState(this);

        switch (loginState) {
            case REENTER_PASSWORD:
            case PASSWORD_CHANGED:
                // PASSWORD_CHANGED logs out with the password-changed prompt; REENTER_PASSWORD
                // logs out without it.
                onLogout(loginState == LoginUtils.LoginState.PASSWORD_CHANGED, false);
                break;
            case NONE:
                goToInitialSyncScreenImmediately("Activity detected no initial sync", false);
                break;
            case INITIAL_SYNCING:
                Singletons.getLogger().info(LOG_TAG, "Initial sync in progress, reverting to sync screen");
                goToSyncingScreen();
                break;
            // Any other state, such as a normal logged-in state, needs no navigation.
            default:
                break;
        }

        return loginState;
    }
    protected String getSyncResetMessage(String baseMessage) {
        // For example, with base "X" this gives "Resetting sync: X [<profile counts>, <user-info
        // counts>, Tables:a,b]".
        return "Resetting sync: " + baseMessage + " [" + DatabaseHelper.get().getProfiles().getCountDebugString() + ", " + DatabaseHelper.get().getUserInfo().getCountDebugString() + ", " + getTablesString() + "]";
    }
    /**
     * Lists the SQLite table names from sqlite_master as "Tables:a,b,c"; any exception yields
     * "Tables:Failed", so the reset message can always be built.
     */
    private String getTablesString() {
        try {
            Cursor c = DatabaseAdapter.get(this).getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

            List<String> tables = new LinkedList<String>();

            // An empty result skips the loop and gives "Tables:".
            if (c.moveToFirst()) {
                int nameIndex = c.getColumnIndex("name");

                while (!c.isAfterLast()) {
                    tables.add(c.getString(nameIndex));

                    c.moveToNext();
                }
            }

            // A failure to close is ignored, so the names already read are still returned.
            try {
                c.close();
            } catch (Exception ignored) {
            }

            return "Tables:" + TextUtils.join(",", tables);
        } catch (Exception e) {
            return "Tables:Failed";
        }
    }

    /**
     * Asks the upload and download queue managers to check their queues using the application
     * context.
     */
    private void checkWorkerQueues() {
        UploadQueueManager.getInstance().checkQueue(getApplicationContext());
        DownloadQueueManager.getInstance().checkQueue(getApplicationContext());
    }

    @Override
    public void onLogout(boolean promptOnPasswordChange, boolean onClickedLogoutButton) {
        // The base logout only finishes this screen; the two flags are for subclasses that
        // override it.
        finish();
    }

    /**
     * Add custom logic to startActivityForResult.
     *
     * @param intent the intent to start a new activity
     * @param requestCode the request code
     */
    @Override
    public final void startActivityForResult(final Intent intent, final int requestCode) {
        // The recent-activity mark is stored after the launch request is made.
        super.startActivityForResult(intent, requestCode);

        if (shouldApplyRecentActivity()) {
            setRecentActivity(getApplicationContext());
        }
    }
    protected void syncNow() {
        // Asks SyncActions to sync now, with this activity as the context.
        SyncActions.syncNow(this);
    }

    // Search //////////////////////////////////////////////////////////////////
    protected final void toggleSearch() {
        // Opens or closes this activity's search bar.
        toggleSearchBar(this);
    }
    public void onBackPressed() {
        // Back first closes a visible search bar; only when none is showing does it do the normal
        // back action.
        final View searchBar = getSearchBar(this);

        if (searchBar != null && searchBar.getVisibility() == View.VISIBLE) {
            toggleSearch();
        } else {
            super.onBackPressed();
        }
    }
    final public void setUpgradeUrl(String url) {
        // Called by doOnAvailablePMDUpgrade with the URL from a more-to-sync broadcast.
        this.upgradeUrl = url;
    }
    final protected String getUpgradeUrl() {
        return upgradeUrl;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Statics /////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    static final void setRecentActivity(final Context context) {
        // The write runs on a background task and nothing waits for it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected final Void doInBackground(Void... nothing) {
                DatabaseHelper.get().getLoginInfo().setRecentActivity(context);
                return null;
            }

        }.execute();
    }
    /**
     * Returns null when the layout has no searchbar_textview.
     */
    protected static final EditText getSearchBar(final Activity activity) {
        return (EditText) activity.findViewById(R.id.searchbar_textview);
    }
    /**
     * Slides the search bar in, focused and with the keyboard shown, or clears and hides it if it
     * is visible. Calls made while an animation runs are ignored.
     */
    static final void toggleSearchBar(final Activity screen) {
        if (isAnimatingSearchBar) {
            return;
        }

        final EditText searchBar = getSearchBar(screen);

        // A missing bar is logged and nothing else happens.
        if (searchBar == null) {
            PMDUtils.logComment("Could not find search bar?!");
            return;
        }

        if (searchBar.getVisibility() == View.VISIBLE) {
            clearTextFilterAndHideSearchBar(searchBar, screen);
        } else {
            final Context context = screen.getApplicationContext();

            // The first runnable runs as the slide starts: it sets the animation lock, makes the
            // bar visible and raises the keyboard. The second clears the lock when the slide ends.
            PMDUtils.slideInFromTop(context, searchBar, new Runnable() {

                @Override
                public final void run() {
                    isAnimatingSearchBar = true;

                    searchBar.setVisibility(View.VISIBLE);
                    searchBar.requestFocus();

                    InputMethodManager imm = (InputMethodManager) screen.getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchBar, 0);
                }

            }, new Runnable() {

                @Override
                public final void run() {
                    isAnimatingSearchBar = false;
                }
            });
        }
    }
    protected final void setTextFilter(final String filter) {
        setTextFilter(filter, this);
    }
    public static final void setTextFilter(final String filter, final Activity activity) {
        // Does nothing on screens without a search bar.
        final EditText searchText = getSearchBar(activity);

        if (searchText != null) {
            searchText.setText(filter);
        }
    }
    public final String getTextFilter() {
        return getTextFilter(this);
    }
    /**
     * Never returns null: a missing bar or missing text both give "".
     */
    public static final String getTextFilter(final Activity activity) {
        final EditText searchText = getSearchBar(activity);

        if (searchText == null) {
            return "";
        } else {
            Editable filter = searchText.getText();
            return filter != null ? filter.toString() : "";
        }
    }
    /**
     * Clears the text only when it is not blank, then hides the bar; a null bar is ignored.
     */
    protected final static void clearTextFilterAndHideSearchBar(final EditText searchBar, final Activity activity) {
        if (searchBar != null) {
            // Clear the text and hide the search bar
            if (!StringUtils.isBlank(searchBar.getText().toString())) {
                searchBar.setText("");
            }

            hideSearchBarAndShowTitleBar(searchBar, activity);
        }
    }
    protected final static void hideSearchBarAndShowTitleBar(final View searchBar, final Activity activity) {
        final Context context = activity.getApplicationContext();

        // Animate the search bar off screen, THEN change the visibility
        // status
        PMDUtils.slideOutFromBottom(context, searchBar, new Runnable() {

            @Override
            public final void run() {
                // Set up animation lock
                isAnimatingSearchBar = true;
            }
        }, new Runnable() {

            @Override
            public final void run() {
                isAnimatingSearchBar = false;
                // Hide the keyboard
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
            }
        });
    }
    /**
     * Takes a token and, on the database thread, schedules the auto-sync timer so the first tick
     * comes one foreground polling interval after the most recent sync start. No timer is created
     * before the initial sync has completed.
     */
    static final void fireActivityResumed(final Context context) {
        final int resumeToken;
        synchronized (foregroundBackgroundMutex) {
            // The token is taken under the lock so it can be compared with later resumes and
            // pauses.
            resumeToken = ++foregroundToken;
        }
        Threading.runDatabaseWork(() -> {
            if (!isInitialSyncCompleted) {
                isInitialSyncCompleted = DatabaseHelper.get().getSyncStatus().isInitialSyncCompleted(context);

                if (!isInitialSyncCompleted) {
                    PMDUtils.logComment("Not creating autosync timer for Activity because the user has not completed an initial sync.");
                    return;
                }
            }

            // Worked example: with a 300000 ms period, a last sync start at 1000000 and now at
            // 1200000, nextSync is 1300000 and the delay is 100000 ms. An overdue sync gives a
            // delay of 0, so the first tick runs at once.
            final long timerPeriod = AutoSyncService.getForegroundPollingIntervalMillis(context);
            final long nextSync = DatabaseHelper.get().getSyncStatus().getMostRecentSyncStartTime(context) + timerPeriod;
            final long timerDelay = Math.max(0, nextSync - System.currentTimeMillis());

            synchronized (foregroundBackgroundMutex) {
                // Another resume or a pause happened while this work ran, so this resume's timer
                // is no longer wanted.
                if (resumeToken != foregroundToken) {
                    return;
                }

                if (syncTimer != null) {
                    // The old timer is cancelled before it is replaced, so two timers never fire
                    // together.
                    syncTimer.cancel();
                }

                syncTimer = new Timer();
                syncTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // Each tick first flags a needed login, then schedules a sync.
                        checkIfNeedsToLogin(context);
                        SyncActions.scheduleSync(context);
                    }
                }, timerDelay, timerPeriod);
            }

        });
    }
    /**
     * Marks that the user must log in when there is no login row or the stored info says so. The
     * password-change flag is passed only when info exists.
     */
    protected static final void checkIfNeedsToLogin(Context context) {
        LoginInfo info = DatabaseHelper.get().getLoginInfo().getLoginInfo(context);

        if (info == null || info.needsToLogin()) {
            PMDUtils.logComment("Discovered during autosync timer that the user needs to log in, so setting NeedsToLogin to true.");

            DatabaseHelper.get().getLoginInfo().setNeedsToLogin(true, context, info != null && info.isPasswordChange(), true);
        }
    }
    static final void fireActivityPaused() {
        synchronized (foregroundBackgroundMutex) {
            // The increment makes any resume work still pending skip its timer.
            foregroundToken++;
            if (syncTimer != null) {
                syncTimer.cancel();
                syncTimer = null;
            }
        }
    }
    /**
     * Views missing from the layout are ignored here and in showView.
     */
    protected void hideView(int viewId) {
        final View view = findViewById(viewId);

        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
    protected void showView(int viewId) {
        final View view = findViewById(viewId);

        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    protected void openMessageScreen(final String conversationId, final Long messageId, boolean fromPatient) {
        // Reorders the arguments for the full overload and passes no message to highlight.
        openMessageScreen(conversationId, fromPatient, messageId, null);
    }

    protected void openMessageScreen(final String conversationId, boolean fromPatient, final Long messageId, Long messageIdToHighlight) {
        // A null or empty conversation id opens nothing.
        if (StringUtils.isNotEmpty(conversationId)) {
            openMessageScreen(MessageScreen.newIntent(this, conversationId, messageId, false)
                    .withFromPatientScreen(fromPatient)
                    .withMessageIdToHighlight(messageIdToHighlight));
        }
    }

    protected void openComposeSingleMessageScreen(PMDMessage message) {
        ComposeSingleMessageScreen.newIntent(this, message).startActivity(this);
    }

    /**
     * Opens the conversation, marks its messages read in the background, and removes its
     * notification. Unless it was opened from the patient screen, it also saves the conversation
     * as the restore target and clears the after-login restore target.
     */
    protected void openMessageScreen(MessageScreenIntentHelper helper) {
        final String conversationId = helper.getConvoId();

        if (StringUtils.isNotEmpty(conversationId)) {
            helper.startActivity(this);

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // A failure is logged and does not stop the screen from opening.
                        DatabaseHelper.get().getMessages().markAllMessagesInConversationAsRead(conversationId, getApplicationContext());
                    } catch (IOException error) {
                        PMDUtils.logError(error, "Could not mark all messages as read in conversation " + conversationId + " while opening MessageScreen.");
                    }
                    return null;
                }
            }.execute();

            if (!helper.getFromPatientScreen()) {
                // Both preference writes run as background tasks with no completion work.
                new SavePreferenceTask(getApplicationContext(), "restoreToConvoId", conversationId) {
                    @Override
                    protected void taskExecuted() {
                    }
                }.execute();

                new SavePreferenceTask(getApplicationContext(), "afterLoginRestoreToConvoId", "") {
                    @Override
                    protected void taskExecuted() {
                    }
                }.execute();

            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // The notification is looked up by the conversation id as its tag and 0 as its id.
                notificationManager.cancel(conversationId, 0);
            }
        }
    }

    protected final void saveMessageDeleteInDatabaseAndSync(String conversationId, String moveToFolderName) {
        // The delete or archive work is done by a task from ConversationsFragment.
        ConversationsFragment.newConversationDeleteArchiveTask(conversationId, this, moveToFolderName).execute();
    }

    public String getMessagingId() {
        // Reads the messaging id from the user preferences.
        return UserPreferencesManager.getAccessor(this).getMessagingId();
    }

    /**
     * Shows the away banner (away_container) while the user is away, with the away message or the
     * blank-message text. Screens whose layout has no banner are left as they are.
     */
    protected void setAwayMessage() {
        final View awayContainer = findViewById(R.id.away_container);
        final TextView awayMessage = findViewById(R.id.away_message);
        // A screen is skipped if its layout lacks either view.
        if (awayContainer == null || awayMessage == null) {
            return;
        }
        final String message = UserPreferencesManager.getAccessor(this).getAwayMessage();
        awayMessage.setText(TextUtils.isEmpty(message) ? getString(R.string.Messaging_AwayMessage_BlankMessage) : message);
        // Visibility follows the away flag, so the banner hides when the user is no longer away.
        awayContainer.setVisibility(UserPreferencesManager.getAccessor(this).isAway() ? View.VISIBLE : View.GONE);
    }

    /**
     * Whether the enable biometrics prompt should be shown: the device supports biometrics and the
     * user has not been asked about it yet.
     *
     * @return true if the prompt should be shown.
     */
    protected boolean shouldShowEnableBiometricsPrompt() {
        return Singletons.getBiometricsManager().supportsBiometrics() &&
                !UserPreferencesManager.haveAskedUserAboutBioAuth(this);
    }

    /**
     * Show the fingerprint enroll prompt if {@link #shouldShowEnableBiometricsPrompt()} returns true
     *
     * @return true if the prompt was shown, false otherwise.
     */
    protected boolean showEnableBiometricsPromptIfNeeded() {
        boolean shouldShow = shouldShowEnableBiometricsPrompt();

        if (shouldShow) {
            showEnableBiometricsPrompt();
        }

        return shouldShow;
    }

    /**
     * Show the enroll prompt without checking whether it is needed.
     */
    protected void showEnableBiometricsPrompt() {
        // No extra action runs after either button.
        showEnableBiometricsPrompt(null, null);
    }

    /**
     * Show the enroll prompt without checking whether it is needed.
     *
     * @param onEnrolledClick Runnable to run if they click the enroll button.
     * @param onNotNowClick   Runnable to run if they click the not now button.
     */
    protected void showEnableBiometricsPrompt(final Runnable onEnrolledClick, final Runnable onNotNowClick) {
        // Title, description and button views missing from the inflated layout are skipped. Both
        // buttons record that the user was asked, and Enroll also turns on biometric sign-in;
        // either callback may be null.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.biometric_sign_in_enroll_dialog, null);
        // The dialog is created before the listeners so they can capture it and dismiss it.
        final AlertDialog d = new AlertDialog.Builder(this).create();
        final TextView title = dialogView.findViewById(R.id.biometric_title);

        if (title != null) {
            title.setText(getString(R.string.fingerprint_enroll_title));
        }

        final TextView desc = dialogView.findViewById(R.id.biometric_text);

        if (desc != null) {
            desc.setText(getString(R.string.fingerprint_enroll_description));
        }

        final Button no = dialogView.findViewById(R.id.biometric_no);
        if (no != null) {
            no.setText(getString(R.string.not_now));
            no.setOnClickListener(v -> {
                UserPreferencesManager.recordAskedUserAboutBioAuth(v.getContext());
                d.dismiss();

                if (onNotNowClick != null) {
                    onNotNowClick.run();
                }
            });
        }

        final Button ok = dialogView.findViewById(R.id.biometric_ok);
        if (ok != null) {
            ok.setOnClickListener(v -> {
                UserPreferencesManager.recordAskedUserAboutBioAuth(v.getContext());
                UserPreferencesManager.enrollInBiometricAuth(v.getContext());
                d.dismiss();

                if (onEnrolledClick != null) {
                    onEnrolledClick.run();
                }
            });
        }

        // The inflated view is attached only after every listener is set.
        d.setView(dialogView);
        d.show();
    }

    @Override
    public void onIncomingCall(IncomingCallScreen.IntentHelper intentHelper) {
        // Opens the incoming-call screen from the current activity.
        intentHelper.startActivity(this);
    }

    public void addCreationSubscription(Subscription subscription) {
        // Subscriptions added here are ended when the activity is destroyed.
        creationSubscriptions.addSubscription(subscription);
    }

    protected SubscriptionSet getCreationSubscriptionSet() {
        return creationSubscriptions;
    }

    public int toPixels(int dipsUnit) {
        // Converts using this activity's display metrics via PMDUtils.
        return PMDUtils.toPixels(dipsUnit, this);
    }

    /**
     * Get a temp folder to put exported files in.  Uses the external cache folder, or the internal
     * one if that is unavailable, then adds a sub folder.
     *
     * @return a folder to put temp files in
     */
    public File getExportDirectory() {
        // Falls back to the internal cache folder when the external one is null.
        File parent = getExternalCacheDir();
        if (parent == null) {
            parent = getCacheDir();
        }

        // add on our own folder
        File ret = new File(parent, "AttachmentExports");
        // The result of mkdirs is ignored; a folder that already exists is returned as is.
        ret.mkdirs();

        return ret;
    }

    @Override
    public final Activity getActivity() {
        return this;
    }
    @Override
    public final Activity getScreen() {
        return this;
    }

}
