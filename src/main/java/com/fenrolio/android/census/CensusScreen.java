package com.fenrolio.android.census;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.att.widgets.lib.button.SegmentedTextToggleButton;
import com.att.widgets.lib.button.TextToggleButton;
import com.google.android.material.snackbar.Snackbar;
import com.fenrolio.android.AppointmentDetailsScreen;
import com.fenrolio.android.CensusFilteringPredicate;
import com.fenrolio.android.CensusSettingsActivity;
import com.fenrolio.android.ConversationScreen;
import com.fenrolio.android.DraftsScreen;
import com.fenrolio.android.FixedDatePickerDialog;
import com.fenrolio.android.LoginPasswordScreen;
import com.fenrolio.android.PMDActivity;
import com.fenrolio.android.PatientScreen;
import com.fenrolio.android.R;
import com.fenrolio.android.SwipeToRefreshSyncLayout;
import com.fenrolio.android.SwipeToRefreshSyncLayoutListener;
import com.fenrolio.android.Worker;
import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.async.ReadPreferenceTask;
import com.fenrolio.android.common.InitialSyncNotCompletedException;
import com.fenrolio.android.common.LoginUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.common.SearchQuery;
import com.fenrolio.android.common.SearchType;
import com.fenrolio.android.common.WebUrlIntentHelper;
import com.fenrolio.android.common.WrapStrictMode;
import com.fenrolio.android.common.observable.Observable;
import com.fenrolio.android.common.observable.SimpleObservable;
import com.fenrolio.android.common.observable.Subscription;
import com.fenrolio.android.common.observable.TrackedObservable;
import com.fenrolio.android.data.Appointment;
import com.fenrolio.android.data.CensusFilters;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.Profile;
import com.fenrolio.android.data.Question;
import com.fenrolio.android.data.UserInfo;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.data.json.TemplateQuestionData;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.Encryption;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.database.MessagesTableHelper;
import com.fenrolio.android.database.PatientsTableHelper;
import com.fenrolio.android.database.QuestionsThatAreShowOnCensus;
import com.fenrolio.android.database.VisitCache;
import com.fenrolio.android.login.TelehealthOnboardingActivity;
import com.fenrolio.android.login.TelehealthOnboardingProperties;
import com.fenrolio.android.singletons.PerformanceMonitoring;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.Connection;
import com.fenrolio.android.sync.DownloadQueueManager;
import com.fenrolio.android.sync.SyncResetException;
import com.fenrolio.android.sync.UploadQueueManager;
import com.fenrolio.android.ui.ViewHolder;
import com.fenrolio.android.ui.recyclerview.RecyclerViewItemClickListener;
import com.fenrolio.android.ui.recyclerview.SimpleSwipeCallbackHelper;
import com.fenrolio.android.util.CancelableRunnable;
import com.fenrolio.android.util.Threading;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.acra.ACRA;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.WordUtils;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * The pull-to-refresh layout reads and sets the refreshing flag through the
 * SwipeToRefreshSyncLayoutListener methods below. handleDownloadedChangesToDatatype clears that
 * flag when a sync result arrives.
 */
public final class CensusScreen extends PMDActivity 
implements SwipeToRefreshSyncLayoutListener {

    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;
    /**
     * These are the fling thresholds for MyGestureDetector, in pixels and pixels per second.
     * Horizontal travel must be over 40 and horizontal speed over 100. A vertical drift over 150
     * cancels the fling whatever its speed.
     */
    private static final int SWIPE_MIN_DISTANCE = 40;
    private static final int SWIPE_MAX_OFF_PATH = 150;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
    /**
     * Gives anonymous listeners and tasks a short name for the activity, so they can call helpers
     * such as getSearchBar(census) without writing CensusScreen.this.
     */
    private final CensusScreen census = this;
    private LinearLayoutManager censusRecyclerViewLayoutManager;
    private CensusAdapter censusAdapter;

    /**
     * Holds the last multi-census setting the loader saw. The loader compares it with the current
     * setting, and a change forces the adapter to be rebuilt.
     */
    private boolean isMultiCensus;
    /**
     * Holds the id of the census group that was last loaded, as a string. It may be null or empty.
     * The discharge receiver parses it with Long.parseLong, and a queued deactivation parses it
     * only when it is all digits.
     */
    private String selectedCensusGroup;
    private boolean canViewPatientNote;
    /**
     * Holds the newest search-completed refresh request time. An older refresh that is still
     * queued compares its own stamp with this value and skips its work.
     */
    private long mostRecentVisitCacheRequestTime;

    /**
     * Created lazily by getInstantCapturePopupHelper. onDestroy cleans it up and sets it to null,
     * so the next access after that builds a new one.
     */
    private InstantCapturePopupHelper instantCapturePopupHelper;

    private PatientLastVisitsHandler patientLastVisitsHandler;
    private Worker patientLastVisitsWorker;
    private CustomFieldsHandler customFieldsHandler;
    private Worker customFieldsWorker;
    private View topControlBar;
    private SwipeToRefreshSyncLayout refreshLayout;
    /**
     * Both subscriptions point at the static swipeDeactivationHelper, which outlives this
     * activity. onDestroy unsubscribes them so the helper stops calling back into a destroyed
     * screen.
     */
    private Subscription swipeUndoSubscription;
    private Subscription preDeactivationSubscription;

    /**
     * Builds the popup helper on first use. It is handed REQUEST_PICK_CHARGE, and onActivityResult
     * sends results with that code straight back to it.
     */
    private InstantCapturePopupHelper getInstantCapturePopupHelper() {
        if (instantCapturePopupHelper == null) {
            instantCapturePopupHelper = new InstantCapturePopupHelper(
                    REQUEST_PICK_CHARGE
            );
        }
        return instantCapturePopupHelper;
    }

    private AppointmentPatientAndVisitLoaderHandler appointmentPatientAndVisitHandler;
    private Worker appointmentPatientAndVisitWorker;
    /**
     * Set by showNewFeatureBadge. When the badge is tapped, a blank value just hides the badge,
     * and any other value opens it in a WebView dialog.
     */
    String newFeatureUrl;
    /**
     * The helper is static, so one set of pending swipe deactivations, one timer and one snackbar
     * are shared by every instance of this screen.
     */
    private static final SwipeDeactivationHelper swipeDeactivationHelper = new SwipeDeactivationHelper();

    /**
     * Each load stamps this with its start time before it waits on updateCensusLock. A load that
     * finds a newer stamp once it holds the lock gives up.
     */
    protected long latestUpdateRequest;

    /**
     * A sticky request to reload patients from the database. Callers OR into it, and the loader
     * reads it and resets it to false inside the lock.
     */
    protected boolean needToLoadData;
    private boolean canStaffEditMobileCensus;
    private static final int SYNC_NOW_MENU_ITEM_ID = 1;

    @Override
    public boolean isScreenCurrentlyRefreshing() {
        return refreshing;
    }

    @Override
    public void setScreenCurrentlyRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /**
     * Returns a builder-style intent helper, used by callers that want to start this screen.
     */
    public static CensusScreenIntentHelper newIntent(Context context) {
        return new CensusScreenIntentHelper(context);
    }

    private static class IntentHelperStub {
        String convoIdFromNotification;
        boolean shouldTryToRestore;
    }
    /**
     * Wraps whatever getIntent() returns at call time. Once onNewIntent has called setIntent,
     * later calls read the extras of the newest intent.
     */
    private CensusScreenIntentHelper getIntentHelper() {
        return new CensusScreenIntentHelper(getIntent());
    }

    /**
     * Cached census filters. Null means they were never loaded or have been invalidated, and
     * getCachedFilters reloads them from preferences. Many readers here only test the field for
     * null and do not call getCachedFilters.
     */
    private CensusFilters filters = null;

    private static final int DIALOG_CONNECTION = 2;

    private static final int DIALOG_APPOINTMENTS_DATE_PICKER = 3;

    private static final int DIALOG_REMOVED_FROM_CENSUS_GROUP = 4;
    private static final int DIALOG_NO_ACCESS_TO_CENSUS_GROUPS = 5;

    /**
     * Request codes for started activities. onActivityResult handles REQUEST_PICK_CHARGE before
     * its RESULT_OK check, so the popup helper also sees cancelled picks.
     */
    private static final int REQUEST_TRY_TO_CREATE_PATIENT = 1;
    private static final int REQUEST_PICK_CHARGE = 2;

    /**
     * Keeps the last role version that was set. getRoleVersionOfApp returns -1 until the first
     * value arrives.
     */
    private TrackedObservable<Long> roleVersionOfAppObservable = new TrackedObservable<Long>();
    private PerformanceMonitoring.Handle performanceMonitoring = Singletons.getPerformanceMonitoring().createTaggedHandle("CensusScreen");

    /**
     * Rebuilds the census and appointments switcher labels, each with a count, and decides which
     * title views are visible. Filters that are null are treated as empty sets. Besides the views,
     * it reads the database several times: for appointments, groups, profiles, locations and
     * active patients.
     */
    protected final void redrawTitleBar() {
        final Set<Long> currentProfileIds = filters == null ? new HashSet<Long>() : filters.getProfileIds();
        final Set<Long> currentLocationIds = filters == null ? new HashSet<Long>() : filters.getLocationIds();
        final Map currentCustomFields = filters == null ? new HashMap<>() : filters.getCustomFields();
        boolean anyAppointments = false;
        // For role versions 3 and 2, the appointments view is treated as having no appointments.
        // The plain census title then replaces the switcher.
        if (getRoleVersionOfApp() == 3L
                || getRoleVersionOfApp() == 2L) {
            anyAppointments = false;
        } else {
            anyAppointments = DatabaseHelper.get().getAppointments().hasAnyAppointmentsAtAll(getApplicationContext());
        }

        // If the filters still point at the appointments view but there are no appointments, the
        // screen falls back to the census. It turns the flag off, reloads with an adapter rebuild,
        // and stores the flag in preferences on a background thread.
        if ((filters != null && filters.isOnAppointmentsScreen()) && !anyAppointments) {
            filters.setIsOnAppointmentsScreen(false);
            loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, false, false, 0);
            new AsyncTask<Void, Void, Void>() {
                @Override protected Void doInBackground(Void... params) {
                    UserPreferencesManager.updateCensusFilterIsOnAppointmentScreen(getApplicationContext(), filters.isOnAppointmentsScreen());
                    return null;
                }
            }.execute();
        }

        StringBuilder censusTextBuilder = new StringBuilder();
        StringBuilder appointmentsTextBuilder = new StringBuilder();

        appointmentsTextBuilder.append(getString(R.string.appointments_title));

        // The provider part comes first, for example "AB " for one provider or "2P " for two
        // providers.
        if (!currentProfileIds.isEmpty()) {
            censusTextBuilder.append(getCensusTitleStringIfAnyForProviderFilters(currentProfileIds));
        }

        boolean haveAnything = false;
        // In multi-census mode with a selected group, the group name starts the label, cut to 14
        // characters by StringUtils.abbreviate with a trailing ellipsis. haveAnything then makes a
        // single location show as "1L". Otherwise the generic census title is added only when
        // there is no location filter or no appointment at all.
        if (PMDUtils.isMultiCensus(getApplicationContext()) && StringUtils.isNotEmpty(PMDUtils.getSelectedCensusGroup(getApplicationContext()))) {
            Group group = DatabaseHelper.get().getGroups().getCensusGroups(getApplicationContext()).get(Long.valueOf(PMDUtils.getSelectedCensusGroup(getApplicationContext())));
            if (group != null) {
                censusTextBuilder.append(StringUtils.abbreviate(group.getName(), 14)).append(' ');
                haveAnything = true;
            }
        } else if (currentLocationIds.isEmpty() || !anyAppointments) {
            censusTextBuilder.append(getString(R.string.census_title)).append(' ');
        }

        // Worked example: one provider with initials "AB", locations {7, 9}, appointments present,
        // and not multi-census. That gives "AB " + "@ " + "2L", which is "AB @ 2L". The "@ "
        // separator is added only when a provider part exists or there are no appointments.
        if (!currentLocationIds.isEmpty()) {
            if (currentProfileIds.size() > 0 || !anyAppointments) {
                censusTextBuilder.append('@').append(' ');
            }

            censusTextBuilder.append(getCensusTitleStringIfAnyForLocationFilters(
                    currentLocationIds,
                    currentProfileIds,
                    haveAnything
            ));
        }

        // Trims the trailing spaces left by the parts that end in ' ' before the counts are
        // appended.
        censusTextBuilder = PMDUtils.trim(censusTextBuilder);
        appointmentsTextBuilder = PMDUtils.trim(appointmentsTextBuilder);


        // The count uses active patients from all locations while a text search is active, and
        // otherwise only from the visible locations. It applies the same predicate as the census,
        // with an empty text. The appointment count is the size of getList, not of the per-day
        // list the adapter shows.
        List<Patient> activePatients = DatabaseHelper.get().getPatients().getActivePatients(getApplicationContext(), PatientsTableHelper.CAN_USE_CACHED, hasPatientSearch() ? null : getVisibleLocations());
        List<Patient> filteredPatients = (new ArrayList<>(activePatients));
        CensusFilteringPredicate predicate = new CensusFilteringPredicate(getApplicationContext(), false, "", currentLocationIds, currentProfileIds, currentCustomFields);
        CollectionUtils.filter(filteredPatients, predicate);
        int apptsCount = DatabaseHelper.get().getAppointments().getList(getApplicationContext()).size();

        // For example "AB @ 2L" becomes "AB @ 2L (12)" when 12 patients pass the predicate.
        censusTextBuilder.append(" (" + filteredPatients.size() + ")");
        appointmentsTextBuilder.append(" (" + apptsCount + ")");

        TextToggleButton goToCensusButton = (TextToggleButton)findViewById(R.id.census_appts_switcher_census_text);
        TextToggleButton goToApptsButton = (TextToggleButton)findViewById(R.id.census_appts_switcher_appts_text);
        TextView noApptsCensusTitle = (TextView)findViewById(R.id.census_no_appts_title_text);
        View apptsSwitchContainer = findViewById(R.id.census_appts_switcher_container);
        // If any of the four views is missing, no label or visibility is changed at all.
        if (goToCensusButton != null && goToApptsButton != null && noApptsCensusTitle != null && apptsSwitchContainer != null) {
            censusTextBuilder = PMDUtils.trim(censusTextBuilder);
            appointmentsTextBuilder = PMDUtils.trim(appointmentsTextBuilder);

            View filterContainer = getSearchBar(CensusScreen.this);
            noApptsCensusTitle.setText(censusTextBuilder);
            // The plain title gets the unpadded text. The toggle buttons get a copy with one space
            // on each side, and setText, setTextOn and setTextOff all use the same string, so the
            // label does not change with the toggle state.
            censusTextBuilder.insert(0, ' ');
            censusTextBuilder.append(' ');
            goToCensusButton.setText(censusTextBuilder);
            goToCensusButton.setTextOn(censusTextBuilder);
            goToCensusButton.setTextOff(censusTextBuilder);
            appointmentsTextBuilder.insert(0, ' ');
            appointmentsTextBuilder.append(' ');
            goToApptsButton.setText(appointmentsTextBuilder);
            goToApptsButton.setTextOn(appointmentsTextBuilder);
            goToApptsButton.setTextOff(appointmentsTextBuilder);
            // While the search bar is visible, both titles are hidden. Otherwise the switcher
            // shows when appointments exist, and the plain census title shows when they do not.
            if (filterContainer == null || filterContainer.getVisibility() != View.VISIBLE) {
                if (anyAppointments) {
                    noApptsCensusTitle.setVisibility(View.GONE);
                    apptsSwitchContainer.setVisibility(View.VISIBLE);
                } else {
                    noApptsCensusTitle.setVisibility(View.VISIBLE);
                    apptsSwitchContainer.setVisibility(View.GONE);
                }
            } else {
                noApptsCensusTitle.setVisibility(View.GONE);
                apptsSwitchContainer.setVisibility(View.GONE);
            }

            TextView censusFilterText = (TextView)findViewById(R.id.census_filters_text_label);
            if (censusFilterText != null) {
                // On the appointments view the filter button invites the user to choose a date. On
                // the census view it shows the usual filters title.
                censusFilterText.setText((filters != null && filters.isOnAppointmentsScreen()) ? R.string.appointments_filters_choose_date : R.string.filters_title);
            }
        }
    }

    private String getCensusTitleStringIfAnyForLocationFilters(
            Set<Long> currentLocationIds
            , Set<Long> currentProfileIds
            , boolean haveAlreadyBeenSetFromCensusGroup) {
        //IF: no locations selected then show "" 
        if (currentLocationIds.isEmpty()) {
            return "";
        }
        //ELSE IF: one location selected then show location name
        else if (currentLocationIds.size() == 1) {
            // When the group name already leads the title, a single location is shortened to "1L"
            // to keep the label short.
            if (haveAlreadyBeenSetFromCensusGroup) { 
                return "1L";
            }
            else {
                String locationName = DatabaseHelper.get().getLocations().getLocationName(currentLocationIds.iterator().next(), getApplicationContext());
                // A provider part already takes up space, so the location name is cut to 13
                // characters with an ellipsis. With no provider part the full name is used.
                return !currentProfileIds.isEmpty() ? StringUtils.abbreviate(locationName, 13) : locationName;
            }
        }
        //ELSE: more than one location selected then show number and "L"
        else {
            // For example three selected locations give "3L".
            return "" + currentLocationIds.size() + "L";
        }
    }

    private String getCensusTitleStringIfAnyForProviderFilters(
            final Set<Long> currentProfileIds
    ) {
        //IF: no profiles selected then show "" 
        if (currentProfileIds.isEmpty()) {
            return "";
        }
        //ELSE IF: one provider selected then show provider initials
        else if (currentProfileIds.size() == 1) {
            long myUserId = DatabaseHelper.get().getUniqueIds().getUserId(getApplicationContext());
            // If the only selected profile is the user's own id, the "my census" string is used
            // instead of that user's initials.
            if (currentProfileIds.contains(myUserId)) {
                return getString(R.string.census_title_my_census);
            } else {
                Profile profile = DatabaseHelper.get().getProfiles().getProfile(currentProfileIds.iterator().next(), getApplicationContext());
                if (profile != null) {
                    // A profile id with no stored profile gives an empty string, so the title goes
                    // on without a provider part.
                    return profile.getInitials() + ' ';
                } else {
                    return "";
                }
            }
        }
        //ELSE: more than one provider selected then show number and "P"
        else {
            // The trailing space separates this part from the next one. For example three
            // providers give "3P ".
            return String.valueOf(currentProfileIds.size()) + "P ";
        }
    }

    /**
     * Builds the legacy managed dialogs. The activity creates each id once and reuses it until
     * removeDialog is called. Ids not handled here fall through to the superclass.
     */
    @Override
    protected final Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_CONNECTION: {
                long lastConnected = DatabaseHelper.get().getSyncStatus().getLastSuccessfulSyncEndTime(getApplicationContext());
                // The last successful sync end time, in milliseconds, is printed with a Joda
                // pattern as year/month/day and 24-hour hours:minutes. The default time zone is
                // used.
                final String lastConnectedText = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm").print(lastConnected);
                AlertDialog.Builder builder = new AlertDialog.Builder(CensusScreen.this);
                builder.setMessage(getString(R.string.last_connected_at_time) + lastConnectedText)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.sync_now_menu_item), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Starts a sync from the dialog's positive button.
                        syncNow();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            }
            case DIALOG_APPOINTMENTS_DATE_PICKER: {
                // Joda months run from 1 to 12 and DatePicker months from 0 to 11. That is why one
                // is subtracted here and added back in onDateSet: March is 3 in Joda and 2 in the
                // picker.
                LocalDate initialDate = getCachedFilters().getDateToShowAppointments();
                int y = initialDate.getYear();
                int m = initialDate.getMonthOfYear() - 1;
                int d = initialDate.getDayOfMonth();
                return new FixedDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                            int dayOfMonth) {
                        if (!getCachedFilters().isOnAppointmentsScreen()) {
                            //no longer on the appointments screen, so don't navigate appointments
                            return;
                        }
                        LocalDate date = new LocalDate(year, monthOfYear+1, dayOfMonth);
                        // setDateToShowAppointments returns false for a date it refuses. The
                        // screen then shows a toast and keeps the current list without reloading.
                        boolean canShowApt = filters.setDateToShowAppointments(date, getApplicationContext());
                        if (!canShowApt) {
                            showErrorMessageWhenNavigatingToOldAppointmentDate();
                        } else {
                            loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, false, false, 0);
                        }
                    }
                }, y, m, d);
            }
            // Closing this dialog first removes invalid group filters on a background thread. It
            // then reloads with an adapter rebuild and cancels the dialog on the UI thread.
            case DIALOG_REMOVED_FROM_CENSUS_GROUP: {
                AlertDialog.Builder builder = new AlertDialog.Builder(CensusScreen.this);
                builder.setMessage(R.string.census_groups_removed_access)
                .setCancelable(true)
                .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                UserPreferencesManager.removeInvalidGroupFilters(getActivity().getApplicationContext());
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, false, false, 0);
                                dialog.cancel();
                            }
                        }.execute();
                    }
                });
                return builder.create();
            }
            // Both cancelling and OK remove invalid group filters in the background, then clear
            // the text filter and hide the search bar. OK also cancels the dialog first.
            case DIALOG_NO_ACCESS_TO_CENSUS_GROUPS: {
                AlertDialog.Builder builder = new AlertDialog.Builder(CensusScreen.this);
                builder.setMessage(R.string.census_groups_no_access)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                         new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                UserPreferencesManager.removeInvalidGroupFilters(getActivity().getApplicationContext());
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                clearTextFilterAndHideSearchBar(getSearchBar(census), census);
                            }
                        }.execute();
                    }
                })
                .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                UserPreferencesManager.removeInvalidGroupFilters(getActivity().getApplicationContext());
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                dialog.cancel();
                                clearTextFilterAndHideSearchBar(getSearchBar(census), census);
                            }
                        }.execute();
                    }
                });
                return builder.create();
            }
        }
        // mandatory upgrade dialog
        if (id == 997) {
            // The dialog cannot be cancelled. OK opens the upgrade URL when there is one, pauses
            // on a background thread, and then finishes this activity from onPostExecute.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.mandatory_upgrade))
                   .setCancelable(false)
                   .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           new AsyncTask<Void, Void, Void>() {
                               @Override protected Void doInBackground(Void... params) {
                                   String s = getUpgradeUrl();
                                   if (!StringUtils.isEmpty(s)) {
                                       WebUrlIntentHelper.startForUrl(getScreen(), s);
                                   }
                                   try {
                                       Thread.sleep(3*1000); //wait 3 seconds before finishing
                                   } catch (InterruptedException e) {
                                   }
                                   return null;
                               }
                               @Override protected void onPostExecute(Void param) {
                                   finish();
                               }
                           }.execute();
                       }
                   });
            return builder.create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * A static lock, so the settings step of loads from every instance runs one at a time.
     */
    private static final Object updateCensusLock = new Object();
    /**
     * Holds ids of patients this screen deactivated by swipe. They are recorded just before the
     * real deactivation, so the matching discharge broadcast shows no "deactivated" toast. Each id
     * is removed the first time it is matched.
     */
    private final Set<Long> ignoreDeactivations = new HashSet<>();
    /**
     * Handles local data-change broadcasts. A discharge shows a toast and may remove the row in
     * place. A location or provider change on the census view checks whether the patient still
     * passes the filters. A created patient clears the search. The method ends with either a
     * reload or a row redraw, unless an in-place removal already returned.
     */
    private final BroadcastReceiver localDataChangedReceiver = new BroadcastReceiver() {
        @Override public final void onReceive(final Context context, Intent data) {
            if (!LocalDataChangeIntentHelper.isMatchingIntent(data)) {
                return;
            }
            boolean isOnAppointmentsScreen = filters == null ? false : filters.isOnAppointmentsScreen();
            LocalDataChangeIntentHelper helper = new LocalDataChangeIntentHelper(data);
            final long patientId = helper.getPatientId();
            boolean isDifferentPatient = helper.getNeedsPatientReloadFromDb();
            boolean isLocationOrProviderChange = helper.getLocationOrRoundingOrOwningChange();
            boolean wasDischarge = helper.getWasDischarge();
            long[] deactivatedGroups = helper.getDeactivatedCensusGroups();
            boolean createdPatient = helper.getDidCreatePatient();

            if (wasDischarge) {
                if (patientId > 0) {
                    if (ignoreDeactivations.contains(patientId)) {
                        ignoreDeactivations.remove(patientId);
                    } else {
                        // The patient name is looked up on the database thread, and the toast is
                        // shown on the UI thread.
                        Threading.runDatabaseToUiWork(
                                () -> DatabaseHelper.get().getPatients().getPatient(
                                        patientId,
                                        getApplicationContext(),
                                        false
                                ),
                                patient -> Toast.makeText(
                                        getApplicationContext(),
                                        getString(R.string.patient_deactivated, patient.getName(getApplicationContext())),
                                        Toast.LENGTH_LONG
                                ).show());
                    }

                    // In-place removal applies only on the census view with no text search. Every
                    // other case falls through to the general reload at the end.
                    if (!isOnAppointmentsScreen && TextUtils.isEmpty(getTextFilter())) {
                        //true when the deactivation applies to the census currently shown
                        boolean isInCurrentGroup = false;
                        if (PMDUtils.isMultiCensus(getApplicationContext())) {
                            try {
                                // A null, empty or non-numeric selected group makes parseLong
                                // throw. The discharge is then treated as outside the current
                                // group, and the screen reloads normally.
                                long currentGroupId = Long.parseLong(selectedCensusGroup);
                                if (deactivatedGroups != null) {
                                    for (long deactivatedGroup : deactivatedGroups) {
                                        if (deactivatedGroup == currentGroupId) {
                                            isInCurrentGroup = true;
                                            break;
                                        }
                                    }
                                }
                            } catch (NumberFormatException e) {
                                isInCurrentGroup = false;
                            }
                        } else {
                            // Without census groups there is only one census, so every discharge
                            // applies to it.
                            isInCurrentGroup = true;
                        }
                        if (isInCurrentGroup) {
                            if (censusAdapter != null) {
                                censusAdapter.removeActivePatient(
                                        new Patient(patientId)
                                );
                            }
                            // Asks the patients table to refresh its cache from the database.
                            // Later reads with CAN_USE_CACHED, including the title count, then no
                            // longer include the discharged patient.
                            DatabaseHelper.get().getPatients().getActivePatients(context, PatientsTableHelper.FORCE_REFRESH_FROM_DATABASE, null);

                            redrawTitleBar();
                            // Returning here skips the reload or redraw at the end, because the
                            // row and the title are already up to date.
                            return;
                        }
                    }
                }
            } else if (isLocationOrProviderChange && !isOnAppointmentsScreen) {
                // The patient is read off the UI thread. The filter check runs in onPostExecute
                // against the filters held at that moment.
                new AsyncTask<Void, Void, Patient>() {
                    @Override
                    protected Patient doInBackground(Void... voids) {
                        return DatabaseHelper.get().getPatients().getPatient(patientId, getApplicationContext(), false);
                    }

                    @Override
                    protected void onPostExecute(Patient patientToCheck) {
                        //need to make sure the patient is still included in their filter list otherwise
                        //we are displaying them but they are technically not a part of the current filter choice
                        if (patientToCheck != null) {
                            CensusFilteringPredicate predicate = new CensusFilteringPredicate(
                                    getApplicationContext(),
                                    false,
                                    "",
                                    filters == null ? new HashSet<Long>() : filters.getLocationIds(),
                                    filters == null ? new HashSet<Long>() : filters.getProfileIds(),
                                    filters == null ? new HashMap<>() : filters.getCustomFields()
                            );
                            boolean result = predicate.evaluate(patientToCheck);
                            if (!result) {
                                //show message explaining why they are no longer visible
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.patient_no_longer_visible_due_to_filters,
                                                patientToCheck.getName(getApplicationContext())),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }.execute();
            }

            // Clearing the search makes sure a patient created from a search is visible in the
            // full census.
            if (createdPatient) {
                clearTextFilterAndHideSearchBar(getSearchBar(census), census);
            }

            if(isDifferentPatient) {
                // Reloads without rebuilding the adapter. A created patient's id is passed so that
                // row is selected, and 0 otherwise keeps the current selection.
                loadPatientsOnNewThreadAndRefreshCensusOnUiThread(false, isDifferentPatient, false,
                        createdPatient ? patientId : 0);
            } else if (censusAdapter != null) {
                censusAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Static locks. cacheFiltersLock guards loading and clearing the filters field. logoutLock,
     * together with hasLoggedOut, makes onLogout act only once per instance.
     */
    private static final Object cacheFiltersLock = new Object();
    private static final Object logoutLock = new Object();
    private boolean hasLoggedOut = false;

    /**
     * After this call the next getCachedFilters reads fresh filters from preferences.
     */
    private final void clearCachedFilters() {
        synchronized (cacheFiltersLock) {
            filters = null;
        }
    }

    private Set<Long> getVisibleLocations() {
        return DatabaseHelper.get().getLocations().getAllLocationsWithoutUnspecifiedAndOfficeIdSet(this.getApplicationContext());
    }

    /**
     * A change to the filters drops the cached copy and reloads with an adapter rebuild, so every
     * view built from the old filters is replaced.
     */
    private final BroadcastReceiver filtersChangedReceiver = new BroadcastReceiver() {
        @Override public final void onReceive(Context context, Intent data) {
            if (!UserPreferencesManager.isCensusFilterChangeBroadcast(data)) {
                return;
            }
            clearCachedFilters();
            loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, false, false, 0);
        }
    };

    /**
     * Set after the first finished search refresh has sent the drafts-reloaded broadcast. Later
     * refreshes do not send it again.
     */
    private boolean everLoadedDrafts;
    private final BroadcastReceiver draftsChangedReceiver = new BroadcastReceiver() {
        @Override public final void onReceive(Context context, Intent data) {
            if (!DraftsScreen.isDraftsReloadedBroadcast(data)) {
                return;
            }
            checkForDraftVisits();
        }
    };

    private final BroadcastReceiver messagesChangedReceiver = new BroadcastReceiver() {
        @Override public final void onReceive(Context context, Intent data) {
            if (!MessagesTableHelper.isMessagesReloadedBroadcast(data)) {
                return;
            }
            // Passing false only updates the unread badge and never opens the conversation screen.
            checkForMessages(false);
        }
    };

    /**
     * On every resume the screen handles a conversation id from a notification, checks the upload
     * and download queues, and refreshes the away message. In the messaging-only version it goes
     * straight to the conversation screen.
     */
    @Override public void onResume() {
        super.onResume();
        checkForMessageNotification();

        checkWorkerQueues();

        boolean isForDialerPhone = RoleUtils.isMessagingOnlyVersionOfApp(CensusScreen.this.getApplicationContext());
        if (isForDialerPhone) {
            startConversationActivityIfNecessary(true);
        }
        setAwayMessage();
    }

    /**
     * Maps each downloaded datatype code to a full reload or to a redraw of the rows. Some codes
     * also drop the cached filters. A reload wins over a redraw. For example [64, 16] on the
     * census view with no search only sets the redraw flag, so redrawCensus(true) runs. The
     * refresh spinner is stopped in every case.
     */
    @Override
    public final void handleDownloadedChangesToDatatype(final List<Integer> updatedDatatypes, boolean wasSuccessful) {
        // This local flag hides the field of the same name. The field is set later through the
        // isDifferentPatient argument of the reload.
        boolean needToLoadData = false;
        boolean needToRedrawCensus = false;

        // Reads the screen mode once, so every code in the loop is judged against the same view.
        final boolean isOnAppointmentsScreen = filters == null ? false : filters.isOnAppointmentsScreen();

        for (int updatedDatatype: updatedDatatypes) {
            if (updatedDatatype == 1) {
                clearCachedFilters();
                needToLoadData = true;
            } else if (updatedDatatype == 2) {
                clearCachedFilters();
                needToLoadData = true;
            } else if (updatedDatatype == 16) {
                if (isOnAppointmentsScreen || hasPatientSearch()) {
                    needToLoadData = true;
                }
            } else if (updatedDatatype == 531441) {
                if (!isOnAppointmentsScreen) {
                    needToLoadData = true;
                }
            } else if (updatedDatatype == 64) {
                needToRedrawCensus = true;
            } else if (updatedDatatype == 512) {
                if (isOnAppointmentsScreen) {
                    needToLoadData = true;
                } else {
                    needToRedrawCensus = true;
                }
            } else if (updatedDatatype == 8192) {
                clearCachedFilters();
                needToLoadData = true;
            } else if (updatedDatatype == 16384) {
                clearCachedFilters();
                needToLoadData = true;
            } else if (updatedDatatype == 32) {
                clearCachedFilters();
                needToLoadData = true;
            } else if (updatedDatatype == 1594323) {
                if (!isOnAppointmentsScreen) {
                    needToLoadData = true;
                }
            } else if (updatedDatatype == 262144) {
                needToLoadData = true;
            }
        }

        if(needToLoadData) {
            // isDifferentPatient is true, so the loader sets its sticky flag and reloads patients
            // and appointments from the database. The adapter itself is kept.
            loadPatientsOnNewThreadAndRefreshCensusOnUiThread(false, true, false, 0);
        } else if (needToRedrawCensus) {
            redrawCensus(true);
        }

        // Copies the field to a local, so the null check and the call both use the same reference.
        SwipeToRefreshSyncLayout refreshLayout = this.refreshLayout;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshing = false;
        }
    }

    private final void showErrorMessageWhenNavigatingToOldAppointmentDate() {
        Toast t = Toast.makeText(getApplicationContext(), "Can't go back that far due to your appointment archiving settings.", Toast.LENGTH_SHORT);
        t.show();
    }

    /**
     * Returns the class name of the top activity in the first task that
     * ActivityManager.getRunningTasks(1) returns.
     */
    public final String getTopActivityStackName() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
    }

    /**
     * Handles two broadcasts. When a search starts, it redraws the title and rebuilds the
     * create-patient button for the current text. When a search completes, it scrolls to the
     * chosen row, and on the final completion it refreshes the visit cache and redraws.
     */
    private final BroadcastReceiver searchChangedReceiver = new BroadcastReceiver() {
        @Override public final void onReceive(Context context, Intent data) {
            if (SearchStartingIntentHelper.isSearchStartingIntent(data)) {
                redrawTitleBar();

                ViewGroup par = (ViewGroup)findViewById(R.id.create_patient_layout);
                if (par != null) {
                    boolean haveTextFilter = !StringUtils.isBlank(getTextFilter());
                    // The container is emptied every time, so a blank filter leaves no create
                    // button.
                    par.removeAllViews();

                    if (haveTextFilter) {
                        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        par = (ViewGroup) inflater.inflate(R.layout.create_patient_button, par);
                        View view = par.findViewById(R.id.create_patient_button);
                        TextView button = (TextView) view.findViewById(R.id.create_patient_button_text);

                        // Inside this branch the filter is never blank, so the label is always the
                        // create text followed by the quoted filter, for example create label + "
                        // 'smith'".
                        button.setText(haveTextFilter ? getString(R.string.create_patient_label) + " '" + PMDUtils.notNull(getTextFilter()) + "'" : getString(R.string.create_patient_label));
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // capitalizeFully lowercases the text and capitalizes after spaces
                                // and commas, so "smith, john" becomes "Smith, John".
                                String patientLastName = WordUtils.capitalizeFully(getTextFilter().toString(), new char[]{' ', ','});
                                // Location ids are joined with commas, for example {3, 8} gives
                                // "3,8". A null id set gives null.
                                String locIds = getCachedFilters().getLocationIds() == null ? null : StringUtils.join(getCachedFilters().getLocationIds(), ",");
                                PatientScreen
                                        .newIntent(getScreen())
                                        .withPatientFullName(patientLastName)
                                        .withPatientLocationIds(locIds)
                                        .withIsCreate()
                                        .forActivityResult()
                                        .start(
                                            getScreen(),
                                            REQUEST_TRY_TO_CREATE_PATIENT
                                        );
                            }
                        });
                        // Detaches the inflated button and adds it again, so it ends up as the
                        // last child of the container.
                        par.removeView(view);
                        par.addView(view);
                    }
                }
            } else if (SearchCompletedIntentHelper.isSearchCompletedIntent(data)) {

                SearchCompletedIntentHelper helper = new SearchCompletedIntentHelper(data);

                //Scroll the census list to the position the search selected.
                final int posToScroll = helper.getPositionToSelect();
                // A negative position means there is nothing to scroll to. The scroll runs in
                // onPostExecute of a task that does no background work, so it happens on the UI
                // thread once that task's turn comes.
                if (posToScroll >= 0) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void v) {
                            getRecyclerView();
                            if (censusRecyclerViewLayoutManager != null) {
                                censusRecyclerViewLayoutManager.scrollToPosition(posToScroll);
                            }
                        }
                    }.execute();
                }

                // Intermediate search results stop here. Only the final completion redraws the
                // title and refreshes the caches.
                if (!data.getBooleanExtra("isFinallyCompleted", false)) {
                    return;
                }

                redrawTitleBar();

                // Worked example: requests stamped 100 and 105 set the field to 105. The first
                // task then sees 100 ≠ 105 inside the mutex and returns false, so only the second
                // one loads the charges and refreshes the visit cache.
                final long currentTimeAtThisRequest = System.currentTimeMillis();
                mostRecentVisitCacheRequestTime = Math.max(
                    currentTimeAtThisRequest,
                    mostRecentVisitCacheRequestTime
                );

                //Refresh visuals
                new AsyncTask<Void, Void, Boolean>() {
                    @Override protected Boolean doInBackground(Void... params) {
                        synchronized (visitCacheRefreshMutex) {
                            //only the most recent of several rapid requests does the work
                            if(currentTimeAtThisRequest != mostRecentVisitCacheRequestTime) {
                                return false;
                            }

                            //load the charges, then refresh the visit cache without the draft visits
                            DatabaseHelper.get().getCharges().getList(getApplicationContext());
                            DatabaseHelper.get().getVisits().refreshCacheButNotDraftVisits(getApplicationContext());
                        }
                        return true;
                    }

                    @Override protected void onPostExecute(Boolean received) {
                        if (received) {
                            //redraw census and notes
                            redrawCensus(false);

                            new AsyncTask<Void, Void, Void>() {
                                @Override protected Void doInBackground(Void... params) {
                                    if (!everLoadedDrafts) {
                                        DraftsScreen.sendDraftsReloadedBroadcast(getApplicationContext());
                                        everLoadedDrafts = true;
                                    }
                                    DatabaseHelper.get().getReferrals().getList(getApplicationContext());
                                    DatabaseHelper.get().getDiagnoses().getList(getApplicationContext());
                                    return null;
                                }
                            }.execute();
                        }
                    }
                }.execute();
            }
        }
    };

    /**
     * A static mutex, so only one visit-cache refresh from these search tasks runs at a time
     * across instances.
     */
    private static final Object visitCacheRefreshMutex = new Object();

    /**
     * Removes the row from the adapter at once. The real deactivation, tagged with the current
     * census group, is only queued in the static helper, which shows the undo snackbar.
     */
    private void deactivatePatient(Patient patient) {
        if (censusAdapter != null) {
            censusAdapter.removeActivePatient(patient);
        }
        swipeDeactivationHelper.deactivate(patient, selectedCensusGroup, getRecyclerView());
    }

    /**
     * Reloads the screen. clearCurrentAndReset rebuilds the adapter behind a progress indicator.
     * isDifferentPatient forces patients to be reread from the database. checkForMessages updates
     * the badge afterwards and may open a conversation. currentPatientId selects that row; 0 keeps
     * the patient at the top when the adapter is rebuilt.
     */
    private final void loadPatientsOnNewThreadAndRefreshCensusOnUiThread(
            final boolean clearCurrentAndReset,
            final boolean isDifferentPatient,
            final boolean checkForMessages,
            final long currentPatientId
    )
    {
        new AsyncTask<Void, Void, Boolean>() {
            boolean stop = false;
            // This field initializer runs when the task is constructed, so the selected group is
            // read on the calling thread before any background work starts.
            final String newCensusGroup = PMDUtils.getSelectedCensusGroup(getApplicationContext());
            boolean needsToClearDBDataStructure = false;

            @Override protected Boolean doInBackground(Void... params) {
                final long beginWork = System.currentTimeMillis();
                // Latest call wins. Suppose call A stamps 1000 and call B stamps 1002. If A gets
                // the lock after B has stamped, then 1000 < 1002 and A stops. Two calls stamped in
                // the same millisecond both go on.
                latestUpdateRequest = beginWork;

                // The request is ORed into the field before the stop check. A call that stops does
                // not lose its request for a patient reload, because the next call that proceeds
                // consumes it.
                CensusScreen.this.needToLoadData = CensusScreen.this.needToLoadData || isDifferentPatient;
                synchronized(updateCensusLock) {
                    if (beginWork < latestUpdateRequest) {
                        stop = true;
                        return false;
                    }

                    boolean isNewIsMultiCensusChoice = PMDUtils.isMultiCensus(getApplicationContext());
                    if (isNewIsMultiCensusChoice != isMultiCensus) {
                        //Settings for census group mode have been turned on or off
                        needsToClearDBDataStructure = true;
                    }
                    isMultiCensus = isNewIsMultiCensusChoice;

                    // With an empty group selection, invalid group filters are removed and the
                    // selection is read again. A changed selection just records the new group.
                    // Both cases force a patient reload.
                    if (isMultiCensus) {
                        if (StringUtils.isEmpty(newCensusGroup)) {
                            UserPreferencesManager.removeInvalidGroupFilters(getActivity().getApplicationContext());
                            CensusScreen.this.needToLoadData = true;
                            selectedCensusGroup = PMDUtils.getSelectedCensusGroup(getApplicationContext());
                        } else if (StringUtils.isEmpty(selectedCensusGroup) || !selectedCensusGroup.equals(newCensusGroup)) {
                            CensusScreen.this.needToLoadData = true;
                            selectedCensusGroup = newCensusGroup;
                        }
                    }
                    // Reads the sticky flag and resets it inside the lock, so exactly one
                    // proceeding call acts on each request.
                    boolean needToLoadPatients = CensusScreen.this.needToLoadData;
                    CensusScreen.this.needToLoadData = false;

                    // A change in the role version, in note viewing, or in the staff edit
                    // permission triggers an adapter rebuild. The adapter gets the role flag and
                    // the note permission in its constructor, and the swipe callback reads the
                    // staff edit value.
                    long newRoleVersionOfApp = RoleUtils.getRoleVersionOfApp(getApplicationContext());
                    if (getRoleVersionOfApp() != newRoleVersionOfApp) {
                        needsToClearDBDataStructure = true;
                    }
                    setRoleVersionOfApp(newRoleVersionOfApp);

                    boolean canViewNote = PMDUtils.canViewPatientNote(getApplicationContext());
                    if (canViewNote != canViewPatientNote) {
                        needsToClearDBDataStructure = true;
                    }
                    canViewPatientNote = canViewNote;

                    boolean canStaffEdit = PMDUtils.canStaffEditMobileCensus(getApplicationContext());
                    if (canStaffEdit != canStaffEditMobileCensus) {
                        needsToClearDBDataStructure = true;
                    }
                    canStaffEditMobileCensus = canStaffEdit;

                    // Loads the filters on this background thread, so the UI step below can read
                    // the field directly.
                    getCachedFilters();

                    //Refresh crash reporting tags
                    Singletons.getCrashReportingManager().refreshTaggingData(CensusScreen.this);
                    return needToLoadPatients;
                }
            }

            @Override protected void onPostExecute(Boolean needToLoadPatients) {
                // A call that stopped does no UI work at all.
                if (stop) {
                    PMDUtils.logComment("not continuing to load census because stop is true");
                    return;
                }

                showHideFieldsForNursePcpVersion();

                final Set<Long> currentLocationIds = filters == null ? new HashSet<Long>() : filters.getLocationIds();
                final Set<Long> currentProfileIds = filters == null ? new HashSet<Long>() : filters.getProfileIds();
                final Map currentCustomFields = filters == null ? new HashMap<>() : filters.getCustomFields();
                // The group id is passed only in multi-census mode with a selected group, and null
                // otherwise. Long.valueOf parses the stored string.
                final CensusFiltersById filtersById = new CensusFiltersById(isMultiCensus && StringUtils.isNotEmpty(selectedCensusGroup) ? Long.valueOf(selectedCensusGroup) : null,
                        currentProfileIds, currentLocationIds, currentCustomFields);
                // With no filters, appointments are shown for the date from
                // PMDUtils.getProfileCalendar().
                final LocalDate dateToShowAppointments = filters == null ? PMDUtils.getProfileCalendar() : filters.getDateToShowAppointments();
                // A non-blank text search always shows the census, whatever the filters say.
                final boolean isOnAppointmentsScreen = (filters == null ? false : filters.isOnAppointmentsScreen()) && StringUtils.isBlank(getTextFilter());

                long firstPatientId = 0;

                if (clearCurrentAndReset || needsToClearDBDataStructure) {
                    showProgressIndicator();

                    //Rebuild the adapter; the patients are loaded from the database on a background thread.
                    final RecyclerView censusRecyclerView = getRecyclerView();
                    if (censusRecyclerView != null) {
                        censusAdapter = new CensusAdapter(
                                census,
                                () -> new SearchQuery(PMDUtils.notNull(getTextFilter()), SearchType.PATIENT),
                                censusRecyclerView,
                                (TextView) findViewById(R.id.label_census_no_search_results),
                                filtersById,
                                isOnAppointmentsScreen,
                                patientLastVisitsHandler,
                                appointmentPatientAndVisitHandler,
                                customFieldsHandler,
                                getRoleVersionOfApp() == 3L || getRoleVersionOfApp() == 2L,
                                canViewPatientNote
                        );
                        // A new swipe callback comes with each new adapter. Role version 2 may
                        // swipe only when staff may edit the census, and every other role may
                        // always swipe. Swiping a patient row queues its deactivation and closes
                        // the instant-capture popup.
                        swipeCallback= new SimpleSwipeCallbackHelper<ViewHolder>() {
                            @Override
                            public boolean isItemViewSwipeEnabled() {
                                if (getRoleVersionOfApp() == 2L){
                                    return canStaffEditMobileCensus;
                                }
                                return true;
                            }

                            @Override
                            protected void onViewSwiped(ViewHolder holder, int swipeDirection) {
                                if (holder instanceof CensusAdapter.PatientViewHolder){
                                    CensusAdapter.PatientViewHolder patientViewHolder = (CensusAdapter.PatientViewHolder)holder;
                                    deactivatePatient(patientViewHolder.getPatient());
                                    getInstantCapturePopupHelper().dismiss();
                                }
                            }
                        };
                        new ItemTouchHelper(swipeCallback).attachToRecyclerView(censusRecyclerView);
                        // Before the new adapter is set, the patient in the old top row is noted,
                        // so the same patient stays selected after the rebuild.
                        if (currentPatientId <= 0) {
                            View currentTopView = censusRecyclerView.getChildAt(0);
                            if (currentTopView != null) {
                                Object tag = currentTopView.getTag();
                                if (tag != null && tag instanceof CensusAdapter.PatientViewHolder) {
                                    CensusAdapter.PatientViewHolder patientViewHolder = (CensusAdapter.PatientViewHolder)tag;
                                    firstPatientId = patientViewHolder.getPatientId();
                                }
                            }
                        }
                        censusRecyclerView.setAdapter(censusAdapter);
                    }
                }

                final long itemIdToSelect = firstPatientId;
                final boolean isOnAppointmentsScreenForReal = isOnAppointmentsScreen;

                //Load and format patient list data on another thread. Then stick it in the patient list on the UI thread.
                new AsyncTask<Void, Void, Void>() {
                    @Override protected Void doInBackground(Void... params) {
                        try {
                            Encryption.get(getApplicationContext());
                        } catch (EncryptionException ee) {
                            // A failure here is only logged, and the load goes on.
                            PMDUtils.logError(ee, "Failed to initialize encryption!");
                        }
                        try {
                            PMDUtils.initializeProfileTimezone(getApplicationContext());
                        } catch (InitialSyncNotCompletedException e) {
                            boolean wasInitialSyncCompleted = CensusScreen.wasInitialSyncAlreadyCompleted(getApplicationContext());
                            goToInitialSyncScreen("Initial sync was restarted unnecessarily initializing timeZone.", wasInitialSyncCompleted, false);
                            return null;
                        }
                        DatabaseHelper.get().getProfiles().cacheProfiles(getApplicationContext());
                        DatabaseHelper.get().getLocations().cacheLocations(getApplicationContext());
                        if (needToLoadPatients) {
                            DatabaseHelper.get().getPatients().getActivePatients(getApplicationContext(), PatientsTableHelper.FORCE_REFRESH_FROM_DATABASE, null);
                            DatabaseHelper.get().getAppointments().refreshCache(getApplicationContext());
                        }

                        // With custom-field filters, the cached active-patient list for the
                        // current scope is loaded here, on the background thread.
                        if (currentCustomFields != null && !currentCustomFields.isEmpty()) {
                            DatabaseHelper.get().getPatients().getActivePatients(getApplicationContext(), PatientsTableHelper.CAN_USE_CACHED, hasPatientSearch() ? null : getVisibleLocations());
                        }

                        DatabaseHelper.get().getAppointments().getListForDay(getApplicationContext(), dateToShowAppointments);
                        return null;
                    }

                    @Override protected void onPostExecute(Void v) {
                        // If the selected group is no longer accessible, a dialog appears instead
                        // of the list update. Its OK button cleans the filters and reloads.
                        if (isMultiCensus && StringUtils.isNotEmpty(newCensusGroup) &&
                                !DatabaseHelper.get().getGroups().getAccessibleCensusGroups(getApplicationContext()).containsKey(Long.valueOf(newCensusGroup))) {
                            showDialog(DIALOG_REMOVED_FROM_CENSUS_GROUP);
                        } else {
                            if (censusAdapter != null) {
                                censusAdapter.setItemIdToSelect(currentPatientId <= 0 ? itemIdToSelect : currentPatientId);
                                List<Patient> activePatients = DatabaseHelper.get().getPatients().getActivePatients(getApplicationContext(),
                                        PatientsTableHelper.CAN_USE_CACHED, hasPatientSearch() ? null : getVisibleLocations());
                                // Patients still waiting out the undo window are still active in
                                // the database. They are removed from this list so swiped rows do
                                // not reappear.
                                for (SwipeDeactivationHelper.Deactivation deactivation : swipeDeactivationHelper.getPendingDeactivations()) {
                                    activePatients.remove(deactivation.patient);
                                }
                                censusAdapter.underlyingDataChanged(
                                        activePatients,
                                        DatabaseHelper.get().getAppointments().getListForDay(getApplicationContext(), dateToShowAppointments),
                                        filtersById,
                                        isOnAppointmentsScreenForReal,
                                        PMDUtils.notNull(getTextFilter()),
                                        false
                                );
                            }
                            // The progress indicator is hidden even when there is no adapter to
                            // update.
                            hideProgressIndicator();

                            if (checkForMessages) {
                                CensusScreen.this.checkForMessages(true);
                            }
                        }
                    }
                }.execute();
            }
        }.execute();
    }

    /**
     * Runs on the appointment worker's looper. If the row was rebound to another appointment while
     * the message waited, the ids differ and the work is dropped. Otherwise it loads the visits
     * that mark the patient as seen for that location and start time, and posts the row update to
     * the UI thread.
     */
    public static final class AppointmentPatientAndVisitLoaderHandler extends Handler {
        private final CensusScreen activity;
        public AppointmentPatientAndVisitLoaderHandler(Looper looper, CensusScreen activity) {
            super(looper);
            this.activity = activity;
        }
        @Override
        public final void handleMessage(final Message msg) {
            DataPackageAppointment appointmentFetchRequest = (DataPackageAppointment)msg.obj;
            if (appointmentFetchRequest.getAppointmentId() != appointmentFetchRequest.getAppointmentDisplayFields().getAppointmentId()) { return; }
            List<Visit> visits = DatabaseHelper.get().getVisits().getVisitsForAppointmentThatMarkPatientAsSeen(
                    activity.getApplicationContext(),
                    appointmentFetchRequest.getPatientId(),
                    appointmentFetchRequest.getLocationId(),
                    appointmentFetchRequest.getStartTime()
            );
            activity.runOnUiThread(new AppointmentFieldUpdater(appointmentFetchRequest, visits));
        }
    }

    /**
     * Runs on the last-visits worker's looper. It uses the same stale check as the appointment
     * handler, loads the cache entry for this one patient for today and the current user, and
     * posts the result to the UI thread.
     */
    public static final class PatientLastVisitsHandler extends Handler {
        private final CensusScreen activity;
        public PatientLastVisitsHandler(Looper looper, CensusScreen activity) {
            super(looper);
            this.activity = activity;
        }
        @Override
        public final void handleMessage(final Message msg) {
            DataPackagePatient lastVisitFetchRequest = (DataPackagePatient)msg.obj;
            if (lastVisitFetchRequest.getPatientId() != lastVisitFetchRequest.getLastVisitField().getPatientId()) { return; }
            VisitCache cache = DatabaseHelper.get().getVisits().getVisitCache(1);

            List<Patient> patientList = new ArrayList<Patient>(1);
            patientList.add(new Patient(lastVisitFetchRequest.getPatientId()));
            // In multi-census mode, notes are queried for the accessible groups plus group 0.
            // Otherwise null is passed.
            Collection<Long> censusGroupsToQueryNotesFor = null;
            if (PMDUtils.isMultiCensus(activity.getApplicationContext())) {
                censusGroupsToQueryNotesFor = new HashSet<>();
                censusGroupsToQueryNotesFor.addAll(DatabaseHelper.get().getGroups().getAccessibleCensusGroups(activity.getApplicationContext()).keySet());
                //also query group id 0 besides the accessible census groups
                censusGroupsToQueryNotesFor.add(0L);
            }
            cache.loadCacheEntriesFromDatabase(patientList, new LocalDate(), DatabaseHelper.get().getUniqueIds().getUserId(activity.getApplicationContext()), censusGroupsToQueryNotesFor);
            activity.runOnUiThread(new LastVisitFieldUpdater(lastVisitFetchRequest, cache.getExistingCacheEntry(lastVisitFetchRequest.getPatientId())));
        }
    }

    /**
     * Acts only once per instance. It marks that login is needed, records a password change when
     * there is one, opens the login screen with the mismatch flag, and only then runs the
     * superclass logout.
     */
    @Override public final void onLogout(boolean hasPasswordChanged, boolean isDeviceUnauthorized) {
        synchronized (logoutLock) {
            if (!hasLoggedOut) {
                DatabaseHelper.get().getLoginInfo().setNeedsToLogin(true, getApplicationContext(), hasPasswordChanged, false);

                if (hasPasswordChanged) {
                    DatabaseHelper.get().getLoginInfo().setPasswordChanged(true, getApplicationContext());
                }

                LoginPasswordScreen.newIntent(this).withPasswordMismatch(hasPasswordChanged).startActivity(this);

                super.onLogout(hasPasswordChanged, isDeviceUnauthorized);
                hasLoggedOut = true;
            }
        }
    }

    /**
     * When initial sync had already completed, the restart is logged as a SyncResetException with
     * the decorated message. The preparation step then runs in the background, and the move to the
     * sync screen happens on the UI thread.
     */
    @Override
    public final void goToInitialSyncScreen(String logMessage, boolean wasInitialSyncAlreadyCompleted, boolean wasUnexpected) {

        if (wasInitialSyncAlreadyCompleted) {
            logMessage = getSyncResetMessage(logMessage);
            PMDUtils.logError(new SyncResetException(logMessage), logMessage);
        }
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... params) {
                onGoToInitialSync();
                return null;
            }
            @Override protected void onPostExecute(Void param) {
                doGoToInitialSync();
            }
        }.execute();
    }

    /**
     * Frees what onCreate set up: the popup helper, the five receivers, the three worker loopers,
     * and the subscriptions to the static deactivation helper.
     */
    @Override protected final void onDestroy() {
        super.onDestroy();
        if (instantCapturePopupHelper != null) {
            instantCapturePopupHelper.cleanup();
            instantCapturePopupHelper = null;
        }
        // The receivers were registered on the application context, so they are unregistered there
        // too. An IllegalArgumentException ends this sequence of calls, and it is swallowed.
        try {
            getApplicationContext().unregisterReceiver(searchChangedReceiver);
            getApplicationContext().unregisterReceiver(localDataChangedReceiver);
            getApplicationContext().unregisterReceiver(filtersChangedReceiver);
            getApplicationContext().unregisterReceiver(draftsChangedReceiver);
            getApplicationContext().unregisterReceiver(messagesChangedReceiver);
        } catch (IllegalArgumentException e) {
        }
        if (patientLastVisitsWorker != null) {
            patientLastVisitsWorker.quit();
        }
        if (customFieldsWorker != null) {
            customFieldsWorker.quit();
        }
        if (appointmentPatientAndVisitWorker != null) {
            appointmentPatientAndVisitWorker.quit();
        }
        if (swipeUndoSubscription != null) {
            swipeUndoSubscription.unsubscribe();
            swipeUndoSubscription = null;
        }
        if (preDeactivationSubscription != null) {
            preDeactivationSubscription.unsubscribe();
            preDeactivationSubscription = null;
        }
    }

    /**
     * Stores the new intent so getIntentHelper reads its extras. The restore extra is put on that
     * same Intent object, so startConversationActivityIfNecessary sees it through getIntent().
     */
    @Override protected void onNewIntent(Intent data) {
        super.onNewIntent(data);
        setIntent(data);
        checkForMessageNotification();
        checkWorkerQueues();
        boolean isForDialerPhone = RoleUtils.isMessagingOnlyVersionOfApp(CensusScreen.this.getApplicationContext());

        data.putExtra("shouldTryToRestore", true);
        startConversationActivityIfNecessary(isForDialerPhone);
    }

    /**
     * If the intent carries a non-empty conversation id from a notification, the id is removed
     * through the helper. It is written to restorePreferences under the after-login key when login
     * is still needed, and under the plain key otherwise. The intent is then marked for restore.
     */
    private void checkForMessageNotification() {
        CensusScreenIntentHelper helper = getIntentHelper();
        if (helper.hasConvoIdFromNotification() && !StringUtils.isEmpty(helper.getConvoIdFromNotification())) {
            String convoId = helper.getConvoIdFromNotification();
            helper.withConvoIdFromNotification(null);
            if (DatabaseHelper.get().getLoginInfo().needsToLogin(this.getApplicationContext())) {
                SharedPreferences.Editor editor = PMDUtils.getSharedPreferencesEditor(this.getApplicationContext(), "restorePreferences");
                editor.putString("afterLoginRestoreToConvoId", convoId);
                // commit writes synchronously, so the stored id is in place before any later read
                // of that key.
                editor.commit();
            } else {
                SharedPreferences.Editor editor = PMDUtils.getSharedPreferencesEditor(this.getApplicationContext(), "restorePreferences");
                editor.putString("restoreToConvoId", convoId);
                editor.commit();
            }
            helper.withShouldTryToRestore();
        }
    }

    /**
     * When forced, the conversation screen opens at once. Otherwise, only when the intent asks for
     * a restore, the after-login key is read and then the plain key, each on a background task.
     * The screen opens if either key holds a non-empty value.
     */
    private void startConversationActivityIfNecessary(final boolean startEvenIfNotRestoring) {
        Object lock = new Object();
        synchronized (lock) {
            if (getIntentHelper().getShouldTryToRestore() || startEvenIfNotRestoring) {
                if (startEvenIfNotRestoring) {
                    openConversationScreen(true);
                } else {
                    new ReadPreferenceTask(getApplicationContext(), "afterLoginRestoreToConvoId") {
                        @Override
                        protected void taskExecuted(String restoreToConvoId) {
                            if (StringUtils.isNotEmpty(restoreToConvoId)) {
                                openConversationScreen(true);
                            } else {
                                new ReadPreferenceTask(getApplicationContext(), "restoreToConvoId") {
                                    @Override
                                    protected void taskExecuted(String restoreToConvoId) {
                                        if (StringUtils.isNotEmpty(restoreToConvoId)) {
                                            openConversationScreen(true);
                                        }
                                    }
                                }.execute();
                            }
                        }
                    }.execute();
                }
            }
        }
    }

    /**
     * When onboarding should be shown, both screens start together. startActivities puts the last
     * intent on top, so onboarding appears above the conversation screen.
     */
    private void openConversationScreen(final boolean withOnboarding) {
        Intent conversationScreenIntent = ConversationScreen.newIntent(this).getIntent();

        if (withOnboarding) {
            TelehealthOnboardingProperties properties = TelehealthOnboardingProperties.getForCurrentUser(this);
            if (TelehealthOnboardingActivity.shouldShow(this, properties)) {
                startActivities(new Intent[]{conversationScreenIntent, TelehealthOnboardingActivity.newIntent(this, properties).getIntent()});
                return;
            }
        }
        startActivity(conversationScreenIntent);
    }

    private void checkWorkerQueues() {
        UploadQueueManager.getInstance().checkQueue(getApplicationContext());
        DownloadQueueManager.getInstance().checkQueue(getApplicationContext());
    }

    /**
     * Charge-pick results go to the popup helper whatever the result code. A created patient that
     * returns a non-blank census filter replaces the search text.
     */
    @Override protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==REQUEST_PICK_CHARGE) {
            getInstantCapturePopupHelper().onPickChargeResult(CensusScreen.this, resultCode, data);
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_TRY_TO_CREATE_PATIENT) {
            String newCensusFilter = PatientScreen.parseResult(data).getNewCensusFilter();
            if (!StringUtils.isBlank(newCensusFilter)) {
                setTextFilter(newCensusFilter);
            }
        }
    }

    private final boolean hasPatientSearch() {
        return !StringUtils.isBlank(getTextFilter());
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware search key toggles the search bar, and the event is consumed.
        if (keyCode==KeyEvent.KEYCODE_SEARCH) {
            toggleSearch();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Flings move the appointments date: right to left goes one day forward, and left to right one
     * day back. Worked example: x goes from 300 to 240 with 20 px vertical drift and a velocity of
     * -500. Then 60 > 40 and 500 > 100, so the date moves to the next day. On the census view, or
     * when the date is refused, it returns false.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Either event may be null, and then no fling is handled.
            if (e1 == null || e2 == null) { return false; }
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                return false;
            // right to left swipe
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (filters != null && filters.isOnAppointmentsScreen()) {
                    boolean canShowApt = filters.setDateToShowAppointments(filters.getDateToShowAppointments().plusDays(1), getApplicationContext());
                    if (!canShowApt) {
                        showErrorMessageWhenNavigatingToOldAppointmentDate();
                        return false;
                    } else {
                        loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, false, false, 0);
                    }
                    return true;
                }
            }  
            // left to right swipe
            else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (filters != null && filters.isOnAppointmentsScreen()) {
                    boolean canShowApt = filters.setDateToShowAppointments(filters.getDateToShowAppointments().minusDays(1), getApplicationContext());
                    if (!canShowApt) {
                        showErrorMessageWhenNavigatingToOldAppointmentDate();
                        return false;
                    } else {
                        loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, false, false, 0);
                    }
                    return true;
                }
            }
            return false;
        }
        @Override public final boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Collects swiped patients. Each new swipe restarts a 10-second timer and updates the snackbar
     * text. Undo cancels the timer and drops every pending deactivation. When the timer fires or
     * the snackbar is dismissed in another way, the deactivations run. All state is guarded by
     * stateLock.
     */
    private static class SwipeDeactivationHelper {
        private static final int UNDO_DELAY = 10 * 1000;
        /**
         * Posts the delayed deactivation on the background handler from Threading.
         */
        private final Handler schedulingHandler = Threading.getBackgroundHandler();
        private final Set<Deactivation> deactivations = new HashSet<>();
        private final Object stateLock = new Object();
        private Snackbar currentSnackbar;
        private CancelableRunnable doDeactivationRunnable;
        private Observable<Void> undoObservable = new SimpleObservable<>();
        private Observable<Set<Deactivation>> preDeactivationObservable = new SimpleObservable<>();

        /**
         * Records the patient and the group that was shown at swipe time. There is no equals
         * override, so the set compares by identity, and swiping the same patient twice adds two
         * entries.
         */
        class Deactivation {
            final Patient patient;
            final String censusGroup;

            Deactivation(Patient patient, String censusGroup) {
                this.patient = patient;
                this.censusGroup = censusGroup;
            }
        }

        /**
         * Adds the entry, restarts the timer and shows or updates the snackbar, all under the
         * lock.
         */
        void deactivate(Patient patient, String censusGroup, View contextView) {
            Context context = contextView.getContext();
            synchronized (stateLock) {
                deactivations.add(new Deactivation(patient, censusGroup));
                scheduleDeactivations(context);
                showSnackbar(contextView);
            }
        }

        Observable<Void> observeUndos() {
            return undoObservable;
        }

        Observable<Set<Deactivation>> observePreDeactivation() {
            return preDeactivationObservable;
        }

        /**
         * An existing snackbar only gets new text. A new one stays until dismissed and has an undo
         * action. When the current snackbar is dismissed, the queued deactivations run on a
         * background thread. dismissSnackbar sets the field to null before it dismisses, so this
         * callback skips that case.
         */
        void showSnackbar(View contextView) {
            Context context = contextView.getContext();
            synchronized (stateLock) {
                if (currentSnackbar != null) {
                    currentSnackbar.setText(getSnackBarText(context));
                } else {
                    currentSnackbar = Snackbar.make(contextView, getSnackBarText(context), Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.Action_Undo, (v) -> undo());
                    currentSnackbar.addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            synchronized (stateLock) {
                                if (currentSnackbar == snackbar) {
                                    Context context = snackbar.getContext();
                                    Threading.runBackgroundWork(
                                            () -> doDeactivations(context)
                                    );
                                    currentSnackbar = null;
                                }
                            }
                        }
                    });
                    ((TextView)currentSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat.getColor(context, R.color.white));
                    currentSnackbar.setActionTextColor(ContextCompat.getColor(context, R.color.orange));
                    currentSnackbar.show();
                }
            }
        }

        /**
         * One pending entry shows that patient's name. Any other count uses the plural string, for
         * example 3 gives the quantity string for 3. An entry without a patient gives an empty
         * text.
         */
        String getSnackBarText(Context context) {
            int count = deactivations.size();
            if (count == 1){
                Deactivation firstDeactivation = com.fenrolio.android.util.CollectionUtils.getFirstElement(deactivations);
                if (firstDeactivation == null || firstDeactivation.patient == null) {
                    return "";
                }
                return context.getString(R.string.Census_PendingDeactivation_Format, firstDeactivation.patient.getName(context));
            }
            return context.getResources().getQuantityString(R.plurals.Census_PendingDeactivations, count, count);
        }

        /**
         * The timer is cancelled and the set cleared before observers hear about the undo. The
         * activity's reload then finds no pending entries, and the swiped rows come back.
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
         * Returns a copy, so callers can iterate without holding the lock while swipes change the
         * set.
         */
        Set<Deactivation> getPendingDeactivations() {
            synchronized (stateLock) {
                return new HashSet<>(deactivations);
            }
        }

        /**
         * Cancels the runnable and also removes it from the handler's queue, so a run that was
         * already posted does nothing.
         */
        void unscheduleDeactivations() {
            synchronized (stateLock) {
                if (this.doDeactivationRunnable != null) {
                    this.doDeactivationRunnable.cancel();
                    this.schedulingHandler.removeCallbacks(doDeactivationRunnable);
                    doDeactivationRunnable = null;
                }
            }
        }

        /**
         * Worked example: swipes at 0 s and 4 s leave a single deactivation, at 14 s, because the
         * second swipe cancels the first timer.
         */
        void scheduleDeactivations(final Context context) {
            synchronized (stateLock){
                unscheduleDeactivations();
                CancelableRunnable runnable = new CancelableRunnable() {
                    @Override
                    public void onRun() {
                        synchronized (stateLock) {
                            doDeactivations(context);
                            dismissSnackbar();
                        }
                    }
                };
                doDeactivationRunnable = runnable;
                schedulingHandler.postDelayed(runnable, UNDO_DELAY);
            }
        }

        /**
         * Observers get the live set first, which lets the activity record ids it should ignore.
         * Each patient is then deactivated with its group parsed as a long; "12" gives 12, and
         * null or non-digit text gives null. The set is then cleared.
         */
        void doDeactivations(Context context) {
            synchronized (stateLock) {
                preDeactivationObservable.onNext(deactivations);
                for (Deactivation deactivation : deactivations) {
                    CensusUtils.deactivatePatient(deactivation.patient,
                            NumberUtils.isDigits(deactivation.censusGroup) ? Long.valueOf(deactivation.censusGroup) : null, context);
                }
                deactivations.clear();
            }
        }

        /**
         * Sets the field to null before dismissing, so the onDismissed callback sees a different
         * snackbar and does not run the deactivations a second time.
         */
        void dismissSnackbar() {
            synchronized (stateLock) {
                if (currentSnackbar != null) {
                    Snackbar snackbar = this.currentSnackbar;
                    currentSnackbar = null;
                    snackbar.dismiss();
                }
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Adds the connection item after the superclass menu. Its id is SYNC_NOW_MENU_ITEM_ID.
        menu.add(0, SYNC_NOW_MENU_ITEM_ID, 0, R.string.connection_menu_item);
        return result;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case SYNC_NOW_MENU_ITEM_ID: {
                // Removing the managed dialog first makes onCreateDialog build it again, so it
                // shows the current last-sync time.
                removeDialog(DIALOG_CONNECTION);
                showDialog(DIALOG_CONNECTION);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private SimpleSwipeCallbackHelper<ViewHolder> swipeCallback;

    /**
     * The first trace covers checking the login state and launch. The rest sets up the layout, the
     * workers, the receivers and the permissions. It then chooses on the UI thread between
     * messaging only, the census, and initial sync, and finally wires the list touch handling and
     * the deactivation subscriptions.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {

        TimeTrace census_shortCircuitTrace = performanceMonitoring.startTrace("onCreate:ShortCircuit");
        WrapStrictMode.safelyTryToEnableDefaults();
        super.onCreate(savedInstanceState);
        checkForMessageNotification();
        switch (LoginUtils.getLoginState(this)) {
            case NONE:
                // With no login state the screen moves to initial sync, and onCreate carries on
                // after the switch.
                goToInitialSyncScreenImmediately("Census detected no initial sync", false);
                break;
            case REENTER_PASSWORD:
                //send the user to the login screen without going on to load the census
                onLogout(false, false);
                census_shortCircuitTrace.finish();
                return;
            default:
                break;
        }
        checkWorkerQueues();

        // Make sure that we don't launch a second instance of the app from the launcher.
        if (!isTaskRoot()) {
            // finish() only marks the activity to close, so the rest of onCreate still runs for a
            // second instance started from the launcher.
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
            }
        }
        census_shortCircuitTrace.finish();

        TimeTrace census_onCreateTrace = performanceMonitoring.startTrace("onCreate");

        Singletons.getCrashReportingManager().refreshTaggingData(CensusScreen.this);

        setContentView(R.layout.census);

        topControlBar = findViewById(R.id.top_control_bar);

        // Each Worker supplies its own looper. Each handler is bound to one, so its handleMessage
        // runs off the UI thread.
        patientLastVisitsWorker = new Worker("pMD patient last visits worker");
        patientLastVisitsHandler = new PatientLastVisitsHandler(patientLastVisitsWorker.getLooper(), this);
        customFieldsWorker = new Worker("pMD custom fields worker");
        customFieldsHandler = new CustomFieldsHandler(customFieldsWorker.getLooper(), this);

        appointmentPatientAndVisitWorker = new Worker("pMD appointment patient and visit worker");
        appointmentPatientAndVisitHandler = new AppointmentPatientAndVisitLoaderHandler(appointmentPatientAndVisitWorker.getLooper(), this);

        // The receivers live on the application context, so onDestroy must unregister them from
        // that same context.
        getApplicationContext().registerReceiver(localDataChangedReceiver, LocalDataChangeIntentHelper.intentFilter());
        getApplicationContext().registerReceiver(filtersChangedReceiver, UserPreferencesManager.getCensusFilterChangeIntentFilter());
        getApplicationContext().registerReceiver(draftsChangedReceiver, DraftsScreen.getDraftsReloadedIntentFilter());
        getApplicationContext().registerReceiver(messagesChangedReceiver, MessagesTableHelper.getMessagesReloadedIntentFilter());

        IntentFilter filter = new IntentFilter();
        SearchStartingIntentHelper.addToIntentFilter(filter);
        SearchCompletedIntentHelper.addToIntentFilter(filter);
        getApplicationContext().registerReceiver(searchChangedReceiver, filter);

        // The biometrics prompt is offered only after initial sync has completed.
        boolean wasInitialSyncCompleted = DatabaseHelper.get().getSyncStatus().isInitialSyncCompleted(getApplicationContext());
        if (wasInitialSyncCompleted) {
            showEnableBiometricsPromptIfNeeded();
        }

        isMultiCensus = PMDUtils.isMultiCensus(getApplicationContext());

        setAwayMessage();

        TimeTrace census_nextScreenTrace = performanceMonitoring.startTrace("onCreate:NextScreen");
        new AsyncTask<Void, Void, Boolean>() {
            @Override protected Boolean doInBackground(Void... params) {

                // Attaches user and sync details to crash reports made by ACRA.
                ACRA.getErrorReporter().putCustomData("pMD username", DatabaseHelper.get().getUserInfo().getUsername(CensusScreen.this.getApplicationContext()));

                UserInfo info = DatabaseHelper.get().getUserInfo().getUserInfo(CensusScreen.this.getApplicationContext());
                if (info != null) {
                    ACRA.getErrorReporter().putCustomData("pMD device ID", String.valueOf(info.getDeviceId()));
                }
                ACRA.getErrorReporter().putCustomData("pMD user ID", String.valueOf(DatabaseHelper.get().getUniqueIds().getUserId(CensusScreen.this.getApplicationContext())));
                ACRA.getErrorReporter().putCustomData("pMD syncing to URL", Connection.getSyncUrl());

                // The role and permission fields are set here, in the background, before the first
                // load compares them. That first load rebuilds the adapter in any case.
                setRoleVersionOfApp(RoleUtils.getRoleVersionOfApp(getApplicationContext()));
                canViewPatientNote = PMDUtils.canViewPatientNote(getApplicationContext());
                canStaffEditMobileCensus = PMDUtils.canStaffEditMobileCensus(getApplicationContext());

                if (isMultiCensus) {
                    UserPreferencesManager.removeInvalidGroupFilters(getActivity().getApplicationContext());
                }

                return CensusScreen.wasInitialSyncAlreadyCompleted(getApplicationContext());
            }

            @Override protected void onPostExecute(Boolean wasInitialSyncAlreadyCompleted) {
                // The messaging-only version has no census, so only the trace is closed.
                if (RoleUtils.isMessagingOnlyVersionOfApp(CensusScreen.this.getApplicationContext())) {
                    //Messaging-only version: no census to load
                    census_nextScreenTrace.putAttribute("Result", "Messaging Only");
                    census_nextScreenTrace.finish();
                } else if (wasInitialSyncAlreadyCompleted) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Checks whether login is needed and warms the user id and the filters
                            // before the UI is wired up.
                            checkIfNeedsToLogin(CensusScreen.this.getApplicationContext());

                            DatabaseHelper.get().getUniqueIds().getUserId(getApplicationContext());
                            getCachedFilters();
                            return null;
                        }
                        @Override
                        protected void onPostExecute(Void v) {
                            RecyclerView censusRecyclerView = getRecyclerView();
                            if (censusRecyclerView != null) {
                                final EditText filterTextEditText = getSearchBar(census);
                                if (filterTextEditText != null) {
                                    // When the search bar gains focus in multi-census mode with no
                                    // accessible group, the bar is disabled and the no-access
                                    // dialog appears. Losing focus, or having a group, enables it
                                    // again.
                                    filterTextEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(final View view, final boolean hasFocus) {
                                            new AsyncTask<Void, Void, Boolean>() {
                                                @Override
                                                protected Boolean doInBackground(Void... voids) {
                                                    return DatabaseHelper.get().getGroups().getAccessibleCensusGroups(getApplicationContext()).isEmpty();
                                                }

                                                @Override
                                                protected void onPostExecute(Boolean noAccessibleGroups) {
                                                    if (hasFocus && PMDUtils.isMultiCensus(getApplicationContext()) && noAccessibleGroups) {
                                                        filterTextEditText.setEnabled(false);
                                                        showDialog(DIALOG_NO_ACCESS_TO_CENSUS_GROUPS);
                                                    } else {
                                                        filterTextEditText.setEnabled(true);
                                                    }
                                                }
                                            }.execute();
                                        }
                                    });
                                    filterTextEditText.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        }

                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {
                                            //start the background thread query
                                            loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, false, false, 0);
                                        }
                                    });
                                }

                                // gestureListener is assigned later in onCreate. That works
                                // because onPostExecute cannot run until onCreate has returned.
                                censusRecyclerView.setOnTouchListener(gestureListener);
                            }

                            SegmentedTextToggleButton button = (SegmentedTextToggleButton)findViewById(R.id.census_appts_switcher_button);
                            if (button != null) {
                                CensusFilters filters = getCachedFilters();
                                //0 is census, 1 is appointments
                                button.setSelectedIndex(filters == null ? 0 : (filters.isOnAppointmentsScreen() ? 1 : 0));
                            }
                            //start the initial background thread query
                            loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, true, true, 0);

                            clearTextFilterAndHideSearchBar(getSearchBar(census), census);

                            CensusScreen screen = CensusScreen.this;
                            TelehealthOnboardingProperties properties = TelehealthOnboardingProperties.getForCurrentUser(screen);
                            if (TelehealthOnboardingActivity.shouldShow(screen, properties)) {
                                TelehealthOnboardingActivity.newIntent(screen, properties).startActivity(screen);
                                census_nextScreenTrace.putAttribute("Result", "Telehealth Onboarding");
                            } else {
                                census_nextScreenTrace.putAttribute("Result", "Standard");
                            }
                            census_nextScreenTrace.finish();
                        }
                    }.execute();

                } else {
                    boolean initialSyncCompleted = CensusScreen.wasInitialSyncAlreadyCompleted(CensusScreen.this.getApplicationContext());
                    goToInitialSyncScreen("Initial sync was restarted unnecessarily, building patient list.", initialSyncCompleted, false);
                    census_nextScreenTrace.putAttribute("Result", "No initial sync");
                    census_nextScreenTrace.finish();
                }
            }
        }.execute();

        getRecyclerView().addOnItemTouchListener(new RecyclerViewItemClickListener<ViewHolder>() {
            @Override
            public void onItemClick(ViewHolder vh, RecyclerView recyclerView, int idxInAdapter, float x, float y) {
                // Patient rows load the patient on a background thread and open its screen.
                // Appointment rows load the appointment for the shown date and open its details. A
                // missing record opens nothing.
                if (vh == null) { return; }

                if (vh instanceof CensusAdapter.PatientViewHolder) {
                    final CensusAdapter.PatientViewHolder patientViewHolder = (CensusAdapter.PatientViewHolder)vh;
                    new AsyncTask<Void, Void, Patient>() {
                        @Override protected Patient doInBackground(Void... params) {
                            return DatabaseHelper.get().getPatients().getPatient(patientViewHolder.getPatientId(), getApplicationContext(), true);
                        }
                        @Override protected void onPostExecute(Patient patient) {
                            if (patient == null) { return; }
                            PatientScreen.newIntent(getScreen(), patient).startActivity(getScreen());
                        }
                    }.execute();
                } else if (vh instanceof CensusAdapter.AppointmentViewHolder) {
                    final CensusAdapter.AppointmentViewHolder apptViewHolder = (CensusAdapter.AppointmentViewHolder)vh;
                    new AsyncTask<Void, Void, Appointment>() {
                        @Override protected Appointment doInBackground(Void... params) {
                            // Reads the filters field from the background thread, and uses the
                            // profile calendar date when it is null.
                            LocalDate date = filters == null ? PMDUtils.getProfileCalendar() : filters.getDateToShowAppointments();
                            return DatabaseHelper.get().getAppointments().getAppointment(apptViewHolder.getAppointmentId(), date, getApplicationContext());
                        }
                        @Override protected void onPostExecute(Appointment appt) {
                            if (appt == null) { return; }
                            AppointmentDetailsScreen.newIntent(getScreen(), appt).startActivity(getScreen());
                        }
                    }.execute();
                }
            }
            @Override
            public void onItemLongClick(ViewHolder vh, RecyclerView recyclerView, int idxInAdapter, float x, float y) {
                super.onItemLongClick(vh, recyclerView, idxInAdapter, x, y);
                CensusScreen.this.onListLongClick(vh, recyclerView);
            }
        });
        getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Hides the keyboard as soon as the user starts dragging the list.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getRecyclerView().getWindowToken(), 0);
                }
            }
        });
        gestureDetector = new GestureDetector(new MyGestureDetector());
        // Gestures are passed to the detector, and false is always returned so the list still
        // scrolls and handles touches itself.
        gestureListener = new View.OnTouchListener() {
            public final boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        };

        // After an undo, the list is reloaded without a rebuild, and the rows removed locally come
        // back from the database.
        swipeUndoSubscription = swipeDeactivationHelper.observeUndos().subscribe((v) -> {
            loadPatientsOnNewThreadAndRefreshCensusOnUiThread(false, false, false, 0);
        });
        // Runs inside the helper's lock just before deactivation. The ids it records suppress the
        // discharge toast for swipes made on this screen.
        preDeactivationSubscription = swipeDeactivationHelper.observePreDeactivation().subscribe((deactivations) -> {
            for (SwipeDeactivationHelper.Deactivation deactivation : deactivations) {
                ignoreDeactivations.add(deactivation.patient.getId());
            }
        });
        census_onCreateTrace.finish();
    }

    /**
     * Only patient rows open the instant-capture popup, placed using the top bar's height. A
     * patient row without a patient is reported as an error instead.
     */
    private void onListLongClick(ViewHolder vh, View v) {
        if (vh instanceof CensusAdapter.PatientViewHolder) {
            CensusAdapter.PatientViewHolder pvh = (CensusAdapter.PatientViewHolder)vh;
            Patient p = pvh.getPatient();
            if (p == null) {
                PMDUtils.logWarningOnProdButCrashDebug(new IllegalArgumentException("Managed to long click a census list item that has no patient"));
            } else {
                getInstantCapturePopupHelper().onLongClick(
                        pvh.getPatient(),
                        pvh.getPatientRoot(),
                        topControlBar.getHeight(),
                        this
                );
            }
        }
    }

    /**
     * Gives the tapped view the list selector background, then acts by view id: messages, search,
     * filters or date, drafts, the view switcher, the new-feature badge, or the upgrade link.
     */
    public final void onClick(View v) {
        v.setBackgroundResource(android.R.drawable.list_selector_background);

        switch(v.getId()) {
            case R.id.census_messages_display: {
                openConversationScreen(false);
                break;
            }
            case R.id.census_search_display: {
                CensusScreen.this.toggleSearch();
                break;
            }
            case R.id.census_filters_display: {
                // On the appointments view the filter button picks a date. On the census view it
                // opens the filter settings.
                if (getCachedFilters().isOnAppointmentsScreen()) {
                    showDialog(DIALOG_APPOINTMENTS_DATE_PICKER);
                } else {
                    CensusSettingsActivity.newIntent(CensusScreen.this).startActivity(CensusScreen.this);
                }
                break;
            }
            case R.id.census_checkmark_display: {
                DraftsScreen.newIntent(CensusScreen.this).startActivity(CensusScreen.this);
                break;
            }
            case R.id.census_appts_switcher_button: {
                SegmentedTextToggleButton button = (SegmentedTextToggleButton)v;
                boolean requestsAppointmentsScreen	= button.getSelectedIndex() > 0;
                // Tapping the segment that is already selected changes nothing. Otherwise the flag
                // is flipped, the list reloads with a rebuild, and the choice is stored on a
                // background thread.
                if (requestsAppointmentsScreen == getCachedFilters().isOnAppointmentsScreen()) {
                    break;
                }

                filters.setIsOnAppointmentsScreen(requestsAppointmentsScreen);

                loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, false, false, 0);
                new AsyncTask<Void, Void, Void>() {
                    @Override protected Void doInBackground(Void... params) {
                        UserPreferencesManager.updateCensusFilterIsOnAppointmentScreen(getApplicationContext(), filters.isOnAppointmentsScreen());
                        return null;
                    }
                }.execute();
                break;
            }
            case R.id.census_button_new: {
                this.setNewFeatureButtonBackground();
                if(StringUtils.isBlank(newFeatureUrl)) {
                    hideNewFeatureBadge();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    WebView web = new WebView(getApplicationContext());
                    web.loadUrl(newFeatureUrl);
                    web.setWebViewClient(new WebViewClient() {
                            // Returning true after loadUrl keeps followed links inside this
                            // WebView.
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.loadUrl(url);
                                return true;
                            }
                    });
                    builder.setView(web);
                    builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Clear this Notification", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            // Clearing hides the badge at once and stores the URL as seen on a
                            // background thread.
                            hideNewFeatureBadge();
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    Singletons.getUiPrefs().setNewFeatureUrlAsSeen(newFeatureUrl);
                                    return null;
                                }
                            }.execute();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                break;
            }
            case R.id.upgrade_warning: {
                String s = this.getUpgradeUrl();
                // Nothing opens when there is no upgrade URL.
                if (!StringUtils.isEmpty(s)) {
                    WebUrlIntentHelper.startForUrl(CensusScreen.this, s);
                }
                break;
            }
        }
    }

    public void hideNewFeatureBadge() {
        View featureView = findViewById(R.id.census_button_new);
        if (featureView != null) {
            featureView.setVisibility(View.GONE);
        }
    }

    private void setNewFeatureButtonBackground() {
        View featureView = findViewById(R.id.census_button_new);
        if (featureView != null) {
            featureView.setBackgroundResource(R.drawable.grey_background_rounded);
        }
    }


    /**
     * Set once by getRecyclerView. The refreshing flag is read and written by the pull-to-refresh
     * callbacks.
     */
    private RecyclerView censusRecyclerView;
    private boolean refreshing = false;

    /**
     * Goes through every question marked to show on the census, reads that template's answers for
     * the patient, and keeps the non-empty answers. Each one gets its label and a color chosen
     * from the question type and answer colors. The order follows the question iterator.
     */
    public static Collection<CustomFieldCensusDisplay> getCustomFieldsForDisplay(Context context, long patientId) {
        List<CustomFieldCensusDisplay> customFields = new ArrayList<>();
        Iterator<QuestionsThatAreShowOnCensus> questionsThatAreShowOnCensus =
                DatabaseHelper.get().getTemplates().getQuestionsThatAreShowOnCensus(context);
        while (questionsThatAreShowOnCensus.hasNext()){
            QuestionsThatAreShowOnCensus questionData = questionsThatAreShowOnCensus.next();
            TemplateQuestionData templateQuestion = questionData.getTemplateQuestionData();
            Map<Long, Question> answers = DatabaseHelper.get().getTemplates().getTemplate(questionData.getTemplate().getId(), context).getAnswers(context, patientId, 0,  true);
            if (answers != null && answers.containsKey(templateQuestion.id)){
                String answerString = answers.get(templateQuestion.id).getAnswerValue();
                if (!StringUtils.isEmpty(answerString)){
                    CustomFieldCensusDisplay customFieldCensusDisplay = new CustomFieldCensusDisplay(
                            templateQuestion.label, answerString, PMDUtils.getAnswerColor(templateQuestion.type, templateQuestion.questionAnswerColors, answerString));
                    customFields.add(customFieldCensusDisplay);
                }
            }
        }
        return customFields;
    }

    /**
     * An immutable label, answer and color for one custom field shown on a census row.
     */
    static class CustomFieldCensusDisplay {
        private final String label;
        private final String answer;
        private final String color;

        public CustomFieldCensusDisplay(String label, String answer, String color) {
            this.label = label;
            this.answer = answer;
            this.color = color;
        }

        public String getColor() {
            return color;
        }

        public String getLabel() {
            return label;
        }

        public String getAnswer() {
            return answer;
        }
    }

    /**
     * Runs on the custom-fields worker's looper. A request whose row is no longer on screen is
     * dropped. Otherwise the fields are built and the row update is posted to the UI thread.
     */
    public static final class CustomFieldsHandler extends Handler {
        private final CensusScreen activity;
        public CustomFieldsHandler(Looper looper, CensusScreen activity) {
            super(looper);
            this.activity = activity;
        }
        @Override
        public final void handleMessage(final Message msg) {
            DataPackageCustomFields fieldsFetchRequest = (DataPackageCustomFields) msg.obj;
            if (!fieldsFetchRequest.isStillOnScreen()) {
                return;
            }

            Collection<CustomFieldsHelper.CustomFieldCensusDisplay> customFieldCensusDisplays =
                    CustomFieldsHelper.getCustomFieldsForDisplay(activity.getApplicationContext(), fieldsFetchRequest.getPatientId());
            activity.runOnUiThread(new CustomFieldsUpdater(fieldsFetchRequest, customFieldCensusDisplays));
        }
    }

    /**
     * For role versions 3 and 2 the drafts view is hidden. The search view follows the same rule
     * unless staff may edit the census; for example role 2 with staff edit hides drafts but keeps
     * search visible.
     */
    private void showHideFieldsForNursePcpVersion(){
        int goneOrVisible = getRoleVersionOfApp() == 3L
                || getRoleVersionOfApp() == 2L?
                View.GONE:View.VISIBLE;
        View notesDisplay = findViewById(R.id.census_checkmark_display);
        if (notesDisplay != null){
            notesDisplay.setVisibility(goneOrVisible);
        }
        View searchView = findViewById(R.id.census_search_display);
        if (searchView != null){
            goneOrVisible = canStaffEditMobileCensus? View.VISIBLE:goneOrVisible;
            searchView.setVisibility(goneOrVisible);
        }
    }

    /**
     * Returns -1 until a role version has been set, so the first comparison in the loader always
     * sees a change.
     */
    private long getRoleVersionOfApp() {
        Long v = roleVersionOfAppObservable.getLast();
        if (v == null) {
            return -1;
        } else {
            return v;
        }
    }

    private void setRoleVersionOfApp(long roleVersion) {
        roleVersionOfAppObservable.onNext(roleVersion);
    }

    /**
     * Loads the filters under the lock only when none are cached. The field is read outside the
     * lock on return, and it can still be null if preferences give none.
     */
    private final CensusFilters getCachedFilters() {
        synchronized (cacheFiltersLock) {
            if (filters == null) {
                filters = UserPreferencesManager.getCensusFilters(getApplicationContext());
            }
        }
        return filters;
    }

    /**
     * Sets up the list once: it links the refresh layout to this listener and adds a vertical
     * layout manager and dividers. When the list view is missing it returns null, and the next
     * call tries again.
     */
    private final RecyclerView getRecyclerView() {
        if (censusRecyclerView == null) {
            refreshLayout = (SwipeToRefreshSyncLayout) findViewById(R.id.sync_refresh_layout);
            if(refreshLayout != null){
                refreshLayout.setListener(this);
            }
            censusRecyclerView = (RecyclerView) findViewById(R.id.patient_list);
            if (censusRecyclerView == null) {
                return null;
            }
            censusRecyclerViewLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            censusRecyclerView.setLayoutManager(censusRecyclerViewLayoutManager);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                    censusRecyclerView.getContext(),
                    censusRecyclerViewLayoutManager.getOrientation()
            );
            dividerItemDecoration.setDrawable(censusRecyclerView.getContext().getDrawable(R.drawable.list_item_divider));
            censusRecyclerView.addItemDecoration(dividerItemDecoration);
        }
        return censusRecyclerView;
    }

    private void showProgressIndicator() {
        showView(R.id.loading);
    }

    private void hideProgressIndicator() {
        hideView(R.id.loading);
    }

    /**
     * Invalidates the list and rebinds every row. The title bar is redrawn only when asked.
     */
    private final void redrawCensus(boolean redrawTitleBar) {
        RecyclerView censusRecyclerView = getRecyclerView();
        if (censusRecyclerView != null) {
            censusRecyclerView.invalidate();
            if (censusAdapter != null) {
                censusAdapter.notifyDataSetChanged();
            }
        }
        if (redrawTitleBar) {
            redrawTitleBar();
        }
    }

    /**
     * Counts the user's draft visits in the background. For example 3 enables the drafts view with
     * a checkmark, white text and a "(3)" count, while 0 disables it with a grey checkmark and the
     * no-drafts label.
     */
    private final void checkForDraftVisits() {
        new AsyncTask<Void, Void, Integer>() {
            @Override protected Integer doInBackground(Void... params) {
                return DatabaseHelper.get().getVisits().getDraftVisitsForUserUnsorted(
                        DatabaseHelper.get().getUniqueIds().getUserId(getApplicationContext()),
                        getApplicationContext()
                ).size();
            }

            @Override protected void onPostExecute(Integer numDraftVisits) {
                final View displayView = findViewById(R.id.census_checkmark_display);
                final ImageView censusDraftsCheckmarkImage = (ImageView)findViewById(R.id.census_drafts_checkmark_image);
                final TextView censusDraftsText = (TextView)findViewById(R.id.census_drafts_text);
                if (displayView == null || censusDraftsCheckmarkImage == null || censusDraftsText == null) return;

                displayView.setEnabled(numDraftVisits > 0);
                censusDraftsCheckmarkImage.setImageResource(numDraftVisits > 0 ? R.drawable.checkmark : R.drawable.checkmark_disabled);
                censusDraftsText.setText(numDraftVisits > 0 ? getString(R.string.drafts_label) + " (" + numDraftVisits + ")" : getString(R.string.drafts_label_no_drafts));
                censusDraftsText.setTextColor(numDraftVisits > 0 ? Color.WHITE : Color.LTGRAY);
            }
        }.execute();
    }

    private final void checkForMessages(final boolean shouldOpenConversationActivityIfNecessary) {
        new AsyncTask<Void, Void, Integer>() {
            @Override protected Integer doInBackground(Void... params) {
                return DatabaseHelper.get().getMessages().getUnreadCount(getApplicationContext());
            }

            @Override protected void onPostExecute(Integer unreadCount) {
                final TextView censusUnreadMessagesCount = (TextView)findViewById(R.id.census_messages_unread_count);

                // A positive count shows the number, a negative one shows "!", and zero hides the
                // badge.
                if (unreadCount > 0) {
                    censusUnreadMessagesCount.setText("" + unreadCount);
                    censusUnreadMessagesCount.setVisibility(View.VISIBLE);
                }else if (unreadCount < 0) {
                    censusUnreadMessagesCount.setText("!");
                    censusUnreadMessagesCount.setVisibility(View.VISIBLE);
                } else {
                    censusUnreadMessagesCount.setVisibility(View.GONE);
                }

                if (shouldOpenConversationActivityIfNecessary) {
                    startConversationActivityIfNecessary(false);
                }
            }
        }.execute();
    }

    /**
     * Stores the URL for the badge tap and shows the badge when the view exists.
     */
    public void showNewFeatureBadge(String url) {
        newFeatureUrl = url;
        View featureView = findViewById(R.id.census_button_new);
        if (featureView != null) {
            featureView.setVisibility(View.VISIBLE);
        }
    }
}
