package com.fenrolio.android.common.observable;

/**
 * Emits one fixed value to each subscriber at subscribe time and nothing afterwards.
 */
public class SingleObservable<T> extends SimpleObservable<T> {

    private final T value;

    public SingleObservable(T value) {
        this.value = value;
    }

    @Override
    public Subscription subscribe(Subscriber<? super T> subscriber) {
        // The value is delivered synchronously, before subscribe returns.
        subscriber.onNext(value);
        // The subscriber is never registered, so there is nothing to undo.
        return new Subscription() {
            @Override
            public void unsubscribe() {
            }
        };
    }
}
