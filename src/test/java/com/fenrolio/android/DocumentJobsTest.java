/*
 * Tests that a clinical note, patient document answers and visit document answers edited on screen
 * reach the stub server. Each test starts a fresh server, signs in drsmith, opens a screen through
 * VisitJobsTest's helpers, edits it, taps save, then polls the server for uploaded changes or
 * stored answers. Question rows are found by label with answerRow; tapping one opens an editor
 * screen, whose result is handed back to the calling screen with returnResult. The second group
 * checks edge cases: where initials go, a note that cannot be saved, cleared select answers,
 * number, date and time formats, and practice edits that block a visit's save.
 */
package com.fenrolio.android;

import static com.fenrolio.android.VisitJobsTest.awaitChange;
import static com.fenrolio.android.VisitJobsTest.next;
import static com.fenrolio.android.VisitJobsTest.openPatient;
import static com.fenrolio.android.VisitJobsTest.pick;
import static com.fenrolio.android.VisitJobsTest.returnResult;
import static com.fenrolio.android.VisitJobsTest.settle;
import static com.fenrolio.android.VisitJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.fenrolio.android.main.MainActivity;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.Model;
import stubserver.StubServer;

/**
 * A patient's clinical note, and the answers of patient documents
 * (patient screen) and visit documents (visit screen), edited from the signed-in launcher, reach
 * the server (PatientUpdatedChange with flag 2, DocumentAnswerUpdatedChange 2048).
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {

    @Test
    public void aClinicalNoteEditedFromThePatientScreenReachesTheServer() throws Exception {
        StubServer server = Host.startServer();
        Activity note = openDoesClinicalNote();
        // In a fresh editor the cursor sits at the start, so the initials and date go in before
        // the existing note.
        note.findViewById(R.id.clinical_note_add_initials).performClick();
        EditText editor = note.findViewById(R.id.clinical_note_editor);
        editor.getText().insert(editor.getSelectionStart(), "Sulfa allergy.");
        note.findViewById(R.id.clinical_note_save).performClick();

        // Waits for an uploaded change of kind 2, the kind a patient update is sent as.
        Model.Change change = awaitChange(server, 2);
        assertEquals(1001L, change.l("patientId"));
        // The expected date is taken in the New York time zone in M/d/yy form, with no leading
        // zeros.
        String today = LocalDate.now(DateTimeZone.forID("America/New_York")).toString("M/d/yy");
        // The expected text shows that Add initials left the cursor after "JSm <date> " and before
        // a line break, so the typed words land between the initials and the old note.
        assertEquals("JSm " + today + " Sulfa allergy.\nPenicillin allergy.", change.s("clinicalNote"));
    }

    @Test
    public void aPatientDocumentAnswerReachesTheServer() throws Exception {
        StubServer server = Host.startServer();
        MainActivity main = Host.signIn("drsmith");
        Activity patient = openPatient(main, "Doe, Jane");

        answer(patient, "Tobacco use", "Former");
        answerRow(patient, "Occupation").performClick();
        Activity text = next(DocumentQuestionEditTextScreen.class);
        ((EditText) text.findViewById(R.id.edit_text_answer_editor)).setText("Teacher");
        text.findViewById(R.id.edit_text_answer_done).performClick();
        returnResult(patient, text);
        patient.findViewById(R.id.patient_save).performClick();

        // Waits for exactly two stored answers: question 21 gets the select option and question 22
        // gets the typed text.
        assertTrue(Host.runUntil(() -> server.getAnswers().size() == 2, 20000));
        assertEquals("Former", serverAnswer(server, 1001, 21).answerValue);
        assertEquals("Teacher", serverAnswer(server, 1001, 22).answerValue);
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    /** Initials added with the cursor at the end of the note go there, and the cursor stays after them. */
    @Test
    public void initialsAddedAtTheEndOfAClinicalNoteKeepTheTypedTextAfterThem() throws Exception {
        StubServer server = Host.startServer();
        Activity note = openDoesClinicalNote();
        EditText editor = note.findViewById(R.id.clinical_note_editor);
        editor.append("\n");
        // Moving the cursor after the added line break places the initials at the very end of the
        // note.
        editor.setSelection(editor.length());
        note.findViewById(R.id.clinical_note_add_initials).performClick();
        editor.getText().insert(editor.getSelectionStart(), "Sulfa allergy.");
        note.findViewById(R.id.clinical_note_save).performClick();

        String today = LocalDate.now(DateTimeZone.forID("America/New_York")).toString("M/d/yy");
        // The trailing line break stays after the typed words, as it did in the first note test.
        assertEquals("Penicillin allergy.\nJSm " + today + " Sulfa allergy.\n", awaitChange(server, 2).s("clinicalNote"));
    }

    /** A clinical note whose patient was removed (on another device) while it was edited is not saved: the screen stays open instead of closing as if it were. */
    @Test
    public void aClinicalNoteThatCannotBeSavedKeepsItsScreenOpen() throws Exception {
        StubServer server = Host.startServer();
        Activity note = openDoesClinicalNote();
        ((EditText) note.findViewById(R.id.clinical_note_editor)).append(" Sulfa allergy.");

        // The server marks the patient deleted, and the sync brings the deletion down; the save
        // waits until the patient is gone from the local database.
        server.changePatient(1001, p -> p.deleted = true);
        com.fenrolio.android.sync.SyncActions.syncNow(note);
        assertTrue(Host.runUntil(() -> com.fenrolio.android.database.DatabaseHelper.get().getPatients().getPatient(1001, note, false) == null, 20000));
        note.findViewById(R.id.clinical_note_save).performClick();
        // Gives the save 500 ms to finish the screen if it were going to.
        settle(500);

        assertFalse(note.isFinishing());
    }

    /** The blank row of a select question clears its answer, and the cleared answer is saved too. */
    @Test
    public void aClearedSelectAnswerReachesTheServer() throws Exception {
        StubServer server = Host.startServer();
        MainActivity main = Host.signIn("drsmith");
        Activity patient = openPatient(main, "Doe, Jane");
        answer(patient, "Tobacco use", "Former");
        patient.findViewById(R.id.patient_save).performClick();
        // The first save must upload one change of kind 2048 before the answer is cleared, so the
        // second count of two proves that the clearing was sent as a change of its own.
        assertTrue(Host.runUntil(() -> server.getUploadedChanges(2048).size() == 1, 20000));

        patient = openPatient(main, "Doe, Jane");
        // " - " is the select list's blank row.
        answer(patient, "Tobacco use", " - ");
        patient.findViewById(R.id.patient_save).performClick();

        assertTrue(Host.runUntil(() -> server.getUploadedChanges(2048).size() == 2, 20000));
        assertEquals("", serverAnswer(server, 1001, 21).answerValue);
    }

    /** Numbers are kept signed decimals as typed; dates come from the date picker, times from the time picker. */
    @Test
    public void numberDateAndTimeAnswersReachTheServerInTheirFormats() throws Exception {
        StubServer server = Host.startServer();
        MainActivity main = Host.signIn("drsmith");
        Activity patient = openPatient(main, "Doe, Jane");

        answerRow(patient, "Drinks per week").performClick();
        Activity text = next(DocumentQuestionEditTextScreen.class);
        EditText editor = text.findViewById(R.id.edit_text_answer_editor);
        // The keystrokes are appended one at a time, so the editor handles each one as it is
        // typed; of "-", ".", "5", "-", "x" the server stores -0.5: a zero is added before the
        // point, and the second minus and the letter are dropped.
        for (String typed : new String[] {"-", ".", "5", "-", "x"}) {
            editor.append(typed);
        }
        text.findViewById(R.id.edit_text_answer_done).performClick();
        returnResult(patient, text);

        answerRow(patient, "Last flu shot").performClick();
        settle(300);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month 9 is stored as 10; the answer is
        // written with a two-digit month and day and a four-digit year.
        date.updateDate(2026, 9, 3);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        answerRow(patient, "Usual bedtime").performClick();
        settle(300);
        // The time picker is a DialogFragment tagged "timePicker" in the patient screen's support
        // fragment manager, not a dialog from ShadowDialog.
        Dialog time = ((DialogFragment) ((PMDActivity) patient).getSupportFragmentManager().findFragmentByTag("timePicker")).getDialog();
        TimePicker picker = time.findViewById(R.id.dialog_timePicker_timePicker);
        picker.setHour(22);
        picker.setMinute(15);
        // 22:15 is stored as "2215", on the 24-hour clock with no separator.
        time.findViewById(R.id.dialog_timePicker_ok).performClick();
        settle(300);
        patient.findViewById(R.id.patient_save).performClick();

        assertTrue(Host.runUntil(() -> server.getAnswers().size() == 3, 20000));
        assertEquals("-0.5", serverAnswer(server, 1001, 23).answerValue);
        assertEquals("10/03/2026", serverAnswer(server, 1001, 24).answerValue);
        assertEquals("2215", serverAnswer(server, 1001, 25).answerValue);
    }

    /**
     * The practice's edits (stubs/data/practice.json): low back pain (M54.50) requires the progress
     * note, shown on the visit; 99232 requires E11.9, offered in the visit's edits. The save is
     * refused until both are met; then the visit and its progress note answers reach the server.
     */
    @Test
    public void editsHoldTheVisitUntilItsProgressNoteAndDiagnosisAreThere() throws Exception {
        StubServer server = Host.startServer();
        MainActivity main = Host.signIn("drsmith");
        Activity visit = VisitJobsTest.newVisitFor(main, "Brown, Robert");
        pick(visit, R.id.visit_diagnoses_header, "M54.50");
        pick(visit, R.id.visit_charges_header, "Hospital", "99232");

        visit.findViewById(R.id.visit_save).performClick();
        settle(500);
        // The latest dialog is taken to be the refusal; it must be showing, and the visit must
        // stay open after it is dismissed.
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        refused.dismiss();
        assertFalse(visit.isFinishing());

        // E11.9 is tapped in the visit's edits, which offer the diagnosis that 99232 requires.
        tap(visit, "E11.9");
        answerRow(visit, "*Chief complaint").performClick();
        Activity text = next(DocumentQuestionEditTextScreen.class);
        ((EditText) text.findViewById(R.id.edit_text_answer_editor)).setText("Back pain");
        text.findViewById(R.id.edit_text_answer_done).performClick();
        returnResult(visit, text);
        answer(visit, "*Smoker", "No");
        visit.findViewById(R.id.visit_save).performClick();

        // A change of kind 16 carries the new visit; its diagnoses are sent as a list of ids.
        Model.Change created = awaitChange(server, 16);
        assertEquals(List.of(4L, 2L), created.list("diagnoses"));
        // Three answers arrive even though the test answers only two questions: question 13, left
        // unanswered, is stored as "0".
        assertTrue(Host.runUntil(() -> server.getAnswers().size() == 3, 20000));
        assertEquals("Back pain", serverAnswer(server, 1002, 11).answerValue);
        // The progress note answers carry the id of the visit created in the same save.
        assertEquals(created.l("visitId"), serverAnswer(server, 1002, 11).visitId);
        assertEquals("No", serverAnswer(server, 1002, 12).answerValue);
        assertEquals("0", serverAnswer(server, 1002, 13).answerValue);
    }

    /** Signs drsmith in and opens Doe's clinical note from her patient screen. */
    static Activity openDoesClinicalNote() throws Exception {
        // Tapping the note's text on the patient screen opens ClinicalNoteScreen.
        tap(openPatient(Host.signIn("drsmith"), "Doe, Jane"), "Penicillin allergy.");
        return next(ClinicalNoteScreen.class);
    }

    /** Opens the select question's list from the screen, picks the option and hands the result back. */
    static void answer(Activity screen, String questionLabel, String option) throws Exception {
        answerRow(screen, questionLabel).performClick();
        Activity select = next(DocumentQuestionEditSelectScreen.class);
        tap(select, option);
        returnResult(screen, select);
    }

    static Model.Answer serverAnswer(StubServer server, long patientId, long questionId) {
        // Throws NoSuchElementException when the server holds no answer for that patient and
        // question.
        return server.getAnswers().stream().filter(a -> a.patientId == patientId && a.questionId == questionId).findFirst().orElseThrow();
    }

    /** The answer row under a document question's label (tapping it opens the question's editor). */
    static View answerRow(Activity screen, String questionLabel) {
        View label = VisitJobsTest.await(screen, questionLabel);
        assertNotNull("no question " + questionLabel, label);
        // Climbs from the label to its ancestor that sits directly in the TableLayout, that is,
        // the label's table row.
        while (!(label.getParent() instanceof TableLayout)) {
            label = (View) label.getParent();
        }
        ViewGroup table = (ViewGroup) label.getParent();
        // The answer row is the table's next child after the label's row; if the label's row is
        // the last child, getChildAt returns null.
        return table.getChildAt(table.indexOfChild(label) + 1);
    }
}
