package com.fenrolio.android.common;

import android.os.AsyncTask;

/**
 * Countdown task. Begins a countdown and returns a callback when it completes, unless it is explicitly cancelled
 */
public class DelayedAsyncTask extends AsyncTask<Void, Void, Void> {
    /**
     * Countdown granularity. Cancellation is noticed within one step.
     */
    static final long SLEEP_TIME = 100;
    private final long delayMillis;

    /**
     * Creates a new DelayedAsyncTask
     * @param delayMillis time until callback is called
     */
    public DelayedAsyncTask(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    @Override
    protected Void doInBackground(Void... params) {
        long count = 0;

        // The delay rounds up to whole steps, so 250 ms waits 300 ms. Zero or a negative delay
        // returns at once. An interrupt skips counting that step.
        while (count < delayMillis) {
            try {
                Thread.sleep(SLEEP_TIME);
                count += SLEEP_TIME;

                if (isCancelled()) {
                    break;
                }
            } catch (InterruptedException e) {
            }
        }

        return null;
    }
}
