/*
 * Builds the census filter screen. After loading the preference XML and pruning stored filters, it
 * fills list preferences with groups, locations, providers and select-type template questions read
 * through DatabaseHelper, and keeps each preference's summary in step with its stored value. Group
 * and provider filters are created only when multi-census or provider filtering is enabled, and
 * each is added to its category before its build method looks it up by key. Summaries are set once
 * while building and are then refreshed by onSharedPreferenceChanged, which listens on the default
 * SharedPreferences.
 */
package com.fenrolio.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.google.common.collect.Collections2;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.data.Location;
import com.fenrolio.android.data.Profile;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.data.json.TemplateQuestionData;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.QuestionsThatAreShowOnCensus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Filter keys used here are censusGroupFilters, locationFilters, providerFilters, and
 * customFieldFilter_ followed by a question id.
 */
public class CensusSettingsFragment extends PMDSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.census_preferences);

        // These run before any preference is built, so any change they make to stored filters is
        // already in place when the summaries are first computed.
        UserPreferencesManager.removeInvalidLocationFilters(getActivity().getApplicationContext());
        UserPreferencesManager.removeInvalidProviderFilters(getActivity().getApplicationContext());
        UserPreferencesManager.removeInvalidTemplateFilters(getActivity().getApplicationContext());
        UserPreferencesManager.removeInvalidGroupFilters(getActivity().getApplicationContext());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (PMDUtils.isMultiCensus(getActivity().getApplicationContext())) {
            // The group filter is single-choice, unlike the multi-select location, provider and
            // question filters.
            ListPreference groupFilters = new ListPreference(getActivity());
            groupFilters.setLayoutResource(R.layout.pmd_list_preference_layout);
            groupFilters.setKey("censusGroupFilters");
            groupFilters.setTitle(R.string.preference_census_groups);
            groupFilters.setDialogTitle(R.string.preference_census_groups);
            // Must be added before buildGroupFilters, which finds it again by key through
            // findPreference.
            addPreferenceToCategory(groupFilters);

            buildGroupFilters(prefs);
        }
        // The location filter is not created in this class. buildLocationFilter expects a
        // preference keyed locationFilters to already be present.
        buildLocationFilter(prefs);

        if (UserPreferencesManager.isProviderFilteringEnabled(getActivity().getApplicationContext())) {
            PMDMultiSelectListPreference providerFilters = new PMDMultiSelectListPreference(getActivity());
            providerFilters.setLayoutResource(R.layout.pmd_list_preference_layout);
            providerFilters.setKey("providerFilters");
            providerFilters.setTitle(R.string.preference_providers);
            providerFilters.setDialogTitle(R.string.preference_providers);
            addPreferenceToCategory(providerFilters);
            buildProviderFilter(prefs);
        }
        buildTemplateFilters(prefs);
        // Registered last, so the setValueIndex writes made while building summaries happen before
        // this fragment is listening and do not re-enter onSharedPreferenceChanged.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    private void buildGroupFilters(SharedPreferences prefs) {
        Map<Long, Group> groups = DatabaseHelper.get().getGroups().getAccessibleCensusGroups(getActivity().getApplicationContext());

        // Both arrays are sized from the map and filled in its iteration order, so the list shows
        // groups in whatever order the returned map gives.
        CharSequence[] values = new CharSequence[groups.size()];
        CharSequence[] labels = new CharSequence[groups.size()];

        int index = 0;

        for (Group group : groups.values()) {
            values[index] = String.valueOf(group.getId());
            labels[index] = group.getName();
            index++;
        }

        // Looked up by key instead of kept in a field. onCreate has already added it to the groups
        // category.
        final ListPreference groupFilters = (ListPreference) findPreference("censusGroupFilters");

        groupFilters.setEntries(labels);
        groupFilters.setEntryValues(values);

        setListPreferenceSummary(prefs, "censusGroupFilters");
    }

    private void buildTemplateFilters(SharedPreferences prefs) {
        Map<String, Set<String>> multiSelectVals = new HashMap<>();

        Iterator<QuestionsThatAreShowOnCensus> it = DatabaseHelper.get().getTemplates().getQuestionsThatAreShowOnCensus(getActivity().getApplicationContext());

        while (it.hasNext()) {
            QuestionsThatAreShowOnCensus templateQuestion = it.next();
            // Only select-type questions get a filter. Questions with no data are skipped as well.
            if (templateQuestion.getTemplateQuestionData() == null || templateQuestion.getTemplateQuestionData().type != TemplateAndDocumentLayout.TYPE_SELECT) {
                continue;
            }

            final MultiSelectListPreference prefQuestionFilter = new PMDMultiSelectListPreference(getActivity());
            prefQuestionFilter.setLayoutResource(R.layout.pmd_list_preference_layout);
            // The key joins a fixed prefix to the question id, so id 12 gives
            // customFieldFilter_12. onSharedPreferenceChanged matches on that prefix to refresh
            // these summaries.
            prefQuestionFilter.setKey("customFieldFilter_" + templateQuestion.getTemplateQuestionData().id);
            prefQuestionFilter.setTitle(StringUtils.trim(templateQuestion.getTemplateQuestionData().label));
            prefQuestionFilter.setDialogTitle(StringUtils.trim(templateQuestion.getTemplateQuestionData().label));
            addPreferenceToCategory(prefQuestionFilter);

            // Entries must be set before the summary is computed, because the summary maps stored
            // values to entry indexes.
            buildQuestionFilters(templateQuestion.getTemplateQuestionData(), prefQuestionFilter);

            setMultiSelectListPreferenceSummary(prefs, "customFieldFilter_" + templateQuestion.getTemplateQuestionData().id);
            multiSelectVals.put("customFieldFilter_" + templateQuestion.getTemplateQuestionData().id,
                    new HashSet<>(templateQuestion.getTemplateQuestionData().answerOptions.values()));
        }
    }

    private void addPreferenceToCategory(Preference preference) {
        // Only the group filter goes under the groups category. Every other preference added here
        // goes under the general census filters category.
        if (preference.getKey().equals("censusGroupFilters")) {
            PreferenceGroup groupCategory = (PreferenceGroup) findPreference("pref_key_census_groups_filter");
            groupCategory.addPreference(preference);
        } else {
            PreferenceGroup topLevelCategory = (PreferenceGroup) findPreference("pref_key_census_filters");
            topLevelCategory.addPreference(preference);
        }
    }

    private void buildLocationFilter(SharedPreferences prefs) {

        Collection<Location> locations = DatabaseHelper.get().getLocations().getAllLocationsSortedWithoutUnspecifiedAndOffice(getActivity().getApplicationContext());

        CharSequence[] values = new CharSequence[locations.size()];
        CharSequence[] labels = new CharSequence[locations.size()];

        int index = 0;

        for (Location location : locations) {
            values[index] = String.valueOf(location.getId());
            labels[index] = location.getName();
            index++;
        }

        final MultiSelectListPreference locationFilters = (MultiSelectListPreference) findPreference("locationFilters");

        locationFilters.setEntries(labels);
        locationFilters.setEntryValues(values);

        setMultiSelectListPreferenceSummary(prefs, "locationFilters");
    }

    private void buildProviderFilter(SharedPreferences prefs) {
        List<Profile> profiles = DatabaseHelper.get().getProfiles().getList(getActivity().getApplicationContext());

        // Guava's Collections2.filter returns a live view, so size() and both loops below each
        // apply the predicate across the whole profile list.
        Collection<Profile> filtered = Collections2.filter(profiles, Profile.getRoleFilterPredicate(1));

        long userId = DatabaseHelper.get().getUniqueIds().getUserId(getActivity().getApplicationContext());

        // The current user is searched for only among the filtered profiles, so a user who fails
        // the predicate gets no my-census entry.
        Profile me = null;
        for (Profile p : filtered) {
            if (p.getId() == userId) {
                me = p;
                break;
            }
        }

        CharSequence[] values = new CharSequence[filtered.size()];
        CharSequence[] labels = new CharSequence[filtered.size()];

        int index = 0;

        // The current user takes slot 0 with a special label, and index starts at 1 so the loop
        // fills the rest. Example: filtered profiles A, me, B give values me, A, B.
        if (me != null) {
            values[0] = String.valueOf(me.getId());
            labels[0] = getResources().getString(R.string.filters_providers_my_census) + " (" + StringUtils.trim(me.getName()) + ")";
            index = 1;
        }

        for (Profile p : filtered) {
            // Skipped because this profile already sits in slot 0. If the user is not in the
            // filtered set, no profile matches here and nothing is skipped.
            if (p.getId() == userId) {
                continue;
            }
            values[index] = String.valueOf(p.getId());
            labels[index] = StringUtils.trim(p.getName());
            index++;
        }

        final MultiSelectListPreference providerFilters = (MultiSelectListPreference) findPreference("providerFilters");

        providerFilters.setEntries(labels);
        providerFilters.setEntryValues(values);

        setMultiSelectListPreferenceSummary(prefs, "providerFilters");
    }

    private void buildQuestionFilters(TemplateQuestionData question, MultiSelectListPreference listPref) {

        CharSequence[] values = new CharSequence[question.answerOptions.size()];
        CharSequence[] labels = new CharSequence[question.answerOptions.size()];

        // Sorted by the raw answer text using String ordering, which is case-sensitive, rather
        // than following the map's order.
        List<String> answerOptionList = new ArrayList<String>(question.answerOptions.values());
        Collections.sort(answerOptionList);

        int index = 0;
        for (String answerOption : answerOptionList) {
            // The untrimmed answer is stored as the value so that it matches the answer text
            // exactly. Only the displayed label is trimmed.
            values[index] = answerOption;
            labels[index] = answerOption.trim();
            index++;
        }

        listPref.setEntries(labels);
        listPref.setEntryValues(values);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        /*
         * If a multi-select filter has been modified then update the summary text
         */
        if (key.equals("providerFilters") || key.equals("locationFilters")
                || key.startsWith("customFieldFilter_")) {
            // Multi-select filters join the labels of their selected entries into the summary.
            setMultiSelectListPreferenceSummary(prefs, key);
        }

        if (key.equals("censusGroupFilters")) {
            // The single-choice group filter uses the list summary path instead.
            setListPreferenceSummary(prefs, key);
        }
    }

    /**
     * Shows the chosen entry's label. With no stored value it selects the first entry, and
     * setValueIndex writes that value back to the preference.
     */
    public void setListPreferenceSummary(SharedPreferences prefs, String key) {
        ListPreference prefView = (ListPreference) findPreference(key);

        // Returns quietly when no preference has this key, for instance a filter that was never
        // added.
        if (prefView == null) {
            return;
        }

        String prefValue = prefs.getString(key, "");

        if (StringUtils.isNotEmpty(prefValue)) {
            int index = prefView.findIndexOfValue(prefValue);
            // A stored value that is no longer among the entries leaves the summary and the
            // selection as they were.
            if (index >= 0 && index < prefView.getEntries().length) {
                prefView.setSummary(prefView.getEntries()[index]);
                prefView.setValueIndex(index);
            }
        } else {
            // With no entries at all, neither the summary nor the value is set.
            if (prefView.getEntries().length > 0) {
                prefView.setSummary(prefView.getEntries()[0]);
                prefView.setValueIndex(0);
            }
        }
    }

    private void setMultiSelectListPreferenceSummary(SharedPreferences prefs, String key) {
        MultiSelectListPreference prefView = (MultiSelectListPreference) findPreference(key);

        if (prefView == null) {
            return;
        }

        // A missing key yields an empty set, which leads to the census_preference_all summary.
        Set<String> prefValues = prefs.getStringSet(key, new HashSet<>());

        // Ensure summary values are in the order of the entries
        Map<Integer, String> filtersMap = new TreeMap<>();
        // Stored values not found among the entries are dropped. Example: entries North, South,
        // East with stored {East, North} give indexes 2 and 0, and the TreeMap orders them 0, 2 to
        // produce "North" then "East".
        for (String prefValue : prefValues) {
            int index = prefView.findIndexOfValue(prefValue);
            if (index >= 0 && index < prefView.getEntries().length) {
                filtersMap.put(index, String.valueOf(prefView.getEntries()[index]));
            }
        }

        // An empty selection, or one whose values are all gone from the entries, shows the
        // census_preference_all string.
        if (!filtersMap.isEmpty()) {
            prefView.setSummary(StringUtils.join(filtersMap.values(), "\n"));
        } else {
            prefView.setSummary(R.string.census_preference_all);
        }

    }

}
