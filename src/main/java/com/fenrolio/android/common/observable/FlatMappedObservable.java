/*
 * Subscribes to the source on construction and, on each source item, switches to the observable
 * that mapFunc returns, re-emitting that observable's items as its own.
 */
package com.fenrolio.android.common.observable;

import androidx.arch.core.util.Function;

public class FlatMappedObservable<S, T> extends SimpleObservable<T> {

    private final Function<S, Observable<T>> mapFunc;
    private Subscription currentSubscription;

    public FlatMappedObservable(Observable<S> source, Function<S, Observable<T>> mapFuncIn) {
        this.mapFunc = mapFuncIn;
        source.subscribe(this::onSourceEmission);
    }

    void onSourceEmission(S next) {
        // Drops the previous inner observable first, so only the latest feeds subscribers; a null
        // mapping result leaves none active.
        if (currentSubscription != null) {
            currentSubscription.unsubscribe();
        }

        Observable<T> tObservable = mapFunc.apply(next);
        if (tObservable != null) {
            currentSubscription = tObservable.subscribe(this);
        }
    }
}
