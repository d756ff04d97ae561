/*
 * Base for a unit of work that turns Params into a Result and publishes each uncancelled result to
 * subscribers of a TrackedObservable. Subclasses implement doExecute. execute checks for
 * cancellation both before and after doExecute runs. asRunnable binds the params so the task can
 * be handed to an executor.
 */
package com.fenrolio.android.util;

import com.fenrolio.android.common.observable.Subscriber;
import com.fenrolio.android.common.observable.TrackedObservable;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Task<Params, Result> {

    private TrackedObservable<Result> resultObservable = new TrackedObservable<>();

    /**
     * An AtomicBoolean lets a cancel on one thread be seen by execute on another; nothing here
     * resets it.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public TrackedObservable<Result> observeResults() {
        return resultObservable;
    }

    public Task<Params, Result> subscribe(Subscriber<Result> subscriber){
        observeResults().subscribe(subscriber);
        return this;
    }

    public void cancel(){
        cancelled.set(true);
    }

    /**
     * If the task is cancelled before it starts, execute returns null without running. If it is
     * cancelled during doExecute, the result is returned but not published.
     */
    public Result execute(Params params) {
        Result result = null;
        if(!cancelled.get()){
            result = doExecute(params);
            if(!cancelled.get()){
                resultObservable.onNext(result);
            }
        }

        return result;
    }

    public Runnable asRunnable(final Params params){
        return new Runnable() {
            @Override
            public void run() {
                execute(params);
            }
        };
    }

    protected abstract Result doExecute(Params params);
}
