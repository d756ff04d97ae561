/*
 * Gives an action the first value of a TrackedObservable that passes a predicate. The current last
 * value is tested right away; if it fails, a subscriber waits for a later match. Only one wait is
 * pending at a time.
 */
package com.fenrolio.android.common.observable;

import androidx.core.util.Predicate;

public class TrackedFirstGetter {

    private UnsubscribeableSubscriber<?> subscriber = null;

    public <T> void get(TrackedObservable<T> observable, Predicate<T> predicate, Subscriber<T> action) {
        // Cancels any earlier pending wait, so only the newest request's action can run.
        clear();
        T last = observable.getLast();
        if (predicate.test(last)) {
            action.onNext(last);
        } else {
            UnsubscribeableSubscriber<T> subscriber = new UnsubscribeableSubscriber<T>() {
                @Override
                protected void doNext(T value) {
                    if (predicate.test(value)) {
                        action.onNext(value);
                        // Unsubscribing after the first match keeps the action from running again.
                        unsubscribe();
                    }
                }
            };
            subscriber.subscribe(observable);
            this.subscriber = subscriber;
        }
    }

    public void clear() {
        if (subscriber != null){
            subscriber.unsubscribe();
            subscriber = null;
        }
    }
}
