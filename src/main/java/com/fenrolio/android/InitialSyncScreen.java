/*
 * Runs the first sign-in and initial data download. The user enters credentials, or they arrive in
 * the launch intent, and a sync request is queued to a background service while the screen swaps
 * from the login layout to a progress layout. Progress broadcasts flow into the receiver, which
 * shows the progress layout once, advances the register and download phases and shows eligibility
 * warnings; sync errors and completion arrive through overridden activity callbacks. On failure
 * the login layout is rebuilt from remembered values and the last error; on success login is
 * marked done and, after four seconds, the main screen opens as a new task. Layouts are swapped
 * with setContentView, so views are looked up on each use and may be null.
 */
package com.fenrolio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.fenrolio.android.common.PMDSyncUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.WebUrlIntentHelper;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.login.TelehealthOnboardingActivity;
import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.sync.AutoSyncService;
import com.fenrolio.android.sync.Connection;
import com.fenrolio.android.sync.InitialSyncFetchIntentService;
import com.fenrolio.android.sync.SyncFetchIntentService;
import com.fenrolio.android.sync.SyncRequest;
import com.fenrolio.android.sync.broadcasts.SyncBroadcastUtils;
import com.fenrolio.android.sync.broadcasts.SyncErrorBroadcastIntentHelper;
import com.fenrolio.android.sync.broadcasts.SyncProgressBroadcastIntentHelper;
import com.fenrolio.android.ui.PMDAlertDialog;
import com.fenrolio.android.ui.utils.PMDUiUtils;
import com.fenrolio.android.util.FileLogger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

public final class InitialSyncScreen extends PMDActivity {
	private static final String LOG_TAG = "InitialSyncScreen";

	/**
	 * Ids passed to showDialog and removeDialog and matched in onCreateDialog; each must be
	 * distinct.
	 */
	private static final int DIALOG_ID_MISSING_USERNAME_PASSWORD = 2;
	private static final int DIALOG_DEVICE_ID_OVERRIDE = 1;
	private static final int DIALOG_ELIGIBILITY_WARNING = 3;
	private static final int DIALOG_PLEASE_FINISH_SYNC = 4;
	/**
	 * Guards the tracking of whether an initial sync is currently in progress on this screen.
	 */
	private static final Object initialSyncInProgressMutex = new Object();
	/**
	 * Set when a progress broadcast first shows the progress layout, cleared when syncStopped
	 * restores the login layout; while true, back shows a please-finish dialog instead of leaving.
	 */
	private boolean isInitialSyncInProgress;

	/**
	 * Last credentials entered or passed in, kept so syncStopped can refill the login layout after
	 * it is recreated.
	 */
	private String username = "";
	private String password = "";
	private boolean isOtpTriggeredSync;
	/**
	 * When non-blank, a name label replaces the username field in the login layout.
	 */
	private String name = "";

	/**
	 * Holds the first non-blank eligibility warning from a broadcast and is the message of
	 * DIALOG_ELIGIBILITY_WARNING; once set, later warnings are not shown.
	 */
	private String eligibilityWarning;
	/**
	 * Makes onRegisterPhaseComplete do its layout work only once.
	 */
	private boolean isRegisterPhaseComplete;
	/**
	 * Guards goToCensusActivity so the main screen is started at most once.
	 */
	private boolean hasRedirectedToCensus;

	/**
	 * For each progress broadcast the progress layout is forced, the downloaded record count
	 * updated, and the header text chosen by phase: before the register checkmark is visible it
	 * shows the register connecting text; after it, phase 1 shows the sync connecting text and
	 * phase 2 shows saving and clears any error. While hasError is set, connecting texts are not
	 * written, so the error stays in the header.
	 */
	private final BroadcastReceiver initialSyncProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!SyncBroadcastUtils.isSyncProgressIntent(intent)) {
				PMDUtils.logComment("InitialSyncScreen initialSyncProgressReceiver received unknown action " + intent.getAction());
				return;
			}

			SyncProgressBroadcastIntentHelper progressBroadcastHelper = SyncBroadcastUtils.parseSyncProgressBroadcast(intent);
			boolean hasDeviceId = progressBroadcastHelper.getHasDeviceId();
			// Runs before the view lookups below so the progress layout, with its header and
			// counter, is in place when they are found.
			notifyInitialSyncInProgress(hasDeviceId);

			TextView progressIndicator = getProgressIndicator();
			TextView progressHeader = getSyncProgressHeader();

			if (progressHeader == null || progressIndicator == null) {
				return;
			}

			progressIndicator.setText(String.valueOf(progressBroadcastHelper.getTotalRecordsDownloaded()));

			String eligibilityWarningMsg = progressBroadcastHelper.getEligibilityWarnings();
			// Only the first warning is shown; removeDialog first discards any cached dialog so
			// onCreateDialog builds it again with the new text.
			if (!StringUtils.isBlank(eligibilityWarningMsg) && eligibilityWarning == null) {
				InitialSyncScreen.this.eligibilityWarning = eligibilityWarningMsg;
				removeDialog(DIALOG_ELIGIBILITY_WARNING);
				showDialog(DIALOG_ELIGIBILITY_WARNING);
			}

			int newPhase = progressBroadcastHelper.getNewPhase();

			// The checkmark becomes visible in onRegisterPhaseComplete, reached once a broadcast
			// reports a device id, so its visibility tells which phase the sync is in.
			if (getRegisteredCheckbox().getVisibility() != View.VISIBLE) {
				if (hasError) {
					return;
				}
				progressHeader.setText(R.string.register_progress_header_connecting);
			}
			else { // Registration complete already
				// Phases other than 1 and 2 leave the header unchanged.
				if (newPhase == 1) {
					if (hasError) {
						return;
					}
					progressHeader.setText(R.string.initial_sync_progress_header_connecting);
				}
				else if (newPhase == 2) {
					progressHeader.setText(R.string.initial_sync_progress_header_saving);
					handleNoError();
				}
			}

		}
	};

	/**
	 * The returned helper carries the extras that onCreate reads.
	 */
	public static InitialSyncScreenIntentHelper newIntent(Context context) {
		return new InitialSyncScreenIntentHelper(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// any time the sync fetch intent services sends out the progress broadcast,
		// we want to listen in and update our UI accordingly
		PMDUtils.registerReceiver(getApplicationContext(), initialSyncProgressReceiver, SyncBroadcastUtils.getSyncProgressFilter());

		setContentView(R.layout.initial_sync_login);

		if (Connection.isTestEnvironment()) {
			Button startInitialSync = getSyncStartButton();

			if (startInitialSync != null) {
				startInitialSync.setText(R.string.start_initial_sync_test);
			}

		}

		// Long-pressing the logo shares logs only when file logging is on.
		if (FileLogger.enabled()) {
			View loginPmdLogo = findViewById(R.id.loginPmdLogo);
			loginPmdLogo.setOnLongClickListener(view -> FileLogger.shareLogs(view.getContext()));
		}

		EditText usernameField = getUsernameField();
		EditText passwordField = getPasswordField();
		TextView nameField = getNameField();
		// Reads the launch extras; when the intent carries both a username and a password, sync
		// starts at once without user input.
		InitialSyncScreenIntentHelper helper = new InitialSyncScreenIntentHelper(getIntent());

		boolean allowDeviceOverride = helper.getAllowDeviceOverride();
		View otpModeOptions = findViewById(R.id.orCodeContainer);
		// The sign-in-code option is shown only in password-only mode.
		otpModeOptions.setVisibility(helper.getPasswordOnly() ? View.VISIBLE : View.GONE);
		isOtpTriggeredSync = helper.getIsOtpTriggeredSync();

		if (usernameField != null) {
			usernameField.setText(username);

			if (getIntent() != null) {
				String usernameToUse = helper.getUsername();
				String passwordToUse = helper.getPassword();
				String nameToUse = helper.getName();
				boolean isPasswordOnly = helper.getPasswordOnly();
				// A non-blank name hides the username field behind a name label; the username
				// extra still fills the hidden field so startInitialSync can read it.
				if (!StringUtils.isBlank(nameToUse)) {
					name = nameToUse;
					nameField.setText(nameToUse);
					nameField.setVisibility(View.VISIBLE);
					usernameField.setVisibility(View.GONE);

				}
				if (!StringUtils.isBlank(usernameToUse)) {
					username = usernameToUse;
					usernameField.setText(usernameToUse);

					if (passwordField != null) {
						// With no password passed in, focus moves to the password field for entry.
						if (StringUtils.isBlank(passwordToUse)) {
							PMDUtils.setFocusToField(passwordField, getApplicationContext());
						}
						else {
							password = passwordToUse;
							passwordField.setText(passwordToUse);
							startInitialSync(allowDeviceOverride, isOtpTriggeredSync);
						}

					}
				}
			}
		}

		if (passwordField != null) {

			passwordField.setText(password);
			// hit 'Done' to submit data entry
			PMDUtils.addEnterKeyHandling(passwordField, EditorInfo.IME_ACTION_DONE, () -> startInitialSync(allowDeviceOverride, isOtpTriggeredSync));
		}
		// always do this, so that this screen picks up on the current download progress
		PMDSyncUtils.broadcastProgress(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Context context = getApplicationContext();
		// Pairs with the registration in onCreate, using the same application context.
		context.unregisterReceiver(initialSyncProgressReceiver);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch (id) {
			case DIALOG_ID_MISSING_USERNAME_PASSWORD:
				// The message depends on whether the username field is visible, so a name-only
				// login only asks for the password.
				boolean isUsernameAndPassword = getUsernameField().getVisibility() == View.VISIBLE;
				String missingUsernamePassword = getString(isUsernameAndPassword ? R.string.missing_username_password : R.string.missing_password);
				builder = new AlertDialog.Builder(this);
				builder.setMessage(missingUsernamePassword).setCancelable(true)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				dialog = builder.create();
				break;
			case DIALOG_DEVICE_ID_OVERRIDE:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.dialog_device_override)).setCancelable(true)
						.setPositiveButton(getString(R.string.initial_sync_replace_my_other_smartphone),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Retries the sync with device override allowed, keeping
										// the current OTP mode.
										startInitialSync(true, isOtpTriggeredSync);
									}
								})
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				dialog = builder.create();
				break;
			case DIALOG_ELIGIBILITY_WARNING:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(eligibilityWarning).setCancelable(true)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				dialog = builder.create();
				break;
			case DIALOG_PLEASE_FINISH_SYNC:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.please_finish_sync)).setCancelable(true)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				dialog = builder.create();
				break;
			default:
				PMDUtils.logComment("Cannot create unknown dialog " + id);
				break;
		}

		return dialog;
	}

	/**
	 * Dispatches button clicks by view id; other ids are ignored.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.forgotPassword:
				WebUrlIntentHelper.startForUrl(this,
						Connection.getBaseUrl(false) + getString(R.string.Url_ForgotPasswordWithoutDomain));
				break;
			case R.id.buttonStartInitialSync:
				// A manual start never allows device override; override comes only from the
				// device-id dialog or the launch intent.
				startInitialSync(false, isOtpTriggeredSync);
				break;
			case R.id.buttonUseSignInCode:
				InitialSyncScreenIntentHelper helper = new InitialSyncScreenIntentHelper(getIntent());
				// With a known phone number the code is verified directly, otherwise the user
				// first enters a number; either way this screen finishes.
				if(StringUtils.isNotBlank(helper.getPhoneNumber())){
					VerifyOtpScreen.newIntent(this, helper.getProfileId(), helper.getUsername(), helper.getName(),
							helper.getPhoneNumber(), true, false, false, false).startActivity(this);
				}else {
					InitialSyncEnterPhoneNumberScreen.newIntent(getScreen()).startActivity(getScreen());
				}

				finish();
				break;
			case R.id.buttonStopInitialSync:
				stopInitialSyncClicked();
				break;
			default:
				break;
		}
	}

	/**
	 * On OK the fetch service is stopped and the login layout restored as a failed run; cancel
	 * leaves the sync running.
	 */
	private void stopInitialSyncClicked() {
		new PMDAlertDialog.Builder(this)
				.setMessage(getResources().getString(R.string.stop_initial_sync_confirm_description))
				.setPositiveButton(R.string.Action_OK, (dialog, which) -> {
					SyncFetchIntentService.stop(getApplicationContext());
					syncStopped(false);
				})
				.setNegativeButton(R.string.Action_Cancel, null)
				.show();
	}

	/**
	 * Called for every progress broadcast; the mutex makes the check and set of
	 * isInitialSyncInProgress one step, so the progress layout is set only on the first call.
	 * onRegisterPhaseComplete runs whenever a device id is reported and does its own once-only
	 * check.
	 */
	private void notifyInitialSyncInProgress(boolean hasDeviceId) {
		synchronized (initialSyncInProgressMutex) {
			if (isInitialSyncInProgress) {
				// already 'in progress', our job is done.
			}
			else {
				setContentView(R.layout.initial_sync_progress);
				// Repeated after each setContentView here so the new layout gets window insets
				// applied.
				ViewCompat.requestApplyInsets(findViewById(android.R.id.content));
				isInitialSyncInProgress = true;
			}
			if (hasDeviceId) { // regardless of isRegisterPhaseComplete
				onRegisterPhaseComplete();
			}
		}
	}
	/**
	 * Kept across layout swaps so syncStopped can show it again in the rebuilt login layout.
	 */
	protected String lastErrorMessage;

	/**
	 * Credentials are read from the current fields; blank input shows the missing-credentials
	 * dialog and queues nothing. Otherwise the progress layout is shown and an initial sync
	 * request queued.
	 */
	private void startInitialSync(boolean allowDeviceOverride, boolean isOtpTriggeredSync) {
		EditText usernameField = getUsernameField();
		username = usernameField.getText().toString();
		password = getPasswordField().getText().toString();

		if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
			showDialog(DIALOG_ID_MISSING_USERNAME_PASSWORD);
			return;
		}

		PMDUiUtils.dismissKeyboard(this, usernameField);
		Button startInitialSync = getSyncStartButton();
		if (startInitialSync != null) {
			startInitialSync.setEnabled(false);
		}
		// isInitialSyncInProgress is not set here; that happens when the first progress broadcast
		// arrives.
		setContentView(R.layout.initial_sync_progress);
		ViewCompat.requestApplyInsets(findViewById(android.R.id.content));

		SyncRequest syncRequest = SyncRequest.newInitialSync(username, password, isOtpTriggeredSync)
				.withAllowDeviceOverride(allowDeviceOverride);

		InitialSyncFetchIntentService.enqueueSync(getApplicationContext(), syncRequest);
	}

	@Override
	public void onLogout(boolean full, boolean warnAboutSyncInProgress) {
		// nothing to do here
	}

	@Override
	public void handleDownloadedChangesToDatatype(List<Integer> datatypes, boolean wasSuccessful) {
		// Any completion callback ends this screen's sync: success moves on to the completion
		// display, failure back to login.
		syncStopped(wasSuccessful);
	}

	/**
	 * When wasSuccessful is true, login is marked as no longer needed off the main thread, and
	 * the completion display follows afterwards. Otherwise the login layout is rebuilt from the
	 * remembered name, username, password and last error, the start button is relabelled as retry,
	 * and back presses are allowed again.
	 */
	private void syncStopped(boolean wasSuccessful) {
		if (wasSuccessful) {
			// The login flag is written in doInBackground, off the main thread; onPostExecute
			// returns to the main thread for the view changes.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					DatabaseHelper.get().getLoginInfo().setNeedsToLogin(false, getApplicationContext(), false, false);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					onDownloadingPhaseComplete();
				}

			}.execute();
		}
		else {
			// setContentView discards the old views, so every field is refilled from the saved
			// strings.
			setContentView(R.layout.initial_sync_login);
			ViewCompat.requestApplyInsets(findViewById(android.R.id.content));
			getNameField().setText(name);
			getUsernameField().setText(username);
			getPasswordField().setText(password);
			if (!StringUtils.isBlank(name)) {
				getNameField().setVisibility(View.VISIBLE);
				getUsernameField().setVisibility(View.GONE);
			}else {
				getNameField().setVisibility(View.GONE);
				getUsernameField().setVisibility(View.VISIBLE);
			}
			// Also resets hasError from the restored message.
			setErrorMessage(lastErrorMessage);

			Button startInitialSync = getSyncStartButton();
			if (startInitialSync != null) {
				startInitialSync.setText(R.string.retry);
			}
			isInitialSyncInProgress = false;
		}
	}

	/**
	 * Synchronized with hasRedirectedToCensus so repeated calls start MainActivity at most once;
	 * the new task clears the back stack and this screen finishes.
	 */
	private void goToCensusActivity() {
		synchronized (this) {
			if (!hasRedirectedToCensus) {
				UserPreferencesManager.setJustFinishedInitialSyncForScanContacts(getApplicationContext());
				TelehealthOnboardingActivity.flagNewSyncOccurring(getApplicationContext());
				MainActivity.newIntent(this).asNewTask().asClearTask().startActivity(this);
				finish();

				hasRedirectedToCensus = true;
			}
		}
	}

	@Override
	public void handleSyncError(Context context, SyncErrorBroadcastIntentHelper progress) {
		// Errors from syncs that are not initial syncs are ignored.
		if (!progress.getIsInitialSync()) {
			return;
		}
		setErrorMessage(progress.getErrorMessage());

		Button stopInitialSync = getSyncStopButton();
		if (stopInitialSync != null && stopInitialSync.getVisibility() != View.VISIBLE) {
			stopInitialSync.setVisibility(View.VISIBLE);
		}

		// A retrying error keeps the progress layout and the sync running; the stop button shown
		// above lets the user end it.
		if (progress.getWillRetry()) {
			// leave the screen as it is, only show the retrying label
			TextView syncRetryingLabel = getSyncRetryingLabel();
			if (syncRetryingLabel != null) {
				syncRetryingLabel.setVisibility(View.VISIBLE);
			}
			return;
		}

		// A final error returns to the login layout; the device-id dialog is shown on top only for
		// that cause.
		syncStopped(false);


		if (progress.getIsBecauseOfDeviceIdMismatch()) {
			showDialog(DIALOG_DEVICE_ID_OVERRIDE);
		}
	}

	/**
	 * True while a non-blank error is shown; the progress receiver then stops writing connecting
	 * text over it.
	 */
	private boolean hasError;

	/**
	 * The header shows the error or, when blank or null, the connecting text for the current
	 * phase; the fatal error display gets the message or its not-null form.
	 */
	private void setErrorMessage(String errorMessage) {
		lastErrorMessage = errorMessage;
		hasError = !StringUtils.isBlank(errorMessage);

		TextView progressHeader = getSyncProgressHeader();
		if (progressHeader != null) {
			int connectingFormat = getRegisteredCheckbox().getVisibility() != View.VISIBLE ?
					R.string.register_progress_header_connecting :
					R.string.initial_sync_progress_header_connecting;
			String connecting = getString(connectingFormat);
			progressHeader.setText(hasError ? errorMessage : connecting);
		}

		TextView syncErrorDisplay = getSyncFatalErrorDisplay();
		if (syncErrorDisplay != null) {
			syncErrorDisplay.setText(PMDUtils.notNull(errorMessage));
		}
	}

	/**
	 * Does nothing unless an error was recorded; otherwise clears it and hides the stop button and
	 * retrying label that handleSyncError showed.
	 */
	private void handleNoError() {
		if (StringUtils.isBlank(lastErrorMessage)) {
			return;
		}
		setErrorMessage(null);
		Button stopInitialSync = getSyncStopButton();
		if (stopInitialSync != null) {
			stopInitialSync.setVisibility(View.GONE);
		}
		TextView syncRetryingLabel = getSyncRetryingLabel();
		if (syncRetryingLabel != null) {
			syncRetryingLabel.setVisibility(View.GONE);
		}
	}


	/**
	 * Each getter looks the view up in the current layout and returns null when that layout has no
	 * view with the id.
	 */
	private EditText getUsernameField() {
		return (EditText) findViewById(R.id.usernameTextbox);
	}

	private EditText getPasswordField() {
		return (EditText) findViewById(R.id.passwordTextbox);
	}

	private TextView getNameField() {
		return (TextView) findViewById(R.id.nameTextbox);
	}

	private TextView getSyncFatalErrorDisplay() {
		return (TextView) findViewById(R.id.initial_sync_fatal_error);
	}

	private Button getSyncStartButton() {
		return (Button) findViewById(R.id.buttonStartInitialSync);
	}

	private ImageView getRegisteredCheckbox() {
		return (ImageView) findViewById(R.id.progress_group_register_checkmark);
	}

	private TextView getSyncProgressHeader() {
		return (TextView) findViewById(R.id.initial_sync_progress_header);
	}

	private TextView getSyncRetryingLabel() {
		return (TextView) findViewById(R.id.initial_sync_error_retrying);
	}

	private TextView getProgressIndicator() {
		return (TextView) findViewById(R.id.initial_sync_progress_count);
	}

	private Button getSyncStopButton() {
		return (Button) findViewById(R.id.buttonStopInitialSync);
	}

	/**
	 * Regardless of when this method is called, we only really do work the first time, assuming that the first time is = 'register' phase strictly
	 * speaking
	 */
	private void onRegisterPhaseComplete() {
		if (isRegisterPhaseComplete) {
			return;
		}
		handleNoError(); // clear any error left over from the registration phase

		View checkMark = findViewById(R.id.progress_group_register_checkmark);
		ViewGroup downloadRoot = (ViewGroup) findViewById(R.id.progress_group_download);
		View connectingNotifier = findViewById(R.id.sync_connecting_notifier_area);
		// If any of the three views is missing, only the flag is set, so the move is not tried
		// again.
		if (checkMark != null && downloadRoot != null && connectingNotifier != null) {
			checkMark.setVisibility(View.VISIBLE);
			downloadRoot.setVisibility(View.VISIBLE);

			// move the connecting notifier to a new parent to make it look better
			ViewGroup connectingNotifierParent = (ViewGroup) connectingNotifier.getParent();
			if (connectingNotifierParent != null) {
				connectingNotifierParent.removeView(connectingNotifier);
				// The notifier is removed from its old parent first, since addView rejects a view
				// that already has a parent.
				downloadRoot.addView(connectingNotifier);
			}
		}
		isRegisterPhaseComplete = true;
	}

	/**
	 * Shows the download checkmark and the closing group, then after 4000 ms queues an auto-sync
	 * status run and opens the main screen.
	 */
	private void onDownloadingPhaseComplete() {
		handleNoError(); // remove error display if there were any issues on sync complete

		View downloadCheckMark = findViewById(R.id.progress_group_download_checkmark);
		ViewGroup enjoyRoot = (ViewGroup) findViewById(R.id.progress_group_enjoy);

		View connectingNotifier = findViewById(R.id.sync_connecting_notifier_area);
		View syncProgressCount = findViewById(R.id.initial_sync_progress_count_section);


		if (downloadCheckMark != null && enjoyRoot != null && connectingNotifier != null && syncProgressCount != null) {
			connectingNotifier.setVisibility(View.GONE);
			syncProgressCount.setVisibility(View.GONE);
			downloadCheckMark.setVisibility(View.VISIBLE);
			enjoyRoot.setVisibility(View.VISIBLE);
		}
		Timer myTimer = new Timer();
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				AutoSyncService.enqueueForStatus(getApplicationContext(), 1);
				goToCensusActivity();
				// The timer runs its task once and is then cancelled so its thread ends.
				myTimer.cancel();
			}
		}, 4000);


	}

	@Override
	public void onBackPressed() {
		if (!isInitialSyncInProgress) {
			super.onBackPressed();
		}else{
			showDialog(DIALOG_PLEASE_FINISH_SYNC);
		}

	}

	/**
	 * Mirrors the extras that InitialSyncScreenIntentHelper reads and writes.
	 */
	private static class IntentHelperStub {

		long profileId;
		String username;
		String password;
		String name;
		String phoneNumber;
		boolean passwordOnly, allowDeviceOverride, isOtpTriggeredSync;
	}

}
