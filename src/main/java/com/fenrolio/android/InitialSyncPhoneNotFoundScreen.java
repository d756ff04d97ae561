/*
 * Tells the user that no account matched the entered phone number and shows that number formatted.
 * It offers three ways on: sign in by username, go back to enter another number, or start creating
 * a free account with the same number. The number comes in as an intent extra through the nested
 * IntentHelper and is passed to InitialSyncProviderOrPatient when that route is chosen.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fenrolio.android.util.PhoneNumberFormatting;

import java.util.List;

public final class InitialSyncPhoneNotFoundScreen extends PMDActivity
{
	private String phoneNumber;

	public static IntentHelper newIntent(final Context context, final String phone)
	{
		return new IntentHelper(context)
				.withPhoneNumber(phone);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.initial_sync_no_phone_screen);

		IntentHelper intentHelper = new IntentHelper(getIntent());

		phoneNumber = intentHelper.getPhoneNumber();
		// Without a number, the field keeps whatever text the layout gives it.
		if (!TextUtils.isEmpty(phoneNumber))
		{
			TextView phoneNumberField = getPhoneNumberField();
			if (phoneNumberField != null)
			{
				phoneNumberField.setText(PhoneNumberFormatting.format(phoneNumber));
			}
		}

	}

	@Override
	public final void handleDownloadedChangesToDatatype(final List<Integer> changes, final boolean wasSuccessful)
	{
	}

	@Override
	public void onLogout(boolean truncateTables, boolean keepSyncState)
	{
	}

	public final void onClick(View view)
	{
		int button = view.getId();
		// Username sign-in replaces this screen, and trying another number just finishes it to
		// return to the previous screen. Creating an account leaves this screen on the back stack.
		switch (button)
		{
			case R.id.button_i_know_username:
				InitialSyncScreen.newIntent(this).startActivity(InitialSyncPhoneNotFoundScreen.this);
				finish();
				break;
			case R.id.button_try_another_number:
				finish();
				break;
			case R.id.button_create_free_account:
				InitialSyncProviderOrPatient.newIntent(
						InitialSyncPhoneNotFoundScreen.this,
						phoneNumber
				).startActivity(InitialSyncPhoneNotFoundScreen.this);
				break;
		}
	}

	private TextView getPhoneNumberField()
	{
		return findViewById(R.id.no_account_phone_number);
	}

	/**
	 * Builds the launch intent for this screen from a Context and reads the phone number extra
	 * back from a received intent.
	 */
	public static class IntentHelper extends com.fenrolio.android.common.intenthelpers.IntentHelper
	{
		private IntentHelper(Context context)
		{
			super(context, InitialSyncPhoneNotFoundScreen.class);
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

		static class Extras
		{
			public static String PHONE_NUMBER = "phoneNumber";
			public static String TOO_MANY_ACCOUNTS = "tooManyAccounts";
		}
	}
}
