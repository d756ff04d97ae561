package com.fenrolio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.searchablelists.DatabaseInsertableListActivity;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.Model;
import stubserver.StubServer;

/**
 * A doctor (drsmith, product line 1 in stubs/data/practice.json)
 * creates, edits, approves and deletes visits on VisitScreen, and approves drafts from the
 * drafts tab, from the signed-in launcher; the server receives the visit changes (16 created,
 * 64 updated, 32 approved, 128 deleted).
 */
@RunWith(RobolectricTestRunner.class)
public class VisitJobsTest {

    @Test
    public void doctorCreatesAVisitWithADiagnosisAndAChargeThenApprovesIt() throws Exception {
        StubServer server = Host.startServer();
        MainActivity main = Host.signIn("drsmith");

        Activity visit = newVisitFor(main, "Doe, Jane");
        pick(visit, R.id.visit_diagnoses_header, "J06.9");
        pick(visit, R.id.visit_charges_header, "Office visits", "99213");
        visit.findViewById(R.id.visit_save).performClick();

        Model.Change created = awaitChange(server, 16);
        assertEquals(List.of(3L), created.list("diagnoses"));
        assertEquals(6L, ((List<Model.VisitCharge>) created.fields.get("charges")).get(0).chargeId);
        assertTrue(visit.isFinishing());

        Activity draft = openVisitFromHistory(main, "Doe, Jane", "99213");
        draft.findViewById(R.id.visit_approve_visit).performClick();
        assertEquals(created.l("visitId"), awaitChange(server, 32).l("visitId"));
        assertEquals(0, serverVisit(server, created.l("visitId")).status);
    }

    @Test
    public void aDraftFromTheServerIsApprovedFromTheDraftsTab() throws Exception {
        StubServer server = Host.startServer();
        Model.Visit draft = server.addDraftVisit("drsmith", 1002, 2, List.of(3L), List.of(2L));
        MainActivity main = Host.signIn("drsmith");

        tap(main, "Drafts");
        assertNotNull(await(main, "BROWN, ROBERT"));
        tap(main, main.getString(R.string.approve_all_drafts));

        assertEquals(draft.id, awaitChange(server, 32).l("visitId"));
        assertEquals(0, serverVisit(server, draft.id).status);
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    /** Dragging a diagnosis to the top is an edit: approving then sends the new order before the approval. */
    @Test
    public void aDraftReorderedByDragIsUpdatedBeforeItIsApproved() throws Exception {
        StubServer server = Host.startServer();
        Model.Visit draft = server.addDraftVisit("drsmith", 1002, 2, List.of(3L, 5L), List.of(2L));
        MainActivity main = Host.signIn("drsmith");
        tap(main, "Drafts");
        tapRow(main, "BROWN, ROBERT");
        Activity visit = next(VisitScreen.class);

        dragRow(visit, R.id.visit_diagnosis_recyclerview, 1, 0);
        visit.findViewById(R.id.visit_approve_visit).performClick();

        awaitChange(server, 32);
        List<Model.Change> changes = server.getUploadedChanges();
        assertEquals(List.of(64, 32), changes.stream().map(c -> c.type).toList());
        assertEquals(List.of(5L, 3L), changes.get(0).list("diagnoses"));
        assertEquals(List.of(5L, 3L), serverVisit(server, draft.id).diagnoses);
    }

    /** A charge's modifier and linked diagnosis (its details screen) reach the server with the saved draft; deleting the draft removes it. */
    @Test
    public void aDraftsChargeDetailsAreSavedThenTheDraftIsDeleted() throws Exception {
        StubServer server = Host.startServer();
        Model.Visit draft = server.addDraftVisit("drsmith", 1001, 2, List.of(3L, 5L), List.of(2L));
        MainActivity main = Host.signIn("drsmith");
        Activity visit = openVisitFromHistory(main, "Doe, Jane", "99214");

        tap(visit, "99214");
        Activity details = next(DatabaseInsertableListActivity.class);
        tap(details, "25");
        details.findViewById(R.id.activity_baseSearchableList_segmentedButton_middle).performClick();
        tap(details, "Z00.00");
        details.findViewById(R.id.activity_baseSearchableList_done).performClick();
        returnResult(visit, details);
        visit.findViewById(R.id.visit_save).performClick();

        Model.VisitCharge charge = ((List<Model.VisitCharge>) awaitChange(server, 64).fields.get("charges")).get(0);
        assertEquals(List.of(1L), charge.modifiers);
        assertEquals(List.of(5L), charge.linkedDiagnoses);

        visit = openVisitFromHistory(main, "Doe, Jane", "99214");
        visit.findViewById(R.id.visit_delete_visit).performClick();
        settle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(draft.id, awaitChange(server, 128).l("visitId"));
        assertTrue(serverVisit(server, draft.id).deleted);
    }

    /** A discharge charge on an active patient's new visit asks to discharge; yes, with a date, deactivates the patient too. */
    @Test
    public void aDischargeChargeDeactivatesThePatientWithTheVisit() throws Exception {
        StubServer server = Host.startServer();
        MainActivity main = Host.signIn("drsmith");
        Activity visit = newVisitFor(main, "Doe, Jane");
        pick(visit, R.id.visit_diagnoses_header, "J06.9");
        pick(visit, R.id.visit_charges_header, "Hospital", "99238");
        visit.findViewById(R.id.visit_save).performClick();
        settle(300);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(List.of(5L), ((List<Model.VisitCharge>) awaitChange(server, 16).fields.get("charges")).stream().map(c -> c.chargeId).toList());
        Model.Change discharge = awaitChange(server, 8);
        assertEquals(1001L, discharge.l("patientId"));
        assertFalse(discharge.b("isActive"));
    }

    /** A visit screen closed with back stops receiving the app's broadcasts: none of its receivers stays registered. */
    @Test
    public void aClosedVisitScreenLeavesNoReceiverRegistered() throws Exception {
        Host.startServer();
        MainActivity main = Host.signIn("drsmith");
        Activity visit = newVisitFor(main, "Doe, Jane");

        visit.onBackPressed();
        settle(300);

        assertTrue(visit.isDestroyed());
        assertTrue(shadowOf(main.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.getBroadcastReceiver().getClass().getEnclosingClass() == VisitScreen.class));
    }

    /** A draft's added diagnosis and changed message to the biller survive a rotation and reach the server on save. */
    @Test
    public void aDraftsEditsSurviveARotation() throws Exception {
        StubServer server = Host.startServer();
        Model.Visit draft = server.addDraftVisit("drsmith", 1001, 2, List.of(3L, 5L), List.of(2L));
        draft.note = "Bill the clinic.";
        MainActivity main = Host.signIn("drsmith");
        Activity visit = openVisitFromHistory(main, "Doe, Jane", "99214");
        pick(visit, R.id.visit_diagnoses_header, "E11.9");
        ((TextView) visit.findViewById(R.id.visit_message_to_biller)).setText("Bill the patient.");

        ActivityController<?> controller = Host.controllerOf(visit);
        controller.recreate();
        settle(1000);
        controller.get().findViewById(R.id.visit_save).performClick();

        Model.Change updated = awaitChange(server, 64);
        assertEquals(List.of(2L, 3L, 5L), updated.list("diagnoses"));
        assertEquals("Bill the patient.", updated.s("note"));
    }

    // ------------------------------------------------------------------ driving the screens

    /** From the census of the main screen: the patient, then "Create visit"; returns VisitScreen. */
    static Activity newVisitFor(MainActivity main, String patientName) throws Exception {
        Activity patient = openPatient(main, patientName);
        patient.findViewById(R.id.patient_create_visit).performClick();
        settle(500);
        return next(VisitScreen.class);
    }

    /** Taps the patient's census row (again while the census is being reloaded) until the patient's screen starts. */
    static Activity openPatient(MainActivity main, String patientName) throws Exception {
        for (int i = 0; i < 3 && shadowOf(main.getApplication()).peekNextStartedActivity() == null; i++) {
            tapRow(main, patientName);
            Host.runUntil(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null, 3000);
        }
        return next(PatientScreen.class);
    }

    /** The patient's screen from the census, then the visit in its visit history showing the text. */
    static Activity openVisitFromHistory(MainActivity main, String patientName, String visitText) throws Exception {
        Activity patient = openPatient(main, patientName);
        tap(patient, visitText);
        return next(VisitScreen.class);
    }

    /** Opens a picker from the screen's view, taps the rows with the texts in turn, taps Done and hands the result back. */
    static Activity pick(Activity screen, int openerId, String... rows) throws Exception {
        screen.findViewById(openerId).performClick();
        Activity list = next(null);
        for (String row : rows) {
            tap(list, row);
        }
        list.findViewById(R.id.activity_baseSearchableList_done).performClick();
        returnResult(screen, list);
        return list;
    }

    static Activity next(Class<? extends Activity> expected) throws Exception {
        Activity next = Host.followStartedActivity();
        assertNotNull("no screen started", next);
        if (expected != null) {
            assertEquals(expected, next.getClass());
        }
        settle(500);
        return next;
    }

    /** Delivers the finished screen's result to the screen that started it, as the system does. */
    static void returnResult(Activity caller, Activity callee) {
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        settle(300);
    }

    static void settle(long ms) {
        Host.runUntil(() -> false, ms);
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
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

    /** The view showing the text, once the screen shows it (up to 10 s), or null. */
    static View await(Activity screen, String text) {
        Host.runUntil(() -> find(screen.getWindow().getDecorView(), text) != null, 10000);
        return find(screen.getWindow().getDecorView(), text);
    }

    /** Clicks the view showing the text, or the nearest ancestor that handles clicks, or its row of a list view. */
    static void tap(Activity screen, String text) {
        View view = await(screen, text);
        assertNotNull("no \"" + text + "\" in " + Host.texts(screen.getWindow().getDecorView()), view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle(300);
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        settle(300);
    }

    /** Taps (touch down and up) the RecyclerView row showing the text, for lists that handle touches themselves. */
    static void tapRow(Activity screen, String text) {
        View row = await(screen, text);
        assertNotNull("no \"" + text + "\" in " + Host.texts(screen.getWindow().getDecorView()), row);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        RecyclerView list = (RecyclerView) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(300);
    }

    /** Drags the row at one position of a DragListView by its handle (long press, moves, release) onto another position. */
    static void dragRow(Activity screen, int listId, int from, int to) {
        DragListView list = screen.findViewById(listId);
        RecyclerView rows = list.getRecyclerView();
        View row = rows.getChildAt(from);
        View target = rows.getChildAt(to);
        View handle = row.findViewById(R.id.diagnosis_or_charge_drag_icon);
        assertTrue(handle.isShown());
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        float targetY = target.getTop() + 2;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        assertTrue(handle.performLongClick());
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, x, y + (targetY - y) * i / 10, 0));
            settle(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x, targetY, 0));
        settle(1000);
    }

    static Model.Change awaitChange(StubServer server, int type) {
        assertTrue("no change " + type + " reached the server: " + server.getUploadedChanges(),
                Host.runUntil(() -> !server.getUploadedChanges(type).isEmpty(), 20000));
        List<Model.Change> changes = server.getUploadedChanges(type);
        return changes.get(changes.size() - 1);
    }

    static Model.Visit serverVisit(StubServer server, long id) {
        return server.getVisits().stream().filter(v -> v.id == id).findFirst().orElseThrow();
    }
}
