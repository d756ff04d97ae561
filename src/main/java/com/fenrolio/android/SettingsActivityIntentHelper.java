/*
 * Builds or reads an Intent aimed at SettingsActivity that carries one boolean extra through a
 * with/get pair. The Context constructor creates a new Intent for launching, and the Intent
 * constructor wraps one that was received.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

/**
 * Contains outbound parameters for a given Intent.
 */
public class SettingsActivityIntentHelper extends ActivityIntentHelper<SettingsActivityIntentHelper> {

	protected SettingsActivityIntentHelper(Context context) {
		super(context, SettingsActivity.class);
	}

	protected SettingsActivityIntentHelper(Intent intent) {
		super(intent);
	}

	/**
	 * Returns false when the extra was never set, the same as an explicit false.
	 */
	public boolean getCensusSettingsPresent() {
		return getIntent().getBooleanExtra("censusSettingsPresent", false);
	}

	public SettingsActivityIntentHelper withCensusSettingsPresent(boolean value) {
		getIntent().putExtra("censusSettingsPresent", value);
		return this;
	}

}
