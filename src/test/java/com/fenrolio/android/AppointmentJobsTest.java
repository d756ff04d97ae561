/*
 * Drives the appointments tab as a user would, against the stub server. It reads the visible
 * patient-name rows, switches the day through the toolbar's date picker, and opens a row's
 * details, checking texts at each step. appointments and collect read rows from the live view
 * tree, so only views that are attached and visible are seen.
 */
package com.fenrolio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrolio.android.main.MainActivity;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The appointments tab of a signed-in doctor (drsmith on
 * stubs/data/practice.json, which books three appointments today and one tomorrow) shows the
 * appointments of the day picked and opens one's details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AppointmentJobsTest {

    @Test
    public void appointmentsShowByTheDayPickedAndOpenTheirDetails() throws Exception {
        Host.startServer();
        MainActivity main = Host.signIn("drsmith");

        VisitJobsTest.tap(main, "Appointments");
        VisitJobsTest.await(main, "Annual physical");
        // The expected order is the order the rows appear in the view tree, top to bottom.
        assertEquals(List.of("NGUYEN, LINH", "MILLER, THOMAS", "DOE, JANE"), appointments(main));

        main.findViewById(R.id.activity_main_toolbar_rightAction).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate tomorrow = new LocalDate().plusDays(1);
        // DatePickerDialog months run 0 to 11 while Joda's getMonthOfYear runs 1 to 12; a tomorrow
        // in March gives 3, which is passed as 2.
        picker.updateDate(tomorrow.getYear(), tomorrow.getMonthOfYear() - 1, tomorrow.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for tomorrow's appointment title makes sure the list has reloaded before its
        // rows are read.
        VisitJobsTest.await(main, "Medication review");
        assertEquals(List.of("DOE, JANE"), appointments(main));
        List<String> dateBar = new ArrayList<>();
        collect(main.getWindow().getDecorView(), R.id.fragment_census_dateBar, dateBar);
        assertEquals(List.of("Tomorrow"), dateBar);

        VisitJobsTest.tapRow(main, "Medication review");
        Activity details = VisitJobsTest.next(AppointmentDetailsScreen.class);
        List<String> shown = Host.texts(details.getWindow().getDecorView());
        for (String text : new String[] {"DOE, JANE", "Medication review", "11:00a", "Riverside Clinic"}) {
            assertTrue(text + " not in " + shown, shown.contains(text));
        }
    }

    /** The patient names of the appointment rows the tab shows, in order. */
    static List<String> appointments(MainActivity main) {
        List<String> names = new ArrayList<>();
        collect(main.getWindow().getDecorView(), R.id.appointment_patient_name, names);
        return names;
    }

    /** The texts of the shown text views with the id (the tabs' fragments share layout ids). */
    private static void collect(View view, int id, List<String> texts) {
        // An invisible or gone view prunes its whole subtree, so rows of hidden tabs that reuse
        // the same ids are not counted.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            // Assumes any view with this id is a TextView; a view of another type here throws
            // ClassCastException.
            texts.add(((TextView) view).getText().toString());
        }
        // Children are visited depth first in index order, so texts come out in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }
}
