/*
 * Wraps an Intent for CensusScreen, storing a restore flag and a conversation id as named extras.
 * Each with method writes into the same Intent and returns this, so calls can be chained.
 */
package com.fenrolio.android.census;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

public class CensusScreenIntentHelper extends ActivityIntentHelper<CensusScreenIntentHelper>
{
	protected CensusScreenIntentHelper(Context context)
	{
		super(context, CensusScreen.class);
	}

	protected CensusScreenIntentHelper(Intent intent)
	{
		super(intent);
	}

	public boolean getShouldTryToRestore()
	{
		// Defaults to false when the extra was never set.
		return getIntent().getBooleanExtra("shouldTryToRestore", false);
	}

	public CensusScreenIntentHelper withShouldTryToRestore(boolean value)
	{
		getIntent().putExtra("shouldTryToRestore", value);
		return this;
	}

	public CensusScreenIntentHelper withShouldTryToRestore()
	{
		return withShouldTryToRestore(true);
	}

	boolean hasConvoIdFromNotification()
	{
		// Checks only that the key exists, so an id stored as null still counts.
		return getIntent().hasExtra("convoIdFromNotification");
	}

	public String getConvoIdFromNotification()
	{
		// Null when the extra is absent.
		return getIntent().getStringExtra("convoIdFromNotification");
	}

	public CensusScreenIntentHelper withConvoIdFromNotification(String convoId)
	{
		getIntent().putExtra("convoIdFromNotification", convoId);
		return this;
	}
}
