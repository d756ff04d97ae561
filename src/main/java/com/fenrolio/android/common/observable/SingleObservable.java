package com.fenrolio.android.common.observable;

import androidx.arch.core.util.Function;

/**
 * Emits one fixed value to each subscriber at subscribe time and nothing afterwards. Its map,
 * observeUsing and branch results hold a value the same way, so their subscribers receive it too.
 */
public class SingleObservable<T> extends SimpleObservable<T> {

    private final T value;
    /**
     * The mechanism observeUsing set, also kept here because SimpleObservable's is private.
     */
    private DispatchMechanism<T> dispatchMechanism;

    public SingleObservable(T value) {
        this.value = value;
    }

    @Override
    public Subscription subscribe(Subscriber<? super T> subscriber) {
        // The value is delivered synchronously, before subscribe returns, unless an observeUsing
        // mechanism delivers it, e.g. posted to another looper.
        if (dispatchMechanism != null) {
            dispatchMechanism.dispatch(value, subscriber::onNext);
        } else {
            subscriber.onNext(value);
        }
        // The subscriber is never registered, so there is nothing to undo.
        return new Subscription() {
            @Override
            public void unsubscribe() {
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R> Observable<R> map(Function<T, R> mapFunc) {
        // mapFunc runs now, on the calling thread; the result is delivered as this value would be.
        SingleObservable<R> mapped = new SingleObservable<>(mapFunc.apply(value));
        mapped.setDispatchMechanism((DispatchMechanism<R>) (DispatchMechanism<?>) dispatchMechanism);
        return mapped;
    }

    @Override
    protected SimpleObservable<T> onCreateDuplicate() {
        return new SingleObservable<>(value);
    }

    @Override
    protected void setDispatchMechanism(DispatchMechanism<T> dispatchMechanism) {
        super.setDispatchMechanism(dispatchMechanism);
        this.dispatchMechanism = dispatchMechanism;
    }
}
