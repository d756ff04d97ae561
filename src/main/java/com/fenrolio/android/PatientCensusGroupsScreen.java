/*
 * Lets the user choose which census groups a patient is on and, unless rounding is hidden, a
 * rounding provider for each chosen group. onCreate reads the patient, default rounding provider,
 * location, rounding-hidden flag and an optional preset selection from the launch intent.
 * populateList then loads groups, members and patient counts on a background thread and builds a
 * list with accessible groups first and other groups after a header row. Row switches and rounding
 * buttons edit the shared censusGroups map, keyed by group id. Provider and location pickers
 * report back through onActivityResult, using selectedPosition to find the row that launched them.
 * Done returns the map, rounding provider id and location id.
 */
package com.fenrolio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.data.CensusGroup;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.data.GroupMember;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.searchablelists.ListActivityFactory;
import com.fenrolio.android.searchablelists.ProvidersListIntentHelper;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PatientCensusGroupsScreen extends PMDListActivity {

    /**
     * Patient's selected groups keyed by group id, each holding a rounding profile id. It stays
     * null until it comes from the intent, saved state or the database load, and rows read and
     * write it directly.
     */
    private HashMap<Long, CensusGroup> censusGroups;
    /**
     * Built once, in onPostExecute. onCreate only starts a load while it is null, and a later load
     * that finds it set leaves the list as it is.
     */
    private ArrayAdapter<Group> adapter;
    /**
     * roundingProviderId is the default provider for a newly switched-on group. It changes when a
     * provider is picked for the census settings' selected group. locationId changes only when the
     * location picker returns a positive id.
     */
    private long patientId, roundingProviderId, locationId;
    /**
     * When true, rounding rows are hidden and Done skips its check that every group has a
     * provider.
     */
    private boolean isRoundingHidden;
    /**
     * List position of the row that last opened a picker; onActivityResult reads it to find the
     * row the result belongs to.
     */
    private int selectedPosition;
    /**
     * When true, every census group is listed and groups outside the accessible set still get a
     * working switch.
     */
    private boolean canUserManageAllCensuses;
    /**
     * Current user's profile id, compared with group members to decide default providers and
     * whether the rounding button responds.
     */
    private long meProfileId;


    /**
     * Request codes for the provider and location pickers, matched in onActivityResult.
     */
    private final static int RESULT_CHOOSE_ROUNDING = 1;
    private final static int RESULT_CHOOSE_LOCATION = 2;

    /**
     * Managed dialog id that onClick passes to showDialog and onCreateDialog builds.
     */
    private final static int DIALOG_NO_ROUNDING_CHOSEN_FOR_CENSUS_GROUP = 3;

    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "PatientCensusGroupsScreen");

    /**
     * Returns a launch builder that already carries the patient id; other extras are added on the
     * returned helper.
     */
    public static PatientCensusGroupsScreenIntentHelper newIntent(Context context, long patientId) {
        return new PatientCensusGroupsScreenIntentHelper(context)
                .withPatientId(patientId);
    }

    /**
     * Wraps a result intent so the caller can read back what onClick put into it.
     */
    public static PatientCensusGroupsScreenResultHelper parseResult(Intent intent) {
        return new PatientCensusGroupsScreenResultHelper(intent);
    }

    /**
     * Field list matching the launch extras onCreate reads: preset map, rounding provider,
     * patient, rounding-hidden flag and location.
     */
    private static class IntentHelperStub {
        HashMap<Long, CensusGroup> censusGroups;
        long roundingProviderId;
        long patientId;
        boolean isRoundingHidden;
        long locationId;
    }

    /**
     * A new helper over the current intent on every call, so it always reflects what the intent
     * holds at that moment.
     */
    private PatientCensusGroupsScreenIntentHelper getIntentHelper() {
        return new PatientCensusGroupsScreenIntentHelper(this.getIntent());
    }

    /**
     * Field list matching the result extras onClick sets: the map, rounding provider id and
     * location id.
     */
    private static class ResultIntentHelperStub {
        HashMap<Long, CensusGroup> censusGroups;
        long roundingProviderId;
        long locationId;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.patient_census_groups);
        PatientCensusGroupsScreenIntentHelper intentHelper = getIntentHelper();
        this.patientId = intentHelper.getPatientId();
        this.roundingProviderId = intentHelper.getRoundingProviderId();
        this.locationId = intentHelper.getLocationId();
        this.isRoundingHidden = intentHelper.getIsRoundingHidden();
        // Read once here; getView and the check listener rely on this value for the rest of the
        // screen's life.
        canUserManageAllCensuses = PMDUtils.canUserManageAllCensuses(this.getApplicationContext());
        // A preset map from the caller wins. With none, censusGroups stays null and the background
        // load falls back to the patient's rows in the database.
        HashMap<Long, CensusGroup> intentCensusGroups = intentHelper.getCensusGroups();
        if (intentCensusGroups != null) {
            this.censusGroups = intentCensusGroups;
        }
        // A fresh instance always has a null adapter, so this starts the load.
        if (adapter == null) {
            populateList();
        }
        // Set after the load starts. meProfileId is only read in getView and listeners, which run
        // on the main thread after onCreate returns.
        this.meProfileId = DatabaseHelper.get().getUniqueIds().getUserId(this.getApplicationContext());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The map's CensusGroup entries are serialized along with it when the bundle is written.
        savedInstanceState.putSerializable("censusGroups", censusGroups);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected final void onDestroy() {
        // Passes the current selection to a helper over this activity's intent before teardown;
        // onCreate and onResume read census groups back through the same helper type.
        getIntentHelper().withCensusGroups(censusGroups);
        super.onDestroy();
    }

    @Override
    protected final void onStop() {
        // Same hand-off as onDestroy, done on stop so a screen stopped but not destroyed also
        // keeps its edits.
        getIntentHelper().withCensusGroups(censusGroups);
        super.onStop();
    }

    @Override
    protected final void onResume() {
        // Replaces the map only when the intent carries one; an absent map leaves the current
        // selection in place.
        HashMap<Long, CensusGroup> intentCensusGroups = getIntentHelper().getCensusGroups();
        if (intentCensusGroups != null) {
            this.censusGroups = intentCensusGroups;
        }
        super.onResume();
    }

    /**
     * Acts only on the Done button's id; any other view passed in is ignored.
     */
    public final void onClick(View v) {
        if (v.getId() == R.id.census_groups_patient_list_button_done) {
            // A null map means the load has not finished, so Done does nothing yet.
            if (this.censusGroups == null) {
                return;
            }
            // Every selected group needs a positive profile id. For example, a group switched on
            // with a default of 0 blocks Done and shows the dialog, so the screen stays open.
            if (!isRoundingHidden) {
                for (CensusGroup censusGroup : this.censusGroups.values()) {
                    if (censusGroup.getProfileId() <= 0) {
                        showDialog(DIALOG_NO_ROUNDING_CHOSEN_FOR_CENSUS_GROUP);
                        return;
                    }
                }
            }
            // Returns the edited map plus the screen-level provider and location, which may have
            // changed through the pickers.
            setResult(RESULT_OK,
                    new PatientCensusGroupsScreenResultHelper()
                            .withCensusGroups(this.censusGroups)
                            .withRoundingProviderId(this.roundingProviderId)
                            .withLocationId(this.locationId)
                            .getIntent());
            super.finish();
        }
    }

    @Override
    protected final Dialog onCreateDialog(int id) {

        // The managed-dialog mechanism builds each id once and reuses it on later showDialog
        // calls.
        switch (id) {
            case DIALOG_NO_ROUNDING_CHOSEN_FOR_CENSUS_GROUP:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.dialog_no_rounding_provider_chosen_census_groups))
                        .setCancelable(true)
                        .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel only dismisses the dialog, leaving the user on the list
                                // to pick a provider.
                                dialog.cancel();
                            }
                        });
                return builder.create();

            default:
                // Ids not built here go to the superclass.
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only a HashMap value under the saved key replaces the field. A missing or differently
        // typed value keeps whatever onCreate and onResume set.
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable("censusGroups") != null) {
                if (savedInstanceState.getSerializable("censusGroups") instanceof HashMap<?, ?>) {
                    this.censusGroups = (HashMap<Long, CensusGroup>) savedInstanceState.getSerializable("censusGroups");
                }
            }
        }
    }

    /**
     * Called before launching a picker so onActivityResult can find the row.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Holds everything the background load produced so onPostExecute can bind rows on the main
     * thread without further database reads.
     */
    private class GroupMembership {
        /**
         * Groups the user can access, keyed by group id; these are listed first.
         */
        private final Map<Long, Group> accessibleCensusGroups;
        /**
         * Members of each group, keyed by group id; used to filter the provider picker and decide
         * default providers.
         */
        private final Map<Long, List<GroupMember>> groupMembers;
        private final HashMap<Long, CensusGroup> censusGroups;
        /**
         * All census groups keyed by id, the source for rows outside the accessible set.
         */
        private final Map<Long, Group> allCensusGroups;
        /**
         * Patient count per group id, shown in each row title.
         */
        private final Map<Long, Integer> groupCounts;

        private GroupMembership(Map<Long, Group> accessibleCensusGroups, Map<Long, List<GroupMember>> groupMembers, HashMap<Long, CensusGroup> censusGroups, Map<Long, Group> allCensusGroups, Map<Long, Integer> groupCounts) {
            this.accessibleCensusGroups = accessibleCensusGroups;
            this.groupMembers = groupMembers;
            this.censusGroups = censusGroups;
            this.allCensusGroups = allCensusGroups;
            this.groupCounts = groupCounts;
        }

        private Map<Long, Group> getAccessibleCensusGroups() {
            return accessibleCensusGroups;
        }

        protected HashMap<Long, CensusGroup> getCensusGroups() {
            return censusGroups;
        }

        private Map<Long, List<GroupMember>> getGroupMembers() {
            return groupMembers;
        }

        private Map<Long, Group> getAllCensusGroups() {
            return allCensusGroups;
        }

        private Map<Long, Integer> getGroupCounts() {
            return groupCounts;
        }
    }

    /**
     * Database reads run in doInBackground and list building runs in onPostExecute, which the
     * AsyncTask delivers on the main thread.
     */
    private final void populateList() {
        new AsyncTask<Void, Void, GroupMembership>() {
            @Override
            protected final GroupMembership doInBackground(Void... arg0) {
                final Map<Long, Group> accessibleCensusGroups = DatabaseHelper.get().getGroups().getAccessibleCensusGroups(PatientCensusGroupsScreen.this.getApplicationContext());
                final Map<Long, Group> allCensusGroups = DatabaseHelper.get().getGroups().getCensusGroups(PatientCensusGroupsScreen.this.getApplicationContext());
                final Map<Long, List<GroupMember>> groupMembers = DatabaseHelper.get().getGroups().getGroupMembers(PatientCensusGroupsScreen.this.getApplicationContext());
                final Map<Long, Integer> groupCounts = DatabaseHelper.get().getCensusGroups().getCountOfPatientsInGroups(
                        PatientCensusGroupsScreen.this.getApplicationContext()
                );
                HashMap<Long, CensusGroup> censusGroups;
                // An existing map, from the intent or restored state, is kept so unsaved edits
                // survive; only a null map is filled from the database.
                if (PatientCensusGroupsScreen.this.censusGroups != null) {
                    censusGroups = PatientCensusGroupsScreen.this.censusGroups;
                } else {
                    censusGroups = DatabaseHelper.get()
                            .getCensusGroups().getCensusGroupsForPatient(PatientCensusGroupsScreen.this.getApplicationContext(), PatientCensusGroupsScreen.this.patientId);
                }
                return new GroupMembership(accessibleCensusGroups, groupMembers, censusGroups, allCensusGroups, groupCounts);
            }

            @Override
            protected final void onPostExecute(final GroupMembership groupMembership) {

                // The screen field is pointed at the loaded map, so switch and button edits change
                // the same map the rows read.
                PatientCensusGroupsScreen.this.censusGroups = groupMembership.getCensusGroups();

                List<Group> combinedCensusGroups;
                final long sizeForSeparator;
                // Ids of listed groups outside the accessible set. getView and the sort use it to
                // style those rows and place them last.
                final Set<Long> nonAccessibleGroupsOnCensus = new HashSet<>();
                combinedCensusGroups = new ArrayList<>();
                combinedCensusGroups.addAll(groupMembership.getAccessibleCensusGroups().values());
                // Managers walk every census group. Others walk only groups already on the
                // patient's census, so inaccessible groups the patient is not on stay unlisted for
                // them.
                Set<Long> firstKey = (PatientCensusGroupsScreen.this.canUserManageAllCensuses) ? groupMembership.getAllCensusGroups().keySet() : PatientCensusGroupsScreen.this.censusGroups.keySet();
                for (final long groupId : firstKey) {
                    // Ids without an entry in the full group map are skipped, so no null item is
                    // added.
                    if (!groupMembership.getAccessibleCensusGroups().containsKey(groupId)
                            && groupMembership.getAllCensusGroups().get(groupId) != null) {
                        nonAccessibleGroupsOnCensus.add(groupId);
                        combinedCensusGroups.add(groupMembership.getAllCensusGroups().get(groupId));
                    }
                }
                // Index of the first non-accessible row after sorting. For example, 5 accessible
                // plus 2 other groups gives 7 - 2 = 5, so the header shows on row 5.
                sizeForSeparator = combinedCensusGroups.size() - nonAccessibleGroupsOnCensus.size();

                if (adapter == null) {
                    // The base adapter writes each group's text into the hidden field. The visible
                    // title is set separately through switchText.
                    adapter = new ArrayAdapter<Group>(PatientCensusGroupsScreen.this, R.layout.patient_census_group_list_item, R.id.patient_census_groups_hidden_field, combinedCensusGroups) {
                        @Override
                        public final boolean hasStableIds() {
                            return true;
                        }

                        @Override
                        public final long getItemId(int position) {
                            return getItem(position).getId();
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View rowView = super.getView(position, convertView, parent);
                            // Rows are recycled, so each bind resets the background instead of
                            // relying on the reused view's state.
                            rowView.setBackgroundColor(Color.WHITE);

                            Group group = getItem(position);

                            // The holder is cached in the row tag. A recycled row keeps another
                            // group's holder, which is why every branch below resets visibility,
                            // listeners and the bound group.
                            ViewHolder viewHolder = (ViewHolder) rowView.getTag();
                            if (viewHolder == null) {
                                final SwitchCompat censusSwitch = rowView.findViewById(R.id.patient_census_switch);
                                final LinearLayout roundingRowLayout = (LinearLayout) rowView.findViewById(R.id.patient_screen_census_rounding_row);
                                final Button roundingBtn = roundingRowLayout.findViewById(R.id.patient_census_button_rounding);
                                final TextView switchText = rowView.findViewById(R.id.patient_census_switch_text);
                                final TextView inaccessibleText = rowView.findViewById(R.id.patient_census_groups_inaccessible);
                                viewHolder = new ViewHolder(censusSwitch, roundingRowLayout, roundingBtn, switchText, group, inaccessibleText);
                                rowView.setTag(viewHolder);
                            }

                            // Groups missing from the full group map are not listed. A null
                            // item would be left unbound.
                            if (group != null) {
                                // The title includes the group's patient count from the loaded
                                // counts.
                                viewHolder.setTitle(group.getNameWithCount(groupMembership.getGroupCounts()));

                                if (nonAccessibleGroupsOnCensus.contains(group.getId())) {
                                    // May be null when the patient is not on this group.
                                    CensusGroup preset = PatientCensusGroupsScreen.this.censusGroups.get(group.getId());
                                    // Managers get a working switch and rounding row on other
                                    // groups too, drawn with grey text to set them apart.
                                    if (PatientCensusGroupsScreen.this.canUserManageAllCensuses) {
                                        viewHolder.inaccessibleTitle.setText(R.string.patient_census_management_other_census_groups);
                                        // Only the first non-accessible row shows the header, so
                                        // the "other groups" label appears once above them.
                                        if (position == sizeForSeparator) {
                                            viewHolder.inaccessibleTitle.setVisibility(View.VISIBLE);
                                        } else {
                                            viewHolder.inaccessibleTitle.setVisibility(View.GONE);
                                        }
                                        viewHolder.patientCensusGroupSwitch.setVisibility(View.VISIBLE);
                                        viewHolder.switchText.setTextColor(ContextCompat.getColor(getContext(), R.color.Pmd_GreyTone_S60));
                                        viewHolder.setGroup(group);
                                        if (isRoundingHidden) {
                                            viewHolder.roundingRow.setVisibility(View.GONE);
                                        } else {
                                            viewHolder.roundingRow.setVisibility(View.VISIBLE);
                                        }
                                        // Listeners are attached before setChecked. A state change
                                        // then runs this row's listener, not a stale one left by
                                        // the group this view last showed.
                                        viewHolder.setRoundingButtonListener(preset, position, groupMembership.getGroupMembers().get(group.getId()));
                                        viewHolder.setCheckListener(preset, position, groupMembership.getGroupMembers().get(group.getId()));
                                        viewHolder.setChecked(preset);
                                    } else {
                                        // Without manage rights the switch is hidden, so this
                                        // group cannot be toggled here; only its rounding row and
                                        // provider are shown.
                                        if (position == sizeForSeparator) {
                                            viewHolder.inaccessibleTitle.setVisibility(View.VISIBLE);
                                        } else {
                                            viewHolder.inaccessibleTitle.setVisibility(View.GONE);
                                        }
                                        viewHolder.setGroup(group);
                                        viewHolder.roundingRow.setVisibility(View.VISIBLE);
                                        viewHolder.setRoundingButtonListener(preset, position, groupMembership.getGroupMembers().get(group.getId()));
                                        viewHolder.patientCensusGroupSwitch.setVisibility(View.GONE);
                                        viewHolder.switchText.setTextColor(ContextCompat.getColor(getContext(), R.color.Pmd_GreyTone_S60));
                                    }
                                } else {
                                    // Accessible groups never show the header and use navy text.
                                    viewHolder.inaccessibleTitle.setVisibility(View.GONE);
                                    CensusGroup preset = PatientCensusGroupsScreen.this.censusGroups.get(group.getId());
                                    viewHolder.patientCensusGroupSwitch.setVisibility(View.VISIBLE);
                                    viewHolder.switchText.setTextColor(ContextCompat.getColor(getContext(), R.color.Pmd_Main_Navy));
                                    viewHolder.setGroup(group);
                                    if (isRoundingHidden) {
                                        viewHolder.roundingRow.setVisibility(View.GONE);
                                    } else {
                                        viewHolder.roundingRow.setVisibility(View.VISIBLE);
                                        // Re-enabled because a recycled row may have come from a
                                        // different state.
                                        viewHolder.roundingRow.setEnabled(true);
                                    }
                                    viewHolder.setRoundingButtonListener(preset, position, groupMembership.getGroupMembers().get(group.getId()));
                                    viewHolder.setCheckListener(preset, position, groupMembership.getGroupMembers().get(group.getId()));
                                    viewHolder.setChecked(preset);
                                }
                            }
                            return rowView;
                        }
                    };
                    // Accessible groups come first, then names in String.compareTo order, which is
                    // case-sensitive: "Zeta" sorts before "alpha". Putting the other groups last
                    // is what makes sizeForSeparator the header's position.
                    adapter.sort(new Comparator<Group>() {
                        @Override
                        public int compare(Group g1, Group g2) {
                            if (nonAccessibleGroupsOnCensus.contains(g1.getId()) && !nonAccessibleGroupsOnCensus.contains(g2.getId())) {
                                return 1;
                            } else if (!nonAccessibleGroupsOnCensus.contains(g1.getId()) && nonAccessibleGroupsOnCensus.contains(g2.getId())) {
                                return -1;
                            } else {
                                return g1.getName().compareTo(g2.getName());
                            }
                        }
                    });
                    setListAdapter(adapter);
                }
            }

        }.execute();
    }

    /**
     * Requires a loaded map. put replaces any earlier entry for the same group, so a new provider
     * overwrites the old one.
     */
    public void addPatientCensusGroup(long groupId, long patientId, long profileId) {

        final CensusGroup censusGroup = new CensusGroup(groupId, patientId, profileId);
        censusGroups.put(groupId, censusGroup);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        long choosenProfileId;
        View target;
        Group group;
        CensusGroup preset;
        switch (requestCode) {
            case RESULT_CHOOSE_ROUNDING:
                if (resultCode == RESULT_OK) {
                    // Zero means no provider was selected, and the result is then ignored.
                    choosenProfileId = ListActivityFactory.parseProvidersIntent(data).getFirstSelectionOrZero();
                    if (choosenProfileId > 0 && adapter != null) {
                        // An off-screen row gets a new detached view from the adapter. The button
                        // text set on it is not shown, but the map is still updated below.
                        target = getViewByPosition(selectedPosition, getListView());
                        if (target != null && adapter.getItem(selectedPosition) != null) {
                            group = adapter.getItem(selectedPosition);
                            preset = new CensusGroup(group.getId(), patientId, choosenProfileId);
                            // When this entry's id matches the census settings' selected group id,
                            // the new provider also becomes the screen-level provider returned on
                            // Done.
                            if (Singletons.getCensusSettings().getSelectedCensusGroupIdOrZero() == preset.getId()) {
                                this.roundingProviderId = choosenProfileId;
                            }
                            final Button roundingBtn = target.findViewById(R.id.patient_census_button_rounding);
                            roundingBtn.setText(
                                    DatabaseHelper.get().getProfiles().getProfileName(preset.getProfileId(), getApplicationContext()));
                            // Members are read again from the database here, on the main thread,
                            // to filter the next provider pick for this group.
                            roundingBtn.setOnClickListener(createRoundingClickListener(selectedPosition, DatabaseHelper.get()
                                    .getGroups().getGroupMembers(getApplicationContext()).get(adapter.getItem(selectedPosition).getId()), preset.getProfileId(), adapter.getItem(selectedPosition)));
                            // Records the choice so Done sees a positive profile id for this
                            // group.
                            addPatientCensusGroup(adapter.getItem(selectedPosition).getId(), patientId, preset.getProfileId());
                        }
                    }
                }
                break;
            case RESULT_CHOOSE_LOCATION:
                // Any non-cancel result with a positive id sets the location. A zero selection
                // keeps the old one.
                if (resultCode != RESULT_CANCELED) {
                    long newLocationId = ListActivityFactory.parseLocationsResult(data).getFirstSelectionOrZero();
                    if (newLocationId > 0) {
                        this.locationId = newLocationId;
                    }
                } else {
                    // Cancelling the location picker unchecks the switch that opened it, whose
                    // listener then removes that group from the map.
                    if (adapter != null) {
                        target = getViewByPosition(selectedPosition, this.getListView());
                        if (target != null && adapter.getItem(selectedPosition) != null) {
                            // The holder was set as the tag in getView, including for detached
                            // views built by getViewByPosition.
                            ViewHolder viewHolder = (ViewHolder) target.getTag();
                            viewHolder.patientCensusGroupSwitch.setChecked(false);
                        }
                    }
                }
                break;
        }
    }


    /**
     * Holds a row's views and the group bound on the last getView. Listeners made here read group
     * when they fire, so they act on the row's current group.
     */
    private class ViewHolder {
        private final SwitchCompat patientCensusGroupSwitch;
        private final Button roundingButton;
        private final LinearLayout roundingRow;
        private TextView switchText;
        /**
         * Header shown above the first non-accessible row.
         */
        private TextView inaccessibleTitle;
        /**
         * Set only through setGroup during binding; the constructor leaves it null until then.
         */
        private Group group;

        public ViewHolder(SwitchCompat switchCheckbox, LinearLayout roundingRow, Button roundingBtn, TextView switchText, Group group, TextView inaccessibleTitle) {
            this.patientCensusGroupSwitch = switchCheckbox;
            this.roundingButton = roundingBtn;
            this.roundingRow = roundingRow;
            this.switchText = switchText;
            this.inaccessibleTitle = inaccessibleTitle;
        }

        /**
         * Writes the visible title, which includes the patient count.
         */
        public void setTitle(String title) {
            this.switchText.setText(title);
        }

        public CharSequence getTitle() {
            return this.patientCensusGroupSwitch.getText();
        }

        /**
         * censusGroup is the entry that existed at bind time, or null. It decides whether
         * switching on restores that entry or creates a new one with a default provider.
         */
        public void setCheckListener(final CensusGroup censusGroup, final int position, final List<GroupMember> groupMembers) {
            this.patientCensusGroupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (roundingRow != null && roundingButton != null) {
                            // No entry yet: a provider is chosen from membership and role, and the
                            // group is added.
                            if (censusGroup == null) {
                                boolean userIsMember = false;
                                boolean me_is_member_of_census_group = false;
                                for (GroupMember groupMember : groupMembers) {
                                    // Checks whether the screen-level rounding provider belongs to
                                    // this group.
                                    if (groupMember.getProfileId() == PatientCensusGroupsScreen.this.roundingProviderId) {
                                        userIsMember = true;
                                        break;
                                    }
                                }
                                long profileId = 0;
                                // Pick a default rounding provider depending on group membership and the app's role version.
                                if (!isRoundingHidden) {
                                    for (GroupMember groupMember : groupMembers) {
                                        if (groupMember.getProfileId() == PatientCensusGroupsScreen.this.meProfileId) {
                                            me_is_member_of_census_group = true;
                                            break;
                                        }
                                    }

                                    // The rounding provider is used if it is a member or the app
                                    // runs in the PCP role. Otherwise the current user is used if
                                    // they are a member and the role is not nurse or staff.
                                    // Otherwise 0 is kept, and Done will then show the no-provider
                                    // dialog.
                                    if (userIsMember || RoleUtils.getRoleVersionOfApp(PatientCensusGroupsScreen.this.getApplicationContext()) == RoleUtils.ROLE_PCP) {
                                        profileId = PatientCensusGroupsScreen.this.roundingProviderId;
                                    } else if (RoleUtils.getRoleVersionOfApp(PatientCensusGroupsScreen.this.getApplicationContext()) != RoleUtils.ROLE_NURSE_OR_STAFF &&
                                            me_is_member_of_census_group) {
                                        profileId = meProfileId;
                                    }
                                    // The rounding button opens the picker only for members and
                                    // managers.
                                    if (me_is_member_of_census_group || canUserManageAllCensuses) {
                                        roundingButton.setOnClickListener(createRoundingClickListener(position, groupMembers, profileId, group));
                                    }
                                }

                                roundingButton.setText(
                                        DatabaseHelper.get().getProfiles().getProfileName(profileId, PatientCensusGroupsScreen.this.getApplicationContext()));
                                // An empty map means this is the first group switched on, so the
                                // location picker opens. The group is added after this check,
                                // which keeps the map empty at this point.
                                if (censusGroups.isEmpty()) {
                                    setSelectedPosition(position);
                                    ListActivityFactory.newLocationsIntent(getScreen()).forActivityResult().start(getScreen(), RESULT_CHOOSE_LOCATION);
                                }
                                addPatientCensusGroup(group.getId(), patientId, profileId);
                            } else {
                                roundingButton.setText(
                                        DatabaseHelper.get().getProfiles().getProfileName(censusGroup.getProfileId(), PatientCensusGroupsScreen.this.getApplicationContext()));
                                roundingButton.setOnClickListener(createRoundingClickListener(position, groupMembers, censusGroup.getProfileId(), group));
                                addPatientCensusGroup(group.getId(), patientId, censusGroup.getProfileId());
                            }
                            // Visibility is set after the entry is recorded, so rounding stays
                            // hidden whenever the flag is set.
                            if (isRoundingHidden) {
                                roundingRow.setVisibility(View.GONE);
                                roundingButton.setVisibility(View.GONE);
                            } else {
                                roundingRow.setVisibility(View.VISIBLE);
                                roundingButton.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Switching off hides the rounding controls and drops the group, so Done
                        // no longer checks or returns it.
                        if (roundingRow != null && roundingButton != null) {
                            roundingRow.setVisibility(View.GONE);
                            roundingButton.setVisibility(View.GONE);
                        }
                        censusGroups.remove(group.getId());
                    }
                }
            });
        }

        /**
         * Called on every bind so the holder's listeners use the row's current group.
         */
        public void setGroup(Group group) {
            this.group = group;
        }

        public void setRoundingButtonListener(CensusGroup censusGroup, int position, List<GroupMember> groupMembers) {

            // A null entry means the map has no row for this group, so removing it keeps it absent
            // and the rounding controls stay hidden.
            if (censusGroup == null) {
                if (roundingRow != null && roundingButton != null) {
                    roundingRow.setVisibility(View.GONE);
                    roundingButton.setVisibility(View.GONE);
                }
                censusGroups.remove(group.getId());
            } else {
                if (!isRoundingHidden) {
                    roundingButton.setVisibility(View.VISIBLE);
                    roundingButton.setText(
                            DatabaseHelper.get().getProfiles().getProfileName(censusGroup.getProfileId(), PatientCensusGroupsScreen.this.getApplicationContext()));
                    // Only members of the group and managers may change its provider.
                    boolean meIsMember = false;
                    for (GroupMember groupMember : groupMembers) {
                        if (groupMember.getProfileId() == PatientCensusGroupsScreen.this.meProfileId) {
                            meIsMember = true;
                            break;
                        }
                    }
                    if (meIsMember || canUserManageAllCensuses) {
                        roundingButton.setOnClickListener(createRoundingClickListener(position, groupMembers, censusGroup.getProfileId(), group));
                    } else {
                        // Cleared so a recycled row does not keep a listener that opens the picker
                        // for another group.
                        roundingButton.setOnClickListener(null);
                    }
                    // Only positive profile ids are written back. An entry with 0 stays as loaded,
                    // so Done still flags it.
                    if (censusGroup.getProfileId() > 0) {
                        addPatientCensusGroup(group.getId(), patientId, censusGroup.getProfileId());
                    }
                } else {
                    // With rounding hidden, the entry is written back unchanged whatever its
                    // profile id.
                    addPatientCensusGroup(group.getId(), patientId, censusGroup.getProfileId());
                }
            }
        }

        /**
         * Checked exactly when an entry exists. The switch's listener runs only when this changes
         * its state.
         */
        public void setChecked(CensusGroup censusGroup) {
            if (censusGroup != null) {
                patientCensusGroupSwitch.setChecked(true);
            } else {
                patientCensusGroupSwitch.setChecked(false);
            }
        }
    }

    /**
     * Stores the row position, then opens the provider list filtered to the group's members with
     * the current provider preselected. The choice returns to onActivityResult under the rounding
     * request code.
     */
    public View.OnClickListener createRoundingClickListener(final int position, final List<GroupMember> groupMembers, final long roundingProviderId, final Group group) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedPosition(position);
                ((ProvidersListIntentHelper) ListActivityFactory
                        .newAllProvidersIntent(getScreen())
                        .withTitle(R.string.list_title_rounding_provider))
                        .withFilterToGroupMembers(groupMembers)
                        .withSelectedId(roundingProviderId)
                        .forActivityResult()
                        .start(getScreen(), RESULT_CHOOSE_ROUNDING);
            }
        };
    }

    public View getViewByPosition(int pos, ListView listView) {
        // For example, with first visible position 10 and 6 children, the last visible row is 15.
        // Position 12 maps to child 2, while position 20 gets a new view from the adapter that is
        // not attached to the list.
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    @Override
    public final void handleDownloadedChangesToDatatype(List<Integer> datatypes, boolean wasSuccessful) {
    }

}
