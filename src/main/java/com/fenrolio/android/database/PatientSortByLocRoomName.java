/*
 * Orders patients by location name without case, ascending, and then by room, name and id. Those
 * tie-breaks come from PatientSortByRoomName.
 */
package com.fenrolio.android.database;

import android.content.Context;

import com.fenrolio.android.data.Patient;

import java.util.Comparator;

public final class PatientSortByLocRoomName implements Comparator<Patient> {
	private final Context context;
	/**
	 * The direction reaches only the room comparison; location names always sort ascending.
	 */
	private final boolean isAscending;

	public PatientSortByLocRoomName(final Context context, boolean isAscending) {
		this.context = context;
		this.isAscending = isAscending;
	}

	@Override
	public final int compare(final Patient patient1, final Patient patient2) {
		// A null patient compares equal to anything.
		if (patient1 == null || patient2 == null) {
			return 0;
		}

		String loc1 = DatabaseHelper.get().getLocations().getLocationName(patient1.getLocationId(), context);
		String loc2 = DatabaseHelper.get().getLocations().getLocationName(patient2.getLocationId(), context);
		int compare = loc1.compareToIgnoreCase(loc2);
		if (compare != 0) {
			return compare;
		}
		else {
			return PatientSortByRoomName.comparePatientRoomsNamesAndIds(patient1, patient2, context, isAscending);
		}
	}
}
