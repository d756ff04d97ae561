/*
 * Decides whether a patient belongs in the census list, in one of two modes. In search mode only
 * the prefix text counts and every filter is ignored. Otherwise a patient must pass every
 * non-empty filter group (location, provider and custom-field answers), and an empty group sets no
 * limit. warmCache hands a batch of patients to the question store ahead of evaluate calls, which
 * read each patient's question data.
 */
package com.fenrolio.android;

import android.content.Context;

import com.fenrolio.android.census.CensusFiltersById;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.Question;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.PatientQuestionContainer;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.Predicate;

public class CensusFilteringPredicate implements Predicate<Patient> {

	private final Set<Long> locationFilters;
	private final Set<Long> providerFilters;
	private final Map<Long, Set<String>> customFieldFilters;
	private final String prefixString;
	private final boolean isAnySearch;
	private final Context context;

	public CensusFilteringPredicate(Context context, boolean isAnySearch, String prefixString, CensusFiltersById filters) {
		this(context, isAnySearch, prefixString, filters.getLocationIds(), filters.getProviderIds(), filters.getCustomFields());
	}

	public CensusFilteringPredicate(Context context, boolean isAnySearch, String prefixString, Set<Long> locationFilters, Set<Long> providerFilters, Map<Long, Set<String>> customFieldFilters) {
		this.context = context;
		this.isAnySearch = isAnySearch;
		this.prefixString = prefixString;
		this.locationFilters = locationFilters;
		this.providerFilters = providerFilters;
		this.customFieldFilters = customFieldFilters;
	}

	public void warmCache(Collection<Patient> patients) {
		DatabaseHelper.get().getQuestions().warmCache(context, patients);
	}

	@Override
	public final boolean evaluate(Patient patient) {
		if (isAnySearch) {
			if (PMDUtils.isPatientMatch(patient, prefixString))
				return true;
		} else {

			// In filter mode all three filter collections must be non-null, since their size or
			// emptiness is read. For example, locations {5} with no providers lets a patient at
			// location 5 through to the custom-field check.
			if (locationFilters.size() > 0) {
				if (!locationFilters.contains(patient.getLocationId()))
					return false;
			}

			if (providerFilters.size() > 0) {
				// A patient passes if either the rounding or the owning provider is in the set.
				if (!providerFilters.contains(patient.getRoundingProviderId())
						&& !providerFilters.contains(patient.getOwningProviderId())) {
					return false;
				}
			}

			if (!customFieldFilters.isEmpty()) {
				return hasMatchingAnswer(patient);
			}

			return true;
		}

		return false;
	}

	/**
	 * Every filtered field must hold one of its allowed answers. A patient with no question data,
	 * or missing any filtered question, is rejected.
	 */
	protected boolean hasMatchingAnswer(Patient patient) {
		PatientQuestionContainer patientQuestionContainer = getPatientQuestionContainer(patient);
		if(patientQuestionContainer == null)
			return false;
		for (Long customFieldId : customFieldFilters.keySet()) {

			Question question = patientQuestionContainer.getQuestion(customFieldId);

			if (question == null) return false;

			String answerValue = question.getAnswerValue();

			Set<String> validAnswers = customFieldFilters.get(customFieldId);
			if (!validAnswers.contains(answerValue)) {
				return false;
			}
		}
		return true;
	}

	protected PatientQuestionContainer getPatientQuestionContainer(Patient patient) {
		// Reads the question data stored under visit id 0.
		return DatabaseHelper.get().getQuestions().getByPatientAndVisit(context, patient.getId(), 0L);
	}
}
