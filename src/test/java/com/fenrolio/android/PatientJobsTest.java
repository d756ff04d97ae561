package com.fenrolio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.fenrolio.android.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.Model;
import stubserver.StubServer;

/**
 * A signed-in doctor (drsmith on stubs/data/practice.json) opens Doe,
 * Jane from the census and edits her on PatientScreen, through the list pickers, or puts her on
 * another census group; the change reaches the server.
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

    /**
     * drsmith made a multi-census user on the web, with Doe, Jane on the ICU team's census and
     * Brown, Robert on the Ward team's: Doe, Jane goes on the Ward team from her census groups.
     */
    @Test
    public void aPatientPutOnAnotherCensusGroupIsOnBothOnTheServerAndItsCensus() throws Exception {
        StubServer server = Host.startServer();
        server.addGroup(201, 2, "ICU team", List.of("drsmith"));
        server.addGroup(202, 2, "Ward team", List.of("drsmith"));
        server.changePatient(1001, p -> p.censusGroups.put(201L, 101L));
        server.changePatient(1002, p -> p.censusGroups.put(202L, 101L));
        server.setUserPreference("drsmith", "isMultiCensusGroup", "true");
        MainActivity main = Host.signIn("drsmith");
        assertEquals(List.of("Doe, Jane"), CensusJobsTest.awaitCensus(main, 1));

        Activity patient = VisitJobsTest.openPatient(main, "Doe, Jane");
        patient.findViewById(R.id.patient_button_move_to_census).performClick();
        Activity groups = VisitJobsTest.next(PatientCensusGroupsScreen.class);
        assertFalse(groups.findViewById(R.id.census_groups_patient_nonaccessible).isShown());
        View ward = VisitJobsTest.find(groups.getWindow().getDecorView(), "Ward team");
        while (ward.findViewById(R.id.patient_census_switch) == null) {
            ward = (View) ward.getParent();
        }
        ward.findViewById(R.id.patient_census_switch).performClick();
        groups.findViewById(R.id.census_groups_patient_list_button_done).performClick();
        VisitJobsTest.returnResult(patient, groups);
        String activeOn = ((TextView) patient.findViewById(R.id.patient_section_move_to_census_activation_text)).getText().toString();
        assertTrue(activeOn, activeOn.contains("ICU team") && activeOn.contains("Ward team"));
        patient.findViewById(R.id.patient_save).performClick();

        assertTrue(Host.runUntil(() -> CensusJobsTest.serverPatient(server, 1001).censusGroups.equals(Map.of(201L, 101L, 202L, 101L)), 20000));
        main.findViewById(R.id.fragment_census_addFilterButton).performClick();
        View drawer = main.findViewById(R.id.fragment_censusSettings_flipper);
        main.findViewById(R.id.censusSettings_census).performClick();
        CensusJobsTest.tapView(drawer, "Ward team");
        assertEquals(List.of("Doe, Jane", "Brown, Robert"), CensusJobsTest.awaitCensus(main, 2));
    }

    /**
     * drsmith, who may not manage every census, sees Doe, Jane on the ICU team's census and on a
     * census group the device does not hold: her census groups open with the ICU team listed,
     * and Done hands both back.
     */
    @Test
    public void aPatientOnACensusGroupTheDeviceDoesNotHoldStillOpensHerCensusGroups() throws Exception {
        StubServer server = Host.startServer();
        server.addGroup(201, 2, "ICU team", List.of("drsmith"));
        server.changePatient(1001, p -> {
            p.censusGroups.put(201L, 101L);
            p.censusGroups.put(299L, 101L);
        });
        server.setUserPreference("drsmith", "isMultiCensusGroup", "true");
        server.setUserPreference("drsmith", "allCensusManagementAccess", "false");
        MainActivity main = Host.signIn("drsmith");
        CensusJobsTest.awaitCensus(main, 1);

        Activity patient = VisitJobsTest.openPatient(main, "Doe, Jane");
        patient.findViewById(R.id.patient_button_move_to_census).performClick();
        Activity groups = VisitJobsTest.next(PatientCensusGroupsScreen.class);
        assertNotNull(VisitJobsTest.await(groups, "ICU team"));
        groups.findViewById(R.id.census_groups_patient_list_button_done).performClick();
        assertTrue(groups.isFinishing());
        assertEquals(Set.of(201L, 299L), PatientCensusGroupsScreen.parseResult(shadowOf(groups).getResultIntent()).getCensusGroups().keySet());
    }

    /** Opens the picker from the screen's button, taps the row and hands the choice back. */
    static void choose(Activity screen, int buttonId, String row) throws Exception {
        screen.findViewById(buttonId).performClick();
        Activity list = VisitJobsTest.next(null);
        VisitJobsTest.tap(list, row);
        VisitJobsTest.returnResult(screen, list);
    }
}
