/*
 * Lock screen that unlocks a known user with their stored password, a one-time sign-in code or
 * biometrics. onCreate first sends the user elsewhere if the login state does not fit this screen.
 * Otherwise it loads the user's name off the UI thread and sets up a ViewFlipper that holds a
 * password form and a sign-in code panel; the buttons and the back key move between the two
 * panels. Password checks run on the database thread and post their result back to the UI thread.
 * Success goes through the inherited logIn, which clears the login flags and then moves on. The
 * hadPasswordMismatch field ties everything together: it is set from the launching Intent or from
 * a sync logout and cleared by a successful sync. It controls the warning header, whether
 * biometrics are offered, and whether a correct password's hash is saved.
 */
package com.fenrolio.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fenrolio.android.common.LoginUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.common.WebUrlIntentHelper;
import com.fenrolio.android.data.Profile;
import com.fenrolio.android.data.UserInfo;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.singletons.BiometricsManager;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.Connection;
import com.fenrolio.android.sync.SyncActions;
import com.fenrolio.android.ui.utils.PMDUiUtils;
import com.fenrolio.android.util.FileLogger;
import com.fenrolio.android.util.Threading;
import com.raizlabs.coreutils.threading.ThreadingUtils;
import com.raizlabs.coreutils.view.ViewUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class LoginPasswordScreen extends LoginUtilsActivity {

	private static final String LOG_TAG = "LoginPasswordScreen";

	/**
	 * Changed only through setPasswordMismatch; it is read on both the UI thread and the database
	 * thread.
	 */
	private boolean hadPasswordMismatch = false;
	/**
	 * True after the user moves from the password form to the sign-in code panel with its button,
	 * so that back returns to the form instead of leaving the screen; onBackPressed clears it when
	 * leaving the form.
	 */
	private boolean cameFromPasswordChild;
	/**
	 * Set by every biometric prompt and cleared in onStop, so onResume offers and auto-prompts
	 * biometrics at most once per foreground visit.
	 */
	private boolean hasTriedBiometrics;
	/**
	 * Child positions inside the flipper, found by view id in configureViewFlipper so that the
	 * code does not depend on the layout's child order.
	 */
	private int indexPasswordFormContainer;
	private int indexOtpCodeContainer;

	/**
	 * Starts a builder for the launch Intent; callers chain its with… methods before starting the
	 * screen.
	 */
	public static LoginPasswordScreenIntentHelper newIntent(Context context) {
		return new LoginPasswordScreenIntentHelper(context);
	}

	/**
	 * Initially override onCreate to set the layout and inflate the user's name
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_password_screen);

		// Test builds relabel the login button so the environment is visible on screen.
		if (Connection.isTestEnvironment()) {
			TextView buttonLogin = (TextView) findViewById(R.id.buttonLogin);
			if (buttonLogin != null) {
				buttonLogin.setText(R.string.login_button_label_test);
			}
		}

		if (FileLogger.enabled()) {
			View logo = findViewById(R.id.loginPmdLogo);
			// Long-pressing the logo shares the log files; shareLogs' result decides whether the
			// long press counts as handled.
			logo.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return FileLogger.shareLogs(v.getContext());
				}
			});
		}


		// Wraps the launching Intent to read its boolean extras, each of which defaults to false
		// when it is absent.
		LoginPasswordScreenIntentHelper helper = new LoginPasswordScreenIntentHelper(getIntent());

		// Check to see whether the Intent starting this Activity says that there was a password mismatch. If it is true, then we should set hadPasswordMismatch to true.
		// If it is false, we do not care, because getting a password mismatch on sync in onLogout() will set hadPasswordMismatch to true anyway, but not the other
        // way around.
		boolean hadPasswordMismatch = helper.getPasswordMismatch();
		PMDUtils.logComment("The Intent starting the LoginPasswordScreen says whether the user had a password mismatch: " + hadPasswordMismatch);
		// Only the true case is applied: setPasswordMismatch acts on changes only and the field
		// starts as false, so this persists the flag and shows the warning.
		if (hadPasswordMismatch) {
			setPasswordMismatch(true);
		}

		final EditText passwordField = getPasswordField();
		// Enter on the keyboard submits just as the login button does.
		if (passwordField != null) {
			// This triggers when the user presses the Enter key.
			PMDUtils.addEnterKeyHandling(passwordField, EditorInfo.IME_ACTION_DONE,
					new Runnable() {
						@Override
						public void run() {
							loginClicked();
						}
					});
		}

		LoginUtils.LoginState state = LoginUtils.getLoginState(this);
		Singletons.getLogger().info(LOG_TAG, "Login State is: " + state);
		// NONE and INITIAL_SYNCING leave the screen and return before the name lookup and the
		// flipper setup run; LOGGED_IN is only logged, and the screen carries on as normal.
		switch (state) {
		case NONE:
			logUnexpectedState("LoginPasswordScreen detected no login state");
			goToInitialSyncScreenImmediately("LoginPasswordScreen detected no login state", false);
			finish();
			return;
		case INITIAL_SYNCING:
			logUnexpectedState("LoginPasswordScreen detected still syncing");
			goToSyncingScreen();
			finish();
			return;
		case LOGGED_IN:
			logUnexpectedState("LoginPasswordScreen detected already logged in, but ignoring");
			break;
		default:
			// Do nothing, all good.
			break;
		}

		// The first lambda runs on the database thread and its return value is passed to the
		// second on the UI thread. A user id of 0 or a missing profile shows the none string
		// resource in place of the name.
		Threading.runDatabaseToUiWork(() -> {
			long userId = DatabaseHelper.get().getUniqueIds().getUserId(LoginPasswordScreen.this);
			if (userId == 0) {
				onDataMissing("userId");
				return getString(R.string.none);
			}

			Profile profile = DatabaseHelper.get().getProfiles().getProfile(userId, LoginPasswordScreen.this);
			if (profile == null) {
				onDataMissing("userProfile");
				return getString(R.string.none);
			}

			return profile.getName();
		}, name -> {
			TextView userFullNameDisplay = (TextView) findViewById(R.id.loginUserFullNameDisplay);
			if (userFullNameDisplay != null) {
				userFullNameDisplay.setText(name);
			}
		});

		configureViewFlipper(helper.getDefaultToUsePassword());

	}

	/**
	 * Called from the database thread inside the name lookup, which is why the redirect below is
	 * posted to the UI thread.
	 */
	private void onDataMissing(final String missingField) {
		// A missing Profile only means the user does not get to see their name right now.
		// However, if getUserInfo() returns null, that would prevent the user from logging in, and a sync is necessary to fix it, so go to the Initial Sync screen.
		if (DatabaseHelper.get().getUserInfo().getUserInfo(LoginPasswordScreen.this) == null) {
			logUnexpectedState("Can't find user info for login... Aborting...");
			ThreadingUtils.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					goToInitialSyncScreenImmediately("Can't find user info for login", false);
				}
			});
		}
		else {
			logUnexpectedState("Missing user data: " + missingField + " but still have user info");
		}
	}

	private void requestFocusAndShowKeyboard(final int viewId) {
		// Delay this a little bit, since showing the change to the view flipper is not instant (so we have better odds of loading the keyboard immediately if we wait a little while first).
		Threading.runOnUiThreadDelayed(new Runnable() {
			@Override
			public void run() {
				View view = findViewById(viewId);
				view.requestFocus();
				PMDUiUtils.showKeyboard(LoginPasswordScreen.this, view);
			}
		}, 300);
	}

	/**
	 * Used for both forgot-password links, one per id; an id that has no view in the layout is
	 * skipped.
	 */
	private void configureForgotPasswordTextView(int viewId) {
		TextView forgotPassword = (TextView) findViewById(viewId);
		if (forgotPassword != null) {
			forgotPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					forgotPasswordClicked();
				}
			});
		}
	}

	/**
	 * When defaultToUsePassword is false the sign-in code panel is shown and no keyboard is
	 * opened, because that panel has no field to focus.
	 */
	private void configureViewFlipper(final boolean defaultToUsePassword) {
		final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.loginViewFlipper);
		indexPasswordFormContainer = flipper.indexOfChild(findViewById(R.id.passwordFormContainer));
		indexOtpCodeContainer = flipper.indexOfChild(findViewById(R.id.signinCodeContainer));
		if (defaultToUsePassword) {
			flipper.setDisplayedChild(indexPasswordFormContainer);
			requestFocusAndShowKeyboard(R.id.loginPasswordTextbox);
		}
		else {
			flipper.setDisplayedChild(indexOtpCodeContainer);
		}
		Button buttonUseYourPassword = (Button) findViewById(R.id.buttonUseYourPassword);
		buttonUseYourPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forward moves slide the new panel in from the right; back moves in onBackPressed
				// use the opposite direction.
				setFlipperAnimations(flipper, false);
				flipper.setDisplayedChild(indexPasswordFormContainer);
				requestFocusAndShowKeyboard(R.id.loginPasswordTextbox);
			}
		});

		Button buttonUseASignInCode = (Button) findViewById(R.id.buttonUseASignInCode);
		buttonUseASignInCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lets back return to the password form that the user came from.
				cameFromPasswordChild = true;
				setFlipperAnimations(flipper, false);
				flipper.setDisplayedChild(indexOtpCodeContainer);
			}
		});

		Button buttonLogin = (Button) findViewById(R.id.buttonLogin);
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginClicked();
			}
		});

		configureForgotPasswordTextView(R.id.forgotPassword1);
		configureForgotPasswordTextView(R.id.forgotPassword2);

		Button buttonRequestSignInCode = (Button) findViewById(R.id.buttonRequestSignInCode);
		buttonRequestSignInCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestSignInCodeClicked();
			}
		});
	}

	/**
	 * Checks the network first. It then disables the button with a wait label so repeated taps
	 * cannot send more codes. On success the screen finishes; on failure an error dialog appears
	 * and the button gets back its normal label when that dialog's callback runs. The current
	 * mismatch flag is passed on to LoginUtils.triggerOtpCode.
	 */
	private void requestSignInCodeClicked() {
		if (!PMDUtils.isNetworkConnected(this)) {
			PMDUiUtils.showNotConnectedDialog(this);
			return;
		}

		final Button buttonRequestSignInCode = (Button) findViewById(R.id.buttonRequestSignInCode);
		PMDUiUtils.disableButton(buttonRequestSignInCode, R.string.button_label_wait);

		LoginUtils.triggerOtpCode(DatabaseHelper.get().getUniqueIds().getUserId(this),
								  DatabaseHelper.get().getUserInfo().getUserInfo(this).getUsername(),
								  null, null,
								  new Runnable() {
									  @Override
									  public void run() {
										  finish();
									  }
								  }, new Runnable() {
									  @Override
									  public void run() {
										  PMDUiUtils.showSomethingWrongDialog(LoginPasswordScreen.this, new Runnable() {
											  @Override
											  public void run() {
												  PMDUiUtils.reenableButton(buttonRequestSignInCode, R.string.messages_request_signin_code);
											  }
										  });
									  }
								  }, false, hadPasswordMismatch, true, this);
	}

	/**
	 * Traced from the sign-in code panel as the default: tapping "use your password" and then back
	 * returns to the code panel and clears the flag, and a second back leaves the screen. Starting
	 * instead on the password form, tapping "use a sign-in code" and then back returns to the
	 * form; back again moves to the code panel, and a third back leaves.
	 */
	@Override
	public void onBackPressed() {
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.loginViewFlipper);
		int displayedIndex = flipper.getDisplayedChild();
		if (displayedIndex == indexPasswordFormContainer) {
			setFlipperAnimations(flipper, true);
			flipper.setDisplayedChild(indexOtpCodeContainer);
			cameFromPasswordChild = false;
		}
		else if (cameFromPasswordChild && displayedIndex == indexOtpCodeContainer) {
			setFlipperAnimations(flipper, true);
			flipper.setDisplayedChild(indexPasswordFormContainer);
		}
		else {
			super.onBackPressed();
		}
	}


	/**
	 * True is used for back navigation, where the new panel enters from the left and the old one
	 * exits to the right; false is the forward direction.
	 */
	private void setFlipperAnimations(ViewFlipper flipper, boolean rightToLeft) {
		if (rightToLeft) {
			flipper.setInAnimation(this, R.anim.slide_in_from_left);
			flipper.setOutAnimation(this, R.anim.slide_out_to_right);
			return;
		}
		flipper.setInAnimation(this, R.anim.slide_in_from_right);
		flipper.setOutAnimation(this, R.anim.slide_out_to_left);
	}

	private void logUnexpectedState(String message) {
		Singletons.getLogger().info(LOG_TAG, message);
		// Wrapping the message in an IllegalStateException lets the warning log carry a stack
		// trace that shows where the state was found.
		PMDUtils.logWarning(new IllegalStateException(message));
	}







	@Override
	public void onResume() {
		super.onResume();

		// A sync starts on every resume; its outcome can reach onSyncSuccess or onLogout and
		// change the mismatch state while the screen is visible.
		SyncActions.syncNow(this);

		// Immediately log in if we don't need to actually login.
		if (!DatabaseHelper.get().getLoginInfo().needsToLogin(this)) {
			onLoggedIn();
		}
		else {
			// Biometrics are not offered after a password mismatch, so the user has to type the
			// new password before its hash is stored.
			if (!hasTriedBiometrics && !hadPasswordMismatch) {
				LoginPasswordScreenIntentHelper helper = new LoginPasswordScreenIntentHelper(getIntent());
				// The prompt opens automatically only when the Intent asked for neither panel by
				// default. The Intent is read again here, so extras from onNewIntent take effect.
				showBiometricOption(!helper.getDefaultToUseSigninCode() && !helper.getDefaultToUsePassword());
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Only while login is still pending: an empty string under afterLoginRestoreToConvoId
		// replaces any saved conversation.
		if (DatabaseHelper.get().getLoginInfo().needsToLogin(this)) {
			// Wipe out any conversation saved to restore to after login, since it could be out of date.
			Threading.runDatabaseWork(() -> PMDUtils.saveActivityState(LoginPasswordScreen.this, "afterLoginRestoreToConvoId", ""));
		}

		// Allows one more automatic biometric attempt the next time the screen comes to the
		// foreground.
		hasTriedBiometrics = false;
	}

	private void showBiometricOption(final boolean autoPrompt) {
		final boolean useFingerprint = UserPreferencesManager.getAccessor(this).getUseBiometrics();
		ImageView biometricImg = (ImageView) findViewById(R.id.fingerprint_img);
        if(biometricImg == null){
            return;
        }
		// Needs both the user's preference and device support. Otherwise the icon becomes
		// INVISIBLE, keeping its layout space, and loses its click handler.
		if (useFingerprint && Singletons.getBiometricsManager().supportsBiometrics()) {
			if (autoPrompt) {
				// Automatic prompts pass false so that their failures stay silent; a tap on the
				// icon passes true and shows a toast when it fails.
				promptBiometrics(false);
			}
			biometricImg.setVisibility(View.VISIBLE);
			biometricImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					promptBiometrics(true);
				}
			});
		}
		else {
			biometricImg.setVisibility(View.INVISIBLE);
			biometricImg.setOnClickListener(null);
		}
	}

	private void promptBiometrics(final boolean showErrors) {
		hasTriedBiometrics = true;
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.loginViewFlipper);
		// The last argument labels the prompt's alternative action after the panel being shown:
		// the password form gets the use-your-password text, and any other panel gets the sign-in
		// code text.
		Singletons.getBiometricsManager().promptBiometrics(LoginPasswordScreen.this, new BiometricsManager.BiometricCallback() {
			@Override
			public void onSuccess() {
				// Biometric success unlocks through logIn, syncing first, just as a correct
				// password does.
				logIn(true);
			}

			@Override
			public void onFailure() {
				if (showErrors) {
					Toast.makeText(LoginPasswordScreen.this, R.string.Biometrics_Failed, Toast.LENGTH_SHORT).show();
				}
			}
		}, flipper.getDisplayedChild() == indexPasswordFormContainer ? R.string.messages_use_your_password : R.string.messages_use_a_signin_code);
	}



	private void forgotPasswordClicked() {
		// Patients and the free secure messaging product line are offered a dialog that sends them
		// to the initial sync screen; all other users get the forgot-password web page, built from
		// the base URL plus a path resource.
		if (RoleUtils.isPatient(this) || PMDUtils.isFreeSecureMessagingProductLine(this)) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_forgot_password_disable_device_title)
				.setMessage(R.string.dialog_forgot_password_disable_device_text)
				.setPositiveButton(R.string.dialog_forgot_password_disable_device_positive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						goToInitialSyncScreenImmediately(null, false);
					}
				}).setCancelable(true)
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
		}
		else {
			WebUrlIntentHelper.startForUrl(LoginPasswordScreen.this, Connection.getBaseUrl(false) + getString(R.string.Url_ForgotPasswordWithoutDomain));
		}
	}



	/**
	 * Flow: on the UI thread the header text changes at once if there was a mismatch; on the
	 * database thread the password is checked and, on success after a mismatch, its hash is
	 * stored; the UI thread then logs in or shows the failure dialogs.
	 */
	private void loginClicked() {
		// hadPasswordMismatch means that the previous password they used to be able to login with on this device no longer works.
		if (hadPasswordMismatch) {
			TextView loginPasswordChangedHeader = (TextView) findViewById(R.id.login_warning_password_changed);
			if (loginPasswordChangedHeader != null) {
				loginPasswordChangedHeader.setText(R.string.warning_password_changed_testing);
			}
		}

		Threading.runDatabaseWork(() -> {
			boolean loggedIn = false;

			final EditText password = getPasswordField();
			// A missing or blank password counts as a failed login, with no check and no sync.
			if (password != null  && StringUtils.isNotBlank(password.getText().toString())) {
				String passwordString = password.getText().toString();
				long deviceId;
				String username;
				UserInfo userInfo = DatabaseHelper.get().getUserInfo().getUserInfo(LoginPasswordScreen.this);

				username = userInfo.getUsername();
				deviceId = userInfo.getDeviceId();
				// Validation returns a pair; only its first element, the success flag, is used
				// here.
				loggedIn = LoginUtils.validateUsernamePassword(userInfo, username, passwordString, deviceId, LoginPasswordScreen.this).first;

				if (!loggedIn) {
					// If the login fails locally then immediately sync in the background.
					SyncActions.syncNow(LoginPasswordScreen.this);
				}

				// After a mismatch, a password that passes validation is saved as the new stored
				// hash; if saving throws, the attempt is reported as a failure.
				if (loggedIn && hadPasswordMismatch) {
					try {
						LoginUtils.saveNewPasswordHash(username, passwordString, deviceId, LoginPasswordScreen.this);
					} catch (Exception e) {
						loggedIn = false;
						PMDUtils.logError(e, "Error trying to update the user's stored password with the correct one that they entered on the login screen");
					}
				}
			}

			// Copied to a final variable so it can be used from the Runnable.
			final boolean finalLoggedIn = loggedIn;

			Threading.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (finalLoggedIn) {
						logIn(true);
					} else {
						// Shows the mismatch warning and hides the fingerprint icon before the
						// failure dialog appears.
						if (hadPasswordMismatch) {
							showPasswordChanged();
						}

						// With a mismatch and no network the user gets the offline message, and
						// Retry clears and refocuses the field; in every other failure case the
						// generic dialog is shown and Retry only closes it.
						if (hadPasswordMismatch && !PMDUtils.isNetworkConnected(LoginPasswordScreen.this)) {
							new AlertDialog.Builder(LoginPasswordScreen.this)
									.setMessage(getString(R.string.dialog_login_attempt_failed_no_internet))
									.setCancelable(false)
									.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (password != null) {
												password.setText("");
												password.requestFocus();
											}
										}
									})
									.show();
						} else {

							new AlertDialog.Builder(LoginPasswordScreen.this)
									.setMessage(getString(R.string.dialog_login_attempt_failed))
									.setCancelable(false)
									.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Do nothing
										}
									})
									.show();
						}
					}
				}
			});
		});



	}

	/**
	 * Replaces any testing text that loginClicked set. The header is shown only while
	 * hadPasswordMismatch is true, the fingerprint icon only while it is false, and each of them
	 * is GONE otherwise.
	 */
	private void showPasswordChanged() {
		TextView loginPasswordChangedHeader = (TextView) findViewById(R.id.login_warning_password_changed);
		if (loginPasswordChangedHeader != null) {
			loginPasswordChangedHeader.setText(R.string.warning_password_changed);
			ViewUtils.setVisibleOrGone(loginPasswordChangedHeader, hadPasswordMismatch);
		}
		View fingerprintImg = findViewById(R.id.fingerprint_img);
		if (fingerprintImg != null) {
			ViewUtils.setVisibleOrGone(fingerprintImg, !hadPasswordMismatch);
		}
	}


	@Override
	public void onSyncSuccess() {
		super.onSyncSuccess();
		PMDUtils.logComment("Sync successful, so we know there was not a password mismatch.");
		// A successful sync shows that the stored credentials still match, so the mismatch is
		// cleared, both in memory and in the database.
		setPasswordMismatch(false);
	}

	// When the user gets a password mismatch as notified by onLogout(), we keep track of hadPasswordMismatch to make sure we only call setPasswordMismatch() if this actually
	// represents a change, to avoid unnecessary calls to PMDUtils.logComment()
	private void setPasswordMismatch(boolean passwordMismatch) {
		// Besides the log entry, each change is saved through setPasswordChanged and shown on
		// screen again right away.
		if (hadPasswordMismatch != passwordMismatch) {
			PMDUtils.logComment("Setting hadPasswordMismatch to " + passwordMismatch);
			hadPasswordMismatch = passwordMismatch;
			DatabaseHelper.get().getLoginInfo().setPasswordChanged(passwordMismatch, this);
			showPasswordChanged();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Later getIntent calls in onResume and onLoggedIn read the new extras; onCreate does not
		// run again, so the default panel and the mismatch extra of the new Intent are not
		// applied.
		setIntent(intent);
	}

	@Override
	public void onLogout(boolean passwordMismatch, boolean deviceIsUnauthorized) {
		// An unauthorized device leaves for the initial sync screen. A password mismatch only sets
		// the warning flag, and the user stays here to try the new password.
		if (deviceIsUnauthorized) {
			super.onLogout(passwordMismatch, true);
			goToInitialSyncScreenImmediately("Device unauthorized", false);
		}
		else {
			if (passwordMismatch && !hadPasswordMismatch) {
				PMDUtils.logComment("Password didn't match during sync! Showing warning.");
				setPasswordMismatch(true);
			}
		}
	}

	/**
	 * Can return null when the layout lacks the field, so each caller checks for it.
	 */
	private EditText getPasswordField(){
		return (EditText) findViewById(R.id.loginPasswordTextbox);
	}

	/**
	 * This screen makes no response to downloaded datatype changes.
	 */
	@Override
	public void handleDownloadedChangesToDatatype(List<Integer> datatypeIds, boolean wasSuccessful) {

	}

	/**
	 * Its four fields share their names with the boolean extras that
	 * LoginPasswordScreenIntentHelper reads and writes.
	 */
	private static class IntentHelperStub {
		boolean dontReturnToCensus;
		// Whether the previous login attempt with this device's known password failed, indicating that the user's password has changed.
		boolean passwordMismatch;
		boolean defaultToUseSigninCode;
		boolean defaultToUsePassword;

	}
}
