/*
 * Runs onRun only if cancel() has not been called first; both methods hold one lock, so a cancel
 * issued during onRun waits until it finishes.
 */
package com.fenrolio.android.util;

public abstract class CancelableRunnable implements Runnable {
    private boolean canceled;
    private final Object lock = new Object();

    public void cancel() {
        synchronized (lock) {
            canceled = true;
        }
    }

    @Override
    public final void run() {
        synchronized (lock) {
            if (!canceled) {
                onRun();
            }
        }
    }

    public abstract void onRun();
}
