/*
 * Robolectric tests that start a stub server, sign in as one doctor and drive the census screen of
 * MainActivity with clicks, text and synthetic touch events, then check the on-screen rows, the
 * title, dialogs and what reached the server. Every test starts its own server and signs in before
 * touching the census, and most first wait for the two active rows with awaitCensus. The helpers
 * read names only from the RecyclerView's laid-out children, so the tall-screen qualifier keeps
 * every row laid out. Server data is changed either through changePatient or by reflection on the
 * server's store, and always before the sync that should carry it.
 */
package com.fenrolio.android;

import static com.fenrolio.android.VisitJobsTest.awaitChange;
import static com.fenrolio.android.VisitJobsTest.next;
import static com.fenrolio.android.VisitJobsTest.returnResult;
import static com.fenrolio.android.VisitJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenrolio.android.database.DatabaseAdapter;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.LocationsTableHelper;
import com.fenrolio.android.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import stubserver.Model;
import stubserver.StubServer;

/**
 * The census tab of a signed-in doctor (drsmith on
 * stubs/data/practice.json: Doe, Jane in 412B and Brown, Robert in 415 are active at Mercy General
 * Hospital; Nguyen, Linh and Miller, Thomas are inactive), on a screen tall enough to show every
 * row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CensusJobsTest {

    @Test
    public void censusListsTheActivePatientsAndSearchSortAndLocationFilterChangeIt() throws Exception {
        Host.startServer();
        MainActivity main = Host.signIn("drsmith");
        // The order asserted here is the census's starting order; the Name sort later reverses
        // these same two rows.
        assertEquals(List.of("Doe, Jane", "Brown, Robert"), awaitCensus(main, 2));
        // The location header stands above the first patient's cell, and no blank stands under the row's divider.
        ViewGroup first = (ViewGroup) row(main, "Doe, Jane");
        View header = first.findViewById(R.id.census_location);
        // The header's bottom must sit at or above the patient cell's top, so the header is laid
        // out above the cell rather than over it.
        assertTrue(header.isShown() && header.getBottom() <= first.findViewById(R.id.census_patient_root).getTop());
        // The last child ends exactly at the row's height, so nothing adds space below the
        // divider.
        assertEquals(first.getHeight(), first.getChildAt(first.getChildCount() - 1).getBottom());
        // A second patient at the same location shows no location header; only the group's first
        // row does.
        assertFalse(row(main, "Brown, Robert").findViewById(R.id.census_location).isShown());

        main.findViewById(R.id.activity_main_fab).performClick();
        search(main, "nguyen");
        // The search reaches the inactive patient, whom census() reads from the inactive name
        // view, in capitals.
        assertEquals(List.of("NGUYEN, LINH"), awaitCensus(main, 1));
        search(main, "");
        // Clearing the text and going back leaves search mode, and the two active rows must
        // return.
        main.onBackPressed();
        awaitCensus(main, 2);

        main.findViewById(R.id.fragment_census_addFilterButton).performClick();
        // settle waits half a second so the drawer is up before its items are tapped.
        settle(500);
        View drawer = main.findViewById(R.id.fragment_censusSettings_flipper);
        main.findViewById(R.id.censusSettings_censusSort).performClick();
        // The sort choices appear inside the settings flipper, so that view is the tree searched
        // for "Name".
        tapView(drawer, "Name");
        assertEquals(List.of("Brown, Robert", "Doe, Jane"), awaitCensus(main, 2));

        main.findViewById(R.id.censusSettings_locations).performClick();
        tapView(drawer, "Riverside Clinic");
        // Neither active patient is at Riverside Clinic, so the filtered list is empty.
        assertEquals(List.of(), awaitCensus(main, 0));
        TextView showPatients = main.findViewById(R.id.fragment_censusSettings_returnToCensus);
        // The return button's count updates after the filter is applied, so it is polled rather
        // than read once.
        assertTrue(Host.runUntil(() -> "Show 0 patients".contentEquals(showPatients.getText()), 5000));
        // An applied location filter appears as a pill in the census's filter container.
        assertNotNull(VisitJobsTest.find(main.findViewById(R.id.fragment_census_filtersContainer), "Riverside Clinic"));
    }

    @Test
    public void theCensusTitleShowsTheCountAndNamesALocationFilter() {
        Host.startServer();
        MainActivity main = Host.signIn("drsmith");
        awaitCensus(main, 2);
        TextView title = main.findViewById(R.id.activity_main_title);
        assertEquals("Census (2)", title.getText().toString());
        main.findViewById(R.id.fragment_census_addFilterButton).performClick();
        settle(500);
        main.findViewById(R.id.censusSettings_locations).performClick();
        tapView(main.findViewById(R.id.fragment_censusSettings_flipper), "Mercy General Hospital");
        // The result is not checked here; the assertion below reports the actual title if the wait
        // times out.
        Host.runUntil(() -> "Mercy General Hospital (2)".equals(title.getText().toString().trim()), 5000);
        assertEquals("Mercy General Hospital (2)", title.getText().toString().trim());
    }

    /** Smoker, made the second of the progress note's census questions, filters the census; its pill is named for it and reopens its choices. */
    @Test
    public void aCustomFieldPillOpensThatFieldsChoices() {
        StubServer server = Host.startServer();
        // The server's private template map is edited by reflection before sign-in, so the first
        // sync brings the changed template 1.
        java.util.Map<Long, com.google.gson.JsonObject> templates = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "store"), "templates");
        templates.get(1L).addProperty("isSnapshotLatestOnPatient", true);
        // Index 1 is the template's second question, the one the test then finds as "Smoker" among
        // the custom fields.
        templates.get(1L).getAsJsonArray("questions").get(1).getAsJsonObject().addProperty("isShowOnCensus", true);
        MainActivity main = Host.signIn("drsmith");
        awaitCensus(main, 2);
        main.findViewById(R.id.fragment_census_addFilterButton).performClick();
        settle(500);
        tapView(main.findViewById(R.id.censusSettings_customFields), "Smoker");
        tapView(main.findViewById(R.id.fragment_censusSettings_pickerList), "Yes");
        // Picking both answers is what makes the pill read "Smoker (2)" below.
        tapView(main.findViewById(R.id.fragment_censusSettings_pickerList), "No");
        main.findViewById(R.id.fragment_censusSettings_returnToCensus).performClick();
        settle(500);

        tapView(main.findViewById(R.id.fragment_census_filtersContainer), "Smoker (2)");
        // Tapping the pill must reopen the picker with that field's own choices, not the sort or
        // location list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_censusSettings_pickerContainer).getVisibility());
        assertNotNull(VisitJobsTest.find(main.findViewById(R.id.fragment_censusSettings_pickerList), "No"));
    }

    @Test
    public void aTappedSortOrderIsTheOnlyCheckedOne() {
        Host.startServer();
        MainActivity main = Host.signIn("drsmith");
        awaitCensus(main, 2);
        main.findViewById(R.id.fragment_census_addFilterButton).performClick();
        settle(500);
        main.findViewById(R.id.censusSettings_censusSort).performClick();
        ViewGroup picker = main.findViewById(R.id.fragment_censusSettings_pickerList);
        tapView(picker, "Name");
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < picker.getChildCount(); i++) {
            // Every picker child is cast to CompoundButton; any other kind of child would throw
            // and fail the test.
            if (((android.widget.CompoundButton) picker.getChildAt(i)).isChecked()) {
                checked.add(((TextView) picker.getChildAt(i)).getText().toString());
            }
        }
        // Only "Name" may be checked, so picking a sort clears whichever sort was checked before.
        assertEquals(List.of("Name"), checked);
    }

    @Test
    public void aSwipedPatientIsDischargedAfterTheUndoWindowAndUndoKeepsThePatient() {
        StubServer server = Host.startServer();
        MainActivity main = Host.signIn("drsmith");
        awaitCensus(main, 2);

        swipeAway(main, "Doe, Jane");
        // The row disappears at once, read without waiting, though the discharge itself waits for
        // the undo window.
        assertEquals(List.of("Brown, Robert"), census(main));
        VisitJobsTest.tap(main, "Undo");
        assertEquals(List.of("Doe, Jane", "Brown, Robert"), awaitCensus(main, 2));

        swipeAway(main, "Brown, Robert");
        // Past the snackbar's 10-second undo window.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertTrue(Host.runUntil(() -> !serverPatient(server, 1002).isActive, 20000));
        // Patient 1001 stays active on the server because its swipe was undone before the window
        // ended.
        assertTrue(serverPatient(server, 1001).isActive);
        assertEquals(List.of("Doe, Jane"), census(main));
    }

    @Test
    public void pullingTheCensusDownSyncsInAPatientAdmittedElsewhere() {
        StubServer server = Host.startServer();
        MainActivity main = Host.signIn("drsmith");
        awaitCensus(main, 2);
        // The admission happens on the server after the sign-in sync, so only a later sync can
        // bring the patient to the census.
        server.changePatient(1003, p -> {
            p.isActive = true;
            p.roundingProviderId = 101;
            p.locationId = 2;
            p.room = "301";
        });

        SwipeRefreshLayout refresh = main.findViewById(R.id.fragment_census_swipeRefresh);
        long down = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        // Eleven events 20 ms apart: down at y 10, nine moves 80 px apart, up at y 810, an 800 px
        // drag straight down the middle.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            refresh.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, x, 10 + i * 80, 0));
        }
        // Drawing frames lets the refresh spinner's view animation advance, which the refreshing
        // state is checked after.
        frames(main, 1000);
        assertTrue(refresh.isRefreshing());

        // Well inside the app's 15-second automatic sync, so the pull is what brings the patient in.
        assertTrue(Host.runUntil(() -> census(main).contains("Nguyen, Linh") && !refresh.isRefreshing(), 5000));
    }

    /**
     * An install whose database predates the MRN, cell phone and date-of-birth indexes: an MRN
     * search finds no inactive patient and offers advanced search; once enabled, it does.
     */
    @Test
    public void enablingAdvancedSearchBuildsTheIndexesAndAnMrnSearchFindsTheInactivePatient() throws Exception {
        Host.startServer();
        MainActivity first = Host.signIn("drsmith");
        // Dropping the three indexes on the signed-in database makes it look like an older
        // install's.
        for (String index : new String[] {"Mrn", "CellPhone", "Dob"}) {
            DatabaseAdapter.get(first).getWritableDatabase().execSQL("DROP INDEX " + index);
        }
        first.finish();
        // A fresh MainActivity is launched so the app starts against the altered database.
        MainActivity main = Host.launch(MainActivity.class, Host.launcherIntent()).get();
        awaitCensus(main, 2);

        main.findViewById(R.id.activity_main_fab).performClick();
        search(main, "RFM-1003");
        // Without the indexes an MRN search shows the offer dialog instead of results, and the
        // list stays empty.
        assertTrue(Host.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("enableAdvancedSearchDialog") != null, 5000));
        assertEquals(List.of(), census(main));
        DialogFragment offer = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("enableAdvancedSearchDialog");
        offer.requireView().findViewById(R.id.dialog_enableAdvancedSearch_continue).performClick();

        // Continue starts EnablingAdvancedSearchScreen, which next takes from the activities
        // started.
        Activity enabling = next(EnablingAdvancedSearchScreen.class);
        View back = enabling.findViewById(R.id.enabling_advanced_search_back_to_search);
        // The back button becomes visible once the work finishes, so it is polled for up to 10
        // seconds.
        assertTrue(Host.runUntil(() -> back.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Back to search", ((TextView) back).getText().toString());
        back.performClick();
        assertTrue(enabling.isFinishing());

        // Back on the census, the same MRN search now finds the inactive patient.
        assertEquals(List.of("NGUYEN, LINH"), awaitCensus(main, 1));
    }

    /**
     * Nguyen, Linh, admitted on the web before the sign-in, has a past visit with a diagnosis: a
     * long press and a tap on a charge create the visit without the visit screen.
     */
    @Test
    public void aLongPressAndAChargeCreateAVisitFromThePatientsLastVisit() {
        StubServer server = Host.startServer();
        // The admission is made before sign-in, so the initial sync already brings three active
        // patients.
        server.changePatient(1003, p -> {
            p.isActive = true;
            p.roundingProviderId = 101;
            p.locationId = 2;
            p.room = "301";
        });
        MainActivity main = Host.signIn("drsmith");
        awaitCensus(main, 3);

        PopupWindow popup = longPress(main, "Nguyen, Linh");
        assertNotNull(popup);
        // The popup offers charge codes; tapping 99213 creates the visit directly.
        tapView(popup.getContentView(), "99213");

        // Type 16 is past the 0 to 15 range that awaitPatientChange treats as patient changes; the
        // created visit is awaited as that type.
        Model.Change created = awaitChange(server, 16);
        assertEquals(1003, created.l("patientId"));
        // The diagnosis and charge ids, both 6, are checked on the uploaded visit change.
        assertEquals(List.of(6L), created.list("diagnoses"));
        assertEquals(6L, ((List<Model.VisitCharge>) created.fields.get("charges")).get(0).chargeId);
        assertEquals("You entered a charge on Linh Nguyen", ShadowToast.getTextOfLatestToast());
        // No activity was started, so the visit was made without opening the visit screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void aPatientCreatedFromASearchReachesTheServer() throws Exception {
        StubServer server = Host.startServer();
        MainActivity main = Host.signIn("drsmith");
        awaitCensus(main, 2);

        main.findViewById(R.id.activity_main_fab).performClick();
        // The search text is lower case; the patient screen below must show it split into
        // capitalized last and first names.
        search(main, "smith, anna");
        VisitJobsTest.tap(main, "Create patient \"smith, anna\"");
        Activity patient = next(PatientScreen.class);
        assertEquals("Smith", ((TextView) patient.findViewById(R.id.demo_bar_patient_last_name_editable)).getText().toString());
        assertEquals("Anna", ((TextView) patient.findViewById(R.id.demo_bar_patient_first_name_editable)).getText().toString());

        patient.findViewById(R.id.demo_bar_dob_editable).performClick();
        DatePickerDialog dob = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so 4 is May.
        dob.updateDate(1970, 4, 20);
        dob.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        patient.findViewById(R.id.patient_button_location).performClick();
        // next(null) takes whatever activity was started, here the location picker, and
        // returnResult hands its pick back to the patient screen.
        Activity locations = next(null);
        VisitJobsTest.tap(locations, "Mercy General Hospital");
        returnResult(patient, locations);
        patient.findViewById(R.id.patient_save).performClick();

        Model.Change created = awaitPatientChange(server);
        // Only the lowest bit of the change's flags is checked; it must be set.
        assertEquals(1, created.i("flags") & 1);
        Model.Patient stored = serverPatient(server, created.l("patientId"));
        assertEquals("Smith, Anna", stored.fullName);
        assertTrue(stored.isActive);
        assertEquals(2, stored.locationId);
        // Rounding provider 101 is the id the other tests give a patient to put it on this
        // doctor's census.
        assertEquals(101, stored.roundingProviderId);
        assertTrue(patient.isFinishing());
        assertTrue(Host.runUntil(() -> census(main).contains("Smith, Anna"), 10000));
    }

    // ------------------------------------------------------------------ driving the census

    /** The names on the census list's rows (active rows as stored, inactive search matches in capitals). */
    static List<String> census(MainActivity main) {
        // Only laid-out children are read, so rows scrolled out of view would be missed.
        RecyclerView list = main.findViewById(R.id.fragment_census_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row adds the text of whichever of the two name views it has; a row with both
            // would add two names.
            for (int id : new int[] {R.id.census_patient_name, R.id.census_inactive_patient_name}) {
                TextView name = list.getChildAt(i).findViewById(id);
                if (name != null) {
                    names.add(name.getText().toString());
                }
            }
        }
        return names;
    }

    /** The census names once it shows that many rows (up to 10 s). */
    static List<String> awaitCensus(MainActivity main, int rows) {
        // The wait's result is ignored; on timeout the current names are returned and the caller's
        // assertion fails with them.
        Host.runUntil(() -> census(main).size() == rows, 10000);
        // A short settle after the count matches lets the rows finish binding before their names
        // are read.
        settle(300);
        return census(main);
    }

    static void search(MainActivity main, String text) {
        ((TextView) main.findViewById(R.id.activity_main_searchbar_text)).setText(text);
        settle(500);
    }

    static View row(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.fragment_census_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first row containing the text anywhere in its tree is returned.
            if (VisitJobsTest.find(list.getChildAt(i), name) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no " + name + " on the census: " + census(main));
    }

    /** A finger's full swipe to the left across the patient's row. */
    static void swipeAway(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.fragment_census_list);
        View row = row(main, name);
        // getY is relative to the list, matching the coordinates the list's own touch events use.
        float y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down 10 px from the right edge, a move to the middle, two moves at x 5 and an up there,
        // 20 ms apart, make a fast leftward fling.
        float[] xs = {list.getWidth() - 10, list.getWidth() / 2f, 5, 5};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, actions[i], xs[i], y, 0));
        }
        settle(500);
    }

    /**
     * Lets the screen's frames draw for that long, as the device's display would; view animations
     * (the pull-to-refresh spinner's) move only when their views are drawn.
     */
    static void frames(Activity screen, long ms) {
        View root = screen.getWindow().getDecorView();
        // Frames are drawn into an off-screen bitmap the size of the window's decor view.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 100) {
            // The attach info's drawing time is set to the current uptime before each draw, since
            // view animations read the time from there.
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(canvas);
            // Each pass draws one frame and advances 100 ms, so 1000 ms gives ten frames.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Holds a finger on the patient's row past the long-press time; returns the popup shown. */
    static PopupWindow longPress(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.fragment_census_list);
        View row = row(main, name);
        float y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, y, 0));
        // 700 ms of looper time passes with the finger still down, long enough for the long press
        // to fire.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        Host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 5000);
        // The finger lifts only after the popup appears, so the release does not act as a tap on
        // the row first.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, y, 0));
        // The latest popup is returned even if none appeared, which gives null; callers assert on
        // it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Clicks the view in the tree showing the text (a check box or button itself), or its nearest ancestor that handles clicks. */
    static void tapView(View root, String text) {
        // Waiting first lets text that loads late appear before the lookup; the assertion below
        // lists the tree's texts if it never does.
        Host.runUntil(() -> VisitJobsTest.find(root, text) != null, 5000);
        View view = VisitJobsTest.find(root, text);
        assertNotNull("no \"" + text + "\" in " + Host.texts(root), view);
        // The walk stops at the first view that handles clicks, or at the top of the tree, which
        // is clicked regardless.
        while (!view.hasOnClickListeners() && !view.isClickable() && view.getParent() instanceof ViewGroup) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle(300);
    }

    static Model.Patient serverPatient(StubServer server, long id) {
        // An id the server does not hold throws NoSuchElementException.
        return server.getPatients().stream().filter(p -> p.id == id).findFirst().orElseThrow();
    }

    /** The latest patient change (types 0 to 15, the change's flags) that reached the server. */
    static Model.Change awaitPatientChange(StubServer server) {
        assertTrue("no patient change reached the server: " + server.getUploadedChanges(),
                Host.runUntil(() -> server.getUploadedChanges().stream().anyMatch(c -> c.type < 16), 20000));
        Model.Change last = null;
        // Uploads are scanned in order, so the last patient change wins.
        for (Model.Change change : server.getUploadedChanges()) {
            if (change.type < 16) {
                last = change;
            }
        }
        return last;
    }

    // ------------------------------------------------------------------ the location filter

    /** Once the database is recreated (as for another account's initial sync), the census offers none of the old locations. */
    @Test
    public void recreatingTheDatabaseDropsTheCachedLocationIds() {
        Host.startServer();
        MainActivity main = Host.signIn("drsmith");
        awaitCensus(main, 2);
        LocationsTableHelper locations = DatabaseHelper.get().getLocations();
        // After sign-in the cached id set holds the two locations synced from the stub data.
        assertEquals(Set.of(1L, 2L), locations.getAllLocationsWithoutUnspecifiedAndOfficeIdSet(main));

        DatabaseAdapter.get(main).dropAndRecreateAllTables();
        // The same helper object returns an empty set afterwards, so recreating the tables also
        // clears its cached ids.
        assertEquals(Set.of(), locations.getAllLocationsWithoutUnspecifiedAndOfficeIdSet(main));
    }

    /**
     * The filter list puts the named headings first, by name, then "Other" (code 99), then
     * "Unassigned", then All Locations ahead of every location, also with enough locations that
     * the sort merges runs.
     */
    @Test
    public void theLocationFilterListsNamedHeadingsThenOtherAndUnassignedThenAllLocations() {
        Host.startServer();
        MainActivity main = Host.signIn("drsmith");
        awaitCensus(main, 2);
        // Three locations with place-of-service codes 98, 99 and 20 are added, plus 25 without a
        // code, with ids 11 to 35.
        List<String[]> added = new ArrayList<>(List.of(new String[] {"3", "Birch House", "98"},
                new String[] {"4", "Cedar Point", "99"}, new String[] {"5", "Delta Urgent Care", "20"}));
        for (int i = 1; i <= 25; i++) {
            // Zero-padded numbers make the names sort as text in numeric order, so "Acute Unit 01"
            // comes first.
            added.add(new String[] {String.valueOf(10 + i), String.format("Acute Unit %02d", i), null});
        }
        for (String[] location : added) {
            // The array's strings are bound to the placeholders in order; a null code binds SQL
            // NULL.
            DatabaseAdapter.get(main).execSQL("INSERT INTO locations (id, name, is_deleted, place_of_service_code) VALUES (?, ?, 0, ?)", location);
        }
        LocationsTableHelper locations = DatabaseHelper.get().getLocations();
        // The rows were inserted around the helper, so its cache must be refreshed before it lists
        // them.
        locations.refreshCache(main);

        List<String> names = new ArrayList<>();
        locations.getLocationsAndPlacesOfService(main).forEach(item -> names.add(item.name));
        // Only the first seven entries are checked: three headings by name, Other, Unassigned, All
        // Locations, then the first location by name.
        assertEquals(List.of("Hospital Inpatient", "Office", "Urgent Care Facility", "Other", "Unassigned", "All Locations", "Acute Unit 01"),
                names.subList(0, 7));
    }
}
