/*
 * Drives the census filter settings screen. A ViewFlipper switches between the settings list and
 * one shared picker list. Each settings row and custom-field row gets a click handler that builds
 * a radio-button or checkbox adapter, passes it to a caller-supplied showPickerList callback, and
 * writes the user's choices into the settings manager. Before a picker is shown, its handler
 * records the scroll offset, schedules a scroll to the top 250 ms later, and wires the single
 * search box through configureSearch. The group and sort pickers call showSettingsList as soon as
 * a choice is made. The provider, location and custom-field pickers instead hand over an
 * onBackPressed lambda that clears their selection.
 */
package com.fenrolio.android.census

import android.content.Context
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import com.fenrolio.android.R
import com.fenrolio.android.data.CensusLocationFilterAdapterItem
import com.fenrolio.android.data.CensusSortOrder
import com.fenrolio.android.data.Profile
import com.fenrolio.android.database.DatabaseHelper
import com.fenrolio.android.database.QuestionsThatAreShowOnCensus
import com.fenrolio.android.ui.SettingsCell
import com.fenrolio.android.ui.SimpleToolbar
import com.fenrolio.android.ui.ViewHolder
import com.fenrolio.android.ui.utils.PMDUiUtils
import com.fenrolio.android.util.Threading
import com.raizlabs.universaladapter.ListBasedAdapter
import com.raizlabs.universaladapter.converter.UniversalAdapter

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The two index parameters are child positions inside flipper, one for the settings list and one
 * for the picker. All switching and the isShowingSettingsList check compare displayedChild against
 * these values.
 */
class CensusSettingsViewHolder(
    val censusSettingsToolbar: SimpleToolbar,
    val searchContainer: ViewGroup,
    val searchEditText: EditText,
    val searchClearButton: ImageButton,
    val scrollView: ScrollView,
    val flipper: ViewFlipper,
    val indexSettingsList: Int,
    val indexPicker: Int,
    val censusSettingsCensus: SettingsCell,
    val censusSettingsProviders: SettingsCell,
    val censusSettingsLocations: SettingsCell,
    val censusSettingsCustomFieldsCard: CardView,
    val censusSettingsCensusSort: SettingsCell,
    val censusSettingsPickerList: LinearLayout,
    val censusSettingsCustomFields: LinearLayout,
    val censusSettingsCensusCard: CardView,
    val returnToCensusButton: Button?,
    val clearAllFilters: TextView,
    bindingRootView: View
) : ViewHolder(bindingRootView) {

    /**
     * The click-listener paths reset this to false. The handle* methods store whatever their
     * caller passes, so a picker opened directly can ask to be dismissed on back.
     */
    var dismissOnBack = false
    /**
     * Holds the settings list's vertical scroll offset from the moment a picker was opened. It is
     * written before each delayed scroll-to-top.
     */
    var previousYScrollPosition = 0
    /**
     * Assigned only in handleCensusSettingLocationSelected. Reading it before the location picker
     * has been opened once throws UninitializedPropertyAccessException.
     */
    lateinit var locationCheckboxAdapter: LocationCheckBoxAdapter

    /**
     * Clears the flipper's animations first, so the switch to the settings list happens with no
     * slide.
     */
    fun showSettingsListImmediate() {
        removeFlipperAnimations()
        showSettingsList()
    }

    /**
     * Passing true selects the left-to-right slide pair, which reads as moving back to the
     * settings list.
     */
    fun animateToSettingsList() {
        setFlipperAnimations(true)
        showSettingsList()
    }

    /**
     * Passing false selects the right-to-left slide pair, used when moving forward into a picker.
     */
    fun animateToPickerList() {
        setFlipperAnimations(false)
        showPickerList()
    }

    private fun showSettingsList() {
        flipper.displayedChild = indexSettingsList
    }

    /**
     * Sets no animation of its own. The flipper reuses whatever in/out animations were last set or
     * cleared.
     */
    fun showPickerList() {
        flipper.displayedChild = indexPicker
    }

    fun isShowingSettingsList(): Boolean {
        return flipper.displayedChild == indexSettingsList
    }

    /**
     * With both animations null, any later change to displayedChild is instant until
     * setFlipperAnimations runs again.
     */
    fun removeFlipperAnimations() {
        flipper.inAnimation = null
        flipper.outAnimation = null
    }

    /**
     * The in-animation and out-animation always move in the same direction, so the entering and
     * leaving views slide together.
     */
    fun setFlipperAnimations(toLeft: Boolean) {
        if (toLeft == true) {
            flipper.setInAnimation(context, R.anim.slide_in_from_left)
            flipper.setOutAnimation(context, R.anim.slide_out_to_right)
        } else {
            flipper.setInAnimation(context, R.anim.slide_in_from_right)
            flipper.setOutAnimation(context, R.anim.slide_out_to_left)
        }
    }

    /******* SEARCH *******/
    private var searchTextWatcher: TextWatcher? = null
    /**
     * R is the raw item type the search tests, and IT is the adapter's item type.
     * searchResultFilterOptionItems turns the matching raw items into adapter items.
     * filterOptionItems supplies the full list used when the query is blank or cleared.
     */
    private fun <R, IT, VH : ViewHolder> configureSearch(
        hintText: String,
        filterOptionItems: () -> Collection<IT>,
        searchFilter: (R, String) -> Boolean,
        rawItemsToSearch: Collection<R>,
        searchResultFilterOptionItems: (Collection<R>) -> Collection<IT>,
        adapter: ListBasedAdapter<IT, VH>
    ) {
        // There is one search box for every picker, so the hint is replaced on each call.
        searchEditText.setHint(hintText)
        // This replaces the previous picker's clear handler. The new handler empties the field,
        // hides the keyboard and reloads the full option list into this picker's adapter.
        searchClearButton.setOnClickListener {
            searchEditText.text.clear()
            PMDUiUtils.dismissKeyboard(context, searchEditText)
            adapter.loadItems(filterOptionItems.invoke())
        }

        //remove old search listener
        if (searchTextWatcher != null)
            // Each picker calls configureSearch on the same EditText. Without this removal, the
            // watchers from earlier pickers would also run on every keystroke and load items into
            // their old adapters.
            searchEditText.removeTextChangedListener(searchTextWatcher)

        searchTextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The input is trimmed before matching, so " car " searches for "car". Input made
                // only of spaces counts as blank and restores the full list.
                val input = s.toString().trim()
                if (input.isNotBlank()) {
                    // The filtering runs on the IO dispatcher. The adapter is loaded only after
                    // switching back to Main, because loadItems touches views.
                    CoroutineScope(Dispatchers.Main).launch {
                        val searchResultItems = withContext(Dispatchers.IO) {
                            val searchResultsMutable: MutableList<R> = mutableListOf()

                            // This is a linear scan over every raw item. Matches keep their
                            // original order.
                            for (item in rawItemsToSearch) {
                                if (searchFilter.invoke(item, input)) {
                                    searchResultsMutable.add(item)
                                }
                            }
                            return@withContext searchResultsMutable
                        }
                        // For groups and custom fields the mapping returns the matches unchanged.
                        // For providers it rebuilds the display list from the matching providers
                        // only.
                        adapter.loadItems(searchResultFilterOptionItems.invoke(searchResultItems))
                    }
                } else {
                    adapter.loadItems(filterOptionItems.invoke())
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int, count: Int, after: Int
            ) {
                //Required function
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int, count: Int
            ) {
                //Required function
            }
        }
        // The new watcher is attached before the text is cleared below.
        searchEditText.addTextChangedListener(searchTextWatcher)

        searchContainer.visibility = View.VISIBLE
        // If the field still held text from an earlier picker, clearing it fires the new watcher
        // with blank input. That loads filterOptionItems into this adapter.
        searchEditText.text.clear()
    }

    fun setCensusSettingClickListener(
        selectionLoader: CensusFilterSelectionLoader,
        filterOptions: CensusFilterOptions,
        settingsManager: CensusSettingsManager,
        customFieldsAdapter: CustomFieldAdapter,
        censusSortOrder: CensusSortOrder,
        userProfile: Profile?,
        showSettingsList: (CensusSettingsViewHolder, Boolean) -> Unit,
        showPickerList: (CensusSettingsViewHolder, UniversalAdapter<out Any, out ViewHolder>, Int, Boolean) -> Unit,
        additionalAction: (() -> Unit)? = null
    ) {
        // The offset is saved and the scroll-to-top scheduled even when the no-access dialog below
        // ends the handler early.
        censusSettingsCensus.setOnClickListener { view ->
            dismissOnBack = false
            previousYScrollPosition = scrollView.scrollY
            Threading.runOnUiThreadDelayed({
                scrollView.scrollTo(0, 0)
            }, 250)

            // This is a single-choice adapter, and each row's label comes from displayName.
            val adapter = RadioButtonAdapter<CensusFilterSelection> { item -> item.displayName }
            selectionLoader.selectedCensusGroup?.let {
                // The current group is preselected by wrapping it the same way as the list items.
                adapter.selectedItem = CensusFilterSelection(it)
            }

            // When the user has no accessible groups, only an alert is shown. No adapter items are
            // loaded, no search is configured, and no picker is opened.
            if (filterOptions.accessibleGroups.isEmpty()) {
                AlertDialog.Builder(view.context)
                    .setMessage(R.string.census_groups_no_access)
                    .setPositiveButton(R.string.Action_OK, null)
                    .show()
                return@setOnClickListener
            }

            //Group Filter
            val groupItemList = filterOptions.accessibleGroups.map {
                CensusFilterSelection(it)
            }
            adapter.loadItems(groupItemList)
            // Choosing a group stores its id and rebuilds the settings rows. It then returns to
            // the settings list with animation, so a group choice closes the picker.
            adapter.selectedItemChangedObservable
                .subscribe { item ->
                    settingsManager.selectedCensusGroupId = item.id
                    // This passes the censusSortOrder value captured when the listener was set up,
                    // not a fresh read from settingsManager.
                    updateCensusSettingsList(
                        context,
                        this,
                        selectionLoader,
                        customFieldsAdapter,
                        filterOptions,
                        censusSortOrder,
                        userProfile,
                        settingsManager
                    )
                    showSettingsList(
                        this,
                        true
                    )
                }

            // Groups are searched by display name, ignoring case, and the matches are shown as
            // they are.
            configureSearch(
                context.getString(R.string.census_filter_search_hint_groups),
                { groupItemList },
                { item, inputText -> item.displayName.contains(inputText, ignoreCase = true) },
                groupItemList,
                { searchResultsItems -> searchResultsItems }, adapter
            )

            //Show Picker List
            showPickerList(
                this,
                adapter,
                R.string.preference_census_groups,
                true
            )
            // additionalAction runs after the picker callback, at the end of every path except the
            // no-access return.
            additionalAction?.invoke()
        }
    }

    fun setCensusSettingLocationsClickListener(
        selectionLoader: CensusFilterSelectionLoader,
        filterOptions: CensusFilterOptions,
        settingsManager: CensusSettingsManager,
        showPickerList: (CensusSettingsViewHolder, UniversalAdapter<out Any, out ViewHolder>, Int, Boolean, () -> Boolean) -> Unit,
        additionalAction: (() -> Unit)? = null,
        placeOfServiceItemTapped: ((data: String) -> Unit),
        selectionChanged: () -> Unit
    ) {
        censusSettingsLocations.setOnClickListener {
            // Clicking the row always animates and passes false for dismissOnBack, so a back press
            // does not dismiss the screen.
            handleCensusSettingLocationSelected(
                selectionLoader,
                filterOptions,
                settingsManager,
                showPickerList,
                useAnimation = true,
                additionalAction,
                placeOfServiceItemTapped,
                selectionChanged,
                false
            )
        }
    }

    fun handleCensusSettingLocationSelected(
        selectionLoader: CensusFilterSelectionLoader,
        filterOptions: CensusFilterOptions,
        settingsManager: CensusSettingsManager,
        showPickerList: (CensusSettingsViewHolder, UniversalAdapter<out Any, out ViewHolder>, Int, Boolean, () -> Boolean) -> Unit,
        useAnimation: Boolean,
        additionalAction: (() -> Unit)? = null,
        placeOfServiceItemTapped: ((data: String) -> Unit),
        selectionChanged: () -> Unit,
        dismissOnBack: Boolean
    ) {
        // The parameter shadows the field here. Inside this method, including the onBackPressed
        // lambda, the bare name refers to the parameter.
        this.dismissOnBack = dismissOnBack
        previousYScrollPosition = scrollView.scrollY

        Threading.runOnUiThreadDelayed({
            scrollView.scrollTo(0, 0)
        }, 250)

        // The adapter gets the full accessible list at construction. The placeOfServiceItemTapped
        // callback is forwarded to it unchanged.
        val adapter: LocationCheckBoxAdapter =
            LocationCheckBoxAdapter(
                filterOptions.accessibleLocations,
                placeOfServiceItemTapped
            )
        // The adapter is stored so other code can reach it after this method returns.
        locationCheckboxAdapter = adapter

        // This runs before the coroutine below loads any items. Until that load completes, the
        // adapter has only what the clear in configureSearch may have loaded.
        configureSearch(
            context.getString(R.string.census_filter_search_hint_locations),
            { filterOptions.accessibleLocations },
            { item: CensusLocationFilterAdapterItem, inputText -> return@configureSearch item.isHeading.not() && item.isPlaceOfService.not() && item.name.contains(inputText, ignoreCase = true) },
            filterOptions.accessibleLocations,
            { searchResultsItems -> return@configureSearch searchResultsItems }, adapter
        )

        // The current selection is copied into a new HashSet on the IO dispatcher. The adapter is
        // set up back on Main.
        CoroutineScope(Dispatchers.Main).launch {
            val (adapterSelection, locationItems) = withContext(Dispatchers.IO) {
                val adapterState = HashSet(selectionLoader.selectedLocations)
                return@withContext Pair(adapterState, filterOptions.accessibleLocations)
            }

            // The selection is assigned before the items are loaded.
            adapter.selectedItems = adapterSelection
            adapter.loadItems(locationItems)
            adapter.selectionChangedObservable
                .subscribe {
                    // Each change replaces the stored ids with the locationIds of the current
                    // checked set. For example, checking locations 4 and 9 stores {4, 9}.
                    // selectionChanged is then invoked.
                    val selectedIds = it.map { it.locationId }.toHashSet()
                    settingsManager.selectedLocationIds = selectedIds
                    selectionChanged.invoke()
                }

            // Pressing back clears every selected location id. The lambda returns the
            // dismissOnBack value passed to this call.
            val onBackPressed = {
                settingsManager.selectedLocationIds = hashSetOf()
                dismissOnBack
            }
            showPickerList(
                this@CensusSettingsViewHolder, adapter, R.string.preference_locations, useAnimation,
                onBackPressed
            )
            additionalAction?.invoke()
        }
    }

    fun configureClearAllFiltersTextView(
        settingsManager: CensusSettingsManager,
        additionalAction: (() -> Unit)? = null
    ) {
        // The whole label is underlined, because the span runs from 0 to the full length.
        val content = SpannableString(context.getString(R.string.census_filter_clear_all))
        content.setSpan(UnderlineSpan(), 0, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        clearAllFilters.text = content
        clearAllFilters.setOnClickListener {
            // Clears provider and location selections by assigning empty sets.
            settingsManager.selectedProviderIds = hashSetOf()
            settingsManager.selectedLocationIds = hashSetOf()

            // Each custom field that has an entry is set to an empty selection rather than being
            // removed.
            settingsManager.selectedCustomFields.forEach { item ->
                val customField = item.key
                settingsManager.setCustomFieldSelection(customField, hashSetOf())
            }

            additionalAction?.invoke()
        }
    }

    /******* PROVIDERS *******/
    fun setCensusSettingProvidersClickListener(
        selectionLoader: CensusFilterSelectionLoader,
        filterOptions: CensusFilterOptions,
        settingsManager: CensusSettingsManager,
        userProfile: Profile?,
        showPickerList: (CensusSettingsViewHolder, UniversalAdapter<out Any, out ViewHolder>, Int, Boolean, () -> Boolean) -> Unit,
        additionalAction: (() -> Unit)? = null
    ) {
        // The view's own context is passed through, and provider list building uses it.
        censusSettingsProviders.setOnClickListener { view ->
            handleCensusSettingProviderSelected(
                selectionLoader,
                filterOptions,
                settingsManager,
                userProfile,
                showPickerList,
                useAnimation = true,
                additionalAction,
                context = view.context,
                dismissOnBack = false
            )
        }
    }

    fun handleCensusSettingProviderSelected(
        selectionLoader: CensusFilterSelectionLoader,
        filterOptions: CensusFilterOptions,
        settingsManager: CensusSettingsManager,
        userProfile: Profile?,
        showPickerList: (CensusSettingsViewHolder, UniversalAdapter<out Any, out ViewHolder>, Int, Boolean, () -> Boolean) -> Unit,
        useAnimation: Boolean,
        additionalAction: (() -> Unit)? = null,
        context: Context,
        dismissOnBack: Boolean
    ) {
        this.dismissOnBack = dismissOnBack
        previousYScrollPosition = scrollView.scrollY
        Threading.runOnUiThreadDelayed({
            scrollView.scrollTo(0, 0)
        }, 250)

        //create adapter and populate its items
        val adapter = CheckBoxAdapter<CensusFilterSelection> { item -> item.displayName }
        // Stored providers are wrapped as CensusFilterSelection so they can match the wrapped list
        // items inside the adapter.
        val adapterSelection = selectionLoader.selectedProviders.map { item -> CensusFilterSelection(item) }.toHashSet()
        adapter.selectedItems = adapterSelection
        // The display list is built from the accessible providers together with the user profile.
        // The same builder runs again for search results and after a clear.
        val providerItems = buildCensusSettingsProviderList(filterOptions.accessibleProviders, userProfile, context)
        adapter.loadItems(providerItems)

        // Every change overwrites the stored provider ids with the ids of the whole checked set.
        adapter.selectionChangedObservable
            .subscribe { selectedItems: Set<CensusFilterSelection> ->
                val selectedProviderIds = selectedItems.map { item -> item.id }.toHashSet()
                settingsManager.selectedProviderIds = selectedProviderIds
            }

        //set up search UI
        configureSearch(
            context.getString(R.string.census_filter_search_hint_providers),
            {
                // The empty-query list is rebuilt on each call instead of reusing providerItems.
                buildCensusSettingsProviderList(filterOptions.accessibleProviders, userProfile, context)
            },
            { item, inputText -> return@configureSearch item.name.contains(inputText, ignoreCase = true) },
            filterOptions.accessibleProviders,
            { searchResultsItems -> buildCensusSettingsProviderList(searchResultsItems, userProfile, context) },
            adapter
        )

        // Pressing back empties the provider selection. The lambda returns the dismissOnBack
        // argument.
        val onBackPressed = {
            settingsManager.selectedProviderIds = hashSetOf()
            dismissOnBack
        }
        showPickerList(this, adapter, R.string.preference_providers, useAnimation, onBackPressed)
        additionalAction?.invoke()
    }

    /******** CUSTOM FIELDS ********/
    fun setCensusSettingCustomFieldsClickListener(
        customFieldsAdapter: CustomFieldAdapter,
        settingsManager: CensusSettingsManager,
        showPickerList: (CensusSettingsViewHolder, UniversalAdapter<out Any, out ViewHolder>, String, Boolean, QuestionsThatAreShowOnCensus, () -> Boolean) -> Unit,
        additionalAction: (() -> Unit)? = null
    ) {
        // One listener on the custom-field adapter serves every row. The clicked item carries both
        // the field and its current selected options.
        customFieldsAdapter.setItemClickedListener { _, item, _, _ ->
            handleCensusSettingCustomFieldSelected(
                settingsManager,
                showPickerList,
                item,
                useAnimation = true,
                additionalAction,
                dismissOnBack = false
            )
        }
    }

    fun handleCensusSettingCustomFieldSelected(
        settingsManager: CensusSettingsManager,
        showPickerList: (CensusSettingsViewHolder, UniversalAdapter<out Any, out ViewHolder>, String, Boolean, QuestionsThatAreShowOnCensus, () -> Boolean) -> Unit,
        item: Pair<QuestionsThatAreShowOnCensus, Collection<String>>,
        useAnimation: Boolean,
        additionalAction: (() -> Unit)? = null,
        dismissOnBack: Boolean
    ) {
        // The field is set from the parameter, and the onBackPressed lambda also reads the
        // parameter.
        this.dismissOnBack = dismissOnBack
        previousYScrollPosition = scrollView.scrollY
        Threading.runOnUiThreadDelayed({
            scrollView.scrollTo(0, 0)
        }, 250)

        val (customField, selectedOptions) = item

        // Each option becomes a pair of raw text and trimmed text. The raw text is what gets
        // stored, and the trimmed text is what gets shown and searched. For example, " Yes "
        // becomes (" Yes ", "Yes").
        val toPair: ((String) -> Pair<String, String>) = { option -> Pair(option, option.trim()) }

        //create adapter and populate its items
        val adapter = CheckBoxAdapter<Pair<String, String>> { option -> option.second }
        // The stored selections go through the same toPair mapping. Pair equality compares both
        // parts, so they match list entries built from identical answer values.
        val adapterSelection = selectedOptions.map(toPair).toHashSet()
        adapter.selectedItems = adapterSelection

        // Only the values of answerOptions become rows. The map keys are not used.
        val fieldOptionItems = customField.templateQuestionData.answerOptions.entries.map { answerOption ->
            return@map toPair.invoke(answerOption.value)
        }
        adapter.loadItems(fieldOptionItems)
        adapter.selectionChangedObservable
            .subscribe { selectedItems: Set<Pair<String, String>> ->
                val selectedProviderIds = selectedItems.map { it.first }.toHashSet()
                // The untrimmed first parts are saved as this field's selection.
                settingsManager.setCustomFieldSelection(customField, selectedProviderIds)
            }

        //set up search UI
        val fieldDisplayName = CensusFilterSelection.getDisplayString(customField).lowercase(
            Locale.ROOT
        )
        configureSearch(
            "Search ${fieldDisplayName}\u2026",
            { fieldOptionItems },
            { option, inputText -> return@configureSearch option.second.contains(inputText, ignoreCase = true) },
            fieldOptionItems,
            { searchResultsItems -> searchResultsItems }, adapter
        )

        // Pressing back clears only this field's selection. The lambda returns the dismissOnBack
        // argument.
        val onBackPressed = {
            settingsManager.setCustomFieldSelection(customField, hashSetOf())
            dismissOnBack
        }
        // This callback takes a title string instead of a string resource, and it also receives
        // the field itself.
        showPickerList(
            this,
            adapter,
            CensusFilterSelection.getDisplayString(customField),
            useAnimation,
            customField,
            onBackPressed
        )
        additionalAction?.invoke()
    }


    /******** CENSUS SORT ********/
    fun setCensusSettingCensusSortClickListener(
        selectionLoader: CensusFilterSelectionLoader,
        customFieldsAdapter: CustomFieldAdapter,
        filterOptions: CensusFilterOptions,
        settingsManager: CensusSettingsManager,
        userProfile: Profile?,
        defaultSortId: Long,
        showSettingsList: (CensusSettingsViewHolder, Boolean) -> Unit,
        showPickerList: (CensusSettingsViewHolder, UniversalAdapter<out Any, out ViewHolder>, Int, Boolean) -> Unit,
        additionalAction: (() -> Unit)? = null
    ) {
        // Unlike the other pickers, this handler does not touch dismissOnBack.
        censusSettingsCensusSort.setOnClickListener {
            previousYScrollPosition = scrollView.scrollY
            Threading.runOnUiThreadDelayed({
                scrollView.scrollTo(0, 0)
            }, 250)


            val adapter = RadioButtonAdapter<CensusFilterSelection> { item -> item.displayName }

            // Each CensusSortOrder entry becomes a row, in declaration order.
            val items: MutableList<CensusFilterSelection> = CensusSortOrder.entries.map { item ->
                CensusFilterSelection(item)
            }.toMutableList()

            val createDefaultFormatText: (String) -> String = { defaultName ->
                context.getString(R.string.Census_Filters_SortOrder_DefaultFormat, defaultName)
            }

            // The extra "default" row uses defaultSortId as its id and the default order's name in
            // its label. That id must differ from every sort key, or picking that key would be
            // treated as choosing the default.
            val defaultItem = CensusFilterSelection(
                defaultSortId,
                createDefaultFormatText.invoke(settingsManager.defaultSortOrder.displayName)
            )
            // The default row is inserted at index 0, so it always sits above the concrete orders.
            items.add(0, defaultItem)
            adapter.loadItems(items)

            // When the manager reports default mode, the default row is checked, not the concrete
            // order that default resolves to.
            adapter.selectedItem = if (settingsManager.isDefaultSortOrder) {
                defaultItem
            } else {
                CensusFilterSelection(settingsManager.selectedSortOrder)
            }

            // When the id equals defaultSortId, the manager goes back to default mode. Any other
            // id is read as a CensusSortOrder key. For example, id 3 becomes fromKey(3), and an
            // unknown key falls back to getDefault().
            adapter.selectedItemChangedObservable
                .subscribe { item ->
                    if (item.id == defaultSortId) {
                        settingsManager.restoreDefaultSortOrder()
                    } else {
                        val censusSortOrder: CensusSortOrder = CensusSortOrder.fromKey(item.id.toInt()) ?: CensusSortOrder.getDefault()
                        settingsManager.selectedSortOrder = censusSortOrder
                    }

                    // selectedSortOrder is read after the update above, so the rebuilt list uses
                    // the order that was just chosen or restored.
                    updateCensusSettingsList(
                        context,
                        this,
                        selectionLoader,
                        customFieldsAdapter,
                        filterOptions,
                        settingsManager.selectedSortOrder,
                        userProfile,
                        settingsManager
                    )
                    showSettingsList(
                        this,
                        true
                    )
                }

            //Show Picker List
            showPickerList(
                this,
                adapter,
                R.string.label_census_sort_order,
                true
            )
            additionalAction?.invoke()
        }
    }

    /**
     * Does nothing when a profile is already supplied.
     */
    fun startCensusSettingsPrefetch(
        userProfile: Profile?,
        userProfileFetched: (Profile) -> Unit,
        selectionLoader: CensusFilterSelectionLoader,
        customFieldsAdapter: CustomFieldAdapter,
        filterOptions: CensusFilterOptions,
        settingsManager: CensusSettingsManager,
        context: Context
    ) {
        if (userProfile == null) {
            // The user id and profile are read inside runDatabaseWork. userProfileFetched is also
            // called from inside that block, before switching threads.
            Threading.runDatabaseWork {
                val userId = DatabaseHelper.get().uniqueIds.getUserId(context)
                val userProfile = DatabaseHelper.get().profiles.getProfile(userId, context)
                userProfileFetched.invoke(userProfile)

                // The settings rows are rebuilt on the UI thread with the fetched profile and the
                // manager's current sort order.
                Threading.runOnUiThread {
                    updateCensusSettingsList(
                        context,
                        this,
                        selectionLoader,
                        customFieldsAdapter,
                        filterOptions,
                        settingsManager.selectedSortOrder,
                        userProfile,
                        settingsManager
                    )
                }
            }
        }
    }
}
