/*
 * Runs the app against one server kept in static fields across test methods that execute in name
 * order. phase1 starts the server, signs one profile in, checks the tables filled by the first
 * sync and sends a reply from the conversation screen, then stores the server's copy of that
 * reply. phase2 signs the other profile in and looks that reply up by id in the local database.
 * phase3 starts a server of its own and checks conversation search. phase2 depends on phase1
 * having run first in the same JVM, which the name ordering and the static fields provide.
 */
package com.fenrolio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.database.DatabaseAdapter;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.main.MainActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.Model;
import stubserver.StubServer;

/**
 * The replacement server end to end, as two devices in turn sharing one server (the two methods
 * run in name order, each with a fresh app): drsmith's phone signs in, receives the practice's
 * census, appointments and codes, and answers drlee's message; then drlee's phone signs in and
 * finds that answer in its database.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerRoundTripTest {
    /**
     * phase1 types this text and phase2 expects it back.
     */
    private static final String REPLY = "Saw her this morning, discharge tomorrow";
    private static StubServer server;
    /**
     * Written by phase1 and read by phase2; still null if phase1 did not run or failed before the
     * reply reached the server.
     */
    private static Model.Message reply;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void phase1_firstDeviceReceivesThePracticeAndSendsAReply() {
        // Kept in a static field; phase2 starts no server before signing in.
        server = Host.startServer();
        server.postMessage("drlee", List.of("drsmith"), "How is Mrs Doe doing?");
        MainActivity main = Host.signIn("drsmith");

        // Seeing the patient name on screen means the first sync has stored the census before the
        // table counts are read.
        assertTrue(Host.runUntil(() -> Host.texts(main.getWindow().getDecorView()).contains("Doe, Jane"), 20000));
        // Row counts that the server's seeded practice data must produce in each table.
        assertEquals(4, count("SELECT COUNT(*) FROM patients"));
        assertEquals(4, count("SELECT COUNT(*) FROM appointments"));
        assertEquals(5, count("SELECT COUNT(*) FROM diagnoses"));
        assertEquals(5, count("SELECT COUNT(*) FROM charges"));
        assertEquals(3, count("SELECT COUNT(*) FROM modifiers"));

        main.findViewById(R.id.view_navbar_messages).performClick();
        assertTrue(Host.runUntil(() -> Host.find(main.getWindow().getDecorView(), "How is Mrs Doe doing?") != null, 20000));
        // Tapping the conversation row by its text opens MessageScreen for that conversation.
        Host.tap(Host.find(main.getWindow().getDecorView(), "How is Mrs Doe doing?"));
        MessageScreen conversation = Host.awaitActivity(MessageScreen.class);
        ((TextView) conversation.findViewById(R.id.messages_compose_box)).setText(REPLY);
        conversation.findViewById(R.id.messages_compose_send_button).performClick();

        // The reply is found on the server by its body alone, so REPLY must not match any seeded
        // message.
        assertTrue(Host.runUntil(() -> server.getMessages().stream().anyMatch(m -> REPLY.equals(m.body)), 20000));
        reply = server.getMessages().stream().filter(m -> REPLY.equals(m.body)).findFirst().get();
        assertEquals(server.getProfile("drsmith").id, reply.fromProfileId);
    }

    @Test
    public void phase2_secondDeviceReceivesTheReplyThroughTheServer() {
        // Fails with a clear message when phase2 runs without phase1.
        assertNotNull("phase 1 runs first", reply);
        Host.signIn("drlee");

        // Read straight after sign-in with no further wait, so sign-in must already have synced
        // the message down.
        PMDMessage received = DatabaseHelper.get().getMessages().getById(app, reply.id);
        assertNotNull(received);
        assertEquals(REPLY, received.getBody(app, false).text);
    }

    /** A long message from the server is found by searching a long phrase of it, shown cut to its end. */
    @Test
    public void phase3_searchingALongPhraseOfALongMessageListsIt() {
        String phrase = "Her pain is controlled and the wound looks clean and dry now";
        // Posted to a new server so the search runs over this one long message.
        Host.startServer().postMessage("drlee", List.of("drsmith"), "Update on Mrs Doe from the night team: she slept well and ate a full breakfast. "
                + phrase + ". Please confirm her discharge for tomorrow.");
        MainActivity main = Host.signIn("drsmith");
        main.findViewById(R.id.view_navbar_messages).performClick();
        assertTrue(Host.runUntil(() -> Host.texts(main.findViewById(R.id.fragment_conversations_list)).toString().contains("Update on Mrs Doe"), 20000));

        TextView searchBar = main.findViewById(R.id.activity_main_messages_searchbar_text);
        searchBar.requestFocus();
        searchBar.setText(phrase);
        // Search results fill a separate list from the conversations list.
        View results = main.findViewById(R.id.fragment_conversation_search_results_list);
        assertTrue(Host.runUntil(() -> {
            // Each pass idles 400 ms, twice the step used elsewhere, giving the query typed into
            // the search bar time to run.
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            // A result counts only if its snippet starts with "..." and holds the message's
            // ending, which shows it was cut to the end rather than shown from the start.
            return Host.texts(results).stream().anyMatch(t -> t.startsWith("...") && t.contains("her discharge for tomorrow."));
        }, 20000));
    }

    /**
     * Runs a single-value query on the app's database and returns the first column of the first
     * row; a COUNT query returns exactly one row.
     */
    private long count(String sql) {
        try (Cursor c = DatabaseAdapter.get(app).getReadableDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
