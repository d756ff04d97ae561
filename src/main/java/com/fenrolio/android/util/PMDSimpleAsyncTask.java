/*
 * Variant with no parameters or result: the Void overrides forward to no-argument hooks.
 * doInBackground and onPostExecute must be implemented, and onCancelled is optional.
 */
package com.fenrolio.android.util;

public abstract class PMDSimpleAsyncTask extends PMDAsyncTask<Void, Void> {

    public PMDSimpleAsyncTask(Threading.WorkType workType) {
        super(workType);
    }

    @Override
    protected Void doInBackground(Void aVoid) {
        doInBackground();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        this.onPostExecute();
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        this.onCancelled();
    }

    protected abstract void doInBackground();

    protected void onCancelled() {}

    protected abstract void onPostExecute();
}
