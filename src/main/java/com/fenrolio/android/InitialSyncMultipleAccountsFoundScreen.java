/*
 * Shows a picker listing the account profiles tied to one phone number. When the user taps one, it
 * requests a one-time code for that profile and moves on to code verification. The phone number
 * and a map of profiles keyed by profile id arrive as intent extras through the nested
 * IntentHelper. onCreate reads them once, fills the prompt and inflates one row per profile. Each
 * row's click looks the profile up again by id in the same map. The selectDisabled flag blocks
 * further taps while a pending-invite profile's code request runs, and whichever OTP callback
 * fires clears it.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenrolio.android.common.LoginUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.util.CollectionUtils;
import com.fenrolio.android.util.PhoneNumberFormatting;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public final class InitialSyncMultipleAccountsFoundScreen extends PMDActivity
{
	/**
	 * Profiles keyed by profile id, read from the intent in onCreate; rows are built from its
	 * values and taps look profiles up by key.
	 */
	private Map<Long, PhoneNumberAccountToSelect> profiles;
	/**
	 * Set only when a pending-invite profile is chosen; while true, further row taps return early
	 * until an OTP callback clears it.
	 */
	private boolean selectDisabled = false;
	private String phoneNumber;

	/**
	 * Only the phone number is put on the intent here; the profile map must be attached with
	 * withMultipleProfiles before starting, or onCreate finds no accounts and finishes.
	 */
	public static IntentHelper newIntent(final Context context, final String phoneNumber)
	{
		return new IntentHelper(context)
				.withPhoneNumber(phoneNumber);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.initial_sync_multi_acct_screen);

		IntentHelper intentHelper = new IntentHelper(getIntent());

		phoneNumber = intentHelper.getPhoneNumber();
		profiles = intentHelper.getMultipleProfiles();
		// A missing or empty map ends the screen at once; the else branch is skipped, so no rows
		// are built.
		if (CollectionUtils.isNullOrEmpty(profiles))
		{
			PMDUtils.logErrorOnProdButCrashDebug(new NullPointerException(), "Got to multiple accounts screen with no accounts");
			finish();
		}
		else
		{
			// A single profile is logged as a logic error but is still rendered as a one-row list.
			if (profiles.size() == 1)
			{
				// We shouldn't be getting to the multiple accounts screen if there's only one profile...
				PMDUtils.logErrorOnProdButCrashDebug(new IllegalStateException("Application logic led us to only show 1 account on multi accounts for phone number screen"));
			}

			TextView prompt = getAccountsFoundField();
			if (prompt != null)
			{
				// For example, three profiles and a number give "We found 3 accounts associated
				// with " followed by the formatted number and a colon; with no number the text
				// ends in "this number:".
				String text = "We found " + profiles.size() + " accounts associated with ";
				if (!TextUtils.isEmpty(phoneNumber))
				{
					text += PhoneNumberFormatting.format(phoneNumber) + ":";
				}
				else
				{
					text += "this number:";
				}
				prompt.setText(text);
			}

			int iter = 0;
			for (final PhoneNumberAccountToSelect profile : profiles.values())
			{
				// Rows are inflated against the list container so they get its layout params, but
				// attachToRoot is false, so each row is added explicitly further down.
				View line = LayoutInflater.from(this).inflate(R.layout.account_list_item, (ViewGroup) findViewById(R.id.accounts_for_phone_number_list), false);
				TextView name = line.findViewById(R.id.account_profile_name);
				name.setText(profile.fullName);

				TextView company = line.findViewById(R.id.account_profile_company);
				// Patient profiles hide the company line; every other role shows either the
				// free-messaging label or the company name.
				if (profile.roleName.equalsIgnoreCase("patient"))
				{
					company.setVisibility(View.GONE);
				}
				else
				{
					if (profile.isFreeUser)
					{
						company.setText(R.string.free_messaging_account);
					}
					else
					{
						company.setText(profile.companyName);
					}

				}

				TextView role = line.findViewById(R.id.account_profile_role);
				role.setText(profile.roleName.toUpperCase());
				// Role matching ignores case, so "Staff" and "STAFF" get the same badge; an
				// unlisted role is reported and falls back to the grey provider background.
				if (profile.roleName.equalsIgnoreCase("provider"))
					role.setBackgroundResource(R.drawable.light_grey_background_rounded);
				else if (profile.roleName.equalsIgnoreCase("staff"))
					role.setBackgroundResource(R.drawable.tan_orange_background_rounded);
				else if (profile.roleName.equalsIgnoreCase("biller"))
					role.setBackgroundResource(R.drawable.light_blue_background_rounded);
				else if (profile.roleName.equalsIgnoreCase("supervisor"))
					role.setBackgroundResource(R.drawable.light_purple_background_rounded);
				else if (profile.roleName.equalsIgnoreCase("patient"))
					role.setBackgroundResource(R.drawable.patient_background_rounded);
				else if (profile.roleName.equalsIgnoreCase("messaging"))
					role.setBackgroundResource(R.drawable.light_green_background_rounded);
				else
				{
					PMDUtils.logErrorOnProdButCrashDebug(new NullPointerException(), "Role not found in application code: " + profile.roleName);
					role.setBackgroundResource(R.drawable.light_grey_background_rounded);
				}

				// The listener captures only the id; goToLoginToAccountScreen re-reads the profile
				// from the map.
				line.setOnClickListener(clickedView -> goToLoginToAccountScreen(profile.profileId));

				// hide the divider on the last item
				if (iter == (profiles.size() - 1))
				{
					line.findViewById(R.id.account_divider).setVisibility(View.GONE);
				}

				ViewGroup parent = findViewById(R.id.accounts_for_phone_number_list);
				parent.addView(line);
				iter++;
			}

		}
	}

	@Override
	public void handleDownloadedChangesToDatatype(List<Integer> changed, boolean wasSuccessful)
	{
	}

	@Override
	public void onLogout(boolean truncateTables, boolean keepSyncState)
	{
	}

	private TextView getAccountsFoundField()
	{
		return findViewById(R.id.multi_acct_found_prompt);
	}

	public void onBackButtonClick(View view)
	{
		finish();
	}

	/**
	 * Starts OTP delivery for the chosen profile; on success it opens VerifyOtpScreen with the
	 * profile's id, username, full name and this screen's phone number, then finishes this screen.
	 */
	private void goToLoginToAccountScreen(long profileId)
	{
		if (selectDisabled)
		{
			return;
		}

		PhoneNumberAccountToSelect selected = profiles.get(profileId);
		if (selected == null)
		{
			showVerificationErrorDialog();
			return;
		}

		// Only pending-invite selections lock the list; other selections can be tapped again while
		// their request is running.
		if (selected.isPendingInvite)
		{
			selectDisabled = true;
		}

		LoginUtils.triggerOtpCode(selected.profileId, () -> {
			// On success
			VerifyOtpScreen.newIntent(
							this, selected.profileId, selected.userName, selected.fullName, phoneNumber, true, false, false, false)
					.startActivity(InitialSyncMultipleAccountsFoundScreen.this);
			InitialSyncMultipleAccountsFoundScreen.this.finish();
			selectDisabled = false;
		}, error -> {
			// On failure
			showVerificationErrorDialog();
			selectDisabled = false;
		}, () -> {
			// On rate limited
			LoginUtils.showOtpRateLimitedDialog(this, () -> {
				selectDisabled = false;
			});
		});
	}

	private void showVerificationErrorDialog()
	{
		new AlertDialog.Builder(this)
				.setTitle(R.string.Error_UhOh)
				.setMessage(R.string.Error_VerificationCode)
				.setPositiveButton(R.string.messages_invite_try_again, null)
				.setCancelable(true)
				.show();
	}

	/**
	 * Wraps the intent for this screen: the Context constructor builds a launching intent, and the
	 * Intent constructor reads extras from a received one.
	 */
	public static class IntentHelper extends com.fenrolio.android.common.intenthelpers.IntentHelper
	{
		private IntentHelper(Context context)
		{
			super(context, InitialSyncMultipleAccountsFoundScreen.class);
		}

		IntentHelper(Intent intent)
		{
			super(intent);
		}

		@Override
		protected void startActivity(Context context)
		{
			super.startActivity(context);
		}

		public IntentHelper withPhoneNumber(final String phoneNumber)
		{
			getIntent().putExtra(Extras.PHONE_NUMBER, phoneNumber);
			return this;
		}

		public String getPhoneNumber()
		{
			return getIntent().getStringExtra(Extras.PHONE_NUMBER);
		}

		public IntentHelper withMultipleProfiles(final Map<Long, PhoneNumberAccountToSelect> profiles)
		{
			// The map is stored as a Serializable extra, so the map and its
			// PhoneNumberAccountToSelect values must be serializable; getMultipleProfiles casts it
			// back unchecked.
			getIntent().putExtra(Extras.MULTIPLE_PROFILES, (Serializable) profiles);
			return this;
		}

		public Map<Long, PhoneNumberAccountToSelect> getMultipleProfiles()
		{
			return (Map<Long, PhoneNumberAccountToSelect>) getIntent().getSerializableExtra(Extras.MULTIPLE_PROFILES);
		}

		/**
		 * Extra keys shared by the writer and reader methods above.
		 */
		static class Extras
		{
			public static String PHONE_NUMBER = "phoneNumber";
			public static String MULTIPLE_PROFILES = "multipleProfiles";
		}
	}
}
