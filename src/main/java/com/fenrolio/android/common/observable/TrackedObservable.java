/*
 * Remembers the latest value given to onNext so callers can read it later through getLast. It can
 * also subscribe itself to other observables, relaying their values, and keeps those subscriptions
 * so unsubscribe can end them all. tracked returns this instance, and initialized reuses a single
 * wrapper.
 */
package com.fenrolio.android.common.observable;

import java.util.HashSet;
import java.util.Set;

public class TrackedObservable<T> extends SimpleObservable<T> {

    public static <T> TrackedObservable<T> asTracked(Observable<T> observable) {
        TrackedObservable<T> observable1 = new TrackedObservable<>();
        observable1.subscribeTo(observable);
        return observable1;
    }

    private final Set<Subscription> subscriptions = new HashSet<>();
    private InitializedObservable<T> initialized;
    /**
     * Volatile so getLast sees a value written on another thread; null until a value arrives
     * unless the constructor was given one.
     */
    private volatile T last;

    public TrackedObservable() {
    }

    public TrackedObservable(T last) {
        this.last = last;
    }

    public T getLast() {
        return last;
    }


    public void subscribeTo(Observable<T> observable) {
        synchronized (subscriptions) {
            subscriptions.add(observable.subscribe(this));
        }
    }

    public void unsubscribe() {
        synchronized (subscriptions) {
            // The subscriptions are ended but stay in the set.
            for (Subscription subscription : subscriptions)
                subscription.unsubscribe();
        }
    }

    @Override
    protected SimpleObservable<T> onCreateDuplicate() {
        // The duplicate starts with the current last value.
        return new TrackedObservable<>(getLast());
    }

    @Override
    public InitializedObservable<T> initialized() {
        // Built on the first call and returned again on later ones.
        if (initialized == null)
            initialized = InitializedObservable.asInitialized(this);
        return initialized;
    }

    @Override
    public void onNext(T last) {
        // Stored before the inherited onNext runs, so a subscriber reading getLast inside its
        // callback sees this value.
        this.last = last;
        super.onNext(last);
    }

    @Override
    public TrackedObservable<T> tracked() {
        return this;
    }
}
