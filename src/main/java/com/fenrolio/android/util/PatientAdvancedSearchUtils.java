/*
 * Decides whether a patient search query is an advanced search, and defines two app-internal
 * broadcasts, one prompting for advanced search and one signalling that it is enabled. Each
 * broadcast has a private helper that sends it, a predicate that recognizes it by action string,
 * and a method that builds a filter for registering a receiver. All three share one action
 * constant, so changing that constant changes the sender and the receivers together.
 */
package com.fenrolio.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.common.base.CharMatcher;
import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;

public final class PatientAdvancedSearchUtils {
	private static final String ACTION_PATIENT_ADVANCED_SEARCH_PROMPT = "fenroLio patient advanced search prompt";
	private static final String ACTION_PATIENT_ADVANCED_SEARCH_ENABLED = "fenroLio patient advanced search enabled";

	/**
	 * True for a non-empty query that starts with '(' or contains any ASCII digit: "Lee 42" and
	 * "(x" qualify, while "Lee" and "" do not. The query must be non-null, since length() is
	 * called on it.
	 */
	public static boolean isAdvancedSearch(final String query) {
		return (query.length() > 0)
				&& (query.charAt(0) == '(' || CharMatcher.inRange('0', '9').matchesAnyOf(
						query));
	}

	/* Begin Patient Advanced Search broadcasts */
	private static class PatientAdvancedSearchPromptBroadcastIntentHelper
			extends
			InternalBroadcastIntentHelper<PatientAdvancedSearchPromptBroadcastIntentHelper> {
		/**
		 * A private nested class, so the prompt broadcast can be created only inside this utility
		 * class and is sent through sendPatientAdvancedSearchPromptBroadcast.
		 */
		protected PatientAdvancedSearchPromptBroadcastIntentHelper() {
			super(ACTION_PATIENT_ADVANCED_SEARCH_PROMPT);
		}
	}

	/**
	 * Matches on the action alone and does not inspect extras; calling equals on the constant also
	 * tolerates a null action.
	 */
	public static boolean isPatientAdvancedSearchPromptBroadcast(final Intent intent) {
		return (ACTION_PATIENT_ADVANCED_SEARCH_PROMPT.equals(intent.getAction()));
	}

	public static void sendPatientAdvancedSearchPromptBroadcast(
			final Context context) {
		(new PatientAdvancedSearchPromptBroadcastIntentHelper()
				).sendBroadcast(context);
	}

	/**
	 * Builds a new filter on each call; a receiver registered with it matches only the prompt
	 * action.
	 */
	public static IntentFilter getPatientAdvancedSearchPromptIntentFilter() {
		final IntentFilter patientAdvancedSearchPromptIntentFilter = new IntentFilter();
		patientAdvancedSearchPromptIntentFilter.addAction(ACTION_PATIENT_ADVANCED_SEARCH_PROMPT);
		return patientAdvancedSearchPromptIntentFilter;
	}

	private static class PatientAdvancedSearchEnabledBroadcastIntentHelper
			extends
			InternalBroadcastIntentHelper<PatientAdvancedSearchEnabledBroadcastIntentHelper> {
		protected PatientAdvancedSearchEnabledBroadcastIntentHelper() {
			super(ACTION_PATIENT_ADVANCED_SEARCH_ENABLED);
		}
	}

	/**
	 * Uses the same action-only comparison as the prompt predicate, but against the enabled
	 * action.
	 */
	public static boolean isPatientAdvancedSearchEnabledBroadcast(final Intent intent) {
		return (ACTION_PATIENT_ADVANCED_SEARCH_ENABLED.equals(intent.getAction()));
	}

	public static void sendPatientAdvancedSearchEnabledBroadcast(
			final Context context) {
		(new PatientAdvancedSearchEnabledBroadcastIntentHelper()
				).sendBroadcast(context);
	}

	public static IntentFilter getPatientAdvancedSearchEnabledIntentFilter() {
		final IntentFilter patientAdvancedSearchEnabledIntentFilter = new IntentFilter();
		patientAdvancedSearchEnabledIntentFilter
				.addAction(ACTION_PATIENT_ADVANCED_SEARCH_ENABLED);
		return patientAdvancedSearchEnabledIntentFilter;
	}
	/* End Patient Advanced Search broadcasts */

}
