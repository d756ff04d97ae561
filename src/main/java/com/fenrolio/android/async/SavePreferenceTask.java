/*
 * Writes val under key with PMDUtils.saveActivityState on the AsyncTask background thread. After
 * the write returns, it calls taskExecuted on the main thread; the task has no result.
 */
package com.fenrolio.android.async;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrolio.android.common.PMDUtils;

public abstract class SavePreferenceTask extends AsyncTask<Void, Void, Void> {

	private final Context context;
	private final String key;
	private final String val;

	public SavePreferenceTask(Context context, String key, String val) {
		this.context = context;
		this.key = key;
		this.val = val;
	}

	@Override
	protected Void doInBackground(Void... params) {
		PMDUtils.saveActivityState(context, key, val);
		return null;
	}

	@Override
	protected void onPostExecute(Void avoid) {
		taskExecuted();
	}

	protected abstract void taskExecuted();
}
