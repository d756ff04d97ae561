/*
 * Entry point for analytics. It builds one instance of each event group on the same delegate and
 * exposes them through accessors, so every event reaches one sink. It also logs standalone events
 * itself. visitCreated returns an uncommitted VisitCreateBuilder, which the caller may extend with
 * withShownFullVisitScreen before calling commit.
 */
package com.fenrolio.android.analytics;

import android.text.TextUtils;

import com.fenrolio.android.data.Visit;
import com.fenrolio.android.util.ListUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class Events {

	private final AnalyticsDelegate delegate;
	private final InstantCaptureEvents instantCapture;
	private final MessagingEvents messaging;
	private final CallingEvents calling;
	private final SearchableListEvents searchableList;
	private final CensusEvents census;

	public Events(AnalyticsDelegate delegate) {
		this.delegate = delegate;
		instantCapture = new InstantCaptureEvents(delegate);
		messaging = new MessagingEvents(delegate);
		calling = new CallingEvents(delegate);
		searchableList = new SearchableListEvents(delegate);
		census = new CensusEvents(delegate);
	}

	public InstantCaptureEvents instantCapture() {
		return instantCapture;
	}

	public MessagingEvents messaging() {
		return messaging;
	}

	public CallingEvents calling() {
		return calling;
	}

	public SearchableListEvents searchableList() {
		return searchableList;
	}

	public CensusEvents census() {
		return census;
	}

	public void newFeatureUrlShown() {
		new EventBuilder(delegate, "new_feature_url_shown")
				.commit();
	}

	public VisitCreateBuilder visitCreated(@VisitCreateBuilder.Source String source, Visit visit) {
		return new VisitCreateBuilder(delegate, source, visit);
	}

	public static class VisitCreateBuilder extends EventBuilder {

		public static final String SOURCE_INSTANT_CAPTURE = "instant_capture";
		public static final String SOURCE_STANDARD = "standard";

		/**
		 * Marker for strings meant to be one of the SOURCE_ constants. It is kept only in source,
		 * so no value is checked at runtime.
		 */
		@Retention(RetentionPolicy.SOURCE)
		public @interface Source {}

		/**
		 * Counts are taken here at construction, so later changes to visit are not reflected.
		 * visit must be non-null.
		 */
		VisitCreateBuilder(AnalyticsDelegate delegate, @Source String source, Visit visit) {
			super(delegate, "visit_create");
			put("source", source);
			put("diagnoses_count", getCount(visit.getDiagnosisIds(), visit.getDiagnosisNote()));
			put("charge_count", getCount(visit.getChargeIds(), visit.getChargeNote()));
			put("attachment_count", ListUtils.getSize(visit.getAttachments()));
		}

		public VisitCreateBuilder withShownFullVisitScreen(boolean shownFullVisitScreen) {
			put("shown_visit_screen", shownFullVisitScreen);
			return this;
		}

		/**
		 * Adds one to the list size from ListUtils.getSize when the note is non-empty. Two
		 * diagnosis ids and a note give 3; the same list with an empty note gives 2.
		 */
		private int getCount(List<?> list, String note) {
			int count = ListUtils.getSize(list);
			if (!TextUtils.isEmpty(note)) {
				count++;
			}
			return count;
		}
	}
}
