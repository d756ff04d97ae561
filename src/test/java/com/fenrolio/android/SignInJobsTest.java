/*
 * Drives sign-in, registration and first-run flows from the launcher through the app's screens,
 * with the StubServer from Host.startServer answering the app's requests. Each test starts that
 * server first, then reaches the app either through freshInstall, which lands on the phone-number
 * screen, or through Host.signIn, which returns the signed-in MainActivity. The private helpers
 * enter text, wait for the next activity or dialog, and read screen text, so the tests only script
 * the user's steps. Results are checked three ways: on screen, in the server's recorded state
 * (devices, profiles, posted calls), and in the app's local database and login state.
 */
package com.fenrolio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrolio.android.common.LoginUtils;
import com.fenrolio.android.database.DatabaseAdapter;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.login.TelehealthOnboardingActivity;
import com.fenrolio.android.login.TelehealthOnboardingProperties;
import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.singletons.Singletons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

/**
 * Sign-in, registration and first run, each from the launcher through the app's own
 * screens, with the replacement server behind the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    /**
     * The application under test; tests use it to resolve string resources, grant permissions,
     * read the login state and open the local database.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A fresh install signs in by phone number and the one-time code the server sent. */
    @Test
    public void phoneNumberAndOneTimeCodeSignIn() {
        // The server is kept so the test can check afterwards which devices it has recorded as
        // active.
        StubServer server = Host.startServer();
        Activity phoneScreen = freshInstall();

        // The number is entered formatted, but the server's code is looked up under the bare ten
        // digits "5550100101". Typing the code into the hidden input is the whole step: no button
        // is pressed before the sync screen is awaited.
        VerifyOtpScreen otpScreen = submitPhoneNumber(phoneScreen, "(555) 010-0101", VerifyOtpScreen.class);
        setText(otpScreen, R.id.otpHiddenInput, StubServer.latestOtp("5550100101"));

        // The initial sync screen has to appear on the way to MainActivity; awaiting it first
        // checks that order.
        Host.awaitActivity(InitialSyncScreen.class);
        MainActivity main = Host.awaitActivity(MainActivity.class);
        assertCensusShows(main, "Doe, Jane");
        // Signing in must leave exactly one active device for profile 101 on the server.
        assertEquals(1, server.getDevices().stream().filter(d -> d.profileId == 101 && d.active).count());
    }

    /** Error screens: an unknown phone number, then a wrong one-time code. */
    @Test
    public void unknownPhoneAndWrongCodeShowTheAppsErrors() {
        Host.startServer();
        Activity phoneScreen = freshInstall();

        InitialSyncPhoneNotFoundScreen notFound = submitPhoneNumber(phoneScreen, "5550199999", InitialSyncPhoneNotFoundScreen.class);
        // The no-account screen shows the bare digits "5550199999" in the formatted form "(555)
        // 019-9999".
        assertTrue(screenText(notFound).contains("(555) 019-9999"));
        notFound.findViewById(R.id.button_try_another_number).performClick();
        // Try another number finishes this screen, so the phone-number screen held in phoneScreen
        // is the one reused below.
        assertTrue(notFound.isFinishing());

        VerifyOtpScreen otpScreen = submitPhoneNumber(phoneScreen, "5550100102", VerifyOtpScreen.class);
        String code = StubServer.latestOtp("5550100102");
        // Picks a code that cannot match the real one: "111111" when the server's code happens to
        // be "000000", otherwise "000000".
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertEquals(app.getString(R.string.otp_verification_incorrect_code),
                dialogMessageAfter(() -> setText(otpScreen, R.id.otpHiddenInput, wrong)));
        // A rejected code must not leave a partial sign-in behind.
        assertEquals(LoginUtils.LoginState.NONE, LoginUtils.getLoginState(app));
    }

    /** A number too short to format still leads to the no-account screen. */
    @Test
    public void shortUnknownNumberShowsTheNoAccountScreen() {
        Host.startServer();
        // A single digit cannot be formatted as a phone number, so the screen is only expected to
        // contain the "5" as typed.
        InitialSyncPhoneNotFoundScreen notFound = submitPhoneNumber(freshInstall(), "5", InitialSyncPhoneNotFoundScreen.class);
        assertTrue(screenText(notFound).contains("5"));
    }

    /** Username and password on InitialSyncScreen run the initial sync and open the census. */
    @Test
    public void usernameAndPasswordInitialSync() {
        Host.startServer();
        MainActivity main = Host.signIn("drsmith");

        assertCensusShows(main, "Brown, Robert");
        assertEquals(LoginUtils.LoginState.LOGGED_IN, LoginUtils.getLoginState(app));
        // These counts are the rows the stub server holds for drsmith, copied into the local
        // database by the initial sync: 4 appointments, 5 diagnoses and 5 charges.
        assertEquals(4, count("SELECT COUNT(*) FROM appointments"));
        assertEquals(5, count("SELECT COUNT(*) FROM diagnoses"));
        assertEquals(5, count("SELECT COUNT(*) FROM charges"));
    }

    /** A wrong password stops the sync with the app's message, no sign-in and no sync left in progress. */
    @Test
    public void wrongPasswordShowsTheAppsError() {
        Host.startServer();
        Activity phoneScreen = freshInstall();
        // Opens the username and password form directly from the phone-number screen, skipping the
        // phone flow.
        InitialSyncScreen.newIntent(phoneScreen).startActivity(phoneScreen);
        InitialSyncScreen form = Host.awaitActivity(InitialSyncScreen.class);
        setText(form, R.id.usernameTextbox, "drsmith");
        setText(form, R.id.passwordTextbox, "not-the-password");
        form.findViewById(R.id.buttonStartInitialSync).performClick();

        String expected = app.getString(R.string.bad_username_password);
        // Polls for up to 20 s. The null check lets the wait continue while the error view is not
        // yet in the layout.
        boolean shown = Host.runUntil(() -> {
            TextView error = form.findViewById(R.id.initial_sync_fatal_error);
            return error != null && expected.contentEquals(error.getText());
        }, 20000);
        // The whole screen text is the failure message, so a wrong or missing error shows what was
        // displayed instead.
        assertTrue(screenText(form), shown);
        assertTrue(form.findViewById(R.id.initial_sync_fatal_error).isShown());
        assertTrue(Host.texts(root(form)).contains(app.getString(R.string.retry)));
        // A failed first sync must not be marked complete; otherwise the next launch would skip
        // the initial sync.
        assertFalse(DatabaseHelper.get().getSyncStatus().isInitialSyncCompleted(app));
        // The failed initial sync no longer reports one in progress.
        assertTrue(Host.runUntil(() -> LoginUtils.getLoginState(app) == LoginUtils.LoginState.NONE, 20000));
    }

    /**
     * The user leaves the app and comes back from the launcher 4 hours later, which asks for
     * the password again on LoginPasswordScreen; a wrong
     * password shows the app's error, and the right one is accepted by the local hash alone (the
     * server is stopped by then).
     */
    @Test
    public void reloginAfterTheFourHourTimeout() {
        StubServer server = Host.startServer();
        Host.signIn("drsmith").finish();
        // Moves the clock to 4 h 1 min, that is 241 minutes, just past the four-hour limit, so the
        // next launch asks for the password again.
        ShadowSystemClock.advanceBy(Duration.ofHours(4).plusMinutes(1));

        // Relaunching from the launcher, not resuming the finished MainActivity, is what triggers
        // the timeout check.
        Host.launch(MainActivity.class, Host.launcherIntent());
        LoginPasswordScreen login = Host.awaitActivity(LoginPasswordScreen.class);
        assertEquals(LoginUtils.LoginState.REENTER_PASSWORD, LoginUtils.getLoginState(app));
        // LoginPasswordScreen first offers a choice; this picks the password path so its password
        // box and login button are in use.
        login.findViewById(R.id.buttonUseYourPassword).performClick();

        setText(login, R.id.loginPasswordTextbox, "wrong-password");
        assertEquals(app.getString(R.string.dialog_login_attempt_failed),
                dialogMessageAfter(() -> login.findViewById(R.id.buttonLogin).performClick()));

        // With the server stopped, accepting "secret" can only come from the hash stored locally
        // at sign-in.
        server.stop();
        setText(login, R.id.loginPasswordTextbox, "secret");
        login.findViewById(R.id.buttonLogin).performClick();
        MainActivity main = Host.awaitActivity(MainActivity.class);
        assertEquals(LoginUtils.LoginState.LOGGED_IN, LoginUtils.getLoginState(app));
        assertCensusShows(main, "Doe, Jane");
    }

    /**
     * No account for the phone: the patient path leads to InitialSyncConnectWithYourProvider,
     * the provider path creates the account on the server and asks for its one-time code.
     */
    @Test
    public void newProviderAccountAndPatientPath() {
        StubServer server = Host.startServer();
        Activity phoneScreen = freshInstall();
        InitialSyncPhoneNotFoundScreen notFound = submitPhoneNumber(phoneScreen, "5550107777", InitialSyncPhoneNotFoundScreen.class);
        // Choosing to create a free account leads to the provider-or-patient choice, whose
        // activity stays open for both paths below.
        notFound.findViewById(R.id.button_create_free_account).performClick();
        InitialSyncProviderOrPatient choice = Host.awaitActivity(InitialSyncProviderOrPatient.class);

        choice.findViewById(R.id.patient).performClick();
        // The patient path is closed again so the same choice screen can then be used for the
        // provider path.
        Host.awaitActivity(InitialSyncConnectWithYourProvider.class).finish();

        choice.findViewById(R.id.provider).performClick();
        InitialSyncNewProviderAccount form = Host.awaitActivity(InitialSyncNewProviderAccount.class);
        setText(form, R.id.new_account_first_name, "Ana");
        setText(form, R.id.new_account_last_name, "Ortiz");
        setText(form, R.id.new_account_org, "Ortiz Pediatrics");
        form.findViewById(R.id.create_account).performClick();

        VerifyOtpScreen otpScreen = Host.awaitActivity(VerifyOtpScreen.class);
        // Exactly one createProfile call must reach the server. The account appears as username
        // "aortiz", with its name stored last name first as "Ortiz, Ana".
        assertEquals(1, server.getPosted("createProfile").size());
        assertEquals("Ortiz, Ana", server.getProfile("aortiz").name);
        assertNotNull(StubServer.latestOtp("5550107777"));
        // The code screen names the new account's phone number, formatted as "(555) 010-7777".
        assertTrue(screenText(otpScreen).contains("(555) 010-7777"));
    }

    /**
     * Invitation registration: the code from the server on RegisterVerifyIdentityScreen, then
     * RegisterSetPasswordScreen refuses a password with the user's name and accepts a strong one,
     * which becomes the user's password on the server and signs the user in.
     */
    @Test
    public void invitationRegistration() {
        StubServer server = Host.startServer();
        freshInstall();
        // Starts registration directly with profile id 103, username "njones" and display name
        // "Mary Jones", the way an invitation hands them over.
        RegisterVerifyIdentityScreen verify = Host.launch(RegisterVerifyIdentityScreen.class,
                RegisterVerifyIdentityScreen.newIntent(app, 103, "njones", "Mary Jones").getIntent()).get();
        verify.findViewById(R.id.buttonNewVerificationCode).performClick();
        // Here the server's code is looked up under the profile id "103" rather than a phone
        // number; the wait covers the request the new-code button sends.
        assertTrue(Host.runUntil(() -> StubServer.latestOtp("103") != null, 10000));
        setText(verify, R.id.verificationCodeTextbox, StubServer.latestOtp("103"));

        RegisterSetPasswordScreen setPassword = Host.awaitActivity(RegisterSetPasswordScreen.class);
        View save = setPassword.findViewById(R.id.activity_syncRegisterSetPassword_submit);
        setText(setPassword, R.id.activity_syncRegisterSetPassword_password, "MaryGarden#42");
        // "MaryGarden#42" contains "Mary" from "Mary Jones", so the strength check rejects it and
        // the save button stays GONE.
        assertEquals("Password cannot contain your name", textOf(setPassword, R.id.activity_syncRegisterSetPassword_strengthError));
        assertEquals(View.GONE, save.getVisibility());
        // "Tulip#Garden42" contains no part of the name, and the save button turns VISIBLE.
        setText(setPassword, R.id.activity_syncRegisterSetPassword_password, "Tulip#Garden42");
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();

        Host.awaitActivity(InitialSyncScreen.class);
        MainActivity main = Host.awaitActivity(MainActivity.class);
        // The chosen password must reach the server as the user's password, not only be stored
        // locally.
        assertEquals("Tulip#Garden42", server.getProfile("njones").password);
        assertCensusShows(main, "Doe, Jane");
    }

    /** After sign-in the telehealth onboarding asks for each permission in turn, then closes. */
    @Test
    public void telehealthOnboardingAsksForThePermissions() {
        Host.startServer();
        Host.signIn("drsmith", false);
        TelehealthOnboardingActivity onboarding = Host.awaitActivity(TelehealthOnboardingActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        onboarding.findViewById(R.id.activity_telehealthOnboarding_permissionsAllow).performClick();

        // Each expected permission must be asked for on its own, in the order of
        // ONBOARDING_PERMISSIONS; a request that bundled two of them would join into a string with
        // a comma and fail.
        for (String permission : Host.ONBOARDING_PERMISSIONS) {
            assertEquals(permission, String.join(",", Host.answerPermissionRequest(onboarding, true)));
        }
        assertTrue(onboarding.isFinishing());
        // Once every permission is granted, the onboarding must not be offered again for this
        // user.
        assertFalse(TelehealthOnboardingActivity.shouldShow(app, TelehealthOnboardingProperties.getForCurrentUser(app)));
    }

    /** Settings opens the privacy policy in FullWebViewActivity, whose button closes it. */
    @Test
    public void webPageFromSettings() {
        Host.startServer();
        MainActivity main = Host.signIn("drsmith");
        assertCensusShows(main, "Doe, Jane");
        main.findViewById(R.id.activity_main_toolbar_leftAction).performClick();
        SettingsActivity settings = Host.awaitActivity(SettingsActivity.class);
        settings.findViewById(R.id.activity_settings_privacyPolicy).performClick();

        FullWebViewActivity page = Host.awaitActivity(FullWebViewActivity.class);
        WebView webView = page.findViewById(R.id.activity_fullWebView_content);
        // The web view must have loaded exactly the privacy-policy URL from the app's resources.
        assertEquals(app.getString(R.string.Url_PrivacyPolicy), shadowOf(webView).getLastLoadedUrl());
        TextView close = page.findViewById(R.id.activity_fullWebView_button);
        assertEquals(app.getString(R.string.Action_Close), close.getText().toString());
        close.performClick();
        assertTrue(page.isFinishing());
    }

    /**
     * On Wi-Fi with the server unreachable, the sync-error bar offers Wi-Fi help, whose
     * "turn off Wi-Fi" option opens the system's Wi-Fi settings.
     */
    @Test
    public void wifiHelpFromTheSyncErrorBar() {
        StubServer server = Host.startServer();
        MainActivity main = Host.signIn("drsmith");
        // Fakes an active, connected Wi-Fi network. The server is stopped next, so the sync fails
        // while the app believes it is on Wi-Fi, which is the case that offers Wi-Fi help.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        server.stop();

        com.fenrolio.android.sync.SyncActions.syncNow(main);
        TextView bar = main.findViewById(R.id.sync_error);
        String wifiError = app.getString(R.string.sync_error_wifi);
        // The bar counts only once it is visible, starts with the Wi-Fi error text and has a click
        // listener, because the click below has to open the help.
        assertTrue(Host.runUntil(() -> bar.getVisibility() == View.VISIBLE && bar.getText().toString().startsWith(wifiError)
                && bar.hasOnClickListeners(), 20000));
        bar.performClick();

        WifiHelpScreen help = Host.awaitActivity(WifiHelpScreen.class);
        assertEquals(app.getString(R.string.wifi_help_not_connecting_sub_header), textOf(help, R.id.wifi_help_sub_header_label));
        ListView options = help.getListView();
        // The help lists two options; item 0 must start the system Wi-Fi settings and finish the
        // help screen.
        assertEquals(2, options.getAdapter().getCount());
        options.performItemClick(null, 0, 0);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next.getAction());
        assertTrue(help.isFinishing());
    }

    /**
     * The server's notices: its eligibility warning during the initial sync, then the upgrade
     * banner, and its new-feature page, which opens once in FullWebViewActivity.
     */
    @Test
    public void serverNoticesAndNewFeaturePage() {
        StubServer server = Host.startServer();
        String warning = "Some features need a newer plan.";
        // Changes the practice data before sign-in, so the initial sync already receives the
        // warning, the upgrade details and the new-feature page name.
        server.changePractice(p -> {
            p.eligibleWarnings = warning;
            p.upgradeUrl = "http://127.0.0.1:18080/pages/upgrade";
            p.upgradeVersionName = "9.9";
            p.newFeaturePage = "whatsNew";
        });
        MainActivity main = Host.signIn("drsmith");
        // The eligibility warning counts if any dialog shown so far has it as its message; the
        // dialog may already be closed.
        assertTrue(ShadowDialog.getShownDialogs().stream().map(d -> d.findViewById(android.R.id.message))
                .anyMatch(m -> m instanceof TextView && warning.contentEquals(((TextView) m).getText())));

        // A second sync is what brings up the upgrade banner, whose text must include the version
        // "9.9".
        com.fenrolio.android.sync.SyncActions.syncNow(main);
        TextView banner = main.findViewById(R.id.activity_main_upgradeWarning);
        assertTrue(Host.runUntil(() -> banner.isShown() && banner.getText().toString().contains("9.9"), 20000));

        main.finish();
        // Relaunching from the launcher opens the new-feature page. Its URL is the server's
        // /pages/ path followed by the page name "whatsNew".
        Host.launch(MainActivity.class, Host.launcherIntent());
        FullWebViewActivity page = Host.awaitActivity(FullWebViewActivity.class);
        WebView webView = page.findViewById(R.id.activity_fullWebView_content);
        assertEquals("http://127.0.0.1:18080/pages/whatsNew", shadowOf(webView).getLastLoadedUrl());
        // The stored page URL is cleared once the page opens, so later launches do not show it
        // again.
        assertNull(Singletons.getUiPrefs().getCurrentNewFeatureUrl());
    }

    // ------------------------------------------------------------------ helpers

    /** A freshly installed app launched from the launcher: its phone-number screen. */
    private Activity freshInstall() {
        // Prepares the device and grants the onboarding permissions before the first launch, which
        // must then land on the phone-number screen.
        Host.prepareDevice();
        shadowOf(app).grantPermissions(Host.ONBOARDING_PERMISSIONS);
        Host.launch(MainActivity.class, Host.launcherIntent());
        return Host.awaitActivity(InitialSyncEnterPhoneNumberScreen.class);
    }

    private static <T extends Activity> T submitPhoneNumber(Activity phoneScreen, String number, Class<T> next) {
        // Enters the number, submits it and returns the screen of the given class, whichever one
        // the number leads to.
        setText(phoneScreen, R.id.phoneNumberTextbox, number);
        phoneScreen.findViewById(R.id.buttonPhoneNumberSubmit).performClick();
        return Host.awaitActivity(next);
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        // After setting the text, hands control to Host.runUntil with a condition that is already
        // true and no time allowed, before the caller moves on.
        Host.runUntil(() -> true, 0);
    }

    private static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen's texts, one a line, with non-breaking spaces as plain spaces. */
    private static String screenText(Activity activity) {
        // Each text becomes one line; non-breaking spaces become plain spaces so that contains
        // checks with ordinary spaces still match.
        return String.join("\n", Host.texts(root(activity))).replace('\u00A0', ' ');
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The message of the dialog the app shows (within 20 s) after the action. */
    private static String dialogMessageAfter(Runnable action) {
        // Remembers the newest dialog before the action, so a dialog left over from an earlier
        // step is not taken for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        // Waits up to 20 s for a dialog that is newer than the remembered one and is still
        // showing.
        assertTrue("no dialog", Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 20000));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Waits for the census to list the patient. */
    private static void assertCensusShows(MainActivity main, String patient) {
        // Polls the screen texts for up to 20 s; on failure the message lists everything shown
        // instead.
        assertTrue("census without " + patient + ": " + Host.texts(root(main)),
                Host.runUntil(() -> Host.texts(root(main)).contains(patient), 20000));
    }

    private long count(String sql) {
        // Reads the first column of the first row, which suits the single-row COUNT(*) queries
        // used above; the cursor is closed after the read.
        try (Cursor c = DatabaseAdapter.get(app).getReadableDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
