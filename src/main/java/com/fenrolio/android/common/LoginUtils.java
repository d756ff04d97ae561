/*
 * Handles the phone-number and password steps of signing in or registering a device. It looks up
 * the accounts tied to a phone number, asks the server to text a one-time code, checks whether
 * this device is already registered, posts a new password and stores a password hash locally. Each
 * network call goes through Threading.runNetworkToUiWork or runNetworkWork. The network part
 * produces a status code or result object, and a second part turns that into caller-supplied
 * callbacks. getLoginState reads the initial-sync status and stored login info to classify the
 * app's state. validateUsernamePassword tries the local hash first and then makes a server request
 * while holding the sync lock.
 */
package com.fenrolio.android.common;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.fenrolio.android.PasswordStrengthCheckBody;
import com.fenrolio.android.PhoneNumberAccountToSelect;
import com.fenrolio.android.PhoneNumberCheckBody;
import com.fenrolio.android.PhoneNumberCheckResult;
import com.fenrolio.android.R;
import com.fenrolio.android.SavePasswordResult;
import com.fenrolio.android.SetPasswordRequest;
import com.fenrolio.android.VerifyOtpScreen;
import com.fenrolio.android.data.LoginInfo;
import com.fenrolio.android.data.UserInfo;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.Connection;
import com.fenrolio.android.sync.ConnectionException;
import com.fenrolio.android.sync.ConnectionResponse;
import com.fenrolio.android.sync.MissingTelephonyIdException;
import com.fenrolio.android.sync.SyncFetchIntentService;
import com.fenrolio.android.util.PmdPasswordHash;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public final class LoginUtils {

  private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "LoginUtils");
  /**
   * Each endpoint path is appended to Connection.getClientApiUrl() and followed by a profile id
   * (or, for the accounts lookup, the phone number) and then query parameters.
   */
  private static final String API_SAVE_NEW_PASSWORD_ENDPOINT = "/user/saveNewDevicePassword/";
  private static final String API_REGISTER_NEW_DEVICE_ENDPOINT = "/user/registerNewDevice/password/";
  private static final String API_REGISTER_NEW_DEVICE_CHECK_ENDPOINT = "/user/registerNewDeviceCheck/";
  private static final String API_ACCOUNTS_INVITATIONS_ENDPOINT = "/user/register/v2/accountsAndInvitations/";
  private static final String API_SMS_VERIFICATION_CODE_ENDPOINT = "/user/register/smsVerificationCode/";


  /**
   * Values returned by getLoginState; NONE covers both an unfinished initial sync with no sync
   * running and the case of no stored login info.
   */
  public enum LoginState {
    NONE, REENTER_PASSWORD, PASSWORD_CHANGED, INITIAL_SYNCING, LOGGED_IN
  }

  /**
   * Both the try-again button and any dismissal run the callback; tapping the button also
   * dismisses the dialog, so the callback may run twice for one tap.
   */
  private static void showVerificationErrorDialog(final Runnable callback, Context context) {
    new AlertDialog.Builder(context)
        .setTitle(R.string.Error_UhOh)
        .setMessage(R.string.Error_VerificationCode)
        .setCancelable(true)
        .setPositiveButton(R.string.messages_invite_try_again, (dialog, which) -> callback.run())
        .setOnDismissListener(dialog -> callback.run())
        .show();
  }

  /**
   * Uses the same pattern as the verification error dialog: the OK button and dismissal both run
   * the callback.
   */
  public static void showInvalidPhoneNumberDialog(final Runnable callback, Context context) {
    new AlertDialog.Builder(context)
        .setTitle(R.string.messages_invite_complote_phone_title)
        .setMessage(R.string.messages_invite_complete_phone)
        .setCancelable(true)
        .setPositiveButton(R.string.Action_OK, (dialog, which) -> callback.run())
        .setOnDismissListener(dialog -> callback.run())
        .show();
  }

  /**
   * Posts to the SMS verification-code endpoint for the profile and maps the HTTP status: 200 runs
   * successCallback, 403 runs rateLimitedCallback, and any other code goes to
   * errorHttpCodeCallback.
   */
  public static void triggerOtpCode(final long registrationProfile, final Runnable successCallback, final HttpStatusCodeHandler errorHttpCodeCallback, final Runnable rateLimitedCallback) {
    Threading.runNetworkToUiWork(() -> {
      try {
        String url = Connection.getClientApiUrl() + API_SMS_VERIFICATION_CODE_ENDPOINT + registrationProfile + "?deviceType=android";
        HttpURLConnection conn = PMDUtils.connectToHttpPost(url);
        return conn.getResponseCode();
      } catch (Exception e) {
        PMDUtils.logError(e, "Could not hit API for generating a verification code");
        // A thrown exception is turned into 500, so the UI step still receives a code and takes
        // the generic error path.
        return 500;
      }
    }, (result) -> {
      if (result == 200) {
        successCallback.run();
      } else if (result == HttpURLConnection.HTTP_FORBIDDEN) {
        rateLimitedCallback.run();
      } else {
        errorHttpCodeCallback.onHttpStatusCode(result);
      }
    });
  }

  /**
   * Wraps the callback overload with UI. On success it starts VerifyOtpScreen for the profile and
   * then runs successCallback. An HTTP error shows the verification error dialog, and a 403 shows
   * the rate-limit dialog; both dialogs hand errorCallback on.
   */
  public static void triggerOtpCode(final long registrationProfile,
                                    String userName,
                                    String fullName,
                                    String phoneNumberClean,
                                    final Runnable successCallback,
                                    Runnable errorCallback,
                                    boolean isNewUser,
                                    boolean userRegistration,
                                    boolean fromLoginScreen,
                                    Context context) {
    triggerOtpCode(registrationProfile, () -> {
      VerifyOtpScreen.newIntent(context, registrationProfile, userName, fullName, phoneNumberClean, isNewUser, userRegistration, false,
          fromLoginScreen)
          .startActivity(context);
      successCallback.run();
    }, (code) -> {
      showVerificationErrorDialog(errorCallback, context);
    }, () -> {
      showOtpRateLimitedDialog(context, errorCallback);
    });
  }

  /**
   * Unlike the other dialogs here, only the OK button runs afterCallback, and a null afterCallback
   * is allowed; cancelling the dialog closes it without running the callback.
   */
  public static void showOtpRateLimitedDialog(final Context context, final Runnable afterCallback) {
    new AlertDialog.Builder(context)
        .setMessage(R.string.dialog_otp_trigger_failed_rate_limited)
        .setPositiveButton(R.string.Action_OK, (dialog, which) -> {
              if (afterCallback != null)
                afterCallback.run();
            }
        )
        .setCancelable(true).show();
  }


  /**
   * Fetches the accounts and invitations matching a phone number and routes by status: 400 to
   * badRequestCallback, 406 to preconditionFailedCallback, 204 to noContentCallback, and 200 to
   * profile handling. Anything else, including the 500 substituted for an exception, goes to
   * errorCallback.
   */
  public static void checkForAccountsWithPhoneNumberAndTriggerOtp(
      String phoneNumberToCheck,
      final Runnable badRequestCallback,
      final Runnable preconditionFailedCallback,
      final Runnable noContentCallback,
      final PhoneNumberCheckCompletionHandler validContentCallback,
      final Runnable errorCallback,
      final Runnable errorRequestCallback,
      boolean fromLoginScreen,
      boolean userRegistration,
      long registrationProfile,
      Activity context) {
    Threading.runNetworkToUiWork(() -> {
      try {
        HttpURLConnection conn = PMDUtils.connectToHttpGet(Connection.getClientApiUrl() + API_ACCOUNTS_INVITATIONS_ENDPOINT + phoneNumberToCheck);
        // A non-200 response returns before the body is read, leaving profiles null; only a 200
        // body is parsed as JSON.
        if (conn.getResponseCode() != 200) {
          return new PhoneNumberCheckResult(conn.getResponseCode(), null);
        }
        InputStream inputStream = conn.getInputStream();
        PhoneNumberCheckBody response = PMDUtils.getJSONParser().fromJson(PMDUtils.readInputStream(inputStream), PhoneNumberCheckBody.class);

        // The profiles value is used as a map below, and only its values are read.
        return new PhoneNumberCheckResult(conn.getResponseCode(), response.matchingProfilesForPhoneNumber);
      } catch (Exception e) {
        PMDUtils.logError(e, "Could not hit API for checking if a phone number is valid");
        return new PhoneNumberCheckResult(500, null);
      }
    }, (result) -> {
      if (result.statusCode == 400) {
        badRequestCallback.run();
      } else if (result.statusCode == 406) {
        preconditionFailedCallback.run();
      } else if (result.statusCode == 204) {
        noContentCallback.run();
      } else if (result.statusCode == 200) { // Okay
        // With a 200, more than one profile goes to validContentCallback so the caller can choose,
        // and a null or empty set falls back to noContentCallback. Exactly one profile triggers an
        // OTP directly. For example, two profiles reach validContentCallback and zero reach
        // noContentCallback.
        if (result.profiles == null || result.profiles.size() != 1) {
          if (result.profiles != null && result.profiles.size() > 1) {
            validContentCallback.onPhoneNumberCheckComplete(result);
          } else {
            // No profiles to choose from. Fall back to no content
            noContentCallback.run();
          }
        } else {
          // Only one profile, go ahead and send an OTP to that
          PhoneNumberAccountToSelect desiredAccount = result.profiles.values().iterator().next();
          // From the login screen any profile may be used; otherwise it must match the registration profile
          if (fromLoginScreen && desiredAccount != null || !fromLoginScreen && desiredAccount != null && desiredAccount.profileId == registrationProfile) {
            // On success the activity is finished through context::finish, which runs after
            // VerifyOtpScreen has been started; a failure goes to errorRequestCallback, not
            // errorCallback.
            triggerOtpCode(desiredAccount.profileId, desiredAccount.userName, desiredAccount.fullName, phoneNumberToCheck, context::finish,
                errorRequestCallback, fromLoginScreen, userRegistration, false, context);
          } else {
            // A null single profile, or one whose id differs from registrationProfile when not on
            // the login screen, is only reported, so no callback runs in that case.
            PMDUtils.logErrorOnProdButCrashDebug(new NullPointerException("profile to use is null"));
          }
        }
      } else { // Any other status
        errorCallback.run();
      }
    });
  }


  /**
   * Asks the server whether this device id is already registered for the profile. The outcome is
   * posted to the UI thread: 409 runs conflictCallback, any other status runs okayCallback, and an
   * exception runs errorCallback.
   */
  public static void isExistingDeviceRegistered(final long registrationProfile, final Runnable conflictCallback, final Runnable okayCallback,
                                                final Runnable errorCallback) {
    Threading.runNetworkWork(() -> {
      HttpURLConnection urlConnection = null;
      try {
        String deviceId = PMDUtils.getDeviceId();
        urlConnection = PMDUtils.connectToHttpGet(Connection.getClientApiUrl() + API_REGISTER_NEW_DEVICE_CHECK_ENDPOINT + registrationProfile + "?pmdDeviceId=" + deviceId);
        urlConnection.setRequestProperty("pmdDeviceType", "android");
        urlConnection.setRequestProperty("pmdAndroidAppVersion", String.valueOf(PMDUtils.APP_VERSION_CODE));
        urlConnection.setRequestProperty("pmdDeviceHardware", PMDUtils.getDeviceHardware());

        // Only 409 counts as a conflict; any other status, including a server error, is treated as
        // okay, and only an exception reaches errorCallback.
        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_CONFLICT) {
          Threading.runOnUiThread(conflictCallback);
        } else {
          Threading.runOnUiThread(okayCallback);
        }
      } catch (Exception e) {
        PMDUtils.logError(e);
        Threading.runOnUiThread(errorCallback);
      } finally {
        // The connection is released whichever branch ran, including after an exception.
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }
    });
  }


  /**
   * Posts the user name and password as JSON, either to the new-device registration endpoint or to
   * the save-password endpoint, which also sends the stored server device id. The
   * SavePasswordResult is built from the status and any strength score sent with a 400. On a 200
   * it also takes the device id the server returns in the pmdnewdeviceid header.
   */
  public static void savePasswordRemotely(final long registrationProfile, final String userName, final String password, boolean isOverridingInitialSync,
                                          final Runnable onNetworkStart,
                                          final PMDUtils.PasswordStrengthResult failedResult, final PMDUtils.PasswordStrengthResult weakPassword,
                                          PMDUtils.PasswordStrengthResult validPassword,
                                          PMDUtils.PasswordSavedSuccessfully onSuccess,
                                          boolean isAutogenerated,
                                          boolean isNewDevice,
                                          Context context) {
    Threading.runNetworkToUiWork(() -> {
      HttpURLConnection urlConnection = null;
      OutputStream outputStream = null;
      SavePasswordResult finalResult;

      try {
        // Read from the stored user info or preferences before the request; it is sent only on the
        // existing-device path, but it also seeds the device id in the result.
        long serverDeviceId = getServerDeviceId(context);
        String deviceId = PMDUtils.getDeviceId();
        if (isNewDevice) {
          urlConnection = PMDUtils.connectToHttpPost(Connection.getClientApiUrl() + API_REGISTER_NEW_DEVICE_ENDPOINT + registrationProfile + "?isAutoGenerated=" + isAutogenerated + "&deviceType=android&pmdDeviceId=" + deviceId);
        } else {
          urlConnection = PMDUtils.connectToHttpPost(Connection.getClientApiUrl() + API_SAVE_NEW_PASSWORD_ENDPOINT + registrationProfile + "?isAutoGenerated=" + isAutogenerated + "&deviceType=android&pmdDeviceId=" + deviceId + "&serverDeviceId=" + serverDeviceId);
        }
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("pmdDeviceType", "android");
        urlConnection.setRequestProperty("pmdAndroidAppVersion", String.valueOf(PMDUtils.APP_VERSION_CODE));
        urlConnection.setRequestProperty("pmdDeviceHardware", PMDUtils.getDeviceHardware());
        urlConnection.setRequestProperty("pmdOverrideInitialSync", String.valueOf(isOverridingInitialSync));

        urlConnection.setDoOutput(true);
        Gson gson = new Gson();

        outputStream = urlConnection.getOutputStream();
        SetPasswordRequest requestBody = new SetPasswordRequest(userName, password);
        String jsonRequestBody = gson.toJson(requestBody);
        outputStream.write(jsonRequestBody.getBytes());
        // The body must be written before getResponseCode, which completes the request and waits
        // for the status.
        int statusCode = urlConnection.getResponseCode();

        // Stays 0 unless a 400 carries a non-blank body with a strength value; the UI step treats
        // a negative value as a weak password.
        int strengthResult = 0;
        if (statusCode == 400) {
          String responseBody = PMDUtils.readInputStream(urlConnection.getErrorStream());
          if (!StringUtils.isBlank(responseBody)) {
            PasswordStrengthCheckBody response = gson.fromJson(responseBody, PasswordStrengthCheckBody.class);
            strengthResult = response.strength;
          }
        } else if (statusCode == 200) {
          // On a 200 the server may return a new device id in this header. A numeric value
          // replaces serverDeviceId; a missing or unparsable value keeps the locally read id. For
          // example, a header value of 42 gives a result device id of 42.
          List<String> serverResponseHeader = urlConnection.getHeaderFields().get("pmdnewdeviceid");
          if (serverResponseHeader != null && !serverResponseHeader.isEmpty()) {
            try {
              String stringDeviceId = serverResponseHeader.get(0);
              serverDeviceId = Long.parseLong(stringDeviceId);
            } catch (NumberFormatException ex) {
              PMDUtils.logError(ex);
            }
          }
        } else if (statusCode == HttpURLConnection.HTTP_CONFLICT) {
          // A 409 returns early with the flag set and a strength of 0, skipping the general
          // result; the finally block still runs.
          return new SavePasswordResult(HttpURLConnection.HTTP_CONFLICT, 0, serverDeviceId, true);
        }

        finalResult = new SavePasswordResult(statusCode, strengthResult, serverDeviceId, false);
      } catch (Exception e) {
        PMDUtils.logError(e, "Could not construct JSON request for saving a new password");
        // Any exception, including one from getServerDeviceId or from parsing the error body,
        // yields status 500 with device id 0.
        finalResult = new SavePasswordResult(500, 0, 0, false);
      } finally {
        // Disconnects before closing the stream; each step is skipped if its object was never
        // created.
        if (urlConnection != null) {
          urlConnection.disconnect();
        }

        if (outputStream != null) {
          IOUtils.closeQuietly(outputStream);
        }
      }
      return finalResult;
    }, (result) -> {
      // onNetworkStart runs in the UI step, after the request has already finished, and before
      // every other callback.
      if (onNetworkStart != null) {
        onNetworkStart.run();
      }
      // For any non-200 status, failedResult runs first, then weakPassword when the strength is
      // below 0, or validPassword otherwise. For example, a 409 carries strength 0, so
      // failedResult and then validPassword run. Only a 200 reaches onSuccess, which also receives
      // isOverridingInitialSync.
      if (result.statusCode != 200) {
        if (failedResult != null) {
          failedResult.onAccept(result);
        }

        if (result.strengthResult < 0) {
          if (weakPassword != null) {
            weakPassword.onAccept(result);
          }
        } else if (validPassword != null){
          validPassword.onAccept(result);
        }
      } else {
        if (onSuccess != null) {
          onSuccess.onAccept(result, isOverridingInitialSync);
        }
      }
    });
  }


  /** Stores the hashed password for the given user and device locally.
   * */
  public static void saveNewPasswordHash(String userName, String password, long deviceId,
                                         Context context) throws GeneralSecurityException, EncryptionException {
    // The same device id goes into the hash and into the stored UserInfo; validateUsernamePassword
    // rebuilds the hash from userInfo.getDeviceId(), so a local check matches only with that id.
    PmdPasswordHash hash = new PmdPasswordHash(password, deviceId);
    UserInfo userInfo = new UserInfo(userName, hash, deviceId, context);
    DatabaseHelper.get().getUserInfo()
                  .getBulkInserter(context)
                  .insertSingleRecord(userInfo);
  }

  /**
   * Receives a 200 result that holds more than one matching profile.
   */
  public interface PhoneNumberCheckCompletionHandler {
    void onPhoneNumberCheckComplete(PhoneNumberCheckResult result);
  }
  /**
   * Receives any status other than 200 or 403 from triggerOtpCode, including 500 for a request
   * that threw.
   */
  public interface HttpStatusCodeHandler {
    void onHttpStatusCode(int code);
  }

  /**
   * Sync state is checked first: until the initial sync has completed, the result is
   * INITIAL_SYNCING while a sync runs and NONE otherwise, whatever login info is stored.
   */
  public static LoginState getLoginState(Context context) {
    DatabaseHelper dbHelper = DatabaseHelper.get();

    // check initial sync status
    if (!dbHelper.getSyncStatus().isInitialSyncCompleted(context)) {
      if (PMDSyncUtils.isInitialSyncing()) {
        return LoginState.INITIAL_SYNCING;
      } else {
        return LoginState.NONE;
      }
    }

    // check login info (i.e., unlocking the app to do offline stuff)
    LoginInfo loginInfo = dbHelper.getLoginInfo().getLoginInfo(context);

    return getLoginState(loginInfo);
  }

  /**
   * Checks run in priority order: missing info gives NONE, and a pending password change outranks
   * needing to log in, so info with both flags gives PASSWORD_CHANGED.
   */
  public static LoginState getLoginState(LoginInfo loginInfo) {
    if (loginInfo == null) {
      return LoginState.NONE;
    } else if (loginInfo.isPasswordChange()) {
      return LoginState.PASSWORD_CHANGED;
    } else if (loginInfo.needsToLogin()) {
      return LoginState.REENTER_PASSWORD;
    } else {
      return LoginState.LOGGED_IN;
    }
  }

  /**
   * Tells the caller which path accepted the password: PASSWORD_AUTH_TOKEN for a local hash match,
   * PLAINTEXT_PASSWORD for the server check.
   */
  public enum PasswordValidationType {
    PLAINTEXT_PASSWORD, PASSWORD_AUTH_TOKEN
  }

  /** Checks if the given info is the correct password. It first checks locally (checks if we have
   * a matching hash). If that fails, it checks the server. */
  public static Pair<Boolean, PasswordValidationType> validateUsernamePassword(UserInfo userInfo, String userName,
                                                                               String password, long deviceId, Context context) {
    // 1. check local
    try {
      // The hash uses the stored user's device id, not the deviceId parameter, which only goes to
      // the server request.
      PmdPasswordHash passwordHash = new PmdPasswordHash(password, userInfo.getDeviceId());
      if (userInfo.isPasswordTheSame(passwordHash, context)) {
        return new Pair<>(true, PasswordValidationType.PASSWORD_AUTH_TOKEN);
      }
    } catch (EncryptionException | GeneralSecurityException e) {
      // can't hash locally - ignore & go to server
      PMDUtils.logError(e);
    }

    // 2. check server
    synchronized (SyncFetchIntentService.oneSyncAtATime) {
      // Runs while holding the shared oneSyncAtATime lock, so it waits until no other holder of
      // that lock is active.
      try {
        // Sends a getServerChanges request with the given credentials; only its success and
        // bad-credentials flags are read.
        ConnectionResponse response = Connection.doRequest("getServerChanges", userName, password,
                deviceId, null, false, null, context, 1, false,false, "validateUsernamePassword");

        // A failed HTTP status or a bad username or password both return false with a null type.
        if (!response.isHttpSuccess() || response.isBadUsernamePassword()) {
          return new Pair<>(false, null);
        } else {
          // The request succeeded without a bad username/password, so the password is treated as valid.
          return new Pair<>(true, PasswordValidationType.PLAINTEXT_PASSWORD);
        }
      } catch (ConnectionException | MissingTelephonyIdException e) {
        // Connection failures and a missing telephony id count as a rejected password rather than
        // propagating to the caller.
        PMDUtils.logError(e);
        return new Pair<>(false, null);
      }
    }
  }

  /** Returns the device id of the stored user info, falling back to the saved server device id.
   */
  public static long getServerDeviceId(Context context) {
    UserInfo userInfo = DatabaseHelper.get().getUserInfo().getUserInfo(context);
    return userInfo != null ? userInfo.getDeviceId() : UserPreferencesManager.getServerDeviceId(context);
  }
}
