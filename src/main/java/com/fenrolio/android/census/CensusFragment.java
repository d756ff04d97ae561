/*
 * Drives the census list screen: builds the toolbar title from the active census filters, selected
 * group and row count, and turns swipes, deactivate taps and long clicks on rows into patient
 * deactivation or the instant-capture popup. Deactivation first removes the row from the adapter,
 * then hands the patient and selected group to the activity's SwipeDeactivationHelper, whose undo
 * events reload the whole list. The popup helper is created lazily, receives charge-pick results
 * through onActivityResult and is released in onDestroyView. When a patient's location, rounding
 * or owner changes, the patient is loaded on the database thread and checked against the current
 * filters on the UI thread.
 */
package com.fenrolio.android.census;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenrolio.android.CensusFilteringPredicate;
import com.fenrolio.android.CensusSettingBottomSheet;
import com.fenrolio.android.R;
import com.fenrolio.android.SettingsActivity;
import com.fenrolio.android.SwipeOrDragOnItemTouchHelper;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.StringProxy;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.Profile;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.PatientsTableHelper;
import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.main.MainActivityFragmentInterface;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.ui.NavLocation;
import com.fenrolio.android.ui.ViewHolder;
import com.fenrolio.android.ui.recyclerview.SimpleSwipeCallbackHelper;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Fragment for showing the census list.
 */
public class CensusFragment extends CensusApptBaseFragment {
    /**
     * Created only by getInstantCapturePopupHelper and nulled in onDestroyView, so after the view
     * is recreated the next access builds a fresh helper.
     */
    @Nullable private InstantCapturePopupHelper instantCapturePopupHelper;
    private SimpleSwipeCallbackHelper<ViewHolder> swipeCallback;
    @NonNull private TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "CensusFragment");

    /**
     * Every use of the popup goes through this getter, so onActivityResult and long clicks reach a
     * helper even after onDestroyView has released the previous one.
     */
    private InstantCapturePopupHelper getInstantCapturePopupHelper() {
        if (instantCapturePopupHelper == null) {
            // Request code used for picking a charge
            instantCapturePopupHelper = new InstantCapturePopupHelper(REQUEST_PICK_CHARGE);
        }
        return instantCapturePopupHelper;
    }

    @Override
    public void onPatientDeactivateTapped(CensusAdapter.PatientViewHolder holder, @Nullable Runnable onAfterDeactivated) {
        // The row is removed and the database update started before the popup is dismissed; the
        // optional callback runs last, after the patient is already gone from the adapter.
        deactivatePatient(holder.getPatient());
        getInstantCapturePopupHelper().dismiss();

        if (onAfterDeactivated != null) {
            onAfterDeactivated.run();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Captured for the touch helper below, which checks the role version each time a swipe or
        // drag starts.
        final Context context = view.getContext();

        super.onViewCreated(view, savedInstanceState);

        // Each undo reloads the whole census instead of reinserting one row; the arguments false,
        // false, 0 are passed straight through to the reload.
        addViewCreatedSubscription(getSwipeDeactivationHelper()
                .observeUndos()
                .subscribe(pair -> {
                    // We have to reload the patients in the census because we don't know the actual
                    // position in the census list and the useful thing to do is put the patient back
                    // in the list at his real position, not at the beginning or end or anything.
                    loadPatientsOnNewThreadAndRefreshCensusOnUiThread(false, false, 0);
                }));

        // Connects row touch gestures to this fragment: it records the snapped row, limits swiping
        // by role and deactivates the patient on a full swipe.
        SwipeOrDragOnItemTouchHelper helper = new SwipeOrDragOnItemTouchHelper() {
            @Override
            public void onSnapped(Integer snappedPosition) {
                // Written into the fragment's own snappedPosition field, not a local of the
                // helper.
                CensusFragment.this.snappedPosition = snappedPosition;
            }

            @Override
            public View getSwipedView(View view) {
                // Only the census_swipeable child of a row is moved by the gesture, not the whole
                // row view.
                return view.findViewById(R.id.census_swipeable);
            }

            @Override
            public boolean isSwipeOrDragAllowed(final View itemView) {
                // For this role, swiping and drag and drop depend on whether staff can edit the mobile census.
                if (getRoleVersionOfApp(context) == 2L) {
                    // When the role version is 2, the staff edit permission alone decides; any
                    // other role version may always swipe and drag.
                    return getCanStaffEditMobileCensus();
                }
                return true;
            }

            @Override
            public void onFullSwipe(final int position) {
                // The cast assumes a fully swiped row is an ActiveViewHolder; the holder is null
                // when no view is bound at that position, and then the swipe does nothing.
                final CensusAdapter.ActiveViewHolder holder = (CensusAdapter.ActiveViewHolder)
                        getRecyclerView().findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    // After deactivation the swiped child is moved back to translation 0, so a
                    // reused holder does not show up shifted sideways.
                    onPatientDeactivateTapped(holder, () ->
                            holder.getSwipeableView().setTranslationX(0)
                    );
                }
            }

            @Override
            public boolean isFullSwipeAllowed() {
                return true;
            }
        };

        getRecyclerView().addOnItemTouchListener(helper);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only a helper that was actually created is cleaned up, and the field is cleared so the
        // getter will not hand out the released instance.
        if (instantCapturePopupHelper != null) {
            instantCapturePopupHelper.cleanup();
            instantCapturePopupHelper = null;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        // Request code used for picking a charge
        if (requestCode == REQUEST_PICK_CHARGE) {
            // Goes through the getter so a result that arrives after the view was destroyed still
            // finds a helper to handle it.
            final InstantCapturePopupHelper helper = getInstantCapturePopupHelper();
            helper.onPickChargeResult(getContext(), resultCode, data);
        } else {
            // Any other request code is left to the base fragment.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected NavLocation getNavLocation() {
        return NavLocation.CENSUS;
    }

    /**
     * Appends " (n)" only when the adapter exists and has at least one row; for example 12 rows
     * turn "Census" into "Census (12)", while a null adapter or 0 rows leaves the title unchanged.
     */
    private void applyCensusCount(final StringBuilder title) {
        final CensusAdapter adapter = getCensusAdapter();
        final int numItems = adapter != null ? adapter.getItemCount() : 0;
        if (numItems > 0) {
            title.append(" (");
            title.append(numItems);
            title.append(")");
        }
    }

    @Override
    public MainActivity.MainControlsData getControlsData(@NonNull Context context) {
        // In the filtered case the title is assembled as provider part, then group name or census
        // title, then an "@ " joiner and a location part, then the count. Example, single census
        // with provider initials "AB", one location "North Wing" and 5 rows: "AB " + "@ " + "North
        // Wing", trimmed, then " (5)", giving " AB @ North Wing (5)" after the leading space.
        CensusFiltersById filtersById = Singletons.getCensusSettings().getFiltersById();
        StringBuilder title = new StringBuilder();
        final CensusSettingsManager censusSettings = Singletons.getCensusSettings();
        final boolean anyFiltersSet = censusSettings != null && censusSettings.areAnyFiltersSet();
        final boolean multiCensus = PMDUtils.isMultiCensus(context);

        // When areAnyFiltersSet() is true, the title is built from the provider and location id
        // sets. Otherwise it is only the group name or the census title, plus the count.
        if (anyFiltersSet) {
            // Provider filters might involve adding "My census"
            if (!filtersById.getProviderIds().isEmpty()) {
                title.append(getCensusTitleStringIfAnyForProviderFilters(filtersById.getProviderIds(), context));
            }

            // Set only when the group is found and its name appended; it makes a single location
            // show as "1L" instead of its name.
            boolean hasGroupTitle = false;

            Long groupId = Singletons.getCensusSettings().getSelectedCensusGroupId();
            if (multiCensus && null != groupId) {
                // The selected group id is looked up in the census groups map; a missing group
                // adds nothing, and hasGroupTitle stays false.
                final Group group = DatabaseHelper.get().getGroups().getCensusGroups(context).get(groupId);
                if (null != group) {
                    title.append(group.getName());
                    title.append(' ');
                    hasGroupTitle = true;
                }
            } else {
                if (filtersById.getLocationIds().isEmpty()) {
                    // If no location filters set, add the prefix and space
                    title.append(getString(R.string.census_title));
                    title.append(' ');
                }
            }

            if (!filtersById.getLocationIds().isEmpty()) {
                if (!filtersById.getProviderIds().isEmpty()) {
                    // Both location AND provider filters are set.
                    title.append("@ ");
                }

                String locationString = getCensusTitleStringIfAnyForLocationFilters(
                        context,
                        filtersById.getLocationIds(),
                        filtersById.getProviderIds(),
                        hasGroupTitle
                );

                title.append(locationString);
            }

            // Removes the trailing space left by the prefixes, so applyCensusCount's own " (" does
            // not produce a double space.
            title = PMDUtils.trim(title);

            applyCensusCount(title);

            title = PMDUtils.trim(title);

            // Only the filtered title gets this single leading space; the unfiltered branch never
            // adds one.
            title.insert(0, ' ');
        } else {
            // Unfiltered title: in multi-census only the group name, or nothing if the group is
            // not found; otherwise the census title. For example, group "ICU" with 4 rows gives
            // "ICU (4)".
            Long groupId = Singletons.getCensusSettings().getSelectedCensusGroupId();
            if (multiCensus && null != groupId) {
                final Group group = DatabaseHelper.get().getGroups().getCensusGroups(context).get(groupId);
                if (null != group) {
                    title.append(group.getName());
                }
            } else {
                title.append(getString(R.string.census_title));
                title.append(' ');
            }

            // As above, the trailing space is trimmed before the count adds its own.
            title = PMDUtils.trim(title);
            applyCensusCount(title);
        }

        // The title is wrapped as a char sequence and the left button is labelled with the
        // settings string; onLeftToolbarButtonClicked handles its taps.
        final MainActivity.MainControlsData controlsData = super.getControlsData(context)
                .withTitle(StringProxy.forCharSequence(title))
                .withLeftButton(StringProxy.forStringResource(R.string.app_label_settings, context));

        // Only show if multi census is enabled and the user can access more than one group
        if (multiCensus && censusSettings != null
                && censusSettings.getFilterOptions().getAccessibleGroups().size() > 1) {
            // Adds a down-arrow image to the title and makes a tap on it open the census setting
            // bottom sheet.
            controlsData.withTitleImageSpan(R.drawable.arrow_down_24)
                    .withTitleOnClickListener(v -> {
                        CensusSettingBottomSheet bottomSheetDialogFragment = new CensusSettingBottomSheet();
                        bottomSheetDialogFragment.show(getParentFragmentManager(), "CensusSettingBottomSheet");
                    });
        }

        return controlsData;
    }

    @Override
    protected void onLeftToolbarButtonClicked(final Context context) {
        SettingsActivity.newIntent(context, true).startActivity(this);
    }


    /**
     * Returns "" for no locations, and "1L" for one location when a group name is already in the
     * title. With one location and no group title it returns the location name, shortened by
     * StringUtils.abbreviate to at most 13 characters ending in "..." when provider filters are
     * also set. For two or more locations it returns the count plus "L", for example "3L".
     */
    private String getCensusTitleStringIfAnyForLocationFilters(Context context, Set<Long> locationIds, Set<Long> providerIds, boolean hasGroupTitle) {
        if (locationIds.isEmpty()) {
            return "";
        } else if (1 == locationIds.size()) {
            if(hasGroupTitle)
            {
                return "1L";
            }

            String locationName = DatabaseHelper.get().getLocations()
                    .getLocationName(locationIds.iterator().next(), context);
            if (!providerIds.isEmpty()) {
                locationName = StringUtils.abbreviate(locationName, 13);
            }

            return locationName;
        } else {
            return locationIds.size() + "L";
        }
    }

    /**
     * Returns "" for no providers, and "My census" text without a trailing space when the single
     * provider is the current user. For another single provider it returns their initials plus a
     * space, or "" if no profile is found. For several providers it returns the count plus "P ",
     * for example "2P ".
     */
    private String getCensusTitleStringIfAnyForProviderFilters(Set<Long> providerIds, Context context) {
        if (providerIds.isEmpty()) {
            // No filter set
            return "";
        } else if (1 == providerIds.size()) {
            // The current user's id comes from the unique ids table and is compared with the
            // single filter id.
            final Long myId = DatabaseHelper.get().getUniqueIds().getUserId(context.getApplicationContext());
            if (providerIds.contains(myId)) {
                return getString(R.string.census_title_my_census);
            }

            // Provider's initials as prefix, if single provider filter set.
            final Profile profile = DatabaseHelper.get().getProfiles().getProfile(providerIds.iterator().next(), context);
            return profile == null ? "" : profile.getInitials() + " ";
        } else {
            return providerIds.size() + "P ";
        }
    }

    @Override
    protected void onPatientDeactivated(final long patientId,
                                        @Nullable final long[] deactivatedCensusGroupIds,
                                        @NonNull final Context context) {
        // The base class handling always runs first; the list below is only patched when
        // hasQuery() is true.
        super.onPatientDeactivated(patientId, deactivatedCensusGroupIds, context);

        if (hasQuery()) {
            boolean needToRemovePatientAndRefresh = false;
            if (PMDUtils.isMultiCensus(context)) {
                try {
                    // If reading the selected group throws NumberFormatException, the flag stays
                    // false and nothing is removed.
                    final Long groupId = getSelectedCensusGroup();

                    // Only need to worry about this patient not being visible if we deactivated
                    // them from the current census group.
                    needToRemovePatientAndRefresh = false;
                    // A null array means no group was deactivated, so the patient stays in the
                    // list.
                    if (deactivatedCensusGroupIds != null) {
                        for (long deactivatedGroupId : deactivatedCensusGroupIds) {
                            if (deactivatedGroupId == groupId) {
                                needToRemovePatientAndRefresh = true;
                                break;
                            }
                        }
                    }
                } catch (final NumberFormatException ex) {
                    // Intentionally left blank, we just won't remove anyone from the list
                }
            } else {
                // Single census, always remove them and refresh.
                needToRemovePatientAndRefresh = true;
            }
            if (needToRemovePatientAndRefresh) {
                if (getCensusAdapter() != null) {
                    // Only the id is known here, so a Patient built from it is passed to the
                    // adapter for removal.
                    getCensusAdapter().removeActivePatient(new Patient(patientId));
                }

                // Need to make sure the active patients count is accurate
                DatabaseHelper.get().getPatients().getActivePatients(context, PatientsTableHelper.FORCE_REFRESH_FROM_DATABASE, null);

                // Redraws the toolbar so the count appended by applyCensusCount matches the
                // shortened list.
                redrawMainControls();
            }
        }
    }

    @Override
    protected void onLocalDataChanged(final LocalDataChangeIntentHelper helper,
                                      final Context context,
                                      final MainActivityFragmentInterface fragmentInterface) {
        // Only a location, rounding or owning change can move a patient out of the current
        // filters, so other changes skip the check.
        if (helper.getLocationOrRoundingOrOwningChange()) {
            final Context applicationContext = context.getApplicationContext();

            // The patient is read on the database thread and passed to the UI step; a null result
            // shows nothing.
            Threading.runDatabaseToUiWork(
                    // RunOnDatabaseRunnable
                    () -> {
                        final Patient patient = DatabaseHelper.get().getPatients().getPatient(
                                helper.getPatientId(),
                                applicationContext,
                                false);
                        return patient;
                    },
                    // RunOnUiRunnable
                    patient -> {
                        // Create a predicate from the current filters and use it to evaluate
                        // just this one patient.
                        if (patient != null) {
                            final CensusFiltersById filtersById = Singletons.getCensusSettings().getFiltersById();
                            // The predicate is built with false and an empty saved filter plus the
                            // current id filters, and is used for this one patient only.
                            final CensusFilteringPredicate predicate =
                                    new CensusFilteringPredicate(
                                            applicationContext,
                                            false,
                                            // savedFilter
                                            "",
                                            filtersById
                                    );

                            // A patient that fails the filters only triggers a long toast; the
                            // list itself is not changed here.
                            if (!predicate.evaluate(patient)) {
                                Toast.makeText(
                                        applicationContext,
                                        applicationContext.getString(R.string.patient_no_longer_visible_due_to_filters,
                                                patient.getName(applicationContext)),
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
            );
        }
        // The base class handling runs after the check is queued, whatever kind of change it was.
        super.onLocalDataChanged(helper, context, fragmentInterface);
    }

    @Override
    protected boolean onListLongClick(ViewHolder holder, View view) {
        // Only patient rows open the popup; any other holder returns false, so the long click is
        // not consumed.
        if (holder instanceof CensusAdapter.PatientViewHolder) {
            final CensusAdapter.PatientViewHolder pHolder = (CensusAdapter.PatientViewHolder) holder;
            final CensusFragment fragment = this;

            if (getViewBinding() == null) {
                logger.debug("Skipping a long click because we don't have a ViewBinding");
                return false;
            }

            // weirdPositionialY is the window Y of the fragment's root view, which the popup
            // receives alongside the patient's root view.
            int[] location = new int[2];
            getViewBinding().getRoot().getLocationInWindow(location);
            final int weirdPositionialY = location[1];

            if (null == getActivity()) {
                PMDUtils.logWarningOnProdButCrashDebug(new IllegalStateException("No activity found when item was long clicked"));
                return false;
            }

            // A patient row without a patient is logged as an error and the long click is not
            // consumed.
            if (null != pHolder.getPatient()) {
                getInstantCapturePopupHelper().onLongClick(pHolder.getPatient(), pHolder.getPatientRoot(), weirdPositionialY, fragment);
            } else {
                PMDUtils.logWarningOnProdButCrashDebug(new IllegalArgumentException("Managed to long click a census list item that has no patient"));

                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The row leaves the adapter at once; the database update with the selected group only starts
     * when both the deactivation helper and the recycler view exist.
     */
    private void deactivatePatient(final Patient patient) {
        if (getCensusAdapter() != null) {
            getCensusAdapter().removeActivePatient(patient);
        }

        // Start the process of updating the db.
        MainActivity.SwipeDeactivationHelper swipeDeactivationHelper = getSwipeDeactivationHelper();
        if (swipeDeactivationHelper != null && getRecyclerView() != null) {
            swipeDeactivationHelper.deactivate(patient, getSelectedCensusGroup(), getRecyclerView());
        }
    }

    /**
     * Should the implementer display the census filters bar under the toolbar?
     *
     * @return {@code true}
     */
    @Override
    public boolean displayCensusFiltersBar() {
        return true;
    }
}
