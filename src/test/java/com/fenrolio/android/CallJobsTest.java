package com.fenrolio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.common.GenericDialogActivity;
import com.fenrolio.android.fcm.FcmIntentService;
import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.video.CallService;
import com.fenrolio.android.video.activity.CallActivity;
import com.fenrolio.android.video.activity.CallParticipantsActivity;
import com.fenrolio.android.video.activity.PermissionsDeclinedDialogActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.twilio.video.ConnectOptions;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import stubhost.CameraHardware;
import stubhost.ShadowTwilioRoom;
import stubserver.Model;
import stubserver.StubServer;

/**
 * Video and voice calls from a signed-in MainActivity with the replacement server
 * behind it. drsmith (messaging id m-101) uses the app; drlee's phone (m-102) is played by the
 * test: it registers with the server, calls the client API and joins the call's room through the
 * Twilio stand-in, and the pushes his calls cause are delivered to FcmIntentService as Firebase does.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    private Application app;
    private StubServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE);
        server = Host.startServer();
        CameraHardware.install();
    }

    /** A video call from drlee's contact details shows him connected once he joins, then hangs up (360). */
    @Test
    public void placedVideoCallConnectsWithTheCalleeAndHangsUp() throws Exception {
        Phone lee = new Phone("drlee");
        MainActivity main = Host.signIn("drsmith");
        SettingsJobsTest.tap(openContactDetails(main, "Lee, Alan").findViewById(R.id.contact_details_video_call_layout));
        CallActivity call = followToCallScreen();
        Model.Call placed = awaitRingingCall();

        Room leeRoom = lee.join(placed);
        assertTrue("the callee shows as connected", Host.runUntil(() -> Host.texts(call.getWindow().getDecorView()).contains("Lee, Alan")
                && call.findViewById(R.id.callActivity_lastParticipantContainer).getVisibility() == View.GONE, 20000));

        call.findViewById(R.id.connect_action_fab).performClick();
        assertTrue(Host.runUntil(call::isFinishing, 10000));
        assertTrue(Host.runUntil(() -> eventsFrom("drsmith").containsAll(List.of(300, 360)), 20000));
        assertEquals(List.of("m-102"), ShadowTwilioRoom.identitiesIn(placed.roomName));
        leeRoom.disconnect();
    }

    /** drlee's video call rings through a push, and answering on the ringing screen joins him in the call. */
    @Test
    public void incomingCallRingsAndAnsweringJoinsTheCaller() throws Exception {
        Phone lee = new Phone("drlee");
        Host.signIn("drsmith");
        Model.Call placed = lee.call("drsmith");

        Robolectric.setupService(FcmIntentService.class).onMessageReceived(callPush(placed, "drlee", "drsmith", 100));
        IncomingCallScreen ringing = follow(IncomingCallScreen.class);
        assertTrue(Host.texts(ringing.getWindow().getDecorView()).contains("Lee, Alan"));
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(934));

        SettingsJobsTest.tap(ringing.findViewById(R.id.answer_call));
        CallActivity call = followToCallScreen();
        assertTrue("the caller shows as connected", Host.runUntil(() -> Host.texts(call.getWindow().getDecorView()).contains("Lee, Alan")
                && ShadowTwilioRoom.identitiesIn(placed.roomName).equals(List.of("m-102", "m-101")), 20000));
        assertTrue(Host.runUntil(() -> eventsFrom("drsmith").containsAll(List.of(212, 260, 300)), 20000));
    }

    /** The push for drlee declining (700) ends the still-ringing outgoing call with the decline toast. */
    @Test
    public void declinePushEndsTheRingingOutgoingCall() throws Exception {
        new Phone("drlee");
        MainActivity main = Host.signIn("drsmith");
        SettingsJobsTest.tap(openContactDetails(main, "Lee, Alan").findViewById(R.id.contact_details_call_layout));
        CallActivity call = followToCallScreen();
        Model.Call placed = awaitRingingCall();

        Robolectric.setupService(FcmIntentService.class).onMessageReceived(callPush(placed, "drsmith", "drsmith", 700));
        assertTrue(Host.runUntil(call::isFinishing, 10000));
        assertEquals("Lee, Alan declined your meeting.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A voice call from the conversation with drlee (the app names the conversation, not him) rings
     * him; hanging up before he answers tells the server the caller abandoned it (320), which ends it.
     */
    @Test
    public void voiceCallFromAConversationRingsItsMemberAndHangingUpFirstEndsIt() throws Exception {
        new Phone("drlee");
        server.postMessage("drlee", List.of("drsmith"), "Call me when you can");
        MainActivity main = Host.signIn("drsmith");
        CallActivity call = callFromConversation(main, "Call me when you can", R.id.voice_call_icon);

        Model.Call placed = awaitRingingCall();
        assertFalse(placed.video);
        assertEquals("pending", placed.participants.get(server.getProfile("drlee").id));

        call.findViewById(R.id.connect_action_fab).performClick();
        assertTrue(Host.runUntil(() -> eventsFrom("drsmith").contains(320), 20000));
        assertTrue(placed.ended);
    }

    /** Adding a colleague from the call screen's picker asks the server to ring them too. */
    @Test
    public void addingAParticipantDuringTheCallRingsThem() throws Exception {
        Phone lee = new Phone("drlee");
        MainActivity main = Host.signIn("drsmith");
        openContactDetails(main, "Lee, Alan").findViewById(R.id.contact_details_video_call_layout).performClick();
        CallActivity call = followToCallScreen();
        Model.Call placed = awaitRingingCall();
        lee.join(placed);
        View add = call.findViewById(R.id.add_participant_action_fab);
        assertTrue(Host.runUntil(() -> add.getVisibility() == View.VISIBLE && add.getAlpha() == 1f, 20000));

        add.performClick();
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(call).peekNextStartedActivityForResult().intent;
        Activity picker = follow(MessagingParticipantSearchableListScreen.class);
        assertTrue(Host.runUntil(() -> Host.find(picker.getWindow().getDecorView(), "Jones, Mary") != null, 10000));
        View row = Host.find(picker.getWindow().getDecorView(), "Jones, Mary");
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        picker.findViewById(R.id.list_button_done).performClick();
        shadowOf(call).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        long jones = server.getProfile("njones").id;
        assertTrue(Host.runUntil(() -> "pending".equals(placed.participants.get(jones)), 20000));
    }

    /** The incoming call's notification: its accept button (AcceptIncomingCall) joins drlee's call and withdraws the notification. */
    @Test
    public void incomingCallAcceptedFromItsNotificationJoinsTheCaller() throws Exception {
        Phone lee = new Phone("drlee");
        Host.signIn("drsmith");
        Model.Call placed = lee.call("drsmith");
        Robolectric.setupService(FcmIntentService.class).onMessageReceived(callPush(placed, "drlee", "drsmith", 100));
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification.Action accept = shadowOf(notifications).getNotification(934).actions[1];
        assertEquals(app.getString(R.string.video_call_accept), accept.title.toString());

        accept.actionIntent.send();
        assertTrue(follow(AcceptIncomingCall.class).isFinishing());
        CallActivity call = followToCallScreen();
        assertTrue("the caller shows as connected", Host.runUntil(() -> Host.texts(call.getWindow().getDecorView()).contains("Lee, Alan")
                && ShadowTwilioRoom.identitiesIn(placed.roomName).equals(List.of("m-102", "m-101")), 20000));
        assertTrue(Host.runUntil(() -> eventsFrom("drsmith").containsAll(List.of(260, 300)), 20000));
        assertNull(shadowOf(notifications).getNotification(934));
    }

    /**
     * A group call in a window too narrow for the others' tiles: the "+1" cell opens the
     * participant list (CallParticipantsActivity), which shows each participant with their state.
     */
    @Test
    @Config(qualifiers = "w280dp")
    public void participantsThatDoNotFitOpenTheParticipantList() throws Exception {
        Phone lee = new Phone("drlee");
        Phone jones = new Phone("njones");
        server.postMessage("drlee", List.of("drsmith", "njones"), "Huddle about bed 4");
        MainActivity main = Host.signIn("drsmith");
        CallActivity call = callFromConversation(main, "Huddle about bed 4", R.id.video_call_icon);
        Model.Call placed = awaitRingingCall();
        lee.join(placed);
        jones.join(placed);
        // The call screen refreshes the participants' states from the server every 5 s.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        CallService service = Host.runningService(CallService.class);
        assertTrue(Host.runUntil(() -> service.observeCallParticipantsChanged().getLast().getAllCallParticipantData() != null
                && service.observeCallParticipantsChanged().getLast().getAllCallParticipantData().values().stream()
                        .filter(p -> "Connected".equals(p.getConnectionStateDisplay())).count() == 3, 20000));
        View more = Host.find(call.findViewById(R.id.callActivity_otherParticipantsLayout), "+1");
        assertNotNull(more);

        ((View) more.getParent()).performClick();
        CallParticipantsActivity list = follow(CallParticipantsActivity.class);
        assertEquals("Participants", ((androidx.appcompat.widget.Toolbar) list.findViewById(R.id.activity_callParticipants_toolbar)).getTitle().toString());
        RecyclerView rows = list.findViewById(R.id.activity_callParticipants_list);
        List<List<String>> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(Host.texts(rows.getChildAt(i)));
        }
        assertEquals(List.of(List.of("Jones, Mary", "Connected"), List.of("Lee, Alan", "Connected"), List.of("Smith, John", "Connected")), shown);
    }

    /**
     * A video call after the user took the camera and microphone back and denies them again when
     * asked: the prompt (PermissionsDeclinedDialogActivity) says what is missing and its Settings
     * button opens the app's settings; the call is dropped before it reaches the server.
     */
    @Test
    public void deniedCallPermissionsExplainWhatIsMissingAndOfferSettings() throws Exception {
        new Phone("drlee");
        MainActivity main = Host.signIn("drsmith");
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        openContactDetails(main, "Lee, Alan").findViewById(R.id.contact_details_video_call_layout).performClick();
        CallActivity call = followToCallScreen();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, Host.answerPermissionRequest(call, false));

        PermissionsDeclinedDialogActivity prompt = follow(PermissionsDeclinedDialogActivity.class);
        assertEquals(List.of(app.getString(R.string.Telehealth_PermissionsDenialPrompt_Title), app.getString(R.string.Calling_PermissionsDeclined_Message_Video),
                app.getString(R.string.Telehealth_PermissionsDenialPrompt_NotNow), app.getString(R.string.Telehealth_PermissionsDenialPrompt_Settings)),
                Host.texts(prompt.getWindow().getDecorView()));
        assertTrue(Host.runUntil(call::isFinishing, 10000));
        assertTrue(server.getCalls().isEmpty());

        prompt.findViewById(R.id.activity_genericDialog_positive).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(prompt.isFinishing());
    }

    /**
     * On a phone without a camera a video call goes on with audio, and the call service's prompt
     * (GenericDialogActivity) says so; its OK acknowledges the prompt to the call screen.
     */
    @Test
    public void videoCallWithoutACameraPromptsAndGoesOnWithAudio() throws Exception {
        ShadowCamera.clearCameraInfo();
        shadowOf(app.getSystemService(CameraManager.class)).removeCamera(CameraHardware.BACK_ID);
        shadowOf(app.getSystemService(CameraManager.class)).removeCamera(CameraHardware.FRONT_ID);
        Phone lee = new Phone("drlee");
        MainActivity main = Host.signIn("drsmith");
        openContactDetails(main, "Lee, Alan").findViewById(R.id.contact_details_video_call_layout).performClick();
        CallActivity call = followToCallScreen();
        lee.join(awaitRingingCall());

        ShadowLooper.idleMainLooper();
        Intent shown = shadowOf(call).peekNextStartedActivityForResult().intent;
        GenericDialogActivity prompt = follow(GenericDialogActivity.class);
        assertEquals(List.of(app.getString(R.string.Calling_NoCameraFound_Title), app.getString(R.string.Calling_NoCameraFound_Message), "OK"),
                Host.texts(prompt.getWindow().getDecorView()));
        prompt.findViewById(R.id.activity_genericDialog_positive).performClick();
        assertTrue(prompt.isFinishing());
        shadowOf(call).receiveResult(shown, shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
        assertTrue(Host.runningService(CallService.class).observeDisplayErrorPrompt().getLast().hasBeenAcknowledged());
        // The call screen refreshes the participants' states from the server every 5 s: the clock
        // moves on while waiting.
        assertTrue("the callee shows as connected", Host.runUntil(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return Host.texts(call.getWindow().getDecorView()).contains("Lee, Alan")
                    && call.findViewById(R.id.callActivity_lastParticipantContainer).getVisibility() == View.GONE;
        }, 20000));
    }

    // ------------------------------------------------------------------ helpers

    /** The conversation whose last message is this text, from the messages tab; its call menu item (voice or video) places the call. */
    private CallActivity callFromConversation(MainActivity main, String lastMessage, int callItem) {
        main.findViewById(R.id.view_navbar_messages).performClick();
        assertTrue(Host.runUntil(() -> Host.find(main.getWindow().getDecorView(), lastMessage) != null, 20000));
        Host.tap(Host.find(main.getWindow().getDecorView(), lastMessage));
        MessageScreen conversation = follow(MessageScreen.class);
        Menu menu = new MenuBuilder(conversation);
        conversation.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(callItem);
        assertTrue(item.isVisible());
        conversation.onOptionsItemSelected(item);
        return followToCallScreen();
    }


    /** From the messages tab's new-message button: the contact list, then the info area of the contact's row. */
    private Activity openContactDetails(MainActivity main, String name) {
        main.findViewById(R.id.view_navbar_messages).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.activity_main_fab).performClick();
        Activity list = follow(MessagingParticipantSearchableListScreen.class);
        assertTrue(Host.runUntil(() -> Host.find(list.getWindow().getDecorView(), name) != null, 10000));
        View row = Host.find(list.getWindow().getDecorView(), name);
        View info = null;
        while (info == null && row.getParent() instanceof View) {
            row = (View) row.getParent();
            info = row.findViewById(R.id.contact_item_right_hand_tap_area_layout);
        }
        SettingsJobsTest.tap(info);
        return follow(ContactDetailsScreen.class);
    }

    /** Runs the call service the app started, lets the call screen bind to it, and opens the call screen. */
    private CallActivity followToCallScreen() {
        ShadowLooper.idleMainLooper();
        Host.runStartedServices();
        CallService service = Host.runningService(CallService.class);
        assertNotNull("the call service runs", service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class), service.onBind(null));
        return follow(CallActivity.class);
    }

    /** Starts the newest screen of this type the app asked for (others it asked for on the way are skipped). */
    private <T extends Activity> T follow(Class<T> type) {
        ShadowLooper.idleMainLooper();
        Intent next;
        Intent found = null;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                found = next;
            }
        }
        assertNotNull("started " + type.getSimpleName(), found);
        return Host.launch(type, found).get();
    }

    /** The call the app placed, once the app waits in its room for the others. */
    private Model.Call awaitRingingCall() {
        assertTrue(Host.runUntil(() -> !server.getCalls().isEmpty(), 20000));
        Model.Call call = server.getCalls().get(0);
        assertTrue(Host.runUntil(() -> ShadowTwilioRoom.identitiesIn(call.roomName).contains("m-101"), 20000));
        return call;
    }

    private List<Integer> eventsFrom(String username) {
        long id = server.getProfile(username).id;
        return server.getCallEvents().stream().filter(p -> p.profileId == id)
                .map(p -> p.body.get("event").getAsInt()).collect(Collectors.toList());
    }

    /** The push Firebase delivers to a phone for a call: event 100 asks it to ring, the others cancel it. */
    private RemoteMessage callPush(Model.Call call, String from, String to, int event) {
        return new RemoteMessage.Builder("fcm@gcm.googleapis.com")
                .addData("isVideoChat", "1")
                .addData("event", Integer.toString(event))
                .addData("roomName", call.roomName)
                .addData("accessToken", token(call, to))
                .addData("fromName", server.getProfile(from).name)
                .addData("callId", Long.toString(call.id))
                .addData("callType", call.video ? "1" : "0")
                .build();
    }

    /** The user's access token for the call, from the call message's metadata the server keeps for them. */
    private String token(Model.Call call, String username) {
        long me = server.getProfile(username).id;
        Model.Message message = server.getMessages().stream().filter(m -> m.id == call.messageId).findFirst().get();
        return message.metadataByProfile.get(me).get("accessToken").getAsString();
    }

    /** Another user's phone as the server sees it: registered by username and password, then using the client API. */
    private final class Phone {
        final String username;
        final long deviceId;

        Phone(String username) throws IOException {
            this.username = username;
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/sync").openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("pmdAction", "initSyncRegister");
            c.setRequestProperty("pmdUserName", username);
            c.setRequestProperty("pmdPassword", "secret");
            c.setRequestProperty("pmdDeviceId", "phone-of-" + username);
            c.setDoOutput(true);
            c.getOutputStream().close();
            assertEquals(200, c.getResponseCode());
            deviceId = Long.parseLong(c.getHeaderField("pmdNewDeviceId"));
        }

        /** POST to /api with this phone's credentials; the reply's JSON, or null without a body. */
        JsonObject post(String path, String json) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/api" + path).openConnection();
            c.setRequestMethod("POST");
            String auth = username + ":" + StubServer.authToken("secret", deviceId);
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            c.setRequestProperty("deviceId", Long.toString(deviceId));
            c.setRequestProperty("fromDeviceId", Long.toString(deviceId));
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return body.isEmpty() ? null : JsonParser.parseString(body).getAsJsonObject();
            }
        }

        /** Accepts a call as this phone's app does: the accepted event, then its room. */
        Room join(Model.Call call) throws IOException {
            post("/video/event", "{\"roomName\":\"" + call.roomName + "\",\"event\":260}");
            return enter(call);
        }

        /** Places a video call to the user as this phone's app does, and waits in its room. */
        Model.Call call(String to) throws IOException {
            long id = post("/video/v2", "{\"recipientProfileId\":" + server.getProfile(to).id + "}").get("callId").getAsLong();
            Model.Call call = server.getCalls().stream().filter(c -> c.id == id).findFirst().get();
            enter(call);
            return call;
        }

        /** Connects to the call's room with this user's token, then tells the server (300). */
        private Room enter(Model.Call call) throws IOException {
            Room room = Video.connect(app, new ConnectOptions.Builder(token(call, username)).roomName(call.roomName).build(), new Room.Listener() {
                @Override public void onConnected(Room r) { }
                @Override public void onConnectFailure(Room r, TwilioException e) { }
                @Override public void onReconnecting(Room r, TwilioException e) { }
                @Override public void onReconnected(Room r) { }
                @Override public void onDisconnected(Room r, TwilioException e) { }
                @Override public void onParticipantConnected(Room r, RemoteParticipant participant) { }
                @Override public void onParticipantDisconnected(Room r, RemoteParticipant participant) { }
                @Override public void onRecordingStarted(Room r) { }
                @Override public void onRecordingStopped(Room r) { }
            });
            assertTrue(Host.runUntil(() -> room.getState() == Room.State.CONNECTED, 10000));
            post("/video/event", "{\"roomName\":\"" + call.roomName + "\",\"event\":300}");
            return room;
        }
    }
}
