/*
 * Builds the messaging settings screen from R.xml.message_preferences and fits it to the device
 * and the user. onCreate does several things in order: it adds the company defaults to the
 * reminder timing lists, removes security and patient-only entries, fills the summaries, and
 * registers the fragment as the listener on the default SharedPreferences. From then on,
 * onSharedPreferenceChanged refreshes summaries, handles the away and fingerprint switches, and
 * syncs preferences up after every change. On Android O and later, the message sound lives on the
 * "pMDChannel" notification channel. Clicks open the system channel settings, first asking for
 * storage write permission if needed. onResume then reads the channel's sound back into
 * "messageNotificationSound".
 */
package com.fenrolio.android;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.provider.Settings;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.WebUrlIntentHelper;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.fcm.PMDNotificationManager;
import com.fenrolio.android.singletons.Singletons;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

/**
 * onCreate registers this class on the default SharedPreferences. Every write to them, including
 * the one onResume makes, comes back through onSharedPreferenceChanged.
 */
public class MessageSettingsFragment extends PMDSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Base names of the sounds copied to external storage once write permission is granted. Each
     * name is passed in turn to PMDNotificationManager.saveNotificationSoundToExternalStorage.
     */
    private static final String[] NOTIFICATION_SOUNDS = {"alarm", "bell_tower", "goat", "harp", "robot", "xylophone"};

    /**
     * Matched in onRequestPermissionsResult. The value 2 below is matched in onActivityResult.
     */
    private static final int ON_WRITE_EXTERNAL_STORAGE_PERMISSION_RECEIVED_REQUEST_CODE = 1;
    private static final int OPEN_CHANNEL_SETTINGS_REQUEST_CODE = 2;

    public MessageSettingsFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.message_preferences);
        // Holds the company defaults read below. The keys have the suffix "CompanyDefault", and a
        // missing key gives "".
        SharedPreferences notificationsPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ListPreference notificationSound = (ListPreference) findPreference("messageNotificationSound");

        // The channel is created first so that the settings screen opened on click has a channel
        // to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PMDNotificationManager.createNotificationChannelIfNull(getContext());

            // The click behaviour is chosen once, at creation. Without permission, the click asks
            // for it; after a grant, onRequestPermissionsResult replaces this listener with an
            // intent.
            if (!PMDUtils.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                notificationSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Permission is checked again at click time. If it was granted since
                        // creation, this click requests nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                && !PMDUtils.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    ON_WRITE_EXTERNAL_STORAGE_PERMISSION_RECEIVED_REQUEST_CODE);
                        }

                        // Returning false lets the preference's own click handling go on.
                        return false;
                    }
                });
            } else {
                notificationSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent sound = new Intent();
                            sound.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            sound.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                            // Must match the channel ID read in
                            // getSoundNotificationValueFromExternalSystem and used by
                            // PMDNotificationManager.
                            sound.putExtra(Settings.EXTRA_CHANNEL_ID, "pMDChannel");
                            // Started through the activity. onResume also reads the channel's
                            // sound back, so the stored value and the summary are refreshed when
                            // the screen returns.
                            getActivity().startActivityForResult(sound, OPEN_CHANNEL_SETTINGS_REQUEST_CODE);
                        }

                        // Returning true consumes the click, so the preference's own click
                        // handling does not run.
                        return true;
                    }
                });
            }
        }

        ListPreference smsReminderTiming = (ListPreference) findPreference("messageReminderTimingSMS");
        String smsGroupDefault = notificationsPreferences.getString("messageReminderTimingSMSCompanyDefault", "");
        // The same value goes first in both the entries and the entry values, so index 0 is always
        // the company default. For example, labels [A, B] with default D become [D, A, B].
        smsReminderTiming.setEntries(insertGroupDefault(smsReminderTiming.getEntries(), smsGroupDefault));
        smsReminderTiming.setEntryValues(insertGroupDefault(smsReminderTiming.getEntryValues(), smsGroupDefault));

        ListPreference voiceReminderTiming = (ListPreference) findPreference("messageReminderTimingVoice");
        String voiceGroupDefault = notificationsPreferences.getString("messageReminderTimingVoiceCompanyDefault", "");
        voiceReminderTiming.setEntries(insertGroupDefault(voiceReminderTiming.getEntries(), voiceGroupDefault));
        voiceReminderTiming.setEntryValues(insertGroupDefault(voiceReminderTiming.getEntryValues(), voiceGroupDefault));

        ListPreference emailReminderTiming = (ListPreference) findPreference("messageReminderTimingEmail");
        String emailGroupDefault = notificationsPreferences.getString("messageReminderTimingEmailCompanyDefault", "");
        emailReminderTiming.setEntries(insertGroupDefault(emailReminderTiming.getEntries(), emailGroupDefault));
        emailReminderTiming.setEntryValues(insertGroupDefault(emailReminderTiming.getEntryValues(), emailGroupDefault));

        boolean fingerprintSupported = Singletons.getBiometricsManager().supportsBiometrics();
        boolean fingerprintHidden = false;
        // Each hidden flag is set only when its removal actually ran, so the category below is
        // dropped only after all three switches are gone.
        if (!fingerprintSupported) {
            PreferenceCategory categoryPreference = (PreferenceCategory) this.findPreference("pref_security");
            if (categoryPreference != null) {
                categoryPreference.removePreference((SwitchPreference) findPreference("fingerprint"));
                fingerprintHidden = true;
            }
        }
        boolean messageContentHidden = false;
        if (UserPreferencesManager.getAccessor(getActivity().getApplicationContext()).getDisableMessageNotificationContentPreference()) {
            PreferenceCategory categoryPreference = (PreferenceCategory) this.findPreference("pref_security");
            if (categoryPreference != null) {
                categoryPreference.removePreference((SwitchPreference) findPreference("showMessageContentInNotification"));
                messageContentHidden = true;
            }
        }
        boolean videoCallingHidden = false;
        if (UserPreferencesManager.getAccessor(getActivity().getApplicationContext()).getDisableCallingEnabledPreference()) {
            PreferenceCategory categoryPreference = (PreferenceCategory) this.findPreference("pref_security");
            if (categoryPreference != null) {
                categoryPreference.removePreference((SwitchPreference) findPreference("videoCallingEnabled"));
                videoCallingHidden = true;
            }
        }

        // Drop the security category once all of its entries have been removed
        if (fingerprintHidden &&
                messageContentHidden &&
                videoCallingHidden) {
            PreferenceCategory categoryPreference = (PreferenceCategory) this.findPreference("pref_security");
            if (categoryPreference != null) {
                getPreferenceScreen().removePreference(categoryPreference);
            }
        }

        // Runs after the lists gain their default entry, so summary lookups see the shifted
        // indexes.
        setSummaries();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.registerOnSharedPreferenceChangeListener(this);

        Preference scanContactsPreference = findPreference(getString(R.string.key_scan_contacts));
        scanContactsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Passes this fragment as the launcher of the contacts scan screen. The false
                // argument is handed to ScanContactsScreen as is.
                ScanContactsScreen.newIntent(getActivity(), false).startActivity(MessageSettingsFragment.this);
                return true;
            }
        });

        // Patients never see the contacts scan category. They keep the away entry only while
        // "isAway" is already true.
        if (RoleUtils.isPatient(getContext())) {
            PreferenceCategory contactsPreference = (PreferenceCategory) findPreference("pref_scan_contacts");
            if (contactsPreference != null) {
                getPreferenceScreen().removePreference(contactsPreference);
            }

            Preference awayPreference = findPreference("pref_key_message_away");
            if (awayPreference != null) {
                boolean isAway = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("isAway", false);
                if (!isAway) {
                    getPreferenceScreen().removePreference(awayPreference);
                }
            }
        }

        Preference versionPreference = findPreference(getString(R.string.key_version_num));
        // Shows the app version with a "v" prefix.
        versionPreference.setSummary("v" + PMDUtils.getAppVersion(getActivity()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the channel settings request refreshes anything; other request codes are ignored
        // here.
        if (requestCode == OPEN_CHANNEL_SETTINGS_REQUEST_CODE) {
            SharedPreferences notificationsPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            setListPreferenceSummary(notificationsPreferences, "messageNotificationSound");
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The user may change the channel sound in system settings. The channel value comes back
        // capitalized, such as "Harp", while the stored value is trimmed and lowercased, such as
        // "harp". A channel with no readable sound stores "". The write also fires
        // onSharedPreferenceChanged, which syncs the change up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String soundNotificationValueFromExternalSystem = getSoundNotificationValueFromExternalSystem();

            if (!userPreferences.getString("messageNotificationSound", "").equals(soundNotificationValueFromExternalSystem)) {
                SharedPreferences.Editor editor = userPreferences.edit();
                editor.putString("messageNotificationSound", soundNotificationValueFromExternalSystem.trim().toLowerCase());
                editor.apply();

                setListPreferenceSummary(userPreferences, "messageNotificationSound");
            }
        }

        // The FAQ entry is removed from the screen for anyone who is not a patient; for patients,
        // a click opens the FAQ URL.
        Preference patientFaq = findPreference("pref_key_patient_faq");
        if (patientFaq != null) {

            if (!RoleUtils.isPatient(getContext())) {
                getPreferenceScreen().removePreference(patientFaq);
            }

            patientFaq.setOnPreferenceClickListener(p -> {
                WebUrlIntentHelper.startForUrl(getContext(), getString(R.string.Url_PatientFAQ));
                return true;
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case ON_WRITE_EXTERNAL_STORAGE_PERMISSION_RECEIVED_REQUEST_CODE:
                // Only the first result is checked, since a single permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ListPreference notificationSound = (ListPreference) findPreference("messageNotificationSound");
                        PMDNotificationManager.createNotificationChannelIfNull(getContext());
                        // The sounds are copied in the background; channel settings open meanwhile.
                        for (String sound : NOTIFICATION_SOUNDS) {
                            PMDNotificationManager.saveNotificationSoundToExternalStorage(getContext(), sound, () -> { });
                        }

                        // The click listener is cleared so that later clicks fall through to the
                        // intent set below. They then open channel settings directly, without
                        // asking for permission again.
                        notificationSound.setOnPreferenceClickListener(null);

                        Intent sound = new Intent();
                        sound.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        sound.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                        sound.putExtra(Settings.EXTRA_CHANNEL_ID, "pMDChannel");
                        notificationSound.setIntent(sound);
                        // Opens channel settings right away with startActivity, so
                        // onActivityResult never sees it. onResume reads the chosen sound back
                        // instead.
                        getActivity().startActivity(sound);
                    }
                }
                break;
        }
    }

    // Returns a copy of the entries with the group default prepended
    private CharSequence[] insertGroupDefault(CharSequence[] entries, String value) {
        // Builds a new array one longer than the input. For example, three entries and "10" give
        // ["10", e1, e2, e3]. Empty input gives just ["10"].
        CharSequence[] shiftEntries = new CharSequence[entries.length + 1];
        int i = 0;
        shiftEntries[i++] = value;
        for (CharSequence existingValue : entries) {
            shiftEntries[i++] = existingValue;
        }
        return shiftEntries;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The four list keys share one summary routine. Any other key goes to its own branch or
        // falls through straight to the sync below.
        if (key.equals("messageNotificationSound") ||
                key.equals("messageReminderTimingSMS") ||
                key.equals("messageReminderTimingVoice") ||
                key.equals("messageReminderTimingEmail")) {
            setListPreferenceSummary(sharedPreferences, key);
        } else if (key.equals("awayMessage")) {
            EditTextPreference preference = (EditTextPreference) findPreference(key);
            if (preference != null) {
                if (!StringUtils.isEmpty(preference.getText())) {
                    // Doubles every percent sign; for example, "50% off" becomes "50%% off". An
                    // empty or null text clears the summary.
                    preference.setSummary(StringUtils.replace(preference.getText(), "%", "%%"));
                } else {
                    preference.setSummary("");
                }
            }
        } else if (key.equals("isAway")) {
            toggleAway(sharedPreferences);
        } else if (key.equals("fingerprint")) {
            // Only turning the switch on asks for the password. If the dialog turns it back off,
            // this listener runs again with the switch unchecked, so no new prompt appears.
            SwitchPreference preference = (SwitchPreference) findPreference(key);
            if (preference != null && preference.isChecked()) {
                MessagesSettingsActivity activity = (MessagesSettingsActivity)getActivity();
                if (activity != null) {
                    activity.getFingerprintAuthorization(preference);
                }
            }
        }

        if (getActivity() != null) {
            // Every change is synced, handled key or not. The sync is skipped once the fragment is
            // detached.
            UserPreferencesManager.syncPreferenceUp(getActivity().getApplicationContext());
        }
    }

    private void setSummaries() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setListPreferenceSummary(sharedPreferences, "messageNotificationSound");
        setListPreferenceSummary(sharedPreferences, "messageReminderTimingSMS");
        setListPreferenceSummary(sharedPreferences, "messageReminderTimingVoice");
        setListPreferenceSummary(sharedPreferences, "messageReminderTimingEmail");
        // Also sets the away message's state and summary to match "isAway".
        toggleAway(sharedPreferences);
    }

    private void toggleAway(SharedPreferences sharedPreferences) {
        boolean isAway = sharedPreferences.getBoolean("isAway", false);
        AwayMessagePreference preference = (AwayMessagePreference) findPreference("awayMessage");
        if (preference != null) {
            // While away, the summary shows the message text, with each % doubled, or nothing.
            // While not away, it explains what the switch does.
            if (isAway) {
                preference.setAway(true);
                if (StringUtils.isNotEmpty(preference.getText())) {
                    preference.setSummary(StringUtils.replace(preference.getText(), "%", "%%"));
                } else {
                    preference.setSummary("");
                }
            } else {
                preference.setAway(false);
                preference.setSummary("Away Message will mute all message notifications and reminders when turned on");
            }
        }
    }

    /**
     * Silently does nothing when the key has no preference on screen. Otherwise it shows the label
     * of the stored value, or a fallback when that value is not in the list.
     */
    private void setListPreferenceSummary(SharedPreferences sharedPreferences, String key) {
        ListPreference preference = (ListPreference) findPreference(key);
        if (preference == null) {
            return;
        }
        String value = sharedPreferences.getString(key, "");
        int index = preference.findIndexOfValue(value);

        // The stored value may also match an entry label rather than an entry value
        String currentValue = value;
        if(currentValue != null && preference.getEntries() != null) {
            // Scans the labels from last to first, so the lowest matching label wins over
            // findIndexOfValue. A value equal to the prepended default label therefore resolves to
            // index 0. When no label matches, the value-based index stands.
            for (int i = preference.getEntries().length-1; i >= 0; --i) {
                if(preference.getEntries()[i].equals(currentValue)) {
                    index = i;
                }
            }
        }

        if (index < 0 || index >= preference.getEntries().length) {
            // On O and later, an unknown sound value is shown with each whitespace-separated word
            // capitalized; for example, "bell_tower" shows as "Bell_tower". Any other unmatched
            // key shows a blank summary.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && StringUtils.equals(key, "messageNotificationSound")) {
                preference.setSummary(WordUtils.capitalize(value));
            } else {
                preference.setSummary("");
            }
        } else {
            preference.setSummary(preference.getEntries()[index]);
        }
    }

    // Derives the sound name from the file currently set on the notification channel
    private String getSoundNotificationValueFromExternalSystem() {
        // Stays "" before O, when the channel or its sound is missing, or when the query yields no
        // usable row.
        String soundNotificationValueFromExternalSystem = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel messagesNotificationChannel = mNotificationManager.getNotificationChannel("pMDChannel");

            if (messagesNotificationChannel != null && messagesNotificationChannel.getSound() != null) {
                // Queries the channel's sound URI and reads the MediaStore DATA column to get the
                // file path.
                Cursor cursor  = getContext().getContentResolver().query(messagesNotificationChannel.getSound(), null, null, null, null);

                if (cursor != null && cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
                    int uriColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    if (cursor.moveToFirst() && uriColumn > 0) {
                        String soundFilePath = cursor.getString(uriColumn);
                        File soundFile = new File(soundFilePath);
                        // Drops the last four characters, such as a dot and a three-letter
                        // extension, then uppercases the first character; for example, "harp.ogg"
                        // gives "Harp".
                        String soundFileName = soundFile.getName().substring(0, soundFile.getName().length() - 4);
                        soundNotificationValueFromExternalSystem = Character.toUpperCase(soundFileName.charAt(0)) + soundFileName.substring(1);
                    }
                    cursor.close();
                }
            }
        }

        return soundNotificationValueFromExternalSystem;
    }
}
