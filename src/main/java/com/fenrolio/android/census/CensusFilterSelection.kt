/*
 * Holds one chosen filter value as an id and a display name. The secondary constructors take a
 * group, location item, profile or sort order and derive both values through the companion
 * helpers. Equality and hashCode use only the id. A selection with id 5 named "A" therefore equals
 * one with id 5 named "B", and a set keeps only one of them.
 */
package com.fenrolio.android.census

import com.fenrolio.android.data.CensusLocationFilterAdapterItem
import com.fenrolio.android.data.CensusSortOrder
import com.fenrolio.android.data.Group
import com.fenrolio.android.data.Location
import com.fenrolio.android.data.Profile
import com.fenrolio.android.database.QuestionsThatAreShowOnCensus

class CensusFilterSelection(val id: Long, val displayName: String) : LongStringPair(id, displayName) {

    constructor(group: Group) : this(getStorageId(group), getDisplayString(group))

    constructor(location: CensusLocationFilterAdapterItem) : this(getStorageId(location), getDisplayString(location))

    constructor(profile: Profile) : this(getStorageId(profile), getDisplayString(profile))

    constructor(sortOrder: CensusSortOrder) : this(getStorageId(sortOrder), getDisplayString(sortOrder))

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing exact runtime classes means an instance of a subclass never equals a plain
        // CensusFilterSelection, even when the ids match.
        if (javaClass != other?.javaClass) return false

        other as CensusFilterSelection

        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {
        fun getStorageId(group: Group): Long = group.id
        fun getStorageId(location: Location): Long = location.id
        /**
         * Filter location items are keyed by locationId, so an item matches a Location whose id
         * has the same value.
         */
        fun getStorageId(location: CensusLocationFilterAdapterItem): Long = location.locationId
        fun getStorageId(profile: Profile): Long = profile.id
        fun getStorageId(question: QuestionsThatAreShowOnCensus): Long = question.templateQuestionData.id
        /**
         * The sort order key is widened to Long so that it fits the shared id field.
         */
        fun getStorageId(sortOrder: CensusSortOrder): Long = sortOrder.key.toLong()

        fun getDisplayString(group: Group): String = group.name
        fun getDisplayString(location: Location): String = location.name
        fun getDisplayString(location: CensusLocationFilterAdapterItem): String = location.name
        fun getDisplayString(profile: Profile): String = profile.name
        fun getDisplayString(question: QuestionsThatAreShowOnCensus): String = question.templateQuestionData.label
        fun getDisplayString(sortOrder: CensusSortOrder): String = sortOrder.displayName
    }
}
