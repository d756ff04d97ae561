package com.fenrolio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.fenrolio.android.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Model;
import stubserver.StubServer;

/**
 * J14 (jobs.md 2.4): a signed-in doctor (drsmith on stubs/data/practice.json) opens Doe, Jane
 * from the census and edits her on PatientScreen, through the list pickers; the change reaches
 * the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientJobsTest {

    @Test
    public void aPatientEditedThroughThePickersReachesTheServer() throws Exception {
        StubServer server = Host.startServer();
        MainActivity main = Host.signIn("drsmith");

        Activity patient = VisitJobsTest.openPatient(main, "Doe, Jane");
        ((TextView) patient.findViewById(R.id.patient_screen_room_edit_text_value)).setText("512");
        choose(patient, R.id.patient_button_pcp, "Self-referred");
        choose(patient, R.id.patient_button_rounding, "Lee, Alan");
        assertEquals("Lee, Alan", ((TextView) patient.findViewById(R.id.patient_button_rounding)).getText().toString());
        patient.findViewById(R.id.patient_save).performClick();

        assertTrue(Host.runUntil(() -> "512".equals(CensusJobsTest.serverPatient(server, 1001).room), 20000));
        Model.Patient stored = CensusJobsTest.serverPatient(server, 1001);
        assertEquals(2, stored.pcpId);
        assertEquals(102, stored.roundingProviderId);
        assertTrue(stored.isActive);
        assertTrue(patient.isFinishing());
    }

    /** Opens the picker from the screen's button, taps the row and hands the choice back. */
    static void choose(Activity screen, int buttonId, String row) throws Exception {
        screen.findViewById(buttonId).performClick();
        Activity list = VisitJobsTest.next(null);
        VisitJobsTest.tap(list, row);
        VisitJobsTest.returnResult(screen, list);
    }
}
