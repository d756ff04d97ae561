package com.fenrolio.android;

import android.content.Context;
import android.os.Bundle;

import com.fenrolio.android.common.WebUrlIntentHelper;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.databinding.InitialSyncConnectWithYourProviderBinding;

import java.util.List;

/**
 * Patient path of a new sign-up. Patients get an account through their provider's invitation,
 * which is tied to their phone number, so connecting goes back to signing in by phone number.
 */
public final class InitialSyncConnectWithYourProvider extends PMDActivity
{
	public static ActivityIntentHelper<ActivityIntentHelper> newIntent(final Context context)
	{
		return new ActivityIntentHelper<ActivityIntentHelper>(context, InitialSyncConnectWithYourProvider.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		InitialSyncConnectWithYourProviderBinding binding = InitialSyncConnectWithYourProviderBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		binding.activityInitialSyncConnectWithProviderLearnMore.setOnClickListener(view -> WebUrlIntentHelper.startForUrl(view.getContext(), R.string.Url_PatientFAQ));

		// The phone number screen is the start of the sign-up flow, so the screens above it are
		// cleared.
		binding.connectWithYourProvider.setOnClickListener(view -> {
			InitialSyncEnterPhoneNumberScreen.newIntent(InitialSyncConnectWithYourProvider.this)
					.asClearTop()
					.startActivity(InitialSyncConnectWithYourProvider.this);
			finish();
		});
	}

	@Override
	public final void handleDownloadedChangesToDatatype(final List<Integer> changes, final boolean wasSuccessful)
	{
	}

	@Override
	public void onLogout(boolean truncateTables, boolean keepSyncState)
	{
	}
}
