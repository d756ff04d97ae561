/*
 * Keeps the census screen's filter choices (group, locations, providers, custom-field answers) and
 * its sort order in memory, saving every change through PrefsHandler and publishing it on an
 * InitializedObservable. All filter setters funnel into filtersById, which stores the new value,
 * saves each part and notifies observers under one lock. On construction the saved filters are
 * loaded first, then each stream of accessible options from CensusFilterOptions is subscribed so
 * stored selections are pruned to what the user can still reach. The sort order is a saved
 * override that, when absent, falls back to a default read from the stored preferences.
 */
package com.fenrolio.android.census

import android.content.Context
import android.preference.PreferenceManager
import com.fenrolio.android.common.observable.InitializedObservable
import com.fenrolio.android.data.CensusLocationFilterAdapterItem
import com.fenrolio.android.data.CensusSortOrder
import com.fenrolio.android.data.Group
import com.fenrolio.android.data.Profile
import com.fenrolio.android.data.UserPreferencesManager
import com.fenrolio.android.database.DatabaseHelper
import com.fenrolio.android.database.QuestionsThatAreShowOnCensus
import com.fenrolio.android.singletons.Singletons
import com.fenrolio.android.util.asNonNullOrZero

/**
 * Holds the census filter and sort order selections and persists them
 * through the #PrefsHandler.
 */
class CensusSettingsManager(private val context: Context) {
    private val prefs = PrefsHandler(context)
    /**
     * Guards every filter write; JVM monitors are reentrant, so filtersById's setter can call the
     * selected* setters while already holding it.
     */
    private val writeLock: Any = Any()

    val filterOptions: CensusFilterOptions = CensusFilterOptions(context)
    /**
     * The loader gets a lambda rather than a value so it always reads the current filters, not a
     * snapshot taken at construction.
     */
    private val internalFilterSelectionLoader = InternalFilterSelectionLoader(filterOptions, { filtersById })
    val filterSelectionLoader: CensusFilterSelectionLoader get() = internalFilterSelectionLoader
    val filtersObservable: InitializedObservable<CensusFiltersById> = InitializedObservable()
    /**
     * Stays uninitialized until the init block assigns filtersById; reading filters before that
     * throws.
     */
    private lateinit var lastFiltersById: CensusFiltersById

    private val sortOrderOverrideLock = Any()
    /**
     * A separate flag is needed because null is a valid override meaning "use the default", so a
     * null field alone cannot tell "not loaded yet" from "no override".
     */
    private var sortOrderOverrideLoaded: Boolean = false
    private var sortOrderOverride: CensusSortOrder? = null
        get() {
            synchronized(sortOrderOverrideLock) {
                if (!sortOrderOverrideLoaded) {
                    val sortOrderKey = prefs.sortOrderOverride
                    // A saved key that CensusSortOrder.fromKey cannot map yields whatever fromKey
                    // returns; a missing key gives null, which means no override.
                    field = sortOrderKey?.let { CensusSortOrder.fromKey(it) }
                    sortOrderOverrideLoaded = true
                }
                return field
            }
        }
        set(value) {
            synchronized(sortOrderOverrideLock) {
                // A null value saves a null key, so after a restart the getter again reports no
                // override.
                prefs.sortOrderOverride = value?.key
                field = value
                sortOrderOverrideLoaded = true
            }
        }
    /**
     * Built after the override fields so the initial value can call selectedSortOrder safely.
     */
    val sortOrderObservable: InitializedObservable<CensusSortOrder> = InitializedObservable(selectedSortOrder)

    var selectedCensusGroupId : Long?
        get() = filtersById.censusGroupId
        set(value) {
            synchronized(writeLock) {
                // Skipping unchanged values avoids rewriting preferences and re-notifying
                // observers; it also ends the recursion when filtersById's setter calls back into
                // this setter.
                if (value != selectedCensusGroupId){
                    prefs.selectedCensusGroupId = value
                    val current = filtersById
                    filtersById = CensusFiltersById(value, current.providerIds, current.locationIds, current.customFields)
                }
            }
        }

    val selectedCensusGroupIdOrZero : Long get() = selectedCensusGroupId.asNonNullOrZero()

    var selectedLocationIds : Set<Long>
        get() = filtersById.locationIds
        set(value) {
            synchronized(writeLock) {
                if (value != selectedLocationIds) {
                    prefs.selectedLocationIds = value
                    val current = filtersById
                    filtersById = CensusFiltersById(current.censusGroupId, current.providerIds, value, current.customFields)
                }
            }
        }

    var selectedProviderIds : Set<Long>
        get() = filtersById.providerIds
        set(value) {
            synchronized(writeLock) {
                if (value != selectedProviderIds) {
                    prefs.selectedProviderIds = value
                    val current = filtersById
                    filtersById = CensusFiltersById(current.censusGroupId, value, current.locationIds, current.customFields)
                }
            }
        }

    var selectedCustomFields : Map<Long, Set<String>>
        get() = filtersById.customFields
        set(value) {
            synchronized(writeLock) {
                if (value != selectedCustomFields) {
                    prefs.selectedCustomFields = value
                    val current = filtersById
                    filtersById = CensusFiltersById(current.censusGroupId, current.providerIds, current.locationIds, value)
                }
            }
        }

    /**
     * The census group is not counted, so a chosen group with no locations, providers or custom
     * answers reports no filters.
     */
    fun areAnyFiltersSet() : Boolean {
        return selectedCustomFields.isNotEmpty() || selectedLocationIds.isNotEmpty() || selectedProviderIds.isNotEmpty();
    }

    fun setCustomFieldSelection(question: QuestionsThatAreShowOnCensus, selection: Set<String>) {
        setCustomFieldSelection(CensusFilterSelection.getStorageId(question), selection);
    }

    fun setCustomFieldSelection(questionId: Long, selection: Set<String>) {
        val customFields = selectedCustomFields.toMutableMap()
        // An empty selection removes the key instead of storing an empty set, so areAnyFiltersSet
        // does not report a filter that selects nothing.
        if (selection.isEmpty()) {
            customFields.remove(questionId)
        }else{
            customFields[questionId] = selection
        }
        selectedCustomFields = customFields
    }

    var selectedSortOrder: CensusSortOrder
        get() {
            // The default is read outside the lock: reading it takes the preferences lock, under
            // which a preferences refresh calls back into this getter.
            return synchronized(sortOrderOverrideLock) { sortOrderOverride } ?: defaultSortOrder
        }
        set(value) {
            // Saving and emitting share the lock, so two concurrent setters emit in the same order
            // they saved.
            synchronized(sortOrderOverrideLock) {
                sortOrderOverride = value
                sortOrderObservable.onNext(value)
            }
        }

    val isDefaultSortOrder get() = synchronized(sortOrderOverrideLock) { sortOrderOverride == null }

    val defaultSortOrder: CensusSortOrder get() {
        // Falls back to CensusSortOrder.getDefault() when the stored preferences or their
        // censusSortOrder are null.
        return DatabaseHelper.get().preferences.getPreferences(context)?.censusSortOrder ?: CensusSortOrder.getDefault()
    }

    fun restoreDefaultSortOrder() {
        // Clearing the override goes through the property setter, which also saves the cleared
        // key.
        sortOrderOverride = null
        // Emits the computed default, because the cleared override itself carries no value to
        // send.
        sortOrderObservable.onNext(selectedSortOrder)
    }

    // Replacing the filters also persists each part and notifies observers
    var filtersById: CensusFiltersById
        get() = lastFiltersById
        set(value) {
            synchronized(writeLock) {
                // Assigned first so the selected* calls below see the new value as current, find
                // no change, and return without recursing back here.
                lastFiltersById = value
                prefs.selectedCensusGroupId = value.censusGroupId
                prefs.selectedLocationIds = value.locationIds
                prefs.selectedProviderIds = value.providerIds
                prefs.selectedCustomFields = value.customFields
                selectedCensusGroupId = value.censusGroupId
                selectedLocationIds = value.locationIds
                selectedProviderIds = value.providerIds
                selectedCustomFields = value.customFields
                filtersObservable.onNext(value)
            }
        }

    init {
        // The caches of profiles, locations and templates are refreshed before any filter or
        // option work begins.
        DatabaseHelper.get().profiles.refreshCache(context)
        DatabaseHelper.get().locations.refreshCache(context)
        DatabaseHelper.get().templates.refreshCache(context)

        // Any change to the stored preferences may change defaultSortOrder, so the effective order
        // is re-emitted; the emission matters only while no override is set.
        DatabaseHelper.get().preferences.observePreferences().subscribe {
            sortOrderObservable.onNext(selectedSortOrder)
        }

        // initialize persisted preferences
        val censusGroupId = prefs.selectedCensusGroupId
        val providerIds = prefs.selectedProviderIds
        val locationIds = prefs.selectedLocationIds
        val customFields = prefs.selectedCustomFields
        // Must run before the subscriptions below, whose callbacks read the selections through
        // filtersById.
        filtersById = CensusFiltersById(censusGroupId, providerIds, locationIds, customFields)

        filterOptions.observeAccessibleGroups
                .subscribe {
                    // Falls back to the first accessible group when the saved id is missing or no
                    // longer accessible, and is null only when no groups are accessible.
                    val selectedGroup = internalFilterSelectionLoader.getSelectedCensusGroup(it)
                    selectedCensusGroupId = selectedGroup?.run { CensusFilterSelection.getStorageId(this) }
                }

        filterOptions.observeAccessibleLocations
                .subscribe {
                    val selectedLocations = internalFilterSelectionLoader.getSelectedLocations(it)
                    // Writing back the pruned set drops stored ids the user can no longer reach;
                    // the setter saves and notifies only when the set actually shrank.
                    selectedLocationIds = selectedLocations.map(CensusFilterSelection.Companion::getStorageId).toHashSet()
                }

        filterOptions.observeAccessibleProviders
               .subscribe {
                   val selectedProviders = internalFilterSelectionLoader.getSelectedProviders(it)
                   selectedProviderIds = selectedProviders.map(CensusFilterSelection.Companion::getStorageId).toHashSet()
               }

        filterOptions.observeAccessibleCustomFields
                .subscribe {
                    val selectedCustomFields = internalFilterSelectionLoader.getSelectedCustomFields(it)
                    // Qualified with the class name because the local val of the same name shadows
                    // the property.
                    this@CensusSettingsManager.selectedCustomFields = selectedCustomFields.mapKeys { CensusFilterSelection.getStorageId(it.key) }
                }

        // Migrate filters stored by older app versions
        if(Singletons.getVersionTracker().initialSyncVersionCode < 10420 && !prefs.hasUpgradedOldFilters){
            val oldFilters = UserPreferencesManager.getOldCensusFilters(context)
            val oldFilterJoint = PreferenceManager.getDefaultSharedPreferences(context).getString("censusGroupFilters", "")
            // A missing or non-numeric stored group string gives a null group id.
            val groupId = oldFilterJoint?.toLongOrNull()

            // Replaces all current filters at once with the migrated ones, saving and notifying
            // like any other assignment.
            filtersById = CensusFiltersById(groupId, oldFilters.profileIds, oldFilters.locationIds, oldFilters.customFields)
            prefs.hasUpgradedOldFilters = true
        }
    }

    /**
     * Turns the stored ids in the current filters back into the objects in a given option list;
     * the public properties use the current options, while the init callbacks pass in the newly
     * emitted lists.
     */
    private class InternalFilterSelectionLoader(
            private val options: CensusFilterOptions,
            private val selectedFiltersProvider: () -> CensusFiltersById): CensusFilterSelectionLoader {

        private val selectedFilters get() = selectedFiltersProvider()

        override val selectedCensusGroup: Group? get() =
            getSelectedCensusGroup(options.accessibleGroups)

        override val selectedLocations: Set<CensusLocationFilterAdapterItem> get() =
            getSelectedLocations(options.accessibleLocations)

        override val selectedProviders: Collection<Profile> get() =
            getSelectedProviders(options.accessibleProviders)

        override val selectedCustomFields: Map<QuestionsThatAreShowOnCensus, Set<String>> get() =
            getSelectedCustomFields(options.accessibleCustomFields)

        fun getSelectedCensusGroup(accessibleGroups: Collection<Group>): Group? {
            val groupId = selectedFilters.censusGroupId
            return accessibleGroups.firstOrNull { group ->
                val groupStorageId = CensusFilterSelection.getStorageId(group)
                // The null check keeps a null stored id from matching anything, which forces the
                // fallback to the first group.
                groupId != null && groupStorageId == groupId
            } ?: accessibleGroups.firstOrNull()
        }

        fun getSelectedLocations(accessibleLocations: Collection<CensusLocationFilterAdapterItem>): Set<CensusLocationFilterAdapterItem> {
            val locationIds = selectedFilters.locationIds
            // Parents and their child locations are flattened into one set, so a stored id can
            // match at either level; for parent A with children B and C and stored ids {C}, the
            // result is {C}.
            val filtered = accessibleLocations.flatMapTo(hashSetOf()) { parent ->
                parent.locations.toHashSet().apply {
                    add(parent)
                }
            }.filterTo(hashSetOf()) { loc ->
                loc.locationId in locationIds
            }
            return filtered.toHashSet()
        }

        fun getSelectedProviders(accessibleProviders: Collection<Profile>): Collection<Profile> {
            val providerIds = selectedFilters.providerIds
            // Providers whose storage id is not among the stored ids are dropped; a stored id with
            // no accessible provider simply yields nothing.
            val filtered = accessibleProviders.filterTo(hashSetOf()) { profile ->
                val profileId = CensusFilterSelection.getStorageId(profile)
                profileId in providerIds
            }
            return filtered
        }

        fun getSelectedCustomFields(accessibleCustomFields: Collection<QuestionsThatAreShowOnCensus>): Map<QuestionsThatAreShowOnCensus, Set<String>> {
            val customFields = selectedFilters.customFields
            // Questions with no stored entry are left out of the map.
            val mapped = accessibleCustomFields.mapNotNull { question ->
                val questionId = CensusFilterSelection.getStorageId(question)
                // Only answers still present among the question's answer option values are kept;
                // stored {"x","y"} with options containing only "x" gives {"x"}, and if no stored
                // answer is left the question maps to an empty set rather than being dropped.
                val questionVals = customFields[questionId]
                        ?.filter { question.templateQuestionData.answerOptions.containsValue(it) }
                        ?.toHashSet()
                if(questionVals != null) {
                    question to questionVals
                }else{
                    null
                }
            }.toMap(HashMap())
            return mapped
        }
    }
}
