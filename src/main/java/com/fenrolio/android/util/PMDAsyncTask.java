/*
 * Runs doInBackground on a thread that Threading picks for the given work type. It then passes the
 * result to onPostExecute on the UI thread, or to onCancelled instead if cancel was called before
 * that point. Cancelling does not stop the background work; it only decides which callback gets
 * the result.
 */
package com.fenrolio.android.util;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PMDAsyncTask<Params, Return> {

    private Threading.WorkType workType;
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public PMDAsyncTask(Threading.WorkType workType) {
        this.workType = workType;
    }

    protected abstract Return doInBackground(Params params);

    public boolean isCancelled() {
        return this.cancelled.get();
    }

    public void cancel() {
        this.cancelled.set(true);
    }

    protected void onPostExecute(Return result) {}
    protected void onCancelled(Return result) {}

    /**
     * Passes null as params. execute returns this so calls can be chained, and each call schedules
     * another run.
     */
    public PMDAsyncTask<Params, Return> execute() {
        return this.execute(null);
    }

    public PMDAsyncTask<Params, Return> execute(Params params) {
        Threading.runWork(() -> {
            final Return result = doInBackground(params);
            Threading.runOnUiThread(() -> {
                if (isCancelled()) {
                    this.onCancelled(result);
                } else {
                    onPostExecute(result);
                }
            });
        }, workType);
        return this;
    }

}
