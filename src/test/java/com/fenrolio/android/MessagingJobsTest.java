/*
 * Robolectric tests drive the messaging screens against a StubServer and check both the views and
 * what the server recorded: messages, read and deleted markers, conversations, attachments and
 * uploaded changes. Each test starts a server through Host, signs a user in, opens the MESSAGES
 * tab and finds list rows by their exact text through the shared helpers below. The three exchange
 * tests depend on running in name order: exchange1 fills the static server, device id and photo
 * fields, exchange2 needs smithPhoto, and exchange3 needs leePhoto and puts drsmith's device id
 * back. Waiting is done mostly by polling a condition through run with a timeout.
 */
package com.fenrolio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrolio.android.camera.CameraActivity;
import com.fenrolio.android.common.PMDAttachmentUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.MessagesTableHelper;
import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.ui.MediaPreviewImageView;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubhost.CameraHardware;
import stubserver.Model;
import stubserver.StubServer;

/**
 * Messaging from the MESSAGES tab of the signed-in launcher, with the replacement server behind
 * it: the conversation list, reading and replying with text and a photo between two users
 * each on their own app data (three phases run in name order sharing one server: drsmith's
 * phone, drlee's phone, drsmith's phone again), and searching messages.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagingJobsTest {
    private static final String QUESTION = "Can you see Mrs Doe before noon?";
    private static final String SMITH_TEXT = "On my way, wound photo attached";
    private static final String LEE_TEXT = "Thanks, here is the dressing now";

    /** Shared by the exchange phases: the server, drsmith's phone id and what each phone's camera wrote. */
    private static StubServer exchange;
    /**
     * ANDROID_ID read on drsmith's phone in exchange1 and written back in exchange3, so his second
     * sign-in reports the same device id.
     */
    private static String smithPhone;
    /**
     * JPEG bytes sendPhoto returned on drsmith's phone; exchange2 compares them with the
     * downloaded file and uses non-null as proof that exchange1 ran.
     */
    private static byte[] smithPhoto;
    private static byte[] leePhoto;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Camera and audio permissions are granted before each test, because the photo flow in
        // sendPhoto builds and runs CameraActivity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraHardware.install();
        online();
        // The message attachments this process has queued for download (a fresh process per phone).
        ReflectionHelpers.<java.util.Set<?>>getStaticField(PMDAttachmentUtils.class, "downloadingMessageAttachments").clear();
    }

    /**
     * Conversations received from the server list with their unread counts; opening one
     * marks it read on the server; deleting one by swipe can be undone, and once not undone it is
     * deleted on the server and leaves the list.
     */
    @Test
    public void conversationListMarksReadAndDeletesWithUndoOnTheServer() throws Exception {
        // Each test starts its own server, except exchange2 and exchange3, which reuse the static
        // exchange server.
        StubServer server = Host.startServer();
        Model.Message fromLee = server.postMessage("drlee", List.of("drsmith"), QUESTION);
        Model.Message fromJones = server.postMessage("njones", List.of("drsmith"), "Room 12 asks for a consult");
        // drsmith's profile id, looked up on the server to check the readBy and deletedFor sets of
        // messages below.
        long smith = server.getProfile("drsmith").id;
        MainActivity main = openMessagesTab(Host.signIn("drsmith"));
        ConversationListView list = main.findViewById(R.id.fragment_conversations_list);
        // rowShowing matches a row only when one of the row's texts equals the string exactly, so
        // the whole message text is used here.
        assertTrue(run(() -> rowShowing(list, QUESTION) != null && rowShowing(list, "Room 12 asks for a consult") != null));
        assertEquals(View.VISIBLE, rowShowing(list, QUESTION).findViewById(R.id.conversation_unread_count).getVisibility());

        // tap first advances the main looper a second, so this tap and later ones never count as a
        // double tap.
        tap(rowShowing(list, QUESTION));
        MessageScreen conversation = Host.awaitActivity(MessageScreen.class);
        // Opening the conversation must put drsmith's id in the server message's readBy set; the
        // unread badge is then checked after returning to the list.
        assertTrue(run(() -> server.getMessages().stream().anyMatch(m -> m.id == fromLee.id && m.readBy.contains(smith))));
        conversation.finish();
        assertTrue(run(() -> rowShowing(list, QUESTION) != null
                && rowShowing(list, QUESTION).findViewById(R.id.conversation_unread_count).getVisibility() != View.VISIBLE));

        // First delete is undone: the row leaves the list at once, the snackbar's undo action
        // brings it back, and no change may be uploaded.
        swipeAndTapDelete(list, "Room 12 asks for a consult");
        assertTrue(run(() -> rowShowing(list, "Room 12 asks for a consult") == null));
        TextView undo = main.findViewById(R.id.snackbar_action);
        assertNotNull("undo offered", undo);
        undo.performClick();
        assertTrue(run(() -> rowShowing(list, "Room 12 asks for a consult") != null));
        // Real time is slept past DELETE_DELAY_IN_MS plus 500 ms, then run with a condition that
        // never holds spends 300 ms more in Host.runUntil; its false result is ignored on purpose,
        // so any delayed delete would have had time to upload.
        Thread.sleep(ConversationListView.DELETE_DELAY_IN_MS + 500);
        run(() -> false, 300);
        assertTrue(server.getUploadedChanges(8192).isEmpty());

        // Second delete is left alone: exactly one change is uploaded, it carries the Jones
        // conversation id, and the server marks drsmith in that message's deletedFor.
        swipeAndTapDelete(list, "Room 12 asks for a consult");
        assertTrue(run(() -> server.getUploadedChanges(8192).size() == 1));
        assertEquals(fromJones.conversationId, server.getUploadedChanges(8192).get(0).l("conversationId"));
        assertTrue(run(() -> server.getMessages().stream().anyMatch(m -> m.id == fromJones.id && m.deletedFor.contains(smith))));
        assertTrue(run(() -> rowShowing(list, "Room 12 asks for a consult") == null && rowShowing(list, QUESTION) != null));
    }

    /** drsmith's phone: opens drlee's question and answers with a text and a photo taken there. */
    @Test
    public void exchange1_firstPhoneRepliesWithTextAndPhoto() throws Exception {
        // Starts the server the later exchange phases share and posts drlee's question for drsmith
        // to open.
        exchange = Host.startServer();
        exchange.postMessage("drlee", List.of("drsmith"), QUESTION);
        MessageScreen conversation = openConversation(Host.signIn("drsmith"), QUESTION, QUESTION);
        // The device id is read after sign-in and kept for exchange3.
        smithPhone = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Text goes first and the photo second, so each can be found on the server by sender plus
        // either body or a non-empty attachment list.
        sendText(conversation, SMITH_TEXT);
        smithPhoto = sendPhoto(conversation);

        long smith = exchange.getProfile("drsmith").id;
        assertTrue(run(() -> exchange.getMessages().stream().anyMatch(m -> SMITH_TEXT.equals(m.body) && m.fromProfileId == smith)));
        assertTrue(run(() -> exchange.getMessages().stream().anyMatch(m -> m.fromProfileId == smith && !m.attachmentIds.isEmpty())));
        // The message from drsmith that carries attachments must have exactly one, and the
        // server's stored bytes for it must equal the camera's JPEG.
        Model.Message photo = exchange.getMessages().stream().filter(m -> m.fromProfileId == smith && !m.attachmentIds.isEmpty()).findFirst().get();
        assertEquals(1, photo.attachmentIds.size());
        Model.Attachment uploaded = exchange.getAttachments().stream().filter(a -> a.id == photo.attachmentIds.get(0)).findFirst().get();
        assertArrayEquals(smithPhoto, uploaded.bytes);
    }

    /** drlee's phone: sees drsmith's text and photo (downloaded) in the conversation, and answers the same way. */
    @Test
    public void exchange2_secondPhoneSeesTheTextAndPhotoAndRepliesInKind() throws Exception {
        // Fails with a clear message if exchange1 did not run first in this class run.
        assertNotNull("exchange1 runs first", smithPhoto);
        // On drlee's phone the conversation row is labelled with drsmith's display name, and the
        // message expected inside is drsmith's text.
        MessageScreen conversation = openConversation(Host.signIn("drlee"), "Smith, John", SMITH_TEXT);
        assertSeesTextAndPhoto(conversation, SMITH_TEXT, smithPhoto);

        sendText(conversation, LEE_TEXT);
        leePhoto = sendPhoto(conversation);
        long lee = exchange.getProfile("drlee").id;
        assertTrue(run(() -> exchange.getMessages().stream().anyMatch(m -> LEE_TEXT.equals(m.body) && m.fromProfileId == lee)));
        assertTrue(run(() -> exchange.getMessages().stream().anyMatch(m -> m.fromProfileId == lee && !m.attachmentIds.isEmpty())));
    }

    /** drsmith's phone again (app data fresh): sees drlee's text and photo in the conversation. */
    @Test
    public void exchange3_firstPhoneSeesTheReplyTextAndPhoto() throws Exception {
        assertNotNull("exchange2 runs first", leePhoto);
        // The device id from exchange1 is restored before signing in again, on app data that
        // starts empty in this test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, smithPhone);
        MessageScreen conversation = openConversation(Host.signIn("drsmith"), "Lee, Alan", LEE_TEXT);
        assertSeesTextAndPhoto(conversation, LEE_TEXT, leePhoto);
    }

    /**
     * A long message: received from the server, it shows truncated in MessageScreen with its
     * "show more" control, which opens MessageShowMoreScreen showing the whole text.
     */
    @Test
    public void longMessageShowsMoreInFull() throws Exception {
        StringBuilder notes = new StringBuilder("Discharge notes for Mrs Doe.");
        // Loop appends ASCII lines until the body is more than
        // NUM_BYTES_OF_BODY_TEXT_TO_INITIALLY_DISPLAY plus 5000 characters long; being ASCII, its
        // character count equals its UTF-8 byte count, so substring on characters cuts at the same
        // place as the byte limit.
        for (int i = 1; notes.length() <= PMDMessage.NUM_BYTES_OF_BODY_TEXT_TO_INITIALLY_DISPLAY + 5000; i++) {
            notes.append(" Line ").append(i).append(": dressing changed, no signs of infection.");
        }
        // End marker makes the final comparison fail if the last chunk of the long text is not
        // shown.
        notes.append(" End of notes.");
        Host.startServer().postMessage("drlee", List.of("drsmith"), notes.toString());
        // The conversation must show the truncated body: the first
        // NUM_BYTES_OF_BODY_TEXT_TO_INITIALLY_DISPLAY characters followed by a single ellipsis
        // character.
        MessageScreen conversation = openConversation(Host.signIn("drsmith"), "Lee, Alan",
                notes.substring(0, PMDMessage.NUM_BYTES_OF_BODY_TEXT_TO_INITIALLY_DISPLAY) + "…");

        View more = rowShowing(conversation.findViewById(R.id.messages_list), notes.substring(0, PMDMessage.NUM_BYTES_OF_BODY_TEXT_TO_INITIALLY_DISPLAY) + "…")
                .findViewById(R.id.messages_list_item_body_show_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        tap(more);
        MessageShowMoreScreen screen = Host.awaitActivity(MessageShowMoreScreen.class);
        ListView chunks = screen.findViewById(R.id.textListView);
        StringBuilder shown = new StringBuilder();
        // Waits until the spinner is gone before reading the chunks, then renders each adapter
        // item with getView and joins the chunk texts.
        assertTrue(run(() -> screen.findViewById(R.id.progressSpinner).getVisibility() == View.GONE));
        for (int i = 0; i < chunks.getAdapter().getCount(); i++) {
            shown.append(((TextView) chunks.getAdapter().getView(i, null, chunks).findViewById(R.id.message_body_text_chunk)).getText());
        }
        // The joined chunks must equal the full body, so a chunk lost, repeated or reordered fails
        // here.
        assertEquals(notes.toString(), shown.toString());
    }

    /**
     * Forward: a message's long-press options, "forward", a recipient picked, and send: the
     * forwarded text reaches the server in a conversation with the picked recipient.
     */
    @Test
    public void forwardedMessageReachesThePickedRecipient() throws Exception {
        StubServer server = Host.startServer();
        server.postMessage("drlee", List.of("drsmith"), QUESTION);
        MessageScreen conversation = openConversation(Host.signIn("drsmith"), "Lee, Alan", QUESTION);
        // Long-clicking the body opens the options dialog; idling the main looper lets it show
        // before the first list item, taken as forward, is clicked.
        rowShowing(conversation.findViewById(R.id.messages_list), QUESTION).findViewById(R.id.messages_list_item_body).performLongClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        MessagingParticipantSearchableListScreen picker = Host.awaitActivity(MessagingParticipantSearchableListScreen.class);
        // A ScanContactsScreen is also awaited and closed with back before the picker's list is
        // used.
        Host.awaitActivity(ScanContactsScreen.class).onBackPressed();
        ListView people = picker.findViewById(android.R.id.list);
        assertTrue(run(() -> rowShowing(people, "Jones, Mary") != null));
        View row = rowShowing(people, "Jones, Mary");
        int position = people.getPositionForView(row);
        // Clicks the item with the position and id the list reports for that row, as a real tap on
        // it would.
        people.performItemClick(row, position, people.getItemIdAtPosition(position));
        ComposeSingleMessageScreen compose = Host.awaitActivity(ComposeSingleMessageScreen.class);
        // Sends the forward unchanged from the compose screen.
        compose.findViewById(R.id.messages_compose_send_button).performClick();

        long smith = server.getProfile("drsmith").id;
        long jones = server.getProfile("njones").id;
        assertTrue(run(() -> server.getMessages().stream().anyMatch(m -> m.fromProfileId == smith && m.body.contains(QUESTION))));
        Model.Message sent = server.getMessages().stream().filter(m -> m.fromProfileId == smith && m.body.contains(QUESTION)).findFirst().get();
        // The body must be exactly Messages_ForwardFormat filled with the original sender's name
        // and text.
        assertEquals(app.getString(R.string.Messages_ForwardFormat, "Lee, Alan", QUESTION), sent.body);
        // The conversation holding the forward includes njones and not drlee, so the forward went
        // to the picked recipient only.
        assertTrue(server.getConversations().stream().anyMatch(c -> c.id == sent.conversationId && c.profileIds.contains(jones) && !c.profileIds.contains(server.getProfile("drlee").id)));
    }

    /** Typing in the messages search bar lists the conversation whose message matches, and tapping it opens it. */
    @Test
    public void searchBarFindsTheMessage() throws Exception {
        StubServer server = Host.startServer();
        server.postMessage("drlee", List.of("drsmith"), QUESTION);
        server.postMessage("njones", List.of("drsmith"), "Room 12 asks for a consult");
        MainActivity main = openMessagesTab(Host.signIn("drsmith"));
        ConversationListView list = main.findViewById(R.id.fragment_conversations_list);
        assertTrue(run(() -> rowShowing(list, QUESTION) != null));

        TextView searchBar = main.findViewById(R.id.activity_main_messages_searchbar_text);
        // Focus is requested before typing, and results show in a separate search results list.
        searchBar.requestFocus();
        searchBar.setText("noon");
        ConversationListView results = main.findViewById(R.id.fragment_conversation_search_results_list);
        assertTrue(run(() -> {
            // Each poll advances the main looper 400 ms, so work the search posts with a delay
            // gets a chance to run before the row is checked.
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            return rowShowing(results, QUESTION) != null;
        }));
        // Jones's message does not contain "noon", so it must not be among the results.
        assertEquals(null, rowShowing(results, "Room 12 asks for a consult"));

        tap(rowShowing(results, QUESTION));
        MessageScreen conversation = Host.awaitActivity(MessageScreen.class);
        assertTrue(run(() -> Host.texts(conversation.findViewById(R.id.messages_list)).contains(QUESTION)));
    }

    /** Two messages on dates two days apart, though under 48 hours apart, each show under their own date. */
    @Test
    public void messagesTwoDatesApartShowEachDate() throws Exception {
        StubServer server = Host.startServer();
        // first is three days ago at 10:00 and second is one day ago at 09:00: 47 hours apart,
        // under 48 hours, yet on dates two days apart.
        LocalDateTime first = LocalDate.now().minusDays(3).toLocalDateTime(new LocalTime(10, 0));
        LocalDateTime second = first.plusDays(2).minusHours(1);
        // As in a fresh process: an earlier test's newer messages would hide these older ones.
        MessagesTableHelper.oldestConversationMessageIdCurrentlyLoadedForColleagues = Long.MAX_VALUE;
        // The creation time is overwritten on the message the server returns, after posting and
        // before any client syncs it.
        server.postMessage("drlee", List.of("drsmith"), "Labs ordered").createTime = first.toDate().getTime();
        server.postMessage("drlee", List.of("drsmith"), "Labs are back").createTime = second.toDate().getTime();
        // The row is found by the newest message text, which is also expected inside the
        // conversation.
        MessageScreen conversation = openConversation(Host.signIn("drsmith"), "Labs are back", "Labs are back");
        List<String> shown = Host.texts(conversation.findViewById(R.id.messages_list));
        // Both dates must appear as separate texts in the Joda pattern MMM dd, yyyy; the failure
        // message lists every text shown.
        assertTrue(shown.toString(), shown.contains(first.toString("MMM dd, yyyy")) && shown.contains(second.toString("MMM dd, yyyy")));
    }

    // ------------------------------------------------------------------ helpers

    private static MainActivity openMessagesTab(MainActivity main) {
        main.findViewById(R.id.view_navbar_messages).performClick();
        // Idling the main looper lets the tab switch finish before the caller looks up the list.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The conversation listed with the row text, tapped on the MESSAGES tab, once it shows the message text. */
    private MessageScreen openConversation(MainActivity main, String row, String message) throws Exception {
        ConversationListView list = openMessagesTab(main).findViewById(R.id.fragment_conversations_list);
        // Failure messages list the texts shown (the list's here, the whole window's below), so a
        // missing row or message can be diagnosed.
        assertTrue(row + " listed in " + Host.texts(list), run(() -> rowShowing(list, row) != null));
        tap(rowShowing(list, row));
        MessageScreen conversation = Host.awaitActivity(MessageScreen.class);
        assertTrue(Host.texts(conversation.getWindow().getDecorView()).toString(),
                run(() -> Host.texts(conversation.findViewById(R.id.messages_list)).contains(message)));
        return conversation;
    }

    private void sendText(MessageScreen conversation, String text) {
        ((TextView) conversation.findViewById(R.id.messages_compose_box)).setText(text);
        conversation.findViewById(R.id.messages_compose_send_button).performClick();
        // Checks only the local list; callers check the server side themselves.
        assertTrue(run(() -> Host.texts(conversation.findViewById(R.id.messages_list)).contains(text)));
    }

    /**
     * The compose bar's photo button, "Take photo", the camera's shutter, the preview accepted,
     * and send: returns the JPEG the camera wrote.
     */
    private byte[] sendPhoto(MessageScreen conversation) throws Exception {
        conversation.findViewById(R.id.messages_compose_photo_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Robolectric only records started activities, so the camera request is taken from the
        // conversation's shadow and must name CameraActivity.
        ShadowActivity.IntentForResult request = shadowOf(conversation).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), request.intent.getComponent().getClassName());
        // The same start is also taken off the application's record of started activities and
        // discarded.
        shadowOf(app).getNextStartedActivity();
        // The camera activity is built by hand from the recorded intent and set up through its
        // lifecycle.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request.intent).setup().get();
        ShadowLooper.idleMainLooper();
        camera.findViewById(R.id.activity_camera_capture).performClick();
        assertTrue(run(camera::isFinishing));
        // The camera's result intent gives the file path, and the file is read once the camera is
        // finishing.
        byte[] jpeg = Files.readAllBytes(new File(CameraActivity.parseIntent(shadowOf(camera).getResultIntent()).getFilePath()).toPath());

        // Delivers the camera's result to the conversation with RESULT_OK and the original request
        // intent, as the system would.
        shadowOf(conversation).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        View ok = conversation.findViewById(R.id.imagePreviewOverlay_ok);
        // Accepts the preview only once its OK button is enabled; the attachment strip must then
        // hold exactly one item before send is clicked.
        assertTrue(run(ok::isEnabled));
        ok.performClick();
        ViewGroup strip = conversation.findViewById(R.id.attachments_display_container);
        assertTrue(run(() -> strip.getChildCount() == 1));
        conversation.findViewById(R.id.messages_compose_send_button).performClick();
        return jpeg;
    }

    /** The message's text shows in the conversation, and its photo is downloaded (the bytes the other phone's camera wrote) and shown there. */
    private void assertSeesTextAndPhoto(MessageScreen conversation, String text, byte[] jpeg) throws Exception {
        assertTrue(Host.texts(conversation.findViewById(R.id.messages_list)).contains(text));
        // One-element array, because the lambda below can capture only effectively final locals
        // but must hand back the attachment it finds.
        Attachment[] photo = new Attachment[1];
        assertTrue("photo downloaded", run(() -> {
            // Reads the conversation from the local database by the convoId extra of the
            // MessageScreen intent and takes the first incoming message whose first attachment has
            // finished downloading.
            for (PMDMessage m : DatabaseHelper.get().getMessages().getConversation(conversation.getIntent().getStringExtra("convoId"), app).getMessages()) {
                if (!m.isFromMe() && !m.getAttachments().isEmpty() && m.getAttachments().get(0).getStatus() == AttachmentStatus.DOWNLOAD_SUCCESSFUL) {
                    photo[0] = m.getAttachments().get(0);
                    return true;
                }
            }
            return false;
        }));
        // The stored file is decrypted through PMDUtils.decrypt before its bytes are compared with
        // the other phone's JPEG.
        assertArrayEquals(jpeg, Files.readAllBytes(PMDUtils.decrypt(app, photo[0].getFilepath()).toPath()));
        assertTrue("photo shown", run(() -> {
            // Searches the list depth first for the first visible MediaPreviewImageView; its image
            // view must be visible and hold a drawable.
            MediaPreviewImageView preview = find(conversation.findViewById(R.id.messages_list), MediaPreviewImageView.class);
            ImageView image = preview == null ? null : preview.findViewById(R.id.mediaPreviewImageView_image);
            return image != null && image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
        }));
    }

    private void swipeAndTapDelete(ConversationListView list, String text) {
        // A list reload (a sync ending) can replace the row under the swipe; the swipe is then
        // made again on the new row.
        for (int attempt = 0; attempt < 3 && rowShowing(list, text) != null; attempt++) {
            View row = rowShowing(list, text);
            int[] at = new int[2];
            row.getLocationInWindow(at);
            float y = at[1] + row.getHeight() / 2f;
            // The drag starts at 90% of the row's width and moves left by 20% then 40% of it over
            // 60 ms; on a row at x 0 that is 1000 wide it goes 900, 700, 500, and the finger lifts
            // at 500.
            float x = at[0] + row.getWidth() * 0.9f;
            long now = SystemClock.uptimeMillis();
            View root = row.getRootView();
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x - row.getWidth() * 0.2f, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, x - row.getWidth() * 0.4f, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x - row.getWidth() * 0.4f, y, 0));
            // Idling a second lets the swipe settle before the delete control is looked up in the
            // same row and tapped.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            View delete = row.findViewById(R.id.conversation_delete_archive);
            tap(delete);
            // Waits up to 3 seconds for the row to leave; the result is ignored because the loop
            // condition checks again.
            run(() -> rowShowing(list, text) == null, 3000);
        }
    }

    /** A tap at the view's centre, a second after the last (so no double tap). */
    private static void tap(View view) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Host.tap(view);
    }

    /** The list's row that shows the text, or null. */
    private static View rowShowing(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only child views currently in the list are searched, not adapter items scrolled out
            // of view, and a list that is not visible yields null.
            if (list.getVisibility() == View.VISIBLE && Host.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // A matching view that is not visible is not returned, but its children are still searched
        // when it is a ViewGroup.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The phone's network is validated, as WorkManager's CONNECTED constraint asks for. */
    private void online() {
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Both INTERNET and VALIDATED are set on the active network's capabilities.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), capabilities);
    }

    private static boolean run(BooleanSupplier condition) {
        // Default wait of 20000 ms for a condition to hold.
        return run(condition, 20000);
    }

    private static boolean run(BooleanSupplier condition, long timeoutMs) {
        // Returns what Host.runUntil reports; most callers assert on it, while a few use it only
        // as a timed wait and ignore it.
        return Host.runUntil(condition, timeoutMs);
    }
}
