/*
 * Reports the build's version name and code and keeps two persisted version codes in its own
 * preferences file. init must run first: it loads the code saved by the previous launch into
 * lastRunVersionCode, which is 0 on a first launch, then saves the current code. onInitialSync
 * persists the code current at that moment as initialSyncVersionCode.
 */
package com.fenrolio.android.singletons

import android.content.Context
import android.content.SharedPreferences
import com.fenrolio.android.BuildConfig
import com.fenrolio.android.util.sharedprefs.SharedPrefsProperty

class VersionTracker {
	companion object {
		private val PREFS_NAME = "VersionTracker"
	}

	private var prefs: SharedPreferences? = null

	fun getCurrentVersionName(): String {
		return BuildConfig.VERSION_NAME
	}

	fun getCurrentVersionCode(): Int {
		return BuildConfig.VERSION_CODE
	}

	/**
	 * Held only in memory and stays 0 until init runs.
	 */
	var lastRunVersionCode: Int = 0
		private set
	var initialSyncVersionCode: Int by SharedPrefsProperty.create({ prefs }, "signedInVersion", 0).asNonNull(0)
		private set

	fun init(context: Context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

		// remember the version stored by the previous run, then record the current one
		var lastRunVersionCodePref: Int by SharedPrefsProperty.create({ prefs }, "lastRunVersion", 0).asNonNull(0)
		lastRunVersionCode = lastRunVersionCodePref

		lastRunVersionCodePref = getCurrentVersionCode()
	}

	fun onInitialSync() {
		initialSyncVersionCode = getCurrentVersionCode()
	}
}
