/*
 * Robolectric tests that drive the app from drsmith's signed-in MainActivity against a stub server
 * that setUp starts fresh for each test. One test installs PhoneBookProvider as the contacts
 * authority, walks Settings to the contact scan, grants READ_CONTACTS, and checks what was posted
 * and what the dialog shows. The other invites a patient from PatientScreen, sends the message,
 * waits until the server and the local database both show the invite, then resends it. Every wait
 * goes through Host.runUntil, which idles the main looper, closes finished activities and runs
 * started services on each poll.
 */
package com.fenrolio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.contacts.MessagesAddContactScreen;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.StubServer;

/**
 * Finding contacts from the phone book and inviting a patient, then resending the invite,
 * from drsmith's signed-in MainActivity with the replacement server behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    private Application app;
    private StubServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // startServer stops any server still running, so the posted lists start empty and the
        // size-1 assertions below count only this test's posts.
        server = Host.startServer();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The syncs a test's screens asked for run to their end (a sync left queued would block the next sign-in). */
    @After
    public void tearDown() {
        // The result of runUntil is not checked, so services still queued after 10 s end the test
        // without failing it.
        Host.runUntil(() -> shadowOf(app).peekNextStartedService() == null, 10000);
    }

    /** Settings, Find contacts: the phone book's numbers reach the server, which names the colleagues found. */
    @Test
    public void findContactsPostsThePhoneBookAndShowsTheColleaguesFound() throws Exception {
        // Registered before sign-in, so any later query on the contacts authority gets this phone
        // book.
        Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY);
        MainActivity main = Host.signIn("drsmith");
        tap(main.findViewById(R.id.activity_main_toolbar_leftAction));
        Activity settings = Host.awaitActivity(SettingsActivity.class);
        tap(settings.findViewById(R.id.activity_settings_findContacts));
        Activity scan = Host.awaitActivity(ScanContactsScreen.class);

        tap(scan.findViewById(R.id.add_contacts));
        // Comparing whole lists checks that READ_CONTACTS was the only permission asked for;
        // granting it delivers the result to the scan screen, which then reads the phone book and
        // posts it.
        assertEquals(List.of(Manifest.permission.READ_CONTACTS), List.of(Host.answerPermissionRequest(scan, true)));
        // The dialog names the colleague "Lee, Alan", while the phone book holds "Alan Lee".
        Dialog found = awaitDialog("Lee, Alan");

        assertEquals(1, server.getPostedContacts().size());
        assertEquals(101, server.getPostedContacts().get(0).profileId);
        // The numbers are posted in phone-book order and in the form they were typed; the fourth
        // row, whose number is empty, is left out.
        assertEquals("[\"(555) 010-0102\",\"555.010.0103\",\"555-777-0000\"]",
                server.getPostedContacts().get(0).body.get("contactPhoneNumbers").toString());
        assertTrue(Host.texts(found.getWindow().getDecorView()).toString().contains("Jones, Mary"));
        ((android.app.AlertDialog) found).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // runUntil gives up silently, so the next line is what fails if the screen never finishes.
        Host.runUntil(scan::isFinishing, 2000);
        assertTrue(scan.isFinishing());
    }

    /** A patient invited from PatientScreen becomes pending on the server; Resend invite reaches the server. */
    @Test
    public void invitingAPatientThenResendingTheInviteReachesTheServer() throws Exception {
        MainActivity main = Host.signIn("drsmith");
        // tapCensusRow waits up to 10 s for the census, which MainActivity loads in the
        // background.
        tapCensusRow(main, "Doe, Jane");
        PatientScreen patient = Host.awaitActivity(PatientScreen.class);
        tap(patient.findViewById(R.id.patient_addToPmd));
        MessagesAddContactScreen invite = Host.awaitActivity(MessagesAddContactScreen.class);
        // The invite form comes prefilled with the patient's phone number.
        assertEquals("555-010-2001", ((EditText) invite.findViewById(R.id.add_contact_phone)).getText().toString());
        tap(invite.findViewById(R.id.button_send_invite));
        assertTrue(invite.isFinishing());
        // Robolectric does not pass a finished activity's result back to its caller, so the
        // invite's result code and data are handed to the patient screen here; it then goes on to
        // ComposeSingleMessageScreen.
        shadowOf(patient).receiveResult(invite.getIntent(), shadowOf(invite).getResultCode(), shadowOf(invite).getResultIntent());

        ComposeSingleMessageScreen compose = Host.awaitActivity(ComposeSingleMessageScreen.class);
        ((EditText) compose.findViewById(R.id.messages_compose_box)).setText("Please join so we can message");
        tap(compose.findViewById(R.id.messages_compose_send_button));
        // Both waits are wrapped in assertTrue, so a timeout after 20 s fails the test; the server
        // is checked first, then the local copy that sync brings back.
        assertTrue(Host.runUntil(() -> server.getPatients().stream().anyMatch(p -> p.id == 1001 && p.inviteStatus == 1), 20000));
        assertTrue(Host.runUntil(() -> DatabaseHelper.get().getPatients().getPatient(1001, app, false).getInviteStatus() == PatientInviteStatus.PENDING, 20000));
        // Closing the finished invite, compose and patient screens resumes MainActivity, so its
        // census row can be tapped again.
        Host.closeFinishedActivities();

        tapCensusRow(main, "Doe, Jane");
        patient = Host.awaitActivity(PatientScreen.class);
        tap(patient.findViewById(R.id.patient_resendInviteButton));
        Dialog result = awaitDialog("OK");
        assertEquals(1, server.getPosted("inviteResend").size());
        assertEquals(1001, server.getPosted("inviteResend").get(0).body.get("patientId").getAsLong());
        // The dialog's texts are passed as the failure message, so a mismatch shows what the
        // dialog actually said.
        assertTrue(Host.texts(result.getWindow().getDecorView()).toString(), Host.texts(result.getWindow().getDecorView()).toString().contains("Jane"));
    }

    // ---------------------------------------------------------------- helpers

    private static void tap(View view) {
        // A condition that never holds makes runUntil run the looper, activity cleanup and
        // services for a fixed 200 ms, so layout and pending work settle before visibility is
        // checked.
        Host.runUntil(() -> false, 200);
        assertTrue("not shown: " + view, view.isShown());
        view.performClick();
    }

    /** Taps the census row showing text, as a finger would (the list takes taps through its touch listener). */
    private static void tapCensusRow(MainActivity main, String text) {
        RecyclerView list = main.findViewById(R.id.fragment_census_list);
        // A one-slot array lets the polling lambda hand back the row, which a local variable could
        // not do.
        View[] row = new View[1];
        Host.runUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // When several rows match, the last match wins.
                if (Host.texts(list.getChildAt(i)).contains(text)) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        }, 10000);
        if (row[0] == null) {
            // The error lists the list's texts, child count and adapter, which shows whether the
            // census never loaded or loaded without this row.
            throw new AssertionError("No census row " + text + " in " + Host.texts(list) + " children=" + list.getChildCount() + " adapter=" + list.getAdapter());
        }
        // getLeft and getTop are relative to the list, which is the view receiving the events; for
        // example, a row at left 0, width 1080, top 200 and height 100 is tapped at (540, 250).
        float x = row[0].getLeft() + row[0].getWidth() / 2f;
        float y = row[0].getTop() + row[0].getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down at the same point, so the list's touch listener
        // sees a tap rather than a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The showing dialog whose texts include text (waits up to 10 s). */
    private static Dialog awaitDialog(String text) {
        Dialog[] found = new Dialog[1];
        Host.runUntil(() -> {
            // The shown-dialogs list keeps dialogs that have since been dismissed, so isShowing
            // filters them out; the last match wins.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && Host.texts(d.getWindow().getDecorView()).toString().contains(text)) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        }, 10000);
        if (found[0] == null) {
            throw new AssertionError("No dialog with " + text);
        }
        return found[0];
    }

    /** The host's contacts provider, holding a small phone book: two colleagues and a number no one has. */
    public static class PhoneBookProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query gets the same four rows, whatever its uri, projection, selection or sort
            // order.
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[] {1, "Alan Lee", "(555) 010-0102"});
            cursor.addRow(new Object[] {2, "Mary Jones", "555.010.0103"});
            cursor.addRow(new Object[] {3, "Plumber", "555-777-0000"});
            // A contact with an empty number, which the find-contacts test expects to be left out
            // of the post.
            cursor.addRow(new Object[] {4, "No number", ""});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored: insert returns no uri, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
