/*
 * Reads the string stored under key with PMDUtils.getActivityState on the AsyncTask background
 * thread, passing an empty string as the default. It then delivers the value to taskExecuted on
 * the main thread.
 */
package com.fenrolio.android.async;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrolio.android.common.PMDUtils;

public abstract class ReadPreferenceTask extends AsyncTask<Void, Void, String> {

	private final Context context;
	private final String key;

	public ReadPreferenceTask(Context context, String key) {
		this.context = context;
		this.key = key;
	}

	@Override
	protected String doInBackground(Void... params) {
		return PMDUtils.getActivityState(context, key, "");
	}

	@Override
	protected void onPostExecute(String val) {
		taskExecuted(val);
	}

	protected abstract void taskExecuted(String prefValue);
}
