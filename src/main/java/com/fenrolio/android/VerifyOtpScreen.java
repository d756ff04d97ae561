/*
 * Registration screen where the user enters a six-digit one-time code, typed by hand or taken from
 * an incoming SMS through the SMS Retriever, and then signs in or moves on to initial sync. A
 * hidden EditText holds the text, while six TextView boxes and their cursor views mirror it; once
 * the text reaches six characters, checkVerificationCode hands it to validateOtpCode.
 * validateOtpCode runs a request through Threading.runNetworkToUiWork and handles the resulting
 * status code in the second lambda. On success the screen either logs in directly or resets the
 * password remotely to a generated value, then logs in or starts InitialSyncScreen. A bottom sheet
 * offers a resend, another phone number or the password instead, and back navigation chooses
 * between the initial-sync phone step and LoginPasswordScreen using the intent's fromInitialSync
 * flag.
 */
package com.fenrolio.android;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.fenrolio.android.common.LoginUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.Connection;
import com.fenrolio.android.ui.utils.PMDUiUtils;
import com.fenrolio.android.util.PhoneNumberFormatting;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Extends BaseRegistrationScreen and overrides its hooks httpErrorDialogOnDisplay,
 * handleDownloadedChangesToDatatype and onLogout, the last two as empty methods.
 */
public final class VerifyOtpScreen extends BaseRegistrationScreen {
    //region DIALOG CONSTANTS
    private static final int DIALOG_VERIFICATION_CODE_NOT_VALID = 10;
    /**
     * Ids passed to showDialog and turned into alert dialogs by onCreateDialog. Because this
     * switch runs before super.onCreateDialog, an id equal to one the base screen uses would
     * shadow that base dialog.
     */
    private static final int DIALOG_VERIFICATION_CODE_SENT = 11;
    private static final int DIALOG_VERIFICATION_CODE_ERROR = 12;
    //endregion DIALOG CONSTANTS

    //region API CONSTANTS
    private static final String API_VERIFICATION_CODE_ENDPOINT = "/user/register/verificationCode/";
    /**
     * Shared serializer that turns CheckVerificationCodeRequest into the JSON body sent by
     * validateOtpCode.
     */
    private static final Gson GSON = new Gson();
    //endregion API CONSTANTS

    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "VerifyOtpScreen");

    //region IntentHelper
    private static class IntentHelperStub {
        //region IntentHelper Data
        String username;
        String name;
        long profileId;
        String phoneNumber;
        boolean fromInitialSync;
        boolean hadPasswordMismatch;
        boolean disallowPasswordOption;
        boolean disallowTryAnotherPhoneNumberOption;
        //endregion IntentHelper Data
    }

    /**
     * Puts every value the screen later reads from its intent into a VerifyOtpScreenIntentHelper;
     * the caller still has to start it. fromInitialSync chooses the back and bottom-sheet targets,
     * hadPasswordMismatch is forwarded to LoginPasswordScreen, and the two disallow flags hide
     * bottom-sheet buttons.
     */
    public static VerifyOtpScreenIntentHelper newIntent(
            Context context,
            long profileId,
            String username,
            String name,
            String phoneNumber,
            boolean fromInitialSync,
            boolean hadPasswordMismatch,
            boolean disallowPasswordOption,
            boolean disallowTryAnotherPhoneNumberOption) {
        return new VerifyOtpScreenIntentHelper(context)
                .withProfileId(profileId)
                .withUsername(username)
                .withName(name)
                .withPhoneNumber(phoneNumber)
                .withFromInitialSync(fromInitialSync)
                .withHadPasswordMismatch(hadPasswordMismatch)
                .withDisallowPasswordOption(disallowPasswordOption)
                .withDisallowTryAnotherPhoneNumberOption(disallowTryAnotherPhoneNumberOption);
    }
    //endregion IntentHelper

    private EditText otpHiddenInput;
    /**
     * The six display boxes in order. Their length is the code length used by the enter-key check,
     * the text watcher, updateOtpBoxes and the SMS path.
     */
    private TextView[] otpDigits;
    /**
     * Cursor views that match otpDigits by index; configureDigit shows a cursor only while its box
     * is active.
     */
    private View[] otpCursors;
    /**
     * Set to true by finish and reset in onCreate. Its value is passed into validateOtpCode and
     * requestVerificationCode, whose callbacks skip some dialogs when that value was true or the
     * activity is destroyed.
     */
    private boolean finished;

    private String username;
    private String name;
    private long profileId;

    /**
     * Looked up on every call rather than cached. It is shown while a check or resend is running
     * and hidden by the response callbacks and by httpErrorDialogOnDisplay.
     */
    private ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(R.id.progress_bar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // reset the finished flag for this instance
        finished = false;

        setContentView(R.layout.verify_otp_screen);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }

        // Must come after setContentView because it looks up the hidden input and the box views.
        // It also schedules the keyboard to appear 500 ms later.
        configureOtpBoxes();

        // The helper is rebuilt from getIntent wherever a flag is needed. Only profileId, username
        // and name are copied into fields.
        VerifyOtpScreenIntentHelper intentHelper = new VerifyOtpScreenIntentHelper(getIntent());

        profileId = intentHelper.getProfileId();
        username = intentHelper.getUsername();
        name = intentHelper.getName();

        TextView subHeaderLabel = (TextView) findViewById(R.id.login_sub_header_label);
        String phoneNumber = intentHelper.getPhoneNumber();
        // A null or blank phone number falls back to the sub-header text that has no number in it.
        if (StringUtils.isNotBlank(phoneNumber)) {
            subHeaderLabel.setText(getString(R.string.verification_sub_header_with_phone_number, PhoneNumberFormatting.format(phoneNumber)));
        } else {
            subHeaderLabel.setText(getString(R.string.verification_sub_header_without_phone_number));
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Listens only for SMS_RETRIEVED_ACTION; the matching unregister call is in onDestroy.
        PMDUtils.registerReceiver(this, smsBroadcastReceiver, intentFilter, true);

        Button didntGetCodeButton = (Button) findViewById(R.id.buttonDidntReceiveCode);

        didntGetCodeButton.setOnClickListener((v) -> {
            showBottomSheet();
        });

        //Start listening for the verification SMS so the code can be consumed automatically.
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        Task<Void> task = client.startSmsRetriever();

        // A retriever that fails to start is only logged, and the code can still be typed by hand.
        task.addOnFailureListener(e -> {
            PMDUtils.logError(e, "Could not start SMS Retriever Task for verification code auto-consume.");
        });
    }

    /**
     * Gives the bottom-sheet button a white background tint, then attaches its click handler.
     */
    private void configureBottomSheetButton(View view, @IdRes int buttonId, View.OnClickListener onClickListener) {
        Button button = view.findViewById(buttonId);
        button.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        button.setOnClickListener(onClickListener);
    }

    /**
     * Builds a new bottom sheet on each tap. Every option dismisses it, and the two navigation
     * options also finish this screen after starting the next one.
     */
    private void showBottomSheet() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);

        @SuppressLint("InflateParams")
        View dialogView = getLayoutInflater().inflate(R.layout.verify_identity_bottom_sheet, null);
        dialog.setContentView(dialogView);

        configureBottomSheetButton(dialogView, R.id.resendCodeButton, (v) -> {
            ProgressBar progressBar = getProgressBar();
            progressBar.setVisibility(View.VISIBLE);
            // Passes the current finished value and this screen's profileId. Whichever callback
            // requestVerificationCode receives hides the progress bar again.
            requestVerificationCode(this, finished, profileId, progressBar);
            dialog.dismiss();
        });

        VerifyOtpScreenIntentHelper intentHelper = new VerifyOtpScreenIntentHelper(getIntent());

        // When the option is disallowed, the button is hidden and gets no listener.
        if (intentHelper.getDisallowTryAnotherPhoneNumberOption()) {
            ((Button) dialogView.findViewById(R.id.tryAnotherPhoneNumberButton)).setVisibility(View.GONE);
        } else {
            configureBottomSheetButton(dialogView, R.id.tryAnotherPhoneNumberButton, (v) -> {
                dialog.dismiss();
                if (intentHelper.getFromInitialSync()) {
                    //They did initial sync, so we should go back to it.
                    InitialSyncEnterPhoneNumberScreen.newIntent(this)
                            .startActivity(this);
                } else {
                    //They are in a normal flow... go back to the password screen and tell it to use otp.
                    navigateBackToLoginPasswordScreen(true, false);
                }
                // Finishes only after the next screen has been started, which also sets the
                // finished flag.
                this.finish();
            });
        }

        if (intentHelper.getDisallowPasswordOption()) {
            ((Button) dialogView.findViewById(R.id.useYourPasswordButton)).setVisibility(View.GONE);
        } else {
            configureBottomSheetButton(dialogView, R.id.useYourPasswordButton, (v) -> {
                dialog.dismiss();
                // In the initial-sync flow, the password option reopens InitialSyncScreen with the
                // stored name and username and with passwordOnly set.
                if (intentHelper.getFromInitialSync()) {
                    //They did initial sync, so we should go back to it.
                    InitialSyncScreen.newIntent(this)
                            .withName(VerifyOtpScreen.this.name)
                            .withUsername(VerifyOtpScreen.this.username)
                            .withPasswordOnly(true)
                            .startActivity(this);
                } else {
                    //They are in a normal flow... go back to the password screen and tell it to use password.
                    navigateBackToLoginPasswordScreen(false, true);
                }
                this.finish();
            });
        }


        dialog.show();
    }

    private void configureOtpBoxes() {
        otpHiddenInput = (EditText) findViewById(R.id.otpHiddenInput);
        // The enter key submits only when the hidden input holds exactly six characters; a shorter
        // code is ignored.
        PMDUtils.addEnterKeyHandling(otpHiddenInput, 6, () -> {
            if (otpHiddenInput.getText().toString().length() == otpDigits.length) {
                checkVerificationCode();
            }
        });

        TextView otpDigit1 = (TextView) findViewById(R.id.otpDigit1);
        TextView otpDigit2 = (TextView) findViewById(R.id.otpDigit2);
        TextView otpDigit3 = (TextView) findViewById(R.id.otpDigit3);
        TextView otpDigit4 = (TextView) findViewById(R.id.otpDigit4);
        TextView otpDigit5 = (TextView) findViewById(R.id.otpDigit5);
        TextView otpDigit6 = (TextView) findViewById(R.id.otpDigit6);

        otpDigits = new TextView[]{otpDigit1, otpDigit2, otpDigit3, otpDigit4, otpDigit5, otpDigit6};

        View otpDigitCursor1 = findViewById(R.id.otpDigitCursor1);
        View otpDigitCursor2 = findViewById(R.id.otpDigitCursor2);
        View otpDigitCursor3 = findViewById(R.id.otpDigitCursor3);
        View otpDigitCursor4 = findViewById(R.id.otpDigitCursor4);
        View otpDigitCursor5 = findViewById(R.id.otpDigitCursor5);
        View otpDigitCursor6 = findViewById(R.id.otpDigitCursor6);

        otpCursors = new View[]{otpDigitCursor1, otpDigitCursor2, otpDigitCursor3, otpDigitCursor4, otpDigitCursor5, otpDigitCursor6};

        // A tap on any box focuses the hidden input and raises the keyboard, because the boxes
        // themselves take no text.
        for (TextView otpDigit : otpDigits) {
            otpDigit.setOnClickListener((v) -> displayKeyboard());
        }

        // onTextChanged redraws the boxes after every edit, and afterTextChanged submits once the
        // length reaches six. Typing the sixth digit and setting an SMS code of six digits both
        // trigger a check this way.
        otpHiddenInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateOtpBoxes(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == otpDigits.length) {
                    checkVerificationCode();
                }
            }
        });

        // The Handler is created on the main thread here, so after 500 ms the work runs there: it
        // focuses the input, shows the keyboard and marks the first box active.
        new Handler().postDelayed(() -> {
            displayKeyboard();
            activateDigit(0);
        }, 500);
    }

    private void displayKeyboard() {
        otpHiddenInput.requestFocus();
        PMDUiUtils.showKeyboard(this, otpHiddenInput);
    }

    private void activateDigit(int index) {
        configureDigit(index, true);
    }

    private void deactivateDigit(int index) {
        configureDigit(index, false);
    }

    /**
     * Active boxes get the active background and a visible cursor; inactive boxes get the default
     * background and a cursor set to GONE. index must be between 0 and 5.
     */
    private void configureDigit(int index, boolean isActive) {
        TextView digit = otpDigits[index];
        digit.setBackgroundResource(isActive ? R.drawable.otp_box_active : R.drawable.otp_box_default);

        View cursor = otpCursors[index];
        cursor.setVisibility(isActive ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws all six boxes from the current text. For "123", boxes 0 to 2 show 1, 2 and 3 and are
     * deactivated, box 3 is empty and active with its cursor, and boxes 4 and 5 are empty and
     * inactive.
     */
    private void updateOtpBoxes(String code) {
        int codeLength = code.length();

        //Configure Digits
        for (int i = 0; i < otpDigits.length; i++) {
            if (i < codeLength) {
                otpDigits[i].setText(String.valueOf(code.charAt(i)));
                // The last box is never deactivated here. After the sixth digit it keeps the look
                // it had, normally the active one it got as the next empty slot.
                if (i < otpDigits.length - 1) {
                    deactivateDigit(i);
                }
            } else {
                otpDigits[i].setText("");
                if (i == codeLength) {
                    activateDigit(i);
                } else {
                    deactivateDigit(i);
                }
            }
        }

        //Adjust Final Cursor
        View cursor = otpCursors[otpDigits.length - 1];
        ViewGroup.MarginLayoutParams cursorLayout = (ViewGroup.MarginLayoutParams) cursor.getLayoutParams();
        // With all six digits present, the last cursor gets a start margin of
        // PMDUtils.toPixels(16, this). With any shorter code its margin is reset to zero.
        if (codeLength == otpDigits.length) {
            cursorLayout.setMarginStart(PMDUtils.toPixels(16, this));
        } else {
            cursorLayout.setMarginStart(0);
        }
        // Setting the layout params again is what applies the changed margin.
        cursor.setLayoutParams(cursorLayout);
    }

    @Override
    public void httpErrorDialogOnDisplay() {
        getProgressBar().setVisibility(View.INVISIBLE);
    }

    @Override
    public void handleDownloadedChangesToDatatype(List<Integer> datatypeIds, boolean wasSuccessful) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.verification_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.action_get_help);
        // Wraps the help item's title in a white span across its full length, so it is drawn
        // white.
        SpannableString s = new SpannableString(menuItem.getTitle());
        s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        menuItem.setTitle(s);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_get_help) {
            // Asks before calling support. Cancel only closes the dialog.
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(R.string.Settings_ContactPmd)
                    .setNegativeButton(R.string.Action_Cancel, (dialog, which) -> dialog.cancel())
                    .setPositiveButton(R.string.contact_call_pmd, (dialog, which) -> PMDUtils.callSupport(VerifyOtpScreen.this))
                    .show();
            return true;
        }

        // The toolbar's up arrow goes through onBackPressed, so it follows the same navigation as
        // the system back button.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Unregistering can throw, for example for a receiver that is not registered. The error is
        // only logged, and super.onDestroy still runs in finally.
        try {
            unregisterReceiver(smsBroadcastReceiver);
        } catch (Exception ex) {
            logger.error("error unregistering SMS receiver", ex);
        } finally {
            super.onDestroy();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_VERIFICATION_CODE_NOT_VALID: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.otp_verification_incorrect_code)
                        .setCancelable(true)
                        .setPositiveButton(R.string.messages_invite_try_again, (dialog, whichButton) -> displayKeyboard());
                return builder.create();
            }
            case DIALOG_VERIFICATION_CODE_SENT: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.messages_invite_new_code_sent)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialog, whichButton) -> displayKeyboard());
                return builder.create();
            }
            case DIALOG_VERIFICATION_CODE_ERROR: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.messages_invite_something_went_wrong)
                        .setCancelable(true)
                        .setPositiveButton(R.string.messages_invite_try_again, (dialog, whichButton) -> {
                        });
                return builder.create();
            }
        }

        // Any other id, including DIALOG_HTTP_ERROR_HAPPENED used below, falls through to the base
        // implementation.
        return super.onCreateDialog(id);
    }

    @Override
    public void finish() {
        // The flag is set before super.finish, so code that reads it afterwards sees true.
        finished = true;
        super.finish();
    }

    @Override
    public void onLogout(boolean loginRequired, boolean permanent) {
    }

    /**
     * Every submit path comes here: the enter key, the text watcher and the SMS receiver. It shows
     * the progress bar, stops on an empty code or when there is no network, hides the keyboard,
     * and passes the code with the intent's initial-sync flag to validateOtpCode.
     */
    private void checkVerificationCode() {
        ProgressBar progressBar = getProgressBar();
        progressBar.setVisibility(View.VISIBLE);

        String code = otpHiddenInput.getText().toString();

        // An empty input shows the invalid-code dialog and sends nothing.
        if (code.isEmpty()) {
            showDialog(DIALOG_VERIFICATION_CODE_NOT_VALID);
            return;
        }

        // Without a connection, the progress bar is hidden again and the not-connected dialog is
        // shown instead of sending a request.
        if (!PMDUtils.isNetworkConnected(this)) {
            progressBar.setVisibility(View.INVISIBLE);
            PMDUiUtils.showNotConnectedDialog(this);
            return;
        }

        PMDUiUtils.dismissKeyboard(this, otpHiddenInput);

        VerifyOtpScreenIntentHelper intentHelper = new VerifyOtpScreenIntentHelper(getIntent());

        //Makes a synchronous call to the Web Service, then executes the callback on the UI Thread.
        validateOtpCode(finished, code, username, profileId, intentHelper.getFromInitialSync(), progressBar);
    }

    private static void savePasswordRemotelyAndDoInitialSync(String password, String verificationCode, String username, String name, long profileId, boolean allowDeviceOverride, PMDUtils.PasswordStrengthResult strengthResult, Activity activity) {
        LoginUtils.savePasswordRemotely(profileId, password, verificationCode, allowDeviceOverride,
                null, strengthResult, null, strengthResult, (result, wasDeviceOverrideRequestMade) -> {
                    //Save to phone directly, we will do syncs in the initial sync flow.
                    UserPreferencesManager.setHasAutoGeneratedPassword(activity);
                    UserPreferencesManager.setServerDeviceId(activity, result.serverDeviceId);

                    //Go to InitialSyncScreen
                    InitialSyncScreen.newIntent(activity)
                            .withName(name)
                            .withUsername(username)
                            .withPassword(password)
                            .withAllowDeviceOverride(wasDeviceOverrideRequestMade)
                            .withIsOtpTriggeredSync(true)
                            .asNewTask()
                            .asClearTask()
                            .startActivity(activity);

                    activity.finish();
                }, true, true, activity);
    }

    /**
     * Outside initial sync it posts the code and returns only the HTTP status. For profileId 42
     * the URL is the client API URL plus
     * /user/register/verificationCode/42?deviceType=android&otpVerification=true.
     */
    private void validateOtpCode(boolean finished, String verificationCode, String username, long profileId, boolean fromInitialSync, ProgressBar progressBar) {
        Threading.runNetworkToUiWork(() -> {
            if (!fromInitialSync) {
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append(Connection.getClientApiUrl());
                    sb.append(API_VERIFICATION_CODE_ENDPOINT);
                    sb.append(profileId);
                    sb.append("?deviceType=android");

                    if (!fromInitialSync) {
                        sb.append("&otpVerification=true");
                    }

                    HttpURLConnection connection = PMDUtils.connectToHttpPost(sb.toString());
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);

                    // Writes the JSON body as bytes in the platform default charset. The stream is
                    // closed before getResponseCode reads the status.
                    OutputStream writer = connection.getOutputStream();
                    CheckVerificationCodeRequest request = new CheckVerificationCodeRequest(verificationCode);
                    String requestJson = GSON.toJson(request);
                    writer.write(requestJson.getBytes());
                    writer.close();

                    // Only the status code is used; the response body is never read.
                    return connection.getResponseCode();
                } catch (Exception ex) {
                    // Any exception, from building the URL to reading the status, is logged and
                    // turned into HTTP 500. The UI callback then treats it like any other non-OK,
                    // non-404 status and shows the generic error dialog.
                    PMDUtils.logError(ex, "Could not construct JSON request for verification code checking");
                }
                //Something went wrong before attempting to contact server, return a server error.
                return HttpURLConnection.HTTP_INTERNAL_ERROR;
            } else {
                // In the initial-sync flow no check request is sent and the code is treated as OK.
                // The code is sent later with the password reset, where a 403 shows the
                // invalid-code dialog.
                return HttpURLConnection.HTTP_OK;
            }
        }, responseCode -> {
            // Runs with the status from the first lambda. The progress bar is hidden before any
            // branch runs.
            progressBar.setVisibility(View.INVISIBLE);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                LoginUtils.LoginState loginState = LoginUtils.getLoginState(this);

                // In the REENTER_PASSWORD state the user is logged in at once and the password is
                // left unchanged.
                if (loginState == LoginUtils.LoginState.REENTER_PASSWORD) {
                    logIn(true);
                    this.finish();
                } else {
                    //Reset the password remotely to a generated GUID.
                    String passwordGUID = PMDUtils.generatePasswordGUID();

                    // Shared handler for failed password saves, passed twice to
                    // savePasswordRemotely. In the initial-sync flow a 403 means the code was
                    // rejected; any other status is logged as a warning with its strength result
                    // and shows the generic HTTP error dialog.
                    PMDUtils.PasswordStrengthResult onPasswordDidntSatisfyStrengthRequirements = (result) -> {
                        if (fromInitialSync && result.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            showDialog(DIALOG_VERIFICATION_CODE_NOT_VALID);
                        } else {
                            PMDUtils.logWarning(new NetworkErrorException("Set password request returned " + result.statusCode + " response with a strength result of " + result.strengthResult));
                            showDialog(DIALOG_HTTP_ERROR_HAPPENED);
                        }
                    };

                    // A PASSWORD_CHANGED state outside initial sync resets the password on the
                    // server, stores its hash locally and logs in, without the device-registration
                    // check.
                    if (!fromInitialSync && loginState == LoginUtils.LoginState.PASSWORD_CHANGED) {
                        //Setting password remotely (in cloud) then log in with it.
                        LoginUtils.savePasswordRemotely(profileId, passwordGUID, verificationCode, false, null, onPasswordDidntSatisfyStrengthRequirements
                                , null, onPasswordDidntSatisfyStrengthRequirements, (result, wasDeviceOverrideRequestMade) -> {
                                    try {
                                        LoginUtils.saveNewPasswordHash(username, passwordGUID, result.serverDeviceId, this);
                                        UserPreferencesManager.setHasAutoGeneratedPassword(this);
                                        // A server device id of 0 is not written to preferences,
                                        // so an earlier stored id stays. saveNewPasswordHash still
                                        // receives the value as given.
                                        if (result.serverDeviceId != 0) {
                                            UserPreferencesManager.setServerDeviceId(this, result.serverDeviceId);
                                        }

                                        this.logIn(true);
                                        this.finish();
                                    } catch (Exception ex) {
                                        PMDUtils.logError(ex);
                                    }
                                }, true, false, this);
                    } else {
                        @SuppressWarnings("FieldCanBeLocal")
                        String _passwordGUID = passwordGUID;
                        @SuppressWarnings("FieldCanBeLocal")
                        PMDUtils.PasswordStrengthResult _onPasswordDidntSatisfyStrengthRequirements = onPasswordDidntSatisfyStrengthRequirements;
                        // Three callbacks are passed. The first shows the device-override dialog
                        // and, if confirmed, saves with override true, while declining goes back.
                        // The second saves with override false. The third shows the generic HTTP
                        // error dialog.
                        LoginUtils.isExistingDeviceRegistered(profileId, () -> {
                                    //Alert the user if they want to register a new device, if so make the request with allow device override as true (otherwise, go back).
                                    PMDUtils.showDeviceOverrideDialog(this, () -> {
                                                savePasswordRemotelyAndDoInitialSync(_passwordGUID, verificationCode, username, name, profileId, true,
                                                        _onPasswordDidntSatisfyStrengthRequirements, this);
                                            }, this::onBackPressed);
                                }, () -> {
                                    savePasswordRemotelyAndDoInitialSync(_passwordGUID, verificationCode, username, name, profileId, false,
                                            _onPasswordDidntSatisfyStrengthRequirements, this);
                                }
                                , () -> {
                                    showDialog(DIALOG_HTTP_ERROR_HAPPENED);
                                });
                    }
                }
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                //Code wasn't valid.
                if (!finished && !VerifyOtpScreen.this.isDestroyed()) {
                    // Only a 404 from the check endpoint counts as a wrong code. The guard uses
                    // the finished value captured when validateOtpCode was called, together with
                    // the current destroyed state.
                    showDialog(DIALOG_VERIFICATION_CODE_NOT_VALID);
                }
            } else { //Some Other Non-Registration or Network EXCEPTION
                if (!finished && !VerifyOtpScreen.this.isDestroyed()) {
                    // Every other status, including the 500 produced locally on exceptions, shows
                    // the generic error dialog.
                    showDialog(DIALOG_HTTP_ERROR_HAPPENED);
                }
            }
        });
    }

    /**
     * Static helper that asks the server to send a new code. The success and error callbacks hide
     * the progress bar and, unless the captured finished value was true or the activity is
     * destroyed, show the code-sent or error dialog.
     */
    private static void requestVerificationCode(Activity activity, boolean finished, long profileId, ProgressBar progressBar) {
        LoginUtils.triggerOtpCode(profileId, () -> {
           //Success response.
            progressBar.setVisibility(View.INVISIBLE);

            //Code was sent
            if (!finished && !activity.isDestroyed()) {
                activity.showDialog(DIALOG_VERIFICATION_CODE_SENT);
            }
        }, responseCode -> {
            //Error response with a special response code.
            progressBar.setVisibility(View.INVISIBLE);

            if (!finished && !activity.isDestroyed()) {
                activity.showDialog(DIALOG_VERIFICATION_CODE_ERROR);
            }
        }, () -> {
            //User hit the rate limit on resend requests.
            LoginUtils.showOtpRateLimitedDialog(activity, () -> {
                // When rate-limited, the progress bar stays visible until the rate-limit dialog's
                // callback runs, and the finished guard is not checked.
                progressBar.setVisibility(View.INVISIBLE);
            });
        });
    }

    /**
     * Created by the field initializer, so it exists before onCreate registers it. Intents with
     * another action or with no extras are ignored.
     */
    private final BroadcastReceiver smsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Get SMS message contents
                    String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
                    // Extract one-time code from the message and complete verification
                    extractAndValidateOtpCode(message);
                }
            }
        }
    };

    /**
     * A null or empty message is ignored completely, and the retriever is not restarted for it.
     */
    private void extractAndValidateOtpCode(String message) {
        if (!TextUtils.isEmpty(message)) {
            String verificationCode = getCodeFromMessage(message);
            if (verificationCode != null) {
                // Setting the text fires the text watcher, which redraws the boxes and submits a
                // six-character code on its own.
                otpHiddenInput.setText(verificationCode);
                // Moves the caret to the end, so later typing appends to the code instead of
                // inserting before it.
                otpHiddenInput.setSelection(otpHiddenInput.getText().length());
                // A full-length code has already been submitted by the text watcher.
                if (otpHiddenInput.getText().length() != otpDigits.length) {
                    checkVerificationCode();
                }
            }

            //Restart the SMS retriever to listen for further messages.
            SmsRetrieverClient client = SmsRetriever.getClient(this);
            // Restarted whether or not this message contained a code; success and failure are only
            // logged.
            Task<Void> task = client.startSmsRetriever();
            task.addOnSuccessListener((Void aVoid) -> {
                logger.debug("SmsRetriever re-started successfully");
            });
            task.addOnFailureListener((Exception e) -> {
                logger.error("Failed to re-start SmsRetriever", e);
            });
        }
    }

    private static String getCodeFromMessage(String message) {
        // The empty-or-start group adds no anchoring, so the pattern takes the first six
        // consecutive digits anywhere in the message. "Your code is 483920." gives "483920", a run
        // such as 12345678 gives "123456", and a message with no match returns null.
        Matcher matcher = Pattern.compile("(|^)\\d{6}").matcher(message);
        String codeFromMessage = null;
        if (matcher.find()) {
            codeFromMessage = matcher.group(0);
        }
        return codeFromMessage;
    }

    @Override
    public void onBackPressed() {
        //If they came from InitialSync, we want to go back to the start of InitialSync, otherwise we want to go back to LoginPasswordScreen.

        VerifyOtpScreenIntentHelper intentHelper = new VerifyOtpScreenIntentHelper(getIntent());

        // Starts the earlier screen explicitly, and only then does super.onBackPressed run.
        if (intentHelper.getFromInitialSync()) {
            InitialSyncEnterPhoneNumberScreen.newIntent(this)
                    .startActivity(this);
        } else {
            navigateBackToLoginPasswordScreen(true, false);
        }

        super.onBackPressed();
    }

    /**
     * Called with (true, false) to default LoginPasswordScreen to the sign-in code and with
     * (false, true) to default it to the password. The intent's hadPasswordMismatch is forwarded
     * unchanged, and this method does not finish the current screen.
     */
    private void navigateBackToLoginPasswordScreen(boolean passReEnterCodeFlag, boolean passPasswordOverrideFlag) {
        VerifyOtpScreenIntentHelper intentHelper = new VerifyOtpScreenIntentHelper(getIntent());

        LoginPasswordScreen.newIntent(this)
                .withPasswordMismatch(intentHelper.getHadPasswordMismatch())
                .withDefaultToUseSigninCode(passReEnterCodeFlag)
                .withDefaultToUsePassword(passPasswordOverrideFlag)
                .startActivity(this);
    }
}
