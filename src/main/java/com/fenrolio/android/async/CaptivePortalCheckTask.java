/*
 * Runs Connection.isCaptivePortalRedirect on the AsyncTask background thread and passes the
 * Boolean result to the subclass's taskExecuted on the main thread.
 */
package com.fenrolio.android.async;

import android.os.AsyncTask;

import com.fenrolio.android.sync.Connection;

public abstract class CaptivePortalCheckTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
        return Connection.isCaptivePortalRedirect();
    }

    @Override
    protected void onPostExecute(Boolean captivePortal) {
        taskExecuted(captivePortal);
    }

    protected abstract void taskExecuted(Boolean captivePortal);
}
