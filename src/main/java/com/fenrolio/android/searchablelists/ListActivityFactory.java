/*
 * Acts as the entry point for list-screen intent helpers. Each new… method builds a helper from
 * the launching Context with the defaults of its list type. Each parse… method wraps an Intent,
 * such as result data, in the matching helper so the caller can read the selection and other
 * values back. The three provider variants share one helper class and differ only in the DataType
 * passed to its constructor.
 */
package com.fenrolio.android.searchablelists;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.data.DataType;

public class ListActivityFactory {

	public static ChargeCodeListActivityIntentHelper newChargesIntent(Context fromContext) {
		return new ChargeCodeListActivityIntentHelper(fromContext);
	}

	public static ChargeCodeListActivityIntentHelper parseChargesResult(Intent data) {
		return new ChargeCodeListActivityIntentHelper(data);
	}

	public static DiagnosesListIntentHelper newDiagnosesIntent(Context fromContext) {
		return new DiagnosesListIntentHelper(fromContext);
	}

	public static DiagnosesListIntentHelper parseDiagnosesResult(Intent data) {
		return new DiagnosesListIntentHelper(data);
	}

	public static ChargeDetailsIntentHelper newChargeDetailsIntent(Context context) {
		return new ChargeDetailsIntentHelper(context);
	}

	/**
	 * Wraps the Intent in a ChargeDetailsIntentHelper, the same type that newChargeDetailsIntent
	 * builds.
	 */
	public static ChargeDetailsIntentHelper parseModifiersResult(Intent data) {
		return new ChargeDetailsIntentHelper(data);
	}

	public static LocationsListIntentHelper newLocationsIntent(Context fromContext) {
		return new LocationsListIntentHelper(fromContext);
	}
	
	public static CensusGroupsListIntentHelper newCensusGroupsIntent(Context fromContext) {
		return new CensusGroupsListIntentHelper(fromContext);
	}

	public static CensusGroupsListIntentHelper parseCensusGroupsResult(Intent data) {
		return new CensusGroupsListIntentHelper(data);
	}

	public static LocationsListIntentHelper parseLocationsResult(Intent data) {
		return new LocationsListIntentHelper(data);
	}
	
	public static ReferralsListIntentHelper newReferralsIntent(Context fromContext) {
		return new ReferralsListIntentHelper(fromContext);
	}
	
	public static ReferralsListIntentHelper parseReferralsResult(Intent data) {
		return new ReferralsListIntentHelper(data);
	}
	
	/**
	 * The DataType picks the provider variant. The helper's constructor falls back to
	 * ALL_PROVIDERS for any other type.
	 */
	public static ProvidersListIntentHelper newAllProvidersIntent(Context fromContext) {
		return new ProvidersListIntentHelper(fromContext, DataType.ALL_PROVIDERS);
	}
	
	public static ProvidersListIntentHelper newHighLevelProvidersIntent(Context fromContext) {
		return new ProvidersListIntentHelper(fromContext, DataType.HIGH_LEVEL_PROVIDERS);
	}
	
	public static ProvidersListIntentHelper newMidLevelProvidersIntent(Context fromContext) {
		return new ProvidersListIntentHelper(fromContext, DataType.MID_LEVEL_PROVIDERS);	
	}

	/**
	 * One parser serves all three provider variants because the data type travels inside the
	 * Intent and can be read back with getDataType.
	 */
	public static ProvidersListIntentHelper parseProvidersIntent(Intent data) {
		return new ProvidersListIntentHelper(data);
	}
	
}
