/*
 * Logs census analytics. Each event is named census and carries an action, here
 * patient_deactivated plus the method that caused it, swipe or patientDetails.
 */
package com.fenrolio.android.analytics;

public class CensusEvents {

	private final AnalyticsDelegate delegate;

	CensusEvents(AnalyticsDelegate delegate) {
		this.delegate = delegate;
	}

	public void patientDeactivatedFromSwipe() {
		logAction("patient_deactivated")
				.put("method", "swipe")
				.commit();
	}

	public void patientDeactivatedFromPatientDetails() {
		logAction("patient_deactivated")
				.put("method", "patientDetails")
				.commit();
	}

	private EventBuilder logAction(String action) {
		return new EventBuilder(delegate, "census")
				.put("action", action);
	}
}
