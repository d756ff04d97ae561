/*
 * Collects a new account holder's name, organization, zip and referral code. It posts them, with
 * the device timezone and the phone number from the launching intent, to the profile-creation
 * endpoint, then starts OTP verification for the profile the server returns. onClick validates the
 * names and calls createProfile, which locks the create button and runs the request on an
 * AsyncTask. onPostExecute restores the button and shows an error dialog through the
 * showDialog/onCreateDialog ids when no result comes back; otherwise it hands off to
 * VerifyOtpScreen and finishes.
 */
package com.fenrolio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenrolio.android.common.LoginUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.WebUrlIntentHelper;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.login.FooterNoteView;
import com.fenrolio.android.sync.Connection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public final class InitialSyncNewProviderAccount extends PMDActivity
{
	/**
	 * Serializes the request body; responses are parsed with the parser from PMDUtils instead.
	 */
	private static final Gson GSON = new Gson();
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_ID_MISSING_NAME = 1;
	private static final int DIALOG_ID_ERROR_CREATING_ACCOUNT = 2;
	private String phoneNumber;
	private String name = "";
	/**
	 * Path appended to the client API base URL from Connection.
	 */
	private String API_CREATE_PROFILE = "/user/register/createProfile";

	public static ActivityIntentHelper<ActivityIntentHelper> newIntent(final Context context, final String phoneNumber)
	{
		return new PhoneNumberActivityIntentHelper<>(context, InitialSyncNewProviderAccount.class)
				.withPhoneNumber(phoneNumber);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.initial_sync_new_provider_account);
		phoneNumber = new PhoneNumberActivityIntentHelper<>(getIntent())
				.getPhoneNumber();

		FooterNoteView footerNoteView = findViewById(R.id.activity_syncNewProviderAccount_footerNote);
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
	 * Builds the two alert dialogs for their ids when showDialog first asks; both only dismiss on
	 * OK. Unknown ids are logged and return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id)
		{

			case DIALOG_ID_MISSING_NAME:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.first_and_last_missing_new_account).setCancelable(true).setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
				dialog = builder.create();
				break;
			case DIALOG_ID_ERROR_CREATING_ACCOUNT:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.error_creating_account_self_sign_up).setCancelable(true).setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
				dialog = builder.create();
				break;
			default:
				PMDUtils.logComment("Cannot create unknown dialog " + id);
				return null;
		}

		return dialog;
	}

	public final void onClick(View view)
	{
		int button = view.getId();
		switch (button)
		{
			// Both trimmed names need at least two characters; "Al" passes, while "A " trims to
			// "A" and shows the missing-name dialog instead of sending.
			case R.id.create_account:
				String first = getFirstNameField().getText().toString().trim();
				String last = getLastNameField().getText().toString().trim();

				if (StringUtils.isBlank(first) || StringUtils.isBlank(last) || first.length() < 2 || last.length() < 2)
				{
					showDialog(DIALOG_ID_MISSING_NAME);
					return;
				}

				createProfile();
		}
	}

	private TextView getFirstNameField()
	{
		return findViewById(R.id.new_account_first_name);
	}

	private TextView getLastNameField()
	{
		return findViewById(R.id.new_account_last_name);
	}

	private TextView getOrganizationField()
	{
		return findViewById(R.id.new_account_org);
	}

	private TextView getZipCodeField()
	{
		return findViewById(R.id.new_account_zip);
	}

	private TextView getReferralCodeField()
	{
		return findViewById(R.id.new_account_referral_code);
	}

	private void createProfile()
	{
		// The timezone id comes from the device's default calendar, such as an IANA id.
		Calendar calendar = Calendar.getInstance();
		TimeZone tz = calendar.getTimeZone();

		// All field values are read on the main thread before the task starts, because the
		// background work must not touch views; names are trimmed, but organization, zip and
		// referral code are sent as typed.
		String first = getFirstNameField().getText().toString().trim();
		String last = getLastNameField().getText().toString().trim();
		String timezone = tz.getID();
		String org = getOrganizationField().getText().toString();
		String zipCode = getZipCodeField().getText().toString();
		String referralCode = getReferralCodeField().getText().toString();
		String phone = phoneNumber;

		// Disabling the button stops a second tap from sending a duplicate request while this one
		// runs.
		Button button = findViewById(R.id.create_account);
		if (button != null)
		{
			button.setText("Creating...");
			button.setEnabled(false);
		}

		new AsyncTask<Void, Void, UserCreateProfileResult>()
		{
			// A cancelled task skips onPostExecute, so the button is restored here as well.
			@Override
			protected final void onCancelled()
			{
				Button button = findViewById(R.id.create_account);
				if (button != null)
				{
					button.setText("Create account");
					button.setEnabled(true);
				}
			}

			@Override
			protected final UserCreateProfileResult doInBackground(Void... voids)
			{
				HttpURLConnection conn = null;
				OutputStream os = null;
				try
				{
					String urlString = Connection.getClientApiUrl() + API_CREATE_PROFILE;
					// The request is a JSON POST of a CreateProfileRequest built from the captured
					// values.
					conn = PMDUtils.connectToHttpPost(urlString);
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setDoOutput(true);

					os = conn.getOutputStream();

					CreateProfileRequest createProfileRequest = new CreateProfileRequest(
							first,
							last,
							timezone,
							org,
							zipCode,
							referralCode,
							phone
					);

					os.write(GSON.toJson(createProfileRequest).getBytes());

					// Any status other than 200 yields null, which onPostExecute shows as the
					// create-account error; no body is read.
					if (conn.getResponseCode() != 200)
					{
						return null;
					}

					InputStream stream = conn.getInputStream();
					String getProfileJson = PMDUtils.readInputStream(stream);
					Gson gson = PMDUtils.getJSONParser();

					return gson.fromJson(getProfileJson, UserCreateProfileResult.class);

				}
				catch (Exception e)
				{
					// Any exception while connecting, writing or parsing is logged and also turns
					// into null.
					e.printStackTrace();
					PMDUtils.logError(e, "Could not construct JSON request for saving a new password");
					return null;
				}
				finally
				{
					// The connection and output stream are released whether the call returns a
					// result, returns null or throws.
					if (conn != null)
					{
						conn.disconnect();
					}
					if (os != null)
					{
						IOUtils.closeQuietly(os);
					}
				}
			}

			@Override
			protected final void onPostExecute(UserCreateProfileResult result)
			{
				Button button = findViewById(R.id.create_account);
				if (button != null)
				{
					button.setText("Create account");
					button.setEnabled(true);
				}

				// Null here covers a non-200 status, an exception, or a body that Gson parsed to
				// null.
				if (result == null)
				{
					showDialog(DIALOG_ID_ERROR_CREATING_ACCOUNT);
					return;
				}

				// Kick off OTP verification for the returned profile
				LoginUtils.triggerOtpCode(result.profileId, () -> {
					// On success
					VerifyOtpScreen.newIntent(
							InitialSyncNewProviderAccount.this,
							result.profileId,
							result.username,
							name,
							phoneNumber,
							true,
							false,
							true,
							false
									)
							.startActivity(InitialSyncNewProviderAccount.this);
					finish();
				}, error -> {
					// On failure
					showDialog(DIALOG_ID_ERROR_CREATING_ACCOUNT);
				}, () -> {
					// On rate limited
					LoginUtils.showOtpRateLimitedDialog(InitialSyncNewProviderAccount.this, null);
				});
			}
		}.execute();
	}
}
