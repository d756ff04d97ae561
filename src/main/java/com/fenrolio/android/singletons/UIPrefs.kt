/*
 * Holds UI preferences in a private SharedPreferences file that init opens, so init must run
 * before values persist; until then messagesShowPatientsTab writes stay only in its cache. That
 * property loads its stored value lazily into a backing field, while the others delegate to
 * SharedPrefsProperty. init also listens for more-to-sync broadcasts and stores the new-feature
 * URL carried by any non-initial sync. getCurrentNewFeatureUrl returns that URL until
 * setNewFeatureUrlAsSeen adds it to the stored seen set.
 */
package com.fenrolio.android.singletons

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import com.fenrolio.android.common.PMDUtils
import com.fenrolio.android.sync.broadcasts.SyncBroadcastUtils
import com.fenrolio.android.util.sharedprefs.SharedPrefsProperty

class UIPrefs {
	companion object {
		private val PREFS_NAME = "UIPrefs"
	}

	var prefs: SharedPreferences? = null

	private var _messagesShowPatientsTab: Boolean? = null

	var messagesShowPatientsTab: Boolean
		get () {
			// Reads storage only while the cache is empty and the key exists; a missing key or a
			// read before init returns false without caching, so a later read tries again.
			if (_messagesShowPatientsTab == null && prefs?.contains(Keys.MESSAGES_SHOW_PATIENTS) == true) {
				_messagesShowPatientsTab = prefs?.getBoolean(Keys.MESSAGES_SHOW_PATIENTS, false)
			}

			return _messagesShowPatientsTab ?: false
		}
		set(newValue) {
			_messagesShowPatientsTab = newValue

			prefs?.edit()?.putBoolean(Keys.MESSAGES_SHOW_PATIENTS, newValue)?.apply()
		}

	fun init(context: Context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

		initializeNewFeatureUrl(context)
	}

	private var storedNewFeatureUrl: String? by SharedPrefsProperty.create({ prefs }, Keys.NEW_FEATURE_URL_CURRENT)
	private var seenFeatureUrls: Set<String>? by SharedPrefsProperty.create({ prefs }, Keys.NEW_FEATURE_SEEN_URLS)

	var seenNavReworkTutorial: Boolean by SharedPrefsProperty.create({ prefs }, "seenNavReworkTutorial", false).asNonNull(false)

	fun getCurrentNewFeatureUrl(): String? {
		// With no stored URL there is nothing to show, whatever the seen set holds.
		val currentUrl = storedNewFeatureUrl ?: return null
		val wasSeen = seenFeatureUrls?.contains(currentUrl) ?: false

		return if (wasSeen) {
			null
		} else {
			currentUrl
		}
	}

	fun setNewFeatureUrlAsSeen(url: String) {
		val storedUrls = seenFeatureUrls ?: HashSet()
		// Copies into a new set and reassigns it, so the delegate is handed the complete set
		// rather than a mutated stored instance.
		val newUrlSet = HashSet<String>()

		newUrlSet.addAll(storedUrls)
		newUrlSet.add(url)

		seenFeatureUrls = newUrlSet
	}

	private fun initializeNewFeatureUrl(context: Context) {
		val receiver = object : BroadcastReceiver() {
			override fun onReceive(context: Context, intent: Intent) {
				// we don't actually care what the sync type was. All we care about is that
				// the initial sync wasn't just completed.
				if (SyncBroadcastUtils.isMoreToSyncIntent(intent)) {
					val helper = SyncBroadcastUtils.parseMoreToSyncBroadcast(intent)

					// An initial sync never changes the stored URL; any later sync overwrites it
					// with the URL it carries.
					if (!helper.isInitialSync) {
						storedNewFeatureUrl = helper.newFeatureUrl
					}
				}
			}
		}

		val notificationsFilter = IntentFilter().apply {
			SyncBroadcastUtils.addMoreToSyncToFilter(this)
		}

		PMDUtils.registerReceiver(context, receiver, notificationsFilter)
	}

	object Keys {
		const val MESSAGES_SHOW_PATIENTS = "Messages:ShowPatients"

		const val NEW_FEATURE_URL_CURRENT = "NewFeature:CurrentUrl"
		const val NEW_FEATURE_SEEN_URLS = "NewFeature:SeenUrls"
	}
}
