/*
 * Gives read access to the current census filter choices: the chosen locations and providers, the
 * chosen values for each custom field question, and a group that may be null.
 */
package com.fenrolio.android.census

import com.fenrolio.android.data.CensusLocationFilterAdapterItem
import com.fenrolio.android.data.Group
import com.fenrolio.android.data.Profile
import com.fenrolio.android.database.QuestionsThatAreShowOnCensus

interface CensusFilterSelectionLoader {
    val selectedLocations: Set<CensusLocationFilterAdapterItem>
    val selectedProviders: Collection<Profile>
    val selectedCustomFields: Map<QuestionsThatAreShowOnCensus, Set<String>>
    val selectedCensusGroup: Group?
}
