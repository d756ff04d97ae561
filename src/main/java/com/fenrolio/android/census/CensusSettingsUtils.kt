/*
 * Top-level helpers that drive the census settings screen held by a CensusSettingsViewHolder. They
 * fill each settings row's subtext from the current selections, switch the screen to a picker
 * list, and set up the toolbar's right button. For a place-of-service group that button selects or
 * deselects all of the group's locations; otherwise it runs a show-all action. They also slide the
 * flipper in when moving into or out of a place-of-service group. Selections come from
 * CensusFilterSelectionLoader and CensusSettingsManager, and display strings from
 * CensusFilterSelection; an empty selection is shown as "All".
 */
package com.fenrolio.android.census

import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import com.fenrolio.android.R
import com.fenrolio.android.data.CensusLocationFilterAdapterItem
import com.fenrolio.android.data.CensusSortOrder
import com.fenrolio.android.data.Location
import com.fenrolio.android.data.Profile
import com.fenrolio.android.database.DatabaseHelper
import com.fenrolio.android.database.QuestionsThatAreShowOnCensus
import com.fenrolio.android.singletons.Singletons
import com.fenrolio.android.ui.ViewHolder
import com.fenrolio.android.util.TaggedLogger
import com.raizlabs.coreutils.view.ViewUtils
import com.raizlabs.universaladapter.converter.UniversalAdapter
import com.raizlabs.universaladapter.converter.UniversalConverterFactory
import org.apache.commons.lang.StringUtils
import java.util.HashSet

val logger = TaggedLogger(Singletons.getLogger(), "CensusSettingsUtils")

fun showCensusSettingsPickerList(
    viewHolder: CensusSettingsViewHolder,
    adapter: UniversalAdapter<*, out ViewHolder>,
    title: String,
    useAnimation: Boolean,
    showAllText: String,
    hideTopRightNavButton: Boolean
) {
    // Connects the given adapter to the picker list view before the list is revealed, so the list
    // shows this adapter's items.
    UniversalConverterFactory.create(adapter, viewHolder.censusSettingsPickerList)
    viewHolder.censusSettingsToolbar.titleText = title

    // When the button is not hidden, its label is the caller's showAllText. Click handling is left
    // to configureRightButton.
    if (hideTopRightNavButton) {
        viewHolder.censusSettingsToolbar.hideRightButton()
    } else {
        viewHolder.censusSettingsToolbar.showRightButton(showAllText)
    }

    // Either slides to the picker list or switches to it at once, per the caller's flag.
    if (useAnimation) {
        viewHolder.animateToPickerList()
    } else {
        viewHolder.showPickerList()
    }

}

fun updateCensusSettingsList(
    context: Context,
    viewHolder: CensusSettingsViewHolder,
    selectionLoader: CensusFilterSelectionLoader,
    customFieldsAdapter: CustomFieldAdapter,
    filterOptions: CensusFilterOptions,
    censusSortOrder: CensusSortOrder,
    userProfile: Profile?,
    settingsManager: CensusSettingsManager
) {
    val selectedCensusMo = selectionLoader.selectedCensusGroup
    // With no selected census group the subtext is an empty string, not "All" as in the other
    // rows.
    viewHolder.censusSettingsCensus.setSubtext(
        if (selectedCensusMo != null) {
            CensusFilterSelection(selectedCensusMo).displayName
        } else {
            ""
        }
    )

    // The current user's provider entry is moved to the top with the "my census" label; the rest
    // keep their order, one per line.
    viewHolder.censusSettingsProviders.setSubtext(
        getCensusSettingsSelectionDisplay(
            buildCensusSettingsProviderList(
                selectionLoader.selectedProviders,
                userProfile,
                context
            )
        )
    )

    viewHolder.censusSettingsLocations
        .setSubtext(
            getCensusSettingsSelectionDisplay(
                selectionLoader.selectedLocations.map { CensusFilterSelection(it) }.toList()
            )
        )


    // Each accessible custom field is paired with its saved values. The whole card is hidden when
    // the user can access no custom fields.
    customFieldsAdapter.loadItems(
        filterOptions.accessibleCustomFields,
        settingsManager.selectedCustomFields
    )
    ViewUtils.setVisibleOrGone(
        viewHolder.censusSettingsCustomFieldsCard,
        !customFieldsAdapter.isEmpty()
    )

    // A default sort order has its name wrapped in the default format string, so the row can mark
    // it as the default.
    if (settingsManager.isDefaultSortOrder) {
        viewHolder.censusSettingsCensusSort.setSubtext(
            context.getString(
                R.string.Census_Filters_SortOrder_DefaultFormat,
                censusSortOrder.displayName
            )
        )
    } else {
        viewHolder.censusSettingsCensusSort.setSubtext(censusSortOrder.displayName)
    }
}

/**
 * Keeps the providers in iteration order, except that an entry whose id equals the user's is
 * inserted at index 0 with the "my census" display string and its normal storage id. For example,
 * [A, B(user), C] gives [B*, A, C]. With a null userProfile the order is unchanged.
 */
fun buildCensusSettingsProviderList(
    providers: Collection<Profile>,
    userProfile: Profile?,
    context: Context
): List<CensusFilterSelection> {
    val providerItems = ArrayList<CensusFilterSelection>(providers.size)
    for (profile in providers) {
        if (userProfile != null && userProfile.id == profile.id) {
            val myCensusDisplay = context.getString(
                R.string.Census_Filters_MyCensus_Format,
                CensusFilterSelection.getDisplayString(profile)
            )
            providerItems.add(
                0,
                CensusFilterSelection(
                    CensusFilterSelection.getStorageId(profile),
                    myCensusDisplay
                )
            )
        } else {
            providerItems.add(CensusFilterSelection(profile))
        }
    }
    return providerItems
}

/**
 * The "All" text is a literal, not a string resource. Otherwise the names are joined one per line
 * in collection order, so ["A", "B"] gives "A\nB".
 */
fun getCensusSettingsSelectionDisplay(selections: Collection<CensusFilterSelection>): String {
    val display: String
    if (selections.isEmpty()) {
        display = "All"
    } else {
        display = StringUtils.join(selections.map { it.displayName }, "\n")
    }
    return display
}

/**
 * Only the first place-of-service item with this code is checked, and a code with no matching item
 * gives false. all() is true for an item with no locations. For example, location ids {1, 2} with
 * selected {1, 2, 5} gives true.
 */
fun areAllSelectedForPosCode(
    posCode: String,
    selectedLocationIds: Set<Long>,
    accessibleLocations: List<CensusLocationFilterAdapterItem>
): Boolean {
    for (item in accessibleLocations) {
        if (item.isPlaceOfService && item.placeOfServiceCode == posCode) {
            return item.locations.all { selectedLocationIds.contains(it.locationId) }
        }
    }

    return false
}

fun configureRightButton(
    viewHolder: CensusSettingsViewHolder,
    placeOfServiceCodeSelected: String?,
    settingsManager: CensusSettingsManager,
    filterOptions: CensusFilterOptions,
    showAllText: String,
    showAllAction: (() -> Boolean)?,
    showSettingsList: (CensusSettingsViewHolder, Boolean) -> Unit
) {

    // A null or blank code means no place-of-service group is open, so the button falls back to
    // show-all.
    if (placeOfServiceCodeSelected != null && StringUtils.isNotBlank(
            placeOfServiceCodeSelected
        )
    ) {
        if (areAllSelectedForPosCode(
                placeOfServiceCodeSelected,
                settingsManager.selectedLocationIds,
                filterOptions.accessibleLocations
            )
        ) {
            viewHolder.censusSettingsToolbar.showRightButton(viewHolder.context.getString(R.string.label_deselect_all))
            // After deselecting, the function calls itself to re-check the selection, so the label
            // and the next click's action match the new state.
            viewHolder.censusSettingsToolbar.rightButtonClickListener = {
                viewHolder.locationCheckboxAdapter.deselectAll(placeOfServiceCodeSelected)
                configureRightButton(viewHolder,placeOfServiceCodeSelected, settingsManager, filterOptions, showAllText, showAllAction, showSettingsList)
            }
        } else {
            viewHolder.censusSettingsToolbar.showRightButton(viewHolder.context.getString(R.string.label_select_all))
            // Same pattern as above: select, then re-run configureRightButton to flip the label.
            viewHolder.censusSettingsToolbar.rightButtonClickListener = {
                viewHolder.locationCheckboxAdapter.selectAll(placeOfServiceCodeSelected)
                configureRightButton(viewHolder,placeOfServiceCodeSelected, settingsManager, filterOptions, showAllText, showAllAction, showSettingsList)
            }
        }
    } else {
        viewHolder.censusSettingsToolbar.showRightButton(showAllText)
        // With a null showAllAction this click does nothing.
        viewHolder.censusSettingsToolbar.rightButtonClickListener = {
            // If the action returns false, show the settings list
            if (showAllAction != null && !showAllAction.invoke()) {
                showSettingsList(viewHolder, true)
            }
        }
    }
}

/**
 * Sets the title, then runs the caller's button setup, then animates the flipper's translationX
 * from the multiplier times its width back to 0 over 300 ms. With width 1080, a multiplier of 1
 * starts at 1080f and slides in from the right; -1 starts at -1080f and slides in from the left.
 */
private fun updateNavBarAndDoSlideOutAnimation(
    viewHolder: CensusSettingsViewHolder,
    titleText: String,
    configureRightButton: () -> Unit,
    transationBeginXMultipler: Int
) {
    viewHolder.censusSettingsToolbar.titleText = titleText

    configureRightButton.invoke()

    val filterListSlide = ObjectAnimator.ofFloat(
        viewHolder.flipper,
        "translationX",
        transationBeginXMultipler * viewHolder.flipper.width.toFloat(),
        0f
    )
    filterListSlide.duration = 300L
    filterListSlide.start()
}

// NAVIAGTION

fun handlePosClicked(
    viewHolder: CensusSettingsViewHolder,
    posCode: String,
    configureRightButton: () -> Unit
) {
    // The search box is hidden while one place-of-service group is open and is shown again by
    // handleOnBackPressed.
    viewHolder.searchContainer.visibility = View.GONE
    val noName = Location.getPlaceOfServiceName(posCode)
    updateNavBarAndDoSlideOutAnimation(viewHolder, noName, configureRightButton, 1)
}

/**
 * Reverses handlePosClicked: shows the search box, restores the locations title and slides in from
 * the left. It then asks the location adapter to display all items again.
 */
fun handleOnBackPressed(viewHolder : CensusSettingsViewHolder, configureRightButton: () -> Unit): Unit {
    viewHolder.searchContainer.visibility = View.VISIBLE
    val locationsTitle = viewHolder.context.getString(
        R.string.preference_locations
    )
    updateNavBarAndDoSlideOutAnimation(viewHolder, locationsTitle, configureRightButton,-1)
    viewHolder.locationCheckboxAdapter.displayAll()
}



/**
 * Matches the field by its display string against the label of the template's census question
 * with the requested id. It returns null when no label matches. If the template lists no census
 * question with that id, first() throws NoSuchElementException.
 */
fun getCustomFieldItem(
    customFilterFieldId: Long,
    settingsManager: CensusSettingsManager,
    filterOptions: CensusFilterOptions,
    context: Context
): Pair<QuestionsThatAreShowOnCensus, Collection<String>>? {
    val customFieldsWithSelections = settingsManager.selectedCustomFields
    // Fields with no saved entry under their storage id get an empty set, which shows as "All".
    val pairs = filterOptions.accessibleCustomFields.map {
        Pair<QuestionsThatAreShowOnCensus, Collection<String>>(
            it, customFieldsWithSelections[CensusFilterSelection.getStorageId(it)]
                ?: HashSet()
        )
    }
    val string = DatabaseHelper.get().templates.getTemplateForQuestion(
        context,
        customFilterFieldId
    )
        .getQuestionsThatAreShowOnCensus().first { it.id == customFilterFieldId }.label
    // If several fields share the same display string, the first in accessibleCustomFields order
    // is returned.
    return pairs.find { CensusFilterSelection.getDisplayString(it.first) == string }
}
