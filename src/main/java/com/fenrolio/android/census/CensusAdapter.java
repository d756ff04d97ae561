/*
 * Builds the census list as one merged recycler adapter. In the standard mode it shows filtered
 * active patients, then an optional separator bar with a count, then inactive patients that match
 * the search; in appointments mode it shows only current appointments. performFiltering filters
 * and sorts a copy of the active patients and posts a first result set. It then has the database
 * deliver inactive matches in batches, posting an interim set per batch and a final set at the
 * end. publishResults drops any set older than the latest search and refills the lists the child
 * adapters share. Row binding fills last-visit and custom-field data from caches or sends a
 * message to a handler, and it checks ids so that recycled holders are not updated with another
 * row's data.
 */
package com.fenrolio.android.census;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.CensusFilteringPredicate;
import com.fenrolio.android.CensusSearchResults;
import com.fenrolio.android.R;
import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.SearchQueryProxy;
import com.fenrolio.android.common.SearchType;
import com.fenrolio.android.data.Appointment;
import com.fenrolio.android.data.CensusSortOrder;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.Preferences;
import com.fenrolio.android.data.Profile;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.PatientSortByName;
import com.fenrolio.android.database.QueryResultsHandler;
import com.fenrolio.android.database.VisitCache;
import com.fenrolio.android.database.VisitCacheEntry;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.ui.ViewHolder;
import com.fenrolio.android.ui.recyclerview.ListOfViewsAdapter;
import com.fenrolio.android.ui.recyclerview.MergeRecyclerAdapter;
import com.fenrolio.android.ui.recyclerview.SimpleListAdapter;
import com.fenrolio.android.ui.recyclerview.SimpleSwipeCallbackHelper;
import com.fenrolio.android.util.ListUtils;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;

public class CensusAdapter extends MergeRecyclerAdapter<ViewHolder> {

    private static TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "CensusAdapter");

    /**
     * Static, so it is shared by every CensusAdapter instance. publishResults holds it while
     * clearing and refilling the shared lists, and PatientAdapterBase.onBindViewHolder holds it
     * while reading a position, so a bind never reads a list that is half cleared.
     */
    private static final Object globalCensusScrollingMutex = new Object();

    private static final int SPACING_MARGIN = 80;
    /**
     * Holds the start time of the newest performFiltering call, and it is mutable so it can be
     * handed to the database loader. Every posted publication carries its own start time and is
     * ignored if that time is older. Example: search A starts at 1000 and search B at 1005; A's
     * later batches arrive with 1000 < 1005 and return early.
     */
    private final MutableLong mostRecentSearchStartTime = new MutableLong();
    /**
     * Maps a location id to the number of patients at that location. The same map instance is
     * passed to ActivePatientsAdapter, so refilling it changes the "(n)" suffix of the location
     * header on the next bind.
     */
    private final Map<Long, Integer> locationCounts = new HashMap<>();
    private final Context appContext;
    /**
     * Backing list of ActivePatientsAdapter. It is only cleared and refilled, never reassigned, so
     * the child adapter keeps reading the current contents.
     */
    private final List<Patient> filteredActivePatients;
    private final TextView noRecordsFoundDisplay;
    /**
     * Holds either nothing or the single separatorBar. The ListOfViewsAdapter shows whatever this
     * list contains, so adding or removing the bar here is how the bar enters or leaves the merged
     * list.
     */
    private final List<View> separatorBarContainerList;
    private final ActivePatientsAdapter activePatientsAdapter;
    private final TextView separatorBar;
    /**
     * Backing list of InactivePatientsAdapter. publishResults clears and refills it on every
     * accepted publication.
     */
    private final List<Patient> matchingInactivePatients;
    /**
     * Backing list of CurrentAppointmentsAdapter. It stays empty unless the adapter is in
     * appointments mode.
     */
    private final List<Appointment> matchingAppointments;
    private List<Appointment> allAppointments;
    /**
     * Unfiltered source of active patients, replaced by underlyingDataChanged. performFiltering
     * works on a copy, so replacing this list during filtering does not affect a run already in
     * progress.
     */
    private List<Patient> allActivePatientsWithoutFilters;
    private boolean isOnAppointmentsScreen;
    private CensusFiltersById censusFilters;
    /**
     * Patient id to select after the next non-final publication; 0 means nothing is pending.
     */
    private long patientIdToSelect;

    /**
     * Creates all backing lists and child adapters, but adds only those needed by
     * isOnAppointmentsScreen. The order of the addAdapter calls sets the row order: active rows,
     * then the separator, then inactive rows. A later change of isOnAppointmentsScreen through
     * underlyingDataChanged does not change which child adapters were added; it only changes which
     * lists publishResults fills.
     */
    CensusAdapter(
        final Context appContext,
        final SearchQueryProxy searchQueryGetter,
        final RecyclerView rv,
        final TextView noRecordsFoundDisplay,
        final CensusFiltersById censusFilters,
        final boolean isOnAppointmentsScreen,
        final Handler handlerForLastVisitInfo,
        final Handler handlerForAppointmentInfo,
        final Handler handlerForCustomFields,
        final boolean isNursePcpVersion,
        final boolean viewPatientNote) {
        // Only the application context is kept, because the adapter lives across searches and
        // sends broadcasts with it.
        this.appContext = appContext.getApplicationContext();
        this.allActivePatientsWithoutFilters = new ArrayList<>();
        this.filteredActivePatients = new ArrayList<>();
        this.noRecordsFoundDisplay = noRecordsFoundDisplay;
        this.censusFilters = censusFilters;
        this.isOnAppointmentsScreen = isOnAppointmentsScreen;
        activePatientsAdapter = new ActivePatientsAdapter(appContext, searchQueryGetter, filteredActivePatients, locationCounts,
            handlerForLastVisitInfo, handlerForCustomFields, isNursePcpVersion, viewPatientNote);
        final LayoutInflater inflater = LayoutInflater.from(appContext);
        // Inflated against rv for layout params without attaching it. The bar becomes visible only
        // once publishResults puts it in separatorBarContainerList.
        this.separatorBar = (TextView) inflater.inflate(R.layout.census_separator_bar, rv, false);
        // Capacity 1, since the list holds at most the one separator bar.
        this.separatorBarContainerList = new ArrayList<>(1);
        final ListOfViewsAdapter separatorBarAdapter = new ListOfViewsAdapter(separatorBarContainerList);
        this.matchingInactivePatients = new ArrayList<>();
        final InactivePatientsAdapter inactivePatientsAdapter = new InactivePatientsAdapter(matchingInactivePatients, handlerForLastVisitInfo,
            searchQueryGetter);
        this.matchingAppointments = new ArrayList<>();

        // Add the individual adapters to the recycler view, specific to each type of screen (i.e. appointments vs. the standard screen
        // with active and inactive patients)
        if (!isOnAppointmentsScreen) {
            addAdapter(activePatientsAdapter);
            addAdapter(separatorBarAdapter);
            addAdapter(inactivePatientsAdapter);
        } else {
            final CurrentAppointmentsAdapter currentAppointmentsAdapter = new CurrentAppointmentsAdapter(matchingAppointments,
                handlerForAppointmentInfo);
            addAdapter(currentAppointmentsAdapter);
        }
    }

    /**
     * Stores the new source data and settings, then runs performFiltering on the calling thread;
     * all list updates are posted to the UI handler. Afterwards it broadcasts whether the banner
     * for a partial date or partial cell phone search with no rows should be shown.
     */
    public final void underlyingDataChanged(
            final List<Patient> allActivePatientsWithoutFilters,
            final List<Appointment> allAppointments,
            final CensusFiltersById censusFilters,
            final boolean isOnAppointmentsScreen,
            final String currentSearchText,
            final boolean useIndexes) {
        this.allActivePatientsWithoutFilters = allActivePatientsWithoutFilters;
        this.allAppointments = allAppointments;
        this.censusFilters = censusFilters;
        this.isOnAppointmentsScreen = isOnAppointmentsScreen;

        performFiltering(currentSearchText, useIndexes);
        // The visibility is computed inside the UI-thread runnable, so getItemCount reflects
        // whichever publications have been applied by the time it runs. The banner is VISIBLE only
        // when there are no rows and the text is a partial date or partial cell phone search; in
        // every other case it is GONE.
        Threading.runOnUiThread(() -> new NoneMatchedByMrnBannerVisibilityIntentHelper()
                .withVisibility(getItemCount() == 0 && (PMDUtils.isPartialDateSearch(currentSearchText) || PMDUtils.isPartialCellPhoneSearch(currentSearchText)) ? View.VISIBLE : View.GONE)
                .sendBroadcast(appContext));
    }

    /**
     * Ids of 0 or below are ignored and leave any earlier pending id in place. For example,
     * setItemIdToSelect(0) after setItemIdToSelect(42) still selects 42.
     */
    final void setItemIdToSelect(final long itemId) {
        if (itemId > 0) {
            // make sure itemId is valid
            patientIdToSelect = itemId;
        }
    }

    /**
     * Removes the patient from the unfiltered source first, then recounts locations over that
     * whole unfiltered list. performFiltering, by contrast, counts only the filtered patients.
     * Removing the row from the filtered list sends an item-removed notification so the row
     * animates out; nothing happens to the visible list when the patient was filtered out.
     */
    public void removeActivePatient(Patient patient) {
        allActivePatientsWithoutFilters.remove(patient);
        populateLocationCounts(allActivePatientsWithoutFilters);
        final int pos = filteredActivePatients.indexOf(patient);
        if (pos != -1) {
            // The index within filteredActivePatients is the index inside activePatientsAdapter,
            // which is why the notification goes to that child adapter.
            filteredActivePatients.remove(pos);
            activePatientsAdapter.notifyItemRemoved(pos);
            // Position-based content, such as the location header that compares a row with the one
            // above it, becomes stale after a removal. The full refresh 500 ms later rebinds every
            // row after the removal animation has had time to run.
            Threading.runOnUiThreadDelayed(() -> activePatientsAdapter.notifyDataSetChanged(), 500); // delay this in order to get the animation working before we fix the indexes
            updateNoMatchesVisibility();
        }
    }

    /**
     * Rebuilds the shared map from scratch. Example: patients at locations 7, 7 and 9 give {7=2,
     * 9=1}.
     */
    private void populateLocationCounts(List<Patient> patients) {
        locationCounts.clear();
        for (Patient p : patients) {
            Integer previous = locationCounts.get(p.getLocationId());
            Integer newValue = previous == null ? 1 : previous + 1;
            locationCounts.put(p.getLocationId(), newValue);
        }
    }

    /**
     * Runs on the calling thread and sends every list change to the UI handler. Publications go
     * out in three stages: first the active patients alone, then one interim set per inactive
     * batch, then a final set flagged as final. Each publication carries localStartTime, so a
     * newer call makes all of this call's pending publications stale.
     */
    final void performFiltering(final CharSequence currentSearchText, final boolean useIndexes) {
        final long localStartTime = System.currentTimeMillis();
        // Set before anything is posted, so results from any earlier search still waiting in the
        // queue are rejected from this point on.
        mostRecentSearchStartTime.setValue(localStartTime);
        final TimeTrace timeTrace = Singletons.getPerformanceMonitoring().startTrace("CensusAdapter", "filter");
        timeTrace.putAttribute("usingIndexes", Boolean.toString(useIndexes));
        new SearchStartingIntentHelper().sendBroadcast(appContext);

        // standardize
        final String standardizedSearchString = PMDUtils.standardizeSearchString(PMDUtils.notNull(currentSearchText));
        final boolean hasSearch = !StringUtils.isBlank(standardizedSearchString);

        // copy the list of active patients into a local variable, because it may be swapped out at any time
        final List<Patient> deepCopyOfActivePatients;
        // A new ArrayList holding the same Patient objects. Filtering and sorting change only this
        // list's structure, never the source list.
        if (allActivePatientsWithoutFilters == null) {
            deepCopyOfActivePatients = new ArrayList<>();
        } else {
            deepCopyOfActivePatients = new ArrayList<>(allActivePatientsWithoutFilters);
        }

        // Filtering is skipped only when there is no search text and the location, provider and
        // custom-field filters are all empty. Any one of them being non-empty runs the predicate.
        if (!hasSearch && (censusFilters.getLocationIds().size() <= 0 && censusFilters.getProviderIds().size() <= 0 && censusFilters.getCustomFields().size() <= 0)) {
            timeTrace.putAttribute("hasFiltering", "false");
        } else {
            timeTrace.putAttribute("hasFiltering", "true");
            final CensusFilteringPredicate predicate = new CensusFilteringPredicate(appContext, hasSearch, standardizedSearchString, censusFilters);
            // Called on the same list before filtering, so the predicate is prepared for exactly
            // the patients it will test.
            predicate.warmCache(deepCopyOfActivePatients);
            // CollectionUtils.filter removes, in place, every patient for which the predicate
            // returns false.
            CollectionUtils.filter(deepCopyOfActivePatients, predicate);
        }

        // also populate the location counts
        populateLocationCounts(deepCopyOfActivePatients);

        // Rows are sorted by name only while searching; without a search the source order is kept,
        // and the location headers depend on that order.
        if (hasSearch) {
            timeTrace.putAttribute("hasSort", "true");
            Collections.sort(deepCopyOfActivePatients, new PatientSortByName(appContext));
        } else {
            timeTrace.putAttribute("hasSort", "false");
        }

        // appointments
        final List<Appointment> appointmentsList = new ArrayList<>();
        // The appointments are copied into a fresh list, which stays empty when there are none.
        if (!ListUtils.isEmpty(allAppointments)) {
            appointmentsList.addAll(allAppointments);
        }

        // First publication of results: just the active patients (returning quickly to the user)
        final CensusSearchResults results = new CensusSearchResults(deepCopyOfActivePatients, new ArrayList<>(0), appointmentsList, false);
        Threading.getUiHandler().post(() -> publishResults(results, localStartTime, hasSearch));

        // next get the non active patients, to add to the filtered patients
        final List<Patient> inactivePatientResults;
        // Only a capacity hint; the list grows as batches arrive.
        if (StringUtils.isBlank(standardizedSearchString)) {
            inactivePatientResults = new ArrayList<>(0);
        } else {
            inactivePatientResults = new ArrayList<>(250);
        }

        // Each batch is appended to the one shared list, and a copy of that list is republished,
        // so earlier posted results do not change when later batches arrive.
        final QueryResultsHandler queryResultsHandler = (matchingPatients) -> {
            inactivePatientResults.addAll(matchingPatients);
            final CensusSearchResults interimResults = new CensusSearchResults(deepCopyOfActivePatients, new ArrayList<>(inactivePatientResults), appointmentsList, false);
            Threading.getUiHandler().post(() -> publishResults(interimResults, localStartTime, hasSearch));
        };

        // Receives both start times and the shared holder along with the batch handler; each batch
        // published through queryResultsHandler goes through the same staleness check in
        // publishResults.
        DatabaseHelper.get().getPatients().loadInactivePatientsMatchingSearch(standardizedSearchString, appContext, localStartTime, mostRecentSearchStartTime, queryResultsHandler, useIndexes);

        // publish second rounds of results, with the final callback
        final CensusSearchResults finalResults = new CensusSearchResults(deepCopyOfActivePatients, inactivePatientResults, appointmentsList, true);
        Threading.getUiHandler().post(() -> publishResults(finalResults, localStartTime, hasSearch));
        // The trace ends when this method returns, before the posted publications have run on the
        // UI thread.
        timeTrace.finish();
    }

    /**
     * Runs on the UI handler. It rejects stale sets, then under the shared mutex refills the
     * active, inactive and appointment lists, updates the separator bar and the no-records view,
     * and notifies the merged adapter. Afterwards it broadcasts whether this was the final set and
     * which position to select.
     */
    private final void publishResults(final CensusSearchResults filterResults, final long localStartTime, boolean searchHasQuery) {
        // Strict less-than: two searches started in the same millisecond both pass.
        if (localStartTime < mostRecentSearchStartTime.longValue()) {
            // the results are out of date.
            return;
        }

        if (filterResults == null) {
            return;
        }

        final List<Appointment> filteredAppointments = filterResults.getAppointments();
        final List<Patient> filteredActivePatients = filterResults.getActiveResults();
        final List<Patient> filteredInactivePatients = filterResults.getInactiveResults();
        // -1 is broadcast when there is nothing to select or the pending patient is not among the
        // active results.
        int positionToSelect = -1;
        synchronized (globalCensusScrollingMutex) {
            // update active patients
            if (!filterResults.isFinalResultSet()) {
                // Only update the active patients for non-final result sets, so the final publication
                // doesn't swap them out again.
                this.filteredActivePatients.clear();
                if (!isOnAppointmentsScreen) {
                    this.filteredActivePatients.addAll(filteredActivePatients);
                    // Finds the index of the pending patient within the active results; for
                    // example, pending id 42 at index 3 gives positionToSelect 3. The pending id
                    // is reset to 0 whether or not it was found, so each request is tried on one
                    // publication only.
                    if (patientIdToSelect > 0) {
                        // try to set position to select
                        int iterator = 0;
                        for (final Patient patient : filteredActivePatients) {
                            if (patient != null && patient.getId() == patientIdToSelect) {
                                positionToSelect = iterator;
                                break;
                            }
                            iterator++;
                        }
                        patientIdToSelect = 0;
                    }
                }
            }

            // update visible matches
            this.matchingInactivePatients.clear();
            if (!isOnAppointmentsScreen) {
                this.matchingInactivePatients.addAll(filteredInactivePatients);
                // This visibility is set from the adapter's own lists, but the no-records block
                // further down sets it again from the result set before this call ends.
                updateNoMatchesVisibility();
            }

            // update the text label
            if (separatorBar != null) {
                // With no inactive matches the bar is hidden and removed from the merged list.
                // Otherwise the label reads the localized text followed by the count, e.g. 12
                // matches give "... (12)", and the bar is added only if it is not already in the
                // list.
                if (this.matchingInactivePatients.isEmpty()) {
                    separatorBar.setVisibility(View.GONE);
                    separatorBarContainerList.remove(separatorBar);
                } else {
                    final StringBuilder builder = new StringBuilder(appContext.getString(R.string.census_search_inactive_patients))
                        .append(' ').append('(').append(this.matchingInactivePatients.size()).append(')');
                    separatorBar.setText(builder);
                    separatorBar.setVisibility(View.VISIBLE);
                    if (separatorBarContainerList.size() == 0) {
                        separatorBarContainerList.add(separatorBar);
                    }
                }
            }

            // update appointments
            this.matchingAppointments.clear();
            if (isOnAppointmentsScreen) {
                this.matchingAppointments.addAll(filteredAppointments);
                if (this.noRecordsFoundDisplay != null) {
                    // In appointments mode the no-records view shows only when there is a search
                    // and no appointments; with no search it is always hidden.
                    this.noRecordsFoundDisplay.setVisibility(!searchHasQuery || !matchingAppointments.isEmpty() ? View.GONE : View.VISIBLE);
                }
            } else {
                if (this.noRecordsFoundDisplay != null) {
                    // Uses the result set, not the adapter's lists: the view shows only when there
                    // is a search and both active and inactive results are empty. With filters but
                    // no search text it stays hidden even if nothing matches.
                    if (searchHasQuery && filteredActivePatients.isEmpty() && filteredInactivePatients.isEmpty()) {
                        this.noRecordsFoundDisplay.setVisibility(View.VISIBLE);
                    } else {
                        this.noRecordsFoundDisplay.setVisibility(View.GONE);
                    }
                }
                // Active patients followed by inactive matches, in display order, handed to the
                // patients database object.
                final List<Patient> fullPatientList = new ArrayList<>(filteredActivePatients.size() + filteredInactivePatients.size());
                fullPatientList.addAll(filteredActivePatients);
                fullPatientList.addAll(filteredInactivePatients);
                DatabaseHelper.get().getPatients().setLastPublishedSearchResults(fullPatientList);
            }

            // Called inside the mutex, so any bind that runs next sees the fully refilled lists.
            notifyDataSetChanged();
        }

        // Sent for every publication that passes the staleness check, with the final flag, so
        // listeners can tell interim sets from the last one.
        new SearchCompletedIntentHelper()
            .withIsFinallyCompleted(filterResults.isFinalResultSet())
            .withPositionToSelect(positionToSelect)
            .sendBroadcast(appContext);
    }

    /**
     * Shows the no-records view whenever both the adapter's active and inactive lists are empty,
     * with or without a search; it does nothing in appointments mode.
     */
    private void updateNoMatchesVisibility() {
        if (!isOnAppointmentsScreen) {
            if (noRecordsFoundDisplay != null) {
                noRecordsFoundDisplay.setVisibility(filteredActivePatients.isEmpty() && matchingInactivePatients.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Holder shared by active and inactive patient rows. getPatientId lets displayLastVisitInfo
     * and displayCustomFields detect that a recycled holder now shows another patient.
     */
    public static class PatientViewHolder extends ViewHolder implements LastVisitContainer {

        private final TextView patientLastVisitField;
        private final TextView patientRoundingField;
        private final TextView patientBadgesField;
        private final TextView patientCellPhoneField;

        // note: this field may be a message flyweight, and it may change.
        private Patient patient;

        /**
         * Fields the layout does not have may be null: inactive holders pass null rounding and
         * badges, and active holders pass a null cell phone field.
         */
        PatientViewHolder(final View rootView, final Patient patientField,
                          final TextView patientLastVisitField,
                          final TextView patientRoundingField,
                          final TextView patientBadgesField,
                          final TextView patientCellPhoneField) {
            super(rootView);
            this.patientLastVisitField = patientLastVisitField;
            this.patientRoundingField = patientRoundingField;
            this.patientBadgesField = patientBadgesField;
            this.patientCellPhoneField = patientCellPhoneField;
            this.patient = patientField;
        }

        @Override
        public final TextView getLastVisit() {
            return patientLastVisitField;
        }

        @Override
        public final TextView getRounding() {
            return patientRoundingField;
        }

        @Override
        public final TextView getBadges() {
            return patientBadgesField;
        }

        @Override
        public final TextView getCellPhone() {
            return patientCellPhoneField;
        }

        public final Patient getPatient() {
            return patient;
        }

        public final void setPatient(final Patient p) {
            this.patient = p;
        }

        @Override
        public final long getPatientId() {
            // Returns 0 when the holder has no patient.
            return patient == null ? 0 : patient.getId();
        }

        /**
         * Returns the whole item view; ActiveViewHolder overrides this to return an inner view.
         */
        public View getPatientRoot() {
            return itemView;
        }
    }

    /**
     * Base for the two patient adapters. Ids come from patient ids, binding happens under the
     * shared mutex, and last-visit data is filled from the visit cache or requested through a
     * handler message.
     */
    protected abstract static class PatientAdapterBase<VH extends PatientViewHolder> extends SimpleListAdapter<Patient, VH> {
        private final Handler handlerForLastVisitInfo;

        protected PatientAdapterBase(final List<Patient> list, final Handler handlerForLastVisitInfo) {
            super(list);
            this.handlerForLastVisitInfo = handlerForLastVisitInfo;
            // Stable ids let RecyclerView match rows by patient across notifyDataSetChanged; a
            // null patient gets id -1.
            setHasStableIds(true);
        }

        protected Patient getPatient(final int position) {
            return getItem(position);
        }

        @Override
        protected long getItemId(final Patient patient) {
            if (patient == null) {
                return -1;
            } else {
                return patient.getId();
            }
        }

        @Override
        public void onBindViewHolder(final VH holder, final int position, final List<Object> payloads) {
            super.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public void onBindViewHolder(final VH holder, final int position) {
            // Java monitors are reentrant, so the clamped recursive call below can take the same
            // mutex again on this thread.
            synchronized (globalCensusScrollingMutex) {
                // a bunch of notifyDataSet changed calls in quick succession can cause position to be out of bounds
                // if the underlying array loses some elements abruptly. This if statement will fix that edge case.
                if (position > getItemCount() - 1) {
                    // position is out of bounds. replace position with the very last item to safely bind.
                    onBindViewHolder(holder, getItemCount() - 1);
                } else {
                    final Patient patientForPosition = getPatient(position);

                    // Note: When scrolling quickly over the census recycler view, this set gets called, which assigns the correct
                    // patient to the ViewHolder. Meanwhile, asynchronously, another item can get bound, which might set the
                    // patient back to the old value. If it so happens that the last call gets called before the Handler finishes
                    // bringing in the last visit data, the last visit can be associated to the wrong patient, which makes it appear
                    // like the patient has no last visit information. Luckily, the getPatient(position) call is synchronous, so by correctly
                    // assigning the patient object to the view holder here, we can be sure of not making this mistake.
                    holder.setPatient(patientForPosition);

                    onBindViewHolder(holder, patientForPosition, position);
                }
            }
        }

        /**
         * Ensures the last visit info is displayed for the given patient and where the rounding field is. Also
         * checks to see if the patient's id attached to the rounding field is the same as before; if not, no updates will occur.
         *
         * @param patientViewFields - one of the active/inactive views to update.
         */
        protected final void displayLastVisitInfo(
                final Context ctx,
                final LastVisitContainer patientViewFields,
                final long patientId,
                final boolean isActivePatient,
                final long roundingProviderId,
                final String visaSearch) {
            if (patientId != patientViewFields.getPatientId()) {
                // the patient for the rounding field has changed.
                return; // rounding field's patient doesn't match patient passed in - this is a recycler!
            }

            final VisitCache visCache = DatabaseHelper.get().getVisits().getVisitCache(2);
            if (visCache == null) {
                // can't set the last visit if cache is null
                return;
            }

            final Preferences preferences = DatabaseHelper.get().getPreferences().getPreferences(ctx);
            // The initials are looked up only when preferences exist and rounding is not hidden;
            // otherwise an empty string goes into the package.
            final String roundingInitials = preferences != null && !preferences.isHideRounding() ? getRoundingProviderInitials(roundingProviderId, ctx) : "";
            // Built once and used by both branches below: either it is handed to the handler or it
            // is applied immediately with the cached data.
            final DataPackagePatient patientInfo = new DataPackagePatient(patientId, patientViewFields, isActivePatient, roundingInitials, visaSearch);

            final VisitCacheEntry cachedVisitData = visCache.getExistingCacheEntry(patientId);
            if (cachedVisitData == null) {
                // the visit data isn't here yet - send off the worker to get the data (message handler will
                //  call back when data is ready).

                // reset the last visit field and rounding badges
                patientViewFields.getLastVisit().setText("");
                if (patientViewFields.getRounding() != null) {
                    patientViewFields.getRounding().setText("");
                }

                if (patientViewFields.getBadges() != null) {
                    patientViewFields.getBadges().setText("");
                }

                // The handler handles the package later; this method returns without waiting for
                // it.
                final Message msg = new Message();
                msg.obj = patientInfo;
                handlerForLastVisitInfo.sendMessage(msg);
            } else {
                // the visit data was cached - set the data in the UI.
                new LastVisitFieldUpdater(patientInfo, cachedVisitData).run();
            }
        }

        /**
         * Returns an empty string when no profile is found. It uses getProfile, whereas
         * ActivePatientsAdapter's bind uses getProfileWithDisabled.
         */
        private static String getRoundingProviderInitials(final long roundingProviderId, final Context ctx) {
            final Profile provider = DatabaseHelper.get().getProfiles().getProfile(roundingProviderId, ctx);
            return provider == null ? "" : provider.getInitials();
        }

    }

    /**
     * Rows for inactive patients that match the search. Its holders have no rounding or badge
     * fields, so displayLastVisitInfo skips those.
     */
    protected static class InactivePatientsAdapter extends PatientAdapterBase<InactivePatientsAdapter.InactiveViewHolder> {

        private SearchQueryProxy queryGetter;

        InactivePatientsAdapter(final List<Patient> list, final Handler handlerForLastVisitInfo, final SearchQueryProxy searchQueryGetter) {
            super(list, handlerForLastVisitInfo);
            this.queryGetter = searchQueryGetter;
        }

        @Override
        public InactiveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The holder starts without a patient; PatientAdapterBase sets it on every bind.
            return new InactiveViewHolder(parent, null);
        }

        @Override
        protected void onBindViewHolder(final InactiveViewHolder holder, Patient patient, int position) {
            final Context appContext = holder.itemView.getContext();

            final String patientName = patient.getName(appContext);
            // The name is shown upper-cased; StringUtils.upperCase passes null through.
            holder.patientName.setText(StringUtils.upperCase(patientName));

            final String clinicalNote = patient.getClinicalNote(appContext);
            // Newlines become spaces so the note shows as a single line of text.
            holder.patientClinicalNote.setText(StringUtils.replaceChars(clinicalNote, '\n', ' '));

            holder.patientCellPhone.setText(StringUtils.trim(PMDUtils.notNull(patient.getCellPhone())));

            holder.patientMrn.setText(StringUtils.trim(PMDUtils.notNull(patient.getMrn())));

            holder.patientDob.setText(PMDUtils.getDobAndAgeString(patient.getDobRaw(), patient.isMale()));
            // The search text is read from the proxy at bind time and passed along in the
            // last-visit package.
            displayLastVisitInfo(appContext, holder, patient.getId(), patient.isActive(), patient.getRoundingProviderId(), queryGetter.getSearchQuery().query);
        }

        /**
         * Constructor chain: inflate the inactive row layout, find the last-visit and cell phone
         * views, and pass null for rounding and badges to the base holder.
         */
        private static final class InactiveViewHolder extends PatientViewHolder {

            private final TextView patientName;
            private final TextView patientClinicalNote;
            private final TextView patientCellPhone;
            private final TextView patientDob;
            private final TextView patientMrn;

            InactiveViewHolder(final ViewGroup parent, final Patient patientField) {
                this(inflateView(parent, R.layout.census_list_item_inactive), patientField);
            }

            private InactiveViewHolder(final View listItemRoot, final Patient patientField) {
                this(listItemRoot,
                    patientField,
                    (TextView) listItemRoot.findViewById(R.id.census_inactive_last_visit),
                    (TextView) listItemRoot.findViewById(R.id.census_inactive_cell_phone)
                );
            }

            private InactiveViewHolder(
                    final View listItemRoot,
                    final Patient patientField,
                    final TextView patientLastVisitField,
                    final TextView patientCellPhoneField) {
                super(listItemRoot,
                    patientField,
                    patientLastVisitField,
                    null,
                    null,
                    patientCellPhoneField);
                patientName = (TextView) listItemRoot.findViewById(R.id.census_inactive_patient_name);
                patientClinicalNote = (TextView) listItemRoot.findViewById(R.id.census_inactive_clinical_note);
                // The same view id that was passed to the base holder, so getCellPhone() and
                // patientCellPhone refer to one TextView.
                patientCellPhone = (TextView) listItemRoot.findViewById(R.id.census_inactive_cell_phone);
                patientDob = (TextView) listItemRoot.findViewById(R.id.census_inactive_dob_age);
                patientMrn = (TextView) listItemRoot.findViewById(R.id.census_inactive_mrn);
            }
        }
    }

    /**
     * Appointment rows. Unlike the patient adapters, it does not enable stable ids and does not
     * bind under the shared mutex.
     */
    protected static class CurrentAppointmentsAdapter extends SimpleListAdapter<Appointment, AppointmentViewHolder> {
        private final Handler handlerForAppointmentInfo;

        CurrentAppointmentsAdapter(final List<Appointment> list, final Handler handlerForAppointmentInfo) {
            super(list);
            this.handlerForAppointmentInfo = handlerForAppointmentInfo;
        }

        @Override
        protected void onBindViewHolder(final AppointmentViewHolder holder, final Appointment appointmentForPosition, final int position) {
            // set the current data for the component
            holder.setAppointment(appointmentForPosition);

            final String locationName = StringUtils.trim(DatabaseHelper.get().getLocations()
                .getLocationName(appointmentForPosition.getLocationId(), holder.getContext()));
            holder.location.setText(locationName);

            final String descr = appointmentForPosition.getDescription(holder.getContext());
            holder.description.setText(StringUtils.trim(StringUtils.replaceChars(descr, '\n', ' ')));

            displayPatientAndVisitInfoForAppointment(
                holder,
                appointmentForPosition.getId(),
                appointmentForPosition.getPatientId(),
                appointmentForPosition.getStartTimeRaw(),
                appointmentForPosition.getProviderId(),
                appointmentForPosition.getLocationId());
        }

        @Override
        public AppointmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppointmentViewHolder(parent, null);
        }

        /**
         * Sets the patient name and start time right away, then always sends a package to the
         * appointment handler; there is no cache check on this path.
         */
        private final void displayPatientAndVisitInfoForAppointment(
                final AppointmentViewHolder holder,
                final long appointmentId,
                final long patientId,
                final long appointmentDate,
                final long providerId,
                final long locationId) {
            if (appointmentId != holder.getAppointmentId()) {
                // the appointment for this view holder has changed.
                return; // view holder's appointment doesn't match appointment passed in - this is a recycler!
            }

            final Context ctx = holder.getContext();
            // send off the worker to get the data (handler will call back when data is ready).
            final DataPackageAppointment apptDataPackage = new DataPackageAppointment(appointmentId, patientId, appointmentDate, providerId, locationId, holder);
            final Patient patientOfAppointment = holder.getAppointment().getPatient(ctx);
            // An appointment without a patient shows the meeting header string in place of a name.
            final String patientName = patientOfAppointment == null ? ctx.getString(R.string.appointment_display_meeting_header) : patientOfAppointment
                .getName(ctx);
            apptDataPackage.getAppointmentDisplayFields().getPatientName().setText(StringUtils.upperCase(StringUtils.trim(patientName)));

            // Only the time of day is shown, without the date.
            holder.getStartTime().setText(PMDUtils.getShortTimeStringNoDate(appointmentDate));

            final Message msg = new Message();
            msg.obj = apptDataPackage;
            handlerForAppointmentInfo.sendMessage(msg);
        }
    }

    /**
     * Holder for one appointment row. The patient-name and description max widths are taken from
     * the parent's width when the holder is created, so they do not follow later changes in the
     * parent's size.
     */
    public static class AppointmentViewHolder extends ViewHolder {
        private static final int APPOINTMENT_LOCATION_MIN_WIDTH = 88;
        private static final int START_TIME_MIN_WIDTH = 88;

        private final TextView startTime;
        private final TextView patientName;
        private final TextView location;
        private final TextView description;
        private Appointment appointment; // note: this may be a message flyweight

        AppointmentViewHolder(final ViewGroup parent, final Appointment appointmentField) {
            this(parent,
                inflateView(parent, R.layout.appointment_list_item),
                appointmentField);
        }

        private AppointmentViewHolder(final ViewGroup parent, final View rootView, final Appointment appointmentField) {
            super(rootView);

            startTime = (TextView) rootView.findViewById(R.id.appointment_time);
            patientName = (TextView) rootView.findViewById(R.id.appointment_patient_name);
            location = (TextView) rootView.findViewById(R.id.appointment_location);
            description = (TextView) rootView.findViewById(R.id.appointment_description);
            appointment = appointmentField;
            patientName.setMaxWidth(parent.getWidth() - 168);
            description.setMaxWidth(parent.getWidth() - 168);
        }

        public final Appointment getAppointment() {
            return appointment;
        }

        public final void setAppointment(final Appointment appointment) {
            this.appointment = appointment;
        }

        /**
         * Returns 0 when no appointment is set; the adapter's recycled-holder check compares
         * against this value.
         */
        public final long getAppointmentId() {
            return appointment == null ? 0 : appointment.getId();
        }

        public final long getPatientId() {
            return appointment == null ? 0 : appointment.getPatientId();
        }

        public TextView getPatientName() {
            return patientName;
        }

        public TextView getStartTime() {
            return startTime;
        }
    }

    /**
     * Active patient row, swipeable through getSwipeableView. Which fields are visible depends on
     * the two flags and is fixed when the holder is created; binding never changes it.
     */
    public static final class ActiveViewHolder extends PatientViewHolder implements SimpleSwipeCallbackHelper.SwipeableViewHolder {
        private static final int ROUNDING_MAX_WIDTH = 40;
        private static final int LAST_VISIT_MIN_WIDTH = 88;

        private final View listItemWrapper;
        private final View patientRoot;
        private final TextView patientName;
        private final TextView patientAgeSex;
        private final ViewGroup patientDobMrnContainer;
        private final TextView patientDob;
        private final TextView patientMrn;
        private final TextView patientRoom;
        private final TextView patientLocation;
        private final TextView patientClinicalNote;
        private final View swipeableView;
        public final LinearLayout patientCustomFields;
        private final TextView lastVisitPlaceholder;
        private final TextView patientDeactivate;

        ActiveViewHolder(ViewGroup parent, Patient patient, boolean isNursePcpVersion, boolean viewPatientNote) {
            this(parent, inflateView(parent, R.layout.census_list_item), patient, isNursePcpVersion, viewPatientNote);
        }

        /**
         * Looks up the rounding, badge and last-visit views and passes a null cell phone field to
         * the base holder.
         */
        private ActiveViewHolder(ViewGroup parent, View rootView, Patient patientField, boolean isNursePcpVersion, boolean viewPatientNote) {
            this(parent,
                rootView,
                patientField,
                (TextView) rootView.findViewById(R.id.census_rounding),
                (TextView) rootView.findViewById(R.id.census_badge_summary),
                (TextView) rootView.findViewById(R.id.census_last_visit),
                isNursePcpVersion, viewPatientNote
            );
        }

        private ActiveViewHolder(ViewGroup parent,
                                 View rootView,
                                 Patient patientField,
                                 TextView roundingField,
                                 TextView badgeField,
                                 TextView lastVisitField,
                                 boolean isNursePcpVersion,
                                 boolean viewPatientNote) {
            super(rootView,
                patientField,
                lastVisitField,
                roundingField,
                badgeField,
                null);

            listItemWrapper = rootView.findViewById(R.id.census_list_item_wrapper);
            patientRoot = rootView.findViewById(R.id.census_patient_root);
            patientName = rootView.findViewById(R.id.census_patient_name);
            patientAgeSex = rootView.findViewById(R.id.census_patient_age_sex);
            patientDobMrnContainer = rootView.findViewById(R.id.census_patient_dob_mrn_container);
            patientDob = rootView.findViewById(R.id.census_patient_dob);
            patientMrn = rootView.findViewById(R.id.census_patient_mrn);
            patientRoom = rootView.findViewById(R.id.census_room);
            patientLocation = rootView.findViewById(R.id.census_location);
            patientClinicalNote = rootView.findViewById(R.id.census_clinical_note);
            swipeableView = rootView.findViewById(R.id.census_swipeable);
            patientCustomFields = rootView.findViewById(R.id.census_custom_fields);
            lastVisitPlaceholder = rootView.findViewById(R.id.census_last_visit_placeholder);
            // With both flags: last visit GONE, badges INVISIBLE (keeping their space),
            // placeholder VISIBLE, note shown. Nurse flag only: last visit and badges GONE, note
            // GONE. Note flag only: the layout's defaults stay and the note is shown. Neither
            // flag: only the note is hidden.
            if (isNursePcpVersion) {
                lastVisitField.setVisibility(View.GONE);
                badgeField.setVisibility(View.GONE);
                if (viewPatientNote) {
                    lastVisitPlaceholder.setVisibility(View.VISIBLE);
                    badgeField.setVisibility(View.INVISIBLE);
                }
            }
            if(!viewPatientNote) {
                patientClinicalNote.setVisibility(View.GONE);
            }
            patientDeactivate = rootView.findViewById(R.id.census_deactivate);
        }

        @Override
        public View getSwipeableView() {
            return swipeableView;
        }

        /**
         * Returns the inner patient root instead of the whole item view used by the base holder.
         */
        @Override
        public View getPatientRoot() {
            return patientRoot;
        }

        public View getPatientDeactivate() {
            return patientDeactivate;
        }
    }

    protected static class ActivePatientsAdapter extends PatientAdapterBase<ActiveViewHolder> {
        private static final int CELL_MIN_HEIGHT = 130;
        private static final int LOCATION_HEIGHT = 67;

        private final Map<Long, Integer> locationCounts;
        private SearchQueryProxy queryGetter;
        private final Handler handlerForCustomFields;
        private final boolean isNursePcpVersion;
        private final boolean canViewPatientNote;

        /**
         * Keeps a reference to the shared map rather than a copy, so recounts by CensusAdapter
         * show up on the next bind.
         */
        ActivePatientsAdapter(
                final Context appContext,
                final SearchQueryProxy searchQueryGetter,
                final List<Patient> list,
                final Map<Long, Integer> locationCounts,
                final Handler handlerForLastVisitInfo,
                final Handler handlerForCustomFields,
                final boolean isNursePcpVersion,
                final boolean viewPatientNote) {
            super(list, handlerForLastVisitInfo);
            this.locationCounts = locationCounts;
            this.queryGetter = searchQueryGetter;
            this.handlerForCustomFields = handlerForCustomFields;
            this.isNursePcpVersion = isNursePcpVersion;
            this.canViewPatientNote = viewPatientNote;
        }

        @Override
        public ActiveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ActiveViewHolder(parent, null, isNursePcpVersion, canViewPatientNote);
        }

        /**
         * Fills one active row: name, optional age, sex, DOB and MRN, room, rounding initials,
         * location header, clinical note, then last-visit and custom-field data. Every view that
         * one branch changes is reset by the other branches, because holders are reused for other
         * patients.
         */
        @Override
        protected void onBindViewHolder(final ActiveViewHolder holder, final Patient patient, final int position) {

            final Context appContext = holder.itemView.getContext();

            final String patientName = patient.getName(appContext);
            // The message-search layout applies only when the search type is MESSAGES and the
            // query text is not empty. In that case the name is narrowed and the age/sex and
            // DOB/MRN views are shown; otherwise they are hidden and the name is wider.
            final boolean isInMessages = queryGetter.getSearchQuery().type == SearchType.MESSAGES && !queryGetter.getSearchQuery().query.isEmpty();
            holder.patientName.setText(patientName);
            if (isInMessages) {
                holder.patientName.setMaxWidth(PMDUtils.toPixels(195, appContext));
                holder.patientAgeSex.setVisibility(View.VISIBLE);
                holder.patientAgeSex.setText(String.format("(%s)", PMDUtils.getAgeSexString(patient.getDobRaw(), patient.isMale(), false)));
                holder.patientDobMrnContainer.setVisibility(View.VISIBLE);
                holder.patientDob.setText(PMDUtils.getDobString(patient.getDobRaw(), true, "MM/dd/yyyy"));
                holder.patientMrn.setText(patient.getMrn());
            } else {
                holder.patientName.setMaxWidth(PMDUtils.toPixels(250, appContext));
                holder.patientAgeSex.setVisibility(View.GONE);
                holder.patientDobMrnContainer.setVisibility(View.GONE);
            }

            holder.patientRoom.setText(patient.getRoom());

            // rounding display - if preference not set
            final Preferences prefs = DatabaseHelper.get().getPreferences().getPreferences(appContext);
            // Rounding initials are written only when preferences exist and rounding is not
            // hidden; getProfileWithDisabled is used here.
            if (prefs != null && !prefs.isHideRounding()) {
                final Profile providerWithDisabled = DatabaseHelper.get().getProfiles().getProfileWithDisabled(patient.getRoundingProviderId(),
                    appContext);
                holder.getRounding().setText(providerWithDisabled == null ? "" : providerWithDisabled.getInitials());
            }

            // location mini-header field
            final String locationName = getLocationNameForPatient(queryGetter, patient, locationCounts, appContext);
            holder.patientLocation.setText(locationName);
            final CensusSortOrder sortOrder = Singletons.getCensusSettings().getSelectedSortOrder();
            // The header is hidden when the location text is blank, which includes every search,
            // or when sorting by NAME or ROOM_NAME. Otherwise it shows on the first row and
            // wherever the location differs from the row above, which relies on rows being grouped
            // by location. Example: locations 3, 3, 5 give headers on rows 0 and 2. The minimum
            // height is set in every branch so recycled rows do not keep the wrong height.
            if (StringUtils.isBlank(locationName) || sortOrder == CensusSortOrder.NAME || sortOrder == CensusSortOrder.ROOM_NAME) {
                holder.patientLocation.setVisibility(View.GONE);
                holder.listItemWrapper.setMinimumHeight(CELL_MIN_HEIGHT);
            } else if (position == 0) {
                // show the location mini-header field for the very top item
                holder.patientLocation.setVisibility(View.VISIBLE);
                holder.listItemWrapper.setMinimumHeight(197);
            } else if (position > 0) {
                // Show the location field if the patient's location has changed from the patient above
                final Patient previousPatient = getPatient(position - 1);
                if (previousPatient != null && previousPatient.getLocationId() != patient.getLocationId()) {
                    // The previous patient has a different location; Show the location field
                    holder.patientLocation.setVisibility(View.VISIBLE);
                    holder.listItemWrapper.setMinimumHeight(197);
                } else {
                    // the previous patient is null or in the same location
                    holder.patientLocation.setVisibility(View.GONE);
                    holder.listItemWrapper.setMinimumHeight(CELL_MIN_HEIGHT);
                }
            } else {
                // less than 0 ==> invalid case
                holder.patientLocation.setVisibility(View.GONE);
                holder.listItemWrapper.setMinimumHeight(CELL_MIN_HEIGHT);
            }

            // show "no clinical note" in grey if patient doesn't have one
            String clinicalNote = patient.getClinicalNote(appContext);
            // An empty note shows the "no clinical note" string in a lighter grey. The colour is
            // set in both branches so a recycled row does not keep the other colour.
            if (StringUtils.isEmpty(clinicalNote)) {
                clinicalNote = appContext.getString(R.string.no_clinical_note);
                holder.patientClinicalNote.setTextColor(ContextCompat.getColor(appContext, R.color.Pmd_GreyTone_S20));
            } else {
                holder.patientClinicalNote.setTextColor(ContextCompat.getColor(appContext, R.color.Pmd_GreyTone_S60));
            }

            holder.patientClinicalNote.setText(StringUtils.trim(StringUtils.replaceChars(clinicalNote, '\n', ' ')));
            displayLastVisitInfo(appContext, holder, patient.getId(), patient.isActive(), patient.getRoundingProviderId(), queryGetter.getSearchQuery().query);
            // Runs after the last-visit step; both apply the same recycled-holder id check.
            displayCustomFields(appContext, holder, patient.getId(), isNursePcpVersion);
        }

        /**
         * Calculates the string to display in the "Location" field for the given patient: empty while searching,
         * otherwise the location name with the number of patients in that location.
         */
        private String getLocationNameForPatient(final SearchQueryProxy queryGetter, final Patient patient, final Map<Long, Integer> locationCounts,
                                                 final Context appContext) {
            // Example: a patient at a location whose trimmed name is X, with 4 patients counted
            // there, gets "X (4)"; a non-blank query gives an empty string.
            final String locationName;

            if (queryGetter != null && !StringUtils.isBlank(queryGetter.getSearchQuery().query)) {
                locationName = "";
            } else {

                // When there's no search
                final Integer visits = locationCounts.get(patient.getLocationId());
                locationName = String.format("%s (%d)", StringUtils.trim(DatabaseHelper.get().getLocations().getLocationName(
                    patient.getLocationId(), appContext)), visits);
            }

            return locationName;
        }

        /**
         * Clears the custom-field container, then fills it right away from the question cache or
         * sends a package to the custom-fields handler. It returns without changes if the holder
         * already shows another patient.
         */
        private final void displayCustomFields(final Context context, final ActiveViewHolder holder, final long patientId,
                                               final boolean isNursePcpVersion) {
            if (patientId != holder.getPatientId()) {
                // the patient for this view holder has changed.
                return; // view holder's patient doesn't match patient passed in - this is a recycler!
            }

            // Cleared before both branches, so a recycled row never shows another patient's fields
            // while the handler is still working.
            holder.patientCustomFields.removeAllViews();

            final DataPackageCustomFields customFieldsDataPackage = new DataPackageCustomFields(holder, patientId);
            if (DatabaseHelper.get().getQuestions().isInCache(patientId)) {
                // the custom fields are cached - set them in the UI directly.
                new CustomFieldsUpdater(customFieldsDataPackage, CustomFieldsHelper.getCustomFieldsForDisplay(context, patientId)).run();
            } else {
                // the custom fields aren't here yet - send off the worker to get the data (message handler will call back when data is ready).
                final Message msg = new Message();
                msg.obj = customFieldsDataPackage;
                handlerForCustomFields.sendMessage(msg);
            }
        }

    }
}
