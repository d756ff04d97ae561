package com.fenrolio.android;

import android.preference.PreferenceFragment;

/**
 * Common base of the legacy settings fragments (CensusSettingsFragment, MessageSettingsFragment),
 * which CensusSettingsActivity and MessagesSettingsActivity add to their framework fragment
 * manager. The subclasses build their screens from the framework preference API.
 */
public class PMDSettingsFragment extends PreferenceFragment {
}
