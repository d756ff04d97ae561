/*
 * Orders patients by location name without case, then by the most recent visit date held in the
 * visit cache, then by name and id. The date step can run ascending or descending. Patients with
 * no cached date come after those that have one in ascending order, and before them in descending
 * order.
 */
package com.fenrolio.android.database;

import android.content.Context;

import com.fenrolio.android.data.Patient;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;

import java.util.Comparator;

import org.joda.time.LocalDate;

public final class PatientSortByLocVisitDateName implements Comparator<Patient> {
	/**
	 * Logger for this comparator.
	 */
	private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "PatientSortByLocVisitDateName");

	private final Context context;
	private final VisitCache visitCache;
	private final boolean isAscending;

	public PatientSortByLocVisitDateName(final Context context, 
			final VisitCache visitCache, final boolean isAscending) {
		this.context = context;
		this.visitCache = visitCache;
		this.isAscending = isAscending;
	}

	@Override
	public int compare(final Patient patient1, final Patient patient2) {
		// A null patient compares equal to anything.
		if (patient1 == null || patient2 == null) {
			return 0;
		}

		String loc1 = DatabaseHelper.get().getLocations().getLocationName(patient1.getLocationId(), context);
		String loc2 = DatabaseHelper.get().getLocations().getLocationName(patient2.getLocationId(), context);
		int locationCmp = loc1.compareToIgnoreCase(loc2);
		if (locationCmp != 0) {
			return locationCmp;
		}
		else {
			
			int compare = 0;

			// With no visit cache, the date step is skipped and ties go straight to the name
			// comparison.
			if (visitCache != null) {

				// Only existing cache entries are read; a patient with no entry is treated as
				// having no visit date.
				VisitCacheEntry entry1 = visitCache.getExistingCacheEntry(patient1.getId());
				VisitCacheEntry entry2 = visitCache.getExistingCacheEntry(patient2.getId());

				LocalDate lastVisitDate1 = entry1 != null ? entry1.getMostRecentVisitDate() : null;
				LocalDate lastVisitDate2 = entry2 != null ? entry2.getMostRecentVisitDate() : null;
				
				if (lastVisitDate1 != null && lastVisitDate2 != null) {
					if (isAscending) {
						//Last visit date in ascending order will be earliest...: 01/01/2012 is earlier than 02/02/2012 etc...
						compare = lastVisitDate1.compareTo(lastVisitDate2);
					}
					else {
						//Last visit date in descending order will be latest...: 02/02/2012 is later than 01/01/2012 etc...
						compare = lastVisitDate2.compareTo(lastVisitDate1);
					}
				}
				else if (lastVisitDate1 != null){
					// Only patient1 has a date: ascending returns -1, placing patient1 first;
					// descending returns 1, placing it last.
					compare = isAscending ? -1 : 1;
				}
				else if (lastVisitDate2 != null) {
					// Only patient2 has a date: this mirrors the case above, so the patient with
					// the date again goes first when ascending.
					compare = isAscending ? 1 : -1;
				}
				//Equal visit dates fall back to the name sort.
				if (compare != 0) {
					return compare;
				}
			}
			// Reached when the dates are equal, both are missing, or there is no cache.
			return PatientSortByName.comparePatientNamesAndIds(patient1, patient2, context);
		}
	}
}
