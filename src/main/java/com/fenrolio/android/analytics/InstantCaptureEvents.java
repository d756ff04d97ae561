/*
 * Logs instant_capture events, each with an action. Charge taps and picks add the charge id as a
 * long, and shownFullVisitScreen records the reason it is given.
 */
package com.fenrolio.android.analytics;

public class InstantCaptureEvents {

	private final AnalyticsDelegate delegate;

	InstantCaptureEvents(AnalyticsDelegate delegate) {
		this.delegate = delegate;
	}

	public void shown() {
		logAction("shown")
				.commit();
	}

	public void tappedCharge(long chargeId) {
		logAction("tapped_charge")
				.put("charge_id", chargeId)
				.commit();
	}

	public void tappedMore() {
		logAction("tapped_more")
				.commit();
	}

	public void pickedMoreCharge(long chargeId) {
		logAction("more_charge")
				.put("charge_id", chargeId)
				.commit();
	}

	public void shownFullVisitScreen(String reason) {
		logAction("full_visit_screen")
				.put("visit_screen_reason", reason)
				.commit();
	}

	/**
	 * Returns an uncommitted builder; callers add their own parameters and then commit.
	 */
	private EventBuilder logAction(String action) {
		return new EventBuilder(delegate, "instant_capture")
				.put("action", action);
	}
}
