/*
 * Wraps the login time-out broadcast intent: it builds one with the action and a password-changed
 * extra, or reads that extra back from a received intent.
 */
package com.fenrolio.android.database;

import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;

public class LoginTimedOutBroadcastIntentHelper extends InternalBroadcastIntentHelper<LoginTimedOutBroadcastIntentHelper> {
	/**
	 * Must match the action that LoginInfoTableHelper filters on.
	 */
	private static final String ACTION_LOGIN_TIMED_OUT = "fenroLio login timed out";
	private static final String EXTRA_PASSWORD_CHANGED = "fenroLio extra password changed";

	protected LoginTimedOutBroadcastIntentHelper(Intent fromIntent) {
		super(fromIntent);
	}

	protected LoginTimedOutBroadcastIntentHelper() {
		super(ACTION_LOGIN_TIMED_OUT);
	}

	public boolean getIsPasswordChanged() {
		// An intent without the extra reads as false.
		return getIntent().getBooleanExtra(EXTRA_PASSWORD_CHANGED, false);
	}

	public LoginTimedOutBroadcastIntentHelper withIsPasswordChanged(boolean isPasswordChanged) {
		getIntent().putExtra(EXTRA_PASSWORD_CHANGED, isPasswordChanged);
		// Returns this so the setter can be chained before sending.
		return this;
	}
}
