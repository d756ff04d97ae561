/*
 * Asks whether the person signing up is a provider or a patient and routes to the matching flow.
 * The phone number from the launching intent is kept and forwarded only on the provider path, to
 * InitialSyncNewProviderAccount; the patient path opens InitialSyncConnectWithYourProvider with no
 * phone number. This screen is not finished in either case, so pressing back returns here.
 */
package com.fenrolio.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.WebUrlIntentHelper;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.login.FooterNoteView;

import java.util.List;

public final class InitialSyncProviderOrPatient extends PMDActivity
{
	private String phoneNumber;

	public static ActivityIntentHelper<ActivityIntentHelper> newIntent(final Context context, final String phoneNumber)
	{
		return new PhoneNumberActivityIntentHelper<>(context, InitialSyncProviderOrPatient.class)
				.withPhoneNumber(phoneNumber);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.initial_sync_provider_or_patient);
		phoneNumber = new PhoneNumberActivityIntentHelper<>(getIntent())
				.getPhoneNumber();

		FooterNoteView footerNoteView = findViewById(R.id.activity_initialSyncProviderOrPatient_footerNote);
		footerNoteView.setLearnMoreClickListener(view -> WebUrlIntentHelper.startForUrl(view.getContext(), R.string.Url_PmdMessaging));
	}

	@Override
	public final void handleDownloadedChangesToDatatype(final List<Integer> changes, final boolean wasSuccessful)
	{
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * No dialog ids are defined for this screen, so any request is logged and returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		PMDUtils.logComment("Cannot create unknown dialog " + id);
		return null;
	}

	/**
	 * Clicks are routed by view id; any id other than the two choices is ignored.
	 */
	public final void onClick(View view)
	{
		int button = view.getId();
		switch (button)
		{
			case R.id.provider:
				InitialSyncNewProviderAccount.newIntent(
						InitialSyncProviderOrPatient.this,
						phoneNumber
				).startActivity(InitialSyncProviderOrPatient.this);

				break;
			case R.id.patient:
				InitialSyncConnectWithYourProvider.newIntent(
						InitialSyncProviderOrPatient.this
				).startActivity(InitialSyncProviderOrPatient.this);
				break;
		}

	}

	@Override
	public void onLogout(boolean truncateTables, boolean keepSyncState)
	{
	}
}
