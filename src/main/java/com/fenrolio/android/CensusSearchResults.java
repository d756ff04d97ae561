/*
 * Holds the result of one census search: active and inactive patient matches, the related
 * appointments, and whether this set is final. The lists are kept as passed in, not copied, so any
 * later change by the caller shows through the getters.
 */
package com.fenrolio.android;

import com.fenrolio.android.data.Appointment;
import com.fenrolio.android.data.Patient;

import java.io.Serializable;
import java.util.List;

public final class CensusSearchResults implements Serializable {

	/**
	 * Fixed value, so serialized copies stay readable as long as the field layout does not change.
	 */
	private static final long serialVersionUID = 1L;

	private final List<Patient> activeMatches;
	private final List<Patient> inactiveMatches;
	private final boolean isFinalSearchResults;
	private List<Appointment> appointments;

	public CensusSearchResults(List<Patient> activeMatches, List<Patient> inactiveMatches, List<Appointment> appointments, boolean isFinalSearchResults) {
		this.activeMatches = activeMatches;
		this.inactiveMatches = inactiveMatches;
		this.appointments = appointments;
		this.isFinalSearchResults = isFinalSearchResults;
	}

	public final List<Patient> getActiveResults() {
		return activeMatches;
	}

	public final List<Patient> getInactiveResults() {
		return inactiveMatches;
	}

	public final boolean isFinalResultSet() {
		return isFinalSearchResults;
	}

	public List<Appointment> getAppointments() {
		return appointments;
	}
}
