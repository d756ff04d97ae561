package com.fenrolio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.main.ReceiveSharedDataActivity;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import stubserver.Model;
import stubserver.StubServer;

/**
 * Away status and sharing into a conversation, from the signed-in launcher with the
 * replacement server behind it. The away job spans two devices in turn sharing one server (the
 * j26 methods run in name order, each with a fresh app): drsmith goes away on his phone, then
 * drlee's phone shows his away message in their conversation.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SharingAndAwayJobsTest {
    private static final String AWAY = "In surgery until 3pm";
    private static StubServer awayServer;

    private final Application app = RuntimeEnvironment.getApplication();

    /** The syncs a test's screens asked for run to their end (a sync left queued would block the next sign-in). */
    @After
    public void tearDown() {
        Host.runUntil(() -> shadowOf(app).peekNextStartedService() == null, 10000);
    }

    /** drsmith's phone: Settings' away switch and message are kept, reach the server, and show in the away banner. */
    @Test
    public void away1_awayStatusAndMessageSetInSettingsReachTheServerAndShowInTheBanner() throws Exception {
        awayServer = Host.startServer();
        MainActivity main = Host.signIn("drsmith");
        View banner = main.findViewById(R.id.activity_main_awayBanner);
        assertEquals(View.GONE, banner.getVisibility());

        click(main.findViewById(R.id.activity_main_toolbar_leftAction));
        Activity settings = Host.awaitActivity(SettingsActivity.class);
        click(settings.findViewById(R.id.activity_settings_awaySwitch));
        EditText message = settings.findViewById(R.id.activity_settings_awayMessage);
        assertTrue(message.isShown());
        message.setText(AWAY);
        settings.onBackPressed();

        assertTrue(Host.runUntil(() -> AWAY.equals(awayServer.getUserPreferences("drsmith").get("awayCustomMessage")), 20000));
        assertEquals("Yes", awayServer.getUserPreferences("drsmith").get("isAway"));
        assertTrue(Host.runUntil(banner::isShown, 5000));
        assertEquals(AWAY, ((TextView) main.findViewById(R.id.activity_main_awayText)).getText().toString());

        click(banner);
        Activity again = Host.awaitActivity(SettingsActivity.class);
        assertTrue(((CompoundButton) again.findViewById(R.id.activity_settings_awaySwitch)).isChecked());
        assertEquals(AWAY, ((TextView) again.findViewById(R.id.activity_settings_awayMessage)).getText().toString());
    }

    /** drlee's phone: the conversation with drsmith shows his away message. */
    @Test
    public void away2_theOtherUserSeesTheAwayMessageInTheirConversation() throws Exception {
        assertNotNull("j26a runs first", awayServer);
        awayServer.postMessage("drsmith", List.of("drlee"), "Back this afternoon");
        MainActivity main = Host.signIn("drlee");

        MessageScreen conversation = openConversation(main, "Back this afternoon");
        TextView away = conversation.findViewById(R.id.messages_away_message);
        assertTrue(away.isShown());
        assertEquals("Smith, John: " + AWAY, away.getText().toString());
    }

    /**
     * Text and a file shared from another app (ACTION_SEND to ReceiveSharedDataActivity, as
     * its intent filter takes it) land in the conversation picked, and sending them delivers both
     * to the server.
     */
    @Test
    public void sharedTextAndFileLandInThePickedConversationAndReachTheServer() throws Exception {
        StubServer server = Host.startServer();
        server.postMessage("drlee", List.of("drsmith"), "Send me the discharge summary");
        Host.signIn("drsmith");
        byte[] content = "Discharge summary, Jane Doe".getBytes(StandardCharsets.UTF_8);
        Uri file = sharedFile("summary.csv", content);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/csv")
                .setClassName(app, ReceiveSharedDataActivity.class.getName())
                .putExtra(Intent.EXTRA_TEXT, "Summary attached")
                .putExtra(Intent.EXTRA_STREAM, file);
        assertEquals(ReceiveSharedDataActivity.class.getName(),
                app.getPackageManager().resolveActivity(new Intent(share).setComponent(null).setPackage(app.getPackageName()), 0).activityInfo.name);

        ReceiveSharedDataActivity receive = Host.launch(ReceiveSharedDataActivity.class, share).get();
        MessageScreen conversation = pickConversation(receive, "Send me the discharge summary");
        assertEquals("Summary attached", ((TextView) conversation.findViewById(R.id.messages_compose_box)).getText().toString());
        ViewGroup attachments = conversation.findViewById(R.id.attachments_display_container);
        assertTrue(Host.runUntil(() -> attachments.getChildCount() == 1, 10000));
        conversation.findViewById(R.id.messages_compose_send_button).performClick();

        assertTrue(Host.runUntil(() -> server.getMessages().stream().anyMatch(m -> "Summary attached".equals(m.body) && !m.attachmentIds.isEmpty()), 30000));
        Model.Message sent = server.getMessages().stream().filter(m -> "Summary attached".equals(m.body)).findFirst().get();
        assertEquals(server.getProfile("drsmith").id, sent.fromProfileId);
        assertTrue(Host.runUntil(() -> server.getAttachments().stream().anyMatch(a -> a.id == sent.attachmentIds.get(0) && a.bytes != null), 30000));
        Model.Attachment uploaded = server.getAttachments().stream().filter(a -> a.id == sent.attachmentIds.get(0)).findFirst().get();
        assertArrayEquals(content, uploaded.bytes);
    }

    /**
     * The share picker recreated from its saved state, as on a rotation, lists each conversation
     * once and still hands the share to the one tapped.
     */
    @Test
    public void sharePickerRecreatedListsEachConversationOnce() throws Exception {
        ActivityController<ReceiveSharedDataActivity> controller = shareTextToDrSmith("Summary attached");
        controller.recreate();
        View list = controller.get().getWindow().getDecorView();
        assertTrue(Host.runUntil(() -> Host.find(list, "Send me the discharge summary") != null, 20000));
        assertEquals(Host.texts(list).toString(), 1, Collections.frequency(Host.texts(list), "Send me the discharge summary"));
        MessageScreen conversation = pickConversation(controller.get(), "Send me the discharge summary");
        assertEquals("Summary attached", ((TextView) conversation.findViewById(R.id.messages_compose_box)).getText().toString());
    }

    /**
     * A second share delivered to the picker already on top (FLAG_ACTIVITY_SINGLE_TOP) is the one
     * handed to the conversation tapped.
     */
    @Test
    public void aNewShareToTheOpenPickerIsTheOneSent() throws Exception {
        ActivityController<ReceiveSharedDataActivity> controller = shareTextToDrSmith("Old draft");
        controller.newIntent(new Intent(controller.get().getIntent()).putExtra(Intent.EXTRA_TEXT, "Summary attached")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        MessageScreen conversation = pickConversation(controller.get(), "Send me the discharge summary");
        assertEquals("Summary attached", ((TextView) conversation.findViewById(R.id.messages_compose_box)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** drsmith signed in, with drlee's message waiting, and another app's text shared to the app's picker. */
    private ActivityController<ReceiveSharedDataActivity> shareTextToDrSmith(String text) {
        Host.startServer().postMessage("drlee", List.of("drsmith"), "Send me the discharge summary");
        Host.signIn("drsmith");
        return Host.launch(ReceiveSharedDataActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClassName(app, ReceiveSharedDataActivity.class.getName())
                .putExtra(Intent.EXTRA_TEXT, text));
    }

    /** A file another app offers, through the app's FileProvider as a share would carry it. */
    private Uri sharedFile(String name, byte[] content) throws Exception {
        File file = new File(app.getCacheDir(), "AttachmentExports/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return FileProvider.getUriForFile(app, "com.fenrolio.android.provider", file);
    }

    private static MessageScreen openConversation(MainActivity main, String text) {
        main.findViewById(R.id.view_navbar_messages).performClick();
        return pickConversation(main, text);
    }

    private static MessageScreen pickConversation(Activity list, String text) {
        assertTrue(Host.runUntil(() -> Host.find(list.getWindow().getDecorView(), text) != null, 20000));
        tap(Host.find(list.getWindow().getDecorView(), text));
        return Host.awaitActivity(MessageScreen.class);
    }

    /** Clicks a view the user can see. */
    private static void click(View view) {
        assertTrue("not shown: " + view, view.isShown());
        view.performClick();
    }

    /** Touches the middle of the view (a list row), as the user's finger does. */
    private static void tap(View view) {
        assertTrue("not shown: " + view, view.isShown());
        Host.tap(view);
    }
}
