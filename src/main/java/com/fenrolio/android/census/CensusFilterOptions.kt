/*
 * Supplies the values a census filter screen can offer: groups, locations, providers and custom
 * fields. Each plain property queries DatabaseHelper again on every read. Each observe property is
 * built lazily once and then reused. The groups observable maps the emitted map to its values,
 * while the other three ignore what the source emits and call the matching getter again. Providers
 * are narrowed to profiles whose roleId is 1, and custom fields to questions whose template
 * question has type 2.
 */
package com.fenrolio.android.census

import android.content.Context
import com.fenrolio.android.common.observable.Observable
import com.fenrolio.android.data.CensusLocationFilterAdapterItem
import com.fenrolio.android.data.Group
import com.fenrolio.android.data.Profile
import com.fenrolio.android.database.DatabaseHelper
import com.fenrolio.android.database.QuestionsThatAreShowOnCensus
import java.util.LinkedList

class CensusFilterOptions(private val context: Context) {
    val accessibleGroups: Collection<Group>
        get() = DatabaseHelper.get().groups.getAccessibleCensusGroups(context).values
    /**
     * Built on first access; later reads return the same Observable instead of subscribing to the
     * database again.
     */
    val observeAccessibleGroups: Observable<Collection<Group>> by lazy {
        DatabaseHelper.get().groups.observeAccessibleCensusGroups(context).map { it.values }
    }

    val accessibleLocations: List<CensusLocationFilterAdapterItem>
        get() = DatabaseHelper.get().locations.getLocationsAndPlacesOfService(context)
    val observeAccessibleLocations: Observable<List<CensusLocationFilterAdapterItem>> by lazy {
        // The emitted location data is discarded; each emission re-runs
        // getLocationsAndPlacesOfService with this context, so subscribers get the same list as
        // accessibleLocations.
        DatabaseHelper.get().locations.observeLocations().map { accessibleLocations }
    }

    val accessibleProviders: List<Profile>
        get() = DatabaseHelper.get().profiles.getList(context)
                .filter { profile -> profile.roleId == 1 }
    val observeAccessibleProviders: Observable<List<Profile>> by lazy {
        DatabaseHelper.get().profiles.observeProfiles().map { accessibleProviders }
    }

    val accessibleCustomFields: List<QuestionsThatAreShowOnCensus>
        get() {
            val accessibleCustomQuestions = LinkedList<QuestionsThatAreShowOnCensus>()
            val questions = DatabaseHelper.get().templates.getQuestionsThatAreShowOnCensus(context)
            // The query returns an iterator, so the result is copied into a list while filtering.
            while (questions.hasNext()) {
                val question = questions.next()
                val templateQuestion = question.templateQuestionData
                // Questions with no templateQuestionData are skipped, not treated as a match.
                if (templateQuestion != null && templateQuestion.type == 2L) {
                    accessibleCustomQuestions.add(question)
                }
            }
            return accessibleCustomQuestions
        }
    val observeAccessibleCustomFields: Observable<List<QuestionsThatAreShowOnCensus>> by lazy {
        DatabaseHelper.get().templates.observeTemplates().map { accessibleCustomFields }
    }


}
