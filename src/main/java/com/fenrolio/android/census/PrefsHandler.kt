/*
 * Keeps census sort and filter settings in the private "CensusSettings" SharedPreferences file,
 * binding simple values to keys through SharedPrefsProperty delegates. Custom field filters span
 * two kinds of entries: a set of field IDs under CUSTOM_FIELD_IDS, and one string set per field
 * under a key built from its ID. selectedCustomFields joins and splits these entries under
 * customFieldLock.
 */
package com.fenrolio.android.census

import android.content.Context
import com.fenrolio.android.common.PMDUtils
import com.fenrolio.android.util.sharedprefs.SharedPrefsProperty

/**
 * Wrapper around SharedPreferences centralizing any and all access.
 */
internal class PrefsHandler(context: Context) {
    private var prefs =
        context.getSharedPreferences("CensusSettings", Context.MODE_PRIVATE)

    /**
     * Changing any of these strings leaves values saved under the old key unread.
     */
    object Keys {
        const val SORT_ORDER_OVERRIDE = "SortOrder:Override"
        const val HAS_UPGRADED_OLD_FILTERS = "Filters:HasUpgraded10.4Filters"
        const val CENSUS_GROUP_ID = "Filters:CensusGroupId"
        const val LOCATION_IDS = "Filters:LocationIds"
        const val PROVIDER_IDS = "Filters:ProviderIds"
        const val CUSTOM_FIELD_IDS = "Filters:CustomFieldIds"

        // For example, ID 42 gives "Filters:CustomFieldSelection:42".
        fun getCustomFieldSelectionKey(customFieldId: Long) =
            String.format("Filters:CustomFieldSelection:%d", customFieldId)
    }

    // A null value indicates it's never been set before.
    var sortOrderOverride: Int? by SharedPrefsProperty.create(
        { prefs },
        Keys.SORT_ORDER_OVERRIDE,
        Int::class,
        null
    )

    /**
     * Exposed as non-null, with false given as the fallback when nothing is stored.
     */
    var hasUpgradedOldFilters: Boolean by SharedPrefsProperty.create(
        { prefs },
        Keys.HAS_UPGRADED_OLD_FILTERS,
        Boolean::class,
        false
    ).asNonNull(false)

    var selectedCensusGroupId: Long? by SharedPrefsProperty.create(
        { prefs },
        Keys.CENSUS_GROUP_ID,
        Long::class,
        null
    )

    var selectedLocationIds: Set<Long> by SharedPrefsProperty
        .createLongSet({ prefs }, Keys.LOCATION_IDS)
        .asNonNull { HashSet() }

    var selectedProviderIds: Set<Long> by SharedPrefsProperty
        .createLongSet({ prefs }, Keys.PROVIDER_IDS)
        .asNonNull { HashSet() }

    /**
     * Guards only selectedCustomFields. A thread using this instance therefore never reads the ID
     * set and the per-field entries partway through an update.
     */
    private val customFieldLock = Any()

    private var selectedCustomFieldIds: Set<Long> by SharedPrefsProperty
        .createLongSet({ prefs }, Keys.CUSTOM_FIELD_IDS)
        .asNonNull { HashSet() }


    /**
     * Returns null when the field has no stored entry.
     */
    private fun getSelectionForCustomField(fieldId: Long): Set<String>? =
        prefs.getStringSet(Keys.getCustomFieldSelectionKey(fieldId), null)


    /**
     * A null selection deletes the key. commit writes synchronously, and its result is not
     * checked.
     */
    private fun setSelectionForCustomField(fieldId: Long, selection: Set<String>?) {
        val key = Keys.getCustomFieldSelectionKey(fieldId)
        val editor = prefs.edit()
        if (selection == null) editor.remove(key)
        else editor.putStringSet(key, selection)

        editor.commit()
    }

    /** Maps custom field IDs to their selected values. */
    var selectedCustomFields: Map<Long, Set<String>>
        get() {
            // Keys map to multi-select choice for field
            synchronized(customFieldLock) {
                // IDs with no stored selection are reported through PMDUtils and left out of the
                // map.
                val result = HashMap<Long, Set<String>>()
                selectedCustomFieldIds
                    .forEach { id ->
                        val selection = getSelectionForCustomField(id)
                        if (selection != null)
                            result[id] = selection
                        else PMDUtils.logWarningOnProdButCrashDebug(
                            IllegalStateException("Can't find custom field selection for custom field with ID $id")
                        )
                    }
                return result

            }
        }
        set(value) {
            // The order matters, because stale entries are found through the old ID set before it
            // is overwritten. For example, old IDs {1, 2} and the new map {2 to {a}, 3 to {b}}
            // delete field 1's entry, store IDs {2, 3}, then write the selections for fields 2 and
            // 3.
            synchronized(customFieldLock) {
                // Step 1 - Wipe out old custom field selections if they're not in the new set
                selectedCustomFieldIds.forEach { fieldId ->
                    if (value.containsKey(fieldId).not()) {
                        // Remove from prefs
                        setSelectionForCustomField(fieldId, null)
                    }
                }

                // Step 2 - set overall selected IDs to the new keys
                selectedCustomFieldIds = value.keys

                // Step 3 - set custom field selection values
                value.forEach {
                    // Each field is committed on its own, so these writes do not form one atomic
                    // edit.
                    setSelectionForCustomField(it.key, it.value)
                }
            }
        }
}
