package com.fenrolio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.census.CensusScreen;
import com.fenrolio.android.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import stubserver.StubServer;

/**
 * The legacy screens the launcher no longer leads to, started as an intent would start them with
 * drsmith signed in: the old census screen (CensusScreen) and what its own buttons open (drafts,
 * census settings, conversations and from there the message settings), and the share target
 * messaging.ReceiveSharedDataActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {
    private static final String QUESTION = "How is Mrs Doe doing?";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * CensusScreen lists the census and its buttons open the drafts (and from there a draft's
     * visit and its diagnosis), census settings, conversations and message settings.
     */
    @Test
    public void censusScreenOpensItsScreens() throws Exception {
        StubServer server = Host.startServer();
        server.postMessage("drlee", List.of("drsmith"), QUESTION);
        server.addDraftVisit("drsmith", 1002, 2, List.of(3L), List.of(2L));
        Host.signIn("drsmith");

        CensusScreen census = Host.launch(CensusScreen.class, new Intent(app, CensusScreen.class)).get();
        assertTrue(texts(census).toString(), Host.runUntil(() -> texts(census).contains("Doe, Jane"), 20000));
        // The second row stands below the screen's fold (the first holds its location's header).
        ((RecyclerView) census.findViewById(R.id.patient_list)).scrollToPosition(1);
        assertTrue(texts(census).toString(), Host.runUntil(() -> texts(census).contains("Brown, Robert"), 10000));
        assertTrue(Host.runUntil(() -> census.findViewById(R.id.census_checkmark_display).isEnabled(), 10000));

        census.findViewById(R.id.census_checkmark_display).performClick();
        DraftsScreen drafts = Host.awaitActivity(DraftsScreen.class);
        assertTrue(texts(drafts).toString(), Host.runUntil(() -> texts(drafts).contains("BROWN, ROBERT"), 10000));
        Host.tap(Host.find(drafts.getWindow().getDecorView(), "BROWN, ROBERT"));
        VisitScreen visit = Host.awaitActivity(VisitScreen.class);
        assertTrue(texts(visit).toString(), Host.runUntil(() -> Host.find(visit.getWindow().getDecorView(), "J06.9") != null, 10000));
        click(Host.find(visit.getWindow().getDecorView(), "J06.9"));
        DiagnosisOrChargeDetailScreen diagnosis = Host.awaitActivity(DiagnosisOrChargeDetailScreen.class);
        assertTrue(texts(diagnosis).toString(), texts(diagnosis).containsAll(List.of("J06.9", "Acute upper respiratory infection, unspecified")));
        diagnosis.finish();
        visit.finish();
        drafts.finish();

        census.findViewById(R.id.census_filters_display).performClick();
        CensusSettingsActivity censusSettings = Host.awaitActivity(CensusSettingsActivity.class);
        assertTrue(texts(censusSettings).toString(), texts(censusSettings).containsAll(List.of("Locations", "Providers")));
        censusSettings.finish();

        census.findViewById(R.id.census_messages_display).performClick();
        ConversationScreen conversations = Host.awaitActivity(ConversationScreen.class);
        assertTrue(texts(conversations).toString(), Host.runUntil(() -> texts(conversations).contains(QUESTION), 10000));

        conversations.findViewById(R.id.conversation_button_settings).performClick();
        MessagesSettingsActivity messageSettings = Host.awaitActivity(MessagesSettingsActivity.class);
        assertTrue(texts(messageSettings).toString(), texts(messageSettings).containsAll(List.of("Away message", "Text tone")));
    }

    /** The message settings' away message, saved with a percent sign in it, shows as typed. */
    @Test
    public void messageSettingsShowAnAwayMessageWithAPercentSign() throws Exception {
        Host.startServer();
        Host.signIn("drsmith");
        MessagesSettingsActivity settings = Host.launch(MessagesSettingsActivity.class, new Intent(app, MessagesSettingsActivity.class)).get();
        AwayMessagePreference away = (AwayMessagePreference) ((MessageSettingsFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settings_content)).findPreference("awayMessage");
        away.getEditText().setText("Clinic at 50% capacity until Monday");
        away.onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts(settings).toString(), Host.runUntil(() -> texts(settings).contains("Clinic at 50% capacity until Monday"), 5000));
    }

    /** A text shared from another app lists the conversations, and the one tapped opens with the text to send. */
    @Test
    public void receiveSharedDataActivityHandsTheTextToTheTappedConversation() throws Exception {
        StubServer server = Host.startServer();
        server.postMessage("drlee", List.of("drsmith"), QUESTION);
        Host.signIn("drsmith");

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Lab results attached")
                .setClassName(app, com.fenrolio.android.messaging.ReceiveSharedDataActivity.class.getName());
        Activity picker = Host.launch(com.fenrolio.android.messaging.ReceiveSharedDataActivity.class, share).get();
        assertTrue(texts(picker).toString(), Host.runUntil(() -> texts(picker).contains(QUESTION), 10000));
        assertTrue(texts(picker).toString(), texts(picker).contains(app.getString(R.string.Messages_Title_SendAttachment)));

        Host.tap(Host.find(picker.getWindow().getDecorView(), QUESTION));
        MessageScreen message = Host.awaitActivity(MessageScreen.class);
        assertEquals("Lab results attached", ((TextView) message.findViewById(R.id.messages_compose_box)).getText().toString());
        assertTrue(picker.isFinishing());
    }

    /**
     * A phone number two accounts share (drlee given drsmith's number on the server) leads from the
     * phone number screen to InitialSyncMultipleAccountsFoundScreen, whose row sends drlee a code.
     */
    @Test
    public void multipleAccountsForAPhoneNumberAreListedToChooseFrom() {
        StubServer server = Host.startServer();
        server.getProfile("drlee").phone = server.getProfile("drsmith").phone;
        Host.prepareDevice();
        shadowOf(app).grantPermissions(Host.ONBOARDING_PERMISSIONS);
        Host.launch(MainActivity.class, Host.launcherIntent());
        Activity phoneScreen = Host.awaitActivity(InitialSyncEnterPhoneNumberScreen.class);
        ((TextView) phoneScreen.findViewById(R.id.phoneNumberTextbox)).setText("5550100101");
        phoneScreen.findViewById(R.id.buttonPhoneNumberSubmit).performClick();

        InitialSyncMultipleAccountsFoundScreen accounts = Host.awaitActivity(InitialSyncMultipleAccountsFoundScreen.class);
        List<String> shown = texts(accounts);
        assertTrue(shown.toString(), shown.containsAll(List.of("Smith, John", "Lee, Alan")));
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("We found 2 accounts associated with ")
                && t.replaceAll("[^0-9]", "").equals("25550100101")));

        String earlierCode = StubServer.latestOtp("102");
        click(Host.find(accounts.getWindow().getDecorView(), "Lee, Alan"));
        Host.awaitActivity(VerifyOtpScreen.class);
        assertTrue(accounts.isFinishing());
        String code = StubServer.latestOtp("102");
        assertTrue(code != null && !code.equals(earlierCode));
    }

    private static List<String> texts(Activity activity) {
        return Host.texts(activity.getWindow().getDecorView());
    }

    /** Clicks the view or the nearest ancestor that handles clicks (a list row). */
    private static void click(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
