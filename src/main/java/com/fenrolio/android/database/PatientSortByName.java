/*
 * Orders patients by name, and its static comparePatientNamesAndIds is the shared last tie-break
 * for the location-based comparators. Names compare first by the stored first four letters of the
 * last name, then by a last and first name parsed from the "Last, First" form, and finally by
 * patient id.
 */
package com.fenrolio.android.database;

import android.content.Context;

import com.fenrolio.android.data.Patient;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

public final class PatientSortByName implements Comparator<Patient> {
	private final Context context;

	public PatientSortByName(final Context context){
		this.context = context;
	}

	@Override
	public final int compare(final Patient p1, final Patient p2) {
		// A null patient compares equal to anything.
		if (p1 == null || p2 == null) {
			return 0;
		}
		return comparePatientNamesAndIds(p1, p2, context);
	}

	/**
	 * The four-letter prefix is compared only when both are non-null. Otherwise the full names
	 * decide, and a null name on either side ends the comparison as equal. The last name is the
	 * first space-separated word before the first comma, and the first name is the trimmed text
	 * after it. For example, "Smith Jones, Ann" gives last "Smith" and first "Ann".
	 */
	public static int comparePatientNamesAndIds(Patient p1, Patient p2, Context context) {
		int compare = 0;
		String l1 = p1.getFirstFourLettersOfLastName();
		String l2 = p2.getFirstFourLettersOfLastName();
		if (l1 != null && l2 != null) {
			compare = l1.compareToIgnoreCase(l2);
		}
		if (compare != 0) {
			return compare;
		}
		String n1 = p1.getName(context);
		String n2 = p2.getName(context);
		if (n1 == null || n2 == null) {
			return 0;
		}
		String[] nameParts1 = StringUtils.split(n1, ',');
		String last1 = "";
		String first1 = "";
		if (nameParts1.length > 0) {
			last1 = StringUtils.trim(nameParts1[0]);
		}
		// A blank last part splits into an empty array, leaving last1 as "".
		String[] lastParts1 = StringUtils.split(last1, ' ');
		last1 = lastParts1.length > 0 ? lastParts1[0] : "";
		if (nameParts1.length > 1) {
			first1 = StringUtils.trim(nameParts1[1]);
		}

		String[] nameParts2 = StringUtils.split(n2, ',');
		String last2 = "";
		String first2 = "";
		if (nameParts2.length > 0) {
			last2 = StringUtils.trim(nameParts2[0]);
		}
		String[] lastParts2 = StringUtils.split(last2, ' ');
		last2 = lastParts2.length > 0 ? lastParts2[0] : "";
		if (nameParts2.length > 1) {
			first2 = StringUtils.trim(nameParts2[1]);
		}
		compare = last1.compareToIgnoreCase(last2);
		if (compare != 0) {
			return compare;
		}
		compare = first1.compareToIgnoreCase(first2);
		if (compare != 0) {
			return compare;
		}
		// The final tie-break is the difference of the ids: p1 id 5 and p2 id 9 give -4, so p1
		// sorts first.
		return (int)(p1.getId() - p2.getId());
	}
	
}
