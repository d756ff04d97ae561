package com.fenrolio.android.common;

import com.raizlabs.coreutils.functions.Delegate;

/**
 * Extenion of {@link Delegate} that provides a way for the consumer to explicitly cancel an instance
 * of this type and for the user to safely act on this cancellation
 *
 * @param <Params> The delegate parameter type
 */
public abstract class CancelableDelegate<Params> implements Delegate<Params> {
    private boolean cancelled;
    private final Object cancelLock = new Object();

    /**
     * Cancels the delegate operation.
     *
     * This operation will block if the delegate is currently executing
     */
    public void cancel() {
        // Shares cancelLock with execute, so this waits for a running doExecute to finish. After
        // it returns, doExecute never starts again.
        synchronized (cancelLock) {
            this.cancelled = true;
        }
    }

    @Override
    public void execute(Params params) {
        // doExecute runs while holding the lock. Calling cancel from inside it works because the
        // monitor is reentrant.
        synchronized (cancelLock) {
            if (!cancelled) {
                doExecute(params);
            } else {
                doCancelledExecute(params);
            }
        }
    }

    /**
     * Executes the delegate operation
     */
    protected abstract void doExecute(Params params);

    /**
     * Runs instead of doExecute once cancelled. The default does nothing.
     */
    protected void doCancelledExecute(Params params) {

    }
}
