/*
 * Keeps user-level settings in the app's default SharedPreferences. Values from sync-down arrive
 * as JSON and are written there. User-editable values are read back, packed into JSON and queued
 * as a local change for upload. Reminder timings carry a suffix that marks a group default: it is
 * added on the way down and turned into a placeholder on the way up. The product line is also
 * published through a static observable, seeded from the stored id on first access and updated
 * after each sync-down. Census filter selections live in the same store as sets of id strings, and
 * several methods prune them against what the database currently offers.
 */
package com.fenrolio.android.data;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.fenrolio.android.R;
import com.fenrolio.android.TemplateAndDocumentLayout;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.data.json.TemplateQuestionData;
import com.fenrolio.android.data.json.UserPreferencesDown;
import com.fenrolio.android.data.json.UserPreferencesUp;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.QuestionsThatAreShowOnCensus;
import com.fenrolio.android.sync.SyncActions;
import com.fenrolio.android.util.CollectionExtensions;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class UserPreferencesManager {
    // Appended to the company default from the server to mark a stored value as "the group default".
    private static final String GROUP_DEFAULT_DESCRIPTOR_SUFFIX = " (group default)";

    // This is what will get uploaded to the server as the value to indicate "You decide based on group default".
    private static final String SERVER_UPLOAD_GROUP_DEFAULT_VALUE = "-";

    /**
     * Every other read and write in this class goes to this same default file, directly or through
     * the accessor, so all keys here share one namespace.
     */
    public static SharedPreferences getBackingSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static UserPreferencesAccessor preferencesAccessor;
    /**
     * The first caller's context builds the accessor. Later calls return that same instance and
     * ignore the context they pass.
     */
    public static UserPreferencesAccessor getAccessor(Context context) {
        if(preferencesAccessor == null) {
            preferencesAccessor = new UserPreferencesAccessor(getBackingSharedPreferences(context));
        }

        return preferencesAccessor;
    }

    /**
     * Key names in the preferences file; renaming a string here leaves values already stored under
     * the old name unreachable.
     */
    static class PrefsKeys {
        public static final String MESSAGE_NOTIFICATION_SOUND = "messageNotificationSound";

        public static final String IS_PCP_COMPANY = "isPcpCompany";
        public static final String CAN_MESSAGE_WITH_PATIENTS = "canMessageWithPatients";
        public static final String CAN_VIEW_PATIENT_NOTE = "canViewPatientNote";

        public static final String MESSAGE_REMINDER_TIMING_SMS = "messageReminderTimingSMS";
        public static final String MESSAGE_REMINDER_TIMING_SMS_COMPANY_DEFAULT = "messageReminderTimingSMSCompanyDefault";
        public static final String MESSAGE_REMINDER_TIMING_VOICE = "messageReminderTimingVoice";
        public static final String MESSAGE_REMINDER_TIMING_VOICE_COMPANY_DEFAULT = "messageReminderTimingVoiceCompanyDefault";
        public static final String MESSAGE_REMINDER_TIMING_EMAIL = "messageReminderTimingEmail";
        public static final String MESSAGE_REMINDER_TIMING_EMAIL_COMPANY_DEFAULT = "messageReminderTimingEmailCompanyDefault";

        public static final String AWAY_MESSAGE = "awayMessage";
        public static final String IS_AWAY = "isAway";

        public static final String MESSAGING_ID = "messagingId";
        public static final String IS_MULTI_CENSUS = "isMultiCensus";
        public static final String CAN_STAFF_EDIT_MOBILE_CENSUS = "canStaffEditMobileCensus";

        public static final String SCAN_CONTACTS = "scanContacts";
        public static final String SCAN_CONTACTS_JUST_FINISHED_INIT_SYNC = "scanContactsJustFinishedInitSync";

        public static final String DISABLE_SHOW_MESSAGE_CONTENT_IN_NOTIFICATIONS_PREFERENCE = "disableShowMessageContentInNotificationsPreference";
        public static final String DISABLE_VIDEO_CALLING_ENABLED_PREFERENCE = "disableVideoCallingEnabledPreference";

        public static final String ALL_CENSUS_MANAGEMENT_ACCESS = "allCensusManagementAccess";

        public static final String CREATE_PATIENT_DEFAULT_SEX_FEMALE = "getCreatePatientDefaultSexFemale";
        public static final String CREATE_PATIENT_DEFAULT_AGE_YEARS = "getCreatePatientDefaultAgeYears";

        // Biometric auth stuff
        public static final String AUTO_GENERATED_PASSWORD = "autoGeneratedPassword";
        public static final String SERVER_DEVICE_ID = "serverDeviceId";

        // This is separate from the biometric auth preference, and is just a remembered value "have we asked the user if they want to bioauth?"
        public static final String ASKED_USER_ABOUT_BIO_AUTH = "askedAboutBioAuth";

        public static final String ASKED_USER_ABOUT_PATIENT_ADVANCED_SEARCH_ENABLEMENT = "askedAboutPatientAdvancedSearchEnablment";
        public static final String SHOW_MESSAGE_CONTENT_IN_NOTIFICATIONS = "showMessageContentInNotification";

        public static final String VOICE_VIDEO_CALLING_ENABLED = "videoCallingEnabled";

        // New census filters
        private static final String CENSUS_FILTER_PROVIDER = "providerFilters"; // StringSet
        private static final String CENSUS_FILTER_LOCATION = "locationFilters"; // StringSet
        private static final String CENSUS_FILTER_CUSTOM_FIELD_PREFIX= "customFieldFilter_"; // StringSet under name = this + customFieldId, contains customFieldValIds as strings
        private static final String CENSUS_FILTER_GROUP = "censusGroupFilters"; // String, the census group id
        private static final String CENSUS_FILTER_IS_ON_APPOINTMENT_SCREEN = "censusFilterIsOnAppointmentScreen"; // boolean

        public static final String FINGERPRINT = "fingerprint";

        public static final String PREF_REQUIRE_PATIENT_CELL_ON_VISIT_SCREEN = "requirePatientCellOnVisitScreen";

        private static final String PREF_PRODUCT_LINE = "productLine";
    }

    /**
     * One shared instance both parses the sync-down payload and serializes the upload payload.
     */
    static final Gson GSON = new Gson();

    /**
     * Every field goes through a single editor, so nothing written here is visible to readers
     * until the commit near the end.
     */
    public static void saveNewPreferencesFromSyncDown(DataInputStream dis, Context context) throws IOException {
        UserPreferencesDown userPrefs = GSON.fromJson(
                PMDUtils.readServerBytes(dis),
                UserPreferencesDown.class
        );

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // A blank sound from the server leaves the locally stored sound unchanged rather than
        // clearing it.
        if(!StringUtils.isBlank(userPrefs.messageNotificationSound)) {
            editor.putString(PrefsKeys.MESSAGE_NOTIFICATION_SOUND, userPrefs.messageNotificationSound);
        }

        editor.putBoolean(PrefsKeys.IS_PCP_COMPANY, userPrefs.isPcpCompany);
        editor.putBoolean(PrefsKeys.CAN_MESSAGE_WITH_PATIENTS, userPrefs.canMessageWithPatients);
        editor.putBoolean(PrefsKeys.CAN_VIEW_PATIENT_NOTE, userPrefs.canViewPatientNote);

        // The company default is stored with the group default suffix under its own key, and used as the
        // value of the preference itself when the server sends no user-specific value.
        setupUserPreference(
                editor,
                PrefsKeys.MESSAGE_REMINDER_TIMING_SMS,
                userPrefs.messageReminderTimingSMS,
                PrefsKeys.MESSAGE_REMINDER_TIMING_SMS_COMPANY_DEFAULT,
                userPrefs.messageReminderTimingSMSCompanyDefault
        );
        setupUserPreference(
                editor,
                PrefsKeys.MESSAGE_REMINDER_TIMING_VOICE,
                userPrefs.messageReminderTimingVoice,
                PrefsKeys.MESSAGE_REMINDER_TIMING_VOICE_COMPANY_DEFAULT,
                userPrefs.messageReminderTimingVoiceCompanyDefault
        );
        setupUserPreference(
                editor,
                PrefsKeys.MESSAGE_REMINDER_TIMING_EMAIL,
                userPrefs.messageReminderTimingEmail,
                PrefsKeys.MESSAGE_REMINDER_TIMING_EMAIL_COMPANY_DEFAULT,
                userPrefs.messageReminderTimingEmailCompanyDefault
        );

        editor.putString(PrefsKeys.AWAY_MESSAGE, userPrefs.awayCustomMessage);
        // Away status travels as a "Yes"/"No" string but is stored as a boolean; only the exact
        // string "Yes" gives true.
        editor.putBoolean(PrefsKeys.IS_AWAY, userPrefs.isAway.equals("Yes"));
        editor.putString(PrefsKeys.MESSAGING_ID, userPrefs.messagingId);

        editor.putBoolean(PrefsKeys.IS_MULTI_CENSUS, userPrefs.isMultiCensusGroup);
        editor.putBoolean(PrefsKeys.CAN_STAFF_EDIT_MOBILE_CENSUS, userPrefs.canStaffEditMobileCensus);

        editor.putBoolean(PrefsKeys.ALL_CENSUS_MANAGEMENT_ACCESS, userPrefs.allCensusManagementAccess);

        editor.putBoolean(PrefsKeys.SHOW_MESSAGE_CONTENT_IN_NOTIFICATIONS, userPrefs.showMessageContentInNotifications);
        editor.putBoolean(PrefsKeys.DISABLE_SHOW_MESSAGE_CONTENT_IN_NOTIFICATIONS_PREFERENCE, userPrefs.disableShowMessageContentInNotificationsPreference);

        editor.putBoolean(PrefsKeys.VOICE_VIDEO_CALLING_ENABLED, userPrefs.videoCallingEnabled);
        editor.putBoolean(PrefsKeys.DISABLE_VIDEO_CALLING_ENABLED_PREFERENCE, userPrefs.disableVideoCallingEnabledPreference);

        editor.putBoolean(PrefsKeys.CREATE_PATIENT_DEFAULT_SEX_FEMALE, userPrefs.createPatientDefaultSexFemale);
        editor.putInt(PrefsKeys.CREATE_PATIENT_DEFAULT_AGE_YEARS, userPrefs.createPatientDefaultAgeYears);

        editor.putInt(PrefsKeys.PREF_PRODUCT_LINE, userPrefs.productLine);

        editor.putBoolean(PrefsKeys.PREF_REQUIRE_PATIENT_CELL_ON_VISIT_SCREEN, userPrefs.requirePatientCellOnVisitScreen);

        // commit writes synchronously, so the product line pushed below is already persisted by
        // the time observers receive it.
        editor.commit();

        // Update product line listener
        ProductLine productLine = ProductLine.fromId(userPrefs.productLine);
        // fromId maps any unrecognised id to UNKNOWN, so observers get a non-null value here.
        productLineObservable.onNext(productLine);
    }

    /**
     * Example: with company default "30" and a blank server value, both the company default key
     * and the preference key become "30 (group default)". With server value "60", the default key
     * is still "30 (group default)" and the preference key is "60".
     */
    private static void setupUserPreference(SharedPreferences.Editor editor, String prefKey, String serverDetermined, String companyDefaultKey, String companyDefault) {
        String groupDefaultValue = companyDefault + GROUP_DEFAULT_DESCRIPTOR_SUFFIX;
        // A blank company default leaves whatever default was stored earlier under
        // companyDefaultKey in place.
        if(!StringUtils.isBlank(companyDefault)) {
            editor.putString(companyDefaultKey, groupDefaultValue);
        }

        if(!StringUtils.isBlank(serverDetermined)) {
            editor.putString(prefKey, serverDetermined);
        } else {
            editor.putString(prefKey, groupDefaultValue);
        }
    }

    /**
     * Returns at once; the preferences snapshot is taken when the background task runs, not at the
     * moment of the call.
     */
    public static void syncPreferenceUp(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                UserPreferencesUp upPrefs = new UserPreferencesUp();

                SharedPreferences prefsFile = UserPreferencesManager.getBackingSharedPreferences(context);
                upPrefs.messageNotificationSound = prefsFile.getString(PrefsKeys.MESSAGE_NOTIFICATION_SOUND, "");

                // A selected group default is sent to the server as "-".
                upPrefs.messageReminderTimingSMS = getPreferenceUpValue(prefsFile, PrefsKeys.MESSAGE_REMINDER_TIMING_SMS);
                upPrefs.messageReminderTimingVoice = getPreferenceUpValue(prefsFile, PrefsKeys.MESSAGE_REMINDER_TIMING_VOICE);
                upPrefs.messageReminderTimingEmail = getPreferenceUpValue(prefsFile, PrefsKeys.MESSAGE_REMINDER_TIMING_EMAIL);

                // Booleans go up as "Yes"/"No" strings, the same convention the sync-down side
                // parses.
                upPrefs.isAway = prefsFile.getBoolean(PrefsKeys.IS_AWAY, false) ? "Yes" : "No";

                // This goes through the same conversion as the reminder timings, so the message is
                // sent as "-" whenever its text contains the group default suffix.
                upPrefs.awayCustomMessage = getPreferenceUpValue(prefsFile, PrefsKeys.AWAY_MESSAGE);

                // Both of these default to true when the key has never been stored, so they go up
                // as "Yes" in that case.
                upPrefs.showMessageContentInNotifications = prefsFile.getBoolean(PrefsKeys.SHOW_MESSAGE_CONTENT_IN_NOTIFICATIONS, true) ? "Yes" : "No";
                upPrefs.videoCallingEnabled = prefsFile.getBoolean(PrefsKeys.VOICE_VIDEO_CALLING_ENABLED, true) ? "Yes" : "No";

                // Queue the change locally; it is uploaded with the other local changes.
                try {
                    // The change record tags the JSON as a user-preferences change. An IOException
                    // while building or inserting it is only logged, and execution continues to
                    // the sync call below.
                    UserPreferencesUpdatedChange toQueue = new UserPreferencesUpdatedChange(PMDUtils.notNull(GSON.toJson(upPrefs)));
                    DatabaseHelper.get()
                        .getLocalChanges()
                        .getBulkInserter(context)
                        .insertSingleRecord(toQueue);
                } catch (IOException e) {
                    e.printStackTrace();
                    PMDUtils.logError(e, "Unable to sync preferences");
                }

                // Runs whether or not queuing succeeded, so a failed insert still triggers a sync
                // of any other pending changes.
                SyncActions.syncNow(context);

                return null;
            }
        }.execute();
    }

    /**
     * Returns user prefs 'value to write on the user prefs call up for the given ID', which is either the current selected ID or -, a convention for the
     * alert options for "use group default".
     */
    private static String getPreferenceUpValue(SharedPreferences prefsFile, String prefKey) {
        // Example: "30 (group default)" gives "-", "60" gives "60", and a missing key gives "".
        String selectedValue = prefsFile.getString(prefKey, "");
        if(selectedValue.contains(GROUP_DEFAULT_DESCRIPTOR_SUFFIX)) {
            return SERVER_UPLOAD_GROUP_DEFAULT_VALUE;
        }
        return prefsFile.getString(prefKey, "");
    }

    /**
     * A missing key falls back to UNKNOWN's id of -1, which fromId maps back to UNKNOWN, so this
     * never returns null.
     */
    private static UserPreferencesManager.ProductLine getCachedProductLine(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return ProductLine.fromId(prefs.getInt(PrefsKeys.PREF_PRODUCT_LINE, ProductLine.UNKNOWN.getId()));
    }


    /**
     * A null last value means "not yet loaded from preferences"; observeProductLine relies on that
     * to decide when to seed it.
     */
    private static final InitializedObservable<ProductLine> productLineObservable = new InitializedObservable<>((ProductLine) null);
    /**
     * Because observeProductLine seeds the observable first, this returns a non-null line even
     * before any sync-down.
     */
    public static ProductLine getProductLine(Context context) {
        return UserPreferencesManager.observeProductLine(context).getLast();
    }

    public static InitializedObservable<ProductLine> observeProductLine(Context context) {
        InitializedObservable<ProductLine> obs = UserPreferencesManager.productLineObservable;

        // Use cached product line on first access
        if (obs.getLast() == null) {
            UserPreferencesManager.ProductLine cached = getCachedProductLine(context);
            obs.onNext(cached);
        }

        return obs;
    }

    /**
     * These ids are compared against the integer product line from the server and the one stored
     * in preferences, so each must stay unique and match what the server sends.
     */
    private static final int PRODUCT_OTHER = 0;
    private static final int PRODUCT_CHARGE_CAPTURE_AND_MIPS_REGISTRY = 1;

    private static final int PRODUCT_CLINICAL_COMMUNICATION = 2;
    private static final int PRODUCT_FREE_SECURE_MESSAGING = 3;
    private static final int PRODUCT_MIPS_REGISTRY_ONLY = 4;
    private static final int PRODUCT_CARE_NAVIGATION_AND_CLINICALLY_INTEGRATED_NETWORK = 5;
    private static final int PRODUCT_CLINICALLY_INTEGRATED_NETWORK_ONLY = 6;
    private static final int PRODUCT_BILLING_SERVICES = 7;

    public enum ProductLine {
        UNKNOWN(-1, "Unknown"),
        OTHER(PRODUCT_OTHER, "Other"),
        CHARGE_CAPTURE_AND_MIPS(PRODUCT_CHARGE_CAPTURE_AND_MIPS_REGISTRY, "Charge Capture"),
        CLINICAL_COMMUNICATION(PRODUCT_CLINICAL_COMMUNICATION, "Clinical Communication"),
        FREE_SECURE_MESSAGING(PRODUCT_FREE_SECURE_MESSAGING, "Free Secure Messaging"),
        MIPS_ONLY(PRODUCT_MIPS_REGISTRY_ONLY, "MIPS Only"),
        CARE_NAVIGATION_AND_CLINICALLY_INTEGRATED_NETWORK(PRODUCT_CARE_NAVIGATION_AND_CLINICALLY_INTEGRATED_NETWORK, "Care Navigation"),
        CLINICALLY_INTEGRATED_NETWORK_ONLY(PRODUCT_CLINICALLY_INTEGRATED_NETWORK_ONLY, "Clinically Integrated Network Only"),
        BILLING_SERVICES(PRODUCT_BILLING_SERVICES, "Billing Services");

        private int id;
        private String name;

        ProductLine(int id, String name) {
            this.id = id;
            this.name = name;
        }

        int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * A linear scan over all constants. Any id without a matching constant yields UNKNOWN
         * instead of null or an exception.
         */
        static ProductLine fromId(int id) {
            for (ProductLine product:  values()) {
                if (product.id == id) {
                    return product;
                }
            }

            return ProductLine.UNKNOWN;
        }
    }

    public static void recordAskedUserAboutBioAuth(Context context) {
        UserPreferencesManager.getAccessor(context).setAskedUserAboutBiometrics(true);
    }
    public static boolean haveAskedUserAboutBioAuth(Context context) {
        return UserPreferencesManager.getAccessor(context).getAskedUserAboutBiometrics();
    }
    public static void enrollInBiometricAuth(Context context) {
        UserPreferencesManager.getAccessor(context).setUseBiometrics(true);
    }
    public static void setHasAutoGeneratedPassword(Context context) {
        UserPreferencesManager.getAccessor(context).setHasAutoGeneratedPassword(true);
    }
    public static void setServerDeviceId(Context context, long deviceId) {
        UserPreferencesManager.getAccessor(context).setServerDeviceId(deviceId);
    }
    public static long getServerDeviceId(Context context) {
        return UserPreferencesManager.getAccessor(context).getServerDeviceId();
    }

    /**
     * Together with the setter and the clearer below, this forms a flag that stays true from the
     * set call until clearJustFinishedInitSyncForScanContacts is called.
     */
    public static boolean didJustFinishInitialSyncForScanContacts(Context context) {
        return getAccessor(context).getJustFinishedInitialSyncForScanContacts();
    }
    public static void setJustFinishedInitialSyncForScanContacts(Context context) {
        getAccessor(context).setJustFinishedInitialSyncForScanContacts(true);
    }
    public static void clearJustFinishedInitSyncForScanContacts(Context context) {
        getAccessor(context).setJustFinishedInitialSyncForScanContacts(false);
    }

    /**
     * The server's disable flag overrides the user's choice. Example: disable true and show true
     * gives false; disable false and show true gives true.
     */
    public static boolean showMessageContentInNotifications(Context context) {
        return !getAccessor(context).getDisableMessageNotificationContentPreference()
                && getAccessor(context).getShowMessageNotificationContent();
    }

    /**
     * Same rule as for notification content: the disable flag wins, and calling is on only when
     * not disabled and the user setting is on.
     */
    public static boolean voiceAndVideoCallingEnabled(Context context) {
        return !getAccessor(context).getDisableCallingEnabledPreference()
                && getAccessor(context).getCallingEnabled();
    }

    /**
     * Displays and values come from two separate resource arrays, so an item at one index
     * corresponds to the same index in the other only while the two arrays are kept in step.
     */
    public static List<String> getTextToneOptionDisplays( Context context ){
        return Arrays.asList(context.getResources().getStringArray( R.array.message_notification_sound_entries ));
    }

    public static List<String> getTextToneOptionValues( Context context ){
        return Arrays.asList(context.getResources().getStringArray( R.array.message_notification_sound_values ));
    }

    private static String[] getReminderTimingOptions( Context context ){
        return context.getResources().getStringArray(R.array.message_reminder_timing_values);
    }

    /**
     * The group default entry always sits at index 0, ahead of the fixed options. Example: options
     * [a, b, c] with default "30 (group default)" give ["30 (group default)", a, b, c].
     */
    private static List<String> getReminderOptions( Context context, String displayValueForGroupDefault ){
        String[] options = getReminderTimingOptions( context );
        List<String> builtVal = new ArrayList<>(options.length + 1);
        builtVal.add(displayValueForGroupDefault);
        CollectionExtensions.addAll(builtVal, options);

        return builtVal;
    }

    public static List<String> getSmsReminderOptions( Context context ){
        return getReminderOptions( context, getAccessor(context).getSmsRemindersDefault() );
    }
    public static List<String> getVoiceReminderOptions( Context context ){
        return getReminderOptions( context, getAccessor(context).getVoiceRemindersDefault() );
    }

    public static List<String> getEmailReminderOptions( Context context ){
        return getReminderOptions( context, getAccessor(context).getEmailRemindersDefault() );
    }

    /**
     * Each stored id string must parse as a long, or Long.parseLong throws NumberFormatException.
     * Missing keys give empty sets rather than null.
     */
    @Deprecated
    public static DBCensusFilters getOldCensusFilters(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        DBCensusFilters filters = new DBCensusFilters();

        for(String provIdStr : prefs.getStringSet(PrefsKeys.CENSUS_FILTER_PROVIDER, new HashSet<>())) {
            filters.getProfileIds().add(Long.parseLong(provIdStr));
        }

        for(String profIdStr : prefs.getStringSet(PrefsKeys.CENSUS_FILTER_LOCATION, new HashSet<>())) {
            filters.getLocationIds().add(Long.parseLong(profIdStr));
        }

        // Custom field ids exist only inside key names, so every key is scanned. Example: key
        // "customFieldFilter_42" gives field id 42 with that key's set of value strings.
        for(String fieldFilter : prefs.getAll().keySet()) {
            if(!fieldFilter.startsWith(PrefsKeys.CENSUS_FILTER_CUSTOM_FIELD_PREFIX)) {
                continue;
            }

            long customFieldId = Long.parseLong(fieldFilter.substring(PrefsKeys.CENSUS_FILTER_CUSTOM_FIELD_PREFIX.length()));
            for(String valueStr : prefs.getStringSet(fieldFilter, new HashSet<>())) {
                // The map entry is created inside the value loop, so a custom field key holding an
                // empty set gets no entry at all.
                Set<String> values = filters.getCustomFields().get(customFieldId);
                if(values == null) {
                    values = new HashSet<>();
                    filters.getCustomFields().put(customFieldId, values);
                }
                values.add(valueStr);
            }
        }

        return filters;
    }

    /**
     * The broadcast intent, the intent filter and the action check below all use this one string,
     * so they stay matched only while they share it.
     */
    private static final String ACTION_CENSUS_FILTER_CHANGED = "fenroLio census filter changed";

    /**
     * Filters of the legacy census screen: the keys CensusSettingsFragment writes plus the saved
     * census or appointments choice. The appointments date starts at today.
     */
    public static CensusFilters getCensusFilters(Context context) {
        // At most one group id is added, the currently selected group. A non-numeric selection
        // would throw from Long.valueOf.
        final DBCensusFilters stored = getOldCensusFilters(context);
        final Set<Long> censusGroupIds = new HashSet<>();
        final String censusGroupId = PMDUtils.getSelectedCensusGroup(context);
        if (StringUtils.isNotEmpty(censusGroupId)) {
            censusGroupIds.add(Long.valueOf(censusGroupId));
        }
        final boolean isOnAppointmentScreen = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PrefsKeys.CENSUS_FILTER_IS_ON_APPOINTMENT_SCREEN, false);
        return new CensusFilters(stored.getProfileIds(), stored.getLocationIds(), stored.getCustomFields(), censusGroupIds, isOnAppointmentScreen);
    }

    /**
     * commit writes synchronously, so a following getCensusFilters call sees the new value.
     */
    public static void updateCensusFilterIsOnAppointmentScreen(Context context, boolean isOnAppointmentScreen) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PrefsKeys.CENSUS_FILTER_IS_ON_APPOINTMENT_SCREEN, isOnAppointmentScreen).commit();
    }

    /**
     * Only builds the intent; sending it, and registering a receiver with the filter below, is up
     * to the caller.
     */
    public static InternalBroadcastIntentHelper<InternalBroadcastIntentHelper> getCensusFilterChangeBroadcastIntent() {
        return new InternalBroadcastIntentHelper<>(ACTION_CENSUS_FILTER_CHANGED);
    }

    public static IntentFilter getCensusFilterChangeIntentFilter() {
        return new IntentFilter(ACTION_CENSUS_FILTER_CHANGED);
    }

    public static boolean isCensusFilterChangeBroadcast(Intent intent) {
        return ACTION_CENSUS_FILTER_CHANGED.equals(intent.getAction());
    }

    /**
     * Keeps the selected census group while it is accessible. Otherwise the first accessible group
     * is selected, or the selection is cleared when there is none.
     */
    public static void removeInvalidGroupFilters(Context context) {
        final Map<Long, Group> groups = DatabaseHelper.get().getGroups().getAccessibleCensusGroups(context);
        final String censusGroupId = PMDUtils.getSelectedCensusGroup(context);
        if (StringUtils.isNotEmpty(censusGroupId) && groups.containsKey(Long.valueOf(censusGroupId))) {
            return;
        }
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (groups.isEmpty()) {
            editor.remove(PrefsKeys.CENSUS_FILTER_GROUP);
        } else {
            // The replacement is whichever id the map's key iterator returns first, so the group
            // chosen depends on that map's ordering.
            editor.putString(PrefsKeys.CENSUS_FILTER_GROUP, String.valueOf(groups.keySet().iterator().next()));
        }
        editor.commit();
    }

    /**
     * Drops selected locations that the census filters no longer offer.
     */
    public static void removeInvalidLocationFilters(Context context) {
        // The selected location ids are intersected with the ids the database returns here.
        // Anything not in that set is dropped.
        retainCensusFilterIds(context, PrefsKeys.CENSUS_FILTER_LOCATION,
                DatabaseHelper.get().getLocations().getAllLocationsWithoutUnspecifiedAndOfficeIdSet(context));
    }

    /**
     * Drops selected providers that are no longer role 1 profiles, the ones the provider filter
     * offers.
     */
    public static void removeInvalidProviderFilters(Context context) {
        final Set<Long> providerIds = new HashSet<>();
        // Collects the ids of every profile that passes the role predicate. The stored provider
        // selection is then intersected with them.
        for (Profile profile : DatabaseHelper.get().getProfiles().getList(context)) {
            if (Profile.getRoleFilterPredicate(1).apply(profile)) {
                providerIds.add(profile.getId());
            }
        }
        retainCensusFilterIds(context, PrefsKeys.CENSUS_FILTER_PROVIDER, providerIds);
    }

    /**
     * Drops custom field filters whose question is no longer a type 2 question shown on census,
     * and answers that are no longer among the question's options.
     */
    public static void removeInvalidTemplateFilters(Context context) {
        // Keyed by the full preference name, prefix plus question id, so stored keys can be looked
        // up directly. Example: question id 42 becomes "customFieldFilter_42".
        final Map<String, Collection<String>> answerOptionsByKey = new HashMap<>();
        final Iterator<QuestionsThatAreShowOnCensus> questions = DatabaseHelper.get().getTemplates().getQuestionsThatAreShowOnCensus(context);
        while (questions.hasNext()) {
            final TemplateQuestionData question = questions.next().getTemplateQuestionData();
            if (question != null && question.type == TemplateAndDocumentLayout.TYPE_SELECT) {
                answerOptionsByKey.put(PrefsKeys.CENSUS_FILTER_CUSTOM_FIELD_PREFIX + question.id, question.answerOptions.values());
            }
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        // The loop walks the getAll snapshot while changes go to the editor, so removals do not
        // disturb the iteration. All edits land together at the single commit.
        for (String key : prefs.getAll().keySet()) {
            if (!key.startsWith(PrefsKeys.CENSUS_FILTER_CUSTOM_FIELD_PREFIX)) {
                continue;
            }
            final Collection<String> answerOptions = answerOptionsByKey.get(key);
            if (answerOptions == null) {
                editor.remove(key);
            } else {
                // The set returned by getStringSet must not be modified, so it is copied before
                // retainAll trims it to the allowed answer values.
                final Set<String> kept = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
                kept.retainAll(answerOptions);
                editor.putStringSet(key, kept);
            }
        }
        editor.commit();
    }

    /**
     * Example: stored {"3", "7"} with valid ids {7} leaves {"7"}. An empty result is still
     * written, and a non-numeric stored id makes Long.parseLong throw.
     */
    private static void retainCensusFilterIds(Context context, String key, Set<Long> validIds) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final Set<String> kept = new HashSet<>();
        for (String id : prefs.getStringSet(key, new HashSet<>())) {
            if (validIds.contains(Long.parseLong(id))) {
                kept.add(id);
            }
        }
        prefs.edit().putStringSet(key, kept).commit();
    }

    public static boolean isProviderFilteringEnabled(Context context) {
        // With no stored preferences row, provider filtering counts as enabled.
        Preferences preferences = DatabaseHelper.get().getPreferences().getPreferences(context);
        return preferences == null || !preferences.isHideRounding();
    }

    /**
     * Copies the filter row read through the given database into the preference keys. With no row
     * it returns without touching preferences.
     */
    public static void upgradeToNewCensusFilters(Context context, SQLiteDatabase db) {
        DBCensusFilters oldFormFilter = DatabaseHelper.get().getFilters().getCurrentFilters(context, db);

        if(oldFormFilter == null) {
            return;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        Set<String> oldLocationFilters = new HashSet<>();
        for(Long locationId : oldFormFilter.getLocationIds()) {
            oldLocationFilters.add(String.valueOf(locationId));
        }
        // Only non-empty sets are written, so an empty old filter leaves any existing preference
        // set unchanged.
        if(!oldLocationFilters.isEmpty()) {
            editor.putStringSet(PrefsKeys.CENSUS_FILTER_LOCATION, oldLocationFilters);
        }

        Set<String> oldProviderFilters = new HashSet<>();
        for(Long provId : oldFormFilter.getProfileIds()) {
            oldProviderFilters.add(String.valueOf(provId));
        }
        if(!oldProviderFilters.isEmpty()) {
            editor.putStringSet(PrefsKeys.CENSUS_FILTER_PROVIDER, oldProviderFilters);
        }

        // Custom field filters are not converted.

        editor.commit();
    }
}
