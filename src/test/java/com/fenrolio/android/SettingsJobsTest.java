/*
 * Exercises settings, storage and support screens reached from the signed-in main screen. Most
 * tests tap through the real views via tap, answer dialogs found by their text, and check the
 * outcome in several places: the server's recorded preferences or support requests, shared
 * preferences, the app's database, files on disk, or the next activity the app starts. The media
 * store is served by an in-process ContentProvider registered under its authority, so the
 * text-tone copy can be inspected. The After step drains started services so that a queued sync
 * does not carry over into the next test's sign-in.
 */
package com.fenrolio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.fenrolio.android.data.CensusSortOrder;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientAttachment;
import com.fenrolio.android.data.PatientAttachmentsRepository;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.AttachmentMediaType;
import com.fenrolio.android.data.MappingType;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.singletons.Singletons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Model;
import stubserver.StubServer;

/**
 * Settings, app storage and support requests, from drsmith's signed-in
 * MainActivity with the replacement server behind it; and the legacy settings screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private Application app;
    /**
     * Started before each test; the tests read preferences and support requests from it.
     */
    private StubServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = Host.startServer();
        // Granted before any screen opens.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The syncs a test's screens asked for run to their end (a sync left queued would block the next sign-in). */
    @After
    public void tearDown() {
        // Waits up to 10 s for the shadow application's started-service queue to empty; a timeout
        // here is not asserted and does not fail the test.
        Host.runUntil(() -> shadowOf(app).peekNextStartedService() == null, 10000);
    }

    /** Census sort and provider filter are kept; switches and a reminder reach the server. */
    @Test
    public void settingsChangedOnScreenAreStoredAndReachTheServer() throws Exception {
        Activity settings = openSettings();
        // Baseline: the voice reminder shows the group default before any change.
        assertEquals("60 (group default)", ((com.fenrolio.android.ui.SettingsCell) settings.findViewById(R.id.activity_settings_remindersVoice)).getSubtext());

        // The sort row opens a picker list inside the same screen; clickRow chooses a row by its
        // text.
        tap(settings.findViewById(R.id.activity_settings_census_section_censusSort));
        clickRow(settings, R.id.activity_settings_census_section_pickerList, CensusSortOrder.NAME.getDisplayName());
        tap(settings.findViewById(R.id.activity_settings_census_section_providers));
        // The provider is chosen by its display name; its server id is checked below among the
        // selected provider ids.
        clickRow(settings, R.id.activity_settings_census_section_pickerList, "Lee, Alan");
        // Back closes the picker so that the switch rows are shown again.
        settings.onBackPressed();
        // Each switch tap flips it; the server later records both switches as No.
        tap(settings.findViewById(R.id.activity_settings_notificationContent));
        tap(settings.findViewById(R.id.activity_settings_calling));
        tap(settings.findViewById(R.id.activity_settings_remindersSMS));
        // The SMS reminder picker is a dialog list, picked by item text.
        clickListItem(awaitDialog("Text message reminders"), "15 minutes");

        // Only the SMS timing is waited for; the other values come from the snapshot taken once it
        // has arrived.
        assertTrue(Host.runUntil(() -> "15 minutes".equals(server.getUserPreferences("drsmith").get("messageReminderTimingSMS")), 20000));
        Map<String, String> up = server.getUserPreferences("drsmith");
        assertEquals("No", up.get("showMessageContentInNotifications"));
        assertEquals("No", up.get("videoCallingEnabled"));
        // The voice reminder was never changed and is recorded as "-".
        assertEquals("-", up.get("messageReminderTimingVoice"));
        assertEquals(CensusSortOrder.NAME, Singletons.getCensusSettings().getSelectedSortOrder());
        // The override is stored as an Integer under SortOrder:Override in the CensusSettings
        // file; NAME is stored as 1.
        assertEquals(Integer.valueOf(1), (Integer) app.getSharedPreferences("CensusSettings", Context.MODE_PRIVATE).getAll().get("SortOrder:Override"));
        assertEquals(java.util.Set.of(102L), Singletons.getCensusSettings().getSelectedProviderIds());
        // The calling switch also reads back as off through the local preferences manager.
        assertFalse(UserPreferencesManager.voiceAndVideoCallingEnabled(app));
    }

    /** Sign out asks first, then returns to the login screen. */
    @Test
    public void signOutReturnsToTheLoginScreen() throws Exception {
        Activity settings = openSettings();
        tap(settings.findViewById(R.id.activity_settings_signOut));
        ((AlertDialog) awaitDialog("Sign out")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The login screen is the next activity started; peeking leaves the intent queued.
        assertTrue(Host.runUntil(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(LoginPasswordScreen.class.getName());
        }, 20000));
        // The stored login state now requires a new sign-in.
        assertTrue(DatabaseHelper.get().getLoginInfo().needsToLogin(app));
    }

    /** Text tone copies the app's raw sounds to the shared Notifications store, then opens the channel's settings. */
    @Test
    public void textTonesCopyTheRawSoundsAndOpenTheChannelSettings() throws Exception {
        // Registers the in-process provider under the MediaStore authority before Settings opens,
        // so the app's inserts and file writes land in its lists.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Activity settings = openSettings();
        tap(settings.findViewById(R.id.activity_settings_textTones));

        assertTrue(Host.runUntil(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS.equals(next.getAction());
        }, 20000));
        // getNextStartedActivity removes the intent the wait above only peeked at.
        assertEquals("pMDChannel", shadowOf(app).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // Six raw sounds are inserted by display name, in this order.
        assertEquals(List.of("pmd_alarm.mp3", "pmd_bell_tower.mp3", "pmd_goat.mp3", "pmd_harp.mp3", "pmd_robot.mp3", "pmd_xylophone.mp3"),
                MediaStoreProvider.names);
        // The third insert, pmd_goat.mp3, is compared byte for byte with its raw resource, which
        // shows the contents were copied and not only rows added.
        try (InputStream raw = app.getResources().openRawResource(R.raw.pmd_goat)) {
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(MediaStoreProvider.files.get(2).toPath()));
        }
    }

    /** Manage storage lists a downloaded photo; marking it and purging deletes its file. */
    @Test
    public void purgingADownloadedPhotoDeletesItsFile() throws Exception {
        Activity settings = openSettings();
        // Added after Settings opens and before the storage screen loads its list.
        PatientAttachment attachment = addDownloadedAttachmentOfDoe("wound.jpg", 77);
        File photo = new File(attachment.filepath);

        Activity items = openStoredPhotos(settings);
        androidx.recyclerview.widget.RecyclerView list = items.findViewById(R.id.patient_attachments_listview_recycler_view);
        // Exactly one row means only the added photo is listed.
        assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getChildCount() == 1, 10000));

        assertEquals("Edit", ((android.widget.TextView) items.findViewById(R.id.view_simpleToolbar_rightButton)).getText().toString());
        tap(items.findViewById(R.id.view_simpleToolbar_rightButton));
        // A condition that never holds makes runUntil idle for the full 300 ms, letting edit mode
        // show its checkboxes.
        Host.runUntil(() -> false, 300);
        tap(list.getChildAt(0).findViewById(R.id.deleteCheckbox));
        tap(items.findViewById(R.id.purgeSelectedButton));
        // Dismissing the deletion notice lets the screen finish.
        awaitDialog("File deleted").dismiss();
        Host.runUntil(() -> items.isFinishing(), 2000);

        // The file is gone, and the record is kept with status FILE_PURGED rather than deleted.
        assertFalse(photo.exists());
        assertTrue(items.isFinishing());
        assertEquals(AttachmentStatus.FILE_PURGED, DatabaseHelper.get().getAttachments().getByLocalId(app, attachment.localId).getStatus());
    }

    /** Manage storage's Photos lists the downloaded photo and not the downloaded PDF beside it. */
    @Test
    public void storagePhotosListHoldsOnlyPhotos() throws Exception {
        Activity settings = openSettings();
        // The two records differ only in name and server id, so the list must tell the photo from
        // the PDF by the file name.
        addDownloadedAttachmentOfDoe("wound.jpg", 9);
        addDownloadedAttachmentOfDoe("labs.pdf", 8);

        Activity items = openStoredPhotos(settings);
        androidx.recyclerview.widget.RecyclerView list = items.findViewById(R.id.patient_attachments_listview_recycler_view);
        assertTrue(Host.runUntil(() -> list.getAdapter() != null, 10000));

        List<String> listed = new ArrayList<>();
        // Reads the adapter's data rather than its child views, so rows not yet laid out still
        // count.
        for (PatientAttachment shown : ((com.fenrolio.android.ui.recyclerview.PatientAttachmentsAdapter) list.getAdapter()).getAttachmentsList()) {
            listed.add(shown.filename);
        }
        assertEquals(List.of("wound.jpg"), listed);
    }

    /** Contact Fenrolio, message: the server's topics; the request reaches the server, then the messages list opens. */
    @Test
    public void supportRequestWithTheServersTopicReachesTheServer() throws Exception {
        Activity settings = openSettings();
        tap(settings.findViewById(R.id.activity_settings_contactPMD));
        ((AlertDialog) awaitDialog("Contact Fenrolio")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog's negative button, clicked above, opens the support message form.
        Activity support = Host.awaitActivity(SupportAndContactPracticeMessageScreen.class);
        Spinner topics = support.findViewById(R.id.request_type_spinner);
        assertTrue(Host.runUntil(() -> topics.getAdapter() != null, 10000));
        // Two entries, with the server's topic at position 1.
        assertEquals(2, topics.getAdapter().getCount());
        assertEquals("Billing question", topics.getAdapter().getItem(1).toString());

        topics.setSelection(1);
        ((EditText) support.findViewById(R.id.request_message_editor)).setText("Invoice 42 is doubled");
        tap(support.findViewById(R.id.request_message_submit));
        assertTrue(Host.runUntil(() -> !server.getSupportRequests().isEmpty(), 10000));
        ((android.app.AlertDialog) awaitDialog("Message sent")).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // The first recorded support request carries the group id and the typed message in its
        // JSON body.
        Model.Posted posted = server.getSupportRequests().get(0);
        assertEquals(1, posted.body.get("groupId").getAsLong());
        assertEquals("Invoice 42 is doubled", posted.body.get("message").getAsString());
        // After the neutral button on the sent dialog, MainActivity is the next activity started.
        assertTrue(Host.runUntil(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        }, 5000));
    }

    /** The legacy settings screens (no route reaches them) open with their preference fragments. */
    @Test
    public void legacySettingsScreensOpen() throws Exception {
        Host.signIn("drsmith");
        // Launched directly by intent; Host.launch returns a controller whose get gives the
        // activity.
        Activity census = Host.launch(CensusSettingsActivity.class, new Intent(app, CensusSettingsActivity.class)).get();
        List<String> censusTexts = Host.texts(census.getWindow().getDecorView());
        // These screens use the platform fragment manager for their preference fragments.
        assertTrue(census.getFragmentManager().findFragmentById(R.id.settings_content) instanceof CensusSettingsFragment);
        assertTrue(censusTexts.toString(), censusTexts.containsAll(List.of("Filters", "Locations", "Providers")));
        // Done finishes the census screen; it is only checked as destroyed after
        // closeFinishedActivities at the end.
        tap(census.findViewById(R.id.settings_done));
        Activity messages = Host.launch(MessagesSettingsActivity.class, new Intent(app, MessagesSettingsActivity.class)).get();
        List<String> messagesTexts = Host.texts(messages.getWindow().getDecorView());
        assertTrue(messages.getFragmentManager().findFragmentById(R.id.settings_content) instanceof MessageSettingsFragment);
        assertTrue(messagesTexts.toString(), messagesTexts.containsAll(List.of("Away message", "Text tone", "30 (group default)")));
        messages.finish();
        Host.closeFinishedActivities();
        assertTrue(census.isDestroyed());
    }

    /**
     * The storage list's "no more files" alert is not left showing without its text and its OK,
     * which closes the screen, when the screen is recreated, as on a rotation; asked again, it
     * shows both.
     */
    @Test
    public void anAlertIsNotLeftShowingEmptyWhenItsScreenIsRecreated() throws Exception {
        Host.signIn("drsmith");
        // Opens the photos list directly with no attachments stored, so Edit brings up the
        // no-more-files alert.
        ActivityController<ManageAppStorageItemsScreen> controller = Host.launch(ManageAppStorageItemsScreen.class,
                ManageAppStorageItemsScreen.newIntent(app, AttachmentMediaType.PHOTO).getIntent());
        androidx.recyclerview.widget.RecyclerView list = controller.get().findViewById(R.id.patient_attachments_listview_recycler_view);
        assertTrue(Host.runUntil(() -> list.getAdapter() != null, 10000));
        tap(controller.get().findViewById(R.id.view_simpleToolbar_rightButton));
        awaitDialog(app.getString(R.string.ManageAppStorageItems_NoMoreAttachmentFilesToDelete));

        // recreate destroys and rebuilds the activity as a configuration change would, leaving the
        // old dialog behind unless something closes it.
        controller.recreate();
        Host.runUntil(() -> false, 300);
        // Every dialog shown so far, including the one from before the recreate, must now be
        // closed; a failure lists that dialog's texts.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(Host.texts(d.getWindow().getDecorView()).toString(), d.isShowing());
        }
        // Edit on the rebuilt activity asks again, and this alert has its OK button.
        tap(controller.get().findViewById(R.id.view_simpleToolbar_rightButton));
        tap(awaitDialog(app.getString(R.string.ManageAppStorageItems_NoMoreAttachmentFilesToDelete)).findViewById(R.id.pmdAlertDialog_positive));
        // OK finishes the screen.
        assertTrue(controller.get().isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** A 2 KB file of Doe's, downloaded to this device and recorded as her patient attachment. */
    private PatientAttachment addDownloadedAttachmentOfDoe(String name, long serverId) throws Exception {
        // 2048 zero bytes, so the recorded filesize is 2048.
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        // The same patient id is used for this lookup and for the mapping below, tying the file to
        // that patient.
        Patient doe = DatabaseHelper.get().getPatients().getPatient(1001, app, true);
        PatientAttachment attachment = new PatientAttachment();
        attachment.filepath = file.getPath();
        attachment.filename = name;
        attachment.filesize = file.length();
        attachment.mappingType = MappingType.PATIENT;
        attachment.mappingId = 1001L;
        attachment.attachmentServerId = serverId;
        // Recorded as downloaded, so the storage screens treat the file as present on the device.
        attachment.setStatus(AttachmentStatus.DOWNLOAD_SUCCESSFUL);
        // Stored through the app's repository; path, name and size come from the file just
        // written.
        new PatientAttachmentsRepository().addPatientAttachment(app, doe, attachment);
        return attachment;
    }

    /** From Settings: manage storage, then its Photos row; returns the list screen. */
    private static Activity openStoredPhotos(Activity settings) {
        tap(settings.findViewById(R.id.activity_settings_manageAppStorage));
        Activity storage = Host.awaitActivity(ManageAppStorageScreen.class);
        tap(storage.findViewById(R.id.activity_manageappstorage_photos));
        return Host.awaitActivity(ManageAppStorageItemsScreen.class);
    }

    /** Signs drsmith in and opens Settings from the census toolbar, as the user does. */
    private Activity openSettings() throws Exception {
        MainActivity main = Host.signIn("drsmith");
        tap(main.findViewById(R.id.activity_main_toolbar_leftAction));
        Activity settings = Host.awaitActivity(SettingsActivity.class);
        // Lets Settings idle 300 ms before the test taps its rows.
        Host.runUntil(() -> false, 300);
        return settings;
    }

    /** Clicks a view the user can see. */
    static void tap(View view) {
        // performClick alone would also click a hidden view, so the visibility check makes the
        // test fail where a user could not tap.
        assertTrue("not shown: " + view, view.isShown());
        view.performClick();
    }

    /** The showing dialog whose texts include text (waits up to 10 s). */
    private static Dialog awaitDialog(String text) {
        // A one-element array lets the lambda hand back its result.
        Dialog[] found = new Dialog[1];
        Host.runUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Every shown dialog is checked on each pass and the last match is kept; dismissed
                // dialogs fail isShowing and are skipped.
                if (d.isShowing() && Host.texts(d.getWindow().getDecorView()).contains(text)) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        }, 10000);
        // The runUntil result is not asserted, so this null check raises the failure and names the
        // text.
        if (found[0] == null) {
            throw new AssertionError("No dialog with " + text);
        }
        return found[0];
    }

    /** Clicks the view showing text in a plain list (ViewGroup filled by the adapter), as the user taps it. */
    private static void clickRow(Activity activity, int listId, String text) {
        // Idles first so the adapter has filled the list.
        Host.runUntil(() -> false, 300);
        View target = find(activity.findViewById(listId), text);
        if (target == null) {
            // The failure lists the texts that are present.
            throw new AssertionError("No row " + text + " in " + Host.texts(activity.findViewById(listId)));
        }
        target.performClick();
        Host.runUntil(() -> false, 300);
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text; partial matches do
     * not count.
     */
    private static View find(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickListItem(Dialog dialog, String text) {
        // Items are matched by the toString of each adapter item.
        ListView list = ((AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i).toString())) {
                // performItemClick with the item's own view and id calls the dialog's item
                // listener as a tap would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("No item " + text);
    }

    /** The host's shared media store, as far as the app uses it: rows by display name, each with a file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so the test can read what the provider instance recorded; both lists are cleared
         * in onCreate when the provider is set up.
         */
        static final List<String> names = new ArrayList<>();
        static final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            names.clear();
            files.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only _ID is returned. A row's id is its 1-based position in names, the same number
            // insert puts in the URI.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
            for (int i = 0; i < names.size(); i++) {
                // With no selection arguments every row matches; otherwise the first argument is
                // compared with the display name, and the selection string itself is ignored.
                if (selectionArgs == null || names.get(i).equals(selectionArgs[0])) {
                    cursor.addRow(new Object[] {i + 1});
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert adds a name and a cache file numbered by the new size; the third insert,
            // for example, returns uri/3 and file media-3.
            names.add(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            files.add(new File(getContext().getCacheDir(), "media-" + names.size()));
            return Uri.withAppendedPath(uri, String.valueOf(names.size()));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Maps the trailing number back to a list index, so uri/3 opens files index 2; a write
            // mode such as "w" creates the file.
            File file = files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // Every entry is reported as MP3 audio.
            return "audio/mpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Accepts deletes and reports zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Accepts updates and reports zero rows.
            return 0;
        }
    }
}
