/*
 * Orders patients by their location name, compared without case, and breaks ties by last name,
 * first name and id. Location names are looked up through DatabaseHelper on every comparison.
 */
package com.fenrolio.android.database;

import android.content.Context;

import com.fenrolio.android.data.Patient;

import java.util.Comparator;

public final class PatientSortByLocName implements Comparator<Patient> {
	private final Context context;

	public PatientSortByLocName(Context context) {
		this.context = context;
	}

	@Override
	public int compare(Patient patient1, Patient patient2) {
		// A null patient compares equal to anything.
		if (patient1 == null || patient2 == null) {
			return 0;
		}
		String locName1 = DatabaseHelper.get().getLocations().getLocationName(patient1.getLocationId(), context);
		String locName2 = DatabaseHelper.get().getLocations().getLocationName(patient2.getLocationId(), context);
		int locNameCompare = locName1.compareToIgnoreCase(locName2);
		if (locNameCompare != 0) {
			return locNameCompare;
		}
		else {
			// Equal location names fall back to the shared name-then-id comparison.
			return PatientSortByName.comparePatientNamesAndIds(patient1, patient2, context);
		}
	}
}
