/*
 * Hosts the census filter-and-sort screen and wires its views to the shared census settings, which
 * are held in `Singletons`. `onCreateView` builds a `CensusSettingsViewHolder` from the binding.
 * `onViewCreated` then starts the prefetch, subscribes to filter changes and attaches the click
 * handlers for census, providers, locations, custom fields and sort. Navigation switches between
 * the settings list and a picker list through `showSettingsList` and `showPickerList`, and
 * `onBackPressed` steps back through these states. Every filter change, click or clear-all starts
 * a background count of the active patients that pass the filters, and the result is shown on the
 * return button.
 */
package com.fenrolio.android.census

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.annotation.StringRes

import com.fenrolio.android.CensusFilteringPredicate
import com.fenrolio.android.PMDFragment
import com.fenrolio.android.R
import com.fenrolio.android.common.PMDUtils
import com.fenrolio.android.data.CensusSortOrder
import com.fenrolio.android.data.Patient
import com.fenrolio.android.data.Profile
import com.fenrolio.android.database.DatabaseHelper
import com.fenrolio.android.database.PatientsTableHelper
import com.fenrolio.android.databinding.FragmentCensusSettingsBinding
import com.fenrolio.android.singletons.Singletons
import com.fenrolio.android.ui.BackHandler
import com.fenrolio.android.ui.ViewHolder
import com.fenrolio.android.util.PMDAsyncTask
import com.fenrolio.android.util.Threading
import com.raizlabs.coreutils.view.ViewUtils
import com.raizlabs.universaladapter.converter.UniversalAdapter
import com.raizlabs.universaladapter.converter.UniversalConverterFactory

/**
 * Screen for filtering and sorting the census patients.
 */
class CensusSettingsFragment : PMDFragment(), BackHandler {
    companion object {
        const val SORT_DEFAULT_ID: Long = -1
    }

    /**
     * Read once when the fragment is constructed, so this keeps the loader the manager held at
     * that moment. `settingsManager` has no backing field, so it can be used here even though it
     * is declared below.
     */
    private val selectionLoader : CensusFilterSelectionLoader = settingsManager.filterSelectionLoader
    private val customFieldsAdapter = CustomFieldAdapter() // For custom fields

    /**
     * Every access goes back to the singleton, so the fragment keeps no copy of the settings of
     * its own.
     */
    val settingsManager : CensusSettingsManager
        get() = Singletons.getCensusSettings()
    /**
     * Re-read from the manager on each access, unlike `selectionLoader`, so callers always get the
     * manager's current options.
     */
    private val filterOptions : CensusFilterOptions
        get() = settingsManager.filterOptions
    // Filled in by the prefetch
    private var userProfile: Profile? = null

    // View fields
    internal var viewHolder : CensusSettingsViewHolder? = null

    // String resources
    private lateinit var showAllText: String
    private lateinit var titleText: String

    // Instance Fields
    var dismissAction: (() -> Unit)? = null
    /**
     * Read once in `onViewCreated` to open a picker instead of the settings list, then cleared.
     */
    var defaultFilterTypeToDisplay : CensusFilterType? = null
    /**
     * Used only when `defaultFilterTypeToDisplay` is `CUSTOM`; if no item matches this id, nothing
     * is opened. Unlike the type, this value is not cleared after use.
     */
    var defaultCustomFieldFilterToDisplay: Long? = null
    private var placeOfServiceCodeSelected: String? = null
    /**
     * Holds the wrapped action built in `showPickerList`. The locations handler and the back
     * handler reuse it when they reconfigure the toolbar's right button.
     */
    private var showAllAction: (() -> Boolean)? = null

    private fun dismiss() {
        dismissAction?.invoke()
    }

    /**
     * Reads and writes go straight through to the manager, so a change here is visible to anything
     * else using the shared settings.
     */
    private var censusSortOrder : CensusSortOrder
        get() = settingsManager.selectedSortOrder
        set(value) {
            settingsManager.selectedSortOrder = value
        }

    /**
     * Does nothing while `viewHolder` is null, that is before `onCreateView` or after
     * `onDestroyView`. The profile known now is passed in, along with a setter lambda, so the
     * prefetch can store the profile it loads back into `userProfile`.
     */
    fun startPrefetch(context: Context) {
        viewHolder?.startCensusSettingsPrefetch(
                userProfile,
                { value -> userProfile = value },
                selectionLoader,
                customFieldsAdapter,
                filterOptions,
                settingsManager,
                context
        )
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val binding = FragmentCensusSettingsBinding.inflate(inflater, container, false)

        with (binding) {
            with (this) {
                // The two `indexOfChild` arguments give the flipper positions of the settings list
                // and the picker container. The holder uses them to know which child to show.
                viewHolder = CensusSettingsViewHolder(
                        fragmentCensusSettingsToolbar,
                        fragmentCensusSettingsSearchContainer,
                        fragmentCensusSettingsSearchEditText,
                        fragmentCensusSettingsSearchClearButton,
                        fragmentCensusSettingsScrollView,
                        fragmentCensusSettingsFlipper,
                        fragmentCensusSettingsFlipper.indexOfChild(fragmentCensusSettingsSettingsList),
                        fragmentCensusSettingsFlipper.indexOfChild(fragmentCensusSettingsPickerContainer),
                        censusSettingsCensus,
                        censusSettingsProviders,
                        censusSettingsLocations,
                        censusSettingsCustomFieldsCard,
                        censusSettingsCensusSort,
                        fragmentCensusSettingsPickerList,
                        censusSettingsCustomFields,
                        censusSettingsCensusCard,
                        fragmentCensusSettingsReturnToCensus,
                        censusSettingsClearAllFilters,
                        root
                )
            }
        }

        return binding.root
    }

    /**
     * Forwards the fragment's current state to the top-level `configureRightButton`.
     * `placeOfServiceCodeSelected` and `showAllText` are read at call time, and `showAllText` is
     * lateinit, so this must not run before `onViewCreated` has set it.
     */
    private fun configureRightButton(
            vh: CensusSettingsViewHolder,
            showAllAction: (() -> Boolean)?
    ) {
        configureRightButton(
                viewHolder = vh,
                placeOfServiceCodeSelected = placeOfServiceCodeSelected,
                settingsManager = settingsManager,
                filterOptions = filterOptions,
                showAllText = showAllText,
                showAllAction = showAllAction,
                showSettingsList = this::showSettingsList
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = view.context
        super.onViewCreated(view, savedInstanceState)

        // Pull out strings for formatting.
        showAllText = context.getString(R.string.preference_button_show_all)
        titleText = context.getString(R.string.filters_title)

        // Ensure we can proceed.
        val vh = viewHolder ?: return

        // Starts on the settings list with no animation, so the screen first appears in its
        // resting state.
        showSettingsList(vh, animate = false)
        // Must run after the holder exists, because `startPrefetch` does nothing without one.
        startPrefetch(context)

        // Make sure custom fields has its adapter set up
        UniversalConverterFactory.create(customFieldsAdapter, vh.censusSettingsCustomFields)

        // Whenever filters change, update census settings display and the count of how many patients
        // will be shown on the census
        addViewCreatedSubscription(settingsManager.filtersObservable.subscribe {
            // Update our adapters to the current settings with what's loaded.
            updateCensusSettingsList(
                    context,
                    vh,
                    selectionLoader,
                    customFieldsAdapter,
                    filterOptions,
                    censusSortOrder,
                    userProfile,
                    settingsManager
            )
            // The count is restarted on every filter emission. The older task is canceled first,
            // so only the latest filters set the button text.
            updateReturnButtonCount(vh.returnToCensusButton)
        })

        // Handle clicks that are supposed to navigate back to the census.
        vh.returnToCensusButton?.setOnClickListener { dismiss() }

        // see onBackPressed()
        vh.censusSettingsToolbar.upButtonClickListener = { onBackPressed() }

        ViewUtils.setVisibleOrGone(vh.censusSettingsCensusCard, PMDUtils.isMultiCensus(context))

        // `censusSortOrder` and `userProfile` are passed as the values current at this call. A
        // profile stored later by the prefetch does not reach the holder through this argument.
        vh.setCensusSettingClickListener(
                selectionLoader = selectionLoader,
                filterOptions = filterOptions,
                settingsManager = settingsManager,
                customFieldsAdapter = customFieldsAdapter,
                censusSortOrder = censusSortOrder,
                userProfile = userProfile,
                showSettingsList = { holder, _ -> showSettingsList(holder, true) },
                showPickerList = ::showPickerList,
                additionalAction = { updateReturnButtonCount(vh.returnToCensusButton) }
        )

        vh.configureClearAllFiltersTextView(settingsManager = settingsManager) {
            updateReturnButtonCount(vh.returnToCensusButton)
        }

        // The picker lambda ignores the `stringId` it receives and always uses the locations
        // title. The place-of-service callback records the chosen code before `handlePosClicked`,
        // so `onBackPressed` can see that a code is selected. The trailing lambda rebuilds the
        // right button with the stored `showAllAction`.
        vh.setCensusSettingLocationsClickListener(
                selectionLoader,
                filterOptions,
                settingsManager,
                { holder, adapter, stringId, animated, showAllAction ->
                    showPickerList(holder, adapter, R.string.preference_locations, animated, showAllAction)
                },
                null,
                { posCode ->
                    placeOfServiceCodeSelected = posCode
                    handlePosClicked(vh, posCode) { configureRightButton(vh, null) }
                }
        ) { configureRightButton(vh, showAllAction) }

        // As with locations, the supplied title id is ignored and the providers title is always
        // used.
        vh.setCensusSettingProvidersClickListener(
                selectionLoader = selectionLoader,
                filterOptions = filterOptions,
                settingsManager = settingsManager,
                userProfile = userProfile,
                showPickerList = { holder, adapter, stringId, animated, showAllAction ->
                    showPickerList(holder, adapter, R.string.preference_providers, animated, showAllAction)
                }
        )

        // The `question` argument is dropped because the fragment's `showPickerList` has no
        // parameter for it.
        vh.setCensusSettingCustomFieldsClickListener(
                customFieldsAdapter = customFieldsAdapter,
                settingsManager = settingsManager,
                showPickerList = { holder, adapter, title, animated, question, showAllAction ->
                    showPickerList(holder, adapter, title, animated, showAllAction)
                }
        )

        // `SORT_DEFAULT_ID` (-1) is handed to the holder as the sort's default id.
        vh.setCensusSettingCensusSortClickListener(
                selectionLoader,
                customFieldsAdapter,
                filterOptions,
                settingsManager,
                userProfile,
                SORT_DEFAULT_ID,
                { holder, _ -> showSettingsList(holder, true) },
                ::showPickerList
        )

        // Sets the return button's count once at startup, in addition to the updates driven by the
        // subscription.
        updateReturnButtonCount(vh.returnToCensusButton)

        // Handle the option to display a different view instead of starting with the settings list.
        defaultFilterTypeToDisplay?.let {
            // Each branch calls the same holder handler that the matching click listener uses,
            // with the trailing `true` argument set. `CUSTOM` also needs
            // `defaultCustomFieldFilterToDisplay` and a matching custom field item; otherwise it
            // opens nothing and the settings list stays visible.
            when (it) {
                CensusFilterType.PROVIDER -> {
                    vh.handleCensusSettingProviderSelected(
                            selectionLoader,
                            filterOptions,
                            settingsManager,
                            userProfile,
                            { holder, adapter, stringId, animated, showAllAction ->
                                showPickerList(holder, adapter, R.string.preference_providers, animated, showAllAction)
                            },
                            false,
                            null,
                            context,
                            true
                    )
                }
                CensusFilterType.LOCATION -> {
                    vh.handleCensusSettingLocationSelected(
                            selectionLoader,
                            filterOptions,
                            settingsManager,
                            { holder, adapter, stringId, animated, showAllAction ->
                                showPickerList(holder, adapter, R.string.preference_locations, animated, showAllAction)
                            },
                            false,
                            null,
                            { posCode ->
                                placeOfServiceCodeSelected = posCode
                                handlePosClicked(vh, posCode) { configureRightButton(vh, null) }
                            },
                            { configureRightButton(vh, showAllAction) },
                            true
                    )
                }
                CensusFilterType.CUSTOM -> {
                    defaultCustomFieldFilterToDisplay?.let { customFieldChoiceId ->
                        val customFieldItem = getCustomFieldItem(
                                customFieldChoiceId,
                                settingsManager = settingsManager,
                                filterOptions = filterOptions,
                                context = context
                        )
                        customFieldItem?.let {
                            vh.handleCensusSettingCustomFieldSelected(
                                    settingsManager,
                                    { holder, adapter, title, animated, question, showAllAction ->
                                        showPickerList(holder, adapter, title, animated, showAllAction)
                                    },
                                    customFieldItem,
                                    false,
                                    null,
                                    true
                            )
                        }
                    }
                }
            }
            // Cleared after one use, so a later `onViewCreated` on the same fragment shows the
            // settings list rather than reopening the picker.
            defaultFilterTypeToDisplay = null
        }
    }

    // Remove strongly held references to the view hierarchy
    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the views. Later `startPrefetch` calls, back presses and count results see null
        // and skip their view work.
        viewHolder = null
    }

    /**
     * Dismisses when the settings list is showing; otherwise steps back out of the
     * place of service selection or the picker list.
     */
    override fun onBackPressed(): Boolean = viewHolder?.run {
        // Checked in order. On the settings list, back dismisses. With a place-of-service code
        // selected, back clears it and returns to the locations level. Otherwise the holder's
        // `dismissOnBack` decides between dismissing and returning to the list.
        if (isShowingSettingsList()) {
            dismiss()
        } else if (placeOfServiceCodeSelected != null) {
            placeOfServiceCodeSelected = null
            handleOnBackPressed(this) { configureRightButton(this, showAllAction) }
        } else {
            if (dismissOnBack) {
                dismiss()
            } else
                showSettingsList(this, true)
        }
        // The press counts as handled whenever a holder exists. Only a destroyed view returns
        // false.
        true
    } ?: false


    /**
     * Resolves the title resource with the holder's context, then delegates to the string-title
     * overload.
     */
    private fun showPickerList(
            viewHolder: CensusSettingsViewHolder,
            adapter: UniversalAdapter<*, out ViewHolder>,
            @StringRes titleResId: Int,
            useAnimation: Boolean,
            showAllAction: (() -> Boolean)? = null
    ) = showPickerList(
            viewHolder = viewHolder,
            adapter = adapter,
            title = viewHolder.context.getString(titleResId),
            useAnimation = useAnimation,
            showAllAction = showAllAction
    )


    private fun showPickerList(
            viewHolder: CensusSettingsViewHolder,
            adapter: UniversalAdapter<*, out ViewHolder>,
            title: String,
            useAnimation: Boolean,
            showAllAction: (() -> Boolean)?
    ) {

        // Wraps the caller's action. If `dismissOnBack` is set, it runs the action, dismisses the
        // screen and returns true. Otherwise it runs the action and returns false. A null caller
        // action is skipped, but the dismissal and return value still apply.
        this.showAllAction = {
            if (viewHolder.dismissOnBack) {
                showAllAction?.invoke()
                dismiss()
                true
            } else {
                showAllAction?.invoke()
                false
            }
        }
        configureRightButton(viewHolder, this.showAllAction)
        // True when the caller supplied no show-all action, and is then passed as
        // `hideTopRightNavButton`.
        val showAllPresetButton = showAllAction == null

        showCensusSettingsPickerList(
                viewHolder = viewHolder,
                adapter = adapter,
                title = title,
                useAnimation = useAnimation,
                showAllText = showAllText,
                hideTopRightNavButton = showAllPresetButton
        )
    }

    private fun showSettingsList(viewHolder: CensusSettingsViewHolder, animate: Boolean) {
        with (viewHolder) {
            // Restores the filters title, hides the right button and hides the search bar, all of
            // which a picker may have changed.
            censusSettingsToolbar.titleText = titleText
            viewHolder.censusSettingsToolbar.hideRightButton()
            searchContainer.visibility = View.GONE
            if (animate) animateToSettingsList()
            else         showSettingsListImmediate()
        }
        // Scroll the position of the navigation list to match where it was when clicked.
        // Doing this after a brief delay as a work around, because it sometimes doesn't
        // work immediately after navigating back
        Threading.runOnUiThreadDelayed({
            // The holder's saved position is read when the delayed task runs, 250 ms later, not
            // when it is scheduled.
            viewHolder.scrollView.scrollY = viewHolder.previousYScrollPosition
        }, 250)
    }

    /**
     * Count the number of census patients and update the button UI on the results.
     */
    private var buttonCountTask: PMDAsyncTask<Unit, Int>? = null
    /**
     * Guards `buttonCountTask`, so that cancel-then-replace is atomic when counts are requested
     * from several callbacks.
     */
    private val buttonCountLock = Any()
    private fun updateReturnButtonCount(fragmentCensusSettingsReturnToCensus: Button?) {
        synchronized(buttonCountLock) {
            // Cancels any running count before starting a new one, so an older, slower count
            // cannot overwrite a newer result.
            buttonCountTask?.cancel()
            buttonCountTask = null

            // Returns early once the view is gone; the previous task has still been canceled. The
            // task captures the application context rather than the view's context.
            val context = viewHolder?.context?.applicationContext ?: return
            // Count the filtered active patients on a background thread.
            buttonCountTask = object : PMDAsyncTask<Unit, Int>(Threading.WorkType.BACKGROUND) {
                override fun doInBackground(params: Unit?): Int {
                    val dbHelper = DatabaseHelper.get()
                    val locationList = dbHelper.locations.getAllLocationsWithoutUnspecifiedAndOfficeIdSet(context)
                    // `DONT_USE_CACHED` is passed here, so the count is taken from the patients
                    // table instead of a cached list.
                    val loadedPatients = dbHelper.patients.getActivePatients(context, PatientsTableHelper.DONT_USE_CACHED, locationList)
                    val patients = ArrayList<Patient>(loadedPatients)
                    // Built from the manager's `filtersById` as they are when the task runs in the
                    // background, not when it was scheduled.
                    val filter = CensusFilteringPredicate(context, false, "", settingsManager.filtersById)
                    // Warm the predicate's cache before evaluating each patient.
                    filter.warmCache(patients)
                    val patientsThatMeetFilterCriteria = ArrayList<Patient>()
                    patients.forEach { patient ->
                        if (filter.evaluate(patient)) {
                            patientsThatMeetFilterCriteria.add(patient)
                        }
                    }

                    // Only the size is returned. For example, if 40 active patients load and 12
                    // pass the filter, the button text is formatted with 12.
                    return patientsThatMeetFilterCriteria.size
                }

                override fun onPostExecute(patientCount: Int) {
                    // Skips the update if the view was destroyed while the count was running, or
                    // if no button was supplied.
                    if (viewHolder != null && fragmentCensusSettingsReturnToCensus != null) {
                        fragmentCensusSettingsReturnToCensus.text =
                                context.getString(R.string.patient_label_return_to_census_patient_count, patientCount)
                    }
                }
            }
            buttonCountTask?.execute()
        }
    }
}
