/*
 * Runs the settings screen, where switches and pickers read and write the user preferences
 * accessor and every change the user makes is synced up through onSettingChanged. When the
 * launching intent asks for census settings, it also builds a census filter section: a
 * CensusSettingsViewHolder and the census package functions move between a settings list and
 * picker lists inside one view flipper, while a second flipper hides or shows the app settings
 * beside them. The flag loadingNonUserChanges is raised around every display refresh done by code,
 * so listeners fired by those refreshes do not sync back up. The stored showAllAction and
 * placeOfServiceCodeSelected are shared by the picker, the toolbar right button and back handling.
 * onCreate must create viewBinding before anything touches it, and onDestroy clears it, which is
 * why later code reaches it through safe calls.
 */
package com.fenrolio.android

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.fenrolio.android.census.CensusFilterOptions
import com.fenrolio.android.census.CensusSettingsManager
import com.fenrolio.android.census.CensusSettingsViewHolder
import com.fenrolio.android.census.CustomFieldAdapter
import com.fenrolio.android.census.configureRightButton
import com.fenrolio.android.census.handleOnBackPressed
import com.fenrolio.android.census.handlePosClicked
import com.fenrolio.android.census.showCensusSettingsPickerList
import com.fenrolio.android.census.updateCensusSettingsList
import com.fenrolio.android.common.ComponentUtils
import com.fenrolio.android.common.PMDUtils
import com.fenrolio.android.common.RoleUtils
import com.fenrolio.android.data.CensusSortOrder
import com.fenrolio.android.data.Contact
import com.fenrolio.android.data.Group
import com.fenrolio.android.data.Profile
import com.fenrolio.android.data.UserPreferencesManager
import com.fenrolio.android.database.DatabaseHelper
import com.fenrolio.android.databinding.ActivitySettingsBinding
import com.fenrolio.android.fcm.PMDNotificationManager
import com.fenrolio.android.login.TelehealthOnboardingProperties
import com.fenrolio.android.singletons.Singletons
import com.fenrolio.android.ui.EnableAdvancedSearchDialog
import com.fenrolio.android.ui.PMDAlertDialog
import com.fenrolio.android.ui.ViewHolder
import com.fenrolio.android.util.FileLogger
import com.fenrolio.android.util.PatientAdvancedSearchUtils
import com.fenrolio.android.util.TaggedLogger
import com.fenrolio.android.util.Threading
import com.raizlabs.coreutils.synchronization.OneShotLock
import com.raizlabs.coreutils.view.ViewUtils
import com.raizlabs.universaladapter.converter.UniversalAdapter
import com.raizlabs.universaladapter.converter.UniversalConverterFactory
import java.util.concurrent.Executors

open class SettingsActivity : PMDActivity() {

    /**
     * Holds a census flag that only code inside this class can set, so outside code reads it as
     * false.
     */
    class IntentHelperStub {
        var censusSettingsPresent: Boolean = false
            private set
    }

    private val logger = TaggedLogger(Singletons.getLogger(), "SettingsActivity")

    /**
     * Lazy, so the accessor is created on first use (in onCreate or later) with the activity as
     * its context, not while the activity is still being constructed.
     */
    private val settingsAccessor by lazy {
        UserPreferencesManager.getAccessor(this)
    }

    /**
     * Reads the singleton on every access, so the activity always uses whichever census settings
     * instance Singletons holds at that moment.
     */
    private val censusSettingsManager: CensusSettingsManager
        get() = Singletons.getCensusSettings()

    /**
     * Captured once when the activity is constructed, unlike the manager and filter options
     * getters, which look up the singleton each time.
     */
    private val censusFilterSelectionLoader = censusSettingsManager.filterSelectionLoader

    private val censusFilterOptions: CensusFilterOptions
        get() = censusSettingsManager.filterOptions

    private var censusSettingsViewHolder: CensusSettingsViewHolder? = null

    private val customFieldsAdapter = CustomFieldAdapter()

    /**
     * Has no storage of its own: reads and writes go straight to the shared census settings
     * manager, so the sort order is kept after this activity is gone.
     */
    private var censusSortOrder: CensusSortOrder
        get() = censusSettingsManager.selectedSortOrder
        set(value) {
            censusSettingsManager.selectedSortOrder = value
        }

    private var userProfile: Profile? = null
    /**
     * An empty string means no place of service has been drilled into; onBackPressed checks it to
     * decide whether back leaves that drill-down or the whole picker.
     */
    private var placeOfServiceCodeSelected = ""

    /**
     * Listens for the "advanced patient search enabled" broadcast; when it comes, it checks in the
     * background that the search indexes exist and only then shows the switch as on and locked.
     */
    private val advancedPatientSearchEnabledReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (PatientAdvancedSearchUtils.isPatientAdvancedSearchEnabledBroadcast(intent)) {
                performActionIfPatientAdvancedSearchIndexesExist {
                    viewBinding?.activitySettingsAdvancedSearchSwitch?.isChecked = true
                    viewBinding?.activitySettingsAdvancedSearchSwitch?.isEnabled = false
                }
            }
        }
    }

    /**
     * Previews a notification tone: "default" plays the system default notification ringtone, and
     * any other value is looked up as a raw resource with that name. It keeps the last Ringtone
     * and MediaPlayer so the next play can stop them first.
     */
    private class NotificationSoundPlayer(
            private val context: Context
    ) {
        private var ringtone: Ringtone? = null
        private var mediaPlayer: MediaPlayer? = null

        fun play(valueString: String) {
            // Stops any sound still playing without releasing the player, so tapping tones quickly
            // does not stack previews on top of each other.
            stopPrevious(false)
            if (valueString == "default") {
                playDefaultRingtone()
            } else {
                playEmbedded(valueString)
            }
        }

        fun release() {
            // Stops playback and also releases and clears the MediaPlayer; called from onDestroy.
            stopPrevious(true)
        }

        /**
         * With release false the MediaPlayer reference is kept and only stopped; with true it is
         * released and set to null. The ringtone is stopped in both cases but its reference is
         * kept.
         */
        private fun stopPrevious(release: Boolean) {
            this.mediaPlayer?.stop()

            if (release) {
                this.mediaPlayer?.release()
                this.mediaPlayer = null
            }

            this.ringtone?.stop()
        }

        private fun playEmbedded(filename: String) {
            // getIdentifier returns 0 when no raw resource has this name, so only a positive id
            // means the sound file is bundled.
            val resourceId = context.resources.getIdentifier(filename,"raw", context.packageName)
            if (resourceId > 0) {
                this.adjustVolumeIfNecessary()

                val mediaPlayer = MediaPlayer.create(context, resourceId)
                mediaPlayer.start()

                this.mediaPlayer = mediaPlayer
            } else {
                val message = "Unable to find resource: $filename"
                PMDUtils.logError(Exception(message), message)
            }
        }


        /**
         * If the music stream is muted (volume 0), raise it to the ring stream's current level so
         * the preview can be heard. For example, music 0 and ring 5 sets music to 5. If the ring
         * volume is also 0 nothing changes, and flags 0 means no volume UI is shown.
         */
        private fun adjustVolumeIfNecessary() {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        audioManager.getStreamVolume(AudioManager.STREAM_RING),
                        0)
            }

        }

        private fun playDefaultRingtone() {
            val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val ringtone = RingtoneManager.getRingtone(context, ringtoneUri)
            ringtone.play()

            this.ringtone = ringtone
        }
    }

    /**
     * Set in onCreate from a string resource before any picker or right button uses it; reading it
     * earlier would throw because it is lateinit.
     */
    private lateinit var showAllText: String

    /**
     * The show-all callback of the picker that is open now. The toolbar right button runs it, and
     * back navigation reuses it; null means the current picker has no show-all action.
     */
    private var showAllAction: (()->Boolean)? = null

    /**
     * Passes this activity's current place of service code, census manager, filter options and
     * show-all label to the census package function of the same name. It adds a callback that
     * returns the flipper to the settings list.
     */
    private fun configureRightButton(
            viewHolder: CensusSettingsViewHolder,
            showAllAction: (()->Boolean)?) {

        val activity = this
        configureRightButton(
                viewHolder,
                placeOfServiceCodeSelected,
                activity.censusSettingsManager,
                activity.censusFilterOptions,
                activity.showAllText,
                showAllAction,
                { censusSettingsViewHolder, animate -> activity.showCensusSettingsList(censusSettingsViewHolder, animate) }
        )
    }
    /**
     * True while the code itself refreshes the views from stored preferences; onSettingChanged and
     * the biometrics listener check it so those refreshes are not treated as user edits.
     */
    private var loadingNonUserChanges = false
    /**
     * Active practice groups keyed by contact messaging id; filled on the database thread in
     * initializePatientChatRouterUI and read after patientPracticeChatRouterLock is unlocked.
     */
    private var activeGroupMap: Map<Long, List<Group>>? = HashMap()
    /**
     * Patient practice contacts with at least one active group, added on the database thread; only
     * read after the lock is released.
     */
    private val practicesWithActiveChatRouters: MutableList<Contact> = ArrayList()
    /**
     * Released once the chat router lists are ready (or right away for non-patients);
     * onContactDoctorsOfficeClicked waits on it before it reads the lists.
     */
    private val patientPracticeChatRouterLock: OneShotLock = OneShotLock()
    private var notificationPlayer: NotificationSoundPlayer? = null
    /**
     * Null before onCreate and after onDestroy, so methods that may run late (callbacks,
     * receivers, listeners) reach it only through safe calls.
     */
    private var viewBinding: ActivitySettingsBinding? = null

    /**
     * Picks the Bluetooth row state. If permission is granted, the row is hidden. If it was asked
     * before (saved flag true) and the system no longer offers a rationale, the title points to
     * app settings, because a new request would not show a prompt. Otherwise the title asks the
     * user to grant access.
     */
    private fun checkBluetoothPermission() {
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // If access was denied earlier and the user selected "Don't ask again", direct them to the app settings
            if (PMDUtils.getActivityState(
                        this,
                        "pMD_sharedpref_bluetooth_permission_asked",
                        false) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.BLUETOOTH_CONNECT)) {
                viewBinding?.activitySettingsBluetoothpermission?.titleText =
                        resources.getString(R.string.Settings_BluetoothPermission_AppSettings)
            } else {
                viewBinding?.activitySettingsBluetoothpermission?.titleText =
                        resources.getString(R.string.Settings_BluetoothPermission_GrantAccess)
            }
        } else {
            // If access has already been granted then hide the BLE option
            viewBinding?.activitySettingsBluetoothpermissionContainer?.visibility = View.GONE
        }
    }

    /**
     * Hands the request to PMDUtils with this activity's Bluetooth request code, so the result
     * comes back to onRequestPermissionsResult under PERMISSION_BLUETOOTH_CONNECT.
     */
    private fun onBluetoothAllowPermissionClicked(view: View) {
        PMDUtils.checkAndPromptForBluetoothPermission(this,
                RequestCodes.PERMISSION_BLUETOOTH_CONNECT,
                true,
                true)
    }

    /**
     * Wires the census toolbar. Up goes through onBackPressed, so it follows the same picker,
     * drill-down and exit rules as the system back button.
     */
    private fun configureToolbarButtons(censusSettingsViewHolder: CensusSettingsViewHolder) {
        val activity = this
        censusSettingsViewHolder.censusSettingsToolbar.upButtonClickListener = {
            activity.onBackPressed()
        }

        // Does nothing when no show-all action is stored. Otherwise it runs the action, ignores
        // its Boolean result, and returns to the settings list with the app settings and census
        // banner visible again.
        censusSettingsViewHolder.censusSettingsToolbar.rightButtonClickListener = {
            activity.showAllAction?.let { it ->
                it()
                activity.showCensusSettingsList(censusSettingsViewHolder, true)
                activity.showAppSettingsImmediate()
                activity.viewBinding?.activitySettingsCensusSettingsBanner?.visibility = View.VISIBLE
            }
        }
    }

    private fun configureClearAllFilters(censusSettingsViewHolder: CensusSettingsViewHolder) {
        censusSettingsViewHolder.configureClearAllFiltersTextView(censusSettingsManager)
    }

    /**
     * The census card is shown only when PMDUtils reports multi-census. The last callback, run
     * when a picker opens, hides the app settings at once and hides the census banner.
     */
    private fun configureCensusSetting(censusSettingsViewHolder: CensusSettingsViewHolder) {
        ViewUtils.setVisibleOrGone(
                censusSettingsViewHolder.censusSettingsCensusCard,
                PMDUtils.isMultiCensus(this))

        val activity = this
        censusSettingsViewHolder.setCensusSettingClickListener(
                censusFilterSelectionLoader,
                censusFilterOptions,
                censusSettingsManager,
                customFieldsAdapter,
                censusSortOrder,
                userProfile,
                { censusSettingsViewHolder, animate -> activity.showCensusSettingsList(censusSettingsViewHolder, true) },
                { censusSettingsViewHolder, adapter, titleResId, animate -> activity.showCensusSettingsPickerList(censusSettingsViewHolder, adapter, titleResId, animate) },
                { activity.hideAppSettingsImmediate(); activity.viewBinding?.activitySettingsCensusSettingsBanner?.visibility = View.GONE}
        )
    }

    /**
     * Location picks always use the locations title, whatever title the holder passes. Choosing a
     * place of service stores its code (read later by back handling and the right button) and sets
     * the right button up without a show-all action. The last callback restores the right button
     * with the stored showAllAction.
     */
    private fun configureCensusSettingLocations(censusSettingsViewHolder: CensusSettingsViewHolder) {

        val activity = this
        censusSettingsViewHolder.setCensusSettingLocationsClickListener(
                censusFilterSelectionLoader,
                censusFilterOptions,
                censusSettingsManager,
                { censusSettingsViewHolder, adapter, titleResId, useAnimation, showAllAction -> activity.showCensusSettingsPickerList(censusSettingsViewHolder, adapter, R.string.preference_locations, useAnimation, showAllAction) },
                { activity.hideAppSettingsImmediate(); activity.viewBinding?.activitySettingsCensusSettingsBanner?.visibility = View.GONE },
                {
                    posCode ->
                    placeOfServiceCodeSelected = posCode
                    handlePosClicked(censusSettingsViewHolder, posCode, { activity.configureRightButton(censusSettingsViewHolder, null) })
                },
                { activity.configureRightButton(censusSettingsViewHolder, activity.showAllAction)}
        )
    }

    /**
     * Same wiring as locations, but for providers: the picker title is forced to the providers
     * string, and the user profile is passed so the holder can use it.
     */
    private fun configureCensusSettingProviders(censusSettingsViewHolder: CensusSettingsViewHolder) {

        val activity = this
        censusSettingsViewHolder.setCensusSettingProvidersClickListener(
                censusFilterSelectionLoader,
                censusFilterOptions,
                censusSettingsManager,
                userProfile,
                { censusSettingsViewHolder, adapter, titleResId, animate, showAllAction -> activity.showCensusSettingsPickerList(censusSettingsViewHolder, adapter, R.string.preference_providers, animate, showAllAction) },
                { activity.hideAppSettingsImmediate(); activity.viewBinding?.activitySettingsCensusSettingsBanner?.visibility = View.GONE}
        )
    }

    /**
     * Custom field pickers use the title string the holder supplies; the question argument is not
     * forwarded.
     */
    private fun configureCensusSettingCustomFields(censusSettingsViewHolder: CensusSettingsViewHolder) {

        val activity = this
        censusSettingsViewHolder.setCensusSettingCustomFieldsClickListener(
                customFieldsAdapter,
                censusSettingsManager,
                { censusSettingsViewHolder, adapter, titleStr, useAnimation, question, showAllAction -> activity.showCensusSettingsPickerList(censusSettingsViewHolder, adapter, titleStr, useAnimation, showAllAction) },
                { activity.hideAppSettingsImmediate(); activity.viewBinding?.activitySettingsCensusSettingsBanner?.visibility = View.GONE}
        )
    }

    /**
     * Passes SORT_DEFAULT_ID to the sort picker along with the loader, custom field adapter and
     * profile. Returning from the sort picker always animates back to the list.
     */
    private fun configureCensusSettingSort(censusSettingsViewHolder: CensusSettingsViewHolder) {

        val activity = this
        censusSettingsViewHolder.setCensusSettingCensusSortClickListener(
                censusFilterSelectionLoader,
                customFieldsAdapter,
                censusFilterOptions,
                censusSettingsManager,
                userProfile,
                SORT_DEFAULT_ID,
                { censusSettingsViewHolder, animate -> activity.showCensusSettingsList(censusSettingsViewHolder, true) },
                { censusSettingsViewHolder, adapter, titleResId, animate -> activity.showCensusSettingsPickerList(censusSettingsViewHolder, adapter, titleResId, animate) },
                { activity.hideAppSettingsImmediate(); activity.viewBinding?.activitySettingsCensusSettingsBanner?.visibility = View.GONE}
        )
    }

    /**
     * Builds the census section: it shows the banners and flipper, and records the flipper child
     * indexes of the settings list and picker container so the holder can switch between them. It
     * then starts the prefetch, which writes the loaded profile back into userProfile. After that
     * it binds the custom field adapter, refreshes the list on every filter change, and wires each
     * row's listener.
     */
    private fun configureCensusSettingsWhenPresent(censusSettingsViewFlipper: ViewFlipper, viewBinding: ActivitySettingsBinding) {
        viewBinding.activitySettingsCensusSettingsBanner.visibility = View.VISIBLE
        viewBinding.activitySettingsAppSettingsBanner.visibility = View.VISIBLE
        censusSettingsViewFlipper.visibility = View.VISIBLE
        val holder = CensusSettingsViewHolder(
                viewBinding.activitySettingsToolbar,
                viewBinding.activitySettingsSearchContainer,
                viewBinding.activitySettingsSearchEditText,
                viewBinding.activitySettingsSearchClearButton,
                viewBinding.activitySettingsScrollView,
                censusSettingsViewFlipper,
                censusSettingsViewFlipper.indexOfChild(viewBinding.activitySettingsCensusSectionSettingsList),
                censusSettingsViewFlipper.indexOfChild(viewBinding.activitySettingsCensusSectionPickerContainer),
                viewBinding.activitySettingsCensusSectionCensus,
                viewBinding.activitySettingsCensusSectionProviders,
                viewBinding.activitySettingsCensusSectionLocations,
                viewBinding.activitySettingsCensusSectionCustomFieldsCard,
                viewBinding.activitySettingsCensusSectionCensusSort,
                viewBinding.activitySettingsCensusSectionPickerList,
                viewBinding.activitySettingsCensusSectionCustomFields,
                viewBinding.activitySettingsCensusSectionCensusCard,
                null,
                viewBinding.activitySettingsCensusSectionClearAllFilters,
                viewBinding.root
        )
        // Stored before prefetch and listener setup, because onBackPressed and the callbacks below
        // reach the holder through this field.
        censusSettingsViewHolder = holder

        val activity = this
        holder.startCensusSettingsPrefetch(
                userProfile,
                { it -> activity.userProfile = it},
                activity.censusFilterSelectionLoader,
                activity.customFieldsAdapter,
                activity.censusFilterOptions,
                activity.censusSettingsManager,
                activity)

        // Connects customFieldsAdapter to the holder's custom fields list view so changes to the
        // adapter appear in that view.
        UniversalConverterFactory.create(customFieldsAdapter, holder.censusSettingsCustomFields)

        // Each emission of the manager's filters rebuilds the census list from the current loader,
        // options, sort order and profile; the subscription is handed to addCreationSubscription.
        this.addCreationSubscription(this.censusSettingsManager.filtersObservable.subscribe {
            updateCensusSettingsList(
                    activity,
                    holder,
                    activity.censusFilterSelectionLoader,
                    activity.customFieldsAdapter,
                    activity.censusFilterOptions,
                    activity.censusSortOrder,
                    activity.userProfile,
                    activity.censusSettingsManager)
        })

        this.configureToolbarButtons(holder)
        this.configureCensusSetting(holder)
        this.configureClearAllFilters(holder)
        this.configureCensusSettingLocations(holder)
        this.configureCensusSettingProviders(holder)
        this.configureCensusSettingCustomFields(holder)
        this.configureCensusSettingSort(holder)

    }

    /**
     * Order matters here: the binding is inflated and stored first, showAllText is read before any
     * census setup can need it, and the census section is built or collapsed before the listeners
     * are attached.
     */
    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)

        val binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewBinding = binding

        this.showAllText = this.getString(R.string.preference_button_show_all)

        // Reads from the launching intent whether the census section should appear; newIntent in
        // the companion sets that flag.
        val intentHelper = SettingsActivityIntentHelper(this.intent)
        val activitySettingsCensusSectionSortFilterFlipper: ViewFlipper = binding.activitySettingsCensusSectionSortFilterFlipper

        if (intentHelper.censusSettingsPresent) {
            this.configureCensusSettingsWhenPresent(activitySettingsCensusSectionSortFilterFlipper, binding)
        } else {
            // Without census settings, both banners and the census container are hidden, and the
            // app settings container gets top and bottom padding from dimension resources in place
            // of that space.
            binding.activitySettingsCensusSettingsBanner.visibility = View.GONE
            binding.activitySettingsAppSettingsBanner.visibility = View.GONE
            binding.activitySettingsCensusSettingsContainer.visibility = View.GONE
            binding.activitySettingsAppSettingsContainer.setPadding(
                    0,
                    this.activity.resources.getDimension(R.dimen.Settings_TopMargin).toInt(),
                    0,
                    this.activity.resources.getDimension(R.dimen.Settings_BottomMargin).toInt())
        }

        PMDUtils.registerReceiver(
                this,
                this.advancedPatientSearchEnabledReceiver,
                PatientAdvancedSearchUtils.getPatientAdvancedSearchEnabledIntentFilter())

        val activity = this

        // The telehealth banner is set up once here with the current user's onboarding properties,
        // and onResume refreshes it.
        val onboardingProps = TelehealthOnboardingProperties.getForCurrentUser(activity)
        binding.activitySettingsTelehealthPermissionsBanner.setup(onboardingProps)

        // The first fill of the views triggers the switch listeners attached later only if they
        // were already set; the guard keeps this first refresh from syncing preferences up.
        this.loadingNonUserChanges = true
        this.updateSelectionDisplays()
        this.loadingNonUserChanges = false

        binding.activitySettingsToolbar.upButtonClickListener = { activity.onBackPressed() }
        binding.activitySettingsPatientFAQ.setOnClickListener { activity.showWebUrl(R.string.Url_PatientFAQ, true) }
        binding.activitySettingsTextTones.setOnClickListener(::onTextTonesClicked)

        checkBluetoothPermission()
        binding.activitySettingsBluetoothpermission.setOnClickListener(::onBluetoothAllowPermissionClicked)

        binding.activitySettingsManageAppStorage.setOnClickListener {
            ManageAppStorageScreen.newIntent(activity.activity).startActivity(activity)
        }
        binding.activitySettingsRemindersSMS.setOnClickListener(::onSmsRemindersClicked)
        binding.activitySettingsRemindersVoice.setOnClickListener(::onVoiceRemindersClicked)
        binding.activitySettingsRemindersEmail.setOnClickListener(::onEmailRemindersClicked)

        // Saves the away state, then redisplays so the away message field appears or hides to
        // match, then syncs.
        binding.activitySettingsAwaySwitch.setOnCheckedChangeListener { _, isOn ->
            settingsAccessor.isAway = isOn
            updateSelectionDisplays()
            activity.onSettingChanged()
        }

        // Only turning the switch on does something: it opens the enable dialog, and a negative
        // dismiss turns the switch back off. Turning it off neither changes nor saves anything.
        binding.activitySettingsAdvancedSearchSwitch.setOnCheckedChangeListener { compoundButton, value ->
            if (value) {
                EnableAdvancedSearchDialog()
                        .setBackToButtonText(resources.getString(R.string.EnablingAdvancedSearch_Done_BackButton_BackToSettings))
                        .setRemindAfterDismiss(false)
                        .setNegativeDismissListener { _, _ ->
                            binding.activitySettingsAdvancedSearchSwitch.isChecked = false
                        }
                        .show(activity.supportFragmentManager, "enableAdvancedSearchDialog")
            }
        }

        binding.activitySettingsBiometrics.setOnCheckedChangeListener { compoundButton, value ->
            when {
                loadingNonUserChanges -> { return@setOnCheckedChangeListener }
                (value) -> {
                    settingsAccessor.useBiometrics = true
                    activity.onSettingChanged()
                }
                settingsAccessor.hasAutoGeneratedPassword || PMDUtils.isFreeSecureMessagingProductLine(activity) -> {
                    // Setting the switch back to checked fires this listener again with value
                    // true, which stores useBiometrics = true and syncs, so the stored state stays
                    // on.
                    binding.activitySettingsBiometrics.isChecked = true
                    // Biometrics can't be turned off with an auto-generated password or on the free secure messaging product line
                    val dialog = AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.Settings_Security_BiometricDisableDisallow_Title))
                            .setMessage(R.string.Settings_Security_BiometricDisableDisallow_Message)
                            .setPositiveButton(android.R.string.ok, null)
                    dialog.show()
                }
                else -> {
                    settingsAccessor.useBiometrics = false
                    activity.onSettingChanged()
                }
            }
        }

        // The notification content and calling switches save straight to the accessor; during
        // programmatic refreshes the write still happens, but onSettingChanged skips the sync.
        binding.activitySettingsNotificationContent.setOnCheckedChangeListener { _, isOn ->
            settingsAccessor.showMessageNotificationContent = isOn
            activity.onSettingChanged()
        }

        binding.activitySettingsCalling.setOnCheckedChangeListener { _, isOn ->
            settingsAccessor.callingEnabled = isOn
            activity.onSettingChanged()
        }

        binding.activitySettingsFindContacts.setOnClickListener {
            ScanContactsScreen.newIntent(activity.activity, false).startActivity(activity)
        }

        initializePatientChatRouterUI(binding)

        binding.activitySettingsContactPMD.setOnClickListener(::onContactPmdClicked)

        binding.activitySettingsPrivacyPolicy.setOnClickListener {
            activity.showWebUrl(R.string.Url_PrivacyPolicy, true)
        }

        binding.activitySettingsTermsOfUse.setOnClickListener {
            activity.showWebUrl(R.string.Url_TermsOfUse, true)
        }

        binding.activitySettingsPmdBeta.setOnClickListener {
            activity.showWebUrl(R.string.Url_PmdBeta, false)
        }

        binding.activitySettingsSignOut.setOnClickListener(::onSignoutClicked)

        // A long press on the version text shares the log files, and only when file logging is
        // enabled.
        if (FileLogger.enabled()) {
            binding.activitySettingsVersionNumber.setOnLongClickListener {
                FileLogger.shareLogs(it.context)
            }
        }

        // Each optional security row is hidden when it is unsupported or disabled by preferences.
        // The Boolean records that it is hidden, so the check below can tell when the whole
        // section would be empty.
        val disableBiometrics = if (!Singletons.getBiometricsManager().supportsBiometrics()) {
            binding.activitySettingsBiometrics.visibility = View.GONE
            true
        } else {
            false
        }

        val disableNotificationContent = if (settingsAccessor.disableMessageNotificationContentPreference) {
            binding.activitySettingsNotificationContent.visibility = View.GONE
            true
        } else {
            false
        }

        val disableCalling = if (settingsAccessor.disableCallingEnabledPreference) {
            binding.activitySettingsCalling.visibility = View.GONE
            true
        } else {
            false
        }

        // The security section is hidden only when all three rows are hidden; one visible row
        // keeps it.
        if (disableBiometrics && disableNotificationContent && disableCalling) {
            binding.activitySettingsSecurity.visibility = View.GONE
        }

        val sharedPreferences = UserPreferencesManager.getBackingSharedPreferences(this)

        // preferencesChangedListener is a field, which keeps a strong reference, since
        // SharedPreferences does not keep its listeners alive; it is unregistered in onDestroy.
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferencesChangedListener)

        binding.activitySettingsVersionNumber.text = "v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

        // When the soft keyboard is not visible, the away message loses focus and its text is
        // saved, so closing the keyboard commits an edit without another action.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            if (!imeVisible) {
                binding.activitySettingsAwayMessage.clearFocus()
                checkSaveAwayMessageText()
            }
            return@setOnApplyWindowInsetsListener insets
        }

        // Asks for an insets dispatch right away so the listener above runs once with the starting
        // keyboard state.
        ViewCompat.requestApplyInsets(binding.root)

        // If the search indexes already exist, the whole advanced search row is hidden; the
        // broadcast receiver handles the case where they are created while the screen is open.
        this.performActionIfPatientAdvancedSearchIndexesExist(action = {
            binding.activitySettingsAdvancedSearchContainer.visibility = View.GONE
        })

    }

    /**
     * Turns the title resource into a string using the holder's context, then uses the String
     * overload.
     */
    private fun showCensusSettingsPickerList(
            censusSettingsViewHolder: CensusSettingsViewHolder,
            adapter: UniversalAdapter<*, out ViewHolder>,
            titleResId: Int,
            useAnimation: Boolean,
            showAllAction: (()->Boolean)? = null) {
        val titleStr = censusSettingsViewHolder.context.getString(titleResId)
        this.showCensusSettingsPickerList(censusSettingsViewHolder, adapter, titleStr, useAnimation, showAllAction )
    }

    /**
     * Stores the show-all action first, so the toolbar right button and later back handling use
     * this picker's action. After configuring the right button, it calls the six-argument census
     * package function, which is told whether the picker has no show-all action.
     */
    private fun showCensusSettingsPickerList(
            censusSettingsViewHolder: CensusSettingsViewHolder,
            adapter: UniversalAdapter<*, out ViewHolder>,
            titleStr: String,
            useAnimation: Boolean,
            showAllAction: (()->Boolean)?) {

        this.showAllAction = showAllAction
        configureRightButton(censusSettingsViewHolder, showAllAction)
        showCensusSettingsPickerList(censusSettingsViewHolder, adapter, titleStr, useAnimation, this.showAllText, showAllAction==null)
    }

    /**
     * Restores the settings list view: the settings title, no right button, hidden search, and the
     * scroll position saved in the holder. It then slides the app settings back in and flips the
     * census flipper to the list, animated or at once.
     */
    private fun showCensusSettingsList(
            censusSettingsViewHolder: CensusSettingsViewHolder,
            animate: Boolean) {
        censusSettingsViewHolder.censusSettingsToolbar.titleText = this.getString(R.string.app_label_settings)
        censusSettingsViewHolder.censusSettingsToolbar.hideRightButton()
        censusSettingsViewHolder.searchContainer.visibility = View.GONE

        censusSettingsViewHolder.scrollView.scrollY = censusSettingsViewHolder.previousYScrollPosition

        viewBinding?.activitySettingsCensusSettingsBanner?.visibility = View.VISIBLE

        this.animateToAppSettings()

        if (animate) {
            censusSettingsViewHolder.animateToSettingsList()
        } else {
            censusSettingsViewHolder.showSettingsListImmediate()
        }
    }

    /**
     * Runs the index query on a new single-thread executor and posts the result to the main
     * looper. action therefore runs on the main thread, and only when the indexes exist; otherwise
     * nothing runs.
     */
    private fun performActionIfPatientAdvancedSearchIndexesExist(action: ()->Unit) {
        val backgroundExecutor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        backgroundExecutor.execute {
            val patientSearchEnabled = DatabaseHelper.get().patients.doInactivePatientSearchIndexesExist(this)
            handler.post {
                if (patientSearchEnabled) {
                    action()
                }
            }
        }
    }

    /**
     * Uses the left-side slide animations, then shows child 0 of the app settings flipper.
     */
    private fun animateToAppSettings() {
        this.setAppSettingsSectionFlipperAnimations(true)
        this.showAppSettings()
    }
    /**
     * Clears the animations first so child 0 appears without sliding.
     */
    private fun showAppSettingsImmediate() {
        this.removeAppSettingsSectionFlipperAnimations()
        this.showAppSettings()
    }

    /**
     * Child 0 of the app settings flipper holds the visible app settings; hideAppSettings switches
     * to child 1.
     */
    private fun showAppSettings() {
        viewBinding?.activitySettingsAppSettingsViewFlipper?.let {
            it.displayedChild = 0
        }
    }

    private fun hideAppSettingsImmediate() {
        this.removeAppSettingsSectionFlipperAnimations()
        this.hideAppSettings()
    }

    private fun hideAppSettings() {
        viewBinding?.activitySettingsAppSettingsViewFlipper?.let {
            it.displayedChild = 1
        }
    }

    /**
     * true gives slide in from left and out to right; false gives the opposite pair.
     */
    private fun setAppSettingsSectionFlipperAnimations(toLeft: Boolean) {
        if (toLeft) {
            viewBinding?.activitySettingsAppSettingsViewFlipper?.let {
                it.setInAnimation(this, R.anim.slide_in_from_left)
            }
            viewBinding?.activitySettingsAppSettingsViewFlipper?.let {
                it.setOutAnimation(this, R.anim.slide_out_to_right)
            }
        } else {
            viewBinding?.activitySettingsAppSettingsViewFlipper?.let {
                it.setInAnimation(this, R.anim.slide_in_from_right)
            }
            viewBinding?.activitySettingsAppSettingsViewFlipper?.let {
                it.setOutAnimation(this, R.anim.slide_out_to_left)
            }
        }

    }

    /**
     * Null in and out animations make the next displayedChild change switch instantly.
     */
    private fun removeAppSettingsSectionFlipperAnimations() {
        viewBinding?.activitySettingsAppSettingsViewFlipper?.let {
            it.setInAnimation(null)
        }
        viewBinding?.activitySettingsAppSettingsViewFlipper?.let {
            it.setOutAnimation(null)
        }
    }

    /**
     * Inside a census picker, back first leaves a place of service drill-down (clearing its code
     * and restoring the right button with the stored show-all action). Otherwise it rebuilds the
     * list and returns to it. Only when the settings list is already shown, or there is no census
     * section, does back leave the activity.
     */
    override fun onBackPressed() {
        this.censusSettingsViewHolder?.let {
            if (!it.isShowingSettingsList()) {
                if (this.placeOfServiceCodeSelected.isNotEmpty()) {
                    this.placeOfServiceCodeSelected = ""
                    handleOnBackPressed(it) { this.configureRightButton(it, this.showAllAction) }
                } else {
                    val activity = this
                    updateCensusSettingsList(
                            activity,
                            it,
                            activity.censusFilterSelectionLoader,
                            activity.customFieldsAdapter,
                            activity.censusFilterOptions,
                            activity.censusSortOrder,
                            activity.userProfile,
                            activity.censusSettingsManager)
                    showCensusSettingsList(it, true)
                    this.animateToAppSettings()
                    this.viewBinding?.activitySettingsCensusSettingsBanner?.visibility = View.VISIBLE
                }
            } else {
                super.onBackPressed()
            }
        } ?: run {
            super.onBackPressed()
        }
    }

    /**
     * Runs on each return to the screen, so settings or permissions changed elsewhere show up
     * here.
     */
    override fun onResume() {
        super.onResume()

        viewBinding!!.activitySettingsTelehealthPermissionsBanner.refresh()

        val isPatient = RoleUtils.isPatient(this)

        // Patients see the FAQ row and non-patients see Find Contacts. The away row shows for
        // non-patients, and for patients only while away is on; for example, a patient with away
        // off does not see it.
        ViewUtils.setVisibleOrGone(viewBinding!!.activitySettingsPatientFAQ, isPatient)

        ViewUtils.setVisibleOrGone(viewBinding!!.activitySettingsFindContacts, !isPatient)
        ViewUtils.setVisibleOrGone(viewBinding!!.activitySettingsAwayContainer, !isPatient || settingsAccessor.isAway)

        this.updateSelectionDisplays()
        // Checked again because the Bluetooth permission may have changed in system settings while
        // this screen was in the background.
        checkBluetoothPermission()
    }

    override fun onPause() {
        super.onPause()
        checkSaveAwayMessageText()
    }

    /**
     * Clears the binding, then releases the preview player and unregisters both listeners
     * registered in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewBinding = null

        this.notificationPlayer?.release()
        this.notificationPlayer = null

        UserPreferencesManager.getBackingSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferencesChangedListener)
        ComponentUtils.safeUnregister(this, advancedPatientSearchEnabledReceiver)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result array (for example a cancelled request) is ignored; otherwise only the
        // first result is used for each request code.
        if (grantResults.isNotEmpty()) {
            when (requestCode) {
                RequestCodes.PERMISSION_WRITE_EXTERNAL_STORAGE ->
                    when (grantResults[0]) {
                        // Storage granted: copy the sounds, then open the channel settings.
                        // Denied: open the channel settings without copying.
                        PackageManager.PERMISSION_GRANTED -> this.onNotificationExternalStoragePermissionsGranted()
                        else -> this.openMessageNotificationSettings()
                    }
                // The asked flag saved here is what checkBluetoothPermission later combines with
                // the rationale check.
                RequestCodes.PERMISSION_BLUETOOTH_CONNECT -> {
                    // Indicate that access has been requested at least once.
                    PMDUtils.saveActivityState(
                        this,
                        "pMD_sharedpref_bluetooth_permission_asked",
                        true)
                    when (grantResults[0]) {
                        // After a denial, a false rationale means the system will not prompt
                        // again, so the row title switches to the app settings text; when a
                        // rationale is still offered, nothing changes.
                        PackageManager.PERMISSION_DENIED -> when {
                            !ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                Manifest.permission.BLUETOOTH_CONNECT) ->
                                    viewBinding?.activitySettingsBluetoothpermission?.titleText =
                                        resources.getString(R.string.Settings_BluetoothPermission_AppSettings)
                            // No action required otherwise.
                        }
                    }
                }
                else -> return
            }
        }
    }

    /**
     * Patients: a database task loads the sorted practice contacts and active group map, and keeps
     * contacts whose messaging id maps to a non-empty group list. It unlocks the lock and then
     * shows the button. For example, a contact with messaging id "42" is kept only if map[42L] has
     * a group. Non-patients unlock at once so nothing waits forever.
     */
    private fun initializePatientChatRouterUI(viewBinding: ActivitySettingsBinding) {
        val activity = this
        val isPatient = RoleUtils.isPatient(this)

        //We hide it by default, unless certain conditions are met
        ViewUtils.setVisibleOrGone(viewBinding.activitySettingsContactDoctorsOffice, false)
        if (isPatient) {
            Threading.runDatabaseWork {
                val listOfContacts = DatabaseHelper.get()
                        .contacts
                        .getPracticeContactsListSorted(activity.applicationContext)
                activity.activeGroupMap = DatabaseHelper.get().groups.getActiveContactPracticeGroups(
                        activity.applicationContext)
                if (listOfContacts != null) {
                    for (contact in listOfContacts) {
                        val activeGroupMap = activity.activeGroupMap
                        if (activeGroupMap != null) {
                            val groupsForContact = activeGroupMap[contact.messagingId.toLong()]
                            if (groupsForContact != null && !groupsForContact.isEmpty()) {
                                practicesWithActiveChatRouters.add(contact)
                            }
                        }
                    }
                }

                //When finished with activeGroupMap and practicesWithActiveChatRouters (both members), then can unlock
                activity.patientPracticeChatRouterLock.unlock()
                Threading.runOnUiThread {
                    //We must decide on whether the Contact Doctor's Office's button should be shown or not
                    ViewUtils.setVisibleOrGone(viewBinding.activitySettingsContactDoctorsOffice,
                            isPatient)
                }

                //We prepare for the user's interaction on the button
                viewBinding.activitySettingsContactDoctorsOffice.setOnClickListener(::onContactDoctorsOfficeClicked)
            }
        } else {
            patientPracticeChatRouterLock.unlock()
        }
    }

    /**
     * embedded opens the URL in the in-app web view with a Close button; otherwise an ACTION_VIEW
     * intent hands it to whatever app handles the link.
     */
    private fun showWebUrl(urlResId: Int, embedded: Boolean) {
        if (embedded) {
            FullWebViewActivity.newIntent(this, urlResId)
                    .withButtonText(getString(R.string.Action_Close))
                    .startActivity(this)
        } else {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(urlResId)))

            startActivity(intent)
        }
    }

    /**
     * Shows a single-choice dialog and passes the chosen string, not its index, to the listener.
     * If currentSelection is not in choices, indexOf gives -1 and no item is checked. With
     * dismissOnClick the dialog closes on a pick and offers Cancel; otherwise it stays open with
     * an OK button.
     */
    private fun selectFromChoices(
            titleResId: Int,
            choices: List<String>,
            currentSelection: String?,
            dismissOnClick: Boolean,
            selectionListener: (String) -> Unit
    ) {
        val activity = this
        val alertBuilder = AlertDialog.Builder(activity)

        alertBuilder.setTitle(titleResId)
        alertBuilder.setSingleChoiceItems(
                choices.toTypedArray(),
                choices.indexOf(currentSelection)
        ) { dialog, item: Int ->
            selectionListener(choices[item])
            if (dismissOnClick) dialog.dismiss()
        }

        if (dismissOnClick) {
            alertBuilder.setNegativeButton(R.string.Action_Cancel, null)
        } else {
            alertBuilder.setPositiveButton(R.string.Action_OK, null)
        }

        alertBuilder.show()
    }

    /**
     * Copies every stored preference into the views. Callers that are not user actions raise
     * loadingNonUserChanges around it, because setting isChecked fires the switch listeners.
     */
    private fun updateSelectionDisplays() {
        viewBinding?.apply {
            setTextToneSelectionDisplay()

            // These values come from a set list of options
            activitySettingsRemindersSMS.setSubtext(settingsAccessor.smsReminders)
            activitySettingsRemindersVoice.setSubtext(settingsAccessor.voiceReminders)
            activitySettingsRemindersEmail.setSubtext(settingsAccessor.emailReminders)

            activitySettingsAwaySwitch.isChecked = settingsAccessor.isAway

            ViewUtils.setVisibleOrGone(activitySettingsAwayMessage, settingsAccessor.isAway)

            // Make sure we don't move the cursor to the beginning for no reason.
            val currentText = activitySettingsAwayMessage.text?.toString()
            val awayMessage = settingsAccessor.awayMessage
            // Replaces the away text only when it differs, so a refresh while the user types
            // leaves the cursor where it is.
            if (currentText == null || awayMessage != currentText) {
                activitySettingsAwayMessage.setText(awayMessage)
            }

            activitySettingsBiometrics.isChecked = settingsAccessor.useBiometrics
            activitySettingsNotificationContent.isChecked = settingsAccessor.showMessageNotificationContent
            activitySettingsCalling.isChecked = settingsAccessor.callingEnabled
        }
    }

    /**
     * On API levels with notification channels the tone is chosen in system settings, so the
     * subtext is only kept here below that level. A stored value missing from the options shows as
     * blank.
     */
    private fun setTextToneSelectionDisplay() {
        if (!USES_NEW_NOTIFICATION_APIS) {
            val toneDisplays = UserPreferencesManager.getTextToneOptionDisplays(this)
            val toneValues = UserPreferencesManager.getTextToneOptionValues(this)
            val toneIndex = toneValues.indexOf(settingsAccessor.notificationSound)
            viewBinding?.activitySettingsTextTones?.setSubtext(if (toneIndex >= 0) toneDisplays[toneIndex] else "")
        }
    }

    /**
     * API 26 and up: below API 33 without storage permission, ask for it, first with an
     * explanation dialog if the system wants one, whose No Thanks goes straight to channel
     * settings. Otherwise copy the sounds and open the channel settings. Below 26, pick a tone
     * in-app.
     */
    private fun onTextTonesClicked(view: View) {
        if (USES_NEW_NOTIFICATION_APIS) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                !PMDUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PMDAlertDialog.Builder(this)
                        .setTitle(resources.getString(R.string.Settings_TextTones_WriteExternalStorage_PermissionJustification_Title))
                        .setMessage(resources.getString(R.string.Settings_TextTones_WriteExternalStorage_PermissionJustification_Message))
                        .setNegativeButton(R.string.Action_NoThanks) { _, _ -> openMessageNotificationSettings() }
                        .setPositiveButton(R.string.Action_OK) { _, _ ->
                            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), RequestCodes.PERMISSION_WRITE_EXTERNAL_STORAGE)
                        }
                        .show()
                } else {
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), RequestCodes.PERMISSION_WRITE_EXTERNAL_STORAGE)
                }
            } else {
                createNotificationChannelAndCopySounds {
                    openMessageNotificationSettings()
                }
            }
        } else {
            val toneDisplays = UserPreferencesManager.getTextToneOptionDisplays(this)
            val toneValues = UserPreferencesManager.getTextToneOptionValues(this)
            val toneIndex = toneValues.indexOf(settingsAccessor.notificationSound)
            // A stored value not in the option list gives null, so the picker opens with nothing
            // checked.
            val currentDisplay = if (toneIndex >= 0) toneDisplays[toneIndex] else null

            val activity = this
            // dismissOnClick is false so the dialog stays open and the user can hear several tones
            // before pressing OK.
            selectFromChoices(
                R.string.Settings_Sounds_TextTones,
                toneDisplays,
                currentDisplay,
                false
            ) { display ->
                val chosenTone = toneDisplays.indexOf(display).let { index ->
                    if (index >= 0) toneValues[index] else null
                }
                // Each pick saves the tone, updates the row, syncs, and plays a preview. The
                // player is created on the first pick and reused after that, and onDestroy
                // releases it.
                chosenTone?.let {
                    activity.settingsAccessor.notificationSound = it
                    activity.viewBinding?.activitySettingsTextTones?.setSubtext(display)
                    activity.onSettingChanged()

                    (activity.notificationPlayer ?: NotificationSoundPlayer(activity)).also { newNotificationPlayer ->
                        activity.notificationPlayer = newNotificationPlayer
                    }.play(it)
                }
            }
        }
    }

    /**
     * The channel is created if missing before any sound is copied, and doneAction runs only after
     * the last copy finishes.
     */
    private fun createNotificationChannelAndCopySounds(doneAction: () -> Unit) {
        PMDNotificationManager.createNotificationChannelIfNull(this)
        saveNotificationSoundsToExternalStorage(NOTIFICATION_SOUNDS.toMutableList(), doneAction)
    }

    /**
     * Copies one sound at a time: it removes the head of the list and recurses from the save
     * callback. For the six NOTIFICATION_SOUNDS that means six saves in list order, then
     * doneAction. The caller passes a copy from toMutableList, so the companion array is not
     * changed.
     */
    private fun saveNotificationSoundsToExternalStorage(notificationSounds: MutableList<String>, doneAction: () -> Unit) {
        if (notificationSounds.size > 0) {
            val activity = this
            val notificationSound = notificationSounds.removeAt(0)
            PMDNotificationManager.saveNotificationSoundToExternalStorage(this, notificationSound) {
                activity.saveNotificationSoundsToExternalStorage(notificationSounds, doneAction)
            }
        } else {
            doneAction()
        }
    }


    private fun onNotificationExternalStoragePermissionsGranted() {
        createNotificationChannelAndCopySounds {
            openMessageNotificationSettings()
        }
    }

    /**
     * Opens the system notification settings screen for this app's channel with the fixed id
     * "pMDChannel".
     */
    private fun openMessageNotificationSettings() {
        val intent = Intent()

        intent.action = Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, this.activity.packageName)
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "pMDChannel")

        this.activity.startActivity(intent)
    }

    /**
     * The SMS, voice and email reminder pickers work the same way: options come from
     * UserPreferencesManager, the dialog closes on a pick, and the choice is saved, shown as
     * subtext and synced.
     */
    private fun onSmsRemindersClicked(view: View) {
        val options = UserPreferencesManager.getSmsReminderOptions(this)
        val activity = this

        selectFromChoices(
                R.string.Settings_UnreadMessageReminders_SMS,
                options,
                settingsAccessor.smsReminders,
                true
        ) {
            activity.settingsAccessor.smsReminders = it
            activity.viewBinding?.activitySettingsRemindersSMS?.setSubtext(it)
            activity.onSettingChanged()
        }
    }

    private fun onVoiceRemindersClicked(view: View) {
        val options = UserPreferencesManager.getVoiceReminderOptions(this)
        val activity = this

        selectFromChoices(
                R.string.Settings_UnreadMessageReminders_Voice,
                options,
                settingsAccessor.voiceReminders,
                true
        ) {
            activity.settingsAccessor.voiceReminders = it
            activity.viewBinding?.activitySettingsRemindersVoice?.setSubtext(it)
            activity.onSettingChanged()
        }
    }

    private fun onEmailRemindersClicked(view: View) {
        val options = UserPreferencesManager.getEmailReminderOptions(this)
        val activity = this

        selectFromChoices(
                R.string.Settings_UnreadMessageReminders_Email,
                options,
                settingsAccessor.emailReminders,
                true
        ) {
            activity.settingsAccessor.emailReminders = it
            activity.viewBinding?.activitySettingsRemindersEmail?.setSubtext(it)
            activity.onSettingChanged()
        }
    }

    /**
     * Saves the away message only when it differs from the stored one, so repeated keyboard hides
     * or pauses do not sync the same value again.
     */
    private fun checkSaveAwayMessageText() {
        viewBinding?.apply {
            val currentValue = activitySettingsAwayMessage.text?.toString()
            if (currentValue != null && currentValue != settingsAccessor.awayMessage) {
                settingsAccessor.awayMessage = currentValue
                onSettingChanged()
            }
        }
    }

    private fun onContactDoctorsOfficeClicked(view: View) {
        if (PMDUtils.isNetworkConnected(this)) {
            // Waits until the chat router load has unlocked the lock, so the list and map read
            // below are complete.
            patientPracticeChatRouterLock.waitUntilUnlocked()
            // No practice with an active chat router gives an information dialog. Otherwise
            // PMDUtils decides, from the list and group map, whom the message goes to.
            if (practicesWithActiveChatRouters.isEmpty()) {
                val builder = AlertDialog.Builder(activity)
                builder.setCancelable(true)
                builder.setTitle(R.string.no_routers_for_practice_dialog_title)
                builder.setMessage(R.string.no_routers_for_practice_dialog_body)
                builder.setPositiveButton(R.string.Action_Done) { dialog, which -> dialog.cancel() }
                builder.show()
            } else {
                //One or more practices have active chat routers
                PMDUtils.sendMessageToPmdOrPracticeBasedOnNumberOfActiveChatRouters(
                        practicesWithActiveChatRouters,
                        activeGroupMap,
                        this,
                        null,
                        false)
            }
        } else {
            SupportAndContactPracticeMessageScreen.showSupportRequestConnectionFailureDialog(
                    this,
                    getString(R.string.pmd_support_on_no_internet_error_title),
                    false)
        }
    }

    /**
     * Patients go straight to messaging; staff get a dialog to message, call or cancel.
     */
    private fun onContactPmdClicked(view: View) {
        if (RoleUtils.isPatient(this)) {
            PMDUtils.sendMessageToPmdOrPractice(activity, 1)
        } else {
            // Staff need to be able to decide whether to text, call or cancel
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(true)
            builder.setTitle(R.string.Settings_ContactPmd)
            val activity = this
            builder.setNegativeButton(R.string.contact_message_pmd) { _, _ -> PMDUtils.sendMessageToPmdOrPractice(activity, 1) }
            builder.setNeutralButton(R.string.Action_Cancel) { dialog, _ -> dialog.cancel() }
            builder.setPositiveButton(R.string.contact_call_pmd) { _, _ -> PMDUtils.callSupport(activity) }
            builder.show()
        }
    }

    private fun onSignoutClicked(view: View) {
        val dialog = AlertDialog.Builder(this)
        dialog.setCancelable(true)
        dialog.setTitle(R.string.Settings_Signout)
        dialog.setMessage(R.string.Settings_Signout_PromptMessage)
        val activity = this
        // Confirming sign-out marks the login info as needing login on a background thread; Cancel
        // does nothing.
        dialog.setPositiveButton(R.string.Action_OK) { _, _ ->
            Threading.runBackgroundWork { DatabaseHelper.get().loginInfo.setNeedsToLogin(true, activity, false, true) }
        }
        dialog.setNegativeButton(R.string.Action_Cancel, null)
        dialog.show()
    }

    /**
     * Only user edits are synced up; programmatic refreshes, flagged by loadingNonUserChanges, are
     * skipped.
     */
    private fun onSettingChanged() {
        if (!loadingNonUserChanges) {
            UserPreferencesManager.syncPreferenceUp(this)
        }
    }

    override fun handleDownloadedChangesToDatatype(dataTypes: MutableList<Int>, wasSuccessful: Boolean) {

    }

    /**
     * Any preference key change, from any thread, redisplays all settings on the UI thread with
     * the guard raised, so the listeners that fire do not sync the values back up.
     */
    private val preferencesChangedListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        Threading.runOnUiThread {
            loadingNonUserChanges = true
            updateSelectionDisplays()
            loadingNonUserChanges = false
        }
    }

    /**
     * Distinct codes let onRequestPermissionsResult tell the storage result from the Bluetooth
     * result.
     */
    private object RequestCodes {
        const val PERMISSION_WRITE_EXTERNAL_STORAGE = 901
        const val PERMISSION_BLUETOOTH_CONNECT = 902
    }

    companion object {

        /**
         * Builds the launch intent helper; censusSettingsPresent decides in onCreate whether the
         * census section is built.
         */
        @JvmStatic
        fun newIntent(context: Context, censusSettingsPresent: Boolean): SettingsActivityIntentHelper {
            return SettingsActivityIntentHelper(context).withCensusSettingsPresent(censusSettingsPresent)
        }

        /**
         * Raw resource names, copied to external storage in this order before the channel settings
         * open.
         */
        private val NOTIFICATION_SOUNDS = arrayOf(
            "pmd_alarm",
            "pmd_bell_tower",
            "pmd_goat",
            "pmd_harp",
            "pmd_robot",
            "pmd_xylophone")

        const val SORT_DEFAULT_ID = -1L

        /**
         * True from API 26 (O), where tones are set per notification channel in system settings
         * rather than in the in-app picker.
         */
        private val USES_NEW_NOTIFICATION_APIS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }
}
