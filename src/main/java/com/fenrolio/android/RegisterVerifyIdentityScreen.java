/*
 * Confirms a registering user with a six-digit code, typed by hand or read from an SMS through the
 * SMS Retriever. onCreate reads profileId, username and name from the launching intent and wires
 * the code field so that Enter or reaching six characters runs checkVerificationCode. It also
 * registers the SMS receiver on the application context and starts a timer that reveals the
 * request-new-code row. checkVerificationCode posts the code as JSON for the profile: HTTP 200
 * opens the set-password screen and finishes, 404 shows the invalid-code dialog, and any other
 * status shows the HTTP error dialog. The finished flag and isDestroyed keep background callbacks
 * from showing dialogs once the screen is gone.
 */
package com.fenrolio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.fenrolio.android.common.DelayedAsyncTask;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RequestVerificationCodeTask;
import com.fenrolio.android.sync.Connection;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegisterVerifyIdentityScreen extends BaseRegistrationScreen {

  private static final String API_VERIFICATION_CODE_ENDPOINT = "/user/register/verificationCode/";

  protected static final int DIALOG_VERIFICATION_CODE_NOT_VALID = 10;

  protected static final int DIALOG_VERIFICATION_CODE_SENT = 11;

  protected static final int DIALOG_VERIFICATION_CODE_ERROR = 12;

  /**
   * 5 * 1000, passed as the delay before the request-new-code row becomes visible.
   */
  static final long SHOW_REQUEST_NEW_CODE_DELAY = 5 * 1000;
  private static final Gson GSON = new Gson();
  protected long profileId;

  protected String username;

  protected String name;

  /**
   * Holds the status of the most recent failed check that was neither 200 nor 404; it is set just
   * before the HTTP error dialog is shown.
   */
  protected int lastHttpErrorCode;

  /**
   * Set by finish() and read together with isDestroyed() before any dialog is shown from an
   * asynchronous callback.
   */
  boolean finished;
  AsyncTask showNewVerificationCodeRowTask;
  /**
   * True when the code was filled in from an SMS and false after a manual submit; the value is
   * forwarded to the set-password screen.
   */
  private boolean showSuccessDialogue = false;
  private final BroadcastReceiver smsBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only SMS-retrieved broadcasts carry the message extra; other actions are ignored.
      if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
          String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
          extractAndConsumeVerification(message);
        }
      }
    }
  };

  public static RegisterVerifyIdentityScreenIntentHelper newIntent(Context context,
      long profileId, String username, String name) {
    return new RegisterVerifyIdentityScreenIntentHelper(context)
        .withProfileId(profileId)
        .withUsername(username)
        .withName(name);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    finished = false;
    setContentView(R.layout.initial_sync_register_verify_identity);

    RegisterVerifyIdentityScreenIntentHelper intentHelper =
        new RegisterVerifyIdentityScreenIntentHelper(getIntent());
    profileId = intentHelper.getProfileId();
    username = intentHelper.getUsername();
    name = intentHelper.getName();

    EditText editText = getVerificationCodeField();
    if (editText != null) {
      PMDUtils.addEnterKeyHandling(editText, EditorInfo.IME_ACTION_DONE, this::checkVerificationCode);
      PMDUtils.setFocusToField(editText, getApplicationContext());
      editText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
          // Exactly six characters triggers the check. For example, typing the sixth digit
          // submits, but a seventh character does not submit again.
          if (s.toString().length() == 6) {
            checkVerificationCode();
          }
        }
      });
    }

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
    // Registered on the application context rather than the activity, so onDestroy unregisters
    // from the same context.
    getApplicationContext().registerReceiver(smsBroadcastReceiver, intentFilter);

    SmsRetrieverClient smsRetrieverClient = SmsRetriever.getClient(this);
    Task task = smsRetrieverClient.startSmsRetriever();
    task.addOnFailureListener(new OnFailureListener() {
      @Override public void onFailure(Exception e) {
        e.printStackTrace();
        PMDUtils.logError(e, "Could not start SMS Retriever Task for verification code auto-consume.");
      }
    });
    // Also restarted after the user confirms the new-code-sent dialog, so each new code gets its
    // own wait before the row reappears.
    fireShowResendVerificationRowDelayTask();
  }

  // Shows the "request new code" row after a delay.
  private void fireShowResendVerificationRowDelayTask() {
    showNewVerificationCodeRowTask = new DelayedAsyncTask(SHOW_REQUEST_NEW_CODE_DELAY) {
      @Override
      protected void onPostExecute(Void avoid) {
        View resendVerificationCodeRow = findViewById(R.id.newVerificationCodeRow);
        if (resendVerificationCodeRow != null)
          resendVerificationCodeRow.setVisibility(View.VISIBLE);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  protected final void onDestroy() {
    super.onDestroy();
    try {
      getApplicationContext().unregisterReceiver(smsBroadcastReceiver);
    } catch (Exception e) {
      /* ignore, the receiver may not be registered */
    }
  }

  @Override
  protected final Dialog onCreateDialog(int id) {
    Dialog dialog;
    AlertDialog.Builder builder;

    switch (id) {
      case DIALOG_VERIFICATION_CODE_NOT_VALID:

        builder = new AlertDialog.Builder(this);
        builder
            .setMessage(R.string.messages_invite_incorrect_code)
            .setCancelable(true)
            .setPositiveButton(R.string.messages_invite_try_again,
                (dialog1, id1) -> {
                });
        dialog = builder.create();
        return dialog;

      case DIALOG_VERIFICATION_CODE_SENT:

        AlertDialog.Builder builderSent = new AlertDialog.Builder(this);
        builderSent
            .setMessage(R.string.messages_invite_new_code_sent)
            .setCancelable(false)
            .setPositiveButton(R.string.ok,
                (dialog12, id12) -> {
                  // Hides the row and restarts the timer, so the user has to wait again before
                  // requesting another code.
                  hideResendVerificationCodeRow();
                  fireShowResendVerificationRowDelayTask();
                });
        dialog = builderSent.create();
        return dialog;

      case DIALOG_VERIFICATION_CODE_ERROR:

        builder = new AlertDialog.Builder(this);
        builder
            .setMessage(R.string.messages_invite_something_went_wrong)
            .setCancelable(true)
            .setPositiveButton(R.string.messages_invite_try_again,
                (dialog13, id13) -> {
                });
        dialog = builder.create();
        return dialog;

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public void finish() {
    super.finish();
    finished = true;
  }

  private void hideResendVerificationCodeRow() {
    View resendVerificationCodeRow = findViewById(R.id.newVerificationCodeRow);
    if (resendVerificationCodeRow != null)
      resendVerificationCodeRow.setVisibility(View.INVISIBLE);
  }



  @Override
  public final void handleDownloadedChangesToDatatype(
      List<Integer> datatypesDownloaded,
      boolean wasSuccessful) {
  }

  @Override
  public final void onLogout(boolean wipeData, boolean isDeviceUnauthorized) {
  }

  @Override
  public final void onClick(View v) {
    switch (v.getId()) {

      case R.id.buttonSubmit:
        // A manual submit means the code did not come from the SMS path, so the flag passed to the
        // next screen is cleared.
        showSuccessDialogue = false;
        checkVerificationCode();
        break;

      case R.id.buttonNewVerificationCode:
        requestNewVerificationCode();
        break;

      default:
        super.onClick(v);
    }

  }

  private void checkVerificationCode() {
    EditText textEntry = getVerificationCodeField();
    if (textEntry == null) {
      showDialog(DIALOG_VERIFICATION_CODE_NOT_VALID);
      return;
    }
    final String textValue = textEntry.getText().toString();
    if (textValue.isEmpty()) {
      showDialog(DIALOG_VERIFICATION_CODE_NOT_VALID);
      return;
    }

    if (!PMDUtils.isNetworkConnected(this.getApplicationContext())) {
      // Id 0 is not handled by this class's onCreateDialog, so the switch falls through to the
      // base class's handling.
      showDialog(0);
      return;
    }

    InputMethodManager imm =
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(textEntry.getWindowToken(), 0);

    // Keeps the button disabled while the request runs, so repeated taps cannot post twice; it is
    // re-enabled only on the failure branches.
    disableSubmitButton();

    new AsyncTask<Void, Void, Integer>() {

      @Override
      protected final Integer doInBackground(Void... nothing) {
        try {
          // The URL is the client API base, then the endpoint path, then the profile id; for
          // example, profile 42 ends in verificationCode/42.
          HttpURLConnection connection = PMDUtils.connectToHttpPost(
              Connection.getClientApiUrl() + API_VERIFICATION_CODE_ENDPOINT
                  + profileId);
          connection.setRequestProperty("Content-Type", "application/json");
          connection.setDoOutput(true);

          OutputStream outputStream = connection.getOutputStream();
          CheckVerificationCodeRequest request = new CheckVerificationCodeRequest(textValue);
          outputStream.write(GSON.toJson(request).getBytes());
          outputStream.close();

          return connection.getResponseCode();
        } catch (Exception e) {
          e.printStackTrace();
          PMDUtils.logError(e, "Could not construct JSON request for verification code checking");
          // Any exception, including a connection or write failure, becomes a 500, so
          // onPostExecute takes the generic error branch.
          return HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
      }

      @Override
      protected final void onPostExecute(Integer httpCode) {
        if (httpCode == HttpURLConnection.HTTP_OK) {

          RegisterSetPasswordScreen.newIntent(RegisterVerifyIdentityScreen.this, profileId,
              username, name, textValue)
              .withShowSuccessDialogue(showSuccessDialogue)
              .startActivity(RegisterVerifyIdentityScreen.this);
          try {
            // The screen is closing, so the pending timer that would show the resend row is
            // stopped.
            if (showNewVerificationCodeRowTask != null && !showNewVerificationCodeRowTask.isCancelled())
              showNewVerificationCodeRowTask.cancel(true);
          } catch (Throwable throwable) {
            PMDUtils.logError(throwable, "Unable to cancel task");
          }
          finish();

        } else if (httpCode == HttpURLConnection.HTTP_NOT_FOUND) {

          // The request may finish after the user has left the screen; a dialog is shown only
          // while the activity is still alive.
          if (!finished && !isDestroyed()) {
            showDialog(DIALOG_VERIFICATION_CODE_NOT_VALID);
            enableSubmitButton();
          }

        } else {

          lastHttpErrorCode = httpCode;
          if (!finished && !isDestroyed()) {
            showDialog(DIALOG_HTTP_ERROR_HAPPENED);
            enableSubmitButton();
          }
        }
      }
    }.execute();
  }

  private void requestNewVerificationCode() {
    new RequestVerificationCodeTask(this.getApplicationContext(), profileId) {

      @Override
      protected void onSuccess() {
        // Same liveness guard as the verification check, since the request-code task can complete
        // after the screen has closed.
        if (!finished && !isDestroyed())
          showDialog(RegisterVerifyIdentityScreen.DIALOG_VERIFICATION_CODE_SENT);
      }

      @Override
      protected void onFailure(int httpCode) {
        if (!finished && !isDestroyed())
          showDialog(RegisterVerifyIdentityScreen.DIALOG_VERIFICATION_CODE_ERROR);
      }
    }.execute();
  }

  private void extractAndConsumeVerification(String message) {
    if (TextUtils.isEmpty(message)) {
      return;
    }

    String code = getCodeFromMessage(message);

    if (code != null) {
      // Set before setText, because setText can fire the text watcher, which starts the check that
      // later reads this flag.
      showSuccessDialogue = true;
      getVerificationCodeField().setText(code, TextView.BufferType.EDITABLE);
      // A six-digit code is already checked by the text watcher.
      if (getVerificationCodeField().length() != 6) {
        checkVerificationCode();
      }
    }
  }

  private String getCodeFromMessage(String message) {
    // find() returns the leftmost run of six digits. For "Your code is 123456" this gives
    // "123456", and for a seven-digit run it gives the first six digits.
    Pattern pattern = Pattern.compile("(|^)\\d{6}");
    Matcher matcher = pattern.matcher(message);
    if (matcher.find()) {
      return matcher.group(0);
    } else {
      return null;
    }
  }

  private void enableSubmitButton() {
    Button button = getSubmitButton();
    if (button != null) {
      button.setText(R.string.button_label_continue);
      button.setEnabled(true);
    }
  }

  private void disableSubmitButton() {
    Button button = getSubmitButton();
    if (button != null) {
      button.setText(R.string.button_label_wait);
      button.setEnabled(false);
    }
  }

  @Override
  public void onBackPressed() {
    // Back always opens the phone-number screen and closes this one, instead of returning to
    // whatever activity was below.
    InitialSyncEnterPhoneNumberScreen
        .newIntent(this)
        .startActivity(this);
    finish();
  }

  private final EditText getVerificationCodeField() {
    return (EditText) findViewById(R.id.verificationCodeTextbox);
  }

  private final Button getSubmitButton() {
    return (Button) findViewById(R.id.buttonSubmit);
  }

  private static class IntentHelperStub {
    long profileId;

    String username;

    String name;
  }

}
