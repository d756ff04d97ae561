package com.fenrolio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenrolio.android.contacts.MessagesAddContactScreen;
import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.messaging.ShareInviteMessageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.Model;
import stubserver.StubServer;

/**
 * A new message with an invited colleague and the invite shared, a conversation's
 * participants and a contact's details, and an audio message recorded, sent and played,
 * from drsmith's signed-in MainActivity with the replacement server behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageComposeJobsTest {
    private Application app;
    private StubServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = Host.startServer();
    }

    /** The syncs a test's screens asked for run to their end (a sync left queued would block the next sign-in). */
    @After
    public void tearDown() {
        Host.runUntil(() -> shadowOf(app).peekNextStartedService() == null, 10000);
    }

    /**
     * The messages tab's new-message button, a colleague picked from the participant list,
     * a new colleague invited from the compose screen's "add participant" (contact type
     * "colleague", the add-contact form), the message sent: it reaches the server to drlee with
     * the invitee as a guest, and the conversation then offers the invite, whose "share" texts it
     * to the invitee's phone.
     */
    @Test
    public void newMessageToAColleagueAndAnInviteeReachesTheServerAndTheInviteIsTexted() throws Exception {
        MainActivity main = Host.signIn("drsmith");
        tap(main.findViewById(R.id.view_navbar_messages));
        tap(main.findViewById(R.id.activity_main_fab));
        MessagingParticipantSearchableListScreen picker = Host.awaitActivity(MessagingParticipantSearchableListScreen.class);
        int pickerRequest = requestCode(picker);
        // The first time, the list offers to find contacts in the phone book: not now.
        Host.awaitActivity(ScanContactsScreen.class).onBackPressed();
        tapRow(picker, "Lee, Alan");
        ComposeSingleMessageScreen compose = Host.awaitActivity(ComposeSingleMessageScreen.class);
        int composeRequest = requestCode(compose);
        assertEquals("Lee, Alan", compose.getSupportActionBar().getTitle().toString());

        shadowOf(compose).clickMenuItem(R.id.action_add_participant);
        MessagingParticipantSearchableListScreen addPicker = Host.awaitActivity(MessagingParticipantSearchableListScreen.class);
        int addPickerRequest = requestCode(addPicker);
        tap(addPicker.findViewById(R.id.invite_new_contact_layout));
        DialogFragment contactType = awaitFragment(addPicker, "MessagesAddContact:PickContactType");
        contactType.getDialog().findViewById(R.id.fragment_pickContactType_colleague).performClick();
        MessagesAddContactScreen form = Host.awaitActivity(MessagesAddContactScreen.class);
        int formRequest = requestCode(form);
        ((EditText) form.findViewById(R.id.add_contact_first_name)).setText("Nora");
        ((EditText) form.findViewById(R.id.add_contact_last_name)).setText("Newman");
        ((EditText) form.findViewById(R.id.add_contact_phone)).setText("555-010-0199");
        tap(form.findViewById(R.id.button_send_invite));
        returnResult(form, addPicker, formRequest);
        returnResult(addPicker, compose, addPickerRequest);
        assertEquals("2 Participants", compose.getSupportActionBar().getTitle().toString());

        ((EditText) compose.findViewById(R.id.messages_compose_box)).setText("Welcome aboard, Nora");
        tap(compose.findViewById(R.id.messages_compose_send_button));
        assertTrue(Host.runUntil(() -> server.getMessages().stream().anyMatch(m -> m.body.equals("Welcome aboard, Nora")), 20000));
        Model.Message sent = server.getMessages().stream().filter(m -> m.body.equals("Welcome aboard, Nora")).findFirst().get();
        Model.Conversation conversation = server.getConversations().stream().filter(c -> c.id == sent.conversationId).findFirst().get();
        assertEquals(List.of(101L, 102L), List.copyOf(conversation.profileIds));
        assertEquals(List.of("Newman, Nora"), conversation.guestNames);

        returnResult(compose, picker, composeRequest);
        returnResult(picker, main, pickerRequest);
        Host.awaitActivity(MessageScreen.class);
        ShareInviteMessageActivity share = Host.awaitActivity(ShareInviteMessageActivity.class);
        tap(share.findViewById(R.id.activity_shareInviteMessage_share));
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:555-010-0199", sms.getDataString());
        assertEquals(app.getString(R.string.messages_add_contact_sms_content), sms.getStringExtra("sms_body"));
        assertTrue(share.isFinishing());
    }

    /**
     * In a conversation of drlee with drsmith and njones, the participant bubbles open
     * MessagesParticipantsScreen listing the two others; a participant's details button opens
     * ContactDetailsScreen for that contact.
     */
    @Test
    public void conversationParticipantsListTheOthersAndOpenAContactsDetails() throws Exception {
        server.postMessage("drlee", List.of("drsmith", "njones"), "Rounds at three?");
        MessageScreen conversation = openConversation(Host.signIn("drsmith"), "Rounds at three?");

        Host.runUntil(() -> false, 200);
        View bubbles = conversation.getSupportActionBar().getCustomView();
        assertTrue(bubbles.isShown());
        bubbles.performClick();
        MessagesParticipantsScreen participants = Host.awaitActivity(MessagesParticipantsScreen.class);
        ListView list = participants.findViewById(R.id.participants_list);
        assertTrue(Host.runUntil(() -> list.getChildCount() == 2, 5000));
        Host.runUntil(() -> false, 200);
        assertEquals("2 Participants", participants.getSupportActionBar().getTitle().toString());
        View lee = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.participant_item_name)).getText().toString();
            assertTrue(name, name.equals("Lee, Alan") || name.equals("Jones, Mary"));
            if (name.equals("Lee, Alan")) {
                lee = list.getChildAt(i).findViewById(R.id.participants_right_hand_tap_area_layout);
            }
        }
        assertTrue(lee.isShown());
        lee.performClick();
        ContactDetailsScreen details = Host.awaitActivity(ContactDetailsScreen.class);
        assertEquals("Lee, Alan", ((TextView) details.findViewById(R.id.contact_details_contact_name)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.contact_details_is_provider).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.contact_details_message_layout).getVisibility());
    }

    /**
     * In drlee's conversation, holding the record button records (the host's microphone
     * stand-in), releasing it shows the recording, whose play button plays it through to its end;
     * send uploads it: the message reaches the server with the recording attached.
     */
    @Test
    public void recordedAudioMessagePlaysAndReachesTheServerAsItsAttachment() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        server.postMessage("drlee", List.of("drsmith"), "Can you dictate the discharge note?");
        MessageScreen conversation = openConversation(Host.signIn("drsmith"), "Can you dictate the discharge note?");

        record(conversation);
        View playback = conversation.findViewById(R.id.messages_compose_playbackContainer);
        assertTrue(playback.isShown());
        assertEquals("0:02", ((TextView) playback.findViewById(R.id.view_audioPlayback_totalTime)).getText().toString());

        tap(playback.findViewById(R.id.view_audioPlayback_play));
        assertTrue(playback.findViewById(R.id.view_audioPlayback_pause).isShown());
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(playback.findViewById(R.id.view_audioPlayback_play).isShown());

        tap(conversation.findViewById(R.id.messages_compose_send_button));
        assertTrue(Host.runUntil(() -> server.getMessages().stream().anyMatch(m -> m.fromProfileId == 101 && !m.attachmentIds.isEmpty()), 20000));
        Model.Message sent = server.getMessages().stream().filter(m -> m.fromProfileId == 101).findFirst().get();
        Model.Attachment audio = server.getAttachments().stream().filter(a -> a.id == sent.attachmentIds.get(0)).findFirst().get();
        assertTrue(audio.filename, audio.filename.endsWith(".m4a"));
        assertEquals("ftypM4A ", new String(audio.bytes, 4, 8, java.nio.charset.StandardCharsets.US_ASCII));
        assertEquals("mdat", new String(audio.bytes, 28, 4, java.nio.charset.StandardCharsets.US_ASCII));
        assertTrue(String.valueOf(audio.bytes.length), audio.bytes.length > 1000);
    }

    /**
     * A recording sent from a new message's compose screen goes with it (the recording was
     * handed to the attachment preview, which shows later, so the send found no attachment and
     * sent nothing).
     */
    @Test
    public void audioRecordedInANewMessageIsSentWithIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        MainActivity main = Host.signIn("drsmith");
        tap(main.findViewById(R.id.view_navbar_messages));
        tap(main.findViewById(R.id.activity_main_fab));
        MessagingParticipantSearchableListScreen picker = Host.awaitActivity(MessagingParticipantSearchableListScreen.class);
        Host.awaitActivity(ScanContactsScreen.class).onBackPressed();
        tapRow(picker, "Lee, Alan");
        ComposeSingleMessageScreen compose = Host.awaitActivity(ComposeSingleMessageScreen.class);

        record(compose);
        tap(compose.findViewById(R.id.messages_compose_send_button));

        assertTrue(Host.runUntil(() -> server.getMessages().stream().anyMatch(m -> m.fromProfileId == 101 && m.attachmentIds.size() == 1), 20000));
        assertTrue(compose.isFinishing());
    }

    /**
     * From a patient (the patient screen's "message about patient"): a compose screen
     * recreated before sending, as on a rotation, still sends the message about that patient.
     */
    @Test
    public void aboutPatientMessageRecreatedBeforeSendingKeepsItsPatient() throws Exception {
        Host.signIn("drsmith");
        Intent intent = ComposeSingleMessageScreen.newIntent(app).withAboutPatientId(1001)
                .withProfileIds(List.of(102L)).getIntent();
        ActivityController<ComposeSingleMessageScreen> controller = Host.launch(ComposeSingleMessageScreen.class, intent);
        controller.recreate();
        ComposeSingleMessageScreen compose = controller.get();

        ((EditText) compose.findViewById(R.id.messages_compose_box)).setText("Mrs Doe's labs are back");
        tap(compose.findViewById(R.id.messages_compose_send_button));
        assertTrue(Host.runUntil(() -> server.getMessages().stream().anyMatch(m -> m.body.equals("Mrs Doe's labs are back")), 20000));
        assertEquals(1001, server.getMessages().stream().filter(m -> m.body.equals("Mrs Doe's labs are back")).findFirst().get().aboutPatientId);
    }

    // ---------------------------------------------------------------- helpers

    private static void tap(View view) {
        Host.runUntil(() -> false, 200);
        assertTrue("not shown: " + view, view.isShown());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The messages tab, and the conversation showing text tapped, as a finger would. */
    private static MessageScreen openConversation(MainActivity main, String text) {
        tap(main.findViewById(R.id.view_navbar_messages));
        View[] found = new View[1];
        assertTrue(text, Host.runUntil(() -> (found[0] = Host.find(main.getWindow().getDecorView(), text)) != null, 20000));
        Host.tap(found[0]);
        return Host.awaitActivity(MessageScreen.class);
    }

    /**
     * Holds the screen's record button for two seconds and lets go (the host's microphone
     * stand-in records silence). While it is held its animation loops: screen frames then come
     * only as the clock moves.
     */
    private static void record(Activity screen) {
        View button = screen.findViewById(R.id.messages_compose_voiceButton);
        ShadowChoreographer.setPaused(true);
        try {
            touch(button, MotionEvent.ACTION_DOWN);
            ShadowLooper.idleMainLooper(2300, TimeUnit.MILLISECONDS);
            touch(button, MotionEvent.ACTION_UP);
        } finally {
            ShadowChoreographer.setPaused(false);
        }
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /** A finger pressing (ACTION_DOWN) or lifting (ACTION_UP) on the middle of the view. */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    /** Taps the list row showing text, once the list has loaded it. */
    private static void tapRow(Activity screen, String text) {
        ListView list = screen.findViewById(android.R.id.list);
        int[] at = {-1};
        Host.runUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Host.texts(list.getChildAt(i)).contains(text)) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        }, 10000);
        if (at[0] < 0) {
            throw new AssertionError("No row " + text + " in " + Host.texts(list));
        }
        int position = list.getFirstVisiblePosition() + at[0];
        list.performItemClick(list.getChildAt(at[0]), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The request code the screen was started with, from the starts for a result the host has
     * seen (taken up to this screen's).
     */
    private static int requestCode(Activity started) {
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(started).getNextStartedActivityForResult()) != null) {
            if (request.intent.getComponent() != null && request.intent.getComponent().getClassName().equals(started.getClass().getName())) {
                return request.requestCode;
            }
        }
        throw new AssertionError(started.getClass().getSimpleName() + " was not started for a result");
    }

    /**
     * Hands the finished screen's result to the screen that started it, as the system does (with
     * the request code it was started with: the same screen may have been started twice).
     */
    private static void returnResult(Activity finished, Activity caller, int requestCode) {
        assertTrue(finished.getClass().getSimpleName() + " still open", Host.runUntil(finished::isFinishing, 10000));
        ReflectionHelpers.callInstanceMethod(Activity.class, caller, "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from(String.class, null),
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, shadowOf(finished).getResultCode()),
                ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(finished).getResultIntent()),
                ReflectionHelpers.ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        ShadowLooper.idleMainLooper();
    }

    private static DialogFragment awaitFragment(FragmentActivity activity, String tag) {
        DialogFragment[] found = new DialogFragment[1];
        Host.runUntil(() -> (found[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && found[0].getDialog() != null && found[0].getDialog().isShowing(), 10000);
        assertNotNull("no " + tag, found[0]);
        return found[0];
    }
}
