/*
 * Lets a newly verified user choose a password during registration, checks it locally on every
 * edit, then saves it remotely and opens the initial sync screen. Intent extras supply the profile
 * id, username, name and verification code, plus a flag that first shows a "code read" dialog;
 * dismissing that dialog runs the same listener-and-focus step that otherwise runs from onCreate.
 * If the biometrics prompt's first callback runs, the password field is hidden, filled with a
 * generated value and submitted without user input. A submission passes the local check, then a
 * device-registration check that may ask to allow overriding an existing device, then the remote
 * save; on success it stores the server device id and starts sync. The `saving` flag, set before
 * the remote call and cleared through a callback handed to LoginUtils, makes repeat submissions
 * return early.
 */
package com.fenrolio.android;

import android.accounts.NetworkErrorException;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenrolio.android.common.LoginUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.util.PasswordStrengthChecker;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class RegisterSetPasswordScreen extends BaseRegistrationScreen {

  /**
   * Ids 10 and 11 are built in onCreateDialog; any other id passed to showDialog goes to the
   * superclass.
   */
  protected static final int DIALOG_PASSWORD_NOT_STRONG_ENOUGH = 10;
  protected static final int DIALOG_VERIFICATION_CODE_READ_SUCCESSFULLY = 11;
  /**
   * Static, so it is shared across instances of this screen and outlives a single activity; this
   * class only ever sets it to true, and while true a passing edit no longer reveals the save
   * button.
   */
  private static boolean skippingPasswordSettingStep = false;
  protected long profileId;
  protected String username;
  protected String name;
  protected String verificationCode;
  protected boolean showSuccessDialogue;
  /**
   * Built in onCreate from the username and name; its integer result codes are turned into
   * messages by getPasswordMessage.
   */
  PasswordStrengthChecker strengthChecker;
  /**
   * Holds the most recent failure text, local or from the server, and is null after a passing
   * check; the weak-password dialog falls back to a generic sentence when it is null.
   */
  protected String lastPasswordStrengthErrorMessage;

  /**
   * Set just before the remote save; while true, checkPasswordStrengthAndSubmitIfStrong returns at
   * once, so repeated taps or Done presses send nothing more.
   */
  private boolean saving;

  /**
   * Sets four extras only; showSuccessDialogue is not set here, so the screen reads false unless a
   * caller adds withShowSuccessDialogue.
   */
  public static RegisterSetPasswordScreenIntentHelper newIntent(
      Context sourceActivity,
      long profileId,
      String username,
      String name,
      String verificationCode) {
    return new RegisterSetPasswordScreenIntentHelper(sourceActivity)
        .withProfileId(profileId)
        .withUsername(username)
        .withName(name)
        .withVerificationCode(verificationCode);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.initial_sync_register_set_password);
    final RegisterSetPasswordScreenIntentHelper intentHelper =
        new RegisterSetPasswordScreenIntentHelper(getIntent());
    // The extras are read before the checker is built because the checker is constructed from
    // username and name.
    profileId = intentHelper.getProfileId();
    username = intentHelper.getUsername();
    name = intentHelper.getName();
    verificationCode = intentHelper.getVerificationCode();
    showSuccessDialogue = intentHelper.getShowSuccessDialogue();
    strengthChecker = new PasswordStrengthChecker(username, name);
    // The spinner stays hidden unless the skip path makes it visible.
    getSpinner().setVisibility(View.GONE);
    setInstructionsText();
    // With the success dialog shown, attaching the field listeners and focusing are deferred until
    // that dialog is dismissed.
    if (showSuccessDialogue) {
      showDialog(DIALOG_VERIFICATION_CODE_READ_SUCCESSFULLY);
    } else {
      showBiometricsOrFocusPassword();
    }
  }

  private void showBiometricsOrFocusPassword() {
    final EditText passwordField = getPasswordField();
    if (passwordField != null) {
      passwordField.addTextChangedListener(
          new TextWatcher() {
            // Every edit reruns the local checks: a failing password hides the save button and
            // shows the message, a passing one reveals the button unless the skip path has
            // started.
            public void afterTextChanged(final Editable s) {
              onPasswordFieldChanged(
                  new Runnable() {
                    public void run() {
                      if (!skippingPasswordSettingStep) {
                        onPasswordWasStrongEnough();
                      }
                    }
                  });
            }

            public void beforeTextChanged(
                final CharSequence s, final int start, final int count, final int after) {
              // Do nothing
            }

            public void onTextChanged(
                final CharSequence s, final int start, final int before, final int count) {
              // Do nothing
            }
          });
      passwordField.setOnEditorActionListener(
          new TextView.OnEditorActionListener() {

            public boolean onEditorAction(
                final TextView v, final int actionId, final KeyEvent event) {
              // The keyboard's Done action submits exactly like the save button; returning false
              // leaves the event unconsumed so default handling still runs.
              if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkPasswordStrengthAndSubmitIfStrong(false);
              }
              return false;
            }
          });
    }
    // The first callback hands off to skipPasswordSettingStep, the second only focuses the
    // password field.
    if (shouldShowEnableBiometricsPrompt()) {
      showEnableBiometricsPrompt(
          () -> skipPasswordSettingStep(),
          () -> PMDUtils.setFocusToField(passwordField, getApplicationContext()));
    } else {
      PMDUtils.setFocusToField(passwordField, getApplicationContext());
    }
  }

  private void skipPasswordSettingStep() {
    // The flag is set before setText below, because setText fires the text watcher and the flag
    // keeps that watcher from showing the save button again.
    skippingPasswordSettingStep = true;
    getSavePasswordButton().setVisibility(View.GONE);
    getPasswordField().setVisibility(View.GONE);
    getSubHeader().setText("Configuring your account.");
    getHeader().setText("Loading...");
    getSpinner().setVisibility(View.VISIBLE);
    // The generated value still goes through the local strength checks; if it failed them, the
    // error bar would show and nothing would be submitted.
    getPasswordField().setText(PMDUtils.generatePasswordGUID());
    UserPreferencesManager.setHasAutoGeneratedPassword(this);
    checkPasswordStrengthAndSubmitIfStrong(true);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * A null or blank message counts as passing and runs the given action; any other message is
   * shown as a failure instead.
   */
  protected void onPasswordFieldChanged(final Runnable runnable) {
    final String errorMessage = getPasswordErrorMessageFromLocalChecks();
    if (StringUtils.isBlank(errorMessage)) {
      runnable.run();
    } else {
      onPasswordNotStrongEnough(errorMessage);
    }
  }

  protected String getPasswordErrorMessageFromLocalChecks() {
    final String newPassword = getPasswordValue();
    int strengthResult = strengthChecker.checkPassword(newPassword);
    return getPasswordMessage(strengthResult);
  }

  // Maps the negative result codes of the strength check to user-facing messages
  protected String getPasswordMessage(int strengthResult) {
    // Codes -1 to -10 map to fixed texts and any other value returns null, e.g. -11 gives null,
    // which local callers treat as passing and the server-failure path reports as an unrecognized
    // result.
    if (strengthResult == -1) {
      return "Password is blank";
    } else if (strengthResult == -2) {
      return "Password cannot contain your first name";
    } else if (strengthResult == -3) {
      return "Password cannot contain your last name";
    } else if (strengthResult == -4) {
      return "Password cannot contain your username";
    } else if (strengthResult == -5) {
      return "Password must contain 3 of 4 character categories";
    } else if (strengthResult == -6) {
      return "Password must have at least 10 characters";
    } else if (strengthResult == -7) {
      return "Password cannot contain spaces";
    } else if (strengthResult == -8) {
      return "Invalid character detected";
    } else if (strengthResult == -9) {
      return "Password is too common";
    } else if (strengthResult == -10) {
      return "Password cannot contain your name";
    }
    return null;
  }

  /**
   * Besides clearing the error, this restores the button label from the wait text, since a
   * submission may have disabled it.
   */
  protected void onPasswordWasStrongEnough() {
    lastPasswordStrengthErrorMessage = null;
    hideErrorBar();
    final Button savePasswordButton = getSavePasswordButton();
    if (savePasswordButton != null) {
      savePasswordButton.setVisibility(View.VISIBLE);
    }
    enableSavePasswordButton();
  }

  /**
   * The button is hidden but not re-enabled here, so after a failed submission it stays in its
   * waiting state until an edit passes the checks.
   */
  protected void onPasswordNotStrongEnough(final String errorMessage) {
    lastPasswordStrengthErrorMessage = errorMessage;
    final Button savePasswordButton = getSavePasswordButton();
    if (savePasswordButton != null) {
      savePasswordButton.setVisibility(View.GONE);
    }
    showErrorBar(errorMessage);
  }

  private void enableSavePasswordButton() {
    final Button savePasswordButton = getSavePasswordButton();
    if (savePasswordButton != null) {
      savePasswordButton.setText(R.string.button_label_save_password);
      savePasswordButton.setEnabled(true);
    }
  }

  /**
   * Used at the start of each submission so the button shows the wait label and cannot be pressed
   * again.
   */
  private void disableSavePasswordButton() {
    final Button savePasswordButton = getSavePasswordButton();
    if (savePasswordButton != null) {
      savePasswordButton.setText(R.string.button_label_wait);
      savePasswordButton.setEnabled(false);
    }
  }

  protected void showErrorBar(final String errorMsg) {
    final TextView errorDisplay = getErrorDisplay();
    if (errorDisplay != null) {
      errorDisplay.setText(errorMsg);
      errorDisplay.setVisibility(View.VISIBLE);
    }
  }

  protected void hideErrorBar() {
    final TextView errorDisplay = getErrorDisplay();
    if (errorDisplay != null) {
      errorDisplay.setVisibility(View.GONE);
    }
  }

  @Override
  protected final Dialog onCreateDialog(final int id) {
    final AlertDialog.Builder builder;
    switch (id) {
      case DIALOG_PASSWORD_NOT_STRONG_ENOUGH:
        {
          builder = new AlertDialog.Builder(this);
          String message = lastPasswordStrengthErrorMessage;
          if (message == null) {
            // Fallback for when no failure message has been recorded yet.
            message = "This password is not strong enough.";
          }
          builder
              .setMessage(message)
              .setCancelable(true)
              .setNeutralButton(
                  "OK",
                  new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                        final DialogInterface dialog, final int whichButton) {}
                  });
          return builder.create();
        }
      // Dismissal by OK or by cancelling (the dialog is cancelable) runs
      // showBiometricsOrFocusPassword, so the field listeners are attached only once this dialog
      // is gone.
      case DIALOG_VERIFICATION_CODE_READ_SUCCESSFULLY:
        {
          builder = new AlertDialog.Builder(this);
          builder
              .setMessage("Verification code read successfully!")
              .setCancelable(true)
              .setOnDismissListener(
                  new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                      showBiometricsOrFocusPassword();
                    }
                  })
              .setNeutralButton(
                  "OK",
                  new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                        final DialogInterface dialog, final int whichButton) {}
                  });
          return builder.create();
        }
      default:
        // Other ids, such as DIALOG_HTTP_ERROR_HAPPENED, are built by the superclass.
        return super.onCreateDialog(id);
    }
  }

  @Override
  public void onClick(final View view) {

    switch (view.getId()) {
      case R.id.activity_syncRegisterSetPassword_submit:
        checkPasswordStrengthAndSubmitIfStrong(false);
        break;
      default:
        super.onClick(view);
    }
  }

  /**
   * The button is disabled before the local check runs; only a passing password reaches the remote
   * flow, and a failing one hides the button.
   */
  protected void checkPasswordStrengthAndSubmitIfStrong(final boolean isAutoGenerated) {
    if (saving) {
      return;
    }
    disableSavePasswordButton();
    onPasswordFieldChanged(
        new Runnable() {

          @Override
          public void run() {
            savePasswordThenGoToInitialSyncScreenAndStartInitialSync(isAutoGenerated);
          }
        });
  }

  protected void savePasswordThenGoToInitialSyncScreenAndStartInitialSync(
      final boolean isAutoGenerated) {
    // Three callbacks: the first asks about overriding the device, saving with allowDeviceOverride
    // true if accepted or going back to phone entry otherwise; the second saves with false; the
    // third shows the HTTP error dialog.
    LoginUtils.isExistingDeviceRegistered(
        profileId,
        () ->
            PMDUtils.showDeviceOverrideDialog(
                this,
                () ->
                    savePasswordRemotelyThenCallHandler(
                        (result, allowDeviceOverride) -> {
                          // The server device id is stored before
                          // goToInitialSyncScreenAndStartInitialSync, which finishes this screen.
                          UserPreferencesManager.setServerDeviceId(this, result.serverDeviceId);
                          goToInitialSyncScreenAndStartInitialSync(allowDeviceOverride);
                        },
                        isAutoGenerated,
                        true),
                this::onBackPressed),
        () ->
            savePasswordRemotelyThenCallHandler(
                (result, allowDeviceOverride) -> {
                  UserPreferencesManager.setServerDeviceId(this, result.serverDeviceId);
                  goToInitialSyncScreenAndStartInitialSync(allowDeviceOverride);
                },
                isAutoGenerated,
                false),
        () -> showDialog(DIALOG_HTTP_ERROR_HAPPENED));
  }

  protected void goToInitialSyncScreenAndStartInitialSync(boolean allowDeviceOverride) {
    // The password passed on is the field's current text, including a generated value on the skip
    // path.
    final String password = getPasswordValue();
    InitialSyncScreen.newIntent(this)
        .withName(name)
        .withUsername(username)
        .withPassword(password)
        .withAllowDeviceOverride(allowDeviceOverride)
        .asNewTask()
        .asClearTask()
        .startActivity(this);
    finish();
  }

  protected void savePasswordRemotelyThenCallHandler(
      final PMDUtils.PasswordSavedSuccessfully passwordSavedSuccessfully,
      final boolean isAutoGenerated,
      final boolean allowDeviceOverride) {
    final String password = getPasswordValue();
    // Set before the request; the first callback passed below clears it, reopening submission.
    saving = true;
    LoginUtils.savePasswordRemotely(
        profileId,
        password,
        verificationCode,
        allowDeviceOverride,
        () -> saving = false,
        result -> enableSavePasswordButton(),
        result -> {
          // A server strength code that maps to no message is logged as a warning and replaced by
          // a generic text; either way the save button is hidden and the message shown.
          String message = getPasswordMessage(result.strengthResult);
          if (TextUtils.isEmpty(message)) {
            final String error =
                "Unrecognized strength result from API: " + result.strengthResult;
            PMDUtils.logWarning(new IllegalArgumentException(error), error);
            message = "Something went wrong while trying to save your password.";
          }
          onPasswordNotStrongEnough(message);
        },
        result -> {
          PMDUtils.logWarning(
              new NetworkErrorException(
                  "Set password request returned "
                      + result.statusCode
                      + " response with a strength result of "
                      + result.strengthResult));
          // Both the error dialog and the error bar are shown, so the failure remains visible
          // after the dialog closes.
          showDialog(DIALOG_HTTP_ERROR_HAPPENED);
          showErrorBar("Could not save password.");
        },
        passwordSavedSuccessfully,
        isAutoGenerated,
        true,
        this);
  }

  protected TextView getErrorDisplay() {
    return (TextView)
        findViewById(R.id.activity_syncRegisterSetPassword_strengthError);
  }

  protected EditText getPasswordField() {
    return (EditText) findViewById(R.id.activity_syncRegisterSetPassword_password);
  }

  protected void setInstructionsText() {
    final TextView errorDisplay =
        (TextView)
            findViewById(R.id.activity_syncRegisterSetPassword_strengthInstructions);
    if (null == errorDisplay) {
      return;
    }
    // This text restates the rules behind codes -6 and -5.
    errorDisplay.setText(
        "Password must have at least 10 characters and contain 3 of the 4 following categories:\n"
            + "  • Uppercase letter\n"
            + "  • Lowercase letter\n"
            + "  • Number\n"
            + "  • Symbol");
  }

  protected ProgressBar getSpinner() {
    return findViewById(R.id.activity_syncRegisterSetPassword_progress);
  }

  protected TextView getSubHeader() {
    return (TextView) findViewById(R.id.login_sub_header_label);
  }

  protected TextView getHeader() {
    return (TextView) findViewById(R.id.login_header_label_welcome);
  }

  protected String getPasswordValue() {
    final EditText passwordField = getPasswordField();
    if (passwordField == null) {
      // An empty string is returned when the field is absent, and the checker then judges that
      // empty value.
      return "";
    }
    return passwordField.getText().toString();
  }

  protected Button getSavePasswordButton() {
    return (Button) findViewById(R.id.activity_syncRegisterSetPassword_submit);
  }

  @Override
  public void onLogout(boolean removeAllAccountProfiles, boolean forcePasswordEntryOnNextLogin) {
    // do nothing
  }

  @Override
  public void handleDownloadedChangesToDatatype(
      List<Integer> datatypesChanged, boolean wasSuccessful) {}

  @Override
  public void onBackPressed() {
    InitialSyncEnterPhoneNumberScreen.newIntent(this).startActivity(this);
  }

  private static final Gson GSON = new Gson();

  private static class IntentHelperStub {
    long profileId;
    String username;
    String name;
    String verificationCode;
    boolean showSuccessDialogue;
  }

  static class SavePasswordResult {

    final int statusCode;
    final int strengthResult;

    public SavePasswordResult(final int statusCode, final int strengthResult) {
      this.statusCode = statusCode;
      this.strengthResult = strengthResult;
    }
  }
}
