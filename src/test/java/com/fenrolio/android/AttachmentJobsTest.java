package com.fenrolio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.camera.CameraActivity;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientAttachment;
import com.fenrolio.android.data.PatientAttachmentsRepository;
import com.fenrolio.android.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubhost.CameraHardware;
import stubserver.Model;
import stubserver.StubServer;

/**
 * Camera capture and patient attachments, from a patient opened on drsmith's census
 * in the signed-in launcher, with the replacement server behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentJobsTest {
    private static final long JANE_DOE = 1001;

    private Application app;
    private StubServer server;
    /** What the camera wrote, as read right after it finished (the file is encrypted in place once attached). */
    private byte[] capturedJpeg;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraHardware.install();
        online(true);
        server = Host.startServer();
    }

    /** "Take photo" on the patient opens the camera, whose picture lands in the file the patient screen named, which it then attaches. */
    @Test
    public void cameraPhotoLandsInTheNamedFileAndIsAttachedToThePatient() throws Exception {
        PatientScreen patient = openPatient(Host.signIn("drsmith"), "Doe, Jane");

        File photo = takePhoto(patient);

        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(capturedJpeg, 0, capturedJpeg.length, size);
        assertEquals(640, size.outWidth);
        assertEquals(480, size.outHeight);
        assertTrue(run(() -> attachments().size() == 1));
        assertEquals(photo.getName(), attachments().get(0).filename);
    }

    /**
     * The captured photo is uploaded to the server; once tagged there it shows in the
     * patient's attachment list with its tag, opens in the viewer, is shared through the
     * FileProvider, and deleting it there deletes it on the server.
     */
    @Test
    public void capturedPhotoIsUploadedListedWithItsTagViewedSharedAndDeletedOnTheServer() throws Exception {
        MainActivity main = Host.signIn("drsmith");
        PatientScreen patient = openPatient(main, "Doe, Jane");
        File photo = takePhoto(patient);

        assertTrue(run(() -> attachments().get(0).getStatus() == AttachmentStatus.UPLOAD_SUCCESSFUL));
        Model.Attachment uploaded = server.getAttachments().get(0);
        assertEquals("PATIENT", uploaded.mappingType);
        assertEquals(JANE_DOE, uploaded.patientId);
        assertArrayEquals(capturedJpeg, uploaded.bytes);

        server.tagAttachment(uploaded.id, "Wound", "#FF8800");
        patient.finish();
        patient = openPatient(main, "Doe, Jane");
        assertTrue(run(() -> attachments().get(0).tags.length == 1));
        PatientAttachmentsListViewScreen list = openAttachmentList(patient);
        View row = rows(list).get(0);
        assertEquals(photo.getName(), ((TextView) row.findViewById(R.id.attachment_filename)).getText().toString());
        assertEquals(List.of("Wound"), Host.texts(row.findViewById(R.id.attachment_tags_container)));

        row.performClick();
        PmdAttachmentViewerScreen viewer = (PmdAttachmentViewerScreen) Host.followStartedActivity();
        ImageView shown = viewer.findViewById(R.id.imageView);
        assertTrue(run(() -> shown.getVisibility() == View.VISIBLE && shown.getDrawable() != null));
        assertEquals(List.of("Wound"), Host.texts(viewer.findViewById(R.id.attachment_tags_container)));

        viewer.findViewById(R.id.shareIcon).performClick();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fenrolio.android.provider", shared.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(capturedJpeg, in.readAllBytes());
        }

        viewer.findViewById(R.id.deleteIcon).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(run(() -> uploaded.deleted && attachments().isEmpty()));
        assertTrue(run(viewer::isFinishing));
    }

    /** An attachment the server holds for the patient (uploaded from drlee's phone) is listed, downloaded on a tap, and opens. */
    @Test
    public void anotherDeviceDownloadsTheAttachmentTheServerHolds() throws Exception {
        byte[] xray = jpeg();
        Model.Attachment held = server.addPatientAttachment("drlee", JANE_DOE, "xray.jpg", xray);
        PatientScreen patient = openPatient(Host.signIn("drsmith"), "Doe, Jane");
        assertTrue(run(() -> attachments().size() == 1));
        assertEquals(AttachmentStatus.READY_TO_DOWNLOAD, attachments().get(0).getStatus());
        assertEquals(held.id, attachments().get(0).attachmentServerId);

        PatientAttachmentsListViewScreen list = openAttachmentList(patient);
        rows(list).get(0).performClick();
        assertTrue(run(() -> attachments().get(0).getStatus() == AttachmentStatus.DOWNLOAD_SUCCESSFUL));
        File plain = PMDUtils.decrypt(app, attachments().get(0).filepath);
        assertArrayEquals(xray, Files.readAllBytes(plain.toPath()));

        rows(list).get(0).performClick();
        PmdAttachmentViewerScreen viewer = (PmdAttachmentViewerScreen) Host.followStartedActivity();
        assertEquals("xray.jpg", ((TextView) viewer.findViewById(R.id.imageNameTextView)).getText().toString());
        ImageView shown = viewer.findViewById(R.id.imageView);
        assertTrue(run(() -> shown.getVisibility() == View.VISIBLE && shown.getDrawable() != null));
    }

    /**
     * A photo taken for a patient not saved yet lives only in memory; deleting it from the
     * attachment list takes its row away (the list used to be told of a changed row only, and
     * crashed on its next layout).
     */
    @Test
    public void deletingAnUnsavedPatientsPhotoFromTheListRemovesItsRow() throws Exception {
        PatientScreen patient = createPatient(Host.signIn("drsmith"));
        takePhoto(patient);
        takePhoto(patient);
        PatientAttachmentsListViewScreen list = openAttachmentList(patient);
        assertEquals(2, rows(list).size());

        rows(list).get(1).findViewById(R.id.attachment_delete_icon).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(1, rows(list).size());
        list.finish();
        assertEquals(1, ((List<?>) shadowOf(list).getResultIntent().getSerializableExtra("untetheredAttachments")).size());
    }

    /**
     * A photo taken for a patient not saved yet after another was deleted gets an id of its own:
     * deleting it leaves the other photo listed (the ids were list positions, so the new photo
     * shared the remaining one's and that one went instead).
     */
    @Test
    public void unsavedPatientsPhotoTakenAfterADeletionIsDeletedAlone() throws Exception {
        PatientScreen patient = createPatient(Host.signIn("drsmith"));
        File first = takePhoto(patient);
        File second = takePhoto(patient);
        PatientAttachmentsListViewScreen list = openAttachmentList(patient);
        Intent request = shadowOf(patient).getNextStartedActivityForResult().intent;
        deleteRow(list, first.getName());
        list.finish();
        shadowOf(patient).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        File third = takePhoto(patient);
        list = openAttachmentList(patient);
        deleteRow(list, third.getName());

        List<String> shown = new ArrayList<>();
        for (View row : rows(list)) {
            shown.add(((TextView) row.findViewById(R.id.attachment_filename)).getText().toString());
        }
        assertEquals(List.of(second.getName()), shown);
    }

    /**
     * The viewer of a photo taken for a patient not saved yet outlives another patient's
     * attachment fetch finishing meanwhile (it crashed on that update, which carries no
     * attachment), and deleting the photo there takes it off the patient screen too (it stayed
     * listed there, its file gone).
     */
    @Test
    public void unsavedPatientsPhotoDeletedInTheViewerLeavesThePatientScreen() throws Exception {
        server.addPatientAttachment("drlee", JANE_DOE, "xray.jpg", jpeg());
        online(false);
        MainActivity main = Host.signIn("drsmith");
        openPatient(main, "Doe, Jane");
        PatientScreen patient = createPatient(main);
        File photo = takePhoto(patient);
        RecyclerView strip = patient.findViewById(R.id.patient_attachments_listview_recycler_view);
        assertTrue(run(() -> strip.getChildCount() == 1));
        strip.getChildAt(0).performClick();
        PmdAttachmentViewerScreen viewer = (PmdAttachmentViewerScreen) Host.followStartedActivity();

        online(true);
        assertTrue(run(() -> attachments().size() == 1));
        viewer.findViewById(R.id.deleteIcon).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(run(viewer::isFinishing));
        assertEquals(0, strip.getAdapter().getItemCount());
        assertFalse(photo.exists());
    }

    /**
     * A photo chosen in the picker while the patient screen was recreated, as on a rotation, is
     * attached once the picker returns (the recreated screen crashed on the picked files).
     */
    @Test
    public void photoChosenWhileThePatientScreenWasRecreatedIsAttached() throws Exception {
        PatientScreen patient = openPatient(Host.signIn("drsmith"), "Doe, Jane");
        patient.findViewById(R.id.patient_add_attachments).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(patient).getNextStartedActivityForResult();
        shadowOf(app).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<?> controller = Host.controllerOf(patient);
        controller.recreate();
        PatientScreen recreated = (PatientScreen) controller.get();

        File chosen = new File(app.getExternalFilesDir(null), "rash.jpg");
        Files.write(chosen.toPath(), jpeg());
        Uri uri = androidx.core.content.FileProvider.getUriForFile(app, "com.fenrolio.android.provider", chosen);
        recreated.getActivityResultRegistry().dispatchResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
        View ok = recreated.findViewById(R.id.imagePreviewOverlay_ok);
        assertTrue(run(() -> ok.isShown() && ok.isEnabled()));
        ok.performClick();

        assertTrue(run(() -> attachments().size() == 1));
    }

    /**
     * A just() value reaches the subscribers of its map, same-looper observeOn and branch results
     * (it went into the intermediate observable before anything subscribed there, and was lost).
     */
    @Test
    public void justValueReachesSubscribersOfItsMappedObservedAndBranchedObservables() {
        com.fenrolio.android.common.observable.Observable<Integer> just = com.fenrolio.android.common.observable.Observable.just(2);
        List<Object> received = new ArrayList<>();
        just.map(value -> value * 10).subscribe(received::add);
        just.observeOn(android.os.Looper.getMainLooper()).subscribe(received::add);
        just.branch().subscribe(received::add);
        assertEquals(List.of(20, 2, 2), received);
    }

    /**
     * clear() in a transaction waits for the commit, which leaves the set empty (it emptied the
     * set at once, and the commit then added the pending additions back); so does removeAll of
     * every member (removed at once).
     */
    @Test
    public void transactionalSetClearedInATransactionIsEmptiedAtTheCommit() {
        com.raizlabs.coreutils.collections.TransactionalHashSet<String> set =
                new com.raizlabs.coreutils.collections.TransactionalHashSet<>(List.of("a"));
        set.beginTransaction();
        set.add("b");
        set.clear();
        assertTrue(set.contains("a"));
        set.endTransaction();
        assertTrue(set.isEmpty());

        set.add("c");
        set.beginTransaction();
        set.removeAll(List.of("c"));
        assertTrue(set.contains("c"));
        set.endTransaction();
        assertTrue(set.isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /** Taps the patient's row on the census, as a finger would. */
    private PatientScreen openPatient(MainActivity main, String name) throws Exception {
        RecyclerView census = main.findViewById(R.id.fragment_census_list);
        View[] found = new View[1];
        assertTrue(name + " on the census", run(() -> {
            for (int i = 0; i < census.getChildCount(); i++) {
                TextView rowName = census.getChildAt(i).findViewById(R.id.census_patient_name);
                if (rowName != null && name.contentEquals(rowName.getText())) {
                    found[0] = census.getChildAt(i);
                    return true;
                }
            }
            return false;
        }));
        View row = found[0];
        // A second tap within the double-tap timeout of the last would be a double tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        census.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        census.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(run(() -> shadowOf(app).peekNextStartedActivity() != null));
        return (PatientScreen) Host.followStartedActivity();
    }

    /**
     * The screen's attach button, "Take photo", the camera's shutter, and the screen's preview
     * accepted: returns the file the camera wrote.
     */
    private File takePhoto(PatientScreen screen) throws Exception {
        screen.findViewById(R.id.patient_add_attachments).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(app).getNextStartedActivity();

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request.intent).setup().get();
        ShadowLooper.idleMainLooper();
        camera.findViewById(R.id.activity_camera_capture).performClick();
        assertTrue(run(camera::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        File photo = new File(CameraActivity.parseIntent(shadowOf(camera).getResultIntent()).getFilePath());
        assertEquals(CameraActivity.parseIntent(request.intent).getFilePath(), photo.getPath());
        capturedJpeg = Files.readAllBytes(photo.toPath());

        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        View ok = screen.findViewById(R.id.imagePreviewOverlay_ok);
        assertTrue(run(ok::isEnabled));
        ok.performClick();
        return photo;
    }

    /** The patient screen's "View all attachments", once its strip shows. */
    private PatientAttachmentsListViewScreen openAttachmentList(PatientScreen patient) throws Exception {
        View viewAll = patient.findViewById(R.id.patient_attachments_list_view);
        assertTrue(run(() -> viewAll.getVisibility() == View.VISIBLE));
        viewAll.performClick();
        return (PatientAttachmentsListViewScreen) Host.followStartedActivity();
    }

    /** The attachment rows the list shows (the footer left out). */
    private static List<View> rows(Activity list) {
        RecyclerView recycler = list.findViewById(R.id.patient_attachments_listview_recycler_view);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (recycler.getChildAt(i).findViewById(R.id.attachment_filename) != null) {
                rows.add(recycler.getChildAt(i));
            }
        }
        return rows;
    }

    /** The delete icon of the list's row for this file, confirmed. */
    private static void deleteRow(Activity list, String filename) {
        for (View row : rows(list)) {
            if (filename.equals(((TextView) row.findViewById(R.id.attachment_filename)).getText().toString())) {
                row.findViewById(R.id.attachment_delete_icon).performClick();
                ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return;
            }
        }
        throw new AssertionError(filename + " not listed");
    }

    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF808080);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Online, the phone's network is validated, as WorkManager's CONNECTED constraint asks for
     * (Robolectric's default network is connected but not validated); offline, it is not.
     */
    private void online(boolean online) {
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), capabilities);
    }

    /** A new patient's screen, as the census's "Create patient" opens it. */
    private static PatientScreen createPatient(MainActivity main) {
        Intent create = PatientScreen.newIntent(main).withPatientFullName("Roe, Richard").withIsCreate().getIntent();
        return Robolectric.buildActivity(PatientScreen.class, create).setup().get();
    }

    private List<PatientAttachment> attachments() {
        return new PatientAttachmentsRepository().getPatientAttachments(app, new Patient(JANE_DOE));
    }

    private static boolean run(BooleanSupplier condition) {
        return Host.runUntil(condition, 20000);
    }
}
