package com.fenrolio.android.common;

import android.os.Handler;

import com.fenrolio.android.util.Threading;

/**
 * Allows us to start an action that is supposed to happen after some period of time, but which can also be cancelled
 * before the specified time is reached
 */
public class DelayedTask {
    private boolean cancelled;
    private final Object lock = new Object();
    private Handler lastHandler;
    private final Runnable expirationRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                // need to set this first in case the action somehow modifies our isCancelled state
                if (!isCancelled()) {
                    expired = true;
                    action.run();
                }
            }
        }
    };
    private Runnable action;
    private boolean expired;

    public DelayedTask(Runnable action) {
        this.action = action;
    }

    /**
     * Starts this task for the specified number of milliseconds. If it is cancelled or started again before this time elapses,
     * the runnable specified for the task will not be run.
     *
     * The action runnable will run on the UI thread
     *
     * @param delayMillis the time to wait before running the action runnable
     */
    public void start(final long delayMillis) {
        start(delayMillis, Threading.getUiHandler());
    }

    /**
     * Starts this task for the specified number of milliseconds. If it is cancelled or started again before this time elapses,
     * the runnable specified for the task will not be run.
     *
     * The action runnable will run on the specified handler
     *
     * @param delayMillis the time to wait before running the action runnable
     */
    public void start(final long delayMillis, final Handler handler) {
        synchronized (lock) {
            // Flags are reset, then any pending post on the previous handler is removed, so a
            // restart replaces the earlier countdown.
            cancelled = false;
            expired = false;

            cancel();

            handler.postDelayed(expirationRunnable, delayMillis);
            lastHandler = handler;
        }
    }

    /**
     * Cancels this task if it hasn't already started or finished running. If it has finished running,
     * then cancelling this will have no effect
     */
    public void cancel() {
        // Cancelling only removes the posted runnable. It does not change the cancelled or expired
        // flags.
        synchronized (lock) {
            if (lastHandler != null) {
                lastHandler.removeCallbacks(expirationRunnable);
                lastHandler = null;
            }
        }
    }

    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    /**
     * True once the action has run. Reset by the next start.
     */
    public boolean isExpired() {
        synchronized (lock) {
          return expired;
        }
    }

}
