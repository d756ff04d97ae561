package com.fenrolio.android;

import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AlertDialog;

import com.fenrolio.android.common.LoginUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.WebUrlIntentHelper;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.databinding.InitialSyncEnterPhoneNumberBinding;
import com.fenrolio.android.util.FileLogger;
import com.fenrolio.android.util.PhoneNumberFormatting;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * First screen of a fresh install. The user enters a phone number, and the accounts tied to it
 * decide where to go: one account gets a sign-in code and VerifyOtpScreen, several accounts go to
 * InitialSyncMultipleAccountsFoundScreen, and none to InitialSyncPhoneNotFoundScreen.
 */
public final class InitialSyncEnterPhoneNumberScreen extends PMDActivity
{
	private InitialSyncEnterPhoneNumberBinding binding;
	private CharSequence submitButtonText;
	/**
	 * True while a lookup or code request runs, so a second tap does not start another.
	 */
	private boolean isCheckingPhoneNumber;

	public static ActivityIntentHelper<ActivityIntentHelper> newIntent(final Context context)
	{
		return new ActivityIntentHelper<ActivityIntentHelper>(context, InitialSyncEnterPhoneNumberScreen.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		binding = InitialSyncEnterPhoneNumberBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		if (FileLogger.enabled())
		{
			binding.loginPmdLogo.setOnLongClickListener(view -> FileLogger.shareLogs(view.getContext()));
		}

		binding.activitySyncEnterPhoneNumberFooterNote.setLearnMoreClickListener(view -> WebUrlIntentHelper.startForUrl(view.getContext(), R.string.Url_PmdHomePage));

		submitButtonText = binding.buttonPhoneNumberSubmit.getText();
		binding.buttonPhoneNumberSubmit.setOnClickListener(view -> submitPhoneNumber());

		PhoneNumberFormatting.setFormatting(binding.phoneNumberTextbox);
		// hit 'Done' to submit the number
		PMDUtils.addEnterKeyHandling(binding.phoneNumberTextbox, EditorInfo.IME_ACTION_DONE, this::submitPhoneNumber);
		PMDUtils.setFocusToField(binding.phoneNumberTextbox, getApplicationContext());
	}

	@Override
	public final void handleDownloadedChangesToDatatype(final List<Integer> changes, final boolean wasSuccessful)
	{
	}

	@Override
	public void onLogout(boolean truncateTables, boolean keepSyncState)
	{
	}

	private void submitPhoneNumber()
	{
		if (isCheckingPhoneNumber)
		{
			return;
		}

		final String phoneNumber = getCleanPhoneNumber();
		if (StringUtils.isBlank(phoneNumber))
		{
			LoginUtils.showInvalidPhoneNumberDialog(() -> { }, this);
			return;
		}

		setCheckingPhoneNumber(true);

		// Coming from sign-in, any single account found may be used (no registration profile).
		LoginUtils.checkForAccountsWithPhoneNumberAndTriggerOtp(
				phoneNumber,
				// 400: the server could not use the number
				() -> LoginUtils.showInvalidPhoneNumberDialog(() -> setCheckingPhoneNumber(false), this),
				// 406
				this::showErrorDialog,
				// No account for this number
				() -> {
					setCheckingPhoneNumber(false);
					InitialSyncPhoneNotFoundScreen.newIntent(this, phoneNumber)
							.startActivity(this);
				},
				// Several accounts to choose from
				result -> {
					setCheckingPhoneNumber(false);
					InitialSyncMultipleAccountsFoundScreen.newIntent(this, phoneNumber)
							.withMultipleProfiles(result.profiles)
							.startActivity(this);
				},
				// Any other status
				this::showErrorDialog,
				// The code request for the single account failed; its dialog has been shown
				() -> setCheckingPhoneNumber(false),
				true,
				false,
				0,
				this);
	}

	/**
	 * Digits only. A leading 1 country code, which the input filter allows, is dropped.
	 */
	private String getCleanPhoneNumber()
	{
		String digits = PMDUtils.stripNonNumericChars(binding.phoneNumberTextbox.getText().toString());
		if (digits != null && digits.length() == 11 && digits.startsWith("1"))
		{
			digits = digits.substring(1);
		}
		return digits;
	}

	private void setCheckingPhoneNumber(boolean checking)
	{
		isCheckingPhoneNumber = checking;
		binding.buttonPhoneNumberSubmit.setEnabled(!checking);
		binding.buttonPhoneNumberSubmit.setText(checking ? getText(R.string.button_label_wait) : submitButtonText);
	}

	private void showErrorDialog()
	{
		new AlertDialog.Builder(this)
				.setTitle(R.string.Error_UhOh)
				.setMessage(R.string.Error_SomethingWentWrong)
				.setCancelable(true)
				.setPositiveButton(R.string.messages_invite_try_again, null)
				.setOnDismissListener(dialog -> setCheckingPhoneNumber(false))
				.show();
	}
}
