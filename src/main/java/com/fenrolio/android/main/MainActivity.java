/*
 * Runs the app's main screen: a toolbar, a bottom nav bar, a content area with one visible
 * fragment per NavLocation, two search bars, a left drawer and banners. Every toolbar, tab, FAB
 * and search event is handed to the currently visible MainActivityFragment. Navigation flows
 * tryGoToLocation → goToLocationIfVisible → doGoToLocation → loadFragmentForLocation, and the
 * retained ViewModel keeps the back stack and search query. onCreate checks login, wires
 * listeners, validates initial sync in the background and picks a start location.
 * SwipeDeactivationHelper batches swiped patient deactivations behind an undo snackbar, and
 * hasLoggedOut under logoutLock stops logout and resync redirects from both running.
 */
package com.fenrolio.android.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.snackbar.Snackbar;
import com.fenrolio.android.AppointmentsFragment;
import com.fenrolio.android.ConversationsFragment;
import com.fenrolio.android.DraftsFragment;
import com.fenrolio.android.FullWebViewActivity;
import com.fenrolio.android.LoginPasswordScreen;
import com.fenrolio.android.PMDActivity;
import com.fenrolio.android.PMDScreen;
import com.fenrolio.android.R;
import com.fenrolio.android.SettingsActivity;
import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.async.ReadPreferenceTask;
import com.fenrolio.android.census.CensusFragment;
import com.fenrolio.android.census.CensusUtils;
import com.fenrolio.android.census.LocalDataChangeIntentHelper;
import com.fenrolio.android.common.ComponentUtils;
import com.fenrolio.android.common.InitialSyncNotCompletedException;
import com.fenrolio.android.common.LoginUtils;
import com.fenrolio.android.common.PMDSyncUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.common.SearchQuery;
import com.fenrolio.android.common.StringProxy;
import com.fenrolio.android.common.WebUrlIntentHelper;
import com.fenrolio.android.common.WrapStrictMode;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.common.observable.Observable;
import com.fenrolio.android.common.observable.SimpleObservable;
import com.fenrolio.android.common.observable.Subscription;
import com.fenrolio.android.common.observable.UnsubscribeableSubscriber;
import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.UserPreferencesAccessor;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.Encryption;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.databinding.ActivityMainBinding;
import com.fenrolio.android.login.TelehealthOnboardingActivity;
import com.fenrolio.android.login.TelehealthOnboardingProperties;
import com.fenrolio.android.messaging.MessageSearchStartedIntentHelper;
import com.fenrolio.android.singletons.PerformanceMonitoring;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.SyncResetException;
import com.fenrolio.android.ui.BackHandler;
import com.fenrolio.android.ui.NavLocation;
import com.fenrolio.android.ui.PmdNavBar;
import com.fenrolio.android.ui.utils.PMDUiUtils;
import com.fenrolio.android.util.CancelableRunnable;
import com.fenrolio.android.util.CollectionUtils;
import com.fenrolio.android.util.ListUtils;
import com.fenrolio.android.util.PMDAsyncTask;
import com.fenrolio.android.util.PMDSimpleAsyncTask;
import com.fenrolio.android.util.PrimitiveUtilsExtensions;
import com.fenrolio.android.util.Threading;
import com.raizlabs.coreutils.math.MathUtils;
import com.raizlabs.coreutils.view.ViewUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;

public class MainActivity extends PMDActivity implements MainActivityFragmentInterface {
    private static final String LOG_TAG = "MainActivity";
    /**
     * Starts one hour in the past so the first logo animation in a process always passes the
     * interval check. For example, now = 5000 ms gives 5000 - (-3600000) = 3605000, which exceeds
     * 3600000. It is static, so it limits the animation across every instance of this activity in
     * the process, not per instance.
     */
    private static long lastLogoAnimationRuntime = -1L * AlarmManager.INTERVAL_HOUR;
    private ActivityMainBinding viewBinding;
    private boolean hasValidatedInitialSync;
    /**
     * Holds the away banner's visibility from before a search hid it; null until it is first
     * recorded, and restoreAwayBanner does nothing while it is null.
     */
    private Integer awayBannerVisibility;
    private MainActivityIntentHelper intentHelper;
    private ViewModel viewModel;
    /**
     * Holds a pending wait for the nav bar to finish initializing. Each tryGoToLocation call
     * cancels it, so only the most recent requested location is applied once the nav bar is ready.
     */
    private Subscription goToLocationWhenNavBarInitializedSubscription;
    private SearchBarController searchBarController;
    private NavReworkTutorial navReworkTutorial;

    /**
     * Set once this instance has redirected to login, resync or the syncing screen. onLogout
     * checks it so it never starts a second login screen after a redirect has already happened.
     */
    private boolean hasLoggedOut;
    /**
     * Static, so one monitor is shared by every instance, while hasLoggedOut is per instance.
     * Every read and write of hasLoggedOut in this class happens under this lock.
     */
    private static final Object logoutLock = new Object();
    /**
     * Ids of patients whose discharge came from a swipe deactivation on this screen. The
     * local-data receiver removes an id when its broadcast arrives, so each swipe suppresses
     * exactly one "patient deactivated" toast.
     */
    private final Set<Long> ignoreDeactivations = new HashSet<>();

    private PerformanceMonitoring.Handle performanceMonitoring = Singletons.getPerformanceMonitoring().createTaggedHandle(LOG_TAG);

    public static MainActivityIntentHelper newIntent(Context context) {
        return newIntent(context, NavLocation.CENSUS);
    }

    public static MainActivityIntentHelper newIntent(Context context, @NonNull NavLocation location) {
        return new MainActivityIntentHelper(context)
                .withNavLocation(location);
    }

    /**
     * Survives configuration changes via ViewModelProvider, so the swipe helper (with its pending
     * deactivations and snackbar timer), the search query and the navigation back stack outlive
     * activity recreation.
     */
    public static class ViewModel extends androidx.lifecycle.ViewModel {
        private SwipeDeactivationHelper swipeDeactivationHelper = new SwipeDeactivationHelper();
        private InitializedObservable<SearchQuery> searchQuery = new InitializedObservable<>();
        private Stack<NavLocation> navLocationStack = new Stack<>();
        private InitializedObservable<Long> roleVersionOfAppObservable;

        /**
         * Lazily creates the role-version observable on first call and returns the same instance
         * afterwards, so every caller shares one subscription source.
         */
        public InitializedObservable<Long> observeRoleVersionOfApp(Context context) {
            if (roleVersionOfAppObservable == null) {
                roleVersionOfAppObservable = Singletons.getUserProfileManager().observeRoleVersionOfApp(context);
            }

            return roleVersionOfAppObservable;
        }

        /**
         * Returns -1 when the observable has not yet produced a value, so callers always receive a
         * primitive.
         */
        public long getRoleVersionOfApp(Context context) {
            Long roleVersion = observeRoleVersionOfApp(context).getLast();
            if (roleVersion == null) {
                return -1;
            } else {
                return roleVersion;
            }
        }

        public SwipeDeactivationHelper getSwipeDeactivationHelper() {
            return swipeDeactivationHelper;
        }

        public InitializedObservable<SearchQuery> observeSearchQuery() {
            return searchQuery;
        }

        public SearchQuery getCurrentQuery() {
            return searchQuery.getLast();
        }

        /**
         * Emits only when the query differs by Objects.equals from the last one, so retyping the
         * same text or clearing an already empty bar does not notify subscribers again.
         */
        void setSearchQuery(SearchQuery query) {
            if (!Objects.equals(searchQuery.getLast(), query)) {
                searchQuery.onNext(query);
            }
        }

        /**
         * True only for a non-null query whose text is non-empty; a query with an empty string
         * counts as no query.
         */
        public boolean hasQuery() {
            SearchQuery query = getCurrentQuery();
            if (query != null) {
                return !TextUtils.isEmpty(query.query);
            } else {
                return false;
            }
        }

        /**
         * Moves the location to the top of the stack instead of adding a duplicate. For example,
         * [CENSUS, MESSAGES] followed by CENSUS becomes [MESSAGES, CENSUS]. The location's enum
         * name is also saved under lastNavLocation in "restorePreferences" with apply(), which
         * writes asynchronously.
         */
        public void onGoToLocation(@NonNull Context context, @NonNull NavLocation location) {
            int index = navLocationStack.indexOf(location);
            if (index >= 0) {
                navLocationStack.remove(index);
            }

            navLocationStack.push(location);

            SharedPreferences.Editor prefs = PMDUtils.getSharedPreferencesEditor(context, "restorePreferences");
            prefs.putString(LAST_NAV_LOCATION_SHAREDPREF_KEY, location.toString());
            prefs.apply();
        }

        /**
         * Drops the current top (the screen being left) and returns the new top without removing
         * it. For example, [CENSUS, MESSAGES] pops MESSAGES and returns CENSUS, leaving [CENSUS];
         * the next call pops CENSUS and returns null. It also returns null on an empty stack.
         */
        public NavLocation goToPreviousLocation() {
            if (navLocationStack.size() > 0) {
                navLocationStack.pop();

                if (navLocationStack.size() > 0) {
                    return navLocationStack.peek();
                }
            }

            return null;
        }
    }

    private static class IntentHelperStub {
        String convoIdFromNotification;
        boolean shouldTryToRestore;
    }

    /**
     * Built lazily from the current intent and cached. onNewIntent clears the cache so the next
     * call reads the replacement intent.
     */
    private MainActivityIntentHelper getIntentHelper() {
        if (intentHelper == null) {
            intentHelper = new MainActivityIntentHelper(getIntent());
        }

        return intentHelper;
    }

    private static final String LAST_NAV_LOCATION_SHAREDPREF_KEY = "lastNavLocation";

    // DRAWER
    private static final int LEFT_DRAWER_ID = R.id.activity_main_leftDrawer;
    private static final int LEFT_DRAWER_GRAVITY = Gravity.LEFT;
    /**
     * 1f means the drawer's preferred width is the full screen width before the dp limits clamp
     * it.
     */
    private static final float LEFT_DRAWER_SCREEN_WIDTH_PERCENT = 1f;
    private static final int LEFT_DRAWER_MIN_WIDTH_DP = 320;
    private static final int LEFT_DRAWER_MAX_WIDTH_DP = 440;

    boolean isGoingToConversation = false;
    /**
     * Hides the loading view once a message search start is broadcast; any intent that does not
     * match is ignored.
     */
    private final BroadcastReceiver messageSearchStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!MessageSearchStartedIntentHelper.isMatchingIntent(intent)) return;

            findViewById(R.id.loading)
                    .setVisibility(View.GONE);
        }
    };

    /**
     * For discharges, shows a toast naming the patient unless the discharge was a local swipe
     * deactivation, whose id is consumed from ignoreDeactivations. The patient lookup runs as
     * database work and the toast on the UI thread. Every broadcast, discharge or not, is then
     * forwarded to all attached MainActivityFragments, hidden ones included.
     */
    private final BroadcastReceiver localDataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!LocalDataChangeIntentHelper.isMatchingIntent(intent)) return;

            LocalDataChangeIntentHelper helper = new LocalDataChangeIntentHelper(intent);
            if (helper.getWasDischarge()) {
                long patientId = helper.getPatientId();

                // Non-positive ids are skipped. Because remove() returns true only when the id was
                // present, a swiped patient skips the toast once, and a later discharge of the
                // same patient shows it again.
                if (patientId > 0 && !ignoreDeactivations.remove(patientId)) {
                    Activity activity = MainActivity.this;

                    Threading.runDatabaseToUiWork(
                            () -> DatabaseHelper.get()
                                    .getPatients()
                                    .getPatient(patientId, activity, false),
                            patient -> Toast.makeText(
                                    activity,
                                    getString(R.string.patient_deactivated, patient.getName(activity)),
                                    Toast.LENGTH_LONG)
                                    .show()
                    );
                }
            }

            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof MainActivityFragment) {
                    ((MainActivityFragment) fragment).onLocalDataChanged(helper, MainActivity.this, MainActivity.this);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Measures only the early exit paths; the full setup has its own trace, started after this
        // one is finished.
        TimeTrace trace = performanceMonitoring.startTrace("onCreate:ShortCircuit");

        WrapStrictMode.safelyTryToEnableDefaults();

        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(this).<ViewModel>get(ViewModel.class);

        // Runs before the login check so a conversation id that arrives from a notification is
        // stored under the after-login key while login is still needed.
        boolean isMessageNotification = checkForMessageNotification();

        // When the user is not logged in, setup stops here with no content view; enforceLoggedIn's
        // own handling of that case is not shown in this class.
        LoginUtils.LoginState loginState = enforceLoggedIn();
        if (loginState != LoginUtils.LoginState.LOGGED_IN) {
            trace.finish();
            return;
        }

        // When launched from the launcher while this activity is not the task root, finish this instance.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
            }
        }
        trace.finish();

        TimeTrace onCreateTimeTrace = performanceMonitoring.startTrace("onCreate");

        Singletons.getCrashReportingManager().refreshTaggingData(this);

        viewBinding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(viewBinding.getRoot());

        // Receives suppliers rather than values, so the tutorial always reads the current binding
        // and nav location.
        navReworkTutorial = new NavReworkTutorial(() -> viewBinding, this::getNavLocation, getCreationSubscriptionSet());

        // The search bar controller must exist before any fragment loads, because closeSearch and
        // onBackPressed call into it.
        searchBarController = new SearchBarController(viewBinding);
        searchBarController.setSearchShownListener(() -> {
            MainActivityFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.onSearchShown(MainActivity.this);
            }
        });

        viewBinding.activityMainFab.setOnClickListener(v -> {
            MainActivityFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.onFabClicked(v.getContext());
            }
        });

        viewBinding.activityMainTabs.activityMainTabLeft.setOnClickListener(v -> {
            MainActivityFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.onLeftTabClicked(v.getContext());
            }
        });
        viewBinding.activityMainTabs.activityMainTabRight.setOnClickListener(v -> {
            MainActivityFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.onRightTabClicked(v.getContext());
            }
        });

        viewBinding.activityMainSearchbarBack.setOnClickListener(v -> closeSearch());

        // A location picked in the nav bar goes through tryGoToLocation without the default
        // fallback, so a hidden tab does nothing.
        viewBinding.activityMainNavBar.setLocationPickedListener(this::tryGoToLocation);

        new LogoAnimationHelper().runLogoAnimation();

        viewBinding.activityMainToolbarLeftAction.setOnClickListener(v -> {
            MainActivityFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.onLeftToolbarButtonClicked(v.getContext());
            }
        });

        viewBinding.activityMainToolbarRightAction.setOnClickListener(v -> {
            MainActivityFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.onRightToolbarButtonClicked(v.getContext());
            }
        });

        viewBinding.activityMainToolbarRightActionImage.setOnClickListener(v -> {
            MainActivityFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.onRightToolbarButtonClicked(v.getContext());
            }
        });

        // Gaining focus shows the clear button. Losing focus does not hide it; closeMessageSearch
        // does that, and onBackPressed treats a visible clear button as an open messages search.
        viewBinding.activityMainMessagesSearchbarText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                viewBinding.activityMainMessagesSearchbarClear.setVisibility(View.VISIBLE);
            }

            MainActivityFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.onMessagesSearchBarFocusChange(hasFocus);
            }
        });

        viewBinding.activityMainMessagesSearchbarClear.setOnClickListener(v -> {
            MainActivityFragment fragment = getCurrentFragment();
            if (fragment != null) {
                closeMessageSearch(fragment);
            }
        });

        viewBinding.activityMainMessagesSearchbarText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                MainActivityFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    // Text is trimmed before it reaches the fragment, so leading or trailing
                    // spaces alone do not change the search.
                    fragment.onMessagesSearchBarTextChanged(s.toString().trim());
                }
            }
        });

        // Locked closed, the drawer cannot be opened by an edge swipe; it opens only through
        // showLeftDrawer. It is unlocked while open so the user can swipe it shut, and locked
        // again on close.
        viewBinding.activityMainDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        viewBinding.activityMainDrawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                viewBinding.activityMainDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewBinding.activityMainDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });

        // Measure window and set drawer width.
        Point canvasSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(canvasSize);

        ViewGroup.LayoutParams drawerLayoutParams = viewBinding.activityMainLeftDrawer.getLayoutParams();
        int maxDrawerSize = (int) ViewUtils.dipsToPixels(LEFT_DRAWER_MAX_WIDTH_DP, getResources());
        int minDrawerSize = (int) ViewUtils.dipsToPixels(LEFT_DRAWER_MIN_WIDTH_DP, getResources());

        // Clamps the screen width between 320 dp and 440 dp. At density 2 the limits are 640 and
        // 880 px: a 1080 px screen gives min(880, 1080) = 880, then max(880, 640) = 880; a 600 px
        // screen gives min(880, 600) = 600, then max(600, 640) = 640, wider than the screen.
        drawerLayoutParams.width = Math.max(Math.min(maxDrawerSize, (int)(canvasSize.x * LEFT_DRAWER_SCREEN_WIDTH_PERCENT)), minDrawerSize);
        viewBinding.activityMainLeftDrawer.setLayoutParams(drawerLayoutParams);

        viewBinding.activityMainAwayBanner.setOnClickListener(v -> {
            SettingsActivity.newIntent(v.getContext(), false)
                    .startActivity(v.getContext());
        });

        // Just before a swipe batch is deactivated, its patient ids are recorded so the discharge
        // broadcasts those deactivations produce do not raise toasts.
        addCreationSubscription(viewModel.getSwipeDeactivationHelper()
                .observePreDeactivation()
                .subscribe(deactivations -> {
                    for (SwipeDeactivationHelper.Deactivation deactivation : deactivations) {
                        ignoreDeactivations.add(deactivation.patient.getId());
                    }
                })
        );

        PMDUtils.registerReceiver(this, localDataChangedReceiver, LocalDataChangeIntentHelper.intentFilter());
        PMDUtils.registerReceiver(this, messageSearchStartedReceiver, MessageSearchStartedIntentHelper.intentFilter());

        Context appContext = getApplicationContext();
        boolean initialSyncCompleted = DatabaseHelper.get().getSyncStatus().isInitialSyncCompleted(appContext);

        // Asks for Bluetooth permission only once per session, and only when sync is done, no
        // biometrics prompt was shown, no conversation restore is pending and telehealth
        // onboarding is not due. This keeps the permission dialog from stacking on top of those
        // other screens.
        if (initialSyncCompleted
                && !showEnableBiometricsPromptIfNeeded()
                && !StringUtils.isNotBlank(PMDUtils.getActivityState(this, "restoreToConvoId", ""))
                && !TelehealthOnboardingActivity.shouldShow(this, TelehealthOnboardingProperties.getForCurrentUser(this))
                && !PMDUtils.hasBeenPromptedInSessionForBluetoothPermission) {
            PMDUtils.hasBeenPromptedInSessionForBluetoothPermission = true;
            PMDUtils.checkAndPromptForBluetoothPermission(this, PMDUtils.REQUEST_CODE_PERMISSION_BLUETOOTH_CONNECT, false, false);
        }

        final UserPreferencesAccessor accessor = UserPreferencesManager.getAccessor(this);
        addCreationSubscription(
                accessor.observeIsAway()
                        .subscribe(this::onAwayChanged)
        );

        addCreationSubscription(accessor.observeAwayMessage()
                .subscribe(MainActivity.this::onAwayMessageChanged));

        TimeTrace nextScreenTrace = performanceMonitoring.startTrace("onCreate:NextScreen");
        hasValidatedInitialSync = false;
        // Checks initial sync off the main thread. On success the database is read for login and
        // user-id checks, and hasValidatedInitialSync is set on the UI thread. onPostExecute then
        // picks the next screen and records which one in the trace's "Result" attribute.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                if (RoleUtils.isMessagingOnlyVersionOfApp(getApplicationContext())) {
                    nextScreenTrace.putAttribute("Result", "Messaging Only");
                }

                boolean initialSyncCompleted = wasInitialSyncAlreadyCompleted(getApplicationContext());

                if (initialSyncCompleted) {
                    checkIfNeedsToLogin(getApplicationContext());

                    // Check to ensure we have a userId
                    DatabaseHelper.get().getUniqueIds().getUserId(getApplicationContext());

                    // Set on the UI thread so it is ordered with loadFragmentForLocation. A
                    // fragment that is already visible is told now; fragments created later get
                    // the call when they are added.
                    Threading.runOnUiThread(() -> {
                        hasValidatedInitialSync = true;
                        MainActivityFragment fragment = getCurrentFragment();
                        if (fragment != null) {
                            fragment.onInitialSyncValidated();
                        }
                    });
                }

                return initialSyncCompleted;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A null result is treated as a programming error: it is logged (and crashes in
                // debug builds, as the helper's name says) and no screen change happens.
                if (result == null) {
                    PMDUtils.logErrorOnProdButCrashDebug(new IllegalArgumentException("No initial sync info passed to onPostExecute()"));
                    return;
                }

                if (result) {
                    redrawControls();
                    closeSearch();

                    Activity context = MainActivity.this;
                    if (context != null) {
                        TelehealthOnboardingProperties onboardingProperties = TelehealthOnboardingProperties.getForCurrentUser(context);
                        // Telehealth onboarding wins over the new-feature page. The new-feature
                        // page also never opens when the activity was launched from a message
                        // notification, so it does not cover the conversation being opened.
                        if (TelehealthOnboardingActivity.shouldShow(context, onboardingProperties)) {
                            // If user is promted for sign up inside the app, dont show any info
                            // popup as telehealth onboarding is required and has preference.
                            TelehealthOnboardingActivity.newIntent(context, onboardingProperties).startActivity(context);
                            nextScreenTrace.putAttribute("Result", "Telehealth Onboarding");
                        } else if (!isMessageNotification) {
                            final String url = Singletons.getUiPrefs().getCurrentNewFeatureUrl();
                            if (!TextUtils.isEmpty(url)) {
                                showNewFeatureUrl(url);
                                nextScreenTrace.putAttribute("Result", "New Feature URL");
                            } else {
                                nextScreenTrace.putAttribute("Result", "Standard");
                            }
                        } else {
                            nextScreenTrace.putAttribute("Result", "Standard");
                        }
                    } else {
                        nextScreenTrace.putAttribute("Result", "No Context");
                    }
                    nextScreenTrace.finish();
                } else {
                    // If an initial sync is running, hasLoggedOut is set first so a logout
                    // arriving during the redirect cannot also open the login screen; then this
                    // activity finishes.
                    if (PMDSyncUtils.isInitialSyncing()) {
                        Singletons.getLogger().info(LOG_TAG, "Detected initial sync in progress - redirecting");
                        synchronized (logoutLock) {
                            hasLoggedOut = true;
                        }
                        goToSyncingScreen();
                        finish();
                        nextScreenTrace.putAttribute("Result", "Initial Syncing");
                        nextScreenTrace.finish();
                    } else {
                        boolean isActivated = PMDActivity.wasInitialSyncAlreadyCompleted(getApplicationContext());
                        goToInitialSyncScreen("Initial sync was restarted unnecessarily, building patient list.", isActivated, false /* clear patient lists */);
                        nextScreenTrace.putAttribute("Result", "No initial sync");
                        nextScreenTrace.finish();
                    }
                }
            }
        }.execute();

        Context context = this.getApplicationContext();

        // Encryption setup and profile timezone setup run as database work. A timezone failure
        // because initial sync is incomplete sends the current PMDScreen, if any, to the initial
        // sync screen without clearing patient lists.
        Threading.runDatabaseWork(() -> {
            try {
                Encryption.get(context);
            } catch (EncryptionException e) {
                PMDUtils.logError(e, "Failed to initialize encryption!");
            }

            try {
                PMDUtils.initializeProfileTimezone(context);
            } catch (InitialSyncNotCompletedException e) {
                boolean isActivated = wasInitialSyncAlreadyCompleted(context);
                Activity activity = getActivity();
                if (activity instanceof PMDScreen) {
                    ((PMDScreen)activity).goToInitialSyncScreen("Initial sync was restarted unnecessarily initializing timeZone.", isActivated, false /* clear patient lists */);
                }
            }
        });

        // A location from the intent uses defaultIfInvisible = true, so a tab hidden for this
        // user's role falls back to the default location instead of leaving the content empty.
        NavLocation intentNavLocation = getIntentHelper().getNavLocation();
        if (intentNavLocation != null) {
            tryGoToLocation(intentNavLocation, true);
        } else {
            goToDefaultLocation();
        }

        onCreateTimeTrace.finish();
    }

    /**
     * Clears the messages search bar and dismisses the keyboard.
     */
    private void closeMessageSearch(MainActivityFragment fragment) {
        // Focus is cleared before the text is reset, so the focus listener does not show the clear
        // button again.
        viewBinding.activityMainMessagesSearchbarText.clearFocus();
        viewBinding.activityMainMessagesSearchbarText.setText("");
        viewBinding.activityMainMessagesSearchbarClear.setVisibility(View.GONE);
        PMDUiUtils.dismissKeyboard(this, viewBinding.activityMainMessagesSearchbarText);

        fragment.onMessagesSearchBarClear();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so a conversation restore saved while the app was in the
        // background is applied when the user returns.
        restoreLastNavLocation();
        checkForMessageNotification();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PMDUtils.REQUEST_CODE_PERMISSION_BLUETOOTH_CONNECT) {
            // Records that the prompt was answered, both for this session (the static flag) and
            // persistently, whatever was granted.
            PMDUtils.hasBeenPromptedInSessionForBluetoothPermission = true;
            PMDUtils.saveActivityState(this, "pMD_sharedpref_bluetooth_permission_asked", true);
        }
    }

    /**
     * Acts only when a conversation restore is pending under either key. It then goes back to the
     * last saved nav location; the saved string must be a NavLocation enum name, since valueOf
     * throws on anything else.
     */
    private void restoreLastNavLocation() {
        String afterLoginConvoId = PMDUtils.getActivityState(this, "afterLoginRestoreToConvoId", null);
        String convoId = PMDUtils.getActivityState(this, "restoreToConvoId", null);

        if (afterLoginConvoId != null || convoId != null) {
            String locationString = PMDUtils.getActivityState(this, LAST_NAV_LOCATION_SHAREDPREF_KEY, null);

            if (StringUtils.isNotBlank(locationString)) {
                NavLocation navLocation = NavLocation.valueOf(locationString);

                tryGoToLocation(navLocation);
            }
        }
    }

    protected void updateNavBarSelection() {
        if (viewBinding != null) {
            viewBinding.activityMainNavBar.showLocationSelected(getNavLocation());
        }
    }

    public interface FragmentLoadedRunnable<T extends MainActivityFragment> {
        void fragmentLoaded(T fragment);
    }

    /**
     * Each location's fragment is tagged with its enum ordinal, so it is created once and re-shown
     * afterwards, keeping its state while hidden. Every other visible fragment in the content
     * container is hidden in the same transaction. Locations other than the four listed return
     * before anything is committed. The callback runs only after a successful synchronous commit.
     */
    private void loadFragmentForLocation(@NonNull NavLocation location, FragmentLoadedRunnable<MainActivityFragment> fragmentLoadedCallback) {
        if (viewBinding == null) {
            return;
        }

        String fragmentTag = Integer.toString(location.ordinal());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment != null) {
            transaction.show(fragment);
        } else {
            switch (location) {
                case CENSUS:
                    fragment = new CensusFragment();
                    break;
                case DRAFTS:
                    fragment = new DraftsFragment();
                    break;
                case APPOINTMENTS:
                    fragment = new AppointmentsFragment();
                    break;
                case MESSAGES:
                    fragment = new ConversationsFragment();
                    break;
                default:
                    return;
            }

            // A fragment created after the background sync check finished would otherwise never
            // receive onInitialSyncValidated, because that call only reaches fragments that are
            // visible at the time.
            if (hasValidatedInitialSync) {
                ((MainActivityFragment) fragment).onInitialSyncValidated();
            }

            transaction.add(R.id.activity_main_content, fragment, fragmentTag);
        }

        List<Fragment> childFragments = getSupportFragmentManager().getFragments();
        for (Fragment frag : childFragments) {
            if (frag != fragment
                    && frag.getId() == R.id.activity_main_content
                    && frag.isAdded()
                    && !frag.isHidden()) {
                transaction.hide(frag);
            }
        }

        // Skipped while the activity is finishing or destroyed, where committing would fail. A
        // failed commit is logged with the location and does not crash.
        if (!isFinishing() && !isDestroyed()) {
            try {
                // Commit the transaction synchronously, so the current fragment is available immediately after.
                transaction.commitNow();
                // These steps read getCurrentFragment, so they depend on commitNow having already
                // made the new fragment visible.
                redrawControls();
                updateNavBarSelection();

                navReworkTutorial.runTutorialIfNeeded();

                if (fragment instanceof MainActivityFragment) {
                    MainActivityFragment mainActivityFragment = (MainActivityFragment) fragment;
                    mainActivityFragment.onShow();

                    if (fragmentLoadedCallback != null) {
                        fragmentLoadedCallback.fragmentLoaded(mainActivityFragment);
                    }
                }
            } catch (Exception e) {
                PMDUtils.logError(new Exception("Failed to commit fragment transaction for location: " + location, e));
            }
        }
    }

    /**
     * Returns the first non-hidden MainActivityFragment in the content container; drawer fragments
     * and hidden tabs are skipped. Returns null before the first commit.
     */
    private MainActivityFragment getCurrentFragment() {
        List<Fragment> childFragments = getSupportFragmentManager().getFragments();
        for (Fragment childFragment : childFragments) {
            if (childFragment.isHidden() || childFragment.getId() != R.id.activity_main_content) {
                continue;
            }

            if (childFragment instanceof MainActivityFragment) {
                return (MainActivityFragment) childFragment;
            }
        }

        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This is super important as newIntent can get called with new values of the data from Intent and
        // getIntent().getExtras() will be stale without this
        setIntent(intent);
        // Dropping the cached helper makes getIntentHelper rebuild from the intent just set, so
        // nav location and notification extras come from the new intent.
        intentHelper = null;

        restoreLastNavLocation();
        checkForMessageNotification();

        boolean isMessagingOnly = RoleUtils.isMessagingOnlyVersionOfApp(getApplicationContext());

        // The flag is put on the new intent before startConversationActivityIfNecessary consults
        // the intent helper, so a pending conversation restore is checked on this path.
        intent.putExtra("shouldTryToRestore", true);
        startConversationActivityIfNecessary(isMessagingOnly);

        tryGoToLocation(getIntentHelper().getNavLocation());
        updateNavBarSelection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Later UI-thread callbacks (away banner updates, logo animation, redrawControls) check
        // for null, so clearing the binding here turns them into no-ops.
        viewBinding = null;

        ComponentUtils.safeUnregister(this, localDataChangedReceiver);
        ComponentUtils.safeUnregister(this, messageSearchStartedReceiver);
    }

    private void restoreAwayBanner() {
        if (awayBannerVisibility != null) {
            viewBinding.activityMainAwayBanner.setVisibility(awayBannerVisibility);
        }
    }

    @Override
    public void onBackPressed() {
        // While the tutorial is showing, back skips all of this activity's own handling and goes
        // straight to the default behavior.
        if (navReworkTutorial != null && navReworkTutorial.isShowingTutorial(viewBinding)) {
            super.onBackPressed();
            return;
        }

        // First... check if the drawer is open.
        if (viewBinding.activityMainDrawer.isDrawerOpen(LEFT_DRAWER_GRAVITY)) {
            Fragment drawerFragment = getSupportFragmentManager().findFragmentById(LEFT_DRAWER_ID);
            if (drawerFragment instanceof BackHandler) {
                if (((BackHandler) drawerFragment).onBackPressed()) {
                    return;
                }
            }
        }

        // First check if we're searching. No point in going somewhere else in that case.
        if (searchBarController.isShowingSearch()) {
            restoreAwayBanner();
            searchBarController.hideSearch();
            return;
        }

        // Hide the conversation search bar.
        MainActivityFragment fragment = getCurrentFragment();
        if (fragment instanceof ConversationsFragment) {
            if (viewBinding.activityMainMessagesSearchbarClear.getVisibility() == View.VISIBLE) {
                closeMessageSearch(fragment);
                return;
            }
        }

        // Walks back through the nav stack until it reaches a location whose tab is visible.
        // Locations whose tabs have since been hidden are popped and skipped, and the loop ends
        // when goToPreviousLocation returns null.
        while (true) {
            NavLocation navLocation = viewModel.goToPreviousLocation();
            if (navLocation == null) {
                break;
            } else {
                if (goToLocationIfVisible(navLocation, false)) {
                    return;
                }
            }
        }

        // If no previous location, fall back to the default location.
        NavLocation def = getDefaultLocation();
        // With no history left, back first returns to the default location, and only when already
        // there does it fall through to the default back behavior.
        if (def != null) {
            if (getNavLocation() != def && goToLocationIfVisible(def, false)) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void handleDownloadedChangesToDatatype(List<Integer> datatypes, boolean wasSuccessful) {
        // Forwards sync results to every attached MainActivityFragment, hidden ones included, so
        // tabs that are not visible also stay current.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (ListUtils.isEmpty(fragments)) {
            return;
        }

        for (Fragment fragment : fragments) {
            if (fragment instanceof MainActivityFragment) {
                ((MainActivityFragment) fragment).handleDownloadedChangesToDatatype(datatypes, wasSuccessful);
            }
        }
    }

    @Override
    public void goToInitialSyncScreenImmediately(String msg, boolean recordAsDuplicateSync) {
        // Marks this instance as logged out before redirecting, so a logout arriving afterwards
        // does not also open the login screen.
        synchronized (logoutLock) {
            hasLoggedOut = true;
        }

        super.goToInitialSyncScreenImmediately(msg, recordAsDuplicateSync);
    }

    @Override
    public void goToInitialSyncScreen(String msg, boolean recordAsDuplicateSync, final boolean clearPatientLists) {
        Singletons.getLogger().info(LOG_TAG, "goToInitialSync - logDesync=" + recordAsDuplicateSync);

        // Only duplicate syncs are reported as errors, with the message built by
        // getSyncResetMessage.
        if (recordAsDuplicateSync) {
            msg = getSyncResetMessage(msg);

            SyncResetException syncResetException = new SyncResetException(msg);
            PMDUtils.logError(syncResetException, msg);
        }

        synchronized (logoutLock) {
            hasLoggedOut = true;
        }

        // onGoToInitialSync runs as database work and doGoToInitialSync runs afterwards in
        // onPostExecute, so the navigation only happens after the background step finishes.
        new PMDSimpleAsyncTask(Threading.WorkType.DATABASE) {
            @Override
            protected void doInBackground() {
                onGoToInitialSync();
            }

            @Override
            protected void onPostExecute() {
                doGoToInitialSync();
            }
        }.execute();
    }

    @Override
    public void onLogout(final boolean resetToLogin, final boolean unauthorized) {
        Singletons.getLogger().info(LOG_TAG, "in MainActivity.onLogout, hadPasswordMismatch: [" + resetToLogin + "], isDeviceUnauthorized: [" + unauthorized + "]");

        // An unauthorized device skips the hasLoggedOut check and always goes to the initial sync
        // screen, which sets the flag itself.
        if (unauthorized) {
            super.onLogout(resetToLogin, true);
            goToInitialSyncScreenImmediately("Device unauthorized", false);
        } else {
            // Only the first non-unauthorized logout per instance marks login as needed, flags a
            // password change when resetToLogin is true, and opens the login screen; later calls
            // do nothing.
            synchronized (logoutLock) {
                if (!hasLoggedOut) {
                    DatabaseHelper.get().getLoginInfo().setNeedsToLogin(true, this, resetToLogin, false);

                    if (resetToLogin) {
                        DatabaseHelper.get().getLoginInfo().setPasswordChanged(true, this);
                    }

                    LoginPasswordScreen.newIntent(this)
                            .withPasswordMismatch(resetToLogin)
                            .startActivity(this);

                    super.onLogout(resetToLogin, unauthorized);
                    hasLoggedOut = true;
                }
            }
        }
    }

    @Override
    protected View[] getViewsToSetRedIfTest() {
        // Null before the layout is inflated or after destroy.
        return viewBinding != null ? new View[]{viewBinding.activityMainToolbar, viewBinding.activityMainTabs.activityMainTabToggle} : null;
    }

    /**
     * The URL is marked as seen as soon as the page is launched, so it is shown at most once even
     * if the user leaves it early.
     */
    public void showNewFeatureUrl(String url) {
        FullWebViewActivity.newIntent(this, url)
                .withButtonText(getString(R.string.Action_Continue))
                .preloadUrl(this)
                .startActivity(this);

        Singletons.getUiPrefs().setNewFeatureUrlAsSeen(url);

        Singletons.getAnalyticsManager().getEvents().newFeatureUrlShown();
    }

    @Override
    public void hideShowUpgradeWarning(PMDScreen currentScreen, final String upgradeUrl, boolean isMandatory, String latestVersion) {
        setUpgradeUrl(upgradeUrl);

        if (viewBinding != null) {
            // A mandatory upgrade shows a dialog that cannot be cancelled; OK opens the upgrade
            // URL when there is one and finishes the activity either way.
            if (isMandatory) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.mandatory_upgrade)
                        .setCancelable(false)
                        .setPositiveButton(R.string.Action_OK, (dialog, which) -> {
                            if (!StringUtils.isEmpty(upgradeUrl)) {
                                WebUrlIntentHelper.startForUrl(getScreen(), upgradeUrl);
                            }

                            finish();
                        }).show();
            } else {
                viewBinding.activityMainUpgradeWarning.setText(getString(R.string.upgrade_warning_text, latestVersion));
                // The optional warning shows only when there is an upgrade URL. Its click handler
                // reads getUpgradeUrl when tapped, so it uses the URL current at that moment.
                ViewUtils.setVisibleOrGone(viewBinding.activityMainUpgradeWarning, !StringUtils.isEmpty(upgradeUrl));
                viewBinding.activityMainUpgradeWarning.setOnClickListener(view -> {
                    String path = getUpgradeUrl();
                    if (!StringUtils.isEmpty(path)) {
                        WebUrlIntentHelper.startForUrl(this, path);
                    }
                });
            }
        }
    }

    /**
     * Both away handlers post their work through Threading.runOnUiThread and do nothing once the
     * binding is gone. A null isAway counts as not away.
     */
    public void onAwayChanged(Boolean isAway) {
        Threading.runOnUiThread(() -> {
            if (viewBinding != null) {
                ViewUtils.setVisibleOrGone(viewBinding.activityMainAwayBanner, PrimitiveUtilsExtensions.isTrue(isAway));
                // Stored so that closing a search restores the banner to its real state rather
                // than to whatever it was when the search opened.
                awayBannerVisibility = viewBinding.activityMainAwayBanner.getVisibility();
            }
        });
    }

    protected void onAwayMessageChanged(final String message) {
        Threading.runOnUiThread(() -> {
            if (viewBinding != null) {
                // A null or empty away message is replaced by a placeholder string shown in
                // italics.
                if (TextUtils.isEmpty(message)) {
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    sb.append(viewBinding.getRoot().getContext().getString(R.string.Messaging_AwayMessage_BlankMessage));
                    sb.setSpan(new StyleSpan(Typeface.ITALIC), 0, sb.length(), 0);
                    viewBinding.activityMainAwayText.setText(sb, TextView.BufferType.SPANNABLE);
                } else {
                    viewBinding.activityMainAwayText.setText(message);
                }
            }
        });
    }

    /**
     * Null when no fragment is visible, for example during onCreate before the first location
     * loads.
     */
    public NavLocation getNavLocation() {
        MainActivityFragment fragment = getCurrentFragment();
        if (fragment != null) {
            return fragment.getNavLocation();
        }

        return null;
    }

    @Override
    public void goToDefaultLocation() {
        tryGoToLocation((NavLocation)null);
    }

    /**
     * Without the fallback flag, asking for a hidden tab does nothing and returns false.
     */
    private boolean tryGoToLocation(@Nullable NavLocation location) {
        return tryGoToLocation(location, false);
    }

    /**
     * Returns true only when the navigation ran right away. If the nav bar is not initialized yet,
     * the request is deferred until it reports initialized = true, then run on the UI thread, and
     * false is returned now. A null binding also returns false.
     */
    private boolean tryGoToLocation(@Nullable final NavLocation location, final boolean defaultIfInvisible) {
        if (goToLocationWhenNavBarInitializedSubscription != null) {
            goToLocationWhenNavBarInitializedSubscription.unsubscribe();
            goToLocationWhenNavBarInitializedSubscription = null;
        }

        if (viewBinding != null) {
            if (viewBinding.activityMainNavBar.isInitialized()) {
                return goToLocationIfVisible(location, defaultIfInvisible);
            } else {
                goToLocationWhenNavBarInitializedSubscription = viewBinding.activityMainNavBar.observeInitialized()
                        .subscribe(new UnsubscribeableSubscriber<Boolean>() {
                            @Override
                            protected void doNext(Boolean initialized) {
                                if (initialized != null && initialized) {
                                    // Unsubscribes on the first true value, so a deferred request
                                    // runs at most once.
                                    unsubscribe();

                                    Threading.runOnUiThread(() -> goToLocationIfVisible(location, defaultIfInvisible));
                                }
                            }
                        });

                // Registered with the creation subscriptions so a wait that is still pending is
                // tied to this activity's lifetime.
                addCreationSubscription(goToLocationWhenNavBarInitializedSubscription);

                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A null location means the default. A hidden tab either falls back to the default
     * (defaultIfInvisible) or fails. Returns false when there is no binding or no default tab is
     * visible.
     */
    private boolean goToLocationIfVisible(@Nullable NavLocation location, boolean defaultIfInvisible) {
        if (viewBinding != null) {
            PmdNavBar navBar = viewBinding.activityMainNavBar;
            if (location == null) {
                location = getDefaultLocation();
                if (location != null) {
                    doGoToLocation(location);
                    return true;
                }
            } else if (navBar.isTabVisible(location)) {
                doGoToLocation(location);
                return true;
            } else if (defaultIfInvisible) {
                // The fallback passes null, so it cannot loop: the null branch either finds a
                // default or returns false.
                return tryGoToLocation(null);
            }
        }

        return false;
    }

    private void doGoToLocation(NavLocation location) {
        // Going to the current location is a no-op, so the search stays open and the back stack is
        // left unchanged.
        if (location == getNavLocation()) {
            return;
        }

        // Close the search.
        closeSearch();

        // The back stack is updated before the fragment loads, so onBackPressed sees the new
        // location at the top.
        if (viewModel != null) {
            viewModel.onGoToLocation(this, location);
        } else {
            PMDUtils.logWarning(new IllegalStateException("Trying to move locations without a view model"));
        }

        loadFragmentForLocation(location, null);

        // The messages search bar is shown only on the MESSAGES location.
        ViewGroup messagesSearchbar = findViewById(R.id.activity_main_messages_searchbar);
        if (location == NavLocation.MESSAGES) {
            messagesSearchbar.setVisibility(View.VISIBLE);
        } else {
            messagesSearchbar.setVisibility(View.GONE);
        }
    }

    /**
     * Census is preferred, then Messages; null when neither tab is visible, for example before the
     * nav bar is set up.
     */
    private NavLocation getDefaultLocation() {
        if (viewBinding != null) {
            if (viewBinding.activityMainNavBar.isTabVisible(NavLocation.CENSUS)) {
                return NavLocation.CENSUS;
            } else if (viewBinding.activityMainNavBar.isTabVisible(NavLocation.MESSAGES)) {
                return NavLocation.MESSAGES;
            }
        }

        return null;
    }

    final void onClick(@NonNull View view) {
        if (view.getId() == R.id.activity_main_upgradeWarning) {
            String path = getUpgradeUrl();
            if (!StringUtils.isEmpty(path)) {
                WebUrlIntentHelper.startForUrl(this, path);
            }
        }
    }

    /**
     * Stores a notification's conversation id under the after-login key when login is still
     * needed, otherwise under the direct restore key. commit() writes synchronously, so the value
     * is on disk before the open step reads it. The id is cleared from the helper so a later
     * resume does not store it again.
     */
    private boolean checkForMessageNotification() {
        MainActivityIntentHelper helper = getIntentHelper();
        if (helper.hasConvoIdFromNotification()) {
            String convoIdFromNotification = helper.getConvoIdFromNotification();
            if (!StringUtils.isEmpty(convoIdFromNotification)) {
                helper.withConvoIdFromNotification(null);

                if (DatabaseHelper.get().getLoginInfo().needsToLogin(getApplicationContext())) {
                    SharedPreferences.Editor prefs = PMDUtils.getSharedPreferencesEditor(getApplicationContext(), "restorePreferences");
                    prefs.putString("afterLoginRestoreToConvoId", convoIdFromNotification);
                    prefs.commit();
                } else {
                    SharedPreferences.Editor prefs = PMDUtils.getSharedPreferencesEditor(getApplicationContext(), "restorePreferences");
                    prefs.putString("restoreToConvoId", convoIdFromNotification);
                    prefs.commit();
                }

                helper.withShouldTryToRestore();
            }
        }

        return openMessageScreenIfConvoIdFromNotificationExists();
    }

    /**
     * Prefers the after-login id and falls back to the direct restore id. Returns true as soon as
     * the background lookup has started, not when the conversation opens.
     */
    protected boolean openMessageScreenIfConvoIdFromNotificationExists() {
        String convoIdFromNotification = PMDUtils.getActivityState(this, "afterLoginRestoreToConvoId", "");
        String restoreConvoId = PMDUtils.getActivityState(this, "restoreToConvoId", "");

        if (StringUtils.isEmpty(convoIdFromNotification)) {
            convoIdFromNotification = restoreConvoId;
        }

        final String goToConvoId = convoIdFromNotification;

        if (StringUtils.isEmpty(convoIdFromNotification)) {
            return false;
        } else {
            new PMDAsyncTask<Void, Pair<String, Long>>(Threading.WorkType.DATABASE) {
                boolean showPatientConversations;

                @Override
                protected Pair<String, Long> doInBackground(Void two) {
                    if (isCancelled()) {
                        return new Pair<>("", null);
                    }

                    boolean canCommunicationWithPatients = PMDUtils.canMessageWithPatients(getApplicationContext());
                    // Set before any return and read in onPostExecute, after doInBackground has
                    // finished, so the patients tab choice matches the conversation found.
                    showPatientConversations = false;
                    Conversation convo = DatabaseHelper.get().getMessages().getConversation(goToConvoId, MainActivity.this);
                    if (convo == null) {
                        return new Pair<>("", null);
                    }

                    if (convo.isMessageWithPatient()) {
                        if (canCommunicationWithPatients) {
                            showPatientConversations = true;
                        } else {
                            return new Pair<>("", null);
                        }
                    }

                    return new Pair<>(goToConvoId, convo.getLatestMessageLocalId());
                }

                @Override
                protected void onPostExecute(final Pair<String, Long> result) {
                    super.onPostExecute(result);

                    if (!TextUtils.isEmpty(result.first)) {
                        // Opens the messages fragment first and the conversation only from its
                        // loaded callback, so the conversation opens on top of the right tab.
                        MainActivity.this.loadFragmentForLocation(NavLocation.MESSAGES, fragment -> {
                            if (fragment != null && fragment instanceof ConversationsFragment) {
                                ((ConversationsFragment)fragment).setShowPatientsTab(showPatientConversations);
                                openMessageScreen(result.first, false, result.second, null);
                            }
                        });
                    }
                }
            }.execute();

            return true;
        }
    }

    /**
     * Messaging-only roles always go straight to Messages. Otherwise Messages is opened only when
     * the restore flag is set and a saved id exists, checking the after-login key first and then
     * the direct restore key, each read asynchronously.
     */
    private void startConversationActivityIfNecessary(boolean messagingOnlyRole) {
        // If we are working with just the messaging role version of the app, then go to conversations screen immediately
        if (messagingOnlyRole) {
            tryGoToLocation(NavLocation.MESSAGES);
            return;
        }

        if (getIntentHelper().getShouldTryToRestore()) {
            new ReadPreferenceTask(getApplicationContext(), "afterLoginRestoreToConvoId") {
                @Override
                protected void taskExecuted(String webParam) {
                    if (StringUtils.isNotEmpty(webParam)) {
                        tryGoToLocation(NavLocation.MESSAGES);
                    } else {
                        new ReadPreferenceTask(getApplicationContext(), "restoreToConvoId") {
                            @Override
                            protected void taskExecuted(String webParam) {
                                if (StringUtils.isNotEmpty(webParam)) {
                                    tryGoToLocation(NavLocation.MESSAGES);
                                }
                            }
                        }.execute();
                    }
                }
            }.execute();
        }
    }

    @Override
    public void hideTabs() {
        View tabContainerView = findViewById(R.id.activity_main_tabContainer);
        if (tabContainerView != null) {
            // Collapses the tab container from the messages search bar container height to 0 over
            // 250 ms; showTabs runs the same animation in reverse.
            final int start = getResources().getDimensionPixelSize(R.dimen.messages_search_bar_container_height);
            final int end = 0;
            final int duration = 250;
            PMDUiUtils.animateNewHeight(start, end, tabContainerView, duration);
        }
    }

    @Override
    public void showTabs() {
        View tabContainerView = findViewById(R.id.activity_main_tabContainer);
        if (tabContainerView != null) {
            final int start = 0;
            final int end = getResources().getDimensionPixelSize(R.dimen.messages_search_bar_container_height);
            final int duration = 250;
            PMDUiUtils.animateNewHeight(start, end, tabContainerView, duration);
        }
    }

    @Override
    public void openSearch(String hint, String preopenSearchQuery) {
        // Temporarily hide away banner.
        awayBannerVisibility = viewBinding.activityMainAwayBanner.getVisibility();
        viewBinding.activityMainAwayBanner.setVisibility(View.GONE);

        if (searchBarController != null) {
            searchBarController.showSearch(hint, preopenSearchQuery);
        }
    }

    @Override
    public void openMessagesSearch(String query) {
        if (searchBarController != null) {
            viewBinding.activityMainMessagesSearchbarText.setText(query);
            viewBinding.activityMainMessagesSearchbarClear.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void closeSearch() {
        // Closing runs the full sequence every time: banner restore, search bar hide (which clears
        // the query), then the fragment's onSearchClosed.
        restoreAwayBanner();

        if (searchBarController != null) {
            searchBarController.hideSearch();
        }

        MainActivityFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onSearchClosed();
        }
    }

    @Override
    public void extendFab() {
        if (viewBinding != null) {
            viewBinding.activityMainFab.extend();
        }
    }

    @Override
    public void shrinkFab() {
        if (viewBinding != null) {
            viewBinding.activityMainFab.shrink();
        }
    }

    @Override
    public View getFabBoundsView() {
        if (viewBinding != null) {
            return viewBinding.activityMainFabContainer;
        } else {
            return null;
        }
    }

    /**
     * The selected tab gets a -8 dp margin on its inner edge so it overlaps its neighbor; an
     * unselected tab resets that margin to 0. At density 2, the selected left tab ends up with a
     * -16 px end margin. The tab object is stored as the view's tag so click handlers can read it
     * back.
     */
    public static void loadTab(Context context, MainControlsData.Tab tab, TextView view, boolean isSelected, boolean isLeft) {
        view.setText(tab.text);
        view.setTag(tab);

        int textColorResource = isSelected ? R.color.Pmd_Main_Navy : R.color.white;
        int background = isSelected ? R.drawable.white_rectangle : R.drawable.white_rectangle_border;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();

        if (isSelected) {
            if (isLeft) {
                layoutParams.setMarginEnd(PMDUtils.toPixels(-8, context));
            } else {
                layoutParams.setMarginStart(PMDUtils.toPixels(-8, context));
            }
        } else {
            if (isLeft) {
                layoutParams.setMarginEnd(PMDUtils.toPixels(0, context));
            } else {
                layoutParams.setMarginStart(PMDUtils.toPixels(0, context));
            }
        }

        view.setLayoutParams(layoutParams);
        view.setTextColor(ContextCompat.getColor(view.getContext(), textColorResource));
        view.setBackgroundResource(background);
    }

    @Override
    public final void redrawControls() {
        // Posted through Threading.runOnUiThread and skipped once the binding is gone. The toolbar
        // is rebuilt entirely from the current fragment's controls data; with no visible fragment
        // nothing changes.
        Threading.runOnUiThread(
                () -> {
                    if (viewBinding == null) {
                        return;
                    }

                    MainActivityFragment fragment = getCurrentFragment();
                    if (fragment != null) {
                        MainControlsData toolbarData = fragment.getControlsData(this);
                        if (toolbarData != null) {
                            viewBinding.activityMainTitle.setText(toolbarData.title);

                            if (toolbarData.titleImageSpan != null) {
                                Drawable icon = ResourcesCompat.getDrawable(getResources(), toolbarData.titleImageSpan, null);
                                viewBinding.activityMainTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null);
                            } else {
                                viewBinding.activityMainTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                            }

                            if (toolbarData.titleOnClickListener != null) {
                                viewBinding.activityMainTitle.setOnClickListener(toolbarData.titleOnClickListener);
                            } else {
                                viewBinding.activityMainTitle.setOnClickListener(null);
                            }

                            // Each text button falls back to the other button's label. Visibility
                            // is then decided from its own label with INVISIBLE, which still takes
                            // layout space, so an empty side keeps the same content as the visible
                            // side instead of being blank.
                            viewBinding.activityMainToolbarLeftAction.setText(TextUtils.isEmpty(toolbarData.leftButton)
                                    ? toolbarData.rightButton
                                    : toolbarData.leftButton);

                            // A non-zero image resource replaces the right text button with the
                            // image button.
                            if (toolbarData.rightButtonImage != 0) {
                                viewBinding.activityMainToolbarRightActionImage.setVisibility(View.VISIBLE);
                                viewBinding.activityMainToolbarRightActionImage.setImageResource(toolbarData.rightButtonImage);
                                viewBinding.activityMainToolbarRightAction.setVisibility(View.GONE);
                            } else {
                                viewBinding.activityMainToolbarRightActionImage.setVisibility(View.GONE);
                                viewBinding.activityMainToolbarRightAction.setVisibility(View.VISIBLE);
                                viewBinding.activityMainToolbarRightAction.setText(TextUtils.isEmpty(toolbarData.rightButton)
                                        ? toolbarData.leftButton
                                        : toolbarData.rightButton);
                            }

                            ViewUtils.setVisibleOrInvisible(viewBinding.activityMainToolbarLeftAction, !TextUtils.isEmpty(toolbarData.leftButton));
                            ViewUtils.setVisibleOrInvisible(viewBinding.activityMainToolbarRightAction, !TextUtils.isEmpty(toolbarData.rightButton));

                            viewBinding.activityMainFab.setIconResource(toolbarData.fabIcon);
                            viewBinding.activityMainFab.setText(toolbarData.fabText);

                            String balloonText = toolbarData.fabBalloonText;
                            if (TextUtils.isEmpty(balloonText)) {
                                viewBinding.activityMainFabBalloon.setVisibility(View.GONE);
                            } else {
                                viewBinding.activityMainFabBalloon.setText(balloonText);

                                if (toolbarData.balloonTextReplacement != null) {
                                    PMDUiUtils.replaceTextContentsWithImage(viewBinding.activityMainFabBalloon, toolbarData.balloonTextReplacement);
                                }

                                viewBinding.activityMainFabBalloon.setVisibility(View.VISIBLE);
                            }

                            ViewUtils.setVisibleOrGone(viewBinding.activityMainFabContainer, toolbarData.getShowFab());

                            // Only the first two tabs are used, so any tab list given here must
                            // have at least two entries. A selectedTabIndex outside 0 and 1 leaves
                            // both tabs unselected.
                            if (toolbarData.tabs != null) {
                                loadTab(this, toolbarData.tabs.get(0), viewBinding.activityMainTabs.activityMainTabLeft, toolbarData.selectedTabIndex == 0, true);
                                loadTab(this, toolbarData.tabs.get(1), viewBinding.activityMainTabs.activityMainTabRight, toolbarData.selectedTabIndex == 1, false);

                                viewBinding.activityMainTabs.activityMainTabToggle.setVisibility(View.VISIBLE);
                            } else {
                                viewBinding.activityMainTabs.activityMainTabToggle.setVisibility(View.GONE);
                            }
                        } else {
                            PMDUtils.logErrorOnProdButCrashDebug(new IllegalArgumentException("Got null ToolbarData from a fragment"));
                        }
                    }
                }
        );
    }

    @Override
    public ConversationDelegate getConversationDelegate() {
        return null;
    }

    @Override
    public void showLeftDrawer(Fragment fragment) {
        if (viewBinding != null) {
            // The new drawer fragment is committed synchronously, so it is in place before the
            // drawer opens and before onBackPressed looks it up by LEFT_DRAWER_ID.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(LEFT_DRAWER_ID, fragment)
                    .commitNow();

            viewBinding.activityMainDrawer.openDrawer(LEFT_DRAWER_GRAVITY);
        }
    }

    @Override
    public void closeLeftDrawer() {
        if (viewBinding != null) {
            viewBinding.activityMainDrawer.closeDrawer(LEFT_DRAWER_GRAVITY);
        }
    }

    /**
     * Builder that fragments return from getControlsData. Text setters resolve their StringProxy
     * right away, so the proxy passed to withTitle and to the button setters must not be null;
     * withFab and withFabBalloonText accept null.
     */
    public static class MainControlsData {
        public static class Tab {
            public final String text;
            public final Object tag;

            public Tab(String text, Object tag) {
                this.text = text;
                this.tag = tag;
            }
        }

        private String title;
        /**
         * A drawable resource shown after the title; null removes the icon.
         */
        private Integer titleImageSpan;
        private String leftButton;
        private String rightButton;
        /**
         * 0 means no image, and the right text button is used instead.
         */
        private int rightButtonImage;
        private int fabIcon;
        private String fabText;
        private String fabBalloonText;
        private PMDUiUtils.ImageTextReplacement balloonTextReplacement;
        private List<Tab> tabs;
        private int selectedTabIndex;
        private View.OnClickListener titleOnClickListener;

        public MainControlsData withTitle(final StringProxy title) {
            this.title = title.getString();
            return this;
        }

        public MainControlsData withTitleImageSpan(final Integer titleImageSpan) {
            this.titleImageSpan = titleImageSpan;
            return this;
        }

        public MainControlsData withTitleOnClickListener(final View.OnClickListener onClickListener) {
            titleOnClickListener = onClickListener;
            return this;
        }

        public MainControlsData withLeftButton(final StringProxy leftButton) {
            this.leftButton = leftButton.getString();
            return this;
        }

        public MainControlsData withRightButton(final StringProxy rightButton) {
            this.rightButton = rightButton.getString();
            return this;
        }

        public MainControlsData withRightButtonImage(int rightButtonImage) {
            this.rightButtonImage = rightButtonImage;
            return this;
        }

        public MainControlsData withFab(int fabIcon, @Nullable StringProxy text) {
            this.fabIcon = fabIcon;
            if (text != null) {
                this.fabText = text.getString();
            } else {
                this.fabText = null;
            }
            return this;
        }

        public int getFabIcon() {
            return fabIcon;
        }

        public String getFabText() {
            return fabText;
        }

        /**
         * The FAB shows when it has an icon above 0 or non-empty text. For example, withFab(0,
         * null) hides the FAB container.
         */
        public boolean getShowFab() {
            return fabIcon > 0 || !TextUtils.isEmpty(fabText);
        }

        public MainControlsData withFabBalloonText(StringProxy proxy) {
            fabBalloonText = (proxy != null) ? proxy.getString() : null;
            return this;
        }

        public MainControlsData withFabBalloonTextReplacement(PMDUiUtils.ImageTextReplacement replacement) {
            balloonTextReplacement = replacement;
            return this;
        }

        /**
         * The list is created on the first add; redrawControls reads indices 0 and 1, so callers
         * add at least two tabs.
         */
        public MainControlsData addTab(@NonNull Tab tab) {
            if (this.tabs == null) {
                this.tabs = new ArrayList<>();
            }

            tabs.add(tab);
            return this;
        }

        public List<Tab> getTabs() {
            return tabs;
        }

        public MainControlsData withTabSelected(int tabIndex) {
            selectedTabIndex = tabIndex;
            return this;
        }

        public int getSelectedTabIndex() {
            return selectedTabIndex;
        }
    }

    public static class MainActivityIntentHelper extends MainActivityIntentHelperBase<MainActivityIntentHelper> {
        protected MainActivityIntentHelper(Context context) {
            super(context);
        }

        protected MainActivityIntentHelper(Intent intent) {
            super(intent);
        }

        private static final class Extras {
            static final String NAV_LOCATION = "NavLocation";
        }

        public MainActivityIntentHelper withNavLocation(NavLocation location) {
            // The location is stored as its enum ordinal, so the extra is only valid within a
            // build that has the same enum order; a null location throws.
            getIntent().putExtra(Extras.NAV_LOCATION, location.ordinal());
            return this;
        }

        public NavLocation getNavLocation() {
            // -1 is passed to forOrdinal when the extra is absent.
            return NavLocation.forOrdinal(getIntent().getIntExtra(Extras.NAV_LOCATION, -1));
        }
    }

    /**
     * Collects swiped patient deactivations and runs them as one batch 10 s after the most recent
     * swipe, unless undo is tapped or the snackbar is dismissed first, which runs the batch right
     * away. Every change to state happens under stateLock; Java monitors are reentrant, so the
     * nested locking calls inside this class do not deadlock.
     */
    public static class SwipeDeactivationHelper {
        /**
         * Milliseconds, so the undo window is 10 000 ms and restarts with each new swipe.
         */
        private static final int UNDO_DELAY = 10 * 1000;
        /**
         * Deactivation does not override equals or hashCode, so entries compare by identity and
         * swiping the same patient twice adds two entries.
         */
        private final Set<Deactivation> deactivations = new HashSet<>();
        private Snackbar currentSnackbar;
        private Observable<Void> undoObservable = new SimpleObservable<>();
        private Observable<Set<Deactivation>> preDeactivationObservable = new SimpleObservable<>();
        private final Handler schedulingHandler = Threading.getBackgroundHandler();
        private CancelableRunnable doDeactivationRunnable;
        private final Object stateLock = new Object();

        /**
         * Each swipe restarts the timer. Swipes at 0 s and 4 s both run at 14 s. The snackbar is
         * attached to the root view's bottom banner area.
         */
        public void deactivate(Patient patient, Long censusGroupId, View view) {
            final Context context = view.getContext();

            synchronized (stateLock) {
                Deactivation deactivation = new Deactivation(patient, censusGroupId);
                deactivations.add(deactivation);

                scheduleDeactivations(context);

                View bottomBanners = view.getRootView().findViewById(R.id.activity_main_bottomBanners);
                showSnackbar(bottomBanners);
            }
        }

        public Observable<Void> observeUndos() {
            return undoObservable;
        }

        Observable<Set<Deactivation>> observePreDeactivation() {
            return preDeactivationObservable;
        }

        public void showSnackbar(View view) {
            final Context context = view.getContext();
            synchronized (stateLock) {
                // An existing snackbar only has its text updated, so one snackbar and one callback
                // cover the whole batch.
                if (currentSnackbar != null) {
                    currentSnackbar.setText(getSnackBarText(context));
                } else {
                    currentSnackbar = Snackbar.make(
                            view,
                            getSnackBarText(context),
                            Snackbar.LENGTH_INDEFINITE);

                    currentSnackbar.setAction(R.string.Action_Undo, view1 -> {
                        undo();
                    });

                    currentSnackbar.addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar transientBottomBar, int event) {
                            synchronized (stateLock) {
                                // Runs the batch only if the dismissed snackbar is still the
                                // current one. dismissSnackbar clears currentSnackbar before
                                // dismissing, so a dismissal it triggers does not run the batch a
                                // second time.
                                if (currentSnackbar == transientBottomBar) {
                                    final Context context = transientBottomBar.getContext();

                                    Threading.runBackgroundWork(() -> SwipeDeactivationHelper.this.doDeactivations(context));
                                    currentSnackbar = null;
                                }
                            }
                        }
                    });

                    TextView snackbarText = currentSnackbar.getView().findViewById(R.id.snackbar_text);
                    snackbarText.setTextColor(ContextCompat.getColor(context, R.color.white));

                    currentSnackbar.setActionTextColor(ContextCompat.getColor(context, R.color.orange));

                    currentSnackbar.show();
                }
            }
        }

        /**
         * Exactly one pending item shows the patient's name, or "" if that patient is null. Any
         * other count, including 0, uses the plural resource with the count.
         */
        String getSnackBarText(Context context) {
            int count = deactivations.size();
            if (count == 1) {
                Deactivation deactivation = CollectionUtils.getFirst(deactivations);
                if (deactivation != null && deactivation.patient != null) {
                    return context.getString(R.string.Census_PendingDeactivation_Format,
                            deactivation.patient.getName(context));
                } else {
                    return "";
                }
            } else {
                return context.getResources().getQuantityString(
                        R.plurals.Census_PendingDeactivations,
                        count,
                        count);
            }
        }

        /**
         * Cancels the timer and drops the pending set before notifying undo observers, so
         * subscribers never see the batch run after an undo.
         */
        void undo() {
            synchronized (stateLock) {
                unscheduleDeactivations();
                deactivations.clear();

                undoObservable.onNext(null);

                dismissSnackbar();
            }
        }

        /**
         * Returns a copy, so callers can iterate it while swipes change the live set.
         */
        public Set<Deactivation> getPendingDeactivations() {
            synchronized (stateLock) {
                return new HashSet<>(deactivations);
            }
        }

        /**
         * Cancels the runnable and removes it from the handler, so it does not run even if it has
         * already been dequeued.
         */
        void unscheduleDeactivations() {
            synchronized (stateLock) {
                if (doDeactivationRunnable != null) {
                    doDeactivationRunnable.cancel();
                    schedulingHandler.removeCallbacks(doDeactivationRunnable);
                    doDeactivationRunnable = null;
                }
            }
        }

        void scheduleDeactivations(Context context) {
            synchronized (stateLock) {
                unscheduleDeactivations();

                // Runs on the background handler after UNDO_DELAY, then dismisses the snackbar.
                // Because dismissSnackbar clears the field first, that dismissal does not trigger
                // the batch again.
                doDeactivationRunnable = new CancelableRunnable() {
                    @Override
                    public void onRun() {
                        synchronized (stateLock) {
                            doDeactivations(context);
                            dismissSnackbar();
                        }
                    }
                };

                schedulingHandler.postDelayed(doDeactivationRunnable, UNDO_DELAY);
            }
        }

        void doDeactivations(Context context) {
            synchronized (stateLock) {
                // Observers receive the live set before any patient is deactivated, which is how
                // MainActivity learns which discharge broadcasts to ignore. The set is cleared
                // afterwards, so a second call with nothing pending does nothing.
                preDeactivationObservable.onNext(deactivations);

                for (Deactivation deactivation : deactivations) {
                    CensusUtils.deactivatePatient(deactivation.patient, deactivation.censusGroup, context);
                    Singletons.getAnalyticsManager().getEvents().census().patientDeactivatedFromSwipe();
                }

                deactivations.clear();
            }
        }

        void dismissSnackbar() {
            synchronized (stateLock) {
                if (currentSnackbar != null) {
                    Snackbar snackbar = currentSnackbar;
                    currentSnackbar = null;
                    snackbar.dismiss();
                }
            }
        }

        public class Deactivation {
            public final Patient patient;
            public final Long censusGroup;

            Deactivation(Patient patient, Long censusGroup) {
                this.patient = patient;
                this.censusGroup = censusGroup;
            }
        }
    }

    /**
     * Controls the general search bar for fragments. While it is shown, the toolbar buttons are
     * disabled and the FAB is hidden; each edit becomes a SearchQuery in the ViewModel, tagged
     * with the current location's search type.
     */
    private class SearchBarController {
        private static final long DURATION_HIDE_SLIDE = 300;

        private ViewGroup searchBar;
        private EditText searchText;
        private View searchClear;
        private View searchFab;
        private Runnable onSearchShown;
        private List<View> toolbarButtons;

        public SearchBarController(ActivityMainBinding binding) {
            searchBar = binding.activityMainSearchbar;
            searchText = binding.activityMainSearchbarText;
            searchClear = binding.activityMainSearchbarClear;
            searchFab = binding.activityMainFab;
            toolbarButtons = new LinkedList<>();
            toolbarButtons.add(binding.activityMainToolbarLeftAction);
            toolbarButtons.add(binding.activityMainToolbarRightAction);

            // Clearing sets the text to null, which runs afterTextChanged and emits an empty
            // query.
            searchClear.setOnClickListener(v -> searchText.setText(null));

            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    ViewUtils.setVisibleOrInvisible(searchClear, s.length() > 0);
                    NavLocation location = getNavLocation();

                    // A null location gives a query with a null search type; the ViewModel drops
                    // the query if it equals the previous one.
                    viewModel.setSearchQuery(new SearchQuery(s.toString(), location != null ? location.searchType : null));
                }
            });

            colorHandles(searchText);
        }

        public void setSearchShownListener(Runnable onSearchShown) {
            this.onSearchShown = onSearchShown;
        }

        public void showSearch(String hint, String preopenSearchQuery) {
            for (View toolbarButton : toolbarButtons) {
                toolbarButton.setEnabled(false);
            }
            searchBar.setVisibility(View.VISIBLE);
            searchFab.setVisibility(View.INVISIBLE);
            if (onSearchShown != null) {
                onSearchShown.run();
            }

            // Focus is requested before the preset text is set, and the cursor is placed at the
            // end of that text so typing continues it.
            searchText.requestFocus();
            searchText.setHint(hint);
            if (StringUtils.isNotBlank(preopenSearchQuery)) {
                searchText.setText(preopenSearchQuery);
                searchText.setSelection(preopenSearchQuery.length());
            }
            InputMethodManager inputMethodManager = getSystemService(InputMethodManager.class);
            inputMethodManager.showSoftInput(searchText, 0);
        }

        public void hideSearch() {
            // The text is cleared even when the bar is not showing, so the ViewModel is reset to
            // an empty query and the fragment always gets onSearchHidden.
            searchText.setText(null);

            if (isShowingSearch()) {
                InputMethodManager inputMethodManager = getSystemService(InputMethodManager.class);
                inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                // Moves focus to the FAB so the search field does not keep focus and reopen the
                // keyboard.
                searchFab.requestFocus();

                runHideSlideAnimation();
            }

            MainActivityFragment fragment = getCurrentFragment();

            if (fragment != null) {
                fragment.onSearchHidden(MainActivity.this);
            }
        }

        /**
         * A hidden bar is set to INVISIBLE when the slide finishes, so during the 300 ms animation
         * it still counts as showing.
         */
        public boolean isShowingSearch() {
            return searchBar.getVisibility() == View.VISIBLE;
        }

        public String getQuery() {
            return searchText.getText().toString();
        }

        private void runHideSlideAnimation() {
            for (View toolbarButton : toolbarButtons) {
                toolbarButton.setEnabled(true);
            }

            int height = searchBar.getHeight();

            int[] location = new int[2];
            searchBar.getLocationOnScreen(location);

            // Slides the bar up by its own height plus its top offset, which places it just above
            // its parent's top. For example, height 56 and top 24 give endY = -80. The FAB scales
            // from 0 to 1 during the same animation.
            final int endY = -(height + searchBar.getTop());

            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.addUpdateListener(animation -> {
                float value = (float)animation.getAnimatedValue();
                float y = MathUtils.lerp(0, endY, value);
                searchBar.setTranslationY(y);
                searchFab.setScaleX(value);
                searchFab.setScaleY(value);
                searchFab.setVisibility(View.VISIBLE);
            });

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The translation is reset after the bar becomes invisible, so the next
                    // showSearch finds it in its normal position.
                    searchBar.setVisibility(View.INVISIBLE);
                    searchBar.setTranslationY(0);
                }
            });

            animator.setDuration(DURATION_HIDE_SLIDE);
            animator.start();
        }

        private void colorHandles(TextView textView) {
            // On API 29 and above, public setters replace the selection handle drawables. Older
            // versions reach into TextView's private editor fields by reflection and tint each
            // handle Purple_Light with SRC_IN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Hoo-ray for APIs!
                textView.setTextSelectHandle(R.drawable.text_handle_center);
                textView.setTextSelectHandleLeft(R.drawable.text_handle_left);
                textView.setTextSelectHandleRight(R.drawable.text_handle_right);
            } else {
                try {
                    Field editorField = TextView.class.getDeclaredField("mEditor");
                    if (!editorField.isAccessible()) {
                        editorField.setAccessible(true);
                    }

                    Object editor = editorField.get(textView);

                    Class<?> editorType = editor.getClass();

                    String[] handleNames = {"mSelectHandleLeft", "mSelectHandleRight", "mSelectHandleCenter"};
                    String[] resNames = {"mTextSelectHandleLeftRes", "mTextSelectHandleRightRes", "mTextSelectHandleRes"};

                    int color = getColor(R.color.Purple_Light);

                    for (int i = 0; i < handleNames.length; i++) {

                        Field handleField = editorType.getDeclaredField(handleNames[i]);
                        if (!handleField.isAccessible()) {
                            handleField.setAccessible(true);
                        }

                        // A handle drawable that has not been created yet is loaded from the
                        // resource id that TextView keeps in a matching private field, in the same
                        // left, right, center order as handleNames.
                        Drawable handleDrawable = (Drawable)handleField.get(editor);
                        if (handleDrawable == null) {
                            Field resField = TextView.class.getDeclaredField(resNames[i]);

                            if (!resField.isAccessible()) {
                                resField.setAccessible(true);
                            }

                            int resId = resField.getInt(textView);
                            handleDrawable = textView.getResources().getDrawable(resId);
                        }

                        // The handle drawable may still be null; nothing to tint then.
                        if (handleDrawable != null) {
                            // mutate() keeps the tint from changing the shared drawable state used
                            // by other text fields.
                            Drawable colored = handleDrawable.mutate();
                            colored.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                            handleField.set(editor, colored);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The editor keeps the default look; nothing else can be done here.
                }
            }
        }
    }

    /**
     * Shows the logo in the toolbar, then cross-fades to the title at most once per hour per
     * process. The logo starts 800 ms after onCreate, the fade begins 2000 ms later and lasts 800
     * ms, so the title is fully shown about 3600 ms after launch.
     */
    private class LogoAnimationHelper {

        /**
         * The stroke animation runs only above API 23; older versions show a static white logo for
         * the same time instead.
         */
        private final boolean USE_LOGO_STROKE_ANIM = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;

        // No animation will run if it has been run within this amount of time.
        private final static long LOGO_ANIMATION_INTERVAL = AlarmManager.INTERVAL_HOUR;
        // The (delta) amount of time between when this activity is started and when the
        // animation should begin.
        private final static long START_DELAY_MS = 800;
        // The amount of time to fade between states.
        private final static long FADE_DURATION_MS = 800;
        // Delay before the cross fade to the title starts.
        private final static long FADE_START_DELAY_MS = 2000;

        public void runLogoAnimation() {
            // uptimeMillis does not advance during deep sleep, so the hour counts only time the
            // device was awake.
            long now = SystemClock.uptimeMillis();
            if (now - lastLogoAnimationRuntime > LOGO_ANIMATION_INTERVAL) {
                lastLogoAnimationRuntime = now;
                // Ensure start state.
                viewBinding.activityMainToolbarLogo.setAlpha(1);
                viewBinding.activityMainTitle.setAlpha(0);

                if (!USE_LOGO_STROKE_ANIM) {
                    viewBinding.activityMainToolbarLogo.setImageResource(R.drawable.logo_white);
                    viewBinding.activityMainToolbarLogo.setVisibility(View.VISIBLE);
                    viewBinding.activityMainTitle.setVisibility(View.INVISIBLE);
                }

                Threading.getUiHandler().postDelayed(() -> {
                    // The binding is checked again because the activity may have been destroyed
                    // during the delay.
                    if (viewBinding != null) {
                        if (USE_LOGO_STROKE_ANIM) {
                            // Requires the logo view's drawable to be an AnimatedVectorDrawable
                            // from the layout; any other drawable makes this cast throw.
                            AnimatedVectorDrawable logoAnimation = (AnimatedVectorDrawable) viewBinding.activityMainToolbarLogo.getDrawable();
                            logoAnimation.start();
                            viewBinding.activityMainToolbarLogo.setVisibility(View.VISIBLE);
                            viewBinding.activityMainTitle.setVisibility(View.INVISIBLE);
                        }

                        Threading.getUiHandler().postDelayed(() -> {
                            crossFadeToTitle();
                        }, FADE_START_DELAY_MS);
                    }
                }, START_DELAY_MS);
            }
        }

        private void crossFadeToTitle() {
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            // Logo alpha goes from 1 to 0 while title alpha goes from 0 to 1, so at the halfway
            // point both are at 0.5.
            animator.addUpdateListener(animation -> {
                if (viewBinding != null) {
                    float alpha = (float) animation.getAnimatedValue();
                    viewBinding.activityMainToolbarLogo.setAlpha(1 - alpha);
                    viewBinding.activityMainTitle.setAlpha(alpha);
                    viewBinding.activityMainTitle.setVisibility(View.VISIBLE);
                }
            });

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animator) {
                    super.onAnimationCancel(animator);
                    if (viewBinding != null) {
                        viewBinding.activityMainToolbarLogo.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    if (viewBinding != null) {
                        viewBinding.activityMainToolbarLogo.setVisibility(View.GONE);
                    }
                }
            });
            animator.setDuration(FADE_DURATION_MS);

            animator.start();
        }
    }
}
