/*
 * Shows a cancelable sign-out confirmation dialog. Only the positive button acts: it calls
 * setNeedsToLogin on the login info from an AsyncTask, so the database work runs off the main
 * thread. The negative button just closes the dialog.
 */
package com.fenrolio.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.fenrolio.android.database.DatabaseHelper;

public class SignOutPreference extends DialogPreference
{
	public SignOutPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);

		builder
		.setCancelable(true)
		.setMessage(getContext().getResources().getString(R.string.preference_sign_out_message))
		.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(final DialogInterface dialog, final int which)
			{
				new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						// The task reaches the preference through SignOutPreference.this to supply
						// its context, and its result is ignored.
						DatabaseHelper.get().getLoginInfo().setNeedsToLogin(true, SignOutPreference.this.getContext(), false, true);
						return null;
					}
				}.execute();
			}
		})
		.setNegativeButton(getContext().getString(R.string.cancel), null);
	}
}
