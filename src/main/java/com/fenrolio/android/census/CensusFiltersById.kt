/*
 * Holds filter choices as ids alone: an optional group id, provider and location id sets, and
 * string sets keyed by Long.
 */
package com.fenrolio.android.census

class CensusFiltersById(
        val censusGroupId: Long?,
        val providerIds: Set<Long>,
        val locationIds: Set<Long>,
        val customFields: Map<Long, Set<String>>
)
